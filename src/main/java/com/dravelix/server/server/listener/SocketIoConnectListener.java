/*
 * On every new Socket.IO client, wraps it in a SocketIoSocketChannel, initialises a
 * SocketIoConnection with it and adds it to the shared registry. The other listeners then find
 * this connection by the same client.
 */
package com.dravelix.server.server.listener;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.base.connection.impl.SocketIoConnection;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.ConnectListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket连接监听器
 *
 */
public class SocketIoConnectListener implements ConnectListener {
    private static final Logger log = LoggerFactory.getLogger(SocketIoConnectListener.class);
    private final ConnectionRegistry connectionRegistry;

    public SocketIoConnectListener(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    @Override
    public void onConnect(SocketIOClient socketIOClient) {
        // A connection is created for every client, before any handshake, so later events can
        // always find it.
        Connection connection = new SocketIoConnection();
        SocketChannel channel = new SocketIoSocketChannel(socketIOClient);
        connection.init(channel);
        connectionRegistry.add(connection);
        // Logs the session context as JSON at this point, before the handshake listener assigns
        // one.
        log.info("申请链接......"+ JSON.toJSONString(connection.getSessionContext()));
    }
}
