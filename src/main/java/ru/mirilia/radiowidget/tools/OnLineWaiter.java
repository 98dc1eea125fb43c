/*
 * Background thread that waits for connectivity before starting playback. It first reports the
 * pending state, then either starts the services or reports an error, or reports off if it is
 * interrupted. It polls once a second for the configured number of seconds, and can first turn
 * Wi-Fi on when that setting is enabled.
 */
package ru.mirilia.radiowidget.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import ru.mirilia.radiowidget.Player;

public class OnLineWaiter extends Thread {
	private static String TAG = "OnLineWaiter";
	private boolean success = false;

	@Override
	public void run() {
		Helper.logd(TAG, "OnLineWaiter started");
		Looper.prepare();

		// Pending state
		PlayHelper.sendStatus(Player.STATE_PENDING);

		int counter = 1;// Номер текущей итерации
		int secsToWait = Helper.getOnLineWaitSecs();

		if (Helper.getFixWifi())
			fixWifi();
		// With the default 25 seconds it sleeps at most 25 times and checks after each sleep; if
		// the device is online at the third check, playback starts about 3 seconds in.
		while (counter <= secsToWait) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt comes from PlayHelper.stop, which cancels the wait.
				e.printStackTrace();
				// Stopped while waiting: Off state
				PlayHelper.sendStatus(Player.STATE_OFF);
				return;
			}
			if (Helper.isOnline()) {
				play();
				break;
			}
			counter++;
			Helper.logd(TAG, "Wait one more sec...");
		}
		// Running out of seconds without a connection leaves success false.
		if (success == false) {
			// Error state
			PlayHelper.sendStatus(Player.STATE_ERR);
		}
	}

	private void play() {
		Helper.logd(TAG, "play()");
		success = true;
		PlayHelper.startServices();
	}

	private void fixWifi() {
		WifiManager wifi = (WifiManager) Helper.getContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			// Only a fully disabled adapter is switched on; one that is already enabling or
			// enabled is left alone.
			wifi.setWifiEnabled(true);
		}
	}
}
