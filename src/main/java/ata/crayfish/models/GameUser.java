package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.crayfish.models.packets.Gift;

/**
 * A user as seen in games, lists and profiles. isOnline is 2 when the user is online. A null
 * uniqueUsername or gift means the value is unknown.
 */
public class GameUser extends SimpleUser {
    @JsonModel.Optional
    public String uniqueUsername;
    public int level;
    public long stack;
    public int isOnline;
    @JsonModel.Optional
    public Gift gift;

    public GameUser() {
        super();
    }
}
