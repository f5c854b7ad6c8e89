package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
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
    private Boolean withdrawn;
    private Boolean deleted;
    private String json;

    public static FormSpec fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FormSpec spec = new FormSpec();
        spec.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        spec.uniqueId = AppUtils.getJsonString(json, "uniqueId");
        spec.title = AppUtils.getJsonString(json, "title");
        spec.formCode = AppUtils.getJsonString(json, "formCode");
        spec.entityType = AppUtils.getJsonInteger(json, "entityType");
        spec.onlineForm = AppUtils.getJsonBoolean(json, "onlineForm");
        spec.onlineOnly = AppUtils.getJsonBoolean(json, "onlineOnly");
        spec.printTemplate = AppUtils.getJsonString(json, "printTemplate");
        spec.pdfFileNameFieldUid = AppUtils.getJsonString(json, "pdfFileNameFieldUid");
        spec.titleFieldUid = AppUtils.getJsonString(json, "titleFieldUid");
        spec.webPrintEnabled = AppUtils.getJsonBoolean(json, "webPrintEnabled");
        spec.captureLocation = AppUtils.getJsonInteger(json, "captureLocation");
        spec.stockUpdateOnApproval = AppUtils.getJsonBoolean(json, "stockUpdateOnApproval");
        spec.listUpdateOnApproval = AppUtils.getJsonBoolean(json, "listUpdateOnApproval");
        spec.autoSave = AppUtils.getJsonBoolean(json, "autoSave");
        spec.lookupCacheEnabled = AppUtils.getJsonBoolean(json, "lookupCacheEnabled");
        spec.hasDependencies = AppUtils.getJsonBoolean(json, "hasDependencies");
        spec.hasSubForm = AppUtils.getJsonBoolean(json, "hasSubForm");
        spec.visible = AppUtils.getJsonBoolean(json, "visible");
        spec.withdrawn = AppUtils.getJsonBoolean(json, "withdrawn");
        spec.deleted = AppUtils.getJsonBoolean(json, "deleted");
        spec.json = json.toString();
        return spec;
    }

    /**
     * Reads the columns the cursor holds, by name.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("title");
        title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_code");
        formCode = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("entity_type");
        entityType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("is_online_form");
        onlineForm = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("online_only");
        onlineOnly = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("print_template");
        printTemplate = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pdf_file_name_field_id");
        pdfFileNameFieldUid = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("title_field_uid");
        titleFieldUid = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("web_print_enabled");
        webPrintEnabled = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("capture_location");
        captureLocation = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("stock_update_on_approval");
        stockUpdateOnApproval = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("list_update_on_approval");
        listUpdateOnApproval = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("auto_save");
        autoSave = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("lookup_cache_enabled");
        lookupCacheEnabled = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("has_dependencies");
        hasDependencies = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("has_sub_form");
        hasSubForm = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("visible");
        visible = index < 0 || cursor.isNull(index) || Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("withdrawn");
        withdrawn = index < 0 || cursor.isNull(index) ? null : Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        deleted = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("json");
        json = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is the server's formSpecId.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", formSpecId);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "form_code", formCode);
        AppUtils.putInteger(values, "entity_type", entityType);
        AppUtils.putBoolean(values, "is_online_form", onlineForm);
        AppUtils.putBoolean(values, "online_only", onlineOnly);
        AppUtils.putString(values, "print_template", printTemplate);
        AppUtils.putString(values, "pdf_file_name_field_id", pdfFileNameFieldUid);
        AppUtils.putString(values, "title_field_uid", titleFieldUid);
        AppUtils.putBoolean(values, "web_print_enabled", webPrintEnabled);
        AppUtils.putInteger(values, "capture_location", captureLocation);
        AppUtils.putBoolean(values, "stock_update_on_approval", stockUpdateOnApproval);
        AppUtils.putBoolean(values, "list_update_on_approval", listUpdateOnApproval);
        AppUtils.putBoolean(values, "auto_save", autoSave);
        AppUtils.putBoolean(values, "lookup_cache_enabled", lookupCacheEnabled);
        AppUtils.putBoolean(values, "has_dependencies", hasDependencies);
        AppUtils.putBoolean(values, "has_sub_form", hasSubForm);
        AppUtils.putBoolean(values, "visible", visible);
        AppUtils.putBoolean(values, "withdrawn", withdrawn);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putString(values, "json", json);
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
