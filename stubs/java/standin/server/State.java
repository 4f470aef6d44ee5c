/*
 * Part of the stand-in game server (see StandInServer): everything the server holds, in memory.
 * Every request runs while holding this object's lock; tests that read or change the state should
 * synchronize on it as well.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class State {

	public static final class Group {
		public final int id;
		public String name;
		public String description;
		public boolean autoAcceptJoin;
		public int ownerId;
		public long winnings;
		public final Set<Integer> members = new LinkedHashSet<>();
		public final Set<Integer> joinRequests = new LinkedHashSet<>();
		public final List<Map<String, Object>> chat = new ArrayList<>();
		/** The group's bought happy hour (HappyPeriod keys), or null. */
		public Map<String, Object> happyPeriod;

		Group(int id) {
			this.id = id;
		}
	}

	public static final class Ticket {
		public final long id;
		public final int userId;
		/** 1 resolved by agent, 2 pending agent, 3 pending user, 4 closed resolved, 5 closed unresolved. */
		public int status = 2;
		public long lastRead;
		/** Seconds of the last change, for the "since" of a sync. */
		public long updated;
		public final List<Map<String, Object>> messages = new ArrayList<>();

		Ticket(long id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	/** The server's dice (wheel segments, reels, prizes); a test may hand in its own. */
	public Random random = new SecureRandom();
	private int nextId = 1000;

	public final Map<Integer, Account> accounts = new LinkedHashMap<>();
	public final List<Map<String, Object>> casinoChat = new ArrayList<>();
	public final List<Map<String, Object>> newsChat = new ArrayList<>();
	/** Private messages: {id, from_user_id, to_user_id, message, timestamp, read}. */
	public final List<Map<String, Object>> privateMessages = new ArrayList<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final Map<Long, Ticket> tickets = new LinkedHashMap<>();
	/** Device details sent by the support-ticket client, by user id. */
	public final Map<Integer, Object> ticketUserDetails = new LinkedHashMap<>();
	/** Reports, metrics events and other calls the server only records: {path, args}. */
	public final List<Map<String, Object>> recorded = new ArrayList<>();
	/** The store's products (CrayfishProduct keys), by product type. */
	public final Map<Integer, List<Map<String, Object>>> products = new LinkedHashMap<>();
	/** Purchase tokens already credited. */
	public final Set<String> usedPurchaseTokens = new LinkedHashSet<>();
	/** Bundles sold for chips or diamonds (ServerBundle keys). */
	public final List<Map<String, Object>> bundles = new ArrayList<>();
	/** What happened in the slot rooms (SlotGameAction keys and slot_room_id), oldest first. */
	public final List<Map<String, Object>> roomActions = new ArrayList<>();
	/** Spins toward each slot room's community bonus, by room id. */
	public final Map<Integer, Integer> roomSpins = new LinkedHashMap<>();
	/** The spins that fill a room's community bonus, which pays every seated player this many bets. */
	public int communityBonusSpins = 50;
	public int communityBonusBets = 10;
	/** Avatar uploads started and not yet completed: file id -> account id. */
	final Map<Long, Integer> pendingUploads = new LinkedHashMap<>();
	final Map<Long, byte[]> uploadedFiles = new LinkedHashMap<>();

	/** Where images, machine and audio bundles are read from. */
	public File mediaDir = new File(System.getProperty("standin.media.dir", "stubs/media"));
	/** The client's tech tree, read for the slot machines and achievements. */
	public File techTreeFile = new File(System.getProperty("standin.techtree", "src/main/res/raw/techtree.json"));
	private JsonObject techTree;

	public int groupCreateCostPoints = 100;
	public int groupNameMaxLength = 20;
	public int groupDescriptionMaxLength = 140;
	public int groupMemberLimit = 50;
	/** What the top three of each leaderboard win. */
	public List<Integer> leaderboardRewards = new ArrayList<>(List.of(50000, 25000, 10000));
	public int freebiePartialSeconds = 600;
	public int freebieFullSeconds = 3600;
	public long freebieMaxAmount = 5000;
	public long friendChipsAmount = 1000;
	/** Whether logins hand out the daily wheel (once a day per account). */
	public boolean dailyWheel = true;
	/**
	 * Further keys every login reply carries, as the game's operators set them: promos (also what
	 * promo/get_promos answers), slot_tournaments, store_promo, sale, featured_products, referred_by,
	 * startup_notice.
	 */
	public final Map<String, Object> loginExtras = new LinkedHashMap<>();
	/**
	 * Refresh tokens of signed-in players who have no user in this game yet: a login with one
	 * answers without an access token, and create_user makes the user under that token.
	 */
	public final Set<String> tokensWithoutUser = new LinkedHashSet<>();

	State() {
		products.put(1, new ArrayList<>(List.of(
				product("chips_small", 199, 20000, 0, 1),
				product("chips_medium", 499, 60000, 5, 2),
				product("chips_large", 999, 150000, 15, 3))));
		Map<String, Object> happyHour = product("group_happy_hour", 299, 0, 0, 8);
		happyHour.put("group_happy_period", 3600);
		happyHour.put("promo_id", "");
		products.put(8, new ArrayList<>(List.of(happyHour)));
		bundles.add(Json.obj("id", 1, "name", "Starter bundle", "description", "Chips for diamonds",
				"balance", 25000L, "points_cost", 10));
	}

	private static Map<String, Object> product(String sku, int price, long balance, long points, int type) {
		Map<String, Object> product = Json.obj("product_id", sku, "price", price, "is_subscription", false,
				"product_balance", balance, "product_points", points, "show_popup", false,
				"message", "", "sale_percent", 0, "membership_days", 0, "product_type", type,
				"promo_type", 0, "promo_start_time", 0L, "promo_end_time", 0L,
				"promo_popup_image", "", "promo_store_image", "");
		// No promotion: the client takes a null promo_id for a plain store product.
		product.put("promo_id", null);
		return product;
	}

	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	synchronized int nextId() {
		return ++nextId;
	}

	String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public synchronized Account account(int id) {
		return accounts.get(id);
	}

	public synchronized Account accountByAccessToken(String accessToken) {
		for (Account account : accounts.values()) {
			if (accessToken != null && accessToken.equals(account.accessToken)) {
				return account;
			}
		}
		return null;
	}

	Account accountByRefreshToken(String refreshToken) {
		for (Account account : accounts.values()) {
			if (refreshToken != null && refreshToken.equals(account.refreshToken)) {
				return account;
			}
		}
		return null;
	}

	Account accountByFacebookId(String facebookId) {
		for (Account account : accounts.values()) {
			if (facebookId != null && facebookId.equals(account.facebookId)) {
				return account;
			}
		}
		return null;
	}

	Account newAccount(String username) {
		int id = nextId();
		Account account = new Account(id, username == null ? "Guest " + id : username);
		account.refreshToken = token();
		account.freebieStartTime = now();
		accounts.put(id, account);
		return account;
	}

	/**
	 * Ends every session, so the client's next call gets "Session expired" and logs in again.
	 */
	public synchronized void expireSessions() {
		for (Account account : accounts.values()) {
			account.accessToken = null;
		}
	}

	/**
	 * Adds a support agent's answer to a ticket, as the support team would.
	 */
	public synchronized Map<String, Object> addAgentReply(long ticketId, String content) {
		Ticket ticket = tickets.get(ticketId);
		Map<String, Object> message = TicketApi.message(this, ticket, 2, content);
		ticket.status = 3;
		return message;
	}

	/**
	 * The tech tree's JSON, or an empty object when the file is missing or unreadable.
	 */
	synchronized JsonObject techTree() {
		if (techTree == null) {
			techTree = new JsonObject();
			try {
				if (techTreeFile.isFile()) {
					JsonElement element = JsonParser.parseString(
							new String(Files.readAllBytes(techTreeFile.toPath()), StandardCharsets.UTF_8));
					if (element.isJsonObject()) {
						techTree = element.getAsJsonObject();
					}
				}
			} catch (IOException | RuntimeException e) {
				System.err.println("Stand-in server: cannot read " + techTreeFile + ": " + e);
			}
		}
		return techTree;
	}

	/**
	 * The tech tree's entry for a slot machine, or null.
	 */
	JsonObject slotRuleSet(int machineId) {
		JsonObject sets = techTree().getAsJsonObject("slot_rule_sets");
		if (sets == null || !sets.has(String.valueOf(machineId))) {
			return null;
		}
		return sets.getAsJsonObject(String.valueOf(machineId));
	}

	/**
	 * The machine's config file from its bundle in the media folder, or null.
	 */
	JsonObject machineConfig(int machineId) {
		File file = new File(mediaDir, "machines/slot_machine_" + machineId + "/slot_machine_" + machineId + ".json");
		try {
			if (file.isFile()) {
				return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
						StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Stand-in server: cannot read " + file + ": " + e);
		}
		return null;
	}

	void record(String path, Map<String, String> args) {
		recorded.add(Json.obj("path", path, "args", new LinkedHashMap<>(args)));
	}
}
