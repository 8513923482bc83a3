/*
 * A model with a single msg text, bound from and written to JSON like the other messages.
 */
package com.dravelix.base.message.model;

/**
 * Socket.IO event _handshakeCheck.
 */
public class HandshakeCheckMessage extends BaseMessage {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
