/*
 * Scans the shared static connection map on a daemon Timer thread, so it needs no registry
 * instance and does not keep the JVM alive.
 */
package com.dravelix.server.start;

import com.dravelix.base.config.InstantConfig;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started by its constructor: each period of the handshake-check timeout, closes every connection
 * whose last handshake check is older than that timeout. Connections that never sent a check are
 * left alone.
 */
public class HandshakeCheckTimer {
    private static final Logger log = LoggerFactory.getLogger(HandshakeCheckTimer.class);

    public HandshakeCheckTimer() {
        long timeout = InstantConfig.server.handshakecheck.timeout;
        // The Timer is not stored, so it can't be cancelled and runs until the JVM exits. Each new
        // instance starts another one.
        new Timer("handshake-check", true).schedule(new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (Connection connection : LocalConnectionRegistry.getConnections().values()) {
                    long handshakeCheckTime = connection.getSessionContext().getHandshakeCheckTime();
                    // With timeout 30000 and a check at 100000, a scan at 131000 sees 31000 >
                    // 30000 and closes the connection. Closing can lag up to two periods after the
                    // last check.
                    if (handshakeCheckTime > 0 && now - handshakeCheckTime > timeout) {
                        log.info("handshake check timed out, closing {}", connection);
                        connection.close();
                    }
                }
            }
        }, timeout, timeout);
    }
}
