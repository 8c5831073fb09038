/*
 * Collects an email and a display alias to register the device with the server, prefilling both
 * from saved preferences or, for the email, from the first Google account on the device. onCreate
 * seeds the fields and writes these defaults back to preferences. The register button runs
 * attemptRegister, which validates the input, stores it under "email" and "display_name" and sends
 * an Api_DeviceInit request; its callback closes the screen on success or shows the server's
 * error.
 */
package com.ixvilin.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_DeviceInit;
import com.ixvilin.net.utils.MessageDialog;
import com.ixvilin.net.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterDeviceActivity extends Activity {
	/**
	 * Kept so the anonymous listeners can reach the activity, since this inside them refers to the
	 * listener.
	 */
	private RegisterDeviceActivity activity = this;
	
	private EditText etEmail = null;
	private EditText etAlias = null;
	private View bbRegisterDevice = null;
	
	private String sEmail = null, sAlias = null;
    
    /**
     * Looks up accounts of type "com.google" through the application context; the array can be
     * empty, which onCreate checks before taking the first entry.
     */
    public static Account[] getGoogleAccounts() {
        AccountManager accountManager = AccountManager.get(Globals.getInstance().getApplicationContext());
        return accountManager.getAccountsByType("com.google");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerdevice);
		
		etEmail = (EditText)findViewById(R.id.registerdevice_et_email);
		etAlias = (EditText)findViewById(R.id.registerdevice_et_alias);
		bbRegisterDevice = findViewById(R.id.registerdevice_bb_register);
		
		sEmail =Globals.getInstance().getPreferences().getString("email", "");
		sAlias =Globals.getInstance().getPreferences().getString("display_name", Util.getDeviceUsername());
		if (TextUtils.isEmpty(sEmail)) {
			Account[] accounts = getGoogleAccounts();
			if (accounts.length > 0) {
				sEmail = accounts[0].name;
			}
		}
		// Persisting here means the preferences hold the prefilled defaults even if the user
		// leaves without registering.
		Globals.getInstance().getPreferences()
			.edit()
			.putString("email", sEmail)
			.putString("display_name", sAlias)
			.commit();
		etEmail.setText(sEmail);
		etAlias.setText(sAlias);
		
		bbRegisterDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});
	}
	
	
	public boolean isEmailValid(String email) {
		String sExpression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25})+";
	    CharSequence inputStr = email.trim();
	    Pattern pattern = Pattern.compile(sExpression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    return (matcher.matches());	    
	}
	
	public void attemptRegister() {
		etEmail.setError(null);
		etAlias.setError(null);
		
		sEmail = etEmail.getText().toString();
		sAlias = etAlias.getText().toString();
		
		boolean cancel = false;
		View focusView = null;
		
		// Check for a valid alias and email address.
		if (TextUtils.isEmpty(sAlias.trim()) || sAlias.length()<3) {
			etAlias.setError(getString(R.string.registerdevice_error_invalid_alias));
			focusView = etAlias;
			cancel = true;
		} else if (!isEmailValid(sEmail)) {
			etEmail.setError(getString(R.string.registerdevice_error_invalid_email));
			focusView = etEmail;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; don't attempt to register and focus the
			// form field with an error.
			focusView.requestFocus();
		} else { // Save the entered data and register the device.
			// The values are stored before the request is sent, so preferences change even when
			// registration then fails.
			Globals.getInstance().getPreferences()
				.edit()
				.putString("email", sEmail)
				.putString("display_name", sAlias)
				.commit();		
			new Api_DeviceInit(new ApiResponse.OnExecuted() {
					@Override
					public void onExecuted(ApiResponse r, Boolean bresult) {
						if (bresult) {
							// Register Device OK
							activity.finish();
						} else {
							// Error
							MessageDialog.InfoMessage(activity, getString(R.string.error), r.getErrorMessage(), 0);
						}
					}
				},
				activity, 0L);
		}
	}

	@Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
}
