/*
 * Inbound Netty handler that ties channel lifecycle events to the CastScreenTool singleton and the
 * InettyStatusChange listener. Activation stores the channel context as the main channel and
 * reports success. Unregistration reports an error unless a different main channel is still
 * active. Received ScreenMessage objects are passed to the listener with their channel id. Idle
 * events drive the heartbeat: reader idleness closes the channel, and writer idleness sends a
 * heartbeat on the main channel only.
 */
package com.cloud.vr;

import android.util.Log;

import com.caltetix.vr.CastScreenTool;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public class NettyClientHandler extends ChannelInboundHandlerAdapter {
    private InettyStatusChange listener;
    private static final String TAG = "acvr NettyClientHandler";

    public NettyClientHandler(InettyStatusChange listernr) {
        this.listener = listernr;
    }


    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "=== channelRegistered " + ctx.channel().id().asLongText() + "=== ");
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "=== channelActive " + ctx.channel().id().asLongText() + "=== ");
        String currentChannelID = ctx.channel().id().asLongText();

        Log.i(TAG, "channelActive == " + currentChannelID);

        // Marks this channel as main, replacing any earlier one; userEventTriggered and
        // channelUnregistered compare against this stored context.
        CastScreenTool.getInstance().channel = ctx;
        CastScreenTool.getInstance().setConnectStatus(true);
        listener.onServiceStatusConnectChanged(InettyStatusChange.STATUS_CONNECT_SUCCESS, currentChannelID + "===channelActive");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "=== channelInactive " + ctx.channel().id().asLongText() + "=== ");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // A message of any other type makes this cast throw, and Netty passes the exception to
        // exceptionCaught.
        ScreenMessage message = (ScreenMessage) msg;
        String channelReadChanelID = ctx.channel().id().asLongText();
        if (message != null) {
            Log.i(TAG, "channelRead channelID:" + channelReadChanelID + " ;thread == " + message.toString());
            //接收到服务器返回的消息
            listener.onMessageResponse(message, channelReadChanelID);
        } else {
            // Null is forwarded to the next inbound handler instead of being reported to the
            // listener.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Log.i(TAG, "=== userEventTriggered " + ctx.channel().id().asLongText() + "=== ");
        // The event is forwarded before it is handled, so later handlers still see it even when
        // this one closes the channel.
        ctx.fireUserEventTriggered(evt);
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            String idleChanelID = ctx.channel().id().asLongText();
            if (event.state().equals(IdleState.READER_IDLE)) {
                Log.e(TAG, "READER_IDLE ");
                Log.e(TAG, "=== heabeat time out ===");
                // Closing leads to channelUnregistered, which resets the connect status and
                // reports STATUS_CONNECT_ERROR when this was the main channel.
                ctx.close();
            } else if (event.state().equals(IdleState.ALL_IDLE)) {
                // 读写都空闲时不做处理
            } else if (event.state().equals(IdleState.WRITER_IDLE)) {
                Log.e(TAG, "WRITER_IDLE");
                ChannelHandlerContext ctxCurrent = CastScreenTool.getInstance().channel;
                // With no main channel the id is empty, which no channel's long id equals, so no
                // heartbeat is sent.
                String currentChannelID = (ctxCurrent == null) ? "" : ctxCurrent.channel().id().asLongText();
                Log.i(TAG, "WRITER_IDLEChanelID == " + idleChanelID + ";currentChannelID=" + currentChannelID);
                //只有主连接才需要做心跳检测
                if (idleChanelID.equals(currentChannelID))
                    CastScreenTool.getInstance().sendBeatHeart();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.i(TAG, "exceptionCaught cause: " + cause.getMessage());
        // The superclass passes the exception on to the next handler; this handler itself does not
        // close the channel.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Log.i(TAG, "=== channelUnregistered " + ctx.channel().id().asLongText() + "=== ");
        // An older or secondary channel reports nothing while another main channel is active. This
        // also fires for a channel that never became active, which reports the failed connect.
        ChannelHandlerContext main = CastScreenTool.getInstance().channel;
        if (main != null && main != ctx && main.channel().isActive())
            return;
        // Reached when this is the main channel, when no main was stored, or when the stored main
        // is no longer active.
        CastScreenTool.getInstance().setConnectStatus(false);
        listener.onServiceStatusConnectChanged(InettyStatusChange.STATUS_CONNECT_ERROR, ctx.channel().id().asLongText() + "===channelUnregistered");
    }


}
