package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.crayfish.models.GameAction;
import ata.crayfish.models.GameUpdate;

import com.google.common.collect.ImmutableList;

/**
 * Actions in a slot room since the last poll.
 */
public class SlotGameUpdate extends Model implements GameUpdate<GameAction> {
	public ImmutableList<GameAction> actions;

	@Override
	public ImmutableList<GameAction> getActions() {
		return actions;
	}
}
