package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.db.ActionFormLinkStore;
import in.dorsanex.effortplus.db.ActivityStore;
import in.dorsanex.effortplus.db.AttachmentStore;
import in.dorsanex.effortplus.db.CustomEntityStore;
import in.dorsanex.effortplus.db.CustomerStore;
import in.dorsanex.effortplus.db.EntityStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueStore;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.db.FormSectionFieldStore;
import in.dorsanex.effortplus.db.FormSectionStore;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.db.FormStore;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.db.ListStore;
import in.dorsanex.effortplus.db.LocationStore;
import in.dorsanex.effortplus.db.MessageStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.db.PriceListStore;
import in.dorsanex.effortplus.db.PriceStore;
import in.dorsanex.effortplus.db.PrintTemplateStore;
import in.dorsanex.effortplus.db.ProductStore;
import in.dorsanex.effortplus.db.RouteStore;
import in.dorsanex.effortplus.db.SyncQueue;
import in.dorsanex.effortplus.db.TemplateStore;
import in.dorsanex.effortplus.db.WorkFlowStore;
import in.dorsanex.effortplus.db.WorkStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomEntitySpec;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.PrintTemplate;
import in.dorsanex.effortplus.model.RouteRecord;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.WorkSpec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2,
        CriteriaResultListener {

    /** Dismisses the sync wait dialog once a sync has finished. */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The dialog is dismissed only while it is showing, then cleared so that repeat
                // broadcasts do nothing. Any exception here is ignored, so the receiver never
                // throws.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && AdvancedFormActivity.this.syncWaitDialog != null
                        && AdvancedFormActivity.this.syncWaitDialog.isShowing()) {
                    AdvancedFormActivity.this.syncWaitDialog.dismiss();
                    AdvancedFormActivity.this.syncWaitDialog = null;
                }
            } catch (Exception e) {}
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_progress" broadcasts with a "percentage" extra update the bar. A
            // missing "fieldSpecId" reads as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                AdvancedFormActivity.this.updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }
    /**
     * These static fields are shared by every instance and outlive any single activity.
     */
    public static boolean isAutoSaved;
    public static StringBuilder warningMessage;
    public static int warningCount;
    public static int blockingWarningCount;
    public static String printerName;
    public static BluetoothSocket printerSocket;
    private ActionFormLinkStore actionFormLinkStore;
    private boolean isCommentRequired;
    private FormFieldMapper formFieldMapper;
    private LinearLayout footerLayout;
    private CustomEntityStore customEntityStore;
    private ProgressDialog downloadDialog;
    private FormHost.FormOptions approvalOptions;
    private long startTime;
    private String downloadFileName;
    private long formSpecId;
    private long endTime;
    private String formSpecUniqueId;
    private long lastSaveTime;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    boolean isSaving;
    private Long localFormId;
    private boolean isReadOnly;
    boolean isSubmitting;
    private Long jobId;
    private boolean isDraft;
    private Long workId;
    private Long parentFormId;
    private ProgressDialog syncWaitDialog;
    private Long workActionId;
    private Long routeId;
    private Handler uiHandler;
    private Long customerId;
    private Integer jobStateId;
    private b.j.m.d_2 compatHelper;
    private Long localWorkId;
    private CustomEntitySpec customEntitySpec;
    private int pageCount;
    private Context context;
    private Long editFormId;
    private long lastClickTime;
    private Long localAssignedRouteId;
    private boolean hasLocation;
    private View anchorView;
    private Long callerActivityId;
    private boolean isEditable;
    private Boolean isForceCheckIn;
    private boolean fromRoutePlan;
    private boolean isApprovalPending;
    private boolean hasEditPermission;
    private boolean createFollowUpJob;
    private FormHost.FormMode formMode;
    private boolean followUpJobRequested;
    private FormHost.FormType actionMode;
    private LinearLayout formContainer;
    private LinearLayout contentLayout;
    private LinearLayout quickLinksLayout;
    private boolean isFormLoaded;
    private View quickLinksView;
    private String action;
    private String followUpJobName;
    private Button primaryButton;
    private Boolean cardViewStyle;
    private Button nextTabButton;
    private Location checkInLocation;
    private Button previousTabButton;
    private String checkInReason;
    private ArrayList<Dialog> openDialogs;
    private FormHost.FormType checkInActionMode;
    private FileDownloadReceiver downloadReceiver;
    private Long checkInFormSpecId;
    boolean isDirty;
    private PreferenceStore preferences;
    private CustomerStore customerStore;
    private FormSpecRepository formSpecRepository;
    private ConcurrentHashMap<String, Object> formDataCache;
    private WorkStore workStore;
    private ConcurrentHashMap<Long, SectionFieldSpec> sectionFieldSpecs;
    private FormStore formStore;
    private PrintTemplate printTemplate;
    private FieldValueStore fieldValueStore;
    private ConcurrentHashMap<Long, FieldSpec> fieldSpecs;
    private WorkFlowStore workFlowStore;
    private JobStore jobStore;
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecs;
    private FormSectionStore formSectionStore;
    private MessageStore messageStore;
    private AlertDialog alertDialog;
    private FormSectionFieldStore formSectionFieldStore;
    private ActivityStore activityStore;
    private ListStore listStore;
    private RouteStore routeStore;
    private WorkSpec workSpec;
    private AttachmentStore attachmentStore;
    private int copiesCount;
    private SyncQueue syncQueue;
    private Double totalAmount;
    private PreferenceStore formPreferences;
    private String formName;
    HashMap<String, Double> amountByKey;
    private SyncQueue pendingSyncQueue;
    private String actionLabel;
    private TemplateStore templateStore;
    private String formKey;
    private PrintTemplateStore printTemplateStore;
    private boolean isSyncing;
    Menu optionsMenu;
    private FieldSpecStore fieldSpecStore;
    private EntityStore entityStore;
    private RouteRecord routeRecord;
    Map<String, String> ocrResponse;
    private LocationStore locationStore;
    private PriceListStore priceListStore;
    private FormRecord formRecord;
    private PriceStore priceStore;
    private long formStatus;
    private ProductStore productStore;
    CriteriaResultListener criteriaListener;
    private Double discountTotal;
    private Customer customer;
    HashMap<String, Double> productQuantities;
    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
    private boolean isAutoSave = false;
    private boolean isFormUnloaded = false;
    private boolean isLoading = false;
    private boolean isEditingDraft = false;
    private boolean isFromApproval = false;
    private boolean isPrintRequested = false;
    private ArrayList<FieldMapping> pendingFields = null;
    private boolean isTablet = false;
    public boolean editable = false;
    List<HashMap> discountRows = new ArrayList<>();
    List<Double> discountValues = new ArrayList<>();
    private boolean isCheckInRequested = false;
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();
    private boolean isActionLocked = false;
    private boolean hasUnsavedChanges = false;
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    HashMap<Long, Double> amountById = new HashMap<>();
    List<DiscountItem> discountRules = null;
    List<DiscountItem> focLines = null;
    HashMap<String, Long> fieldIdMap = new HashMap<>();
    HashMap<String, FieldSpec> itemLookup = new HashMap<>();
    HashMap<String, Attribute> priceLookup = new HashMap<>();
    HashMap<String, Boolean> flagLookup = new HashMap<>();
    HashMap<String, String> labelMap = new HashMap<>();
    HashMap<String, String> valueMap = new HashMap<>();
    HashMap<String, String> formulaCache = new HashMap<>();
    HashMap<String, String> codeMap = new HashMap<>();
    HashMap<String, String> keyMap = new HashMap<>();
    HashMap<String, String> fieldValueStrCache = new HashMap<>();
    HashMap<String, Long> lookupIds = new HashMap<>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();
    private HashMap<Integer, HashMap<String, String>> fieldValuesByType;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldValuesByForm;
    private boolean isPricingLoaded;
    private HashMap<Integer, Long> fieldSpecIdByType;
    private HashMap<Integer, Long> productLinkedIds;
    private HashMap<Integer, Long> linkedFieldIds;
    List<HashMap> pricingRows;
    List<Double> pricingValues;
    HashMap<Long, Long> fieldSpecIdMap;
    BroadcastReceiver downloadCompleteReceiver;

    public AdvancedFormActivity() {
        new HashMap<>();
        fieldValuesByType = new HashMap<>();
        fieldValuesByForm = new HashMap<>();
        isPricingLoaded = false;
        new HashMap<>();
        new HashMap<>();
        fieldSpecIdByType = new HashMap<>();
        productLinkedIds = new HashMap<>();
        linkedFieldIds = new HashMap<>();
        pricingRows = new ArrayList<>();
        pricingValues = new ArrayList<>();
        fieldSpecIdMap = new HashMap<>();
        // When a download finishes, this closes the progress dialog and shows where the PDF was
        // saved. It then asks whether to open it, and either answer finishes the activity, though
        // "Yes" does so only when a viewer starts.
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reference is cleared so that a later broadcast does not cancel the dialog
                // again.
                ProgressDialog dialog = AdvancedFormActivity.this.downloadDialog;
                List list = null;
                if (dialog != null && AdvancedFormActivity.this.downloadDialog.isShowing()) {
                    AdvancedFormActivity.this.downloadDialog.cancel();
                    AdvancedFormActivity.this.downloadDialog = null;
                }
                String title = AdvancedFormActivity.this.formSpecRepository.getSpecName(AdvancedFormActivity.this.formSpecId);
                String labelFieldId = AdvancedFormActivity.this.formSpecRepository.getSpecLabel(AdvancedFormActivity.this.formSpecId);
                // Prefer the form's label field values as the dialog title
                if (labelFieldId != null) {
                    // The label field values of the local form, each formatted and joined with
                    // commas, replace the spec name as the title. For example, values "A" and "B"
                    // give "A,B".
                    List<FieldValue2> values = AdvancedFormActivity.this.fieldValueStore.findValues(AdvancedFormActivity.this.localFormId,
                            labelFieldId);
                    if (values != null) {
                        list = new ArrayList<>();
                        for (FieldValue2 value : values) {
                            list.add(AdvancedFormActivity.this.fieldValueStore.formatValue(value, AdvancedFormActivity.this.context));
                        }
                    }
                    if (list != null) {
                        title = TextUtils.join(",", list);
                    }
                }
                // This path must match where downloadFileName was saved: the public Downloads
                // folder plus that file name.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                        + AdvancedFormActivity.this.downloadFileName;
                File pdfFile = new File(path);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(AdvancedFormActivity.this, "pdf downloaded at:" + pdfFile.getPath(), 1).show();
                AdvancedFormActivity activity = AdvancedFormActivity.this;
                activity.getContext();
                AlertDialog openDialog = new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("Do you want to open PDF?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Intent pdfIntent = new Intent();
                        pdfIntent.setAction("android.intent.action.VIEW");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(AdvancedFormActivity.this, "in.dorsanex.effortplus.fileprovider", pdfFile);
                            // read and write URI permission
                            pdfIntent.addFlags(3);
                        } else {
                            uri = Uri.fromFile(pdfFile);
                        }
                        pdfIntent.setDataAndType(uri, "application/pdf");
                        try {
                            // The activity finishes only when a viewer started. With no PDF viewer
                            // installed it stays open and shows nothing.
                            AdvancedFormActivity.this.startActivity(pdfIntent);
                            AdvancedFormActivity.this.finish();
                        } catch (ActivityNotFoundException e) {}
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        AdvancedFormActivity.this.finish();
                    }
                }).create();
                // Touching outside the dialog does not close it. The back key still can, and then
                // the activity is not finished.
                openDialog.setCanceledOnTouchOutside(false);
                openDialog.show();
            }
        };
    }

    public static Integer getJobStateId(Intent intent) {
        // A missing extra gives 0.
        return IntentUtils.getIntExtra(intent, "job_state_id", 0);
    }

    /** Checks the quantities of the discount filter rows; returns false if any row fails. */
    private boolean validateDiscountProducts(boolean strict, HashMap<Long, Double> map, StringBuilder builder) {
        // This makes two passes: discount filter rows first, then visible product rows. Both
        // report through the same map and builder.
        Long filterFieldSpecId = getFieldSpecId("98a21ff2-5d88-4dfb-9118-81860cf550f5");
        Long productFieldSpecId = getFieldSpecId("59833e06-4253-4fce-8ac2-eaa80857c4b1");
        List<FieldEntry> filterRows = FieldEntry.findByFieldSpec(database, filterFieldSpecId, false);
        List<FieldEntry> productRows = FieldEntry.findByFieldSpec(database, productFieldSpecId, false);
        boolean valid = true;
        for (FieldEntry row : filterRows) {
            FieldEntry quantityEntry = FieldEntry.findByKey(database, getFieldUniqueId("Discount Filter", formSpecUniqueId, 2, 2), row.getRowId());
            FieldEntry productEntry = FieldEntry.findByKey(database, getSubFieldUniqueId("Discount Filter", formSpecUniqueId, 14, 2, "Product"), row.getRowId());
            FieldEntry uomEntry = FieldEntry.findByKey(database, getSubFieldUniqueId("Discount Filter", formSpecUniqueId, 14, 2, "UOM"), row.getRowId());
            // Only rows with quantity, product and UOM all present are checked; incomplete rows
            // leave the result unchanged.
            if (quantityEntry != null && quantityEntry.getValue() != null && productEntry != null && productEntry.getIdValue() != null && uomEntry != null && uomEntry.getIdValue() != null) {
                // validateProductQuantity runs for every complete row, even after an earlier
                // failure, so the builder collects all messages.
                boolean rowValid = validateProductQuantity(strict, productEntry.getIdValue(), quantityEntry.getValue(), uomEntry.getIdValue(), map, builder);
                // This is the same as valid = valid && rowValid.
                if (valid && rowValid) {
                    valid = true;
                    continue;
                }
                valid = false;
            }
        }
        for (FieldEntry row : productRows) {
            // A row is hidden only when fieldVisibility maps its row key to false. A row key
            // missing from the map counts as visible.
            if (fieldVisibility.containsKey("" + row.getRowKey()) ? fieldVisibility.get("" + row.getRowKey()).booleanValue() : true) {
                FieldEntry quantityEntry = FieldEntry.findByUuid(database, "9fd4f292-4b4a-4c7f-a12d-7c13006a64f4", row.getRowId());
                FieldEntry productEntry = FieldEntry.findByUuid(database, "59833e06-4253-4fce-8ac2-eaa80857c4b1", row.getRowId());
                FieldEntry uomEntry = FieldEntry.findByUuid(database, "40d1592b-a5ec-40d4-bb39-29ef13c04c40", row.getRowId());
                if (quantityEntry != null && quantityEntry.getValue() != null && productEntry != null && productEntry.getIdValue() != null && uomEntry != null && uomEntry.getIdValue() != null) {
                    boolean rowValid = validateProductQuantity(strict, productEntry.getIdValue(), quantityEntry.getValue(), uomEntry.getIdValue(), map, builder);
                    valid = valid && rowValid;
                }
            }
        }
        return valid;
    }

    /**
     * Any exception from printing this text is ignored so that the caller's print job goes on.
     */
    private void printTextQuietly(String text, ByteArrayOutputStream stream) {
        try {
            printText(text, stream, false);
        } catch (Exception e) {}
    }

    private void loadDiscountRules() {
        HashMap<Integer, String> map = formFieldMapper.getMappedFields(formSpecUniqueId, 2);
        // When nothing is mapped, discountRules and focLines keep whatever they held before, which
        // is null on a fresh activity.
        if (map.size() > 0) {
            discountRules = FieldEntry.getDiscountRules(map, database, getFieldSpecId(map.get(14)));
            focLines = FieldEntry.getFocLines(map, database, getFieldSpecId(map.get(17)));
        }
    }

    private void checkInIfRequired() {
        PreferenceStore store = PreferenceStore.getInstance(getApplicationContext());
        Long checkInCustomer = store.getLong("checkInCustomer");
        boolean proximityEnabled = store.getBoolean("enableProximityForActivities", false);
        boolean checkInEnforced = store.getBoolean("enforceCustomerCheckIn", false);
        // && binds tighter than ||. The action goes ahead at once when neither setting is on, or
        // when check-in is enforced, proximity is off and the checked-in customer matches this
        // one. Every other case defers to the proximity check, which reports to criteriaListener.
        if (!proximityEnabled && !checkInEnforced || checkInEnforced && Utils.isSameId(checkInCustomer, customerId) && !proximityEnabled) {
            proceedWithAction();
        } else {
            Utils.checkProximity(this, customerId, criteriaListener);
        }
    }

    public static Long getLocalAssignedRouteId(Intent intent) {
        // A missing extra gives 0.
        return IntentUtils.getLongExtra(intent, "local_assigned_route_id", 0L);
    }

    /** Checks every product row against its price list; problems are appended to the builder. */
    private boolean validateProductPrices(HashMap<Long, Double> map, StringBuilder builder) {
        // Database logging is switched on for this check and switched back off after the row loop.
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "true");
        }
        HashMap<Integer, String> mappedFields = formFieldMapper.getMappedFields(formSpecUniqueId, 1);
        Long productFieldSpecId;
        String customerFieldUuid;
        String quantityFieldUuid;
        String productFieldUuid;
        // With no mapped fields the product spec id is null, so validation is skipped below.
        if (mappedFields.size() > 0) {
            productFieldSpecId = getFieldSpecId(mappedFields.get(4));
            customerFieldUuid = mappedFields.get(4);
            quantityFieldUuid = mappedFields.get(5);
            productFieldUuid = mappedFields.get(6);
        } else {
            productFieldSpecId = null;
            productFieldUuid = "";
            quantityFieldUuid = "";
            customerFieldUuid = "";
        }
        String linkedId = actionFormLinkStore.getLinkedFormSpecId(formSpecUniqueId);
        // An empty link id counts as "no linked spec" (0). A non-numeric id makes Long.parseLong
        // throw.
        Long linkedFormSpecId = TextUtils.isEmpty(linkedId) ? 0L : Long.parseLong(linkedId);
        // Prices are checked only when a product field is mapped and the form is linked to another
        // spec. Without both, every row passes and the method returns true.
        if (productFieldSpecId != null && linkedFormSpecId.longValue() != 0L) {
            boolean rowValid = true;
            boolean valid = true;
            for (FieldEntry row : FieldEntry.findByFieldSpec(database, productFieldSpecId, false)) {
                if (fieldVisibility.containsKey("" + row.getRowKey()) ? fieldVisibility.get("" + row.getRowKey()).booleanValue() : true) {
                    FieldEntry customerEntry = FieldEntry.findByUuid(database, customerFieldUuid, row.getRowId());
                    FieldEntry quantityEntry = FieldEntry.findByUuid(database, quantityFieldUuid, row.getRowId());
                    FieldEntry productEntry = FieldEntry.findByUuid(database, productFieldUuid, row.getRowId());
                    String priceListUuid = actionFormLinkStore.getPriceListUniqueId(formSpecUniqueId);
                    Long priceListFieldId = actionFormLinkStore.findFieldSpecId(formSpecId, priceListUuid);
                    // A missing field spec id becomes 0 before the lookup by type.
                    Long priceListSpecId = priceListFieldId == null ? 0L : priceListFieldId.longValue();
                    // This overwrites the productLinkedIds field on every visible row, and later
                    // price lookups read it.
                    productLinkedIds = actionFormLinkStore.getFieldIdsByType(priceListSpecId, 3);
                    String customerUuid = actionFormLinkStore.getCustomerUniqueId(formSpecUniqueId);
                    Long customerFieldId = actionFormLinkStore.findFieldSpecId(formSpecId, customerUuid);
                    Long customerSpecId = customerFieldId == null ? 0L : customerFieldId.longValue();
                    new HashMap<>();
                    HashMap customerFieldIds = actionFormLinkStore.getFieldIdsByType(customerSpecId, 6);
                    // Rows missing a customer, product or quantity are skipped and never count as
                    // invalid.
                    if (customerEntry != null && customerEntry.getIdValue() != null && productEntry != null && productEntry.getIdValue() != null && quantityEntry != null && quantityEntry.getValue() != null) {
                        PriceListStore priceListStore = this.priceListStore;
                        String price = priceListStore.findPrice(productLinkedIds, false, priceListStore.findPriceListId(customerSpecId, customerFieldIds, false, Long.parseLong(customerEntry.getIdValue())), productEntry.getIdValue());
                        if (mappedFields.size() > 0) {
                            // A missing price makes the row invalid. The message is added only
                            // once, even when many rows hit it, and each message is followed by a
                            // blank line.
                            if (price == null) {
                                String message = productStore.getName(Long.parseLong(this.priceListStore.findPriceListId(customerSpecId, customerFieldIds, false,
                                        Long.valueOf(Long.parseLong(customerEntry.getIdValue()))))) + ", " + productEntry.getDisplayValue()
                                        + " product price not defined";
                                if (!builder.toString().contains(message)) {
                                    builder.append(message);
                                    builder.append("\n\n");
                                }
                                rowValid = false;
                            } else {
                                rowValid = validatePricedQuantity(linkedFormSpecId, false, price, quantityEntry.getValue(), productEntry.getIdValue(), map, builder);
                            }
                        }
                        // valid never returns to true once a row fails, but the loop goes on so
                        // that every row can add its messages.
                        if (valid && rowValid) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    }
                }
            }
            if (preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "false");
            }
            return valid;
        }
        return true;
    }

    /** Fills the <tag> placeholders of the template with each row's values and prints the result. */
    private void printRows(String template, ByteArrayOutputStream stream, long fieldSpecId, boolean plain) throws IOException {
        CustomerStore customers = CustomerStore.getInstance(getApplicationContext());
        ProductStore products = ProductStore.getInstance(getApplicationContext());
        // Every row of the given field spec is printed with its own copy of the template.
        for (FieldEntry row : FieldEntry.findByFieldSpec(database, fieldSpecId, true)) {
            List<FieldEntry> rowEntries = FieldEntry.findRowEntries(database, fieldSpecId, row.getRowId());
            // The placeholder list is rebuilt from the unchanged template for every row. Each row
            // starts from the full template, not from the previous row's text.
            List<String> placeholders = Utils.findPlaceholders(template);
            String text;
            if (placeholders != null && placeholders.size() > 0) {
                Iterator<String> iterator = placeholders.iterator();
                text = template;
                while (iterator.hasNext()) {
                    String placeholder = iterator.next();
                    // Placeholders of the form <key_part_part> are resolved separately
                    if (placeholder.contains("_")) {
                        // The placeholder still carries its angle brackets, so the first and last
                        // characters are cut off. The name needs at least three parts split by
                        // "_", or indexing the third part throws. For example "<cust_addr_city>"
                        // gives key "cust", then "addr" and "city"; any parts after the third are
                        // ignored.
                        String name = placeholder.substring(1, placeholder.length() - 1);
                        String key = name.split("_")[0];
                        String secondPart = name.split("_")[1];
                        String thirdPart = name.split("_")[2];
                        // If the row has no entry for the key, or the entry has no id value, the
                        // placeholder stays in the text, and the print tag pass below may still
                        // fill it.
                        FieldEntry entry = FieldEntry.findByKey(database, key, row.getRowId());
                        if (entry != null && entry.getIdValue() != null) {
                            String resolved = Utils.resolvePlaceholder(getFormSpecId(), entry.getIdValue(), key, secondPart, thirdPart);
                            // A resolved value replaces every occurrence of the placeholder. A
                            // null result removes the placeholder so that no raw tag is printed.
                            if (resolved != null) {
                                text = text.replace("<" + name + ">", resolved);
                                continue;
                            }
                            text = text.replace("<" + name + ">", "");
                        }
                    }
                }
            } else {
                text = template;
            }
            for (FieldEntry entry : rowEntries) {
                if (!TextUtils.isEmpty(entry.getPrintTag())) {
                    String value = entry.getDisplayValue();
                    if (entry.getFieldType().intValue() == 15) {
                        if (!TextUtils.isEmpty(entry.getIdValue())) {
                            value = customers.getName(Long.parseLong(entry.getIdValue()));
                        }
                    } else if (entry.getFieldType().intValue() == 14 && !TextUtils.isEmpty(entry.getIdValue())) {
                        value = products.getName(Long.parseLong(entry.getIdValue()));
                    }
                    // This check stands apart from the name lookups above. It parses the stored
                    // value as a date and formats it with the device's date format.
                    if (entry.getFieldType().intValue() == 19 && entry.getValue() != null) {
                        value = Utils.getDateFormat(context).format(DateUtils2.parse(entry.getValue()));
                    }
                    // A null value becomes an empty string, because String.replace throws on a
                    // null replacement. This also means a tag with no value prints as nothing.
                    if (value == null) {
                        value = "";
                    } else if (!plain && (entry.getFieldType().intValue() == 2 || entry.getFieldType().intValue() == 16)
                            && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                        value = "{number}," + value;
                    }
                    // String.replace swaps every occurrence of the tag, so one tag can appear many
                    // times in a template.
                    text = text.replace("<" + entry.getPrintTag() + ">", value);
                }
            }
            // A row whose text is still the bare template filled no placeholder, so it prints
            // nothing. Text that changed is written one line at a time, in plain or formatted
            // mode.
            if (text != null && !text.equals(template)) {
                BufferedReader reader = new BufferedReader(new StringReader(text));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (plain) {
                        writePlainLine(line, stream);
                        continue;
                    }
                    writeFormattedLine(line, stream);
                }
            }
        }
    }

    private void loadDefaultDiscountRules() {
        // Only these two form specs load default rules; for any other spec both lists keep their
        // earlier values.
        if (formSpecUniqueId.equalsIgnoreCase("4c70bad7-d601-458e-878b-bc064209c107")) {
            discountRules = FieldEntry.getSchemeDiscountRules(database, getFieldSpecId("4eb7a4b3-fc45-4479-9452-62e2f602a61b"));
            focLines = FieldEntry.getSchemeFocLines(database, getFieldSpecId("5066b245-d17c-4ec1-b69e-ace1725361e6"));
        } else if (formSpecUniqueId.equalsIgnoreCase("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
            discountRules = FieldEntry.getOfferDiscountRules(database, getFieldSpecId("a821ac93-c790-4560-9d81-ff1e26c80947"));
            focLines = FieldEntry.getOfferFocLines(database, getFieldSpecId("c03f9259-49a3-4bcc-89e3-1a3ac6f2bb95"));
        }
    }
}
