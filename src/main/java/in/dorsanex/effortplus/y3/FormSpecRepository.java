package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FormSpec;

/**
 * Access to the form specs (table form_specs). A spec is one version of a form; the versions of a
 * form share its unique id (the form key), and the newest, not deleted one (highest id) is the
 * latest: new forms and edits use it.
 */
public class FormSpecRepository {
    private static final String LATEST = "SELECT MAX(_id) FROM form_specs WHERE unique_id = ?"
            + " AND (deleted IS NULL OR deleted = 'false')";
    private static FormSpecRepository instance;

    private final Context context;

    private FormSpecRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormSpecRepository getInstance(Context context) {
        if (instance == null) {
            instance = new FormSpecRepository(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    /**
     * The spec with this id, or null.
     */
    public FormSpec getFormSpec(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        List<FormSpec> specs = query("_id = ?", new String[]{String.valueOf(formSpecId)}, null);
        return specs.isEmpty() ? null : specs.get(0);
    }

    /**
     * The latest version of the form with this key, or null.
     */
    public FormSpec getLatestFormSpec(String uniqueId) {
        return getFormSpec(getFormSpecId(uniqueId));
    }

    /**
     * The forms the user can fill (shown, not withdrawn), latest versions only, by title.
     */
    public List<FormSpec> getFormSpecs(Context context) {
        return query("(visible IS NULL OR visible = 'true') AND (withdrawn IS NULL OR withdrawn = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false')"
                + " AND _id = (SELECT MAX(s2._id) FROM form_specs s2 WHERE s2.unique_id = form_specs.unique_id"
                + " AND (s2.deleted IS NULL OR s2.deleted = 'false'))", null, "UPPER(title)");
    }

    /**
     * The forms the server withdrew (latest version shown, withdrawn, not deleted), latest
     * versions only, by title.
     */
    public List<FormSpec> getWithdrawnFormSpecs(Context context) {
        return query("(visible IS NULL OR visible = 'true') AND withdrawn = 'true'"
                + " AND (deleted IS NULL OR deleted = 'false')"
                + " AND _id = (SELECT MAX(s2._id) FROM form_specs s2 WHERE s2.unique_id = form_specs.unique_id"
                + " AND (s2.deleted IS NULL OR s2.deleted = 'false'))", null, "UPPER(title)");
    }

    private List<FormSpec> query(String selection, String[] args, String orderBy) {
        List<FormSpec> specs = new ArrayList<>();
        Cursor cursor = session().query("form_specs", null, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                FormSpec spec = new FormSpec();
                spec.readFrom(cursor);
                specs.add(spec);
            }
        } finally {
            cursor.close();
        }
        return specs;
    }

    /**
     * The latest version of the spec's form; the id itself when it is the latest or unknown.
     */
    public Long getLatestFormSpecId(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        String uniqueId = getUniqueId(formSpecId);
        if (uniqueId == null) {
            return formSpecId;
        }
        Long latest = getFormSpecId(uniqueId);
        return latest == null ? formSpecId : latest;
    }

    /**
     * The id of the latest version of the form with this key, or null.
     */
    public Long getFormSpecId(String uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        return getLong(LATEST, new String[]{uniqueId});
    }

    public Long getFormSpecId(DbSession session, String uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        return getLong(session, LATEST, new String[]{uniqueId});
    }

    /**
     * The ids of every version of the spec's form (the spec itself when its form is unknown).
     */
    public List<Long> getVersionIds(DbSession session, Long formSpecId) {
        List<Long> ids = new ArrayList<>();
        if (formSpecId == null) {
            return ids;
        }
        Cursor cursor = session.rawQuery("SELECT _id FROM form_specs WHERE unique_id ="
                + " (SELECT unique_id FROM form_specs WHERE _id = ?) ORDER BY _id",
                new String[]{String.valueOf(formSpecId)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            ids.add(formSpecId);
        }
        return ids;
    }

    /**
     * Whether the employee may fill forms of the spec: the spec is here (the server sends the
     * employee's forms), not deleted or withdrawn, and its JSON either has no "employeeIds" list
     * or lists the employee.
     */
    public boolean hasAccess(Long formSpecId, Long employeeId) {
        FormSpec spec = getFormSpec(formSpecId);
        if (spec == null || Boolean.TRUE.equals(spec.isDeleted()) || Boolean.FALSE.equals(spec.isVisible())
                || isSet(formSpecId, "withdrawn")) {
            return false;
        }
        if (TextUtils.isEmpty(spec.getJson())) {
            return true;
        }
        try {
            JSONArray employees = new JSONObject(spec.getJson()).optJSONArray("employeeIds");
            if (employees == null) {
                return true;
            }
            for (int i = 0; i < employees.length(); i++) {
                if (employeeId != null && employees.optLong(i) == employeeId) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Whether the employee may see the form's fields with this key (a field's permission key or
     * unique id): the spec's JSON has no "allowedFieldKeys" list, or lists the key.
     */
    public boolean isAllowed(String key, long formSpecId) {
        String json = getFormSpecJson(formSpecId);
        if (TextUtils.isEmpty(json) || key == null) {
            return true;
        }
        try {
            JSONArray keys = new JSONObject(json).optJSONArray("allowedFieldKeys");
            if (keys == null) {
                return true;
            }
            for (int i = 0; i < keys.length(); i++) {
                if (key.equals(keys.optString(i))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * The print lock state of the form (its latest spec's JSON "lockState"): 1 keeps the print
     * count of a printed form when it is saved again; 0 when not set.
     */
    public int getLockState(String formKey) {
        JSONObject json = getLatestJson(formKey);
        return json == null ? 0 : json.optInt("lockState", 0);
    }

    /**
     * Whether the form's fields are shown as views (its latest spec's JSON "fieldView").
     */
    public boolean isFieldViewEnabled(String formKey) {
        JSONObject json = getLatestJson(formKey);
        return json != null && json.optBoolean("fieldView", false);
    }

    /**
     * Whether the form is locked while a sync runs (its latest spec's JSON "locked").
     */
    public boolean isLocked(String formKey) {
        JSONObject json = getLatestJson(formKey);
        return json != null && json.optBoolean("locked", false);
    }

    private JSONObject getLatestJson(String formKey) {
        String json = getFormSpecJson(getFormSpecId(formKey));
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The latest spec with this form code, or null.
     */
    public Long getFormSpecIdByCode(String formCode) {
        if (formCode == null) {
            return null;
        }
        return getLong("SELECT MAX(_id) FROM form_specs WHERE form_code = ? AND (deleted IS NULL OR deleted = 'false')",
                new String[]{formCode});
    }

    /**
     * The latest spec of the form that records entities of the type (4: customers), or null.
     */
    public Long getFormSpecId(int entityType) {
        return getLong("SELECT MAX(_id) FROM form_specs WHERE entity_type = ?"
                + " AND (deleted IS NULL OR deleted = 'false')", new String[]{String.valueOf(entityType)});
    }

    /**
     * The form key of the spec, or null.
     */
    public String getUniqueId(Long formSpecId) {
        return getString(formSpecId, "unique_id");
    }

    public String getFormSpecTitle(Long formSpecId) {
        return getString(formSpecId, "title");
    }

    public String getFormCode(Long formSpecId) {
        return getString(formSpecId, "form_code");
    }

    public String getPrintTemplate(Long formSpecId) {
        return getString(formSpecId, "print_template");
    }

    /** The definition as the server sent it. */
    public String getFormSpecJson(Long formSpecId) {
        return getString(formSpecId, "json");
    }

    /** The unique id of the field whose value titles a filled form of the spec. */
    public String getTitleFieldUid(Long formSpecId) {
        return getString(formSpecId, "title_field_uid");
    }

    /** The unique id of the field whose value names the PDF file of a filled form. */
    public String getPdfFileNameField(Long formSpecId) {
        return getString(formSpecId, "pdf_file_name_field_id");
    }

    /**
     * The title of the workflow (approval flow) the form goes through, or null when it has none.
     */
    public String getWorkflowName(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT w.title FROM work_flow_specs w"
                + " JOIN work_flow_entity_mappings m ON m.work_flow_id = w._id"
                + " JOIN form_specs f ON f.unique_id = m.mapping_entity_id"
                + " WHERE f._id = ? AND (w.withdrawn IS NULL OR w.withdrawn = 'false') LIMIT 1",
                new String[]{String.valueOf(formSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The capture-location setting of the latest spec of the form: 1 when a location must be
     * captured on save, 0 when not set.
     */
    public int getCaptureLocationFlag(String uniqueId) {
        Long flag = getLong("SELECT capture_location FROM form_specs WHERE _id = (" + LATEST + ")",
                new String[]{uniqueId});
        return flag == null ? 0 : flag.intValue();
    }

    public boolean isStockUpdateOnApproval(String uniqueId) {
        return isSet(getFormSpecId(uniqueId), "stock_update_on_approval");
    }

    public boolean isListUpdateOnApproval(String uniqueId) {
        return isSet(getFormSpecId(uniqueId), "list_update_on_approval");
    }

    public boolean isWebPrintEnabled(Long formSpecId) {
        return isSet(formSpecId, "web_print_enabled");
    }

    public boolean isOnlineForm(Long formSpecId) {
        return isSet(formSpecId, "is_online_form");
    }

    /**
     * Whether forms of the spec can only be filled or opened with a network connection.
     */
    public boolean requiresNetwork(Long formSpecId) {
        return isSet(formSpecId, "online_only");
    }

    public boolean hasDependencies(Long formSpecId) {
        return isSet(formSpecId, "has_dependencies");
    }

    public boolean hasSubForm(Long formSpecId) {
        return isSet(formSpecId, "has_sub_form");
    }

    /**
     * Whether the spec has a media field (image, signature, audio, video or file).
     */
    public boolean hasMediaFields(Long formSpecId) {
        return formSpecId != null && getLong("SELECT _id FROM field_specs WHERE form_spec_id = ?"
                + " AND type IN (12, 13, 22, 27, 33) LIMIT 1", new String[]{String.valueOf(formSpecId)}) != null;
    }

    private boolean isSet(Long formSpecId, String column) {
        return Boolean.parseBoolean(getString(formSpecId, column));
    }

    private String getString(Long formSpecId, String column) {
        if (formSpecId == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT " + column + " FROM form_specs WHERE _id = ?",
                new String[]{String.valueOf(formSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Long getLong(String sql, String[] args) {
        return getLong(session(), sql, args);
    }

    private Long getLong(DbSession session, String sql, String[] args) {
        Cursor cursor = session.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
