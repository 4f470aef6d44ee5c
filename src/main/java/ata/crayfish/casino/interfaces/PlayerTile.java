package ata.crayfish.casino.interfaces;

import ata.crayfish.models.GenericUser;

/**
 * A seat in the slot room that shows a player.
 */
public interface PlayerTile {
	GenericUser getUser();

	boolean isShown();
}
