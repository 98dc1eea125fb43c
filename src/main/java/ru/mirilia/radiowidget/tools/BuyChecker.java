/*
 * Polls the billing inventory until the "expert" purchase is found, then tells the preferences
 * screen to refresh. init creates a fresh helper and starts setup; on success the inventory is
 * queried, the result is cached in the preferences under Billing.prName, and the helper is
 * disposed. If no purchase is found, the handler schedules init again after 7 seconds, up to TTL
 * times.
 */
package ru.mirilia.radiowidget.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ru.mirilia.radiowidget.Analytics;
import ru.mirilia.radiowidget.PrefActivity;
import ru.mirilia.radiowidget.R;
import ru.mirilia.radiowidget.trivialdrive.IabHelper;
import ru.mirilia.radiowidget.trivialdrive.IabResult;
import ru.mirilia.radiowidget.trivialdrive.Inventory;
import ru.mirilia.radiowidget.trivialdrive.Purchase;

// Класс проверяющий наличие покупки в Google Play
public class BuyChecker {
	static String TAG = "BuyChecker";
	public IabHelper mHelper;
	Context context;
	Handler handler;
	PrefActivity.PrefsFragment prefsFragmen;
	/**
	 * Counts the re-checks scheduled so far and is compared against TTL.
	 */
	int counter = 0;
	static int TTL = 30;
	/**
	 * Any message, whatever its content, reruns a full setup and inventory query.
	 */
	Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			init();
			return false;
		}
	};

	public BuyChecker(Context c, PrefActivity.PrefsFragment preferencesFragment) {
		context = c;
		prefsFragmen = preferencesFragment;
		// The handler is bound to the constructing thread's Looper, so the delayed re-checks run
		// on that thread.
		handler = new Handler(callback);
		init();
	}

	public void init() {
		mHelper = new IabHelper(context,
				"M" + context.getString(R.string.GPKey));
		try {
			mHelper.startSetup(IabSetupAndCheckInventory);
		} catch (Exception e) {
			Helper.loge(TAG, "Seems GPlay services is not available! Exit");
			e.printStackTrace();
		}
	}

	private IabHelper.OnIabSetupFinishedListener IabSetupAndCheckInventory = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			// A failed setup schedules nothing, so polling ends here.
			if (!result.isSuccess()) {
				Helper.loge(TAG, "Problem setting up In-app Billing: " + result);
				return;
			} else {
				mHelper.queryInventoryAsync(false, mGotInventoryListener);
			}

		}
	};

	// Listener that's called when we finish querying the items we own
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			boolean b = false;
			// A failed query also leaves b false, so it counts as not bought and is retried.
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				Analytics.sendError("Failed to query inventory: " + result, false);
			} else {
				Purchase p = inventory.getPurchase(Billing.SKU);
				if (p != null && verifyDeveloperPayload(p)) {
					b = true;
				} else {
					b = false;
				}
				Helper.getPr().edit().putBoolean(Billing.prName, b).commit();
			}

			cleanup();
			if (b == true) {
				prefsFragmen.chkExpert();
			}
			// Post-increment: with counter starting at 0 and TTL 30, a re-check is scheduled for
			// counter values 0 through 29. That gives up to 30 retries after the first check,
			// about 3.5 minutes at 7 seconds each.
			if (b == false && counter++ < TTL) {
				handler.sendEmptyMessageDelayed(0, 7000L);
			}
		}
	};

	private boolean verifyDeveloperPayload(Purchase p) {
		// With the constant on the left, a null payload yields false instead of throwing.
		return "You welcome!".equals(p.getDeveloperPayload());
	}

	public void cleanup() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;

	}

}
