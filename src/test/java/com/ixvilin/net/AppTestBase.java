/*
 * Base class for Robolectric tests that drive the app against a local ApiServer. Before each test
 * it resets the static fields that outlive a test in one JVM, then starts the server from the
 * example JSON on the port in API_BASE_URL; after the test it stops the server. Helpers run the
 * main looper and started services until a condition holds, bring the app to a registered and
 * logged-in state, simulate a pull gesture, read dialogs and call the server directly.
 */
package com.ixvilin.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;


import com.ixvilin.net.gcm.GCMIntentService;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_DeviceInit;
import com.ixvilin.net.internet.Api_DeviceSubscribedLists;
import com.ixvilin.net.internet.Api_GetLists;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/**
 * Starts the replacement API server from its example data for each test, on the port of the
 * ixvilin.api.url setting, and clears the app's process-wide state that a new process would not
 * have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected ApiServer server;

	@Before
	public void startServerAndNewProcess() throws Exception {
		// Clearing instance makes Globals.getInstance build a new object, as it would in a new
		// process.
		setStatic(Globals.class, "instance", null);
		// Long.MIN_VALUE is the earliest time a long can hold.
		setStatic(Api_DeviceInit.class, "lastMSLogged", Long.MIN_VALUE);
		setStatic(Api_DeviceSubscribedLists.class, "lastMSDeviceSubscribedLists", Long.MIN_VALUE);
		((ArrayList<?>) getStatic(Api_GetLists.class, "cache")).clear();
		((ArrayList<?>) getStatic(ApiResponse.class, "activeExecutes")).clear();
		((ArrayList<?>) getStatic(ApiResponse.class, "pendingExecutes")).clear();
		app = RuntimeEnvironment.getApplication();
		server = new ApiServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/java/apiserver/example-data.json")), "UTF-8")));
		// URL.getPort gives -1 when the URL has no port, so API_BASE_URL must name one.
		server.start(new URL(ApiResponse.API_BASE_URL).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, so work on background threads can finish while this
		// loop sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the main-thread callbacks posted so far, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the services the app started, as the host would: here only the GCM intent service. */
	protected void runStartedServices() {
		Intent i;
		// Services started while one is running are queued too, so the loop keeps going until the
		// queue is empty.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
	}

	/** Starts the app, which registers with GCM and logs in. */
	protected IxviLin registered() {
		IxviLin main = Robolectric.buildActivity(IxviLin.class).setup().get();
		// Every started activity is removed from the queue, so a later getNextStartedActivity sees
		// only what the test itself opens.
		while (shadowOf(app).getNextStartedActivity() != null)
			; // the registration screen that a first start opens
		// The GCM registration intent reaches GCMIntentService only here.
		runStartedServices();
		waitFor("login", () -> GCMRegistrar.isRegisteredOnServer(app));
		waitFor("the lists refreshed after login", () -> !Api_DeviceSubscribedLists.needUpdateSubscribedLists());
		// A last idle lets the UI take in the refreshed lists before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The device registered with GCM, and not yet logged in. */
	protected void gcmRegistered() {
		Globals.getInstance().initApplicationContext(app);
		GCMRegistrar.register(app);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		// Does not wait for login; it stops once GCM has given a registration id.
		waitFor("GCM registration", () -> GCMRegistrar.isRegistered(app));
	}

	/** Pulls the list down and lets it go, as a finger would. */
	protected static void pullToRefresh(View list) {
		long t = SystemClock.uptimeMillis();
		// DOWN at y 10, then thirty MOVE steps of 30 px each, down to y 900, each 10 ms after the
		// one before, then UP 10 ms after the last.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y <= 900; y += 30)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	/** The dialog shown last, once it is showing and is not a progress dialog. */
	protected AlertDialog dialog() {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Calls the API server as another device would. */
	protected JSONObject call(String path, String form) throws Exception {
		// Without a form it sends a GET; setDoOutput makes HttpURLConnection send the form as a
		// POST.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiResponse.API_BASE_URL + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			os.write(form.getBytes("UTF-8"));
			os.close();
		}
		// The whole response body must be one JSON object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * Writes a private static field through reflection; setAccessible gets past the private
	 * modifier.
	 */
	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
