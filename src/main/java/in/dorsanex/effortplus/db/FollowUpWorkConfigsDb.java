package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FollowUpWorkConfig;

/**
 * Access to the follow-up work configurations (table follow_up_work_configs), one per form key.
 */
public class FollowUpWorkConfigsDb {
    private static FollowUpWorkConfigsDb instance;

    private final Context context;

    private FollowUpWorkConfigsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FollowUpWorkConfigsDb getInstance(Context context) {
        if (instance == null) {
            instance = new FollowUpWorkConfigsDb(context);
        }
        return instance;
    }

    /**
     * The configuration for forms of this key, or null when they create no follow-up work.
     */
    public FollowUpWorkConfig getConfig(String formSpecUniqueId) {
        if (formSpecUniqueId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("follow_up_work_configs",
                null, "form_spec_unique_id = ?", new String[]{formSpecUniqueId}, null, null, "_id DESC");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FollowUpWorkConfig config = new FollowUpWorkConfig();
            config.readFrom(cursor);
            return config;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether forms of this key can create a follow-up work.
     */
    public boolean hasConfig(String formSpecUniqueId) {
        return getConfig(formSpecUniqueId) != null;
    }

    /**
     * The work spec a follow-up work of forms of this key is created with, or null.
     */
    public Long getWorkSpecId(String formSpecUniqueId) {
        FollowUpWorkConfig config = getConfig(formSpecUniqueId);
        return config == null ? null : config.getWorkSpecId();
    }
}
