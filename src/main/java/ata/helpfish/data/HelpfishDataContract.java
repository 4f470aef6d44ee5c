/*
 * Defines the tables, columns, SQL text and content URIs that the rest of the data package shares.
 * HelpfishDbHelper runs the two SQL_CREATE statements. The ticket queries nest the message
 * subqueries, so each ticket row comes back with its latest non-system message and its unread
 * count. The URI builders chain onto each other, giving paths such as
 * ticket/{id}/message/{messageId}, and the two getters read the ids back by path position, so the
 * builders and the getters must change together.
 */
package ata.helpfish.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import ata.helpfish.data.model.Message;

class HelpfishDataContract {

    static final String AUTHORITY = "ata.crayfish.action.helpfish.data";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static final String PATH_TICKET = "ticket";

    interface TicketEntry extends BaseColumns {
        String TABLE_NAME = "tickets";

        String COLUMN_STATUS = "status";
        String COLUMN_LAST_READ = "last_read";
        String COLUMN_UNREAD_MESSAGES = "unread_messages";

        /**
         * Prefix for the aliased message columns in the joined ticket query, e.g.
         * last_message_timestamp, so they don't clash with the ticket's own _id and status
         * columns.
         */
        String LAST_MESSAGE_PREFIX = "last_message_";

        String LOOK_UP = _ID + " = ?";

        String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + PATH_TICKET;

        String CONTENT_TYPE_ITEM =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + PATH_TICKET;

        String SQL_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +

                        _ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, "+
                        COLUMN_LAST_READ + " INTEGER NOT NULL" +

                        ");";

        // Tickets joined with their latest non-system message and their unread message count
        String QUERY_WITH_LAST_MESSAGE =
                "SELECT " + TABLE_NAME + ".*, " +
                        COLUMN_UNREAD_MESSAGES + "." + COLUMN_UNREAD_MESSAGES + ", " +
                        "last_messages." + MessageEntry._ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry._ID + ", " +
                        "last_messages." + MessageEntry.COLUMN_BACKEND_ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_BACKEND_ID + ", " +
                        "last_messages." + MessageEntry.COLUMN_TICKET_ID + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TICKET_ID + ", " +
                        "last_messages." + MessageEntry.COLUMN_TIMESTAMP + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + ", " +
                        "last_messages." + MessageEntry.COLUMN_STATUS + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_STATUS + ", " +
                        "last_messages." + MessageEntry.COLUMN_TYPE + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TYPE + ", " +
                        "last_messages." + MessageEntry.COLUMN_CONTENT + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_CONTENT +
                        " FROM " + TABLE_NAME + " " + TABLE_NAME +
                        " LEFT OUTER JOIN (" + MessageEntry.QUERY_LAST_MESSAGES_PER_TICKET + ") last_messages" +
                        " ON (" + TABLE_NAME + "." + _ID + " = last_messages." + MessageEntry.COLUMN_TICKET_ID + ")" +
                        " LEFT OUTER JOIN (" + MessageEntry.QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET + ") " + COLUMN_UNREAD_MESSAGES +
                        " ON (" + TABLE_NAME + "." + _ID + " = " + COLUMN_UNREAD_MESSAGES + "." + MessageEntry.COLUMN_TICKET_ID + ")";

        /**
         * Takes the ticket _id as its one argument. Both joins in the base query are LEFT OUTER,
         * so a ticket with no non-system message gets NULL last_message_ columns and a ticket with
         * nothing unread gets NULL unread_messages; neither is dropped.
         */
        String QUERY_WITH_LAST_MESSAGE_BY_ID = QUERY_WITH_LAST_MESSAGE + " WHERE " + TABLE_NAME + "." + _ID + " = ?";

        /**
         * Newest last message first. SQLite sorts NULL as the smallest value, so with DESC the
         * tickets without any non-system message come last.
         */
        String QUERY_WITH_LAST_MESSAGE_ORDERED = QUERY_WITH_LAST_MESSAGE + "ORDER BY " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + " DESC";
    }

    static final String PATH_MESSAGE = "message";

    interface MessageEntry extends BaseColumns {
        String TABLE_NAME = "messages";

        String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + PATH_MESSAGE;

        String CONTENT_TYPE_ITEM =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AUTHORITY + PATH_MESSAGE;

        String COLUMN_BACKEND_ID = "backend_id";
        String COLUMN_TICKET_ID = "ticket_id";
        String COLUMN_TIMESTAMP = "timestamp";
        String COLUMN_STATUS = "status";
        String COLUMN_TYPE = "type";
        String COLUMN_CONTENT = "content";

        String LOOK_UP_BY_TICKET = COLUMN_TICKET_ID + " = ?";
        /**
         * Takes two arguments in order, ticket id then message _id, so a message asked for under
         * the wrong ticket matches nothing.
         */
        String LOOK_UP = LOOK_UP_BY_TICKET +
                " AND " + _ID + " = ?";
        /**
         * A selection fragment that follows WHERE, not a full query; messages with equal
         * timestamps fall back to backend_id order.
         */
        String QUERY_BY_TICKET_ORDERED = LOOK_UP_BY_TICKET +
                " ORDER BY " + COLUMN_TIMESTAMP + " ASC, " + COLUMN_BACKEND_ID + " ASC";

        /**
         * Drops type 3 messages and serves as both sides of the self join in
         * QUERY_LAST_MESSAGES_PER_TICKET.
         */
        String QUERY_NON_SYSTEM = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                COLUMN_TYPE + " != " + Message.TYPE_SYSTEM;

        /**
         * A non-system message is kept only when no later non-system message exists in the same
         * ticket. Messages that share the latest timestamp are told apart by _id, so each ticket
         * gives one row.
         */
        String QUERY_LAST_MESSAGES_PER_TICKET = "SELECT " + "t1.*" + " FROM (" + QUERY_NON_SYSTEM + ") t1" +
                " LEFT OUTER JOIN (" + QUERY_NON_SYSTEM + ") t2" +
                " ON (t1." + COLUMN_TICKET_ID + " = t2." + COLUMN_TICKET_ID + " AND " +
                "(t1." + COLUMN_TIMESTAMP + " < t2." + COLUMN_TIMESTAMP + " OR (t1." + COLUMN_TIMESTAMP + " = t2." +
                COLUMN_TIMESTAMP + " AND t1." + _ID + " < t2." + _ID + ")))" +
                " WHERE t2." + _ID + " IS NULL";

        /**
         * Counts, per ticket, the messages newer than that ticket's last_read that are not user
         * messages, so agent and system messages both count. For a message without a ticket row,
         * last_read is NULL and the comparison is never true, so that message is not counted.
         * Example: last_read 100, agent messages at 90 and 120 and a user message at 130 give a
         * count of 1.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET = "SELECT " +
                "m." + COLUMN_TICKET_ID + ", " + "COUNT(*) AS " + TicketEntry.COLUMN_UNREAD_MESSAGES + " FROM " +
                TABLE_NAME + " m" +
                " LEFT OUTER JOIN " + TicketEntry.TABLE_NAME + " t" +
                " ON (m." + COLUMN_TICKET_ID + " = t." + TicketEntry._ID + ")" +
                " WHERE (m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") AND " +
                "(m." + COLUMN_TYPE + " != " + Message.TYPE_USER + ")" +
                " GROUP BY " + COLUMN_TICKET_ID;

        /**
         * Same filter as the per-ticket count but without GROUP BY, so one row holds the total
         * over all tickets.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER = "SELECT " +
                "COUNT(*) FROM " +
                TABLE_NAME + " m" +
                " LEFT OUTER JOIN " + TicketEntry.TABLE_NAME + " t" +
                " ON (m." + COLUMN_TICKET_ID + " = t." + TicketEntry._ID + ")" +
                " WHERE (m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") AND " +
                "(m." + COLUMN_TYPE + " != " + Message.TYPE_USER + ")";

        /**
         * _id is assigned locally by AUTOINCREMENT. backend_id may be NULL: SQLite allows many
         * NULLs in a UNIQUE column, but a second row with the same non-null backend_id fails the
         * constraint.
         */
        String SQL_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +

                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_BACKEND_ID + " INTEGER UNIQUE, " +
                        COLUMN_TICKET_ID + " INTEGER NOT NULL, " +
                        COLUMN_TIMESTAMP + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_TYPE + " INTEGER NOT NULL, " +
                        COLUMN_CONTENT + " TEXT NOT NULL" +

                        " );";
    }

    static Uri buildTicketsUri() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_TICKET).build();
    }

    static Uri buildTicketUri(long ticketId) {
        return buildTicketsUri().buildUpon().appendPath(Long.toString(ticketId)).build();
    }

    static Uri buildTicketMessagesUri(long ticketId) {
        return buildTicketUri(ticketId).buildUpon().appendPath(PATH_MESSAGE).build();
    }

    static Uri buildTicketMessageUri(long ticketId, long messageId) {
        return buildTicketMessagesUri(ticketId).buildUpon().appendPath(Long.toString(messageId)).build();
    }

    static final String PATH_UNREAD_NUMBER = "unread_number";
    static Uri buildMessagesUri() {
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGE).build();
    }

    static Uri buildUnreadMessagesNumberUri() {
        return buildMessagesUri().buildUpon().appendPath(PATH_UNREAD_NUMBER).build();
    }

    /**
     * Segment 1 holds the ticket id in any URI built from buildTicketUri; for ticket/7/message/42
     * it returns 7. A shorter URI throws IndexOutOfBoundsException, and a non-numeric segment
     * throws NumberFormatException.
     */
    static long getTicketIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    /**
     * Segment 3 exists only in URIs from buildTicketMessageUri; for ticket/7/message/42 it returns
     * 42.
     */
    static long getMessageIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

}
