/*
 * Holds the rules and listing data of one slot machine: line and bet limits, unlock achievement,
 * jackpot and community-bonus flags, asset and Android version requirements, display text, and
 * Pandora settings. Most getters return their field unchanged. The exception is
 * getMinRequiredAssetVersion, which reports 0 for ids in forceBundledMachine; its boolean overload
 * can still return the stored value. The class is Serializable with a fixed serialVersionUID.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SlotRuleSet extends Model implements Serializable, ata.crayfish.casino.interfaces.slots.SlotRuleSet {

    /**
     * Fixed so that serialized instances stay readable while the field layout remains compatible;
     * changing it makes earlier serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 43L;

    public int minLines;
    public int maxLines;
    public int defaultBet;
    public int maxBet;
    public int minBet;
    public boolean active;
    public int unlockAchievementId;
    public int unlockAchievementLevel;
    @Deprecated
    public boolean jackpot;
    public int jackpotType;
    public int minRequiredAssetVersion;
    public int assetVersion;
    public boolean communityBonus;
    @JsonModel.Optional
    public int id;
    @JsonModel.Optional
    public int requiredAndroidVersion;
    public boolean pointOperated;
    public String payTableDescription;
    public int sortIndex;
    public boolean comingSoon;
    public String title;
    public boolean bonusReplayable;
    @JsonModel.Optional
    public String introDescription;
    public boolean itemCollect;
    @JsonModel.Optional
    public Map<String, Integer> pandoraModes = new HashMap<String, Integer>();
    @JsonModel.Optional
    public Integer pandoraProgressNeeded;

    // machines whose assets are always bundled with the app
    private static final Set<Integer> forceBundledMachine = new HashSet<Integer>(Arrays.asList(55));

    @Override
    public int getUnlockAchievementId() {
        return unlockAchievementId;
    }

    @Override
    public String getPayTableDescription() {
        return payTableDescription;
    }

    @Override
    public int getMaxBet() {
        return maxBet;
    }

    @Override
    public int getUnlockAchievementLevel() {
        return unlockAchievementLevel;
    }

    @Override
    public int getMinRequiredAssetVersion() {
        // Example: id 55 returns 0 whatever minRequiredAssetVersion holds; any other id returns
        // the stored value.
        if (forceBundledMachine != null && forceBundledMachine.contains(id)) {
            return 0;
        }
        return minRequiredAssetVersion;
    }

    /**
     * Passing true skips the bundled-machine override and returns the stored value; passing false
     * delegates, so for id 55 it returns 0.
     */
    @Override
    public int getMinRequiredAssetVersion(boolean getServerVersion) {
        if(getServerVersion) {
            return this.minRequiredAssetVersion;
        } else {
            return getMinRequiredAssetVersion();
        }
    }

    @Override
    public int getRequiredAndroidVersion() {
        return requiredAndroidVersion;
    }

    @Override
    public int getMinBet() {
        return minBet;
    }

    @Override
    public int getMinLines() {
        return minLines;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public int getDefaultBet() {
        return defaultBet;
    }

    @Override
    public boolean isComingSoon() {
        return comingSoon;
    }

    @Override
    public boolean isBonusReplayable() {
        return bonusReplayable;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Reads the deprecated boolean only; jackpotType is held separately and is not consulted here.
     */
    @Override
    public boolean isJackpot() {
        return jackpot;
    }

    @Override
    public boolean isCommunityBonus() {
        return communityBonus;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isPointOperated() {
        return pointOperated;
    }

    @Override
    public String getIntroDescription() {
        return introDescription;
    }

    @Override
    public int getJackpotType() {
        return jackpotType;
    }

    @Override
    public boolean isItemCollect() {
        return itemCollect;
    }
    
    @Override
    public Map<String, Integer> getPandoraModes() {
        return pandoraModes;
    }

    @Override
    public Integer getPandoraProgressNeeded() {
        return pandoraProgressNeeded;
    }
}
