/*
 * Runs a swipe-to-spin prize wheel minigame whose contents and outcomes come from server updates
 * stored in core.bonusGame. Each server update goes through updateGame, which parses its JSON into
 * the choices, updatedChoices, selectedChoices and result fields. onCreateView builds the
 * WheelGame from those fields, and its initialize listener starts the first round. A swipe spins
 * the wheel and requests an action; actionCallback hands the parsed result to the wheel, which
 * calls back onReachedResult to show a bomb, item or chip outcome. The bomb and spin-again prompts
 * send responses whose callbacks reparse and continue or end the game. Each request posts a
 * slow-connection timeout on connectionHandler, and callbackActions cancels it when any response
 * arrives.
 */
package ata.crayfish.casino.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.apekit.media.MediaManager;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.managers.BonusManager;
import ata.crayfish.casino.models.WheelGameUpdate;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.Item;
import ata.crayfish.models.ItemInterface;

import com.badlogic.gdx.graphics.Color;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelFragment extends GameFragment implements WheelGame.WheelGameDelegate {
    private static final String TAG = WheelFragment.class.getCanonicalName();

    /**
     * Eight seconds after a request with no response, the slow-internet toast fires; the stop
     * runnable then waits twelve more seconds, so the game ends 20000 ms after the request if
     * nothing arrives.
     */
    private final static long SLOW_CONNECTION_DURATION = 8000;
    private final static long STOP_CONNECTION_DURATION = 12000;

    private static final int INPUT_MAX_SWIPE_SPEED = 2000; // Upper bound for the swipe velocity given to the wheel

    /**
     * Created in onCreateView; the server callbacks, delegate methods and round helpers all drive
     * the wheel through this instance.
     */
    private WheelGame game;
    private ProgressBar loadingIndicator;
    private NavBar navBar;
    /**
     * Cleared when a prompt response is sent and set back by callbackActions on success or
     * failure, so repeated taps on a prompt send at most one request at a time.
     */
    private boolean allowPromptClicks = true;

    /**
     * Full list of wheel slices, replaced only when an update has choicesType 2 and kept sorted by
     * choice id; its size fixes the slice count given to WheelGame.
     */
    private List<WheelGameUpdate.BonusGameChoice> choices = new ArrayList<>();
    /**
     * Partial replacements from the latest update (any choicesType other than 2); cleared on every
     * updateGame and merged into choices by updateChoices at the next beginRound.
     */
    private List<WheelGameUpdate.BonusGameChoice> updatedChoices = new ArrayList<>();
    /**
     * One list of picked choices per round, ordered by round number; rebuilt from scratch on every
     * updateGame.
     */
    private List<List<WheelGameUpdate.BonusGameChoice>> selectedChoices = new ArrayList<>();
    /**
     * The landed choice parsed from the latest results array; null after updateGame means the
     * update carried no outcome, which actionCallback treats as a failed spin.
     */
    private WheelGameUpdate.BonusGameChoice result;

    /**
     * Main-looper handler shared by the spin, bomb and spin-again requests for their timeout
     * runnables.
     */
    private Handler connectionHandler = new Handler(Looper.getMainLooper());
    private boolean freeSpinAvailable = true;

    /**
     * Posted after each request; shows a toast only while the fragment is attached, then chains
     * the final timeout.
     */
    public Runnable slowConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                Toast.makeText(context, getString(R.string.error_slow_internet), Toast.LENGTH_LONG).show();
            }
            // callbackActions removes this runnable as well, so a late response still cancels the
            // game-ending timeout.
            connectionHandler.postDelayed(stopConnectionRunnable, STOP_CONNECTION_DURATION);
        }
    };

    /**
     * Final timeout: when no response has arrived, it ends the game through onEndGame.
     */
    public Runnable stopConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, "An error occured in the daily bonus. Please restart the app to try again.", Toast.LENGTH_LONG).show();
            onEndGame();
        }
    };

    /**
     * Handles the server answer to a spin; on success the wheel is told where to stop, on failure
     * the wheel is stopped.
     */
    public RemoteClient.Callback<WheelGameUpdate> actionCallback = new RemoteClient.Callback<WheelGameUpdate>() {
        @Override
        public void onSuccess(WheelGameUpdate result) throws RemoteClient.FriendlyException {
            // Runs first so the timeouts are cancelled and prompts re-enabled before the response
            // is processed.
            callbackActions(null);

            // The previous update is kept so a response that fails to parse or has no result can
            // be rolled back by retryRound.
            WheelGameUpdate backupUpdate = core.bonusGame;
            core.bonusGame = result;

            try {
                updateGame();
            } catch (WheelGameUpdateException e) {
                retryRound(backupUpdate);
                return;
            }

            // A null result means updateGame found no landed choice in the results array, so the
            // spin is undone and the round restarted.
            if (WheelFragment.this.result == null) {
                retryRound(backupUpdate);
            } else {
                // The wheel stops on this choice id and then calls onReachedResult.
                game.setResult(WheelFragment.this.result.getChoiceId());
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            callbackActions(failure);
            // Halts the spinning wheel since no result will arrive for this spin.
            game.stopWheel();
            DebugLog.e(TAG, "Failed to get wheel action: " + failure.friendlyMessage);
        }
    };

    /**
     * Handles the answer to the bomb prompt: reparses the update, shows its text and plays the
     * resolve animation.
     */
    public RemoteClient.Callback<WheelGameUpdate> bombPromptCallback = new RemoteClient.Callback<WheelGameUpdate>() {
        @Override
        public void onSuccess(WheelGameUpdate result) throws RemoteClient.FriendlyException {
            callbackActions(null);

            core.bonusGame = result;

            try {
                updateGame();
            } catch (WheelGameUpdateException e) {
                this.onFailure(new RemoteClient.Failure("Failed to update game"));
                return;
            }

            game.setDetailsText(core.bonusGame.stateString);

            // In state 1 the resolve animation receives this update's patched slices
            // (updatedChoices); any other state plays it with no slices and false.
            if (core.bonusGame.state == 1){
                game.runBombResolveAnimation(castToArrayList(updatedChoices), true);
            } else {
                game.runBombResolveAnimation(null, false);
            }

            // Balance may change after the response, and the nav bar is a view, so it is refreshed
            // on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.updateBalance();
                }
            });
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            callbackActions(failure);
            DebugLog.e(TAG, "Failed to get bombPrompt: " + failure.friendlyMessage);
        }
    };

    /**
     * Handles the answer to the spin-again prompt; the loading indicator shown by
     * onSpinAgainPrompt is hidden on both paths.
     */
    public RemoteClient.Callback<WheelGameUpdate> spinAgainPromptCallback = new RemoteClient.Callback<WheelGameUpdate>() {
        @Override
        public void onSuccess(WheelGameUpdate result) throws RemoteClient.FriendlyException {
            loadingIndicator.setVisibility(View.GONE);
            callbackActions(null);
            core.bonusGame = result;

            try {
                updateGame();
            } catch (WheelGameUpdateException e) {
                this.onFailure(new RemoteClient.Failure("Failed to update game"));
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.updateBalance();
                }
            });

            // Wheel calls are queued through postRunnable, as elsewhere in this class, rather than
            // made from the callback directly.
            WheelFragment.this.postRunnable(new Runnable() {
                @Override
                public void run() {
                    game.setGeneralInfoText(core.bonusGame.stateString);
                    game.setGeneralInfoButtonVisibility(false);

                    // State 3 ends the minigame; any other state plays the spin-again animation
                    // and starts a new round with the default banner.
                    if (core.bonusGame.state == 3) {
                        onEndGame();
                    } else {
                        game.runSpinAgainAnimation();

                        beginRound("SWIPE TO SPIN AND WIN!");
                    }
                }
            });
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            loadingIndicator.setVisibility(View.GONE);
            callbackActions(failure);
            DebugLog.e(TAG, "Failed to get spinAgainPrompt: "+ failure.friendlyMessage);
        }
    };

    /**
     * core must be set here because the field initializers and every method read it; the current
     * update is parsed once login completes, and parse errors are only logged.
     */
    public WheelFragment() throws WheelGameUpdateException {
        core = CasinoApplication.sharedApplication;
        core.runAfterLogin(new Runnable() {
            @Override
            public void run() {
                try {
                    updateGame();
                } catch (WheelGameUpdateException e) {
                    DebugLog.e("WheelGame", e.toString());
                }
            }
        });
    }

    /**
     * Maps each tech-tree item id to its item for the wheel's slice rendering; Guava's builder
     * throws IllegalArgumentException on duplicate ids at build().
     */
    private ImmutableMap<Integer, ItemInterface> prepareItemsMap() {
        ImmutableMap.Builder<Integer, ItemInterface> builder = new ImmutableMap.Builder<>();
        for (Item item : core.techTree.getItems()) {
            builder.put(item.id, item);
        }
        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_wheel, container, false);

        // Without a bonus game there is nothing to show, so the activity is asked to close the
        // wheel and the bare layout is returned.
        if (core.bonusGame == null) {
            onEndGame();
            return root;
        }

        // Add background color to wheel
        List<Color> bgColors = new ArrayList<Color>();
        // getColor gives a packed ARGB int; each mask and shift pulls one channel, scaled to 0..1
        // for libGDX, with alpha forced to 1. For 0xFF336699 this gives r 0x33/255=0.2, g
        // 0x66/255=0.4, b 0x99/255=0.6.
        int colorAInt = getResources().getColor(R.color.wheel_a);
        Color colorA = new Color(((colorAInt & 0xFF0000) >> 16) / 255f, ((colorAInt & 0xFF00) >> 8) / 255f, (colorAInt & 0xFF) / 255f, 1f);
        bgColors.add(colorA);

        int colorBInt = getResources().getColor(R.color.wheel_b);
        Color colorB = new Color(((colorBInt & 0xFF0000) >> 16) / 255f, ((colorBInt & 0xFF00) >> 8) / 255f, (colorBInt & 0xFF) / 255f, 1f);
        bgColors.add(colorB);

        int colorTextInt = getResources().getColor(R.color.wheel_text);
        Color textColor = new Color(((colorTextInt & 0xFF0000) >> 16) / 255f, ((colorTextInt & 0xFF00) >> 8) / 255f, (colorTextInt & 0xFF) / 255f, 1f);

        // choices and totalRounds come from the updateGame run scheduled by the constructor;
        // totalRounds falls back to 3 there when the update omits it.
        game = new WheelGame(this, audio, choices.size(), core.bonusGame.totalRounds, prepareItemsMap(), textColor, bgColors, core.getAssetDPI());
        final View gameView = initializeForView(game);
        FrameLayout minigameFrame = (FrameLayout) root.findViewById(R.id.minigame_frame);
        minigameFrame.addView(gameView);

        loadingIndicator = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
        navBar = (NavBar) root.findViewById(R.id.nav_bar);
        navBar.updateBalance(true);

        // The first round can only start once the wheel has loaded; any initialization error or
        // out-of-memory is logged, recorded in Crashlytics and closes the minigame.
        game.addInitializeListener(new CrayfishGame.InitializeListener() {
            @Override
            public void onInitialized() {
                core.mediaManager.startEventOneShot("BonusRevealSpecial");
                beginRound("SWIPE TO SPIN AND WIN!");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "Cannot initialize game", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                onEndGame();
            }

            @Override
            public void onOutOfMemory(OutOfMemoryError err) {
                Log.w(TAG, "Cannot initialize game", err);
                FirebaseCrashlytics.getInstance().recordException(err);

                onEndGame();
            }
        });

        return root;
    }

    @Override
    public void onLoadView() {
        // Auto-update is turned off only for a logged-in user with a built view; the balance is
        // then refreshed explicitly by the callbacks and onUpdateNavBarBalance.
        if (!core.isLoggedIn())
            return;

        if(null != navBar) {
            navBar.setBalanceAutoUpdate(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only MainActivity offers changeMusic, so other hosts keep their current music.
        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).changeMusic(getActivity().getResources().getString(R.string.bonus_music), false);
        }
    }

    @Override
    public void onStop() {
        // Stops the spin sound started in onSwipeWheel so it does not keep playing after the
        // fragment stops.
        core.mediaManager.stopEventInstance("ArmSequence", 0, MediaManager.StopMode.ALLOW_FADEOUT);
        super.onStop();
    }

    @Override
    public void onSwipeWheel(float speed) {
        // Swipes are ignored until the wheel has loaded and while it is still spinning.
        if (!(game.isReady() && !game.isSpinning())) {
            return;
        }

        // Only state 1 accepts a spin; other states are waiting on a prompt or are finished.
        if (core.bonusGame.state != 1) {
            return;
        }

        // Clamp and invert the user input for the wheel spin
        float clamped = speed > 0.0f ? Math.min(speed, INPUT_MAX_SWIPE_SPEED) : Math.max(speed, -INPUT_MAX_SWIPE_SPEED);

        // The wheel turns opposite to the swipe: speed 3500 clamps to 2000 and gives shift -2000,
        // speed -500 stays -500 and gives shift 500.
        float shift = -clamped;

        game.setBannerVisibility(false);
        // The wheel starts spinning before the result is known; the request below sends the raw,
        // unclamped speed truncated to int.
        game.spinWheel(shift);
        core.mediaManager.startEventInstance("ArmSequence", 0, new float[0], null);

        // Request the spin result and start the timeout for the response
        core.bonusManager.action(core.bonusGame.id, (int)speed, actionCallback);
        connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
    }

    @Override
    public void onGetWheelItem(int bonusBoardID, final int bonusSpaceID, final WheelGameChoice bonusSpace) {
        // The first special of a slice holds an item id; the slice image is named "item_" plus
        // that id, e.g. id 42 gives "item_42", and slices with unknown items get no image.
        Item item = core.techTree.getItem(((BonusGameData.BonusGameChoiceSpecial) bonusSpace.getSpecials().get(0)).getValue());

        if (item != null) {
            setItem(bonusBoardID, bonusSpaceID, bonusSpace, "item_" + item.id);
        }
    }

    @Override
    public void onReachedResult() {
        // Called by the wheel once it stops on the result set in actionCallback.
        game.setNextPrize(result);

        // A slice with specials is a bomb when its first special has type 4 and an item prize
        // otherwise; a slice without specials is a chip win.
        if (result.getSpecials() != null && result.getSpecials().size() != 0) {
            // landed on a bomb
            if (result.getSpecials().get(0).getType() == 4) {
                game.setBannerText("OH NO! A BOMB!!!");
                game.setBannerVisibility(true);
                game.setDetailsText(core.bonusGame.stateString);
                // The defuse cost shown is stateValue, the same value onDefuseBombPrompt checks
                // against the user's points.
                game.setDetailsCost(String.valueOf(core.bonusGame.stateValue));
                game.runBombWarningAnimation();
                core.mediaManager.startEventOneShot("BonusRevealGameOver");
            // got an item prize
            } else  {
                game.runNextSpinAnimation(core.bonusGame.state, core.bonusGame.stateValue);
                game.runItemWinSound();
                Item prize = core.techTree.getItem(result.getSpecials().get(0).getValue());
                // The banner uses the prize description up to its first '!', e.g. "Golden Key!
                // Opens doors" gives "YOU WON: Golden Key"; without a '!' the item name is used,
                // and an unknown item gets the default banner.
                int bang = prize == null ? -1 : prize.description.indexOf('!');
                if (prize == null) {
                    beginRound("SWIPE TO SPIN AND WIN!");
                } else if (bang == -1) {
                    beginRound(String.format("YOU WON: %s", prize.name));
                } else {
                    beginRound(String.format("YOU WON: %s", prize.description.substring(0, bang)));
                }
            }
        // no special: chips win
        } else {
            game.runNextSpinAnimation(core.bonusGame.state, core.bonusGame.stateValue);
            // With no specials, the slice's winAmount is shown as chips.
            beginRound(String.format("YOU WON: %d CHIPS", result.getWinAmount()));
            core.mediaManager.startEventOneShot("CoinsWin1");
        }

        // Fade out the spin sound and play a bonus reveal sound
        core.mediaManager.stopEventInstance("ArmSequence", 0, MediaManager.StopMode.ALLOW_FADEOUT);
        core.mediaManager.startEventOneShot("TreasureBonusReveal");
    }

    @Override
    public void onDefuseBombPrompt(boolean pressedYes) {
        // Ignored while a prompt response is still outstanding.
        if (!allowPromptClicks) {
            return;
        }

        // check diamond requirements
        if (pressedYes && core.bonusGame.stateValue != null) {
            // With a cost set and too few points, the out-of-diamonds dialog is shown and no
            // request is sent; allowPromptClicks stays true so the user can answer again. A null
            // stateValue skips the check.
            if (core.currentUser.bankAccount.points < core.bonusGame.stateValue) {
                showOutOfDiamondsDialog(core.bonusGame.stateValue);
                return;
            }
        }

        if (pressedYes) {
            core.metricsManager.pingEvent(R.string.metrics_wheel_bomb_defuse);
        } else {
            core.metricsManager.pingEvent(R.string.metrics_wheel_bomb_defuse_decline);
        }

        // Blocks further taps until callbackActions runs for this request.
        allowPromptClicks = false;
        core.bonusManager.promptResponse(core.bonusGame.id, pressedYes ? BonusManager.UserResponse.YES : BonusManager.UserResponse.NO, bombPromptCallback);
        connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
    }

    @Override
    public void onSpinAgainPrompt(boolean pressedYes) {
        // Same gate and point check as onDefuseBombPrompt, but the answer goes to
        // spinAgainPromptCallback.
        if (!allowPromptClicks) {
            return;
        }

        if (pressedYes && core.bonusGame.stateValue != null) {
            if (core.currentUser.bankAccount.points < core.bonusGame.stateValue) {
                showOutOfDiamondsDialog(core.bonusGame.stateValue);
                return;
            }
        }

        if (pressedYes) {
            core.metricsManager.pingEvent(R.string.metrics_wheel_spin_again);
        } else {
            core.metricsManager.pingEvent(R.string.metrics_wheel_spin_again_decline);
        }

        allowPromptClicks = false;
        // The indicator stays visible until spinAgainPromptCallback hides it on success or
        // failure.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });

        core.bonusManager.promptResponse(core.bonusGame.id, pressedYes ? BonusManager.UserResponse.YES : BonusManager.UserResponse.NO, spinAgainPromptCallback);
        connectionHandler.postDelayed(slowConnectionRunnable, SLOW_CONNECTION_DURATION);
    }

    /**
     * Opens the shared out-of-chips dialog on the UI thread with this cost, since the prompt
     * handlers may run off it.
     */
    private void showOutOfDiamondsDialog(final int cost) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showOutOfChipsDialog(WheelFragment.this,
                                               core,
                                               navBar,
                                               0,
                                               cost);
            }
        });
    }

    @Override
    public void onEndGame() {
        // getActivity is checked again inside the runnable because the fragment can detach before
        // it runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.endWheelGame();
                    }
                }
            });
        }
    }

    @Override
    public void onUpdateNavBarBalance() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                navBar.updateBalance();
            }
        });
    }

    @Override
    public void onFreeSpinRequest() {
        // Records that the wheel asked for its free spin.
        freeSpinAvailable = false;
    }


////////////////////////////////////////////////

    // Extra GUI methods

    public void beginRound(final String displayString) {
        // Runs after login so core.bonusGame is set; pending patches are merged into choices
        // before the wheel is reset with them, the banner text and the current state.
        core.runAfterLogin(new Runnable() {
            @Override
            public void run() {
                if (updatedChoices != null && updatedChoices.size() > 0) {
                    updateChoices();
                }

                WheelFragment.this.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.setBonusGame(
                                castToArrayList(choices),
                                core.bonusGame.roundType,
                                2500
                        );
                        game.setBannerText(displayString);
                        game.setBannerVisibility(true);

                        // State 2 updates the pop-up title, any other state the bottom text
                        if (core.bonusGame.state == 2) {
                            game.setPostGamePopupTitle(core.bonusGame.stateString);
                        } else {
                            game.setGeneralInfoText(core.bonusGame.stateString);
                        }

                        // Hands the current state and stateValue to the wheel, which decides what
                        // the round shows.
                        game.beginRound(core.bonusGame.state, core.bonusGame.stateValue);
                    }
                });
            }
        });
    }

    // Replaces wheel choices with the updated choices of the same id
    private void updateChoices() {
        // Linear search for the slice with the same id: with ids [1,2,3], a patch for id 2 stops
        // at i=1 and is swapped in, while a patch for id 9 leaves i at 3 and is skipped.
        // updatedChoices is not cleared here, so repeating the merge puts the same objects back.
        for (final WheelGameUpdate.BonusGameChoice updatedChoice : updatedChoices) {
            int i = 0;

            for (WheelGameUpdate.BonusGameChoice original : choices) {
                if (original.getChoiceId() == updatedChoice.getChoiceId()) {
                    break;
                }

                i++;
            }

            // skip any updated choice that has no match on the wheel
            if (i >= choices.size()) {
                continue;
            }
            choices.set(i, updatedChoice);
        }
    }

    /**
     * Fetches the image bytes asynchronously and passes them to the wheel through postRunnable; a
     * failed fetch leaves the slice without an image.
     */
    public void setItem(final int bonusBoardID, final int bonusSpaceID, final WheelGameChoice choice, final String imageName) {
        core.assetManager.getAssetBitmap(imageName, new RemoteClient.Callback<byte[]>() {
            @Override
            public void onSuccess(final byte[] value) throws RemoteClient.FriendlyException {
                WheelFragment.this.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.setItem(bonusBoardID, bonusSpaceID, choice, value);
                    }
                });
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Nothing to do here
            }
        });
    }

    // Common callback actions
    public void callbackActions(final RemoteClient.Failure failure) {
        // Only failures show a toast, on the UI thread with the server's friendly message; the
        // timeout and prompt handling below run for every response.
        if (failure != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            });

        }

        // Cancel the pending connection timeouts
        connectionHandler.removeCallbacks(slowConnectionRunnable);
        connectionHandler.removeCallbacks(stopConnectionRunnable);

        // Re-enabled on both success and failure so the user can answer a prompt again.
        allowPromptClicks = true;
    }

    // Rounds retrying
    public void retryRound(WheelGameUpdate backupUpdate) {
        // Restores the last good update before reparsing, so the wheel returns to the state it had
        // before the spin.
        core.bonusGame = backupUpdate;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "An error has occurred. Please try again", Toast.LENGTH_LONG).show();
            }
        });

        // If even the restored update cannot be parsed, the user is told and the minigame closes.
        try {
            updateGame();
        } catch (WheelGameUpdateException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Error in daily bonus game. Please try again later", Toast.LENGTH_LONG).show();
                    onEndGame();
                }
            });
            return;
        }

        // The wheel is stopped, shifted back to its start position and a fresh round begins with
        // the restored state.
        game.stopWheel();
        // Shift wheel back to start position
        game.shiftWheelDown(0);

        DebugLog.e(TAG, "Retrying round");
        game.beginRound(core.bonusGame.state, core.bonusGame.stateValue);
    }

    // Data conversion (JSON to internal data)
    private void updateGame() throws WheelGameUpdateException {
        // Outcome and round history are reset on every parse so no stale values survive; choices
        // are kept unless this update replaces them.
        result = null;
        selectedChoices.clear();

        // Without an update the game closes; the toast is skipped when the fragment has no
        // context.
        if (core.bonusGame == null) {
            if (context != null) {
                Toast.makeText(context, "An error occured in the daily bonus. Please re-login to play again.", Toast.LENGTH_LONG).show();
            }

            onEndGame();
            return;
        }

        // Fill in defaults for values missing from the update
        if (core.bonusGame.roundType == null) {
            core.bonusGame.roundType = 2;
        }
        if (core.bonusGame.choicesType == null) {
            core.bonusGame.choicesType = 0;
        }
        if (core.bonusGame.totalRounds == null) {
            core.bonusGame.totalRounds = 3;
        }
        if (core.bonusGame.stateString == null) {
            core.bonusGame.stateString = "SWIPE TO SPIN AND WIN!";
        }

        // Patches only describe this update, so earlier ones are dropped before parsing.
        updatedChoices.clear();
        if (core.bonusGame.choices != null) {
            // choicesType 2 carries the whole wheel: each key is a choice id as a string, and
            // entries that are not JSON objects are skipped.
            if (core.bonusGame.choicesType == 2) {
                choices.clear();

                Iterator<?> keys = core.bonusGame.choices.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        if (core.bonusGame.choices.get(key) instanceof JSONObject) {
                            WheelGameUpdate.BonusGameChoice choice = getChoiceFromJson(core.bonusGame.choices.getJSONObject(key));
                            choice.choiceId = Integer.parseInt(key);
                            choices.add(choice);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse choice JSON: " + e.toString());
                        throw new WheelGameUpdateException("Failed to parse choice JSON: " + e.toString());
                    }
                }

                // JSON key order is not fixed, so slices are sorted by ascending id; keys "10",
                // "2", "7" give the order 2, 7, 10.
                Collections.sort(choices, new Comparator<WheelGameUpdate.BonusGameChoice>() {
                    @Override
                    public int compare(WheelGameUpdate.BonusGameChoice lhs, WheelGameUpdate.BonusGameChoice rhs) {
                        if (lhs.getChoiceId() > rhs.getChoiceId()) {
                            return 1;
                        } else {
                            return lhs.getChoiceId() < rhs.getChoiceId() ? -1 : 0;
                        }
                    }
                });

            } else {
                // Any other choicesType carries only changed slices, stored as patches for
                // updateChoices.
                Iterator<?> keys = core.bonusGame.choices.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    try {
                        if (core.bonusGame.choices.get(key) instanceof JSONObject) {
                            WheelGameUpdate.BonusGameChoice singleChoice = getChoiceFromJson(core.bonusGame.choices.getJSONObject(key));
                            singleChoice.choiceId = Integer.parseInt(key);
                            updatedChoices.add(singleChoice);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse choice JSON: " + e.toString());
                        throw new WheelGameUpdateException("Failed to parse choice JSON: " + e.toString());
                    }
                }
            }
        }

        // Keys are round numbers and values are arrays of objects holding a "choice" and its
        // "choice_id"; entries that are not arrays are skipped.
        if (core.bonusGame.selectedChoices != null) {
            Map<Integer, List<WheelGameUpdate.BonusGameChoice>> buffer = Maps.newHashMap();
            Iterator<?> keys = core.bonusGame.selectedChoices.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                List<WheelGameUpdate.BonusGameChoice> singleSelectedChoices = new ArrayList<>();
                try {
                    if (core.bonusGame.selectedChoices.get(key) instanceof JSONArray) {
                        JSONArray roundChoices = core.bonusGame.selectedChoices.getJSONArray(key);
                        for (int i = 0; i < roundChoices.length(); i++) {
                            WheelGameUpdate.BonusGameChoice singleSelectedChoice = getChoiceFromJson(roundChoices.getJSONObject(i).getJSONObject("choice"));
                            singleSelectedChoice.choiceId = roundChoices.getJSONObject(i).getInt("choice_id");
                            singleSelectedChoices.add(singleSelectedChoice);
                        }

                        buffer.put(Integer.parseInt(key), singleSelectedChoices);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse selected choices JSON: " + e.toString());
                    throw new WheelGameUpdateException("Failed to parse selected choices JSON: " + e.toString());
                }
            }

            // Sort by round order
            for (Integer roundNumber : new TreeSet<>(buffer.keySet())) {
                selectedChoices.add(buffer.get(roundNumber));
            }
        }
        // Later entries overwrite earlier ones, so result is the last entry with a choice; entries
        // whose choice is JSON null read back as the string "null" and are skipped.
        if (core.bonusGame.results != null) {
            try {
                for (int i = 0; i < core.bonusGame.results.length(); i++) {
                    if (core.bonusGame.results.getJSONObject(i).has("choice") && !core.bonusGame.results.getJSONObject(i).getString("choice").equals("null")) {
                        result = getChoiceFromJson(core.bonusGame.results.getJSONObject(i).getJSONObject("choice"));
                        result.choiceId = core.bonusGame.results.getJSONObject(i).getInt("choice_id");
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse results JSON: " + e.toString());
                throw new WheelGameUpdateException("Failed to parse results JSON: " + e.toString());
            }
        }

        // Print json dataflow for debugging
        if (result != null) {
            Log.d(TAG, "Verify result: ");
            Log.d(TAG, "................choiceId: " + String.valueOf(result.getChoiceId()));
            Log.d(TAG, "...............winAmount: " + String.valueOf(result.getWinAmount()));
            for (ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl special : result.getSpecials()) {
                Log.d(TAG, "....................type: " + String.valueOf(special.getType()));
                Log.d(TAG, "...................value: " + String.valueOf(special.getValue()));
            }
        } else {
            Log.d(TAG, "Result is null");
        }
        Log.d(TAG, "");

        if (choices == null || choices.size() == 0) {
            Log.d(TAG, "No choices");
        } else {
            Log.d(TAG, "Verify choices: ");
            for (WheelGameUpdate.BonusGameChoice choice : choices) {
                Log.d(TAG, "................choiceId: " + String.valueOf(choice.getChoiceId()));
                Log.d(TAG, "...............winAmount: " + String.valueOf(choice.getWinAmount()));
                for (ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl special : choice.getSpecials()) {
                    Log.d(TAG, "....................type: " + String.valueOf(special.getType()));
                    Log.d(TAG, "...................value: " + String.valueOf(special.getValue()));
                }
                Log.d(TAG, "-----------------------------------------------");
            }
        }
        Log.d(TAG, "");

        if (selectedChoices == null || selectedChoices.size() == 0) {
            Log.d(TAG, "No selected choices");
        } else {
            Log.d(TAG, "Verify selectedChoices: ");
            for (List<WheelGameUpdate.BonusGameChoice> choiceList : selectedChoices) {
                for (WheelGameUpdate.BonusGameChoice choice : choiceList) {
                    Log.d(TAG, "................choiceId: " + String.valueOf(choice.getChoiceId()));
                    Log.d(TAG, "...............winAmount: " + String.valueOf(choice.getWinAmount()));
                    for (ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl special : choice.getSpecials()) {
                        Log.d(TAG, "....................type: " + String.valueOf(special.getType()));
                        Log.d(TAG, "...................value: " + String.valueOf(special.getValue()));
                    }
                    Log.d(TAG, "-----------------------------------------------");
                }
                Log.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++");
            }
        }
        Log.d(TAG, "");
    }

    // turn loaded JSON data to bonusGameChoice object
    public WheelGameUpdate.BonusGameChoice getChoiceFromJson(JSONObject choiceJson) throws JSONException {
        // Reads win_amount and the type and value of each special; a missing field throws
        // JSONException, which updateGame wraps in WheelGameUpdateException. choiceId is left for
        // the caller to set.
        WheelGameUpdate.BonusGameChoice choice = new WheelGameUpdate.BonusGameChoice();

        choice.winAmount = choiceJson.getInt("win_amount");
        JSONArray specials = choiceJson.getJSONArray("specials");
        choice.specials = new ArrayList<>();

        for (int j = 0; j < specials.length(); j++) {
            ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl special = new ata.crayfish.casino.models.slots.BonusGameData.BonusGameChoiceSpecialImpl();
            special.type = specials.getJSONObject(j).getInt("type");
            special.value = specials.getJSONObject(j).getInt("value");

            choice.getSpecials().add(special);
        }

        return choice;
    }

    // ArrayList<T> creator (List<T> to ArrayList<T>)
    private static <T> ArrayList<T> castToArrayList(List<T> list) {
        // Null stays null; an ArrayList is returned as the same instance, so the wheel and this
        // fragment share it, while other lists are copied.
        if (list == null) {
            return null;
        } else if (list instanceof ArrayList) {
            return (ArrayList<T>) list;
        } else {
            return new ArrayList<T>(list);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static class WheelGameUpdateException extends Exception {
        /**
         * The message is kept only here and not passed to Exception, so getMessage returns null
         * and toString returns this text.
         */
        private final String error;

        public WheelGameUpdateException(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            // Used by the constructor's log line, which prints e.toString().
            return error;
        }
    }
}
