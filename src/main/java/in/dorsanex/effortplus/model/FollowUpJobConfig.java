package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a follow-up job configuration (table follow_up_job_configs): after a form of the
 * spec (formSpecUniqueId) is saved, a job of jobType can be created from it. Its customer, date,
 * title and description come from the form's fields named here (a field key, or for title and
 * description a template that may hold field references); the option is offered only when the
 * form's criteria field has a value.
 */
public class FollowUpJobConfig implements Serializable {

    private Long id;
    private String formSpecUniqueId;
    private Long jobType;
    private String customerField;
    private String dateField;
    private String titleTemplate;
    private String descriptionTemplate;
    private String criteriaField;

    public static FollowUpJobConfig fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FollowUpJobConfig config = new FollowUpJobConfig();
        config.id = AppUtils.getJsonLong(json, "id");
        config.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        config.jobType = AppUtils.getJsonLong(json, "jobTypeId");
        config.customerField = AppUtils.getJsonString(json, "customerField");
        config.dateField = AppUtils.getJsonString(json, "dateField");
        config.titleTemplate = AppUtils.getJsonString(json, "titleTemplate");
        config.descriptionTemplate = AppUtils.getJsonString(json, "descriptionTemplate");
        config.criteriaField = AppUtils.getJsonString(json, "criteriaField");
        return config;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("job_type_id");
        jobType = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_field");
        customerField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("date_field");
        dateField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("title_template");
        titleTemplate = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("description_template");
        descriptionTemplate = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("criteria_field");
        criteriaField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(values, "job_type_id", jobType);
        AppUtils.putString(values, "customer_field", customerField);
        AppUtils.putString(values, "date_field", dateField);
        AppUtils.putString(values, "title_template", titleTemplate);
        AppUtils.putString(values, "description_template", descriptionTemplate);
        AppUtils.putString(values, "criteria_field", criteriaField);
        return values;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    /** The id of the type of job to create. */
    public Long getJobType() {
        return jobType;
    }

    /** The key of the field holding the job's customer. */
    public String getCustomerField() {
        return customerField;
    }

    /** The key of the field holding the job's date. */
    public String getDateField() {
        return dateField;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    /** The key of the field that must have a value for the follow-up job to be offered. */
    public String getCriteriaField() {
        return criteriaField;
    }
}
