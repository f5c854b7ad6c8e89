package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.FieldSpec;

/**
 * The column configs of group fields: a field spec whose server JSON has a "column" object (the
 * ColumnConfig keys) is a group field. Unset keys default to the field's own id, unique id,
 * label and position.
 */
public class ConfigLoader {
    private static ConfigLoader instance;

    private final Context context;

    private ConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ConfigLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigLoader(context);
        }
        return instance;
    }

    /**
     * The column config of the field, or null when it is not a group field.
     */
    public ColumnConfig getConfig(Long fieldSpecId) {
        return toConfig(FieldSpecStore.getInstance(context).getFieldSpec(fieldSpecId));
    }

    /**
     * The column configs of the form spec's group fields, by display order.
     */
    public List<ColumnConfig> getGroupFields(long formSpecId) {
        List<ColumnConfig> configs = new ArrayList<>();
        for (FieldSpec spec : FieldSpecStore.getInstance(context).getFieldSpecs(formSpecId, true, false)) {
            ColumnConfig config = toConfig(spec);
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    private static ColumnConfig toConfig(FieldSpec spec) {
        if (spec == null || TextUtils.isEmpty(spec.getJson())) {
            return null;
        }
        try {
            JSONObject column = new JSONObject(spec.getJson()).optJSONObject("column");
            if (column == null) {
                return null;
            }
            column = new JSONObject(column.toString());
            putDefault(column, "id", String.valueOf(spec.getId()));
            putDefault(column, "uniqueId", spec.getUniqueId());
            putDefault(column, "label", spec.getLabel());
            putDefault(column, "position", spec.getDisplayOrder());
            return ColumnConfig.fromJson(column, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void putDefault(JSONObject json, String key, Object value) throws JSONException {
        if (!json.has(key) && value != null) {
            json.put(key, value);
        }
    }
}
