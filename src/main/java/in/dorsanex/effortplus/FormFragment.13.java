package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.AlarmStore;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AlertStore2;
import in.dorsanex.effortplus.y3.AppSettings;
import in.dorsanex.effortplus.y3.AttachmentManager;
import in.dorsanex.effortplus.db.AttachmentStore2;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore5;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.y3.FormValidator;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.GroupStore;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PermissionChecker;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.ListOption;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows one form: it binds each field's value to its input view, sets enabled state
 * from the field's flags and the mode, and refreshes attachment fields when a download broadcast
 * arrives.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private long formId;
    private long fileId;
    private long entityId;
    private long lastSavedAt;
    private boolean editMode;
    boolean changed;
    private boolean fromWork;
    private boolean fromCustomer;
    private boolean fromCustomEntity;
    private Long parentLocalId;

    private String mediaPath;
    private String formLabel;
    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    /**
     * Kept across recreation through the saved state under "cachedFilteringResults"; it starts
     * empty on a fresh create.
     */
    HashMap<String, FilterResult> cachedFilteringResults;

    private Button actionButton;
    private DownloadReceiver downloadReceiver;
    View rootView;

    LinearLayout.LayoutParams itemLayoutParams;
    LinearLayout.LayoutParams rowLayoutParams;
    Context context;
    Context appContext;
    CustomerRepository apiStore;

    Handler uiHandler;
    boolean autoSaveEnabled;

    private long referenceId;
    private AttachmentStore3 linkStore;
    private WorkRepository customerStore;
    private AttachmentStore5 attachmentStore;
    private ConfigStore configStore;
    private FieldStore fieldStore;
    private FormStore formStore;
    private ChoiceLookup choiceLookup;
    private FormValidator2 entityStore;
    private PreferenceStore settings;
    private AttachmentStore2 attachmentStore2;
    AppSettings appSettings;
    private FormRepository recordStore;
    private EnumLookup enumLookup;
    private ActionSpecDao formFieldRepo;
    private TerritoryRepository fieldStyle;
    private ContactStore contactStore;
    private AlertStore alertStore;
    private FormSpecRepository definitionStore;
    private ActionRecordRepository dataStore;
    private CatalogLookup entityLookup;
    private EntityLookup categoryStore;
    private ContractStore contractStore;
    private ActionSpecRepository addressStore;
    private CustomEntityDao customEntityDao;
    private boolean overrideTextEnabled;
    CustomEntityStore entityTypeDao;
    private AlarmStore alarmStore;
    private AlertStore2 alertStore2;
    private FormFilterDao accountStore;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    FormField selectedItem;
    private DbHelper dataStore2;
    private AttachmentStore6 attachmentStore3;
    private SectionStore fileStore;
    private PermissionChecker formFieldsRepo;
    private FormValidator cacheStore;
    private GroupStore groupStore;
    DateTimeFormatter calculationEngine;
    private PreferenceReader contactStoreRef;
    private InventoryStore inventoryStore;
    private AttachmentManager fieldNameMap;
    private ProjectStore formValidator;
    private AccessChecker accessChecker;
    private boolean customerSummaryViewEnabled = false;
    /**
     * Codes compared with a field's focused action in bindAttachmentButtons to pick which
     * attachment button gets focus back: 1 view, 2 delete, 4 pick.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer pickAction = 4;
    /**
     * Keyed by attachment local id. The download receiver updates only entries already in this map
     * and ignores broadcasts for any other id.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();
    private String overrideText = "";
    private Long currentWorkId2;
    private Long lastWorkId;

    /**
     * The "HH:mm" format below is built without a locale, which is what this suppression covers.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = B0();
        appContext = context.getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_form, container, false);
        actionButton = (Button) rootView.findViewById(R.id.refreshButton);
        actionButton.setTextColor(AppUtils.getPrimaryColor(context));

        // When B0() is a CustomerSummaryActivity, the form starts out marked as changed.
        if (B0() instanceof CustomerSummaryActivity) {
            changed = true;
        }

        // Bundle.getLong returns 0 for a missing key, so parentLocalId and currentWorkId2 become 0
        // rather than null whenever M0() exists without them.
        if (M0() != null) {
            parentLocalId = M0().getLong("parentLocalId");
            currentWorkId2 = M0().getLong("currentWorkId");
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadForm(RefreshSource.FromNormal);
            }
        });

        uiHandler = new Handler();
        itemLayoutParams = createViewLayoutParams();
        rowLayoutParams = createEditLayoutParams();

        linkStore = AttachmentStore3.getInstance(appContext);
        settings = PreferenceStore.getInstance(appContext);
        enumLookup = EnumLookup.getInstance(appContext);
        fieldStyle = TerritoryRepository.getInstance(appContext);
        configStore = ConfigStore.getInstance(appContext);
        apiStore = CustomerRepository.getInstance(appContext);
        customEntityDao = CustomEntityDao.getInstance(appContext);
        entityTypeDao = CustomEntityStore.getInstance(appContext);
        appSettings = AppSettings.getInstance(appContext);
        groupStore = GroupStore.getInstance(getContext());
        calculationEngine = DateTimeFormatter.getInstance(appContext);
        entityStore = FormValidator2.getInstance(appContext);
        contactStoreRef = PreferenceReader.getInstance(appContext);
        fieldNameMap = AttachmentManager.getInstance(appContext);
        recordStore = FormRepository.getInstance(appContext);
        formFieldRepo = ActionSpecDao.getInstance(appContext);
        alarmStore = AlarmStore.getInstance(context);
        contactStore = ContactStore.getInstance(appContext);
        alertStore = AlertStore.getInstance(appContext);
        definitionStore = FormSpecRepository.getInstance(appContext);
        attachmentStore2 = AttachmentStore2.getInstance(appContext);
        dataStore = ActionRecordRepository.getInstance(appContext);
        entityLookup = CatalogLookup.getInstance(appContext);
        attachmentStore3 = AttachmentStore6.getInstance(appContext);
        fileStore = SectionStore.getInstance(appContext);
        categoryStore = EntityLookup.getInstance(appContext);
        AttributeDao.getInstance(appContext);
        contractStore = ContractStore.getInstance(appContext);
        cacheStore = FormValidator.getInstance(appContext);
        ActionSpecRepository2.getInstance(appContext);
        attachmentStore = AttachmentStore5.getInstance(appContext);
        formStore = FormStore.getInstance(appContext);
        choiceLookup = ChoiceLookup.getInstance(appContext);
        accountStore = FormFilterDao.getInstance(appContext);
        formFieldsRepo = PermissionChecker.getInstance(appContext);
        dateFormat = AppUtils.getDateFormat(appContext);
        customerStore = WorkRepository.getInstance(appContext);
        WorkStatusRepository.getInstance(appContext);
        addressStore = ActionSpecRepository.getInstance(appContext);
        fieldStore = FieldStore.getInstance(appContext);
        alertStore2 = AlertStore2.getInstance(appContext);
        inventoryStore = InventoryStore.getInstance(appContext);
        formValidator = ProjectStore.getInstance(appContext);
        accessChecker = AccessChecker.getInstance(appContext);
        dataStore2 = DbHelper.getInstance(appContext);
        timeFormat = AppUtils.getTimeFormat(appContext);
        // A fixed 24-hour pattern, independent of the user's date and time formats read just
        // above.
        dateTimeFormat = new SimpleDateFormat("HH:mm");
        formLabel = settings.getString("label_form_singular", "Form");
        // The flag is read from the preference key captureLocationInFormUpdate and defaults to
        // false.
        autoSaveEnabled = settings.getBoolean("captureLocationInFormUpdate", false);


        // On a fresh create only the filter cache is set up. Everything else is restored from the
        // saved state. The keys must match the ones used when the state is saved, and several
        // differ from the field names, e.g. lastSavedAt comes from "sourceFormSpecIdForCopy".
        if (savedInstanceState == null) {
            cachedFilteringResults = new HashMap<String, FilterResult>();
        } else {
            cachedFilteringResults = (HashMap<String, FilterResult>) savedInstanceState.getSerializable("cachedFilteringResults");
            formId = savedInstanceState.getLong("localFormId");
            fileId = savedInstanceState.getLong("sourceLocalFormIdForCopy");
            lastSavedAt = savedInstanceState.getLong("sourceFormSpecIdForCopy");
            entityId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromWork = savedInstanceState.getBoolean("fromWork");
            fromCustomer = savedInstanceState.getBoolean("fromCustomer");
            fromCustomEntity = savedInstanceState.getBoolean("isFromCustomEntity");
            originalFields = (ArrayList<FormField>) savedInstanceState.getSerializable("originalFields");
            currentFields = (ArrayList<FormField>) savedInstanceState.getSerializable("currentFields");
            mediaPath = savedInstanceState.getString("mediaPath");

            FormField pickerViewField = (FormField) savedInstanceState.getSerializable("pickerViewField");
            Work currentWork = (Work) savedInstanceState.getSerializable("currentWork");

            // selectedItem is resolved by local id through findFieldById instead of using the
            // deserialized copy. This must run after currentFields is restored above.
            if (pickerViewField != null) {
                selectedItem = findFieldById(pickerViewField.getLocalId());
            }

        }

        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("download");
        // Registered on every view creation and unregistered in S1, so each registration is paired
        // with one removal.
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter);

        customerSummaryViewEnabled = settings.getBoolean("customerSummaryViewEnabled", false);

        return rootView;
    }

    void bindPickDateButton(FormField item, int mode, String value) {
        Button button = (Button) item.getInputView();
        if (TextUtils.isEmpty(value))
            button.setText(R.string.pick_date);
        else
            button.setText(value);
        // A null hidden flag counts as visible, and a null editable or access level counts as
        // allowed. Mode 2 always disables the button.
        if ((item.getHidden() == null ? true : !item.getHidden())
                && ((item.getEditable() == null) || (item.getEditable() != 0))
                && !isProtectedItem(item)
                && (mode != 2)
                && ((item.getAccessLevel() == null) || (item.getAccessLevel() != 0)))
            button.setEnabled(true);
        else
            button.setEnabled(false);

        button.setTextColor(item.getTextColor());
    }

    @Override
    public void S1() {
        super.S1();
        // Guards against S1 running before the receiver was created.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download")) {
                // Broadcasts are handled only in edit mode and only when they carry a localId, so
                // the 0 default of getLongExtra is never used as a key.
                if (editMode && intent.hasExtra("localId")) {
                    Long localId = intent.getLongExtra("localId", 0);
                    FieldValue pendingDownload = pendingDownloads.get(localId);
                    if (pendingDownload == null)
                        return;
                    // The stored record's path and download state are copied into the object
                    // already held by the form, then the form is redrawn from it.
                    FieldValue dbPendingDownload = attachmentStore3.getByLocalId(localId);
                    pendingDownload.setLocalPath(dbPendingDownload.getLocalPath());
                    pendingDownload.setDownloadState(dbPendingDownload.getDownloadState());
                    refreshForm(true, false, RefreshSource.FromNormal);
                }
            }
        }
    }

    /**
     * Sorts by ascending field id. It compares explicitly instead of subtracting, because
     * narrowing a long difference to int could flip the sign.
     */
    class ByIdComparator implements Comparator<FormField> {
        @Override
        public int compare(FormField lhs, FormField rhs) {
            long lhsId = lhs.getFieldId();
            long rhsId = rhs.getFieldId();
            if (lhsId > rhsId)
                return 1;
            else if (lhsId < rhsId)
                return -1;
            return 0;
        }
    }

    /**
     * Placeholder watcher whose callbacks do nothing.
     */
    class NoOpTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    }

    /**
     * Tells a refresh which event triggered it.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    void bindDateTimeFields(FormField item, int mode, String value) {
        DataSync dataSync = DataSync.getInstance(appContext);
        FormSpecRepository definitionStore = FormSpecRepository.getInstance(appContext);


        LinearLayout linearLayout = (LinearLayout) item.getInputView();
        Button pickDateButton = (Button) linearLayout.findViewById(R.id.pick_date_button);
        Button pickTimeButton = (Button) linearLayout.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(value)) {


            // An empty end field gets a default only when the form has no Work, its definition is
            // found, and the start field has a value. Every other path just shows the pick-date
            // and pick-time prompts.
            if (item.getSpecialFieldId() != null && item.getSpecialFieldId().equals(EffortProvider.CustomerColumns.END_FIELD_ID)) {
                Work work = customerStore.getWorkByFormId(item.getFormLocalId());

                if (work == null) {
                    FormDefinition definition = dataSync.getDefinition(definitionStore.getSpecKey(item.getFormSpecId()));

                    if (definition != null) {

                        FormField item1 = findFieldByLocalId(EffortProvider.CustomerColumns.START_FIELD_ID);

                        // The end time defaults to the start field's time plus the definition's hours
                        if (item1 != null && item1.getValue() != null) {

                            Date date = DateUtils2.e(item1.getValue());
                            // End defaults to start plus the definition's duration in hours,
                            // converted to milliseconds. For example, 2 hours adds 2 * 60 * 60 *
                            // 1000 = 7,200,000 ms, so a 09:00 start gives 11:00 on the same day.
                            Date futureDate = new Date(date.getTime() + definition.getDurationHours() * 60 * 60 * 1000);
                            SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                            SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                            String dateText = simpleDateFormat.format(futureDate);
                            String timeText = simpleTimeFormat.format(futureDate);
                            pickDateButton.setText(dateText);
                            pickTimeButton.setText(timeText);
                            // The computed end is written back into the field, so it is kept as
                            // the field's value and not only shown.
                            item.setValue(DateUtils2.o(futureDate));
                        }

                    } else {
                        pickDateButton.setText(context.getString(R.string.pick_date_text));
                        pickTimeButton.setText(context.getString(R.string.pick_time_text));
                    }
                } else {
                    pickDateButton.setText(context.getString(R.string.pick_date_text));
                    pickTimeButton.setText(context.getString(R.string.pick_time_text));
                }

            } else {
                pickDateButton.setText(context.getString(R.string.pick_date_text));
                pickTimeButton.setText(context.getString(R.string.pick_time_text));
            }


        } else {

            FormDefinition definition = dataSync.getDefinition(definitionStore.getSpecKey(item.getFormSpecId()));


            if (item.getSpecialFieldId() != null && item.getSpecialFieldId().equals(EffortProvider.CustomerColumns.END_FIELD_ID)) {

                Work work = customerStore.getWorkByFormId(item.getFormLocalId());

                // With no Work and a known definition, an end field that already has a value is
                // still replaced by start plus duration whenever the start field has a value. The
                // stored value is shown as is only when the start is missing.
                if (work == null && definition != null) {

                    FormField item1 = findFieldByLocalId(EffortProvider.CustomerColumns.START_FIELD_ID);

                    if (item1 == null || item1.getValue() == null) {

                        Date date = DateUtils2.e(value);

                        SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                        String dateText = simpleDateFormat.format(date);
                        String timeText = simpleTimeFormat.format(date);

                        pickDateButton.setText(dateText);
                        pickTimeButton.setText(timeText);


                    } else {
                        Date date = DateUtils2.e(item1.getValue());
                        Date futureDate = new Date(date.getTime() + definition.getDurationHours() * 60 * 60 * 1000);
                        SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                        String dateText = simpleDateFormat.format(futureDate);
                        String timeText = simpleTimeFormat.format(futureDate);
                        pickDateButton.setText(dateText);
                        pickTimeButton.setText(timeText);
                        item.setValue(DateUtils2.o(futureDate));


                    }
                } else {
                    Date date = DateUtils2.e(value);

                    SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                    String dateText = simpleDateFormat.format(date);
                    String timeText = simpleTimeFormat.format(date);


                    pickDateButton.setText(dateText);
                    pickTimeButton.setText(timeText);
                }

            } else {
                Date date = DateUtils2.e(value);

                SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                String dateText = simpleDateFormat.format(date);
                String timeText = simpleTimeFormat.format(date);


                pickDateButton.setText(dateText);
                pickTimeButton.setText(timeText);
            }

        }
        // Same enabling rule as the date-only button: both buttons are enabled only when visible,
        // editable, not protected, not in mode 2, and with access level other than 0.
        if ((item.getHidden() == null ? true : !item.getHidden())
                && ((item.getEditable() == null) || (item.getEditable() != 0))
                && !isProtectedItem(item)
                && (mode != 2)
                && ((item.getAccessLevel() == null) || (item.getAccessLevel() != 0))) {
            pickTimeButton.setEnabled(true);
            pickDateButton.setEnabled(true);
        } else {
            pickTimeButton.setEnabled(false);
            pickDateButton.setEnabled(false);
        }

        pickTimeButton.setTextColor(item.getTextColor());
    }

    @Override
    public void updateRecord(Long localId, Long success, boolean modifiedInBackGround, boolean showToast, boolean checkSuccess, long locationId, Long workId) {
        loadFormData(localId, success, modifiedInBackGround, showToast, checkSuccess, locationId, workId);
    }

    void bindTextField(FormField item, int mode, String value) {
        boolean hidden = (item.getHidden() == null ? false : item.getHidden());

        TextInputLayout inputLayout = (TextInputLayout) item.getInputLayout();

        if (editMode) {
            String hint = AppUtils.getFieldHint(item);
            if (TextUtils.isEmpty(hint))
                hint = "";
            else
                hint = "(" + hint + ")";

            // The asterisk for a required field appears only in edit mode and only when the field
            // is not hidden. The hint is wrapped in parentheses, e.g. label "Name", hint "full"
            // gives "Name*(full)".
            inputLayout.setHint(item.getLabel() + ((!editMode || !item.getRequired() || hidden) ? "" : "*") + hint);
        } else {
            // editMode is false in this branch, so no asterisk is ever added here.
            inputLayout.setHint(item.getLabel() + ((editMode && item.getRequired() && !hidden) ? "*" : ""));

        }
        EditText editText = (EditText) item.getInputView();
        // Type 35 values are rendered as HTML. Newlines are first turned into <br> because HTML
        // rendering treats raw newlines as spaces. A null value leaves the current text untouched.
        if (item.getType() == 35) {
            value = value != null ? value.replace("\n", "<br>") : value;
            if (value != null)
                editText.setText(Html.fromHtml(value));
        } else {
            editText.setText(value);
        }

        // Unlike the date buttons, a hidden text field is disabled. The action view, when present,
        // follows the same enabled state as the text.
        if ((item.getEditable() != null && item.getEditable() == 0)
                || (isProtectedItem(item))
                || (mode == 2)
                || hidden
                || (item.getAccessLevel() != null && item.getAccessLevel() == 0)) {
            editText.setEnabled(false);
            if (item.getActionView() != null)
                item.getActionView().setEnabled(false);
        } else {
            editText.setEnabled(true);
            if (item.getActionView() != null)
                item.getActionView().setEnabled(true);
        }

        editText.setTextColor(item.getTextColor());
    }

    void bindAttachmentButtons(FormField item, int mode) {

        LinearLayout linearLayout = (LinearLayout) item.getInputView();
        // An attachment value is used only when the field has both its own local id and its form's
        // local id.
        FieldValue fieldValue = item.getLocalId() != null && item.getFormLocalId() != null ? item.getFieldValue() : null;

        LinearLayout layout = (LinearLayout) linearLayout.findViewById(R.id.edit_controls_layout);
        Button view_button = (Button) linearLayout.findViewById(R.id.view_button);
        Button delete_button = (Button) linearLayout.findViewById(R.id.delete_button);
        Button pick_button = (Button) linearLayout.findViewById(R.id.pick_button);


        // The view and delete controls are hidden when there is neither a local file path nor a
        // server media id.
        if (fieldValue == null || (TextUtils.isEmpty(fieldValue.getLocalPath()) && fieldValue.getMediaId() == null)) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                // A recorded path whose file is gone is cleared, so the button offers a download
                // instead of viewing.
                if (new File(fieldValue.getLocalPath()).exists()) {
                    view_button.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    fieldValue.setLocalPath(null);
                    view_button.setText(context.getResources().getString(R.string.download));
                }
            } else if (TextUtils.isEmpty(fieldValue.getLocalPath()) && fieldValue.getMediaId() != null) {
                view_button.setText(context.getResources().getString(R.string.download));
                // While downloading, the button shows the percentage when progress is known,
                // otherwise a queued message. Delete is hidden in both cases.
                if (fieldValue.getDownloading() != null && fieldValue.getDownloading()) {
                    if (fieldValue.getProgress() != null) {
                        view_button.setText(fieldValue.getProgress() + "% downloaded..");
                        delete_button.setVisibility(View.GONE);
                    } else {
                        view_button.setText(context.getResources().getString(R.string.download_in_queue));
                        delete_button.setVisibility(View.GONE);
                    }
                }
            }
            view_button.setEnabled(true);
            if ((item.getEditable() != null && item.getEditable() == 0)
                    || (isProtectedItem(item))
                    || (mode == 2)
                    || (item.getAccessLevel() != null && item.getAccessLevel() == 0)
                    ) {
                delete_button.setEnabled(false);
            } else {
                delete_button.setEnabled(true);
            }
            layout.setVisibility(View.VISIBLE);
        }

        // The pick button is disabled when the field is not editable, in mode 2, or locked with
        // value 1. A pick-visible value of 1 also makes it visible. This method never hides it.
        if ((item.getEditable() != null && item.getEditable() == 0) || mode == 2 || (item.getLocked() != null && item.getLocked() == 1)) {
            pick_button.setEnabled(false);
        } else {

            pick_button.setEnabled(true);
            if (item.getPickVisible() != null && item.getPickVisible() == 1) {
                pick_button.setEnabled(true);
                pick_button.setVisibility(View.VISIBLE);
            }

        }

        view_button.setTextColor(item.getTextColor());
        delete_button.setTextColor(item.getTextColor());
        pick_button.setTextColor(item.getTextColor());

        // Focus is restored to whichever button matches the remembered focused action of the
        // selected field.
        if (selectedItem != null && item.equals(selectedItem) && selectedItem.getActionView() != null) {
            if (selectedItem.getFocusedAction() != null) {
                if (selectedItem.getFocusedAction() == playAction) {
                    selectedItem.setFocusedView(view_button);
                    item.setFocusedView(view_button);
                } else if (selectedItem.getFocusedAction() == deleteAction) {
                    selectedItem.setFocusedView(delete_button);
                    item.setFocusedView(delete_button);
                } else if (selectedItem.getFocusedAction() == pickAction) {
                    selectedItem.setFocusedView(pick_button);
                    item.setFocusedView(pick_button);
                }
                requestFieldFocus();
            }
        }
    }

    void bindLookupField(FormField item, int mode, String value) {
        Button button = (Button) item.getInputView();
        // When the field is visible, auto-select is not skipped, no value is set, and the list has
        // exactly one item, that item is selected automatically.
        List values = calculationEngine.getItemIds(item.getListSpecId());
        List<ListOption> options = loadOptionList(item);
        boolean hidden = (item.getHidden() == null ? false : item.getHidden());
        boolean required = item.getSkipAutoSelect() == null ? false : item.getSkipAutoSelect();
        if (!hidden && !required && (values != null) && (values.size() == 1) && TextUtils.isEmpty(value)) {
            item.setSelectedValue("" + calculationEngine.getItemValue((Long) values.get(0)));
        }

        for (ListOption option : options) {
            if (option != null && TextUtils.isEmpty(option.getValue())) {
                value = null;
            } else {
                value = formatValue(item);
            }

        }

        if (TextUtils.isEmpty(value)) {
            button.setText(getPickEmployeeLabel());
        } else {
            // For special fields, a non-empty override text replaces the formatted value when
            // overriding is enabled.
            if (overrideTextEnabled && item.getSpecialFieldId() != null) {


                if (!TextUtils.isEmpty(overrideText))
                    button.setText(overrideText);
                else
                    button.setText(value);

            } else
                button.setText(value);
        }

        // Hidden, non-editable, protected, mode 2 or access level 0 each disable the button.
        if (hidden || ((item.getEditable() != null) && (item.getEditable() == 0))
                || (isProtectedItem(item))
                || (mode == 2)
                || ((item.getAccessLevel() != null) && (item.getAccessLevel() == 0))
                ) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    @Override
    public void removeRecord(Long localId, Long success, boolean modifiedInBackGround, boolean showToast, boolean checkSuccess) {

        saveEntry(localId, success, modifiedInBackGround, showToast, checkSuccess, false);
    }

}
