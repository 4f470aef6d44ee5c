package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.shownScreen;
import static ata.crayfish.casino.jobs.JobSupport.waitForDialog;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.fragments.GameFragment;
import ata.crayfish.casino.fragments.InviteGameFragment;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.WheelFragment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The daily wheel, the slot bonus games and the slot room's social side, from the
 * launcher as a returning player runs them against the stand-in server, with the libGDX screens'
 * frames and touches driven as the device's GL thread and screen deliver them (GameFrames), on a
 * phone-sized screen that holds the games' 320x480 layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BonusJobsTest {

	/** The server's dice: the scripted throws first, then chance. */
	static final class Dice extends Random {
		final Deque<Integer> script = new ArrayDeque<>();

		Dice(Integer... throwsInOrder) {
			script.addAll(Arrays.asList(throwsInOrder));
		}

		@Override
		public synchronized int nextInt(int bound) {
			Integer next = script.peek();
			if (next != null && next < bound) return script.poll();
			return super.nextInt(bound);
		}
	}

	private State server;
	private GameFrames frames;
	private final List<GameFrames> allFrames = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start().state();
	}

	@After
	public void tearDown() {
		for (GameFrames running : allFrames) running.stop();
		AppDriver.endApp();
		StandInServer.stop();
	}

	@Test
	public void dailyWheelSpinsPaysAndAsksDiamondsForBombAndSpinAgain() {
		// Wheel segments are 1 + throw: 1500 chips, the bomb, then 2500 chips.
		server.random = new Dice(2, 7, 4);
		Account player = returningPlayer(server, "Wheeler", 5);
		synchronized (server) {
			player.points = 12;
		}
		long startBalance = player.balance;
		MainActivity main = launchToLobby();
		WheelFragment wheel = waitForScreen(main, WheelFragment.class, 20000);
		show(wheel);
		awaitLabel("SWIPE TO SPIN AND WIN!");

		spin(player);
		awaitLabel("YOU WON: 1500 CHIPS");

		spin(player);
		awaitLabel("OH NO! A BOMB!!!");
		frames.tapLabel("YES");
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.points == 7, 10000));
		synchronized (server) {
			assertEquals(7, player.points);
		}

		spin(player);
		awaitLabel("YOU WON: 2500 CHIPS");
		// Another set of spins costs 10 diamonds; 7 are too few.
		assertTrue(AppDriver.waitFor(() -> frames.labels().contains("SPIN AGAIN"), 20000));
		AppDriver.settle(1000);
		frames.tapLabel("SPIN AGAIN");
		waitForDialog(OutOfChipsQuickPurchaseDialog.class, 10000).dismiss();
		synchronized (server) {
			assertEquals(3, player.wheel.round);
		}

		frames.tapLabel("CONTINUE TO GAME");
		waitForScreen(main, LobbyFragment.class, 20000);
		synchronized (server) {
			assertNull(player.wheel);
			assertEquals(startBalance + 4000, player.balance);
		}
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == startBalance + 4000, 10000));
	}

	/** Lets the game's frames run, as its surface does once shown. */
	private void show(GameFragment game) {
		frames = GameFrames.start(game);
		allFrames.add(frames);
	}

	/** Reel throws (tile ids top to bottom, reel by reel) with the bonus tile 7 on three reels. */
	private static final Integer[] BONUS_REELS = {7, 0, 1, 7, 0, 1, 7, 0, 1, 2, 3, 4, 5, 6, 0};

	private static Integer[] concat(Integer[] first, Integer... rest) {
		Integer[] all = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	/** Enters the machine in the given row of the game lobby and lets its game run. */
	private SlotsFragment enterMachine(MainActivity main, int row) {
		SlotsJobsTest.tapRow(SlotsJobsTest.openGameLobby(main), row);
		SlotsFragment slots = waitForScreen(main, SlotsFragment.class, 20000);
		show(slots);
		assertTrue("the machine did not load", AppDriver.waitFor(() -> slots.getView() != null
				&& slots.getView().findViewById(R.id.pb_loading_indicator).getVisibility() == android.view.View.GONE, 20000));
		return slots;
	}

	@Test
	public void spinWithThreeBonusTilesPlaysTheMultipleChoiceGameAndReplaysIt() {
		// After the reels: the machine's first bonus type (multiple choice), five prizes of 1,000;
		// the replay: multiple choice again, five prizes of 2,000.
		server.random = new Dice(concat(BONUS_REELS, 0, 1, 1, 1, 1, 1, 0, 3, 3, 3, 3, 3));
		synchronized (server) {
			server.dailyWheel = false;
		}
		Account player = returningPlayer(server, "Bonus", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		slots.getView().findViewById(R.id.btn_spin).performClick();
		awaitLabel("PICK A PRIZE!");
		long beforePick;
		synchronized (server) {
			beforePick = player.balance;
		}
		AppDriver.settle(800);
		frames.tapLabel("?");
		BonusWinDialog win = waitForScreen(main, BonusWinDialog.class, 20000);
		assertEquals("YOU WON 1,000 CHIPS!", JobSupport.text(win.getView(), R.id.tv_modal_end_text));
		synchronized (server) {
			assertEquals(beforePick + 1000, player.balance);
			assertTrue(player.bonusGames.isEmpty());
		}
		// Replay costs ten times the bet (10, the only one level 1 has).
		assertEquals("100", JobSupport.text(win.getView(), R.id.tv_price));
		win.getView().findViewById(R.id.ll_btn_replay).performClick();
		// The win modal lay over the machine, whose game goes on.
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) == slots, 20000));
		awaitLabel("PICK A PRIZE!");
		AppDriver.settle(800);
		frames.tapLabel("?");
		BonusWinDialog second = waitForScreen(main, BonusWinDialog.class, 20000);
		assertEquals("YOU WON 2,000 CHIPS!", JobSupport.text(second.getView(), R.id.tv_modal_end_text));
		synchronized (server) {
			assertEquals(beforePick + 1000 - 100 + 2000, player.balance);
		}
	}

	/**
	 * Plays the bonus game of the given type as a player who taps what the game offers, one
	 * thing after another where a finger reaches it, until the win modal shows; returns that modal.
	 */
	private BonusWinDialog playUntilWin(MainActivity main, Class<? extends Group> type) {
		long end = System.currentTimeMillis() + 60000;
		int next = 0;
		while (System.currentTimeMillis() < end) {
			if (shownScreen(main) instanceof BonusWinDialog) return (BonusWinDialog) shownScreen(main);
			List<float[]> targets = touchablePoints(type);
			if (!targets.isEmpty()) {
				float[] at = targets.get(next++ % targets.size());
				frames.tap(at[0], at[1]);
			}
			AppDriver.settle(700);
		}
		throw new AssertionError(type.getSimpleName() + " did not end; the game shows " + frames.labels());
	}

	/**
	 * For each visible actor that takes touches inside the stage's first actor of the given type,
	 * a point of what it draws (itself and its children) where a touch reaches it rather than an
	 * actor lying over it, as a player taps it (view pixels, y down).
	 */
	private List<float[]> touchablePoints(Class<? extends Group> type) {
		List<float[]> points = new ArrayList<>();
		frames.onRenderThread(() -> {
			Group game = shownGame(Gdx.input.getInputProcessor(), type);
			if (game == null) return;
			List<Actor> targets = new ArrayList<>();
			listening(game, targets);
			for (Actor target : targets) {
				float[] point = touchablePoint(game.getStage(), target);
				if (point != null) points.add(point);
			}
		});
		return points;
	}

	private static Group shownGame(InputProcessor input, Class<? extends Group> type) {
		if (input instanceof InputMultiplexer) {
			for (InputProcessor processor : ((InputMultiplexer) input).getProcessors()) {
				Group game = shownGame(processor, type);
				if (game != null) return game;
			}
		} else if (input instanceof Stage) {
			for (Actor actor : ((Stage) input).getRoot().getChildren()) {
				if (type.isInstance(actor) && actor.isVisible()) return (Group) actor;
			}
		}
		return null;
	}

	private static void listening(Group group, List<Actor> found) {
		for (Actor child : group.getChildren()) {
			if (!child.isVisible()) continue;
			if (child.getListeners().size > 0) found.add(child);
			if (child instanceof Group) listening((Group) child, found);
		}
	}

	/** A point on a grid over the target's and its children's bounds whose touch reaches the target. */
	private static float[] touchablePoint(Stage stage, Actor target) {
		List<float[]> areas = new ArrayList<>();
		if (target.getWidth() > 0 && target.getHeight() > 0) areas.add(new float[] {0, 0, target.getWidth(), target.getHeight()});
		if (target instanceof Group) {
			for (Actor child : ((Group) target).getChildren()) {
				if (child.isVisible() && child.getWidth() > 0) {
					areas.add(new float[] {child.getX(), child.getY(), child.getWidth(), child.getHeight()});
				}
			}
		}
		for (float[] area : areas) {
			for (int i = 1; i < 8; i++) {
				for (int j = 1; j < 8; j++) {
					Vector2 v = target.localToStageCoordinates(new Vector2(area[0] + area[2] * j / 8, area[1] + area[3] * i / 8));
					Actor hit = stage.hit(v.x, v.y, true);
					if (hit == null || !target.isAscendantOf(hit)) continue;
					stage.stageToScreenCoordinates(v);
					if (v.x >= 0 && v.y >= 0 && v.x < Gdx.graphics.getWidth() && v.y < Gdx.graphics.getHeight()) {
						return new float[] {v.x, v.y};
					}
				}
			}
		}
		return null;
	}

	@Test
	public void fishingBonusGamePlaysToItsEnd() {
		// After the reels: the machine's second bonus type (fishing), five prizes of 1,000.
		server.random = new Dice(concat(BONUS_REELS, 1, 1, 1, 1, 1, 1));
		synchronized (server) {
			server.dailyWheel = false;
		}
		Account player = returningPlayer(server, "Fisher", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		long before = spinIntoBonus(slots, player);
		BonusWinDialog win = playUntilWin(main, ata.crayfish.casino.bonusgame.FishingGame.class);
		assertEquals("YOU WON 1,000 CHIPS!", JobSupport.text(win.getView(), R.id.tv_modal_end_text));
		synchronized (server) {
			assertEquals(before + 1000, player.balance);
			assertEquals(2, player.paidBonusGame.get("bonus_game_type"));
		}
		// A fishing round is replayed only from a replay tile caught in it.
		assertEquals(android.view.View.GONE, win.getView().findViewById(R.id.ll_btn_replay).getVisibility());
		win.getView().findViewById(R.id.btn_back).performClick();
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) == slots, 20000));
	}

	@Test
	public void bowlingBonusGameRollsThePickedLaneAndPaysIt() {
		// After the reels: the machine's third bonus type (bowling), lanes of 1,000 to 5,000.
		server.random = new Dice(concat(BONUS_REELS, 2, 1, 3, 5, 7, 9));
		synchronized (server) {
			server.dailyWheel = false;
		}
		Account player = returningPlayer(server, "Bowler", 1);
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 0);
		long before = spinIntoBonus(slots, player);
		// The roll starts on the bowler's swing's "impact" event.
		BonusWinDialog win = playUntilWin(main, ata.crayfish.casino.bonusgame.BowlingGame.class);
		long paid;
		synchronized (server) {
			paid = player.balance - before;
			assertEquals(4, player.paidBonusGame.get("bonus_game_type"));
		}
		assertTrue(paid + " paid", Arrays.asList(1000L, 2000L, 3000L, 4000L, 5000L).contains(paid));
		assertEquals(String.format(java.util.Locale.US, "YOU WON %,d CHIPS!", paid),
				JobSupport.text(win.getView(), R.id.tv_modal_end_text));
	}

	@Test
	public void yesNoBonusGamePlaysItsPicksAndPaysTheAcceptedBox() {
		// After the reels: the second machine's second bonus type (yes/no), five boxes of 1,000.
		server.random = new Dice(concat(BONUS_REELS, 1, 1, 1, 1, 1, 1));
		synchronized (server) {
			server.dailyWheel = false;
		}
		Account player = returningPlayer(server, "Boxer", 2);
		synchronized (server) {
			player.purchasedMachines.add(2);
		}
		MainActivity main = launchToLobby();
		SlotsFragment slots = enterMachine(main, 1);
		long before = spinIntoBonus(slots, player);
		BonusWinDialog win = playUntilWin(main, ata.crayfish.casino.bonusgame.YesNoGame.class);
		assertEquals("YOU WON 1,000 CHIPS!", JobSupport.text(win.getView(), R.id.tv_modal_end_text));
		synchronized (server) {
			assertEquals(before + 1000, player.balance);
			assertEquals(3, player.paidBonusGame.get("bonus_game_type"));
		}
	}

	@Test
	public void emptySeatInvitesAFriendIntoTheRoom() {
		synchronized (server) {
			server.dailyWheel = false;
		}
		Account player = returningPlayer(server, "Host", 1);
		Account friend;
		synchronized (server) {
			friend = new Account(900, "Pal");
			friend.onboarding = false;
			server.accounts.put(friend.id, friend);
			player.friends.add(friend.id);
			friend.friends.add(player.id);
		}
		MainActivity main = launchToLobby();
		enterMachine(main, 0);
		assertTrue("no empty seat", frames.tapActor(actor -> actor instanceof PlayerTile
				&& ((PlayerTile) actor).isShown() && ((PlayerTile) actor).getUser() == null));
		InviteGameFragment invite = waitForScreen(main, InviteGameFragment.class, 20000);
		android.widget.ListView list = invite.getView().findViewById(R.id.lv_invite);
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() > 0 && JobSupport.showsText(list, "Pal"), 20000));
		android.view.View button = list.getChildAt(0).findViewById(R.id.btn_relational);
		button.performClick();
		assertTrue(AppDriver.waitFor(() -> "Invited.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(button.isEnabled());
		synchronized (server) {
			assertEquals(1, friend.transientNotices.size());
			assertEquals(101, ((Number) ((java.util.Map<?, ?>) friend.transientNotices.get(0).get("data")).get("activity_id")).intValue());
		}
	}

	/** Spins until the server hands out a bonus game; returns the balance after that spin. */
	private long spinIntoBonus(SlotsFragment slots, Account player) {
		for (int i = 0; i < 20; i++) {
			slots.getView().findViewById(R.id.btn_spin).performClick();
			if (AppDriver.waitFor(() -> {
				synchronized (server) {
					return !player.bonusGames.isEmpty();
				}
			}, 1500)) {
				synchronized (server) {
					return player.balance;
				}
			}
		}
		throw new AssertionError("no bonus game was handed out");
	}

	private void awaitLabel(String text) {
		if (!AppDriver.waitFor(() -> frames.showsLabel(text), 20000)) {
			throw new AssertionError("the game does not show " + text + "; it shows " + frames.labels());
		}
	}

	/**
	 * Swipes across the wheel once it waits for a swipe, again while the wheel is still settling
	 * (a swipe then does nothing), until the server has turned it.
	 */
	private void spin(Account player) {
		awaitLabel("SWIPE TO SPIN AND WIN!");
		int round;
		synchronized (server) {
			round = player.wheel.round;
		}
		for (int i = 0; i < 10; i++) {
			frames.swipe(40, 300, 280, 300);
			if (AppDriver.waitFor(() -> {
				synchronized (server) {
					return player.wheel == null || player.wheel.round > round;
				}
			}, 2000)) return;
		}
		throw new AssertionError("the wheel did not spin; the game shows " + frames.labels());
	}
}
