/*
 * Part of the stand-in game server (see StandInServer): the daily wheel, given once a day in the
 * login packet ("bonus_game", WheelGameUpdate keys). Each spin lands on a random segment: chips
 * add to the winnings; the bomb asks to pay diamonds to defuse it or lose the winnings. After the
 * last round the player may buy one more spin; the winnings are paid when the game ends (state 3).
 */
package standin.server;

import java.util.List;
import java.util.Map;

public final class Wheel {
	static final int SEGMENTS = 8;
	static final int BOMB = 8;
	static final int BOMB_TYPE = 4;
	public static final int DEFUSE_COST = 5;
	public static final int SPIN_AGAIN_COST = 10;

	public final int id;
	public int state = 1;
	public String stateString = "SWIPE TO SPIN AND WIN!";
	public Integer stateValue;
	public int round;
	public int totalRounds = 3;
	public long winnings;
	public boolean bombPending;
	final Map<String, Object> choices = Json.obj();
	final Map<String, Object> selected = Json.obj();
	private List<Object> results;

	Wheel(int id) {
		this.id = id;
		for (int segment = 1; segment <= SEGMENTS; segment++) {
			choices.put(String.valueOf(segment), segment == BOMB
					? Json.obj("win_amount", 0, "specials", Json.arr(Json.obj("type", BOMB_TYPE, "value", 0)))
					: Json.obj("win_amount", 500 * segment, "specials", Json.arr()));
		}
	}

	Map<String, Object> update(Account a) {
		return Json.obj("id", id, "state", state, "state_string", stateString, "state_value", stateValue,
				"round_type", 2, "choices_type", 2, "total_rounds", totalRounds, "choices", choices,
				"selected_choices", selected, "results", results, "bank_account", GameApi.bank(a));
	}

	/**
	 * The running wheel, or a new one when a day has passed since the last; null otherwise.
	 */
	static Map<String, Object> daily(State state, Account a) {
		if (a.wheel == null && state.dailyWheel && State.now() >= a.nextWheelTime) {
			a.wheel = new Wheel(state.nextId());
			a.nextWheelTime = State.now() + 86400;
		}
		return a.wheel == null ? null : a.wheel.update(a);
	}

	private static Wheel find(Account a, int id) throws ApiException {
		if (a.wheel == null || a.wheel.id != id) {
			throw new ApiException(400, "No such bonus game");
		}
		return a.wheel;
	}

	static Object action(State state, Account a, int id) throws ApiException {
		Wheel wheel = find(a, id);
		if (wheel.state != 1 || wheel.bombPending) {
			throw new ApiException(400, "The wheel cannot spin now");
		}
		int segment = 1 + state.random.nextInt(SEGMENTS);
		Map<String, Object> pick = Json.obj("choice_id", segment, "choice", wheel.choices.get(String.valueOf(segment)));
		wheel.round++;
		wheel.selected.put(String.valueOf(wheel.round), Json.arr(pick));
		wheel.results = Json.arr(pick);
		if (segment == BOMB) {
			wheel.bombPending = true;
			wheel.stateString = "DEFUSE THE BOMB TO KEEP YOUR WINNINGS?";
			wheel.stateValue = DEFUSE_COST;
		} else {
			wheel.winnings += 500L * segment;
			wheel.nextRound();
		}
		return wheel.update(a);
	}

	static Object promptResponse(State state, Account a, int id, int value) throws ApiException {
		Wheel wheel = find(a, id);
		boolean yes = value == 2;
		wheel.results = null;
		if (wheel.bombPending) {
			wheel.bombPending = false;
			if (yes) {
				pay(a, DEFUSE_COST);
				wheel.nextRound();
			} else {
				wheel.winnings = 0;
				wheel.end(a, "THE BOMB TOOK YOUR WINNINGS");
			}
		} else if (wheel.state == 2) {
			if (yes) {
				pay(a, SPIN_AGAIN_COST);
				wheel.totalRounds++;
				wheel.nextRound();
			} else {
				wheel.end(a, "YOU WON " + wheel.winnings + " CHIPS");
			}
		} else {
			throw new ApiException(400, "Nothing to answer");
		}
		return wheel.update(a);
	}

	private static void pay(Account a, int diamonds) throws ApiException {
		if (a.points < diamonds) {
			throw new ApiException(400, "Not enough diamonds");
		}
		a.points -= diamonds;
	}

	private void nextRound() {
		if (round < totalRounds) {
			state = 1;
			stateString = "SWIPE TO SPIN AND WIN!";
			stateValue = null;
		} else {
			state = 2;
			stateString = "SPIN AGAIN?";
			stateValue = SPIN_AGAIN_COST;
		}
	}

	private void end(Account a, String text) {
		state = 3;
		stateString = text;
		stateValue = null;
		a.balance += winnings;
		a.wheel = null;
	}
}
