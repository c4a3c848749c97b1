/*
 * Keeps one client connection to a screen-cast server over Netty, from gateway lookup through
 * login to passing messages on. init stores the device fields and starts a thread that retries the
 * gateway lookup each second, then builds the event loop group and connects. Status callbacks
 * drive login and reconnects, and each incoming message either completes login, triggers a retry
 * or is forwarded to the ITaskCallback. sendMessage writes only after login, and disconnect stops
 * the lookup loop and the callbacks.
 */
package com.caltetix.vr;

import android.os.SystemClock;
import android.util.Log;

import com.cloud.vr.FutureListener;
import com.cloud.vr.InettyStatusChange;
import com.cloud.vr.MyLog;
import com.cloud.vr.NettyClientInitializer;
import com.cloud.vr.NettyUrl;
import com.cloud.vr.ScreenMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

public class CastScreenTool  implements InettyStatusChange {

  public static final String TAG = "acvr CastScreenTool";
  private static final String VERSION = "0.0.14";

  /**
   * Set by init and cleared by disconnect; the lookup loop and the status handler stop acting once
   * it is false.
   */
  private boolean appRuning = false;
  /**
   * The constructor overwrites this field, so getInstance returns the most recently constructed
   * object, and ondestryed clears it so the next getInstance builds a new one.
   */
  private static CastScreenTool nettyClient = null;
  private ITaskCallback _listener;
  /**
   * Cleared on disconnect or a lost connection; in this class only setConnectStatus sets it true,
   * and sendMessage refuses to write while it is false.
   */
  private boolean isConnect = false;

  private NettyUrl nettyUrl = null;
  private Bootstrap bootstrap;
  private EventLoopGroup group;
  private ScreenMessage sendMsg = null;

  /**
   * Read by sendMessage on the caller's thread and written from the callback methods; volatile
   * makes each write visible to the others.
   */
  private volatile boolean isLogin = false;
  /**
   * Pause in milliseconds before a reconnect after an error or close.
   */
  private long reconnectIntervalTime = 1000;
  /**
   * Public so it can be assigned from outside; it is cleared here only when a still-active channel
   * is closed for reconnect.
   */
  public ChannelHandlerContext channel = null;

  public CastScreenTool() {
    nettyUrl = new NettyUrl();
    sendMsg = new ScreenMessage();
    MyLog.setLogWriteToFileEnable(false);
    MyLog.i(TAG,"============ Netty CastScreen library version " + VERSION + " ============");
    this._listener = null;
    nettyClient = this;
  }

  public static CastScreenTool getInstance(){
    if (nettyClient == null) {
      nettyClient = new CastScreenTool();
    }
    return nettyClient;
  }

  /**
   * Clears the listener and the shared instance but does not shut down the event loop group.
   */
  public void ondestryed(){
    this._listener = null;
    nettyClient = null;
  }

  public String getVersion(){
    return VERSION;
  }
  private String deviceType = "";
  private String checkCode = "";
  /**
   * Returns 4 at once on a null listener or an empty gateway URL, appType, deviceID or deviceType,
   * and returns 0 once the lookup thread starts. checkCode may be empty. The real outcome arrives
   * later through initResult.
   */
  public int init(final ITaskCallback listener, final String gatewayUrl, String appType, String deviceID,String DeviceType,String checkCode) {

    // Stops any earlier session first, so a second init replaces the old group and lookup loop.
    disconnect();

    // Nulls become empty strings, so the checks below and the message fields never see null.
    this.deviceID   = deviceID == null ? "":deviceID;
    this.appType    = appType  == null ?"":appType;
    this.deviceType = DeviceType==null?"":DeviceType;
    this.checkCode = checkCode==null?"":checkCode;

    MyLog.i(TAG,"init ");
    if (listener == null || gatewayUrl == null || gatewayUrl.equals("") || this.appType.equals("")  || this.deviceID.equals("") || this.deviceType.equals("")){
      MyLog.e(TAG, "init parameter error");
      return 4;
    }
    this._listener = listener;
    appRuning=true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        int nettyurlresult;
        // Codes -2 to -5 report initResult and repeat the lookup after one second, unknown codes
        // repeat it silently, and -1 ends the thread.
        while(appRuning) {

          // A result of 0 is taken to mean nettyUrl.host and nettyUrl.port are ready for
          // nettyConnect.
          nettyurlresult = nettyUrl.getNettyUrl(gatewayUrl,deviceID);
          // disconnect() during the lookup: open no new group or connection and report nothing.
          if (!appRuning)
            return;
          if (0 == nettyurlresult) {
            // The group and bootstrap are built only if none exist, then one connect attempt runs
            // on this thread.
            nettyInit();
            nettyConnect();
            return;
          } else {
            MyLog.e(TAG,"获取NettyUrl没有成功 nettyurlresult:" + nettyurlresult);
            switch (nettyurlresult) {
              case -1:
                _listener.initResult(ITaskCallback.NO_NETTY_SERVER_ERROR, "没有配置netty服务");
                return;
              case -2:
                _listener.initResult(ITaskCallback.NETWORK_EXCEPTION, "Url请求协议异常");
                break;
              case -3:
                _listener.initResult(ITaskCallback.NETWORK_EXCEPTION, "网络异常");
                break;
              case -4:
                _listener.initResult(ITaskCallback.JSON_EXCEPTION, "服务端数据异常");
                break;
              case -5:
                _listener.initResult(ITaskCallback.UNKNOW_EXCEPTION, "未知异常");
                break;
              default:
                break;
            }
          }
          SystemClock.sleep(1000);
        }
      }
    }).start();
    return 0;
  }
  
  @Override
  public void onServiceStatusConnectChanged(int statusCode, String channelID) {
    Log.i(TAG, "checkstatus === onServiceStatusConnectChanged status("+statusCode+") id(" + channelID + ") ===");
    if (!appRuning)
      return;
    // An error or a close is treated as a lost connection; on a successful connect the login
    // message is sent.
    switch (statusCode) {
      case STATUS_CONNECT_ERROR:
      case STATUS_CONNECT_CLOSED:
        isLogin = false;
        isConnect = false;
        // Reports code 1, which is not one of the ITaskCallback constants.
        _listener.initResult(1, "netty disconnet STATUS_CONNECT_ERROR");
        // An Hmd device only reports the loss and does not reconnect by itself.
        if (deviceType.equals("Hmd")){
          return;
        }
        else {
          // Sleeps on the calling thread, so the callback is held for reconnectIntervalTime (1000
          // ms unless changed).
          SystemClock.sleep(reconnectIntervalTime);
          if(channel != null && channel.channel().isActive()) {
            Log.w(TAG,"reconnect | close chanelID = " + channel.channel().id().asLongText());
            // Closing a still-active channel is expected to report STATUS_CONNECT_ERROR again, and
            // that second call is the one that reconnects.
            channel.close();
            channel = null;
          }else{
            Log.i(TAG,"ReConnceting........");
            nettyConnect();
          }
        }
        break;
      case STATUS_CONNECT_SUCCESS:
        login();
      default:
	      break;
    }
  }

  @Override
  public void onMessageResponse(ScreenMessage messageJson, String channelID) {
    try {
      // A null message is treated as empty, so the substring checks cannot throw.
      String message = messageJson.getMessage() == null ? "" : messageJson.getMessage();
      // Only the first success after a disconnect reaches initResult, because isLogin stays true
      // until the next lost connection.
      if (message.indexOf("VRLoginSuccess") > -1) {
        if (!isLogin) {
          // Set before the callbacks, so a caller may send from initResult(0).
          isLogin = true;
          _listener.initResult(ITaskCallback.SUCCESS, "初始化成功");
          _listener.messageCallBack(message);
        }
      } else if (message.indexOf("VRLoginFailed") > -1) {
        MyLog.e(TAG, "connect fail VRLoginFailed");
        // ====if login fail try to reconnect===============
        onServiceStatusConnectChanged(STATUS_CONNECT_ERROR, channelID + "===" + "VRLoginFailed");
        // ==============================================

      } else if (messageJson.getMessageType() == 5) {
        MyLog.i(TAG, "connect from service beatheart");
      } else {
        // Passes the raw value, which may be null, unlike the checked copy above.
        _listener.messageCallBack(messageJson.getMessage());
      }
    }
    catch (Exception e){
      MyLog.e(TAG, "messageCallBack exception");
      e.printStackTrace();
    }

  }
  /**
   * Builds the group and bootstrap once; later calls reuse them until disconnect sets group to
   * null. This object is passed to NettyClientInitializer, and connect attempts time out after
   * 2000 ms.
   */
  public void nettyInit(){
    if (group == null) {
      group = new NioEventLoopGroup();
      bootstrap = new Bootstrap()
          .group(group)
          .option(ChannelOption.SO_KEEPALIVE, true)
          .channel(NioSocketChannel.class)
          .handler(new NettyClientInitializer(this));
      bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2000);
    }
  }
  /**
   * Synchronized with the private sendMessage, so a connect attempt and a write never overlap.
   * When isConnect is already true it only tries to log in. Requires nettyInit to have created the
   * group.
   */
  public synchronized CastScreenTool nettyConnect() {
    MyLog.i(TAG, "start connect isConnect  lu: " + isConnect);
    if (!isConnect) {
      if (group.isShuttingDown()){
        return this;
      }
      try {
        // A failed connect does not throw here: its channel's channelUnregistered reports it, and the
        // status handler reconnects from that event, so failures don't nest on the call stack.
        bootstrap.connect(nettyUrl.host, nettyUrl.port).awaitUninterruptibly();
      }
      catch (Exception e) {
        Log.e(TAG,e.getLocalizedMessage());
        // An active channel is closed so its close event drives the retry; otherwise it waits 2 s
        // and takes the error path directly.
        if(channel != null && channel.channel().isActive()) {
          MyLog.e(TAG, "connect Exception ;cid:" + channel.channel().id().asLongText());
          channel.close();
          channel = null;
        }else{
          MyLog.e(TAG, "connect Exception");
          SystemClock.sleep(2000);
          onServiceStatusConnectChanged(STATUS_CONNECT_ERROR,"connect-error");
        }
      }
    }
    else
      login();
    return this;
  }

  /**
   * Sends type 0 with no body and is skipped once logged in, so repeated connect events do not
   * resend it.
   */
  private void login() {
    if (!isLogin) {
      int ret = sendMessage(null,0,null);
      MyLog.i(TAG, "Send login message ret:" + ret);
    }
  }

  /**
   * Sent whether or not login has happened; it still needs isConnect and a channel.
   */
  public void sendBeatHeart() {
    int ret = sendMessage(null,4,null);
    MyLog.i(TAG, "Send sendBeatHeart message ret:" + ret);
  }

  public void disconnect() {
    isConnect = false;
    appRuning=false;
    isLogin = false;
    if (group != null) {
        MyLog.i(TAG,"close nettty connet");
        group.shutdownGracefully();
        group = null;
    }
  }

  /**
   * Returns 1 before login. The exact text "unbind" is sent as type 3 with no body, and any other
   * text as type 1. A null argument after login throws from equals.
   */
  public int sendMessage(String messageJson){
    Log.i(TAG,"is login "+isLogin);
      if (isLogin){
        if (messageJson.equals("unbind"))
          return sendMessage(null, 3,null);
        else
          return sendMessage(messageJson,1,null);
      }
      else{
        return 1;
      }
  }

  private String deviceID ;
  private String appType ;
  /**
   * Returns 1 without a channel or while isConnect is false, and 0 once the write is handed to the
   * channel; delivery success is known only to the listener.
   */
  private synchronized int sendMessage(String messageJson, int messageType, FutureListener futureListener) {
    boolean isChannel = channel != null;
    boolean isServiceConnect = isChannel && isConnect;
    if (!isServiceConnect) {
      MyLog.e(TAG, "------尚未连接 1" + " isConnect:" + isConnect + ";channel:" + isChannel);
      return 1;
    }
    ScreenMessage destMessage;
    try {
      // Each message starts from a clone of the template, so a message still pending from an
      // earlier write is not changed; if cloning is refused, the template itself is used.
      destMessage = (ScreenMessage) sendMsg.clone();
    } catch (CloneNotSupportedException e) {
      destMessage = sendMsg;
    }
    destMessage.setDeviceID(deviceID);
    destMessage.setAppType(appType);
    destMessage.setDeviceType(deviceType);
    destMessage.setCheckCode(checkCode);

    destMessage.setMessageType(messageType);
    destMessage.setMessage(messageJson);

    if (futureListener == null) {
      if (channel != null) {
        final ScreenMessage finalDestMessage = destMessage;
        // Without a caller's listener, this default one only logs success or failure.
        channel.writeAndFlush(destMessage).addListener(new FutureListener() {
          @Override
          public void success() {
            MyLog.e(TAG, "发送成功--->" + finalDestMessage.toString());
          }

          @Override
          public void error() {
            MyLog.e(TAG, "发送失败--->" + finalDestMessage.toString());
          }
        });
      } else {
        MyLog.e(TAG, "futureListener channel null");
      }
    } else {
      if (channel != null) {
        channel.writeAndFlush(destMessage).addListener(futureListener);
      } else {
        MyLog.e(TAG, "channel null");
      }
    }
    return 0;
  }

  public void setReconnectIntervalTime(long reconnectIntervalTime) {
    this.reconnectIntervalTime = reconnectIntervalTime;
  }

  public boolean getConnectStatus(){
    return isConnect;
  }
  public void setConnectStatus(boolean status){isConnect = status;}
}
