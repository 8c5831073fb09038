/*
 * Relays events from the GCM service to the rest of the app as broadcasts limited to the app's own
 * package. It holds one static listener that gets each incoming message before the broadcast goes
 * out. Notification broadcasts carry one of the NOTIFICATION_ names, plus text and integer extras
 * under the EXTRA_ keys. The listener field is shared across the process, so setting it replaces
 * any earlier listener, and setting null turns off direct delivery.
 */
package com.ixvilin.net.gcm;

import android.content.Context;
import android.content.Intent;

import com.ixvilin.net.Globals;

public final class GCMUtilities {

	public static interface OnGCMMessageReceived {
		public void onGCMMessageReceived(Context context, Intent intent);
	}

	private static OnGCMMessageReceived onGCMMessageReceived = null;

    public static final String NOTIFY_GCM_REGISTER_STATE_CHANGE = "com.example.utils.gcm.GCM_REGISTER_STATE_CHANGE";
    public static final String NOTIFY_GCM_NOTIFICATION = "com.example.utils.gcm.NOTIFY_GCM_NOTIFICATION";
    public static final String NOTIFY_GCM_MESSAGE_RECEIVED = "com.example.utils.gcm.GCM_MESSAGE_RECEIVED";

    static final String NOTIFICATION_DELETED_MESSAGES = "gcm_deleted_messages";
    static final String NOTIFICATION_ERROR = "gcm_error";
    static final String NOTIFICATION_RECOVERABLE_ERROR = "gcm_recoverable_error";

    static final String EXTRA_NOTIFICATION = "gcm_notification";
    static final String EXTRA_NOTIFICATION_TEXT = "gcm_notification_text";
    static final String EXTRA_NOTIFICATION_INT = "gcm_notification_int";

    static final String SERVER_URL = "http://api.alerts.example/";
    
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "example.GCM";

    /**
     * Forwards a received GCM message to the registered listener and
     * broadcasts it.
     * 
     * @param context context of the receiving service.
     * @param theIntent intent holding the received message.
     */
    static void notifyMessageReceived(Context context, Intent theIntent) { // from GCMIntentService.onMessage

		// Sets the Globals application context only if nothing has set it yet, so the listener and
		// receivers called below find it already in place.
		if( Globals.getInstance().getApplicationContext() == null ) {
			Globals.getInstance().initApplicationContext(context.getApplicationContext());
		}

        Intent intent = new Intent(NOTIFY_GCM_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        // Copies every extra of the GCM intent onto the new intent, so receivers read the message
        // payload under the same keys.
        intent.putExtras(theIntent);

		// The listener runs synchronously on this thread, before the broadcast is sent.
		if( onGCMMessageReceived != null ) {
			onGCMMessageReceived.onGCMMessageReceived(context, intent);
		}

        context.sendBroadcast(intent);
    }

    static void notifyGCMNotification(Context context, String name, String text, int nr) {

        Intent intent = new Intent(NOTIFY_GCM_NOTIFICATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_NOTIFICATION, name);
        intent.putExtra(EXTRA_NOTIFICATION_TEXT, text);
        intent.putExtra(EXTRA_NOTIFICATION_INT, nr);

        context.sendBroadcast(intent);
    }

    static void notifyRegisterStateChanged(Context context) {

        Intent intent = new Intent(NOTIFY_GCM_REGISTER_STATE_CHANGE);
        // Carries no extras, so receivers learn only that the registration state changed.
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

	public static OnGCMMessageReceived getOnGCMMessageReceived() {
		return onGCMMessageReceived;
	}

	public static void setOnGCMMessageReceived(OnGCMMessageReceived onMessageReceived) {
		GCMUtilities.onGCMMessageReceived = onMessageReceived;
	}


}
