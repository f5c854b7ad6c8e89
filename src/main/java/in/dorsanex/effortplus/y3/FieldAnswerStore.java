package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FieldAnswer;

/**
 * Access to the field answers (table field_answers).
 */
public class FieldAnswerStore {
    private static FieldAnswerStore instance;

    private final Context context;

    private FieldAnswerStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FieldAnswerStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldAnswerStore(context);
        }
        return instance;
    }

    /** The id of the customer's answer for the field record, or null. */
    public Long findAnswerId(Long customerId, Long recordId) {
        if (customerId == null || recordId == null) {
            return null;
        }
        return getLong("SELECT _id FROM field_answers WHERE customer_id = ? AND record_id = ?"
                + " ORDER BY _id DESC LIMIT 1", String.valueOf(customerId), String.valueOf(recordId));
    }

    /** The id of the answer for the field in the form spec, or null. */
    public Long findLocalId(Long formSpecId, Long fieldId) {
        if (formSpecId == null || fieldId == null) {
            return null;
        }
        return getLong("SELECT _id FROM field_answers WHERE form_spec_id = ? AND field_id = ?"
                + " ORDER BY _id DESC LIMIT 1", String.valueOf(formSpecId), String.valueOf(fieldId));
    }

    /**
     * Updates the answer's row (by local id), or inserts it and sets the new id; marked dirty.
     */
    public void save(DbSession session, FieldAnswer answer) {
        answer.setDirty(true);
        if (answer.getLocalId() != null && session.update("field_answers", answer.toContentValues(null),
                "_id = ?", new String[] { String.valueOf(answer.getLocalId()) }) > 0) {
            return;
        }
        answer.setLocalId(null);
        long id = session.insert("field_answers", null, answer.toContentValues(null));
        if (id >= 0) {
            answer.setLocalId(id);
        }
    }

    private Long getLong(String sql, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
