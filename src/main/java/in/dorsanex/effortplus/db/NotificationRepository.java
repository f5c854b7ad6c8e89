package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to notifications (the notifications the server sends the user). The screens only hold it; the sync fills the table.
 */
public class NotificationRepository {
    private static NotificationRepository instance;

    private final Context context;

    private NotificationRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static NotificationRepository getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationRepository(context);
        }
        return instance;
    }
}
