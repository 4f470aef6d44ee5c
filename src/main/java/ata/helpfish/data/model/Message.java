/*
 * Holds one ticket message as an immutable, parcelable value: local id, backend id, owning ticket,
 * timestamp, delivery status and sender type. The type codes are the same integers the data
 * contract compares in SQL. Type 3 is left out of the last-message query and type 1 is left out of
 * unread counts. The is… helpers test these codes, and writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

    /**
     * Delivery states stored in the status column; isSending, isSent and isFailed compare against
     * these.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * Sender kinds stored in the type column. Changing a value changes what the contract's SQL
     * filters out.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_AGENT = 2;
    public static final int TYPE_SYSTEM = 3;

    public final long id;
    public final long backendId;
    public final long ticketId;
    public final long timestamp;
    public final int status;
    public final int type;
    public final String content;

    public Message(
            long id,
            long backendId,
            long ticketId,
            long timestamp,
            int status,
            int type,
            String content) {
        this.id = id;
        this.backendId = backendId;
        this.ticketId = ticketId;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.content = content;
    }

    public boolean isUserMessage() {
        return type == TYPE_USER;
    }

    public boolean isAgentMessage() {
        return type == TYPE_AGENT;
    }

    public boolean isSystemMessage() {
        return type == TYPE_SYSTEM;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    public boolean isSent() {
        return status == STATUS_SENT;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", ticketId=" + ticketId +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", type=" + type +
                ", content='" + content + '\'' +
                '}';
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four longs, two ints, then
     * the string. Any mismatch shifts every later field.
     */
    Message(Parcel in) {
        id = in.readLong();
        backendId = in.readLong();
        ticketId = in.readLong();
        timestamp = in.readLong();
        status =  in.readInt();
        type = in.readInt();
        content = in.readString();
    }

    /**
     * Lets Android rebuild a Message from a parcel, including when Ticket reads its nested
     * lastMessage.
     */
    public static final Parcelable.Creator<Message> CREATOR
            = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(backendId);
        dest.writeLong(ticketId);
        dest.writeLong(timestamp);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeString(content);
    }
}
