/*
 * A bonus-game header that shows the bet, an animated score, a multiplier and the round text.
 * Score and multiplier are cached in fields as they are set, while the bet and round getters read
 * back whatever text the views currently show.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;

import itembox.crayfish.x.R;

public class BonusHeaderBar extends RelativeLayout {
	
	private AnimatedTextView bonusGameScore;
	private TextView bonusGameBet;
	private TextView bonusGameMultiplier;
	private TextView bonusGameRound;
	
	private long gameScore;
	private long gameMultiplier;
	private Object gameRound;
	private String gameBet;

	public BonusHeaderBar(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		// Inflation is skipped in the layout editor, which leaves every view field null there, so
		// the setters must only be called at run time.
		if (!isInEditMode()) {
			LayoutInflater inflater =
					(LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			inflater.inflate(R.layout.widget_bonus_header_bar, this, true);
			
			bonusGameBet = (TextView) findViewById(R.id.tv_bonus_bet);
			bonusGameScore = (AnimatedTextView) findViewById(R.id.tv_bonus_score);
			bonusGameMultiplier = (TextView) findViewById(R.id.tv_bonus_multiplier);
			bonusGameRound = (TextView) findViewById(R.id.tv_bonus_rounds);	
			
			// Initialize values
			gameScore = 0;
			// The multiplier starts at 1 with its label hidden, matching what
			// setBonusGameMultiplier(1) does.
			gameMultiplier = 1;
			
			bonusGameMultiplier.setVisibility(View.GONE);
		}		
	}
	
	public void setBonusGameBet(String value) {
		bonusGameBet.setText(value);
	}
	
	public void setBonusGameScore(long balance) {
		gameScore = balance;
		bonusGameScore.setLabel(balance, 1, "", false);
	}
	
	public void setBonusGameMultiplier(long multiplier) {
		gameMultiplier = multiplier;
		// Exactly 1 hides the label; any other value shows it, e.g. 3 displays "x3" and 0 displays
		// "x0".
		if (multiplier == 1) {
			bonusGameMultiplier.setVisibility(GONE);
		}
		else {
			bonusGameMultiplier.setText("x" + multiplier);
			bonusGameMultiplier.setVisibility(VISIBLE);
		}
	}
	
	public void setBonusGameRound(String value) {
		bonusGameRound.setText(value);
	}
	
	public String getGameBet() {
		return bonusGameBet.getText().toString();
	}
	
	public long getGameScore() {
		return gameScore;
	}
	
	public long getGameMultiplier() {
		return gameMultiplier;
	}
	
	public String getGameRound() {
		return bonusGameRound.getText().toString();
	}
}
