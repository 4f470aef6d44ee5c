/*
 * Drives the app from launch through the lobby into the store, the out-of-chips dialogs and the
 * reward inbox, and checks each outcome in both the app's balance and the server-side Account.
 * Each test first seeds the server State while holding its lock, then launches through JobSupport.
 * It then waits on views with AppDriver.waitFor polls, each with a time limit. setUp starts a
 * fresh server with the daily wheel off. tearDown stops any GameFrames, reinstalls a plain
 * BillingStore so one test's PayingStore does not carry into the next, ends the app and stops the
 * server.
 */
package ata.crayfish.casino.jobs;

import static ata.crayfish.casino.jobs.JobSupport.app;
import static ata.crayfish.casino.jobs.JobSupport.launchToLobby;
import static ata.crayfish.casino.jobs.JobSupport.returningPlayer;
import static ata.crayfish.casino.jobs.JobSupport.text;
import static ata.crayfish.casino.jobs.JobSupport.waitForDialog;
import static ata.crayfish.casino.jobs.JobSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import ata.core.util.Utility;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.dialogs.OutOfChipsRegenDialog;
import ata.crayfish.casino.dialogs.SlotTournamentDialog;
import ata.crayfish.casino.fragments.IAPFragment;
import ata.crayfish.casino.fragments.LobbyFragment;
import ata.crayfish.casino.fragments.RewardInboxFragment;
import ata.crayfish.casino.fragments.SlotsFragment;

import ata.crayfish.models.CrayfishProduct;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The store, the out-of-chips offers and the reward inbox, from the launcher as a
 * returning player runs them against the stand-in server. Billing answers unpaid, except where a
 * test puts its own paying store in place.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	/** A store that takes payment, for tests only: prices in dollars, each purchase a new token. */
	static final class PayingStore extends BillingStore {
		/**
		 * Tokens that settle was asked to consume, polled from the test thread through waitFor;
		 * the copy-on-write set lets those reads run while settle adds to it.
		 */
		final Set<String> consumed = new CopyOnWriteArraySet<>();
		/**
		 * Purchase counter behind the tokens: the first purchase in a store is token-1, which the
		 * paid-purchase test looks for on both the server and here.
		 */
		private int purchases;

		@Override
		public List<SkuDetails> skuDetails(String skuType, List<String> skus) {
			List<SkuDetails> details = new ArrayList<>();
			for (String sku : skus) {
				// Price comes from the SKU's length alone: a six-character SKU gives 6 % 5 + 1 =
				// 2, so "$2.99", and every price falls between $1.99 and $5.99.
				details.add(new SkuDetails(sku, "$" + (sku.length() % 5 + 1) + ".99"));
			}
			return details;
		}

		@Override
		public BillingResult purchase(Activity activity, SkuDetails product, List<Purchase> purchased) {
			try {
				// One purchase in the PURCHASED state with a single product id and a fresh token,
				// appended to the caller's list before OK is returned.
				JSONObject json = new JSONObject().put("productIds", new JSONArray().put(product.getSku()))
						.put("purchaseToken", "token-" + (++purchases)).put("purchaseState", Purchase.PurchaseState.PURCHASED);
				purchased.add(new Purchase(json.toString(), "signature"));
			} catch (org.json.JSONException e) {
				// JSONObject.put throws only for values such as non-finite numbers, so this is
				// turned into a test failure rather than declared.
				throw new AssertionError(e);
			}
			return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		}

		@Override
		public BillingResult settle(String purchaseToken, boolean consume) {
			// Only consuming settles are recorded; an acknowledge-only call still answers OK but
			// leaves consumed unchanged.
			if (consume) consumed.add(purchaseToken);
			return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		}
	}

	private State server;
	private GameFrames game;

	@Before
	public void setUp() throws Exception {
		// Each test gets a newly started server; its State is kept so tests can seed and inspect
		// accounts under its lock.
		server = StandInServer.start().state();
		synchronized (server) {
			server.dailyWheel = false;
		}
	}

	@After
	public void tearDown() {
		// Only the regen test sets game, so the other tests skip this.
		if (game != null) game.stop();
		BillingStore.install(new BillingStore());
		AppDriver.endApp();
		StandInServer.stop();
	}

	/** The store's product row that shows the chip amount, once the list has laid it out. */
	private static View productRow(MainActivity main, View store, String chips) {
		ListView list = store.findViewById(R.id.lv_iap_items);
		// A one-slot array lets the polling lambda hand back the row it found, since a lambda
		// cannot assign a local variable.
		View[] row = new View[1];
		AppDriver.waitFor(() -> {
			// Drawing a frame on each poll gives the ListView a layout pass before its children
			// are searched.
			JobSupport.drawFrame(main);
			// Scrolls the list down to the product, as the player does.
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				// The amount is matched against Utility.formatDecimal of productBalance, so
				// callers pass it in the formatted form, e.g. "60,000". setSelection runs only
				// when that position is off screen, so a row already visible is not scrolled again
				// on every poll.
				if (item instanceof CrayfishProduct && Utility.formatDecimal(((CrayfishProduct) item).productBalance, false).equals(chips)
						&& (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition())) {
					list.setSelection(i);
				}
			}
			// Only laid-out children are views. A child matches when it has both a price button
			// and a chip label reading the amount, which skips rows lacking either.
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				if (child.findViewById(R.id.btn_price) != null && child.findViewById(R.id.tv_chip_value) != null
						&& text(child, R.id.tv_chip_value).equals(chips)) {
					row[0] = child;
					return true;
				}
			}
			return false;
		}, 10000);
		// The waitFor result is not checked; a row still null after the 10000 limit fails with a
		// dump of the store's view tree.
		if (row[0] == null) {
			StringBuilder sb = new StringBuilder();
			AppDriver.dump(store, "", sb);
			throw new AssertionError("no store row shows " + chips + " chips\n" + sb);
		}
		return row[0];
	}

	@Test
	public void storeListsTheServersProductsAndAnUnpaidPurchaseKeepsTheBalance() {
		Account player = returningPlayer(server, "Shopper", 1);
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		lobby.findViewById(R.id.btn_store).performClick();
		View store = waitForScreen(main, IAPFragment.class, 10000).getView();
		// Every product the server sells, at the billing stand-in's price (it has none).
		for (String chips : new String[] {"20,000", "60,000", "150,000"}) {
			// Each amount must have a row, and "N/A" is what the price button shows for all three.
			assertEquals("N/A", text(productRow(main, store, chips), R.id.btn_price));
		}
		// The no-products placeholder stays hidden while products are listed.
		assertEquals(View.GONE, store.findViewById(R.id.rl_no_iap_item).getVisibility());

		productRow(main, store, "60,000").findViewById(R.id.btn_price).performClick();
		// The purchase ends unpaid, and the app says so.
		assertTrue(AppDriver.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("Unable to complete purchase. No payment was taken"), 5000));
		// The returning player's 100000 is unchanged in the app and on the server, and no purchase
		// token reached the server.
		assertEquals(100000, app().currentUser.bankAccount.balance);
		synchronized (server) {
			assertEquals(100000, player.balance);
			assertTrue(server.usedPurchaseTokens.isEmpty());
		}
		// The store takes another try once the purchase has ended.
		assertTrue(AppDriver.waitFor(() -> {
			productRow(main, store, "20,000").findViewById(R.id.btn_price).performClick();
			return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main) instanceof IAPFragment;
		}, 3000));
	}

	@Test
	public void paidPurchaseFromTheNavBarCreditsTheChipsAndIsConsumed() {
		PayingStore paying = new PayingStore();
		// Installed before the player exists and before launch, so the app's billing goes through
		// the paying store in this test.
		BillingStore.install(paying);
		Account player = returningPlayer(server, "Buyer", 1);
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		// Enters the store through btn_plus_chips rather than btn_store.
		lobby.findViewById(R.id.btn_plus_chips).performClick();
		View store = waitForScreen(main, IAPFragment.class, 10000).getView();

		View row = productRow(main, store, "150,000");
		assertEquals("$2.99", text(row, R.id.btn_price));
		row.findViewById(R.id.btn_price).performClick();

		// 100000 held plus 150000 bought gives 250000; the wait ends when the app shows the
		// credit, and the server record must then agree.
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == 250000, 10000));
		synchronized (server) {
			assertEquals(250000, player.balance);
			assertEquals(215, player.points);
			assertTrue(server.usedPurchaseTokens.contains("token-1"));
		}
		// Consumption is awaited on its own, after the credit, so it is not required to happen
		// before the balance changes.
		assertTrue(AppDriver.waitFor(() -> paying.consumed.contains("token-1"), 5000));
		assertTrue(AppDriver.waitFor(() -> text(lobby, R.id.tv_balance).equals("250,000"), 10000));
	}

	@Test
	public void outOfDiamondsOffersTheQuickPurchaseAndTheWayToTheStore() {
		int now = State.now();
		List<Map<String, Object>> products;
		synchronized (server) {
			// The list under key 1 is copied aside and emptied so the first offer finds no
			// product; the copy goes back later in the test.
			products = new ArrayList<>(server.products.get(1));
			server.products.get(1).clear();
		}
		// A tournament on machine 2, which a level 1 player unlocks for 50 diamonds.
		JobSupport.loginExtra(server, "slot_tournaments", "[{\"slot_machine_id\": 2, \"start_date\": " + (now - 60)
				+ ", \"end_date\": " + (now + 7200) + ", \"title\": \"Deep Cup\", \"description\": \"Deep sea race\","
				+ " \"leaderboard_type\": 2, \"rewards\": [1000]}]");
		// The tournament window opened 60 s before now and closes 7200 s after, so it is running
		// at launch.
		Account player = returningPlayer(server, "Short", 1);
		synchronized (server) {
			// 10 diamonds is short of the 50 the tournament asks, so Buy leads to the
			// quick-purchase offer.
			player.points = 10;
		}
		MainActivity main = launchToLobby();
		Dialog tournament = waitForDialog(SlotTournamentDialog.class, 10000);
		assertEquals("PLAY NOW FOR 50", text(tournament.getWindow().getDecorView(), R.id.btn_message));

		// The store has nothing to offer yet.
		tournament.findViewById(R.id.btn_buy).performClick();
		Dialog empty = waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000);
		assertTrue(AppDriver.waitFor(() -> "Cannot retrieve products from store.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// With no product loaded, the toast appears and the dialog's Buy stays disabled.
		assertFalse(empty.findViewById(R.id.btn_buy).isEnabled());
		empty.findViewById(R.id.btn_exit).performClick();

		// With products, the one with the most diamonds is offered at the store's price.
		synchronized (server) {
			// Restored in the same object the server serves, so the next dialog sees the products
			// again.
			server.products.get(1).addAll(products);
		}
		tournament.findViewById(R.id.btn_buy).performClick();
		Dialog offer = waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000);
		// Buy turns enabled once the products load; its label is "N/A" because no paying store is
		// installed, and 15 is the diamond amount of the product picked.
		assertTrue(AppDriver.waitFor(() -> offer.findViewById(R.id.btn_buy).isEnabled(), 10000));
		assertEquals("N/A", text(offer.getWindow().getDecorView(), R.id.btn_buy));
		assertEquals("15", text(offer.getWindow().getDecorView(), R.id.tv_diamond_value));
		offer.findViewById(R.id.btn_to_store).performClick();
		waitForScreen(main, IAPFragment.class, 10000);
		assertFalse(offer.isShowing());
		synchronized (server) {
			// Moving to the store closes the offer and spends nothing, so the 10 diamonds stay.
			assertEquals(10, player.points);
		}
	}

	@Test
	public void outOfChipsAtTheMachineOffersTheFreeChipRegenThenTheRewardInbox() {
		Account player = returningPlayer(server, "Broke", 3);
		synchronized (server) {
			// 500 chips is below the 1,000 bet reached by one bet-up, so a spin runs short; 0
			// diamonds leaves nothing for the quick purchase.
			player.balance = 500;
			player.points = 0;
			// The freebie started an hour ago with a 400 cap, the amount the regen dialog then
			// offers.
			player.freebieStartTime = State.now() - 3600;
			server.freebieMaxAmount = 400;
			// One uncollected 800-chip reward, which the menu badge counts as "1".
			player.rewardInbox.add(reward(703, "Gift", "A gift", 1, 800L));
		}
		MainActivity main = launchToLobby();
		View menu = main.findViewById(R.id.fl_shell_menu);
		assertTrue(AppDriver.waitFor(() -> text(menu, R.id.tv_num_collect_chips).equals("1"), 20000));
		ListView machines = SlotsJobsTest.openGameLobby(main);
		SlotsJobsTest.tapRow(machines, 0);
		assertTrue(AppDriver.waitFor(() -> JobSupport.shownScreen(main) instanceof SlotsFragment, 20000));
		SlotsFragment slots = (SlotsFragment) JobSupport.shownScreen(main);
		// Stored in the field so tearDown stops it even if an assertion fails.
		game = GameFrames.start(slots);
		View root = slots.getView();
		assertTrue(AppDriver.waitFor(() -> root.findViewById(R.id.pb_loading_indicator).getVisibility() == View.GONE, 20000));
		root.findViewById(R.id.btn_bet_up).performClick();
		// One bet-up from the starting bet shows 1,000, more than the 500 held.
		assertEquals("BET 1,000", text(root, R.id.tv_bet));

		// Declining the purchase (no diamonds to offer) leads to the full regen, which is collected.
		root.findViewById(R.id.btn_spin).performClick();
		waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000).findViewById(R.id.btn_exit).performClick();
		Dialog regen = waitForDialog(OutOfChipsRegenDialog.class, 5000);
		assertEquals("400", text(regen.getWindow().getDecorView(), R.id.tv_regen_amount));
		regen.findViewById(R.id.tv_regen_button).performClick();
		assertFalse(regen.isShowing());
		// 500 held plus the 400 regen gives 900, in the app and on the server.
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == 900, 10000));
		synchronized (server) {
			assertEquals(900, player.balance);
		}

		// Still short: the regen now counts down and takes no tap; the inbox's chips are the way out.
		root.findViewById(R.id.btn_spin).performClick();
		waitForDialog(OutOfChipsQuickPurchaseDialog.class, 5000).findViewById(R.id.btn_exit).performClick();
		Dialog waiting = waitForDialog(OutOfChipsRegenDialog.class, 5000);
		// 900 is still below the 1,000 bet; this time the regen shows its timer.
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.tv_regen_timer).getVisibility());
		waiting.findViewById(R.id.tv_regen_button).performClick();
		// Tapping regen while the timer runs leaves the dialog open.
		assertTrue(waiting.isShowing());
		waiting.findViewById(R.id.btn_collect).performClick();
		waitForScreen(main, RewardInboxFragment.class, 10000);
		assertFalse(waiting.isShowing());
	}

	@Test
	public void rewardInboxCollectsAPayoutIntoTheBalance() {
		Account player = returningPlayer(server, "Winner", 1);
		synchronized (server) {
			// Two uncollected rewards, 2500 and 1200, so the badge must read "2".
			player.rewardInbox.add(reward(701, "Tournament prize", "Second place in Crayfish Cup", 3, 2500L));
			player.rewardInbox.add(reward(702, "Leaderboard prize", "Top winners of the week", 4, 1200L));
		}
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		View menu = main.findViewById(R.id.fl_shell_menu);
		assertTrue(AppDriver.waitFor(() -> text(menu, R.id.tv_num_collect_chips).equals("2"), 20000));
		lobby.findViewById(R.id.btn_menu).performClick();
		menu.findViewById(R.id.btn_menu_collect_chips).performClick();
		View inbox = waitForScreen(main, RewardInboxFragment.class, 10000).getView();

		ListView payouts = inbox.findViewById(R.id.lv_payouts);
		StringBuilder sb = new StringBuilder();
		// The tree is dumped whether or not the wait succeeds, and the dump becomes the failure
		// message.
		boolean ok = AppDriver.waitFor(() -> payouts.getChildCount() >= 1, 10000);
		AppDriver.dump(inbox, "", sb);
		assertTrue(sb.toString(), ok);
		// The first row is the first reward added, 2500 chips.
		View row = payouts.getChildAt(0);
		assertEquals("Tournament prize", text(row, R.id.tv_payout_title));
		row.findViewById(R.id.btn_collect).performClick();
		// Checked straight after the tap, without waiting, so Buy is disabled before any server
		// answer is awaited.
		assertFalse(row.findViewById(R.id.btn_collect).isEnabled());

		// 100000 plus the 2500 prize gives 102500; the second reward stays uncollected.
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == 102500, 10000));
		assertTrue(AppDriver.waitFor(() -> row.findViewById(R.id.tv_collected).getVisibility() == View.VISIBLE, 5000));
		synchronized (server) {
			assertEquals(102500, player.balance);
			assertEquals(Boolean.TRUE, player.rewardInbox.get(0).get("collected"));
			assertEquals(Boolean.FALSE, player.rewardInbox.get(1).get("collected"));
		}
	}

	@Test
	public void friendsChipsAreCollectedAndSentOncePerFriend() {
		Account player = returningPlayer(server, "Pal", 1);
		Account friend;
		synchronized (server) {
			// Friend 650 is registered on the server and linked both ways. The player's chipsFrom
			// holding the friend's id makes the friend's chips collectable.
			friend = new Account(650, "Buddy");
			server.accounts.put(friend.id, friend);
			friend.friends.add(player.id);
			player.friends.add(friend.id);
			player.chipsFrom.add(friend.id);
		}
		MainActivity main = launchToLobby();
		View lobby = waitForScreen(main, LobbyFragment.class, 10000).getView();
		View menu = main.findViewById(R.id.fl_shell_menu);
		lobby.findViewById(R.id.btn_menu).performClick();
		menu.findViewById(R.id.btn_menu_collect_chips).performClick();
		View inbox = waitForScreen(main, RewardInboxFragment.class, 10000).getView();
		inbox.findViewById(R.id.btn_friends).performClick();

		ListView friends = inbox.findViewById(R.id.friends_view).findViewById(R.id.lv_relationships);
		assertTrue(AppDriver.waitFor(() -> friends.getChildCount() == 1, 10000));
		View row = friends.getChildAt(0);
		assertEquals("Buddy", text(row, R.id.tv_username));
		View button = row.findViewById(R.id.btn_relational);
		assertTrue(button.isEnabled());

		// Collecting the friend's chips, then the same button sends chips back.
		button.performClick();
		// 100000 plus the friend's gift gives 101000.
		assertTrue(AppDriver.waitFor(() -> app().currentUser.bankAccount.balance == 101000, 10000));
		// The same button turns enabled again before it sends chips back.
		assertTrue(AppDriver.waitFor(button::isEnabled, 5000));
		button.performClick();
		synchronized (server) {
			// Sending chips leaves the player's own balance at 101000.
			assertEquals(101000, player.balance);
		}
		assertTrue(AppDriver.waitFor(() -> {
			synchronized (server) {
				return friend.chipsFrom.contains(player.id);
			}
		}, 10000));
		// After the send reaches the server, the app runs on for 500 before the button must read
		// disabled, so a late re-enable would still be caught.
		AppDriver.settle(500);
		assertFalse(button.isEnabled());
	}

	private static Map<String, Object> reward(int id, String title, String description, int type, long balance) {
		// The map holds the fields the inbox rows are built from: zero points, the given chips, an
		// award time an hour before now, an empty data map and collected set to false.
		Map<String, Object> reward = new LinkedHashMap<>();
		reward.put("id", id);
		reward.put("title", title);
		reward.put("description", description);
		reward.put("points", 0L);
		reward.put("balance", balance);
		reward.put("award_date", State.now() - 3600);
		reward.put("reward_type", type);
		reward.put("data", new LinkedHashMap<>());
		reward.put("collected", false);
		return reward;
	}
}
