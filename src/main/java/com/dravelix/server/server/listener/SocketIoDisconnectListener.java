/*
 * Runs when a Socket.IO client disconnects. It removes and closes its registry entry and, if the
 * connection had completed a handshake with a session context, deletes that user's entry from
 * OnLineUserCache.
 */
package com.dravelix.server.server.listener;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.server.redis.OnLineUserCache;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DisconnectListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket断开连接
 *
 */
public class SocketIoDisconnectListener implements DisconnectListener {
    private static final Logger log = LoggerFactory.getLogger(SocketIoDisconnectListener.class);
    private final ConnectionRegistry connectionRegistry;

    public SocketIoDisconnectListener(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    @Override
    public void onDisconnect(SocketIOClient socketIOClient) {
        // The returned connection can be null if the client was never registered, which the check
        // below tolerates.
        Connection connection=connectionRegistry.removeAndClose(new SocketIoSocketChannel(socketIOClient));
        // A session context exists only after a successful handshake. Clients that never handshook
        // are just logged, and the online cache is left untouched.
        if(null!=connection && null!=connection.getSessionContext()){
            String userId=connection.getSessionContext().getUserId();
            OnLineUserCache.del(userId);
            log.info("连接断开:{}",userId);
        }else{
            log.info("连接断开");
        }
    }
}
