/*
 * Netty outbound encoder that serializes each ScreenMessage with MessagePack and writes the
 * resulting bytes into the outgoing buffer, adding no length prefix or framing.
 */
package com.cloud.vr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.msgpack.MessagePack;

public class MsgpackEncoder extends MessageToByteEncoder<ScreenMessage> {
    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ScreenMessage msg,
                          ByteBuf out) throws Exception {
          out.writeBytes(new MessagePack().write(msg));
    }
}
