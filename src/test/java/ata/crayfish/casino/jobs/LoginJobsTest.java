/*
 * Drives the first run, login and onboarding through LoginActivity, OnboardingActivity and
 * MainActivity under Robolectric. The server from StandInServer supplies the accounts, tokens and
 * login-reply extras. Tests seed the server's State under its lock and often a refresh token on
 * the device, then launch through AppDriver. Each next activity is built from the started-activity
 * intents Robolectric records. The helpers read view visibility, find a showing dialog by its
 * message text, and build the MainActivity a screen starts. tearDown ends the app, stops the
 * server and clears the static Facebook access token, so one test's sign-in does not carry into
 * the next.
 */
package ata.crayfish.casino.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.RemoteClient;
import ata.core.managers.AndroidStoreManager;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.OnboardingActivity;
import ata.crayfish.casino.dialogs.ConfirmationDialog;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.CrayfishStartupNoticeDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * Jobs of the first run, login and onboarding, each from the launcher against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * State of the current server. One test restarts the server and replaces it.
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
	public void tearDown() throws Exception {
		AppDriver.endApp();
		StandInServer.stop();
		// The Facebook stand-in keeps its signed-in token in a static field.
		Field current = com.facebook.AccessToken.class.getDeclaredField("current");
		current.setAccessible(true);
		// A static field takes null as the target object.
		current.set(null, null);
	}

	/** An account the server knows whose refresh token is stored on the device, as after an earlier start. */
	private Account returningUser(int id, String name) {
		// The token "refresh-<id>" is set both on the server account and on the device, so a
		// launch logs straight in. With onboarding false, login does not route to onboarding.
		Account account = new Account(id, name);
		account.refreshToken = "refresh-" + id;
		account.onboarding = false;
		synchronized (server) {
			server.accounts.put(id, account);
		}
		storeRefreshToken(account.refreshToken);
		return account;
	}

	private static void storeRefreshToken(String token) {
		CasinoApplication app = CasinoApplication.sharedApplication;
		// Stored under the server URL from the app's metadata.
		AccountAuthenticator.updateRefreshToken(app, app.metaData.serverUrl(), token);
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the first showing dialog of the type whose tv_message contains the text. A null text
	 * matches any showing dialog of the type, even one without tv_message. Returns null when
	 * nothing matches.
	 */
	private static <T extends Dialog> T shown(Class<T> type, String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(dialog) && dialog.isShowing()) {
				TextView message = dialog.findViewById(R.id.tv_message);
				// && binds tighter than ||, so a null text matches without looking at the message
				// view.
				if (text == null || message != null && message.getText().toString().contains(text)) {
					return type.cast(dialog);
				}
			}
		}
		return null;
	}

	/**
	 * Waits up to 30 s for the given activity to start another one, checks that it is
	 * MainActivity, and builds it from that intent with setup. The controller is returned so the
	 * test can drive its lifecycle.
	 */
	private static ActivityController<MainActivity> followMain(Activity from) {
		final Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		AppDriver.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 30000);
		// Null here means the wait timed out without any start.
		assertNotNull("MainActivity did not start", next[0]);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
	}

	@Test
	public void guestSignUpOpensOnboardingOnce() {
		LoginActivity login = AppDriver.launch();
		assertTrue(AppDriver.waitFor(() -> visible(login, R.id.btn_guest_login), 20000));
		assertTrue(visible(login, R.id.rl_facebook_btn));

		login.findViewById(R.id.btn_guest_login).performClick();
		// A second click right after the first must not sign up twice; only one account is
		// expected on the server below.
		login.findViewById(R.id.btn_guest_login).performClick();
		assertFalse(visible(login, R.id.btn_guest_login));
		assertTrue(visible(login, R.id.pb_loading_indicator));
		AppDriver.follow(login, OnboardingActivity.class, 30000);
		AppDriver.settle(500);
		synchronized (server) {
			assertEquals(1, server.accounts.size());
			assertTrue(server.accounts.values().iterator().next().onboarding);
			// Each recorded call is a map, and its "path" entry names the endpoint hit.
			assertTrue(server.recorded.stream().anyMatch(call -> "login/report_install".equals(call.get("path"))));
		}
		assertNotNull(CasinoApplication.sharedApplication.getRefreshToken());
	}

	@Test
	public void loginReplyWithoutAccessTokenCreatesTheUser() {
		synchronized (server) {
			// The server accepts this token without having a user for it, so its login reply
			// carries no access token.
			server.tokensWithoutUser.add("identity-1");
		}
		storeRefreshToken("identity-1");
		LoginActivity login = AppDriver.launch();
		final Intent[] next = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30000));
		assertEquals(OnboardingActivity.class.getName(), next[0].getComponent().getClassName());
		synchronized (server) {
			assertEquals(1, server.accounts.size());
			Account account = server.accounts.values().iterator().next();
			assertEquals("identity-1", account.refreshToken);
			// The generated name is "VIP " followed by one to six digits; the name is the failure
			// message.
			assertTrue(account.username, account.username.matches("VIP \\d{1,6}"));
		}
		// Not logged in yet, onboarding goes back through the login screen, which now logs in.
		OnboardingActivity first = Robolectric.buildActivity(OnboardingActivity.class, next[0]).setup().get();
		LoginActivity again = AppDriver.follow(first, LoginActivity.class, 10000);
		OnboardingActivity onboarding = AppDriver.follow(again, OnboardingActivity.class, 30000);
		AppDriver.settle(1000);
		// The second onboarding must stay open now that the login has succeeded.
		assertFalse(onboarding.isFinishing());
	}

	@Test
	public void onboardingSendsNameAndAvatarAndRejectsBlankName() {
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> visible(login, R.id.btn_guest_login), 20000);
		login.findViewById(R.id.btn_guest_login).performClick();
		OnboardingActivity onboarding = AppDriver.follow(login, OnboardingActivity.class, 30000);
		EditText name = onboarding.findViewById(R.id.et_username);
		View next = onboarding.findViewById(R.id.btn_continue);

		// A name of spaces only is refused with a toast and no next screen.
		name.setText("   ");
		next.performClick();
		AppDriver.settle(1500);
		assertEquals("Invalid Username", ShadowToast.getTextOfLatestToast());
		// peek leaves the record in place, unlike getNextStartedActivity, which removes it.
		assertNull(shadowOf(onboarding).peekNextStartedActivity());
		Account account;
		synchronized (server) {
			account = server.accounts.values().iterator().next();
			assertTrue(account.onboarding);
		}

		name.setText("Marina");
		// Continue may stay disabled until the new name is taken, so it is awaited before
		// clicking.
		assertTrue(AppDriver.waitFor(next::isEnabled, 5000));
		next.performClick();
		AppDriver.follow(onboarding, MainActivity.class, 30000);
		synchronized (server) {
			assertEquals("Marina", account.username);
			assertEquals(0, account.avatarType);
			// Without a picked picture a bundled avatar is sent: type 0 and an id from 1 to 4.
			assertTrue(account.avatarId >= 1 && account.avatarId <= 4);
			assertFalse(account.onboarding);
		}
	}

	@Test
	public void onboardingGoesOnAfterAPictureThatCannotBeRead() throws Exception {
		// The picked picture comes from the web and is no image, which a device cannot decode.
		File media = Files.createTempDirectory("picked").toFile();
		Files.write(new File(media, "photo.jpg").toPath(), "not a picture".getBytes());
		File ownMedia;
		synchronized (server) {
			ownMedia = server.mediaDir;
			server.mediaDir = media;
		}
		// With this off, Robolectric's BitmapFactory fails on bytes that are not an image instead
		// of producing a blank bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> visible(login, R.id.btn_guest_login), 20000);
		login.findViewById(R.id.btn_guest_login).performClick();
		OnboardingActivity onboarding = AppDriver.follow(login, OnboardingActivity.class, 30000);
		onboarding.findViewById(R.id.iv_avatar).performClick();
		// Tapping the avatar starts a picker, and its request is answered with a web URL of that
		// file.
		Intent pick = shadowOf(onboarding).getNextStartedActivity();
		shadowOf(onboarding).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://localhost/photo.jpg")));
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishMessageDialog.class, "Another Photo") != null, 20000));
		shown(CrayfishMessageDialog.class, null).dismiss();
		synchronized (server) {
			// Restored before the second half, so later server media requests use the usual
			// directory.
			server.mediaDir = ownMedia;
		}

		// Without a picture the bundled avatar is kept and Continue finishes onboarding.
		((EditText) onboarding.findViewById(R.id.et_username)).setText("Nadia");
		onboarding.findViewById(R.id.btn_continue).performClick();
		AppDriver.follow(onboarding, MainActivity.class, 30000);
		synchronized (server) {
			Account account = server.accounts.values().iterator().next();
			assertEquals("Nadia", account.username);
			assertFalse(account.onboarding);
		}
	}

	@Test
	public void returningUserGoesStraightToTheLobby() {
		Account account = returningUser(5001, "Regular");
		LoginActivity login = AppDriver.launch();
		// Both sign-in buttons stay hidden because a refresh token is already stored.
		assertFalse(visible(login, R.id.btn_guest_login));
		assertFalse(visible(login, R.id.rl_facebook_btn));
		AppDriver.follow(login, MainActivity.class, 30000);
		assertEquals(5001, CasinoApplication.sharedApplication.currentUser.userId);
		synchronized (server) {
			assertNotNull(account.accessToken);
			// The login reused the seeded account and created none.
			assertEquals(1, server.accounts.size());
		}
	}

	@Test
	public void facebookSignInLinksTheAccountAndOpensTheLobby() {
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> visible(login, R.id.btn_facebook_login_splash), 20000);
		login.findViewById(R.id.btn_facebook_login_splash).performClick();
		AppDriver.follow(login, MainActivity.class, 30000);
		String token = com.facebook.AccessToken.getCurrentAccessToken().getToken();
		synchronized (server) {
			assertEquals(1, server.accounts.size());
			Account account = server.accounts.values().iterator().next();
			// The server's token for Facebook sign-in is "local-fb-" followed by the account's
			// facebookId.
			assertEquals(token, "local-fb-" + account.facebookId);
			assertFalse(account.onboarding);
			assertEquals(CasinoApplication.sharedApplication.currentUser.userId, account.id);
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(LoginActivity.FACEBOOK_LINKED, false));
		// Started again while the app still runs, the signed-in player goes straight to the lobby.
		shadowOf(login).clearNextStartedActivities();
		AppDriver.follow(AppDriver.launch(), MainActivity.class, 30000);
	}

	@Test
	public void facebookSignInCutOffBeforeTheNameIsSetCanBeRetried() throws Exception {
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> visible(login, R.id.btn_facebook_login_splash), 20000);
		login.findViewById(R.id.btn_facebook_login_splash).performClick();
		// The Facebook sign-in answers and the game login goes out; its reply waits on the main
		// thread until the connection drops, before the new player's name is sent.
		shadowOf(Looper.getMainLooper()).idle();
		Account account = null;
		// Polls for up to 20 s, every 20 ms, for an account with an access token, meaning the game
		// login has reached the server.
		for (long end = System.currentTimeMillis() + 20000; account == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (server) {
				account = server.accounts.values().stream().filter(a -> a.accessToken != null).findFirst().orElse(null);
			}
		}
		assertNotNull(account);
		Thread.sleep(500);
		// Stopping the server drops the connection while the reply is still pending.
		StandInServer.stop();
		assertTrue(AppDriver.waitFor(() -> visible(login, R.id.rl_facebook_btn), 20000));

		// Back online, the same button takes the signed-in player on to the lobby.
		server = StandInServer.start().state();
		synchronized (server) {
			server.dailyWheel = false;
			server.accounts.put(account.id, account);
		}
		login.findViewById(R.id.btn_facebook_login_splash).performClick();
		AppDriver.follow(login, MainActivity.class, 30000);
	}

	@Test
	public void loginFailureShowsTheServerMessageAndRetryLogsIn() {
		// No account holds this token yet, so the server answers with an "Invalid refresh token"
		// message.
		storeRefreshToken("refresh-5002");
		LoginActivity login = AppDriver.launch();
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishMessageDialog.class, "Invalid refresh token") != null, 20000));
		assertTrue(visible(login, R.id.btn_relogin));
		assertFalse(visible(login, R.id.btn_guest_login));
		shown(CrayfishMessageDialog.class, null).dismiss();

		// The account is added only after the failure, so only the retry can succeed.
		Account account = new Account(5002, "Patient");
		account.refreshToken = "refresh-5002";
		account.onboarding = false;
		synchronized (server) {
			server.accounts.put(account.id, account);
		}
		login.findViewById(R.id.btn_relogin).performClick();
		AppDriver.follow(login, MainActivity.class, 30000);
		assertEquals(5002, CasinoApplication.sharedApplication.currentUser.userId);
	}

	@Test
	public void requestedScreenIsForwardedOnlyWithinTheAppAndWithoutGrants() {
		returningUser(5009, "Linked");
		// The forwarded intent targets this app's MainActivity and carries a URI read grant plus
		// SINGLE_TOP.
		Intent own = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", MainActivity.ACTION_LOBBY)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("intent", own)).setup().get();
		final Intent[] next = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30000));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].hasExtra("action"));
		// Exactly SINGLE_TOP remains: the grant flag has been dropped while the action extra is
		// kept.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next[0].getFlags());

		// An intent naming a component of another package is not started; the plain MainActivity
		// is started instead.
		Intent foreign = new Intent().setClassName("com.example.other", "com.example.other.StealActivity");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("intent", foreign)).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dismissibleStartupNoticeShowsBeforeTheLobby() {
		returningUser(5003, "Reader");
		synchronized (server) {
			// A general notice that the player can dismiss before going on.
			server.loginExtras.put("startup_notice", Map.of("type", LoginActivity.STARTUP_NOTICE_GENERAL, "text", "New machines this week"));
		}
		LoginActivity login = AppDriver.launch();
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishStartupNoticeDialog.class, "New machines") != null, 30000));
		// The lobby must not start while the notice is showing.
		assertNull(shadowOf(login).peekNextStartedActivity());
		CrayfishStartupNoticeDialog notice = shown(CrayfishStartupNoticeDialog.class, null);
		Dialog dialog = notice;
		assertTrue("Okay".equalsIgnoreCase(((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString()));
		dialog.findViewById(R.id.btn_cancel).performClick();
		AppDriver.follow(login, MainActivity.class, 10000);
	}

	@Test
	public void blockingStartupNoticeWithoutLinkKeepsTheUserOut() {
		returningUser(5008, "Blocked");
		synchronized (server) {
			server.loginExtras.put("startup_notice", Map.of("type", LoginActivity.STARTUP_NOTICE_BLOCKING, "text", "Down for maintenance"));
		}
		LoginActivity login = AppDriver.launch();
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishStartupNoticeDialog.class, "maintenance") != null, 30000));
		Dialog notice = shown(CrayfishStartupNoticeDialog.class, null);
		// isShown is false for both buttons, so a blocking notice offers no way on.
		assertFalse(notice.findViewById(R.id.btn_cancel).isShown());
		assertFalse(notice.findViewById(R.id.btn_other).isShown());
		// Back does not close a blocking notice.
		notice.onBackPressed();
		AppDriver.settle(500);
		assertTrue(notice.isShowing());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void privacyPolicyOpensAndLobbyAsksForNotifications() {
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> visible(login, R.id.btn_privacy_policy), 20000);
		login.findViewById(R.id.btn_privacy_policy).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The policy opens as an https link in another app.
		assertTrue(view.getData().toString().startsWith("https://"));

		returningUser(5004, "Notified");
		LoginActivity again = AppDriver.launch();
		MainActivity main = AppDriver.follow(again, MainActivity.class, 30000);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The lobby creates the "default" notification channel and asks for POST_NOTIFICATIONS.
		assertNotNull(notifications.getNotificationChannel("default"));
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void licenceCheckRefusesAndPromptsForTheOfficialApp() {
		returningUser(5005, "Pirate");
		LoginActivity login = AppDriver.launch();
		MainActivity main = AppDriver.follow(login, MainActivity.class, 30000);
		// The licence check reports after MainActivity opens, so its dialog is awaited.
		assertTrue(AppDriver.waitFor(() -> shown(ConfirmationDialog.class, "not licensed") != null, 20000));
		Dialog notice = shown(ConfirmationDialog.class, "not licensed");
		notice.findViewById(R.id.btn_confirm).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().endsWith("details?id=" + main.getPackageName()));
		// The stored license-verified flag is left false.
		assertFalse(main.getSharedPreferences(AndroidStoreManager.ANDROID_STORE_MANAGER_PREFS, Context.MODE_PRIVATE)
				.getBoolean(AndroidStoreManager.VERIFY_LICENSE_PREF_KEY, false));
	}

	@Test
	public void offlineNoticeFollowsConnectivity() {
		returningUser(5006, "Commuter");
		LoginActivity login = AppDriver.launch();
		MainActivity main = AppDriver.follow(login, MainActivity.class, 30000);
		AppDriver.closeLicenceNotice();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so connectivity can be restored afterwards.
		NetworkInfo online = connectivity.getActiveNetworkInfo();

		// Reports wifi as disconnected, then broadcasts so the app's receiver reads the new state.
		shadowOf(connectivity).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishMessageDialog.class, "Enable 3G or Wifi") != null, 5000));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppDriver.waitFor(() -> shown(CrayfishMessageDialog.class, "Enable 3G or Wifi") == null, 5000));
	}

	@Test
	public void resumeAfterTheSessionEndedLogsInAgainAndReplaysCalls() {
		Account account = returningUser(5007, "Sleeper");
		LoginActivity login = AppDriver.launch();
		// The controller is kept so the test can pause and resume MainActivity.
		ActivityController<MainActivity> main = followMain(login);
		AppDriver.closeLicenceNotice();
		AppDriver.settle(1000);
		String firstSession;
		synchronized (server) {
			firstSession = account.accessToken;
		}
		main.pause().stop();
		// A plain pause and resume must keep the first session's access token.
		main.restart().start().resume();
		AppDriver.settle(2000);
		synchronized (server) {
			assertEquals(firstSession, account.accessToken);
			// Ends every session on the server, so the next call is made with a dead token.
			server.expireSessions();
		}

		main.pause().stop();
		main.restart().start().resume();
		final String[] status = new String[1];
		// This call meets the ended session. It should succeed after a new login, with the call
		// replayed and its result delivered.
		CasinoApplication.sharedApplication.profileManager.updateStatusMessage("back again", new RemoteClient.Callback<String>() {
			@Override
			public void onSuccess(String result) {
				status[0] = result;
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				status[0] = "failed: " + failure.friendlyMessage;
			}
		});
		assertTrue(AppDriver.waitFor(() -> status[0] != null, 30000));
		assertEquals("back again", status[0]);
		synchronized (server) {
			assertEquals("back again", account.statusMessage);
			assertNotNull(account.accessToken);
			// A new access token proves the app logged in again.
			assertFalse(account.accessToken.equals(firstSession));
		}
		// Drains every recorded start; none may be the login screen, so the player stayed in
		// MainActivity.
		for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null;) {
			assertFalse(String.valueOf(started), started.getComponent() != null
					&& LoginActivity.class.getName().equals(started.getComponent().getClassName()));
		}
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void endedSessionWhoseSignInIsRefusedSaysUnableToLogIn() {
		Account account = returningUser(5008, "Moved");
		followMain(AppDriver.launch());
		AppDriver.closeLicenceNotice();
		AppDriver.settle(1000);
		synchronized (server) {
			server.expireSessions();
			// The stored token no longer matches, so the new login is refused and the pending call
			// fails.
			account.refreshToken = "refresh-elsewhere";
		}
		final RemoteClient.Failure[] failed = new RemoteClient.Failure[1];
		CasinoApplication.sharedApplication.profileManager.updateStatusMessage("still here", new RemoteClient.Callback<String>() {
			@Override
			public void onSuccess(String result) {
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				failed[0] = failure;
			}
		});
		assertTrue(AppDriver.waitFor(() -> failed[0] != null, 30000));
		// The failure is also shown to the player as a toast.
		assertEquals("Unable to log in", ShadowToast.getTextOfLatestToast());
	}
}
