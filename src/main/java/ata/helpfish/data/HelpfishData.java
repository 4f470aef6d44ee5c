/*
 * Wraps the content provider in static helpers that turn Ticket and Message objects into
 * ContentValues, send them through the ContentResolver to ticket and message URIs, and read the
 * stored row back as an object. Reads go through getFirstLine, which queries a URI, converts only
 * the first row and closes the cursor. Ticket objects are built from the provider's joined ticket
 * row, so they carry the unread count and the newest message alongside the stored columns. The
 * insertOr helpers depend on the provider throwing SQLiteConstraintException when an insert fails.
 */
package ata.helpfish.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import rx.functions.Func1;

public class HelpfishData {
    //region Tickets

    private static final String TAG = "HelpfishData";

    public static Ticket insert(@NonNull Context context, @NonNull Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = ticketToCV(ticket);
        Uri resultUri = contentResolver.insert(HelpfishDataContract.buildTicketsUri(), contentValues);
        // Re-reads through the returned ticket URI so the result carries the joined unread count
        // and last message, not just the written fields; null if the row cannot be read.
        return getFirstLine(contentResolver, resultUri, HelpfishData::cursorToTicket);
    }

    public static void updateLastReadTimestamp(@NonNull Context context,
                                               long ticketId,
                                               long timestamp) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri ticketUri = HelpfishDataContract.buildTicketUri(ticketId);

        // Reads the stored ticket first so last_read only moves forward: with 100 stored, 90 is
        // ignored and 120 is written, and skipping the update also skips the change notification.
        Ticket ticket = getFirstLine(contentResolver, ticketUri, HelpfishData::cursorToTicket);
        if (timestamp > ticket.lastReadTimestamp) { // Update if lastTimestamp is newer
            ContentValues values = new ContentValues();
            values.put("last_read", timestamp);
            contentResolver.update(ticketUri, values, null, null);
        }
    }

    /**
     * Rewrites _id, status and last_read of the row whose id equals ticket.id; the unread count
     * and last message on the object are not stored.
     */
    public static void update(@NonNull Context context, @NonNull Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.update(
            HelpfishDataContract.buildTicketUri(ticket.id),
            ticketToCV(ticket),
            null,
            null
        );
    }

    /**
     * Tries an insert and, when the provider throws SQLiteConstraintException, updates the row
     * addressed by ticket.id instead; either way the ticket is re-read from the resulting URI.
     */
    public static Ticket insertOrUpdate(@NonNull Context context, @NonNull Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri ticketsUri = HelpfishDataContract.buildTicketsUri();
        ContentValues ticketValues = ticketToCV(ticket);

        Uri insertedUri;
        try {
            insertedUri = contentResolver.insert(ticketsUri, ticketValues);
        } catch (SQLiteConstraintException sce) {
            insertedUri = HelpfishDataContract.buildTicketUri(ticket.id);
            contentResolver.update(insertedUri, ticketValues, null, null);
        }

        return getFirstLine(contentResolver, insertedUri, HelpfishData::cursorToTicket);
    }

    //endregion

    //region Messages

    public static Message insert(@NonNull Context context, @NonNull Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = messageToCV(message);
        // message.id is not sent, so the database assigns the row id, the returned URI carries it,
        // and the read-back Message holds that new id.
        Uri resultUri = contentResolver.insert(HelpfishDataContract.buildTicketMessagesUri(message.ticketId), contentValues);
        return getFirstLine(contentResolver, resultUri, HelpfishData::cursorToMessage);
    }


    /**
     * Any SQLiteConstraintException from the insert is swallowed, so a row the table refuses
     * leaves the stored data unchanged and raises nothing.
     */
    public static void insertOrIgnore(@NonNull Context context, @NonNull Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = messageToCV(message);
        Uri ticketMessagesUri = HelpfishDataContract.buildTicketMessagesUri(message.ticketId);

        try {
            contentResolver.insert(ticketMessagesUri, contentValues);
        } catch (SQLiteConstraintException sce) {
            /* Do nothing */
        }
    }

    /**
     * Addresses the row by both ticket and message id; messageToCV also writes ticket_id, so the
     * row stays under the same ticket.
     */
    public static void update(@NonNull Context context, @NonNull Message message) {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues contentValues = messageToCV(message);
        contentResolver.update(HelpfishDataContract.buildTicketMessageUri(message.ticketId, message.id), contentValues, null, null);
    }

    public static void delete(@NonNull Context context, long ticketId, long messageId) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(HelpfishDataContract.buildTicketMessageUri(ticketId, messageId), null, null);
    }

    //endregion

    public static int getUnreadMessagesCount(@NonNull Context context) {
        // COUNT(*) always yields one row, so column 0 is read directly and the count is 0 when
        // nothing is unread.
        return getFirstLine(
            context.getContentResolver(),
            HelpfishDataContract.buildUnreadMessagesNumberUri(),
            cursor -> cursor.getInt(0)
        );
    }

    public static void erase(@NonNull Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // A delete on the tickets URI clears both the tickets and the messages tables in the
        // provider.
        contentResolver.delete(HelpfishDataContract.buildTicketsUri(), null, null);
    }

    /* Testing purposes */
    public static void dumpDB(@NonNull Context context) {
        throw new UnsupportedOperationException("This is only for debug purposes!");
    }

    //region Private

    @Nullable
    private static <T> T getFirstLine(@NonNull ContentResolver contentResolver,
                                      @NonNull Uri uri,
                                      @NonNull Func1<Cursor, T> convertFunc) {

        // The finally block closes the cursor even when convertFunc throws; a null cursor or an
        // empty result gives null.
        Cursor cursor = null;

        try {
            // Null projection and selection take the provider's default, which for a single ticket
            // URI is the joined row that cursorToTicket expects.
            cursor = contentResolver.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                return convertFunc.call(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    private static ContentValues ticketToCV(@NonNull Ticket ticket) {
        ContentValues ticketCV = new ContentValues();

        // The id is written explicitly, so an insert keeps the caller's ticket id rather than a
        // generated one.
        ticketCV.put("_id", ticket.id);
        ticketCV.put("status", ticket.status);
        ticketCV.put("last_read", ticket.lastReadTimestamp);

        return ticketCV;
    }

    @NonNull
    static Ticket cursorToTicket(@NonNull Cursor cursor) {
        // Expects the provider's joined ticket row: unread_messages and the last_message_ columns
        // come from that query, not from the tickets table.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        long lastReadTimestamp = cursor.getLong(cursor.getColumnIndex("last_read"));
        int unreadMessages = cursor.getInt(cursor.getColumnIndex("unread_messages"));

        // Last message
        Message lastMessage = cursorToMessage("last_message_", cursor);

        // lastMessage is null when the join found no message for this ticket.
        return new Ticket(id, status, lastReadTimestamp, unreadMessages, lastMessage);
    }

    @NonNull
    private static ContentValues messageToCV(@NonNull Message message) {
        ContentValues cv = new ContentValues();

        // A backendId of 0 or less is left out, so the column is not set on insert and keeps its
        // stored value on update.
        if (message.backendId > 0) {
            cv.put("backend_id", message.backendId);
        }
        cv.put("ticket_id", message.ticketId);
        cv.put("timestamp", message.timestamp);
        cv.put("status", message.status);
        cv.put("type", message.type);
        cv.put("content", message.content);

        return cv;
    }

    @Nullable
    static Message cursorToMessage(@NonNull Cursor cursor) {
        // Reads unprefixed columns, as returned by message URIs.
        return cursorToMessage("", cursor);
    }

    @Nullable
    static Message cursorToMessage(@NonNull String columnNamePrefix, @NonNull Cursor cursor) {
        // The prefix picks which set of columns to read; with "last_message_" the id column
        // becomes last_message__id, matching the alias in the provider's joined query.
        int _idIdx = cursor.getColumnIndex(columnNamePrefix + "_id");

        // A NULL id means the outer join found no message, so no Message is built.
        if (cursor.isNull(_idIdx)) {
            return null;
        }

        long id = cursor.getLong(_idIdx);
        long backendId = cursor.getLong(cursor.getColumnIndex(columnNamePrefix + "backend_id"));
        long ticketId = cursor.getLong(cursor.getColumnIndex(columnNamePrefix + "ticket_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndex(columnNamePrefix + "timestamp"));
        int status = cursor.getInt(cursor.getColumnIndex(columnNamePrefix + "status"));
        int type = cursor.getInt(cursor.getColumnIndex(columnNamePrefix + "type"));
        String content = cursor.getString(cursor.getColumnIndex(columnNamePrefix + "content"));

        return new Message(id, backendId, ticketId, timestamp, status, type, content);
    }

    /**
     * Holds only static helpers, so no instances are made.
     */
    private HelpfishData() {
    }

    //endregion
}
