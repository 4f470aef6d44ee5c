/*
 * Shows a notice row with an optional avatar, an upper-cased message and a cancel button that
 * calls back to a NavBar. The child views are inflated only outside the layout editor, so
 * setUpView needs a running app. setUpView returns the view itself so it can be configured inline.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;

import itembox.crayfish.x.R;

public class GenericNoticeView extends RelativeLayout {

	private static final String TAG = GenericNoticeView.class.getCanonicalName();

	private ImageView avatar;
	private TextView messageLabel;
	private ImageButton cancelButton;

	public GenericNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (isInEditMode()) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_generic_notice, this, true);

		avatar = (ImageView) findViewById(R.id.iv_avatar);
		messageLabel = (TextView) findViewById(R.id.tv_message);
		cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
	}

	public GenericNoticeView setUpView(Integer userID, String message,
			final NavBar delegate) {
		// A null userID hides the avatar; otherwise the avatar manager fills the image view.
		if (userID == null) {
			avatar.setVisibility(GONE);
		} else {
			CasinoApplication.sharedApplication.avatarManager
					.getAvatarImage(getResources(), userID, true, false, false,
							avatar);
		}
		// message must not be null; upper-casing uses the default locale.
		messageLabel.setText(message.toUpperCase());
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each setUpView call replaces the listener, so only the latest delegate receives
				// the cancel.
				delegate.cancelNotice();
			}
		});

		return this;
	}
}
