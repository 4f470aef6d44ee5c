/*
 * Base dialog that keeps a title, a message and two optional button labels, and reports
 * cancellation to a WebDialogListener along with its dismissible flag. forceDismiss closes the
 * dialog from code and sets a flag that stops onCancel from notifying the listener afterwards;
 * nothing in this class clears that flag.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import ata.core.dialogs.WebDialog.WebDialogListener;

public abstract class TextDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	public static final String TAG = TextDialog.class.getCanonicalName();

	protected WebDialogListener listener;

	protected String title;
	protected String message;

	protected String cancelLabel;
	protected String otherLabel;

	protected boolean dismissible = true;
	protected boolean preventCancelMessage = false;

	public TextDialog(Context context, boolean dismissible,
			WebDialogListener listener, String title, String message,
			String cancelLabel, String otherLabel, int themeResID) {
		super(context, themeResID);
		this.listener = listener;

		// Null title and message become empty strings and the title is upper-cased; null labels
		// stay null, so code reading them must check.
		if (title == null)
			this.title = "";
		else
			this.title = title.toUpperCase();

		if (message == null)
			this.message = "";
		else
			this.message = message;

		if (cancelLabel != null)
			this.cancelLabel = cancelLabel.toUpperCase();

		if (otherLabel != null)
			this.otherLabel = otherLabel.toUpperCase();

		this.dismissible = dismissible;
	}

	public void setListener(WebDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null && !preventCancelMessage)
			listener.onCancel(dismissible);
	}

	public void setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
		// Keeps the field and the framework's back-key and outside-touch behaviour in step; the
		// constructor sets only the field.
		setCancelable(dismissible);
		setCanceledOnTouchOutside(dismissible);
	}

	public void forceDismiss() {
		if (!dismissible) {
			setDismissible(true);
		}
		preventCancelMessage = true;
		dismiss();
	}

}
