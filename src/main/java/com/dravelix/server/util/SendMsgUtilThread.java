/*
 * Turns a JmxMessageBean into a ChatMessage, works out which user IDs should receive it, and
 * passes both to SendUtil.sendMsg. Send type "1" targets the comma-separated receivers plus the
 * sender. Send type "3" fetches the members of the group named in targetId from the backend. The
 * bean and connection map are set by the constructor, and run reads them once.
 */
package com.dravelix.server.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.message.model.ChatMessage;
import com.dravelix.server.jmx.JmxMessageBean;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendMsgUtilThread implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SendMsgUtilThread.class);

    private JmxMessageBean jmxMessageBean;

    private ConcurrentMap<SocketChannel, Connection> allConnection;

    public SendMsgUtilThread(JmxMessageBean jmxMessageBean, ConcurrentMap<SocketChannel, Connection> allConnection) {
        this.jmxMessageBean = jmxMessageBean;
        this.allConnection = allConnection;
    }

    /**
     * Any send type other than "1" or "3" leaves targetIds empty and msgJson as "", so SendUtil
     * then neither delivers nor stores anything.
     */
    public void sendMsg(JmxMessageBean messageBean, ConcurrentMap<SocketChannel, Connection> cons) {

        log.info("开始处理消息:" + JSON.toJSONString(messageBean));
        String sendType = messageBean.getSendType();
        Set<String> targetIds = Sets.newHashSet();
        String msgJson = "";
        String sendUserId = "";
        if (sendType.equals("1")) {
            sendUserId = messageBean.getUserId();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setDeviceId(messageBean.getDeviceId());
            chatMessage.setUserId(messageBean.getUserId());
            chatMessage.setBody(messageBean.getText());
            chatMessage.setContentType(messageBean.getTextType());
            chatMessage.setType("1");
            chatMessage.setDate(messageBean.getDate());
            chatMessage.setDialogId(messageBean.getDialogId());
            // The receiver keeps the raw comma-separated string, not the split IDs.
            chatMessage.setReceiver(messageBean.getTargetId());
            chatMessage.setPhoto(messageBean.getPhoto());
            chatMessage.setOtherText(messageBean.getOtherText());
            chatMessage.setFileName(messageBean.getFileName());
            chatMessage.setUserName(messageBean.getUserName());
            chatMessage.setMsgUID(messageBean.getMsgUID());
            chatMessage.setAudioTimeLength(messageBean.getAudioTimeLength());
            // Example: targetId "u2,u3" from sender u1 gives {u2, u3, u1}. Adding the sender also
            // reaches its own connections and makes it count as online in the store call. The set
            // drops a repeated ID.
            targetIds = Sets.newHashSet(messageBean.getTargetId().split(","));
            targetIds.add(sendUserId);
            msgJson = JSON.toJSONString(chatMessage);
        }
        if (sendType.equals("3")) {
            sendUserId = messageBean.getUserId();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setDeviceId(messageBean.getDeviceId());
            chatMessage.setUserId(messageBean.getUserId());
            chatMessage.setBody(messageBean.getText());
            chatMessage.setContentType(messageBean.getTextType());
            chatMessage.setType("3");
            chatMessage.setDate(messageBean.getDate());
            chatMessage.setDialogId(messageBean.getDialogId());
            chatMessage.setPhoto(messageBean.getPhoto());
            chatMessage.setReceiver(messageBean.getTargetId());
            chatMessage.setOtherText(messageBean.getOtherText());
            chatMessage.setFileName(messageBean.getFileName());
            chatMessage.setUserName(messageBean.getUserName());
            chatMessage.setMsgUID(messageBean.getMsgUID());
            chatMessage.setAudioTimeLength(messageBean.getAudioTimeLength());
            Map<String, String> paramMap = Maps.newHashMap();
            // For a group message targetId holds the group ID; it goes with the sender's ID to the
            // group lookup and also stays in the receiver field.
            paramMap.put("groupId", messageBean.getTargetId());
            paramMap.put("userId", messageBean.getUserId());
            try {
                // Group members come from the backend. If the call or parsing fails, the sender
                // stands in for them, so the message still reaches its sessions and is stored.
                String resultData = HttpUtil.postToInstantServer_getGroupDetail(paramMap);
                HttpResultBean httpResultBean = JSON.parseObject(resultData, HttpResultBean.class);
                // Each array element must be a JSON object; its userId field is added as is. On
                // success the sender is included only if the member list names it.
                JSONArray jsonArray = (JSONArray) httpResultBean.getObj();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String userId = jsonObject.getString("userId");
                    targetIds.add(userId);
                }

            } catch (Exception e) {
                e.printStackTrace();
                targetIds.add(sendUserId);
            }
            msgJson = JSON.toJSONString(chatMessage);
        }
        // The targets go in a fresh set copy, and the one JSON string feeds both the packet and
        // the Socket.IO text.
        SendUtil.sendMsg(messageBean, Sets.newHashSet(targetIds), ChatMessage.buildPacket(msgJson), cons, msgJson,
                sendUserId);
    }

    @Override
    public void run() {
        // Delivery and the storage call both run on whichever thread runs this; from SendMsgUtil
        // that is a new thread.
        sendMsg(jmxMessageBean, allConnection);
    }

    public void setJmxMessageBean(final JmxMessageBean jmxMessageBean) {
        this.jmxMessageBean = jmxMessageBean;
    }

    public void setAllConnection(final ConcurrentMap<SocketChannel, Connection> allConnection) {
        this.allConnection = allConnection;
    }

    public JmxMessageBean getJmxMessageBean() {
        return jmxMessageBean;
    }

    public ConcurrentMap<SocketChannel, Connection> getAllConnection() {
        return allConnection;
    }

}
