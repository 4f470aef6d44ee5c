package ata.crayfish.listeners;

import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import java.util.List;

/**
 * Receives the results of the notice poll: the newest notice, new transient notices and the badge
 * counts.
 */
public interface NotificationListener {
	void onNoticeReceived(Notice notice);

	void onNoticeUnreadCountChanged(int count);

	void onTransientNoticeReceived(List<TransientNotice> notices);

	void onRewardInboxCountChanged(int count);

	void onFreeChipsCountChanged(int count);

	void onGroupJoinRequestCountChanged(int count);

	void onFollowersCountChanged(int count);

	void onUnreadConversationCountChanged(int count);
}
