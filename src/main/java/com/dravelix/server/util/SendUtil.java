/*
 * Delivers a chat message to every live connection of the given users. It then asks the backend
 * through HttpUtil to store it, passing which of those users were online. Matching compares each
 * target ID with the user ID in each connection's session.
 */
package com.dravelix.server.util;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.connection.impl.NettyConnection;
import com.dravelix.base.connection.impl.SocketIoConnection;
import com.dravelix.base.protocol.Packet;
import com.dravelix.server.jmx.JmxMessageBean;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendUtil {

    private static final Logger log = LoggerFactory.getLogger(SendUtil.class);

    /**
     * A user counts as online when at least one connection matched. Example: targets {u1, u2} with
     * u1 on two connections sends twice to u1 and reports onlionUserIds "u1". Null or empty
     * targets skip both delivery and storage.
     */
    public static void sendMsg(JmxMessageBean messageBean, Set<String> userIds, Packet packet,
            ConcurrentMap<SocketChannel, Connection> allConnection, String message, String sendUserId) {
        if (null != userIds && !userIds.isEmpty()) {
            List<Connection> connections = Lists.newArrayList();
            List<String> onlionUserIds = Lists.newArrayList();
            for (String userId : userIds) {
                boolean flag = false;
                for (Connection c : allConnection.values()) {
                    String uId = c.getSessionContext().getUserId();
                    // equals is called on the target ID, so sessions with no user ID never match.
                    if (userId.equals(uId)) {
                        connections.add(c);
                        flag = true;
                    }
                }
                if (flag) {
                    onlionUserIds.add(userId);
                }
            }
            // Delivery comes before storage, so recipients still get the message if the store call
            // then fails; that failure is only printed.
            sendToConnection(connections, packet, message);
            // 向目标服务器存储消息
            Map<String, String> paramMap = Maps.newHashMap();
            paramMap.put("message", JSON.toJSONString(messageBean));
            paramMap.put("onlionUserIds", org.apache.commons.lang3.StringUtils.join(onlionUserIds, ","));
            paramMap.put("userId", sendUserId);
            try {
                HttpUtil.postToInstantServer_addMessage(paramMap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * List form of PushUtil.sendToConnection: each connection gets the format of its own
     * transport, and other types get nothing.
     */
    public static void sendToConnection(List<Connection> connections, Packet packet, String message) {
        if (null != connections && !connections.isEmpty()) {
            for (Connection connection : connections) {
                if (connection instanceof NettyConnection) {
                    connection.channelSend(packet);
                }
                if (connection instanceof SocketIoConnection) {
                    connection.sendEvent("message", message);
                }
            }
        }
    }
}
