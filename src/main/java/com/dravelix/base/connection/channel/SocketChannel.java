/*
 * A transport-neutral handle that both the Netty and Socket.IO wrappers implement; close ends the
 * client's session.
 */
package com.dravelix.base.connection.channel;

/**
 * The transport under a connection and the registry's key: a new wrapper of the same channel or
 * client equals the old one.
 */
public interface SocketChannel {

    void close();
}
