package ata.crayfish.models;

import ata.core.meta.Model;

/**
 * One polled game action. Ids increase, so an updater forwards only ids above the last one seen.
 */
public class GameAction extends Model {
    public int id;

    public GameAction() {
        super();
    }
}
