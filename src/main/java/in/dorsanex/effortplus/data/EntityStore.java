package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.ColumnConfig;

/**
 * The columns (repeatable sections) of a form spec, from section_specs: a section belongs to the
 * form when one of the form's field specs or form sections names it.
 */
public class EntityStore {
    private static EntityStore instance;

    private final Context context;

    private EntityStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntityStore getInstance(Context context) {
        if (instance == null) {
            instance = new EntityStore(context);
        }
        return instance;
    }

    /**
     * The form spec's sections as columns, by display order.
     */
    public List<ColumnConfig> getColumns(long formSpecId) {
        List<ColumnConfig> columns = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT * FROM section_specs WHERE _id IN (SELECT section_spec_id FROM field_specs"
                        + " WHERE form_spec_id = ?) OR _id IN (SELECT section_spec_id"
                        + " FROM form_sections WHERE form_spec_id = ?)"
                        + " ORDER BY display_order, _id",
                new String[] {String.valueOf(formSpecId), String.valueOf(formSpecId)});
        try {
            while (cursor.moveToNext()) {
                ColumnConfig column = new ColumnConfig();
                column.readFrom(cursor);
                columns.add(column);
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * The employee group a field's group config gives for a team type: the config is a JSON
     * object from team type id to group id (e.g. {"3": 12}); null when the team type has none.
     */
    public Long resolveGroupId(String config, Long teamTypeId) {
        if (TextUtils.isEmpty(config) || teamTypeId == null) {
            return null;
        }
        try {
            JSONObject groups = new JSONObject(config);
            String key = String.valueOf(teamTypeId);
            return groups.has(key) && !groups.isNull(key) ? groups.getLong(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
