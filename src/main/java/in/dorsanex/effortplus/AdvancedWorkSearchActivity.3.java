package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionAttachmentField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.db.EmployeeRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.db.SectionFieldRepository;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.WorkStatusRepository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a search filter from the searchable fields of a form. It also starts image and signature
 * capture or picking, and formats stored field values for display.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    public static String incompleteWorksLabel = "Get incomplete works";
    ArrayList<FieldValue2> filteredWorkItems;
    String actionableValue;
    String incompleteValue;
    private DependencyResolver fieldValidator;
    private EmployeeRepository employeeRepository;
    private FormRepository workRepository;
    private CatalogLookup choiceMapper;
    AlertDialog alertDialog;
    Context context;
    Context appContext;
    private String mediaPath;
    private long localFormId;
    private EnumLookup countryLookup;
    private long formSpecId;
    private CustomerRepository customerLookup;
    private WorkStatusRepository notificationManager;
    private AccessRepository attributeHelper;
    private ActionRecordRepository fieldHelper;
    private ContactStore actionStore;
    private InvitationDao formStateStore;
    private AlertStore choiceStore;
    SectionFieldRepository sectionFieldRepository;
    private ChoiceLookup dropdownStore;
    private boolean editMode;
    private View focusedView2;
    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    private AttachmentStore6 appSettings;
    private boolean isEditable;
    private SectionStore attachmentSyncer;
    private SimpleDateFormat timeDisplayFormat;
    private EntityLookup attachmentHelper;
    private FollowUpJob searchState;
    // Index 0 is the prompt, so the selected position is 1 for Yes and 2 for No.
    private String[] yesNoPromptOptions = new String[]{"Pick Yes or No", "Yes", "No"};
    private String[] yesNoOptions = new String[]{"Yes", "No"};
    int fieldCount = 0;
    int countryFieldCount = 0;
    private ArrayList<AutoSelectRule> fieldMappings = null;

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    

    private void buildSearchCriteria() {
        // Both refreshes run first so that currentFields holds what the user has entered before it
        // is read.
        refreshForm(true, false, RefreshSource.FromNormal, false);
        refreshFieldValues(false);
        filteredWorkItems = new ArrayList<FieldValue2>();
        FieldValue2 filteredWork = null;
        String textValue = "";

        for (FormField formField : currentFields) {
            // A field is included only if it is searchable and has either a value or a foreign
            // key. A field with both empty is skipped.
            if (formField.isSearchable()
                    && (!(TextUtils.isEmpty(formField.getValue()) && TextUtils.isEmpty(formField.getForeignKey())))) {
                filteredWork = new FieldValue2();
                int fieldType = formField.getType();
                filteredWork.setFieldSpecId(formField.getFieldSpecId());
                filteredWork.setFormSpecId(formField.getFormSpecId());
                filteredWork.setLocalFormId(this.localFormId);
                filteredWork.setForeignKey(formField.getForeignKey());
                filteredWork.setValue(formField.getValue());
                filteredWork.setIdentifier(formField.getIdentifier());
                filteredWork.setType(formField.getType());

                String formFieldLabel = formField.getLabel();
                if (!TextUtils.isEmpty(formField.getForeignKey())) {
                    if (fieldType == 7) {
                        CustomerRepository datalinkHelper = CustomerRepository.getInstance(context);
                        Long serverId = datalinkHelper.getServerId(Long.parseLong(formField.getForeignKey()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = datalinkHelper.getName(Long.parseLong(formField.getForeignKey()));
                        // Each summary part has the form "Label: value; ", so two fields give, for
                        // example, "Name: A; City: B; ".
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    } else if (fieldType == 14) {
                        EntityLookup choiceHelper = EntityLookup.getInstance(context);
                        Long serverId = choiceHelper.getServerId(Long.parseLong(formField.getForeignKey()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = choiceHelper.getName(Long.parseLong(formField.getForeignKey()));
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    } else if (fieldType == 15) {
                        EmployeeRepository accountHelper = EmployeeRepository.getInstance(context);
                        Long serverId = accountHelper.getServerId(Long.parseLong(formField.getForeignKey()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = accountHelper.getName(Long.parseLong(formField.getForeignKey()));
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    }
                } else if ((fieldType == 24)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = countryLookup.getName(Integer.parseInt(formField.getValue()));
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                } else if ((fieldType == 5)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = choiceMapper.getName(Long
                            .parseLong(formField.getValue()));
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                    // The item id is found by the display name plus the field identifier, not by
                    // the stored id.
                    filteredWork.setItemId(choiceMapper.findItemId(
                            fieldValue, formField.getIdentifier()));
                } else if ((fieldType == 4)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = "No";
                    if (Boolean
                            .parseBoolean(formField.getValue())) {
                        fieldValue = "Yes";
                    }
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                } else if ((fieldType == 19)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    Date fDateValue = DateUtils2.parseDateTime(formField.getValue());
                    String fieldValue = Utils.getDateTimeFormat(
                            getApplicationContext())
                            .format(fDateValue);
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                    // Search value is the stored value without its last ':' segment
                    String[] ids = formField.getValue()
                            .split(":");
                    String textValue1 = "";
                    if (ids != null) {
                        for (int j = 0; j < ids.length; j++) {
                            if (j != ids.length - 1) {
                                textValue1 += TextUtils
                                        .isEmpty(textValue1) ? ""
                                        : ":";
                                textValue1 += ids[j];
                            }
                        }
                    }
                    // Drops the final ':' segment and keeps the rest joined by ':', so "a:b:c"
                    // becomes "a:b". A value with no ':' becomes the empty string.
                    filteredWork.setValue(textValue1);
                } else {
                    String fieldValue = formField.getValue();
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                }
                filteredWorkItems.add(filteredWork);
            }
        }

        // Pseudo-entries are told apart by the literal foreign keys "actionable" and
        // "inCompleteWorks". They are added only when their values are non-empty, and always after
        // the field entries.
        if (!TextUtils.isEmpty(this.actionableValue)) {
            filteredWork = new FieldValue2();
            filteredWork.setForeignKey("actionable");
            filteredWork.setValue(this.actionableValue);
            filteredWorkItems.add(filteredWork);
        }
        if (!TextUtils.isEmpty(this.incompleteValue)) {
            filteredWork = new FieldValue2();
            filteredWork.setForeignKey("inCompleteWorks");
            filteredWork.setValue(this.incompleteValue);
            filteredWorkItems.add(filteredWork);
        }
        // This check runs after the list is built, so filteredWorkItems stays filled even when
        // this early return is taken.
        if (!this.fieldHelper.hasSearchableFields(this.formSpecId)) {
            Toast.makeText(getApplicationContext(), "No searchable fields available", Toast.LENGTH_LONG).show();
            return;
        }

        // filteredWorkItems was assigned just above, so it is never null here. The actionable and
        // incomplete entries count toward the size, so when only those are set, no prompt is
        // shown.
        if ((this.filteredWorkItems != null) && (this.filteredWorkItems.size() <= 0)) {
            Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
        }
    }

    private void captureImage(int requestCode) {
        String[] permissions = EffortProvider.REQUIRED_PERMISSIONS;

        // After requesting permissions (request code 12), this returns without launching the
        // camera, so the capture has to be started again once the permissions are granted.
        if (!Utils.hasPermissions(permissions, appContext) && !Utils.isPermissionCheckSkipped()) {
            ActivityCompat.requestPermissions(this, permissions, 12);
            return;
        }
        if (!Utils.isStorageAvailable(this, true)) {
            return;
        }
        // The path is kept in mediaPath so the capture result can be matched to the file. The
        // timestamp keeps names distinct between captures.
        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/img-"
                + Utils.getTimestamp() + ".jpg";

        File imageFile = new File(mediaPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri outputFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(this,
                    "in.dorsanex.effortplus.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            outputFileUri = Uri.fromFile(imageFile);
        }

        File mediaStorageDir = new File(imageFile.getParent());

        // The folder must exist before the camera is asked to write into it. The result of mkdirs
        // is not checked.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, requestCode);
    }

    private void captureSignature(int requestCode) {
        if (!Utils.isStorageAvailable(this, true)) {
            return;
        }

        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/sign-"
                + Utils.getTimestamp() + ".png";
        File imageFile = new File(mediaPath);
        File mediaStorageDir = new File(imageFile.getParent());

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        Intent intent = new Intent(this, SignatureCaptureActivity.class);

        Uri outputFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(this,
                    "in.dorsanex.effortplus.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            outputFileUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, requestCode);
    }

    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // mediaPath and its folder are prepared before the chooser opens. The picked image itself
        // comes back through the result intent.
        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/img-"
                + Utils.getTimestamp() + ".jpg";
        File imageFile = new File(mediaPath);
        File mediaStorageDir = new File(imageFile.getParent());

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        startActivityForResult(Intent.createChooser(intent, "Pick image from"), requestCode);
    }

    private void pickSignatureImage(int requestCode) {
        // This leaves mediaPath unchanged, so it still holds the path from the previous capture or
        // pick.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), requestCode);
    }

    // Only section fields whose sectionSpecId equals sectionFormFieldId are visited. In every
    // instance of that section, the foreign key of the field with changedFieldId is cleared.
    // Top-level fields are never touched.
    final void clearDependentValues(long changedFieldId, long sectionFormFieldId) {

        for (FormField formField : this.currentFields) {
            FormField formField2;
            if (formField instanceof SectionField) {
                SectionField sectionField = (SectionField) formField;

                // longValue() requires a non-null sectionSpecId.
                if (sectionField.getSectionSpecId().longValue() == sectionFormFieldId) {
                    if ((sectionField.getSectionFields() != null)
                            && (sectionField.getSectionFields().keySet() != null)
                            && (sectionField.getSectionFields().keySet().size() > 0)) {
                        for (int sectionInstanceId : sectionField
                                .getSectionFields().keySet()) {
                            List<SectionField> formFieldList = (List) sectionField
                                    .getSectionFields().get(sectionInstanceId);
                            if ((formFieldList != null)
                                    && (formFieldList.size() > 0)) {
                                for (int j = 0; j < formFieldList
                                        .size(); j++) {
                                    formField2 = formFieldList.get(j);
                                    if (formField2.getFieldSpecId().longValue() == changedFieldId) {
                                        formField2.setForeignKey(null);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    // Attachment fields (types 12 and 13) whose local file no longer exists are removed, but only
    // when they have no media id (null or -1). Attachments that have a media id are kept. The
    // activity always finishes afterwards.
    private void removeMissingFiles() {
        for (FormField formField : this.originalFields) {
            FormField formField2;
            if (formField instanceof SectionField) {
                SectionField sectionField = (SectionField) formField;
                // Unlike clearDependentValues, the section map and its lists are not null-checked
                // here.
                for (int sectionInstanceId : sectionField
                        .getSectionFields().keySet()) {
                    for (Iterator iterator1 = ((List) sectionField
                            .getSectionFields()
                            .get(sectionInstanceId)).iterator(); iterator1
                         .hasNext(); ) {
                        formField2 = (SectionField) iterator1.next();
                        if ((formField2.getType() == 12) || (formField2.getType() == 13)) {
                            AttachmentField attachmentField = (SectionAttachmentField) formField2
                                    .getAttachment();
                            if ((attachmentField != null) && (
                                    (!TextUtils.isEmpty(attachmentField
                                            .getLocalPath()))
                                            && (!new File(attachmentField
                                            .getLocalPath()).exists())
                            )) {
                                if ((attachmentField.getMediaId() == null)
                                        || (attachmentField
                                        .getMediaId()
                                        .longValue() == -1L)) {
                                    // Section attachments are deleted per instance through
                                    // attachmentSyncer, and top-level ones through appSettings.
                                    this.attachmentSyncer.deleteAttachment(
                                            formField2.getFieldSpecId(),
                                            formField2.getLocalFormId(),
                                            sectionInstanceId, false);
                                }
                            }
                        }
                    }
                }
            } else if ((formField.getType() == 12)
                    || (formField.getType() == 13)) {
                AttachmentField attachmentField = formField
                        .getAttachment();
                if ((attachmentField != null) && (
                        (!TextUtils.isEmpty(attachmentField
                                .getLocalPath()))
                                && (!new File(attachmentField
                                .getLocalPath()).exists())
                )) {
                    if ((attachmentField.getMediaId() == null)
                            || (attachmentField
                            .getMediaId()
                            .longValue() == -1L)) {
                        this.appSettings
                                .deleteAttachment(
                                        formField.getFieldSpecId(),
                                        formField.getLocalFormId(),
                                        false);
                    }
                }
            }
        }
        finish();
    }

    private void dismissDialog() {
        // Exceptions from dismiss are swallowed. In that case, alertDialog keeps its reference
        // because it is cleared only after a successful dismiss.
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {
        }
    }

    // Each call counts toward fieldCount, and calls with spinnerType 1 also count toward
    // countryFieldCount. Positions are 0 for the prompt, 1 for Yes and 2 for No.
    void setupYesNoSpinner(FormField formField, int spinnerType, String value) {
        this.fieldCount++;
        if (spinnerType == 1) {
            this.countryFieldCount++;
        }
        Spinner spinner = (Spinner) formField.getView();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                this.yesNoPromptOptions);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (TextUtils.isEmpty(formField.getValue())) {
            spinner.setSelection(0);
        } else {
            // Only "true", ignoring case, selects Yes. Any other non-empty value selects No.
            spinner.setSelection(Boolean.parseBoolean(formField.getValue()) ? 1
                    : 2);
        }
        // The spinner is disabled when editable is 0, readOnly is 1, or spinnerType is 2.
        if ((formField.getEditable() != null
                && (formField.getEditable() == 0))
                || (spinnerType == 2)
                || ((formField.getReadOnly() != null
                && formField.getReadOnly() == 1))) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }
    // With no prompt entry, an empty value selects position 0 (Yes), the same position as "true".
    void setupYesNoOnlySpinner(FormField formField, int spinnerType, String value) {
        this.fieldCount++;
        if (spinnerType == 1) {
            this.countryFieldCount++;
        }
        Spinner spinner = (Spinner) formField.getView();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                this.yesNoOptions);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (TextUtils.isEmpty(formField.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(Boolean.parseBoolean(formField.getValue()) ? 0
                    : 1);
        }
        if ((formField.getEditable() != null
                && (formField.getEditable() == 0))
                || (spinnerType == 2)
                || ((formField.getReadOnly() != null
                && formField.getReadOnly() == 1))) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    public void runPendingSyncs() {
        // This runs only for a saved form (localFormId not 0) in edit mode.
        if ((this.localFormId != 0L) && this.editMode) {
            List<Attachment> set;
            set = fieldValidator.getAttachments(formSpecId);
            if ((set != null) && (set.size() > 0)) {
                for (Attachment file : set) {
                    // Only a null mediaId is skipped, so attachments with a media id of -1 still
                    // start a task. One task is started per attachment.
                    if ((file.getMediaId() != null)) {
                        FormDataFetchTask task = new FormDataFetchTask(file, -1, true);
                        task.execute();
                    }
                }
            }
        }
    }

    void bindEditorAction(final EditText editText, final FormField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The focused view is recorded before selectField runs. Returning true consumes
                // the editor action, so the keyboard's default handling for it does not run.
                focusedView2 = editText;
                selectField(v, field);
                return true;
            }
        });
    }

    void bindSpinnerSelection(Spinner spinner, FormField formField) {
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, formField, spinner));
    }

    void populateFieldValue(FormField field, int prefillType) {
        AutoSelectRule prefillRule = null;
        // The loop does not break, so when several rules match, the last one wins. fieldMappings
        // starts as null and must be assigned before this is called. The identifier comes from
        // fieldHelper when prefillType is 1 and from sectionFieldRepository otherwise.
        for (AutoSelectRule rule : this.fieldMappings) {
            String fieldId = (prefillType == 1) ? fieldHelper
                    .getIdentifier(field.getFieldSpecId()) : sectionFieldRepository.getIdentifier(field
                    .getFieldSpecId());
            // The match ignores case. A null identifier from the lookup throws here.
            if (fieldId.equalsIgnoreCase(rule.getFieldIdentifier())) {
                prefillRule = rule;
            }
        }
        if (prefillRule != null) {
            if (field.getType() == 7) {
                Long serverId = (Long) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId());
                if (serverId != null) {
                    field.setForeignKey(serverId.toString());
                }
            } else if (field.getType() == 1) {
                // Source ids above LAST_FIXED_FIELD_ID are form fields, and their spec type
                // decides the conversion. Lower ids are fixed fields handled below. searchState is
                // null-checked only on this path.
                if ((prefillRule.getSourceFieldId() > Utils.LAST_FIXED_FIELD_ID)
                        && (searchState != null)
                        && (searchState.getFields() != null)) {
                    FieldSpec selectedField = fieldHelper
                            .getFieldSpec((long) prefillRule
                                    .getSourceFieldId().intValue());
                    if (selectedField.getType() == 14) {
                        String choiceId = (String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId());
                        if (choiceId != null) {
                            field.setValue(attachmentHelper.getName(Long.parseLong(choiceId)));
                        }
                    } else if (selectedField.getType() == 4) {
                        String selectedValue = (String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId());
                        // Only the exact strings "true" and "false" map to "Yes" and "No".
                        // Anything else clears the value.
                        if ("true".equals(selectedValue)) {
                            field.setValue("Yes");
                        } else if ("false".equals(selectedValue)) {
                            field.setValue("No");
                        } else {
                            field.setValue(null);
                        }
                    } else {
                        field.setValue((String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()));
                    }
                } else if ((prefillRule.getSourceFieldId() == Utils.FIELD_START_TIME)
                        || (prefillRule.getSourceFieldId() == Utils.FIELD_END_TIME)) {
                    field.setValue(Utils.toDateTimeString((Date) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId())));
                } else if (prefillRule.getSourceFieldId() == Utils.FIELD_CUSTOMER) {
                    Long customerId = (Long) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId());
                    if (customerId != null) {
                        field.setValue(customerLookup.getName(customerId));
                    }
                } else {
                    field.setValue((String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()));
                }
            } else if (field.getType() == 9) {
                field.setValue((String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()));
            } else if (field.getType() == 3) {
                // The source date is truncated to the start of its day before it is formatted.
                field.setValue(Utils.toDateString(Utils.getStartOfDay((Date) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()))));
            } else if (field.getType() == 11) {
                // Calendar.setTime needs a non-null Date. Only the hour and minute are kept, so
                // 14:37:59 is stored as 14:37.
                Date timeValue = (Date) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId());
                Calendar calTime = Calendar.getInstance();
                calTime.setTime(timeValue);
                int hourValue = calTime.get(Calendar.HOUR_OF_DAY);
                int minuteValue = calTime.get(Calendar.MINUTE);
                field.setValue(timeDisplayFormat.format(Utils.timeOf(
                        hourValue, minuteValue)));
            } else if (field.getType() == 14) {
                field.setForeignKey((String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()));
            } else if (field.getType() == 4) {
                field.setValue((String) Utils.getFieldValue(context, searchState, prefillRule.getSourceFieldId()));
            }
        }
    }

    public String getDisplayValue(FormField field) {
        // Any RuntimeException, for example from a malformed id or a short time string, is caught
        // and turned into "" rather than the raw value.
        try {
            if ((field.getType() == 7)
                    && (!TextUtils.isEmpty(field.getForeignKey()))) {
                return customerLookup.getName(Long.parseLong(field
                        .getForeignKey()));
            } else if ((field.getType() == 25)
                    && (!TextUtils.isEmpty(field.getForeignKey()))) {
                return workRepository
                        .getName(Long.parseLong(field.getForeignKey()));
            } else if ((field.getType() == 15)
                    && (!TextUtils.isEmpty(field.getForeignKey()))) {
                return employeeRepository
                        .getName(Long.parseLong(field.getForeignKey()));
            } else if ((field.getType() == 14)
                    && (!TextUtils.isEmpty(field.getForeignKey()))) {
                return attachmentHelper.getName(Long.parseLong(field.getForeignKey()));
            } else if ((field.getType() == 25)
                    && (!TextUtils.isEmpty(field.getForeignKey()))) {
                return workRepository.getName(Long.parseLong(field.getForeignKey()));
            } else if (field.getType() == 17) {
                // Comma-separated ids are trimmed and resolved one by one. For example, "3, 7"
                // gives the two names joined by ", ".
                String foreignKeys = field.getForeignKey();
                if (!TextUtils.isEmpty(foreignKeys)) {
                    String[] fids = foreignKeys.split(",");
                    List<String> metadataValues = new ArrayList<>();
                    for (int i = 0; i < fids.length; i++) {
                        fids[i] = fids[i].trim();
                        metadataValues
                                .add(attachmentHelper.getName(Long.parseLong(fids[i])));
                    }
                    return TextUtils
                            .join(", ", metadataValues);
                } else {
                    return null;
                }
            } else if (field.getType() == 28) {
                return field.getValue();
            } else if ((field.getType() == 12)
                    || (field.getType() == 13)) {
                // For attachment types, the foreign key takes precedence over the value.
                if (!TextUtils.isEmpty(field.getForeignKey())) {
                    return field.getForeignKey();
                } else {
                    return field.getValue();
                }
            } else {
                if (!TextUtils.isEmpty(field.getValue())) {
                    if (field.getType() == 3) {
                        return Utils.getDateFormat(this)
                                .format(Utils.parseDate(field
                                        .getValue()));
                    } else if (field.getType() == 4) {
                        return Boolean
                                .parseBoolean(field.getValue()) ? "Yes"
                                : "No";
                    } else if (field.getType() == 5) {
                        // Section fields resolve choices through dropdownStore, and top-level
                        // fields through choiceMapper.
                        if (field instanceof SectionField) {
                            return dropdownStore
                                    .getName(Long.parseLong(field
                                            .getValue()));
                        } else {
                            return choiceMapper.getName(Long
                                    .parseLong(field.getValue()));
                        }
                    } else if (field.getType() == 6) {
                        if (field instanceof SectionField) {
                            String ids = field.getValue();
                            if (!TextUtils
                                    .isEmpty(ids)) {
                                String[] fids = ids
                                        .split(",");
                                List<String> metadataValues = new ArrayList<>();
                                for (int i = 0; i < fids.length; i++) {
                                    fids[i] = fids[i].trim();
                                    metadataValues
                                            .add(dropdownStore
                                                    .getName(Long
                                                            .parseLong(fids[i])));
                                }
                                return TextUtils
                                        .join(", ",
                                                metadataValues);
                            } else {
                                return null;
                            }
                        } else {
                            String id = field.getValue();
                            if (!TextUtils.isEmpty(id)) {
                                String[] fids = id.split(",");
                                List<String> listItems = new ArrayList<>();
                                for (int i = 0; i < fids.length; i++) {
                                    fids[i] = fids[i].trim();
                                    listItems
                                            .add(choiceMapper.getName(Long
                                                    .valueOf(Long
                                                            .parseLong(fids[i]))));
                                }
                                return TextUtils.join(", ",
                                        listItems);
                            } else {
                                return null;
                            }
                        }
                    } else if (field.getType() == 11) {
                        // Stored time is "HH:mm"
                        String value = field.getValue();
                        // This expects at least five characters with the hour at 0-1 and the
                        // minute at 3-4, so "09:05" gives hour 9 and minute 5.
                        int hour = Integer.parseInt(value.substring(0, 2));
                        int minute = Integer.parseInt(value.substring(3, 5));
                        return Utils.getTimeFormat(this)
                                .format(Utils.timeOf(hour, minute));
                    } else if (field.getType() == 24) {
                        return countryLookup.getName(Integer.parseInt(field.getValue()));
                    }
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        // This is reached for types with no branch above and for empty values, and returns the raw
        // value, which may be null.
        return field.getValue();
    }

}
