package com.caltetix.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import com.cloud.vr.MyLog;
import com.cloud.vr.ScreenMessage;
import com.cloud.vr.stubs.CastScreenServer;
import com.cloud.vr.stubs.GatewayServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSleepingSystemClock.class)
public class CastScreenToolTest {
  /**
   * Kept under target so the log file that fileLogFollowsItsSwitch reads stays in the build
   * output.
   */
  private static final File STORAGE = new File("target/test-storage").getAbsoluteFile();

  private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
  /**
   * reconnectsAfterServerRestart compares these depths to show that repeated reconnect attempts do
   * not call back from ever deeper stacks.
   */
  private final BlockingQueue<Integer> lostStackDepths = new LinkedBlockingQueue<>();
  private final ITaskCallback callback = new ITaskCallback() {
    @Override
    public void initResult(int ret, String info) {
      if (ret == 1) {
        // The depth is queued before the result, so by the time a 1 is seen in results its depth
        // is already waiting here.
        lostStackDepths.add(Thread.currentThread().getStackTrace().length);
      }
      results.add(ret);
    }

    @Override
    public void messageCallBack(String info) {
      // LinkedBlockingQueue rejects null elements, so a null info is stored as the text "null"
      // instead of throwing on the callback's thread.
      messages.add(String.valueOf(info));
    }
  };
  private CastScreenServer cast;
  private GatewayServer gateway;

  @Before
  public void mountStorage() {
    // MyLog reads the storage state once, when it loads.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
  }

  @After
  public void stop() {
    CastScreenTool.getInstance().disconnect();
    // Tests such as badArgumentsStartNothing never create a server, so both fields may still be
    // null here.
    if (cast != null) {
      cast.stop();
    }
    if (gateway != null) {
      gateway.stop();
    }
    CastScreenTool.getInstance().ondestryed();
  }

  private void startStandIns(String checkCode) throws Exception {
    // Port 0 lets the system pick a free port; port() then reports the one actually bound.
    cast = new CastScreenServer(0, checkCode);
    gateway = new GatewayServer(0, "127.0.0.1:" + cast.port());
  }

  private int init(String deviceType, String checkCode) {
    return CastScreenTool.getInstance().init(callback, "http://127.0.0.1:" + gateway.port(),
        "cast", "device-1", deviceType, checkCode);
  }

  private void awaitLogin() throws Exception {
    // A null checkCode suits a server built with a null checkCode, which accepts any login and
    // answers VRLoginSuccess.
    assertEquals(0, init("Phone", null));
    awaitResult(0);
    assertEquals("VRLoginSuccess", messages.poll(5, TimeUnit.SECONDS));
  }

  /** Skips other results until code arrives. */
  private void awaitResult(int code) throws Exception {
    // poll gives null after 10 s of silence, which ends the loop; codes other than the awaited one
    // are dropped, not kept for later calls.
    for (Integer result; (result = results.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (result == code) {
        return;
      }
    }
    throw new AssertionError("no initResult(" + code + ")");
  }

  private ScreenMessage awaitReceived(int messageType) throws Exception {
    // Other messages, such as heartbeats arriving first, are consumed and lost.
    for (ScreenMessage msg; (msg = cast.received.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (msg.getMessageType() == messageType) {
        return msg;
      }
    }
    throw new AssertionError("the cast-screen server got no messageType " + messageType);
  }

  @Test
  public void logsInAndSends() throws Exception {
    startStandIns(null);
    // Before any init, sendMessage is expected to refuse with 1.
    assertEquals(1, CastScreenTool.getInstance().sendMessage("too early"));
    // A caller may send from its initResult(0).
    assertEquals(0, CastScreenTool.getInstance().init(new ITaskCallback() {
      @Override
      public void initResult(int ret, String info) {
        // The return value of sendMessage replaces the init code in results, so the check below
        // sees 0 only if sending from inside initResult(0) succeeded; any other init code becomes
        // -1.
        results.add(ret == 0 ? CastScreenTool.getInstance().sendMessage("hello") : -1);
      }

      @Override
      public void messageCallBack(String info) {
        messages.add(info);
      }
    }, "http://127.0.0.1:" + gateway.port(), "cast", "device-1", "Phone", null));
    assertEquals(0, (int) results.poll(10, TimeUnit.SECONDS));
    assertEquals("VRLoginSuccess", messages.poll(5, TimeUnit.SECONDS));
    ScreenMessage login = awaitReceived(0);
    assertEquals("device-1", login.getDeviceID());
    assertEquals("cast", login.getAppType());
    assertEquals("Phone", login.getDeviceType());
    // The null checkCode given to init is expected to arrive as an empty string.
    assertEquals("", login.getCheckCode());

    assertEquals("hello", awaitReceived(1).getMessage());
    assertEquals(0, CastScreenTool.getInstance().sendMessage("unbind"));
    // unbind is expected to go out as messageType 3 with no text, not as an ordinary type 1
    // message.
    assertNull(awaitReceived(3).getMessage());
  }

  @Test
  public void badArgumentsStartNothing() throws Exception {
    CastScreenTool tool = CastScreenTool.getInstance();
    // The URL is never contacted: each call below leaves one argument null or empty and must fail
    // the check with 4, and the two-second poll confirms no callback follows.
    String url = "http://127.0.0.1:9";
    assertEquals(4, tool.init(null, url, "cast", "device-1", "Phone", ""));
    assertEquals(4, tool.init(callback, null, "cast", "device-1", "Phone", ""));
    assertEquals(4, tool.init(callback, "", "cast", "device-1", "Phone", ""));
    assertEquals(4, tool.init(callback, url, "", "device-1", "Phone", ""));
    assertEquals(4, tool.init(callback, url, "cast", null, "Phone", ""));
    assertEquals(4, tool.init(callback, url, "cast", "device-1", "", ""));
    assertNull(results.poll(2, TimeUnit.SECONDS));
  }

  @Test
  public void gatewayFailuresAreReported() throws Exception {
    // Built without a cast server: a well-formed request gets retCode 0 with an empty nettyUrl,
    // which must give exactly one NO_NETTY_SERVER_ERROR and no retry.
    gateway = new GatewayServer(0, "");
    init("Phone", null);
    assertEquals(ITaskCallback.NO_NETTY_SERVER_ERROR, (int) results.poll(10, TimeUnit.SECONDS));
    assertNull(results.poll(2, TimeUnit.SECONDS));

    // With the gateway gone, the lookup itself fails; two NETWORK_EXCEPTION results from one init
    // show that the failure keeps being reported.
    gateway.stop();
    init("Phone", null);
    assertEquals(ITaskCallback.NETWORK_EXCEPTION, (int) results.poll(10, TimeUnit.SECONDS));
    assertEquals(ITaskCallback.NETWORK_EXCEPTION, (int) results.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void serverPushReachesCallback() throws Exception {
    startStandIns(null);
    awaitLogin();
    cast.push("from the server");
    assertEquals("from the server", messages.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void heartbeatAnswerIsNotPassedOn() throws Exception {
    startStandIns(null);
    awaitLogin();
    // The server answers this heartbeat with type 5, and that answer must not reach
    // messageCallBack.
    awaitReceived(4);
    assertNull(messages.poll(2, TimeUnit.SECONDS));
  }

  @Test
  public void reconnectsAfterServerRestart() throws Exception {
    startStandIns(null);
    awaitLogin();
    // Saved so the restarted server binds the same address the tool keeps reconnecting to.
    int port = cast.port();
    cast.stop();
    // Failed reconnects while the server is down must not nest deeper and deeper.
    int depth = lostStackDepths.poll(10, TimeUnit.SECONDS);
    // Five lost-connection results in a row must all come from the same stack depth.
    for (int i = 0; i < 4; i++) {
      assertEquals(depth, (int) lostStackDepths.poll(10, TimeUnit.SECONDS));
    }
    cast = new CastScreenServer(port, null);
    // awaitResult skips any further 1s until the reconnect logs in again.
    awaitResult(0);
  }

  @Test
  public void hmdStaysDownAfterServerRestart() throws Exception {
    startStandIns(null);
    // With device type Hmd, a dropped connection is reported once and the tool must not reconnect,
    // even after the server is back on the same port.
    assertEquals(0, init("Hmd", null));
    awaitResult(0);
    int port = cast.port();
    cast.stop();
    awaitResult(1);
    cast = new CastScreenServer(port, null);
    assertNull(results.poll(4, TimeUnit.SECONDS));
  }

  @Test
  public void refusedLoginIsALostConnection() throws Exception {
    // The server accepts only the code "right", so this login gets VRLoginFailed, which must be
    // reported as result 1.
    startStandIns("right");
    assertEquals(0, init("Phone", "wrong"));
    assertEquals(1, (int) results.poll(10, TimeUnit.SECONDS));
    assertEquals("wrong", awaitReceived(0).getCheckCode());
  }

  @Test
  public void disconnectStopsCallbacks() throws Exception {
    startStandIns(null);
    awaitLogin();
    CastScreenTool tool = CastScreenTool.getInstance();
    tool.disconnect();
    assertFalse(tool.getConnectStatus());
    // The group closes the connection on its own thread, so push only once it is closed.
    assertTrue(tool.channel.channel().closeFuture().await(5, TimeUnit.SECONDS));
    cast.push("too late");
    assertNull(messages.poll(2, TimeUnit.SECONDS));
    // A zero timeout checks only that no result is already queued.
    assertNull(results.poll(0, TimeUnit.SECONDS));
    tool.ondestryed();
    // After ondestryed, getInstance must build a new instance.
    assertNotSame(tool, CastScreenTool.getInstance());
  }

  @Test
  public void disconnectDuringLookupConnectsNothing() throws Exception {
    cast = new CastScreenServer(0, null);
    // Any path on this gateway calls disconnect while the lookup is still in flight, then answers
    // with a valid nettyUrl anyway; the tool must then neither connect nor call back.
    HttpServer disconnectingGateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    disconnectingGateway.createContext("/", exchange -> {
      CastScreenTool.getInstance().disconnect();
      byte[] answer = ("{\"retCode\":\"0\",\"data\":{\"nettyUrl\":\"127.0.0.1:" + cast.port() + "\"}}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    disconnectingGateway.start();
    try {
      CastScreenTool.getInstance().init(callback, "http://127.0.0.1:" + disconnectingGateway.getAddress().getPort(),
          "cast", "device-1", "Phone", null);
      assertNull(results.poll(3, TimeUnit.SECONDS));
      assertFalse(CastScreenTool.getInstance().getConnectStatus());
    } finally {
      disconnectingGateway.stop(0);
    }
  }

  @Test
  public void fileLogFollowsItsSwitch() throws Exception {
    File log = new File(STORAGE, "cybercloudlog/Log.txt");
    CastScreenTool tool = CastScreenTool.getInstance();
    log.delete();
    MyLog.setLogWriteToFileEnable(true);
    // Reading right after init returns expects both log lines to be in the file by then.
    tool.init(null, null, null, null, null, null);
    String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("[INFO] [acvr CastScreenTool] :init"));
    assertTrue(text, text.contains("[ERROR] [acvr CastScreenTool] :init parameter error"));

    MyLog.setLogWriteToFileEnable(false);
    tool.init(null, null, null, null, null, null);
    // With the switch off, the same failing init must leave the file byte for byte unchanged.
    assertEquals(text, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
  }
}
