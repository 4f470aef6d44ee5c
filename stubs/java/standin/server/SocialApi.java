/*
 * Part of the stand-in game server (see StandInServer): the game API's social paths: chat,
 * notices, friends, private messages, groups, wall posts, gifts, leaderboards, achievements,
 * the reward inbox and the smaller paths. What one player sends shows where another reads it.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialApi {
	static final int CHAT_HISTORY = 50;
	static final int GIFT_DAYS = 7;

	private final State state;
	private final GameApi game;

	SocialApi(State state, GameApi game) {
		this.state = state;
		this.game = game;
	}

	Object handle(String route, Request r, Account a) throws ApiException {
		if (route.startsWith("push/")) {
			state.record(route, r.params);
			return Json.obj();
		}
		switch (route) {
			// Chat
			case "message/send_chat":
				return chatLine(state.casinoChat, a, r.str("message"));
			case "message/send_group_chat":
				return chatLine(memberGroup(a, r.integer("group_id")).chat, a, r.str("message"));
			case "poll/global_chat":
				return Json.obj("casino_chat", since(state.casinoChat, r.integer("casino_chat_last_id", 0)),
						"news_chat", since(state.newsChat, r.integer("news_chat_last_id", 0)));
			case "poll/group_chat":
				return Json.obj("group_chat", since(memberGroup(a, r.integer("group_id")).chat,
						r.integer("group_chat_last_id", 0)));
			// Notices
			case "poll/notices":
				return pollNotices(r, a);
			case "message/set_notices_last_viewed_id":
				a.noticesLastViewedId = r.integer("last_viewed_id");
				return Json.obj();
			// Friends
			case "relationship/get_friends":
				return friends(a, r);
			case "relationship/get_followers":
				return Json.array(page(friendRows(a, a.requestsReceived), r));
			case "relationship/search_friends":
				return searchUsers(a, r.str("name"), r.integer("limit", 20));
			case "relationship/send_request":
				return sendRequest(a, other(r.integer("user_id")));
			case "relationship/cancel_request":
			case "relationship/ignore_request":
			case "relationship/unfriend":
				unlink(a, other(r.integer("user_id")));
				return Json.obj();
			case "relationship/collect_chips":
				return collectChips(a, r.integer("user_id"));
			case "relationship/send_chips":
				return sendChips(a, other(r.integer("user_id")));
			case "relationship/send_activity_invite":
				return invite(a, other(r.integer("user_id")), r);
			case "privacy/comments/set_blocked_user":
				return block(a, other(r.integer("from_user_id")), r.bool("blocked"));
			// Private messages
			case "private_message/get_inbox":
				return inbox(a);
			case "private_message/get_conversation":
				return conversation(a, other(r.integer("other_user_id")), r.integer("lastId", 0));
			case "private_message/send_message":
				return sendMessage(a, other(r.integer("to_user_id")), r.str("message").trim());
			case "private_message/clear_private_messages":
				return clearMessages(a, r.integer("other_user_id"));
			// Wall posts and gifts
			case "message/send_comment":
				return sendComment(a, other(r.integer("recipient_id")), r.str("comment"), 0);
			case "message/get_comments":
				return comments(other(r.integer("comment_user_id")), r);
			case "message/delete_comment":
				return deleteComment(a, r.integer("comment_id"));
			case "gift/send_gift":
				return sendGift(a, other(r.integer("to_user_id")), r.integer("item_id"), r.bool("include_comment", false));
			case "gift/send_gifts":
				return sendGifts(a, r);
			// Activities
			case "poll/get_activities":
				return Json.obj("activities", activities(a));
			case "poll/get_previews":
				return Json.obj("previews", activities(a));
			// Rewards, achievements, leaderboards, promos
			case "achievement/collect_reward":
				return collectAchievement(a, r.integer("achievement_id"));
			case "reward_inbox/get_reward_inbox":
				return Json.array(page(new ArrayList<>(a.rewardInbox), r));
			case "reward_inbox/collect_reward":
				return collectReward(a, r.integer("reward_id"));
			case "leaderboard/get_leaderboard_previews":
				return previews(a, r.integer("scope_type"));
			case "leaderboard/get_leaderboard":
				return leaderboard(a, r.integer("scope_type"), r.integer("leaderboard_type"));
			case "distribution/submit_referral_code":
				return submitReferral(a, r.str("referral_code"));
			case "distribution/set_facebook_referrals":
				state.record(route, r.params);
				return Json.obj();
			case "promo/get_promos":
				return Json.obj("array", state.loginExtras.containsKey("promos") ? state.loginExtras.get("promos") : new ArrayList<>());
			case "sponsorpay/claim_video_reward":
			case "sponsorpay/claim_speed_up":
				return Json.obj("bank_account", GameApi.bank(a));
			case "moderator/get_quick_messages":
				return quickMessages(r.str("action"));
			default:
				return new GroupApi(state, game).handle(route, r, a);
		}
	}

	private Account other(int id) throws ApiException {
		Account account = state.account(id);
		if (account == null) {
			throw new ApiException(404, "No such user");
		}
		return account;
	}

	// ---- Chat ----

	private Map<String, Object> chatLine(List<Map<String, Object>> chat, Account a, String message) throws ApiException {
		if (message.trim().isEmpty()) {
			throw new ApiException(400, "Empty message");
		}
		Map<String, Object> line = Json.obj("id", state.nextId(), "user_id", a.id, "username", a.username,
				"username_rgb", 0, "message", message, "timestamp", State.now());
		chat.add(line);
		return line;
	}

	private static List<Map<String, Object>> since(List<Map<String, Object>> chat, int lastId) {
		List<Map<String, Object>> lines = new ArrayList<>();
		for (Map<String, Object> line : chat) {
			if ((Integer) line.get("id") > lastId) {
				lines.add(line);
			}
		}
		return lastId == 0 && lines.size() > CHAT_HISTORY ? lines.subList(lines.size() - CHAT_HISTORY, lines.size()) : lines;
	}

	State.Group memberGroup(Account a, int groupId) throws ApiException {
		State.Group group = state.groups.get(groupId);
		if (group == null || !group.members.contains(a.id)) {
			throw new ApiException(403, "You are not a member of this group");
		}
		return group;
	}

	// ---- Notices ----

	/**
	 * A notice (shown in the notice list): data is JSON text {message, user_id}.
	 */
	void notice(Account to, int type, Account from, String message) {
		to.notices.add(Json.obj("id", to.notices.size() + 1, "type", type, "timestamp", State.now(),
				"data", StandInServer.GSON.toJson(Json.obj("message", message, "user_id", from.id))));
	}

	/**
	 * A transient notice (a pop-up while online): data is a JSON object.
	 */
	void transientNotice(Account to, int type, Map<String, Object> data) {
		to.transientNotices.add(Json.obj("id", state.nextId(), "type", type, "timestamp", (long) State.now(), "data", data));
	}

	private Object pollNotices(Request r, Account a) throws ApiException {
		int noticesLast = r.integer("notices_last_id", 0);
		int transientLast = r.integer("transient_notices_last_id", 0);
		List<Object> notices = new ArrayList<>();
		for (Map<String, Object> notice : a.notices) {
			if ((Integer) notice.get("id") > noticesLast) {
				notices.add(notice);
			}
		}
		List<Object> transients = new ArrayList<>();
		for (Map<String, Object> notice : a.transientNotices) {
			if ((Integer) notice.get("id") > transientLast) {
				transients.add(notice);
			}
		}
		int rewards = 0;
		for (Map<String, Object> reward : a.rewardInbox) {
			rewards += Boolean.TRUE.equals(reward.get("collected")) ? 0 : 1;
		}
		State.Group group = state.groups.get(a.groupId);
		int joinRequests = group != null && group.ownerId == a.id ? group.joinRequests.size() : 0;
		return Json.obj("notices", notices, "transient_notices", transients,
				"chip_gift_count", a.chipsFrom.size(), "reward_inbox_count", rewards,
				"group_join_requests", joinRequests, "followers_count", a.requestsReceived.size(),
				"unread_conversation_count", unreadConversations(a));
	}

	// ---- Friends ----

	Map<String, Object> friendRow(Account viewer, Account friend) {
		Map<String, Object> row = game.gameUser(friend);
		int sentAt = viewer.chipsSentAt.getOrDefault(friend.id, 0);
		row.putAll(Json.obj("activity_type", friend.slotRoomId == 0 ? 0 : 2,
				"activity_sub_type", friend.slotMachineId, "activity_id", friend.slotRoomId,
				"chip_gift_received", viewer.chipsFrom.contains(friend.id),
				"chip_gift_sending_disabled", State.now() - sentAt < 86400,
				"bidirectional", viewer.friends.contains(friend.id)));
		return row;
	}

	private List<Map<String, Object>> friendRows(Account viewer, Iterable<Integer> ids) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Integer id : ids) {
			Account friend = state.account(id);
			if (friend != null) {
				rows.add(friendRow(viewer, friend));
			}
		}
		return rows;
	}

	private static <T> List<T> page(List<T> rows, Request r) throws ApiException {
		int offset = Math.min(r.integer("offset", 0), rows.size());
		int limit = r.integer("limit", rows.size());
		return new ArrayList<>(rows.subList(offset, Math.min(rows.size(), offset + limit)));
	}

	private Object friends(Account a, Request r) throws ApiException {
		List<Map<String, Object>> rows = friendRows(a, a.friends);
		int sort = r.integer("sort_type", 0);
		if (sort == 1) {
			rows.sort(Comparator.comparing(row -> -(Integer) row.get("is_online")));
		} else if (sort == 2) {
			rows.sort(Comparator.comparing(row -> ((String) row.get("username")).toLowerCase()));
		}
		return Json.array(page(rows, r));
	}

	private Object searchUsers(Account a, String name, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		String query = name.trim().toLowerCase();
		for (Map<String, Object> row : friendRows(a, a.friends)) {
			if (rows.size() < limit && ((String) row.get("username")).toLowerCase().contains(query)) {
				rows.add(row);
			}
		}
		return Json.array(rows);
	}

	/**
	 * 0 none, 1 request sent, 2 request received, 3 friends; as the viewer sees the other.
	 */
	static int relationship(Account viewer, Account other) {
		if (viewer.friends.contains(other.id)) {
			return 3;
		}
		if (viewer.requestsSent.contains(other.id)) {
			return 1;
		}
		return viewer.requestsReceived.contains(other.id) ? 2 : 0;
	}

	private Object sendRequest(Account a, Account other) throws ApiException {
		if (other.id == a.id || other.blockedUsers.contains(a.id)) {
			throw new ApiException(400, "You cannot add this player");
		}
		if (a.requestsReceived.remove(other.id)) {
			other.requestsSent.remove(a.id);
			a.friends.add(other.id);
			other.friends.add(a.id);
			notice(other, 30, a, a.username + " accepted your friend request");
		} else if (!a.friends.contains(other.id) && a.requestsSent.add(other.id)) {
			other.requestsReceived.add(a.id);
			notice(other, 28, a, a.username + " wants to be your friend");
			transientNotice(other, 7, Json.obj("user_id", a.id, "message", a.username + " wants to be your friend"));
		}
		return Json.obj("user_id", other.id, "relationship", relationship(a, other));
	}

	private static void unlink(Account a, Account other) {
		a.friends.remove(other.id);
		other.friends.remove(a.id);
		a.requestsSent.remove(other.id);
		other.requestsReceived.remove(a.id);
		a.requestsReceived.remove(other.id);
		other.requestsSent.remove(a.id);
	}

	private Object collectChips(Account a, int friendId) throws ApiException {
		if (!a.chipsFrom.remove(friendId)) {
			throw new ApiException(400, "No chips to collect");
		}
		a.balance += state.friendChipsAmount;
		return Json.obj("amount", state.friendChipsAmount, "bank_account", GameApi.bank(a));
	}

	private Object sendChips(Account a, Account friend) throws ApiException {
		if (!a.friends.contains(friend.id)) {
			throw new ApiException(400, "You can only send chips to friends");
		}
		if (State.now() - a.chipsSentAt.getOrDefault(friend.id, 0) < 86400) {
			throw new ApiException(400, "You already sent chips today");
		}
		a.chipsSentAt.put(friend.id, State.now());
		friend.chipsFrom.add(a.id);
		transientNotice(friend, 5, Json.obj("user_id", a.id, "username", a.username));
		return Json.obj();
	}

	private Object invite(Account a, Account friend, Request r) throws ApiException {
		transientNotice(friend, 4, Json.obj("user_id", a.id, "username", a.username,
				"activity_type", r.integer("activity_type"), "activity_sub_type", r.integer("activity_sub_type"),
				"activity_id", r.integer("activity_id")));
		return Json.obj();
	}

	private Object block(Account a, Account other, boolean blocked) {
		if (blocked) {
			a.blockedUsers.add(other.id);
			unlink(a, other);
		} else {
			a.blockedUsers.remove(other.id);
		}
		return Json.obj();
	}

	/**
	 * The Profile keys of another player as the viewer sees them.
	 */
	Object profile(Account viewer, Account other) throws ApiException {
		if (other == null) {
			throw new ApiException(404, "No such user");
		}
		Map<String, Object> profile = game.gameUser(other);
		List<Object> achievements = new ArrayList<>();
		for (Map.Entry<Integer, long[]> e : other.achievements.entrySet()) {
			achievements.add(Json.obj("id", e.getKey(), "level", (int) e.getValue()[0],
					"collected_level", (int) e.getValue()[1], "progress", e.getValue()[2]));
		}
		profile.putAll(Json.obj("num_friend", other.friends.size(), "profile_bank_account", GameApi.bank(other),
				"group_info", other.groupId == 0 ? null : game.groupInfo(other),
				"status_message", other.statusMessage, "comments_blocked", viewer.blockedUsers.contains(other.id),
				"relationship", relationship(viewer, other),
				"activity_type", other.slotRoomId == 0 ? 0 : 2, "activity_sub_type", other.slotMachineId,
				"activity_id", other.slotRoomId, "other_user_achievements", achievements));
		return profile;
	}

	// ---- Private messages ----

	private static Map<String, Object> privateMessage(Map<String, Object> m) {
		return Json.obj("id", m.get("id"), "from_user_id", m.get("from_user_id"), "message", m.get("message"),
				"timestamp", m.get("timestamp"));
	}

	private static boolean between(Map<String, Object> m, int a, int b) {
		int from = (Integer) m.get("from_user_id");
		int to = (Integer) m.get("to_user_id");
		return (from == a && to == b) || (from == b && to == a);
	}

	@SuppressWarnings("unchecked")
	private static boolean hiddenFor(Map<String, Object> m, int userId) {
		return ((List<Integer>) m.get("hidden_for")).contains(userId);
	}

	private Map<String, Object> conversationOf(Account a, Account other, int lastId, boolean markRead) {
		List<Object> messages = new ArrayList<>();
		int unread = 0;
		for (Map<String, Object> m : state.privateMessages) {
			if (!between(m, a.id, other.id) || hiddenFor(m, a.id)) {
				continue;
			}
			boolean toMe = (Integer) m.get("to_user_id") == a.id;
			if (toMe && !Boolean.TRUE.equals(m.get("read"))) {
				unread++;
				if (markRead) {
					m.put("read", true);
				}
			}
			if ((Integer) m.get("id") > lastId) {
				messages.add(privateMessage(m));
			}
		}
		return Json.obj("other_user_id", other.id, "other_username", other.username,
				"unread_messages_count", markRead ? 0 : unread, "messages", messages);
	}

	private Object inbox(Account a) {
		Map<Integer, Map<String, Object>> latest = new LinkedHashMap<>();
		for (Map<String, Object> m : state.privateMessages) {
			if (hiddenFor(m, a.id)) {
				continue;
			}
			int from = (Integer) m.get("from_user_id");
			int to = (Integer) m.get("to_user_id");
			if (from == a.id || to == a.id) {
				int otherId = from == a.id ? to : from;
				latest.remove(otherId);
				latest.put(otherId, m);
			}
		}
		List<Object> conversations = new ArrayList<>();
		int unreadConversations = 0;
		for (Map.Entry<Integer, Map<String, Object>> e : latest.entrySet()) {
			Account other = state.account(e.getKey());
			if (other == null) {
				continue;
			}
			Map<String, Object> conversation = conversationOf(a, other, 0, false);
			conversation.put("messages", Json.arr(privateMessage(e.getValue())));
			unreadConversations += (Integer) conversation.get("unread_messages_count") > 0 ? 1 : 0;
			conversations.add(0, conversation);
		}
		return Json.obj("conversations", conversations, "total_unread_conversation_count", unreadConversations);
	}

	private int unreadConversations(Account a) {
		return (Integer) ((Map<?, ?>) inbox(a)).get("total_unread_conversation_count");
	}

	private Object conversation(Account a, Account other, int lastId) {
		return conversationOf(a, other, lastId, true);
	}

	private Object sendMessage(Account a, Account to, String message) throws ApiException {
		if (message.isEmpty()) {
			throw new ApiException(400, "Empty message");
		}
		if (to.blockedUsers.contains(a.id)) {
			throw new ApiException(403, "This player does not accept your messages");
		}
		Map<String, Object> m = Json.obj("id", state.nextId(), "from_user_id", a.id, "to_user_id", to.id,
				"message", message, "timestamp", State.now(), "read", false, "hidden_for", new ArrayList<Integer>());
		state.privateMessages.add(m);
		transientNotice(to, 9, Json.obj("user_id", a.id, "username", a.username, "message", message));
		return privateMessage(m);
	}

	@SuppressWarnings("unchecked")
	private Object clearMessages(Account a, int otherId) {
		for (Map<String, Object> m : state.privateMessages) {
			if (between(m, a.id, otherId) && !hiddenFor(m, a.id)) {
				((List<Integer>) m.get("hidden_for")).add(a.id);
			}
		}
		return Json.obj();
	}

	// ---- Wall posts and gifts ----

	private Map<String, Object> sendComment(Account a, Account wall, String text, int itemId) throws ApiException {
		if (wall.blockedUsers.contains(a.id)) {
			throw new ApiException(403, "This player does not accept wall posts");
		}
		if (text.trim().isEmpty() && itemId == 0) {
			throw new ApiException(400, "Empty post");
		}
		Map<String, Object> comment = Json.obj("id", state.nextId(), "user_id", a.id, "username", a.username,
				"comment", text.length() > 200 ? text.substring(0, 200) : text, "item_id", itemId, "timestamp", State.now());
		wall.comments.add(comment);
		if (wall.id != a.id) {
			notice(wall, 7, a, a.username + " wrote on your wall");
		}
		return comment;
	}

	private Object comments(Account wall, Request r) throws ApiException {
		List<Map<String, Object>> newestFirst = new ArrayList<>(wall.comments);
		java.util.Collections.reverse(newestFirst);
		return Json.array(page(newestFirst, r));
	}

	private Object deleteComment(Account a, int commentId) throws ApiException {
		for (Account wall : state.accounts.values()) {
			for (Iterator<Map<String, Object>> it = wall.comments.iterator(); it.hasNext();) {
				Map<String, Object> comment = it.next();
				if ((Integer) comment.get("id") == commentId) {
					if (wall.id != a.id && (Integer) comment.get("user_id") != a.id) {
						throw new ApiException(403, "You cannot delete this post");
					}
					it.remove();
					return Json.obj();
				}
			}
		}
		throw new ApiException(404, "No such post");
	}

	/**
	 * The tech tree's item, or null.
	 */
	private JsonObject item(int itemId) {
		JsonObject items = state.techTree().getAsJsonObject("items");
		return items == null ? null : items.getAsJsonObject(String.valueOf(itemId));
	}

	private static long itemNumber(JsonObject item, String key) {
		JsonElement value = item == null ? null : item.get(key);
		return value == null || value.isJsonNull() ? 0 : value.getAsLong();
	}

	private void giveGift(Account a, Account to, int itemId) {
		to.gift = Json.obj("id", itemId, "expire_date", State.now() + GIFT_DAYS * 86400);
		to.balance += itemNumber(item(itemId), "balance_gift");
		to.rewardInbox.add(Json.obj("id", state.nextId(), "title", "A gift from " + a.username,
				"description", a.username + " sent you a gift", "points", 0L, "balance", 0L,
				"award_date", State.now(), "reward_type", 2, "data", Json.obj("item_id", itemId), "collected", false));
		notice(to, 31, a, a.username + " sent you a gift");
	}

	private Object sendGift(Account a, Account to, int itemId, boolean includeComment) throws ApiException {
		JsonObject item = item(itemId);
		if (item == null && state.techTree().has("items")) {
			throw new ApiException(400, "Unknown item");
		}
		long cost = itemNumber(item, "cost");
		long pointsCost = itemNumber(item, "points_cost");
		if (a.balance < cost || a.points < pointsCost) {
			throw new ApiException(400, "Not enough chips");
		}
		a.balance -= cost;
		a.points -= pointsCost;
		giveGift(a, to, itemId);
		Map<String, Object> comment = includeComment ? sendComment(a, to, "", itemId) : null;
		return Json.obj("gift", to.gift, "comment", comment, "bank_account", GameApi.bank(a));
	}

	private Object sendGifts(Account a, Request r) throws ApiException {
		int itemId = r.integer("item_id");
		for (String id : r.list("to_user_id[]")) {
			giveGift(a, other(Integer.parseInt(id)), itemId);
		}
		return Json.obj();
	}

	private List<Object> activities(Account a) {
		List<Object> activities = new ArrayList<>();
		for (Integer id : a.friends) {
			Account friend = state.account(id);
			if (friend != null && friend.slotRoomId != 0) {
				activities.add(Json.obj("activity_type", 2, "activity_sub_type", friend.slotMachineId,
						"activity_id", friend.slotRoomId));
			}
		}
		return activities;
	}

	// ---- Rewards, achievements, leaderboards ----

	private Object collectAchievement(Account a, int achievementId) throws ApiException {
		JsonObject sets = state.techTree().getAsJsonObject("achievement_sets");
		JsonObject set = sets == null ? null : sets.getAsJsonObject(String.valueOf(achievementId));
		long[] held = a.achievements.get(achievementId);
		if (set == null || held == null || held[0] <= held[1]) {
			throw new ApiException(400, "Nothing to collect");
		}
		JsonObject rewards = set.getAsJsonObject("level_rewards");
		int level = (int) held[1] + 1;
		long reward = rewards != null && rewards.has(String.valueOf(level)) ? rewards.get(String.valueOf(level)).getAsLong() : 0;
		held[1] = level;
		a.achievements.put(achievementId, held);
		a.balance += reward;
		Map<String, Object> reply = game.achievements(a);
		reply.put("bank_account", GameApi.bank(a));
		return reply;
	}

	private Object collectReward(Account a, int rewardId) throws ApiException {
		for (Map<String, Object> reward : a.rewardInbox) {
			if ((Integer) reward.get("id") == rewardId) {
				if (Boolean.TRUE.equals(reward.get("collected"))) {
					throw new ApiException(400, "Already collected");
				}
				reward.put("collected", true);
				a.balance += ((Number) reward.get("balance")).longValue();
				a.points += ((Number) reward.get("points")).longValue();
				return Json.obj("bank_account", GameApi.bank(a));
			}
		}
		throw new ApiException(404, "No such reward");
	}

	/**
	 * Leaderboard types: 1 total winnings, 2 biggest win, 3 winnings on the featured machine (the
	 * tech tree's first slot machine).
	 */
	private long score(Account a, int type) {
		if (type == 3) {
			return a.machineWinnings.getOrDefault(featuredMachine(), 0L);
		}
		return type == 2 ? a.slotWinningsBiggest : a.totalWinnings;
	}

	private int featuredMachine() {
		JsonObject sets = state.techTree().getAsJsonObject("slot_rule_sets");
		return sets == null || sets.size() == 0 ? 0 : Integer.parseInt(sets.keySet().iterator().next());
	}

	private List<Account> ranked(Account a, int scope, int type) {
		List<Account> players = new ArrayList<>();
		State.Group group = state.groups.get(a.groupId);
		for (Account other : state.accounts.values()) {
			if (scope != 3 || (group != null && group.members.contains(other.id))) {
				players.add(other);
			}
		}
		players.sort(Comparator.comparing((Account p) -> -score(p, type)).thenComparing(p -> p.id));
		return players;
	}

	private List<Object> users(List<Account> ranked, int type, int limit) {
		List<Object> users = new ArrayList<>();
		for (int i = 0; i < ranked.size() && i < limit; i++) {
			users.add(Json.obj("user_id", ranked.get(i).id, "username", ranked.get(i).username, "rank", i + 1,
					"value", score(ranked.get(i), type)));
		}
		return users;
	}

	private Object previews(Account a, int scope) {
		List<Object> previews = new ArrayList<>();
		for (int type = 1; type <= 3; type++) {
			List<Account> ranked = ranked(a, scope, type);
			previews.add(Json.obj("title", type == 1 ? "Top winners" : type == 2 ? "Biggest wins" : "Machine of the week",
					"leaderboard_type", type, "leaderboard_category", type == 3 ? "MACHINES" : "WINNINGS",
					"slot_machine_id", type == 3 ? featuredMachine() : null, "user_rank", ranked.indexOf(a) + 1,
					"leaderboard_users", users(ranked, type, 3), "leaderboard_rewards", state.leaderboardRewards));
		}
		return Json.obj("leaderboard_previews", previews);
	}

	private Object leaderboard(Account a, int scope, int type) {
		List<Account> ranked = ranked(a, scope, type);
		return Json.obj("leaderboard_users", users(ranked, type, 50), "user_rank", ranked.indexOf(a) + 1,
				"user_value", score(a, type), "rewards_message", "", "leaderboard_rewards", state.leaderboardRewards,
				"slot_machine_id", type == 3 ? featuredMachine() : 0);
	}

	/** A player's referral code is "R" followed by the user id. */
	private Object submitReferral(Account a, String code) throws ApiException {
		Account referrer = null;
		if (code.startsWith("R")) {
			try {
				referrer = state.account(Integer.parseInt(code.substring(1)));
			} catch (NumberFormatException e) {
				// not a code
			}
		}
		if (referrer == null || referrer.id == a.id) {
			throw new ApiException(400, "Invalid referral code");
		}
		return Json.obj("referrer", Json.obj("referrer_user_id", referrer.id, "referrer_username", referrer.username,
				"referral_code", code));
	}

	private static Object quickMessages(String action) {
		if (action.equals("disable_upload_image")) {
			return Json.obj("inappropriate", "Inappropriate picture", "copyright", "Picture of someone else");
		}
		return Json.obj("spam", "Spamming the chat", "abuse", "Abusive language", "scam", "Scam attempt");
	}

	static int bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8).length;
	}
}
