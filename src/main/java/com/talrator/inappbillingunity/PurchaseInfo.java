package com.talrator.inappbillingunity;

/** The purchase summary that Unity gets in OnPurchaseResponse and OnConsumeFinished. */
public class PurchaseInfo {
	/**
	 * Public fields with no logic, so each is null or 0 until set.
	 */
	public String orderId, productId, purchaseState, purchasePayload;
	public long purchaseTime;
}
