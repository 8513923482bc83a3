/*
 * Wires the chat server's parts together and runs them. The constructor builds the connection
 * registry and both network servers, and start launches the Redis-fed message consumer before the
 * WebSocket and Socket.IO servers. stop shuts them down in roughly the reverse order. The session
 * manager and registry are created once per instance and handed out through getters to anything
 * that holds this object.
 */
package com.dravelix.server;

import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.base.connection.session.ResuableSessionManager;
import com.dravelix.server.jmx.RedisCustomerService;
import com.dravelix.server.server.ConnectorSocketIOServer;
import com.dravelix.server.server.WebSocketServer;
import com.dravelix.server.start.HandshakeCheckTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantServer {
    private static final Logger log = LoggerFactory.getLogger(InstantServer.class);

    private ResuableSessionManager resuableSessionManager = new ResuableSessionManager();

    private WebSocketServer webSocketServer;

    private ConnectorSocketIOServer socketIOServer;

    private RedisCustomerService receive;

    private final ConnectionRegistry connectionRegistry;

    public InstantServer() {
        // The registry is initialised before either server is constructed around this instance.
        connectionRegistry = new LocalConnectionRegistry();
        connectionRegistry.init();

        webSocketServer = new WebSocketServer(this);
        socketIOServer = new ConnectorSocketIOServer(this);
    }

    public void start() {
        HandshakeCheckTimer handshakeCheckTimer = new HandshakeCheckTimer();

        // receive is assigned only here, so stop needs start to have run first.
        receive = new RedisCustomerService();
        receive.start();

        log.info("begin init websocket server");
        webSocketServer.init();

        log.info("begin start websocket server");
        socketIOServer.start();
        webSocketServer.start();
    }

    public void stop() {
        log.info("begin stop websocket server");
        webSocketServer.stop();
        log.info("stop websocket server success");

        socketIOServer.stop();
        receive.stop();
    }


    public static void main(String[] args) {
        new InstantServer().start();
    }

    public ResuableSessionManager getResuableSessionManager() {
        return resuableSessionManager;
    }

    public ConnectionRegistry getConnectionRegistry() {
        return connectionRegistry;
    }
}
