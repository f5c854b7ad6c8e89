package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;

/**
 * Access to the form locks (table form_locks): rules that keep a form from being filled while
 * another form is open or not yet filled. A lock row belongs to the form with its
 * form_spec_unique_id (the form key) and names other forms by key:
 * <ul>
 * <li>type 1, inventory lock: the form is locked for employees who may fill the lock form
 * (lock_form_unique_id) while an instance of the form is open; with unique_instance set the form
 * may have one open instance at a time once a dependent form (dependent_form_unique_id) was
 * filled; with fill_required set the dependent form of the source form
 * (source_form_unique_id) must have been filled first; a form lock (linked_form_unique_id) checks
 * access on the linked form's lock form and names the pending form (pending_form_unique_id);</li>
 * <li>type 3, project lock: as type 1 for projects (lock form, dependent form, fill_required).</li>
 * </ul>
 * Forms are named by the id of their latest spec; message is the text shown while a form is
 * restricted.
 */
public class InventoryStore {
    private static final int TYPE_INVENTORY = 1;
    private static final int TYPE_PROJECT = 3;
    private static InventoryStore instance;

    private final Context context;

    private InventoryStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static InventoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new InventoryStore(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    /** Whether the form has an inventory lock (a lock form). */
    public boolean isInventoryLocked(String formKey) {
        return !TextUtils.isEmpty(getKey(formKey, TYPE_INVENTORY, "lock_form_unique_id"));
    }

    /** Whether the form has a form lock (a linked form). */
    public boolean isFormLocked(String formKey) {
        return !TextUtils.isEmpty(getKey(formKey, TYPE_INVENTORY, "linked_form_unique_id"));
    }

    /** Whether the form may have only one open instance once its dependent form was filled. */
    public boolean isUniqueInstance(String formKey) {
        return Boolean.parseBoolean(getKey(formKey, TYPE_INVENTORY, "unique_instance"));
    }

    /** Whether the dependent form of the form's source form must be filled first. */
    public boolean isFillRequired(String formKey) {
        return Boolean.parseBoolean(getKey(formKey, TYPE_INVENTORY, "fill_required"));
    }

    /** Whether the form is filled from another (source) inventory form. */
    public boolean isChildForm(String formKey) {
        return !TextUtils.isEmpty(getSourceSpecId(formKey));
    }

    /** Whether the form has a project lock. */
    public boolean isProjectLocked(String formKey) {
        return !TextUtils.isEmpty(getKey(formKey, TYPE_PROJECT, "lock_form_unique_id"));
    }

    /** Whether the project's dependent form must be filled first. */
    public boolean isProjectFillRequired(String formKey) {
        return Boolean.parseBoolean(getKey(formKey, TYPE_PROJECT, "fill_required"));
    }

    /** The latest spec of the inventory lock's lock form, or null. */
    public Long getLockFormId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_INVENTORY, "lock_form_unique_id"));
    }

    /** The key of the form the form lock is checked on, or null. */
    public String getLinkedFormId(String formKey) {
        return getKey(formKey, TYPE_INVENTORY, "linked_form_unique_id");
    }

    /** The latest spec of the form to be filled before a form-locked form, or null. */
    public Long getPendingFormId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_INVENTORY, "pending_form_unique_id"));
    }

    /** The latest spec of the inventory lock's dependent form, or null. */
    public Long getDependentSpecId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_INVENTORY, "dependent_form_unique_id"));
    }

    /** The key of the form this one is filled from, or null. */
    public String getSourceSpecId(String formKey) {
        return getKey(formKey, TYPE_INVENTORY, "source_form_unique_id");
    }

    /** The latest spec of the parent form whose restriction message applies, or null. */
    public Long getParentSpecId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_INVENTORY, "parent_form_unique_id"));
    }

    /** The latest spec of the project lock's lock form, or null. */
    public Long getProjectLockFormId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_PROJECT, "lock_form_unique_id"));
    }

    /** The latest spec of the project lock's dependent form, or null. */
    public Long getProjectDependentSpecId(String formKey) {
        return latestSpecId(getKey(formKey, TYPE_PROJECT, "dependent_form_unique_id"));
    }

    /**
     * The message shown while the form of the spec is restricted, or null.
     */
    public String getRestrictionMessage(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        return getString("SELECT l.message FROM form_locks l JOIN form_specs s ON s.unique_id = l.form_spec_unique_id"
                + " WHERE s._id = ? AND l.message IS NOT NULL LIMIT 1", new String[]{String.valueOf(formSpecId)});
    }

    /**
     * The title of the spec, or null.
     */
    public String getFormName(Long formSpecId) {
        if (formSpecId == null) {
            return null;
        }
        return getString("SELECT title FROM form_specs WHERE _id = ?", new String[]{String.valueOf(formSpecId)});
    }

    /**
     * Whether the form has an open instance: a saved form of any of its versions that is not
     * completed, discarded, deleted or temporary.
     */
    public boolean hasOpenInstance(String formKey) {
        if (formKey == null) {
            return false;
        }
        return getString("SELECT f._id FROM forms f WHERE (f.form_spec_unique_id = ?"
                + " OR f.form_spec_id IN (SELECT _id FROM form_specs WHERE unique_id = ?))"
                + " AND (f.completed IS NULL OR f.completed = 'false')"
                + " AND (f.discarded IS NULL OR f.discarded = 'false')"
                + " AND (f.deleted IS NULL OR f.deleted = 'false')"
                + " AND (f.temporary IS NULL OR f.temporary = 'false') LIMIT 1",
                new String[]{formKey, formKey}) != null;
    }

    private String getKey(String formKey, int type, String column) {
        if (formKey == null) {
            return null;
        }
        return getString("SELECT " + column + " FROM form_locks WHERE form_spec_unique_id = ? AND type = ?"
                + " ORDER BY _id DESC LIMIT 1", new String[]{formKey, String.valueOf(type)});
    }

    private Long latestSpecId(String formKey) {
        return formKey == null ? null : FormSpecRepository.getInstance(context).getFormSpecId(formKey);
    }

    private String getString(String sql, String[] args) {
        Cursor cursor = session().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
