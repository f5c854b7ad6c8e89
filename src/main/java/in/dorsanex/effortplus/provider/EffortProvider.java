package in.dorsanex.effortplus.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.y3.LocationDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Read-only content provider over the app's database, for the loaders of the list screens; all
 * writes go through the DAOs, which also share the column sets declared here. The nested classes
 * hold each URI with its columns, and the constants the screens use for settings keys, fixed field
 * ids and runtime permissions.
 *
 * <p>The ALTERNATE_* URIs answer like their plain ones: the app keeps one database.
 */
public class EffortProvider extends ContentProvider {
    public static final String AUTHORITY = "in.dorsanex.effortplus.provider";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /** One row, one column {@code pending_count}: how many rows are waiting to be synced. */
    public static final Uri SYNC_URI = Uri.withAppendedPath(BASE_URI, "sync");
    public static final Uri ALTERNATE_SYNC_URI = Uri.withAppendedPath(BASE_URI, "alternate/sync");
    /** The settings rows, as {@link AppSettings#CONTENT_URI}. */
    public static final Uri SETTINGS_URI = Uri.withAppendedPath(BASE_URI, "settings");
    public static final Uri ALTERNATE_SETTINGS_URI = Uri.withAppendedPath(BASE_URI, "alternate/settings");

    // ---- settings keys read through AppUtils (isFeatureEnabled, isSettingEnabled, isEnabled,
    // isEntityEnabled, isFlagSet)
    public static final String LOCATION_FEATURE = "locationFeatureEnabled";
    public static final String LOCATION_MODULE = "locationModuleEnabled";
    public static final String LOCATION_SETTING = "locationSettingEnabled";
    public static final String GPS_SETTING = "gpsSettingEnabled";
    public static final String TRACKING_SETTING = "trackingEnabled";
    public static final String WORK_ENTITY = "workEntityEnabled";
    public static final String AUTHENTICATED_FLAG = "authenticated";
    public static final String ACTIVATED_FLAG = "activated";

    // ---- runtime permissions the screens ask for
    public static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    public static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static final String[] AUDIO_PERMISSIONS = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static final String[] CONTACTS_PERMISSIONS = { Manifest.permission.READ_CONTACTS };
    /** Location capture with a photo (LocationCaptureActivity). */
    public static final String[] PERMISSIONS = { Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /** Capturing media into app storage. */
    public static final String[] REQUIRED_PERMISSIONS = { Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** Settings rows: [0] _id, [1] key, [2] value. */
    public static final class AppSettings {
        public static final Uri CONTENT_URI = SETTINGS_URI;
        public static final String[] ALL_COLUMNS = { "_id", "key", "value" };
    }

    /**
     * Customer rows; CONTENT_URI/&lt;_id&gt; is one customer. A projection may add
     * {@code val_<fieldSpecId>} columns: the customer's value of that field of its form record
     * (customers.local_form_id), usable in the selection and sort order too.
     */
    public static final class Customers {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "customers");
        /** Every column of customers, _id first. */
        public static final String[] ALL_COLUMNS = { "_id", "remote_id", "name", "customerNo",
                "customer_type_id", "territory_id", "territory", "region_id", "parent", "parent_customer_id",
                "local_form_id", "form_spec_id", "phone", "email", "fax", "website", "street", "area", "city",
                "landmark", "state", "country", "pin_code", "district", "pc_first_name", "pc_last_name",
                "pc_title", "pc_email", "pc_phone", "sc_first_name", "sc_last_name", "sc_title", "sc_email",
                "sc_phone", "latitude", "longitude", "distance", "comments", "description", "tag",
                "employee_id", "favorite", "locked", "locked_by", "skip_customer", "visited",
                "location_updated", "dirty", "deleted", "local_creation_time", "local_modification_time",
                "remote_creation_time", "remote_modification_time" };
    }

    /**
     * Local ids of the fixed fields that forms and customer screens look up by id
     * (findFieldByLocalId, AppUtils.isSameColumn), and of the fixed attribute/entity specs used by
     * stock and account updates.
     */
    public static final class CustomerColumns {
        public static final Long NAME = 1L;
        public static final Long CUSTOMER_ID = 2L;
        public static final Long CUSTOMER_TYPE = 3L;
        public static final Long ADDRESS = 4L;
        public static final Long PHONE = 5L;
        public static final Long EMAIL = 6L;
        public static final Long COUNTRY = 7L;
        public static final Long TAG = 8L;
        public static final Long COMMENTS = 9L;
        public static final Long LOCATION = 10L;
        public static final Long CONTACT_PERSON = 11L;
        public static final Long TERRITORY = 12L;
        public static final Long LATITUDE = 13L;
        public static final Long LONGITUDE = 14L;
        public static final Long COPY_CUSTOMER_DETAILS = 15L;
        public static final Long CUSTOMER_FIELD_TYPE = 16L;
        public static final Long START_FIELD_ID = 17L;
        public static final Long END_FIELD_ID = 18L;
        public static final Long startColumn = 19L;
        public static final Long endColumn = 20L;
        public static final Long lookupColumn = 21L;

        public static final long FINAL_QUANTITY_ID = 101L;
        public static final Long TRANSFER_FINAL_QUANTITY_ID = 102L;
        public static final long DUE_TOTAL = 103L;
        public static final long PAID_TOTAL = 104L;
        public static final long DUE_TOTAL25 = 105L;
        public static final long PAID_TOTAL25 = 106L;
        public static final Long SUPPLEMENTARY_ENTITY_SPEC_ID = 107L;
        public static final Long ALTERNATE_SUPPLEMENTARY_ENTITY_SPEC_ID = 108L;
        public static final Long CHECK_IN_FORMAT_ID = 109L;
        public static final Long INVOICE_FORMAT_ID = 110L;
        public static final Long COLUMN_RETAILER_PRICE = 111L;
        public static final Long COLUMN_WHOLESALER_PRICE = 112L;

        public static final Long primaryEntitySpecId = 201L;
        public static final Long primaryIdFieldSpecId = 202L;
        public static final Long primaryAmountFieldSpecId = 203L;
        public static final Long primaryDateFieldSpecId = 204L;
        public static final Long primaryTypeFieldSpecId = 205L;
        public static final Long primaryExtraFieldSpecId = 206L;
        public static final Long primaryLookupFieldSpecId = 207L;
        public static final Long primaryLinkedFieldSpecId = 208L;
        public static final String primaryLookupKey = "primaryAccount";
        public static final Long secondaryEntitySpecId = 301L;
        public static final Long secondaryIdFieldSpecId = 302L;
        public static final Long secondaryAmountFieldSpecId = 303L;
        public static final Long secondaryDateFieldSpecId = 304L;
        public static final Long secondaryTypeFieldSpecId = 305L;
        public static final Long secondaryExtraFieldSpecId = 306L;
        public static final Long secondaryLookupFieldSpecId = 307L;
        public static final Long secondaryLinkedFieldSpecId = 308L;
        public static final String secondaryLookupKey = "secondaryAccount";
    }

    /** Values of the showCustomersMapped setting. */
    public static final class CustomerMapping {
        public static final Long ALL_CUSTOMERS = 0L;
        public static final Long ONLY_MAPPED = 1L;
    }

    /** customer_status: the columns CustomerStatus.readFrom reads, in this order. */
    public static final class CustomerStatuses {
        public static final String[] ALL_COLUMNS = { "_id", "remote_id", "local_assigned_route_id",
                "remote_assigned_route_id", "customer_id", "status", "dirty", "status_change_time",
                "local_modification_time" };
    }

    /** Values of the editDayPlan, deleteDayPlan and deleteCustInDayPlan settings. */
    public static final class DayPlanPermission {
        public static final int EDIT_TODAY_AND_FUTURE = 1;
        public static final int EDIT_FUTURE_ONLY = 2;
        public static final int TODAY_AND_FUTURE = 1;
        public static final int TODAY_ONLY = 3;
        public static final int FUTURE_ONLY = 2;
        public static final int DELETE_CUSTOMER_DEFAULT = TODAY_AND_FUTURE;
    }

    /** Employees: [0] _id, [1] a second line (designation), [2] first name, [3] last name. */
    public static final class Employees {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "employees");
        public static final String[] PROJECTION = { "_id", "designation", "first_name", "last_name", "emp_id" };
    }

    /** form_filtering_criterias: the columns FilterCriteria.readFrom reads, in this order. */
    public static final class FormFilteringCriterias {
        public static final String[] ALL_COLUMNS = { "_id", "form_spec_id", "field_spec_id", "type",
                "reference_field_expression_id", "condition", "value", "target_field_spec_id",
                "value_field_spec_id" };
    }

    /** Form records (table forms, not joined: its columns may be qualified "forms."). */
    public static final class Forms {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "forms");
        /** What a result list needs, read by FormRecord2.populateFrom in this order. */
        public static final String[] PROJECTION_LIGHT = { "_id", "remote_id", "form_spec_id",
                "form_identifier", "submitted", "remote_modification_time", "modified_by",
                "modified_by_name", "dirty", "remote_creation_time" };
    }

    /** Holidays: [0] _id, [1] name, [2] description, [3] start_time, [4] end_time. */
    public static final class Holidays {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "holidays");
        public static final String[] PROJECTION = { "_id", "name", "description", "start_time", "end_time" };
    }

    /** Sub-types of a form field (FormField.getSubType()). */
    public static final class ProviderKeys {
        public static final Integer SUB_TYPE_CUSTOMER = 1;
    }

    /** Local ids of a work form's schedule start and end fields. */
    public static final class ScheduleFields {
        public static final Long START = 401L;
        public static final Long END = 402L;
    }

    /** Defaults of settings that may be missing. */
    public static final class SettingDefaults {
        public static final boolean SHOW_STOP_WORK_DIALOG = true;
    }

    /** Identifiers of fields with a fixed role (FormField.getIdentifier()). */
    public static final class SpecialFields {
        public static final String ASSIGNED_EMPLOYEE = "ASSIGNED_EMPLOYEE";
        public static final String LOCKED_ON_CREATE = "LOCKED_ON_CREATE";
    }

    /** A form record's approval history, read by HistoryEntry.load in this order. */
    public static final class WorkFlowHistory {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "work_flow_history");
        public static final String[] ALL_COLUMNS = { "_id", "local_form_id", "status", "status_message",
                "action_by", "action_time", "remarks", "submitted_by", "submitted_time", "submitter_id" };
    }

    /** Workflow specs, queried under the table alias s1 (projection and selection use "s1."). */
    public static final class WorkFlowSpecs {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "work_flow_specs");
        public static final String[] ALL_COLUMNS = { "_id", "title", "visible", "withdrawn", "is_system_defined" };
    }

    /**
     * Works with invitations: the works rows plus two counts over action_invitations of the work
     * (local_work_id), accepted_action_invitations (accepted = 'true') and
     * active_action_invitations (active = 'true'). A selection argument beyond the selection's
     * own placeholders is the work spec id to keep.
     */
    public static final class WorkInvitations {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "works/invitations");
    }

    /** Works; ALL_COLUMNS: [0] _id, [1] local_form_id, [2] work_spec_id, [11] start_time, [13] end_time. */
    /** What waits for upload: one row per synced table with dirty rows (tracks apart). */
    public static final class PendingItems {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "pending");
        public static final String[] ALL_COLUMNS = { "_id", "name", "pending_count" };
    }

    public static final class Works {
        /** The column telling whether a work is completed ('true'/'false'). */
        public static final String COMPLETED = "completed";
        public static final String[] ALL_COLUMNS = { "_id", "local_form_id", "work_spec_id", "remote_id",
                "name", "work_code", "work_type_id", "employee_id", "created_by", "assigned_by", "stage_id",
                "start_time", "status_id", "end_time", "completed", "closed", "cancelled", "rejected",
                "is_invitation", "invitation_state", "invitation_accepted", "dirty", "deleted" };
    }

    private static final int SETTINGS = 1;
    private static final int SYNC = 2;
    private static final int CUSTOMERS = 3;
    private static final int CUSTOMER_ID = 4;
    private static final int HOLIDAYS = 5;
    private static final int EMPLOYEES = 6;
    private static final int FORMS = 7;
    private static final int WORK_FLOW_HISTORY = 8;
    private static final int WORK_FLOW_SPECS = 9;
    private static final int WORK_INVITATIONS = 10;
    private static final int PENDING_ITEMS = 11;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
        URI_MATCHER.addURI(AUTHORITY, "alternate/settings", SETTINGS);
        URI_MATCHER.addURI(AUTHORITY, "sync", SYNC);
        URI_MATCHER.addURI(AUTHORITY, "alternate/sync", SYNC);
        URI_MATCHER.addURI(AUTHORITY, "customers", CUSTOMERS);
        URI_MATCHER.addURI(AUTHORITY, "customers/#", CUSTOMER_ID);
        URI_MATCHER.addURI(AUTHORITY, "holidays", HOLIDAYS);
        URI_MATCHER.addURI(AUTHORITY, "employees", EMPLOYEES);
        URI_MATCHER.addURI(AUTHORITY, "forms", FORMS);
        URI_MATCHER.addURI(AUTHORITY, "work_flow_history", WORK_FLOW_HISTORY);
        URI_MATCHER.addURI(AUTHORITY, "work_flow_specs", WORK_FLOW_SPECS);
        URI_MATCHER.addURI(AUTHORITY, "works/invitations", WORK_INVITATIONS);
        URI_MATCHER.addURI(AUTHORITY, "pending", PENDING_ITEMS);
    }

    /** The tables whose rows carry a dirty flag that sync uploads. */
    private static final String[] SYNCED_TABLES = { "customers", "customer_status", "customer_tags",
            "customer_events", "locations", "work_records", "leaves", "day_plans", "forms", "form_fields",
            "work_flow_status", "works", "work_statuses", "action_statuses", "action_invitations",
            "assignments", "work_form_links", "entities", "custom_entities" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> tableArgs = new ArrayList<String>(); // the values of the table's and appended where's ?s
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS:
                builder.setTables("settings");
                break;
            case SYNC:
                return AppComponents.getInstance(getContext()).readSession()
                        .rawQuery(buildPendingCountQuery(), null);
            case CUSTOMERS:
                builder.setTables(buildCustomersTable(projection, tableArgs));
                break;
            case CUSTOMER_ID:
                builder.setTables(buildCustomersTable(projection, tableArgs));
                builder.appendWhere("_id = ?");
                tableArgs.add(String.valueOf(Long.parseLong(uri.getLastPathSegment())));
                break;
            case HOLIDAYS:
                builder.setTables("holidays");
                break;
            case EMPLOYEES:
                builder.setTables("employees");
                break;
            case FORMS:
                builder.setTables("forms");
                break;
            case WORK_FLOW_HISTORY:
                builder.setTables("work_flow_history");
                break;
            case WORK_FLOW_SPECS:
                builder.setTables("work_flow_specs s1");
                break;
            case PENDING_ITEMS:
                builder.setTables(buildPendingItemsTable(tableArgs));
                break;
            case WORK_INVITATIONS:
                builder.setTables("(SELECT works.*,"
                        + " (SELECT COUNT(*) FROM action_invitations ai WHERE ai.local_work_id = works._id"
                        + " AND ai.accepted = 'true') AS accepted_action_invitations,"
                        + " (SELECT COUNT(*) FROM action_invitations ai WHERE ai.local_work_id = works._id"
                        + " AND ai.active = 'true') AS active_action_invitations"
                        + " FROM works)");
                // An argument with no placeholder of its own is the work spec id.
                if (selectionArgs != null && selectionArgs.length > countPlaceholders(selection)) {
                    selection = TextUtils.isEmpty(selection) ? "work_spec_id = ?"
                            : "(" + selection + ") AND work_spec_id = ?";
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!tableArgs.isEmpty()) {
            if (selectionArgs != null) {
                tableArgs.addAll(Arrays.asList(selectionArgs));
            }
            selectionArgs = tableArgs.toArray(new String[0]);
        }
        Cursor cursor = builder.query(AppComponents.getInstance(getContext()).readSession().getDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * customers, with one {@code val_<fieldSpecId>} column for each such name in the projection,
     * as a subquery so that the selection and sort order can name them too; the field spec ids go
     * into tableArgs.
     */
    private static String buildCustomersTable(String[] projection, List<String> tableArgs) {
        List<String> valueColumns = new ArrayList<String>();
        if (projection != null) {
            for (String column : projection) {
                if (column.startsWith("val_") && TextUtils.isDigitsOnly(column.substring(4))
                        && column.length() > 4) {
                    valueColumns.add(column);
                }
            }
        }
        if (valueColumns.isEmpty()) {
            return "customers";
        }
        StringBuilder table = new StringBuilder("(SELECT customers.*");
        for (String column : valueColumns) {
            table.append(", (SELECT ff.value FROM form_fields ff WHERE ff.local_form_id = customers.local_form_id")
                    .append(" AND ff.field_spec_id = ? LIMIT 1) AS ").append(column);
            tableArgs.add(column.substring(4));
        }
        return table.append(" FROM customers)").toString();
    }

    private static String buildPendingCountQuery() {
        StringBuilder sql = new StringBuilder("SELECT 0");
        for (String table : SYNCED_TABLES) {
            sql.append(" + (SELECT COUNT(*) FROM ").append(table).append(" WHERE dirty = 'true')");
        }
        return sql.append(" AS pending_count").toString();
    }

    /**
     * The pending rows per table; locations is split into "tracks" and "locations" (the track
     * purpose, once for each, goes into tableArgs).
     */
    private static String buildPendingItemsTable(List<String> tableArgs) {
        StringBuilder sql = new StringBuilder("(SELECT * FROM (");
        for (int i = 0; i < SYNCED_TABLES.length; i++) {
            String table = SYNCED_TABLES[i];
            String where = " WHERE dirty = 'true'";
            if (i > 0) {
                sql.append(" UNION ALL ");
            }
            if ("locations".equals(table)) {
                sql.append("SELECT ").append(i + 1).append(" AS _id, 'tracks' AS name, COUNT(*) AS pending_count FROM locations")
                        .append(where).append(" AND purpose = ? UNION ALL ");
                where += " AND (purpose IS NULL OR purpose != ?)";
                tableArgs.add(String.valueOf(LocationDao.PURPOSE_TRACK));
                tableArgs.add(String.valueOf(LocationDao.PURPOSE_TRACK));
                sql.append("SELECT ").append(100 + i).append(" AS _id, 'locations' AS name, COUNT(*) AS pending_count FROM locations").append(where);
            } else {
                sql.append("SELECT ").append(i + 1).append(" AS _id, '").append(table)
                        .append("' AS name, COUNT(*) AS pending_count FROM ").append(table).append(where);
            }
        }
        return sql.append(") WHERE pending_count > 0)").toString();
    }

    private static int countPlaceholders(String selection) {
        int count = 0;
        if (selection != null) {
            for (int i = 0; i < selection.length(); i++) {
                if (selection.charAt(i) == '?') {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CUSTOMER_ID:
            case SYNC:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + uri.getPathSegments().get(0);
            case -1:
                return null;
            default:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + uri.getLastPathSegment();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
