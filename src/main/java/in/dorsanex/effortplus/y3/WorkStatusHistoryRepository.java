package in.dorsanex.effortplus.y3;

import android.content.Context;

/**
 * Access to the work_status_histories table: the status changes of works as the server reports
 * them. WorkStatusRepository.hasStatusHistory reads it.
 */
public class WorkStatusHistoryRepository {
    private static WorkStatusHistoryRepository instance;

    private WorkStatusHistoryRepository() {
    }

    public static synchronized WorkStatusHistoryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusHistoryRepository();
        }
        return instance;
    }
}
