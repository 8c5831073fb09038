package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.R;
import com.ixvilin.net.utils.Mylog;

import org.json.JSONArray;

/*
 * Execute and response from the device/subscribe/:idlist/:session API
 */
public class Api_DeviceSubscribe extends ApiResponse {
	private final static String        LOG = "Api_DeviceSubscribe";

	/*
	 * Private instance and can be accessed by using getters
	 */
	private String idList = "";

	/*
	 * After JSON obtained, check result and save values to variables if there were no errors
	 * 
	 * @return resut calculated
	 */
	@Override
	protected Boolean decodeJSONListValue(JSONArray jsonArray) {
		// Only the base result is used; nothing is stored from the list.
		Boolean r = super.decodeJSONListValue(jsonArray);
		
		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		return r;
	}
	
	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_DeviceSubscribe (OnExecuted onExecuted, 
			 			 		String idlist, 
			 			 		String username, 
						 		String useremail, 
						 		String listpassword, 
							 	Context contextWaitProgress) {
		// Kept so the callback can tell which list this response belongs to.
		idList = idlist;
		setOnExecuted(onExecuted);

		String url =  API_BASE_URL;
		// idlist is URL-encoded because it is a path segment. {SESSION} is left as literal text in
		// the URL.
		url = url + "device/subscribe/"+urlEncode(idlist)+"/"+SESSION_VALUE;

		HttpFields httpFields = new HttpFields();
		httpFields.addParam("user_email", useremail);
		httpFields.addParam("user_name", username);
		httpFields.addParam("list_password", listpassword);
		
		if (contextWaitProgress != null) {
			doHttpPost(	url, 
						httpFields, 
						contextWaitProgress,  
						contextWaitProgress.getString(R.string.progressdialog_title), 
						contextWaitProgress.getString(R.string.devicesubscribe_sendingdata_message));
		} else {
			doHttpPost(url, httpFields);
		}
	}

	/*
	 * Return instance variables
	 */
	public String getIdList() {
		return idList;
	}
}
