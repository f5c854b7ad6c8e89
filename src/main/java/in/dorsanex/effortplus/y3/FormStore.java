package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FieldMapping;

/**
 * Access to the field mappings between linked forms (table field_mappings).
 */
public class FormStore {
    private static FormStore instance;

    private final Context context;

    private FormStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormStore(context);
        }
        return instance;
    }

    /**
     * The mappings of the form spec (any source when sourceFormSpecId is null).
     */
    public ArrayList<FieldMapping> getMappings(Long formSpecId, Long sourceFormSpecId) {
        if (formSpecId == null) {
            return new ArrayList<>();
        }
        return sourceFormSpecId == null ? find("form_spec_id = ?", String.valueOf(formSpecId))
                : find("form_spec_id = ? AND (source_form_spec_id IS NULL OR source_form_spec_id = ?)",
                        String.valueOf(formSpecId), String.valueOf(sourceFormSpecId));
    }

    /**
     * The mappings whose values come from the form the server knows under this id (its spec is
     * the source).
     */
    public ArrayList<FieldMapping> getMappingsFromForm(Long remoteFormId) {
        if (remoteFormId == null) {
            return new ArrayList<>();
        }
        return find("source_form_spec_id = (SELECT form_spec_id FROM forms WHERE remote_id = ?"
                + " ORDER BY _id DESC LIMIT 1)", String.valueOf(remoteFormId));
    }

    private ArrayList<FieldMapping> find(String selection, String... args) {
        ArrayList<FieldMapping> mappings = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("field_mappings", null, selection,
                args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                FieldMapping mapping = new FieldMapping();
                mapping.readFrom(cursor);
                mappings.add(mapping);
            }
        } finally {
            cursor.close();
        }
        return mappings;
    }
}
