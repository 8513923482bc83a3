/*
 * The identity a client sends at handshake: device, user and mobile, the same three values
 * SessionContext keeps.
 */
package com.dravelix.base.message.model;

/**
 * Socket.IO event _handshakeEvent.
 */
public class HandshakeMessage extends BaseMessage {
    private String deviceId;
    private String userId;
    private String mobile;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
