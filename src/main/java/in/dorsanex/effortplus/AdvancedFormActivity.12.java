package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.data.EntityFieldRepository;
import in.dorsanex.effortplus.data.EntityIdRepository;
import in.dorsanex.effortplus.data.EntityRepository;
import in.dorsanex.effortplus.data.FieldSpecStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.data.ListUpdateSpecStore;
import in.dorsanex.effortplus.data.ListValidationSpecStore;
import in.dorsanex.effortplus.data.LocalStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.data.RecordStore;
import in.dorsanex.effortplus.data.StockRepository;
import in.dorsanex.effortplus.data.StockUpdateSpecStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.Entity;
import in.dorsanex.effortplus.model.EntityField;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.LinkedEntityConfig;
import in.dorsanex.effortplus.model.ListValidationSpec;
import in.dorsanex.effortplus.model.LocationDto;
import in.dorsanex.effortplus.model.StockEntry;
import in.dorsanex.effortplus.model.StockFieldSpec;
import in.dorsanex.effortplus.model.StockListSpec;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Form screen that fills, validates and saves a form together with its work item, and applies the
 * stock and list-quantity changes the form spec asks for. It also reacts to tab changes and
 * criteria results.
 */
public class AdvancedFormActivity extends BaseActivity implements FormController, TabLayout.c_2,
        CriteriaResultListener {
    private String formKey;
    private SQLiteDatabase database;
    private Long localFormId;
    private Long editModeId;
    private PreferenceStore preferenceAdapter;
    private FieldSpecStore fieldSpecStore;
    private FormRepository formRepository;
    /**
     * Concurrent map because child entries may be reached from more than one thread.
     */
    private ConcurrentHashMap<Long, ChildEntry> childEntries;
    private RecordStore recordStore;
    private ListValidationSpecStore listValidationSpecStore;
    private AlertDialog alertDialog;
    private LocalStore localStore;
    private EntityFieldRepository entityFieldRepository;
    private Work work;
    private long workSyncTimestamp;
    private EntityRepository entityRepository;
    private boolean isEditingDraft = false;
    private boolean hasEditedExistingForm = false;
    private ArrayList<FieldMapping> pendingFields = null;
    public boolean isBusy = false;
    /**
     * One map per in-section list-update spec, in spec order, keyed by the block position as a
     * decimal string ("0", "1", ...). The value is the quantity the form held before this edit.
     */
    List<HashMap> originalListSectionQuantities = new ArrayList<>();
    /**
     * One entry per non-section list-update spec, in spec order, with the quantity the form held
     * before this edit.
     */
    List<Double> originalListQuantities = new ArrayList<>();
    private boolean pendingUpdate;
    /**
     * Same layout as the list-update maps but for stock-update specs. It has no initial value, so
     * it must be filled before a non-draft existing form is saved, because only then is it read.
     */
    List<HashMap> originalStockSectionQuantities;
    List<Double> originalStockQuantities;

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case. Progress is forwarded only when a percentage
            // extra is present; the field spec id defaults to 0 if absent.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * Saves the record as final (not temporary). If commitWork is set, it then also makes the work
     * and its forms permanent and finishes saving.
     */
    private void saveForm(FormRecord formRecord, boolean submit, boolean updateStatus, boolean commitWork, boolean finalizeSubmit, DbSession dbSession) {

        // The modified time is taken from the created time, not the current clock.
        formRecord.setClientModifiedTime(formRecord.getClientCreatedTime());
        formRecord.setTemporary(false);

        // Filler id and name are kept if already set, so re-editing does not change who filled the
        // form. Only missing values are filled from the current employee.
        if (formRecord.getFilledById() == null) {
            formRecord.setFilledById(preferenceAdapter.getLong(dbSession, "employeeId"));
        }
        if (TextUtils.isEmpty(formRecord.getFilledByName())) {
            formRecord.setFilledByName(preferenceAdapter.getString(dbSession, "employeeName"));
        }

        // The modifier is always overwritten with the current employee.
        formRecord.setModifiedById(preferenceAdapter.getLong(dbSession, "employeeId"));
        formRecord.setModifiedByName(preferenceAdapter.getString(dbSession, "employeeName"));
        formRecord.setDirty(false);

        // The form is saved before the work, so the work commit below finds the record in place.
        formRepository.save(dbSession, formRecord, false, null);

        if (commitWork) {
            work.setTemporary(false);

            WorkRepository.getInstance(getApplicationContext()).save(dbSession, work, null, false);
            // Runs after the work itself is saved, so every form of this work loses its temporary
            // flag together with the work.
            formRepository.setTemporaryForWork(work.getLocalId(), false);
            WorkStatusRepository.getInstance(getApplicationContext()).updateStatus(workSyncTimestamp, false);
            finishSaving();
        }
    }

    /**
     * Looks up record ids of the configured table for the record this column points to.
     */
    private List<Long> queryRecordIds(ColumnConfig param) {
        FormEntity pageContext = new FormEntity();
        pageContext.setTableName(param.getTableName());
        pageContext.setType(14);
        pageContext.setRecordId(getRecordId(param));
        return SessionManager.queryIds(this, pageContext);
    }

    /**
     * Only delegates; the message builder collects the reason when the check fails.
     */
    private boolean checkStockAvailability(String productId, List<LinkedEntityConfig> lookupMappings, StringBuilder message) {

        return recalculateRates(productId, lookupMappings, message);
    }

    public static Intent createEditIntent(Context context, Long workLocalId, Entity entity,
                                          String checkInReason, boolean forceCheckIn, Location location,
                                          String action, FormController.FormType actionMode, Long formSpecId) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);
        // The intent carries the latest form spec id derived from the given one, not the id passed
        // in.
        Long latestFormSpecId = FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(formSpecId);
        intent.putExtra("mode", FormController.FormMode.EDIT);
        intent.putExtra("localWorkId", workLocalId);
        intent.putExtra("entity", entity);
        intent.putExtra("checkInReason", checkInReason);
        intent.putExtra("isForceCheckIn", forceCheckIn);
        intent.putExtra("location", location);
        intent.putExtra("action", action);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("formSpecId", latestFormSpecId);
        return intent;
    }

    private String buildFormUrl(Attachment attachment, Integer maxPages) {
        Uri.Builder url = Uri.parse(attachment.getUrl()).buildUpon();
        // Returns null when the query parameters cannot be appended, so callers must handle a
        // missing URL.
        if (!appendQueryParams(attachment, maxPages, url))
            return null;
        String builtUrl = url.toString();
        return builtUrl;
    }

    public static Intent createLocationIntent(Context context, long formSpecId, FormController.FormType actionMode, LocationDto locationDto) {
            Intent intent = new Intent(context, AdvancedFormActivity.class);
            intent.putExtra("formSpecId",
                    FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(Long.valueOf(formSpecId)).longValue());
            intent.putExtra("mode", FormController.FormMode.EDIT);
            intent.putExtra("action_mode", actionMode);
            intent.putExtra("locationDto", locationDto);

            return intent;
    }

    // Tries the "from" units first, then the lot-based "to" units; returns true as soon as enough stock is deducted.
    private boolean deductStockFromUoms(Long entityId, HashMap<Integer, Long> entityIds, Long lotId,
                                        HashMap<Integer, Long> lotIds, HashMap<Integer, Long> lotEntityIds,
                                        boolean convertUp, String productId, String uom, HashMap<Long, Double> stockMap,
                                        StringBuilder message, Double availableQuantity, Double requiredQuantity,
                                        Double realQuantity, String uomValue, List<String> fromUoms) {
        // Starts empty so the first lookup of "remainingQuan" yields null and the full required
        // quantity is used.
        HashMap results = new HashMap<>();
        Double remainingQuantity = requiredQuantity;
        // Each unit gets the quantity left over by the previous unit. For example, with 10
        // required and 6 taken by the first unit, the second is asked for 4.
        for (String uomIdentifier : fromUoms) {
            EffortApplication.logDebug("FromUOM for the Product", productId + "," + uomIdentifier);

            results = allocateStock(lotEntityIds, entityId, entityIds, lotId, lotIds, uomIdentifier, convertUp, productId, uom,
                    availableQuantity,
                    results.get("remainingQuan") != null && ((Double) results.get("remainingQuan")).doubleValue() != 0.0
                    ? (Double) results.get("remainingQuan") : remainingQuantity, stockMap, message);

            if (results != null && results.size() > 0) {
                EffortApplication.logDebug("Deduct from higher Quan", productId + "," + results);

                // An isValid of 1.0 means the requirement is fully covered. The method returns at
                // once, so later units are not touched.
                if (((Double) results.get("isValid")).doubleValue() == 1.0) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuantity = (Double) results.get("remainingQuan");
            }
        }
        // Falls back to the lot conversion units only when no unit gave a result or the last
        // result was not valid.
        if (results.size() == 0 || (results.size() > 0 && ((Double) results.get("isValid")).doubleValue() == 0.0)) {
            List<String> toUomListData = new ArrayList<String>();
            HashMap<String, Double> resultToUom = new HashMap<>();
            // The conversion list here depends on the lot ids and not on convertUp.
            toUomListData = entityFieldRepository.getLotConversionUoms(lotId, lotIds, uomValue, uom, false);
            for (String uomIdentifierTo : toUomListData) {

                EffortApplication.logDebug("ToUom for the Product", productId + "," + uomIdentifierTo);

                resultToUom = allocateStockByLot(entityId, entityIds, lotId, lotIds, lotEntityIds, uomIdentifierTo, convertUp,
                        productId, uom, availableQuantity,
                        resultToUom != null && resultToUom.size() > 0 && resultToUom.get("remainingQuan") != null
                        && resultToUom.get("remainingQuan").doubleValue() != 0.0 ? resultToUom.get("remainingQuan") : remainingQuantity,
                        stockMap, message);

                if (resultToUom != null && resultToUom.size() > 0 && resultToUom.get("isValid").doubleValue() == 1.0) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        // Reached only when no unit covered the requirement. One line per product is appended to
        // the message; productId must parse as a long.
        String productName = entityRepository.getEntityName(Long.parseLong(productId));
        // The message reports the available quantity passed in, not what is left after partial
        // deductions.
        if (availableQuantity > 0.0) {
            message.append(productName + " has " + availableQuantity + " stock");
        } else {
            message.append(productName + " stock not available");
        }
        message.append("\n");
        return false;
    }

    private void goToNextTab(View nextButton) {
        TabLayout myTabLayout = findViewById(R.id.tabs);
        int totalTabs = myTabLayout.getTabCount();
        int currentPosition = myTabLayout.getSelectedTabPosition();
        // On the last tab the selection stays put, but the buttons are still refreshed.
        if (currentPosition < totalTabs - 1) {
            currentPosition += 1;
            TabLayout.Tab nextTab = myTabLayout.getTabAt(currentPosition);
            nextTab.select();
        }
        updateNavigationButtons();
    }

    /**
     * Applies the quantity fields of the form to stock records, one stock-update spec at a time.
     */
    private void updateStockFields(DbSession dbSession) {
        StockUpdateSpecStore specStore = StockUpdateSpecStore.getInstance(getApplicationContext());
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        EntityIdRepository entityIdRepository = EntityIdRepository.getInstance(getApplicationContext());
        List<StockFieldSpec> specs = specStore.getSpecs(formKey);
        int updateType = specStore.getUpdateType(formKey);
        boolean updateOnApproval = formSpecRepository.isStockUpdateOnApproval(formKey);
        // Nothing is changed when there are no specs, when the update type is 2, or when stock is
        // updated on approval instead.
        if (specs != null && specs.size() != 0 && updateType != 2 && !updateOnApproval) {
            StockRepository stockRepository = StockRepository.getInstance(getApplicationContext());
            // sectionIndex advances only for in-section specs and fieldIndex only for the others.
            // Both must match the order used to fill the original-quantity lists.
            int sectionIndex = 0;
            int fieldIndex = 0;
            for (StockFieldSpec spec : specs) {
                if (spec.isInSection()) {
                    Long sectionSpecId = fieldSpecStore.getSectionSpecId(spec.getListFieldUniqueId());
                    int instanceIndex = 0;
                    for (FormEntity section : FormEntity.getSectionInstances(database, sectionSpecId, false)) {
                        FormEntity listValue = FormEntity.getFieldValue(database, spec.getListFieldUniqueId(), section.getInstanceId());
                        FormEntity quantityValue = FormEntity.getFieldValue(database, spec.getQuantityFieldUniqueId(), section.getInstanceId());
                        if (listValue != null && listValue.hasValue()) {
                            Double stockQuantity = 0.0;
                            if (quantityValue != null && quantityValue.getValue() != null) {
                                Double quantity;
                                // when re-editing a submitted form only the difference to the original quantity counts
                                if (hasEditedExistingForm && !isEditingDraft && spec.getOperation() != 3) {
                                    // With an original of 5 and a current value of 8, the stock is
                                    // updated by 3. Lowering it to 2 gives -3.
                                    String originalQuantity = originalStockSectionQuantities.get(sectionIndex).get("" + instanceIndex).toString();
                                    quantity = Double.parseDouble(quantityValue.getValue()) - Double.parseDouble(originalQuantity);
                                } else {
                                    quantity = Double.parseDouble(quantityValue.getValue());
                                }
                                StockEntry stock = stockRepository.getStock(
                                        entityIdRepository.getEntityId(dbSession, Long.parseLong(listValue.getLocalValue())),
                                        spec.getStockFieldUniqueId());
                                // A missing stock row or quantity is treated as a current stock of
                                // 0.
                                AppUtils.updateStock(dbSession,
                                        stock != null && stock.getQuantity() != null ? Double.valueOf(Double.parseDouble(stock.getQuantity())) : stockQuantity,
                                        quantity, stock, spec, getApplicationContext());
                            }
                        }
                        // Counted for every block, including blocks without a list value, so the
                        // key matches the block position.
                        instanceIndex++;
                    }
                    sectionIndex++;
                    continue;
                }
                Double quantity = 0.0;
                Double stockQuantity = 0.0;
                FormEntity quantityValue = FormEntity.getFieldValue(database, spec.getQuantityFieldUniqueId(), null);
                FormEntity listValue = FormEntity.getFieldValue(database, spec.getListFieldUniqueId(), null);
                String listLocalId;
                if (listValue != null) {
                    listLocalId = listValue.getLocalValue();
                } else {
                    listLocalId = null;
                }
                if (listLocalId != null) {
                    Long entityId = entityIdRepository.getEntityId(dbSession, Long.parseLong(listLocalId));
                    StockEntry stock;
                    // Without a mapped entity id no stock row is looked up, but the update still
                    // runs with a stock of 0.
                    if (entityId == null) {
                        stock = null;
                    } else {
                        stock = stockRepository.getStock(entityId, spec.getStockFieldUniqueId());
                    }
                    if (stock != null && stock.getQuantity() != null) {
                        stockQuantity = Double.parseDouble(stock.getQuantity());
                    }
                    if (quantityValue != null && quantityValue.getValue() != null) {
                        // For operation 3 the full field value is used even when re-editing.
                        quantity = hasEditedExistingForm && !isEditingDraft && spec.getOperation() != 3
                                ? Double.valueOf(Double.parseDouble(quantityValue.getValue()) - originalStockQuantities.get(fieldIndex).doubleValue())
                                : Double.valueOf(Double.parseDouble(quantityValue.getValue()));
                    }
                    AppUtils.updateStock(dbSession, stockQuantity, quantity, stock, spec, getApplicationContext());
                }
                // Advances even when no list item was chosen, keeping the index aligned with the
                // spec order.
                fieldIndex++;
            }
        }
    }

    /**
     * Same search as the lot-based variant but without lot ids. The fallback units run in the
     * direction given by convertUp.
     */
    private boolean deductStock(boolean convertUp, String productId, String uom, HashMap<Long, Double> stockMap,
                                StringBuilder message, Double availableQuantity, Double requiredQuantity,
                                Double realQuantity, String uomValue, List<String> fromUoms) {
        HashMap results = new HashMap<>();
        Double remainingQuantity = requiredQuantity;
        for (String uomIdentifier : fromUoms) {
            EffortApplication.logDebug("FromUOM for the Product", productId + "," + uomIdentifier);
            // The first call gets the full required quantity; later calls get the remainder of the
            // previous unit.
            results = allocateStockQuantity(uomIdentifier, convertUp, productId, uom, availableQuantity,
                    results.get("remainingQuan") != null && ((Double) results.get("remainingQuan")).doubleValue() != 0.0
                    ? (Double) results.get("remainingQuan") : remainingQuantity, stockMap, message);
            if (results != null && results.size() > 0) {
                EffortApplication.logDebug("Deduct from higher Quan", productId + "," + results);
                if (((Double) results.get("isValid")).doubleValue() == 1.0) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuantity = (Double) results.get("remainingQuan");
            }
        }
        // The conversion units are tried only if the units above left the requirement uncovered.
        if (results.size() == 0 || (results.size() > 0 && ((Double) results.get("isValid")).doubleValue() == 0.0)) {
            List<String> toUomListData = new ArrayList<String>();
            HashMap<String, Double> resultToUom = new HashMap<>();
            toUomListData = convertUp
                    ? entityFieldRepository.getConversionUoms(uomValue, uom, false)
                    : entityFieldRepository.getReverseConversionUoms(uomValue, uom, false);
            for (String uomIdentifierTo : toUomListData) {
                EffortApplication.logDebug("ToUom for the Product", productId + "," + uomIdentifierTo);
                resultToUom = allocateStockByItem(uomIdentifierTo, convertUp, productId, uom, availableQuantity,
                        resultToUom != null && resultToUom.size() > 0 && resultToUom.get("remainingQuan") != null
                        && resultToUom.get("remainingQuan").doubleValue() != 0.0 ? resultToUom.get("remainingQuan") : remainingQuantity,
                        stockMap, message);
                if (resultToUom != null && resultToUom.size() > 0 && resultToUom.get("isValid").doubleValue() == 1.0) {
                    EffortApplication.logDebug("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        String productName = entityRepository.getEntityName(Long.parseLong(productId));
        if (availableQuantity > 0.0) {
            message.append(productName + " has " + availableQuantity + " stock");
        } else {
            message.append(productName + " stock not available");
        }
        message.append("\n");
        return false;

    }

    private void goToPreviousTab(View backButton) {
        TabLayout myTabLayout = findViewById(R.id.tabs);
        int currentPosition = myTabLayout.getSelectedTabPosition();
        // On the first tab the selection stays put, but the buttons are still refreshed.
        if (currentPosition > 0) {
            currentPosition -= 1;
            TabLayout.Tab previousTab = myTabLayout.getTabAt(currentPosition);
            previousTab.select();
        }
        updateNavigationButtons();
    }

    /**
     * Applies form quantities to list entity fields. The update message collects a trace that is
     * logged and passed on to the update.
     */
    private void updateOfflineListValues(DbSession dbSession, boolean isSubmit) {
        ListUpdateSpecStore specStore = ListUpdateSpecStore.getInstance(getApplicationContext());
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        List<StockListSpec> listSpecs = specStore.getSpecs(formKey);
        int listUpdatingType = specStore.getUpdateType(formKey);
        boolean listUpdateOnApproval = formSpecRepository.isListUpdateOnApproval(formKey);
        StringBuilder updateMessage = new StringBuilder();
        updateMessage.append("stock Type and listUpdateOnApproval : " + listUpdatingType + ", " + listUpdateOnApproval + "\n");

        // An empty spec list simply loops zero times; a null list, update type 2 or update on
        // approval skips all changes.
        if (listSpecs != null && listUpdatingType != 2 && !listUpdateOnApproval) {

            EntityFieldRepository store = EntityFieldRepository.getInstance(getApplicationContext());
            int fieldIndex = 0;
            int sectionIndex = 0;
            for (StockListSpec listSpec : listSpecs) {
                if (listSpec.isInSection()) {
                    updateMessage.append(" list field in section : " + listSpec.toString() + "\n");
                    Long sectionSpecId = fieldSpecStore.getSectionSpecId(listSpec.getListFieldUniqueId());
                    updateMessage.append(" list field in section specId: " + sectionSpecId + " \n");
                    int instanceIndex = 0;
                    for (FormEntity section : FormEntity.getSectionInstances(database, sectionSpecId, false)) {
                        FormEntity listValue = FormEntity.getFieldValue(database, listSpec.getListFieldUniqueId(), section.getInstanceId());
                        FormEntity quantityValue = FormEntity.getFieldValue(database, listSpec.getQuantityFieldUniqueId(), section.getInstanceId());
                        if (listValue != null && listValue.hasValue()) {
                            updateMessage.append(" Offline List field inside section block : " + listValue.toString() + "\n");
                            Double entityQuantity = 0.0;
                            if (quantityValue != null && quantityValue.getValue() != null) {
                                updateMessage.append(" Quantity field inside section block :" + quantityValue.toString() + "\n");
                                Double currentQuantity;
                                // Like the stock update, a re-edited non-draft form contributes
                                // only the difference to its original quantity, except for
                                // operation 3.
                                if (hasEditedExistingForm && !isEditingDraft && listSpec.getOperation().intValue() != 3) {
                                    String originalQuantity = originalListSectionQuantities.get(sectionIndex).get("" + instanceIndex).toString();
                                    currentQuantity = Double.parseDouble(quantityValue.getValue()) - Double.parseDouble(originalQuantity);
                                } else {
                                    currentQuantity = Double.parseDouble(quantityValue.getValue());
                                }
                                updateMessage.append(" Editing existing form , editing draft form and list sectionFields HashMap "
                                        + hasEditedExistingForm + ", " + isEditingDraft + "\n");
                                updateMessage.append("Currentquantity : " + currentQuantity + "\n");
                                EntityField entityValue = store.getEntityField(Long.parseLong(listValue.getLocalValue()), listSpec.getEntityFieldUniqueId());
                                if (entityValue != null && entityValue.getValue() != null) {
                                    updateMessage.append("EntityField Before Update: " + entityValue.toString() + "\n");
                                    // A missing entity field value counts as 0 before the update.
                                    entityQuantity = Double.parseDouble(entityValue.getValue());
                                }
                                EffortApplication.logInfo("AdvancedFormActivity",
                                        "Offline list update data in section : " + updateMessage.toString() + "\n");
                                AppUtils.updateListStock(dbSession, entityQuantity, currentQuantity, entityValue, listSpec,
                                        getApplicationContext(), localFormId, updateMessage, isSubmit);
                            }
                        }
                        // Incremented for every block so the string key matches the stored
                        // original-quantity map.
                        instanceIndex++;
                    }
                    sectionIndex++;
                } else {
                    Double quantity = 0.0;
                    Double entityQuantity = 0.0;
                    String listLocalId = null;
                    FormEntity quantityValue = FormEntity.getFieldValue(database, listSpec.getQuantityFieldUniqueId(), null);
                    FormEntity listValue = FormEntity.getFieldValue(database, listSpec.getListFieldUniqueId(), null);
                    if (listValue != null) {
                        listLocalId = listValue.getLocalValue();
                    }
                    if (listLocalId != null) {
                        updateMessage.append(" ListLocalId: " + listLocalId + "\n");
                        EntityField entityValue = store.getEntityField(Long.valueOf(Long.parseLong(listLocalId)), listSpec.getEntityFieldUniqueId());
                        if (entityValue != null && entityValue.getValue() != null) {
                            entityQuantity = Double.parseDouble(entityValue.getValue());
                            updateMessage.append(" Entity field : " + entityValue.toString() + "\n");
                            updateMessage.append(" Actual Quantity : " + entityQuantity + "\n");
                        }
                        if (quantityValue != null && quantityValue.getValue() != null) {
                            updateMessage.append(" Target List View field : " + quantityValue.toString() + "\n");
                            if (hasEditedExistingForm && !isEditingDraft && listSpec.getOperation().intValue() != 3) {
                                updateMessage.append("Editing existing form , editing draft form and list sectionFields HashMap "
                                        + hasEditedExistingForm + ", " + isEditingDraft + "\n");
                                quantity = Double.parseDouble(quantityValue.getValue()) - originalListQuantities.get(fieldIndex).doubleValue();
                            } else {
                                quantity = Double.parseDouble(quantityValue.getValue());
                            }
                        }
                        updateMessage.append("Quantity value " + quantity + "\n");
                        EffortApplication.logInfo("AdvancedFormActivity",
                                "Offline list update data: " + updateMessage.toString() + "\n");
                        AppUtils.updateListStock(dbSession, entityQuantity, quantity, entityValue, listSpec,
                                getApplicationContext(), localFormId, updateMessage, isSubmit);
                    }
                    // Advances even without a chosen list item so the next non-section spec reads
                    // its own original quantity.
                    fieldIndex++;
                }
            }
        }
    }

    /**
     * Only the first list-validation spec is checked. No spec, a null first spec, or no chosen
     * list item all count as valid.
     */
    private boolean isListStockValid() {
        List<ListValidationSpec> specs = listValidationSpecStore.getSpecs(formKey);
        if (specs != null && specs.size() != 0) {
            ListValidationSpec spec = specs.get(0);
            if (spec == null) {
                return true;
            }
            if (spec.isInSection()) {
                // sums up the quantities per selected list item over all section blocks
                HashMap<String, Double> quantities = new HashMap<>();
                Long sectionSpecId = fieldSpecStore.getSectionSpecId(spec.getListFieldUniqueId());
                for (FormEntity section : FormEntity.getSectionInstances(database, sectionSpecId, false)) {
                    FormEntity listValue = FormEntity.getFieldValue(database, spec.getListFieldUniqueId(), section.getInstanceId());
                    FormEntity quantityValue = FormEntity.getFieldValue(database, spec.getQuantityFieldUniqueId(), section.getInstanceId());
                    if (listValue != null && listValue.hasValue()) {
                        // Repeated items add up. Two blocks choosing the same item with 2 and 3
                        // give a single entry of 5.
                        Double previousQuantity = quantities.get(listValue.getLocalValue());
                        Double quantity = 0.0;
                        if (quantityValue != null && quantityValue.getValue() != null) {
                            quantity = Double.parseDouble(quantityValue.getValue());
                        }
                        if (previousQuantity != null) {
                            quantity = previousQuantity + quantity;
                        }
                        quantities.put(listValue.getLocalValue(), quantity);
                    }
                }
                // In the section case the per-item totals are passed and the scalar arguments are
                // -1 placeholders.
                return AppUtils.validateListStock(-1.0, -1.0, -1L, spec, quantities, getApplicationContext(), formKey);
            }
            Double quantity = 0.0;
            Double entityQuantity = 0.0;
            FormEntity quantityValue = FormEntity.getFieldValue(database, spec.getQuantityFieldUniqueId(), null);
            FormEntity listValue = FormEntity.getFieldValue(database, spec.getListFieldUniqueId(), null);
            String listLocalId = listValue != null ? listValue.getLocalValue() : null;
            if (listLocalId != null) {
                // The local list value is used directly as the entity id for the field lookup.
                Long entityId = Long.parseLong(listLocalId);
                EntityField entityField = EntityFieldRepository.getInstance(getApplicationContext())
                        .getEntityField(entityId, spec.getEntityFieldUniqueId());
                // A missing entity value or quantity counts as 0, and no map is passed in the
                // single-field case.
                return AppUtils.validateListStock(
                        entityField != null && entityField.getValue() != null ? Double.valueOf(Double.parseDouble(entityField.getValue())) : entityQuantity,
                        quantityValue != null && quantityValue.getValue() != null ? Double.valueOf(Double.parseDouble(quantityValue.getValue())) : quantity,
                        entityId, spec, null, getApplicationContext(), formKey);
            }
        }
        return true;
    }

}
