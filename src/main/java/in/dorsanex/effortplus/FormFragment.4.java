package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.EffortApplication.DataValidity;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.db.CalculationEngine;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.db.ListFilterStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FieldStatus;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.ListFilter;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fragment that loads a form record, validates its fields, shows sync warnings for linked records,
 * and launches image, signature, video and audio capture. It is itself the focus, date-set,
 * time-set and permission-result listener for the views it builds.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
                                                      DatePickerDialog.OnDateSetListener,
                                                      TimePickerDialog.OnTimeSetListener,
                                                      ActivityCompat.OnRequestPermissionsResultCallback {
    CustomerRepository apiStore;
    private long formId;
    private long entityId;
    private long fileId;
    private long lastSavedAt;
    Context context;
    Context appContext;
    private boolean editMode;
    private FormRepository recordStore;
    private FormSpecRepository definitionStore;
    private WorkRepository customerStore;
    private FieldStore fieldStore;
    private String overrideText = "";
    private boolean dirty;
    private ArrayList<String> selectedIds;
    CalculationEngine calculationEngine;
    private Long currentWorkId;
    private boolean fromWork;
    private String mediaPath;
    private boolean offlineMode;
    private Long formTemplateId;
    private Long pendingId;
    private TextView titleView;
    private TextView pendingSyncView;

    /**
     * Stores the mode flags first, because everything after this depends on them. Nothing past
     * that is loaded when formTemplateId is null.
     */
    private void loadFormData(Long formTemplateId, Long formDataId, boolean isEdit, boolean isOfflineMode, boolean fromWork, long fileId,
                              Long workId) {
        this.editMode = isEdit;
        this.offlineMode = isOfflineMode;
        this.fromWork = fromWork;
        this.currentWorkId = workId;
        this.fileId = fileId;

        if (fileId != 0) {
            this.lastSavedAt = recordStore.getTemplateId(fileId);
        }

        if (formTemplateId != null) {
            entityId = formTemplateId;
            formId = formDataId;
            // When viewing a saved record outside edit mode, the record keeps the template it was
            // saved with. A stored template id of 0 means none is known, so the passed template
            // stays.
            if ((formDataId != 0) && (!editMode)) {
                long oldTemplateId = recordStore.getTemplateId(formDataId);
                entityId = oldTemplateId == 0 ? entityId : oldTemplateId;
            }
            // Editing moves the record onto the newest version of its template, if one exists.
            // This runs after the lookup above, so in edit mode the latest version always wins.
            if (editMode) {
                Long newTemplateId = definitionStore.getLatestTemplateId(entityId);
                if (newTemplateId != null) {
                    entityId = newTemplateId;
                }
            }

            // Linked field ids are read from customerStore first. If it has none, they come from
            // fieldStore and are copied back into customerStore, so later loads find them there.
            dirty = customerStore.hasLinkedFields(workId);
            if (dirty) {
                String override = customerStore.getLinkedFieldIds(workId);
                if (TextUtils.isEmpty(override)) {
                    override = fieldStore.getLinkedFieldIds(workId);
                    if (!TextUtils.isEmpty(override)) {
                        customerStore.setLinkedFieldIds(workId, override);
                    }
                }
                if (!TextUtils.isEmpty(override)) {
                    // The ids are comma-separated, for example "4,9" becomes ["4", "9"]. They are
                    // kept as strings, untrimmed and in order.
                    String[] itemsSelected = override.split(",");
                    if (itemsSelected != null) {
                        selectedIds = new ArrayList<>();
                        for (String selectedId : itemsSelected) {
                            selectedIds.add(selectedId);
                        }
                    }
                    overrideText = calculationEngine.resolve(override);
                }
            }

            // The alert is shown before the load starts. The get() call then waits for the task to
            // finish. If the wait is interrupted or the task fails, the form keeps whatever was
            // loaded up to that point.
            showBlockingAlert(context.getString(R.string.loading));
            try {
                new LoadDataTask().execute().get();
            } catch (InterruptedException | ExecutionException e) {
                // Ignore
            }
        }
    }

    /**
     * Returns true when value is at most any entry in the list. For example, ["3", "10"] with
     * value 5 gives true, because 5 <= 10. A null or empty list, or a null value, gives false. An
     * entry that is not a number throws NumberFormatException.
     */
    public static boolean isAnyAtLeast(List<String> domainAnswersList, Long value) {
        if (domainAnswersList != null && domainAnswersList.size() > 0 && value != null) {
            int size = domainAnswersList.size();
            for (int i = 0; i < size; i++) {
                if (value <= Long.parseLong(domainAnswersList.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the current hour and minute on the epoch day in the default time zone, with seconds
     * and milliseconds zero. Times taken this way compare by time of day only.
     */
    private static Date getTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // clear() wipes the date, seconds and milliseconds, so only the two fields set below
        // remain.
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    /**
     * Checks stop at the first failure and return Invalid. Otherwise the result of the last check
     * that ran is returned. A required field is only enforced when both getRequired() and
     * showMandatToast are true. showInvalidToast only controls whether the user sees the message.
     */
    private DataValidity validateField(FormField field, boolean showInvalidToast, boolean showMandatToast) {
        // Skipped or hidden fields always count as valid with data, so they never block a save.
        if (field.getSkipValidation() != null && field.getSkipValidation()) {
            return DataValidity.ValidWithData;
        } else if (!field.isVisible()) {
            return DataValidity.ValidWithData;
        }

        // Fields whose enabled or display flag is null or 0, and fields that are not editable and
        // enabled, are not checked at all.
        if (field.getEnabledFlag() != null && field.getEnabledFlag() != 0
                && field.getDisplayFlag() != null && field.getDisplayFlag() != 0) {
            if (field.isEditable() && field.isEnabled()) {
                DataValidity result = DataValidity.ValidWithoutData;
                // These types keep their answer as a selected id, so the required check reads that
                // instead of the value.
                if (field.getType() == 7 || (field.getType() == 32)
                        || field.getType() == 15 || (field.getType() == 25)
                        || field.getType() == 14 || field.getType() == 17 || field.getType() == 30) {
                    result = AppUtils.checkRequired(field.getSelectedId(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                } else if (field.getType() == 12 || (field.getType() == 13) || (field.getType() == 22)
                        || (field.getType() == 27) || (field.getType() == 33)) {
                    result = AppUtils.checkRequired(field.getSelection().getText(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                } else {
                    result = AppUtils.checkRequired(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                }

                if (field.getType() == 8) {
                    result = AppUtils.checkEmail(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not a valid email address.", Toast.LENGTH_LONG).show();
                        }
                        return result;
                    }
                }

                if ((field.getType() == 2) || (field.getType() == 16)) {
                    result = AppUtils.checkNumber(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not number.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    } else {
                        // The range is checked only after the value parses as a number. The
                        // returned message is appended to the label as it stands.
                        String minMaxMsg = AppUtils.getNumberRangeError(field.getValue(), field.getRequired() && showMandatToast,
                                field.getMinLimit(), field.getMaxLimit());
                        if (minMaxMsg != null) {
                            if (showInvalidToast) {
                                Toast.makeText(context, field.getLabel() + minMaxMsg, Toast.LENGTH_LONG).show();
                            }
                            return DataValidity.Invalid;
                        }
                    }
                }

                if (field.getType() == 3) {
                    result = AppUtils.checkDate(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        // For date, time and date-time fields the message is also stored on the
                        // field, so it stays after the toast is gone or when toasts are off.
                        field.setErrorMessage(field.getLabel() + " is not valid date.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid date.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                    // Rule checks run only once the value itself is well formed.
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getRuleMessage(), Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }

                }

                if (field.getType() == 11) {
                    result = AppUtils.checkTime(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        field.setErrorMessage(field.getLabel() + " is not valid time.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid time.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getRuleMessage(), Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }

                }

                if (field.getType() == 19) {
                    result = AppUtils.checkDateTime(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        field.setErrorMessage(field.getLabel() + " is not valid DateTime.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid DateTime.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getRuleMessage(), Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                }

                if (field.getType() == 18) {
                    result = AppUtils.checkLocation(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == DataValidity.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not a valid location.", Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                }

                if ((field.getType() == 1) || (field.getType() == 9)) {
                    // This result is replaced unless the length check below fails. The length rule
                    // uses the same min and max limits that numeric fields use as a value range.
                    result = AppUtils.checkRequired(field.getValue(), field.getRequired() && showMandatToast);
                    String minMaxMsg = AppUtils.getLengthError(field.getValue(), field.getRequired() && showMandatToast,
                            field.getMinLimit(), field.getMaxLimit());
                    if (minMaxMsg != null) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + minMaxMsg, Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                }

                if (field.getType() == 19) {
                    // The schedule start must not lie after the schedule end
                    if (AppUtils.isSameId(field.getLocalId(), EffortProvider.ScheduleFields.START)
                            || AppUtils.isSameId(field.getLocalId(), EffortProvider.ScheduleFields.END)) {
                        FormField startDate = findFieldByLocalId(EffortProvider.ScheduleFields.END);
                        FormField endDate = findFieldByLocalId(EffortProvider.ScheduleFields.START);
                        if (startDate != null && endDate != null) {
                            if (endDate.isVisible() && startDate.isVisible()) {
                                String startDateStr = endDate.getValue();
                                Date sDate = null;
                                if (!TextUtils.isEmpty(startDateStr)) {
                                    sDate = in.dorsanex.common.DateUtils2.parse(startDateStr);
                                }
                                String endDateStr = startDate.getValue();
                                Date eDate = null;
                                if (!TextUtils.isEmpty(endDateStr)) {
                                    eDate = in.dorsanex.common.DateUtils2.parse(endDateStr);
                                }
                                if (sDate != null && eDate != null) {
                                    if (sDate.after(eDate)) {
                                        result = DataValidity.Invalid;
                                    }
                                }
                                if (result == DataValidity.Invalid) {
                                    if (showInvalidToast) {
                                        Toast.makeText(context, endDate.getLabel() + " should be less than " + startDate.getLabel(), Toast.LENGTH_LONG).show();
                                    }
                                    return result;
                                }
                                if (sDate != null && "starts".equals(sDate)) {
                                    Toast.makeText(context, endDate.getLabel() + " equal " + startDate.getLabel(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    DataSync dataSync = DataSync.getInstance(context);
                    // Only the field that the synced definition links to this template is compared
                    // with the schedule start. A start later than this field's value makes the
                    // field Invalid.
                    if (formTemplateId != null && (field.getSpecId().equals(dataSync.getLinkedFieldId(formTemplateId)))) {
                        FormField ndate = findFieldByLocalId(EffortProvider.ScheduleFields.START);
                        String startDateStr = ndate.getValue();
                        Date sDate = null;
                        if (!TextUtils.isEmpty(startDateStr)) {
                            sDate = in.dorsanex.common.DateUtils2.parse(startDateStr);
                        }
                        String endDateStr = field.getValue();
                        Date eDate = null;
                        if (!TextUtils.isEmpty(startDateStr)) {
                            eDate = in.dorsanex.common.DateUtils2.parse(endDateStr);
                        }
                        if (sDate != null && eDate != null) {
                            if (sDate.after(eDate)) {
                                result = DataValidity.Invalid;
                            }
                        }
                        if (result == DataValidity.Invalid) {
                            if (showInvalidToast) {
                                Toast.makeText(context, field.getLabel() + " should be greater than " + ndate.getLabel(), Toast.LENGTH_LONG).show();
                            }
                            return result;
                        }
                    }
                }

                // Text fields of this type must also match the field's pattern. On failure, the
                // pattern message is kept on the field as well.
                if (field.getType() == 1) {
                    String autoNumberFormat = field.getPattern();
                    result = AppUtils.checkPattern(field.getValue(), field.getRequired() && showMandatToast, autoNumberFormat);
                    if (result == DataValidity.Invalid) {
                        field.setErrorMessage("" + field.getPatternMessage());
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getPatternMessage(), Toast.LENGTH_LONG).show();
                        }
                        return result;
                    }
                }

                // The cross-field check runs last for numeric fields, after the number and range
                // checks have passed.
                if (field.getType() == 2 || (field.getType() == 16)) {
                    boolean invalid = validateFields(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getRuleMessage(), Toast.LENGTH_LONG).show();
                        }
                        return DataValidity.Invalid;
                    }
                }

                return result;
            } else {
                return DataValidity.ValidWithData;
            }
        } else {
            return DataValidity.ValidWithData;
        }
    }

    /*
        Loads the filter defined for the field; a filter without a value takes it from its source field
     */
    private CustomerFilter loadCustomerFilter(FormField field) {
        DataFactory factory = DataFactory.getInstance(context);
        CustomerFilter filter = factory.getFilter(field.getUniqueId());
        if (filter != null) {
            /* Check if we need to set the dynamic filter */
            if (TextUtils.isEmpty(filter.getFilterValue())) {
                FormField field1 = findFieldByKey(filter.getSourceFieldKey());
                if (field1 != null) {
                    filter.setFilterValue(field1.getValue());
                }
            }
        }
        return filter;
    }

    /**
     * Filters are filled in place. Only type 31 sources, which give their value, and type 14
     * sources, which give their selected id, can fill an empty filter. Any other source leaves it
     * empty.
     */
    private List<ListFilter> loadListFilters(FormField field) {
        List<ListFilter> filters = ListFilterStore.getInstance(context).getFilters(field.getUniqueId());
        if (filters != null) {
            for (ListFilter filter : filters) {
                /* Filters without a value take it from their source field */
                if (TextUtils.isEmpty(filter.getFilterValue())) {
                    FormField sourceField = findFieldByKey(filter.getSourceFieldKey());
                    if (sourceField != null && sourceField.getType() == 31) {
                        filter.setFilterValue(sourceField.getValue());
                        // continue is used so a filled filter is not looked at again by the type
                        // 14 branch.
                        continue;
                    }
                    if (sourceField != null && sourceField.getType() == 14) {
                        filter.setFilterValue(sourceField.getSelectedId());
                    }
                }
            }
        }
        return filters;
    }

    /**
     * The context must be an Activity, because the warning views are looked up through it.
     * Selected ids are parsed with Long.parseLong, so a non-numeric id throws.
     */
    private void updatePendingWork(FormField field) {
        if (field instanceof SectionField) {
            final SectionField sectionField = (SectionField) field;
            updatePendingWorkMessages(sectionField);
        } else if (field.getGroupType() == 1) {
            // For group type 1 only the current row is examined.
            for (FormField currentField : field.getRows().get(field.getCurrentRow())) {
                if (currentField.getType() == 7) {
                    if ((currentField.getSelectedId() != null) && !TextUtils.isEmpty(currentField.getSelectedId())) {
                        Long columnId = Long.parseLong(currentField.getSelectedId());
                        apiStore.getCustomer(columnId).getFormId();
                    }
                }
            }
        } else if (field.getType() == 7) {
            if ((field.getSelectedId() != null) && !TextUtils.isEmpty(field.getSelectedId())) {
                Long columnId = Long.parseLong(field.getSelectedId());
                Long pendingwork = apiStore.getCustomer(columnId).getFormId();
                titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
                if (pendingwork != null) {
                    if (recordStore.isUnsynced(pendingwork)) {
                        if (pendingSyncView != null) {
                            // The warning replaces the sync view only while that view is visible.
                            // Once it has been hidden, later calls leave the message as it is.
                            if (pendingSyncView.getVisibility() == View.VISIBLE) {
                                pendingSyncView.setVisibility(View.GONE);
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText("");
                                titleView.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
                            }
                        }
                    }
                }
            }
        } else if (field.getType() == 25) {
            if ((field.getSelectedId() != null) && !TextUtils.isEmpty(field.getSelectedId())) {
                Long formTemplateID = Long.parseLong(field.getSelectedId());
                titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
                if (formTemplateID != null) {
                    if (recordStore.isUnsynced(formTemplateID)) {
                        if (pendingSyncView.getVisibility() == View.VISIBLE) {
                            pendingSyncView.setVisibility(View.GONE);
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText("");
                            titleView.setText(". Dependant form has not yet synced");
                        }
                    }

                }
            }
        }
    }


    /**
     * Acts only on the schedule start field, and only when no work exists yet for the field's work
     * id. Existing work keeps its end time.
     */
    private void updateDateButtons(FormField field) {
        if ((field.getLocalId() != null) && (field.getLocalId().equals(EffortProvider.ScheduleFields.START))) {
            if (customerStore.getWork(field.getWorkId()) == null) {
                DataSync dataSync = DataSync.getInstance(appContext);
                Long templateId = definitionStore.getTemplateId(field.getFormId());
                FormDefinition formDefinition = dataSync.getDefinition(templateId);
                if (formDefinition != null) {
                    if (field.getValue() != null) {
                        // The end defaults to the start plus the form's duration in hours
                        Date startDate = in.dorsanex.common.DateUtils2.parse(field.getValue());
                        // The end is the start plus the form's duration. For example, a start of
                        // 10:00 with a duration of 2 gives 10:00 + 2 × 3600000 ms = 12:00. The L
                        // suffix keeps the product in long arithmetic.
                        long endTime = startDate.getTime() + formDefinition.getDurationHours() * 3600000L;
                        Date endDate = new Date(endTime);
                        FormField endDateField = findFieldByLocalId(EffortProvider.ScheduleFields.END);
                        endDateField.setValue(in.dorsanex.common.DateUtils2.format(endDate));
                        LinearLayout schedEditField = (LinearLayout) endDateField.getView();
                        Button endDateBtn = (Button) schedEditField.findViewById(R.id.pick_date_button);
                        Button endTimeBtn = (Button) schedEditField.findViewById(R.id.pick_time_buton);
                        // The end value was just set above, so the placeholder text appears only
                        // if formatting gave an empty string.
                        if (TextUtils.isEmpty(endDateField.getValue())) {
                            endDateBtn.setText(context.getString(R.string.pick_date_text));
                            endTimeBtn.setText(context.getString(R.string.pick_time_text));
                        } else {
                            Date calendar = in.dorsanex.common.DateUtils2.parse(endDateField.getValue());
                            SimpleDateFormat df = AppUtils.getDateFormat(appContext);
                            SimpleDateFormat tf = AppUtils.getTimeFormat(appContext);
                            endDateBtn.setText(df.format(calendar));
                            endTimeBtn.setText(tf.format(calendar));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the field has no status.
     */
    private int getFieldTypeId(FormField field) {
        int fieldTypeId = 0;
        FieldStatus status = field.getFieldStatus();
        if (status != null) {
            fieldTypeId = status.getTypeId();
        }
        return fieldTypeId;
    }

    /**
     * Fills the parent in both directions and takes one share of any spare space.
     */
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    }

    private LinearLayout.LayoutParams createHalfWeightLayoutParams() {
        // Width 0 lets the weight alone set the width, so two such views in one row split it
        // evenly.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50.0f);
    }

    /**
     * Margins come from dimension resources, so they follow the device's resource qualifiers.
     */
    private LinearLayout.LayoutParams createEditLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }


    /**
     * Without camera permission this only asks for it and returns without capturing. Request codes
     * 12, 27 and 22 keep the image, video and audio requests apart. The field id is used as the
     * activity request code, so the result can be matched to its field.
     */
    private void startImageCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)) && !AppUtils.skipsPermissionCheck()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 12);
            return;
        }

        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }
        // mediaPath is kept in a field because the capture result arrives later, in a separate
        // callback.
        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getImagePath(context);
        File outputFile = new File(mediaPath);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri intentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", outputFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intentUri = Uri.fromFile(outputFile);
        }

        // The directory must exist before the camera app tries to write the file there.
        File imagePath = new File(outputFile.getParent());
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, intentUri);

        startActivityForResult(captureIntent, fieldId);
    }

    /**
     * No permission is requested here, because the capture is done by an activity inside this app.
     * Only storage is checked.
     */
    private void startSignatureCapture(int fieldId) {
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }
        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getSignaturePath(context);
        File outputFile = new File(mediaPath);
        File capturePath = new File(outputFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }
        Intent captureIntent = new Intent(context, SignatureCaptureActivity.class);

        Uri intentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", outputFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intentUri = Uri.fromFile(outputFile);
        }

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, intentUri);

        startActivityForResult(captureIntent, fieldId);
    }

    private void startVideoCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)) && !AppUtils.skipsPermissionCheck()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 27);
            return;
        }
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getVideoPath(context);
        Log.d("FormFragment", "Capturing video as: " + mediaPath);
        File videoFile = new File(mediaPath);
        File capturePath = new File(videoFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }

        // Unlike image capture, the output location is passed as a plain path string.
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFile.getAbsolutePath());
        startActivityForResult(captureIntent, fieldId);
    }

    /**
     * Needs audio permission, requested with code 22. The path goes as a plain "audioPath" extra
     * to an activity inside this app, so no URI grant is involved.
     */
    private void startAudioCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context)) && !AppUtils.skipsPermissionCheck()) {
            requestPermissions(EffortProvider.AUDIO_PERMISSIONS, 22);
            return;
        }
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getAudioPath(context);
        File audioFile = new File(mediaPath);
        File capturePath = new File(audioFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }
        Intent captureIntent = new Intent(context, AudioCaptureActivity.class);
        captureIntent.putExtra("audioPath", mediaPath);
        startActivityForResult(captureIntent, fieldId);
    }
}
