/*
 * Builds the overlay for the wheel bonus game as a scene2d group with a header, a general-info
 * panel holding Continue and Spin Again buttons, and a details panel holding a prize image,
 * header, body text, a cost and No/Yes buttons. Children are laid out around the group's origin
 * and reach half a viewport in each direction. Both panels start hidden and fully transparent.
 * Callers fill in text through the setters, toggle the button pairs, and fade each panel with a
 * tween that is posted to the application thread. Every button touch goes through one shared
 * listener to a click handler, which flashes a pressed sprite and reports the choice to the
 * delegate.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Align;

public class WheelDetails extends Group {
    public final static String TAG = "WheelGame";

    // layout information
    private static final float GENERAL_INFO_Y = -210;

    /**
     * Target size for the No and Yes buttons of the details panel: each background texture is
     * scaled to 80x25 whatever its own size.
     */
    private static final float INFO_BUTTON_WIDTH = 80;
    private static final float INFO_BUTTON_HEIGHT = 25;
    private static final int INFO_BUTTON_TEXT_SIZE = 14;

    /**
     * Target size for the Continue and Spin Again buttons; for example, a 230x60 texture is scaled
     * by 0.5 on both axes to get 115x30.
     */
    private static final float SUCCESS_BUTTON_WIDTH = 115;
    private static final float SUCCESS_BUTTON_HEIGHT = 30;
    private static final int SUCCESS_BUTTON_TEXT_SIZE = 14;

    /**
     * Wrap width of the general-info label, which is also used to centre it by placing its left
     * edge at -120.
     */
    private static final float GENERAL_INFO_TEXT_WIDTH = 240;

    /**
     * Side length that the diamond icon on the Spin Again button is scaled to.
     */
    private static final float SUCCESS_CURRENCY_SIZE = 15;

    private static final int DETAILS_HEADER_SIZE = 20;
    private static final int DETAILS_TEXT_SIZE = 12;
    /**
     * Horizontal anchor for the details layout: the prize image sits to its left, and the currency
     * icon is centred 15 to its right.
     */
    private static final float DETAILS_ITEM_MAX_X = -30;
    /**
     * Top edge of the details panel; the highlight bar hangs just below it and the dark background
     * fills from the viewport bottom up to the bar.
     */
    private static final float DETAILS_MAX_Y = -40;
    /**
     * Width that the prize image is scaled to, uniformly, so its height becomes 100 only for a
     * square texture.
     */
    private static final float DETAILS_ITEM_SIZE = 100;
    private static final float DETAILS_CURRENCY_SIZE = 30;
    private static final int DETAILS_CURRENCY_TEXT_SIZE = 24;

    // other game logic references
    private CrayfishGame game;
    /**
     * Receives the player's answers from the click handlers: onSpinAgainPrompt from the info
     * buttons and onDefuseBombPrompt from the detail buttons.
     */
    private WheelGame.WheelGameDelegate delegate;

    /**
     * Added last in the constructor so it draws above both panels.
     */
    private SpriteActor header;

    // generic info
    private Group generalInfo;
    private SpriteActor generalInfoContainer;
    private DistanceFieldLabel generalInfoText;
    /**
     * Each button is a Group made of a normal background, a pressed background that stays hidden
     * except during click feedback, and a label; the shared listener compares against this Group.
     */
    private Group buttonContinue;
    private SpriteActor buttonContinueBackground;
    private SpriteActor buttonContinueBackgroundPressed;
    private DistanceFieldLabel buttonContinueText;
    private Group buttonSpinAgain;
    private SpriteActor buttonSpinAgainBackground;
    private SpriteActor buttonSpinAgainBackgroundPressed;
    private DistanceFieldLabel buttonSpinAgainText;
    /**
     * Diamond icon drawn between the Spin Again label and its cost.
     */
    private SpriteActor buttonSpinAgainCurrency;
    private DistanceFieldLabel buttonSpinAgainAmount;

    // details for the square
    private Group details;
    /**
     * Bar 3 high across the full viewport width in an opaque accent colour, marking the top of the
     * details panel.
     */
    private SpriteActor detailsHighlight;
    /**
     * Black at alpha 204/255, so the wheel behind stays partly visible.
     */
    private SpriteActor detailsBackground;
    /**
     * Prize image; it starts with the bomb texture.
     */
    private SpriteActor detailsImage;
    private DistanceFieldLabel detailsHeader;
    private DistanceFieldLabel detailsText;
    private SpriteActor detailsCurrency;
    private DistanceFieldLabel detailsAmount;
    private Group buttonNo;
    private SpriteActor buttonNoBackground;
    private SpriteActor buttonNoBackgroundPressed;
    private DistanceFieldLabel buttonNoText;
    private Group buttonYes;
    private SpriteActor buttonYesBackground;
    private SpriteActor buttonYesBackgroundPressed;
    private DistanceFieldLabel buttonYesText;

    // input handling
    private InputListener buttonClick = new InputListener() {
        @Override
        public boolean touchDown(InputEvent evt, float x, float y, int pointer, int button) {
            // The cast holds because this listener is only attached to the four button Groups.
            Group b = (Group) evt.getListenerActor();

            if (b == buttonContinue) {
                continueClicked();
            } else if (b == buttonSpinAgain) {
                spinAgainClicked();
            } else if (b == buttonNo) {
                noClicked();
            } else if (b == buttonYes) {
                yesClicked();
            }

            // Returning true takes the touch, so scene2d also routes the matching touchUp and
            // drags to this listener.
            return true;
        }
    };

    /**
     * Creates every actor once; afterwards the public methods only change text, visibility and
     * alpha, never the layout.
     */
    public WheelDetails(CrayfishGame game, WheelGame.WheelGameDelegate delegate) {
        super();

        this.game = game;
        this.delegate = delegate;

        // daily bonus header
        header = new SpriteActor(game.getTexture("daily_bonus_title"));
        // Centred horizontally, with its top 35 below the top of the viewport.
        header.setPosition(-header.getWidth() / 2, game.getViewportHeight() / 2 - header.getHeight() - 35);

        // general info
        generalInfo = new Group();

        // Text container centred horizontally, with its bottom edge at GENERAL_INFO_Y.
        generalInfoContainer = new SpriteActor(game.getTexture("containers/txt_container"));
        generalInfoContainer.setPosition(-generalInfoContainer.getWidth() / 2, GENERAL_INFO_Y);
        generalInfo.addActor(generalInfoContainer);

        generalInfoText = new DistanceFieldLabel(game, "Langdon", 22, Color.WHITE);
        // The label is placed 10 above the container's vertical midpoint.
        generalInfoText.setPosition(-GENERAL_INFO_TEXT_WIDTH / 2,
                GENERAL_INFO_Y + generalInfoContainer.getHeight() / 2 + 10);
        generalInfoText.setAlignment(Align.center);
        generalInfoText.setWrap(true);
        generalInfoText.setWidth(GENERAL_INFO_TEXT_WIDTH);
        generalInfoText.setText("YOU'VE WON SOME CHIPS. SPIN AGAIN!"); // default text: will be overriden
        generalInfo.addActor(generalInfoText);

        buttonContinue = new Group();
        buttonContinueBackground = new SpriteActor(game.getTexture("buttons/gray_button"));
        // The origin at the centre makes the scale shrink or grow around the middle, and the -w/2,
        // -h/2 position puts that middle at the group's (0,0). Together these make the button
        // group's position its visual centre.
        buttonContinueBackground.setOrigin(
                buttonContinueBackground.getWidth() / 2,
                buttonContinueBackground.getHeight() / 2);
        buttonContinueBackground.setPosition(
                -buttonContinueBackground.getWidth() / 2,
                -buttonContinueBackground.getHeight() / 2);
        buttonContinueBackground.setScale(
                SUCCESS_BUTTON_WIDTH / buttonContinueBackground.getWidth(),
                SUCCESS_BUTTON_HEIGHT / buttonContinueBackground.getHeight());
        buttonContinue.addActor(buttonContinueBackground);

        buttonContinueBackgroundPressed = new SpriteActor(
                game.getTexture("buttons/gray_button_pressed"));
        buttonContinueBackgroundPressed.setOrigin(
                buttonContinueBackgroundPressed.getWidth() / 2,
                buttonContinueBackgroundPressed.getHeight() / 2);
        buttonContinueBackgroundPressed.setPosition(
                -buttonContinueBackgroundPressed.getWidth() / 2,
                -buttonContinueBackgroundPressed.getHeight() / 2);
        buttonContinueBackgroundPressed.setScale(
                SUCCESS_BUTTON_WIDTH / buttonContinueBackgroundPressed.getWidth(),
                SUCCESS_BUTTON_HEIGHT / buttonContinueBackgroundPressed.getHeight());
        // Kept hidden until continueClicked shows it for the press flash.
        buttonContinueBackgroundPressed.setVisible(false);
        buttonContinue.addActor(buttonContinueBackgroundPressed);

        buttonContinueText = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE,
                Color.WHITE);
        // Centre-aligned at (0,-2), so the text sits slightly below the button's middle.
        buttonContinueText.setPosition(0, -2);
        buttonContinueText.setAlignment(Align.center);
        buttonContinueText.setText("CONTINUE TO GAME");
        buttonContinue.addActor(buttonContinueText);

        // Centre at x = -57.5 - 5 = -62.5 and Spin Again at +62.5, which leaves a 10-wide gap
        // between the two 115-wide buttons, 40 above GENERAL_INFO_Y.
        buttonContinue.setPosition(-SUCCESS_BUTTON_WIDTH / 2 - 5,
                GENERAL_INFO_Y + 40);
        buttonContinue.addListener(buttonClick);
        // Stays hidden until setGeneralInfoButtonVisibility(true).
        buttonContinue.setVisible(false);
        generalInfo.addActor(buttonContinue);

        buttonSpinAgain = new Group();
        buttonSpinAgainBackground = new SpriteActor(game.getTexture("buttons/teal_button"));
        buttonSpinAgainBackground.setOrigin(
                buttonSpinAgainBackground.getWidth() / 2,
                buttonSpinAgainBackground.getHeight() / 2);
        buttonSpinAgainBackground.setPosition(
                -buttonSpinAgainBackground.getWidth() / 2,
                -buttonSpinAgainBackground.getHeight() / 2);
        buttonSpinAgainBackground.setScale(
                SUCCESS_BUTTON_WIDTH / buttonSpinAgainBackground.getWidth(),
                SUCCESS_BUTTON_HEIGHT / buttonSpinAgainBackground.getHeight());
        buttonSpinAgain.addActor(buttonSpinAgainBackground);

        buttonSpinAgainBackgroundPressed = new SpriteActor(
                game.getTexture("buttons/teal_button_pressed"));
        buttonSpinAgainBackgroundPressed.setOrigin(
                buttonSpinAgainBackgroundPressed.getWidth() / 2,
                buttonSpinAgainBackgroundPressed.getHeight() / 2);
        buttonSpinAgainBackgroundPressed.setPosition(
                -buttonSpinAgainBackgroundPressed.getWidth() / 2,
                -buttonSpinAgainBackgroundPressed.getHeight() / 2);
        buttonSpinAgainBackgroundPressed.setScale(
                SUCCESS_BUTTON_WIDTH / buttonSpinAgainBackgroundPressed.getWidth(),
                SUCCESS_BUTTON_HEIGHT / buttonSpinAgainBackgroundPressed.getHeight());
        buttonSpinAgainBackgroundPressed.setVisible(false);
        buttonSpinAgain.addActor(buttonSpinAgainBackgroundPressed);

        buttonSpinAgainText = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE,
                Color.WHITE);
        // Left-aligned from 15 inside the button's left edge: -57.5 + 15 = -42.5.
        buttonSpinAgainText.setPosition(-SUCCESS_BUTTON_WIDTH / 2 + 15, -2);
        buttonSpinAgainText.setAlignment(Align.left);
        buttonSpinAgainText.setText("SPIN AGAIN");
        buttonSpinAgain.addActor(buttonSpinAgainText);

        buttonSpinAgainCurrency = new SpriteActor(game.getTexture("icons/diamond"));
        // The icon scales around its centre, so its drawn left edge is 13.5 only when the texture
        // is 15 wide; the cost label at 33.5 sits 20 to the right of this position.
        buttonSpinAgainCurrency.setPosition(13.5f,
                -buttonSpinAgainCurrency.getHeight() / 2);
        buttonSpinAgainCurrency.setOrigin(
                buttonSpinAgainCurrency.getWidth() / 2,
                buttonSpinAgainCurrency.getHeight() / 2);
        buttonSpinAgainCurrency.setScale(
                SUCCESS_CURRENCY_SIZE / buttonSpinAgainCurrency.getWidth(),
                SUCCESS_CURRENCY_SIZE / buttonSpinAgainCurrency.getHeight());
        buttonSpinAgain.addActor(buttonSpinAgainCurrency);

        buttonSpinAgainAmount = new DistanceFieldLabel(game, "Langdon", SUCCESS_BUTTON_TEXT_SIZE,
                Color.WHITE);
        buttonSpinAgainAmount.setPosition(33.5f, -2);
        buttonSpinAgainAmount.setAlignment(Align.left);
        // Placeholder cost until setSpinAgainCost replaces it.
        buttonSpinAgainAmount.setText("10");
        buttonSpinAgain.addActor(buttonSpinAgainAmount);

        buttonSpinAgain.setPosition(SUCCESS_BUTTON_WIDTH / 2 + 5,
                GENERAL_INFO_Y + 40);
        buttonSpinAgain.addListener(buttonClick);
        buttonSpinAgain.setVisible(false);
        generalInfo.addActor(buttonSpinAgain);

        // Alpha starts at 0 and the panel starts invisible, so the first fadeGeneralInfo(false)
        // animates from fully transparent to opaque.
        generalInfo.setColor(generalInfo.getColor().r, generalInfo.getColor().g,
                generalInfo.getColor().b, 0);
        generalInfo.setVisible(false);
        addActor(generalInfo);

        // prize details for the square
        details = new Group();

        // Sprite as wide as the viewport (truncated to int), 3 high, with RGB 229/78/48 at full
        // alpha.
        detailsHighlight = new SpriteActor(game.getColorSprite((int) game.getViewportWidth(), 3,
                229 / 255f, 78 / 255f, 48 / 255f, 255 / 255f, true));
        detailsHighlight.setPosition(
                -detailsHighlight.getWidth() / 2,
                DETAILS_MAX_Y - detailsHighlight.getHeight());
        details.addActor(detailsHighlight);

        // Height = viewportHeight/2 + DETAILS_MAX_Y - 3. For an 800-high viewport that is 400 - 40
        // - 3 = 357, so placed at y = -400 it ends at -43, exactly the bottom of the highlight
        // bar.
        detailsBackground = new SpriteActor(game.getColorSprite((int) game.getViewportWidth(),
                (int) ((game.getViewportHeight() / 2 + DETAILS_MAX_Y -
                        detailsHighlight.getHeight())), 0, 0, 0, 204 / 255f, true));
        detailsBackground.setPosition(
                -detailsBackground.getWidth() / 2,
                -game.getViewportHeight() / 2);
        details.addActor(detailsBackground);

        detailsImage = new SpriteActor(game.getTexture("icons/bomb"));
        detailsImage.setOrigin(
                detailsImage.getWidth() / 2,
                detailsImage.getHeight() / 2);
        // With centre origin and a 100 scale, the visual centre is x + w/2 = -30 - 50 - 5 = -85
        // and y-centre = -40 - 3 - 20 - 50 = -113. The image therefore spans -135..-35
        // horizontally, 5 short of the anchor.
        detailsImage.setPosition(
                DETAILS_ITEM_MAX_X - detailsImage.getWidth() / 2 - DETAILS_ITEM_SIZE / 2 - 5,
                DETAILS_MAX_Y - detailsHighlight.getHeight() - 20 - detailsImage.getHeight() / 2 -
                        DETAILS_ITEM_SIZE / 2);
        detailsImage.setScale(
                DETAILS_ITEM_SIZE / detailsImage.getWidth());
        details.addActor(detailsImage);

        detailsHeader = new DistanceFieldLabel(game, "Langdon", DETAILS_HEADER_SIZE,
                new Color(243 / 255f, 61 / 255f, 48 / 255f, 1));
        // Starts at x = -25, just right of the prize image, and 30 below the top of the highlight
        // bar: -40 - 3 - 30 = -73.
        detailsHeader.setPosition(-25,
                DETAILS_MAX_Y - detailsHighlight.getHeight() - 30);
        detailsHeader.setAlignment(Align.left);
        detailsHeader.setText("IT'S GONNA BLOW!!!");
        details.addActor(detailsHeader);

        detailsText = new DistanceFieldLabel(game, "Langdon", DETAILS_TEXT_SIZE, Color.WHITE);
        // Span s = viewportWidth/2 + 30 - 20; the label is 5s/3 wide and starts s/3 left of the
        // header. For a 480-wide viewport s = 250, so the width is about 416.7 and x is about
        // -108.3.
        detailsText.setWidth(
                (game.getViewportWidth() / 2 - DETAILS_ITEM_MAX_X - 20) * 5 / 3);
        detailsText.setPosition(
                -25 - (game.getViewportWidth() / 2 - DETAILS_ITEM_MAX_X - 20) / 3,
                DETAILS_MAX_Y - detailsHighlight.getHeight() - 45);
        detailsText.setWrap(true);
        // Top-left alignment keeps the first line fixed and lets extra wrapped lines grow
        // downward.
        detailsText.setAlignment(Align.top, Align.left);
        detailsText.setText(
                ("You've landed on a bomb. Defuse the bomb to try again, or give up and lose " +
                        "everything?").toUpperCase());
        details.addActor(detailsText);

        detailsCurrency = new SpriteActor(game.getTexture("icons/diamond"));
        detailsCurrency.setOrigin(
                detailsCurrency.getWidth() / 2,
                detailsCurrency.getHeight() / 2);
        // After scaling to 30 around its centre, the icon's centre is x = -30 + 15 = -15 and y =
        // -43 - 105 - 15 = -163, so it covers -30..0 horizontally.
        detailsCurrency.setPosition(
                DETAILS_ITEM_MAX_X - detailsCurrency.getWidth() / 2 + 15,
                DETAILS_MAX_Y - detailsHighlight.getHeight() - 105 -
                        detailsCurrency.getHeight() / 2 - 15);
        detailsCurrency.setScale(
                DETAILS_CURRENCY_SIZE / detailsCurrency.getWidth());
        details.addActor(detailsCurrency);

        detailsAmount = new DistanceFieldLabel(game, "Langdon", DETAILS_CURRENCY_TEXT_SIZE,
                Color.WHITE);
        // Offset from the icon's unscaled position plus the scaled size, so the gap between icon
        // and amount depends on the diamond texture's own size.
        detailsAmount.setPosition(detailsCurrency.getX() + DETAILS_CURRENCY_SIZE + 5,
                detailsCurrency.getY() + 10);
        detailsAmount.setAlignment(Align.left);
        detailsAmount.setText("10");
        details.addActor(detailsAmount);

        buttonNo = new Group();
        buttonNoBackground = new SpriteActor(game.getTexture("buttons/gray_button"));
        buttonNoBackground.setOrigin(
                buttonNoBackground.getWidth() / 2,
                buttonNoBackground.getHeight() / 2);
        buttonNoBackground.setPosition(
                -buttonNoBackground.getWidth() / 2,
                -buttonNoBackground.getHeight() / 2);
        buttonNoBackground.setScale(
                INFO_BUTTON_WIDTH / buttonNoBackground.getWidth(),
                INFO_BUTTON_HEIGHT / buttonNoBackground.getHeight());
        buttonNo.addActor(buttonNoBackground);

        buttonNoBackgroundPressed = new SpriteActor(
                game.getTexture("buttons/gray_button_pressed"));
        buttonNoBackgroundPressed.setOrigin(
                buttonNoBackgroundPressed.getWidth() / 2,
                buttonNoBackgroundPressed.getHeight() / 2);
        buttonNoBackgroundPressed.setPosition(
                -buttonNoBackgroundPressed.getWidth() / 2,
                -buttonNoBackgroundPressed.getHeight() / 2);
        buttonNoBackgroundPressed.setScale(
                INFO_BUTTON_WIDTH / buttonNoBackgroundPressed.getWidth(),
                INFO_BUTTON_HEIGHT / buttonNoBackgroundPressed.getHeight());
        buttonNoBackgroundPressed.setVisible(false);
        buttonNo.addActor(buttonNoBackgroundPressed);

        buttonNoText = new DistanceFieldLabel(game, "Langdon", INFO_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonNoText.setPosition(0, -2);
        buttonNoText.setAlignment(Align.center);
        buttonNoText.setText("NO");
        buttonNo.addActor(buttonNoText);

        // No is centred at x = -45 and Yes at +45, 10 above the viewport bottom, with a 10-wide
        // gap between the two 80-wide buttons.
        buttonNo.setPosition(-INFO_BUTTON_WIDTH / 2 - 5,
                -game.getViewportHeight() / 2 + 10);
        buttonNo.addListener(buttonClick);
        details.addActor(buttonNo);

        buttonYes = new Group();
        buttonYesBackground = new SpriteActor(game.getTexture("buttons/green_button"));
        buttonYesBackground.setOrigin(
                buttonYesBackground.getWidth() / 2,
                buttonYesBackground.getHeight() / 2);
        buttonYesBackground.setPosition(
                -buttonYesBackground.getWidth() / 2,
                -buttonYesBackground.getHeight() / 2);
        buttonYesBackground.setScale(
                INFO_BUTTON_WIDTH / buttonYesBackground.getWidth(),
                INFO_BUTTON_HEIGHT / buttonYesBackground.getHeight());
        buttonYes.addActor(buttonYesBackground);

        buttonYesBackgroundPressed = new SpriteActor(
                game.getTexture("buttons/green_button_pressed"));
        buttonYesBackgroundPressed.setOrigin(
                buttonYesBackgroundPressed.getWidth() / 2,
                buttonYesBackgroundPressed.getHeight() / 2);
        buttonYesBackgroundPressed.setPosition(
                -buttonYesBackgroundPressed.getWidth() / 2,
                -buttonYesBackgroundPressed.getHeight() / 2);
        buttonYesBackgroundPressed.setScale(
                INFO_BUTTON_WIDTH / buttonYesBackgroundPressed.getWidth(),
                INFO_BUTTON_HEIGHT / buttonYesBackgroundPressed.getHeight());
        buttonYesBackgroundPressed.setVisible(false);
        buttonYes.addActor(buttonYesBackgroundPressed);

        buttonYesText = new DistanceFieldLabel(game, "Langdon", INFO_BUTTON_TEXT_SIZE, Color.WHITE);
        buttonYesText.setPosition(0, -2);
        buttonYesText.setAlignment(Align.center);
        buttonYesText.setText("YES");
        buttonYes.addActor(buttonYesText);

        buttonYes.setPosition(INFO_BUTTON_WIDTH / 2 + 5,
                -game.getViewportHeight() / 2 + 10);
        buttonYes.addListener(buttonClick);
        details.addActor(buttonYes);

        // Same hidden, transparent start as the general-info panel, so fadeDetails(false) fades it
        // in from alpha 0.
        details.setColor(details.getColor().r, details.getColor().g,
                details.getColor().b, 0);
        details.setVisible(false);
        addActor(details);

        // Added after details, so the header stays drawn above the details background.
        addActor(header);
    }

    /**
     * Reports the viewport size, not the bounds of the children, so anything that asks this group
     * for its size gets the full screen.
     */
    @Override
    public float getWidth() {
        return game.getViewportWidth();
    }

    @Override
    public float getHeight() {
        return game.getViewportHeight();
    }

    /**
     * Upper-cases to match the other labels; a null text throws NullPointerException from
     * toUpperCase. The same holds for every setter below.
     */
    public void setGeneralInfoText(String text) {
        generalInfoText.setText(text.toUpperCase());
    }

    /**
     * Replaces the cost shown next to the diamond on the Spin Again button.
     */
    public void setSpinAgainCost(String text) {
        buttonSpinAgainAmount.setText(text.toUpperCase());
    }

    /**
     * Shows or hides the Continue and Spin Again buttons together, independent of the panel's
     * fade.
     */
    public void setGeneralInfoButtonVisibility(boolean visible) {
        buttonContinue.setVisible(visible);
        buttonSpinAgain.setVisible(visible);
    }

    /**
     * For a fade-in the panel must be visible before the tween starts, or the rising alpha would
     * never be drawn. For a fade-out, visibility is cleared only in the COMPLETE callback so the
     * fade can play first. Creating the tween inside postRunnable adds it to game.tweenManager on
     * the application thread, whichever thread calls this; delay postpones the 500-long fade.
     */
    public void fadeGeneralInfo(final boolean fadeOut, final float delay) {
        if (!fadeOut) {
            generalInfo.setVisible(true);
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // tween type 4 animates the actor's opacity
                Tween.to(generalInfo, 4, 500).target(fadeOut ? 0 : 1)
                        .delay(delay).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        // The fade-in needs no completion work, since visibility was already set
                        // before posting.
                        if (fadeOut) {
                            generalInfo.setVisible(false);
                        }
                    }
                }).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
            }
        });
    }

    /**
     * Replaces the red headline of the details panel.
     */
    public void setDetailsHeader(String text) {
        detailsHeader.setText(text.toUpperCase());
    }

    public void setDetailsText(String text) {
        detailsText.setText(text.toUpperCase());
    }

    /**
     * Replaces the amount shown beside the details diamond.
     */
    public void setDetailsCost(String text) {
        detailsAmount.setText(text.toUpperCase());
    }

    /**
     * Shows or hides the No and Yes pair together.
     */
    public void setDetailsButtonVisibility(boolean visible) {
        buttonNo.setVisible(visible);
        buttonYes.setVisible(visible);
    }

    /**
     * Same mechanics as fadeGeneralInfo, applied to the details panel: shown before a fade-in, and
     * hidden only when a fade-out completes.
     */
    public void fadeDetails(final boolean fadeOut, final float delay) {
        if (!fadeOut) {
            details.setVisible(true);
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // tween type 4 animates the actor's opacity
                Tween.to(details, 4, 500).target(fadeOut ? 0 : 1)
                        .delay(delay).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        if (fadeOut) {
                            details.setVisible(false);
                        }
                    }
                }).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
            }
        });
    }

    /**
     * Removing the listener makes further touches on this button do nothing until the tween
     * callback puts it back 250 tween-clock units later. The pressed sprite stays visible for that
     * same span.
     */
    public void continueClicked() {
        buttonContinue.removeListener(buttonClick);
        buttonContinueBackgroundPressed.setVisible(true);

        // The restore is scheduled through postRunnable so the tween is created on the application
        // thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        buttonContinue.addListener(buttonClick);
                        buttonContinueBackgroundPressed.setVisible(false);
                    }
                }).delay(250).start(game.tweenManager);
            }
        });

        // Called straight away, not after the press flash; false tells the delegate the player
        // declined another spin.
        delegate.onSpinAgainPrompt(false);
    }

    /**
     * Same press-flash and re-arm sequence as continueClicked, for the Spin Again button.
     */
    public void spinAgainClicked() {
        buttonSpinAgain.removeListener(buttonClick);
        buttonSpinAgainBackgroundPressed.setVisible(true);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        buttonSpinAgain.addListener(buttonClick);
                        buttonSpinAgainBackgroundPressed.setVisible(false);
                    }
                }).delay(250).start(game.tweenManager);
            }
        });

        // true reports that the player chose to spin again.
        delegate.onSpinAgainPrompt(true);
    }

    /**
     * Same press-flash and re-arm sequence, for the No button of the details panel.
     */
    public void noClicked() {
        buttonNo.removeListener(buttonClick);
        buttonNoBackgroundPressed.setVisible(true);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        buttonNo.addListener(buttonClick);
                        buttonNoBackgroundPressed.setVisible(false);
                    }
                }).delay(250).start(game.tweenManager);
            }
        });

        // false reports that the player declined the defuse prompt.
        delegate.onDefuseBombPrompt(false);
    }

    /**
     * Same press-flash and re-arm sequence, for the Yes button.
     */
    public void yesClicked() {
        buttonYes.removeListener(buttonClick);
        buttonYesBackgroundPressed.setVisible(true);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        buttonYes.addListener(buttonClick);
                        buttonYesBackgroundPressed.setVisible(false);
                    }
                }).delay(250).start(game.tweenManager);
            }
        });

        // true reports that the player accepted the defuse prompt; as with the other buttons, this
        // fires before the pressed sprite is cleared.
        delegate.onDefuseBombPrompt(true);
    }
}
