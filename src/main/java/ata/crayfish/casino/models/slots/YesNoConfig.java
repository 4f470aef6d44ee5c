/*
 * Holds the layout and animation settings of a yes/no bonus game as a model built on
 * BaseBonusGameConfig. Nested model classes describe animations, background animations, target
 * boxes, tiles, message sequences and open/closed sizes, and the outer class keeps them in public
 * fields. Each getter returns its field unchanged, so callers see whatever the load step stored.
 * Loading is the superclass's loadFromJSON, which the override here runs under the instance lock.
 */
package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONObject;

/**
 * The implemented interface has the same simple name as this class, so it must be written fully
 * qualified; inside the body, a bare YesNoConfig means this class.
 */
public class YesNoConfig extends BaseBonusGameConfig
        implements ata.crayfish.casino.interfaces.slots.YesNoConfig
{
    /**
     * Animation settings: a name plus repeat and backward flags. Tiles use this type for their
     * five animation slots, the outer config uses it for the five defaults, and
     * BackgroundAnimationImpl extends it.
     */
    public static class AnimationImpl extends Model
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.AnimationConfig
    {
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

        @Override
        public String getName()
        {
            return name;
        }

        public String name;
        public boolean repeat;
        public boolean backward;
    }

    /**
     * Adds a screen position to an animation; the lowercase x and y in getxPos and getyPos match
     * the interface's method names.
     */
    public static class BackgroundAnimationImpl extends AnimationImpl
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.BackgroundAnimation
    {
        public int xPos;
        public int yPos;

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
    }

    /**
     * Shares its simple name with the interface it implements, so the field type
     * YesNoConfig.TargetBox used by acceptBoxes resolves to this nested model, not the interface.
     */
    public static class TargetBox extends Model
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.TargetBox
    {
        public int centerX;
        public int centerY;
        public String image;
        /**
         * Stored as double but handed out as float by getAnchorX and getAnchorY.
         */
        public double anchorX;
        public double anchorY;
        /**
         * The only field in this file that carries the JsonModel.Optional marker.
         */
        @JsonModel.Optional
        public String imageFull;
        public boolean isVertical;
        /**
         * Boxed, so they stay null until set, and getFinalX and getFinalY pass that null through
         * unchanged.
         */
        public Integer finalX;
        public Integer finalY;

        @Override
        public int getCenterX()
        {
            return centerX;
        }

        @Override
        public int getCenterY()
        {
            return centerY;
        }

        /**
         * Narrowing cast; a value such as 0.5 converts exactly, while one such as 0.1 becomes the
         * nearest float.
         */
        @Override
        public float getAnchorX()
        {
            return (float) anchorX;
        }

        @Override
        public float getAnchorY()
        {
            return (float) anchorY;
        }

        @Override
        public Integer getFinalX()
        {
            return finalX;
        }

        @Override
        public Integer getFinalY()
        {
            return finalY;
        }

        @Override
        public String getImage()
        {
            return image;
        }

        @Override
        public String getImageFull()
        {
            return imageFull;
        }

        @Override
        public boolean isVertical()
        {
            return isVertical;
        }
    }

    /**
     * One selectable tile: position, three image names (normal, selected, disabled), an audio name
     * and five animation slots. The outer config has a default field for each of the same five
     * slots.
     */
    public static class TileImpl extends Model
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.Tile
    {
        public int xPos;
        public int yPos;
        public String tileImage;
        public String tileSelected;
        public String tileDisabled;
        public String audio;
        public AnimationImpl selectAnimation;
        public AnimationImpl deselectAnimation;
        public AnimationImpl selectedRevealAnimation;
        public AnimationImpl revealAnimation;
        public AnimationImpl rejectAnimation;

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
        public String getTileImage()
        {
            return tileImage;
        }

        @Override
        public String getTileSelected()
        {
            return tileSelected;
        }

        @Override
        public String getTileDisabled()
        {
            return tileDisabled;
        }

        @Override
        public String getAudio()
        {
            return audio;
        }

        /**
         * Returns the concrete AnimationImpl rather than the interface type, so callers inside
         * this package get the model fields directly.
         */
        @Override
        public AnimationImpl getSelectAnimation()
        {
            return selectAnimation;
        }

        @Override
        public AnimationImpl getDeselectAnimation()
        {
            return deselectAnimation;
        }

        @Override
        public AnimationImpl getSelectedRevealAnimation()
        {
            return selectedRevealAnimation;
        }

        @Override
        public AnimationImpl getRevealAnimation()
        {
            return revealAnimation;
        }

        @Override
        public AnimationImpl getRejectAnimation()
        {
            return rejectAnimation;
        }
    }

    /**
     * A list of message strings with a list of integer text colours.
     */
    public static class MessageSequence extends Model
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.MessageSequence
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
     * A rectangle given as an offset plus width and height; the outer config keeps one for the
     * open state and one for the closed state.
     */
    public static class Size extends Model
            implements ata.crayfish.casino.interfaces.slots.YesNoConfig.Size
    {
        public int offsetX;
        public int offsetY;
        public int width;
        public int height;

        @Override
        public int getOffsetX()
        {
            return offsetX;
        }

        @Override
        public int getOffsetY()
        {
            return offsetY;
        }

        @Override
        public int getWidth()
        {
            return width;
        }

        @Override
        public int getHeight()
        {
            return height;
        }
    }

    /**
     * Accept targets; boxReject below uses the same model for the reject target.
     */
    public ImmutableList<YesNoConfig.TargetBox> acceptBoxes;

    public MessageSequence startSequence;

    public MessageSequence secondSequence;

    /**
     * Tiles keyed by an Integer.
     */
    public ImmutableMap<Integer, TileImpl> tiles;

    public AnimationImpl defaultSelectAnim;

    public AnimationImpl defaultDeselectAnim;

    public AnimationImpl defaultSelectedRevealAnim;

    public AnimationImpl defaultRevealAnim;

    public AnimationImpl defaultRejectAnim;

    public ImmutableList<BackgroundAnimationImpl> backgroundAnimations;

    public String music;

    public TargetBox boxReject;

    /**
     * Boxed, so it stays null when never set, unlike the primitive ints further down, which
     * default to 0.
     */
    public Integer backgroundRejectAnimation;

    public Size sizeOpen;
    public Size sizeClosed;
    /**
     * Nullable like backgroundRejectAnimation; showRewardDelay and the fields after it are
     * primitive and read as 0 if never set.
     */
    public Integer selectedPositionX;
    public Integer selectedPositionY;
    public int showRewardDelay;
    public int rewardOffsetX;
    public int rewardOffsetY;
    public int tileReveals;

    public ImmutableList<Integer> prizeTextColor;

    @Override
    public MessageSequence getStartSequence()
    {
        return startSequence;
    }

    @Override
    public MessageSequence getSecondSequence()
    {
        return secondSequence;
    }

    /**
     * ImmutableMap of TileImpl is a subtype of this wildcard map type, so the stored map is
     * returned as is, without a copy.
     */
    @Override
    public ImmutableMap<Integer, ? extends ata.crayfish.casino.interfaces.slots.YesNoConfig.Tile> getTiles()
    {
        return tiles;
    }

    @Override
    public AnimationImpl getDefaultSelectAnimation()
    {
        return defaultSelectAnim;
    }

    @Override
    public AnimationImpl getDefaultDeselectAnimation()
    {
        return defaultDeselectAnim;
    }

    @Override
    public AnimationImpl getDefaultSelectedRevealAnimation()
    {
        return defaultSelectedRevealAnim;
    }

    @Override
    public AnimationImpl getDefaultRevealAnimation()
    {
        return defaultRevealAnim;
    }

    @Override
    public AnimationImpl getDefaultRejectAnimation()
    {
        return defaultRejectAnim;
    }

    /**
     * Same wildcard pattern as getTiles: the list of BackgroundAnimationImpl is returned directly
     * as a list of the interface type.
     */
    @Override
    public ImmutableList<? extends ata.crayfish.casino.interfaces.slots.YesNoConfig.BackgroundAnimation> getBackgroundAnimations()
    {
        return backgroundAnimations;
    }

    @Override
    public Integer getBackgroundRejectAnimation()
    {
        return backgroundRejectAnimation;
    }

    @Override
    public ImmutableList<TargetBox> getAcceptBoxes()
    {
        return acceptBoxes;
    }

    @Override
    public TargetBox getBoxReject()
    {
        return boxReject;
    }

    @Override
    public Size getSizeOpen()
    {
        return sizeOpen;
    }

    @Override
    public Size getSizeClosed()
    {
        return sizeClosed;
    }

    @Override
    public Integer getSelectedPositionX()
    {
        return selectedPositionX;
    }

    @Override
    public Integer getSelectedPositionY()
    {
        return selectedPositionY;
    }

    @Override
    public int getShowRewardDelay()
    {
        return showRewardDelay;
    }

    @Override
    public int getRewardOffsetX()
    {
        return rewardOffsetX;
    }

    @Override
    public int getRewardOffsetY()
    {
        return rewardOffsetY;
    }

    @Override
    public int getTileReveals()
    {
        return tileReveals;
    }

    @Override
    public ImmutableList<Integer> getPrizeTextColor()
    {
        return prizeTextColor;
    }

    /**
     * Adds nothing but the monitor: two loads into the same instance run one after the other. The
     * getters take no lock.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException
    {
        super.loadFromJSON(jsonObj);
    }
}
