/*
 * Handles the GCM library's callbacks for registration, unregistration, incoming messages, deleted
 * messages and errors, logging each one and relaying it through GCMUtilities as a broadcast to the
 * app's own package. Registration and unregistration send the same state-change broadcast, and the
 * registration id is not passed on. Messages go through the listener-and-broadcast path. Deleted
 * messages and errors become one notification broadcast, tagged with a name, a text and a number.
 */
package com.ixvilin.net.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixvilin.net.utils.Mylog;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super(GCMUtilities.SENDER_ID);
		Mylog.d(TAG, "GCMIntentService CREATE");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Mylog.d(TAG, "Device registered: regId = " + regId);
		GCMUtilities.notifyRegisterStateChanged(context);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Mylog.d(TAG, "Device unregistered");
		GCMUtilities.notifyRegisterStateChanged(context);
	}

	
	
	@Override
	protected void onMessage(Context context, Intent gcmIntent) {
		Mylog.i(TAG, "Received message");
		
		GCMUtilities.notifyMessageReceived(context, gcmIntent);
		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Mylog.d(TAG, "Received deleted messages notification");
		// The count of deleted messages goes in the integer extra, and the text is empty.
		GCMUtilities.notifyGCMNotification(context, GCMUtilities.NOTIFICATION_DELETED_MESSAGES, "", total);
	}

	@Override
	public void onError(Context context, String errorId) {
		Mylog.d(TAG, "Received error: " + errorId);
		GCMUtilities.notifyGCMNotification(context, GCMUtilities.NOTIFICATION_ERROR, errorId, 0);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Mylog.d(TAG, "Received recoverable error: " + errorId);
		GCMUtilities.notifyGCMNotification(context, GCMUtilities.NOTIFICATION_RECOVERABLE_ERROR, errorId, 0);
		// Sends the broadcast first, then leaves the return value to the base class.
		return super.onRecoverableError(context, errorId);
	}

}
