package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * Result of a store or bundle purchase. bonusGame, when present, is an encoded BonusGameData.
 */
public class PurchaseResult extends Model {
	@JsonModel.Optional
	public String bonusGame;
	@JsonModel.Optional
	public HappyPeriod happyPeriod;
	@JsonModel.Optional
	public long maxBonus;
}
