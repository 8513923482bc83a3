/*
 * A template handler whose packet-level entry point decodes first, then passes the typed message
 * on.
 */
package com.dravelix.base.handler;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.message.MessageHandler;
import com.dravelix.base.protocol.Packet;

/**
 * Decodes a packet into a message of type T, then handles that message.
 */
public abstract class BaseMessageHandler<T> implements MessageHandler {

    public abstract T decode(Packet packet, Connection connection);

    public abstract void handle(T message);

    @Override
    public void handle(Packet packet, Connection connection) {
        // If decode throws, handle(T) is never called and the exception reaches the dispatcher's
        // caller.
        handle(decode(packet, connection));
    }
}
