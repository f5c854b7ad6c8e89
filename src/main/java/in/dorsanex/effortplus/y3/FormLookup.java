package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.FieldDefinition;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.MediaBinding;
import in.dorsanex.effortplus.model.RuleResult;

/**
 * The link configuration of forms that read other forms' records as data (price lists, stock,
 * item catalogs, a CRUD master). It is read from the server JSON of the specs:
 * <ul>
 * <li>the "links" object of the latest spec of a form (by form key): linkedId, linkedFormSpecId,
 * linkedUniqueId, targetFormName, targetElementId, crudMasterGlobalId, customerFormKey,
 * actionSpecId, serverFormId, formValueId, productNameKey, itemIdColumn (text) and linked,
 * actionForm, discountTable (booleans);</li>
 * <li>the "fieldMaps" object of a field spec (or form spec) by its id: for each map type, the
 * field spec id of each numbered role, e.g. {"3": {"13": 901, "16": 904}}.</li>
 * </ul>
 * A form without "links" is not configured and every getter gives null (false).
 */
public class FormLookup {
    private static FormLookup instance;

    private final Context context;

    private FormLookup(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormLookup getInstance(Context context) {
        if (instance == null) {
            instance = new FormLookup(context);
        }
        return instance;
    }

    /** Whether the form has link configuration. */
    public boolean contains(String formKey) {
        return getLinks(formKey) != null;
    }

    /** Same as {@link #contains}: whether the form reads linked records. */
    public boolean isConfigured(String formKey) {
        return contains(formKey);
    }

    public boolean isLinked(String formKey) {
        return getFlag(formKey, "linked");
    }

    public boolean isActionForm(String formKey) {
        return getFlag(formKey, "actionForm");
    }

    /** Whether discounts of the form come from a discount table (a linked form). */
    public boolean usesDiscountTable(String formKey) {
        return getFlag(formKey, "discountTable");
    }

    public String getLinkedId(String formKey) {
        return getLink(formKey, "linkedId");
    }

    /** The id (as text) of the spec whose records the form reads. */
    public String getLinkedFormSpecId(String formKey) {
        return getLink(formKey, "linkedFormSpecId");
    }

    public String getLinkedUniqueId(String formKey) {
        return getLink(formKey, "linkedUniqueId");
    }

    public String getTargetFormName(String formKey) {
        return getLink(formKey, "targetFormName");
    }

    public String getTargetElementId(String formKey) {
        return getLink(formKey, "targetElementId");
    }

    /** The key of the customer form the form reads customers' price lists from, or null. */
    public String getCustomerUniqueId(String formKey) {
        return getLink(formKey, "customerUniqueId");
    }

    /** The key of the price list form the form reads prices from, or null. */
    public String getPriceListUniqueId(String formKey) {
        return getLink(formKey, "priceListUniqueId");
    }

    public String getCrudMasterGlobalId(String formKey) {
        return getLink(formKey, "crudMasterGlobalId");
    }

    public String getCustomerFormKey(String formKey) {
        return getLink(formKey, "customerFormKey");
    }

    /** The server id (as text) of the action spec the form's records belong to. */
    public String findActionSpecId(String formKey) {
        return getLink(formKey, "actionSpecId");
    }

    public String findServerFormId(String formKey) {
        return getLink(formKey, "serverFormId");
    }

    public String findFormValueId(String formKey) {
        return getLink(formKey, "formValueId");
    }

    /** The key of the field that names the product in the linked records. */
    public String getProductNameKey(String formKey) {
        return getLink(formKey, "productNameKey");
    }

    /** The id (as text) of the field that holds the item id in the linked records. */
    public String getItemIdColumn(String formKey) {
        return getLink(formKey, "itemIdColumn");
    }

    /**
     * The latest spec of the form with this key; the given spec id when the key is unknown.
     */
    public Long findFormId(Long formSpecId, String formKey) {
        Long id = formKey == null ? null : FormSpecRepository.getInstance(context).getFormSpecId(formKey);
        return id != null ? id : formSpecId;
    }

    /**
     * The field spec id of each role of the map type, from the "fieldMaps" of the field spec (or
     * else form spec) with this id; empty when there is none.
     */
    public HashMap<Integer, Long> getFieldIds(Long specId, int mapType) {
        HashMap<Integer, Long> ids = new HashMap<>();
        if (specId == null) {
            return ids;
        }
        String json;
        FieldSpec fieldSpec = FieldSpecStore.getInstance(context).getFieldSpec(specId);
        if (fieldSpec != null) {
            json = fieldSpec.getJson();
        } else {
            json = FormSpecRepository.getInstance(context).getFormSpecJson(specId);
        }
        JSONObject maps = parse(json, "fieldMaps");
        JSONObject map = maps == null ? null : maps.optJSONObject(String.valueOf(mapType));
        if (map == null) {
            return ids;
        }
        Iterator<String> roles = map.keys();
        while (roles.hasNext()) {
            String role = roles.next();
            try {
                ids.put(Integer.valueOf(role), map.getLong(role));
            } catch (NumberFormatException | JSONException e) {
                // a role that is not a number or an id that is not a number is skipped
            }
        }
        return ids;
    }

    /**
     * The field keys of each numbered role of the map type (the "fieldKeys" object of the latest
     * spec of the form: {"&lt;type&gt;": {"&lt;role&gt;": "key"}}); empty when there is none.
     */
    public HashMap<Integer, String> getFieldKeys(String formKey, int mapType) {
        return keyMap(formKey, String.valueOf(mapType));
    }

    /** As getFieldKeys, for a sub type of the map type ("&lt;type&gt;_&lt;subType&gt;"). */
    public HashMap<Integer, String> getFieldKeys(String formKey, int mapType, int subType) {
        return keyMap(formKey, mapType + "_" + subType);
    }

    /** The label of the form (the latest spec's title), or null. */
    public String getLabel(String formKey) {
        FormSpecRepository specs = FormSpecRepository.getInstance(context);
        return formKey == null ? null : specs.getFormSpecTitle(specs.getFormSpecId(formKey));
    }

    /**
     * The value a field shows for a raw value (the field spec's JSON "valueMap" object), or
     * null; the other arguments only name the lookup for the caller's cache.
     */
    public String getLookupValue(String rawValue, String characterSet, Integer encryption, Integer fieldSpecId,
                                 String identity) {
        if (rawValue == null || fieldSpecId == null) {
            return null;
        }
        FieldSpec spec = FieldSpecStore.getInstance(context).getFieldSpec(fieldSpecId.longValue());
        JSONObject map = spec == null ? null : parse(spec.getJson(), "valueMap");
        return map == null || map.isNull(rawValue) ? null : map.optString(rawValue, null);
    }

    /**
     * The key of the field that a trigger fills in the form (the form's "triggers" object:
     * {"&lt;trigger&gt;": {"&lt;role&gt;_&lt;kind&gt;": "key"}}), or null.
     */
    public String getTriggerField(String trigger, String formKey, Integer role, Integer kind) {
        JSONObject triggers = getObject(formKey, "triggers");
        JSONObject fields = triggers == null || trigger == null ? null : triggers.optJSONObject(trigger);
        String key = role + "_" + kind;
        return fields == null || fields.isNull(key) ? null : fields.optString(key, null);
    }

    /** Whether the form has the trigger. */
    public boolean hasTrigger(String formKey, String trigger) {
        JSONObject triggers = getObject(formKey, "triggers");
        return triggers != null && trigger != null && triggers.has(trigger);
    }

    /**
     * The field-mapping rule of the form spec (JSON text) for the job state (its "stageRules"
     * object: {"&lt;jobStateId&gt;": [rules]}); null when it has none.
     */
    public RuleResult evaluateRules(String formSpecJson, int jobStateId) {
        if (TextUtils.isEmpty(formSpecJson)) {
            return null;
        }
        try {
            JSONObject rules = new JSONObject(formSpecJson).optJSONObject("stageRules");
            JSONArray set = rules == null ? null : rules.optJSONArray(String.valueOf(jobStateId));
            return set == null ? null : new RuleResult(set.length() > 0, set.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** As evaluateRules, for the latest spec with this form code. */
    public RuleResult findRule(String formCode, int jobStateId) {
        FormSpecRepository specs = FormSpecRepository.getInstance(context);
        return evaluateRules(specs.getFormSpecJson(specs.getFormSpecIdByCode(formCode)), jobStateId);
    }

    /** The rules of a rule set (JSON array of AutoSelectRule objects); empty for none. */
    public ArrayList<AutoSelectRule> parseAutoSelectRules(String ruleSetJson) {
        ArrayList<AutoSelectRule> rules = new ArrayList<>();
        if (TextUtils.isEmpty(ruleSetJson)) {
            return rules;
        }
        try {
            JSONArray array = new JSONArray(ruleSetJson);
            for (int i = 0; i < array.length(); i++) {
                AutoSelectRule rule = AutoSelectRule.fromJson(array.optJSONObject(i), context);
                if (rule != null) {
                    rules.add(rule);
                }
            }
        } catch (JSONException e) {
            // no rules
        }
        return rules;
    }

    /**
     * The binding of the action in the form spec (JSON text; its "actionBindings" object:
     * {"&lt;actionSpecId&gt;": [dependency rules]}), or null.
     */
    public MediaBinding findMediaBinding(String formSpecJson, long actionSpecId) {
        if (TextUtils.isEmpty(formSpecJson)) {
            return null;
        }
        try {
            JSONObject bindings = new JSONObject(formSpecJson).optJSONObject("actionBindings");
            JSONArray rules = bindings == null ? null : bindings.optJSONArray(String.valueOf(actionSpecId));
            return rules == null ? null : new MediaBinding(actionSpecId, rules.toString(), rules.length() > 0);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The group binding of the form for the record (the latest spec's "groupBindings" object:
     * {"&lt;recordId&gt;": bindingId}, or "default"), or null.
     */
    public MediaBinding getBinding(String formKey, Long recordId) {
        JSONObject bindings = getObject(formKey, "groupBindings");
        if (bindings == null) {
            return null;
        }
        String key = recordId != null && bindings.has(String.valueOf(recordId)) ? String.valueOf(recordId) : "default";
        return bindings.has(key) ? new MediaBinding(bindings.optLong(key), null, true) : null;
    }

    /**
     * The group configuration of the section spec under the binding (the section's json
     * "groupConfig", or its "groupConfigs" entry for the binding id), or null.
     */
    public FieldDefinition getDefinition(Long bindingId, Long sectionSpecId) {
        if (sectionSpecId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT json FROM section_specs WHERE _id = ?", new String[] { String.valueOf(sectionSpecId) });
        String json;
        try {
            json = cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
        JSONObject configs = parse(json, "groupConfigs");
        JSONObject config = configs != null && bindingId != null ? configs.optJSONObject(String.valueOf(bindingId)) : null;
        if (config == null) {
            config = parse(json, "groupConfig");
        }
        return config == null ? null : new FieldDefinition(config.toString());
    }

    private HashMap<Integer, String> keyMap(String formKey, String type) {
        HashMap<Integer, String> keys = new HashMap<>();
        JSONObject maps = getObject(formKey, "fieldKeys");
        JSONObject map = maps == null ? null : maps.optJSONObject(type);
        if (map == null) {
            return keys;
        }
        Iterator<String> roles = map.keys();
        while (roles.hasNext()) {
            String role = roles.next();
            try {
                keys.put(Integer.valueOf(role), map.getString(role));
            } catch (NumberFormatException | JSONException e) {
                // a role that is not a number is skipped
            }
        }
        return keys;
    }

    private JSONObject getObject(String formKey, String name) {
        if (formKey == null) {
            return null;
        }
        FormSpecRepository specs = FormSpecRepository.getInstance(context);
        return parse(specs.getFormSpecJson(specs.getFormSpecId(formKey)), name);
    }

    private String getLink(String formKey, String name) {
        JSONObject links = getLinks(formKey);
        return links == null || links.isNull(name) ? null : links.optString(name, null);
    }

    private boolean getFlag(String formKey, String name) {
        JSONObject links = getLinks(formKey);
        return links != null && links.optBoolean(name, false);
    }

    private JSONObject getLinks(String formKey) {
        if (formKey == null) {
            return null;
        }
        FormSpecRepository specs = FormSpecRepository.getInstance(context);
        return parse(specs.getFormSpecJson(specs.getFormSpecId(formKey)), "links");
    }

    private static JSONObject parse(String json, String key) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json).optJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
