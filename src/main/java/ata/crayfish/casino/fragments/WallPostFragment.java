/*
 * Text-entry screen that posts a comment to a user's wall. The title uses the username, the limit
 * is 200 characters, and sending shows the spinner and calls commentManager.sendComment with the
 * profile's user id. When the server replies, the spinner, toast and back navigation are applied
 * only if the fragment is still resumed. The listener hears about every success regardless. The
 * user id and username survive recreation through saved state, but the listener does not.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.models.Comment;

import itembox.crayfish.x.R;

public class WallPostFragment extends TextEnterFragment {
	private static final String TAG = WallPostFragment.class.getCanonicalName();

	private int profileUserId;
	private String profileUsername;
	private WallPostListener listener;
	
	private static final String PROFILE_USER_ID = "PROFILE_USER_ID";
	private static final String PROFILE_USERNAME = "PROFILE_USERNAME";
	
	public WallPostFragment(Integer profileUserId, String profileUsername, WallPostListener listener) {
		this.profileUserId = profileUserId;
		this.profileUsername = profileUsername;
        this.listener = listener;
	}

    public WallPostFragment() {
        // -1 and an empty name are the values until onCreate restores the saved ones.
        profileUserId = -1;
        profileUsername = "";
        this.listener = null;
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// The no-argument constructor is used on recreation, so these saved values are the only
		// way the id and name come back.
		super.onSaveInstanceState(outState);
		
		outState.putInt(PROFILE_USER_ID, profileUserId);
		outState.putString(PROFILE_USERNAME, profileUsername);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			profileUserId = savedInstanceState.getInt(PROFILE_USER_ID);
			profileUsername = savedInstanceState.getString(PROFILE_USERNAME);
		}
	}

	@Override
	public String getTitleText() {
		// For example, a username of abc gives the title "Wall of abc:".
		return String.format("Wall of %s:", profileUsername);
	}

	@Override
	public void send(String text) {
		loadingIndicator.setVisibility(View.VISIBLE);
		// The spinner stays visible until sendCommentCallback hides it, and only while the
		// fragment is resumed.
		core.commentManager.sendComment(profileUserId, text, sendCommentCallback);
	}
	
	@Override
	public int getCharLimit() {
		return 200;
	}
	
	private RemoteClient.Callback<Comment> sendCommentCallback = new RemoteClient.Callback<Comment>() {
		public void onSuccess(Comment comment) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully sent wall post " + comment.toString());
			// The UI steps run only when the fragment is resumed, but the listener is called in
			// every case.
			if (isResumed()) {
				loadingIndicator.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getString(R.string.wall_post_success), Toast.LENGTH_LONG).show();
				fm.popBackStack();
			}
            if (listener != null) {
                listener.onPostSucceeded(comment);
            }
		}
		public void onFailure(RemoteClient.Failure e) {
			DebugLog.e(TAG, "Failed to send wall post: " + e.friendlyMessage);
			// On failure, the screen stays open with the text, so the user can send again after
			// the one-second lock.
			if (isResumed()) {
				loadingIndicator.setVisibility(View.GONE);
				Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	public interface WallPostListener {
        public void onPostSucceeded(Comment comment);
	}
}
