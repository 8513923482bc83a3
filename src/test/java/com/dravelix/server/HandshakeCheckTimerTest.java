/*
 * Sets the handshake-check timeout to 500 ms and starts three sessions. One sends a single check
 * and then goes quiet, one keeps checking, and one never checks. The test expects only the quiet
 * one to be dropped and removed from the online hash, while the other two stay connected and
 * marked "1".
 */
package com.dravelix.server;

import static com.dravelix.server.TestEnv.online;
import static com.dravelix.server.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravelix.server.TestEnv.Client;

import org.junit.Test;

public class HandshakeCheckTimerTest {

    @Test
    public void silentClientIsDroppedWhileCheckingAndUncheckedOnesStay() throws Exception {
        TestEnv.start("server.handshakecheck.timeout", "500");
        Client silent = Client.handshaken("s1", "2");
        Client busy = Client.handshaken("b1", "2");
        Client unchecked = Client.handshaken("n1", "2");
        silent.emit("_handshakeCheck", "{\"msg\":\"once\"}");
        // Twelve checks 200 ms apart take about 2.4 s, far past the 500 ms timeout. The silent
        // client's one check has expired by then, but the busy client's latest check is never more
        // than about 200 ms old.
        for (int i = 0; i < 12; i++) {
            busy.emit("_handshakeCheck", "{\"msg\":\"still here\"}");
            Thread.sleep(200);
        }
        silent.expect("disconnect");
        waitFor(() -> online("s1") == null, "s1 still online");
        assertTrue(busy.socket.connected() && unchecked.socket.connected());
        assertEquals("1", online("b1"));
        assertEquals("1", online("n1"));
    }
}
