package com.talrator.inappbillingunity;

import static com.talrator.inappbillingunity.UnityAndroidInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

// Plays Unity's part against the stand-ins in stubs/; the README tells how to run it
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	// A placeholder, not an RSA key: no signature verifies against it
	static final String KEY = "not-a-public-key";

	// Unity's activity; bindService gets the stand-in selling the catalog "sku=price,..."
	static Activity unityActivity(String catalog) {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		Map<String, String> prices = new HashMap<String, String>();
		// Every item needs an "=", or split throws. For a repeated SKU the last price wins.
		for (String item : catalog.split(",")) prices.put(item.split("=")[0], item.split("=")[1]);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "Billing"), new StandInBillingService(activity, prices));
		return activity;
	}

	// Calls on a thread of its own, as Unity does, then runs the main thread till no query or consume runs
	static void unity(Runnable call) {
		Thread thread = new Thread(call);
		thread.start();
		while (thread.isAlive()) LockSupport.parkNanos(1000000);
		// Query and consume threads post back later, so idle repeats until the helper clears
		// mAsyncOperation. An operation that never ends keeps this loop running.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(5000000);
		} while (mHelper != null && mHelper.mAsyncOperation != null);
	}

	static Activity purchaseItem(Activity activity, String productId) {
		unity(() -> PurchaseItem(productId));
		// Builds SubActivity from the intent PurchaseItem started; its onCreate starts the
		// purchase flow.
		return Robolectric.buildActivity(SubActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
	}

	// What UnityPlayer sent to this method ("" for all)
	static List<String> sent(String method) {
		// The log holds everything since the test began, and the match is by prefix, so
		// "OnIabSetup" counts both Finished and Error.
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
				.filter(message -> message.startsWith("UnityGameObjectReceiver " + method)).toList();
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		// Each setting can be overridden with a system property; these are the defaults.
		String skus = System.getProperty("skus", "gold,gem,silver");
		String buy = System.getProperty("buy", "gold");
		Activity activity = unityActivity(System.getProperty("catalog", "gold=0.99,gem=1.99"));
		unity(() -> StartInAppBilling(System.getProperty("key", KEY), skus));
		Activity sub = purchaseItem(activity, buy);
		// Google Play's purchase dialog, if shown, closed without paying
		if (!sub.isFinishing()) shadowOf(sub).callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
		System.out.println("SubActivity finishing: " + sub.isFinishing());
		unity(() -> Consume(buy));
		unity(() -> RestoreTransactions(skus));
		unity(UnityAndroidInterface::StopInAppBilling);
	}
}
