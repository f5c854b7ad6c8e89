/*
 * Stand-in for the company's server (stubs/server; a test source root, not part of the app): the
 * records it holds and the answers it gives. It loads its company, employees, devices, specs,
 * customers, day plans, holidays, forms and works from its data file, keeps them in memory, adds
 * what the app uploads, and answers each service path from them.
 */
package in.dorsanex.effortplus.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.SQLiteDataSource;

/**
 * The server's records and its answers. Every answer is worked out from the records: provisioning
 * and login check what is sent against the employees and their devices, the sync stores what the
 * app uploads and returns what the employee may see, the searches filter the records.
 *
 * <p>Result codes (sent as {@code code} in a JSON body, HTTP 200): 1001 the company's certificate
 * has expired; 4018 unknown device (SMS provisioning) or wrong credentials; 4019 the employee is
 * bound to another device (a request with {@code override=true} from this device then takes it
 * over); 4020 login locked after too many wrong attempts; 4028 account expired; 4037 account
 * suspended; 4031 the employee must log in again; 4090 this device is no longer registered for
 * the employee; 5020 unknown device where the company provisions by login.
 */
public final class ServerStore {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final JSONObject company;
    private final JSONObject settings;
    private final List<JSONObject> employees;
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** Device code -> employee id, for a device that was told 4019 and may take the account over. */
    private final Map<String, Long> pendingSwitches = new HashMap<>();
    private final Map<Long, Integer> failedLogins = new HashMap<>();
    private final Random random = new Random();
    private long nextId = 100000;
    /** The phone and account of the request being answered: its device code and employee id. */
    private String requester;

    /** The tables a sync sends down, with the key that holds a record's server id. */
    private static final String[][] DOWNLOADED = {
            {"formSpecs", "formSpecId"}, {"fieldSpecs", "fieldSpecId"}, {"sectionSpecs", "sectionSpecId"},
            {"sectionFieldSpecs", "sectionFieldSpecId"}, {"workSpecs", "id"}, {"workActionSpecs", "id"},
            {"workSubTasks", "id"}, {"workSpecEntries", "id"}, {"territories", "id"}, {"customerTypes", "id"},
            {"holidays", "id"}, {"menuEntries", "moduleId"}, {"workFlowSpecs", "id"}, {"followUpJobConfigs", "id"},
            {"followUpWorkConfigs", "id"}, {"fieldRules", "id"}, {"fieldOptions", "id"},
            {"formFilteringCriterias", "id"}, {"employeeGroups", "id"}, {"jobTypes", "id"}, {"routes", "id"},
            {"customerFields", "id"}, {"workFlowEntityMappings", "id"}, {"customEntitySpecs", "id"},
            {"customEntities", "id"}};

    /** Uploaded record kinds: kind, key of the app's id, key of the server's id. */
    private static final String[][] UPLOADED = {
            {"forms", "clientFormId", "formId"}, {"customers", "clientSideId", "id"},
            {"works", "clientWorkId", "workId"}, {"jobs", "clientSideId", "id"}};

    ServerStore(JSONObject data) throws JSONException {
        company = data.getJSONObject("company");
        settings = data.optJSONObject("settings") != null ? data.getJSONObject("settings") : new JSONObject();
        employees = list(data.optJSONArray("employees"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = data.get(key);
            if (value instanceof JSONArray && !"employees".equals(key)) {
                List<JSONObject> rows = list((JSONArray) value);
                for (JSONObject row : rows) {
                    // A day plan's date "TODAY" is the day the server runs.
                    if ("TODAY".equals(row.optString("date"))) {
                        row.put("date", today);
                    }
                }
                tables.put(key, rows);
            }
        }
        for (List<JSONObject> rows : tables.values()) {
            for (JSONObject row : rows) {
                for (String idKey : new String[] {"id", "formId", "workId", "formSpecId", "fieldSpecId", "sectionSpecId", "sectionFieldSpecId"}) {
                    if (row.has(idKey) && row.get(idKey) instanceof Number) {
                        nextId = Math.max(nextId, row.getLong(idKey) + 1);
                    }
                }
            }
        }
        // A work gets its status (the action it is at, none yet) when it is created.
        for (JSONObject work : table("works")) {
            if (find("workStatuses", "workId", optLong(work, "workId")) == null) {
                table("workStatuses").add(new JSONObject().put("id", nextId++).put("workId", work.getLong("workId"))
                        .put("workSpecId", work.opt("workSpecId")).put("completed", false));
            }
        }
    }

    // ---- what tests may look at

    /** The records of one kind (e.g. "forms", "formFields", "customers", "locations"), a copy. */
    public synchronized List<JSONObject> records(String kind) throws JSONException {
        return new ArrayList<>(table(kind));
    }

    /** An employee's record (a copy), or null. */
    public synchronized JSONObject employee(long id) throws JSONException {
        JSONObject employee = findEmployee(id);
        return employee == null ? null : new JSONObject(employee.toString());
    }

    // ---- dispatch

    /** One HTTP answer. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JSONObject json) {
            return new Reply(200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request with its body as sent: a media upload keeps its bytes, every other body is JSON text. */
    synchronized Reply answer(String method, String path, Map<String, String> params, byte[] body) throws JSONException {
        String[] s = path.replaceAll("^/+", "").split("/");
        if (s.length == 4 && "service".equals(s[0]) && "media".equals(s[1]) && "upload".equals(s[2])) {
            requester = requester(params);
            return Reply.json(uploadMedia(id(s[3]), params, body));
        }
        return answer(method, path, params, new String(body, StandardCharsets.UTF_8));
    }

    synchronized Reply answer(String method, String path, Map<String, String> params, String body) throws JSONException {
        String[] s = path.replaceAll("^/+", "").split("/");
        if (s.length < 2 || !"service".equals(s[0])) {
            return Reply.text(404, "Not Found: " + path);
        }
        String route = String.join("/", java.util.Arrays.copyOfRange(s, 1, s.length));
        requester = requester(params);
        JSONObject in = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        if (route.equals("device/provision")) {
            return Reply.json(provision(params));
        } else if (route.equals("employee/login")) {
            return Reply.json(login(params, in));
        } else if (route.equals("resend/activition/code")) {
            return Reply.json(resendActivationCode(params.get("empPhone")));
        } else if (route.equals("company/signup")) {
            return Reply.json(signUp(in));
        } else if (route.startsWith("sync/") && s.length == 3) {
            return Reply.json(sync(id(s[2]), params, in));
        } else if (route.startsWith("customer/fetch/") && s.length == 5) {
            return Reply.json(fetchCustomer(id(s[3]), id(s[4]), params));
        } else if (route.startsWith("customer/search/area/location/") && s.length == 6) {
            return Reply.json(searchCustomersByExample(id(s[5]), params, in));
        } else if (route.startsWith("customer/search/") && s.length == 4) {
            return Reply.json(searchCustomers(id(s[3]), params));
        } else if (route.startsWith("work/search/") && s.length == 5) {
            return Reply.json(searchWorks(id(s[3]), id(s[4]), params));
        } else if (route.startsWith("work/advance/search/") && s.length == 6) {
            return Reply.json(advancedWorkSearch(id(s[4]), params, in));
        } else if (route.startsWith("form/details/") && s.length == 5) {
            return Reply.json(formDetails(id(s[3]), id(s[4]), params));
        } else if (route.startsWith("form/before/all/") && s.length == 6) {
            return Reply.json(formsBetween(id(s[4]), id(s[5]), params));
        } else if (route.startsWith("form/advance/search/") && s.length == 6) {
            return Reply.json(formSearch(id(s[4]), id(s[5]), params, in));
        } else if (route.startsWith("onlineForm/commit/") && s.length == 4) {
            return Reply.json(commitOnlineForm(id(s[3]), params));
        } else if (route.startsWith("online/form/submission/") && s.length == 5) {
            return onlineSubmission(id(s[4]), params, in);
        } else if (route.startsWith("work/details/all/") && s.length == 6) {
            return Reply.json(workDetails(id(s[4]), id(s[5]), params));
        } else if (route.equals("work/action/externalUser/fill")) {
            return Reply.json(externalFill(params));
        } else if (route.startsWith("dashboard/") && s.length == 3) {
            return dashboard(id(s[2]), params);
        } else if (route.startsWith("process/pdf/download/") && s.length == 6) {
            return pdf(id(s[4]), id(s[5]), params.get("entityType"));
        } else if (route.equals("apk/download")) {
            return apk();
        } else if (route.startsWith("media/download/") && s.length == 5) {
            return downloadMedia(id(s[3]), id(s[4]));
        }
        return Reply.text(404, "Not Found: " + path);
    }

    /** The app's latest build: latest.apk beside the data file (a placeholder; its MD5 is the settings' latestAPKChecksum). */
    private Reply apk() {
        try (InputStream in = ServerStore.class.getResourceAsStream("latest.apk")) {
            return in == null ? Reply.text(404, "Not Found: latest.apk")
                    : new Reply(200, "application/vnd.android.package-archive", in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- provisioning and login

    private JSONObject provision(Map<String, String> params) throws JSONException {
        String code = params.get("code");
        JSONObject failure = companyFailure();
        if (failure != null) {
            return failure;
        }
        JSONObject employee = null;
        if (isTrue(params.get("override")) && code != null && pendingSwitches.containsKey(code)) {
            employee = findEmployee(pendingSwitches.get(code));
        }
        if (employee == null) {
            employee = findEmployeeByDevice(code);
        }
        if (employee == null) {
            if ("sms".equalsIgnoreCase(company.optString("provisioning"))) {
                return failure("4018", "This device is not registered with " + company.optString("name")
                        + ". Send the registration SMS to provision it.");
            }
            return failure("5020", "This device is not registered with " + company.optString("name")
                    + ". Please log in to use it.");
        }
        failure = accountFailure(employee, true);
        if (failure != null) {
            return failure;
        }
        bindDevice(employee, code);
        return success(employee);
    }

    private JSONObject login(Map<String, String> params, JSONObject in) throws JSONException {
        String code = params.get("code");
        boolean override = isTrue(params.get("override"));
        JSONObject failure = companyFailure();
        if (failure != null) {
            return failure;
        }
        String username = in.optString("username", "").trim();
        String phone = in.optString("empPhone", "").trim();
        if (override && username.isEmpty() && phone.isEmpty()) {
            // "Yes" on the switch-device question: the request carries no credentials, only the
            // device that was told 4019.
            Long pending = code == null ? null : pendingSwitches.get(code);
            JSONObject employee = pending == null ? null : findEmployee(pending);
            if (employee == null) {
                return failure("4018", "Please log in again.");
            }
            failure = accountFailure(employee, false);
            if (failure != null) {
                return failure;
            }
            bindDevice(employee, code);
            return success(employee);
        }
        boolean byEmail = !username.isEmpty();
        JSONObject employee = null;
        for (JSONObject candidate : employees) {
            if (byEmail ? username.equalsIgnoreCase(candidate.optString("email"))
                    : !phone.isEmpty() && phone.equals(candidate.optString("phone"))) {
                employee = candidate;
            }
        }
        String wrong = byEmail ? "Incorrect email ID or Password" : "Incorrect Phone number or Activation code";
        if (employee == null) {
            return failure("4018", wrong);
        }
        long employeeId = employee.getLong("id");
        int maxFailures = company.optInt("maxFailedLogins", 5);
        int failures = failedLogins.getOrDefault(employeeId, 0);
        if (failures >= maxFailures) {
            return failure("4020", "Too many failed login attempts. Your login is locked; please contact your administrator.");
        }
        String secret = byEmail ? in.optString("password") : in.optString("activationCode", in.optString("activationcode"));
        String expected = byEmail ? employee.optString("password", null) : employee.optString("activationCode", null);
        if (expected == null || !expected.equals(secret)) {
            failures++;
            failedLogins.put(employeeId, failures);
            if (failures >= maxFailures) {
                return failure("4020", "Too many failed login attempts. Your login is locked; please contact your administrator.");
            }
            return failure("4018", wrong);
        }
        failedLogins.remove(employeeId);
        failure = accountFailure(employee, false);
        if (failure != null) {
            return failure;
        }
        String bound = employee.optString("deviceCode", null);
        if (!override && bound != null && !"null".equals(bound) && !bound.equals(code)) {
            pendingSwitches.put(code, employeeId);
            return failure("4019", "It looks like you're switching your device from another one. Click Continue to use this device.");
        }
        employee.remove("authRequired");
        bindDevice(employee, code);
        return success(employee);
    }

    private JSONObject resendActivationCode(String phone) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject employee : employees) {
            if (phone != null && !phone.isEmpty() && phone.equals(employee.optString("phone"))) {
                String activationCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                employee.put("activationCode", activationCode);
                // Sent by SMS in the real service; the stand-in prints it.
                System.out.println("activation code for " + phone + ": " + activationCode);
                return result.put("response", "success");
            }
        }
        return result.put("response", "failure").put("description", "No employee has this phone number.");
    }

    /**
     * A new company's sign-up (companyName, name, email, phone), kept as "signups"; refused when
     * an employee or an earlier sign-up already has the email.
     */
    private JSONObject signUp(JSONObject in) throws JSONException {
        String email = in.optString("email", "").trim();
        List<JSONObject> known = new ArrayList<>(employees);
        known.addAll(table("signups"));
        for (JSONObject other : known) {
            if (!email.isEmpty() && email.equalsIgnoreCase(other.optString("email"))) {
                return new JSONObject().put("response", "failure")
                        .put("description", "An account with this email already exists.");
            }
        }
        long id = nextId++;
        table("signups").add(new JSONObject(in.toString()).put("id", id).put("createdTime", format(new Date())));
        return new JSONObject().put("response", "success").put("id", id);
    }

    private void bindDevice(JSONObject employee, String code) throws JSONException {
        long employeeId = employee.getLong("id");
        pendingSwitches.values().removeIf(id -> id == employeeId);
        if (code != null && !code.isEmpty()) {
            employee.put("deviceCode", code);
        }
    }

    /** 1001 when the company's certificate has expired. */
    private JSONObject companyFailure() throws JSONException {
        Date validTo = parseDate(company.optString("certificateValidTo", null));
        if (validTo != null && validTo.before(startOfToday())) {
            return failure("1001", "The company's certificate has expired.");
        }
        return null;
    }

    /** 4028, 4037 or (for provisioning) 4031 from the employee's record; null when none applies. */
    private JSONObject accountFailure(JSONObject employee, boolean provisioning) throws JSONException {
        Date validTo = parseDate(employee.optString("validTo", null));
        if ("expired".equalsIgnoreCase(employee.optString("status"))
                || (validTo != null && validTo.before(startOfToday()))) {
            return failure("4028", "Your account has expired.");
        }
        if (!"active".equalsIgnoreCase(employee.optString("status", "active"))) {
            return failure("4037", "Your account is " + employee.optString("status")
                    + ". Please contact your administrator.");
        }
        if (provisioning && employee.optBoolean("authRequired")) {
            return failure("4031", "Please log in to continue.");
        }
        return null;
    }

    /**
     * Whether the device may act for the employee: the codes of accountFailure, 4090 when the
     * employee is unknown or has no device any more, 4019 when another device holds the account.
     */
    private JSONObject deviceFailure(long employeeId, Map<String, String> params) throws JSONException {
        JSONObject failure = companyFailure();
        if (failure != null) {
            return failure;
        }
        JSONObject employee = findEmployee(employeeId);
        if (employee == null) {
            return failure("4090", "This device is no longer registered. Please provision it again.");
        }
        failure = accountFailure(employee, true);
        if (failure != null) {
            return failure;
        }
        String code = params.get("code");
        String bound = employee.optString("deviceCode", null);
        if (bound == null || "null".equals(bound)) {
            return failure("4090", "This device is no longer registered for " + name(employee)
                    + ". Please provision it again.");
        }
        if (!bound.equals(code)) {
            if (isTrue(params.get("override"))) {
                bindDevice(employee, code);
                return null;
            }
            pendingSwitches.put(code, employeeId);
            return failure("4019", "It looks like you're switching your device from another one. Click Continue to use this device.");
        }
        return null;
    }

    private JSONObject failure(String code, String description) throws JSONException {
        return new JSONObject().put("status", "failure").put("code", code).put("description", description)
                .put("message", description).put("smsc", company.optString("smsc"));
    }

    /** The employee and the settings the app keeps (identity keys included). */
    private JSONObject success(JSONObject employee) throws JSONException {
        return new JSONObject().put("status", "success").put("employee", publicEmployee(employee))
                .put("settings", settingsFor(employee)).put("serverTime", format(new Date()));
    }

    private JSONObject settingsFor(JSONObject employee) throws JSONException {
        JSONObject result = new JSONObject(settings.toString());
        result.put("employeeId", String.valueOf(employee.getLong("id")));
        result.put("employeeName", name(employee));
        result.put("employeeNum", employee.optString("empNo"));
        result.put("employeeUnderId", join(subordinates(employee.getLong("id"))));
        result.put("smsc", company.optString("smsc"));
        result.put("companyName", company.optString("name"));
        // Signed in for the day: the employee's latest sign-in record (uploaded as "workRecords")
        // has a start and no stop.
        JSONObject latest = null;
        for (JSONObject record : table("workRecords")) {
            if (Long.valueOf(employee.getLong("id")).equals(optLong(record, "employeeId"))
                    && (latest == null || record.optString("startTime").compareTo(latest.optString("startTime")) >= 0)) {
                latest = record;
            }
        }
        if (latest != null) {
            result.put("working", String.valueOf(!latest.optString("startTime").isEmpty()
                    && latest.optString("stopTime").isEmpty()));
        }
        return result;
    }

    private JSONObject publicEmployee(JSONObject employee) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : new String[] {"id", "empNo", "firstName", "lastName", "designation", "email", "phone",
                "managerId"}) {
            if (employee.has(key)) {
                result.put(key, employee.get(key));
            }
        }
        // The photo is kept as media; the app downloads it by its id.
        JSONObject photo = find("media", "mediaId", optLong(employee, "imageMediaId"));
        if (photo != null) {
            result.put("imageMediaId", photo.getLong("mediaId")).put("imageMimeType", photo.optString("mimeType"));
        }
        return result.put("name", name(employee)).put("employeeNumber", employee.optString("empNo"))
                .put("companyId", company.optLong("id")).put("visible", true);
    }

    // ---- sync

    /**
     * Stores what the app uploads (arrays under the body's keys; forms, customers and works get
     * server ids, and the form values follow their forms) and returns everything the employee may
     * see, with "acknowledgements" mapping the app's ids to the server's.
     */
    private JSONObject sync(long employeeId, Map<String, String> params, JSONObject in) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        JSONObject employee = findEmployee(employeeId);
        JSONObject acknowledgements = new JSONObject();
        Map<Long, Long> formIds = new HashMap<>();
        for (String[] kind : UPLOADED) {
            JSONArray acks = new JSONArray();
            for (JSONObject record : list(in.optJSONArray(kind[0]))) {
                Long clientId = optLong(record, kind[1]);
                // A customer or work names its form by the server's id, or by the app's id of a form
                // of this upload.
                if (!"forms".equals(kind[0])) {
                    putFormId(record, formIds);
                }
                long serverId = store(kind[0], kind[2], record, employee);
                if ("forms".equals(kind[0]) && clientId != null) {
                    formIds.put(clientId, serverId);
                }
                acks.put(new JSONObject().put(kind[1], clientId == null ? JSONObject.NULL : clientId).put(kind[2], serverId));
            }
            acknowledgements.put(kind[0], acks);
        }
        storeFormValues("formFields", list(in.optJSONArray("formFields")), formIds, "fieldSpecId");
        storeFormValues("formSectionFields", list(in.optJSONArray("formSectionFields")), formIds, "sectionFieldSpecId");
        // Every other array is kept as it came, under a server id; "clientId" is acknowledged.
        for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String kind = keys.next();
            if (!(in.get(kind) instanceof JSONArray) || isKnownUpload(kind)) {
                continue;
            }
            JSONArray acks = new JSONArray();
            for (JSONObject record : list(in.getJSONArray(kind))) {
                // A record the server already has (sent with its id) is replaced; others are new.
                JSONObject existing = record.has("id") ? find(kind, "id", record.getLong("id")) : null;
                if (existing != null) {
                    table(kind).remove(existing);
                }
                long serverId = existing != null ? record.getLong("id") : nextId++;
                record.put("id", serverId);
                putFormId(record, formIds);
                // A workflow request that names no approver goes to its submitter's manager, at its
                // workflow's first stage; each step of a request is kept in its history.
                JSONObject submitter = "workFlowStatus".equals(kind) ? findEmployee(optLong(record, "submittedBy")) : null;
                if (submitter != null && optLong(record, "assigneeId") == null) {
                    JSONObject workflow = find("workFlowSpecs", "id", optLong(record, "workflowSpecId"));
                    JSONArray stages = workflow == null ? null : workflow.optJSONArray("stages");
                    JSONObject stage = stages == null ? new JSONObject() : stages.getJSONObject(0);
                    record.put("assigneeId", submitter.opt("managerId")).put("stageName", stage.opt("stageName"))
                            .put("stageNumber", stage.opt("stageNumber"));
                }
                if ("workFlowStatus".equals(kind)) {
                    table("workFlowHistory").add(historyEntry(record, employee, submitter));
                }
                // A record that names its employee (an action's assignee) keeps it.
                putIfAbsent(record, "employeeId", employeeId);
                table(kind).add(record);
                acks.put(new JSONObject().put("clientId", record.opt("clientId")).put("id", serverId));
            }
            acknowledgements.put(kind, acks);
        }
        // A work status without the server's work id names a work of this upload (clientWorkId).
        for (JSONObject status : list(in.optJSONArray("workStatuses"))) {
            if (!status.has("workId")) {
                status.put("workId", ackedId(acknowledgements.optJSONArray("works"), "clientWorkId", optLong(status, "clientWorkId"), "workId"));
            }
        }
        // An approval request without the server's plan id names a plan of this upload (clientSideId).
        for (JSONObject approval : list(in.optJSONArray("dayPlanApprovalStatuses"))) {
            if (!approval.has("dayPlanId")) {
                approval.put("dayPlanId", ackedId(acknowledgements.optJSONArray("dayPlans"), "clientId", optLong(approval, "clientSideId"), "id"));
            }
        }

        JSONObject out = new JSONObject().put("status", "success").put("syncTime", format(new Date()));
        out.put("employee", publicEmployee(employee)).put("settings", settingsFor(employee));
        for (String[] kind : DOWNLOADED) {
            out.put(kind[0], new JSONArray(table(kind[0])));
        }
        JSONArray people = new JSONArray();
        for (JSONObject other : employees) {
            people.put(publicEmployee(other));
        }
        out.put("employees", people);
        Set<Long> team = team(employeeId);
        List<JSONObject> customers = new ArrayList<>();
        for (JSONObject customer : table("customers")) {
            Long owner = optLong(customer, "employeeId");
            if (owner == null || team.contains(owner)) {
                customers.add(customer);
            }
        }
        out.put("customers", customersOut(customers));
        List<JSONObject> plans = new ArrayList<>();
        for (JSONObject plan : table("dayPlans")) {
            if (Long.valueOf(employeeId).equals(optLong(plan, "employeeId"))) {
                plans.add(plan);
            }
        }
        out.put("dayPlans", new JSONArray(plans));
        // The requests for approval of those plans and the decisions on them, whoever sent them.
        List<JSONObject> approvals = new ArrayList<>();
        for (JSONObject approval : table("dayPlanApprovalStatuses")) {
            if (plans.contains(find("dayPlans", "id", optLong(approval, "dayPlanId")))) {
                approvals.add(approval);
            }
        }
        out.put("dayPlanApprovalStatuses", out(approvals));
        List<JSONObject> forms = new ArrayList<>();
        for (JSONObject form : table("forms")) {
            if (team.contains(optLong(form, "employeeId"))) {
                forms.add(form);
            }
        }
        out.put("forms", formsPayload(forms));
        List<JSONObject> works = new ArrayList<>();
        for (JSONObject work : table("works")) {
            if (team.contains(optLong(work, "assignTo")) || Long.valueOf(employeeId).equals(optLong(work, "createdBy"))) {
                works.add(work);
            }
        }
        out.put("works", out(works));
        out.put("workStatus", out(table("workStatuses")));
        out.put("assignedRoutes", out(mine("assignedRoutes", "employeeId", employeeId)));
        // The workflow statuses of the forms the employee approves, and of the requests they submitted.
        List<JSONObject> statuses = mine("workFlowStatus", "assigneeId", employeeId);
        statuses.addAll(mine("workFlowStatus", "submittedBy", employeeId));
        out.put("workFlowStatus", out(statuses));
        // The history of those requests, under the form's server id.
        List<JSONObject> history = new ArrayList<>();
        for (JSONObject status : statuses) {
            history.addAll(mine("workFlowHistory", "formId", status.optLong("formId")));
        }
        out.put("workFlowHistory", new JSONArray(history));
        out.put("acknowledgements", acknowledgements);
        return out;
    }

    /**
     * One step of a workflow request as it arrives: its status and status message, who acted (not
     * for a submission) and when, the remarks, and who submitted the request and when.
     */
    private JSONObject historyEntry(JSONObject status, JSONObject actor, JSONObject submitter) throws JSONException {
        String now = format(new Date());
        JSONObject first = find("workFlowHistory", "formId", optLong(status, "formId"));
        return new JSONObject().put("id", nextId++).put("formId", status.opt("formId"))
                .put("status", status.optLong("status")).put("statusMessage", status.opt("statusMessage"))
                .put("actionBy", status.optLong("status") == 0 ? null : name(actor)).put("actionTime", now)
                .put("remarks", status.opt("remarks"))
                .put("submittedBy", submitter == null ? null : name(submitter))
                .put("submittedTime", first != null ? first.opt("submittedTime") : status.optString("createdTime", now))
                .put("submitterId", status.opt("submittedBy"));
    }

    /** The server's id (idKey) of the acknowledged record whose app id (clientKey) is clientId, or null. */
    private static Object ackedId(JSONArray acks, String clientKey, Long clientId, String idKey) throws JSONException {
        for (JSONObject ack : list(acks)) {
            if (clientId != null && clientId.equals(optLong(ack, clientKey))) {
                return ack.get(idKey);
            }
        }
        return null;
    }

    /** A record naming a form of this upload by the app's id (clientFormId) gets the form's server id. */
    private static void putFormId(JSONObject record, Map<Long, Long> formIds) throws JSONException {
        if (optLong(record, "formId") == null && formIds.containsKey(optLong(record, "clientFormId"))) {
            record.put("formId", formIds.get(optLong(record, "clientFormId")));
        }
    }

    /** The records of a kind whose key names the employee. */
    private List<JSONObject> mine(String kind, String key, long employeeId) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(kind)) {
            if (Long.valueOf(employeeId).equals(optLong(row, key))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean isKnownUpload(String kind) {
        for (String[] known : UPLOADED) {
            if (known[0].equals(kind)) {
                return true;
            }
        }
        return "formFields".equals(kind) || "formSectionFields".equals(kind);
    }

    /** Adds or replaces an uploaded form, customer or work; returns its server id. */
    private long store(String kind, String idKey, JSONObject record, JSONObject employee) throws JSONException {
        Long serverId = optLong(record, idKey);
        JSONObject existing = serverId == null ? null : find(kind, idKey, serverId);
        if (existing == null) {
            serverId = serverId == null ? nextId++ : serverId;
            record.put(idKey, serverId);
        } else {
            table(kind).remove(existing);
        }
        record.put(DEVICE, requester == null ? "" : requester);
        long employeeId = employee.getLong("id");
        if ("forms".equals(kind)) {
            putIfAbsent(record, "employeeId", employeeId);
            putIfAbsent(record, "employeeName", name(employee));
            putIfAbsent(record, "createdBy", employeeId);
            putIfAbsent(record, "createdByName", name(employee));
            record.put("modifiedBy", employeeId).put("modifiedByName", name(employee));
            putIfAbsent(record, "createdTime", format(new Date()));
            putIfAbsent(record, "modifiedTime", format(new Date()));
        } else if ("customers".equals(kind)) {
            putIfAbsent(record, "employeeId", employeeId);
        } else if ("works".equals(kind)) {
            putIfAbsent(record, "createdBy", employeeId);
            putIfAbsent(record, "assignTo", employeeId);
        }
        table(kind).add(record);
        return serverId;
    }

    /**
     * Stores uploaded field values under their form's server id (a value names its form by
     * "formId", or by "clientFormId" of a form in the same upload); a value replaces the one of
     * the same form, field and instance.
     */
    private void storeFormValues(String kind, List<JSONObject> values, Map<Long, Long> formIds, String fieldKey) throws JSONException {
        for (JSONObject value : values) {
            Long formId = optLong(value, "formId");
            if (formId == null) {
                formId = formIds.get(optLong(value, "clientFormId"));
            }
            if (formId == null) {
                continue;
            }
            value.put("formId", formId);
            value.put(DEVICE, requester == null ? "" : requester);
            for (Iterator<JSONObject> it = table(kind).iterator(); it.hasNext(); ) {
                JSONObject old = it.next();
                if (formId.equals(optLong(old, "formId")) && same(old, value, fieldKey) && same(old, value, "instanceId")
                        && same(old, value, "sectionSpecId")) {
                    it.remove();
                }
            }
            table(kind).add(value);
        }
    }

    /** The "forms" object the app's FormJsonParser reads: forms, their fields and section values. */
    private JSONObject formsPayload(List<JSONObject> forms) throws JSONException {
        Set<Long> ids = new HashSet<>();
        for (JSONObject form : forms) {
            ids.add(form.getLong("formId"));
        }
        JSONArray fields = new JSONArray();
        for (JSONObject field : table("formFields")) {
            if (ids.contains(optLong(field, "formId"))) {
                fields.put(out(field));
            }
        }
        JSONArray sectionFields = new JSONArray();
        for (JSONObject field : table("formSectionFields")) {
            if (ids.contains(optLong(field, "formId"))) {
                sectionFields.put(out(field));
            }
        }
        return new JSONObject().put("forms", out(forms)).put("fields", fields).put("sectionFields", sectionFields);
    }

    // ---- customers

    private JSONObject fetchCustomer(long employeeId, long customerId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        JSONObject customer = find("customers", "id", customerId);
        if (customer == null) {
            return new JSONObject().put("code", 7000).put("description", "Customer not found.");
        }
        return customersPayload(Collections.singletonList(customer));
    }

    /** Text search: name, number, phone, area, city or pin code contains the query. */
    private JSONObject searchCustomers(long employeeId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        String query = params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : table("customers")) {
            for (String key : new String[] {"name", "customerNo", "phone", "area", "city", "pinCode"}) {
                if (!query.isEmpty() && customer.optString(key).toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(customer);
                    break;
                }
            }
        }
        return customersPayload(found);
    }

    /**
     * Search by example: every non-empty text or id the example customer carries must match
     * (text: contains, ignoring case), and every field value in "fields" must equal the customer's.
     */
    private JSONObject searchCustomersByExample(long employeeId, Map<String, String> params, JSONObject example) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        String[] textKeys = {"name", "customerNo", "phone", "email", "street", "area", "city", "state", "country",
                "pinCode", "district", "landmark"};
        String[] idKeys = {"territoryId", "customerTypeId", "regionId"};
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : table("customers")) {
            boolean match = true;
            for (String key : textKeys) {
                String wanted = example.optString(key, "").trim();
                if (!wanted.isEmpty() && !"null".equals(wanted)
                        && !customer.optString(key).toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))) {
                    match = false;
                }
            }
            for (String key : idKeys) {
                Long wanted = optLong(example, key);
                if (wanted != null && wanted != 0 && !wanted.equals(optLong(customer, key))) {
                    match = false;
                }
            }
            if (match && !fieldsMatch(list(customer.optJSONArray("fields")), list(example.optJSONArray("fields")))) {
                match = false;
            }
            if (match) {
                found.add(customer);
            }
        }
        return customersPayload(found);
    }

    private JSONObject customersPayload(List<JSONObject> customers) throws JSONException {
        Set<Long> territoryIds = new HashSet<>();
        for (JSONObject customer : customers) {
            Long territoryId = optLong(customer, "territoryId");
            if (territoryId != null) {
                territoryIds.add(territoryId);
            }
        }
        JSONArray territories = new JSONArray();
        for (JSONObject territory : table("territories")) {
            if (territoryIds.contains(optLong(territory, "id"))) {
                territories.put(territory);
            }
        }
        return new JSONObject().put("status", "success").put("customers", customersOut(customers))
                .put("territories", territories);
    }

    // ---- forms

    private JSONObject formDetails(long employeeId, long formId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        JSONObject form = find("forms", "formId", formId);
        if (form == null || form.optBoolean("deleted")) {
            return new JSONObject().put("code", 7000).put("description", "Form not found.");
        }
        if (!team(employeeId).contains(optLong(form, "employeeId"))) {
            return new JSONObject().put("code", 7001).put("description", "Form not accessible.");
        }
        return new JSONObject().put("status", "success").put("forms", formsPayload(Collections.singletonList(form)));
    }

    /** Forms of a spec created (type 1) or modified (type 2) between from and to. */
    private JSONObject formsBetween(long employeeId, long formSpecId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        String timeKey = "1".equals(params.get("timeDependentSearchType")) ? "createdTime" : "modifiedTime";
        Date from = parseDate(params.get("from"));
        Date to = parseDate(params.get("to"));
        Set<Long> team = team(employeeId);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject form : table("forms")) {
            Date time = parseDate(form.optString(timeKey, null));
            if (Long.valueOf(formSpecId).equals(optLong(form, "formSpecId")) && team.contains(optLong(form, "employeeId"))
                    && !form.optBoolean("deleted") && time != null
                    && (from == null || !time.before(from)) && (to == null || !time.after(to))) {
                found.add(form);
            }
        }
        return new JSONObject().put("status", "success").put("forms", formsPayload(found));
    }

    /** Forms of a spec whose values match every criterion of the body's "fields". */
    private JSONObject formSearch(long employeeId, long formSpecId, Map<String, String> params, JSONObject in) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        List<JSONObject> criteria = list(in.optJSONArray("fields"));
        Set<Long> team = team(employeeId);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject form : table("forms")) {
            if (Long.valueOf(formSpecId).equals(optLong(form, "formSpecId")) && team.contains(optLong(form, "employeeId"))
                    && !form.optBoolean("deleted") && fieldsMatch(valuesOf(form.getLong("formId")), criteria)) {
                found.add(form);
            }
        }
        return new JSONObject().put("status", "success").put("forms", formsPayload(found));
    }

    private JSONObject commitOnlineForm(long formId, Map<String, String> params) throws JSONException {
        JSONObject form = find("forms", "formId", formId);
        if (form == null) {
            return new JSONObject().put("commited", false).put("description", "Deleted from server");
        }
        if ("1".equals(params.get("commitOrRollback"))) {
            form.put("committed", true);
            return new JSONObject().put("commited", true);
        }
        table("forms").remove(form);
        table("formFields").removeIf(v -> Long.valueOf(formId).equals(optLong(v, "formId")));
        table("formSectionFields").removeIf(v -> Long.valueOf(formId).equals(optLong(v, "formId")));
        return new JSONObject().put("commited", false);
    }

    /**
     * An online form: stores the form, its values and its work link, and answers with a SQLite
     * database holding them (response header "type: SQLITE"), which the app imports.
     */
    private Reply onlineSubmission(long employeeId, Map<String, String> params, JSONObject in) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return Reply.json(new JSONObject().put("desc", failure.getString("description")));
        }
        JSONObject form = in.optJSONObject("form");
        if (form == null || optLong(form, "formSpecId") == null) {
            return Reply.json(new JSONObject().put("desc", "The submission has no form."));
        }
        JSONObject employee = findEmployee(employeeId);
        form.remove("locations");
        form.put("online", true).put("committed", false);
        long formId = store("forms", "formId", form, employee);
        Map<Long, Long> formIds = new HashMap<>();
        formIds.put(optLong(form, "clientFormId"), formId);
        storeFormValues("formFields", list(in.optJSONArray("formFields")), formIds, "fieldSpecId");
        storeFormValues("formSectionFields", list(in.optJSONArray("formSectionFields")), formIds, "sectionFieldSpecId");
        JSONObject work = in.optJSONObject("work");
        if (work != null && optLong(work, "workId") != null) {
            JSONObject stored = find("works", "workId", optLong(work, "workId"));
            if (stored != null) {
                table("workFormMaps").add(new JSONObject().put("workId", stored.getLong("workId")).put("formId", formId)
                        .put("workActionSpecId", in.opt("workActionSpecId")));
            }
        }
        Reply reply = new Reply(200, "application/octet-stream", formDatabase(form));
        reply.headers.put("type", "SQLITE");
        return reply;
    }

    /** The form and its values as a SQLite file, in the app's table and column names. */
    private byte[] formDatabase(JSONObject form) throws JSONException {
        long formId = form.getLong("formId");
        List<Object[]> forms = new ArrayList<>();
        forms.add(new Object[] {formId, optLong(form, "formSpecId"), form.optString("formSpecUniqueId", null),
                optLong(form, "employeeId"), form.optString("employeeName", null), optLong(form, "createdBy"),
                form.optString("createdByName", null), optLong(form, "modifiedBy"), form.optString("modifiedByName", null),
                form.optString("createdTime", null), form.optString("modifiedTime", null), "true", "false", "false",
                "false", "false", "true"});
        List<Object[]> fields = new ArrayList<>();
        long rowId = 1;
        for (JSONObject value : valuesOf(formId)) {
            fields.add(new Object[] {rowId++, formId, optLong(value, "formSpecId"), optLong(value, "fieldSpecId"),
                    value.optString("fieldValue", null), value.optString("displayValue", null), optLong(value, "instanceId")});
        }
        List<Object[]> sectionValues = new ArrayList<>();
        rowId = 1;
        for (JSONObject value : table("formSectionFields")) {
            if (Long.valueOf(formId).equals(optLong(value, "formId"))) {
                sectionValues.add(new Object[] {rowId++, formId, optLong(value, "sectionSpecId"),
                        optLong(value, "sectionFieldSpecId"), optLong(value, "instanceId"),
                        value.optString("fieldValue", null), value.optString("displayValue", null)});
            }
        }
        try {
            Path file = Files.createTempFile("online-form", ".sqlite");
            try {
                // a DataSource rather than DriverManager: the server also runs inside Robolectric's sandbox
                // class loader, where DriverManager's drivers (registered by the system loader) don't count
                SQLiteDataSource source = new SQLiteDataSource();
                source.setUrl("jdbc:sqlite:" + file);
                try (Connection db = source.getConnection()) {
                    db.setAutoCommit(false);
                    createTable(db, "forms", forms, "_id INTEGER PRIMARY KEY", "form_spec_id INTEGER",
                            "form_spec_unique_id TEXT", "employee_id INTEGER", "employee_name TEXT", "created_by INTEGER",
                            "created_by_name TEXT", "modified_by INTEGER", "modified_by_name TEXT",
                            "remote_creation_time TEXT", "remote_modification_time TEXT", "submitted TEXT", "dirty TEXT",
                            "draft TEXT", "temporary TEXT", "committed TEXT", "online TEXT");
                    createTable(db, "form_fields", fields, "_id INTEGER PRIMARY KEY", "local_form_id INTEGER",
                            "form_spec_id INTEGER", "field_spec_id INTEGER", "value TEXT", "display_value TEXT",
                            "instance_id INTEGER");
                    createTable(db, "form_section_values", sectionValues, "_id INTEGER PRIMARY KEY",
                            "local_form_id INTEGER", "section_spec_id INTEGER", "field_spec_id INTEGER",
                            "instance_id INTEGER", "value TEXT", "display_value TEXT");
                    db.commit();
                }
                return Files.readAllBytes(file);
            } finally {
                Files.deleteIfExists(file);
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("cannot write the form's SQLite file", e);
        }
    }

    /** Creates a table with the columns (name and type each) and inserts the rows, one value per column. */
    private static void createTable(Connection db, String name, List<Object[]> rows, String... columns)
            throws SQLException {
        try (Statement create = db.createStatement()) {
            create.execute("CREATE TABLE " + name + " (" + String.join(", ", columns) + ")");
        }
        String marks = String.join(", ", Collections.nCopies(columns.length, "?"));
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + name + " VALUES (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]); // Long -> INTEGER, String -> TEXT, null -> NULL
                }
                insert.executeUpdate();
            }
        }
    }

    // ---- works

    /** Works whose name or code contains the query (and, for a formSpecId, whose spec uses that form). */
    private JSONObject searchWorks(long employeeId, long formSpecId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        String query = params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject work : table("works")) {
            JSONObject spec = find("workSpecs", "id", optLong(work, "workSpecId"));
            boolean specMatch = formSpecId == 0 || (spec != null && Long.valueOf(formSpecId).equals(optLong(spec, "formSpecId")));
            if (specMatch && !query.isEmpty() && (work.optString("name").toLowerCase(Locale.ROOT).contains(query)
                    || work.optString("workCode").toLowerCase(Locale.ROOT).contains(query))) {
                found.add(work);
            }
        }
        return worksPayload(found);
    }

    /**
     * The online work search: works of the body's workSpecId (when given) whose text contains its
     * "query" (when given) and whose form values match its "fields"; paged by offset and pageSize.
     */
    private JSONObject advancedWorkSearch(long employeeId, Map<String, String> params, JSONObject in) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        Long workSpecId = optLong(in, "workSpecId");
        String query = in.optString("query", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> criteria = list(in.optJSONArray("fields"));
        boolean global = isTrue(params.get("isGlobalSearch"));
        // The app's own filters name no field: "inCompleteWorks" true keeps the open works only.
        boolean openOnly = false;
        for (JSONObject criterion : criteria) {
            openOnly |= "inCompleteWorks".equals(criterion.optString("foreignKey")) && isTrue(criterion.optString("fieldValue"));
        }
        Set<Long> team = team(employeeId);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject work : table("works")) {
            Long formId = optLong(work, "formId");
            if ((workSpecId == null || workSpecId.equals(optLong(work, "workSpecId")))
                    && (global || team.contains(optLong(work, "assignTo")))
                    && !(openOnly && work.optBoolean("completed"))
                    && (query.isEmpty() || work.optString("name").toLowerCase(Locale.ROOT).contains(query))
                    && (criteria.isEmpty() || (formId != null && fieldsMatch(valuesOf(formId), criteria)))) {
                found.add(work);
            }
        }
        int offset = parseInt(params.get("offset"), 0);
        int pageSize = parseInt(params.get("pageSize"), found.size());
        List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + pageSize, found.size()));
        JSONObject out = worksPayload(new ArrayList<>(page));
        out.put("workActionAssignments", new JSONArray()).put("workStatusHistories", new JSONArray())
                .put("workSharingMappings", new JSONArray()).put("workActionInvitations", new JSONArray());
        return out;
    }

    private JSONObject worksPayload(List<JSONObject> works) throws JSONException {
        List<JSONObject> forms = new ArrayList<>();
        Set<Long> customerIds = new HashSet<>();
        Set<Long> workIds = new HashSet<>();
        for (JSONObject work : works) {
            workIds.add(work.getLong("workId"));
            JSONObject form = find("forms", "formId", optLong(work, "formId"));
            if (form != null) {
                forms.add(form);
            }
            Long customerId = optLong(work, "customerId");
            if (customerId != null) {
                customerIds.add(customerId);
            }
        }
        List<JSONObject> customers = new ArrayList<>();
        for (Long customerId : customerIds) {
            JSONObject customer = find("customers", "id", customerId);
            if (customer != null) {
                customers.add(customer);
            }
        }
        JSONArray statuses = new JSONArray();
        for (JSONObject status : table("workStatuses")) {
            if (workIds.contains(optLong(status, "workId"))) {
                statuses.put(status);
            }
        }
        return new JSONObject().put("status", "success").put("forms", formsPayload(forms)).put("works", out(works))
                .put("customers", customersOut(customers)).put("territories", new JSONArray())
                .put("anniversaryEvents", new JSONArray()).put("workStatus", statuses);
    }

    private JSONObject workDetails(long workId, long employeeId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        JSONObject work = find("works", "workId", workId);
        if (work == null) {
            return new JSONObject().put("code", 7000).put("description", "Work not found.");
        }
        List<JSONObject> forms = new ArrayList<>();
        JSONArray maps = new JSONArray();
        JSONObject workForm = find("forms", "formId", optLong(work, "formId"));
        if (workForm != null) {
            forms.add(workForm);
        }
        for (JSONObject map : table("workFormMaps")) {
            if (Long.valueOf(workId).equals(optLong(map, "workId"))) {
                maps.put(map);
                JSONObject form = find("forms", "formId", optLong(map, "formId"));
                if (form != null) {
                    forms.add(form);
                }
            }
        }
        JSONObject status = null;
        for (JSONObject candidate : table("workStatuses")) {
            if (Long.valueOf(workId).equals(optLong(candidate, "workId"))) {
                status = candidate;
            }
        }
        return new JSONObject().put("status", "success").put("forms", formsPayload(forms)).put("work", out(work))
                .put("workStatus", status == null ? JSONObject.NULL : status)
                .put("workStatusHistories", new JSONArray()).put("workFormMaps", maps)
                .put("workSharingMappings", new JSONArray());
    }

    private JSONObject externalFill(Map<String, String> params) throws JSONException {
        JSONObject work = find("works", "workId", parseLong(params.get("workId")));
        if (work == null) {
            return new JSONObject().put("response", "failure").put("description", "Work not found.");
        }
        JSONObject request = new JSONObject().put("id", nextId++).put("workId", work.getLong("workId"));
        for (String key : new String[] {"workActionSpecId", "externalActionConfigurationId", "assignTo"}) {
            request.put(key, params.getOrDefault(key, ""));
        }
        table("externalFillRequests").add(request);
        return new JSONObject().put("response", "success").put("requestId", request.getLong("id"));
    }

    // ---- online dashboard

    /** A small HTML page of the employee's counts (forms, works, customers, today's plan). */
    private Reply dashboard(long employeeId, Map<String, String> params) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return new Reply(200, "text/html;charset=UTF-8", ("<html><body><p>" + escapeHtml(failure.getString("description"))
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        JSONObject employee = findEmployee(employeeId);
        int forms = 0;
        for (JSONObject form : table("forms")) {
            if (Long.valueOf(employeeId).equals(optLong(form, "employeeId")) && !form.optBoolean("deleted")) {
                forms++;
            }
        }
        int openWorks = 0;
        int completedWorks = 0;
        for (JSONObject work : table("works")) {
            if (Long.valueOf(employeeId).equals(optLong(work, "assignTo"))) {
                if (work.optBoolean("completed")) {
                    completedWorks++;
                } else {
                    openWorks++;
                }
            }
        }
        int customers = 0;
        for (JSONObject customer : table("customers")) {
            if (Long.valueOf(employeeId).equals(optLong(customer, "employeeId"))) {
                customers++;
            }
        }
        int planned = 0;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (JSONObject plan : table("dayPlans")) {
            if (Long.valueOf(employeeId).equals(optLong(plan, "employeeId")) && today.equals(plan.optString("date"))) {
                JSONArray ids = plan.optJSONArray("customerIds");
                planned += ids == null ? 0 : ids.length();
            }
        }
        String html = "<html><body><h3>" + escapeHtml(name(employee)) + "</h3><table>"
                + "<tr><td>Forms submitted</td><td id=\"forms\">" + forms + "</td></tr>"
                + "<tr><td>Works open</td><td id=\"worksOpen\">" + openWorks + "</td></tr>"
                + "<tr><td>Works completed</td><td id=\"worksCompleted\">" + completedWorks + "</td></tr>"
                + "<tr><td>Customers</td><td id=\"customers\">" + customers + "</td></tr>"
                + "<tr><td>Planned visits today</td><td id=\"plannedToday\">" + planned + "</td></tr>"
                + "</table></body></html>";
        return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- PDF

    /** A one-page PDF of a form (entityType 1) or a work (2) with its values; 404 when unknown. */
    private Reply pdf(long employeeId, long id, String entityType) throws JSONException {
        List<String> lines = new ArrayList<>();
        Long formId = null;
        if ("2".equals(entityType)) {
            JSONObject work = find("works", "workId", id);
            if (work == null) {
                return Reply.text(404, "Work not found");
            }
            lines.add(work.optString("name", "Work " + id));
            lines.add("Code: " + work.optString("workCode"));
            lines.add("Start: " + work.optString("startTime") + "   End: " + work.optString("endTime"));
            formId = optLong(work, "formId");
        } else {
            JSONObject form = find("forms", "formId", id);
            if (form == null) {
                return Reply.text(404, "Form not found");
            }
            JSONObject spec = find("formSpecs", "formSpecId", optLong(form, "formSpecId"));
            lines.add((spec == null ? "Form" : spec.optString("title")) + " #" + id);
            lines.add("Filled by " + form.optString("employeeName") + " on " + form.optString("createdTime"));
            formId = id;
        }
        if (formId != null) {
            for (JSONObject value : valuesOf(formId)) {
                JSONObject fieldSpec = find("fieldSpecs", "fieldSpecId", optLong(value, "fieldSpecId"));
                String label = fieldSpec == null ? "Field " + value.opt("fieldSpecId") : fieldSpec.optString("label");
                lines.add(label + ": " + value.optString("displayValue", value.optString("fieldValue")));
            }
        }
        try {
            return new Reply(200, "application/pdf", onePagePdf(lines));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- media of form fields

    /**
     * Keeps an uploaded file (a "media" record: its bytes in base64 "content", with the name, type,
     * field and form the app sent) and answers its "mediaId". A form the server has (formId, or
     * this device's clientFormId) gets the media as the value of its field.
     */
    private JSONObject uploadMedia(long employeeId, Map<String, String> params, byte[] bytes) throws JSONException {
        JSONObject failure = deviceFailure(employeeId, params);
        if (failure != null) {
            return failure;
        }
        if (bytes.length == 0 || params.get("fieldSpecId") == null) {
            return failure("4000", "No file or field sent.");
        }
        long mediaId = nextId++;
        String url = "service/media/download/" + employeeId + "/" + mediaId;
        JSONObject media = new JSONObject().put("mediaId", mediaId).put("employeeId", employeeId)
                .put("fileName", params.get("fileName")).put("mimeType", params.get("mimeType"))
                .put("fieldSpecId", id(params.get("fieldSpecId"))).put("formId", params.get("formId"))
                .put("clientFormId", params.get("clientFormId")).put("instanceId", params.get("instanceId"))
                .put("content", Base64.getEncoder().encodeToString(bytes));
        table("media").add(media);
        JSONObject form = params.get("formId") == null ? null : find("forms", "formId", id(params.get("formId")));
        for (JSONObject own : table("forms")) {
            if (form == null && params.get("clientFormId") != null && requester != null
                    && requester.equals(own.optString(DEVICE)) && params.get("clientFormId").equals(own.optString("clientFormId"))) {
                form = own;
            }
        }
        if (form != null) {
            JSONObject value = new JSONObject(media.toString()).put("formId", form.getLong("formId"))
                    .put("formSpecId", form.opt("formSpecId")).put("fieldValue", String.valueOf(mediaId))
                    .put("displayValue", params.get("fileName")).put("url", url);
            value.remove("content");
            value.remove("clientFormId");
            storeFormValues("formFields", Collections.singletonList(value), new HashMap<>(), "fieldSpecId");
        }
        return new JSONObject().put("status", "success").put("mediaId", mediaId).put("url", url);
    }

    /** The bytes of a kept media file, as its type. */
    private Reply downloadMedia(long employeeId, long mediaId) throws JSONException {
        JSONObject media = find("media", "mediaId", mediaId);
        if (media == null || findEmployee(employeeId) == null) {
            return Reply.text(404, "Media not found");
        }
        return new Reply(200, media.optString("mimeType", "application/octet-stream"),
                Base64.getDecoder().decode(media.getString("content")));
    }

    /** One A4 page, Helvetica 12, one line of text per entry (characters it can't show become '?'). */
    private static byte[] onePagePdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(font, 12);
                content.setLeading(14);
                content.newLineAtOffset(50, 790);
                for (String line : lines) {
                    content.showText(showable(font, line));
                    content.newLine();
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The line with each character the font can't encode (controls, most non-Latin) as '?'. */
    private static String showable(PDType1Font font, String line) throws IOException {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < line.length(); i = line.offsetByCodePoints(i, 1)) {
            String c = new String(Character.toChars(line.codePointAt(i)));
            try {
                font.encode(c);
                shown.append(c);
            } catch (IllegalArgumentException e) {
                shown.append('?');
            }
        }
        return shown.toString();
    }

    // ---- helpers

    /** Key of the phone and account that uploaded a record (kept by the server, never sent). */
    private static final String DEVICE = "_device";

    /**
     * The phone and account of a request. Each account on a phone keeps a database file of its
     * own, so the app's ids of one account mean nothing to another on the same phone.
     */
    private static String requester(Map<String, String> params) {
        return params.get("code") + "/" + params.get("employeeId");
    }

    /**
     * The records as sent to the requesting device: the app ids (clientFormId, clientSideId,
     * clientWorkId, clientId) only go back to the phone and account that uploaded the record.
     */
    private JSONArray out(List<JSONObject> rows) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows) {
            result.put(out(row));
        }
        return result;
    }

    /** Customers as sent: whole records, so "partial" is false. */
    private JSONArray customersOut(List<JSONObject> customers) throws JSONException {
        JSONArray result = out(customers);
        for (int i = 0; i < result.length(); i++) {
            result.getJSONObject(i).put("partial", false);
        }
        return result;
    }

    private JSONObject out(JSONObject row) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        boolean own = row.has(DEVICE) && row.optString(DEVICE).equals(requester);
        copy.remove(DEVICE);
        if (!own) {
            for (String key : new String[] {"clientFormId", "clientSideId", "clientWorkId", "clientId"}) {
                copy.remove(key);
            }
        }
        return copy;
    }

    private List<JSONObject> table(String kind) throws JSONException {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private JSONObject find(String kind, String idKey, Long id) throws JSONException {
        if (id == null) {
            return null;
        }
        for (JSONObject row : table(kind)) {
            if (id.equals(optLong(row, idKey))) {
                return row;
            }
        }
        return null;
    }

    private List<JSONObject> valuesOf(long formId) throws JSONException {
        List<JSONObject> values = new ArrayList<>();
        for (JSONObject value : table("formFields")) {
            if (Long.valueOf(formId).equals(optLong(value, "formId"))) {
                values.add(value);
            }
        }
        return values;
    }

    /** Every criterion ({fieldSpecId, fieldValue}) is met by a value of the same field (text: contains). */
    private static boolean fieldsMatch(List<JSONObject> values, List<JSONObject> criteria) throws JSONException {
        for (JSONObject criterion : criteria) {
            String wanted = criterion.optString("fieldValue", "").trim().toLowerCase(Locale.ROOT);
            if (wanted.isEmpty() || optLong(criterion, "fieldSpecId") == null) {
                continue;
            }
            boolean met = false;
            for (JSONObject value : values) {
                if (same(value, criterion, "fieldSpecId")
                        && (value.optString("fieldValue").toLowerCase(Locale.ROOT).contains(wanted)
                        || value.optString("displayValue").toLowerCase(Locale.ROOT).contains(wanted))) {
                    met = true;
                }
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }

    private JSONObject findEmployee(Long id) throws JSONException {
        for (JSONObject employee : employees) {
            if (id != null && id == employee.getLong("id")) {
                return employee;
            }
        }
        return null;
    }

    private JSONObject findEmployeeByDevice(String code) throws JSONException {
        for (JSONObject employee : employees) {
            if (code != null && !code.isEmpty() && code.equals(employee.optString("deviceCode", null))) {
                return employee;
            }
        }
        return null;
    }

    /** The employees who report to this one, directly or further down. */
    private List<Long> subordinates(long employeeId) throws JSONException {
        List<Long> result = new ArrayList<>();
        for (JSONObject employee : employees) {
            Long managerId = optLong(employee, "managerId");
            if (managerId != null && managerId == employeeId) {
                long id = employee.getLong("id");
                result.add(id);
                result.addAll(subordinates(id));
            }
        }
        return result;
    }

    /** The employee and everyone below. */
    private Set<Long> team(long employeeId) throws JSONException {
        Set<Long> team = new HashSet<>(subordinates(employeeId));
        team.add(employeeId);
        return team;
    }

    private static String name(JSONObject employee) {
        return (employee.optString("firstName") + " " + employee.optString("lastName")).trim();
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static Long optLong(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return parseLong(value.toString());
    }

    private static Long parseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseInt(String text, int otherwise) {
        Long value = parseLong(text);
        return value == null ? otherwise : value.intValue();
    }

    private static long id(String segment) {
        Long value = parseLong(segment);
        return value == null ? -1 : value;
    }

    private static boolean same(JSONObject a, JSONObject b, String key) {
        Long x = optLong(a, key);
        Long y = optLong(b, key);
        return x == null ? y == null : x.equals(y);
    }

    private static void putIfAbsent(JSONObject json, String key, Object value) throws JSONException {
        if (!json.has(key) || json.isNull(key) || "".equals(json.opt(key))) {
            json.put(key, value);
        }
    }

    private static boolean isTrue(String text) {
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", ISO "yyyy-MM-dd'T'HH:mm:ss[.SSS][zone]", "yyyy-MM-dd" or epoch millis. */
    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return null;
        }
        String value = text.trim();
        if (value.matches("\\d{10,}")) {
            return new Date(Long.parseLong(value));
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    private static Date startOfToday() {
        return parseDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }
}
