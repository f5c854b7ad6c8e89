package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a field dependency (table field_dependencies, a set named by its media id): the
 * form field (by name or identifier) that takes the value of a field of the work's form (source
 * id: its unique id); key is the value that selects the employee for employee pickers, lookup
 * key the lookup it belongs to.
 */
public class DependencyRule implements Serializable {

    private Long id;
    private Long mediaId;
    private String fieldName;
    private String sourceId;
    private String key;
    private String lookupKey;

    public static DependencyRule fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        DependencyRule rule = new DependencyRule();
        rule.mediaId = AppUtils.getJsonLong(json, "mediaId");
        rule.fieldName = AppUtils.getJsonString(json, "fieldName");
        rule.sourceId = AppUtils.getJsonString(json, "sourceId");
        rule.key = AppUtils.getJsonString(json, "key");
        rule.lookupKey = AppUtils.getJsonString(json, "lookupKey");
        return rule;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("media_id");
        mediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_name");
        fieldName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("source_id");
        sourceId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("key");
        key = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("lookup_key");
        lookupKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "media_id", mediaId);
        AppUtils.putString(values, "field_name", fieldName);
        AppUtils.putString(values, "source_id", sourceId);
        AppUtils.putString(values, "key", key);
        AppUtils.putString(values, "lookup_key", lookupKey);
        return values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getKey() {
        return key;
    }

    public String getLookupKey() {
        return lookupKey;
    }
}
