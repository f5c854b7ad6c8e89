package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.WorkSpecToolConfigurationsDto;

/**
 * Access to the work_spec_tool_configurations table: the app tools (mobile app tools) a work spec
 * offers, keyed by the server's configuration id.
 */
public class WorkSpecToolConfigurationStore {
    /** The columns in the order WorkSpecToolConfigurationsDto.fromCursor reads them. */
    private static final String[] COLUMNS = { "_id", "work_spec_tool_config_id", "work_spec_id",
            "mobile_app_tool_id", "work_spec_tool_group_id", "display_order", "created_time", "modified_time",
            "async", "deleted", "allow_reinitiate_on_success", "mandatory", "media_id", "local_media_path",
            "download_initiated", "user_id" };
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";

    private static WorkSpecToolConfigurationStore instance;
    private final Context context;

    private WorkSpecToolConfigurationStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkSpecToolConfigurationStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecToolConfigurationStore(context);
        }
        return instance;
    }

    /** The configuration with this id (deleted or not), or null. */
    public WorkSpecToolConfigurationsDto getWorkSpecToolConfig(Long workSpecToolConfigId) {
        if (workSpecToolConfigId == null) {
            return null;
        }
        return find("_id = ?", String.valueOf(workSpecToolConfigId));
    }

    /** The work spec's first tool configuration in display order, or null. */
    public WorkSpecToolConfigurationsDto getConfiguration(long workSpecId) {
        return find(LIVE + " AND work_spec_id = ?", String.valueOf(workSpecId));
    }

    /**
     * Whether the tool is configured for the work spec. localWorkId names the work asking; every
     * work of the spec gets the spec's tools.
     */
    public boolean isToolApplicable(long workSpecId, Long mobileAppToolId, long localWorkId) {
        return mobileAppToolId != null
                && find(LIVE + " AND work_spec_id = ? AND mobile_app_tool_id = ?", String.valueOf(workSpecId),
                        String.valueOf(mobileAppToolId)) != null;
    }

    private WorkSpecToolConfigurationsDto find(String selection, String... selectionArgs) {
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_spec_tool_configurations", COLUMNS, selection, selectionArgs, null, null,
                "display_order, _id");
        try {
            if (cursor.moveToFirst()) {
                WorkSpecToolConfigurationsDto config = new WorkSpecToolConfigurationsDto();
                config.fromCursor(cursor);
                return config;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
