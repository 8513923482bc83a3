/*
 * Routes each incoming packet by its cmd value to the MessageHandler registered for it.
 */
package com.dravelix.base.message;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.protocol.Packet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each packet to the handler registered for its command.
 */
public class MessageDispatcher implements PacketReceiver {
    private static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);

    /**
     * Concurrent, so registration may overlap with dispatch on I/O threads.
     */
    private final Map<Integer, MessageHandler> handlers = new ConcurrentHashMap<>();

    public void register(int cmd, MessageHandler handler) {
        // Registering a cmd again replaces its handler.
        handlers.put(cmd, handler);
    }

    @Override
    public void onReceive(Packet packet, Connection connection) {
        MessageHandler handler = handlers.get(packet.getCmd());
        if (handler == null) {
            log.warn("no handler for packet {}, conn={}", packet, connection);
            // Unknown commands are logged and dropped without a reply. This includes cmd 0 from a
            // packet whose JSON had no cmd.
            return;
        }
        handler.handle(packet, connection);
    }
}
