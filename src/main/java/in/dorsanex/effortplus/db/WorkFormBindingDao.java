package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.WorkFormBinding;

/**
 * Access to the work_form_bindings table: which forms (by form code) are bound to which actions
 * of work specs.
 */
public class WorkFormBindingDao {
    private static WorkFormBindingDao instance;
    private final Context context;

    private WorkFormBindingDao(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkFormBindingDao getInstance(Context context) {
        if (instance == null) {
            instance = new WorkFormBindingDao(context);
        }
        return instance;
    }

    /** The binding of the form code to the action spec, or null. */
    public WorkFormBinding findBinding(String formCode, long actionSpecId) {
        if (formCode == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("work_form_bindings", null,
                "form_code = ? AND action_spec_id = ?", new String[] { formCode, String.valueOf(actionSpecId) }, null,
                null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                WorkFormBinding binding = new WorkFormBinding();
                binding.fromCursor(cursor);
                return binding;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
