package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.MenuEntry;
import in.dorsanex.effortplus.model.WorkRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The user's work status and the app's configured modules: the sign-in under way (the open work
 * record, see RecordRepository) and its date, and the menu entries of menu_entries (which modules
 * the company enabled, their labels).
 */
public class WorkStatusStore {
    private static WorkStatusStore instance;

    private final Context context;

    private WorkStatusStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static WorkStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusStore(context);
        }
        return instance;
    }

    /**
     * The local id of the open work record (signed in, not yet out); null when not working.
     */
    public Long getCurrentWorkId() {
        WorkRecord record = RecordRepository.getInstance(context).getActiveRecord();
        return record == null ? null : record.getId();
    }

    /**
     * The day of the work under way ("yyyy-MM-dd"): the open work record's start date, else today.
     */
    public String getWorkDate() {
        WorkRecord record = RecordRepository.getInstance(context).getActiveRecord();
        Date day = record != null && record.getStartTime() != null ? record.getStartTime() : new Date();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
    }

    private List<MenuEntry> findMenuEntries(String selection, String... args) {
        List<MenuEntry> entries = new ArrayList<MenuEntry>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("menu_entries", null, selection, args,
                null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                MenuEntry entry = new MenuEntry();
                entry.load(cursor);
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * The menu entries in display order; only the visible ones unless includeHidden.
     */
    public List<MenuEntry> getMenuEntries(boolean includeHidden) {
        return findMenuEntries(includeHidden ? null : "enabled = 'true'");
    }

    /**
     * The entry of the module; null when the company configured none.
     */
    public MenuEntry getMenuEntry(long moduleId) {
        List<MenuEntry> entries = findMenuEntries("module_id = ?", String.valueOf(moduleId));
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Whether the company enabled the module (its entry is visible), as AppUtils.isFeatureEnabled.
     */
    public boolean isModuleEnabled(int moduleId) {
        MenuEntry entry = getMenuEntry(moduleId);
        return entry != null && entry.isVisible();
    }
}
