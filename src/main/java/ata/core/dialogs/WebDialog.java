/*
 * Base dialog for showing a URL, with a JavaScript switch, an optional title and up to three
 * button texts, each non-null text upper-cased on construction. User actions go to a
 * WebDialogListener, and cancellation notifies it and then closes the dialog when dismissible.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class WebDialog extends Dialog implements
		DialogInterface.OnCancelListener {

	private static final String TAG = WebDialog.class.getCanonicalName();
	protected final static int WEBVIEW_DIMENSION = 280;

	protected WebDialogListener listener;

	protected String url;

	protected String titleText;
	protected String btnLeftText;
	protected String btnRightText;

	protected String btnBottomText;

	protected boolean dismissible;
	protected boolean useJs;

	public WebDialog(Context context, WebDialogListener listener, String url,
			boolean useJs, boolean dismissible, String titleText,
			String btnLeftText, String btnRightText, String btnBottomText,
			int themeResID) {
		super(context, themeResID);
		this.listener = listener;
		this.url = url;
		this.useJs = useJs;
		this.dismissible = dismissible;
		if (titleText != null)
			this.titleText = titleText.toUpperCase();
		if (btnLeftText != null)
			this.btnLeftText = btnLeftText.toUpperCase();
		if (btnRightText != null)
			this.btnRightText = btnRightText.toUpperCase();
		if (btnBottomText != null)
			this.btnBottomText = btnBottomText.toUpperCase();
	}

	/**
	 * Each callback gets a boolean; onCancel here receives the dialog's dismissible flag.
	 */
	public interface WebDialogListener {
		public void onLeftButton(boolean success);

		public void onRightButton(boolean success);

		public void onBottomButton(boolean success);

		public void onCancel(boolean success);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The listener hears about the cancel even when the dialog is not dismissible, but only a
	 * dismissible one is then closed here.
	 */
	public void onCancel(DialogInterface dialog) {
		if (listener != null)
			listener.onCancel(dismissible);
		if (dismissible)
			dismiss();
	}
}
