package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FormFieldStore;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.UserActionLogger;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DataSource;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.FormSection;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {

    private long formSpecId;
    private FormHost.FormType actionMode;
    private Long localFormId;
    private String formKey;
    private FormLookup formStore;
    private InventoryStore actionStore;
    private EntityLookup actionService;
    private ContractStore stockCalculator;

    private FormSpecRepository formSpecRepository;
    private FormRepository formRepository;
    private FormFieldStore formFieldStore;
    private FieldRenderer fieldViewStore;
    private ActionSpecDao fieldValueStore;
    private PreferenceStore preferences;
    private DataSource activeFilter;

    private String formName;
    private boolean isCommentRequired = false;
    private AlertDialog alertDialog;
    private ConfigLoader configLoader;

    private boolean dirty;
    private LinearLayout contentLayout;
    private Button nextTabButton;
    private Button previousTabButton;
    private boolean isFormLoaded = false;

    private ProjectStore entityStore;
    private SQLiteDatabase database;
    private View anchorView;
    private ConcurrentHashMap<Long, ChildEntry> formCache;
    private ArrayList<FieldMapping> pendingFields = null;
    private boolean createFollowUpWorkAfterSave;

    private boolean followUpJobRequested;

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_progress" broadcasts that carry a percentage are handled. A missing
            // fieldSpecId reads as 0 from the extras bundle.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    public static Intent getNewFormIntent(Context context, long formSpecId, String autoPopulatedDate) {
        Intent result = new Intent(context, AdvancedFormActivity.class);
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        // Every intent builder stores the resolved spec id, not the one passed in.
        formSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.NEW_FORM);
        result.putExtra("autoPopulatedDateForReport", autoPopulatedDate);
        return result;
    }

    /**
     * setup Toolbar and tabs
     */
    private void setupToolbarAndTabs() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String formName = formSpecRepository.getFormTitle(formSpecId);
        if (toolbar != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.d(4);
            toolbar.setLayoutParams(params);
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().A(true);
        getSupportActionBar().y(true);
        getSupportActionBar().C(R.drawable.back_arrow);
        getSupportActionBar().J(formName);
        // The subtitle shows the server id only for a saved local form that already has one.
        if (localFormId != null) {
            Long serverTableRefId = formRepository.getServerFormId(localFormId);
            if (serverTableRefId != null) {
                getSupportActionBar().H(String.valueOf(serverTableRefId));
            }
        }
        List<FormSection> formSections = ListStore.getInstance(getApplicationContext()).getSections(formSpecId);
        TabLayout tabs = findViewById(R.id.tabs);
        // Tabs and the previous and next buttons appear only when there is more than one section.
        // With one section or none, all three are hidden.
        if (formSections.size() > 1) {
            tabs.setVisibility(View.VISIBLE);
            showButton(nextTabButton);
            showButton(previousTabButton);
            for (FormSection sec : formSections) {
                TabLayout.Tab tab = tabs.newTab();
                tab.setTag(sec);
                tab.q(sec.getName());
                tabs.c(tab);
            }

            // The listener is registered after the tabs are added, so selections made while adding
            // them are not reported to this activity.
            tabs.setOnTabSelectedListener(this);
        } else {
            tabs.setVisibility(View.GONE);
            nextTabButton.setVisibility(View.GONE);
            previousTabButton.setVisibility(View.GONE);
        }
        // Runs in both branches so the button state matches the section count.
        updateNavigationButtons();
    }

    private void saveAndFinish() {
        onSaveComplete(false);
    }

    /**
     * True only when the intent is non-null and carries all three extras.
     */
    public static boolean hasLocalWorkExtras(Intent extras) {
        return extras != null && extras.hasExtra("formSpecId") && extras.hasExtra("localWorkId") && extras.hasExtra("action_spec_id");
    }
    /**
     * The OCR attribute map travels as a Serializable extra under "ocr_response".
     */
    public static Intent getOcrFormIntent(final Context context, final Map<String, String> ocrAttrs, long formSpecId) {

        Intent result = new Intent(context, AdvancedFormActivity.class);
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long resolvedFormSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        result.putExtra("formSpecId", resolvedFormSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.NEW_FORM);
        result.putExtra("ocr_response", (Serializable) ocrAttrs);
        return result;
    }

    /**
     * Runs the follow-up steps once the form has been saved: opens a new form, follow-up job or
     * follow-up work, prints, finishes the screen and triggers a sync.
     */
    private void onSaveComplete(Boolean saveAsDraft) {

        // The new form is started before this activity finishes, so it opens on top of the stack
        // that is being closed.
        if (isFormLoaded) {
            startActivity(createNewFormIntent(AdvancedFormActivity.this, formSpecId));
        }
        if (followUpJobRequested) {
            FormRecord form = formRepository.getForm(localFormId);
            openFollowUpJob(form, canSubmitForm());
        }
        if (createFollowUpWorkAfterSave) {
            openFollowupWork(formRepository.getForm(localFormId), canSubmitForm());
        }

        if (isCommentRequired) {
            printForm();
        }
        EffortApplication.logToDefaultHelper("AdvancedFormActivity", "CreateFollowUpWorkAfterSaveFlag " + createFollowUpWorkAfterSave);
        // When follow-up work was requested, this screen stays open and no sync is requested here.
        if (!createFollowUpWorkAfterSave) {
            finish();
        }

        // The sync runs only after a save that is not followed by follow-up work and not made in
        // FILL_ACTION_FORM mode.
        if (!createFollowUpWorkAfterSave && actionMode != FormHost.FormType.FILL_ACTION_FORM) {

            SyncService.syncEnabled = true;
            AppUtils.requestSync(getApplicationContext(), "AdvFormActAfterFormSaveSuccessfully");
        }
    }

    /**
     * A null intent, or one without an action_mode extra, counts as not a rejection.
     */
    public static boolean isWorkRejectionIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        FormHost.FormType ft = (FormHost.FormType) intent.getSerializableExtra("action_mode");
        if (ft == null) {
            return false;
        }
        return ft == FormHost.FormType.FILL_WORK_REJECTION_FORM;
    }
    public static Intent getFormIntentWithAction(Context context, long formSpecId, FormHost.FormType type, final Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long resolvedFormSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", resolvedFormSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", type);
        // The entity extra is set only for a non-null id, so receivers can test for it with
        // hasExtra.
        if (entityId != null) {
            result.putExtra("localCustomEntityId", entityId);
        }
        return result;
    }

    /**
     * Returns the hasSavedRecords result for the first spec whose template tag, written as
     * "<tag>", appears in the text or in the last placeholder. It returns false when no tag
     * matches.
     */
    private boolean matchTemplateTag(String text, ByteArrayOutputStream stream, boolean draft) {
        List<FormEntity> specs = FormEntity.loadAll(database);
        for (FormEntity spec : specs) {
            List<String> tags = FormEntity.loadTemplateTags(database, spec.getFormSpecId());
            String workFieldUuid = "";
            List<String> keys = AppUtils.extractPlaceholders(text);
            for (String key : keys) {
                // Only the last placeholder survives the loop, with its first and last character
                // stripped. For example, "{abc}" becomes "abc". With no placeholders, it stays
                // empty.
                key = key.substring(1, key.length() - 1);
                workFieldUuid = key;
            }
            for (String tag : tags) {
                if (workFieldUuid.contains("<" + tag + ">") || text.contains("<" + tag + ">")) {
                    return hasSavedRecords(text, stream, spec.getFormSpecId(), draft);
                }
            }
        }
        return false;
    }

    private boolean hasActiveWork() {
        FormAccess spec = getCurrentSpec();
        return spec != null;
    }

    public static Intent getFillFromEntitiesIntent(Context context, long formSpecId, long entityId, long specId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.FILL_FORM_FOR_ENTITIES);
        result.putExtra("entity_spec_id_for_form_fill_from_entities", specId);
        result.putExtra("entity_id_for_form_fill_from_entities", entityId);
        return result;
    }

    /**
     * Offers to delete the whole draft or only to drop the unsaved changes.
     */
    private void showDeleteDraftDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final LinearLayout buttonsView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custome_dialog_buttons, null);
        ((TextView) buttonsView.findViewById(R.id.dialogTitle)).setText("Delete options");
        Button deleteDraftButton = (Button) buttonsView.findViewById(R.id.button1);
        Button discardChangesButton = (Button) buttonsView.findViewById(R.id.button2);
        setButtonTextTheme(deleteDraftButton);
        setButtonTextTheme(discardChangesButton);
        deleteDraftButton.setText(R.string.delete_draft);
        discardChangesButton.setText(R.string.discard_changes);
        ((TextView) buttonsView.findViewById(R.id.dialogNote)).setText(Html.fromHtml("<font color=\"red\">Note: </font><font color=\"black\">" + getString(R.string.note_delete_drafts) + "</font>"));
        deleteDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Records keyed by localFormId are removed before the form row itself. The caller
                // then receives RESULT_OK with form_deleted set to true.
                UserActionLogger.getInstance(getApplicationContext()).deleteForForm(localFormId, "Deleting because user is discarding");
                DraftRepository.getInstance(getApplicationContext()).deleteForForm(localFormId, "Deleting because user is discarding");
                AccessRepository.getInstance(getApplicationContext()).deleteForForm(localFormId, "user is discarding the work");
                WorkStatusRepository.getInstance(getApplicationContext()).deleteForForm(localFormId);
                FormSettings.getInstance(getApplicationContext()).deleteForForm(localFormId, "Deleting because user is discarding the work");
                formRepository.deleteForm(localFormId, "Draft form deleted");
                Toast.makeText(getApplicationContext(), "Draft deleted.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("form_deleted", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        discardChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This path leaves the stored draft untouched.
                AppUtils.logEvent("menuActionClick", "discard", "From form", DiscardMenuAction.class.getSimpleName());

                finish();
                setResult(Activity.RESULT_CANCELED);
            }
        });
        dialog.setView(buttonsView);
        // Touching outside does not dismiss the dialog, so an option has to be chosen there.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void renderChildFields(FormEntity form) {
        // Fields without child fields are left as they are. Otherwise each child field is
        // refreshed through its own handler.
        if (!form.hasChildFields()) {
            return;
        }
        List<FormEntity> fields = FormEntity.loadChildFields(database, form.getFieldSpecId());
        for (FormEntity spec : fields) {
            FieldViewHandler.create(this, this, spec).refresh();
        }
    }

    private boolean canProceedWith(boolean flag) {
        return canEdit(flag);

    }

    /**
     * The route, activity and customer ids are stored even when null, and the route plan flag is
     * always set.
     */
    public static Intent getRoutePlanFormIntent(Context context, long formSpecId, FormHost.FormType type, Long routeId, Long activityId, Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        ActionSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", type);
        result.putExtra("local_assigned_route_id", routeId);
        result.putExtra("activity_id", activityId);
        result.putExtra("localCustomerId", entityId);
        result.putExtra("is_from_route_plan_activities", true);
        return result;
    }

    private void showCleanupInfoDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.p("Information");
        builder.g("Please note that Form data will be cleaned up on the mobile app after successfully uploading data to the cloud, just to save the space on mobile.");
        builder.m("I UNDERSTAND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is saved as the string "false" and only when the button is pressed,
                // which stops the dialog from being shown again.
                preferences.setValue("canShowFormCleanUpDialog", String.valueOf(false));
                dialog.cancel();
            }
        });
        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Renders the fields of the sections linked to a field of type 24.
     * @param form the field whose linked sections are rendered
     */
    private void renderSectionFields(FormEntity form) {
        // Only fields of type 24 have linked sections. Every other type returns at once.
        if (form.getType().intValue() != 24) {
            return;
        }
        DataFactory dataFactory = DataFactory.getInstance(getApplicationContext());
        // Each linked section's fields are loaded and refreshed in turn.
        List<CustomerFilter> headers = dataFactory.getSectionLinks(form.getFieldSpecId(), formSpecId);
        for (CustomerFilter header : headers) {
            List<FormEntity> fields = FormEntity.loadSectionFields(database, header.getSectionId());
            for (FormEntity spec : fields) {
                FieldViewHandler.create(this, this, spec).refresh();
            }
        }
    }


    /**
     * Adds each work step's amount to the matching stock value of the action spec. Nothing happens
     * when the step list is null or empty, or when either field value map is empty. All writes go
     * through the caller's dbSession.
     */
    private void applyAutoPopulatedValues(DbSession dbSession, List<DiscountItem> currentWorksteps) {
        String employeeId = preferences.getValue("employeeId");
        if (currentWorksteps != null && currentWorksteps.size() > 0) {
            String serverFormId = formStore.findServerFormId(formKey);
            Long localFormId = formStore.findFormId(formSpecId, serverFormId);
            // A form that has no local row yet is looked up as record id 0.
            long formRecordId = (localFormId == null) ? 0L : localFormId;
            HashMap<Integer, Long> serverToLocalFormValueIdMap = formStore.getFieldValueMap(formRecordId, 3);
            String serverActionSpecId = formStore.findActionSpecId(formKey);
            // An empty server action spec id falls back to 0. Any other value must be numeric or
            // Long.parseLong throws NumberFormatException.
            long actionSpecId = TextUtils.isEmpty(serverActionSpecId) ? 0L : Long.parseLong(serverActionSpecId);
            HashMap<Integer, Long> actionSpecFormRecordValueMap = formStore.getFieldValueMap(actionSpecId, 5);
            if (actionSpecFormRecordValueMap.size() > 0 && serverToLocalFormValueIdMap.size() > 0) {
                // Both lookups unbox straight to long, so the action spec map must hold entries
                // for keys 19 and 2 once the size check has passed.
                long actionSpecFieldMappingId1 = actionSpecFormRecordValueMap.get(19);
                long actionSpecFieldMappingId2 = actionSpecFormRecordValueMap.get(2);
                String serverLocalFormValueId = formStore.findFormValueId(formKey);
                long localFormValueId = TextUtils.isEmpty(serverLocalFormValueId) ? 0L : Long.parseLong(serverLocalFormValueId);
                HashMap<Integer, Long> localFormValueIdMap = formStore.getFieldValueMap(localFormValueId, 2);

                // Each step is matched in up to three ways. The first tries its product and
                // variant ids, and the second tries the record found for its item id. If neither
                // matches an existing value row, saveFormRecords writes new records for step i.
                for (int i = 0; i < currentWorksteps.size(); i++) {
                    // Product, variant and item ids are parsed with Long.parseLong, so every step
                    // must carry numeric ids.
                    Long targetFormRecordValueIdForSelectedItem = stockCalculator.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, Long.parseLong(currentWorksteps.get(i).getProductId()), Long.parseLong(currentWorksteps.get(i).getVariantId()));
                    String targetServerFormIdForSelectedItem = stockCalculator.findServerFormId(serverToLocalFormValueIdMap, false, currentWorksteps.get(i).getProductId());
                    Long targetFormRecordIdForSelectedItem = stockCalculator.findFormRecordId(serverToLocalFormValueIdMap, formKey, targetServerFormIdForSelectedItem, currentWorksteps.get(i).getItemId());
                    if (targetFormRecordValueIdForSelectedItem != null) {
                        AttributeValue fieldStockist = stockCalculator.getFieldValue(targetFormRecordValueIdForSelectedItem, actionSpecFieldMappingId1);
                        AttributeValue fieldProduct = stockCalculator.getFieldValue(targetFormRecordValueIdForSelectedItem, actionSpecFieldMappingId2);

                        if (fieldStockist != null) {
                            // The stored value and the step amount are both parsed as doubles,
                            // added, and written back with two decimals, so "10" plus "2.5" is
                            // stored as "12.50". String.format uses the default locale, so the
                            // decimal separator follows the device locale.
                            double updatedValue = Double.valueOf(fieldStockist.getValue()).doubleValue() + Double.valueOf(currentWorksteps.get(i).getAmount()).doubleValue();
                            String decimalFormat = String.format("%.2f", updatedValue);
                            fieldStockist.setValue(decimalFormat);
                            String discountType = stockCalculator.findDiscountType(localFormValueIdMap, serverToLocalFormValueIdMap, false, currentWorksteps.get(i).getProductId());
                            if (fieldProduct != null) {
                                // A missing discount type is written as an empty string, so the
                                // product field is overwritten rather than keeping its previous
                                // value.
                                if (discountType == null) {
                                    discountType = "";
                                }
                                fieldProduct.setValue(discountType);
                                stockCalculator.save(fieldProduct, dbSession);
                            }
                            stockCalculator.save(fieldStockist, dbSession);
                            // This branch looks the tag up through the open dbSession, and the
                            // second branch uses findTag without it. Flagging the tag as modified
                            // records that its stock value changed.
                            CustomerTag customerTag = actionService.findTagInSession(dbSession, targetFormRecordValueIdForSelectedItem);
                            if (customerTag != null) {
                                customerTag.setModified(true);
                                actionService.update(customerTag, dbSession, null);
                            }
                        }
                    } else if (targetFormRecordIdForSelectedItem != null && stockCalculator.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, targetFormRecordIdForSelectedItem, Long.parseLong(currentWorksteps.get(i).getItemId())) != null) {
                        Long targetFormRecordValueIdForSelectedItemFromIdList = stockCalculator.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, targetFormRecordIdForSelectedItem, Long.parseLong(currentWorksteps.get(i).getItemId()));
                        AttributeValue fieldStockist = stockCalculator.getFieldValue(targetFormRecordValueIdForSelectedItemFromIdList, actionSpecFieldMappingId1);
                        AttributeValue fieldProduct = stockCalculator.getFieldValue(targetFormRecordValueIdForSelectedItemFromIdList, actionSpecFieldMappingId2);

                        if (fieldStockist != null) {
                            double updatedValue = Double.valueOf(fieldStockist.getValue()).doubleValue() + Double.valueOf(currentWorksteps.get(i).getAmount()).doubleValue();
                            String decimalFormat = String.format("%.2f", updatedValue);
                            fieldStockist.setValue(decimalFormat);
                            String discountType = stockCalculator.findDiscountType(localFormValueIdMap, serverToLocalFormValueIdMap, false, String.valueOf(targetFormRecordIdForSelectedItem));
                            if (fieldProduct != null) {
                                if (discountType == null) {
                                    discountType = "";
                                }
                                fieldProduct.setValue(discountType);
                                stockCalculator.save(fieldProduct, dbSession);
                            }
                            stockCalculator.save(fieldStockist, dbSession);
                            CustomerTag customerTag = actionService.findTag(targetFormRecordValueIdForSelectedItemFromIdList);
                            if (customerTag != null) {
                                customerTag.setModified(true);
                                actionService.update(customerTag, dbSession, null);
                            }
                        }
                    } else {
                        saveFormRecords(actionSpecId, actionSpecFormRecordValueMap, serverToLocalFormValueIdMap, formKey, currentWorksteps, employeeId, i, dbSession, localFormValueIdMap);
                    }
                }

            }
        }
    }

    /**
     * The stage job travels as an extra, and the customer id is stored even when null.
     */
    public static Intent getJobStageIntent(Context context, long formSpecId, FormHost.FormMode formMode, FormHost.FormType formType, int jobStageId, FollowUpJob job, Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.resolveFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", formMode);
        result.putExtra("action_mode", formType);
        result.putExtra("job_state_id", jobStageId);
        result.putExtra("localCustomerId", entityId);
        result.putExtra("stage_job", job);
        return result;
    }

    /**
     * Renders the fields of the given group into the container.
     * @param parent - the group whose fields are rendered.
     * @param container - layout that receives the fields.
     */
    private void renderFieldsInto(FormEntity parent, LinearLayout container) {
        List<FormEntity> forms = FormEntity.loadGroupFields(database, parent.getGroupId());
        for (FormEntity form : forms) {
            FormFieldBase field = FieldControllerFactory.create(this, this, container, form);
            // Hidden fields are still created so their controllers exist, but they are hidden
            // instead of shown.
            if (!field.isHidden()) {
                field.show();
                // Below API level 11, the content view is also added to the container once for
                // each visible field.
                if (Build.VERSION.SDK_INT < 11) {
                    container.addView(getContentView());
                }
            } else {
                field.hide();
            }
        }
    }


    /**
     * Builds the lookup request for a field and either fetches it remotely or applies the stored values.
     */
    private void runFieldTask(Attachment fieldBinding, Integer edition, FormEntity formSpec) {
        String url = buildFormUrl(fieldBinding, edition);
        // No request is built when no URL can be formed for the binding, or when appending the
        // field values fails.
        if (url == null) {
            return;
        }
        h.y.b_2 requestBuilder = new h.y.b_2();
        requestBuilder.n(url);
        boolean isValid = appendFieldValues(fieldBinding, edition, requestBuilder);
        if (!isValid) {
            return;
        }
        // With the lookup cache enabled, a remote fetch happens only when nothing is cached and a
        // network is available. Otherwise the stored values are applied, with the flag "NO" when
        // cached values exist and "YES" when they do not. With the cache disabled, the values are
        // always fetched.
        if (formSpecRepository.getFormSpec(formSpecId).isLookupCacheEnabled()) {
            boolean flag = fieldValueStore.hasCachedValues(formSpec.getSpecId(), formSpec.getType(), formSpec.getUniqueId());
            if (!flag && AppUtils.isNetworkAvailable(getApplicationContext())) {
                new FetchRemoteFieldsTask(fieldBinding, edition, requestBuilder.g()).execute();
            } else {
                applyRemoteFieldValues(fieldBinding, edition, null, flag ? "NO" : "YES");
            }
        } else {
            new FetchRemoteFieldsTask(fieldBinding, edition, requestBuilder.g()).execute();
        }

    }
}
