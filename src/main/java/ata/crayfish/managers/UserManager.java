package ata.crayfish.managers;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

/**
 * Remote manager for user calls. The application creates and keeps it; no call goes through it
 * yet.
 */
public class UserManager extends BaseRemoteManager {

    public UserManager(Client client) {
        super(client);
    }
}
