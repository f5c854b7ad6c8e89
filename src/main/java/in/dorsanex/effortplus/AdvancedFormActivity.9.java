package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RangeLookup;
import in.dorsanex.effortplus.y3.WorkflowStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.TypedValue;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

public class AdvancedFormActivity extends BaseActivity
        implements FormHost, TabLayout.c_2, CriteriaResultListener {

    private long formSpecId;
    private String formKey;
    Menu optionsMenu;
    private SQLiteDatabase database;
    private DbSession backgroundTask;
    private Long localFormId;
    private Long pendingFormId;
    private Long localWorkId;
    private Long customerId2;
    private Long jobId;
    private Context context;
    private Long branchId;
    private Long actionSpecId;
    private boolean isDirty2;
    boolean isActionLocked;
    private PreferenceStore preferences;
    private FormRepository formRepository;
    private AlertDialog alertDialog;
    private int copiesCount;
    private PreferenceStore appPreferences;
    private String formName;
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched case-insensitively. A missing fieldSpecId extra reads as 0
            // from the Bundle.
            String action = intent.getAction();

            // Only handle download progress broadcasts
            if (action.equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    // Update the download progress of the field
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * When isActionLocked is set, the form is validated and submitted, and a network connection is
     * required. Otherwise it is saved through attemptSave(false). The save menu item is re-enabled
     * on every locked path so the user can try again.
     */
    private void trySaveForm() throws JSONException {
        if (isActionLocked) {
            if (AppUtils.isOnline(context)) {
                if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                if (validateAllFields()) {
                    // When copiesCount is positive, the warning dialog is shown instead of
                    // submitting directly.
                    if(copiesCount>0) showWarningDialog();
                    else submitForm();
                } else {
                    if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    // The generic toast is skipped while this flag is set, and the flag is reset
                    // after every failed validation.
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    preferences.putString("errorMessageForStockConfigurationDisplayed", "false");
                }
            } else {
                Toast.makeText(context, "This is an online form you can fill this only when you connected to network.", Toast.LENGTH_LONG).show();
                if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
            }
        } else {
            attemptSave(false);
        }
    }

    private ContractStore stockCalculator;
    private ArrayList<FieldMapping> pendingFields = null;


    /**
     * Spreads a quantity across the opening-stock entries found for the item and updates
     * subtractQuanUom in place, so later calls see what earlier ones took. Keys are tried in
     * HashMap order, which is unspecified. Returns isValid 1 when a key covers what is still
     * needed, and 0 when no key does. Returns an empty map when there is no opening stock.
     */
    private HashMap<String, Double> allocateStockQuantity(String itemName, boolean panelStockBehavior, String lotNumber, String locationIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanUom, StringBuilder allCheckInOpeningStock) {
        lotNumber = stockCalculator.resolveLotNumber(panelStockBehavior, lotNumber);
        HashMap<Long, Double> openingStockQuan = null;

        if (panelStockBehavior) {
            openingStockQuan = stockCalculator.getPanelOpeningStock(itemName, true, lotNumber, locationIds, true);
        } else {
            openingStockQuan = stockCalculator.getOpeningStock(itemName, false, lotNumber, locationIds, true);
        }
        HashMap<String, Double> hashMapResult = new HashMap<>();

        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {
                Double uomConversionFactor;
                Long key = openingStockIterator.next();
                if (panelStockBehavior) {
                    uomConversionFactor = stockCalculator.getPanelUomConversionFactor(itemName, lotNumber, locationIds, key, true);
                } else {
                    uomConversionFactor = stockCalculator.getUomConversionFactor(itemName, lotNumber, locationIds, key, true);
                }
                Double netOpeningStock;
                if (subtractQuanUom.containsKey(key)) {
                    // Amounts already taken are kept per key divided by the conversion factor, so
                    // they are multiplied back here. Example: opening 10, factor 2 and 3 recorded
                    // give a net of 10 - 6 = 4.
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanUom.get(key) * uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanUom.containsKey(key)) {
                        // On success the whole requested amount is recorded against this key and
                        // the method returns at once. remainingQuan then holds the requested
                        // amount, not a leftover.
                        subtractQuanUom.put(key, subtractQuanUom.get(key) + (currentAddedQuantity / uomConversionFactor));
                    } else {
                        subtractQuanUom.put(key, currentAddedQuantity / uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                    hashMapResult.put("remainingQuan", currentAddedQuantity);
                    return hashMapResult;
                } else {
                    // The key is exhausted. Its whole opening stock is recorded as taken,
                    // replacing any earlier entry, and the shortfall carries to the next key.
                    // Example: opening 3, factor 2 and a need of 5 record 1.5 and leave 2 still
                    // needed.
                    subtractQuanUom.put(key, openingStockQuan.get(key) / uomConversionFactor);
                    currentAddedQuantity = currentAddedQuantity - netOpeningStock;
                    hashMapResult.put("isValid", 0d);
                    hashMapResult.put("remainingQuan", currentAddedQuantity);
                }
            }
            return hashMapResult;
        }
        return hashMapResult;

    }

    /**
     * Creates an Intent to open (or edit) an existing form in AdvancedFormActivity.
     */
    public static Intent createIntent(Context context,
                                      long localFormId,
                                      FormHost.FormMode mode,
                                      FormHost.FormType actionMode,
                                      boolean allowEdit) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long specId = FormRepository
                .getInstance(context.getApplicationContext())
                .getFormSpecId(localFormId);
        // Edit mode maps the form's spec id to the spec used for editing
        long targetFormId = mode == FormHost.FormMode.EDIT
                ? FormSpecRepository.getInstance(context.getApplicationContext()).getEditSpecId(Long.valueOf(specId)).longValue()
                : specId;
        // Readers of this Intent, including isRejectionFormIntent, look up these exact extra keys.
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", targetFormId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);
        return intent;
    }

    private boolean saveCurrentUserToWorkflow() {
        return saveToWorkflow(AppComponents.getInstance(getApplicationContext()).getDbSession());
    }


    /**
     * Checks the requested quantity against opening stock found by item, lot and location
     * attributes, and adds to subtractQuanLocation in place. Returns an empty map when no opening
     * stock is found.
     */
    private HashMap<String, Double> allocateStockByLot(Long itemId, HashMap<Integer, Long> itemAttrCacheValueIds, Long lotId, HashMap<Integer, Long> lotAttrCacheValueIds, HashMap<Integer, Long> locationAttrCacheValueIds, String locationIds, boolean panelStockBehavior, String lotNumber, String locationFinalIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanLocation, StringBuilder allCheckInOpeningStock) {
        lotNumber = stockCalculator.resolveLotNumberByAttributes(locationAttrCacheValueIds, panelStockBehavior, lotNumber);
        HashMap<Long, Double> openingStockQuan = null;
        HashMap<String, Double> hashMapResult = new HashMap<>();
        openingStockQuan = stockCalculator.getOpeningStockByAttributes(locationAttrCacheValueIds, itemId, itemAttrCacheValueIds, lotId, lotAttrCacheValueIds, locationIds, panelStockBehavior, lotNumber, locationFinalIds, false);
        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {
                Double uomConversionFactor;
                Long key = openingStockIterator.next();
                uomConversionFactor = stockCalculator.getUomConversionFactorByAttributes(itemId, itemAttrCacheValueIds, lotId, lotAttrCacheValueIds, locationIds, lotNumber, locationFinalIds, key, false);
                Double netOpeningStock = 0d;
                if (subtractQuanLocation.containsKey(key)) {
                    // Here stored amounts are multiplied by the factor, the reverse of
                    // allocateStockQuantity, so they are divided back. Example: opening 10, factor
                    // 2 and 4 recorded give a net of 10 - 2 = 8.
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanLocation.get(key) / uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                // Every key is checked, and each key with enough stock records the full quantity.
                // Nothing carries over between keys, and isValid ends up reflecting only the last
                // key visited.
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanLocation.containsKey(key)) {
                        subtractQuanLocation.put(key, subtractQuanLocation.get(key) + (currentAddedQuantity * uomConversionFactor));
                    } else {
                        subtractQuanLocation.put(key, currentAddedQuantity * uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                } else {

                    hashMapResult.put("isValid", 0d);
                }
            }
        }
        return hashMapResult;
    }

    /**
     * Returns true when the field's value satisfies the rule. getFieldType selects the kind of
     * value (text, number, choice, date or checked) and getCondition selects the operator. Any
     * unknown combination returns false. A non-empty lookup value takes precedence over the
     * field's own value, and a referenced record's display value overrides both.
     */
    public static boolean evaluateRule(FieldCallback fieldSpecRefer, FieldRule fieldRuleSpec, String fieldValueFromLookupSpec) {
        CatalogLookup catalogLookup = CatalogLookup.getInstance(EffortApplication.getContext());
        ChoiceLookup choiceLookup = ChoiceLookup.getInstance(EffortApplication.getContext());
        if (fieldRuleSpec == null)
            return false;
        String comparisionValue = fieldRuleSpec.getComparisonValue();
        String valueToValidate = null;
        if (!TextUtils.isEmpty(fieldValueFromLookupSpec)) {
            valueToValidate = fieldValueFromLookupSpec;
        } else if (fieldSpecRefer != null) {
            valueToValidate = fieldSpecRefer.getFieldValue();
        }
        // Referenced fields are validated by the display value of the referenced record
        if (fieldSpecRefer != null && !TextUtils.isEmpty(fieldSpecRefer.getReferenceId())) {
            switch (fieldSpecRefer.getReferenceType()) {
                case 7:
                    // Appending "" turns a null name into the text "null", so a missing record
                    // still counts as a non-blank value. The same holds for the other reference
                    // types below.
                    valueToValidate = CustomerRepository.getInstance(EffortApplication.getContext()).getCustomerName(Long.parseLong(fieldSpecRefer.getReferenceId()))+"";
                    break;
                case 14:
                    Long catalogEntitySpecId = Long.parseLong(fieldSpecRefer.getReferenceId());
                    String catalogName = EntityLookup.getInstance(EffortApplication.getContext()).getEntityName(catalogEntitySpecId);
                    valueToValidate = catalogName + "";
                    break;
                case 17:
                    // Names are joined with ", ". The choice comparison below splits on commas and
                    // trims each part.
                    valueToValidate = android.text.TextUtils.join(", ", EntityLookup.getInstance(EffortApplication.getContext()).getEntityNames(fieldSpecRefer.getReferenceId()));
                    break;
                case 15:
                    Long currentChoiceId = Long.parseLong(fieldSpecRefer.getReferenceId());
                    String currentChoice = DateTimeFormatter.getInstance(EffortApplication.getContext()).format(currentChoiceId);
                    valueToValidate = currentChoice + "";
                    break;
            }
        }
        int fieldRulecondition = fieldRuleSpec.getFieldType();
        int currentFieldType = fieldSpecRefer.getSourceType();
        // Conditions 23 (is blank) and 24 (is not blank) on choice and reference fields only check for a value
        if ((fieldRulecondition == 5 || fieldRulecondition == 6 || fieldRulecondition == 7 || fieldRulecondition == 14 || fieldRulecondition == 15 || fieldRulecondition == 17) && (fieldRuleSpec.getCondition() == 23 || fieldRuleSpec.getCondition() == 24)) {
            if (fieldRuleSpec.getCondition() == 23) {
                return TextUtils.isEmpty(valueToValidate);
            } else if (fieldRuleSpec.getCondition() == 24) {
                return !TextUtils.isEmpty(valueToValidate);
            }
        } else {
            // Every other rule is false when either side is empty. That includes checkbox rules,
            // whose comparison value is not otherwise used.
            if (TextUtils.isEmpty(valueToValidate) || TextUtils.isEmpty(comparisionValue)) {
                return false;
            }
        }
        // compare both values in lower case

        String valueToValidateLower = valueToValidate.toLowerCase(Locale.ENGLISH);
        String comparisionValueLower = comparisionValue.toLowerCase(Locale.ENGLISH);

        switch (fieldRulecondition) {

            /***
             * String Condition Validation for fields
             *
             */

            case 1:
            case 8:
            case 9:
            case 10:

                switch (fieldRuleSpec.getCondition()) {
                    case 1: // is
                        if (!valueToValidateLower.equalsIgnoreCase(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 2: // contains
                        if (valueToValidateLower.indexOf(comparisionValueLower) == -1) {
                            return false;
                        }
                        break;
                    case 3: // does not contain
                        if (valueToValidateLower.indexOf(comparisionValueLower) != -1) {
                            return false;
                        }
                        break;
                    case 4: // starts with
                        if (!valueToValidateLower.startsWith(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 5: // ends with
                        if (!valueToValidateLower.endsWith(comparisionValueLower)) {
                            return false;
                        }
                        break;

                    default:
                        return false;
                }
                break;

            /***
             * Numeric Condition Validation for fields
             *
             */

            case 2:
            case 16:

                switch (fieldRuleSpec.getCondition()) {
                    case 6:
                        // Non-numeric text throws NumberFormatException out of this method.
                        // Conditions 6 to 11 are <, >=, <=, ==, != and > in that order, and
                        // equality is an exact double comparison.
                        if (!(Double.parseDouble(valueToValidateLower) < Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 7:
                        if (!(Double.parseDouble(valueToValidateLower) >= Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 8:
                        if (!(Double.parseDouble(valueToValidateLower) <= Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 9:
                        if (Double.parseDouble(valueToValidateLower) != Double.parseDouble(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 10:
                        if (Double.parseDouble(valueToValidateLower) == Double.parseDouble(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 11:
                        if (!(Double.parseDouble(valueToValidateLower) > Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                break;

            /***
             * Choice Condition Validation for fields
             *
             */

            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 17:
            case 24:
                String stringValuesCompare[] = valueToValidateLower.split(",");
                ArrayList<String> arrayUi = new ArrayList<String>();
                String stringValuesComp[] = comparisionValueLower.split(",");
                ArrayList<String> arrayComp = new ArrayList<String>();
                // Choice fields hold ids, which are compared by their display names
                for (int i = 0; i < stringValuesCompare.length; i++) {
                    // Only types 5 and 6 hold ids, and those are mapped to display names. The
                    // catalog lookup serves source types 1, 3 and 4 and the choice lookup all
                    // others, and each part must parse as a long. Other types compare the text
                    // parts directly.
                    if (fieldRulecondition != 5 && fieldRulecondition != 6) {
                        arrayUi.add(stringValuesCompare[i]);
                    } else {
                        if (currentFieldType == 1 || currentFieldType == 3 || currentFieldType == 4) {
                            arrayUi.add(catalogLookup.getDisplayName(Long.valueOf(Long.parseLong(stringValuesCompare[i].trim()))));
                        } else {
                            arrayUi.add(choiceLookup.getDisplayName(Long.parseLong(stringValuesCompare[i].trim())));
                        }
                    }
                }
                for (int i = 0; i < stringValuesComp.length; i++) {
                    if (fieldRulecondition != 5 && fieldRulecondition != 6) {
                         arrayComp.add(stringValuesComp[i]);
                    } else {
                        if (currentFieldType == 1 || currentFieldType == 3 || currentFieldType == 4) {
                            arrayComp.add(catalogLookup.getDisplayName(Long.valueOf(Long.parseLong(stringValuesComp[i].trim()))));
                        } else {
                            arrayComp.add(choiceLookup.getDisplayName(Long.parseLong(stringValuesComp[i].trim())));
                        }
                    }
                }
                // Counts matching pairs, so duplicates count more than once. Example: value "a, b"
                // against "b,c" gives 1, which makes condition 21 (any match) true and 22 (no
                // match) false.
                int collectionFieldFinalCountCond = 0;
                for (int i = 0; i < arrayUi.size(); i++) {
                    for (int j = 0; j < arrayComp.size(); j++) {
                        if (arrayUi.get(i).trim().equalsIgnoreCase(arrayComp.get(j).trim())) {
                            collectionFieldFinalCountCond++;
                        }
                    }
                }

                boolean includeResult;
                if (fieldRuleSpec.getCondition() == 21) {
                    includeResult = collectionFieldFinalCountCond > 0;
                } else {
                    includeResult = fieldRuleSpec.getCondition() == 22 && collectionFieldFinalCountCond == 0;
                }
                // Conditions 23 and 24 reach here only for type 24, because the other choice types
                // returned earlier. For type 24, condition 23 is true when at least one part
                // matches and 24 when none does. Conditions 21 and 22 return includeResult.
                if (fieldRuleSpec.getCondition() == 23 ? collectionFieldFinalCountCond <= 0
                        : fieldRuleSpec.getCondition() != 24 || collectionFieldFinalCountCond != 0) {
                    return includeResult;
                }
                break;

            /***
             * Date Condition Validation for fields
             */

            case 3:
            case 11:
                switch (fieldRuleSpec.getCondition()) {
                    case 12:
                    case 13:
                    case 15:
                    case 16:

                        Date firstDate = null;
                        Date secondDate = null;
                        // Type 3 compares dates and type 11 date-times. Both strings are parsed
                        // after lower-casing.
                        if (fieldRulecondition == 3) {
                            firstDate = AppUtils.parseDate(valueToValidateLower);
                            secondDate = AppUtils.parseDate(comparisionValueLower);
                        } else if (fieldRulecondition == 11) {
                            firstDate = AppUtils.parseDateTime(valueToValidateLower);
                            secondDate = AppUtils.parseDateTime(comparisionValueLower);
                        }

                        if (fieldRuleSpec.getCondition() == 12) {
                            if (!firstDate.after(secondDate)) return false;
                        } else if (fieldRuleSpec.getCondition() == 13) {
                            if (!firstDate.before(secondDate)) return false;
                        } else if (fieldRuleSpec.getCondition() == 15) {
                            if (!firstDate.equals(secondDate)) return false;
                        } else if (fieldRuleSpec.getCondition() == 16) {
                            if (firstDate.equals(secondDate)) return false;
                        }
                        break;

                    case 14:
                        Date firstDateIs = null;
                        Date secondDateIsStart = null;
                        Date secondDateIsEnd = null;
                        String dateStartEnd[] = null;
                        if (fieldRulecondition == 3) {
                            firstDateIs = AppUtils.parseDate(valueToValidateLower);
                            // The comparison value is "start,end", and the range includes both
                            // ends.
                            dateStartEnd = comparisionValueLower.split(",");
                            secondDateIsStart = AppUtils.parseDate(dateStartEnd[0]);
                            secondDateIsEnd = AppUtils.parseDate(dateStartEnd[1]);
                        } else if (fieldRulecondition == 11) {
                            firstDateIs = AppUtils.parseDateTime(valueToValidateLower);
                            dateStartEnd = comparisionValueLower.split(",");
                            secondDateIsStart = AppUtils.parseDateTime(dateStartEnd[0]);
                            secondDateIsEnd = AppUtils.parseDateTime(dateStartEnd[1]);
                        }
                        if (!(firstDateIs.compareTo(secondDateIsStart) >= 0 && firstDateIs.compareTo(secondDateIsEnd) <= 0))
                            return false;

                        break;

                    default:
                        return false;
                }
                break;

            /***
             * Checked Condition Validation for fields
             *
             */

            case 4:
                // The stored value must read true or false, in any letter case.
                if (fieldRuleSpec.getCondition() == 19) {
                    if (!valueToValidateLower.equalsIgnoreCase("True")) return false;
                } else if (fieldRuleSpec.getCondition() == 20) {
                    if (!valueToValidateLower.equalsIgnoreCase("False")) return false;
                } else {
                    return false;
                }
                break;

            default:
                return false;
        }

        // if rule satisfies upto this point .. come out with success..
        return true;

    }

    public static Intent createIntentWithCustomer(Context context,
                                                  long localFormId,
                                                  FormHost.FormMode mode,
                                                  FormHost.FormType actionMode,
                                                  boolean allowEdit,
                                                  long localCustomerId,
                                                  boolean isFromViewActivities) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);

        // Start with the form's spec id
        long specId = FormRepository
                .getInstance(context.getApplicationContext())
                .getFormSpecId(localFormId);
        long targetFormId = specId;

        if (mode == FormMode.EDIT) {
            // Edit mode maps the form's spec id to the spec used for editing
            targetFormId = FormSpecRepository
                    .getInstance(context.getApplicationContext())
                    .getEditSpecId(Long.valueOf(specId)).longValue();
        }

        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", targetFormId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);

        // Extra params
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_from_view_activities", isFromViewActivities);

        return intent;
    }

    /**
     * Records the current form in the approval workflow. Returns true on every path, including
     * when nothing is written because there is no local form or no access spec applies to the
     * user.
     */
    private boolean saveToWorkflow(DbSession session) {
        FormRepository2 formRepository2 = FormRepository2.getInstance(getApplicationContext());
        WorkflowStore workflowStore = WorkflowStore.getInstance(getApplicationContext());
        AccessControl accessControl = AccessControl.getInstance(getApplicationContext());
        FormStore2 formStore = FormStore2.getInstance(getApplicationContext());
        if (localFormId == null) {
            return true;
        }

        FormAccess formAccess = getSpecForUser(session);
        if (formAccess == null) {
            return true;
        }

        // This local shadows the field, so the field is passed as this.formSpecId below.
        Long formSpecId = workflowStore.getEntitySpecId(session, formKey);

        List<Long> allFormSpecForGivenEntitySpec = workflowStore.getFormSpecIds(session, formSpecId);
        Long accessSpecId = accessControl.getAccessSpecId(session, formKey);

        FormAccess userFormAccessSpec = AppUtils.getSpecForUser(session, workflowStore, accessControl, formStore,
                formKey, localFormId, this.formSpecId, formAccess, allFormSpecForGivenEntitySpec, accessSpecId);
        if (userFormAccessSpec == null) {
            return true;
        }
        Long accessSpecId2 = userFormAccessSpec.getSpecId();
        RangeLookup rangeLookup2 = RangeLookup.getInstance(context);
        ApprovalRecord2 workflow = getWorkflowRecord(session);
        if (workflow == null) {
            workflow = new ApprovalRecord2();
        }
        ApprovalRecord2 existingWorkflow = null;
        existingWorkflow = formRepository2.getWorkflowByFormId(session, localFormId);
        // An existing workflow for a stored form means this is a resubmission
        if (existingWorkflow != null && existingWorkflow.getServerId() != null
                && formRepository.findForm(localFormId, session) != null) {
            userFormAccessSpec = AppUtils.getSpecForUser(session, workflowStore, accessControl, formStore, formKey, localFormId, this.formSpecId, userFormAccessSpec, allFormSpecForGivenEntitySpec, accessSpecId);
            accessSpecId2 = userFormAccessSpec.getSpecId();
            workflow = formRepository2.getWorkflowByFormId(session, localFormId);
            workflow.setStatus(2L);
            workflow.setStatusMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        } else {
            workflow.setStatus(0L);
            workflow.setStatusMessage("Waiting");
        }
        workflow.setFormId(localFormId);
        if (localFormId != null) {
            workflow.setFormSpecId(formRepository.getForm(session, localFormId).getFormSpecId());
            workflow.setFormUniqueId(formRepository.getForm(session, localFormId).getUniqueId());
        }
        workflow.setSubmittedBy(preferences.getUserId());
        workflow.setSubmittedByName(preferences.getUserName());
        workflow.setWorkflowSpecId(accessSpecId2);
        Date date = new Date();
        workflow.setCreatedTime(date);

        workflow.setModifiedTime(date);
        TypedValue typedValue = rangeLookup2.getStatusForSpec(session, accessSpecId2);
        if (typedValue != null) {
            workflow.setStatusName(typedValue.getName());
            workflow.setStatusValueId(typedValue.getValueId());
        }
        workflow.setWorkflowSpecId(accessSpecId2);
        workflow.setLocalCreatedTime(date);
        workflow.setLocalModifiedTime(date);
        // The dirty flag, stage 0 and sync state 0 are set on every save, whether new or
        // resubmitted.
        workflow.setDirty(true);
        workflow.setCurrentStage(0L);
        if (localFormId != null) {
            workflow.setCurrentFormSpecId(formRepository.getForm(session, localFormId).getFormSpecId());
        }
        workflow.setSyncState(0L);
        // This local shadows the FormRepository field, and the workflow is written through
        // FormRepository2.
        FormRepository2 formRepository = FormRepository2.getInstance(context);

        // Database logging is switched on only around these two entries and switched off again
        // before saving.
        appPreferences.putString("dbLoggingEnabled", "true");
        EffortApplication.logToDb("workFlowSpec", "" + userFormAccessSpec.toString());
        EffortApplication.logToDb("saveworkflowFormid", "" + localFormId);
        appPreferences.putString("dbLoggingEnabled", "false");
        formRepository.saveWorkflow(session, workflow, null);
        // runOnUiThread keeps the toast on the UI thread whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Saved to workflow", Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }


    public static Intent createOpenFormIntent(Context context, long localFormId,
                                              FormMode mode, boolean allowEdit) {
        return createIntent(context, localFormId, mode,
                FormType.OPEN_FORM, allowEdit);
    }

    /**
     * Checks the requested quantity against the item's opening stock by name and adds to
     * subtractQuanLocation in place. Returns an empty map when no opening stock is found.
     */
    private HashMap<String, Double> allocateStockByItem(String itemName, boolean panelStockBehavior, String lotNumber, String locationIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanLocation, StringBuilder allCheckInOpeningStock) {
        lotNumber = stockCalculator.resolveLotNumber(panelStockBehavior, lotNumber);

        HashMap<Long, Double> openingStockQuan = null;
        if (panelStockBehavior) {
            openingStockQuan = stockCalculator.getPanelOpeningStock(itemName, panelStockBehavior, lotNumber, locationIds, false);
        } else {
            openingStockQuan = stockCalculator.getOpeningStock(itemName, panelStockBehavior, lotNumber, locationIds, false);
        }
        HashMap<String, Double> hashMapResult = new HashMap<>();

        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {

                Long key = openingStockIterator.next();
                Double uomConversionFactor;
                if (panelStockBehavior) {
                    uomConversionFactor = stockCalculator.getPanelUomConversionFactor(itemName, lotNumber, locationIds, key, false);
                } else {
                    uomConversionFactor = stockCalculator.getUomConversionFactor(itemName, lotNumber, locationIds, key, false);
                }
                Double netOpeningStock;
                if (subtractQuanLocation.containsKey(key)) {
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanLocation.get(key) / uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                // As in allocateStockByLot, each key that has enough stock records the full
                // quantity, and isValid reflects the last key visited.
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanLocation.containsKey(key)) {
                        subtractQuanLocation.put(key, subtractQuanLocation.get(key) + (currentAddedQuantity * uomConversionFactor));
                    } else {
                        subtractQuanLocation.put(key, currentAddedQuantity * uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                } else {

                    hashMapResult.put("isValid", 0d);
                }
            }
        }
        return hashMapResult;
    }

    private boolean hasSavedRecords(String formKey, ByteArrayOutputStream jsonOutputStream, long formSpecId, boolean completeFormSubmisGvnspec) {
        // True when at least one saved record exists for formSpecId.
        return FieldCallback.getSavedRecords(database, formSpecId, true).size() > 0;
    }


    /**
     * Both buttons save the form and close the activity. Only Submit also enters the form into the
     * workflow, after it has been persisted.
     */
    private void showSubmitConfirmation() {
        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setTitle("Submit for approval?")
                .setMessage("Do you want to submit this " + formName.toLowerCase() + " for approval process?")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistForm();
                        EffortApplication.logEvent("AdvancedFormActivity", "SaveWorkFlowCalledFromDialog");
                        saveCurrentUserToWorkflow();
                        finish();
                    }
                })
                .setNegativeButton("Don't submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistForm();
                        finish();
                    }
                })
                .create();
        // Touches outside the dialog don't dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Any exception from dismiss is ignored, and in that case the field stays set.
     */
    private void dismissActiveDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether the given Intent opens a work action rejection form.
     *
     * @param intent The Intent received by the activity.
     * @return true if the action mode is FILL_WORK_ACTION_REJECTION_FORM.
     */
    public static boolean isRejectionFormIntent(Intent intent) {
        if (intent == null) return false;

        FormType actionMode = (FormType)
                intent.getSerializableExtra("action_mode");

        if (actionMode == null) return false;

        return actionMode == FormType.FILL_WORK_ACTION_REJECTION_FORM;
    }
}
