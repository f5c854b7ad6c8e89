package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.RequestParam;
import in.dorsanex.effortplus.model.ResultField;

/**
 * Access to the external requests of form specs (table form_requests) with their header and
 * query params (form_request_params) and result fields (form_request_results).
 */
public class AttachmentStore {
    private static AttachmentStore instance;

    private final Context context;

    private AttachmentStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AttachmentStore getInstance(Context context) {
        if (instance == null) {
            instance = new AttachmentStore(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    /**
     * The request with this id, or null.
     */
    public Attachment getAttachment(Long requestId) {
        if (requestId == null) {
            return null;
        }
        List<Attachment> requests = findRequests("_id = ?", new String[]{String.valueOf(requestId)});
        return requests.isEmpty() ? null : requests.get(0);
    }

    /**
     * The requests of the form spec.
     */
    public List<Attachment> getAttachments(Long formSpecId) {
        if (formSpecId == null) {
            return new ArrayList<>();
        }
        return findRequests("form_spec_id = ?", new String[]{String.valueOf(formSpecId)});
    }

    /**
     * The requests of the form with this key (every version of the form spec).
     */
    public List<Attachment> getByFormUniqueId(String formKey) {
        if (formKey == null) {
            return new ArrayList<>();
        }
        return findRequests("form_spec_unique_id = ?", new String[]{formKey});
    }

    /**
     * The ids of the requests that send the value of the field with this key.
     */
    public List<Long> getAttachmentIds(String fieldKey) {
        List<Long> ids = new ArrayList<>();
        if (fieldKey == null) {
            return ids;
        }
        Cursor cursor = session().rawQuery("SELECT DISTINCT request_id FROM form_request_params"
                + " WHERE field_key = ? AND (fixed IS NULL OR fixed = 'false') AND request_id IS NOT NULL"
                + " ORDER BY request_id", new String[]{fieldKey});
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
     * The header params of the request.
     */
    public List<RequestParam> getHeaders(Long requestId) {
        return getParams(requestId, RequestParam.KIND_HEADER);
    }

    /**
     * The query params of the request.
     */
    public List<RequestParam> getParams(Long requestId) {
        return getParams(requestId, RequestParam.KIND_QUERY);
    }

    private List<RequestParam> getParams(Long requestId, int kind) {
        if (requestId == null) {
            return new ArrayList<>();
        }
        return findParams("request_id = ? AND kind = ?", new String[]{String.valueOf(requestId), String.valueOf(kind)});
    }

    /**
     * The header params of the request with this key that send the field's value.
     */
    public List<RequestParam> findHeadersByField(String requestKey, String fieldKey) {
        return findParams("request_unique_id = ? AND field_key = ? AND kind = ?",
                new String[]{String.valueOf(requestKey), String.valueOf(fieldKey),
                        String.valueOf(RequestParam.KIND_HEADER)});
    }

    /**
     * The query params of the request with this key that send the field's value.
     */
    public List<RequestParam> findByField(String requestKey, String fieldKey) {
        return findParams("request_unique_id = ? AND field_key = ? AND kind = ?",
                new String[]{String.valueOf(requestKey), String.valueOf(fieldKey),
                        String.valueOf(RequestParam.KIND_QUERY)});
    }

    /**
     * The fields the request's answer fills.
     */
    public List<ResultField> getResultFields(Long requestId) {
        List<ResultField> fields = new ArrayList<>();
        if (requestId == null) {
            return fields;
        }
        Cursor cursor = session().query("form_request_results", null, "request_id = ?",
                new String[]{String.valueOf(requestId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ResultField field = new ResultField();
                field.readFrom(cursor);
                fields.add(field);
            }
        } finally {
            cursor.close();
        }
        return fields;
    }

    private List<Attachment> findRequests(String selection, String[] args) {
        List<Attachment> requests = new ArrayList<>();
        Cursor cursor = session().query("form_requests", null, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Attachment request = new Attachment();
                request.readFrom(cursor);
                requests.add(request);
            }
        } finally {
            cursor.close();
        }
        return requests;
    }

    private List<RequestParam> findParams(String selection, String[] args) {
        List<RequestParam> params = new ArrayList<>();
        Cursor cursor = session().query("form_request_params", null, selection, args, null, null,
                "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                RequestParam param = new RequestParam();
                param.readFrom(cursor);
                params.add(param);
            }
        } finally {
            cursor.close();
        }
        return params;
    }
}
