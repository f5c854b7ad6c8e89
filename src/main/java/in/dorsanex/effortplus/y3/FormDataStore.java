package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormSpec;

/**
 * Access to the work_spec_entries table: the display entries a work spec configures for the work
 * screen (detail rows, button labels, status names) and its attachment forms.
 */
public class FormDataStore {
    /** Entry type of an attachment form: its name is the form spec's unique id. */
    private static final String TYPE_ATTACHMENT = "4";

    private static FormDataStore instance;
    private final Context context;

    private FormDataStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FormDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormDataStore(context);
        }
        return instance;
    }

    /**
     * The spec's entries of this type, in order; null when it has none (the screen then keeps its
     * defaults).
     */
    public ArrayList<FormEntry> getEntries(long workSpecId, String type) {
        ArrayList<FormEntry> entries = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("work_spec_entries", null,
                "work_spec_id = ? AND type = ?", new String[] { String.valueOf(workSpecId), type }, null, null,
                "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                FormEntry entry = new FormEntry();
                entry.fromCursor(cursor);
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries.isEmpty() ? null : entries;
    }

    /**
     * The forms that may be attached to the spec's works (latest versions), in order; forms not
     * stored are left out.
     */
    public List<FormSpec> getPendingActions(long workSpecId) {
        List<FormSpec> formSpecs = new ArrayList<>();
        List<FormEntry> entries = getEntries(workSpecId, TYPE_ATTACHMENT);
        if (entries == null) {
            return formSpecs;
        }
        FormSpecRepository specs = FormSpecRepository.getInstance(context);
        for (FormEntry entry : entries) {
            FormSpec formSpec = specs.getLatestFormSpec(entry.getName());
            if (formSpec != null) {
                formSpecs.add(formSpec);
            }
        }
        return formSpecs;
    }
}
