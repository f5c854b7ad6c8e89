package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.AppTimePickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.EffortApplication.ValidationResult;
import in.dorsanex.effortplus.data.EntityFieldRepository;
import in.dorsanex.effortplus.data.EntityStore;
import in.dorsanex.effortplus.db.ActivityStore;
import in.dorsanex.effortplus.db.ArticlesDao;
import in.dorsanex.effortplus.db.ActionAssignmentRepository;
import in.dorsanex.effortplus.db.AuditDao;
import in.dorsanex.effortplus.db.CalendarStore;
import in.dorsanex.effortplus.db.CustomerContactsDao;
import in.dorsanex.effortplus.db.CustomerFieldMapStore;
import in.dorsanex.effortplus.db.CustomerRelationsDao;
import in.dorsanex.effortplus.db.EntitiesDb;
import in.dorsanex.effortplus.db.FieldOptionsDb;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FollowUpWorkConfigsDb;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.db.FormSectionStore;
import in.dorsanex.effortplus.db.FormSectionValuesDb;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.db.LeaveStore;
import in.dorsanex.effortplus.data.MessageStore;
import in.dorsanex.effortplus.db.NotificationRepository;
import in.dorsanex.effortplus.db.RegionStore;
import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.db.SectionFieldOptionsDb;
import in.dorsanex.effortplus.data.StockRepository;
import in.dorsanex.effortplus.db.SyncQueue;
import in.dorsanex.effortplus.db.WorkFieldRepository;
import in.dorsanex.effortplus.expression.EvalVisitor;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.expression.FieldNameVisitor;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldAnswer;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldStatus;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.SectionEntry;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.ValidationRule;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.provider.EffortProvider.CustomerColumns;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.AlertStore2;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStatusDao;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FieldAnswerStore;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.GroupRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts a dynamic form. It builds input rows, launches pickers, recomputes formula fields into
 * their values and views, checks numeric and date validation rules, and trims dependent list
 * selections.
 * <p>
 * Fragment that shows one form: it binds each field's value to its input view, sets enabled state
 * from the field's flags and the mode, and refreshes attachment fields when a download broadcast
 * arrives.
 * <p>
 * Fragment that builds a form's fields from their specs and shows their stored values. It also
 * handles picker results, attachment downloads and image compression.
 * <p>
 * Fragment that loads a form record, validates its fields, shows sync warnings for linked records,
 * and launches image, signature, video and audio capture. It is itself the focus, date-set,
 * time-set and permission-result listener for the views it builds.
 * <p>
 * Fragment that shows a form's fields, validates and saves their values, and fills fields linked
 * to a job, an entity or a parent form.
 * <p>
 * Fragment that writes values into form fields and their views, reads the views back into the
 * fields, and gathers the results into extraParams. The numeric field types pick the formatting,
 * the view update and the lookup used for each field.
 * <p>
 * Fragment that renders form sections either as editable controls (editMode) or as read-only
 * labels and values, and receives focus, date, time and permission callbacks through the
 * interfaces it implements.
 * <p>
 * Renders a form record as read-only views inside a LinearLayout, choosing the widgets by the
 * numeric field type.
 * <p>
 * Fragment that binds form fields to their views, resolves criteria values from other fields,
 * validates and saves. Across the binders shown here, mode 2 always disables the field's controls.
 * <p>
 * Implements the focus, date, time and permission-result callbacks itself, so those events arrive
 * at this fragment.
 * <p>
 * Fragment that lays out the form's fields on screen and refreshes them, along with a background
 * image task, a download receiver, a no-op text watcher and the refresh source enum.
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
            if (field.getLimitSize() != null && this.field.getLimitSize()
                    && this.field.getImageMaxSize() != null && this.field.getImageMaxSize().intValue() > 0) {
                // The limit is in KB, so 200 KB gives 204800 bytes. The multiplication is int
                // arithmetic. A limit large enough to wrap negative makes doInBackground skip
                // compression.
                this.maxBytes = this.field.getImageMaxSize().intValue() * 1024;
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
            FieldValue value = this.field.getAttachment();
            // The size is read after compression, so it matches the file now on disk, whether or
            // not it was shrunk.
            value.setFileSize(new File(value.getLocalPath()).length());
            value.setDownloadTask(null);
            // A field with neither a server id nor a parent id takes the other set of refresh
            // flags.
            if (this.field != null && this.field.getView() == null && this.field.getLayout() == null) {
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
                Object pending = FormFragment.this.pendingDownloads.get(id);
                if (pending == null) {
                    return;
                }
                FieldValue value = (FieldValue) pending;
                // The pending FieldValue is updated in place with the stored path and name, and
                // the refresh then redraws it.
                FieldValue downloaded = FormFragment.this.attachmentStore3.getAttachment(id);
                value.setLocalPath(downloaded.getLocalPath());
                value.setFileName(downloaded.getFileName());
                FormFragment.this.refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    /**
     * Every callback is empty, so attaching this watcher has no effect on edits.
     */
    class NoOpTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // NOP
        }

        @Override
        public void afterTextChanged(Editable s) {
            // NOP
        }

    }

    /**
     * Orders fields by ascending id. Explicit comparisons avoid the overflow that casting a long
     * difference to int could cause, e.g. ids 0 and 3000000000.
     */
    class ByIdComparator implements Comparator<FormField> {

        @Override
        public int compare(FormField lhs, FormField rhs) {
            long longId1 = lhs.getId();
            long longId2 = rhs.getId();
            if (longId1 > longId2) {
                return 1;
            } else if (longId1 < longId2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Tells section rendering what triggered a refresh; refreshForm only forwards it.
     */
    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Orders fields by ascending display order. Comparing the longs directly avoids the overflow
     * that subtracting and casting to int could cause. Equal orders return 0, and Collections.sort
     * is stable, so ties keep their insertion order.
     */
    class DisplayOrderComparator implements Comparator<FormField> {
        @Override
        public int compare(FormField first, FormField second) {
            long firstOrder = first.getDisplayOrder();
            long secondOrder = second.getDisplayOrder();
            if (firstOrder > secondOrder) {
                return 1;
            }
            if (firstOrder < secondOrder) {
                return -1;
            }
            return 0;
        }
    }

    private class ImageAttachTask extends AsyncTask<Void, Void, Void> {

        String path;
        FormField item;
        Integer maxCompressImageSizeKB;

        ImageAttachTask(String path, FormField item) {
            this.path = path;
            this.item = item;

            // in case of if it is image and compression can be done
            if (item.getLimitSize() != null && this.item.getLimitSize() &&
                    this.item.getImageMaxSize() != null && this.item.getImageMaxSize().intValue() > 0) {
                this.maxCompressImageSizeKB = this.item.getImageMaxSize().intValue() * 1024;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (maxCompressImageSizeKB != null
                    && maxCompressImageSizeKB.intValue() > 0) {
                AppUtils.compressImage(context, path, maxCompressImageSizeKB);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FieldValue fieldValue = item.getAttachment();
            fieldValue.setDirty(true);
            // The attached file is recorded as JPEG at its new path with a fresh size, and the
            // media id is cleared.
            fieldValue.setMimeType("image/jpeg");
            fieldValue.setLocalPath(path);
            fieldValue.setMediaId(null);
            fieldValue.setFileSize(new File(path).length());
            if (item != null && item.getDependents() == null && item.getValidationRules() == null) {
                refreshForm(false, true, RefreshSource.FromNormal);
            }
            else {
                refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    class LoadDataTask extends AsyncTask<Void, Void, Void> {

        Boolean forceOverwrite	= Boolean.FALSE;

        LoadDataTask(boolean forceOverwrite) {
            this.forceOverwrite = forceOverwrite;
        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... arg0) {
            // A form id of 0 means a new record. It is saved first as dirty and locally created
            // with no remote id, and formId takes its local id.
            if (formId == 0L) {
                editMode = true;
                Long linkedEntityId = definitionStore.getLatestFormSpecId(entityId);
                if (linkedEntityId != null) {
                    // A linked entity, when present, replaces the requested one for the new record
                    // and for all permission and spec lookups below.
                    entityId = linkedEntityId;
                }
                FormRecord2 form = new FormRecord2();
                form.setFormSpecId(entityId);
                form.setDirty(Boolean.TRUE);
                form.setRemoteId(null);
                form.setCreatedLocally(Boolean.TRUE);
                Date now = new Date();
                form.setCreatedTime(now);
                form.setModifiedTime(now);
                form.setLocalCreationTime(now);
                form.setLocalModificationTime(now);
                recordStore.saveForm(form, false, null);
                formId = form.getLocalId();
            }
            else {
                FormRecord2 form = recordStore.getForm(formId);
                final String message = formLabel + " cannot be viewed/modified, as it no longer exists locally.";
                if (form == null) {
                    // doInBackground runs off the UI thread, so the toast is posted to the
                    // handler. Loading still continues after it.
                    uiHandler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }));
                }
            }

            if (fileId != 0L) {
                Long remoteFilePath = recordStore.getRemoteId(fileId);
                if (remoteFilePath != null) {
                    attachments = formStore.getMappingsFromForm(remoteFilePath);
                }
            }

            // parentLocalId must not be null here; 0 means there is no parent.
            if (parentLocalId.longValue() != 0L) {
                parentId = workRepository.getFormId(parentLocalId);

                childId = workRepository.getTemplateId(parentLocalId);
                formTemplateId = workRepository.getTemplateId(currentWorkId2);
                // Sections are fetched only once the parent record has a remote id.
                if (recordStore.getRemoteId(parentId) != null) {
                    formSections = attachmentStore.getMappings(childId, formTemplateId);
                }
            }

            // A positive currentWorkId overrides the template id set in the parent block above.
            if (currentWorkId != null && currentWorkId > 0L) {
                formTemplateId = workRepository.getTemplateId(currentWorkId);
                hasPendingSubmission = recordStore.hasPending(formTemplateId);
            }

            contactFieldsEnabled = allowEdit2 = contactStoreRef.hasPickRules(entityId);
            linkFieldsEnabled = fieldFormulasEnabled = allowReassign = linkStore.hasDateRules(entityId);
            fieldNamesEnabled = fieldConditionsEnabled = forceRefresh = fieldNameMap.hasConditions(entityId);
            accountFieldsEnabled = fieldLimitsEnabled = allowEdit = FieldRuleStore.getInstance(context).hasLimitRules(entityId);
            fieldRulesEnabled = fieldRuleStore.hasRules(entityId);
            fieldSpecs = dataStore.getFieldSpecs(entityId, false, false);

            // Existing field lists survive a reload unless forceOverwrite is set. Original and
            // current lists come from the same specs, differing only in the boolean passed to
            // buildFormFields.
            if (originalFields == null || forceOverwrite) {
                originalFields = buildFormFields(fieldSpecs, true);
            }

            if (currentFields == null || forceOverwrite) {
                currentFields = buildFormFields(fieldSpecs, false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // build the form fields
            refreshForm(false, true, RefreshSource.FromNormal);

            // Transfers start only in view mode.
            if (!editMode) {
                startFileTransfer();
            }

            recordStore.setEditable(formId, false);

            dismissDialog();
        }

        LoadDataTask() {}
    }

    private class RefreshThread extends Thread {

        @Override
        public void run() {
            // Refreshes once a second. The loop ends on interrupt, when no transfer is pending, or
            // when sleep is interrupted; each exit refreshes once more. context must be an
            // Activity, because refreshes are posted through runOnUiThread.
            while(true) {
                if (isInterrupted()) {
                    if (context != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            }
                        });
                    }
                    break;
                }
                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        }
                    });
                }
                boolean isOnline = AppUtils.isNetworkAvailable(appContext);

                // keep polling while transfers are still pending
                if (!attachmentStore3.hasPendingTransfers(appContext, formId, isOnline)) {
                    if (context != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            }
                        });
                    }
                    break;
                }

                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ie) {
                    if (context != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    private long formId;
    Handler uiHandler;
    private long entityId;
    private CustomEntityDao customEntitiesDao;
    private WorkRepository worksDao;
    private ActionSpecRepository workActionsDao;
    private FormSpecRepository formSpecsDao;
    ArrayList<FieldMapping> formSections;
    private WorkFieldRepository workFieldsDao;
    private EntitiesDb entitiesDao;
    private String formLabel;
    ArrayList<FieldMapping> attachments;

    /**
     * Kept across recreation through the saved state under "cachedFilteringResults"; it starts
     * empty on a fresh create.
     */
    HashMap<String, FilterResult> cachedFilteringResults;

    private FieldSpecStore sectionFieldsDao;
    private ArrayList<FormField> originalFields;
    private EmployeeRepository employeesDao;
    private ArrayList<FormField> currentFields;
    Context context;
    private PreferenceStore settings;
    AlertDialog messageDialog;
    private FieldSpecStore fieldSpecsDao;
    LinearLayout.LayoutParams itemLayoutParams;
    CustomerRepository customersDao;
    LinearLayout.LayoutParams rowLayoutParams;
    EnumLookup customerTypesDao;

    /**
     * When true, every refresh clears the whole layout, just as view mode does.
     */
    boolean changed;

    private FormRepository formsDao;
    private CustomerRelationsDao customerRelationsDao;
    private EntitiesDb entitySpecsDao;
    private FieldSpecStore fieldValidationsDao;
    private FormSectionStore formSectionsDao;
    private Button actionButton;
    private FieldValueRepository formFieldsDao;
    private ArticlesDao articlesDao;
    private DownloadReceiver downloadReceiver;
    private GroupRepository employeeGroupsDao;
    private Long workId;
    private EntityFieldRepository entityFieldsDao;
    View focusedView;
    private CustomerFieldMapStore customerFieldsDao;
    private CustomerStatusDao customerStatusDao;
    private boolean captureRequested;
    private ActivityStore activitiesDao;
    private TextView titleView;
    private ActionAssignmentRepository assignmentsDao;
    boolean allowReassign;
    TerritoryRepository territoriesDao;
    private String contactPhone;
    private FieldOptionsDb listItemsDao;
    private CustomEntityDao itemsDao;
    private ArrayList<String> selectedIds;
    private AppTimePickerDialog activeDialog;
    private NotificationRepository notificationsDao;
    private AppDatePicker datePickerDialog;
    boolean autoSaveEnabled;
    private SimpleDateFormat dateTimeFormat;
    private boolean offlineMode;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    Context appContext;

    /** the current field for which intent is started */
    FormField selectedItem;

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
    private FormFilesDb attachmentStore3;
    private boolean isSaving;
    private FieldOptionsDb listsDao;
    private MessageStore messagesDao;
    private LocationDao locationsDao;
    private RefreshThread downloadTask;
    private List<FieldSpec> fieldSpecs;
    private long dateChangedForFormId;
    private String formTitle;
    private long dateChangedForFieldId;
    private TextView errorMessageView;
    private CustomEntityStore customEntitySpecsDao;
    private long lastLookupId;
    CustomerContactsDao customerContactsDao;
    private long createdTime;
    private EntityStore sectionSpecsDao;
    private FormFilesDb formFilesDao;
    private boolean editMode;
    private FieldOptionsDb picklistsDao;
    private StockRepository stockDao;
    private boolean fromWork;
    boolean allowEdit;
    private RouteRepository routesDao;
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
     * Starts at -1, meaning no item is selected. It is passed unchanged to the list renderers.
     */
    private int selectedIndex = -1;

    /**
     * Index 0 is a prompt, not an answer, so Yes is 1 and No is 2.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};

    /**
     * Keyed by field key. Values are mostly Strings, but type 11 fields are stored as a parsed
     * double.
     */
    private HashMap<String, Object> extraParams = new HashMap<>();

    /**
     * Both counters only grow while spinners are bound; columnCounter grows only for mode 1.
     */
    int expandCount = 0;

    int collapseCount = 0;

    /**
     * Keyed by attachment local id. DownloadReceiver looks up a finished download's FieldValue
     * here.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();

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
    boolean firstLoad;
    private SectionFieldOptionsDb choiceLookup;
    CustomerRepository apiStore;
    private EnumLookup enumLookup;
    private TerritoryRepository territoryRepository;
    private FieldOptionsDb fieldOptionsDb;
    private CustomEntityDao categoryStore;
    private CustomEntityDao customEntityDao;
    private FormFilterDao cacheStore;
    EmployeeRepository employeeRepository;
    private FormRepository formRepository;
    private ContractStore contractStore;
    private long recordId;
    private FieldRuleStore linkStore;
    private long fileId;
    private long lastSavedAt;
    private FormRepository recordStore;
    private FormSpecRepository definitionStore;
    private WorkRepository workRepository;
    private WorkRepository fieldStore;
    private Long currentWorkId;
    private Long formTemplateId;
    private TextView pendingSyncView;
    private TextView pendingWorkSyncView;
    private FieldSpecStore fieldSpecStore;
    FieldSpecStore dataStore;
    private FormRepository formFieldsRepo;
    private TextView pendingSyncTextView;
    private FormSectionValuesDb formSectionValuesDb;
    private FieldValueRepository formFieldRepo;
    private CustomEntityDao itemStore;
    private FormFilterDao dataStore2;
    private InventoryStore formValidator;
    private InventoryStore inventoryStore;
    private FormFilesDb fileStore;
    private FormFilterDao formFilterDao;
    private FormStore formStore;
    private View rootView2;
    private boolean pendingRefresh;
    int currentRow = 0;
    int currentColumn = 0;
    private int REQUEST_DEFAULT_COUNTRY = 2;
    private boolean dataLoaded;
    private FormValidator2 entityStore;
    private FormSpecRepository configStore;
    boolean allowEdit2;
    CustomEntityStore entityTypeDao;
    private String workCode;
    private FormStore attachmentStore;
    private ArrayList<String> valueList;
    private Long currentRecordId;

    /**
     * Reset at the start of every refresh.
     */
    int columnCounter = 0;

    private boolean fromCustomEntity;
    private long referenceId;
    private AttachmentStore attachmentStore2;
    PreferenceStore appSettings;
    private CheckInDao checkInDao;
    private boolean overrideTextEnabled;
    private FormSectionStore alarmStore;
    private AlertStore2 alertStore2;
    private FormSectionStore groupStore;
    private FieldRuleStore contactStoreRef;
    private FieldRuleStore fieldNameMap;
    private Long currentWorkId2;
    private Long lastWorkId;
    TextView labelViewUnused;
    private TextView labelView;
    private SyncQueue syncStore;
    private FieldOptionsDb configOptionsRepo;
    private boolean canEdit;
    private boolean restrictedAccessEnabled;
    ArrayList<FormSection> sections;
    boolean accountFieldsEnabled;
    boolean contactFieldsEnabled;
    boolean linkFieldsEnabled;
    private boolean fieldNamesEnabled;
    private long preselectedEmployeeId;
    private FieldRuleStore fieldFormulaStore;
    private WorkRepository workStore;
    private FormSpecRepository fieldAccessStore;
    private LeaveStore leaveStore;
    private FieldRuleStore fieldDependencyStore;
    private JobStore jobStore;
    private CustomEntityDao productStore;
    private TerritoryRepository territoryStore;
    private FieldValueRepository fieldValueStore;
    private RegionStore regionStore;
    private EntityStore sectionSpecStore;
    private FieldOptionsDb listItemStore;
    private FormSpecRepository formSpecStore;
    private ActivityStore activityStore;
    SubTaskDao taskStore;
    private FormSectionStore formSectionStore;
    private FieldRuleStore fieldLimitStore;
    boolean fieldLimitsEnabled;
    private boolean restrictSpecialField;
    private boolean restrictByAccess;
    private FormField rememberSelectedItem;
    private boolean trackKeyedFields;
    private FormFilesDb fieldMediaStore;
    private FieldRuleStore keyedFieldStore;
    private CustomerFieldMapStore customerTypeStore;
    private long accessScopeId;
    EmployeeRepository employeeStore;
    private FieldRuleStore fieldRuleStore;
    private FieldRuleStore fieldConditionStore;
    private RouteRepository routeStore;
    boolean fieldRulesEnabled;
    private CalendarStore calendarStore;
    boolean fieldFormulasEnabled;
    private boolean fieldConditionsEnabled;
    private boolean accessCheckEnabled = false;
    private Long customerTypeId;
    private Long customerId;
    private FieldOptionsDb pickListStore;
    private View lastEditorView;
    private boolean workSharingEnabled;
    private AppTimePickerDialog timePickerDialog;
    private long parentEntityId;
    private Long linkedRecordId;
    private LocationDao entryRepository;
    private ArrayList<FormField> previousFields;
    private ArrayList<FormField> pendingFields;
    private String formName;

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
            if (!WorkSpecRepository.getInstance(appContext).canModifyWork(workSpecId)) {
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
        int typeId = field.getType();
        switch (typeId) {
            case 7: {
                if (!TextUtils.isEmpty(field.getValue())) {
                    // The value must be a numeric customer id. Anything else throws
                    // NumberFormatException.
                    long customerId = Long.parseLong(field.getValue());
                    if (AppUtils.canViewCustomer(PreferenceStore.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), customerId)) {
                        // -16776978 is 0xFF0000EE, an opaque blue, and OR-ing in 8 sets
                        // Paint.UNDERLINE_TEXT_FLAG, so a linked value shows as underlined blue
                        // text. Every linking branch below repeats this pair.
                        valueView.setTextColor(-16776978);
                        valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer", "From form fragment",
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
                            AppUtils.logEvent("actionClick", "entityView", "From form fragment",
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
                            AppUtils.logEvent("actionClick", "viewEmployee", "From form fragment",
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
                            AppUtils.logEvent("actionClick", "entityView", "From form fragment",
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
                if (!TextUtils.isEmpty(field.getValue())) {
                    // location is stored as "latitude,longitude"
                    String[] parts = TextUtils.split(field.getValue(), ",");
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
                            AppUtils.logEvent("actionClick", "viewform", "From form fragment",
                                    getClass().getSimpleName());
                            FormRepository formsDao = FormRepository.getInstance(context);
                            PreferenceStore settings = PreferenceStore.getInstance(context);
                            long linkedFormSpecId = formsDao.getFormSpecId(linkedFormId);
                            Intent intent;
                            // The advanced form setting decides which screen opens. The classic
                            // screen also needs the linked form's spec id.
                            if (settings.isAdvancedFormsEnabled()) {
                                intent = AdvancedFormActivity.createOpenFormIntent(context, linkedFormId,
                                        FormHost.FormMode.VIEW);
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
                    if (AppUtils.canViewCustomer(PreferenceStore.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), customerId)) {
                        valueView.setTextColor(-16776978);
                        valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer", "From form",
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
                    long customEntitySpecId = Long.parseLong(field.getTypeExtra());
                    valueView.setTextColor(-16776978);
                    valueView.setPaintFlags(valueView.getPaintFlags() | 8);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewCustomEntity", "From work",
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
        AppUtils.prepareStorage(context.getApplicationContext());
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("audio/*");
        startActivityForResult(Intent.createChooser(intent, "Pick audio from"), requestCode);
    }

    /**
     * Stores a value into the field model first and then updates the field's view to match. A
     * non-numeric value for types 26, 11 or 2 throws NumberFormatException from the Double
     * parsing.
     */
    private void applyValue(Object value, FormField field) {
        String src = "";
        if (field.getType() == 26) {
            src = value == null ? null : value.toString();
            src = AppUtils.formatTime(src == null ? null : Double.valueOf(src));
            field.setValue(TextUtils.isEmpty(src) ? "" : src);
        } else if (field.getType() == 2 || field.getType() == 16) {
            if (field.getType() == 2) {
                if (value != null) {
                    // The long cast truncates toward zero. With no decimal digits configured,
                    // "12.9" becomes "12" and "-3.7" becomes "-3".
                    long longValue = (long) Double.parseDouble(value.toString());
                    src = field.getDecimalPlaces() > 0 ? AppUtils.formatDecimal(field, field.getDecimalPlaces(), value.toString()) : longValue + "";
                } else {
                    src = "";
                }
            } else if (field.getType() == 16) {
                src = (value == null ? "" : (field.getDecimalPlaces() > 0 ? AppUtils.formatDecimal(field, field.getDecimalPlaces(), value.toString()) : value.toString()));
            }
            field.setValue(src);
        } else if (field.getType() == 14 || field.getType() == 7 || field.getType() == 32
                || field.getType() == 15 || field.getType() == 17 || field.getType() == 30) {
            // These types keep the incoming value as a reference value, not as the plain value.
            field.setValue(value == null ? "" : value.toString());
        } else if (field.getType() == 3 || field.getType() == 11 || field.getType() == 19) {
            // A "now" or "today" default, in any letter case, wins: the incoming value is dropped
            // and the field keeps what it has.
            if ("now".equalsIgnoreCase(field.getDefaultValue()) || "today".equalsIgnoreCase(field.getDefaultValue())) {
                // ignore value
            } else {
                if (field.getType() == 11) {
                   src = AppUtils.formatTime(value == null ? null : Double.valueOf(value.toString()));
                    field.setValue(TextUtils.isEmpty(src) ? "" : src);
                } else {
                    field.setValue(value == null ? "" : value.toString());
                }
            }
        } else {
            String textValue = value == null ? "" : value.toString();
            field.setValue(textValue);
        }
        final View view = field.getView();
        if (view instanceof EditText) {
            final EditText editText = (EditText) field.getView();
            if (editText != null) {
                String previousInput = editText.getText().toString();
                if (field.getType() == 26 || field.getType() == 11) {
                    String editTextValue = AppUtils.formatTime(value == null ? null : Double.valueOf(value.toString()));
                    // The text is rewritten only when it differs from what is shown, so an
                    // unchanged value leaves the text and cursor alone. A null result clears the
                    // box.
                    if (editTextValue != null && !editTextValue.equals(previousInput)) {
                        editText.setText(editTextValue);
                    } else if (editTextValue == null) {
                        editText.setText(null);
                    }
                } else if (field.getType() == 2 || field.getType() == 16) {
                    String editTextValue = "";
                    if (field.getType() == 2) {
                        if (value != null) {
                            long longValue = (long) Double.parseDouble(value.toString());
                            editTextValue = field.getDecimalPlaces() > 0 ? AppUtils.formatDecimal(field, field.getDecimalPlaces(), value.toString()) : "" + longValue;
                        }
                    } else if (field.getType() == 16) {
                        int decimalDigits = field.getDecimalPlaces();
                        if (value != null) {
                            editTextValue = AppUtils.formatDecimal(field, decimalDigits, value.toString());
                        }
                    }
                    if (editTextValue != null && !editTextValue.equals(previousInput)) {
                        editText.setText(editTextValue);
                    } else if (editTextValue == null) {
                        editText.setText(null);
                    }
                } else if (value != null && !value.toString().equals(previousInput)) {
                    editText.setText(value.toString());
                } else if (value == null) {
                    editText.setText(null);
                }
                editText.bringToFront();
            } else {
                field.setView(null);
            }
        } else if (view instanceof Button) {
            // Buttons show a name looked up from the stored id. Long.parseLong throws if the
            // reference id is not numeric. Only type 15 shows a fallback label when the id is
            // empty; the other types leave the button text untouched.
            if (field.getType() == 15) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String name = employeeRepository.getEmployeeName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(name);
                } else {
                    ((Button) view).setText(getPickEmployeeHint());
                }
            } else if (field.getType() == 14) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String name = categoryStore.getCustomEntityName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(name);
                }
            } else if (field.getType() == 7) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String customerName = apiStore.getCustomerName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(customerName);
                }
            } else if (field.getType() == 32) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String entityName = customEntityDao.getCustomEntityName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(entityName);
                }
            } else if (field.getType() == 24) {
                // For types 24 and 31 the id is held in the value itself, not in the reference id.
                if (!TextUtils.isEmpty(field.getValue())) {
                    String entityName = enumLookup.getTypeName(Integer.parseInt(field.getValue()));
                    ((Button) view).setText(entityName);
                }
            } else if (field.getType() == 31) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String territoryName = territoryRepository.getTerritoryName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(territoryName);
                }
            } else if ((field.getType() == 3 || field.getType() == 11) && !TextUtils.isEmpty(field.getValue())) {
                ((Button) view).setText(field.getValue());
            }
        } else if (view instanceof LinearLayout) {
            // Composite views are rebuilt in place at the field's own position from the formatted
            // value.
            if (field.getType() == 19) {
                String yMd = formatValue(field);
                bindDateTimeFields(field, field.getPosition(), yMd);
            } else if (field.getType() == 17) {
                String yMd = formatValue(field);
                showValueList(field, field.getPosition(), yMd, 1, selectedIndex);
            } else if (field.getType() == 30) {
                String yMd = formatValue(field);
                showPickedCustomers(field, field.getPosition(), yMd, 1, selectedIndex);
            } else if (field.getType() == 18) {
                updateLocationField(field, field.getPosition(), field.getValue(), true);
            }
        } else if (view instanceof Spinner) {
            if (field.getType() == 24) {
                String yMd = formatValue(field);
                bindCustomerTypeSpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 31) {
                String yMd = formatValue(field);
                bindTerritorySpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 20) {
                String yMd = formatValue(field);
                bindCountrySpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 4) {
                String yMd = formatValue(field);
                setupChoiceField(field, field.getPosition(), yMd, true);
            }
        }

    }

    // Checks whether a field of the current form or a stored item refers to the given key
    private boolean isReferenced(String referenceKey) {
        // Only fields of these types with a non-null reference count as referring to the key.
        for (FormField field : currentFields) {
            if (field.getType() != null &&
                    (field.getType() == 12
                            || field.getType() == 22
                            || field.getType() == 27
                            || field.getType() == 13
                            || field.getType() == 33
                          )) {
                if (field.getReference() != null && TextUtils.equals(referenceKey, field.getReference().getUniqueId())) {
                    return true;
                }
            }
        }

        // The stores are checked only when no current field matched, and the first hit returns.
        if (cacheStore.isReferenced(referenceKey)) {
            return true;
        }

        if (formFilterDao.isReferenced(referenceKey)) {
            return true;
        }
        return false;
    }

    /** The types of document a field may take (pickDocument, AFA's DocumentField). */
    static final String[] DOCUMENT_MIME_TYPES = new String[]{
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
            "text/plain",
            ".ppa",
            ".pps",
            "application/pdf",
            "application/zip",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation"
    };

    private void pickDocument(final int code) {
        // Runs before the chooser is launched. The result comes back to onActivityResult with the
        // given request code.
        AppUtils.prepareStorage(context.getApplicationContext());
        String mimeTypes[] = DOCUMENT_MIME_TYPES;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat on, one wildcard type plus EXTRA_MIME_TYPES allows several types. Older
        // builds get a single "|"-joined string instead.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            // Drops the trailing separator, so "a|b|" becomes "a|b". The array is never empty, so
            // the substring cannot go negative.
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        startActivityForResult(Intent.createChooser(intent, "Pick document from"), code);
    }

    /**
     * Reads a field's view back into the field. The instanceof checks for EditText and Spinner
     * come first, so the type 6, 30 and 18 branches below only run for views that are neither.
     */
    final void readFieldValue(FormField field) {
        View inputView = field.getView();
        if (inputView instanceof EditText){
            // A NumberFormatException anywhere in this block is swallowed. The field then keeps
            // whatever value was set before the throw.
            try {
                EditText editText = (EditText) inputView;
                field.setValue(AppUtils.getText(editText));
                field.setDisplayValue(field.getValue());

                if (((field.getType() == 16) || (field.getType() == 2)) && !TextUtils.isEmpty(field.getValue())) {


                if(field.getValue() != null && !TextUtils.isEmpty(field.getValue())) {
                    if (!TextUtils.isEmpty(AppUtils.getText(editText))) {
                        // Keeps only digits, dots and the minus sign, so "1,234.50" becomes
                        // "1234.50" and "-12.5" stays "-12.5". Currency prefixes are dropped.
                        field.setValue(AppUtils.getText(editText).replaceAll("[^0-9.-]",""));
                    } else {
                        field.setValue(field.getValue());
                    }
                    int decimalNumber = field.getDecimalPlaces();
                    String str = AppUtils.formatDecimal(field, decimalNumber, field.getValue());

                    FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(appContext);
                    boolean allow_truncate_values = fileAnswerDb.isCurrencyField(field.getId());
                    boolean override_setting = (field.getType() == 16);
                    // The prefixed, grouped display is used only for type 16 fields whose
                    // truncation setting is on.
                    boolean is_trucate = override_setting & allow_truncate_values;
                    if (is_trucate) {

                        // From here the field value keeps the formatDecimal result. Only the text
                        // box gets the prefix, the locale grouping and the padding.
                        String StartingString = fileAnswerDb.getCurrency(field.getId());
                        field.setValue(str);
                        Double unitDouble = null;
                        try {
                            unitDouble = Double.parseDouble(field.getValue());
                        } catch (NumberFormatException e) {
                            // left null when the value is not a number
                        }
                        if (unitDouble == null) {
                            // For a non-numeric value the field keeps str and the text box is left
                            // as typed.
                            return;
                        }
                        // Counts the digits after the dot in Double.toString. For 12.5 the text is
                        // "12.5", the dot sits at index 2, and the length is 4, giving 1.
                        String unitString = Double.toString(Math.abs(unitDouble));
                        int decimalLength = unitString.indexOf('.');
                        int decimalSymbolCount = unitString.length() - decimalLength - 1;
                        // Uses the default locale. In an English locale 1234.5 formats as
                        // "1,234.5", while 12.0 formats as "12" with no dot.
                        String dec_value = NumberFormat.getInstance().format(unitDouble);
                        String EndingString = "";
                        boolean isNumber = dec_value.contains(".");

                        if (isNumber) {
                            // Pads up to the configured digits. With 2 digits, 12.5 has 1 digit,
                            // so getZeroPadding(1) is appended. A whole number gets "." plus
                            // padding for all the digits instead.
                            int remaindingDigit = decimalNumber - decimalSymbolCount;
                            if (remaindingDigit > 0) {
                                EndingString = fileAnswerDb.getPadding(remaindingDigit);
                            }
                        } else {
                            EndingString = "." + fileAnswerDb.getPadding(decimalNumber);
                        }
                        editText.setText(StartingString + dec_value + EndingString);
                    } else {
                        field.setValue(str);
                        editText.setText(str);
                    }
                }
                else{
                    field.setValue(null);
                }
            }
            }
            catch(NumberFormatException nfe){
            }
        }
        else if (inputView instanceof Spinner){
            Spinner spinner = (Spinner) inputView;
            // With nothing selected, String.valueOf yields "null", which none of the lookups below
            // should match.
            String label = String.valueOf(spinner.getSelectedItem());

            if (field.getType()==4){

                // The labels are matched exactly and with case. Any other label, including an
                // unselected spinner, stores null.
                if ("Yes".equals(label)) {
                    field.setValue("true");
                } else if ("No".equals(label)) {
                    field.setValue("false");
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==24){
                // Each label is mapped back to its id. An unknown label stores null.
                Integer enuvalue = enumLookup.getTypeId(label);
                if (enuvalue != null) {
                    field.setValue(""+enuvalue);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==31){
                Long territoryId = territoryRepository.getTerritoryId(label);
                if (territoryId != null) {
                    field.setValue(""+territoryId);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==5){
                Long unitId = fieldOptionsDb.getOptionId(field.getId(), label);
                if (unitId != null) {
                    field.setValue(""+unitId);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==20){
                // The placeholder label, in any letter case, stores null rather than being sent as
                // a country.
                if (!"Pick a country".equalsIgnoreCase(label)) {
                    field.setValue(label);
                } else {
                    field.setValue(null);
                }
            }


        }
        else if (field.getType()==6){
            if (inputView instanceof Button) {
                Button button = (Button) inputView;
                String str = ((Button) button).getText().toString();
                String ids = null;
                if (!TextUtils.isEmpty(str)) {
                    // The button shows comma-separated option labels. Each is trimmed and mapped
                    // to its id, and unknown labels are dropped. If none match, the value becomes
                    // "" rather than null; empty button text stores null.
                    String[] options = str.split(",");
                    List<String> idList = new ArrayList<String>();

                    for(int index = 0; index < options.length; index++) {
                        options[index] = options[index].trim();
                        Long unitId = fieldOptionsDb.getOptionId(field.getId(), options[index]);
                        if(unitId != null) {
                            idList.add(""+unitId);
                        }
                    }

                    ids = TextUtils.join(",", idList);
                }

                if (ids != null) {
                    field.setValue(ids);
                } else {
                    field.setValue(null);
                }
            }
        }
        else if (field.getType()==30){
            if (inputView instanceof Button) {
                Button button = (Button) inputView;
                String str = ((Button) button).getText().toString();
                String ids = null;
                if (!TextUtils.isEmpty(str)) {
                    String[] options = str.split(",");
                    List<String> idList = new ArrayList<String>();

                    for(int index = 0; index < options.length; index++) {
                        options[index] = options[index].trim();
                        Long unitId = fieldOptionsDb.getOptionId(field.getId(), options[index]);
                        if(unitId != null) {
                            idList.add(""+unitId);
                        }
                    }

                    ids = TextUtils.join(",", idList);
                }

                if (ids != null) {
                    field.setValue(ids);
                } else {
                    field.setValue(null);
                }
            }
        }
        else if(field.getType()==18){
            if(field.getView() != null) {
                try {
                    // The location text lives in a child EditText. Any failure here leaves the
                    // field value unchanged.
                    EditText pickLocationButton = field.getView().findViewById(R.id.pick_location_edittext);
                    if (pickLocationButton != null) {

                        field.setValue(AppUtils.getText(pickLocationButton));
                    }
                } catch(Exception ex) {

                }
            }
        }
        else if (inputView instanceof RadioGroup){
            RadioGroup radioGroup = (RadioGroup) inputView;
            if (field.getType()==4){

                // Relies on the Yes and No buttons having ids 1 and 2. Any other checked id,
                // including -1 for none, stores null.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case 1: {
                        field.setValue("true");
                        break;
                    }
                    case 2: {
                        field.setValue("false");
                        break;
                    }
                    default: {
                        field.setValue(null);
                        break;
                    }
                }
            }

            else if (field.getType()==5){
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // With nothing checked, the field value is left as it was.
                if (selectedId != -1) {
                    // Uses the checked id as a child index, so each button's id must equal its
                    // position in the group. The tag holds the option label.
                    String label = (String) radioGroup.getChildAt(selectedId).getTag();
                    Long unitId = null;
                    // Section fields resolve their options through choiceLookup, and all other
                    // fields through fieldOptionsDb.
                    if (field instanceof SectionField) {
                        unitId = choiceLookup.getOptionId(field.getId(),label);
                    }
                    else {
                        unitId = fieldOptionsDb.getOptionId(field.getId(),label);
                    }
                    if (unitId != null) {
                        field.setValue(""+unitId);
                    } else {
                        field.setValue(null);
                    }
                }
            }
        }
    }

    // Collects the current field values into extraParams
    final void collectValues() {
        // Cleared first so that keys from an earlier pass cannot survive. Removal of keys for
        // emptied fields below depends on this.
        extraParams.clear();
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                continue;
            }
            if(field.getSectionHeader() == 1) {
                // The sub-field map must hold a list under the field's sub-field key; a missing
                // entry throws in the loop.
                List<FormField> fieldsList = (List<FormField>) (List) field.getSectionFields().get(field.getSectionId());
                for (final FormField subFormField : fieldsList) {
                    // Values are read before the include check, so excluded sub-fields still get
                    // their model refreshed.
                    readFieldValue(subFormField);

                    if ((subFormField.getInclude() != null && !subFormField.getInclude()) ) { // excluded field
                        continue;
                    }
                    // A null read-only flag counts as editable.
                    boolean readOnly = (subFormField.getReadOnly() == null) ? false : subFormField.getReadOnly();

                    // The generic string put comes first. A type-specific branch below may then
                    // overwrite the same key; for type 11, "12.50" is replaced by the double 12.5.
                    if (isInputType(subFormField) && !readOnly) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            extraParams.put(subFormField.getUniqueId(), subFormField.getValue());
                        } else {
                            extraParams.remove(subFormField.getUniqueId());
                        }
                    }

                    if ((subFormField.getType() == 11) && !readOnly && subFormField.isVisible()) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            double value = AppUtils.parseDouble(subFormField.getValue());
                            extraParams.put(subFormField.getUniqueId(), value);
                        } else {
                            extraParams.remove(subFormField.getUniqueId());
                        }
                    } else if ((subFormField.getType() == 14) && !readOnly && subFormField.isVisible()) {
                        // Inside a group, category values are told whether a positive parent id
                        // exists. At top level this is always false.
                        if (null != parentId && parentId > 0) {
                            FieldValueHandler.putCategoryValue(-1, subFormField, extraParams, context,true);
                        } else {
                            FieldValueHandler.putCategoryValue(-1, subFormField, extraParams, context,false);
                        }
                    } else if ((subFormField.getType() == 17) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putListValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 30) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putListValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 24) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putCustomerTypeValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 31) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putTerritoryValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 7) && !readOnly && subFormField.isVisible()) {
                        System.currentTimeMillis();
                        FieldValueHandler.putCustomerValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 32) && !readOnly && subFormField.isVisible()) {
                        System.currentTimeMillis();
                        FieldValueHandler.putCustomEntityValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 15) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putEmployeeValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 25) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putDynamicLocationValue(-1, subFormField, extraParams, context);
                    }
                    else if (subFormField.getType() != 13 && subFormField.getType() != 12 && subFormField.getType() != 22 && subFormField.getType() != 27 && subFormField.getType() != 5 && subFormField.getType() != 6 &&
                            subFormField.getType() != 25) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            extraParams.put(subFormField.getUniqueId(), subFormField.getValue());
                        } else {
                            extraParams.remove(subFormField.getUniqueId());
                        }
                    }
                }
            }
            else {
                readFieldValue(field);

                // The template reset runs before the include check, so excluded fields can still
                // trigger it. It runs for read-only fields, or for refreshable fields while a
                // refresh is in progress.
                if (field.getDefaultValue() != null && field.getDefaultValue().contains("E1009")) {
                    boolean isRefresh = (field.getReadOnly() == null) ? false : field.getReadOnly();
                    if(isRefresh || (field.isRefreshable() != null && field.isRefreshable() && isRefreshing)) {
                        FieldValueHandler.resetTemplateFields(currentFields, field, -1, extraParams, context);
                    }
                }

                if  ((field.getInclude() != null && !field.getInclude()) ) { // excluded field
                    continue;
                }
                boolean readOnly = (field.getReadOnly() == null) ? false : field.getReadOnly();

                if (isInputType(field) && !readOnly) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        extraParams.put(field.getUniqueId(), field.getValue());
                    } else {
                        extraParams.remove(field.getUniqueId());
                    }
                }

                if ((field.getType() == 11) && !readOnly && field.isVisible()) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        double value = AppUtils.parseDouble(field.getValue());
                        extraParams.put(field.getUniqueId(), value);
                    } else {
                        extraParams.remove(field.getUniqueId());
                    }
                } else if ((field.getType() == 14) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCategoryValue(-1, field, extraParams, context,false);
                } else if ((field.getType() == 17) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putListValue(-1, field, extraParams, context);
                } else if ((field.getType() == 30) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putMultiListValue(-1, field, extraParams, context);
                } else if ((field.getType() == 24) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomerTypeValue(-1, field, extraParams, context);
                } else if ((field.getType() == 31) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putTerritoryValue(-1, field, extraParams, context);
                } else if ((field.getType() == 7) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomerValue(field, -1, extraParams, context);
                } else if ((field.getType() == 32) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomEntityValue(field, -1, extraParams, context);
                } else if ((field.getType() == 15) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putEmployeeValue(field, -1, extraParams, context);
                }
                else if (field.getType() != 13 && field.getType() != 12 && field.getType() != 22 && field.getType() != 27 && field.getType() != 5 && field.getType() != 6 &&
                        field.getType() != 25) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        extraParams.put(field.getUniqueId(), field.getValue());
                    } else {
                        extraParams.remove(field.getUniqueId());
                    }
                }
            }
        }
        // Runs only after every field has been read and extraParams is complete.
        evaluateFields();
    }

    /**
     * Each button's id is its index in keyValues, and its tag holds the same text. The checked id
     * is therefore an index into keyValues. Ids 0..n-1 repeat across groups, so they are unique
     * only within one RadioGroup.
     */
    private void addRadioGroup(Context appContext, FormField formField, LinearLayout rootViewGroup,
                               String[] keyValues) {

        LinearLayout parentLayout = new LinearLayout(appContext);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout verticalLayout = new LinearLayout(appContext);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        RadioGroup radioGroup = new RadioGroup(appContext);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        for (int x = 0; x < keyValues.length; x++) {
            RadioButton radioButton = new RadioButton(appContext);
            radioButton.setId(x);
            radioButton.setText(keyValues[x]);
            radioButton.setTag(keyValues[x]);
            radioGroup.addView(radioButton, rowLayoutParams);
        }
        verticalLayout.addView(radioGroup);
        parentLayout.addView(verticalLayout, rowLayoutParams);

        rootViewGroup.addView(parentLayout, createLayoutParamsWeighted());
        formField.setView(radioGroup);

        setRadioGroupListener(radioGroup, formField);
    }

    /**
     * mediaPath is replaced on every pick, so only one pending pick result can find its path. The
     * parent directory is created up front because newImagePath may point into a folder that does
     * not exist yet.
     */
    private void pickImage(int fileSelectCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getImagePath(context);
        File picturesDir = new File(mediaPath);
        File picturesSubDir = new File(picturesDir.getParent());
        if (!picturesSubDir.exists()) {
            picturesSubDir.mkdirs();
        }

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick image from"), fileSelectCode);
    }

    /**
     * Request code 20 identifies the contact result, and 9 the permission request. Without the
     * permission this call only asks for it and does not open the picker.
     */
    private void pickContact() {
        if (AppUtils.hasPermissions(EffortProvider.CONTACTS_PERMISSIONS, appContext)) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 20);
        } else {
            requestPermissions(EffortProvider.CONTACTS_PERMISSIONS, 9);
        }
    }

    private void pickSignatureImage(int fileSelectCode) {
        AppUtils.prepareStorage(context.getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // This overwrites any earlier pending mediaPath with the signature path.
        mediaPath = AppUtils.getSignaturePath(context);
        intent.setType("image/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), fileSelectCode);

    }

    private void pickVideo(int fileSelectCode) {
        AppUtils.prepareStorage(context.getApplicationContext());

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick video from"), fileSelectCode);
    }

    /**
     * Safe to call repeatedly. messageDialog is cleared only after a dismiss that did not throw, and any
     * exception from dismiss is swallowed.
     */
    void dismissDialog() {
        try {
            if (messageDialog != null) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * After a field's answer was read from its view (the multi-choice picker): the field becomes the
     * selected one, so the reload that may follow returns focus to it, and every value is collected
     * again, so formulas and the fields that read this one see the new answer.
     */
    void refreshState(FormField field) {
        selectedItem = field;
        collectValues();
    }

    /**
     * After an answer changed and the form was reloaded for it: answers taken over from linked
     * records can name media files the device does not have yet; those are fetched.
     */
    void processAttachments(FormField field) {
        downloadMissingMedia();
    }

    /**
     * The spinner's selected item (its child 0) is shown in the field's text colour, as the spinner
     * binders colour it when they lay it out; nothing before the spinner has laid it out.
     */
    void applyFieldStyle(TextView selectedView, FormField field) {
        if (selectedView != null) {
            selectedView.setTextColor(field.getTextColor());
        }
    }

    /**
     * Checks every field, and the fields of each section's current entry, without toasts and
     * without the mandatory check, so a field that fails a check keeps that check's error message.
     */
    void validateAllFields() {
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                continue;
            }
            if (field.getSectionHeader() == 1) {
                List<FormField> sectionFields = field.getSectionFields().get(field.getSectionId());
                if (sectionFields != null) {
                    for (FormField sectionField : sectionFields) {
                        validateField(sectionField, false, false);
                    }
                }
            } else {
                validateField(field, false, false);
            }
        }
    }

    /**
     * The section answers (in every entry of every section) of the field with this id that are no
     * longer of the customer type picked in filterField are cleared, as onItemSelected clears such
     * an answer of a top-level field. A field of type 30 (several customers) is left as it is.
     */
    void clearInvalidAnswers(Long fieldId, Integer type, FormField filterField) {
        if (fieldId == null || (type != null && type == 30) || TextUtils.isEmpty(filterField.getFilterType())) {
            return;
        }
        int customerTypeId = Integer.parseInt(filterField.getFilterType());
        for (FormField field : currentFields) {
            if (field instanceof SectionField || field.getSectionHeader() != 1) {
                continue;
            }
            for (List<FormField> entryFields : field.getSectionFields().values()) {
                for (FormField answer : entryFields) {
                    if (fieldId.equals(answer.getId()) && !TextUtils.isEmpty(answer.getValue())
                            && !apiStore.matchesFilter(Long.parseLong(answer.getValue()), customerTypeId)) {
                        answer.setValue(null);
                    }
                }
            }
        }
    }

    /**
     * Adds one entry to a repeatable section after the current event (the section count dialog adds
     * count entries at once; position is this one's, from 1). The entry gets a field per field spec
     * of the section, numbered instanceIndex (null: the next free number), with the stored values
     * given (null: empty). The form is shown again after the last entry, or at once when refresh.
     */
    void addSectionDelayed(final SectionField section, final int count, final int position, final boolean refresh,
                           final Integer instanceIndex, final List<FieldValue2> values) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (section.getInstances() == null) {
                    section.setInstances(new LinkedHashMap<Integer, List<SectionField>>());
                }
                int index = 0;
                if (instanceIndex != null) {
                    index = instanceIndex;
                } else {
                    for (Integer key : section.getInstances().keySet()) {
                        index = Math.max(index, key + 1);
                    }
                }
                List<SectionField> entryFields = new ArrayList<>();
                List<FieldSpec> specs = dataStore.getSectionFieldSpecs(section.getSectionSpecId());
                if (specs != null) {
                    for (FieldSpec spec : specs) {
                        SectionField entryField = new SectionField();
                        entryField.setFormSpecId(spec.getFormSpecId());
                        entryField.setFieldSpecId(spec.getFieldSpecId());
                        entryField.setFormId(formId);
                        entryField.setSectionSpecId(section.getSectionSpecId());
                        entryField.setInstanceIndex(index);
                        entryField.setType(spec.getType());
                        entryField.setUniqueId(spec.getUniqueId());
                        entryField.setIdentifier(spec.getIdentifier());
                        entryField.setLabel(spec.getLabel());
                        entryField.setRequired(spec.getRequired());
                        entryField.setDisplayOrder(spec.getDisplayOrder());
                        if (values != null) {
                            for (FieldValue2 value : values) {
                                if (AppUtils.areEqual(value.getFieldSpecId(), spec.getFieldSpecId())) {
                                    entryField.setValue(value.getValue());
                                    entryField.setDisplayValue(value.getDisplayValue());
                                }
                            }
                        }
                        entryFields.add(entryField);
                    }
                }
                section.getInstances().put(index, entryFields);
                if (refresh || position >= count) {
                    reloadForm(RefreshSource.FromNormal);
                }
            }
        });
    }

    private void evaluateFields() {
        // One visitor serves every field, built over extraParams. fillDependentValue writes into
        // that same map before each non-group field, so fields are handled in list order and later
        // formulas see what earlier ones put there.
        AbstractParseTreeVisitor<Object> visitor = new EvalVisitor(extraParams, 0);

        for (FormField f : currentFields) {

            if (f instanceof SectionField) {
                continue;
            }
            // For group type 1, only the fields of the currently selected group are computed. This
            // path does not call fillDependentValue, does not need isRefreshing, and stores
            // results through applyValue instead of the per-type handling below.
            if (f.getSectionHeader() == 1) {
                for (FormField field : (List<FormField>) (List) f.getSectionFields().get(f.getSectionId())) {

                    // getRecompute is a nullable Boolean; null counts as false. A true value
                    // forces evaluation even when the field is not marked as a formula.
                    boolean required = field.getRecompute() == null ? false : field.getRecompute();

                    if (isInputType(field)) {
                        if ((required || (field.hasFormula() && resolveFormulas(field)))) {
                            ANTLRInputStream aInputStream = null;
                            StringReader stringReader = new StringReader(field.getFormula());

                            try {
                                aInputStream = new ANTLRInputStream(stringReader);
                            } catch (IOException e) {
                                continue;
                            }
                            ExpressionLexer lexer = new ExpressionLexer(aInputStream);
                            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
                            ExpressionParser parser = new ExpressionParser(tokenStream);

                            ExpressionParser.ExpressionContext tree = parser.expression();
                            Object result = null;

                            try {
                                // A throwing evaluation leaves result null. The value is then
                                // applied as null rather than the field being skipped.
                                result = visitor.visit(tree);
                            } catch (Exception e) {

                            }

                            applyValue(result, field);
                        }
                    }
                }
            } else {
                boolean required = f.getRecompute() == null ? false : f.getRecompute();
                fillDependentValue(f, extraParams);
                if (isInputType(f)) {
                    // Outside groups, a plain formula field is recomputed only while isRefreshing
                    // is true. A recompute flag bypasses that.
                    if ((required || (f.hasFormula() && (isRefreshing) && resolveFormulas(f)))) {
                        ANTLRInputStream aInputStream = null;
                        StringReader stringReader = new StringReader(f.getFormula());
                        // Formulas containing "E1009" are not parsed as written. The expression
                        // becomes the field's own identifier plus a suffix: "_X" when parseIds
                        // finds more than one id, otherwise the second "_"-separated part of the
                        // formula. For example, "E1009_42" becomes "<identifier>_42". In the
                        // single-id case the formula must contain an underscore, or indexing [1]
                        // throws.
                        if(f.getFormula()!=null && f.getFormula().contains("E1009")){
                            if(FieldValueHandler.parseIds(f.getFormula()).size()>1){
                                stringReader = new StringReader(f.getIdentifier() + "_X");
                            }else{
                                String id = f.getFormula().split("_")[1];
                                stringReader = new StringReader(f.getIdentifier() + "_"+id);
                            }
                        }

                        try {
                            aInputStream = new ANTLRInputStream(stringReader);
                        } catch (IOException e) {
                            Toast.makeText(context, "Could not compute " + f.getLabel(), Toast.LENGTH_LONG).show();
                            continue;
                        }
                        ExpressionLexer lexer = new ExpressionLexer(aInputStream);
                        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
                        ExpressionParser parser = new ExpressionParser(tokenStream);

                        ExpressionParser.ExpressionContext tree = parser.expression();
                        Object result = null;

                        try {
                            // A failed evaluation leaves result null. Below, that clears the
                            // stored value and the shown text.
                            result = visitor.visit(tree);
                        } catch (Exception e) {

                        }

                        String formattedValue = "";

                        if(f.getType() == 26){
                            // The result must print as a number. Any other text makes
                            // Double.valueOf throw NumberFormatException, which nothing here
                            // catches.
                            formattedValue = AppUtils.formatTime(result==null?null:Double.valueOf(result.toString()));

                            formattedValue = TextUtils.isEmpty(formattedValue)?"":formattedValue;
                            f.setValue(formattedValue);
                        } else if ((f.getType() == 2) || (f.getType() == 16)) {
                            if(f.getType() == 2) {

                                if (result != null) {
                                    // The cast truncates toward zero (7.9 becomes 7, -7.9 becomes
                                    // -7). That integer is used only when precision is 0. A null
                                    // result leaves the value "".
                                    long longValue = (long) Double.parseDouble(result.toString());
                                    if(result != null) {
                                        if (f.getDecimalPlaces() > 0) {
                                            formattedValue = AppUtils.formatDecimal(f, f.getDecimalPlaces(), result.toString());
                                        } else {
                                            formattedValue = longValue + "";
                                        }
                                    }
                                }
                            } else {
                                formattedValue = result==null?"":result.toString();
                                if(result != null && f.getDecimalPlaces() > 0)
                                {
                                    int decimals = f.getDecimalPlaces();
                                    formattedValue = AppUtils.formatDecimal(f, decimals, result.toString());
                                }

                            }
                            f.setValue(formattedValue);
                        } else if(f.getType()==15 || f.getType() == 14 || f.getType() == 7 || f.getType() == 32 ||f.getType()==17 || f.getType() == 30) {
                            // These list and entity types keep the result in entityIds, not in
                            // value.
                            f.setValue(result==null?"":result.toString());
                        } else if (f.getType() == 3 || f.getType() == 11 || f.getType() == 19) {
                            // A "now" or "today" formula (any case) never overwrites the stored
                            // date or time here.
                            if(!("now".equalsIgnoreCase(f.getFormula()) ||  "today".equalsIgnoreCase(f.getFormula()))){
                                if(f.getType() == 11) {
                                    formattedValue = AppUtils.formatTime(result == null ? null: Double.valueOf(result.toString()));
                                    formattedValue = TextUtils.isEmpty(formattedValue)?"":formattedValue;
                                    f.setValue(formattedValue);
                                }
                                else{
                                   f.setValue(result==null?"":result.toString());
                                }
                            }
                        } else {
                            formattedValue = result==null?"":result.toString();
                            f.setValue(formattedValue);
                        }

                        View view = f.getView();
                        if (view instanceof EditText) {
                            EditText textView = (EditText) f.getView();
                            if (textView != null) {
                                String currentTextValue = textView.getText().toString();
                                if(f.getType() == 26 || f.getType() == 11){
                                    String formattedNumber = AppUtils.formatTime(result == null ? null : Double.valueOf(result.toString()));
                                    // The text is written only when it differs. setText always
                                    // notifies the EditText's TextWatchers and resets the cursor.
                                    if(formattedNumber != null && !formattedNumber.equals(currentTextValue))
                                    {
                                        textView.setText(formattedNumber);
                                    }
                                    else if(formattedNumber == null)
                                    {
                                        textView.setText(null);
                                    }
                                }else if (f.getType() == 2 || f.getType() == 16) {
                                    String resultBD = "";
                                    if(f.getType() == 2) {

                                        if (result != null) {
                                            long longValue = (long) Double.parseDouble(result.toString());
                                            if(result != null) {
                                                if (f.getDecimalPlaces() > 0) {
                                                    resultBD = AppUtils.formatDecimal(f, f.getDecimalPlaces(), result.toString());
                                                } else {
                                                    resultBD = longValue + "";
                                                }
                                            }
                                        }
                                    } else if(f.getType() == 16){
                                        int decimals = f.getDecimalPlaces();
                                        if(result != null)
                                        {
                                            String formattedV = AppUtils.formatDecimal(f,decimals,result.toString());
                                            int finalPrecision = f.getDecimalPlaces();
                                            FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(appContext);

                                            // Currency display is the symbol, then the
                                            // locale-grouped number, then zero padding up to the
                                            // field's precision. With precision 2 and num 1234.5,
                                            // Double.toString gives "1234.5", so fractionDigits is
                                            // 1. The default-locale format in a "." locale gives
                                            // "1,234.5", which gets getPadding(1). For 1234.0,
                                            // fractionDigits is also 1, but the format drops the
                                            // fraction ("1,234"), so "." plus getPadding(2) is
                                            // appended. In locales whose decimal mark is not ".",
                                            // the else branch always runs.
                                            boolean showbyCurrency = fileAnswerDb.isCurrencyField(f.getId());
                                            if (showbyCurrency & (f.getType() == 16)) {
                                                String prefix = fileAnswerDb.getCurrency(f.getId());
                                                String addition = "";
                                                Double num = null;
                                                try{
                                                    num = Double.parseDouble(formattedV);
                                                }catch (NumberFormatException nfe){}
                                                // This return ends the whole evaluation pass, not
                                                // just this field. Fields later in currentFields are
                                                // then left uncomputed.
                                                if(num==null)return;
                                                int decimalIndex = Double.toString(Math.abs(num)).indexOf('.');
                                                int fractionDigits = Double.toString(Math.abs(num)).length() - (decimalIndex+1);
                                                // NumberFormat.getInstance() keeps at most three
                                                // fraction digits by default, so 1.23456 shows as
                                                // "1.235".
                                                String formattednumber = NumberFormat.getInstance().format(num);
                                                // pad the fraction with zeros up to the field's precision
                                                if (formattednumber.contains(".")) {
                                                    int precienitialPoints = finalPrecision - fractionDigits;
                                                    if(precienitialPoints > 0)
                                                        addition = fileAnswerDb.getPadding(precienitialPoints);
                                                } else {
                                                    addition = "."+ fileAnswerDb.getPadding(finalPrecision);
                                                }
                                                resultBD = prefix + formattednumber + addition;
                                            } else {
                                                resultBD = formattedV;
                                            }
                                        }
                                    } else {
                                        resultBD = ""+(result==null?"":result.toString());
                                    }


                                    if(resultBD != null && !resultBD.equals(currentTextValue))
                                    {
                                        textView.setText(resultBD);
                                    }
                                    else if(resultBD == null)
                                    {
                                        textView.setText(null);
                                    }
                                } else if (result != null && !result.toString().equals(currentTextValue)) {
                                    textView.setText(result.toString());
                                } else if (result == null) {
                                    textView.setText(null);
                                }
                                textView.bringToFront();
                            } else {
                                f.setView(null);
                            }
                        } else if (view instanceof Button) {
                            // For button fields the label is looked up by id. Here entityIds or
                            // value must hold a single number, because Long.parseLong or
                            // Integer.parseInt throws on a comma list. Only type 15 resets to a
                            // prompt when empty; the other types keep their old text.
                            if (f.getType() == 15) {

                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String employeeName = employeeRepository.getEmployeeName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(employeeName);
                                } else {
                                    ((Button) view).setText(getPickEmployeeHint());
                                }

                            } else if (f.getType() == 14) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = categoryStore.getCustomEntityName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            } else if (f.getType() == 7) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = apiStore.getCustomerName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 32) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = customEntityDao.getCustomEntityName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 24) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = enumLookup.getTypeName(Integer.parseInt(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 31) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = territoryRepository.getTerritoryName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 3 || f.getType() == 11) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    ((Button) view).setText(f.getValue());
                                }
                            }

                        } else if (view instanceof LinearLayout) {
                            // Composite and spinner fields are rebound through their builders with
                            // the field's position and the formatted value, rather than having
                            // their text set directly.
                            if (f.getType() == 19) {
                                String newValue = formatValue(f);
                                bindDateTimeFields(f, f.getPosition(), newValue);
                            }
                            else if (f.getType() == 17) {
                                String newValue = formatValue(f);
                                showValueList(f, f.getPosition(), newValue, 1, selectedIndex);
                            } else if (f.getType() == 30) {
                                String newValue = formatValue(f);
                                showPickedCustomers(f, f.getPosition(), newValue, 1, selectedIndex);
                            } else if(f.getType() == 18) {
                                updateLocationField(f, f.getPosition(), f.getValue(), true);
                            }
                        } else if (view instanceof Spinner) {
                            if (f.getType() == 24) {
                                String newValue = formatValue(f);
                                bindCustomerTypeSpinner(f, f.getPosition(), newValue, 1, true);
                            }else if (f.getType() == 31) {
                                String newValue = formatValue(f);
                                bindTerritorySpinner(f, f.getPosition(), newValue, 1, true);
                            } else if (f.getType() == 20) {
                                String newValue = formatValue(f);
                                bindCountrySpinner(f, f.getPosition(), newValue, 1, true);
                            } else if (f.getType() == 4) {
                                String newValue = formatValue(f);
                                setupChoiceField(f, f.getPosition(), newValue, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Folds the numeric rules left in list order, each joined by its own join type. The start
     * value is false when the first rule's join type is 0 (OR) and true otherwise (AND). For rules
     * [OR a, AND b]: false||a gives a, then a&&b. The message and level always come from the first
     * rule. An empty list returns false. getValidationRules must not be null.
     */
    private boolean validateFields(FormField formField) {

        List<ValidationRule> validationRules = formField.getValidationRules();

        int count = validationRules.size();
        boolean isValid = false;
        if (count > 0) {
            if (validationRules.get(0).getJoinType() == 0) {
                isValid = false;
            } else {
                isValid = true;
            }
            if (TextUtils.isEmpty(validationRules.get(0).getMessage())) {
                formField.setErrorMessage("Validation failed");
            } else {
                formField.setErrorMessage(validationRules.get(0).getMessage());
            }
            formField.setErrorLevel(validationRules.get(0).getErrorLevel());

            for (ValidationRule validationRule : validationRules) {
                String lValue = null;
                if (validationRule.getLeftValue() != null) {
                    lValue = validationRule.getLeftValue();
                } else {
                    FormField valFormField = findFieldByKey(validationRule.getLeftField());
                    // A rule whose left field is not on the form is skipped and does not affect
                    // the result.
                    if (valFormField == null) continue;
                    // Only number-type left fields (16, 2) supply a value. Any other type passes
                    // null as the left operand.
                    if (valFormField.getType() == 16 || valFormField.getType() == 2) {
                        lValue = valFormField.getValue();
                    }
                }
                final boolean result = AppUtils.validateNumberRule(lValue, formField, validationRule);
                // join type 0 combines with OR, any other with AND
                if (validationRule.getJoinType() == 0) {
                    isValid = isValid || result;
                } else {
                    isValid = isValid && result;
                }
            }
        }
        return isValid;
    }

    /**
     * Date-rule check. A field with a null value is invalid. The same fold as validateFields
     * applies, with the start value set by the first rule's join type.
     */
    private boolean validateWithRules(FormField formField) {

        boolean isValid = false;
        if(formField.getValue() != null)
        {
            List<ValidationRule> validationRules = formField.getValidationRules();
            int count = validationRules.size();
            if (count > 0) {
                Long attributeId = FieldSpecStore.getInstance(getActivity()).getAttributeId(formField.getFieldSpecId());
                String endAttr = FieldSpecStore.getInstance(getActivity()).getEndAttribute(attributeId);
                String startAttr = FieldSpecStore.getInstance(getActivity()).getStartAttribute(attributeId);
                // Start/end attributes of the field's spec pick how operands are found. With
                // neither attribute, they come from literals or date/time fields (3, 11, 19). With
                // exactly one numeric attribute, only the left operand comes from that attribute's
                // date. With both numeric, both operands come from the attributes.
                isValid = validationRules.get(0).getJoinType() != 0;
                if (TextUtils.isEmpty(validationRules.get(0).getMessage())) {
                    formField.setErrorMessage("Validation failed");
                } else {
                    formField.setErrorMessage(validationRules.get(0).getMessage());
                }
                formField.setErrorLevel(validationRules.get(0).getErrorLevel());
                for (ValidationRule validationRule : validationRules) {
                    // A rule without a left value or left formula sets the running result to
                    // false. A later OR rule can still turn it back to true.
                    if (validationRule.getLeftValue() == null && validationRule.getLeftFormula() == null) {
                        isValid = false;
                        continue;
                    }
                    String lValue = null;
                    String rValue = null;
                    boolean bLiteral = false;
                    if (endAttr == null && startAttr == null) {
                        if (validationRule.getRightValue() != null) {
                            rValue = validationRule.getRightValue();
                        } else {
                            FormField valFormField = findFieldByKey(validationRule.getRightField());
                            if (valFormField != null) {
                                if (valFormField.getType() == 3) {
                                    rValue = valFormField.getValue();

                                } else if (valFormField.getType() == 11) {
                                    rValue = valFormField.getValue();
                                } else if (valFormField.getType() == 19) {
                                    rValue = valFormField.getValue();
                                }
                            }
                        }

                        if (validationRule.getLeftValue() != null) {
                            lValue = validationRule.getLeftValue();
                            bLiteral = true;
                        } else {
                            FormField valFormField = findFieldByKey(validationRule.getLeftField());
                            if (valFormField != null) {

                                if (valFormField.getType() == 3) {
                                    lValue = valFormField.getValue();

                                } else if (valFormField.getType() == 11) {
                                    lValue = valFormField.getValue();
                                } else if (valFormField.getType() == 19) {
                                    lValue = valFormField.getValue();
                                }
                            } else continue;
                        }
                    } else if (startAttr == null || endAttr == null || !AppUtils.isNumber(startAttr, true) || !AppUtils.isNumber(endAttr, true)) {
                        if (startAttr != null && AppUtils.isNumber(startAttr, true)) {
                            lValue = StringUtils.split(DateUtils2.startDateFor(Integer.parseInt(startAttr)).trim())[0];
                        } else if (endAttr != null && AppUtils.isNumber(endAttr, true)) {
                            lValue = StringUtils.split(DateUtils2.endDateFor(Integer.parseInt(endAttr)).trim())[0];
                        }
                    } else {
                        lValue = StringUtils.split(DateUtils2.startDateFor(Integer.parseInt(startAttr)).trim())[0];
                        rValue = StringUtils.split(DateUtils2.endDateFor(Integer.parseInt(endAttr)).trim())[0];
                    }
                    boolean result;
                    // The attribute-based check is used once either attribute is numeric.
                    // Otherwise the plain date check is used.
                    if ((endAttr == null && startAttr == null) || (!AppUtils.isNumber(endAttr, true) && !AppUtils.isNumber(startAttr, true))) {
                        result = AppUtils.validateDateRule(lValue, rValue, formField, validationRule, bLiteral, context);
                    }
                    else{
                        result = AppUtils.validateDateRule(lValue, rValue, formField, validationRule, bLiteral, context);
                    }
                    if (validationRule.getJoinType() == 0) {
                        isValid = isValid || result;
                    } else {
                        isValid = isValid && result;
                    }

                }
            }
        }
        return isValid;
    }

    /**
     * For every field that depends on this one, type-17 lists are trimmed to the ids still linked
     * to parentInvoiceId. A parent of 0 clears the selection outright, and entityIds then stays
     * null, so the trim step does not run. For example, "4,9,12" with only 9 linked becomes "9";
     * with none linked it becomes null.
     */
    private void clearDependentValues(FormField formField, long parentInvoiceId) {
        linkStore = FieldRuleStore.getInstance(context);
        List<Long> depvalues = FormFilterDao.getInstance(context).getDependentFieldIds(String.valueOf(formField.getFormId()), formField.getIdentifier());

        if (depvalues != null && depvalues.size() > 0) {
            for (Long f : depvalues) {
                int index = 0;
                // index runs in step with the loop, so currentFields.get(index) is the same object
                // as field.
                for (FormField field : currentFields) {
                    if (field.getId().equals(f)) {
                        if (field.getType() == 17) {
                            if (parentInvoiceId == 0) {
                                currentFields.get(index).setValue(null);
                                showValueList(field, 1, null, 1, selectedIndex);
                            }
                            Long value = FormFilterDao.getInstance(context).getDependencyId(field.getId(), field.getFormId());

                            if (field.getValue() != null) {

                                String[] dependentValues = TextUtils.split(currentFields.get(index).getValue(), ",");
                                List<String> dependentValuesTbd = new ArrayList<String>();
                                for (String dependentValue : dependentValues) {
                                    boolean isSelected = contractStore.isValueLinked(dependentValue, value, parentInvoiceId);
                                    if (isSelected) {
                                        dependentValuesTbd.add(dependentValue);
                                    }
                                }
                                if (dependentValuesTbd.size() > 0) {
                                    currentFields.get(index).setValue(TextUtils.join(",", dependentValuesTbd));
                                } else {
                                    currentFields.get(index).setValue(null);
                                }
                                showValueList(field, 1, null, 1, selectedIndex);
                            }
                        }
                    }
                    index++;
                }
            }
        }
    }

    /**
     * A null type never counts as a change. Entity types compare entityIds, types 12/13 compare
     * their FieldValue, and all others compare value.
     */
    private boolean isChanged(FormField oldField, FormField newField) {

        if (newField.getType() != null) {
            if (newField.getType() == 7
                    || newField.getType() == 32
                    || newField.getType() == 15
                    || newField.getType() == 14
                    || newField.getType() == 17
                    || newField.getType() == 30) {
                if (!TextUtils.equals(newField.getValue(), oldField.getValue())) {
                    return true;
                }
            } else if (newField.getType() == 12 || newField.getType() == 13){
                // Which local holds which side does not matter, since both checks are symmetric.
                // Items are compared only when both texts are empty. Both FieldValues must be
                // non-null.
                FieldValue valueNew = oldField.getAttachment();
                FieldValue valueOld = newField.getAttachment();
                if(TextUtils.isEmpty(valueNew.getText()) && TextUtils.isEmpty(valueOld.getText())){
                    if(!(AppUtils.sameItems(valueNew.getItems(),valueOld.getItems())))
                        return true;
                }
                else if (!TextUtils.equals(valueNew.getText(), valueOld.getText())) {
                    return true;
                }
            } else {

                if (!TextUtils.equals(newField.getValue(), oldField.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the mode flags first, because everything after this depends on them. Nothing past
     * that is loaded when formTemplateId is null.
     */
    private void loadFormData(Long formTemplateId, Long formDataId, boolean isEdit, boolean isOfflineMode, boolean fromWork, long fileId,
                              Long workId) {
        this.editMode = isEdit;
        this.offlineMode = isOfflineMode;
        this.fromWork = fromWork;
        this.currentWorkId = workId;
        this.fileId = fileId;

        if (fileId != 0) {
            this.lastSavedAt = recordStore.getFormSpecId(fileId);
        }

        if (formTemplateId != null) {
            entityId = formTemplateId;
            formId = formDataId;
            // When viewing a saved record outside edit mode, the record keeps the template it was
            // saved with. A stored template id of 0 means none is known, so the passed template
            // stays.
            if ((formDataId != 0) && (!editMode)) {
                long oldTemplateId = recordStore.getFormSpecId(formDataId);
                entityId = oldTemplateId == 0 ? entityId : oldTemplateId;
            }
            // Editing moves the record onto the newest version of its template, if one exists.
            // This runs after the lookup above, so in edit mode the latest version always wins.
            if (editMode) {
                Long newTemplateId = definitionStore.getLatestFormSpecId(entityId);
                if (newTemplateId != null) {
                    entityId = newTemplateId;
                }
            }

            // Linked field ids are read from workRepository first. If it has none, they come from
            // fieldStore and are copied back into workRepository, so later loads find them there.
            dirty = workRepository.hasLinkedFields(workId);
            if (dirty) {
                String override = workRepository.getLinkedFieldIds(workId);
                if (TextUtils.isEmpty(override)) {
                    override = fieldStore.getLinkedFieldIds(workId);
                    if (!TextUtils.isEmpty(override)) {
                        workRepository.setLinkedFieldIds(workId, override);
                    }
                }
                if (!TextUtils.isEmpty(override)) {
                    // The ids are comma-separated, for example "4,9" becomes ["4", "9"]. They are
                    // kept as strings, untrimmed and in order.
                    String[] itemsSelected = override.split(",");
                    if (itemsSelected != null) {
                        selectedIds = new ArrayList<>();
                        for (String selectedId : itemsSelected) {
                            selectedIds.add(selectedId);
                        }
                    }
                    overrideText = dataStore.getFieldLabels(override);
                }
            }

            // The alert is shown before the load starts. The get() call then waits for the task to
            // finish. If the wait is interrupted or the task fails, the form keeps whatever was
            // loaded up to that point.
            showBlockingMessage(context.getString(R.string.loading));
            try {
                new LoadDataTask().execute().get();
            } catch (InterruptedException | ExecutionException e) {
                // Ignore
            }
        }
    }

    /**
     * Returns true when value is at most any entry in the list. For example, ["3", "10"] with
     * value 5 gives true, because 5 <= 10. A null or empty list, or a null value, gives false. An
     * entry that is not a number throws NumberFormatException.
     */
    public static boolean isAnyAtLeast(List<String> domainAnswersList, Long value) {
        if (domainAnswersList != null && domainAnswersList.size() > 0 && value != null) {
            int size = domainAnswersList.size();
            for (int i = 0; i < size; i++) {
                if (value <= Long.parseLong(domainAnswersList.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the current hour and minute on the epoch day in the default time zone, with seconds
     * and milliseconds zero. Times taken this way compare by time of day only.
     */
    private static Date getTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // clear() wipes the date, seconds and milliseconds, so only the two fields set below
        // remain.
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    /**
     * Checks stop at the first failure and return Invalid. Otherwise the result of the last check
     * that ran is returned. A required field is only enforced when both getRequired() and
     * showMandatToast are true. showInvalidToast only controls whether the user sees the message.
     */
    private ValidationResult validateField(FormField field, boolean showInvalidToast, boolean showMandatToast) {
        // Skipped or hidden fields always count as valid with data, so they never block a save; so
        // does a section's header, which has no value of its own.
        if (field.getSkipValidation() != null && field.getSkipValidation()
                || Integer.valueOf(1).equals(field.getSectionHeader())) {
            return ValidationResult.ValidWithData;
        } else if (!field.isVisible()) {
            return ValidationResult.ValidWithData;
        }

        // Fields whose enabled or display flag is null or 0, and fields that are not editable and
        // enabled, are not checked at all.
        if (field.getEditable() != null && field.getEditable() != 0
                && field.getDisplayFlag() != null && field.getDisplayFlag() != 0) {
            if (field.isEditable() && field.isEnabled()) {
                ValidationResult result = ValidationResult.ValidWithoutData;
                // These types keep their answer as a selected id, so the required check reads that
                // instead of the value.
                if (field.getType() == 7 || (field.getType() == 32)
                        || field.getType() == 15 || (field.getType() == 25)
                        || field.getType() == 14 || field.getType() == 17 || field.getType() == 30) {
                    result = AppUtils.checkRequired(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                } else if (field.getType() == 12 || (field.getType() == 13) || (field.getType() == 22)
                        || (field.getType() == 27) || (field.getType() == 33)) {
                    result = AppUtils.checkRequired(field.getAttachment().getText(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                } else {
                    result = AppUtils.checkRequired(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is required, but not specified.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                }

                if (field.getType() == 8) {
                    result = AppUtils.checkEmail(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not a valid email address.", Toast.LENGTH_LONG).show();
                        }
                        return result;
                    }
                }

                if ((field.getType() == 2) || (field.getType() == 16)) {
                    result = AppUtils.checkNumber(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not number.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    } else {
                        // The range is checked only after the value parses as a number. The
                        // returned message is appended to the label as it stands.
                        String minMaxMsg = AppUtils.getNumberRangeError(field.getValue(), field.getRequired() && showMandatToast,
                                field.getMinValue(), field.getMaxValue());
                        if (minMaxMsg != null) {
                            if (showInvalidToast) {
                                Toast.makeText(context, field.getLabel() + minMaxMsg, Toast.LENGTH_LONG).show();
                            }
                            return ValidationResult.Invalid;
                        }
                    }
                }

                if (field.getType() == 3) {
                    result = AppUtils.checkDate(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        // For date, time and date-time fields the message is also stored on the
                        // field, so it stays after the toast is gone or when toasts are off.
                        field.setErrorMessage(field.getLabel() + " is not valid date.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid date.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                    // Rule checks run only once the value itself is well formed.
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }

                }

                if (field.getType() == 11) {
                    result = AppUtils.checkTime(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        field.setErrorMessage(field.getLabel() + " is not valid time.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid time.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }

                }

                if (field.getType() == 19) {
                    result = AppUtils.checkDateTime(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        field.setErrorMessage(field.getLabel() + " is not valid DateTime.");
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not valid DateTime.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                    boolean invalid = validateWithRules(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                }

                if (field.getType() == 18) {
                    result = AppUtils.checkLocation(field.getValue(), field.getRequired() && showMandatToast);
                    if (result == ValidationResult.Invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + " is not a valid location.", Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                }

                if ((field.getType() == 1) || (field.getType() == 9)) {
                    // This result is replaced unless the length check below fails. The length rule
                    // uses the same min and max limits that numeric fields use as a value range.
                    result = AppUtils.checkRequired(field.getValue(), field.getRequired() && showMandatToast);
                    String minMaxMsg = AppUtils.getLengthError(field.getValue(), field.getRequired() && showMandatToast,
                            field.getMinValue(), field.getMaxValue());
                    if (minMaxMsg != null) {
                        if (showInvalidToast) {
                            Toast.makeText(context, field.getLabel() + minMaxMsg, Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                }

                if (field.getType() == 19) {
                    // The schedule start must not lie after the schedule end
                    if (AppUtils.areEqual(field.getLocalId(), EffortProvider.ScheduleFields.START)
                            || AppUtils.areEqual(field.getLocalId(), EffortProvider.ScheduleFields.END)) {
                        FormField startDate = findFieldByLocalId(EffortProvider.ScheduleFields.END);
                        FormField endDate = findFieldByLocalId(EffortProvider.ScheduleFields.START);
                        if (startDate != null && endDate != null) {
                            if (endDate.isVisible() && startDate.isVisible()) {
                                String startDateStr = endDate.getValue();
                                Date sDate = null;
                                if (!TextUtils.isEmpty(startDateStr)) {
                                    sDate = in.dorsanex.common.DateUtils2.parseDateTime(startDateStr);
                                }
                                String endDateStr = startDate.getValue();
                                Date eDate = null;
                                if (!TextUtils.isEmpty(endDateStr)) {
                                    eDate = in.dorsanex.common.DateUtils2.parseDateTime(endDateStr);
                                }
                                if (sDate != null && eDate != null) {
                                    if (sDate.after(eDate)) {
                                        result = ValidationResult.Invalid;
                                    }
                                }
                                if (result == ValidationResult.Invalid) {
                                    if (showInvalidToast) {
                                        Toast.makeText(context, endDate.getLabel() + " should be less than " + startDate.getLabel(), Toast.LENGTH_LONG).show();
                                    }
                                    return result;
                                }
                                if (sDate != null && "starts".equals(sDate)) {
                                    Toast.makeText(context, endDate.getLabel() + " equal " + startDate.getLabel(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    WorkSpecRepository dataSync = WorkSpecRepository.getInstance(context);
                    // Only the field that the synced definition links to this template is compared
                    // with the schedule start. A start later than this field's value makes the
                    // field Invalid.
                    if (formTemplateId != null && (field.getFieldSpecId().equals(dataSync.getLinkedFieldId(formTemplateId)))) {
                        FormField ndate = findFieldByLocalId(EffortProvider.ScheduleFields.START);
                        String startDateStr = ndate.getValue();
                        Date sDate = null;
                        if (!TextUtils.isEmpty(startDateStr)) {
                            sDate = in.dorsanex.common.DateUtils2.parseDateTime(startDateStr);
                        }
                        String endDateStr = field.getValue();
                        Date eDate = null;
                        if (!TextUtils.isEmpty(startDateStr)) {
                            eDate = in.dorsanex.common.DateUtils2.parseDateTime(endDateStr);
                        }
                        if (sDate != null && eDate != null) {
                            if (sDate.after(eDate)) {
                                result = ValidationResult.Invalid;
                            }
                        }
                        if (result == ValidationResult.Invalid) {
                            if (showInvalidToast) {
                                Toast.makeText(context, field.getLabel() + " should be greater than " + ndate.getLabel(), Toast.LENGTH_LONG).show();
                            }
                            return result;
                        }
                    }
                }

                // Text fields of this type must also match the field's pattern. On failure, the
                // pattern message is kept on the field as well.
                if (field.getType() == 1) {
                    String autoNumberFormat = field.getPattern();
                    result = AppUtils.checkPattern(field.getValue(), field.getRequired() && showMandatToast, autoNumberFormat);
                    if (result == ValidationResult.Invalid) {
                        field.setErrorMessage("" + field.getValidationMessage());
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getValidationMessage(), Toast.LENGTH_LONG).show();
                        }
                        return result;
                    }
                }

                // The cross-field check runs last for numeric fields, after the number and range
                // checks have passed.
                if (field.getType() == 2 || (field.getType() == 16)) {
                    boolean invalid = validateFields(field);
                    if (invalid) {
                        if (showInvalidToast) {
                            Toast.makeText(context, "" + field.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                        return ValidationResult.Invalid;
                    }
                }

                return result;
            } else {
                return ValidationResult.ValidWithData;
            }
        } else {
            return ValidationResult.ValidWithData;
        }
    }

    /*
        Loads the filter defined for the field; a filter without a value takes it from its source field
     */
    private CustomerFilter loadCustomerFilter(FormField field) {
        DataFactory factory = DataFactory.getInstance(context);
        CustomerFilter filter = factory.getFilter(field.getUniqueId());
        if (filter != null) {
            /* Check if we need to set the dynamic filter */
            if (TextUtils.isEmpty(filter.getFilterValue())) {
                FormField field1 = findFieldByKey(filter.getSourceFieldKey());
                if (field1 != null) {
                    filter.setFilterValue(field1.getValue());
                }
            }
        }
        return filter;
    }

    /**
     * Filters are filled in place. Only type 31 sources, which give their value, and type 14
     * sources, which give their selected id, can fill an empty filter. Any other source leaves it
     * empty.
     */
    private List<CustomerFilter> loadListFilters(FormField field) {
        List<CustomerFilter> filters = DataFactory.getInstance(context).getListFilters(field.getUniqueId());
        if (filters != null) {
            for (CustomerFilter filter : filters) {
                /* Filters without a value take it from their source field */
                if (TextUtils.isEmpty(filter.getFilterValue())) {
                    FormField sourceField = findFieldByKey(filter.getSourceFieldKey());
                    if (sourceField != null && sourceField.getType() == 31) {
                        filter.setFilterValue(sourceField.getValue());
                        // continue is used so a filled filter is not looked at again by the type
                        // 14 branch.
                        continue;
                    }
                    if (sourceField != null && sourceField.getType() == 14) {
                        filter.setFilterValue(sourceField.getValue());
                    }
                }
            }
        }
        return filters;
    }

    /**
     * The context must be an Activity, because the warning views are looked up through it.
     * Selected ids are parsed with Long.parseLong, so a non-numeric id throws.
     */
    private void updatePendingWork(FormField field) {
        if (field instanceof SectionField) {
            final SectionField sectionField = (SectionField) field;
            updatePendingWorkMessages(sectionField);
        } else if (field.getSectionHeader() == 1) {
            // For group type 1 only the current row is examined.
            for (FormField currentField : field.getSectionFields().get(field.getSectionId())) {
                if (currentField.getType() == 7) {
                    if ((currentField.getValue() != null) && !TextUtils.isEmpty(currentField.getValue())) {
                        Long columnId = Long.parseLong(currentField.getValue());
                        apiStore.getFormRecordId(columnId);
                    }
                }
            }
        } else if (field.getType() == 7) {
            if ((field.getValue() != null) && !TextUtils.isEmpty(field.getValue())) {
                Long columnId = Long.parseLong(field.getValue());
                // A customer the phone doesn't hold has no form to wait for.
                Customer customer = apiStore.getCustomer(columnId);
                Long pendingwork = customer == null ? null : customer.getFormRecordId();
                titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
                if (pendingwork != null) {
                    if (recordStore.isPendingSync(pendingwork)) {
                        if (pendingSyncView != null) {
                            // The warning replaces the sync view only while that view is visible.
                            // Once it has been hidden, later calls leave the message as it is.
                            if (pendingSyncView.getVisibility() == View.VISIBLE) {
                                pendingSyncView.setVisibility(View.GONE);
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText("");
                                titleView.setText(". Form cannot be synced as form belonged to customer is not yet synced\n");
                            }
                        }
                    }
                }
            }
        } else if (field.getType() == 25) {
            if ((field.getValue() != null) && !TextUtils.isEmpty(field.getValue())) {
                Long formTemplateID = Long.parseLong(field.getValue());
                titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
                if (formTemplateID != null) {
                    if (recordStore.isPendingSync(formTemplateID)) {
                        if (pendingSyncView.getVisibility() == View.VISIBLE) {
                            pendingSyncView.setVisibility(View.GONE);
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText("");
                            titleView.setText(". Dependant form has not yet synced");
                        }
                    }

                }
            }
        }
    }

    /**
     * Acts only on the schedule start field, and only when no work exists yet for the field's work
     * id. Existing work keeps its end time.
     */
    private void updateDateButtons(FormField field) {
        if ((field.getLocalId() != null) && (field.getLocalId().equals(EffortProvider.ScheduleFields.START))) {
            if (workRepository.getWork(field.getWorkId()) == null) {
                WorkSpecRepository dataSync = WorkSpecRepository.getInstance(appContext);
                Long templateId = recordStore.getFormSpecId(field.getFormId());
                WorkSpec formDefinition = dataSync.getWorkSpec(templateId);
                if (formDefinition != null) {
                    if (field.getValue() != null) {
                        // The end defaults to the start plus the form's duration in hours
                        Date startDate = in.dorsanex.common.DateUtils2.parseDateTime(field.getValue());
                        // The end is the start plus the form's duration. For example, a start of
                        // 10:00 with a duration of 2 gives 10:00 + 2 × 3600000 ms = 12:00. The L
                        // suffix keeps the product in long arithmetic.
                        long endTime = startDate.getTime() + formDefinition.getDurationHours() * 3600000L;
                        Date endDate = new Date(endTime);
                        FormField endDateField = findFieldByLocalId(EffortProvider.ScheduleFields.END);
                        endDateField.setValue(in.dorsanex.common.DateUtils2.formatDateTime(endDate));
                        LinearLayout schedEditField = (LinearLayout) endDateField.getView();
                        Button endDateBtn = schedEditField.findViewById(R.id.pick_date_button);
                        Button endTimeBtn = schedEditField.findViewById(R.id.pick_time_buton);
                        // The end value was just set above, so the placeholder text appears only
                        // if formatting gave an empty string.
                        if (TextUtils.isEmpty(endDateField.getValue())) {
                            endDateBtn.setText(context.getString(R.string.pick_date_text));
                            endTimeBtn.setText(context.getString(R.string.pick_time_text));
                        } else {
                            Date calendar = in.dorsanex.common.DateUtils2.parseDateTime(endDateField.getValue());
                            SimpleDateFormat df = AppUtils.getDateFormat(appContext);
                            SimpleDateFormat tf = AppUtils.getTimeFormat(appContext);
                            endDateBtn.setText(df.format(calendar));
                            endTimeBtn.setText(tf.format(calendar));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the field has no status.
     */
    private int getFieldTypeId(FormField field) {
        int fieldTypeId = 0;
        FieldStatus status = field.getFieldStatus();
        if (status != null) {
            fieldTypeId = status.getTypeId();
        }
        return fieldTypeId;
    }

    /**
     * Fills the parent in both directions and takes one share of any spare space.
     */
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
    }

    private LinearLayout.LayoutParams createHalfWeightLayoutParams() {
        // Width 0 lets the weight alone set the width, so two such views in one row split it
        // evenly.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50.0f);
    }

    /**
     * Margins come from dimension resources, so they follow the device's resource qualifiers.
     */
    private LinearLayout.LayoutParams createEditLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    /**
     * Without camera permission this only asks for it and returns without capturing. Request codes
     * 12, 27 and 22 keep the image, video and audio requests apart. The field id is used as the
     * activity request code, so the result can be matched to its field.
     */
    private void startImageCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)) && !AppUtils.isPermissionCheckSkipped()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 12);
            return;
        }

        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }
        // mediaPath is kept in a field because the capture result arrives later, in a separate
        // callback.
        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getImagePath(context);
        File outputFile = new File(mediaPath);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri intentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", outputFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intentUri = Uri.fromFile(outputFile);
        }

        // The directory must exist before the camera app tries to write the file there.
        File imagePath = new File(outputFile.getParent());
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, intentUri);

        startActivityForResult(captureIntent, fieldId);
    }

    /**
     * No permission is requested here, because the capture is done by an activity inside this app.
     * Only storage is checked.
     */
    private void startSignatureCapture(int fieldId) {
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }
        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getSignaturePath(context);
        File outputFile = new File(mediaPath);
        File capturePath = new File(outputFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }
        Intent captureIntent = new Intent(context, SignatureCaptureActivity.class);

        Uri intentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", outputFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intentUri = Uri.fromFile(outputFile);
        }

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, intentUri);

        startActivityForResult(captureIntent, fieldId);
    }

    private void startVideoCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context)) && !AppUtils.isPermissionCheckSkipped()) {
            requestPermissions(EffortProvider.CAMERA_PERMISSIONS, 27);
            return;
        }
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getVideoPath(context);
        Log.d("FormFragment", "Capturing video as: " + mediaPath);
        File videoFile = new File(mediaPath);
        File capturePath = new File(videoFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }

        // Unlike image capture, the output location is passed as a plain path string.
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFile.getAbsolutePath());
        startActivityForResult(captureIntent, fieldId);
    }

    /**
     * Needs audio permission, requested with code 22. The path goes as a plain "audioPath" extra
     * to an activity inside this app, so no URI grant is involved.
     */
    private void startAudioCapture(int fieldId) {
        if (!(AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context)) && !AppUtils.isPermissionCheckSkipped()) {
            requestPermissions(EffortProvider.AUDIO_PERMISSIONS, 22);
            return;
        }
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.getAudioPath(context);
        File audioFile = new File(mediaPath);
        File capturePath = new File(audioFile.getParent());
        if (!capturePath.exists()) {
            capturePath.mkdirs();
        }
        Intent captureIntent = new Intent(context, AudioCaptureActivity.class);
        captureIntent.putExtra("audioPath", mediaPath);
        startActivityForResult(captureIntent, fieldId);
    }

    /**
     * Walks every field in every section group. The pending-sync view switches to a message only
     * while it is still visible, so the first dependency found that is pending sync sets the
     * message and later ones leave it alone.
     */
    private void updatePendingWorkMessages(SectionField parentFormField) {
        for (Integer groupId : parentFormField.getInstances().keySet()) {
            List<SectionField> fields = (List<SectionField>) parentFormField.getInstances().get(groupId);
            for (int k = 0; k < fields.size(); k++) {
                FormField field = fields.get(k);
                if (field.getType().intValue() == 7) {
                    if (field.getValue() != null) {
                        // A type 7 value is a customer id. The pending check uses the form that
                        // belongs to that customer, not the id itself.
                        Long formRecordId = Long.parseLong(field.getValue());
                        Long formId = apiStore.getFormRecordId(formRecordId);
                        pendingSyncTextView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                        pendingWorkSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

                        if (formRecordId != null) {
                            if (recordStore.isPendingSync(formId)) {
                                if (this.pendingWorkSyncView.getVisibility() == View.VISIBLE) {
                                    pendingWorkSyncView.setVisibility(View.GONE);
                                    pendingSyncTextView.setVisibility(View.VISIBLE);
                                    pendingSyncTextView.setText("");
                                    pendingSyncTextView.setText(". Form cannot be synced as form belonged to customer is not yet synced ");
                                }
                            }
                        }
                    }
                }
                else if (field.getType().intValue() == 25) {
                    if (field.getValue() != null) {
                        // A type 25 value is used directly as the id of the dependent form.
                        Long formId = Long.parseLong(field.getValue());
                        pendingSyncTextView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                        pendingWorkSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

                        if (formId != null) {
                            if (recordStore.isPendingSync(formId)) {
                                if (this.pendingWorkSyncView.getVisibility() == View.VISIBLE) {
                                    pendingWorkSyncView.setVisibility(View.GONE);
                                    pendingSyncTextView.setVisibility(View.VISIBLE);
                                    pendingSyncTextView.setText("");
                                    pendingSyncTextView.setText(". Dependant form has not yet synced");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only top-level fields, not fields inside section instances. Fields with a null id
     * are skipped, and null is returned when nothing matches.
     */
    final FormField findFieldById(long fieldId) {
        for (FormField field : currentFields) {
            if (field.getId() != null) {
                if (field.getId().longValue() == fieldId) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Returns the saved form id, or -1 when validation fails or the record no longer exists.
     */
    private long saveForm(DbSession dbSession, boolean fromSaveAction, boolean skipValidation) {
        collectValues();

        // The first invalid field stops the save and returns -1 with nothing written.
        // collectValues runs first so validation sees what is on screen.
        if (!skipValidation) {
            for (FormField field : currentFields) {
                if (validateField(field, true, true) == EffortApplication.ValidationResult.Invalid) {
                    return -1;
                }
            }
        }

        // A formId of 0 means a new record. A non-zero id whose record is missing locally shows a
        // toast and returns -1 before anything is written.
        FormRecord2 form = formId != 0 ? recordStore.getForm(formId) : new FormRecord2();
        if (form == null) {
            Toast.makeText(context, formLabel + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            return -1;
        }
        form.setFormSpecId(entityId);
        // The saved, synced and sync-failed flags are cleared before the field values are
        // rewritten. fieldsSaved becomes true again only after every value is stored.
        form.setFieldsSaved(false);
        form.setSynced(false);
        form.setSyncFailed(false);

        if (form != null) {
            // When useCreatedTime is true, the created time is kept as the modification time. When
            // it is null or false, the current time is used.
            if (form.getUseCreatedTime() != null) {
                if (form.getUseCreatedTime()) {
                    form.setLocalModificationTime(form.getCreatedTime());
                } else {
                    form.setLocalModificationTime(new Date());
                }
            } else {
                form.setLocalModificationTime(new Date());
            }
        } else {
            form.setLocalModificationTime(new Date());
        }

        recordStore.saveForm(form, false, null);
        // A new form gets its id from the store here. It has to be read before the loop, because
        // every field value, attachment and answer below is tagged with it.
        formId = form.getLocalId();

        // Database logging is switched on only around the delete, and only when
        // enableLogsForCustomerForm is set.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(dbSession, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete fields from formFragment", String.valueOf(formId));
        // Every stored value of this form is deleted here and only visible fields are written back
        // below, so a field hidden at save time loses its previously stored value and attachment.
        formFieldRepo.deleteFieldValues(dbSession, formId, "form fields before deletion on form save in formfragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(dbSession, "dbLoggingEnabled", "false", false);
        }
        for (FormField field : currentFields) {

            // Section fields: save the fields of the current section instance
            if (field.getSectionHeader().intValue() == 1) {
                // Only the currently shown instance of a section is saved. Other instances are not
                // written back after the delete above.
                List<FormField> fields = (List<FormField>) (List) field.getSectionFields().get(field.getSectionId());
                for (FormField formField : fields) {
                    FieldValue2 fieldValue = new FieldValue2();
                    fieldValue.setFieldId(formField.getId());
                    fieldValue.setFieldSpecId(formField.getFieldSpecId());
                    fieldValue.setFormId(formId);
                    fieldValue.setValue(formField.getValue());
                    fieldValue.setDisplayValue(formField.getDisplayValue());
                    fieldValue.setInstanceId(formField.getInstanceIndex());

                    // A type 7 value is a customer id. The customer is flagged on every save, and
                    // a non-numeric value throws NumberFormatException.
                    if (formField.getType().intValue() == 7) {
                        if (!TextUtils.isEmpty(formField.getValue())) {
                            final Long aLong = Long.parseLong(formField.getValue());
                            apiStore.setRecentlyUsed(dbSession, aLong, true);
                        }
                    }

                    // Fields of types 12, 13, 22, 27 and 33 carry an attachment. It is kept only
                    // if the field is visible and has a local path or a media id. Otherwise any
                    // stored attachment for the field is deleted.
                    if (formField.getType().intValue() == 12
                            || formField.getType().intValue() == 13
                            || formField.getType().intValue() == 22
                            || formField.getType().intValue() == 27
                            || formField.getType().intValue() == 33) {
                        FieldValue attachment = formField.getAttachment();
                        if (attachment != null && (!TextUtils.isEmpty(attachment.getLocalPath()) || attachment.getMediaId() != null) && formField.isVisible()) {
                            formField.getAttachment().setFormId(formId);
                            attachmentStore3.saveAttachment(dbSession, formField.getAttachment());
                        } else {
                            attachmentStore3.deleteAttachment(dbSession, formField.getId(), formField.getFormSpecId(), false);
                        }
                    }
                    if (formField.isVisible()) {
                        if (formField.getType().intValue() == 35) {
                            FieldAnswer fieldAnswer = new FieldAnswer();
                            FieldAnswerStore fieldAnswerStore = FieldAnswerStore.getInstance(appContext);
                            if (recordStore.getLatestFormId(formField.getFormSpecId()) != null) {
                                fieldAnswer.setFormId(recordStore.getLatestFormId(formField.getFormSpecId()));
                            }
                            // Reusing an existing local id makes the save update the answer
                            // instead of adding a second one for the same field.
                            if (fieldAnswerStore.findLocalId(formField.getFormSpecId(), formField.getId()) != null) {
                                fieldAnswer.setLocalId(fieldAnswerStore.findLocalId(formField.getFormSpecId(), formField.getId()));
                            }
                            fieldAnswer.setFieldId(formField.getId());
                            fieldAnswer.setFieldSpecId(formField.getFieldSpecId());
                            fieldAnswer.setFormSpecId(formField.getFormSpecId());
                            fieldAnswer.setValue(formField.getDisplayValue());
                            fieldAnswerStore.save(dbSession, fieldAnswer);
                        }
                        formFieldRepo.saveFieldValue(dbSession, fieldValue);

                    }
                }
            } else {
                FieldValue2 fieldValue = new FieldValue2();
                fieldValue.setFieldId(field.getId());
                fieldValue.setFieldSpecId(field.getFieldSpecId());
                fieldValue.setFormId(formId);
                fieldValue.setValue(field.getValue());
                fieldValue.setDisplayValue(field.getDisplayValue());

                if (field.getType().intValue() == 7) {
                    if (!TextUtils.isEmpty(field.getValue())) {
                        final Long aLong = Long.parseLong(field.getValue());
                        apiStore.setRecentlyUsed(dbSession, aLong, true);
                    }
                }
                if (field.getType().intValue() == 12
                        || field.getType().intValue() == 22
                        || field.getType().intValue() == 27
                        || field.getType().intValue() == 13
                        || field.getType().intValue() == 33) {

                    FieldValue attachment = field.getAttachment();
                    if (attachment != null && (!TextUtils.isEmpty(attachment.getLocalPath()) || attachment.getMediaId() != null) && field.isVisible()) {
                        field.getAttachment().setFormId(formId);
                        attachmentStore3.saveAttachment(dbSession, field.getAttachment());
                    } else {
                        attachmentStore3.deleteAttachment(dbSession, field.getId(), field.getFormSpecId(), false);
                    }
                }
                if (field.isVisible()) {
                    if (field.getType().intValue() == 35) {
                        FieldAnswer fieldAnswer = new FieldAnswer();
                        FieldAnswerStore fieldAnswerStore = FieldAnswerStore.getInstance(appContext);
                        if (recordStore.getLatestFormId(field.getFormSpecId()) != null) {
                            fieldAnswer.setFormId(recordStore.getLatestFormId(field.getFormSpecId()));
                        }
                        if (fieldAnswerStore.findLocalId(field.getFormSpecId(), field.getId()) != null) {
                            fieldAnswer.setLocalId(fieldAnswerStore.findLocalId(field.getFormSpecId(), field.getId()));
                        }
                        fieldAnswer.setFieldId(field.getId());
                        fieldAnswer.setFieldSpecId(field.getFieldSpecId());
                        fieldAnswer.setFormSpecId(field.getFormSpecId());
                        fieldAnswer.setValue(field.getDisplayValue());
                        fieldAnswerStore.save(dbSession, fieldAnswer);
                    }
                    formFieldRepo.saveFieldValue(dbSession, fieldValue);
                }
            }
        }
        form.setFieldsSaved(true);
        form.setFieldValues(formFieldRepo.getFieldValues(formId));
        form.setFromSaveAction(fromSaveAction);
        recordStore.saveForm(dbSession, form, false, null);

        // The second update stamps the current time, so after a save the stored modification time
        // is the save time even when useCreatedTime applied above.
        form.setLocalModificationTime(new Date());

        recordStore.saveForm(form, false, null);
        prepareNewForm(form);

        return formId;
    }

    private long saveFormForCurrentUser(boolean fromSaveAction, boolean skipValidation) {
        AppComponents appComponents = AppComponents.getInstance(appContext);
        // Saves through the application-wide database session.
        DbSession dbSession = appComponents.writeSession();
        return saveForm(dbSession, fromSaveAction, skipValidation);
    }

    /**
     * Section fields are searched only in their current instance. The first match wins, and the
     * comparison is null-safe, so a null key matches a field whose key is null.
     */
    private FormField findFieldByKey(String key) {
        for (FormField field2 : currentFields) {
            if (field2.getSectionHeader().intValue() == 1) {
                List<FormField> fields = (List<FormField>) (List) field2.getSectionFields().get(field2.getSectionId());
                for (FormField formField : fields) {
                    if (TextUtils.equals(key, formField.getUniqueId())) {
                        return formField;
                    }
                }
            } else {
                if (TextUtils.equals(key, field2.getUniqueId())) {
                    return field2;
                }
            }
        }
        return null;
    }

    private void showDownloadScannerDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The dialog cannot be dismissed by back or an outside tap. The user must choose Download
        // Now or Cancel.
        builder.setMessage(message)
                .setCancelable(false).setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store's search for the scanner app's package.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                startActivity(marketIntent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private LinearLayout.LayoutParams createViewLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Set the margins
        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        return layoutParams;
    }

    /**
     * Starts the barcode scanner app, or asks the user to install it
     * if no app can handle the scan intent.
     */
    private void startBarcodeScan() {
        // setPackage limits the intent to that one app, so resolveActivity returns non-null only
        // when it is installed.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(intent, 0) != null) {
            // Request code 6 ties the scan result back to this request.
            startActivityForResult(intent, 6);
        } else {
            showDownloadScannerDialog("Need to Install Barcode Scanner", "To use the barcode scanner on "
                    + context.getResources().getString(R.string.app_name) + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
        }
    }

    private LinearLayout.LayoutParams createViewLayoutParamsTopMargin() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        // The bottom margin uses the top dimension, so top and bottom spacing are equal.
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);

        return layoutParams;
    }

    private LinearLayout.LayoutParams createLayoutParamsWeighted() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0F
        );

        // Set the margins
        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);

        return layoutParams;
    }

    /**
     * Returns null for a null field, and for a type 14 field with an empty value.
     */
    private String getFieldDisplayValue(FormField field) {
        if (field == null) {
            return null;
        }
        String value;
        // A type 14 value is a numeric id. Its display name is preferred, then its name, then the
        // raw id text.
        if (field.getType().equals(14)) {
            if (TextUtils.isEmpty(field.getValue())) {
                return null;
            }
            value = categoryStore.getCustomEntityName(Long.parseLong(field.getValue()));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            value = categoryStore.getCustomEntityName(Long.parseLong(field.getValue()));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            return field.getValue();
        } else {
            return field.getDisplayValue();
        }
    }

    private void setRadioGroupListener(RadioGroup radioGroup, final FormField formField) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every selection change re-collects all field values, not just this group's.
                collectValues();
            }
        });
    }

    /**
     * Builds the summary from the configured summary fields, using each key as the label. Empty
     * values are skipped, and all whitespace is removed, not just trimmed. For example, Shop =
     * "Blue Door" and City = "Pune" give "Shop-BlueDoor-City-Pune".
     */
    private String buildFormSummary() {
        final StringBuilder summaryBuilder = new StringBuilder();
        int counter = 0;
        ArrayList<FieldSpec> formFields = dataStore.getSummaryFields(formTemplateId);
        for (int i = 0; i < formFields.size(); i++) {
            FieldSpec formField = formFields.get(i);
            final String fieldLabel = formField.getUniqueId();
            final String fieldValue = getFieldDisplayValue(fieldsByKey.get(formField.getUniqueId()));
            if (!TextUtils.isEmpty(fieldValue)) {
                String fieldValue2 = fieldValue.replaceAll("\\s", "");

                if (!TextUtils.isEmpty(fieldValue2)) {
                    // The separator goes only between entries, so there is none at the start or
                    // end.
                    if (counter > 0) {
                        summaryBuilder.append("-");
                    }
                    summaryBuilder.append(fieldLabel).append("-").append(fieldValue2);
                    counter++;
                }
            }
        }
        return summaryBuilder.toString();
    }

    /**
     * Finds the first attachment whose identifier matches the linked key, ignoring case. Its value
     * is read from the job's field values and, if no field spec matches, from the entity's values
     * instead.
     */
    private void loadLinkedFieldValue(final FormField linkedField) {
        FieldMapping attachment = null;
        for (FieldMapping item : attachments) {
            String linkAttachment = linkedField.getLinkedKey();
            if (linkAttachment != null) {
                if (linkAttachment.equalsIgnoreCase(item.getIdentifier())) {
                    attachment = item;
                    break;
                }
            }
        }
        if (attachment == null) {
            return;
        }

        Long jobActionId = dataStore.getFieldSpecId(lastSavedAt, attachment.getFieldKey());
        if (jobActionId != null) {
            // A fileId of 0 means there is no record to read from, so nothing is applied.
            if (fileId != 0L && jobActionId != null) {
                final FieldValue2 jobValue = formFieldRepo.getFieldValue(fileId, jobActionId);
                if (jobValue != null) {
                    applyLinkedValue(linkedField, jobValue, null);
                }
            }
        } else {
            Long entityId = fieldSpecStore.findEntitySpecId(attachment.getFieldKey());
            if (fileId != 0L && entityId != null) {
                final EntityValue contactValue = formSectionValuesDb.getEntityValue(fileId, entityId);
                if (contactValue != null) {
                    applyLinkedValue(linkedField, null, contactValue);
                }
            }
        }
    }

    /**
     * Same lookup as for attachments, but the value comes from the parent form, using the parent
     * form's spec to resolve the field.
     */
    private void loadLinkedFormValue(final FormField linkedField) {
        FieldMapping downloadReceiver = null;
        for (FieldMapping item : formSections) {
            String linkAttachment = linkedField.getLinkedKey();
            if (linkAttachment != null) {
                if (linkAttachment.equalsIgnoreCase(item.getIdentifier())) {
                    downloadReceiver = item;
                    break;
                }
            }
        }
        if (downloadReceiver == null) {
            return;
        }

        Long formRecordId = dataStore.getFieldSpecId(recordStore.getFormSpecId(parentId), downloadReceiver.getFieldKey());
        if (formRecordId != null) {
            if (parentId != 0L && formRecordId != null) {
                final FieldValue2 jobValue = formFieldRepo.getFieldValue(parentId, formRecordId);
                if (jobValue != null) {
                    applyLinkedValue(linkedField, jobValue, null);
                }
            }
        }
    }

    // Copies a linked value, taken either from a field value or from an entity value, into the given field.
    private void applyLinkedValue(FormField formField, FieldValue2 data, EntityValue entityContext) {
        // Data takes precedence: entityContext is consulted only when data is null, and with both
        // null nothing changes. Source and target specs are first looked up in dataStore.
        if (data != null) {
            FieldSpec chieldSpec = dataStore.getFieldSpec(data.getFieldSpecId());
            FieldSpec parentSpec = dataStore.getFieldSpec(formField.getFieldSpecId());
            if (parentSpec != null) {
                // Type 5 on both sides stores an entity id. The source id, which must be a numeric
                // string or Long.parseLong throws, is turned into a name. That name is matched
                // case-insensitively against the names under the target's typeExtra, and the
                // target gets the id found there. There is no break, so if several names match
                // ignoring case, the last one wins. With no match, the field is unchanged.
                if (chieldSpec.getType().intValue() == 5 && parentSpec.getType().intValue() == 5) {
                    if (!TextUtils.isEmpty(data.getValue())) {
                        String entityName = EntitiesDb.getInstance(appContext).getEntityName(Long.parseLong(data.getValue()));
                        List<String> entityValues = EntitiesDb.getInstance(appContext).getEntityNames(parentSpec.getTypeExtra());
                        if (entityName != null && entityValues != null && entityValues.size() > 0) {
                            for (String entity : entityValues) {
                                if (entityName.equalsIgnoreCase(entity)) {
                                    Long id = EntitiesDb.getInstance(appContext).getEntityId(parentSpec.getTypeExtra(), entity);
                                    // A null id clears the value; otherwise the id is stored as
                                    // its decimal string, e.g. 42 becomes "42".
                                    formField.setValue(id == null ? null : "" + id);
                                }
                            }
                        }
                    }
                } else if (chieldSpec.getType().intValue() == 17 && parentSpec.getType().intValue() == 17) {
                    // Type 17 values are copied only between fields sharing the same list spec id;
                    // otherwise the target keeps its value.
                    if (chieldSpec.getListSpecId().equals(parentSpec.getListSpecId())) {
                        formField.setDisplayValue(data.getDisplayValue());
                        formField.setValue(data.getValue());
                    }
                } else if (parentSpec.getType() == chieldSpec.getType()
                        && parentSpec.getType().intValue() != 22
                        && parentSpec.getType().intValue() != 12
                        && parentSpec.getType().intValue() != 27
                        && parentSpec.getType().intValue() != 13
                        && parentSpec.getType().intValue() != 33) {
                    // Copy the record
                    formField.setValue(data.getValue());
                    formField.setDisplayValue(data.getDisplayValue());
                } else if (parentSpec.getType().intValue() != 2
                        && parentSpec.getType().intValue() != 16) {
                    // Reached when types differ, or are equal attachment kinds, and the target is
                    // neither 2 nor 16. A target of type 9 accepts only a type 2 source.
                    if (parentSpec.getType().intValue() == 9) {
                        if (chieldSpec.getType().intValue() == 2) {
                            formField.setValue(data.getValue());
                            formField.setDisplayValue(data.getDisplayValue());
                        }
                    } else if (parentSpec.getType().intValue() == 1) {
                        // A type 19 source is parsed as date-time and reformatted with the app
                        // date format. Any other source goes through formatValue, and only the
                        // value is set, not the display value.
                        if (data.getValue() != null && chieldSpec.getType().intValue() == 19) {
                            formField.setValue(AppUtils.getDateFormat(context)
                                    .format(DateUtils2.parseDateTime(data.getValue())));
                            formField.setDisplayValue(data.getDisplayValue());
                        } else {
                            // Temporary field so formatValue sees the source's type and typeExtra
                            // rather than the target's.
                            FormField inputField = new FormField();
                            inputField.setValue(data.getValue());
                            inputField.setDisplayValue(data.getDisplayValue());
                            inputField.setType(chieldSpec.getType());
                            inputField.setTypeExtra(chieldSpec.getTypeExtra());
                            formField.setValue(formatValue(inputField));
                        }
                    } else if ((parentSpec.getType().intValue() == 22
                            || parentSpec.getType().intValue() == 12
                            || parentSpec.getType().intValue() == 27
                            || parentSpec.getType().intValue() == 13
                            || parentSpec.getType().intValue() == 33)
                            && (chieldSpec.getType().intValue() == 22
                            || chieldSpec.getType().intValue() == 12
                            || chieldSpec.getType().intValue() == 27
                            || chieldSpec.getType().intValue() == 13
                            || chieldSpec.getType().intValue() == 33)) {
                        // When both sides are attachment kinds (22, 12, 27, 13 or 33), the field
                        // value is left alone. Instead the source's stored media record, looked up
                        // by form id and field name, is copied into a new record tied to the
                        // target's spec id, instance id and field name, then saved. Both records
                        // then point at the same media id, local id and path. Nothing is saved
                        // when the source has no stored record.
                        FieldValue fileRecord = new FieldValue();
                        FieldValue dataRecord = attachmentStore3.getAttachment(data.getFieldSpecId(), data.getFormId());
                        if (dataRecord != null) {
                            fileRecord.setMediaId(dataRecord.getMediaId());
                            fileRecord.setLocalMediaId(dataRecord.getLocalMediaId());
                            fileRecord.setFieldSpecId(formField.getFieldSpecId());
                            fileRecord.setInstanceId(formField.getInstanceIndex());
                            fileRecord.setMimeType(dataRecord.getMimeType());
                            fileRecord.setLocalPath(dataRecord.getLocalPath());
                            fileRecord.setFileName(dataRecord.getFileName());
                            fileRecord.setFieldName(formField.getUniqueId());
                            fileRecord.setFileSize(dataRecord.getFileSize());
                            fileRecord.setCreatedTime(dataRecord.getCreatedTime());
                            fileRecord.setSyncStatus(dataRecord.getSyncStatus());
                            fileRecord.setLocalPath(dataRecord.getLocalPath());
                            fileRecord.setCaption(dataRecord.getCaption());
                            attachmentStore3.saveAttachment(fileRecord);
                        }
                    }
                } else if (chieldSpec.getType().intValue() == 2
                        || chieldSpec.getType().intValue() == 16) {
                    // A target of type 2 or 16 takes a value only from a source of type 2 or 16;
                    // any other source leaves it unchanged.
                    formField.setValue(data.getValue());
                    formField.setDisplayValue(data.getDisplayValue());
                }
            } else {
                // Fallback for targets whose spec is not in dataStore: both target spec and names
                // come from fieldSpecStore and choiceLookup, while the source name still comes from
                // fieldOptionsDb. There is no type 17 case here, so two type 17 fields with equal
                // types take the plain-copy branch regardless of list spec. If fieldSpecStore has no
                // spec either, the field is left unchanged.
                FieldSpec parentSpec2 = fieldSpecStore.getFieldSpec(formField.getFieldSpecId());
                if (parentSpec2 != null) {
                    if (chieldSpec.getType().intValue() == 5 && parentSpec2.getType().intValue() == 5) {
                        if (!TextUtils.isEmpty(data.getValue())) {
                            String entityName = EntitiesDb.getInstance(appContext).getEntityName(Long.parseLong(data.getValue()));
                            List<String> entityValues = EntitiesDb.getInstance(appContext).getEntityNames(parentSpec2.getTypeExtra());
                            if (entityName != null && entityValues != null && entityValues.size() > 0) {
                                for (String entity : entityValues) {
                                    if (entityName.equalsIgnoreCase(entity)) {
                                        Long id = EntitiesDb.getInstance(appContext).getEntityId(parentSpec2.getTypeExtra(), entity);
                                        formField.setValue(id == null ? null : "" + id);
                                    }
                                }
                            }
                        }
                    } else if (parentSpec2.getType() == chieldSpec.getType()
                            && parentSpec2.getType().intValue() != 22
                            && parentSpec2.getType().intValue() != 12
                            && parentSpec2.getType().intValue() != 27
                            && parentSpec2.getType().intValue() != 13
                            && parentSpec2.getType().intValue() != 33) {
                        // Copy the record
                        formField.setValue(data.getValue());
                        formField.setDisplayValue(data.getDisplayValue());
                    } else if (parentSpec2.getType().intValue() != 2
                            && parentSpec2.getType().intValue() != 16) {
                        if (parentSpec2.getType().intValue() == 9) {
                            if (chieldSpec.getType().intValue() == 2) {
                                formField.setValue(data.getValue());
                                formField.setDisplayValue(data.getDisplayValue());
                            }
                        } else if (parentSpec2.getType().intValue() == 1) {
                            if (data.getValue() != null && chieldSpec.getType().intValue() == 19) {
                                formField.setValue(AppUtils.getDateFormat(context)
                                        .format(DateUtils2.parseDateTime(data.getValue())));
                                formField.setDisplayValue(data.getDisplayValue());
                            } else {
                                FormField inputField = new FormField();
                                inputField.setValue(data.getValue());
                                inputField.setDisplayValue(data.getDisplayValue());
                                inputField.setType(chieldSpec.getType());
                                inputField.setTypeExtra(chieldSpec.getTypeExtra());
                                formField.setValue(formatValue(inputField));
                            }
                        } else if ((parentSpec2.getType().intValue() == 22
                                || parentSpec2.getType().intValue() == 12
                                || parentSpec2.getType().intValue() == 27
                                || parentSpec2.getType().intValue() == 13
                                || parentSpec2.getType().intValue() == 33)
                                && (chieldSpec.getType().intValue() == 22
                                || chieldSpec.getType().intValue() == 12
                                || chieldSpec.getType().intValue() == 27
                                || chieldSpec.getType().intValue() == 13
                                || chieldSpec.getType().intValue() == 33)) {
                            // The copied record also carries the target's section instance id
                            // (none for a top-level field), and it is saved through fileStore
                            // rather than attachmentStore3.
                            FormField attachedField = formField;
                            FieldValue inputField = new FieldValue();
                            FieldValue dataRecord = attachmentStore3.getAttachment(data.getFieldSpecId(), data.getFormId());
                            if (dataRecord != null) {
                                inputField.setMediaId(dataRecord.getMediaId());
                                inputField.setLocalMediaId(dataRecord.getLocalMediaId());
                                inputField.setFieldSpecId(attachedField.getFieldSpecId());
                                inputField.setInstanceId(attachedField.getInstanceIndex());
                                inputField.setMimeType(dataRecord.getMimeType());
                                inputField.setLocalPath(dataRecord.getLocalPath());
                                inputField.setFileName(dataRecord.getFileName());
                                inputField.setFieldName(attachedField.getUniqueId());
                                inputField.setFileSize(dataRecord.getFileSize());
                                inputField.setCreatedTime(dataRecord.getCreatedTime());
                                inputField.setSyncStatus(dataRecord.getSyncStatus());
                                inputField.setLocalPath(dataRecord.getLocalPath());
                                inputField.setCaption(dataRecord.getCaption());
                                inputField.setInstanceId(attachedField.getInstanceIndex());
                                fileStore.saveAttachment(inputField);
                            }
                        }
                    } else if (chieldSpec.getType().intValue() == 2
                            || chieldSpec.getType().intValue() == 16) {
                        formField.setValue(data.getValue());
                        formField.setDisplayValue(data.getDisplayValue());
                    }
                }
            }
        } else if (entityContext != null) {
            // Entity path, used only when data is null. Here the non-equal checks test the source
            // type (chieldSpec), not the target type as in the data path. A source of type 1 is
            // formatted with the target's type and typeExtra.
            FieldSpec chieldSpec = fieldSpecStore.getFieldSpec(entityContext.getFieldSpecId());
            FieldSpec parentSpec = fieldSpecStore.getFieldSpec(formField.getFieldSpecId());
            if (parentSpec.getType() == chieldSpec.getType()
                    && chieldSpec.getType().intValue() != 22
                    && chieldSpec.getType().intValue() != 12
                    && chieldSpec.getType().intValue() != 27
                    && chieldSpec.getType().intValue() != 13
                    && chieldSpec.getType().intValue() != 33) {
                // Copy the record
                formField.setValue(entityContext.getValue());
                formField.setDisplayValue(entityContext.getDisplayValue());
            } else if (chieldSpec.getType().intValue() != 2
                    && chieldSpec.getType().intValue() != 16) {
                if (chieldSpec.getType().intValue() == 1) {
                    FormField inputField = new FormField();
                    inputField.setValue(entityContext.getValue());
                    inputField.setDisplayValue(entityContext.getDisplayValue());
                    inputField.setType(parentSpec.getType());
                    inputField.setTypeExtra(parentSpec.getTypeExtra());
                    formField.setValue(formatValue(inputField));
                } else if ((chieldSpec.getType().intValue() == 22
                        || chieldSpec.getType().intValue() == 12
                        || chieldSpec.getType().intValue() == 27
                        || chieldSpec.getType().intValue() == 13
                        || chieldSpec.getType().intValue() == 33)
                        && (parentSpec.getType().intValue() == 22
                        || parentSpec.getType().intValue() == 12
                        || parentSpec.getType().intValue() == 27
                        || parentSpec.getType().intValue() == 13
                        || parentSpec.getType().intValue() == 33)) {
                    FormField attachedField = formField;
                    FieldValue inputField = new FieldValue();
                    FieldValue dataRecord = attachmentStore3.getAttachment(entityContext.getFormId(),
                            entityContext.getName());
                    if (dataRecord != null) {
                        inputField.setMediaId(dataRecord.getMediaId());
                        inputField.setLocalMediaId(dataRecord.getLocalMediaId());
                        inputField.setFieldSpecId(attachedField.getFieldSpecId());
                        inputField.setInstanceId(attachedField.getInstanceIndex());
                        inputField.setMimeType(dataRecord.getMimeType());
                        inputField.setLocalPath(dataRecord.getLocalPath());
                        inputField.setFileName(dataRecord.getFileName());
                        inputField.setFieldName(attachedField.getUniqueId());
                        inputField.setFileSize(dataRecord.getFileSize());
                        inputField.setCreatedTime(dataRecord.getCreatedTime());
                        inputField.setSyncStatus(dataRecord.getSyncStatus());
                        inputField.setLocalPath(dataRecord.getLocalPath());
                        inputField.setCaption(dataRecord.getCaption());
                        inputField.setInstanceId(attachedField.getInstanceIndex());
                        fileStore.saveAttachment(inputField);
                    }
                }
            } else if (parentSpec.getType().intValue() == 2
                    || parentSpec.getType().intValue() == 16) {
                formField.setValue(entityContext.getValue());
                formField.setDisplayValue(entityContext.getDisplayValue());
            }
        }
    }

    /**
     * True for every type code outside this list. The list differs from the attachment set in
     * applyLinkedValue: it adds 6, 5, 25 and 30 and omits 33.
     */
    private boolean isInputType(FormField field) {
        return field.getType().intValue() != 13
                && field.getType().intValue() != 12
                && field.getType().intValue() != 22
                && field.getType().intValue() != 27
                && field.getType().intValue() != 6
                && field.getType().intValue() != 5
                && field.getType().intValue() != 25
                && field.getType().intValue() != 30;
    }

    /**
     * With null content the dialog still opens, with an empty web view.
     */
    private void showRichTextDialog(String title, String content) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rich_text_content_dialog);
        WebView webView = dialog.findViewById(R.id.rtf_web_view);
        TextView textview = dialog.findViewById(R.id.content_title);
        textview.setText(title);
        // Touching outside does not dismiss; the close button dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);
        if (content != null) {
            // Detects at least one opening tag, with optional attributes, such as <p> or <a
            // href='x'>. Closing tags alone, or <br/>, do not match. Matching content loads as
            // HTML unchanged. Otherwise newlines become <br/> so plain text keeps its line breaks,
            // e.g. "a\nb" becomes "a<br/>b".
            Pattern pat = Pattern.compile("\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>");
            Matcher m = pat.matcher(content);
            if (m.find()) {
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            } else {
                content = content.replaceAll("\n", "<br/>");
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
        }
        Button close = dialog.findViewById(R.id.rich_text_content_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only in offline mode, for a field bound to one of the customer columns below. It is
     * always false online or for a null field.
     */
    private boolean isProtectedItem(FormField formField) {
        if (offlineMode && formField != null) {
            // In offline mode, fields bound to these columns are treated as protected.
            return AppUtils.areEqual(EffortProvider.CustomerColumns.NAME, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.CUSTOMER_TYPE, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.ADDRESS, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.PHONE, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.TERRITORY, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.LATITUDE, formField.getContentName())
                    || AppUtils.areEqual(EffortProvider.CustomerColumns.LONGITUDE, formField.getContentName());
        }
        return false;
    }

    /**
     * Accept dismisses first, then starts capture with 13 when target matches captureAction, or
     * otherwise picks an image with 4. Decline and the back key only dismiss.
     */
    private void showMessageDialog(String message, Integer target) {
        String termsContent = StringEscapeUtils.unescapeHtml4(message);
        String htmlFormattedString = "<html><body>" + termsContent + "</body></html>";

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        Button accept = dialog.findViewById(R.id.buttonAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (target == captureAction) {
                    startSignatureCapture(13);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        Button cancel = dialog.findViewById(R.id.buttonDecline);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        WebView webView = dialog.findViewById(R.id.wb_webview);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript is enabled unless AppUtils reports it blocked.
        webView.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptBlocked());
        webView.getSettings().setUserAgentString("AndroidWebView");
        // Passing true clears disk-cached files too, not just memory.
        webView.clearCache(true);
        webView.loadData(htmlFormattedString, "text/html", "UTF-8");
        dialog.show();
    }

    void addFormButton(final FormField field, final LinearLayout layout) {

        Button formButton = new Button(context);
        // setAllCaps is only available from API 14, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            formButton.setAllCaps(true);
        }
        // Resource id 0 removes the button's default background.
        formButton.setBackgroundResource(0);
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded on every click, even when the linked spec lookup below fails.
                selectedItem = field;
                Long definitionId = definitionStore.getFormSpecId(field.getTypeExtra());
                // A linked unique id that no longer resolves to a spec stops here with a toast.
                if (definitionId == null) {
                    Toast.makeText(context, "The given form spec is withdrawn.", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean isUnique = inventoryStore.isUniqueInstance(definitionStore.getUniqueId(definitionId));
                boolean isFill = inventoryStore.isFillRequired(definitionStore.getUniqueId(definitionId));
                boolean isUnqfilling = formValidator.isProjectFillRequired(definitionStore.getUniqueId(definitionId));

                // The flags are tested in order unique, fill, project; the first true flag
                // decides. When none is set, the picker opens directly.
                if (isUnique || isUnqfilling || isFill) {
                    // A unique spec with an existing dependent instance for this employee opens
                    // only while no instance is open; otherwise the restriction message is shown.
                    if (isUnique && formRepository.hasFormInstance(inventoryStore.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        if (!inventoryStore.hasOpenInstance(definitionStore.getUniqueId(definitionId))) {
                            openFormPicker(field, definitionId);
                        } else {
                            // Restriction messages are trimmed; a fixed default text is shown when
                            // none is stored.
                            String message = inventoryStore.getRestrictionMessage(
                                    inventoryStore.getDependentSpecId(definitionStore.getUniqueId(definitionId)));
                            if (message != null) {
                                Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (isUnique && !formRepository.hasFormInstance(inventoryStore.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);

                    } else if (isFill && formRepository.hasFormInstance(inventoryStore.getDependentSpecId(
                            inventoryStore.getSourceSpecId(definitionStore.getUniqueId(definitionId))),
                            settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);
                    } else if (isFill && !formRepository.hasFormInstance(inventoryStore.getDependentSpecId(
                            inventoryStore.getSourceSpecId(definitionStore.getUniqueId(definitionId))),
                            settings.getEmployeeId())) {
                        String message = inventoryStore.getRestrictionMessage(
                                inventoryStore.getParentSpecId(definitionStore.getUniqueId(definitionId)));
                        if (message != null) {
                            Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    } else if (isUnqfilling && formRepository.hasFormInstance(formValidator.getProjectDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);
                    } else if (isUnqfilling && !formRepository.hasFormInstance(formValidator.getProjectDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        String message = inventoryStore.getRestrictionMessage(
                                formValidator.getProjectDependentSpecId(definitionStore.getUniqueId(definitionId)));
                        if (message != null) {
                            Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    openFormPicker(field, definitionId);
                }
            }
        });

        layout.addView(formButton, rowLayoutParams);
        // The field keeps a reference to its button.
        field.setView(formButton);
        AppUtils.styleFieldView(layout, formButton, appContext);
    }

    /**
     * The first attachment whose name equals the field name, ignoring case, supplies the label,
     * and the method returns true. A null name or null list returns false with the label
     * unchanged.
     */
    boolean applyMatchingSpec(FormField formField) {
        String name = formField.getUniqueId();
        if (attachments != null) {
            for (FieldMapping attachment : attachments) {
                if (name != null && name.equalsIgnoreCase(attachment.getName())) {
                    //Got a spec which matches, let's inherit the label of field spec
                    formField.setLabel(attachment.getLabel());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one section's view tree and adds it to container, or to R.id.formLinearLayout when
     * container is null. section.getChildMap() must hold a field list under section.getGroupKey(),
     * and context must be an Activity (a BaseActivity when a type 29 field is shown read-only). In
     * edit mode forceRefresh rebinds each field's existing row view instead of creating one;
     * updateInPlace switches the read-only pass to the collapsed fields and uses a light grey
     * background.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void renderSection(FormField section, LinearLayout container,
                              boolean forceRefresh, boolean isParentLocked, RefreshSource dataRefreshMode,
                              boolean isExpandEnabled, boolean updateInPlace) {

        // Values typed so far are gathered before any view is rebuilt, so a refresh does not lose
        // input; they are gathered again at the end.
        if (editMode) {
            collectValues();
        }

        // The list must not be null: the loop below iterates it directly.
        List<FormField> fields = (List<FormField>) section.getSectionFields().get(section.getSectionId());

        // Read-only rendering walks one of these two lists, and edit mode walks the full list; ix
        // always indexes the list chosen below.
        List<FormField> collapsedFields = new ArrayList<>();
        List<FormField> notCollapsedFields = new ArrayList<>();

        for (FormField f : fields) {
            if (f.isCollapsed()) {
                collapsedFields.add(f);
            } else {
                notCollapsedFields.add(f);
            }
        }

        // Assumes context is an Activity; the cast throws otherwise.
        final LinearLayout titleParent = (LinearLayout) ((Activity) context)
                .findViewById(R.id.formLinearLayout);

        LinearLayout parent = container != null ? container : titleParent;

        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        // When updateInPlace is set, setBackgroundColor below replaces this drawable with plain
        // light grey.
        sectionLayout.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.rectangle_shape));

        if (updateInPlace) {
            sectionLayout.setBackgroundColor(context.getResources().getColor(
                    R.color.light_grey));
        }

        // A root-level section (no parent) is never force-refreshed: its rows are always built
        // from scratch.
        if (forceRefresh) {

            if (section.getParentId() == null) {
                forceRefresh = false;
            }
        }

        // Example: FromExpandCollapseAll with isExpandEnabled false leaves showFields false, so no
        // field is rendered and the section layout is never attached to the parent.
        boolean showFields = true;

        if (dataRefreshMode == RefreshSource.FromExpandCollapseAll) {
            showFields = false;
        }

        if (isExpandEnabled) {
            showFields = true;
        }

        if (editMode) {

            if (sectionLayout.getChildAt(0) != null && sectionLayout.getChildAt(0) instanceof RelativeLayout) {

                ((RelativeLayout) sectionLayout.getChildAt(0)).removeAllViews();

                sectionLayout.removeViewAt(0);
            }

            // Header row with the first field's formatted value as a centred title. The title
            // appears only when that value is non-empty and the first field is expanded; otherwise
            // an empty RelativeLayout is still inserted at index 0.
            RelativeLayout rootLayout = new RelativeLayout(context);

            if (fields != null && fields.size() > 0 && !TextUtils.isEmpty(formatValue(fields.get(0))) && fields.get(0).isExpanded()) {

                final TextView titleView = new TextView(context);
                titleView.setText(formatValue(fields.get(0)));
                titleView.setPadding(0, 0, 0, 0);
                titleView.setBackgroundColor(Color.TRANSPARENT);

                final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                titleParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
                // The top margin reuses the edit_margin_left dimension.
                titleParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
                titleParams.bottomMargin = 0;
                titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                titleView.setGravity(Gravity.CENTER_HORIZONTAL);

                rootLayout.addView(titleView, titleParams);
            }

            sectionLayout.addView(rootLayout, 0);
        }

        if (showFields) {

            // limit is the size of the same list the loop reads from, so the get(ix) calls below
            // stay in range.
            int limit;

            if (editMode) {
                limit = fields.size();
            } else {
                if (updateInPlace) {
                    limit = collapsedFields.size();
                } else {
                    limit = notCollapsedFields.size();
                }
            }

            int filledFields = 0;

            boolean isFirstField = false;

            for (int ix = 0; ix < limit; ix++) {

                System.currentTimeMillis();
                FormField field;

                if (editMode) {
                    field = fields.get(ix);
                } else {
                    if (updateInPlace) {
                        field = collapsedFields.get(ix);
                    } else {
                        field = notCollapsedFields.get(ix);
                    }
                }

                // A field that is not loaded is marked visible but gets no view in this pass.
                if (!field.isInitialized()) {
                    field.setVisible(true);
                    continue;
                }

                // In read-only mode an unexpanded field is skipped unless updateInPlace is set.
                if (!editMode && !field.isExpanded() && !updateInPlace) {
                    continue;
                }

                String valueLabel;

                // Keeps each field in exactly one read-only pass: collapsed fields only when
                // updateInPlace is set, the rest only when it is not.
                if (!editMode) {
                    boolean isCollapsed = field.isCollapsed();

                    if (updateInPlace) {

                        if (!isCollapsed) {
                            continue;
                        }

                    } else {

                        if (isCollapsed) {
                            continue;
                        }
                    }
                }

                // A depth of exactly 0 makes the field expandable; a null depth leaves the flag
                // untouched.
                if (field.getNestingLevel() != null && field.getNestingLevel() == 0) {
                    field.setExpandable(true);
                }

                // A filled count of exactly 0 takes the field out of rendering. filledFields
                // counts these fields, and once it equals the full list size, every field of the
                // section was skipped this way and the section row is hidden. Example: three
                // fields, each with a count of 0, hide the row on the third.
                if (field.getFilledCount() != null && field.getFilledCount() == 0) {

                    field.setVisible(true);
                    filledFields += 1;

                    View rowView = section.getLayout();

                    if (rowView != null) {

                        if (filledFields == fields.size()) {
                            rowView.setVisibility(View.GONE);
                        } else {
                            rowView.setVisibility(View.VISIBLE);
                        }
                    }

                    continue;
                }

                valueLabel = formatValue(field);

                if (editMode) {

                    // Colour rules are tried in order and the first that resolves to a colour
                    // wins. If none resolves, the colour box turns transparent and the stored hex
                    // becomes null, which also stops the second colour pass further down.
                    if (field.isCustomColored() && !TextUtils.isEmpty(field.getColorHex())) {

                        String color = null;

                        for (FieldRule ref : field.getColorRules()) {
                            color = AppUtils.resolveColorCode(field, ref, currentFields, false, context);

                            final View colorBox = field.getLayout();

                            if (colorBox != null && color != null) {
                                // The resolved code is expected as hex digits without the leading
                                // '#'; Color.parseColor throws IllegalArgumentException on
                                // anything it cannot parse.
                                colorBox.setBackgroundColor(Color.parseColor("#" + color));
                            } else if (colorBox != null && color == null) {
                                colorBox.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (color != null) {
                                break;
                            }
                        }

                        field.setColorHex(color);
                    }

                    List<FieldRule> rules = null;
                    if (field.hasRules()) {
                        rules = field.getRules();
                    }

                    LinearLayout fieldContainer;

                    // On forceRefresh the field's existing row view is reused and must be a
                    // LinearLayout; otherwise a new vertical container is created and added to the
                    // section below.
                    if (forceRefresh) {

                        fieldContainer = (LinearLayout) field.getLayout();

                    } else {

                        fieldContainer = new LinearLayout(context);

                        fieldContainer.setOrientation(LinearLayout.VERTICAL);
                    }

                    field.setLayout(fieldContainer);

                    // On refresh only fields that may have changed are rebuilt
                    if (forceRefresh) {

                        // On forceRefresh a field is skipped when all of these hold: it is
                        // editable (a null read-only flag counts as editable), has no rules, the
                        // section is not root, the section mode is not 1, it is not a multi-valued
                        // type 14, it is not the selected item of type 12, 22, 27, 33, 13 or 17,
                        // and it is not type 7 or 30. Every other field is rebound.
                        if ((field.getReadOnly() != null ? !field.getReadOnly() : true) && !(field.hasRules()) &&
                                !(section.isRoot())) {

                            if ((section.getMode() == null || section.getMode() != 1)) {

                                if ((field.getType() != 14 || !field.isMultiValued())) {

                                    if ((field.getType() != 12 &&
                                            field.getType() != 22 &&
                                            field.getType() != 27 &&
                                            field.getType() != 33 &&
                                            field.getType() != 13 &&
                                            field.getType() != 17) ||
                                            selectedItem == null ||
                                            !selectedItem.equals(field)) {

                                        if (!(field.getType() == 7 || field.getType() == 30)) {
                                            continue;
                                        }

                                    }

                                }
                            }
                        }
                    }

                    int depth = 0;

                    boolean satisfies = false;

                    // The first rule's operator seeds the result: 0 starts at false, anything else
                    // at true. Each rule then ORs (operator 0) or ANDs its own condition in. A
                    // rule whose source field is missing, or required but empty, is skipped and
                    // leaves the result unchanged. Example: operators [1, 1] with conditions true
                    // and false give false; [0, 0] with false and true give true.
                    if (field.hasRules() && rules != null && !rules.isEmpty()) {

                        satisfies = rules.get(0).getJoinType() != 0;

                        for (FieldRule rule : rules) {

                            final FormField sourceField = findFieldByKey(rule.getFieldKey());

                            if (sourceField == null || (rule.isValueRequired() && !sourceField.hasValue())) {
                                continue;
                            }

                            final boolean conditionMet = AppUtils.isRuleSatisfied(sourceField, rule);

                            if (rule.getJoinType() == 0) {
                                satisfies = satisfies || conditionMet;
                            } else {
                                satisfies = satisfies && conditionMet;
                            }

                        }

                        // depth takes the first rule's action only when the rules are satisfied,
                        // while appearance takes it regardless. So hiding and the expandable flag
                        // follow the rule result, and action 3 always sets the auto-select flag to
                        // that result.
                        if (satisfies) {
                            depth = rules.get(0).getAction();
                        }

                        int appearance = 0;

                        if (rules != null && rules.size() > 0 && rules.get(0).getAction() != null) {
                            appearance = rules.get(0).getAction();
                        }

                        // Action 1 hides the field and clears its id, label, text and file
                        // details, so a hidden field keeps no value. valueLabel is emptied, so the
                        // binder below shows nothing.
                        if (depth == 1) {

                            field.setValue(null);
                            field.setDisplayValue(null);

                            FieldValue value = field.getAttachment();

                            if (value != null) {

                                value.setText(null);
                                value.setMediaId(null);
                                value.setFileName(null);
                                value.setFileSize(null);
                            }

                            field.setValue(null);
                            field.setDisplayValue(null);

                            fieldContainer.setVisibility(View.GONE);
                            field.setVisible(false);
                            fields.get(ix).setVisible(false);
                            valueLabel = "";
                        } else {

                            if (fieldContainer != null) {
                                fieldContainer.setVisibility(View.VISIBLE);
                            }

                            field.setVisible(true);
                            fields.get(ix).setVisible(true);
                        }

                        // Action 2 makes the field non-expandable; any other value, including 0
                        // when no rule matched, makes it expandable.
                        if (depth == 2) {

                            field.setExpandable(false);
                        } else {
                            field.setExpandable(true);
                        }

                        // With action 3 the auto-select flag mirrors the rule result, so it can be
                        // set to false as well as true.
                        if (appearance == 3) {
                            field.setAutoSelect(satisfies);
                        }

                    } else {
                        // A field without rules is always shown and expandable.
                        fieldContainer.setVisibility(View.VISIBLE);
                        field.setVisible(true);
                        field.setExpandable(true);
                        fields.get(ix).setVisible(true);
                    }

                    // The section row is shown when at least one field in the whole section has a
                    // value. It is hidden only when none do. The result depends on the full list,
                    // not on the field being rendered.
                    boolean hidden = true;

                    for (FormField subField : fields) {

                        if (subField.hasValue()) {
                            hidden = false;
                        }
                    }

                    View rowView = section.getLayout();

                    if (rowView != null) {

                        if (hidden) {
                            rowView.setVisibility(View.GONE);
                        } else {
                            rowView.setVisibility(View.VISIBLE);
                        }

                    }

                    // A new row gets a label view unless its type is 10, 9, 1, 2, 16, 8, 18, 28 or
                    // 29. On refresh the existing label is updated in place instead, except for
                    // type 29.
                    if (!forceRefresh) {

                        if (field.getType() != 10 &&
                                field.getType() != 9 &&
                                field.getType() != 1 &&
                                field.getType() != 2 &&
                                field.getType() != 16 &&
                                field.getType() != 8 &&
                                field.getType() != 18 &&
                                field.getType() != 28 &&
                                field.getType() != 29) {

                            createLabelView(context, field, fieldContainer, true);
                        }

                    } else {

                        if (field.getLabelView() != null && field.getType() != 29) {

                            boolean isReadOnly = false;

                            if (field.getReadOnly() == null) {
                                isReadOnly = false;
                            } else {
                                isReadOnly = field.getReadOnly();
                            }

                            if (field.getLabelView() instanceof TextView) {

                                TextView labelView = (TextView) field
                                        .getLabelView();

                                // The label is bold and ends with '*' when the field is mandatory
                                // and editable; a null read-only flag counts as editable.
                                labelView
                                        .setText(Html
                                                .fromHtml("<b>"
                                                        + field.getLabel()
                                                        + (field.getRequired() &&
                                                        !isReadOnly ? "*"
                                                        : "") + "</b>"));

                                // A result of 0 means no colour was found, so the default label
                                // colour is used.
                                int formColor = getFieldTypeId(section);

                                if (formColor == 0) {
                                    formColor = context.getResources().getColor(R.color.form_view_label_color);
                                }

                                labelView.setTextColor(formColor);


                            } else if (field.getLabelView() instanceof TextInputLayout) {

                                // A TextInputLayout label carries the same bold text and '*'
                                // marker as its hint.
                                TextInputLayout layout = (TextInputLayout) field.getLabelView();

                                layout.setHint(Html
                                        .fromHtml("<b>"
                                                + field.getLabel()
                                                + (field.getRequired() &&
                                                !isReadOnly ? "*"
                                                : "") + "</b>"));

                            }

                        }
                    }

                    // The indent is the rule action computed above (0 when no rule matched), and
                    // the same value goes to every binder below.
                    field.setNestingLevel(depth);

                    // Each case creates its control only for a new row and always rebinds the
                    // value, so a refresh updates the existing controls in place.
                    switch (field.getType()) {

                        case 3:

                            if (!forceRefresh) {
                                addFieldView(field, fieldContainer);
                            }

                            bindTextField(field, depth, valueLabel);

                            break;

                        case 4:

                            if (!forceRefresh) {
                                addEntryView(field, fieldContainer);
                            }

                            setupChoiceField(field, depth, valueLabel, false);

                            break;

                        case 5:

                            if (!forceRefresh) {
                                addDropdownRow(field, fieldContainer);
                            }

                            bindSpinner(field, depth, valueLabel, 1);

                            break;

                        case 6:

                            if (!forceRefresh) {
                                addMultiSelectField(field, fieldContainer, 1);
                            }

                            setupPickerButton(field, depth, valueLabel);

                            break;

                        case 7:

                            if (!forceRefresh) {
                                addEmployeePickButton(field, fieldContainer);
                            }

                            bindLookupField(field, depth, valueLabel);

                            break;

                        case 11:

                            if (!forceRefresh) {
                                addTimeRow(field, fieldContainer);
                            }

                            bindTimeButton(field, depth, valueLabel);

                            break;

                        case 12:

                            if (!forceRefresh) {
                                addImageControls(field, fieldContainer);
                            }

                            updateButtons(field, depth);

                            break;

                        case 13:

                            if (!forceRefresh) {
                                addSignatureControls(field, fieldContainer);
                            }

                            updateImageButtons(field, depth);

                            break;

                        case 14:

                            if (!forceRefresh) {
                                addPickButton(field, fieldContainer, 1, -1);
                            }

                            updateSelectionButton(field, depth, valueLabel, 1, -1);

                            break;

                        case 15:

                            if (!forceRefresh) {
                                addDateTimeButtons(field, fieldContainer);
                            }

                            bindDateTimeFields(field, depth, valueLabel);

                            break;

                        case 17:

                            if (!forceRefresh) {
                                buildEntityPicker(field, fieldContainer, 1, -1);
                            }

                            showValueList(field, depth, valueLabel, 1, -1);

                            break;

                        case 18:

                            if (!forceRefresh) {
                                addLocationField(field, fieldContainer);
                            }

                            updateLocationField(field, depth, valueLabel, false);

                            break;

                        case 19:

                            if (!forceRefresh) {
                                addDateButton(field, fieldContainer);
                            }

                            bindPickDateButton(field, depth, valueLabel);

                            break;

                        case 20:

                            if (!forceRefresh) {
                                addSpinnerField(field, fieldContainer);
                            }

                            bindCountrySpinner(field, depth, valueLabel, 1, false);

                            break;

                        case 22:

                            if (!forceRefresh) {
                                addMediaControls(field, fieldContainer);
                            }

                            bindMediaButtons(field, depth);

                            break;

                        case 24:

                            if (!forceRefresh) {
                                addSpinnerItem(field, fieldContainer);
                            }

                            bindCustomerTypeSpinner(field, depth, valueLabel, 1, false);

                            break;

                        case 25:

                            if (!forceRefresh) {
                                addCustomerButton(field, fieldContainer);
                            }

                            bindCustomerButton(field, depth, valueLabel);

                            break;

                        case 27:

                            if (!forceRefresh) {
                                addVideoControls(field, fieldContainer);
                            }

                            setupEditControls(field, depth);

                            break;

                        case 28:

                            // Type 28 gets no control in edit mode; only its auto-select flag is
                            // reset to false.
                            field.setAutoSelect(Boolean.FALSE);

                            break;

                        case 29:

                            if (!forceRefresh) {
                                addSectionView(field, fieldContainer);
                            }

                            break;

                        case 30:

                            if (!forceRefresh) {
                                addMultiPickField(field, fieldContainer, 1, -1);
                            }

                            showPickedCustomers(field, depth, valueLabel, 1, -1);

                            break;

                        // Type 31 renders nothing in edit mode.
                        case 31:
                            break;

                        case 32:

                            if (!forceRefresh) {
                                addCustomEntityButton(field, fieldContainer);
                            }

                            bindLookupButton(field, depth, valueLabel);

                            break;

                        case 33:

                            if (!forceRefresh) {
                                addFileButtons(field, fieldContainer);
                            }

                            bindAttachmentButtons(field, depth);

                            break;

                        default:

                            if (!forceRefresh) {
                                addFieldView(field, fieldContainer);
                            }

                            bindTextField(field, depth, valueLabel);

                            break;

                    }

                    // A separator follows every field except the last one in the full list.
                    if (!forceRefresh && ix < fields.size() - 1) {

                        AppUtils.addSeparator(context, field, fieldContainer);

                    }

                    if (!forceRefresh) {

                        sectionLayout.addView(fieldContainer);

                    }

                    // Repeats the colour pass after the row has been built and added, only for new
                    // rows and only when the first pass left a colour hex.
                    if (!forceRefresh && field.isCustomColored() && !TextUtils.isEmpty(field.getColorHex())) {

                        String color = null;

                        for (FieldRule ref : field.getColorRules()) {

                            color = AppUtils.resolveColorCode(field, ref, currentFields, false, context);

                            View colorView = field.getLayout();

                            if (colorView != null && color != null) {

                                colorView.setBackgroundColor(Color.parseColor("#" + color));

                            } else if (colorView != null && color == null) {

                                colorView.setBackgroundColor(Color.TRANSPARENT);
                            }

                            if (color != null) {
                                break;
                            }
                        }

                        field.setColorHex(color);
                    }

                } else {

                    // value stays null for types that are not file-backed; only the file cases
                    // below read it.
                    FieldValue value = null;

                    // In non-edit mode, skip fields with no real value (except headers)
                    if (field.getType() == 12 ||
                            field.getType() == 22 ||
                            field.getType() == 27 ||
                            field.getType() == 13 ||
                            field.getType() == 33) {

                        value = attachmentStore3.getAttachment(field.getId(), field.getFormId());

                        if (value == null) {
                            continue;
                        }

                        if (TextUtils.isEmpty(value.getLocalPath()) && (value.getMediaId() == null || value.getMediaId() == -1L)) {
                            continue;
                        }
                    } else if (TextUtils.isEmpty(valueLabel) &&
                            field.getType() != 29) {
                        continue;
                    }

                    TextView labelView = null;

                    // Type 29 gets no separate label view, so labelView stays null for it.
                    if (field.getType() != 29) {

                        labelView = createLabelView(context, field, sectionLayout, false);
                        // The section is stored as the tag, and the header label in updateInPlace
                        // overrides it with the first field.
                        labelView.setTag(section);

                        if (!isFirstField) {

                            for (int jx = 0; jx <= ix; jx++) {

                                boolean shouldSkip = false;

                                if (updateInPlace) {

                                    String valLabel = formatValue(collapsedFields.get(ix));

                                    if (valLabel == null) {
                                        shouldSkip = true;
                                    }

                                } else {

                                    String valLabel = formatValue(notCollapsedFields.get(ix));

                                    if (valLabel == null) {
                                        shouldSkip = true;
                                    }

                                }

                                if (shouldSkip) {
                                    continue;
                                }

                                isFirstField = true;
                                break;
                            }

                            // In updateInPlace the header label shows a collapse arrow when the
                            // first field is expanded and an expand arrow otherwise.
                            if (updateInPlace) {

                                labelView.setTag(fields.get(0));

                                labelView.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, fields.get(0).isExpanded()
                                                ? R.drawable.ic_navigation_collapse_inverse
                                                : R.drawable.ic_navigation_expand_inverse, 0);
                            }
                        }

                        // Tapping a label sets each field's collapsed flag to the opposite of its
                        // expanded flag, clears this section's views and reloads the whole form.
                        labelView
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        List<FormField> childFields = (List<FormField>) section
                                                .getSectionFields().get(
                                                        section.getSectionId());

                                        for (FormField childField : childFields) {

                                            childField.setCollapsed(!childField
                                                    .isExpanded());

                                            sectionLayout.removeAllViews();
                                        }

                                        reloadForm(RefreshSource.FromExpandCollapseIndividual);
                                    }
                                });

                    }

                    TextView valueView = new TextView(context);

                    switch (field.getType()) {

                        case 28: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(context.getResources().getColor(R.color.form_view_label_color));

                            valueView.setText(valueLabel);

                            sectionLayout.addView(valueView, itemLayoutParams);

                            break;
                        }

                        case 17: {

                            // Type 17 holds comma-separated ids. Each id is trimmed and resolved
                            // through categoryStore, one row per id. An empty entry, as in "3,,4",
                            // makes Long.parseLong throw NumberFormatException.
                            String heirarchyStructureIds = field.getValue();

                            LinearLayout parentLayout = new LinearLayout(context);

                            parentLayout.setOrientation(LinearLayout.VERTICAL);

                            if (!TextUtils.isEmpty(heirarchyStructureIds)) {

                                String[] idsList = heirarchyStructureIds.split(",");
                                String[] namesList = new String[idsList.length];

                                for (int index = 0; index < idsList.length; index++) {

                                    idsList[index] = idsList[index].trim();

                                    namesList[index] = categoryStore.getCustomEntityName(Long.parseLong(idsList[index]));

                                    valueView = new TextView(context);

                                    valueView.setTextAppearance(context,
                                            android.R.style.TextAppearance_Medium);
                                    valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));

                                    valueView.setText(namesList[index]);

                                    valueView.setTag(idsList[index]);

                                    String backgroundHexcolor = section.getColorHex();

                                    section.applyStyle(valueView);

                                    View divider = section.getDividerView();

                                    // A section background colour also paints the section's
                                    // divider view, so the section must supply a divider whenever
                                    // it has a background colour.
                                    if (backgroundHexcolor != null) {

                                        valueView.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));
                                    }

                                    setupValueLink(context, field, labelView, valueView);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        valueView.setTextIsSelectable(true);
                                    }

                                    parentLayout.addView(valueView, itemLayoutParams);

                                }

                                // All resolved names go into a single vertical child layout
                                // followed by one separator. Type 30 instead adds a separator
                                // after every value.
                                sectionLayout.addView(parentLayout, itemLayoutParams);

                                section.applyStyle(parentLayout);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            } else {

                                valueView = new TextView(context);

                                valueView.setText("No Data");
                                valueView.setTextSize(16);

                                sectionLayout.addView(valueView, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            }
                            break;
                        }

                        case 30: {

                            // Type 30 ids resolve through apiStore. Background and divider come
                            // from the field rather than the section, while the style still comes
                            // from the section.
                            String returnIds = field.getValue();

                            if (!TextUtils.isEmpty(returnIds)) {

                                String[] idsList = returnIds.split(",");
                                String[] namesList = new String[idsList.length];

                                for (int index = 0; index < idsList.length; index++) {

                                    idsList[index] = idsList[index].trim();

                                    namesList[index] = apiStore.getCustomerName(Long.parseLong(idsList[index]));

                                    valueView = new TextView(context);

                                    valueView.setTextAppearance(context,
                                            android.R.style.TextAppearance_Medium);
                                    valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));

                                    valueView.setText(namesList[index]);

                                    valueView.setTag(idsList[index]);

                                    String backgroundHexcolor = field.getColorHex();


                                    section.applyStyle(valueView);

                                    View divider = field.getDividerView();

                                    if (backgroundHexcolor != null) {

                                        valueView.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + backgroundHexcolor));
                                    }

                                    setupValueLink(context, field, labelView, valueView);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        valueView.setTextIsSelectable(true);
                                    }

                                    sectionLayout.addView(valueView, itemLayoutParams);

                                    AppUtils.addSeparator(context, field, sectionLayout);
                                }

                            } else {

                                valueView = new TextView(context);

                                valueView.setText("No Data");
                                valueView.setTextSize(16);

                                sectionLayout.addView(valueView, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);
                            }
                            break;
                        }

                        case 29: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(Color.BLACK);
                            valueView.setTypeface(Typeface.DEFAULT_BOLD);

                            // The header background uses the host's primary colour, so context
                            // must be a BaseActivity.
                            int color = ((BaseActivity) context).getPrimaryColor();

                            valueView.setBackgroundColor(color);

                            valueView.setText(field.getLabel());

                            sectionLayout.addView(valueView,
                                    createWeightedLayoutParams());

                            break;
                        }

                        case 12:
                        case 13: {

                            // A thumbnail is drawn only when a local path exists; a value with
                            // just a file id gets only the name button below.
                            if (!TextUtils.isEmpty(value.getLocalPath())) {

                                ImageView image = new ImageView(context);

                                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                                image.setAdjustViewBounds(true);

                                final Bitmap bitmap = AppUtils.loadThumbnail(
                                        value.getLocalPath(), context);

                                image.setImageBitmap(bitmap);

                                final FieldValue fieldValue = value;

                                image.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "viewImage",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);

                                        File file = new File(fieldValue
                                                .getLocalPath());
                                        Uri uri;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(context,
                                                    "in.dorsanex.effortplus.fileprovider", file);

                                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        } else {
                                            uri = Uri.fromFile(file);
                                        }

                                        intent.setDataAndType(uri, fieldValue.getMimeType());

                                        startActivity(intent);
                                    }
                                });

                                sectionLayout.addView(image, itemLayoutParams);
                            }

                            String fileName = value.getActionText(context);

                            // A display name of "Tap to view" counts as having no name. The button
                            // appears only when there is a real name and a file id.
                            if (!"Tap to view".equals(fileName) && value.getMediaId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        // The first tap clears the file id, marks the data dirty,
                                        // flips the selected flag (null becomes true), saves the
                                        // value and starts a file transfer. Later taps do nothing
                                        // because the id is already null.
                                        if (fieldValue.getMediaId() != null) {

                                            fieldValue.setMediaId(null);

                                            AppUtils.notifyFormChanged(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveAttachment(fieldValue);

                                            startFileTransfer();

                                            // Only types 12 and 13 record the value in
                                            // pendingDownloads; the other file types save and
                                            // transfer without it.
                                            if (!pendingDownloads.containsKey(fieldValue.getLocalId())) {
                                                pendingDownloads.put(fieldValue.getLocalId(),
                                                        fieldValue);
                                            }

                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 22: {

                            // The play button appears only when the local file still exists on
                            // disk, not merely when a path is recorded.
                            if (!TextUtils.isEmpty(value.getLocalPath()) && AppUtils.fileExists(value.getLocalPath())) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);

                                String color = section.getColorHex();

                                section.applyStyle(actionButton);

                                View divider = section.getDividerView();

                                if (color != null) {
                                    actionButton.setBackgroundColor(Color.parseColor("#"
                                            + color));

                                    divider.setBackgroundColor(Color.parseColor("#"
                                            + color));
                                }

                                actionButton.setText(context.getResources().getString(R.string.play_audio_form));

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "audioPlay",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        if (!TextUtils.isEmpty(fieldValue
                                                .getLocalPath())) {

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);

                                            File file = new File(fieldValue
                                                    .getLocalPath());
                                            Uri uri;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(context,
                                                        "in.dorsanex.effortplus.fileprovider", file);

                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            } else {
                                                uri = Uri.fromFile(file);
                                            }

                                            intent.setDataAndType(uri, fieldValue
                                                    .getMimeType());

                                            startActivity(intent);
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);
                            }

                            String fileName = value.getActionText(context);

                            if (!"Tap to view".equals(fileName) && value.getMediaId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getMediaId() != null) {

                                            fieldValue.setMediaId(null);

                                            AppUtils.notifyFormChanged(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveAttachment(fieldValue);

                                            startFileTransfer();

                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 27: {

                            if (!TextUtils.isEmpty(value.getLocalPath()) && AppUtils.fileExists(value.getLocalPath())) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);

                                String color = section.getColorHex();

                                section.applyStyle(actionButton);

                                View divider = section.getDividerView();

                                if (color != null) {
                                    actionButton.setBackgroundColor(Color.parseColor("#"
                                            + color));

                                    divider.setBackgroundColor(Color.parseColor("#"
                                            + color));
                                }

                                actionButton.setText(context.getResources()
                                        .getString(R.string.play_video_form));

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        AppUtils.logEvent(
                                                "actionClick",
                                                "videoPlay",
                                                "From form fragment",
                                                getClass().getSimpleName());

                                        if (!TextUtils.isEmpty(fieldValue
                                                .getLocalPath())) {

                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);

                                            File file = new File(fieldValue
                                                    .getLocalPath());
                                            Uri uri;

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(context,
                                                        "in.dorsanex.effortplus.fileprovider", file);

                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            } else {
                                                uri = Uri.fromFile(file);
                                            }

                                            intent.setDataAndType(uri, fieldValue
                                                    .getMimeType());

                                            startActivity(intent);
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                            }

                            String fileName = value.getActionText(context);

                            if (!"Tap to view".equals(fileName) && value.getMediaId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getMediaId() != null) {

                                            fieldValue.setMediaId(null);

                                            AppUtils.notifyFormChanged(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveAttachment(fieldValue);

                                            startFileTransfer();
                                        }
                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                        case 33: {

                            // The view button requires both a recorded path and an existing file.
                            if (!TextUtils.isEmpty(value.getLocalPath())) {

                                if (AppUtils.fileExists(value.getLocalPath())) {

                                    Button actionButton = new Button(context);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        actionButton.setAllCaps(true);
                                    }

                                    actionButton.setBackgroundResource(0);

                                    String color = section.getColorHex();

                                    section.applyStyle(actionButton);

                                    View divider = section.getDividerView();

                                    if (color != null) {
                                        actionButton.setBackgroundColor(Color.parseColor("#"
                                                + color));

                                        divider.setBackgroundColor(Color.parseColor("#"
                                                + color));
                                    }

                                    actionButton.setText(context.getResources()
                                            .getString(R.string.view));

                                    final FieldValue fieldValue = value;

                                    actionButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            if (!TextUtils.isEmpty(fieldValue
                                                    .getLocalPath())) {

                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);

                                                File file = new File(fieldValue
                                                        .getLocalPath());
                                                Uri uri;

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    uri = FileProvider
                                                            .getUriForFile(context,
                                                                    "in.dorsanex.effortplus.fileprovider",
                                                                    file);

                                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                } else {
                                                    uri = Uri.fromFile(file);
                                                }

                                                intent.setDataAndType(uri, fieldValue
                                                        .getMimeType());

                                                // startActivity throws ActivityNotFoundException
                                                // when no app handles the MIME type, so a resolver
                                                // check comes first and a toast is shown instead.
                                                if (intent
                                                        .resolveActivity(context
                                                                .getPackageManager()) != null) {
                                                    startActivity(intent);
                                                } else {
                                                    Toast.makeText(
                                                            context,
                                                            "Oops! No app found to view document.",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                        }
                                    });

                                    sectionLayout.addView(actionButton,
                                            itemLayoutParams);
                                }
                            }

                            String fileName = value.getActionText(context);

                            if (!"Tap to view".equals(fileName) && value.getMediaId() != null) {

                                Button actionButton = new Button(context);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    actionButton.setAllCaps(true);
                                }

                                actionButton.setBackgroundResource(0);
                                actionButton.setText(fileName);

                                final FieldValue fieldValue = value;

                                actionButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        if (fieldValue.getMediaId() != null) {

                                            fieldValue.setMediaId(null);

                                            AppUtils.notifyFormChanged(context.getApplicationContext());

                                            if (fieldValue.isSelected() == null) {
                                                fieldValue.setSelected(true);
                                            } else {
                                                fieldValue.setSelected(!fieldValue
                                                        .isSelected());
                                            }

                                            attachmentStore3.saveAttachment(fieldValue);

                                            startFileTransfer();

                                        }

                                    }
                                });

                                sectionLayout.addView(actionButton, itemLayoutParams);
                            }

                            break;
                        }

                        default: {

                            valueView = new TextView(context);

                            valueView.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));

                            String backgroundHex = section.getColorHex();

                            section.applyStyle(valueView);

                            View dividerView = section.getDividerView();

                            if (backgroundHex != null) {
                                valueView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));

                                dividerView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));
                            }

                            setupValueLink(context, field, labelView, valueView);

                            // A type 19 value is parsed as a date and reformatted with the app's
                            // date format. An empty value shows "No Data" in grey.
                            if (field.getType() == 19) {

                                if (TextUtils.isEmpty(valueLabel)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16);

                                } else {
                                    Date date = DateUtils2.parseDateTime(valueLabel);
                                    valueView.setText(AppUtils.getDateFormat(context.getApplicationContext())
                                            .format(date));
                                }

                            } else {
                                if (TextUtils.isEmpty(valueLabel)) {
                                    valueView.setText("No Data");
                                    valueView.setTextColor(Color.GRAY);
                                    valueView.setTextSize(16);

                                } else {
                                    valueView.setText(valueLabel);
                                }

                            }

                            if (backgroundHex != null) {
                                valueView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));

                                dividerView.setBackgroundColor(Color.parseColor("#"
                                        + backgroundHex));
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                valueView.setTextIsSelectable(true);
                            }

                            sectionLayout.addView(valueView, itemLayoutParams);

                            // The separator is left out after the last field and in the
                            // updateInPlace pass.
                            if (ix < fields.size() - 1 && !updateInPlace) {

                                AppUtils.addSeparator(context, field, sectionLayout);

                            }

                            break;
                        }

                    }

                }

            }

            // addView throws IllegalStateException for a child that already has a parent, so any
            // earlier parent is detached first.
            if (sectionLayout.getParent() != null) {
                ((ViewGroup) sectionLayout.getParent())
                        .removeView(sectionLayout);
            }

            LinearLayout.LayoutParams viewLayoutParams = createViewLayoutParamsTopMargin();

            // The updateInPlace pass uses layout params with a top margin; otherwise the shared
            // itemLayoutParams are used.
            if (updateInPlace) {
                if (parent != null) {
                    parent.addView(sectionLayout, viewLayoutParams);
                }
            } else {
                if (parent != null) {
                    parent.addView(sectionLayout, itemLayoutParams);
                }
            }

            // The section keeps a reference to the layout just built.
            section.setSectionLayout(sectionLayout);

            // When the first field is expanded, every row view is hidden. Otherwise only fields
            // with a value show their row.
            if (editMode && fields != null && fields.size() > 0) {

                for (int ix = 0; ix < fields.size(); ix++) {

                    if (fields.get(0).isExpanded()) {

                        if (fields.get(ix).getLayout() != null) {
                            fields.get(ix).getLayout().setVisibility(View.GONE);
                        }

                    } else {

                        if (fields.get(ix).hasValue()) {

                            if (fields.get(ix).getLayout() != null) {
                                fields.get(ix).getLayout().setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (fields.get(ix).getLayout() != null) {
                                fields.get(ix).getLayout().setVisibility(View.GONE);
                            }

                        }
                    }
                }
            }

            // Values are gathered again from the rebuilt controls. Focus is then restored to
            // activeField when it has a default value and is not prefillable.
            if (editMode) {

                collectValues();

                if (rootView2 != null) {
                    if (activeField != null && activeField.getDefaultValue() != null && !isPrefillable(activeField)) {
                        onFieldFocused(rootView2, activeField);
                    }
                }
            }
        }
    }

    @Override
    public void handleMenuItem(MenuItem item) {

        // Saving runs only when hosted by CustomEntityActivity. Invalid fields with validation
        // type 2 are collected as warnings. Any other invalid field stops the save and re-enables
        // the item.
        if (context instanceof CustomEntityActivity) {

            collectValues();
            StringBuilder missingFields = new StringBuilder();
            // i counts blocking failures inside sections. j starts at 1 and is the next warning
            // number, so j > 1 means at least one labelled warning was collected.
            int i = 0, j = 1;

            for (FormField formField : currentFields) {
                if (formField.getSectionHeader() != null && formField.getSectionHeader().intValue() == 1) {
                    // For group type 1, only the fields of the current instance key are validated,
                    // not the group field itself.
                    for (FormField section : formField.getSectionFields().get(formField.getSectionId())) {
                        if (validateField(section, true,
                                true) == EffortApplication.ValidationResult.Invalid) {
                            if (section.getValidationType() != null
                                    && section.getValidationType().intValue() == 2) {
                                // A warning field with an empty label is neither listed nor
                                // counted, so on its own it does not trigger the dialog.
                                if (!TextUtils.isEmpty(section.getLabel())) {
                                    missingFields.append(" * " + section.getLabel() + "\n");
                                    j++;
                                }
                            } else {
                                ++i;
                            }
                        }
                    }
                } else if (validateField(formField, true,
                        true) == EffortApplication.ValidationResult.Invalid) {
                    if (formField.getValidationType() != null
                            && formField.getValidationType().intValue() == 2) {
                        if (!TextUtils.isEmpty(formField.getLabel())) {
                            missingFields.append(j + "." + formField.getLabel()
                                    + "\n");
                            j++;
                        }
                    } else {
                        // A blocking failure on a top-level field returns at once, without
                        // checking the remaining fields.
                        item.setEnabled(true);
                        return;
                    }
                }
            }

            // Only warnings: the user confirms through the dialog. No failures at all: the entity
            // is saved directly.
            if (i == 0 && j > 1) {
                showWarningDialog(missingFields, 0, 3, false, item);
            } else if (i > 0) {
                item.setEnabled(true);
                return;
            } else {
                ((CustomEntityActivity) context).saveEntity();
            }
        }
    }

    /**
     * Builds two rows of flat buttons, view/delete and capture/pick. The capture button becomes
     * the field's input view and the outer column its container.
     */
    void addImageControls(FormField field, LinearLayout layout) {

        LinearLayout finalLayout = new LinearLayout(context);
        finalLayout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout editControlsLinearLayout = new LinearLayout(context);
        editControlsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button viewImageButton = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {

            viewImageButton.setAllCaps(true);
        }
        viewImageButton.setBackgroundResource(0);
        viewImageButton.setEnabled(true);

        final FieldValue fieldValue = field.getAttachment();
        viewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setSecondaryView(viewImageButton);
                selectedItem = field;
                requestFieldFocus();
                // Reads the file value at click time so the current path and media id are used.
                FieldValue fieldValue = field.getAttachment();
                if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri data;
                    if (Build.VERSION.SDK_INT >= 24) {
                        data = FileProvider.getUriForFile(context,
                                "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        data = Uri.fromFile(file);
                    }

                    intent.setDataAndType(data, fieldValue.getMimeType());
                    // Checking for a handler avoids ActivityNotFoundException when no app can open
                    // this MIME type.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.d("FormFragment", "No Intent available to handle action");
                    }

                } else if (TextUtils.isEmpty(fieldValue.getLocalPath())
                        && fieldValue.getMediaId() != null) {
                    AppUtils.prepareStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia", "From form",
                            getClass().getSimpleName());
                    if (fieldValue.getMediaId() != null) {
                        fieldValue.setLocalPath(null);
                        // The first click starts a download (null becomes true). Later clicks
                        // toggle the flag, and the button text follows it.
                        if (fieldValue.isDownloading() == null) {
                            fieldValue.setDownloading(true);
                        } else {
                            fieldValue.setDownloading(!fieldValue
                                    .isDownloading());
                        }

                        if (fieldValue.isDownloading()) {
                            viewImageButton.setText(context.getResources()
                                    .getString(R.string.downloading_image));
                        } else {
                            viewImageButton.setText(context
                                    .getResources().getString(
                                            R.string.download_image));
                        }

                        attachmentStore3.saveAttachment(fieldValue);
                        // Pending downloads are keyed by file value id. An entry already queued is
                        // kept rather than replaced.
                        if (!pendingDownloads.containsKey(fieldValue.getLocalId())) {
                            pendingDownloads.put(fieldValue.getLocalId(), fieldValue);
                        }
                        // Runs on every click, whether the flag was just set or cleared.
                        downloadMissingMedia();
                    }
                }

            }


        });
        viewImageButton.setId(R.id.view_button);
        editControlsLinearLayout.addView(viewImageButton, createHalfWeightLayoutParams());



        Button deleteImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            deleteImageButton.setAllCaps(true);
        }
        deleteImageButton.setBackgroundResource(0);
        deleteImageButton.setText(R.string.delete_image);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue fieldValue = field.getAttachment();
                // Get the path of the image, then delete the image file and clear path from file value.
                String fullPath = fieldValue.getLocalPath();
                // Path and media id are cleared and the form refreshed before any file is touched,
                // so the field shows empty even if deletion fails.
                fieldValue.setLocalPath(null);
                fieldValue.setMediaId(null);

                refreshForm(true, false, RefreshSource.FromNormal);

                // Only files under the app directory are deleted. Other paths, or an empty one,
                // are just unlinked from the field.
                if (TextUtils.isEmpty(fullPath) || !fullPath.startsWith(AppUtils.getMediaDirectoryPath())) {

                    return;
                }
                // A file still referenced elsewhere is kept on disk.
                if (isReferenced(fullPath)){

                    return;
                }
                File file = new File(fullPath);
                if (file.delete()) {
                    Toast.makeText(context, "Deleted " + fullPath,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Could not delete " + fullPath,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteImageButton.setId(R.id.delete_button);
        editControlsLinearLayout.addView(deleteImageButton,
                createHalfWeightLayoutParams());

        editControlsLinearLayout
                .setId(R.id.edit_controls_layout);
        finalLayout
                .addView(editControlsLinearLayout, rowLayoutParams);

        LinearLayout imageRelatedButtonsLayout = new LinearLayout(context);
        imageRelatedButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button captureImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            captureImageButton.setAllCaps(true);
        }
        captureImageButton.setBackgroundResource(0);
        captureImageButton.setText(R.string.capture_image);
        captureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                // Request code 12 marks a camera capture result for this field; pick uses 3.
                startImageCapture(12);
            }
        });
        captureImageButton.setId(R.id.capture_button);
        imageRelatedButtonsLayout.addView(captureImageButton,
                createHalfWeightLayoutParams());
        Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setText(R.string.pick_image);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                pickImage(3);
            }
        });
        imageRelatedButtonsLayout.addView(pickImageButton,
                createHalfWeightLayoutParams());
        finalLayout
                .addView(imageRelatedButtonsLayout, rowLayoutParams);
        pickImageButton.setId(R.id.pick_button);
        layout.addView(finalLayout, rowLayoutParams);

        field.setView(finalLayout);
        field.setFallbackView(captureImageButton);
    }

    /**
     * Shows a blocking "loading" alert, then rebuilds the form 250 ms later so the alert can
     * appear first. When context is null nothing happens, not even the refresh.
     */
    void reloadForm(final RefreshSource source) {
        if (context != null) {
            showBlockingMessage(context.getString(R.string.loading));
            // The Thread object is only used as a Runnable. The handler calls its run() on the
            // handler's own looper thread, and no new thread is ever started.
            uiHandler.postDelayed(new Thread(new Runnable() {
                public void run() {
                    refreshForm(true, false, source);
                    dismissDialog();
                    // The saving flag is cleared only after the rebuild and dialog dismissal have
                    // both run.
                    isSaving = false;
                }
            }), 250);

        }
    }

    void addSectionTitle(final FormField field, LinearLayout layout) {

        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);

        tv.setTypeface(Typeface.DEFAULT_BOLD);

        tv.setText(field.getLabel());
        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = createLayoutParamsWeighted();
        labelLayout.addView(tv, layoutParams);

        // The hosting context must be a BaseActivity, or this cast throws.
        labelLayout.setBackgroundColor(((BaseActivity)context).getPrimaryColor());

        layout.addView(labelLayout, createWeightedLayoutParams());

        field.setView(labelLayout);
        // The field keeps the header colour so later styling can reuse it.
        field.setBackgroundColor(((BaseActivity)context).getPrimaryColor());

    }

    void addLocationField(final FormField field, LinearLayout layout) {
        boolean isApplicable = false;
        if (field.isApplicable() != null) {
            isApplicable = field.isApplicable();
        }


        TextInputLayout locationTextInputLayout = new TextInputLayout(context);


        ImageView helpIconImageView = new ImageView(context);
        LinearLayout.LayoutParams params = null;

        final LinearLayout topLinearLayout = new LinearLayout(context);
        topLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        helpIconImageView.setImageResource(R.drawable.show_help_text_icon);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EditText locationEditText = new EditText(context);
        locationEditText.setId(R.id.pick_location_edittext);
        Button pickLocationButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            pickLocationButton.setAllCaps(true);
        }
        pickLocationButton.setBackgroundResource(0);
        locationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        pickLocationButton.setId(R.id.pick_location_button);
        pickLocationButton.setText(R.string.pick_a_location);
        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                final Intent locationPickerFromMapIntent = new Intent(
                        context, LocationPickerFromMapActivity.class);

                try {
                    // The stored value is "latitude,longitude".
                    if (!TextUtils.isEmpty(field.getValue()) && field.getValue().indexOf(",") != -1) {
                        String[] latLongArray = field.getValue().split(",");
                        locationPickerFromMapIntent.putExtra("latitude",
                                Double.parseDouble(latLongArray[0]));
                        locationPickerFromMapIntent.putExtra("longitude",
                                Double.parseDouble(latLongArray[1]));
                    }
                    // Inside the try, a malformed coordinate skips starting the picker altogether,
                    // rather than opening it without a position.
                    startActivityForResult(locationPickerFromMapIntent,
                            7);

                } catch (NumberFormatException e) {
                }
            }
        });
        LinearLayout finaLinearLayout = new LinearLayout(context);
        finaLinearLayout.setOrientation(LinearLayout.VERTICAL);
        finaLinearLayout.addView(topLinearLayout);
        locationTextInputLayout.addView(locationEditText, rowLayoutParams);
        topLinearLayout.addView(locationTextInputLayout, createLayoutParamsWeighted());
        topLinearLayout.addView(helpIconImageView, params);

        String helpText = FieldSpecStore.getInstance(context).getHelpText(field.getFieldSpecId());

        // The help icon is hidden when the help text is missing or whitespace only.
        if(TextUtils.isEmpty(helpText) || helpText.trim().isEmpty()) {
            helpIconImageView.setVisibility(View.GONE);
        }else{
            helpIconImageView.setVisibility(View.VISIBLE);
        }
        helpIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog helpTextAlertDialog = new AlertDialog.Builder(
                        context)
                        .setTitle(
                                "Info")
                        .setMessage(
                                helpText)
                        .setPositiveButton(
                                "CLOSE",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                }).create();
                // Touching outside does not dismiss the help dialog; CLOSE or back does.
                helpTextAlertDialog.setCanceledOnTouchOutside(false);
                helpTextAlertDialog.show();
            }
        });

        finaLinearLayout.addView(pickLocationButton, rowLayoutParams);
        layout.addView(finaLinearLayout, rowLayoutParams);

        if (allowReassign && field.hasDependents()) {
            locationEditText.setOnFocusChangeListener(this);
        } else if (allowEdit2 && field.hasDependents()) {
            locationEditText.setOnFocusChangeListener(this);
        } else if (allowEdit && field.isEditable()) {
            locationEditText.setOnFocusChangeListener(this);
        }


        field.setView(finaLinearLayout);
        field.setFallbackView(locationEditText);
        field.setInputLayout(locationTextInputLayout);

        // The tag carries the field so code handling this view can find which field it belongs to.
        locationEditText.setTag(field);
        locationEditText.setOnFocusChangeListener(this);
        locationTextInputLayout.setId(R.id.label_for_view);
        AppUtils.styleFieldView(layout, locationTextInputLayout, appContext);
        setEditorActionListener(locationEditText, field);
        AppUtils.applyTextFilters(locationEditText, appContext);

    }

    public void openAppSettings() {
        final Intent intent = new Intent();
        // A "package:" URI opens this app's own details page in system settings.
        final Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri);
        startActivity(intent);
    }

    /**
     * Fills a type-15 field from another employee field. The dependency key has the form
     * "<elementId>_<fieldCode>", for example "42_dept" gives element "42" and field code "dept".
     * It must contain an underscore. Nothing happens when the key is already present in
     * inputValues.
     */
    public void fillDependentValue(FormField field, HashMap<String, Object> inputValues){

        // If field is employee dep field.
        if (field.getType().intValue() == 15 && !inputValues.containsKey(field.getDependencyKey()) && !TextUtils.isEmpty(field.getDependencyKey())){

            // If employee element field value is present in inputValues, get employee id and
            // set dep field value to employee's field value.
            String employeeElementId = field.getDependencyKey().split("_")[0];
            // The element's value in inputValues is read as an employee id, so it must parse as a
            // long.
            if (inputValues.containsKey(employeeElementId) && inputValues.get(employeeElementId) != null){

                Employee employee = employeeRepository.getEmployee(
                        Long.parseLong(inputValues.get(employeeElementId).toString()));
                String valueDisplayCode = FieldOptionsDb.getInstance(context)
                        .getDisplayCodes(field.getDisplayCodeId());

                Long fieldIdFromEmployeeId = employee.getEntityId();
                // An employee without an entity id (null or 0) leaves inputValues unchanged.
                if (fieldIdFromEmployeeId == null || fieldIdFromEmployeeId == 0){

                    return;
                }
                Long serverIdFromId = recordStore.getRemoteId(fieldIdFromEmployeeId);
                if (serverIdFromId != null){

                    String employeeElementFieldCode = field.getDependencyKey().split("_")[1];
                    FieldSpec employeeElementField = dataStore.getFieldSpec(serverIdFromId, employeeElementFieldCode);
                    if (employeeElementField == null){

                        return;
                    }
                    FieldValue2 employeeElelmentValue = formFieldRepo.getFieldValue(fieldIdFromEmployeeId, employeeElementField.getId());
                    // The stored value is itself an employee id. It is copied only when that
                    // employee's code occurs as a substring of the field's display codes string.
                    if (employeeElelmentValue != null && employeeElelmentValue.getValue() != null && valueDisplayCode.contains(employeeRepository.getEmployee(
                            Long.parseLong(employeeElelmentValue.getValue())).getEmployeeNumber().toString())){

                        inputValues.put(field.getDependencyKey(), employeeElelmentValue.getValue());
                    }
                }
            }
        }

    }

    @Override
    public Long resolveId(DbSession session, boolean b) {
        // The session argument is not used; the id comes from saveFormForCurrentUser.
        return saveFormForCurrentUser(b, false);
    }

    void addMultiPickField(final FormField field, final LinearLayout layout,
                           final int filterBasedOnX, final int displayNameOfX) {

        LinearLayout finalLinearLayout = new LinearLayout(context);
        finalLinearLayout.setOrientation(LinearLayout.VERTICAL);

        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);

        // Selected ids are stored like "[12, 34]". Brackets are stripped and each id trimmed,
        // giving "12" and "34". Each id must parse as a long customer id.
        String listOfIds = field.getValue();
        String[] idsArr = null;
        boolean hasIds = false;

        if (!TextUtils.isEmpty(listOfIds)) {
            hasIds = true;
            listOfIds=listOfIds.replace("[", "").replace("]", "").trim();
            idsArr = listOfIds.split(",");
        }

        if (hasIds && idsArr != null && idsArr.length > 0) {
            for (int i = 0; i < idsArr.length; i++) {

                idsArr[i] = idsArr[i].trim();
                final LinearLayout listItemLinearLayout = new LinearLayout(context);
                listItemLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                final LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                trlp.leftMargin = 0;
                trlp.rightMargin = 0;
                trlp.topMargin = 0;
                trlp.bottomMargin = 0;
                final TextView textView = new TextView(context);
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                textView.setPadding(0, 10, 0, 5);
                textView.setText(apiStore.getCustomerName(
                        Long.parseLong(idsArr[i])));
                listItemLinearLayout.addView(textView, trlp);

                final LinearLayout.LayoutParams trlp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                trlp2.leftMargin = 6;
                trlp2.rightMargin = 0;
                trlp2.topMargin = 0;
                trlp2.bottomMargin = 0;
                final TextView deleteButton = new TextView(context);
                deleteButton.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                deleteButton.setPadding(0, 10, 0, 5);
                deleteButton.setText(" X ");
                // The tag holds the trimmed id, so the X removes exactly the row it sits on.
                deleteButton.setTag(R.id.delete_list_item, idsArr[i]);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String id = (String) v
                                .getTag(R.id.delete_list_item);
                        String listOfIds = field.getValue();
                        String[] idsArr = null;

                        if (!TextUtils.isEmpty(listOfIds)
                                && !TextUtils.isEmpty(id)) {
                            idsArr = listOfIds.split(",");

                            field.setValue(AppUtils.removeValue(idsArr,
                                    id));

                        }

                        selectedItem = field;
                        // The form is rebuilt so the list reflects the removed id.
                        reloadForm(RefreshSource.FromNormal);

                    }
                });

                listItemLinearLayout.addView(deleteButton, trlp2);

                finalLinearLayout.addView(listItemLinearLayout,
                        itemLayoutParams);
                AppUtils.applyListDividers(context, finalLinearLayout);

            }
            // The grey background is applied only when at least one id is listed.
            finalLinearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        }

        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;

                String[] idsArr = null;

                // Ids already picked in this session take precedence over the saved value.
                if (!TextUtils.isEmpty(field.getValue())) {
                    String listOfIds = field.getValue();

                    if (!TextUtils.isEmpty(listOfIds)) {
                        listOfIds = listOfIds.replaceAll(" ", "");
                        idsArr = listOfIds.split(",");
                    }
                } else if (!TextUtils.isEmpty(field.getValue())) {
                    String listOfIds = field.getValue();
                    if (!TextUtils.isEmpty(listOfIds)) {
                        listOfIds.replace(" ", "");
                        idsArr = listOfIds.split(",");
                        for (int i = 0; i < idsArr.length; i++) {
                            idsArr[i] = idsArr[i].trim();
                            // The saved value holds server ids. Each is mapped to a local id, and
                            // the server id is kept when no local id exists.
                            final Long idVal = apiStore.getLocalIdByRemoteId(
                                    Long.parseLong(idsArr[i]));
                            if (idVal != null) {
                                idsArr[i] = idVal + "";
                            }
                        }
                    }
                }
                List<FilterCriteria> customerFilterCriterias = new ArrayList<>();
                // Only mode 1 sends customer filter criteria; otherwise the picker gets an empty
                // list.
                if (filterBasedOnX == 1){
                    customerFilterCriterias = resolveDisplayValues(field, 1);
                }


                final Intent customerSelectionIntent = new Intent(
                        context, CustomersActivity.class);
                customerSelectionIntent.putExtra("ids", idsArr);
                customerSelectionIntent.putExtra("filteringCriterias", (ArrayList<FilterCriteria>) customerFilterCriterias);
                customerSelectionIntent.setAction("pick_multi_customers");
                // Request code 34 marks the multi-customer pick result.
                startActivityForResult(customerSelectionIntent,
                        34);
            }
        });
        layout.addView(finalLinearLayout, rowLayoutParams);
        layout.addView(pickButton, rowLayoutParams);
        field.setView(finalLinearLayout);
        field.setFallbackView(pickButton);
        pickButton.setText("Click to pick " + field.getLabel());
    }

    /**
     * Options are entity names for the field's spec, and only when type is 1. Any other type gives
     * an empty list and no options.
     */
    void addMultiSelectField(final FormField field, LinearLayout layout, final int type) {
        Button multiSelectButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            multiSelectButton.setAllCaps(true);
        }
        multiSelectButton.setBackgroundResource(0);

        final List<String> entityNames = new ArrayList<String>();

        if (type == 1) {
            if (field.hasDependents()) {
                final List<String> names = fieldOptionsDb.getOptionValues(field.getFieldSpecId());
                entityNames.addAll(names);
            } else {
                final List<String> names = fieldOptionsDb.getOptionValues(field.getFieldSpecId());
                entityNames.addAll(names);
            }

        }

        final int size = entityNames.size();
        String[] customerNamesArray = new String[entityNames.size()];
        customerNamesArray = entityNames
                .toArray(customerNamesArray);

        final boolean[] checkedvalues = new boolean[size];
        // The saved value is a comma-separated id list. For example "5, 9" becomes ids 5 and 9,
        // which are mapped to names and checked at their positions.
        if (!TextUtils.isEmpty(field.getValue())) {
            String listOfIds = field.getValue();
            if (!TextUtils.isEmpty(listOfIds)) {

                listOfIds = listOfIds.replace(" ", "");
                if (!TextUtils.isEmpty(listOfIds)) {

                    final String[] idsArr = listOfIds.split(",");
                    if (idsArr != null) {
                        for (int i = 0; i < idsArr.length; i++) {
                            idsArr[i] = idsArr[i].trim();
                            if (type == 1) {
                                idsArr[i] = fieldOptionsDb.getOptionValue(
                                        Long.parseLong(idsArr[i]));
                            }

                            if (entityNames.contains(idsArr[i])) {
                                // indexOf finds the first occurrence, so with duplicate names only
                                // the first entry is checked.
                                checkedvalues[entityNames.indexOf(idsArr[i])] = true;
                            }
                        }
                    }
                }
            }
        }

        // The names and checked flags are handed to the listener together; both arrays have the
        // same length and order.
        multiSelectButton.setOnClickListener(new MultiChoiceClickListener(this, field, customerNamesArray, checkedvalues, multiSelectButton));
        layout.addView(multiSelectButton, rowLayoutParams);
        field.setView(multiSelectButton);
        AppUtils.styleFieldView(layout, multiSelectButton, appContext);

    }

    /**
      * Builds the list of picked entities, each with an " X " remover, plus a button that opens the
      * multi-select entity picker.
      */
    void buildEntityPicker(FormField y2, LinearLayout
            rowContainer, int parentFilterType, int activatePickMode) {
        LinearLayout labelContainer = new LinearLayout(context);
        labelContainer.setOrientation(LinearLayout.VERTICAL);

        Button b = new Button(context);
        int sdk = Build.VERSION.SDK_INT;
        // setAllCaps needs API 14 or later.
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            b.setAllCaps(true);
        }

        // Resource 0 clears the button background.
        b.setBackgroundResource(0);
        String idLabelMappingList = y2.getValue();

        // Selected ids are kept as a bracketed, comma-separated list; for example "[12, 7]" becomes
        // the tokens "12" and " 7", each trimmed before use.
        if(!TextUtils.isEmpty(idLabelMappingList)) {
            idLabelMappingList = idLabelMappingList.replace("[", "");
            idLabelMappingList = idLabelMappingList.replace("]", "");
            idLabelMappingList = idLabelMappingList.trim();
            String[] idLabelMappingListTokens = idLabelMappingList.split(",");
            if (idLabelMappingListTokens != null && idLabelMappingListTokens.length > 0) {
                for (int i = 0; i < idLabelMappingListTokens.length; i++) {
                    // A literal "null" token produces no row.
                    if(idLabelMappingListTokens[i].equals("null")) {
                        continue;
                    }
                    idLabelMappingListTokens[i] = idLabelMappingListTokens[i].trim();
                    LinearLayout innerLayout = new LinearLayout(context);
                    innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams innerLayoutParms = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    innerLayoutParms.setMargins(0, 0, 0, 0);
                    TextView tv = new TextView(context);
                    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    tv.setPadding(0, 10, 0, 5);
                    // parseLong throws NumberFormatException on any token that is not numeric.
                    String displayVal = categoryStore.getCustomEntityName(Long.parseLong(idLabelMappingListTokens[i]));
                    tv.setText(displayVal);
                    innerLayout.addView(tv, innerLayoutParms);
                    innerLayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    innerLayoutParms.setMargins(6, 0, 0, 0);
                    tv = new TextView(context);
                    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    tv.setPadding(0, 10, 0, 5);
                    tv.setText(" X ");
                    tv.setTag(R.id.delete_list_item, idLabelMappingListTokens[i]);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String value = (String)v.getTag(R.id.delete_list_item);
                            // The list is read again at click time, so any removals made since the rows were
                            // built are honoured.
                            String idLabellMappingList = y2.getValue();
                            if(!TextUtils.isEmpty(idLabellMappingList) && !TextUtils.isEmpty(value)) {
                                String[] idLabellMappingListTokens = idLabellMappingList.split(",");
                                y2.setValue(AppUtils.removeValue(idLabellMappingListTokens, value));
                            }
                            // selectedItem is set before reloadForm so the reload can tell which field changed.
                            selectedItem = y2;
                            reloadForm(RefreshSource.FromNormal);
                        }

                    });
                    innerLayout.addView(tv, innerLayoutParms);
                    labelContainer.addView(innerLayout, itemLayoutParams);
                    AppUtils.applyListDividers(context, labelContainer);
                }
                // The grey background is applied only when there are ids to list.
                labelContainer.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
            }
        }
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = y2;
                String[] idLabelMappingListTokens = null;
                // With nothing selected yet, the parent ids seed the picker. Each is mapped to its entity
                // id where resolveEntityId finds one, and kept unchanged otherwise.
                if (TextUtils.isEmpty(y2.getValue())) {
                    if (!TextUtils.isEmpty(y2.getParentIds())) {
                        String parentIds = y2.getParentIds();
                        if(!TextUtils.isEmpty(parentIds)) {
                            parentIds.replace(" ", "");
                            idLabelMappingListTokens = parentIds.split(",");
                            // map each parent id to its entity id where one is known
                            for (int i = 0; i < idLabelMappingListTokens.length; i++) {
                                idLabelMappingListTokens[i] = idLabelMappingListTokens[i].trim();
                                Long excludedId = categoryStore.getLocalId(Long.parseLong(idLabelMappingListTokens[i]));
                                if (excludedId != null) {
                                    idLabelMappingListTokens[i] = "" + excludedId;
                                }
                            }
                        }
                    }
                }
                else {
                    String selectedIds = y2.getValue();
                    if (!TextUtils.isEmpty(selectedIds)) {
                        // Spaces are stripped before splitting, so "4, 9" yields {"4","9"}.
                        idLabelMappingListTokens = selectedIds.replaceAll(" ","").split(",");
                    }
                }

                // Starts as an empty list so the extra is always present, even when no parent filter
                // applies.
                List<FilterCriteria> customerFilterList = new ArrayList<FilterCriteria>();
                if (parentFilterType == 1) {
                    customerFilterList = resolveDisplayValues(y2, 1);
                }

                Intent i = new Intent(context, EntitiesForMultiListActivity.class);
                i.setAction("pick");
                i.putExtra("ids", idLabelMappingListTokens);
                i.putExtra("filteringCriterias", (ArrayList<FilterCriteria>) customerFilterList);
                // The entity type id is stored as text and must parse as a long.
                i.putExtra("_id", Long.parseLong(y2.getTypeExtra()));
                // Request code 9 marks an entity pick. The form picker uses 31.
                startActivityForResult(i, 9);
            }
        });

        rowContainer.addView(labelContainer, rowLayoutParams);
        rowContainer.addView(b, rowLayoutParams);

        // The field keeps both views so later refreshes can update them.
        y2.setView(labelContainer);
        y2.setFallbackView(b);

        b.setText("Click to pick " + y2.getLabel());
    }

    public void openFormPicker(FormField y2, Long filterDebugId) {
        ArrayList<FilterCriteria> filteringCriterias = resolveLookupValues(y2, 1, null);
        Intent intent = FormsActivity.createIntent(
                context, filterDebugId, FormsActivity.LaunchMode.PICK, formId,
                null, null,
                filteringCriterias);
        startActivityForResult(intent, 31);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentActivityName(null);
        super.onActivityResult(requestCode, resultCode, data);
        boolean compressMedias = settings.getBoolean("compressMedias", false);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    long localCustomerId = 0;
                    localCustomerId = data.getLongExtra("localCustomerId", 0);
                    if(localCustomerId != 0 && apiStore.customerExists(localCustomerId)){
                        selectedItem.setValue( "" + localCustomerId);
                        if(selectedItem.getView() instanceof Button){
                            ((Button)selectedItem.getView()).setText(apiStore.getCustomerName(localCustomerId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                            if(selectedItem.getSubType() != null && selectedItem.getSubType().equals(EffortProvider.ProviderKeys.SUB_TYPE_CUSTOMER)){
                                populateFields();
                            }
                        }
                    }
                    else
                    {
                        selectedItem.setValue( null);
                        if(selectedItem.getView() instanceof Button)
                            ((Button)selectedItem.getView()).setText("Pick a " + settings.getString("label_customer_singular","Customer").toLowerCase());
                    }
                    clearDependentValues(selectedItem, localCustomerId);
                    collectValues();
                    break;
                case 3:
                    if (data != null && data.getData() != null) {
                        FieldValue value=selectedItem.getAttachment();
                        value.setDirty(true);
                        // image attachment
                        Uri selectedImageUri = data.getData();
                        Cursor cursor;
                        String path;
                        if (selectedImageUri!=null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                cursor=context.getContentResolver().query(selectedImageUri,new String[]{
                                        MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : ""), },
                                        null,null,null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);

                                if (TextUtils.isEmpty(path) || isInsideAppData(path)){
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }

                                AppUtils.copyFile(context, path, mediaPath);
                                if (compressMedias) {
                                    value.setLocalPath(mediaPath);
                                    value.setMimeType("image/jpeg");
                                    AppUtils.compressImage(mediaPath, context);
                                } else {
                                    value.setLocalPath(mediaPath);
                                    value.setMimeType(cursor.getString(1));
                                }

                                cursor.close();
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } else if (selectedImageUri!=null && "file".equals(selectedImageUri.getScheme())){
                            path = selectedImageUri.getPath();
                            if (isInsideAppData(path)) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            AppUtils.copyFile(context, path, mediaPath);
                            if (compressMedias) {
                                value.setLocalPath(mediaPath);
                                value.setMimeType("image/jpeg");
                                AppUtils.compressImage(mediaPath, context);
                            } else {
                                value.setMimeType(data.getType());
                                value.setLocalPath(mediaPath);
                            }
                        } else{
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        if (value.getMimeType() != null && value.getMimeType().startsWith("image/")) {
                            if(compressMedias){
                                new CompressImageTask(mediaPath, selectedItem).execute();
                            } else {
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0 || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null && selectedItem.getView() == null
                                        && selectedItem.getLayout() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }
                        }else{
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;

                case 4:
                    if (data != null && data.getData() != null) {
                        FieldValue value = selectedItem.getAttachment();
                        value.setDirty(true);
                        Uri selectedImageUri = data.getData();
                        Cursor cursor;
                        String path;
                        if (selectedImageUri != null
                                && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                cursor = context.getContentResolver()
                                        .query(selectedImageUri,
                                                new String[]{MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : "")}, null,
                                                null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)){
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                AppUtils.copyFile(context, path, mediaPath);
                                value.setLocalPath(mediaPath);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } else if (selectedImageUri != null && "file".equals(selectedImageUri.getScheme())) {
                            path = selectedImageUri.getPath();
                            if (isInsideAppData(path)) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            AppUtils.copyFile(context, path, mediaPath);
                            value.setMimeType(data.getType());
                            value.setLocalPath(mediaPath);
                        }else{
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        if (value.getMimeType() != null && value.getMimeType().startsWith("image/")) {
                            File imageFile = new File(value.getLocalPath());
                            if (imageFile.length() == 0 || !imageFile.exists()) {
                                value.setLocalPath(null);
                                value.setDirty(false);
                            } else {
                                value.setFileSize(imageFile.length());
                            }
                            value.setThumbnail(null); // set thumbnail to null to regenerate it
                            if (selectedItem != null && selectedItem.getView() == null
                                    && selectedItem.getLayout() == null) {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            } else {
                                refreshForm(true, false, RefreshSource.FromNormal);
                            }
                        } else {
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;
                case 5:
                    long localEntityId = 0;
                    localEntityId = data.getLongExtra("localEntityId", 0);
                    if (localEntityId != 0 && categoryStore.entityExists(Long.parseLong(selectedItem.getTypeExtra()), localEntityId)) {
                        selectedItem.setValue("" + localEntityId);
                        if(selectedItem.getView() instanceof Button){
                            ((Button)selectedItem.getView()).setText(categoryStore.getCustomEntityName(localEntityId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        selectedItem.setValue(null);
                        if(selectedItem.getView() instanceof Button)
                            ((Button)selectedItem.getView()).setText("Pick " + selectedItem.getLabel());
                    }
                    collectValues();
                    break;
                case 6:
                    String scannedText = data.getStringExtra("SCAN_RESULT");

                    // Checking if the Scanned text linkedField to Edittext or Label
                    if (selectedItem.getView()!=null && selectedItem.getView() instanceof EditText) {
                        ((EditText) selectedItem.getView()).setText(scannedText);
                    }
                    break;
                case 7:
                    String lat = data.getStringExtra("latitude");
                    String lng = data.getStringExtra("longitude");

                    // the picked location is stored as "lat,lng"
                    selectedItem.setValue(lat+","+lng);

                    if (selectedItem.getView() instanceof LinearLayout) {
                        View vv = ((LinearLayout) selectedItem.getView()).getChildAt(0);
                        if (vv instanceof LinearLayout) {
                            ((TextInputLayout) ((LinearLayout) vv).getChildAt(0)).getEditText()
                                    .setText(lat+","+lng);
                            if (allowReassign && selectedItem.hasDependents()
                                    || allowEdit2 && selectedItem.hasDependents()) {
                                reloadForm(RefreshSource.FromOnActivityResult);
                            }
                        }
                    }
                    break;
                case 9:
                    captureRequested = true;
                    ArrayList<String> localEntityIds = data.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> selectedOptionValues = new ArrayList<>();
                    if (localEntityIds != null && localEntityIds.size()>0) {
                        for (int i = 0; i < localEntityIds.size(); i++) {
                            selectedOptionValues.add(localEntityIds.get(i));
                        }
                        String valuesOfEntity = TextUtils.join(", ", selectedOptionValues);
                        selectedItem.setValue(valuesOfEntity);
                        if(selectedItem.getView() instanceof LinearLayout)
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }else{
                        selectedItem.setValue(null);
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }
                    collectValues();
                    break;

                case 11:
                    long employeeId = 0;
                    employeeId = data.getLongExtra("localEmployeeId", 0);
                    if (data.hasExtra("in.dorsanex.effortplus.workSharingEmpIds")) {
                        selectedIds = data.getStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds");
                        workCode = TextUtils.join(",", selectedIds);
                        overrideText = employeeRepository.getEmployeeNames(workCode);
                    }
                    if (employeeId != 0 && employeeRepository.employeeExists(employeeId)) {
                        if(selectedItem.getRefreshOnPick()!=null && selectedItem.getRefreshOnPick()){
                            isRefreshing=true;
                        }else{
                            isRefreshing=false;
                        }
                        selectedItem.setValue( "" + employeeId);
                        if(selectedItem.getView() instanceof Button){
                            ((Button)selectedItem.getView()).setText(employeeRepository.getEmployeeName(employeeId)+ (selectedItem.getSubType() != null ? overrideText : ""));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    }
                    else
                    {
                        selectedItem.setValue( null);
                        if(selectedItem.getView() instanceof Button)
                            ((Button)selectedItem.getView()).setText("Pick a Employee");
                    }
                    collectValues();
                    break;
                case 12:
                    if (mediaPath != null) {
                        AppUtils.registerMediaFile(mediaPath, context);
                        if(compressMedias) {
                            AppUtils.compressImage(mediaPath, context);
                            new ImageAttachTask(mediaPath, selectedItem).execute();
                        } else {
                            FieldValue value = selectedItem.getAttachment();
                            value.setDirty(true);
                            value.setMimeType("image/jpeg");
                            value.setLocalPath(mediaPath);
                            value.setThumbnail(null); // set thumbnail to null to regenerate it
                            File imageFile = new File(mediaPath);
                            if (imageFile.length() == 0 || !imageFile.exists()) {
                                value.setLocalPath(null);
                                value.setDirty(false);
                            } else {
                                value.setFileSize(imageFile.length());
                            }
                            if (selectedItem != null && selectedItem.getView() == null
                                    && selectedItem.getLayout() == null) {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            } else {
                                refreshForm(true, false, RefreshSource.FromNormal);
                            }
                        }
                    }

                    break;
                case 13:
                    if (mediaPath != null) {
                        if (compressMedias) {
                            AppUtils.compressImage(mediaPath, context);
                        }
                        FieldValue value = selectedItem.getAttachment();
                        value.setDirty(true);
                        value.setMimeType("image/png");
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getView() == null
                                && selectedItem.getLayout() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                case 16:
                    if (data != null && data.getData() != null) {
                        try {
                            FieldValue value = selectedItem.getAttachment();
                            value.setDirty(true);
                            value.setCaptured(false);
                            Uri uri = data.getData();
                            Cursor cursor;
                            String path;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : "")},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                value.setLocalPath(path);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                path = uri.getPath();
                                if (isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                value.setMimeType(data.getType());
                                if(TextUtils.isEmpty(data.getType())){
                                    value.setMimeType(AppUtils.getMimeType(path));
                                }
                                value.setLocalPath(path);
                            }
                            else{
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            if (value.getMimeType() != null && value.getMimeType().startsWith("audio/")) {
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getView() == null
                                        && selectedItem.getLayout() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }else{
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;
                case 17:
                    if (data != null && data.getData() != null) {
                        try {
                            FieldValue value = selectedItem.getAttachment();
                            value.setDirty(true);
                            value.setCaptured(false);
                            Uri uri = data.getData();
                            Cursor cursor;
                            String path;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA, (Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : ""), (Build.VERSION.SDK_INT >= 8 ? MediaStore.Video.Media.SIZE : "")},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                int restrictedMb = settings.getInt("pickVideoFileSizeRestriction", 20);
                                long fileSize = Long.parseLong(cursor.getString(2));

                                if (fileSize > (restrictedMb * 1024 * 1024)) {
                                    Toast.makeText(context, "File size exceeds,should be less than or equal to " + restrictedMb + " MB.", Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                value.setLocalPath(path);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                path = uri.getPath();
                                if (isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                value.setMimeType(data.getType());
                                if(TextUtils.isEmpty(data.getType())){
                                    value.setMimeType(AppUtils.getMimeType(path));
                                }
                                value.setLocalPath(path);
                            }
                            else{
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            if (value.getMimeType() != null && value.getMimeType().startsWith("video/")) {
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getView() == null
                                        && selectedItem.getLayout() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }else{
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;

                case 20:
                    Uri contactData = data.getData();
                    String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
                    Cursor c = context.getContentResolver().query(contactData, projection, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        c.moveToFirst();
                        contactPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    else{
                        Toast.makeText(context, context.getResources().getString(R.string.pick_contact_error), Toast.LENGTH_SHORT).show();
                    }
                    if (c != null) {
                        c.close();
                    }

                    // show the picked number if the field is an EditText
                    if (selectedItem.getView()!=null && selectedItem.getView() instanceof EditText) {
                        ((EditText) selectedItem.getView()).setText(contactPhone);
                    }
                    break;

                    case 21:
                    if (data != null && data.getData() != null) {
                        Cursor cursor = null;
                        try {
                            Uri uri = data.getData();
                            String scheme = uri.getScheme();
                            String path = "";
                            String mimetype = "";
                            long fileSize=0;
                            if (!"content".equals(scheme) && !"file".equals(scheme)) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else if (!"content".equals(scheme)) {
                                if ("file".equals(scheme)) {
                                    path = AppUtils.getPathFromUri(context, uri);
                                    File imageFile = new File(uri.getPath());
                                    fileSize = imageFile.length();
                                    mimetype = AppUtils.getMimeType(Uri.fromFile(imageFile).toString());
                                }
                            } else{
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA, Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : "", Build.VERSION.SDK_INT >= 8 ? MediaStore.Video.Media.SIZE : ""},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0)!=null && !cursor.getString(0).isEmpty()? cursor.getString(0):AppUtils.getPathFromUri(context,uri);
                                mimetype = cursor.getString(1);
                                fileSize = Long.parseLong(cursor.getString(2));
                            }
                            FieldValue value = selectedItem.getAttachment();
                            value.setDirty(true);
                            value.setCaptured(false);
                            if (TextUtils.isEmpty(path) || isInsideAppData(path)
                                    || ("file".equals(scheme) && isInsideAppData(uri.getPath()))) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else if (fileSize > (selectedItem.getLimitSize() ? (selectedItem.getImageMaxSize() * 1024) : (10 * 1024 * 1024))) {
                                Toast.makeText(context,
                                        "File size is more than acceptable size limit.", Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else {
                                File dir = context.getApplicationContext().getFilesDir();
                                String filePath = dir.getAbsolutePath() + "/doc-" + AppUtils.generateFileId() + "." + mimetype.split("/")[1];
                                AppUtils.copyUriToFile(context, uri, filePath);
                                value.setLocalPath(filePath);
                                value.setMimeType(mimetype);
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getView() == null
                                        && selectedItem.getLayout() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        finally {
                            if(cursor!=null)
                                    cursor.close();
                        }

                    }
                    break;
                case 22:
                    captureRequested = false;
                    if (mediaPath != null) {
                        FieldValue value = selectedItem.getAttachment();
                        value.setDirty(true);
                        value.setDirty(true);
                        value.setCaptured(true);
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        value.setMimeType("audio/3gpp");
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getView() == null
                                && selectedItem.getLayout() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                case 27: {
                    captureRequested = false;
                    String videoPath;
                    FieldValue value = selectedItem.getAttachment();
                    value.setLocalPath(mediaPath);
                    value.setDirty(true);
                    value.setDirty(true);
                    value.setCaptured(true);
                    if (data != null && data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            Cursor cursor;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver()
                                        .query(uri, new String[]{MediaStore.Images.Media.DATA, Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : ""}, null, null, null);
                                cursor.moveToFirst();
                                videoPath = cursor.getString(0);
                                if (isInsideAppData(videoPath)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }

                                AppUtils.copyFile(context, videoPath, mediaPath);
                                value.setLocalPath(mediaPath);
                                value.setMimeType(cursor.getString(1));

                                 cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                videoPath = uri.getPath();
                                if (isInsideAppData(videoPath)) {
                                    Toast.makeText(context,
                                            getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                AppUtils.copyFile(context, videoPath, mediaPath);
                                value.setMimeType(data.getType());
                                if (TextUtils.isEmpty(data.getType())) {
                                    value.setMimeType(AppUtils.getMimeType(videoPath));
                                }
                                value.setLocalPath(mediaPath);
                            }

                            value.setDirty(true);
                            if (!value.getMimeType().startsWith("video/")) {
                                Toast.makeText(context,
                                        getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    getString(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    if (mediaPath != null) {
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getView() == null
                                && selectedItem.getLayout() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                }
                case 31:
                    long localFormId = 0;
                    localFormId = data.getLongExtra("localFormId", 0);
                    if (localFormId != 0) {
                        selectedItem.setValue(  "" + localFormId);
                        if(selectedItem.getView() instanceof Button){
                            ((Button)selectedItem.getView()).setText(recordStore.getFormName(localFormId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        selectedItem.setValue(null);
                        if(selectedItem.getView() instanceof Button)
                            ((Button)selectedItem.getView()).setText("Pick a " + settings.getString("label_form_singular","Form").toLowerCase());
                    }
                    break;
                case 33:
                    captureRequested = false;
                    if (mediaPath != null) {
                        Log.i("FormFragment","PickerviewField: " + selectedItem);
                        FieldValue value = selectedItem.getAttachment();
                        value.setDirty(true);
                        value.setDirty(true);
                        value.setCaptured(true);
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set to null to regenerate it
                        value.setMimeType("audio/3gpp");
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getView() == null
                                && selectedItem.getLayout() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;

                case 34:
                    ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> selectedOptionValuesCustomer = new ArrayList<>();
                    if (localCustomerIds != null && localCustomerIds.size()>0) {
                        for (int i = 0; i < localCustomerIds.size(); i++) {
                            selectedOptionValuesCustomer.add(localCustomerIds.get(i));
                        }
                        String valuesOfEntity = TextUtils.join(", ", selectedOptionValuesCustomer);
                        selectedItem.setValue(valuesOfEntity);
                        if(selectedItem.getView() instanceof LinearLayout)
                            reloadForm(RefreshSource.FromOnActivityResult);
                    }else{
                        selectedItem.setValue(null);
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }
                    collectValues();
                    break;
                case 35:
                    long localCustomEntityId = data.getLongExtra("localCustomEntityId", 0);
                    if (localCustomEntityId != 0 && customEntityDao.customEntityExists(localCustomEntityId)) {
                        selectedItem.setValue( "" + localCustomEntityId);
                        if (selectedItem.getView() instanceof Button) {
                            ((Button) selectedItem.getView()).setText(customEntityDao.getCustomEntityName(localCustomEntityId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        CustomType customEntityType = entityTypeDao.getCustomType(Long.parseLong(selectedItem.getTypeExtra()));
                        selectedItem.setValue(null);
                        if (selectedItem.getView() instanceof Button)
                            ((Button) selectedItem.getView()).setText("Pick a " + customEntityType.getName());
                    }
                    collectValues();
                    break;
            }
        }
        requestFieldFocus();
    }

    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Builds two rows: view and delete on top, capture and pick below. The outer layout becomes
     * the field's view and the capture button is stored on the field.
     */
    void addSignatureControls(final FormField field, LinearLayout layout) {
        LinearLayout signatureControlsLayout = new LinearLayout(context);
        signatureControlsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editControlsLayout = new LinearLayout(context);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button viewButton = new Button(context);
        // setAllCaps exists only from API 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue signatureValue = field.getAttachment();
                // A local copy is opened directly; with no local path but a media id, the tap
                // queues or unqueues a download instead.
                if (!TextUtils.isEmpty(signatureValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(signatureValue.getLocalPath());
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, signatureValue.getMimeType());
                    // resolveActivity returns null when no installed app handles the mime type,
                    // and startActivity would then throw ActivityNotFoundException.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(signatureValue.getLocalPath()) && signatureValue.getMediaId() != null) {
                    AppUtils.prepareStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (signatureValue.getMediaId() != null) {
                        signatureValue.setLocalPath(null);
                        // A null queue flag means the value was never queued, so the first tap
                        // queues it and later taps toggle it; the label always shows the state
                        // after the toggle.
                        if (signatureValue.getDownloadQueued() == null) {
                            signatureValue.setDownloadQueued(true);
                        } else {
                            signatureValue.setDownloadQueued(!signatureValue.getDownloadQueued());
                        }
                        if (signatureValue.getDownloadQueued()) {
                            viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            viewButton.setText(context.getResources().getString(R.string.download));
                        }
                        FormFilesDb.getInstance(context).saveAttachment(signatureValue);
                        // Entries are keyed by value id, so repeated taps never add the same value
                        // twice; the transfer is started on every tap, queued or not.
                        if (!pendingDownloads.containsKey(signatureValue.getLocalId())) {
                            pendingDownloads.put(signatureValue.getLocalId(), signatureValue);
                        }
                        startFileTransfer();
                    }
                }

            }
        });
        viewButton.setId(R.id.view_button);
        editControlsLayout.addView(viewButton, createHalfWeightLayoutParams());

        Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_signature);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue signatureValue = field.getAttachment();
                String filePath = signatureValue.getLocalPath();
                // Path and media id are cleared and the form refreshed before the file is touched,
                // so the field shows empty even when the file is kept below.
                signatureValue.setLocalPath(null);
                signatureValue.setMediaId(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files under the app's media directory are deleted; a file elsewhere, such
                // as a picked image, is left in place.
                if (!TextUtils.isEmpty(filePath)
                        && filePath.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // Another value still points at this file, so it is kept; the field itself has
                    // already been cleared.
                    if (isReferenced(filePath))
                        return;
                    File file = new File(filePath);
                    if (file.delete())
                        Toast.makeText(context, "Deleted " + filePath,
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Could not delete " + filePath,
                                Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createHalfWeightLayoutParams());

        editControlsLayout.setId(R.id.edit_controls_layout);
        signatureControlsLayout.addView(editControlsLayout, rowLayoutParams);

        LinearLayout captureControlsLayout = new LinearLayout(context);
        captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_signature);
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;
                String uuid = field.getUniqueId();

                // A field with a uuid shows a message dialog first, passing the action code,
                // instead of starting capture directly.
                if (!TextUtils.isEmpty(uuid)) {
                    showMessageDialog(uuid, captureAction);
                } else {
                    startSignatureCapture(13);
                }
            }
        });
        captureButton.setId(R.id.capture_button);
        captureControlsLayout.addView(captureButton, createHalfWeightLayoutParams());

        Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setText(R.string.pick_signature);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                String uuid = field.getUniqueId();

                if (!TextUtils.isEmpty(uuid)) {
                    showMessageDialog(uuid, pickAction);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        pickImageButton.setId(R.id.pick_button);
        captureControlsLayout.addView(pickImageButton, createHalfWeightLayoutParams());

        signatureControlsLayout.addView(captureControlsLayout, rowLayoutParams);
        layout.addView(signatureControlsLayout, rowLayoutParams);
        // The field keeps its container as its view so later code can look up child buttons by id.
        field.setView(signatureControlsLayout);
        field.setFallbackView(captureButton);
    }

    @Override
    public void saveEntry(Long specId, Long formId, boolean editMode, boolean offlineMode, boolean initialized, boolean reload) {
        this.editMode = editMode;
        this.initialized = initialized;
        this.offlineMode = offlineMode;
        this.fromCustomer = offlineMode;
        if (specId != null) {
            entityId = specId;
            this.formId = formId;
            // The latest id for the spec as passed in is kept before entityId may be swapped for
            // the spec stored with an existing form, so it always reflects the caller's spec.
            lastLookupId = definitionStore.getLatestFormSpecId(entityId);
            // an existing form keeps the spec it was filled with
            if (this.formId != 0L && !this.editMode) {
                long lookUpId = recordStore.getFormSpecId(this.formId);
                // A stored spec id of 0 means none was recorded, so the passed spec stays in use.
                entityId = (lookUpId != 0) ? lookUpId : entityId;
            }
            // Whichever spec was chosen, passed in or stored with the form, is replaced by its
            // latest resolved id, but only when that id is positive.
            Long refreshId = definitionStore.getLatestFormSpecId(entityId);
            if (refreshId != null && refreshId > 0) {
                entityId = refreshId;
            }
            // The alert goes up before the load because get() below blocks this thread until
            // LoadDataTask finishes.
            showBlockingMessage(context.getString(R.string.loading));
            try {
                // When specId is null nothing loads and only the mode flags above change.
                new LoadDataTask(reload).execute().get();
            } catch (InterruptedException | ExecutionException e) {
                // loading failures are ignored
            }
        }
    }

    /**
     * Adds dropdown to the ui and sets the adapter and initializes UI listeners
     *
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addDropdownRow(FormField field, LinearLayout layout) {
        // The spinner is attached to the layout before its listener and style are applied; the
        // style call receives both.
        Spinner spinnerChoice = new Spinner(context);
        layout.addView(spinnerChoice, rowLayoutParams);
        field.setView(spinnerChoice);
        setSpinnerListener(spinnerChoice, field);
        AppUtils.styleFieldView(layout, spinnerChoice, appContext);
    }

    @Override
    public boolean isActive() {
        if (this.formId <= 0) {
            return true;
        }
        FormRecord2 form = recordStore.getForm(this.formId);
        if (form == null) {
            return true;
        }
        if (form.getActive() != null
                && !form.getActive()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds choice row which contains dropdown. Sets adapter and listeners
     *
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addChoiceRow(FormField field, LinearLayout layout) {
        // Same construction as addDropdownRow: attach, bind to the field, then set listener and
        // style.
        Spinner spinnerChoice = new Spinner(context);
        layout.addView(spinnerChoice, rowLayoutParams);
        field.setView(spinnerChoice);

        setSpinnerListener(spinnerChoice, field);
        AppUtils.styleFieldView(layout, spinnerChoice, appContext);
    }

    /**
     * Adds rows for Time field, and sets up listeners. Time picker is setup on
     * receiving click event on Button
     *
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addTimeRow(final FormField field, LinearLayout layout) {
        final Button time = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            time.setAllCaps(true);
        }
        time.setBackgroundResource(0);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = field;
                // With no stored value the picker opens at getTimeOfDay().
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(getTimeOfDay());
                // stored value is "HH:mm"
                if (!TextUtils.isEmpty(field.getValue())) {
                    String timeText = field.getValue();
                    // Hours come from characters 0-1 and minutes from 3-4, so "09:30" gives 9 and
                    // 30; a shorter or non-numeric value throws.
                    calendar.setTime(AppUtils.toTimeOfDay(Integer.parseInt(timeText.substring(0, 2)), Integer.parseInt(timeText.substring(3, 5))));
                }
                // Any open picker is dismissed first so only one is ever showing.
                if (activeDialog != null)
                    activeDialog.dismiss();
                if (datePickerDialog != null)
                    datePickerDialog.dismiss();
                activeDialog = new AppTimePickerDialog(0, context, FormFragment.this, calendar);
                activeDialog.show();
            }
        });
        // && binds tighter than ||, so focus handling is attached when any one permission pairs
        // with the field's matching flag: reassign, secondary edit or edit.
        if (allowReassign && field.hasDependents()
                || allowEdit2 && field.hasDependents()
                || allowEdit && field.isEditable()) {
            time.setOnFocusChangeListener(this);
        }
        layout.addView(time, rowLayoutParams);
        field.setView(time);
        AppUtils.styleFieldView(layout, time, appContext);
    }

    /**
     * Copies customer details into the form only when the copy field exists, its field id equals
     * the marker id and its value is exactly "true".
     */
    void populateFields() {
        Long copyFieldId = CustomerColumns.COPY_CUSTOMER_DETAILS;
        FormField copyField = findFieldByLocalId(copyFieldId);
        if (copyField != null
                && copyField.getId() != null
                && copyField.getId().equals(copyFieldId)
                && "true".equals(copyField.getValue())) {
            FormField customerIdField = findFieldByLocalId(CustomerColumns.CUSTOMER_ID);
            if (customerIdField != null
                    && !TextUtils.isEmpty(customerIdField.getValue())
                    && !customerIdField.getValue().equals("")) {
                // The selected id must be numeric; any other text throws NumberFormatException.
                Long customerId = Long.parseLong(customerIdField.getValue());
                Customer customer = apiStore.getCustomer(customerId);
                if (customer != null) {
                    FormField customerNameField = findFieldByLocalId(CustomerColumns.NAME);
                    if (customerNameField != null) {
                        // Each target gets the value in its model and, when a view exists, in that
                        // view, which is cast to EditText.
                        customerNameField.setValue(customer.getName());
                        if (customerNameField.getView() != null) {
                            ((EditText) customerNameField.getView()).setText(customer.getName());
                        }
                    }
                    FormField customerAddressField = findFieldByLocalId(CustomerColumns.ADDRESS);
                    if (customerAddressField != null) {
                        customerAddressField.setValue(customer.getAddress());
                        if (customerAddressField.getView() != null) {
                            ((EditText) customerAddressField.getView()).setText(customer.getAddress());
                        }
                    }
                    FormField customerContactPersonField = findFieldByLocalId(CustomerColumns.CONTACT_PERSON);
                    if (customerContactPersonField != null) {
                        customerContactPersonField.setValue(customer.getContactPerson());
                        if (customerContactPersonField.getView() != null) {
                            ((EditText) customerContactPersonField.getView()).setText(customer.getContactPerson());
                        }
                    }
                    FormField customerPhoneField = findFieldByLocalId(CustomerColumns.PHONE);
                    if (customerPhoneField != null) {
                        customerPhoneField.setValue(customer.getPhone());
                        if (customerPhoneField.getView() != null) {
                            ((EditText) customerPhoneField.getView()).setText(customer.getPhone());
                        }
                    }
                    FormField customerEmailField = findFieldByLocalId(CustomerColumns.EMAIL);
                    if (customerEmailField != null) {
                        customerEmailField.setValue(customer.getEmail());
                        if (customerEmailField.getView() != null) {
                            ((EditText) customerEmailField.getView()).setText(customer.getEmail());
                        }
                    }
                    FormField customerCountryField = findFieldByLocalId(CustomerColumns.COUNTRY);
                    if (customerCountryField != null) {
                        customerCountryField.setValue(customer.getCountry());
                        final Spinner customerCountrySpinner = (Spinner) customerCountryField.getView();
                        List<String> countryList = new ArrayList<String>();
                        // The customer's country is put first and selection 0 shows it; it may
                        // appear again further down in the catalog list. With no country or no
                        // spinner, only the model value is set.
                        if (customer.getCountry() != null
                                && customerCountrySpinner != null) {
                            countryList.add(customer.getCountry());
                            countryList.addAll(CountryCatalog.getInstance(appContext).getCountries());
                            ArrayAdapter<String> spinnerAdapterCountries = new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_item, countryList);
                            spinnerAdapterCountries
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            customerCountrySpinner.setAdapter(spinnerAdapterCountries);
                            customerCountrySpinner.setSelection(0);
                        }
                    }
                    FormField customerTagField = findFieldByLocalId(CustomerColumns.TAG);
                    if (customerTagField != null) {
                        customerTagField.setValue(customer.getTag());
                        if (customerTagField.getView() != null) {
                            ((EditText) customerTagField.getView()).setText(customer.getTag());
                        }
                    }
                    FormField customerCommentsField = findFieldByLocalId(CustomerColumns.COMMENTS);
                    if (customerCommentsField != null) {
                        customerCommentsField.setValue(customer.getComments());
                        if (customerCommentsField.getView() != null) {
                            ((EditText) customerCommentsField.getView()).setText(customer.getComments());
                        }
                    }
                    FormField customerLocationField = findFieldByLocalId(CustomerColumns.LOCATION);
                    if (customerLocationField != null) {
                        // A missing latitude or longitude returns from the whole method; this is
                        // safe only while location is the last field copied.
                        if (customer.getLatitude() == null
                                || customer.getLongitude() == null) {
                            return;
                        }
                        // Stored as "latitude,longitude", e.g. 12.97 and 77.59 give "12.97,77.59".
                        // The location view is a layout holding the edit text.
                        customerLocationField.setValue(customer.getLatitude() + "," + customer.getLongitude());
                        if (customerLocationField.getView() != null) {
                            ((EditText) ((LinearLayout) customerLocationField.getView()).findViewById(R.id.pick_location_edittext))
                                    .setText(customer.getLatitude() + "," + customer.getLongitude());
                        }
                    }
                }
            }
        }
    }

    /**
     * Same two-row layout as the signature controls, but each button first records its action code
     * and itself on the field before doing anything else.
     */
    void addVideoControls(final FormField field, LinearLayout layout) {
        LinearLayout videoControlsLayout = new LinearLayout(context);
        videoControlsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editControlsLayout = new LinearLayout(context);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button playButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setSecondaryView(playButton);
                selectedItem = field;
                // Play also asks for field focus before opening or queuing the video.
                requestFieldFocus();
                FieldValue videoValue = field.getAttachment();
                if (!TextUtils.isEmpty(videoValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(videoValue.getLocalPath());
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, videoValue.getMimeType());
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to view videos.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(videoValue.getLocalPath())
                        && videoValue.getMediaId() != null) {
                    AppUtils.prepareStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (videoValue.getMediaId() != null) {
                        videoValue.setLocalPath(null);
                        if (videoValue.getDownloadQueued() == null) {
                            videoValue.setDownloadQueued(true);
                        } else {
                            videoValue.setDownloadQueued(!videoValue.getDownloadQueued());
                        }
                        if (videoValue.getDownloadQueued()) {
                            // As for signatures, the label shows the queue state after the toggle.
                            playButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            playButton.setText(context.getResources().getString(R.string.download));
                        }
                        FormFilesDb.getInstance(context).saveAttachment(videoValue);
                        if (!pendingDownloads.containsKey(videoValue.getLocalId())) {
                            pendingDownloads.put(videoValue.getLocalId(), videoValue);
                        }
                        startFileTransfer();
                    }
                }
            }
        });
        playButton.setId(R.id.play_button);
        editControlsLayout.addView(playButton, createHalfWeightLayoutParams());
        final Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(deleteAction);
                field.setSecondaryView(deleteButton);
                selectedItem = field;
                FieldValue videoValue = field.getAttachment();
                String filePath = videoValue.getLocalPath();
                videoValue.setLocalPath(null);
                videoValue.setMediaId(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                if (!TextUtils.isEmpty(filePath)
                        && filePath.startsWith(AppUtils.getMediaDirectoryPath())) {
                    if (isReferenced(filePath)) return;
                    File file = new File(filePath);
                    if (file.delete()) {
                        Toast.makeText(context, "Deleted " + filePath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Could not delete " + filePath, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createHalfWeightLayoutParams());
        editControlsLayout.setId(R.id.edit_controls_layout);
        videoControlsLayout.addView(editControlsLayout, rowLayoutParams);
        LinearLayout captureControlsLayout = new LinearLayout(context);
        captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setText(R.string.capture_video_form);
        captureButton.setBackgroundResource(0);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only video capture sets captureRequested; the other buttons leave it unchanged.
                captureRequested = true;
                field.setPendingAction(captureAction);
                field.setSecondaryView(captureButton);
                selectedItem = field;
                startVideoCapture(27);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureControlsLayout.addView(captureButton, createHalfWeightLayoutParams());

        final Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setText(R.string.pick_video_form);
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(pickAction);
                field.setSecondaryView(pickImageButton);
                selectedItem = field;
                pickVideo(17);
            }
        });
        captureControlsLayout.addView(pickImageButton, createHalfWeightLayoutParams());
        videoControlsLayout.addView(captureControlsLayout, rowLayoutParams);
        pickImageButton.setId(R.id.pick_button);
        layout.addView(videoControlsLayout, rowLayoutParams);
        field.setView(videoControlsLayout);
        field.setFallbackView(captureButton);
    }

    void bindMediaButtons(FormField field, int formMode) {
        LinearLayout fieldLayout = (LinearLayout) field.getView();
        FieldValue value = field.getAttachment();

        LinearLayout editControls = fieldLayout.findViewById(R.id.edit_controls_layout);
        Button btnPlay = fieldLayout.findViewById(R.id.play_button);
        Button btnDelete = fieldLayout.findViewById(R.id.delete_button);
        Button btnAttach = fieldLayout.findViewById(R.id.capture_button);
        Button btnPick = fieldLayout.findViewById(R.id.pick_button);

        // With neither a local file nor a server media id there is nothing to play or delete, so
        // the edit controls are hidden.
        if (value == null || (TextUtils.isEmpty(value.getLocalPath()) && value.getMediaId() == null)) {
            editControls.setVisibility(View.GONE);
        } else {
            editControls.setVisibility(View.VISIBLE);
            btnPlay.setEnabled(true);

            if (!TextUtils.isEmpty(value.getLocalPath())) {
                if (new File(value.getLocalPath()).exists()) {
                    String label = context.getResources().getString(R.string.play_audio_form);
                    btnPlay.setText(label);
                } else {
                    // The recorded file no longer exists. Clearing the path makes the play button
                    // offer a download instead.
                    value.setLocalPath(null);
                    String label = context.getResources().getString(R.string.download);
                    btnPlay.setText(label);
                }
            } else if (TextUtils.isEmpty(value.getLocalPath()) && value.getMediaId() != null) {
                String label = context.getResources().getString(R.string.download);
                btnPlay.setText(label);

                // A queued download replaces the "download" label so the button shows the queue
                // state.
                if (value.getDownloadQueued() != null && value.getDownloadQueued()) {
                    String text = context.getResources().getString(R.string.download_in_queue);
                    btnPlay.setText(text);
                }
            }

            // Delete is disabled for non-editable (0), protected or disabled (enabled state 0)
            // fields and in form mode 2. Null flags count as allowed.
            if ((field.getEditable() != null && field.getEditable() == 0) || (isProtectedItem(field)) || formMode == 2 || (field.getWritable() != null && field.getWritable() == 0)) {
                btnDelete.setEnabled(false);
            } else {
                btnDelete.setEnabled(true);
            }

            editControls.setVisibility(View.VISIBLE);
        }


        // Attach and pick use the lock flag instead of the protected and enabled-state checks, and
        // do not depend on whether media exists.
        if ((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getLocked() != null && field.getLocked() == 1)) {
            btnAttach.setEnabled(false);
            btnPick.setEnabled(false);
        } else {
            btnAttach.setEnabled(true);
            btnPick.setEnabled(true);
            // The field's own gallery flag wins: 1 shows pick and 0 hides it. Null falls back to
            // the "pickFromGallary" setting, which defaults to true.
            if (field.getAllowGallery() != null && field.getAllowGallery() == 1) {
                btnPick.setEnabled(true);
                btnPick.setVisibility(View.VISIBLE);
            } else if (field.getAllowGallery() != null && field.getAllowGallery() == 0) {
                btnPick.setEnabled(false);
                btnPick.setVisibility(View.GONE);
            } else {
                if (settings.getBoolean("pickFromGallary", true)) {
                    btnPick.setEnabled(true);
                    btnPick.setVisibility(View.VISIBLE);
                } else {
                    btnPick.setEnabled(false);
                    btnPick.setVisibility(View.GONE);
                }
            }
        }

        int color = field.getTextColor();


        btnPlay.setTextColor(color);
        btnDelete.setTextColor(color);
        btnAttach.setTextColor(color);
        btnPick.setTextColor(color);

        // Hand the focused control of the selected field over to the rebuilt button
        if (selectedItem != null && field.equals(selectedItem)) {
            // The focused action code picks which rebuilt button takes focus: 1 is play, 2 is
            // delete, 3 is capture and 4 is pick. Both the selected item and this field get the
            // new view.
            if (selectedItem.getSecondaryView() != null && selectedItem.getPendingAction() != null) {
                if (selectedItem.getPendingAction() == playAction) {
                   selectedItem.setSecondaryView(btnPlay);
                   field.setSecondaryView(btnPlay);
                } else if(selectedItem.getPendingAction() == deleteAction){
                    selectedItem.setSecondaryView(btnDelete);
                    field.setSecondaryView(btnDelete);
                }else if(selectedItem.getPendingAction() == captureAction){
                    selectedItem.setSecondaryView(btnAttach);
                    field.setSecondaryView(btnAttach);
                }else if(selectedItem.getPendingAction() == pickAction){
                    selectedItem.setSecondaryView(btnPick);
                    field.setSecondaryView(btnPick);
                }
                // Focus is requested only after the focused view has been updated on both objects.
                requestFieldFocus();
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void addEntryView(FormField field, LinearLayout layout) {

        if (field.getDefaultValue() != null) {
            // A default of "-1" means no default. An existing value is never overwritten.
            if (!field.getDefaultValue().equals("-1") && field.getValue() == null) {
                field.setValue(field.getDefaultValue());
            }
        }

        // A null or 0 display style gives a spinner. Any other style gives a radio group whose
        // first option is a prompt.
        if (field.getDisplayStyle() == null || field.getDisplayStyle() == 0) {
            Spinner picker = new Spinner(context);
            layout.addView(picker, rowLayoutParams);
            field.setView(picker);
            setSpinnerListener(picker, field);
            AppUtils.styleFieldView(layout, picker, appContext);
        } else {
            addRadioGroup(appContext, field, layout, yesNoOptions);
        }
    }

    void bindCountrySpinner(FormField field, int formMode, String uiValue, int formCode, boolean load) {
        Spinner countryPicker = (Spinner) field.getView();
        List<String> countryList = CountryCatalog.getInstance(appContext).getCountries();
        // A null read-only flag counts as false.
        boolean readOnly = field.getReadOnly() == null ? false : field.getReadOnly();

        // The prompt sits at index 0, so an empty value selects position 0.
        if (formCode == 1) {
            countryList.add(0, "Pick a country");
        } else {
            countryList = null;
        }

        // With load set, the adapter, selection, counters and enablement are all skipped. The
        // customer type spinner counts on every call.
        if (!load) {
            expandCount++;
            if (formMode == 1) {
                columnCounter++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countryPicker.setAdapter(adapter);

            if (TextUtils.isEmpty(field.getValue())) {
                countryPicker.setSelection(0);
            } else {
                countryPicker.setSelection(AppUtils.indexOf(countryList, uiValue));
            }

        }

        if (!load) {
            if ((field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || readOnly || (field.getWritable() != null && field.getWritable() == 0)) {
                countryPicker.setEnabled(false);
            } else {
                countryPicker.setEnabled(true);
            }

            // The selected view can be null before the spinner is laid out, so the colour is
            // applied only when it exists.
            if (countryPicker
                    .getSelectedView() != null) {
                ((TextView) countryPicker
                        .getSelectedView()).setTextColor(field.getTextColor());
            }
        }
    }

    public void downloadMissingMedia() {
        // Nothing to scan until the field list is set.
        if (originalFields == null) {
            return;
        }

        for (FormField field : originalFields) {
            // For section fields, only the rows under the current row key are checked.
            if (field.getSectionHeader() == 1) {
                List<FormField> innerFields = (List<FormField>) (List) field.getSectionFields().get(field.getSectionId());

                for (FormField innerField : innerFields) {
                    if (innerField.getType() == 12 || innerField.getType() == 13) {
                        FieldValue value = innerField.getAttachment();
                        // A download is requested only when a local path is recorded, the file is
                        // gone, and the media id is null or -1. Any other media id skips the
                        // field.
                        if (value != null && !TextUtils.isEmpty(value.getLocalPath()) && !new File(value.getLocalPath()).exists()) {
                            if (value.getMediaId() != null && value.getMediaId() != -1) {
                                continue;
                            }

                            attachmentStore3.downloadMedia(innerField.getId(), innerField.getFormId(), false);
                        }
                    }
                }
            } else if (field.getType() == 12 || field.getType() == 13) {
                FieldValue value = field.getAttachment();
                if (value != null && !TextUtils.isEmpty(value.getLocalPath()) && !new File(value.getLocalPath()).exists()) {
                    if (value.getMediaId() != null && value.getMediaId() != -1) {
                        continue;
                    }

                    attachmentStore3.downloadMedia(field.getId(), field.getFormId(), false);
                }
            }
        }
    }

    void bindLookupButton(FormField field, int formMode, String uiValue) {
        Button selectBtn = (Button) field.getView();
        // The entity type id must be a numeric string, or parseLong throws NumberFormatException.
        CustomType entityType = entityTypeDao.getCustomType(Long.parseLong(field.getTypeExtra()));
        if (TextUtils.isEmpty(uiValue)) {
            selectBtn.setText("Pick a " + entityType.getName());
        } else {
            selectBtn.setText(uiValue);
        }

        // A null read-only flag counts as editable.
        boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();

        if (!editable || (field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || (field.getWritable() != null && field.getWritable() == 0)) {
            selectBtn.setEnabled(false);
        } else {
            selectBtn.setEnabled(true);
        }
    }

    void bindCustomerButton(FormField field, int formMode, String uiValue) {
        Button selectBtn = (Button) field.getView();
        CustomerFilter linkedField = loadCustomerFilter(field);
        List<Long> apiStoreIds;

        // Without a linked entity id, the lookup falls back to id 0 and mode 0.
        if (linkedField != null && !TextUtils.isEmpty(linkedField.getFilterValue())) {
            apiStoreIds = apiStore.getCustomerIds(Integer.parseInt(linkedField.getFilterValue()), linkedField.getFilterMode());
        } else {
            apiStoreIds = apiStore.getCustomerIds(0, 0);
        }

        String buttonText = "";
        // When exactly one customer qualifies and the field is not protected, it is auto-selected
        // and flagged, and its label is recomputed from the new local id.
        if (apiStoreIds != null && apiStoreIds.size() == 1 && !isProtectedItem(field)) {
            Long id = apiStoreIds.get(0);
            apiStore.setRecentlyUsed(id, true);
            field.setLocalId(apiStoreIds.get(0) + "");
            uiValue = formatValue(field);
        }

        List<String> recordIds = new ArrayList<>();
        // The lookup values become filter criteria, and the record ids they match decide what the
        // button shows.
        ArrayList<FilterCriteria> filters = resolveLookupValues(field, 1, null);

        String filterQuery = recordStore.getMatchingFormIds(filters, null);
        recordIds = recordStore.splitValues(filterQuery);


        if (filters != null) {
            // When there is not exactly one matching record, the label is kept unless the stored
            // selection's remote id is missing from the results.
            if (recordIds == null || recordIds.size() > 1 || recordIds.size() < 1) {

                Long id = null;
                if (!TextUtils.isEmpty(uiValue) && recordIds.size() != 0) {
                } else if (!TextUtils.isEmpty(field.getLocalId())) {
                    id = apiStore.getRemoteId(Long.parseLong(field.getLocalId()));

                }
                // Drop a selection that the current filters no longer allow
                if (id != null && id > 0 && AppUtils.indexOf(recordIds, String.valueOf(id)) == -1) {
                    // Clearing both the local id and the value leaves buttonText empty, so the
                    // prompt text is shown instead.
                    field.setLocalId(null);
                    field.setValue(null);
                    selectBtn.bringToFront();
                } else {
                    buttonText = uiValue;
                }
            } else if (recordIds != null && recordIds.size() == 1 && !TextUtils.isEmpty(recordIds.get(0))) {
                // The record id must parse as a long. A value of 0 clears the local id and leaves
                // the label empty, so the prompt shows.
                Long cvalue = Long.parseLong(recordIds.get(0));
                if (cvalue == 0){
                    field.setLocalId(null);
                } else {
                          // The remote id is mapped to a local id. When there is no local match
                          // (null or 0), the current label is kept.
                          Long id = apiStore.getLocalIdByRemoteId(cvalue);
                          if (id != null && id != 0) {
                             field.setLocalId(id + "");
                             buttonText = formatValue(field);
                          } else {
                             buttonText = uiValue;
                          }
                       }
            } else {
                buttonText = uiValue;
            }
        } else {
            buttonText = uiValue;
        }


        if (TextUtils.isEmpty(buttonText)) {
            // The prompt uses the configured singular customer label in lower case, for example
            // "Pick a customer" with the default.
            selectBtn.setText("Pick a " + settings.getString("label_customer_singular", "Customer").toLowerCase());
        } else {
            selectBtn.setText(buttonText);
        }

        boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();


        if (!editable || (field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || (field.getWritable() != null && field.getWritable() == 0)) {
            selectBtn.setEnabled(false);
        } else {
            selectBtn.setEnabled(true);
        }

    }

    void bindCustomerTypeSpinner(FormField field, int formMode, String uiValue, int formType, boolean load) {


        List<String> countryList = enumLookup.getCustomerTypes();
        // An empty list is replaced by a one-entry placeholder, so index 0 is always a prompt or
        // placeholder.
        if (!countryList.isEmpty()) {
            countryList.add(0, "Pick customer type");
        } else {
            countryList = new ArrayList<>();
            countryList.add(0, "No customer types");

        }


        Spinner countryPicker = (Spinner) field.getView();

        // Both counters advance on every call, even when load is true.
        expandCount++;
        if (formMode == 1) {
            columnCounter++;
        }

        if (!load) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countryPicker.setAdapter(adapter);
        }

        // The selection is applied even when load is true, using whatever adapter the spinner
        // already has.
        if (TextUtils.isEmpty(field.getValue())) {
            countryPicker.setSelection(0);
        } else {
            countryPicker.setSelection(AppUtils.indexOf(countryList, uiValue));
        }
        if (!load) {
            boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();

            // This check uses the lock flag rather than the protected-item check.
            if (!editable || (field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getLocked() != null && field.getLocked() == 1) || (field.getWritable() != null && field.getWritable() == 0)) {
                countryPicker.setEnabled(false);
            } else {
                countryPicker.setEnabled(true);
            }


            if (countryPicker
                    .getSelectedView() != null) {
                ((TextView) countryPicker
                        .getSelectedView()).setTextColor(field.getTextColor());
            }
        }


    }

    /**
     * The "HH:mm" format below is built without a locale, which is what this suppression covers.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        appContext = context.getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_form, container, false);
        actionButton = rootView.findViewById(R.id.refreshButton);
        actionButton.setTextColor(AppUtils.getPrimaryColor(context));

        // When getActivity() is a CustomerSummaryActivity, the form starts out marked as changed.
        if (getActivity() instanceof CustomerSummaryActivity) {
            changed = true;
        }

        // Bundle.getLong returns 0 for a missing key, so parentLocalId and currentWorkId2 become 0
        // rather than null whenever getArguments() exists without them.
        if (getArguments() != null) {
            parentLocalId = getArguments().getLong("parentLocalId");
            currentWorkId2 = getArguments().getLong("currentWorkId");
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

        linkStore = FieldRuleStore.getInstance(appContext);
        settings = PreferenceStore.getInstance(appContext);
        enumLookup = EnumLookup.getInstance(appContext);
        territoryRepository = TerritoryRepository.getInstance(appContext);
        configStore = FormSpecRepository.getInstance(appContext);
        apiStore = CustomerRepository.getInstance(appContext);
        customEntityDao = CustomEntityDao.getInstance(appContext);
        entityTypeDao = CustomEntityStore.getInstance(appContext);
        appSettings = PreferenceStore.getInstance(appContext);
        groupStore = FormSectionStore.getInstance(getContext());
        employeeRepository = EmployeeRepository.getInstance(appContext);
        entityStore = FormValidator2.getInstance(appContext);
        contactStoreRef = FieldRuleStore.getInstance(appContext);
        fieldNameMap = FieldRuleStore.getInstance(appContext);
        recordStore = FormRepository.getInstance(appContext);
        formFieldRepo = FieldValueRepository.getInstance(appContext);
        alarmStore = FormSectionStore.getInstance(context);
        formSectionValuesDb = FormSectionValuesDb.getInstance(appContext);
        fieldSpecStore = FieldSpecStore.getInstance(appContext);
        definitionStore = FormSpecRepository.getInstance(appContext);
        attachmentStore2 = AttachmentStore.getInstance(appContext);
        dataStore = FieldSpecStore.getInstance(appContext);
        fieldOptionsDb = FieldOptionsDb.getInstance(appContext);
        attachmentStore3 = FormFilesDb.getInstance(appContext);
        fileStore = FormFilesDb.getInstance(appContext);
        categoryStore = CustomEntityDao.getInstance(appContext);
        AttributeDao.getInstance(appContext);
        contractStore = ContractStore.getInstance(appContext);
        cacheStore = FormFilterDao.getInstance(appContext);
        customerTypeStore = CustomerFieldMapStore.getInstance(appContext);
        // The merge left these fields declared but never assigned, so their first use threw.
        worksDao = WorkRepository.getInstance(appContext);
        fieldFormulaStore = fieldDependencyStore = fieldLimitStore = keyedFieldStore = fieldRuleStore = fieldConditionStore = FieldRuleStore.getInstance(appContext);
        fieldAccessStore = FormSpecRepository.getInstance(appContext);
        territoryStore = TerritoryRepository.getInstance(appContext);
        fieldValueStore = FieldValueRepository.getInstance(appContext);
        regionStore = RegionStore.getInstance(appContext);
        formSectionStore = FormSectionStore.getInstance(appContext);
        fieldMediaStore = FormFilesDb.getInstance(appContext);
        employeeStore = EmployeeRepository.getInstance(appContext);
        pickListStore = FieldOptionsDb.getInstance(appContext);
        entryRepository = LocationDao.getInstance(appContext);
        FollowUpWorkConfigsDb.getInstance(appContext);
        attachmentStore = FormStore.getInstance(appContext);
        formStore = FormStore.getInstance(appContext);
        choiceLookup = SectionFieldOptionsDb.getInstance(appContext);
        formFilterDao = FormFilterDao.getInstance(appContext);
        formFieldsRepo = FormRepository.getInstance(appContext);
        dateFormat = AppUtils.getDateFormat(appContext);
        workRepository = WorkRepository.getInstance(appContext);
        WorkStatusRepository.getInstance(appContext);
        checkInDao = CheckInDao.getInstance(appContext);
        fieldStore = WorkRepository.getInstance(appContext);
        alertStore2 = AlertStore2.getInstance(appContext);
        inventoryStore = InventoryStore.getInstance(appContext);
        formValidator = InventoryStore.getInstance(appContext);
        formRepository = FormRepository.getInstance(appContext);
        dataStore2 = FormFilterDao.getInstance(appContext);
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
                selectedItem = findFieldById(pickerViewField.getId());
            }

        }

        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("download");
        // Registered on every view creation and unregistered in onDestroy, so each registration is paired
        // with one removal.
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter);

        customerSummaryViewEnabled = settings.getBoolean("customerSummaryViewEnabled", false);

        return rootView;
    }

    void bindPickDateButton(FormField item, int mode, String value) {
        Button button = (Button) item.getView();
        if (TextUtils.isEmpty(value))
            button.setText(R.string.pick_date);
        else
            button.setText(value);
        // A null hidden flag counts as visible, and a null editable or access level counts as
        // allowed. Mode 2 always disables the button.
        if ((item.isHidden() == null ? true : !item.isHidden())
                && ((item.getEditable() == null) || (item.getEditable() != 0))
                && !isProtectedItem(item)
                && (mode != 2)
                && ((item.getWritable() == null) || (item.getWritable() != 0)))
            button.setEnabled(true);
        else
            button.setEnabled(false);

        button.setTextColor(item.getTextColor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running before the receiver was created.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
        if (downloadTask != null) {
            downloadTask.interrupt();
        }
    }

    void bindDateTimeFields(FormField item, int mode, String value) {
        WorkSpecRepository dataSync = WorkSpecRepository.getInstance(appContext);
        FormSpecRepository definitionStore = FormSpecRepository.getInstance(appContext);


        LinearLayout linearLayout = (LinearLayout) item.getView();
        Button pickDateButton = linearLayout.findViewById(R.id.pick_date_button);
        Button pickTimeButton = linearLayout.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(value)) {


            // An empty end field gets a default only when the form has no Work, its definition is
            // found, and the start field has a value. Every other path just shows the pick-date
            // and pick-time prompts.
            if (item.getIdentifier() != null && item.getIdentifier().equals(EffortProvider.CustomerColumns.END_FIELD_ID)) {
                Work work = workRepository.getWorkByFormId(item.getFormId());

                if (work == null) {
                    WorkSpec definition = dataSync.getWorkSpecForForm(definitionStore.getUniqueId(item.getFormSpecId()));

                    if (definition != null) {

                        FormField item1 = findFieldByLocalId(EffortProvider.CustomerColumns.START_FIELD_ID);

                        // The end time defaults to the start field's time plus the definition's hours
                        if (item1 != null && item1.getValue() != null) {

                            Date date = DateUtils2.parseDateTime(item1.getValue());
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
                            item.setValue(DateUtils2.formatDateTime(futureDate));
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

            WorkSpec definition = dataSync.getWorkSpecForForm(definitionStore.getUniqueId(item.getFormSpecId()));


            if (item.getIdentifier() != null && item.getIdentifier().equals(EffortProvider.CustomerColumns.END_FIELD_ID)) {

                Work work = workRepository.getWorkByFormId(item.getFormId());

                // With no Work and a known definition, an end field that already has a value is
                // still replaced by start plus duration whenever the start field has a value. The
                // stored value is shown as is only when the start is missing.
                if (work == null && definition != null) {

                    FormField item1 = findFieldByLocalId(EffortProvider.CustomerColumns.START_FIELD_ID);

                    if (item1 == null || item1.getValue() == null) {

                        Date date = DateUtils2.parseDateTime(value);

                        SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                        String dateText = simpleDateFormat.format(date);
                        String timeText = simpleTimeFormat.format(date);

                        pickDateButton.setText(dateText);
                        pickTimeButton.setText(timeText);


                    } else {
                        Date date = DateUtils2.parseDateTime(item1.getValue());
                        Date futureDate = new Date(date.getTime() + definition.getDurationHours() * 60 * 60 * 1000);
                        SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                        SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                        String dateText = simpleDateFormat.format(futureDate);
                        String timeText = simpleTimeFormat.format(futureDate);
                        pickDateButton.setText(dateText);
                        pickTimeButton.setText(timeText);
                        item.setValue(DateUtils2.formatDateTime(futureDate));


                    }
                } else {
                    Date date = DateUtils2.parseDateTime(value);

                    SimpleDateFormat simpleDateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat simpleTimeFormat = AppUtils.getTimeFormat(appContext);
                    String dateText = simpleDateFormat.format(date);
                    String timeText = simpleTimeFormat.format(date);


                    pickDateButton.setText(dateText);
                    pickTimeButton.setText(timeText);
                }

            } else {
                Date date = DateUtils2.parseDateTime(value);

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
        if ((item.isHidden() == null ? true : !item.isHidden())
                && ((item.getEditable() == null) || (item.getEditable() != 0))
                && !isProtectedItem(item)
                && (mode != 2)
                && ((item.getWritable() == null) || (item.getWritable() != 0))) {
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
        boolean hidden = (item.isHidden() == null ? false : item.isHidden());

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
        EditText editText = (EditText) item.getView();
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
                || (item.getWritable() != null && item.getWritable() == 0)) {
            editText.setEnabled(false);
            if (item.getSecondaryView() != null)
                item.getSecondaryView().setEnabled(false);
        } else {
            editText.setEnabled(true);
            if (item.getSecondaryView() != null)
                item.getSecondaryView().setEnabled(true);
        }

        editText.setTextColor(item.getTextColor());
    }

    void bindAttachmentButtons(FormField item, int mode) {

        LinearLayout linearLayout = (LinearLayout) item.getView();
        // An attachment value is used only when the field has both its own local id and its form's
        // local id.
        FieldValue fieldValue = item.getLocalId() != null && item.getFormId() != null ? item.getAttachment() : null;

        LinearLayout layout = linearLayout.findViewById(R.id.edit_controls_layout);
        Button view_button = linearLayout.findViewById(R.id.view_button);
        Button delete_button = linearLayout.findViewById(R.id.delete_button);
        Button pick_button = linearLayout.findViewById(R.id.pick_button);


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
                if (fieldValue.isDownloading() != null && fieldValue.isDownloading()) {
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
                    || (item.getWritable() != null && item.getWritable() == 0)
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
            if (item.getAllowGallery() != null && item.getAllowGallery() == 1) {
                pick_button.setEnabled(true);
                pick_button.setVisibility(View.VISIBLE);
            }

        }

        view_button.setTextColor(item.getTextColor());
        delete_button.setTextColor(item.getTextColor());
        pick_button.setTextColor(item.getTextColor());

        // Focus is restored to whichever button matches the remembered focused action of the
        // selected field.
        if (selectedItem != null && item.equals(selectedItem) && selectedItem.getSecondaryView() != null) {
            if (selectedItem.getPendingAction() != null) {
                if (selectedItem.getPendingAction() == playAction) {
                    selectedItem.setSecondaryView(view_button);
                    item.setSecondaryView(view_button);
                } else if (selectedItem.getPendingAction() == deleteAction) {
                    selectedItem.setSecondaryView(delete_button);
                    item.setSecondaryView(delete_button);
                } else if (selectedItem.getPendingAction() == pickAction) {
                    selectedItem.setSecondaryView(pick_button);
                    item.setSecondaryView(pick_button);
                }
                requestFieldFocus();
            }
        }
    }

    void bindLookupField(FormField item, int mode, String value) {
        Button button = (Button) item.getView();
        // When the field is visible, auto-select is not skipped, no value is set, and the list has
        // exactly one item, that item is selected automatically.
        List values = FieldOptionsDb.getInstance(context).getOptionIds(item.getListId());
        List<CustomerFilter> options = loadListFilters(item);
        boolean hidden = (item.isHidden() == null ? false : item.isHidden());
        boolean required = item.getSkipAutoSelect() == null ? false : item.getSkipAutoSelect();
        if (!hidden && !required && (values != null) && (values.size() == 1) && TextUtils.isEmpty(value)) {
            item.setValue("" + FieldOptionsDb.getInstance(context).getOptionValue((Long) values.get(0)));
        }

        for (CustomerFilter option : options) {
            if (option != null && TextUtils.isEmpty(option.getValue())) {
                value = null;
            } else {
                value = formatValue(item);
            }

        }

        if (TextUtils.isEmpty(value)) {
            button.setText(getPickEmployeeHint());
        } else {
            // For special fields, a non-empty override text replaces the formatted value when
            // overriding is enabled.
            if (overrideTextEnabled && item.getIdentifier() != null) {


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
                || ((item.getWritable() != null) && (item.getWritable() == 0))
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

    /**
     * Builds a section header label. For a row, the label takes an equal share of the row width
     * and is added only to its own inner layout. Otherwise it becomes a tappable collapse header.
     */
    public TextView buildLabelView(final Context context, final FormField field, final LinearLayout last, boolean isRequired, boolean forRow) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams params;
        if (forRow) {
            params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.leftMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        params.rightMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        params.topMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        params.bottomMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        TextView label = new TextView(context);
        if (forRow) {
            label.setGravity(Gravity.CENTER);
        }
        label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        String labelName = formSectionStore.getSectionName(field.getSectionId());
        label.setText(labelName + (isRequired ? "*" : ""));
        FormField firstChild = null;

        if (!forRow) {
            List<FormField> repetitiveItems = (List<FormField>) field.getSectionFields().get(field.getSectionId());
            int labelAssigned = 0;
            for (int i = 0; i < repetitiveItems.size(); ++i) {
                if (repetitiveItems.get(i).getDisplayValue() != null || repetitiveItems.get(i).getValue() != null) {
                    if (labelAssigned == 0) {
                        firstChild = repetitiveItems.get(i);
                    }
                    labelAssigned++;
                }
            }
            boolean collapsableRepetitive = false;
            for (int i = 0; i < repetitiveItems.size(); ++i) {
                // Only the first filled collapsible field gets its header shown, and the loop
                // stops there.
                if ((repetitiveItems.get(i).getDisplayValue() != null || repetitiveItems.get(i).getValue() != null) && repetitiveItems.get(i).isCollapsible()) {
                    repetitiveItems.get(i).setHeaderVisible(true);
                    collapsableRepetitive = true;
                    break;
                }
            }
            // The header is attached only when at least one field has a value and one filled field
            // is collapsible. Otherwise the label is returned without being added to any view.
            if (labelAssigned > 0 && collapsableRepetitive) {
                linearLayout.addView(label, itemLayoutParams);
                if (!forRow) {
                    // get(0) is reached only when labelAssigned is above zero, so the list is not
                    // empty here. The icon follows the first field's expanded state, whichever
                    // field that is.
                    label.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            repetitiveItems.get(0).isExpanded() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse, 0);
                }
                linearLayout.setLayoutParams(createViewLayoutParamsTopMargin());
                label.setTag(firstChild);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is fetched again at click time because loading a section puts a
                        // new list into the map. The list captured when the header was built may
                        // no longer be the one shown.
                        List<FormField> repetitiveItems = (List<FormField>) field.getSectionFields().get(field.getSectionId());
                        for (int i = 0; i < repetitiveItems.size(); ++i) {
                            // Each field flips its own flag, so fields that were out of step
                            // before the toggle stay out of step after it.
                            repetitiveItems.get(i).setExpanded(!repetitiveItems.get(i).isExpanded());
                        }
                        last.removeAllViews();
                        reloadForm(RefreshSource.FromExpandCollapseIndividual);
                    }
                });
                last.addView(linearLayout);
            }
            return label;
        } else {
            linearLayout.addView(label, params);
            return label;
        }
    }

    /**
     * Rebuilds the field list for one section from its specs and stored values. The new list
     * replaces the one held for that section in the shared map.
     */
    public void loadFieldValues(final FormField field) {
        final List<FormField> fields = new ArrayList<>();
        List<FieldSpec> definitions = dataStore.getSectionFieldSpecs(entityId, field.getSectionId());
        // Group membership is read once per section and used by the visibility rule below.
        boolean group = groupStore.hasGroups(this.lastId);
        // With no specs, the section keeps its previous field list.
        if (definitions == null) {
            return;
        }
        for (final FieldSpec definition : definitions) {
            final FormField item = new FormField();

            item.setFormSpecId(definition.getFormSpecId());
            item.setFieldSpecId(definition.getFieldSpecId());
            item.setFormId(formId);
            item.setType(definition.getType());
            item.setDisplayType(definition.getDisplayType());
            item.setRequired(definition.getRequired());
            item.setDescription(definition.getDescription());
            item.setHint(definition.getHint());
            item.setGroupKey(definition.getGroupKey());
            item.setLabel(definition.getLabel());
            item.setDisplayOrder(definition.getDisplayOrder());
            item.setMinValue(definition.getMinValue());
            item.setMaxValue(definition.getMaxValue());
            item.setMinLength(definition.getMinLength());
            item.setMaxLength(definition.getMaxLength());
            item.setValidationPattern(definition.getValidationPattern());
            item.setValidationMessage(definition.getValidationMessage());
            item.setDecimalPlaces(definition.getDecimalPlaces());
            item.setDefaultExpression(definition.getDefaultExpression());
            item.setUnique(definition.getUnique());
            item.setTextColor(getResources().getColor(R.color.black));
            item.setSearchable(definition.getSearchable());
            item.setScanEnabled(definition.getScanEnabled());
            item.setMultiline(definition.getMultiline());
            item.setAllowGallery(definition.getAllowGallery());
            item.setImageQuality(definition.getImageQuality());
            item.setImageMaxSize(definition.getImageMaxSize());
            item.setFormula(definition.getFormula());
            item.setFormulaFields(definition.getFormulaFields());
            item.setLookupSource(definition.getLookupSource());
            item.setLookupFilter(definition.getLookupFilter());
            item.setIdentifier(definition.getIdentifier());
            item.setInstanceIndex(0);
            item.setExpanded(false);
            item.setMinDate(definition.getMinDate());
            item.setMaxDate(definition.getMaxDate());
            item.setCurrency(definition.getCurrency());
            item.setUnit(definition.getUnit());
            item.setAllowDecimals(definition.getAllowDecimals());
            item.setExternalKey(definition.getExternalKey());
            item.setInputMask(definition.getInputMask());
            item.setVisible(definition.getVisible());
            item.setDisplayFlag(definition.getVisible());
            item.setAlignment(definition.getAlignment());

            // hide fields the user is not allowed to see
            if (restrictedAccessEnabled && customerSummaryViewEnabled) {
                // Fields that are not user accessible are always hidden. Other fields are hidden
                // only when the user is outside the group and the permission key is not allowed
                // for lastLookupId.
                boolean isEnabled = configStore.isAllowed(item.getPermissionKey(), this.lastLookupId);
                if (!item.isUserAccessible()) {
                    item.setVisible(false);
                } else if (group == false && isEnabled == false) {
                    item.setVisible(false);
                }
            }

            item.setEntryCount(dataStore.getEntryCount(definition.getFormSpecId(), definition.getGroupKey()));

            FieldValue2 value = formFieldRepo.getFieldValue(formId, definition.getFieldSpecId());
            if (value != null) {
                if (fieldNamesEnabled) {
                    item.setLinkedFieldNames(fieldNameMap.getShowConditions(item.getFieldSpecId()));
                    item.setFieldMapping(fieldNameMap.evaluateConditions(item));
                    item.setMappedKeys(fieldNameMap.getHideConditions(item.getFieldSpecId()));
                    if (item.hasMappedValues()) {
                        item.setMappedValues(fieldNameMap.getConditionActions(item, 1));
                    }
                    if (item.hasMappedDefaults()) {
                        item.setMappedDefaults(fieldNameMap.getTargetConditions(item.getFieldSpecId()));
                    }
                }
                // Blank stored values become empty strings, not null. A field with a saved row
                // therefore counts as filled wherever value or display value is tested against
                // null, as in the section header logic.
                item.setValue(TextUtils.isEmpty(value.getValue()) ? "" : value.getValue());
                item.setDisplayValue(TextUtils.isEmpty(value.getDisplayValue()) ? "" : value.getDisplayValue());
                item.setValueId(value.getLocalId());
                List<FieldRule> childRefList = item.getChildRefs();
                if (childRefList != null) {
                    // The first child reference that yields a message wins. If every reference
                    // yields null, the message ends up null.
                    for (FieldRule childRef : childRefList) {
                        String result = AppUtils.evaluateChildRef(item, value.getDisplayValue(), childRef, currentFields, false, context);
                        item.setErrorMessage(result);
                        if (result != null) {
                            break;
                        }
                    }
                }
            } else if (editMode && item.getType() == 3 && (item.getUseDefault() || item.getReadOnly())) {
                if ("today".equalsIgnoreCase(item.getDefaultExpression())) {
                    item.setDisplayValue(DateUtils2.getTodayDateString());
                }
            } else if (editMode && item.getType() == 11 && (item.getUseDefault() || item.getReadOnly())) {
                if ("now".equalsIgnoreCase(item.getDefaultExpression())) {
                    Date date = getTimeOfDay();
                    // This is a 24-hour format, so 2:05 pm is shown as 14:05.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String timeString = formatter.format(date);
                    item.setDisplayValue(timeString);
                }
            } else if (editMode && item.getType() == 19 && (item.getUseDefault() || item.getReadOnly())) {
                if ("now".equalsIgnoreCase(item.getDefaultExpression())) {
                    item.setDisplayValue(DateUtils2.getCurrentDateTime());
                }
            }

            // A read-only or auto-fill field whose default expression yields no variables shows
            // the expression itself as its text. This step runs after the stored value is applied,
            // so it replaces a stored display value too.
            if (!TextUtils.isEmpty(item.getDefaultExpression()) && ((item.getReadOnly() != null && item.getReadOnly()) || (item.getUseDefault() != null && item.getUseDefault()))) {
                Set<String> variables = parseVariables(item.getDefaultExpression());
                if (variables == null) {
                    item.setDisplayValue(item.getDefaultExpression());
                }
            }

            if (definition.getType() == 12 || definition.getType() == 22 ||
                    definition.getType() == 27 || definition.getType() == 13 ||
                    definition.getType() == 33) {
                // Attachment-type fields always receive an attachment object. When none is stored,
                // a fresh one bound to this form and spec is used, so later code can read it
                // without a null check, as the compress task does.
                FieldValue content = attachmentStore3.getAttachment(item.getFieldSpecId(), item.getFormId());
                if (content == null) {
                    content = new FieldValue();
                    content.setFormId(formId);
                    content.setFieldSpecId(definition.getFieldSpecId());
                }
                if (!TextUtils.isEmpty(content.getLocalPath())) {
                    File f = new File(content.getLocalPath());
                    String message = "File is missing at path " + content.getLocalPath() + " for " + item.getLabel();
                    if (!f.exists()) {
                        // post runs the wrapper's run method on the handler's thread. The Thread
                        // object is never started, so no extra thread is created and the toast is
                        // shown from the handler.
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }));
                        // The path is cleared after the warning, so the field is treated as having
                        // no local file.
                        content.setLocalPath(null);
                    }
                }
                item.setAttachment(content);
            }

            if (contactFieldsEnabled) {
                item.setContacts(contactStoreRef.getPickFields(item, 1));
                if (item.hasContactDetails()) {
                    item.setContactDetails(contactStoreRef.getPickConditions(item, 1));
                }
                item.setContactKeys(contactStoreRef.getPickTargets(entityId, item.getUniqueId()));
            }
            if (contactFieldsEnabled) {
                item.setContacts(contactStoreRef.getPickFields(item, 1));
                if (item.hasContactDetails()) {
                    item.setContactDetails(contactStoreRef.getPickConditions(item, 1));
                }
                item.setContactKeys(contactStoreRef.getPickTargets(entityId, item.getUniqueId()));
            }
            if (fieldNamesEnabled) {
                item.setLinkedFieldNames(fieldNameMap.getShowConditions(item.getFieldSpecId()));
                item.setFieldMapping(fieldNameMap.evaluateConditions(item));
                item.setMappedKeys(fieldNameMap.getHideConditions(item.getFieldSpecId()));
                if (item.hasMappedValues()) {
                    item.setMappedValues(fieldNameMap.getConditionActions(item, 1));
                }
                if (item.hasMappedDefaults()) {
                    item.setMappedDefaults(fieldNameMap.getTargetConditions(item.getFieldSpecId()));
                }
            }
            if (linkFieldsEnabled) {
                item.setLinks(linkStore.getDateFields(item, 1));
                item.setLinkKeys(linkStore.getDateTargets(entityId, item.getUniqueId()));
            }
            if (accountFieldsEnabled) {
                item.setAccounts(FieldRuleStore.getInstance(context).getLimitFields(item, 1));
                item.setAccountKeys(FieldRuleStore.getInstance(context).getLimitTargets(entityId, item.getUniqueId()));
            }
            item.setInitialized(true);
            item.setHeaderVisible(true);
            // Validation runs last so it sees the value, default and attachment set above.
            item.setValidationResult(entityStore.validate(item, false));
            item.setStartAlert(alertStore2.getStatus(definition.getStartAlertId()));
            item.setEndAlert(alertStore2.getStatus(definition.getEndAlertId()));

            fields.add(item);
        }

        // Views still holding the previous list for this section must fetch it again from the map.
        field.getSectionFields().put(field.getSectionId(), fields);
    }

    /**
     * Fills in resolved text for each custom entity value that names a source field. Lookup-type
     * sources hold a numeric id in their value, and a non-numeric value throws
     * NumberFormatException from parseLong. An empty value, or a source field that cannot be
     * found, leaves the resolved value null. Values without a source key are left untouched.
     */
    protected ArrayList<FilterCriteria> resolveDisplayValues(final FormField field, final int order, final Integer subOrder) {
        collectValues();
        ArrayList<FilterCriteria> typeField = dataStore2.findCriteria(this.entityId, field.getFieldSpecId(), order);
        if (typeField != null) {
            for (FilterCriteria item : typeField) {
                if (!TextUtils.isEmpty(item.getFieldIdentifier())) {
                    FormField controlField = findFieldByKey(item.getFieldIdentifier());
                    String resolvedValue = null;
                    if (controlField != null) {
                        switch (controlField.getType()) {
                            case 3:
                            case 4:
                                resolvedValue = controlField.getDisplayValue();
                                break;
                            case 7: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + apiStore.getCustomerName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 11:
                                resolvedValue = controlField.getDisplayValue();
                                break;
                            case 25: {
                                FieldSpec controlField1 = dataStore.getFieldSpec(item.getTargetFieldId());
                                FieldSpec derivedField = FieldSpecStore.getInstance(context).getFieldSpec(item.getValueFieldId());
                                FieldSpec derivedField1 = FieldSpecStore.getInstance(context).getFieldSpec(item.getValueFieldId());
                                // The form name is used only when the value is non-empty, this
                                // spec is type 25, and a linked spec from either store is type 25.
                                // Otherwise the field's formatted value is used.
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) && controlField1.getType() == 25 &&
                                        (derivedField != null && derivedField.getType() == 25 ||
                                                derivedField1 != null && derivedField1.getType() == 25) ? "" + recordStore.getFormName(Long.valueOf(Long.parseLong(controlField.getValue()))) : formatValue(controlField);
                                break;
                            }
                            case 15: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + employeeRepository.getEmployeeName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 14: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + categoryStore.getCustomEntityName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 32: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + customEntityDao.getCustomEntityName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            default:
                                resolvedValue = formatValue(controlField);
                        }
                    }
                    item.setValue(resolvedValue);
                }
            }
        }
        return typeField;
    }

    /**
     * Refreshes a selection button's value, text and enabled state. Only parentFieldType 1 builds
     * an option list. For any other type the list stays empty, so the current value is kept
     * unchanged.
     */
    void updateSelectionButton(final FormField item, final int mode, String selectedValue, int parentFieldType, int selectedOption) {

        Button actionButton = (Button) item.getView();

        if (!item.isSelectable()) {
            item.setValue(null);
            item.setDisplayValue(null);
            selectedValue = "";
        } else {
            List<String> options = new ArrayList<>();
            if (parentFieldType == 1) {
                String selectedCategory = categoryStore.buildWhereClause((ArrayList) resolveDisplayValues(item, 1), "", Long.parseLong(item.getTypeExtra()));
                FilterResult filterResult = cachedFilteringResults.get(item.getUniqueId());
                // The cached result is dropped when the current value fails the isAnyAtLeast check
                // against its option ids. It is rebuilt when the selected filter key differs from
                // the cached one, ignoring case.
                if (!TextUtils.isEmpty(item.getValue()) && filterResult != null && !isAnyAtLeast(filterResult.getIds(), Long.parseLong(item.getValue()))) {
                    filterResult = null;
                }
                if (filterResult == null || filterResult != null && selectedCategory != null && !selectedCategory.equalsIgnoreCase(filterResult.getKey())) {
                    filterResult = categoryStore.getFilterResult(selectedCategory, Long.parseLong(item.getTypeExtra()));
                }
                // Results are cached per field key, so later calls reuse them while the filter key
                // stays the same.
                filterResult.setKey(item.getUniqueId());
                cachedFilteringResults.put(item.getUniqueId(), filterResult);
                options = filterResult.getIds();
            }

            // a single option is picked automatically, a value no longer offered is cleared
            if (options != null && options.size() <= 1) {
                // Protected fields keep their value even when only one option is offered.
                if (options != null && options.size() == 1 && !isProtectedItem(item)) {
                    item.setValue(options.get(0));
                    selectedValue = formatValue(item);
                }
            } else if (AppUtils.indexOf(options, item.getValue()) == -1) {
                item.setValue(null);
                item.setDisplayValue(null);
                selectedValue = "";
            }
        }

        // An empty selection shows a prompt built from the field label.
        if (TextUtils.isEmpty(selectedValue)) {
            actionButton.setText("Pick " + item.getLabel());
        } else {
            actionButton.setText(selectedValue);
        }

        // A null read-only flag counts as editable, and null editable or access flags count as
        // allowed. Mode 2 always disables the button.
        if ((item.getReadOnly() == null ? true : !item.getReadOnly()) &&
                (item.getEditable() == null || item.getEditable() != 0) &&
                !isProtectedItem(item) && mode != 2 &&
                (item.getWritable() == null || item.getWritable() != 0)) {
            actionButton.setEnabled(true);
        } else {
            actionButton.setEnabled(false);
        }

        int textColor = item.getTextColor();
        actionButton.setTextColor(textColor);
    }

    /**
     * Each call saves the form for the current user and returns the result.
     */
    @Override
    public Long getSelectedId() {
        return saveFormForCurrentUser(false, false);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void updateSectionLayout(FormField field,
                             boolean expandAll,
                             boolean collapseAll,
                             RefreshSource source,
                             boolean fromRule,
                             LinearLayout layout) {
        // A field with no section layout has nothing to render, so the method returns before
        // touching any views.
        LinearLayout sectionLayout = (LinearLayout) field.getSectionLayout();
        if (sectionLayout == null)
            return;
        if (field == null)
            return;
        List<FormField> subItems = (List<FormField>) field.getSectionFields().get(field.getSectionId());

        if (field != null) {
            // The starting value comes from the first rule's type. An OR chain starts false (0)
            // and an AND chain starts true (1), so each rule then folds into the right identity
            // value. If every rule is skipped, the seed is the result. For example, with a first
            // rule of type 0 whose target is missing, ruleFlag stays 0 and the section is shown.
            int ruleFlag = 1;
            List<FieldRule> rules = null;
            if (field.hasRules()) {
                rules = field.getRules();
            }
            if (field.hasRules() && rules != null && !rules.isEmpty()) {
                if (rules.get(0).getJoinType() == 0) {

                    ruleFlag = 0;

                } else {

                    ruleFlag = 1;
                }
                // Rule type 0 joins its result by OR, any other type by AND
                for (FieldRule fieldRule : rules) {
                    FormField referencedField = findFieldByKey(fieldRule.getFieldKey());
                    // A rule whose target field cannot be found does not take part in the result.
                    if (referencedField == null)
                        continue;
                    // A negated rule is skipped while its target is still empty, so an unanswered
                    // field cannot satisfy "is not".
                    if (fieldRule.isNegated() && !referencedField.hasValue())
                        continue;
                    boolean flag = AppUtils.isRuleSatisfied(referencedField, fieldRule);

                    if (fieldRule.getJoinType() == 0) {
                        if (ruleFlag != 0 || flag)
                            ruleFlag = 1;
                        else
                            ruleFlag = 0;
                    } else {

                        if (ruleFlag == 0 || !flag)
                            ruleFlag = 0;
                        else
                            ruleFlag = 1;
                    }

                }
                // The first rule's outcome applies only when the combined condition holds.
                // Otherwise the outcome stays 0 and the section is shown.
                int returnValue = 0;
                if (ruleFlag != 0) {
                    returnValue = rules.get(0).getOutcome();
                }
                if(rules != null && rules.size() > 0 && rules.get(0).getOutcome() != null){
                    rules.get(0).getOutcome().intValue();
                }
                // Outcome 1 hides the section and clears the values of its fields
                if (returnValue == 1) {
                    for (int pos = 0; pos < subItems.size(); pos++) {
                        FormField subField = subItems.get(pos);
                        subField.setValue(null);
                        subField.setDisplayValue(null);
                        FieldValue fieldValue = subField.getAttachment();
                        if (fieldValue != null) {
                            fieldValue.setRemoteUrl(null);
                            fieldValue.setLocalPath(null);
                            fieldValue.setThumbnailPath(null);
                            fieldValue.setMimeType(null);
                        }
                        subField.setExpanded(false);
                        subItems.get(pos).setExpanded(false);
                    }

                    sectionLayout.setVisibility(View.GONE);
                    return;
                } else {

                    // Any outcome other than 1 makes the section visible and marks the section and
                    // all of its sub-items expanded before they are rebuilt below.
                    sectionLayout.setVisibility(View.VISIBLE);
                    field.setExpanded(true);
                    for (int pos = 0; pos < subItems.size(); pos++) {
                        subItems.get(pos).setExpanded(true);
                        subItems.get(pos).setExpanded(true);
                    }
                }
            }
        }
        final ImageButton expandAllButton = sectionLayout.findViewById(R.id.expand_all_button);
        final ImageButton collapseAllButton = sectionLayout.findViewById(R.id.collapse_all_button);
        LinearLayout embeddedLayout = sectionLayout.findViewById(R.id.sections_embedded_layout);

        if (subItems != null && subItems.size() > 1) {
            boolean isAllExpanded = true;
            for (FormField subField : subItems) {
                if (!subField.isExpanded()) {
                    isAllExpanded = false;
                }
            }
        }
        // Old child views are removed before the label and section are rebuilt, so repeated
        // refreshes do not stack duplicate rows.
        embeddedLayout.removeAllViews();
        buildLabelView(context, field, layout, false, editMode);
        renderSection(field,null,expandAll,collapseAll,source,false,false);
    }

    /**
     * Builds a horizontal row holding the label and a help icon, appends it to the layout, and
     * returns the label. The label is also stored on the field. An asterisk is added only when
     * addMandatoryText is set, the field is required and it is not optional. A null isOptional
     * counts as not optional.
     */
    public TextView createLabelView(final Context context, final FormField field, LinearLayout layout, boolean addMandatoryText) {
        LinearLayout.LayoutParams labelLayoutParams = null;
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        labelLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        labelLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        labelLayoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        labelLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(linearLayoutparams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(linearLayout);
        final TextView label = new TextView(context);
        ImageView infoTextView = new ImageView(context);
        infoTextView.setImageResource(R.drawable.show_help_text_icon);
        LinearLayout.LayoutParams layoutParamsa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setTextAppearance(context, android.R.style.TextAppearance_Small);
        boolean optional = field.isOptional() == null ? false : field.isOptional();
        field.setLabelView(label);
        if (editMode) {
            label.setText(Html.fromHtml("<b>" + field.getLabel() + ((addMandatoryText && field.getRequired() && !optional) ? "*" : "") + "</b>"));
            label.setTextColor(field.getTextColor());
        } else {
            label.setText(field.getLabel() + ((addMandatoryText && field.getRequired() && !optional) ? "*" : ""));
            label.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
        }
        label.setId(R.id.label_for_view);
        linearLayout.addView(label, labelLayoutParams);

        linearLayout.addView(infoTextView, layoutParamsa);
        String enterdtext = null;

        FieldSpecStore answerManager = FieldSpecStore.getInstance(context);

        String label1 = answerManager.getHelpText(field.getUniqueId());

        // File-type hints are shown only in edit mode, for field types 22, 27, 12 and 33.
        if (editMode) {

            if (field.getType() == 22) {

                enterdtext = "Allowed file types (mp3, ogg, wav, m4a)";
            }
            if (field.getType() == 27) {

                String extensionsDisplay, sizeLimitDisplay;
                // The video size limit comes from settings with a default of 20, giving for
                // example "20MB".
                sizeLimitDisplay = settings.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                extensionsDisplay = "(mp4, ogv, webm)";
                enterdtext = "Allowed file types " + extensionsDisplay + " Maxsize: " + sizeLimitDisplay;
            }
            if (field.getType() == 12) {
                enterdtext = "Allowed file types (jpg, jpeg, png, gif, svg)";

            }
            if (field.getType() == 33) {
                enterdtext = "Allowed file types(xls, doc, docx, xlsx, ods, pdf"
                        + ", ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
            }
        }
        // When both a stored answer label and a file-type hint exist, the label comes first and
        // the hint follows on a new line.
        if (enterdtext != null) {
            if (label1 != null) {
                enterdtext = answerManager.getHelpText(field.getUniqueId()) + "\n" + enterdtext;
            }
        } else {
            if (answerManager.getHelpText(field.getUniqueId()) != null) {
                enterdtext = answerManager.getHelpText(field.getUniqueId());

            }
        }
        // The help icon is hidden when there is no text or only whitespace, so it never opens an
        // empty dialog.
        if (TextUtils.isEmpty(enterdtext) || enterdtext.trim().isEmpty())
            infoTextView.setVisibility(View.GONE);
        else
            infoTextView.setVisibility(View.VISIBLE);

        // A final copy is needed so the anonymous click listener can capture the text.
        final String labelText = enterdtext;
        infoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Info").setMessage(labelText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }

                        }).create();
                // The dialog closes only through its button or the back key, not by touching
                // outside it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        return label;
    }

    /**
     * Refreshes a record-pick button. A stored value that is not among the values the lookup
     * allows is cleared from the field and from the button text, so the button falls back to its
     * prompt.
     */
    void updatePickButton(FormField field, int level, String value) {
        Button button = (Button) field.getView();

        String joinedItems = null;
        List<String> splitItems = null;
        ArrayList<FilterCriteria> filter = new ArrayList();
        filter = resolveLookupValues(field, 1, null);
        joinedItems = recordStore.getMatchingFormIds(filter, null);
        splitItems = recordStore.splitValues(joinedItems);
        if (filter != null) {
            if (splitItems == null || splitItems.size() > 1 || splitItems.size() < 1) {
                if (AppUtils.indexOf(splitItems, field.getValue()) == -1) {
                    field.setValue(null);
                    field.setDisplayValue(null);
                    value = "";
                }
            } else if (splitItems != null && splitItems.size() == 1) {
                if (AppUtils.indexOf(splitItems, field.getValue()) == -1) {
                    field.setValue(null);
                    field.setDisplayValue(null);
                    value = "";
                }
            }
        }

        if (TextUtils.isEmpty(value)) {

            // The prompt uses the configured singular label in lower case. With the default this
            // reads "Pick a form".
            button.setText("Pick a " + settings.getString("label_form_singular", "Form").toLowerCase());
        } else {

            button.setText(value);
        }
        // The button is disabled when the field is not editable (0), the access level is 2,
        // creation is allowed (1) or access is denied (0). A null flag places no restriction.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || level == 2 ||
                (field.getAllowCreate() != null && field.getAllowCreate() == 1) ||
                (field.getWritable() != null && field.getWritable() == 0)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * A field with a non-zero group id joins expandedItems, which is re-sorted by id after every
     * add. It joins collapsedItems only when lastId has no child groups, so one field can end up
     * in both lists.
     */
    public void addSection(FormField field, SectionEntry entity) {
        Long parentId = groupStore.getGroupId(entity.getSectionId(), lastId);

        field.setPosition(entity.getPosition());
        if (parentId != 0) {
            field.setParentId(parentId);

            expandedItems.add(field);
            Collections.sort(expandedItems, new ByIdComparator());
        }
        if (!groupStore.hasGroups(lastId)) {
            collapsedItems.add(field);
        }
    }

    /**
     * Turns a field's stored value into display text by field type. Any RuntimeException, such as
     * a NumberFormatException on an id, yields an empty string. Types without a branch fall back
     * to the raw value.
     */
    public String formatValue(FormField field) {
        try {
            if ((field.getType() == 7) && !TextUtils.isEmpty(field.getValue())) {
                return apiStore.getCustomerName(Long.parseLong(field.getValue()));
            } else if ((field.getType() == 32) && !TextUtils.isEmpty(field.getValue())) {
                return customEntityDao.getCustomEntityName(Long.parseLong(field.getValue()));

            } else if (field.getType() == 15 && !TextUtils.isEmpty(field.getValue())) {
                return employeeRepository.getEmployeeName(Long.parseLong(field.getValue())) ;
            } else if (field.getType() == 25
                    && !TextUtils.isEmpty(field.getValue())) {
                return recordStore.getFormName(Long.parseLong(field.getValue()));
            } else if (field.getType() == 14
                    && !TextUtils.isEmpty(field.getValue())) {
                return categoryStore.getCustomEntityName(Long.parseLong(field.getValue()));
            } else if (field.getType() == 17) {
                // The value is a comma-separated list of category ids. For example, "3, 5" becomes
                // the two names joined by ", ". An empty value returns null.
                String categoryValue = field.getValue();
                String choicesString = null;
                if (!TextUtils.isEmpty(categoryValue)) {
                    String[] categoryChoices = categoryValue.split(",");

                    ArrayList<String> choices = new ArrayList<String>();
                    for (int index = 0; index < categoryChoices.length; index++) {
                        categoryChoices[index] = categoryChoices[index].trim();
                        String category = categoryStore.getCustomEntityName(Long.parseLong(categoryChoices[index]));
                        choices.add(category);
                    }
                    choicesString = TextUtils.join(", ", choices);
                }
                return choicesString;
            } else if (field.getType() == 28) {
                return field.getValue();
            } else if (field.getType() == 12
                    || field.getType() == 13) {
                // Types 12 and 13 prefer the string value and fall back to the raw value.
                if (!TextUtils.isEmpty(field.getValue())) {
                    return field.getValue();
                } else {
                    return field.getValue();
                }
            } else if (!TextUtils.isEmpty(field.getValue())) {
                if (field.getType() == 3) {
                    return AppUtils.getDateFormat(context)
                            .format(AppUtils.parseDate(field.getValue()));
                } else if (field.getType() == 4) {
                    boolean value = Boolean.parseBoolean(field.getValue());
                    return value ? "Yes" : "No";
                }
                else if (field.getType() == 5) {
                    long entityId = Long.parseLong(field.getValue());
                    return fieldOptionsDb.getCatalogName(entityId);
                } else if (field.getType() == 6) {
                    String[] entityChoices = field.getValue()
                            .split(",");

                    ArrayList<String> choices = new ArrayList<String>();
                    String choicesString = "";
                    for (int index = 0; index < entityChoices.length; index++) {
                        entityChoices[index] = entityChoices[index].trim();
                        String entity = fieldOptionsDb.getCatalogName(Long
                                .parseLong(entityChoices[index]));
                        choices.add(entity);
                    }
                    choicesString = TextUtils.join(", ", choices);
                    return choicesString;
                } else if (field.getType() == 11) {
                    // The raw time is read at fixed positions: characters 0–1 are the hour and 3–4
                    // are the minute. For example, "09:30" gives 9 and 30. A shorter string throws
                    // and returns "".
                    String timeString = field.getValue();
                    int hour = Integer.parseInt(timeString.substring(0, 2));
                    int minute = Integer
                            .parseInt(timeString.substring(3, 5));
                    return AppUtils.getTimeFormat(context).format(
                            AppUtils.toTimeOfDay(hour, minute));
                } else if (field.getType() == 16) {
                    // A prefixed decimal is built only when a stored answer exists for this key.
                    // Otherwise this branch falls through and the raw value is returned.
                    int fieldLength = field.getDecimalPlaces();
                    String formattedValue = AppUtils.formatDecimal(field, fieldLength, field.getValue());

                    FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(appContext);
                    boolean hasPrefix = fileAnswerDb.isCurrencyField(field.getUniqueId());
                    boolean numberOrDecimal = (field.getType() == 16);
                    if (numberOrDecimal & hasPrefix) {
                        String prefix = fileAnswerDb.getCurrency(field.getUniqueId());
                        // Records the plain formatted value on the field as a side effect before
                        // the prefixed text is returned.
                        field.setDisplayValue(formattedValue);
                        Double valueDecimal = null;
                        try {
                            valueDecimal = Double.parseDouble(field.getValue());
                        } catch (NumberFormatException ex) {
                        }
                        // A raw value that does not parse as a number gives an empty string rather
                        // than the raw text.
                        if (valueDecimal != null) {
                            Double absDecimal = Math.abs(valueDecimal);
                            String decimalString = Double.toString(absDecimal);
                            int decimalIndex = decimalString.indexOf('.');
                            String fractionalPart = decimalString.substring(decimalIndex + 1);
                            // The digit count is taken from Double.toString of the absolute value.
                            // For example, 2.5 gives a fraction of "5", so digits is 1.
                            int digits = fractionalPart.length();

                            NumberFormat nf2 = NumberFormat.getInstance();
                            String number = nf2.format(valueDecimal);
                            String padding = "";
                            if (number.contains(".")) {
                                // Pad the fraction up to the field's configured number of digits
                                int padRequired = fieldLength - digits;
                                if (padRequired > 0) {
                                    padding = fileAnswerDb.getPadding(padRequired);
                                }
                            } else {
                                // When the formatted number has no point, such as 4.0 shown as
                                // "4", a point is added along with the full fieldLength of
                                // padding.
                                padding = "." + fileAnswerDb.getPadding(fieldLength);
                            }
                            return prefix + number + padding;
                        } else {
                            return "";
                        }
                    }
                } else if (field.getType() == 24) {
                    return enumLookup.getTypeName(Integer.parseInt(field.getValue()));
                } else if (field.getType() == 30) {
                    String userValue = field.getValue();
                    String namesString = null;
                    if (!TextUtils.isEmpty(userValue)) {
                        // User ids are comma-separated and each is resolved through the customer
                        // name lookup.
                        String[] userNames = userValue.split(",");

                        ArrayList<String> names = new ArrayList<String>();
                        for (int index = 0; index < userNames.length; index++) {
                            userNames[index] = userNames[index].trim();
                            String entity = apiStore.getCustomerName(Long
                                    .parseLong(userNames[index]));

                            names.add(entity);
                        }
                        namesString = TextUtils.join(", ", names);
                    }
                    return namesString;
                } else if (field.getType() == 31) {
                    return territoryRepository.getTerritoryName(Long.parseLong(field.getValue()));
                }
            }
        } catch (RuntimeException ex) {
            return "";
        }
        return field.getValue();
    }

    /**
     * Sets up the view, delete, capture and pick controls for a file field. View and delete are
     * shown only when there is a local path or a remote URL.
     */
    void updateButtons(FormField field, int level) {
        LinearLayout parentLayout = (LinearLayout) field.getView();
        FieldValue fieldValue = field.getAttachment();

        LinearLayout controlsLayout = (LinearLayout) parentLayout
                .findViewById(R.id.edit_controls_layout);

        Button viewButton = parentLayout.findViewById(R.id.view_button);
        Button deleteButton = parentLayout.findViewById(R.id.delete_button);
        Button captureButton = parentLayout.findViewById(R.id.capture_button);
        Button pickButton = parentLayout.findViewById(R.id.pick_button);

        viewButton.setEnabled(true);
        if (fieldValue != null
                && (!TextUtils.isEmpty(fieldValue.getLocalPath()) || fieldValue.getRemoteUrl() != null)) {
            controlsLayout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                // A recorded path whose file no longer exists is cleared on the value itself, so
                // the button offers a download instead of a broken view.
                if (new File(fieldValue.getLocalPath()).exists()) {
                    viewButton.setText(context.getResources().getString(
                            R.string.view_image_or_signature_form));
                } else {
                    fieldValue.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(
                            R.string.download_image));
                }
            } else if (TextUtils.isEmpty(fieldValue.getLocalPath()) && fieldValue.getRemoteUrl() != null) {
                viewButton.setText(context.getResources().getString(
                        R.string.download_image));
                // While a download is in progress, the "downloading" label replaces "download".
                if (fieldValue.isDownloading() != null && fieldValue.isDownloading()) {
                    viewButton.setText(context.getResources().getString(
                            R.string.downloading_image));
                }
            }

            if ((field.getEditable() != null && field.getEditable() == 0)
                    || isProtectedItem(field)
                    || level == 2) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            controlsLayout.setVisibility(View.VISIBLE);

        } else {
            controlsLayout.setVisibility(View.GONE);
        }

        // Capture and pick are disabled for non-editable fields, protected items and level 2,
        // regardless of the pick mode below.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || isProtectedItem(field)
                || level == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // Pick mode 1 forces the pick button on and 0 forces it off. A null pick mode defers
            // to the "pickFromGallary" setting, which defaults to true.
            if ((field.getAllowGallery() != null) && (field.getAllowGallery() == 1)) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if ((field.getAllowGallery() != null) && (field.getAllowGallery() == 0)) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if ((!settings.getBoolean("pickFromGallary", true))) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }

        }
        viewButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());
    }

    @Override
    public Long insertRecord(DbSession session, boolean form,boolean init) {
        return saveFormForCurrentUser(form,init);
    }

    /**
     * Starts a transfer only when storage permission, the other permission and the store's own
     * check all pass. The return value reports whether a transfer was started.
     */
    public boolean startFileTransfer() {
        boolean networkAvailable = AppUtils.isNetworkAvailable(appContext);
        boolean uploadAvailable = AppUtils.hasStoragePermission(appContext, false)
                && AppUtils.hasPendingFileTransfers(appContext, false)
                && attachmentStore3.hasPendingTransfers(appContext, formId,
                networkAvailable);

        if (uploadAvailable) {
            // Any earlier thread is interrupted before its reference is replaced, so only one
            // RefreshThread is held at a time. Failures to interrupt are logged, not thrown.
            if (downloadTask != null) {
                try {
                    downloadTask.interrupt();
                } catch (SecurityException ex) {
                    EffortApplication.logToDbIfEnabled("FormFragment",
                            downloadTask.getId()
                                    + " security exception");
                } catch (Exception ex) {
                    EffortApplication.logToDbIfEnabled("FormFragment",
                            downloadTask.getId()
                                    + " exception");
                }

            }
            downloadTask = new RefreshThread();
            downloadTask.start();
            // The background service is started only if it is not already running, so repeated
            // calls do not start it twice.
            if (!AppUtils.isServiceRunning(appContext, "BackgroundFileTransferService")) {
                Intent fileServiceIntent = new Intent(appContext,
                        BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(appContext, fileServiceIntent);
            }
            return true;
        } else {
            return false;
        }
    }

    public void renderAllItems(LinearLayout layout) {
        loadCustomerFields();
        // Only the entries in collapsedItems are rendered here, each with its formatted display
        // value.
        for (FormField field : collapsedItems) {
            addFormField(field, layout, null, formatValue(field));
        }
    }

    void updateLocationField(FormField field, int accessLevel,
                             String value, boolean clearEntry) {

        LinearLayout parent = (LinearLayout) field.getView();

        EditText editText = (EditText) parent
                .findViewById(R.id.pick_location_edittext);
        editText.setText(value);

        // When clearEntry is set, only the text is replaced. The hint and enabled state are left
        // as they were.
        if (!clearEntry) {
            TextInputLayout inputLayout = (TextInputLayout) field
                    .getInputLayout();
            boolean optional = field.isOptional() == null ? false : field.isOptional();
            if (editMode) {

                String optionalTag = null;
                optionalTag = AppUtils.getFieldHint(field);
                if (!TextUtils.isEmpty(optionalTag)) {
                    optionalTag = "(" + optionalTag + ")";
                }
                inputLayout.setHint(
                        Html.fromHtml("<b>" + field.getLabel()
                                + ((editMode && field.getRequired() && !optional) ? "*" : "") + "</b>"));
            } else {
                inputLayout.setHint(field.getLabel()
                        + ((editMode && field.getRequired() && !optional) ? "*" : ""));
            }

            Button button = (Button) parent
                    .findViewById(R.id.pick_location_button);

            // Both the text and the button are disabled for optional, non-editable, access level
            // 2, protected or access-denied fields. Disabled buttons are drawn grey.
            if (optional
                    || (field.getEditable() != null && field.getEditable() == 0)
                    || accessLevel == 2
                    || isProtectedItem(field)
                    || (field.getWritable() != null && field.getWritable() == 0)) {
                editText.setEnabled(false);
                button.setEnabled(false);
                button.setTextColor(context.getResources().getColor(R.color.grey));

            } else {
                editText.setEnabled(true);
                button.setEnabled(true);
                button.setTextColor(field.getTextColor());
                editText.setTextColor(field.getTextColor());
            }
            // A locked field keeps its text box disabled even when the pick button stays enabled.
            if (field.getLocked() != null && field.getLocked() == 1) {
                editText.setEnabled(false);
            }
        }

    }

    @Override
    public void commitRecord(final Long formId, final Long recordId, final boolean allowViewData, final boolean allowAddData, final boolean allowEdit, final long createdTime, final Long loggedinUserId, final long jobId) {
        this.createdTime = jobId;
        loadFormData(formId, recordId, allowViewData, allowAddData, allowEdit, createdTime, loggedinUserId);
    }

    /**
     * Adds the label and value views for one field to linearLayout. context and itemLayoutParams
     * must already be set. Type 30 needs apiStore and type 17 needs categoryStore. Unlisted types
     * fall to the default branch.
     */
    public void addFormField(final FormField formField, LinearLayout linearLayout, final FieldValue fieldValue, final String value) {
        TextView labelView = null;
        // Only section headers (type 29) get no label, and their case never reads labelView. Every
        // other case gets a label, so setupValueLink always receives one.
        if (formField.getType() != 29) {
            labelView = createLabelView(context, formField, linearLayout, false);
        }
        // The default branch is listed first but still runs only for types that match no case. The
        // break at its end keeps it from falling into case 28.
        switch (formField.getType()) {
            default:
                TextView valueView = new TextView(context);
                // This two-argument setTextAppearance is the older overload that takes a Context.
                valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                final String color = formField.getColorHex();
                formField.setView(valueView);
                View attri = formField.getLabelView();
                if (color != null) {
                    // The colour is stored without a leading '#', for example "FF0000" becomes
                    // "#FF0000". Color.parseColor throws IllegalArgumentException on a malformed
                    // value. When a colour is set, getAttributeView must return a view.
                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                    attri.setBackgroundColor(Color.parseColor("#" + color));
                }
                setupValueLink(this.context, formField, labelView, valueView);
                // Type 19 holds a date string. It is parsed with DateUtils2 and shown in the app's
                // date format.
                if (formField.getType() == 19) {
                    if (TextUtils.isEmpty(value)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        Date date = DateUtils2.parseDateTime(value);
                        valueView.setText(AppUtils.getDateFormat(context.getApplicationContext()).format(date));
                    }
                } else {
                    // An empty or null value shows a gray "No Data" at 16sp.
                    if (TextUtils.isEmpty(value)) {
                        valueView.setText("No Data");
                        valueView.setTextColor(Color.GRAY);
                        valueView.setTextSize(16);
                    } else {
                        valueView.setText(value);
                    }
                }

                if (color != null){
                    valueView.setBackgroundColor(Color.parseColor("#" + color));
                    attri.setBackgroundColor(Color.parseColor("#" + color));
                }
                // setTextIsSelectable exists only from API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView.setTextIsSelectable(true);
                }
                linearLayout.addView(valueView, itemLayoutParams);
                break;

            case 28:
                TextView valueView3 = new TextView(context);
                valueView3.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView3.setTextColor(context.getResources().getColor(R.color.form_view_label_color));
                valueView3.setText(value);
                linearLayout.addView(valueView3, itemLayoutParams);
                break;

            case 29:
                TextView valueView1 = new TextView(context);
                valueView1.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView1.setTextColor(Color.BLACK);
                valueView1.setTypeface(Typeface.DEFAULT_BOLD);
                // The host context must be a BaseActivity here, or the cast throws
                // ClassCastException.
                valueView1.setBackgroundColor(((BaseActivity)context).getPrimaryColor());
                // The header shows the field label itself in place of a value.
                valueView1.setText(formField.getLabel());
                // Headers use weighted layout params rather than itemLayoutParams.
                linearLayout.addView(valueView1, createWeightedLayoutParams());

                break;

            case 30:
                String jobids = formField.getValue();
                if(!TextUtils.isEmpty(jobids)) {
                    // Ids are comma separated and trimmed, so "12, 15" gives 12 and 15.
                    // String.split drops trailing empty entries, so "12," gives only 12. An inner
                    // empty entry such as "12,,15" makes Long.parseLong throw
                    // NumberFormatException.
                    String[] strIds = jobids.split(",");
                    String[] linkedJobs = new String[strIds.length];
                    for(int i = 0; i < strIds.length; i++) {
                        strIds[i] = strIds[i].trim();
                        linkedJobs[i] = apiStore.getCustomerName(Long.parseLong(strIds[i]));
                        valueView = new TextView(context);
                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        // This uses the fragment's own resources, which needs the fragment to be
                        // attached.
                        valueView.setTextColor(getResources().getColor(R.color.form_view_value_color));
                        valueView.setText(linkedJobs[i]);
                        // The trimmed id string is kept as the view tag.
                        valueView.setTag(strIds[i]);
                        String color1 = formField.getColorHex();
                        // This runs on every pass, so the field ends up holding the view of the
                        // last id.
                        formField.setView(valueView);
                        View attri1 = formField.getLabelView();
                        if (color1 != null) {
                            valueView.setBackgroundColor(Color.parseColor("#" + color1));
                            attri1.setBackgroundColor(Color.parseColor("#" + color1));
                        }
                        setupValueLink(this.context, formField, labelView, valueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            valueView.setTextIsSelectable(true);
                        }
                        linearLayout.addView(valueView, itemLayoutParams);
                    }

                } else {
                    valueView = new TextView(context);
                    valueView.setText("No Data");
                    valueView.setTextSize(16);
                    linearLayout.addView(valueView,itemLayoutParams);
                }
                break;
            case 17:
                String ids = formField.getValue();
                LinearLayout linearLayout1 = new LinearLayout(context);
                // Category names are stacked in their own vertical container so they sit together
                // under one label.
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                if(!TextUtils.isEmpty(ids)) {
                    String[] strIds = ids.split(",");
                    String[] categories = new String[strIds.length];
                    for(int i = 0; i < strIds.length; i++) {
                        strIds[i] = strIds[i].trim();
                        categories[i] = categoryStore.getCustomEntityName(Long.parseLong(strIds[i]));
                        valueView = new TextView(context);
                        valueView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                        valueView.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                        valueView.setText(categories[i]);
                        valueView.setTag(strIds[i]);
                        String color1 = formField.getColorHex();
                        // Each pass overwrites the value view. After the loop the wrapping layout
                        // replaces it.
                        formField.setView(valueView);
                        View attri1 = formField.getLabelView();
                        if (color1 != null) {
                            valueView.setBackgroundColor(Color.parseColor("#" + color1));
                            attri1.setBackgroundColor(Color.parseColor("#" + color1));
                        }
                        setupValueLink(this.context, formField, labelView, valueView);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            valueView.setTextIsSelectable(true);
                        }
                        linearLayout1.addView(valueView, itemLayoutParams);
                    }
                    linearLayout.addView(linearLayout1,itemLayoutParams);
                    // For categories the value view is the vertical container holding one row per
                    // id, not a single TextView.
                    formField.setView(linearLayout1);
                } else {
                    valueView = new TextView(context);
                    valueView.setText("No Data");
                    valueView.setTextSize(16);
                    linearLayout.addView(valueView,itemLayoutParams);
                }

                break;

            case 15:
                TextView valueView4 = new TextView(context);
                valueView4.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView4.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                String color2 = formField.getColorHex();
                formField.setView(valueView4);
                View attri2 = formField.getLabelView();
                if (color2 != null) {
                    valueView4.setBackgroundColor(Color.parseColor("#" + color2));
                    attri2.setBackgroundColor(Color.parseColor("#" + color2));
                }
                // The override text replaces the value only when a submission is pending, the
                // field has a linked value and the override is non-empty. In that case no work
                // link is bound.
                if (hasPendingSubmission && formField.getValue() != null && !TextUtils.isEmpty(overrideText)) {
                    valueView4.setText(overrideText);
                } else {
                    setupValueLink(this.context, formField, labelView, valueView4);
                    // A null value leaves the view empty rather than showing "No Data".
                    valueView4.setText(value);
                }
                linearLayout.addView(valueView4, itemLayoutParams);
                break;

            case 12:
            case 13:
                // The attachment types (12, 13, 22, 27, 33) require a non-null fieldValue. No
                // other case touches it.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(AppUtils.loadThumbnail(fieldValue.getLocalPath(), context));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent("actionClick", "viewImage", "From form fragment",
                                    getClass().getSimpleName());
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            File file = new File(fieldValue.getLocalPath());
                            Uri fileUri;
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            } else {
                                fileUri = Uri.fromFile(file);
                            }
                            intent.setDataAndType(fileUri, fieldValue.getMimeType());
                            startActivity(intent);
                        }
                    });
                    linearLayout.addView(imageView,itemLayoutParams);
                }
                // The download button is added only when the action text differs from "Tap to
                // view" and a remote URL exists. The comparison is an exact string match.
                String text = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    // setAllCaps exists only from API 14.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    // Clearing the background resource removes the default button frame. A field
                    // colour set below then replaces it.
                    button.setBackgroundResource(0);
                    button.setText(text);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checked again at click time because the value may have changed since
                            // the button was built.
                            if(fieldValue.getRemoteUrl() != null) {
                                // Each tap clears the transfer state and flips the download
                                // request. A null flag becomes true and any set flag is inverted,
                                // so a second tap withdraws the request. The changed value is
                                // written to attachmentStore3 before startFileTransfer is called.
                                fieldValue.setDownloadTask(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.saveAttachment(fieldValue);
                                startFileTransfer();
                                // Remember the value so its download can be tracked
                                if (!pendingDownloads.containsKey(fieldValue.getLocalId())) {
                                    // Keyed by FieldValue id, so repeated taps on the same value
                                    // keep the first stored instance rather than replacing it.
                                    pendingDownloads.put(fieldValue.getLocalId(), fieldValue);
                                }
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }

                break;

            case 22:
                // The play button appears only when the file is on disk, not merely when a path is
                // recorded.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColorHex();
                    formField.setView(button);
                    View attri1 = formField.getLabelView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.play_audio_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent(
                                    "actionClick",
                                    "audioPlay",
                                    "From form fragment",
                                    getClass().getSimpleName()
                            );

                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());
                                startActivity(intent);

                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text1 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text1) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text1);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setDownloadTask(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.saveAttachment(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 27:
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColorHex();
                    formField.setView(button);
                    View attri1 = formField.getLabelView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.play_video_form));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.logEvent(
                                    "actionClick",
                                    "videoPlay",
                                    "From form fragment",
                                    getClass().getSimpleName()
                            );

                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());
                                startActivity(intent);

                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text2 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text2) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text2);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setDownloadTask(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.saveAttachment(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 33:
                if(!TextUtils.isEmpty(fieldValue.getLocalPath()) && AppUtils.fileExists(fieldValue.getLocalPath())) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    final String color1 = formField.getColorHex();
                    formField.setView(button);
                    View attri1 = formField.getLabelView();
                    if (color1 != null) {
                        button.setBackgroundColor(Color.parseColor("#" + color1));
                        attri1.setBackgroundColor(Color.parseColor("#" + color1));
                    }
                    button.setText(context.getResources().getString(R.string.view));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                File file = new File(fieldValue.getLocalPath());
                                Uri fileUri;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    fileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.setDataAndType(fileUri, fieldValue.getMimeType());

                                // startActivity throws ActivityNotFoundException when nothing can
                                // handle the Uri and mime type. Here a toast is shown instead.
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(context, "Oops! No app found to view document.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                String text3 = fieldValue.getActionText(context);
                if(!"Tap to view".equals(text3) && fieldValue.getRemoteUrl() != null) {
                    Button button = new Button(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setText(text3);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(fieldValue.getRemoteUrl() != null) {
                                fieldValue.setDownloadTask(null);
                                AppUtils.startTransferService(context.getApplicationContext());
                                if(fieldValue.isDownloadRequested() == null) {
                                    fieldValue.setDownloadRequested(true);
                                } else {
                                    fieldValue.setDownloadRequested(!fieldValue.isDownloadRequested());
                                }

                                attachmentStore3.saveAttachment(fieldValue);
                                startFileTransfer();
                            }
                        }
                    });
                    linearLayout.addView(button,itemLayoutParams);
                }
                break;

            case 35:
                RelativeLayout relativeLayout = new RelativeLayout(context);
                RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                TextView valueView2 = new TextView(context);
                valueView2.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                valueView2.setTextColor(context.getResources().getColor(R.color.form_view_value_color));
                // The rich text preview is fixed at six lines. The help icon opens the full text.
                valueView2.setMinLines(6);
                valueView2.setMaxLines(6);
                formField.setView(valueView2);
                valueView2.setPadding(5,5,5,5);
                // Context.getDrawable needs API 21.
                valueView2.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
                setupValueLink(this.context, formField, labelView, valueView2);
                if (TextUtils.isEmpty(value)) {
                    valueView2.setText("No Data");
                    valueView2.setTextColor(Color.GRAY);
                    valueView2.setTextSize(16);
                } else {
                    if(value != null) {
                        // Html.fromHtml treats a plain newline as whitespace, so line breaks are
                        // turned into tags first. For example "a\nb" becomes "a<br/>b" and shows
                        // on two lines.
                        String dataWithLineBreak = value.replaceAll("\n","<br/>");
                        valueView2.setText(Html.fromHtml(dataWithLineBreak));
                    }
                }

                ImageView helpIcon = new ImageView(context);
                Drawable icon = ContextCompat.getDrawable(context, R.drawable.show_help_text_icon);
                icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                helpIcon.setImageDrawable(context.getDrawable(R.drawable.show_help_text_icon));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                helpIcon.setLayoutParams(layoutParams);
                helpIcon.setPadding(5,5,5,5);
                // The text is centred, and the icon is added after it so it draws above the text
                // at the right edge.
                relativeLayout.addView(valueView2, relLayoutParams);
                relativeLayout.addView(helpIcon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    valueView2.setTextIsSelectable(true);
                }
                helpIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null value shows a toast. An empty but non-null value still opens the
                        // dialog even though the field shows "No Data".
                        if (value != null) {
                            showRichTextDialog(formField.getLabel(), value);
                        } else {
                            Toast.makeText(appContext, "No Data", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                linearLayout.addView(relativeLayout, itemLayoutParams);
        }
        // Decoration runs for every type, including fields that added only a "No Data" placeholder
        // or nothing at all.
        AppUtils.decorateField(context, formField, linearLayout);
    }

    /**
     * Rebuilds one row per picked customer from the field's value, followed by the add button.
     * Mode 2 disables every control.
     */
    void showPickedCustomers(FormField field, int mode, String label, int unusedFirst, int unusedSecond) {
        LinearLayout layout = (LinearLayout) field.getView();
        if (layout != null) {
            layout.removeAllViews();
        }
        String value = field.getValue();
        boolean readOnly;
        if (field.getReadOnly() == null) {
            readOnly = false;
        } else {
            readOnly = field.getReadOnly();
        }
        if (!TextUtils.isEmpty(value)) {
            // the value is a bracketed, comma separated list of customer ids
            String[] ids = value.replace("[", "").replace("]", "").trim().split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                    nameParams.leftMargin = 0;
                    nameParams.rightMargin = 0;
                    nameParams.topMargin = 0;
                    nameParams.bottomMargin = 0;
                    TextView nameView = new TextView(context);
                    nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    nameView.setPadding(0, 10, 0, 5);
                    nameView.setText(apiStore.getCustomerName(Long.parseLong(ids[i])));
                    row.addView(nameView, nameParams);
                    LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    deleteParams.leftMargin = 6;
                    deleteParams.rightMargin = 0;
                    deleteParams.topMargin = 0;
                    deleteParams.bottomMargin = 0;
                    TextView deleteView = new TextView(context);
                    deleteView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    deleteView.setPadding(0, 10, 0, 5);
                    deleteView.setText(" X ");
                    // The trimmed id is stored on the delete view so the click handler knows which
                    // customer to remove.
                    deleteView.setTag(in.dorsanex.effortplus.R.id.delete_list_item, ids[i]);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            String tag = (String) clicked.getTag(in.dorsanex.effortplus.R.id.delete_list_item);
                            String current = field.getValue();
                            if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(tag)) {
                                String[] currentIds = current.split(",");
                                field.setValue(AppUtils.removeValue(currentIds, tag));
                            }
                            // The field is marked as selected before the form reloads.
                            FormFragment.this.selectedItem = field;
                            FormFragment.this.reloadForm(RefreshSource.FromNormal);
                        }
                    });
                    // A row is active only if the field is not read-only, mode is not 2, and it is
                    // not marked non-editable, locked or non-writable. A null flag counts as
                    // allowing edits.
                    if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                            && (field.getLocked() == null || field.getLocked().intValue() != 1)
                            && (field.getWritable() == null || field.getWritable().intValue() != 0)) {
                        nameView.setEnabled(true);
                        deleteView.setEnabled(true);
                    } else {
                        nameView.setEnabled(false);
                        deleteView.setEnabled(false);
                    }
                    row.addView(deleteView, deleteParams);
                    layout.addView(row, rowLayoutParams);
                    AppUtils.applyListDividers(context, layout);
                }
                layout.setBackgroundColor(context.getResources().getColor(in.dorsanex.effortplus.R.color.light_grey));
            }
        }
        Button button = (Button) field.getFallbackView();
        // The add button uses the same checks except writable, so it can stay enabled on a
        // non-writable field.
        if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                && (field.getLocked() == null || field.getLocked().intValue() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(field.getTextColor());
    }

    public void addOrderedField(FormField field) {
        Long order = customerTypeStore.getFieldOrder(field.getUniqueId(), customerTypeId);
        // An order of 0 means the field has no place for this customer type, so it is left out.
        // The list is re-sorted after every add so it stays in display order.
        if (order.longValue() != 0L) {
            field.setDisplayOrder(order);
            expandedItems.add(field);
            Collections.sort(expandedItems, new DisplayOrderComparator());
        }
    }

    /**
     * The employee label setting is lowercased, so the default reads "Pick a employee".
     */
    String getPickEmployeeHint() {
        return "Pick a " + settings.getString("label_employee_singular", "Employee").toLowerCase();
    }

    void setupPickerButton(FormField field, int mode, String text) {
        Button button = (Button) field.getView();
        // With no text, the button falls back to the label, e.g. "Pick Product(s)" for a field
        // labelled "Product".
        if (TextUtils.isEmpty(text)) {
            button.setText("Pick " + field.getLabel() + "(s)");
        } else {
            button.setText(text);
        }
        // Enabled under the same rules as picked-customer rows, plus isProtectedItem must return
        // false. A null read-only flag counts as editable.
        if ((field.getReadOnly() == null ? true : !field.getReadOnly().booleanValue())
                && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                && !isProtectedItem(field) && (field.getWritable() == null || field.getWritable().intValue() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Builds one field per mapped customer attribute for the customer identified by customerId.
     */
    public void loadCustomerFields() {
        CustomerFieldMapStore mapStore = CustomerFieldMapStore.getInstance(getContext());
        Customer customer = apiStore.getCustomer(customerId);
        new ArrayList<>();
        // Uses the customer type's own mappings only when the type is non-zero and has mappings;
        // otherwise (no type known, or type 0) every mapping applies.
        for (SectionEntry mapping : customerTypeId != null && customerTypeId.longValue() != 0L && customerTypeStore.hasFieldMappings(customerTypeId.longValue())
                ? mapStore.getMappings(customerTypeId) : mapStore.getAllMappings()) {
            // Each handled mapping adds one type 100 field whose display value is copied from the
            // customer record.
            FormField field = new FormField();
            field.setType(100);
            int customerField = mapping.getFieldId();
            // Declared per mapping, so a customer without a territory, region or parent gets a
            // null display value rather than one left from an earlier mapping.
            String name = null;
            switch (customerField) {
                case 1:
                    field.setDisplayValue(customer.getName());
                    addSection(field, mapping);
                    continue;
                case 2:
                    field.setDisplayValue(customer.getCustomerNumber());
                    addSection(field, mapping);
                    continue;
                case 3:
                    field.setDisplayValue(customer.getPhone());
                    addSection(field, mapping);
                    continue;
                case 4:
                    // Location shows only when both coordinates are present, e.g. "Latitude: 12.9
                    // Longitude: 77.6". Otherwise the display value is null.
                    if (customer.getLatitude() != null && customer.getLongitude() != null) {
                        field.setDisplayValue("Latitude: " + customer.getLatitude() + "  Longitude: " + customer.getLongitude());
                    } else {
                        field.setDisplayValue(null);
                    }
                    addSection(field, mapping);
                    continue;
                case 5:
                    field.setDisplayValue(customer.getStreet());
                    addSection(field, mapping);
                    continue;
                case 6:
                    field.setDisplayValue(customer.getArea());
                    addSection(field, mapping);
                    continue;
                case 7:
                    field.setDisplayValue(customer.getCity());
                    addSection(field, mapping);
                    continue;
                case 8:
                    field.setDisplayValue(customer.getLandmark());
                    addSection(field, mapping);
                    continue;
                case 9:
                    field.setDisplayValue(customer.getState());
                    addSection(field, mapping);
                    continue;
                case 10:
                    field.setDisplayValue(customer.getCountry());
                    addSection(field, mapping);
                    continue;
                case 11:
                    field.setDisplayValue(customer.getPinCode());
                    addSection(field, mapping);
                    continue;
                case 12:
                    field.setDisplayValue(customer.getEmail());
                    addSection(field, mapping);
                    continue;
                case 13:
                    field.setDisplayValue(customer.getWebsite());
                    addSection(field, mapping);
                    continue;
                case 14:
                    field.setDisplayValue(customer.getFax());
                    addSection(field, mapping);
                    continue;
                case 15:
                    field.setDisplayValue(customer.getPcFirstName());
                    addSection(field, mapping);
                    continue;
                case 16:
                    field.setDisplayValue(customer.getPcLastName());
                    addSection(field, mapping);
                    continue;
                case 17:
                    field.setDisplayValue(customer.getPcPhone());
                    addSection(field, mapping);
                    continue;
                case 18:
                    field.setDisplayValue(customer.getContactMobile());
                    addSection(field, mapping);
                    continue;
                case 19:
                    field.setDisplayValue(customer.getPcEmail());
                    addSection(field, mapping);
                    continue;
                case 20:
                    field.setDisplayValue(customer.getPcTitle());
                    addSection(field, mapping);
                    continue;
                case 21:
                    field.setDisplayValue(customer.getContactDepartment());
                    addSection(field, mapping);
                    continue;
                case 22:
                    field.setDisplayValue(customer.getDescription());
                    addSection(field, mapping);
                    continue;
                case 23:
                    if (customer.getTerritoryId() != null) {
                        name = territoryStore.getTerritoryName(customer.getTerritoryId());
                    }
                    field.setDisplayValue(name);
                    addSection(field, mapping);
                    continue;
                case 24:
                    if (customer.getRegionId() != null) {
                        name = regionStore.getRegionName(customer.getRegionId());
                    }
                    field.setDisplayValue(name);
                    addSection(field, mapping);
                    continue;
                case 26:
                    if (customer.getParentRemoteId() != null) {
                        name = apiStore.getNameByRemoteId(customer.getParentRemoteId());
                    }
                    field.setDisplayValue(name);
                    addSection(field, mapping);
                    continue;
                // Unhandled codes, including 25, add no field.
                default:
                    continue;
            }
        }
    }

    /**
     * Turns field specs into form fields, filling each from its stored value or, if none, from
     * defaults. It then adds one header field per form section in sort order. skipValidation
     * leaves validation rules unchecked.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField> buildFormFields(List<FieldSpec> specs, boolean skipValidation) {
        // The list is sized for the specs; the section headers added below may grow it.
        ArrayList<FormField> fields = new ArrayList<>(specs.size());
        boolean hasTypeMappings = customerTypeStore.hasFieldMappings(customerTypeId);
        // Section-header specs are skipped here, because headers come from formSectionStore in the
        // second loop.
        for (FieldSpec spec : specs) {
            // section headers are added separately below
            if (spec.getSectionHeader().intValue() == 1) {
                continue;
            }
            FormField field = new FormField();
            field.setId(spec.getId());
            field.setFieldSpecId(spec.getFieldSpecId());
            field.setFormId(formId);
            field.setType(spec.getType());
            field.setSubType(spec.getSubType());
            field.setMinLength(spec.getMinLength());
            field.setMaxLength(spec.getMaxLength());
            field.setIdentifier(spec.getIdentifier());
            field.setListId(spec.getListId());
            field.setMultiSelect(spec.getMultiSelect());
            field.setHint(spec.getHint());
            field.setPattern(spec.getPattern());
            field.setSectionId(spec.getSectionId());
            field.setLabel(spec.getLabel());
            field.setRequired(spec.getRequired());
            field.setEditable(spec.getEditable());
            field.setWritable(spec.getWritable());
            field.setDecimalPlaces(spec.getDecimalPlaces());
            field.setMaxValue(spec.getMaxValue());
            field.setMinValue(spec.getMinValue());
            field.setTextColor(context.getResources().getColor(in.dorsanex.effortplus.R.color.black));
            field.setVisible(spec.getVisible());
            field.setDisplayFlag(spec.getVisible());
            field.setUnique(spec.getUnique());
            field.setUniqueId(spec.getUniqueId());
            field.setHelpText(spec.getHelpText());
            field.setFormula(spec.getFormula());
            field.setPrintable(spec.getPrintable());
            field.setLocked(spec.getLocked());
            field.setSearchable(spec.getSearchable());
            field.setMinDate(spec.getMinDate());
            field.setMaxDate(spec.getMaxDate());
            field.setShowInSummary(spec.getShowInSummary());
            field.setDefaultValue(spec.getDefaultValue());
            field.setNestingLevel(0);
            field.setValidationMessage(spec.getValidationMessage());
            field.setUseDefault(spec.getUseDefault());
            field.setBarcode(spec.getBarcode());
            field.setScanEnabled(spec.getScanEnabled());
            field.setAllowNegative(spec.getAllowNegative());
            field.setSectionHeader(spec.getSectionHeader());
            field.setEntityType(spec.getEntityType());
            field.setTypeExtra(spec.getTypeExtra());
            field.setRowIndex(spec.getRowIndex());
            field.setColumnIndex(spec.getColumnIndex());
            // A field that is already hidden stays hidden. A visible field is hidden here only
            // when the customer type has no field mappings and the field is not accessible in
            // accessScopeId.
            if (restrictByAccess && accessCheckEnabled) {
                boolean accessible = fieldAccessStore.isAllowed(field.getUniqueId(), accessScopeId);
                if (!field.isVisible()) {
                    field.setVisible(Boolean.FALSE);
                } else if (!hasTypeMappings && !accessible) {
                    field.setVisible(Boolean.FALSE);
                }
            }
            field.setOptions(FieldOptionsDb.getInstance(context).getOptions(spec.getId(), spec.getListId()));
            FieldValue2 value = fieldValueStore.getFieldValue(formId, spec.getFieldSpecId());
            String displayValue = "";
            if (value != null) {
                if (fieldConditionsEnabled) {
                    field.setShowConditions(fieldConditionStore.getShowConditions(field.getFieldSpecId()));
                    field.setApplicable(fieldConditionStore.evaluateConditions(field));
                    field.setHideConditions(fieldConditionStore.getHideConditions(field.getFieldSpecId()));
                    if (field.hasConditionActions()) {
                        field.setConditionActions(fieldConditionStore.getConditionActions(field, 1));
                    }
                    if (field.hasTargetConditions()) {
                        field.setTargetConditions(fieldConditionStore.getTargetConditions(field.getFieldSpecId()));
                    }
                }
                // A stored null or empty value becomes "", so a field loaded from a stored value
                // never carries a null value.
                field.setValue(TextUtils.isEmpty(value.getValue()) ? "" : value.getValue());
                // Type 35 takes its display text from FieldOptionsDb by catalog and item id, while
                // other types use the stored display value. Either way it falls back to "".
                if (field.getType().intValue() == 35) {
                    FieldOptionsDb listValueStore = FieldOptionsDb.getInstance(context);
                    if (!TextUtils.isEmpty(listValueStore.getOptionValue(value.getItemId()))) {
                        displayValue = listValueStore.getOptionValue(value.getItemId());
                    }
                    field.setDisplayValue(displayValue);
                } else {
                    if (!TextUtils.isEmpty(value.getDisplayValue())) {
                        displayValue = value.getDisplayValue();
                    }
                    field.setDisplayValue(displayValue);
                }
                field.setValueLabel(value.getValueLabel());
                List<ValidationRule> rules = field.getValidationRules();
                if (rules != null && !skipValidation) {
                    Iterator<ValidationRule> iterator = rules.iterator();
                    String error;
                    // stop at the first rule that reports an error
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ValidationRule rule = iterator.next();
                        error = AppUtils.evaluateValidation(field, value.getDisplayValue(), rule, currentFields, true, appContext);
                        field.setErrorMessage(error);
                    } while (error == null);
                }
            } else {
                // This applies only when the hosting intent's action is "fillforcustomers" and it
                // carries the customer extra. Then a type 7 field without a stored value gets that
                // local customer id and is made non-writable. The casts require the fragment's
                // context to be an Activity.
                if (field.getType().intValue() == 7 && "fillforcustomers".equals(((Activity) context).getIntent().getAction())
                        && ((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
                    Long localCustomerId = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
                    if (localCustomerId != null) {
                        field.setValue(localCustomerId.toString());
                        field.setWritable(0);
                    }
                }
                // The assigned-employee field defaults to the current employee's remote id, and a
                // non-zero preselectedEmployeeId replaces it.
                if (field.getType().intValue() == 15
                        && AppUtils.areEqual(field.getIdentifier(), EffortProvider.SpecialFields.ASSIGNED_EMPLOYEE)) {
                    field.setValue("" + employeeStore.getRemoteEmployeeId(settings.getString("employeeId")));
                    long employeeId = preselectedEmployeeId;
                    if (employeeId != 0L) {
                        field.setValue(String.valueOf(employeeId));
                    }
                }
                // Field defaults and default rules apply only to new forms, and loadLinkedFormValue
                // runs after loadLinkedFieldValue.
                if (attachments != null && applyMatchingSpec(field) && editMode) {
                    loadLinkedFieldValue(field);
                }
                if (formSections != null && editMode) {
                    loadLinkedFormValue(field);
                }
                // A literal default becomes the display value only for read-only or use-default
                // fields, and only when parseVariables returns null for it.
                if (!TextUtils.isEmpty(field.getDefaultValue())
                        && (field.getReadOnly() != null && field.getReadOnly() || field.getUseDefault() != null && field.getUseDefault())
                        && parseVariables(field.getDefaultValue()) == null) {
                    field.setDisplayValue(field.getDefaultValue());
                }
            }
            if (spec.getType().intValue() == 12 || spec.getType().intValue() == 22 || spec.getType().intValue() == 27
                    || spec.getType().intValue() == 13 || spec.getType().intValue() == 33) {
                // Media-type fields always end up with a FieldValue. When none is stored, a blank
                // one bound to this form and spec is created.
                FieldValue media = fieldMediaStore.getAttachment(field.getFieldSpecId(), field.getFormId());
                if (media == null) {
                    media = new FieldValue();
                    media.setFormId(formId);
                    media.setFieldSpecId(spec.getFieldSpecId());
                }
                // A stored path whose file no longer exists is cleared, so the field is treated as
                // having no file. The toast is posted through uiHandler rather than shown
                // directly.
                if (!TextUtils.isEmpty(media.getLocalPath())) {
                    File file = new File(media.getLocalPath());
                    String message = "File is missing at path " + media.getLocalPath() + " for " + field.getLabel();
                    if (!file.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FormFragment.this.context, message, Toast.LENGTH_LONG).show();
                            }
                        }));
                        media.setLocalPath(null);
                    }
                }
                field.setAttachment(media);
            }
            // These checks run after the stored-value and default handling above, so for a new
            // form they replace any display value set there. "now" on a type 11 field gives
            // 24-hour HH:mm, e.g. 14:05. The type 19 variant is skipped when the field already has
            // a timestamp.
            if (editMode && field.getType().intValue() == 3
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "today".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "today".equalsIgnoreCase(field.getDefaultValue()))) {
                field.setDisplayValue(DateUtils2.getTodayDateString());
            } else if (editMode && field.getType().intValue() == 11
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "now".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "now".equalsIgnoreCase(field.getDefaultValue()))) {
                Date now = new Date();
                field.setDisplayValue(new SimpleDateFormat("HH:mm").format(now));
            } else if (editMode && field.getType().intValue() == 19
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "now".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "now".equalsIgnoreCase(field.getDefaultValue()))
                    && field.getTimestamp() == null) {
                field.setDisplayValue(DateUtils2.getCurrentDateTime());
            }
            if (fieldRulesEnabled) {
                field.setRules(fieldRuleStore.getRules(field, 1));
                if (field.hasRuleActions()) {
                    field.setRuleActions(fieldRuleStore.getRuleActions(field, 1));
                }
                field.setRuleTargets(fieldRuleStore.getRuleTargets(entityId, field.getUniqueId()));
            }
            if (fieldConditionsEnabled) {
                field.setShowConditions(fieldConditionStore.getShowConditions(field.getFieldSpecId()));
                field.setApplicable(fieldConditionStore.evaluateConditions(field));
                field.setHideConditions(fieldConditionStore.getHideConditions(field.getFieldSpecId()));
                if (field.hasConditionActions()) {
                    field.setConditionActions(fieldConditionStore.getConditionActions(field, 1));
                }
                if (field.hasTargetConditions()) {
                    field.setTargetConditions(fieldConditionStore.getTargetConditions(field.getFieldSpecId()));
                }
            }
            if (fieldFormulasEnabled) {
                field.setFormulas(fieldFormulaStore.getDateFields(field, 1));
                field.setFormulaTargets(fieldFormulaStore.getDateTargets(entityId, field.getUniqueId()));
            }
            if (fieldLimitsEnabled) {
                field.setLimits(fieldLimitStore.getLimitFields(field, 1));
                field.setLimitTargets(fieldLimitStore.getLimitTargets(entityId, field.getUniqueId()));
            }
            field.setExpanded(true);
            field.setInitialized(true);
            field.setDependents(fieldDependencyStore.getDependents(field, false));
            // With restrictSpecialField on, the field with the LOCKED_ON_CREATE identifier cannot
            // be edited while the form is new.
            if (restrictSpecialField && editMode && field.getIdentifier() != null
                    && field.getIdentifier().equals(EffortProvider.SpecialFields.LOCKED_ON_CREATE)) {
                field.setEditable(0);
            }
            // Only types 1, 3 and 14 with a tracked key are registered here. fieldsByKey must be
            // initialised whenever both flags are set, and a later spec with the same key replaces
            // the earlier entry.
            if (editMode && trackKeyedFields
                    && (spec.getType().intValue() == 1 || spec.getType().intValue() == 3 || spec.getType().intValue() == 14)
                    && keyedFieldStore.isKeyTracked(spec.getUniqueId())) {
                fieldsByKey.put(spec.getUniqueId(), field);
            }
            fields.add(field);
        }
        // Sections are placed one at a time in store order, so each later section is also compared
        // against the sections already inserted.
        for (FormSection section : formSectionStore.getSections(entityId)) {
            FormField field = new FormField();
            field.setCollapsed(Boolean.FALSE);
            field.setLabel(section.getTitle());
            field.setId(section.getId());
            field.setSectionHeader(1);
            field.setMinEntries(section.getMinEntries());
            field.setSectionSpecId(section.getSectionSpecId());
            field.setSectionFields(new LinkedHashMap<>());
            if (fieldRulesEnabled) {
                field.setRules(fieldRuleStore.getRules(field, 3));
            }
            field.hasRuleActions();
            // The section must have at least one field spec, since get(0) throws
            // IndexOutOfBoundsException on an empty list. The header takes its section id from
            // that first field.
            field.setSectionId(((FieldSpec) dataStore.getSectionFieldSpecs(entityId, section.getSectionSpecId()).get(0)).getSectionId());
            loadFieldValues(field);
            // insert the section before the first field that sorts after it
            int index = 0;
            // The section goes before the first field whose sort index is strictly greater, so on
            // a tie it goes after the existing entry. With sort indexes 1, 2, 5 and a section at
            // 3, the index stops at 2 and the section lands before 5. When nothing sorts after it,
            // the index becomes -1 and the section is appended.
            while (true) {
                if (index >= fields.size()) {
                    index = -1;
                    break;
                }
                if (fields.get(index).getDisplayOrder().intValue() > field.getDisplayOrder().intValue()) {
                    break;
                }
                index++;
            }
            if (index == -1) {
                fields.add(field);
            } else {
                fields.add(index, field);
            }
        }
        return fields;
    }

    /**
     * Renders a field whose value is a list of ids, one row per id, with a label and an " X "
     * control that removes that id. Every id must parse as a long, or Long.parseLong throws.
     */
    void showValueList(
            final FormField field,
            final int mode,
            String fieldKey,
            int maxValues,
            int displayMode) {

        LinearLayout container = (LinearLayout) field.getView();
        if (container != null) {
            container.removeAllViews();
        }

        String delimitedValue = field.getValue();

        // The literal text "null", in any case, is treated the same as an empty value, so no rows
        // are drawn.
        if (!TextUtils.isEmpty(delimitedValue) &&
                !delimitedValue.equalsIgnoreCase("null")) {

            // Every bracket is stripped, wherever it appears, before splitting. For example "[5,
            // 7]" becomes "5, 7" and then ["5", " 7"].
            String[] items = delimitedValue
                    .replace("[", "")
                    .replace("]", "")
                    .trim()
                    .split(",");

            if (items != null && items.length > 0) {

                for (int i = 0; i < items.length; i++) {

                    String key = items[i].trim();
                    // The trimmed id is written back so that the tag set below holds the id
                    // without spaces.
                    items[i] = key;

                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    // A zero width with weight 1 makes the label take the rest of the row, which
                    // pushes the X control to the right end.
                    LinearLayout.LayoutParams temp =
                            new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1.0f
                            );
                    temp.leftMargin = 0;
                    temp.rightMargin = 0;
                    temp.topMargin = 0;
                    temp.bottomMargin = 0;

                    TextView textView = new TextView(context);
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    textView.setPadding(0, 10, 0, 5);
                    textView.setText(
                            fieldOptionsDb.getOptionValue(Long.parseLong(items[i]))
                    );

                    row.addView(textView, temp);

                    LinearLayout.LayoutParams separator =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                    separator.leftMargin = 6;
                    separator.rightMargin = 0;
                    separator.topMargin = 0;
                    separator.bottomMargin = 0;

                    TextView symbol = new TextView(context);
                    symbol.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    symbol.setPadding(0, 10, 0, 5);
                    symbol.setText(" X ");

                    // The id travels on the view's tag, and the click handler reads it back from
                    // there.
                    symbol.setTag(R.id.delete_list_item, items[i]);

                    symbol.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String removeId = (String) v.getTag(R.id.delete_list_item);
                            String existing = field.getValue();

                            if (!TextUtils.isEmpty(existing) && !TextUtils.isEmpty(removeId)) {
                                String[] arr = existing.split(",");
                                String updated = AppUtils.removeValue(arr, removeId);
                                field.setValue(updated);
                            }

                            // After the id is removed, the whole form is reloaded so that this
                            // list is rebuilt from the new value.
                            selectedItem = field;
                            FormFragment.this.reloadForm(RefreshSource.FromNormal);
                        }
                    });

                    // The rows ignore disableAll; only the pick button below honours it.
                    boolean disabled =
                            (field.getEditable() != null && field.getEditable().intValue() == 0) ||
                                    (field.getLocked() != null && field.getLocked().intValue() == 1) ||
                                    (mode == 2);

                    if (disabled) {
                        textView.setEnabled(false);
                        symbol.setEnabled(false);
                    } else {
                        textView.setEnabled(true);
                        symbol.setEnabled(true);
                    }

                    row.addView(symbol, separator);
                    container.addView(row, itemLayoutParams);

                    AppUtils.applyListDividers(context, container);
                }

                // The grey background is applied only when the value was non-empty.
                container.setBackgroundColor(
                        context.getResources().getColor(R.color.light_grey)
                );
            }
        }

        // A null disableAll counts as false.
        boolean globalDisable = field.getDisabled() == null
                ? false
                : field.getDisabled();

        Button pickButton = (Button) field.getFallbackView();

        boolean disable =
                globalDisable ||
                        (field.getEditable() != null && field.getEditable().intValue() == 0) ||
                        mode == 2 ||
                        (field.getLocked() != null && field.getLocked().intValue() == 1);

        if (disable) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }

        pickButton.setTextColor(field.getTextColor());
    }

    /**
     * Fills each customer criterion for this form spec and field type with the current value of
     * the form field named by its key. collectValues() runs first so that values typed on screen
     * are used. For a key that matches no field the value becomes null, except for the special key
     * handled below.
     */
    protected List<FilterCriteria> resolveDisplayValues(
            FormField form,
            int fieldType) {

        collectValues();

        List<FilterCriteria> criteria =
                FormFilterDao.getInstance(context).findCriteria(
                        entityId,
                        form.getFieldSpecId(),
                        fieldType
                );

        if (criteria != null) {

            for (FilterCriteria criterion : criteria) {

                String mapped = null;

                if (!TextUtils.isEmpty(criterion.getFieldIdentifier())) {

                    FormField mappedField =
                            findFieldByKey(criterion.getFieldIdentifier());

                    if (mappedField == null) {

                        // key "-15" stands for the employee id
                        if (!TextUtils.isEmpty(criterion.getFieldIdentifier())
                                && criterion.getFieldIdentifier()
                                .equalsIgnoreCase("-15")) {

                            mapped = settings.getString("employeeId");
                        }

                    } else {

                        int type =
                                mappedField.getType();

                        switch (type) {

                            case 3:
                            case 4:
                            case 11:

                                mapped =
                                        mappedField.getDisplayValue();
                                break;

                            case 7:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    // This local entityId shadows the field of the same name. The
                                    // field was already used in the criteria query above, so the
                                    // query is not affected.
                                    long entityId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    // Concatenating with "" turns a null name into the
                                    // four-character text "null", not a null value.
                                    mapped = "" +
                                            apiStore
                                                    .getCustomerName(entityId);
                                }
                                break;

                            case 15:
                            case 30:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    long categoryId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    mapped = "" +
                                            categoryStore
                                                    .getCustomEntityName(categoryId);
                                }
                                break;

                            case 32:

                                if (!TextUtils.isEmpty(
                                        mappedField.getValue())) {

                                    long customEntityId =
                                            Long.parseLong(
                                                    mappedField.getValue());

                                    mapped = "" +
                                            customEntityDao
                                                    .getCustomEntityName(customEntityId);
                                }
                                break;

                            case 14:
                            case 17:

                                // The attribute and the two spec lookups all use the criterion's
                                // own ids. Both of the first two branches require the attribute
                                // type to be 14. The target spec's type then picks the branch: 14
                                // means a single id, 17 means a comma-separated list of ids.
                                Attribute attributeDef =
                                        AttributeDao
                                                .getInstance(appContext)
                                                .getAttribute(
                                                        criterion
                                                                .getAttributeId());

                                FieldSpec activityRecord =
                                        FieldSpecStore
                                                .getInstance(appContext)
                                                .getFieldSpec(
                                                        criterion
                                                                .getTargetFieldId());

                                FieldSpec alertRecord =
                                        FieldSpecStore
                                                .getInstance(appContext)
                                                .getFieldSpec(
                                                        criterion
                                                                .getTargetFieldId());

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        attributeDef
                                                .getType() == 14
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType()
                                                                == 14)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType()
                                                                        == 14)
                                        )
                                ) {

                                    mapped =
                                            "" +
                                                    fieldOptionsDb
                                                            .getOptionValue(
                                                                    Long.parseLong(
                                                                            mappedField
                                                                                    .getValue()));
                                }

                                else if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        attributeDef
                                                .getType() == 14
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType()
                                                                == 17)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType()
                                                                        == 17)
                                        )
                                ) {

                                    // Each id is trimmed before parsing, so "3, 9" works. The
                                    // names are joined with a bare comma, e.g. names A and B give
                                    // "A,B".
                                    String[] ids =
                                            mappedField
                                                    .getValue()
                                                    .split(",");

                                    List<String> names =
                                            new ArrayList<>();

                                    for (int i = 0;
                                         i < ids.length;
                                         i++) {

                                        names.add(
                                                ""
                                                        + fieldOptionsDb
                                                        .getOptionValue(
                                                                Long.valueOf(
                                                                        Long
                                                                                .parseLong(
                                                                                        ids[i]
                                                                                                .trim())))
                                        );
                                    }

                                    // This loop gives the same result as TextUtils.join(",",
                                    // names): a separator between items and none at the end.
                                    StringBuilder builder =
                                            new StringBuilder();

                                    for (int i = 0;
                                         i < names.size();
                                         i++) {

                                        builder.append(
                                                names.get(i));

                                        if (i !=
                                                names.size() - 1) {

                                            builder.append(",");
                                        }
                                    }

                                    mapped =
                                            builder
                                                    .toString();
                                }

                                else {

                                    mapped =
                                            formatValue(
                                                    mappedField);
                                }

                                break;

                            default:

                                mapped =
                                        formatValue(
                                                mappedField);
                                break;
                        }
                    }

                    // The value is set even when it is null, so it replaces whatever the criterion
                    // carried from the store. Criteria with an empty key are skipped and keep
                    // their stored value.
                    criterion.setValue(mapped);
                }
            }
        }

        return criteria;
    }

    /**
     * Updates the buttons of a media field. The edit controls are hidden when there is neither a
     * local path nor a remote id. This method can change the value itself: a local path whose file
     * is gone is cleared, and the view button then offers a download instead.
     */
    void updateImageButtons(final FormField field, int mode) {
        final LinearLayout linearLayout = (LinearLayout)field.getView();
        FieldValue value = field.getAttachment();
        LinearLayout editControls = linearLayout.findViewById(R.id.edit_controls_layout);
        Button viewButton = linearLayout.findViewById(R.id.view_button);
        Button deleteButton = linearLayout.findViewById(R.id.delete_button);
        Button captureButton = linearLayout.findViewById(R.id.capture_button);
        Button pickButton = linearLayout.findViewById(R.id.pick_button);
        if (TextUtils.isEmpty(value.getLocalPath()) && value.getRemoteId() == null) {
            editControls.setVisibility(View.GONE);
        } else {
            viewButton.setEnabled(true);
            if (!TextUtils.isEmpty(value.getLocalPath())) {
                File f = new File(value.getLocalPath());
                if (f.exists()) {
                    viewButton.setText(context.getResources().getString(R.string.view_image_or_signature_form));
                } else {
                    value.setLocalPath(null);
                    viewButton.setText(context.getResources().getString(R.string.download_signature));
                }
            } else if (TextUtils.isEmpty(value.getLocalPath()) && value.getRemoteId() != null) {
                viewButton.setText(context.getResources().getString(R.string.download_signature));
                // A queued download overrides the download label, so the user sees it is already
                // in the queue.
                if (value.getDownloadQueued() != null && value.getDownloadQueued() == true) {
                    viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }
            // The delete button is disabled when the field is not editable, in mode 2, or when the
            // field is protected.
            if ((field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || isProtectedItem(field)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControls.setVisibility(View.VISIBLE);
        }
        // When capture is disabled, the pick button is disabled too, but its visibility is left as
        // it was.
        if ((field.getEditable() != null && field.getEditable().intValue() == 0) || isProtectedItem(field) || mode == 2) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);

            // Show the pick button only when picking from the gallery is allowed
            if (field.getAllowGallery() != null && field.getAllowGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            }
        }
        viewButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());
    }

    /**
     * This runs only when hosted by WorkActivity or FollowupWorkActivity; otherwise it does
     * nothing. Any invalid field whose validation type is not 2 stops the submit with no dialog. A
     * type-2 failure without a message is ignored.
     */
    @Override
    public void setMode(final int mode) {
        if (context instanceof WorkActivity || context instanceof FollowupWorkActivity) {
            collectValues();
            // warning starts at 1, so a value above 1 means at least one soft message was added.
            int warning = 1;
            StringBuilder warningsMessage = new StringBuilder();
            for (FormField fld : currentFields) {
                EffortApplication.ValidationResult valid = validateField(fld, true, true);
                if (valid == EffortApplication.ValidationResult.Invalid) {
                    if (fld.getValidationType() != null && fld.getValidationType() == 2) {
                        if(!TextUtils.isEmpty(fld.getValidationMessage())) {
                            warningsMessage.append(" * " + fld.getValidationMessage() + "\n");
                            warning++;
                        }
                    } else {
                        return;
                    }
                }
            }
            if (warning > 1) {
                showWarningDialog(warningsMessage, mode, 1, false, null);
            } else {
                submitWork(mode);
            }
        }
    }

    /**
     * action 1 submits the work on Continue. action 3 requires the context to be a
     * CustomEntityActivity and resumes its save. Any other action only dismisses the dialog.
     * Cancel re-enables the item, if one was given, so it can be tapped again.
     */
    public void showWarningDialog(final StringBuilder message, final int mode, final int action, boolean isSubmit, final MenuItem item) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Warning !")
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if (action == 1) {
                            submitWork(mode);
                        } else if(action == 3) {
                            CustomEntityActivity activity=(CustomEntityActivity) context;
                            activity.continueSave();

                        }
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (item != null) {
                            item.setEnabled(true);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        // Outside touches do not close this dialog. Unlike the one in handleItemAction, it is
        // still cancellable with Back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Same approach as resolveDisplayValues, but for filter criteria and with a different type
     * mapping. Type 14 here is always a single entity id, and there is no fallback for keys that
     * match no field; such criteria get null.
     */
    protected ArrayList<FilterCriteria> resolveLookupValues(
            FormField form,
            int targetEntityid,
            Integer entityCode) {

        collectValues();

        ArrayList<FilterCriteria> criteria =
                formFilterDao.findCriteria(
                        entityId,
                        form.getFieldSpecId(),
                        targetEntityid);

        if (criteria != null) {

            for (FilterCriteria criterion : criteria) {

                String mapped = null;

                if (!TextUtils.isEmpty(criterion.getFieldIdentifier())) {

                    FormField mappedField =
                            findFieldByKey(
                                    criterion.getFieldIdentifier());

                    if (mappedField != null) {

                        int type =
                                mappedField
                                        .getType();

                        switch (type) {

                            case 3:
                            case 4:
                            case 11:

                                mapped =
                                        mappedField
                                                .getDisplayValue();
                                break;

                            case 7:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    long entityId =
                                            Long.parseLong(
                                                    mappedField
                                                            .getValue());

                                    mapped =
                                            ""
                                                    + apiStore
                                                    .getCustomerName(
                                                            entityId);
                                }
                                break;

                            case 14:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    mapped =
                                            ""
                                                    + fieldOptionsDb
                                                    .getOptionValue(
                                                            Long.parseLong(
                                                                    mappedField
                                                                            .getValue()));
                                }
                                break;

                            case 15:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    mapped =
                                            ""
                                                    + categoryStore
                                                    .getCustomEntityName(
                                                            Long.parseLong(
                                                                    mappedField
                                                                            .getValue()));
                                }
                                break;

                            case 32:

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())) {

                                    long customEntityId =
                                            Long.parseLong(
                                                    mappedField
                                                            .getValue());

                                    mapped =
                                            ""
                                                    + customEntityDao
                                                    .getCustomEntityName(
                                                            customEntityId);
                                }
                                break;

                            case 25:

                                // This spec is looked up by the criterion's own spec id. The two
                                // lookups below use the target spec id. The record name is used
                                // only when the criterion's spec and at least one target spec have
                                // type 25; otherwise the value goes through formatValue.
                                FieldSpec activity =
                                        dataStore
                                                .getFieldSpec(
                                                        criterion
                                                                .getTargetFieldId());

                                FieldSpec activityRecord =
                                        FieldSpecStore
                                                .getInstance(
                                                        context)
                                                .getFieldSpec(
                                                        criterion
                                                                .getValueFieldId());

                                FieldSpec alertRecord =
                                        FieldSpecStore
                                                .getInstance(
                                                        context)
                                                .getFieldSpec(
                                                        criterion
                                                                .getValueFieldId());

                                if (!TextUtils.isEmpty(
                                        mappedField
                                                .getValue())
                                        &&
                                        activity
                                                .getType() ==
                                                25
                                        &&
                                        (
                                                (activityRecord
                                                        != null &&
                                                        activityRecord
                                                                .getType() ==
                                                                25)
                                                        ||
                                                        (alertRecord
                                                                != null &&
                                                                alertRecord
                                                                        .getType() ==
                                                                        25)
                                        )
                                ) {

                                    mapped =
                                            ""
                                                    + recordStore
                                                    .getFormName(
                                                            Long.valueOf(
                                                                    Long
                                                                            .parseLong(
                                                                                    mappedField
                                                                                            .getValue())));
                                }

                                else {

                                    mapped =
                                            formatValue(
                                                    mappedField);
                                }

                                break;

                            default:

                                mapped =
                                        formatValue(
                                                mappedField);
                                break;
                        }
                    }

                    criterion.setValue(mapped);
                }
            }
        }

        return criteria;
    }

    /**
     * Binds a pick-list spinner. Each call increments expandCount, and increments columnCounter
     * only in mode 1. Values are loaded only when loadAllowed is 1. An empty display value selects
     * index 0, the placeholder.
     */
    void bindSpinner(
            final FormField field,
            int mode,
            String selectedValue,
            int loadAllowed) {

        expandCount++;

        if (mode == 1) {
            columnCounter++;
        }

        Spinner spinner =
                (Spinner) field.getView();

        List<String> values = null;

        if (loadAllowed == 1) {
            values =
                    pickListStore.getOptionValues(field.getFieldSpecId());
            // getValues must return a mutable list, because the placeholder is inserted into it.
            // The placeholder shifts every real value by one, e.g. [A, B] becomes [Pick a value,
            // A, B] and B is at index 2. selectedValue is then looked up in this same list, so the
            // index matches the adapter.
            values.add(0,
                    "Pick a value");
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                        context,
                        android.R.layout.simple_spinner_item,
                        values);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        if (TextUtils.isEmpty(
                field.getDisplayValue())) {

            spinner.setSelection(0);

        } else {

            int index =
                    AppUtils.indexOf(
                            values,
                            selectedValue);

            spinner.setSelection(index);
        }

        // The spinner is disabled when the field is not editable, in mode 2, when the field is
        // protected, or when it is not selectable. disableAll and readOnly are not consulted here,
        // unlike the territory spinner.
        if ((field.getEditable() != null &&
                field.getEditable().intValue() == 0)
                || mode == 2
                || isProtectedItem(field)
                || (field.getWritable() != null &&
                field.getWritable().intValue() == 0)) {

            spinner.setEnabled(false);

        } else {

            spinner.setEnabled(true);
        }

        // getSelectedView() can be null before the spinner has laid out a row, so the text colour
        // is applied only when a row exists.
        if (spinner.getSelectedView() != null) {

            ((TextView) spinner.getSelectedView())
                    .setTextColor(
                            field.getTextColor());
        }
    }

    @Override
    public void handleItemAction(final Long id, final MenuItem item) {
        // warning counts hard failures and starts at 0. temp counts soft warnings that carry a
        // message and starts at 1, so temp > 1 means at least one message was collected.
        int warning = 0;
        int temp = 1;
        final DbSession tx = AppComponents.getInstance(appContext).writeSession();
        this.refreshForm(true, false, RefreshSource.FromNormal);
        collectValues();
        StringBuilder warningsMessage = new StringBuilder();
        for (final FormField fld : currentFields) {
            if (fld.getSectionHeader() != null && fld.getSectionHeader().intValue() == 1) {
                // The raw List cast turns the section instance into a list of fields. Only the
                // instance at getCurrentInstance() is validated, so other instances of a
                // repeatable section are not checked here.
                List<FormField> multiChildFields = (List<FormField>) (List) fld.getSectionFields().get(fld.getSectionId());
                for (final FormField fldInner : multiChildFields) {
                    EffortApplication.ValidationResult valid = validateField(fldInner, true, true);
                    if (valid == EffortApplication.ValidationResult.Invalid) {
                        if (fldInner.getValidationType() != null && fldInner.getValidationType() == 2) {
                            if(!TextUtils.isEmpty(fldInner.getValidationMessage())) {
                                warningsMessage.append(" * " + fldInner.getValidationMessage() + "\n");
                                temp++;
                            }
                        } else {
                            ++warning;
                        }
                    }
                }
            } else {
                EffortApplication.ValidationResult valid = validateField(fld, true, true);
                if (valid == EffortApplication.ValidationResult.Invalid) {
                    if (fld.getValidationType() != null && fld.getValidationType() == 2) {
                        if(!TextUtils.isEmpty(fld.getValidationMessage())) {
                            warningsMessage.append(" * " + fld.getValidationMessage() + "\n");
                            temp++;
                        }
                    } else {
                        ++warning;
                    }
                }
            }
        }
        // The dialog appears only when there are soft warnings and no hard failures. Continue
        // saves through saveForm(tx, false). The dialog cannot be dismissed by an outside touch or
        // by Back, so one of the two buttons must be used.
        if (warning == 0 && temp > 1) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("Warning !")
                    .setMessage(warningsMessage)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            saveForm(tx, false);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (item != null) {
                                item.setEnabled(true);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            return;
        }
        // With any hard failure nothing is saved and the soft messages are not shown. Re-enabling
        // the item lets the user try again.
        if (warning > 0) {
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }
        // The form save and the work-completion updates below share one transaction on tx. They
        // are committed together at the end.
        tx.beginTransaction();
        saveForm(tx, false);
        if (id != null) {
            final Customer account = apiStore.getCustomer(id);
            List<Long> plans = workRepository.getWorkIds(id);
            if (plans != null && plans.size() > 0) {
                // The work ids are passed as one comma-joined string, e.g. [4, 9] becomes "4,9".
                String planIds = TextUtils.join(",", plans);
                for (final Work plan : workRepository.getWorks(planIds)) {
                    // Only works that pass the completion check are changed. Each one is completed
                    // through AppUtils, marked completed, saved, and its linked record is marked
                    // completed and saved in the same transaction.
                    if (Boolean.valueOf(workRepository.isCompleted(plan.getLocalId(), ((EffortProvider.Works) null).COMPLETED))) {
                        AppUtils.completeWork(tx, account, plan);
                        plan.setCompleted(true);
                        workRepository.saveWork(tx, plan, null, false);
                        FormRecord2 visit = recordStore.getRecordForWork(plan.getLocalId());
                        visit.setCompleted(true);
                        recordStore.saveForm(tx, visit, false, null);
                    }
                }
            }
        }
        // The commit happens only if a transaction is still open on tx at this point; otherwise
        // nothing is ended here.
        if (tx.inTransaction()) { tx.setTransactionSuccessful(); tx.endTransaction(); }
    }

    /**
     * Builds a new lexer and parser for every call; nothing is cached. ANTLR's default error
     * listener reports syntax errors and recovers instead of throwing, so malformed input still
     * yields a tree for the visitor.
     */
    Set<String> parseVariables(final String expr) {
        final ANTLRInputStream inputStream = new ANTLRInputStream(expr);
        final ExpressionLexer expressionLexer = new ExpressionLexer(inputStream);
        final CommonTokenStream tokenStream = new CommonTokenStream(expressionLexer);
        final ExpressionParser expressionParser = new ExpressionParser(tokenStream);
        final ExpressionParser.ParseContext parseTree = expressionParser.parse();
        final FieldNameVisitor formExpressionVisitor = new FieldNameVisitor();
        // This is an unchecked cast of whatever the visitor returns for the whole tree.
        return (Set<String>) formExpressionVisitor.visit(parseTree);
    }

    /**
     * Binds the territory-type spinner. A null list from the store becomes a single "No territory
     * types" entry; otherwise a placeholder is put at index 0. When fromHide is true, the adapter,
     * enabled state and colour are left as they were and only the selection is reapplied. The
     * index is taken from the freshly fetched list, so it relies on that list having the same
     * order as the adapter's list.
     */
    void bindTerritorySpinner(final FormField field, int mode, final String selectedValue, final int resolveMode, final boolean fromHide) {
        List<String> values = territoryRepository.getTypeNames();
        if (values != null) {
            values.add(0, "Pick territory type");
        } else {
            values = new ArrayList<String>();
            values.add(0, "No territory types");
        }
        Spinner spinner = (Spinner) field.getView();
        ++expandCount;
        if (mode == 1) {
            ++columnCounter;
        }
        if (!fromHide) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        if (TextUtils.isEmpty(field.getDisplayValue())) {
            spinner.setSelection(0);
        } else {
            int i = AppUtils.indexOf(values, selectedValue);
            spinner.setSelection(i);
        }
        if (!fromHide) {
            boolean isDisableAll = field.getDisabled() == null ? false : field.getDisabled();
            // The territory spinner honours disableAll and readOnly, but not isProtectedItem.
            if (isDisableAll || (field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || (field.getLocked() != null && field.getLocked().intValue() == 1) || (field.getWritable() != null && field.getWritable().intValue() == 0)) {
                spinner.setEnabled(false);
            } else {
                spinner.setEnabled(true);
            }
            if (spinner.getSelectedView() != null) {
                ((TextView)spinner.getSelectedView()).setTextColor(field.getTextColor());
            }
        }
    }

    /**
     * Reset only starts the download of media that is missing locally.
     */
    @Override
    public void reset() {
        this.downloadMissingMedia();
    }

    /**
     * An empty value shows the pick-time label. The button is disabled by disableAll, by a
     * non-editable field, in mode 2, for a protected field, or when the field is not selectable.
     */
    void bindTimeButton(FormField field, int mode, String value) {
        Button picker = (Button)field.getView();
        if (TextUtils.isEmpty(value)) {
            picker.setText(R.string.pick_time);
        } else {
            picker.setText(value);
        }
        boolean isDisableAll = field.getDisabled() == null ? false : field.getDisabled();
        if (isDisableAll || (field.getEditable() != null && field.getEditable().intValue() == 0) || mode == 2 || isProtectedItem(field) || (field.getWritable() != null && field.getWritable().intValue() == 0)) {
            picker.setEnabled(false);
        } else {
            picker.setEnabled(true);
        }
        picker.setTextColor(field.getTextColor());
    }

    /**
     * In edit mode the on-screen values are copied into currentFields first; otherwise typed input
     * would be lost on recreation. Several bundle keys differ from the field names ("formSpecId"
     * holds entityId, "sourceLocalFormIdForCopy" holds fileId), so the code that restores this
     * state must use these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("localFormId", formId);
        outState.putLong("formSpecId", entityId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromWork", fromWork);
        outState.putBoolean("fromCustomer", fromCustomer);
        outState.putBoolean("isFromCustomEntity", fromCustomEntity);
        outState.putLong("sourceLocalFormIdForCopy", fileId);
        outState.putSerializable("originalFields", originalFields);
        if (editMode) {
            collectValues();
        }
        outState.putSerializable("currentFields", currentFields);
        outState.putString("mediaPath", mediaPath);
        outState.putSerializable("pickerViewField", selectedItem);
        outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
    }

    void setupEditControls(final FormField field, int formMode) {
        LinearLayout fieldLayout = (LinearLayout) field.getView();
        FieldValue fieldValue = field.getAttachment();

        LinearLayout editControlsLayout = fieldLayout.findViewById(R.id.edit_controls_layout);
        Button pickButton = fieldLayout.findViewById(R.id.pick_button);
        final Button playButton = fieldLayout.findViewById(R.id.play_button);
        Button captureButton = fieldLayout.findViewById(R.id.capture_button);
        final Button deleteButton = fieldLayout.findViewById(R.id.delete_button);

        // Controls appear when the field has a local file or a remote media id.
        if(fieldValue != null && (!TextUtils.isEmpty(fieldValue.getLocalPath()) || fieldValue.getMediaId() != null)) {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                File file = new File(fieldValue.getLocalPath());
                // A recorded path whose file is gone is cleared, so the button offers a download
                // instead of playback.
                if(file.exists()) {
                    playButton.setText(context.getResources().getString(R.string.play_video_form));
                } else {
                    fieldValue.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }
            } else if(TextUtils.isEmpty(fieldValue.getLocalPath()) &&
                    fieldValue.getMediaId() != null) {
                playButton.setText(context.getResources().getString(R.string.download));
                if(fieldValue.getDownloadQueued() != null && fieldValue.getDownloadQueued()) {
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }

            // Delete is disabled when the field is not editable (editable 0), when formMode is 2,
            // or when the field is read-only (readOnly 1).
            if((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getLocked() != null && field.getLocked() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }

            editControlsLayout.setVisibility(View.VISIBLE);
        } else {
            editControlsLayout.setVisibility(View.GONE);
        }

        if((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 ||
                (field.getLocked() != null && field.getLocked() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A field-level pickFromGallery of 1 or 0 overrides the preference. Only a null value
            // falls back to "pickFromGallary", which defaults to true.
            if (field.getAllowGallery() != null && field.getAllowGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (field.getAllowGallery() != null && field.getAllowGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if (!settings.getBoolean("pickFromGallary", true)) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }
        }

        playButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());

        // The field views are rebuilt on refresh, so the pending action of the selected field is
        // pointed at the button in this new layout and focus is requested again.
        if(selectedItem != null && field.equals(selectedItem) && selectedItem.getSecondaryView() != null && selectedItem.getPendingAction() != null) {
            // These codes are boxed Integers compared with ==, which matches only because
            // autoboxing reuses cached instances for values from -128 to 127; keep every action
            // code inside that range.
            if(selectedItem.getPendingAction() == playAction) {
                selectedItem.setSecondaryView(playButton);
                field.setSecondaryView(playButton);
            } else if(selectedItem.getPendingAction() == deleteAction) {
                selectedItem.setSecondaryView(deleteButton);
                field.setSecondaryView(deleteButton);
            } else if(selectedItem.getPendingAction() == captureAction) {
                selectedItem.setSecondaryView(captureButton);
                field.setSecondaryView(captureButton);
            } else if(selectedItem.getPendingAction() == pickAction) {
                selectedItem.setSecondaryView(pickButton);
                field.setSecondaryView(pickButton);
            }
            requestFieldFocus();
        }
    }

    @Override
    public void applyChange(Long mId, Long mParentId, boolean isNew, boolean isCopy, Long lastId, Long pendingId, boolean finish) {
        this.lastId = lastId;
        this.pendingId = pendingId;
        saveEntry(mId, mParentId, finish, isNew, isCopy, false);
    }

    /**
     * Returns the field right after currentField when it can be prefilled. Fields that cannot be
     * prefilled are skipped by recursion, and a section field or the end of the list stops the
     * search with null.
     */
    FormField findNextVisibleField(FormField currentField) {
        if(currentField instanceof SectionField) {
            return null;
        } else {
            for(int i = 0; i < currentFields.size(); i++) {
                if(currentFields.get(i).getUniqueId().equals(currentField.getUniqueId())) {
                    if(i + 1 < currentFields.size() && !(currentFields.get(i + 1) instanceof SectionField)) {
                        if(isPrefillable(currentFields.get(i + 1))) {
                            return currentFields.get(i + 1);
                        } else {
                            return findNextVisibleField(currentFields.get(i + 1));
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * With isNOTRefresh true, only the selected value is updated: the spinner adapter is not
     * rebuilt and the enabled state is left unchanged.
     */
    void setupChoiceField(FormField field, int formMode, String spinnerText, boolean isNOTRefresh) {
        if (field.getDisplayAsRadio() != null && field.getDisplayAsRadio() != 0) {
            RadioGroup group = (RadioGroup) field.getView();
            if (TextUtils.isEmpty(field.getValue())) {
                group.check(0);
            } else {
                // Boolean.parseBoolean is true only for "true", ignoring case. Any other non-empty
                // value selects No (2), and "TRUE" selects Yes (1).
                boolean value = Boolean.parseBoolean(field.getValue());
                group.check(value ? 1 : 2);
            }
            if (!isNOTRefresh) {
                if (((field.getDisabled() == null) ? true : !field.getDisabled()) && (field.getEditable() == null ||
                        field.getEditable() != 0) && formMode != 2
                        && (field.getLocked() == null || field.getLocked() != 1) &&
                        (field.getWritable() == null || field.getWritable() != 0)) {
                    for (int j = 0; j < group.getChildCount(); j++) {
                        group.getChildAt(j).setEnabled(true);
                    }
                } else {
                    for (int j = 0; j < group.getChildCount(); j++) {
                        group.getChildAt(j).setEnabled(false);
                    }
                }
            }
        } else {
            Spinner choiceSpinner = (Spinner) field.getView();
            // Spinner positions follow yesNoOptions: 0 is the prompt, 1 is Yes and 2 is No. An
            // empty value selects defaultMode, which is 2.
            String[] items = yesNoOptions;
            // expandCount grows on every spinner setup, while columnCounter grows only when
            // formMode is 1.
            expandCount++;
            if (formMode == 1) {
                columnCounter++;
            }

            if (!isNOTRefresh) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                choiceSpinner.setAdapter(adapter);
            }
            if (TextUtils.isEmpty(field.getValue())) {
                choiceSpinner.setSelection(defaultMode);
            } else {
                boolean value = Boolean.parseBoolean(field.getValue());
                choiceSpinner.setSelection(value ? 1 : 2);
            }
            if (!isNOTRefresh) {
                // Unlike the radio branch, this check also requires that isProtectedItem is false
                // for the field.
                if ((((field.getDisabled() == null) ? true : !field.getDisabled()) && (field.getEditable() == null ||
                        field.getEditable() != 0)
                        && formMode != 2) && (!isProtectedItem(field)) &&
                        (field.getWritable() == null || field.getWritable() != 0)) {
                    choiceSpinner.setEnabled(true);
                } else {
                    choiceSpinner.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissDialog();
    }

    /**
     * A field can be prefilled only when it has a key and is editable, visible, active, enabled
     * and visible by rule, and not disabled.
     */
    boolean isPrefillable(FormField f) {
        // getEditable(), getVisible() and getDisabled() are unboxed here, so each must be non-null
        // for any field passed in, or this throws.
        if (f.getUniqueId() != null && f.getEditable() != 0 && f.getVisible() != 0 && f.isVisible() && f.isEditable() && f.isVisible() &&
                !f.getDisabled())
            return true;

        return false;
    }

    /**
     * The view tag may hold an older copy of the field, so it is looked up again by key to return
     * the current instance. A view with no tag gives null.
     */
    FormField getFieldForView(View view) {
        FormField formField = (FormField) view.getTag();
        if(formField != null) {
            formField = findFieldByKey(formField.getUniqueId());
        }
        return formField;
    }

    public void submitWork(final int workStatus) {
        // The summary is built and checked only for a pending edit. A failed unique-key check
        // stops the whole submission, including the overlap check below.
        if(editMode && hasPendingSubmission) {
            final String newRemarks;
            if(!fieldsByKey.isEmpty()) {
                newRemarks = buildFormSummary();
                if(!validateUniqueKey(newRemarks)) {
                    return;
                }

                // The remarks are passed on only when this fragment is hosted by WorkActivity.
                if(context instanceof WorkActivity) {
                    WorkActivity workActivity = (WorkActivity) this.context;
                    if(workActivity != null){
                        workActivity.setRemarks(newRemarks);
                    }
                }
            }
        }

        FormField fromDate = findFieldByLocalId(EffortProvider.CustomerColumns.startColumn), toDate = findFieldByLocalId(EffortProvider.CustomerColumns.endColumn);
        FormField location = findFieldByLocalId(EffortProvider.CustomerColumns.lookupColumn);

        // location is dereferenced without a null check, so the lookup-column field must exist
        // whenever either date field is active.
        if (((fromDate != null && fromDate.isVisible()) || (toDate != null && toDate.isVisible())) &&
                location.getValue() != null) {
            // An empty remote id leaves locationId at 0 instead of failing in Long.parseLong.
            Long locationId = 0L;
            if (!TextUtils.isEmpty(location.getValue())) {
                Long remoteId = Long.parseLong(location.getValue());
                locationId = CustomEntityDao.getInstance(context).getLocalId(remoteId);
            }
            int count = 0;
            // The overlap count is queried only when both date fields exist. When just one is
            // active, both ends of the range take its value, so the query covers that single
            // moment.
            if (fromDate != null && toDate != null) {
                if (fromDate.isVisible()) {
                    count = workRepository.countOverlappingWorks(fromDate.getValue(), toDate.isVisible() ? toDate.getValue() : fromDate.getValue(), locationId, currentWorkId);
                } else {
                    count = workRepository.countOverlappingWorks(toDate.getValue(), fromDate.isVisible() ? fromDate.getValue() : toDate.getValue(), locationId, currentWorkId);
                }
            }
            Date fromDate1 = DateUtils2.parseDateTime(fromDate != null && fromDate.isVisible() ? fromDate.getValue() : toDate.getValue());
            // An empty active end date falls back to the start value, if there is a start field,
            // so the message shows the same time twice instead of "null".
            Date toDate1 = DateUtils2.parseDateTime(fromDate == null || toDate != null && toDate.isVisible() && !TextUtils.isEmpty(toDate.getValue()) ? toDate.getValue() : fromDate.getValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String fromTime = null, toTime = null;
            if (fromDate1 != null) {
                fromTime = dateFormat.format(fromDate1);
            }
            if (toDate1 != null) {
                toTime = dateFormat.format(toDate1);
            }
            if (this.context instanceof WorkActivity) {
                final WorkActivity workActivity = (WorkActivity) this.context;
                if (count > 0) {
                    // When one formatted time is missing, the text reads "at" the other time.
                    // Otherwise it reads "between" the two.
                    AlertDialog alertDialog = new AlertDialog.Builder(this.context).setTitle("Warning !").setMessage("You have " + count + " overlapping works "
                            + (TextUtils.isEmpty(fromTime) ? " at " + toTime :
                            (TextUtils.isEmpty(toTime) ? " at " + fromTime : " between " + fromTime + " and " + toTime)) + ".")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (workActivity != null) {
                                        workActivity.checkLocationThenSave(workStatus, workCode);
                                    }
                                }
                            })
                            .setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // Touching outside the dialog cannot dismiss it, so the user must press
                    // Continue, which saves, or Modify, which only closes it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    workActivity.checkLocationThenSave(workStatus, workCode);
                }
            }

            if (this.context instanceof FollowupWorkActivity) {
                final FollowupWorkActivity workActivity = (FollowupWorkActivity) this.context;
                if(count > 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this.context).setTitle("Warning !").setMessage("You have " + count + " Scheduled works between " + fromTime + " to " + toTime + " .")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (workActivity != null) {
                                        workActivity.saveWork();
                                    }
                                }
                            })
                            .setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    workActivity.saveWork();
                }
            }
        } else {
            if (this.context instanceof WorkActivity) {
                WorkActivity workActivity = (WorkActivity) this.context;
                if (workActivity != null) {
                    workActivity.checkLocationThenSave(workStatus, workCode);
                }
            }

            if (this.context instanceof FollowupWorkActivity) {
                FollowupWorkActivity workActivity = (FollowupWorkActivity) this.context;
                if (workActivity != null) {
                    workActivity.saveWork();
                }
            }
        }
    }

    void addMediaControls(final FormField field, LinearLayout view) {
        LinearLayout mediaLayout = new LinearLayout(context);
        mediaLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button playButton = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setSecondaryView(playButton);
                selectedItem = field;

                requestFieldFocus();

                FieldValue fieldValue = field.getAttachment();
                if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, fieldValue.getMimeType());
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to listen to audios.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(fieldValue.getLocalPath()) &&
                        fieldValue.getMediaId() != null) {

                    AppUtils.prepareStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia",
                            "From form", getClass().getSimpleName());
                    if(fieldValue.getMediaId() != null) {
                        // Each tap toggles the queued flag: a null flag becomes true, then later
                        // taps flip it. The value is stored and registered in pendingDownloads so
                        // DownloadReceiver can fill in the path when the file arrives.
                        fieldValue.setLocalPath(null);
                        if(fieldValue.getDownloadQueued() == null) {
                            fieldValue.setDownloadQueued(true);
                        } else {
                            fieldValue.setDownloadQueued(!fieldValue.getDownloadQueued());
                        }
                        if(fieldValue.getDownloadQueued()) {
                            playButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            playButton.setText(context.getResources().getString(R.string.download));
                        }

                        attachmentStore3.saveAttachment(fieldValue);
                        if(!pendingDownloads.containsKey(fieldValue.getLocalId())) {
                            pendingDownloads.put(fieldValue.getLocalId(), fieldValue);
                        }
                        startFileTransfer();
                    }
                }
            }
        });
        // setupEditControls finds these buttons and their row through findViewById, so these ids
        // must stay in step with the ids it looks up.
        playButton.setId(R.id.play_button);
        linearLayout.addView(playButton, createHalfWeightLayoutParams());

        final Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(deleteAction);
                field.setSecondaryView(deleteButton);
                selectedItem = field;

                FieldValue fieldValue = field.getAttachment();
                String fileName = fieldValue.getLocalPath();
                fieldValue.setLocalPath(null);
                fieldValue.setMediaId(null);

                // The value is cleared and the form refreshed before the file is touched, so the
                // field shows as empty even if the delete fails or is skipped.
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files inside the app's media folder are deleted, and only when no other field uses them
                if (!TextUtils.isEmpty(fileName) && fileName.startsWith(AppUtils.getMediaDirectoryPath())) {
                    if(isReferenced(fileName)) {
                        return;
                    }
                    File file = new File(fileName);
                    boolean deleted = file.delete();
                    if (deleted) {
                        Toast.makeText(context, "Deleted " + fileName, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Could not delete " + fileName, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        linearLayout.addView(deleteButton, createHalfWeightLayoutParams());
        linearLayout.setId(R.id.edit_controls_layout);
        mediaLayout.addView(linearLayout, rowLayoutParams);

        LinearLayout captureLayout = new LinearLayout(context);
        captureLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_audio_form);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureRequested = true;
                field.setPendingAction(captureAction);
                field.setSecondaryView(captureButton);
                selectedItem = field;
                startAudioCapture(22);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureLayout.addView(captureButton, createHalfWeightLayoutParams());
        final Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_audio_form);
        pickButton.setBackgroundResource(0);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(pickAction);
                field.setSecondaryView(pickButton);
                selectedItem = field;
                pickAudio(16);
            }
        });
        captureLayout.addView(pickButton, createHalfWeightLayoutParams());
        mediaLayout.addView(captureLayout, rowLayoutParams);
        pickButton.setId(R.id.pick_button);
        view.addView(mediaLayout, rowLayoutParams);
        // setupEditControls later casts this view to LinearLayout, so the field view must stay the
        // vertical media layout.
        field.setView(mediaLayout);
        field.setFallbackView(captureButton);
    }

    /**
     * Fields with a null local id are skipped. The first match is returned, and null is returned
     * when nothing matches, including when localId is null.
     */
    FormField findFieldByLocalId(Long localId) {
        for(FormField field : currentFields) {
            if(field.getLocalId() != null) {
                if(field.getLocalId().equals(localId)) {
                    return field;
                }
            }
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logPermissionResults(context, permissions, grantResults);
        // Codes 22, 12 and 27 restart the audio, image or video capture with the same code once
        // every permission is granted.
        if (requestCode == 22) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startAudioCapture(22);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 12) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startImageCapture(12);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 27) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startVideoCapture(27);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        // Code 9 is the contacts permission. Once granted, the phone picker opens with request
        // code 20.
        if (requestCode == 9) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 20);
            } else {
                //Show a warning
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.READ_CONTACTS)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage("You have permanently disabled the contacts permission, Click on the go to settings to enable the permission.")
                            .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton("Don't Go", null)
                            .setCancelable(false)
                            .create();

                    alertDialog.setTitle("Give permission manually");
                    alertDialog.show();
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Saves the record first so a new form (formId 0) gets an id, then deletes every stored field
     * row for that id and reinserts one row per field that should be saved. A save always replaces
     * the full field set.
     */
    public void saveForm(DbSession session, boolean submitted) {
        FormRecord2 formRecord = formId != 0
                ? recordStore.getForm(formId)
                : new FormRecord2();

        // A nonzero formId whose record is gone locally stops here, before any field rows are
        // deleted.
        if (formRecord == null) {
            Toast.makeText(context, formLabel + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            return;
        }

        formRecord.setFormSpecId(entityId);
        // fieldsSaved stays false until every row is written, so a save that stops partway leaves
        // the record marked incomplete.
        formRecord.setFieldsSaved(false);
        formRecord.setDeleted(false);
        formRecord.setSynced(false);

        if (formRecord != null && formRecord.getUseCreatedTime() != null && formRecord.getUseCreatedTime()) {
            formRecord.setModifiedTime(formRecord.getCreatedTime());
        } else {
            formRecord.setModifiedTime(new Date());
        }

        recordStore.saveForm(formRecord, false, null);
        formId = formRecord.getLocalId();

        // Database logging is switched on only around the field deletion, and only when
        // enableLogsForCustomerForm is set.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(session, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete Fields from formFragment", String.valueOf(formId));
        formFieldRepo.deleteFieldValues(session, formId, "form fields deletion before form save in formFragment");

        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(session, "dbLoggingEnabled", "false", false);
        }
        for (FormField currentFormField : currentFields) {
            // Sections store their rows per instance; save every row of the current instance
            if (currentFormField.getSectionHeader() == 1) {
                // Only the rows of the current section key are saved, each with its own instance
                // id. The map must hold a list for that key.
                for (FormField formField : currentFormField.getSectionFields().get(currentFormField.getSectionId())) {
                    FieldValue2 fieldValue = new FieldValue2();
                    fieldValue.setFieldId(formField.getId());
                    fieldValue.setFieldSpecId(formField.getFieldSpecId());
                    fieldValue.setFormId(formId);
                    fieldValue.setValue(formField.getValue());
                    fieldValue.setDisplayValue(formField.getDisplayValue());
                    fieldValue.setInstanceId(formField.getInstanceIndex());
                    if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getValue())) {
                        // A customer field holds the customer id as text. A non-numeric value
                        // throws NumberFormatException and ends the save.
                        Long customerId = Long.parseLong(formField.getValue());
                        apiStore.setRecentlyUsed(session, customerId, true);
                    }
                    // Attachment types are 12, 13, 22, 27 and 33. The attachment is stored only if
                    // it has a file name or file data and the field should be saved. Otherwise the
                    // stored attachments for this field and local id are deleted.
                    if (formField.getType() == 12 || formField.getType() == 13 || formField.getType() == 22 || formField.getType() == 27 || formField.getType() == 33) {
                        FieldValue fieldValue3 = formField.getAttachment();
                        if (fieldValue3 != null && (!TextUtils.isEmpty(fieldValue3.getLocalPath()) || fieldValue3.getMediaId() != null) && formField.isVisible()) {
                            formField.getAttachment().setFormId(formId);
                            attachmentStore3.saveAttachment(session, formField.getAttachment());
                        }else{
                            attachmentStore3.deleteAttachment(session, formField.getId(), formField.getFormId(), false);
                        }
                    }
                    if (formField.isVisible()) {
                        formFieldRepo.saveFieldValue(session, fieldValue);
                    }
                }
            } else {
                FieldValue2 fieldValue = new FieldValue2();
                fieldValue.setFieldId(currentFormField.getId());
                fieldValue.setFieldSpecId(currentFormField.getFieldSpecId());
                fieldValue.setFormId(formId);
                fieldValue.setValue(currentFormField.getValue());
                fieldValue.setDisplayValue(currentFormField.getDisplayValue());
                if (currentFormField.getType() == 7 && !TextUtils.isEmpty(currentFormField.getValue())) {
                    Long customerId = Long.parseLong(currentFormField.getValue());
                    apiStore.setRecentlyUsed(session, customerId, true);
                }
                if (currentFormField.getType() == 12 || currentFormField.getType() == 22 || currentFormField.getType() == 27 || currentFormField.getType() == 13 || currentFormField.getType() == 33) {
                    FieldValue fieldValue3 = currentFormField.getAttachment();
                    if (fieldValue3 != null && (!TextUtils.isEmpty(fieldValue3.getLocalPath()) || fieldValue3.getMediaId() != null) && currentFormField.isVisible()) {
                        currentFormField.getAttachment().setFormId(formId);
                        attachmentStore3.saveAttachment(session, currentFormField.getAttachment());
                    }else{
                        attachmentStore3.deleteAttachment(session, currentFormField.getId(), currentFormField.getFormId(), false);
                    }
                }
                if (currentFormField.isVisible()) {
                    formFieldRepo.saveFieldValue(session, fieldValue);
                }
            }
        }

        formRecord.setFieldsSaved(true);
        // Counts the rows actually inserted, so fields with shouldSave false are not included.
        formRecord.setFieldCount(formFieldRepo.countFields(formId));
        formRecord.setSubmitted(submitted);
        recordStore.saveForm(session, formRecord, false, null);
        // The modified time is set again after the update and saved once more, so it reflects the
        // end of the save.
        formRecord.setModifiedTime(new Date());
        recordStore.saveForm(formRecord, false, null);
        prepareNewForm(formRecord);

        ((CustomerActivity) getActivity()).saveWithId(formId);
    }

    /**
     * Handles picks for date fields (type 3) and date-time fields (type 19). A plain Button holds
     * a date only; a LinearLayout holds separate date and time buttons.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (selectedItem != null && (selectedItem.getType() == 3 || selectedItem.getType() == 19)) {
            Calendar serverDate = Calendar.getInstance();
            // clear() zeroes the time of day, so a date-only value carries no hour, minute or
            // second from now. The month is 0-based, as Calendar expects.
            serverDate.clear();
            serverDate.set(year, monthOfYear, dayOfMonth);
            if (selectedItem != null && selectedItem.getView() != null && selectedItem.getView() instanceof Button) {
                // An invalid date leaves the raw value and button text unchanged, but the reload
                // check below still runs.
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(serverDate.getTime()), true)) {
                    selectedItem.setValue(AppUtils.formatDate(serverDate.getTime()));
                    Button button = (Button) selectedItem.getView();
                    button.setText(dateFormat.format(serverDate.getTime()));
                }
                // Only the first matching flag triggers a reload, so a field reloads at most once
                // per pick.
                if (allowReassign && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit2 && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                }
            } else if (selectedItem != null && selectedItem.getView() != null && selectedItem.getView() instanceof LinearLayout) {
                String s = selectedItem.getValue();
                Date oldDate;
                if (!TextUtils.isEmpty(s)) {
                    oldDate = DateUtils2.parseDateTime(s);
                } else {
                    oldDate = Calendar.getInstance().getTime();
                }
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(oldDate);
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(newDate.getTime()), true)) {
                    selectedItem.setValue(DateUtils2.formatDateTime(newDate.getTime()));
                }
                updateDateButtons(selectedItem);
                LinearLayout linearLayout = (LinearLayout) selectedItem.getView();
                Button button1 = linearLayout.findViewById(R.id.pick_date_button);
                Button button2 = linearLayout.findViewById(R.id.pick_time_buton);

                if (TextUtils.isEmpty(selectedItem.getValue())) {
                    button1.setText(context.getString(R.string.pick_date_text));
                    button2.setText(context.getString(R.string.pick_time_text));
                } else {
                    final Date now = DateUtils2.parseDateTime(selectedItem.getValue());
                    SimpleDateFormat dateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                    button1.setText(dateFormat.format(now));
                    button2.setText(timeFormat.format(now));
                }
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        final FormField field = getFieldForView(view);
        if (field == null) {
            return;
        }
        // While a capture is requested, focus events are ignored, so selectedItem keeps pointing
        // at the field that asked for the capture.
        if (captureRequested) {
            return;
        }
        if (hasFocus) {
            if (!captureRequested) {
                selectedItem = field;
            }
            focusedView = view;
        }
        // An EditText's value is collected when it loses focus, before any reload is posted.
        if (!hasFocus && (view instanceof EditText)) {
            collectValues();
        }
        if (!hasFocus && focusedView == view) {
            // Posted to the handler so the reload runs after the focus change has finished, not
            // inside it.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // && binds tighter than ||. allowEdit alone triggers a reload on any blur, and
                    // so does forceRefresh. The reassign and secondary-edit flags also need the
                    // field's own flag.
                    if (allowReassign && field.hasDependents() || forceRefresh
                            || allowEdit2 && field.hasDependents() || allowEdit) {
                        reloadForm(RefreshSource.FromNormal);
                    }
                }
            });
        }
    }

    /**
     * Handles picks for time fields (type 11) and date-time fields (type 19).
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (selectedItem != null && (selectedItem.getType() == 11 || selectedItem.getType() == 19)) {
            if (selectedItem != null && selectedItem.getView() != null && selectedItem.getView() instanceof Button) {
                if (AppUtils.isValidTime(timeFormat.format(AppUtils.toTimeOfDay(hourOfDay, minute)), true)) {
                    // The raw value is kept in timeFormat, while the button shows the same time in
                    // dateTimeFormat.
                    selectedItem.setValue(timeFormat.format(AppUtils.toTimeOfDay(hourOfDay, minute)));
                    Button button = (Button) selectedItem.getView();
                    button.setText(dateTimeFormat.format(AppUtils.toTimeOfDay(hourOfDay, minute)));
                }
                if (allowReassign && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit2 && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit && selectedItem.hasDependents()) {
                    reloadForm(RefreshSource.FromNormal);
                }
            } else if (selectedItem != null && selectedItem.getView() != null && selectedItem.getView() instanceof LinearLayout) {
                String s = selectedItem.getValue();
                Date oldDate;
                if (!TextUtils.isEmpty(s)) {
                    oldDate = DateUtils2.parseDateTime(s);
                } else {
                    oldDate = Calendar.getInstance().getTime();
                }
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(oldDate);
                // Only the time changes. Seconds and milliseconds are zeroed, so picking 9:30
                // stores 9:30:00.000 on the stored date.
                newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newDate.set(Calendar.MINUTE, minute);
                newDate.set(Calendar.SECOND, 0);
                newDate.set(Calendar.MILLISECOND, 0);
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(newDate.getTime()), true)) {
                    selectedItem.setValue(DateUtils2.formatDateTime(newDate.getTime()));
                }
                updateDateButtons(selectedItem);
                LinearLayout linearLayout = (LinearLayout) selectedItem.getView();
                Button button1 = linearLayout.findViewById(R.id.pick_date_button);
                Button button2 = linearLayout.findViewById(R.id.pick_time_buton);

                if (TextUtils.isEmpty(selectedItem.getValue())) {
                    button1.setText(context.getString(R.string.pick_date_text));
                    button2.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date now = DateUtils2.parseDateTime(selectedItem.getValue());
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                    button1.setText(dateFormat.format(now));
                    button2.setText(timeFormat.format(now));
                }
            }
        }
    }

    void addSpinnerField(FormField formField, LinearLayout parentLayout) {
        Spinner spinner = new Spinner(context);
        parentLayout.addView(spinner, rowLayoutParams);
        formField.setView(spinner);
        setSpinnerListener(spinner, formField);
        AppUtils.styleFieldView(parentLayout, spinner, appContext);
    }

    @Override
    public boolean hasPendingChanges() {
        // Compares by index, so originalFields must hold the fields in the same order and be at
        // least as long as currentFields.
        int size = currentFields.size();
        for (int i = 0; i < size; i++) {
            if (isChanged(originalFields.get(i), currentFields.get(i))) {
                return true;
            }
        }
        return false;
    }

    void addCustomEntityButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Intent intent = new Intent(context, CustomEntitiesActivity.class);
                ArrayList<FilterCriteria> tempValues = resolveDisplayValues(formField, 1, null);
                // A pick started from inside a custom entity screen uses a different action than a
                // plain pick.
                if (getActivity() instanceof CustomEntityActivity) {
                    intent.setAction("customEntityInCustomEntity");
                } else {
                    intent.setAction("pick");
                }
                // The spec id is stored as text and must parse as a long.
                intent.putExtra("customEntitySpecId", Long.parseLong(selectedItem.getTypeExtra()));
                // The criteria are passed only when every one of them has a value
                boolean shouldAdd = tempValues != null;
                if (tempValues != null) {
                    for (FilterCriteria tempValue: tempValues) {
                        if(TextUtils.isEmpty(tempValue.getValue())){
                            shouldAdd=false;
                            break;
                        }
                    }
                }
                if(shouldAdd) {
                    intent.putExtra("filteringCriterias", tempValues);
                }
                // Request code 35 returns the picked custom entity for selectedItem.
                startActivityForResult(intent, 35);
            }
        });
        parentLayout.addView(button, rowLayoutParams);
        formField.setView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    void setSpinnerListener(Spinner spinner, FormField formField) {
        ItemSelectedListener listener = new ItemSelectedListener(this, formField);
        spinner.setOnItemSelectedListener(listener);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copyFieldBackgrounds(boolean down) {
        View oldFieldValueView = null;
        for (FormField fieldDefinition : currentFields) {
            if (!fieldDefinition.isLinked()) continue;

            // When the linked field is not found, oldFieldValueView keeps the view from the
            // previous linked field, because it is not reset per loop.
            FormField oldFieldDefinition = findFieldByKey(fieldNameMap.getLinkedFieldKey(fieldDefinition.getId()));

            View newFieldValueView = down ? fieldDefinition.getView() : fieldDefinition.getLabelView();

            if (oldFieldDefinition != null) {
                oldFieldValueView = down ? oldFieldDefinition.getView() : oldFieldDefinition.getLabelView();
            }

            if (oldFieldValueView == null) continue;

            Drawable oldBackgroundDrawable = oldFieldValueView.getBackground();

            if (!(oldBackgroundDrawable instanceof ColorDrawable)) continue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int oldFieldBackgroundColor = ((ColorDrawable) oldBackgroundDrawable).getColor();

                if (newFieldValueView != null) {
                    newFieldValueView.setBackgroundColor(oldFieldBackgroundColor);
                }
            }
        }
    }

    void addCustomerButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.setAction("pick");
                CustomerFilter fieldValueFilter = loadCustomerFilter(formField);
                ArrayList<FilterCriteria> tempValues = resolveLookupValues(formField, 1, null);
                intent.putExtra("checkInOnly", checkInDao.isCheckInOnly(entityId));
                // The type filter, condition and criteria are sent only when the linked filter has
                // a non-empty type filter. Criteria without a type filter are dropped.
                if (fieldValueFilter != null && !TextUtils.isEmpty(fieldValueFilter.getTypeFilter())) {
                    intent.putExtra("typeFilter", fieldValueFilter.getTypeFilter());
                    intent.putExtra("condition", fieldValueFilter.getCondition());

                    if (tempValues != null) {
                        intent.putExtra("filteringCriterias", tempValues);
                    }
                }
                // Request code 1 returns the picked customer for selectedItem.
                startActivityForResult(intent, 1);
            }
        });
        parentLayout.addView(button, rowLayoutParams);
        formField.setView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    public void setEditorActionListener(final EditText editText, final FormField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Next is consumed here so focus moves through onFieldFocused rather than the
                // default IME handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastEditorView = editText;
                    onFieldFocused(v, field);
                    return true;
                }
                return false;
            }
        });
    }

    void addSpinnerItem(FormField formField, LinearLayout parentLayout) {
        Spinner spinner = new Spinner(context);
        parentLayout.addView(spinner, rowLayoutParams);
        formField.setView(spinner);
        setSpinnerListener(spinner, formField);
        AppUtils.styleFieldView(parentLayout, spinner, appContext);
    }

    void addDateButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Long actionSpecId = FieldSpecStore.getInstance(getActivity()).getFieldSpecId(formField.getUniqueId());
                String maxValue = FieldSpecStore.getInstance(getActivity()).getMaxDate(actionSpecId);
                String minValue = FieldSpecStore.getInstance(getActivity()).getMinDate(actionSpecId);
                Calendar currentDate = Calendar.getInstance();
                if (!TextUtils.isEmpty(formField.getValue())) {
                    currentDate.setTime(AppUtils.parseDate(formField.getValue()));
                }
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                // Any open calendar or date dialog is dismissed above, so only one picker shows at
                // a time.
                datePickerDialog = new AppDatePicker(0, context, FormFragment.this, currentDate);
                // The limits are given in days relative to today
                if (maxValue != null) {
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 24L * 60L * 60 * 1000 * Long.parseLong(maxValue));
                }
                if (minValue != null) {
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 24L * 60L * 60 * 1000 * Long.parseLong(minValue));
                }
                datePickerDialog.show();
            }
        });
        // The focus listener is attached only when the field can trigger a reload under the
        // current edit flags.
        if (allowReassign && formField.hasDependents()) {
            button.setOnFocusChangeListener(this);
        } else if (allowEdit2 && formField.hasDependents()) {
            button.setOnFocusChangeListener(this);
        } else if (allowEdit && formField.hasDependents()) {
            button.setOnFocusChangeListener(this);
        }
        parentLayout.addView(button, rowLayoutParams);
        formField.setView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    /**
     * Builds a row of two equal-weight buttons, date and then time. The row becomes the field's
     * input view and the date button its primary button.
     */
    void addDateTimeButtons(FormField field, LinearLayout layout) {
        Button dateButton = new Button(context);
        int version = Build.VERSION.SDK_INT;
        // setAllCaps exists only from API 14, hence the version check.
        if (version >= 14) {
            dateButton.setAllCaps(true);
        }
        dateButton.setBackgroundResource(0);
        Button timeButton = new Button(context);
        if (version >= 14) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons set selectedItem so the date and time callbacks on this fragment
                // write into this field.
                selectedItem = field;
                Calendar calendar = Calendar.getInstance();
                // An empty value opens the picker at the current date; a stored value is parsed by
                // DateUtils2.
                if (!TextUtils.isEmpty(field.getValue())) {
                    calendar.setTime(DateUtils2.parseDateTime(field.getValue()));
                }
                // Any open picker is closed before a new one is made, so only one date or time
                // dialog is shown at a time.
                if (timePickerDialog != null) {
                    timePickerDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                datePickerDialog = new AppDatePicker(0, context, FormFragment.this, calendar);
                datePickerDialog.show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = field;
                Calendar calendar = Calendar.getInstance();
                // An empty field opens at getTimeOfDay(), and a stored value overrides it.
                calendar.setTime(getTimeOfDay());
                if (!TextUtils.isEmpty(field.getValue())) {
                    calendar.setTime(DateUtils2.parseDateTime(field.getValue()));
                }
                if (timePickerDialog != null) {
                    timePickerDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                timePickerDialog = new AppTimePickerDialog(0, context, FormFragment.this, calendar);
                timePickerDialog.show();
            }
        });
        // && binds tighter than ||, so focus tracking is attached when the field is editable and
        // editing is allowed, or when it is reassignable and reassigning is allowed.
        if (allowEdit && field.isEditable() || allowReassign && field.hasDependents()) {
            timeButton.setOnFocusChangeListener(this);
            dateButton.setOnFocusChangeListener(this);
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(dateButton, createHalfWeightLayoutParams());
        linearLayout.addView(timeButton, createHalfWeightLayoutParams());
        layout.addView(linearLayout, rowLayoutParams);
        field.setView(linearLayout);
        field.setFallbackView(dateButton);
        AppUtils.styleFieldView(layout, timeButton, appContext);
    }

    /**
     * Fills the employee id and name from preferences only when they are missing, but always
     * overwrites the owner with the current employee before saving.
     */
    void prepareNewForm(FormRecord2 record) {
        if (record.getEmployeeId() == null) {
            record.setEmployeeId(settings.getLong("employeeId"));
        }
        if (TextUtils.isEmpty(record.getEmployeeName())) {
            record.setEmployeeName(settings.getString("employeeName"));
        }
        record.setOwnerId(settings.getLong("employeeId"));
        record.setOwnerName(settings.getString("employeeName"));
        // A record flagged as having a date keeps it; a null or false flag gets the current time.
        if (record != null && record.hasDate() != null && record.hasDate() == true) {
            record.setDate(record.getDate());
        } else {
            record.setDate(new Date());
        }
        recordStore.saveForm(record, false, null);

        // The screen is logged only when the save produced a record id and auto-save is off.
        if (record.getLocalId() != null && autoSaveEnabled == false) {
            AppUtils.logScreen(appContext, "FormFragment");
        }

    }

    /**
     * Builds the input row for a typed field: an EditText inside a TextInputLayout, a help icon,
     * and optional scan and contact buttons. The EditText is stored as the field's input view and
     * the TextInputLayout as its layout view.
     */
    void addFieldView(FormField field, LinearLayout layout) {
        EditText editText;
        LinearLayout linearLayout;

        // A null isComputed counts as false. A computed field is shown disabled with a hint.
        boolean isComputed = field.isComputed() == null ? false : field.isComputed();
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        ImageView helpIcon = new ImageView(context);
        editText = new EditText(context);
        if (isComputed) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }

        switch (field.getType()) {
            case 1: {
                final Integer lineCount = field.getLineCount();
                editText.addTextChangedListener(new NoOpTextWatcher());
                if (lineCount != null && lineCount > 0) {
                    AppUtils.styleMultiline(editText);
                }
                editText.setGravity(Gravity.TOP);
                Integer minLines = field.getMinLines();
                // A positive minimum line count turns the box into multi-line, auto-corrected
                // text; otherwise the input type is left as is.
                if (minLines != null && minLines > 0) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMinLines(minLines);
                    editText.setSelection(0);
                }
            }
            break;
            case 2:
            case 16: {
                // Types 2 and 16 accept signed decimals, and computed fields of these types get no
                // watcher.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                if (!isComputed) editText.addTextChangedListener(new NoOpTextWatcher());
            }
            break;
            case 35: {
                final Integer lineCount = field.getLineCount();
                editText.addTextChangedListener(new NoOpTextWatcher());
                if (lineCount != null && lineCount > 0) {
                    AppUtils.styleMultiline(editText);
                }
                editText.setGravity(Gravity.TOP);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
                editText.setMinLines(6);
                editText.setMaxLines(6);
                editText.setSelection(0);
                editText.setPadding(5, 5, 5, 5);
                editText.setVerticalScrollBarEnabled(true);
                editText.isVerticalScrollBarEnabled();
                // While a finger is on the 6-line box the parent is asked not to intercept
                // touches, so the box scrolls its own text rather than the surrounding layout;
                // ACTION_UP hands scrolling back. Returning false lets the EditText still handle
                // the event.
                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == editText.getId()) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
            break;

            case 8:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }
        boolean shouldScan = field.isScanEnabled() == null ? false : field.isScanEnabled();
        ImageButton scanButton = new ImageButton(context);

        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);


        textInputLayout.addView(editText, rowLayoutParams);


        // Outside edit mode type 35 gets no icon image; the edit-mode branch below sets the image
        // for every type.
        if (field.getType() != 35) {
            helpIcon.setImageResource(R.drawable.show_help_text_icon);

        }
        LinearLayout.LayoutParams helpTextIconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(textInputLayout, createLayoutParamsWeighted());

        linearLayout.addView(helpIcon, helpTextIconLayoutParams);
        FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(context);
        String helpText1 = fileAnswerDb.getHelpText(field.getUniqueId());

        String message;
        // In edit mode types 22, 27, 12 and 33 get an allowed-file-type hint. The video size comes
        // from a preference that defaults to 20, so an unset preference gives "Maxsize: 20MB".
        if (editMode) {
            helpIcon.setImageResource(R.drawable.show_help_text_icon);
            message = field.getType() == 22 ? "Allowed file types (mp3, ogg, wav, m4a)" : null;
            if (field.getType() == 27) {
                message = "Allowed file types (mp4, ogv, webm)"
                        + " Maxsize: " + settings.getInt("pickVideoFileSizeRestriction", 20) + "MB";
            }
            if (field.getType() == 12) {
                message = "Allowed file types (jpg, jpeg, png, gif, svg)";
            }
            if (field.getType() == 33) {
                message = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel)"
                        + " Maxsize: 10MB ";
            }

        } else {
            message = null;
        }
        // The stored help text comes first, with the file-type hint on a new line after it;
        // without a hint the stored text is used alone.
        if (message != null) {
            if (helpText1 != null) {
                helpText1 = fileAnswerDb.getHelpText(field.getUniqueId()) + "\n" + message;
            } else {
                helpText1 = message;
            }
        } else if (fileAnswerDb.getHelpText(field.getUniqueId()) != null) {
            helpText1 = fileAnswerDb.getHelpText(field.getUniqueId());
        }
        // The icon is hidden when the help text is null, empty or only whitespace.
        if (!TextUtils.isEmpty(helpText1) && !helpText1.trim().isEmpty()) {
            helpIcon.setVisibility(View.VISIBLE);
        } else {
            helpIcon.setVisibility(View.GONE);
        }

        final String helpText = helpText1;

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View checkBoxInfo) {

                AlertDialog checkBoxInfoAlert = new AlertDialog.Builder(context).setTitle("Info").setMessage(helpText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                paramDialogInterface.cancel();
                            }
                        }).create();
                // The dialog is not dismissed by tapping outside it, only by CLOSE or cancel.
                checkBoxInfoAlert.setCanceledOnTouchOutside(false);
                checkBoxInfoAlert.show();

            }
        });

        // A scan button is offered only on non-computed, scan-enabled fields in edit mode.
        if (!isComputed && shouldScan && editMode == true) {

            linearLayout.addView(scanButton);
            field.setSecondaryView(scanButton);

            scanButton.setImageResource(R.drawable.barcode);
            scanButton.setBackgroundColor(0);
            scanButton.setPadding(0, 0, context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right), 0);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.CENTER_VERTICAL;
            scanButton.setLayoutParams(layoutParam);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = field;
                    startBarcodeScan();
                }
            });
        }
        // Phone fields get a contact-picker button when the preference is on, which it is by
        // default. This also overwrites canEdit with that preference, and if a scan button exists
        // the contact button replaces it as the field's action view.
        if (field.getType() == 9) {
            canEdit = settings.getBoolean("pickContactFromPhoneBook", true);
            if (canEdit == true) {
                ImageButton contactButton = new ImageButton(context);
                linearLayout.addView(contactButton);
                field.setSecondaryView(contactButton);
                contactButton.setImageResource(R.drawable.contacts_icon);
                contactButton.setBackgroundColor(0);
                contactButton.setPadding(0, 0, 6, 0);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.gravity = Gravity.CENTER_VERTICAL;
                contactButton.setLayoutParams(layoutParam);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        selectedItem = field;
                        pickContact();
                    }
                });
            }
        }
        layout.addView(linearLayout, createLayoutParamsWeighted());


        field.setView(editText);
        field.setInputLayout(textInputLayout);


        // The tag lets the focus listener find the FormField behind the view.
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        textInputLayout.setId(R.id.label_for_view);
        AppUtils.styleFieldView(layout, textInputLayout, appContext);
        AppUtils.applyTextFilters(editText, appContext);
        setEditorActionListener(editText, field);
    }

    /**
     * Moves the selection to the next visible field, hiding the keyboard when that field's input
     * is not an EditText; with no next field nothing changes.
     */
    void onFieldFocused(View view, FormField field) {
        FormField next = findNextVisibleField(field);
        selectedItem = next;
        activeField = next;

        if (next != null) {
            if (next.getView() != null && !(selectedItem.getView() instanceof EditText)) {

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            requestFieldFocus();
        }
    }

    /**
     * Builds a vertical block for a file field: a view/download and delete row above a pick row.
     * The block is the input view and the pick button the primary button.
     */
    void addFileButtons(FormField field, LinearLayout layout) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayoutViewDelete = new LinearLayout(context);
        linearLayoutViewDelete.setOrientation(LinearLayout.HORIZONTAL);


        Button changePlayButton = new Button(context);
        int version = Build.VERSION.SDK_INT;
        if (version >= 14) {
            changePlayButton.setAllCaps(true);
        }

        Button viewBtton = new Button(context);
        if (version >= 14) {
            viewBtton.setAllCaps(true);
        }

        // play button

        viewBtton.setBackgroundResource(0);

        viewBtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setSecondaryView(viewBtton);

                selectedItem = field;
                requestFieldFocus();


                FieldValue fileValue = field.getAttachment();
                String path = fileValue.getLocalPath();

                // A local path opens the file in a viewer; with no path but a URL, the file is
                // queued for download instead.
                if (!TextUtils.isEmpty(path)) {
                    try {
                        Intent intent = new Intent();

                        intent.setAction(Intent.ACTION_VIEW);

                        File file = new File(fileValue.getLocalPath());
                        Uri data;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            data = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            data = Uri.fromFile(file);
                        }
                        intent.setDataAndType(data, fileValue.getMimeType());
                        FormFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                        // Reached when no installed app handles the file's MIME type.
                        Toast.makeText(context, "Unable to view document", Toast.LENGTH_SHORT).show();
                    }
                } else if (TextUtils.isEmpty(path) && fileValue.getRemoteUrl() != null) {

                    AppUtils.prepareStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (fileValue.getRemoteUrl() != null) {

                        // The URL is cleared before queueing, so a second tap finds neither a path
                        // nor a URL and does nothing while the download is pending.
                        fileValue.setRemoteUrl(null);
                        // A null or false flag becomes true and a true flag stays true, so from
                        // here on the field always counts as downloading.
                        if (fileValue.isDownloading() == null) {
                            fileValue.setDownloading(true);
                        } else if (fileValue.isDownloading() != null && fileValue.isDownloading() == false) {
                            fileValue.setDownloading(!fileValue.isDownloading());
                        }

                        // Example: a progress of 40 shows "40% downloaded.."; with no progress yet
                        // the queued text is shown. Delete is hidden either way while the download
                        // runs.
                        if (fileValue.isDownloading()) {
                            Integer progress = fileValue.getProgress();
                            if (progress != null) {
                                viewBtton.setText(progress + "% downloaded..");
                                changePlayButton.setVisibility(View.GONE);
                            } else {
                                String downloadString = context.getResources().getString(R.string.download_in_queue);
                                viewBtton.setText(downloadString);
                                changePlayButton.setVisibility(View.GONE);

                            }
                        } else {
                            String downloadString = context.getResources().getString(R.string.download);
                            viewBtton.setText(downloadString);
                        }



                        // The downloading state is saved before the transfer starts.
                        attachmentStore3.saveAttachment(fileValue);

                        // Keyed by FieldValue id, so repeated taps queue each file only once.
                        if (!pendingDownloads.containsKey(fileValue.getLocalId())) {
                            pendingDownloads.put(fileValue.getLocalId(), fileValue);


                        }

                        startFileTransfer();


                    }
                }
            }
        });
        viewBtton.setId(R.id.view_button);
        // In edit mode with no download task running, the button starts out labelled as a
        // download.
        if (editMode && downloadTask == null) {
            String downloadString = context.getResources().getString(R.string.download);
            viewBtton.setText(downloadString);
        }
        linearLayoutViewDelete.addView(viewBtton, createHalfWeightLayoutParams());

        changePlayButton.setBackgroundResource(0);

        changePlayButton.setText(R.string.delete_image_or_signature_form);
        changePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(deleteAction);
                field.setSecondaryView(changePlayButton);

                selectedItem = field;

                FieldValue fileValue = field.getAttachment();
                // The old path is captured first because the field's url and path are cleared and
                // the form is redrawn before any file is removed.
                String oldPath = fileValue.getLocalPath();
                fileValue.setRemoteUrl(null);
                fileValue.setLocalPath(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files under the app's media root are deleted from disk, and a file that
                // isRefererenced reports as still in use is left in place; in both cases only this
                // field's reference is dropped.
                if (!TextUtils.isEmpty(oldPath) && oldPath.startsWith(AppUtils.getMediaDirectoryPath())) {

                    if (isReferenced(oldPath)) {
                        return;
                    }

                    File file = new File(oldPath);
                    if (file.delete()) {

                        Toast.makeText(context, "Deleted " + oldPath, Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(context, "Could not delete " + oldPath, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        changePlayButton.setId(R.id.delete_button);
        linearLayoutViewDelete.addView(changePlayButton, createHalfWeightLayoutParams());


        linearLayoutViewDelete.setId(R.id.edit_controls_layout);

        linearLayout.addView(linearLayoutViewDelete, rowLayoutParams);

        LinearLayout linearLayoutCaptureAudio = new LinearLayout(context);
        linearLayoutCaptureAudio.setOrientation(LinearLayout.HORIZONTAL);
        Button captureButton = new Button(context);
        if (version >= 14) {
            captureButton.setAllCaps(true);
        }

        captureButton.setBackgroundResource(0);

        int messageId = R.string.pick_audio_form;
        captureButton.setText(messageId);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(pickAction);
                field.setSecondaryView(captureButton);

                selectedItem = field;


                pickDocument(21);

            }
        });
        linearLayoutCaptureAudio.addView(captureButton, createHalfWeightLayoutParams());

        linearLayout.addView(linearLayoutCaptureAudio, rowLayoutParams);
        captureButton.setId(R.id.pick_button);

        layout.addView(linearLayout, rowLayoutParams);
        field.setView(linearLayout);
        field.setFallbackView(captureButton);


    }

    /**
     * Moves focus to selectedItem's view and does nothing when there is no selected field or it
     * has no input view.
     */
    void requestFieldFocus() {
        FormField current = selectedItem;
        if (current != null && current.getView() != null) {
            // Types 12, 13, 27, 22, 18 and 19 take focus on their secondary view, or on the
            // fallback view when there is no secondary view; every other type focuses its input
            // view.
            switch (selectedItem.getType()) {
                case 12:
                case 13:
                case 27:
                case 22:
                case 18:
                case 19:
                    // media fields focus their secondary view, or the fallback view
                    if (selectedItem.getSecondaryView() != null) {
                        selectedItem.getSecondaryView().setFocusable(true);
                        selectedItem.getSecondaryView().setFocusableInTouchMode(true);

                        if (selectedItem.getSecondaryView().hasFocus() == false) {
                            selectedItem.getSecondaryView().requestFocus();
                            selectedItem.getSecondaryView().requestFocusFromTouch();
                        }
                        // A Button left focusable in touch mode takes a first tap as focus rather
                        // than a click, so touch focus is switched off again once focus has been
                        // requested.
                        if ((selectedItem.getSecondaryView() instanceof Button)) {
                            selectedItem.getSecondaryView().setFocusableInTouchMode(false);
                        }
                    } else if (selectedItem.getFallbackView() != null) {
                        selectedItem.getFallbackView().setFocusable(true);
                        selectedItem.getFallbackView().setFocusableInTouchMode(true);

                        if (selectedItem.getFallbackView().hasFocus() == false) {
                            selectedItem.getFallbackView().requestFocus();
                            selectedItem.getFallbackView().requestFocusFromTouch();
                        }
                        if ((selectedItem.getFallbackView() instanceof Button)) {
                            selectedItem.getFallbackView().setFocusableInTouchMode(false);
                        }
                    }

                    break;
                default:
                    selectedItem.getView().setFocusable(true);
                    selectedItem.getView().setFocusableInTouchMode(true);
                    if (selectedItem.getView().hasFocus() == false) {
                        selectedItem.getView().requestFocus();
                        selectedItem.getView().requestFocusFromTouch();
                    }
                    if ((selectedItem.getView() instanceof Button)) {
                        selectedItem.getView().setFocusableInTouchMode(false);
                    }
            }
        }
    }

    void addEmployeePickButton(FormField field, LinearLayout layout) {
        Button empToReassignButton = new Button(context);

        int version = Build.VERSION.SDK_INT;
        if (version >= 14) {
            empToReassignButton.setAllCaps(true);
        }

        empToReassignButton.setBackgroundResource(0);
        empToReassignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedItem = field;
                Intent intent = new Intent(context, EmployeesActivity.class);

                List<CustomerFilter> optionList = loadListFilters(field);
                List<Long> employeeIdFilterList = new ArrayList<Long>();
                for (CustomerFilter listOption : optionList) {
                    if (listOption.getEmployeeId() != null) {
                        employeeIdFilterList.add(listOption.getEmployeeId());
                    }
                }
                // The employee filter is passed only when at least one option carries an employee
                // id.
                if (optionList.size() != 0 && employeeIdFilterList.size() != 0) {
                    intent.putExtra("employeeFilteringCriterias", (Serializable) optionList);
                }
                intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", field.getTypeExtra());
                intent.putExtra("in.dorsanex.effortplus.workFieldType", selectedItem.getLinkedEntity() != null);

                intent.setAction("pick_work_reassignment");

                // The work-sharing flag and previously picked ids are sent only when work sharing
                // is on and the field is linked to an entity.
                if (workSharingEnabled && selectedItem.getLinkedEntity() != null) {
                    intent.putExtra("in.dorsanex.effortplus.workSharing", true);
                    if (selectedIds != null) {
                        intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", selectedIds);
                    }
                }
                startActivityForResult(intent, 11);
            }
        });

        layout.addView(empToReassignButton, rowLayoutParams);
        field.setView(empToReassignButton);
        AppUtils.styleFieldView(layout, empToReassignButton, appContext);
    }

    @Override
    public void linkRecords(Long entityId, Long recordId, boolean editMode,
                            Long parentEntityId) {

        this.editMode = editMode;
        this.fromCustomEntity = true;
        this.offlineMode = true;

        // With a null entityId only the three flags above change and nothing is loaded;
        // fromCustomEntity and offlineMode are set to true on every call.
        if (entityId != null) {
            this.entityId = entityId;
            long formId = recordId;
            this.formId = formId;
            // Outside edit mode a nonzero form id is mapped to its stored record id, and a lookup
            // result of 0 keeps the entityId passed in; in edit mode entityId is then replaced by
            // the definition id when one is found.
            if (formId != 0L && !this.editMode) {
                long actualRecordId = recordStore.getFormSpecId(formId);
                this.entityId = actualRecordId == 0L ? this.entityId : actualRecordId;
            }

            if (this.editMode) {
                Long definitionId = definitionStore.getLatestFormSpecId(this.entityId);
                if (definitionId != null) {
                    this.entityId = definitionId;
                }
            }
            showBlockingMessage(context.getString(R.string.loading));
            try {
                // get() blocks the calling thread until LoadDataTask finishes, so the data is
                // loaded when this method returns; an interrupt or a failure inside the task is
                // swallowed and the method still returns normally.
                new LoadDataTask().execute(new Void[0]).get();
            } catch (InterruptedException | ExecutionException e) {
                // ignore
            }
        }

    }

    /**
     * Adds a button that opens EntitiesActivity in pick mode for the field's entity spec, with
     * request code 5. The spec id must be numeric, or parseLong throws.
     */
    void addPickButton(final FormField item, final LinearLayout rowContainer, final int coreOrTransient, final int index) {
        final Button pickBtn = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickBtn.setAllCaps(true);
        }
        // Background resource 0 removes the default button background before AppUtils styles it.
        pickBtn.setBackgroundResource(0);
        pickBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                collectValues();
                // refreshForm rebinds media and picker fields in a views-only pass only when they
                // equal selectedItem.
                selectedItem = item;
                List<FilterCriteria> filterCriteria = new ArrayList<FilterCriteria>();
                if (coreOrTransient == 1) {
                    // Filter values are resolved only when coreOrTransient is 1; otherwise an
                    // empty list is sent.
                    filterCriteria = resolveDisplayValues(item, 1);
                }
                Intent entNameIntent = new Intent(context, EntitiesActivity.class);
                entNameIntent.setAction("pick");
                entNameIntent.putExtra("_id", Long.parseLong(item.getTypeExtra()));
                entNameIntent.putExtra("filteringCriterias", (ArrayList<FilterCriteria>) filterCriteria);
                startActivityForResult(entNameIntent, 5);
            }
        });
        rowContainer.addView(pickBtn, rowLayoutParams);
        item.setView(pickBtn);
        AppUtils.styleFieldView(rowContainer, pickBtn, appContext);
    }

    /**
     * Rebuilds or rebinds the whole form. viewsOnly reuses each field's existing container and
     * only rebinds it; redraw clears the layout and re-resolves formulas. refreshSource is passed
     * through to section rendering.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void refresh(int position) {
        refreshForm(false, true, RefreshSource.FromNormal);
    }

    public void refreshForm(boolean viewsOnly, boolean redraw, RefreshSource refreshSource) {
        // captureRequested stays true for the whole refresh and is cleared near the end, before
        // focus is restored.
        captureRequested = true;
        expandCount = 0;
        columnCounter = 0;
        expandedItems.clear();
        collapsedItems.clear();

        if (editMode) {

            // On redraw, formulas are resolved before values are collected and rendered. For an
            // entry-list group (type 1), the formulas live on the children listed under its group
            // key. A null group type throws here.
            if (redraw) {
                for (FormField item : currentFields) {
                    if (item.getSectionHeader().intValue() == 1) {
                        List<FormField> listItem = item.getSectionFields().get(item.getSectionId());
                        for (FormField item2 : listItem) {
                            if (item2.hasFormula()) {
                                resolveFormulas(item2);
                            }
                        }
                    } else {
                        if (item.hasFormula()) {
                            resolveFormulas(item);
                        }
                    }
                }
            }

            collectValues();

            if (editMode) {

                // The action button is made visible only when the form was opened from work, a
                // customer or a custom entity; otherwise its visibility is left as it was.
                if (fromWork || fromCustomer || fromCustomEntity) {
                    actionButton.setVisibility(View.VISIBLE);
                }

            } else {
                actionButton.setVisibility(View.GONE);
            }

        }


        LinearLayout ctrlContainer = (LinearLayout) (rootView.findViewById(R.id.formLinearLayout));

        if (redraw) {
            ctrlContainer.removeAllViews();
        }

        // In view mode, or after a change, the layout is cleared even when redraw is false.
        if (changed == true || editMode == false) {
            ctrlContainer.removeAllViews();
        }

        // Everything is rendered up front only when pendingId is set and either there is no lastId
        // or its group is no longer pending.
        if (pendingId != 0) {
            if ((lastId == 0) || ((lastId != 0) && (groupStore.isGroupPending(lastId) == false))) {
                renderAllItems(ctrlContainer);
            }
        }

        for (FormField item : currentFields) {


            // Unavailable fields, and fields with display flag 0, are never drawn but are still
            // flagged visible.
            if (Boolean.FALSE == item.isApplicable()) {
                item.setVisible(true);
                continue;
            }


            // Edit flag 0 makes the field editable. Any other value leaves the flag as it was, and
            // rules below may still change it.
            if ((null != item.getEditable()) && (item.getEditable() == 0)) {
                item.setEditable(true);
            } //make item editable or non editable

            if ((null != item.getDisplayFlag()) && (item.getDisplayFlag() == 0)) {
                item.setVisible(true);
                continue;
            } //make item visible or invisible

            String value = null;

            if (!(item instanceof SectionField)) {
                value = formatValue(item);
            }

            Integer type = item.getSectionHeader();

            // Edit mode builds input controls for every drawable field. View mode only adds fields
            // that have something to show.
            if (editMode) {
                if (type == 1) {

                    if (viewsOnly == false) {
                        addSectionView(item, ctrlContainer);
                    }
                    updateSectionLayout(item, viewsOnly, redraw, refreshSource, false, ctrlContainer);
                } else {
                    // Fields not marked always-shown are drawn only when the form record's
                    // completed and locked flags are both explicitly false; a null flag counts as
                    // set. The record is fetched again for every such field.
                    if (!item.isAlwaysShown()) {
                        FormRecord2 record = recordStore.getForm(formId);
                        if (null == record.isCompleted() || record.isCompleted() || null == record.isLocked() || record.isLocked()) {

                            item.setVisible(true);
                            continue;
                        }
                    }

                    if (!(item instanceof SectionField)) {

                    if (type == 1) { //Entry List with Sub Fields
                        if (viewsOnly == false) {
                            addSectionView(item, ctrlContainer);
                        }
                        updateSectionLayout(item, viewsOnly, redraw, refreshSource, false, ctrlContainer);
                    } else {
                        // The first child reference that yields a color wins; if none does, the
                        // row background is cleared. The code is hex without the leading '#', so
                        // "FF0000" becomes "#FF0000". A malformed code makes parseColor throw.
                        if (item.hasColorRules() && !TextUtils.isEmpty(item.getColorFormula())) {
                            String colorCode = null;
                            for (FieldRule childRef : item.getChildRefs()) {
                                colorCode = AppUtils.resolveColorCode(item, childRef, currentFields, true, appContext);
                                View rView = item.getLayout();
                                if (null != rView && (null != colorCode)) {
                                    rView.setBackgroundColor(Color.parseColor("#" + colorCode));
                                } else if ((null != rView) && (null == colorCode)) {
                                    rView.setBackgroundColor(0);
                                }
                                if (null != colorCode) {
                                    break;
                                }
                            }
                            item.setColorHex(colorCode);
                        }

                        boolean container1 = (item.hasRules()) && (null != item.getRules());
                        List<FieldRule> fieldRules = null;
                        if (container1) {
                            fieldRules = item.getRules();
                        }

                        LinearLayout fieldContainer = null;
                        // A views-only refresh reuses the container from the previous draw, so the
                        // field must already have been drawn once.
                        if (viewsOnly) {
                            fieldContainer = (LinearLayout) item.getLayout();
                        } else {
                            fieldContainer = new LinearLayout(context);
                            fieldContainer.setOrientation(LinearLayout.VERTICAL);
                        }
                        item.setLayout(fieldContainer);

                        // In a views-only refresh, a field is rebound only if one of these
                        // conditions holds; otherwise its existing views are left untouched. Types
                        // 12, 22, 27, 25, 13, 33 and 17 qualify only when they are the current
                        // selectedItem.
                        if (!viewsOnly || (null != item.getReadOnly()) && (item.getReadOnly())
                                || item.hasRules()
                                || item.isRebuildNeeded()
                                || (null != item.getRefreshMode() && item.getRefreshMode() == 1)
                                || (item.getType() == 14 && item.hasDependents())
                            || (((item.getType() == 12)||(item.getType() == 22)||(item.getType() == 27)
                                    ||(item.getType() == 25)||(item.getType() == 13)||(item.getType() == 33)
                                    ||(item.getType() == 17)) && selectedItem != null && selectedItem.equals((item)))
                            || item.getType() == 7||(item.getType() == 15)
                            || item.getType() == 30 || item.getType() == 32) {

                            int fieldVisibility = View.VISIBLE;

                            if (container1 && null != fieldRules && !fieldRules.isEmpty()) {

                                // The starting value comes from the first rule's join type. A join
                                // type of 0 starts false, so an OR can raise it; any other value
                                // starts true, so an AND can only lower it. Each rule then
                                // combines by its own join type, left to right. For example, [join
                                // 0 true, join 1 false] ends false.
                                boolean ruleResult = false;
                                if (fieldRules.get(0).getJoinType() == 0) {
                                    ruleResult = false;
                                } else {
                                    ruleResult = true;
                                }

                                for (FieldRule fRule : fieldRules) {
                                    FormField f = findFieldByKey(fRule.getFieldKey());
                                    String checkNullOrEmpty = null;
                                    if (fRule.getFieldKey().equals("SDCF23")) {
                                        // A rule on key SDCF23 reads the current customer's type
                                        // id. The context must therefore be a CustomerActivity
                                        // whenever such a rule is present, or this cast throws.
                                        CustomerActivity activity = (CustomerActivity) context;
                                        Customer customer = activity.getCurrentCustomer();
                                        if (null != customer && (null != customer.getCustomerTypeId())) {
                                            checkNullOrEmpty = String.valueOf(customer.getCustomerTypeId());
                                        }
                                    }
                                    // A rule is skipped without affecting the result if its field
                                    // is missing and there is no customer value, or if it requires
                                    // a value the field lacks. The exception is operator 21 with
                                    // no customer value, which forces the result to false.
                                    if (((null == f) && TextUtils.isEmpty(checkNullOrEmpty))
                                            || ((true == fRule.isValueRequired()) && (false == f.hasValue()))) {
                                        if (!(TextUtils.isEmpty(checkNullOrEmpty)) || (fRule.getOperator() != 21)) {
                                            continue;
                                        }
                                        ruleResult = false;
                                        continue;
                                    }
                                    boolean r = AppUtils.isRuleSatisfied(f, fRule, checkNullOrEmpty);

                                    // join type 0 combines with OR, any other with AND
                                    if (fRule.getJoinType() == 0) {
                                        if ((!ruleResult) && (r)) {
                                            ruleResult = true;
                                        }
                                    } else if (ruleResult && r) {
                                        ruleResult = true;
                                    } else {
                                        ruleResult = false;
                                    }
                                }
                                if (ruleResult) {

                                    // This holds the first rule's action code, not a View
                                    // constant. 0 leaves the field shown, 1 hides and clears it, 2
                                    // makes it read-only, and 3 sets the color-applied flag below.
                                    // A false result always falls back to 0, which equals
                                    // View.VISIBLE as used when there are no rules.
                                    fieldVisibility = fieldRules.get(0).getAction();
                                } else {
                                    fieldVisibility = 0;
                                }
                                int rt = 0;

                                if ((null != fieldRules) && (fieldRules.size() > 0) && null != fieldRules.get(0).getAction()) {
                                    rt = fieldRules.get(0).getAction();
                                }
                                // A hidden field must carry no value. Its value, second value and
                                // attachment path, state and size are cleared, and value becomes
                                // empty for the binder below.
                                if (fieldVisibility == 1) {
                                    item.setDisplayValue(null);
                                    item.setValue(null);
                                    FieldValue e = item.getAttachment();
                                    if (null != e) {
                                        e.setText(null);
                                        e.setLocalPath(null);
                                        e.setDownloadTask(null);
                                        e.setFileSize(null);
                                    }
                                    item.setValue(null);
                                    item.setDisplayValue(null);
                                    fieldContainer.setVisibility(View.GONE);
                                    item.setVisible(false);
                                    value = "";
                                } else {
                                    fieldContainer.setVisibility(View.VISIBLE);
                                    item.setVisible(true);
                                }

                                if (fieldVisibility == 2) {
                                    item.setEditable(false);
                                } else {
                                    // Any action other than 2 re-enables editing, overriding the
                                    // edit flag applied earlier in this pass.
                                    item.setEditable(true);
                                }


                                // The color-applied flag follows the rule result only when the
                                // first rule's action is 3.
                                if (rt == 3) {
                                    item.setColorApplied(ruleResult);
                                }
                            } else {
                                item.setVisible(true);
                                fieldVisibility = View.VISIBLE;
                                item.setEditable(true);
                                fieldContainer.setVisibility(View.VISIBLE);
                            }
                            item.setRuleAction(fieldVisibility);

                            if (!viewsOnly) {
                                if (item.getType() != 10 && item.getType() != 9 && item.getType() != 1
                                        && item.getType() != 2 && item.getType() != 16 && item.getType() != 8
                                        && item.getType() != 18 && item.getType() != 28 && item.getType() != 29) {
                                    createLabelView(context, item, fieldContainer, true);
                                }
                            } else if (null != item.getLabelView() && item.getType() != 29) {
                                boolean readOnly = false;
                                if (null != item.getReadOnly()) {
                                    readOnly = item.getReadOnly();
                                }
                                if (item.getLabelView() instanceof TextView) {
                                    TextView labelView = (TextView) item.getLabelView();
                                    String label = "<b>" + item.getLabel();
                                    String mark = (item.getRequired() && !readOnly) ? "*" : "";
                                    labelView.setText(Html.fromHtml(label + mark + "</b>"));
                                } else if (item.getLabelView() instanceof TextInputLayout) {
                                    TextInputLayout labelLayout = (TextInputLayout) item.getLabelView();
                                    String label = "<b>" + item.getLabel();
                                    String mark = (item.getRequired() && !readOnly) ? "*" : "";
                                    labelLayout.setHint(Html.fromHtml(label + mark + "</b>"));
                                }
                            }

                            // Each case builds its controls only on a full draw, and always binds
                            // them with the rule action and the formatted value.
                            switch (item.getType()) {

                                case 3:
                                    if (!viewsOnly) {
                                        addDateButton(item, fieldContainer);
                                    }
                                    bindPickDateButton(item, fieldVisibility, value);
                                    break;
                                case 4:
                                    if (!viewsOnly) {
                                        addEntryView(item, fieldContainer);
                                    }
                                    setupChoiceField(item, fieldVisibility, value, false);
                                    break;
                                case 5:
                                    if (!viewsOnly) {
                                        addDropdownRow(item, fieldContainer);
                                    }
                                    bindSpinner(item, fieldVisibility, value, 1);
                                    break;
                                case 6:
                                    if (!viewsOnly)
                                        addMultiSelectField(item, fieldContainer, 1);
                                    setupPickerButton(item, fieldVisibility, value);

                                    break;
                                case 7:
                                    if (!viewsOnly) {
                                        addCustomerButton(item, fieldContainer);
                                    }
                                    bindCustomerButton(item, fieldVisibility, value);

                                    break;
                                case 11:
                                    if (!viewsOnly) {
                                        addTimeRow(item, fieldContainer);
                                    }
                                    bindTimeButton(item, fieldVisibility, value);
                                    break;
                                case 12:
                                    if (!viewsOnly) {
                                        addImageControls(item, fieldContainer);
                                    }
                                    updateButtons(item, fieldVisibility);
                                    break;
                                case 13:
                                    if (!viewsOnly) {
                                        addSignatureControls(item, fieldContainer);
                                    }
                                    updateImageButtons(item, fieldVisibility);
                                    break;
                                case 14:

                                    if (!viewsOnly)
                                        addPickButton(item, fieldContainer, 1, selectedIndex);
                                    updateSelectionButton(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                case 15:

                                    if (!viewsOnly) {
                                        addEmployeePickButton(item, fieldContainer);
                                    }
                                    bindLookupField(item, fieldVisibility, value);

                                    break;
                                case 17:
                                    if (!viewsOnly)
                                        buildEntityPicker(item, fieldContainer, 1, selectedIndex);
                                    showValueList(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                case 18:
                                    if (!viewsOnly) {
                                        addLocationField(item, fieldContainer);
                                    }
                                    updateLocationField(item, fieldVisibility, value, false);
                                    break;
                                case 19:
                                    if (!viewsOnly) {
                                        addDateTimeButtons(item, fieldContainer);
                                    }
                                    bindDateTimeFields(item, fieldVisibility, value);
                                    break;
                                case 20:
                                    if (!viewsOnly) {
                                        addSpinnerField(item, fieldContainer);
                                    }
                                    bindCountrySpinner(item, fieldVisibility, value, 1, false);

                                    break;
                                case 22:
                                    if (!viewsOnly) {
                                        addMediaControls(item, fieldContainer);
                                    }
                                    bindMediaButtons(item, fieldVisibility);
                                    break;
                                case 24:
                                    if (!viewsOnly) {
                                        addSpinnerItem(item, fieldContainer);
                                    }
                                    bindCustomerTypeSpinner(item, fieldVisibility, value, 1, false);

                                    break;
                                case 25:
                                    if (!viewsOnly) {
                                        addFormButton(item, fieldContainer);
                                    }
                                    updatePickButton(item, fieldVisibility, value);
                                    break;
                                case 27:
                                    if (!viewsOnly) {
                                        addVideoControls(item, fieldContainer);
                                    }
                                    setupEditControls(item, fieldVisibility);
                                    break;
                                // Type 28 builds no control; it only resets the color-applied
                                // flag.
                                case 28:
                                    item.setColorApplied(Boolean.FALSE);
                                    break;
                                case 29:
                                    if (!viewsOnly) {
                                        addSectionTitle(item, fieldContainer);
                                    }
                                    break;
                                case 30: {
                                    if (!viewsOnly) {
                                        addMultiPickField(item, fieldContainer, 1, selectedIndex);
                                    }
                                    showPickedCustomers(item, fieldVisibility, value, 1, selectedIndex);

                                    break;
                                }
                                case 31:
                                    if (!viewsOnly) {
                                        addChoiceRow(item, fieldContainer);
                                    }
                                    bindTerritorySpinner(item, fieldVisibility, value, 1, false);
                                    break;
                                case 32:
                                    if (!viewsOnly)
                                        addCustomEntityButton(item, fieldContainer);
                                    bindLookupButton(item, fieldVisibility, value);

                                    break;
                                case 33:
                                    if (!viewsOnly) {
                                        addFileButtons(item, fieldContainer);
                                    }
                                    bindAttachmentButtons(item, fieldVisibility);
                                    break;
                                default:
                                    if (!viewsOnly) {
                                        addFieldView(item, fieldContainer);
                                    }
                                    bindTextField(item, fieldVisibility, value);
                                    break;
                            }

                            // Only newly built containers are styled and attached. In a views-only
                            // refresh, the reused container is already in the layout.
                            if (!viewsOnly) {
                                AppUtils.decorateField(context.getApplicationContext(), item, fieldContainer);
                            }
                            if (!viewsOnly) {
                                ctrlContainer.addView(fieldContainer);
                            }

                            // Color rules are repeated after a full build, once the field's views
                            // have just been created.
                            if (!viewsOnly && (item.hasColorRules()) && !TextUtils.isEmpty(item.getColorFormula())) {
                                String colorCode = null;
                                for (FieldRule childRef : item.getChildRefs()) {
                                    colorCode = AppUtils.resolveColorCode(item, childRef, currentFields, true, appContext);
                                    View rView = item.getLayout();
                                    if (null != rView && (null != colorCode)) {
                                        rView.setBackgroundColor(Color.parseColor("#" + colorCode));
                                    } else if ((null != rView) && (null == colorCode)) {
                                        rView.setBackgroundColor(0);
                                    }
                                    if (null != colorCode) {
                                        break;
                                    }
                                }
                                item.setColorHex(colorCode);
                            }
                        }
                    }
                }
                }
            } else {

                updatePendingWork(item);
                if (item instanceof SectionField) {
                    continue;
                } else if (type == 1) {


                    deleteQueue.add(item);
                    // stays true unless a summary child has a value to show
                    boolean oneEmpty = true;
                    List<FormField> listItem = item.getSectionFields().get(item.getSectionId());
                    for (int i = 0; i < listItem.size(); i++) {
                        FormField item2 = listItem.get(i);

                        if (item2.getShowInSummary() && null != formatValue(item2) && item2.isApplicable() == true) {
                            oneEmpty = false;
                            break;
                        }
                    }

                    // With lastId set and its group pending, a child counts only if it has a
                    // pending id. Otherwise any group with at least one child counts. A group with
                    // an empty child list renders nothing.
                    boolean isAnyChildPending = false;
                    for (int k = 0; k < listItem.size(); k++) {
                        if (lastId != 0 && (groupStore.isGroupPending(lastId))) {

                            long pId = 0;
                            pId = groupStore.getPendingId(listItem.get(k).getId(), lastId);
                            if (0 != pId) {
                                isAnyChildPending = true;
                                break;
                            } else {
                                isAnyChildPending = false;
                            }
                        } else {
                            isAnyChildPending = true;
                        }
                    }


                    if (isAnyChildPending) {

                    if (!editMode) {

                        if (oneEmpty) {

                            // A group with no summary value to show gets only its label.
                            buildLabelView(context, item, ctrlContainer, false, editMode);
                        } else {

                            renderSection(item, null, viewsOnly, redraw, refreshSource, false, true);
                        }
                    } else {
                        buildLabelView(context, item, ctrlContainer, false, editMode);

                    }


                        FormField newGroupItem = listItem.get(0);

                        renderSection(item, null, viewsOnly, redraw, refreshSource, false, false);
                    }


                } else if ((item.getType() == 12) || (item.getType() == 22) || item.getType() == 27 || item.getType() == 13
                        || item.getType() == 33) {

                    // Attachments appear only when there is a local file or a media id other than
                    // -1.
                    FieldValue record = attachmentStore3.getAttachment(item.getFieldSpecId(), item.getFormId());
                    if (record != null && (!(TextUtils.isEmpty(record.getLocalPath())) || (null != record.getMediaId() && record.getMediaId() != -1))) {
                        // While lastId's group is pending, fields are deferred through
                        // addOrderedField instead of being added in place.
                        if (lastId != 0 && (groupStore.isGroupPending(lastId))) {
                            addOrderedField(item);
                        } else {
                            addFormField(item, ctrlContainer, record, value);
                        }
                    }

                } else if (!TextUtils.isEmpty(value) || item.getType() == 29) {
                    if (lastId != 0 && (groupStore.isGroupPending(lastId))) {
                        addOrderedField(item);
                    } else {
                        addFormField(item, ctrlContainer, null, value);
                    }
                }
            }
        }

        // With lastId set, records are loaded and expandedItems are added after all other rows.
        // Attachment fields among them are again shown only if they have a local file or a media
        // id.
        if (lastId != 0) {
            loadCustomerFields();

            for (FormField item : expandedItems) {

                String value = null;

                if (!(item instanceof SectionField)) {
                    value = formatValue(item);
                }

                Integer type = item.getType();

                if (type == 12 || (type == 22) || type == 27 || type == 13
                        || type == 33) {

                    FieldValue record = attachmentStore3.getAttachment(item.getFieldSpecId(), item.getFormId());
                    if (record != null && (!(TextUtils.isEmpty(record.getLocalPath())) || (null != record.getMediaId() && record.getMediaId() != -1))) {
                        addFormField(item, ctrlContainer, record, value);
                    }
                } else {
                    addFormField(item, ctrlContainer, null, value);
                }

            }
        }

        captureRequested = false;
        if (editMode) {
            collectValues();
            // Focus handling is re-applied to the last focused field unless that field is
            // prefillable.
            if (null != rootView2 && (null != activeField) && (null != activeField.getIdentifier()) && (!isPrefillable(activeField))) {
                onFieldFocused(rootView2, activeField);
            }
        }

        titleView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
        pendingSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);
        if (pendingSyncView != null && pendingSyncView.getVisibility() == View.VISIBLE) {

            if ((editMode == false)) {
                // In view mode, while location is pending, the sync indicator is swapped for a
                // waiting message. This happens if the type 4 entry is missing or records location
                // as explicitly not captured.
                if ((recordStore.isLocationPending(formId))) {
                    FormEntryRecord record = entryRepository.findEntry(4, formId);
                    if (record == null || ((record != null) && (null != record.getLocationCaptured()) && (!record.getLocationCaptured())) && (pendingSyncView.getVisibility() == View.VISIBLE)) {

                        pendingSyncView.setVisibility(View.GONE);
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText("");
                        titleView.setText(".Waiting for the location to be captured");
                    }
                }
            }
        }
        // View mode runs the false pass first. The true pass runs in both modes and always comes
        // last.
        if (editMode == false) {
            copyFieldBackgrounds(false);
        }
        copyFieldBackgrounds(true);
    }

    void addSectionView(final FormField field, LinearLayout parentLayout) {
        LinearLayout sectionWrapperLayout = new LinearLayout(context);
        sectionWrapperLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout childLayout = new LinearLayout(context);
        childLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setGravity(Gravity.CENTER);


        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin is twice the label margin, e.g. 8 px becomes 16 px.
        sectionParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_left) * 2;
        sectionParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        sectionParams.topMargin = 0;
        sectionParams.bottomMargin = 0;
        sectionParams.gravity = Gravity.CENTER_VERTICAL;

        String name = formSectionStore.getSectionName(field.getSectionId());
        TextView sectionNameView = new TextView(context);
        sectionNameView.setText(name);
        sectionNameView.setTextSize(20.0F);
        sectionNameView.setTextColor(context.getResources().getColor(R.color.black_text));
        // the button is configured but never added to a layout
        ImageButton expandIcon = new ImageButton(context);
        expandIcon.setBackgroundColor(Color.TRANSPARENT);
        expandIcon.setPadding(0, 0, 0, 0);
        expandIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBlockingMessage(getString(R.string.loading));

                // The 250 ms delay lets the loading alert show before the section is rebuilt. The
                // Thread is only used as a Runnable and runs on the handler's thread.
                uiHandler.postDelayed(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every field of this section is marked expanded before one full refresh.
                        List<FormField> fields = (List<FormField>) (List) field.getSectionFields().get(field.getSectionId());

                        for (FormField tmpField : fields) {
                            tmpField.setCollapsed(Boolean.FALSE);
                        }

                        refreshForm(true, false, RefreshSource.FromExpandCollapseAll);

                        dismissDialog();
                    }
                }), 250L);
            }
        });

        expandIcon.setId(R.id.expand_all_button);

        buildLabelView(context, field, sectionLayout, true, editMode);


        sectionLayout.addView(sectionNameView, sectionParams);
        childLayout.addView(sectionLayout);

        LinearLayout sectionsLayout2 = new LinearLayout(context);
        sectionsLayout2.setOrientation(LinearLayout.VERTICAL);
        sectionsLayout2.setId(R.id.sections_embedded_layout);

        childLayout.addView(sectionsLayout2);

        childLayout.setBackgroundResource(R.color.whole_section_background);

        AppUtils.decorateField(context, field, sectionWrapperLayout);
        sectionWrapperLayout.addView(childLayout);

        parentLayout.addView(sectionWrapperLayout, createViewLayoutParamsTopMargin());

        // The wrapper is kept on the field so later refreshes can reach this section's layout.
        field.setSectionLayout(sectionWrapperLayout);
    }

    /**
     * Returns false only when the referenced values match the stored formula values and the field
     * already has a value or computed value. With no variables at all, the computed value mirrors
     * the raw value, or "" when that is null.
     */
    boolean resolveFormulas(FormField field) {
        String variableName = null;

        String formula = field.getFormula();
        Set<String> variables = null;
        boolean recalculate = true;

        // construct values map
        HashMap<String, String> values = new HashMap<String, String>();
        variables = parseVariables(formula);
        if (variables != null) {
            for (Iterator<String> it = variables.iterator(); it.hasNext();) {
                variableName = it.next();
                // Only the part before the first underscore is the field key, e.g. "price_2" looks
                // up "price" but is stored in the map as "price_2".
                FormField refField = findFieldByKey(TextUtils.split(variableName, "_")[0]);

                if (refField != null) {
                    if (isInputType(refField)) {
                        // Type codes 14, 7, 32, 15, 17 and 30 use the computed value and other
                        // input fields use the raw value. Non-input fields of other types add
                        // nothing to the map.
                        if (refField.getType().intValue() != 14 && refField.getType().intValue() != 7
                                && refField.getType().intValue() != 32 && refField.getType().intValue() != 15
                                && refField.getType().intValue() != 17 && refField.getType().intValue() != 30) {
                            values.put(variableName, refField.getValue());
                        }
                        else {
                            values.put(variableName, refField.getComputedValue());
                        }
                    }
                    else {
                        if (refField.getType().intValue() == 14 || refField.getType().intValue() == 7
                                || refField.getType().intValue() == 32 || refField.getType().intValue() == 15
                                || refField.getType().intValue() == 17 || refField.getType().intValue() == 30) {
                            values.put(variableName, refField.getComputedValue());
                        }
                    }
                }
            }

            HashMap<String, String> oldValues = field.getFormulaValues();
            // When the stored map and the new map are both empty, recalculate stays true.
            if ((oldValues != null && oldValues.size() == 0) && values.size() == 0) {
                //do nothing
            }
            else {
                if (!AppUtils.areMapsEqual(oldValues, values)) {
                    field.setFormulaValues(values);
                }
                else {
                    if (field.getValue() != null || field.getComputedValue() != null) {
                        recalculate = false;
                    }
                }
            }
        }
        else {
            if (field.getValue() != null) {
                String value = field.getValue();
                field.setComputedValue(value);
            }
            else {
                field.setComputedValue("");
            }
        }

        return recalculate;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
