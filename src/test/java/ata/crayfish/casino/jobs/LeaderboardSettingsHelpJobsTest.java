/*
 * Drives the app through leaderboards, achievements, settings, the support help screen and
 * cross-promotion against a local test server, which each test starts before and stops after. Most
 * tests open the lobby as a guest, press buttons or list rows, then poll with AppDriver.waitFor
 * until the fragment in the main container, or the server's state, matches. That state is one
 * shared object, read and written only while holding its own lock. Support-ticket work runs in a
 * service that Robolectric does not start by itself, so the help tests run started services inside
 * their waits.
 */
package ata.crayfish.casino.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ata.core.crosspromo.CrossPromoFragment;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.FeedbackFragment;
import ata.crayfish.casino.fragments.LeaderboardDetailsFragment;
import ata.crayfish.casino.fragments.LeaderboardPreviewFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.casino.fragments.SettingsFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.notifications.NotificationUtils;
import ata.crayfish.casino.notifications.PushNotification;
import ata.helpfish.Helpfish;
import ata.helpfish.HelpfishService;
import ata.helpfish.data.HelpfishData;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.State;
import standin.server.StandInServer;

/** Leaderboards, achievements, settings, help and cross-promotion. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardSettingsHelpJobsTest {
	@Before
	public void startServer() throws Exception {
		// The server is started first because state() reads from it, and the daily-wheel flag is
		// cleared under the state's lock before any app is launched.
		StandInServer.start();
		synchronized (state()) {
			state().dailyWheel = false;
		}
	}

	@After
	public void stopServer() {
		// Shuts down in the reverse of the start order: the app first, then the server it talks
		// to.
		AppDriver.endApp();
		StandInServer.stop();
	}

	@Test
	public void settingsSwitchesAreKeptAndTakeEffect() {
		MainActivity main = AppDriver.guestToLobby("Sam");
		openSettings(main);
		// Settings lies over the lobby, so a tap at the lobby button's place on the screen lands
		// on Settings' empty part, and Settings must stay the shown screen.
		JobSupport.tap(main.findViewById(R.id.btn_diamond_slots));
		assertTrue("a tap on Settings' empty part leaves the lobby beneath alone", shown(main) instanceof SettingsFragment);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Each toggle flips once. Sound and vibrate become muted and the lobby option turns off,
		// while music, whose toggle is never tapped, keeps its unmuted default.
		main.findViewById(R.id.tb_sound).performClick();
		main.findViewById(R.id.tb_vibrate).performClick();
		main.findViewById(R.id.tb_notices).performClick();
		main.findViewById(R.id.tb_lobby).performClick();
		assertTrue(prefs.getBoolean(SettingsFragment.SFX_MUTE, false));
		assertTrue(prefs.getBoolean(SettingsFragment.VIBRATE_MUTE, false));
		assertFalse(prefs.getBoolean(SettingsFragment.LOBBY_SHOW, true));
		assertFalse(prefs.getBoolean(SettingsFragment.MUSIC_MUTE, false));

		// Muted notices: a push that arrives now posts nothing.
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// With notices turned off, generating a local push posts nothing, so the notification
		// manager holds 0.
		NotificationUtils.generateNotification(main, PushNotification.getLocalNotification("Chips are ready", "regen"));
		assertEquals(0, shadowOf(notifications).size());

		// Opened again, the screen shows what was kept.
		GroupJobsTest.pressBack(main);
		// Waits for Settings to leave first, so openSettings below waits on a freshly opened
		// screen rather than seeing the old one.
		assertTrue(AppDriver.waitFor(() -> !(shown(main) instanceof SettingsFragment), 5000));
		openSettings(main);
		// A checked toggle means on. Music stays on, and the four tapped toggles read off, even
		// though the sound and vibrate preferences store a mute as true.
		assertTrue(checked(main, R.id.tb_music));
		assertFalse(checked(main, R.id.tb_sound));
		assertFalse(checked(main, R.id.tb_vibrate));
		assertFalse(checked(main, R.id.tb_notices));
		assertFalse(checked(main, R.id.tb_lobby));

		// Turning notices back on lets the same push post exactly 1 notification.
		main.findViewById(R.id.tb_notices).performClick();
		NotificationUtils.generateNotification(main, PushNotification.getLocalNotification("Chips are ready", "regen"));
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void helpTicketIsSentAndTheReplyShows() {
		MainActivity main = AppDriver.guestToLobby("Tina");
		openSettings(main);
		main.findViewById(R.id.btn_help).performClick();
		// Waits for the send button as well as the fragment, since the fragment can be shown
		// before its view holds the form.
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof FeedbackFragment
				&& main.findViewById(R.id.button_send) != null, 10000));

		// An empty message is not sent.
		main.findViewById(R.id.button_send).performClick();
		// The empty send gets every chance to reach the server: started services are run and the
		// looper settles, yet the server's tickets stay empty.
		runStartedServices();
		AppDriver.settle(300);
		synchronized (state()) {
			assertTrue(state().tickets.isEmpty());
		}

		((EditText) main.findViewById(R.id.text_message)).setText("My chips vanished");
		main.findViewById(R.id.button_send).performClick();
		// The keyboard's send key, pressed again while the ticket is on its way, sends no second one.
		((EditText) main.findViewById(R.id.text_message)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Services run on every poll until the server holds one ticket.
		assertTrue("the ticket reaches the support API", waitRunningServices(() -> {
			synchronized (state()) {
				return state().tickets.size() == 1;
			}
		}, 20000));
		// The condition never holds, so this only keeps running services for a second, giving any
		// second send time to arrive before the count is checked again.
		waitRunningServices(() -> false, 1000);
		synchronized (state()) {
			assertEquals(1, state().tickets.size());
		}
		View screen = shown(main).getView();
		GroupJobsTest.shows(screen, "My chips vanished");

		long ticketId;
		synchronized (state()) {
			// Exactly one ticket exists, so the first key of the key set is its id.
			ticketId = state().tickets.keySet().iterator().next();
			assertEquals("My chips vanished", state().tickets.get(ticketId).messages.get(0).get("content"));
		}
		// Back on the ticket list, the agent's reply arrives with the unread badge.
		GroupJobsTest.pressBack(main);
		// The thread's last-read mark lands first; the reply comes in a later second.
		assertTrue(waitRunningServices(() -> {
			synchronized (state()) {
				// The read mark is a server-side time, and it is set once the app reports the
				// thread as read.
				return state().tickets.get(ticketId).lastRead > 0;
			}
		}, 10000));
		long lastRead;
		synchronized (state()) {
			lastRead = state().tickets.get(ticketId).lastRead;
		}
		// Waits until the server clock passes lastRead, so the reply added next carries a later
		// time than the thread's read mark.
		assertTrue(waitRunningServices(() -> standin.server.State.now() > lastRead, 5000));
		state().addAgentReply(ticketId, "We found them");
		// Needs three things together: an unread count of 1, the reply text on screen and a "1"
		// badge. On failure the shown view tree goes into the assertion message.
		if (!waitRunningServices(() -> Helpfish.getUnreadMessagesNumber() == 1
				&& GroupJobsTest.withText(screen, "We found them") != null && GroupJobsTest.withText(screen, "1") != null, 30000)) {
			StringBuilder sb = new StringBuilder();
			AppDriver.dump(shown(main).getView(), "", sb);
			throw new AssertionError("the reply arrives unread; unread=" + Helpfish.getUnreadMessagesNumber() + ", shown:\n" + sb);
		}
		View ticketRow = GroupJobsTest.withText(screen, "We found them");
		// Climbs from the text view to the child directly under the RecyclerView, because that row
		// is the view that takes the click.
		while (!(ticketRow.getParent() instanceof RecyclerView)) {
			ticketRow = (View) ticketRow.getParent();
		}
		ticketRow.performClick();
		// Opening the thread shows the reply in the message list, and marking it read drops the
		// unread count to 0.
		assertTrue("the reply shows in the thread, read", waitRunningServices(() -> screen.findViewById(R.id.list_messages) != null
				&& GroupJobsTest.withText(screen.findViewById(R.id.list_messages), "We found them") != null
				&& Helpfish.getUnreadMessagesNumber() == 0, 30000));
	}

	@Test
	public void storedTicketIsListedOnceAndItsChangesReachTheUnreadCount() {
		Context app = RuntimeEnvironment.getApplication();
		// Writes straight to the support data store, without the app's screens. The observer below
		// listens on the unread-number address and its descendants.
		HelpfishData.insert(app, new Ticket(5, 0, 0, 0, null));
		boolean[] unreadChanged = {false};
		app.getContentResolver().registerContentObserver(Uri.parse("content://ata.crayfish.action.helpfish.data/message/unread_number"),
				true, new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						unreadChanged[0] = true;
					}
				});
		// Two replies stored in the same second: the list still holds the ticket once.
		HelpfishData.insert(app, new Message(0, 11, 5, 100, Message.STATUS_SENT, Message.TYPE_AGENT, "First"));
		// The two messages differ only in their second argument and text, and both have time 100.
		HelpfishData.insert(app, new Message(0, 12, 5, 100, Message.STATUS_SENT, Message.TYPE_AGENT, "Second"));
		// Runs the main looper's pending work, so a change notification queued there is delivered
		// before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unreadChanged[0]);
		// loadInBackground is called directly on the test thread, so the cursor is ready at once.
		// try-with-resources closes it.
		try (Cursor tickets = new TicketsLoader(app).loadInBackground()) {
			assertEquals(1, TicketsLoader.cursorToTicketsList(tickets).size());
		}
	}

	@Test
	public void crossPromotionOpensFromSettingsAndBackReturns() {
		MainActivity main = AppDriver.guestToLobby("Uma");
		openSettings(main);
		main.findViewById(R.id.btn_cross_promo).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof CrossPromoFragment && shown(main).getView().isShown(), 5000));
		GroupJobsTest.pressBack(main);
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof SettingsFragment, 5000));
	}

	@Test
	public void achievementRewardIsCollectedAndOthersAreReadOnly() throws Exception {
		// Another account is created before the guest, so there is a second profile to open later.
		OtherPlayer vic = OtherPlayer.login("Vic");
		MainActivity main = AppDriver.guestToLobby("Wes");
		long before = me().balance;
		main.findViewById(R.id.btn_menu).performClick();
		AppDriver.settle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_new_achievements).getVisibility());
		main.findViewById(R.id.btn_menu_achievement).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof ProfileFragment, 10000));
		View list = main.findViewById(R.id.lv_achievement_list);
		View vip = row(GroupJobsTest.shows(list, "VIP Level"));
		GroupJobsTest.shows(vip, "5,000");
		vip.findViewById(R.id.btn_achievement_collect).performClick();
		// Both sides must gain the reward: the server account and the app's bank account each
		// equal before + 5000. For example, 1000 becomes 6000.
		assertTrue(AppDriver.waitFor(() -> me().balance == before + 5000
				&& CasinoApplication.sharedApplication.currentUser.bankAccount.balance == before + 5000, 10000));
		synchronized (state()) {
			// After collection, the server's entry under key 1 holds 1 at index 1.
			assertEquals(1, me().achievements.get(1)[1]);
		}
		assertEquals(0, CasinoApplication.sharedApplication.currentUser.getCollectableAchievementsCount());
		assertEquals(View.GONE, main.findViewById(R.id.rl_new_achievements).getVisibility());

		// Another player's achievements show without reward or collect.
		main.showUserProfile(vic.id);
		// The fragment alone is not enough, because its view must also exist and be shown before
		// rows are read from it.
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof ProfileFragment
				&& ((ProfileFragment) shown(main)).getView() != null && ((ProfileFragment) shown(main)).getView().isShown()
				&& shown(main) != null, 10000));
		View profile = shown(main).getView();
		profile.findViewById(R.id.btn_profile).performClick();
		View vicVip = row(GroupJobsTest.shows(profile.findViewById(R.id.lv_achievement_list), "VIP Level"));
		// The same VIP Level row on the other player's list has its collect button hidden.
		assertFalse(vicVip.findViewById(R.id.btn_achievement_collect).isShown());
	}

	@Test
	public void leaderboardShowsBoardsTopPlayersAndOwnRank() throws Exception {
		OtherPlayer vic = OtherPlayer.login("Vic");
		synchronized (state()) {
			// With 90000 total winnings the other player ranks above the new guest, so the guest's
			// own rank is "2" and the other player's row shows "1".
			state().account(vic.id).totalWinnings = 90000;
		}
		MainActivity main = AppDriver.guestToLobby("Xan");
		main.findViewById(R.id.btn_menu).performClick();
		AppDriver.settle(300);
		main.findViewById(R.id.btn_menu_leaderboard).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof LeaderboardPreviewFragment, 10000));
		View screen = shown(main).getView();
		// The selected tab is the disabled one, so Global being disabled means it is selected.
		assertFalse("Global is the selected tab", screen.findViewById(R.id.btn_global).isEnabled());
		assertEquals("Local only in a group", View.GONE, screen.findViewById(R.id.btn_local).getVisibility());

		// The previews come by category; the category lists its boards.
		ListView categories = screen.findViewById(R.id.lv_leaderboard_list);
		View winnings = row(GroupJobsTest.shows(categories, "WINNINGS"));
		// performItemClick is given the row and its adapter position, the route a real tap takes
		// to the list's click listener.
		categories.performItemClick(winnings, categories.getPositionForView(winnings), 0);
		// A category opens a new preview fragment, which differs from the first because its view
		// is not screen.
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof LeaderboardPreviewFragment && shown(main).getView() != screen, 10000));
		ListView boards = shown(main).getView().findViewById(R.id.lv_leaderboard_list);
		assertFalse("a category has no scope tabs", shown(main).getView().findViewById(R.id.btn_global).isShown());
		GroupJobsTest.shows(boards, "BIGGEST WINS");
		View top = row(GroupJobsTest.shows(boards, "TOP WINNERS"));
		boards.performItemClick(top, boards.getPositionForView(top), 0);
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof LeaderboardDetailsFragment, 10000));
		View details = shown(main).getView();
		assertEquals("50,000", ((TextView) details.findViewById(R.id.tv_rewards_amount_1)).getText().toString());
		assertEquals("10,000", ((TextView) details.findViewById(R.id.tv_rewards_amount_3)).getText().toString());
		View own = details.findViewById(R.id.rl_user_rank_container);
		assertEquals("Xan", ((TextView) own.findViewById(R.id.tv_username)).getText().toString());
		assertEquals("2", ((TextView) own.findViewById(R.id.tv_user_rank)).getText().toString());

		ListView users = details.findViewById(R.id.lv_user_list);
		View first = row(GroupJobsTest.shows(users, "Vic"));
		assertEquals("1", ((TextView) first.findViewById(R.id.tv_user_rank)).getText().toString());
		users.performItemClick(first, users.getPositionForView(first), 0);
		assertTrue("a player's row opens the profile", AppDriver.waitFor(() -> shown(main) instanceof ProfileFragment, 10000));

		// The machine's board: its header joins the machine.
		for (int i = 0; i < 3; i++) {
			GroupJobsTest.pressBack(main);
			AppDriver.settle(300);
		}
		assertTrue(AppDriver.waitFor(() -> shown(main).getView() == screen, 5000));
		View machines = row(GroupJobsTest.shows(categories, "MACHINES"));
		categories.performItemClick(machines, categories.getPositionForView(machines), 0);
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof LeaderboardPreviewFragment && shown(main).getView() != screen, 10000));
		ListView machineBoards = shown(main).getView().findViewById(R.id.lv_leaderboard_list);
		// The machine boards arrive after the screen opens, so the test waits for a first row
		// before clicking position 0.
		assertTrue(AppDriver.waitFor(() -> machineBoards.getChildCount() > 0, 10000));
		machineBoards.performItemClick(machineBoards.getChildAt(0), 0, 0);
		// The header is enabled only once the board has loaded, and only then does its click join
		// the machine.
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof LeaderboardDetailsFragment
				&& shown(main).getView().findViewById(R.id.rl_lb_header).isEnabled(), 10000));
		shown(main).getView().findViewById(R.id.rl_lb_header).performClick();
		assertTrue("the machine's button joins it", AppDriver.waitFor(() -> shown(main) instanceof SlotsFragment, 20000));
	}

	// ---- helpers ----

	/** The lobby's nav bar left button, which is Settings there. */
	private static void openSettings(MainActivity main) {
		main.findViewById(R.id.btn_left_general).performClick();
		if (!AppDriver.waitFor(() -> shown(main) instanceof SettingsFragment && main.findViewById(R.id.tb_music) != null, 10000)) {
			throw new AssertionError("Settings did not open");
		}
	}

	private static Account me() {
		synchronized (state()) {
			// Looks up the server account whose id matches the app's signed-in user, holding the
			// state's lock.
			return state().account(CasinoApplication.sharedApplication.currentUser.getUserId());
		}
	}

	/** The list row that holds the view. */
	private static View row(View v) {
		// v must lie inside an AbsListView. The loop climbs parents until it reaches the direct
		// child of the list, which is the row.
		while (!(v.getParent() instanceof android.widget.AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static boolean checked(MainActivity main, int id) {
		return ((ToggleButton) main.findViewById(id)).isChecked();
	}

	/**
	 * Android runs the services that the app starts; under Robolectric the test does it, for the
	 * support-ticket service.
	 */
	private static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every queued start request. Only those naming the support service are built and
		// run (create, then startCommand with flags 0 and start id 1); the rest are taken off the
		// queue unrun.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (HelpfishService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(HelpfishService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	private static boolean waitRunningServices(BooleanSupplier condition, long timeoutMs) {
		// Runs started services before each check, so a service the app starts while waiting also
		// runs before the condition is read.
		return AppDriver.waitFor(() -> {
			runStartedServices();
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	private static void dump(View v) {
		StringBuilder sb = new StringBuilder();
		// Writes the view tree under v to standard output.
		AppDriver.dump(v, "", sb);
		System.out.println(sb);
	}

	private static State state() {
		// The state of the server that startServer started, shared with the app's requests and
		// read only under its lock.
		return StandInServer.get().state();
	}

	private static Fragment shown(MainActivity main) {
		// Finds the fragment in the main container, which holds the screen the player currently
		// sees.
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main);
	}
}
