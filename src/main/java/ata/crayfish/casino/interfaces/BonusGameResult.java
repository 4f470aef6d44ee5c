package ata.crayfish.casino.interfaces;

import java.util.List;

/**
 * Outcome of a bonus game played on the client. The bonus games fill it in and SlotsManager sends
 * it to the server for verification (choice ids are 1-based).
 */
public class BonusGameResult {
	public int bonusGameId;
	public List<Integer> choiceId;
	public long totalWinAmount;
	public long score;
	public long multiplier;
	public String modalStartBodyText;
}
