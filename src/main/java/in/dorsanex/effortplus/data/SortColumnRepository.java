package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.SortColumn;

import java.util.ArrayList;

/**
 * Access to sort_columns: the columns of the saved customer sort orders.
 */
public class SortColumnRepository {
    private static SortColumnRepository instance;

    private final Context context;

    private SortColumnRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static SortColumnRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SortColumnRepository(context);
        }
        return instance;
    }

    /**
     * The sort order's columns, in their order.
     */
    public ArrayList<SortColumn> getSortColumns(Long sortOrderId) {
        ArrayList<SortColumn> columns = new ArrayList<SortColumn>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("sort_columns", null,
                "sort_order_id = ?", new String[] {String.valueOf(sortOrderId)}, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                SortColumn column = new SortColumn();
                column.load(cursor);
                columns.add(column);
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
