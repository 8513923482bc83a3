/*
 * Answers the "_handshakeCheck" event that a client sends to confirm its session is still alive.
 * For a non-empty msg it stamps the session context with the current time and echoes msg back
 * through PushMsgUtil. A missing or empty msg, or a failure while replying, produces an error
 * reply and closes the connection.
 */
package com.dravelix.server.server.listener;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.SessionContext;
import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.base.message.model.HandshakeCheckMessage;
import com.dravelix.base.message.model.HandshakeMessage;
import com.dravelix.base.utils.ErrorCode;
import com.dravelix.server.util.PushMsgUtil;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket握手验证监听器
 *
 */
public class SocketIoHandshakeCheckListener implements DataListener<HandshakeCheckMessage> {
    private static final Logger log = LoggerFactory.getLogger(SocketIoHandshakeCheckListener.class);
    /**
     * Shared with ConnectorSocketIOServer, which registers this listener under it.
     */
    public static final String SOCKETIO_EVENT_HANDSHAKECHECK = "_handshakeCheck";

    private final ConnectionRegistry connectionRegistry;

    public SocketIoHandshakeCheckListener(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    @Override
    public void onData(SocketIOClient socketIOClient, HandshakeCheckMessage message, AckRequest ackRequest) throws Exception {

        Connection connection = connectionRegistry.get(new SocketIoSocketChannel(socketIOClient));

        // Both a null message and an empty msg fall through to the INVALID_DEVICE branch.
        if (null!=message && !Strings.isNullOrEmpty(message.getMsg())) {
            // Uses the context set by the handshake listener, so a check is only meaningful after
            // a successful handshake.
            SessionContext context = connection.getSessionContext();
            try {
                //记录握手检查时间
                context.setHandshakeCheckTime(System.currentTimeMillis());
                //返回握手确认消息
                PushMsgUtil.pushHandshakeCheckMsg(connection, message.getMsg());
            } catch (Throwable e) {
                // Any Throwable while stamping or pushing gives an UNKNOWN error reply and closes
                // the connection.
                HandshakeMessage.buildErrorResponse(connection)
                        .setErrorCode(ErrorCode.UNKNOWN)
                        .buildResult(e.getMessage(), "证书检测失败！")
                        .close();
                log.error("chat failure!", e);
            }
        } else {
            // Empty or absent msg is rejected with INVALID_DEVICE and the connection is closed;
            // the message and connection are logged.
            HandshakeMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.INVALID_DEVICE)
                    .buildResult("Param invalid", "发送消息不能为空！")
                    .close();
            log.error("handshake check error, message={}, conn={}", message, connection);

        }

    }
}
