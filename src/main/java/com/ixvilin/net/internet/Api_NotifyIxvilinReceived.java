package com.ixvilin.net.internet;

import android.content.Context;

import com.ixvilin.net.R;
import com.ixvilin.net.data.Ixvilin;

public class Api_NotifyIxvilinReceived extends ApiResponse {
	@Override
	protected void doFinalizedExecuteThread(Boolean result) {
		super.doFinalizedExecuteThread(result);
		if (result) {
			// controlar d'alguna manera que sigui un codi d'error correcte
			getErrorNum();
		}
	}

	public Api_NotifyIxvilinReceived(final OnExecuted onExecuted, Ixvilin ixvilin, long delayMiliseconds, Context contextWaitProgress) {
		milisecondsWaitBeforeProcessHttp = delayMiliseconds;
		setOnExecuted(onExecuted);
		String url=API_BASE_URL;
		// The id is URL-encoded as a path segment, and the literal {SESSION} segment is passed on
		// as is.
		url=url.concat("device/notifyreceived/"+urlEncode(Long.toString(ixvilin.getIdwarnapp()))+"/"+SESSION_VALUE);

		// A non-null context shows a progress dialog while the request runs; a null one sends it
		// silently.
		if (contextWaitProgress !=null)
			doHttpGet(url, contextWaitProgress, contextWaitProgress.getString(R.string.progressdialog_title), contextWaitProgress.getString(R.string.getlist_sendingdata_message));
		else
			doHttpGet(url);
	}

	/**
	 * Sends the received-notice for this ixvilin after the given delay, without waiting for or
	 * checking the outcome.
	 */
	public static void doNotify(final Ixvilin ixvilin, long delayMiliseconds)
	{

		// The callback ignores the result, and the null context means no progress dialog is shown.
		new Api_NotifyIxvilinReceived(new OnExecuted() {
			@Override
			public void onExecuted(ApiResponse response, Boolean ok) {
			}
		},ixvilin,delayMiliseconds,null);

	}
}
