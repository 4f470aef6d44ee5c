package ata.crayfish.casino.models.slots;

import ata.crayfish.casino.Pair;

import java.util.List;

/**
 * A winning line of a spin, built by SlotResult from its win results.
 */
public class WinLine implements ata.crayfish.casino.interfaces.slots.WinLine {
    public int lineId;
    public List<Pair<Integer, Integer>> anims;

    @Override
    public int getLineId() {
        return lineId;
    }

    @Override
    public List<Pair<Integer, Integer>> getAnims() {
        return anims;
    }
}
