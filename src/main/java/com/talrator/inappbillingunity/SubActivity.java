package com.talrator.inappbillingunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Runs the purchase flow of the "productId" extra and hands Google Play's answer to IabHelper. */
public class SubActivity extends Activity {

	/**
	 * The flow starts as soon as the activity is created; without a productId extra the SKU is
	 * null.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityAndroidInterface.purchaseItem(getIntent().getStringExtra("productId"), this);
	}

	/**
	 * UnityAndroidInterface.mHelper must be set by now. Other request codes fall through to
	 * Activity's own handling.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!UnityAndroidInterface.mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
