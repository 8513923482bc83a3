/*
 * A Netty server for plain WebSocket clients. init builds a dispatcher with heartbeat and chat
 * handlers, plus a bootstrap whose per-connection pipeline upgrades HTTP to WebSocket, converts
 * text frames to Packets and hands them to one shared channel handler. start binds the configured
 * port and marks the service started; stop closes the listening channel and both event loop
 * groups. init must run before start.
 */
package com.dravelix.server.server;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.config.InstantConfig;
import com.dravelix.base.exception.ServerException;
import com.dravelix.base.message.MessageDispatcher;
import com.dravelix.base.protocol.Packet;
import com.dravelix.base.service.BaseService;
import com.dravelix.base.service.IServer;
import com.dravelix.server.InstantServer;
import com.dravelix.server.handler.ChatHandler;
import com.dravelix.server.handler.HeartBeatHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain WebSocket server (path /ws): each text frame carries one packet as JSON.
 */
public class WebSocketServer extends BaseService implements IServer {
    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);
    private static final String PATH = "/ws";

    private final InstantServer instantServer;
    private final int port;
    private ServerBootstrap bootstrap;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public WebSocketServer(InstantServer instantServer) {
        this.instantServer = instantServer;
        // Reading the port here triggers InstantConfig loading, so a bad config fails at
        // construction.
        this.port = InstantConfig.server.websocket.port;
    }

    @Override
    public void init() {
        // Re-initializing a running server would replace its groups and bootstrap, so it is
        // refused.
        if (started.get()) {
            throw new ServerException("websocket server already started");
        }
        MessageDispatcher receiver = new MessageDispatcher();
        receiver.register(Packet.HEARTBEAT, new HeartBeatHandler());
        receiver.register(Packet.CHAT, new ChatHandler());
        // One instance goes into every channel's pipeline, and Netty allows that only for handlers
        // annotated @Sharable.
        ServerChannelHandler channelHandler = new ServerChannelHandler(instantServer.getConnectionRegistry(), receiver);

        // One boss thread accepts connections. The worker group, sized by Netty's default, runs
        // all channel I/O and handler code.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters. Inbound data passes through HTTP decoding, aggregation of
                        // the upgrade request up to 65536 bytes, the handshake on /ws, Packet
                        // conversion and then dispatch. Outbound Packets pass back through
                        // PacketCodec to become text frames.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler(PATH), new PacketCodec(), channelHandler);
                    }
                });
    }

    @Override
    public void start() {
        // Blocks until the port is bound and rethrows a bind failure, so started is set only after
        // a successful bind.
        serverChannel = bootstrap.bind(port).syncUninterruptibly().channel();
        started.set(true);
        log.info("websocket server started at port {}, path {}", port, PATH);
    }

    @Override
    public void stop() {
        // The null checks let stop run even if init or start never ran; init creates both groups
        // together.
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully().syncUninterruptibly();
            workerGroup.shutdownGracefully().syncUninterruptibly();
        }
        started.set(false);
    }

    /**
     * Text frame to packet and packet to text frame, as JSON.
     */
    private static class PacketCodec extends MessageToMessageCodec<TextWebSocketFrame, Packet> {
        @Override
        protected void encode(ChannelHandlerContext ctx, Packet packet, List<Object> out) {
            out.add(new TextWebSocketFrame(JSON.toJSONString(packet)));
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame frame, List<Object> out) {
            // fastjson maps the frame's JSON to a Packet. Malformed text throws, which Netty
            // reports as a decoder exception down the pipeline. The codec releases the frame after
            // decode.
            out.add(JSON.parseObject(frame.text(), Packet.class));
        }
    }
}
