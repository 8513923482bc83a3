/*
 * Handles the "_handshakeEvent" sent by a client after connecting. It requires both a device id
 * and a user id and replies success. It then normalises the mobile field, builds and attaches a
 * SessionContext, pushes a handshake message for the user and marks the user online in
 * OnLineUserCache. The disconnect listeners later rely on that context to clear the same online
 * entry.
 */
package com.dravelix.server.server.listener;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.SocketIoSocketChannel;
import com.dravelix.base.message.model.BaseMessage;
import com.dravelix.base.message.model.HandshakeMessage;
import com.dravelix.base.utils.ErrorCode;
import com.dravelix.server.redis.OnLineUserCache;
import com.dravelix.server.util.PushMsgUtil;
import com.dravelix.server.util.SessionContextUtil;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket握手
 *
 */
public class SocketIoHandshakeListener implements DataListener<HandshakeMessage> {
    private static final Logger log = LoggerFactory.getLogger(SocketIoHandshakeListener.class);
    /**
     * Must equal the literal "_handshakeEvent" used when ConnectorSocketIOServer registers this
     * listener.
     */
    private static final String SOCKETIO_EVENT_HANDSHAKE= "_handshakeEvent";
    private final ConnectionRegistry connectionRegistry;

    public SocketIoHandshakeListener(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    @Override
    public void onData(SocketIOClient socketIOClient, HandshakeMessage handshakeMessage, AckRequest ackRequest) throws Exception {
        Connection connection = connectionRegistry.get(new SocketIoSocketChannel(socketIOClient));
        //校验参数
        if (Strings.isNullOrEmpty(handshakeMessage.getDeviceId())) {
            // Device id is checked first: a missing one gets INVALID_DEVICE and a close, and the
            // user id is never examined.
            HandshakeMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.INVALID_DEVICE)
                    .buildResult("Param invalid", "没有找到设备标识！")
                    .close();
            log.error("握手失败,设备标识异常");
            return;
        }
        // An empty user id is also rejected with INVALID_DEVICE, so no session context or online
        // entry is ever created without a user id.
        if(StringUtils.isEmpty(handshakeMessage.getUserId())){
            HandshakeMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.INVALID_DEVICE)
                    .buildResult("Param invalid", "用户id不能为空！")
                    .close();
            log.error("握手失败,用户id不能为空");
            return;
        }

        // Order matters: the success reply is sent before the context is attached. A failure in
        // any later step still yields an UNKNOWN error reply and a close after that success was
        // already sent.
        try {
            //发送返回
            BaseMessage.buildSuccessResponse(connection)
                    .send(SOCKETIO_EVENT_HANDSHAKE);
            //保存上下文链接对象
            String  type=handshakeMessage.getMobile();
            // Null, empty or "1" becomes "1"; any other value becomes "2". For example, "3" gives
            // "2" and "" gives "1".
            if(!StringUtils.isEmpty(type) && !type.equals("1")){
                type="2";
            }else{
                type="1";
            }
            handshakeMessage.setMobile(type);
            // The context is built from the already-normalised message, so it sees mobile as "1"
            // or "2" only.
            connection.setSessionContext(SessionContextUtil.buildSessionContext(handshakeMessage));
            log.info("握手成功,handshakeMessage:{}", JSON.toJSONString(handshakeMessage));
            //推送握手消息
            PushMsgUtil.pushHandshakeMsg(handshakeMessage.getUserId());
            //API的userId存入redis
            OnLineUserCache.add(handshakeMessage.getUserId(),"1");
        } catch (Throwable e) {
            HandshakeMessage.buildErrorResponse(connection)
                    .setErrorCode(ErrorCode.UNKNOWN)
                    .buildResult(e.getMessage(), "握手失败！")
                    .close();
            log.error("握手失败！", e);
        }
    }
}
