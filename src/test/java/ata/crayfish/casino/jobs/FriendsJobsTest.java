/*
 * Drives the app under Robolectric against an in-process StandInServer, testing friends lists,
 * requests, profiles, wall posts, gifts, reports and moderator actions. In each test the other
 * players sign in through OtherPlayer, AppDriver brings the app's user to the lobby, and the test
 * then clicks through real fragments and dialogs. Assertions read the rendered views and the
 * server's State, whose accounts and recorded calls are read and written under a lock on that
 * State object. Server replies arrive asynchronously, so conditions are polled with
 * AppDriver.waitFor up to WAIT, and settle lets the UI run after clicks.
 */
package ata.crayfish.casino.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ata.core.accounts.AccountAuthenticator;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.GiftDialog;
import ata.crayfish.casino.dialogs.ItemsDialog;
import ata.crayfish.casino.fragments.ConversationFragment;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.managers.ProfileManager;
import ata.crayfish.models.GameUser;
import ata.crayfish.models.Item;
import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.State;
import standin.server.StandInServer;

/**
 * Friends and profiles, from the app's start against the stand-in server. The other
 * players log in through the client's own login (OtherPlayer) before the app's user does.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	/**
	 * The timeout passed to each AppDriver.waitFor here; inside assertTrue a condition that never
	 * comes true fails the test, while a bare waitFor's result is ignored and the next assertion
	 * decides.
	 */
	private static final long WAIT = 20000;

	/**
	 * Runs before each test: the server is started, then dailyWheel is cleared under the same
	 * State lock that every other State access here takes.
	 */
	@Before
	public void startServer() throws Exception {
		StandInServer.start();
		synchronized (state()) {
			state().dailyWheel = false;
		}
	}

	/**
	 * Runs after each test: the app is ended first, then the server stopped.
	 */
	@After
	public void stopServer() {
		AppDriver.endApp();
		StandInServer.stop();
	}

	/**
	 * The running server's shared State; callers synchronize on this object, and Java monitors are
	 * reentrant, so calling account() inside such a block does not block.
	 */
	private static State state() {
		return StandInServer.get().state();
	}

	/**
	 * Looks up the server's record for a user id under the State lock; callers then read the
	 * returned Account's fields outside the lock, often in polled conditions.
	 */
	private static Account account(int id) {
		synchronized (state()) {
			return state().account(id);
		}
	}

	/**
	 * The user id the app is signed in as; it follows whichever account the app signed in with, as
	 * the moderator test checks.
	 */
	private static int me() {
		return CasinoApplication.sharedApplication.currentUser.getUserId();
	}

	/**
	 * The fragment in the main shell container, or null when none is there; tests check its type
	 * to tell which screen is up.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main);
	}

	/**
	 * Waits until the shown fragment is of the type and has created its view, failing with the
	 * fragment actually shown, then lets the app run another 300 before returning the cast
	 * fragment.
	 */
	private static <T extends Fragment> T await(MainActivity main, Class<T> type) {
		assertTrue("expected " + type.getSimpleName() + ", shown " + shown(main),
				AppDriver.waitFor(() -> type.isInstance(shown(main)) && shown(main).getView() != null, WAIT));
		AppDriver.settle(300);
		return type.cast(shown(main));
	}

	/** Every view under root with the id, in tree order (list rows included). */
	private static List<View> all(View root, int id) {
		List<View> found = new ArrayList<>();
		if (root.getId() == id) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
		}
		return found;
	}

	/** The names of the list's rows, from its adapter (a row is taller than the list shows). */
	private static List<String> names(View view) {
		ListView list = view.findViewById(R.id.lv_relationships);
		List<String> names = new ArrayList<>();
		// Reads the adapter's data, not the child views, so rows scrolled out of view still count;
		// with no adapter yet the result is empty. Each item is cast to GameUser.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((GameUser) list.getAdapter().getItem(i)).username);
		}
		return names;
	}

	/** The row that shows the name, bound by the list's adapter as the list binds it. */
	private static View row(View view, String name) {
		ListView list = view.findViewById(R.id.lv_relationships);
		// The first row whose username equals the name exactly; a missing name fails with the
		// names present.
		int position = names(view).indexOf(name);
		if (position < 0) throw new AssertionError("no row " + name + " in " + names(view));
		// Scrolls to the row and lets the UI settle before the row is bound.
		list.setSelection(position);
		AppDriver.settle(100);
		// Binds a new row view from the adapter with no recycled view; clicks on it go to whatever
		// listeners the adapter attached while binding.
		View row = list.getAdapter().getView(position, null, list);
		return row;
	}

	/**
	 * Opens friends from the side menu: the menu button, a 300 pause, then the menu's friends
	 * entry.
	 */
	private static void openFriends(MainActivity main) {
		main.findViewById(R.id.btn_menu).performClick();
		AppDriver.settle(300);
		main.findViewById(R.id.btn_menu_friends).performClick();
		View tab = await(main, FriendFragment.class).getView().findViewById(R.id.btn_friends);
		// Waits until the friends tab button is disabled, the state after which callers read the
		// friends list.
		assertTrue(AppDriver.waitFor(() -> !tab.isEnabled(), WAIT));
	}

	/** The other player asks and the app's user accepts through the client's manager. */
	private static void befriend(OtherPlayer other) {
		// OtherPlayer.callback fills the one-slot array and OtherPlayer.await blocks on it, so the
		// other player's request is on the server before the app's user answers.
		Object[] asked = new Object[1];
		other.relationships.sendFriendRequest(me(), OtherPlayer.callback(asked));
		OtherPlayer.await(asked);
		Object[] accepted = new Object[1];
		// The app's user sends a request back to the player who asked; the first test then expects
		// both players in the friends list.
		CasinoApplication.sharedApplication.relationshipManager.sendFriendRequest(other.id, OtherPlayer.callback(accepted));
		OtherPlayer.await(accepted);
	}


	/** Own profile, as a user opens it: the lobby's slots, then the profile bar. */
	private static ListView openOwnProfile(MainActivity main) {
		// Waits until the shown fragment's view holds a profile_bar, then clicks it; the wait's
		// result itself is not checked.
		main.findViewById(R.id.btn_slots).performClick();
		AppDriver.waitFor(() -> shown(main) != null && shown(main).getView() != null
				&& shown(main).getView().findViewById(R.id.profile_bar) != null, WAIT);
		shown(main).getView().findViewById(R.id.profile_bar).performClick();
		return profileList(main);
	}

	/** The shown profile's list, once its header holds the profile. */
	private static ListView profileList(MainActivity main) {
		// Waits for the ProfileFragment, then until its list has an adapter and the header's
		// profile_info is visible, taken here as the profile having loaded.
		ListView list = await(main, ProfileFragment.class).getView().findViewById(R.id.lv_profile);
		assertTrue("profile did not load", AppDriver.waitFor(() -> list.getAdapter() != null
				&& header(list).findViewById(R.id.profile_info).getVisibility() == View.VISIBLE, WAIT));
		return list;
	}

	/** The profile header: the list's first row as shown, else as its adapter binds it. */
	private static View header(ListView list) {
		// When row 0 is on screen its attached child is used, so clicks and typing reach the
		// header the user sees; once it has scrolled away, a newly bound header is returned
		// instead.
		if (list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0) return list.getChildAt(0);
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * The id must name a TextView under root; its current text is returned as a String.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The wall posts' texts, newest first. */
	private static List<String> posts(ListView list) {
		List<String> posts = new ArrayList<>();
		// Adapter positions 0 and 1 hold no wall posts, so posts begin at position 2: with a count
		// of 4, i runs 2 and 3 and yields posts 0 and 1, newest first.
		for (int i = 2; i < list.getAdapter().getCount(); i++) posts.add(text(post(list, i - 2), R.id.tv_comment));
		return posts;
	}

	/** The wall post row at the index, as the adapter binds it. */
	private static View post(ListView list, int index) {
		// Index 0 maps to adapter position 2, matching posts(); the view is newly bound, not the
		// one on screen.
		return list.getAdapter().getView(index + 2, null, list);
	}

	/** The other player writes on a wall through the client's comment manager. */
	private static void writeOnWall(OtherPlayer from, int wall, String text) {
		// Blocks until the server answers, so the post exists before the app's user opens the
		// wall.
		Object[] sent = new Object[1];
		from.comments.sendComment(wall, text, OtherPlayer.callback(sent));
		OtherPlayer.await(sent);
	}

	/** The other player's profile, opened from its post on the user's own wall. */
	private static ListView openProfileFromWall(MainActivity main, String text) {
		ListView own = openOwnProfile(main);
		// Posts load with the profile, so the text is waited for before its index is looked up.
		assertTrue(AppDriver.waitFor(() -> posts(own).contains(text), WAIT));
		// Clicking the avatar on the bound post row opens the author's profile.
		post(own, posts(own).indexOf(text)).findViewById(R.id.avatar).performClick();
		// The new profile is told apart by a profile list that is not the own one; this wait is
		// unchecked, and profileList then asserts the profile loaded.
		AppDriver.waitFor(() -> shown(main) != null && shown(main).getView() != null
				&& shown(main).getView().findViewById(R.id.lv_profile) != own, WAIT);
		return profileList(main);
	}

	/**
	 * The latest AlertDialog once it is showing; with several dialogs opened in turn, only the
	 * newest is returned.
	 */
	private static android.app.AlertDialog alert() {
		assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), WAIT));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the labelled item of the shown list dialog. */
	private static void pick(String label) {
		// The label must be among the dialog's items, else the test fails listing them.
		android.app.AlertDialog dialog = alert();
		List<String> items = items(dialog);
		assertTrue(label + " not in " + items, items.contains(label));
		// Clicks the item by its position, then settles so the chosen action or the next dialog
		// can come up.
		shadowOf(dialog).clickOnItem(items.indexOf(label));
		AppDriver.settle(300);
	}

	private static List<String> items(android.app.AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		// Copies the dialog's item labels as Strings, in their shown order.
		for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
		return items;
	}

	/**
	 * Presses the positive button of the latest showing alert, then settles.
	 */
	private static void confirm() {
		alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(300);
	}

	/**
	 * True when a recorded server call has this path and, if key is not null, an args entry under
	 * key equal to value; with key null the value is not read. The scan holds the State lock like
	 * other State reads.
	 */
	private static boolean recorded(String path, String key, String value) {
		synchronized (state()) {
			for (java.util.Map<String, Object> call : state().recorded) {
				// equals is called on the expected value against the args entry, so a non-null key
				// needs a non-null value of the same type as the stored entry.
				if (call.get("path").equals(path) && (key == null || value.equals(((java.util.Map<?, ?>) call.get("args")).get(key)))) return true;
			}
			return false;
		}
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text "null", so comparisons with an
		// expected message are false rather than throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Brings up the next started activity of the type, past others started meanwhile (a permission request). */
	private static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> type) {
		// The one-slot array lets the polled lambda hand the matched intent out.
		Intent[] next = new Intent[1];
		assertTrue(type.getSimpleName() + " did not start", AppDriver.waitFor(() -> {
			// Each poll drains every queued started intent and keeps the last one naming the type;
			// the others, such as a permission request, are dropped from the queue.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
			}
			return next[0] != null;
		}, WAIT));
		// Robolectric does not start activities by itself, so a new activity of the type is built
		// and set up with the matched intent.
		return org.robolectric.Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/**
	 * Renders a view tree as text through AppDriver.dump, used in assertion messages.
	 */
	private static String tree(View v) {
		StringBuilder sb = new StringBuilder();
		AppDriver.dump(v, "", sb);
		return sb.toString();
	}

	/**
	 * Sends back through the activity's dispatcher, as the back key would, then settles.
	 */
	private static void back(MainActivity main) {
		main.getOnBackPressedDispatcher().onBackPressed();
		AppDriver.settle(300);
	}

	/**
	 * Builds two friendships, searches the friends list, opens a friend's profile and
	 * conversation, and joins a friend's slot room from his row.
	 */
	@Test
	public void friendsListSearchesAndOpensProfileMessageAndGame() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		OtherPlayer cara = OtherPlayer.login("Cara");
		// The ping rate goes into the login extras before the app's user logs in; after the two
		// befriends the unread counter is expected to read "2".
		JobSupport.loginExtra(state(), "notices_ping_rate", "1");
		MainActivity main = AppDriver.guestToLobby("Alice");
		befriend(bob);
		befriend(cara);
		TextView unread = main.findViewById(R.id.tv_num_notifications);
		assertTrue(AppDriver.waitFor(() -> "2".equals(unread.getText().toString()), WAIT));
		// Bobcat is a server account that is no friend of the app's user, and Bobby is given
		// machine 1 and room 107; the search for "bob" must still return only Bobby, and room 107
		// is what the join below checks.
		synchronized (state()) {
			state().accounts.put(9001, new Account(9001, "Bobcat"));
			state().account(bob.id).slotMachineId = 1;
			state().account(bob.id).slotRoomId = 107;
		}
		openFriends(main);
		View list = shown(main).getView().findViewById(R.id.friends_view);
		// Both friends must be listed before searching, or the failure message shows the names
		// seen.
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).size() == 2, WAIT));

		EditText search = shown(main).getView().findViewById(R.id.et_friends_search);
		search.setText("bob");
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).equals(List.of("Bobby")), WAIT));
		search.setText("");
		// The wait after clearing is unchecked; the assertEquals that follows prints the view tree
		// if the rows are not back.
		AppDriver.waitFor(() -> names(list).size() == 2, WAIT);
		assertEquals(tree(list), 2, names(list).size());

		// Only Bobby has a room set, and only his row's relational button is enabled.
		assertTrue(row(list, "Bobby").findViewById(R.id.btn_relational).isEnabled());
		assertFalse(row(list, "Cara").findViewById(R.id.btn_relational).isEnabled());

		// Each return from a profile or conversation shows a FriendFragment again, so the list is
		// looked up afresh before its rows are used.
		row(list, "Cara").findViewById(R.id.rl_friend_cell).performClick();
		await(main, ProfileFragment.class);
		back(main);
		View again = await(main, FriendFragment.class).getView().findViewById(R.id.friends_view);
		assertTrue(AppDriver.waitFor(() -> names(again).size() == 2, WAIT));
		row(again, "Bobby").findViewById(R.id.btn_functional).performClick();
		await(main, ConversationFragment.class);
		back(main);
		View third = await(main, FriendFragment.class).getView().findViewById(R.id.friends_view);
		assertTrue(AppDriver.waitFor(() -> names(third).size() == 2, WAIT));
		row(third, "Bobby").findViewById(R.id.btn_relational).performClick();
		// The join is checked on the server: the app's user's account reaches room 107.
		assertTrue(AppDriver.waitFor(() -> account(me()).slotRoomId == 107, WAIT));
	}

	/**
	 * Only the other players ask, so both show as requests; accepting Bobby makes the friendship
	 * on both accounts and removes his row, ignoring Cara removes her request without one.
	 */
	@Test
	public void friendRequestsAreAcceptedOrIgnored() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		OtherPlayer cara = OtherPlayer.login("Cara");
		MainActivity main = AppDriver.guestToLobby("Alice");
		// Each request is awaited before the next is sent.
		for (OtherPlayer other : List.of(bob, cara)) {
			Object[] asked = new Object[1];
			other.relationships.sendFriendRequest(me(), OtherPlayer.callback(asked));
			OtherPlayer.await(asked);
		}
		openFriends(main);
		shown(main).getView().findViewById(R.id.btn_requests).performClick();
		View list = shown(main).getView().findViewById(R.id.requests_view);
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).size() == 2, WAIT));

		row(list, "Bobby").findViewById(R.id.btn_relational).performClick();
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).equals(List.of("Cara")), WAIT));
		assertTrue(account(me()).friends.contains(bob.id));
		assertTrue(account(bob.id).friends.contains(me()));

		row(list, "Cara").findViewById(R.id.btn_functional).performClick();
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).isEmpty(), WAIT));
		assertFalse(account(me()).requestsReceived.contains(cara.id));
		assertFalse(account(me()).friends.contains(cara.id));
	}

	@Test
	public void failedFriendsListIsRetried() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		MainActivity main = AppDriver.guestToLobby("Alice");
		befriend(bob);
		// The server turns the list down: the session's requests no longer pass its signature check.
		String key = account(me()).macKey;
		// The original key was read before this block; the nested account() call takes the same
		// lock again without blocking.
		synchronized (state()) {
			account(me()).macKey = "not the session's key";
		}
		openFriends(main);
		assertTrue(AppDriver.waitFor(() -> "Failed to retrieve friends".equals(toast()), WAIT));
		synchronized (state()) {
			account(me()).macKey = key;
		}
		// The retry button sits inside the friends view of the fragment now shown.
		View list = shown(main).getView().findViewById(R.id.friends_view);
		View retry = list.findViewById(R.id.btn_retry);
		assertTrue(retry.isShown());
		retry.performClick();
		assertTrue(names(list).toString(), AppDriver.waitFor(() -> names(list).equals(List.of("Bobby")), WAIT));
		assertFalse(retry.isShown());
	}

	@Test
	public void profilesShowWhatTheServerHolds() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		Object[] status = new Object[1];
		bob.profiles.updateStatusMessage("Feeling lucky", OtherPlayer.callback(status));
		OtherPlayer.await(status);
		Object[] group = new Object[1];
		bob.groups.createGroup("Lucky Crew", "We spin together", true, OtherPlayer.callback(group));
		OtherPlayer.await(group);
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "Hi Alice");

		ListView own = openOwnProfile(main);
		View me = header(own);
		assertEquals("Alice", text(me, R.id.tv_username));
		// A height above zero shows the name is laid out, not only set.
		assertTrue("the name shows on the card", me.findViewById(R.id.tv_username).getHeight() > 0);
		assertEquals("1", text(me, R.id.tv_vip_level));
		// Only the start of the balance is compared, so any trailing format passes.
		assertTrue(text(me, R.id.tv_balance), text(me, R.id.tv_balance).startsWith("100"));
		// The user belongs to no group, so the no-group label shows.
		assertEquals(View.VISIBLE, me.findViewById(R.id.tv_no_group).getVisibility());
		assertTrue(AppDriver.waitFor(() -> posts(own).equals(List.of("Hi Alice")), WAIT));
		assertEquals("Bobby", text(post(own, 0), R.id.tv_username));

		View bobs = header(openProfileFromWall(main, "Hi Alice"));
		assertEquals("Bobby", text(bobs, R.id.tv_username));
		assertEquals("Feeling lucky", text(bobs, R.id.tv_status));
		assertEquals("Lucky Crew", text(bobs, R.id.tv_group_name));
		// Bobby has no friends and no request from the user, so his profile offers to add him.
		assertEquals("0", text(bobs, R.id.tv_friends_count));
		assertEquals("ADD FRIEND", text(bobs, R.id.btn_follow_unfollow));
	}

	@Test
	public void ownNameAndStatusAreEdited() throws Exception {
		MainActivity main = AppDriver.guestToLobby("Alice");
		ListView own = openOwnProfile(main);
		View me = header(own);
		me.findViewById(R.id.tv_username).performClick();
		EditText name = me.findViewById(R.id.et_username);
		assertEquals(View.VISIBLE, name.getVisibility());
		// Two spaces count as empty: the toast appears and the server keeps the old name.
		name.setText("  ");
		me.findViewById(R.id.btn_username_done).performClick();
		AppDriver.settle(500);
		assertEquals("Username cannot be empty.", toast());
		assertEquals("Alice", account(me()).username);

		// The same EditText is reused from the header read before the first try.
		name.setText("Alicia");
		me.findViewById(R.id.btn_username_done).performClick();
		assertTrue(AppDriver.waitFor(() -> "Alicia".equals(account(me()).username), WAIT));
		// header(own) is read again on each poll, so a header rebound after the change is still
		// seen.
		assertTrue(AppDriver.waitFor(() -> "Alicia".equals(text(header(own), R.id.tv_username)), WAIT));

		View again = header(own);
		again.findViewById(R.id.rl_edit_status).performClick();
		((EditText) again.findViewById(R.id.et_status)).setText("Spinning all day");
		again.findViewById(R.id.btn_status_done).performClick();
		assertTrue(AppDriver.waitFor(() -> "Spinning all day".equals(account(me()).statusMessage), WAIT));
		assertTrue(AppDriver.waitFor(() -> "Spinning all day".equals(text(header(own), R.id.tv_status)), WAIT));

		// Writes a 64 by 64 PNG to a temp file to serve as the picked image.
		java.io.File picture = java.io.File.createTempFile("avatar", ".png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registers PickedImages under its authority so the uri handed back below can be opened.
		org.robolectric.Robolectric.setupContentProvider(PickedImages.class, PickedImages.AUTHORITY);
		header(own).findViewById(R.id.avatar).performClick();
		// The avatar click starts a GET_CONTENT picker for a result, which the test answers with
		// RESULT_OK and the file's uri.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(PickedImages.uri(picture)));
		// Waits until the server holds an avatar with avatarType 3.
		assertTrue(AppDriver.waitFor(() -> account(me()).avatarType == 3 && account(me()).avatar != null, WAIT));
	}

	@Test
	public void relationshipIsManagedFromAProfile() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "Hi Alice");
		ListView profile = openProfileFromWall(main, "Hi Alice");

		header(profile).findViewById(R.id.btn_follow_unfollow).performClick();
		assertTrue(AppDriver.waitFor(() -> "CANCEL REQUEST".equals(text(header(profile), R.id.btn_follow_unfollow)), WAIT));
		assertTrue(account(bob.id).requestsReceived.contains(me()));
		header(profile).findViewById(R.id.btn_follow_unfollow).performClick();
		assertTrue(AppDriver.waitFor(() -> "ADD FRIEND".equals(text(header(profile), R.id.btn_follow_unfollow)), WAIT));
		assertFalse(account(bob.id).requestsReceived.contains(me()));

		// Bobby now asks; two backs leave his profile and the own one, and his profile is opened
		// anew from the wall.
		Object[] asked = new Object[1];
		bob.relationships.sendFriendRequest(me(), OtherPlayer.callback(asked));
		OtherPlayer.await(asked);
		back(main);
		back(main);
		ListView again = openProfileFromWall(main, "Hi Alice");
		header(again).findViewById(R.id.btn_follow_unfollow).performClick();
		// Pressing the button now accepts the request: it turns to SEND MESSAGE and his friend
		// count to 1.
		assertTrue(AppDriver.waitFor(() -> "SEND MESSAGE".equals(text(header(again), R.id.btn_follow_unfollow)), WAIT));
		assertEquals("1", text(header(again), R.id.tv_friends_count));
		assertTrue(account(bob.id).friends.contains(me()));

		header(again).findViewById(R.id.avatar).performClick();
		pick("Unfriend");
		confirm();
		assertTrue(AppDriver.waitFor(() -> "ADD FRIEND".equals(text(header(again), R.id.btn_follow_unfollow)), WAIT));
		assertEquals("0", text(header(again), R.id.tv_friends_count));
		assertFalse(account(bob.id).friends.contains(me()));
		// After unfriending, the avatar menu still offers Report Player.
		header(again).findViewById(R.id.avatar).performClick();
		assertTrue(items(alert()).contains("Report Player"));
	}

	@Test
	public void wallPostsAreRepliedDeletedAndReported() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "First");
		writeOnWall(bob, me(), "Second");
		ListView own = openOwnProfile(main);
		assertTrue(AppDriver.waitFor(() -> posts(own).size() == 2, WAIT));

		// Replying opens a WallPostFragment aimed at the post author's wall.
		post(own, posts(own).indexOf("Second")).findViewById(R.id.btn_reply).performClick();
		Fragment input = await(main, ata.crayfish.casino.fragments.WallPostFragment.class);
		assertEquals("Wall of Bobby:", text(input.getView(), R.id.tv_title_label));
		EditText field = input.getView().findViewById(R.id.et_text_entered);
		View send = input.getView().findViewById(R.id.nav_bar).findViewById(R.id.btn_menu);
		// Neither a blank reply nor one of 201 characters reaches the server; the settle gives
		// both a chance to be sent before Bob's comments are checked to be empty.
		field.setText("   ");
		send.performClick();
		// A new char[201] holds 201 '\0' chars, each replaced by 'x'.
		field.setText(new String(new char[201]).replace('\0', 'x'));
		send.performClick();
		AppDriver.settle(1500);
		assertTrue(account(bob.id).comments.isEmpty());
		field.setText("Hello Bob");
		send.performClick();
		assertTrue(AppDriver.waitFor(() -> account(bob.id).comments.size() == 1, WAIT));
		assertEquals("Hello Bob", account(bob.id).comments.get(0).get("comment"));

		// The keyboard's labelled send key posts a reply too.
		ListView replied = profileList(main);
		assertTrue(AppDriver.waitFor(() -> posts(replied).size() == 2, WAIT));
		post(replied, posts(replied).indexOf("First")).findViewById(R.id.btn_reply).performClick();
		EditText keyed = await(main, ata.crayfish.casino.fragments.WallPostFragment.class).getView().findViewById(R.id.et_text_entered);
		keyed.setText("Hi again");
		// Fires the field's own IME action id, as the keyboard's send key does.
		keyed.onEditorAction(keyed.getImeActionId());
		assertTrue(AppDriver.waitFor(() -> account(bob.id).comments.size() == 2, WAIT));

		ListView wall = profileList(main);
		assertTrue(AppDriver.waitFor(() -> posts(wall).size() == 2, WAIT));
		// Deleting asks for confirmation; the own wall then keeps one comment, "Second".
		post(wall, posts(wall).indexOf("First")).findViewById(R.id.btn_delete).performClick();
		confirm();
		assertTrue(AppDriver.waitFor(() -> account(me()).comments.size() == 1, WAIT));
		assertTrue(AppDriver.waitFor(() -> posts(wall).equals(List.of("Second")), WAIT));

		// Scrolls so adapter position 2, the one post left, is attached and long-presses its
		// child; the child index is the position less the first visible one, so 2 - 1 = 1 if row 0
		// has scrolled off.
		wall.setSelection(2);
		AppDriver.settle(300);
		wall.getChildAt(2 - wall.getFirstVisiblePosition()).performLongClick();
		confirm();
		// The report is matched on its path alone.
		assertTrue(AppDriver.waitFor(() -> recorded("user/report_wall_post", null, null), WAIT));
		assertTrue(AppDriver.waitFor(() -> "Wall post reported.".equals(toast()), WAIT));
	}

	@Test
	public void giftIsSentFromTheItemsDialog() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "Hi Alice");
		ListView profile = openProfileFromWall(main, "Hi Alice");
		String before = text(header(profile), R.id.tv_balance);
		header(profile).findViewById(R.id.btn_see_more).performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ItemsDialog, WAIT));
		ItemsDialog items = (ItemsDialog) ShadowDialog.getLatestDialog();
		ListView chips = items.findViewById(R.id.lv_chip_items);
		int bouquet = -1;
		// Finds the row whose Item id is 4; the last match wins, and -1 means none.
		for (int i = 0; i < chips.getAdapter().getCount(); i++) {
			if (((Item) chips.getAdapter().getItem(i)).id == 4) bouquet = i;
		}
		assertTrue(bouquet >= 0);
		// performItemClick with a newly bound row reaches the list's item-click listener as a tap
		// would.
		chips.performItemClick(chips.getAdapter().getView(bouquet, null, chips), bouquet, bouquet);
		assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog, WAIT));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
		assertTrue(AppDriver.waitFor(() -> account(bob.id).gift != null, WAIT));
		assertEquals(4, account(bob.id).gift.get("id"));
		// From 100000 each, the sender is expected at 95000 and Bobby at 102000.
		assertEquals(100000 - 5000, account(me()).balance);
		assertEquals(100000 + 2000, account(bob.id).balance);
		// The profile's shown balance must change from the one read before sending.
		assertTrue(AppDriver.waitFor(() -> !before.equals(text(header(profile), R.id.tv_balance)), WAIT));
	}

	@Test
	public void photoAndPlayerAreReportedWithinTheRateLimitAndBlocked() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		OtherPlayer cara = OtherPlayer.login("Cara");
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "Hi from Bob");
		writeOnWall(cara, me(), "Hi from Cara");

		ListView bobs = openProfileFromWall(main, "Hi from Bob");
		header(bobs).findViewById(R.id.avatar).performClick();
		pick("Report Photo");
		confirm();
		assertTrue(AppDriver.waitFor(() -> recorded("user/report_inappropriate", "report_user_id", String.valueOf(bob.id)), WAIT));
		assertTrue(AppDriver.waitFor(() -> "User photo reported.".equals(toast()), WAIT));
		// One report a player in ten minutes: the report actions are gone.
		header(bobs).findViewById(R.id.avatar).performClick();
		// The same menu, opened again, is checked for the missing report items.
		android.app.AlertDialog actions = alert();
		assertFalse(items(actions).toString(), items(actions).contains("Report Player"));
		assertFalse(items(actions).contains("Report Photo"));
		// Block is still offered; its effect is checked in the server's blockedUsers.
		pick("Block");
		assertTrue(AppDriver.waitFor(() -> account(me()).blockedUsers.contains(bob.id), WAIT));

		back(main);
		back(main);
		ListView caras = openProfileFromWall(main, "Hi from Cara");
		header(caras).findViewById(R.id.avatar).performClick();
		pick("Report Player");
		confirm();
		// Reporting asks for a reason; the neutral button opens a second dialog with a free-text
		// field.
		android.app.AlertDialog reasons = alert();
		assertTrue(items(reasons).contains("Spam"));
		reasons.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.settle(300);
		android.app.AlertDialog custom = alert();
		assertTrue(custom != reasons);
		((EditText) shadowOf(custom).getView()).setText("Rude to everyone");
		custom.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The recorded comment and the toast must both match within one poll.
		assertTrue(AppDriver.waitFor(() -> recorded("user/report_inappropriate", "comment", "Rude to everyone")
				&& toast().equals("User Reported"), WAIT));
		back(main);
		back(main);
		// Bobby is blocked now, so his avatar menu must offer Unblock.
		header(openProfileFromWall(main, "Hi from Bob")).findViewById(R.id.avatar).performClick();
		pick("Unblock");
	}

	@Test
	public void reportReasonsSurviveTheScreenBeingRecreated() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		MainActivity main = AppDriver.guestToLobby("Alice");
		writeOnWall(bob, me(), "Hi from Bob");
		header(openProfileFromWall(main, "Hi from Bob")).findViewById(R.id.avatar).performClick();
		pick("Report Player");
		confirm();
		android.app.AlertDialog reasons = alert();
		assertTrue(items(reasons).contains("Spam"));
		// Recreating rebuilds the showing dialog, so the alert found afterward is a different
		// object.
		main.recreate();
		AppDriver.settle(500);
		// The recreated dialog has lost the player and the listener: it shows, and sends nothing.
		android.app.AlertDialog restored = alert();
		assertTrue(restored != reasons);
		restored.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.settle(300);
		// Checked after a 300 settle only, with no wait.
		assertFalse(recorded("user/report_inappropriate", null, null));
	}

	@Test
	public void inviteTabSharesTheInviteAndSendsFacebookRequests() throws Exception {
		MainActivity main = AppDriver.guestToLobby("Alice");
		openFriends(main);
		shown(main).getView().findViewById(R.id.btn_invite).performClick();
		View invite = shown(main).getView().findViewById(R.id.rl_invite_container);
		// The invite container shows once its tab is chosen.
		assertTrue(AppDriver.waitFor(invite::isShown, WAIT));

		invite.findViewById(R.id.btn_sms_contacts).performClick();
		// The share button starts a plain-text ACTION_SEND whose text is the app's invite message.
		Intent shared = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertEquals(CasinoApplication.sharedApplication.getInviteMessage(), shared.getStringExtra(Intent.EXTRA_TEXT));

		// The link button sets an external id on the server account; the app then goes through
		// LoginActivity and back into MainActivity.
		invite.findViewById(R.id.btn_fb_login).performClick();
		assertTrue(AppDriver.waitFor(() -> account(me()).facebookId != null, WAIT));
		LoginActivity login = started(main, LoginActivity.class);
		MainActivity again = started(login, MainActivity.class);
		// ACTION_LOBBY is only the default for a missing extra; the relaunched activity must carry
		// ACTION_REFER.
		assertEquals(MainActivity.ACTION_REFER, again.getIntent().getIntExtra("action", MainActivity.ACTION_LOBBY));
		AppDriver.closeLicenceNotice();
		View tab = await(again, FriendFragment.class).getView().findViewById(R.id.btn_invite);
		// The tab may still be disabled while loading; the wait is unchecked and the click
		// follows.
		AppDriver.waitFor(tab::isEnabled, WAIT);
		tab.performClick();
		// With the account linked, the invite screen shows its linked-request section.
		View linked = shown(again).getView().findViewById(R.id.rl_invite_container);
		assertEquals(View.VISIBLE, linked.findViewById(R.id.rl_facebook_container).getVisibility());
		linked.findViewById(R.id.btn_facebook).performClick();
		// The stand-in's Facebook account has no friends to ask, so the dialog sends nothing.
		assertTrue(AppDriver.waitFor(() -> "Requests canceled".equals(toast()), WAIT));
	}

	@Test
	public void moderatorMutesMessagingAndDisablesImageUpload() throws Exception {
		OtherPlayer bob = OtherPlayer.login("Bobby");
		OtherPlayer moderator = OtherPlayer.login("Moddy");
		synchronized (state()) {
			// Gives the moderator's server account achievement 273 with the values 1, 1, 0 before
			// it signs in.
			state().account(moderator.id).achievements.put(273, new long[] {1, 1, 0});
		}
		// The moderator comes back to the app: its stored account signs in at the start.
		CasinoApplication app = CasinoApplication.sharedApplication;
		// Stores the moderator's refresh token for the server URL, so the launched app signs in
		// with that account; the assertEquals below confirms it.
		AccountAuthenticator.updateRefreshToken(app, app.metaData.serverUrl(), moderator.refreshToken);
		MainActivity main = AppDriver.follow(AppDriver.launch(), MainActivity.class, WAIT);
		AppDriver.closeLicenceNotice();
		assertEquals(moderator.id, me());
		// Bob writes on the moderator's wall, which gives the moderator a way into Bob's profile.
		writeOnWall(bob, moderator.id, "Hi mod");
		ListView profile = openProfileFromWall(main, "Hi mod");

		header(profile).findViewById(R.id.avatar).performClick();
		// Each action then asks for a reason; the picked label leads to a set comment on the
		// server, "spam" to "Spamming the chat".
		pick("Disable Messaging");
		pick("spam");
		assertTrue(AppDriver.waitFor(() -> recorded("moderator/disable_messaging", "comment", "Spamming the chat"), WAIT));
		assertTrue(AppDriver.waitFor(() -> "Messaging disabled.".equals(toast()), WAIT));

		header(profile).findViewById(R.id.avatar).performClick();
		pick("Disable Image Upload");
		pick("inappropriate");
		assertTrue(AppDriver.waitFor(() -> recorded("moderator/disable_upload_image", "comment", "Inappropriate picture"), WAIT));
		assertTrue(AppDriver.waitFor(() -> "Image uploading disabled.".equals(toast()), WAIT));
	}

	/** The report limits: one report a player in ten minutes, five reports in ten minutes overall. */
	@Test
	public void reportLimitsHoldPerPlayerAndOverall() throws Exception {
		// Uses only Rita's ProfileManager, with no app screens.
		OtherPlayer rita = OtherPlayer.login("Rita");
		// Five different targets: each can be reported once, after which canReportUser is false
		// for that target.
		for (int target = 9001; target <= 9005; target++) {
			assertTrue(rita.profiles.canReportUser(target));
			Object[] sent = new Object[1];
			rita.profiles.reportPhoto(target, OtherPlayer.callback(sent));
			OtherPlayer.await(sent);
			assertFalse(rita.profiles.canReportUser(target));
		}
		assertEquals(5, reports());
		// After five reports a new target is refused too, the overall limit.
		assertFalse(rita.profiles.canReportUser(9006));
		Object[] limited = new Object[1];
		// reportUser still completes its callback, but the server's count stays at 5.
		rita.profiles.reportUser(9006, "Spam", OtherPlayer.callback(limited));
		OtherPlayer.await(limited);
		assertEquals("a limited report looks sent but is not", 5, reports());
		// A new manager built with null also refuses, so the overall count is not held by one
		// manager instance.
		assertFalse("the overall count outlives the manager", new ProfileManager(null).canReportUser(9007));
	}

	/**
	 * Counts recorded calls to user/report_inappropriate under the State lock.
	 */
	private static int reports() {
		synchronized (state()) {
			int count = 0;
			for (java.util.Map<String, Object> call : state().recorded) if (call.get("path").equals("user/report_inappropriate")) count++;
			return count;
		}
	}
}
