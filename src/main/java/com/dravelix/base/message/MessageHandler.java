/*
 * Processes one packet that arrived on the given connection.
 */
package com.dravelix.base.message;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.protocol.Packet;

public interface MessageHandler {

    void handle(Packet packet, Connection connection);
}
