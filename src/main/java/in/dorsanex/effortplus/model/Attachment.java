package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of an external request of a form spec (table form_requests): a URL the form calls
 * when a field it reads changes, with header and query params (RequestParam) taken from fixed
 * values or fields, and result fields (ResultField) the JSON answer fills. The row's _id is the
 * server's id. A request of a section (sectionSpecId &gt; 0) runs per section instance. A request
 * with a media id also runs when a saved form is opened.
 */
public class Attachment implements Serializable {

    private Long id;
    private String uniqueId;
    private Long formSpecId;
    private String formSpecUniqueId;
    private Long sectionSpecId;
    private String url;
    private Long mediaId;

    public static Attachment fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        Attachment attachment = new Attachment();
        attachment.id = AppUtils.getJsonLong(json, "id");
        attachment.uniqueId = AppUtils.getJsonString(json, "uniqueId");
        attachment.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        attachment.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        attachment.sectionSpecId = AppUtils.getJsonLong(json, "sectionSpecId");
        attachment.url = AppUtils.getJsonString(json, "url");
        attachment.mediaId = AppUtils.getJsonLong(json, "mediaId");
        return attachment;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("section_spec_id");
        sectionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("url");
        url = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("media_id");
        mediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putString(values, "url", url);
        AppUtils.putLong(values, "media_id", mediaId);
        return values;
    }

    public Long getId() {
        return id;
    }

    /** The request's key; its params name it. */
    public String getSpecUniqueId() {
        return uniqueId;
    }

    /** The form spec the request belongs to. */
    public Long getFormId() {
        return formSpecId;
    }

    /** The section the request runs in; 0 for a form-level request. */
    public Long getSectionSpecId() {
        return sectionSpecId == null ? 0L : sectionSpecId;
    }

    public String getUrl() {
        return url;
    }

    public Long getMediaId() {
        return mediaId;
    }
}
