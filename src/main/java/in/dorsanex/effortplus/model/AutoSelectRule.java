package in.dorsanex.effortplus.model;

import android.content.Context;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A rule of a field-mapping rule set: the form field (by name, or identifier) that takes the
 * value of a field of the job the form is filled for (its field id; ids up to
 * AppUtils.LAST_FIXED_FIELD_ID are the job's own fields).
 */
public class AutoSelectRule implements Serializable {

    private String fieldName;
    private String fieldIdentifier;
    private Long sourceFieldId;

    public static AutoSelectRule fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        AutoSelectRule rule = new AutoSelectRule();
        rule.fieldName = AppUtils.getJsonString(json, "fieldName");
        rule.fieldIdentifier = AppUtils.getJsonString(json, "fieldIdentifier");
        rule.sourceFieldId = AppUtils.getJsonLong(json, "sourceFieldId");
        return rule;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldIdentifier() {
        return fieldIdentifier;
    }

    /** The job field; 0 when not set. */
    public Long getSourceFieldId() {
        return sourceFieldId == null ? 0L : sourceFieldId;
    }
}
