/*
 * Holds one filled form as a row of the forms table and converts it between three shapes: the
 * server's JSON (fromJson), a database Cursor (populateFrom, which sends each column name through
 * readColumn), and ContentValues for an insert or update (toContentValues). Column names are the
 * link between the last two: each column toContentValues writes has a matching case in readColumn,
 * and _id is read by populateFrom itself. A record loaded from a partial projection keeps whatever
 * its other fields held before, so reading several cursors into one instance merges them. The two
 * transient fields travel with the object in memory but are never written by toContentValues.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Row model of a filled form (table forms): who filled and changed it, its sync and workflow
 * flags, and the server's and the device's creation and modification times. The values of its
 * fields are rows of form_fields (FieldValue2), read separately.
 *
 * <p>Flags are Booleans: a column that is NULL reads as false, and a flag never set on a new
 * record is null, which toContentValues leaves out of the row.
 */
public class FormRecord2 implements Serializable {

    /**
     * Local row key: _id in the forms table and clientFormId in the JSON. It is read by
     * populateFrom rather than readColumn, and toContentValues writes it back to _id.
     */
    private Long localId;
    /**
     * The server's id for the form: formId in the JSON and remote_id in the row.
     */
    private Long remoteId;
    /**
     * The spec the form was filled from, by id here and by its unique id string in the next field;
     * both are copied unchanged between the JSON, the cursor and the row.
     */
    private Long formSpecId;
    private String formSpecUniqueId;
    /**
     * Stored as form_identifier, while the JSON key is plain identifier.
     */
    private String identifier;
    private Long entityId;
    private Long employeeId;
    private String employeeName;
    /**
     * Owner id and name are not among the keys fromJson reads, so a record built from JSON leaves
     * them null until a setter or a row fills them.
     */
    private Long ownerId;
    private String ownerName;
    /**
     * Creator, last modifier and filler each have an id and a display name. The JSON keys for the
     * modifier and filler ids are modifiedBy and filledBy, and the row columns are modified_by and
     * filled_by, without the Id the fields add.
     */
    private Long createdBy;
    private String createdByName;
    private Long modifiedById;
    private String modifiedByName;
    private Long filledById;
    private String filledByName;
    /**
     * Check-in ids for a customer or for a custom entity. Like duration, print count and revision
     * below, they are filled only from a row or a setter, never by fromJson.
     */
    private Long customerCheckInId;
    private Long customEntityCheckInId;
    private Long duration;
    private Integer printCount;
    private Integer revision;
    /**
     * A Long read with getLong, while print_count and revision above are Integers read with
     * getInt.
     */
    private Long fieldCount;
    /**
     * The form's own date. It is written through AppUtils.putDate and read back as a string
     * through DateUtils2.parseDateTime, so the two must use the same text format for the value to
     * survive a save and reload.
     */
    private Date date;

    /**
     * Every flag is written by AppUtils.putBoolean and, except active, read back by parsing the
     * column's string with Boolean.parseBoolean. Only the text true, in any case, gives true;
     * anything else gives false.
     */
    private Boolean submitted;
    private Boolean completed;
    private Boolean discarded;
    private Boolean favourite;
    private Boolean locked;
    private Boolean draft;
    private Boolean temporary;
    private Boolean dirty;
    private Boolean deleted;
    private Boolean editable;
    private Boolean committed;
    private Boolean saved;
    private Boolean active;
    private Boolean syncFailed;
    private Boolean fieldsSaved;
    private Boolean createdLocally;
    private Boolean useCreatedTime;
    private Boolean online;

    /**
     * The first two are the server's times (createdTime and modifiedTime in the JSON, remote_
     * columns in the row). The local pair holds the device's own times and is never set by
     * fromJson.
     */
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreationTime;
    private Date localModificationTime;

    /** Not stored: set by a save to tell listeners which action saved the record. */
    private transient boolean fromSaveAction;
    /** Not stored: the field values last written with the record. */
    private transient List<FieldValue2> fieldValues;

    /**
     * Builds a record from the server's JSON (form details, search results): formId is the
     * server's id, clientFormId the id this device gave it.
     */
    public static FormRecord2 fromJson(JSONObject json, Context context) {
        // A null JSON gives null rather than an empty record, so callers must check the result
        // before using it.
        if (json == null) {
            return null;
        }
        FormRecord2 form = new FormRecord2();
        // Every field not named in this method stays null, and toContentValues writes only the
        // fields that are set, so an update made from this record leaves the row's other columns
        // as they were.
        form.localId = AppUtils.getJsonLong(json, "clientFormId");
        form.remoteId = AppUtils.getJsonLong(json, "formId");
        form.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        form.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        form.identifier = AppUtils.getJsonString(json, "identifier");
        form.entityId = AppUtils.getJsonLong(json, "entityId");
        form.employeeId = AppUtils.getJsonLong(json, "employeeId");
        form.employeeName = AppUtils.getJsonString(json, "employeeName");
        form.createdBy = AppUtils.getJsonLong(json, "createdBy");
        form.createdByName = AppUtils.getJsonString(json, "createdByName");
        form.modifiedById = AppUtils.getJsonLong(json, "modifiedBy");
        form.modifiedByName = AppUtils.getJsonString(json, "modifiedByName");
        form.filledById = AppUtils.getJsonLong(json, "filledBy");
        form.filledByName = AppUtils.getJsonString(json, "filledByName");
        form.createdTime = AppUtils.getJsonDate(json, "createdTime");
        form.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        form.draft = AppUtils.getJsonBoolean(json, "draft");
        form.deleted = AppUtils.getJsonBoolean(json, "deleted");
        form.completed = AppUtils.getJsonBoolean(json, "completed");
        form.locked = AppUtils.getJsonBoolean(json, "locked");
        form.editable = AppUtils.getJsonBoolean(json, "editable");
        form.online = AppUtils.getJsonBoolean(json, "online");
        form.active = AppUtils.getJsonBoolean(json, "active");
        // What the server sends is by definition synced and submitted.
        form.dirty = false;
        form.submitted = true;
        form.temporary = false;
        return form;
    }

    /**
     * Reads the columns the cursor holds (by name), such as EffortProvider.Forms.PROJECTION_LIGHT
     * or a whole row; the others keep their values.
     */
    public void populateFrom(Cursor cursor, Context context) {
        int index;
        // _id gets its own step because readColumn has no case for it. Checking the index first
        // means a projection without _id leaves the current localId as it was.
        if (cursor.getColumnIndex("_id") >= 0) {
            index = cursor.getColumnIndex("_id");
            localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        }
        // Every column the cursor reports goes through readColumn by name, so the column order
        // does not matter. Names with no case, _id among them, fall to the default case and change
        // nothing.
        for (String column : cursor.getColumnNames()) {
            readColumn(cursor, column);
        }
    }

    /**
     * Maps one column name to its field. Numbers and strings keep a NULL column as null, flags are
     * parsed as text, and dates go through DateUtils2.parseDateTime with the raw string, which is
     * null for a NULL column.
     */
    private void readColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        switch (column) {
            case "remote_id": remoteId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "form_spec_id": formSpecId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "form_spec_unique_id": formSpecUniqueId = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "form_identifier": identifier = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "entity_id": entityId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "employee_id": employeeId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "employee_name": employeeName = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "owner_id": ownerId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "owner_name": ownerName = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "created_by": createdBy = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "created_by_name": createdByName = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "modified_by": modifiedById = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "modified_by_name": modifiedByName = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "filled_by": filledById = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "filled_by_name": filledByName = cursor.isNull(index) ? null : cursor.getString(index); break;
            case "customer_check_in_id": customerCheckInId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "custom_entity_check_in_id": customEntityCheckInId = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "duration": duration = cursor.isNull(index) ? null : cursor.getLong(index); break;
            case "print_count": printCount = cursor.isNull(index) ? null : cursor.getInt(index); break;
            case "revision": revision = cursor.isNull(index) ? null : cursor.getInt(index); break;
            case "field_count": fieldCount = cursor.isNull(index) ? null : cursor.getLong(index); break;
            // The raw string is passed without a NULL check, so what a NULL form_date becomes is
            // decided by DateUtils2.parseDateTime.
            case "form_date": date = DateUtils2.parseDateTime(cursor.getString(index)); break;
            // For example, a column holding true or TRUE gives true, while false, 1 or NULL give
            // false, because parseBoolean never returns null.
            case "submitted": submitted = Boolean.parseBoolean(cursor.getString(index)); break;
            case "completed": completed = Boolean.parseBoolean(cursor.getString(index)); break;
            case "discarded": discarded = Boolean.parseBoolean(cursor.getString(index)); break;
            case "favourite": favourite = Boolean.parseBoolean(cursor.getString(index)); break;
            case "locked": locked = Boolean.parseBoolean(cursor.getString(index)); break;
            case "draft": draft = Boolean.parseBoolean(cursor.getString(index)); break;
            case "temporary": temporary = Boolean.parseBoolean(cursor.getString(index)); break;
            case "dirty": dirty = Boolean.parseBoolean(cursor.getString(index)); break;
            case "deleted": deleted = Boolean.parseBoolean(cursor.getString(index)); break;
            case "editable": editable = Boolean.parseBoolean(cursor.getString(index)); break;
            case "committed": committed = Boolean.parseBoolean(cursor.getString(index)); break;
            case "saved": saved = Boolean.parseBoolean(cursor.getString(index)); break;
            // Unlike the other flags, active keeps NULL as null, so a row with no value can be
            // told apart from an inactive one. A non-null value follows the same rule that only
            // the text true gives true.
            case "active": active = cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index)); break;
            case "sync_failed": syncFailed = Boolean.parseBoolean(cursor.getString(index)); break;
            case "fields_saved": fieldsSaved = Boolean.parseBoolean(cursor.getString(index)); break;
            case "created_locally": createdLocally = Boolean.parseBoolean(cursor.getString(index)); break;
            case "use_created_time": useCreatedTime = Boolean.parseBoolean(cursor.getString(index)); break;
            case "online": online = Boolean.parseBoolean(cursor.getString(index)); break;
            case "remote_creation_time": createdTime = DateUtils2.parseDateTime(cursor.getString(index)); break;
            case "remote_modification_time": modifiedTime = DateUtils2.parseDateTime(cursor.getString(index)); break;
            case "local_creation_time": localCreationTime = DateUtils2.parseDateTime(cursor.getString(index)); break;
            case "local_modification_time": localModificationTime = DateUtils2.parseDateTime(cursor.getString(index)); break;
            // Unknown columns are ignored rather than rejected, so a cursor with extra or joined
            // columns can be read safely into the record.
            default: break;
        }
    }

    /**
     * Fills the given ContentValues, or a new one when null, with the fields that are set. _id is
     * written only when localId is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // Passing an existing ContentValues lets a caller add columns of its own beforehand; they
        // stay in the result next to the ones written here.
        if (values == null) {
            values = new ContentValues();
        }
        // Each column name below matches a case in readColumn, and _id matches what populateFrom
        // reads. A record written here therefore reads back field for field, except that a null
        // flag other than active comes back as false.
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putString(values, "form_identifier", identifier);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putString(values, "employee_name", employeeName);
        AppUtils.putLong(values, "owner_id", ownerId);
        AppUtils.putString(values, "owner_name", ownerName);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putString(values, "created_by_name", createdByName);
        AppUtils.putLong(values, "modified_by", modifiedById);
        AppUtils.putString(values, "modified_by_name", modifiedByName);
        AppUtils.putLong(values, "filled_by", filledById);
        AppUtils.putString(values, "filled_by_name", filledByName);
        AppUtils.putLong(values, "customer_check_in_id", customerCheckInId);
        AppUtils.putLong(values, "custom_entity_check_in_id", customEntityCheckInId);
        AppUtils.putLong(values, "duration", duration);
        AppUtils.putInteger(values, "print_count", printCount);
        AppUtils.putInteger(values, "revision", revision);
        AppUtils.putLong(values, "field_count", fieldCount);
        AppUtils.putDate(values, "form_date", date);
        AppUtils.putBoolean(values, "submitted", submitted);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putBoolean(values, "discarded", discarded);
        AppUtils.putBoolean(values, "favourite", favourite);
        AppUtils.putBoolean(values, "locked", locked);
        AppUtils.putBoolean(values, "draft", draft);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "committed", committed);
        AppUtils.putBoolean(values, "saved", saved);
        AppUtils.putBoolean(values, "active", active);
        AppUtils.putBoolean(values, "sync_failed", syncFailed);
        AppUtils.putBoolean(values, "fields_saved", fieldsSaved);
        AppUtils.putBoolean(values, "created_locally", createdLocally);
        AppUtils.putBoolean(values, "use_created_time", useCreatedTime);
        AppUtils.putBoolean(values, "online", online);
        AppUtils.putDate(values, "remote_creation_time", createdTime);
        AppUtils.putDate(values, "remote_modification_time", modifiedTime);
        AppUtils.putDate(values, "local_creation_time", localCreationTime);
        AppUtils.putDate(values, "local_modification_time", localModificationTime);
        return values;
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

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public void setFormSpecUniqueId(String formSpecUniqueId) {
        this.formSpecUniqueId = formSpecUniqueId;
    }

    /** The text that names the record in lists (form_identifier). */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** The customer or custom entity the form was filled for. */
    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /** The employee the form belongs to. */
    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public Long getModifiedById() {
        return modifiedById;
    }

    public void setModifiedById(Long modifiedById) {
        this.modifiedById = modifiedById;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public void setModifiedByName(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }

    public Long getFilledById() {
        return filledById;
    }

    public void setFilledById(Long filledById) {
        this.filledById = filledById;
    }

    public String getFilledByName() {
        return filledByName;
    }

    public void setFilledByName(String filledByName) {
        this.filledByName = filledByName;
    }

    public Long getCustomerCheckInId() {
        return customerCheckInId;
    }

    public void setCustomerCheckInId(Long customerCheckInId) {
        this.customerCheckInId = customerCheckInId;
    }

    public Long getCustomEntityCheckInId() {
        return customEntityCheckInId;
    }

    public void setCustomEntityCheckInId(Long customEntityCheckInId) {
        this.customEntityCheckInId = customEntityCheckInId;
    }

    /** Milliseconds spent filling the form, summed over its editing sessions. */
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getPrintCount() {
        return printCount;
    }

    public void setPrintCount(Integer printCount) {
        this.printCount = printCount;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    /** How many field values the last save wrote. */
    public Long getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(Long fieldCount) {
        this.fieldCount = fieldCount;
    }

    /**
     * Returns the stored list itself. Being transient, it is null on a record read back through
     * serialization or built from a cursor or from JSON.
     */
    public List<FieldValue2> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<FieldValue2> fieldValues) {
        this.fieldValues = fieldValues;
    }

    /** The date the form is about (form_date); see {@link #hasDate()}. */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** Whether the record carries its own date. */
    public Boolean hasDate() {
        // Declared as a boxed Boolean, but it never returns null because it only compares date
        // with null.
        return date != null;
    }

    /**
     * Like the other Boolean flag getters, it returns null for a flag that was never set. After
     * populateFrom reads a cursor holding this column, the value is never null, because
     * parseBoolean yields a primitive.
     */
    public Boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Boolean isDiscarded() {
        return discarded;
    }

    public void setDiscarded(Boolean discarded) {
        this.discarded = discarded;
    }

    /** Whether the user marked the form as a favourite. */
    public Boolean getFavourite() {
        return favourite;
    }

    public void setFavourite(Boolean favourite) {
        this.favourite = favourite;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Boolean isDraft() {
        return draft;
    }

    public void setDraft(Boolean draft) {
        this.draft = draft;
    }

    /** A temporary record is one being filled and not yet saved by the user. */
    public Boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    /** Whether the record has local changes the server has not received yet. */
    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /** The opposite of dirty: a synced record has nothing left to upload. */
    public void setSynced(boolean synced) {
        // Passing true stores dirty as false, and false stores it as true. Unlike setDirty, it
        // cannot leave dirty null.
        this.dirty = !synced;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Whether the record may be edited: such a record opens in edit mode, and one known to the
     * server has its details fetched again before it is shown. Cleared once they are fetched.
     */
    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    /** For an online form: whether the server has committed the submission. */
    public Boolean getCommitted() {
        return committed;
    }

    public void setCommitted(Boolean committed) {
        this.committed = committed;
    }

    /** Whether the user has saved the record at least once. */
    public Boolean getSaved() {
        return saved;
    }

    public void setSaved(Boolean saved) {
        this.saved = saved;
    }

    /** An inactive record is one a follow-up has closed. */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean isSyncFailed() {
        return syncFailed;
    }

    public void setSyncFailed(Boolean syncFailed) {
        this.syncFailed = syncFailed;
    }

    /** False while a save is rewriting the field values; true once all of them are written. */
    public Boolean getFieldsSaved() {
        return fieldsSaved;
    }

    public void setFieldsSaved(Boolean fieldsSaved) {
        this.fieldsSaved = fieldsSaved;
    }

    public Boolean isCreatedLocally() {
        return createdLocally;
    }

    public void setCreatedLocally(Boolean createdLocally) {
        this.createdLocally = createdLocally;
    }

    /** Whether a save keeps the creation time as the modification time. */
    public Boolean getUseCreatedTime() {
        return useCreatedTime;
    }

    public void setUseCreatedTime(Boolean useCreatedTime) {
        this.useCreatedTime = useCreatedTime;
    }

    /** Whether the record can only be opened with a network connection (an online form). */
    public Boolean requiresNetwork() {
        // Returns the online flag itself, which is null when neither the JSON, a row nor a setter
        // gave it a value, so callers that unbox it need a null check first.
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public boolean isFromSaveAction() {
        // A primitive, so it is false on a new record. Being transient, it is also false again on
        // any record that is deserialized.
        return fromSaveAction;
    }

    public void setFromSaveAction(boolean fromSaveAction) {
        this.fromSaveAction = fromSaveAction;
    }

    /** When the server created the record. */
    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /** When the record was last modified, as the server knows it. */
    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Date getLocalCreationTime() {
        return localCreationTime;
    }

    public void setLocalCreationTime(Date localCreationTime) {
        this.localCreationTime = localCreationTime;
    }

    public Date getLocalModificationTime() {
        return localModificationTime;
    }

    public void setLocalModificationTime(Date localModificationTime) {
        this.localModificationTime = localModificationTime;
    }

    public boolean isCreatedBy(Long employeeId) {
        // A null argument never matches. A record whose createdBy is null matches no one, since
        // equals with null is false.
        return employeeId != null && employeeId.equals(createdBy);
    }

    /** Whether the form belongs to the employee (its employee or, failing that, its owner). */
    public boolean isAssignedTo(Long employeeId) {
        // A null id matches nothing. This also keeps a record whose employee and owner ids are
        // both null from matching a null argument.
        if (employeeId == null) {
            return false;
        }
        // True when the id equals either the employee id or the owner id. For example, with
        // employeeId 7 and ownerId 9, the ids 7 and 9 match but 8 does not.
        return employeeId.equals(this.employeeId) || employeeId.equals(ownerId);
    }
}
