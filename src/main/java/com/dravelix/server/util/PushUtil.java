/*
 * Static helpers that find connections in the shared channel-to-connection map by the user ID in
 * each session, and deliver one payload to them. Every path ends in sendToConnection, which writes
 * the Packet to Netty connections and emits the JSON string as a "message" event on Socket.IO
 * ones, so callers pass both forms of the same message. pushMsg can also report requested and
 * matched users to the backend through HttpUtil. The other methods wrap text in a PushMessage of a
 * fixed type before sending.
 */
package com.dravelix.server.util;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.connection.impl.NettyConnection;
import com.dravelix.base.connection.impl.SocketIoConnection;
import com.dravelix.base.message.model.PushMessage;
import com.dravelix.base.protocol.Packet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushUtil {

    private static final Logger log = LoggerFactory.getLogger(PushUtil.class);

    /**
     * When this is the first entry of the user list, pushMsg sends to every connection and skips
     * the onlyMobile filter and the must report.
     */
    private static final String JEPLUS_ALL_USER_ID = "JEPLUS_ALL_USER_ID";

    /**
     * Each requested ID is checked against every connection's session user, so a user logged in on
     * several connections gets each of them. The set keeps a repeated ID from causing a second
     * send. A null or empty list sends nothing and reports nothing.
     */
    public static void pushMsg(List<String> userIds, String msgId, String msgType, Packet packet,
            ConcurrentMap<SocketChannel, Connection> allConnection, String message, String must, String onlyMobile) {
        // A missing flag means no status report; only the exact string "1" turns it on.
        if (org.apache.commons.lang3.StringUtils.isEmpty(must)) {
            must = "0";
        }

        if (null != userIds && !userIds.isEmpty()) {
            String firstUserId = userIds.get(0);
            Set<Connection> connections = Sets.newHashSet();
            Set<String> webUserIds = Sets.newHashSet();
            // Only the first element is checked, so a list that starts with the sentinel goes to
            // everyone whatever follows.
            if (firstUserId.equals(JEPLUS_ALL_USER_ID)) {
                // 推送给所有的连接中的人,包括PC、android登录的
                for (Connection connection : allConnection.values()) {
                    connections.add(connection);
                }
                sendToConnection(connections, packet, message);
            } else {
                // This path forces must to "0" and never fills webUserIds, so it never reports
                // status.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(onlyMobile) && "1".equals(onlyMobile)) {
                    must = "0";
                    for (String userId : userIds) {
                        for (Connection c : allConnection.values()) {
                            String uId = c.getSessionContext().getUserId();
                            // Sessions not yet bound to a user, and blank requested IDs, never
                            // match.
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(uId)
                                    && org.apache.commons.lang3.StringUtils.isNotBlank(userId) && userId.equals(uId)) {
                                // 只推送给AnDroid或者IOS用户
                                String mobile = c.getSessionContext().getMobile();
                                if (org.apache.commons.lang3.StringUtils.isNotEmpty(mobile) && mobile.equals("2")) {
                                    connections.add(c);
                                }
                            }
                        }
                    }

                } else {
                    for (String userId : userIds) {
                        for (Connection c : allConnection.values()) {
                            String uId = c.getSessionContext().getUserId();
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(uId)
                                    && org.apache.commons.lang3.StringUtils.isNotBlank(userId) && userId.equals(uId)) {
                                connections.add(c);
                                // webUserIds collects requested users with at least one live
                                // connection, for the report's online list.
                                webUserIds.add(userId);
                            }
                        }
                    }
                }

                sendToConnection(connections, packet, message);

                if (must.equals("1")) {// 需要返回数据给后台服务器
                    Map<String, String> paramMap = Maps.newHashMap();
                    try {
                        // Example: userIds [a, b, c] with only b connected gives allUser "a,b,c"
                        // and onlionUser "b".
                        paramMap.put("allUser", org.apache.commons.lang3.StringUtils.join(userIds, ","));
                        if (webUserIds.isEmpty()) {
                            paramMap.put("onlionUser", "");
                        } else {

                            paramMap.put("onlionUser", org.apache.commons.lang3.StringUtils.join(webUserIds, ","));
                        }
                        paramMap.put("msgId", msgId);
                        paramMap.put("msgType", msgType);
                        HttpUtil.postToInstantServer_updateMsgStatus(paramMap);
                    } catch (Exception e) {
                        log.warn("更新消息状态出现错误{}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 通用的方法,发送数据给某个人
     * 
     * @param userId
     * @param text
     * @param allConnection 保存连接的大MAP
     */
    public static void pushNoReadMsg(String userId, String text, ConcurrentMap<SocketChannel, Connection> allConnection) {
        // Serialises the type "5" PushMessage once, and builds the packet from that same JSON.
        PushMessage pushMessage = new PushMessage();
        pushMessage.setData(text);
        pushMessage.setType("5");// 此消息类型为推送通用模型: 推送服务器推送消息给某个人的消息体
        String message = JSON.toJSONString(pushMessage);
        Set<Connection> connections = Sets.newHashSet();
        for (Connection c : allConnection.values()) {
            String uId = c.getSessionContext().getUserId();
            // Wrapping the single ID in a list makes the match use equals, so a null target
            // matches sessions whose user ID is also null.
            if (Lists.newArrayList(userId).contains(uId)) {
                connections.add(c);
            }
        }
        sendToConnection(connections, PushMessage.buildPacket(message), message);
    }

    /**
     * 返回认证信息
     * 
     * @param connection
     * @param obj
     */
    public static void sendCertMsg(Connection connection, String obj) {
        // Goes to exactly this connection, even if its session has no user ID.
        PushMessage pushMessage = new PushMessage();
        pushMessage.setData(obj);
        pushMessage.setType("4");
        String message = JSON.toJSONString(pushMessage);
        Set<Connection> connections = Sets.newHashSet();
        connections.add(connection);
        sendToConnection(connections, PushMessage.buildPacket(message), message);
    }

    /**
     * 向客户端发送数据
     * 
     * @param connections
     * @param packet
     * @param message
     */
    public static void sendToConnection(Set<Connection> connections, Packet packet, String message) {
        // Null or empty input does nothing, and connections of neither transport type receive
        // nothing.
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

    /**
     * 通用的发送消息方法
     * 
     * @param userId
     * @param msg
     * @param allConnection
     */
    public static void sendOtherMsg(String userId, String msg, ConcurrentMap<SocketChannel, Connection> allConnection) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setData(msg);
        pushMessage.setType("4");// 认证信息
        String message = JSON.toJSONString(pushMessage);
        Set<Connection> connections = Sets.newHashSet();
        // Connections whose session has no user ID are left out of this broadcast.
        if (org.apache.commons.lang3.StringUtils.isEmpty(userId)) {// 为空则推送给所有人
            for (Connection c : allConnection.values()) {
                String uId = c.getSessionContext().getUserId();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(uId)) {
                    connections.add(c);
                }
            }
        } else {
            for (Connection c : allConnection.values()) {
                String uId = c.getSessionContext().getUserId();
                if (Lists.newArrayList(userId).contains(uId)) {
                    connections.add(c);
                }
            }
        }
        sendToConnection(connections, PushMessage.buildPacket(message), message);
    }
}
