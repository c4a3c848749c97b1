/*
 * Stand-in for the cast-screen server: a Netty server on 127.0.0.1 that speaks the library's
 * framing (2-byte length, then a msgpack ScreenMessage), answers logins and heartbeats, prints
 * what devices send, and pushes each line typed on its console to every logged-in device.
 *
 * Started with the gateway stand-in by main: gatewayPort castPort [checkCode].
 */
package com.cloud.vr.stubs;

import com.cloud.vr.MsgpackDecoder;
import com.cloud.vr.MsgpackEncoder;
import com.cloud.vr.ScreenMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CastScreenServer {
  /** Every message a device sent, in arrival order. */
  public final BlockingQueue<ScreenMessage> received = new LinkedBlockingQueue<>();

  private final String checkCode;
  private final Map<Channel, String> devices = new ConcurrentHashMap<>();
  private final EventLoopGroup group = new NioEventLoopGroup(1);
  private final Channel server;

  /**
   * @param checkCode when not null, a login with another checkCode is refused
   */
  public CastScreenServer(int port, String checkCode) throws InterruptedException {
    this.checkCode = checkCode;
    server = new ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ch.pipeline()
                .addLast(new LengthFieldBasedFrameDecoder(0xFFFF, 0, 2, 0, 2))
                .addLast(new MsgpackDecoder())
                .addLast(new LengthFieldPrepender(2))
                .addLast(new MsgpackEncoder())
                .addLast(new SimpleChannelInboundHandler<ScreenMessage>() {
                  @Override
                  protected void channelRead0(ChannelHandlerContext ctx, ScreenMessage msg) {
                    handle(ctx.channel(), msg);
                  }

                  @Override
                  public void channelInactive(ChannelHandlerContext ctx) {
                    devices.remove(ctx.channel());
                  }
                });
          }
        })
        .bind("127.0.0.1", port).sync().channel();
  }

  private void handle(Channel channel, ScreenMessage msg) {
    received.add(msg);
    switch (msg.getMessageType()) {
      case 0:
        boolean accepted = checkCode == null || checkCode.equals(msg.getCheckCode());
        System.out.println("login " + msg.getDeviceID() + (accepted ? " accepted" : " refused"));
        if (accepted) {
          devices.put(channel, msg.getDeviceID());
        }
        channel.writeAndFlush(new ScreenMessage(msg.getDeviceID(), 0,
            accepted ? "VRLoginSuccess" : "VRLoginFailed"));
        break;
      case 1:
        System.out.println(msg.getDeviceID() + ": " + msg.getMessage());
        break;
      case 3:
        System.out.println(msg.getDeviceID() + ": unbind");
        devices.remove(channel);
        break;
      case 4:
        channel.writeAndFlush(new ScreenMessage(msg.getDeviceID(), 5, null));
        break;
      default:
        break;
    }
  }

  /** Sends text as a type 1 message to every logged-in device. */
  public void push(String text) {
    devices.forEach((channel, deviceID) -> channel.writeAndFlush(new ScreenMessage(deviceID, 1, text)));
  }

  public int port() {
    return ((InetSocketAddress) server.localAddress()).getPort();
  }

  /** Closes the server and every device connection. */
  public void stop() {
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
  }

  public static void main(String[] args) throws Exception {
    CastScreenServer cast = new CastScreenServer(Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
    new GatewayServer(Integer.parseInt(args[0]), "127.0.0.1:" + cast.port());
    System.out.println("gateway on 127.0.0.1:" + args[0] + ", cast-screen server on 127.0.0.1:" + cast.port()
        + "; each line typed here is pushed to the logged-in devices");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null; ) {
      cast.push(line);
    }
  }
}
