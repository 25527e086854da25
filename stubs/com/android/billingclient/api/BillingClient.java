// Stand-in for Google Play Billing's client and the Play Store behind it, which no machine here
// has. It holds no purchases, so it answers unpaid; only code among the tests puts one in it.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingClient {
  /** The library's response-code values. */
  public @interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int SERVICE_UNAVAILABLE = 2;
    int ITEM_UNAVAILABLE = 4;
    int ITEM_NOT_OWNED = 8;
  }

  /** Purchase tokens that the store holds. */
  static final Set<String> ownedTokens = new HashSet<>();
  /** When false, setup and consume answer SERVICE_UNAVAILABLE. */
  static boolean serviceReachable = true;

  private final Handler mainThread = new Handler(Looper.getMainLooper());

  private BillingClient() {}

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /**
   * Never calls onBillingServiceDisconnected in this stub, unlike Play Billing, which does so when
   * a set-up connection drops.
   */
  public void startConnection(BillingClientStateListener listener) {
    BillingResult result = serviceReachable
        ? new BillingResult(BillingResponseCode.OK, "")
        : unavailable();
    mainThread.post(() -> listener.onBillingSetupFinished(result));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    String token = params.getPurchaseToken();
    BillingResult result;
    if (!serviceReachable) {
      result = unavailable();
    } else if (ownedTokens.remove(token)) {
      result = new BillingResult(BillingResponseCode.OK, "");
    } else {
      result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }
    mainThread.post(() -> listener.onConsumeResponse(result, token));
  }

  private static BillingResult unavailable() {
    return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable.");
  }

  public static class Builder {
    private Builder() {}

    /**
     * The listener is dropped and never called here; Play Billing sends purchase updates to it.
     */
    public Builder setListener(PurchasesUpdatedListener listener) {
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public BillingClient build() {
      return new BillingClient();
    }
  }
}
