/*
 * Handles heartbeat packets only by logging the connection at info level; the shown handler sends
 * no reply of its own.
 */
package com.dravelix.server.handler;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.message.MessageHandler;
import com.dravelix.base.protocol.Packet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatHandler implements MessageHandler {
    private static final Logger log = LoggerFactory.getLogger(HeartBeatHandler.class);

    @Override
    public void handle(Packet packet, Connection connection) {
        log.info("ping -> pong, {}", connection);
    }
}
