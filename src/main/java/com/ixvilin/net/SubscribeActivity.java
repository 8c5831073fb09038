/*
 * Subscribes the device to a list named by typed text, a scanned QR code or a search pick.
 * doSubscribe fetches the list by name into the list field, and doSubscribeToList then uses that
 * field, first trying without credentials. A private list with any blank credential opens
 * SubscribePrivateActivity instead; its result calls doSubscribeToList again with the entered
 * values, so list must stay set between the two calls. After a successful subscription, dismissing
 * the dialog reloads the subscribed lists and closes the screen.
 */
package com.ixvilin.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvilin.net.data.ListFromAPI;
import com.ixvilin.net.internet.ApiResponse;
import com.ixvilin.net.internet.Api_DeviceSubscribe;
import com.ixvilin.net.internet.Api_GetList;
import com.ixvilin.net.internet.Api_GetWarnapps;
import com.ixvilin.net.utils.MessageDialog;

public class SubscribeActivity extends Activity {
	
	/**
	 * Request codes that onActivityResult uses to tell which child activity returned.
	 */
	private static final int QR_ACTIVITY = 1, SUBSCRIBE_PRIVATE_ACTIVITY = 2, SEARCH_ACTIVITY = 3;
	private SubscribeActivity context = this;
	private EditText etListName = null;
	/**
	 * Set by a successful doSubscribe lookup and read later by doSubscribeToList, including after
	 * the credentials screen returns.
	 */
	private ListFromAPI list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		etListName = (EditText)findViewById(R.id.subscribe_eb_listname);
		View bbSubscribe = findViewById(R.id.subscribe_btn_subscribe);
		bbSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubscribe(etListName.getText().toString());
			}
		});
		
		findViewById(R.id.subscribe_bb_qr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, SubscribeQRActivity.class);
				startActivityForResult(in, QR_ACTIVITY);
			}
		});
		findViewById(R.id.subscribe_btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, SearchListActivity.class);
				// The search screen searches this text at once; the name it returns goes back
				// through doSubscribe.
				in.putExtra(SearchListActivity.SEARCHLISTACTIVITY_SEARCH, etListName.getText().toString().trim());
				startActivityForResult(in, SEARCH_ACTIVITY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results act: QR and search results carry a list name for doSubscribe,
		// while the private screen returns credentials for the list already fetched.
		if (requestCode == QR_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				final String listname = data.getStringExtra(SubscribeQRActivity.READ_QR_LISTNAME);			
				doSubscribe(listname);
			}
		} else if (requestCode == SUBSCRIBE_PRIVATE_ACTIVITY) {
			if (resultCode == RESULT_OK) {
			    final String username = data.getStringExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_USERNAME);
			    final String useremail = data.getStringExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_EMAIL);
			    final String listpwd = data.getStringExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_PASSWORD);
			
				// Subscribe
				doSubscribeToList(username, useremail, listpwd);
			}
		} else if (requestCode == SEARCH_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				final String listname = data.getStringExtra(SearchListActivity.SEARCHLISTACTIVITY_SEARCH);			
				doSubscribe(listname);
			}
		}
	}

	private void doSubscribe(final String listname) {
		// Echoes the name into the field, so a name from a QR scan or search pick is visible.
		etListName.setText(listname);
		new Api_GetList(new ApiResponse.OnExecuted() {
						@Override
						public void onExecuted(ApiResponse r, Boolean bresult) {				
							if (bresult) {
								list = ((Api_GetList)r).getList();
								// try first without credentials
								doSubscribeToList("", "", "");
							} else {
								// A name that is not found falls back to the search screen with
								// the same text, so the user can pick a matching list.
								Intent in = new Intent(context, SearchListActivity.class);
								in.putExtra(SearchListActivity.SEARCHLISTACTIVITY_SEARCH, listname.trim());
								startActivityForResult(in, SEARCH_ACTIVITY);										
							}
						}
					}, listname.trim(), false, this);
	}
	
	private void doSubscribeToList(final String username, final String email, final String listpwd) {
		// Does nothing when the stored list fails ListFromAPI.Valid.
		if (ListFromAPI.Valid(list)) {
			// The first attempt passes "" for every credential, so public lists subscribe directly
			// while private ones always go through the credentials screen once.
			if (list.getIsPrivate() && (
						email.trim().length()==0||
						username.trim().length()==0||
						listpwd.trim().length()==0))
			{ // private list
				// Prefills the email and display name saved at device registration, or blank if
				// none were saved.
				String sEmail = Globals.getInstance().getPreferences().getString("email", "");
				String sUser = Globals.getInstance().getPreferences().getString("display_name", "");							
								 					
				Intent in = new Intent(context, SubscribePrivateActivity.class);
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_EMAIL, sEmail);
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_USERNAME, sUser);
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_PASSWORD, listpwd);
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_LIST_ALIAS, list.getAlias());
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_LISTNAME, list.getListname());
				in.putExtra(SubscribePrivateActivity.SUBSCRIBEPRIVATE_LIST_URLICON, list.getUrlSmallPhoto());
				startActivityForResult(in, SUBSCRIBE_PRIVATE_ACTIVITY);
			} else {
				new Api_DeviceSubscribe(new ApiResponse.OnExecuted() {
					@Override
					public void onExecuted(ApiResponse r, Boolean bresult) {
						if (bresult) {
							// The warnings fetch for the new list runs while the dialog shows; the
							// global info is updated only if it succeeds.
							new Api_GetWarnapps(
								new ApiResponse.OnExecuted() {
									@Override
									public void onExecuted(ApiResponse r1, Boolean bresult1) {
										if (bresult1) {
											Globals.getInstance().doUpdateGlobalWarnappsInfo();
										}
									}
								},
								((Api_DeviceSubscribe)r).getIdList(), 
								null);												
							MessageDialog.InfoMessage(context, 
												getString(R.string.congratulations), 
												getString(R.string.devicesubscribe_subscribed_list_x,list.getListname()), 
												0, new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														// Subscribed lists are reloaded only after the user
														// dismisses the congratulation, then the screen
														// closes.
														Globals.getInstance().doUpdateSubscribedLists(true);
													    finish();
													}
									});
						} else {									
							// On failure the screen stays open and shows the list name with the
							// server's error text.
							MessageDialog.InfoMessage(context, 
										getString(R.string.error), 
										getString(R.string.devicesubscribe_error_subscribing_list_x_reason_x
												,list.getListname()
												,r.getErrorMessage()), 
										0);
						}
					}
				}, list.getIdlist(), username, email, listpwd, this);
			}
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
