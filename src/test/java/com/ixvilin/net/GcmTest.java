/*
 * Tests GCM registration, login and the handling of each push type: a message is saved,
 * acknowledged, shown and vibrates; a server notification is shown silently; type 3 notifies the
 * unread messages again; type 4 logs in again. Every push goes through the real receiver and
 * GCMIntentService. push waits for the app's broadcast that handling is over before it returns, so
 * the assertions after it see the finished state.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.gcm.GCMUtilities;
import com.ixvilin.net.utils.DownloadCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;

public class GcmTest extends AppTestBase {

	/**
	 * Robolectric's record of the notifications that were posted and not yet cancelled.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void firstStartOpensRegistrationRegistersWithGcmAndLogsIn() {
		IxviLin main = Robolectric.buildActivity(IxviLin.class).setup().get();
		// A device with no stored registration opens RegisterDeviceActivity first.
		assertEquals(RegisterDeviceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		runStartedServices();
		waitFor("login", () -> GCMRegistrar.isRegisteredOnServer(app));
		String iddevice = Globals.getInstance().getIdDevice();
		// Login sends the GCM registration id to the server as the device's uuid.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.device(iddevice).uuid);
	}

	@Test
	public void gcmRegistrationOfAKnownDeviceLogsInAndRefreshesItsLists() throws Exception {
		// Sets up the server side first: a device is created with an old uuid and subscribed to
		// L1, and the app is given the id D1 with no session.
		String session = call("device/init", "uuid=old&iddevice=").getJSONObject("value").getString("session");
		call("device/subscribe/L1/" + session, "list_password=");
		Globals.getInstance().initApplicationContext(app);
		Globals.getInstance().setDeviceAPIValues("D1", "");

		IxviLin main = Robolectric.buildActivity(IxviLin.class).setup().get();
		runStartedServices();
		ListView lv = ((ListViewLists) main.findViewById(R.id.wamain_lvheaderlists)).getRefreshableView();
		// Four rows are the refresh header and footer, L1 and the subscribe row; row 1 is L1, and
		// its count of 2 shows the server's messages were stored.
		waitFor("L1 and its messages", () -> lv.getAdapter().getCount() == 4
				&& IxviLinTest.text(lv.getAdapter().getView(1, null, lv), R.id.listitem_list_tv_warnappscount).equals("2"));
		assertEquals("Road works", IxviLinTest.text(lv.getAdapter().getView(1, null, lv), R.id.listitem_list_tv_lastwarnapptitle));
		// The old uuid on the server was replaced by this device's registration id.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.device("D1").uuid);
	}

	/** Delivers a push message to GCMReceiver, as Google's push service would. */
	private void push(String type, String id, String idlist) {
		// setPackage keeps the broadcast to this app's receivers; the n_ extras carry type, id,
		// list, title, message and creation time.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("n_type", type).putExtra("n_id", id).putExtra("n_idlist", idlist)
				.putExtra("n_title", "T" + id).putExtra("n_message", "M" + id)
				.putExtra("n_created", "2026-12-01 10:00:00"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Counted after the idle that delivers the broadcast and before the service runs, so only
		// this push's handled broadcast can raise the count.
		int handled = messagesHandled();
		runStartedServices();
		// GCMUtilities broadcasts the message once the app's handling of it is over.
		waitFor("message handled", () -> messagesHandled() > handled);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private int messagesHandled() {
		int n = 0;
		// Counts every broadcast sent during the test, so the number only grows.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			n += GCMUtilities.NOTIFY_GCM_MESSAGE_RECEIVED.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	private long[] vibration() {
		// null while nothing has vibrated with a pattern.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	@Test
	public void messageIsSavedAcknowledgedShownAndVibrates() {
		registered();
		// Type 1 is a message for a list; its notification id is the message id, 500.
		push("1", "500", "L1");
		waitFor("notification", () -> notifications().getNotification(500) != null);
		Notification n = notifications().getNotification(500);
		assertEquals("T500", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("M500", n.extras.getString(Notification.EXTRA_TEXT));
		// A message that has just arrived is stored unread.
		assertFalse(Globals.getInstance().getIxvilinDB().getIxvilinByIdIxvilin(500).getRead());
		// The device's received list on the server shows the app acknowledged id 500.
		waitFor("acknowledged", () -> server.device(Globals.getInstance().getIdDevice()).received.contains("500"));
		assertNotNull(vibration());
	}

	@Test
	public void settingsScreenTurnsVibrationOff() {
		registered();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView prefs = settings.getListView();
		// The first row of the settings screen is the vibrate checkbox; clicking it turns the
		// preference from its default true to false.
		prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
		assertFalse(Globals.getInstance().getPreferences().getBoolean("notifications_new_message_vibrate", true));

		push("1", "501", "L1");
		assertNotNull(Globals.getInstance().getIxvilinDB().getIxvilinByIdIxvilin(501));
		// The message was still saved, but with vibration off nothing vibrated.
		assertNull(vibration());
	}

	@Test
	public void serverNotificationIsSavedAndShownSilently() {
		registered();
		// Type 2 with an empty idlist is stored under ".", the no-list id.
		push("2", "502", "");
		waitFor("notification", () -> notifications().getNotification(502) != null);
		assertEquals(".", Globals.getInstance().getIxvilinDB().getIxvilinByIdIxvilin(502).getIdlist());
		assertNull(vibration());
	}

	@Test
	public void messageWithABadIdIsShownButNotSaved() {
		registered();
		push("1", "x", "L1");
		// An id that is not a number still produces a notification, posted under id 0.
		waitFor("notification", () -> notifications().getNotification(0) != null);
		// Nothing is saved, so no unread message is counted.
		assertEquals(0, Globals.getInstance().getIxvilinDB().getPendingReadWarnappsCount());
	}

	@Test
	public void checkStateNotifiesFiveUnreadAgainWithTheirOwnListsImage() throws Exception {
		registered();
		// Only an image that is really on file decodes.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Nothing listens on port 1, so the icon can only come from the DownloadCache file written
		// below.
		String url = "http://127.0.0.1:1/citynews.png";
		ListFromAPI l1 = new ListFromAPI("L1", "citynews", "", "", 0, url, "", 0, 0, "", null, "PUBLIC");
		Globals.getInstance().getIxvilinDB().saveListFromAPI(l1, false);
		// DownloadCache keeps a URL's file under the SHA-1 of the URL in its cache folder.
		File cached = new File(app.getCacheDir(), "DownloadCache/" + DownloadCache.SHA1(url));
		cached.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), cached.toPath());
		// Seven unread messages in L1, created at 1000 to 7000 ms, so id 7 is the newest.
		for (int id = 1; id <= 7; id++)
			Globals.getInstance().getIxvilinDB().saveIxvilin(new Ixvilin(id, "L1", new Timestamp(id * 1000L), "t", "m", null, false));

		push("3", "0", "");
		// Of the seven, only the five newest, ids 3 to 7, are notified again.
		waitFor("five notifications", () -> notifications().size() == 5);
		assertNull("the oldest two are not shown", notifications().getNotification(2));
		// The large icon decoded from the cached file shows the list's image reached the
		// notification.
		assertNotNull(notifications().getNotification(7).getLargeIcon());
		assertNotNull(vibration());
	}

	@Test
	public void doInitLogsInAgain() {
		registered();
		String session = Globals.getInstance().getAPISession();
		// Type 4 makes the app log in again, which gives it a new API session.
		push("4", "0", "");
		waitFor("new session", () -> !Globals.getInstance().getAPISession().equals(session));
	}

	@Test
	public void openWarnappsScreenShowsAPushedMessage() {
		registered();
		WarnappsActivity all = Robolectric.buildActivity(WarnappsActivity.class,
				new Intent().putExtra(WarnappsActivity.INTENT_WARNAPPS_IDLIST, "")).setup().get();
		ListView lv = ((ListViewWarnapps) all.findViewById(R.id.warnapps_lvwarnapps)).getRefreshableView();
		int rows = lv.getAdapter().getCount();
		push("1", "503", "L1");
		// The open screen gains the pushed message as a row while it is showing, without a
		// refresh.
		assertEquals(rows + 1, lv.getAdapter().getCount());
	}
}
