package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads every message of one ticket through that ticket's message URI.
 */
public class MessagesLoader extends CursorLoader {

    public MessagesLoader(Context context, long ticketId) {
        super(context, HelpfishDataContract.buildTicketMessagesUri(ticketId), null, null, null, null);
    }

    /**
     * Creates a <code>List&lt;Message&gt;</code> from the given cursor.
     * @param data Cursor to create the objects from
     * @return List of messages or an empty List if the cursor is null or empty
     */
    public static List<Message> cursorToMessagesList(Cursor data) {
        // A null cursor gives an immutable empty list, while any other cursor gives a new mutable
        // list. The cursor is not closed and is left past its last row.
        if (data == null) {
            return Collections.emptyList();
        }
        final List<Message> result = new ArrayList<>();
        if (data.moveToFirst()) {
            do {
                result.add(HelpfishData.cursorToMessage(data));
            } while (data.moveToNext());
        }
        return result;
    }

}
