package ata.crayfish.casino.interfaces.slots;

import ata.crayfish.casino.Pair;

import java.util.List;

/**
 * A winning pay line: its id (-1 when the win is not tied to a numbered line) and the tiles to
 * animate as (reel, row) pairs.
 */
public interface WinLine {
	int getLineId();

	List<Pair<Integer, Integer>> getAnims();
}
