package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.data.CustomerTypeStore;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.data.DependencyRuleStore;
import in.dorsanex.effortplus.data.DependencyTargetStore;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.y3.ExportHelper;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.data.FieldValueRepository;
import in.dorsanex.effortplus.data.FollowUpStore;
import in.dorsanex.effortplus.data.FormConfigStore;
import in.dorsanex.effortplus.y3.FormController;
import in.dorsanex.effortplus.data.FormDraftStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.data.FormRuleStore;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.data.FormSpecStore;
import in.dorsanex.effortplus.y3.FormValidator;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.data.JobStateRepository;
import in.dorsanex.effortplus.data.LinkedFormIndex;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.data.SlotBookingStore;
import in.dorsanex.effortplus.data.SlotStore;
import in.dorsanex.effortplus.y3.UserActionLogger;
import in.dorsanex.effortplus.data.WorkActionStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldSummary;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.SearchFilter;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.Work;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lint checks are silenced for locale-less SimpleDateFormat fields and for views inflated with a
 * null root, as the dialogs below do.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    public enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";
    public static final h.u jsonMediaType = h.u
            .c("application/json; charset=utf-8");
    private String searchQuery;
    private FormRuleStore formRuleStore;
    private SectionStore sectionStore;
    private FormValidator formValidator;
    Context activityContext;
    FormRepository2 formRepository2;
    private ArrayList<FieldValue2> fieldValues;
    private RefreshThread refreshThread;
    private boolean hasFieldMappings;
    private boolean globalSearchEnabled;
    private List<FieldSpec> fieldSpecs;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;
    ArrayList<FieldValue2> filteredWorkItems;
    private List<ColumnConfig> columnConfigs;
    private boolean captureLocationProof;
    FormField currentField;
    private List<FormSection> fieldGroups;
    private boolean employeeNameOnCapturedProof;
    private FormField selectedField;
    private HashMap<Long, List<ChildEntry>> answersByGroup;
    private TextView titleView;
    String formLabel;
    private boolean hasPendingRefresh;
    String approvalNote;
    private String actionableValue;
    private DependencyResolver fieldValidator;
    private String incompleteValue;
    private DependencyRuleStore dependencyRuleStore;
    boolean initialized;
    private FormConfigStore formConfigStore;
    private LinkedFormIndex linkedFormIndex;
    int currentTabPosition;
    private PreferenceReader preferenceReader;
    private DependencyTargetStore dependencyTargetStore;
    private View focusedView;
    boolean processingOnlineForm;
    private ProgressDialog progressDialog;
    private boolean cameFromJobWorks;
    boolean cameFromJobStages;
    private String pendingMessage;
    private boolean editMode;
    Handler uiHandler;
    private boolean fromWorkAction;
    private JobStateRepository jobStateStore;
    private FollowUpStore followUpStore;
    private long localFormId;
    private String workTypeName;
    private long remoteFormId;
    private LinearLayout cancelButtonsLayout;
    private long formSpecId;
    private Button cancelButton;
    private LinearLayout saveButtonsLayout;
    private boolean searchStarted;
    private Button saveButton;
    private LinearLayout nextButtonsLayout;
    HashMap<String, FieldSummary> fieldSummaries;
    private Button nextButton;
    private LinearLayout footerLayout;
    private View focusedView2;
    private boolean dialogShown;
    private long actionSpecId;
    private long workId;
    AlertDialog alertDialog;
    private TabLayout tabLayout;
    private ArrayList<FormField> originalFields;
    LinearLayout.LayoutParams fieldLayoutParams;
    private ArrayList<FormField> currentFields;
    LinearLayout.LayoutParams buttonLayoutParams;
    Context appContext;
    SaveTiming saveTiming;
    private PreferenceStore preferences;
    private FollowUpJob followUpJob;
    private WorkActionStore workActionStore;
    private Work followUpWork;
    private FormRepository workRepository;
    private long followUpWorkStatusId;
    private FieldValueRepository fieldValueRepository;
    private WorkRepository workStore;
    private FormDraftStore formDraftStore;
    private WorkStatusRepository workStatusRepository;
    private DataSync dataSync;
    private AccessRepository accessRepository;
    private ActionRecordRepository fieldHelper;
    private FieldStore fieldStore;
    private CatalogLookup choiceMapper;
    private FormSpecStore formSpecStore;
    private ContactStore contactStore;
    private InvitationDao invitationDao;
    AlertStore choiceStore;
    private DraftRepository cacheHelper;
    private ChoiceLookup dropdownStore;
    private boolean attachmentMode;
    private ListStore authHelper;
    private boolean customCamera;
    private SlotStore slotStore;
    private int jobStateId;
    private SlotBookingStore slotBookingStore;
    private long clientId;
    private AppDatePicker datePicker;
    private boolean talkBackEnabled;
    private CalendarPickerDialog datePickerDialog;
    private boolean timeSet;
    private SimpleDateFormat dateFormat;
    private boolean dateSet;
    private SimpleDateFormat shortTimeFormat;
    private CustomerTypeStore customerTypeStore;
    private SimpleDateFormat dateTimeFormat;
    private CustomerStore customerStore;
    FormField lastSelectedField;
    private FormController formFieldMapper;
    private ExportHelper exportHelper;
    private FollowUpJob parentFollowUpJob;
    Set<Long> selectedIds = new HashSet<>();
    boolean autoSearch = true;
    private int selectedIndex = -1;
    private String[] yesNoPromptOptions = {"Pick Yes or No", "Yes", "No"};
    private String[] yesNoOptions = {"Yes", "No"};
    private HashMap<String, Double> computedValues = new HashMap<>();
    int countryFieldCount = 0;
    int visibleFieldCount = 0;
    private ArrayList<SearchFilter> searchFilters = null;
    private ArrayList<DependencyRule> dependencyRules = null;
    private Integer firstOption = 1;
    private Integer secondOption = 2;
    private Integer thirdOption = 3;
    private Integer fourthOption = 4;

    private EffortApplication.ValidationResult validateField(FormField field, boolean allowSkip, boolean showDetailedMessage) {
        return EffortApplication.ValidationResult.ValidWithData;
    }

    // Sets display and raw value by field type, then refreshes the form. Any exception is
    // swallowed, leaving the field possibly half-updated and the form not refreshed.
    private void assignValue(FormField field, String value) {
        try {
            if (field.getType() == 7) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 15 && !TextUtils.isEmpty(field.getReference())) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 14) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 17) {
                field.setDisplayValue(value);
            }
            // Without a reference this sets the raw value, but the block below always sets the
            // value again.
            if (field.getType() == 12 || field.getType() == 13) {
                if (!TextUtils.isEmpty(field.getReference())) {
                    field.setDisplayValue(value);
                } else {
                    field.setValue(value);
                }
            }
            // For every type, value is kept only when isValidInput accepts it. Otherwise the value
            // becomes an empty string.
            if (!(field.getType() == 3 || field.getType() == 4 || field.getType() == 5
                    || field.getType() == 6 || field.getType() == 11 || field.getType() == 24)) {
                if (isValidInput(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            } else {
                if (isValidInput(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            }
            // The refresh runs whether the input was accepted or cleared.
            refreshForm(true, false, RefreshSource.FromNormal, true);
        } catch (Exception e) {

        }

    }


    // Returns the customer filter for field, filling its parent value from the form when the
    // filter has none. May return null.
    private CustomerFilter loadCustomerFilter(FormField field) {
        CustomerFilter filter = DataFactory.getInstance(
                appContext).getCustomerFilter(field.getFieldSpecId());
        if (filter != null && TextUtils.isEmpty(filter.getParentValue())) {
            String fieldName = filter.getParentFieldName();
            FormField formField = null;
            // Fields in a section look up the parent field within their own section index.
            // Top-level fields pass null.
            if (field instanceof SectionField) {
                formField = findFieldInGroup(fieldName,
                        ((SectionField) field).getSectionIndex());
            } else {
                formField = findFieldInGroup(fieldName, null);
            }
            // If the parent field is not found, the filter keeps its empty parent value.
            if (formField != null) {
                filter.setParentValue(formField.getValue());
            }
        }
        return filter;
    }

    // Starts one asynchronous FormDataFetchTask per form linked to this field's name. Ids of 0 and
    // ids without an attachment are skipped.
    final void fetchLinkedForms(FormField field) {
        if (field.getName() != null) {
            String fieldName = field.getName();
            List<Long> associatedIds = linkedFormIndex.getLinkedFormIds(fieldName);

            if (associatedIds != null && associatedIds.size() > 0) {
                for (int idx = 0; idx < associatedIds.size(); idx++) {
                    long formIdToLoad = associatedIds.get(idx).longValue();
                    if (formIdToLoad != 0) {
                        Attachment formMetadata = fieldValidator.getAttachment(formIdToLoad);
                        if (formMetadata != null) {
                            // -1 is passed when the field is not inside a section.
                            int targetSectionIdx = -1;
                            if (field instanceof SectionField) {
                                SectionField sectionField = (SectionField) field;
                                targetSectionIdx = sectionField.getSectionIndex();
                            }
                            new FormDataFetchTask(formMetadata, targetSectionIdx, false)
                                    .execute();
                        }
                    }
                }
            }
        }
    }

    /** Returns true if a field of type 12 or 13 or one of the rule stores refers to the given field name. */
    private boolean isReferenced(String customId) {
        // Fields with a null type are skipped.
        for (FormField f : currentFields) {
            if (f.getType() != null &&
                    (f.getType() == 12 || f.getType() == 13) &&
                    f.getParentSpec() != null &&
                    TextUtils.equals(customId, f.getParentSpec().getFieldName())) {
                return true;
            }
        }
        if (formValidator.isReferenced(customId) || formRuleStore.isReferenced(customId)) {
            return true;
        }
        return false;
    }

    // Returns the current hour and minute on the epoch day, with seconds and milliseconds zero, in
    // the default time zone. At 14:37:52 the result is 14:37:00.000 on that day.
    private static Date currentTimeOnly() {
        Calendar calendar = Calendar.getInstance();

        // keep only the current hour and minute
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // reset calendar and set desired time
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return calendar.getTime();
    }

    // Full width, wrapped height, with margins read as pixel sizes from dimension resources.
    private LinearLayout.LayoutParams createEditLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = (int) getResources()
                .getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // The list goes out twice under "fields": directly as an extra and inside a bundle. Readers
    // may use either. A null list is passed through as null.
    private void returnResultAndFinish() {
        Bundle workBundle = new Bundle();
        workBundle.putSerializable("fields", filteredWorkItems);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("fields", filteredWorkItems);
        resultIntent.putExtra("bundle", workBundle);
        resultIntent.putExtra("formSpecId", formSpecId);
        resultIntent.putExtra("globalSearchEnabled", globalSearchEnabled);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // Copies a value from another record into field. sourceFieldValue wins when both sources are
    // given, and nothing changes when both are null. Type pairs not listed below leave the field
    // untouched.
    private void copyValueFrom(FormField field, FieldValue2 sourceFieldValue, EntityValue sourceEntityValue) {
        if (sourceFieldValue != null) {
            FieldSpec sourceFieldSpec = fieldHelper.getFieldSpec(sourceFieldValue.getFieldSpecId());
            FieldSpec targetFieldSpec = fieldHelper.getFieldSpec(field.getFieldSpecId());
            // The target spec comes from fieldHelper first. When it is absent there, the else
            // branch looks it up in choiceStore instead.
            if (targetFieldSpec != null) {
                // Choice to choice: the source choice id is turned into its name, then matched
                // case-insensitively against the target's choice names to get the target's own id.
                // A non-numeric stored value throws NumberFormatException out of this method.
                if (sourceFieldSpec.getType() == 5
                        && targetFieldSpec.getType() == 5) {
                    if (!TextUtils.isEmpty(sourceFieldValue.getValue())) {
                        String _id = choiceMapper.getChoiceName(
                                Long.parseLong(sourceFieldValue.getValue()));
                        List<String> list = choiceMapper
                                .getChoiceNames(targetFieldSpec.getId());
                        if (_id != null && list != null && list.size() > 0) {

                            // The loop does not stop at a match, so with duplicate names the last
                            // one found sets the value.
                            for (String val : list) {
                                if (_id.equalsIgnoreCase(val)) {
                                    Long id = choiceMapper.getChoiceId(
                                            targetFieldSpec.getId(), val);
                                    field.setValue(id == null ? null : ("" + id));
                                }
                            }

                        }
                    }

                } else if (targetFieldSpec.getType() == sourceFieldSpec
                        .getType()) {
                    field.setValue(sourceFieldValue.getValue());
                    field.setDisplayValue(sourceFieldValue.getDisplayValue());

                } else if (targetFieldSpec.getType() == 2
                        || targetFieldSpec.getType() == 16) {
                    if (sourceFieldSpec.getType() == 2
                            || sourceFieldSpec.getType() == 16) {

                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    }
                } else if (targetFieldSpec.getType() == 9) {
                    if (sourceFieldSpec.getType() == 2) {
                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    }

                } else if (targetFieldSpec.getType() == 1) {
                    // A type 19 source is parsed and reformatted with the app date format. Its
                    // display value is copied as-is.
                    if (sourceFieldValue.getValue() != null && sourceFieldSpec.getType() == 19) {
                        field.setValue(AppUtils.getDateFormat(this).format(DateUtils2.parseDate(sourceFieldValue.getValue())));
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    } else {
                        // Other sources are rendered through getDisplayValue on a throwaway field,
                        // so the target's value becomes that display text.
                        FormField tempField = new FormField();
                        tempField.setValue(sourceFieldValue.getValue());
                        tempField.setDisplayValue(sourceFieldValue.getDisplayValue());
                        tempField.setType(sourceFieldSpec.getType());
                        tempField.setFieldSpecId(sourceFieldSpec.getId());
                        String value = getDisplayValue(tempField);
                        field.setValue(value);
                    }
                }

            } else {
                FieldSpec sourceEntitySpec = choiceStore
                        .getFieldSpec(field.getFieldSpecId());
                if (sourceEntitySpec != null) {
                    if (sourceFieldSpec.getType() == 5
                            && sourceEntitySpec.getType() == 5) {
                        if (!TextUtils.isEmpty(sourceFieldValue.getValue())) {
                            String _id = choiceMapper.getChoiceName(
                                    Long.parseLong(sourceFieldValue.getValue()));
                            List<String> list = dropdownStore
                                    .getChoiceNames(sourceEntitySpec.getId());
                            if (_id != null && list != null && list.size() > 0) {

                                for (String val : list) {
                                    if (_id.equalsIgnoreCase(val)) {
                                        Long id = dropdownStore.getChoiceId(
                                                sourceEntitySpec
                                                        .getId(), val);
                                        field.setValue(id == null ? null : ("" + id));
                                    }
                                }

                            }
                        }

                    } else if (sourceEntitySpec.getType() == sourceFieldSpec
                            .getType()) {
                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    } else if (sourceEntitySpec.getType() == 2
                            || sourceEntitySpec.getType() == 16) {
                        if (sourceFieldSpec.getType() == 2
                                || sourceFieldSpec.getType() == 16) {

                            field.setValue(sourceFieldValue.getValue());
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        }

                    } else if (sourceEntitySpec.getType() == 9) {
                        if (sourceFieldSpec.getType() == 2) {
                            field.setValue(sourceFieldValue.getValue());
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        }
                    } else if (sourceEntitySpec.getType() == 1) {
                        if (sourceFieldValue.getValue() != null && sourceFieldSpec.getType() == 19) {
                            field.setValue(AppUtils.getDateFormat(this).format(DateUtils2.parseDate(sourceFieldValue.getValue())));
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        } else {
                            FormField tempField = new FormField();
                            tempField.setValue(sourceFieldValue.getValue());
                            tempField.setDisplayValue(sourceFieldValue.getDisplayValue());
                            tempField.setType(sourceFieldSpec.getType());
                            tempField.setFieldSpecId(sourceFieldSpec.getId());
                            String value = getDisplayValue(tempField);
                            field.setValue(value);
                        }
                    }

                }
            }


        } else if (sourceEntityValue != null) {

            FieldSpec sourceFieldSpec = choiceStore
                    .getFieldSpec(sourceEntityValue.getFieldSpecId());
            FieldSpec targetFieldSpec = choiceStore.getFieldSpec(field.getFieldSpecId());
            if (targetFieldSpec.getType() == sourceFieldSpec.getType()) {
                field.setValue(sourceEntityValue.getValue());
                field.setDisplayValue(sourceEntityValue.getDisplayValue());
            } else if (targetFieldSpec.getType() == 2
                    || targetFieldSpec.getType() == 16) {
                if (sourceFieldSpec.getType() == 2
                        || sourceFieldSpec.getType() == 16) {

                    field.setValue(sourceEntityValue.getValue());
                    field.setDisplayValue(sourceEntityValue.getDisplayValue());
                }
            } else if (targetFieldSpec.getType() == 1) {

                FormField tempField = new FormField();
                tempField.setValue(sourceEntityValue.getValue());
                tempField.setDisplayValue(sourceEntityValue.getDisplayValue());
                tempField.setType(sourceFieldSpec.getType());
                tempField.setFieldSpecId(sourceFieldSpec.getId());
                String value = getDisplayValue(tempField);
                field.setValue(value);
            }


        }
    }

    // Copies stored values into currentField. Entries are matched by field spec id, and every
    // match is applied, so the last matching entry wins. A null or empty list does nothing.
    private void applyFieldValues(FormField currentField,
                                  ArrayList<FieldValue2> fieldValues) {
        if (fieldValues == null || fieldValues.size() <= 0) {
            return;
        }
        for (FieldValue2 fieldValue : fieldValues) {
            if (fieldValue == null || !AppUtils.idsEqual(fieldValue.getFieldSpecId(), currentField.getFieldSpecId())) {
                continue;
            }

            // For type 19, display value is cleared and the value is normalized with seconds. For
            // example, if toHourMinute yields "09:05", the stored value is "09:05:00". An empty
            // result stores null.
            if (currentField.getType() == 19) {
                String valueText = DateUtils2
                        .toHourMinute(fieldValue.getValue());
                currentField.setDisplayValue(null);
                if (TextUtils.isEmpty(valueText))
                    currentField.setValue(null);
                else
                    currentField.setValue(valueText + ":00");
                continue;
            } else {
                currentField.setDisplayValue(fieldValue.getDisplayValue());
                currentField.setValue(fieldValue.getValue());
            }


        }
    }

    // Looks only in the section whose spec id matches and only in the given row. Returns the first
    // child with that field spec id, or null.
    private FormField findSectionChild(long formFieldId, long sectionFieldId, int rowIndex) {
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                SectionField sectionField = (SectionField) field;
                if (sectionField.getSectionSpecId() == sectionFieldId) {
                    List<SectionField> rowFields = (List<SectionField>) sectionField.getRows().get(rowIndex);
                    // A null row yields no match rather than an error.
                    if (rowFields != null) {
                        for (SectionField candidate : rowFields) {
                            if (candidate.getFieldSpecId().longValue() == formFieldId) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Same as findSectionChild but matches the child's name, ignoring case.
    private FormField findSectionChildByName(String fieldName, long sectionFieldId,
                                             int rowIndex) {
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                SectionField sectionField = (SectionField) field;
                if (sectionField.getSectionSpecId() == sectionFieldId) {
                    List<SectionField> rowFields = (List<SectionField>) sectionField.getRows().get(rowIndex);
                    if (rowFields != null) {
                        for (SectionField candidate : rowFields) {
                            if (candidate.getName().equalsIgnoreCase(fieldName)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    // Offers to delete the draft or discard changes. The dialog cannot be dismissed by touching
    // outside it.
    private void showDeleteOptionsDialog() {
        final AlertDialog Dlg = new AlertDialog.Builder(appContext).create();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(
                appContext);
        LinearLayout dloglayout = (LinearLayout) inflater.inflate(
                R.layout.custome_dialog_buttons, null);
        TextView tvdlogTitle = (TextView) dloglayout
                .findViewById(R.id.dialogTitle);
        tvdlogTitle.setText("Delete options");
        Button btnSubmit = (Button) dloglayout.findViewById(R.id.button1);
        Button btnDismiss = (Button) dloglayout.findViewById(R.id.button2);
        this.setButtonTextTheme(btnSubmit);
        this.setButtonTextTheme(btnDismiss);
        btnSubmit.setText(R.string.delete_draft);
        btnDismiss.setText(R.string.discard_changes);
        TextView tvdlogNote = (TextView) dloglayout
                .findViewById(R.id.dialogNote);
        // The note is HTML with a red label, rendered through Html.fromHtml.
        String NoteText = "<font color=\"red\">Note: </font><font color=\"black\">" + getString(R.string.note_delete_drafts) + "</font>";
        tvdlogNote.setText(Html.fromHtml(NoteText));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dlg.dismiss();
                // Deletes every local record keyed by localFormId across the stores before
                // finishing.
                UserActionLogger.getInstance(
                        getApplicationContext()).delete(localFormId,
                        "Deleting because user is discarding");
                cacheHelper.delete(localFormId,
                        "Deleting because user is discarding");
                AccessRepository.getInstance(getApplicationContext())
                        .delete(localFormId,
                                "user is discarding the work");
                WorkStatusRepository.getInstance(getApplicationContext())
                        .deleteByFormId(localFormId);

                FormSettings.getInstance(
                        getApplicationContext()).delete(localFormId,
                        "Deleting because user is discarding the work");
                workRepository.delete(localFormId,
                        "Draft Form deleted");

                Toast.makeText(getApplicationContext(),
                        "Draft deleted.", Toast.LENGTH_LONG).show();
                // Only these two actions report deletion to the caller. Other actions finish with
                // whatever result was already set.
                if ("fill".equals(getIntent().getAction())) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("deleted", true);
                    setResult(RESULT_OK, returnIntent);
                } else if ("fillFormForWorkAttachMent".equals(getIntent()
                        .getAction())) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("deleted", true);
                    setResult(RESULT_OK, returnIntent);
                }

                finish();
            }
        });

        // Discarding keeps the activity open and only runs removeMissingFiles.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dlg.dismiss();
                removeMissingFiles();
            }
        });
        Dlg.setView(dloglayout);
        Dlg.setCanceledOnTouchOutside(false);
        Dlg.show();
    }


    // Width 0 with weight 50 lets the weight decide width. Two such views in one row share it
    // equally.
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        return new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
    }

    // Builds the first page of a global advanced search: offset 0, 10 results, including works of
    // employees under this one.
    private String buildAdvancedSearchUrl() {
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.server_base_url)).buildUpon();
        // Server id of the local work. If none is known, string concatenation puts "null" into the
        // path.
        Long serverWorkId = DataSync.getInstance(getApplicationContext()).getRemoteId(workId);
        // appendEncodedPath does not encode, so the employee id and work id go into the path
        // verbatim.
        uriBuilder.appendEncodedPath("service/work/advance/search/" + preferences.getString("employeeId") + "/" + serverWorkId);
        AppUtils.appendCommonParams(getApplicationContext(), uriBuilder, true);
        uriBuilder.appendQueryParameter("offset", "0");
        uriBuilder.appendQueryParameter("pageSize", "10");
        uriBuilder.appendQueryParameter("getUnderEmpsWorks", "1");
        uriBuilder.appendQueryParameter("isGlobalSearch", "true");
        return uriBuilder.build().toString();
    }

    // Shows a non-cancelable spinner whose body is replaced by the progress_bar layout. The
    // layout's text view is kept in titleView. If anything throws, the error is swallowed and
    // progressDialog may be left unset.
    private void showProgressDialog() {
        try {
            progressDialog = ProgressDialog.show(appContext, "", "",
                    true);
            LayoutInflater inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.progress_bar, null,
                    false);
            titleView = (TextView) customView.findViewById(R.id.progressText);
            // ProgressDialog.show has already displayed the dialog, and this swaps its content for
            // the custom layout.
            progressDialog.setContentView(customView);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    // Searches only top-level currentFields, not section rows. Fields with a null spec id are
    // skipped, and the first match wins.
    final FormField findFieldById(long formFieldId) {
        for (FormField field : currentFields) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId() == formFieldId) {
                return field;
            }
        }
        return null;
    }

    // Any earlier dialog is dismissed first, so only one message is visible. The new one has no
    // buttons and cannot be cancelled, so only code can close it.
    private void showMessageDialog(String message) {
        try {
            dismissDialog();
            alertDialog = new AlertDialog.Builder(appContext).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception e) {
        }
    }

}
