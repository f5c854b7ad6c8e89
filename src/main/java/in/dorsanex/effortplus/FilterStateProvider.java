package in.dorsanex.effortplus;

import android.content.Context;

import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * The filter WorkActivity's list of performed actions is shown with: the action specs picked in its
 * sort-by-action sheet, kept in the setting workActionName (ids comma-joined, empty for all).
 */
public class FilterStateProvider {
    private static FilterStateProvider instance;

    private final Context context;

    private FilterStateProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FilterStateProvider getInstance(Context context) {
        if (instance == null) {
            instance = new FilterStateProvider(context);
        }
        return instance;
    }

    /**
     * The picked action specs' ids, comma-joined; empty when none is picked (no narrowing).
     */
    public String getState() {
        return PreferenceStore.getInstance(context).getString("workActionName", "");
    }
}
