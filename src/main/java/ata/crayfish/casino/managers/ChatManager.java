/*
 * Keeps a short client-side history of lobby, news and group chat and runs a self-rescheduling
 * poll loop on the shared worker executor. resumePoll schedules pollTask at once, and pollTask
 * calls poll, which sends the newest id held in each list to the server. The global-chat reply
 * appends new messages, notifies listeners and schedules the next run chat_ping_rate seconds
 * later, so that reply alone keeps the loop going. pausePoll cancels the pending run and bumps
 * pollGeneration, so replies already in flight don't restart the loop. Group chat is polled in the
 * same cycle only for non-pending group members, and its reply schedules nothing.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatManager extends BaseRemoteManager {
	private static final String TAG = ChatManager.class.getName();
	
	/**
	 * Static, so it calls poll on the ChatManager held by the shared application, not on whichever
	 * instance scheduled it.
	 */
	private static Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			CasinoApplication.sharedApplication.chatManager.poll();
		}
	};

	// we limit the number of messages we're caching client-side (chat history) to help save
	// memory
	private static final int MESSAGE_NUM_CAP = 50;
	/**
	 * Seconds between global polls; each resumePoll replaces it, and a reply reads it when
	 * rescheduling.
	 */
	private int chat_ping_rate = 20;

	/**
	 * Each history list grows by appending, so its last element is the newest message, and that
	 * element's id is what poll reports to the server.
	 */
	private List<ActivityChat> lobbyMessages;

	private List<ActivityChat> newsMessages;

	private List<ActivityChat> groupMessages;

	private Set<ChatListener> chatListeners = new HashSet<ChatListener>();
	private ScheduledFuture<?> pollFuture;
	/**
	 * A ChatCallback copies this value when poll creates it and reschedules only if the value is
	 * unchanged; volatile so an increment made on the pausing thread is seen on the reply thread.
	 */
	private volatile int pollGeneration;

	public ChatManager(Client client) {
		super(client);
		
		lobbyMessages = new ArrayList<ActivityChat>();
		newsMessages = new ArrayList<ActivityChat>();
		groupMessages = new ArrayList<ActivityChat>();
	}
	
	public void sendGlobalChat(String message,
			final RemoteClient.Callback<ActivityChat> callback) {
		
		Bundle params = new Bundle();
		params.putInt("activity_type", 0);
		params.putString("message", message);
		
		client.performRemoteCall("game/message/send_chat/", params, new ModelCallback<ActivityChat>(callback,
				ActivityChat.class));
	}
	
	public void sendGroupChat(int groupId, String message, final RemoteClient.Callback<ActivityChat> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putString("message", message);
		
		client.performRemoteCall("game/message/send_group_chat/", params, new ModelCallback<ActivityChat>(callback,
				    ActivityChat.class));
	}
	
	public void pollGlobalChat(int newestChatId, int newestNewsChatId, final RemoteClient.Callback<PacketPollChat> callback) {
		
		Bundle params = new Bundle();
		params.putInt("casino_chat_last_id", newestChatId);
		params.putInt("news_chat_last_id", newestNewsChatId);
		
		client.performRemoteCall("game/poll/global_chat/", params, new ModelCallback<PacketPollChat>(callback,
				PacketPollChat.class));
	}
	
	public void pollGroupChat(int groupId, int newestGroupChatId, final RemoteClient.Callback<PacketPollGroupChat> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putInt("group_chat_last_id", newestGroupChatId);
		
		client.performRemoteCall("game/poll/group_chat/", params, new ModelCallback<PacketPollGroupChat>(callback,
				PacketPollGroupChat.class));
	}
	
	/**
	 * Returns a copy, so messages appended later by a poll reply do not show up in the returned
	 * list.
	 */
	public ArrayList<ActivityChat> getLobbyChat() {
		return new ArrayList<ActivityChat>(lobbyMessages);
	}
	
	public ArrayList<ActivityChat> getNewsChat() {
		return new ArrayList<ActivityChat>(newsMessages);
	}
	
	public ArrayList<ActivityChat> getGroupChat() {
		return new ArrayList<ActivityChat>(groupMessages);
	}
	
	public void addChatListener(ChatListener listener) {
		if (chatListeners == null) {
			chatListeners = new HashSet<ChatListener>();
		}
		chatListeners.add(listener);
	}
	
	public void removeChatListener(ChatListener listener) {
		if(chatListeners != null) {
			chatListeners.remove(listener);
		}
	}
	
	/**
	 * The pending run is cancelled, and a global poll reply still in flight no longer assigns a
	 * new pollFuture.
	 */
	public void pausePoll() {
		// Incremented before cancelling, so any ChatCallback created before this call now holds an
		// older generation and won't schedule again.
		pollGeneration++;
		if (pollFuture != null && !pollFuture.isCancelled()) {
			pollFuture.cancel(true);
		}
		// Cleared so that isPolling reports false and the next resumePoll schedules a new run.
		pollFuture = null;
	}
	
	public void resumePoll(int pollPingRate) {
		chat_ping_rate = pollPingRate;
		// Schedules only when nothing is pending, so calling resumePoll twice doesn't start two
		// loops; the new rate still applies from the next reschedule.
		if (pollFuture == null || pollFuture.isCancelled()) {
			pollFuture = ATAApplication.WORKERS.schedule(pollTask, 0, TimeUnit.SECONDS);
		}
	}
	
	public boolean isPolling() {
		return !(pollFuture == null || pollFuture.isCancelled());
	}
	
	/**
	 * An empty list reports id 0; for example, a lobby list ending with id 120 sends 120, so the
	 * server can return only newer messages.
	 */
	private void poll() {
		// this is the current newest id and we will pass
		// this information to server
		int newestId = 0, newsId = 0, groupChatId = 0;

		if (lobbyMessages.size() > 0) {
			newestId = lobbyMessages.get(lobbyMessages.size() - 1).id;
		}
		
		if (newsMessages.size() > 0) {
			newsId = newsMessages.get(newsMessages.size() - 1).id;
		}
		
		if (groupMessages.size() > 0) {
			groupChatId = groupMessages.get(groupMessages.size() - 1).id;
		}
		
		pollGlobalChat(newestId, newsId, new ChatCallback());

		// Group polling has no reschedule of its own; it runs once for each global poll cycle.
		if (CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup()) {
			pollGroupChat(CasinoApplication.sharedApplication.currentUser.groupInfo.groupId,
					groupChatId, new GroupChatCallback());
		}
	}
	
	/**
	 * Success and failure both reschedule, so a failed request doesn't stop the polling loop,
	 * unless polling was paused after this request was sent.
	 */
	private class ChatCallback implements RemoteClient.Callback<PacketPollChat> {
		/**
		 * Set when poll builds this callback, which is when the request is sent.
		 */
		private final int generation = pollGeneration;

		@Override
		public void onSuccess(PacketPollChat result)
				throws RemoteClient.FriendlyException {
			processChatUpdate(result);
			if (generation == pollGeneration) {
				pollFuture = ATAApplication.WORKERS.schedule(pollTask, chat_ping_rate, TimeUnit.SECONDS);
			}
		}
		
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to poll chat: " + failure.friendlyMessage);
			if (generation == pollGeneration) {
				pollFuture = ATAApplication.WORKERS.schedule(pollTask, chat_ping_rate, TimeUnit.SECONDS);
			}
		}
	}
	
	private class GroupChatCallback implements RemoteClient.Callback<PacketPollGroupChat> {
		@Override
		public void onSuccess(PacketPollGroupChat result)
				throws RemoteClient.FriendlyException {
			processGroupChatUpdate(result);
		}
		
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to poll chat: " + failure.friendlyMessage);
		}
	}

	/**
	 * Both histories are updated before listeners are called, so a listener that calls
	 * getLobbyChat or getNewsChat sees the new messages.
	 */
	private void processChatUpdate(PacketPollChat result) {
		processChats(result.casinoChat, lobbyMessages, 0);
		processChats(result.newsChat, newsMessages, 2);
		
		for (ChatListener listener : chatListeners) {
			listener.onChatUpdated(result);
		}
	}
	
	private void processGroupChatUpdate(PacketPollGroupChat result) {
		processChats(result.groupChat, groupMessages, 3);
		for (ChatListener listener : chatListeners) {
			listener.onGroupChatUpdated(result);
		}
	}
	
	/**
	 * Either list being null makes this a no-op. New messages are tagged with type and appended in
	 * the order received, then the oldest are dropped: 45 held plus 10 new gives 55, and
	 * subList(0, 5).clear() removes the first five, leaving the newest 50.
	 */
	private void processChats(ImmutableList<ActivityChat> newChat, List<ActivityChat> allChat, int type) {
		if(newChat == null || allChat == null) {
			return;
		}
		
		for(ActivityChat chat : newChat) {
			chat.chatType = type;
			allChat.add(chat);
		}

		// we truncate the number of messages we're keeping in memory
		if (allChat.size() > MESSAGE_NUM_CAP) {
			allChat.subList(0, allChat.size() - MESSAGE_NUM_CAP).clear();
		}
	}
	
}
