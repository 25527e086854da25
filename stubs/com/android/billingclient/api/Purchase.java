// Stand-in for Google Play Billing's purchase: only named by PurchasesUpdatedListener.
package com.android.billingclient.api;

public class Purchase {}
