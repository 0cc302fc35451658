package com.talrator.inappbillingunity;

import java.util.HashMap;
import java.util.Map;

/** Owned purchases and product details, both by SKU, as an inventory query found them. */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	/**
	 * A later purchase of the same SKU replaces the earlier one; a missing productId keys it under
	 * "".
	 */
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
}
