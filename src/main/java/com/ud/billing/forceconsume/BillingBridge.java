/*
 * Lets Unity force-consume Google Play purchases by token and reports each outcome back through
 * UnitySendMessage as a semicolon-separated string. init builds the billing client and opens its
 * connection. consume either starts an attempt at once or queues the token and triggers a
 * reconnect, and a successful setup drains that queue. Each token's ConsumeState is shared between
 * its attempts and their async callbacks until a final result is sent. Transient failures are
 * retried on the main-thread handler after 500 ms, with at most five attempts.
 */
package com.ud.billing.forceconsume;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Force-consume bridge using Google Play Billing with fixed-delay retries. */
public class BillingBridge {
  private BillingClient client;
  private boolean isConnected = false;
  private boolean startingConnection = false;
  /**
   * Bound to the main looper, so delayed retries run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * consume appends tokens here while disconnected, and an attempt that finds the connection gone
   * puts its token back at the front.
   */
  private final Deque<String> pendingConsumes = new ArrayDeque<>();

  // Mặc định: đối tượng và phương thức nhận kết quả bên Unity
  private String unityObject = "ForceConsumeWrapper";
  private String unityMethod = "OnConsumeResult";

  /**
   * attempts is counted before each consumeAsync call, and durations gets one millisecond entry
   * per completed callback.
   */
  private static class ConsumeState {
    int attempts = 0;
    final List<Long> durations = new ArrayList<>();
  }

  /**
   * An entry is removed once a final result is sent, so consuming the same token later starts a
   * fresh count; overlapping calls for one token share an entry.
   */
  private final Map<String, ConsumeState> consumeMap = new HashMap<>();

  // ===================== INIT =====================
  public void init(Activity activity) {
    // On failure the client stays null, so every later consume reports only the null-client error.
    try {
      BillingClient.Builder builder =
          BillingClient.newBuilder(activity)
              .setListener((billingResult, purchases) -> {
                // no-op
              });

      // Bật pending purchases cho sản phẩm mua một lần
      builder.enablePendingPurchases(
          PendingPurchasesParams.newBuilder()
              .enableOneTimeProducts()
              .build()
      );

      client = builder.build();
    } catch (Throwable e) {
      sendRaw("ERROR;BillingClient build failed;" + e);
      client = null;
      return;
    }

    // Keeps ensureConnected from opening a second connection while this one is pending.
    startingConnection = true;
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        isConnected = false;
        startingConnection = false;
      }

      @Override
      public void onBillingSetupFinished(BillingResult br) {
        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          isConnected = true;
          startingConnection = true;
          flushPendingConsumes();
        } else {
          startingConnection = false;
          sendRaw("ERROR;Billing service setup failed;" + sanitize(br.getDebugMessage()));
        }
      }
    });
  }

  /**
   * Takes effect for every later message, including error strings.
   */
  public void setUnityCallback(String objectName, String methodName) {
    unityObject = objectName;
    unityMethod = methodName;
  }

  // ===================== CONSUME QUEUE =====================
  public void consume(final String purchaseToken) {
    if (client == null) {
      sendRaw("ERROR;BillingClient is null");
      return;
    }
    // For example, a call made before setup finishes queues the token, and flushPendingConsumes
    // consumes it once the connection reports OK.
    if (!isConnected) {
      pendingConsumes.offer(purchaseToken);
      ensureConnected();
      return;
    }
    startConsumeAttempt(purchaseToken);
  }

  private void flushPendingConsumes() {
    // Stops draining if the connection drops, leaving the remaining tokens queued.
    while (!pendingConsumes.isEmpty() && isConnected) {
      startConsumeAttempt(pendingConsumes.poll());
    }
  }

  private void ensureConnected() {
    // Returns early while connected, while a connection is pending, or when there is no client.
    if (isConnected || startingConnection || client == null) return;
    startingConnection = true;
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        isConnected = false;
        startingConnection = false;
      }

      @Override
      public void onBillingSetupFinished(BillingResult br) {
        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          isConnected = true;
          flushPendingConsumes();
        } else {
          startingConnection = false;
          sendRaw("ERROR;Billing service reconnect failed;" + sanitize(br.getDebugMessage()));
        }
      }
    });
  }

  // ===================== CONSUME LOGIC =====================
  private void startConsumeAttempt(final String purchaseToken) {
    if (!isConnected) {
      // Mất kết nối giữa chừng → đẩy lại hàng đợi và khởi động lại kết nối
      pendingConsumes.offerFirst(purchaseToken);
      ensureConnected();
      return;
    }

    ConsumeState state = consumeMap.computeIfAbsent(purchaseToken, k -> new ConsumeState());
    state.attempts++;

    long startTime = System.nanoTime();
    ConsumeParams params =
        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

    client.consumeAsync(params, (br, token) -> {
      // Elapsed time in whole milliseconds, measured from just before consumeAsync was issued.
      long duration = (System.nanoTime() - startTime) / 1_000_000;
      state.durations.add(duration);

      int code = br.getResponseCode();
      String msg = br.getDebugMessage();

      if (code == BillingClient.BillingResponseCode.OK) {
        sendConsumeResult(token, code, msg, state);
        // Removes by the requested token, the same key that created the state.
        consumeMap.remove(purchaseToken);
        return;
      }

      if (shouldRetry(code, msg, state.attempts)) {
        scheduleRetry(purchaseToken);
      } else {
        sendConsumeResult(token, code, msg, state);
        consumeMap.remove(purchaseToken);
      }
    });
  }

  private boolean shouldRetry(int code, String msg, int attempts) {
    // For example, with SERVICE_UNAVAILABLE every time, the fifth failure sees attempts=5, stops
    // retrying, and reports five durations.
    if (attempts >= 5) return false;

    if (code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
        || code == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
      return true;
    }

    // Fallback is a case-insensitive match on the debug message.
    return msg != null && msg.toLowerCase().contains("disconnect");
  }

  private void scheduleRetry(String token) {
    // If the link is still down, startConsumeAttempt re-queues the token at the front, and a later
    // successful setup runs it.
    handler.postDelayed(() -> {
      if (!isConnected) {
        ensureConnected();
      }
      startConsumeAttempt(token);
    }, 500);
  }

  // ===================== SEND RESULT TO UNITY =====================
  private String sanitize(String in) {
    if (in == null) return "";
    // Semicolons are the field separator on the Unity side, so they must not appear inside the
    // message.
    return in.replace(";", ",").trim();
  }

  private void sendConsumeResult(String token, int code, String msg, ConsumeState state) {
    StringBuilder extra = new StringBuilder();
    extra.append(sanitize(msg));
    extra.append(" | attempts=").append(state.attempts);
    extra.append(" durationsMs=").append(state.durations.toString());

    // Produces, for instance, "code;token;message | attempts=2 durationsMs=[310, 95]".
    String res = code + ";" + token + ";" + extra;
    UnityPlayer.UnitySendMessage(unityObject, unityMethod, res);
  }

  private void sendRaw(String raw) {
    UnityPlayer.UnitySendMessage(unityObject, unityMethod, raw);
  }
}
