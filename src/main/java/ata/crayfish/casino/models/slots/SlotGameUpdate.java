package ata.crayfish.casino.models.slots;

import ata.core.meta.Model;
import ata.crayfish.models.GameUpdate;

import com.google.common.collect.ImmutableList;

/**
 * Actions in a slot room since the last poll.
 */
public class SlotGameUpdate extends Model implements GameUpdate<SlotGameAction> {
    public ImmutableList<SlotGameAction> actions;

    @Override
    public ImmutableList<SlotGameAction> getActions() {
        return actions;
    }
}
