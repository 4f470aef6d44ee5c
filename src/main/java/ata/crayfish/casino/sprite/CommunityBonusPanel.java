/*
 * Builds and drives a libGDX scene2d bar in one of three layouts, chosen once in the constructor:
 * an item collection bar, a jackpot display (a title panel, or a happy hour banner with timer,
 * starter avatar and purchase button), or a community bonus meter of six mirrored bulb pairs. Most
 * player-related calls pass straight to an optional PlayerPanel, while progress, jackpot and happy
 * hour calls touch only the actors of the active layout. Animations are Universal Tween Engine
 * timelines, posted with Gdx.app.postRunnable and started on the game's shared tween manager.
 * hideCommunityBonusPanel and resetTilePositions form a pair: the first hides the layout's actors,
 * and the second restores them and replays the happy hour look from the last known state.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Locale;

public class CommunityBonusPanel extends Group {
    private static final String TAG = "SlotGame";
    private static final String OFF_LIGHT = "community_bonus/off_light";
    private static final String RED_LIGHT = "community_bonus/red_light";
    private static final String ORANGE_LIGHT = "community_bonus/orange_light";
    private static final String YELLOW_LIGHT = "community_bonus/yellow_light";
    /**
     * The index is the brightness level used by updateProgress, from 0 for off to 3 for the
     * brightest. Overlays are only created for levels 1 to 3, because level 0 removes the overlay
     * instead.
     */
    private static final String[] LIGHTS = {
                                            OFF_LIGHT,
                                            RED_LIGHT,
                                            ORANGE_LIGHT,
                                            YELLOW_LIGHT
    };

    /**
     * Set while a flash sequence runs. It stops updateProgress from rebuilding overlays and stops
     * a second flash from starting.
     */
    private boolean flashingLights = false;
    /**
     * Base bulb sprites, created once for the community bonus layout and never replaced
     * afterwards.
     */
    private ArrayList<SpriteActor> leftBulbs = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> rightBulbs = new ArrayList<SpriteActor>();
    /**
     * Overlay sprites drawn over the bulbs at matching indexes. An entry is null while that bulb
     * pair is unlit, and the left and right lists are always set together.
     */
    private ArrayList<SpriteActor> leftLights = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> rightLights = new ArrayList<SpriteActor>();
    private boolean isItemCollect = true;
    /**
     * The last happy hour state passed to updateHappyHourTimer. The blink loop's callback and
     * resetTilePositions also read it.
     */
    private boolean isHappyHourActive = false;
    /**
     * Bulbs per side. Each bulb holds up to LIGHTS.length - 1 = 3 levels, so the meter spans 18
     * levels.
     */
    private int numLights = 6;
    /**
     * Number of lit bulb pairs counted outward from the center, recomputed by updateProgress.
     * flashProgressLights treats the last of them as the top light.
     */
    private int numActiveLights = 0;
    /**
     * Horizontal gap between neighbouring bulbs on the same side.
     */
    private int lightPadding = 1;
    /**
     * Distance from the group's center to the center of the first bulb on each side.
     */
    private int lightCenterOffset = 94;
    /**
     * Length of one fade half in flashProgressLights, so one dim-and-restore cycle takes twice
     * this.
     */
    private final float LIGHTS_FADE_DURATION = 120f;

    /**
     * Two frames of the active happy hour header, which startHappyHour shows in turn.
     */
    private ArrayList<SpriteActor> bannerBgAnim = new ArrayList<SpriteActor>();

    private CrayfishGame game;
    private boolean isJackpot;
    private int jackpotType;
    private boolean isTournament;
    private boolean isHappyHour;
    private String happyHourLocalizedPrice;
    private Actor panel;
    private ItemBar itemBar;
    private DistanceFieldLabel jackpotWinnings;
    private Actor bannerBg;
    private Actor jackpotContainer;
    private Actor happyHourBeerInactive;
    private Actor happyHourBeerActive;
    private Actor happyHourSpeechBubble;
    private Actor happyHourTimer;
    private Actor happyHourChipsPayout;
    private SpriteActor happyHourMultiplier;
    private SimplePlayerTile happyHourStarterAvatar;
    private DistanceFieldLabel happyHourTimerText;
    private Button happyHourButton;
    private DistanceFieldLabel happyHourButtonText;
    private DistanceFieldLabel happyHourButtonCost;
    /**
     * Shared by all instances; every constructor rebuilds both styles from its game's textures.
     * The button switches between them in startHappyHour and stopHappyHour.
     */
    private static Button.ButtonStyle HAPPY_HOUR_INACTIVE;
    private static Button.ButtonStyle HAPPY_HOUR_ACTIVE;
    private Actor jackpotPanel;
    private Actor communityBonusText;
    private PlayerPanel playerPanel;
    private Actor rightButton;
    private Actor bigButton;

    private static final String HAPPY_HOUR_TEXT_ACTIVE = "EXTEND";
    private static final String HAPPY_HOUR_TEXT_INACTIVE = "START NOW";

    public CommunityBonusPanel(CrayfishGame game, int jackpotType, boolean isItemCollect, int showItemsInTransit, int itemProgress,
                                int totalItems, int totalSlots, boolean isTournament, ClickListener playerListener, ClickListener bigButtonListener, ClickListener happyHourButtonListener) {
        HAPPY_HOUR_INACTIVE = new Button.ButtonStyle(new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_default")),
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_default_pressed")), null);
        HAPPY_HOUR_ACTIVE = new Button.ButtonStyle(new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_orange")),
                new SpriteDrawable(game.getTexture("diamond_slot_machine/btn_orange_pressed")), null);
        this.game = game;
        // A jackpot layout needs a nonzero type and no item collection, so item collection wins
        // when both are given.
        this.isJackpot = jackpotType != 0 && !isItemCollect;
        this.jackpotType = jackpotType;
        this.isItemCollect = isItemCollect;
        this.isTournament = isTournament;
        // Happy hour is jackpot type 2. This flag alone decides whether a player panel is built
        // and whether the happy hour setters do anything.
        this.isHappyHour = isJackpot && jackpotType == 2;
        this.happyHourLocalizedPrice = happyHourLocalizedPrice;

        panel = new SpriteActor(game.getTexture("community_bonus/community_bonus_bar"));
        // Centers the bar horizontally on the group's origin with its lower edge at y = -43. The
        // other layouts are positioned around this same origin.
        panel.setPosition(-panel.getWidth() / 2, -43);
        addActor(panel);

        // Exactly one layout is built. Later methods choose the same branch from isItemCollect,
        // isJackpot and jackpotType, which are not changed after construction.
        if (isItemCollect) {
            itemBar = new ItemBar(this.game, totalSlots, totalItems);
            itemBar.setProgress(showItemsInTransit, itemProgress);
            itemBar.setPosition(-itemBar.getWidth() / 2, -40);
        } else if (isJackpot) {
            jackpotWinnings = new DistanceFieldLabel(game, "Mission-Gothic", 14, Color.WHITE);

            // Draw either the big jackpot panel or happy hour panel
            if (jackpotType == 1 || jackpotType == 3) {
                jackpotPanel = new SpriteActor(game.getTexture("community_bonus/jackpot_title"));
                jackpotPanel.setPosition(-jackpotPanel.getWidth() / 2, -jackpotPanel.getHeight() / 2 - 30);
                jackpotWinnings.setPosition(5, jackpotPanel.getY() + 5);

                addActor(jackpotPanel);
            } else {
                bannerBg = new SpriteActor(game.getTexture("diamond_slot_machine/diamond_banner_bg"));
                jackpotContainer = new SpriteActor(game.getTexture("diamond_slot_machine/bg_diamondsjackpot"));
                happyHourBeerInactive = new SpriteActor(game.getTexture("diamond_slot_machine/icon_nonactive_2beers"));
                happyHourBeerActive = new SpriteActor(game.getTexture("diamond_slot_machine/icon_active_beer"));
                happyHourSpeechBubble = new SpriteActor(game.getTexture("diamond_slot_machine/icon_active_speechbubble"));
                happyHourTimer = new SpriteActor(game.getTexture("diamond_slot_machine/icon_timer"));
                happyHourChipsPayout = new SpriteActor(game.getTexture("diamond_slot_machine/text_chipspayout"));
                happyHourMultiplier = new SpriteActor(game.getTexture("diamond_slot_machine/text_2x"));

                // Both frames use the same texture name with frame arguments 1 and 2, and are
                // stacked exactly on the background at 141.
                bannerBgAnim.add(new SpriteActor(game.getTexture("diamond_slot_machine/diamondmachineheader_active", false, 1)));
                bannerBgAnim.add(new SpriteActor(game.getTexture("diamond_slot_machine/diamondmachineheader_active", false, 2)));

                happyHourStarterAvatar = new SimplePlayerTile(game);
                happyHourTimerText = new DistanceFieldLabel(game, "Aldo", 8, Color.WHITE);
                happyHourButton = new Button(HAPPY_HOUR_INACTIVE);
                happyHourButtonText = new DistanceFieldLabel(game, "Langdon", 14, Color.WHITE);
                happyHourButtonCost = new DistanceFieldLabel(game, "Langdon", 24, Color.WHITE);

                bannerBg.setPosition(-bannerBg.getWidth() / 2, -bannerBg.getHeight() / 2);
                bannerBgAnim.get(0).setPosition(bannerBg.getX(), bannerBg.getY());
                bannerBgAnim.get(1).setPosition(bannerBg.getX(), bannerBg.getY());

                jackpotContainer.setPosition(-bannerBg.getWidth() / 4 - 8, bannerBg.getY() + 1);

                happyHourChipsPayout.setPosition(bannerBg.getX() + bannerBg.getWidth() / 2 - happyHourMultiplier.getWidth() / 2 + 4, bannerBg.getY() + bannerBg.getHeight() / 3);
                // The multiplier sits directly left of the chips payout text on the same line;
                // setHappyHourMultiplier later swaps its sprite.
                happyHourMultiplier.setPosition(happyHourChipsPayout.getX() - happyHourMultiplier.getWidth(), happyHourChipsPayout.getY());

                happyHourBeerInactive.setPosition(bannerBg.getX() - 5, -happyHourBeerInactive.getHeight() / 2 + 4);
                happyHourBeerActive.setPosition(bannerBg.getX() + happyHourBeerActive.getWidth() / 4 - 5, bannerBg.getY() + happyHourBeerActive.getHeight() / 4);
                happyHourStarterAvatar.setPosition(happyHourBeerActive.getX() + happyHourBeerActive.getWidth() + 15, happyHourBeerActive.getY() + happyHourBeerActive.getHeight());
                happyHourSpeechBubble.setPosition(happyHourStarterAvatar.getX() - happyHourStarterAvatar.getWidth() - 5, happyHourStarterAvatar.getY() + 10);
                happyHourTimer.setPosition(bannerBg.getWidth() / 4 - 10, bannerBg.getY() + happyHourTimer.getHeight() * 2.5f - 5);

                happyHourTimerText.setPosition(happyHourTimer.getX() + 30, happyHourTimer.getY() + 10);
                happyHourTimerText.setSize(45, happyHourTimerText.getHeight());
                happyHourTimerText.setAlignment(Align.center);

                // Scaling uses the default origin at the lower left corner, so these icons shrink
                // toward that corner.
                happyHourBeerActive.setScale(0.75f);
                happyHourSpeechBubble.setScale(0.75f);
                happyHourStarterAvatar.setSize(45, 45);
                // Tapping the starter avatar fires the same listener as the player panel.
                happyHourStarterAvatar.addListener(playerListener);

                happyHourButton.addListener(happyHourButtonListener);
                // The button's size comes from the timer icon: three quarters of its width plus 10
                // wide, and twice its height tall.
                happyHourButton.setSize(happyHourTimer.getWidth() * 0.75f + 10, happyHourTimer.getHeight() * 2);
                happyHourButton.setPosition(bannerBg.getWidth() / 4 - 2, bannerBg.getY() + happyHourButtonText.getHeight());

                jackpotContainer.setScaleX(0.9f);

                happyHourButtonText.setText(HAPPY_HOUR_TEXT_INACTIVE);
                happyHourButtonCost.setText(happyHourLocalizedPrice);
                // The label is centered horizontally on the button and sits near its top edge; the
                // cost label goes underneath it at 175.
                happyHourButtonText.setPosition(happyHourButton.getX() + happyHourButton.getWidth() / 2 - happyHourButtonText.getWidth() / 2, happyHourButton.getY() + happyHourButton.getHeight() - 1.5f * happyHourButtonText.getHeight() - 5);
                happyHourButtonText.setAlignment(Align.center);

                happyHourButtonCost.setPosition(happyHourButton.getX() + happyHourButton.getWidth() / 2 - happyHourButtonText.getWidth() / 2, happyHourButtonText.getY() - happyHourButtonText.getHeight() - 8);
                happyHourButtonCost.setAlignment(Align.center);

                // scene2d draws children in the order they are added. So the animated header
                // frames cover the background, and the labels draw above the button.
                addActor(bannerBg);
                addActor(bannerBgAnim.get(0));
                addActor(bannerBgAnim.get(1));
                addActor(jackpotContainer);
                addActor(happyHourChipsPayout);
                addActor(happyHourMultiplier);
                addActor(happyHourBeerInactive);
                addActor(happyHourStarterAvatar);
                addActor(happyHourSpeechBubble);
                addActor(happyHourBeerActive);
                addActor(happyHourTimer);
                addActor(happyHourTimerText);
                addActor(happyHourButton);
                addActor(happyHourButtonText);
                addActor(happyHourButtonCost);

                jackpotWinnings.setPosition(7, bannerBg.getY() + 8);

                // The banner starts in its inactive look; startHappyHour runs only once
                // updateHappyHourTimer reports an active happy hour.
                stopHappyHour();
            }

            // This text shows until the first updateJackpot call replaces it.
            jackpotWinnings.setText("50,000");
            jackpotWinnings.setAlignment(Align.left);
            addActor(jackpotWinnings);
        } else {
            communityBonusText = new SpriteActor(game.getTexture("community_bonus/community_bonus_title"));
            communityBonusText.setPosition(-communityBonusText.getWidth() / 2, -34);
            addActor(communityBonusText);

            // Left bulbs step outward from the center. With a 10 pixel bulb, the centers land at x
            // = -94, -105, -116 and so on, each step being the width plus 1 pixel of padding.
            // Every bulb is centered vertically at -43 + 12 = -31.
            for (int i = 0; i < numLights; i++) {
                SpriteActor bulb = new SpriteActor(game.getTexture(OFF_LIGHT));
                bulb.setPosition(-bulb.getWidth() / 2 - lightCenterOffset - (lightPadding + bulb.getWidth()) * i, panel.getY() + 12 - bulb.getHeight() / 2);
                leftBulbs.add(bulb);
                // The null placeholder keeps leftLights index-aligned with leftBulbs, which
                // updateProgress relies on.
                leftLights.add(null);
                addActor(bulb);
            }

            for (int i = 0; i < numLights; i++) {
                SpriteActor bulb = new SpriteActor(game.getTexture(OFF_LIGHT));
                // The right side mirrors the left: centers at +94, +105, +116 for the same 10
                // pixel bulb.
                bulb.setPosition(-bulb.getWidth() / 2 + lightCenterOffset + (lightPadding + bulb.getWidth()) * i, panel.getY() + 12 - bulb.getHeight() / 2);
                rightBulbs.add(bulb);
                rightLights.add(null);
                addActor(bulb);
            }
        }

        // Only happy hour omits the player panel, which is why every PlayerPanel delegate below
        // checks for null. The last argument is 2 for tournaments and 1 otherwise.
        if (!isHappyHour) {
            playerPanel = new PlayerPanel(game, playerListener, isTournament ? 2 : 1);
            addActor(playerPanel);
        }


        rightButton = new SpriteActor(game.getTexture("community_bonus/bt_arrow_right"));
        // A centered origin lets pulseArrow scale the arrow in place.
        rightButton.setOrigin(rightButton.getWidth() / 2, rightButton.getHeight() / 2);
        // Places the arrow at the bar's right edge, 2 pixels in, at y = 0.
        rightButton.setPosition(panel.getWidth() / 2 - rightButton.getWidth() - 2, 0);
        addActor(rightButton);

        // The empty style gives an invisible 30 by 70 touch area over the bar's right end, larger
        // than the arrow sprite.
        bigButton = new Button(new Button.ButtonStyle());
        bigButton.setSize(30, 70);
        bigButton.setPosition(panel.getWidth() / 2 - bigButton.getWidth(), -20);
        bigButton.addListener(bigButtonListener);
        addActor(bigButton);

        // Added last, so the item bar draws above every other child.
        if (itemBar != null) {
            addActor(itemBar);
        }
    }

    public void setHappyHourMultiplier(int multiplier) {
        if (isHappyHour) {
            // Builds the texture name from the value, so 3 gives "diamond_slot_machine/text_3x".
            // Locale.US keeps the digits ASCII whatever the device locale.
            happyHourMultiplier.setSprite(game.getTexture(String.format(Locale.US, "diamond_slot_machine/text_%dx", multiplier)));
        }
    }

    @Override
    public float getHeight() {
        // Reports the background bar's size, so callers measure this group by that sprite alone,
        // whatever the other children add.
        return panel.getHeight();
    }

    @Override
    public float getWidth() {
        return panel.getWidth();
    }

    public void updateWinnings(int userId, long winnings) {
        // Like the delegates that follow, this forwards to the player panel and does nothing in
        // the happy hour layout, which has none.
        if (this.playerPanel != null) {
            playerPanel.updateWinnings(userId, winnings);
        }
    }

    public void updateRank(int userId, int rank) {
        if (this.playerPanel != null) {
            playerPanel.updateRank(userId, rank, true);
        }
    }

    public void setAvatar(final int userId, final byte[] avatar, boolean animate) {
        if (this.playerPanel != null) {
            playerPanel.setAvatar(userId, avatar, animate);
        }
    }

    public void updateAvatar(final int userId, final byte[] avatar) {
        if (this.playerPanel != null) {
            playerPanel.updateAvatar(userId, avatar);
        }
    }

    public void refreshDynamicContent() {
        if (this.playerPanel != null) {
            playerPanel.refreshDynamicContent();
        }
    }

    public void addUser(GenericUser user, long chips, boolean isCenter) {
        if (this.playerPanel != null) {
            playerPanel.addUser(user, chips, isCenter);
        }
    }

    public void animateGift(int senderId, int receiverId, byte[] gift, int rollCount) {
        if (this.playerPanel != null) {
            playerPanel.animateGift(senderId, receiverId, gift, rollCount);
        }
    }

    public void setGift(int userId, byte[] gift, int rollCount) {
        if (this.playerPanel != null) {
            playerPanel.setGift(userId, gift, rollCount);
        }
    }

    public void removeUser(int userId, boolean animate) {
        if (this.playerPanel != null) {
            playerPanel.removeUser(userId, animate);
        }
    }

    public void pulseArrow(final float wait) {
        // Posted to run on the render thread. After wait, the arrow grows to 1.3 times and back
        // three times, each step taking 200 tween units.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Tween type 2 scales the arrow on both axes
                Timeline.createSequence()
                        .delay(wait)
                        .push(Tween.to(rightButton, 2, 200).target(1.3f, 1.3f))
                        .push(Tween.to(rightButton, 2, 200).target(1, 1))
                        .push(Tween.to(rightButton, 2, 200).target(1.3f, 1.3f))
                        .push(Tween.to(rightButton, 2, 200).target(1, 1))
                        .push(Tween.to(rightButton, 2, 200).target(1.3f, 1.3f))
                        .push(Tween.to(rightButton, 2, 200).target(1, 1))
                        .start(game.tweenManager);
            }
        });

        // The rank pulse is requested with the same wait, so it lines up with the arrow pulse.
        if (playerPanel != null)
            playerPanel.pulseRank(wait); 
    }

    public void updateProgress(float percent) {
        // Skipped while a flash runs, and in the jackpot and item layouts, which have no bulbs.
        if (!flashingLights && !isJackpot && !isItemCollect) {
            // Maps percent onto 18 levels (6 bulbs times 3). For example, 0.3 gives round(5.4) =
            // 5, so bulb 0 takes level 3 (yellow), bulb 1 level 2 (orange), bulbs 2 to 5 go dark,
            // and numActiveLights ends at 2. A percent above 1 leaves every bulb at level 3.
            int numImage = Math.round(numLights * (LIGHTS.length - 1) * percent);

            numActiveLights = 0;

            for (int i = 0; i < numLights; i++) {
                SpriteActor leftBulb = leftBulbs.get(i);
                SpriteActor rightBulb = rightBulbs.get(i);

                // This bulb has no level left, so any overlay it shows is removed and both of its
                // slots are nulled.
                if (numImage == 0) {
                    if (leftLights.get(i) != null && rightLights.get(i) != null) {
                        removeActor(leftLights.get(i));
                        removeActor(rightLights.get(i));
                        leftLights.set(i, null);
                        rightLights.set(i, null);
                    }
                } else {
                    // Lit pairs are contiguous from index 0, so the last lit index plus one gives
                    // their count.
                    numActiveLights = i + 1;
                    // The level is clamped to 3, and in this branch it is at least 1, so OFF_LIGHT
                    // is never used as an overlay.
                    SpriteActor left = new SpriteActor(game.getTexture(LIGHTS[numImage > (LIGHTS.length - 1) ? LIGHTS.length - 1 : numImage]));
                    left.setPosition(leftBulb.getX() + (leftBulb.getWidth() - left.getWidth()) / 2,
                            leftBulb.getY() + (leftBulb.getHeight() - left.getHeight()) / 2);
                    left.setOrigin(left.getWidth() / 2, left.getHeight() / 2);
                    // Scaling around the centered origin shrinks the overlay in place inside the
                    // bulb.
                    left.setScale(0.75f, 0.75f);

                    SpriteActor right = new SpriteActor(game.getTexture(LIGHTS[numImage > (LIGHTS.length - 1) ? LIGHTS.length - 1 : numImage]));
                    right.setPosition(rightBulb.getX() + (rightBulb.getWidth() - right.getWidth()) / 2,
                            rightBulb.getY() + (rightBulb.getHeight() - right.getHeight()) / 2);
                    right.setOrigin(right.getWidth() / 2, right.getHeight() / 2);
                    right.setScale(0.75f, 0.75f);

                    // The old overlays leave the group before the new ones are stored; otherwise
                    // every call would stack another sprite on the bulb.
                    if (leftLights.get(i) != null && rightLights.get(i) != null) {
                        removeActor(leftLights.get(i));
                        removeActor(rightLights.get(i));
                    }

                    leftLights.set(i, left);
                    rightLights.set(i, right);

                    addActor(left);
                    addActor(right);
                }

                // Each bulb uses up to three levels, and the remainder passes to the next bulb
                // outward, floored at 0.
                numImage -= LIGHTS.length - 1;

                if (numImage < 0) {
                    numImage = 0;
                }
            }
        }
    }

    public void runWinAnimation(int userId, long winnings) {
        if (playerPanel != null) {
            playerPanel.runWinAnimation(userId, winnings);
        }

        // Only the community bonus layout reacts here; in the other layouts flashProgressLights
        // has no effect. The same holds for the three win animations below.
        flashProgressLights();
    }

    public void runPostBonusAnimation(int userId, long winnings) {
        if (playerPanel != null) {
            playerPanel.runPostBonusAnimation(userId, winnings);
        }

        flashProgressLights();
    }

    public void runBigWinAnimation(int userId, long winnings) {
        if (playerPanel != null) {
            playerPanel.runBigWinAnimation(userId, winnings);
        }

        flashProgressLights();
    }

    public void runBonusWinAnimation(int userId, long winnings) {
        if (playerPanel != null) {
            playerPanel.runBonusWinAnimation(userId, winnings);
        }

        flashProgressLights();
    }

    public void runBonusTileMove(float delay, float time) {
        if (playerPanel != null) {
            playerPanel.runBonusTileMove(delay, time);
        }
    }

    public void updateJackpot(long winnings) {
        // The winnings label exists only in the jackpot layouts, hence the guard.
        if (isJackpot) {
            jackpotWinnings.setText(StringUtility.formatDecimal(winnings, false));
        }
    }

    public void updateHappyHourTimer(String timeText, boolean isActive) {
        // While the bar is hidden the call is ignored entirely, so isHappyHourActive keeps its
        // previous value for resetTilePositions to replay.
        if (isHappyHour && panel.isVisible()) {
            // Start or stop runs only when the state changes, so a plain timer tick does not
            // restart the blink loop.
            if (isActive != isHappyHourActive) {
                if (isActive) {
                    startHappyHour();
                } else {
                    stopHappyHour();
                }
            }

            isHappyHourActive = isActive;

            // The timer text is updated only while active; when inactive, stopHappyHour has hidden
            // the timer.
            if (isActive) {
                happyHourTimerText.setText(timeText);
                happyHourButtonText.setText(HAPPY_HOUR_TEXT_ACTIVE);
            } else {
                happyHourButtonText.setText(HAPPY_HOUR_TEXT_INACTIVE);
            }
        }
    }

    public void setHappyHourStarterUser(final int userId, byte[] avatarBytes) {
        if (isHappyHour) {
            // The tile gets a user object that carries only the id.
            happyHourStarterAvatar.setUser(new GenericUser() {
                @Override
                public int getUserId() {
                    return userId;
                }
            });
            happyHourStarterAvatar.setAvatar(avatarBytes);
        }
    }

    public void setHappyHourLocalizedPrice(String happyHourLocalizedPrice) {
        this.happyHourLocalizedPrice = happyHourLocalizedPrice;
        // Needs the banner layout, which is the only place happyHourButtonCost is created.
        happyHourButtonCost.setText(happyHourLocalizedPrice);
    }


    public void showArrow(boolean shown) {
        // Toggles the arrow and its invisible touch area together.
        bigButton.setVisible(shown);
        rightButton.setVisible(shown);
    }

    public void hideCommunityBonusPanel(final float wait) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // A zero-length tween serves as a timer on the tween manager: after wait, its
                // callback hides the bar.
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        hideCommunityBonusPanel();
                    }
                })
                        .delay(wait)
                        .start(game.tweenManager);
            }
        });
    }

    public void hideCommunityBonusPanel() {
        // Hides the layout's own actors and the arrow. bigButton and the player panel keep their
        // current visibility.
        panel.setVisible(false);

        for (SpriteActor bulb : leftBulbs) {
            bulb.setVisible(false);
        }

        for (SpriteActor bulb : rightBulbs) {
            bulb.setVisible(false);
        }

        for (SpriteActor bulb : leftLights) {
            if (bulb != null)
                bulb.setVisible(false);
        }

        for (SpriteActor bulb : rightLights) {
            if (bulb != null)
                bulb.setVisible(false);
        }

        // Follows the same branch choice as the constructor, so only actors that were created are
        // touched.
        if (isJackpot) {
            jackpotWinnings.setVisible(false);

            if (jackpotType == 1 || jackpotType == 3) {
                jackpotPanel.setVisible(false);
            } else {
                bannerBg.setVisible(false);
                bannerBgAnim.get(0).setVisible(false);
                bannerBgAnim.get(1).setVisible(false);
                jackpotContainer.setVisible(false);
                happyHourBeerInactive.setVisible(false);
                happyHourBeerActive.setVisible(false);
                happyHourStarterAvatar.setVisible(false);
                happyHourSpeechBubble.setVisible(false);
                happyHourTimer.setVisible(false);
                happyHourButton.setVisible(false);
                happyHourTimerText.setVisible(false);
                happyHourButtonText.setVisible(false);
                happyHourButtonCost.setVisible(false);
                happyHourMultiplier.setVisible(false);
                happyHourChipsPayout.setVisible(false);
            }
        } else if (isItemCollect) {
            itemBar.setVisible(false);
        } else {
            communityBonusText.setVisible(false);
        }

        rightButton.setVisible(false);
    }

    public void startFreeSpinAnimation() {
        flashProgressLights();
    }

    public void flashProgressLights() {
        // Needs at least one lit pair, because the top light at numActiveLights - 1 is read below.
        if (!isJackpot && !isItemCollect && !flashingLights && numActiveLights > 0) {
            // Set before posting, so a second call made before the runnable runs cannot start
            // another flash.
            flashingLights = true;

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Tween type 4 fades the light's opacity
                    for (int i = 0; i < numActiveLights - 1; i++) {
                        // Every lit pair below the top one dims to 0.3 opacity and returns to
                        // full. This happens four times in all: one run plus three repeats with no
                        // delay.
                        Timeline.createSequence()
                                .beginParallel()
                                .push(Tween.to(leftLights.get(i), 4, LIGHTS_FADE_DURATION).target(0.3f))
                                .push(Tween.to(rightLights.get(i), 4, LIGHTS_FADE_DURATION).target(0.3f))
                                .end()
                                .beginParallel()
                                .push(Tween.to(leftLights.get(i), 4, LIGHTS_FADE_DURATION).target(1))
                                .push(Tween.to(rightLights.get(i), 4, LIGHTS_FADE_DURATION).target(1))
                                .end()
                                .repeat(3, 0)
                                .start(game.tweenManager);
                    }

                    // The top lit pair fades all the way to 0 instead, so the highest level stands
                    // out from the rest.
                    Timeline.createSequence()
                            .beginParallel()
                            .push(Tween.to(leftLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION).target(0))
                            .push(Tween.to(rightLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION).target(0))
                            .end()
                            .beginParallel()
                            .push(Tween.to(leftLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION).target(1))
                            .push(Tween.to(rightLights.get(numActiveLights - 1), 4, LIGHTS_FADE_DURATION).target(1))
                            .end()
                            .repeat(3, 0)
                            .setCallback(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    // Only this timeline clears the flag, which reopens
                                    // updateProgress and allows further flashes.
                                    flashingLights = false;
                                }
                            })
                            .setCallbackTriggers(TweenCallback.END)
                            .start(game.tweenManager);
                }
            });
        }
    }

    public void resetTilePositions() {
        // Restores what hideCommunityBonusPanel hid, and also resets the player panel's tile
        // layout.
        panel.setVisible(true);

        for (SpriteActor bulb : leftBulbs) {
            bulb.setVisible(true);
        }

        for (SpriteActor bulb : rightBulbs) {
            bulb.setVisible(true);
        }

        for (SpriteActor bulb : leftLights) {
            if (bulb != null)
                bulb.setVisible(true);
        }

        for (SpriteActor bulb : rightLights) {
            if (bulb != null)
                bulb.setVisible(true);
        }

        if (playerPanel != null) {
            playerPanel.resetTilePositions();
        }

        if (isJackpot) {
            jackpotWinnings.setVisible(true);

            if (jackpotType == 1 || jackpotType == 3) {
                jackpotPanel.setVisible(true);
            } else {
                bannerBg.setVisible(true);
                jackpotContainer.setVisible(true);
                happyHourChipsPayout.setVisible(true);
                happyHourMultiplier.setVisible(true);
                happyHourButton.setVisible(true);
                happyHourButtonText.setVisible(true);
                happyHourButtonCost.setVisible(true);

                // The state-dependent banner actors are not set one by one here; startHappyHour or
                // stopHappyHour shows the right set from the last known state.
                if (isHappyHourActive) {
                    startHappyHour();
                } else {
                    stopHappyHour();
                }
            }
        } else if (isItemCollect) {
            itemBar.setVisible(true);
        } else {
            communityBonusText.setVisible(true);
        }

        rightButton.setVisible(true);
    }

    /**
     * Each call posts a new blink loop, which replaces the running one.
     */
    public void startHappyHour() {
        bannerBgAnim.get(0).setVisible(true);
        bannerBgAnim.get(1).setVisible(true);
        happyHourTimer.setVisible(true);
        happyHourTimerText.setVisible(true);
        happyHourStarterAvatar.setVisible(true);
        happyHourBeerActive.setVisible(true);
        happyHourSpeechBubble.setVisible(true);
        happyHourBeerInactive.setVisible(false);
        happyHourButton.setStyle(HAPPY_HOUR_ACTIVE);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Ends any earlier blink loop on these frames before the new one starts, so two
                // loops never fight over their opacity.
                game.tweenManager.killTarget(bannerBgAnim.get(0));
                game.tweenManager.killTarget(bannerBgAnim.get(1));
                // Frame 0 is hidden and frame 1 shown instantly, then a 500 pause, then they swap.
                // repeat(-1, 500) loops this endlessly with a 500 pause between runs.
                Timeline.createSequence()
                        .push(Tween.to(bannerBgAnim.get(0), 4, 0).target(0))
                        .push(Tween.to(bannerBgAnim.get(1), 4, 0).target(1))
                        .pushPause(500)
                        .push(Tween.to(bannerBgAnim.get(0), 4, 0).target(1))
                        .push(Tween.to(bannerBgAnim.get(1), 4, 0).target(0))
                        .setCallbackTriggers(TweenCallback.END)
                        .setCallback(new TweenCallback() {
                            CommunityBonusPanel communityBonusPanel = CommunityBonusPanel.this;
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                // Once happy hour is no longer active, the loop kills itself from
                                // its own callback.
                                if (!communityBonusPanel.isHappyHourActive) {
                                    source.kill();
                                }
                            }
                        })
                        .repeat(-1, 500)
                        .start(game.tweenManager);
            }
        });
    }

    public void stopHappyHour() {
        // Hides the frames but does not touch their tweens; the loop's callback ends the blinking
        // once isHappyHourActive is false.
        bannerBgAnim.get(0).setVisible(false);
        bannerBgAnim.get(1).setVisible(false);
        happyHourTimer.setVisible(false);
        happyHourTimerText.setVisible(false);
        happyHourStarterAvatar.setVisible(false);
        happyHourBeerActive.setVisible(false);
        happyHourSpeechBubble.setVisible(false);
        happyHourBeerInactive.setVisible(true);
        happyHourButton.setStyle(HAPPY_HOUR_INACTIVE);
    }

    public void collectItem(int userId, int index, boolean showSpeedAnim, Runnable callback) {
        // 2 asks the item bar for the fast animation, and 1 for the normal one.
        int animMode = (showSpeedAnim ? 2 : 1);

        // Needs both the player panel and the item bar, which exist together only in the item
        // collection layout.
        Vector2 destCoords = new Vector2(playerPanel.getPlayerX(userId), playerPanel.getPlayerY(userId));
        // The player's position is converted from this group's space into itemBar's local space. index
        // is 1-based, and itemBar takes it 0-based.
        itemBar.animateItemToIndex(this.localToDescendantCoordinates(itemBar, destCoords), index - 1, animMode, callback);
    }

    public void setItemProgress(int current, int maxed) {
        itemBar.setProgress(current, maxed);
    }

    /**
     * A null user id leaves a null entry in the array handed to itemBar.animateWin.
     */
    public void animateItemReward(Integer[] userIds, Runnable callback) {
        if (playerPanel == null) {
            return;
        }

        // One slot per user id, in the same order, each converted into itemBar's local space as in
        // collectItem.
        Vector2[] players = new Vector2[userIds.length];

        for (int i = 0; i < userIds.length; i++) {
            if (userIds[i] != null) {
                players[i] = this.localToDescendantCoordinates(itemBar,
                        new Vector2(playerPanel.getPlayerX(userIds[i]), playerPanel.getPlayerY(userIds[i])));
            }
        }

        itemBar.animateWin(players, callback);
    }
}
