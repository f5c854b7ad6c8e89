package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Territory;
import in.dorsanex.effortplus.y3.CustomerRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stores the customers of a server answer (a customer search, a fetched customer, or a sync):
 * "customers" in Customer's JSON and their "territories". A customer already stored (same server
 * id, or the app's own id it was uploaded with) is updated, unless it has changes not yet synced.
 */
public class SearchResponseParser {

    private final Context context;
    private final List<Long> customerIds = new ArrayList<>();

    public SearchResponseParser(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the customers of an answer; false when the answer is not a JSON object with a
     * "customers" array (the server then refused or sent something else).
     */
    public boolean parse(String json) {
        customerIds.clear();
        try {
            Object value = new JSONTokener(json).nextValue();
            if (!(value instanceof JSONObject) || ((JSONObject) value).optJSONArray("customers") == null) {
                return false;
            }
            DbSession session = AppComponents.getInstance(context).writeSession();
            session.beginTransaction();
            try {
                store(session, (JSONObject) value);
                session.setTransactionSuccessful();
            } finally {
                session.endTransaction();
            }
            return true;
        } catch (Exception e) {
            customerIds.clear();
            EffortApplication.logToDbIfEnabled("SearchResponseParser", "unexpected answer: " + e);
            return false;
        }
    }

    /** The local ids of the customers the last parse stored, in the server's order. */
    public List<Long> getCustomerIds() {
        return customerIds;
    }

    /** Stores the territories and customers of an answer on the caller's session. */
    void store(DbSession session, JSONObject answer) {
        for (JSONObject json : SyncService.objects(answer.optJSONArray("territories"))) {
            Territory territory = Territory.fromJson(json, context);
            if (territory.getId() == null) {
                continue;
            }
            ContentValues values = territory.toContentValues(null);
            if (session.update("territories", values, "_id = ?",
                    new String[] {String.valueOf(territory.getId())}) == 0) {
                session.insert("territories", null, values);
            }
        }
        CustomerRepository customers = CustomerRepository.getInstance(context);
        for (JSONObject json : SyncService.objects(answer.optJSONArray("customers"))) {
            Customer customer = Customer.fromJson(json, context);
            if (customer.getRemoteId() == null) {
                continue;
            }
            if (customer.getLocalId() == null || !customers.customerExists(customer.getLocalId())) {
                customer.setLocalId(customers.getLocalIdByRemoteId(customer.getRemoteId()));
            }
            if (customer.getLocalId() != null && customers.isSyncPending(customer.getLocalId())) {
                customerIds.add(customer.getLocalId());
                continue;
            }
            Long localId = customers.save(customer, session);
            if (localId != null) {
                customerIds.add(localId);
            }
        }
    }
}
