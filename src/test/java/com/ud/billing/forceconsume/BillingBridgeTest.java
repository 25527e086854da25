/*
 * Drives BillingBridge against the in-memory billing client under Robolectric and checks the
 * reports sent to Unity, read back from the Android log tag "Unity". ownedTokens and
 * serviceReachable are static and outlive one test, so setUp resets them before building the
 * activity. Billing callbacks are posted to the main looper, so unityMessages idles it before
 * reading, and the retry test moves the looper clock by exact amounts to fix when the report goes
 * out.
 */
package com.ud.billing.forceconsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.FakePlayStore;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
  private static final String RECEIVER = "ForceConsumeWrapper.OnConsumeResult: ";

  private final BillingBridge bridge = new BillingBridge();
  private Activity activity;

  @Before
  public void setUp() {
    FakePlayStore.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** What Unity has received so far, as "object.method: message". */
  private static List<String> unityMessages() {
    // Runs every task already due on the main looper, so posted billing callbacks and the reports
    // they trigger reach the log; tasks delayed into the future still wait for idleFor.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  private static void assertReport(String line, String receiver, String codeAndToken, int attempts) {
    // A report starts with receiver, code and token, each followed by ';', e.g.
    // "ForceConsumeWrapper.OnConsumeResult: 0;held;", and later carries the attempt count before
    // the durations list.
    assertTrue(line, line.startsWith(receiver + codeAndToken + ";"));
    assertTrue(line, line.contains(" | attempts=" + attempts + " durationsMs=["));
  }

  @Test
  public void initThenConsumeReportsEachTokenToTheDefaultReceiver() {
    FakePlayStore.own("held");
    bridge.init(activity);
    // held is owned, so its consume returns 0 (OK) and removes it; unknown never was, so it gets 8
    // (ITEM_NOT_OWNED); each needs one attempt.
    bridge.consume("held");
    bridge.consume("unknown");

    List<String> messages = unityMessages();
    assertEquals(messages.toString(), 2, messages.size());
    assertReport(messages.get(0), RECEIVER, "0;held", 1);
    assertReport(messages.get(1), RECEIVER, "8;unknown", 1);
  }

  @Test
  public void setUnityCallbackSendsReportsToTheNewReceiver() {
    bridge.setUnityCallback("Shop", "OnConsumed");
    bridge.init(activity);
    bridge.consume("unknown");

    List<String> messages = unityMessages();
    assertEquals(messages.toString(), 1, messages.size());
    assertReport(messages.get(0), "Shop.OnConsumed: ", "8;unknown", 1);
  }

  @Test
  public void consumeBeforeInitReportsNullClient() {
    bridge.consume("unknown");

    // With no client the bridge sends this single ERROR line and nothing else.
    assertEquals(List.of(RECEIVER + "ERROR;BillingClient is null"), unityMessages());
  }

  @Test
  public void tokensWaitWhileUnreachableAndAreSentInOrderOnReconnect() {
    FakePlayStore.setReachable(false);
    bridge.init(activity);
    List<String> messages = unityMessages();
    assertEquals(List.of(RECEIVER + "ERROR;Billing service setup failed;Billing service unavailable."), messages);
    bridge.consume("first");
    bridge.consume("second");
    messages = unityMessages();
    assertEquals(messages.toString(), 2, messages.size());
    // Two consumes add just one line, a reconnect failure; neither token has a report of its own
    // yet.
    assertTrue(messages.get(1), messages.get(1).startsWith(RECEIVER + "ERROR;Billing service reconnect failed;"));

    FakePlayStore.setReachable(true);
    FakePlayStore.own("first");
    // Now reachable, this consume reconnects and the waiting tokens go out ahead of it in arrival
    // order: first is owned (0), second and third are not (8).
    bridge.consume("third");

    messages = unityMessages();
    assertEquals(messages.toString(), 5, messages.size());
    assertReport(messages.get(2), RECEIVER, "0;first", 1);
    assertReport(messages.get(3), RECEIVER, "8;second", 1);
    assertReport(messages.get(4), RECEIVER, "8;third", 1);
  }

  @Test
  public void unreachableServiceIsTriedFiveTimes500MsApartThenReportedOnce() {
    bridge.init(activity);
    // Lets the posted setup callback run while the service is still reachable; a successful setup
    // sends nothing, so the lists below hold only the consume report.
    unityMessages();
    FakePlayStore.setReachable(false);
    bridge.consume("unknown");

    // Five attempts 500 ms apart leave four gaps, so the report falls due at 4 × 500 = 2000 ms: at
    // 1999 ms nothing is sent, and one more millisecond releases it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
    assertEquals(List.of(), unityMessages());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    List<String> messages = unityMessages();
    assertEquals(messages.toString(), 1, messages.size());
    // Code 2 is SERVICE_UNAVAILABLE, and the bracketed list holds one duration per attempt, five
    // in all.
    assertReport(messages.get(0), RECEIVER, "2;unknown", 5);
    assertTrue(messages.get(0), messages.get(0).matches(".*durationsMs=\\[\\d+(, \\d+){4}]"));
  }
}
