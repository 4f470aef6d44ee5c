/*
 * Binds group-member rows in one of three modes: a standard listing, a manage mode with a kick
 * button, and a join-request mode with accept and reject buttons and no rank or winnings. getView
 * reuses a holder cached in the view tag, shades rows alternately according to the parity set
 * through setParity, marks the group owner, and shows a medal for ranks 1 to 3 or the number above
 * that. Each action button shows the progress listener's indicator, then calls the group manager
 * with the group id and the member's user id. On success it removes that member from the adapter;
 * on failure it shows the server's message, and in both cases it hides the indicator. reset clears
 * the rows and forwards to the delegate.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Custom list adapter for displaying a list of the group members
 */
public class GroupMembersListAdapter extends BaseAdapter<GroupUser> implements NestedAdapter.AlternatingBackgroundAdapter {
	
	private static final String TAG = GroupMembersListAdapter.class.getCanonicalName();
	
	/**
	 * Mode values for viewType, fixed at construction.
	 */
	public static final int VIEW_TYPE_STANDARD = 0;
	public static final int VIEW_TYPE_MANAGE_CURRENT_MEMBERS = 1;
	public static final int VIEW_TYPE_JOIN_REQUESTS = 2;

	// ListView ViewHolder
	protected static class GroupMemberCellHolder {
		ImageView groupOwner;
		RelativeLayout rankContainer;
		TextView rank;
		ImageView topRank;
		UserAvatar avatar;
		TextView username;
		TextView vipLevel;
		ImageView winningsIcon;
		TextView winnings;
		Button acceptButton;
		Button removeButton;
		RelativeLayout groupMemberCell;
	}
	
	/**
	 * Called by reset after the adapter has cleared its rows.
	 */
	public static interface GroupMembersListAdapterDelegate {
		public void reset();
	}
	
	private GroupInfo groupInfo;
	private int viewType;
	private GroupMembersListAdapterDelegate delegate;
	/**
	 * Which row index remainder gets the clear background; see getView.
	 */
	private int parity;
	/**
	 * Optional; when it is null, actions run without any indicator change.
	 */
	private ProgressBarListener listener;
	
	/**
	 * Constructor
	 * 
	 * @param context The Application context
	 * @param objects The objects to display
	 */
	public GroupMembersListAdapter(Context context, List<GroupUser> objects, GroupInfo groupInfo, int viewType, GroupMembersListAdapterDelegate delegate) {
		super(context, R.layout.cell_group_member, objects);
		this.viewType = viewType;
		this.delegate = delegate;
		this.groupInfo = groupInfo;
		this.parity = 0;
	}
	
	/**
	 * The click handlers read this field when clicked, so rows bound earlier also act on the new
	 * group.
	 */
	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	@Override
	public void setParity(int parity) {
		this.parity = parity;
	}
	
	public void setProgressBarListener(ProgressBarListener listener) {
		this.listener = listener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final GroupUser groupUser = this.getItem(position);
		final GroupMemberCellHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only a fresh inflate does the findViewById lookups; a recycled view returns its cached
		// holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_group_member, parent, false);
			holder = new GroupMemberCellHolder();
			holder.rankContainer = (RelativeLayout) convertView.findViewById(R.id.rl_group_member_rank_container);
			holder.groupOwner = (ImageView) convertView.findViewById(R.id.iv_group_owner_icon);
			holder.topRank = (ImageView) convertView.findViewById(R.id.iv_group_member_rank);
			holder.rank = (TextView) convertView.findViewById(R.id.tv_group_member_rank);
			holder.avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView.findViewById(R.id.tv_username);
			holder.vipLevel = (TextView) convertView.findViewById(R.id.tv_vip_level);
			holder.winningsIcon = (ImageView) convertView.findViewById(R.id.iv_winnings_icon);
			holder.winnings = (TextView) convertView.findViewById(R.id.tv_winnings);
			holder.acceptButton = (Button) convertView.findViewById(R.id.btn_accept_member);
			holder.removeButton = (Button) convertView.findViewById(R.id.btn_remove_member);
			holder.groupMemberCell = (RelativeLayout) convertView.findViewById(R.id.rl_group_member_cell);
			
			convertView.setTag(holder);
		}
		else {
			holder = (GroupMemberCellHolder) convertView.getTag();
		}

		// set the background color of the cell
		if (position % 2 == this.parity) {
			holder.groupMemberCell.setBackgroundResource(R.color.clear);
		} else {
			holder.groupMemberCell.setBackgroundResource(R.color.alternate_cell_bg);
		}
		
		// groupInfo and its group must be set before any row binds, since both are dereferenced
		// here.
		if (groupUser.userId == groupInfo.group.ownerId) {
			holder.groupOwner.setVisibility(View.VISIBLE);
		} else {
			holder.groupOwner.setVisibility(View.GONE);
		}
		
		// Join requests drop the rank area entirely, while a rank of 0 or less uses INVISIBLE so
		// the space stays and columns line up.
		if (viewType == VIEW_TYPE_JOIN_REQUESTS) {
			holder.rankContainer.setVisibility(View.GONE);
		} else {

			if (groupUser.rank <= 0) {
				holder.rankContainer.setVisibility(View.INVISIBLE);
			} else if (groupUser.rank <= 3) {
				// Only ranks 1 to 3 reach this switch, so the default branch never runs.
				switch(groupUser.rank) {
				case 1:
					holder.topRank.setImageResource(R.drawable.leaderboard_1_icon);
				break;
				case 2:
					holder.topRank.setImageResource(R.drawable.leaderboard_2_icon);
				break;
				case 3:
					holder.topRank.setImageResource(R.drawable.leaderboard_3_icon);
				break;
				default:
				break;
				}
				holder.topRank.setVisibility(View.VISIBLE);
				// The rank text is cleared so a number from a recycled row doesn't show under the
				// medal.
				holder.rank.setText("");
				holder.rankContainer.setVisibility(View.VISIBLE);
			} else {
				holder.topRank.setVisibility(View.GONE);
				holder.rank.setText(String.valueOf(groupUser.rank));
				holder.rankContainer.setVisibility(View.VISIBLE);
			}
		}
		
		holder.avatar.setUser(groupUser.userId);
		holder.username.setText(groupUser.username);
		holder.vipLevel.setText(String.valueOf(groupUser.slotLevel));
		
		if (viewType == VIEW_TYPE_JOIN_REQUESTS) {
			holder.winningsIcon.setVisibility(View.GONE);
			holder.winnings.setText("");
		} else {
			holder.winningsIcon.setVisibility(View.VISIBLE);
			holder.winnings.setText(Utility.formatDecimal(groupUser.slotWinnings, false));
		}
		
		// The current user never gets a kick or request button; their own row falls through to the
		// final branch, which hides both.
		if (viewType == VIEW_TYPE_MANAGE_CURRENT_MEMBERS && groupUser.userId != core.currentUser.userId) {
			holder.acceptButton.setVisibility(View.GONE);
			holder.removeButton.setText(R.string.group_kick_member);
			holder.removeButton.setBackgroundResource(R.drawable.button_alternate1);
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (listener != null) {
						listener.setLoadingIndicatorVisibility(View.VISIBLE);
				    }
					
					core.groupManager.dropMember(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
							@Override
							public void onSuccess(Void result) throws RemoteClient.FriendlyException {
								holder.removeButton.setVisibility(View.GONE);
								// Drops the member from this adapter's list once the server
								// confirms.
								remove(groupUser);
								
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
							    }
				            }

							@Override
							public void onFailure(RemoteClient.Failure failure) {
								// The application object is the Toast context, so the message does
								// not depend on the row's view.
								Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
								}
							}
					});
				}
			});
		} else if (viewType == VIEW_TYPE_JOIN_REQUESTS && groupUser.userId != core.currentUser.userId) {
			// A join request shows both buttons: accept here and reject below.
			holder.acceptButton.setText(R.string.group_accept_member_request);
			holder.acceptButton.setBackgroundResource(R.drawable.button_default);
			holder.acceptButton.setVisibility(View.VISIBLE);
			holder.acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (listener != null) {
						listener.setLoadingIndicatorVisibility(View.VISIBLE);
				    }
					
					core.groupManager.acceptJoinGroup(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
							@Override
							public void onSuccess(Void result) throws RemoteClient.FriendlyException {
								holder.acceptButton.setVisibility(View.GONE);
								holder.removeButton.setVisibility(View.GONE);
								// The notice manager is told the same way for an accept and a
								// reject.
								core.noticeManager.groupJoinRequestAcceptedOrDeclined();
								remove(groupUser);
								
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
							    }
					        }

							@Override
							public void onFailure(RemoteClient.Failure failure) {
								Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
								}
							}
					});
				}
			});
			holder.removeButton.setText(R.string.group_reject_member_request);
			holder.removeButton.setBackgroundResource(R.drawable.button_alternate2);
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (listener != null) {
						listener.setLoadingIndicatorVisibility(View.VISIBLE);
				    }
					
					core.groupManager.rejectJoinGroup(groupInfo.group.id, groupUser.userId, new RemoteClient.Callback<Void>() {
							@Override
							public void onSuccess(Void result) throws RemoteClient.FriendlyException {
								holder.acceptButton.setVisibility(View.GONE);
								holder.removeButton.setVisibility(View.GONE);
								core.noticeManager.groupJoinRequestAcceptedOrDeclined();
								remove(groupUser);
								
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
							    }
					        }

							@Override
							public void onFailure(RemoteClient.Failure failure) {
								Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
								if (listener != null) {
									listener.setLoadingIndicatorVisibility(View.GONE);
								}
							}
					});
				}
			});
		} else {
			holder.acceptButton.setVisibility(View.GONE);
			holder.removeButton.setVisibility(View.GONE);
		}
		
		// listener to open the user's profile when the cell is clicked
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (context instanceof MainActivity) {
					((MainActivity) context).showUserProfile(groupUser.userId);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Clears only when a list exists, then lets the delegate reset its own state.
	 */
	public void reset() {
		if (objects != null) {
			this.clear();
		}
		if (delegate != null) {
			delegate.reset();
		}
	}
}
