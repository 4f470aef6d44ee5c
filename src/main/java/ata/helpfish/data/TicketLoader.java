package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

/**
 * Loads one ticket by id through its item URI.
 */
public class TicketLoader extends CursorLoader {

    public TicketLoader(Context context, long ticketId) {
        super(context, HelpfishDataContract.buildTicketUri(ticketId), null, null, null, null);
    }

    /**
     * Creates a <code>Ticket</code> from the given cursor.
     * @param data The cursor to be converted
     * @return The converted object or null if data was null or empty
     */
    public static Ticket cursorToTicket(Cursor data) {
        if (data == null) {
            return null;
        }
        // Only the first row is read. The cursor is left on that row and is not closed.
        if (data.moveToFirst()) {
            return HelpfishData.cursorToTicket(data);
        } else {
            return null;
        }
    }

}
