/*
 * Holds the display settings of one bonus game (label offsets and colours, background, tile limit,
 * special prizes, start and end modal text) and its sound names, and exposes them through the
 * matching interface's getters. Getters hand back the fields as stored, with no defaulting, so a
 * missing list or modal comes back null. Sound names are the one area with fallbacks. BonusAudio
 * puts its defaults back after loading, and getAudio supplies a default bundle when no audio was
 * set.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class BaseBonusGameConfig extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig {
    /**
     * Fallback sound names for BonusAudio, used both as its field initializers and when a load
     * leaves a field null; the two reveal-special defaults are the same string.
     */
    public static final String DEFAULT_END_MODAL_SOUND = "GeneralLevelUp";
    public static final String DEFAULT_REVEAL_SPECIAL_SOUND = "BonusRevealSpecial";
    public static final String DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND = "BonusRevealSpecial";
    public static final String DEFAULT_REVEAL_GAME_OVER_SOUND = "BonusRevealGameOver";

    public int id;
    public String choiceTypeName;
    public BonusGameModal modal;
    public int labelXOffset;
    public int labelYOffset;
    public String background;
    /**
     * Colour lists are returned as given; neither their length nor the range of their values is
     * checked here.
     */
    public ImmutableList<Integer> labelTextColor;
    public ImmutableList<Integer> winLabelTextColor;
    public int maxNumTiles;
    public ImmutableList<String> specialPrizes;
    public BonusAudio audio;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getChoiceTypeName() {
        return choiceTypeName;
    }

    @Override
    public BonusGameModal getModal() {
        return modal;
    }

    @Override
    public int getLabelXOffset() {
        return labelXOffset;
    }

    @Override
    public int getLabelYOffset() {
        return labelYOffset;
    }

    @Override
    public String getBackground() {
        return background;
    }

    @Override
    public ImmutableList<Integer> getLabelTextColor() {
        return labelTextColor;
    }

    @Override
    public ImmutableList<Integer> getWinLabelTextColor() {
        return winLabelTextColor;
    }

    @Override
    public int getMaxNumTiles() {
        return maxNumTiles;
    }

    @Override
    public ImmutableList<String> getSpecialPrizes() {
        return specialPrizes;
    }

    @Override
    public BonusAudio getAudio() {
        // Without loaded audio, each call builds a fresh BonusAudio, so callers get equal default
        // names but not the same object, and changes made to it are not kept.
        if(audio != null) {
            return audio;
        } else {
            // This instance never goes through loadFromJSON, so it keeps the field-initializer
            // defaults.
            return new BonusAudio();
        }
    }

    /**
     * Modal text with no fallback, so either text stays null when it is not set.
     */
    public static class BonusGameModal extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig.BonusGameModal {
        public String startBodyText;
        public String endBodyText;

        @Override
        public String getStartBodyText() {
            return startBodyText;
        }

        @Override
        public String getEndBodyText() {
            return endBodyText;
        }
    }

    /**
     * Each sound name starts at its default, and loadFromJSON restores any name the load leaves
     * null, so the getters return non-null names after construction and after a load.
     */
    public static class BonusAudio extends Model implements ata.crayfish.casino.interfaces.slots.BaseBonusGameConfig.BonusAudio {
        public String revealSpecial = DEFAULT_REVEAL_SPECIAL_SOUND;
        public String revealSpecialChoice = DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND;
        public String revealGameOver = DEFAULT_REVEAL_GAME_OVER_SOUND;
        public String endModal = DEFAULT_END_MODAL_SOUND;

        @Override
        public String getRevealSpecial() {
            return revealSpecial;
        }

        @Override
        public String getRevealSpecialChoice() {
            return revealSpecialChoice;
        }

        @Override
        public String getRevealGameOver() {
            return revealGameOver;
        }

        @Override
        public String getEndModal() {
            return endModal;
        }

        /**
         * The null checks come after the base load so they see whatever that load set; run before
         * it, a null written by the load would survive.
         */
        @Override
        protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException {
            super.loadFromJSON(jsonObj);

            if(revealSpecial == null) {
                revealSpecial = DEFAULT_REVEAL_SPECIAL_SOUND;
            }
            if(revealSpecialChoice == null) {
                revealSpecialChoice = DEFAULT_REVEAL_SPECIAL_CHOICE_SOUND;
            }
            if(revealGameOver == null) {
                revealGameOver = DEFAULT_REVEAL_GAME_OVER_SOUND;
            }
            if(endModal == null) {
                // Restores the default if the load left endModal null.
                endModal = DEFAULT_END_MODAL_SOUND;
            }
        }
    }
}
