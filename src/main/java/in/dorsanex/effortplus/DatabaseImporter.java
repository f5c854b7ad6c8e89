package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Imports the SQLite database the server answers an online form submission with (response header
 * "type: SQLITE"; AppUtils.isValidDownload saves it as {@link #getDownloadFile}). The file holds
 * tables named as the app's: forms (its _id is the server's form id), form_fields and
 * form_section_values (their local_form_id names that form). The forms are stored by their server
 * id, replacing the values of a copy already stored.
 */
public class DatabaseImporter {

    private final Context context;

    public DatabaseImporter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Where a downloaded database is kept until it is imported. */
    public static File getDownloadFile(Context context) {
        return new File(context.getCacheDir(), "server_download.sqlite");
    }

    /**
     * Imports the downloaded file and deletes it; false when there is none or it can't be read.
     * (Declared with ParseException, which the caller's date handling around it expects.)
     */
    public boolean importDatabase(Context context) throws ParseException {
        File file = getDownloadFile(context);
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase source = null;
        DbSession session = AppComponents.getInstance(this.context).writeSession();
        try {
            source = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            session.beginTransaction();
            Map<Long, Long> localFormIds = new HashMap<>();
            Set<String> formColumns = columns(session, "forms");
            try (Cursor cursor = source.rawQuery("SELECT * FROM forms", null)) {
                while (cursor.moveToNext()) {
                    ContentValues values = rowValues(cursor, formColumns);
                    long remoteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    values.remove("_id");
                    values.put("remote_id", remoteId);
                    Long localId = localFormId(session, remoteId);
                    if (localId == null) {
                        localId = session.insert("forms", null, values);
                    } else {
                        String[] id = {String.valueOf(localId)};
                        session.update("forms", values, "_id = ?", id);
                        session.delete("form_fields", "local_form_id = ?", id);
                        session.delete("form_section_values", "local_form_id = ?", id);
                    }
                    localFormIds.put(remoteId, localId);
                }
            }
            for (String table : new String[] {"form_fields", "form_section_values"}) {
                Set<String> valueColumns = columns(session, table);
                try (Cursor cursor = source.rawQuery("SELECT * FROM " + table, null)) {
                    while (cursor.moveToNext()) {
                        ContentValues values = rowValues(cursor, valueColumns);
                        Long localId = localFormIds.get(values.getAsLong("local_form_id"));
                        if (localId == null) {
                            continue;
                        }
                        values.remove("_id");
                        values.put("local_form_id", localId);
                        session.insert(table, null, values);
                    }
                }
            }
            session.setTransactionSuccessful();
            return !localFormIds.isEmpty();
        } catch (SQLiteException | IllegalArgumentException e) {
            EffortApplication.logToDbIfEnabled("DatabaseImporter", "import failed: " + e);
            return false;
        } finally {
            session.endTransaction();
            if (source != null) {
                source.close();
            }
            file.delete();
        }
    }

    private static Long localFormId(DbSession session, long remoteId) {
        try (Cursor cursor = session.rawQuery("SELECT _id FROM forms WHERE remote_id = ?",
                new String[] {String.valueOf(remoteId)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    private static Set<String> columns(DbSession session, String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = session.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return columns;
    }

    /** The row's columns that the app's table also has. */
    private static ContentValues rowValues(Cursor cursor, Set<String> columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (!columns.contains(column)) {
                continue;
            }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(column, cursor.getString(i));
                    break;
                default:
                    values.putNull(column);
                    break;
            }
        }
        return values;
    }
}
