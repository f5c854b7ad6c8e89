package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.data.PickListDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.expression.FormExpressionVisitor;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Fragment that binds form fields to their views, resolves criteria values from other fields,
 * validates and saves. Across the binders shown here, mode 2 always disables the field's controls.
 */
public class FormFragment extends Fragment implements
        View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        androidx.core.app.a_2.c_2 {

    private long entityId;
    Context context;
    Context appContext;
    LinearLayout.LayoutParams itemLayoutParams;
    private CatalogLookup entityLookup;
    private boolean initialized;
    private ConfigStore configStore;
    private ActionRecordRepository dataRepo;
    private WorkRepository customerStore;
    private FormFilterDao accountStore;
    EntityLookup categoryStore;
    private AttachmentStore3 linkStore;
    /**
     * Both counters only grow while spinners are bound; columnCounter grows only for mode 1.
     */
    int expandCount = 0;
    int columnCounter = 0;
    private FormRepository recordStore;
    private PickListDao pickListStore;
    private PreferenceStore settings;
    private ArrayList<FormField> currentFields;
    private String mediaPath;
    private ActionSpecDao formFieldRepo;
    CustomerRepository apiStore;
    private CustomEntityDao customEntityDao;
    private TerritoryRepository fieldStyle;
    private Button actionButton;
    
    private boolean isRefreshing;

    FormField selectedItem;

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Renders a field whose value is a list of ids, one row per id, with a label and an " X "
     * control that removes that id. Every id must parse as a long, or Long.parseLong throws.
     */
    void showValueList(
            final FormField field,
            final int mode,
            String fieldKey,
            int maxValues,
            int displayMode) {

        LinearLayout container = (LinearLayout) field.getView();
        if (container != null) {
            container.removeAllViews();
        }

        String delimitedValue = field.getValue();

        // The literal text "null", in any case, is treated the same as an empty value, so no rows
        // are drawn.
        if (!TextUtils.isEmpty(delimitedValue) &&
                !delimitedValue.equalsIgnoreCase("null")) {

            // Every bracket is stripped, wherever it appears, before splitting. For example "[5,
            // 7]" becomes "5, 7" and then ["5", " 7"].
            String[] items = delimitedValue
                    .replace("[", "")
                    .replace("]", "")
                    .trim()
                    .split(",");

            if (items != null && items.length > 0) {

                for (int i = 0; i < items.length; i++) {

                    String key = items[i].trim();
                    // The trimmed id is written back so that the tag set below holds the id
                    // without spaces.
                    items[i] = key;

                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    // A zero width with weight 1 makes the label take the rest of the row, which
                    // pushes the X control to the right end.
                    LinearLayout.LayoutParams temp =
                            new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1.0f
                            );
                    temp.leftMargin = 0;
                    temp.rightMargin = 0;
                    temp.topMargin = 0;
                    temp.bottomMargin = 0;

                    TextView textView = new TextView(context);
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    textView.setPadding(0, 10, 0, 5);
                    textView.setText(
                            entityLookup.getLabel(Long.parseLong(items[i]))
                    );

                    row.addView(textView, temp);

                    LinearLayout.LayoutParams separator =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    separator.leftMargin = 6;
                    separator.rightMargin = 0;
                    separator.topMargin = 0;
                    separator.bottomMargin = 0;

                    TextView symbol = new TextView(context);
                    symbol.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    symbol.setPadding(0, 10, 0, 5);
                    symbol.setText(" X ");

                    // The id travels on the view's tag, and the click handler reads it back from
                    // there.
                    symbol.setTag(R.id.delete_list_item, items[i]);

                    symbol.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String removeId = (String) v.getTag(R.id.delete_list_item);
                            String existing = field.getValue();

                            if (!TextUtils.isEmpty(existing) && !TextUtils.isEmpty(removeId)) {
                                String[] arr = existing.split(",");
                                String updated = AppUtils.removeValue(arr, removeId);
                                field.setValue(updated);
                            }

                            // After the id is removed, the whole form is reloaded so that this
                            // list is rebuilt from the new value.
                            selectedItem = field;
                            FormFragment.this.reloadForm(RefreshSource.FromNormal);
                        }
                    });

                    // The rows ignore disableAll; only the pick button below honours it.
                    boolean disabled =
                            (field.getEditable() != null && field.getEditable().intValue() == 0) ||
                                    (field.getReadOnly() != null && field.getReadOnly().intValue() == 1) ||
                                    (mode == 2);

                    if (disabled) {
                        textView.setEnabled(false);
                        symbol.setEnabled(false);
                    } else {
                        textView.setEnabled(true);
                        symbol.setEnabled(true);
                    }

                    row.addView(symbol, separator);
                    container.addView(row, itemLayoutParams);

                    AppUtils.adjustLayout(context, container);
                }

                // The grey background is applied only when the value was non-empty.
                container.setBackgroundColor(
                        context.getResources().getColor(R.color.light_grey)
                );
            }
        }

        // A null disableAll counts as false.
        boolean globalDisable = field.getDisableAll() == null
                ? false
                : field.getDisableAll();

        Button pickButton = (Button) field.getPickButton();

        boolean disable =
                globalDisable ||
                        (field.getEditable() != null && field.getEditable().intValue() == 0) ||
                        mode == 2 ||
                        (field.getReadOnly() != null && field.getReadOnly().intValue() == 1);

        if (disable) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }

        pickButton.setTextColor(field.getTextColor());
    }

    /**
     * Fills each customer criterion for this form spec and field type with the current value of
     * the form field named by its key. collectValues() runs first so that values typed on screen
     * are used. For a key that matches no field the value becomes null, except for the special key
     * handled below.
     */
    protected List<CustomerCriteria> resolveDisplayValues(
            FormField form,
            int fieldType) {

        collectValues();

        List<CustomerCriteria> criteria =
                linkStore.getCustomerCriteria(
                        entityId,
                        form.getSpecId(),
                        fieldType
                );

        if (criteria != null) {

            for (CustomerCriteria criterion : criteria) {

                String mapped = null;

                if (!TextUtils.isEmpty(criterion.getFieldKey())) {

                    FormField mappedField =
                            findFieldByKey(criterion.getFieldKey());

                    if (mappedField == null) {

                        // key "-15" stands for the employee id
                        if (!TextUtils.isEmpty(criterion.getFieldKey())
                                && criterion.getFieldKey()
                                .equalsIgnoreCase("-15")) {

                            mapped = settings.getString("employeeId");
                        }

                    } else {

                        int type =
                                mappedField.getType();

                        switch (type) {

                            case 3:
                            case 4:
                            case 11:

                                mapped =
                                        mappedField.getDisplayValue();
                                break;

                            case 7:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    // This local entityId shadows the field of the same name. The
                                    // field was already used in the criteria query above, so the
                                    // query is not affected.
                                    long entityId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    // Concatenating with "" turns a null name into the
                                    // four-character text "null", not a null value.
                                    mapped = "" +
                                            apiStore
                                                    .getCustomerName(entityId);
                                }
                                break;

                            case 15:
                            case 30:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    long categoryId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    mapped = "" +
                                            categoryStore
                                                    .getEntityName(categoryId);
                                }
                                break;

                            case 32:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    long customEntityId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    mapped = "" +
                                            customEntityDao
                                                    .getCustomEntityName(customEntityId);
                                }
                                break;

                            case 14:
                            case 17:

                                // The attribute and the two spec lookups all use the criterion's
                                // own ids. Both of the first two branches require the attribute
                                // type to be 14. The target spec's type then picks the branch: 14
                                // means a single id, 17 means a comma-separated list of ids.
                                Attribute attributeDef =
                                        AttributeDao
                                                .getInstance(appContext)
                                                .getAttribute(
                                                        criterion
                                                                .getAttributeId());

                                FieldSpec activityRecord =
                                        ActionRecordRepository
                                                .getInstance(appContext)
                                                .findSpec(
                                                        criterion
                                                                .getTargetSpecId());

                                FieldSpec alertRecord =
                                        AlertStore
                                                .getInstance(appContext)
                                                .findSpec(
                                                        criterion
                                                                .getTargetSpecId());

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        attributeDef
                                                .getType() == 14
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType()
                                                                == 14)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType()
                                                                        == 14)
                                        )
                                ) {

                                    mapped =
                                            "" +
                                                    entityLookup
                                                            .getName(
                                                                    Long.parseLong(
                                                                            mappedField
                                                                                    .getValue()));
                                }

                                else if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        attributeDef
                                                .getType() == 14
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType()
                                                                == 17)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType()
                                                                        == 17)
                                        )
                                ) {

                                    // Each id is trimmed before parsing, so "3, 9" works. The
                                    // names are joined with a bare comma, e.g. names A and B give
                                    // "A,B".
                                    String[] ids =
                                            mappedField
                                                    .getValue()
                                                    .split(",");

                                    List<String> names =
                                            new ArrayList<>();

                                    for (int i = 0;
                                         i < ids.length;
                                         i++) {

                                        names.add(
                                                ""
                                                        + entityLookup
                                                        .getName(
                                                                Long.valueOf(
                                                                        Long
                                                                                .parseLong(
                                                                                        ids[i]
                                                                                                .trim())))
                                        );
                                    }

                                    // This loop gives the same result as TextUtils.join(",",
                                    // names): a separator between items and none at the end.
                                    StringBuilder builder =
                                            new StringBuilder();

                                    for (int i = 0;
                                         i < names.size();
                                         i++) {

                                        builder.append(
                                                names.get(i));

                                        if (i !=
                                                names.size() - 1) {

                                            builder.append(",");
                                        }
                                    }

                                    mapped =
                                            builder
                                                    .toString();
                                }

                                else {

                                    mapped =
                                            formatValue(
                                                    mappedField);
                                }

                                break;

                            default:

                                mapped =
                                        formatValue(
                                                mappedField);
                                break;
                        }
                    }

                    // The value is set even when it is null, so it replaces whatever the criterion
                    // carried from the store. Criteria with an empty key are skipped and keep
                    // their stored value.
                    criterion.setValue(mapped);
                }
            }
        }

        return criteria;
    }

    /**
     * Updates the buttons of a media field. The edit controls are hidden when there is neither a
     * local path nor a remote id. This method can change the value itself: a local path whose file
     * is gone is cleared, and the view button then offers a download instead.
     */
    void updateImageButtons(final FormField field, int mode) {
        final LinearLayout linearLayout = (LinearLayout)field.getView();
        FieldValue value = field.getMediaValue();
        LinearLayout editControls = (LinearLayout) linearLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton = (Button) linearLayout.findViewById(R.id.view_button);
        Button deleteButton = (Button) linearLayout.findViewById(R.id.delete_button);
        Button captureButton = (Button) linearLayout.findViewById(R.id.capture_button);
        Button pickButton = (Button) linearLayout.findViewById(R.id.pick_button);
        if (TextUtils.isEmpty(value.getLocalPath()) && value.getRemoteId() == null) {
            editControls.setVisibility(View.GONE);
        } else {
            viewButton.setEnabled(true);
            if (!TextUtils.isEmpty(value.getLocalPath())) {
                File f = new File(value.getLocalPath());
                if (f.exists()) {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    value.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_signature));
                }
            } else if (TextUtils.isEmpty(value.getLocalPath()) && value.getRemoteId() != null) {
                viewButton.setText(context.getResources().getString(R.string.download_signature));
                // A queued download overrides the download label, so the user sees it is already
                // in the queue.
                if (value.getDownloadQueued() != null && value.getDownloadQueued() == true) {
                    viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            // The delete button is disabled when the field is not editable, in mode 2, or when the
            // field is protected.
            if ((field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || isProtectedItem(field)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControls.setVisibility(View.VISIBLE);
        }
        // When capture is disabled, the pick button is disabled too, but its visibility is left as
        // it was.
        if ((field.getEditable() != null && field.getEditable().intValue() == 0) || isProtectedItem(field) || mode == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // Show the pick button only when picking from the gallery is allowed
            if (field.getAllowGallery() != null && field.getAllowGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        viewButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());
    }

    /**
     * This runs only when hosted by WorkActivity or FollowupWorkActivity; otherwise it does
     * nothing. Any invalid field whose validation type is not 2 stops the submit with no dialog. A
     * type-2 failure without a message is ignored.
     */
    @Override
    public void setMode(final int mode) {
        if (context instanceof WorkActivity || context instanceof FollowupWorkActivity) {
            collectValues();
            // warning starts at 1, so a value above 1 means at least one soft message was added.
            int warning = 1;
            StringBuilder warningsMessage = new StringBuilder();
            for (FormField fld : currentFields) {
                EffortApplication.DataValidity valid = validateField(fld, true, true);
                if (valid == EffortApplication.DataValidity.Invalid) {
                    if (fld.getValidationType() != null && fld.getValidationType() == 2) {
                        if(!TextUtils.isEmpty(fld.getValidationMessage())) {
                            warningsMessage.append(" * " + fld.getValidationMessage() + "\n");
                            warning++;
                        }
                    } else {
                        return;
                    }
                }
            }
            if (warning > 1) {
                showWarningDialog(warningsMessage, mode, 1, false, null);
            } else {
                submitWork(mode);
            }
        }
    }

    /**
     * action 1 submits the work on Continue. action 3 requires the context to be a
     * CustomEntityActivity and resumes its save. Any other action only dismisses the dialog.
     * Cancel re-enables the item, if one was given, so it can be tapped again.
     */
    public void showWarningDialog(final StringBuilder message, final int mode, final int action, boolean isSubmit, final MenuItem item) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Warning !")
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if (action == 1) {
                            submitWork(mode);
                        } else if(action == 3) {
                            CustomEntityActivity activity=(CustomEntityActivity) context;
                            activity.continueSave();

                        }
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (item != null) {
                            item.setEnabled(true);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        // Outside touches do not close this dialog. Unlike the one in handleItemAction, it is
        // still cancellable with Back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * Same approach as resolveDisplayValues, but for filter criteria and with a different type
     * mapping. Type 14 here is always a single entity id, and there is no fallback for keys that
     * match no field; such criteria get null.
     */
    protected ArrayList<FilterCriteria> resolveLookupValues(
            FormField form,
            int targetEntityid,
            Integer entityCode) {

        collectValues();

        ArrayList<FilterCriteria> criteria =
                accountStore.getFilterCriteria(
                        entityId,
                        form.getSpecId(),
                        targetEntityid);

        if (criteria != null) {

            for (FilterCriteria criterion : criteria) {

                String mapped = null;

                if (!TextUtils.isEmpty(criterion.getFieldKey())) {

                    FormField mappedField =
                            findFieldByKey(
                                    criterion.getFieldKey());

                    if (mappedField != null) {

                        int type =
                                mappedField
                                        .getType();

                        switch (type) {

                            case 3:
                            case 4:
                            case 11:

                                mapped =
                                        mappedField
                                                .getDisplayValue();
                                break;

                            case 7:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    long entityId =
                                            Long.parseLong(
                                                    mappedField
                                                            .getValue());

                                    mapped =
                                            ""
                                                    + apiStore
                                                    .getCustomerName(
                                                            entityId);
                                }
                                break;

                            case 14:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    mapped =
                                            ""
                                                    + entityLookup
                                                    .getName(
                                                            Long.parseLong(
                                                                    mappedField
                                                                            .getValue()));
                                }
                                break;

                            case 15:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    mapped =
                                            ""
                                                    + categoryStore
                                                    .getEntityName(
                                                            Long.parseLong(
                                                                    mappedField
                                                                            .getValue()));
                                }
                                break;

                            case 32:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    long customEntityId =
                                            Long.parseLong(
                                                    mappedField
                                                            .getValue());

                                    mapped =
                                            ""
                                                    + customEntityDao
                                                    .getCustomEntityName(
                                                            customEntityId);
                                }
                                break;

                            case 25:

                                // This spec is looked up by the criterion's own spec id. The two
                                // lookups below use the target spec id. The record name is used
                                // only when the criterion's spec and at least one target spec have
                                // type 25; otherwise the value goes through formatValue.
                                FieldSpec activity =
                                        dataRepo
                                                .getSpec(
                                                        criterion
                                                                .getSpecId());

                                FieldSpec activityRecord =
                                        ActionRecordRepository
                                                .getInstance(
                                                        context)
                                                .findSpec(
                                                        criterion
                                                                .getTargetSpecId());

                                FieldSpec alertRecord =
                                        AlertStore
                                                .getInstance(
                                                        context)
                                                .findSpec(
                                                        criterion
                                                                .getTargetSpecId());

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        activity
                                                .getType() ==
                                                25
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType() ==
                                                                25)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType() ==
                                                                        25)
                                        )
                                ) {

                                    mapped =
                                            ""
                                                    + recordStore
                                                    .getRecordName(
                                                            Long.valueOf(
                                                                    Long
                                                                            .parseLong(
                                                                                    mappedField
                                                                                            .getValue())));
                                }

                                else {

                                    mapped =
                                            formatValue(
                                                    mappedField);
                                }

                                break;

                            default:

                                mapped =
                                        formatValue(
                                                mappedField);
                                break;
                        }
                    }

                    criterion.setValue(mapped);
                }
            }
        }

        return criteria;
    }

    /**
     * Binds a pick-list spinner. Each call increments expandCount, and increments columnCounter
     * only in mode 1. Values are loaded only when loadAllowed is 1. An empty display value selects
     * index 0, the placeholder.
     */
    void bindSpinner(
            final FormField field,
            int mode,
            String selectedValue,
            int loadAllowed) {

        expandCount++;

        if (mode == 1) {
            columnCounter++;
        }

        Spinner spinner =
                (Spinner) field.getView();

        List<String> values = null;

        if (loadAllowed == 1) {
            values =
                    pickListStore.getValues(field.getSpecId());
            // getValues must return a mutable list, because the placeholder is inserted into it.
            // The placeholder shifts every real value by one, e.g. [A, B] becomes [Pick a value,
            // A, B] and B is at index 2. selectedValue is then looked up in this same list, so the
            // index matches the adapter.
            values.add(0,
                    "Pick a value");
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                        context,
                        android.R.layout.simple_spinner_item,
                        values);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        if (TextUtils.isEmpty(
                field.getDisplayValue())) {

            spinner.setSelection(0);

        } else {

            int index =
                    AppUtils.indexOfValue(
                            values,
                            selectedValue);

            spinner.setSelection(index);
        }

        // The spinner is disabled when the field is not editable, in mode 2, when the field is
        // protected, or when it is not selectable. disableAll and readOnly are not consulted here,
        // unlike the territory spinner.
        if ((field.getEditable() != null &&
                field.getEditable().intValue() == 0)
                || mode == 2
                || isProtectedItem(field)
                || (field.getSelectable() != null &&
                field.getSelectable().intValue() == 0)) {

            spinner.setEnabled(false);

        } else {

            spinner.setEnabled(true);
        }

        // getSelectedView() can be null before the spinner has laid out a row, so the text colour
        // is applied only when a row exists.
        if (spinner.getSelectedView() != null) {

            ((TextView) spinner.getSelectedView())
                    .setTextColor(
                            field.getTextColor());
        }
    }

    @Override
    public void handleItemAction(final Long id, final MenuItem item) {
        // warning counts hard failures and starts at 0. temp counts soft warnings that carry a
        // message and starts at 1, so temp > 1 means at least one message was collected.
        int warning = 0;
        int temp = 1;
        final DbSession tx = AppComponents.getInstance(appContext).getSession();
        this.refreshForm(true, false, RefreshSource.FromNormal);
        collectValues();
        StringBuilder warningsMessage = new StringBuilder();
        for (final FormField fld : currentFields) {
            if (fld.getRepeatable() != null && fld.getRepeatable().intValue() == 1) {
                // The raw List cast turns the section instance into a list of fields. Only the
                // instance at getCurrentInstance() is validated, so other instances of a
                // repeatable section are not checked here.
                List<FormField> multiChildFields = (List<FormField>) (List) fld.getSectionInstances().get(fld.getCurrentInstance());
                for (final FormField fldInner : multiChildFields) {
                    EffortApplication.DataValidity valid = validateField(fldInner, true, true);
                    if (valid == EffortApplication.DataValidity.Invalid) {
                        if (fldInner.getValidationType() != null && fldInner.getValidationType() == 2) {
                            if(!TextUtils.isEmpty(fldInner.getValidationMessage())) {
                                warningsMessage.append(" * " + fldInner.getValidationMessage() + "\n");
                                temp++;
                            }
                        } else {
                            ++warning;
                        }
                    }
                }
            } else {
                EffortApplication.DataValidity valid = validateField(fld, true, true);
                if (valid == EffortApplication.DataValidity.Invalid) {
                    if (fld.getValidationType() != null && fld.getValidationType() == 2) {
                        if(!TextUtils.isEmpty(fld.getValidationMessage())) {
                            warningsMessage.append(" * " + fld.getValidationMessage() + "\n");
                            temp++;
                        }
                    } else {
                        ++warning;
                    }
                }
            }
        }
        // The dialog appears only when there are soft warnings and no hard failures. Continue
        // saves through saveForm(tx, false). The dialog cannot be dismissed by an outside touch or
        // by Back, so one of the two buttons must be used.
        if (warning == 0 && temp > 1) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("Warning !")
                    .setMessage(warningsMessage)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            saveForm(tx, false);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (item != null) {
                                item.setEnabled(true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            return;
        }
        // With any hard failure nothing is saved and the soft messages are not shown. Re-enabling
        // the item lets the user try again.
        if (warning > 0) {
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }
        // The form save and the work-completion updates below share one transaction on tx. They
        // are committed together at the end.
        tx.beginTransaction();
        saveForm(tx, false);
        if (id != null) {
            final Customer account = apiStore.getCustomer(id);
            List<Long> plans = customerStore.getWorkIds(id);
            if (plans != null && plans.size() > 0) {
                // The work ids are passed as one comma-joined string, e.g. [4, 9] becomes "4,9".
                String planIds = TextUtils.join(",", plans);
                for (final Work plan : customerStore.getWorks(planIds)) {
                    // Only works that pass the completion check are changed. Each one is completed
                    // through AppUtils, marked completed, saved, and its linked record is marked
                    // completed and saved in the same transaction.
                    if (Boolean.valueOf(formFieldRepo.isCompleted(plan.getId(), ((EffortProvider.Works) null).COMPLETED))) {
                        AppUtils.completeWork(tx, account, plan);
                        plan.setCompleted(true);
                        customerStore.saveWork(tx, plan, null, false);
                        FormRecord2 visit = recordStore.getRecordForWork(plan.getId());
                        visit.setCompleted(true);
                        recordStore.saveRecord(tx, visit, false, null);
                    }
                }
            }
        }
        // The commit happens only if a transaction is still open on tx at this point; otherwise
        // nothing is ended here.
        if (tx.inTransaction()) { tx.setTransactionSuccessful(); tx.endTransaction(); }
    }

    /**
     * Builds a new lexer and parser for every call; nothing is cached. ANTLR's default error
     * listener reports syntax errors and recovers instead of throwing, so malformed input still
     * yields a tree for the visitor.
     */
    Set<String> parseVariables(final String expr) {
        final ANTLRInputStream inputStream = new ANTLRInputStream(expr);
        final ExpressionLexer expressionLexer = new ExpressionLexer(inputStream);
        final CommonTokenStream tokenStream = new CommonTokenStream(expressionLexer);
        final ExpressionParser expressionParser = new ExpressionParser(tokenStream);
        final ExpressionParser.ExpressionParseTree parseTree = expressionParser.parse();
        final FormExpressionVisitor formExpressionVisitor = new FormExpressionVisitor();
        // This is an unchecked cast of whatever the visitor returns for the whole tree.
        return (Set<String>) formExpressionVisitor.visit(parseTree);
    }

    /**
     * Binds the territory-type spinner. A null list from the store becomes a single "No territory
     * types" entry; otherwise a placeholder is put at index 0. When fromHide is true, the adapter,
     * enabled state and colour are left as they were and only the selection is reapplied. The
     * index is taken from the freshly fetched list, so it relies on that list having the same
     * order as the adapter's list.
     */
    void bindTerritorySpinner(final FormField field, int mode, final String selectedValue, final int resolveMode, final boolean fromHide) {
        List<String> values = fieldStyle.getTerritoryTypes();
        if (values != null) {
            values.add(0, "Pick territory type");
        } else {
            values = new ArrayList<String>();
            values.add(0, "No territory types");
        }
        Spinner spinner = (Spinner) field.getView();
        ++expandCount;
        if (mode == 1) {
            ++columnCounter;
        }
        if (!fromHide) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        if (TextUtils.isEmpty(field.getDisplayValue())) {
            spinner.setSelection(0);
        } else {
            int i = AppUtils.indexOfValue(values, selectedValue);
            spinner.setSelection(i);
        }
        if (!fromHide) {
            boolean isDisableAll = field.getDisableAll() == null ? false : field.getDisableAll();
            // The territory spinner honours disableAll and readOnly, but not isProtectedItem.
            if (isDisableAll || (field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || (field.getReadOnly() != null && field.getReadOnly().intValue() == 1) || (field.getSelectable() != null && field.getSelectable().intValue() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView)spinner.getSelectedView()).setTextColor(field.getTextColor());
            }
        }
    }

    /**
     * Reset only starts the download of media that is missing locally.
     */
    @Override
    public void reset() {
        this.downloadMissingMedia();
    }

    /**
     * An empty value shows the pick-time label. The button is disabled by disableAll, by a
     * non-editable field, in mode 2, for a protected field, or when the field is not selectable.
     */
    void bindTimeButton(FormField field, int mode, String value) {
        Button picker = (Button)field.getView();
        if (TextUtils.isEmpty(value)) {
            picker.setText(R.string.pick_time);
        } else {
            picker.setText(value);
        }
        boolean isDisableAll = field.getDisableAll() == null ? false : field.getDisableAll();
        if (isDisableAll || (field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || isProtectedItem(field) || (field.getSelectable() != null && field.getSelectable().intValue() == 0)) {
            picker.setEnabled(false);
        } else {
            picker.setEnabled(true);
        }
        picker.setTextColor(field.getTextColor());
    }
}
