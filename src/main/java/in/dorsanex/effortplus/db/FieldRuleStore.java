package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;

/**
 * Access to the field rules (table field_rules), by the kind of rule (FieldRule.KIND_*). A rule
 * belongs to a field by its field spec id (scope 1 a form field, 2 a section field) or, for a
 * section (scope 3), by the section spec id; the "targets" lookups name the field by unique id.
 * A form has rules of a kind when one of its fields has one.
 */
public class FieldRuleStore {
    private static final String TABLE = "field_rules";
    private static final int SCOPE_SECTION = 3;
    private static FieldRuleStore instance;

    private final Context context;

    private FieldRuleStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FieldRuleStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldRuleStore(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    /** Whether a field of the form has value rules (shown, hidden or read-only by other fields). */
    public boolean hasRules(long formSpecId) {
        return hasKind(formSpecId, FieldRule.KIND_RULE);
    }

    /** Whether a field of the form picks values from other fields when it gets focus. */
    public boolean hasPickRules(long formSpecId) {
        return hasKind(formSpecId, FieldRule.KIND_PICK);
    }

    /** Whether a field of the form computes a date (formula) when it gets focus. */
    public boolean hasDateRules(long formSpecId) {
        return hasKind(formSpecId, FieldRule.KIND_DATE);
    }

    /** Whether a field of the form is limited by other fields. */
    public boolean hasLimitRules(long formSpecId) {
        return hasKind(formSpecId, FieldRule.KIND_LIMIT);
    }

    /**
     * Whether a field of the form is shown or hidden by conditions or value rules (the form is
     * drawn again as the user leaves a field).
     */
    public boolean hasConditions(long formSpecId) {
        return hasKind(formSpecId, FieldRule.KIND_CONDITION) || hasRules(formSpecId);
    }

    /**
     * The field's value rules of this condition type (null type: all), in order; null when it has
     * none.
     */
    public List<FieldRule> getRules(long formSpecId, Long fieldSpecId, Integer conditionType) {
        if (fieldSpecId == null) {
            return null;
        }
        List<FieldRule> rules = find("form_spec_id = ? AND field_spec_id = ? AND kind = ?"
                + (conditionType == null ? "" : " AND (condition_type IS NULL OR condition_type = ?)"),
                DbSession.args(formSpecId, fieldSpecId, FieldRule.KIND_RULE, conditionType));
        return rules.isEmpty() ? null : rules;
    }

    /**
     * The value rules of the field (scope 1, 2) or section (scope 3), in order.
     */
    public List<FieldRule> getRules(FormField field, int scope) {
        return find("field_spec_id = ? AND kind = ?", ownerId(field, scope), String.valueOf(FieldRule.KIND_RULE));
    }

    /** The fields the field's value rules read. */
    public Set<String> getRuleActions(FormField field, int scope) {
        return keys(field, scope, FieldRule.KIND_RULE);
    }

    public String getRuleTargets(long formSpecId, String uniqueId) {
        return target(formSpecId, uniqueId, FieldRule.KIND_RULE);
    }

    /** The fields whose focus makes the field pick its value. */
    public Set<String> getPickFields(FormField field, int scope) {
        return keys(field, scope, FieldRule.KIND_PICK);
    }

    /** The conditions (field labels) a pick of the field is filtered by. */
    public Set<String> getPickConditions(FormField field, int scope) {
        Set<String> labels = new LinkedHashSet<>();
        for (FieldRule rule : find("field_spec_id = ? AND kind = ?", ownerId(field, scope),
                String.valueOf(FieldRule.KIND_PICK))) {
            if (rule.getFieldLabel() != null) {
                labels.add(rule.getFieldLabel());
            }
        }
        return labels;
    }

    /** The values the field picks on focus, or null. */
    public String getPickTargets(long formSpecId, String uniqueId) {
        return target(formSpecId, uniqueId, FieldRule.KIND_PICK);
    }

    /** As getPickTargets, for the field with this spec id. */
    public String getPickTargets(long formSpecId, Long fieldSpecId) {
        return getPickTargets(formSpecId, uniqueId(fieldSpecId));
    }

    /** The fields whose focus makes the field compute its date. */
    public Set<String> getDateFields(FormField field, int scope) {
        return keys(field, scope, FieldRule.KIND_DATE);
    }

    /** The date expression of the field, or null. */
    public String getDateTargets(long formSpecId, String uniqueId) {
        return target(formSpecId, uniqueId, FieldRule.KIND_DATE);
    }

    /** As getDateTargets, for the field with this spec id. */
    public String getDateTargets(long formSpecId, Long fieldSpecId) {
        return getDateTargets(formSpecId, uniqueId(fieldSpecId));
    }

    /** The fields that limit the field. */
    public Set<String> getLimitFields(FormField field, int scope) {
        return keys(field, scope, FieldRule.KIND_LIMIT);
    }

    /** The limit expression of the field, or null. */
    public String getLimitTargets(long formSpecId, String uniqueId) {
        return target(formSpecId, uniqueId, FieldRule.KIND_LIMIT);
    }

    /** The fields whose values show the field. */
    public Set<String> getShowConditions(Long fieldSpecId) {
        return conditionKeys(fieldSpecId, "action = 0");
    }

    /** The fields whose values hide the field. */
    public Set<String> getHideConditions(Long fieldSpecId) {
        return conditionKeys(fieldSpecId, "action = 1");
    }

    /** The fields the field's conditions set when they hold. */
    public Set<String> getConditionActions(FormField field, int scope) {
        return keys(field, scope, FieldRule.KIND_CONDITION);
    }

    /** The targets of the field's conditions. */
    public Set<String> getTargetConditions(Long fieldSpecId) {
        Set<String> targets = new LinkedHashSet<>();
        if (fieldSpecId == null) {
            return targets;
        }
        for (FieldRule rule : find("field_spec_id = ? AND kind = ?", String.valueOf(fieldSpecId),
                String.valueOf(FieldRule.KIND_CONDITION))) {
            if (rule.getTarget() != null) {
                targets.add(rule.getTarget());
            }
        }
        return targets;
    }

    /**
     * Whether the field's conditions let it apply: true unless it has a hide condition and no
     * show condition.
     */
    public boolean evaluateConditions(FormField field) {
        Long fieldSpecId = field.getFieldSpecId();
        return getHideConditions(fieldSpecId).isEmpty() || !getShowConditions(fieldSpecId).isEmpty();
    }

    /**
     * Whether some rule reads the field with this key (so its changes must be tracked).
     */
    public boolean isKeyTracked(String key) {
        if (key == null) {
            return false;
        }
        Cursor cursor = session().rawQuery("SELECT _id FROM " + TABLE + " WHERE field_key = ? LIMIT 1",
                new String[]{key});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The unique ids of the fields whose rules read this field (by its identifier or unique id);
     * with inSection only fields of sections.
     */
    public Set<String> getDependents(FormField field, boolean inSection) {
        Set<String> dependents = new LinkedHashSet<>();
        String identifier = field.getIdentifier();
        String uniqueId = field.getUniqueId();
        if (identifier == null && uniqueId == null) {
            return dependents;
        }
        Cursor cursor = session().rawQuery("SELECT DISTINCT r.field_unique_id FROM " + TABLE + " r"
                + (inSection ? " JOIN field_specs s ON s._id = r.field_spec_id AND s.section_spec_id IS NOT NULL" : "")
                + " WHERE r.field_key IN (?, ?) AND r.field_unique_id IS NOT NULL",
                new String[]{String.valueOf(identifier), String.valueOf(uniqueId)});
        try {
            while (cursor.moveToNext()) {
                dependents.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return dependents;
    }

    /** The colour rules of the field, in order. */
    public List<FieldRule> getColorRules(Long fieldSpecId) {
        return fieldSpecId == null ? new ArrayList<FieldRule>()
                : find("field_spec_id = ? AND kind = ?", String.valueOf(fieldSpecId),
                        String.valueOf(FieldRule.KIND_COLOR));
    }

    /** The reference checks of the field, in order. */
    public List<FieldRule> getChildRefs(Long fieldSpecId) {
        return fieldSpecId == null ? new ArrayList<FieldRule>()
                : find("field_spec_id = ? AND kind = ?", String.valueOf(fieldSpecId),
                        String.valueOf(FieldRule.KIND_REFERENCE));
    }

    /**
     * The key of the field the field is linked to by its first condition, or null.
     */
    public String getLinkedFieldKey(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }
        List<FieldRule> rules = find("field_spec_id = ? AND kind = ?", String.valueOf(fieldSpecId),
                String.valueOf(FieldRule.KIND_CONDITION));
        return rules.isEmpty() ? null : rules.get(0).getFieldKey();
    }

    private Set<String> conditionKeys(Long fieldSpecId, String where) {
        Set<String> keys = new LinkedHashSet<>();
        if (fieldSpecId == null) {
            return keys;
        }
        for (FieldRule rule : find("field_spec_id = ? AND kind = ? AND " + where, String.valueOf(fieldSpecId),
                String.valueOf(FieldRule.KIND_CONDITION))) {
            if (rule.getFieldKey() != null) {
                keys.add(rule.getFieldKey());
            }
        }
        return keys;
    }

    private Set<String> keys(FormField field, int scope, int kind) {
        Set<String> keys = new LinkedHashSet<>();
        for (FieldRule rule : find("field_spec_id = ? AND kind = ?", ownerId(field, scope), String.valueOf(kind))) {
            if (rule.getFieldKey() != null) {
                keys.add(rule.getFieldKey());
            }
        }
        return keys;
    }

    private String uniqueId(Long fieldSpecId) {
        FieldSpec spec = FieldSpecStore.getInstance(context).getFieldSpec(fieldSpecId);
        return spec == null ? null : spec.getUniqueId();
    }

    /** The field_spec_id of the field's (scope 1, 2) or section's (scope 3) rules. */
    private static String ownerId(FormField field, int scope) {
        Long id = scope == SCOPE_SECTION ? field.getSectionSpecId() : field.getFieldSpecId();
        return String.valueOf(id == null ? -1 : id);
    }

    private String target(long formSpecId, String uniqueId, int kind) {
        if (uniqueId == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT target FROM " + TABLE + " WHERE kind = ?"
                + " AND field_unique_id = ? AND (form_spec_id IS NULL OR form_spec_id = ?)"
                + " AND target IS NOT NULL ORDER BY display_order, _id LIMIT 1",
                new String[]{String.valueOf(kind), uniqueId, String.valueOf(formSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private boolean hasKind(long formSpecId, int kind) {
        Cursor cursor = session().rawQuery("SELECT _id FROM " + TABLE + " WHERE form_spec_id = ? AND kind = ? LIMIT 1",
                new String[] {String.valueOf(formSpecId), String.valueOf(kind)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private List<FieldRule> find(String selection, String... selectionArgs) {
        List<FieldRule> rules = new ArrayList<>();
        Cursor cursor = session().query(TABLE, null, selection, selectionArgs, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                FieldRule rule = new FieldRule();
                rule.readFrom(cursor);
                rules.add(rule);
            }
        } finally {
            cursor.close();
        }
        return rules;
    }
}
