/*
 * When run, this works out how many seconds are left until the leaderboard entry's end date,
 * measured by the fragment's server clock, and starts a one-second countdown that the fragment
 * keeps in its leaderboardTimeRemaining field. On each tick and at the finish, it posts a display
 * refresh through the fragment.
 */
package ata.crayfish.casino.fragments;

import android.os.CountDownTimer;

import ata.crayfish.casino.models.leaderboard.UserLeaderboardInfo;

// Starts a countdown that refreshes the machine leaderboard timer every second until the end date.
class LeaderboardTimerStarter implements Runnable {
    final SlotsFragment slotsFragment;
    final UserLeaderboardInfo info;

    LeaderboardTimerStarter(final SlotsFragment slotsFragment, final UserLeaderboardInfo info) {
        this.slotsFragment = slotsFragment;
        this.info = info;
    }

    @Override
    public void run() {
        // Both values are treated as seconds, because the difference is multiplied by 1000 to give
        // milliseconds. For example, an end date 90 ahead of server time gives a 90000 ms
        // countdown. An end date already passed gives zero or a negative length.
        final long timeRemaining = info.endDate - slotsFragment.core.getCurrentServerTime();
        slotsFragment.leaderboardTimeRemaining  = new CountDownTimer(timeRemaining*1000, 1000) {

            @Override
            public void onTick(long l) {
                // The refresh is handed to the fragment's postRunnable. It gets the fixed end
                // date, not the tick's remaining milliseconds, so updateMachineLeaderboardTimer
                // works out the shown time itself.
                slotsFragment.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        slotsFragment.updateMachineLeaderboardTimer(info.endDate);
                    }
                });

            }

            @Override
            public void onFinish() {
                // The refresh is posted once more at the end, so the display reaches its final
                // state even if the last tick was skipped.
                slotsFragment.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        slotsFragment.updateMachineLeaderboardTimer(info.endDate);
                    }
                });
            }
        };
        slotsFragment.leaderboardTimeRemaining.start();
    }
}
