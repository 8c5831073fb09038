package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.R;
import com.ixvilin.net.data.Ixvilin;

/*
 * Execute and response from the device/notifyread/:idwarnapp/:session API
 */
public class Api_NotifyIxvilinRead extends ApiResponse {

	@Override
	protected void doFinalizedExecuteThread(Boolean result) {
		// The base class finalizes before anything here runs.
		super.doFinalizedExecuteThread(result);
		if (result) {
			getErrorNum();
		}
		
	}

	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_NotifyIxvilinRead (	OnExecuted onExecuted, 
									Ixvilin ixvilin, 
									Context contextWaitProgress) {
		setOnExecuted(onExecuted);

		String url = API_BASE_URL;
		// ixvilin must not be null. Its id is sent as a decimal string.
		url = url + "device/notifyread/"+urlEncode(Long.toString(ixvilin.getIdwarnapp()))+"/"+SESSION_VALUE;
	
		if (contextWaitProgress != null) {
			doHttpGet(	url, 
					contextWaitProgress, 
					contextWaitProgress.getString(R.string.progressdialog_title), 
					contextWaitProgress.getString(R.string.getlist_sendingdata_message));
		} else {
			doHttpGet(url);
		}

	}

	/*
	 * Simple run object without context needed.
	 */
	public static void doNotify(Ixvilin ixvilin){
		// Uses an empty callback and no context, so no progress dialog is shown and the result is
		// ignored.
		new Api_NotifyIxvilinRead(	new OnExecuted(){
			@Override
			public void onExecuted(ApiResponse apiResponse,	Boolean result) {
			}
		},
		ixvilin,
		null);
	}
}
