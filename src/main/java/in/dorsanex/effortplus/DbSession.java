package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A handle on one open SQLite database, through which the DAOs read and write. The app's own
 * database is reached through {@link AppComponents}, whose sessions all share that database; a
 * session on any other file comes from {@link DatabaseOpener} and owns its database.
 *
 * <p>Transactions follow SQLiteDatabase: they belong to the calling thread and nest. A DAO method
 * that takes a session as its first argument writes inside the caller's transaction.
 */
public class DbSession {
    private final SQLiteDatabase database;
    private final boolean ownsDatabase;

    /**
     * ownsDatabase: whether {@link #close()} also closes the database (true for a file opened
     * for this session alone).
     */
    public DbSession(SQLiteDatabase database, boolean ownsDatabase) {
        this.database = database;
        this.ownsDatabase = ownsDatabase;
    }

    /**
     * The database this session runs on.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row's _id, or -1 on error.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    /**
     * conflictAlgorithm is one of SQLiteDatabase.CONFLICT_*. Returns the new row's _id, or -1
     * when the row was ignored.
     */
    public long insertWithConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * "?,?,?": one parameter for each value of an IN list, whose values go in the call's arguments.
     */
    public static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /** The arguments of a query, as text: the values in order, less the nulls (whose clauses take none). */
    public static String[] args(Object... values) {
        List<String> args = new ArrayList<>();
        for (Object value : values) {
            if (value != null) {
                args.add(String.valueOf(value));
            }
        }
        return args.toArray(new String[0]);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    /**
     * Begins a transaction on the calling thread (nested inside one that is already open).
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the innermost transaction as successful, so that {@link #endTransaction()} commits
     * it. Does nothing when no transaction is open on this thread.
     */
    public void setTransactionSuccessful() {
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
        }
    }

    /**
     * Ends the innermost transaction: it commits when it was marked successful and rolls back
     * otherwise. Does nothing when no transaction is open on this thread.
     */
    public void endTransaction() {
        if (database.inTransaction()) {
            database.endTransaction();
        }
    }

    /**
     * Whether a transaction is open on the calling thread.
     */
    public boolean inTransaction() {
        return database.isOpen() && database.inTransaction();
    }

    /**
     * Ends the session: ends a transaction still open on this thread (committing it only when it
     * was marked successful), and closes the database when the session opened it itself.
     */
    public void close() {
        if (!database.isOpen()) {
            return;
        }
        endTransaction();
        if (ownsDatabase) {
            database.close();
        }
    }
}
