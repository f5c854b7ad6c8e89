/*
 * Reads the quick links offered to an employee and their URL parameters, and records when a link
 * is opened. Reads go through the read session and the single update through the write session.
 * The title and URL lookups share one single-column query whose selection comes from of, with
 * arguments built by DbSession.args in the same order: link id, then employee id.
 */
package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.QuickLink;
import in.dorsanex.effortplus.model.QuickLinkParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Access to quick_links (the reports offered to each employee) and quick_link_params (their URL
 * parameters).
 */
public class QuickLinkStore {
    private static QuickLinkStore instance;

    private final Context context;

    private QuickLinkStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static QuickLinkStore getInstance(Context context) {
        if (instance == null) {
            instance = new QuickLinkStore(context);
        }
        return instance;
    }

    /** The link (the employee's, when given), whose args are the link's id, then the employee's. */
    private static String of(Long employeeId) {
        // With employeeId 7 this gives "_id = ? AND employee_id = ?"; with null it gives "_id =
        // ?", so the link with that id matches whoever it belongs to.
        return "_id = ?" + (employeeId == null ? "" : " AND employee_id = ?");
    }

    /**
     * The employee's quick links, in title order.
     */
    public List<QuickLink> getQuickLinks(Long employeeId) {
        List<QuickLink> links = new ArrayList<QuickLink>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("quick_links", null,
                "employee_id = ?", new String[] { String.valueOf(employeeId) }, null, null, "UPPER(title), _id");
        try {
            while (cursor.moveToNext()) {
                QuickLink link = new QuickLink();
                link.load(cursor);
                links.add(link);
            }
        } finally {
            cursor.close();
        }
        return links;
    }

    /**
     * Only the first row's value is read, and null is returned when nothing matches.
     */
    private String getString(String column, Long quickLinkId, Long employeeId) {
        Cursor cursor = AppComponents.getInstance(context).readSession().query("quick_links", new String[] { column },
                of(employeeId), DbSession.args(String.valueOf(quickLinkId), employeeId), null, null, null);
        try {
            // No order is given, so if several rows match, the value comes from whichever row the
            // cursor returns first.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getTitle(Long quickLinkId, Long employeeId) {
        return getString("title", quickLinkId, employeeId);
    }

    public String getUrl(Long quickLinkId, Long employeeId) {
        return getString("url", quickLinkId, employeeId);
    }

    /**
     * The link's parameters, in their stored order.
     */
    public List<QuickLinkParam> getParams(Long quickLinkId) {
        List<QuickLinkParam> params = new ArrayList<QuickLinkParam>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("quick_link_params", null,
                "quick_link_id = ?", new String[] { String.valueOf(quickLinkId) }, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                QuickLinkParam param = new QuickLinkParam();
                param.load(cursor);
                params.add(param);
            }
        } finally {
            cursor.close();
        }
        return params;
    }

    /**
     * Records that the employee opened the link (now), or clears the mark.
     */
    public void markAccessed(Long quickLinkId, Long employeeId, boolean accessed) {
        ContentValues values = new ContentValues();
        // The flag is stored as the text "true" or "false", like the app's other boolean columns.
        values.put("accessed", String.valueOf(accessed));
        // Clearing the mark leaves last_accessed_time as it was.
        if (accessed) {
            values.put("last_accessed_time", DateUtils2.formatDateTime(new Date()));
        }
        // The number of rows updated is ignored, so an unknown link or employee is silently
        // skipped.
        AppComponents.getInstance(context).writeSession().update("quick_links", values, of(employeeId),
                DbSession.args(String.valueOf(quickLinkId), employeeId));
    }
}
