package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Anniversary;

import java.util.ArrayList;

/**
 * Access to customer_events (customers' dated events, {@link Anniversary}) and event_types (the
 * kinds of event, keyed by the server's id). A customer's events are found by its local id, or by
 * its server id for events the server sent before the customer was on the device.
 */
public class EventRepository {
    private static EventRepository instance;

    private final Context context;

    private EventRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EventRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EventRepository(context);
        }
        return instance;
    }

    /** The events of the customer, whose args are the local id, then the remote id (when given). */
    private static String ofCustomer(Long remoteCustomerId) {
        return remoteCustomerId == null ? "(customer_id = ?)" : "(customer_id = ? OR customer_remote_id = ?)";
    }

    /**
     * Every event type, each as an Anniversary carrying only its type id, in name order.
     */
    public ArrayList<Anniversary> getEventTypes() {
        ArrayList<Anniversary> types = new ArrayList<Anniversary>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("event_types", new String[] { "_id" },
                null, null, null, null, "UPPER(name), _id");
        try {
            while (cursor.moveToNext()) {
                Anniversary type = new Anniversary();
                type.setTypeId(cursor.getLong(0));
                types.add(type);
            }
        } finally {
            cursor.close();
        }
        return types;
    }

    /**
     * The event type's name; null for an unknown type.
     */
    public String getEventTypeName(Long typeId) {
        if (typeId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("event_types", new String[] { "name" },
                "_id = ?", new String[] { String.valueOf(typeId) }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The customer's events that are not deleted.
     */
    public ArrayList<Anniversary> getEvents(long localCustomerId, Long remoteCustomerId) {
        ArrayList<Anniversary> events = new ArrayList<Anniversary>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("customer_events", null,
                ofCustomer(remoteCustomerId) + " AND (deleted IS NULL OR deleted = 'false')",
                DbSession.args(localCustomerId, remoteCustomerId), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Anniversary event = new Anniversary();
                event.load(cursor);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * The type id when the customer has an event of that type; null otherwise.
     */
    public Long findEventTypeId(Long localCustomerId, Long remoteCustomerId, Long typeId) {
        if (typeId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("customer_events",
                new String[] { "event_type_id" }, ofCustomer(remoteCustomerId) + " AND event_type_id = ?",
                DbSession.args(String.valueOf(localCustomerId), remoteCustomerId, typeId), null, null, null);
        try {
            return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the event; runs on the given session when there is one.
     */
    public synchronized void insert(Anniversary event, DbSession session) {
        DbSession dbSession = session != null ? session : AppComponents.getInstance(context).writeSession();
        dbSession.insert("customer_events", null, event.toContentValues(null));
    }

    /**
     * Writes the event over the customer's event of the type; runs on the given session when there
     * is one.
     */
    public synchronized void update(Anniversary event, DbSession session, Long localCustomerId, Long remoteCustomerId,
            Long typeId) {
        DbSession dbSession = session != null ? session : AppComponents.getInstance(context).writeSession();
        ContentValues values = event.toContentValues(null);
        values.remove("_id");
        dbSession.update("customer_events", values, ofCustomer(remoteCustomerId) + " AND event_type_id = ?",
                DbSession.args(String.valueOf(localCustomerId), remoteCustomerId, String.valueOf(typeId)));
    }
}
