package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a field status (table field_statuses): how a field is shown in a status (an alert),
 * by the server id of the status: text colour, size, style and underline.
 */
public class FieldStatus implements Serializable {

    private Long id;
    private Integer typeId;
    private String name;
    private Integer textColor;
    private String textSize;
    private Integer textStyle;
    private Boolean underlined;

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type_id");
        typeId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("text_color");
        textColor = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("text_size");
        textSize = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("text_style");
        textStyle = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("underlined");
        underlined = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putInteger(values, "type_id", typeId);
        AppUtils.putString(values, "name", name);
        AppUtils.putInteger(values, "text_color", textColor);
        AppUtils.putString(values, "text_size", textSize);
        AppUtils.putInteger(values, "text_style", textStyle);
        AppUtils.putBoolean(values, "underlined", underlined);
        return values;
    }

    public Long getId() {
        return id;
    }

    /** The kind of status; 0 when not set. */
    public int getTypeId() {
        return typeId == null ? 0 : typeId;
    }

    public String getName() {
        return name;
    }

    /** The text colour (ARGB); 0 when not set. */
    public int getTextColor() {
        return textColor == null ? 0 : textColor;
    }

    /** The text size in sp (as text), or null. */
    public String getTextSize() {
        return textSize;
    }

    /** A Typeface style (0 normal, 1 bold, 2 italic, 3 both); 0 when not set. */
    public int getTextStyle() {
        return textStyle == null ? 0 : textStyle;
    }

    public Boolean isUnderlined() {
        return underlined;
    }
}
