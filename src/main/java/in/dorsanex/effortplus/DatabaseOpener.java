package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens a session on a given database file (one of the app's *.sqlite files, whether active or
 * not). The session owns its connection: {@link DbSession#close()} closes it.
 */
public final class DatabaseOpener {

    private DatabaseOpener() {
    }

    /**
     * Returns null when the file can't be opened.
     */
    public static DbSession open(Context context, String path) {
        try {
            return new DbSession(SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE), true);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
