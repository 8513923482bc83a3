/*
 * Copies the handshake's user, device and mobile values into a new SessionContext and leaves every
 * other field as the constructor sets it.
 */
package com.dravelix.server.util;

import com.dravelix.base.connection.SessionContext;
import com.dravelix.base.message.model.HandshakeMessage;

public class SessionContextUtil {

    public static SessionContext buildSessionContext(HandshakeMessage handshakeMessage) {
        SessionContext context = new SessionContext();
        context.setUserId(handshakeMessage.getUserId());
        context.setDeviceId(handshakeMessage.getDeviceId());
        context.setMobile(handshakeMessage.getMobile());
        return context;
    }
}
