package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a customer field setting (table customer_fields). A row without a customer type is
 * a setting of the customer screen: whether the field (fieldId, the field number of the customer
 * layouts: 1 name … 22 district, 23 type, 24 territory, 26 parent) is visible (visibility 0 hides
 * it), required or unique. A row with a customer type places a customer field, or a field of the
 * customer form (fieldSpecUniqueId), in that type's form: in a section, at a position, in a
 * display order.
 */
public class SectionEntry implements Serializable {
    private Long id;
    private Long customerTypeId;
    private Integer fieldId;
    private String fieldSpecUniqueId;
    private Long sectionId;
    private Integer position;
    private Long displayOrder;
    private Integer visibility;
    private boolean required;
    private boolean unique;

    /**
     * Reads a row of customer_fields by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_type_id");
        this.customerTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_id");
        this.fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("field_spec_unique_id");
        this.fieldSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("section_id");
        this.sectionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("position");
        this.position = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("visibility");
        this.visibility = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("required");
        this.required = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("is_unique");
        this.unique = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * 0 hides the field; NULL or any other value shows it.
     */
    public Integer getVisibility() {
        return visibility;
    }
}
