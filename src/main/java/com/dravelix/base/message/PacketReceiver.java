/*
 * Receives each decoded packet together with the connection it arrived on.
 */
package com.dravelix.base.message;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.protocol.Packet;

public interface PacketReceiver {

    void onReceive(Packet packet, Connection connection);
}
