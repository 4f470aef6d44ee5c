package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static ata.crayfish.casino.jobs.JobSupport.shownScreen;
import static ata.crayfish.casino.jobs.JobSupport.showsText;
import static ata.crayfish.casino.jobs.JobSupport.text;
import static ata.crayfish.casino.jobs.JobSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import ata.core.clients.ResponseHooks;
import ata.core.meta.Model;

import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.LostBonusPayoutDialog;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.dialogs.UnlockMachineModal;
import ata.crayfish.casino.fragments.GameLobbyFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.HelpFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.sprite.SlotMachine;
import ata.crayfish.casino.sprite.Tile;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.widgets.PurchaseSlotMachineDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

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
 * The slot machines, from the launcher as a returning player runs them against the
 * stand-in server. The machine's libGDX game draws through the GL stand-in on a render thread of
 * its own (GameFrames); its input is the player's finger on the game's view.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotsJobsTest {
	/**
	 * Timeout in milliseconds for polls of the machine and the server.
	 */
	private static final long WAIT = 20000;

	private State server;
	/** The frames of the machines' games, the last one shown last. */
	private final List<GameFrames> frames = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start().state();
		// The server's threads share State, so it is changed only under its lock. The daily wheel
		// is turned off for every test.
		synchronized (server) {
			server.dailyWheel = false;
		}
	}

	@After
	public void tearDown() {
		for (GameFrames game : frames) {
			game.stop();
		}
		AppDriver.endApp();
		StandInServer.stop();
	}

	/**
	 * Waits for the lobby, opens the slots list, and waits until its adapter has exactly 2 rows,
	 * the number of machines these tests expect.
	 */
	static ListView openGameLobby(MainActivity main) {
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		lobby.findViewById(R.id.btn_slots).performClick();
		View gameLobby = waitForScreen(main, GameLobbyFragment.class, 10000).getView();
		ListView list = gameLobby.findViewById(R.id.lv_game_lobby_select);
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
		return list;
	}

	static void tapRow(ListView list, int position) {
		// Passes the row's child view at the same index, which matches the row only while the list
		// is not scrolled.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Waits for the machine's screen and its game, which loads once its surface is there. */
	SlotsFragment machineShown(MainActivity main) {
		return machineShown(main, null);
	}

	SlotsFragment machineShown(MainActivity main, SlotsFragment previous) {
		// A previous screen can be given so that re-entering a machine, after a level-up or Now
		// Playing, waits for the new fragment and not the old one.
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) instanceof SlotsFragment && shownScreen(main) != previous, WAIT));
		SlotsFragment slots = (SlotsFragment) shownScreen(main);
		// The frames start before the load wait, because the game loads only once its surface is
		// drawn.
		frames.add(GameFrames.start(slots));
		assertTrue("the machine did not load", AppDriver.waitFor(() -> slots.getView() != null
				&& slots.getView().findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE, WAIT));
		return slots;
	}

	SlotsFragment enterMachine(MainActivity main, int position) {
		tapRow(openGameLobby(main), position);
		return machineShown(main);
	}

	GameFrames game() {
		// The last machine entered is the one on screen.
		return frames.get(frames.size() - 1);
	}

	/** The slot machine on the game's stage, the first input processor the game set on Gdx.input. */
	static SlotMachine slotMachine() {
		// Relies on the game having set an InputMultiplexer whose first processor is the stage.
		Stage stage = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0);
		for (Actor actor : stage.getRoot().getChildren()) {
			if (actor instanceof SlotMachine) return (SlotMachine) actor;
		}
		throw new AssertionError("no slot machine on the stage");
	}

	/** A quick downward swipe over the reels: the game's gesture for a spin. */
	void swipeDown(SlotsFragment slots) {
		View view = ((AndroidGraphics) slots.getGraphics()).getView();
		// Swipes 160 px downward through the view's centre. On a 640 px high view that runs from y
		// 240 to y 400.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		game().swipe(x, y - 80, x, y + 80);
	}

	/** The tiles the reels show at rest, reel by reel from the top row, as the server sends them. */
	List<String> shownReels() {
		List<String> reels = new ArrayList<>();
		// Reel actors are read on the render thread. For each reel, the tiles at child indexes 1
		// to 3 are joined with commas, for example "3,7,1".
		game().onRenderThread(() -> {
			for (Reel reel : slotMachine().reels) {
				// A reel still moving gets the prefix "spinning", so its entry can never equal a
				// reel sent by the server.
				StringBuilder tiles = new StringBuilder(reel.spinning ? "spinning" : "");
				for (int row = 1; row <= 3; row++) {
					tiles.append(row == 1 ? "" : ",").append(((Tile) reel.getChildren().get(row)).id);
				}
				reels.add(tiles.toString());
			}
		});
		return reels;
	}

	/** Keeps the reply of each spin the client gets, through the client's own response hooks. */
	static List<JSONObject> spinReplies() {
		List<JSONObject> replies = new ArrayList<>();
		// Registers a hook on replies that carry "reels". The list is locked both here and where
		// the tests read it, because the hook may run on another thread than the test.
		ResponseHooks.register("reels", new ResponseHooks.Hook() {
			@Override
			public void responseHookTriggered(JSONObject root) {
				synchronized (replies) {
					replies.add(root);
				}
			}

			@Override
			public String friendlyName() {
				return "test spin replies";
			}
		});
		return replies;
	}

	static List<String> reelsOf(JSONObject reply) throws Exception {
		List<String> reels = new ArrayList<>();
		// Reads each reel as a string, the same form shownReels builds, so the two lists can be
		// compared directly.
		JSONArray array = reply.getJSONArray("reels");
		for (int i = 0; i < array.length(); i++) {
			reels.add(array.getString(i));
		}
		return reels;
	}

	static String chips(long amount) {
		// Formats 100000 as "100,000" with the default locale's grouping, to match the nav bar.
		return String.format("%,d", amount);
	}

	@Test
	public void chooseAMachineJoinsItsRoom() {
		Account player = returningPlayer(server, "Chooser", 1);
		MainActivity main = launchToLobby();
		ListView list = openGameLobby(main);
		// The second machine shows its lock and the level that opens it.
		assertTrue(showsText(list.getAdapter().getView(1, null, list), "LV2"));
		tapRow(list, 0);
		SlotsFragment slots = machineShown(main);
		synchronized (server) {
			assertEquals(1, player.slotMachineId);
			// The server put the player in room 101 of machine 1.
			assertEquals(101, player.slotRoomId);
		}
		// The client keeps the machine it entered, under last_machine.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("last_machine", -1));
		assertEquals(slots, shownScreen(main));
	}

	@Test
	public void lockedMachineUnlocksWithDiamondsAndOpens() {
		Account player = returningPlayer(server, "Buyer", 1);
		MainActivity main = launchToLobby();
		tapRow(openGameLobby(main), 1);
		Dialog purchase = waitForDialog(PurchaseSlotMachineDialog.class, 5000);
		assertEquals("UNLOCKED AT\nVIP LEVEL 2", text(purchase.findViewById(android.R.id.content), R.id.tv_title));
		// The unlock price shown is 50 diamonds. The buy then leaves 150, as checked below.
		assertEquals("50", text(purchase.findViewById(android.R.id.content), R.id.tv_diamond_value));
		purchase.findViewById(R.id.btn_buy).performClick();
		machineShown(main);
		synchronized (server) {
			assertTrue(player.purchasedMachines.contains(2));
			assertEquals(150, player.points);
			assertEquals(2, player.slotMachineId);
		}
		assertFalse(purchase.isShowing());
	}

	@Test
	public void tooFewDiamondsForALockedMachineOpenTheOutOfDiamondsOffer() {
		Account player = returningPlayer(server, "Poor", 1);
		synchronized (server) {
			// 10 diamonds is below the 50 that the second machine costs.
			player.points = 10;
		}
		MainActivity main = launchToLobby();
		tapRow(openGameLobby(main), 1);
		Dialog purchase = waitForDialog(PurchaseSlotMachineDialog.class, 5000);
		purchase.findViewById(R.id.btn_buy).performClick();
		waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000);
		assertFalse(purchase.isShowing());
		// Lets any late request reach the server before checking that nothing was bought or
		// entered.
		AppDriver.settle(500);
		synchronized (server) {
			assertFalse(player.purchasedMachines.contains(2));
			assertEquals(10, player.points);
			assertEquals(0, player.slotMachineId);
		}
	}

	@Test
	public void swipeSpinsTheReelsOntoTheServersReelsAndShowsTheNewBalance() throws Exception {
		Account player = returningPlayer(server, "Spinner", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		List<JSONObject> replies = spinReplies();

		// The swipe is expected to send exactly one spin, whose reels the screen must then stop
		// on.
		swipeDown(slots);
		assertTrue("no spin was sent", AppDriver.waitFor(() -> {
			synchronized (replies) {
				return replies.size() == 1;
			}
		}, WAIT));
		List<String> sent = reelsOf(replies.get(0));
		assertTrue("the reels did not stop on " + sent + " but " + shownReels(),
				AppDriver.waitFor(() -> sent.equals(shownReels()), WAIT));
		long balance;
		synchronized (server) {
			balance = player.balance;
			assertEquals(1, player.slotMachineId);
		}
		// 100000 start chips, minus the bet of 10, plus the win. A win of 40, for example, gives
		// 100030.
		assertEquals(100000 - 10 + replies.get(0).getLong("win_amount"), balance);
		View nav = slots.getView().findViewById(R.id.nav_bar);
		assertTrue(AppDriver.waitFor(() -> text(nav, R.id.tv_balance).equals(chips(balance)), WAIT));
	}

	@Test
	public void betLevelAndLinesMakeTheNextSpinAndTooFewChipsOpenTheOutOfChipsOffer() throws Exception {
		Account player = returningPlayer(server, "Better", 3);
		synchronized (server) {
			// 500 chips is enough for a bet of 100 but not for 1000.
			player.balance = 500;
		}
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		View root = slots.getView();
		List<JSONObject> replies = spinReplies();
		// Level 3 unlocks the bets 10, 100 and 1000; the machine starts at its default bet.
		assertEquals("BET 100", text(root, R.id.tv_bet));
		root.findViewById(R.id.btn_bet_up).performClick();
		assertEquals("BET 1,000", text(root, R.id.tv_bet));
		root.findViewById(R.id.btn_spin).performClick();
		// Too few chips open the offer instead of spinning, so no reply may arrive.
		waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000).dismiss();
		AppDriver.settle(500);
		synchronized (replies) {
			assertTrue(replies.isEmpty());
		}

		// Three presses down from 1000: 100, then 10, and the third finds no lower bet.
		root.findViewById(R.id.btn_bet_down).performClick();
		root.findViewById(R.id.btn_bet_down).performClick();
		root.findViewById(R.id.btn_bet_down).performClick();
		assertEquals("BET 10", text(root, R.id.tv_bet));
		// All 20 lines are played until some are taken away; the first line always stays.
		assertEquals("LINES 20", text(root, R.id.tv_lines));
		// At 20 lines the press up leaves 20, and two presses down make 18.
		root.findViewById(R.id.btn_lines_up).performClick();
		root.findViewById(R.id.btn_lines_down).performClick();
		root.findViewById(R.id.btn_lines_down).performClick();
		assertEquals("LINES 18", text(root, R.id.tv_lines));
		JobSupport.tap(root.findViewById(R.id.btn_spin));
		assertTrue(AppDriver.waitFor(() -> {
			synchronized (replies) {
				return replies.size() == 1;
			}
		}, WAIT));
		synchronized (server) {
			assertEquals(10, player.lastBet);
			assertEquals(18, player.lastLines);
			// The balance moves by the bet of 10 alone, not by 10 for each of the 18 lines.
			assertEquals(500 - 10 + replies.get(0).getLong("win_amount"), player.balance);
		}
	}

	@Test
	public void helpButtonOpensThePayTable() {
		returningPlayer(server, "Reader", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		Actor[] help = new Actor[1];
		game().onRenderThread(() -> {
			for (Actor actor : slotMachine().getChildren()) {
				// The help button is taken to be the machine's only child with two listeners.
				if (actor.getListeners().size == 2) help[0] = actor;
			}
		});
		// Finds the actor's centre in screen coordinates, where the tap goes.
		float[] at = game().screenCentre(help[0]);
		game().tap(at[0], at[1]);
		View page = waitForScreen(main, HelpFragment.class, WAIT).getView();
		assertTrue(showsText(page, "Three or more matching symbols"));
	}

	@Test
	public void spinReachingTheNextLevelOffersTheMachineItUnlocks() {
		Account player = returningPlayer(server, "Climber", 1);
		synchronized (server) {
			// 995 experience is set just short of level 2, and the test expects one spin to cross
			// into it.
			player.experience = 995;
		}
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		slots.getView().findViewById(R.id.btn_spin).performClick();
		UnlockMachineModal modal = waitForScreen(main, UnlockMachineModal.class, WAIT);
		synchronized (server) {
			assertEquals(2, player.level);
		}
		// The modal shows the 20 lines of the machine it unlocks.
		assertEquals("20", text(modal.getView(), R.id.tv_lines));
		modal.getView().findViewById(R.id.btn_play_now).performClick();
		// The old screen is passed so the wait needs the newly opened machine.
		machineShown(main, slots);
		AppDriver.settle(500);
		synchronized (server) {
			assertEquals(2, player.slotMachineId);
		}
	}

	@Test
	public void nowPlayingRejoinsTheLastMachineAfterLeavingIt() {
		Account player = returningPlayer(server, "Returner", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		main.popFragmentAsBackPress();
		// Leaving the machine should make the server clear the room to 0.
		assertTrue(AppDriver.waitFor(() -> !(shownScreen(main) instanceof SlotsFragment), WAIT));
		assertTrue(AppDriver.waitFor(() -> {
			synchronized (server) {
				return player.slotRoomId == 0;
			}
		}, WAIT));
		main.findViewById(R.id.btn_menu).performClick();
		// Now Playing is reached through the shell menu.
		main.findViewById(R.id.fl_shell_menu).findViewById(R.id.btn_menu_now_playing).performClick();
		machineShown(main, slots);
		synchronized (server) {
			assertEquals(101, player.slotRoomId);
		}
	}

	/** A bonus game the server handed out, left unfinished as SlotsFragment keeps it. */
	void leaveBonusGame(Account player, int restoreAttempts) throws Exception {
		// Bonus game 77 offers one pick between two choices, worth 500 and 2500.
		String json = "{\"id\": 77, \"bonus_game_type\": 1, \"num_choices\": {\"1\": 1}, \"multiplier\": 1, \"replay_cost\": 0,"
				+ " \"choices\": {\"1\": {\"1\": {\"specials\": [], \"win_amount\": 500}, \"2\": {\"specials\": [], \"win_amount\": 2500}}}}";
		synchronized (server) {
			// The server's copy of the game, which it pays out or replays.
			player.bonusGames.put(77, new Gson().fromJson(json, Map.class));
		}
		JSONObject cache = new JSONObject();
		// The client's copy, the encoded BonusGameData for machine 1, written to the cache file
		// SlotsFragment reads.
		cache.put("bonus_game", CrayfishUtility.encode(Model.create(BonusGameData.class, new JSONObject(json))));
		cache.put("slot_machine_id", 1);
		try (FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "bonus_game_v2"))) {
			out.write(cache.toString().getBytes("UTF-8"));
		}
		// commit writes the preferences at once, so the next launch sees that a bonus game is
		// waiting and how many restores were tried.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available", true)
				.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", restoreAttempts)
				.commit();
	}

	@Test
	public void missedBonusGameIsPaidOutOnTheNextStart() throws Exception {
		Account player = returningPlayer(server, "Missed", 1);
		leaveBonusGame(player, 0);
		launchToLobby();
		Dialog payout = waitForDialog(LostBonusPayoutDialog.class, WAIT);
		// The larger choice, 2,500, is paid, raising 100000 to 102500.
		assertEquals("2,500", text(payout.findViewById(android.R.id.content), R.id.tv_amount));
		synchronized (server) {
			assertEquals(102500, player.balance);
			assertTrue(player.bonusGames.isEmpty());
		}
	}

	@Test
	public void missedBonusGameIsReplayedInItsMachine() throws Exception {
		Account player = returningPlayer(server, "Replayer", 1);
		// With one restore attempt already counted, the next start offers a replay instead of
		// paying out.
		leaveBonusGame(player, 1);
		MainActivity main = launchToLobby();
		Dialog offer = waitForDialog(ata.crayfish.casino.dialogs.ConfirmationDialog.class, WAIT);
		assertTrue(showsText(offer.getWindow().getDecorView(), "missed out on a bonus game"));
		offer.findViewById(R.id.btn_confirm).performClick();
		SlotsFragment slots = machineShown(main);
		synchronized (server) {
			assertEquals(1, player.slotMachineId);
		}
		// The bonus game runs: back is refused so that it is not lost.
		assertTrue(AppDriver.waitFor(slots::onBackPressed, WAIT));
	}
}
