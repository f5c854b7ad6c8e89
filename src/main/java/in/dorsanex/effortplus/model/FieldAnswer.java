/*
 * Copies a field answer between a field_answers row and ContentValues, with a getter and a setter
 * per field for the code that fills or reads it. readFrom and toContentValues use the same twelve
 * column names, so a row read and written back keeps every column. readFrom reads each nullable
 * column as null when it is missing, except dirty. The object has no JSON form and holds only the
 * row's values.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a field answer (table field_answers): the value a field last had for a customer (or
 * in a form), kept so the next form for that customer can offer it again. An answer of a section
 * field names its section (ownerId) and parent field (parentId).
 */
public class FieldAnswer implements Serializable {

    /**
     * All fields are boxed, so a column that is missing or NULL can read as null. dirty is the one
     * field readFrom never leaves null.
     */
    private Long localId;
    private Long customerId;
    private String customerName;
    private Long formId;
    private Long formSpecId;
    private Long fieldId;
    private Long fieldSpecId;
    private Long recordId;
    private Long ownerId;
    private Long parentId;
    private String value;
    private Boolean dirty;

    public void readFrom(Cursor cursor) {
        // getColumnIndex gives -1 for a column the cursor lacks. Each nullable column checks that
        // and isNull before reading, so a partial projection still loads.
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_id");
        customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_name");
        customerName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_id");
        fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("record_id");
        recordId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("owner_id");
        ownerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_id");
        parentId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("dirty");
        // dirty is read differently from the other columns. A missing column gives false, and a
        // NULL or any text other than "true" (in any case) also gives false through
        // Boolean.parseBoolean. After readFrom it is therefore TRUE or FALSE, never null.
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    public ContentValues toContentValues(ContentValues values) {
        // A passed ContentValues is filled in place and returned, and a null one is replaced by a
        // new object.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putString(values, "customer_name", customerName);
        AppUtils.putLong(values, "form_id", formId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_id", fieldId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "record_id", recordId);
        AppUtils.putLong(values, "owner_id", ownerId);
        AppUtils.putLong(values, "parent_id", parentId);
        AppUtils.putString(values, "value", value);
        // An object that readFrom never filled, or one given setDirty(null), holds a null dirty
        // here, unlike one that has been read.
        AppUtils.putBoolean(values, "dirty", dirty);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Can be null only on an object that was never read from a cursor or that was given null
     * through setDirty.
     */
    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
