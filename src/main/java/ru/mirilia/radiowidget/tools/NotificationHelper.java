/*
 * Shows and removes the single playback notification for the current artist and title. It uses one
 * fixed id, so each show replaces the previous notification and hide cancels it. Tapping it sends
 * the BROADCAST_STOP broadcast, which the widget provider turns into a playback stop. Lollipop and
 * later get a public media-style notification; older releases get an ongoing compat one.
 */
package ru.mirilia.radiowidget.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ru.mirilia.radiowidget.R;

public class NotificationHelper {
	static final int NOTIFICATION_ID = 7982264;
	static final String TAG = "Notification";
	private static NotificationHelper mNotificationHelper;
	Context mContext;
	PendingIntent pi;

	/**
	 * Not synchronized; the context from the first call is kept for all later calls.
	 */
	public static NotificationHelper getInstance(Context context) {
		if (mNotificationHelper == null) {
			mNotificationHelper = new NotificationHelper(context);
		}
		return mNotificationHelper;
	}

	public NotificationHelper(Context context) {
		Helper.logd(TAG, "NotificationHelper(Context context)");
		mContext = context;
		Intent intent = new Intent(PlayHelper.BROADCAST_STOP);
		// Built once with request code 0 and flags 0, then shared by both notification styles.
		pi = PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	public void show(String artist, String title) {
		// With notifications turned off, nothing is posted, and an existing notification is left
		// as it is.
		if (!Helper.isNotificationsEnabled())
			return;
		// Empty strings are replaced with localized placeholders; a null argument would throw on
		// isEmpty.
		if (artist.isEmpty())
			artist = mContext.getString(R.string.unknowArtist);
		if (title.isEmpty())
			title = mContext.getString(R.string.unknowSong);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			showOnLollipop(artist, title);
		} else
			showOnOldAndroid(artist, title);
	}

	private void showOnLollipop(String artist, String title) {
		// Repeating the version check keeps the API 21 builder calls guarded inside this method
		// itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Notification.Builder builder = new Notification.Builder(mContext)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setStyle(new Notification.MediaStyle())
					.setContentTitle(artist).setContentText(title)
					.setContentIntent(pi)
					.setSmallIcon(R.mipmap.ic_launcher);

			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, builder.build());
		}
	}

	private void showOnOldAndroid(String artist, String title) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext).setContentTitle(artist).setContentText(title)
				.setOngoing(true).setContentIntent(pi)
				.setSmallIcon(R.mipmap.ic_launcher);
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void hide() {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
