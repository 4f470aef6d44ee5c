/*
 * Exposes tickets and their messages through content URIs, routing each request by the code
 * buildUriMatcher assigns to the URI and running it against the SQLite database from dbHelper,
 * which onCreate must set before any query or change. Ticket reads join each ticket with its
 * newest message and its count of unread messages. Message reads filter by the ticket id and,
 * where given, the message id parsed from the URI path. Successful changes notify the request URI
 * and the unread-number URI, and returned cursors watch their request URI, so open cursors learn
 * when to re-query.
 */
package ata.helpfish.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Content provider for tickets and their messages, backed by the SQLite helper. URIs are resolved
 * by buildUriMatcher, and every query and change is reported on the request URI. Changes are
 * also reported on the unread-number URI.
 */
public class HelpfishContentProvider extends ContentProvider {
    /**
     * Created in onCreate; every query, insert, update and delete takes its database from this
     * helper, so none of them may run before onCreate.
     */
    private HelpfishDbHelper dbHelper;

    private static final int TEST = 1;

    /**
     * Match codes returned by uriMatcher; each switch below keys on them, so a new URI needs both
     * a code here and a pattern in buildUriMatcher.
     */
    private static final int TICKETS = 100;
    private static final int TICKETS_ID = 101;

    private static final int TICKETS_MESSAGES = 200;
    private static final int TICKETS_MESSAGES_ID = 201;

    private static final int MESSAGES = 1100;

    /**
     * Code for the one-row, one-column count of unread messages across all tickets.
     */
    private static final int UNREAD_MESSAGES_NUMBER = 300;

    @NonNull
    private static final UriMatcher uriMatcher = buildUriMatcher();

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Directory types for whole collections and item types for single rows; any other code,
        // including the unread-number URI, gets null.
        switch (uriMatcher.match(uri)) {
            case TICKETS:
                return "vnd.android.cursor.dir/ata.crayfish.action.helpfish.dataticket";
            case TICKETS_ID:
                return "vnd.android.cursor.item/ata.crayfish.action.helpfish.dataticket";
            case TICKETS_MESSAGES:
                return "vnd.android.cursor.dir/ata.crayfish.action.helpfish.datamessage";
            case TICKETS_MESSAGES_ID:
                return "vnd.android.cursor.item/ata.crayfish.action.helpfish.datamessage";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            // The joined query keeps, per ticket, the message that has no later message of a type
            // other than 3 in the same ticket, comparing timestamp first and then _id. Example:
            // messages (ts 10, _id 1), (ts 20, _id 2) and (ts 20, _id 3) leave only _id 3, since 1
            // and 2 each have a later partner. The unread subquery counts messages newer than the
            // ticket's last_read whose type is not 1, and a ticket with no messages keeps NULL in
            // all these joined columns.
            case TICKETS: {
                // With a selection, the tickets table is queried plainly with the caller's
                // projection and sort order, so those rows lack unread_messages and the
                // last_message_ columns. Without one, SQLite sorts NULL below every value, so
                // tickets with no last message end up at the bottom of the descending order.
                if (selection == null) {
                    // Get tickets with last messages, newest first
                    cursor = dbHelper.getReadableDatabase().rawQuery("SELECT tickets.*, unread_messages.unread_messages, last_messages._id AS last_message__id, last_messages.backend_id AS last_message_backend_id, last_messages.ticket_id AS last_message_ticket_id, last_messages.timestamp AS last_message_timestamp, last_messages.status AS last_message_status, last_messages.type AS last_message_type, last_messages.content AS last_message_content FROM tickets tickets LEFT OUTER JOIN (SELECT t1.* FROM (SELECT * FROM messages WHERE type != 3) t1 LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id)ORDER BY last_message_timestamp DESC", null);
                } else {
                    cursor = dbHelper.getReadableDatabase().query(
                        "tickets",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    );
                }
                break;
            }
            case TICKETS_ID: {
                // Same joined query as the list, narrowed to the ticket id parsed from the path,
                // so the cursor holds at most one row and an unknown id gives an empty cursor.
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);

                // Get ticket with last messages
                cursor = dbHelper.getReadableDatabase().rawQuery(
                    "SELECT tickets.*, unread_messages.unread_messages, last_messages._id AS last_message__id, last_messages.backend_id AS last_message_backend_id, last_messages.ticket_id AS last_message_ticket_id, last_messages.timestamp AS last_message_timestamp, last_messages.status AS last_message_status, last_messages.type AS last_message_type, last_messages.content AS last_message_content FROM tickets tickets LEFT OUTER JOIN (SELECT t1.* FROM (SELECT * FROM messages WHERE type != 3) t1 LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id) WHERE tickets._id = ?",
                    new String[]{Long.toString(ticketId)}
                );
                break;
            }
            case TICKETS_MESSAGES: {
                // The ORDER BY rides in the selection because the built SQL places it right after
                // WHERE; the caller's selection, selectionArgs and sortOrder are ignored, and rows
                // come oldest first, with backend_id breaking ties on equal timestamps.
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);

                cursor = dbHelper.getReadableDatabase().query(
                    /* table */
                    "messages",

                    /* projection */
                    projection,

                    /* selection */
                    "ticket_id = ? ORDER BY timestamp ASC, backend_id ASC",

                    /* selectionArgs */
                    new String[]{Long.toString(ticketId)},

                    /* groupBy */
                    null,

                    /* having */
                    null,

                    /* orderBy */
                    null // Sort order provided via selection
                );
                break;
            }
            case TICKETS_MESSAGES_ID: {
                // Both ids come from the path, and matching ticket_id too means a message id under
                // the wrong ticket yields no row.
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                long messageId = HelpfishDataContract.getMessageIdFromUri(uri);

                cursor = dbHelper.getReadableDatabase().query(
                    /* table */
                    "messages",

                    /* projection */
                    projection,

                    /* selection */
                    "ticket_id = ? AND _id = ?",

                    /* selectionArgs */
                    new String[]{Long.toString(ticketId), Long.toString(messageId)},

                    /* groupBy */
                    null,

                    /* having */
                    null,

                    /* orderBy */
                    null
                );

                break;
            }
            case MESSAGES: {
                cursor = dbHelper.getReadableDatabase().query("messages", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            // Because the WHERE compares against t.last_read, messages whose ticket row is missing
            // drop out, as comparing with the outer join's NULL is never true. COUNT(*) always
            // yields exactly one row, read as column 0.
            case UNREAD_MESSAGES_NUMBER: {
                // Count unread messages over all tickets
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1)", null);
                break;
            }

            case TEST: {
                // Get tickets with last messages
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT tickets.*, unread_messages.unread_messages, last_messages._id AS last_message__id, last_messages.backend_id AS last_message_backend_id, last_messages.ticket_id AS last_message_ticket_id, last_messages.timestamp AS last_message_timestamp, last_messages.status AS last_message_status, last_messages.type AS last_message_type, last_messages.content AS last_message_content FROM tickets tickets LEFT OUTER JOIN (SELECT t1.* FROM (SELECT * FROM messages WHERE type != 3) t1 LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) WHERE t2._id IS NULL) last_messages ON (tickets._id = last_messages.ticket_id) LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) unread_messages ON (tickets._id = unread_messages.ticket_id)", null);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Lets a later notifyChange on this URI reach the cursor's observers; skipped when no
        // context is attached.
        setNotificationUri(cursor, uri);

        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        long _id;
        Uri retUri;

        switch (uriMatcher.match(uri)) {
            case TICKETS: {
                // insertOrThrow turns constraint failures into exceptions, which HelpfishData
                // catches to fall back to an update or to ignore the row. A non-positive row id is
                // also treated as a failure.
                _id = dbHelper.getWritableDatabase().insertOrThrow("tickets", null, values);

                if (_id > 0) {
                    retUri = HelpfishDataContract.buildTicketUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            case TICKETS_MESSAGES: {
                // The ticket id from the path overwrites any ticket_id already in values, so the
                // URI decides which ticket the message belongs to, and the returned URI nests the
                // new row id under it.
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                values.put("ticket_id", ticketId);

                _id = dbHelper.getWritableDatabase().insertOrThrow("messages", null, values);

                if (_id > 0) {
                    retUri = HelpfishDataContract.buildTicketMessageUri(ticketId, _id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Reached only after a successful insert, since every failure above throws.
        notifyChange(uri);
        return retUri;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues values,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {

        int rows;

        switch (uriMatcher.match(uri)) {
            // Rows are chosen only by the ids in the path; neither branch uses selection or
            // selectionArgs.
            case TICKETS_ID: {
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);

                rows = dbHelper.getWritableDatabase().update(
                    "tickets",
                    values,
                    "_id = ?",
                    new String[]{Long.toString(ticketId)});
                break;
            }

            case TICKETS_MESSAGES_ID: {
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                long messageId = HelpfishDataContract.getMessageIdFromUri(uri);

                rows = dbHelper.getWritableDatabase().update("messages",
                    values,
                    "ticket_id = ? AND _id = ?",
                    new String[]{Long.toString(ticketId), Long.toString(messageId)});
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // No notification when nothing matched, so observers do not re-query for a no-op.
        if (rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rows;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            // The "1" where clause makes SQLiteDatabase report how many tickets it removed, since
            // a null clause deletes everything but returns 0. The messages delete passes null and
            // its result is dropped, so rows counts tickets only.
            case TICKETS: {
                rows = db.delete("tickets", "1", null);
                db.delete("messages", null, null);
                break;
            }
            // Removes the ticket and then its messages; rows counts only the ticket row, so when
            // no ticket matched no notification is sent, even if messages were removed.
            case TICKETS_ID: {
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                rows = db.delete("tickets", "_id = ?", new String[]{Long.toString(ticketId)});
                db.delete("messages", "ticket_id = ?", new String[]{Long.toString(ticketId)});
                break;
            }
            case TICKETS_MESSAGES_ID: {
                long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
                long messageId = HelpfishDataContract.getMessageIdFromUri(uri);

                rows = db.delete("messages",
                    "ticket_id = ? AND _id = ?",
                    new String[]{Long.toString(ticketId), Long.toString(messageId)});
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; returning true reports that the provider loaded.
        dbHelper = new HelpfishDbHelper(getContext());
        return true;
    }

    @NonNull
    private static UriMatcher buildUriMatcher() {
        // Unknown paths fall to NO_MATCH. '#' matches only digits, so ticket/7/message/42 gives
        // TICKETS_MESSAGES_ID while ticket/abc matches nothing.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(
            "ata.crayfish.action.helpfish.data",
            "ticket",
            TICKETS
        );
        uriMatcher.addURI(
            "ata.crayfish.action.helpfish.data",
            "ticket/#",
            TICKETS_ID
        );
        uriMatcher.addURI(
            "ata.crayfish.action.helpfish.data",
            "ticket/#/message",
            TICKETS_MESSAGES
        );
        uriMatcher.addURI(
            "ata.crayfish.action.helpfish.data",
            "ticket/#/message/#",
            TICKETS_MESSAGES_ID
        );

        // Only query handles this code; insert, update and delete reject it with an exception.
        uriMatcher.addURI(
            "ata.crayfish.action.helpfish.data",
            "message/unread_number",
            UNREAD_MESSAGES_NUMBER
        );

        return uriMatcher;
    }

    /**
     * Fires change events on the changed URI and then on the unread-number URI; does nothing when
     * getContext returns null.
     */
    private void notifyChange(@NonNull Uri uri) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        context.getContentResolver().notifyChange(uri, null);
        // Any change can move the unread count, whose cursor observes its own URI.
        context.getContentResolver().notifyChange(HelpfishDataContract.buildUnreadMessagesNumberUri(), null);
    }

    /**
     * Automatically handles null context.
     */
    private void setNotificationUri(@NonNull Cursor cursor, @NonNull Uri uri) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        cursor.setNotificationUri(context.getContentResolver(), uri);
    }
}
