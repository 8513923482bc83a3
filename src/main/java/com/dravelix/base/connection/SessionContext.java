package com.dravelix.base.connection;

/**
 * What a connection's handshake tells of its user. time2 is the time of the last handshake check
 * (0 until the first one).
 */
public class SessionContext {
    private String userId;
    private String deviceId;
    private String mobile;
    private volatile long time2;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getTime2() {
        return time2;
    }

    public void setTime2(long time2) {
        this.time2 = time2;
    }

    @Override
    public String toString() {
        return "SessionContext{userId=" + userId + ", deviceId=" + deviceId + ", mobile=" + mobile + ", time2=" + time2 + "}";
    }
}
