/*
 * Moves a customer between the server's JSON (fromJson, toJson), a customers row (load,
 * toContentValues) and the screens, which read it through getters and derived values such as
 * getAddress and getContactPerson. Within each pair both directions use the same keys. fromJson
 * leaves out the device-side columns (form record, distance, sync flags, local times), and toJson
 * adds the two form ids. formLoaded is a Java transient field, so it is never stored or sent and
 * comes back false after serialization. toJson needs a Context to look up the form's server id.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.FormRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Row model of a customer (table customers): its name, type, territory, address, primary and
 * secondary contact, location and the flags the lists and the sync use. Its custom field values
 * are a form record (local_form_id) of the customer form spec.
 *
 * <p>A customer the server sent only in part ("partial") is fetched in full before it is opened.
 * The customer number field of the list layouts ("2"), the address lines ("5"-"11", "22") and the
 * contact fields ("12"-"21") are the getters below, as getColumnForSortKey in CustomersActivity
 * maps them.
 */
public class Customer implements Serializable {

    /**
     * The row's _id; the server sees it as clientSideId.
     */
    private Long localId;
    /**
     * The server's id ("id"), stored as remote_id.
     */
    private Long remoteId;
    private String name;
    private String customerNumber;
    /**
     * A customer_types _id, the same value CustomFieldDefinition.getId returns.
     */
    private Integer customerTypeId;
    private Long territoryId;
    private String territory;
    private Long regionId;
    private Boolean isParent;
    private Long parentRemoteId;
    /**
     * The local id of the custom-field form record (column local_form_id). Only load and
     * setFormRecordId set it, never fromJson.
     */
    private Long formRecordId;
    private Long formDataSpecId;
    private String phone;
    private String email;
    private String fax;
    private String website;
    private String street;
    private String area;
    private String city;
    private String landmark;
    private String state;
    private String country;
    private String pinCode;
    private String district;
    private String pcFirstName;
    private String pcLastName;
    private String pcTitle;
    private String pcEmail;
    private String pcPhone;
    private String scFirstName;
    private String scLastName;
    private String scTitle;
    private String scEmail;
    private String scPhone;
    private String contactMobile;
    private String contactDepartment;
    /**
     * Null when unknown. toJson then sends JSON null rather than dropping the key.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Read only from a distance column of the cursor. Nothing here computes it or receives it from
     * the server, and it has no setter.
     */
    private Float distance;
    private String comments;
    private String description;
    private String tag;
    private Long employeeId;
    private Boolean favorite;
    private Boolean locked;
    private Long lockedBy;
    private Boolean readOnly;
    private Boolean partial;
    /**
     * Device-side state kept only in the customers table: fetching, transientCustomer, conflict,
     * updated, locationUpdated, hasReason and dirty are neither read by fromJson nor sent by
     * toJson.
     */
    private Boolean fetching;
    /**
     * Named transientCustomer because transient is a Java keyword; its column is "transient".
     */
    private Boolean transientCustomer;
    private Boolean conflict;
    private Boolean updated;
    private Boolean locationUpdated;
    private Boolean hasReason;
    private String reason;
    private Boolean dirty;
    private Boolean deleted;
    /**
     * Set only from the database. fromJson and toJson carry only the remote times.
     */
    private Date localCreationTime;
    private Date localModificationTime;
    /**
     * Filled from the server's createdTime and modifiedTime.
     */
    private Date remoteCreationTime;
    private Date remoteModificationTime;

    /** Not stored: the custom-field form of this customer has been drawn. */
    private transient boolean formLoaded;

    /**
     * Builds a customer from the server's JSON; "id" is the server's id and "clientSideId" the id
     * this device gave it, if it created the customer.
     */
    public static Customer fromJson(JSONObject json, Context context) {
        // Returns null for null JSON rather than an empty customer.
        if (json == null) {
            return null;
        }
        Customer customer = new Customer();
        // Taking localId from clientSideId lets the result carry both ids at once, so it can be
        // matched to the row this device created.
        customer.localId = AppUtils.getJsonLong(json, "clientSideId");
        customer.remoteId = AppUtils.getJsonLong(json, "id");
        customer.name = AppUtils.getJsonString(json, "name");
        customer.customerNumber = AppUtils.getJsonString(json, "customerNo");
        customer.customerTypeId = AppUtils.getJsonInteger(json, "customerTypeId");
        customer.territoryId = AppUtils.getJsonLong(json, "territoryId");
        customer.territory = AppUtils.getJsonString(json, "territory");
        customer.regionId = AppUtils.getJsonLong(json, "regionId");
        customer.isParent = AppUtils.getJsonBoolean(json, "parent");
        customer.parentRemoteId = AppUtils.getJsonLong(json, "parentCustomerId");
        // Only the spec id comes from the server. The form record id stays null, so a fetched
        // customer has no local custom-field form until setFormRecordId is called.
        customer.formDataSpecId = AppUtils.getJsonLong(json, "formSpecId");
        customer.phone = AppUtils.getJsonString(json, "phone");
        customer.email = AppUtils.getJsonString(json, "email");
        customer.fax = AppUtils.getJsonString(json, "fax");
        customer.website = AppUtils.getJsonString(json, "website");
        customer.street = AppUtils.getJsonString(json, "street");
        customer.area = AppUtils.getJsonString(json, "area");
        customer.city = AppUtils.getJsonString(json, "city");
        customer.landmark = AppUtils.getJsonString(json, "landmark");
        customer.state = AppUtils.getJsonString(json, "state");
        customer.country = AppUtils.getJsonString(json, "country");
        customer.pinCode = AppUtils.getJsonString(json, "pinCode");
        customer.district = AppUtils.getJsonString(json, "district");
        customer.pcFirstName = AppUtils.getJsonString(json, "pcFirstName");
        customer.pcLastName = AppUtils.getJsonString(json, "pcLastName");
        customer.pcTitle = AppUtils.getJsonString(json, "pcTitle");
        customer.pcEmail = AppUtils.getJsonString(json, "pcEmail");
        customer.pcPhone = AppUtils.getJsonString(json, "pcPhone");
        customer.scFirstName = AppUtils.getJsonString(json, "scFirstName");
        customer.scLastName = AppUtils.getJsonString(json, "scLastName");
        customer.scTitle = AppUtils.getJsonString(json, "scTitle");
        customer.scEmail = AppUtils.getJsonString(json, "scEmail");
        customer.scPhone = AppUtils.getJsonString(json, "scPhone");
        customer.contactMobile = AppUtils.getJsonString(json, "contactMobile");
        customer.contactDepartment = AppUtils.getJsonString(json, "contactDepartment");
        customer.latitude = AppUtils.getJsonDouble(json, "latitude");
        customer.longitude = AppUtils.getJsonDouble(json, "longitude");
        customer.comments = AppUtils.getJsonString(json, "comments");
        customer.description = AppUtils.getJsonString(json, "description");
        customer.tag = AppUtils.getJsonString(json, "tag");
        customer.employeeId = AppUtils.getJsonLong(json, "employeeId");
        customer.favorite = AppUtils.getJsonBoolean(json, "favorite");
        customer.locked = AppUtils.getJsonBoolean(json, "locked");
        customer.lockedBy = AppUtils.getJsonLong(json, "lockedBy");
        customer.readOnly = AppUtils.getJsonBoolean(json, "readOnly");
        customer.partial = AppUtils.getJsonBoolean(json, "partial");
        customer.reason = AppUtils.getJsonString(json, "reason");
        customer.deleted = AppUtils.getJsonBoolean(json, "deleted");
        // Server times land only in the remote fields; the local times are never set from JSON.
        customer.remoteCreationTime = AppUtils.getJsonDate(json, "createdTime");
        customer.remoteModificationTime = AppUtils.getJsonDate(json, "modifiedTime");
        return customer;
    }

    /**
     * The upload (and search) payload: the same keys fromJson reads; JSON null for unset fields.
     */
    public JSONObject toJson(Context context) {
        // Besides every key fromJson reads, the payload holds formId and clientFormId. It leaves
        // out distance, the device-side flags and the local times.
        JSONObject json = new JSONObject();
        try {
            AppUtils.putJsonLong(json, "clientSideId", this.localId);
            AppUtils.putJsonLong(json, "id", this.remoteId);
            AppUtils.putJsonString(json, "name", this.name);
            AppUtils.putJsonString(json, "customerNo", this.customerNumber);
            AppUtils.putJsonInteger(json, "customerTypeId", this.customerTypeId);
            AppUtils.putJsonLong(json, "territoryId", this.territoryId);
            AppUtils.putJsonString(json, "territory", this.territory);
            AppUtils.putJsonLong(json, "regionId", this.regionId);
            // In org.json, put with a null value removes the key. Flags and coordinates are
            // therefore put as JSONObject.NULL, which keeps the key with a null value.
            json.put("parent", this.isParent == null ? JSONObject.NULL : this.isParent);
            AppUtils.putJsonLong(json, "parentCustomerId", this.parentRemoteId);
            AppUtils.putJsonLong(json, "formSpecId", this.formDataSpecId);
            // Its form: the server's id once it has the form, else the form of the same upload.
            AppUtils.putJsonLong(json, "formId", FormRepository.getInstance(context).getRemoteId(this.formRecordId));
            // clientFormId always carries the local form record id, whatever getRemoteId returned
            // for formId.
            AppUtils.putJsonLong(json, "clientFormId", this.formRecordId);
            AppUtils.putJsonString(json, "phone", this.phone);
            AppUtils.putJsonString(json, "email", this.email);
            AppUtils.putJsonString(json, "fax", this.fax);
            AppUtils.putJsonString(json, "website", this.website);
            AppUtils.putJsonString(json, "street", this.street);
            AppUtils.putJsonString(json, "area", this.area);
            AppUtils.putJsonString(json, "city", this.city);
            AppUtils.putJsonString(json, "landmark", this.landmark);
            AppUtils.putJsonString(json, "state", this.state);
            AppUtils.putJsonString(json, "country", this.country);
            AppUtils.putJsonString(json, "pinCode", this.pinCode);
            AppUtils.putJsonString(json, "district", this.district);
            AppUtils.putJsonString(json, "pcFirstName", this.pcFirstName);
            AppUtils.putJsonString(json, "pcLastName", this.pcLastName);
            AppUtils.putJsonString(json, "pcTitle", this.pcTitle);
            AppUtils.putJsonString(json, "pcEmail", this.pcEmail);
            AppUtils.putJsonString(json, "pcPhone", this.pcPhone);
            AppUtils.putJsonString(json, "scFirstName", this.scFirstName);
            AppUtils.putJsonString(json, "scLastName", this.scLastName);
            AppUtils.putJsonString(json, "scTitle", this.scTitle);
            AppUtils.putJsonString(json, "scEmail", this.scEmail);
            AppUtils.putJsonString(json, "scPhone", this.scPhone);
            AppUtils.putJsonString(json, "contactMobile", this.contactMobile);
            AppUtils.putJsonString(json, "contactDepartment", this.contactDepartment);
            // org.json rejects NaN and infinite numbers with a JSONException. A NaN latitude or
            // longitude therefore makes the whole method return null.
            json.put("latitude", this.latitude == null ? JSONObject.NULL : this.latitude);
            json.put("longitude", this.longitude == null ? JSONObject.NULL : this.longitude);
            AppUtils.putJsonString(json, "comments", this.comments);
            AppUtils.putJsonString(json, "description", this.description);
            AppUtils.putJsonString(json, "tag", this.tag);
            AppUtils.putJsonLong(json, "employeeId", this.employeeId);
            json.put("favorite", this.favorite == null ? JSONObject.NULL : this.favorite);
            json.put("locked", this.locked == null ? JSONObject.NULL : this.locked);
            AppUtils.putJsonLong(json, "lockedBy", this.lockedBy);
            json.put("readOnly", this.readOnly == null ? JSONObject.NULL : this.readOnly);
            json.put("partial", this.partial == null ? JSONObject.NULL : this.partial);
            AppUtils.putJsonString(json, "reason", this.reason);
            json.put("deleted", this.deleted == null ? JSONObject.NULL : this.deleted);
            AppUtils.putJsonDate(json, "createdTime", this.remoteCreationTime);
            AppUtils.putJsonDate(json, "modifiedTime", this.remoteModificationTime);
        } catch (JSONException e) {
            // Any JSONException drops the whole payload, so callers get null and never a partial
            // object.
            return null;
        }
        return json;
    }

    /**
     * Reads a row of customers by column name, so any projection holding these columns works
     * (EffortProvider.Customers.ALL_COLUMNS holds them all). A flag column that is NULL reads as
     * null (not false), so an unset flag stays unset through a round trip.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        // The column is named "customerNo", not in snake case. toContentValues writes the same
        // name, so both must change together.
        index = cursor.getColumnIndex("customerNo");
        this.customerNumber = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("customer_type_id");
        this.customerTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("territory_id");
        this.territoryId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("territory");
        this.territory = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("region_id");
        this.regionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent");
        // Flag text is parsed with Boolean.valueOf, so only "true" in any case gives TRUE. Any
        // other non-null text, such as "1", gives FALSE.
        this.isParent = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("parent_customer_id");
        this.parentRemoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        // Besides setFormRecordId, this column is the only source of formRecordId.
        index = cursor.getColumnIndex("local_form_id");
        this.formRecordId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        this.formDataSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("phone");
        this.phone = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("email");
        this.email = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("fax");
        this.fax = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("website");
        this.website = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("street");
        this.street = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("area");
        this.area = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("city");
        this.city = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("landmark");
        this.landmark = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("state");
        this.state = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("country");
        this.country = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pin_code");
        this.pinCode = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("district");
        this.district = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pc_first_name");
        this.pcFirstName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pc_last_name");
        this.pcLastName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pc_title");
        this.pcTitle = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pc_email");
        this.pcEmail = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pc_phone");
        this.pcPhone = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sc_first_name");
        this.scFirstName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sc_last_name");
        this.scLastName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sc_title");
        this.scTitle = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sc_email");
        this.scEmail = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sc_phone");
        this.scPhone = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("contact_mobile");
        this.contactMobile = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("contact_department");
        this.contactDepartment = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("latitude");
        this.latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        this.longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("distance");
        // Read as a float; toContentValues widens it back to a double.
        this.distance = index < 0 || cursor.isNull(index) ? null : cursor.getFloat(index);
        index = cursor.getColumnIndex("comments");
        this.comments = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("description");
        this.description = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("tag");
        this.tag = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("favorite");
        this.favorite = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("locked");
        this.locked = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("locked_by");
        this.lockedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("read_only");
        this.readOnly = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("partial");
        this.partial = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("fetching");
        this.fetching = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        // The column named transient fills transientCustomer.
        index = cursor.getColumnIndex("transient");
        this.transientCustomer = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("conflict");
        this.conflict = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("updated");
        this.updated = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_updated");
        this.locationUpdated = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("has_reason");
        this.hasReason = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("reason");
        this.reason = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("local_creation_time");
        // Times are stored as text and parsed by DateUtils2.parseDateTime. toContentValues writes
        // them with AppUtils.putDate, so both sides must use the same text form for a time to read
        // back.
        this.localCreationTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_modification_time");
        this.localModificationTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("remote_creation_time");
        this.remoteCreationTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("remote_modification_time");
        this.remoteModificationTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out, so
     * a partly filled customer updates only what it holds.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass values it has already filled. ContentValues.put replaces an entry of
        // the same key, so keys written here win over the caller's.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", this.localId);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putString(values, "name", this.name);
        AppUtils.putString(values, "customerNo", this.customerNumber);
        AppUtils.putInteger(values, "customer_type_id", this.customerTypeId);
        AppUtils.putLong(values, "territory_id", this.territoryId);
        AppUtils.putString(values, "territory", this.territory);
        AppUtils.putLong(values, "region_id", this.regionId);
        AppUtils.putBoolean(values, "parent", this.isParent);
        AppUtils.putLong(values, "parent_customer_id", this.parentRemoteId);
        // The form record id goes to the table under local_form_id, the column load reads it from.
        AppUtils.putLong(values, "local_form_id", this.formRecordId);
        AppUtils.putLong(values, "form_spec_id", this.formDataSpecId);
        AppUtils.putString(values, "phone", this.phone);
        AppUtils.putString(values, "email", this.email);
        AppUtils.putString(values, "fax", this.fax);
        AppUtils.putString(values, "website", this.website);
        AppUtils.putString(values, "street", this.street);
        AppUtils.putString(values, "area", this.area);
        AppUtils.putString(values, "city", this.city);
        AppUtils.putString(values, "landmark", this.landmark);
        AppUtils.putString(values, "state", this.state);
        AppUtils.putString(values, "country", this.country);
        AppUtils.putString(values, "pin_code", this.pinCode);
        AppUtils.putString(values, "district", this.district);
        AppUtils.putString(values, "pc_first_name", this.pcFirstName);
        AppUtils.putString(values, "pc_last_name", this.pcLastName);
        AppUtils.putString(values, "pc_title", this.pcTitle);
        AppUtils.putString(values, "pc_email", this.pcEmail);
        AppUtils.putString(values, "pc_phone", this.pcPhone);
        AppUtils.putString(values, "sc_first_name", this.scFirstName);
        AppUtils.putString(values, "sc_last_name", this.scLastName);
        AppUtils.putString(values, "sc_title", this.scTitle);
        AppUtils.putString(values, "sc_email", this.scEmail);
        AppUtils.putString(values, "sc_phone", this.scPhone);
        AppUtils.putString(values, "contact_mobile", this.contactMobile);
        AppUtils.putString(values, "contact_department", this.contactDepartment);
        AppUtils.putDouble(values, "latitude", this.latitude);
        AppUtils.putDouble(values, "longitude", this.longitude);
        // The Float is widened to a Double for putDouble; for example, 2.5f is written as 2.5.
        AppUtils.putDouble(values, "distance",
                this.distance == null ? null : Double.valueOf(this.distance.doubleValue()));
        AppUtils.putString(values, "comments", this.comments);
        AppUtils.putString(values, "description", this.description);
        AppUtils.putString(values, "tag", this.tag);
        AppUtils.putLong(values, "employee_id", this.employeeId);
        AppUtils.putBoolean(values, "favorite", this.favorite);
        AppUtils.putBoolean(values, "locked", this.locked);
        AppUtils.putLong(values, "locked_by", this.lockedBy);
        AppUtils.putBoolean(values, "read_only", this.readOnly);
        AppUtils.putBoolean(values, "partial", this.partial);
        // fetching through has_reason and dirty are written here, though toJson never sends them.
        AppUtils.putBoolean(values, "fetching", this.fetching);
        AppUtils.putBoolean(values, "transient", this.transientCustomer);
        AppUtils.putBoolean(values, "conflict", this.conflict);
        AppUtils.putBoolean(values, "updated", this.updated);
        AppUtils.putBoolean(values, "location_updated", this.locationUpdated);
        AppUtils.putBoolean(values, "has_reason", this.hasReason);
        AppUtils.putString(values, "reason", this.reason);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        AppUtils.putBoolean(values, "deleted", this.deleted);
        // putDate is the counterpart of the parseDateTime calls in load.
        AppUtils.putDate(values, "local_creation_time", this.localCreationTime);
        AppUtils.putDate(values, "local_modification_time", this.localModificationTime);
        AppUtils.putDate(values, "remote_creation_time", this.remoteCreationTime);
        AppUtils.putDate(values, "remote_modification_time", this.remoteModificationTime);
        return values;
    }

    /**
     * The non-empty address lines in their list order: street, area, city, district, state,
     * country, pin code and landmark, joined with ", ".
     */
    public String getAddress() {
        // Null and empty parts are skipped and the order is kept. With street "12 Main Rd", city
        // "Pune" and the rest null, the result is "12 Main Rd, Pune". With no parts it is the
        // empty string. A part holding only spaces is not empty and is kept.
        List<String> lines = new ArrayList<String>();
        String[] address = { street, area, city, district, state, country, pinCode, landmark };
        for (String line : address) {
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
            }
        }
        return TextUtils.join(", ", lines);
    }

    /**
     * The primary contact's first and last name.
     */
    public String getContactPerson() {
        // A null part becomes empty and trim drops the extra space. First name "Sam" with no last
        // name gives "Sam", and neither name gives "". The title is not included.
        String first = pcFirstName == null ? "" : pcFirstName;
        String last = pcLastName == null ? "" : pcLastName;
        return (first + " " + last).trim();
    }

    /** The custom-field form of this customer is drawn (refreshForm), so saving goes through it. */
    public boolean hasForm() {
        // Depends only on setFormLoaded. load, fromJson and the other setters never change it.
        return formLoaded;
    }

    /**
     * Never null: an unset flag reads as false.
     */
    public Boolean getIsParent() {
        // Unlike getFavorite, getLocked and getReadOnly, which return the raw and possibly null
        // field.
        return Boolean.valueOf(isParent != null && isParent);
    }

    /**
     * Never null: an unset flag reads as false.
     */
    public Boolean getPartial() {
        // toJson and toContentValues still use the raw field, so an unset flag stays unset when
        // saved.
        return Boolean.valueOf(partial != null && partial);
    }

    /**
     * Goes to the transient column only; toJson does not send it.
     */
    public void setTransient(Boolean transientCustomer) {
        this.transientCustomer = transientCustomer;
    }

    /**
     * Also decides what toJson sends as clientFormId, and which form's server id it looks up for
     * formId.
     */
    public void setFormRecordId(Long formRecordId) {
        this.formRecordId = formRecordId;
    }

    /**
     * Kept apart from the stored fields; hasForm reports it.
     */
    public void setFormLoaded(boolean formLoaded) {
        this.formLoaded = formLoaded;
    }

    /**
     * Null for a row read without an _id column.
     */
    public Long getLocalId() {
        return localId;
    }

    /**
     * Becomes _id in toContentValues and clientSideId in toJson.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * The server's id, kept in remote_id.
     */
    public Long getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is also what toString prints.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    /**
     * CustomFieldDefinition.getMenuItemId adds this same id to MENU_ITEM_ID_BASE for the type
     * filter menu.
     */
    public Integer getCustomerTypeId() {
        return customerTypeId;
    }

    public void setCustomerTypeId(Integer customerTypeId) {
        this.customerTypeId = customerTypeId;
    }

    /**
     * territoryId in JSON and territory_id in the table; the territory's name is kept apart in
     * territory.
     */
    public Long getTerritoryId() {
        return territoryId;
    }

    public void setTerritoryId(Long territoryId) {
        this.territoryId = territoryId;
    }

    /**
     * Set only by fromJson and load; there is no setter.
     */
    public Long getRegionId() {
        return regionId;
    }

    public void setIsParent(Boolean isParent) {
        this.isParent = isParent;
    }

    /**
     * parentCustomerId in JSON and parent_customer_id in the table. getIsParent tells whether this
     * customer is itself a parent.
     */
    public Long getParentRemoteId() {
        return parentRemoteId;
    }

    public void setParentRemoteId(Long parentRemoteId) {
        this.parentRemoteId = parentRemoteId;
    }

    public Long getFormRecordId() {
        return formRecordId;
    }

    /**
     * The customer form spec: formSpecId in JSON and form_spec_id in the table.
     */
    public Long getFormDataSpecId() {
        return formDataSpecId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * The street comes first in getAddress.
     */
    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The landmark comes last in getAddress, after the pin code.
     */
    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Kept as text (column pin_code), so leading zeros survive. getAddress puts it after country.
     */
    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    /**
     * In getAddress the district comes after city and before state.
     */
    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getPcFirstName() {
        return pcFirstName;
    }

    public void setPcFirstName(String pcFirstName) {
        this.pcFirstName = pcFirstName;
    }

    public String getPcLastName() {
        return pcLastName;
    }

    public void setPcLastName(String pcLastName) {
        this.pcLastName = pcLastName;
    }

    /**
     * getContactPerson leaves the title out.
     */
    public String getPcTitle() {
        return pcTitle;
    }

    public void setPcTitle(String pcTitle) {
        this.pcTitle = pcTitle;
    }

    public String getPcEmail() {
        return pcEmail;
    }

    public void setPcEmail(String pcEmail) {
        this.pcEmail = pcEmail;
    }

    public String getPcPhone() {
        return pcPhone;
    }

    public void setPcPhone(String pcPhone) {
        this.pcPhone = pcPhone;
    }

    /**
     * The secondary contact has no joined name the way getContactPerson builds one for the primary
     * contact.
     */
    public String getScFirstName() {
        return scFirstName;
    }

    public void setScFirstName(String scFirstName) {
        this.scFirstName = scFirstName;
    }

    public String getScLastName() {
        return scLastName;
    }

    public void setScLastName(String scLastName) {
        this.scLastName = scLastName;
    }

    public String getScTitle() {
        return scTitle;
    }

    public void setScTitle(String scTitle) {
        this.scTitle = scTitle;
    }

    public String getScEmail() {
        return scEmail;
    }

    public void setScEmail(String scEmail) {
        this.scEmail = scEmail;
    }

    public String getScPhone() {
        return scPhone;
    }

    public void setScPhone(String scPhone) {
        this.scPhone = scPhone;
    }

    /**
     * No setter: filled only from JSON contactMobile or the contact_mobile column.
     */
    public String getContactMobile() {
        return contactMobile;
    }

    /**
     * No setter: filled only from JSON contactDepartment or the contact_department column.
     */
    public String getContactDepartment() {
        return contactDepartment;
    }

    /**
     * Null when unknown rather than 0; load reads a NULL column as null.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getDistance() {
        return distance;
    }

    /**
     * Comments, description and tag have no setters and are filled only by fromJson or load.
     */
    public String getComments() {
        return comments;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    /**
     * employeeId in JSON and employee_id in the table; there is no setter.
     */
    public Long getEmployeeId() {
        return employeeId;
    }

    /**
     * Returns the raw flag, which may be null when unset. Unboxing it straight into a boolean
     * would throw, so test it with Boolean.TRUE.equals.
     */
    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Boolean getLocked() {
        return locked;
    }

    /**
     * lockedBy is kept apart and not changed by this setter.
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Long getLockedBy() {
        return lockedBy;
    }

    /**
     * Raw and possibly null, like getFavorite.
     */
    public Boolean getReadOnly() {
        return readOnly;
    }

    /**
     * Written to the fetching column, never to JSON.
     */
    public void setFetching(Boolean fetching) {
        this.fetching = fetching;
    }

    /**
     * conflict, updated, location_updated and has_reason are set only through these setters or by
     * load, and none of them reach toJson.
     */
    public void setConflict(Boolean conflict) {
        this.conflict = conflict;
    }

    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    public void setLocationUpdated(Boolean locationUpdated) {
        this.locationUpdated = locationUpdated;
    }

    public void setHasReason(Boolean hasReason) {
        this.hasReason = hasReason;
    }

    /**
     * Unlike hasReason, reason is also sent to the server as "reason".
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Written to the table only; toJson leaves it out.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public String toString() {
        // Prints only the two ids and the name; a null id prints as "null".
        return "Customer{localId=" + localId + ", remoteId=" + remoteId + ", name='" + name + "'}";
    }
}
