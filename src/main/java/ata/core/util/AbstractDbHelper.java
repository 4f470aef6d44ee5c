package ata.core.util;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * An open helper of the tech tree database, a file in the app's internal database directory.
 */
public abstract class AbstractDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "techtree.db";

    private final int version;

    protected AbstractDbHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
        this.version = version;
    }

    /**
     * The tech tree version this database holds.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Whether the database file exists; with requireContent, an empty file does not count.
     */
    public static boolean internalDatabaseFileExists(Context context, boolean requireContent) {
        File file = context.getDatabasePath(DATABASE_NAME);
        return file.exists() && (!requireContent || file.length() > 0);
    }

    public static void deleteInternalDatabaseFile(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
