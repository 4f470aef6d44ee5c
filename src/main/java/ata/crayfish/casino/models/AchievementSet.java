/*
 * Holds one achievement definition: its display text, type, sort rank and maximum level, plus
 * per-level maps for rewards, progress requirements, descriptions and client data. Its three
 * lookups answer by level number. The reward lookup tolerates a missing reward map, while the
 * unlock-slot and price lookups read the client-data map directly and need it set.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class AchievementSet extends Model implements Serializable {
	private static final long serialVersionUID = 43;
	
	/**
	 * Values stored in the type field.
	 */
	public static final int ACHIEVEMENT_TYPE_LEVELS = 0;
	public static final int ACHIEVEMENT_TYPE_UNLOCKS = 1;
	public static final int ACHIEVEMENT_TYPE_REWARD = 2;
	
	public int id;
	public String name;
	public String caption;
	public String description;
	public boolean active;
	public int type;
	public int sortRank;
	public int maxLevel;
	public ImmutableMap<Integer, Integer> levelRewards;
	public ImmutableMap<Integer, Long> levelRequirements;
	public ImmutableMap<Integer, String> levelDescriptions;
	public ImmutableMap<Integer, LevelClientData> levelClientData;
	
	/**
	 * Returns null when the reward map is unset or has no entry for the level, so callers must
	 * unbox with care.
	 */
	public Integer getReward(int level) {
		return levelRewards != null ? levelRewards.get(level) : null;
	}
	
	/**
	 * Needs levelClientData to be non-null. Returns null when the level has no client data or its
	 * unlockSlotLevel is unset.
	 */
	public Integer getUnlockSlotLevel(int level) {
		if(levelClientData.containsKey(level)) {
			LevelClientData data = levelClientData.get(level);
			return data.unlockSlotLevel != null ? data.unlockSlotLevel : null;
		}
		
		return null;
	}
	
	/**
	 * Same rules as getUnlockSlotLevel, applied to the purchase price.
	 */
	public Integer getPurchasePrice(int level) {
		if(levelClientData.containsKey(level)) {
			LevelClientData data = levelClientData.get(level);
			return data.purchasePrice != null ? data.purchasePrice : null;
		}
		
		return null;
	}
	
	public static class LevelClientData extends Model implements Serializable {
		private static final long serialVersionUID = 43;
		
		@JsonModel.Optional
		public Integer unlockSlotLevel;
		@JsonModel.Optional
		public Integer purchasePrice;
		@JsonModel.Optional
		public String imageName;
	}
}
