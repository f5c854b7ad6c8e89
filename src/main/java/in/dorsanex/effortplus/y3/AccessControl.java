package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.TypedValue;

/**
 * Access to the workflow specs (table work_flow_specs) and the forms mapped to them
 * (work_flow_entity_mappings: mapping_entity_id is the form key). Only visible, not withdrawn
 * workflows count.
 */
public class AccessControl {
    private static final String ACTIVE = "(w.visible IS NULL OR w.visible = 'true')"
            + " AND (w.withdrawn IS NULL OR w.withdrawn = 'false')";
    private static AccessControl instance;

    private final Context context;

    private AccessControl(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AccessControl getInstance(Context context) {
        if (instance == null) {
            instance = new AccessControl(context);
        }
        return instance;
    }

    /**
     * The ids of the workflows the employee acts in, comma separated ("-1" when none, so the
     * text still fits an IN list).
     */
    public String getAccessibleSpecIds() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT w._id FROM work_flow_specs w WHERE w.accessible = 'true' AND " + ACTIVE, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return ids.isEmpty() ? "-1" : TextUtils.join(",", ids);
    }

    /**
     * The workflow the form with this key is mapped to, or null.
     */
    public FormAccess getByFormKey(String formKey) {
        return getByFormKey(AppComponents.getInstance(context).readSession(), formKey);
    }

    /**
     * The id of the workflow the form with this key is mapped to, or null.
     */
    public Long getAccessSpecId(DbSession session, String formKey) {
        FormAccess access = getByFormKey(session, formKey);
        return access == null ? null : access.getSpecId();
    }

    /**
     * The workflow the form of the spec is mapped to, or null.
     */
    public FormAccess getForSession(DbSession session, long formSpecId) {
        return getByFormKey(session, FormSpecRepository.getInstance(context).getUniqueId(formSpecId));
    }

    public FormAccess getByFormSpecId(Long formSpecId) {
        return formSpecId == null ? null : getForSession(AppComponents.getInstance(context).readSession(), formSpecId);
    }

    /**
     * The status a new submission in the workflow starts in, or null.
     */
    public TypedValue getInitialStatus(DbSession session, Long workflowSpecId) {
        if (workflowSpecId == null) {
            return null;
        }
        Cursor cursor = session.rawQuery("SELECT * FROM work_flow_specs WHERE _id = ?",
                new String[] { String.valueOf(workflowSpecId) });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FormAccess access = new FormAccess();
            access.readFrom(cursor);
            return access.getInitialStatus();
        } finally {
            cursor.close();
        }
    }

    public TypedValue getInitialStatus(Long workflowSpecId) {
        return getInitialStatus(AppComponents.getInstance(context).readSession(), workflowSpecId);
    }

    private FormAccess getByFormKey(DbSession session, String formKey) {
        if (formKey == null) {
            return null;
        }
        Cursor cursor = session.rawQuery("SELECT w.* FROM work_flow_specs w JOIN work_flow_entity_mappings m"
                + " ON m.work_flow_id = w._id WHERE m.mapping_entity_id = ? AND " + ACTIVE
                + " ORDER BY w._id DESC LIMIT 1", new String[]{formKey});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FormAccess access = new FormAccess();
            access.readFrom(cursor);
            return access;
        } finally {
            cursor.close();
        }
    }
}
