/*
 * Part of the stand-in game server (see StandInServer): slot spins and slot bonus games. Reels are
 * drawn at random from the machine's tiles (its bundle config's number_of_tiles and bonus_tile);
 * a line pays when it starts with 3 or more equal tiles: the line bet times the machine's pay
 * table entry for that tile (the tech tree's slot_pay_tables payout_03..05 for the machine) where
 * it has a pay table, else 5, 20 and 100 times.
 * A reel is sent as its tiles from top to bottom joined by commas, such as "3,0,7".
 */
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Slots {
	static final int REELS = 5;
	static final int ROWS = 3;
	/** Line i runs along this row: the middle, the top, then the bottom row. */
	private static final int[] LINE_ROWS = {1, 0, 2};
	private static final int[] DEFAULT_PAYS = {5, 20, 100};

	static final class Spin {
		final List<String> reels = new ArrayList<>();
		final List<Object> winResults = new ArrayList<>();
		long win;
		int bonusTiles;
	}

	private Slots() {
	}

	/**
	 * @param payTable tile -> {x3, x4, x5}, or null for the default pays
	 */
	static Spin spin(Random random, JsonObject config, Map<Integer, long[]> payTable, long bet, int lines) {
		int tiles = config != null && config.has("number_of_tiles") ? config.get("number_of_tiles").getAsInt() : 8;
		int bonusTile = config != null && config.has("bonus_tile") ? config.get("bonus_tile").getAsInt() : -1;
		int[][] grid = new int[REELS][ROWS];
		Spin spin = new Spin();
		for (int reel = 0; reel < REELS; reel++) {
			StringBuilder text = new StringBuilder();
			boolean bonus = false;
			for (int row = 0; row < ROWS; row++) {
				grid[reel][row] = random.nextInt(Math.max(1, tiles));
				bonus |= grid[reel][row] == bonusTile;
				text.append(row == 0 ? "" : ",").append(grid[reel][row]);
			}
			spin.reels.add(text.toString());
			spin.bonusTiles += bonus ? 1 : 0;
		}
		int played = Math.min(lines, LINE_ROWS.length);
		long lineBet = Math.max(1, bet / Math.max(1, lines));
		for (int line = 0; line < played; line++) {
			int row = LINE_ROWS[line];
			int tile = grid[0][row];
			int count = 1;
			while (count < REELS && grid[count][row] == tile) {
				count++;
			}
			if (count < 3 || tile == bonusTile) {
				continue;
			}
			long multiplier = DEFAULT_PAYS[count - 3];
			if (payTable != null) {
				long[] pays = payTable.get(tile);
				multiplier = pays == null ? 0 : pays[count - 3];
			}
			if (multiplier == 0) {
				continue;
			}
			spin.win += lineBet * multiplier;
			List<Object> anims = new ArrayList<>();
			for (int reel = 0; reel < count; reel++) {
				anims.add(Json.arr(reel, row));
			}
			spin.winResults.add(Json.arr(line, anims));
		}
		return spin;
	}

	/**
	 * A pick-one bonus game (BonusGameData keys) of five hidden chip prizes. Its type is drawn from
	 * those the machine's bonus config (bonus_game_<id>.json of its bundle) holds the settings of:
	 * multiple choice (1) always, fishing (2) with "pick_choices", yes/no (3) with
	 * "accept_boxes", bowling (4) with "ball_config".
	 */
	static Map<String, Object> bonusGame(State state, int id, int machineId, long replayCost) {
		JsonObject config = bonusConfig(state, machineId);
		List<Integer> types = new ArrayList<>();
		types.add(1);
		String[] keys = {"pick_choices", "accept_boxes", "ball_config"};
		for (int i = 0; i < keys.length; i++) {
			if (config != null && config.has(keys[i])) {
				types.add(i + 2);
			}
		}
		int type = types.get(state.random.nextInt(types.size()));
		Map<String, Object> choices = Json.obj();
		for (int choice = 1; choice <= 5; choice++) {
			choices.put(String.valueOf(choice), Json.obj("specials", Json.arr(),
					"win_amount", 500L * (1 + state.random.nextInt(10))));
		}
		return Json.obj("id", id, "bonus_game_type", type, "num_choices", Json.obj("1", 1),
				"multiplier", 1L, "replay_cost", replayCost, "choices", Json.obj("1", choices));
	}

	private static JsonObject bonusConfig(State state, int machineId) {
		File file = new File(state.mediaDir, "machines/slot_machine_" + machineId + "/bonus_game_" + machineId + ".json");
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * The sum of the chosen prizes times the multiplier; with no choices (a lost bonus game) the
	 * best prize.
	 */
	@SuppressWarnings("unchecked")
	static long bonusWin(Map<String, Object> bonus, List<String> choiceIds) {
		Map<String, Object> levels = (Map<String, Object>) bonus.get("choices");
		long best = 0;
		long sum = 0;
		for (Object level : levels.values()) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) level).entrySet()) {
				long win = ((Number) ((Map<String, Object>) e.getValue()).get("win_amount")).longValue();
				best = Math.max(best, win);
				if (choiceIds != null && choiceIds.contains(e.getKey())) {
					sum += win;
				}
			}
		}
		long multiplier = ((Number) bonus.get("multiplier")).longValue();
		return (choiceIds == null ? best : sum) * multiplier;
	}

	/**
	 * On an item-collect machine (tech tree item_collect) each spin puts one of the machine's items
	 * (bundle config item_id) in the player's bar of item_max_collect slots: item_progress is the
	 * count after the spin. The spin that fills the bar pays the items' tech-tree cost as
	 * item_reward and empties the bar. Other machines add nothing.
	 */
	static Map<String, Object> collectItem(State state, Account a, int machineId, JsonObject config) {
		JsonObject rules = state.slotRuleSet(machineId);
		int max = config != null && config.has("item_max_collect") ? config.get("item_max_collect").getAsInt() : 0;
		if (rules == null || !rules.has("item_collect") || !rules.get("item_collect").getAsBoolean() || max <= 0) {
			return Json.obj();
		}
		int progress = a.itemProgress.getOrDefault(machineId, 0) + 1;
		if (progress < max) {
			a.itemProgress.put(machineId, progress);
			return Json.obj("item_progress", progress);
		}
		a.itemProgress.remove(machineId);
		JsonObject items = state.techTree().getAsJsonObject("items");
		String itemId = config.has("item_id") ? config.get("item_id").getAsString() : "";
		long cost = items != null && items.has(itemId) ? items.getAsJsonObject(itemId).get("cost").getAsLong() : 0;
		a.balance += cost * progress;
		return Json.obj("item_progress", progress, "item_reward", cost * progress);
	}
}
