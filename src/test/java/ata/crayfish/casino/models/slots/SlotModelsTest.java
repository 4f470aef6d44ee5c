package ata.crayfish.casino.models.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.interfaces.slots.BowlingConfig.BowlingAudio;
import ata.crayfish.casino.models.WheelGameUpdate;
import ata.crayfish.casino.utility.CrayfishUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The slot game's models: machine and bonus-game configs as the media host serves them, the spin
 * result with its win lines, the bonus game data and the daily wheel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlotModelsTest {

	private static JSONObject media(String path) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/media/machines", path)), StandardCharsets.UTF_8));
	}

	@Test
	public void slotMachineConfigLoadsAndFillsAudioDefaults() throws Exception {
		JSONObject json = media("slot_machine_1/slot_machine_1.json");
		SlotMachineConfig config = Model.create(SlotMachineConfig.class, json);

		assertEquals(1, config.getId());
		assertEquals("lucky_crayfish/tile3_win", config.getTileAnimations().get(3));
		assertEquals("lucky_crayfish.pack", config.getAnimationFiles().getPack());
		assertEquals(Integer.valueOf(1), config.getAudio().getMachineNumber());
		assertEquals(SlotMachineConfig.DEFAULT_SPIN_LOCK_LAST_SOUND, config.getAudio().getSpinLock(4));
		assertEquals(SlotMachineConfig.DEFAULT_BIG_WIN_SOUND, config.getAudio().getBigWin());

		json.remove("audio");
		json.remove("long_tiles");
		SlotMachineConfig bare = Model.create(SlotMachineConfig.class, json);
		assertEquals(SlotMachineConfig.DEFAULT_SPIN_SOUND, bare.getAudio().getSpinEvent());
		assertNull(bare.getAudio().getMachineNumber());
		assertTrue(bare.getLongTiles().isEmpty());

		json.remove("animation_files");
		try {
			Model.create(SlotMachineConfig.class, json);
			fail();
		} catch (ModelException expected) {
		}
	}

	@Test
	public void eachBonusGameConfigLoads() throws Exception {
		JSONObject pick = media("slot_machine_1/bonus_game_1.json");

		MultipleChoiceConfig multiple = Model.create(MultipleChoiceConfig.class, pick);
		assertEquals("Fish", multiple.getChoiceTypeName());
		assertEquals("You won the bonus game!", multiple.getModal().getEndBodyText());
		assertEquals(4, multiple.getSpecialPrizes().size());

		FishingConfig fishing = Model.create(FishingConfig.class, pick);
		assertEquals(3, fishing.getPickChoices().getTiles().size());
		assertEquals(360, fishing.getTiles().get(1).getEndX());
		assertEquals(160, fishing.getBackgroundAnimations().get(0).getxPos());

		BowlingConfig bowling = Model.create(BowlingConfig.class, pick);
		BowlingAudio audio = bowling.getAudio();
		assertEquals("BowlingSwing", audio.getSwing());
		assertEquals("GeneralLevelUp", audio.getEndModal());
		assertNotNull(bowling.getBallConfig().getRollAnimation());

		YesNoConfig yesNo = Model.create(YesNoConfig.class, media("slot_machine_2/bonus_game_2.json"));
		assertEquals(2, yesNo.acceptBoxes.size());
		assertEquals(Integer.valueOf(-160), yesNo.acceptBoxes.get(0).getFinalY());
		assertEquals("Yes or no?", yesNo.secondSequence.getMessages().get(0));
		assertNotNull(yesNo.tiles.get(1).getSelectAnimation().getName());

		pick.getJSONObject("audio").put("end_modal", JSONObject.NULL);
		assertEquals(BaseBonusGameConfig.DEFAULT_END_MODAL_SOUND,
				Model.create(MultipleChoiceConfig.class, pick).getAudio().getEndModal());
	}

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

	@Test
	public void wheelUpdateLoadsWithAndWithoutItsOptionalParts() throws Exception {
		WheelGameUpdate full = Model.create(WheelGameUpdate.class, new JSONObject("{\"id\": 5, \"state\": 1,"
				+ " \"state_string\": \"SPIN!\", \"state_value\": 20, \"round_type\": 2, \"choices_type\": 2, \"total_rounds\": 3,"
				+ " \"choices\": {\"11\": {\"win_amount\": 100, \"specials\": []}},"
				+ " \"selected_choices\": {\"1\": [{\"choice_id\": 11, \"choice\": {\"win_amount\": 100, \"specials\": []}}]},"
				+ " \"results\": [{\"choice_id\": 11, \"choice\": null}]}"));
		assertEquals(5, full.id);
		assertEquals(Integer.valueOf(20), full.stateValue);
		assertEquals(100, full.choices.getJSONObject("11").getInt("win_amount"));
		assertEquals(11, full.selectedChoices.getJSONArray("1").getJSONObject(0).getInt("choice_id"));
		assertTrue(full.results.getJSONObject(0).isNull("choice"));

		WheelGameUpdate bare = Model.create(WheelGameUpdate.class, new JSONObject("{\"id\": 6, \"state\": 3}"));
		assertEquals(3, bare.state);
		assertNull(bare.stateString);
		assertNull(bare.totalRounds);
		assertNull(bare.choices);
		assertNull(bare.results);
	}
}
