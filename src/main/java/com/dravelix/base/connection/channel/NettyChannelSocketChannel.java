/*
 * Wraps a Netty Channel as a SocketChannel and takes its identity from the channel, so it can key
 * the connection map.
 */
package com.dravelix.base.connection.channel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;

public class NettyChannelSocketChannel implements SocketChannel {
    private final Channel channel;

    public NettyChannelSocketChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Sends a WebSocket close frame, then closes the channel.
     */
    @Override
    public void close() {
        // The CLOSE listener runs once the close frame's write completes, whether it succeeded or
        // not, so the frame is flushed before the socket goes down.
        channel.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NettyChannelSocketChannel && channel.equals(((NettyChannelSocketChannel) o).channel);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so it works as a hash map key.
        return channel.hashCode();
    }

    @Override
    public String toString() {
        return channel.toString();
    }
}
