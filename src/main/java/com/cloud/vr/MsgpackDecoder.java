package com.cloud.vr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.msgpack.MessagePack;

public class MsgpackDecoder extends MessageToMessageDecoder<ByteBuf> {
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf msg,
                          List<Object> out) throws Exception {
          // The frame decoder ahead of this one has already cut one whole message, without its
          // length prefix, out of the stream.
          byte[] bytes = new byte[msg.readableBytes()];
          msg.readBytes(bytes);
          // Bytes that are not a ScreenMessage throw, and MessageToMessageDecoder passes that on
          // as a DecoderException, with nothing added to out.
          out.add(new MessagePack().read(bytes, ScreenMessage.class));
    }
}
