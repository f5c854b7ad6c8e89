package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorksActivity;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Base of the works tests: Asha Rao's phone, provisioned by the app's own sync against the
 * server's replacement, which holds the company's Installation work spec (actions Site survey and
 * Install and check) and her work W-1301; a test may first give the server more works.
 */
public abstract class WorkTestBase extends AppTest {

    /** The Installation work spec and its two actions, as the server's data file has them. */
    protected static final long WORK_SPEC = 601L;
    protected static final long SURVEY_ACTION = 701L;
    protected static final long INSTALL_ACTION = 702L;

    /** Provisions the phone: the sync brings the specs, customers and W-1301 down. */
    protected void provision() throws Exception {
        setImei(REGISTERED_IMEI);
        PreferenceStore.getInstance(app).putString("code", REGISTERED_IMEI);
        AppUtils.startSync(app, false, true, "test");
        assertTrue(idleUntil(() -> WorkRepository.getInstance(app).workExists(1301L)));
    }

    /** Home's quick add "Work": the works list it opens (of the one work spec). */
    protected ActivityController<WorksActivity> openWorksFromHome() {
        MyEffortActivity home = Robolectric.buildActivity(MyEffortActivity.class).setup().get();
        home.findViewById(R.id.fab).performClick();
        AlertDialog quickAdd = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(quickAdd).getItems();
        for (int i = 0; i < items.length; i++) {
            if ("Work".contentEquals(items[i])) {
                shadowOf(quickAdd).clickOnItem(i);
            }
        }
        return Robolectric.buildActivity(WorksActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The local id of a work the server knows under remoteId. */
    protected long localId(long remoteId) {
        return WorkRepository.getInstance(app).getLocalId(remoteId);
    }

    /** The first column of the first row the query finds in the app's database, or null. */
    protected String value(String sql) {
        try (Cursor cursor = AppComponents.getInstance(app).readSession().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Restarts the server's replacement with its data file plus these records: each argument is
     * a kind ("works", "forms", "formFields" ...) followed by its records.
     */
    protected void serverAlsoHolds(Object... kindsAndRecords) throws Exception {
        JSONObject records = new JSONObject();
        JSONArray rows = null;
        for (Object item : kindsAndRecords) {
            if (item instanceof String) {
                rows = records.optJSONArray((String) item);
                if (rows == null) {
                    rows = new JSONArray();
                    records.put((String) item, rows);
                }
            } else {
                rows.put(item);
            }
        }
        restartServerWith(records);
    }

    /**
     * Gives the server three works of Vikram Shah (not Asha's, so no sync brings them): W-1311
     * "Chiller service - Metro Textiles" and W-1312 "Chiller audit - Lakeview School", each with
     * its Service Checklist form, and W-1313 "Boiler check - Metro Textiles" without one.
     */
    protected void serverHoldsVikramsWorks() throws Exception {
        serverAlsoHolds("works", work(1311, "Chiller service - Metro Textiles", 102, 903, 1211L),
                work(1312, "Chiller audit - Lakeview School", 102, 904, 1212L),
                work(1313, "Boiler check - Metro Textiles", 102, 903, null),
                "forms", form(1211, 102, "CH-2231"), form(1212, 102, "CH-4410"),
                "formFields", value(1211, 304, "CH-2231"), value(1211, 305, "Noisy"),
                value(1212, 304, "CH-4410"), value(1212, 305, "Good"));
    }

    /** A server record of an open Installation work assigned to employeeId by Meera Iyer. */
    protected static JSONObject work(long id, String name, long employeeId, long customerId, Long formId) throws Exception {
        return new JSONObject().put("workId", id).put("workSpecId", WORK_SPEC).put("name", name)
                .put("workCode", "W-" + id).put("customerId", customerId).put("assignTo", employeeId).put("employeeId", employeeId)
                .put("assignedBy", 103).put("createdBy", 103).put("formId", formId == null ? JSONObject.NULL : formId)
                .put("startTime", "2024-03-04 09:00:00").put("endTime", "2024-03-04 18:00:00")
                .put("createdTime", "2024-03-01 10:00:00").put("modifiedTime", "2024-03-01 10:00:00")
                .put("completed", false).put("rejected", false);
    }

    /** A server record of a Service Checklist form of employeeId, named identifier. */
    protected static JSONObject form(long id, long employeeId, String identifier) throws Exception {
        return new JSONObject().put("formId", id).put("formSpecId", 202).put("formSpecUniqueId", "fs-service-check")
                .put("identifier", identifier).put("employeeId", employeeId).put("createdBy", employeeId)
                .put("modifiedBy", employeeId).put("createdTime", "2024-03-01 10:00:00")
                .put("modifiedTime", "2024-03-01 10:00:00").put("draft", false).put("deleted", false)
                .put("completed", false).put("editable", true);
    }

    /** A server record of a value of a Service Checklist form. */
    protected static JSONObject value(long formId, long fieldSpecId, String value) throws Exception {
        return new JSONObject().put("formId", formId).put("formSpecId", 202).put("fieldSpecId", fieldSpecId)
                .put("fieldValue", value).put("displayValue", value);
    }

    /** The texts the view shows (visible text views under it), one a line. */
    protected static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
