/*
 * Holds a support ticket as an immutable, parcelable snapshot: its status code, last-read
 * timestamp, unread message count and latest message. The numeric status codes are private, and
 * isActive groups them into active or not. The Parcel constructor mirrors writeToParcel field by
 * field, and the nested Message is parceled through Message's own CREATOR.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Ticket implements Parcelable {

    public final long id;
    public final int status;
    public final long lastReadTimestamp;
    public final int unreadMessages;
    /**
     * May be null; the parcel code below carries a null through unchanged.
     */
    public final Message lastMessage;

    public Ticket(long id, int status, long lastReadTimestamp, int unreadMessages, Message lastMessage) {
        this.id = id;
        this.status = status;
        this.lastReadTimestamp = lastReadTimestamp;
        this.unreadMessages = unreadMessages;
        this.lastMessage = lastMessage;
    }

    /**
     * True only for status 2 (pending agent) or 3 (pending user). Resolved and closed codes 1, 4
     * and 5, and any other value, give false.
     */
    public boolean isActive() {
        return status == STATUS_PENDING_AGENT || status == STATUS_PENDING_USER;
    }

    /**
     * Must mirror writeToParcel's order: long, int, long, int, then the nested message, loaded
     * with Message's class loader.
     */
    private Ticket(Parcel in) {
        id = in.readLong();
        status =  in.readInt();
        lastReadTimestamp = in.readLong();
        unreadMessages = in.readInt();
        lastMessage = in.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "RemoteTicket{" +
                "id=" + id +
                ", status=" + status +
                ", lastReadTimestamp=" + lastReadTimestamp +
                ", unreadMessages=" + unreadMessages +
                ", lastMessage='" + lastMessage + '\'' +
                '}';
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    private static final int STATUS_RESOLVED_BY_AGENT = 1;
    private static final int STATUS_CLOSED_RESOLVED = 4;
    private static final int STATUS_CLOSED_UNRESOLVED = 5;
    private static final int STATUS_PENDING_AGENT = 2;
    private static final int STATUS_PENDING_USER = 3;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeInt(status);
        parcel.writeLong(lastReadTimestamp);
        parcel.writeInt(unreadMessages);
        // A null lastMessage is written as a null marker and reads back as null.
        parcel.writeParcelable(lastMessage, 0);
    }

}
