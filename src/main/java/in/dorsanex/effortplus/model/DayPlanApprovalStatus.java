/*
 * Models the approval state of a day plan: a numeric status and message, who submitted it and
 * when, who changed the status and when, remarks and client-side identifiers. fromJson and toJson
 * map it one to one onto the server's JSON keys. toContentValues writes it as a database row, and
 * fromCursor reads such a row back by fixed column positions. The local row key, localId, enters
 * only through fromCursor; neither JSON direction nor toContentValues touches it, so an object
 * built from JSON has a null localId.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

public class DayPlanApprovalStatus implements Serializable {
	/**
	 * Set only by fromCursor, from column 0. No JSON key or ContentValues key carries it.
	 */
	private Long localId;
	/**
	 * The server's id. It is stored in the column named id rather than _id, and it is read from
	 * and sent under the JSON key id.
	 */
	private Long remoteId;
	private Long dayPlanId;
	private Integer status;
	private String statusMessage;
	private Long submittedBy;
	private Date submittedTime;
	private Long statusChangedBy;
	private Date statusChangedTime;
	private Date createdTime;
	private Date modifiedTime;
	private String remarks;
	/**
	 * clientSideId, clientCode and clientModifiedTime pass through JSON and the database under
	 * their own keys. They are kept apart from localId and never derived from it.
	 */
	private Long clientSideId;
	private String clientCode;
	private Date clientModifiedTime;

	/**
	 * Null input yields null. Every field except localId is copied from the JSON key of the same
	 * name, so localId stays null until the object is loaded again through fromCursor.
	 */
	public static DayPlanApprovalStatus fromJson(JSONObject jObj, Context ctx) {
		if (jObj == null) {
			return null;
		}
		DayPlanApprovalStatus dayPlanApprovalStatus = new DayPlanApprovalStatus();

		dayPlanApprovalStatus.remoteId = AppUtils.getJsonLong(jObj, "id");
		dayPlanApprovalStatus.dayPlanId = AppUtils.getJsonLong(jObj, "dayPlanId");
		dayPlanApprovalStatus.status = AppUtils.getJsonInteger(jObj, "status");
		dayPlanApprovalStatus.statusMessage = AppUtils.getJsonString(jObj, "statusMessage");
		dayPlanApprovalStatus.submittedBy = AppUtils.getJsonLong(jObj, "submittedBy");
		dayPlanApprovalStatus.submittedTime = AppUtils.getJsonDate(jObj, "submittedTime");
		dayPlanApprovalStatus.statusChangedBy = AppUtils.getJsonLong(jObj, "statusChangedBy");
		dayPlanApprovalStatus.statusChangedTime = AppUtils.getJsonDate(jObj, "statusChangedTime");
		dayPlanApprovalStatus.createdTime = AppUtils.getJsonDate(jObj, "createdTime");
		dayPlanApprovalStatus.modifiedTime = AppUtils.getJsonDate(jObj, "modifiedTime");
		dayPlanApprovalStatus.remarks = AppUtils.getJsonString(jObj, "remarks");
		dayPlanApprovalStatus.clientSideId = AppUtils.getJsonLong(jObj, "clientSideId");
		dayPlanApprovalStatus.clientCode = AppUtils.getJsonString(jObj, "clientCode");
		dayPlanApprovalStatus.clientModifiedTime = AppUtils.getJsonDate(jObj, "clientModifiedTime");

		return dayPlanApprovalStatus;

	}

	/**
	 * Writes every field except localId into the values passed in, creating them when null is
	 * passed. No _id key is put, so these values never name the local row themselves, and the
	 * caller's insert or update call decides which row they reach.
	 */
	public ContentValues toContentValues(ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		AppUtils.putLong(values, "id", this.remoteId);
		AppUtils.putLong(values, "day_plan_id", this.dayPlanId);
		AppUtils.putInteger(values, "status", this.status);
		AppUtils.putString(values, "status_message", this.statusMessage);
		AppUtils.putLong(values, "submitted_by", this.submittedBy);
		AppUtils.putDate(values, "submitted_time", this.submittedTime);
		AppUtils.putLong(values, "status_changed_by", this.statusChangedBy);
		AppUtils.putDate(values, "status_changed_time", this.statusChangedTime);
		AppUtils.putDate(values, "created_time", this.createdTime);
		AppUtils.putDate(values, "modified_time", this.modifiedTime);
		AppUtils.putString(values, "remarks", this.remarks);
		AppUtils.putLong(values, "client_side_id", this.clientSideId);
		AppUtils.putString(values, "client_code", this.clientCode);
		AppUtils.putDate(values, "client_modified_time", this.clientModifiedTime);

		return values;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public Long getDayPlanId() {
		return dayPlanId;
	}

	/**
	 * Writes the same keys fromJson reads. A fromJson of this output therefore restores every
	 * field except localId, as long as the AppUtils readers accept what the writers produce. Any
	 * JSONException returns null instead of a partial object.
	 */
	public JSONObject toJson(Context ctx) {

		JSONObject jObj = new JSONObject();
		try {
			Long dayPlanId = this.dayPlanId;
			AppUtils.putJsonLong(jObj, "id", this.remoteId);
			AppUtils.putJsonLong(jObj, "dayPlanId", dayPlanId);
			AppUtils.putJsonInteger(jObj, "status", this.status);
			AppUtils.putJsonString(jObj, "statusMessage", this.statusMessage);
			AppUtils.putJsonLong(jObj, "submittedBy", this.submittedBy);
			AppUtils.putJsonDate(jObj, "submittedTime", this.submittedTime);
			AppUtils.putJsonLong(jObj, "statusChangedBy", this.statusChangedBy);
			AppUtils.putJsonDate(jObj, "statusChangedTime", this.statusChangedTime);
			AppUtils.putJsonDate(jObj, "createdTime", this.createdTime);
			AppUtils.putJsonDate(jObj, "modifiedTime", this.modifiedTime);
			AppUtils.putJsonString(jObj, "remarks", this.remarks);
			AppUtils.putJsonLong(jObj, "clientSideId", this.clientSideId);
			AppUtils.putJsonString(jObj, "clientCode", this.clientCode);
			AppUtils.putJsonDate(jObj, "clientModifiedTime", this.clientModifiedTime);

		} catch (JSONException e) {
			return null;
		}
		return jObj;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public Integer getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Long getStatusChangedBy() {
		return statusChangedBy;
	}

	public Date getStatusChangedTime() {
		return statusChangedTime;
	}

	public Date getSubmittedTime() {
		return submittedTime;
	}

	/**
	 * Expects the projection to hold the local row key at 0 and the id column at 1. After those
	 * come day_plan_id through client_modified_time, in the order toContentValues writes them.
	 * That places the five dates at 6, 8, 9, 10 and 14 and the text columns at 4, 11 and 13.
	 */
	public void fromCursor(final Cursor cursor) {
		this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
		this.remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
		this.dayPlanId = cursor.isNull(2) ? null : cursor.getLong(2);
		// status is read with getInt, whereas the id and user columns use getLong. This matches
		// the Integer field and the putInteger call in toContentValues.
		this.status = cursor.isNull(3) ? null : cursor.getInt(3);
		this.statusMessage = cursor.isNull(4) ? null : cursor.getString(4);
		this.submittedBy = cursor.isNull(5) ? null : cursor.getLong(5);
		// All five dates are stored as text and parsed with DateUtils2.parseDateTime. They must be
		// written in a format it reads, or the round trip through the database changes them.
		this.submittedTime = cursor.isNull(6) ? null : DateUtils2.parseDateTime(cursor.getString(6));
		this.statusChangedBy = cursor.isNull(7) ? null : cursor.getLong(7);
		this.statusChangedTime = cursor.isNull(8) ? null : DateUtils2.parseDateTime(cursor.getString(8));
		this.createdTime = cursor.isNull(9) ? null : DateUtils2.parseDateTime(cursor.getString(9));
		this.modifiedTime = cursor.isNull(10) ? null : DateUtils2.parseDateTime(cursor.getString(10));
		this.remarks = cursor.isNull(11) ? null : cursor.getString(11);
		this.clientSideId = cursor.isNull(12) ? null : cursor.getLong(12);
		this.clientCode = cursor.isNull(13) ? null : cursor.getString(13);
		this.clientModifiedTime = cursor.isNull(14) ? null : DateUtils2.parseDateTime(cursor.getString(14));

	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public void setClientModifiedTime(Date clientModifiedTime) {
		this.clientModifiedTime = clientModifiedTime;
	}

	public void setClientSideId(Long clientSideId) {
		this.clientSideId = clientSideId;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setDayPlanId(Long dayPlanId) {
		this.dayPlanId = dayPlanId;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setStatusChangedBy(Long statusChangedBy) {
		this.statusChangedBy = statusChangedBy;
	}

	public void setStatusChangedTime(Date statusChangedTime) {
		this.statusChangedTime = statusChangedTime;
	}

	@Override
	public String toString() {
		return "DayPlanApprovalStatus{" +
				"localId=" + localId +
                "id=" + remoteId +
				", dayPlanId=" + dayPlanId +
				", status=" + status +
				", statusMessage='" + statusMessage + '\'' +
				", submittedBy=" + submittedBy +
				", submittedTime=" + submittedTime +
				", statusChangedBy=" + statusChangedBy +
				", statusChangedTime=" + statusChangedTime +
				", createdTime=" + createdTime +
				", modifiedTime=" + modifiedTime +
				", remarks='" + remarks + '\'' +
				", clientSideId=" + clientSideId +
				", clientCode='" + clientCode + '\'' +
				", clientModifiedTime=" + clientModifiedTime +
				'}';
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setSubmittedBy(Long submittedBy) {
		this.submittedBy = submittedBy;
	}

	public void setSubmittedTime(Date submittedTime) {
		this.submittedTime = submittedTime;
	}
}
