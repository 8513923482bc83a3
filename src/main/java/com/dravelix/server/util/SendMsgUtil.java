/*
 * Hands a JmxMessageBean and the local registry's connection map to a newly started thread, so the
 * caller returns without waiting for delivery or the backend storage call.
 */
package com.dravelix.server.util;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.channel.SocketChannel;
import com.dravelix.base.connection.impl.LocalConnectionRegistry;
import com.dravelix.server.jmx.JmxMessageBean;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendMsgUtil {

    private static final Logger log = LoggerFactory.getLogger(SendMsgUtil.class);

    public static void sendMsg(JmxMessageBean jmxMessageBean) {
        ConcurrentMap<SocketChannel, Connection> cons = LocalConnectionRegistry.getConnections();
        Thread sendThread = new Thread(new SendMsgUtilThread(jmxMessageBean, cons));
        sendThread.start();
    }

}
