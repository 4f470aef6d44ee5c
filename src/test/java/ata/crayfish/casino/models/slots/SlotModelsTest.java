package ata.crayfish.casino.models.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.utility.CrayfishUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The slot game's models: the spin result with its win lines and the bonus game data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlotModelsTest {

	@Test
	public void spinResultBuildsWinLines() throws Exception {
		JSONObject json = new JSONObject("{\"win_amount\": 300, \"win_points_amount\": 0, \"win_type\": \"standard\","
				+ " \"reels\": [\"1,2,3\", \"4,5,6\"], \"win_results\": [[3, [[0, 2], [1, 2]]], [\"null\", [[4, 0]]]],"
				+ " \"user_achievements\": [{\"id\": 1, \"level\": 2, \"collected_level\": 1, \"progress\": 4100}],"
				+ " \"bank_account\": {\"balance\": 1300, \"points\": 5}, \"jackpot\": {\"value\": 90000, \"rate\": 3},"
				+ " \"free_spins\": 2}");

		SlotResult result = Model.create(SlotResult.class, json);

		assertEquals(300, result.winAmount);
		assertEquals(2, result.winLines.size());
		assertEquals(3, result.winLines.get(0).getLineId());
		assertEquals(Integer.valueOf(1), result.winLines.get(0).getAnims().get(1).first);
		assertEquals(Integer.valueOf(2), result.winLines.get(0).getAnims().get(1).second);
		assertEquals(-1, result.winLines.get(1).getLineId());
		assertEquals(1, result.userAchievements.get(0).collectedLevel);
		assertEquals(1300, result.bankAccount.balance);
		assertEquals(90000, result.jackpot.value);
		assertEquals(2, result.freeSpins);
		assertNull(result.bonusGame);
		assertNull(result.pandoraMode);

		json.put("user_achievements", JSONObject.NULL);
		assertNull(Model.create(SlotResult.class, json).userAchievements);

		json.put("win_results", new org.json.JSONArray("[[1, [[0]]]]"));
		try {
			Model.create(SlotResult.class, json);
			fail();
		} catch (ModelException expected) {
		}
	}

	@Test
	public void bonusGameDataSurvivesTheEncodedCache() throws Exception {
		JSONObject json = new JSONObject("{\"id\": 44, \"bonus_game_type\": 2, \"num_choices\": {\"1\": 3, \"2\": 1},"
				+ " \"multiplier\": 10, \"replay_cost\": 50, \"choices\": {\"1\": {\"7\": {\"specials\": [],"
				+ " \"win_amount\": 500}, \"8\": {\"specials\": [{\"type\": 4, \"value\": 0}], \"win_amount\": 0}},"
				+ " \"2\": {\"9\": {\"specials\": [{\"type\": 2, \"value\": 3}], \"win_amount\": 100}}}}");

		BonusGameData data = Model.create(BonusGameData.class, json);
		assertEquals(Integer.valueOf(3), data.getNumChoices().get(1));
		assertEquals(500, data.getChoices(1).get(7).getWinAmount());
		assertEquals(4, data.getChoices(1).get(8).getSpecials().get(0).getType());
		assertEquals(3, data.getChoices(2).get(9).getSpecials().get(0).getValue());

		// SlotsFragment caches an unfinished bonus game with encode; MainActivity reads it back.
		BonusGameData back = CrayfishUtility.decode(CrayfishUtility.encode(data), BonusGameData.class);
		assertNotNull(back);
		assertEquals(44, back.getId());
		assertEquals(100, back.getChoices(2).get(9).getWinAmount());
	}
}
