package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to activities (the customer activities). The screens only hold it; the sync fills the table.
 */
public class ActivityStore {
    private static ActivityStore instance;

    private final Context context;

    private ActivityStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ActivityStore getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityStore(context);
        }
        return instance;
    }
}
