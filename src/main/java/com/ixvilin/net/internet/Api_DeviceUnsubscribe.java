package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.R;
import com.ixvilin.net.data.List;
import com.ixvilin.net.utils.Mylog;

import org.json.JSONArray;

/*
 * Execute and response from the device/unsubscribe/:idlist/:session API
 */
public class Api_DeviceUnsubscribe extends ApiResponse {
	private static final String				LOG = "Api_DeviceUnsubscribe";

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
		Boolean r = super.decodeJSONListValue(jsonArray);
		
		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		return r;
	}
	
	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_DeviceUnsubscribe (	OnExecuted onExecuted, 
			 						String idlist, 
			 						Context contextWaitProgress) {
		idList = idlist;
		setOnExecuted(onExecuted);
		
		// "." is never sent to the server; success is reported at once from the constructor.
		// idlist must not be null.
		if (idlist.equalsIgnoreCase(List.IDLIST_NOLIST)) {
			if (onExecuted != null) {
				onExecuted.onExecuted(this, true);
			}
		} else {
			String url = API_BASE_URL;
			url = url + "device/unsubscribe/"+urlEncode(idlist)+"/"+SESSION_VALUE;
	
			if (contextWaitProgress != null) {
				doHttpGet(	url, 
							contextWaitProgress, 
							contextWaitProgress.getString(R.string.progressdialog_title), 
							contextWaitProgress.getString(R.string.deviceunsubscribe_sendingdata_message));
			} else {
				doHttpGet(url);
			}
		}
	}

	/*
	 * Return instance variables
	 */
	public String getIdList() {
		return idList;
	}
}
