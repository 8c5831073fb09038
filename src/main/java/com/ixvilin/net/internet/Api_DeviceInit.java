package com.ixvilin.net.internet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.ixvilin.net.Globals;
import com.ixvilin.net.R;
import com.ixvilin.net.utils.GPSLocation;
import com.ixvilin.net.utils.JSONUtils;
import com.ixvilin.net.utils.Mylog;
import com.ixvilin.net.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Execute and response from the device/init API
 */
public class Api_DeviceInit extends ApiResponse {
	private static String        	LOG = "Api_DeviceInit";
	/**
	 * Long.MIN_VALUE (never logged, or the last login failed) is so far back that needLogin()
	 * always answers true, however long the device has been up.
	 */
	private static long            	lastMSLogged = Long.MIN_VALUE;
	/**
	 * Mixed between "ANDROID" and the GCM registration id to build the "hash" parameter, so
	 * changing it changes every hash sent to device/init.
	 */
	private static String			hashMV = "HASH_SALT_PLACEHOLDER";

	/*
	 * Class for SHA_1 encondig of a string. This is used to calculate the correct "hash" in device/init execution
	 */
	 public static class AeSimpleSHA1 {
		 /**
		  * Writes each byte as two lowercase hex characters, high nibble first: byte 0x3F gives
		  * "3f", and a 20-byte SHA-1 digest gives 40 characters.
		  */
		 private static String convertToHex(byte[] data) { 
			 StringBuilder buf = new StringBuilder();
			 for (byte b : data) { 
				 int halfbyte = (b >>> 4) & 0x0F;
				 int two_halfs = 0;
				 do { 
					 // Nibble values 10 to 15 become 'a' to 'f'.
					 buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
					 halfbyte = b & 0x0F;
				 } while(two_halfs++ < 1); 
			 } 
			 return buf.toString(); 
		 } 
		 public static String SHA1(String text) { 
			 MessageDigest md;
			 byte[] sha1hash = new byte[40]; 
			 String result = "";
			 try {
				 md = MessageDigest.getInstance("SHA-1");
				 md.update(text.getBytes(), 0, text.length()); sha1hash = md.digest(); 
				 result = convertToHex(sha1hash);
			 } catch (NoSuchAlgorithmException e) {
				 e.printStackTrace();
			 }
			
			 // Returns "" when SHA-1 is not available.
			 return result; 
			 
		 } 
	 }	
	
	/*
	 * Get google accounts from application.
	 * 
	 * @return and array of AccountManager Accounts objects
	 */
	public static Account[] getGoogleAccounts() {
	        // Returns only accounts of type "com.google", so the array is empty when the device
	        // has none.
	        AccountManager manager = AccountManager.get(Globals.getInstance().getApplicationContext());
	        return manager.getAccountsByType("com.google");
	}
	
	/*
	 * After JSON obtained, check result and save values to variables if there were no errors
	 * 
	 * @return resut calculated
	 */
	protected Boolean decodeJSONValue(JSONObject json) {
		// The session and iddevice are stored only when the base decode succeeded.
		Boolean  result = super.decodeJSONValue(json);
		if (result) {
			
			String session = JSONUtils.optString(json, "session");
			String iddevice = JSONUtils.optString(json, "iddevice");
			Globals.getInstance().setDeviceAPIValues(iddevice, session);
		}

		return result;
	}

	/*
	 * Stores the login time on success and marks the device as registered on the server.
	 */
	@Override
	protected void doFinalizedExecuteThread(Boolean result) {
		if (result) {
			// A response that was received but carries an error number resets the login time, so
			// needLogin() returns true on the next check.
			if (getErrorNum() == 0) {
				// Holds a System.nanoTime() reading, which needLogin() compares against.
				lastMSLogged = System.nanoTime(); 
				if (GCMRegistrar.isRegistered(Globals.getInstance().getApplicationContext())) {
					GCMRegistrar.setRegisteredOnServer(Globals.getInstance().getApplicationContext(), true);
				}
			} else {
				lastMSLogged = Long.MIN_VALUE;
			}
		} else {
			lastMSLogged = Long.MIN_VALUE;
		}

		super.doFinalizedExecuteThread(result);
	}

	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_DeviceInit (OnExecuted onExecuted, 
						   Context contextWaitProgress, 
						   long miliSecondsWaitBeforeProcessing ) {
		Mylog.i(LOG, "Start Api_DeviceInit");
		setOnExecuted(onExecuted);
		milisecondsWaitBeforeProcessHttp = miliSecondsWaitBeforeProcessing;
		
		/*
		 * Do https calls if the GCMRegistrar.isRegistered
		 */
		if (GCMRegistrar.isRegistered(Globals.getInstance().getApplicationContext())) {
			String url = API_BASE_URL + "device/init";

			Location l = GPSLocation.getLastKnownLocation(Globals.getInstance().getApplicationContext());
			
			HttpFields flds = new HttpFields();
			flds.addParam("devicetype", ANDROID);
			flds.addParam("uuid", GCMRegistrar.getRegistrationId(Globals.getInstance().getApplicationContext()));
			
			// SHA-1 hex of "ANDROID" + hashMV + registration id. The prefix must match the
			// "devicetype" value sent above.
			String hash = AeSimpleSHA1.SHA1(ANDROID+hashMV+GCMRegistrar.getRegistrationId(Globals.getInstance().getApplicationContext()));
			
			flds.addParam("hash", hash);
			flds.addParam("appver", String.valueOf(Util.getBuild(Globals.getInstance().getApplicationContext())));
			// The "iosver" key carries the Android SDK level.
			flds.addParam("iosver", String.valueOf(Build.VERSION.SDK_INT ));
			flds.addParam("country", Locale.getDefault().getCountry());
			flds.addParam("language", Locale.getDefault().getLanguage());
			flds.addParam("unread", String.valueOf(Globals.getInstance().getIxvilinDB().getPendingReadWarnappsCount()));
			// Sends the same build number as "appver".
			flds.addParam("appbuild", Integer.toString(Util.getBuild(Globals.getInstance().getApplicationContext())));
			flds.addParam("iosrelease", Build.VERSION.RELEASE);
			// Sends "" until an iddevice has been saved in the preferences.
			flds.addParam("iddevice", Globals.getInstance().getPreferences().getString("iddevice", ""));
			// lat and lon are left out when there is no last known location.
			if (l != null){
				flds.addParam("lat", Double.toString(l.getLatitude()));
				flds.addParam("lon", Double.toString(l.getLongitude()));
			}
			
			
			Account[] accounts = getGoogleAccounts();
			String email = "";
			// Joins account names with ";", for example "first;second". It stays "" when there are
			// no accounts.
			for(Account ac : accounts){
				email += new StringBuilder((TextUtils.isEmpty(email) ? "" : (";"))).append(ac.name).toString();
			}
			// A saved "email" preference takes precedence over the account list.
			flds.addParam("email", Globals.getInstance().getPreferences().getString("email", email));
			flds.addParam("alias", Globals.getInstance().getPreferences().getString("display_name", ""));
			
			
			if (contextWaitProgress != null) {
				doHttpPost(url, 
						   flds, 
						   contextWaitProgress, 
						   contextWaitProgress.getString(R.string.progressdialog_title), contextWaitProgress.getString(R.string.login_sendingdata_message));
			} else {
				doHttpPost(url, flds);
			}
		} else {
			// Error: GCMRegistrar is not registered

			// Like an HTTP Response but filled with the error message
			ApiResponse r = new ApiResponse();
			r.setErrorText(Globals.getInstance().getApplicationContext().getString(R.string.error_internet_gcmregistrar_notregistered));
			// onExecuted may be null.
			if (onExecuted != null) {
				onExecuted.onExecuted(r, false);
			}
		}
		
	}
	
	/*
	 * Check if needed to login
	 */
	public static Boolean needLogin() {
		// 10L * 60 * 1000000000 = 600,000,000,000 ns, which is 10 minutes. The L keeps the product
		// in long, because it overflows int. A negative difference also counts as needing login.
		long diff = System.nanoTime() - lastMSLogged;
		return !(diff >= 0 && diff <= (10L * 60 * 1000000000));
	}
	
	/*
	 * Check if is logged. If needed, relogin. Returns in onExecuted() delegate if is in login state or not
	 */
	public static void checkLogged(	OnExecuted onExecuted, 
									long miliSecondsWaitBeforeProcessing) {
		if (needLogin()) {
			Mylog.i(LOG, "Need login YES");
			// The constructor starts the request itself, so the instance does not need to be kept.
			new Api_DeviceInit(onExecuted, null, miliSecondsWaitBeforeProcessing);
		} else {
			Mylog.i(LOG, "Need login NO");
			if (onExecuted != null) {
				// The response passed here is null, so callbacks must accept a null apiResponse.
				onExecuted.onExecuted(null, true);
			}
		}
	}
}
