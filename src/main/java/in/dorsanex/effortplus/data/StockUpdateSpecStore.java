package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.StockFieldSpec;

/**
 * Access to the update specs of forms (table form_update_specs), by form key. The update type of
 * a form's stock or list updates is 2 when the server, not the device, applies them.
 */
public class StockUpdateSpecStore {
    private static StockUpdateSpecStore instance;

    private final Context context;

    private StockUpdateSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static StockUpdateSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new StockUpdateSpecStore(context);
        }
        return instance;
    }

    /** The form's stock update specs, in order. */
    public List<StockFieldSpec> getSpecs(String formKey) {
        return getSpecs(formKey, StockFieldSpec.KIND_STOCK_UPDATE);
    }

    /** The form's list update specs, in order. */
    public List<StockFieldSpec> getListSpecs(String formKey) {
        return getSpecs(formKey, StockFieldSpec.KIND_LIST_UPDATE);
    }

    /** The form's list validation specs, in order. */
    public List<StockFieldSpec> getValidationSpecs(String formKey) {
        return getSpecs(formKey, StockFieldSpec.KIND_LIST_VALIDATION);
    }

    /** The update type of the form's stock updates; 0 when it has none. */
    public int getUpdateType(String formKey) {
        return getUpdateType(formKey, StockFieldSpec.KIND_STOCK_UPDATE);
    }

    /** The update type of the form's list updates; 0 when it has none. */
    public int getListUpdateType(String formKey) {
        return getUpdateType(formKey, StockFieldSpec.KIND_LIST_UPDATE);
    }

    private int getUpdateType(String formKey, int kind) {
        if (formKey == null) {
            return 0;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT update_type FROM form_update_specs WHERE form_spec_unique_id = ? AND kind = ?"
                        + " AND update_type IS NOT NULL ORDER BY display_order, _id LIMIT 1",
                new String[]{formKey, String.valueOf(kind)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<StockFieldSpec> getSpecs(String formKey, int kind) {
        List<StockFieldSpec> specs = new ArrayList<>();
        if (formKey == null) {
            return specs;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("form_update_specs", null,
                "form_spec_unique_id = ? AND kind = ?", new String[]{formKey, String.valueOf(kind)}, null, null,
                "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                StockFieldSpec spec = new StockFieldSpec();
                spec.readFrom(cursor);
                specs.add(spec);
            }
        } finally {
            cursor.close();
        }
        return specs;
    }
}
