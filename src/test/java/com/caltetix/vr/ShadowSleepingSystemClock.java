package com.caltetix.vr;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep that waits for real, as on a device; Robolectric's own only moves its fake
 * clock, so the library's retry and reconnect loops would spin without pause.
 */
@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
  @Implementation
  protected static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // This restores the interrupt flag so the caller still sees it; the sleep then ends early
      // instead of waiting the full time.
      Thread.currentThread().interrupt();
    }
  }
}
