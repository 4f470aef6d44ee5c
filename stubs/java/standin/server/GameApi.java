/*
 * Part of the stand-in game server (see StandInServer): the game API's login, profile, bank,
 * slots, bonus games, daily wheel and store paths. Paths arrive as game/v2/<url_key>/<route>,
 * game/<route> or <route>, with or without a trailing slash; session paths carry the
 * "Authorization: MAC id=..., ts=..., nonce=..., mac=..." header of RemoteOAuthClient.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the game API's JSON calls from the shared State: handle cuts the path down to a route
 * and, for each route outside the unsigned list, checks the MAC Authorization header by
 * recomputing an HMAC-SHA256 over ts, nonce, method, request URI, host and port with the account's
 * mac key. The signature check and the dispatch both run while holding the State's monitor, so the
 * handlers change Account and State fields without further locking. The switch sends login,
 * profile, bank, slot, bonus-game, daily-wheel and store routes to methods here, in Slots or in
 * Wheel, and any other route to SocialApi, which is given this object to build its replies. A
 * failure leaves as an ApiException, and a reply that is not already a Response is wrapped by
 * Response.ok. login and createUser hand out a fresh access token and mac key, which later signed
 * calls must carry.
 */
final class GameApi {
	/** The ends of the client's urn grant types. */
	static final String TEMPORARY_GRANT = ":temporary:v1";
	static final String FACEBOOK_GRANT = ":facebook:v1";
	static final String FACEBOOK_TOKEN_PREFIX = "local-fb-";

	private static final Pattern MAC_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final List<String> UNSIGNED = Arrays.asList(
			"login/oauth", "login/report_install", "login/get_ataid_login_methods",
			"registration/oauth/create_user", "registration/generate_verification_code",
			"metrics/android/event", "user/get_avatar", "user/get_avatar_large",
			"asset/get_machine_bundle", "asset/get_audio_bundle");

	private final State state;
	private final SocialApi social;

	GameApi(State state) {
		this.state = state;
		this.social = new SocialApi(state, this);
	}

	static String route(String path) {
		String route = path;
		if (route.startsWith("game/v2/")) {
			int slash = route.indexOf('/', "game/v2/".length());
			route = slash < 0 ? "" : route.substring(slash + 1);
		} else if (route.startsWith("game/")) {
			route = route.substring("game/".length());
		}
		while (route.endsWith("/")) {
			route = route.substring(0, route.length() - 1);
		}
		return route;
	}

	Response handle(Request request) throws ApiException, IOException {
		String route = route(request.path);
		synchronized (state) {
			Account account = null;
			if (!UNSIGNED.contains(route)) {
				account = session(request);
			}
			Object reply = handle(route, request, account);
			return reply instanceof Response ? (Response) reply : Response.ok(reply);
		}
	}

	/**
	 * The account whose session signed the request; a missing, unknown or ended session is
	 * "Session expired", which makes the client log in again.
	 */
	private Account session(Request request) throws ApiException {
		if (request.authorization == null || !request.authorization.startsWith("MAC ")) {
			throw ApiException.sessionExpired();
		}
		Map<String, String> mac = new LinkedHashMap<>();
		Matcher matcher = MAC_PARAM.matcher(request.authorization);
		while (matcher.find()) {
			mac.put(matcher.group(1), matcher.group(2));
		}
		Account account = state.accountByAccessToken(mac.get("id"));
		if (account == null) {
			throw ApiException.sessionExpired();
		}
		String normalized = mac.get("ts") + "\n" + mac.get("nonce") + "\n" + request.method + "\n"
				+ request.requestUri + "\n" + request.host + "\n" + request.port + "\n" + "\n";
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(account.macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(hmac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(mac.get("mac"))) {
				throw new ApiException(401, "Invalid request signature");
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new ApiException(500, "Unable to check the signature");
		}
		return account;
	}

	private Object handle(String route, Request r, Account a) throws ApiException, IOException {
		switch (route) {
			// Login / session
			case "login/oauth":
				return login(r);
			case "login/resume_connection":
			case "login/android/resume_connection":
				return Json.obj("server_time", State.now());
			case "login/report_install":
			case "login/get_ataid_login_methods":
			case "registration/generate_verification_code":
			case "metrics/android/event":
			case "logout":
				state.record(route, r.params);
				return Json.obj("login_methods", route.equals("login/get_ataid_login_methods") ? Json.arr() : null);
			case "login/update_marketing_consent":
				a.marketingConsent = r.bool("consented");
				return Json.obj();
			case "registration/oauth/create_user":
				return createUser(r);
			case "registration/oauth/delete_game_user":
				state.accounts.remove(a.id);
				return Json.obj();
			case "link/facebook":
				Account linked = state.accountByFacebookId(facebookId(r.str("facebook_access_token")));
				if (linked != null && linked != a) {
					throw new ApiException(400, "This Facebook account belongs to another player");
				}
				a.facebookId = facebookId(r.str("facebook_access_token"));
				return Json.obj();
			// Profile and avatar
			case "user/profile_update":
				return profileUpdate(r, a);
			case "user/get_profile":
				return social.profile(a, state.account(r.integer("profile_user_id")));
			case "user/status_message_update":
				a.statusMessage = r.str("status_message");
				return Json.obj("status_message", a.statusMessage);
			case "user/report_inappropriate":
			case "user/report_wall_post":
			case "user/report_message":
			case "message/send_feedback":
			case "moderator/disable_messaging":
			case "moderator/disable_upload_image":
				state.record(route, r.params);
				return Json.obj();
			case "user/get_avatar":
			case "user/get_avatar_large":
				return avatar(r);
			case "file/upload_image_start":
				return uploadStart(r, a);
			case "file/upload_image_complete":
				return uploadComplete(r, a);
			// Bank
			case "reward/collect_freebie":
				return collectFreebie(a);
			case "reward/claim_facebook_share_reward":
				return claimShareReward(a);
			// Slots
			case "slots/join_room":
				return joinRoom(r, a);
			case "slots/leave_room":
				// A player who has joined another room since stays there.
				if (r.integer("slot_room_id", a.slotRoomId) == a.slotRoomId) {
					roomAction(a.slotRoomId, 2, "user_id", a.id);
					a.slotMachineId = 0;
					a.slotRoomId = 0;
				}
				return Json.obj();
			case "slots/play":
				return play(r, a);
			case "slots/get_updates":
				return roomUpdate(r.integer("slot_room_id"), r.integer("last_action_id", 0), a);
			case "slots/purchase_slot_machine":
				return purchaseMachine(r, a);
			case "slots/get_slot_machine_details":
				return machineDetails();
			case "asset/get_machine_bundle":
				return zip(new File(state.mediaDir, "machines/slot_machine_" + r.integer("slot_machine_id")));
			case "asset/get_audio_bundle":
				return zip(new File(state.mediaDir, "master_banks"));
			// Slot bonus games and the daily wheel
			case "bonus_game/replay":
				return replayBonus(r, a);
			case "bonus_game/verify":
				return verifyBonus(r, a);
			case "bonus_game/payout_lost_bonus":
				return payoutLostBonus(r, a);
			case "bonus_game/action":
				return Wheel.action(state, a, r.integer("bonus_game_id"));
			case "bonus_game/prompt_response":
				return Wheel.promptResponse(state, a, r.integer("bonus_game_id"), r.integer("value"));
			// Store
			case "android_store/get_products":
				return getProducts(r);
			case "android_store/purchase_product":
				return purchaseProduct(r, a);
			case "android_store/verify_app":
				return Json.obj("boolean", false);
			case "bundle/get_bundles":
				return Json.array(r.integer("bundle_type", 0) == 0 ? freeBundles() : state.bundles);
			case "bundle/buy_bundle":
				return buyBundle(r, a);
			default:
				return social.handle(route, r, a);
		}
	}

	// ---- Login ----

	private Object login(Request r) throws ApiException {
		String grant = r.str("grant_type");
		Account account;
		if (grant.equals("refresh_token")) {
			account = state.accountByRefreshToken(r.str("refresh_token"));
			if (account == null && state.tokensWithoutUser.contains(r.str("refresh_token"))) {
				return Json.obj("refresh_token", r.str("refresh_token"));
			}
			if (account == null) {
				throw new ApiException(400, "Invalid refresh token");
			}
		} else if (grant.startsWith("urn:") && grant.endsWith(FACEBOOK_GRANT)) {
			account = facebookAccount(r.str("facebook_access_token"));
		} else if (grant.startsWith("urn:") && grant.endsWith(TEMPORARY_GRANT)) {
			account = state.newAccount(null);
		} else {
			throw new ApiException(400, "Unsupported grant type " + grant);
		}
		if (!grant.endsWith(FACEBOOK_GRANT) && r.has("facebook_access_token") && account.facebookId == null) {
			String facebookId = facebookId(r.str("facebook_access_token"));
			if (state.accountByFacebookId(facebookId) == null) {
				account.facebookId = facebookId;
			}
		}
		account.accessToken = state.token();
		account.macKey = state.token();
		return loginPacket(account);
	}

	private String facebookId(String token) throws ApiException {
		if (!token.startsWith(FACEBOOK_TOKEN_PREFIX) || token.length() == FACEBOOK_TOKEN_PREFIX.length()) {
			throw new ApiException(400, "Invalid Facebook token");
		}
		return token.substring(FACEBOOK_TOKEN_PREFIX.length());
	}

	private Account facebookAccount(String token) throws ApiException {
		String facebookId = facebookId(token);
		Account account = state.accountByFacebookId(facebookId);
		if (account == null) {
			account = state.newAccount("Player" + facebookId.substring(0, Math.min(6, facebookId.length())));
			account.facebookId = facebookId;
		}
		return account;
	}

	private Object createUser(Request r) throws ApiException {
		Account account = r.has("refresh_token") ? state.accountByRefreshToken(r.str("refresh_token")) : null;
		if (account == null) {
			account = state.newAccount(null);
			if (r.has("refresh_token") && state.tokensWithoutUser.remove(r.str("refresh_token"))) {
				account.refreshToken = r.str("refresh_token");
			}
		}
		if (r.has("username")) {
			account.username = r.str("username");
		}
		account.accessToken = state.token();
		account.macKey = state.token();
		return Json.obj("access_token", account.accessToken, "refresh_token", account.refreshToken,
				"mac_key", account.macKey, "user_id", account.id);
	}

	Map<String, Object> loginPacket(Account a) {
		updateAchievements(a);
		Map<String, Object> packet = Json.obj(
				"refresh_token", a.refreshToken,
				"access_token", a.accessToken,
				"mac_key", a.macKey,
				"server_time", (long) State.now(),
				"user", loginUser(a),
				"bank_account", bank(a),
				"group_create_cost_points", (long) state.groupCreateCostPoints,
				"group_name_max_length", state.groupNameMaxLength,
				"group_description_max_length", state.groupDescriptionMaxLength,
				"membership_expire_time", a.membershipExpireTime,
				"referral_balance_reward", 0,
				"referral_points_reward", 0,
				"user_group_info", groupInfo(a));
		packet.putAll(freebie(a));
		packet.putAll(achievements(a));
		State.Group group = state.groups.get(a.groupId);
		if (group != null && group.happyPeriod != null && group.members.contains(a.id)) {
			packet.put("happy_period", group.happyPeriod);
		}
		// No tournament runs unless the operators set one; the game lobby reads the list.
		packet.put("slot_tournaments", new ArrayList<>());
		packet.putAll(state.loginExtras);
		Map<String, Object> wheel = Wheel.daily(state, a);
		if (wheel != null) {
			packet.put("bonus_game", wheel);
		}
		return packet;
	}

	// ---- Users ----

	static Map<String, Object> bank(Account a) {
		return Json.obj("balance", a.balance, "points", a.points);
	}

	Map<String, Object> gameUser(Account a) {
		return Json.obj("user_id", a.id, "username", a.username, "unique_username", a.uniqueUsername,
				"level", a.level, "stack", a.balance, "is_online", a.isOnline() ? 2 : 0,
				"slot_level", a.level, "gift", a.gift);
	}

	Map<String, Object> loginUser(Account a) {
		Map<String, Object> user = gameUser(a);
		Map<String, Object> achievements = new LinkedHashMap<>();
		for (Map.Entry<Integer, long[]> e : a.achievements.entrySet()) {
			achievements.put(String.valueOf(e.getKey()), achievement(e.getKey(), e.getValue()));
		}
		user.putAll(Json.obj("bundle_available", !freeBundles().isEmpty(),
				"slot_winnings_daily", a.slotWinningsDaily, "slot_winnings_biggest", a.slotWinningsBiggest,
				"slot_experience", a.experience,
				"slot_level_start_experience", levelStart(a.level),
				"slot_level_end_experience", levelStart(a.level + 1),
				"membership_expire_time", a.membershipExpireTime,
				"user_achievements", achievements, "bank_account", bank(a),
				"total_winnings", a.totalWinnings, "onboarding", a.onboarding,
				"group_info", a.groupId == 0 ? null : groupInfo(a)));
		return user;
	}

	Map<String, Object> groupInfo(Account a) {
		State.Group group = state.groups.get(a.groupId);
		return Json.obj("group_id", group == null ? 0 : group.id, "group_name", group == null ? "" : group.name,
				"role", group == null ? 0 : a.groupRole);
	}

	private static Map<String, Object> achievement(int id, long[] value) {
		return Json.obj("id", id, "level", (int) value[0], "collected_level", (int) value[1], "progress", value[2]);
	}

	/**
	 * Both achievement keys, which the client's hook reads together.
	 */
	Map<String, Object> achievements(Account a) {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<Integer, long[]> e : a.achievements.entrySet()) {
			list.add(achievement(e.getKey(), e.getValue()));
		}
		return Json.obj("user_achievements", list, "user_progress_achievements", new ArrayList<>(list));
	}

	/** Experience where a slot level starts: 1000 per level. */
	static int levelStart(int level) {
		return 1000 * (level - 1) * level / 2;
	}

	private Object profileUpdate(Request r, Account a) throws ApiException {
		String username = r.str("username").trim();
		if (username.isEmpty()) {
			throw new ApiException(400, "The name cannot be empty");
		}
		a.username = username;
		if (r.has("unique_username")) {
			a.uniqueUsername = r.str("unique_username");
		}
		if (r.has("avatar_type")) {
			a.avatarType = r.integer("avatar_type");
			a.avatarId = r.number("avatar_id", 0);
			if (a.avatarType == 3 && state.uploadedFiles.containsKey(a.avatarId)) {
				a.avatar = state.uploadedFiles.get(a.avatarId);
			}
		}
		a.onboarding = false;
		return loginUser(a);
	}

	private Object avatar(Request r) throws ApiException {
		Account owner = state.account(r.integer("avatar_user_id"));
		if (owner == null || owner.avatar == null) {
			throw new ApiException(404, "No picture");
		}
		return Response.bytes("image/jpeg", owner.avatar);
	}

	private Object uploadStart(Request r, Account a) throws ApiException {
		long fileId = state.nextId();
		state.pendingUploads.put(fileId, a.id);
		return Json.array(Json.arr(Json.obj(
				"url", "http://localhost/upload/" + fileId,
				"post_parameters", Json.obj("Content-Type", "image/jpeg", "key", "avatars/" + fileId),
				"key_field", "file",
				"file_id", fileId)));
	}

	private Object uploadComplete(Request r, Account a) throws ApiException {
		long fileId = r.number("file_id");
		byte[] file = state.uploadedFiles.get(fileId);
		if (file == null || !Integer.valueOf(a.id).equals(state.pendingUploads.get(fileId))) {
			throw new ApiException(400, "Upload not found");
		}
		state.pendingUploads.remove(fileId);
		a.avatar = file;
		a.avatarType = 3;
		a.avatarId = fileId;
		return Json.obj();
	}

	// ---- Bank ----

	Map<String, Object> freebie(Account a) {
		return Json.obj("next_freebie_start_time", a.freebieStartTime,
				"next_freebie_collect_time", a.freebieStartTime + state.freebiePartialSeconds,
				"next_freebie_max_time", a.freebieStartTime + state.freebieFullSeconds,
				"next_freebie_max_amount", state.freebieMaxAmount,
				"is_boosted_freebie", false);
	}

	private Object collectFreebie(Account a) throws ApiException {
		int now = State.now();
		if (now < a.freebieStartTime + state.freebiePartialSeconds) {
			throw new ApiException(400, "The free chips are not ready yet");
		}
		long elapsed = Math.min(now - a.freebieStartTime, state.freebieFullSeconds);
		long amount = state.freebieMaxAmount * elapsed / state.freebieFullSeconds;
		a.balance += amount;
		a.freebieStartTime = now;
		Map<String, Object> reply = Json.obj("amount", amount, "bank_account", bank(a));
		reply.putAll(freebie(a));
		return reply;
	}

	// ---- Slots ----

	private void checkMachine(Account a, int machineId) throws ApiException {
		if (!state.techTree().has("slot_rule_sets")) {
			return;
		}
		JsonObject rules = state.slotRuleSet(machineId);
		if (rules == null) {
			throw new ApiException(400, "Unknown slot machine");
		}
		int achievementId = rules.has("unlock_achievement_id") ? rules.get("unlock_achievement_id").getAsInt() : 0;
		int achievementLevel = rules.has("unlock_achievement_level") ? rules.get("unlock_achievement_level").getAsInt() : 0;
		if (achievementId != 0 && !a.purchasedMachines.contains(machineId)) {
			Integer unlockLevel = levelData(achievementId, achievementLevel, "unlock_slot_level");
			long[] held = a.achievements.get(achievementId);
			if ((held == null || held[0] < achievementLevel) && (unlockLevel == null || a.level < unlockLevel)) {
				throw new ApiException(400, "This machine is locked");
			}
		}
	}

	/**
	 * A number from the tech tree's achievement_sets[id].level_client_data[level], or null.
	 */
	Integer levelData(int achievementId, int level, String key) {
		JsonObject sets = state.techTree().getAsJsonObject("achievement_sets");
		JsonObject set = sets == null ? null : sets.getAsJsonObject(String.valueOf(achievementId));
		JsonObject data = set == null ? null : set.getAsJsonObject("level_client_data");
		JsonObject entry = data == null ? null : data.getAsJsonObject(String.valueOf(level));
		JsonElement value = entry == null ? null : entry.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsInt();
	}

	private Object joinRoom(Request r, Account a) throws ApiException {
		int machineId = r.integer("slot_machine_id");
		checkMachine(a, machineId);
		a.slotMachineId = machineId;
		a.slotRoomId = r.integer("slot_room_id", machineId * 100 + 1);
		roomAction(a.slotRoomId, 1, "user", gameUser(a));
		State.Group group = state.groups.get(a.groupId);
		if (group != null && group.happyPeriod != null && group.members.contains(a.id)) {
			roomAction(a.slotRoomId, 5, "happy_period", group.happyPeriod);
		}
		leaderboardAction(a.slotRoomId, machineId);
		List<Object> users = new ArrayList<>();
		for (Account other : state.accounts.values()) {
			if (other.slotRoomId == a.slotRoomId) {
				users.add(gameUser(other));
			}
		}
		return Json.obj("slot_room_id", a.slotRoomId, "slot_machine_id", machineId,
				"activity_type", 2, "activity_sub_type", machineId, "activity_id", a.slotRoomId,
				"users", users, "last_action_id", 0, "server_time", (long) State.now(),
				"item_progress", a.itemProgress.getOrDefault(machineId, 0));
	}

	/** Logs what happened in a slot room for the room's updates (SlotGameAction keys). */
	private void roomAction(int roomId, int type, Object... keysAndValues) {
		Map<String, Object> action = Json.obj(keysAndValues);
		action.put("id", state.nextId());
		action.put("type", type);
		action.put("slot_room_id", roomId);
		state.roomActions.add(action);
	}

	/** The room's players ranked by what they have won on the machine. */
	private void leaderboardAction(int roomId, int machineId) {
		List<Account> seated = new ArrayList<>();
		for (Account other : state.accounts.values()) {
			if (other.slotRoomId == roomId) {
				seated.add(other);
			}
		}
		seated.sort((x, y) -> Long.compare(y.machineWinnings.getOrDefault(machineId, 0L), x.machineWinnings.getOrDefault(machineId, 0L)));
		List<Object> users = new ArrayList<>();
		List<Object> ranks = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Account other : seated) {
			users.add(gameUser(other));
			ranks.add(ranks.size() + 1);
			values.add(other.machineWinnings.getOrDefault(machineId, 0L));
		}
		roomAction(roomId, 6, "users", users, "ranks", ranks, "values", values);
	}

	/** The room's actions after lastActionId (SlotGameUpdate keys), with the poller's balance. */
	private Map<String, Object> roomUpdate(int roomId, int lastActionId, Account poller) {
		List<Object> actions = new ArrayList<>();
		for (Map<String, Object> action : state.roomActions) {
			if ((Integer) action.get("slot_room_id") == roomId && (Integer) action.get("id") > lastActionId) {
				actions.add(action);
			}
		}
		return Json.obj("actions", actions, "reset", false, "server_time", (long) State.now(),
				"bank_account", poller == null ? null : bank(poller));
	}

	private Object claimShareReward(Account a) {
		if (a.shareReward != null) {
			a.balance += ((Number) a.shareReward.get("reward_balance")).longValue();
			a.shareReward = null;
		}
		return Json.obj("bank_account", bank(a));
	}

	private Object play(Request r, Account a) throws ApiException {
		int machineId = r.integer("slot_machine_id");
		long bet = r.number("bet_amount");
		int lines = Math.max(1, r.integer("num_lines", 1));
		boolean freeSpin = r.integer("free_spin", 0) != 0;
		if (bet <= 0) {
			throw new ApiException(400, "Invalid bet");
		}
		checkMachine(a, machineId);
		if (!freeSpin) {
			if (a.balance < bet) {
				throw new ApiException(400, "Not enough chips");
			}
			a.balance -= bet;
		}
		a.lastBet = bet;
		a.lastLines = lines;
		JsonObject config = state.machineConfig(machineId);
		Slots.Spin spin = Slots.spin(state.random, config, payTable(machineId), bet, lines);
		a.balance += spin.win;
		a.totalWinnings += spin.win;
		a.slotWinningsDaily += spin.win;
		a.slotWinningsBiggest = Math.max(a.slotWinningsBiggest, spin.win);
		a.machineWinnings.merge(machineId, spin.win, Long::sum);
		a.experience += (int) Math.min(bet, Integer.MAX_VALUE / 2);
		while (a.experience >= levelStart(a.level + 1)) {
			a.level++;
		}
		updateAchievements(a);
		Map<String, Object> shareReward = null;
		if (state.roomSpins.merge(a.slotRoomId, 1, Integer::sum) >= state.communityBonusSpins) {
			// The community bonus pays everyone seated; the player who set it off may share it.
			state.roomSpins.put(a.slotRoomId, 0);
			long bonus = bet * state.communityBonusBets;
			for (Account other : state.accounts.values()) {
				other.balance += other.slotRoomId == a.slotRoomId ? bonus : 0;
			}
			shareReward = a.shareReward = Json.obj("reward_balance", bonus / 2, "reward_points", 0L, "reward_type", 1);
			roomAction(a.slotRoomId, 4, "user_id", a.id, "win_amount", bonus);
		}
		leaderboardAction(a.slotRoomId, machineId);
		Map<String, Object> items = Slots.collectItem(state, a, machineId, config);
		Map<String, Object> result = Json.obj("share_reward", shareReward,
				"slot_game_update", roomUpdate(a.slotRoomId, r.integer("last_action_id", 0), null),
				"win_amount", spin.win, "win_points_amount", 0L,
				"win_type", String.valueOf(spin.win == 0 ? 0 : spin.win >= bet * 10 ? 2 : 1),
				"reels", spin.reels, "win_results", spin.winResults,
				"next_level_amount", levelStart(a.level + 1) - a.experience,
				"bank_account", bank(a), "user", loginUser(a));
		result.putAll(achievements(a));
		result.putAll(items);
		if (spin.bonusTiles >= 3) {
			JsonObject rules = state.slotRuleSet(machineId);
			boolean replayable = rules != null && rules.has("bonus_replayable") && rules.get("bonus_replayable").getAsBoolean();
			Map<String, Object> bonus = Slots.bonusGame(state, state.nextId(), machineId, replayable ? bet * 10 : 0);
			a.bonusGames.put((Integer) bonus.get("id"), bonus);
			result.put("bonus_game", encode(bonus));
		}
		return result;
	}

	/**
	 * The machine's pay table from the tech tree's slot_pay_tables: symbol -> {x3, x4, x5}; null
	 * when the machine has none.
	 */
	private Map<Integer, long[]> payTable(int machineId) {
		JsonObject tables = state.techTree().getAsJsonObject("slot_pay_tables");
		if (tables == null) {
			return null;
		}
		Map<Integer, long[]> payTable = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : tables.entrySet()) {
			JsonObject row = e.getValue().getAsJsonObject();
			if (row.has("slot_machine_id") && row.get("slot_machine_id").getAsInt() == machineId) {
				payTable.put(row.get("symbol_id").getAsInt(), new long[] {row.get("payout_03").getAsLong(),
						row.get("payout_04").getAsLong(), row.get("payout_05").getAsLong()});
			}
		}
		return payTable.isEmpty() ? null : payTable;
	}

	/**
	 * Raises each tech-tree achievement to the highest level whose unlock_slot_level the player
	 * has reached.
	 */
	void updateAchievements(Account a) {
		JsonObject sets = state.techTree().getAsJsonObject("achievement_sets");
		if (sets == null) {
			return;
		}
		for (Map.Entry<String, JsonElement> e : sets.entrySet()) {
			JsonObject data = e.getValue().getAsJsonObject().getAsJsonObject("level_client_data");
			if (data == null) {
				continue;
			}
			int reached = 0;
			for (Map.Entry<String, JsonElement> level : data.entrySet()) {
				JsonElement unlock = level.getValue().getAsJsonObject().get("unlock_slot_level");
				if (unlock != null && !unlock.isJsonNull() && unlock.getAsInt() <= a.level) {
					reached = Math.max(reached, Integer.parseInt(level.getKey()));
				}
			}
			int id = Integer.parseInt(e.getKey());
			long[] held = a.achievements.get(id);
			if (reached > 0 && (held == null || held[0] < reached)) {
				a.achievements.put(id, new long[] {reached, held == null ? 0 : held[1], a.level});
			}
		}
	}

	/**
	 * The client's encoding of a bonus game: base64 of the UTF-8 JSON with every byte XOR 0x80.
	 */
	static String encode(Object value) {
		byte[] bytes = StandInServer.GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= (byte) 0x80;
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	private Object purchaseMachine(Request r, Account a) throws ApiException {
		int machineId = r.integer("slot_machine_id");
		JsonObject rules = state.slotRuleSet(machineId);
		if (rules == null || !rules.has("unlock_achievement_id")) {
			throw new ApiException(400, "This machine cannot be bought");
		}
		int achievementId = rules.get("unlock_achievement_id").getAsInt();
		int level = rules.has("unlock_achievement_level") ? rules.get("unlock_achievement_level").getAsInt() : 1;
		Integer price = levelData(achievementId, level, "purchase_price");
		if (price == null) {
			throw new ApiException(400, "This machine cannot be bought");
		}
		long[] owned = a.achievements.get(achievementId);
		if (a.purchasedMachines.contains(machineId) || (owned != null && owned[0] >= level)) {
			throw new ApiException(400, "This machine is already unlocked");
		}
		if (a.points < price) {
			throw new ApiException(400, "Not enough diamonds");
		}
		a.points -= price;
		a.purchasedMachines.add(machineId);
		long[] held = a.achievements.get(achievementId);
		if (held == null || held[0] < level) {
			a.achievements.put(achievementId, new long[] {level, held == null ? 0 : held[1], held == null ? 0 : held[2]});
		}
		Map<String, Object> reply = achievements(a);
		reply.put("bank_account", bank(a));
		return reply;
	}

	private Object machineDetails() {
		Map<String, Object> details = new LinkedHashMap<>();
		JsonObject sets = state.techTree().getAsJsonObject("slot_rule_sets");
		if (sets != null) {
			for (Map.Entry<String, JsonElement> e : sets.entrySet()) {
				JsonObject rules = e.getValue().getAsJsonObject();
				if (rules.has("jackpot") && rules.get("jackpot").getAsBoolean()) {
					details.put(e.getKey(), Json.obj("jackpot", Json.obj("value", jackpot(Integer.parseInt(e.getKey())), "rate", 5)));
				}
			}
		}
		return details;
	}

	/** A progressive jackpot that grows by 5 chips a second from its seed. */
	static long jackpot(int machineId) {
		return 1000000L + (State.now() % 86400) * 5L;
	}

	private Object replayBonus(Request r, Account a) throws ApiException {
		Map<String, Object> bonus = a.paidBonusGame;
		if (bonus == null || !bonus.get("id").equals(r.integer("bonus_game_id"))) {
			throw new ApiException(400, "Unknown bonus game");
		}
		long cost = ((Number) bonus.get("replay_cost")).longValue();
		if (cost <= 0) {
			throw new ApiException(400, "This bonus game cannot be replayed");
		}
		if (a.balance < cost) {
			throw new ApiException(400, "Not enough chips");
		}
		a.balance -= cost;
		Map<String, Object> replay = Slots.bonusGame(state, state.nextId(), a.slotMachineId, cost);
		a.bonusGames.put((Integer) replay.get("id"), replay);
		replay.put("bank_account", bank(a));
		return replay;
	}

	private Object verifyBonus(Request r, Account a) throws ApiException {
		Map<String, Object> bonus = a.bonusGames.remove(r.integer("bonus_game_id"));
		if (bonus == null) {
			throw new ApiException(400, "Unknown bonus game");
		}
		long win = Slots.bonusWin(bonus, r.list("choice_id[]"));
		a.paidBonusGame = bonus;
		a.balance += win;
		a.totalWinnings += win;
		return Json.obj("win_amount", win, "bank_account", bank(a));
	}

	private Object payoutLostBonus(Request r, Account a) throws ApiException {
		Map<String, Object> bonus = a.bonusGames.remove(r.integer("bonus_game_id"));
		if (bonus == null) {
			throw new ApiException(400, "Unknown bonus game");
		}
		long win = Slots.bonusWin(bonus, null);
		a.balance += win;
		return Json.obj("win_amount", win, "bank_account", bank(a));
	}

	// ---- Store ----

	private Object getProducts(Request r) throws ApiException {
		int type = r.integer("product_type", 1);
		List<Map<String, Object>> products = state.products.get(type);
		// With its null values, which the client's product model requires to be present.
		return new Response(200, "application/json; charset=utf-8", new com.google.gson.GsonBuilder().serializeNulls().create()
				.toJson(Json.array(products == null ? new ArrayList<>() : products)).getBytes(StandardCharsets.UTF_8));
	}

	Map<String, Object> findProduct(String sku) {
		for (List<Map<String, Object>> list : state.products.values()) {
			for (Map<String, Object> product : list) {
				if (product.get("product_id").equals(sku)) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Credits a purchase the store reports paid: signed_data is the billing stand-in's purchase
	 * JSON, with "productIds" (the product bought first), "purchaseToken" and "purchaseState"
	 * 1 (purchased); each token is credited once.
	 */
	private Object purchaseProduct(Request r, Account a) throws ApiException {
		JsonObject purchase;
		try {
			purchase = com.google.gson.JsonParser.parseString(r.str("signed_data")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiException(400, "Invalid purchase data");
		}
		if (r.str("signature", "").isEmpty() || !purchase.has("productIds") || purchase.getAsJsonArray("productIds").size() == 0
				|| !purchase.has("purchaseToken") || !purchase.has("purchaseState")
				|| purchase.get("purchaseState").getAsInt() != 1) {
			throw new ApiException(402, "The purchase is not paid");
		}
		String token = purchase.get("purchaseToken").getAsString();
		Map<String, Object> product = findProduct(purchase.getAsJsonArray("productIds").get(0).getAsString());
		if (product == null) {
			throw new ApiException(400, "Unknown product");
		}
		int happyHour = ((Number) product.getOrDefault("group_happy_period", 0)).intValue();
		State.Group group = state.groups.get(a.groupId);
		if (happyHour > 0 && (group == null || !group.members.contains(a.id))) {
			throw new ApiException(400, "Join a group first");
		}
		if (!state.usedPurchaseTokens.add(token)) {
			throw new ApiException(400, "This purchase was already credited");
		}
		a.balance += ((Number) product.get("product_balance")).longValue();
		a.points += ((Number) product.get("product_points")).longValue();
		int days = ((Number) product.get("membership_days")).intValue();
		if (days > 0) {
			a.membershipExpireTime = Math.max(a.membershipExpireTime, State.now()) + days * 86400;
		}
		Map<String, Object> reply = Json.obj("max_bonus", 0L, "bank_account", bank(a), "membership_expire_time", a.membershipExpireTime);
		if (happyHour > 0) {
			// A running happy hour is extended; otherwise a new one starts now.
			int now = State.now();
			int end = group.happyPeriod == null ? now : Math.max(now, ((Number) group.happyPeriod.get("end_time")).intValue());
			int start = end > now ? ((Number) group.happyPeriod.get("start_time")).intValue() : now;
			group.happyPeriod = Json.obj("group_id", group.id, "starter_user_id", a.id, "start_time", start,
					"end_time", end + happyHour, "multiplier", 2);
			reply.put("happy_period", group.happyPeriod);
		}
		return reply;
	}

	private List<Map<String, Object>> freeBundles() {
		List<Map<String, Object>> free = new ArrayList<>();
		for (Map<String, Object> bundle : state.bundles) {
			if (((Number) bundle.get("points_cost")).longValue() == 0) {
				free.add(bundle);
			}
		}
		return free;
	}

	private Object buyBundle(Request r, Account a) throws ApiException {
		int id = r.integer("bundle_id");
		for (Map<String, Object> bundle : state.bundles) {
			if (((Number) bundle.get("id")).intValue() == id) {
				long cost = ((Number) bundle.get("points_cost")).longValue();
				if (a.points < cost) {
					throw new ApiException(400, "Not enough diamonds");
				}
				a.points -= cost;
				a.balance += ((Number) bundle.get("balance")).longValue();
				return Json.obj("max_bonus", 0L, "bank_account", bank(a));
			}
		}
		throw new ApiException(400, "Unknown bundle");
	}

	// ---- Assets ----

	/**
	 * The files of a folder as a flat ZIP, the form AssetManager unpacks.
	 */
	private Object zip(File folder) throws ApiException, IOException {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			throw new ApiException(404, "No such bundle");
		}
		Arrays.sort(files);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (File file : files) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return Response.bytes("application/zip", out.toByteArray());
	}
}
