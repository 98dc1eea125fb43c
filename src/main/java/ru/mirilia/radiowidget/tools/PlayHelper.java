/*
 * Static controller for playback. start either launches the Player service and the IcyThread
 * directly or, when offline with expert waiting enabled, spawns an OnLineWaiter that calls
 * startServices once the device is online. stop tears down the waiter, the service and the
 * IcyThread, then hides the notification. isRunning is true only between startServices and stop.
 * sendStatus broadcasts state changes to the widget.
 */
package ru.mirilia.radiowidget.tools;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ru.mirilia.radiowidget.IcyThread;
import ru.mirilia.radiowidget.Player;
import ru.mirilia.radiowidget.Widget;

public class PlayHelper {
	public static final String BROADCAST_STOP = "ru.mirilia.radiowidget.stop";
	static IcyThread icy;
	static Intent playerService;
	static Thread waiter;
	static String TAG = "PlayerHelper";

	public static void start() {
		// Repeated taps while waiting do not spawn a second waiter.
		if (waiter != null && waiter.isAlive()) {
			// Already waiting for on-line
			return;
		}
		// Waiting is offered only to expert users who have the wait setting on; in every other
		// case the services start even while offline.
		if (!Helper.isOnline() && Helper.isExpert() && Helper.getOnLineWait()) {
			waiter = new Thread(new OnLineWaiter());
			Toast.makeText(Helper.getContext(),
					"Device is off-line. Waiting for on-line...",
					Toast.LENGTH_LONG).show();
			waiter.start();
		} else {
			startServices();
		}
	}

	public static void startServices() {
		Helper.logd(TAG, "start()");
		Context context = Helper.getContext();

		// Player service
		playerService = new Intent(context, Player.class);
		context.startService(playerService);

		// Icy
		icy = new IcyThread();
		icy.start();
	}

	public static void stop() {
		Helper.logd(TAG, "stop()");
		Context context = Helper.getContext();
		if (waiter != null) {
			waiter.interrupt();
			waiter = null;
		}
		if (playerService != null) {
			context.stopService(playerService);
			playerService = null;
		}
		if (icy != null) {
			if (icy.isAlive()) {
				icy.doStop();

			}
			icy = null;
		}
		NotificationHelper.getInstance(context).hide();

	}

	public static void fade() {
		Player.fadeAndDestroy(Helper.getContext());
	}

	public static boolean isRunning() {
		return playerService != null;
	}

	public static void sendStatus(int state) {
		// Compares against the widget's stored state, which changes only when the broadcast is
		// received, so a repeat of a state sent but not yet delivered is still broadcast.
		if (Widget.state == state) {
			// Skip the same state
			Helper.logd(TAG, "sendStatus: the same status: skip");

		} else {
			Helper.logd(TAG, "sendStatus(" + state + ")");
			Intent intent = new Intent(Widget.WIDGET_STATE);
			intent.putExtra("state", state);
			Helper.getContext().sendBroadcast(intent);
		}
	}

}
