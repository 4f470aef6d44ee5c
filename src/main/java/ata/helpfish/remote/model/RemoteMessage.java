package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

/**
 * A support message as the ticket API sends it. The wire time is in seconds; the app works in
 * milliseconds.
 */
public class RemoteMessage {
    public long id;
    @SerializedName("ticket_id")
    public long ticketId;
    /** 1 user, 2 agent, 3 system. */
    public int type;
    public String content;
    private long timestamp;

    public long getTimestamp() {
        return timestamp * 1000;
    }
}
