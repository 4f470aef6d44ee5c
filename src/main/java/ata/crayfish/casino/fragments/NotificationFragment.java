/*
 * Shows the notices held by the notice manager in a list. Opening the view marks every notice read
 * and saves the last seen ID through MainActivity, then loads and sorts the notices already
 * received. While the fragment is shown it listens for new notices and passes the manager's list
 * to the adapter; the other notification callbacks are left empty.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.NoticeAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends BaseFragment implements NotificationListener {

	private static final String TAG = NotificationFragment.class.getCanonicalName();
	private NavBar navBar;
	private ImageView background;
	private NoticeAdapter noticeAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_notification, container, false);
		
		navBar = (NavBar) view.findViewById(R.id.nav_bar);
		background = (ImageView) view.findViewById(R.id.iv_background);
		
		noticeAdapter = new NoticeAdapter(getActivity(), new ArrayList<Notice>());
		
		// Marking notices read on open is what clears the menu's unread notice badge.
		core.noticeManager.setNoticesRead();
		((MainActivity)getActivity()).saveLastSeenId();
		
		ListView list = (ListView) view.findViewById(R.id.lv_notifications);
		list.setAdapter(noticeAdapter);
		
		//set the background
		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}
		
		//fill the adapter with the notices already received
		if(core.noticeManager.getNotices().size() != 0) {
			noticeAdapter.addObjects(core.noticeManager.getNotices());
			noticeAdapter.sortNotices();
		}
		
		return view;
	}
	
	@Override
	public void onLoadView() {
		super.onLoadView();
	}

	@Override
	protected void onShow() {
		super.onShow();
		// The listener is added in onShow and removed in onHide, so notices are received only
		// while the screen is visible.
		core.noticeManager.addNotificationListener(this);
	}

	@Override
	protected void onHide() {
		super.onHide();
		core.noticeManager.removeNotificationListener(this);
	}
	
	@Override
	public void onNoticeReceived(Notice notice) {
		// The notice argument is not used; the manager's whole notice list is added to the adapter
		// instead.
		noticeAdapter.addObjects(core.noticeManager.getNotices());
	}

	@Override
	public void onNoticeUnreadCountChanged(int count) { }

	@Override
	public void onRewardInboxCountChanged(int count) { }

	@Override
	public void onFreeChipsCountChanged(int count) { }

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> mostRecentNotices) { }

	@Override
	public void onFollowersCountChanged(int count) {
		
	}

	@Override
	public void onUnreadConversationCountChanged(int count) {
		
	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {
	}
}
