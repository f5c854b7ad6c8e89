package in.dorsanex.effortplus;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.db.EntryRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.GroupStore;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.ChildRef;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Customer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Fragment that lays out the form's fields on screen and refreshes them, along with a background
// image task, a download receiver, a no-op text watcher and the refresh source enum.
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private ArrayList<FormField> currentFields;
    FormField selectedItem;
    private DbHelper dataStore2;
    private FormRepository recordStore;
    LinearLayout.LayoutParams rowLayoutParams;
    private AttachmentStore6 attachmentStore3;
    Context appContext;
    private GroupStore groupStore;
    private EntryRepository entryRepository;
    /**
     * When true, every refresh clears the whole layout, just as view mode does.
     */
    boolean changed;

    View rootView;
    Context context;
    private Button actionButton;

    private boolean fromWork;
    private boolean fromCustomer;
    private boolean fromCustomEntity;


    private boolean editMode;
    private long formId;
    private FormField activeField;
    private View rootView2;
    private boolean captureRequested;
    private TextView pendingSyncView;
    private Long pendingId;
    private Long lastId;
    private int selectedIndex = -1;
    /**
     * Reset at the start of every refresh.
     */
    int expandCount = 0, columnCounter = 0;
    private ArrayList<FormField> expandedItems;
    private ArrayList<FormField> collapsedItems;
    private ArrayList<FormField> deleteQueue;
    private boolean isRefreshing;


    /**
     * Adds a button that opens EntitiesActivity in pick mode for the field's entity spec, with
     * request code 5. The spec id must be numeric, or parseLong throws.
     */
    void addPickButton(final FormField item, final LinearLayout rowContainer, final int coreOrTransient, final int index) {
        final Button pickBtn = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickBtn.setAllCaps(true);
        }
        // Background resource 0 removes the default button background before AppUtils styles it.
        pickBtn.setBackgroundResource(0);
        pickBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                collectValues();
                // refreshForm rebinds media and picker fields in a views-only pass only when they
                // equal selectedItem.
                selectedItem = item;
                List<String> filterCriteria = new ArrayList<String>();
                if (coreOrTransient == 1) {
                    // Filter values are resolved only when coreOrTransient is 1; otherwise an
                    // empty list is sent.
                    filterCriteria = resolveDisplayValues(item, 1);
                }
                Intent entNameIntent = new Intent(context, EntitiesActivity.class);
                entNameIntent.setAction("pick");
                entNameIntent.putExtra("_id", Long.parseLong(item.getEntitySpecId()));
                entNameIntent.putExtra("filteringCriterias", (ArrayList<String>) filterCriteria);
                startActivityForResult(entNameIntent, 5);
            }
        });
        rowContainer.addView(pickBtn, rowLayoutParams);
        item.setPickButton(pickBtn);
        AppUtils.styleButton(rowContainer, pickBtn, appContext);
    }


    /**
     * Compresses a captured image off the main thread, then refreshes the form.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField item;
        Integer imageSizeKb;

        CompressImageTask(String path, FormField record) {
            this.path = path;
            this.item = record;
            if (null != record.getResizeImage() && record.getResizeImage()) {
                if (null != record.getMaxImageSizeKb() && record.getMaxImageSizeKb() > 0) {
                    // The limit passed on is the KB setting times 1024, so 200 becomes 204800;
                    // settings above 2097151 overflow int. Without resizing, or without a positive
                    // setting, it stays null and no compression happens.
                    imageSizeKb = record.getMaxImageSizeKb() * 1024;
                }
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (null != imageSizeKb && imageSizeKb > 0) {
                AppUtils.compressImage(context, path, imageSizeKb);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // This runs on the main thread after compression, so the stored size is the compressed
            // file's size.
            FieldValue record = item.getFieldValue();
            record.setFileSize(new File(record.getLocalPath()).length());
            record.setState(null);

            // A field with neither a row view nor a container has not been drawn, so the form is
            // fully redrawn. Otherwise only its views are rebound.
            if ((null != item) && (null == item.getRowView()) && (null == item.getContainer())) {
                refreshForm(false, true, RefreshSource.FromNormal);
            } else {
                refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }


    private TextView titleView;


    /**
     * Rebuilds or rebinds the whole form. viewsOnly reuses each field's existing container and
     * only rebinds it; redraw clears the layout and re-resolves formulas. refreshSource is passed
     * through to section rendering.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void refreshForm(boolean viewsOnly, boolean redraw, RefreshSource refreshSource) {
        // captureRequested stays true for the whole refresh and is cleared near the end, before
        // focus is restored.
        captureRequested = true;
        expandCount = 0;
        columnCounter = 0;
        expandedItems.clear();
        collapsedItems.clear();

        if (editMode) {

            // On redraw, formulas are resolved before values are collected and rendered. For an
            // entry-list group (type 1), the formulas live on the children listed under its group
            // key. A null group type throws here.
            if (redraw) {
                for (FormField item : currentFields) {
                    if (item.getGroupType().intValue() == 1) {
                        List<FormField> listItem = item.getGroupChildren().get(item.getGroupKey());
                        for (FormField item2 : listItem) {
                            if (item2.hasFormula()) {
                                resolveFormulas(item2);
                            }
                        }
                    } else {
                        if (item.hasFormula()) {
                            resolveFormulas(item);
                        }
                    }
                }
            }

            collectValues();

            if (editMode) {

                // The action button is made visible only when the form was opened from work, a
                // customer or a custom entity; otherwise its visibility is left as it was.
                if (fromWork || fromCustomer || fromCustomEntity) {
                    actionButton.setVisibility(View.VISIBLE);
                }

            } else {
                actionButton.setVisibility(View.GONE);
            }

        }


        LinearLayout ctrlContainer = (LinearLayout) (rootView.findViewById(R.id.formLinearLayout));

        if (redraw) {
            ctrlContainer.removeAllViews();
        }

        // In view mode, or after a change, the layout is cleared even when redraw is false.
        if (changed == true || editMode == false) {
            ctrlContainer.removeAllViews();
        }

        // Everything is rendered up front only when pendingId is set and either there is no lastId
        // or its group is no longer pending.
        if (pendingId != 0) {
            if ((lastId == 0) || ((lastId != 0) && (groupStore.isGroupPending(lastId) == false))) {
                renderAllItems(ctrlContainer);
            }
        }

        for (FormField item : currentFields) {


            // Unavailable fields, and fields with display flag 0, are never drawn but are still
            // flagged visible.
            if (Boolean.FALSE == item.isAvailable()) {
                item.setVisible(true);
                continue;
            }


            // Edit flag 0 makes the field editable. Any other value leaves the flag as it was, and
            // rules below may still change it.
            if ((null != item.getEditFlag()) && (item.getEditFlag() == 0)) {
                item.setEditable(true);
            } //make item editable or non editable

            if ((null != item.getDisplayFlag()) && (item.getDisplayFlag() == 0)) {
                item.setVisible(true);
                continue;
            } //make item visible or invisible

            String value = null;

            if (!(item instanceof SectionField)) {
                value = formatValue(item);
            }

            Integer type = item.getGroupType();

            // Edit mode builds input controls for every drawable field. View mode only adds fields
            // that have something to show.
            if (editMode) {
                if (type == 1) {

                    if (viewsOnly == false) {
                        addSectionView(item, ctrlContainer);
                    }
                    updateSectionLayout(item, viewsOnly, redraw, refreshSource, false, ctrlContainer);
                } else {
                    // Fields not marked always-shown are drawn only when the form record's
                    // completed and locked flags are both explicitly false; a null flag counts as
                    // set. The record is fetched again for every such field.
                    if (!item.isAlwaysShown()) {
                        FormRecord2 record = recordStore.getFormRecord(formId);
                        if (null == record.getCompleted() || record.getCompleted() || null == record.getLocked() || record.getLocked()) {

                            item.setVisible(true);
                            continue;
                        }
                    }

                    if (!(item instanceof SectionField)) {

                    if (type == 1) { //Entry List with Sub Fields
                        if (viewsOnly == false) {
                            addSectionView(item, ctrlContainer);
                        }
                        updateSectionLayout(item, viewsOnly, redraw, refreshSource, false, ctrlContainer);
                    } else {
                        // The first child reference that yields a color wins; if none does, the
                        // row background is cleared. The code is hex without the leading '#', so
                        // "FF0000" becomes "#FF0000". A malformed code makes parseColor throw.
                        if (item.hasColorRules() && !TextUtils.isEmpty(item.getColorFormula())) {
                            String colorCode = null;
                            for (ChildRef childRef : item.getChildRefs()) {
                                colorCode = AppUtils.evaluateColorRule(item, childRef, currentFields, true, appContext);
                                View rView = item.getRowView();
                                if (null != rView && (null != colorCode)) {
                                    rView.setBackgroundColor(Color.parseColor("#" + colorCode));
                                } else if ((null != rView) && (null == colorCode)) {
                                    rView.setBackgroundColor(0);
                                }
                                if (null != colorCode) {
                                    break;
                                }
                            }
                            item.setColorCode(colorCode);
                        }

                        boolean container1 = (item.hasRules()) && (null != item.getRules());
                        List<FieldRule> fieldRules = null;
                        if (container1) {
                            fieldRules = item.getRules();
                        }

                        LinearLayout fieldContainer = null;
                        // A views-only refresh reuses the container from the previous draw, so the
                        // field must already have been drawn once.
                        if (viewsOnly) {
                            fieldContainer = (LinearLayout) item.getContainer();
                        } else {
                            fieldContainer = new LinearLayout(context);
                            fieldContainer.setOrientation(LinearLayout.VERTICAL);
                        }
                        item.setContainer(fieldContainer);

                        // In a views-only refresh, a field is rebound only if one of these
                        // conditions holds; otherwise its existing views are left untouched. Types
                        // 12, 22, 27, 25, 13, 33 and 17 qualify only when they are the current
                        // selectedItem.
                        if (!viewsOnly || (null != item.getReadOnly()) && (item.getReadOnly())
                                || item.hasRules()
                                || item.isRebuildNeeded()
                                || (null != item.getRefreshMode() && item.getRefreshMode() == 1)
                                || (item.getFieldType() == 14 && item.isFilterDependent())
                            || (((item.getFieldType() == 12)||(item.getFieldType() == 22)||(item.getFieldType() == 27)
                                    ||(item.getFieldType() == 25)||(item.getFieldType() == 13)||(item.getFieldType() == 33)
                                    ||(item.getFieldType() == 17)) && selectedItem != null && selectedItem.equals((item)))
                            || item.getFieldType() == 7||(item.getFieldType() == 15)
                            || item.getFieldType() == 30 || item.getFieldType() == 32) {

                            int fieldVisibility = View.VISIBLE;

                            if (container1 && null != fieldRules && !fieldRules.isEmpty()) {

                                // The starting value comes from the first rule's join type. A join
                                // type of 0 starts false, so an OR can raise it; any other value
                                // starts true, so an AND can only lower it. Each rule then
                                // combines by its own join type, left to right. For example, [join
                                // 0 true, join 1 false] ends false.
                                boolean ruleResult = false;
                                if (fieldRules.get(0).getJoinType() == 0) {
                                    ruleResult = false;
                                } else {
                                    ruleResult = true;
                                }

                                for (FieldRule fRule : fieldRules) {
                                    FormField f = findFieldByKey(fRule.getFieldKey());
                                    String checkNullOrEmpty = null;
                                    if (fRule.getFieldKey().equals("SDCF23")) {
                                        // A rule on key SDCF23 reads the current customer's type
                                        // id. The context must therefore be a CustomerActivity
                                        // whenever such a rule is present, or this cast throws.
                                        CustomerActivity activity = (CustomerActivity) context;
                                        Customer customer = activity.getCurrentCustomer();
                                        if (null != customer && (null != customer.getCustomerTypeId())) {
                                            checkNullOrEmpty = String.valueOf(customer.getCustomerTypeId());
                                        }
                                    }
                                    // A rule is skipped without affecting the result if its field
                                    // is missing and there is no customer value, or if it requires
                                    // a value the field lacks. The exception is operator 21 with
                                    // no customer value, which forces the result to false.
                                    if (((null == f) && TextUtils.isEmpty(checkNullOrEmpty))
                                            || ((true == fRule.isValueRequired()) && (false == f.hasValue()))) {
                                        if (!(TextUtils.isEmpty(checkNullOrEmpty)) || (fRule.getOperator() != 21)) {
                                            continue;
                                        }
                                        ruleResult = false;
                                        continue;
                                    }
                                    boolean r = AppUtils.evaluateRule(f, fRule, checkNullOrEmpty);

                                    // join type 0 combines with OR, any other with AND
                                    if (fRule.getJoinType() == 0) {
                                        if ((!ruleResult) && (r)) {
                                            ruleResult = true;
                                        }
                                    } else if (ruleResult && r) {
                                        ruleResult = true;
                                    } else {
                                        ruleResult = false;
                                    }
                                }
                                if (ruleResult) {

                                    // This holds the first rule's action code, not a View
                                    // constant. 0 leaves the field shown, 1 hides and clears it, 2
                                    // makes it read-only, and 3 sets the color-applied flag below.
                                    // A false result always falls back to 0, which equals
                                    // View.VISIBLE as used when there are no rules.
                                    fieldVisibility = fieldRules.get(0).getAction();
                                } else {
                                    fieldVisibility = 0;
                                }
                                int rt = 0;

                                if ((null != fieldRules) && (fieldRules.size() > 0) && null != fieldRules.get(0).getAction()) {
                                    rt = fieldRules.get(0).getAction();
                                }
                                // A hidden field must carry no value. Its value, second value and
                                // attachment path, state and size are cleared, and value becomes
                                // empty for the binder below.
                                if (fieldVisibility == 1) {
                                    item.setSecondValue(null);
                                    item.setValue(null);
                                    FieldValue e = item.getFieldValue();
                                    if (null != e) {
                                        e.setValue(null);
                                        e.setLocalPath(null);
                                        e.setState(null);
                                        e.setFileSize(null);
                                    }
                                    item.setValue(null);
                                    item.setSecondValue(null);
                                    fieldContainer.setVisibility(View.GONE);
                                    item.setVisible(false);
                                    value = "";
                                } else {
                                    fieldContainer.setVisibility(View.VISIBLE);
                                    item.setVisible(true);
                                }

                                if (fieldVisibility == 2) {
                                    item.setEditable(false);
                                } else {
                                    // Any action other than 2 re-enables editing, overriding the
                                    // edit flag applied earlier in this pass.
                                    item.setEditable(true);
                                }


                                // The color-applied flag follows the rule result only when the
                                // first rule's action is 3.
                                if (rt == 3) {
                                    item.setColorApplied(ruleResult);
                                }
                            } else {
                                item.setVisible(true);
                                fieldVisibility = View.VISIBLE;
                                item.setEditable(true);
                                fieldContainer.setVisibility(View.VISIBLE);
                            }
                            item.setRuleAction(fieldVisibility);

                            if (!viewsOnly) {
                                if (item.getFieldType() != 10 && item.getFieldType() != 9 && item.getFieldType() != 1
                                        && item.getFieldType() != 2 && item.getFieldType() != 16 && item.getFieldType() != 8
                                        && item.getFieldType() != 18 && item.getFieldType() != 28 && item.getFieldType() != 29) {
                                    createLabelView(context, item, fieldContainer, true);
                                }
                            } else if (null != item.getLabelView() && item.getFieldType() != 29) {
                                boolean readOnly = false;
                                if (null != item.getReadOnly()) {
                                    readOnly = item.getReadOnly();
                                }
                                if (item.getLabelView() instanceof TextView) {
                                    TextView labelView = (TextView) item.getLabelView();
                                    String label = "<b>" + item.getLabel();
                                    String mark = (item.isMandatory() && !readOnly) ? "*" : "";
                                    labelView.setText(Html.fromHtml(label + mark + "</b>"));
                                } else if (item.getLabelView() instanceof TextInputLayout) {
                                    TextInputLayout labelLayout = (TextInputLayout) item.getLabelView();
                                    String label = "<b>" + item.getLabel();
                                    String mark = (item.isMandatory() && !readOnly) ? "*" : "";
                                    labelLayout.setHint(Html.fromHtml(label + mark + "</b>"));
                                }
                            }

                            // Each case builds its controls only on a full draw, and always binds
                            // them with the rule action and the formatted value.
                            switch (item.getFieldType()) {

                                case 3:
                                    if (!viewsOnly) {
                                        addDateButton(item, fieldContainer);
                                    }
                                    bindPickDateButton(item, fieldVisibility, value);
                                    break;
                                case 4:
                                    if (!viewsOnly) {
                                        addEntryView(item, fieldContainer);
                                    }
                                    setupChoiceField(item, fieldVisibility, value, false);
                                    break;
                                case 5:
                                    if (!viewsOnly) {
                                        addDropdownRow(item, fieldContainer);
                                    }
                                    bindSpinner(item, fieldVisibility, value, 1);
                                    break;
                                case 6:
                                    if (!viewsOnly)
                                        addMultiSelectField(item, fieldContainer, 1);
                                    renderPickButton(item, fieldVisibility, value);

                                    break;
                                case 7:
                                    if (!viewsOnly) {
                                        addCustomerButton(item, fieldContainer);
                                    }
                                    bindCustomerButton(item, fieldVisibility, value);

                                    break;
                                case 11:
                                    if (!viewsOnly) {
                                        addDateRow(item, fieldContainer);
                                    }
                                    bindTimeButton(item, fieldVisibility, value);
                                    break;
                                case 12:
                                    if (!viewsOnly) {
                                        addImageControls(item, fieldContainer);
                                    }
                                    updateButtons(item, fieldVisibility);
                                    break;
                                case 13:
                                    if (!viewsOnly) {
                                        addSignatureControls(item, fieldContainer);
                                    }
                                    updateImageButtons(item, fieldVisibility);
                                    break;
                                case 14:

                                    if (!viewsOnly)
                                        addPickButton(item, fieldContainer, 1, selectedIndex);
                                    updateSelectionButton(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                case 15:

                                    if (!viewsOnly) {
                                        addEmployeePickButton(item, fieldContainer);
                                    }
                                    bindLookupField(item, fieldVisibility, value);

                                    break;
                                case 17:
                                    if (!viewsOnly)
                                        buildEntityPicker(item, fieldContainer, 1, selectedIndex);
                                    showValueList(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                case 18:
                                    if (!viewsOnly) {
                                        addLocationField(item, fieldContainer);
                                    }
                                    updateLocationField(item, fieldVisibility, value, false);
                                    break;
                                case 19:
                                    if (!viewsOnly) {
                                        addDateTimeButtons(item, fieldContainer);
                                    }
                                    bindDateTimeFields(item, fieldVisibility, value);
                                    break;
                                case 20:
                                    if (!viewsOnly) {
                                        addSpinnerField(item, fieldContainer);
                                    }
                                    bindCountrySpinner(item, fieldVisibility, value, 1, false);

                                    break;
                                case 22:
                                    if (!viewsOnly) {
                                        addMediaControls(item, fieldContainer);
                                    }
                                    bindMediaButtons(item, fieldVisibility);
                                    break;
                                case 24:
                                    if (!viewsOnly) {
                                        addSpinnerItem(item, fieldContainer);
                                    }
                                    bindCustomerTypeSpinner(item, fieldVisibility, value, 1, false);

                                    break;
                                case 25:
                                    if (!viewsOnly) {
                                        addFormButton(item, fieldContainer);
                                    }
                                    updatePickButton(item, fieldVisibility, value);
                                    break;
                                case 27:
                                    if (!viewsOnly) {
                                        addVideoControls(item, fieldContainer);
                                    }
                                    setupEditControls(item, fieldVisibility);
                                    break;
                                // Type 28 builds no control; it only resets the color-applied
                                // flag.
                                case 28:
                                    item.setColorApplied(Boolean.FALSE);
                                    break;
                                case 29:
                                    if (!viewsOnly) {
                                        addSectionTitle(item, fieldContainer);
                                    }
                                    break;
                                case 30: {
                                    if (!viewsOnly) {
                                        addMultiPickField(item, fieldContainer, 1, selectedIndex);
                                    }
                                    renderListValues(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                }
                                case 31:
                                    if (!viewsOnly) {
                                        addChoiceRow(item, fieldContainer);
                                    }
                                    bindTerritorySpinner(item, fieldVisibility, value, 1, false);
                                    break;
                                case 32:
                                    if (!viewsOnly)
                                        addCustomEntityButton(item, fieldContainer);
                                    bindLookupButton(item, fieldVisibility, value);

                                    break;
                                case 33:
                                    if (!viewsOnly) {
                                        addFileButtons(item, fieldContainer);
                                    }
                                    bindAttachmentButtons(item, fieldVisibility);
                                    break;
                                default:
                                    if (!viewsOnly) {
                                        addFieldView(item, fieldContainer);
                                    }
                                    bindTextField(item, fieldVisibility, value);
                                    break;
                            }

                            // Only newly built containers are styled and attached. In a views-only
                            // refresh, the reused container is already in the layout.
                            if (!viewsOnly) {
                                AppUtils.applyFieldStyle(context.getApplicationContext(), item, fieldContainer);
                            }
                            if (!viewsOnly) {
                                ctrlContainer.addView(fieldContainer);
                            }

                            // Color rules are repeated after a full build, once the field's views
                            // have just been created.
                            if (!viewsOnly && (item.hasColorRules()) && !TextUtils.isEmpty(item.getColorFormula())) {
                                String colorCode = null;
                                for (ChildRef childRef : item.getChildRefs()) {
                                    colorCode = AppUtils.evaluateColorRule(item, childRef, currentFields, true, appContext);
                                    View rView = item.getRowView();
                                    if (null != rView && (null != colorCode)) {
                                        rView.setBackgroundColor(Color.parseColor("#" + colorCode));
                                    } else if ((null != rView) && (null == colorCode)) {
                                        rView.setBackgroundColor(0);
                                    }
                                    if (null != colorCode) {
                                        break;
                                    }
                                }
                                item.setColorCode(colorCode);
                            }
                        }
                    }
                }
                }
            } else {

                updatePendingWork(item);
                if (item instanceof SectionField) {
                    continue;
                } else if (type == 1) {


                    deleteQueue.add(item);
                    // stays true unless a summary child has a value to show
                    boolean oneEmpty = true;
                    List<FormField> listItem = item.getGroupChildren().get(item.getGroupKey());
                    for (int i = 0; i < listItem.size(); i++) {
                        FormField item2 = listItem.get(i);

                        if (item2.isSummaryField() && null != formatValue(item2) && item2.isAvailable() == true) {
                            oneEmpty = false;
                            break;
                        }
                    }

                    // With lastId set and its group pending, a child counts only if it has a
                    // pending id. Otherwise any group with at least one child counts. A group with
                    // an empty child list renders nothing.
                    boolean isAnyChildPending = false;
                    for (int k = 0; k < listItem.size(); k++) {
                        if (lastId != 0 && (groupStore.isGroupPending(lastId))) {

                            long pId = 0;
                            pId = groupStore.getPendingId(listItem.get(k).getFieldId(), lastId);
                            if (0 != pId) {
                                isAnyChildPending = true;
                                break;
                            } else {
                                isAnyChildPending = false;
                            }
                        } else {
                            isAnyChildPending = true;
                        }
                    }


                    if (isAnyChildPending) {

                    if (!editMode) {

                        if (oneEmpty) {

                            // A group with no summary value to show gets only its label.
                            buildLabelView(context, item, ctrlContainer, false, editMode);
                        } else {

                            renderSection(item, null, viewsOnly, redraw, refreshSource, false, true);
                        }
                    } else {
                        buildLabelView(context, item, ctrlContainer, false, editMode);

                    }


                        FormField newGroupItem = listItem.get(0);

                        renderSection(item, null, viewsOnly, redraw, refreshSource, false, false);
                    }


                } else if ((item.getFieldType() == 12) || (item.getFieldType() == 22) || item.getFieldType() == 27 || item.getFieldType() == 13
                        || item.getFieldType() == 33) {

                    // Attachments appear only when there is a local file or a media id other than
                    // -1.
                    FieldValue record = attachmentStore3.findAttachment(item.getOwnerId(), item.getFieldKey());
                    if (record != null && (!(TextUtils.isEmpty(record.getLocalPath())) || (null != record.getMediaId() && record.getMediaId() != -1))) {
                        // While lastId's group is pending, fields are deferred through
                        // addSortedItem instead of being added in place.
                        if (lastId != 0 && (groupStore.isGroupPending(lastId))) {
                            addSortedItem(item);
                        } else {
                            addFormField(item, ctrlContainer, record, value);
                        }
                    }

                } else if (!TextUtils.isEmpty(value) || item.getFieldType() == 29) {
                    if (lastId != 0 && (groupStore.isGroupPending(lastId))) {
                        addSortedItem(item);
                    } else {
                        addFormField(item, ctrlContainer, null, value);
                    }
                }
            }
        }

        // With lastId set, records are loaded and expandedItems are added after all other rows.
        // Attachment fields among them are again shown only if they have a local file or a media
        // id.
        if (lastId != 0) {
            loadRecords();

            for (FormField item : expandedItems) {

                String value = null;

                if (!(item instanceof SectionField)) {
                    value = formatValue(item);
                }

                Integer type = item.getFieldType();

                if (type == 12 || (type == 22) || type == 27 || type == 13
                        || type == 33) {

                    FieldValue record = attachmentStore3.findAttachment(item.getOwnerId(), item.getFieldKey());
                    if (record != null && (!(TextUtils.isEmpty(record.getLocalPath())) || (null != record.getMediaId() && record.getMediaId() != -1))) {
                        addFormField(item, ctrlContainer, record, value);
                    }
                } else {
                    addFormField(item, ctrlContainer, null, value);
                }

            }
        }

        captureRequested = false;
        if (editMode) {
            collectValues();
            // Focus handling is re-applied to the last focused field unless that field is
            // prefillable.
            if (null != rootView2 && (null != activeField) && (null != activeField.getFieldName()) && (!isPrefillable(activeField))) {
                onFieldFocused(rootView2, activeField);
            }
        }

        titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
        pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
        if (pendingSyncView != null && pendingSyncView.getVisibility() == View.VISIBLE) {

            if ((editMode == false)) {
                // In view mode, while location is pending, the sync indicator is swapped for a
                // waiting message. This happens if the type 4 entry is missing or records location
                // as explicitly not captured.
                if ((recordStore.isLocationPending(formId))) {
                    FormEntryRecord record = entryRepository.findEntry(4, formId);
                    if (record == null || ((record != null) && (null != record.getLocationCaptured()) && (!record.getLocationCaptured())) && (pendingSyncView.getVisibility() == View.VISIBLE)) {

                        pendingSyncView.setVisibility(View.GONE);
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText("");
                        titleView.setText(".Waiting for the location to be captured");
                    }
                }
            }
        }
        // View mode runs the false pass first. The true pass runs in both modes and always comes
        // last.
        if (editMode == false) {
            copyFieldBackgrounds(false);
        }
        copyFieldBackgrounds(true);
    }

    /**
     * Reacts only to "download" broadcasts in edit mode. A localId with no entry in
     * pendingDownloads is ignored. Otherwise the path and value are copied from the stored
     * attachment, and the form is rebound in place.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("download") && (editMode == true)) {

                if (intent.hasExtra("localId")) {

                    Long entFileId = intent.getLongExtra("localId", 0);
                    Object object = pendingDownloads.get(entFileId);
                    if (null == object) {
                        return;
                    }

                    FieldValue record = (FieldValue) object;

                    FieldValue match = attachmentStore3.getAttachment(entFileId);

                    record.setLocalPath(match.getLocalPath());
                    record.setValue(match.getValue());
                    refreshForm(true, false, RefreshSource.FromNormal);

                }

            }

        }
    }


    class NoOpTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable sequence) {

        }


        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

        }
    }


    /**
     * Tells section rendering what triggered a refresh; refreshForm only forwards it.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

}
