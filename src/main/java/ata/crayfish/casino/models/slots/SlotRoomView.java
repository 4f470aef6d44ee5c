package ata.crayfish.casino.models.slots;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The slot room that was joined; handed on to the slot machine screen, which plays, polls and
 * leaves under slotRoomId.
 */
public class SlotRoomView extends Model {
    public int slotRoomId;
    /** The items in the player's bar on an item-collect machine. */
    @JsonModel.Optional
    public int itemProgress;
}
