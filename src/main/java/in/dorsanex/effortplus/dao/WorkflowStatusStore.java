package in.dorsanex.effortplus.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ApprovalRecord2;

/**
 * Access to the workflow status of filled forms (table work_flow_status): one row per form,
 * written when the form is submitted into its workflow and when the user approves, rejects or
 * resubmits it. Writing methods are synchronized on the single instance.
 */
public class WorkflowStatusStore {
    private static final String TAG = "WorkflowStatusStore";
    private static final String TABLE = "work_flow_status";
    private static WorkflowStatusStore instance;

    private final Context context;

    private WorkflowStatusStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static WorkflowStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkflowStatusStore(context);
        }
        return instance;
    }

    /**
     * The form's workflow status, or null when the form is not in a workflow.
     */
    public ApprovalRecord2 getApproval(Long localFormId) {
        return getApproval(AppComponents.getInstance(context).readSession(), localFormId);
    }

    public ApprovalRecord2 getApproval(DbSession session, Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        Cursor cursor = session.query(TABLE, null, "local_form_id = ?", new String[] {String.valueOf(localFormId)},
                null, null, "_id DESC");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ApprovalRecord2 record = new ApprovalRecord2();
            record.readFrom(cursor);
            return record;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the record, or updates its row; a record without a local id takes the row the form
     * already has, if any. Returns the number of rows written. values, when given, is filled and
     * used instead of a new ContentValues.
     */
    public int saveApproval(ApprovalRecord2 record, ContentValues values) {
        return saveApproval(AppComponents.getInstance(context).writeSession(), record, values);
    }

    public synchronized int saveApproval(DbSession session, ApprovalRecord2 record, ContentValues values) {
        if (record.getLocalId() == null && record.getFormId() != null) {
            ApprovalRecord2 stored = getApproval(session, record.getFormId());
            if (stored != null) {
                record.setLocalId(stored.getLocalId());
            }
        }
        ContentValues row = record.toContentValues(values);
        if (record.getLocalId() != null) {
            int updated = session.update(TABLE, row, "_id = ?", new String[] {String.valueOf(record.getLocalId())});
            if (updated > 0) {
                return updated;
            }
        }
        long id = session.insert(TABLE, null, row);
        if (id == -1) {
            return 0;
        }
        record.setLocalId(id);
        return 1;
    }

    /**
     * Removes the form's workflow status, as when its draft is discarded. reason is logged.
     */
    public synchronized void deleteByFormId(Long localFormId, String reason) {
        if (localFormId == null) {
            return;
        }
        Log.i(TAG, "deleting workflow status of form " + localFormId + ": " + reason);
        AppComponents.getInstance(context).writeSession().delete(TABLE, "local_form_id = ?",
                new String[] {String.valueOf(localFormId)});
    }
}
