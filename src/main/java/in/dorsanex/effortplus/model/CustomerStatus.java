package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a customer's visit status on an assigned route (table customer_status): whether the
 * visit is done (status), when that changed, and whether the server has it yet. The route is
 * known locally (assignedRouteId, assigned_routes._id) and, for a status from the server, by the
 * route's server id ({@link #getRemoteId()}).
 */
public class CustomerStatus implements Serializable {
    private Long id;
    private Long statusRemoteId;
    private Long assignedRouteId;
    private Long remoteId;
    private Long customerId;
    private Boolean status;
    private Boolean dirty;
    private Date statusChangeTime;
    private Date localModificationTime;

    /**
     * Reads a row of customer_status by column name (EffortProvider.CustomerStatuses.ALL_COLUMNS).
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.statusRemoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_assigned_route_id");
        this.assignedRouteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_assigned_route_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("status_change_time");
        this.statusChangeTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_modification_time");
        this.localModificationTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "remote_id", statusRemoteId);
        AppUtils.putLong(values, "local_assigned_route_id", assignedRouteId);
        AppUtils.putLong(values, "remote_assigned_route_id", remoteId);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putBoolean(values, "status", status);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "status_change_time", statusChangeTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The server id of the status's assigned route.
     */
    public Long getRemoteId() {
        return remoteId;
    }

    public Long getAssignedRouteId() {
        return assignedRouteId;
    }

    public void setAssignedRouteId(Long assignedRouteId) {
        this.assignedRouteId = assignedRouteId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /** Whether the customer has been visited on the route. */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setStatusChangeTime(Date statusChangeTime) {
        this.statusChangeTime = statusChangeTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }
}
