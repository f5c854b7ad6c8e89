/*
 * Loads the action groups named by a comma-separated id string, ordered by display order and then
 * id, each filled from its own row. A single shared instance is created lazily and keeps the
 * application context.
 */
package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FormGroup;

/**
 * Access to the action_groups table: the groups a work spec's actions are listed under.
 */
public class FormGroupStore {
    private static FormGroupStore instance;
    private final Context context;

    private FormGroupStore(Context context) {
        // Holding the application context keeps the long-lived shared instance from retaining a
        // short-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads calling at once cannot each create an instance.
     */
    public static synchronized FormGroupStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormGroupStore(context);
        }
        return instance;
    }

    /** The groups with these ids (comma-separated), in display order. */
    public List<FormGroup> getGroups(String groupIds) {
        List<FormGroup> groups = new ArrayList<>();
        if (TextUtils.isEmpty(groupIds)) {
            return groups;
        }
        String[] ids = groupIds.split(",");
        // Each split id is bound as a query argument, so "3,7" binds "3" and "7"; ids with no row
        // are simply absent from the result.
        Cursor cursor = AppComponents.getInstance(context).readSession().query("action_groups", null, "_id IN ("
                + DbSession.placeholders(ids.length) + ")", ids, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                FormGroup group = new FormGroup();
                group.fromCursor(cursor);
                groups.add(group);
            }
        } finally {
            // Closed in finally so the cursor is released even when loading a row throws.
            cursor.close();
        }
        return groups;
    }
}
