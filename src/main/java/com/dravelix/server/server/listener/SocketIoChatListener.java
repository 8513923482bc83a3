/*
 * Handles the Socket.IO "message" event. It checks that the chat message carries a device id and
 * replies success to the sender. It then forwards the message as a JmxMessageBean through
 * SendMsgUtil. Any failure sends an error reply and closes the connection registered by the
 * connect listener.
 */
package com.dravelix.server.server.listener;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.base.message.model.BaseMessage;
import com.dravelix.base.message.model.ChatMessage;
import com.dravelix.base.message.model.ErrorMessage;
import com.dravelix.base.utils.ErrorCode;
import com.dravelix.server.jmx.JmxMessageBean;
import com.dravelix.server.util.SendMsgUtil;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socketio chat
 *
 */
public class SocketIoChatListener implements DataListener<ChatMessage> {

    private static final Logger log = LoggerFactory.getLogger(SocketIoChatListener.class);
    /**
     * Shared with ConnectorSocketIOServer for registration and reused as the event name of the
     * success reply.
     */
    public static final String SOCKETIO_EVENT_CHAT = "message";
    private final ConnectionRegistry connectionRegistry;

    public SocketIoChatListener(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    @Override
    public void onData(SocketIOClient socketIOClient, ChatMessage chatMessage, AckRequest ackRequest) {
        // Assumes SocketIoConnectListener already registered this client.
        Connection connection = connectionRegistry.get(new SocketIoSocketChannel(socketIOClient));

        //校验参数
        if (Strings.isNullOrEmpty(chatMessage.getDeviceId())) {
            // A missing or empty device id gets an INVALID_DEVICE reply and the connection is
            // closed; nothing is forwarded.
            BaseMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.INVALID_DEVICE)
                    .buildResult("Param invalid", "没有找到设备标识！")
                    .close();
            return;
        }

        try {
            //发送返回
            BaseMessage.buildSuccessResponse(connection)
                    .send(SOCKETIO_EVENT_CHAT);
            SendMsgUtil.sendMsg(JmxMessageBean.build(chatMessage));
        } catch (Throwable e) {
            // Any Throwable, including errors, is turned into a CHAT_FAILURE reply carrying the
            // exception message, and the connection is closed.
            ErrorMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.CHAT_FAILURE)
                    .buildResult(e.getMessage(), "构建响应失败！")
                    .close();
            log.error("构建响应失败!", e);
        }
    }
}
