/*
 * Runs the Socket.IO endpoint that browser and mobile clients connect to, on the configured
 * Socket.IO port over both long-polling and WebSocket transports. start() builds a fresh
 * Configuration through init(), creates the SocketIOServer and wires five listeners that share the
 * owning server's ConnectionRegistry. Those listeners are the connect, disconnect, handshake, chat
 * and handshake-check listeners. Every listener is registered before the server starts accepting
 * traffic. stop() shuts the same server instance down, so it depends on start() having run first.
 */
package com.dravelix.server.server;

import com.dravelix.base.config.InstantConfig;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.exception.ServerException;
import com.dravelix.base.message.model.ChatMessage;
import com.dravelix.base.message.model.HandshakeCheckMessage;
import com.dravelix.base.message.model.HandshakeMessage;
import com.dravelix.base.service.BaseService;
import com.dravelix.base.service.IServer;
import com.dravelix.server.InstantServer;
import com.dravelix.server.server.listener.SocketIoChatListener;
import com.dravelix.server.server.listener.SocketIoConnectListener;
import com.dravelix.server.server.listener.SocketIoDisconnectListener;
import com.dravelix.server.server.listener.SocketIoHandshakeCheckListener;
import com.dravelix.server.server.listener.SocketIoHandshakeListener;
import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorSocketIOServer extends BaseService  implements IServer{
    private static final Logger log = LoggerFactory.getLogger(ConnectorSocketIOServer.class);
    /**
     * Replaced with a new Configuration on every init() call, so settings never carry over from an
     * earlier start.
     */
    private Configuration config;
    private SocketIOServer server;
    private final String host;
    private final int port;
    private final String origin;
    private final ConnectionRegistry connectionRegistry;
    private final InstantServer instantServer;

    /**
     * Copies host, port and origin out of InstantConfig once, so later config changes do not
     * affect this instance.
     */
    public ConnectorSocketIOServer(InstantServer instantServer) {
        this.connectionRegistry = instantServer.getConnectionRegistry();
        this.instantServer = instantServer;
        host = InstantConfig.server.host;
        port = InstantConfig.server.socketio.port;
        origin= InstantConfig.server.socketio.origin;
    }

    /**
     * Refuses to run once the inherited started flag is set, so a running server is never handed a
     * new Configuration.
     */
    public void init() {
        if (started.get()) {
            log.error("server already started");
            throw new ServerException("server already started");
        }
        config = new Configuration();

    }

    public void start() {

        init();
        config.setPort(port);
        // Both transports are enabled, so a client that cannot open a WebSocket can still connect
        // through polling.
        config.setTransports(Transport.POLLING,Transport.WEBSOCKET);

        config.setAuthorizationListener(new AuthorizationListener() {//客户端握手时进行权限检查
            @Override
            public boolean isAuthorized(HandshakeData data) {
                return true;
            }
        });
        log.info("server config {}",config);

        // Built only after port, transports and the authorization listener are set, because the
        // server is created from this config.
        server = new SocketIOServer(config);

        //处理客户端连接
        log.info("begin create listeners");
        // All listeners are added before server.start() so that no connect or event arrives
        // without its handler. The event names here must match what clients emit:
        // "_handshakeEvent", "message" and "_handshakeCheck".
        server.addConnectListener(new SocketIoConnectListener(connectionRegistry));
        //处理客户端断开连接
        server.addDisconnectListener(new SocketIoDisconnectListener(connectionRegistry));
        //握手协议
        server.addEventListener("_handshakeEvent", HandshakeMessage.class, new SocketIoHandshakeListener(connectionRegistry));
        //处理聊天协议
        server.addEventListener(SocketIoChatListener.SOCKETIO_EVENT_CHAT, ChatMessage.class, new SocketIoChatListener(connectionRegistry));
        //处理握手检查协议
        server.addEventListener(SocketIoHandshakeCheckListener.SOCKETIO_EVENT_HANDSHAKECHECK, HandshakeCheckMessage.class, new SocketIoHandshakeCheckListener(connectionRegistry));
        log.info("after create listeners,begin start");
        // Begins accepting connections; the log below reports the port read back from config.
        server.start();
        log.info("socketio server started at port {}", config.getPort());


    }

    /**
     * Only works after start(), since server is assigned nowhere else.
     */
    public void stop(){
        server.stop();
    }

}
