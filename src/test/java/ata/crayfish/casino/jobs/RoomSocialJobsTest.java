package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.shownScreen;
import static ata.crayfish.casino.jobs.JobSupport.showsText;
import static ata.crayfish.casino.jobs.JobSupport.waitForDialog;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.CommunityBonusModal;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.sprite.CommunityBonusPanel;
import ata.crayfish.casino.widgets.FacebookShareDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The slot room's social side. A second player (OtherPlayer) sits down in
 * the app user's room through the client's own SlotsManager; the machine's screen learns of it
 * from the room's updates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RoomSocialJobsTest {
	/**
	 * Timeout in milliseconds for every poll of the screen or of the server.
	 */
	private static final long WAIT = 20000;

	private State server;
	private GameFrames frames;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start().state();
		// State is also used by the server's threads, so each read and write here holds its lock.
		// The daily wheel is turned off for every test.
		synchronized (server) {
			server.dailyWheel = false;
		}
	}

	@After
	public void tearDown() {
		// frames stays null when a test fails before a machine is entered.
		if (frames != null) {
			frames.stop();
		}
		AppDriver.endApp();
		StandInServer.stop();
	}

	/**
	 * Taps the game lobby's first row and waits for the machine's screen. GameFrames is started
	 * before the load wait, because the game loads only once it draws, and the loading indicator
	 * going to GONE marks that load.
	 */
	private SlotsFragment enterFirstMachine(MainActivity main) {
		SlotsJobsTest.tapRow(SlotsJobsTest.openGameLobby(main), 0);
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) instanceof SlotsFragment, WAIT));
		SlotsFragment slots = (SlotsFragment) shownScreen(main);
		frames = GameFrames.start(slots);
		assertTrue("the machine did not load", AppDriver.waitFor(() -> slots.getView() != null
				&& slots.getView().findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE, WAIT));
		return slots;
	}

	/** The other player sits down at the first machine, in the room the server picks. */
	private static void join(OtherPlayer other, MainActivity main) {
		// One holder serves three outcomes. Success and failure go through OtherPlayer.callback,
		// and a cancel stores an error object, so any of them ends await's wait.
		Object[] reply = new Object[1];
		RemoteClient.Callback<SlotRoomView> callback = OtherPlayer.callback(reply);
		// Rule set 1 is the first machine, the one the app user entered. The other player joins
		// through his own SlotsManager, and the server chooses the room.
		other.slots.joinRoom(main, app().techTree.getSlotRuleSet(1), null, null, new SlotsManager.SlotsCallback() {
			@Override
			public void onSuccess(SlotRoomView result) throws RemoteClient.FriendlyException {
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}

			@Override
			public void onCancel() {
				reply[0] = new AssertionError("join cancelled");
			}
		});
		OtherPlayer.await(reply);
	}

	private boolean tapSeatOf(int userId) {
		// Taps the first actor the seat test accepts, and answers whether one was tapped.
		return frames.tapActor(actor -> isSeatOf(actor, userId));
	}

	/** A shown seat of the room's panel (not of the leaderboard panel) that holds the player. */
	private static boolean isSeatOf(Actor actor, int userId) {
		// The leaderboard draws PlayerTiles too. So a tile only counts as a seat when it is shown,
		// holds this user, and has a CommunityBonusPanel among its ancestors.
		if (!(actor instanceof PlayerTile) || !((PlayerTile) actor).isShown() || ((PlayerTile) actor).getUser() == null
				|| ((PlayerTile) actor).getUser().getUserId() != userId) {
			return false;
		}
		// Walks up the parents until the stage root, whose parent is null.
		for (Actor parent = actor.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof CommunityBonusPanel) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void seatShowsThePlayersPreviewAndTheLeaderboardHisWinnings() throws Exception {
		// The other player logs in first, while the response hooks do not yet follow the app user.
		OtherPlayer other = OtherPlayer.login("Neighbor");
		returningPlayer(server, "Seated", 1);
		synchronized (server) {
			// 7000 chips of winnings on machine 1, which the leaderboard is expected to show as
			// "7,000".
			server.accounts.get(other.id).machineWinnings.put(1, 7000L);
		}
		// A tournament on machine 1 that started at time 0 and ends two hours after now, so it is
		// running. Its first reward of 250000 is shown as "250,000".
		JobSupport.loginExtra(server, "slot_tournaments", "[{\"slot_machine_id\": 1, \"start_date\": 0, \"end_date\": " + (State.now() + 7200)
				+ ", \"title\": \"Cup\", \"description\": \"\", \"leaderboard_type\": 2, \"rewards\": [250000, 1]}]");
		MainActivity main = launchToLobby();
		enterFirstMachine(main);
		// The prize label shows that the tournament's panel is drawn before the neighbour joins.
		assertTrue("prize", AppDriver.waitFor(() -> frames.showsLabel("250,000"), WAIT));
		join(other, main);

		assertTrue("the neighbour was not seated", AppDriver.waitFor(() -> seated(other.id), WAIT));
		assertTrue(tapSeatOf(other.id));
		ProfilePreviewDialog preview = waitForDialog(ProfilePreviewDialog.class, WAIT);
		assertNotNull(preview);
		assertTrue(AppDriver.waitFor(() -> showsText(preview.getWindow().getDecorView(), "Neighbor"), WAIT));
		// The preview is closed before the leaderboard label is looked for.
		preview.cancel();
		assertTrue("leaderboard", AppDriver.waitFor(() -> frames.showsLabel("7,000"), WAIT));
	}

	@Test
	public void roomHappyHourShowsOnTheMachinesBanner() throws Exception {
		// The stand-in catalog's machines have no happy hour banner: here the first one has it, on
		// the server and in the client's copy of the catalog.
		JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(server.techTreeFile.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		// Key "1" of slot_rule_sets is the first machine.
		JsonObject first = catalog.getAsJsonObject("slot_rule_sets").getAsJsonObject("1");
		first.addProperty("jackpot", true);
		first.addProperty("jackpot_type", 2);
		// The patched catalog goes to a temporary file that is deleted when the JVM exits. The
		// server serves it from the next line on.
		File happyCatalog = File.createTempFile("techtree", ".json");
		happyCatalog.deleteOnExit();
		Files.write(happyCatalog.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
		synchronized (server) {
			server.techTreeFile = happyCatalog;
		}
		OtherPlayer other = OtherPlayer.login("Neighbor");
		Object[] created = new Object[1];
		// Creating a group is what gives the neighbour's account the groupId used below.
		other.groups.createGroup("Beer Club", "", true, OtherPlayer.callback(created));
		OtherPlayer.await(created);
		returningPlayer(server, "Seated", 1);
		synchronized (server) {
			Account neighbor = server.accounts.get(other.id);
			// The neighbour's group has bought a happy hour (the store stand-in sells none).
			Map<String, Object> happy = new LinkedHashMap<>();
			// The period started 60 s ago and ends 3600 s after now, so about 59 minutes remain
			// and the banner's countdown starts with "00:59:".
			happy.put("group_id", neighbor.groupId);
			happy.put("starter_user_id", other.id);
			happy.put("start_time", State.now() - 60);
			happy.put("end_time", State.now() + 3600);
			happy.put("multiplier", 3);
			server.groups.get(neighbor.groupId).happyPeriod = happy;
		}
		MainActivity main = launchToLobby();
		// The client's catalog is loaded by launch, so its rule set 1 gets the same jackpot type
		// as the server's file.
		app().techTree.getSlotRuleSet(1).jackpotType = 2;
		enterFirstMachine(main);
		// The neighbour joins after the machine is shown, so his group's happy hour reaches the
		// screen through the room's updates.
		join(other, main);
		// The banner counts the hour down and offers to extend it.
		assertTrue("happy hour", AppDriver.waitFor(() -> frames.showsLabel("00:59:") && frames.showsLabel("EXTEND"), WAIT));
	}

	@Test
	public void communityBonusSharesAndSendsTheWinnersChampagne() throws Exception {
		OtherPlayer other = OtherPlayer.login("Roomie");
		Account player = returningPlayer(server, "Winner", 1);
		synchronized (server) {
			// With this set to 1, the test expects the first spin to bring the community bonus
			// modal.
			server.communityBonusSpins = 1;
		}
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterFirstMachine(main);
		join(other, main);
		assertTrue("the roomie was not seated", AppDriver.waitFor(() -> seated(other.id), WAIT));

		slots.getView().findViewById(R.id.btn_spin).performClick();
		CommunityBonusModal modal = waitForScreen(main, CommunityBonusModal.class, WAIT);
		View view = modal.getView();
		long bonus;
		long shareReward;
		synchronized (server) {
			// Both values are read under the lock before the share. The server sets shareReward to
			// null once it pays, as the wait below checks.
			bonus = player.lastBet * server.communityBonusBets;
			shareReward = ((Number) player.shareReward.get("reward_balance")).longValue();
		}
		assertTrue(AppDriver.waitFor(() -> showsText(view, "BONUS") && showsText(view, "SHARE AND GET"), WAIT));
		view.findViewById(R.id.btn_fb_share).performClick();

		FacebookShareDialog share = waitForDialog(FacebookShareDialog.class, WAIT);
		// Sending free gifts should give the seated roomie champagne, seen as a gift on his
		// account.
		share.findViewById(R.id.btn_send_free_gifts).performClick();
		assertTrue("no champagne", AppDriver.waitFor(() -> {
			synchronized (server) {
				return server.accounts.get(other.id).gift != null;
			}
		}, WAIT));
		long before;
		synchronized (server) {
			// The balance is read just before the share, so the change that follows is the share
			// reward alone.
			before = player.balance;
		}
		share.shareButton.performClick();
		assertTrue("no share reward", AppDriver.waitFor(() -> {
			synchronized (server) {
				return player.shareReward == null;
			}
		}, WAIT));
		synchronized (server) {
			assertEquals(before + shareReward, player.balance);
		}
		assertTrue(bonus > 0);
	}

	@Test
	public void turningThePhoneOverTheCommunityBonusBringsBackTheMachine() {
		// No second player here: only the modal and the rotation are checked.
		returningPlayer(server, "Turner", 1);
		synchronized (server) {
			server.communityBonusSpins = 1;
		}
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterFirstMachine(main);
		slots.getView().findViewById(R.id.btn_spin).performClick();
		waitForScreen(main, CommunityBonusModal.class, WAIT);

		// Turning the phone builds the screen anew, the shown modal included, which closes itself.
		main.recreate();
		AppDriver.settle(500);
		MainActivity turned = null;
		// The turned screen is the resumed MainActivity that is not the old instance.
		for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(
				androidx.test.runner.lifecycle.Stage.RESUMED)) {
			if (shown instanceof MainActivity && shown != main) turned = (MainActivity) shown;
		}
		assertNotNull(turned);
		MainActivity again = turned;
		assertTrue("shown: " + shownScreen(again), AppDriver.waitFor(() -> shownScreen(again) instanceof SlotsFragment, WAIT));
	}

	/** Whether a seat on the stage shows the player. */
	private boolean seated(int userId) {
		// libGDX actors are read on the render thread, and the one-element array carries the
		// answer out of the lambda. The stage is the first processor of the game's
		// InputMultiplexer.
		boolean[] found = new boolean[1];
		frames.onRenderThread(() -> found[0] = hasSeat(
				((Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0)).getRoot(), userId));
		return found[0];
	}

	/**
	 * Depth-first search over the actor tree. It stops at the first tile that passes isSeatOf.
	 */
	private static boolean hasSeat(Actor actor, int userId) {
		if (isSeatOf(actor, userId)) {
			return true;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				if (hasSeat(child, userId)) {
					return true;
				}
			}
		}
		return false;
	}
}
