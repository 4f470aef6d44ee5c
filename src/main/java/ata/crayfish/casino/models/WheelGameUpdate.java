package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.models.slots.BonusGameData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State of the daily bonus wheel. The choices, the selected choices and the results are kept as
 * raw JSON; WheelFragment reads them into BonusGameChoice objects.
 */
public class WheelGameUpdate extends Model {
	public int id;
	public int state;
	@JsonModel.Optional
	public String stateString;
	@JsonModel.Optional
	public Integer stateValue;
	@JsonModel.Optional
	public Integer roundType;
	@JsonModel.Optional
	public Integer totalRounds;
	@JsonModel.Optional
	public Integer choicesType;
	@JsonModel.Optional
	public JSONObject choices;
	@JsonModel.Optional
	public JSONObject selectedChoices;
	@JsonModel.Optional
	public JSONArray results;

	/**
	 * One segment of the wheel: its chip prize and its specials (a bomb, or an item).
	 */
	public static class BonusGameChoice implements WheelGameChoice {
		public int choiceId;
		public long winAmount;
		public List<BonusGameData.BonusGameChoiceSpecialImpl> specials;

		@Override
		public int getChoiceId() {
			return choiceId;
		}

		@Override
		public long getWinAmount() {
			return winAmount;
		}

		@Override
		public List<BonusGameData.BonusGameChoiceSpecialImpl> getSpecials() {
			return specials;
		}
	}
}
