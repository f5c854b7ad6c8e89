package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FieldValue2;

/**
 * Access to the field values of filled forms (table form_fields). A field is named by its local
 * field spec id or the server's field spec id (lookups match either), or by the unique id of its
 * field spec. A save rewrites all of a form's values: it deletes them, then saves each field.
 * Writing methods are synchronized on the single instance.
 */
public class FieldValueRepository {
    private static final String TAG = "FieldValueRepository";
    private static final String TABLE = "form_fields";
    private static FieldValueRepository instance;

    private final Context context;

    private FieldValueRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FieldValueRepository getInstance(Context context) {
        if (instance == null) {
            instance = new FieldValueRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private static String field(Long fieldId) {
        return "(field_id = " + fieldId + " OR field_spec_id = " + fieldId + ")";
    }

    /** The field spec named by its unique id or its identifier (bound twice). */
    private static final String BY_KEY = "field_spec_id IN (SELECT field_spec_id FROM field_specs"
            + " WHERE unique_id = ? OR identifier = ?)";

    /**
     * The form's value of the field (outside section instances), or null.
     */
    public FieldValue2 getFieldValue(Long formId, Long fieldId) {
        if (formId == null || fieldId == null) {
            return null;
        }
        List<FieldValue2> values = find(readSession(), "local_form_id = " + formId + " AND " + field(fieldId), null);
        return values.isEmpty() ? null : values.get(0);
    }

    public FieldValue2 getFieldValue(DbSession session, Long formId, Long fieldId) {
        if (formId == null || fieldId == null) {
            return null;
        }
        List<FieldValue2> values = find(session, "local_form_id = " + formId + " AND " + field(fieldId), null);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Whether some form holds a value of the field (by its spec id, or its unique id), of that
     * field type when given: the values a remote lookup filled in before, which the form screen
     * reuses instead of asking the server again.
     */
    public boolean hasCachedValues(Long fieldSpecId, Integer type, String uniqueId) {
        String where = "(" + (fieldSpecId == null ? "0" : field(fieldSpecId)) + " OR " + BY_KEY + ")"
                + (type == null ? "" : " AND (type IS NULL OR type = " + type + ")")
                + " AND value IS NOT NULL AND value <> ''";
        String key = uniqueId == null ? "" : uniqueId;
        Cursor cursor = readSession().rawQuery("SELECT _id FROM " + TABLE + " WHERE " + where + " LIMIT 1",
                new String[]{key, key});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored value of the field, named by its key (unique id or identifier), in the form;
     * null when the form has none.
     */
    public String getValue(Long formId, String fieldKey) {
        FieldValue2 value = getFieldValue(formId, fieldKey);
        return value == null ? null : value.getValue();
    }

    /**
     * The form's value of the field whose spec has this unique id (or identifier), or null.
     */
    public FieldValue2 getFieldValue(Long formId, String fieldUniqueId) {
        List<FieldValue2> values = getFieldValues(formId, fieldUniqueId);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Every value the form holds of the field whose spec has this unique id or identifier (one per section
     * instance for a field repeated in sections).
     */
    public List<FieldValue2> getFieldValues(Long formId, String fieldUniqueId) {
        if (formId == null || fieldUniqueId == null) {
            return new ArrayList<>();
        }
        return find(readSession(), "local_form_id = " + formId + " AND " + BY_KEY,
                new String[]{fieldUniqueId, fieldUniqueId});
    }

    /**
     * All the values of the form.
     */
    public List<FieldValue2> getFieldValues(Long formId) {
        if (formId == null) {
            return new ArrayList<>();
        }
        return find(readSession(), "local_form_id = " + formId, null);
    }

    private List<FieldValue2> find(DbSession session, String selection, String[] args) {
        List<FieldValue2> values = new ArrayList<>();
        Cursor cursor = session.query(TABLE, null, selection, args, null, null, "instance_id, _id");
        try {
            while (cursor.moveToNext()) {
                FieldValue2 value = new FieldValue2();
                value.readFrom(cursor);
                values.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * How many values the form holds.
     */
    public long countFields(long formId) {
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM form_fields WHERE local_form_id = "
                + formId, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * The text shown for the value: its display value, or the value itself when it has none.
     */
    public String getDisplayValue(FieldValue2 value, Context context) {
        if (value == null) {
            return null;
        }
        return TextUtils.isEmpty(value.getDisplayValue()) ? value.getValue() : value.getDisplayValue();
    }

    /**
     * Inserts the value, or updates its row when it has a local id. Returns the number of rows
     * written.
     */
    public int saveFieldValue(FieldValue2 value) {
        return saveFieldValue(AppComponents.getInstance(context).writeSession(), value);
    }

    public synchronized int saveFieldValue(DbSession session, FieldValue2 value) {
        ContentValues row = value.toContentValues(null);
        if (value.getLocalId() != null) {
            int updated = session.update(TABLE, row, "_id = " + value.getLocalId(), null);
            if (updated > 0) {
                return updated;
            }
        }
        long id = session.insert(TABLE, null, row);
        if (id == -1) {
            return 0;
        }
        value.setLocalId(id);
        return 1;
    }

    /**
     * Removes all the values of the form, before they are saved again. reason is logged.
     */
    public void deleteFieldValues(Long formId, String reason) {
        deleteFieldValues(AppComponents.getInstance(context).writeSession(), formId, reason);
    }

    public synchronized void deleteFieldValues(DbSession session, Long formId, String reason) {
        if (formId == null) {
            return;
        }
        Log.i(TAG, "deleting values of form " + formId + ": " + reason);
        session.delete(TABLE, "local_form_id = " + formId, null);
    }

    /**
     * Removes the form's value of one field. reason is logged.
     */
    public synchronized void deleteValue(DbSession session, Long formId, Long fieldId, String reason) {
        if (formId == null || fieldId == null) {
            return;
        }
        Log.i(TAG, "deleting value of form " + formId + ": " + reason);
        session.delete(TABLE, "local_form_id = " + formId + " AND " + field(fieldId), null);
    }
}
