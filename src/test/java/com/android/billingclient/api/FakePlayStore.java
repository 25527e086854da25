/*
 * Sits in the billing package to reach BillingClient's package-private ownedTokens and
 * serviceReachable; reset empties the tokens and makes the service reachable again between tests.
 */
package com.android.billingclient.api;

/** Test-only access to the billing stand-in's store. */
public final class FakePlayStore {
  private FakePlayStore() {}

  public static void reset() {
    BillingClient.ownedTokens.clear();
    BillingClient.serviceReachable = true;
  }

  public static void own(String purchaseToken) {
    BillingClient.ownedTokens.add(purchaseToken);
  }

  public static void setReachable(boolean reachable) {
    BillingClient.serviceReachable = reachable;
  }
}
