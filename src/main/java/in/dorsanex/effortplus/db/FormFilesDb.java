package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FieldValue;

/**
 * Access to the files and media of filled forms (table form_files), for plain fields and for the
 * fields of section instances (instance_id set). A field is named by its local field spec id or
 * by the server's field spec id: lookups match either. Writing methods are synchronized on the
 * single instance.
 */
public class FormFilesDb {
    private static final String TAG = "FormFilesDb";
    private static final String TABLE = "form_files";
    /** A file that waits for upload: it is on the device and the server does not have it yet. */
    private static final String PENDING_UPLOAD = "local_media_path IS NOT NULL"
            + " AND (uploaded IS NULL OR uploaded = 'false')";
    /** A file that waits for download: requested and not on the device yet. */
    private static final String PENDING_DOWNLOAD = "download_requested = 'true'"
            + " AND local_media_path IS NULL";
    private static FormFilesDb instance;

    private final Context context;

    private FormFilesDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormFilesDb getInstance(Context context) {
        if (instance == null) {
            instance = new FormFilesDb(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    /** The field named by its id, in field_id or field_spec_id (bound twice). */
    private static final String FIELD = "(field_id = ? OR field_spec_id = ?)";

    /**
     * The file row with this local id, or null.
     */
    public FieldValue getAttachment(Long localId) {
        if (localId == null) {
            return null;
        }
        return findOne(readSession(), "_id = ?", new String[] {String.valueOf(localId)});
    }

    /**
     * The file of the field in the form (not of a section instance), or null.
     */
    public FieldValue getAttachment(Long fieldId, Long formId) {
        if (fieldId == null || formId == null) {
            return null;
        }
        return findOne(readSession(), FIELD + " AND local_form_id = ? AND instance_id IS NULL",
                new String[] {String.valueOf(fieldId), String.valueOf(fieldId), String.valueOf(formId)});
    }

    /**
     * The file of the field, named by its key, in the form, or null.
     */
    public FieldValue getAttachment(Long formId, String fieldName) {
        if (formId == null || fieldName == null) {
            return null;
        }
        return findOne(readSession(), "local_form_id = ? AND field_name = ?",
                new String[]{String.valueOf(formId), fieldName});
    }

    /**
     * The file of the field in one section instance of the form, or null.
     */
    public FieldValue getAttachment(Long formId, Long fieldId, int instanceId) {
        if (fieldId == null || formId == null) {
            return null;
        }
        return findOne(readSession(), FIELD + " AND local_form_id = ? AND instance_id = ?", new String[] {
                String.valueOf(fieldId), String.valueOf(fieldId), String.valueOf(formId), String.valueOf(instanceId)});
    }

    /**
     * The files the user asked to download that are not on the device yet.
     */
    public List<FieldValue> getPendingDownloads() {
        return find(readSession(), PENDING_DOWNLOAD, null);
    }

    /**
     * The files on the device that the server does not have yet, oldest first.
     */
    public List<FieldValue> getPendingUploads() {
        return find(readSession(), PENDING_UPLOAD, null);
    }

    private FieldValue findOne(DbSession session, String selection, String[] args) {
        List<FieldValue> values = find(session, selection, args);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private List<FieldValue> find(DbSession session, String selection, String[] args) {
        List<FieldValue> values = new ArrayList<>();
        Cursor cursor = session.query(TABLE, null, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                FieldValue value = new FieldValue();
                value.readFrom(cursor);
                values.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Inserts the file row, or updates it; a row without a local id replaces the one the same
     * field (and section instance) of the form already has. Returns the number of rows written.
     */
    public int saveAttachment(FieldValue value) {
        return saveAttachment(AppComponents.getInstance(context).writeSession(), value);
    }

    public synchronized int saveAttachment(DbSession session, FieldValue value) {
        if (value.getLocalId() == null && value.getFormId() != null) {
            Long fieldId = value.getFieldSpecId() != null ? value.getFieldSpecId() : value.getFieldId();
            if (fieldId != null) {
                FieldValue stored = findOne(session, FIELD + " AND local_form_id = ?"
                        + (value.getInstanceId() == null ? " AND instance_id IS NULL" : " AND instance_id = ?"),
                        DbSession.args(fieldId, fieldId, value.getFormId(), value.getInstanceId()));
                if (stored != null) {
                    value.setLocalId(stored.getLocalId());
                }
            }
        }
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
     * Removes the file of the field in the form; deleteFile also removes it from the device.
     */
    public void deleteAttachment(Long fieldId, Long formId, boolean deleteFile) {
        deleteAttachment(AppComponents.getInstance(context).writeSession(), fieldId, formId, null, deleteFile);
    }

    public void deleteAttachment(DbSession session, Long fieldId, Long formId, boolean deleteFile) {
        deleteAttachment(session, fieldId, formId, null, deleteFile);
    }

    /**
     * Removes the file of the field in one section instance of the form.
     */
    public void deleteAttachment(Long fieldId, Long formId, int instanceId, boolean deleteFile) {
        deleteAttachment(AppComponents.getInstance(context).writeSession(), fieldId, formId, instanceId, deleteFile);
    }

    /**
     * instanceId null: the field's own file, not those of section instances.
     */
    public synchronized void deleteAttachment(DbSession session, Long fieldId, Long formId, Integer instanceId,
            boolean deleteFile) {
        if (fieldId == null || formId == null) {
            return;
        }
        String selection = FIELD + " AND local_form_id = ?"
                + (instanceId == null ? " AND instance_id IS NULL" : " AND instance_id = ?");
        String[] args = DbSession.args(fieldId, fieldId, formId, instanceId);
        if (deleteFile) {
            for (FieldValue value : find(session, selection, args)) {
                deleteLocalFile(value);
            }
        }
        session.delete(TABLE, selection, args);
    }

    private static void deleteLocalFile(FieldValue value) {
        if (!TextUtils.isEmpty(value.getLocalPath())) {
            new File(value.getLocalPath()).delete();
        }
    }

    /**
     * Removes every file row of the form (the files stay on the device).
     */
    public synchronized void deleteByFormId(Long formId) {
        if (formId == null) {
            return;
        }
        Log.i(TAG, "deleting files of form " + formId);
        AppComponents.getInstance(context).writeSession().delete(TABLE, "local_form_id = ?",
                new String[] {String.valueOf(formId)});
    }

    /**
     * How many files the form has; uploadedOnly counts only those the server has.
     */
    public long countFiles(long formId, boolean uploadedOnly) {
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM form_files WHERE local_form_id = ?"
                + (uploadedOnly ? " AND uploaded = 'true'" : ""), new String[] {String.valueOf(formId)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether a file of the form still waits to be uploaded or downloaded. online: whether the
     * device is connected; without a connection nothing can move, but what waits still counts.
     */
    public boolean hasPendingTransfers(Context context, Long formId, boolean online) {
        if (formId == null) {
            return false;
        }
        Cursor cursor = readSession().rawQuery("SELECT _id FROM form_files WHERE local_form_id = ?"
                + " AND ((" + PENDING_UPLOAD + ") OR (" + PENDING_DOWNLOAD + ")) LIMIT 1",
                new String[] {String.valueOf(formId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Asks for the media of the field in the form to be downloaded; the transfer service fetches
     * it. replaceLocal: forget the copy on the device, so it is fetched again.
     */
    public synchronized void downloadMedia(Long fieldId, Long formId, boolean replaceLocal) {
        if (fieldId == null || formId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("download_requested", "true");
        if (replaceLocal) {
            values.putNull("local_media_path");
        }
        AppComponents.getInstance(context).writeSession().update(TABLE, values,
                FIELD + " AND local_form_id = ?",
                new String[] {String.valueOf(fieldId), String.valueOf(fieldId), String.valueOf(formId)});
    }
}
