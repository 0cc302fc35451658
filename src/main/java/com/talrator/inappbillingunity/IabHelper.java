/*
 * Wraps the Google Play in-app billing service, API version 3, for in-app items. startSetup binds
 * the service and reports whether billing is supported; the other calls go through the bound
 * mService, and dispose unbinds it. Purchases, inventory queries and consumes are async
 * operations, and only one may run at a time: flagStartAsync records its name in mAsyncOperation
 * and throws if one is already running, and each operation clears it before calling its listener.
 * A purchase ends in handleActivityResult, which must be passed the activity result of the intent
 * that launchPurchaseFlow starts; queries and consumes run on a new thread and call their listener
 * on the main thread through post. Each purchase reported is first checked against the public key
 * by verifiedPurchase.
 */
package com.talrator.inappbillingunity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play's billing, API 3; codes: 0 OK, 1 user canceled, 3 unavailable, 6 error. */
public class IabHelper {
	static final String TAG = "IabHelper";
	boolean mDebugLog;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Name of the async operation in progress, or null when none runs; set by flagStartAsync and
	 * cleared by flagEndAsync.
	 */
	String mAsyncOperation;
	/**
	 * Request code of the last purchase flow; handleActivityResult ignores results with any other
	 * code.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// 6 stays if the call throws, so setup then reports "Billing v3 not supported."
				int response = 6;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {}
				listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// mServiceConn is kept only when binding succeeded, so dispose unbinds only a connection
		// that was bound; if binding fails the listener is called with 3 before startSetup
		// returns.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) mServiceConn = conn;
		else listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException, before anything is stored, if another operation is in
		// progress.
		flagStartAsync("launchPurchaseFlow");
		// Stored for handleActivityResult, which matches this request code and calls this listener
		// when Google Play answers.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		int response = 6;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The operation stays in progress until handleActivityResult ends it.
				return;
			}
		} catch (Exception e) {}
		// A 0 reaching here means a step after getBuyIntent threw (such as a missing BUY_INTENT or
		// a failed launch), so it becomes 6; other codes from the service, such as 4, are reported
		// unchanged. A null mService also ends here with 6 through the caught exception.
		endPurchase(new IabResult(response == 0 ? 6 : response, "Unable to buy item " + sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		// Cancel maps to 1, any other non-OK result or missing data to 6, and an OK result to the
		// extra's RESPONSE_CODE, 0 if absent; so RESULT_OK with RESPONSE_CODE 0 goes on to
		// signature verification.
		int response = resultCode == Activity.RESULT_CANCELED ? 1
				: resultCode != Activity.RESULT_OK || data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = response == 0 ? verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// A success whose data fails verification or does not parse is reported as 6 with no
		// purchase.
		if (response == 0 && purchase == null) response = 6;
		endPurchase(new IabResult(response, response == 0 ? "Success" : response == 1 ? "User canceled." : "Problem purchasing item."), purchase);
		return true;
	}

	void endPurchase(IabResult result, Purchase purchase) {
		// The flag is cleared before the listener runs so the listener can start another
		// operation.
		flagEndAsync();
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response = 6;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				response = owned.getInt("RESPONSE_CODE");
				List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The loop stops at the first purchase that fails verification, leaving 6;
				// purchases added before it stay in the inventory, which the listener gets even on
				// failure.
				for (int i = 0; response == 0 && i < purchases.size(); i++) {
					Purchase purchase = verifiedPurchase(purchases.get(i), signatures.get(i));
					if (purchase == null) response = 6;
					else inv.addPurchase(purchase);
				}
				if (response == 0 && querySkuDetails) {
					Bundle query = new Bundle();
					// Copying moreSkus throws NullPointerException when it is null, which the
					// catch turns into 6.
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
					Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
					response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
						SkuDetails d = new SkuDetails(json);
						// Details are keyed by their productId, so a SKU the service does not
						// return gets no entry, and a repeated ID keeps the last details.
						inv.mSkuMap.put(d.mSku, d);
					}
				}
			} catch (Exception e) {
				response = 6;
			}
			IabResult result = new IabResult(response, "Inventory refresh");
			// The result and the inventory, possibly partial, go to the main thread; the operation
			// flag is cleared there, not on this thread.
			post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(() -> {
			int response = 6;
			try {
				// Any exception, including one from a null mService, leaves 6; otherwise the
				// service's code is reported, and the same purchase object is passed back.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (Exception e) {}
			IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
			post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	// Ends the async operation and calls its listener on the main thread
	void post(Runnable call) {
		new Handler(Looper.getMainLooper()).post(() -> {
			flagEndAsync();
			call.run();
		});
	}

	// The purchase, or null when its SHA1withRSA signature does not verify against the public key
	Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on each call; a key that is not valid Base64 or not an
			// X.509 RSA key throws here, so no purchase verifies against it.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			// The Purchase constructor also runs inside the try, so JSON that does not parse
			// yields null just as a bad signature does.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData, signature) : null;
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return null;
		}
	}

	void flagStartAsync(String operation) {
		if (mAsyncOperation != null)
			throw new IllegalStateException(mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	public void flagEndAsync() {
		// Clears unconditionally; being public, it also lets a caller end a purchase flow whose
		// result never reaches handleActivityResult, since until then every later operation throws
		// in flagStartAsync.
		mAsyncOperation = null;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
