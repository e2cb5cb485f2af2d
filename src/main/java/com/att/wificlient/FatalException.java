package com.att.wificlient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FatalException extends Exception {

	/**
	 * Fatal exception to be used like any ordinary exception.
	 * To be used when a fatal error occurs that requires exiting
	 * the application. When exceptions are caught, the 
	 * exitWithDialog() method will show a message and exit when
	 * the user clicks ok.
	 */
	private static final long serialVersionUID = 1L;
	
	public FatalException(String message) {
		super(message);
	}
	
	private void showDialog() {
		// Requires a home activity to have been registered through setHomeActivity; the dialog
		// needs an activity context, not the application context.
		Context context = AGNCApp.getInstance().getHomeActivity();
		AlertDialog dialog = new AlertDialog.Builder(context).create();

		String message = this.getLocalizedMessage() + "\n\n" +
						AGNCApp.getInstance().getApplicationContext().getString(
						R.string.error_app_exiting);

		dialog.setTitle(context.getString(R.string.title_fatal_app_error));
		dialog.setMessage(message);
		// Not cancelable, so the only way out is the button, which ends the process.
		dialog.setCancelable(false);	
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.button_label_ok),
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Bring down the app forcibly.
							System.exit(0);
						}});
			dialog.show();

	}
	
	public void exitWithDialog() {
		showDialog();
	}
}
