/*
 * Data classes filled from JSON by the Model loader, each returning its public fields unchanged
 * through the getters of the matching interface. The top-level class holds four fields: the
 * background animations, the pick choices of the first phase, the integer-keyed tiles of the
 * second phase, and the start sequence. The getters narrow the interface's wildcard return types
 * to the implementation classes, so code that holds this class gets PickChoiceImpl and TileImpl
 * values without casts.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Fishing bonus-game layout loaded from JSON: the fixed pick choices of the first phase, the moving
 * tiles of the second, background animations and the start message sequence. The nested classes
 * implement the matching nested interfaces.
 */
public class FishingConfig extends BaseBonusGameConfig
        implements ata.crayfish.casino.interfaces.slots.FishingConfig
{
    public static class BackgroundAnimationImpl extends Model
            implements ata.crayfish.casino.interfaces.slots.FishingConfig.BackgroundAnimation
    {
        public String name;
        public int xPos;
        public int yPos;
        public boolean repeat;
        public boolean backward;

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public int getxPos()
        {
            return xPos;
        }

        @Override
        public int getyPos()
        {
            return yPos;
        }

        @Override
        public boolean getRepeat()
        {
            return repeat;
        }

        @Override
        public boolean getBackward()
        {
            return backward;
        }
    }

    /**
     * Messages and textColor are separate lists, and nothing here checks that their lengths agree,
     * so a reader that pairs them by index must check both sizes.
     */
    public static class MessageSequence extends Model
            implements ata.crayfish.casino.interfaces.slots.FishingConfig.MessageSequence
    {
        public ImmutableList<String> messages;
        public ImmutableList<Integer> textColor;

        @Override
        public ImmutableList<String> getMessages()
        {
            return messages;
        }

        @Override
        public ImmutableList<Integer> getTextColor()
        {
            return textColor;
        }
    }

    /**
     * A fixed choice of the first phase. Without a reveal animation or audio, none is played.
     */
    public static class PickChoiceImpl extends Model
            implements ata.crayfish.casino.interfaces.slots.FishingConfig.PickChoice
    {
        public int xPos;
        public int yPos;
        public String idleAnimation;
        @JsonModel.Optional
        public String revealAnimation;
        @JsonModel.Optional
        public String audio;

        @Override
        public int getxPos()
        {
            return xPos;
        }

        @Override
        public int getyPos()
        {
            return yPos;
        }

        @Override
        public String getIdleAnimation()
        {
            return idleAnimation;
        }

        @Override
        public String getRevealAnimation()
        {
            return revealAnimation;
        }

        @Override
        public String getAudio()
        {
            return audio;
        }
    }

    public static class PickChoices extends Model
            implements ata.crayfish.casino.interfaces.slots.FishingConfig.PickChoices
    {
        /**
         * A Guava ImmutableMap iterates in insertion order, so the choices come back in the order
         * the loader added them.
         */
        public ImmutableMap<Integer, PickChoiceImpl> tiles;
        public ImmutableList<Integer> winLabelTextColor;
        public ImmutableList<Integer> labelTextColor;
        /**
         * Independent of the number of entries in tiles; this class does not compare the two.
         */
        public int maxNumTiles;

        /**
         * A covariant return, so callers holding this class get PickChoiceImpl values while
         * interface callers see the wildcard type.
         */
        @Override
        public ImmutableMap<Integer, PickChoiceImpl> getTiles()
        {
            return tiles;
        }

        @Override
        public ImmutableList<Integer> getWinLabelTextColor()
        {
            return winLabelTextColor;
        }

        @Override
        public ImmutableList<Integer> getLabelTextColor()
        {
            return labelTextColor;
        }

        @Override
        public int getMaxNumTiles()
        {
            return maxNumTiles;
        }
    }

    /**
     * A moving tile of the second phase. It starts at (startX, startY), or at a random place when
     * randomStart is set, and moves by (dx, dy) towards (endX, endY).
     */
    public static class TileImpl extends Model
            implements ata.crayfish.casino.interfaces.slots.FishingConfig.Tile
    {
        /**
         * Not marked optional, unlike revealAnimation and audio.
         */
        public String motionAnimation;
        @JsonModel.Optional
        public String revealAnimation;
        /**
         * Optional but primitive, so it cannot hold null; it reads false unless the loader assigns
         * it, and then the fixed start point applies.
         */
        @JsonModel.Optional
        public boolean randomStart;
        public int startX;
        public int startY;
        public int endX;
        public int endY;
        /**
         * Per-step offsets. With startX 0, endX 100 and dx 10, the tile reaches endX after 10
         * steps. Nothing here checks that dx or dy is non-zero or points towards the end point.
         */
        public int dx;
        public int dy;
        @JsonModel.Optional
        public String audio;

        @Override
        public String getMotionAnimation()
        {
            return motionAnimation;
        }

        @Override
        public String getRevealAnimation()
        {
            return revealAnimation;
        }

        @Override
        public boolean getRandomStart()
        {
            return randomStart;
        }

        @Override
        public int getStartX()
        {
            return startX;
        }

        @Override
        public int getStartY()
        {
            return startY;
        }

        @Override
        public int getEndX()
        {
            return endX;
        }

        @Override
        public int getEndY()
        {
            return endY;
        }

        @Override
        public int getDx()
        {
            return dx;
        }

        @Override
        public int getDy()
        {
            return dy;
        }

        @Override
        public String getAudio()
        {
            return audio;
        }
    }

    public ImmutableList<BackgroundAnimationImpl> backgroundAnimations;

    public PickChoices pickChoices;

    /**
     * Second-phase tiles, kept apart from pickChoices.tiles, which holds the first-phase
     * PickChoiceImpl entries under the same getter name.
     */
    public ImmutableMap<Integer, TileImpl> tiles;

    public MessageSequence startSequence;

    @Override
    public ImmutableList<BackgroundAnimationImpl> getBackgroundAnimations()
    {
        return backgroundAnimations;
    }

    @Override
    public PickChoices getPickChoices()
    {
        return pickChoices;
    }

    /**
     * Narrows the interface's wildcard map type to TileImpl values.
     */
    @Override
    public ImmutableMap<Integer, TileImpl> getTiles()
    {
        return tiles;
    }

    @Override
    public MessageSequence getStartSequence()
    {
        return startSequence;
    }
}
