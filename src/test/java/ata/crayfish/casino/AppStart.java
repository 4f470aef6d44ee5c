package ata.crayfish.casino;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import itembox.crayfish.x.R;
import standin.server.StandInServer;

/**
 * The README's start command: starts the stand-in server, then the app the way Android does (the
 * manifest's application and launcher activity), follows a new user through the guest login and
 * onboarding to the lobby, and writes each screen to target/screens/. Not part of the test run
 * (its name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	private static final File SCREENS = new File("target/screens");

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
		// The daily wheel (a game screen of its own) is left out of this walk through the lobby.
		synchronized (StandInServer.get().state()) {
			StandInServer.get().state().dailyWheel = false;
		}
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void start() throws Exception {
		LoginActivity login = AppDriver.launch();
		AppDriver.waitFor(() -> login.findViewById(R.id.btn_guest_login).getVisibility() == View.VISIBLE, 20000);
		System.out.println("screen: " + AppDriver.screenshot(login, new File(SCREENS, "1-login.png")));

		login.findViewById(R.id.btn_guest_login).performClick();
		OnboardingActivity onboarding = AppDriver.follow(login, OnboardingActivity.class, 30000);
		AppDriver.settle(1000);
		System.out.println("screen: " + AppDriver.screenshot(onboarding, new File(SCREENS, "2-onboarding.png")));

		((android.widget.EditText) onboarding.findViewById(R.id.et_username)).setText("Newcomer");
		onboarding.findViewById(R.id.btn_continue).performClick();
		MainActivity main = AppDriver.follow(onboarding, MainActivity.class, 30000);
		AppDriver.settle(3000);
		System.out.println("screen: " + AppDriver.screenshot(main, new File(SCREENS, "3-licence-notice.png")));
		AppDriver.closeLicenceNotice();
		AppDriver.settle(1000);
		System.out.println("screen: " + AppDriver.screenshot(main, new File(SCREENS, "4-lobby.png")));

		main.findViewById(R.id.btn_slots).performClick();
		AppDriver.settle(2000);
		System.out.println("screen: " + AppDriver.screenshot(main, new File(SCREENS, "5-machines.png")));
		assertTrue(main.findViewById(R.id.fl_shell_main) != null);
	}
}
