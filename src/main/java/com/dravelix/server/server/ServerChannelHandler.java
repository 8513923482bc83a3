/*
 * Netty inbound handler for the raw-socket endpoint, tying each channel's lifecycle to the shared
 * ConnectionRegistry. channelActive creates and registers a NettyConnection. channelRead looks
 * that connection up, refreshes its read time and hands each packet to the PacketReceiver.
 * channelInactive removes and closes the connection and clears the user's online flag if a session
 * context exists. Because the handler is @Sharable, one instance serves every channel, and all
 * per-channel state lives in the registry.
 */
package com.dravelix.server.server;

import com.dravelix.base.connection.Connection;
import com.dravelix.base.connection.ConnectionRegistry;
import com.dravelix.base.connection.channel.NettyChannelSocketChannel;
import com.dravelix.base.connection.impl.NettyConnection;
import com.dravelix.base.message.PacketReceiver;
import com.dravelix.base.protocol.Packet;
import com.dravelix.server.redis.OnLineUserCache;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端处理器
 *
 */
@ChannelHandler.Sharable
public class ServerChannelHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ServerChannelHandler.class);

    /**
     * Shared by all channels; each lookup wraps ctx.channel() in a new NettyChannelSocketChannel,
     * so the registry finds entries through the wrapped channel.
     */
    private final ConnectionRegistry connectionRegistry;
    private final PacketReceiver receiver;


    public ServerChannelHandler(ConnectionRegistry connectionRegistry, PacketReceiver receiver) {
        this.connectionRegistry = connectionRegistry;
        this.receiver = receiver;
    }

    /**
     * 接收消息事件
     * @param ctx
     * @param msg
     * @throws Exception
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Earlier handlers in the pipeline must already have decoded bytes into a Packet, or this
        // cast throws.
        Packet packet = (Packet) msg;
        Connection connection = connectionRegistry.get(new NettyChannelSocketChannel(ctx.channel()));
        log.debug("channelRead conn={},session={},packet={}",ctx.channel(),connection.getSessionContext(),msg);
        // Read time is refreshed before dispatch, so the connection counts as active even if
        // processing the packet fails.
        connection.updateLastReadTime();
        receiver.onReceive(packet, connection);
    }


    /**
     * 异常事件
     * @param ctx
     * @param cause
     * @throws Exception
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing the context makes Netty fire channelInactive, which is where the registry entry
        // is actually removed.
        Connection connection = connectionRegistry.get(new NettyChannelSocketChannel(ctx.channel()));
        log.error("caught an ex, channel={}, conn={}",ctx.channel(),connection,cause);
        ctx.close();
    }

    /**
     * 连接开启事件
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.info("serverclient connected conn={}",ctx.channel());
        // A connection is registered as soon as the channel opens, before any handshake, so
        // channelRead can always look it up.
        Connection connection= new NettyConnection();
        connection.init(new NettyChannelSocketChannel(ctx.channel()));
        connectionRegistry.add(connection);
    }

    /**
     * 连接断开事件
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Only connections that carried a session context, meaning a user id was attached, have
        // their online-cache entry deleted. Anonymous ones are just removed and logged.
        Connection connection=connectionRegistry.removeAndClose(new NettyChannelSocketChannel(ctx.channel()));
        if(null!=connection && null!=connection.getSessionContext()){
            String userId=connection.getSessionContext().getUserId();
            OnLineUserCache.del(userId);
            log.info("服务器主动连接断开:{}",userId);
        }else{
            log.info("服务器主动连接断开");
        }
    }
}
