package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FollowUpJobConfig;

/**
 * Access to the follow-up job configurations (table follow_up_job_configs), one per form key.
 */
public class FollowUpJobConfigsDb {
    private static FollowUpJobConfigsDb instance;

    private final Context context;

    private FollowUpJobConfigsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FollowUpJobConfigsDb getInstance(Context context) {
        if (instance == null) {
            instance = new FollowUpJobConfigsDb(context);
        }
        return instance;
    }

    /**
     * The configuration for forms of this key, or null when they create no follow-up job.
     */
    public FollowUpJobConfig getByFormSpecUniqueId(String formSpecUniqueId) {
        if (formSpecUniqueId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("follow_up_job_configs",
                null, "form_spec_unique_id = ?", new String[]{formSpecUniqueId}, null, null, "_id DESC");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FollowUpJobConfig config = new FollowUpJobConfig();
            config.readFrom(cursor);
            return config;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether forms of this key can create a follow-up job.
     */
    public boolean hasConfig(String formSpecUniqueId) {
        return getByFormSpecUniqueId(formSpecUniqueId) != null;
    }
}
