package in.dorsanex.effortplus.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.StockEntry;

import java.util.Date;

/**
 * Access to stock: the quantity held of each entity for each stock field.
 */
public class StockRepository {
    private static StockRepository instance;

    private final Context context;

    private StockRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static StockRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StockRepository(context);
        }
        return instance;
    }

    /**
     * The entity's stock for the stock field; null when none is stored.
     */
    public StockEntry getStock(Long entityId, String fieldUniqueId) {
        if (entityId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("stock", null,
                "entity_id = ? AND field_unique_id = ?",
                new String[] { String.valueOf(entityId), fieldUniqueId == null ? "" : fieldUniqueId }, null, null,
                "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                StockEntry entry = new StockEntry();
                entry.load(cursor);
                return entry;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the quantity of the stock row, with the time of the change.
     */
    public void updateQuantity(DbSession session, Long stockId, double quantity) {
        if (stockId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("quantity", quantity);
        values.put("modified_time", DateUtils2.formatDateTime(new Date()));
        session.update("stock", values, "_id = ?", new String[] {String.valueOf(stockId)});
    }
}
