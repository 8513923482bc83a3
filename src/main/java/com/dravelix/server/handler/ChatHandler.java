/*
 * Handles an incoming chat packet. decode wraps the packet and its connection in a ChatMessage.
 * handle checks the device id, acknowledges the sender, then forwards the message as a
 * JmxMessageBean through SendMsgUtil. Any failure answers the sender with an error response and
 * closes it.
 */
package com.dravelix.server.handler;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.handler.BaseMessageHandler;
import com.dravelix.base.message.model.BaseMessage;
import com.dravelix.base.message.model.ChatMessage;
import com.dravelix.base.message.model.ErrorMessage;
import com.dravelix.base.protocol.Packet;
import com.dravelix.base.utils.ErrorCode;
import com.dravelix.server.jmx.JmxMessageBean;
import com.dravelix.server.util.SendMsgUtil;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatHandler extends BaseMessageHandler<ChatMessage> {
    private static final Logger log = LoggerFactory.getLogger(ChatHandler.class);

    public ChatHandler() {
        super();
    }

    @Override
    public ChatMessage decode(Packet packet, Connection connection) {
        return new ChatMessage(packet, connection);
    }

    @Override
    public void handle(ChatMessage message) {

        // A null or empty device id is rejected with an INVALID_DEVICE error, before anything is
        // acknowledged or forwarded.
        if (Strings.isNullOrEmpty(message.getDeviceId())) {
            BaseMessage.buildErrorResponse(message.getConnection())
                    .setErrorCode(ErrorCode.INVALID_DEVICE)
                    .buildResult("Param invalid", "没有找到设备标识！")
                    .close();
            log.error("chat failure, message={}, conn={}", message, message.getConnection());
            return;
        }

        try {
            // The success reply goes out before forwarding, so if sendMsg throws, the sender gets
            // both this success and the CHAT_FAILURE error below.
            BaseMessage.buildSuccessResponse(message.getConnection()).channelSend(null);

            log.info("send chat response success,chat={}", message);

            SendMsgUtil.sendMsg(JmxMessageBean.build(message));

        } catch (Throwable e) {
            ErrorMessage.buildErrorResponse(message.getConnection())
                    .setErrorCode(ErrorCode.CHAT_FAILURE)
                    .buildResult(e.getMessage(), "构建响应失败！")
                    .close();
            log.error("chat failure!", e);
        }
    }
}
