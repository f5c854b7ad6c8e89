package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Context;

import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.y3.FormRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stores the forms of a server answer: its "forms" object holds "forms" (the records, in
 * FormRecord2's JSON), "fields" (their values, in FieldValue2's JSON) and "sectionFields" (the
 * values of their sections), each naming its form by the server's "formId". A stored form's values
 * are replaced by the server's. The records stored are kept for the caller (getRecords).
 */
public class FormJsonParser {

    private final Context context;
    private final List<FormRecord2> records = new ArrayList<>();

    public FormJsonParser(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the forms of a server answer (a JSON object with a "forms" object; without one
     * nothing is stored). keepLocalEdits: a form that has changes not yet synced keeps them (search
     * results); otherwise the server's copy replaces it (the details of a form that was asked for).
     */
    public void parse(String json, boolean keepLocalEdits) throws JSONException {
        records.clear();
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("not a JSON object");
        }
        JSONObject forms = ((JSONObject) value).optJSONObject("forms");
        if (forms == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        session.beginTransaction();
        try {
            store(session, forms, keepLocalEdits);
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
    }

    /** The records stored by the last parse, in the server's order. */
    public List<FormRecord2> getRecords() {
        return records;
    }

    /** Stores a "forms" object on the caller's session (the sync's transaction). */
    void store(DbSession session, JSONObject forms, boolean keepLocalEdits) throws JSONException {
        FormRepository formRepository = FormRepository.getInstance(context);
        Map<Long, Long> localIds = new HashMap<>();
        for (JSONObject json : SyncService.objects(forms.optJSONArray("forms"))) {
            FormRecord2 form = FormRecord2.fromJson(json, context);
            if (form.getRemoteId() == null) {
                continue;
            }
            if (form.getLocalId() == null) {
                form.setLocalId(formRepository.getLocalIdByRemoteId(form.getRemoteId()));
            }
            if (form.getLocalId() != null && keepLocalEdits && formRepository.isPendingSync(form.getLocalId())) {
                records.add(formRepository.getForm(session, form.getLocalId()));
                continue;
            }
            formRepository.saveForm(session, form, true, null);
            localIds.put(form.getRemoteId(), form.getLocalId());
            String[] id = {String.valueOf(form.getLocalId())};
            session.delete("form_fields", "local_form_id = ?", id);
            session.delete("form_section_values", "local_form_id = ?", id);
            records.add(form);
        }
        for (JSONObject json : SyncService.objects(forms.optJSONArray("fields"))) {
            Long localFormId = localIds.get(AppUtils.getJsonLong(json, "formId"));
            FieldValue2 value = FieldValue2.fromJson(json, context);
            if (localFormId == null || value == null) {
                continue;
            }
            value.setFormId(localFormId);
            value.setInstanceId(AppUtils.getJsonInteger(json, "instanceId"));
            session.insert("form_fields", null, value.toContentValues(null));
            // A media field's file: its row (media id, no file yet) lets the screens fetch it.
            FieldValue file = FieldValue.fromJson(json, context);
            FieldValue stored = file.getMediaId() == null ? null
                    : FormFilesDb.getInstance(context).getAttachment(file.getFieldSpecId(), localFormId);
            if (file.getMediaId() != null && (stored == null || !file.getMediaId().equals(stored.getMediaId()))) {
                file.setFormId(localFormId);
                FormFilesDb.getInstance(context).saveAttachment(session, file);
            }
        }
        for (JSONObject json : SyncService.objects(forms.optJSONArray("sectionFields"))) {
            Long localFormId = localIds.get(AppUtils.getJsonLong(json, "formId"));
            if (localFormId == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("local_form_id", localFormId);
            AppUtils.putLong(values, "section_spec_id", AppUtils.getJsonLong(json, "sectionSpecId"));
            AppUtils.putLong(values, "field_spec_id", AppUtils.getJsonLong(json, "sectionFieldSpecId"));
            AppUtils.putInteger(values, "instance_id", AppUtils.getJsonInteger(json, "instanceId"));
            AppUtils.putString(values, "value", AppUtils.getJsonString(json, "fieldValue"));
            AppUtils.putString(values, "display_value", AppUtils.getJsonString(json, "displayValue"));
            session.insert("form_section_values", null, values);
        }
    }
}
