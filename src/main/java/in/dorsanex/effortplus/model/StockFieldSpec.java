package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of an update spec of a form (table form_update_specs): when a form is saved, the
 * quantity field's value changes a number kept for the item picked in the list field. Kind 1
 * (stock update) changes the stock row of the item (stockFieldUniqueId), kind 2 (list update)
 * changes the item's entity field (entityFieldUniqueId), kind 3 (list validation) only checks
 * that field has enough. The fields may sit in a section (then they are summed per instance).
 * Operation 3 always takes the full quantity, also when a submitted form is edited again.
 */
public class StockFieldSpec implements Serializable {

    public static final int KIND_STOCK_UPDATE = 1;
    public static final int KIND_LIST_UPDATE = 2;
    public static final int KIND_LIST_VALIDATION = 3;

    private Long id;
    private String formSpecUniqueId;
    private Integer kind;
    private Integer updateType;
    private Boolean inSection;
    private String listFieldUniqueId;
    private String quantityFieldUniqueId;
    private String stockFieldUniqueId;
    private String entityFieldUniqueId;
    private Integer operation;
    private Integer displayOrder;

    public static StockFieldSpec fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        StockFieldSpec spec = new StockFieldSpec();
        spec.id = AppUtils.getJsonLong(json, "id");
        spec.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        spec.kind = AppUtils.getJsonInteger(json, "kind");
        spec.updateType = AppUtils.getJsonInteger(json, "updateType");
        spec.inSection = AppUtils.getJsonBoolean(json, "inSection");
        spec.listFieldUniqueId = AppUtils.getJsonString(json, "listFieldUniqueId");
        spec.quantityFieldUniqueId = AppUtils.getJsonString(json, "quantityFieldUniqueId");
        spec.stockFieldUniqueId = AppUtils.getJsonString(json, "stockFieldUniqueId");
        spec.entityFieldUniqueId = AppUtils.getJsonString(json, "entityFieldUniqueId");
        spec.operation = AppUtils.getJsonInteger(json, "operation");
        spec.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return spec;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("kind");
        kind = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("update_type");
        updateType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("in_section");
        inSection = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("list_field_unique_id");
        listFieldUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("quantity_field_unique_id");
        quantityFieldUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("stock_field_unique_id");
        stockFieldUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("entity_field_unique_id");
        entityFieldUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("operation");
        operation = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putInteger(values, "kind", kind);
        AppUtils.putInteger(values, "update_type", updateType);
        AppUtils.putBoolean(values, "in_section", inSection);
        AppUtils.putString(values, "list_field_unique_id", listFieldUniqueId);
        AppUtils.putString(values, "quantity_field_unique_id", quantityFieldUniqueId);
        AppUtils.putString(values, "stock_field_unique_id", stockFieldUniqueId);
        AppUtils.putString(values, "entity_field_unique_id", entityFieldUniqueId);
        AppUtils.putInteger(values, "operation", operation);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public boolean isInSection() {
        return Boolean.TRUE.equals(inSection);
    }

    /** The list (item picker) field; for a section spec it also names the section. */
    public String getListFieldUniqueId() {
        return listFieldUniqueId;
    }

    public String getQuantityFieldUniqueId() {
        return quantityFieldUniqueId;
    }

    /** The stock row the quantity changes (stock update). */
    public String getStockFieldUniqueId() {
        return stockFieldUniqueId;
    }

    /** The item's entity field the quantity changes or is checked against (list specs). */
    public String getEntityFieldUniqueId() {
        return entityFieldUniqueId;
    }

    /** 1 add, 2 subtract, 3 set; 0 when not set. */
    public Integer getOperation() {
        return operation == null ? 0 : operation;
    }

    @Override
    public String toString() {
        return "StockFieldSpec{kind=" + kind + ", inSection=" + inSection + ", listField=" + listFieldUniqueId
                + ", quantityField=" + quantityFieldUniqueId + ", stockField=" + stockFieldUniqueId
                + ", entityField=" + entityFieldUniqueId + ", operation=" + operation + "}";
    }
}
