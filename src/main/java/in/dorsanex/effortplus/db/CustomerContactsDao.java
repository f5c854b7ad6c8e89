package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to customer_contacts: the contacts of customers (customer_id, contact_id). The form screen only holds it; the sync fills the table.
 */
public class CustomerContactsDao {
    private static CustomerContactsDao instance;

    private final Context context;

    private CustomerContactsDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerContactsDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerContactsDao(context);
        }
        return instance;
    }
}
