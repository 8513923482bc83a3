/*
 * An error reply that carries an ErrorCode plus reason and message text. It is built fluently and
 * sent on the connection's own transport, and then the connection is closed.
 */
package com.dravelix.base.message.model;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.impl.NettyConnection;
import com.dravelix.base.protocol.Packet;
import com.dravelix.base.utils.ErrorCode;

public class ErrorMessage extends BaseMessage {
    private ErrorCode errorCode;
    private String reason;
    private String message;

    public ErrorMessage(Connection connection) {
        super(connection);
    }

    /**
     * Returns this so calls chain, e.g.
     * buildErrorResponse(c).setErrorCode(ErrorCode.UNKNOWN).buildResult(r, m).close().
     */
    public ErrorMessage setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorMessage buildResult(String reason, String message) {
        this.reason = reason;
        this.message = message;
        return this;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Sends the error (Socket.IO: event "message"; Netty: an error packet), then closes the
     * connection.
     */
    public void close() {
        // Only a NettyConnection takes the packet path; any other connection type gets the
        // Socket.IO event.
        if (getConnection() instanceof NettyConnection) {
            channelSend(null);
        } else {
            send("message");
        }
        // Called right after the send is queued. On Netty, the error packet is written ahead of
        // the close frame on the same channel.
        getConnection().close();
    }

    @Override
    protected int responseCmd() {
        return Packet.ERROR;
    }
}
