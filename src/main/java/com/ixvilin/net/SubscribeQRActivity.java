/*
 * Starts a scanner app in QR mode as soon as it is created and finishes with the scanned text as
 * its result, so it never shows a screen of its own.
 */
package com.ixvilin.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks a barcode-scanner app for a QR code and hands its text back as READ_QR_LISTNAME.
 */
public class SubscribeQRActivity extends Activity {
	public static final String READ_QR_LISTNAME = "READ_QR_LISTNAME";
	private static final int SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = new Intent("com.google.zxing.client.android.SCAN");
		in.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(in, SCAN);
		} catch (ActivityNotFoundException e) {
			// No scanner app: the caller gets a cancelled result.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome finishes without setResult, so the caller gets RESULT_CANCELED, as it
		// does for a cancelled or failed scan.
		if (requestCode == SCAN && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().putExtra(READ_QR_LISTNAME, data.getStringExtra("SCAN_RESULT")));
		}
		finish();
	}
}
