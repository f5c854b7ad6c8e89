package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.CacheHelper;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityRepository;
import in.dorsanex.effortplus.y3.DateHelper;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FormController;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.y3.FormFieldStore;
import in.dorsanex.effortplus.y3.FormLockManager;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.data.NotificationStore;
import in.dorsanex.effortplus.y3.OptionStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PrinterHelper;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.ReportHelper;
import in.dorsanex.effortplus.data.SessionStore;
import in.dorsanex.effortplus.model.UserPermission;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.ListOption;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Screen for filling, editing or viewing one form spec. Field rows live in a private in-memory
 * SQLite database, and views are built from those rows.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost,
        TabLayout.c_2, CriteriaResultListener
{

    /**
     * Static, so it is shared by every instance of this activity. It must be filled before
     * showWarningDialog, which shows it as the dialog message.
     */
    public static StringBuilder warningMessage;

    private FormLookup formStore;
    private FormFieldMapper formFieldMap;
    private ReportHelper formDataService;

    private long formSpecId;

    private String formKey;

    private SQLiteDatabase database;

    private Long localFormId;

    private Handler uiHandler;

    private Long branchId;

    private boolean hasPendingChanges;

    private boolean isDirty2;

    private LinearLayout formContainer;
    private LinearLayout footerLayout;

    private PreferenceStore preferences;
    private DateTimeFormatter dataHelper;
    private FormSpecRepository formSpecRepository;

    private AlertStore formIdResolver;

    private FormRepository formRepository;

    private ActionSpecDao fieldValueStore;
    private AccessChecker taxHelper;

    private ContactStore fieldRepository;

    private InventoryStore tagQueryRepository;

    private FieldRenderer fieldViewStore;

    private AlertDialog alertDialog;

    private ProjectStore entityStore;

    private ActionSpecRepository attachmentRepository;

    private PrinterHelper formRuleSet;

    private ActionSpecRepository3 pricingEngine;

    private CustomEntityRepository customEntityRepository;

    private AccessRepository formSaver;
    private AccessRepository formSpecRepository2;
    private FormController formDataHelper;
    private ConfigLoader bluetoothStore;
    private DateHelper dateHelper;
    private CacheHelper cacheHelper;
    private FormLockManager formFieldsHelper;
    private ContractStore stockCalculator;
    private FormFieldStore formFieldStore;
    private EntityLookup actionService;

    CriteriaResultListener criteriaResultListener;

    private ArrayList<FieldMapping> pendingFields = null;

    List<Double> amounts = new ArrayList<>();

    private HashMap<Integer, Long> fieldSpecIdByType;

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case. An intent without a "percentage" extra is
            // ignored.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    // Bundle.getLong gives 0 when "fieldSpecId" is missing, so the progress would
                    // go to spec id 0.
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    /**
     * For each item, adds its amount c() to the due total of the matching record and replaces the
     * paid total with text from j(). Both values are saved and the record's customer tag is
     * flagged with r(true). The record is looked up by b()/d() first, then through the stock id
     * from P(). If neither is found, two specific form keys save option records instead; any other
     * key skips the item. A null or empty list changes nothing.
     */
    private void applyListAmounts(DbSession dbSession, List<DiscountItem> ums) {
        long totalId = EffortProvider.CustomerColumns.DUE_TOTAL;
        long paidId = EffortProvider.CustomerColumns.PAID_TOTAL;
        boolean isSpecialForm = false;
        // Only this form key uses the *25 total columns. It also sets isSpecialForm, which changes
        // how h0() and j() look values up. formKey must be non-null here.
        if(formKey.equals("1312b9cc-e7c9-4c0a-a784-624e5ace9679")){
            totalId = EffortProvider.CustomerColumns.DUE_TOTAL25;
            paidId = EffortProvider.CustomerColumns.PAID_TOTAL25;
            isSpecialForm = true;
        }
        String employeeId = preferences.u("employeeId");
        // A null or empty list writes nothing.
        if (ums != null && ums.size() > 0) {
            for (int i = 0; i < ums.size(); i++) {
                // Long.parseLong throws NumberFormatException if b() or d() is not a whole number,
                // which ends the whole loop.
                Long recordId = stockCalculator.n0(formKey, Long.parseLong(ums.get(i).b()),Long.parseLong(ums.get(i).d()));
                String parentKey = stockCalculator.h0(isSpecialForm,ums.get(i).b());
                Long stock=stockCalculator.P(formKey,parentKey,ums.get(i).a());
                if (recordId != null) {
                    AttributeValue dueTotal = stockCalculator.I(recordId, totalId);
                    AttributeValue paidTotal = stockCalculator.I(recordId, paidId);
                    if(dueTotal!=null){
                        // The amount is added, not set, and the result is stored with two
                        // decimals: a due of "120.5" plus "30" gives "150.50". Both strings must
                        // parse as doubles.
                        dueTotal.t(String.format("%.2f",Double.valueOf(dueTotal.k())
                                + Double.valueOf(ums.get(i).c())));
                        // The paid total is overwritten, not summed. It becomes an empty string
                        // when j() returns null.
                        String ether = "";
                        String attachmentText = stockCalculator.j(isSpecialForm,ums.get(i).b());
                        if (paidTotal != null) {
                            if (attachmentText != null) {
                                ether = attachmentText;
                            }
                            paidTotal.t(ether);
                            stockCalculator.A0(paidTotal,dbSession);
                        }
                        stockCalculator.A0(dueTotal,dbSession);
                        CustomerTag customerTag = actionService.G(dbSession,recordId);
                        if(customerTag!=null){
                            customerTag.r(true);
                            actionService.o0(customerTag,dbSession,null);
                        }
                    }
                } else if(stock!=null && stockCalculator.n0(formKey, stock, Long.parseLong(ums.get(i).a()))!=null) {
                            Long linkedRecordId = stockCalculator.n0(formKey, stock,Long.parseLong(ums.get(i).a()));
                            AttributeValue dueTotal = stockCalculator.I(linkedRecordId, totalId);
                            AttributeValue paidTotal = stockCalculator.I(linkedRecordId, paidId);
                            if(dueTotal!=null){
                                String newDueTotal = String.format("%.2f",Double.valueOf(dueTotal.k())
                                    + Double.valueOf(ums.get(i).c()));
                                dueTotal.t(newDueTotal);
                                String ether = "";
                                // Here j() is keyed by the stock id rather than by b().
                                String attachmentText = stockCalculator.j(isSpecialForm,String.valueOf(stock));
                                if (paidTotal != null) {
                                    if (attachmentText == null) {
                                        attachmentText = ether;
                                    }
                                    paidTotal.t(attachmentText);
                                    stockCalculator.A0(paidTotal,dbSession);
                                }
                                stockCalculator.A0(dueTotal,dbSession);
                                CustomerTag customerTag = actionService.H(linkedRecordId);
                                if(customerTag!=null){
                                    customerTag.r(true);
                                    actionService.o0(customerTag,dbSession,null);
                                }
                            }
                } else if(formKey.equals("4c70bad7-d601-458e-878b-bc064209c107")) {
                    saveOptionRecords(formKey, ums, employeeId, i,dbSession);
                } else if(formKey.equals("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
                    saveOptionRecordsAlt(formKey, ums, employeeId, i,dbSession);
                }
            }
        }
    }

    /**
     * formSpecId is passed through fsf.y() before it goes into the intent, so the extra holds the
     * mapped id, not the caller's value. localCustomerId and localFormId may be null.
     */
    public static Intent createFormIntent(Context context,
                                          long formSpecId, FormMode mode, FormType actionMode,
                                          int jobStateId, FollowUpJob stageJob,
                                          boolean isTemporaryJob, Long localCustomerId,
                                          boolean isForced, Long localFormId)
    {
        Intent intent = new Intent(context, AdvancedFormActivity.class);

        FormSpecRepository fsf = FormSpecRepository.x(context.getApplicationContext());
        formSpecId = fsf.y(formSpecId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobStateId);
        intent.putExtra("stage_job", stageJob);
        intent.putExtra("is_temporary_job", isTemporaryJob);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_forced", isForced);
        intent.putExtra("localFormId",localFormId);
        return intent;
    }

    /**
     * The work is posted with a 50 ms delay instead of being run inline. This lets the
     * non-cancelable loading dialog get drawn before reloadForm runs on the handler's thread. The
     * dialog is dismissed only after the reload returns.
     */
    private void showLoadingThenLoad() {
        showLoadingDialog(getString(R.string.loading));
        
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadForm();
                dismissActiveDialog();
            }
        }, 50);
    }

    /**
     * Renders forms related to the parent but returns only those that name the parent's key among
     * their fields. Forms that match the reference field key are rendered but not returned. Field
     * keys are compared up to the first underscore, so "custKey_3" matches "custKey". A form with
     * several matching keys is rendered once per match. A null field set skips the key checks for
     * that form.
     */
    private List<FormEntity> getLinkedForms(FormEntity parent) {

        List<FormEntity> forms = FormEntity.X(database,parent.a1(),parent.f1());

        ArrayList<FormEntity> linkedForms = new ArrayList<>();
        for (FormEntity form : forms) {
            if (form.R() != null && isQueryApplicable(formKey, form.R())) {
                form.l(database);
                FieldViewFactory.a(this,this,form).t();
            }
            Set<String> fields = form.J(this);
            if(fields == null) {
                continue;
            }
            for(String field:fields) {
                if(field.contains("_")) {
                    field = field.split("_")[0];
                }
                if (field.equals(parent.f1())) {
                    form.l(database);
                    FormFieldBase fieldBase = FieldViewFactory.a(this, this, form);
                    linkedForms.add(form);
                    fieldBase.t();
                } else if (field.equals(getReferenceFieldKey(formKey))) {
                    // l(database) runs only when H1() holds, or when I1() holds and
                    // checkFieldRules passes. The view is built either way.
                    if (form.H1() || (form.I1() && checkFieldRules(form))) {
                        form.l(database);
                    }
                    FormFieldBase fieldBase = FieldViewFactory.a(this, this, form);
                    fieldBase.t();
                }
            }
        }
        return linkedForms;
    }

    /**
     * Every form found through the criteria for this field and formSpecId is rendered and
     * collected. Criteria with no forms add nothing.
     */
    private List<FormEntity> getFormsBySpec(FormEntity localForm) {

        AttachmentStore3 attachmentStore3 = AttachmentStore3.c(getApplicationContext());
        List<CustomerCriteria> customerCriterias = attachmentStore3.f(localForm.f1(),formSpecId);
        List<FormEntity> result = new ArrayList<>();
        for (CustomerCriteria criteria : customerCriterias) {
            List<FormEntity> resultForms = FormEntity.Z(database,criteria.d());
            for(FormEntity form:resultForms){
                FormFieldBase fieldBase = FieldViewFactory.a(this,this,form);
                result.add(form);
                fieldBase.t();
            }
        }
        return result;
    }

    /**
     * Every store gets the application context, so none of them holds a reference to this
     * activity.
     */
    private void initServices() {

        preferences = PreferenceStore.j(getApplicationContext());

        formSpecRepository = FormSpecRepository.x(getApplicationContext());

        ActionRecordRepository.E(getApplicationContext());

        formIdResolver = AlertStore.n(getApplicationContext());

        formRepository = FormRepository.S(getApplicationContext());

        fieldValueStore = ActionSpecDao.H(getApplicationContext());

        fieldRepository = ContactStore.v(getApplicationContext());

        fieldViewStore = FieldRenderer.b(getApplicationContext());

        attachmentRepository = ActionSpecRepository.j(getApplicationContext());

        customEntityRepository = CustomEntityRepository.b(getApplicationContext());

        cacheHelper = CacheHelper.b(getApplicationContext());

        pricingEngine = ActionSpecRepository3.q(getApplicationContext());

        formSaver = AccessRepository.n(getApplicationContext());

        NotificationStore.h(getApplicationContext());

        dataHelper = DateTimeFormatter.I(getApplicationContext());

        formFieldsHelper = FormLockManager.b(getApplicationContext());

        formFieldStore = FormFieldStore.e(getApplicationContext());

        stockCalculator = ContractStore.N(getApplicationContext());

        actionService = EntityLookup.P(getApplicationContext());

        dataHelper = DateTimeFormatter.I(getApplicationContext());

        taxHelper = AccessChecker.d(getApplicationContext());

        tagQueryRepository = InventoryStore.e(getApplicationContext());

        entityStore = ProjectStore.b(getApplicationContext());

        formRuleSet = PrinterHelper.a(getApplicationContext());

        formSpecRepository2 = AccessRepository.n(getApplicationContext());

        formDataHelper=FormController.a(getApplicationContext());

        bluetoothStore = ConfigLoader.a(getApplicationContext());

        dateHelper = DateHelper.d(getApplicationContext());

        formStore = FormLookup.g(getApplicationContext());

        SessionStore.a(getApplicationContext());

        formFieldMap = FormFieldMapper.d(getApplicationContext());

        formDataService = ReportHelper.c(getApplicationContext());

    }

    private void createNewForm() {

        FormEntity form = new FormEntity();
        form.Q2(-1);
        form.o3(201);
        form.o2(database);
    }

    private void renderForms(FormEntity localForm) {

        List<FormEntity> forms = FormEntity.K(database,localForm.a1(),localForm);

        for (FormEntity form : forms) {
            int fieldType = form.k0();
            // type 2 fields are filled by a data loader instead of a plain field view
            if (fieldType == 2) {
                FieldController controller = new DataLoader(this,
                                                                 this,
                                                                 formContainer,
                                                                 form);
                if(controller.b() == null) {
                    controller.a();
                }
                controller.m();
                continue;
            }
            FormFieldBase fieldBase = FieldViewFactory.a(this,this,form);
            fieldBase.t();
        }
    }

    /**
     * Any approval record makes the form read-only, even when force is true. Without one, editing
     * is allowed unless K() reports the form, and force overrides K().
     */
    private boolean canEdit(boolean force) {

        AccessRepository formSaver = AccessRepository.n(getApplicationContext());
        UserPermission userStore = UserPermission.d(getApplicationContext());
        ApprovalRecord2 formApproval = userStore.i(localFormId);

        boolean result = false;
        if (formApproval == null) {
            result = !formSaver.K(localFormId)
                    || force;
        }

        return result;
    }

    /**
     * Only one loading dialog is kept in alertDialog; the previous one is dismissed first. The
     * dialog cannot be dismissed by the user and stays until dismissActiveDialog. Failures from
     * show(), such as when the window is already gone, are swallowed, and the caller continues
     * without a dialog.
     */
    private void showLoadingDialog(String message) {
        try {
            dismissActiveDialog();
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    private boolean validateWithDefaults(String formKey, List<DiscountItem> spens, StringBuilder mtds) {
        return recalculateValues(formStore,formKey,spens,mtds);
    }

    /**
     * Only n1() == 31 has child option forms. n1() is unboxed here, so it must be non-null.
     */
    private void loadChildForms(FormEntity parent) {

        if (parent.n1() != 31) {
            return;
        }
        OptionStore optionStore = OptionStore.d(getApplicationContext());
        List<ListOption> listOptions = optionStore.c(parent.f1(),formSpecId);
        for (ListOption option : listOptions) {
            List<FormEntity> forms = FormEntity.Z(database,option.d());
            for(FormEntity fieldEntity:forms) {
                FormFieldBase fieldBase = FieldViewFactory.a(this, this, fieldEntity);
                fieldBase.t();
            }
        }
    }

    /**
     * True unless n1() is 5, 6, 12, 13, 22, 25, 27 or 30. n1() must be non-null because it is
     * unboxed.
     */
    private boolean isNotExcludedType(FormEntity localForm){
        return localForm.n1().intValue() != 13 && localForm.n1().intValue() != 12
                && localForm.n1().intValue() != 22 && localForm.n1().intValue() != 27
                && localForm.n1().intValue() != 6 && localForm.n1().intValue() != 5
                && localForm.n1().intValue() != 25 && localForm.n1().intValue() != 30;
    }

    /**
     * A ":memory:" database lasts only as long as this connection. Each new instance starts empty
     * and is rebuilt through restoreOrInitForm. The table setup calls come before it.
     */
    private void initDatabase(Bundle savedInstanceState) {

        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        exportGroupTables();
        FormEntity.m(database);

        restoreOrInitForm(savedInstanceState);
    }

    /**
     * appServerId is stored under "mobileAppToolId" and localFormId under "localWorkId". Readers
     * must use those keys, not the parameter names.
     */
    public static Intent createEditFormIntent(Context c, String formKey,
            Long appServerId, Long localFormId)
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormSpecRepository fsf = FormSpecRepository.x(c.getApplicationContext());
        i.putExtra("formSpecId", fsf.r(formKey));
        i.putExtra("mode", FormMode.EDIT);
        i.putExtra("action_mode", FormType.APP_TOOL_FORM);
        i.putExtra("mobileAppToolId", appServerId);
        i.putExtra("localWorkId", localFormId);
        return i;
    }

    /**
     * The spec id is looked up from the local form. appServerId is stored as
     * "local_assigned_route_id" and foaId as "activity_id". The route-plan flag is set only by
     * this builder.
     */
    public static Intent createViewFormIntent(Context c, long localFormId,
            Long appServerId, Long foaId, Long localCustomerId)
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormRepository fsf = FormRepository.S(c.getApplicationContext());
        long id = fsf.B(localFormId);
        i.putExtra("localFormId", localFormId);
        i.putExtra("formSpecId", id);
        i.putExtra("mode", FormMode.VIEW);
        i.putExtra("action_mode", FormType.OPEN_FORM);
        i.putExtra("local_assigned_route_id", appServerId);
        i.putExtra("activity_id", foaId);
        i.putExtra("localCustomerId", localCustomerId);
        i.putExtra("is_from_route_plan_activities", true);
        return i;
    }


    /**
     * Same extras as createViewFormIntent, but in EDIT mode as an activity fill and without the
     * route-plan flag.
     */
    public static Intent createEditActivityIntent(Context c, long localFormId,
                                                  Long appServerId, Long foaId, Long localCustomerId )
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormRepository fsf = FormRepository.S(c.getApplicationContext());
        long id = fsf.B(localFormId);
        i.putExtra("localFormId", localFormId);
        i.putExtra("formSpecId", id);
        i.putExtra("mode", FormMode.EDIT);
        i.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        i.putExtra("local_assigned_route_id", appServerId);
        i.putExtra("activity_id", foaId);
        i.putExtra("localCustomerId", localCustomerId);
        return i;
    }

    /**
     * The spec id goes through two lookups: B() from the local form, then y(), as in
     * createFormIntent.
     */
    public static Intent createFillActivityIntent(Context context, long localFormId, long localCustomerId) {
        FormRepository repository = FormRepository.S(context);
        long formSpecId = repository.B(localFormId);
        FormSpecRepository formRepository = FormSpecRepository.x(context.getApplicationContext());
        long id = formRepository.y(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", id);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * No lookups are done; formSpecId is used exactly as given.
     */
    public static Intent createFillActionIntent(Context c,
            long localFormId, long formSpecId, long actionSpecId, long localWorkId)
    {
        Intent intent = new Intent(c, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * Carries "localCustomEntityId" in place of a customer id, still with the FILL_ACTIVITY_FORM
     * action.
     */
    public static Intent createCustomEntityIntent(Context context, long localFormId, long localCustomEntityId) {
        FormRepository repository = FormRepository.S(context);
        long formSpecId = repository.B(localFormId);
        FormSpecRepository formRepository = FormSpecRepository.x(context.getApplicationContext());
        long id = formRepository.y(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", id);
        intent.putExtra("localCustomEntityId", localCustomEntityId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Reads the id set by createFillActionIntent, passing 0 as the fallback.
     */
    public static Long getActionSpecId(Intent i) {
        return IntentExtras.b(i, "action_spec_id", 0L);
    }

    /**
     * Set by createViewFormIntent and createEditActivityIntent.
     */
    public static Long getActivityId(Intent i) {
        return IntentExtras.b(i, "activity_id", 0l);
    }

    /**
     * Only "Continue" leads to saveForm. "cancel" and the back key just close the dialog, while
     * touches outside do nothing.
     */
    private void showWarningDialog() {
        getContext();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Warning !").setMessage(warningMessage)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                try {
                    saveForm();
                } catch (JSONException ignored) {
                }
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Splits the text at <F1000 ...> tags: plain text segments map to false, image paths to true.
    public static String splitImageTags(String text, LinkedHashMap<RichTextRenderer.TextSegment, Boolean> segments) {
        // Each pass takes the first tag. The split uses the same pattern with limit 2, so parts[0]
        // is the text before that tag and parts[1] the rest. The text after the last tag is
        // returned and not put in the map. The LinkedHashMap keeps the segments in text order.
        String remaining = new StringBuilder(text).toString();
        while (true) {
            // The match runs to the last ">" before the next "<" (or the end), so a ">" in the
            // following text becomes part of the tag.
            Matcher matcher = Pattern.compile("(<F1000[^<]*>)").matcher(remaining);
            if (!matcher.find()) {
                return remaining;
            }
            String[] parts = remaining.split("(<F1000[^<]*>)", 2);
            Element element = Jsoup.a(matcher.group());
            String imagePath;
            // With a path, "{Image}" in it becomes a space. The prefix, with "{prefix}" also
            // turned into a space, is appended to the preceding text after a newline. A tag
            // without a path still adds an empty image entry.
            if (((Node) ((Element) element.c0("body").get(0)).m().get(0)).f().w("path")) {
                imagePath = ((Node) ((Element) element.c0("body").get(0)).m().get(0)).f().s("path").replace("{Image}", " ");
                String prefix = ((Node) ((Element) element.c0("body").get(0)).m().get(0)).f().s("prefix")
                        .replace("{prefix}", " ");
                parts[0] = new StringBuilder(parts[0]).append("\n" + prefix).toString();
            } else {
                imagePath = "";
            }
            segments.put(new RichTextRenderer.TextSegment(parts[0]), Boolean.FALSE);
            segments.put(new RichTextRenderer.TextSegment(imagePath), Boolean.TRUE);
            remaining = parts[1];
        }
    }

    private void openFocusedField() {

        View v = formContainer.findFocus();
        if (v == null) {
            return;
        }
        // The tag must be an Integer, or the cast throws ClassCastException.
        Integer viewId = (Integer) v.getTag(R.id.tag_view_id);
        if (viewId == null) {
            return;
        }
        FormEntity fieldEntity = FormEntity.i0(database,viewId);
        if (fieldEntity == null) {
            return;
        }

        FieldController fieldController;
        fieldController = FieldControllerFactory.a(this, this,
                formContainer, fieldEntity);
        FormEntity sibling = fieldEntity.k2();
        fieldController.l();
        boolean hasOpenedRelations = FormEntity.D1(sibling, fieldEntity);
        // When D1() reports an opened relation, l() has already run and openFormEntity is skipped.
        if (hasOpenedRelations) {
            return;
        }

        openFormEntity(fieldEntity);
    }
}
