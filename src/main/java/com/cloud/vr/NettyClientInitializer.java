package com.cloud.vr;

import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Each message travels as a 2-byte length followed by the msgpack bytes of a ScreenMessage.
 */
public class NettyClientInitializer extends ChannelInitializer<SocketChannel> {
    // NettyClientHandler sends a heartbeat after WRITER_IDLE and closes the channel after
    // READER_IDLE, so the reader window must be the longer one.
    private static final int READER_IDLE_SECONDS = 15;
    private static final int WRITER_IDLE_SECONDS = 5;

    private InettyStatusChange listener;

    public NettyClientInitializer(InettyStatusChange listener) {
        this.listener = listener;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Inbound runs top to bottom: the 2-byte length splits the frames, then msgpack decodes
        // them. Outbound runs bottom to top: encode, then prepend the length. The 0xFFFF limit
        // counts the header too, so bodies above 65533 bytes fail.
        ch.pipeline()
                .addLast(new IdleStateHandler(READER_IDLE_SECONDS, WRITER_IDLE_SECONDS, 0, TimeUnit.SECONDS))
                .addLast(new LengthFieldBasedFrameDecoder(0xFFFF, 0, 2, 0, 2))
                .addLast(new MsgpackDecoder())
                .addLast(new LengthFieldPrepender(2))
                .addLast(new MsgpackEncoder())
                .addLast(new NettyClientHandler(listener));
    }
}
