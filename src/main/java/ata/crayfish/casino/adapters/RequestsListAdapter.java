/*
 * Lists pending relationship requests in pages of 25, and each one-way entry offers Accept and
 * Ignore. Tapping either button disables both, calls the relationship manager, and on success
 * removes that row's Friend from the list; on failure the buttons are re-enabled and a toast is
 * shown. Tapping a row opens the user's profile when the adapter is hosted by MainActivity.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.RelationshipAdapter.RelationshipCellViewHolder;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Friend;

import java.util.List;

public class RequestsListAdapter extends PaginatedRelationshipAdapter {
	private static final String TAG = RequestsListAdapter.class.getCanonicalName();

	private static final int PAGE_SIZE = 25;

	public RequestsListAdapter(Context context, List<Friend> objects,
			PaginatedAdapter.PaginatedListDelegate delegate) {
		super(context, objects, PAGE_SIZE, delegate);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass builds the row; the cast below relies on that view's tag being a
		// RelationshipCellViewHolder.
		convertView = super.getView(position, convertView, parent);

		final RelationshipCellViewHolder holder = (RelationshipCellViewHolder) convertView
				.getTag();
		final Friend follower = getItem(position);
		
		// Row taps play the click sound and open the requester's profile, but only when the
		// context is a MainActivity, which provides showUserProfile.
		if (context instanceof MainActivity) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					core.mediaManager.playClick();
					((MainActivity) context).showUserProfile(follower.userId);
				}
			});
		}
		
		// Accept and Ignore are set up only for one-way entries; bidirectional entries get no
		// button configuration here.
		if (!follower.bidirectional) {
			holder.relationButton.setVisibility(View.VISIBLE);
			holder.relationButton.setText("ACCEPT");
			holder.relationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disable buttons until we get a response from the server
					holder.relationButton.setEnabled(false);
					holder.functionButton.setEnabled(false);

					// Accepting is done by sending a friend request back to the requester; the
					// callback receives the same holder so it can re-enable the buttons if the
					// call fails.
					CasinoApplication.sharedApplication.relationshipManager
							.sendFriendRequest(follower.userId,
									new FollowUserCallback(follower, holder));
				}
			});

			holder.functionButton.setVisibility(View.VISIBLE);
			holder.functionButton.setText("IGNORE");
			holder.functionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disable buttons until we get a response from the server
					holder.functionButton.setEnabled(false);
					holder.relationButton.setEnabled(false);

					CasinoApplication.sharedApplication.relationshipManager
							.ignoreRequest(follower.userId,
									new IgnoreUserCallback(holder, follower));
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the row's Friend and holder as captured at click time; success drops that Friend from
	 * the adapter, and failure restores both buttons and shows a toast.
	 */
	private class FollowUserCallback implements RemoteClient.Callback<FollowerUpdate> {
		private Friend follower;
		private RelationshipCellViewHolder holder;

		public FollowUserCallback(Friend follower,
				RelationshipCellViewHolder holder) {
			this.follower = follower;
			this.holder = holder;
		}

		@Override
		public void onSuccess(FollowerUpdate payload)
				throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully followed user");

			RequestsListAdapter.this.remove(follower);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			// Re-enable the buttons
			holder.relationButton.setEnabled(true);
			holder.functionButton.setEnabled(true);

			DebugLog.e(TAG, "Failed to follow user: " + failure.friendlyMessage);
			Toast.makeText(context, "Failed to follow user", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Follows the same flow as FollowUserCallback but for ignoring; its constructor takes the
	 * holder first and the Friend second, the reverse of FollowUserCallback.
	 */
	private class IgnoreUserCallback implements RemoteClient.Callback<Void> {
		private RelationshipCellViewHolder holder;
		private Friend friend;

		public IgnoreUserCallback(RelationshipCellViewHolder holder,
				Friend friend) {
			this.holder = holder;
			this.friend = friend;
		}

		@Override
		public void onSuccess(Void payload) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully ignore user");

			RequestsListAdapter.this.remove(friend);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			// Re-enable the buttons
			holder.relationButton.setEnabled(true);
			holder.functionButton.setEnabled(true);

			DebugLog.e(TAG, "Failed to ignore user: " + failure.friendlyMessage);
			Toast.makeText(context, "Failed to ignore user", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
