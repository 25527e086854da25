/*
 * Feeds each non-empty name from the comma-separated tokens property to BillingBridge after init,
 * with ShadowLog echoing the log to standard output so every report shows as it is written. The
 * receiver ForceConsumeWrapper.OnConsumeResult matches the one the tests expect by default.
 */
package com.ud.billing.forceconsume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: mvn -q test -Dtest=UnityExample -Dtokens=tokenA,tokenB. Each report that
 * Unity would receive is printed as a "I/Unity: ..." line.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowLog.stream = System.out;
    BillingBridge bridge = new BillingBridge();
    bridge.setUnityCallback("ForceConsumeWrapper", "OnConsumeResult");
    bridge.init(activity);
    // Without -Dtokens the loop consumes nothing, since empty names are skipped.
    for (String token : System.getProperty("tokens", "").split(",")) {
      if (!token.isEmpty()) bridge.consume(token);
    }
    // Long enough for every retry, 500 ms apart, to run on the looper's clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
  }
}
