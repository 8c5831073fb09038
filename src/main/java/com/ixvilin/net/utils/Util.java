/*
 * Helpers for system notifications about single ixvilins, for which thread the caller runs on, for
 * the device's account name and for the installed build number.
 */
package com.ixvilin.net.utils;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ixvilin.net.IxviLin;
import com.ixvilin.net.R;
import com.ixvilin.net.RegisterDeviceActivity;

public class Util {

	/**
	 * Shows a system notification under the ixvilin's id that opens the app. Its large icon is the
	 * list's image, taken through DownloadCache, so the notification appears once that is done.
	 */
	public static void generateAndroidNewIxvilinNotification(final Context context, final long idIxvilin,
			final String title, final String message, String urlImage) {
		DownloadCache.getBitmap(context, urlImage, new DownloadCache.OnFinished() {
			@Override
			public void onFinished(Context c, String url, Bitmap bitmap) {
				Intent in = new Intent(context, IxviLin.class);
				// NEW_TASK lets a context that is not an activity start IxviLin; CLEAR_TOP brings
				// a running IxviLin to the front and closes the screens above it.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The id, cast to int, is both the request code and the notification id, so each
				// ixvilin gets its own PendingIntent, and a second notification with the same id
				// replaces the first.
				Notification n = new Notification.Builder(context)
						.setSmallIcon(R.drawable.ic_stat_ixvilin)
						.setLargeIcon(bitmap)
						.setContentTitle(title)
						.setContentText(message)
						.setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(context, (int) idIxvilin, in, 0))
						.getNotification();
				notificationManager(context).notify((int) idIxvilin, n);
			}
		});
	}

	/**
	 * Cancels under the same int id that generateAndroidNewIxvilinNotification posted with.
	 */
	public static void hideIxviLinNotification(Context context, long idIxvilin) {
		notificationManager(context).cancel((int) idIxvilin);
	}

	private static NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static Boolean isMainThread() {
		// True only on the thread of the main looper; a thread without a looper gets null from
		// myLooper and so gets false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The name before the "@" of the device's first Google account, or "" when there is none.
	 */
	public static String getDeviceUsername() {
		Account[] accounts = RegisterDeviceActivity.getGoogleAccounts();
		// "name@host" gives "name"; a name without "@" is returned whole.
		return accounts.length > 0 ? accounts[0].name.split("@")[0] : "";
	}

	/**
	 * The app's version code, or 0 when the package can't be read.
	 */
	public static int getBuild(Context context) {
		try {
			// Any failure, not only a missing package, gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}
}
