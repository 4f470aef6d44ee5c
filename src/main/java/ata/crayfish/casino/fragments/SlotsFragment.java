/*
 * Runs one slot machine room: spins, reel results, room events and bonus games. onCreate recovers
 * the machine and room and marks the room as the current activity. onCreateView loads the machine
 * config, builds the bet list and creates SlotsGame; its initialize callback seats the player,
 * starts room polling and starts any queued bonus. A spin sets waitingForResult, starts the reels
 * and calls the server; the answer is parked in pendingResult until onReelsStopped turns it into
 * animations, saved bonus data, leaderboards and item progress. Room actions and bonus callbacks
 * are moved onto the render thread with postRunnable, and dialogs onto the UI thread.
 */
package ata.crayfish.casino.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.BonusWinDialog;
import ata.crayfish.casino.dialogs.JackpotDialog;
import ata.crayfish.casino.dialogs.ProfilePreviewDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.models.GameActivity;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.BowlingConfig;
import ata.crayfish.casino.models.slots.FishingConfig;
import ata.crayfish.casino.models.slots.MultipleChoiceConfig;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.models.slots.SlotGameAction;
import ata.crayfish.casino.models.slots.SlotGameUpdate;
import ata.crayfish.casino.models.slots.SlotMachineConfig;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.models.slots.YesNoConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.Reel;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.casino.utility.FacebookUtils;
import ata.crayfish.casino.utility.GameUpdater;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.FacebookShareDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.GenericUser;
import ata.crayfish.models.UserAchievement;
import ata.kollage.AnimationException;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The slot machine screen. It hosts the machine's SlotsGame, sends each spin to the server and
 * hands the result to the reels, and runs the bonus games a spin wins. A won bonus game is kept
 * in the cache file bonus_game_v2 until the server has verified it, so that MainActivity can offer
 * it again (or pay it out) after the app was closed in the middle of it.
 */
public class SlotsFragment extends GameFragment implements SlotsGame.SlotsGameDelegate, MainActivity.BackPressable {
    private static final String TAG = SlotsFragment.class.getCanonicalName();

    /**
     * True once saveBonusGame has written the cache file; clearBonusGame sets it back to false.
     */
    private static final String PREF_BONUS_AVAILABLE = "ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available";
    /**
     * Counter kept beside the cache file: saveBonusGame sets it to 1, each prepareBonusGame adds
     * 1, and onBonusGameDirty and clearBonusGame reset it to 0.
     */
    private static final String PREF_RESTORE_ATTEMPTS = "ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts";
    /**
     * File in the app cache directory holding {"bonus_game": encoded data, "slot_machine_id":
     * machine id}, written as UTF-8.
     */
    private static final String BONUS_CACHE_FILE = "bonus_game_v2";

    /**
     * The room goes into the arguments as model JSON, the machine as a Serializable; onCreate
     * reads both back.
     */
    private static final String ARG_SLOT_ROOM = "slot_room";
    private static final String ARG_SLOT = "slot";
    /**
     * Passed to every room updater as its poll rate.
     */
    private static final int ROOM_POLL_RATE = 3000;

    // Bonus game types of BonusGameData.bonusGameType
    private static final int BONUS_MULTIPLE_CHOICE = 1;
    private static final int BONUS_FISHING = 2;
    private static final int BONUS_YES_NO = 3;
    private static final int BONUS_BOWLING = 4;

    private SlotRoomView slotRoom;
    private SlotRuleSet slot;
    private SlotMachineConfig machineConfig;

    /**
     * Stays null when the machine config cannot be loaded; gameReady is checked before use where
     * that can happen.
     */
    private SlotsGame slotsGame;
    /**
     * Volatile because the initialize callback sets it, possibly off the UI thread, while spin,
     * onStart and onBackPressed read it.
     */
    private volatile boolean gameReady = false;
    private NavBar navBar;
    private ProgressBar loadingIndicator;
    private TextView betText;
    private TextView linesText;

    /**
     * Ascending and free of duplicates, because setupBets fills it from a TreeSet; never empty
     * after setupBets, so betIndex always has an entry.
     */
    private final List<Integer> bets = new ArrayList<Integer>();
    private int betIndex = 0;
    private int lines;
    /**
     * Free spins left after the last result; while above 0 a spin needs no balance and is sent
     * with the free-spin flag 1.
     */
    private int freeSpins = 0;
    /**
     * True from spin until the reels stop; it blocks a second spin and any bet or line change in
     * between.
     */
    private boolean waitingForResult = false;
    /**
     * Hands the server's answer from the network callback to onReelsStopped; null after a failed
     * request, so the stopped reels show nothing.
     */
    private SlotResult pendingResult;
    /**
     * Kept from the jackpot result until the jackpot animation ends and JackpotDialog shows it.
     */
    private long jackpotWinnings;
    /** The machines still locked when the pending spin was sent. */
    private final List<SlotRuleSet> lockedMachines = new ArrayList<SlotRuleSet>();

    /**
     * The current bonus: set by a winning spin, by prepareBonusGame, or by a replay, and read when
     * the bonus starts, ends or is replayed.
     */
    private BonusGameData bonusGameData;
    /**
     * Read only in the initialize callback, which resets it and starts the queued bonus once.
     */
    private boolean restoreBonusGame = false;
    /**
     * Reset to "1/1" when a bonus starts and replaced by each cue name from onBonusGameUpdate; the
     * bonus win modal shows it.
     */
    private String bonusLevelString = "1/1";

    /**
     * Filled by addAnimationError and drained by showAnimationErrors, always under its own lock.
     */
    private final List<AnimationException> animationErrors = new ArrayList<AnimationException>();

    /**
     * Cancelled before a new timer is started and in onDestroy.
     */
    CountDownTimer leaderboardTimeRemaining;

    /** Polls the room's updates while the machine is shown. */
    private GameUpdater<SlotGameAction, SlotGameUpdate> roomUpdater = newRoomUpdater(0);
    /** The other players seated in the room, whom the winner's champagne goes to. */
    private final ArrayList<Integer> roomUserIds = new ArrayList<Integer>();
    /** The reward for sharing the community bonus the last spin set off, until its modal shows. */
    private ShareReward shareReward;

    /**
     * Used when the framework re-creates the fragment; onCreate then rebuilds the machine and room
     * from the arguments.
     */
    public SlotsFragment() {
    }

    /**
     * The fields are set directly as well as stored in the arguments, so the first onCreate has no
     * decoding to do; if the room cannot be encoded, only a re-created fragment is left without it
     * and leaves the screen.
     */
    public SlotsFragment(SlotRoomView slotRoom, SlotRuleSet slot) {
        Bundle args = new Bundle();
        try {
            args.putString(ARG_SLOT_ROOM, slotRoom.convertToJSON().toString());
        } catch (ModelException e) {
            DebugLog.e(TAG, "Cannot keep the slot room: " + e);
        }
        args.putSerializable(ARG_SLOT, slot);
        setArguments(args);
        this.slotRoom = slotRoom;
        this.slot = slot;
    }

    /**
     * Queues a bonus game restored from the cache; it starts once the machine is ready.
     */
    public void prepareBonusGame(BonusGameData bonus) {
        // If the machine is already initialized, the flag set here is no longer read.
        bonusGameData = bonus;
        restoreBonusGame = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CasinoApplication.sharedApplication);
        // The count grows by one per restore, e.g. 1 after saveBonusGame becomes 2 after the first
        // restore and 3 after the second.
        prefs.edit().putInt(PREF_RESTORE_ATTEMPTS, prefs.getInt(PREF_RESTORE_ATTEMPTS, 0) + 1).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the FragmentManager gets its machine and room back from the
        // arguments.
        if (slot == null && getArguments() != null) {
            // Only runs when the constructor with arguments did not set slot, i.e. after
            // re-creation.
            slot = (SlotRuleSet) getArguments().getSerializable(ARG_SLOT);
            String room = getArguments().getString(ARG_SLOT_ROOM);
            if (room != null) {
                try {
                    slotRoom = Model.create(SlotRoomView.class, new JSONObject(room));
                } catch (ModelException e) {
                    DebugLog.e(TAG, "Cannot restore the slot room: " + e);
                } catch (JSONException e) {
                    DebugLog.e(TAG, "Cannot restore the slot room: " + e);
                }
            }
        }
        // The room is the player's current activity, which in-game invites name.
        if (slot != null && slotRoom != null) {
            // The room id becomes the activity id; onDestroy clears the activity only while it
            // still names this room.
            core.currentLocalActivity = GameActivity.createActivity(GameChoice.SLOT_MACHINE, slot.getId(), slotRoom.slotRoomId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_slots, container, false);

        navBar = (NavBar) root.findViewById(R.id.nav_bar);
        navBar.updateBalance(true);
        loadingIndicator = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
        betText = (TextView) root.findViewById(R.id.tv_bet);
        linesText = (TextView) root.findViewById(R.id.tv_lines);

        // Without a machine or room the screen pops itself; a root view is still returned, as
        // onCreateView must return one.
        if (slot == null || slotRoom == null) {
            leaveScreen();
            return root;
        }

        try {
            // The asset key names the machine, e.g. id 12 gives "slot_machine_12"; Locale.US keeps
            // the digits ASCII.
            machineConfig = core.assetManager.getAssetModel(
                    String.format(Locale.US, "slot_machine_%d", slot.getId()), slot.getId(), SlotMachineConfig.class);
        } catch (IOException e) {
            DebugLog.e(TAG, "Cannot load the machine: " + e);
        } catch (JSONException e) {
            DebugLog.e(TAG, "Cannot load the machine: " + e);
        } catch (ModelException e) {
            DebugLog.e(TAG, "Cannot load the machine: " + e);
        }
        // Any of the three load errors leaves machineConfig null, so this one check covers them
        // all.
        if (machineConfig == null) {
            Toast.makeText(context, "The slot machine could not be loaded.", Toast.LENGTH_LONG).show();
            leaveScreen();
            return root;
        }

        // Bets and lines are set before the buttons that change them are wired.
        setupBets();
        root.findViewById(R.id.btn_bet_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBet(-1);
            }
        });
        root.findViewById(R.id.btn_bet_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBet(1);
            }
        });
        root.findViewById(R.id.btn_lines_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLines(-1);
            }
        });
        root.findViewById(R.id.btn_lines_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLines(1);
            }
        });
        root.findViewById(R.id.btn_spin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spin();
            }
        });

        // A tournament for this machine changes how SlotsGame is built, and its first reward is
        // passed to updateMaxWinnings once the game is ready.
        final SlotTournament tournament = core.getActiveTournament(slot.getId());
        slotsGame = new SlotsGame(machineConfig, this, audio, slot.getJackpotType(), slot.isItemCollect(), slotRoom.itemProgress, 0,
                core.getAssetDPI(), tournament != null);
        View gameView = initializeForView(slotsGame);
        ((FrameLayout) root.findViewById(R.id.minigame_frame)).addView(gameView);

        // The callback may arrive off the UI thread, which is why hiding the indicator is posted
        // with runOnUiThread.
        slotsGame.addInitializeListener(new CrayfishGame.InitializeListener() {
            @Override
            public void onInitialized() {
                gameReady = true;
                // The reel-stop listener is attached only after initialization, so onReelsStopped
                // cannot run before the game exists.
                slotsGame.addSpinListener(new Reel.SpinListener() {
                    @Override
                    public void onStop() {
                        onReelsStopped();
                    }
                });
                slotsGame.addUser(core.currentUser, 0, false);
                // Polling starts only once the player is seated, so joined users arrive on an
                // initialized game; onStart restarts it only when gameReady is set.
                startRoomUpdates();
                slotsGame.setAvatar(core.currentUser.userId, getDefaultPlaceholderData());
                if (tournament != null && !tournament.rewards.isEmpty()) {
                    slotsGame.updateMaxWinnings(tournament.rewards.get(0).intValue());
                }
                // A bonus queued by prepareBonusGame before the game was ready starts here, at
                // once.
                if (restoreBonusGame) {
                    restoreBonusGame = false;
                    slotsGame.startBonusGame(0);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                DebugLog.e(TAG, "Cannot initialize game: " + e);
                leaveScreen();
            }

            @Override
            public void onOutOfMemory(OutOfMemoryError err) {
                DebugLog.e(TAG, "Cannot initialize game: " + err);
                leaveScreen();
            }
        });

        return root;
    }

    @Override
    public void onLoadView() {
        if (navBar != null) {
            navBar.setBalanceAutoUpdate(true);
        }
    }

    /**
     * A room poller on the current worker pool: pausePolling stops that pool for good and the
     * next startPolling makes a new one.
     */
    private GameUpdater<SlotGameAction, SlotGameUpdate> newRoomUpdater(int lastActionId) {
        // Each updater's run asks for the room's actions after its own lastActionId and passes
        // itself as the callback.
        GameUpdater<SlotGameAction, SlotGameUpdate> updater =
                new GameUpdater<SlotGameAction, SlotGameUpdate>(ROOM_POLL_RATE, CasinoApplication.WORKERS) {
                    @Override
                    public void run() {
                        core.slotsManager.getUpdates(slotRoom.slotRoomId, this.lastActionId, this);
                    }
                };
        // The new updater continues from the given action id, e.g. 57 from the old one, so it does
        // not fetch the old actions again.
        updater.lastActionId = lastActionId;
        return updater;
    }

    /**
     * Synchronized because the initialize callback and onStart can both call it; the old updater
     * loses the listener and the new one takes over its last action id.
     */
    private synchronized void startRoomUpdates() {
        roomUpdater.removeListener(roomListener);
        roomUpdater = newRoomUpdater(roomUpdater.lastActionId);
        roomUpdater.addListener(roomListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (gameReady) {
            startRoomUpdates();
        }
    }

    @Override
    public void onStop() {
        // Without the listener, room actions are no longer shown while the screen is stopped;
        // onStart re-adds it on a fresh updater.
        roomUpdater.removeListener(roomListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (leaderboardTimeRemaining != null) {
            leaderboardTimeRemaining.cancel();
        }
        roomUpdater.removeListener(roomListener);
        if (slotRoom != null && core != null) {
            // Another screen may already have set a new current activity; only this room's entry
            // is cleared.
            if (core.currentLocalActivity != null && core.currentLocalActivity.activityId == slotRoom.slotRoomId) {
                core.currentLocalActivity = null;
            }
            // Leaving the room is sent whether or not the game ever initialized; only failures are
            // logged.
            core.slotsManager.leaveRoom(slotRoom.slotRoomId, new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e(TAG, "Failed to leave the slot room: " + failure.friendlyMessage);
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Back is refused while a bonus game runs, so the bonus is not lost by accident.
     */
    @Override
    public boolean onBackPressed() {
        // gameReady comes first because slotsGame is null when the machine did not load.
        return gameReady && slotsGame.runningBonusGame;
    }

    private void leaveScreen() {
        // getActivity is checked again inside the runnable because the fragment can be detached
        // before it runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).popFragmentAsBackPress();
                    }
                }
            });
        }
    }

    ////////////////////////////////////////////////
    // Bets and spins

    /**
     * The bets are the unlocked tech-tree bet levels within the machine's range, or its default
     * bet when there are none.
     */
    private void setupBets() {
        // The TreeSet sorts and removes duplicates: levels 100, 500, 100, 2000 with a range of 100
        // to 1000 give bets [100, 500].
        TreeSet<Integer> amounts = new TreeSet<Integer>();
        List<BetLevel> levels = core.techTree != null ? core.techTree.getBetLevels() : null;
        if (levels != null) {
            for (BetLevel level : levels) {
                if (level.betAmount >= slot.getMinBet() && level.betAmount <= slot.getMaxBet()
                        && core.currentUser.hasUserAchievement(level.unlockAchievementId, level.unlockAchievementLevel)) {
                    amounts.add(level.betAmount);
                }
            }
        }
        // With no unlocked level in range, the machine's default bet is the only choice.
        if (amounts.isEmpty()) {
            amounts.add(slot.getDefaultBet());
        }
        bets.clear();
        bets.addAll(amounts);
        // Start at the default bet, or the highest unlocked bet below it.
        betIndex = 0;
        for (int i = 0; i < bets.size(); i++) {
            if (bets.get(i) <= slot.getDefaultBet()) {
                betIndex = i;
            }
        }
        updateBetText();
        // All the machine's lines are played until the player takes some away.
        lines = slot.getMaxLines();
        updateLinesText();
    }

    private void changeLines(int step) {
        if (waitingForResult) {
            return;
        }
        lines = Math.max(Math.max(1, slot.getMinLines()), Math.min(slot.getMaxLines(), lines + step));
        updateLinesText();
    }

    private void updateLinesText() {
        linesText.setText("LINES " + lines);
    }

    private void changeBet(int step) {
        if (waitingForResult) {
            return;
        }
        // Clamps the index, e.g. 0 with step -1 stays 0; since bets is never empty the upper bound
        // is at least 0.
        betIndex = Math.max(0, Math.min(bets.size() - 1, betIndex + step));
        updateBetText();
    }

    private void updateBetText() {
        betText.setText("BET " + Utility.formatDecimal(getBet(), true, false));
    }

    private long getBet() {
        return bets.get(betIndex);
    }

    /**
     * Sends a spin to the server and starts the reels. A free spin costs nothing; otherwise the
     * bet must be covered by the balance, or the out-of-chips offer is shown.
     */
    public void spin() {
        // Ignores the spin until the game is ready, while a result or animation is pending, or
        // during a bonus game.
        if (!gameReady || waitingForResult || slotsGame.isSpinning() || slotsGame.isAnimating()
                || slotsGame.runningBonusGame) {
            return;
        }
        final long bet = getBet();
        // The balance check is skipped while free spins remain.
        if (freeSpins == 0 && core.currentUser.bankAccount.balance < bet) {
            ViewUtils.showOutOfChipsDialog(this, core, navBar, bet, 0);
            return;
        }
        // Set before the request so a second tap cannot send another spin while this one is in
        // flight.
        waitingForResult = true;
        // Records which machines were locked before the spin, so showUnlockedMachine reacts only
        // to machines this spin unlocked.
        lockedMachines.clear();
        for (SlotRuleSet machine : core.techTree.getSlotRuleSets()) {
            if (!GameChoice.unlocked(machine)) {
                lockedMachines.add(machine);
            }
        }
        // The reels start spinning at once on the render thread, before the server answers.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                slotsGame.hideWinLines();
                slotsGame.startReels(0);
            }
        });
        audio.startEventOneShot(machineConfig.getAudio().getSpinEvent());

        // Sends the room updater's last action id along; a slotGameUpdate in the result is fed
        // back to that updater in onReelsStopped. The free-spin flag is 1 while free spins remain.
        core.slotsManager.play(slot.getId(), bet, lines, slotRoom.slotRoomId, roomUpdater.lastActionId, freeSpins > 0 ? 1 : 0, 0,
                new RemoteClient.Callback<SlotResult>() {
                    @Override
                    public void onSuccess(final SlotResult result) {
                        // Stored before stopReels is posted, so the reel-stop listener finds the
                        // result in place.
                        pendingResult = result;
                        // A later spin without a share reward keeps the earlier one until a
                        // community bonus consumes it.
                        if (result.shareReward != null) {
                            shareReward = result.shareReward;
                        }
                        // Parsing happens on the callback thread; only the ready columns are
                        // posted to the render thread.
                        final ArrayList<ArrayList<Integer>> columns = parseReels(result);
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                slotsGame.setSpinResult(columns, false, false);
                                slotsGame.stopReels(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final RemoteClient.Failure failure) {
                        // Clearing the result makes onReelsStopped only clear waitingForResult
                        // after the reels stop.
                        pendingResult = null;
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                slotsGame.stopReels(true);
                            }
                        });
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Each reel arrives as one string of its tile ids from the top row down, e.g. "3,7,1".
     */
    private static ArrayList<ArrayList<Integer>> parseReels(SlotResult result) {
        // Example: reels "3,7,1" and "2, 5, 9" give [[3, 7, 1], [2, 5, 9]]; trim allows spaces
        // after commas.
        ArrayList<ArrayList<Integer>> columns = new ArrayList<ArrayList<Integer>>();
        for (String reel : result.reels) {
            ArrayList<Integer> column = new ArrayList<Integer>();
            for (String tile : reel.split(",")) {
                column.add(Integer.parseInt(tile.trim()));
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * Runs on the render thread when every reel has come to rest, and shows what the spin won.
     */
    private void onReelsStopped() {
        // Takes the result and clears the field first, so each result is shown only once.
        final SlotResult result = pendingResult;
        pendingResult = null;
        waitingForResult = false;
        if (result == null) {
            return;
        }
        int userId = core.currentUser.userId;

        // 0 to 3 free spins triggers the animation with true; 3 to 2 triggers it with false and
        // recounts; 2 to 0 stops it.
        int previousFreeSpins = freeSpins;
        freeSpins = result.freeSpins;
        if (freeSpins > 0) {
            slotsGame.triggerFreeSpinAnimation(previousFreeSpins == 0);
            slotsGame.countFreeSpins(freeSpins);
        } else if (previousFreeSpins > 0) {
            slotsGame.stopFreeSpinAnimation();
        }

        if (result.winLines != null && !result.winLines.isEmpty()) {
            slotsGame.animateWin(result.winLines);
        }

        // Only one of the jackpot, big win and plain win animations runs; a jackpot also stores
        // its amount for JackpotDialog.
        int winType = parseWinType(result.winType);
        if (winType == SlotResult.JACKPOT_WIN || winType == SlotResult.POINTS_JACKPOT_WIN
                || winType == SlotResult.SCALED_JACKPOT_WIN) {
            jackpotWinnings = result.winAmount;
            slotsGame.runJackpotAnimation();
        } else if (winType == SlotResult.BIG_WIN) {
            slotsGame.runBigWinAnimation(userId, result.winAmount);
        } else if (result.winAmount > 0) {
            slotsGame.runWinAnimation(userId, result.winAmount);
        }

        // The bonus is written to the cache before its animation, so it can still be recovered if
        // the app closes now; bonus data that fails to decode is ignored.
        if (result.bonusGame != null) {
            BonusGameData bonus = CrayfishUtility.decode(result.bonusGame, BonusGameData.class);
            if (bonus != null) {
                bonusGameData = bonus;
                saveBonusGame(bonus);
                slotsGame.runBonusWinAnimation(userId, result.winAmount, true);
            }
        }

        // Tournament info takes priority; otherwise the first leaderboard entry, if any, sets the
        // timer.
        if (result.tournamentInfo != null) {
            startLeaderboardTimer(result.tournamentInfo);
        } else if (result.leaderboardInfo != null && !result.leaderboardInfo.isEmpty()) {
            startLeaderboardTimer(result.leaderboardInfo.get(0));
        }

        if (slot.isItemCollect() && result.itemProgress != null) {
            collectItem(userId, result.itemProgress, result.itemReward);
        }

        updateBalance();
        showUnlockedMachine(result.userAchievements);
        if (result.slotGameUpdate != null) {
            // The room update carried in the spin result goes through the room updater, the same
            // as a polled one.
            roomUpdater.processResult(result.slotGameUpdate);
        }
    }

    /**
     * The item a spin collected flies from the player into the item bar. The item that fills the
     * bar sends all its items to the player, empties it and shows the item reward modal with what
     * the bar paid.
     */
    private void collectItem(final int userId, final int progress, final Long reward) {
        // The bar-full runnable is passed only when the spin paid a reward.
        slotsGame.collectItem(userId, progress, false, reward == null ? null : new Runnable() {
            @Override
            public void run() {
                // One seat per collected item, all the player's, e.g. progress 3 gives [id, id,
                // id], so every item flies to the player.
                Integer[] seats = new Integer[progress];
                Arrays.fill(seats, userId);
                slotsGame.animateItemReward(seats, new Runnable() {
                    @Override
                    public void run() {
                        // Empties the bar before the modal shows the payout.
                        slotsGame.setItemProgress(0, 0);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showItemRewardModal(progress, reward,
                                            machineConfig.getItemName(), "item_large_" + machineConfig.getItemId(), slot.getId(), null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * An achievement the spin raised to the unlock level of a machine that was locked before it
     * opens the unlock modal for that machine.
     */
    private void showUnlockedMachine(List<UserAchievement> achievements) {
        // Without achievements from the spin, or once detached, there is nothing to check.
        if (achievements == null || getActivity() == null) {
            return;
        }
        for (final UserAchievement achievement : achievements) {
            for (SlotRuleSet machine : lockedMachines) {
                // Matches by achievement id with a level at or above the unlock level, e.g. unlock
                // level 5 matches achievement levels 5 or 6 but not 4.
                if (machine.getUnlockAchievementId() == achievement.id
                        && machine.getUnlockAchievementLevel() <= achievement.level) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showUnlockMachineModal(achievement, null);
                            }
                        }
                    });
                    // Only the first match opens a modal, even if the spin unlocked several
                    // machines.
                    return;
                }
            }
        }
    }

    private static int parseWinType(String winType) {
        try {
            // A null or non-numeric win type counts as no win.
            return winType == null ? SlotResult.NO_WIN : Integer.parseInt(winType);
        } catch (NumberFormatException e) {
            return SlotResult.NO_WIN;
        }
    }

    private void updateBalance() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBar.updateBalance();
                }
            });
        }
    }

    ////////////////////////////////////////////////
    // Room updates

    private final GameUpdater.ActionListener<SlotGameAction> roomListener = new GameUpdater.ActionListener<SlotGameAction>() {
        @Override
        public void actionsAvailable(final List<SlotGameAction> actions) {
            // The whole batch moves to the render thread in one runnable and is shown in the order
            // received.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (SlotGameAction action : actions) {
                        showRoomAction(action);
                    }
                }
            });
        }

        @Override
        public void failure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Cannot update the slot room: " + failure.friendlyMessage);
        }
    };

    /**
     * Runs on the render thread: seats the players who sat down and clears the seats of those
     * who left, and shows the room's leaderboard, happy hour and community bonus.
     */
    private void showRoomAction(SlotGameAction action) {
        switch (action.type) {
            case SlotGameAction.USER_JOINED:
                // Seats a player only once, and never the current user, who is seated at
                // initialization.
                if (action.user.userId != core.currentUser.userId && !roomUserIds.contains(action.user.userId)) {
                    roomUserIds.add(action.user.userId);
                    slotsGame.addUser(action.user, 0, false);
                    slotsGame.setAvatar(action.user.userId, getDefaultPlaceholderData());
                }
                break;
            case SlotGameAction.USER_LEFT:
                // Integer.valueOf makes remove drop the user id itself rather than the entry at
                // that index; a user who was never seated is left alone.
                if (roomUserIds.remove(Integer.valueOf(action.userId))) {
                    slotsGame.removeUser(action.userId);
                }
                break;
            case SlotGameAction.LEADERBOARD:
                slotsGame.updateLeaderboard(new ArrayList<GenericUser>(action.users), action.ranks, action.values, false, true);
                break;
            case SlotGameAction.HAPPY_HOUR:
                // Only a happy hour machine has the happy hour banner.
                if (slot.getJackpotType() == 2 && action.happyPeriod.isActive()) {
                    slotsGame.setHappyHourMultiplier(action.happyPeriod.multiplier);
                    slotsGame.setHappyHourStarterUser(action.happyPeriod.starterUserId, getDefaultPlaceholderData());
                    // The timer shows the server end time minus the current server time.
                    slotsGame.updateHappyHourTimer(Utility.formatHHMMSS(action.happyPeriod.endTime - core.getCurrentServerTime()), true);
                }
                break;
            case SlotGameAction.COMMUNITY_BONUS:
                showCommunityBonus(action.winAmount);
                break;
        }
    }

    /**
     * The community bonus modal; the player whose spin set the bonus off may share it on
     * Facebook for the share reward and send the room the winner's champagne.
     */
    private void showCommunityBonus(final long winAmount) {
        // The reward is used once: a community bonus that this player's spin did not set off finds
        // null and shows no reward.
        final ShareReward reward = shareReward;
        shareReward = null;
        updateBalance();
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).showCommunityBonusModal(winAmount, new FacebookShareDialog.FacebookShareDialogListener() {
                    @Override
                    public void onShare(boolean loggedIn) {
                        // The room's users are copied so that seats changing later do not alter
                        // the dialog's list.
                        new FacebookShareDialog(getActivity(), new FacebookShareDialog.FacebookShareDialogListener() {
                            @Override
                            public void onShare(boolean loggedIn) {
                                shareCommunityBonus(winAmount);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, "I won " + Utility.formatDecimal(winAmount, true, false) + " chips in a community bonus!",
                                reward, loggedIn, new ArrayList<Integer>(roomUserIds)).show();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, reward, AccessToken.getCurrentAccessToken() != null, null);
            }
        });
    }

    private void shareCommunityBonus(long winAmount) {
        // The dialog's result goes through FacebookUtils.callbackManager; only a successful share
        // claims the reward and refreshes the balance.
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.registerCallback(FacebookUtils.callbackManager, new FacebookCallback<ShareDialog.Result>() {
            @Override
            public void onSuccess(ShareDialog.Result result) {
                core.rewardManager.claimFacebookShareReward(new RemoteClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        updateBalance();
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        DebugLog.e(TAG, "Cannot claim the share reward: " + failure.friendlyMessage);
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                DebugLog.e(TAG, "Cannot share the community bonus: " + error);
            }
        });
        dialog.show(new ShareLinkContent.Builder()
                .setQuote("I won " + Utility.formatDecimal(winAmount, true, false) + " chips in a community bonus!").build());
    }

    ////////////////////////////////////////////////
    // Machine leaderboard

    private void startLeaderboardTimer(UserLeaderboardInfo info) {
        // Any running timer is cancelled before a new one starts, so only one counts down.
        if (leaderboardTimeRemaining != null) {
            leaderboardTimeRemaining.cancel();
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new LeaderboardTimerStarter(this, info));
        }
    }

    /**
     * Shows the time left until endDate (server seconds) on the machine's leaderboard panel.
     */
    void updateMachineLeaderboardTimer(long endDate) {
        // Clamped at zero: an end time already past shows zero time left.
        long remaining = Math.max(0, endDate - core.getCurrentServerTime());
        slotsGame.updateLeaderboardTime(Utility.formatHHMMSS(remaining));
    }

    ////////////////////////////////////////////////
    // Bonus games

    /**
     * The cache file and the flags let MainActivity replay or pay out a bonus game that was never
     * finished. It may be replayed while the player has not picked anything yet.
     */
    private void saveBonusGame(BonusGameData bonus) {
        // The flags are written only after the file is fully written and closed; any failure
        // leaves the earlier flags as they were.
        try {
            JSONObject json = new JSONObject();
            json.put("bonus_game", CrayfishUtility.encode(bonus));
            json.put("slot_machine_id", slot.getId());
            FileOutputStream out = new FileOutputStream(new File(core.getCacheDir(), BONUS_CACHE_FILE));
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            PreferenceManager.getDefaultSharedPreferences(core).edit()
                    .putBoolean(PREF_BONUS_AVAILABLE, true)
                    .putInt(PREF_RESTORE_ATTEMPTS, 1)
                    .commit();
        } catch (IOException e) {
            DebugLog.e(TAG, "Cannot save the bonus game: " + e);
        } catch (JSONException e) {
            DebugLog.e(TAG, "Cannot save the bonus game: " + e);
        } catch (ModelException e) {
            DebugLog.e(TAG, "Cannot save the bonus game: " + e);
        }
    }

    private void clearBonusGame() {
        // Removes the file and resets both flags, so nothing is offered for restore.
        new File(core.getCacheDir(), BONUS_CACHE_FILE).delete();
        PreferenceManager.getDefaultSharedPreferences(core).edit()
                .putBoolean(PREF_BONUS_AVAILABLE, false)
                .putInt(PREF_RESTORE_ATTEMPTS, 0)
                .commit();
    }

    /**
     * Called on the render thread by SlotsGame.startBonusGame: loads the config of the bonus
     * game's type for this machine and starts the game. A game that cannot be loaded is skipped.
     */
    @Override
    public void initBonusGame() {
        final BonusGameData data = bonusGameData;
        // With no bonus data the bonus ends at once and the cache is cleared.
        if (data == null) {
            onEndBonusGame(null);
            return;
        }
        // Each machine has one bonus config asset, e.g. "bonus_game_12", parsed as the class of
        // the bonus type.
        String key = String.format(Locale.US, "bonus_game_%d", slot.getId());
        bonusLevelString = "1/1";
        try {
            switch (data.getBonusGameType()) {
                case BONUS_MULTIPLE_CHOICE:
                    slotsGame.initMultipleChoiceGame(data, core.assetManager.getAssetModel(key, slot.getId(), MultipleChoiceConfig.class));
                    break;
                case BONUS_FISHING:
                    slotsGame.initFishingGame(data, core.assetManager.getAssetModel(key, slot.getId(), FishingConfig.class));
                    break;
                case BONUS_YES_NO:
                    slotsGame.initYesNoGame(data, core.assetManager.getAssetModel(key, slot.getId(), YesNoConfig.class));
                    break;
                case BONUS_BOWLING:
                    slotsGame.initBowlingGame(data, core.assetManager.getAssetModel(key, slot.getId(), BowlingConfig.class));
                    break;
                // An unknown bonus type ends the bonus at once.
                default:
                    onEndBonusGame(null);
                    break;
            }
        } catch (IOException e) {
            skipBonusGame(e);
        } catch (JSONException e) {
            skipBonusGame(e);
        } catch (ModelException e) {
            skipBonusGame(e);
        } catch (Resources.NotFoundException e) {
            skipBonusGame(e);
        }
    }

    private void skipBonusGame(Exception e) {
        DebugLog.e(TAG, "Cannot load the bonus game: " + e);
        onEndBonusGame(null);
    }

    @Override
    public void onBonusGameDirty() {
        // Once the player has picked, the bonus is paid out rather than replayed after a restart.
        PreferenceManager.getDefaultSharedPreferences(core).edit().putInt(PREF_RESTORE_ATTEMPTS, 0).commit();
    }

    @Override
    public void onBonusGameUpdate(long bonusWin, long baseBet, String cueName) {
        // The latest cue name becomes the level text shown in the bonus win modal.
        bonusLevelString = cueName;
    }

    /**
     * A null result skips the bonus game. Otherwise the result is verified with the server, the
     * win is shown in the bonus win modal and the machine comes back.
     */
    @Override
    public void onEndBonusGame(final BonusGameResult bonusGameResult) {
        final BonusGameData data = bonusGameData;
        // A skipped or empty bonus is never verified; the cache is cleared and the machine comes
        // back.
        if (bonusGameResult == null || data == null) {
            clearBonusGame();
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    slotsGame.endBonusGames();
                }
            });
            return;
        }
        // The server verifies the result against the bonus data's original JSON, along with the
        // room and the free spins left.
        core.slotsManager.verifyBonusGame(bonusGameResult, data.getOriginalJson(), slotRoom.slotRoomId, freeSpins,
                new RemoteClient.Callback<BonusGameVerifyResult>() {
                    @Override
                    public void onSuccess(BonusGameVerifyResult result) {
                        // Only the file is deleted here; the balance refreshes after the modal and
                        // the post-bonus animation are started.
                        new File(core.getCacheDir(), BONUS_CACHE_FILE).delete();
                        showBonusWin(bonusGameResult, data);
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                slotsGame.endBonusGames();
                                slotsGame.runPostBonusAnimation(core.currentUser.userId, bonusGameResult.totalWinAmount);
                            }
                        });
                        updateBalance();
                    }

                    @Override
                    public void onFailure(final RemoteClient.Failure failure) {
                        // On failure the machine comes back and the cache file is kept.
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                slotsGame.endBonusGames();
                            }
                        });
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    private void showBonusWin(final BonusGameResult result, final BonusGameData data) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return;
                }
                // Replay is offered only when the machine allows it and costs more than zero;
                // otherwise the modal gets cost 0 and no listener.
                boolean replayable = slot.isBonusReplayable() && data.getReplayCost() > 0;
                mainActivity.showBonusWinModal(
                        result.modalStartBodyText,
                        core.currentUser.bankAccount.balance,
                        replayable ? data.getReplayCost() : 0,
                        "YOU WON " + Utility.formatDecimal(result.totalWinAmount, true, false) + " CHIPS!",
                        Utility.formatDecimal(getBet(), true, false),
                        result.score,
                        result.multiplier,
                        bonusLevelString,
                        null,
                        replayable ? replayListener : null,
                        null);
            }
        });
    }

    private final BonusWinDialog.ReplayBonusListener replayListener = new BonusWinDialog.ReplayBonusListener() {
        @Override
        public void onReplayBonus(final Runnable onCompletion) {
            // Requests a replay of the current bonus; on success the new data replaces and is
            // saved like a fresh win before the bonus restarts.
            core.slotsManager.replayBonus(bonusGameData.getId(), slotRoom.slotRoomId, freeSpins > 0 ? 1 : 0,
                    new RemoteClient.Callback<BonusGameData>() {
                        @Override
                        public void onSuccess(BonusGameData result) {
                            bonusGameData = result;
                            saveBonusGame(result);
                            // onCompletion runs on both success and failure, so the modal is never
                            // left waiting.
                            if (onCompletion != null) {
                                onCompletion.run();
                            }
                            slotsGame.startBonusGame(0);
                            updateBalance();
                        }

                        @Override
                        public void onFailure(final RemoteClient.Failure failure) {
                            if (onCompletion != null) {
                                onCompletion.run();
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        }
    };

    ////////////////////////////////////////////////
    // SlotsGameDelegate

    @Override
    public void onReelDownSwiped() {
        // A swipe down on the reels counts as a spin and passes through the same guards.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spin();
                }
            });
        }
    }

    @Override
    public void onHappyHourDialogClick() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).showIAPStore("slots_happy_hour", IAPFragment.VIEW_TYPE_STORE);
                }
            });
        }
    }

    @Override
    public void onLeaderboardClick() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).showLeaderboardPreviews();
                }
            });
        }
    }

    /**
     * An empty seat invites friends to the room; a taken one opens that player's profile.
     */
    @Override
    public void onSeatClicked(final Integer userId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // A null user id marks an empty seat.
                    if (userId == null) {
                        mainActivity.showInGameInvite();
                    } else {
                        new ProfilePreviewDialog(mainActivity, userId, new ProfilePreviewDialog.ProfilePreviewDialogListener() {
                            @Override
                            public void onViewProfile(int userId) {
                                ((MainActivity) getActivity()).showUserProfile(userId);
                            }

                            @Override
                            public void onSendMessage(int userId) {
                                ((MainActivity) getActivity()).showConversation(userId);
                            }
                        }, roomUserIds, 0).show();
                    }
                }
            });
        }
    }

    @Override
    public void onAnimateWin() {
        // Each win animation refreshes the balance shown in the nav bar.
        updateBalance();
    }

    @Override
    public void onEndJackpotAnimation() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // Shows the amount stored when the jackpot result arrived.
                        new JackpotDialog(getActivity(), jackpotWinnings, slot.isPointOperated(),
                                new JackpotDialog.JackpotDialogListener() {
                                    @Override
                                    public void onClick() {
                                        navBar.updateBalance();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    @Override
    public void onHelpClicked() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).showSlotsHelp(slot.getId());
                }
            });
        }
    }

    @Override
    public void addAnimationError(AnimationException error) {
        synchronized (animationErrors) {
            animationErrors.add(error);
        }
    }

    @Override
    public void showAnimationErrors() {
        List<AnimationException> errors;
        synchronized (animationErrors) {
            // Copies and clears under the lock, then logs outside it, so addAnimationError is not
            // blocked while logging.
            errors = new ArrayList<AnimationException>(animationErrors);
            animationErrors.clear();
        }
        for (AnimationException error : errors) {
            DebugLog.e(TAG, "Animation error: " + error);
        }
    }
}
