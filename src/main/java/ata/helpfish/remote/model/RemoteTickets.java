package ata.helpfish.remote.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets changed since a given time, and the server time of this answer (the next "since").
 */
public class RemoteTickets {
    public List<RemoteTicket> results = new ArrayList<>();
    private long timestamp;

    public long getTimestamp() {
        return timestamp * 1000;
    }
}
