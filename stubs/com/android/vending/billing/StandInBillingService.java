// Stand-in for Google Play's billing service: it sells its catalog (sku -> price) and takes no
// payment, so it owns no purchases to consume.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
	Context mContext;
	Map<String, String> mCatalog;

	public StandInBillingService(Context context, Map<String, String> catalog) {
		mContext = context;
		mCatalog = catalog;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// Title and description are the SKU itself, unlike Google Play, which returns the
		// product's listed title and description.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (mCatalog.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "type", type,
					"price", mCatalog.get(sku), "title", sku, "description", sku)).toString());
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/**
	 * developerPayload is ignored, unlike Google Play, which returns it in the purchase data.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalog.containsKey(sku)) return answer(4);
		Bundle bundle = answer(0);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = answer(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}
}
