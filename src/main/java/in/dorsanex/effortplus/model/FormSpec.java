package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a form spec (table form_specs): one version of a form definition. _id is the
 * server's formSpecId; every version of one form shares its uniqueId (the "form key"), and the
 * newest version is the one new forms are filled with. The whole definition the server sent is
 * kept as JSON; the flags the app checks have their own columns.
 */
public class FormSpec implements Serializable {

    private Long formSpecId;
    private String uniqueId;
    private String title;
    private String formCode;
    private Integer entityType;
    private Boolean onlineForm;
    private Boolean onlineOnly;
    private String printTemplate;
    private String pdfFileNameFieldUid;
    private String titleFieldUid;
    private Boolean webPrintEnabled;
    private Integer captureLocation;
    private Boolean stockUpdateOnApproval;
    private Boolean listUpdateOnApproval;
    private Boolean autoSave;
    private Boolean lookupCacheEnabled;
    private Boolean hasDependencies;
    private Boolean hasSubForm;
    private Boolean visible;
    private Boolean deleted;
    private String json;

    public static FormSpec fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FormSpec spec = new FormSpec();
        spec.formSpecId = RowValues.getJsonLong(json, "formSpecId");
        spec.uniqueId = RowValues.getJsonString(json, "uniqueId");
        spec.title = RowValues.getJsonString(json, "title");
        spec.formCode = RowValues.getJsonString(json, "formCode");
        spec.entityType = RowValues.getJsonInteger(json, "entityType");
        spec.onlineForm = RowValues.getJsonBoolean(json, "onlineForm");
        spec.onlineOnly = RowValues.getJsonBoolean(json, "onlineOnly");
        spec.printTemplate = RowValues.getJsonString(json, "printTemplate");
        spec.pdfFileNameFieldUid = RowValues.getJsonString(json, "pdfFileNameFieldUid");
        spec.titleFieldUid = RowValues.getJsonString(json, "titleFieldUid");
        spec.webPrintEnabled = RowValues.getJsonBoolean(json, "webPrintEnabled");
        spec.captureLocation = RowValues.getJsonInteger(json, "captureLocation");
        spec.stockUpdateOnApproval = RowValues.getJsonBoolean(json, "stockUpdateOnApproval");
        spec.listUpdateOnApproval = RowValues.getJsonBoolean(json, "listUpdateOnApproval");
        spec.autoSave = RowValues.getJsonBoolean(json, "autoSave");
        spec.lookupCacheEnabled = RowValues.getJsonBoolean(json, "lookupCacheEnabled");
        spec.hasDependencies = RowValues.getJsonBoolean(json, "hasDependencies");
        spec.hasSubForm = RowValues.getJsonBoolean(json, "hasSubForm");
        spec.visible = RowValues.getJsonBoolean(json, "visible");
        spec.deleted = RowValues.getJsonBoolean(json, "deleted");
        spec.json = json.toString();
        return spec;
    }

    /**
     * Reads the columns the cursor holds, by name.
     */
    public void readFrom(Cursor cursor) {
        formSpecId = RowValues.getLong(cursor, "_id");
        uniqueId = RowValues.getString(cursor, "unique_id");
        title = RowValues.getString(cursor, "title");
        formCode = RowValues.getString(cursor, "form_code");
        entityType = RowValues.getInteger(cursor, "entity_type");
        onlineForm = RowValues.getBoolean(cursor, "is_online_form");
        onlineOnly = RowValues.getBoolean(cursor, "online_only");
        printTemplate = RowValues.getString(cursor, "print_template");
        pdfFileNameFieldUid = RowValues.getString(cursor, "pdf_file_name_field_id");
        titleFieldUid = RowValues.getString(cursor, "title_field_uid");
        webPrintEnabled = RowValues.getBoolean(cursor, "web_print_enabled");
        captureLocation = RowValues.getInteger(cursor, "capture_location");
        stockUpdateOnApproval = RowValues.getBoolean(cursor, "stock_update_on_approval");
        listUpdateOnApproval = RowValues.getBoolean(cursor, "list_update_on_approval");
        autoSave = RowValues.getBoolean(cursor, "auto_save");
        lookupCacheEnabled = RowValues.getBoolean(cursor, "lookup_cache_enabled");
        hasDependencies = RowValues.getBoolean(cursor, "has_dependencies");
        hasSubForm = RowValues.getBoolean(cursor, "has_sub_form");
        visible = RowValues.getString(cursor, "visible") == null || RowValues.getBoolean(cursor, "visible");
        deleted = RowValues.getBoolean(cursor, "deleted");
        json = RowValues.getString(cursor, "json");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is the server's formSpecId.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", formSpecId);
        RowValues.putString(values, "unique_id", uniqueId);
        RowValues.putString(values, "title", title);
        RowValues.putString(values, "form_code", formCode);
        RowValues.putInteger(values, "entity_type", entityType);
        RowValues.putBoolean(values, "is_online_form", onlineForm);
        RowValues.putBoolean(values, "online_only", onlineOnly);
        RowValues.putString(values, "print_template", printTemplate);
        RowValues.putString(values, "pdf_file_name_field_id", pdfFileNameFieldUid);
        RowValues.putString(values, "title_field_uid", titleFieldUid);
        RowValues.putBoolean(values, "web_print_enabled", webPrintEnabled);
        RowValues.putInteger(values, "capture_location", captureLocation);
        RowValues.putBoolean(values, "stock_update_on_approval", stockUpdateOnApproval);
        RowValues.putBoolean(values, "list_update_on_approval", listUpdateOnApproval);
        RowValues.putBoolean(values, "auto_save", autoSave);
        RowValues.putBoolean(values, "lookup_cache_enabled", lookupCacheEnabled);
        RowValues.putBoolean(values, "has_dependencies", hasDependencies);
        RowValues.putBoolean(values, "has_sub_form", hasSubForm);
        RowValues.putBoolean(values, "visible", visible);
        RowValues.putBoolean(values, "deleted", deleted);
        RowValues.putString(values, "json", json);
        return values;
    }

    /** The server's id of this version of the form. */
    public Long getFormSpecId() {
        return formSpecId;
    }

    /** The form key, the same for every version of the form. */
    public String getUniqueId() {
        return uniqueId;
    }

    public String getTitle() {
        return title;
    }

    public String getFormCode() {
        return formCode;
    }

    /** What the form records: 4 is the customer form. */
    public Integer getEntityType() {
        return entityType;
    }

    /** Whether a filled form is committed online, right after it is submitted. */
    public Boolean isOnlineForm() {
        return onlineForm;
    }

    /** Whether the form can be filled or opened only with a network connection. */
    public Boolean isOnlineOnly() {
        return onlineOnly;
    }

    public String getPrintTemplate() {
        return printTemplate;
    }

    /** The unique id of the field whose value names the form's PDF file. */
    public String getPdfFileNameFieldUid() {
        return pdfFileNameFieldUid;
    }

    /** The unique id of the field whose value titles a filled form. */
    public String getTitleFieldUid() {
        return titleFieldUid;
    }

    public Boolean isWebPrintEnabled() {
        return webPrintEnabled;
    }

    /** 1 when a location must be captured when the form is saved. */
    public Integer getCaptureLocation() {
        return captureLocation;
    }

    public Boolean isStockUpdateOnApproval() {
        return stockUpdateOnApproval;
    }

    public Boolean isListUpdateOnApproval() {
        return listUpdateOnApproval;
    }

    /** Whether the form saves itself while it is filled. */
    public Boolean getAutoSave() {
        return autoSave;
    }

    /** Whether values fetched for lookup fields are kept and reused instead of fetched again. */
    public Boolean isLookupCacheEnabled() {
        return lookupCacheEnabled;
    }

    public Boolean getHasDependencies() {
        return hasDependencies;
    }

    public Boolean getHasSubForm() {
        return hasSubForm;
    }

    public Boolean isVisible() {
        return visible;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    /** The definition as the server sent it. */
    public String getJson() {
        return json;
    }
}
