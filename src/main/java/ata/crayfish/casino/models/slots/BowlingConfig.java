package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bowling bonus-game layout loaded from JSON: the animations of the character, the balls and the
 * pins, and the bowling sound events. The nested classes implement the matching nested interfaces.
 */
public class BowlingConfig extends BaseBonusGameConfig
        implements ata.crayfish.casino.interfaces.slots.BowlingConfig
{
    public static class CharacterConfig extends Model
            implements ata.crayfish.casino.interfaces.slots.BowlingConfig.CharacterConfig
    {
        public String idleAnimation;
        public String swingAnimation;

        @Override
        public String getIdleAnimation()
        {
            return idleAnimation;
        }

        @Override
        public String getSwingAnimation()
        {
            return swingAnimation;
        }
    }

    public static class BallConfig extends Model
            implements ata.crayfish.casino.interfaces.slots.BowlingConfig.BallConfig
    {
        public String idleAnimation;
        public String selectedAnimation;
        public String hitAnimation;
        public String rollAnimation;
        public String finishAnimation;

        @Override
        public String getIdleAnimation()
        {
            return idleAnimation;
        }

        @Override
        public String getSelectedAnimation()
        {
            return selectedAnimation;
        }

        @Override
        public String getHitAnimation()
        {
            return hitAnimation;
        }

        @Override
        public String getRollAnimation()
        {
            return rollAnimation;
        }

        @Override
        public String getFinishAnimation()
        {
            return finishAnimation;
        }
    }

    /**
     * prizeFont names the bitmap font of the prize labels on the pins.
     */
    public static class PinConfig extends Model
            implements ata.crayfish.casino.interfaces.slots.BowlingConfig.PinConfig
    {
        public String idleAnimation;
        public String hitAnimation;
        public String prizeFont;

        @Override
        public String getIdleAnimation()
        {
            return idleAnimation;
        }

        @Override
        public String getHitAnimation()
        {
            return hitAnimation;
        }

        @Override
        public String getPrizeFont()
        {
            return prizeFont;
        }
    }

    /**
     * The shared bonus sounds plus the bowling events. winLoseParameter and rampParameter name the
     * sound parameters that the game sets on the music and the reveal ramp.
     */
    public static class BowlingAudio extends BaseBonusGameConfig.BonusAudio
            implements ata.crayfish.casino.interfaces.slots.BowlingConfig.BowlingAudio
    {
        public String music;
        public String select;
        public String swing;
        public String winLoseParameter;
        public String revealRamp;
        public String rampParameter;

        @Override
        public String getMusic()
        {
            return music;
        }

        @Override
        public String getSelect()
        {
            return select;
        }

        @Override
        public String getSwing()
        {
            return swing;
        }

        @Override
        public String getWinLoseParameter()
        {
            return winLoseParameter;
        }

        @Override
        public String getRevealRamp()
        {
            return revealRamp;
        }

        @Override
        public String getRampParameter()
        {
            return rampParameter;
        }
    }

    public int numBackgroundTiles;

    public CharacterConfig character;

    public BallConfig ballConfig;

    public PinConfig pinConfig;

    @Override
    public int getNumBackgroundTiles()
    {
        return numBackgroundTiles;
    }

    @Override
    public CharacterConfig getCharacter()
    {
        return character;
    }

    @Override
    public BallConfig getBallConfig()
    {
        return ballConfig;
    }

    @Override
    public PinConfig getPinConfig()
    {
        return pinConfig;
    }

    /**
     * loadFromJSON always stores a BowlingAudio in the inherited audio field.
     */
    @Override
    public BowlingAudio getAudio()
    {
        return (BowlingAudio) audio;
    }

    /**
     * The base load reads "audio" as plain BonusAudio; it is read again here with the bowling
     * events.
     */
    @Override
    protected synchronized void loadFromJSON(JSONObject jsonObj) throws ModelException
    {
        super.loadFromJSON(jsonObj);
        try {
            audio = Model.create(BowlingAudio.class, jsonObj.getJSONObject("audio"));
        } catch (JSONException e) {
            throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
        }
    }
}
