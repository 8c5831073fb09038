package com.ixvilin.net.internet;

import android.content.Context;
import android.text.TextUtils;

import com.ixvilin.net.Globals;
import com.ixvilin.net.R;
import com.ixvilin.net.data.Ixvilin;
import com.ixvilin.net.utils.Mylog;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Execute and response from the warnapps/list/:idlist_encripted/:session API
 */
public class Api_GetWarnapps extends ApiResponse {
	private static final String 				LOG = "Api_GetWarnapps";

	/*
	 * Private instance and can be accessed by using getters
	 */
	private ArrayList<Ixvilin>	warnapps = new ArrayList<Ixvilin>();
	private String 				idList = "";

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
		ArrayList<String> ids = new ArrayList<String>();
		// ids[0] binds the "(idlist=?)" placeholder; the ixvilin ids follow it.
		ids.add(idList);
		
		Boolean r = super.decodeJSONListValue(jsonArray);
		
		if (r) {

			// enable() is in the finally block, so the database is re-enabled even if parsing or
			// saving throws.
			Globals.getInstance().getIxvilinDB().disable();
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					Boolean dosave=false;
					try {
						Ixvilin w = Ixvilin.ixvilinFromJSON(jsonArray.getJSONObject(i));
						Ixvilin savedwarnapp = Globals.getInstance().getIxvilinDB().getIxvilinByIdIxvilin(w.getIdwarnapp());

						if (savedwarnapp != null) {
							// Keeps the local read state rather than the server's.
							w.setRead(savedwarnapp.getRead());
							w.setReadtime(savedwarnapp.getReadtime());
							dosave = !savedwarnapp.equalsWithJSONIxvilin(w);
						} else {
							dosave = true;
							// A ixvilin seen for the first time is stored as already read, at the
							// current time.
							w.setRead(true);
							w.setReadtime(new Timestamp(System.currentTimeMillis()));
						}
						warnapps.add(w);
						ids.add(Long.toString(w.getIdwarnapp()));
						if(dosave) {
							Globals.getInstance().getIxvilinDB().saveIxvilin(w);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Mylog.e(LOG, e.getMessage());
						r = false;
					}
				}

				/*
				 * Delete local warnapps of the list that were not returned, only when every element
				 * parsed, since a failed one's id is not in the list
				 */
				if (r && TextUtils.isEmpty(idList) == false) {
					String where = "(idlist=?)";
					// For n ids there are n-1 id placeholders. ids = [list, 5, 9] gives
					// "(idlist=?) AND ((idwarnapp NOT IN (?,?)))" with 3 arguments. With no
					// warnapps returned, every row of the list is deleted.
					if (ids.size() > 1) {
						String qm = "?";
						for (int i=2; i<ids.size(); i++) {
							qm += ",?"; 
						}
						where += " AND ((idwarnapp NOT IN ("+qm+")))";
					}
					Globals.getInstance().getIxvilinDB().getDatabase().delete("warnapps", where, ids.toArray(new String[0]));
				}
			
			} finally {
				
				Globals.getInstance().getIxvilinDB().enable();
			}
		}

		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		return r;
	}

	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_GetWarnapps (	OnExecuted onExecuted, 
								String idList, 
							 	Context contextWaitProgress) {
		setOnExecuted(onExecuted);
		this.idList = idList;

		String url = API_BASE_URL;
		// idList must not be null; it is URL-encoded as a path segment.
		url = url + "warnapps/list/"+urlEncode(idList)+"/"+SESSION_VALUE;
		
		if (contextWaitProgress != null) {
			doHttpGet(	url, 
						contextWaitProgress, 
						contextWaitProgress.getString(R.string.progressdialog_title), 
						contextWaitProgress.getString(R.string.getwarnapps_sendingdata_message));
		} else {
			doHttpGet(url);
		}
	}

	/*
	 * Return instance variables
	 */
	public ArrayList<Ixvilin> getWarnapps() {
		return warnapps;
	}

	public String getIdList() {
		return idList;
	}
}
