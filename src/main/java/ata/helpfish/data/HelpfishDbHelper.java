/*
 * Opens the helpfish.db SQLite file and, on first use, creates the tickets and messages tables
 * from the contract's statements.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ata.helpfish.data.HelpfishDataContract.MessageEntry;
import ata.helpfish.data.HelpfishDataContract.TicketEntry;

class HelpfishDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "helpfish.db";
    private static final int DB_VERSION = 1;

    HelpfishDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TicketEntry.SQL_CREATE);
        db.execSQL(MessageEntry.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so all stored tickets and
        // messages are lost. Raising DB_VERSION triggers this.
        db.execSQL("DROP TABLE IF EXISTS " + TicketEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MessageEntry.TABLE_NAME);
        onCreate(db);
    }
}
