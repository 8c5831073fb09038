/*
 * Tests how ApiResponse handles results and failures. decoded() builds a response from a JSON body
 * without any network call. The other tests go through the server: an expired session leads to a
 * new login and a repeated call; a stopped server is reported as no response; and a failed login
 * is tried again on the next check. The last test checks that a POST is not answered with the
 * result of a still-running GET to the same URL. It reads ApiResponse's private static
 * activeExecutes and pendingExecutes lists to know when each call has started.
 */
package com.ixvilin.net.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixvilin.net.AppTestBase;
import com.ixvilin.net.Globals;
import com.ixvilin.net.IxviLin;
import com.ixvilin.net.ListViewLists;
import com.ixvilin.net.R;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ApiResponseTest extends AppTestBase {

	private ApiResponse decoded(String json) throws Exception {
		ApiResponse r = new ApiResponse();
		r.decodeJSONResponse(new JSONObject(json));
		return r;
	}

	@Test
	public void aCallWithAnExpiredSessionLogsInAgainAndIsRepeated() throws Exception {
		IxviLin main = registered();
		call("device/subscribe/L1/" + Globals.getInstance().getAPISession(), "list_password=");
		// Only the session is replaced, with one the server never issued, so the next call that
		// needs a session is refused until the app logs in again.
		Globals.getInstance().setDeviceAPIValues(Globals.getInstance().getIdDevice(), "expired");

		ListViewLists lists = (ListViewLists) main.findViewById(R.id.wamain_lvheaderlists);
		pullToRefresh(lists);
		ListView lv = lists.getRefreshableView();
		// The list only fills if the refused call was repeated after a new login, and by then the
		// stored session is no longer "expired".
		waitFor("the repeated call", () -> lv.getAdapter().getCount() == 4);
		assertNotEquals("expired", Globals.getInstance().getAPISession());
	}

	@Test
	public void errorResultsHaveTheirTexts() throws Exception {
		Globals.getInstance().initApplicationContext(app);
		// A response that was never decoded counts as no response.
		assertEquals(app.getString(R.string.error_internet_noresponse), new ApiResponse().getErrorMessage());
		// Result 50 has its own app-version text, and codes 2001, 2002 and 2011 map to string
		// resources. Any other code shows as "(ERR code)" plus the server's error text; 3000 with
		// "busy" gives "(ERR 3000) busy".
		assertEquals(app.getString(R.string.error_internet_invalidappversion), decoded("{\"result\":50,\"ts\":1}").getErrorMessage());
		assertEquals(app.getString(R.string.apierror_2001), decoded("{\"result\":2001,\"ts\":1}").getErrorMessage());
		assertEquals(app.getString(R.string.apierror_2002), decoded("{\"result\":2002,\"ts\":1}").getErrorMessage());
		assertEquals(app.getString(R.string.apierror_2011), decoded("{\"result\":2011,\"ts\":1}").getErrorMessage());
		assertEquals("(ERR 3000) busy", decoded("{\"result\":3000,\"error\":\"busy\",\"ts\":1}").getErrorMessage());
	}

	@Test
	public void anAppErrorIsShownAndTheCallFails() throws Exception {
		Globals.getInstance().initApplicationContext(app);
		ApiResponse r = decoded("{\"result\":7,\"error\":\"bad call\",\"ts\":1}");
		Boolean[] result = { null };
		r.setOnExecuted((response, ok) -> result[0] = ok);
		// Result 7 is toasted with the prefix IXVILIN ERROR, and the callback is told false.
		r.doFinalizedExecuteThread(true);
		assertEquals("IXVILIN ERROR: (ERR 7) bad call", ShadowToast.getTextOfLatestToast());
		assertFalse(result[0]);
	}

	@Test
	public void noResponseIsShownAndTheCallFails() throws Exception {
		Globals.getInstance().initApplicationContext(app);
		server.stop();
		Boolean[] result = { null };
		// Constructing Api_GetLists starts the call. With the server stopped, it ends with false
		// and the no-response toast.
		new Api_GetLists((response, ok) -> result[0] = ok, "news", null);
		waitFor("the failure", () -> result[0] != null);
		assertFalse(result[0]);
		assertEquals(app.getString(R.string.error_internet_noresponse), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedLoginIsTriedAgainOnTheNextCall() throws Exception {
		gcmRegistered();
		server.stop();
		Boolean[] logged = { null };
		Api_DeviceInit.checkLogged((response, ok) -> logged[0] = ok, 0);
		waitFor("the failed login", () -> logged[0] != null);
		assertFalse(logged[0]);

		// The server restarts on the port of API_BASE_URL, and the second check logs in: the
		// earlier failure does not stop later attempts.
		server.start(new URL(ApiResponse.API_BASE_URL).getPort());
		logged[0] = null;
		Api_DeviceInit.checkLogged((response, ok) -> logged[0] = ok, 0);
		waitFor("the login", () -> logged[0] != null);
		assertTrue(logged[0]);
		assertNotEquals("", Globals.getInstance().getAPISession());
	}

	@Test
	public void aPostIsNotAnsweredWithARunningGetToTheSameUrl() throws Exception {
		registered();
		// The POST may be counted in either list, so the test later sums their sizes to know it
		// has started.
		ArrayList<?> active = (ArrayList<?>) getStatic(ApiResponse.class, "activeExecutes");
		ArrayList<?> pending = (ArrayList<?>) getStatic(ApiResponse.class, "pendingExecutes");
		String url = ApiResponse.API_BASE_URL + "device/subscribe/L3/" + Globals.getInstance().getAPISession();
		Boolean[] subscribed = { null };
		// Waits for the calls begun by registered() to end, so that only this test's calls are
		// counted.
		waitFor("the refresh done", active::isEmpty);
		synchronized (server) { // the server answers nothing until the POST has started too
			new ApiResponse().doHttpGet(url);
			waitFor("the GET running", () -> active.size() == 1);
			ApiResponse post = new ApiResponse();
			post.setOnExecuted((response, ok) -> subscribed[0] = ok);
			HttpFields password = new HttpFields();
			password.addParam("list_password", "secret");
			post.doHttpPost(url, password);
			waitFor("the POST started", () -> active.size() + pending.size() == 2);
		}
		waitFor("the POST answered", () -> subscribed[0] != null);
		// true means the POST got its own answer: the password reached the server and L3 is
		// subscribed, which a reply to the GET would not show.
		assertTrue(subscribed[0]);
		assertTrue(server.device(Globals.getInstance().getIdDevice()).lists.contains("L3"));
	}
}
