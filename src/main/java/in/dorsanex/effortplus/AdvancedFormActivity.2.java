package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.NumberUtils;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.dao.EmployeeStore;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FormLockManager;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.dao.OrderConstraintStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.dao.WorkStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.DispatchConstraint;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.OrderConstraint;
import in.dorsanex.effortplus.model.QueryParam;
import in.dorsanex.effortplus.model.RequestParam;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {
    private FormLookup formStore;
    private String formKey;
    private SQLiteDatabase database;
    private Long localFormId;
    private Long pendingFormId;
    private Context context;
    private Long formSubmissionId;
    private boolean dirty;
    private FormHost.FormType actionMode;
    private LinearLayout formContainer;
    private Button nextTabButton;
    private Button previousTabButton;
    private PreferenceStore preferences;
    private AlertStore formIdResolver;
    private FormRepository formRepository;
    private ConcurrentHashMap<Long, FieldSpec> fieldInstanceCache;
    private ConcurrentHashMap<Long, ChildEntry> formCache2;
    private WorkStore workStore;
    private FieldRenderer fieldViewStore;
    private AlertDialog alertDialog;
    private Double lastPrice;
    HashMap<String, Double> amountByKey;
    private InventoryStore actionStore;
    private ContractStore stockCalculator;
    private EntityLookup actionService;
    private Double cachedTotal;
    HashMap<String, Double> quantityMap;
    private ArrayList<FieldMapping> pendingFields = null;
    public boolean editable = false;
    List<HashMap> originalListQuantities = new ArrayList<>();
    List<Double> amounts = new ArrayList<>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();
    private boolean restored;
    private HashMap<Integer, Long> fieldIdMap2;
    List<HashMap> originalSectionQuantities;
    List<Double> doubleList;

    /**
     * Reacts only to the "download_progress" action, matched case-insensitively, and only when a
     * percentage is present. It forwards that percentage with the field spec id.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }

        }
    }

    /**
     * Fixed params are added with their configured value. All other params are read from the given
     * instance. The method returns false at the first field with no stored entry, and any params
     * already added stay on the builder. It returns true when the attachment has no params.
     */
    private boolean appendFieldValues(Attachment attachment, Integer instanceIndex, h.y.b_2 requestBuilder) {
        CustomerStore customerStore = CustomerStore.getInstance(this.getApplicationContext());
        List<RequestParam> payloadFields = customerStore.getParams(attachment.getId());
        if (payloadFields == null) {
            return true;
        } else {
            Iterator<RequestParam> iterator = payloadFields.iterator();

            while (iterator.hasNext()) {
                RequestParam payloadField = iterator.next();
                String paramName = payloadField.getName();
                if (payloadField.isFixed()) {
                    requestBuilder.f(paramName, payloadField.getFixedValue());
                } else {
                    FormEntity formSubmissionEntry = FormEntity.findByFieldKey(this.database, payloadField.getFieldKey(), instanceIndex);
                    if (formSubmissionEntry == null) {
                        return false;
                    }

                    requestBuilder.f(paramName, formSubmissionEntry.getDisplayValue());
                }
            }

            return true;
        }
    }

    /**
     * Returns an empty list when there is no local form. Every entry value must parse as a long.
     */
    private List<Long> loadSubmissionIds(ColumnConfig config) {
        ContactStore contactStore2 = ContactStore.getInstance(this.getApplicationContext());
        ArrayList<Long> sublist;
        sublist = new ArrayList<>();

        List<EntityValue> results;
        if (this.localFormId != null) {
            results = contactStore2.getEntries(this.localFormId, this.getSubformId(config));
            Iterator<EntityValue> iterator = results.iterator();

            while(iterator.hasNext()) {
                EntityValue cfd = iterator.next();
                sublist.add(Long.parseLong(cfd.getValue()));
            }
        }

       return sublist;
    }

    // Checks every visible line item for a defined price and a valid quantity
    private boolean checkProductPrices2(HashMap<Long, Double> editedQuantityFields, StringBuilder errorStringBuilder ) {
        // Database logging is switched on for the check when logs are enabled, and switched back
        // off after the loop.
        if (this.preferences.getBoolean("enableLogs", false)) {
            this.preferences.putString("dbLoggingEnabled", "true");
        }

        Long formId;
        String amountFieldId;
        boolean criteriaRequired;
        String productIdField;
        String unitFieldId;
        // Only these two form keys carry line-item price checks. Any other form has no line form
        // id and passes straight away. The two keys differ in whether criteria are used when
        // resolving the product.
        if (this.formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
            formId = getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db");
            unitFieldId = "0114f7bc-8ba4-4cea-86f8-f6e9120f3c8f";
            productIdField = "030139c8-ec45-49d1-991d-17ec4ada51db";
            amountFieldId = "7d04e66b-a15e-49bb-9534-ea2068fe1c74";
            criteriaRequired = false;
        } else if (this.formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {
            formId = getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354");
            productIdField = "21122eb2-8f55-4167-bf2d-d50596e05354";
            unitFieldId = "ca124afb-f202-42a3-b60b-12fb77027e65";
            amountFieldId = "744a920e-7781-4bc8-8b29-d61654804d45";
            criteriaRequired = true;
        } else {
            formId = null;
            amountFieldId = "";
            unitFieldId = "";
            productIdField = "";
            criteriaRequired = false;
        }

        if (formId == null) {
            return true;
        }
        boolean stockSufficient = true;
        boolean valid1 = true;
        for (FormEntity cfd : FormEntity.listInstances(this.database, formId, false)) {
            // Rows with no visibility entry count as visible. The map is keyed by the row id as a
            // string.
            boolean fieldVisible = this.fieldVisibility.containsKey("" + cfd.getId()) ? this.fieldVisibility.get("" + cfd.getId()).booleanValue() : true;
            if (fieldVisible) {
                FormEntity productKeyEntry = FormEntity.findByFieldKey(this.database, productIdField, cfd.getInstanceId());
                FormEntity unitEntry = FormEntity.findByFieldKey(this.database, unitFieldId, cfd.getInstanceId());
                FormEntity qtyEntry = FormEntity.findByFieldKey(this.database, amountFieldId, cfd.getInstanceId());

                // A row missing its product, quantity or unit is skipped and does not affect the
                // result.
                if (productKeyEntry != null && productKeyEntry.getRemoteValue() != null && qtyEntry != null && qtyEntry.getRemoteValue() != null && unitEntry != null && unitEntry.getValue() != null) {
                    String productIdStr = this.stockCalculator.getPrice(criteriaRequired, this.stockCalculator.resolveProductId(criteriaRequired, Long.parseLong(productKeyEntry.getRemoteValue())), qtyEntry.getRemoteValue());
                    if (this.formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8") || this.formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {
                        if (productIdStr == null) {
                            String s = this.actionService.getName(Long.parseLong(this.stockCalculator.resolveProductId(criteriaRequired, Long.parseLong(productKeyEntry.getRemoteValue())))) + ", " + qtyEntry.getDisplayValue() + " product price not defined";
                            // Identical messages are added once only, so repeated rows give a
                            // single message. Messages are separated by a blank line.
                            if (!errorStringBuilder.toString().contains(s)) {
                                errorStringBuilder.append(s);
                                errorStringBuilder.append("\n\n");
                            }

                            stockSufficient = false;
                        } else {
                            stockSufficient = this.checkStockForUnit(criteriaRequired, productIdStr, unitEntry.getValue(), qtyEntry.getRemoteValue(), editedQuantityFields, errorStringBuilder);
                        }
                    }

                    // Once any row fails, the result stays false. The remaining rows are still
                    // checked so that all their messages are collected.
                    if (valid1 && stockSufficient) {
                        valid1 = true;
                    } else {
                        valid1 = false;
                    }
                }
            }
        }
        if (this.preferences.getBoolean("enableLogs", false)) {
            this.preferences.putString("dbLoggingEnabled", "false");
        }
        return valid1;
    }

    /**
     * For each subform, its template is written once when any of its print variables appears in
     * the directive or in the last template variable. The break stops a second write when several
     * variables match.
     */
    private void writeMatchingLines(String formLevelDirective, ByteArrayOutputStream outputStream, boolean suppressLabels) throws IOException {
        List<FormEntity> subformFields = FormEntity.listSubformFields(this.database);
        Iterator<FormEntity> subformIterator = subformFields.iterator();

        while(subformIterator.hasNext()) {
            FormEntity record = subformIterator.next();
            List<String> fieldsOnForm = FormEntity.listPrintVariables(this.database, record.getFormId());
            String actualTemplate = "";
            List<String> variables = AppUtils.extractTemplateVariables(formLevelDirective);
            Iterator<String> variableIterator = variables.iterator();

            while(variableIterator.hasNext()) {
                String var = variableIterator.next();
                // Each pass overwrites actualTemplate, so only the last variable, with its
                // brackets stripped, is compared.
                actualTemplate = var.substring(1, var.length() - 1);
            }

            Iterator<String> fieldIterator = fieldsOnForm.iterator();

            while(fieldIterator.hasNext()) {
                String fieldKey = fieldIterator.next();
                String var = "<" + fieldKey + ">";
                if (actualTemplate.contains(var) || formLevelDirective.contains(var)) {
                    this.writeTemplateLines(formLevelDirective, outputStream, record.getFormId(), suppressLabels);
                    break;
                }
            }
        }

    }

    /**
     * Builds the query string for an attachment. The result is false when a non-special field has
     * no stored entry, and params added before that point remain on the builder.
     */
    private boolean appendQueryParams(Attachment attachment, Integer instanceIndex,
                                      Uri.Builder builder) {
        List<QueryParam> payloads = AttachmentStore.getInstance(this.getApplicationContext())
                .getParams(attachment.getId());
        if (payloads == null) {
            return true;
        }
        for (QueryParam payload : payloads) {
            String paramKey = payload.getName();
            if (payload.isFixed()) {
                builder.appendQueryParameter(paramKey, payload.getFixedValue());
                continue;
            }
            FormEntity entity = FormEntity.findFirstByFieldKey(database, payload.getFieldKey(), null);
            // The first match decides the scope. A field that belongs to a subform instance is
            // looked up again for the requested instance, while a form-level field keeps the first
            // match.
            if (entity != null && entity
                    .getInstanceId() != null) {
                entity = FormEntity.findByFieldKey(database, payload.getFieldKey(), instanceIndex);
            }
            String paramValue = "";
            // -15 stands for the employee, -100 for the pending form
            if (TextUtils.equals(payload.getFieldType() + "", -15L + "")) {
                paramValue = preferences
                        .getString("employeeId");
            } else if (TextUtils.equals(payload.getFieldType() + "", -100 + "")) {
                // "-1" is sent when there is no pending form.
                paramValue = pendingFormId != null ? pendingFormId + "" : "-1";
            } else if (entity != null && entity.getType() != null) {
                if (entity.getType().intValue() == 11) {
                    paramValue = entity.getValue();
                } else if (entity.getType().intValue() == 3) {
                    paramValue = entity.getValue();
                } else {
                    paramValue = entity.getDisplayValue();
                }

            }
            // The employee and pending-form params need no stored field, so only other params fail
            // on a missing entry.
            if (entity == null &&
                    !TextUtils.equals(payload.getFieldType() + "", -15L + "") &&
                    !TextUtils.equals(payload.getFieldType() + "", -100 + "")) {
                return false;
            }
            builder.appendQueryParameter(paramKey, paramValue);
        }
        return true;
    }

    /**
     * Returns 0 when the intent has no local form id.
     */
    public static Long getLocalFormId(Intent intent) {
        return IntentExtras.getLongExtra(intent, "localFormId", 0L);
    }

    /**
     * Every field is validated, without stopping at the first failure, so all errors are shown at
     * once. Focus is not moved to the failing field.
     */
    private boolean validateAllFields() {
        boolean valid = true;
        List<FormEntity> entries = FormEntity.listAllFields(this.database, null);
        Iterator<FormEntity> iterator = entries.iterator();

        while(iterator.hasNext()) {
            FormEntity cfd = iterator.next();
            FormFieldBase viewField = FieldControllerFactory.create(this, this, this.formContainer, cfd);
            ValidationState state = new ValidationState();
            state.setShowErrors(true);
            state.setRequestFocus(false);
            if (!viewField.validate(state)) {
                valid = false;
            }
        }

        // The stock check runs only when every field passed and the form has changes.
        if (valid && this.dirty) {
            return this.checkStockSufficiency();
        }

        return valid;
    }

    /**
     * Writes the directive line by line without column handling. Any exception ends the writing
     * and is ignored, leaving the lines written so far.
     */
    private void writeEachLine(String formLevelDirective, ByteArrayOutputStream outputStream) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(formLevelDirective));

            String line;
            while(true) {
                if ((line = reader.readLine()) == null) {
                    return;
                }

                this.writeRawLine(line, outputStream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when the intent has no local work id.
     */
    public static Long getLocalWorkId(Intent intent) {
        return IntentExtras.getLongExtra(intent, "localWorkId", 0L);
    }

    /**
     * Runs only while a sync or file transfer is in progress. It clears the static service flags
     * and empties syncStartedAtMillis.
     */
    private void resetSyncFlags() {
        if (AppUtils.isSyncRunning(this.getApplicationContext()) ||
                BackgroundFileTransferService.transferring) {
            BackgroundSmsSendService.enabled = false;
            SendTracksService.running = false;
            BackgroundFileTransferService.uploading = false;
            BackgroundFileTransferService.transferring = false;
            BackgroundFileEditService.enabled = false;
            androidx.work.v.f().a(SyncService.TAG);
            this.preferences.putString("syncStartedAtMillis", "");
        }

    }

    /**
     * Writes each line of the sub-directive as columns. An exception stops at that line and is
     * only logged.
     */
    private void writeLinesWithDirective(String formLevelDirective, String subDirective, ByteArrayOutputStream outputStream) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(subDirective));

            String line;
            while(true) {
                if ((line = reader.readLine()) == null) {
                    return;
                }

                this.writePrinterColumns(true, formLevelDirective, line, outputStream);
            }
        } catch (Exception e) {
            Log.d("Exce", e.toString());
        }
    }

    /**
     * With 3 tabs and position 2 selected, "next" is disabled and "previous" is enabled. With a
     * single tab, both are disabled.
     */
    private void updateNavigationButtons() {
        TabLayout tabLayout = findViewById(R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        this.nextTabButton.setEnabled(selectedTabPosition < tabCount - 1);
        this.previousTabButton.setEnabled(selectedTabPosition > 0);
    }

    /**
     * Records the current value of each fixed field before editing. For a subform, each row's
     * value is keyed by the row position as a string. Rows with an empty value are skipped but
     * still advance the counter, so values 5, empty, 2 give {"0":5.0, "2":2.0}.
     */
    private void loadFixedValues() {

        List<OrderConstraint> fields = OrderConstraintStore.getInstance(this.getApplicationContext())
                .getConstraints(this.formKey);
        if (fields == null || fields.size() == 0) {
            return;
        }
        for (OrderConstraint fixedField : fields) {
            if (fixedField.isSubform()) {
                Long subFormId = this.formIdResolver
                        .getIdByKey(fixedField.getSubformKey());
                List<FormEntity> existing = FormEntity
                        .listInstances(database, subFormId, false);
                quantityMap = new HashMap<String,Double>();
                int counter = 0;
                for (FormEntity entity : existing) {
                    FormEntity existingFieldValue = FormEntity.findByFieldKey(database, fixedField.getFieldKey(), entity.getInstanceId());

                    if(existingFieldValue.getValue() != null)
                        quantityMap.put(counter+ "", Double.parseDouble(existingFieldValue.getValue()));
                    counter++;
                }
                originalSectionQuantities.add(quantityMap);
            } else {
                FormEntity fixedFieldValue = FormEntity.findByFieldKey(this.database,
                        fixedField.getFieldKey(), null);
                if (fixedFieldValue != null && fixedFieldValue.getValue() != null) {
                    // When this field is empty, cachedTotal keeps the value from the previous
                    // constraint, or null. So every non-subform constraint adds exactly one entry
                    // to doubleList.
                    cachedTotal = Double.parseDouble(fixedFieldValue.getValue());
                }
                doubleList.add(cachedTotal);
            }

        }

    }

    /**
     * The request path ends with the stored employee id, and the shared request params are
     * appended before the fetch.
     */
    private String fetchSubmissionResponse() {
        String responseContent = "";
        final PreferenceStore prefs = PreferenceStore.getInstance(this.context);
        Uri.Builder builder = Uri
                .parse(this.context
                        .getString(R.string.server_base_url))
                .buildUpon()
                .appendEncodedPath(
                        "service/online/form/submission/" +
                                prefs.getString("employeeId"));
        AppUtils.appendCommonParams(this.context, builder, true);
        final String requestUrl = builder.build().toString();
        responseContent = AppUtils.fetchUrl(requestUrl, "");
        return responseContent;
    }

    /**
     * Saved state is restored only in edit mode. Otherwise the form is loaded fresh and any saved
     * state is ignored.
     */
    private void restoreOrInitForm(Bundle savedState) {
        if (savedState != null && this.isInEditMode()) {
            FormEntity.restoreState(this.getApplicationContext(), this.database, savedState);
        } else {
            this.loadAllData();
        }
    }

    /**
     * Prints one block per instance row of the subform. Date variables in the row template are
     * substituted first, then every field that has a print variable. In numbered mode each line
     * goes through writePrinterColumns instead of writePrinterLine.
     */
    private void writeFormTemplate(String formLevelDirective, String subDirective, ByteArrayOutputStream outputStream, long formId, boolean numberedLines) throws IOException {
        EmployeeStore employeeStore = EmployeeStore.getInstance(this.getApplicationContext());
        EntityLookup entityLookup = EntityLookup.getInstance(this.getApplicationContext());
        for (FormEntity cfd : FormEntity.listInstances(this.database, formId, true)) {
            List<FormEntity> entries2 = FormEntity.listInstanceFields(this.database, formId, cfd.getInstanceId());

            List<String> templateVariables = AppUtils.extractTemplateVariables(subDirective);
            String rowText;
            if (templateVariables != null && templateVariables.size() > 0) {
                Iterator<String> iterator = templateVariables.iterator();
                rowText = subDirective;

                while(iterator.hasNext()) {
                    String rowTemplate = iterator.next();
                    // Variables of the form <field_format_option> are formatted dates
                    if (rowTemplate.contains("_") && !rowTemplate.contains("size")) {
                        String dateVariable = rowTemplate.substring(1, rowTemplate.length() - 1);
                        String fieldVarName = dateVariable.split("_")[0];
                        String dateFormatToken = dateVariable.split("_")[1];
                        String monthFieldId = dateVariable.split("_")[2];
                        FormEntity dateEntry = FormEntity.findByPrintVariable(this.database, fieldVarName, cfd.getInstanceId());
                        if (dateEntry != null && dateEntry.getRemoteValue() != null) {
                            String formattedDate = AppUtils.formatDateToken(this.getFormId(), dateEntry.getRemoteValue(), fieldVarName, dateFormatToken, monthFieldId);
                            rowText = rowText.replace("<" + dateVariable + ">", formattedDate);
                        }
                    }
                }
            } else {
                rowText = subDirective;
            }

            for (FormEntity cfd2 : entries2) {
                if (!TextUtils.isEmpty(cfd2.getPrintVariable())) {
                    String fieldValue = cfd2.getDisplayValue();

                    if (cfd2.getType().intValue() == 15) {
                        if (!TextUtils.isEmpty(cfd2.getRemoteValue())) {
                            fieldValue = employeeStore.getName(Long.parseLong(cfd2.getRemoteValue()));
                        }
                    } else if (cfd2.getType().intValue() == 14 && !TextUtils.isEmpty(cfd2.getRemoteValue())) {
                        fieldValue = entityLookup.getName(Long.parseLong(cfd2.getRemoteValue()));
                    }

                    if (cfd2.getType().intValue() == 19 && cfd2.getValue() != null) {
                        fieldValue = AppUtils.getNumberFormat(this.context).format(NumberUtils.parseNumber(cfd2.getValue()));
                    }

                    // A null value prints as empty and never gets the "{number}," prefix. The
                    // prefix goes only on the two listed types, outside numbered mode and when the
                    // configured printer model is not the one named here.
                    if (fieldValue == null) {
                        fieldValue = "";
                    } else if (!numberedLines && (cfd2.getType().intValue() == 2 || cfd2.getType().intValue() == 16)
                            && !"Rongta".equalsIgnoreCase(this.preferences.getString("printerModel"))) {
                        fieldValue = "{number}" + "," + fieldValue;
                    }

                    rowText = rowText.replace("<" + cfd2.getPrintVariable() + ">", fieldValue);
                }
            }

            // A row whose template came out unchanged is not printed at all.
            if (rowText != null && !rowText.equals(subDirective)) {
                BufferedReader reader = new BufferedReader(new StringReader(rowText));

                String line;
                while(true) {
                    if ((line = reader.readLine()) == null) {
                        break;
                    }

                    if (!numberedLines) {
                        this.writePrinterLine(line, outputStream);
                    } else {
                        this.writePrinterColumns(false, formLevelDirective, line, outputStream);
                    }
                }
            }
        }
    }

    /**
     * Converts the line quantity in place using a factor looked up by the product's criteria code,
     * unit and date. The first lookup divides and the fallback multiplies: with quantity 10 and
     * factor 4 the first path stores "2.5" and the fallback stores "40.0". When neither lookup
     * finds a factor, the criteria name is appended to calculatedError with no separator, false is
     * returned and the quantity is left unchanged.
     */
    private boolean convertItemPrice(HashMap<Integer, Long> stockFieldMap, boolean useSecondaryUnit, DiscountItem targetProduct, String date, StringBuilder calculatedError) {
        String criteriaCode = this.stockCalculator
                .findProduct(Long.parseLong(targetProduct.getProductId()), stockFieldMap.get(13)).getCriteriaCode();
        String username = this.formStore.getLinkedId(this.formKey);
        Long userIdLong;
        // An empty linked id falls back to 0 rather than failing to parse.
        if (TextUtils.isEmpty(username)) {
            userIdLong = 0L;
        } else {
            userIdLong = Long.parseLong(username);
        }

        // Caches the map in fieldIdMap2 as a side effect, so later readers see the map for the
        // last converted item.
        this.fieldIdMap2 = this.formStore.getFieldIdMap(userIdLong, 7);
        String valueByCriteria = this.stockCalculator.getConversionFactor(this.fieldIdMap2, criteriaCode, targetProduct.getUnit(), date, true);

        if (valueByCriteria == null) {
            valueByCriteria = this.stockCalculator.getConversionFactor(this.fieldIdMap2, criteriaCode, targetProduct.getUnit(), date, false);
            if (valueByCriteria != null) {
                targetProduct.setQuantity(
                        Double.parseDouble(targetProduct.getQuantity()) * Double.parseDouble(valueByCriteria)
                                + "");
            } else {
                calculatedError.append(this.actionService.getName(Long.parseLong(criteriaCode)));
                return false;
            }
        } else {
            targetProduct.setQuantity(
                    Double.parseDouble(targetProduct.getQuantity()) / Double.parseDouble(valueByCriteria)
                            + "");

        }
        return true;
    }


    /**
     * Same capture as loadFixedValues, for dispatch constraints, filling originalListQuantities
     * and amounts. Row keys are positions as strings, and empty rows leave gaps.
     */
    private void loadSelectedValues() {

        List<DispatchConstraint> fields = FormLockManager.getInstance(this.getApplicationContext())
                .getConstraints(this.formKey);
        if (fields == null || fields.size() == 0) {
            return;
        }
        for (DispatchConstraint selectedField : fields) {
            if (selectedField.isSubform()) {
                Long subFormId = this.formIdResolver
                        .getIdByKey(selectedField.getSubformKey());
                List<FormEntity> existing = FormEntity
                        .listInstances(database, subFormId, false);
                amountByKey = new HashMap<String,Double>();
                int counter = 0;
                for (FormEntity entity : existing) {
                    FormEntity existingField = FormEntity.findByFieldKey(database, selectedField.getFieldKey(), entity.getInstanceId());

                    if(existingField.getValue() != null)
                         amountByKey.put(counter+ "", Double.parseDouble(existingField.getValue()));
                    counter++;
                }
                originalListQuantities.add(amountByKey);
            } else {
                FormEntity existing = FormEntity.findByFieldKey(this.database,
                        selectedField.getFieldKey(), null);
                if (existing != null && existing.getValue() != null) {
                    // An empty field reuses lastPrice from the previous constraint, so amounts
                    // gets one entry per non-subform constraint.
                    lastPrice = Double.parseDouble(existing.getValue());
                }
                amounts.add(lastPrice);
            }

        }
    }

    /**
     * Submission is refused in edit mode, without a local form, for a locked submission, without
     * active work, or without an access record. It is also refused when the access record requires
     * an employee and none is found, and for open workflow forms.
     */
    private boolean canSubmit2() {
        if (this.isInEditMode()) {
            return false;
        } else if (this.localFormId == null) {
            return false;
        } else {
            FormRecord2 formSubmissionEntry = formRepository
                    .getByLocalId(localFormId);
            if (formSubmissionEntry != null && formSubmissionEntry.isLocked()) {
                return false;
            } else if (!this.hasActiveWork()) {
                return false;
            } else {
                Long employeeId = EmployeeStore.getInstance(this.getApplicationContext())
                        .findEmployeeId(preferences.getUserId());
                FormAccess access = FormStore2.getInstance(this.getApplicationContext())
                        .getByFormKey(this.formKey);
                if (access == null) {
                    return false;
                }

                if (AppUtils.longEquals(employeeId, 0L) && access.requiresEmployee()) {
                    return false;
                }

                return this.actionMode != FormHost.FormType.OPEN_WORKFLOW_FORM;
            }
        }
    }

}
