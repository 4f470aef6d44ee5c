/*
 * Describes one slot machine's presentation: bonus tile, spritesheet, tile animations, tile and
 * line counts, animation files, sounds, long tiles and item-collect settings. After the base load,
 * loadFromJSON makes sure audio and longTiles are non-null by putting in a default AudioBundle and
 * an empty list. AudioBundle does the same for its own sound names. As a result, a config with no
 * audio section still yields the default sounds. AnimationBundle is a plain holder with no
 * defaults.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONObject;

public class SlotMachineConfig extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig {
    
    /**
     * Default sound names for AudioBundle; they serve as its field initializers and are restored
     * by its loadFromJSON when a load leaves a name null. communityBonus and diamondSpinStart
     * share one value.
     */
    public static final String DEFAULT_SPIN_SOUND = "ArmSequence";
    public static final String DEFAULT_BONUS_TILE_SOUND = "BonusTileRamp";
    public static final String DEFAULT_SPIN_LOCK_SOUND = "SpinLock4";
    public static final String DEFAULT_SPIN_LOCK_LAST_SOUND = "SpinLockLast";
    public static final String DEFAULT_BONUS_NOTIFY_START_SOUND = "BonusNotifyStart";
    public static final String DEFAULT_COMMUNITY_BONUS_SOUND = "CommunityBonus";
    public static final String DEFAULT_DIAMOND_SPIN_START_SOUND = "CommunityBonus";
    public static final String DEFAULT_DIAMOND_SPIN_RUN_SOUND = "CoinSplash";
    public static final String DEFAULT_SPIN_BUTTON_SOUND = "SpinButtonMouseDown";
    public static final String DEFAULT_BET_BUTTON_SOUND = "InsertCoin";
    public static final String DEFAULT_BIG_WIN_SOUND = "CoinsWin3.1";

    public static final boolean LOCAL_MACHINE_ASSETS = false;
    public static final boolean LOCAL_MACHINE_CONFIG = false;

    public int id;
    public int bonusTile;
    public String spritesheet;
    public ImmutableMap<Integer, String> tileAnimations;
    public int numberOfTiles;
    public int maxLinesSupported;
    public AnimationBundle animationFiles;

    @JsonModel.Optional
    public AudioBundle audio;

    /**
     * These optional fields are package-private, unlike the rest, so code outside the package
     * reaches them only through the getters.
     */
    @JsonModel.Optional
    ImmutableList<Integer> longTiles;

    @JsonModel.Optional
    String itemName;

    /**
     * No fallback is applied to itemName, itemId or itemMaxCollect; loadFromJSON supplies one only
     * for audio and longTiles.
     */
    @JsonModel.Optional
    int itemId;

    @JsonModel.Optional
    int itemMaxCollect;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getBonusTile() {
        return bonusTile;
    }

    @Override
    public String getSpritesheet() {
        return spritesheet;
    }

    @Override
    public ImmutableMap<Integer, String> getTileAnimations() {
        return tileAnimations;
    }

    @Override
    public int getNumberOfTiles() {
        return numberOfTiles;
    }

    @Override
    public int getMaxLinesSupported() {
        return maxLinesSupported;
    }

    @Override
    public AnimationBundle getAnimationFiles() {
        return animationFiles;
    }

    /**
     * Non-null after a load, because loadFromJSON supplies a default bundle; on a freshly
     * constructed object that has not been loaded it is null.
     */
    @Override
    public AudioBundle getAudio() {
        return audio;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public int getItemMaxCollect() {
        return itemMaxCollect;
    }

    @Override
    public String getItemName() {
        return itemName;
    }

    /**
     * Empty rather than null after a load.
     */
    @Override
    public ImmutableList<Integer> getLongTiles() {
        return longTiles;
    }

    /**
     * The fallbacks go in after the base load so callers can use audio and longTiles without null
     * checks. An AudioBundle created here never runs its own loadFromJSON, so it relies on its
     * field initializers, which leave tileEvents, machineNumber and crowd null.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj)
            throws ModelException {
        super.loadFromJSON(jsonObj);

        if(audio == null) {
            audio = new AudioBundle();
        }

        if(longTiles == null) {
            longTiles = ImmutableList.of();
        }
    }

    /**
     * Sound names and audio settings for one machine. Every String field starts at its default and
     * loadFromJSON restores any left null; tileEvents, machineNumber, crowd and spinStopParameter
     * have no fallback.
     */
    public static class AudioBundle extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig.AudioBundle {
        public String spinEvent = DEFAULT_SPIN_SOUND;
        public String bonusTileRamp = DEFAULT_BONUS_TILE_SOUND;

        /**
         * The default holds five lock sounds: DEFAULT_SPIN_LOCK_SOUND at indexes 0 to 3 and
         * DEFAULT_SPIN_LOCK_LAST_SOUND at index 4.
         */
        @JsonModel.Optional
        public ImmutableList<String> spinLocks = new ImmutableList.Builder<String>().add(DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_LAST_SOUND).build();

        @JsonModel.Optional
        public ImmutableMap<Integer, String> tileEvents;

        @JsonModel.Optional
        public Integer machineNumber;

        @JsonModel.Optional
        public Integer crowd;

        @JsonModel.Optional
        public String bonusNotifyStart = DEFAULT_BONUS_NOTIFY_START_SOUND;

        @JsonModel.Optional
        public String communityBonus = DEFAULT_COMMUNITY_BONUS_SOUND;

        @JsonModel.Optional
        public String diamondSpinStart = DEFAULT_DIAMOND_SPIN_START_SOUND;

        @JsonModel.Optional
        public String diamondSpinRun = DEFAULT_DIAMOND_SPIN_RUN_SOUND;

        @JsonModel.Optional
        public String spinButton = DEFAULT_SPIN_BUTTON_SOUND;

        @JsonModel.Optional
        public String betButton = DEFAULT_BET_BUTTON_SOUND;

        @JsonModel.Optional
        public String bigWin = DEFAULT_BIG_WIN_SOUND;

        @JsonModel.Optional
        public boolean spinStopParameter;

        @Override
        public String getSpinEvent() {
            return spinEvent;
        }

        @Override
        public ImmutableMap<Integer, String> getTileEvents() {
            return tileEvents;
        }

        @Override
        public Integer getMachineNumber() {
            return machineNumber;
        }

        @Override
        public Integer getCrowd() {
            return crowd;
        }

        @Override
        public String getBonusTileRamp() {
            return bonusTileRamp;
        }

        /**
         * Indexes spinLocks directly. With the default list, reels 0 to 3 get the regular lock
         * sound and reel 4 the last one. An index outside the list throws
         * IndexOutOfBoundsException, so a loaded list must cover every reel index that callers ask
         * for.
         */
        @Override
        public String getSpinLock(int reelIndex) {
            return spinLocks.get(reelIndex);
        }

        @Override
        public String getBonusNotifyStart() {
            return bonusNotifyStart;
        }

        @Override
        public String getCommunityBonus() {
            return communityBonus;
        }

        @Override
        public String getDiamondSpinStart() {
            return diamondSpinStart;
        }

        @Override
        public String getDiamondSpinRun() {
            return diamondSpinRun;
        }

        @Override
        public String getSpinButtonPressed() {
            return spinButton;
        }

        @Override
        public String getBetButtonPressed() {
            return betButton;
        }

        @Override
        public String getBigWin() {
            return bigWin;
        }

        /**
         * Autoboxes the primitive field, so this never returns null.
         */
        @Override
        public Boolean useSpinStopParameter() {
            return spinStopParameter;
        }

        /**
         * Follows the same pattern as the outer class: the base load runs first, then each sound
         * name left null is reset.
         */
        @Override
        protected synchronized void loadFromJSON(JSONObject jsonObj)
                throws ModelException {
            super.loadFromJSON(jsonObj);

            if(spinEvent == null) {
                spinEvent = DEFAULT_SPIN_SOUND;
            }

            if(bonusTileRamp == null) {
                bonusTileRamp = DEFAULT_BONUS_TILE_SOUND;
            }
            // Only null is replaced; an empty list from the JSON is kept, and getSpinLock(0) on it
            // would then throw.
            if(spinLocks == null) {
                spinLocks = new ImmutableList.Builder<String>().add(DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_SOUND, DEFAULT_SPIN_LOCK_LAST_SOUND).build();
            }

            if(bonusNotifyStart == null) {
                bonusNotifyStart = DEFAULT_BONUS_NOTIFY_START_SOUND;
            }
            if(communityBonus == null) {
                communityBonus = DEFAULT_COMMUNITY_BONUS_SOUND;
            }
            if(diamondSpinStart == null) {
                diamondSpinStart = DEFAULT_DIAMOND_SPIN_START_SOUND;
            }
            if(diamondSpinRun == null) {
                diamondSpinRun = DEFAULT_DIAMOND_SPIN_RUN_SOUND;
            }

            if(spinButton == null) {
                spinButton = DEFAULT_SPIN_BUTTON_SOUND;
            }
            if(betButton == null) {
                betButton = DEFAULT_BET_BUTTON_SOUND;
            }
            if(bigWin == null) {
                bigWin = DEFAULT_BIG_WIN_SOUND;
            }
        }
    }

    /**
     * File references for the machine's animation, returned as loaded with no fallback.
     */
    public static class AnimationBundle extends Model implements ata.crayfish.casino.interfaces.slots.SlotMachineConfig.AnimationBundle {

        public String animation;
        public String texture;
        public String pack;

        @Override
        public String getAnimation() {
            return animation;
        }

        @Override
        public String getTexture() {
            return texture;
        }

        @Override
        public String getPack() {
            return pack;
        }
    }
}
