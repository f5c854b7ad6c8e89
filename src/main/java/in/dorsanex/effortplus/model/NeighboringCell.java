package in.dorsanex.effortplus.model;

import android.content.ContentValues;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a neighboring cell seen when a location was captured (table neighboring_cells): the
 * cell's id, area code, scrambling code and signal strength, and the location record (entryId,
 * a locations _id) it was seen with.
 */
public class NeighboringCell implements Serializable {
    private Long entryId;
    private Integer cid;
    private Integer lac;
    private Integer psc;
    private Integer dbm;

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "entry_id", entryId);
        AppUtils.putInteger(values, "cid", cid);
        AppUtils.putInteger(values, "lac", lac);
        AppUtils.putInteger(values, "psc", psc);
        AppUtils.putInteger(values, "dbm", dbm);
        return values;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public void setCid(Integer cid) {
        this.cid = cid;
    }

    public void setLac(Integer lac) {
        this.lac = lac;
    }

    public void setPsc(Integer psc) {
        this.psc = psc;
    }

    public void setDbm(Integer dbm) {
        this.dbm = dbm;
    }
}
