/*
 * Shared base for lists of Friend rows: getViewCommon inflates or reuses a relationship cell,
 * fills in the name, level, online status, background stripe and avatar, then resets both buttons
 * and the collect label to hidden with no listener. Subclasses decorate that result and set the
 * list order through sortObjects, which addObjects calls after merging in new friends without
 * duplicates.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public abstract class RelationshipAdapter extends BaseAdapter<Friend> {
	private static final String TAG = RelationshipAdapter.class.getCanonicalName();

	public RelationshipAdapter(Context context, List<Friend> friends) {
		super(context, R.layout.cell_relationship, friends);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Friend friend = getItem(position);
		return getViewCommon(context, position, convertView, parent, friend);
	}

	/**
	 * Static and protected so subclasses can bind a cell for any position and Friend without going
	 * through getItem; the position is used only for the background stripe.
	 */
	protected static View getViewCommon(final Context context, int position,
			View convertView, ViewGroup parent, final Friend friend) {
		final RelationshipCellViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.cell_relationship, parent,
					false);

			holder = new RelationshipCellViewHolder();
			holder.avatar = (UserAvatar) convertView.findViewById(R.id.avatar);
			holder.username = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.vipLevel = (TextView) convertView
					.findViewById(R.id.tv_vip_level);
			holder.onlineIndicator = (ImageView) convertView
					.findViewById(R.id.iv_online_status);
			holder.functionButton = (CustomFontButton) convertView
					.findViewById(R.id.btn_functional);
			holder.relationButton = (CustomFontButton) convertView
					.findViewById(R.id.btn_relational);
			holder.coinPop = (ImageView) convertView
					.findViewById(R.id.iv_coin_pop);
			holder.collectAmount = (TextView) convertView
					.findViewById(R.id.tv_collect_amount_anim);
			holder.loadingIndicator = (ProgressBar) convertView
					.findViewById(R.id.pb_loading_indicator);
			holder.friendCell = (RelativeLayout) convertView
					.findViewById(R.id.rl_friend_cell);

			convertView.setTag(holder);
		} else {
			holder = (RelationshipCellViewHolder) convertView.getTag();
		}

		// Set alternating background color
		if (position % 2 == 0) {
			holder.friendCell.setBackgroundResource(R.color.clear);
		} else {
			holder.friendCell
					.setBackgroundResource(R.color.alternate_cell_bg);
		}
		holder.loadingIndicator.setVisibility(View.GONE);
		holder.username.setText(friend.username);
		holder.vipLevel.setText(String.valueOf(friend.slotLevel));
		// Only the value 2 shows the online icon; every other value shows the offline icon.
		if (friend.isOnline == 2) { // Online
			holder.onlineIndicator.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.status_on));
		} else { // Offline
			holder.onlineIndicator.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.status_off));
		}

		holder.avatar.setUser(friend);
		// Cells are recycled, so both buttons are reset here to hidden, listener-free and enabled,
		// which keeps a state set for an earlier row from carrying over; subclasses turn on what
		// their row needs after this runs.
		holder.functionButton.setVisibility(View.GONE);
		holder.functionButton.setOnClickListener(null);
		holder.functionButton.setEnabled(true);
		holder.relationButton.setVisibility(View.GONE);
		holder.relationButton.setOnClickListener(null);
		holder.relationButton.setEnabled(true);
		holder.collectAmount.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Called by addObjects after new friends are appended and before the list refreshes; it alone
	 * decides the row order.
	 */
	public abstract void sortObjects();

	@Override
	public void addObjects(List<Friend> objects) {
		// Friends already present (by contains) are skipped; when nothing new arrives, the list is
		// neither resorted nor refreshed.
		boolean somethingWasAdded = false;

		for (Friend f : objects) {
			if (!this.objects.contains(f)) {
				this.objects.add(f);
				somethingWasAdded = true;
			}
		}

		if (somethingWasAdded) {
			sortObjects();
			notifyDataSetChanged();
		}
	}

	protected static class RelationshipCellViewHolder {
		UserAvatar avatar;
		TextView username;
		TextView vipLevel;
		ImageView onlineIndicator;
		CustomFontButton functionButton;
		CustomFontButton relationButton;
		ImageView coinPop;
		TextView collectAmount;
		ProgressBar loadingIndicator;
		RelativeLayout friendCell;
	}
}
