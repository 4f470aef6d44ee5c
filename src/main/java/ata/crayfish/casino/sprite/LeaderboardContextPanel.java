/*
 * Builds a leaderboard header around its own origin, with a bar texture centred on x = 0, a title,
 * prize and maximum-winnings text, a countdown, and a PlayerPanel for the users. Buttons built
 * from an empty ButtonStyle draw nothing and serve as click areas over the title and the left
 * arrow. Every per-user call is passed straight to the PlayerPanel. Only the title depends on the
 * tournament flag, and the countdown stays hidden until updateTime is first called.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

import java.util.List;

public class LeaderboardContextPanel extends Group {
    private static final String TAG = "SlotGame";

    private CrayfishGame game;
    private Actor panel;
    private DistanceFieldLabel leaderboardLabel;
    private DistanceFieldLabel prizeLabel;
    private DistanceFieldLabel upToLabel;
    private Actor diamondIcon;
    private DistanceFieldLabel timeLeftLabel;
    private DistanceFieldLabel timerLabel;
    private DistanceFieldLabel maxWinningsLabel;
    private PlayerPanel playerPanel;


    private Actor leftButton;
    private Actor tournamentText;
    private int maxWinnings;
    private boolean isTournament;

    /**
     * Provides dynamic content for a leaderboard header
     * Includes:
     * - "Leaderboard" label or tournament title
     * - "Prize"
     * - "Up to"
     * - Max prize winnings
     * - Countdown clock
     * - A PlayerPanel
     */
    public LeaderboardContextPanel(CrayfishGame game, ClickListener playerClickHandler, ClickListener leftClickListener, ClickListener leaderboardClicklistener, boolean isTournament) {
        this.game = game;
        this.isTournament = isTournament;
        panel = new SpriteActor(game.getTexture("community_bonus/community_bonus_bar"));
        // Centres the bar on x = 0; every other child is placed relative to this origin and to y
        // -43.
        panel.setPosition(-panel.getWidth() / 2, -43);
        addActor(panel);
        if (isTournament) {
            // Tournament mode shows a title image scaled to 0.6 and moved 25 left; otherwise a
            // LEADERBOARD label is shown.
            tournamentText = new SpriteActor((game.getTexture("community_bonus/tournament_title")));
            tournamentText.setScale(.6f);
            tournamentText.setPosition(-tournamentText.getWidth() / 2 - 25, -50);
            addActor(tournamentText);
        } else {
            leaderboardLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
            // Every label uses the y expression -43+1+height, so all the labels line up on the
            // bar.
            leaderboardLabel.setPosition(-35, -43 + 1 + leaderboardLabel.getHeight());
            leaderboardLabel.setText("LEADERBOARD");
            addActor(leaderboardLabel);
        }
        Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
        // Its style has no drawables, so this 100x30 button is an invisible click area over the
        // title.
        Button leaderboardButton = new Button(buttonStyle);
        leaderboardButton.setSize(100, 30);
        leaderboardButton.setPosition(-0.5f * leaderboardButton.getWidth(), -45);
        leaderboardButton.addListener(leaderboardClicklistener);
        addActor(leaderboardButton);

        prizeLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
        prizeLabel.setPosition(45, -43 + 1 + prizeLabel.getHeight());
        prizeLabel.setText("PRIZE");
        addActor(prizeLabel);

        upToLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.WHITE);
        upToLabel.setPosition(78, -43 + 1 + upToLabel.getHeight());
        upToLabel.setText("UP TO");
        addActor(upToLabel);

        diamondIcon = new SpriteActor(game.getTexture("community_bonus/diamond_ic"));
        // The origin is set to the centre so the 0.33 scale shrinks the icon around its middle,
        // not its corner.
        diamondIcon.setOrigin(diamondIcon.getWidth() / 2, diamondIcon.getHeight() / 2);
        diamondIcon.setScale(0.33f);
        diamondIcon.setPosition(98, -49);
        addActor(diamondIcon);

        maxWinningsLabel = new DistanceFieldLabel(game, "Mission-Gothic", 12, Color.WHITE);
        maxWinningsLabel.setPosition(124, -43 + 1 + maxWinningsLabel.getHeight());
        // Shown until setMaxWinnings replaces the text.
        maxWinningsLabel.setText("9001");
        addActor(maxWinningsLabel);

        timeLeftLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.ORANGE);
        timeLeftLabel.setPosition(-143, -43 + 1 + timeLeftLabel.getHeight());
        timeLeftLabel.setText("TIME LEFT");
        // The caption and timer stay hidden until updateTime first runs.
        timeLeftLabel.setVisible(false);
        addActor(timeLeftLabel);

        timerLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 12, Color.WHITE);
        timerLabel.setPosition(-90, -43 + 1 + timerLabel.getHeight());
        timerLabel.setText("00:13:37");
        timerLabel.setVisible(false);
        addActor(timerLabel);

        this.playerPanel = new PlayerPanel(game, playerClickHandler, 3);
        addActor(playerPanel);

        SpriteDrawable left = new SpriteDrawable(game.getTexture("community_bonus/bt_arrow_left"));
        // This arrow has no listener of its own; the invisible button added after it takes the
        // clicks.
        leftButton = new Button(left);
        leftButton.setPosition(-panel.getWidth() / 2 + 2, 0);
        addActor(leftButton);

        // Added last, so scene2d's hit test, which checks children from last to first, reaches
        // this 30x70 area before the arrow beneath it.
        Button leftClickable = new Button(buttonStyle);
        leftClickable.setSize(30, 70);
        leftClickable.setPosition(-panel.getWidth() / 2, -20);
        leftClickable.addListener(leftClickListener);
        addActor(leftClickable);
    }

    @Override
    public float getHeight() {
        // Reports the bar's size only, even though the title and the player panel may extend past
        // it.
        return panel.getHeight();
    }

    @Override
    public float getWidth() {
        return panel.getWidth();
    }

    public void updateWinnings(int userId, long winnings) {
        this.playerPanel.updateWinnings(userId, winnings);
    }

    public void updateRank(int userId, int rank) {
        this.playerPanel.updateRank(userId, rank);
    }

    public void setMaxWinnings(int amount) {
        // Only the label changes; the maxWinnings field is not updated here.
        maxWinningsLabel.setText(StringUtility.formatDecimal(amount, true, false));
    }

    public void setAvatar(int userId, byte[] bytes, boolean animate) {
        playerPanel.setAvatar(userId, bytes, animate);
    }

    public void updateAvatar(int userId, byte[] bytes) {
        playerPanel.updateAvatar(userId, bytes);
    }

    public void refreshDynamicContent() {
        playerPanel.refreshDynamicContent();
    }

    public void addUser(GenericUser user, int winnings, boolean isCenter) {
        playerPanel.addUser(user, winnings, isCenter);
    }

    public void removeUser(int userId, boolean animate) {
        playerPanel.removeUser(userId, animate);
    }

    public void updateTime(String time) {
        // After the first call both labels stay visible; later calls only change the text.
        timeLeftLabel.setVisible(true);
        timerLabel.setVisible(true);
        timerLabel.setText(time);
    }

    public void resetTilePositions() {
        // Makes the bar visible again before the player panel resets its tiles.
        panel.setVisible(true);
        playerPanel.resetTilePositions();
    }

    public void setUsers(List<GenericUser> users, List<Integer> ranks, List<Long> prizes, boolean animate) {
        // Passes a fixed 2000 as the last argument; callers cannot change it.
        playerPanel.setUsers(users, ranks, prizes, animate, 2000);
    }

    public void clearLeaderboard() {
        // Passes straight to the player panel's hideAllAvatars; none of the labels are changed.
        playerPanel.hideAllAvatars();
    }
}
