/*
 * A plain holder of the identity a client presents at handshake, plus the time its last handshake
 * check arrived. AbstractConnection gives every new connection an empty one.
 */
package com.dravelix.base.connection;

/**
 * What a connection's handshake tells of its user. handshakeCheckTime is the time of the last
 * handshake check (0 until the first one).
 */
public class SessionContext {
    private String userId;
    private String deviceId;
    private String mobile;
    /**
     * Volatile because HandshakeCheckTimer reads it from its own timer thread while another thread
     * sets it. The other fields are not volatile.
     */
    private volatile long handshakeCheckTime;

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

    public long getHandshakeCheckTime() {
        return handshakeCheckTime;
    }

    public void setHandshakeCheckTime(long handshakeCheckTime) {
        this.handshakeCheckTime = handshakeCheckTime;
    }

    @Override
    public String toString() {
        return "SessionContext{userId=" + userId + ", deviceId=" + deviceId + ", mobile=" + mobile + ", handshakeCheckTime=" + handshakeCheckTime + "}";
    }
}
