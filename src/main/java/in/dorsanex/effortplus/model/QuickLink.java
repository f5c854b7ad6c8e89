package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a quick link (table quick_links): a report or web page offered to an employee on
 * the customer screen, opened with its parameters (QuickLinkParam) filled from the customer.
 */
public class QuickLink implements Serializable {
    private Long id;
    private String title;

    /**
     * Reads a row of quick_links by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("title");
        this.title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
