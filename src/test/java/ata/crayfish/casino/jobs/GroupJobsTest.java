package ata.crayfish.casino.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.BillingStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.GroupFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.fragments.GroupManagementFragment;
import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.State;
import standin.server.StandInServer;

/** Groups ("parties"), from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	@Before
	public void startServer() throws Exception {
		// A new server for each test, so groups, accounts and costs set by one test never reach
		// the next.
		StandInServer.start();
		synchronized (state()) {
			// Set inside the state's lock before any app starts, so the guest login already finds
			// the daily wheel off.
			state().dailyWheel = false;
		}
	}

	@After
	public void stopServer() {
		// The app ends first, so it is not left running against a server that has already stopped.
		AppDriver.endApp();
		StandInServer.stop();
	}

	@Test
	public void groupLobbyListsSearchesAndOpensAGroup() throws Exception {
		// Bob gets 4000 points so that his twelve groups at 300 each (3600) are all paid for,
		// leaving him 400.
		OtherPlayer bob = OtherPlayer.login("Bobby");
		synchronized (state()) {
			state().groupCreateCostPoints = 300;
			state().account(bob.id).points = 4000;
		}
		createGroup(bob, "Crayfish Club", true);
		// Clearing Bob's groupId before each creation lets the one account make another group;
		// without it he would still belong to the last one. This makes twelve groups: Crayfish
		// Club, then Club 1 to Club 11.
		for (int i = 1; i <= 11; i++) {
			synchronized (state()) {
				state().account(bob.id).groupId = 0;
			}
			createGroup(bob, "Club " + i, true);
		}
		MainActivity main = AppDriver.guestToLobby("Alice");
		openGroupLobby(main);
		View join = main.findViewById(R.id.group_lobby_join);
		// shows scrolls the lists, so the newest and the first group are both found whichever
		// order the list uses.
		shows(join, "Club 11");
		shows(join, "Crayfish Club");

		// A query that matches nothing must show the empty text and drop the earlier rows.
		search(join, "nothing like it");
		assertTrue(AppDriver.waitFor(() -> withText(join, "No groups found") != null && withText(join, "Crayfish Club") == null, 10000));
		// The lower-case query must still find "Crayfish Club", so the search here expects to
		// ignore case.
		search(join, "club");
		assertTrue(AppDriver.waitFor(() -> withText(join, "Crayfish Club") != null && withText(join, "No groups found") == null, 10000));

		main.findViewById(R.id.btn_top_groups).performClick();
		View top = main.findViewById(R.id.group_lobby_top);
		assertTrue("top groups list the club", AppDriver.waitFor(() -> withText(top, "Crayfish Club") != null, 10000));

		// row climbs from the name's TextView to its list row, the view that takes the click.
		row(withText(top, "Crayfish Club")).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupFragment
				&& withText(shown(main).getView(), "Crayfish Club") != null, 10000));

		// The list's Create button leads to the form; 200 diamonds do not pay for a 300 group.
		pressBack(main);
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupLobbyFragment, 5000));
		main.findViewById(R.id.group_lobby_top).findViewById(R.id.btn_create_group).performClick();
		View form = main.findViewById(R.id.create_group_view);
		assertTrue(AppDriver.waitFor(() -> form.isShown(), 5000));
		((EditText) form.findViewById(R.id.et_group_name)).setText("Second Club");
		form.findViewById(R.id.btn_create_group).performClick();
		assertEquals("Not enough diamonds.", ShadowToast.getTextOfLatestToast());
		// Gives a create request, if one were sent, time to reach the server before its records
		// are checked.
		AppDriver.settle(500);
		synchronized (state()) {
			// Still the twelve groups Bob made, and the guest's 200 points are untouched.
			assertEquals(12, state().groups.size());
			assertEquals(200, me().points);
		}
	}

	@Test
	public void createGroupChecksTheFormAndPaysItsCost() throws Exception {
		synchronized (state()) {
			// Cost 150 against the guest's 200 points should leave 50 once the group is made.
			state().groupCreateCostPoints = 150;
		}
		MainActivity main = AppDriver.guestToLobby("Carol");
		openGroupLobby(main);
		main.findViewById(R.id.btn_my_group).performClick();
		View form = main.findViewById(R.id.create_group_view);
		assertTrue(AppDriver.waitFor(() -> form.getVisibility() == View.VISIBLE, 5000));
		TextView error = form.findViewById(R.id.tv_group_name_error);

		// An empty name must set the error text under the name field.
		form.findViewById(R.id.btn_create_group).performClick();
		assertEquals("Party name must not be blank.", error.getText().toString());
		((EditText) form.findViewById(R.id.et_group_name)).setText("A name much longer than allowed");
		form.findViewById(R.id.btn_create_group).performClick();
		assertEquals("Party name is too long.", error.getText().toString());

		((EditText) form.findViewById(R.id.et_group_name)).setText("High Rollers");
		// A description over the server's 140 bytes turns the count red and blocks creating.
		EditText description = form.findViewById(R.id.et_group_description);
		// 141 NUL chars turned into 141 'x' chars, one over the limit.
		description.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals("141", ((TextView) form.findViewById(R.id.tv_group_description_count)).getText().toString());
		assertFalse(form.findViewById(R.id.btn_create_group).isEnabled());
		description.setText("Spin together");
		assertTrue(form.findViewById(R.id.btn_create_group).isEnabled());
		form.findViewById(R.id.btn_create_group).performClick();
		View groupView = main.findViewById(R.id.group_view);
		assertTrue("the new group opens", AppDriver.waitFor(() -> groupView.getVisibility() == View.VISIBLE
				&& withText(groupView, "High Rollers") != null, 10000));
		Account carol = me();
		synchronized (state()) {
			// 200 - 150 = 50 on the server's account.
			assertEquals(50, carol.points);
			assertEquals(1, state().groups.size());
			assertEquals("Spin together", state().groups.get(carol.groupId).description);
		}
		// The app's own copy of the user's bank account must show the same 50.
		assertEquals(50, CasinoApplication.sharedApplication.currentUser.bankAccount.points);
	}

	@Test
	public void joinRequestCancelAndLeaveReachTheServer() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		// Bob's group takes members at once; Dave's (open false) takes requests.
		createGroup(bob, "Open House", true);
		OtherPlayer dave = OtherPlayer.login("Dave");
		createGroup(dave, "Velvet Rope", false);
		synchronized (state()) {
			// With 5000 winnings Dave ranks first, and the group screen prints his total as
			// "5,000".
			state().account(dave.id).totalWinnings = 5000;
		}
		MainActivity main = AppDriver.guestToLobby("Erin");
		// A live Account object from the server's state, so later reads inside the lock see the
		// server's changes.
		Account erin = me();
		openGroupLobby(main);
		View join = main.findViewById(R.id.group_lobby_join);

		row(shows(join, "Velvet Rope")).performClick();
		View group = groupScreen(main, "Velvet Rope");
		shows(group, "Dave");
		assertEquals("1", ((TextView) group.findViewById(R.id.tv_group_rank)).getText().toString());
		assertEquals("5,000", ((TextView) group.findViewById(R.id.tv_group_winnings)).getText().toString());
		shows(group, "Request to Join");
		group.findViewById(R.id.btn_join_group).performClick();
		shows(group, "Cancel Request");
		// A pending request already ties Erin to the group through her groupId, with role 4.
		synchronized (state()) {
			assertTrue(state().groups.get(erin.groupId).joinRequests.contains(erin.id));
			assertEquals(4, erin.groupRole);
		}
		// The same button now cancels, which clears her groupId back to 0.
		group.findViewById(R.id.btn_join_group).performClick();
		shows(group, "Request to Join");
		synchronized (state()) {
			assertEquals(0, erin.groupId);
		}

		pressBack(main);
		row(shows(main.findViewById(R.id.group_lobby_join), "Open House")).performClick();
		group = groupScreen(main, "Open House");
		shows(group, "Join");
		// In an open group this joins directly; the member's role becomes 3.
		group.findViewById(R.id.btn_join_group).performClick();
		// Joined: back to the lobby, whose own-group tab now shows the group with Leave.
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupLobbyFragment, 10000));
		synchronized (state()) {
			assertEquals(3, erin.groupRole);
		}
		main.findViewById(R.id.btn_my_group).performClick();
		View mine = main.findViewById(R.id.group_view);
		shows(mine, "Open House");
		shows(mine, "Erin");
		// Leave is the label in a task row; its btn_task is the button that acts.
		row(shows(mine, "Leave")).findViewById(R.id.btn_task).performClick();
		// With no group left, the own-group tab falls back to the create form.
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.create_group_view).isShown(), 10000));
		synchronized (state()) {
			assertEquals(0, erin.groupId);
			// Only Bob, the owner, remains.
			assertEquals(1, firstGroup("Open House").members.size());
		}
	}

	@Test
	public void ownerSavesDescriptionAndJoinSettingThenDisbands() throws Exception {
		MainActivity main = AppDriver.guestToLobby("Fiona");
		// requestToJoin false leaves the toggle untouched, so the group takes members at once
		// (autoAcceptJoin true below).
		View mine = createOwnGroup(main, "Night Owls", false);
		row(shows(mine, "Manage")).findViewById(R.id.btn_task).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupManagementFragment, 10000));
		View settings = main.findViewById(R.id.group_settings_view);
		View save = settings.findViewById(R.id.btn_save);
		shows(settings, "Night Owls");
		// Save is enabled only once a field differs from the group's saved values.
		assertFalse("an unchanged form cannot be saved", save.isEnabled());
		State.Group owls = firstGroup("Night Owls");

		EditText description = settings.findViewById(R.id.et_group_description);
		description.setText(new String(new char[141]).replace('\0', 'x'));
		assertFalse("too long a description cannot be saved", save.isEnabled());
		description.setText("Late spins only");
		assertTrue(save.isEnabled());
		save.performClick();
		assertTrue(AppDriver.waitFor(() -> "Party details changed successfully.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(save.isEnabled());
		synchronized (state()) {
			assertEquals("Late spins only", owls.description);
			assertTrue(owls.autoAcceptJoin);
		}

		// Flipping the toggle is a change on its own, so Save enables and the server's
		// autoAcceptJoin turns off.
		settings.findViewById(R.id.tb_request_to_join).performClick();
		save.performClick();
		assertTrue(AppDriver.waitFor(() -> !owls.autoAcceptJoin && !save.isEnabled(), 10000));

		settings.findViewById(R.id.btn_disband_group).performClick();
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.tv_message)).getText().toString().startsWith("Are you sure you want to disband"));
		// btn_other is the dialog's confirming button; the group is gone only after it.
		confirm.findViewById(R.id.btn_other).performClick();
		assertTrue(AppDriver.waitFor(() -> "Party disbanded successfully.".equals(ShadowToast.getTextOfLatestToast())
				&& shown(main) instanceof GroupLobbyFragment, 10000));
		synchronized (state()) {
			assertTrue(state().groups.isEmpty());
			assertEquals(0, me().groupId);
		}
		assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.create_group_view).isShown(), 10000));
	}

	@Test
	public void ownerAcceptsRejectsAndDropsMembers() throws Exception {
		OtherPlayer hal = OtherPlayer.login("Hal");
		OtherPlayer ivy = OtherPlayer.login("Ivy");
		// The operators' notice poll rate, so that the request badge arrives within the test.
		JobSupport.loginExtra(state(), "notices_ping_rate", "1");
		MainActivity main = AppDriver.guestToLobby("Gus");
		View badge = main.findViewById(R.id.rl_new_groups);
		// requestToJoin true, so this group holds join requests instead of admitting players.
		View mine = createOwnGroup(main, "Closed Circle", true);
		State.Group circle = firstGroup("Closed Circle");
		// Their requests, as the server holds them after each one's request_join.
		synchronized (state()) {
			// Written straight into the server's state: each pending request is in the group's
			// list and marks the player's account with the group and role 4.
			for (OtherPlayer p : new OtherPlayer[] {hal, ivy}) {
				circle.joinRequests.add(p.id);
				state().account(p.id).groupId = circle.id;
				state().account(p.id).groupRole = 4;
			}
		}
		// The badge shows the count of pending requests, 2 here; the poll rate set above makes it
		// refresh within the wait.
		assertTrue("the request badge counts both", AppDriver.waitFor(() -> badge.getVisibility() == View.VISIBLE
				&& "2".equals(((TextView) main.findViewById(R.id.tv_num_groups)).getText().toString()), 10000));
		row(shows(mine, "Manage")).findViewById(R.id.btn_task).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupManagementFragment, 10000));
		View requests = main.findViewById(R.id.lv_join_requests);
		View members = main.findViewById(R.id.lv_group_members);
		shows(members, "Gus");
		// The owner's own member row has no Remove button.
		assertTrue("no buttons on the owner's own row", withText(members, "Remove") == null);

		row(shows(requests, "Hal")).findViewById(R.id.btn_accept_member).performClick();
		assertTrue(AppDriver.waitFor(() -> withText(requests, "Hal") == null, 10000));
		// One accepted request takes the badge count from 2 to 1.
		assertTrue(AppDriver.waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.tv_num_groups)).getText().toString()), 5000));
		// On a request row the remove button rejects it, which clears Ivy's groupId.
		row(shows(requests, "Ivy")).findViewById(R.id.btn_remove_member).performClick();
		assertTrue(AppDriver.waitFor(() -> withText(requests, "Ivy") == null, 10000));
		assertTrue("the badge drops", AppDriver.waitFor(() -> badge.getVisibility() == View.GONE, 5000));
		synchronized (state()) {
			assertTrue(circle.members.contains(hal.id));
			assertTrue(circle.joinRequests.isEmpty());
			assertEquals(0, state().account(ivy.id).groupId);
		}

		// Opened again, the screen lists Hal among the members; the owner drops him.
		pressBack(main);
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupLobbyFragment, 10000));
		row(shows(main.findViewById(R.id.group_view), "Manage")).findViewById(R.id.btn_task).performClick();
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupManagementFragment, 10000));
		// Looked up again because the management screen was opened anew and the earlier list view
		// no longer shows.
		View members2 = main.findViewById(R.id.lv_group_members);
		row(shows(members2, "Hal")).findViewById(R.id.btn_remove_member).performClick();
		assertTrue(AppDriver.waitFor(() -> withText(members2, "Hal") == null, 10000));
		synchronized (state()) {
			// Only Gus, the owner, is left.
			assertEquals(1, circle.members.size());
			assertEquals(0, state().account(hal.id).groupId);
		}
	}

	@Test
	public void memberBuysTheGroupHappyHour() throws Exception {
		// A store that completes purchases, so the buy flow reaches the server.
		BillingStore.install(new StoreJobsTest.PayingStore());
		try {
			MainActivity main = AppDriver.guestToLobby("Jade");
			View mine = createOwnGroup(main, "Happy Few", false);
			shows(mine, "Now only");
			Button buy = mine.findViewById(R.id.btn_group_happy_hour);
			assertTrue("the product and its price arrive", AppDriver.waitFor(() -> buy.isEnabled(), 10000));
			buy.performClick();
			State.Group few = firstGroup("Happy Few");
			// Polled inside the state's lock, since the server writes happyPeriod from its own
			// thread.
			assertTrue("the purchase reaches the server", AppDriver.waitFor(() -> {
				synchronized (state()) {
					return few.happyPeriod != null;
				}
			}, 15000));
			TextView label = mine.findViewById(R.id.tv_group_happy_hour_label);
			assertTrue("the group shows the running happy hour", AppDriver.waitFor(() -> label.getText().toString().equals("Extend")
					&& mine.findViewById(R.id.tv_group_happy_hour_timer).isShown(), 10000));
			assertTrue(CasinoApplication.sharedApplication.currentUser.isHappyHourActive());

			// Back in the lobby, the group button counts the happy hour down.
			pressBack(main);
			// The lobby timer must show minutes and seconds such as "59:59"; the regex wants a
			// digit, a colon and two digits.
			assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.tv_happy_hour_timer) != null
					&& main.findViewById(R.id.tv_happy_hour_timer).isShown()
					&& ((TextView) main.findViewById(R.id.tv_happy_hour_timer)).getText().toString().matches(".*\\d:\\d\\d.*"), 10000));
		} finally {
			// Restores the default store in finally, so a failure here cannot leave the paying
			// store for later tests.
			BillingStore.install(new BillingStore());
		}
	}

	// ---- helpers ----

	private static State state() {
		// Read on every call, since each test starts a new server and an old State must not be
		// kept.
		return StandInServer.get().state();
	}

	private static Account me() {
		// The server's account for the user the app is logged in as.
		return state().account(CasinoApplication.sharedApplication.currentUser.getUserId());
	}

	private static Fragment shown(MainActivity main) {
		// The fragment now in the main shell container, the screen the user sees.
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main);
	}

	/** The lobby's Group button, as a user taps it; the lobby opens on its JOIN tab. */
	private static void openGroupLobby(MainActivity main) {
		main.findViewById(R.id.btn_group).performClick();
		// The lobby counts as open once its fragment shows and the loading indicator exists;
		// settle then lets its first list load.
		if (!AppDriver.waitFor(() -> shown(main) instanceof GroupLobbyFragment
				&& main.findViewById(R.id.pb_loading_indicator) != null, 10000)) {
			throw new AssertionError("the group lobby did not open");
		}
		AppDriver.settle(300);
	}

	/** The group screen once it shows the group's name. */
	private static View groupScreen(MainActivity main, String name) {
		assertTrue(AppDriver.waitFor(() -> shown(main) instanceof GroupFragment, 10000));
		View screen = shown(main).getView();
		shows(screen, name);
		return screen;
	}

	private static State.Group firstGroup(String name) {
		// Searched inside the lock; with duplicate names the first found in the map's order is
		// returned.
		synchronized (state()) {
			for (State.Group group : state().groups.values()) {
				if (group.name.equals(name)) {
					return group;
				}
			}
		}
		throw new AssertionError("no group " + name);
	}

	/** Creates the user's own group from the lobby's form; returns the group view that opens. */
	private static View createOwnGroup(MainActivity main, String name, boolean requestToJoin) {
		openGroupLobby(main);
		main.findViewById(R.id.btn_my_group).performClick();
		View form = main.findViewById(R.id.create_group_view);
		assertTrue(AppDriver.waitFor(() -> form.isShown(), 5000));
		((EditText) form.findViewById(R.id.et_group_name)).setText(name);
		// The toggle starts off (members join at once), so one click asks for requests instead.
		if (requestToJoin) {
			form.findViewById(R.id.tb_request_to_join).performClick();
		}
		form.findViewById(R.id.btn_create_group).performClick();
		View groupView = main.findViewById(R.id.group_view);
		shows(groupView, name);
		return groupView;
	}

	/** The device's back key, as a user presses it. */
	static void pressBack(MainActivity main) {
		// Both a down and an up event, as the activity handles back only on a full key press;
		// settle lets the fragment change finish.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.settle(200);
	}

	/** Types the query into a group list's search row and submits it from the keyboard. */
	private static void search(View list, String query) {
		EditText bar = list.findViewById(R.id.et_groups_search);
		bar.setText(query);
		// Triggers the field's editor action as the keyboard's search key does, instead of a
		// button.
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppDriver.settle(300);
	}

	/**
	 * Waits until the view shows the text, scrolling its lists row by row; else fails with what
	 * it shows.
	 */
	static TextView shows(View root, String text) {
		// Polls for up to 10 seconds, settling the main looper before each look.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			AppDriver.settle(100);
			TextView found = withText(root, text);
			// A ListView only builds views for rows near its scroll position, so each shown list
			// is moved row by row until the text turns up.
			for (ListView list : lists(root, new ArrayList<>())) {
				for (int i = 0; found == null && i < list.getCount(); i++) {
					list.setSelection(i);
					AppDriver.settle(30);
					found = withText(root, text);
				}
			}
			if (found != null) {
				return found;
			}
		}
		// On timeout the message lists the view tree as it now stands, to show what was there
		// instead.
		StringBuilder sb = new StringBuilder();
		AppDriver.dump(root, "", sb);
		throw new AssertionError("'" + text + "' is not shown in\n" + sb);
	}

	private static List<ListView> lists(View v, List<ListView> found) {
		// Only shown lists are collected, and a ListView's own children are not searched for lists
		// within it.
		if (v instanceof ListView && v.isShown()) {
			found.add((ListView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/** The first shown TextView under root whose text is the given one, or null. */
	static TextView withText(View root, String text) {
		// Hidden subtrees are skipped, so text kept in a gone or invisible view counts as not
		// shown.
		if (root == null || !root.isShown()) {
			return null;
		}
		// contentEquals compares the characters of any CharSequence, so a styled or spanned text
		// still matches.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row that holds the view. */
	private static View row(View v) {
		// Climbs until the parent is a list; the view must sit inside a list row.
		while (!(v.getParent() instanceof android.widget.AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Another player's group, made through its own session before the app's user logs in. */
	private static void createGroup(OtherPlayer owner, String name, boolean open) {
		// The callback fills the one slot with the reply, and await blocks until it is filled, so
		// the group exists before the test goes on.
		Object[] reply = new Object[1];
		owner.groups.createGroup(name, "", open, OtherPlayer.callback(reply));
		OtherPlayer.await(reply);
	}
}
