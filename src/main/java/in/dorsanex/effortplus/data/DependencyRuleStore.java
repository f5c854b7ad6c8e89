package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.DependencyRule;

/**
 * Access to the field dependencies (table field_dependencies), by the media id that names a
 * set; a set may also come as JSON (an action binding of a form spec).
 */
public class DependencyRuleStore {
    private static DependencyRuleStore instance;

    private final Context context;

    private DependencyRuleStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static DependencyRuleStore getInstance(Context context) {
        if (instance == null) {
            instance = new DependencyRuleStore(context);
        }
        return instance;
    }

    /** The dependencies of the set. */
    public ArrayList<DependencyRule> getRules(Long mediaId) {
        ArrayList<DependencyRule> rules = new ArrayList<>();
        if (mediaId == null) {
            return rules;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("field_dependencies", null,
                "media_id = ?", new String[] {String.valueOf(mediaId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                DependencyRule rule = new DependencyRule();
                rule.readFrom(cursor);
                rules.add(rule);
            }
        } finally {
            cursor.close();
        }
        return rules;
    }

    /** The dependencies of a JSON array of DependencyRule objects; empty for no or bad JSON. */
    public ArrayList<DependencyRule> parseRules(String json) {
        ArrayList<DependencyRule> rules = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return rules;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                DependencyRule rule = DependencyRule.fromJson(array.optJSONObject(i), context);
                if (rule != null) {
                    rules.add(rule);
                }
            }
        } catch (JSONException e) {
            // no rules
        }
        return rules;
    }
}
