package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.db.ApiStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.ChildRef;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that renders form sections either as editable controls (editMode) or as read-only
 * labels and values, and receives focus, date, time and permission callbacks through the
 * interfaces it implements.
 */
public class FormFragment extends Fragment implements
        View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private long createdTime;
    private WorkRepository workRepository;
    ArrayList<FormSection2> downloadReceivers;
    private CustomerRepository customerStore;
    private String contactPhone;
    HashMap<String, FilterResult> cachedFilteringResults;
    private ArrayList<FormField> currentFields;
    Context context;
    private PreferenceStore settings;
    private FormFilterDao accountStore;
    LinearLayout.LayoutParams itemLayoutParams;
    ApiStore apiStore;
    View rootView;
    private EntityLookup categoryStore;
    private FormStore formStore;
    boolean allowEdit;
    FormField selectedItem;
    private FormField activeField;
    private View rootView2;
    private boolean pendingRefresh;
    private boolean hasPendingSubmission;
    private AttachmentStore6 attachmentStore3;
    private long lastSavedAt;
    private boolean editMode;
    int currentRow = 0;
    int currentColumn = 0;
    /**
     * Attachment values whose file id was cleared by a tap in read-only mode, keyed by FieldValue
     * id so each value is queued at most once however often it is tapped.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();
    private int REQUEST_DEFAULT_COUNTRY = 2;
    private boolean dataLoaded;

    /**
     * Tells renderSection why a refresh was requested; FromExpandCollapseAll hides the section's
     * fields unless the caller also passes isExpandEnabled.
     */
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    /**
     * Builds one section's view tree and adds it to container, or to R.id.formLinearLayout when
     * container is null. section.getChildMap() must hold a field list under section.getGroupKey(),
     * and context must be an Activity (a BaseActivity when a type 29 field is shown read-only). In
     * edit mode forceRefresh rebinds each field's existing row view instead of creating one;
     * updateInPlace switches the read-only pass to the collapsed fields and uses a light grey
     * background.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderSection(FormField section, LinearLayout container,
                              boolean forceRefresh, boolean isParentLocked, RefreshSource dataRefreshMode,
                              boolean isExpandEnabled, boolean updateInPlace) {

        // Values typed so far are gathered before any view is rebuilt, so a refresh does not lose
        // input; they are gathered again at the end.
        if (editMode) {
            collectValues();
        }

        // The list must not be null: the loop below iterates it directly.
        List<FormField> fields = (List<FormField>) section.getChildMap().get(section.getGroupKey());

        // Read-only rendering walks one of these two lists, and edit mode walks the full list; ix
        // always indexes the list chosen below.
        List<FormField> collapsedFields = new ArrayList<>();
        List<FormField> notCollapsedFields = new ArrayList<>();

        for (FormField f : fields) {
            if (f.isCollapsed()) {
                collapsedFields.add(f);
            } else {
                notCollapsedFields.add(f);
            }
        }

        // Assumes context is an Activity; the cast throws otherwise.
        final LinearLayout titleParent = (LinearLayout) ((Activity) context)
                .findViewById(R.id.formLinearLayout);

        LinearLayout parent = container != null ? container : titleParent;

        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        // When updateInPlace is set, setBackgroundColor below replaces this drawable with plain
        // light grey.
        sectionLayout.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.rectangle_shape));

        if (updateInPlace) {
            sectionLayout.setBackgroundColor(context.getResources().getColor(
                    R.color.light_grey));
        }

        // A root-level section (no parent) is never force-refreshed: its rows are always built
        // from scratch.
        if (forceRefresh) {

            if (section.getParent() == null) {
                forceRefresh = false;
            }
        }

        // Example: FromExpandCollapseAll with isExpandEnabled false leaves showFields false, so no
        // field is rendered and the section layout is never attached to the parent.
        boolean showFields = true;

        if (dataRefreshMode == RefreshSource.FromExpandCollapseAll) {
            showFields = false;
        }

        if (isExpandEnabled) {
            showFields = true;
        }

        if (editMode) {

            if (sectionLayout.getChildAt(0) != null && sectionLayout.getChildAt(0) instanceof RelativeLayout) {

                ((RelativeLayout) sectionLayout.getChildAt(0)).removeAllViews();

                sectionLayout.removeViewAt(0);
            }

            // Header row with the first field's formatted value as a centred title. The title
            // appears only when that value is non-empty and the first field is expanded; otherwise
            // an empty RelativeLayout is still inserted at index 0.
            RelativeLayout rootLayout = new RelativeLayout(context);

            if (fields != null && fields.size() > 0 && !TextUtils.isEmpty(formatValue(fields.get(0))) && fields.get(0).isExpanded()) {

                final TextView titleView = new TextView(context);
                titleView.setText(formatValue(fields.get(0)));
                titleView.setPadding(0, 0, 0, 0);
                titleView.setBackgroundColor(Color.TRANSPARENT);

                final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                titleParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
                // The top margin reuses the edit_margin_left dimension.
                titleParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleParams.bottomMargin = 0;
                titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                titleView.setGravity(Gravity.CENTER_HORIZONTAL);

                rootLayout.addView(titleView, titleParams);
            }

            sectionLayout.addView(rootLayout, 0);
        }

        if (showFields) {

            // limit is the size of the same list the loop reads from, so the get(ix) calls below
            // stay in range.
            int limit;

            if (editMode) {
                limit = fields.size();
            } else {
                if (updateInPlace) {
                    limit = collapsedFields.size();
                } else {
                    limit = notCollapsedFields.size();
                }
            }

            int filledFields = 0;

            boolean isFirstField = false;

            for (int ix = 0; ix < limit; ix++) {

                System.currentTimeMillis();
                FormField field;

                if (editMode) {
                    field = fields.get(ix);
                } else {
                    if (updateInPlace) {
                        field = collapsedFields.get(ix);
                    } else {
                        field = notCollapsedFields.get(ix);
                    }
                }

                // A field that is not loaded is marked visible but gets no view in this pass.
                if (!field.isLoaded()) {
                    field.setVisible(true);
                    continue;
                }

                // In read-only mode an unexpanded field is skipped unless updateInPlace is set.
                if (!editMode && !field.isExpanded() && !updateInPlace) {
                    continue;
                }

                String valueLabel;

                // Keeps each field in exactly one read-only pass: collapsed fields only when
                // updateInPlace is set, the rest only when it is not.
                if (!editMode) {
                    boolean isCollapsed = field.isCollapsed();

                    if (updateInPlace) {

                        if (!isCollapsed) {
                            continue;
                        }

                    } else {

                        if (isCollapsed) {
                            continue;
                        }
                    }
                }

                // A depth of exactly 0 makes the field expandable; a null depth leaves the flag
                // untouched.
                if (field.getDepth() != null && field.getDepth() == 0) {
                    field.setExpandable(true);
                }

                // A filled count of exactly 0 takes the field out of rendering. filledFields
                // counts these fields, and once it equals the full list size, every field of the
                // section was skipped this way and the section row is hidden. Example: three
                // fields, each with a count of 0, hide the row on the third.
                if (field.getFilledCount() != null && field.getFilledCount() == 0) {

                    field.setVisible(true);
                    filledFields += 1;

                    View rowView = section.getRowView();

                    if (rowView != null) {

                        if (filledFields == fields.size()) {
                            rowView.setVisibility(View.GONE);
                        } else {
                            rowView.setVisibility(View.VISIBLE);
                        }
                    }

                    continue;
                }

                valueLabel = formatValue(field);

                if (editMode) {

                    // Colour rules are tried in order and the first that resolves to a colour
                    // wins. If none resolves, the colour box turns transparent and the stored hex
                    // becomes null, which also stops the second colour pass further down.
                    if (field.isCustomColored() && !TextUtils.isEmpty(field.getColorHex())) {

                        String color = null;

                        for (ChildRef ref : field.getColorRules()) {
                            color = AppUtils.resolveColorCode(field, ref, currentFields, false, context);

                            final View colorBox = field.getColorView();

                            if (colorBox != null && color != null) {
                                // The resolved code is expected as hex digits without the leading
                                // '#'; Color.parseColor throws IllegalArgumentException on
                                // anything it cannot parse.
                                colorBox.setBackgroundColor(Color.parseColor("#" + color));
                            } else if (colorBox != null && color == null) {
                                colorBox.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (color != null) {
                                break;
                            }
                        }

                        field.setColorHex(color);
                    }

                    List<FieldRule> rules = null;
                    if (field.hasRules()) {
                        rules = field.getRules();
                    }

                    LinearLayout fieldContainer;

                    // On forceRefresh the field's existing row view is reused and must be a
                    // LinearLayout; otherwise a new vertical container is created and added to the
                    // section below.
                    if (forceRefresh) {

                        fieldContainer = (LinearLayout) field.getRowView();

                    } else {

                        fieldContainer = new LinearLayout(context);

                        fieldContainer.setOrientation(LinearLayout.VERTICAL);
                    }

                    field.setLayout(fieldContainer);

                    // On refresh only fields that may have changed are rebuilt
                    if (forceRefresh) {

                        // On forceRefresh a field is skipped when all of these hold: it is
                        // editable (a null read-only flag counts as editable), has no rules, the
                        // section is not root, the section mode is not 1, it is not a multi-valued
                        // type 14, it is not the selected item of type 12, 22, 27, 33, 13 or 17,
                        // and it is not type 7 or 30. Every other field is rebound.
                        if ((field.isReadOnly() != null ? !field.isReadOnly() : true) && !(field.hasRules()) &&
                                !(section.isRoot())) {

                            if ((section.getMode() == null || section.getMode() != 1)) {

                                if ((field.getFieldType() != 14 || !field.isMultiValued())) {

                                    if ((field.getFieldType() != 12 &&
                                            field.getFieldType() != 22 &&
                                            field.getFieldType() != 27 &&
                                            field.getFieldType() != 33 &&
                                            field.getFieldType() != 13 &&
                                            field.getFieldType() != 17) ||
                                            selectedItem == null ||
                                            !selectedItem.equals(field)) {

                                        if (!(field.getFieldType() == 7 || field.getFieldType() == 30)) {
                                            continue;
                                        }

                                    }

                                }
                            }
                        }
                    }

                    int depth = 0;

                    boolean satisfies = false;

                    // The first rule's operator seeds the result: 0 starts at false, anything else
                    // at true. Each rule then ORs (operator 0) or ANDs its own condition in. A
                    // rule whose source field is missing, or required but empty, is skipped and
                    // leaves the result unchanged. Example: operators [1, 1] with conditions true
                    // and false give false; [0, 0] with false and true give true.
                    if (field.hasRules() && rules != null && !rules.isEmpty()) {

                        satisfies = rules.get(0).getOperator() != 0;

                        for (FieldRule rule : rules) {

                            final FormField sourceField = findFieldByKey(rule.getFieldKey());

                            if (sourceField == null || (rule.isRequired() && !sourceField.hasValue())) {
                                continue;
                            }

                            final boolean conditionMet = AppUtils.isRuleSatisfied(sourceField, rule);

                            if (rule.getOperator() == 0) {
                                satisfies = satisfies || conditionMet;
                            } else {
                                satisfies = satisfies && conditionMet;
                            }

                        }

                        // depth takes the first rule's action only when the rules are satisfied,
                        // while appearance takes it regardless. So hiding and the expandable flag
                        // follow the rule result, and action 3 always sets the auto-select flag to
                        // that result.
                        if (satisfies) {
                            depth = rules.get(0).getAction();
                        }

                        int appearance = 0;

                        if (rules != null && rules.size() > 0 && rules.get(0).getAction() != null) {
                            appearance = rules.get(0).getAction();
                        }

                        // Action 1 hides the field and clears its id, label, text and file
                        // details, so a hidden field keeps no value. valueLabel is emptied, so the
                        // binder below shows nothing.
                        if (depth == 1) {

                            field.setValueId(null);
                            field.setValueLabel(null);

                            FieldValue value = field.getFieldValue();

                            if (value != null) {

                                value.setText(null);
                                value.setFileId(null);
                                value.setFileName(null);
                                value.setFileSize(null);
                            }

                            field.setValueId(null);
                            field.setValueLabel(null);

                            fieldContainer.setVisibility(View.GONE);
                            field.setVisible(false);
                            fields.get(ix).setVisible(false);
                            valueLabel = "";
                        } else {

                            if (fieldContainer != null) {
                                fieldContainer.setVisibility(View.VISIBLE);
                            }

                            field.setVisible(true);
                            fields.get(ix).setVisible(true);
                        }

                        // Action 2 makes the field non-expandable; any other value, including 0
                        // when no rule matched, makes it expandable.
                        if (depth == 2) {

                            field.setExpandable(false);
                        } else {
                            field.setExpandable(true);
                        }

                        // With action 3 the auto-select flag mirrors the rule result, so it can be
                        // set to false as well as true.
                        if (appearance == 3) {
                            field.setAutoSelect(satisfies);
                        }

                    } else {
                        // A field without rules is always shown and expandable.
                        fieldContainer.setVisibility(View.VISIBLE);
                        field.setVisible(true);
                        field.setExpandable(true);
                        fields.get(ix).setVisible(true);
                    }

                    // The section row is shown when at least one field in the whole section has a
                    // value. It is hidden only when none do. The result depends on the full list,
                    // not on the field being rendered.
                    boolean hidden = true;

                    for (FormField subField : fields) {

                        if (subField.hasValue()) {
                            hidden = false;
                        }
                    }

                    View rowView = section.getRowView();

                    if (rowView != null) {

                        if (hidden) {
                            rowView.setVisibility(View.GONE);
                        } else {
                            rowView.setVisibility(View.VISIBLE);
                        }

                    }

                    // A new row gets a label view unless its type is 10, 9, 1, 2, 16, 8, 18, 28 or
                    // 29. On refresh the existing label is updated in place instead, except for
                    // type 29.
                    if (!forceRefresh) {

                        if (field.getFieldType() != 10 &&
                                field.getFieldType() != 9 &&
                                field.getFieldType() != 1 &&
                                field.getFieldType() != 2 &&
                                field.getFieldType() != 16 &&
                                field.getFieldType() != 8 &&
                                field.getFieldType() != 18 &&
                                field.getFieldType() != 28 &&
                                field.getFieldType() != 29) {

                            createLabelView(context, field, fieldContainer, true);
                        }

                    } else {

                        if (field.getLabelView() != null && field.getFieldType() != 29) {

                            boolean isReadOnly = false;

                            if (field.isReadOnly() == null) {
                                isReadOnly = false;
                            } else {
                                isReadOnly = field.isReadOnly();
                            }

                            if (field.getLabelView() instanceof TextView) {

                                TextView labelView = (TextView) field
                                        .getLabelView();

                                // The label is bold and ends with '*' when the field is mandatory
                                // and editable; a null read-only flag counts as editable.
                                labelView
                                        .setText(Html
                                                .fromHtml("<b>"
                                                        + field.getLabel()
                                                        + (field.isMandatory() &&
                                                        !isReadOnly ? "*"
                                                        : "") + "</b>"));

                                // A result of 0 means no colour was found, so the default label
                                // colour is used.
                                int formColor = getFieldTypeId(section);

                                if (formColor == 0) {
                                    formColor = context.getResources().getColor(R.color.form_view_label_color);
                                }

                                labelView.setTextColor(formColor);


                            } else if (field.getLabelView() instanceof TextInputLayout) {

                                // A TextInputLayout label carries the same bold text and '*'
                                // marker as its hint.
                                TextInputLayout layout = (TextInputLayout) field.getLabelView();

                                layout.setHint(Html
                                        .fromHtml("<b>"
                                                + field.getLabel()
                                                + (field.isMandatory() &&
                                                !isReadOnly ? "*"
                                                : "") + "</b>"));

                            }

                        }
                    }

                    // The indent is the rule action computed above (0 when no rule matched), and
                    // the same value goes to every binder below.
                    field.setIndent(depth);

                    // Each case creates its control only for a new row and always rebinds the
                    // value, so a refresh updates the existing controls in place.
                    switch (field.getFieldType()) {

                        case 3:

                            if (!forceRefresh) {
                                addFieldView(field, fieldContainer);
                            }

                            bindTextField(field, depth, valueLabel);

                            break;

                        case 4:

                            if (!forceRefresh) {
                                addEntryView(field, fieldContainer);
                            }

                            setupChoiceField(field, depth, valueLabel, false);

                            break;

                        case 5:

                            if (!forceRefresh) {
                                addDropdownRow(field, fieldContainer);
                            }

                            bindSpinner(field, depth, valueLabel, 1);

                            break;

                        case 6:

                            if (!forceRefresh) {
                                addMultiSelectField(field, fieldContainer, 1);
                            }

                            renderPickButton(field, depth, valueLabel);

                            break;

                        case 7:

                            if (!forceRefresh) {
                                addEmployeePickButton(field, fieldContainer);
                            }

                            bindLookupField(field, depth, valueLabel);

                            break;

                        case 11:

                            if (!forceRefresh) {
                                addDateRow(field, fieldContainer);
                            }

                            bindTimeButton(field, depth, valueLabel);

                            break;

                        case 12:

                            if (!forceRefresh) {
                                addImageControls(field, fieldContainer);
                            }

                            updateButtons(field, depth);

                            break;

                        case 13:

                            if (!forceRefresh) {
                                addSignatureControls(field, fieldContainer);
                            }

                            updateImageButtons(field, depth);

                            break;

                        case 14:

                            if (!forceRefresh) {
                                addFormButton(field, fieldContainer, 1, -1);
                            }

                            updatePickButton(field, depth, valueLabel, 1, -1);

                            break;

                        case 15:

                            if (!forceRefresh) {
                                addDateTimeButtons(field, fieldContainer);
                            }

                            bindDateTimeFields(field, depth, valueLabel);

                            break;

                        case 17:

                            if (!forceRefresh) {
                                buildEntityPicker(field, fieldContainer, 1, -1);
                            }

                            showValueList(field, depth, valueLabel, 1, -1);

                            break;

                        case 18:

                            if (!forceRefresh) {
                                addLocationField(field, fieldContainer);
                            }

                            updateLocationField(field, depth, valueLabel, false);

                            break;

                        case 19:

                            if (!forceRefresh) {
                                addDateButton(field, fieldContainer);
                            }

                            bindPickDateButton(field, depth, valueLabel);

                            break;

                        case 20:

                            if (!forceRefresh) {
                                addSpinnerField(field, fieldContainer);
                            }

                            bindCountrySpinner(field, depth, valueLabel, 1, false);

                            break;

                        case 22:

                            if (!forceRefresh) {
                                addMediaControls(field, fieldContainer);
                            }

                            bindMediaButtons(field, depth);

                            break;

                        case 24:

                            if (!forceRefresh) {
                                addSpinnerItem(field, fieldContainer);
                            }

                            bindCustomerTypeSpinner(field, depth, valueLabel, 1, false);

                            break;

                        case 25:

                            if (!forceRefresh) {
                                addCustomerButton(field, fieldContainer);
                            }

                            bindCustomerButton(field, depth, valueLabel);

                            break;

                        case 27:

                            if (!forceRefresh) {
                                addVideoControls(field, fieldContainer);
                            }

                            setupEditControls(field, depth);

                            break;

                        case 28:

                            // Type 28 gets no control in edit mode; only its auto-select flag is
                            // reset to false.
                            field.setAutoSelect(Boolean.FALSE);

                            break;

                        case 29:

                            if (!forceRefresh) {
                                addSectionView(field, fieldContainer);
                            }

                            break;

                        case 30:

                            if (!forceRefresh) {
                                addMultiPickField(field, fieldContainer, 1, -1);
                            }

                            renderListValues(field, depth, valueLabel, 1, -1);

                            break;

                        // Type 31 renders nothing in edit mode.
                        case 31:
                            break;

                        case 32:

                            if (!forceRefresh) {
                                addCustomEntityButton(field, fieldContainer);
                            }

                            bindLookupButton(field, depth, valueLabel);

                            break;

                        case 33:

                            if (!forceRefresh) {
                                addFileButtons(field, fieldContainer);
                            }

                            bindAttachmentButtons(field, depth);

                            break;

                        default:

                            if (!forceRefresh) {
                                addTextEntryView(field, fieldContainer);
                            }

                            bindTextEntry(field, depth, valueLabel);

                            break;

                    }

                    // A separator follows every field except the last one in the full list.
                    if (!forceRefresh && ix < fields.size() - 1) {

                        AppUtils.addSeparator(context, field, fieldContainer);

                    }

                    if (!forceRefresh) {

                        sectionLayout.addView(fieldContainer);

                    }

                    // Repeats the colour pass after the row has been built and added, only for new
                    // rows and only when the first pass left a colour hex.
                    if (!forceRefresh && field.isCustomColored() && !TextUtils.isEmpty(field.getColorHex())) {

                        String color = null;

                        for (ChildRef ref : field.getColorRules()) {

                            color = AppUtils.resolveColorCode(field, ref, currentFields, false, context);

                            View colorView = field.getColorView();

                            if (colorView != null && color != null) {

                                colorView.setBackgroundColor(Color.parseColor("#" + color));

                            } else if (colorView != null && color == null) {

                                colorView.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (color != null) {
                                break;
                            }
                        }

                        field.setColorHex(color);
                    }

                } else {

                    // value stays null for types that are not file-backed; only the file cases
                    // below read it.
                    FieldValue value = null;

                    // In non-edit mode, skip fields with no real value (except headers)
                    if (field.getFieldType() == 12 ||
                            field.getFieldType() == 22 ||
                            field.getFieldType() == 27 ||
                            field.getFieldType() == 13 ||
                            field.getFieldType() == 33) {

                        value = attachmentStore3.findFieldValue(field.getFieldId(), field.getRowId());

                        if (value == null) {
                            continue;
                        }

                        if (TextUtils.isEmpty(value.getFilePath()) && (value.getFileId() == null || value.getFileId() == -1L)) {
                            continue;
                        }
                    } else if (TextUtils.isEmpty(valueLabel) &&
                            field.getFieldType() != 29) {
                        continue;
                    }

                    TextView labelView = null;

                    // Type 29 gets no separate label view, so labelView stays null for it.
                    if (field.getFieldType() != 29) {

                        labelView = createLabelView(context, field, sectionLayout, false);
                        // The section is stored as the tag, and the header label in updateInPlace
                        // overrides it with the first field.
                        labelView.setTag(section);

                        if (!isFirstField) {

                            for (int jx = 0; jx <= ix; jx++) {

                                boolean shouldSkip = false;

                                if (updateInPlace) {

                                    String valLabel = formatValue(collapsedFields.get(ix));

                                    if (valLabel == null) {
                                        shouldSkip = true;
                                    }

                                } else {

                                    String valLabel = formatValue(notCollapsedFields.get(ix));

                                    if (valLabel == null) {
                                        shouldSkip = true;
                                    }

                                }

                                if (shouldSkip) {
                                    continue;
                                }

                                isFirstField = true;
                                break;
                            }

                            // In updateInPlace the header label shows a collapse arrow when the
                            // first field is expanded and an expand arrow otherwise.
                            if (updateInPlace) {

                                labelView.setTag(fields.get(0));

                                labelView.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, fields.get(0).isExpanded()
                                                ? R.drawable.ic_navigation_collapse_inverse
                                                : R.drawable.ic_navigation_expand_inverse, 0);
                            }
                        }

                        // Tapping a label sets each field's collapsed flag to the opposite of its
                        // expanded flag, clears this section's views and reloads the whole form.
                        labelView
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        List<FormField> childFields = (List<FormField>) section
                                                .getChildMap().get(
                                                        section.getGroupKey());

                                        for (FormField childField : childFields) {

                                            childField.setCollapsed(!childField
                                                    .isExpanded());

                                            sectionLayout.removeAllViews();
                                        }

                                        reloadForm(RefreshSource.FromExpandCollapseIndividual);
                                    }
                                });

                    }

                    TextView valueView = new TextView(context);

                    switch (field.getFieldType()) {

                        case 28: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));

                            valueView.setText(valueLabel);

                            sectionLayout.addView(valueView, itemLayoutParams);

                            break;
                        }

                        case 17: {

                            // Type 17 holds comma-separated ids. Each id is trimmed and resolved
                            // through categoryStore, one row per id. An empty entry, as in "3,,4",
                            // makes Long.parseLong throw NumberFormatException.
                            String heirarchyStructureIds = field.getValueIds();

                            LinearLayout parentLayout = new LinearLayout(context);

                            parentLayout.setOrientation(LinearLayout.VERTICAL);

                            if (!TextUtils.isEmpty(heirarchyStructureIds)) {

                                String[] idsList = heirarchyStructureIds.split(",");
                                String[] namesList = new String[idsList.length];

                                for (int index = 0; index < idsList.length; index++) {

                                    idsList[index] = idsList[index].trim();

                                    namesList[index] = categoryStore.findNameById(Long.parseLong(idsList[index]));

                                    valueView = new TextView(context);

                                    valueView.setTextAppearance(context,
                                            android.R.style.TextAppearance_Medium);
                                    valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));

                                    valueView.setText(namesList[index]);

                                    valueView.setTag(idsList[index]);

                                    String backgroundHexcolor = section.getBackgroundHex();

                                    section.applyStyle(valueView);

                                    View divider = section.getDividerView();

                                    // A section background colour also paints the section's
                                    // divider view, so the section must supply a divider whenever
                                    // it has a background colour.
                                    if (backgroundHexcolor != null) {

                                        valueView.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));
                                    }

                                    bindWorkLink(context, field, labelView, valueView);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        valueView.setTextIsSelectable(true);
                                    }

                                    parentLayout.addView(valueView, itemLayoutParams);

                                }

                                // All resolved names go into a single vertical child layout
                                // followed by one separator. Type 30 instead adds a separator
                                // after every value.
                                sectionLayout.addView(parentLayout, itemLayoutParams);

                                section.applyStyle(parentLayout);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            } else {

                                valueView = new TextView(context);

                                valueView.setText("No Data");
                                valueView.setTextSize(16);

                                sectionLayout.addView(valueView, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            }
                            break;
                        }

                        case 30: {

                            // Type 30 ids resolve through apiStore. Background and divider come
                            // from the field rather than the section, while the style still comes
                            // from the section.
                            String returnIds = field.getValueIds();

                            if (!TextUtils.isEmpty(returnIds)) {

                                String[] idsList = returnIds.split(",");
                                String[] namesList = new String[idsList.length];

                                for (int index = 0; index < idsList.length; index++) {

                                    idsList[index] = idsList[index].trim();

                                    namesList[index] = apiStore.findNameById(Long.parseLong(idsList[index]));

                                    valueView = new TextView(context);

                                    valueView.setTextAppearance(context,
                                            android.R.style.TextAppearance_Medium);
                                    valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));

                                    valueView.setText(namesList[index]);

                                    valueView.setTag(idsList[index]);

                                    String backgroundHexcolor = field.getBackgroundHex();


                                    section.applyStyle(valueView);

                                    View divider = field.getDividerView();

                                    if (backgroundHexcolor != null) {

                                        valueView.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));
                                    }

                                    bindWorkLink(context, field, labelView, valueView);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        valueView.setTextIsSelectable(true);
                                    }

                                    sectionLayout.addView(valueView, itemLayoutParams);

                                    AppUtils.addSeparator(context, field, sectionLayout);
                                }

                            } else {

                                valueView = new TextView(context);

                                valueView.setText("No Data");
                                valueView.setTextSize(16);

                                sectionLayout.addView(valueView, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            }
                            break;
                        }

                        case 29: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(Color.BLACK);
                            valueView.setTypeface(Typeface.DEFAULT_BOLD);

                            // The header background uses the host's primary colour, so context
                            // must be a BaseActivity.
                            int color = ((BaseActivity) context).getPrimaryColor();

                            valueView.setBackgroundColor(color);

                            valueView.setText(field.getLabel());

                            sectionLayout.addView(valueView,
                                    createWeightedLayoutParams());

                            break;
                        }

                        case 12:
                        case 13: {

                            // A thumbnail is drawn only when a local path exists; a value with
                            // just a file id gets only the name button below.
                            if (!TextUtils.isEmpty(value.getFilePath())) {

                                ImageView image = new ImageView(context);

                                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                image.setAdjustViewBounds(true);

                                final Bitmap bitmap = AppUtils.loadThumbnail(
                                        value.getFilePath(), context);

                                image.setImageBitmap(bitmap);

                                final FieldValue fieldValue = value;

                                image.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "viewImage",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);

                                        File file = new File(fieldValue
                                                .getFilePath());
                                        Uri uri;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(context,
                                                    "in.dorsanex.effortplus.fileprovider", file);

                                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        } else {
                                            uri = Uri.fromFile(file);
                                        }

                                        intent.setDataAndType(uri, fieldValue.getMimeType());

                                        startActivity(intent);
                                    }
                                });

                                sectionLayout.addView(image, itemLayoutParams);
                            }

                            String fileName = value.getDisplayName(context);

                            // A display name of "Tap to view" counts as having no name. The button
                            // appears only when there is a real name and a file id.
                            if (!"Tap to view".equals(fileName) && value.getFileId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        // The first tap clears the file id, marks the data dirty,
                                        // flips the selected flag (null becomes true), saves the
                                        // value and starts a file transfer. Later taps do nothing
                                        // because the id is already null.
                                        if (fieldValue.getFileId() != null) {

                                            fieldValue.setFileId(null);

                                            AppUtils.markDirty(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveFieldValue(fieldValue);

                                            startFileTransfer();

                                            // Only types 12 and 13 record the value in
                                            // pendingDownloads; the other file types save and
                                            // transfer without it.
                                            if (!pendingDownloads.containsKey(fieldValue.getId())) {
                                                pendingDownloads.put(fieldValue.getId(),
                                                        fieldValue);
                                            }

                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 22: {

                            // The play button appears only when the local file still exists on
                            // disk, not merely when a path is recorded.
                            if (!TextUtils.isEmpty(value.getFilePath()) && AppUtils.fileExists(value.getFilePath())) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);

                                String color = section.getBackgroundHex();

                                section.applyStyle(actionButton);

                                View divider = section.getDividerView();

                                if (color != null) {
                                    actionButton.setBackgroundColor(Color.parseColor("#"
                                            + color));

                                    divider.setBackgroundColor(Color.parseColor("#"
                                            + color));
                                }

                                actionButton.setText(context.getResources().getString(R.string.play_audio_form));

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "audioPlay",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        if (!TextUtils.isEmpty(fieldValue
                                                .getFilePath())) {

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);

                                            File file = new File(fieldValue
                                                    .getFilePath());
                                            Uri uri;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(context,
                                                        "in.dorsanex.effortplus.fileprovider", file);

                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            } else {
                                                uri = Uri.fromFile(file);
                                            }

                                            intent.setDataAndType(uri, fieldValue
                                                    .getMimeType());

                                            startActivity(intent);
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);
                            }

                            String fileName = value.getDisplayName(context);

                            if (!"Tap to view".equals(fileName) && value.getFileId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getFileId() != null) {

                                            fieldValue.setFileId(null);

                                            AppUtils.markDirty(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveFieldValue(fieldValue);

                                            startFileTransfer();

                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 27: {

                            if (!TextUtils.isEmpty(value.getFilePath()) && AppUtils.fileExists(value.getFilePath())) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);

                                String color = section.getBackgroundHex();

                                section.applyStyle(actionButton);

                                View divider = section.getDividerView();

                                if (color != null) {
                                    actionButton.setBackgroundColor(Color.parseColor("#"
                                            + color));

                                    divider.setBackgroundColor(Color.parseColor("#"
                                            + color));
                                }

                                actionButton.setText(context.getResources()
                                        .getString(R.string.play_video_form));

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "videoPlay",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        if (!TextUtils.isEmpty(fieldValue
                                                .getFilePath())) {

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);

                                            File file = new File(fieldValue
                                                    .getFilePath());
                                            Uri uri;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(context,
                                                        "in.dorsanex.effortplus.fileprovider", file);

                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            } else {
                                                uri = Uri.fromFile(file);
                                            }

                                            intent.setDataAndType(uri, fieldValue
                                                    .getMimeType());

                                            startActivity(intent);
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                            }

                            String fileName = value.getDisplayName(context);

                            if (!"Tap to view".equals(fileName) && value.getFileId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getFileId() != null) {

                                            fieldValue.setFileId(null);

                                            AppUtils.markDirty(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveFieldValue(fieldValue);

                                            startFileTransfer();
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 33: {

                            // The view button requires both a recorded path and an existing file.
                            if (!TextUtils.isEmpty(value.getFilePath())) {

                                if (AppUtils.fileExists(value.getFilePath())) {

                                    Button actionButton = new Button(context);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        actionButton.setAllCaps(true);
                                    }

                                    actionButton.setBackgroundResource(0);

                                    String color = section.getBackgroundHex();

                                    section.applyStyle(actionButton);

                                    View divider = section.getDividerView();

                                    if (color != null) {
                                        actionButton.setBackgroundColor(Color.parseColor("#"
                                                + color));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + color));
                                    }

                                    actionButton.setText(context.getResources()
                                            .getString(R.string.view));

                                    final FieldValue fieldValue = value;

                                    actionButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            if (!TextUtils.isEmpty(fieldValue
                                                    .getFilePath())) {

                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);

                                                File file = new File(fieldValue
                                                        .getFilePath());
                                                Uri uri;

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    uri = FileProvider
                                                            .getUriForFile(context,
                                                                    "in.dorsanex.effortplus.fileprovider",
                                                                    file);

                                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                } else {
                                                    uri = Uri.fromFile(file);
                                                }

                                                intent.setDataAndType(uri, fieldValue
                                                        .getMimeType());

                                                // startActivity throws ActivityNotFoundException
                                                // when no app handles the MIME type, so a resolver
                                                // check comes first and a toast is shown instead.
                                                if (intent
                                                        .resolveActivity(context
                                                                .getPackageManager()) != null) {
                                                    startActivity(intent);
                                                } else {
                                                    Toast.makeText(
                                                            context,
                                                            "Oops! No app found to view document.",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    });

                                    sectionLayout.addView(actionButton,
                                            itemLayoutParams);
                                }
                            }

                            String fileName = value.getDisplayName(context);

                            if (!"Tap to view".equals(fileName) && value.getFileId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getFileId() != null) {

                                            fieldValue.setFileId(null);

                                            AppUtils.markDirty(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveFieldValue(fieldValue);

                                            startFileTransfer();

                                        }

                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);
                            }

                            break;
                        }

                        default: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));

                            String backgroundHex = section.getBackgroundHex();

                            section.applyStyle(valueView);

                            View dividerView = section.getDividerView();

                            if (backgroundHex != null) {
                                valueView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));

                                dividerView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));
                            }

                            bindWorkLink(context, field, labelView, valueView);

                            // A type 19 value is parsed as a date and reformatted with the app's
                            // date format. An empty value shows "No Data" in grey.
                            if (field.getFieldType() == 19) {

                                if (TextUtils.isEmpty(valueLabel)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16);

                                } else {
                                    Date date = DateUtils2.parseDate(valueLabel);
                                    valueView.setText(AppUtils.getDateFormat(context.getApplicationContext())
                                            .format(date));
                                }

                            } else {
                                if (TextUtils.isEmpty(valueLabel)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16);

                                } else {
                                    valueView.setText(valueLabel);
                                }

                            }

                            if (backgroundHex != null) {
                                valueView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));

                                dividerView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                valueView.setTextIsSelectable(true);
                            }

                            sectionLayout.addView(valueView, itemLayoutParams);

                            // The separator is left out after the last field and in the
                            // updateInPlace pass.
                            if (ix < fields.size() - 1 && !updateInPlace) {

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                    }

                }

            }

            // addView throws IllegalStateException for a child that already has a parent, so any
            // earlier parent is detached first.
            if (sectionLayout.getParent() != null) {
                ((ViewGroup) sectionLayout.getParent())
                        .removeView(sectionLayout);
            }

            LinearLayout.LayoutParams viewLayoutParams = createViewLayoutParamsTopMargin();

            // The updateInPlace pass uses layout params with a top margin; otherwise the shared
            // itemLayoutParams are used.
            if (updateInPlace) {
                if (parent != null) {
                    parent.addView(sectionLayout, viewLayoutParams);
                }
            } else {
                if (parent != null) {
                    parent.addView(sectionLayout, itemLayoutParams);
                }
            }

            // The section keeps a reference to the layout just built.
            section.attachContainer(sectionLayout);

            // When the first field is expanded, every row view is hidden. Otherwise only fields
            // with a value show their row.
            if (editMode && fields != null && fields.size() > 0) {

                for (int ix = 0; ix < fields.size(); ix++) {

                    if (fields.get(0).isExpanded()) {

                        if (fields.get(ix).getRowView() != null) {
                            fields.get(ix).getRowView().setVisibility(View.GONE);
                        }

                    } else {

                        if (fields.get(ix).hasValue()) {

                            if (fields.get(ix).getRowView() != null) {
                                fields.get(ix).getRowView().setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (fields.get(ix).getRowView() != null) {
                                fields.get(ix).getRowView().setVisibility(View.GONE);
                            }

                        }
                    }
                }
            }

            // Values are gathered again from the rebuilt controls. Focus is then restored to
            // activeField when it has a default value and is not prefillable.
            if (editMode) {

                collectValues();

                if (rootView2 != null) {
                    if (activeField != null && activeField.getDefaultValue() != null && !isPrefillable(activeField)) {
                        onFieldFocused(rootView2, activeField);
                    }
                }
            }
        }
    }

}
