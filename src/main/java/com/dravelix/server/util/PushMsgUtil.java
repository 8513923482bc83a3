/*
 * Turns server events into pushes that go through PushUtil to the connections held in
 * LocalConnectionRegistry. There are three kinds: a handshake notice for a user's sessions, an
 * answer to one connection's check, and a backend bean. The bean is wrapped in a PushMessage whose
 * data is the bean's own JSON. PushUtil then gets that PushMessage JSON twice, once as the plain
 * string and once as the packet PushMessage.buildPacket makes of it.
 */
package com.dravelix.server.util;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.base.message.model.PushMessage;
import com.dravelix.server.jmx.JmxMessageBean;

import java.util.Arrays;

public class PushMsgUtil {

    /**
     * A type "5" push to every session of the user.
     */
    public static void pushHandshakeMsg(String userId) {
        PushUtil.pushNoReadMsg(userId, userId, LocalConnectionRegistry.getConnections());
    }

    /**
     * A type "4" push of msg to this connection.
     */
    public static void pushHandshakeCheckMsg(Connection connection, String msg) {
        PushUtil.sendCertMsg(connection, msg);
    }

    /**
     * A push from the backend: a PushMessage of the bean's sendType carrying the bean's JSON, to the
     * users of its comma-separated targetId.
     */
    public static void pushMsg(JmxMessageBean bean) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setType(bean.getSendType());
        pushMessage.setData(JSON.toJSONString(bean));
        String message = JSON.toJSONString(pushMessage);
        // split drops trailing empty pieces but keeps inner ones, so "u1,u2," gives [u1, u2] and
        // "u1,,u2" gives [u1, "", u2]. A null targetId throws NullPointerException here.
        PushUtil.pushMsg(Arrays.asList(bean.getTargetId().split(",")), String.valueOf(bean.getMsgId()),
                bean.getTextType(), PushMessage.buildPacket(message), LocalConnectionRegistry.getConnections(),
                message, bean.getMust(), bean.getOnlyMobile());
    }
}
