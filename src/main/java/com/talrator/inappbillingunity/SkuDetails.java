package com.talrator.inappbillingunity;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app product's details, read from Google Play's product JSON. */
public class SkuDetails {
	String mSku, mType, mPrice, mTitle, mDescription;

	/**
	 * Missing fields read as "". The price is Google Play's formatted text, not a number.
	 */
	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}
}
