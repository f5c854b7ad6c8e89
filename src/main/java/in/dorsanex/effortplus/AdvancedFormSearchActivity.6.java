package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.listener.ActionListener;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FieldRule;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Renders a form's fields as editable inputs in edit mode, or as read-only text, images and media
 * buttons otherwise. Sections can be split across tabs.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback, ActionListener {

    private List<FormSection> formValues;

    private HashMap<Long, List<ChildEntry>> childFieldsByKey;

    private boolean isDirty;

    Context context;

    private boolean hasPendingChanges;

    LocationRequest locationRequest;

    private String formTitle;

    private boolean hasPendingChanges2;

    boolean focusResult;

    private in.dorsanex.effortplus.y3.DateTimeFormatter dropdownLookup;

    int currentLocationIndex;

    private PreferenceReader fieldMappingHelper;

    private boolean processingOnlineForm;

    private boolean busy;

    private boolean focusLocked;

    private boolean focusListenersEnabled;

    private in.dorsanex.effortplus.y3.CustomerStore fieldMappingRepository;

    private boolean allowEditFields;

    Handler uiHandler;

    private in.dorsanex.effortplus.y3.DependencyResolver actionRepository;

    private in.dorsanex.effortplus.y3.AttachmentStore3 attachmentHelper;

    private in.dorsanex.effortplus.y3.ActionRecordRepository codeTranslator;

    private long formId;

    private ProgressDialog progressDialog;

    private long formId2;

    private Button refreshButton;

    private boolean editMode;

    private Button previousTabButton;

    private boolean cameFromOther;

    private boolean isDataReady;

    private Button nextTabButton;

    private FormSettings formSettingsStore;

    HashMap<String, in.dorsanex.effortplus.model.FilterResult> cachedFilteringResults;

    AlertDialog yesNoOptions;

    private View rootView;

    LinearLayout.LayoutParams fieldLayoutParams;

    private LinearLayout footerContainer;

    private LinearLayout buttonContainer;

    private ArrayList<FormField> currentFields;

    SaveButtonTiming saveTiming;

    private LinearLayout approveButtonLayout;

    Context appContext;

    private boolean initialized;

    private PreferenceStore preferences;

    private in.dorsanex.effortplus.y3.CustomerRepository customerRepository;

    private TabLayout tabLayout;

    private in.dorsanex.effortplus.model.FollowUpJob stageJob;

    private in.dorsanex.effortplus.y3.ActionSpecDao fileHelper;

    private in.dorsanex.effortplus.y3.AttachmentStore actionHandler;

    private ContactStore answerHelper;

    private WorkStatusRepository attachmentManager;

    private in.dorsanex.effortplus.y3.DraftRepository eventHelper;

    private in.dorsanex.effortplus.y3.EntityLookup entityLookup;

    private int jobStateId;

    private boolean autoSelectEnabled;

    private boolean hasFieldMappingCriteriaEnabled;

    private in.dorsanex.common.CalendarPickerDialog dialogHelper;

    private boolean employeeAutoSelect;

    FormField pickerViewField;

    private ActionSpecRepository2 formSettings;

    private in.dorsanex.effortplus.model.FollowUpJob followUpJob;

    private in.dorsanex.effortplus.y3.AttachmentStore6 attachmentManager2;

    private SectionStore attachmentStore2;

    private boolean loadCompleted;

    boolean validateFields = true;

    private int sectionPosition = -1;

    int minValue = 0;

    int maxValue = 0;

    private ArrayList<in.dorsanex.effortplus.model.AutoSelectRule> fieldDefinitions = null;

    public enum SaveButtonTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick;
    }

    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    // Shows a loading dialog, then re-binds the current fields without a full rebuild. Afterwards
    // it resets allowEditFields and sets currentLocationIndex to -1.
    void reloadFormAsync(final RefreshSource fromFlag) {

        showMessageDialog(getString(R.string.loading));

        // The Runnable is wrapped in a Thread but never started. The handler calls its run method
        // directly, so rendering happens on the handler's thread after a 250 ms delay, giving the
        // loading dialog a chance to appear first. The form is re-bound in place: views are
        // retained and not rebuilt.
        uiHandler.postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                renderForm(true, false, fromFlag, false);
                dismissDialog();
                allowEditFields = false;
                currentLocationIndex = -1;
            }
        }), 250L);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderForm(boolean retainEvents, boolean forceRebuild, RefreshSource fromFlag, boolean isEdit) {

        // This stays true while fields are built and bound. It is cleared before refreshFormValues
        // and focusCurrentField run at the end.
        focusLocked = true;
        minValue = 0;
        maxValue = 0;

        if (validateFields) {
            long end = System.currentTimeMillis();
        }

        // bind fields data
        if (editMode) {

            // On a full rebuild, default-dependent values are reapplied first. This includes every
            // child in every row of each section, so the fields built below show them.
            if (forceRebuild) {
                for (FormField field : currentFields) {

                    if (field instanceof SectionField) {
                        SectionField sectionField = (SectionField) field;
                        for (int position : sectionField.getRows().keySet()) {

                            List<SectionField> list1 = sectionField.getRows().get(position);
                            for (SectionField childField : list1) {
                                if (childField.hasDefaultValue()) {
                                    applyDependentValues(childField);
                                }
                            }
                        }

                    } else if (field.hasDefaultValue()) {
                        applyDependentValues(field);
                    }

                }

            }

            refreshFormValues(isEdit);
            refreshButton.setVisibility(View.VISIBLE);
        }

        LinearLayout mlayout = (LinearLayout) findViewById(R.id.formLinearLayout);

        // add form fields
        if (forceRebuild) {
            // Without forceRebuild the old views stay, so newly built containers are appended
            // after them.
            mlayout.removeAllViews();
        }

        for (FormField afield : currentFields) {

            long start = System.currentTimeMillis();

            if (afield.getEditableFlag() != null && afield.getEditableFlag() == 0) {
                afield.setEditable(true);
            }

            // A field with visibility flag 0 is marked shown but gets no view, in edit mode or
            // view mode alike.
            if (afield.getVisibilityFlag() != null && afield.getVisibilityFlag() == 0) {
                afield.setShown(true);
                continue;
            }

            // When tabs are showing, only fields whose group id matches the selected tab's section
            // are rendered. Each tab's tag must be a FormSection.
            if ((tabLayout.getVisibility()) == View.VISIBLE && (tabLayout.getTabCount()) > 0) {

                int position = tabLayout.getSelectedTabPosition();
                FormSection formSection = (FormSection) tabLayout.getTabAt(position).getTag();
                if (!CommonUtils.isEqual(afield.getGroupId(), formSection.getGroupId())) {
                    continue;
                }
            }

            in.dorsanex.effortplus.model.FieldValue attachmentField = null;
            String value = null;
            boolean isSection = afield instanceof SectionField;
            // Sections have no display value of their own and are skipped in both modes.
            if (!isSection) value = getDisplayValue(afield);

            if (editMode) {

                if (isSection) {
                    continue;
                }

                List<FieldRule> autoSelectCriteria = null;
                if (afield.hasCriteria()) {
                    autoSelectCriteria = afield.getCriteria();
                }

                LinearLayout fieldContainerLayout = null;
                // Reusing the stored layout assumes an earlier pass with retainEvents false
                // created it and saved it through setLayout. On a retained pass no add* builder
                // runs, and the container is not re-added to the parent.
                if (retainEvents) {
                    fieldContainerLayout = (LinearLayout) afield.getLayout();
                } else {
                    fieldContainerLayout = new LinearLayout(AdvancedFormSearchActivity.this);
                    fieldContainerLayout.setOrientation(LinearLayout.VERTICAL);
                }

                afield.setLayout(fieldContainerLayout);

                // A retained pass only re-binds fields whose state can change. Those are required
                // fields, fields with criteria, locked type 14 pickers, the type 12/13/17 field
                // that equals pickerViewField, and type 7 fields. A null required flag counts as
                // not required.
                if (retainEvents == true) { // for validate only
                    // fields that need no validation are skipped
                    if ((afield.getRequired() == null ? true : !afield.getRequired()) && !afield.hasCriteria()
                            && (afield.getType() != 14 || !afield.isLocked())
                            && ((afield.getType() != 12 && afield.getType() != 13 && afield.getType() != 17)
                                    || pickerViewField == null
                                    || !pickerViewField.equals(afield))
                            && afield.getType() != 7) {
                        continue;
                    }
                }

                int applicableCriteriaCount = 0;
                if (afield.hasCriteria() && autoSelectCriteria != null && !autoSelectCriteria.isEmpty()) {

                    // join type 0 combines the criteria with OR, any other with AND
                    boolean serverCriteria = true;
                    // The first criterion's join type seeds the result: join type 0 starts from
                    // false, so any true criterion makes it true (OR). Any other join type starts
                    // from true, so every criterion must hold (AND). Each criterion is then merged
                    // using its own join type. A criterion is ignored when its field is not found,
                    // or when it applies only to shown fields and its field is hidden. Example:
                    // three AND criteria that are all ignored leave the result true and the action
                    // applies; three OR criteria that are all ignored leave it false and the
                    // action is 0.
                    if (autoSelectCriteria.get(0).getJoinType() == 0) serverCriteria = false;

                    for (FieldRule criterion : autoSelectCriteria) {
                        FormField criterionField = findItemByLabel(criterion.getFieldLabel(), null);
                        if (criterionField != null) {
                            if (!criterion.appliesWhenShown() || criterionField.isShown()) {
                                boolean result = CommonUtils.evaluateCriterion(criterionField, criterion);
                                if (criterion.getJoinType() == 0) {
                                    serverCriteria = serverCriteria || result;
                                } else {
                                    serverCriteria = serverCriteria && result;
                                }
                            }
                        }
                    }

                    if (serverCriteria) {
                        // Despite its name, this holds the action code of the first criterion
                        // only, and it is 0 when the combined result is false. Code 1 hides and
                        // clears the field, code 2 makes it read-only, and any other code leaves
                        // it shown and editable.
                        applicableCriteriaCount = autoSelectCriteria.get(0).getAction();
                    }

                    if (applicableCriteriaCount == 1) {
                        // Hiding wipes the remote value, the local value and all attachment
                        // metadata, so a hidden field never carries stale data. The value is also
                        // set to "" so the binders below render it empty.
                        afield.setValue(null);
                        afield.setLocalValue(null);
                        in.dorsanex.effortplus.model.FieldValue fieldValue = afield.getAttachment();
                        if (fieldValue != null) {
                            fieldValue.setMediaId(null);
                            fieldValue.setLocalPath(null);
                            fieldValue.setMimeType(null);
                            fieldValue.setFileName(null);
                        }
                        afield.setLocalValue(null);
                        afield.setValue(null);
                        fieldContainerLayout
                                .setVisibility(LinearLayout.GONE);
                        afield.setShown(false);
                        value = "";
                    } else {
                        fieldContainerLayout
                                .setVisibility(LinearLayout.VISIBLE);
                        afield.setShown(true);
                    }

                    if (applicableCriteriaCount == 2) {
                        afield.setEditable(false);
                    } else {
                        afield.setEditable(true);
                    }

                } else {
                    afield.setShown(true);
                    afield.setEditable(true);
                    fieldContainerLayout
                            .setVisibility(LinearLayout.VISIBLE);
                }

                // These types get no label from this method.
                if (!retainEvents && afield.getType().intValue() != 10 && afield.getType() != 9 && afield.getType() != 1
                        && afield.getType() != 2 && afield.getType() != 16 && afield.getType() != 8
                        && afield.getType() != 28) {
                    addFieldLabel(this, afield, fieldContainerLayout, true);
                }

                // The add* builders create views only on a fresh pass, while the bind* calls run
                // on every pass. This is how a retained pass refreshes values without rebuilding
                // views. Types 6, 12, 13, 17, 18 and 25 get no view in edit mode.
                switch (afield.getType()) {

                    case 3:
                        if (!retainEvents) {
                            addDateField(afield, fieldContainerLayout);
                        }
                        bindDateField(afield, applicableCriteriaCount, value);
                        break;

                    case 4:
                        if (!retainEvents) {
                            addDatePickerButton(afield, fieldContainerLayout);
                        }
                        bindDateButton(afield, applicableCriteriaCount, value);
                        break;

                    case 5:
                        if (!retainEvents) {
                            addSpinnerField(afield, fieldContainerLayout);
                        }
                        setupPickList(afield, applicableCriteriaCount, value, 1);
                        break;

                    case 6:
                    case 12:
                    case 13:
                    case 17:
                    case 18:
                    case 25:
                        break;

                    case 7:
                        if (!retainEvents) {
                            addCustomerPicker(afield, fieldContainerLayout);
                        }
                        bindCustomerPicker(afield, applicableCriteriaCount,
                                value);
                        break;

                    case 11:
                        if (!retainEvents) {
                            addTimeField(afield, fieldContainerLayout);
                        }
                        bindTimeField(afield,
                                applicableCriteriaCount, value);
                        break;

                    case 14:
                        if (!retainEvents) {
                            addEntityPicker(afield, fieldContainerLayout,
                                    1, sectionPosition);
                        }
                        bindEntityButton(afield, applicableCriteriaCount, value, 1, sectionPosition);
                        break;

                    case 15:
                        if (!retainEvents) {
                            addLookupSpinner(afield, fieldContainerLayout);
                        }
                        bindLookupSpinner(afield,
                                applicableCriteriaCount, value);
                        break;

                    case 19:
                        if (!retainEvents) {
                            addDateTimeRow(
                                    afield, fieldContainerLayout);
                        }
                        bindDateTimeButtons(afield,
                                applicableCriteriaCount, value);
                        break;

                    case 20:
                        if (!retainEvents) {
                            addChoiceSpinner(
                                    afield, fieldContainerLayout);
                        }

                        bindChoiceSpinner(
                                afield,
                                applicableCriteriaCount,
                                value, 1);
                        break;

                    case 24:
                        if (!retainEvents) {
                            addListSpinner(
                                    afield, fieldContainerLayout);
                        }

                        bindListSpinner(
                                afield, applicableCriteriaCount,
                                value, 1);
                        break;

                    default:
                        if (!retainEvents) {
                            addTextField(afield, fieldContainerLayout);
                        }
                        bindTextField(afield,
                                applicableCriteriaCount, value);
                        break;
                }

                // The types skipped here match those that built no view in the switch above, so no
                // layout is finished for an empty container.
                if (!retainEvents && afield.getType().intValue() != 25
                        && afield.getType() != 17
                        && afield.getType() != 12
                        && afield.getType() != 13
                        && afield.getType() != 6
                        && afield.getType() != 18) {
                    CommonUtils.finishFieldLayout(AdvancedFormSearchActivity.this, afield, fieldContainerLayout);

                }

                if (!retainEvents) {
                    mlayout.addView(fieldContainerLayout);
                }

            } else {
                if (isSection) {
                    continue;
                }

                if (afield.getType() != 12 && afield.getType() != 13) {
                    // View mode lists only fields that have something to show. Plain fields need a
                    // non-empty value. Attachments need either a local path or a media id that is
                    // neither null nor -1.
                    if (TextUtils.isEmpty(value)) {
                        continue;
                    }
                } else {
                    attachmentField = attachmentManager2.getAttachment(afield.getFormId(), afield.getFieldId());
                    if (attachmentField == null
                            || (TextUtils.isEmpty(attachmentField.getLocalPath())
                                    && (attachmentField.getMediaId() == null || attachmentField.getMediaId() == -1L))) {
                        continue;
                    }
                }

                final TextView labelTextView = addFieldLabel(this, afield, mlayout, false);

                int fieldType = afield.getType();
                if (fieldType != 12 && fieldType != 13) {
                    if (fieldType != 17) {
                        TextView valueTextView = new TextView(this);
                        valueTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                        bindLinkStyle(this, afield, labelTextView, valueTextView);

                        if (afield.getType() == 19) {
                            // A type 19 value is parsed as a stored date-time and reformatted in
                            // the device's date-time format for display.
                            Date date1 = DateUtils2.parseDateTime(value);
                            valueTextView.setText(CommonUtils.getDateTimeFormat(getApplicationContext()).format(date1));
                        } else {
                            valueTextView.setText(value);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            valueTextView.setTextIsSelectable(true);
                        }
                        mlayout.addView(valueTextView, fieldLayoutParams);
                    } else {
                        // the value holds comma separated ids, each shown by its name
                        String ids = afield.getValue();
                        if (!TextUtils.isEmpty(ids)) {
                            String[] idArray = ids.split(",");
                            String[] names = new String[idArray.length];
                            for (int i = 0; i < idArray.length; i++) {
                                idArray[i] = idArray[i].trim();
                                names[i] = entityLookup.getName(Long.parseLong(idArray[i]));
                                TextView valueTextView = new TextView(this);
                                valueTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                valueTextView.setText(names[i]);
                                valueTextView.setTag(idArray[i]);
                                bindLinkStyle(this, afield, labelTextView, valueTextView);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    valueTextView.setTextIsSelectable(true);
                                }
                                mlayout.addView(valueTextView, fieldLayoutParams);
                            }
                        }
                    }
                } else {
                    // The image appears only when a local file path exists. Tapping it opens the
                    // file in an external viewer using the attachment's MIME type.
                    if (!TextUtils.isEmpty(attachmentField.getLocalPath())) {
                        ImageView imageView = new ImageView(this);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(CommonUtils.loadBitmap(attachmentField.getLocalPath(), AdvancedFormSearchActivity.this));
                        final in.dorsanex.effortplus.model.FieldValue capturedValue = attachmentField;
                        class ViewImageClickListener implements View.OnClickListener {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.logEvent("actionClick", "viewImage", "From advanced form search",
                                        ViewImageClickListener.class.getSimpleName());
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                File file = new File(capturedValue.getLocalPath());
                                Uri uri;

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(AdvancedFormSearchActivity.this, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(file);
                                }

                                intent.setDataAndType(uri, capturedValue.getMimeType());
                                startActivity(intent);

                            }
                        }
                        imageView.setOnClickListener(new ViewImageClickListener());
                        mlayout.addView(imageView, fieldLayoutParams);
                    }
                    String text = attachmentField.getActionLabel(AdvancedFormSearchActivity.this);

                    // The download button appears only when a media id exists and the label is not
                    // "Tap to view". That label is compared as literal text.
                    if (!("Tap to view".equals(text)) && attachmentField.getMediaId() != null) {

                        Button button = new Button(this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            button.setAllCaps(true);
                        }
                        button.setText(text);

                        final in.dorsanex.effortplus.model.FieldValue capturedValue = attachmentField;
                        class ViewMediaClickListener implements View.OnClickListener {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.logEvent("actionClick", "viewMedia", "From advanced form search",
                                        ViewMediaClickListener.class.getSimpleName());

                                // Each tap clears the local path and flips the download request
                                // (null counts as false, so the first tap requests). The state is
                                // saved before the transfer starts, so the transfer sees the new
                                // flag.
                                if (capturedValue.getMediaId() != null) {
                                    capturedValue.setLocalPath(null);
                                    if (capturedValue.getDownloadRequested() == null) {
                                        capturedValue.setDownloadRequested(Boolean.TRUE);
                                    } else {
                                        capturedValue.setDownloadRequested(!capturedValue.getDownloadRequested());
                                    }
                                    attachmentManager2.saveAttachment(capturedValue);
                                    startFileTransfer();
                                }
                            }
                        }
                        button.setOnClickListener(new ViewMediaClickListener());
                        mlayout.addView(button, fieldLayoutParams);
                    }
                }
                CommonUtils.finishFieldLayout(this, afield, mlayout);

            }
        }

        if (validateFields) {
            long end = System.currentTimeMillis();
        }

        this.focusLocked = false;

        if (editMode) {
            refreshFormValues(isEdit);
            focusCurrentField();
        }

        // Example with three sections at positions 0, 1 and 2: position 0 disables previous,
        // position 2 disables next, and position 1 enables both. With a single section, the
        // buttons and the tab strip are hidden.
        if (tabLayout.getTabCount() > 1) {
            int position = tabLayout.getSelectedTabPosition();
            FormSection formsection = (FormSection) tabLayout.getTabAt(position).getTag();

            if (formValues != null && formValues.size() > 1) {
                previousTabButton.setVisibility(View.VISIBLE);
                nextTabButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                previousTabButton.setVisibility(View.GONE);
                nextTabButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            }

            if (formValues != null && formsection != null) {
                if (formsection.getPosition() == 0 && formValues.size() > 1) {
                    previousTabButton.setEnabled(false);
                    nextTabButton.setEnabled(true);

                } else if ((formsection.getPosition()) == ((formValues.size()) - 1) && formValues.size() > 1) {
                    previousTabButton.setEnabled(true);
                    nextTabButton.setEnabled(false);
                } else {
                    previousTabButton.setVisibility(View.VISIBLE);
                    nextTabButton.setVisibility(View.VISIBLE);

                    previousTabButton.setEnabled(true);
                    nextTabButton.setEnabled(true);
                }

            }
        } else {
            previousTabButton.setVisibility(View.GONE);
            nextTabButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    // Adds a label with margins from dimension resources to the given layout and returns it. Edit
    // mode uses bold HTML, and view mode uses plain text.
    public TextView addFieldLabel(Context context, FormField field, LinearLayout layout, boolean byDetail) {

        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

        TextView labelTextView = new TextView(context);
        labelTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);

        if (field.getRequired() != null) field.getRequired().booleanValue();
        if (editMode) {
            // In edit mode the label text passes through Html.fromHtml, so markup characters in a
            // label are interpreted rather than shown.
            String labelHtml = "<b>" + field.getLabel();
            if (byDetail) {
                field.getMandatory().booleanValue();
            }
            labelHtml += "" + "</b>";
            labelTextView.setText(Html.fromHtml(labelHtml));

        } else {
            String labelText = field.getLabel();

            if (byDetail) {
                field.getMandatory().booleanValue();
            }
            labelText += "";
            labelTextView.setText(labelText);
        }
        // Every label gets the same id, so a lookup by this id returns the first label within
        // whichever container is searched.
        labelTextView.setId(R.id.label_for_view);
        labelTextView.setTextColor(field.getLabelColor());
        layout.addView(labelTextView, labelLayoutParams);
        return labelTextView;
    }

    // Builds the child fields for one row of a section at the given position and stores them in
    // that section's rows.
    public void loadChildFields(SectionField sectionField, int sectionPosition) {

        List<SectionField> sectionFields = new ArrayList<>();

        // Child templates are keyed by section definition id. If there is no template, nothing is
        // stored for this position.
        List<ChildEntry> rows = childFieldsByKey.get(sectionField.getSectionDefinitionId());
        if (rows == null) {
            return;
        }

        for (ChildEntry row : rows) {
            SectionField child = new SectionField();
            child.setLabel(row.getLabel());
            child.setFieldId(row.getFieldId());

            // The child is tied to this form's id, which is also used to look up its saved answer
            // below.
            child.setFormId(formId);

            child.setSectionPosition(sectionPosition);
            child.setParentSectionId(sectionField.getSectionDefinitionId());
            child.setType(row.getType());
            child.setSubType(row.getSubType());

            child.setRequired(row.getRequired());
            child.setHint(row.getHint());
            child.setMaxLength(row.getMaxLength());
            child.setGroupId(row.getGroupId());
            child.setPattern(row.getPattern());
            child.setDefaultValue(row.getDefaultValue());
            child.setDisplayOrder(row.getDisplayOrder());
            child.setOptions(row.getOptions());
            child.setUniqueId(row.getUniqueId());
            child.setHasDefaultValue(row.hasDefaultValue());
            child.setEditableFlag(row.getEditableFlag());
            child.setVisibilityFlag(row.getVisibilityFlag());
            child.setHasCriteria(row.hasCriteria());
            child.setMandatory(row.getMandatory());
            child.setLabelColor(getResources().getColor(R.color.black));
            child.setLocked(Boolean.FALSE);
            child.setEntityTypeId(row.getEntityTypeId());
            child.setDecimalPlaces(row.getDecimalPlaces());

            in.dorsanex.effortplus.model.EntityValue value = answerHelper.getFieldValue(formId, row.getFieldId(), sectionPosition);

            // Only the first matching source fills the value, in this order: saved answer, lookup
            // auto-select, employee auto-select, customer from the intent, then "today"/"now"
            // defaults. A saved answer therefore always beats a default. Apart from the saved
            // answer, every source fills values only in edit mode.
            if (value != null) {
                child.setLocalValue(value.getLocalValue());
                child.setValue(value.getValue());
                child.setDisplayValue(value.getDisplayValue());
            } else if (hasFieldMappingCriteriaEnabled && autoSelectEnabled && matchesLookupItem(child, 2)) {
                if (editMode) {
                    fillFieldValue(child, 2);
                }
            } else if (employeeAutoSelect && matchesUserItem(child, 2)) {
                if (editMode) {
                    loadSavedValue(child, 2);
                }
            } else if (child.getType() == 7) {
                if (editMode) {
                    if (("fill".equals(getIntent().getAction()) ||
                            "fillforcustomers".equals(getIntent().getAction())) && getIntent().hasExtra("localCustomerIdForJob")) {
                        Long customerId = getIntent().getLongExtra("localCustomerIdForJob", 0L);
                        if (customerId != null) {
                            child.setLocalValue(customerId.toString());
                        }
                    }
                    // Here the local value gets the remote customer id from the repository, while
                    // the value gets the id passed in the intent.
                    if ("fillFormForActivity".equals(getIntent().getAction()) &&
                            getIntent().hasExtra("customer_id")) {
                        long customerId = getIntent().getLongExtra("customer_id", 0L);
                        child.setLocalValue(customerRepository.getRemoteCustomerId(customerId).toString());
                        child.setValue("" + customerId);
                    }
                }
            } else if (editMode && child.getType() == 3 && child.hasDefaultValue() && child.getDefaultValue().equalsIgnoreCase("today")) {
                String dateCurrent = CommonUtils.getCurrentDateString();
                child.setValue(dateCurrent);
            } else if (editMode && child.getType() == 11 && child.hasDefaultValue() && child.getDefaultValue().equalsIgnoreCase("now")) {
                Date currentDate = currentDate();
                // 24-hour hours and minutes, for example 14:05.
                String timeCurrent = new SimpleDateFormat("HH:mm").format(currentDate);
                child.setValue(timeCurrent);
            } else if (editMode && child.getType() == 19 && child.hasDefaultValue() && child.getDefaultValue().equalsIgnoreCase("now")) {
                String dateTimeCurrent = DateUtils2.currentDateTime();
                child.setValue(dateTimeCurrent);
            }

            // Attachment children always get an AttachmentField. If none is stored for this row, a
            // blank one is created with the form id, field id and position.
            if (row.getType() == 12 || row.getType() == 13) {
                AttachmentField value2 = attachmentStore2.getAttachment(child.getFormId(), child.getFieldId(), sectionPosition);
                if (value2 == null) {
                    value2 = new AttachmentField();
                    value2.setFormId(formId);
                    value2.setFieldId(row.getFieldId());
                    value2.setSectionPosition(sectionPosition);
                }

                if (!TextUtils.isEmpty(value2.getLocalPath())) {
                    final File fadd = new File(value2.getLocalPath());
                    final String errmsg = "File is missing at path " + value2.getLocalPath() + " for " + child.getLabel();
                    // When the file at the saved path is gone, a toast names the path and field,
                    // and the path is cleared. The field then behaves as if it had no local file.
                    // The toast is posted through uiHandler so it shows on that handler's thread.
                    if (!fadd.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, errmsg, Toast.LENGTH_LONG).show();
                            }
                        }));
                        value2.setLocalPath(null);
                    }
                }
                child.setAttachment(value2);
            }

            // Rules and actions are loaded only when their flags are set. Field-level lookups take
            // the child, while form-level ones are keyed by formId2 and the child's unique id.
            if (processingOnlineForm) {
                child.setRules(fieldMappingHelper.getRules(child, 2));
                if (child.hasCriteria()) {
                    child.setCriteriaRules(fieldMappingHelper.getCriteriaRules(child, 2));
                }
                child.setFormRules(fieldMappingHelper.getFormRules(formId2, child.getUniqueId()));
            }

            if (focusListenersEnabled) {
                child.setActions(attachmentHelper.getActions(child, 2));
                child.setFormActions(attachmentHelper.getFormActions(formId2, child.getUniqueId()));
            }

            // Children always start shown and editable. Criteria evaluated later in renderForm may
            // hide them or make them read-only.
            child.setEditable(true);
            child.setShown(true);

            sectionFields.add(child);
        }

        // Any existing row at this position is replaced.
        sectionField.getRows().put(sectionPosition, sectionFields);
    }

}
