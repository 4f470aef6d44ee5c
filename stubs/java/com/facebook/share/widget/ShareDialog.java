package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog. The local account (see com.facebook.LocalAccount)
 * posts what it is given at once: the callback's onSuccess runs. Content with no
 * text is not posted (onCancel).
 */
public class ShareDialog extends FacebookDialogBase<ShareLinkContent, ShareDialog.Result> {
	private static final int REQUEST_SHARE = 0xface + 2;

	public ShareDialog(Activity activity) {
		super(activity, REQUEST_SHARE);
	}

	@Override
	protected Result resultFor(ShareLinkContent content) {
		return content.getQuote() == null || content.getQuote().isEmpty() ? null : new Result();
	}

	public static final class Result {
	}
}
