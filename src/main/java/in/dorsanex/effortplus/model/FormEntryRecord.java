/*
 * Collects one location capture in memory and moves it to and from the locations table. Callers
 * fill it through the setters as each provider reports, toContentValues writes it, and load reads
 * a row back by column name. Each provider keeps its own latitude, longitude, accuracy and time
 * fields beside the record's own fix, and getLocation and getLocationCaptured read those groups in
 * the order gps, network, fused, own. Pending flags stay apart from the fixes: no setter here
 * clears a flag when its fix arrives.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a location record (table locations): where the device was when something happened,
 * and for what (purpose: 8 a customer visit on a route, 50 sign-in, 60 sign-out; and the form, work,
 * work record or action status it belongs to). It holds the fix of each provider (gps, network,
 * fused) as it comes in; a provider still awaited is pending, and a record whose fix is final is
 * finalized. It also keeps the cell, network and device state at capture time.
 */
public class FormEntryRecord implements Serializable {

    /**
     * The local table's _id, written under that column by toContentValues; the server's id is kept
     * apart in remoteId and remote_id.
     */
    private Long localId;
    private Long remoteId;
    private Long forId;
    private Integer purpose;
    private Long localFormId;
    private Long localWorkId;
    private Long workRecordId;
    private Long actionStatusId;
    private Integer status;
    private Integer uploadStatus;
    private Integer entryType;
    private Boolean draft;
    private String remark;
    private String provider;
    /**
     * The record's own fix, apart from the three provider groups below. getLocation falls back to
     * it only when no provider group has both coordinates, and labels it with provider, or
     * "unknown" when that is null.
     */
    private Double latitude;
    private Double longitude;
    private Double accuracy;
    private Double altitude;
    private Double speed;
    private Double bearing;
    private Date fixTime;
    /**
     * A gps fix counts as present when gpsLatitude and gpsLongitude are both set; accuracy and
     * time may still be null and a Location is built anyway.
     */
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Double gpsAccuracy;
    private Date gpsFixTime;
    /**
     * Null reads as not pending through isGpsPending; this flag is independent of whether gps
     * coordinates are set.
     */
    private Boolean gpsPending;
    private Double networkLatitude;
    private Double networkLongitude;
    private Double networkAccuracy;
    private Date networkFixTime;
    private Boolean networkPending;
    private Double fusedLatitude;
    private Double fusedLongitude;
    private Double fusedAccuracy;
    private Date fusedFixTime;
    private Boolean fusedPending;
    /**
     * These three are set only through setters or load; no method here derives them from the
     * pending flags or the fixes, so the caller keeps them consistent.
     */
    private Boolean capturePending;
    private Boolean finalizable;
    private Boolean locationFinalized;
    private Integer cellId;
    private Integer cellLac;
    private Integer cellPsc;
    private Integer mcc;
    private Integer mnc;
    private Integer signalLevel;
    private String networkTypeName;
    private Integer connectivityStatus;
    private Boolean freshFix;
    private Integer carrierSignalStrength;
    private Integer batteryLevel;
    private Boolean mockLocation;
    private String deviceId;
    private String deviceModel;
    private Integer airplaneMode;
    private Boolean enabled;
    private Boolean gpsEnabled;
    private Boolean networkEnabled;
    private Boolean locationEnabled;
    private String formName;
    private String formData;
    private Boolean dirty;
    /**
     * Read back through DateUtils2.parseDateTime like every date column, so load and
     * toContentValues must agree on the text form of the date.
     */
    private Date createdTime;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        // Columns are looked up by name, not position, so the cursor may hold any subset in any
        // order; getColumnIndex gives -1 for a missing column, which the index < 0 test turns into
        // null.
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("for_id");
        this.forId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("purpose");
        this.purpose = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("local_form_id");
        this.localFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_work_id");
        this.localWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_record_id");
        this.workRecordId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_status_id");
        this.actionStatusId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("upload_status");
        this.uploadStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("entry_type");
        this.entryType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("draft");
        // Boolean.valueOf is true only for the text "true" in any case, so a stored "1" or "yes"
        // reads as false. NULL stays null, so three states survive: true, false and unset.
        this.draft = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("remark");
        this.remark = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("provider");
        this.provider = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("latitude");
        this.latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        this.longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("accuracy");
        this.accuracy = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("altitude");
        this.altitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("speed");
        this.speed = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("bearing");
        this.bearing = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("fix_time");
        // A non-NULL column is always handed to DateUtils2.parseDateTime, so what an unreadable
        // value becomes is decided by that parser, not by a check here.
        this.fixTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("gps_latitude");
        this.gpsLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("gps_longitude");
        this.gpsLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("gps_accuracy");
        this.gpsAccuracy = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("gps_fix_time");
        this.gpsFixTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("gps_pending");
        this.gpsPending = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("network_latitude");
        this.networkLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("network_longitude");
        this.networkLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("network_accuracy");
        this.networkAccuracy = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("network_fix_time");
        this.networkFixTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("network_pending");
        this.networkPending = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("fused_latitude");
        this.fusedLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("fused_longitude");
        this.fusedLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("fused_accuracy");
        this.fusedAccuracy = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("fused_fix_time");
        this.fusedFixTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("fused_pending");
        this.fusedPending = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("capture_pending");
        this.capturePending = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("finalizable");
        this.finalizable = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_finalized");
        this.locationFinalized = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        // Cell and network values are kept as nullable Integers, so a device that reported none
        // round-trips as null rather than 0.
        index = cursor.getColumnIndex("cell_id");
        this.cellId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("cell_lac");
        this.cellLac = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("cell_psc");
        this.cellPsc = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("mcc");
        this.mcc = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("mnc");
        this.mnc = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("signal_level");
        this.signalLevel = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("network_type_name");
        this.networkTypeName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("connectivity_status");
        this.connectivityStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("fresh_fix");
        this.freshFix = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("carrier_signal_strength");
        this.carrierSignalStrength = index < 0 || cursor.isNull(index) ? null
                : cursor.getInt(index);
        index = cursor.getColumnIndex("battery_level");
        this.batteryLevel = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("mock_location");
        this.mockLocation = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("device_id");
        this.deviceId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("device_model");
        this.deviceModel = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("airplane_mode");
        this.airplaneMode = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("enabled");
        this.enabled = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("gps_enabled");
        this.gpsEnabled = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("network_enabled");
        this.networkEnabled = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_enabled");
        this.locationEnabled = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("form_name");
        this.formName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_data");
        this.formData = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("created_time");
        this.createdTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A passed ContentValues is filled in place and returned, so a caller can pre-set columns
        // or override some after this call.
        if (values == null) {
            values = new ContentValues();
        }
        // _id is written from localId like any other field, so when localId is set, the values
        // built here carry the row's key.
        AppUtils.putLong(values, "_id", this.localId);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putLong(values, "for_id", this.forId);
        AppUtils.putInteger(values, "purpose", this.purpose);
        AppUtils.putLong(values, "local_form_id", this.localFormId);
        AppUtils.putLong(values, "local_work_id", this.localWorkId);
        AppUtils.putLong(values, "work_record_id", this.workRecordId);
        AppUtils.putLong(values, "action_status_id", this.actionStatusId);
        AppUtils.putInteger(values, "status", this.status);
        AppUtils.putInteger(values, "upload_status", this.uploadStatus);
        AppUtils.putInteger(values, "entry_type", this.entryType);
        AppUtils.putBoolean(values, "draft", this.draft);
        AppUtils.putString(values, "remark", this.remark);
        AppUtils.putString(values, "provider", this.provider);
        AppUtils.putDouble(values, "latitude", this.latitude);
        AppUtils.putDouble(values, "longitude", this.longitude);
        AppUtils.putDouble(values, "accuracy", this.accuracy);
        AppUtils.putDouble(values, "altitude", this.altitude);
        AppUtils.putDouble(values, "speed", this.speed);
        AppUtils.putDouble(values, "bearing", this.bearing);
        AppUtils.putDate(values, "fix_time", this.fixTime);
        AppUtils.putDouble(values, "gps_latitude", this.gpsLatitude);
        AppUtils.putDouble(values, "gps_longitude", this.gpsLongitude);
        AppUtils.putDouble(values, "gps_accuracy", this.gpsAccuracy);
        AppUtils.putDate(values, "gps_fix_time", this.gpsFixTime);
        AppUtils.putBoolean(values, "gps_pending", this.gpsPending);
        AppUtils.putDouble(values, "network_latitude", this.networkLatitude);
        AppUtils.putDouble(values, "network_longitude", this.networkLongitude);
        AppUtils.putDouble(values, "network_accuracy", this.networkAccuracy);
        AppUtils.putDate(values, "network_fix_time", this.networkFixTime);
        AppUtils.putBoolean(values, "network_pending", this.networkPending);
        AppUtils.putDouble(values, "fused_latitude", this.fusedLatitude);
        AppUtils.putDouble(values, "fused_longitude", this.fusedLongitude);
        AppUtils.putDouble(values, "fused_accuracy", this.fusedAccuracy);
        AppUtils.putDate(values, "fused_fix_time", this.fusedFixTime);
        AppUtils.putBoolean(values, "fused_pending", this.fusedPending);
        AppUtils.putBoolean(values, "capture_pending", this.capturePending);
        AppUtils.putBoolean(values, "finalizable", this.finalizable);
        AppUtils.putBoolean(values, "location_finalized", this.locationFinalized);
        AppUtils.putInteger(values, "cell_id", this.cellId);
        AppUtils.putInteger(values, "cell_lac", this.cellLac);
        AppUtils.putInteger(values, "cell_psc", this.cellPsc);
        AppUtils.putInteger(values, "mcc", this.mcc);
        AppUtils.putInteger(values, "mnc", this.mnc);
        AppUtils.putInteger(values, "signal_level", this.signalLevel);
        AppUtils.putString(values, "network_type_name", this.networkTypeName);
        AppUtils.putInteger(values, "connectivity_status", this.connectivityStatus);
        AppUtils.putBoolean(values, "fresh_fix", this.freshFix);
        AppUtils.putInteger(values, "carrier_signal_strength", this.carrierSignalStrength);
        AppUtils.putInteger(values, "battery_level", this.batteryLevel);
        AppUtils.putBoolean(values, "mock_location", this.mockLocation);
        AppUtils.putString(values, "device_id", this.deviceId);
        AppUtils.putString(values, "device_model", this.deviceModel);
        AppUtils.putInteger(values, "airplane_mode", this.airplaneMode);
        AppUtils.putBoolean(values, "enabled", this.enabled);
        AppUtils.putBoolean(values, "gps_enabled", this.gpsEnabled);
        AppUtils.putBoolean(values, "network_enabled", this.networkEnabled);
        AppUtils.putBoolean(values, "location_enabled", this.locationEnabled);
        AppUtils.putString(values, "form_name", this.formName);
        AppUtils.putString(values, "form_data", this.formData);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        AppUtils.putDate(values, "created_time", this.createdTime);
        return values;
    }

    /**
     * Whether the fix is missing: no location, or one at 0, 0.
     */
    public static boolean isLocationMissing(Location location) {
        // The test is exact on both coordinates: lat 0, lng 0 counts as missing, while lat 0, lng
        // 77.5 or lat 0.0001, lng 0 does not.
        return location == null || (location.getLatitude() == 0 && location.getLongitude() == 0);
    }

    /**
     * Only the two coordinates decide; a gps fix without accuracy or time still counts.
     */
    public boolean hasGpsFix() {
        return gpsLatitude != null && gpsLongitude != null;
    }

    public boolean hasNetworkFix() {
        return networkLatitude != null && networkLongitude != null;
    }

    public boolean hasFusedFix() {
        return fusedLatitude != null && fusedLongitude != null;
    }

    /**
     * Null and false both give false, so a record that was never flagged reads as not pending.
     */
    public boolean isGpsPending() {
        return gpsPending != null && gpsPending;
    }

    public boolean isNetworkPending() {
        return networkPending != null && networkPending;
    }

    public boolean isFusedPending() {
        return fusedPending != null && fusedPending;
    }

    /**
     * Whether any provider's fix (or the record's own location) is in.
     */
    public Boolean getLocationCaptured() {
        // Autoboxed from a boolean, so never null. E.g. only networkLatitude and networkLongitude
        // set gives true; gpsLatitude alone with nothing else set gives false, because each pair
        // needs both coordinates.
        return hasGpsFix() || hasNetworkFix() || hasFusedFix() || (latitude != null && longitude != null);
    }

    /**
     * Callers pass only coordinate pairs already checked non-null, since a null would fail on
     * unboxing in setLatitude or setLongitude. Accuracy is narrowed to float; without it the
     * Location reports no accuracy, and without a fix time its time stays 0.
     */
    private static Location toLocation(String provider, Double latitude, Double longitude, Double accuracy,
            Date fixTime) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) {
            location.setAccuracy(accuracy.floatValue());
        }
        if (fixTime != null) {
            location.setTime(fixTime.getTime());
        }
        return location;
    }

    /**
     * The best fix in: gps, else network, else fused, else the record's own location; null when
     * none is in.
     */
    public Location getLocation() {
        // Order is by provider, not by quality: a gps fix at 40 m wins over a network fix at 10 m.
        // Pending flags are not consulted, so a fix still flagged pending is returned.
        if (hasGpsFix()) {
            return toLocation("gps", gpsLatitude, gpsLongitude, gpsAccuracy, gpsFixTime);
        }
        if (hasNetworkFix()) {
            return toLocation("network", networkLatitude, networkLongitude, networkAccuracy, networkFixTime);
        }
        if (hasFusedFix()) {
            return toLocation("fused", fusedLatitude, fusedLongitude, fusedAccuracy, fusedFixTime);
        }
        if (latitude != null && longitude != null) {
            // The own fix keeps its stored provider name; only a null provider becomes "unknown".
            return toLocation(provider == null ? "unknown" : provider, latitude, longitude, accuracy, fixTime);
        }
        return null;
    }

    /**
     * The fix of the provider that is neither gps nor network (fused), sent as "unknown".
     */
    public Double getUnknownLat() {
        // No fallback: when fusedLatitude is unset these getters return null even if gps, network
        // or the own fix is set, and getLocation labels this same fix "fused".
        return fusedLatitude;
    }

    public Double getUnknownLng() {
        return fusedLongitude;
    }

    /**
     * Null when the fused fix came without accuracy; a caller cannot tell that apart from no fused
     * fix by this value alone.
     */
    public Double getUnknownAccuracy() {
        return fusedAccuracy;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Written to _id by toContentValues; set it after the row is inserted so later writes target
     * that row.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Integer getPurpose() {
        return purpose;
    }

    /**
     * Purpose is stored as given; no check here limits it to the codes the class describes.
     */
    public void setPurpose(Integer purpose) {
        this.purpose = purpose;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setWorkRecordId(Long workRecordId) {
        this.workRecordId = workRecordId;
    }

    public void setActionStatusId(Long actionStatusId) {
        this.actionStatusId = actionStatusId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUploadStatus(Integer uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setEntryType(Integer entryType) {
        this.entryType = entryType;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Changes only the flag; the gps coordinates stay as they are, and clearing the flag does not
     * clear them.
     */
    public void setGpsPending(Boolean gpsPending) {
        this.gpsPending = gpsPending;
    }

    public void setNetworkPending(Boolean networkPending) {
        this.networkPending = networkPending;
    }

    public void setFusedPending(Boolean fusedPending) {
        this.fusedPending = fusedPending;
    }

    /**
     * Written to capture_pending as is; nothing here reads it to decide which fix getLocation
     * returns.
     */
    public void setCapturePending(Boolean capturePending) {
        this.capturePending = capturePending;
    }

    /**
     * Stored as given; this class never computes it from the pending flags, so whoever finishes a
     * capture decides it.
     */
    public void setFinalizable(Boolean finalizable) {
        this.finalizable = finalizable;
    }

    public void setCellId(Integer cellId) {
        this.cellId = cellId;
    }

    public void setCellLac(Integer cellLac) {
        this.cellLac = cellLac;
    }

    public void setCellPsc(Integer cellPsc) {
        this.cellPsc = cellPsc;
    }

    public void setMcc(Integer mcc) {
        this.mcc = mcc;
    }

    public void setMnc(Integer mnc) {
        this.mnc = mnc;
    }

    public void setSignalLevel(Integer signalLevel) {
        this.signalLevel = signalLevel;
    }

    public void setNetworkTypeName(String networkTypeName) {
        this.networkTypeName = networkTypeName;
    }

    public Integer getConnectivityStatus() {
        return connectivityStatus;
    }

    public Boolean getFreshFix() {
        return freshFix;
    }

    public Integer getCarrierSignalStrength() {
        return carrierSignalStrength;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public Boolean getMockLocation() {
        return mockLocation;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Integer getAirplaneMode() {
        return airplaneMode;
    }

    /**
     * Kept as an Integer, not a flag, unlike the provider enabled flags below.
     */
    public void setAirplaneMode(Integer airplaneMode) {
        this.airplaneMode = airplaneMode;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setNetworkEnabled(Boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public void setLocationEnabled(Boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Stored as text in form_data as given; this class neither parses nor checks it.
     */
    public void setFormData(String formData) {
        this.formData = formData;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setForId(Long forId) {
        this.forId = forId;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Sets the own fix; getLocation uses it only after gps, network and fused are all absent, yet
     * together with setLongitude it alone makes getLocationCaptured true.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public void setBearing(Double bearing) {
        this.bearing = bearing;
    }

    /**
     * Part of the own fix; getLocation copies its millisecond value into the Location only when
     * the own coordinates are both set and no provider fix exists.
     */
    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    /**
     * One coordinate alone does not make hasGpsFix true; gpsLongitude must be set too, and from
     * then on getLocation prefers gps over every other group.
     */
    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setGpsAccuracy(Double gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    /**
     * Copied into the gps Location's time in milliseconds; when left null that Location's time
     * stays 0.
     */
    public void setGpsFixTime(Date gpsFixTime) {
        this.gpsFixTime = gpsFixTime;
    }

    /**
     * Used by getLocation only when no full gps pair is set, and together with networkLongitude
     * enough on its own for getLocationCaptured.
     */
    public void setNetworkLatitude(Double networkLatitude) {
        this.networkLatitude = networkLatitude;
    }

    public void setNetworkLongitude(Double networkLongitude) {
        this.networkLongitude = networkLongitude;
    }

    public void setNetworkAccuracy(Double networkAccuracy) {
        this.networkAccuracy = networkAccuracy;
    }

    public void setNetworkFixTime(Date networkFixTime) {
        this.networkFixTime = networkFixTime;
    }

    /**
     * The fused pair is read both by getLocation, third after gps and network, and directly by the
     * getUnknown getters.
     */
    public void setFusedLatitude(Double fusedLatitude) {
        this.fusedLatitude = fusedLatitude;
    }

    public void setFusedLongitude(Double fusedLongitude) {
        this.fusedLongitude = fusedLongitude;
    }

    public void setFusedAccuracy(Double fusedAccuracy) {
        this.fusedAccuracy = fusedAccuracy;
    }

    public void setFusedFixTime(Date fusedFixTime) {
        this.fusedFixTime = fusedFixTime;
    }

    /**
     * The only setter for this column; load also fills it from location_finalized, and no other
     * method here changes it.
     */
    public void setLocationFinalized(Boolean locationFinalized) {
        this.locationFinalized = locationFinalized;
    }

    /**
     * Written to the dirty column and read back through Boolean.valueOf, so only the text "true"
     * restores it as true.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Written under created_time and parsed back by DateUtils2.parseDateTime on load, so the round
     * trip relies on that parser reading the text AppUtils.putDate writes.
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
}
