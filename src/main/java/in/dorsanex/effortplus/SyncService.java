package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.db.ReminderRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FollowUpJobConfig;
import in.dorsanex.effortplus.model.FollowUpWorkConfig;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.JobType;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.SubTaskDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.y3.ApprovalRequestRepository;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DatabaseHelper;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The WorkManager worker that talks to the company server: provisioning with the device code,
 * login with email and password or phone and activation code, and the sync itself (the records
 * the app marks dirty go up; the employee's settings, specs, customers, forms, works, day plans
 * and holidays come down into the tables). Screens learn the outcome from local broadcasts:
 * {@code loginInitSuccess} / {@code loginInitDone} (login), {@code initDone} (provisioning) and
 * {@code in.dorsanex.effortplus.SYNC_DONE} at the end of every run, with the server's result
 * {@code code}, {@code description}, {@code message} and {@code smsc} when it refused.
 */
public class SyncService extends Worker {

    /** Unique work name, and the tag WorkManager gives every request for this worker. */
    public static final String TAG = "in.dorsanex.effortplus.SyncService";
    /** Tag of the sync work AppUtils enqueues (WorkActivity's "interrupt sync" cancels it). */
    public static final String WORK_TAG = "in.dorsanex.effortplus.SYNC_WORK";

    public static final String KEY_OVERRIDE = "override";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_INIT = "init";
    public static final String KEY_AUTH = "auth";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PHONE = "empPhone";
    public static final String KEY_ACTIVATION_CODE = "activationcode";
    public static final String KEY_SYNC_SOURCE = "syncSource";
    public static final String KEY_SYNC_TYPE = "syncType";

    public static final String ACTION_SYNC_DONE = "in.dorsanex.effortplus.SYNC_DONE";
    public static final String ACTION_SYNC_PROCESS = "in.dorsanex.effortplus.SYNC_PROCESS";
    public static final String ACTION_HUGE_SYNC = "in.dorsanex.effortplus.ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING";
    public static final String EXTRA_SYNC_TYPE = "in.dorsanex.effortplus.EXTRA_SYNC_TYPE";
    public static final String ACTION_SYNC_EXCEPTION = "SyncExceptionAction";

    /** An answer at least this long is announced as a huge sync. */
    private static final int HUGE_RESPONSE_LENGTH = 1024 * 1024;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** False while a form or work is being edited: background syncs then wait. */
    public static volatile boolean syncEnabled = true;
    /** Set by WorkActivity while the user waits for a sync they asked for. */
    public static volatile boolean manualSyncRequested;
    /** Cleared before an online submission. */
    public static volatile boolean syncFlag;
    private static volatile boolean running;

    /**
     * Tables whose rows the app marks dirty = 'true' until the server has them, with the name of
     * their array in the upload. Forms, form values, customers, works and check-ins have their own
     * handling.
     */
    private static final String[][] UPLOADED_TABLES = {
            {"customer_status", "customerStatus"}, {"customer_tags", "customerTags"},
            {"customer_events", "customerEvents"}, {"locations", "locations"}, {"work_records", "workRecords"},
            {"leaves", "leaves"}, {"day_plans", "dayPlans"}, {"work_flow_status", "workFlowStatus"},
            {"work_statuses", "workStatuses"}, {"action_statuses", "actionStatuses"},
            {"action_invitations", "actionInvitations"}, {"assignments", "assignments"},
            {"work_form_links", "workFormLinks"}, {"entities", "entities"}, {"custom_entities", "customEntities"},
            {"events", "events"}};

    public SyncService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Whether a sync is running now. */
    public static boolean isSyncRunning() {
        return running;
    }

    /**
     * Enqueues a sync as the unique work {@link #TAG}, tagged {@link #WORK_TAG}; input keys are
     * the KEY_ constants.
     */
    public static void enqueue(Context context, Data input, ExistingWorkPolicy policy) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncService.class)
                .setInputData(input)
                .addTag(WORK_TAG)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TAG, policy, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        boolean override = input.getBoolean(KEY_OVERRIDE, false);
        boolean login = input.getBoolean(KEY_LOGIN, false);
        boolean auth = input.getBoolean(KEY_AUTH, false);
        boolean init = input.getBoolean(KEY_INIT, false);
        String source = input.getString(KEY_SYNC_SOURCE);
        String syncType = input.getString(KEY_SYNC_TYPE);
        Context context = getApplicationContext();
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        EffortApplication.logToDbIfEnabled("SyncService", "sync from " + source + (syncType == null ? "" : " (" + syncType + ")"));

        // While a form is open only the syncs a person started go ahead.
        if (!syncEnabled && !login && !override && !auth && !init && !"ManualSync".equals(syncType)) {
            EffortApplication.logMessage("SyncService", "sync paused while editing; skipped " + source);
            send(new Intent(ACTION_SYNC_DONE));
            return Result.success();
        }
        running = true;
        prefs.putString("syncStartedAtMillis", String.valueOf(System.currentTimeMillis()));
        prefs.putString("last_attempted_sync_time", DateUtils2.getCurrentDateTime());
        // Who waits for the outcome: the login screen (loginInit* broadcasts) for a login, and for
        // an override (either screen may have asked); the other screens for SYNC_DONE.
        boolean loginWaits = login || override;
        boolean syncWaits = !login;
        try {
            if (login) {
                JSONObject answer = request("service/employee/login", false, override, loginBody(input));
                if (isFailure(answer)) {
                    sendFailure(answer, loginWaits, syncWaits);
                    return Result.success();
                }
                // Another employee than the one signed in here gets a database file of their own,
                // with the device's code; the last one's file is kept for switching back.
                String signedIn = prefs.getString("employeeId");
                JSONObject account = answer.optJSONObject("settings");
                if (!TextUtils.isEmpty(signedIn) && account != null
                        && !signedIn.equals(account.optString("employeeId"))) {
                    String code = prefs.getString("code");
                    DatabaseHelper.switchTo(context, DatabaseHelper.newFileName());
                    prefs.putString("code", code);
                }
                storeAccount(answer);
                send(new Intent("loginInitSuccess"));
                loginWaits = false;
                syncWaits = true;
            } else if (TextUtils.isEmpty(prefs.getString("employeeId")) || auth) {
                JSONObject answer = request("service/device/provision", false, override, null);
                if (isFailure(answer)) {
                    sendFailure(answer, loginWaits, syncWaits);
                    return Result.success();
                }
                storeAccount(answer);
                send(new Intent("initDone"));
                if (loginWaits) {
                    send(new Intent("loginInitSuccess"));
                    loginWaits = false;
                }
            }
            JSONObject answer = sync(override);
            if (isFailure(answer)) {
                sendFailure(answer, loginWaits, syncWaits);
                return Result.success();
            }
            send(new Intent(ACTION_SYNC_DONE));
            // The forms now have their server ids: the files saved with them follow.
            AppUtils.checkPendingUploads(context);
            return Result.success();
        } catch (IOException e) {
            EffortApplication.logToDbIfEnabled("SyncService", "network failure: " + e);
            sendError("Could not reach the server. Please check your internet connection.", loginWaits, syncWaits);
            return Result.success();
        } catch (JSONException | RuntimeException e) {
            EffortApplication.logToDbIfEnabled("SyncService", "sync failed: " + e);
            Intent exception = new Intent(ACTION_SYNC_EXCEPTION);
            exception.putExtra("exceptionCaughtFromSync", String.valueOf(e));
            send(exception);
            sendError("Sync failed: " + e.getMessage(), loginWaits, syncWaits);
            return Result.success();
        } finally {
            prefs.putString("syncStartedAtMillis", "");
            prefs.putString("hugeResponseInsync", "false");
            running = false;
        }
    }

    // ---- requests

    private static JSONObject loginBody(Data input) throws JSONException {
        JSONObject body = new JSONObject();
        String username = input.getString(KEY_USERNAME);
        if (!TextUtils.isEmpty(username)) {
            body.put("username", username);
            body.put("password", input.getString(KEY_PASSWORD));
        } else {
            body.put("empPhone", input.getString(KEY_PHONE));
            body.put("activationCode", input.getString(KEY_ACTIVATION_CODE));
        }
        return body;
    }

    /**
     * Calls a service path (GET without a body, POST with one) with the common parameters and
     * returns the answer's JSON object.
     */
    private JSONObject request(String path, boolean withEmployee, boolean override, JSONObject body)
            throws IOException, JSONException {
        Context context = getApplicationContext();
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(context)).buildUpon().appendEncodedPath(path);
        AppUtils.appendCommonParameters(context, builder, withEmployee);
        if (override) {
            builder.appendQueryParameter("override", "true");
        }
        Request.Builder request = new Request.Builder().url(builder.build().toString());
        if (body != null) {
            request.post(RequestBody.create(JSON, body.toString()));
            request.header("Content-Type", "application/json;charset=UTF-8");
        }
        try (Response response = AppUtils.getHttpClient(context).newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + path);
            }
            String text = response.body().string();
            if (text.length() >= HUGE_RESPONSE_LENGTH) {
                PreferenceStore.getInstance(context).putString("hugeResponseInsync", "true");
                Intent huge = new Intent(ACTION_HUGE_SYNC);
                huge.putExtra(EXTRA_SYNC_TYPE, getInputData().getString(KEY_SYNC_TYPE) == null ? "sync"
                        : getInputData().getString(KEY_SYNC_TYPE));
                send(huge);
            }
            Object json = new JSONTokener(text).nextValue();
            if (!(json instanceof JSONObject)) {
                throw new JSONException("unexpected answer from " + path);
            }
            return (JSONObject) json;
        }
    }

    private static boolean isFailure(JSONObject answer) {
        return answer.has("code") && !answer.isNull("code");
    }

    // ---- the sync

    /** Uploads the dirty records, stores the answer, and marks what the server acknowledged. */
    private JSONObject sync(boolean override) throws IOException, JSONException {
        Context context = getApplicationContext();
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        String startTime = DateUtils2.getCurrentDateTime();
        prefs.putString("sqlSyncStartTime", startTime);
        progress("Preparing data to send...");
        Upload upload = collectUpload();
        progress("Syncing with the server...");
        JSONObject answer = request("service/sync/" + prefs.getString("employeeId"), true, override, upload.body);
        if (isFailure(answer)) {
            return answer;
        }
        progress("Saving the server's data...");
        DbSession session = AppComponents.getInstance(context).writeSession();
        session.beginTransaction();
        try {
            markAcknowledged(session, upload, answer.optJSONObject("acknowledgements"));
            storeAccount(answer);
            storeDownload(session, answer);
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
        prefs.putString("remoteSyncTime", answer.optString("syncTime", startTime));
        prefs.putString("localSyncTime", DateUtils2.getCurrentDateTime());
        prefs.putString("isFirstSyncTriggered", "false");
        manualSyncRequested = false;
        progress("Sync completed.");
        return answer;
    }

    /** What a sync sends: the body, the local ids of the rows in each of its arrays, and the rows as sent. */
    private static final class Upload {
        final JSONObject body = new JSONObject();
        final Map<String, String> tableOfKind = new HashMap<>();
        final Map<String, List<Long>> idsOfKind = new HashMap<>();
        final List<Long> formValueIds = new ArrayList<>();
        final Map<String, ContentValues> sentRows = new HashMap<>();

        /** Keeps the cursor's row as sent, by table and _id. */
        void keep(String table, Cursor cursor) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            sentRows.put(table + ":" + row.getAsString("_id"), row);
        }

        /** Whether the row is now as it was sent (not edited while the request was under way). */
        boolean unchanged(DbSession session, String table, long id) {
            try (Cursor cursor = session.rawQuery("SELECT * FROM " + table + " WHERE _id = ?",
                    new String[] {String.valueOf(id)})) {
                ContentValues row = new ContentValues();
                if (cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                }
                return row.equals(sentRows.get(table + ":" + id));
            }
        }
    }

    private Upload collectUpload() throws JSONException {
        DbSession session = AppComponents.getInstance(getApplicationContext()).readSession();
        Upload upload = new Upload();
        // Forms: those saved (not drafts, not temporary search results) and not yet at the server.
        Map<String, String> formKeys = new HashMap<>();
        formKeys.put("_id", "clientFormId");
        formKeys.put("remote_id", "formId");
        formKeys.put("form_identifier", "identifier");
        formKeys.put("local_creation_time", "createdTime");
        formKeys.put("local_modification_time", "modifiedTime");
        List<Long> formIds = addRows(session, upload, "forms", "forms", "dirty = 'true'"
                + " AND (draft IS NULL OR draft != 'true') AND (temporary IS NULL OR temporary != 'true')", formKeys);
        // The values of those forms, and the changed values of forms the server already has.
        Map<Long, Long> remoteFormIds = remoteIds(session, "forms");
        Map<String, String> valueKeys = new HashMap<>();
        valueKeys.put("_id", "clientId");
        valueKeys.put("local_form_id", "clientFormId");
        valueKeys.put("value", "fieldValue");
        JSONArray values = new JSONArray();
        try (Cursor cursor = session.rawQuery("SELECT * FROM form_fields WHERE local_form_id IN ("
                + DbSession.placeholders(formIds.size())
                + ") OR (dirty = 'true' AND local_form_id IN (SELECT _id FROM forms WHERE remote_id IS NOT NULL))",
                DbSession.args(formIds.toArray()))) {
            while (cursor.moveToNext()) {
                JSONObject value = rowToJson(cursor, valueKeys);
                putFormId(value, remoteFormIds);
                values.put(value);
                upload.formValueIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                upload.keep("form_fields", cursor);
            }
        }
        upload.body.put("formFields", values);
        Map<String, String> sectionKeys = new HashMap<>();
        sectionKeys.put("_id", "clientId");
        sectionKeys.put("local_form_id", "clientFormId");
        sectionKeys.put("field_spec_id", "sectionFieldSpecId");
        sectionKeys.put("value", "fieldValue");
        JSONArray sectionValues = new JSONArray();
        try (Cursor cursor = session.rawQuery("SELECT * FROM form_section_values WHERE local_form_id IN ("
                + DbSession.placeholders(formIds.size()) + ")", DbSession.args(formIds.toArray()))) {
            while (cursor.moveToNext()) {
                JSONObject value = rowToJson(cursor, sectionKeys);
                putFormId(value, remoteFormIds);
                sectionValues.put(value);
            }
        }
        upload.body.put("formSectionFields", sectionValues);
        // Customers, in the model's own JSON.
        JSONArray customers = new JSONArray();
        List<Long> customerIds = new ArrayList<>();
        try (Cursor cursor = session.rawQuery("SELECT * FROM customers WHERE dirty = 'true'", null)) {
            while (cursor.moveToNext()) {
                Customer customer = new Customer();
                customer.load(cursor);
                JSONObject json = customer.toJson(getApplicationContext());
                if (json != null) {
                    customers.put(json);
                    customerIds.add(customer.getLocalId());
                    upload.keep("customers", cursor);
                }
            }
        }
        upload.body.put("customers", customers);
        upload.tableOfKind.put("customers", "customers");
        upload.idsOfKind.put("customers", customerIds);
        Map<String, String> workKeys = new HashMap<>();
        workKeys.put("_id", "clientWorkId");
        workKeys.put("remote_id", "workId");
        workKeys.put("local_form_id", "clientFormId");
        workKeys.put("assigned_employee_ids", "assignTo");
        // Works: not the row a new-work screen holds until it is saved (temporary).
        addRows(session, upload, "works", "works", "dirty = 'true'"
                + " AND (temporary IS NULL OR temporary != 'true')", workKeys);
        // A row the server has (a check-in checked out since, a decided workflow status, an edited
        // entity) goes up again under the server's id, so the server replaces its own record.
        Map<String, String> plainKeys = new HashMap<>();
        plainKeys.put("_id", "clientId");
        plainKeys.put("remote_id", "id");
        for (String[] table : UPLOADED_TABLES) {
            addRows(session, upload, table[0], table[1], "dirty = 'true'", plainKeys);
        }
        addRows(session, upload, "check_ins", "checkIns", "dirty = 'true'", plainKeys);
        // A work status goes up under the keys it comes down with.
        for (JSONObject status : objects(upload.body.getJSONArray("workStatuses"))) {
            status.put("clientWorkId", status.remove("localWorkId")).put("clientFormId", status.remove("localFormId"));
        }
        // A workflow status goes up under the keys it comes down with; it names its form by the
        // phone's id and, once the server has it, by its own.
        for (JSONObject status : objects(upload.body.getJSONArray("workFlowStatus"))) {
            status.put("clientFormId", status.remove("localFormId")).put("workflowSpecId", status.remove("workFlowId"))
                    .put("formSpecUniqueId", status.remove("formUniqueId")).put("currentStage", status.remove("stage"));
            putFormId(status, remoteFormIds);
        }
        // Day plans go up as the server sends them down: its id, the date, the customers and custom
        // entities by server id.
        Map<Long, Long> remoteCustomerIds = remoteIds(session, "customers");
        Map<Long, Long> remoteEntityIds = remoteIds(session, "custom_entities");
        JSONArray plans = upload.body.getJSONArray("dayPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            plan.put("customerIds", remoteList(plan.optString("customerIds"), remoteCustomerIds))
                    .put("deletedCustomerIds", remoteList(plan.optString("deletedCustomerIds"), remoteCustomerIds))
                    .put("customEntityIds", remoteList(plan.optString("customEntityIds"), remoteEntityIds))
                    .put("date", plan.optString("planDate"));
        }
        // Check-ins name their customer, work or custom entity, and visit statuses their customer (and
        // the assigned route), by the server's id; they wait, dirty, until the server has it.
        Map<Long, Long> remoteWorkIds = remoteIds(session, "works");
        JSONArray checkIns = new JSONArray();
        for (JSONObject checkIn : objects(upload.body.getJSONArray("checkIns"))) {
            if (checkIn.optInt("type") == CheckInDao.TYPE_CUSTOMER) {
                checkIn.put("forId", remoteCustomerIds.get(checkIn.optLong("forId")));
            } else if (checkIn.optInt("type") == CheckInDao.TYPE_WORK) {
                checkIn.put("forId", remoteWorkIds.get(checkIn.optLong("forId")));
            } else if (checkIn.optInt("type") == CheckInDao.TYPE_CUSTOM_ENTITY) {
                checkIn.put("forId", remoteEntityIds.get(checkIn.optLong("forId")));
            }
            if (checkIn.has("forId")) {
                checkIns.put(checkIn);
            }
        }
        upload.body.put("checkIns", checkIns);
        Map<Long, Long> remoteRouteIds = remoteIds(session, "assigned_routes");
        JSONArray statuses = new JSONArray();
        for (JSONObject status : objects(upload.body.getJSONArray("customerStatus"))) {
            status.put("customerId", remoteCustomerIds.get(status.optLong("customerId")))
                    .put("remoteAssignedRouteId", remoteRouteIds.get(status.optLong("localAssignedRouteId")))
                    .remove("localAssignedRouteId");
            if (status.has("customerId")) {
                statuses.put(status);
            }
        }
        upload.body.put("customerStatus", statuses);
        // Jobs (a form's follow-up job among them) once kept for good; a customer's waits as above.
        Map<String, String> jobKeys = new HashMap<>();
        jobKeys.put("_id", "clientSideId");
        jobKeys.put("remote_id", "id");
        jobKeys.put("is_invitation", "invitation");
        addRows(session, upload, "jobs", "jobs", "dirty = 'true' AND (temporary IS NULL OR temporary != 'true')", jobKeys);
        JSONArray jobs = new JSONArray();
        for (JSONObject job : objects(upload.body.getJSONArray("jobs"))) {
            if (job.has("customFields")) {
                job.put("customFields", new JSONObject(job.getString("customFields")));
            }
            if (job.has("customerId")) {
                job.put("customerId", remoteCustomerIds.get(job.getLong("customerId")));
                if (!job.has("customerId")) {
                    continue;
                }
            }
            jobs.put(job);
        }
        upload.body.put("jobs", jobs);
        // Approval requests the server has not got (no server id yet): their plan by the server's
        // id, or, for a plan of this upload, by its local id (clientSideId) alone.
        Map<Long, Long> remotePlanIds = remoteIds(session, "day_plans");
        addRows(session, upload, "day_plan_approval_statuses", "dayPlanApprovalStatuses", "id IS NULL", plainKeys);
        for (JSONObject approval : objects(upload.body.getJSONArray("dayPlanApprovalStatuses"))) {
            approval.put("dayPlanId", remotePlanIds.get(approval.optLong("dayPlanId")));
        }
        String lastSync = PreferenceStore.getInstance(getApplicationContext()).getString("remoteSyncTime");
        if (!TextUtils.isEmpty(lastSync)) {
            upload.body.put("lastSyncTime", lastSync);
        }
        return upload;
    }

    /** Adds the rows of a table that match where as the array kind; returns their local ids. */
    private static List<Long> addRows(DbSession session, Upload upload, String table, String kind, String where,
            Map<String, String> keys) throws JSONException {
        JSONArray rows = new JSONArray();
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = session.rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
            while (cursor.moveToNext()) {
                rows.put(rowToJson(cursor, keys));
                ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                upload.keep(table, cursor);
            }
        }
        upload.body.put(kind, rows);
        upload.tableOfKind.put(kind, table);
        upload.idsOfKind.put(kind, ids);
        return ids;
    }

    /** A row as JSON: the column names in camelCase, or as keys says; NULL columns left out. */
    private static JSONObject rowToJson(Cursor cursor, Map<String, String> keys) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            String key = keys.containsKey(column) ? keys.get(column) : camelCase(column);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    json.put(key, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    json.put(key, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    json.put(key, cursor.getString(i));
                    break;
                default:
                    break;
            }
        }
        return json;
    }

    static String camelCase(String column) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : column.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    private static Map<Long, Long> remoteIds(DbSession session, String table) {
        Map<Long, Long> ids = new HashMap<>();
        try (Cursor cursor = session.rawQuery("SELECT _id, remote_id FROM " + table + " WHERE remote_id IS NOT NULL", null)) {
            while (cursor.moveToNext()) {
                ids.put(cursor.getLong(0), cursor.getLong(1));
            }
        }
        return ids;
    }

    /** Local ids joined by commas as the server's ids; those the server does not know are left out. */
    private static JSONArray remoteList(String localIds, Map<Long, Long> remoteIds) {
        JSONArray list = new JSONArray();
        for (String id : TextUtils.split(localIds, ",")) {
            Long remote = TextUtils.isEmpty(id.trim()) ? null : remoteIds.get(Long.valueOf(id.trim()));
            if (remote != null) {
                list.put(remote);
            }
        }
        return list;
    }

    private static void putFormId(JSONObject value, Map<Long, Long> remoteFormIds) throws JSONException {
        Long remote = remoteFormIds.get(value.optLong("clientFormId"));
        if (remote != null) {
            value.put("formId", remote);
        }
    }

    /**
     * Marks what the server acknowledged as synced: its id goes into remote_id (where the table
     * has one) and dirty becomes 'false' (a work status's unsynced too), but 'true' for a row changed
     * since it was sent (a form value's stays 'true'), so the change goes up next time. Forms the
     * server has are also submitted.
     */
    private static void markAcknowledged(DbSession session, Upload upload, JSONObject acknowledgements)
            throws JSONException {
        if (acknowledgements == null) {
            return;
        }
        for (Iterator<String> kinds = acknowledgements.keys(); kinds.hasNext(); ) {
            String kind = kinds.next();
            String table = upload.tableOfKind.get(kind);
            JSONArray acks = acknowledgements.optJSONArray(kind);
            if (table == null || acks == null) {
                continue;
            }
            // The server's id goes into remote_id, or into id where the table keeps it there.
            String remoteColumn = hasColumn(session, table, "remote_id") ? "remote_id"
                    : hasColumn(session, table, "id") ? "id" : null;
            boolean hasDirty = hasColumn(session, table, "dirty");
            String[] keys = ackKeys(kind);
            Set<Long> sent = new HashSet<>(upload.idsOfKind.get(kind));
            for (int i = 0; i < acks.length(); i++) {
                JSONObject ack = acks.getJSONObject(i);
                if (ack.isNull(keys[0]) || !sent.contains(ack.getLong(keys[0]))) {
                    continue;
                }
                ContentValues values = new ContentValues();
                if (hasDirty) {
                    values.put("dirty", upload.unchanged(session, table, ack.getLong(keys[0])) ? "false" : "true");
                }
                if (remoteColumn != null && !ack.isNull(keys[1])) {
                    values.put(remoteColumn, ack.getLong(keys[1]));
                }
                if ("forms".equals(table)) {
                    values.put("submitted", "true");
                    values.put("sync_failed", "false");
                }
                if ("work_statuses".equals(table)) {
                    values.put("unsynced", "false");
                }
                session.update(table, values, "_id = ?", new String[] {String.valueOf(ack.getLong(keys[0]))});
            }
        }
        for (Iterator<Long> ids = upload.formValueIds.iterator(); ids.hasNext(); ) {
            if (!upload.unchanged(session, "form_fields", ids.next())) {
                ids.remove();
            }
        }
        if (!upload.formValueIds.isEmpty()) {
            ContentValues clean = new ContentValues();
            clean.put("dirty", "false");
            session.update("form_fields", clean, "_id IN ("
                    + DbSession.placeholders(upload.formValueIds.size()) + ")",
                    DbSession.args(upload.formValueIds.toArray()));
        }
    }

    /** The keys of an acknowledgement: the app's id and the server's. */
    private static String[] ackKeys(String kind) {
        switch (kind) {
            case "forms":
                return new String[] {"clientFormId", "formId"};
            case "customers":
            case "jobs":
                return new String[] {"clientSideId", "id"};
            case "works":
                return new String[] {"clientWorkId", "workId"};
            default:
                return new String[] {"clientId", "id"};
        }
    }

    private static boolean hasColumn(DbSession session, String table, String column) {
        try (Cursor cursor = session.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- what the server sends

    /** The employee's identity and the company's settings, kept as preferences. */
    private void storeAccount(JSONObject answer) {
        JSONObject settings = answer.optJSONObject("settings");
        if (settings == null) {
            return;
        }
        PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!settings.isNull(key)) {
                prefs.putString(key, settings.optString(key));
            }
        }
    }

    /**
     * Stores the specs, menu entries, customers, custom entities, forms, works, day plans, routes,
     * holidays, employees (the own photo downloaded) and their groups, workflow statuses, job types
     * and customer field settings of a sync answer.
     */
    private void storeDownload(DbSession session, JSONObject answer) throws JSONException {
        Context context = getApplicationContext();
        for (JSONObject json : objects(answer.optJSONArray("formSpecs"))) {
            replace(session, "form_specs", FormSpec.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("fieldSpecs"))) {
            replace(session, "field_specs", fieldSpecValues(json));
        }
        for (JSONObject json : objects(answer.optJSONArray("sectionSpecs"))) {
            replace(session, "section_specs", SectionSpec.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("sectionFieldSpecs"))) {
            // A section's fields are field_specs rows of their section, keyed by their own id.
            json.put("fieldSpecId", json.optLong("sectionFieldSpecId"));
            replace(session, "field_specs", fieldSpecValues(json));
        }
        // The fields' rules (FieldRuleStore) and the options of list fields (FieldOptionsDb).
        for (JSONObject json : objects(answer.optJSONArray("fieldRules"))) {
            replace(session, "field_rules", FieldRule.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("fieldOptions"))) {
            ContentValues values = new ContentValues();
            values.put("_id", json.getLong("id"));
            AppUtils.putLong(values, "field_spec_id", AppUtils.getJsonLong(json, "fieldSpecId"));
            AppUtils.putLong(values, "list_id", AppUtils.getJsonLong(json, "listId"));
            AppUtils.putString(values, "code", AppUtils.getJsonString(json, "code"));
            AppUtils.putString(values, "name", AppUtils.getJsonString(json, "name"));
            AppUtils.putInteger(values, "display_order", AppUtils.getJsonInteger(json, "displayOrder"));
            replace(session, "field_options", values);
        }
        // What a field that picks records (forms, customers) narrows its list by: other fields' values.
        for (JSONObject json : objects(answer.optJSONArray("formFilteringCriterias"))) {
            replace(session, "form_filtering_criterias", FilterCriteria.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("workSpecs"))) {
            replace(session, "work_specs", WorkSpec.fromJson(json).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("workActionSpecs"))) {
            replace(session, "work_actions", ActionSpec.fromJson(json).toContentValues(null));
        }
        // The entries a work spec configures (FormDataStore): detail rows, labels, status names, attachment forms.
        for (JSONObject json : objects(answer.optJSONArray("workSpecEntries"))) {
            replace(session, "work_spec_entries", FormEntry.fromJson(json).toContentValues(null));
        }
        // The sub-tasks a work spec offers, keyed by the server's id.
        for (JSONObject json : objects(answer.optJSONArray("workSubTasks"))) {
            ContentValues values = SubTaskDto.fromJson(json).toContentValues(null);
            values.put("_id", json.getLong("id"));
            replace(session, "work_sub_tasks", values);
        }
        // Workflows of forms and the follow-up job/work each form offers.
        for (JSONObject json : objects(answer.optJSONArray("workFlowSpecs"))) {
            replace(session, "work_flow_specs", FormAccess.fromJson(json, context).toContentValues(null));
        }
        // The form keys each workflow takes in.
        for (JSONObject json : objects(answer.optJSONArray("workFlowEntityMappings"))) {
            replace(session, "work_flow_entity_mappings", serverRow(json, "work_flow_id", "mapping_entity_id"));
        }
        for (JSONObject json : objects(answer.optJSONArray("followUpJobConfigs"))) {
            replace(session, "follow_up_job_configs", FollowUpJobConfig.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("followUpWorkConfigs"))) {
            replace(session, "follow_up_work_configs", FollowUpWorkConfig.fromJson(json, context).toContentValues(null));
        }
        for (JSONObject json : objects(answer.optJSONArray("holidays"))) {
            ContentValues values = new ContentValues();
            values.put("_id", json.getLong("id"));
            values.put("remote_id", json.getLong("id"));
            values.put("name", json.optString("name"));
            values.put("description", json.optString("description"));
            AppUtils.putString(values, "start_time", AppUtils.getJsonString(json, "startTime"));
            AppUtils.putString(values, "end_time", AppUtils.getJsonString(json, "endTime"));
            replace(session, "holidays", values);
        }
        String self = PreferenceStore.getInstance(context).getString("employeeId");
        for (JSONObject json : objects(answer.optJSONArray("employees"))) {
            if (json.has("imageMediaId") && json.optString("id").equals(self)) {
                // The employee's own photo, kept by the server as media: the file it is downloaded into.
                json.put("imagePath", downloadMedia(json.getLong("imageMediaId")));
            }
            ContentValues values = Employee.fromJson(json, context).toContentValues(null);
            if (!values.containsKey("emp_id")) {
                continue;
            }
            if (session.update("employees", values, "emp_id = ?", new String[] {values.getAsString("emp_id")}) == 0) {
                session.insert("employees", null, values);
            }
        }
        for (JSONObject json : objects(answer.optJSONArray("employeeGroups"))) {
            replace(session, "employee_groups", serverRow(json, "remote_id", "name", "employee_ids", "team_type_id"));
        }
        for (JSONObject json : objects(answer.optJSONArray("customerTypes"))) {
            // Updated in place, so the type filter's choice (checked) stays.
            ContentValues values = CustomFieldDefinition.fromJson(json, context).toContentValues(null);
            if (session.update("customer_types", values, "_id = ?", new String[] {values.getAsString("_id")}) == 0) {
                session.insert("customer_types", null, values);
            }
        }
        for (JSONObject json : objects(answer.optJSONArray("menuEntries"))) {
            // The company's modules and menu items, keyed by their module id.
            ContentValues values = new ContentValues();
            values.put("_id", json.getLong("moduleId"));
            values.put("module_id", json.getLong("moduleId"));
            values.put("name", json.optString("name"));
            values.put("enabled", String.valueOf(json.optBoolean("enabled")));
            values.put("display_order", json.optInt("displayOrder"));
            AppUtils.putInteger(values, "type", AppUtils.getJsonInteger(json, "type"));
            AppUtils.putString(values, "value", AppUtils.getJsonString(json, "value"));
            replace(session, "menu_entries", values);
        }
        progress("Saving customers...");
        SearchResponseParser customers = new SearchResponseParser(context);
        customers.store(session, answer);
        // Custom entity specs (keyed by the server's id) and their records with their field values.
        for (JSONObject json : objects(answer.optJSONArray("customEntitySpecs"))) {
            replace(session, "custom_entity_specs", CustomType.fromJson(json, context).toContentValues(null));
        }
        CustomEntityDao entities = CustomEntityDao.getInstance(context);
        for (JSONObject json : objects(answer.optJSONArray("customEntities"))) {
            CustomEntity entity = CustomEntity.fromJson(json, context);
            entity.setLocalId(entities.getLocalId(entity.getRemoteId()));
            entities.save(entity, session, null);
            if (json.has("fields")) {
                String[] entityId = {String.valueOf(entity.getLocalId())};
                session.delete("attribute_values", "entity_id = ?", entityId);
                for (JSONObject field : objects(json.optJSONArray("fields"))) {
                    AttributeValue value = AttributeValue.fromJson(field, context);
                    value.setEntityId(entity.getLocalId());
                    session.insert("attribute_values", null, value.toContentValues(null));
                }
            }
        }
        // Day plans name their customers and custom entities by server id: stored after them.
        for (JSONObject json : objects(answer.optJSONArray("dayPlans"))) {
            DayPlanRepository.getInstance(context).save(session, DayPlan.fromJson(json, context));
        }
        // Approval requests and the decisions on them, each once (the phone's own came back with the
        // server's id): the latest gives its plan its status.
        Map<Long, Long> localPlanIds = new HashMap<>();
        for (Map.Entry<Long, Long> plan : remoteIds(session, "day_plans").entrySet()) {
            localPlanIds.put(plan.getValue(), plan.getKey());
        }
        for (JSONObject json : objects(answer.optJSONArray("dayPlanApprovalStatuses"))) {
            DayPlanApprovalStatus status = DayPlanApprovalStatus.fromJson(json, context);
            Long planId = localPlanIds.get(status.getDayPlanId());
            try (Cursor cursor = session.rawQuery("SELECT _id FROM day_plan_approval_statuses WHERE id = ?",
                    new String[] {json.optString("id")})) {
                if (planId == null || cursor.moveToFirst()) {
                    continue;
                }
            }
            status.setDayPlanId(planId);
            ApprovalRequestRepository.getInstance(context).saveApprovalStatus(status);
        }
        progress("Saving forms...");
        JSONObject forms = answer.optJSONObject("forms");
        if (forms != null) {
            new FormJsonParser(context).store(session, forms, true);
        }
        progress("Saving works...");
        WorkRepository works = WorkRepository.getInstance(context);
        for (JSONObject json : objects(answer.optJSONArray("works"))) {
            Work work = Work.fromJson(json, context, false);
            if (work != null) {
                works.saveWork(session, work, null, true);
                String remarks = AppUtils.getJsonString(json, "remarks");
                Date reminderDate = AppUtils.getJsonDate(json, "reminderDate");
                if (reminderDate != null && !TextUtils.isEmpty(remarks)) {
                    ReminderRepository.getInstance(context).save(session, work, remarks, reminderDate);
                }
            }
        }
        for (JSONObject json : objects(answer.optJSONArray("workStatus"))) {
            WorkStatus status = WorkStatus.fromJson(json, context);
            if (status != null) {
                replace(session, "work_statuses", status.toContentValues(null));
            }
        }
        for (JSONObject json : objects(answer.optJSONArray("jobTypes"))) {
            // Updated in place, so the jobs filter's choice (selected) stays.
            ContentValues values = JobType.fromJson(json).toContentValues(null);
            values.put("_id", json.getLong("id"));
            ContentValues named = new ContentValues(values);
            named.remove("selected");
            if (session.update("job_types", named, "_id = ?", new String[] {json.getString("id")}) == 0) {
                session.insert("job_types", null, values);
            }
        }
        // Routes name their customers by server id, the phone by local id.
        CustomerRepository customerIds = CustomerRepository.getInstance(context);
        for (JSONObject json : objects(answer.optJSONArray("routes"))) {
            ContentValues values = serverRow(json, "remote_id", "name");
            values.put("customer_ids", AppUtils.localIds(json.optJSONArray("customerIds"), customerIds::getLocalIdByRemoteId));
            replace(session, "routes", values);
        }
        for (JSONObject json : objects(answer.optJSONArray("assignedRoutes"))) {
            replace(session, "assigned_routes", serverRow(json, "remote_id", "route_id", "start_date", "end_date", "completed"));
        }
        // The workflow statuses of the forms the employee approves (is_in_group 1: the home's
        // requests to approve) or submitted, on the forms stored above; a change made on the phone
        // stays until the server has confirmed it (dirty).
        WorkflowStatusStore workflows = WorkflowStatusStore.getInstance(context);
        for (JSONObject json : objects(answer.optJSONArray("workFlowStatus"))) {
            ApprovalRecord2 status = ApprovalRecord2.fromJson(json, context);
            if (status.getFormId() == null) {
                status.setFormId(FormRepository.getInstance(context).getLocalIdByRemoteId(AppUtils.getJsonLong(json, "formId")));
            }
            ApprovalRecord2 stored = workflows.getApproval(session, status.getFormId());
            if (status.getFormId() != null && (stored == null || !Boolean.TRUE.equals(stored.getDirty()))) {
                ContentValues group = new ContentValues();
                group.put("is_in_group", String.valueOf(status.getAssigneeId()).equals(self) ? 1 : 0);
                workflows.saveApproval(session, status, group);
            }
        }
        // The steps of those requests, for the request's status view.
        for (JSONObject json : objects(answer.optJSONArray("workFlowHistory"))) {
            ContentValues values = serverRow(json, "status", "status_message", "action_by", "action_time", "remarks",
                    "submitted_by", "submitted_time", "submitter_id");
            values.put("local_form_id", FormRepository.getInstance(context).getLocalIdByRemoteId(AppUtils.getJsonLong(json, "formId")));
            replace(session, "work_flow_history", values);
        }
        // The customer screen's field settings and the placement of fields per customer type.
        for (JSONObject json : objects(answer.optJSONArray("customerFields"))) {
            replace(session, "customer_fields", serverRow(json, "customer_type_id", "field_spec_unique_id",
                    "display_order", "field_id", "section_id", "position", "visibility", "required", "is_unique"));
        }
    }

    /**
     * Downloads a media file of the server into the media folder, once (the file is named by its
     * id); its path, or null when the download failed.
     */
    private String downloadMedia(long mediaId) {
        Context context = getApplicationContext();
        File file = new File(AppUtils.getMediaDirectoryPath(), "media-" + mediaId);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        AppUtils.prepareStorage(context);
        try (Response response = AppUtils.getHttpClient(context).newCall(AppUtils.mediaDownloadRequest(context, mediaId)).execute();
                OutputStream out = new FileOutputStream(file)) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            out.write(response.body().bytes());
            return file.getAbsolutePath();
        } catch (IOException e) {
            EffortApplication.logToDbIfEnabled("SyncService", "download of media " + mediaId + " failed: " + e);
            file.delete();
            return null;
        }
    }

    /**
     * A row keyed by the server's id ("id"), with the columns from their camel-case keys (remote_id
     * from "id"); an array becomes its values joined by commas.
     */
    private static ContentValues serverRow(JSONObject json, String... columns) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("_id", json.getLong("id"));
        for (String column : columns) {
            Object value = json.opt("remote_id".equals(column) ? "id" : camelCase(column));
            if (value instanceof JSONArray) {
                values.put(column, ((JSONArray) value).join(","));
            } else if (value != null && value != JSONObject.NULL) {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /** The field_specs columns of a field spec of the server (the whole spec in the json column). */
    private static ContentValues fieldSpecValues(JSONObject json) {
        return FieldSpec.fromJson(json, null).toContentValues(null);
    }

    /** Inserts a row keyed by the server's id, replacing the one with the same _id. */
    private static void replace(DbSession session, String table, ContentValues values) {
        session.insertWithConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    result.add(json);
                }
            }
        }
        return result;
    }

    // ---- broadcasts

    private void progress(String message) {
        send(new Intent(ACTION_SYNC_PROCESS).putExtra("msg", message));
    }

    /**
     * The server's refusal, with its code, description, message and smsc, to the screens that
     * wait: loginInitDone and / or SYNC_DONE.
     */
    private void sendFailure(JSONObject answer, boolean loginWaits, boolean syncWaits) {
        EffortApplication.logToDbIfEnabled("SyncService", "refused with code " + answer.optString("code"));
        for (String action : actions(loginWaits, syncWaits)) {
            Intent intent = new Intent(action);
            intent.putExtra("code", answer.optString("code"));
            intent.putExtra("description", answer.optString("description", null));
            intent.putExtra("message", answer.optString("message", answer.optString("description", null)));
            intent.putExtra("smsc", answer.optString("smsc", null));
            send(intent);
        }
    }

    /** A failure without a server code (no network, a broken answer). */
    private void sendError(String description, boolean loginWaits, boolean syncWaits) {
        for (String action : actions(loginWaits, syncWaits)) {
            send(new Intent(action).putExtra("description", description).putExtra("message", description));
        }
    }

    private static List<String> actions(boolean loginWaits, boolean syncWaits) {
        List<String> actions = new ArrayList<>();
        if (loginWaits) {
            actions.add("loginInitDone");
        }
        if (syncWaits) {
            actions.add(ACTION_SYNC_DONE);
        }
        return actions;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
