package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.JobType;

/**
 * Access to the job_types table: the job types and which of them the job list filter shows.
 */
public class JobTypeStore {
    private static JobTypeStore instance;
    private final Context context;

    private JobTypeStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JobTypeStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobTypeStore(context);
        }
        return instance;
    }

    /** All job types by name. */
    public List<JobType> getJobTypes() {
        DbSession session = AppComponents.getInstance(context).readSession();
        List<JobType> jobTypes = new ArrayList<>();
        Cursor cursor = session.query("job_types", null, null, null, null, null, "UPPER(name)");
        try {
            while (cursor.moveToNext()) {
                JobType jobType = new JobType();
                jobType.fromCursor(cursor);
                jobTypes.add(jobType);
            }
        } finally {
            cursor.close();
        }
        return jobTypes;
    }

    /** Shows or hides the jobs of the type with this name in the job list. */
    public synchronized void setJobTypeSelected(String name, boolean selected) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "selected", Boolean.valueOf(selected));
        session.update("job_types", values, "name = ?", new String[] { name });
    }
}
