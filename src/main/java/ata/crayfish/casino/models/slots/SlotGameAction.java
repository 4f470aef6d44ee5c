package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.GameUser;

import com.google.common.collect.ImmutableList;

/**
 * One thing that happened in a slot room: a player sat down or left, the room's community bonus
 * paid out, a happy hour started, or the room's leaderboard changed.
 */
public class SlotGameAction extends GameAction {
    public static final int USER_JOINED = 1;
    public static final int USER_LEFT = 2;
    public static final int COMMUNITY_BONUS = 4;
    public static final int HAPPY_HOUR = 5;
    public static final int LEADERBOARD = 6;

    public int type;
    @JsonModel.Optional
    public GameUser user;
    @JsonModel.Optional
    public int userId;
    @JsonModel.Optional
    public long winAmount;
    @JsonModel.Optional
    public HappyPeriod happyPeriod;
    /** The leaderboard: its players in order, with their ranks and winnings. */
    @JsonModel.Optional
    public ImmutableList<GameUser> users;
    @JsonModel.Optional
    public ImmutableList<Integer> ranks;
    @JsonModel.Optional
    public ImmutableList<Long> values;
}
