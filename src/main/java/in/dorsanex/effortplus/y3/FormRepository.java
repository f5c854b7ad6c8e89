package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormRecord2;

/**
 * Access to the filled forms (table forms). Records are looked up by their local id (_id) or by
 * the server's id (remote_id); saves insert or update one row. The form's field values live in
 * form_fields, read through FieldValueRepository. Writes are serialized by the database itself: a
 * lock of this store's own, taken inside a caller's transaction, deadlocked against it.
 */
public class FormRepository {
    private static final String TAG = "FormRepository";
    private static final String TABLE = "forms";
    private static FormRepository instance;

    private final Context context;

    private FormRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormRepository getInstance(Context context) {
        if (instance == null) {
            instance = new FormRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private DbSession writeSession() {
        return AppComponents.getInstance(context).writeSession();
    }

    /**
     * The record with this local id, or null when there is none.
     */
    public FormRecord2 getForm(Long localFormId) {
        return getForm(readSession(), localFormId);
    }

    public FormRecord2 getForm(DbSession session, Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        return findOne(session, "_id = ?", String.valueOf(localFormId));
    }

    /**
     * The record the server knows under this id, or null when none is stored.
     */
    public FormRecord2 getFormByRemoteId(Long remoteFormId) {
        if (remoteFormId == null) {
            return null;
        }
        return findOne(readSession(), "remote_id = ?", String.valueOf(remoteFormId));
    }

    /**
     * The form of the work (works.local_form_id), or null.
     */
    public FormRecord2 getRecordForWork(Long localWorkId) {
        if (localWorkId == null) {
            return null;
        }
        return findOne(readSession(), "_id = (SELECT local_form_id FROM works WHERE _id = ?)",
                String.valueOf(localWorkId));
    }

    /**
     * The employee's form linked to the work (work_form_links), else the work's own form; null
     * when there is none.
     */
    public FormRecord2 findRecord(long localWorkId, Long employeeId) {
        FormRecord2 form = employeeId == null ? null : findOne(readSession(), "_id IN (SELECT local_form_id FROM"
                + " work_form_links WHERE local_work_id = ?) AND (employee_id = ? OR filled_by = ?)",
                String.valueOf(localWorkId), String.valueOf(employeeId), String.valueOf(employeeId));
        return form != null ? form : getRecordForWork(localWorkId);
    }

    /** Whether the form is saved as a draft (false for no form). */
    public boolean isDraft(FormRecord2 form) {
        return form != null && Boolean.TRUE.equals(form.isDraft());
    }

    private FormRecord2 findOne(DbSession session, String selection, String... args) {
        Cursor cursor = session.rawQuery("SELECT * FROM forms WHERE " + selection
                + " ORDER BY _id DESC LIMIT 1", args);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FormRecord2 form = new FormRecord2();
            form.populateFrom(cursor, context);
            return form;
        } finally {
            cursor.close();
        }
    }

    public boolean exists(Long localFormId) {
        return localFormId != null && getLong(readSession(),
                "SELECT _id FROM forms WHERE _id = ?", new String[] { String.valueOf(localFormId) }) != null;
    }

    /** Whether the local form is locked (it may no longer be edited). */
    public boolean isLocked(Long localFormId) {
        return localFormId != null && getLong(readSession(),
                "SELECT _id FROM forms WHERE _id = ? AND locked = 'true'",
                new String[] { String.valueOf(localFormId) }) != null;
    }

    /**
     * Whether the employee has filled a form of any version of the spec's form (not deleted,
     * discarded or temporary).
     */
    public boolean hasFormInstance(Long formSpecId, Long employeeId) {
        if (formSpecId == null || employeeId == null) {
            return false;
        }
        return getLong(readSession(), "SELECT _id FROM forms WHERE form_spec_id IN (SELECT _id FROM form_specs"
                + " WHERE unique_id = (SELECT unique_id FROM form_specs WHERE _id = ?) UNION SELECT ?)"
                + " AND (employee_id = ? OR filled_by = ?)"
                + " AND (deleted IS NULL OR deleted = 'false') AND (discarded IS NULL OR discarded = 'false')"
                + " AND (temporary IS NULL OR temporary = 'false') LIMIT 1", new String[] { String.valueOf(formSpecId),
                String.valueOf(formSpecId), String.valueOf(employeeId), String.valueOf(employeeId) }) != null;
    }

    /**
     * Whether a form of the spec waits for upload (dirty, not a draft or temporary, not deleted).
     */
    public boolean hasPending(Long formSpecId) {
        return formSpecId != null && getLong(readSession(), "SELECT _id FROM forms WHERE form_spec_id = ?"
                + " AND dirty = 'true' AND (draft IS NULL OR draft = 'false') AND (temporary IS NULL OR temporary = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false') LIMIT 1",
                new String[] { String.valueOf(formSpecId) }) != null;
    }

    /**
     * The local id of the record the server knows under remoteFormId, or null.
     */
    public Long getLocalIdByRemoteId(Long remoteFormId) {
        if (remoteFormId == null) {
            return null;
        }
        return getLong(readSession(), "SELECT _id FROM forms WHERE remote_id = ?"
                + " ORDER BY _id DESC LIMIT 1", new String[] { String.valueOf(remoteFormId) });
    }

    /**
     * The local id of the record, read in session; null when no record has it (a save that reported
     * an id it did not store).
     */
    public Long getLocalId(DbSession session, Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        return getLong(session, "SELECT _id FROM forms WHERE _id = ?", new String[] { String.valueOf(localFormId) });
    }

    /**
     * The server's id of the record, or null while it is not synced (or there is no record).
     */
    public Long getRemoteId(Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        return getLong(readSession(), "SELECT remote_id FROM forms WHERE _id = ?",
                new String[] { String.valueOf(localFormId) });
    }

    /**
     * The form spec of the record; 0 when the record or its spec is unknown.
     */
    public long getFormSpecId(Long localFormId) {
        return getFormSpecId(readSession(), localFormId);
    }

    public long getFormSpecId(DbSession session, Long localFormId) {
        if (localFormId == null) {
            return 0L;
        }
        Long formSpecId = getLong(session, "SELECT form_spec_id FROM forms WHERE _id = ?",
                new String[] { String.valueOf(localFormId) });
        return formSpecId == null ? 0L : formSpecId;
    }

    /**
     * The form spec of the record the server knows under remoteFormId; 0 when unknown.
     */
    public long getFormSpecIdByRemoteId(Long remoteFormId) {
        if (remoteFormId == null) {
            return 0L;
        }
        Long formSpecId = getLong(readSession(), "SELECT form_spec_id FROM forms WHERE remote_id = ?"
                + " ORDER BY _id DESC LIMIT 1", new String[] { String.valueOf(remoteFormId) });
        return formSpecId == null ? 0L : formSpecId;
    }

    /**
     * The highest local id given so far (0 when there is no record). The next new record, and the
     * clientFormId of an online submission, take this plus one.
     */
    public long getMaxLocalId() {
        Long max = getLong(readSession(), "SELECT MAX(_id) FROM forms", null);
        return max == null ? 0L : max;
    }

    /**
     * The newest saved (not temporary, not deleted) record of the form spec, or null.
     */
    public Long getLatestFormId(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        return getLong(readSession(), "SELECT _id FROM forms WHERE form_spec_id = ?"
                + " AND (temporary IS NULL OR temporary = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false') ORDER BY _id DESC LIMIT 1",
                new String[] { String.valueOf(formSpecId) });
    }

    /**
     * The text that names the record: its identifier, else its form spec's title; null when
     * there is no record.
     */
    public String getFormName(Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT f.form_identifier, s.title FROM forms f"
                + " LEFT JOIN form_specs s ON s._id = f.form_spec_id WHERE f._id = ?",
                new String[] { String.valueOf(localFormId) });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String identifier = cursor.getString(0);
            return TextUtils.isEmpty(identifier) ? cursor.getString(1) : identifier;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the record, or updates the row it already has; returns the number of rows written.
     * A record without a local id gets the new row's id. fromServer: the record came from the
     * server, so a record without a local id first takes that of the stored copy with the same
     * remote id. values, when given, is filled and used instead of a new ContentValues.
     */
    public int saveForm(FormRecord2 form, boolean fromServer, ContentValues values) {
        return saveForm(writeSession(), form, fromServer, values);
    }

    public int saveForm(DbSession session, FormRecord2 form, boolean fromServer,
            ContentValues values) {
        if (form.getLocalId() == null && fromServer && form.getRemoteId() != null) {
            form.setLocalId(getLong(session, "SELECT _id FROM forms WHERE remote_id = ?"
                    + " ORDER BY _id DESC LIMIT 1", new String[] { String.valueOf(form.getRemoteId()) }));
        }
        if (!fromServer && form.getFormSpecUniqueId() == null && form.getFormSpecId() != null) {
            // A form filled on the phone carries its template's key, as the server's forms do.
            form.setFormSpecUniqueId(FormSpecRepository.getInstance(context).getUniqueId(form.getFormSpecId()));
        }
        ContentValues row = form.toContentValues(values);
        if (form.getLocalId() != null) {
            int updated = session.update(TABLE, row, "_id = ?", new String[] { String.valueOf(form.getLocalId()) });
            if (updated > 0) {
                return updated;
            }
        }
        long id = session.insert(TABLE, null, row);
        if (id == -1) {
            return 0;
        }
        form.setLocalId(id);
        return 1;
    }

    /**
     * Removes the record's row only; its values, files and locations are removed by their own
     * DAOs. reason is logged.
     */
    public void deleteForm(Long localFormId, String reason) {
        if (localFormId == null) {
            return;
        }
        Log.i(TAG, "deleting form " + localFormId + ": " + reason);
        writeSession().delete(TABLE, "_id = ?", new String[] { String.valueOf(localFormId) });
    }

    /**
     * Removes the temporary records: search results that were only shown, and forms opened but
     * never saved.
     */
    public void clearTemporaryForms() {
        writeSession().delete(TABLE, "temporary = 'true'", null);
    }

    private void setFlag(long localFormId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        writeSession().update(TABLE, values, "_id = ?", new String[] { String.valueOf(localFormId) });
    }

    /**
     * Sets the record's editable flag; it is cleared once the record's details are fetched.
     */
    public void setEditable(long localFormId, boolean editable) {
        setFlag(localFormId, "editable", editable);
    }

    /**
     * Records whether the server committed the online submission of the record.
     */
    public void setCommitted(long localFormId, boolean committed) {
        setFlag(localFormId, "committed", committed);
    }

    public void setFavourite(long localFormId, boolean favourite) {
        setFlag(localFormId, "favourite", favourite);
    }

    /**
     * A record the user picked from the search results is kept: it is no longer temporary.
     */
    public void markPicked(long localFormId, boolean picked) {
        setFlag(localFormId, "temporary", !picked);
    }

    /**
     * Puts the name of the employee the work is now assigned to on the work's own form
     * (works.local_form_id).
     */
    public void updateEmployeeName(Long localWorkId, String employeeName) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("employee_name", employeeName);
        writeSession().update(TABLE, values, "_id = (SELECT local_form_id FROM works WHERE _id = ?)",
                new String[] { String.valueOf(localWorkId) });
    }

    /**
     * Sets the temporary flag of every form of the work: its own form and the forms linked to it.
     */
    public void setTemporaryForWork(Long localWorkId, boolean temporary) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("temporary", String.valueOf(temporary));
        writeSession().update(TABLE, values, "_id IN (SELECT local_form_id FROM work_form_links"
                + " WHERE local_work_id = ?) OR _id IN (SELECT local_form_id FROM works WHERE _id = ?)",
                new String[] { String.valueOf(localWorkId), String.valueOf(localWorkId) });
    }

    /**
     * Saved drafts: records marked draft that are neither temporary nor deleted.
     */
    public int getDraftCount() {
        Long count = getLong(readSession(), "SELECT COUNT(_id) FROM forms WHERE draft = 'true'"
                + " AND (temporary IS NULL OR temporary = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false')", null);
        return count == null ? 0 : count.intValue();
    }

    /**
     * Records the employee submitted (not drafts), created since the start of yesterday; temporary
     * and deleted ones left out.
     */
    public int getSubmittedFormsCount(Long employeeId) {
        Long count = getLong(readSession(), "SELECT COUNT(_id) FROM forms WHERE submitted = 'true'"
                + " AND (draft IS NULL OR draft = 'false')"
                + " AND (temporary IS NULL OR temporary = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false')"
                + " AND (employee_id = ? OR filled_by = ?) AND remote_creation_time >= ?", new String[] {
                String.valueOf(employeeId), String.valueOf(employeeId), DateUtils2.getDayStart(1) });
        return count == null ? 0 : count.intValue();
    }

    /**
     * Whether the record has changes not yet sent to the server.
     */
    public boolean isPendingSync(Long localFormId) {
        return localFormId != null && getLong(readSession(), "SELECT _id FROM forms WHERE _id = ?"
                + " AND dirty = 'true'", new String[] { String.valueOf(localFormId) }) != null;
    }

    /**
     * Whether the record exists and is not locked.
     */
    public boolean isEditable(Long localFormId) {
        return localFormId != null && getLong(readSession(), "SELECT _id FROM forms WHERE _id = ?"
                + " AND (locked IS NULL OR locked = 'false')", new String[] { String.valueOf(localFormId) }) != null;
    }

    /**
     * Whether a location captured for the record has not been finalized yet.
     */
    public boolean isLocationPending(long localFormId) {
        return getLong(readSession(), "SELECT _id FROM locations WHERE local_form_id = ?"
                + " AND (location_finalized IS NULL OR location_finalized = 'false') LIMIT 1",
                new String[] { String.valueOf(localFormId) }) != null;
    }

    /**
     * Whether any saved record still waits for a captured location to be finalized.
     */
    public boolean hasFormAwaitingLocation() {
        return getLong(readSession(), "SELECT l._id FROM locations l JOIN forms f"
                + " ON f._id = l.local_form_id"
                + " WHERE (l.location_finalized IS NULL OR l.location_finalized = 'false')"
                + " AND (f.temporary IS NULL OR f.temporary = 'false') LIMIT 1", null) != null;
    }

    /**
     * Whether the record can be sent: it is stored, not a draft, no captured location of it is
     * pending and none of its files waits for upload.
     */
    public boolean isReadyToSubmit(long localFormId) {
        FormRecord2 form = getForm(localFormId);
        if (form == null || Boolean.TRUE.equals(form.isDraft()) || isLocationPending(localFormId)) {
            return false;
        }
        return getLong(readSession(), "SELECT _id FROM form_files WHERE local_form_id = ?"
                + " AND local_media_path IS NOT NULL"
                + " AND (uploaded IS NULL OR uploaded = 'false') LIMIT 1",
                new String[] { String.valueOf(localFormId) }) == null;
    }

    /**
     * The local ids of the records holding every given value (each matched on its field spec,
     * by stored value or displayed text). Values without a field spec or text are skipped; with
     * none left the result is empty.
     */
    public List<Long> getFormIds(ArrayList<FieldValue2> fieldValues) {
        List<Long> ids = new ArrayList<>();
        if (fieldValues == null) {
            return ids;
        }
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (FieldValue2 fieldValue : fieldValues) {
            if (fieldValue.getFieldSpecId() == null || TextUtils.isEmpty(fieldValue.getValue())) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(" INTERSECT ");
            }
            sql.append("SELECT local_form_id FROM form_fields WHERE field_spec_id = ?")
                    .append(" AND (value = ? OR display_value LIKE ?)");
            args.add(String.valueOf(fieldValue.getFieldSpecId()));
            args.add(fieldValue.getValue());
            args.add("%" + fieldValue.getValue() + "%");
        }
        if (sql.length() == 0) {
            return ids;
        }
        Cursor cursor = readSession().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The local ids, comma separated, of the records whose value of each criterion's value field
     * equals the criterion's value. Null when no criterion carries a value (nothing to filter);
     * empty when no record matches. The search text of the calling screen narrows its own list
     * and is not matched here.
     */
    public String getMatchingFormIds(ArrayList<FilterCriteria> criteria, String query) {
        if (criteria == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (FilterCriteria criterion : criteria) {
            if (criterion.getValueFieldId() == null || criterion.getValue() == null) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(" INTERSECT ");
            }
            sql.append("SELECT local_form_id FROM form_fields WHERE field_spec_id = ? AND value = ?");
            args.add(String.valueOf(criterion.getValueFieldId()));
            args.add(criterion.getValue());
        }
        if (sql.length() == 0) {
            return null;
        }
        Set<String> ids = new LinkedHashSet<>();
        Cursor cursor = readSession().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return TextUtils.join(",", ids);
    }

    /**
     * The items of a comma-separated list, trimmed; empty for null or empty text.
     */
    public List<String> splitValues(String joined) {
        List<String> values = new ArrayList<>();
        if (TextUtils.isEmpty(joined)) {
            return values;
        }
        for (String value : Arrays.asList(joined.split(","))) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static Long getLong(DbSession session, String sql, String[] args) {
        Cursor cursor = session.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
