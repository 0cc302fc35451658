/*
 * Bridges Unity scripts to in-app billing through one IabHelper held in static fields.
 * StartInAppBilling creates the helper and, once setup succeeds, queries inventory for the
 * comma-separated SKUs. The inventory listener caches the result in mInventory and reports the
 * inventory and each owned purchase to Unity. PurchaseItem starts SubActivity, while purchaseItem
 * launches the purchase flow from the activity it is given; the purchase listener adds the new
 * purchase to the cache and finishes that activity. Consume acts only on purchases already in the
 * cached inventory, and results reach Unity as UnitySendMessage calls to the
 * UnityGameObjectReceiver object, mostly carrying Gson JSON.
 */
package com.talrator.inappbillingunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityAndroidInterface {

    // Debug tag, for logging
    private static final String TAG = "UnityAndroidInterface";

    /*
     * API public methods
     */
    private static Activity activity = null;
    /**
     * Holds the activity passed to purchaseItem; the purchase listener finishes it on both success
     * and failure.
     */
    private static Activity subactivity = null;
    
    /**
     * Null until StartInAppBilling and again after StopInAppBilling; most entry points do nothing
     * while it is null.
     */
    public static IabHelper mHelper = null;
    /**
     * Cached inventory, replaced by each successful query and extended by each successful
     * purchase; Consume looks purchases up here.
     */
    private static Inventory mInventory;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Runs once per helper: a second call while mHelper is set returns early, so new keys or SKUs
     * are ignored until StopInAppBilling. moreSkusRaw is kept for the inventory query made after a
     * successful setup.
     */
    public static void StartInAppBilling(String base64EncodedPublicKey, String moreSkusRaw){
    	logDebug("StartInAppBilling");
    	if(activity == null)
    	{
			Log.i(TAG, "activity is null setting to unity's activity"); 
    		// Falls back to Unity's current activity only when setActivity was not called first.
    		activity = UnityPlayer.currentActivity;
    	}
        if(mHelper != null) {
        	Log.i(TAG, "StartInAppBilling - billing already started!");
        	return;
        }
        // Create the helper, passing it our context and the public key to verify signatures with
        logDebug( "Creating IAB helper.");
        try {
        	// Looper.prepare throws if the thread already has a looper; that case is swallowed so
        	// repeated calls still continue.
        	Looper.prepare();
        } catch(Throwable t) {}
        mHelper = new IabHelper(activity.getApplicationContext(), base64EncodedPublicKey);
        
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logDebug("Problem setting up in-app billing: " + result);

					try {
		                Gson gson = new Gson();    
						String jsondata = gson.toJson(result, IabResult.class);
						// A failed setup stops here, so no inventory query is made.
						UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnIabSetupError", jsondata);
					} catch(Throwable t) {
						logDebug( "Error: " + t.getLocalizedMessage());
					}
                    return;
                }else
                {
                    logDebug( "Setup successful.");
                    
					try {
		                Gson gson = new Gson();    
						String jsondata = gson.toJson(result, IabResult.class);
						UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnIabSetupFinished", jsondata);
					} catch(Throwable t) {
						logDebug( "Error: " + t.getLocalizedMessage());
					}
					// Inventory is queried only after setup succeeded, using the SKUs passed to
					// StartInAppBilling.
					RestoreTransactions(moreSkusRaw);
                }
            }
        });
    }

    /**
     * Uses request code RC_REQUEST and an empty payload, and does nothing if billing was not
     * started. Exceptions from the launch are logged, not rethrown.
     */
    public static void purchaseItem(String productId, Activity activity) {
		
        logDebug("PurchaseItem: " + productId);
        if(mHelper != null) {
        	// No developer payload is sent with the purchase
            String payload = "";
            try {
            	mHelper.flagEndAsync();
            	// Stored so the purchase listener can finish this activity when the flow ends.
            	subactivity = activity;
                mHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (Exception e) {
            	logDebug("purchaseItem error: " + e.getLocalizedMessage());
            }
        }
    } 
    
    public static void PurchaseItem(String productId){
    	// Requires activity to be set, by setActivity or StartInAppBilling; the SKU reaches
    	// SubActivity as the productId extra.
    	Intent intent = new Intent( activity, SubActivity.class );
		intent.putExtra("productId", productId  );
    	try {
    		activity.startActivity(intent);
    	} catch (Exception e) {
    		logDebug("PurchaseItem error: " + e.getLocalizedMessage());
    	}
    }
    
    public static void Consume(String productId) {
    	logDebug("Consume: " + productId);
        // Silently does nothing until a query or purchase has filled mInventory.
        if(mHelper != null && mInventory != null) {
        	try {
        		Purchase purchase = mInventory.getPurchase(productId);
        		if (purchase == null) {
        			Log.i(TAG, "No purchases to consume!"); 
        		} else {
        			mHelper.flagEndAsync();
        			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        		}
            } catch (Exception e) {
            	logDebug("Consume error: " + e.getLocalizedMessage());
            }
        }
    }
    
    public static void RestoreTransactions(String moreSkusRaw) {
        logDebug("QueryInventory  " + moreSkusRaw);
        if(mHelper != null) {
        	try {
        		// Example: "a,b" gives ["a","b"], and an empty string gives one empty SKU. A null
        		// string throws, and the exception is logged below.
        		String[] SkusArray = moreSkusRaw.split(",");   	
        		List<String> moreSkus = new ArrayList<String>();
        		for (String s : SkusArray) {
        			moreSkus.add(s);
        			logDebug("Added  :"+s);
        		}
        		mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
            } catch (Exception e) {
            	logDebug("QueryInventory error: " + e.getLocalizedMessage());
            }
        }
    }
    
    public static void StopInAppBilling() {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
		// Quits the calling thread's looper, such as one created by Looper.prepare in
		// StartInAppBilling.
		if(Looper.myLooper() != null)
			Looper.myLooper().quit();
    }
    
    /*
     * Internal implementation methods (listeners, etc)
     */

    // Listener that's called when a purchase flow finishes
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A null purchase is treated as a failure even when the result reports success.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // Report the failure to Unity and close the purchase activity.
            if (result.isFailure() || purchase == null) {
                logDebug("Error purchasing: " + result);
                try {
	                Gson gson = new Gson();    
					String jsondata = gson.toJson(result, IabResult.class);
					UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnPurchaseError", jsondata);
            	} catch(Throwable t) {
					logDebug( "Error: " + t.getLocalizedMessage());
				}
				// Finishing on both paths closes the purchase activity stored by purchaseItem.
				subactivity.finish();
				return;
            }else{           	
            	// Created here when a purchase completes before any inventory query succeeded, so
            	// Consume can still find the purchase.
            	if (mInventory == null) mInventory = new Inventory();
        		mInventory.addPurchase(purchase);
            	
	            Gson gson = new Gson();    
				String jsondata = gson.toJson(purchase, Purchase.class);
				try {
				// Unity receives two messages: the full Purchase JSON first, then the reduced
				// PurchaseInfo form.
				UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnPurchaseFinished", jsondata);
				UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnPurchaseResponse", PurchaseToJSON(purchase));
				} catch(Throwable t) {
					logDebug( "Error: " + t.getLocalizedMessage());
				}
	            logDebug( "Purchase successful.");	        
	            subactivity.finish();
            }
        }
    };
    
    /**
     * Builds the reduced JSON sent as OnPurchaseResponse and OnConsumeFinished. purchaseState is
     * always PURCHASED, and an empty string is returned if building or serializing fails.
     */
    static String PurchaseToJSON(Purchase purchase){
    	String jsondata = "";
		try {
            Gson gson = new Gson();    
			PurchaseInfo pi = new PurchaseInfo();
            pi.orderId = purchase.getOrderId();
            pi.productId = purchase.getSku();
            pi.purchaseState = "PURCHASED";
			pi.purchasePayload = purchase.getDeveloperPayload();
			pi.purchaseTime = purchase.getPurchaseTime();
			jsondata = gson.toJson(pi, PurchaseInfo.class);
		} catch(Throwable t) {
			logDebug( "Error: " + t.getLocalizedMessage());
		}
		
		return jsondata;
    }

    static IabHelper.OnConsumeFinishedListener  mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
    		logDebug( "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed, so drop it from the cached inventory and tell Unity
				logDebug( "Consumption successful. Provisioning.");
                // Removes the consumed SKU from the cache, so a second Consume for it finds no
                // purchase.
                mInventory.erasePurchase(purchase.getSku());
				try {
					UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnConsumeFinished", PurchaseToJSON(purchase));
				} catch(Throwable t) {
					logDebug( "Error: " + t.getLocalizedMessage());
				}
			}
			else {
                Gson gson = new Gson();   
		        String jsondata = gson.toJson(result, IabResult.class);
				logDebug("Error while consuming: " + result);
				try {
					UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnConsumeError", jsondata);
				} catch(Exception e) {
					logDebug( "Error: " + e.getLocalizedMessage());
				}
			}
			logDebug( "End consumption flow.");
		}
	};
	
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug( "Query inventory finished.");


            // Nothing is reported to Unity when the query failed.
            if (result.isFailure()) return;
            // Replaces the whole cache, including entries added by earlier purchases.
            mInventory = inventory;
            try {
	            Gson gson = new Gson();    
				String jsondata = gson.toJson(inventory, Inventory.class);
				UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnQueryInventoryFinished", jsondata);
				
				// Each owned purchase is also reported on its own as OnPurchaseResponse; a failure
				// for one is logged and the rest are still sent.
				for(Purchase purchase: inventory.mPurchaseMap.values()) {

					try {				
						UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnPurchaseResponse", PurchaseToJSON(purchase));
	            	} catch(Exception e) {
						logDebug( "Error: " + e.getLocalizedMessage());
					}
				} 
				for(SkuDetails details: inventory.mSkuMap.values()) {
				} 
				
			} catch(Throwable t) {
				logDebug( "Error: " + t.getLocalizedMessage());
			}

            logDebug( "Query inventory was successful.");
        }
    };

    
    /*
     * Helper Methods
     */
    static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    // Sets the activity used to start billing and the purchase activity
    public static void setActivity(Activity act) {
        // Call before StartInAppBilling to use an activity other than Unity's current one.
        activity = act;
    }
}
