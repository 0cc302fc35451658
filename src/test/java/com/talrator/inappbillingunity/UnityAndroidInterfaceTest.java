/*
 * Robolectric tests that drive UnityAndroidInterface as Unity does, through UnityExample's
 * helpers, against the StandInBillingService bound by unityActivity, and check what reached
 * UnityPlayer.UnitySendMessage. Each test starts billing with KEY and the SKUs gold, gem and
 * silver in start and stops it in stop, so counts from sent include the setup and inventory
 * messages of that first start.
 */
package com.talrator.inappbillingunity;

import static com.talrator.inappbillingunity.UnityAndroidInterface.*;
import static com.talrator.inappbillingunity.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidInterfaceTest {
	/**
	 * The catalog sells gold at 0.99 and gem at 1.99; silver is asked for but not sold.
	 */
	Activity activity = unityActivity("gold=0.99,gem=1.99");

	@Before
	public void start() {
		setActivity(activity);
		unity(() -> StartInAppBilling(KEY, "gold,gem,silver"));
	}

	@After
	public void stop() {
		unity(UnityAndroidInterface::StopInAppBilling);
	}

	@Test
	public void startSetsUpOnceAndQueriesTheSoldSkus() {
		assertEquals(1, sent("OnIabSetupFinished").size());
		String inventory = sent("OnQueryInventoryFinished").get(0);
		assertTrue(inventory.contains("\"mPrice\":\"0.99\""));
		// silver is absent because getSkuDetails lists only catalog SKUs.
		assertTrue(inventory.contains("\"mSku\":\"gem\"") && !inventory.contains("silver"));
		start();
		// A second start adds no message: the total stays at the first start's setup and
		// inventory.
		assertEquals(2, sent("").size());
	}

	@Test
	public void startWhenBindingFailsReportsSetupError() {
		stop();
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start();
		assertTrue(sent("OnIabSetupError").get(0).contains("\"mResponse\":3"));
		// The inventory count stays at the one from the first start, so a failed setup sends no
		// query.
		assertEquals(1, sent("OnQueryInventoryFinished").size());
	}

	@Test
	public void restoreTransactionsQueriesTheAskedSkus() {
		unity(() -> RestoreTransactions("gem"));
		String inventory = sent("OnQueryInventoryFinished").get(1);
		assertTrue(inventory.contains("gem") && !inventory.contains("gold"));
		unity(() -> RestoreTransactions(null));
		// Setup, the first inventory, the gem inventory and one message for the null call make
		// three after the first start's two are counted as setup plus inventory.
		assertEquals(3, sent("").size());
	}

	@Test
	public void consumeOfAPurchaseNotOwned() throws Exception {
		unity(() -> Consume("gold"));
		assertEquals(2, sent("").size());
		Purchase purchase = new Purchase("{\"productId\":\"gold\",\"purchaseToken\":\"token\"}", "");
		unity(() -> mHelper.consumeAsync(purchase, mConsumeFinishedListener));
		// The service answers every consume with 8, which reaches Unity unchanged.
		assertTrue(sent("OnConsumeError").get(0).contains("\"mResponse\":8"));
	}

	@Test
	public void stopUnbindsAndStartSetsUpAgain() {
		stop();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		start();
		assertEquals(2, sent("OnIabSetupFinished").size());
	}

	@Test
	public void purchaseEndsInAnErrorWhenUnpaidUnsoldOrUnverified() {
		Activity sub = purchaseItem(activity, "gold");
		shadowOf(sub).callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertTrue(sub.isFinishing() && sent("OnPurchaseError").get(0).contains("User canceled."));
		// silver is not in the catalog, so getBuyIntent answers 4 and launchPurchaseFlow reports
		// it at once.
		assertTrue(purchaseItem(activity, "silver").isFinishing() && sent("OnPurchaseError").get(1).contains("\"mResponse\":4"));
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(purchaseItem(activity, "gold")).callOnActivityResult(RC_REQUEST, Activity.RESULT_OK, answer);
		// The signature cannot verify against KEY, so verifiedPurchase gives null and the success
		// becomes a third error.
		assertEquals(3, sent("OnPurchaseError").size());
		assertTrue(sent("OnPurchaseFinished").isEmpty());
	}
}
