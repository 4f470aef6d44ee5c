package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * The user's progress in one achievement set (id is the set's id). A level above collectedLevel
 * can be collected.
 */
public class UserAchievement extends Model {
    public int id;
    public int level;
    public int collectedLevel;
    public long progress;
}
