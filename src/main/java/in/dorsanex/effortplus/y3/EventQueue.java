package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.LocationEvent;

import java.util.Date;

/**
 * The queue of events for the server (table events): each event is stored dirty and the sync
 * uploads it.
 */
public class EventQueue {
    private static EventQueue instance;

    private final Context context;

    private EventQueue(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EventQueue getInstance(Context context) {
        if (instance == null) {
            instance = new EventQueue(context);
        }
        return instance;
    }

    /**
     * Stores the event for upload; an event without a time happened now.
     */
    public synchronized void enqueue(LocationEvent event) {
        ContentValues values = event.toContentValues(null);
        if (!values.containsKey("event_time")) {
            values.put("event_time", DateUtils2.formatDateTime(new Date()));
        }
        values.put("dirty", "true");
        AppComponents.getInstance(context).writeSession().insert("events", null, values);
    }
}
