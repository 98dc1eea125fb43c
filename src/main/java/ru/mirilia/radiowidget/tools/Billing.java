/*
 * Wraps the in-app billing helper for the single "expert" item and caches ownership as a boolean
 * in the shared preferences. Each constructor starts the helper setup asynchronously and chooses
 * what follows. The listener-taking one launches the purchase flow unless the item is already
 * recorded as bought. The context-only one queries the inventory, writes the result under prName,
 * then disposes the helper. isBought reads only that cached flag, so it reflects the last
 * successful query.
 */
package ru.mirilia.radiowidget.tools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ru.mirilia.radiowidget.Analytics;
import ru.mirilia.radiowidget.R;
import ru.mirilia.radiowidget.trivialdrive.IabHelper;
import ru.mirilia.radiowidget.trivialdrive.IabResult;
import ru.mirilia.radiowidget.trivialdrive.Inventory;
import ru.mirilia.radiowidget.trivialdrive.Purchase;

// Класс для покупок в Google Play
public class Billing {
	static int THANKS_REQUEST = 10002;
	String TAG = "Billing";

	public static String prName = "expert";
	Context context;
	public IabHelper mHelper;
	IabHelper.OnIabPurchaseFinishedListener listener;
	public static final String SKU = "expert";
	String playLoad = "You welcome!";
	boolean GPAvailable = true;
	private static Billing billing;

	/**
	 * The context must be an Activity, because the setup callback casts it to launch the purchase
	 * flow; the listener receives the purchase result.
	 */
	public Billing(Context context, IabHelper.OnIabPurchaseFinishedListener l) {
		this.context = context;
		listener = l;
		mHelper = new IabHelper(context, "M" + context.getString(R.string.GPKey));
		try {
			mHelper.startSetup(IabSetupAndBuy);
		} catch (Exception e) {
			// A throwing setup clears GPAvailable, which the buy callback checks before launching
			// the purchase flow.
			GPAvailable = false;
			Helper.loge(TAG, "Seems GPlay services is not available! Exit");
			e.printStackTrace();
		}
	}

	public Billing(Context c) {
		context = c;
		mHelper = new IabHelper(context, "M" + context.getString(R.string.GPKey));
		try {
			mHelper.startSetup(IabSetupAndCheckInventory);
		} catch (Exception e) {
			GPAvailable = false;
			Helper.loge(TAG, "Seems GPlay services is not available! Exit");
			e.printStackTrace();
		}

	}
	/**
	 * A purchase counts only when its developer payload equals the playLoad string passed to
	 * launchPurchaseFlow.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return p.getDeveloperPayload().equals(playLoad);
	}



	private IabHelper.OnIabSetupFinishedListener IabSetupAndCheckInventory = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				Helper.loge(TAG, "Problem setting up In-app Billing: " + result);
				return;
			} else {
				// Queries without extra item details; mGotInventoryListener handles the result.
				mHelper.queryInventoryAsync(false, mGotInventoryListener);
			}

		}
	};

	private IabHelper.OnIabSetupFinishedListener IabSetupAndBuy = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {

			if (!result.isSuccess()) {
				Helper.loge(TAG, "Problem setting up In-app Billing: " + result);
				return;
			} else {

				// An item already recorded as bought skips the purchase flow entirely.
				if (!isBought()) {
					if (!GPAvailable) {
						Toast.makeText(context, R.string.GPnotAvailable, Toast.LENGTH_LONG).show();
					} else {
						mHelper.launchPurchaseFlow((Activity) context, SKU,
								THANKS_REQUEST, listener, playLoad);
					}
				}
			}

		}
	};

	/**
	 * On failure the cached flag is left as it was and the error is reported; on success it is
	 * overwritten with whether a purchase with the expected payload exists. In both cases the
	 * helper is disposed, so this instance cannot query again.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			boolean b = false;
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				Analytics.sendError("Failed to query inventory: " + result, false);
			} else {
				Purchase p = inventory.getPurchase(SKU);
				if (p != null && verifyDeveloperPayload(p)) {
					b = true;
				}
				// commit writes synchronously, so an isBought call made right after sees the new
				// value.
				Helper.getPr().edit().putBoolean(prName, b).commit();
			}
			destroy();
		}
	};

	public static boolean isBought() {

		return Helper.getPr().getBoolean(Billing.prName, false);
	}

	/**
	 * Can be called more than once: a null helper is skipped and the field stays null.
	 */
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

	}

}
