package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FieldStatus;

/**
 * Access to the field statuses (table field_statuses): the display of a field's start and end
 * alerts and of its status, by the status's server id.
 */
public class AlertStore2 {
    private static AlertStore2 instance;

    private final Context context;

    private AlertStore2(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AlertStore2 getInstance(Context context) {
        if (instance == null) {
            instance = new AlertStore2(context);
        }
        return instance;
    }

    /** The status with this id, or null. */
    public FieldStatus getStatus(Long statusId) {
        if (statusId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("field_statuses", null,
                "_id = ?", new String[] { String.valueOf(statusId) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FieldStatus status = new FieldStatus();
            status.readFrom(cursor);
            return status;
        } finally {
            cursor.close();
        }
    }
}
