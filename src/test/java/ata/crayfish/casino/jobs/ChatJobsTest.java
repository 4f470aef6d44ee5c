/*
 * Starts the app from its launcher as a guest and drives chat, private messages, the notification
 * list, push messages and regen reminder alarms against the server that StandInServer runs. Tests
 * seed the server's State and read it back, for example chat lines, notices, recorded calls and
 * account fields, always inside synchronized (state). Before each test the daily wheel is turned
 * off and a second account, Pal, is added. The chat and notice poll rates are set to 1 on the
 * shared application before login. The helpers at the end build the maps that State stores, find
 * the fragment shown in fl_shell_main, count items and recorded calls, and press rows and keys the
 * way a user would.
 */
package ata.crayfish.casino.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.ChatFragment;
import ata.crayfish.casino.fragments.ConversationFragment;
import ata.crayfish.casino.fragments.FriendFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.fragments.InboxFragment;
import ata.crayfish.casino.fragments.NewPrivateMessageFragment;
import ata.crayfish.casino.fragments.NotificationFragment;
import ata.crayfish.casino.fragments.ProfileFragment;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.notifications.AlarmReceiver;
import ata.crayfish.casino.notifications.FirebaseMessagingReceiver;
import ata.crayfish.casino.notifications.NotificationUtils;
import ata.crayfish.casino.notifications.PushNotification;
import ata.crayfish.models.Notice;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.utility.PollingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * Chat, private messages and notifications, each driven from the app's start as a user runs it,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * Pal's account id. The notice helper also puts this id into every notice's data, so a notice
	 * action that opens "the sender's" profile opens Pal's.
	 */
	private static final int PAL_ID = 5000;

	private State state;
	private Account pal;

	@Before
	public void startServer() throws Exception {
		// start() returns the running server. Its state() is the object every test locks and
		// inspects.
		state = StandInServer.start().state();
		synchronized (state) {
			// With the wheel off, a launch goes straight to the lobby.
			state.dailyWheel = false;
			pal = new Account(PAL_ID, "Pal");
			state.accounts.put(PAL_ID, pal);
		}
		// Short poll intervals, as a server may hand out at login, keep the waits short.
		CasinoApplication.sharedApplication.chat_ping_rate = 1;
		CasinoApplication.sharedApplication.notices_ping_rate = 1;
	}

	@After
	public void stopServer() {
		// Ends the app before stopping the server it talks to.
		AppDriver.endApp();
		StandInServer.stop();
	}

	@Test
	public void chatSendsReadsAndReportsLines() {
		synchronized (state) {
			// The news line comes from user 0. Only the casino (lobby) chat line is from Pal.
			state.newsChat.add(line(1, 0, "Casino", "Welcome to the casino!"));
			state.casinoChat.add(line(2, PAL_ID, "Pal", "Hi everyone"));
		}
		MainActivity main = AppDriver.guestToLobby("Chatter");
		// The server assigns the guest's id at login, so it is known only from here on.
		int me = CasinoApplication.sharedApplication.currentUser.userId;
		TextView preview = main.findViewById(R.id.tv_chat_preview_text_2);
		// The lobby preview shows the newest lobby line as "username: message".
		assertTrue(AppDriver.waitFor(() -> preview.getText().toString().equals("Pal: Hi everyone"), 20000));

		main.findViewById(R.id.btn_chat).performClick();
		// Waits for the chat fragment to be resumed, so that its view exists before it is read.
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ChatFragment && top(main).isResumed(), 10000));
		View chat = top(main).getView();
		ListView list = chat.findViewById(R.id.lv_chat_list);
		EditText text = chat.findViewById(R.id.et_chat_message);
		// The new guest belongs to no group, so the group tab is hidden.
		assertEquals(View.GONE, chat.findViewById(R.id.btn_chat_group).getVisibility());
		// One row: Pal's lobby line. The news line belongs to the other tab.
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 1, 10000));

		// A blank line is not sent.
		text.setText("   ");
		chat.findViewById(R.id.btn_chat_send).performClick();
		AppDriver.settle(1500);
		// Passing null to lines() counts every line from this user, so 0 means nothing at all was
		// sent.
		assertEquals(0, lines(state.casinoChat, me, null));

		text.setText(" Good luck all ");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertTrue(AppDriver.waitFor(() -> text.getText().length() == 0, 10000));
		// The text was typed with spaces around it and is stored trimmed. The cleared field
		// awaited above marks a successful send.
		assertEquals(1, lines(state.casinoChat, me, "Good luck all"));
		// Row 0 is Pal's line and row 1 is one's own.
		assertEquals("Good luck all", ((ActivityChat) list.getAdapter().getItem(1)).message);
		// Another account's line arrives with the next poll.
		synchronized (state) {
			// Gives the new line the next id after the last stored one, so it is newer than
			// anything the client has fetched.
			int last = (Integer) state.casinoChat.get(state.casinoChat.size() - 1).get("id");
			state.casinoChat.add(line(last + 1, PAL_ID, "Pal", "Thanks!"));
		}
		assertTrue(AppDriver.waitFor(() -> "Thanks!".equals(((ActivityChat) list.getAdapter().getItem(list.getCount() - 1)).message), 10000));
		// The poll that brought it brought one's own line too, which shows once.
		assertEquals(3, list.getCount());

		// One's own line cannot be reported; another player's can.
		longPress(list, 1);
		// Row 1 is one's own line, so no report dialog opens.
		assertNull(reportDialog());
		longPress(list, 0);
		AlertDialog report = reportDialog();
		assertNotNull(report);
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> "Message reported.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The server records the reported user id as a string, "5000".
		assertEquals(String.valueOf(PAL_ID), recorded("user/report_message").get("report_user_id"));
		// A second report of the same player so soon is taken but not sent again.
		longPress(list, 2);
		reportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(1000);
		assertEquals(1, calls("user/report_message"));

		// The news tab shows the news and takes no input.
		text.setText("See you");
		chat.findViewById(R.id.btn_chat_news).performClick();
		// The news tab disables the message field. The typed text stays in the field.
		assertFalse(text.isEnabled());
		assertEquals("Welcome to the casino!", ((ActivityChat) list.getAdapter().getItem(0)).message);
		// A line typed on the lobby tab is not sent from the news tab, and goes once back there.
		chat.findViewById(R.id.btn_chat_send).performClick();
		AppDriver.settle(1000);
		// Sending while on the news tab does nothing, so "See you" is still waiting in the field.
		assertEquals(0, lines(state.casinoChat, me, "See you"));
		chat.findViewById(R.id.btn_chat_lobby).performClick();
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertTrue(AppDriver.waitFor(() -> text.getText().length() == 0, 10000));
		// Back on the lobby tab the same text goes out exactly once.
		assertEquals(1, lines(state.casinoChat, me, "See you"));
		// The keyboard's Send key sends too.
		text.setText("Bye for now");
		pressSend(text);
		assertTrue(AppDriver.waitFor(() -> text.getText().length() == 0, 10000));
		assertEquals(1, lines(state.casinoChat, me, "Bye for now"));

		// A group member gets the group tab, and a line sent there goes to the group.
		boolean[] created = new boolean[1];
		CasinoApplication.sharedApplication.groupManager.createGroup("Chatters", "", true, new RemoteClient.Callback<Void>() {
			@Override
			public void onSuccess(Void result) {
				created[0] = true;
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
			}
		});
		// Waits for both the callback and the user becoming a non-pending member of the group. The
		// chat decides whether to show the group tab from that membership.
		assertTrue(AppDriver.waitFor(() -> created[0]
				&& CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup(), 10000));
		// Closes the chat and opens it again. The check below that the view differs from the old
		// one ensures a new ChatFragment, built after joining, is shown.
		chat.findViewById(R.id.btn_x_btn).performClick();
		AppDriver.settle(500);
		main.findViewById(R.id.btn_chat).performClick();
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ChatFragment && top(main).getView() != chat
				&& top(main).isResumed(), 10000));
		View groupChat = top(main).getView();
		assertEquals(View.VISIBLE, groupChat.findViewById(R.id.btn_chat_group).getVisibility());
		groupChat.findViewById(R.id.btn_chat_group).performClick();
		((EditText) groupChat.findViewById(R.id.et_chat_message)).setText("Hello group");
		groupChat.findViewById(R.id.btn_chat_send).performClick();
		ListView groupList = groupChat.findViewById(R.id.lv_chat_list);
		// The new group's chat holds only the line just sent.
		assertTrue(AppDriver.waitFor(() -> groupList.getCount() == 1, 10000));
		synchronized (state) {
			// The group is found through the account's groupId on the server.
			State.Group group = state.groups.get(state.account(me).groupId);
			assertEquals(1, lines(group.chat, me, "Hello group"));
		}
	}

	@Test
	public void privateMessagesInboxNewMessageAndConversation() {
		synchronized (state) {
			// The recipient is set to 0 for now and corrected after login, once the guest's id
			// exists.
			state.privateMessages.add(message(1, PAL_ID, 0, "Are you there?"));
		}
		MainActivity main = AppDriver.guestToLobby("Writer");
		int me = CasinoApplication.sharedApplication.currentUser.userId;
		synchronized (state) {
			// Making Pal and the guest friends both ways lets Pal appear in the new-message friend
			// list.
			state.privateMessages.get(0).put("to_user_id", me);
			state.account(me).friends.add(PAL_ID);
			pal.friends.add(me);
		}

		main.findViewById(R.id.btn_menu).performClick();
		AppDriver.settle(300);
		main.findViewById(R.id.btn_menu_messages).performClick();
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof InboxFragment && top(main).isResumed(), 10000));
		ListView inbox = top(main).getView().findViewById(R.id.lv_conversations);
		assertTrue(AppDriver.waitFor(() -> inbox.getCount() == 1, 10000));
		Conversation conversation = (Conversation) inbox.getAdapter().getItem(0);
		assertEquals(PAL_ID, conversation.otherUserId);
		// The one seeded message is unread, so the conversation counts one unread message.
		assertEquals(1, conversation.unreadMessagesCount);

		top(main).getView().findViewById(R.id.btn_new_message).performClick();
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof NewPrivateMessageFragment && top(main).isResumed(), 10000));
		ListView friends = top(main).getView().findViewById(R.id.lv_relationships);
		assertTrue(AppDriver.waitFor(() -> friends.getAdapter().getCount() > 0, 10000));
		// Position 0 is Pal, the guest's only friend. Clicking it opens the conversation with Pal.
		friends.performItemClick(null, 0, 0);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ConversationFragment && top(main).isResumed(), 10000));
		View talk = top(main).getView();
		ListView messages = talk.findViewById(R.id.lv_messages);
		EditText text = talk.findViewById(R.id.et_pm_message);
		assertTrue(AppDriver.waitFor(() -> count(messages, "Are you there?") == 1, 10000));

		text.setText("  ");
		talk.findViewById(R.id.btn_pm_send).performClick();
		AppDriver.settle(1000);
		synchronized (state) {
			// A message of only spaces is not sent, so the server still holds only the seeded
			// message.
			assertEquals(1, state.privateMessages.size());
		}

		text.setText("Yes, here!");
		talk.findViewById(R.id.btn_pm_send).performClick();
		assertTrue(AppDriver.waitFor(() -> text.getText().length() == 0 && count(messages, "Yes, here!") == 1, 10000));
		synchronized (state) {
			Map<String, Object> sent = state.privateMessages.get(state.privateMessages.size() - 1);
			assertEquals(me, sent.get("from_user_id"));
			assertEquals(PAL_ID, sent.get("to_user_id"));
			// A new message is stored unread for the recipient.
			assertEquals(false, sent.get("read"));
		}
		// The keyboard's Send key sends too.
		text.setText("Still there?");
		pressSend(text);
		assertTrue(AppDriver.waitFor(() -> text.getText().length() == 0 && count(messages, "Still there?") == 1, 10000));
	}

	@Test
	public void notificationsListNewestFirstAndOpenTheirScreens() {
		MainActivity main = AppDriver.guestToLobby("Reader");
		int me = CasinoApplication.sharedApplication.currentUser.userId;
		synchronized (state) {
			Account account = state.account(me);
			int now = State.now();
			// Types 28, 29, 7 and 10 are added with rising timestamps. Listed newest first they
			// read 10, 7, 29, 28.
			account.notices.add(notice(1, 28, now - 400, "Pal wants to be your friend"));
			account.notices.add(notice(2, 29, now - 300, "Pal is now online"));
			account.notices.add(notice(3, 7, now - 200, "Pal wrote on your wall"));
			account.notices.add(notice(4, 10, now - 100, "You joined Chatters"));
		}
		// Waits for the notice manager's poll to fetch all four before the list is opened.
		assertTrue(AppDriver.waitFor(() -> CasinoApplication.sharedApplication.noticeManager.getNotices().size() == 4, 20000));

		main.findViewById(R.id.btn_menu).performClick();
		AppDriver.settle(300);
		main.findViewById(R.id.btn_menu_notification).performClick();
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof NotificationFragment && top(main).isResumed(), 10000));
		ListView list = top(main).getView().findViewById(R.id.lv_notifications);
		assertArrayEquals(new int[] {10, 7, 29, 28}, types(list));
		// Opening the list records the newest shown id, 4, as last viewed on the server.
		assertTrue(AppDriver.waitFor(() -> lastViewed(me) == 4, 10000));

		// A notice that arrives while the list is shown joins it at the top; one of a type the
		// list leaves out changes nothing.
		synchronized (state) {
			state.account(me).notices.add(notice(5, 8, State.now(), "Pal gave you a gift"));
		}
		// The type-8 notice joins the list, making five rows.
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 5, 10000));
		synchronized (state) {
			state.account(me).notices.add(notice(6, 3, State.now(), "Pal is following you"));
		}
		// The poll that fetched notice 6 has run once the manager's last id is 6. Only then does
		// the unchanged order below show that type 3 was left out.
		assertTrue(AppDriver.waitFor(() -> Integer.valueOf(6).equals(CasinoApplication.sharedApplication.noticeManager.getNoticesLastId()), 10000));
		assertArrayEquals(new int[] {8, 10, 7, 29, 28}, types(list));

		// Each notice's action opens its screen: group lobby, own profile, the sender's profile,
		// the friends list.
		tapAction(main, 1);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof GroupLobbyFragment, 10000));
		back(main);
		tapAction(main, 2);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ProfileFragment && shows(top(main).getView(), "Reader"), 10000));
		back(main);
		tapAction(main, 3);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ProfileFragment && shows(top(main).getView(), "Pal"), 10000));
		back(main);
		tapAction(main, 4);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof FriendFragment, 10000));
	}

	@Test
	public void pushShowsItsNotificationUnlessMutedAndTapOpensItsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// Granting POST_NOTIFICATIONS lets notifications post at all, so only the mute preference
		// decides what shows.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		AppDriver.guestToLobby("Pushed");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// A muted type shows nothing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_friend_notification", false).commit();
		push(newFriendPush());
		// The test looks notifications up by an id equal to the push type, which is 0 here and 10
		// further below.
		assertNull(notifications.getNotification(0));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_friend_notification", true).commit();
		push(newFriendPush());
		Notification shown = notifications.getNotification(0);
		assertNotNull(shown);
		assertEquals("New friend", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The tap starts the launcher screen, which logs in and forwards to the friend's profile.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent is passed both as the starting intent and again through newIntent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().newIntent(tap).get();
		MainActivity main = AppDriver.follow(login, MainActivity.class, 30000);
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof ProfileFragment && shows(top(main).getView(), "Pal"), 20000));
	}

	@Test
	public void pausingSchedulesTheRegenReminderWhichShowsAndSchedulesTheNext() {
		Application app = RuntimeEnvironment.getApplication();
		AppDriver.guestToLobby("Saver");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Nothing is scheduled before the app leaves the screen.
		assertNull(alarms.getNextScheduledAlarm());

		// The app leaves the screen: the last screen unbinds the polling service, which the
		// system then destroys.
		long paused = System.currentTimeMillis();
		Robolectric.buildService(PollingService.class).create().destroy();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		long secondsUntilFull = CasinoApplication.sharedApplication.freebie.getSecondsUntilFull();
		// For example, with 3600 seconds until full the alarm falls at paused + 3,600,000 ms. The
		// 5,000 ms tolerance allows for the time the steps take.
		assertEquals(paused + secondsUntilFull * 1000, alarm.getTriggerAtMs(), 5000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's pending intent carries an intent addressed to AlarmReceiver.
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

		// The alarm fires: the reminder shows and the next one is set for a day later.
		new AlarmReceiver().onReceive(app, fired);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification reminder = notifications.getNotification(PushNotification.TYPE_LOCAL_REGEN);
		assertNotNull(reminder);
		assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("You have $"));
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		// The receiver schedules the next reminder about 24 hours after now.
		assertEquals(System.currentTimeMillis() + 24 * 3600 * 1000L, next.getTriggerAtMs(), 5000);
	}

	@Test
	public void pushDataPicksTheTypeAndGlobalMuteSilencesAll() {
		Application app = RuntimeEnvironment.getApplication();
		for (int type : new int[] {0, 2, 3, 10, 13, 18, 31}) {
			// Each listed type string maps to the same number.
			assertEquals(type, PushNotification.fromMap(Map.of("type", String.valueOf(type), "message", "m")).getType());
		}
		// An unknown or missing type is a plain message.
		assertEquals(31, PushNotification.fromMap(Map.of("type", "x")).getType());
		// Both a non-numeric type and a missing type give 31.
		assertEquals(31, PushNotification.fromMap(Map.of()).getType());

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notices_mute", true).commit();
		NotificationUtils.generateNotification(app, PushNotification.fromMap(Map.of("type", "10", "message", "Chips!")));
		// With the global mute on, no notification of any kind is posted.
		assertEquals(0, notifications.size());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notices_mute", false).commit();
		NotificationUtils.generateNotification(app, PushNotification.fromMap(Map.of("type", "10", "message", "Chips!")));
		assertNotNull(notifications.getNotification(10));
	}

	@Test
	public void regenReminderTextFollowsRegenAndBalanceAndMuteSchedulesNothing() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// With 500 regen the title offers free chips. With no regen but a 2000 balance it shows
		// the balance as $2,000. With both zero it shows the generic line.
		assertEquals("You have 500 FREE chips!", reminderTitle(app, notifications, 500, 2000));
		assertEquals("You have $2,000 chips!", reminderTitle(app, notifications, 0, 2000));
		assertEquals("Thousands of people are playing Casino right now!", reminderTitle(app, notifications, 0, 0));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		while (alarms.getNextScheduledAlarm() != null) {
			// takes the reminders' alarms off
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notices_mute", true).commit();
		// Even with a schedule of 60 in the intent, nothing is scheduled while the global mute is
		// on.
		NotificationUtils.rescheduleRegenNotification(app, new Intent().putExtra("schedule", 60), true);
		assertNull(alarms.getNextScheduledAlarm());
	}

	// ---- helpers ----

	private static Fragment top(MainActivity main) {
		// The screen on top is the fragment currently in the shell's main container.
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main);
	}

	/**
	 * Builds a chat line in the form State stores. Its timestamp is the server's current time.
	 */
	private static Map<String, Object> line(int id, int userId, String username, String message) {
		Map<String, Object> line = new LinkedHashMap<>();
		line.put("id", id);
		line.put("user_id", userId);
		line.put("username", username);
		line.put("username_rgb", 0);
		line.put("message", message);
		line.put("timestamp", State.now());
		return line;
	}

	private static Map<String, Object> notice(int id, int type, int timestamp, String message) {
		Map<String, Object> notice = new LinkedHashMap<>();
		notice.put("id", id);
		notice.put("type", type);
		notice.put("timestamp", timestamp);
		// "data" is stored as a JSON string, not a nested map, and always names Pal as the user.
		notice.put("data", new Gson().toJson(Map.of("message", message, "user_id", PAL_ID)));
		return notice;
	}

	private static int[] types(ListView list) {
		int[] types = new int[list.getAdapter().getCount()];
		for (int i = 0; i < types.length; i++) {
			// Items are read from the adapter, so the order is the list's display order.
			types[i] = ((Notice) list.getAdapter().getItem(i)).type;
		}
		return types;
	}

	private int lastViewed(int userId) {
		synchronized (state) {
			return state.account(userId).noticesLastViewedId;
		}
	}

	private static void tapAction(MainActivity main, int position) {
		ListView list = top(main).getView().findViewById(R.id.lv_notifications);
		// Asks the adapter for a fresh row view at the position and clicks its action button, so
		// the row need not be laid out on screen.
		list.getAdapter().getView(position, null, list).findViewById(R.id.btn_context_view).performClick();
	}

	private static void back(MainActivity main) {
		// popBackStack is asynchronous, so the wait below confirms the notification list is back
		// on top before the next tap.
		main.getSupportFragmentManager().popBackStack();
		assertTrue(AppDriver.waitFor(() -> top(main) instanceof NotificationFragment, 10000));
	}

	/** Whether a text view in the tree shows the text. */
	private static boolean shows(View view, String text) {
		// Searches the view tree depth first and needs an exact, whole-text match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Intent newFriendPush() {
		// Carries the push data as string extras under the messaging event action, the way
		// FirebaseMessagingService receives a message.
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		intent.putExtra("type", "0");
		intent.putExtra("message", "Pal is now your friend");
		intent.putExtra("user_id", String.valueOf(PAL_ID));
		intent.putExtra("username", "Pal");
		return intent;
	}

	/** Hands a message to the app's messaging service, as the push service does. */
	private static void push(Intent message) {
		// create() followed by startCommand() hands the intent to the service's onStartCommand,
		// which passes it to the messaging handling.
		Robolectric.buildService(FirebaseMessagingReceiver.class, message).create().startCommand(0, 1);
	}

	private static String reminderTitle(Application app, ShadowNotificationManager notifications, long regen, long balance) {
		// Builds the intent the regen alarm carries, with regen and balance as long extras.
		Intent alarm = new Intent(NotificationUtils.SHOW_REGEN_NOTIFICATION).putExtra("regen", regen).putExtra("balance", balance);
		new AlarmReceiver().onReceive(app, alarm);
		// Each call replaces the single notification with id TYPE_LOCAL_REGEN, so its title always
		// reflects the latest call.
		return notifications.getNotification(PushNotification.TYPE_LOCAL_REGEN).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static Map<String, Object> message(int id, int from, int to, String text) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", id);
		m.put("from_user_id", from);
		m.put("to_user_id", to);
		m.put("message", text);
		m.put("timestamp", State.now());
		m.put("read", false);
		// hidden_for starts empty, so the message is visible to both users.
		m.put("hidden_for", new ArrayList<Integer>());
		return m;
	}

	/** The lines of a chat from one user, with the given text or any. */
	private int lines(List<Map<String, Object>> chat, int userId, String message) {
		synchronized (state) {
			int n = 0;
			for (Map<String, Object> line : chat) {
				// The stored user_id is unboxed from Integer for the comparison. A null message
				// matches any text.
				if ((Integer) line.get("user_id") == userId && (message == null || message.equals(line.get("message")))) {
					n++;
				}
			}
			return n;
		}
	}

	private int calls(String path) {
		synchronized (state) {
			int n = 0;
			for (Map<String, Object> call : state.recorded) {
				n += path.equals(call.get("path")) ? 1 : 0;
			}
			return n;
		}
	}

	/** The arguments of the last call the server recorded on the path. */
	private Map<?, ?> recorded(String path) {
		synchronized (state) {
			// Searches from the newest recorded call backwards, so a repeated path returns its
			// latest arguments.
			for (int i = state.recorded.size() - 1; i >= 0; i--) {
				if (path.equals(state.recorded.get(i).get("path"))) {
					return (Map<?, ?>) state.recorded.get(i).get("args");
				}
			}
			// The test fails if the server never received a call on the path.
			throw new AssertionError("no call to " + path);
		}
	}

	private static int count(ListView list, String message) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapter items that are not PrivateMessage objects are skipped.
			if (item instanceof ata.crayfish.models.private_message.PrivateMessage
					&& message.equals(((ata.crayfish.models.private_message.PrivateMessage) item).message)) {
				n++;
			}
		}
		return n;
	}

	/** Presses the action key that the field's keyboard shows, as the input method does. */
	private static void pressSend(EditText field) {
		EditorInfo info = new EditorInfo();
		// onCreateInputConnection fills info.actionId with the field's IME action. Performing that
		// action runs the field's editor action handling, as pressing the keyboard key would.
		field.onCreateInputConnection(info).performEditorAction(info.actionId);
	}

	private static void longPress(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Calls the list's long-click listener directly with a freshly built row. The short settle
		// lets a dialog it opens appear.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		AppDriver.settle(200);
	}

	private static AlertDialog reportDialog() {
		android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
		// The latest dialog counts only if it is still showing and titled "Report Message?".
		// Otherwise, for example after it was confirmed and closed, the result is null.
		if (dialog instanceof AlertDialog && dialog.isShowing()
				&& "Report Message?".equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
			return (AlertDialog) dialog;
		}
		return null;
	}
}
