package com.ixvilin.net.internet;

import android.content.Context;
import android.text.TextUtils;

import com.ixvilin.net.Globals;
import com.ixvilin.net.R;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.utils.Mylog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/*
 * Execute and response from the list/get/:idlist API
 */
public class Api_GetList extends ApiResponse {

	private final static String        LOG = "GetList";

	/*
	 * Private instance and can be accessed by using getters
	 */
	private ListFromAPI 			list = new ListFromAPI();

	/*
	 * Reset class instance
	 */
	@Override
	protected void clear() {
		super.clear();
		// Starts each decode from an empty ListFromAPI.
		list = new ListFromAPI();
	}
	
	/*
	 * After JSON obtained, check result and save values to variables if there were no errors
	 * 
	 * @return resut calculated
	 */
	@Override
	protected Boolean decodeJSONValue(JSONObject json) {
		Boolean r = super.decodeJSONValue(json);
		// The list is replaced even when the base decode failed. An invalid list forces the result
		// to false.
		list = List.newList(json);
		if (!List.Valid(list)) {
			r = false;
		}

		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		return r;
	}

	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_GetList ( OnExecuted onExecuted, 
						 final String idlist, 
						 final Boolean save,
						 Context contextWaitProgress) {
		doLog = true;
		doLog("Api_GetList(idlist="+idlist+")");
		
		// For a null or empty idlist, onExecuted is not registered, no request is made, and false
		// is reported at once.
		if (TextUtils.isEmpty(idlist)){
			if(onExecuted!=null) {
				onExecuted.onExecuted(this, false);
			}
		} else {
			setOnExecuted(onExecuted);
			
			// Saved into DB on onBackgroundFinalizing()
			if (save) {
				setOnBackgroundFinalizing(new OnBackgroundFinalizing() {
					@Override
					public void onBackgroundFinalizing(ApiResponse apiResponse, Boolean result) {
						if (result) {
							// Saved only on a true result, during background finalizing.
							Globals.getInstance().getIxvilinDB().saveListFromAPI(list, false);
						}
					}
				});
			}

			String url = API_BASE_URL;
			// UTF-8 is a charset every Java platform must support, so encode does not throw here.
			try {
				url=url + "list/get/"+URLEncoder.encode(idlist, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (contextWaitProgress != null) {
				doHttpGet(	url, 
						contextWaitProgress, 
						contextWaitProgress.getString(R.string.progressdialog_title), 
						contextWaitProgress.getString(R.string.getlist_sendingdata_message));
			} else {
				doHttpGet(url);
			}
		}
	}

	public ListFromAPI getList() {
		return list;
	}

}
