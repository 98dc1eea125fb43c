/*
 * Static utility that holds the application context and the default shared preferences for the
 * rest of the app. It also provides a connectivity check, a feedback email, the version string and
 * tagged logging. init must run before any method that uses mContext. getPr loads the preferences
 * lazily, while the setting getters read the pr field directly, so getPr must have been called
 * before them.
 */
package ru.mirilia.radiowidget.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.mirilia.radiowidget.Analytics;
import ru.mirilia.radiowidget.R;

public class Helper {
	public static void init(Context c) {
		mContext = c;
	}

    /**
     * Expert mode is simply the cached purchase flag written by Billing and BuyChecker.
     */
    public  static boolean isExpert(){
        return Billing.isBought();
    }

	public static SharedPreferences getPr() {
		// Loaded on the first call and reused by every later caller.
		if (pr == null)
			pr = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pr;
	}

	private static SharedPreferences pr;

	public static boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection still being established counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;
		return false;

	}

	/**
	 * Opens a chooser of mail apps with the recipient, subject and body already filled in, started
	 * from the stored context.
	 */
	public static void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setData(Uri.parse("mailto:"));

		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "feedback@mail.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "[Radio Widget] Feedback");
		intent.putExtra(Intent.EXTRA_TEXT, "Hello, developers!\n");
		intent.setType("message/rfc822");
		mContext.startActivity(Intent.createChooser(intent,
				mContext.getString(R.string.mailClient)));
	}

	public static String getVersion() {
		String version = "Unknown";
		int verCode;
		try {
			version = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
			// Builds whose version name contains "dev" get the version code appended, for example
			// "1.2dev" with code 15 becomes "1.2dev-15".
			if (version.contains("dev")) {
				verCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				version = String.format("%s-%d",version, verCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Analytics.sendException(e, false);
			version = "Unknown";
		}
		return version;
	}

	public static boolean isNotificationsEnabled() {
		return pr.getBoolean("notifications", true);
	}

	public static boolean getOnLineWait() {
		return pr.getBoolean("onlineWait", true);
	}

	public static int getOnLineWaitSecs() {
		// Stored as a string, with a default of 25 seconds; a value that is not an integer makes
		// valueOf throw NumberFormatException.
		return Integer.valueOf(pr.getString("onlineWaitSecs", "25"));
	}

	public static boolean getFixWifi() {
		return pr.getBoolean("fixWifi", false);
	}

	public static String getUrl() {
		return pr.getString("url", "http://stream.srg-ssr.ch/m/rsp/mp3_128");

	}

	public static Context getContext() {
		return mContext;
	}

	public static void logd(String TAG, String text) {

		// Every tag gets the "radiowidget_" prefix, so all of the app's log output can be filtered
		// together.
		Log.d("radiowidget_" + TAG, text);

	}

	public static void logi(String TAG, String text) {
		Log.i("radiowidget_" + TAG, text);

	}

	public static void logw(String TAG, String text) {
		Log.w("radiowidget_" + TAG, text);

	}

	public static void loge(String TAG, String text) {
		Log.e("radiowidget_" + TAG, text);

	}

	private static Context mContext;

}
