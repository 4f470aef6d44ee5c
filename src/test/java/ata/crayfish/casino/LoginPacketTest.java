/*
 * Feeds JSON login packets to CasinoApplication.processLoginPacket and checks the state it leaves
 * on the application. One packet carries only the required parts. A copy of it with the optional
 * parts added shows them loaded. A copy with an incomplete optional part shows the whole login
 * failing with a FriendlyException. Each test works on the one application object Robolectric
 * builds. Afterwards it pauses the chat and notice managers' polls and resets ResponseHooks.
 */
package ata.crayfish.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.crayfish.casino.models.HappyPeriod;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login packet as CasinoApplication reads it: the required parts, and the optional ones
 * loaded through the model mapper when present and left null when absent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPacketTest {

	/**
	 * Carries only the required keys. It holds membership_expire_time and user_achievements both
	 * inside "user" and at the top level, where user_achievements is an empty array. The user_id
	 * 42 and the bank balance 100000 are the values the tests assert on.
	 */
	private static final String MINIMAL = "{\"refresh_token\": \"r1\", \"access_token\": \"a1\", \"mac_key\": \"k1\","
			+ " \"server_time\": 1700000000, \"user\": {\"user_id\": 42, \"username\": \"ann\", \"level\": 3, \"stack\": 900,"
			+ " \"is_online\": 2, \"bundle_available\": false, \"slot_winnings_daily\": 0, \"slot_winnings_biggest\": 0,"
			+ " \"slot_level\": 4, \"slot_experience\": 10, \"slot_level_start_experience\": 0, \"slot_level_end_experience\": 100,"
			+ " \"membership_expire_time\": 0, \"user_achievements\": {}}, \"bank_account\": {\"balance\": 100000, \"points\": 50},"
			+ " \"group_create_cost_points\": 100, \"group_name_max_length\": 20, \"group_description_max_length\": 140,"
			+ " \"membership_expire_time\": 0, \"user_achievements\": [], \"referral_balance_reward\": 500,"
			+ " \"referral_points_reward\": 0}";

	private CasinoApplication app;

	@Before
	public void setUp() {
		// Robolectric creates the manifest's application class, so the cast yields the
		// CasinoApplication under test.
		app = (CasinoApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		app.chatManager.pausePoll();
		app.noticeManager.pausePoll();
		ResponseHooks.reset();
	}

	@Test
	public void minimalPacketLogsInWithOptionalPartsAbsent() throws Exception {
		// The minimal packet has no bonus_game, sale, slot_tournaments, referrer or activity keys,
		// and each of these fields stays null below.
		app.processLoginPacket(new JSONObject(MINIMAL));

		assertTrue(app.isLoggedIn());
		assertEquals(42, app.currentUser.userId);
		assertEquals("ann", app.currentUser.username);
		assertEquals(100000, app.currentUser.bankAccount.balance);
		assertEquals(500, app.referral.referralBalanceReward);
		assertNull(app.referral.referrer);
		assertNull(app.bonusGame);
		assertNull(app.sale);
		assertNull(app.slotTournaments);
		assertNull(app.promoManager.loginPromos);
		assertNull(app.currentUser.currentActivity);
		assertFalse(app.isModerator);
		// The packet has no happy_period_multiplier key, and the multiplier reads 2 after it.
		assertEquals(2, HappyPeriod.defaultMultiplier);
	}

	@Test
	public void optionalPartsLoadWhenPresent() throws Exception {
		JSONObject packet = new JSONObject(MINIMAL);
		packet.put("bonus_game", new JSONObject("{\"id\": 9, \"state\": 1}"));
		packet.put("slot_tournaments", new org.json.JSONArray("[{\"slot_machine_id\": 2, \"start_date\": 1, \"end_date\": 2,"
				+ " \"title\": \"Cup\", \"description\": \"d\", \"leaderboard_type\": 3, \"rewards\": [1000, 500]}]"));
		packet.put("sale", new JSONObject("{\"start_date\": 0, \"end_date\": 0, \"description\": \"half\", \"percent_increase\": 50}"));
		packet.put("referrer", new JSONObject("{\"referrer_user_id\": 7, \"referrer_username\": \"bob\", \"referral_code\": \"X1\"}"));
		packet.put("user_achievements", new org.json.JSONArray("[{\"id\": 273, \"level\": 1, \"collected_level\": 1, \"progress\": 0}]"));
		// The activity keys sit at the top level of the packet but end up as
		// currentUser.currentActivity.
		packet.put("activity_type", 2).put("activity_sub_type", 1).put("activity_id", 77);
		packet.put("happy_period_multiplier", 3);

		app.processLoginPacket(packet);

		assertEquals(9, app.bonusGame.id);
		assertEquals(500L, (long) app.slotTournaments.get(0).rewards.get(1));
		assertEquals(50, app.sale.percentIncrease);
		// The sale JSON has no happy-period value, yet its modifier reads 1.0 after loading.
		assertEquals(1.0, app.sale.happyPeriodModifier, 1e-6);
		assertEquals("bob", app.referral.referrer.referrerUsername);
		assertTrue(app.isModerator);
		assertEquals(77, app.currentUser.currentActivity.activityId);
		// The first known user is 42, the packet's own user_id.
		assertEquals(42, (int) app.currentUser.currentActivity.data.details.known_users.get(0));
		assertEquals(3, HappyPeriod.defaultMultiplier);
	}

	@Test
	public void incompleteOptionalPartFailsTheLogin() throws Exception {
		JSONObject packet = new JSONObject(MINIMAL);
		// The bonus game lacks "state". The fail() call below makes the test fail if
		// processLoginPacket returns instead of throwing.
		packet.put("bonus_game", new JSONObject("{\"id\": 9}"));
		try {
			app.processLoginPacket(packet);
			fail();
		} catch (RemoteClient.FriendlyException expected) {
		}
	}
}
