package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.EntityValue;

/**
 * Access to the values of section fields in filled forms (table form_section_values). A section
 * field is named by its local field spec id or by the server's field spec id: lookups match
 * either. Writing methods are synchronized on the single instance.
 */
public class FormSectionValuesDb {
    private static final String TAG = "FormSectionValuesDb";
    private static final String TABLE = "form_section_values";
    private static FormSectionValuesDb instance;

    private final Context context;

    private FormSectionValuesDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormSectionValuesDb getInstance(Context context) {
        if (instance == null) {
            instance = new FormSectionValuesDb(context);
        }
        return instance;
    }

    /** The field named by its id, in field_id or field_spec_id (bound twice). */
    private static final String FIELD = "(field_id = ? OR field_spec_id = ?)";

    /**
     * The value of the section field in the form's first instance that has one, or null.
     */
    public EntityValue getEntityValue(Long formId, Long fieldId) {
        if (formId == null || fieldId == null) {
            return null;
        }
        List<EntityValue> values = find("local_form_id = ? AND " + FIELD, String.valueOf(formId),
                String.valueOf(fieldId), String.valueOf(fieldId));
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The value of the section field in one instance of the form, or null.
     */
    public EntityValue getEntityValue(Long formId, Long fieldId, Integer instanceId) {
        if (formId == null || fieldId == null || instanceId == null) {
            return null;
        }
        List<EntityValue> values = find("local_form_id = ? AND " + FIELD + " AND instance_id = ?",
                String.valueOf(formId), String.valueOf(fieldId), String.valueOf(fieldId), String.valueOf(instanceId));
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values of the section field in every instance of the form, by instance.
     */
    public List<EntityValue> getEntries(Long formId, Long fieldId) {
        if (formId == null || fieldId == null) {
            return new ArrayList<>();
        }
        return find("local_form_id = ? AND " + FIELD, String.valueOf(formId), String.valueOf(fieldId),
                String.valueOf(fieldId));
    }

    /**
     * The instances the form holds of the section, ascending. The list may be added to.
     */
    public List<Integer> getFieldIndexes(Long formId, Long sectionSpecId) {
        List<Integer> instances = new ArrayList<>();
        if (formId == null || sectionSpecId == null) {
            return instances;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT DISTINCT instance_id FROM form_section_values WHERE local_form_id = ?"
                        + " AND section_spec_id = ? AND instance_id IS NOT NULL"
                        + " ORDER BY instance_id",
                new String[] {String.valueOf(formId), String.valueOf(sectionSpecId)});
        try {
            while (cursor.moveToNext()) {
                instances.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return instances;
    }

    private List<EntityValue> find(String selection, String... selectionArgs) {
        List<EntityValue> values = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query(TABLE, null, selection, selectionArgs,
                null, null, "instance_id, _id");
        try {
            while (cursor.moveToNext()) {
                EntityValue value = new EntityValue();
                value.readFrom(cursor);
                values.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Inserts the value, or updates its row; a value without a local id replaces the one the same
     * field and instance of the form already has. Returns the number of rows written.
     */
    public int saveEntityValue(EntityValue value) {
        return saveEntityValue(AppComponents.getInstance(context).writeSession(), value);
    }

    public synchronized int saveEntityValue(DbSession session, EntityValue value) {
        ContentValues row = value.toContentValues(null);
        if (value.getLocalId() == null && value.getFormId() != null && value.getInstanceId() != null) {
            Long fieldId = value.getFieldSpecId() != null ? value.getFieldSpecId() : value.getFieldId();
            if (fieldId != null) {
                int updated = session.update(TABLE, row, "local_form_id = ? AND " + FIELD + " AND instance_id = ?",
                        new String[] {String.valueOf(value.getFormId()), String.valueOf(fieldId),
                                String.valueOf(fieldId), String.valueOf(value.getInstanceId())});
                if (updated > 0) {
                    return updated;
                }
            }
        } else if (value.getLocalId() != null) {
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
     * Removes the value of the section field in one instance of the form. reason is logged.
     */
    public synchronized void deleteSectionValues(DbSession session, Long formId, Long fieldId, Integer instanceId,
            String reason) {
        if (formId == null || fieldId == null) {
            return;
        }
        Log.i(TAG, "deleting section value of form " + formId + ": " + reason);
        session.delete(TABLE, "local_form_id = ? AND " + FIELD + (instanceId == null ? "" : " AND instance_id = ?"),
                DbSession.args(formId, fieldId, fieldId, instanceId));
    }

    /**
     * Removes every section value of the form. reason is logged.
     */
    public void deleteByFormId(Long formId, String reason) {
        deleteByFormId(AppComponents.getInstance(context).writeSession(), formId, reason);
    }

    public synchronized void deleteByFormId(DbSession session, Long formId, String reason) {
        if (formId == null) {
            return;
        }
        Log.i(TAG, "deleting section values of form " + formId + ": " + reason);
        session.delete(TABLE, "local_form_id = ?", new String[] {String.valueOf(formId)});
    }
}
