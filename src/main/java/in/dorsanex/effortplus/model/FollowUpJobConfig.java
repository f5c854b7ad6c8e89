package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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
        config.id = RowValues.getJsonLong(json, "id");
        config.formSpecUniqueId = RowValues.getJsonString(json, "formSpecUniqueId");
        config.jobType = RowValues.getJsonLong(json, "jobTypeId");
        config.customerField = RowValues.getJsonString(json, "customerField");
        config.dateField = RowValues.getJsonString(json, "dateField");
        config.titleTemplate = RowValues.getJsonString(json, "titleTemplate");
        config.descriptionTemplate = RowValues.getJsonString(json, "descriptionTemplate");
        config.criteriaField = RowValues.getJsonString(json, "criteriaField");
        return config;
    }

    public void readFrom(Cursor cursor) {
        id = RowValues.getLong(cursor, "_id");
        formSpecUniqueId = RowValues.getString(cursor, "form_spec_unique_id");
        jobType = RowValues.getLong(cursor, "job_type_id");
        customerField = RowValues.getString(cursor, "customer_field");
        dateField = RowValues.getString(cursor, "date_field");
        titleTemplate = RowValues.getString(cursor, "title_template");
        descriptionTemplate = RowValues.getString(cursor, "description_template");
        criteriaField = RowValues.getString(cursor, "criteria_field");
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id);
        RowValues.putString(values, "form_spec_unique_id", formSpecUniqueId);
        RowValues.putLong(values, "job_type_id", jobType);
        RowValues.putString(values, "customer_field", customerField);
        RowValues.putString(values, "date_field", dateField);
        RowValues.putString(values, "title_template", titleTemplate);
        RowValues.putString(values, "description_template", descriptionTemplate);
        RowValues.putString(values, "criteria_field", criteriaField);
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
