package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to customer_relations: the relations between customers (customer_id, related_customer_id). The form screen only holds it; the sync fills the table.
 */
public class CustomerRelationsDao {
    private static CustomerRelationsDao instance;

    private final Context context;

    private CustomerRelationsDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerRelationsDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerRelationsDao(context);
        }
        return instance;
    }
}
