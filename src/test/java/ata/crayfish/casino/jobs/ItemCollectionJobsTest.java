package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.shownScreen;
import static ata.crayfish.casino.jobs.JobSupport.text;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.ItemRewardModal;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.sprite.ItemBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Item collection on the item-collect machine (the tech tree's second machine,
 * whose bundle config collects five Red Roses), from the launcher as a returning player runs it
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ItemCollectionJobsTest {
	/** Reel throws, tile ids top to bottom reel by reel, that win nothing and hold no bonus tile. */
	private static final Integer[] NO_WIN = {0, 1, 2, 1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6};

	private State server;
	private GameFrames frames;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start().state();
		List<Integer> throwsInOrder = new ArrayList<>(Arrays.asList(NO_WIN));
		throwsInOrder.addAll(Arrays.asList(NO_WIN));
		server.random = new BonusJobsTest.Dice(throwsInOrder.toArray(new Integer[0]));
		synchronized (server) {
			server.dailyWheel = false;
		}
	}

	@After
	public void tearDown() {
		if (frames != null) frames.stop();
		AppDriver.endApp();
		StandInServer.stop();
	}

	/** The statuses of the item bar's slots, read on the game's render thread. */
	private List<Integer> itemBar() {
		List<Integer> statuses = new ArrayList<>();
		frames.onRenderThread(() -> {
			Stage stage = (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0);
			ItemBar bar = find(stage.getRoot());
			try {
				Field items = ItemBar.class.getDeclaredField("items");
				items.setAccessible(true);
				statuses.addAll((List<Integer>) items.get(bar));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		return statuses;
	}

	private static ItemBar find(Group group) {
		for (Actor actor : group.getChildren()) {
			if (actor instanceof ItemBar) return (ItemBar) actor;
			if (actor instanceof Group) {
				ItemBar bar = find((Group) actor);
				if (bar != null) return bar;
			}
		}
		return null;
	}

	private static List<Integer> bar(int filled) {
		List<Integer> statuses = new ArrayList<>();
		for (int i = 0; i < 5; i++) statuses.add(i < filled ? ItemBar.STATUS_FILLED : ItemBar.STATUS_EMPTY);
		return statuses;
	}

	/** Taps SPIN until the server has played it (a tap while the last spin still shows is ignored). */
	private void spin(SlotsFragment slots, Account player, int before) {
		for (int i = 0; i < 20; i++) {
			slots.getView().findViewById(R.id.btn_spin).performClick();
			if (AppDriver.waitFor(() -> {
				synchronized (server) {
					return player.itemProgress.getOrDefault(2, 0) != before;
				}
			}, 1500)) {
				return;
			}
		}
		throw new AssertionError("the spin was not played");
	}

	/** A returning player who owns the item-collect machine and collected three items on it. */
	private Account collectorWithThreeItems() {
		Account player = returningPlayer(server, "Collector", 2);
		synchronized (server) {
			player.purchasedMachines.add(2);
			player.itemProgress.put(2, 3);
		}
		return player;
	}

	/** Opens the item-collect machine from the lobby and waits until it has loaded. */
	private SlotsFragment openItemMachine(MainActivity main) {
		SlotsJobsTest.tapRow(SlotsJobsTest.openGameLobby(main), 1);
		SlotsFragment slots = waitForScreen(main, SlotsFragment.class, 20000);
		frames = GameFrames.start(slots);
		assertTrue("the machine did not load", AppDriver.waitFor(() -> slots.getView() != null
				&& slots.getView().findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE, 20000));
		return slots;
	}

	@Test
	public void spinsFillTheItemBarAndAFullBarShowsTheItemReward() {
		Account player = collectorWithThreeItems();
		MainActivity main = launchToLobby();
		SlotsFragment slots = openItemMachine(main);
		// The bar shows the items the player collected on an earlier visit.
		assertEquals(bar(3), itemBar());
		long start;
		synchronized (server) {
			start = player.balance;
		}

		spin(slots, player, 3);
		assertTrue(AppDriver.waitFor(() -> itemBar().equals(bar(4)), 20000));

		spin(slots, player, 4);
		ItemRewardModal reward = waitForScreen(main, ItemRewardModal.class, 30000);
		assertEquals("YOU COLLECTED 5 RED ROSE!", text(reward.getView(), R.id.tv_item_count));
		assertEquals("5,000 CHIPS", text(reward.getView(), R.id.tv_item_payout));
		long paid;
		synchronized (server) {
			paid = player.balance - start + 2 * player.lastBet;
			assertFalse(player.itemProgress.containsKey(2));
		}
		// Five roses of 1,000 chips each; the spins themselves won nothing.
		assertEquals(5000, paid);
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == start - 2 * player.lastBet + 5000, 10000));
		assertEquals(bar(0), itemBar());

		reward.getView().findViewById(R.id.btn_continue).performClick();
		assertTrue(AppDriver.waitFor(() -> shownScreen(main) == slots, 10000));
	}

	@Test
	public void anItemCollectMachineWithTheHappyHourJackpotTypeStillFillsItsBar() {
		Account player = collectorWithThreeItems();
		MainActivity main = launchToLobby();
		app().techTree.getSlotRuleSet(2).jackpotType = 2;
		SlotsFragment slots = openItemMachine(main);

		spin(slots, player, 3);
		assertTrue(AppDriver.waitFor(() -> itemBar().equals(bar(4)), 20000));
	}
}
