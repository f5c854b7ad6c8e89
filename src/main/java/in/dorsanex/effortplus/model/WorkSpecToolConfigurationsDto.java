/*
 * Holds one tool configuration of a work spec: which mobile app tool, its group and display order,
 * several flags, an optional media item and the local path the media was downloaded to. fromJson
 * builds it from server JSON and looks up the stored copy of the same configuration in
 * WorkSpecToolConfigurationStore, so that a downloaded media path survives a refresh.
 * toContentValues and fromCursor move it to and from a database row. Because fromJson consults the
 * store, each call needs a Context from which the store can be obtained, and each call reads local
 * storage.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.data.WorkSpecToolConfigurationStore;

public class WorkSpecToolConfigurationsDto implements Serializable
{
	/**
	 * fromJson sets this to the same value as workSpecToolConfigId, so a row built from JSON uses
	 * the server's config id as its _id.
	 */
	private Long localId;
	private Long workSpecToolConfigId;
	private Long workSpecId;
	private Long mobileAppToolId;
	private Long workSpecToolGroupId;
	private Long displayOrder;
	/**
	 * Both time fields stay as raw text, from JSON and from the database, and are never parsed in
	 * either direction.
	 */
	private String createdTime;
	private String modifiedTime;
	private Boolean async;
	private Boolean deleted;
    private Boolean allowReInitiateOnSuccess;	

	private Boolean mandatory;
	private Long mediaId;
	/**
	 * Not part of the server payload. It is only carried over from the stored row or set through
	 * setLocalMediaPath.
	 */
	private String localMediaPath;
	/**
	 * Never read from JSON, so an object built by fromJson holds null here. Only fromCursor sets
	 * it.
	 */
	private Boolean downloadInitiated;
	private Long userId;
	


	public static WorkSpecToolConfigurationsDto fromJson(JSONObject jObj, Context ctx)
	{
        WorkSpecToolConfigurationStore actionSpecHelper = WorkSpecToolConfigurationStore.getInstance(ctx);
		WorkSpecToolConfigurationsDto workSpecToolConfigurationsDto = new WorkSpecToolConfigurationsDto();

		// Chained assignment: localId and workSpecToolConfigId both receive the single value read
		// from workSpecToolConfigId.
		workSpecToolConfigurationsDto.localId = workSpecToolConfigurationsDto.workSpecToolConfigId = AppUtils.getJsonLong(jObj, "workSpecToolConfigId");
		workSpecToolConfigurationsDto.workSpecId = AppUtils.getJsonLong(jObj, "workSpecId");
		workSpecToolConfigurationsDto.mobileAppToolId = AppUtils.getJsonLong(jObj, "mobileAppToolId");
		workSpecToolConfigurationsDto.workSpecToolGroupId = AppUtils.getJsonLong(jObj, "workSpecToolGroupId");
		workSpecToolConfigurationsDto.displayOrder = AppUtils.getJsonLong(jObj, "displayOrder");

		workSpecToolConfigurationsDto.createdTime = AppUtils.getJsonString(jObj, "createdTime");
		workSpecToolConfigurationsDto.modifiedTime = AppUtils.getJsonString(jObj, "modifiedTime");

		workSpecToolConfigurationsDto.async = AppUtils.getJsonBoolean(jObj, "async");
		workSpecToolConfigurationsDto.deleted = AppUtils.getJsonBoolean(jObj, "deleted");
		workSpecToolConfigurationsDto.allowReInitiateOnSuccess = AppUtils.getJsonBoolean(jObj, "allowReInitiateOnSuccess");
		workSpecToolConfigurationsDto.mandatory = AppUtils.getJsonBoolean(jObj, "mandatory");
		workSpecToolConfigurationsDto.mediaId = AppUtils.getJsonLong(jObj, "mediaId");
		workSpecToolConfigurationsDto.userId = AppUtils.getJsonLong(jObj, "userId");

        // Keep the already downloaded media path when the media has not changed
        WorkSpecToolConfigurationsDto existingWorkSpecToolConfig = actionSpecHelper.getWorkSpecToolConfig(workSpecToolConfigurationsDto.workSpecToolConfigId);
        // When there is no stored row, or its mediaId differs, localMediaPath stays null and no
        // downloaded file is linked to the new media. For example, a stored mediaId of 7 and an
        // incoming 7 keep the path, while an incoming 8 drops it.
        if (existingWorkSpecToolConfig != null) {
            if (AppUtils.areEqual(existingWorkSpecToolConfig.getMediaId(), workSpecToolConfigurationsDto.mediaId)) {
                workSpecToolConfigurationsDto.setLocalMediaPath(existingWorkSpecToolConfig.getLocalMediaPath());
            }
        }
		return workSpecToolConfigurationsDto;
	}

    public Boolean getAllowReInitiateOnSuccess() {
        return allowReInitiateOnSuccess;
    }

    public Boolean getAsync() {
		return async;
	}

	/**
	 * Writes every field, including the locally owned localMediaPath and downloadInitiated, and
	 * puts _id only when localId is set. An object fresh from fromJson therefore passes null for
	 * download_initiated to AppUtils.putBoolean.
	 */
	public ContentValues toContentValues(ContentValues values)
	{
		if(values == null)
		{
			values = new ContentValues();
		}
		if (this.localId != null)
		{
			values.put("_id", this.localId);
		}
		AppUtils.putLong(values, "work_spec_tool_config_id", this.workSpecToolConfigId);
		AppUtils.putLong(values, "work_spec_id", this.workSpecId);
		AppUtils.putLong(values, "mobile_app_tool_id", this.mobileAppToolId);
		AppUtils.putLong(values, "work_spec_tool_group_id", this.workSpecToolGroupId);
        AppUtils.putLong(values, "display_order", this.displayOrder);
		AppUtils.putString(values, "created_time", this.createdTime);
		AppUtils.putString(values, "modified_time", this.modifiedTime);
		AppUtils.putBoolean(values, "async", this.async);
        AppUtils.putBoolean(values, "deleted", this.deleted);
        AppUtils.putBoolean(values, "allow_reinitiate_on_success", this.allowReInitiateOnSuccess);       
		AppUtils.putBoolean(values, "mandatory", this.mandatory);
		AppUtils.putLong(values, "media_id", this.mediaId);
		AppUtils.putString(values, "local_media_path", this.localMediaPath);
		AppUtils.putBoolean(values, "download_initiated", this.downloadInitiated);      
		AppUtils.putLong(values, "user_id", this.userId);
		return values;
	}

	public Long getLocalId()
	{
		return localId;
	}

	public String getLocalMediaPath() {
		return localMediaPath;
	}

	public Long getMediaId() {
		return mediaId;
	}

	public Long getMobileAppToolId() {
		return mobileAppToolId;
	}

	public Long getWorkSpecToolConfigId() {
		return workSpecToolConfigId;
	}

	/**
	 * The employee the tool is configured for (such as the trainer who runs it).
	 */
	public Long getUserId() {
		return userId;
	}

	public Long getWorkSpecToolGroupId() {
		return workSpecToolGroupId;
	}

	/**
	 * Reads by fixed column index, 0 to 15, in the same order as the fields are declared. The
	 * query projection must list the columns in exactly this order.
	 */
	public void fromCursor(final Cursor cursor)
	{
		this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
		this.workSpecToolConfigId = cursor.isNull(1) ? null : cursor.getLong(1);
		this.workSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
		this.mobileAppToolId = cursor.isNull(3) ? null : cursor.getLong(3);
		this.workSpecToolGroupId = cursor.isNull(4) ? null : cursor.getLong(4);
		this.displayOrder = cursor.isNull(5) ? null : cursor.getLong(5);

		this.createdTime = cursor.getString(6);
		this.modifiedTime = cursor.getString(7);

		// parseBoolean gives true only for the text "true", in any letter case, so text such as 1
		// reads as false. Unlike SectionSpec, SQL NULL stays null here instead of becoming false.
		this.async = cursor.isNull(8) ? null : Boolean.parseBoolean(cursor.getString(8));
		this.deleted = cursor.isNull(9) ? null : Boolean.parseBoolean(cursor.getString(9));
		this.allowReInitiateOnSuccess = cursor.isNull(10) ? null : Boolean.parseBoolean(cursor.getString(10));
		this.mandatory = cursor.isNull(11) ? null : Boolean.parseBoolean(cursor.getString(11));		
		this.mediaId = cursor.isNull(12) ? null : cursor.getLong(12);
		this.localMediaPath = cursor.isNull(13) ? null : cursor.getString(13);
		this.downloadInitiated = cursor.isNull(14) ? null : Boolean.parseBoolean(cursor.getString(14));
		this.userId = cursor.isNull(15) ? null : cursor.getLong(15);
	}

	public void setLocalMediaPath(String localMediaPath) {
		this.localMediaPath = localMediaPath;
	}

	@Override
	public String toString() {
		return "WorkSpecToolConfigurationsDto{" +
				"id=" + localId +
				", workSpecToolConfigId=" + workSpecToolConfigId +
				", workSpecId=" + workSpecId +
				", mobileAppToolId=" + mobileAppToolId +
				", workSpecToolGroupId=" + workSpecToolGroupId +
				", displayOrder=" + displayOrder +
				", createdTime='" + createdTime + '\'' +
				", modifiedTime='" + modifiedTime + '\'' +
				", async=" + async +
				", deleted=" + deleted +
				", mandatory=" + mandatory +
                ", allowReInitiateOnSuccess=" + allowReInitiateOnSuccess +
				", mediaId=" + mediaId +
				", localMediaPath=" + localMediaPath +
				", downloadInitiated=" + downloadInitiated +
				'}';
	}
}
