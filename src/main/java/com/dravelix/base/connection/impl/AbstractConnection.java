/*
 * Base for both connection types. init binds the channel, and subclasses supply only the two
 * transport-specific send methods.
 */
package com.dravelix.base.connection.impl;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.SessionContext;
import com.dravelix.base.connection.channel.SocketChannel;

/**
 * What both kinds of connection keep: the channel, the session context and the last read time.
 */
public abstract class AbstractConnection implements Connection {
    /**
     * Protected so subclasses can cast it to their own wrapper type when sending.
     */
    protected SocketChannel channel;
    private volatile SessionContext sessionContext;
    /**
     * Milliseconds since the epoch, volatile so a write on one thread is seen by readers on
     * another.
     */
    private volatile long lastReadTime;

    @Override
    public void init(SocketChannel channel) {
        this.channel = channel;
        this.sessionContext = new SessionContext();
        // Set here so a connection that never reads still starts with a current timestamp instead
        // of 0.
        updateLastReadTime();
    }

    @Override
    public SocketChannel getChannel() {
        return channel;
    }

    @Override
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public void updateLastReadTime() {
        lastReadTime = System.currentTimeMillis();
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void close() {
        // Closes only the transport. The registry entry stays until it is removed through the
        // registry.
        channel.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{channel=" + channel + ", session=" + sessionContext + ", lastReadTime=" + lastReadTime + "}";
    }
}
