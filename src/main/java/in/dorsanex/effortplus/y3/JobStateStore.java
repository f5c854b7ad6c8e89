package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.JobState;

/**
 * Access to the job_states table: the forms recorded for the entities of follow-up jobs, one row
 * per local form.
 */
public class JobStateStore {
    private static JobStateStore instance;
    private final Context context;

    private JobStateStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JobStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStateStore(context);
        }
        return instance;
    }

    /** Stores the record, replacing an earlier one of the same form. */
    public synchronized void saveRecord(JobState record) {
        if (record == null || record.getLocalId() == null) {
            return;
        }
        AppComponents.getInstance(context).writeSession().insertWithConflict("job_states", null,
                record.toContentValues(null), SQLiteDatabase.CONFLICT_REPLACE);
    }
}
