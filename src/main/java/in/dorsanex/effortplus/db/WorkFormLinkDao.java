package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.WorkFormLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the work_form_links table: the forms filled for a work outside its actions, such as
 * attachment forms.
 */
public class WorkFormLinkDao {
    private static WorkFormLinkDao instance;
    private final Context context;

    private WorkFormLinkDao(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkFormLinkDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFormLinkDao(context);
        }
        return instance;
    }

    /** The link of the form to the work (local ids), or null. */
    public WorkFormLink find(Long localWorkId, Long localFormId) {
        if (localWorkId == null || localFormId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_form_links", null,
                "local_work_id = ? AND local_form_id = ?",
                new String[] {String.valueOf(localWorkId), String.valueOf(localFormId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                WorkFormLink link = new WorkFormLink();
                link.fromCursor(cursor);
                return link;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** The local ids of the forms attached to the work (not deleted), oldest first. */
    public List<Long> getFormIds(Long localWorkId) {
        List<Long> ids = new ArrayList<>();
        if (localWorkId == null) {
            return ids;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT local_form_id FROM work_form_links WHERE local_work_id = ?"
                + " AND local_form_id IS NOT NULL AND (deleted IS NULL OR deleted = 'false')"
                + " ORDER BY _id", new String[] {String.valueOf(localWorkId)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** Whether the form has been linked to a work as its follow-up work (linked, not deleted). */
    public boolean hasLinkedWork(long localFormId) {
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT _id FROM work_form_links WHERE local_form_id = ?"
                + " AND linked = 'true' AND (deleted IS NULL OR deleted = 'false') LIMIT 1",
                new String[] {String.valueOf(localFormId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Inserts the link, or updates its row when it has an id, and sets its id. */
    public synchronized void save(WorkFormLink link) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = link.toContentValues(null);
        if (link.getId() != null && session.update("work_form_links", values, "_id = ?",
                new String[] {String.valueOf(link.getId())}) > 0) {
            return;
        }
        long id = session.insert("work_form_links", null, values);
        if (id != -1) {
            link.setId(id);
        }
    }
}
