package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads every ticket, with its unread count and last message, through the tickets URI.
 */
public class TicketsLoader extends CursorLoader {

    public TicketsLoader(Context context) {
        super(context, HelpfishDataContract.buildTicketsUri(), null, null, null, null);
    }

    /**
     * Creates a <code>List&lt;Ticket&gt;</code> from the given cursor.
     * @param data Cursor to create the objects from
     * @return List of tickets or an empty List if the cursor is null or empty
     */
    public static List<Ticket> cursorToTicketsList(Cursor data) {
        if (data == null) {
            return Collections.emptyList();
        }
        final List<Ticket> result = new ArrayList<>();
        if (data.moveToFirst()) {
            do {
                result.add(HelpfishData.cursorToTicket(data));
            } while (data.moveToNext());
        }
        return result;
    }

}
