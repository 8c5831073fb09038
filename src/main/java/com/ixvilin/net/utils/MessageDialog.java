/*
 * Shows modal AlertDialogs that cannot be dismissed by back or an outside touch, so the user must
 * press a button. InfoMessage has a single OK button that dismisses the dialog and triggers the
 * optional dismiss listener; YesNoMessage passes its two click listeners straight to the buttons.
 */
package com.ixvilin.net.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog {
	public static final void InfoMessage( Context context, String titol, String missatge, int iconResourceId ) {
		InfoMessage(context,titol,missatge,iconResourceId,null);
	}
	public static final void InfoMessage( Context context, String titol, String missatge, int iconResourceId , 
			DialogInterface.OnDismissListener onDismissListener) {
		final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(titol);
		alertDialog.setMessage(missatge);
		
	    // Closing through dismiss() fires the OnDismissListener set below, which lets callers run
	    // code after the user acknowledges.
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
	        }
	    });
	    if (onDismissListener!=null)
	    	alertDialog.setOnDismissListener(onDismissListener);
		alertDialog.setIcon(iconResourceId);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	/**
	 * The positive button uses the system OK label rather than Yes, while the negative one uses
	 * No; a null listener just closes the dialog when that button is pressed.
	 */
	public static final void YesNoMessage( Context context, String titol, String message, int iconResourceId, DialogInterface.OnClickListener onClickYes, DialogInterface.OnClickListener onClickNo) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle(titol);

        // set dialog message
        alertDialogBuilder
		        .setMessage(message)
		        .setCancelable(false)
		        .setPositiveButton(context.getString(android.R.string.ok),onClickYes)
		        .setNegativeButton(context.getString(android.R.string.no),onClickNo)
		        .setIcon(iconResourceId);
         
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
         
            // show it
            alertDialog.show();
	}
}
