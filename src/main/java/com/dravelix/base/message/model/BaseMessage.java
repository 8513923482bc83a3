/*
 * The base of all message models. It holds the connection and serializes itself with fastjson to
 * answer on whichever transport that connection uses. Subclasses change the reply command by
 * overriding responseCmd.
 */
package com.dravelix.base.message.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.protocol.Packet;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * A message and the connection it came from or goes to; the connection is never part of its JSON.
 */
public class BaseMessage {
    private Connection connection;

    /**
     * Used by JSON deserializers. The connection stays null, so send and channelSend need the
     * other constructor.
     */
    public BaseMessage() {
    }

    public BaseMessage(Connection connection) {
        this.connection = connection;
    }

    public static BaseMessage buildSuccessResponse(Connection connection) {
        return new BaseMessage(connection);
    }

    public static ErrorMessage buildErrorResponse(Connection connection) {
        return new ErrorMessage(connection);
    }

    @JSONField(serialize = false, deserialize = false)
    @JsonIgnore
    public Connection getConnection() {
        return connection;
    }

    /**
     * Socket.IO: emits this message's JSON as the event.
     */
    public void send(String event) {
        connection.sendEvent(event, JSON.toJSONString(this));
    }

    /**
     * Netty: writes this message's JSON as a response packet; the listener, when given, is told
     * when the write is done.
     */
    public void channelSend(ChannelFutureListener listener) {
        // With no other fields the body is {}, so a plain success reply goes out as cmd 4 with
        // body {}.
        ChannelFuture future = connection.channelSend(new Packet(responseCmd(), JSON.toJSONString(this)));
        if (listener != null) {
            future.addListener(listener);
        }
    }

    /**
     * Returns Packet.SUCCESS here; ErrorMessage returns Packet.ERROR.
     */
    protected int responseCmd() {
        return Packet.SUCCESS;
    }
}
