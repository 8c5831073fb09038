package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.R;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.utils.Mylog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Execute and response from the lists/get API
 */
public class Api_GetLists extends ApiResponse {

	private final static String        		LOG = "GetLists";
	
	/**
	 * Shared by all instances and never emptied. An entry is appended after each decode in which
	 * every list parsed, and lookup takes the first match.
	 */
	private static ArrayList<Api_GetLists_Cache> cache = new ArrayList<Api_GetLists_Cache>();
	
	/*
	 * Cache definition
	 */
	private class Api_GetLists_Cache {
		public ArrayList<ListFromAPI> 	result;
		public String					searchText;
		
		public Api_GetLists_Cache(){
			result = new ArrayList<ListFromAPI>();
		}
	}

	/*
	 * Private instance and can be accessed by using getters
	 */
	private ArrayList<ListFromAPI> 	list = new ArrayList<ListFromAPI>();
	private String					searchingText = "";

	/*
	 * Reset class instance
	 */
	@Override
	protected void clear() {
		super.clear();
	}
	
	/* 
	 * No logged user needed
	 */
	@Override
	public Boolean needLoggedUser() {
		// lists/get is called without a logged-in user.
		return false;
	}

	/*
	 * After JSON obtained, check result and save values to variables if there were no errors
	 * 
	 * @return resut calculated
	 */
	@Override
	protected Boolean decodeJSONListValue(JSONArray jsonArray) {
		Boolean r = super.decodeJSONListValue(jsonArray);
		
		if (r) {
			for (int i = 0; i < jsonArray.length(); i++) {

				try {
					ListFromAPI l = ListFromAPI.newList(jsonArray.getJSONObject(i));
					list.add(l);
				} catch (JSONException e) {
					e.printStackTrace();
					Mylog.e(LOG, e.getMessage());
					// A failed element keeps the result out of the cache below, so the search is
					// asked for again.
					r = false;
				}
			}
			//Define the local cache
			Api_GetLists_Cache c = new Api_GetLists_Cache();
			c.searchText = searchingText;
			// ArrayList.clone() is shallow: the cache gets its own list, but the ListFromAPI
			// objects are shared.
			c.result = (ArrayList<ListFromAPI>) list.clone();   
			if (r) cache.add(c);
		}

		if (!r) {
			Mylog.d(LOG, "Obtained JSON DataValue ERROR");
		}

		return r;
	}

	/*
	 * Object constructor. If contextWaitProgress is passed then with show a ProgressDialog box.
	 */
	public Api_GetLists ( OnExecuted onExecuted, 
						  String searchText, 
						  Context contextWaitProgress) {
		setOnExecuted(onExecuted);
		searchingText = searchText;
		
		String url = API_BASE_URL;
		
		Mylog.d(LOG, "DO SEARCH "+searchText);
		
		//Check if text is in cache
		Boolean found = false;
		int i = 0;
		// Matches the search text without regard to case, so "News" and "news" share one entry.
		while(found==false && cache.size()>i){
			if(cache.get(i).searchText.equalsIgnoreCase(searchText)){
				found = true;
			}
			if(!found) {
				i++;
			}
		}// END cache search
		
		if(found){
			list.clear();
			list = (ArrayList<ListFromAPI>) cache.get(i).result.clone(); // clone list from cache
			Mylog.d(LOG, "DO SEARCH FOUND IN CACHE "+searchText);
			// On a cache hit the callback runs from the constructor, and onExecuted must not be
			// null here.
			onExecuted.onExecuted(this, true);
		} else {// Not in cache, get remote datas
			try {
				String st = searchText;
				// searchText must not be null. A blank search is sent as "*", but it is cached
				// under the original text, so "" and "  " are separate entries.
				if (st.trim().length()==0) {
					st = "*";
				}
				url=url + "lists/get/"+ URLEncoder.encode(st, "UTF-8")+"/*/0/40";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	
			if (contextWaitProgress != null) {
				doHttpGet(	url, 
						contextWaitProgress, 
						contextWaitProgress.getString(R.string.progressdialog_title), 
						contextWaitProgress.getString(R.string.getlists_sendingdata_message));
			} else {
				doHttpGet(url);
			}
		}

	}

	public ArrayList<ListFromAPI> getList() {
		return list;
	}
	
	public String searchingText(){
		return searchingText;
	}
}
