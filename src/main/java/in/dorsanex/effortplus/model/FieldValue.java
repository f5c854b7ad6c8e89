package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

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
    private transient Boolean downloadQueued;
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
        value.remoteId = RowValues.getJsonLong(json, "id");
        value.formId = RowValues.getJsonLong(json, "clientFormId");
        value.fieldSpecId = RowValues.getJsonLong(json, "fieldSpecId");
        value.sectionSpecId = RowValues.getJsonLong(json, "sectionSpecId");
        value.instanceId = RowValues.getJsonInteger(json, "instanceId");
        value.mediaId = RowValues.getJsonLong(json, "mediaId");
        value.remoteUrl = RowValues.getJsonString(json, "url");
        value.mimeType = RowValues.getJsonString(json, "mimeType");
        value.fileName = RowValues.getJsonString(json, "fileName");
        value.caption = RowValues.getJsonString(json, "caption");
        value.fileSize = RowValues.getJsonLong(json, "fileSize");
        value.createdTime = RowValues.getJsonDate(json, "createdTime");
        value.modifiedTime = RowValues.getJsonDate(json, "modifiedTime");
        value.uploaded = true;
        value.dirty = false;
        return value;
    }

    public void readFrom(Cursor cursor) {
        localId = RowValues.getLong(cursor, "_id");
        remoteId = RowValues.getLong(cursor, "remote_id");
        formId = RowValues.getLong(cursor, "local_form_id");
        fieldId = RowValues.getLong(cursor, "field_id");
        fieldSpecId = RowValues.getLong(cursor, "field_spec_id");
        fieldName = RowValues.getString(cursor, "field_name");
        sectionSpecId = RowValues.getLong(cursor, "section_spec_id");
        instanceId = RowValues.getInteger(cursor, "instance_id");
        mediaId = RowValues.getLong(cursor, "media_id");
        localMediaId = RowValues.getLong(cursor, "local_media_id");
        localPath = RowValues.getString(cursor, "local_media_path");
        remoteUrl = RowValues.getString(cursor, "remote_url");
        mimeType = RowValues.getString(cursor, "mime_type");
        fileName = RowValues.getString(cursor, "file_name");
        caption = RowValues.getString(cursor, "caption");
        fileSize = RowValues.getLong(cursor, "file_size");
        orientation = RowValues.getString(cursor, "orientation");
        captureTime = RowValues.getLong(cursor, "capture_time");
        captured = RowValues.getBoolean(cursor, "captured");
        mediaFlag = RowValues.getBoolean(cursor, "media_flag");
        uploaded = RowValues.getBoolean(cursor, "uploaded");
        syncStatus = RowValues.getInteger(cursor, "sync_status");
        dirty = RowValues.getBoolean(cursor, "dirty");
        downloadRequested = RowValues.getBoolean(cursor, "download_requested");
        createdTime = RowValues.getDate(cursor, "created_time");
        modifiedTime = RowValues.getDate(cursor, "modified_time");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", localId);
        RowValues.putLong(values, "remote_id", remoteId);
        RowValues.putLong(values, "local_form_id", formId);
        RowValues.putLong(values, "field_id", fieldId);
        RowValues.putLong(values, "field_spec_id", fieldSpecId);
        RowValues.putString(values, "field_name", fieldName);
        RowValues.putLong(values, "section_spec_id", sectionSpecId);
        RowValues.putInteger(values, "instance_id", instanceId);
        RowValues.putLong(values, "media_id", mediaId);
        RowValues.putLong(values, "local_media_id", localMediaId);
        RowValues.putString(values, "local_media_path", localPath);
        RowValues.putString(values, "remote_url", remoteUrl);
        RowValues.putString(values, "mime_type", mimeType);
        RowValues.putString(values, "file_name", fileName);
        RowValues.putString(values, "caption", caption);
        RowValues.putLong(values, "file_size", fileSize);
        RowValues.putString(values, "orientation", orientation);
        RowValues.putLong(values, "capture_time", captureTime);
        RowValues.putBoolean(values, "captured", captured);
        RowValues.putBoolean(values, "media_flag", mediaFlag);
        RowValues.putBoolean(values, "uploaded", uploaded);
        RowValues.putInteger(values, "sync_status", syncStatus);
        RowValues.putBoolean(values, "dirty", dirty);
        RowValues.putBoolean(values, "download_requested", downloadRequested);
        RowValues.putDate(values, "created_time", createdTime);
        RowValues.putDate(values, "modified_time", modifiedTime);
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

    /** Whether the download waits in the download queue. */
    public Boolean getDownloadQueued() {
        return downloadQueued;
    }

    public void setDownloadQueued(Boolean downloadQueued) {
        this.downloadQueued = downloadQueued;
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
