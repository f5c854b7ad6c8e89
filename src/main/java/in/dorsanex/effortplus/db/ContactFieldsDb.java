package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to contact_fields: the field values of contacts (contact_id, field_spec_id, value). The form search screen only holds it; the sync fills the table.
 */
public class ContactFieldsDb {
    private static ContactFieldsDb instance;

    private final Context context;

    private ContactFieldsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ContactFieldsDb getInstance(Context context) {
        if (instance == null) {
            instance = new ContactFieldsDb(context);
        }
        return instance;
    }
}
