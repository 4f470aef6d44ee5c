/*
 * Checks that ATAApplication.setupTechTree builds a TechTree whose sections match
 * res/raw/techtree.json, counted section by section and spot-checked by id. It also checks that
 * TechTree.update merges a login packet with a newer version, skips one with the same version, and
 * saves the result to a techtree-<app version> file in the cache directory. A later setupTechTree
 * call reads that file back. The raw JSON is read straight from the source tree, so the expected
 * values come from the file itself.
 */
package ata.crayfish.casino.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ata.core.ATAApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tech tree as the application loads it: from res/raw/techtree, from its serialized cache, and
 * updated by the login packet's new_* sections.
 */
@RunWith(RobolectricTestRunner.class)
public class TechTreeTest {

	private ATAApplication app;
	private File cacheFile;

	@Before
	public void setUp() {
		app = (ATAApplication) RuntimeEnvironment.getApplication();
		// This name is distinct from the techtree-<app version> file that update writes.
		cacheFile = new File(app.getCacheDir(), "techtree-test");
	}

	@Test
	public void loadsBundledTreeFromRawResource() throws Exception {
		// The path is relative to the directory the test runs in.
		JSONObject raw = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/techtree.json")), "UTF-8"));
		TechTree tree = (TechTree) app.setupTechTree(app.getResources(), cacheFile, "1");

		assertEquals(raw.getString("version"), tree.getVersion());
		assertEquals(raw.getJSONObject("items").length(), tree.getItems().size());
		assertEquals(raw.getJSONObject("bet_levels").length(), tree.getBetLevels().size());
		assertEquals(raw.getJSONObject("slot_rule_sets").length(), tree.getSlotRuleSets().size());
		assertEquals(raw.getJSONObject("slot_pay_tables").length(), tree.getSlotPayTables().size());
		assertEquals(raw.getJSONObject("poker_rule_sets").length(), tree.getPokerRuleSets().size());
		assertEquals(raw.getJSONObject("blackjack_rule_sets").length(), tree.getBlackjackRuleSets().size());
		// Spot checks by key: bet level "2" against getBetLevel(2), and item "1" for its name and
		// balance gift.
		JSONObject bet = raw.getJSONObject("bet_levels").getJSONObject("2");
		assertEquals(bet.getInt("bet_amount"), tree.getBetLevel(2).betAmount);
		JSONObject item = raw.getJSONObject("items").getJSONObject("1");
		assertEquals(item.getString("name"), tree.getItem(1).name);
		assertEquals(item.getLong("balance_gift"), tree.getItem(1).getBalanceGift());
	}

	@Test
	public void loginUpdateMergesNewerSectionsAndIsCachedForTheNextStart() throws Exception {
		TechTree t = (TechTree) app.setupTechTree(app.getResources(), cacheFile, "1");
		// The version is a numeric string; a tree at "7" gives next 8, so the packet counts as
		// newer.
		int next = Integer.parseInt(t.getVersion()) + 1;
		int levels = t.getBetLevels().size();
		BetLevel kept = t.getBetLevels().get(0);
		// The bet level is keyed 9001 with an inner id of 0; the later check that
		// getBetLevel(9001).id is 9001 requires the key to supply the id.
		JSONObject packet = new JSONObject("{\"version\": " + next + ", \"new_bet_amounts\": {\"9001\": {\"id\": 0,"
				+ " \"bet_amount\": 5000, \"unlock_achievement_id\": 1, \"unlock_achievement_level\": 4}}, \"new_items\": {}}");

		t.update(packet);

		assertEquals(String.valueOf(next), t.getVersion());
		assertTrue(t.wasTechTreeUpdated());
		assertEquals(levels + 1, t.getBetLevels().size());
		assertEquals(9001, t.getBetLevel(9001).id);
		// An existing level missing from the packet keeps its bet amount after the merge.
		assertEquals(kept.betAmount, t.getBetLevel(kept.id).betAmount);

		// Same version number, now trying to set kept's amount to 1; the skipped update must leave
		// it unchanged and clear wasTechTreeUpdated.
		packet.put("new_bet_amounts", new JSONObject("{\"" + kept.id + "\": {\"id\": 0, \"bet_amount\": 1,"
				+ " \"unlock_achievement_id\": 1, \"unlock_achievement_level\": 1}}"));
		t.update(packet);
		assertFalse("same version is skipped", t.wasTechTreeUpdated());
		assertEquals(kept.betAmount, t.getBetLevel(kept.id).betAmount);

		// update saved the newer tree; the next start reads it back from the cache file.
		File saved = new File(app.getCacheDir(), "techtree-" + ata.core.util.Utility.getAppVersion());
		assertTrue(saved.exists());
		TechTree cached = (TechTree) app.setupTechTree(app.getResources(), saved, "1");
		// A separate instance built from the saved file, holding the newer version and level 9001.
		assertNotSame(t, cached);
		assertEquals(String.valueOf(next), cached.getVersion());
		assertEquals(5000, cached.getBetLevel(9001).betAmount);
		assertEquals(t.getItems().size(), cached.getItems().size());
		// An id with no item gives null rather than an exception.
		assertNull(cached.getItem(99999));
	}
}
