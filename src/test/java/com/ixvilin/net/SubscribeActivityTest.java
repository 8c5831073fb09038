/*
 * Runs the subscription screen through its ways of finding a list: by typed name, through the
 * search screen, through the private-list credentials form, and from a QR scan. Robolectric does
 * not really start child screens. So next() builds the child from the intent the subscription
 * screen asked with, and handBack() delivers the child's result code and intent back to it. Each
 * success ends in assertSubscribed. It confirms the dialog, waits for the screen to close, and
 * checks both the server's subscription and the list's messages in the local timeline.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubscribeActivityTest extends AppTestBase {

	/**
	 * Built by subscribeByName or by the test itself, and read by next, handBack and
	 * assertSubscribed, so it must exist before any of those is called.
	 */
	private SubscribeActivity screen;

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void subscribeByName(String name) {
		gcmRegistered();
		screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		type(screen, R.id.subscribe_eb_listname, name);
		screen.findViewById(R.id.subscribe_btn_subscribe).performClick();
	}

	/** Starts the screen the subscription screen asked for, with the intent it asked with. */
	private <T extends Activity> T next(Class<T> c) {
		// Peeking leaves the request queued, so a later handBack can still take it with
		// getNextStartedActivityForResult.
		Intent asked = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertEquals(c.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(c, asked).setup().get();
	}

	/** Hands what the child screen set back to the subscription screen. */
	private void handBack(Activity child) {
		// Taking the request here uses it up, so each handBack needs a fresh request from the
		// subscription screen.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private void assertSubscribed(String listname, String idlist) {
		AlertDialog d = dialog();
		assertEquals(app.getString(R.string.devicesubscribe_subscribed_list_x, listname), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing OK on the dialog is what closes the screen. The subscription is then checked on
		// the server, and the test waits for the list's messages to be saved locally.
		waitFor("screen closed", screen::isFinishing);
		assertTrue(server.device(Globals.getInstance().getIdDevice()).lists.contains(idlist));
		waitFor("its messages", () -> Globals.getInstance().getIxvilinDB().getWarnappsTimeline(idlist).size() > 0);
	}

	@Test
	public void aPublicListIsSubscribedByItsName() {
		// Typed in mixed case, the name still matches list L1, and the dialog names it as
		// citynews.
		subscribeByName("CityNews");
		assertSubscribed("citynews", "L1");
		// The local row for L1 appears only after the subscribed lists are refreshed, so the test
		// waits for it rather than checking at once.
		waitFor("lists refreshed", () -> Globals.getInstance().getIxvilinDB().getList("L1") != null);
	}

	@Test
	public void anUnknownNameOpensTheSearchWithIt() {
		// The trailing space is dropped before the search starts: the search screen receives
		// "parks".
		subscribeByName("parks ");
		waitFor("search", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		assertEquals("parks", next(SearchListActivity.class).getIntent().getStringExtra(SearchListActivity.SEARCHLISTACTIVITY_SEARCH));
	}

	@Test
	public void aRefusalShowsItsReason() throws Exception {
		// The first subscription succeeds; repeating it is refused with result 2011, whose text
		// appears as the reason in the error dialog.
		subscribeByName("citynews");
		assertSubscribed("citynews", "L1");
		screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		type(screen, R.id.subscribe_eb_listname, "citynews");
		screen.findViewById(R.id.subscribe_btn_subscribe).performClick();
		waitFor("refusal", () -> message(dialog()).equals(app.getString(R.string.devicesubscribe_error_subscribing_list_x_reason_x,
				"citynews", app.getString(R.string.apierror_2011))));
	}

	@Test
	public void aPrivateListAsksForCredentialsAndRefusesAWrongPassword() {
		// staff is a private list, so the name alone leads to the credentials form, which shows
		// the list's alias.
		subscribeByName("staff");
		waitFor("credentials screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		SubscribePrivateActivity form = next(SubscribePrivateActivity.class);
		assertEquals("Staff room", ((TextView) form.findViewById(R.id.subscribeprivate_list_alias)).getText().toString());
		EditText email = form.findViewById(R.id.subscribeprivate_eb_email), pwd = form.findViewById(R.id.subscribeprivate_eb_pwd);
		type(form, R.id.subscribeprivate_eb_name, "Anna");
		email.setText("anna.example.org");
		form.findViewById(R.id.subscribeprivate_btn_subscribe).performClick();
		// With the password empty and the email malformed, only the password is marked: the
		// required-field check stops before the email is judged.
		assertEquals(app.getString(R.string.errorhint_required_field), pwd.getError().toString());
		assertNull(email.getError());
		pwd.setText("wrong");
		form.findViewById(R.id.subscribeprivate_btn_subscribe).performClick();
		assertNull(pwd.getError());
		// Once the password is filled, the email is checked and rejected, and the form stays open.
		assertEquals(app.getString(R.string.errorhint_invalid_email), email.getError().toString());
		assertFalse(form.isFinishing());
		email.setText("anna@example.org");
		form.findViewById(R.id.subscribeprivate_btn_subscribe).performClick();
		assertTrue(form.isFinishing());

		// The form's result carries the password "wrong", so the server refuses with 2002, whose
		// text is shown as the reason.
		handBack(form);
		waitFor("refusal", () -> message(dialog()).equals(app.getString(R.string.devicesubscribe_error_subscribing_list_x_reason_x,
				"staff", app.getString(R.string.apierror_2002))));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Redelivers the same result with the password extra replaced by secret, as if the form
		// had been sent again; this time list L3 is subscribed.
		shadowOf(screen).receiveResult(new Intent(screen, SubscribePrivateActivity.class), Activity.RESULT_OK,
				shadowOf(form).getResultIntent().putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_PASSWORD, "secret"));
		assertSubscribed("staff", "L3");
	}

	@Test
	public void aListFoundBySearchIsSubscribed() {
		gcmRegistered();
		screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		type(screen, R.id.subscribe_eb_listname, "alerts");
		screen.findViewById(R.id.subscribe_btn_search).performClick();
		SearchListActivity search = next(SearchListActivity.class);
		ListView rows = ((ListViewSearchList) search.findViewById(R.id.searchlist_lvlists)).getRefreshableView();
		waitFor("results", () -> rows.getAdapter().getCount() == 3);
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Weather alerts", IxviLinTest.text(row, R.id.listitem_list_header_tv_alias));
		// Position 1 holds Weather alerts. Clicking it asks for confirmation, and confirming
		// closes the search with that list as its result, which leads to L2 below.
		rows.performItemClick(row, 1, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("search closed", search::isFinishing);
		handBack(search);
		assertSubscribed("weather", "L2");
	}

	@Test
	public void searchShowsEveryListForABlankTextAndSaysWhenNoneIsFound() {
		// Only the application context is set, without registering a device, since searching needs
		// no session.
		Globals.getInstance().initApplicationContext(app);
		SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class).setup().get();
		ListView rows = ((ListViewSearchList) search.findViewById(R.id.searchlist_lvlists)).getRefreshableView();
		waitFor("every list", () -> rows.getAdapter().getCount() == 5);
		TextView noLists = (TextView) search.findViewById(R.id.searchlist_tv_nolists);
		assertEquals(View.GONE, noLists.getVisibility());
		type(search, R.id.searchlist_et_search, "zzz");
		search.findViewById(R.id.searchlist_ib_searchbtn).performClick();
		// Two rows remain even when nothing matches. So the count of 5 for a blank search means
		// three lists, and "alerts" giving 3 earlier means one list.
		waitFor("no lists", () -> rows.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, noLists.getVisibility());
		assertEquals(app.getString(R.string.searchlistactivity_no_lists_x, "zzz"), noLists.getText().toString());
	}

	@Test
	public void aListReadFromAQrCodeIsSubscribed() {
		gcmRegistered();
		screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		screen.findViewById(R.id.subscribe_bb_qr).performClick();
		SubscribeQRActivity qr = next(SubscribeQRActivity.class);
		Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
		// The QR screen hands the scan to an outside scanner by this action. The test answers in
		// the scanner's place, with SCAN_RESULT holding the listname.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "weather"));
		// A scanned name finishes the QR screen at once. handBack then passes the name to the
		// subscription screen, which subscribes to weather, list L2.
		assertTrue(qr.isFinishing());
		handBack(qr);
		assertSubscribed("weather", "L2");
	}
}
