package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to the work_fields table: a work's copy of its form's field values, which WorkRepository.syncWorkFields writes and the work's rules read. Screens only open it.
 */
public class WorkFieldRepository {
    private static WorkFieldRepository instance;

    private WorkFieldRepository() {
    }

    public static synchronized WorkFieldRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFieldRepository();
        }
        return instance;
    }
}
