package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import in.dorsanex.effortplus.EffortApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's active database file and creates its tables ({@link DatabaseSchema}).
 *
 * <p>The files live in the app's databases directory and are named
 * {@code effort_<epochMillis>.sqlite}. The SharedPreferences file {@code myPreferences} names the
 * active one under {@code activeDB}; when it names none yet, a new name is made from the current
 * time and stored there.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** Raise this whenever DatabaseSchema changes: an older file is then rebuilt empty. */
    static final int DATABASE_VERSION = 9;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    /**
     * The context from the first call is kept (as its application context).
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            instance = new DatabaseHelper(appContext, getActiveDatabaseName(appContext));
        }
        return instance;
    }

    /**
     * Makes another database file of the databases directory the active one (another account):
     * the open file is closed, the next getInstance opens the given one (made when it is new), and
     * the device check stores its flags there.
     */
    public static synchronized void switchTo(Context context, String fileName) {
        context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("activeDB", fileName).commit();
        if (instance != null) {
            instance.close();
            instance = null;
        }
        EffortApplication.checkDevice(context);
    }

    /** A name for a new database file, made from the current time. */
    public static String newFileName() {
        return "effort_" + System.currentTimeMillis() + ".sqlite";
    }

    /**
     * The file name stored under myPreferences/activeDB, made and stored first when there is
     * none.
     */
    private static String getActiveDatabaseName(Context context) {
        SharedPreferences pref = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String activeDB = pref.getString("activeDB", "");
        if (TextUtils.isEmpty(activeDB)) {
            activeDB = newFileName();
            pref.edit().putString("activeDB", activeDB).commit();
        }
        return activeDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : DatabaseSchema.CREATE_TABLES) {
            db.execSQL(statement);
        }
    }

    /**
     * No released file needs its data carried over, so an older file is rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
