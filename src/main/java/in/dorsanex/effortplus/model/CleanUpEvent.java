/*
 * Carries one clean-up record (a named event's local and remote ids, a deletion time and a
 * comment) between three forms. fromJson and toJson map it to and from server JSON,
 * toContentValues turns it into a database row, and fromCursor reads a query row back. fromCursor
 * reads positions in the same order toContentValues writes its keys, so the two must change
 * together. The object is mutable and shares no state; callers fill it through a reader or the
 * setters, then write it out.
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

public class CleanUpEvent implements Serializable {

    private Long localId;
    private Long remoteId;
    private String eventName;
    private Long eventLocalId;
    private Long eventRemoteId;
    private Date deletedAt;
    private String comment;

    /**
     * Returns null for a null object instead of throwing. Otherwise each field comes from its JSON
     * key, with the server's id going to remoteId and clientSideId to localId.
     */
    public static CleanUpEvent fromJson(JSONObject jObj, Context ctx) {
        if (jObj == null) {
            return null;
        }

        CleanUpEvent cleanUpEvent = new CleanUpEvent();

        cleanUpEvent.localId = AppUtils.getJsonLong(jObj, "clientSideId");
        cleanUpEvent.remoteId = AppUtils.getJsonLong(jObj, "id");
        cleanUpEvent.eventName = AppUtils.getJsonString(jObj, "eventName");
        cleanUpEvent.eventLocalId = AppUtils.getJsonLong(jObj, "eventClientSideId");
        // isNull is true both for a missing key and for an explicit JSON null, so in either case
        // eventRemoteId keeps its default null instead of being read.
        if (!jObj.isNull("eventRemoteId")) {
            cleanUpEvent.eventRemoteId = AppUtils.getJsonLong(jObj, "eventRemoteId");
        }
        cleanUpEvent.deletedAt = AppUtils.getJsonDate(jObj, "deletedAt");
        cleanUpEvent.comment = AppUtils.getJsonString(jObj, "comment");

        return cleanUpEvent;

    }

    /**
     * Fills the ContentValues passed in, or a new one when null is passed, so a caller can reuse
     * one instance across rows.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The _id key is added only when localId is set, so a record without a local id produces
        // values with no _id entry.
        if (this.localId != null) {
            values.put("_id", this.localId);
        }
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putString(values, "event_name", this.eventName);
        AppUtils.putLong(values, "event_local_id", this.eventLocalId);
        AppUtils.putLong(values, "event_remote_id", this.eventRemoteId);
        AppUtils.putDate(values, "deleted_at", this.deletedAt);
        AppUtils.putString(values, "comment", this.comment);

        return values;
    }

    /**
     * Builds the upload form, and remoteId is never written into it. A JSONException from any put
     * makes the whole method return null rather than a partly filled object.
     */
    public JSONObject toJson(Context ctx) {

        JSONObject jObj = new JSONObject();
        try {
            if (remoteId == null) {
                jObj.put("clientSideId", localId);
            }
            AppUtils.putJsonString(jObj, "eventName", eventName);
            AppUtils.putJsonLong(jObj, "eventClientSideId", eventLocalId);
            AppUtils.putJsonLong(jObj, "eventRemoteId", eventRemoteId);
            AppUtils.putJsonLong(jObj, "clientSideId", localId);
            AppUtils.putJsonDate(jObj, "deletedAt", deletedAt);
            AppUtils.putJsonString(jObj, "comment", comment);
        } catch (JSONException e) {
            return null;
        }
        return jObj;
    }


    public Long getLocalId() {
        return localId;
    }

    /**
     * Reads columns by position, in the order toContentValues writes its keys: _id at 0, remote_id
     * at 1, event_name at 2, event_local_id at 3, event_remote_id at 4, deleted_at at 5 and
     * comment at 6. The query projection must list them in exactly that order.
     */
    public void fromCursor(final Cursor cursor) {
        this.localId = cursor.isNull(0) ? null : cursor.getLong(0);
        this.remoteId = cursor.isNull(1) ? null : cursor.getLong(1);
        this.eventName = cursor.isNull(2) ? null : cursor.getString(2);
        this.eventLocalId = cursor.isNull(3) ? null : cursor.getLong(3);
        this.eventRemoteId = cursor.isNull(4) ? null : cursor.getLong(4);
        // deleted_at is read back as text. The format AppUtils.putDate writes must be one
        // DateUtils2.parseDateTime accepts.
        this.deletedAt = cursor.isNull(5) ? null : DateUtils2.parseDateTime(cursor.getString(5));
        this.comment = cursor.isNull(6) ? null : cursor.getString(6);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setEventLocalId(Long eventLocalId) {
        this.eventLocalId = eventLocalId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventRemoteId(Long eventRemoteId) {
        this.eventRemoteId = eventRemoteId;
    }

    @Override
    public String toString() {
        return "CleanUpEvent{" +
                "localId=" + localId +
                ", remoteId=" + remoteId +
                ", eventName=" + eventName +
                ", eventLocalId=" + eventLocalId +
                ", eventRemoteId=" + eventRemoteId +
                ", deletedAt=" + deletedAt +
                ", comment = " + comment +
                '}';
    }
}
