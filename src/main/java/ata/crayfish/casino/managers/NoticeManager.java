/*
 * Polls the server for notices, transient notices and badge counters, keeps their latest values
 * and passes changes on to registered NotificationListener objects. resumePoll starts a chain in
 * which pollTask calls poll, getNotices sends the stored cursors, and the reply handler updates
 * state and schedules the next poll after notices_ping_rate seconds, also after a failure.
 * pausePoll cancels the pending task and bumps a generation number, so a reply already in flight
 * is dropped. The unread notice count is the gap between the last received notice id and the last
 * seen id, which setNoticesRead and setNoticesLastSeenId move forward. Callers can also lower
 * counters locally when the user acts, such as collecting chips.
 */
package ata.crayfish.casino.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.packets.PacketPollNotices;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.private_message.Conversation;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeManager extends BaseRemoteManager {

    private static final String TAG = NoticeManager.class.getCanonicalName();
    /**
     * These counters hold the last value the server reported, or a local change made since; each
     * update method stores a new value and notifies listeners only when it differs.
     */
    private int unreadConversationCount = 0;
    private int freeChipsCount = 0;
    private int rewardInboxCount = 0;
    /**
     * Id of the last notice in the latest non-empty poll reply, sent back on the next poll as the
     * cursor; null until such a reply arrives.
     */
    private Integer notices_last_id;
    /**
     * Seconds from one poll reply to the next poll; resumePoll overwrites it.
     */
    private int notices_ping_rate = 20;
    private int followersCount = 0;
    private int groupJoinRequestCount = 0;
    /**
     * Highest transient notice id seen in any reply, sent on the next poll; null until a reply
     * carries one.
     */
    private Integer transient_notices_last_id;
    /**
     * Last notice id the user has viewed; loaded from preferences in the constructor and only
     * moved forward afterwards.
     */
    private Integer notices_last_seen_id;
    /**
     * Static and shared, so the task always polls the application's own noticeManager, not the
     * instance that scheduled it.
     */
    private static Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            CasinoApplication.sharedApplication.noticeManager.poll();
        }
    };
    /**
     * Pending one-shot poll task; null when paused or not yet started.
     */
    private ScheduledFuture<?> pollFuture;
    /**
     * Bumped by pausePoll; each poll compares it with the value captured at send time, so replies
     * from before a pause are ignored.
     */
    private volatile int pollGeneration;
    /**
     * Handles each reply that passes the generation check: updates counters, stores new notices,
     * delivers fresh transient notices, then schedules the next poll, so polling runs as a chain
     * of one-shot tasks rather than at a fixed rate.
     */
    private RemoteClient.Callback<PacketPollNotices> pollNotificationsCallback =
            new RemoteClient.Callback<PacketPollNotices>() {
                @Override
                public void onSuccess(PacketPollNotices response) throws RemoteClient.FriendlyException {
                    DebugLog.d(TAG, "Successfully polled notices: " + response.toString());

                    // chipGiftCount wins over freeChipsCount when both are present; either one
                    // feeds the same free chips counter.
                    if (response.chipGiftCount != null) {
                        updateChipsCount(response.chipGiftCount);
                    } else if (response.freeChipsCount != null) {
                        updateChipsCount(response.freeChipsCount);
                    }

                    if (response.rewardInboxCount != null) {
                        updateRewardInboxCount(response.rewardInboxCount);
                    }

                    if (response.groupJoinRequests != null) {
                        updateGroupJoinRequestCount(response.groupJoinRequests);
                    }

                    if (response.followersCount != null) {
                        updateFollowersCount(response.followersCount);
                    }

                    if (response.unreadConversationCount != null) {
                        updateUnreadConversationCount(response.unreadConversationCount);
                    }

                    if (response.notices.size() > 0) {

                        // The new cursor is the id of the reply's last element, not its largest
                        // id.
                        notices_last_id = response.notices.get(response.notices.size() - 1).id;
                        // Notices with an id at or below the last stored one are skipped below, so
                        // a notice repeated across replies is stored once; 0 when nothing is
                        // stored yet.
                        int ori_last = 0;
                        if (notices.size() > 0) {
                            ori_last = notices.get(notices.size() - 1).id;
                        }
                        for (Notice notice : response.notices) {
                            try {
                                // data holds JSON text; when it does not parse, the raw string
                                // becomes the message so the notice still has text to show.
                                notice.noticeData = Model.create(Notice.NoticeData.class, new JSONObject(notice.data));
                            } catch (JSONException e) {
                                notice.noticeData = new Notice.NoticeData();
                                notice.noticeData.message  = notice.data;
                            }
                        }

                        for (Notice notice : response.notices) {
                            // Only notices with a newer id and one of the listed types are stored;
                            // the others are still parsed and still set the cursor. Example: with
                            // last stored id 40, a notice of id 41 and type 30 is kept, and one of
                            // id 41 and type 9 is not.
                            if (notice.id > ori_last && (
                                    (notice.type >= 7 && notice.type <= 8)
                                            || (notice.type >= 27 && notice.type <= 32)
                                            || (notice.type==13)
                                            || (notice.type==12)
                                            || (notice.type==16)
                                            || (notice.type==10))
                                    ) {
                                notices.add(notice);
                            }
                        }

                        if (response.notices.size() > 0) {
                            // Unread count is the id gap, not a count of stored notices: last id
                            // 57 and last seen 50 report 7, and a seen id past the last id reports
                            // 0.
                            int last_viewed_id = notices_last_seen_id == null ? 0 : notices_last_seen_id.intValue();

                            Notice lastNotice = response.notices.get(response.notices.size() - 1);

                            for (final NotificationListener listener : notificationListeners) {
                                listener.onNoticeReceived(lastNotice);
                                listener.onNoticeUnreadCountChanged(Math.max(notices_last_id - last_viewed_id, 0));
                            }
                        }

                    }

                    // This local list shadows the notices field and gathers only this reply's
                    // transient notices.
                    List<TransientNotice> notices = new ArrayList<TransientNotice>();

                    Integer newLastId = transient_notices_last_id;
                    long currentServerTime = ATAApplication.sharedApplication.getCurrentServerTime();
                    // The cursor moves past every transient notice, but only those newer than the
                    // old cursor and at most 40 server-time units old are delivered; stale ones
                    // are skipped for good.
                    for (TransientNotice notice : response.transientNotices) {
                        if (newLastId == null || notice.id > newLastId) {
                            newLastId = notice.id;
                        }
                        long diff = currentServerTime - notice.timestamp;
                        boolean noticeIsNew = diff <= 40;

                        // Compares against the cursor from before this reply, so every new notice
                        // in the batch passes whatever its order.
                        if ((transient_notices_last_id == null || notice.id > transient_notices_last_id) &&
                                noticeIsNew) {
                            notices.add(notice);
                        }
                    }
                    transient_notices_last_id = newLastId;

                    if (notices.size() > 0) {
                        for (NotificationListener listener : notificationListeners) {
                            // Each listener gets its own copy of the list.
                            listener.onTransientNoticeReceived(new ArrayList<TransientNotice>(notices));
                        }
                    }

                    // Schedule next poll
                    pollFuture = ATAApplication.WORKERS.schedule(pollTask, notices_ping_rate, TimeUnit.SECONDS);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // A failure keeps the chain going: the next poll is scheduled at the same
                    // rate.
                    DebugLog.e(TAG, "Failed to poll notifications: " + failure.friendlyMessage.toString());

                    // Reschedule next poll
                    pollFuture = ATAApplication.WORKERS.schedule(pollTask, notices_ping_rate, TimeUnit.SECONDS);
                }
            };
    /**
     * A set, so adding a listener twice registers it once; the order of notification is not fixed.
     */
    private Set<NotificationListener> notificationListeners = new HashSet<NotificationListener>();
    /**
     * Stored notices in arrival order; this class only appends to it.
     */
    private List<Notice> notices = new ArrayList<Notice>();

    public NoticeManager(Client client) {
        super(client);
        // Reads the default preferences with 0 as the fallback, so notices_last_seen_id is
        // non-null from the start.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ATAApplication.sharedApplication);
        notices_last_seen_id = preferences.getInt("notification_last_viewed_id", 0);
    }

    /**
     * Each cursor is sent only when non-null, so the first poll asks without one; ModelCallback
     * parses the reply into PacketPollNotices.
     */
    public void getNotices(Integer last_id, Integer transient_last_id, final RemoteClient.Callback<PacketPollNotices> callback) {
        Bundle params = new Bundle();
        if (last_id != null) {
            params.putInt("notices_last_id", last_id);
        }
        if (transient_last_id != null) {
            params.putInt("transient_notices_last_id", transient_last_id);
        }

        client.performRemoteCall("game/poll/notices", params, new ModelCallback(callback, PacketPollNotices.class));
    }

    /**
     * Only tells the server; local state is updated by the caller, as setNoticesRead does.
     */
    public void setNoticeLastViewedId(int notice_id, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("last_viewed_id", notice_id);
        client.performRemoteCall("game/message/set_notices_last_viewed_id/", params, callback);
    }

    public Integer getNoticesLastId() {
        return notices_last_id;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public ArrayList<Notice> getNotices() {
        return new ArrayList<Notice>(notices);
    }


    /**
     * Recreates the set if it is null, so registering always works.
     */
    public void addNotificationListener(NotificationListener listener) {
        if (notificationListeners == null) {
            notificationListeners = new HashSet<NotificationListener>();
        }
        notificationListeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        if (notificationListeners != null) {
            notificationListeners.remove(listener);
        }
    }

    /**
     * Cancels the pending scheduled task; the reply of a poll already in flight is dropped and
     * schedules no next one.
     */
    public void pausePoll() {
        // Bumped before cancelling, so a reply already in flight fails its generation check and
        // schedules nothing.
        pollGeneration++;
        if (pollFuture != null && !pollFuture.isCancelled()) {
            // cancel(true) also interrupts the task if it is running poll at that moment.
            pollFuture.cancel(true);
        }
        pollFuture = null;
    }

    /**
     * The new rate applies to every later reschedule. A poll starts at once only when none is
     * pending; otherwise only the rate changes.
     */
    public void resumePoll(int resume_in_seconds) {
        notices_ping_rate = resume_in_seconds;
        if (pollFuture == null || pollFuture.isCancelled()) {
            // Start polling
            pollFuture = ATAApplication.WORKERS.schedule(pollTask, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * A future that has already run still counts, so this is also true while a reply is awaited.
     */
    public boolean isPolling() {
        return (pollFuture != null && !pollFuture.isCancelled());
    }

    private void poll() {
        // Captures the generation at send time; both callbacks forward only if no pause happened
        // since then.
        final int generation = pollGeneration;
        getNotices(notices_last_id, transient_notices_last_id, new RemoteClient.Callback<PacketPollNotices>() {
            @Override
            public void onSuccess(PacketPollNotices response) throws RemoteClient.FriendlyException {
                if (generation == pollGeneration) {
                    pollNotificationsCallback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if (generation == pollGeneration) {
                    pollNotificationsCallback.onFailure(failure);
                }
            }
        });
    }

    /**
     * Sends the newest id to the server only when it is ahead of the seen id, and moves the local
     * seen id only after the server accepts it. Listeners are told 0 unread at once in either
     * case.
     */
    public void setNoticesRead() {

        if (notices_last_id != null && (notices_last_seen_id == null || notices_last_id > notices_last_seen_id)) {
            setNoticeLastViewedId(notices_last_id, new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                    DebugLog.d(TAG, "Successfully set last viewed id.");
                    notices_last_seen_id = notices_last_id;
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e(TAG, "Failed to set last viewed id.");
                }
            });
        }
        for (final NotificationListener listener : notificationListeners) {
            listener.onNoticeUnreadCountChanged(0);
        }
    }

    /**
     * Moves the seen id only forward: 60 after 50 is taken, 40 is ignored. Only local state
     * changes.
     */
    public void setNoticesLastSeenId(int noticeId) {
        if (notices_last_seen_id == null || noticeId > notices_last_seen_id) {
            notices_last_seen_id = noticeId;
        }
    }

    public int getNoticesLastSeenId() {
        return notices_last_seen_id == null ? 0 : notices_last_seen_id.intValue();
    }

    /**
     * Returns 0 until a poll has set notices_last_id.
     */
    public int getNoticesUnreadCount() {
        if (notices_last_id != null && notices_last_seen_id != null) {
            return Math.max(notices_last_id - notices_last_seen_id, 0);
        }
        return 0;
    }

    public int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    public int getRewardInboxCount() {
        return rewardInboxCount;
    }

    public int getGroupJoinRequestCount() {
        return groupJoinRequestCount;
    }

    public int getFreeChipsCount() {
        return freeChipsCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    /**
     * Stores the value and notifies listeners only when it changed.
     */
    private void updateRewardInboxCount(int rewardInboxCount) {
        if (this.rewardInboxCount != rewardInboxCount) {
            this.rewardInboxCount = rewardInboxCount;
            for (NotificationListener notificationListener : notificationListeners) {
                notificationListener.onRewardInboxCountChanged(this.rewardInboxCount);
            }
        }
    }

    private void updateGroupJoinRequestCount(int groupJoinRequestCount) {
        if (this.groupJoinRequestCount != groupJoinRequestCount) {
            this.groupJoinRequestCount = groupJoinRequestCount;
            for (final NotificationListener notificationListener : notificationListeners) {
                notificationListener.onGroupJoinRequestCountChanged(this.groupJoinRequestCount);
            }
        }
    }

    private void updateChipsCount(int freeChipsCount) {
        if (this.freeChipsCount != freeChipsCount) {
            this.freeChipsCount = freeChipsCount;
            for (final NotificationListener notificationListener : notificationListeners) {
                notificationListener.onFreeChipsCountChanged(this.freeChipsCount);
            }
        }
    }

    /**
     * Lowers the count by one only when the conversation had unread messages, and never below 0.
     */
    public void markConversationRead(Conversation conversation) {
        if (conversation.unreadMessagesCount > 0)
            updateUnreadConversationCount(Math.max(getUnreadConversationCount() - 1, 0));
    }

    public void updateUnreadConversationCount(int count) {
        if (unreadConversationCount != count) {
            unreadConversationCount = count;
            for (final NotificationListener notificationListener : notificationListeners) {
                notificationListener.onUnreadConversationCountChanged(unreadConversationCount);
            }
        }
    }

    public void updateFollowersCount(int count) {
        if (followersCount != count) {
            followersCount = count;
            for (NotificationListener notificationListener : notificationListeners) {
                notificationListener.onFollowersCountChanged(followersCount);
            }
        }
    }

    /**
     * Decrements first, then notifies only when the result is 0 or more.
     */
    public void rewardInboxCollected() {
        if (--rewardInboxCount >= 0) {
            for (final NotificationListener l : notificationListeners) {
                l.onRewardInboxCountChanged(rewardInboxCount);
            }
        }
    }

    /**
     * Decrements first, then notifies only when the result is 0 or more.
     */
    public void groupJoinRequestAcceptedOrDeclined() {
        groupJoinRequestCount--;
        if (groupJoinRequestCount >= 0) {
            for (final NotificationListener notificationListener : notificationListeners) {
                notificationListener.onGroupJoinRequestCountChanged(groupJoinRequestCount);
            }
        }
    }

    /**
     * Clears the count and notifies, unless it is already 0.
     */
    public void groupDeleted() {
        if (groupJoinRequestCount != 0) {
            groupJoinRequestCount = 0;
            for (final NotificationListener notificationListener : notificationListeners) {
                notificationListener.onGroupJoinRequestCountChanged(groupJoinRequestCount);
            }
        }
    }

    /**
     * Decrements first, then notifies only when the result is 0 or more.
     */
    public void chipCollected() {
        if (--freeChipsCount >= 0) {
            for (final NotificationListener l : notificationListeners) {
                l.onFreeChipsCountChanged(freeChipsCount);
            }
        }
    }

}
