/*
 * Part of the stand-in game server (see StandInServer): one player's account. Fields are public
 * so that tests can read and set them; change them while holding the State's lock.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Account {
	public final int id;
	public String username;
	public String uniqueUsername;
	public String refreshToken;
	/** The current session; null when logged out or expired. */
	public String accessToken;
	public String macKey;
	public String facebookId;
	public boolean marketingConsent;

	public long balance = 100000;
	public long points = 200;
	public int level = 1;
	public int experience;
	public long totalWinnings;
	public long slotWinningsDaily;
	public long slotWinningsBiggest;
	/** Winnings by slot machine id. */
	public final Map<Integer, Long> machineWinnings = new LinkedHashMap<>();
	public boolean onboarding = true;
	public int membershipExpireTime;
	public String statusMessage = "";
	public int avatarType;
	public long avatarId;
	public byte[] avatar;

	public int freebieStartTime;
	public int lastLevelNotified;

	/** Achievement id -> {level, collected_level, progress}. */
	public final Map<Integer, long[]> achievements = new LinkedHashMap<>();
	public final Set<Integer> purchasedMachines = new LinkedHashSet<>();
	public final Set<Integer> blockedUsers = new LinkedHashSet<>();

	public int groupId;
	/** 1 owner, 3 member, 4 join requested. */
	public int groupRole;

	public final Set<Integer> friends = new LinkedHashSet<>();
	/** Users this account asked to be friends with. */
	public final Set<Integer> requestsSent = new LinkedHashSet<>();
	/** Users who asked this account; the followers list. */
	public final Set<Integer> requestsReceived = new LinkedHashSet<>();
	/** Friends whose chips wait to be collected. */
	public final Set<Integer> chipsFrom = new LinkedHashSet<>();
	/** When chips were last sent, by friend. */
	public final Map<Integer, Integer> chipsSentAt = new LinkedHashMap<>();

	/** Wall posts on this account's profile, oldest first. */
	public final List<Map<String, Object>> comments = new ArrayList<>();
	public final List<Map<String, Object>> notices = new ArrayList<>();
	public final List<Map<String, Object>> transientNotices = new ArrayList<>();
	public int noticesLastViewedId;
	public final List<Map<String, Object>> rewardInbox = new ArrayList<>();
	/** The last gift received: {id, expire_date}, or null. */
	public Map<String, Object> gift;

	/** The slot room the account sits in: {activity_type 2, activity_sub_type machine, activity_id room}. */
	public int slotMachineId;
	public int slotRoomId;
	/** The reward for sharing the last community bonus the account set off (ShareReward keys), or null. */
	public Map<String, Object> shareReward;
	/** The bet and the number of lines of the last spin. */
	public long lastBet;
	public int lastLines;
	/** Items in the player's item bar, by item-collect machine id. */
	public final Map<Integer, Integer> itemProgress = new LinkedHashMap<>();
	/** Bonus games handed out and not yet paid, by id. */
	public final Map<Integer, Map<String, Object>> bonusGames = new LinkedHashMap<>();
	/** The last bonus game paid, which may be bought again while its replay cost is above 0. */
	public Map<String, Object> paidBonusGame;
	/** The running daily wheel, or null. */
	public Wheel wheel;
	/** When the next daily wheel is given. */
	public int nextWheelTime;

	public Account(int id, String username) {
		this.id = id;
		this.username = username;
	}

	public boolean isOnline() {
		return accessToken != null;
	}
}
