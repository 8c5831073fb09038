/*
 * Gives the GCM library's broadcast receiver the service class name, so the intents it receives
 * are handed to GCMIntentService.
 */
package com.ixvilin.net.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.ixvilin.net.utils.Mylog;

public class GCMReceiver extends GCMBroadcastReceiver {
    private static final String TAG = "GCMReceiver";


	@Override
	protected String getGCMIntentServiceClassName(Context context) {
                    Mylog.i(TAG, "getGCMIntentServiceClassName");
        return GCMIntentService.class.getName();
	}

    
	
}
