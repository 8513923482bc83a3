/*
 * A model for pushed content. Its static builder frames push JSON for the Netty transport.
 */
package com.dravelix.base.message.model;

import com.dravelix.base.protocol.Packet;

/**
 * A push to clients: its type and its data.
 */
public class PushMessage extends BaseMessage {
    private String type;
    private String data;

    /**
     * Wraps push JSON that is already serialized in a packet with cmd 3, unlike
     * ChatMessage.buildPacket, which uses cmd 2.
     */
    public static Packet buildPacket(String json) {
        return new Packet(Packet.PUSH, json);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
