package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Row model of a file or media value of a filled form (table form_files): an image, signature,
 * audio, video or document held by a field, or by a field of a section instance. A file captured
 * on the device has a local path and waits to be uploaded; one sent by the server has a media id
 * and is downloaded on request. The transfer and selection state shown next to the field is kept
 * on the object only.
 */
public class FieldValue implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long formId;
    private Long fieldId;
    private Long fieldSpecId;
    private String fieldName;
    private Long sectionSpecId;
    private Integer instanceId;
    private Long mediaId;
    private Long localMediaId;
    private String localPath;
    private String remoteUrl;
    private String mimeType;
    private String fileName;
    private String caption;
    private Long fileSize;
    private String orientation;
    private Long captureTime;
    private Boolean captured;
    private Boolean mediaFlag;
    private Boolean uploaded;
    private Integer syncStatus;
    private Boolean dirty;
    private Boolean downloadRequested;
    private Date createdTime;
    private Date modifiedTime;

    /** Not stored: what the field's view shows about the file. */
    private transient Boolean downloading;
    private transient Integer progress;
    private transient Boolean selected;
    private transient Boolean opened;
    private transient Object thumbnail;
    private transient String thumbnailPath;
    private transient String text;
    private transient List<String> items;
    private transient Object downloadTask;
    private transient String checksum;

    public static FieldValue fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FieldValue value = new FieldValue();
        value.remoteId = AppUtils.getJsonLong(json, "id");
        value.formId = AppUtils.getJsonLong(json, "clientFormId");
        value.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        value.sectionSpecId = AppUtils.getJsonLong(json, "sectionSpecId");
        value.instanceId = AppUtils.getJsonInteger(json, "instanceId");
        value.mediaId = AppUtils.getJsonLong(json, "mediaId");
        value.remoteUrl = AppUtils.getJsonString(json, "url");
        value.mimeType = AppUtils.getJsonString(json, "mimeType");
        value.fileName = AppUtils.getJsonString(json, "fileName");
        value.caption = AppUtils.getJsonString(json, "caption");
        value.fileSize = AppUtils.getJsonLong(json, "fileSize");
        value.createdTime = AppUtils.getJsonDate(json, "createdTime");
        value.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        value.uploaded = true;
        value.dirty = false;
        return value;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_id");
        fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_name");
        fieldName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("section_spec_id");
        sectionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("instance_id");
        instanceId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("media_id");
        mediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_media_id");
        localMediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_media_path");
        localPath = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("remote_url");
        remoteUrl = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("mime_type");
        mimeType = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("file_name");
        fileName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("caption");
        caption = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("file_size");
        fileSize = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("orientation");
        orientation = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("capture_time");
        captureTime = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("captured");
        captured = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("media_flag");
        mediaFlag = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("uploaded");
        uploaded = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("sync_status");
        syncStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("dirty");
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("download_requested");
        downloadRequested = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("created_time");
        createdTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        modifiedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "field_id", fieldId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "field_name", fieldName);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putInteger(values, "instance_id", instanceId);
        AppUtils.putLong(values, "media_id", mediaId);
        AppUtils.putLong(values, "local_media_id", localMediaId);
        AppUtils.putString(values, "local_media_path", localPath);
        AppUtils.putString(values, "remote_url", remoteUrl);
        AppUtils.putString(values, "mime_type", mimeType);
        AppUtils.putString(values, "file_name", fileName);
        AppUtils.putString(values, "caption", caption);
        AppUtils.putLong(values, "file_size", fileSize);
        AppUtils.putString(values, "orientation", orientation);
        AppUtils.putLong(values, "capture_time", captureTime);
        AppUtils.putBoolean(values, "captured", captured);
        AppUtils.putBoolean(values, "media_flag", mediaFlag);
        AppUtils.putBoolean(values, "uploaded", uploaded);
        AppUtils.putInteger(values, "sync_status", syncStatus);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "download_requested", downloadRequested);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    /**
     * What the field's view says about the file: "Downloading…" while it is fetched, "Tap to
     * view" when it is on the device, "Tap to download" when only the server has it, else
     * nothing.
     */
    public String getActionText(Context context) {
        if (Boolean.TRUE.equals(downloading)) {
            return progress == null ? "Downloading..." : "Downloading... " + progress + "%";
        }
        if (!TextUtils.isEmpty(localPath)) {
            return "Tap to view";
        }
        if (mediaId != null || remoteUrl != null) {
            return "Tap to download";
        }
        return "";
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /** The local id of the form the file belongs to. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /** The local id of the field spec. */
    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /** The server's id of the field spec. */
    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    /** The key (unique id) of the field. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** For a file of a section field: the section spec. */
    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    /** For a file of a section field: the section instance (1 for the first). */
    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
    }

    /** The server's id of the media; null until it is uploaded. */
    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    /** The id of the download that fetches the media to the device. */
    public Long getLocalMediaId() {
        return localMediaId;
    }

    public void setLocalMediaId(Long localMediaId) {
        this.localMediaId = localMediaId;
    }

    /** The file on the device; null while the media is only on the server. */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** Where the server serves the media from. */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The original name of a picked file. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The size of the file in bytes. */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /** When the media was captured, in epoch milliseconds. */
    public Long getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(Long captureTime) {
        this.captureTime = captureTime;
    }

    /** Whether the media was captured with the camera (rather than picked from the gallery). */
    public Boolean isCaptured() {
        return captured;
    }

    public void setCaptured(Boolean captured) {
        this.captured = captured;
    }

    /** Whether a location is to be captured along with the media. */
    public Boolean getMediaFlag() {
        return mediaFlag;
    }

    public void setMediaFlag(Boolean mediaFlag) {
        this.mediaFlag = mediaFlag;
    }

    public Boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    /** Whether the file changed on the device since it was last saved. */
    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether the user asked for the media to be downloaded. */
    public Boolean isDownloadRequested() {
        return downloadRequested;
    }

    public void setDownloadRequested(Boolean downloadRequested) {
        this.downloadRequested = downloadRequested;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /** Whether the download waits in the download queue: the download the user asked for. */
    public Boolean getDownloadQueued() {
        return downloadRequested;
    }

    public void setDownloadQueued(Boolean downloadQueued) {
        this.downloadRequested = downloadQueued;
    }

    public Boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(Boolean downloading) {
        this.downloading = downloading;
    }

    /** The percentage of the download done. */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean isOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

    public Object getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Object thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /** The text of a text-like value shown with the file (e.g. a recorded note). */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public Object getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(Object downloadTask) {
        this.downloadTask = downloadTask;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
