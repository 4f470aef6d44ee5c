/*
 * Builds and drives a libGDX slot-machine screen. createStage loads the animation bundle, routes
 * swipe and click input to a delegate, and stacks the slot machine, the panels and the hidden
 * bonus-game actors on one Stage. The public methods let the delegate's owner spin reels, show
 * wins, update players and the leaderboard, and run free-spin, big-win, pandora and bonus-game
 * sequences. Most timed effects are posted to the render thread with Gdx.app.postRunnable and
 * scheduled as tweens on the shared tweenManager. The flags runningFreeSpinAnimation,
 * runningBonusGame and runningBiggestWin decide which sequences may start and whether the
 * leaderboard panel may slide in.
 */
package ata.crayfish.casino.slots;

import ata.crayfish.AudioInterface;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.BowlingGame;
import ata.crayfish.casino.bonusgame.FishingGame;
import ata.crayfish.casino.bonusgame.MultipleChoiceGame;
import ata.crayfish.casino.bonusgame.YesNoGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.BowlingConfig;
import ata.crayfish.casino.interfaces.slots.FishingConfig;
import ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.casino.interfaces.slots.WinLine;
import ata.crayfish.casino.interfaces.slots.YesNoConfig;
import ata.crayfish.casino.sprite.BonusPanel;
import ata.crayfish.casino.sprite.CommunityBonusPanel;
import ata.crayfish.casino.sprite.LeaderboardContextPanel;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.sprite.SlotMachine;
import ata.crayfish.casino.utility.VerticalSwipeListener;
import ata.crayfish.models.GenericUser;
import ata.kollage.AnimationException;
import ata.kollage.Kollage;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Most public methods use the panels and slot machine built in createStage, so they must not be
 * called before the stage exists; only resume, isSpinning, updateMaxWinnings and
 * updateLeaderboardTime check for null first.
 */
public class SlotsGame extends CrayfishGame {

    private BonusPanel bonusPanel;
    /**
     * Vertical position of the bonus panel. The community and leaderboard panels rest 20 above it
     * (142.5 with this value), and resetCommunityBonusPanel starts the community panel at 160
     * above it before sliding it down.
     */
    private float bonusPanelHeight = 122.5f;

    private SlotMachine slotMachine;
    private CommunityBonusPanel communityBonusPanel;
    private Stage scene;
    /**
     * Tracks the requested state, not the finished slide: showLeaderboardContextPanel sets it as
     * soon as it schedules a tween.
     */
    private boolean showingLeaderboardContext = false;
    private LeaderboardContextPanel leaderboardContextPanel;

    /**
     * Set when free spins, a bonus game or a biggest-win sequence starts, and cleared by
     * stopFreeSpinAnimation, endBonusGames and a timed callback. While any of them is true, the
     * leaderboard panel will not move and most win animations on the community panel are skipped.
     */
    public boolean runningFreeSpinAnimation = false;
    public boolean runningBonusGame = false;
    public boolean runningBiggestWin = false;

    private SlotMachineConfig config;
    private SlotsGameDelegate delegate;

    /**
     * Derived from jackpotType in the constructor; gates updateJackpot and runJackpotAnimation.
     */
    private boolean isJackpot;
    private int jackpotType;
    private boolean isItemCollect;
    private int itemProgress, itemsCollected;
    private boolean isTournament;
    private boolean isHappyHour;

    /**
     * Three bonus games are built once in createStage and only shown or hidden later; the bowling
     * game is built anew for each round.
     */
    private MultipleChoiceGame multipleChoiceGame;
    private FishingGame fishingGame;
    private YesNoGame yesNoGame;
    private BowlingGame bowlingGame;

    public SlotsGame(SlotMachineConfig cfg, SlotsGameDelegate delegate, AudioInterface ai,
                     int jackpotType, boolean isItemCollect, int itemProgress, int itemsCollected, float assetDPI, boolean isTournament) {
        super(ai, assetDPI);
        config = cfg;
        this.delegate = delegate;

        // A jackpotType of 0 means the machine has no jackpot.
        this.isJackpot = jackpotType != 0;
        this.jackpotType = jackpotType;
        this.isItemCollect = isItemCollect;
        this.itemProgress = itemProgress;
        this.itemsCollected = itemsCollected;
        this.isTournament = isTournament;
        // jackpot type 2 is the happy hour jackpot
        this.isHappyHour = (jackpotType == 2);
    }


    @Override
    protected List<TextureAtlas> createAtlas() {
        List<TextureAtlas> textureAtlases = new ArrayList<TextureAtlas>();
        // The machine's own sheet name is put into the path, so a sheet named "reef" loads
        // "pack/slots/reef.pack"; the shared common pack is always loaded second.
        textureAtlases.add(new TextureAtlas(Gdx.files.internal(String.format("pack/slots/%s.pack", config.getSpritesheet()))));
        textureAtlases.add(new TextureAtlas(Gdx.files.internal("pack/slots/common.pack")));
        return textureAtlases;
    }

    @Override
    protected Stage createStage() {
        //load slot animations.
        float animDensity = getAssetDPI() <= 1.5 ? 1.0f : 2.0f;
        Kollage.setAssetDensity(animDensity);
        // The animation, texture and pack paths from the config are each prefixed with "kollage/".
        Kollage.loadBundle("kollage/" + config.getAnimationFiles().getAnimation(), "kollage/"
                + config.getAnimationFiles().getTexture(), "kollage/" + config.getAnimationFiles().getPack());

        //create scene
        scene = new Stage(getViewport());
        // The camera is centred on the origin, so actors placed at minus half their width, such as
        // the bonus panel and slot machine, end up centred horizontally.
        scene.getViewport().getCamera().position.set(0,0, 0);


        // Only a downward swipe does anything and tells the delegate; an upward swipe and pinch
        // end are ignored, and panStop returns false so the event is not consumed.
        GestureDetector.GestureListener listener = new VerticalSwipeListener() {
            @Override
            public void onSwipeDown() {
                delegate.onReelDownSwiped();
            }

            @Override
            public void onSwipeUp() {

            }

            @Override
            public boolean panStop(float x, float y, int pointer, int button) {
                return false;
            }

            @Override
            public void pinchStop() {
            }

        };

        GestureDetector gestureDetector = new GestureDetector(listener);

        //multiplex
        InputMultiplexer inputMultiplexer = new InputMultiplexer(scene, gestureDetector);

        // This replaces whatever input processor was set before, for the whole application.
        Gdx.input.setInputProcessor(inputMultiplexer);

        bonusPanel = new BonusPanel(this, config);
        bonusPanel.setPosition(-bonusPanel.getWidth() / 2, bonusPanelHeight);
        // Shared by the community and leaderboard panels. It casts the listener actor to
        // PlayerTile, so it must only be attached to PlayerTile actors. A hidden tile is ignored,
        // and a shown tile with no user reports null to the delegate.
        ClickListener seatClicked = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ( ((PlayerTile)event.getListenerActor()).isShown() ) {
                    if ( ((PlayerTile)event.getListenerActor()).getUser() != null )
                        delegate.onSeatClicked(((PlayerTile)event.getListenerActor()).getUser().getUserId());
                    else
                        delegate.onSeatClicked(null);
                }
            }
        };
        ClickListener viewLeaderboard = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Toggles the panel on each click; the toggle still does nothing while a special
                // sequence is running.
                showLeaderboardContextPanel(!showingLeaderboardContext, 0);
            }
        };
        ClickListener leaderboardClicked = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onLeaderboardClick();
            }
        };
        ClickListener happyHourClicked = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onHappyHourDialogClick();
            }
        };

        communityBonusPanel = new CommunityBonusPanel(this, jackpotType, isItemCollect, itemProgress, itemsCollected,
                config.getItemId(), config.getItemMaxCollect(), isTournament, seatClicked, viewLeaderboard, happyHourClicked);
        // The community panel sits at x 0 while the leaderboard panel starts one viewport width to
        // the right at the same height. showLeaderboardContextPanel swaps the two by sliding both
        // sideways.
        communityBonusPanel.setPosition(0, bonusPanel.getY() + 20f);

        leaderboardContextPanel = new LeaderboardContextPanel(this, seatClicked, viewLeaderboard, leaderboardClicked, isTournament);
        leaderboardContextPanel.setPosition(getViewportWidth(), bonusPanel.getY() + 20f);

        ClickListener helpListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                delegate.onHelpClicked();
            }
        };

        slotMachine = new SlotMachine(this, config, helpListener);
        // The machine is centred horizontally and placed 25 below the origin, under the panels.
        slotMachine.setPosition(-slotMachine.getWidth() / 2, -25);

        multipleChoiceGame = new MultipleChoiceGame(delegate);
        fishingGame = new FishingGame(delegate);
        yesNoGame = new YesNoGame(delegate);

        multipleChoiceGame.setVisible(false);
        fishingGame.setVisible(false);
        yesNoGame.setVisible(false);

        // Later actors are drawn on top, so the bonus games lie beneath the machine and panels.
        // They are seen only while startBonusGame has hidden those actors.
        scene.getRoot().addActor(multipleChoiceGame);
        scene.getRoot().addActor(fishingGame);
        scene.getRoot().addActor(yesNoGame);
        scene.getRoot().addActor(slotMachine);
        scene.getRoot().addActor(bonusPanel);
        scene.getRoot().addActor(communityBonusPanel);
        scene.getRoot().addActor(leaderboardContextPanel);

        return scene;
    }

    @Override
    public void pause() {
        // Only the Kollage animation context is dropped here; resume does not reload it.
        Kollage.clearContext();
    }

    @Override
    public void resume() {
        // Both panels are created together in createStage, so one null check covers a resume that
        // comes before the stage exists.
        if (communityBonusPanel != null) {
            communityBonusPanel.refreshDynamicContent();
            leaderboardContextPanel.refreshDynamicContent();
        }
    }

    public void startReels(float delay){
        slotMachine.startReels(delay);
        // Starting a spin always slides the leaderboard panel out right away.
        showLeaderboardContextPanel(false, 0);
    }

    public void stopReels(boolean pandora){
        slotMachine.stopReels(pandora);
    }

    public void stopSlotMachineAnimation() {
        slotMachine.stopSlotMachineAnimation();
    }

    public void animateWin(List<? extends WinLine> winLines) {
        slotMachine.animateWin(winLines, delegate);
        // The delegate is told as soon as the win animation is started, not when it finishes.
        delegate.onAnimateWin();
    }

    public void displayWinLines(int count){
        slotMachine.displayWinLines(count);
    }

    public void hideWinLines(){
        slotMachine.hideWinLines();
    }

    public void disableHelp(float delay){
        slotMachine.disableHelp(delay);
    }

    public void countFreeSpins(int freeSpins){
        slotMachine.countFreeSpins(freeSpins);
    }

    public void setSpinResult(ArrayList<ArrayList<Integer>> spinResult, boolean quickStop, boolean isLastResult) {
        slotMachine.setSpinResult(spinResult, quickStop, isLastResult);
    }

    public void setSpinResultImmediate(ArrayList<ArrayList<Integer>> result){
        slotMachine.setSpinResultImmediate(result);
    }

    public void addSpinListener(Reel.SpinListener spinListener){
        slotMachine.addSpinListener(spinListener);

    }

    public boolean isSpinning() {
        // Returns false before createStage has built the slot machine.
        if (slotMachine == null) {
            return false;
        }
        return slotMachine.isSpinning();
    }

    /**
     * The rank updates run on the render thread and wait 1500 when animate is set, otherwise 0.
     * They index ranks by the same position as userNeighborhood, so ranks must be at least as
     * long. The arrow is always shown at the end.
     */
    public void updateLeaderboard(final List<GenericUser> userNeighborhood, final List<Integer> ranks, final List<Long> values, final boolean animate, boolean showArrowAndPulse) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .pushPause(animate ? 1500 : 0)
                        .setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                for (int i = 0; i < userNeighborhood.size(); i++) {
                                    int userId = userNeighborhood.get(i).getUserId();
                                    Integer rank = ranks.get(i);
                                    communityBonusPanel.updateRank(userId, rank);
                                }
                            }
                        }).start(tweenManager);
            }
        });

        if (showArrowAndPulse) {
            communityBonusPanel.pulseArrow(100);
        }

        // Both slide calls are made at once, each with its own delay. The first sets the flag to
        // true, so the second is not skipped by the same-state check: the panel comes in after
        // 1000 and goes out after 4000. If it was already showing, only the hide at 4000 is
        // scheduled.
        if (animate && !runningFreeSpinAnimation && !runningBonusGame && !runningBiggestWin) {
            showLeaderboardContextPanel(true, 1000);
            showLeaderboardContextPanel(false, 4000);
            leaderboardContextPanel.setUsers(userNeighborhood, ranks, values, true);
        } else {
            leaderboardContextPanel.setUsers(userNeighborhood, ranks, values, false);
        }
        showArrow(true);
    }


    public void updateMaxWinnings(final int maxWinnings) {
        // May be called before the stage exists; the value is dropped then.
        if (leaderboardContextPanel != null) {
            leaderboardContextPanel.setMaxWinnings(maxWinnings);
        }
    }


    /**
     * Empties the leaderboard, hides the arrow and slides the panel out at once.
     */
    public void clearLeaderboard() {
        leaderboardContextPanel.clearLeaderboard();
        showArrow(false);
        showLeaderboardContextPanel(false, 0);
    }

    public void updateLeaderboardTime(final String time) {
        if (leaderboardContextPanel != null) {
            leaderboardContextPanel.updateTime(time);
        }
    }

    public void updateWinnings(int userId, long newWinnings) {
        communityBonusPanel.updateWinnings(userId, newWinnings);
    }

    public void setAvatar(int userId, byte [] avatarBytes) {
        communityBonusPanel.setAvatar(userId, avatarBytes, false);
        leaderboardContextPanel.setAvatar(userId, avatarBytes, false);
    }

    public void updateAvatar(int userId, byte [] avatarBytes) {
        communityBonusPanel.updateAvatar(userId, avatarBytes);
        leaderboardContextPanel.updateAvatar(userId, avatarBytes);
    }

    public void updateProgress(float percent) {
        // Progress updates are thrown away, not queued, while the pandora animation runs.
        if (!bonusPanel.runningPandoraAnimation) {
            communityBonusPanel.updateProgress(percent);
        }
    }

    public void flashProgressLights() {
        communityBonusPanel.flashProgressLights();
    }

    public void addUser(GenericUser user, long newWinnings, boolean isCenter) {
        communityBonusPanel.addUser(user, newWinnings, isCenter);
    }

    public void removeUser(int userId) {
        // The second argument is false while free spins run and true otherwise.
        communityBonusPanel.removeUser(userId, !runningFreeSpinAnimation);
    }

    public void animateGift(int senderId, int receiverId, byte[] gift, int rollCount) {
        // The leaderboard panel is slid out first, so the gift animation plays on the community
        // panel.
        showLeaderboardContextPanel(false, 0);
        communityBonusPanel.animateGift(senderId, receiverId, gift, rollCount);
    }

    public void setGift(int receiverId, byte[] gift, int rollCount) {
        communityBonusPanel.setGift(receiverId, gift, rollCount);
    }

    public void runWinAnimation(int userId, long winnings){
        // The reward sound plays in every case; only the panel animation is skipped during free
        // spins or a bonus game.
        audio.startEventInstance("RewardCollect");
        if (!runningFreeSpinAnimation && !runningBonusGame) {
            communityBonusPanel.runWinAnimation(userId, winnings);
        }
    }

    public void runPostBonusAnimation(int userId, long winnings){
        if (!runningFreeSpinAnimation && !runningBonusGame) {
            communityBonusPanel.runPostBonusAnimation(userId, winnings);
        }
    }


    public void updateJackpot(long jackpot) {
        // Values are ignored when the machine has no jackpot.
        if (isJackpot) {
            communityBonusPanel.updateJackpot(jackpot);
        }
    }

    public void setHappyHourLocalizedPrice(String localizedPrice) {
        communityBonusPanel.setHappyHourLocalizedPrice(localizedPrice);
    }

    public void setHappyHourMultiplier(int multiplier) {
        communityBonusPanel.setHappyHourMultiplier(multiplier);
    }

    public void updateHappyHourTimer(String time, boolean blink) {
        // Timer updates are ignored unless the jackpot type is the happy hour one.
        if (isHappyHour) {
            communityBonusPanel.updateHappyHourTimer(time, blink);
        }
    }

    public void setHappyHourStarterUser(int userId, byte [] avatarBytes) {
        communityBonusPanel.setHappyHourStarterUser(userId, avatarBytes);
    }

    public void showArrow(boolean show) {
        communityBonusPanel.showArrow(show);
    }

    /**
     * Returns early if the panel is already in the requested state. It also returns during any
     * special sequence, and then the flag is left unchanged so a later call can retry. To show,
     * the community panel slides to minus one viewport width and the leaderboard panel to 0, both
     * in parallel after the delay and each taking 500. Hiding reverses both.
     */
    private void showLeaderboardContextPanel(final boolean show, final float delay) {
        if (show == showingLeaderboardContext) {
            return;
        }

        if (runningFreeSpinAnimation || runningBonusGame || runningBiggestWin) {
            return;
        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .pushPause(delay)
                        .beginParallel()
                        .push(Tween.to(communityBonusPanel, 1, 500)
                            .target(show ? -getViewportWidth() : 0, communityBonusPanel.getY()))
                        .push(Tween.to(leaderboardContextPanel, 1, 500)
                            .target(show ? 0 : getViewportWidth(), leaderboardContextPanel.getY()))
                        .end()
                        .start(tweenManager);
            }
        });

        // Set at scheduling time, so a second call made before the tween runs sees the new state.
        showingLeaderboardContext = show;
    }

    /**
     * Slides the community panel 150 up from where it is when the runnable runs. It is then hidden
     * if free spins or any big-win or biggest-win animation is running or triggered. Otherwise it
     * stays raised until resetCommunityBonusPanel brings it back.
     */
    private void moveCommunityBonusPanel(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .pushPause(delay)
                        .push(Tween.to(communityBonusPanel, 1, 500).target(0, communityBonusPanel.getY() + 150f))
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                if (runningFreeSpinAnimation || bonusPanel.runningNewBiggestWinAnimation
                                            || bonusPanel.runningBigWinAnimation || bonusPanel.triggeredNewBiggestWinAnimation
                                            || bonusPanel.triggeredBigWinAnimation) {
                                    communityBonusPanel.setVisible(false);
                                }

                            }
                        }))
                        .start(tweenManager);
            }
        });
    }

    /**
     * After the delay, the panel jumps to 160 above the bonus panel and becomes visible, but only
     * if no free spins, big win, bonus animation or bonus game is active; otherwise it is hidden.
     * In both cases it then slides to its rest position. With the bonus panel at 122.5 it moves
     * from 282.5 down to 142.5.
     */
    private void resetCommunityBonusPanel(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .pushPause(delay)
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                if (!runningFreeSpinAnimation && !bonusPanel.runningBigWinAnimation && !bonusPanel.triggeredBigWinAnimation && !bonusPanel.runningBonusAnimation && !runningBonusGame) {
                                    communityBonusPanel.setPosition(0, bonusPanel.getY() + 160f);
                                    communityBonusPanel.setVisible(true);
                                } else {
                                    communityBonusPanel.setVisible(false);
                                }
                            }
                        }))
                        .push(Tween.to(communityBonusPanel, 1, 500).target(0, bonusPanel.getY() + 20f))
                        .start(tweenManager);
            }
        });
    }

    /**
     * Ignored if free spins or a bonus game are already running, so a repeated trigger does not
     * restart the sequence.
     */
    public void triggerFreeSpinAnimation(boolean doBonusAnimation){
        if (!runningFreeSpinAnimation && !runningBonusGame) {
            runningFreeSpinAnimation = true;


            // With the bonus animation, the community panel plays its own animation, slides up
            // after 1000, and the bonus panel starts free spins at 1500. Without it, the panel is
            // hidden at once and free spins start with no delay.
            if (doBonusAnimation) {
                audio.startEventInstance("CommunityBonus");
                communityBonusPanel.startFreeSpinAnimation();
                slotMachine.startFreeSpinAnimation(delegate);
                moveCommunityBonusPanel(1000);
                bonusPanel.initializeFreeSpins(1500);
            } else {
                communityBonusPanel.setVisible(false);
                slotMachine.startFreeSpinAnimation(delegate);
                bonusPanel.initializeFreeSpins(0f);
            }


        }
    }

    public void stopFreeSpinAnimation(){
        if (runningFreeSpinAnimation) {
            runningFreeSpinAnimation = false;
            // When the bonus panel has a bonus animation triggered, both stops wait 2500 and the
            // community panel is not reset here. Otherwise everything stops at once and the panel
            // is slid back.
            if (bonusPanel.triggeredBonusAnimation) {
                slotMachine.stopFreeSpinAnimation(2500f);
                bonusPanel.stopFreeSpins(2500f);
            } else {
                slotMachine.stopFreeSpinAnimation();
                bonusPanel.stopFreeSpins();
                resetCommunityBonusPanel(0f);
            }
        }
    }

    /**
     * Skipped during free spins or a bonus game. The timeline is: panel raised at 2000,
     * new-biggest-win at 2500, big win at 5500, then panel reset and flag cleared at 9000. While
     * the flag is set, the leaderboard panel cannot move.
     */
    public void newBiggestWinAnimation(long winnings){
        if (!runningFreeSpinAnimation && !runningBonusGame) {
            runningBiggestWin = true;

            moveCommunityBonusPanel(2000f);
            bonusPanel.runNewBiggestWinAnimation(2500f);
            float bigWinStart = 5500f;
            bonusPanel.runBigWinAnimation(winnings, bigWinStart);
            resetCommunityBonusPanel(9000f);

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            runningBiggestWin = false;
                        }
                    }).delay(9000f).start(tweenManager);
                }
            });
        }
    }


    public void runBigWinAnimation(int userId, long winnings) {
        // Treats the win as the main one, with the machine's own big-win sound.
        runBigWinAnimation(userId, winnings, true);
    }

    /**
     * Does nothing during a bonus game. A main win starts the machine's big-win event and triggers
     * its cue 1500 later; any other win plays the generic reward sound. The community panel
     * animation is skipped during free spins, but the sound still plays.
     */
    public void runBigWinAnimation(int userId, long winnings, boolean mainWin){
        if (!runningBonusGame) {
            if (mainWin) {
                audio.startEventInstance(config.getAudio().getBigWin());
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                audio.triggerCue(config.getAudio().getBigWin(), 0);
                            }
                        }).delay(1500f).start(tweenManager);
                    }
                });
            } else {
                audio.startEventInstance("RewardCollect");
            }

            if (!runningFreeSpinAnimation) {
                communityBonusPanel.runBigWinAnimation(userId, winnings);
            }
        }

    }

    public void clearPandoraAnimations(){
        slotMachine.clearPandoraAnimations();
    }

    /**
     * Moves the bonus tile with zero delay, hides the community panel and starts the bonus panel's
     * pandora animation. endPandoraAnimation ends it and brings the community panel back.
     */
    public void runPandoraAnimation(){
        communityBonusPanel.runBonusTileMove(0f, 0f);
        communityBonusPanel.hideCommunityBonusPanel();
        bonusPanel.runPandoraAnimation();
    }

    /**
     * The reels are stopped without the pandora flag, and only 2000 after the wild tiles start, so
     * the tile animation is not cut short.
     */
    public void runPandoraWildTileAnimation(final ArrayList<ArrayList<Integer>> result){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                slotMachine.animatePandoraWildTiles(result);
                            }
                        }))
                        .pushPause(2000f)
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                stopReels(false);
                            }
                        }))
                        .start(tweenManager);
            }
        });



    }


    /**
     * Same order as the wild-tile version, but it waits 3000 before stopping the reels.
     */
    public void runPandoraMultiplierTileAnimation(final Integer multiplier){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                slotMachine.animatePandoraMultiplier(multiplier);
                            }
                        }))
                        .pushPause(3000f)
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                stopReels(false);
                            }
                        }))
                        .start(tweenManager);
            }
        });

    }

    /**
     * The coin sound always plays. On the normal path the timeline is: win on the panel, tile move
     * and panel hide at 2000, bonus panel at 3500, bonus game at 5500, actor reset at 7000.
     */
    public void runBonusWinAnimation(int userId, long winnings, boolean triggered){
        audio.startEventInstance("CoinsWin1");
        if (!runningFreeSpinAnimation && !runningBonusGame){
            communityBonusPanel.runBonusWinAnimation(userId, winnings);
            if (triggered) {
                audio.startEventInstance(config.getAudio().getBonusNotifyStart());
                communityBonusPanel.runBonusTileMove(2000f, 1500f);
                communityBonusPanel.hideCommunityBonusPanel(2000f);
                bonusPanel.runBonusWinAnimation(3500f);
                startBonusGame(5500f);
                resetGameActors(7000f);
            }
        } else if (triggered && !runningBonusGame){
            audio.startEventInstance(config.getAudio().getBonusNotifyStart());
            communityBonusPanel.setVisible(false);
            bonusPanel.runBonusWinAnimation(3000f);
            startBonusGame(5000f);
            resetGameActors(6500f);
        }


    }

    public void runJackpotAnimation(){
        // Skipped when the machine has no jackpot or free spins are running.
        if (isJackpot && !runningFreeSpinAnimation) {
            slotMachine.doJackpotAnimation(delegate);
        }

    }

    /**
     * Free spins and the biggest-win flag are not part of this check; only the bonus panel's
     * animations and a running bonus game are.
     */
    public boolean isAnimating(){
        return bonusPanel.runningBigWinAnimation || bonusPanel.runningNewBiggestWinAnimation ||
                bonusPanel.runningBonusAnimation || bonusPanel.runningPandoraAnimation || runningBonusGame;
    }

    public void endPandoraAnimation(){
        bonusPanel.endPandoraAnimation();
        resetCommunityBonusPanel(0f);
    }


    /**
     * After the delay, a short 100-long tween moves the community panel to its rest position;
     * resetActorsCallback then runs once it completes. In runBonusWinAnimation this fires after
     * the bonus game has begun, while the main actors are hidden.
     */
    public void resetGameActors(final float delay){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.to(communityBonusPanel, 1, 100)
                        .target(0, bonusPanel.getY()+20f)
                        .delay(delay)
                        .setCallback(resetActorsCallback)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(tweenManager);
            }
        });
    }

    /**
     * One shared instance, registered only for the COMPLETE trigger so it runs once per reset
     * tween.
     */
    private TweenCallback resetActorsCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            bonusPanel.resetActors();
            communityBonusPanel.resetTilePositions();
            leaderboardContextPanel.resetTilePositions();
        }
    };


    public void startBonusGame(final float delay){
        // The panel must be slid out before the flag is set, because showLeaderboardContextPanel
        // returns early while runningBonusGame is true.
        showLeaderboardContextPanel(false, 0);
        // Set right away, not after the delay, so other sequences are blocked during the lead-in.
        runningBonusGame = true;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // After the delay the slot machine and both panels are hidden, uncovering
                        // the bonus-game layer, and the delegate is asked to set up the game.
                        communityBonusPanel.setVisible(false);
                        slotMachine.setVisible(false);
                        bonusPanel.setVisible(false);
                        delegate.initBonusGame();
                    }
                }).delay(delay).start(tweenManager);
            }
        });
    }

    public void initMultipleChoiceGame(BonusGameData data, MultipleChoiceConfig multipleChoiceConfig) {
        // If the game cannot be built from the data, the delegate is told the bonus ended with a
        // null result. The machine stays hidden until endBonusGames is called.
        try {
            multipleChoiceGame.init(this, data, multipleChoiceConfig);
            multipleChoiceGame.setVisible(true);
            multipleChoiceGame.startMultipleChoiceGame();

        } catch (BonusGameCreationException bgce) {
            // just skip bonus game if not created properly
            delegate.onEndBonusGame(null);
        }
    }

    public void initYesNoGame(BonusGameData data, YesNoConfig yesNoConfig) {
        try {
            yesNoGame.init(this, data, yesNoConfig);
            yesNoGame.setVisible(true);
            yesNoGame.startYesNoGame();
        } catch (BonusGameCreationException bgce) {
            // just skip bonus game if not created properly
            delegate.onEndBonusGame(null);
        }
    }
    public void initFishingGame(BonusGameData data, FishingConfig fishingConfig) {
        try {
            fishingGame.init(this, data, fishingConfig);
            fishingGame.setVisible(true);
            fishingGame.startFishingGame();

        } catch (BonusGameCreationException bgce) {
            // just skip bonus game if not created properly
            delegate.onEndBonusGame(null);
        }
    }

    public void initBowlingGame(BonusGameData data, BowlingConfig config) {
        try {
            // A fresh bowling game is built each round and added last, so it draws above every
            // other actor.
            bowlingGame = new BowlingGame(delegate, this, data, config);
            scene.getRoot().addActor(bowlingGame);

        } catch (BonusGameCreationException bgce) {
            // just skip bonus game if not created properly
            delegate.onEndBonusGame(null);
        }
    }

    /**
     * Hides every reusable game and detaches the bowling game, clearing the field so the next
     * round builds a new one. It then shows the machine and panels again; the bonus-game flag is
     * cleared last.
     */
    public void endBonusGames() {
        multipleChoiceGame.setVisible(false);
        fishingGame.setVisible(false);
        yesNoGame.setVisible(false);

        scene.getRoot().removeActor(bowlingGame);
        bowlingGame = null;

        communityBonusPanel.setVisible(true);
        slotMachine.setVisible(true);
        bonusPanel.setVisible(true);
        runningBonusGame = false;
    }

    public void collectItem(int userId, int index, boolean showSpeedAnim, Runnable callback) {
        communityBonusPanel.collectItem(userId, index, showSpeedAnim, callback);
    }

    public void setItemProgress(int itemProgress, int itemProgressGoal) {
        communityBonusPanel.setItemProgress(itemProgress, itemProgressGoal);
    }

    public void animateItemReward(Integer[] userIds, Runnable callback) {
        communityBonusPanel.animateItemReward(userIds, callback);
    }

    /**
     * Callbacks for input, bonus-game progress and results, and animation errors; the same
     * delegate is also passed to the bonus games and slot machine.
     */
    public interface SlotsGameDelegate {
        void onReelDownSwiped();
        void onHappyHourDialogClick();
        void onLeaderboardClick();
        void onSeatClicked(Integer userId);
        void onAnimateWin();
        void initBonusGame();
        void onBonusGameDirty();
        void onEndBonusGame(BonusGameResult bonusGameResult);
        void onEndJackpotAnimation();
        void onHelpClicked();
        void onBonusGameUpdate(long bonusWin, long baseBet, String cueName);
        //animation errors
        void addAnimationError(AnimationException error);
        void showAnimationErrors();
    }

    /**
     * The cause text is kept in details and returned by toString; the superclass message is never
     * set.
     */
    public static class BonusGameCreationException extends Exception {
        private String details = "";

        public BonusGameCreationException(String cause) {
            details = cause;
        }

        @Override
        public String toString() {
            return details;
        }
    }
}
