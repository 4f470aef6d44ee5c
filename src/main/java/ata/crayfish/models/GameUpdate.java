package ata.crayfish.models;

import com.google.common.collect.ImmutableList;

/**
 * A batch of polled game actions.
 */
public interface GameUpdate<T extends GameAction> {
    ImmutableList<T> getActions();
}
