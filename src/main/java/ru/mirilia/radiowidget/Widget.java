/*
 * Home-screen widget provider that shows the playback state as an image and turns taps into
 * starting or stopping the player. A WIDGET_STATE broadcast carries an int "state" extra, which is
 * stored in the static state field; every placed widget is then redrawn through onUpdate. Taps
 * arrive as the WIDGET_CLICK broadcast wired up in onUpdate. BROADCAST_STOP, sent from the
 * notification, stops playback through PlayHelper. The static state is shared with
 * PlayHelper.sendStatus, which reads it to skip broadcasting a state the widget already shows.
 */
package ru.mirilia.radiowidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.PlayHelper;

public class Widget extends AppWidgetProvider {

	static String TAG = "Widget";
	public static String WIDGET_STATE = "ru.mirilia.radiowidget.state";
	public static String WIDGET_CLICK = "ru.mirilia.radiowidget.click";

	public static final String WIDGET_DATA_KEY = "ru.mirilia.radiowidget.data";
	public static final String WIDGET_ID_KEY = "ru.mirilia.radiowidget";

	/**
	 * Starts as off, so a freshly drawn widget shows the off image until a status broadcast
	 * arrives; being static, it lasts only as long as the process.
	 */
	public static int state = Player.STATE_OFF;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		Helper.logd(TAG, "onUpdate()");
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Broadcast sent when the widget is clicked
			Intent intent = new Intent(WIDGET_CLICK);
			// Request code 0 and flags 0 give every widget instance the same pending intent, so
			// tapping any of them sends the same click broadcast.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget11);

			views.setOnClickPendingIntent(R.id.imgWidget, pendingIntent);

			// 0 - playing, 1 - off, 2 - pending, 3 - error
			switch (state) {
				case Player.STATE_ON:
					views.setImageViewResource(R.id.imgWidget,
							R.drawable.widget_def_on);
					break;
				case Player.STATE_OFF:
					views.setImageViewResource(R.id.imgWidget,
							R.drawable.widget_off);
					break;
				case Player.STATE_PENDING:
					views.setImageViewResource(R.id.imgWidget,
							R.drawable.widget_pending);
					break;
				case Player.STATE_ERR:
					views.setImageViewResource(R.id.imgWidget,
							R.drawable.widget_red);
					break;
			}

			// Tell the AppWidgetManager to perform an update on the current
			// app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Helper.logd(TAG, "onReceive: " + intent.getAction());

		// A missing "state" extra reads as 0.
		if (intent.getAction().equals(WIDGET_STATE))
			setState(context, intent.getIntExtra("state", 0));

		if (intent.getAction().equals(PlayHelper.BROADCAST_STOP)) {
			Log.i(TAG, PlayHelper.BROADCAST_STOP);
			PlayHelper.stop();
		}

		// A tap toggles playback: with no player service recorded it starts playback, otherwise it
		// fades the player out and destroys it rather than stopping at once.
		if (intent.getAction().equals(WIDGET_CLICK)) {
			if (!PlayHelper.isRunning()) {
				Log.i(TAG, "Click to start Player");
				PlayHelper.start();
			} else {
				Log.i(TAG, "Click to stop Player");
				PlayHelper.fade();
			}
		}
		// A broadcast that carries an id array under WIDGET_ID_KEY redraws just those widgets with
		// the current state.
		if (intent.hasExtra(WIDGET_ID_KEY)) {
			int[] ids = intent.getExtras().getIntArray(WIDGET_ID_KEY);
			this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
		}
		// The base call lets AppWidgetProvider dispatch the standard widget actions, such as
		// update, enable and disable, to the overrides here.
		super.onReceive(context, intent);
	}

	/**
	 * Stores the new state, then redraws every instance of this provider, found by its component
	 * name, so all placed widgets show the same image.
	 */
	private void setState(Context con, int state) {
		Widget.state = state;
		AppWidgetManager awm = AppWidgetManager.getInstance(con);
		onUpdate(con, awm, awm.getAppWidgetIds(new ComponentName(con,
				Widget.class)));
	}

	@Override
	public void onEnabled(Context context) {
		Helper.logd(TAG, "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		Helper.logd(TAG, "onDisabled");
		// Once the last widget instance is removed, the player is faded out and destroyed.
		Player.fadeAndDestroy(context);
	}

}
