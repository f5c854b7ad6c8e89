package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.AttachmentStore2;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RecordRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.ResultField;
import in.dorsanex.effortplus.model.WorkRecord;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen that, on save, also applies access rules, stock deductions and discount lines, and
 * formats pipe-separated text for a line printer.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, in.dorsanex.effortplus.x3.CriteriaResultListener {
    private boolean hasLocation = false;
    private boolean dirty;
    private Long localFormId;
    private Long localWorkId;
    private long formSpecId;
    private String formKey;
    private Long editModeId;
    private AlertDialog alertDialog;
    private Context context;
    private PreferenceStore preferences;
    private ConcurrentHashMap<Long, ChildEntry> formCache2;
    private SQLiteDatabase database;
    private ArrayList<in.dorsanex.effortplus.model.FieldMapping> pendingFields = null;

    private FormFieldMapper formFieldMap;
    private in.dorsanex.effortplus.y3.FormLookup formStore;

    private in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository;
    private in.dorsanex.effortplus.y3.FormRepository formRepository;

    public boolean editable = false;
    List<Double> amounts = new ArrayList<>();
    HashMap<String, Double> amountByKey;
    /**
     * Quantities to deduct, keyed by the form spec id of the stock record they reduce.
     */
    HashMap<Long, Double> amountById = new HashMap<>();
    List<in.dorsanex.effortplus.model.DiscountItem> discountRules = null;
    List<in.dorsanex.effortplus.model.DiscountItem> focLines = null;
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();

    private in.dorsanex.effortplus.y3.InventoryStore actionStore;
    private in.dorsanex.effortplus.y3.ConfigLoader bluetoothStore;
    private in.dorsanex.effortplus.y3.EntityLookup actionService;
    private in.dorsanex.effortplus.y3.ContractStore stockCalculator;

    private in.dorsanex.effortplus.y3.ProjectStore entityStore;
    private HashMap<Integer, Long> fieldSpecIdByType;

    private Long actionSpecId;

    private void persistFormChanges(final DbSession dbSession, final Boolean conditionOrRule) {
        // Access rules are evaluated only for the ordinary save path and only when both an action
        // spec and a local work id are known; only result types 2 and 3 change access.
        if (!conditionOrRule) {
            if (actionSpecId != null && localWorkId != null) {
                ActionRuleEvaluator subFormRowProcessor = ActionRuleEvaluator.getInstance(context);
                List<ActionSpec> actionSpecs = subFormRowProcessor.evaluate(dbSession, actionSpecId, localWorkId, true);
                for (ActionSpec as : actionSpecs) {
                    if (as.getType() != null) {
                        AccessRepository accessRepo = AccessRepository.getInstance(context);
                        if (as.getType() == 2) {
                            accessRepo.setAccess(localWorkId, as.getRecordId(), 2);
                        } else if (as.getType() == 3) {
                            accessRepo.setAccess(localWorkId, as.getRecordId(), 3);
                        }
                    }
                }
            }
        }

        if (AppUtils.isOnlineMode(getApplicationContext())) {
            String signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
            Long formSpecIdForSignOutForm = formSpecRepository.findIdByUniqueId(signOutFormSpecUniqueId);
            boolean containSignOutForm = preferences.getBoolean("signOutActivitiyVisibility", false);
            // formSpecId is boxed for the comparison, so equals compares the numeric values.
            boolean isSignOutFormSpec = formSpecIdForSignOutForm != null && formSpecIdForSignOutForm.equals(formSpecId);
            // When the sign-out form is visible and this is that form, the started work record is
            // marked dirty and, if a local copy of the sign-out form exists, pointed at it.
            if (containSignOutForm && isSignOutFormSpec) {
                Long signOutFormId = formRepository.findLocalId(formSpecIdForSignOutForm);
                // Defaults to 0 when no work was started; the null check below skips the update
                // when no record is found.
                Long workId = preferences.getLong("startWorkForId", 0L);
                WorkRecord work = RecordRepository.getInstance(getApplicationContext()).get(workId);

                if (work != null) {
                    work.setDirty(true);
                    if (signOutFormId != null) {
                        work.setLocalId(signOutFormId);
                    }
                    RecordRepository.getInstance(getApplicationContext()).save(dbSession, work, null, false);
                }
            }
        }

        if (!conditionOrRule) {
            updateOfflineListValues(dbSession, dirty);
            updateOfflineFieldValues(dbSession);

            // Action forms deduct actual quantities and auto-populated values, and other forms use
            // the plain deduction and discount path; discount rules are applied before the
            // free-of-charge lines.
            if (formStore.isActionForm(formKey)) {
                deductActualQuantities(dbSession, amountById);
                applyAutoPopulatedValues(dbSession, discountRules);
                applyAutoPopulatedValues(dbSession, focLines);
            } else {
                applyQuantityDeduction(dbSession, amountById);
                applyDiscountItems(dbSession, discountRules);
                applyDiscountItems(dbSession, focLines);
            }
        }
    }
    private List<String[]> loadGroupOptions(ColumnConfig columnConfig) {
        List<String[]> groupOptions = new ArrayList<>();
        String groupItemIdColumn       = columnConfig.getIdColumn();
        String groupItemNameColumn     = columnConfig.getNameColumn();

        // DISTINCT removes repeated id and name pairs, and sorting on the uppercased name makes
        // the order case-insensitive; each entry is {id, name}.
        Cursor groupItemCursor = database.rawQuery("SELECT DISTINCT " + groupItemIdColumn + " AS group_ids, " + groupItemNameColumn + " AS group_names " + " FROM " + "groups_"+columnConfig.getTableSuffix() + " ORDER BY UPPER(group_names)", null);

        while (groupItemCursor.moveToNext()) {
            groupOptions.add(new String[]{groupItemCursor.getString(0), groupItemCursor.getString(1)});
        }

        groupItemCursor.close();
        return groupOptions;
    }

    private boolean processFormSpecQuantities(HashMap<Long, Double> amountById, StringBuilder failedRule) {
        // Database logging is switched on only for the duration of the check when enableLogs is
        // set.
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "true");

        boolean result = true;
        String linkedGroupFormSpecId = formStore.getLinkedId(formKey);
        // An empty linked id becomes 0 and skips the check, returning true; any other value must
        // be a decimal number or parseLong throws.
        Long formSpecId = TextUtils.isEmpty(linkedGroupFormSpecId) ? 0L : Long.parseLong(linkedGroupFormSpecId);
        if (formSpecId > 0)
            result = processSubFormRows(formSpecId, false, amountById, failedRule);

        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");

        return result;
    }

    /**
     * Fills the mapped fields either with the given value or with the matching keys of the remote response.
     */
    private void applyRemoteFieldValues(Attachment attachment, Integer itemIndex, JSONObject responseJson, String fallbackField1ToPopulate) {
        List<ResultField> cachedFieldMappings = AttachmentStore2.getInstance(getApplicationContext()).findByFormSpec(attachment.getId());
        if (cachedFieldMappings == null)
            return;

        for (ResultField mapping : cachedFieldMappings) {
            FormEntity targetField;
            // Without an item index, type 2 mappings are resolved through the typed field lookup.
            if (itemIndex == null && mapping.getType() != null && mapping.getType() == 2) {
                targetField = FormEntity.findTypedField(database, mapping.getFieldSpecId(), itemIndex, 7);
            } else {
                targetField = FormEntity.findField(database, mapping.getFieldSpecId(), itemIndex);
            }
            if (targetField == null)
                continue;

            String fieldValue = null;
            String fieldKey = mapping.getRemoteKey();
            // A non-null fallback value is written to every mapped field, and the response is then
            // ignored.
            if (fallbackField1ToPopulate != null) {
                fieldValue = fallbackField1ToPopulate;
            } else {
                try {
                    // A key missing from the response, or one that fails to read, leaves
                    // fieldValue null, which clears the field.
                    if (responseJson.has(fieldKey)) {
                        fieldValue = responseJson.getString(fieldKey);
                    }
                } catch (JSONException e) {
                    Toast.makeText(AdvancedFormActivity.this, "Error reading "+ fieldKey +" from remote data source response.", Toast.LENGTH_LONG).show();
                }
            }

            targetField.setValue(fieldValue);
            targetField.setDisplayValue(fieldValue);
            // Each field is saved before it is rendered again, so the view shows the stored value.
            targetField.save(database);
            FieldViewHandler.create(this, this, targetField).render();
        }
    }

    /**
     * Runs the stock check that belongs to the current form's unique id.
     */
    private boolean processFormByType(HashMap<Long, Double> amountById, StringBuilder failedRule) {
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "true");

        boolean result = true;
        // Only these two form keys run a stock check; every other form passes with true.
        boolean isGR = formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245");
        if (isGR) {
            result = processPredefinedFormSpecs(true, amountById, failedRule);
        }else if(formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")){
            result = checkDiscounts(false, amountById, failedRule);
        }
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");

        return result;
    }



    private void writePrinterLine(String s, ByteArrayOutputStream mByteArray) throws IOException {
        String printerModel = preferences.getString("printerModel");
        // A line containing this marker is dropped entirely, including its trailing newline.
        if(s.contains("{Skip Line}")){
            return;
        }
        // The label column width depends on the configured printer model, with 25 used for any
        // other model.
        int colWidth;
        if("Evolute".equalsIgnoreCase(printerModel)) {
            colWidth = 19;
        }else if("Maesteros".equalsIgnoreCase(printerModel)){
            colWidth = 10;
        }else{
            colWidth = 25;
        }
        String[] lineStr=s.split("\\|");
        for(int i=0;i<lineStr.length;i++){
            lineStr[i]=lineStr[i].trim();
        }
        // Text without a pipe is written unchanged and untrimmed; otherwise only the first two
        // segments are used as label and value.
        if(lineStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
                // A label longer than the column goes on its own line, and the value line starts
                // with blank padding of the same width.
                if (lineStr[0].trim().length() > colWidth) {
                    mByteArray.write(lineStr[0].getBytes());
                    mByteArray.write("\n".getBytes());
                    mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", "").getBytes());

                }else{
                    mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", lineStr[0]).getBytes());

                }


            mByteArray.write(" : ".getBytes());
            // A value of the form "{number},x" is printed with two decimals; for example,
            // "{number},12.5" prints "12.50", and an unparseable x is printed as it is.
            if (lineStr[1].contains("{number},")) {
                Double number = null;
                String strNumber = lineStr[1].split(",")[1];
                try {
                    number = Double.parseDouble(strNumber);
                } catch (NumberFormatException e) {
                    number = null;
                }
                if(number!=null){
                    // Trimming removes the padding that the width adds, so numbers are not
                    // right-aligned.
                    mByteArray.write(String.format(Locale.US,"%"+colWidth+".2f",number).trim().getBytes());
                }else
                    mByteArray.write(strNumber.getBytes());
            } else
                mByteArray.write((lineStr[1]).getBytes());
        }
        mByteArray.write("\n".getBytes());
    }

    /**
     * Checks the stock of the sub-form rows whose field ids are mapped for the current form.
     *
     * @param linkedFormSpecId : Takes the linked group item form spec id as parameter
     */
    private boolean processSubFormRows(Long linkedFormSpecId, boolean isGR, HashMap<Long, Double> amountById, StringBuilder failedRule) {
        HashMap<Integer, String> fieldMap = formFieldMap.getFieldIds(formKey, 1);
        boolean resultStock = true;

        // Keys 7 to 9 and 10 to 12 of fieldMap hold the name, value and key fields of the two
        // sub-form groups.
        if (fieldMap.size() > 0) {
            FormEntity valueField;
            FormEntity keyField;
            FormEntity nameField;
            Long o2GroupFormSpecId = getIdByName(fieldMap.get(7));
            Long o4GroupFormSpecId = getIdByName(fieldMap.get(10));
            // A group whose spec id cannot be found is looked up as 0.
            List<FormEntity> o2DetailRows = FormEntity.findChildren(database, o2GroupFormSpecId == null ? 0L : o2GroupFormSpecId.longValue(), false);
            List<FormEntity> o4DetailRows = FormEntity.findChildren(database, o4GroupFormSpecId != null ? o4GroupFormSpecId.longValue() : 0L, false);

            for (FormEntity result : o2DetailRows) {
                valueField = FormEntity.findField(database, fieldMap.get(8), result.getRowId());
                nameField = FormEntity.findField(database, fieldMap.get(7), result.getRowId());
                keyField = FormEntity.findField(database, fieldMap.get(9), result.getRowId());
                // Rows missing any of the three values are skipped and do not fail the check.
                if(valueField == null || valueField.getTextValue() == null || nameField ==null || nameField.getSelectedValue()==null|| keyField == null || keyField.getSelectedValue() == null) {
                    continue;
                }
                // The check runs before the AND, so every row is checked and can add to failedRule
                // even after one has failed.
                boolean resultStockO2 = checkStockForItem(linkedFormSpecId, isGR, nameField.getSelectedValue(), valueField.getTextValue(), keyField.getSelectedValue(), amountById, failedRule);
                resultStock = resultStock && resultStockO2;
            }
            for (FormEntity result : o4DetailRows) {
                // Rows default to visible when their spec id has no visibility entry; hidden rows
                // are not checked.
                boolean isItemVisible = fieldVisibility.containsKey(""+result.getSpecId()) ? fieldVisibility.get(""+result.getSpecId()) : true;
                if (isItemVisible){
                    valueField = FormEntity.findField(database, fieldMap.get(11), result.getRowId());
                    nameField = FormEntity.findField(database, fieldMap.get(10), result.getRowId());
                    keyField = FormEntity.findField(database, fieldMap.get(12), result.getRowId());
                    if(valueField == null || valueField.getTextValue() == null || nameField ==null || nameField.getSelectedValue()==null|| keyField == null || keyField.getSelectedValue() == null) {
                        continue;
                    }
                    boolean resultStock04 = checkStockForItem(linkedFormSpecId, isGR, nameField.getSelectedValue(), valueField.getTextValue(), keyField.getSelectedValue(), amountById, failedRule);
                    resultStock = resultStock && resultStock04;
                }
            }

        }

        return resultStock;
    }

    private void writePrinterTable(String s, ByteArrayOutputStream mByteArray) throws IOException {
        int taxWidth = preferences.getInt("printerColumnWidth",12);
        String[] tableStr = s.split("\\|");
        for(int i=0;i<tableStr.length;i++){
            tableStr[i]=tableStr[i].trim();
        }
        if(tableStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
            // Each column gets an equal share of printerColumnWidth after reserving three
            // characters per column for the " | " separator; for example, a width of 48 with 3
            // columns gives (48 - 9) / 3 = 13 characters per column.
            int colWidth = (taxWidth- (tableStr.length*3))/tableStr.length;
            String[] posarr = new String[tableStr.length];
            Integer[] posIntarr = new Integer[tableStr.length];

            int start = 0;
            for(int i=0;i<tableStr.length;i++){
                StringBuilder pos = new StringBuilder();
                if(tableStr[i].trim().length()>colWidth){
                    String str = tableStr[i];
                    for(int n=0;n<=str.length()-1;n=n+colWidth){
                        int end = n+colWidth;
                        if(end>str.length())
                            end = str.length();
                        pos.append(str.substring(n,end));
                        pos.append("\n");
                    }
                }else{
                    pos.append(tableStr[i]);
                }
                posarr[i]= pos.toString();
                posIntarr[i] = pos.toString().length();
            }
            // The row count comes from the first cell whose wrapped text, newlines included, is
            // longest.
            Integer maxLength = Collections.max(Arrays.asList(posIntarr));
            int maxlen = Arrays.asList(posIntarr).indexOf(maxLength);
            String[] maxrow = posarr[maxlen].split("\n");
            for (int row=0;row<maxrow.length;row++) {
                int rowEnd =  colWidth + start;
                for(int j=0;j<posarr.length;j++){
                    int end = rowEnd;
                    if (end > posarr[j].length())
                        end = posarr[j].length();
                    // A cell whose text ends before this row's slice prints as blank padding, so
                    // shorter cells still keep their column aligned.
                    if (end >= start) {
                        // Removing the wrap newlines lets each row print the slice [start, start +
                        // colWidth) from the continuous text.
                        posarr[j] = posarr[j].replaceAll("\n","");
                        mByteArray.write(posarr[j].substring(start,end).getBytes());
                        int n = colWidth-(end-start);
                        if(n>0) {
                            mByteArray.write(String.format(Locale.US, "%-" + n + "s", "").getBytes());
                        }
                        mByteArray.write(" | ".getBytes());

                    }else{
                            mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", "").getBytes());
                            mByteArray.write(" | ".getBytes());

                    }
                }
                mByteArray.write("\n".getBytes());
                start = rowEnd;
            }
            // Draws count * (colWidth + 3) - 1 dashes under the table; for example, 3 columns of
            // 13 give 47.
            for(int f=1;f<(tableStr.length*colWidth+ (tableStr.length*3));f++) {//underline
                mByteArray.write("-".getBytes());
            }
        }
        mByteArray.write("\n".getBytes());
    }

    private void deductActualQuantities(DbSession dbSession, HashMap<Long, Double> amountById) {
        if (amountById != null && amountById.size() > 0) {
            // Unboxes the mapping for type 19, so that entry must exist whenever there are amounts
            // to deduct.
            long quanityFieldId = fieldSpecIdByType.get(19);
            if (preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "true");
            }
            for (Long formSpecId : amountById.keySet()) {
                AttributeValue quantityField = stockCalculator.findStockDetail(dbSession, formSpecId, quanityFieldId);
                if (quantityField == null) {
                    continue;
                }
                EffortApplication.logToDbIfEnabled("ActualQuan", quantityField.getQuantity());

                EffortApplication.logToDbIfEnabled("QuantityDeduction", amountById.get(formSpecId) + "");
                EffortApplication.logToDbIfEnabled("QuantityFieldBeforeUpdate", quantityField.toString());

                // The new quantity is the stored quantity minus the deduction, kept to two
                // decimals; for example, "10.00" minus 2.5 stores "7.50".
                quantityField.setQuantity(String.format("%.2f", (Double.valueOf(quantityField.getQuantity()) - amountById.get(formSpecId))));
                AppUtils.persistItem(dbSession, quantityField, getApplicationContext());
                EffortApplication.logToDbIfEnabled("QuantityFieldAfterUpdate", stockCalculator.getBalance(dbSession, quantityField.getId(), quanityFieldId) + "");

                // The entity linked to the deducted stock record is marked dirty and updated in
                // the same session.
                CustomerTag customerDeductForm = actionService.findEntity(dbSession, formSpecId);
                if (customerDeductForm != null) {
                    customerDeductForm.setDirty(true);
                    EffortApplication.logToDbIfEnabled("MakingEntityDirty", customerDeductForm + "");
                    actionService.updateEntity(customerDeductForm, dbSession, null);
                }
            }

        }
        // Logging is switched off even when nothing was deducted.
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");
    }

    /**
     * Forwards download progress broadcasts for a field to the activity.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only progress broadcasts that carry a percentage are forwarded; a missing
            // fieldSpecId extra reads as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }
    private List<Integer> getFieldSpecIds(ColumnConfig columnConfig) {
        ContactStore contactDao = ContactStore.getInstance(getApplicationContext());
        Long lookupIdForCaching = null;
        // The local form id takes precedence over the edit-mode id; with neither, the result is an
        // empty list.
        if (localFormId != null){
            lookupIdForCaching = localFormId;
            return contactDao.findContactIds(lookupIdForCaching,columnConfig.getTableSuffix());
        }else if (isInEditMode() && editModeId != null){
            lookupIdForCaching = editModeId;
            return contactDao.findContactIds(lookupIdForCaching, columnConfig.getTableSuffix());
        }
        return new ArrayList<>();
    }

    /**
     * Checks the stock of the rows of the two predefined sub-forms.
     */
    private boolean processPredefinedFormSpecs(boolean isGR, HashMap<Long, Double> amountById, StringBuilder failedRule) {
        boolean resultStock = false;
        boolean o4resultstock = true;
        boolean o2resultstock = true;
        Long o4groupFormSpec = getIdByName("38a0f883-1745-4bd6-b306-86dae1bef92a");
        List<FormEntity> resultsO2 = FormEntity.findChildren(database, o4groupFormSpec, false);
        Long traveOAndSformSpecId = getIdByName("8edb6f12-bed4-4e8e-b9de-01985b946239");
        List<FormEntity> travelOS = FormEntity.findChildren(database, traveOAndSformSpecId, false);
        for (FormEntity result : resultsO2) {
            FormEntity valueField = FormEntity.findField(database, "38a0f883-1745-4bd6-b306-86dae1bef92a", result.getRowId());
            FormEntity nameField = FormEntity.findField(database, "d7c37c69-a228-4981-8e35-23a2bfe671bf", result.getRowId());
            FormEntity keyField = FormEntity.findField(database, "f8ae566e-bde2-45bc-a6fc-3ae684011da8", result.getRowId());
            // Incomplete rows are skipped, and every complete row is checked so that failedRule
            // collects all failures.
            if(nameField==null || nameField.getTextValue()==null || valueField ==null|| valueField.getSelectedValue()==null || keyField == null || keyField.getSelectedValue() == null) {
                continue;
            }
            boolean resultStockO2 = checkStockForUnit(isGR, valueField.getSelectedValue(), nameField.getTextValue(), keyField.getSelectedValue(), amountById, failedRule);
            o2resultstock = o2resultstock && resultStockO2;
        }
        for (FormEntity result : travelOS) {
            // In the second sub-form, only rows that are visible, or that have no visibility
            // entry, are checked.
            boolean isItemVisible = fieldVisibility.containsKey(""+result.getSpecId()) ? fieldVisibility.get(""+result.getSpecId()) : true;
            if (isItemVisible){
                FormEntity valueField;
                FormEntity nameField;
                FormEntity keyField;
                    valueField = FormEntity.findField(database, "8edb6f12-bed4-4e8e-b9de-01985b946239", result.getRowId());
                    nameField = FormEntity.findField(database, "c3153250-f1c5-429c-85ee-9947b10d907d", result.getRowId());
                    keyField = FormEntity.findField(database, "e41df8c9-9de0-4f8c-b7dd-58566af6b235", result.getRowId());
                if(nameField==null || nameField.getTextValue()==null || valueField ==null|| valueField.getSelectedValue()==null || keyField == null || keyField.getSelectedValue() == null) {
                    continue;
                }
                boolean resultStockTOS = checkStockForUnit(isGR, valueField.getSelectedValue(), nameField.getTextValue(), keyField.getSelectedValue(), amountById, failedRule);
                o4resultstock = o4resultstock && resultStockTOS;
            }
        }
        // The overall result is true only when both sub-forms pass; the false initial value is
        // always overwritten.
        resultStock = o2resultstock && o4resultstock;
        return resultStock;
    }

    /**
     * Prints a row of pipe-separated columns, using the comma-separated widths in columnSpace when they are given.
     * @param s : Column texts separated by pipe symbols
     */
    private void writePrinterColumns(boolean skipColumnLine, String columnSpace,String s, ByteArrayOutputStream mByteArray) throws IOException {
        int taxWidth = preferences.getInt("printerColumnWidth",12);
        String[] columnStr = s.split("\\|");
        StringBuilder lineStr = new StringBuilder();
        String[] parcolumn = columnSpace.split(",");
        if (!columnSpace.isEmpty()){
            // Keeps only non-blank segments before the last one and rejoins them; for example,
            // "Qty| |Rate|Amt" becomes "Qty|Rate|", which splits to two columns.
            if(skipColumnLine){
                for(int pli=0;pli<columnStr.length-1;pli++) {
                    if (columnStr[pli].trim().length() > 0) {
                        lineStr.append(columnStr[pli].trim());
                    lineStr.append("|");
                    }
                }
            }else {
                for (int pli = 0; pli < columnStr.length; pli++) {
                    columnStr[pli] = columnStr[pli].trim();
                }
            }
        }
        if(skipColumnLine)
        columnStr = lineStr.toString().split("\\|");
        int lineSpace=0;
        for(int i=0;i<parcolumn.length;i++){
            parcolumn[i]=parcolumn[i].trim();
            // Each comma-separated entry of columnSpace must parse as an integer, and their sum
            // sets the underline length.
            lineSpace = lineSpace+Integer.parseInt(parcolumn[i]);
        }
        if(columnStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
            int column = columnStr.length;
            int colWidth;
            String[] posarr = new String[columnStr.length];
            Integer[] posIntarr = new Integer[columnStr.length];
            int z=0;
            for(int i=0;i<columnStr.length;i++){
                StringBuilder posbuild = new StringBuilder();
                // Blank columns, or calls without explicit widths, fall back to the even share of
                // printerColumnWidth; only non-blank columns consume an entry of parcolumn.
                if(columnSpace.isEmpty() || columnStr[i].trim().length()<=0){
                    colWidth = (taxWidth- (columnStr.length*3))/columnStr.length;
                }else{
                    colWidth = Integer.parseInt(parcolumn[z]);
                    z=z+1;
                }
                if(columnStr[i].trim().length()>colWidth){
                    String str = columnStr[i];

                    for(int n=0;n<=str.length()-1;n=n+colWidth){
                        int end = n+colWidth;
                        if(end>str.length())
                            end = str.length();
                        posbuild.append(str.substring(n,end));
                        posbuild.append("\n");
                    }
                }else{
                    posbuild.append(columnStr[i]);
                }
                posarr[i]= posbuild.toString();
                posIntarr[i] = posbuild.toString().length();
            }
            List maxcol = new ArrayList();
            for(int m=0;m<column;m++){
                maxcol.add(posarr[m].split("\\n").length);
            }
            // The number of printed rows is the largest number of wrapped lines among all columns.
            int maxcolnum= (int)Collections.max(maxcol);
            for(int row=0;row<maxcolnum;row++){
                int posCol=0;
                for(int intCol=0;intCol<columnStr.length;intCol++){
                    // Every printed column takes its width from parcolumn in order, so columnSpace
                    // needs at least as many entries as there are columns.
                    int normalCol = (Integer.parseInt(parcolumn[posCol]));
                    posCol = posCol+1;
                    int n=0+normalCol;
                    int end =  n;
                    if (end > posarr[intCol].length())
                        end= posarr[intCol].length();
                    if (end >= 0) {
                        posarr[intCol] = posarr[intCol].replaceAll("\n", "");
                        if (end > posarr[intCol].length()) {
                            end= posarr[intCol].length();
                        }
                        mByteArray.write(posarr[intCol].substring(0, end).getBytes());
                        if (!columnSpace.isEmpty()) {
                            // Drops the part just printed, so the next pass of the row loop
                            // continues with the rest of the cell.
                            posarr[intCol] = posarr[intCol].substring(end);
                        }
                        int panLine = normalCol-end;
                        if(panLine>0) {
                            mByteArray.write(String.format(Locale.US, "%-" + panLine + "s", "").getBytes());
                        }
                        if (!columnSpace.isEmpty()) {
                            mByteArray.write(" ".getBytes());
                        } else {
                            mByteArray.write(" | ".getBytes());
                        }

                    }else{
                        mByteArray.write(String.format(Locale.US, "%-"+normalCol+"s", "").getBytes());
                        if (!columnSpace.isEmpty()) {
                            mByteArray.write(" ".getBytes());
                        } else {
                            mByteArray.write(" | ".getBytes());
                        }

                    }
                }
                mByteArray.write("\n".getBytes());
            }
            // Prints lineSpace + column count dashes, which matches a row of widths plus one space
            // each; for example, widths "10,6,8" give 24 + 3 = 27.
            for(int f=1;f<(lineSpace+columnStr.length+1);f++){//underline
                mByteArray.write("-".getBytes());
            }
        }
        mByteArray.write("\n".getBytes());
    }

}
