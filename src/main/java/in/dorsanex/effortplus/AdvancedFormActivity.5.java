package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.ActionSpec2;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSpec;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.OnTabSelectedListener, CriteriaResultListener {
    private Long localFormId;
    private Long localWorkId;
    private long formSpecId;
    private in.dorsanex.effortplus.y3.ConfigLoader bluetoothStore;
    private Long actionSpecId;
    private LinearLayout formContainer;
    private String formName;
    private FormType actionMode;
    private String formKey;
    private in.dorsanex.effortplus.y3.FormRepository formRepository;
    private in.dorsanex.effortplus.y3.ContractStore stockCalculator;
    private in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository;
    private in.dorsanex.effortplus.y3.ProjectStore entityStore;
    private in.dorsanex.effortplus.FormValueHelper formValueHelper;
    private FormFieldMapper formFieldMap;
    private in.dorsanex.effortplus.y3.FormLookup formStore;
    private boolean hasEditedExistingForm = false;
    private boolean isEditingDraft = false;
    private boolean isSyncing;
    private SQLiteDatabase database;
    private AlertDialog alertDialog;
    private boolean isCheckInRequested;
    private boolean isDirty2;
    private ConcurrentHashMap<Long, ColumnConfig> formCache2;
    private ConcurrentHashMap<Long, ChildEntry> fieldSpecCache;
    List<Double> numericValues = new ArrayList<>();




    /**
     * ruleMap is keyed by position: 7 names the discount source, 2 and 3 the two filter columns,
     * and 4 the parent whose children are cleared. If the name lookup finds no id, 0 is passed
     * instead.
     */
    private void applyPrimaryRules(Long formId, String formKey) {

        HashMap<Integer, String> ruleMap = formFieldMap.getRuleColumns(formKey, 1);

        if (ruleMap.size() > 0) {

            Long dfid = getIdByName(ruleMap.get(7));
            List<DiscountItem> discountItems = FormEntity.listRuleItems(ruleMap, database, dfid != null ? dfid : 0);

            FormEntity customertype_Column = FormEntity.findByKey(database, ruleMap.get(2), null);
            FormEntity customertypeVal_Column = FormEntity.findByKey(database, ruleMap.get(3), null);

            if (customertype_Column != null && customertypeVal_Column != null) {
                if (customertype_Column.getValue() != null && customertypeVal_Column.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {

                        // A non-empty id list removes only those items. An empty or null result
                        // clears every child field under the parent named by key 4.
                        List<Long> removeiIdList = AppUtils.filterRuleItems(formId, formKey, customertype_Column.getValue(), customertypeVal_Column.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItems(removeiIdList);

                        } else {

                            List<FormEntity> storeChildEntities = FormEntity.listByParent(database, getIdByName(ruleMap.get(4)));
                            for (FormEntity childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With check-in requested, this path never calls onSaveComplete. A restricted build stops
     * after the toast. Otherwise sync starts and the commit screen opens under request code 16.
     */
    private void onFormSaved(Boolean isSync) {
        Toast.makeText(this, formName + " saved successfully.", Toast.LENGTH_LONG).show();
        if (isCheckInRequested) {
            boolean isNonLocalBuild = AppUtils.isRestrictedBuild();
            if (isNonLocalBuild) {
                Toast.makeText(this, "In this build you can't sync online form", Toast.LENGTH_LONG).show();
                return;
            } else {
                SyncService.syncEnabled = true;
                AppUtils.startSync(this.getApplicationContext(), false, true, "OnlineFormInAdvFormAct");
                List<String> formDropdownIds = new ArrayList<String>();
                // Collects the values of filled type-25 entities whose field spec has selection
                // mode 1 enabled. They are joined with commas, for example "12,40". If none
                // qualify, null is passed.
                List<FormEntity> dropdownEntities = FormEntity.listByType(database, 25);
                for (FormEntity entity : dropdownEntities) {
                    if (entity.hasValue()) {
                        ChildEntry field = (ChildEntry) entity.getFieldSpec(this);
                        if (AppUtils.isModeEnabled(1, field.getSelectionMode())) {
                            formDropdownIds.add(entity.getValue());
                        }
                    }
                }
                String formDropdownFields = null;
                if (formDropdownIds.size() > 0) {
                    formDropdownFields = TextUtils.join(",", formDropdownIds);
                }
                startActivityForResult(OnlineFormCommitActivity.createIntent(this,
                        localFormId, formDropdownFields), 16);
            }
        } else {
            onSaveComplete(isSync);
        }
    }

    /**
     * The flipped flag is written to the repository only outside edit mode. In edit mode it
     * changes only the in-memory state used by refreshViews.
     */
    private void toggleEditMode() {
        isSyncing = !isSyncing;
        if (!isInEditMode()) {
            formRepository.setSyncFlag(localFormId,isSyncing);
        }
        refreshViews();
    }

    public static Intent editFormIntent(Context context, long formSpecId, long actionSpecId, long localWorkId, Long reusedLocalFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
        // Always starts from the latest revision of the given spec. getLatestSpecId returns a
        // boxed Long, which is unboxed here.
        intent.putExtra("formSpecId", formSpecRepository.getLatestSpecId(formSpecId).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        if (reusedLocalFormId != null) {
            intent.putExtra("reuse_local_form_id", reusedLocalFormId);
        }
        return intent;
    }

    /**
     * Same flow as applyPrimaryRules, but the discount source, filter columns and fallback parent
     * are fixed keys. Both filter columns are looked up through buildFilter.
     */
    private void applyDiscountRules(String parentKey) {

        Long dfid = getIdByName("98a21ff2-5d88-4dfb-9118-81860cf550f5");
        List<DiscountItem> discountItems = FormEntity.listDiscountItems(database, dfid != null ? dfid : 0);

        FormEntity customerId_Column = FormEntity.findByPrimaryKey(database, buildFilter("Discount Filter", formKey, 7, 1), null);
        FormEntity stockValNew_Column = FormEntity.findByPrimaryKey(database, buildFilter("Discount Filter", formKey, 3, 1), null);

        if (customerId_Column != null && stockValNew_Column != null) {
            if (customerId_Column.getValue() != null && stockValNew_Column.getDisplayValue() != null) {

                if (discountItems != null && discountItems.size() > 0) {

                    List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column.getValue(), stockValNew_Column.getDisplayValue(), discountItems);

                    if (removeiIdList != null && removeiIdList.size() > 0) {
                        removeUnlistedItemsB(removeiIdList);

                    } else {

                        List<FormEntity> storeChildEntities = FormEntity.listByParent(database, getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"));
                        for (FormEntity childEnt : storeChildEntities) {
                            removeChildFields(childEnt);
                        }
                    }
                }
            }
        }
    }



    /**
     * Two brands receive the signature bytes as "content". The third receives the print item list,
     * which must be Serializable at runtime for the cast to hold. An empty or null brand only
     * prompts the user to configure a printer.
     */
    private void printForm(String printerBrand, List<AppUtils.PrintItem> content, byte[] sign) {
        if ("Evolute".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, EvolutePrintActivity.class);
            intent.putExtra("title", formSpecRepository.getTitle(formSpecId));
            intent.putExtra("content", sign);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Maesteros".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, MaesterosPrintActivity.class);
            intent.putExtra("title", formSpecRepository.getTitle(formSpecId));
            intent.putExtra("content", sign);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Rongta".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, RongtaPrintActivity.class);
            intent.putExtra("title", formSpecRepository.getTitle(formSpecId));
            intent.putExtra("content", (Serializable) content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if (TextUtils.isEmpty(printerBrand)) {
            Toast.makeText(this, "Please select printer and its model from Settings.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "The printer model '" + printerBrand + " is not supported yet. Please contact technical support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The follow-up job screen opens only when a follow-up spec exists for this form key. Each
     * extra is added only when its column is found and has a value.
     */
    private void openFollowUpJob(FormRecord2 collectedData, boolean isFormLocked) {
        in.dorsanex.effortplus.y3.FollowUpJobStore followUpJobStore = in.dorsanex.effortplus.y3.FollowUpJobStore.getInstance(getApplicationContext());
        FormSpec followUpJobForm = followUpJobStore.getForForm(formKey);
        if (followUpJobForm != null) {
            Intent intent = new Intent(AdvancedFormActivity.this, FollowUpJobActivity.class);
            intent.putExtra("jobType", followUpJobForm.getJobType());

            FormEntity customerColumn = FormEntity.findByKey(database, followUpJobForm.getCustomerKey(), null);
            if (customerColumn != null && customerColumn.hasValue()) {
                // The customer column must hold a numeric id, because it is parsed as a long.
                intent.putExtra("customer", Long.parseLong(customerColumn.getValue()));
            }
            FormEntity startDateColumn = FormEntity.findByKey(database, followUpJobForm.getDateKey(), null);
            if (startDateColumn != null && startDateColumn.hasDisplayValue()) {
                intent.putExtra("date", startDateColumn.getDisplayValue());
            }
            FormEntity titleColumn = FormEntity.findByKey(database, followUpJobForm.getTitleKey(), null);
            if (titleColumn != null && titleColumn.hasDisplayValue()) {
                intent.putExtra("title", titleColumn.getDisplayValue());
            }
            FormEntity descriptionColumn = FormEntity.findByKey(database, followUpJobForm.getDescriptionKey(), null);
            if (descriptionColumn != null && descriptionColumn.hasDisplayValue()) {
                intent.putExtra("description", descriptionColumn.getDisplayValue());
            }
            intent.putExtra("canFormWorkFlowStatus", isFormLocked);
            intent.putExtra("form", collectedData);
            // Request code 14 identifies the follow-up job result.
            startActivityForResult(intent, 14);
        }
    }

    public static Intent openFormIntent(Context context, long localFormId, long actionSpecId, long localWorkId, boolean isWorkComplete, boolean allowEdit, FormMode formMode, boolean isForced) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormRepository formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formRepository.getFormSpecId(localFormId);
        // Only EDIT mode with a stored spec id above zero moves the form to the latest spec and
        // fills it as an action form. Every other case opens it read-style under the stored spec
        // id.
        if (formMode == FormMode.EDIT && formSpecId > 0) {
            in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
            formSpecId = formSpecRepository.getLatestSpecId(formSpecId);
            intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        } else {
            intent.putExtra("action_mode", FormType.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", formMode);
        intent.putExtra("is_forced", isForced);
        return intent;
    }

    /**
     * Only the one form key checked below is handled. Any other form returns without changes.
     */
    private void applyRulesForGuid(String parentKey) {

        Long dfid = getIdByName("38a0f883-1745-4bd6-b306-86dae1bef92a");


        if (formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {

            List<DiscountItem> discountItems = FormEntity.listStockRuleItems(database, dfid != null ? dfid : 0);
            FormEntity customerId_Column = FormEntity.findByKey(database, "f2d0613f-5cda-4047-85cf-b96ba4d6ca96", null);
            FormEntity stockValNew_Column = FormEntity.findByKey(database, "65aab4be-0d82-4ccb-b828-4fce862e7dcd", null);

            // Each column is found by key first, then looked up again by its own primary key. The
            // value and display value are read from that second lookup.
            FormEntity customerId_Column_PRIMARY = FormEntity.findByPrimaryKey(database, customerId_Column.getPrimaryKey(), null);
            FormEntity stockValNew_Column_PRIMARY = FormEntity.findByPrimaryKey(database, stockValNew_Column.getPrimaryKey(), null);

            if (customerId_Column_PRIMARY != null && stockValNew_Column_PRIMARY != null) {
                if (customerId_Column_PRIMARY.getValue() != null && stockValNew_Column_PRIMARY.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {


                        List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column_PRIMARY.getValue(), stockValNew_Column_PRIMARY.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItemsC(removeiIdList);

                        } else {

                            List<FormEntity> storeChildEntities = FormEntity.listByParent(database, getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"));
                            for (FormEntity childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }

        }
    }

    private boolean recalculateValues(in.dorsanex.effortplus.y3.FormLookup lookup, String key,
                                      List<DiscountItem> dependenciesDisc,
                                      StringBuilder loadingMessage) {
        boolean dataChanged = false;

        // size() is never negative, so only a null list reaches the else branch. Both a null list
        // and an empty list return true.
        if (dependenciesDisc != null && dependenciesDisc.size() >= 0) {

            String customerFormKey = formStore.getCustomerFormKey(formKey);
            Long customerFormId = formStore.getFormId(formSpecId, customerFormKey);
            customerFormId = customerFormId == null ? 0 : customerFormId;
            HashMap<Integer, Long> ruleColMap = formStore.getRuleColumns(customerFormId, 3);

            dataChanged = true;
            // Items whose looked-up price equals their stored price leave the result unchanged.
            // For each changed item, the result stays true only while every conversion so far has
            // returned true. After one conversion returns false, the result stays false for the
            // rest of the loop.
            for (DiscountItem disi : dependenciesDisc) {

                if (disi.getItemName() != null && disi.getItemId() != null && disi.getPrice() != null) {
                    if (ruleColMap.size() > 0) {

                        String newRetailerPrice = formValueHelper.getColumnValue(ruleColMap.get(15).longValue(), Long.parseLong(disi.getItemId()));
                        disi.setCurrentPrice("" + newRetailerPrice);

                        if (newRetailerPrice != null) {
                            if (!newRetailerPrice.equals(disi.getPrice())) {
                                boolean isFieldChanged = convertItemPrice(ruleColMap, false, disi, newRetailerPrice, loadingMessage);
                                if (dataChanged && isFieldChanged) {
                                    dataChanged = true;
                                } else {
                                    dataChanged = false;
                                }
                            }
                        }
                    }
                }

            }

        } else {
            dataChanged = true;

        }

        return dataChanged;
    }

    /**
     * The follow-up work screen opens only when both the parent action spec and a work spec id are
     * found for this form key. Its result returns under request code 15.
     */
    private void openFollowupWork(FormRecord2 collectedData, boolean isFormLocked) {
        ActionSpecRepository2 actionSpecStore = ActionSpecRepository2.getInstance(getApplicationContext());
        ActionSpec2 parentSpec = actionSpecStore.getActionSpec(formKey);
        Long workSpecId = actionSpecStore.getWorkSpecId(formKey);
        if (parentSpec != null && workSpecId != null) {
            Intent intent = new Intent(AdvancedFormActivity.this, FollowupWorkActivity.class);
            intent.putExtra("canFormWorkFlowStatus", isFormLocked);
            intent.putExtra("editMode", true);
            intent.putExtra("workSpecId", workSpecId);
            intent.putExtra("form", collectedData);
            intent.putExtra("parentActionSpecId", actionSpecId);
            intent.putExtra("parentLocalWorkId", localWorkId);
            startActivityForResult(intent, 15);
        }
    }

    public static Intent openFormForWork(Context context, long localFormId, long actionSpecId, long workLocalId, boolean isWorkComplete, boolean allowEdit, FormMode formMode, boolean isForced, Long workSpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormRepository formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formRepository.getFormSpecId(localFormId);

        // Unlike openFormIntent, EDIT mode here resolves the latest spec id without first checking
        // that the stored id is positive.
        if (formMode == FormMode.EDIT) {
            in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
            formSpecId = formSpecRepository.getLatestSpecId(formSpecId);
            intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        } else {
            intent.putExtra("action_mode", FormType.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", workLocalId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", formMode);
        intent.putExtra("is_forced", isForced);
        // The work spec id extra is sent only when a value is supplied.
        if (workSpecId != null) {
            intent.putExtra("work_spec_id", workSpecId);
        }
        return intent;
    }

    /**
     * Only the one form key checked below is handled. The flow matches applyRulesForGuid, with its
     * own fixed keys and removal method.
     */
    private void applyTypeRules(String parentKey) {

        Long dfid = getIdByName("b3f037ae-057b-4ecf-9d41-ae8234b7c328");


        if (formKey.equalsIgnoreCase("44c07860-1872-400b-86f2-d5486e7a3bf2")) {


            List<DiscountItem> discountItems = FormEntity.listTypeRuleItems(database, dfid != null ? dfid : 0);

            FormEntity customerId_Column = FormEntity.findByKey(database, "607ecd61-a2e9-4522-8a56-9f28a99b7b2c", null);
            FormEntity stockValNew_Column = FormEntity.findByKey(database, "0c8d16fa-3ad3-4034-a7bb-ef065a735012", null);

            FormEntity customerId_Column_PRIMARY = FormEntity.findByPrimaryKey(database, customerId_Column.getPrimaryKey(), null);
            FormEntity stockValNew_Column_PRIMARY = FormEntity.findByPrimaryKey(database, stockValNew_Column.getPrimaryKey(), null);

            if (customerId_Column_PRIMARY != null && stockValNew_Column_PRIMARY != null) {
                if (customerId_Column_PRIMARY.getValue() != null && stockValNew_Column_PRIMARY.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {

                        List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column_PRIMARY.getValue(), stockValNew_Column_PRIMARY.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItemsD(removeiIdList);

                        } else {

                            List<FormEntity> storeChildEntities = FormEntity.listByParent(database, getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"));
                            for (FormEntity childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean recalculateRates(String formKey, List<DiscountItem> dependenciesDisc, StringBuilder loadingMessage) {
        boolean dataChanged = false;

        // Same result rule as recalculateValues: a null or empty list gives true. After any price
        // conversion returns false, the result stays false.
        if (dependenciesDisc != null && dependenciesDisc.size() >= 0) {
            boolean isWholesaler = false;
            // The first two form keys read the wholesaler price column. Every other key reads the
            // retailer price column.
            if (formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245") || formKey.equalsIgnoreCase("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
                isWholesaler = true;
            } else if (formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {

            } else if (formKey.equalsIgnoreCase("4c70bad7-d601-458e-878b-bc064209c107")) {

            }

            dataChanged = true;
            for (DiscountItem disi : dependenciesDisc) {

                if (disi.getItemName() != null && disi.getItemId() != null && disi.getPrice() != null) {


                    // The item id must be numeric text, because it is parsed as a long to look up
                    // the price row.
                    String newRetailerPrice = formValueHelper.getColumnValue(isWholesaler ? EffortProvider.CustomerColumns.COLUMN_WHOLESALER_PRICE : EffortProvider.CustomerColumns.COLUMN_RETAILER_PRICE
                            , Long.parseLong(disi.getItemId()));
                    disi.setCurrentPrice("" + newRetailerPrice);

                    if (newRetailerPrice != null) {
                        if (!newRetailerPrice.equals(disi.getPrice())) {
                            boolean isFieldChanged = convertItemQuantity(isWholesaler, disi, newRetailerPrice, loadingMessage);
                            if (dataChanged && isFieldChanged) {
                                dataChanged = true;
                            } else {
                                dataChanged = false;
                            }
                        }
                    }
                }

            }

        } else {
            dataChanged = true;

        }

        return dataChanged;
    }

    /**
     * Dismisses the wait dialog once a sync-done broadcast arrives and clears the reference so it
     * is not dismissed twice. Any exception while doing so is swallowed, so the broadcast never
     * crashes the activity.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(action)) {
                    if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
                        syncWaitDialog.dismiss();
                        syncWaitDialog = null;
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Returns true when location capture has started and will continue the save. Returns false
     * when neither the preference nor an explicit edit mode asks for a location, so nothing has
     * been started.
     */
    private boolean saveOrCaptureLocation(boolean isFullForm) {
        boolean signalStarted = true;

        // When this preference is set, location is captured on every save, whatever the action
        // mode.
        boolean captureLocationInFormUpdate = PreferenceStore.getInstance(getApplicationContext())
                .getBoolean("captureLocationInFormUpdate", false);

        if (captureLocationInFormUpdate) {

            startLocationCapture(isFullForm);
            return signalStarted;
        }

        boolean explicitFormEdit = isEditingDraft || actionMode == FormType.FILL_ACTION_FORM || actionMode == FormType.NEW_FORM ||
                actionMode == FormType.FILL_CUSTOMER_FORM;

        if (explicitFormEdit) {
            startLocationCapture(isFullForm);
            return signalStarted;
        }

        return false;
    }

    /**
     * Opens a new fill of the latest spec revision in EDIT mode. No local form, work or action
     * spec ids are passed.
     */
    public static Intent formIntentForAction(Context context, long formSpecId, FormType actionMode) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecRepository.getLatestSpecId(formSpecId).longValue());
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        return intent;
    }

    /**
     * For each child, the database row is deleted before its view is removed. The view's parent
     * must be a LinearLayout for the cast to hold.
     */
    private void removeChildFields(FormEntity parentEntity) {
        List<FormEntity> children = FormEntity.listChildren(database, parentEntity.getSectionKey(), true);
        for (FormEntity child : children) {
            FormEntity.deleteByViewId(database, child.getViewId());
            View childView = formContainer.findViewById(child.getViewId());
            ((LinearLayout) childView.getParent()).removeView(childView);
        }
    }



    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared case-insensitively. If "fieldSpecId" is missing,
            // Bundle.getLong reports 0.
            if (action.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    Bundle extras = intent.getExtras();
                    updateDownloadProgress(extras.getLong("fieldSpecId"),
                            extras.getInt("percentage"));
                }
            }
        }
    }



    private void exportGroupTables() {

        String activeDBName = getDatabasePath(getString(R.string.db_name)).getAbsolutePath();

        String targetTableDir = getApplicationContext().getApplicationInfo().dataDir
                + "/databases/";
        File rootDir = new File(targetTableDir);
        File[] files = rootDir.listFiles();
        Context context = this.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE);

        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Every .sqlite file in the app's databases directory is opened. The one whose
                    // path contains the name stored under "activeDB" becomes the database to
                    // attach. If none matches, the path of the db_name database is kept.
                    if (file.getName().endsWith(".sqlite")) {
                        DatabaseOpener.open(getApplicationContext(), file.getPath());

                        if (file.getPath().contains(pref.getString("activeDB", ""))) {
                            activeDBName = file.getAbsolutePath();
                        }
                    }
                }
            }
        }

        List<ColumnConfig> groupFields = in.dorsanex.effortplus.y3.ConfigLoader.getInstance(getApplicationContext())
                .getGroupFields(formSpecId);

        // Copy each group's entity rows from the active database into a local groups_ table
        for (ColumnConfig groupField : groupFields) {

            if (!TextUtils.isEmpty(groupField.getEntityTable())) {

                // The active database is attached under the alias "effort" for each group and
                // detached again at the end of the same iteration, because SQLite rejects
                // attaching a second database under an alias that is already in use.
                database.execSQL("ATTACH DATABASE '" + activeDBName + "' AS effort");

                in.dorsanex.effortplus.y3.EntityLookup formEntityStore = in.dorsanex.effortplus.y3.EntityLookup.getInstance(getApplicationContext());
                Long entityId = insertRecord(groupField);
                String entityTable = groupField.getEntityTable();
                String tableToCreate = "main.groups_" + groupField.getGroupKey();


                String sqlQuery = formEntityStore.buildSelectQuery(entityTable, entityId);

                // CREATE TABLE ... AS builds the table from the query's result columns and rows in
                // one step. It fails if main already holds a table of that name, so
                // groups_<groupKey> must not exist before this runs. The group key must also be
                // usable as part of an SQL identifier.
                database.execSQL("CREATE TABLE " + tableToCreate + " AS " + sqlQuery);
                database.execSQL("DETACH DATABASE effort");

            }
        }
    }

}
