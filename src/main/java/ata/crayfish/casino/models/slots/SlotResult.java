/*
 * Holds the outcome of one slot spin: win amounts and type, reels, per-line wins, free spins,
 * tournament and leaderboard info, jackpot, bonus game, Pandora and item progress, achievements
 * and the bank account. loadFromJSON lets the base load fill the mapped fields. It then turns the
 * raw winResults array into WinLine objects and reads user_achievements into a list. Both steps
 * run inside one try, so a JSON shape error in either becomes a ModelException.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.models.BankAccount;
import ata.crayfish.models.UserAchievement;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotResult extends Model {

    public static final int NO_WIN = 0;
    public static final int STANDARD_WIN = 1;
    public static final int BIG_WIN = 2;
    public static final int JACKPOT_WIN = 3;
    public static final int POINTS_JACKPOT_WIN = 4;
    public static final int SCALED_JACKPOT_WIN = 5;

    /**
     * Integer codes for pandoraMode. Because the constants are static, they are reached as
     * SlotResult.PandoraMode.WILD without any instance.
     */
    public final class PandoraMode {
        public static final int NONE = 0;
        public static final int WILD = 1;
        public static final int MULTIPLIER = 2;
    }

    public long winAmount;
    public long winPointsAmount;
    public String winType;
    @JsonModel.NotJson
    public ArrayList<WinLine> winLines;
    public ImmutableList<String> reels;

    @JsonModel.NotJson
    public boolean usedWild;

    /**
     * Raw win data: each entry is [lineId, [[int, int], ...]], where lineId may be the string
     * "null".
     */
    public JSONArray winResults;
    @JsonModel.Optional
    public int nextLevelAmount;
    @JsonModel.Optional
    public int freeSpins;
    @JsonModel.Optional
    public int freeSpinsWinningsTotal;

    @JsonModel.Optional
    public UserLeaderboardInfo tournamentInfo;
    @JsonModel.Optional
    public ImmutableList<UserLeaderboardInfo> leaderboardInfo;
    @JsonModel.Optional
    public String bonusGame;
    @JsonModel.Optional
    public Jackpot jackpot;
    @JsonModel.Optional
    public ShareReward shareReward;
    @JsonModel.Optional
    public SlotGameUpdate slotGameUpdate;
    public List<UserAchievement> userAchievements;

    @JsonModel.Optional
    public Long pandoraWinAmount;
    @JsonModel.Optional
    public Integer pandoraMultiplier;
    @JsonModel.Optional
    public Integer pandoraMode;
    @JsonModel.Optional
    public Long pandoraProgress;
    @JsonModel.Optional
    public Integer happyPeriodMultiplier;
    /** On an item-collect machine: the items in the bar after this spin, and what a full bar paid. */
    @JsonModel.Optional
    public Integer itemProgress;
    @JsonModel.Optional
    public Long itemReward;

    public BankAccount bankAccount;

    @JsonModel.NotJson
    public Integer biggestWinTile;

    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj)
            throws ModelException {
        super.loadFromJSON(jsonObj);

        // convert the win result JSONArrays into a list of win lines
        winLines = new ArrayList<WinLine>();
        try {
            // Requires winResults to have been set by the base load, since length() is called on
            // it directly.
            for(int i = 0; i < winResults.length(); i++) {
                JSONArray pair = winResults.getJSONArray(i);
                WinLine winLine = new WinLine();
                winLine.anims = new ArrayList<>();
                // a "null" line id is stored as -1
                if("null".equals(pair.getString(0))) {
                    winLine.lineId = -1;
                } else {
                    winLine.lineId = pair.getInt(0);
                }
                // Example: the entry [3, [[0,1],[1,1],[2,1]]] gives lineId 3 with Pair(0,1),
                // Pair(1,1) and Pair(2,1), in array order.
                for(int n = 0; n < pair.getJSONArray(1).length(); n++) {
                    JSONArray tilePair = pair.getJSONArray(1).getJSONArray(n);
                    winLine.getAnims().add(new Pair<Integer, Integer>(tilePair.getInt(0), tilePair.getInt(1)));
                }

                winLines.add(winLine);
            }
            
            // isNull is true both for a missing key and for JSON null, so either leaves
            // userAchievements null; any other value must be an array.
            if (!jsonObj.isNull("user_achievements")) {
                userAchievements = JSONObjects.buildList(jsonObj.getJSONArray("user_achievements"), 
                                                        UserAchievement.class);
            } else {
                userAchievements = null;
            }
            
        } catch (JSONException e) {
            // A malformed entry anywhere aborts the load, and winLines may then hold only the
            // entries parsed before it.
            throw new ModelException("Unable to read result", e);
        }
    }
}
