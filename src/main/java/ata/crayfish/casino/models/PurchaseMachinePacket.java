package ata.crayfish.casino.models;

import ata.core.meta.Model;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;

/**
 * Result of buying a slot machine: the user achievements it changed, including the unlock.
 */
public class PurchaseMachinePacket extends Model {
	public ImmutableList<UserAchievement> userAchievements;
}
