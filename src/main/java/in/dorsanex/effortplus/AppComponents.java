package in.dorsanex.effortplus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.y3.DatabaseHelper;

/**
 * The app-wide way to the database: hands out the {@link DbSession} on the active database file
 * ({@link DatabaseHelper}). Reads and writes share one session, and so one connection; a
 * transaction belongs to the thread that began it.
 */
public class AppComponents {
    private static AppComponents instance;

    private final Context context;
    private DbSession session;

    private AppComponents(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept (as its application context).
     */
    public static synchronized AppComponents getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            instance = new AppComponents(appContext);
        }
        return instance;
    }

    /**
     * The session to read with.
     */
    public DbSession readSession() {
        return session();
    }

    /**
     * The session to write with (the same session as {@link #readSession()}).
     */
    public DbSession writeSession() {
        return session();
    }

    /**
     * The write session with a transaction begun on the calling thread; the caller marks it
     * successful and ends it.
     */
    public DbSession openSession() {
        DbSession dbSession = session();
        dbSession.beginTransaction();
        return dbSession;
    }

    private synchronized DbSession session() {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        if (session == null || session.getDatabase() != database) {
            session = new DbSession(database, false);
        }
        return session;
    }
}
