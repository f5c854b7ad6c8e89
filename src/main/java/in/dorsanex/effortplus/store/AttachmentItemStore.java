package in.dorsanex.effortplus.store;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.NeighboringCell;

/**
 * Access to neighboring_cells: the neighboring cells seen with a captured location, uploaded with
 * it by the sync.
 */
public class AttachmentItemStore {
    private static AttachmentItemStore instance;

    private final Context context;

    private AttachmentItemStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AttachmentItemStore getInstance(Context context) {
        if (instance == null) {
            instance = new AttachmentItemStore(context);
        }
        return instance;
    }

    /**
     * Stores the cell, dirty for the sync, on the given session.
     */
    public void save(DbSession session, NeighboringCell cell) {
        ContentValues values = cell.toContentValues(null);
        values.put("dirty", "true");
        session.insert("neighboring_cells", null, values);
    }

    public void save(NeighboringCell cell) {
        save(AppComponents.getInstance(context).writeSession(), cell);
    }
}
