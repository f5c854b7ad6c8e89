package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.GroupStore;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionEntry;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormFragment extends Fragment implements
        View.OnFocusChangeListener,
        JobActions,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        androidx.core.app.a_2.c_2 {

    private TerritoryRepository fieldStyle;
    private EntityLookup categoryStore;
    private CatalogLookup entityLookup;
    private EnumLookup enumLookup;
    CustomerRepository apiStore;
    private InventoryStore inventoryStore;
    private FormRepository recordStore;
    Context context;
    Context appContext;
    private ProjectStore formValidator;
    private GroupStore groupStore;
    private PreferenceStore settings;
    private ArrayList<FormField> collapsedItems;
    private ArrayList<FormField> expandedItems;
    private CustomEntityDao customEntityDao;
    private RefreshThread downloadTask;
    DateTimeFormatter calculationEngine;
    private long formId;
    private Long lastId;
    private AttachmentStore6 attachmentStore3;
    private AccessChecker accessChecker;

    /**
     * Reacts only to the "download" action (matched without regard to case), and only while the
     * form is in edit mode. Broadcasts arriving in view mode are ignored.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download") && editMode) {
                if (intent.hasExtra("localId")) {
                    // The default of 0 is never used, because the hasExtra check above guarantees
                    // the extra is present.
                    Long localId = intent.getLongExtra("localId", 0);
                    FieldValue fieldValue = pendingDownloads.get(localId);
                    // A finished download that this form is not tracking in pendingDownloads is
                    // ignored, so other forms' transfers leave this one untouched.
                    if (fieldValue == null)
                        return;

                    // Copies the stored path and link onto the in-memory value the form already
                    // holds, then redraws so the view button changes from "download" to "view".
                    FieldValue downloadedFieldValue = attachmentStore3.getById(localId);
                    fieldValue.setFilePath(downloadedFieldValue.getFilePath());
                    fieldValue.setRemoteLink(downloadedFieldValue.getRemoteLink());
                    refreshForm(true, false,RefreshSource.FromNormal);
                }
            }
        }
    }

    private boolean editMode;

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Sorts fields by ascending id. The comparison is explicit rather than a subtraction, so the
     * long ids never need narrowing to an int result.
     */
    class ByIdComparator implements Comparator<FormField> {
        @Override
        public int compare(FormField lhs, FormField rhs) {
            long lhsId = lhs.getId();
            long rhsId = rhs.getId();
            if (lhsId > rhsId) {
                return 1;
            } else if (lhsId < rhsId) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void updateSectionLayout(FormField field,
                             boolean expandAll,
                             boolean collapseAll,
                             RefreshSource source,
                             boolean fromRule,
                             LinearLayout layout) {
        // A field with no section layout has nothing to render, so the method returns before
        // touching any views.
        LinearLayout sectionLayout = (LinearLayout) field.getSectionLayout();
        if (sectionLayout == null)
            return;
        if (field == null)
            return;
        List<FormField> subItems = (List<FormField>) field.getSectionMap().get(field.getSectionKey());

        if (field != null) {
            // The starting value comes from the first rule's type. An OR chain starts false (0)
            // and an AND chain starts true (1), so each rule then folds into the right identity
            // value. If every rule is skipped, the seed is the result. For example, with a first
            // rule of type 0 whose target is missing, ruleFlag stays 0 and the section is shown.
            int ruleFlag = 1;
            List<FieldRule> rules = null;
            if (field.hasRules()) {
                rules = field.getRules();
            }
            if (field.hasRules() && rules != null && !rules.isEmpty()) {
                if (rules.get(0).getRuleType() == 0) {

                    ruleFlag = 0;

                } else {

                    ruleFlag = 1;
                }
                // Rule type 0 joins its result by OR, any other type by AND
                for (FieldRule fieldRule : rules) {
                    FormField referencedField = findFieldByKey(fieldRule.getTargetKey());
                    // A rule whose target field cannot be found does not take part in the result.
                    if (referencedField == null)
                        continue;
                    // A negated rule is skipped while its target is still empty, so an unanswered
                    // field cannot satisfy "is not".
                    if (fieldRule.isNegated() && !referencedField.isFilled())
                        continue;
                    boolean flag = AppUtils.matchesRule(referencedField, fieldRule);

                    if (fieldRule.getRuleType() == 0) {
                        if (ruleFlag != 0 || flag)
                            ruleFlag = 1;
                        else
                            ruleFlag = 0;
                    } else {

                        if (ruleFlag == 0 || !flag)
                            ruleFlag = 0;
                        else
                            ruleFlag = 1;
                    }

                }
                // The first rule's outcome applies only when the combined condition holds.
                // Otherwise the outcome stays 0 and the section is shown.
                int returnValue = 0;
                if (ruleFlag != 0) {
                    returnValue = rules.get(0).getOutcome();
                }
                if(rules != null && rules.size() > 0 && rules.get(0).getOutcome() != null){
                    rules.get(0).getOutcome().intValue();
                }
                // Outcome 1 hides the section and clears the values of its fields
                if (returnValue == 1) {
                    for (int pos = 0; pos < subItems.size(); pos++) {
                        FormField subField = subItems.get(pos);
                        subField.setLinkedId(null);
                        subField.setFormattedValue(null);
                        FieldValue fieldValue = subField.getFieldValue();
                        if (fieldValue != null) {
                            fieldValue.setRemoteLink(null);
                            fieldValue.setFilePath(null);
                            fieldValue.setThumbnailPath(null);
                            fieldValue.setMimeType(null);
                        }
                        subField.setExpanded(false);
                        subItems.get(pos).setExpanded(false);
                    }

                    sectionLayout.setVisibility(View.GONE);
                    return;
                } else {

                    // Any outcome other than 1 makes the section visible and marks the section and
                    // all of its sub-items expanded before they are rebuilt below.
                    sectionLayout.setVisibility(View.VISIBLE);
                    field.setExpanded(true);
                    for (int pos = 0; pos < subItems.size(); pos++) {
                        subItems.get(pos).setExpanded(true);
                        subItems.get(pos).setExpanded(true);
                    }
                }
            }
        }
        final ImageButton expandAllButton = (ImageButton) sectionLayout.findViewById(R.id.expand_all_button);
        final ImageButton collapseAllButton = (ImageButton) sectionLayout.findViewById(R.id.collapse_all_button);
        LinearLayout embeddedLayout = (LinearLayout) sectionLayout.findViewById(R.id.sections_embedded_layout);

        if (subItems != null && subItems.size() > 1) {
            boolean isAllExpanded = true;
            for (FormField subField : subItems) {
                if (!subField.isExpanded()) {
                    isAllExpanded = false;
                }
            }
        }
        // Old child views are removed before the label and section are rebuilt, so repeated
        // refreshes do not stack duplicate rows.
        embeddedLayout.removeAllViews();
        buildLabelView(context, field, layout, false, editMode);
        renderSection(field,null,expandAll,collapseAll,source,false,false);
    }

    /**
     * Builds a horizontal row holding the label and a help icon, appends it to the layout, and
     * returns the label. The label is also stored on the field. An asterisk is added only when
     * addMandatoryText is set, the field is required and it is not optional. A null isOptional
     * counts as not optional.
     */
    public TextView createLabelView(final Context context, final FormField field, LinearLayout layout, boolean addMandatoryText) {
        LinearLayout.LayoutParams labelLayoutParams = null;
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        labelLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(linearLayoutparams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(linearLayout);
        final TextView label = new TextView(context);
        ImageView infoTextView = new ImageView(context);
        infoTextView.setImageResource(R.drawable.show_help_text_icon);
        LinearLayout.LayoutParams layoutParamsa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setTextAppearance(context, android.R.style.TextAppearance_Small);
        boolean optional = field.isOptional() == null ? false : field.isOptional();
        field.setLabelView(label);
        if (editMode) {
            label.setText(Html.fromHtml("<b>" + field.getLabel() + ((addMandatoryText && field.isRequired() && !optional) ? "*" : "") + "</b>"));
            label.setTextColor(field.getTextColor());
        } else {
            label.setText(field.getLabel() + ((addMandatoryText && field.isRequired() && !optional) ? "*" : ""));
            label.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
        }
        label.setId(R.id.label_for_view);
        linearLayout.addView(label, labelLayoutParams);

        linearLayout.addView(infoTextView, layoutParamsa);
        String enterdtext = null;

        FileAnswerDb answerManager = FileAnswerDb.forContext(context);

        String label1 = answerManager.getAnswerLabel(field.getFieldKey());

        // File-type hints are shown only in edit mode, for field types 22, 27, 12 and 33.
        if (editMode) {

            if (field.getFieldType() == 22) {

                enterdtext = "Allowed file types (mp3, ogg, wav, m4a)";
            }
            if (field.getFieldType() == 27) {

                String extensionsDisplay, sizeLimitDisplay;
                // The video size limit comes from settings with a default of 20, giving for
                // example "20MB".
                sizeLimitDisplay = settings.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                extensionsDisplay = "(mp4, ogv, webm)";
                enterdtext = "Allowed file types " + extensionsDisplay + " Maxsize: " + sizeLimitDisplay;
            }
            if (field.getFieldType() == 12) {
                enterdtext = "Allowed file types (jpg, jpeg, png, gif, svg)";

            }
            if (field.getFieldType() == 33) {
                enterdtext = "Allowed file types(xls, doc, docx, xlsx, ods, pdf"
                        + ", ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
            }
        }
        // When both a stored answer label and a file-type hint exist, the label comes first and
        // the hint follows on a new line.
        if (enterdtext != null) {
            if (label1 != null) {
                enterdtext = answerManager.getAnswerLabel(field.getFieldKey()) + "\n" + enterdtext;
            }
        } else {
            if (answerManager.getAnswerLabel(field.getFieldKey()) != null) {
                enterdtext = answerManager.getAnswerLabel(field.getFieldKey());

            }
        }
        // The help icon is hidden when there is no text or only whitespace, so it never opens an
        // empty dialog.
        if (TextUtils.isEmpty(enterdtext) || enterdtext.trim().isEmpty())
            infoTextView.setVisibility(View.GONE);
        else
            infoTextView.setVisibility(View.VISIBLE);

        // A final copy is needed so the anonymous click listener can capture the text.
        final String labelText = enterdtext;
        infoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Info").setMessage(labelText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }

                        }).create();
                // The dialog closes only through its button or the back key, not by touching
                // outside it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        return label;
    }

    /**
     * Refreshes a record-pick button. A stored value that is not among the values the lookup
     * allows is cleared from the field and from the button text, so the button falls back to its
     * prompt.
     */
    void updatePickButton(FormField field, int level, String value) {
        Button button = (Button) field.getItemView();

        String joinedItems = null;
        List<String> splitItems = null;
        ArrayList<FilterCriteria> filter = new ArrayList();
        filter = resolveLookupValues(field, 1, null);
        joinedItems = recordStore.joinValues(filter, null);
        splitItems = recordStore.splitValues(joinedItems);
        if (filter != null) {
            if (splitItems == null || splitItems.size() > 1 || splitItems.size() < 1) {
                if (AppUtils.indexOfValue(splitItems, field.getStringValue()) == -1) {
                    field.setLinkedId(null);
                    field.setFormattedValue(null);
                    value = "";
                }
            } else if (splitItems != null && splitItems.size() == 1) {
                if (AppUtils.indexOfValue(splitItems, field.getStringValue()) == -1) {
                    field.setLinkedId(null);
                    field.setFormattedValue(null);
                    value = "";
                }
            }
        }

        if (TextUtils.isEmpty(value)) {

            // The prompt uses the configured singular label in lower case. With the default this
            // reads "Pick a form".
            button.setText("Pick a " + settings.getString("label_form_singular", "Form").toLowerCase());
        } else {

            button.setText(value);
        }
        // The button is disabled when the field is not editable (0), the access level is 2,
        // creation is allowed (1) or access is denied (0). A null flag places no restriction.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || level == 2 ||
                (field.getAllowCreate() != null && field.getAllowCreate() == 1) ||
                (field.getAllowAccess() != null && field.getAllowAccess() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * A field with a non-zero group id joins expandedItems, which is re-sorted by id after every
     * add. It joins collapsedItems only when lastId has no child groups, so one field can end up
     * in both lists.
     */
    public void addSection(FormField field, SectionEntry entity) {
        Long parentId = groupStore.getGroupId(entity.getSectionId(), lastId);

        field.setPosition(entity.getPosition());
        if (parentId != 0) {
            field.setParentId(parentId);

            expandedItems.add(field);
            Collections.sort(expandedItems, new ByIdComparator());
        }
        if (!groupStore.hasChildren(lastId)) {
            collapsedItems.add(field);
        }
    }

    /**
     * Turns a field's stored value into display text by field type. Any RuntimeException, such as
     * a NumberFormatException on an id, yields an empty string. Types without a branch fall back
     * to the raw value.
     */
    public String formatValue(FormField field) {
        try {
            if ((field.getFieldType() == 7) && !TextUtils.isEmpty(field.getStringValue())) {
                return apiStore.getCustomerName(Long.parseLong(field.getStringValue()));
            } else if ((field.getFieldType() == 32) && !TextUtils.isEmpty(field.getStringValue())) {
                return customEntityDao.getEntityName(Long.parseLong(field.getStringValue()));

            } else if (field.getFieldType() == 15 && !TextUtils.isEmpty(field.getStringValue())) {
                return calculationEngine.formatDate(Long.parseLong(field.getStringValue())) ;
            } else if (field.getFieldType() == 25
                    && !TextUtils.isEmpty(field.getStringValue())) {
                return recordStore.getRecordName(Long.parseLong(field.getStringValue()));
            } else if (field.getFieldType() == 14
                    && !TextUtils.isEmpty(field.getStringValue())) {
                return categoryStore.getNameById(Long.parseLong(field.getStringValue()));
            } else if (field.getFieldType() == 17) {
                // The value is a comma-separated list of category ids. For example, "3, 5" becomes
                // the two names joined by ", ". An empty value returns null.
                String categoryValue = field.getStringValue();
                String choicesString = null;
                if (!TextUtils.isEmpty(categoryValue)) {
                    String[] categoryChoices = categoryValue.split(",");

                    ArrayList<String> choices = new ArrayList<String>();
                    for (int index = 0; index < categoryChoices.length; index++) {
                        categoryChoices[index] = categoryChoices[index].trim();
                        String category = categoryStore.getNameById(Long.parseLong(categoryChoices[index]));
                        choices.add(category);
                    }
                    choicesString = TextUtils.join(", ", choices);
                }
                return choicesString;
            } else if (field.getFieldType() == 28) {
                return field.getRawValue();
            } else if (field.getFieldType() == 12
                    || field.getFieldType() == 13) {
                // Types 12 and 13 prefer the string value and fall back to the raw value.
                if (!TextUtils.isEmpty(field.getStringValue())) {
                    return field.getStringValue();
                } else {
                    return field.getRawValue();
                }
            } else if (!TextUtils.isEmpty(field.getRawValue())) {
                if (field.getFieldType() == 3) {
                    return AppUtils.getDateFormat(context)
                            .format(AppUtils.parseDate(field.getRawValue()));
                } else if (field.getFieldType() == 4) {
                    boolean value = Boolean.parseBoolean(field.getRawValue());
                    return value ? "Yes" : "No";
                }
                else if (field.getFieldType() == 5) {
                    long entityId = Long.parseLong(field.getRawValue());
                    return entityLookup.getCatalogName(entityId);
                } else if (field.getFieldType() == 6) {
                    String[] entityChoices = field.getRawValue()
                            .split(",");

                    ArrayList<String> choices = new ArrayList<String>();
                    String choicesString = "";
                    for (int index = 0; index < entityChoices.length; index++) {
                        entityChoices[index] = entityChoices[index].trim();
                        String entity = entityLookup.getCatalogName(Long
                                .parseLong(entityChoices[index]));
                        choices.add(entity);
                    }
                    choicesString = TextUtils.join(", ", choices);
                    return choicesString;
                } else if (field.getFieldType() == 11) {
                    // The raw time is read at fixed positions: characters 0–1 are the hour and 3–4
                    // are the minute. For example, "09:30" gives 9 and 30. A shorter string throws
                    // and returns "".
                    String timeString = field.getRawValue();
                    int hour = Integer.parseInt(timeString.substring(0, 2));
                    int minute = Integer
                            .parseInt(timeString.substring(3, 5));
                    return AppUtils.getTimeFormat(context).format(
                            AppUtils.buildTime(hour, minute));
                } else if (field.getFieldType() == 16) {
                    // A prefixed decimal is built only when a stored answer exists for this key.
                    // Otherwise this branch falls through and the raw value is returned.
                    int fieldLength = field.getMaxLength();
                    String formattedValue = AppUtils.buildDisplayText(field, fieldLength, field.getRawValue());

                    FileAnswerDb fileAnswerDb = new FileAnswerDb(appContext);
                    boolean hasPrefix = fileAnswerDb.hasAnswer(field.getFieldKey());
                    boolean numberOrDecimal = (field.getFieldType() == 16);
                    if (numberOrDecimal & hasPrefix) {
                        String prefix = fileAnswerDb.getAnswerPrefix(field.getFieldKey());
                        // Records the plain formatted value on the field as a side effect before
                        // the prefixed text is returned.
                        field.setFormattedValue(formattedValue);
                        Double valueDecimal = null;
                        try {
                            valueDecimal = Double.parseDouble(field.getRawValue());
                        } catch (NumberFormatException ex) {
                        }
                        // A raw value that does not parse as a number gives an empty string rather
                        // than the raw text.
                        if (valueDecimal != null) {
                            Double absDecimal = Math.abs(valueDecimal);
                            String decimalString = Double.toString(absDecimal);
                            int decimalIndex = decimalString.indexOf('.');
                            String fractionalPart = decimalString.substring(decimalIndex + 1);
                            // The digit count is taken from Double.toString of the absolute value.
                            // For example, 2.5 gives a fraction of "5", so digits is 1.
                            int digits = fractionalPart.length();

                            NumberFormat nf2 = NumberFormat.getInstance();
                            String number = nf2.format(valueDecimal);
                            String padding = "";
                            if (number.contains(".")) {
                                // Pad the fraction up to the field's configured number of digits
                                int padRequired = fieldLength - digits;
                                if (padRequired > 0) {
                                    padding = fileAnswerDb.getDecimalPadding(padRequired);
                                }
                            } else {
                                // When the formatted number has no point, such as 4.0 shown as
                                // "4", a point is added along with the full fieldLength of
                                // padding.
                                padding = "." + fileAnswerDb.getDecimalPadding(fieldLength);
                            }
                            return prefix + number + padding;
                        } else {
                            return "";
                        }
                    }
                } else if (field.getFieldType() == 24) {
                    return enumLookup.getEnumLabel(Integer.parseInt(field.getRawValue()));
                } else if (field.getFieldType() == 30) {
                    String userValue = field.getStringValue();
                    String namesString = null;
                    if (!TextUtils.isEmpty(userValue)) {
                        // User ids are comma-separated and each is resolved through the customer
                        // name lookup.
                        String[] userNames = userValue.split(",");

                        ArrayList<String> names = new ArrayList<String>();
                        for (int index = 0; index < userNames.length; index++) {
                            userNames[index] = userNames[index].trim();
                            String entity = apiStore.getCustomerName(Long
                                    .parseLong(userNames[index]));

                            names.add(entity);
                        }
                        namesString = TextUtils.join(", ", names);
                    }
                    return namesString;
                } else if (field.getFieldType() == 31) {
                    return fieldStyle.getTerritoryName(Long.parseLong(field.getRawValue()));
                }
            }
        } catch (RuntimeException ex) {
            return "";
        }
        return field.getRawValue();
    }

    /**
     * Sets up the view, delete, capture and pick controls for a file field. View and delete are
     * shown only when there is a local path or a remote URL.
     */
    void updateButtons(FormField field, int level) {
        LinearLayout parentLayout = (LinearLayout) field.getItemView();
        FieldValue fieldValue = field.getFieldValue();

        LinearLayout controlsLayout = (LinearLayout) parentLayout
                .findViewById(R.id.edit_controls_layout);

        Button viewButton = (Button) parentLayout.findViewById(R.id.view_button);
        Button deleteButton = (Button) parentLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button) parentLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) parentLayout.findViewById(R.id.pick_button);

        viewButton.setEnabled(true);
        if (fieldValue != null
                && (!TextUtils.isEmpty(fieldValue.getFilePath()) || fieldValue.getRemoteUrl() != null)) {
            controlsLayout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(fieldValue.getFilePath())) {
                // A recorded path whose file no longer exists is cleared on the value itself, so
                // the button offers a download instead of a broken view.
                if (new File(fieldValue.getFilePath()).exists()) {
                    viewButton.setText(context.getResources().getString(
                            R.string.view_image_or_signature_form));
                } else {
                    fieldValue.setFilePath(null);
                    viewButton.setText(context.getResources().getString(
                            R.string.download_image));
                }
            } else if (TextUtils.isEmpty(fieldValue.getFilePath()) && fieldValue.getRemoteUrl() != null) {
                viewButton.setText(context.getResources().getString(
                        R.string.download_image));
                // While a download is in progress, the "downloading" label replaces "download".
                if (fieldValue.isDownloading() != null && fieldValue.isDownloading()) {
                    viewButton.setText(context.getResources().getString(
                            R.string.downloading_image));
                }
            }

            if ((field.getEditable() != null && field.getEditable() == 0)
                    || isProtectedItem(field)
                    || level == 2) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            controlsLayout.setVisibility(View.VISIBLE);

        } else {
            controlsLayout.setVisibility(View.GONE);
        }

        // Capture and pick are disabled for non-editable fields, protected items and level 2,
        // regardless of the pick mode below.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || isProtectedItem(field)
                || level == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // Pick mode 1 forces the pick button on and 0 forces it off. A null pick mode defers
            // to the "pickFromGallary" setting, which defaults to true.
            if ((field.getPickMode() != null) && (field.getPickMode() == 1)) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if ((field.getPickMode() != null) && (field.getPickMode() == 0)) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if ((!settings.getBoolean("pickFromGallary", true))) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }

        }
        viewButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());
    }

    @Override
    public Long insertRecord(DbSession session, boolean form,boolean init) {
        return saveFormForCurrentUser(form,init);
    }

    /**
     * Starts a transfer only when storage permission, the other permission and the store's own
     * check all pass. The return value reports whether a transfer was started.
     */
    public boolean startFileTransfer() {
        boolean networkAvailable = AppUtils.isNetworkAvailable(appContext);
        boolean uploadAvailable = AppUtils.hasStoragePermission(appContext)
                && AppUtils.hasPermission(appContext, false)
                && attachmentStore3.canStartTransfer(appContext, formId,
                networkAvailable);

        if (uploadAvailable) {
            // Any earlier thread is interrupted before its reference is replaced, so only one
            // RefreshThread is held at a time. Failures to interrupt are logged, not thrown.
            if (downloadTask != null) {
                try {
                    downloadTask.interrupt();
                } catch (SecurityException ex) {
                    EffortApplication.logToDbIfEnabled("FormFragment",
                            downloadTask.getId()
                                    + " security exception");
                } catch (Exception ex) {
                    EffortApplication.logToDbIfEnabled("FormFragment",
                            downloadTask.getId()
                                    + " exception");
                }

            }
            downloadTask = new RefreshThread();
            downloadTask.start();
            // The background service is started only if it is not already running, so repeated
            // calls do not start it twice.
            if (!AppUtils.isServiceRunning(appContext, "BackgroundFileTransferService")) {
                Intent fileServiceIntent = new Intent(appContext,
                        BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(appContext, fileServiceIntent);
            }
            return true;
        } else {
            return false;
        }
    }

    public void renderAllItems(LinearLayout layout) {
        loadRecords();
        // Only the entries in collapsedItems are rendered here, each with its formatted display
        // value.
        for (FormField field : collapsedItems) {
            addFormField(field, layout, null, formatValue(field));
        }
    }

    void updateLocationField(FormField field, int accessLevel,
                             String value, boolean clearEntry) {

        LinearLayout parent = (LinearLayout) field.getItemView();

        EditText editText = (EditText) parent
                .findViewById(R.id.pick_location_edittext);
        editText.setText(value);

        // When clearEntry is set, only the text is replaced. The hint and enabled state are left
        // as they were.
        if (!clearEntry) {
            TextInputLayout inputLayout = (TextInputLayout) field
                    .getInputLayout();
            boolean optional = field.isOptional() == null ? false : field.isOptional();
            if (editMode) {

                String optionalTag = null;
                optionalTag = AppUtils.getFieldHint(field);
                if (!TextUtils.isEmpty(optionalTag)) {
                    optionalTag = "(" + optionalTag + ")";
                }
                inputLayout.setHint(
                        Html.fromHtml("<b>" + field.getLabel()
                                + ((editMode && field.isRequired() && !optional) ? "*" : "") + "</b>"));
            } else {
                inputLayout.setHint(field.getLabel()
                        + ((editMode && field.isRequired() && !optional) ? "*" : ""));
            }

            Button button = (Button) parent
                    .findViewById(R.id.pick_location_button);

            // Both the text and the button are disabled for optional, non-editable, access level
            // 2, protected or access-denied fields. Disabled buttons are drawn grey.
            if (optional
                    || (field.getEditable() != null && field.getEditable() == 0)
                    || accessLevel == 2
                    || isProtectedItem(field)
                    || (field.getAllowAccess() != null && field.getAllowAccess() == 0)) {
                editText.setEnabled(false);
                button.setEnabled(false);
                button.setTextColor(context.getResources().getColor(R.color.grey));

            } else {
                editText.setEnabled(true);
                button.setEnabled(true);
                button.setTextColor(field.getTextColor());
                editText.setTextColor(field.getTextColor());
            }
            // A locked field keeps its text box disabled even when the pick button stays enabled.
            if (field.getLocked() == 1) {
                editText.setEnabled(false);
            }
        }

    }

    private boolean isRefreshing;
}
