/*
 * Backs a user's profile screen list: row 0 shows the profile header, row 1 is a wall placeholder,
 * and each later row is one wall comment from the inherited objects list, offset by two. getView
 * picks the row type from getItemViewType, reuses the recycled view and its holder, then binds it
 * through setUpProfileCell or setUpCommentCell. User actions in either cell are forwarded to the
 * ProfileAdapterDelegate, except deleting a post, which confirms in a dialog, asks the comment
 * manager to delete it and removes it from the list on success. setProfile and addObjects change
 * the shared state and call notifyDataSetChanged so the list rebinds.
 */
package ata.crayfish.casino.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.ProfileInfo;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Comment;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileAdapter extends BaseAdapter<Comment> implements ListAdapter {
	static final String TAG = ProfileAdapter.class.getCanonicalName();
	
	private static final int HEADER_NONE = 0;
	private static final int HEADER_WALL = 1;

	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1
	 * for the list's view recycling to work.
	 */
	private static final int PROFILE_CELL = 0;
	private static final int EMPTY_CELL = 1;
	private static final int COMMENT_CELL = 2;

	/**
	 * Id of the user whose wall is shown; compared with the current user to decide the owner-only
	 * controls and which comment avatars open another profile.
	 */
	private int profileUserId;
	/**
	 * Stays null until setProfile is called, and while null the header row keeps its profile
	 * widget invisible.
	 */
	private Profile profile = null;

	/**
	 * Shared application object giving access to the current user, server time, managers and item
	 * data.
	 */
	CasinoApplication core;

	/**
	 * Receives every profile and wall action that the cells do not finish on their own.
	 */
	private ProfileAdapterDelegate delegate;
	
	public ProfileAdapter(Context context, List<Comment> comments,
			int profileUserId, ProfileAdapterDelegate delegate) {
		super(context, R.layout.cell_comment, comments);

		this.profileUserId = profileUserId;
		this.delegate = delegate;

		core = CasinoApplication.sharedApplication;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		View view;
		
		switch (getItemViewType(position)) {
		case PROFILE_CELL:
			// A non-null convertView came from a row of this same type, so its tag already holds a
			// ProfileViewHolder and only rebinding is needed.
			if (convertView == null) {
				view = inflater.inflate(R.layout.cell_profile, parent, false);
				ProfileViewHolder holder = new ProfileViewHolder();
				holder.profileInfo = (ProfileInfo) view.findViewById(R.id.profile_info);
				view.setTag(holder);
			} else {
				view = convertView;
			}
			
			setUpProfileCell(view);
			
			break;
		// This branch ignores convertView and inflates a new view on each call; which layout it
		// uses depends on whether the comment list is empty at that moment.
		case EMPTY_CELL:
			// Placeholder when the wall has no posts, otherwise an invisible cell
			if (objects.size() == 0) {
				view = inflater.inflate(R.layout.cell_no_wall_post, parent, false);
			} else {
				view = inflater.inflate(R.layout.cell_gone, parent, false);
			}
			break;
		case COMMENT_CELL:
			if (convertView == null) {
				view = inflater.inflate(R.layout.cell_comment, parent, false);
				CommentViewHolder holder = new CommentViewHolder();
				holder.avatar = (UserAvatar) view.findViewById(R.id.avatar);
				holder.username = (TextView) view.findViewById(R.id.tv_username);
				holder.timestamp = (TextView) view.findViewById(R.id.tv_timestamp);
				holder.comment = (TextView) view.findViewById(R.id.tv_comment);
				holder.item = (ImageView) view.findViewById(R.id.iv_item);
				
				holder.giftBack = (ImageButton) view.findViewById(R.id.btn_gift_back);
				holder.reply = (ImageButton) view.findViewById(R.id.btn_reply);
				holder.delete = (ImageButton) view.findViewById(R.id.btn_delete);
				holder.footer = (ViewGroup) view.findViewById(R.id.rl_comment_footer);
				holder.postContainer = view.findViewById(R.id.rl_post_container);
				
				view.setTag(holder);
			} else {
				view = convertView;
			}
			
			// setUpCommentCell reads getItem(position), which subtracts two, so position 2 shows
			// the first comment.
			setUpCommentCell(position, view);

            break;
		default:
			view = convertView;
		}

		return view;
	}
	
	private void setUpProfileCell(View view) {
		ProfileViewHolder holder = (ProfileViewHolder) view.getTag();
		final ProfileInfo profileInfo = holder.profileInfo;
		
		if (profile == null) {
			profileInfo.setVisibility(View.INVISIBLE);
		} else {			
			profileInfo.setVisibility(View.VISIBLE);
			profileInfo.setProfile(profile, null, 0);
	
			// On one's own profile the avatar starts the avatar change flow, the follow and join
			// buttons get no listener, and the username and status editors report both the old
			// value from profile and the newly typed value.
			if (core.currentUser.getUserId() == profile.userId) {
				profileInfo.setAvatarOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delegate.onChangeAvatar();
					}
				});
	
				profileInfo.setFollowUnfollowOnClickListener(null);
				
				profileInfo.setJoinButtonOnClickListener(null);
	
				profileInfo.setChangeUsernameOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newName = profileInfo.getNewUsername();
	
						delegate.onChangeUsername(profile.username, newName);
					}
				});
	
				profileInfo.setChangeStatusOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newStatus = profileInfo.getNewStatus();
	
						delegate.onChangeStatus(profile.statusMessage, newStatus);
					}
				});
			} else {
				// On someone else's profile, tapping the avatar hands it to the delegate for
				// reporting.
				profileInfo.setAvatarOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delegate.onReportAvatar(profileUserId, profile.username);
					}
				});
	
				// Each relationship value from 0 to 3 routes the follow button to a different
				// delegate callback; for any other value no listener is set on this pass, so one
				// from an earlier bind of this view stays in place.
				int relationship = profile.relationship;
				if (relationship == 0) {
					profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delegate.onSendRequest();
						}
					});
				} else if (relationship == 3) {
					profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delegate.onSendMessage();
						}
					});
				} else if (relationship == 2) {
					profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delegate.onAcceptRequest();
						}
					});
				} else if (relationship == 1) {
					profileInfo.setFollowUnfollowOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							delegate.onCancelRequest();
						}
					});
				}
	
				// The listeners read profile's fields when tapped, not when bound, so a later
				// setProfile changes what an existing listener sends.
				profileInfo.setJoinButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						delegate.onJoinGame(profile.activityType, profile.activitySubType, profile.activityId);
					}
				});
			}
		}
	}
	
	private void setUpCommentCell(int position, View view) {
		CommentViewHolder holder = (CommentViewHolder) view.getTag();
		final Comment commentObject = getItem(position);

		holder.username.setText(commentObject.username);

		// The age is server time minus the comment's timestamp, so it follows the server clock
		// rather than the device clock; e.g. server time 5000 and timestamp 4400 pass 600 to
		// formatFuzzyDuration.
		holder.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - commentObject.timestamp));
		// The length check keeps substring(0, 6) from throwing on short comments, and matches()
		// must cover all six characters; e.g. "v1.23:Hi" is shown as "Hi", while "v1.2:Hi" fails
		// the pattern and is shown unchanged.
		if (commentObject.comment.length() >= 6 && commentObject.comment.substring(0, 6).matches("v\\d.\\d\\d:")) {
			// Strip a leading version prefix such as "v1.23:"
			holder.comment.setText(commentObject.comment.substring(6));
		} else {
			holder.comment.setText(commentObject.comment);
		}

		holder.avatar.setUser(commentObject.userId);
		
		// The else branch clears the listener because row views are recycled and would otherwise
		// keep a click target from an earlier comment; the profile owner's own avatar gets no
		// listener, since that profile is already on screen.
		if (context instanceof MainActivity && commentObject.userId != profileUserId) {
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((MainActivity) context).showUserProfile(commentObject.userId);
				}
			});
		} else {
			holder.avatar.setOnClickListener(null);
		}
		
		// An itemId of 0 is treated as no attached item, which hides both the item image and the
		// gift-back button.
		if (commentObject.itemId != 0) {
			holder.item.setVisibility(View.VISIBLE);
			// Items unknown to the tech tree get the generic gift box; known ones load an asset
			// named from the id, e.g. itemId 42 requests "item_large_42" with the gift box as
			// fallback.
			if (core.techTree.getItem(commentObject.itemId) == null) {
				holder.item.setImageResource(R.drawable.gift_box_large);
			} else {
				core.assetManager.setDrawable(holder.item, "item_large_" + commentObject.itemId,
						R.drawable.gift_box_large);
			}
			
			holder.giftBack.setVisibility(View.VISIBLE);
			holder.giftBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Show item dialog
					delegate.onShowItemDialog(commentObject.userId, commentObject.username);
				}
			});
		} else {
			holder.item.setVisibility(View.GONE);
			holder.giftBack.setVisibility(View.GONE);
		}
		
		holder.reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.onPostToWall(commentObject.userId, commentObject.username);
			}
		});

		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is confirmed first: only the Yes button sends the request, and Cancel
				// just dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(context.getResources().getString(
								ata.helpfish.R.string.app_name))
						.setMessage(
								context.getResources().getString(
										R.string.delete_wall_post_confirmation));

				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The comment leaves the list only in onSuccess; on failure the
								// list is left unchanged and a toast asks the user to retry.
								core.commentManager.deleteComment(
										commentObject.id,
										new RemoteClient.Callback<JSONObject>() {
											@Override
											public void onSuccess(JSONObject response)
													throws RemoteClient.FriendlyException {
												DebugLog.d(
														TAG,
														"Successfully deleted comment");

												remove(commentObject);
											}

											@Override
											public void onFailure(
													RemoteClient.Failure failure) {
												DebugLog.e(
														TAG,
														"Failed to delete comment: "
																+ failure.friendlyMessage);
												Toast.makeText(
														getContext(),
														"Failed to delete wall post; please try again later.",
														Toast.LENGTH_LONG)
														.show();
											}
										});
							}
						});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				delegate.onReportWallPost(profileUserId, commentObject.userId, commentObject.id);
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		
		// Hide footer if user arrived at another user's profile
		if (core.currentUser.getUserId() == profileUserId) {
			holder.footer.setVisibility(View.VISIBLE);
			// The bottom padding is given in dp and scaled by screen density, so on a density 2.0
			// screen it is 60 px here and 8 px in the other branch.
			view.findViewById(R.id.rl_post_container).setPadding(0, 0, 0, (int) (core.getResources().getDisplayMetrics().density*30.f));
		} else {
			holder.footer.setVisibility(View.GONE);
			view.findViewById(R.id.rl_post_container).setPadding(0, 0, 0, (int) (core.getResources().getDisplayMetrics().density*4.f));
		}
	}
	
	/**
	 * Replaces the header data and rebinds the list so row 0 reflects it; passing null hides the
	 * profile widget again.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
		
		notifyDataSetChanged();
	}

	public Profile getProfile() {
		return profile;
	}

	@Override
	public int getCount() {
		// Two fixed rows always come before the comments, so an empty wall still reports a count
		// of 2 (header plus placeholder).
		return objects.size() + 2;
	}

	@Override
	public Comment getItem(int position) {
		// Valid only for positions 2 and above, since rows 0 and 1 have no comment and would index
		// -2 or -1; e.g. position 4 maps to objects.get(2).
		return objects.get(position - 2);
	}

	@Override
	public void addObjects(List<Comment> objects) {
		// Merges incoming comments, skipping any the list already contains (contains uses
		// Comment's equals), then re-sorts the whole list; when every incoming comment is a
		// duplicate, the list is neither sorted nor refreshed.
		boolean somethingWasAdded = false;

		for (int i = 0; i < objects.size(); i++) {
			if (!this.objects.contains(objects.get(i))) {
				this.objects.add(objects.get(i));
				somethingWasAdded = true;
			}
		}

		if (somethingWasAdded) {
			// Newest comments first
			Collections.sort(this.objects, new Comparator<Comment>() {
				@Override
				public int compare(Comment lhs, Comment rhs) {
					// Orders by descending timestamp: comparing a comment at 100 with one at 200
					// returns 1, so the 200 one comes first; equal timestamps keep their relative
					// order because Collections.sort is stable.
					if (lhs.timestamp > rhs.timestamp) {
						return -1;
					} else if (lhs.timestamp == rhs.timestamp) {
						return 0;
					}

					return 1;
				}
			});

			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only the first two positions are fixed rows; every position from 2 onward is a comment.
		switch (position) {
		case 0: return PROFILE_CELL;
		case 1: return EMPTY_CELL;
		}
		
		return COMMENT_CELL;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct types from getItemViewType, so the list keeps one
		// recycle pool per type and never hands a comment view to the header branch.
		return 3;
	}

	/**
	 * Caches the header widget so a recycled header view skips findViewById.
	 */
	private static class ProfileViewHolder {
		ProfileInfo profileInfo;
	}
	
	/**
	 * Caches a comment row's child views, filled once when the row is inflated and read on every
	 * rebind.
	 */
	private static class CommentViewHolder {
		UserAvatar avatar;
		TextView username;
		TextView timestamp;
		TextView comment;
		ImageView item;
		
		ImageButton giftBack;
		ImageButton reply;
		ImageButton delete;
		
		ViewGroup footer;
		View postContainer;
	}
	
	/**
	 * Callbacks through which the adapter hands profile and wall actions to its host; the adapter
	 * itself carries out only comment deletion.
	 */
	public interface ProfileAdapterDelegate {
		void onChangeAvatar();
		void onSendRequest();
		void onSendMessage();
		void onAcceptRequest();
		void onCancelRequest();
		void onUnfriend();
		void onJoinGame(int activityType, int activitySubType, int activityId);
		void onPostToWall(int userId, String username);
		void onShowItemDialog(int userId, String username);
		void onChangeUsername(String oldUsername, String newUsername);
		void onChangeStatus(String oldStatus, String newStatus);
		void onReportWallPost(int profileUserId, int commentUserId, int commentId);
		void onReportAvatar(int userId, String username);
	}
}
