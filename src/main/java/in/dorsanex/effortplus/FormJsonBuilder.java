/*
 * Builds the JSON string for a form submission: the work record, a new form header, plain and
 * section field values, device location readings and encoded media files. buildSubmissionJson
 * drives the whole process. It calls init first so the repository fields are set, then runs each
 * private builder and stores its output under a fixed key. Fields of a few types that produce no
 * JSON of their own are still sent, with empty values, when the views passed in show them as
 * cleared. The client form id is derived twice, in buildForm and buildFiles, as the highest local
 * form id plus one.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Work;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormJsonBuilder {

    /**
     * These repositories stay null until init runs, so buildWork and buildForm fail if called
     * before buildSubmissionJson has set them.
     */
    WorkRepository workStore;
    LocationDao dataStore;
    FormRepository formRepository;
    private Context context;

    /**
     * Only keeps the context; repository lookups are deferred to init.
     */
    public FormJsonBuilder(Context context) {
        this.context = context;

    }

    /**
     * The key is always written: a null date becomes an empty string, any other date the
     * DateUtils2 date-time text.
     */
    public static void putDate(JSONObject obj, String name, Date date)
            throws JSONException {
        if (date == null) {
            obj.put(name, "");
        } else {

            obj.put(name, DateUtils2.formatDateTime(date));
        }
    }

    /**
     * Each value is converted with toJson(context, false). A null list yields an empty array.
     * Entries whose toJson returns null are dropped unless the cleared-field rule below applies.
     */
    private JSONArray buildFormFields(List<FieldValue2> formFields, List<FormField> dateTimeViews) {
        JSONArray result = new JSONArray();
        if (formFields == null) {
            return result;
        }

        for (FieldValue2 formField : formFields) {
            JSONObject o = formField.toJson(context, false);
            // A cleared field has no JSON of its own; send an empty value so the server clears it too
            if (o == null && formField.getFieldSpecId() != null && (formField.getType() == 13
                    || formField.getType() == 12
                    || formField.getType() == 27
                    || formField.getType() == 22
                    || formField.getType() == 33
            ) &&
                    AppUtils.isClearedInViews(formField.getFieldSpecId(), dateTimeViews)) {
                // The placeholder carries empty fieldValue and displayValue plus the form, field
                // spec and form spec ids. For example, a type-13 field cleared in the views gives
                // fieldValue "" and canIgnoreUpdate 0. If building it throws, the exception is
                // swallowed and the field is left out of the array.
                try {
                    o = new JSONObject();
                    o.put("fieldValue", "");
                    AppUtils.putJsonLong(o, "clientFormId", formField.getFormId());
                    o.put("canIgnoreUpdate", 0);
                    AppUtils.putJsonLong(o, "fieldSpecId", formField.getFieldSpecId());
                    AppUtils.putJsonString(o, "displayValue", "");
                    AppUtils.putJsonLong(o, "formSpecId", formField.getFormSpecId());
                    result.put(o);
                }catch (Exception e) {
                }
            }
            else if (o != null) {
                result.put(o);
            }
        }

        return result;
    }

    /**
     * clientFormId is the repository's highest local id plus one, so a maximum of 41 gives 42.
     * Every location record ends up in a single object, wrapped in an array of at most one
     * element. A null list gives an empty array.
     */
    private JSONObject buildForm(List<FormEntryRecord> locations, Long formSpecId) throws JSONException {

        Long clientFormId = formRepository.getMaxLocalId() + 1L;

        JSONObject result = new JSONObject();
        result.put("clientFormId", clientFormId);
        JSONArray formLocations = new JSONArray();
        if (locations != null) {
            formLocations.put(buildLocations(locations));
        }
        result.put("locations", formLocations);
        result.put("formSpecId", formSpecId);
        // Both timestamps come from separate new Date() calls at build time, not from stored data.
        putDate(result, "createdTime", new Date());
        putDate(result, "modifiedTime", new Date());
        result.put("mediasCommitted", false);
        result.put("forcePerformActivity", false);
        result.put("formProcessed", false);
        result.put("formUpdateCount", 0L);
        return result;
    }

    /**
     * Every record writes the same keys into one object, so the result holds only the last
     * record's values. An empty list gives an empty object and a null list gives null. clientTime
     * and unknownFixTime are the current time rather than record fields, and cellProvider and
     * otherProvider are fixed to true.
     */
    private JSONObject buildLocations(List<FormEntryRecord> formEntryRecords) throws JSONException {

        JSONObject result = new JSONObject();
        if (formEntryRecords != null) {
            for (FormEntryRecord formEntryRecord :
                    formEntryRecords) {
                result.put("clientId", formEntryRecord.getLocalId());
                result.put("connectivityStatus", formEntryRecord.getConnectivityStatus());
                result.put("freshFix", formEntryRecord.getFreshFix());
                putDate(result, "clientTime", new Date());
                result.put("airplaneMode", formEntryRecord.getAirplaneMode());
                result.put("carrierSignalStrength", formEntryRecord.getCarrierSignalStrength());
                result.put("batteryLevel", formEntryRecord.getBatteryLevel());
                result.put("gpsProvider", formEntryRecord.getGpsEnabled());
                result.put("cellProvider", true);
                result.put("otherProvider", true);
                putDate(result, "unknownFixTime", new Date());
                result.put("unknownLat", formEntryRecord.getUnknownLat());
                result.put("unknownLng", formEntryRecord.getUnknownLng());
                result.put("unknownAccuracy", formEntryRecord.getUnknownAccuracy());
                result.put("mockLocation", formEntryRecord.getMockLocation());
                result.put("purpose", formEntryRecord.getPurpose());
            }
        } else {
            return null;
        }
        return result;
    }

    /**
     * The form repository is fetched directly here rather than through the field, so this builder
     * does not rely on init. clientFormId uses the same max-plus-one formula as buildForm.
     */
    private JSONArray buildFiles(List<FormField> imageViews)
            throws JSONException {

        JSONArray result = new JSONArray();

        Long clientFormId = FormRepository.getInstance(context).getMaxLocalId()
                + 1L;

        // imageViews must not be null. Only entries with a file path that also have media to
        // upload are sent.
        for (FormField iv : imageViews) {
            if(!TextUtils.isEmpty(iv.getFilePath())) {
                if (AppUtils.hasMediaToUpload(iv)) {
                    JSONObject o = new JSONObject();
                    o.put("mimeType", iv.getMimeType());
                    if (iv.getMimeType() != null) {
                        // The extension is the text after the slash of the MIME type, so
                        // "image/jpeg" gives ".jpeg".
                        String fileExtension = "." + TextUtils.split(iv.getMimeType(), "/")[1];
                        o.put("fileExtension", fileExtension);
                    }

                    // If encoding throws IOException, the trace is printed and the fileStream key
                    // is skipped. The object is still added to the result without it.
                    try {
                        String fileStream = null;
                        if (!TextUtils.isEmpty(iv.getFilePath()) )
                            fileStream = FileUtils.encodeFile(iv.getFilePath());
                        o.put("fileStream", fileStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    o.put("clientFormId", clientFormId);
                    o.put("fieldSpecId", iv.getFieldSpecId());
                    o.put("sectionSpecId", iv.getSectionSpecId());
                    // Sent as an empty string for every media entry.
                    o.put("sectionFieldSpecId", "");
                    o.put("instanceId", iv.getInstanceIndex());
                    result.put(o);
                }
            }
        }

        return result;
    }

    /**
     * Works like buildFormFields, but for section entities, and calls toJson(context). The
     * cleared-field placeholder also carries instanceId and sectionSpecId.
     */
    private JSONArray buildFormSectionFields(List<EntityValue> formFields, List<FormField> dateTimeViews) {
        JSONArray result = new JSONArray();
        if (formFields == null) {
            return result;
        }

        for (EntityValue formField : formFields) {
            JSONObject o = formField.toJson(context);
            // A cleared field has no JSON of its own; send an empty value so the server clears it too
            if (o == null && formField.getFieldSpecId() != null && (formField.getType() == 13
                    || formField.getType() == 12
                    || formField.getType() == 27
                    || formField.getType() == 22
                    || formField.getType() == 33
            ) &&
                    AppUtils.isClearedInViews(formField.getFieldSpecId(), dateTimeViews)) {
                try {
                    o = new JSONObject();
                    o.put("fieldValue", "");
                    AppUtils.putJsonLong(o, "clientFormId", formField.getFormId());
                    o.put("canIgnoreUpdate", 0);
                    AppUtils.putJsonInteger(o, "instanceId", formField.getInstanceId());
                    AppUtils.putJsonLong(o, "sectionSpecId", formField.getSectionSpecId());
                    // In section placeholders the field spec id goes under sectionFieldSpecId, not
                    // fieldSpecId.
                    AppUtils.putJsonLong(o, "sectionFieldSpecId", formField.getFieldSpecId());
                    AppUtils.putJsonString(o, "displayValue", "");
                    AppUtils.putJsonLong(o, "formSpecId", formField.getFormSpecId());
                    result.put(o);
                } catch (Exception e) {
                }
            } else if (o != null) {
                result.put(o);
            }
        }

        return result;
    }

    /**
     * The work's local form id is mapped to its server id. When one exists it is sent as formId,
     * otherwise the local id is sent as clientFormId, so exactly one of the two keys appears.
     * rejectedBy is always 0.
     */
    private JSONObject buildWork(Work work) throws JSONException {

        Long localFormId = work.getFormId();
        Long serverFormId = formRepository.getRemoteId(localFormId);

        JSONObject result = new JSONObject();
        result.put("clientWorkId", work.getLocalId());
        result.put("workId", work.getRemoteId());
        if (serverFormId != null) {
            result.put("formId", serverFormId);
        } else {
            result.put("clientFormId", work.getFormId());
        }
        result.put("workSpecId", work.getWorkSpecId());
        putDate(result, "createdTime", work.getCreatedTime());
        putDate(result, "modifiedTime", work.getModifiedTime());
        result.put("rejected", work.getRejected());
        result.put("assignTo", work.getEmployeeId());
        result.put("invitation", work.getInvitation());
        result.put("invitationState", work.getInvitationState());
        result.put("rejectedBy", 0);
        result.put("workSharing", work.getWorkSharing());
        return result;
    }

    /**
     * Every call looks up the singletons again, so each submission gets fresh references for the
     * three fields.
     */
    private void init() {
        workStore = WorkRepository.getInstance(context);
        dataStore = LocationDao.getInstance(context);
        FormSpecRepository.getInstance(context);
        FieldSpecStore.getInstance(context);
        ActionSpecRepository.getInstance(context);
        FieldSpecStore.getInstance(context);
        formRepository = FormRepository.getInstance(context);
    }

    /**
     * Builds the form JSON to be submitted.
     *
     * @return A JSON String to be submitted
     */
    public String buildSubmissionJson(Long workActionSpecId, Long workId,
                                      Long formSpecId, List<FieldValue2> formFields,
                                      List<FormField> imageViews, List<EntityValue> sectionFields,
                                      List<FormField> fieldCallbacks, List<FormField> sectionViews)
            throws JSONException {
        // This fills workStore, dataStore and formRepository, which every builder below depends on.
        init();

        // The location records are read once and shared, so the form's locations and the top-level
        // location are built from the same list.
        Work work = workStore.getWork(workId);
        List<FormEntryRecord> formEntryRecords = dataStore.getLocationRecords();

        JSONObject result = new JSONObject();
        result.put("work", buildWork(work));
        result.put("form", buildForm(formEntryRecords, formSpecId));
        // Cleared plain fields are searched for in fieldCallbacks, and cleared section fields in
        // sectionViews.
        result.put("formFields", buildFormFields(formFields, fieldCallbacks));
        result.put("formSectionFields", buildFormSectionFields(sectionFields, sectionViews));
        result.put("location", buildLocations(formEntryRecords));
        result.put("onlineFormDoc", buildFiles(imageViews));
        result.put("workActionSpecId", workActionSpecId);
        // Returned as the compact string form of the assembled object.
        return result.toString();
    }
}
