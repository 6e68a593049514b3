package com.ixvirio.hotspot.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A progress dialog that shows at once, as ProgressDialog.show does.
 */
public class SimpleProgressDialog extends ProgressDialog {

	private SimpleProgressDialog(Context context) {
		super(context);
	}

	public static SimpleProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		SimpleProgressDialog dialog = new SimpleProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
