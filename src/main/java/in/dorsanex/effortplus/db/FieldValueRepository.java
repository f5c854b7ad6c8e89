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
import in.dorsanex.effortplus.provider.EffortProvider;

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

    /** The field named by its id, in field_id or field_spec_id (bound twice). */
    private static final String FIELD = "(field_id = ? OR field_spec_id = ?)";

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
        List<FieldValue2> values = find(readSession(), "local_form_id = ? AND " + FIELD,
                new String[] {String.valueOf(formId), String.valueOf(fieldId), String.valueOf(fieldId)});
        return values.isEmpty() ? null : values.get(0);
    }

    public FieldValue2 getFieldValue(DbSession session, Long formId, Long fieldId) {
        if (formId == null || fieldId == null) {
            return null;
        }
        List<FieldValue2> values = find(session, "local_form_id = ? AND " + FIELD,
                new String[] {String.valueOf(formId), String.valueOf(fieldId), String.valueOf(fieldId)});
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The customer the form is for: the value (a customer id) of its customer field (field type
     * EffortProvider.CustomerColumns.CUSTOMER_TYPE); null when it has none or it isn't a number.
     */
    public Long getCustomerId(Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT f.value FROM " + TABLE + " f JOIN field_specs s"
                + " ON s._id = f.field_spec_id WHERE f.local_form_id = ? AND s.type = ?"
                + " AND f.value IS NOT NULL LIMIT 1",
                new String[] {String.valueOf(localFormId), String.valueOf(EffortProvider.CustomerColumns.CUSTOMER_TYPE)});
        try {
            return cursor.moveToFirst() ? Long.valueOf(cursor.getString(0).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether some form holds a value of the field (by its spec id, or its unique id), of that
     * field type when given: the values a remote lookup filled in before, which the form screen
     * reuses instead of asking the server again.
     */
    public boolean hasCachedValues(Long fieldSpecId, Integer type, String uniqueId) {
        String where = "(" + (fieldSpecId == null ? "0" : FIELD) + " OR " + BY_KEY + ")"
                + (type == null ? "" : " AND (type IS NULL OR type = ?)")
                + " AND value IS NOT NULL AND value <> ''";
        String key = uniqueId == null ? "" : uniqueId;
        Cursor cursor = readSession().rawQuery("SELECT _id FROM " + TABLE + " WHERE " + where + " LIMIT 1",
                DbSession.args(fieldSpecId, fieldSpecId, key, key, type));
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The value of the field (unique id) in the form of the work (works.local_form_id), or null;
     * formKey only names the form the caller fills.
     */
    public FieldValue2 getWorkFieldValue(String formKey, String fieldUniqueId, Long localWorkId) {
        if (localWorkId == null || fieldUniqueId == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT local_form_id FROM works WHERE _id = ?",
                new String[] {String.valueOf(localWorkId)});
        Long formId;
        try {
            formId = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
        return formId == null ? null : getFieldValue(formId, fieldUniqueId);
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
        return find(readSession(), "local_form_id = ? AND " + BY_KEY,
                new String[]{String.valueOf(formId), fieldUniqueId, fieldUniqueId});
    }

    /**
     * All the values of the form.
     */
    public List<FieldValue2> getFieldValues(Long formId) {
        if (formId == null) {
            return new ArrayList<>();
        }
        return find(readSession(), "local_form_id = ?", new String[] {String.valueOf(formId)});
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
     * The value the action's forms last recorded: the first value (by field order) of the newest
     * form filled for the action (action_statuses.local_form_id), named by its field's unique id;
     * null when no form of the action holds a value.
     */
    public FieldValue2 getFieldValue(Long actionSpecId) {
        if (actionSpecId == null) {
            return null;
        }
        DbSession session = readSession();
        Cursor cursor = session.rawQuery("SELECT f._id, s.unique_id FROM " + TABLE + " f"
                + " JOIN action_statuses a ON a.local_form_id = f.local_form_id"
                + " LEFT JOIN field_specs s ON s._id = f.field_spec_id WHERE a.action_spec_id = ?"
                + " ORDER BY f.local_form_id DESC, s.display_order, f._id LIMIT 1",
                new String[] {String.valueOf(actionSpecId)});
        long valueId;
        String key;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            valueId = cursor.getLong(0);
            key = cursor.isNull(1) ? null : cursor.getString(1);
        } finally {
            cursor.close();
        }
        List<FieldValue2> values = find(session, "_id = ?", new String[] {String.valueOf(valueId)});
        if (values.isEmpty()) {
            return null;
        }
        FieldValue2 value = values.get(0);
        value.setName(key);
        return value;
    }

    /**
     * The stored value when the form it belongs to is final (saved, not a draft); null otherwise.
     */
    public String getFinalValue(FieldValue2 value) {
        if (value == null || value.getFormId() == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT draft FROM forms WHERE _id = ?",
                new String[] {String.valueOf(value.getFormId())});
        try {
            if (!cursor.moveToFirst() || "true".equals(cursor.getString(0))) {
                return null;
            }
        } finally {
            cursor.close();
        }
        return value.getValue();
    }

    /**
     * How many values the form holds.
     */
    public long countFields(long formId) {
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM form_fields WHERE local_form_id = ?",
                new String[] {String.valueOf(formId)});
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
            int updated = session.update(TABLE, row, "_id = ?", new String[] {String.valueOf(value.getLocalId())});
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
        session.delete(TABLE, "local_form_id = ?", new String[] {String.valueOf(formId)});
    }

    /**
     * Removes the form's value of one field. reason is logged.
     */
    public synchronized void deleteValue(DbSession session, Long formId, Long fieldId, String reason) {
        if (formId == null || fieldId == null) {
            return;
        }
        Log.i(TAG, "deleting value of form " + formId + ": " + reason);
        session.delete(TABLE, "local_form_id = ? AND " + FIELD,
                new String[] {String.valueOf(formId), String.valueOf(fieldId), String.valueOf(fieldId)});
    }
}
