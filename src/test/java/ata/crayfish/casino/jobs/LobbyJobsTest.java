/*
 * Drives the running app under Robolectric through lobby scenarios. Each test seeds the State of a
 * server started by StandInServer and logs a player in through the JobSupport helpers. It then
 * clicks views and polls with AppDriver.waitFor until the screen, dialog or server record matches.
 * Server fields are read and written only inside synchronized (server) blocks, so test code never
 * interleaves with other code holding that lock. setUp clears dailyWheel before any test launches
 * the app, and tearDown ends the app before it stops the server.
 */
package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.loginExtra;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.shownDialog;
import static ata.crayfish.casino.jobs.JobSupport.shownScreen;
import static ata.crayfish.casino.jobs.JobSupport.showsText;
import static ata.crayfish.casino.jobs.JobSupport.text;
import static ata.crayfish.casino.jobs.JobSupport.waitForDialog;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.dialogs.RateDialog;
import ata.crayfish.casino.dialogs.SlotTournamentDialog;
import ata.crayfish.casino.dialogs.StorePromoDialog;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.fragments.InboxFragment;
import ata.crayfish.casino.fragments.LeaderboardDetailsFragment;
import ata.crayfish.casino.fragments.LeaderboardPreviewFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.NotificationFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.casino.fragments.RewardInboxFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.widgets.FacebookReferralDialog;
import ata.crayfish.casino.widgets.FeaturedProductDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The lobby, the popups a login brings, and the side menu, from the launcher as a
 * returning player (or a new guest) runs them against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyJobsTest {

	/**
	 * State of the server started for the current test, set anew by each setUp.
	 */
	private State server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start().state();
		synchronized (server) {
			// Cleared before any launch, so every test starts from the same dailyWheel setting.
			server.dailyWheel = false;
		}
	}

	@After
	public void tearDown() {
		// The app is ended first, so nothing in it is still running against the server when the
		// server stops.
		AppDriver.endApp();
		StandInServer.stop();
	}

	@Test
	public void freebieCollectRaisesBalanceThenCountsDownToMembershipOffer() {
		synchronized (server) {
			// Set before the login, so the first lobby shows the collectable amount rather than a
			// timer, as the checks below expect.
			server.freebiePartialSeconds = 0;
		}
		Account player = returningPlayer(server, "Freebie", 1);
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		// The balance label groups thousands, so the seeded balance reads "100,000".
		assertTrue(AppDriver.waitFor(() -> text(lobby, R.id.tv_balance).equals("100,000"), 10000));
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.tv_regen_amount).getVisibility());

		// An hour has gone by on the server since the last collect, so the full amount is due.
		synchronized (server) {
			server.freebiePartialSeconds = 600;
			// Moving freebieStartTime back by 3600 seconds ages the last collect by an hour
			// without any real waiting.
			player.freebieStartTime -= 3600;
		}
		// Read from the app's own user record, so the expected result is relative: before + 5000,
		// for example 100000 becoming 105000, which is the label text checked below.
		long before = app().currentUser.bankAccount.balance;
		lobby.findViewById(R.id.btn_regen).performClick();
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == before + 5000, 10000));
		synchronized (server) {
			// The server account must show the same credit as the client; a credit on only one
			// side fails here.
			assertEquals(before + 5000, player.balance);
		}
		assertTrue(AppDriver.waitFor(() -> text(lobby, R.id.tv_balance).equals("105,000"), 10000));
		// After a collect, the timer container takes the place of the amount label.
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.ll_regen_timer_container).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.tv_regen_amount).getVisibility());

		// While counting down, a tap offers the membership instead of collecting.
		lobby.findViewById(R.id.btn_regen).performClick();
		// The second tap opens this dialog instead of sending another collect.
		Dialog membership = waitForDialog(MembershipInfoDialog.class, 5000);
		assertEquals("Go to Store", text(membership.findViewById(android.R.id.content), R.id.btn_store));
		// The pause gives any stray collect request time to reach the server before the balance is
		// checked as unchanged.
		AppDriver.settle(500);
		synchronized (server) {
			assertEquals(before + 5000, player.balance);
		}
	}

	@Test
	public void promoCellsShowLoginPromosAndOpenWhatTheyPromote() {
		// Dates come from the server clock, so the tournament is running: it started 60 s ago and
		// ends in an hour.
		int now = State.now();
		// Three promos ride in the login reply. Type 2 is a leaderboard on machine 1, type 1 is a
		// tournament on machine 2, and type 5 is a machine list naming machine 1 again.
		loginExtra(server, "promos", "[{\"id\": 1, \"type\": 2, \"details\": {\"leaderboards\": [{\"title\": \"Crayfish Kings\","
				+ " \"leaderboard_type\": 1, \"leaderboard_users\": [], \"slot_machine_id\": 1}]}},"
				+ " {\"id\": 2, \"type\": 1, \"details\": {\"tournaments\": [{\"slot_machine_id\": 2, \"start_date\": " + (now - 60)
				+ ", \"end_date\": " + (now + 3600) + ", \"title\": \"Deep Cup\", \"description\": \"Win big\", \"leaderboard_type\": 2,"
				+ " \"rewards\": [1000]}]}},"
				+ " {\"id\": 3, \"type\": 5, \"details\": {\"slot_machines\": [{\"id\": 1, \"title\": \"Lucky Crayfish\"}]}}]");
		Account player = returningPlayer(server, "Promoted", 3);
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();

		// One cell per machine: the machine promo repeats machine 1 and is left out.
		View cell1 = lobby.findViewById(R.id.slot_promo_cell_1);
		View cell2 = lobby.findViewById(R.id.slot_promo_cell_2);
		assertTrue(AppDriver.waitFor(() -> text(cell1, R.id.tv_promo_title).equals("Crayfish Kings"), 10000));
		assertEquals("Deep Cup", text(cell2, R.id.tv_promo_title));
		// Only two promos survive, so the third cell stays hidden.
		assertEquals(View.GONE, lobby.findViewById(R.id.slot_promo_cell_3).getVisibility());
		// The countdown text is waited for separately, because it may fill in after the title.
		assertTrue(AppDriver.waitFor(() -> text(cell2, R.id.tv_promo_detail).startsWith("TOURNAMENT ENDS IN"), 5000));

		cell1.performClick();
		waitForScreen(main, LeaderboardDetailsFragment.class, 10000);
		// Returns to the lobby; the settle afterwards lets the lobby finish showing again before
		// the second cell is clicked.
		main.popFragmentAsBackPress();
		waitForScreen(main, LobbyFragment.class, 5000);
		AppDriver.settle(1200);

		cell2.performClick();
		waitForScreen(main, SlotsFragment.class, 20000);
		synchronized (server) {
			// The tournament cell opened the tournament's machine 2, as recorded on the server
			// account.
			assertEquals(2, player.slotMachineId);
		}
	}

	@Test
	public void launchPopupsFromTheLoginReplyShowOneAMinute() {
		int now = State.now();
		// Each loginExtra call adds one key to the login reply, so all four popups come with the
		// same login.
		loginExtra(server, "referred_by", "{\"referrer_user_id\": 7, \"referrer_username\": \"Bob\", \"referral_code\": \"BOB7\"}");
		loginExtra(server, "featured_products", "[{\"product_id\": \"chips_medium\", \"price\": 499, \"product_balance\": 60000}]");
		loginExtra(server, "slot_tournaments", "[{\"slot_machine_id\": 1, \"start_date\": " + (now - 60) + ", \"end_date\": "
				+ (now + 7200) + ", \"title\": \"Crayfish Cup\", \"description\": \"Biggest win takes it\", \"leaderboard_type\": 2,"
				+ " \"rewards\": [100000, 50000, 25000]}]");
		loginExtra(server, "store_promo", "{\"product_id\": \"chips_large\", \"price\": 999, \"is_subscription\": false,"
				+ " \"product_balance\": 300000, \"product_points\": 30, \"show_popup\": true, \"message\": \"Double chips\","
				+ " \"sale_percent\": 100, \"membership_days\": 0, \"product_type\": 3, \"promo_type\": 1, \"promo_id\": \"p1\","
				+ " \"promo_start_time\": " + (now - 60) + ", \"promo_end_time\": " + (now + 7200) + ","
				+ " \"promo_popup_image\": \"promo_chips\", \"promo_store_image\": \"promo_chips\"}");
		returningPlayer(server, "Popups", 1);
		MainActivity main = launchToLobby();

		// The gate lets one popup through a minute; the others wait their turn.
		Map<Class<? extends Dialog>, Dialog> seen = new LinkedHashMap<>();
		Class<? extends Dialog>[] popups = new Class[] {FacebookReferralDialog.class, FeaturedProductDialog.class,
				SlotTournamentDialog.class, StorePromoDialog.class};
		// At most five simulated minutes are allowed for four popups, one minute of slack; the
		// loop stops as soon as all four are seen.
		for (int minute = 0; minute < 5 && seen.size() < popups.length; minute++) {
			// Lets the popup that is due get shown before the dialogs are scanned.
			AppDriver.settle(1500);
			for (Class<? extends Dialog> type : popups) {
				Dialog dialog = shownDialog(type);
				if (dialog != null && !seen.containsKey(type)) {
					seen.put(type, dialog);
					// Dismissing it frees the gate for the next popup in the following minute.
					dialog.dismiss();
				}
			}
			// Advances the app's clock by 61 seconds, just past the one-minute gap.
			JobSupport.passTime(Duration.ofSeconds(61));
		}
		// The message lists which popup types did appear.
		assertEquals("popups seen: " + seen.keySet(), 4, seen.size());
		assertTrue(showsText(seen.get(FacebookReferralDialog.class).getWindow().getDecorView(), "Bob"));
		// Price 499 is shown as $4.99 and product_balance 60000 as 60,000.
		assertTrue(showsText(seen.get(FeaturedProductDialog.class).getWindow().getDecorView(), "Buy 60,000 chips for $4.99!"));
		// The tournament description is shown upper-cased.
		assertTrue(showsText(seen.get(SlotTournamentDialog.class).getWindow().getDecorView(), "BIGGEST WIN TAKES IT"));
		assertTrue(showsText(seen.get(StorePromoDialog.class).getWindow().getDecorView(), "300,000"));
	}

	@Test
	public void closingTheTournamentPopupStopsItsCountdown() {
		int now = State.now();
		loginExtra(server, "slot_tournaments", "[{\"slot_machine_id\": 1, \"start_date\": " + (now - 60) + ", \"end_date\": "
				+ (now + 7200) + ", \"title\": \"Crayfish Cup\", \"description\": \"Biggest win takes it\", \"leaderboard_type\": 2,"
				+ " \"rewards\": [100000]}]");
		returningPlayer(server, "Racer", 1);
		launchToLobby();
		Dialog popup = waitForDialog(SlotTournamentDialog.class, 10000);
		// The decor view is kept so its text can still be read after the dialog closes.
		View window = popup.getWindow().getDecorView();
		popup.findViewById(R.id.btn_exit).performClick();
		AppDriver.settle(100);
		// Read after a short settle, then again 2.5 s later. The same text both times shows that
		// closing the popup stopped the countdown.
		String left = text(window, R.id.tv_tournament_time_text);
		AppDriver.settle(2500);
		assertEquals(left, text(window, R.id.tv_tournament_time_text));
	}

	@Test
	public void nowPlayingReturnsToTheMachineLastPlayed() {
		returningPlayer(server, "Player", 1);
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		// With no promos the cell offers the lowest-bet machine.
		View cell = lobby.findViewById(R.id.slot_promo_cell_1);
		// The title is waited for because the cell fills in after the lobby appears.
		assertTrue(AppDriver.waitFor(() -> text(cell, R.id.tv_promo_title).equals("Lucky Crayfish"), 10000));
		cell.performClick();
		// This fragment instance is kept so the check below can require the very same instance,
		// not a new slots screen.
		Fragment slots = waitForScreen(main, SlotsFragment.class, 20000);
		View menu = main.findViewById(R.id.fl_shell_menu);

		// The slots screen opens the menu from its own button, and the leaderboard entry moves
		// away from the machine.
		slots.getView().findViewById(R.id.btn_menu).performClick();
		menu.findViewById(R.id.btn_menu_leaderboard).performClick();
		waitForScreen(main, LeaderboardPreviewFragment.class, 10000);
		// This screen has no NavBar; the menu key opens the menu.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The drawer must be open before the Now Playing entry is clicked.
		assertTrue(AppDriver.waitFor(() -> JobSupport.drawerOpens(main), 5000));
		menu.findViewById(R.id.btn_menu_now_playing).performClick();
		// An identity comparison, so only a return to the kept fragment passes.
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) == slots, 10000));
		assertTrue(AppDriver.waitFor(() -> !JobSupport.drawerOpens(main), 5000));
	}

	@Test
	public void rateDialogAfterFiftySignificantEventsOpensTheMarket() {
		// Seeds the significant-event count at 49, one short of the fifty the prompt needs.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("appirater_significant_event_count", 49).commit();
		MainActivity main = AppDriver.guestToLobby("Rater");
		// Showing the lobby is the fiftieth significant event.
		Dialog rate = waitForDialog(RateDialog.class, 10000);
		rate.findViewById(R.id.btn_rate).performClick();
		// Robolectric records started activities instead of running them, so the market intent can
		// be inspected.
		Intent market = shadowOf(main).getNextStartedActivity();
		assertNotNull(market);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
		assertFalse(rate.isShowing());
		// Rate marks the prompt as clicked in the default preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("appirater_rate_clicked", false));
	}

	@Test
	public void rateDialogFeedbackOpensTheHelpScreenAndLaterPutsTheNextPromptOff() {
		// Kept so the same preferences object is read after each step below.
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		prefs.edit().putLong("appirater_significant_event_count", 49).commit();
		MainActivity main = AppDriver.guestToLobby("Critic");
		Dialog rate = waitForDialog(RateDialog.class, 10000);
		rate.findViewById(R.id.btn_feedback).performClick();
		waitForScreen(main, ata.crayfish.casino.fragments.FeedbackFragment.class, 10000);
		assertFalse(rate.isShowing());
		// Choosing Feedback sets the reminder factor to 2.
		assertEquals(2, prefs.getLong("appirator_reminder_factor", 0));

		// Back in the lobby the prompt waits out its delay (2 days times the factor).
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		AppDriver.settle(1000);
		// With factor 2 the delay is 4 days, which has not passed, so showing the lobby brings no
		// prompt.
		assertEquals(null, shownDialog(RateDialog.class));

		// Once the delay has passed, the slots lobby brings it back; Later closes it and doubles the delay.
		prefs.edit().putLong("appirater_date_reminder_pressed", System.currentTimeMillis() - Duration.ofDays(5).toMillis()).commit();
		lobby.findViewById(R.id.btn_slots).performClick();
		Dialog again = waitForDialog(RateDialog.class, 10000);
		again.findViewById(R.id.btn_exit).performClick();
		assertFalse(again.isShowing());
		// Later moves the factor from 2 to 4, so the next delay is 4 × 2 = 8 days.
		assertTrue(AppDriver.waitFor(() -> prefs.getLong("appirator_reminder_factor", 0) == 4, 5000));
		assertFalse(prefs.getBoolean("appirater_rate_clicked", false));
		// Closing the prompt leaves the slots lobby on screen.
		assertTrue(shownScreen(main) instanceof ata.crayfish.casino.fragments.GameLobbyFragment);
	}

	@Test
	public void sideMenuShowsBadgesAndOpensEachEntry() {
		Account player = returningPlayer(server, "Menu", 1);
		synchronized (server) {
			// Fan is added to the server's accounts, so the request and the message refer to an
			// account the server holds.
			Account fan = new Account(600, "Fan");
			server.accounts.put(fan.id, fan);
			// One friend request, one uncollected reward and one unread message, so each badge
			// should read "1".
			player.requestsReceived.add(fan.id);
			Map<String, Object> reward = new LinkedHashMap<>();
			reward.put("id", 601);
			reward.put("title", "Tournament prize");
			reward.put("description", "Second place");
			reward.put("points", 0L);
			reward.put("balance", 2500L);
			reward.put("award_date", State.now());
			reward.put("reward_type", 3);
			reward.put("data", new LinkedHashMap<>());
			reward.put("collected", false);
			player.rewardInbox.add(reward);
			// Map.of returns an immutable map, so its pairs are copied into a LinkedHashMap that
			// can be modified.
			server.privateMessages.add(new LinkedHashMap<>(Map.of("id", 603, "from_user_id", 600, "to_user_id", player.id,
					"message", "Hi", "timestamp", State.now(), "read", false, "hidden_for", List.of())));
		}
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		View menu = main.findViewById(R.id.fl_shell_menu);

		// The notice poll brings the counts, and the next poll a live notice on the NavBar strip.
		assertTrue(AppDriver.waitFor(() -> text(menu, R.id.tv_num_friends).equals("1")
				&& text(menu, R.id.tv_num_collect_chips).equals("1") && text(menu, R.id.tv_new_messages).equals("1"), 30000));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_new_friends).getVisibility());
		synchronized (server) {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("user_id", 600);
			data.put("message", "Fan wants to be your friend");
			Map<String, Object> notice = new LinkedHashMap<>();
			notice.put("id", 602);
			notice.put("type", 7);
			notice.put("timestamp", (long) State.now());
			notice.put("data", data);
			// Added only after the counts arrive, so it can only come with a later poll.
			player.transientNotices.add(notice);
		}
		// The nav bar shows the notice message upper-cased.
		assertTrue(AppDriver.waitFor(() -> showsText(lobby.findViewById(R.id.nav_bar), "FAN WANTS TO BE YOUR FRIEND"), 30000));

		// Each row pairs a menu button id with the fragment class it should open.
		Object[][] entries = {{R.id.btn_menu_collect_chips, RewardInboxFragment.class}, {R.id.btn_menu_friends, FriendFragment.class},
				{R.id.btn_menu_messages, InboxFragment.class}, {R.id.btn_menu_notification, NotificationFragment.class},
				{R.id.btn_menu_achievement, ProfileFragment.class}, {R.id.btn_menu_leaderboard, LeaderboardPreviewFragment.class}};
		for (Object[] entry : entries) {
			lobby.findViewById(R.id.btn_menu).performClick();
			assertTrue(AppDriver.waitFor(() -> JobSupport.drawerOpens(main), 5000));
			// The int ids were boxed as Integer when placed in the Object array, so they are cast
			// back here.
			menu.findViewById((Integer) entry[0]).performClick();
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> screen = (Class<? extends Fragment>) entry[1];
			waitForScreen(main, screen, 10000);
			// The menu is closed and the screen popped, so each pass starts from the lobby with
			// the drawer shut and reopens it through btn_menu.
			main.closeMenuView();
			main.popFragmentAsBackPress();
			waitForScreen(main, LobbyFragment.class, 5000);
		}
	}
}
