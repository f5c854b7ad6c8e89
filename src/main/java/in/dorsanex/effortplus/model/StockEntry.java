package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a stock level (table stock): the quantity held of an entity (an item of a list) for
 * a stock field (field_unique_id).
 */
public class StockEntry implements Serializable {
    private Long id;
    private String quantity;

    /**
     * Reads a row of stock by column name.
     */
    public void load(Cursor cursor) {
        int index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("quantity");
        this.quantity = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /** The stock row's id. */
    public Long getId() {
        return id;
    }

    /**
     * The quantity as text (a number); null when none is stored.
     */
    public String getQuantity() {
        return quantity;
    }
}
