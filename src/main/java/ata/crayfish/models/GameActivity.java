/*
 * Describes an activity entry identified by type, subtype and id, with optional display data
 * holding a title, subtitle, start time and user details. equals compares only those three
 * identifiers, so createActivity can build a key-only instance that matches a fully loaded one.
 * isActive lets an entry count as live once its start time has passed.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;

import com.google.common.collect.ImmutableList;

public class GameActivity extends Model {
    public static final int USER_ACTIVITY = 3;

    @JsonModel.Optional
    public int source;
    public int activityType;
    public int activitySubType;
    public int activityId;
    /**
     * Compares the source field, not activityType.
     */
    public boolean isType(int type) { return source == type; }

    @JsonModel.Optional
    public ActivityData data;

    /**
     * An entry without data counts as active. Otherwise, its start time is compared with local
     * time rather than server time.
     */
    public boolean isActive() {
        return data == null || data.startTime <= Utility.getLocalTime();
    }

    @Override
    public boolean equals(Object object){
        if (object == null)
            return false;
        if (object == this)
            return true;
        if (!(object instanceof GameActivity))
            return false;

        GameActivity rhs = (GameActivity) object;
        // Ignores source and data, so two entries with the same identifiers are equal even if
        // their content differs.
        return rhs.activityId == this.activityId && rhs.activitySubType == this.activitySubType && rhs.activityType == this.activityType;
    }

    public static GameActivity createActivity(int type, int subType, int id) {
        GameActivity activity = new GameActivity();
        activity.activityType = type;
        activity.activitySubType = subType;
        activity.activityId = id;
        return activity;
    }

    public static class ActivityData extends Model {
        public int source;
        public String subtitle;
        public String title;
        public long startTime;
        public ActivityDetails details;
    }

    public static class ActivityDetails extends Model {
        public ImmutableList<Integer> known_users;
        public ImmutableList<GameUser> users;
    }
}
