package com.caltetix.vr;

import android.os.Environment;

import com.cloud.vr.MyLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library as an app uses it, on Robolectric as the Android host (see the README):
 * logs in through the gateway, sends the texts in -Dsend (comma-separated), stays connected for
 * -Dseconds, then unbinds and disconnects. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSleepingSystemClock.class)
public class CastScreenExample {
  @Test
  public void run() throws Exception {
    // The device's part: mounted external storage for MyLog's file.
    File storage = new File("target/example-storage").getAbsoluteFile();
    // This is set up before MyLog is first used at setLogWriteToFileEnable below.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

    final CountDownLatch login = new CountDownLatch(1);
    CastScreenTool tool = CastScreenTool.getInstance();
    MyLog.setLogWriteToFileEnable(true);
    // The checkCode defaults to an empty string, and the gateway URL and ids come from system
    // properties.
    int ret = tool.init(new ITaskCallback() {
      @Override
      public void initResult(int ret, String info) {
        System.out.println("initResult(" + ret + ", " + info + ")");
        // Only a successful login releases the latch; other results are just printed.
        if (ret == SUCCESS) {
          login.countDown();
        }
      }

      @Override
      public void messageCallBack(String info) {
        System.out.println("messageCallBack(" + info + ")");
      }
    }, System.getProperty("gateway", "http://127.0.0.1:8080"), System.getProperty("appType", "cast"),
        System.getProperty("deviceID", "device-1"), System.getProperty("deviceType", "Phone"),
        System.getProperty("checkCode", ""));
    System.out.println("init returned " + ret);

    // If login does not succeed within 30 seconds, nothing is sent, but the example still waits
    // and tears down.
    if (login.await(30, TimeUnit.SECONDS)) {
      for (String text : System.getProperty("send", "hello").split(",")) {
        System.out.println("sendMessage(" + text + ") returned " + tool.sendMessage(text));
      }
    }
    // The wait defaults to 30 seconds, which is 30 * 1000 = 30000 ms.
    Thread.sleep(Long.getLong("seconds", 30) * 1000);
    // This goes out as an unbind (messageType 3), not as text, as CastScreenToolTest checks.
    tool.sendMessage("unbind");
    tool.disconnect();
    tool.ondestryed();
    System.out.println("log file: " + new File(storage, "cybercloudlog/Log.txt"));
  }
}
