/*
 * An IntentService whose worker thread is named "NotificationService"; onHandleIntent has an empty
 * body, so each intent started on it is taken off the queue and nothing else happens.
 */
package com.ixvilin.net.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

public class NotificationService extends IntentService {
	   public static final String URL = "urlpath" ;
	   public static final String NOTIFICATION = "com.vogella.android.service.receiver";
	   public static final String FILENAME = "filename";
	   public static final String FILEPATH = "filepath";
	   public static final String RESULT = "result";
	   private int result = Activity.RESULT_CANCELED;
	   
	   public NotificationService() {
	     super("NotificationService");
	   }

	   @Override
	   protected void onHandleIntent(Intent intent) {
	   }
	 
}
