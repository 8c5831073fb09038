/*
 * Drives the device registration form: fill() types an alias and an email and presses register,
 * and each test checks what follows. A valid form ends with the server holding the alias and email
 * under the new device id, and with a session stored. An invalid field gets an error text on the
 * field itself, and no device id is stored. An unreachable server shows its error in a dialog
 * while the form stays open.
 */
package com.ixvilin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterDeviceActivityTest extends AppTestBase {

	private RegisterDeviceActivity fill(String alias, String email) {
		RegisterDeviceActivity screen = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.registerdevice_et_alias)).setText(alias);
		((EditText) screen.findViewById(R.id.registerdevice_et_email)).setText(email);
		screen.findViewById(R.id.registerdevice_bb_register).performClick();
		return screen;
	}

	@Test
	public void registeringSavesTheSessionAndClosesTheScreen() {
		gcmRegistered();
		RegisterDeviceActivity screen = fill("Anna", "anna@example.org");
		waitFor("screen closed", screen::isFinishing);
		String iddevice = Globals.getInstance().getIdDevice();
		assertEquals("Anna", server.device(iddevice).alias);
		assertEquals("anna@example.org", server.device(iddevice).email);
		assertFalse(Globals.getInstance().getAPISession().isEmpty());
	}

	@Test
	public void aShortAliasOrABadEmailIsMarkedOnItsField() {
		gcmRegistered();
		// "An" is refused while "Anna" passes, so two letters are too short and four are enough.
		// The email is only judged in the second fill, where the alias error is gone.
		RegisterDeviceActivity screen = fill("An", "anna@example.org");
		assertEquals(screen.getString(R.string.registerdevice_error_invalid_alias),
				((EditText) screen.findViewById(R.id.registerdevice_et_alias)).getError().toString());
		screen = fill("Anna", "anna.example.org");
		assertNull(((EditText) screen.findViewById(R.id.registerdevice_et_alias)).getError());
		assertEquals(screen.getString(R.string.registerdevice_error_invalid_email),
				((EditText) screen.findViewById(R.id.registerdevice_et_email)).getError().toString());
		assertEquals("", Globals.getInstance().getIdDevice());
	}

	@Test
	public void aFailureShowsItsErrorOverTheForm() {
		gcmRegistered();
		// With the server stopped the call gets no response, so no device id or session can be
		// stored.
		server.stop();
		RegisterDeviceActivity screen = fill("Anna", "anna@example.org");
		AlertDialog d = dialog();
		assertEquals(screen.getString(R.string.error_internet_noresponse), message(d));
		assertFalse(screen.isFinishing());
		assertTrue(Globals.getInstance().getIdDevice().isEmpty());
	}
}
