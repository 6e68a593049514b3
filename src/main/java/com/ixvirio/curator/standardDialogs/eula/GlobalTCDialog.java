package com.ixvirio.curator.standardDialogs.eula;

import android.app.Activity;

/**
 * Base of the dialogs shown when the user declines the terms. The dialog reports back to its
 * responder, the activity that showed it.
 */
public abstract class GlobalTCDialog {
	protected GlobalTCDialogResponse mResponder;

	public abstract void display(Activity ctx);

	public abstract void dismissAlert();

	public interface GlobalTCDialogResponse {
		/** The user asked to read the terms. */
		void readTerms();

		/** The dialog closes with the user's answer. */
		void dialogClosing(boolean accepted);
	}
}
