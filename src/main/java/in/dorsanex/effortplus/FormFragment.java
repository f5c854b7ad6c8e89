package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.db.ActivitiesDao;
import in.dorsanex.effortplus.db.ArticlesDao;
import in.dorsanex.effortplus.db.AssignmentsDao;
import in.dorsanex.effortplus.db.AttachmentsDao;
import in.dorsanex.effortplus.db.AuditDao;
import in.dorsanex.effortplus.db.CustomEntitiesDao;
import in.dorsanex.effortplus.db.CustomEntitySpecsDao;
import in.dorsanex.effortplus.db.CustomerContactsDao;
import in.dorsanex.effortplus.db.CustomerFieldsDao;
import in.dorsanex.effortplus.db.CustomerRelationsDao;
import in.dorsanex.effortplus.db.CustomerStatusDao;
import in.dorsanex.effortplus.db.CustomerTypesDao;
import in.dorsanex.effortplus.db.CustomersDao;
import in.dorsanex.effortplus.db.EmployeeGroupsDao;
import in.dorsanex.effortplus.db.EmployeesDao;
import in.dorsanex.effortplus.db.EntitiesDao;
import in.dorsanex.effortplus.db.EntityFieldsDao;
import in.dorsanex.effortplus.db.EntitySpecsDao;
import in.dorsanex.effortplus.db.FieldSpecsDao;
import in.dorsanex.effortplus.db.FieldValidationsDao;
import in.dorsanex.effortplus.db.FormFieldsDao;
import in.dorsanex.effortplus.db.FormFilesDao;
import in.dorsanex.effortplus.db.FormSectionsDao;
import in.dorsanex.effortplus.db.FormSpecsDao;
import in.dorsanex.effortplus.db.FormsDao;
import in.dorsanex.effortplus.db.ItemsDao;
import in.dorsanex.effortplus.db.ListItemsDao;
import in.dorsanex.effortplus.db.ListsDao;
import in.dorsanex.effortplus.db.LocationsDao;
import in.dorsanex.effortplus.db.MessagesDao;
import in.dorsanex.effortplus.db.NotificationsDao;
import in.dorsanex.effortplus.db.PicklistsDao;
import in.dorsanex.effortplus.db.RoutesDao;
import in.dorsanex.effortplus.db.SectionFieldsDao;
import in.dorsanex.effortplus.db.SectionSpecsDao;
import in.dorsanex.effortplus.db.Settings;
import in.dorsanex.effortplus.db.StockDao;
import in.dorsanex.effortplus.db.TerritoriesDao;
import in.dorsanex.effortplus.db.WorkActionsDao;
import in.dorsanex.effortplus.db.WorkFieldsDao;
import in.dorsanex.effortplus.db.WorkSpecPermissions;
import in.dorsanex.effortplus.db.WorksDao;
import in.dorsanex.effortplus.model.Attachment2;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the focus, date, time and permission-result callbacks itself, so those events arrive
 * at this fragment.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener,
        JobActions,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shrinks a captured image to the field's size limit off the UI thread, then records the file
     * size and redraws the form.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void> {
        String path;
        FormField field;
        Integer maxBytes;

        CompressImageTask(String path, FormField field) {
            this.path = path;
            this.field = field;
            // maxBytes stays null unless compression is enabled and a positive size limit is set.
            // A null maxBytes means the image is left as it is.
            if (field.isCompressionEnabled() != null && this.field.isCompressionEnabled()
                    && this.field.getMaxSizeKb() != null && this.field.getMaxSizeKb().intValue() > 0) {
                // The limit is in KB, so 200 KB gives 204800 bytes. The multiplication is int
                // arithmetic. A limit large enough to wrap negative makes doInBackground skip
                // compression.
                this.maxBytes = this.field.getMaxSizeKb().intValue() * 1024;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.maxBytes != null && this.maxBytes.intValue() > 0) {
                AppUtils.compressImage(FormFragment.this.context, this.path, this.maxBytes);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FieldValue value = this.field.getFieldValue();
            // The size is read after compression, so it matches the file now on disk, whether or
            // not it was shrunk.
            value.setFileSize(new File(value.getLocalPath()).length());
            value.setDownloadTask(null);
            // A field with neither a server id nor a parent id takes the other set of refresh
            // flags.
            if (this.field != null && this.field.getServerId() == null && this.field.getParentId() == null) {
                FormFragment.this.refreshForm(false, true, RefreshSource.FromNormal);
            } else {
                FormFragment.this.refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    /**
     * Fills in the local path and file name of an attachment once its download broadcast arrives,
     * then redraws the form.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively. Broadcasts are ignored outside edit mode
            // or without a localId extra.
            if (intent.getAction().equalsIgnoreCase("download") && FormFragment.this.editMode
                    && intent.hasExtra("localId")) {
                Long id = intent.getLongExtra("localId", 0L);
                // Only downloads this fragment registered are handled. Other attachment ids are
                // dropped.
                Object pending = FormFragment.this.pendingDownloadById.get(id);
                if (pending == null) {
                    return;
                }
                FieldValue value = (FieldValue) pending;
                // The pending FieldValue is updated in place with the stored path and name, and
                // the refresh then redraws it.
                FieldValue downloaded = FormFragment.this.attachmentsDao.getAttachment(id);
                value.setLocalPath(downloaded.getLocalPath());
                value.setFileName(downloaded.getFileName());
                FormFragment.this.refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    /**
     * Every callback is empty. A subclass can override only the callbacks it needs.
     */
    class NoOpTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private long formId;
    Handler uiHandler;
    private long formSpecId;
    private CustomEntitiesDao customEntitiesDao;
    private WorksDao worksDao;
    private WorkActionsDao workActionsDao;
    private FormSpecsDao formSpecsDao;
    ArrayList<FormSection2> formSections;
    private WorkFieldsDao workFieldsDao;
    private EntitiesDao entitiesDao;
    private String formLabel;
    ArrayList<Attachment2> attachments;
    HashMap<String, FilterResult> cachedFilteringResults;
    private SectionFieldsDao sectionFieldsDao;
    private ArrayList<FormField> originalFields;
    private EmployeesDao employeesDao;
    private ArrayList<FormField> currentFields;
    Context context;
    private Settings settings;
    AlertDialog messageDialog;
    private FieldSpecsDao fieldSpecsDao;
    LinearLayout.LayoutParams itemLayoutParams;
    CustomersDao customersDao;
    LinearLayout.LayoutParams rowLayoutParams;
    CustomerTypesDao customerTypesDao;
    boolean changed;
    private FormsDao formsDao;
    private CustomerRelationsDao customerRelationsDao;
    private EntitySpecsDao entitySpecsDao;
    private FieldValidationsDao fieldValidationsDao;
    private FormSectionsDao formSectionsDao;
    private Button actionButton;
    private FormFieldsDao formFieldsDao;
    private ArticlesDao articlesDao;
    private DownloadReceiver downloadReceiver;
    private EmployeeGroupsDao employeeGroupsDao;
    private Long workId;
    private EntityFieldsDao entityFieldsDao;
    View focusedView;
    private CustomerFieldsDao customerFieldsDao;
    private CustomerStatusDao customerStatusDao;
    private boolean captureRequested;
    private ActivitiesDao activitiesDao;
    private TextView titleView;
    private AssignmentsDao assignmentsDao;
    private boolean allowReassign;
    TerritoriesDao territoriesDao;
    private String contactPhone;
    private ListItemsDao listItemsDao;
    private ItemsDao itemsDao;
    private ArrayList<String> selectedIds;
    private CalendarPickerDialog calendarPickerDialog;
    private NotificationsDao notificationsDao;
    private AppDatePicker datePicker;
    boolean autoSaveEnabled;
    private SimpleDateFormat dateTimeFormat;
    private boolean offlineMode;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    Context appContext;
    FormField selectedField;
    private Long parentId;
    private boolean initialized;
    private FormField activeField;
    private Long childId;
    private Long workSpecId;
    private View rootView;
    private AuditDao auditDao;
    private View contentView;
    private String mediaPath;
    private boolean fromCustomer;
    private boolean dirty;
    private AttachmentsDao attachmentsDao;
    private boolean isSaving;
    private ListsDao listsDao;
    private MessagesDao messagesDao;
    private LocationsDao locationsDao;
    private RefreshThread refreshThread;
    private List<FieldSpec> fieldSpecs;
    private long dateChangedForFormId;
    private String formTitle;
    private long dateChangedForFieldId;
    private TextView errorMessageView;
    private CustomEntitySpecsDao customEntitySpecsDao;
    private long lastLookupId;
    CustomerContactsDao customerContactsDao;
    private long createdTime;
    private SectionSpecsDao sectionSpecsDao;
    private FormFilesDao formFilesDao;
    private boolean editMode;
    private PicklistsDao picklistsDao;
    private StockDao stockDao;
    private boolean fromWork;
    boolean allowEdit;
    private RoutesDao routesDao;
    private boolean hasPendingSubmission;
    boolean viewOnly;
    private boolean isRefreshing;
    private boolean forceRefresh;
    private boolean customerSummaryViewEnabled = false;
    /**
     * Codes 1 to 4 tell apart the play, delete, capture and pick actions of an attachment field.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    /**
     * -1 means no item is selected.
     */
    private int selectedIndex = -1;
    /**
     * Index 0 is a prompt, not an answer, so Yes is 1 and No is 2.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    private HashMap<String, Object> extraParams = new HashMap<>();
    int expandCount = 0;
    int collapseCount = 0;
    /**
     * Keyed by attachment local id. DownloadReceiver looks up a finished download's FieldValue
     * here.
     */
    private HashMap<Long, FieldValue> pendingDownloadById = new HashMap<>();
    private int defaultMode = 2;
    private String overrideText = "";
    private Long parentLocalId;
    private Long childLocalId;
    private HashMap<String, FormField> fieldsByKey;
    private ArrayList<FormField> expandedItems;
    private ArrayList<FormField> collapsedItems;
    private ArrayList<FormField> deleteQueue;
    private Long lastId;
    private Long pendingId;
    boolean fromReports;
    private boolean firstLoad;

    public FormFragment() {
        // The local ids and lookup ids start at 0, and firstLoad is true until the first load
        // runs.
        Long zero = 0L;
        parentLocalId = zero;
        childLocalId = zero;
        fieldsByKey = new HashMap<>();
        expandedItems = new ArrayList<>();
        collapsedItems = new ArrayList<>();
        deleteQueue = new ArrayList<>();
        lastId = zero;
        pendingId = zero;
        fromReports = false;
        firstLoad = true;
    }

    private boolean validateUniqueKey(String uniqueKey) {
        // Rules: more than one work with this key is always rejected. Exactly one is accepted only
        // if it is the current work and the user may modify works of this spec. No match is
        // accepted.
        ArrayList<Long> workIds = worksDao.getWorkIdsByUniqueKey(workSpecId, uniqueKey);
        if (workIds.size() > 1) {
            Toast.makeText(appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
            return false;
        }
        if (workIds.size() == 1) {
            // A null workId never equals a stored id, so an unsaved work that hits an existing key
            // is rejected.
            if (!workIds.get(0).equals(workId)) {
                Toast.makeText(appContext, "Already Work exists with the given unique key", Toast.LENGTH_LONG).show();
                return false;
            }
            if (!WorkSpecPermissions.getInstance(appContext).canModifyWork(workSpecId)) {
                Toast.makeText(appContext, "You don't have permission to modify this work", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the value view of a field into a link that opens the referenced record,
     * depending on the field type. A click on the label view opens it too where set.
     */
    public static void setupValueLink(Context context, FormField field, TextView labelView, TextView valueView) {
        // Gaining focus fires the same click handler as a tap, so moving focus onto a linked value
        // opens it. Values with no listener set below get only the default click.
        valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });
        int typeId = field.getTypeId();
        switch (typeId) {
            case 7: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    // The value must be a numeric customer id. Anything else throws
                    // NumberFormatException.
                    long customerId = Long.parseLong(field.getValue());
                    if (AppUtils.canViewCustomer(Settings.getInstance(context.getApplicationContext()),
                            CustomersDao.getInstance(context.getApplicationContext()), customerId)) {
                        // -16776978 is 0xFF0000EE, an opaque blue, and OR-ing in 8 sets
                        // Paint.UNDERLINE_TEXT_FLAG, so a linked value shows as underlined blue
                        // text. Every linking branch below repeats this pair.
                        valueView.setTextColor(-16776978);
                        valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logUserAction("actionClick", "viewCustomer", "From form fragment",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);
                            }
                        };
                        valueView.setOnClickListener(listener);
                        labelView.setOnClickListener(listener);
                    } else {
                        // Without permission the value stays plain opaque black (-16777216, which
                        // is 0xFF000000) and no click listener is attached.
                        valueView.setTextColor(-16777216);
                    }
                }
                break;
            }
            case 8:
                valueView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;
            case 9:
                valueView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;
            case 10:
                valueView.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            case 14: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    long entityId = Long.parseLong(field.getValue());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logUserAction("actionClick", "entityView", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);
                        }
                    };
                    valueView.setOnClickListener(listener);
                    labelView.setOnClickListener(listener);
                }
                break;
            }
            case 15: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    long employeeId = Long.parseLong(field.getValue());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logUserAction("actionClick", "viewEmployee", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EmployeeActivity.class);
                            intent.putExtra("_id", employeeId);
                            context.startActivity(intent);
                        }
                    };
                    valueView.setOnClickListener(listener);
                    labelView.setOnClickListener(listener);
                }
                break;
            }
            case 17: {
                // This type reads the entity id from the view's tag, not from the field value, and
                // only the value view is made clickable.
                if (!TextUtils.isEmpty(valueView.getTag().toString())) {
                    long entityId = Long.parseLong(valueView.getTag().toString());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logUserAction("actionClick", "entityView", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);
                        }
                    });
                }
                break;
            }
            case 18: {
                if (!TextUtils.isEmpty(field.getLocation())) {
                    // location is stored as "latitude,longitude"
                    String[] parts = TextUtils.split(field.getLocation(), ",");
                    // Part 0 is the latitude and part 1 is the longitude. A value that is not
                    // numeric throws NumberFormatException.
                    Double latitude = Double.parseDouble(parts[0]);
                    Double longitude = Double.parseDouble(parts[1]);
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, MapActivity.class);
                            if (latitude != null && longitude != null) {
                                intent.putExtra("latitude", latitude);
                                intent.putExtra("longitude", longitude);
                            }
                            context.startActivity(intent);
                        }
                    };
                    valueView.setOnClickListener(listener);
                    labelView.setOnClickListener(listener);
                }
                break;
            }
            case 25: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    long linkedFormId = Long.parseLong(field.getValue());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logUserAction("actionClick", "viewform", "From form fragment",
                                    getClass().getSimpleName());
                            FormsDao formsDao = FormsDao.getInstance(context);
                            Settings settings = Settings.getInstance(context);
                            long linkedFormSpecId = formsDao.getFormSpecId(linkedFormId);
                            Intent intent;
                            // The advanced form setting decides which screen opens. The classic
                            // screen also needs the linked form's spec id.
                            if (settings.isAdvancedFormEnabled()) {
                                intent = AdvancedFormActivity.createIntent(context, linkedFormId,
                                        AdvancedFormFragment.Mode.VIEW);
                            } else {
                                intent = new Intent(context, FormActivity.class);
                                intent.putExtra("_id", linkedFormId);
                                intent.putExtra("form_spec_id", linkedFormSpecId);
                            }
                            context.startActivity(intent);
                        }
                    };
                    valueView.setOnClickListener(listener);
                    labelView.setOnClickListener(listener);
                }
                break;
            }
            case 30: {
                // The customer id comes from the view's tag. This is the only branch that allows a
                // null label view.
                if (!TextUtils.isEmpty(valueView.getTag().toString())) {
                    long customerId = Long.parseLong(valueView.getTag().toString());
                    if (AppUtils.canViewCustomer(Settings.getInstance(context.getApplicationContext()),
                            CustomersDao.getInstance(context.getApplicationContext()), customerId)) {
                        valueView.setTextColor(-16776978);
                        valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logUserAction("actionClick", "viewCustomer", "From form",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);
                            }
                        };
                        valueView.setOnClickListener(listener);
                        if (labelView != null) {
                            labelView.setOnClickListener(listener);
                        }
                    } else {
                        valueView.setTextColor(-16777216);
                    }
                }
                break;
            }
            case 32: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    long customEntityId = Long.parseLong(field.getValue());
                    // The spec id is parsed when the link is set up, so it must be numeric as
                    // well.
                    long customEntitySpecId = Long.parseLong(field.getSpecId());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logUserAction("actionClick", "viewCustomEntity", "From work",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, CustomEntityActivity.class);
                            // CustomEntityActivity reads both ids under these fully qualified
                            // extra keys, so they must match there.
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId",
                                    customEntityId);
                            intent.putExtra("in.dorsanex.effortplus.CustomEntityActivity.CustomEntitySpecId",
                                    customEntitySpecId);
                            context.startActivity(intent);
                        }
                    };
                    valueView.setOnClickListener(listener);
                    labelView.setOnClickListener(listener);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showBlockingMessage(String message) {
        try {
            // Any earlier dialog is dismissed first so messageDialog holds only one message at a
            // time.
            dismissDialog();
            (messageDialog = new AlertDialog.Builder(context).create()).setCancelable(false);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setMessage(message);
            messageDialog.show();
        } catch (Exception e) {
            // the dialog is optional; failing to show it is ignored
        }
    }

    private void pickAudio(int requestCode) {
        // Called before leaving the app for the picker. The chosen audio comes back through
        // onActivityResult with requestCode.
        AppUtils.onExternalActivityLaunch(context.getApplicationContext());
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("audio/*");
        startActivityForResult(Intent.createChooser(intent, "Pick audio from"), requestCode);
    }
}
