/*
 * Reads and writes rows of form_filtering_criterias. Each row ties a field spec in a form spec to
 * a criterion of some type, and can name a reference field identifier and a value field spec.
 * Lookups answer, per form spec and field, whether criteria exist, which fields depend on a given
 * field identifier, and which value field links a dependent field. Rows become FilterCriteria
 * through readFrom. save inserts with conflicts ignored and falls back to updating by the
 * criterion's id, and deleteByFormSpecId clears every criterion of a spec.
 */
package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;

import java.util.ArrayList;
import java.util.List;

public class FormFilterDao {
  private Context context;
  /**
   * The singleton is created lazily; only the Context from the first getInstance call is kept.
   */
  private static FormFilterDao instance;

  private FormFilterDao(Context context) {
    this.context = context;
  }

  public static FormFilterDao getInstance(Context context) {
    if (instance == null) {
      instance = new FormFilterDao(context);
    }
    return instance;
  }

  public synchronized void deleteByFormSpecId(Long formSpecId) {
    AppComponents.getInstance(context).writeSession()
        .execSQL("DELETE FROM form_filtering_criterias WHERE form_spec_id = " + formSpecId);
  }

  /**
   * Unlike the other overload, which ignores type and always returns a list, this one returns null
   * when the field has no criteria of this type in the spec.
   */
  public ArrayList<FilterCriteria> findCriteria(long formSpecId, long fieldId,
      int criteria) {
    ArrayList<FilterCriteria> eventFormFilteringCriteria = null;
    Cursor eventFormFilteringCriteriaCursor = null;

    DbSession dbSession = AppComponents.getInstance(context).readSession();

    try {
      eventFormFilteringCriteriaCursor =
          dbSession.query("form_filtering_criterias", null,
              "form_spec_id = " + formSpecId + " AND type = " + criteria
                  + " AND field_spec_id = " + fieldId, null, null,
              null, null);
      // The list is created only when rows exist; with zero rows the loop never runs, so the null
      // list is never touched.
      if (eventFormFilteringCriteriaCursor.getCount() > 0) {
        eventFormFilteringCriteria =
            new ArrayList<FilterCriteria>(eventFormFilteringCriteriaCursor.getCount());
      }

      while (eventFormFilteringCriteriaCursor.moveToNext()) {
        FilterCriteria eventFormFilteringCriterion = new FilterCriteria();
        eventFormFilteringCriterion.readFrom(eventFormFilteringCriteriaCursor, context);
        eventFormFilteringCriteria.add(eventFormFilteringCriterion);
      }
    } finally {
      if (eventFormFilteringCriteriaCursor != null) {
        eventFormFilteringCriteriaCursor.close();
      }
    }

    return eventFormFilteringCriteria;
  }

  /**
   * Every criterion of the field (of any type) in the form spec; empty when it has none.
   */
  public ArrayList<FilterCriteria> findCriteria(Long fieldSpecId, long formSpecId) {
    ArrayList<FilterCriteria> criteria = new ArrayList<>();
    if (fieldSpecId == null) {
      return criteria;
    }
    // Both ids are bound as text, and rows come back ordered by _id ascending; the cursor is
    // closed in finally.
    Cursor cursor = AppComponents.getInstance(context).readSession().query("form_filtering_criterias", null,
        "form_spec_id = ? AND field_spec_id = ?",
        new String[]{String.valueOf(formSpecId), String.valueOf(fieldSpecId)}, null, null, "_id");
    try {
      while (cursor.moveToNext()) {
        FilterCriteria criterion = new FilterCriteria();
        criterion.readFrom(cursor, context);
        criteria.add(criterion);
      }
    } finally {
      cursor.close();
    }
    return criteria;
  }

  /**
   * The fields of the form spec whose criteria take a value from the field with this
   * identifier (they depend on it); formSpecId is the spec's id as text.
   */
  public List<Long> getDependentFieldIds(String formSpecId, String fieldIdentifier) {
    List<Long> ids = new ArrayList<>();
    // formSpecId must be all digits; otherwise, or when any argument is null, an empty list is
    // returned without querying.
    if (fieldIdentifier == null || formSpecId == null || !TextUtils.isDigitsOnly(formSpecId)) {
      return ids;
    }
    // DISTINCT lists each dependent field once, even when it has several criteria pointing at the
    // same identifier.
    Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
        "SELECT DISTINCT field_spec_id FROM form_filtering_criterias WHERE form_spec_id = ?"
            + " AND reference_field_expression_id = ? AND field_spec_id IS NOT NULL",
        new String[]{formSpecId, fieldIdentifier});
    try {
      while (cursor.moveToNext()) {
        ids.add(cursor.getLong(0));
      }
    } finally {
      cursor.close();
    }
    return ids;
  }

  /**
   * The field spec (in the linked records) a dependent field's values are linked by: the value
   * field of its first criterion, or null.
   */
  public Long getDependencyId(Long fieldSpecId, Long formSpecId) {
    if (fieldSpecId == null || formSpecId == null) {
      return null;
    }
    // When several criteria of the field carry a value field spec, the one with the lowest _id
    // wins.
    Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
        "SELECT value_field_spec_id FROM form_filtering_criterias WHERE form_spec_id = ?"
            + " AND field_spec_id = ? AND value_field_spec_id IS NOT NULL ORDER BY _id LIMIT 1",
        new String[]{String.valueOf(formSpecId), String.valueOf(fieldSpecId)});
    try {
      // Returns null when no criterion of the field has a value field spec.
      return cursor.moveToFirst() ? cursor.getLong(0) : null;
    } finally {
      cursor.close();
    }
  }

  /**
   * The criterion a sign-in value fills (type 5: its field identifier names the field that
   * takes the value); an empty criterion when there is none.
   */
  public FilterCriteria getActiveFilter() {
    // This searches all form specs; when several type 5 criteria exist, only the one with the
    // highest _id is read.
    Cursor cursor = AppComponents.getInstance(context).readSession().query("form_filtering_criterias", null,
        "type = 5", null, null, null, "_id DESC");
    try {
      // The caller never gets null: with no row, the result is a fresh FilterCriteria with nothing
      // read into it.
      FilterCriteria criterion = new FilterCriteria();
      if (cursor.moveToFirst()) {
        criterion.readFrom(cursor, context);
      }
      return criterion;
    } finally {
      cursor.close();
    }
  }

  /**
   * Matches criteria of any type and field in the spec, fetching only _id to test whether any row
   * exists.
   */
  public boolean hasCriteria(long formSpecId) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();

    Cursor eventFormFilteringCriteriaCursor = null;
    try {
      eventFormFilteringCriteriaCursor =
          dbSession.query("form_filtering_criterias", new String[]{"_id"},
              "form_spec_id = " + formSpecId, null, null,
              null, null);
      if (eventFormFilteringCriteriaCursor.getCount() > 0) {
        return true;
      }
    } finally {
      if (eventFormFilteringCriteriaCursor != null) {
        eventFormFilteringCriteriaCursor.close();
      }
    }

    return false;
  }

  /**
   * Both the form spec id and the field spec id come from the field itself and are concatenated
   * into the clause together with the type.
   */
  public boolean hasCriteriaOfType(FormField field, int type) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();

    Cursor eventFormFilteringCriteriaCursor = null;
    try {
      eventFormFilteringCriteriaCursor =
          dbSession.query("form_filtering_criterias", new String[]{"_id"},
              "form_spec_id = " + field.getFormSpecId()
                  + " AND type = " + type
                  + " AND field_spec_id = "
                  + field.getFieldSpecId(), null, null, null, null);
      if (eventFormFilteringCriteriaCursor.getCount() > 0) {
        return true;
      }
    } finally {
      if (eventFormFilteringCriteriaCursor != null) {
        eventFormFilteringCriteriaCursor.close();
      }
    }

    return false;
  }

  /**
   * True when some criterion of this spec takes its value from fieldId. Unlike isReferenced, this
   * is limited to one form spec, and fieldId is bound as an argument.
   */
  public boolean hasCriteriaForField(long formSpecId, String fieldId) {
    DbSession dbSession = AppComponents.getInstance(context).readSession();

    Cursor eventFormFilteringCriteriaCursor = null;
    try {
      eventFormFilteringCriteriaCursor =
          dbSession.query("form_filtering_criterias", new String[]{"_id"},
              "form_spec_id = " + formSpecId
                  + " AND reference_field_expression_id = ?", new String[]{fieldId}, null, null, null);
      if (eventFormFilteringCriteriaCursor.getCount() > 0) {
        return true;
      }
    } finally {
      if (eventFormFilteringCriteriaCursor != null) {
        eventFormFilteringCriteriaCursor.close();
      }
    }

    return false;
  }

  /**
   * True when a criterion of any form spec takes its value from the field with this identifier,
   * so changing that field changes what some lookup offers.
   */
  public boolean isReferenced(String fieldIdentifier) {
    if (fieldIdentifier == null) {
      return false;
    }
    Cursor cursor = AppComponents.getInstance(context).readSession().query("form_filtering_criterias",
        new String[]{"_id"}, "reference_field_expression_id = ?", new String[]{fieldIdentifier},
        null, null, null);
    try {
      return cursor.getCount() > 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns nothing, so callers cannot tell an insert from an update. For example, a criterion
   * with id 7 whose row already exists gets -1 from the ignored insert, so row 7 is rewritten with
   * the same values. With a null id and a conflict, the clause becomes "_id = null" and no row
   * changes.
   */
  public synchronized void save(FilterCriteria criteria) {
    DbSession dbSession = AppComponents.getInstance(context).writeSession();

    // One ContentValues object serves both the insert and the fallback update, so both write
    // identical column values.
    ContentValues values = criteria.toContentValues(null);
    long id = dbSession.insertWithConflict("form_filtering_criterias", null,
        values, SQLiteDatabase.CONFLICT_IGNORE);
    // the insert was ignored or created a row other than the known one: update by id instead
    if (id == -1
        || (criteria.getId() != null && !AppUtils.areEqual(criteria.getId(),
        id))) {
      dbSession.update("form_filtering_criterias", values,
          "_id = " + criteria.getId(), null);
    }
  }
}
