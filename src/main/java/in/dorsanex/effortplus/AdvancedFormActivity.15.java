package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityRepository;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.model.DataSource;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FileAttachmentDb;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.y3.FormFieldStore;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttachmentItem;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerRecord;
import in.dorsanex.effortplus.model.FieldLayoutHelper;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormTemplate;
import in.dorsanex.effortplus.model.UrlParam;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {

    private long formSpecId;
    private Long localFormId;
    private Long customerId2;
    private Long checkInFormSpecId;
    private FormType actionMode;
    private Long jobId;
    private FormMode formMode;
    private Integer jobStateId;
    private Boolean isForceCheckIn;
    private String checkInReason;

    private String formName;

    private DbSession backgroundTask;
    private Work connectionState;
    private long lastDiscountTime;
    private boolean isPrinted;

    private Button nextTabButton;
    private Button previousTabButton;

    private ConcurrentHashMap<String, Object> formCache;
    private LinearLayout expandQuickLinks;

    private AlertDialog alertDialog;
    CriteriaResultListener listener;

    private FollowUpJob editContext;
    private InventoryStore actionStore;
    private DataSource activeFilter;
    private PreferenceStore preferences;
    private FormFieldStore formFieldStore;

    private FormSpecRepository formSpecRepository;
    private SQLiteDatabase database;
    private CustomEntityRepository customEntityRepository;
    private ContractStore stockCalculator;
    private FormLookup formStore;
    private FieldRenderer fieldViewStore;
    private FormFieldMapper formFieldMap;
    private FormTemplate formTemplate;

    private ConcurrentHashMap<Long, ChildEntry> formCache2;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldValuesByForm;
    private ConcurrentHashMap<Long, ColumnConfig> fieldSpecCache;
    private DownloadCompleteReceiver downloadReceiver;
    private boolean dirty;
    private boolean hasEditPermission = false;
    private boolean isReadOnly;
    public boolean isRefreshing = false;

    private LinearLayout formContainer, footerLayout;
    private int pageCount;
    private b.j.m.d_2 swipeDetector;
    private long lastClickTime;
    private Button primaryButton;
    private ArrayList<Dialog> openDialogs;
    private boolean hasPendingReload;

    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();

    private String formKey;

    /**
     * Static and shared across all instances of this activity.
     */
    public static boolean isAutoSaveEnabled;


    /**
     * These per-activity memo maps keep null results too, so a missing row is not queried again.
     */
    List<Double> amounts = new ArrayList<Double>();
    HashMap<String, Long> fieldIdMap = new HashMap<String, Long>();
    HashMap<String, FieldSpec> itemLookup = new HashMap<String, FieldSpec>();
    HashMap<String, Attribute> priceLookup = new HashMap<String, Attribute>();

    HashMap<String, Boolean> flagLookup = new HashMap<String, Boolean>();
    HashMap<String, String> valueMap = new HashMap<String, String>();
    HashMap<String, String> keyMap = new HashMap<String, String>();
    HashMap<String, Long> lookupIds = new HashMap<String, Long>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<String, Boolean>();

    @Override
    public void focusField(FormEntity f) {
        // Sets the flag true as soon as any dependency record of this form refers to the field's
        // unique id in either store. When records exist but none match, the flag is left
        // unchanged.
        boolean hasDependencies = formSpecRepository.hasDependencies(formSpecId);
        if(hasDependencies){
            List<Attachment> recordList = DependencyResolver.getInstance(getApplicationContext()).getByFormUniqueId(formKey);
            if (recordList == null){
                f.setHasDependencies(false);
            } else {
                String key=f.getFieldSpec(this).getUniqueId();
                CustomerStore customerStore=CustomerStore.getInstance(getApplicationContext());
                AttachmentStore attachmentStore=AttachmentStore.getInstance(getApplicationContext());
                for (Attachment attachment: recordList){
                    List<CustomerRecord> customerRecords=customerStore.findByField(attachment.getSpecUniqueId(),key);
                    if (customerRecords.size()>0){
                        f.setHasDependencies(true);
                        return;
                    }
                    List<UrlParam> urlParams=
                            attachmentStore.findByField(attachment.getSpecUniqueId(),key);
                    if (urlParams.size()>0){
                        f.setHasDependencies(true);
                        return;
                    }

                }
            }
        }else{
            f.setHasDependencies(false);
        }

    }

    @Override
    public FollowUpJob getFormState() {
        return editContext;
    }

    @Override
    public void U0(TabLayout.Tab tab) {
        validateForm();
        updateNavigationButtons();
    }

    @Override
    public boolean matchesValue(String key, String value) {
        // The cache key is only the key, so the first value passed for a key decides the answer
        // for every later value. The result is true only if the store has the field and the value
        // equals "Discount Filter", ignoring case.
        if(!flagLookup.containsKey(key)){
            Boolean retValue = formFieldStore.hasField(key,value) && value.equalsIgnoreCase("Discount Filter");
            flagLookup.put(key,retValue);
        }
        return flagLookup.get(key);
    }

    @Override
    public void W(TabLayout.Tab tab) {
        updateNavigationButtons();
    }

    public void resetWarningCounters() {
        // warningMessage must be non-null. These counters are static and shared by every instance.
        warningMessage.delete(0, warningMessage.length());
        activeFormCount = 0;
        blockingWarningCount = 0;
    }
    public static StringBuilder warningMessage;
    public static int activeFormCount;
    public static int blockingWarningCount;

    @Override
    public boolean applyFieldValue(FormEntity callback, Boolean key) {
        String fieldKey = ""+callback.getId();
        if(!fieldVisibility.containsKey(fieldKey)){
            fieldVisibility.put(fieldKey,key);
        }
        // The net effect is that the map holds the last value passed and returns it. A null key
        // would be stored, then fail when unboxed on return.
        if(fieldVisibility.containsKey(fieldKey) && fieldVisibility.get(fieldKey)!=key){
            fieldVisibility.put(fieldKey,key);
        }
        return fieldVisibility.get(fieldKey);
    }

    @Override
    public Drawable getHighlightDrawable() {
        return getResources().getDrawable(R.drawable.ic_action_refresh);
    }

    @Override
    public int getRequestCode() {
        // Unboxes jobStateId, so it must be set before this is called.
        return jobStateId;
    }


    @Override
    public void hideField(FormEntity f) {
        // Only visible fields are processed. Each dependency record that refers to the field runs
        // its task once, or once per instance of its section.
        if (! f.isVisible()) return;
        List<Attachment> recordList = DependencyResolver.getInstance(getApplicationContext()).getByFormUniqueId(formKey);
        String key=f.getFieldSpec(this).getUniqueId();
        for (Attachment attachmentRecord: recordList){
            List<CustomerRecord> recordList1=
                    CustomerStore.getInstance(getApplicationContext()).findByField(attachmentRecord.getSpecUniqueId(),key);
            List<UrlParam> recordList2=
                    AttachmentStore.getInstance(getApplicationContext()).findByField(attachmentRecord.getSpecUniqueId(),key);
            if (recordList1.isEmpty() && recordList2.isEmpty()) continue;
            // A section spec id of zero or less means the record is form-level, so the task runs
            // with a null instance id.
            if (attachmentRecord.getSectionSpecId() <= 0){
                runFieldTask(attachmentRecord,null,f);
                continue;
            }
            List<FormEntity> entities
                    =FormEntity.listBySection(database,attachmentRecord.getSectionSpecId(),false);
            for (FormEntity fe: entities) {
                runFieldTask(attachmentRecord, fe.getInstanceId(),f);
            }
        }
    }

    void recordFollowUpAndFinish() {
        // Ensures a link row exists between the follow-up work and this form. An existing row is
        // saved unchanged, and a new one is marked linked and dirty. The activity finishes whether
        // or not a work is set.
        if (connectionState != null) {
            FormSettings formSettings = FormSettings.getInstance(getApplicationContext());
            FieldLayoutHelper entityAction = formSettings.find(connectionState.getId(), localFormId);
            if(entityAction == null) {
                entityAction = new FieldLayoutHelper();
                entityAction.setLocalFormId(localFormId);
                entityAction.setWorkId(connectionState.getId());
                entityAction.setLinked(true);
                entityAction.setDirty(true);
            }
            formSettings.save(entityAction);
        }
        finish();
    }

    @Override
    public boolean canSubmit() {
        // True only when background transfer is on, the network is available and either store has
        // pending transfers for this form. The Wi-Fi state is passed to both stores.
        AttachmentStore6 source = AttachmentStore6.getInstance(getApplicationContext());
        SectionStore destination = SectionStore.getInstance(getApplicationContext());
        boolean networkStatus = AppUtils.isOnWifi(getApplicationContext());
        boolean readyToSubmit = AppUtils.isBackgroundTransferEnabled(getApplicationContext())
                && AppUtils.isNetworkAvailable(getApplicationContext(), false)
                && (source.hasPendingTransfers(getApplicationContext(), localFormId,networkStatus)
                        || destination.hasPendingTransfers(getApplicationContext(),localFormId,networkStatus));
        if(readyToSubmit){
            // The service is found by this literal name. If it is not running, it is started and
            // submission still counts as ready.
            boolean serviceRunning= AppUtils.isServiceRunning(getApplicationContext(),"BackgroundFileTransferService");
            if(serviceRunning){
                return true;
            } else {
                Intent serviceIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(getApplicationContext(), serviceIntent);
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public void showDialog(Dialog dlg) {
        // Removes the dialog from openDialogs and does not display it. It does nothing until the
        // list exists.
        if(openDialogs==null){
            return;
        }
        openDialogs.remove(dlg);
    }

    @Override
    public void setupButton(Button button) {
        if(button != null){
            button.setTextColor(getResources().getColor(R.color.white));
        }

        // The colour is set only on a non-null button, but styleButton is called in both cases.
        styleButton(button);
    }


    /**
     * Only the first element the set's iterator yields is checked, and for an unordered set which
     * one that is is unspecified. For example, {"b"} with "x<b>" gives true. An empty set gives
     * false.
     */
    public boolean containsFirstTag(String str, Set<String> tagSet) {
        Iterator iterator = tagSet.iterator();
        if (!iterator.hasNext()) return false;
        String tag = "<" + (String) iterator.next() + ">";
        return str.contains(tag);
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_progress" broadcasts carrying "percentage" update progress. A missing
            // fieldSpecId reads as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(
                            intent.getExtras().getLong("fieldSpecId"),
                            intent.getExtras().getInt("percentage")
                    );
                }
            }
        }

    }

    @Override
    public String getFormName() {
        // Returns formKey, not formName.
        return  formKey;
    }

    @Override
    public long getFormId() {
        return formSpecId;
    }


    @Override
    public Long getEntityId() {
        return jobId;
    }


    @Override
    public long lookupRowId(long key, String keyword, long queryId) {
        // The cache key leaves out queryId, so the first call for a key and keyword pair decides
        // whether the local or the remote entry is used.
        String fieldKey = key+"_"+keyword;
        if(!fieldIdMap.containsKey(fieldKey)){
            AlertStore instance= AlertStore.getInstance(getApplicationContext());
            ChildEntry alertRecord=
                    (FileAttachmentDb.getInstance(getApplicationContext()).isLocal(queryId,key)) ?
                            instance.findLocalEntry(key, keyword) :
                            instance.findEntry(key, keyword);
            fieldIdMap.put(fieldKey,alertRecord.getId());
        }
        return fieldIdMap.get(fieldKey);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipes are intercepted only with more than one page. A consumed swipe never reaches the
        // child views.
        if (pageCount > 1 && swipeDetector.a(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public FieldSpec findElement(long entityId, String entityType) {
        String itemKey = ""+entityId+"_"+entityType;
        // containsKey is checked rather than the value, so a null result is also cached and not
        // queried again.
        if(!itemLookup.containsKey(itemKey)){
            FieldSpec itemCode = ActionRecordRepository.getInstance(getApplicationContext()).find(entityId, entityType);
            itemLookup.put(itemKey,itemCode);
        }
        return itemLookup.get(itemKey);
    }
    @Override
    public Long getLastSelectedId() {
        return customerId2;
    }

    public HashMap<Integer,HashMap<String,String>> cacheFieldValues(FormEntity formEntity,
                                                                    HashMap<Integer,HashMap<String,String>> values) {
        // Replaces any earlier map for the same form id and returns the map just stored.
        fieldValuesByForm.put(formEntity.getId(),values);
        return fieldValuesByForm.get(formEntity.getId());
    }


    @Override
    public String getLabel(String key, String elementType) {
        String label = elementType+"_"+key;
        // Cached per element type and key, null results included.
        if(!keyMap.containsKey(label)){
            String labelValue = stockCalculator.getValue(key,elementType);
            keyMap.put(label,labelValue);
        }
        return keyMap.get(label);
    }


   @Override
   public void putValue(long elementType, String recordId, Object attributeId) {
       if(formCache==null){
           formCache = new ConcurrentHashMap<String, Object>();
       }
       // For example elementType 7 and recordId "abc" give key "7_abc". ConcurrentHashMap rejects
       // null values, so a null attributeId throws.
       formCache.put(String.format("%d_%s", elementType, recordId), attributeId);
   }

    public void evaluateDependents(FormEntity formEntity) {
        // The "evaluate" preference is set before any form is re-rendered. The work runs in two
        // passes. The first covers linked forms, forms of the same spec and the entity itself,
        // which is added last. The second covers forms found by spec in the first pass; forms
        // found in the second pass are not processed again.
        preferences.putString("evaluate","true");
        List<FormEntity> list6 = getFormsBySpec(formEntity);
        List<FormEntity> list5 = getLinkedForms(formEntity);
        List<FormEntity> list8=new ArrayList<FormEntity>();
        List<FormEntity> list10 = new ArrayList<FormEntity>();
        list5.addAll(list6);
        list5.add(formEntity);
        for (FormEntity entity:list5){
            getLinkedForms(entity);
            renderForms(entity);
            renderSectionFields(entity);
            loadChildForms(entity);
            renderChildFields(entity);
            hideField(entity);
            list10.addAll(getFormsBySpec(entity));
        }

        // second pass over the forms found by the first one
        for (FormEntity dependent:list10){
            getLinkedForms(dependent);
            renderForms(dependent);
            renderSectionFields(dependent);
            loadChildForms(dependent);
            renderChildFields(dependent);
            hideField(dependent);
            getFormsBySpec(dependent);
        }
    }


    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public boolean isInEditMode() {
        return formMode == FormMode.EDIT;
    }


    @Override
    public void linkElement(FieldSpec fieldSpec, FormEntity formEntity, FormHost activity) {
        // Only fields of type 14, in edit mode, when filling a form for entities. The extras
        // default to 0, so a missing spec extra matches only a reference spec id of 0.
        if (activity.isInEditMode() && fieldSpec.getType() == 14 && actionMode == FormType.FILL_FORM_FOR_ENTITIES) {
            Long specId = Long.valueOf(fieldSpec.getReferenceSpecId());
            long entitySpecId = getIntent().getLongExtra("entity_spec_id_for_form_fill_from_entities", 0);
            if (specId == entitySpecId) {
                long entityId = getIntent().getLongExtra("entity_id_for_form_fill_from_entities", 0);
                formEntity.setValue(String.valueOf(entityId));
            }
        }
    }

    @Override
    public Long getIdByName(String filter) {
        // A null id is cached as well, so an unknown unique id is looked up only once.
        if(!lookupIds.containsKey(filter)){
            Long idValue = AlertStore.getInstance(getApplicationContext()).getIdByUniqueId(filter);
            lookupIds.put(filter,idValue);
        }
        return lookupIds.get(filter);
    }

    @Override
    public Attribute findValue(long entityId, String entityType) {
        String key = ""+entityId+"_"+entityType;
        // Same memo pattern as findElement, keyed by entity id and type.
        if (!priceLookup.containsKey(key)){
            Attribute subrecord = AttributeDao.getInstance(getApplicationContext()).find(entityId,entityType);
            priceLookup.put(key,subrecord);
        }
        return priceLookup.get(key);
    }

    @Override
    public String buildFilter(String conditionKey, String conditionType, Integer minValue, Integer maxValue) {
        // Key order is type, min, key, max. For example "A", 1, "k", 5 gives "A_1_k_5", and null
        // bounds appear as "null".
        String criteriaKey = conditionType+"_"+minValue+"_"+conditionKey+"_"+maxValue;
        if(!valueMap.containsKey(criteriaKey)){
            String criteriaValue = formFieldStore.getValue(conditionKey, conditionType, minValue, maxValue);
            valueMap.put(criteriaKey,criteriaValue);
        }
        return valueMap.get(criteriaKey);
    }
    /**
     * Codes 1 approve, -1 reject, 2 resubmit only when stock is sufficient, and 3 cancel. Any
     * other code does nothing.
     */
    void showRemarksDialog(final long actionCode, final boolean allowResubmit) {
        final EditText remarksInput = new EditText(this);
        AppUtils.styleEditText(remarksInput, getApplicationContext());
        AlertDialog.Builder remarksDialog = new AlertDialog.Builder(this)
            .setTitle("Remarks")
            .setMessage(R.string.workflow_remarks_label)
            .setView(remarksInput)
            .setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String remarks = remarksInput.getText().toString();
                    if(actionCode == 1) {
                        approveForm(remarks);
                    }  else if(actionCode == -1) {
                        rejectForm(remarks);
                    }  else if(actionCode == 2 ) {
                        if(checkStockSufficiency()) {
                            resubmitForm(remarks, allowResubmit);
                        }
                    } else if(actionCode == 3) {
                        cancelForm(remarks);
                    }

                }
            }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = remarksDialog.create();
        // Touching outside does not dismiss the dialog, so typed remarks are not lost that way.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    public ChildEntry getFormSpec(long fieldSpecId) {
        // Returns null until the cache is created.
        if(formCache2 == null){
            return null;
        }
        return formCache2.get(fieldSpecId);
    }

    @Override
    public Drawable getDividerDrawable() {
        return getResources().getDrawable(R.drawable.summary1);
    }

    @Override
    public Drawable getCheckIcon() {
        return getResources().getDrawable(R.drawable.divider);
    }

    @Override
    public void setMode(int formId) {
        // The controller is built before dependents are re-evaluated. The state is then applied
        // without errors, groups are refreshed and the form reloads.
        FormFieldBase setup = FieldControllerFactory.create(this, this, formContainer,
                FormEntity.getById(database,formId));
        evaluateDependents(FormEntity.getById(database,formId));
        ValidationState validationState = new ValidationState();
        validationState.setShowErrors(false);
        validationState.setEvaluated(true);
        setup.apply(validationState);
        refreshGroupFields();
        showLoadingThenLoad();
    }


    /**
     * The request code doubles as a form entity id: it picks the field to refocus here, and any
     * code above 201 not handled below is treated as a field's own request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        AlertStore alertStore = AlertStore.getInstance(getApplicationContext());
        FormEntity formEntity = FormEntity.getById(database,requestCode);
        FieldSpec fieldSpec = null;
        if (formEntity != null) {
            fieldSpec = alertStore.getFieldSpec(formEntity.getFieldSpecId());
        }
        // step back to the nearest preceding field of type 1, 2 or 16 and focus it
        int focusId = requestCode;
        // Walks back one entity id at a time until it reaches a field of type 1, 2 or 16. For
        // example, request 210 of type 5 with entity 209 of type 2 focuses 209.
        while (fieldSpec != null && fieldSpec.getType() != 1 && fieldSpec.getType() != 2 && fieldSpec.getType() != 16) {
            focusId--;
            fieldSpec = alertStore.getFieldSpec(FormEntity.getById(database,focusId).getFieldSpecId());
        }
        FormEntity focusEntity = FormEntity.getById(database,focusId);
        if (focusEntity != null) {
            View view = getFieldView(focusEntity);
            if (view != null) {
                view.requestFocus();
            }
        }
        // Every cancelled result stops here, after the focus step. Only request 1 also cancels the
        // pending background task.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1) {
                if (backgroundTask != null) {
                    backgroundTask.cancel();
                }
            }
            return;
        }
        // The branches up to 5004 need RESULT_OK and an intent. From request 1 on, a branch runs
        // for any result that is not a cancel.
        if (resultCode == RESULT_OK && requestCode == 5001 && intent != null) {
            if (localFormId != null) {
                editForm();
            }
        } else if (resultCode == RESULT_OK && requestCode == 1202 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<AttachmentItem> neighboringCellInfo =
                    LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            if (localFormId != null) {
                Intent formIntent = getIntent();
                AppUtils.checkIn(customerId2, null,listener, this, forceCheckIn, location, neighboringCellInfo, false, (localFormId), false, null, true, formIntent);
            }
        } else if (resultCode == RESULT_OK && requestCode == 2200 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<AttachmentItem> neighboringCellInfo =
                    LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            // Passes 1202 as the request code, so the follow-up result comes back to the 1202
            // branch above.
            AppUtils.startCheckIn(customerId2, null,listener, this, forceCheckIn, location, neighboringCellInfo, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 4200 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<AttachmentItem> neighboringCellInfo =
                LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            // Same hand-off to the 1202 branch as for request 2200.
            AppUtils.startAlternateCheckIn(customerId2, null,listener, this, forceCheckIn, location, neighboringCellInfo, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 5004  && intent != null ) {
            PreferenceStore preferenceStore=PreferenceStore.getInstance(getApplicationContext());
            Long checkInCustomerFormSpecId=preferenceStore.getLong("checkInCustomer");
            // A missing customer id extra reads as 0.
            startActivity(AdvancedFormActivity.createEditIntent(this, Long.valueOf(intent.getLongExtra(LocationCaptureActivity.customerIdExtraKey, 0)),
                    FormType.FILL_CUSTOMER_FORM, checkInCustomerFormSpecId, null, false));
        } else if (requestCode == 1) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            if (location != null) {
                boolean saveAsDraft = false;
                if (intent.hasExtra("saveAsDraft")) {
                    saveAsDraft = intent.getBooleanExtra("saveAsDraft", false);
                }
                ArrayList<AttachmentItem> neighboringCellInfo =
                        LocationCaptureActivity.getNeighboringCellInfo(intent);
                // The form is saved only when a location came back. Draft mode stays false without
                // the extra.
                SaveFormTask saveFormTask = new SaveFormTask(saveAsDraft,location,neighboringCellInfo);
                saveFormTask.execute();
            }
        } else if (requestCode == 16) {
            saveAndFinish();
        } else if (requestCode == 15) {
            boolean created = intent.getBooleanExtra("created",false);
            connectionState = (Work) intent.getSerializableExtra("followUpWork");
            // A missing status id reads as 0.
            lastDiscountTime = intent.getLongExtra("followUpWorkStatusId", 0);
            // When a form was created, the returned record is saved. Otherwise only the work item
            // is saved.
            if (created) {
                FormRecord2 r2 = (FormRecord2)intent.getSerializableExtra("form");
                boolean canFormWorkFlowStatus = intent.getBooleanExtra("canFormWorkFlowStatus", false);
                saveForm(r2, canFormWorkFlowStatus,false,true,false,backgroundTask);
            } else {
                saveWorkItem(backgroundTask);
            }
        } else if (requestCode == 112) {
            List<String> ids = intent.getStringArrayListExtra("localFormIds");
            if ((ids != null) && ids.size() > 0) {
                // Edit permission is reset before one entry is created per returned id. A
                // non-numeric id makes parseLong throw.
                hasEditPermission = false;
                for (String id : ids) {
                    long sectionSpecId = intent.getLongExtra("sectionSpecId", 0);
                    FormEntity.create(this,sectionSpecId, null, null, null, null, null,Long.parseLong(id));
                }
                validateForm();
            }
        } else if (requestCode == 119) {
            // Forms in formStore take the unique id from slot 4 of their mapping. The other forms
            // are matched by fixed keys.
            if(formStore.contains(formKey)){
                HashMap<Integer, String> addItems=formFieldMap.getMapping(formKey,1,4);
                // An empty mapping adds nothing.
                if(addItems.size()>0) {
                    addSupplementaryItems(getIdByName(addItems.get(4)),
                            (List<Long>) intent.getSerializableExtra("localEntityIds"),addItems);
                }
            } else if(formKey.equals("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
                addSupplementaryEntries(getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"), (List<Long>) intent.getSerializableExtra("localEntityIds"));
            } else if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245") ){
                addSupplementaryEntries(getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"),
                        (List<Long>) intent.getSerializableExtra("localEntityIds"));
            } else if(formKey.equals("44c07860-1872-400b-86f2-d5486e7a3bf2")){
                addSupplementaryEntries(getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"),
                        (List<Long>) intent.getSerializableExtra("localEntityIds"));
            }
        } else if (requestCode == 1112) {
            // Static, so auto-save is turned off for every instance before the items are added.
            isAutoSaveEnabled=false;
            long sectionSpecId = intent.getLongExtra("section_spec_id",0);
            List<String> ids = intent.getStringArrayListExtra("localEntityIds");
            addSelectedItems(sectionSpecId, ids);
        } else if (requestCode > 201) {
            FormFieldBase setup = FieldControllerFactory.create(this, this, formContainer,
                    FormEntity.getById(database,requestCode));
            setup.onActivityResult(requestCode, resultCode, intent);
            evaluateDependents(FormEntity.getById(database,requestCode));
            // Re-validation runs with errors hidden and marked as already evaluated.
            ValidationState validationResult = new ValidationState();
            validationResult.setShowErrors(false);
            validationResult.setEvaluated(true);
            setup.apply(validationResult);
            refreshGroupFields();
        }

    }

}
