package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

/**
 * Stand-in for the Facebook SDK's game request dialog. The local account (see
 * com.facebook.LocalAccount) has no Facebook friends to ask, so the dialog ends with nothing sent:
 * the callback's onCancel runs.
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
	private static final int REQUEST_GAME_REQUEST = 0xface + 1;

	public GameRequestDialog(Activity activity) {
		super(activity, REQUEST_GAME_REQUEST);
	}

	@Override
	protected Result resultFor(GameRequestContent content) {
		return null;
	}

	public static final class Result {
	}
}
