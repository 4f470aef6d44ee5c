package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A support ticket with its messages as the ticket API sends it. The wire time is in seconds.
 */
public class RemoteTicket {
    public long id;
    /** See Ticket: 1 resolved by agent, 2 and 3 pending, 4 and 5 closed. */
    public int status;
    public List<RemoteMessage> messages = new ArrayList<>();
    @SerializedName("last_read")
    private long lastRead;

    public long getLastReadTimestamp() {
        return lastRead * 1000;
    }
}
