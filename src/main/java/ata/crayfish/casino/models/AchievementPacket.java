package ata.crayfish.casino.models;

import ata.core.meta.Model;

/**
 * Result of collecting an achievement reward. The balance comes back through the bank hook, so no
 * field is read here.
 */
public class AchievementPacket extends Model {
}
