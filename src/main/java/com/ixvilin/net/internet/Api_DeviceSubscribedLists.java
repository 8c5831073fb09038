package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.Globals;
import com.ixvilin.net.R;
import com.ixvilin.net.data.List;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.utils.Mylog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Execute and response from the device/lists/:session API
 */
public class Api_DeviceSubscribedLists extends ApiResponse {
	private static final String				LOG = "Api_DeviceSubscribedLists"; 
	/*
	 * Private instance and can be accessed by using getters
	 */
	// Long.MIN_VALUE until the first fetch, so needUpdateSubscribedLists() answers true.
	private static long            			lastMSDeviceSubscribedLists = Long.MIN_VALUE;
	/**
	 * clear() leaves this list unchanged.
	 */
	private ArrayList<ListFromAPI> 			lists = new ArrayList<ListFromAPI>();

	/*
	 * Reset class instance
	 */
	@Override
	protected void clear() {
		super.clear();
	}
	
	/*
	 * After JSON obtained, check result and save values to variables if there were no errors
	 * 
	 * @return resut calculated
	 */
	@Override
	protected Boolean decodeJSONListValue(JSONArray jsonArray) {
		Boolean r = super.decodeJSONListValue(jsonArray);
		ArrayList<String> ids = new ArrayList<String>();
		if (r) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					ListFromAPI l = ListFromAPI.newList(jsonArray.getJSONObject(i));
					// Each list is saved as soon as it is parsed, so lists parsed before a failing
					// element stay saved.
					Globals.getInstance().getIxvilinDB().saveListFromAPI(l, false);
					lists.add(l);
					ids.add(l.getIdlist());
				} catch (JSONException e) {
					e.printStackTrace();
					Mylog.e(LOG, e.getMessage());
					// A bad element makes the whole result false, which skips the timestamp and
					// the deletion below, but the remaining elements are still parsed.
					r = false;
				}
			}
					
		}

		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		if (r) {
			lastMSDeviceSubscribedLists=System.nanoTime();
			
			/*
			 * Delete local lists that are no longer subscribed
			 */
			Boolean deleted; 
			ArrayList<List> savedlists = Globals.getInstance().getIxvilinDB().getListsByLastIxvilin();
			for (int i = 0; i<lists.size();i++) {
				deleted = false;
				// Removes from savedlists at most one entry per server list, matching the id
				// without regard to case. Whatever remains is a local list the server no longer
				// returned.
				for (int j = savedlists.size()-1; j>= 0 && !deleted;j--) {
					if (savedlists.get(j).getIdlist().equalsIgnoreCase(lists.get(i).getIdlist())) {
						deleted = true;
						savedlists.remove(j);
					}
				}
			}
			for (int j = 0; j<savedlists.size();j++) {
				// The list with id "." is never deleted here.
				if (savedlists.get(j).getIdlist().equalsIgnoreCase(List.IDLIST_NOLIST)==false) {
					Globals.getInstance().getIxvilinDB().deleteList(savedlists.get(j).getIdlist(), true);
				}
			}
		}
		
		return r;
	}
	
	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_DeviceSubscribedLists (	OnExecuted onExecuted, 
										Context contextWaitProgress) {
		setOnExecuted(onExecuted);
		
		String url = API_BASE_URL;
		url=url + "device/lists/"+SESSION_VALUE;
		
		if (contextWaitProgress != null) {
			doHttpGet(url, 
					contextWaitProgress, 
					contextWaitProgress.getString(R.string.progressdialog_title), 
					contextWaitProgress.getString(R.string.getsubscribedlists_sendingdata_message));
		} else {
			doHttpGet(url);
		}

	}

	/*
	 * Check if needed to update subscribed lists
	 */
	public static Boolean needUpdateSubscribedLists(){
		// Uses the same 10-minute window as Api_DeviceInit.needLogin().
		long diff = System.nanoTime() - lastMSDeviceSubscribedLists; 
		return !(diff >= 0 && diff <= (10L * 60 * 1000000000));
	}
	
	/*
	 * Return instance variables
	 */
	public ArrayList<ListFromAPI> getLists() {
		return lists;
	}

}
