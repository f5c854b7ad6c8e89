package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.FieldSpec;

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
