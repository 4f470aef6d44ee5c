/*
 * Joins an achievement definition with one user's state for it (level, collected level and
 * progress) into one object that sorts by the definition's sort rank.
 */
package ata.crayfish.casino.models;

import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableMap;

public class RewardAchievement implements Comparable<RewardAchievement> {
	public int id;
	public String name;
	public String caption;
	public String description;
	public boolean active;
	public ImmutableMap<Integer, Integer> levelRewards;
	public ImmutableMap<Integer, Long> levelRequirements;
	public ImmutableMap<Integer, String> levelDescriptions;
	public ImmutableMap<Integer, AchievementSet.LevelClientData> levelClientData;
	public int sortRank;
	public int maxLevel;
	public int minRequiredAssetVersion;
	
	public int level;
	public int collectedLevel;
	public long progress;
	
	/**
	 * With a null userSet, level, collectedLevel and progress all stay 0. With a null set, the
	 * definition fields keep their defaults. The level maps are the same references held by set,
	 * not copies. minRequiredAssetVersion is not assigned here.
	 */
	public RewardAchievement(AchievementSet set, UserAchievement userSet) {
		if(userSet != null) {
			this.level = userSet.level;
			this.collectedLevel = userSet.collectedLevel;
			this.progress = userSet.progress;
		} else {
			this.collectedLevel = 0;
			this.progress = 0;
		}
		
		if(set != null) {
			this.id = set.id;
			this.name = set.name;
			this.caption = set.caption;
			this.description = set.description;
			this.active = set.active;
			this.levelRewards = set.levelRewards;
			this.levelRequirements = set.levelRequirements;
			this.levelDescriptions = set.levelDescriptions;
			this.levelClientData = set.levelClientData;
			this.sortRank = set.sortRank;
			this.maxLevel = set.maxLevel;
		}
	}
	
	/**
	 * Ascending by sortRank: rank 3 compared with rank 5 gives -1, and equal ranks give 0,
	 * whatever the ids.
	 */
	@Override
	public int compareTo(RewardAchievement another) {
		if(this.sortRank < another.sortRank)
			return -1;
		else if(this.sortRank > another.sortRank)
			return 1;
		else
			return 0;
	}
}
