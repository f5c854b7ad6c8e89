package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to contacts: the contact persons the company keeps (name). The form and work screens only hold it; the sync fills the table.
 */
public class ContactsDb {
    private static ContactsDb instance;

    private final Context context;

    private ContactsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ContactsDb getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsDb(context);
        }
        return instance;
    }
}
