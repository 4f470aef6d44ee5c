package ata.crayfish.casino.bonusgame;

import ata.crayfish.AudioInterface;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.sprite.Wheel;
import ata.crayfish.casino.sprite.WheelDetails;
import ata.crayfish.casino.sprite.WheelPrizes;
import ata.crayfish.models.ItemInterface;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily bonus wheel. The player swipes the wheel, the won prizes fill one container per round,
 * and landing on a bomb asks whether to defuse it. The delegate talks to the server; this class
 * only drives the wheel, the prize row and the prompts.
 */
public class WheelGame extends CrayfishGame {
    /** setItem target for a wheel wedge. */
    public static final int TARGET_WHEEL = 100;
    /** setItem target for a prize container. */
    public static final int TARGET_PRIZE = 102;

    private static final float END_DELAY = 3500f;

    private final WheelGameDelegate delegate;
    private final int numSegments;
    private final int totalRounds;
    private final ImmutableMap<Integer, ItemInterface> itemsMap;
    private final Color textColor;
    private final List<Color> bgColors;

    private Stage scene;
    private Wheel wheel;
    private WheelPrizes prizes;
    private WheelDetails details;
    private float wheelY;

    public WheelGame(WheelGameDelegate delegate, AudioInterface audio, int numSegments, int totalRounds,
                     ImmutableMap<Integer, ItemInterface> itemsMap, Color textColor, List<Color> bgColors, float assetDPI) {
        super(audio, assetDPI);
        this.delegate = delegate;
        this.numSegments = numSegments;
        this.totalRounds = totalRounds;
        this.itemsMap = itemsMap;
        this.textColor = textColor;
        this.bgColors = bgColors;
    }

    @Override
    protected List<TextureAtlas> createAtlas() {
        List<TextureAtlas> textureAtlases = new ArrayList<TextureAtlas>();
        textureAtlases.add(new TextureAtlas(Gdx.files.internal("pack/slots/common.pack")));
        return textureAtlases;
    }

    @Override
    protected Stage createStage() {
        scene = new Stage(getViewport());
        // With the camera at the origin, x = 0 is the screen centre.
        scene.getViewport().getCamera().position.set(0, 0, 0);

        wheel = new Wheel(this, delegate, numSegments, textColor, bgColors);
        // The wheel fills the space between the title and the prize row.
        float scale = Math.min(1f, Math.min(getViewportWidth() * 0.9f / wheel.getWidth(),
                getViewportHeight() * 0.5f / wheel.getHeight()));
        wheel.setOrigin(wheel.getWidth() / 2, wheel.getHeight() / 2);
        wheel.setScale(scale);
        wheelY = -wheel.getHeight() / 2 + getViewportHeight() * 0.08f;
        wheel.setPosition(-wheel.getWidth() / 2, wheelY);

        prizes = new WheelPrizes(this, delegate, totalRounds, itemsMap);
        prizes.setPosition(0, -getViewportHeight() / 2 + getViewportHeight() * 0.12f);

        details = new WheelDetails(this, delegate);
        details.setPosition(0, 0);

        scene.getRoot().addActor(wheel);
        scene.getRoot().addActor(prizes);
        scene.getRoot().addActor(details);

        GestureDetector gestureDetector = new GestureDetector(new GestureDetector.GestureAdapter() {
            @Override
            public boolean fling(float velocityX, float velocityY, int button) {
                // The stronger direction decides; screen y grows downwards.
                float speed = Math.abs(velocityX) >= Math.abs(velocityY) ? velocityX : velocityY;
                delegate.onSwipeWheel(speed);
                return true;
            }
        });
        Gdx.input.setInputProcessor(new InputMultiplexer(scene, gestureDetector));

        return scene;
    }

    public boolean isReady() {
        return wheel != null && wheel.isReady();
    }

    public boolean isSpinning() {
        return wheel != null && wheel.isSpinning();
    }

    public void spinWheel(float shift) {
        wheel.spinWheel(shift);
    }

    public void stopWheel() {
        wheel.stopWheel();
    }

    public void setResult(int choiceId) {
        wheel.setResult(choiceId);
    }

    public void setBonusGame(ArrayList<? extends WheelGameChoice> choices, int roundType, float delay) {
        wheel.setBonusGame(choices, roundType, delay);
    }

    public void setNextPrize(WheelGameChoice choice) {
        prizes.setNextPrize(choice);
    }

    public void setBannerText(String text) {
        prizes.setBannerText(text);
    }

    public void setBannerVisibility(boolean visible) {
        prizes.setBannerVisibility(visible);
    }

    public void setDetailsText(String text) {
        details.setDetailsText(text);
    }

    public void setDetailsCost(String text) {
        details.setDetailsCost(text);
    }

    public void setGeneralInfoText(String text) {
        details.setGeneralInfoText(text);
    }

    public void setGeneralInfoButtonVisibility(boolean visible) {
        details.setGeneralInfoButtonVisibility(visible);
    }

    /**
     * The spin-again popup is the general info panel, so its title is that panel's text.
     */
    public void setPostGamePopupTitle(String title) {
        details.setGeneralInfoText(title);
    }

    /**
     * State 1 waits for a swipe, state 2 offers another set of spins for stateValue diamonds, and
     * state 3 ends the game after the final winnings have been counted.
     */
    public void beginRound(int state, Integer stateValue) {
        if (state == 2) {
            details.setSpinAgainCost(String.valueOf(stateValue));
            details.setGeneralInfoButtonVisibility(true);
            details.fadeGeneralInfo(false, 0);
        } else if (state == 3) {
            details.setGeneralInfoButtonVisibility(false);
            prizes.animateFinalWinning();
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            delegate.onEndGame();
                        }
                    }).delay(END_DELAY).start(tweenManager);
                }
            });
        } else {
            details.setGeneralInfoButtonVisibility(false);
            details.fadeGeneralInfo(false, 0);
        }
    }

    /**
     * Warns about the bomb that was just won and asks whether to defuse it.
     */
    public void runBombWarningAnimation() {
        // Posted, so that it runs after the render-thread work of setNextPrize has placed the bomb.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                for (int i = totalRounds - 1; i >= 0; i--) {
                    if (prizes.isBomb(i)) {
                        prizes.resolvePrizeActions(i);
                        break;
                    }
                }
            }
        });
        details.setDetailsButtonVisibility(true);
        details.fadeDetails(false, 0);
    }

    /**
     * Ends the bomb danger: a defused bomb leaves its container and the wheel gets the updated
     * wedges; otherwise the bomb explodes and the game ends.
     */
    public void runBombResolveAnimation(ArrayList<? extends WheelGameChoice> updatedChoices, boolean defused) {
        prizes.resolveBomb(defused);
        details.setDetailsButtonVisibility(false);
        details.fadeDetails(true, 0);
        if (updatedChoices != null) {
            wheel.updateWheel(updatedChoices, 1000);
        }
    }

    public void runNextSpinAnimation(int state, Integer stateValue) {
        shiftWheelDown(0);
        details.fadeDetails(true, 0);
    }

    /**
     * Another set of spins starts with empty prize containers.
     */
    public void runSpinAgainAnimation() {
        details.fadeGeneralInfo(true, 0);
        for (int i = 0; i < totalRounds; i++) {
            prizes.resetPrize(i);
        }
    }

    public void runItemWinSound() {
        audio.startEventOneShot("RewardCollect");
    }

    /**
     * Shows the item image in png on a wheel wedge (target 100) or in a prize container (target
     * 102). Must run on the render thread.
     */
    public void setItem(int index, int target, WheelGameChoice choice, byte[] png) {
        Pixmap pixmap = new Pixmap(png, 0, png.length);
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        Actor item = new Image(new TextureRegion(texture));
        if (target == TARGET_WHEEL) {
            wheel.setWheelItem(index, item, choice);
        } else if (target == TARGET_PRIZE) {
            prizes.setPrizeItem(index, item, choice);
        }
    }

    /**
     * Moves the wheel y below its start position; 0 puts it back.
     */
    public void shiftWheelDown(float y) {
        wheel.setY(wheelY - y);
    }

    public interface WheelGameDelegate {
        void onSwipeWheel(float speed);
        void onGetWheelItem(int index, int target, WheelGameChoice choice);
        void onReachedResult();
        void onDefuseBombPrompt(boolean pressedYes);
        void onSpinAgainPrompt(boolean pressedYes);
        void onEndGame();
        void onUpdateNavBarBalance();
        void onFreeSpinRequest();
    }
}
