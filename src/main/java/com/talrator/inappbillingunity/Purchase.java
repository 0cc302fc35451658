/*
 * Parses Google Play's purchase JSON into fields and keeps the raw JSON and signature; invalid
 * JSON makes the constructor throw JSONException.
 */
package com.talrator.inappbillingunity;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from Google Play's signed purchase JSON. */
public class Purchase {
	String mOrderId, mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;
	long mPurchaseTime;

	public Purchase(String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		// optString and optLong give an empty string and 0 for missing keys, so
		// {"productId":"gold"} yields SKU gold with an empty order ID and token.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = purchaseJson;
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
}
