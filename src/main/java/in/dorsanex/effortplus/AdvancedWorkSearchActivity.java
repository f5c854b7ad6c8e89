package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.AppTimePickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.data.DependencyRuleStore;
import in.dorsanex.effortplus.data.EntityStore;
import in.dorsanex.effortplus.db.FieldOptionsDb;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FollowUpWorkConfigsDb;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerTimeSlotRepository;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.data.MessageStore;
import in.dorsanex.effortplus.db.SyncQueue;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.db.FormLocationsDb;
import in.dorsanex.effortplus.db.FormMediaDb;
import in.dorsanex.effortplus.db.FormSectionStore;
import in.dorsanex.effortplus.db.FormSectionValuesDb;
import in.dorsanex.effortplus.db.SectionFieldOptionsDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.RequestParam;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.db.ActionAssignmentRepository;
import in.dorsanex.effortplus.db.CustomerFieldMapStore;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.db.WorkSharingStore;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.expression.FieldNameVisitor;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.MediaBinding;
import in.dorsanex.effortplus.model.ResultField;
import in.dorsanex.effortplus.model.RuleResult;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.db.ActionInvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusHistoryRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Advanced search screen for works. It also builds form fields, loads section rows and records
 * approval decisions.
 *
 * Advanced search screen for a work. Its state comes from intent extras on a fresh start and from
 * the saved bundle on recreation.
 *
 * Search screen that builds work search criteria from a dynamic form; it handles its own time,
 * date, picker and media callbacks and passes the criteria back to the caller.
 *
 * Builds a search filter from the searchable fields of a form. It also starts image and signature
 * capture or picking, and formats stored field values for display.
 *
 * Screen for building and filling a search form. Plain fields come from FieldSpec lists and
 * repeatable sections from ColumnConfig entries; it also moves focus from field to field and hides
 * the keyboard on tab changes.
 *
 * Acts as focus, click, date and time listener for every field view it builds, so the shared
 * handlers use currentField to know which field is active.
 *
 * The activity is itself the focus, click, tab, date and time listener for the views it builds.
 *
 * Lint checks are silenced for locale-less SimpleDateFormat fields and for views inflated with a
 * null root, as the dialogs below do.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";
    // This is the media type of the request body sent with the details request.
    public static final MediaType jsonMediaType = MediaType
            .parse("application/json; charset=utf-8");
    private String searchQuery;
    private FormFilterDao formRuleStore;
    private FormFilesDb attachmentSyncer;
    private FormFilterDao formValidator;
    Context activityContext;
    private WorkflowStatusStore workflowStatusStore;
    private ArrayList<FieldValue2> fieldValues;
    private RefreshThread refreshThread;
    private boolean hasFieldMappings;
    private boolean globalSearchEnabled;
    private List<FieldSpec> fieldSpecs;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;
    ArrayList<FieldValue2> filteredWorkItems;
    private List<ColumnConfig> columnConfigs;
    private boolean captureLocationProof;
    // The field that the pending picker or capture result is written into.
    FormField currentField;
    private List<FormSection> fieldGroups;
    private boolean employeeNameOnCapturedProof;
    private FormField selectedField;
    private HashMap<Long, List<ChildEntry>> answersByGroup;
    private TextView titleView;
    private String formLabel;
    private boolean hasPendingRefresh;
    private String approvalNote;
    String actionableValue;
    private AttachmentStore fieldValidator;
    String incompleteValue;
    private DependencyRuleStore dependencyRuleStore;
    private boolean initialized;
    private FormSpecRepository formConfigStore;
    private AttachmentStore linkedFormIndex;
    private int currentTabPosition = -1;
    private FieldRuleStore conditionEvaluator;
    private FieldRuleStore dependencyTargetStore;
    private View focusedView;
    private boolean processingOnlineForm;
    private ProgressDialog progressDialog;
    private boolean cameFromJobWorks;
    private boolean cameFromJobStages;
    private String pendingMessage;
    private boolean editMode;
    Handler uiHandler;
    private boolean fromWorkAction;
    private JobStateStore jobStateStore;
    private FollowUpWorkConfigsDb followUpStore;
    private long localFormId;
    private String workTypeName;
    private long remoteFormId;
    private LinearLayout cancelButtonsLayout;
    private long formSpecId;
    private Button cancelButton;
    private LinearLayout saveButtonsLayout;
    private boolean searchStarted;
    private Button saveButton;
    private LinearLayout nextButtonsLayout;
    HashMap<String, FieldValue2> fieldSummaries;
    private Button nextButton;
    private LinearLayout footerLayout;
    private View focusedView2;
    private boolean dialogShown;
    private long actionSpecId;
    private long currentWorkId;
    AlertDialog alertDialog;
    private TabLayout tabLayout;
    // Baseline copy of the fields; editing mode builds it separately from currentFields so later
    // edits do not change it.
    private ArrayList<FormField> originalFields;
    LinearLayout.LayoutParams fieldLayoutParams;
    private ArrayList<FormField> currentFields;
    LinearLayout.LayoutParams buttonLayoutParams;
    Context appContext;
    SaveTiming saveTiming;
    private PreferenceStore preferences;
    private FollowUpJob followUpJob;
    private ActionSpecRepository workActionStore;
    private Work followUpWork;
    private FormRepository workRepository;
    private long followUpWorkStatusId;
    private FieldValueRepository fieldValueRepository;
    private WorkRepository jobStore;
    private FormRepository formDraftStore;
    private WorkStatusRepository workStatusRepository;
    private WorkSpecRepository workSpecRepository;
    private WorkStatusHistoryRepository workStatusHistoryRepository;
    FieldSpecStore fieldHelper;
    private AttachmentStore fieldStore;
    private FieldOptionsDb choiceMapper;
    private FormSpecRepository formSpecStore;
    private FormSectionValuesDb contactStore;
    private ActionInvitationDao actionInvitationDao;
    private FieldSpecStore fieldSpecStore;
    private WorkflowStatusStore cacheHelper;
    private SectionFieldOptionsDb dropdownStore;
    private boolean attachmentMode;
    private FormSectionStore formSectionStore;
    private boolean customCamera;
    private CustomerTimeSlotRepository slotStore;
    private int jobStateId;
    private CustomerTimeSlotRepository slotBookingStore;
    private long clientId;
    private AppDatePicker datePicker;
    private boolean talkBackEnabled;
    private AppTimePickerDialog datePickerDialog;
    private boolean timeSet;
    private SimpleDateFormat dateFormat;
    private boolean dateSet;
    private SimpleDateFormat shortTimeFormat;
    private CustomerFieldMapStore customerTypeStore;
    private SimpleDateFormat dateTimeFormat;
    private AttachmentStore customerStore;
    FormField lastSelectedField;
    private FormLookup formFieldMapper;
    private DependencyRuleStore dataHelper;
    private FollowUpJob parentFollowUpJob;
    // These are local ids of works that this search stored for the first time.
    Set<Long> selectedIds = new HashSet<Long>();
    boolean autoSearch = true;
    private int selectedIndex = -1;
    // Index 0 is the prompt, so the selected position is 1 for Yes and 2 for No.
    private String[] yesNoPromptOptions = new String[]{"Pick Yes or No", "Yes", "No"};
    private String[] yesNoOptions = new String[]{"Yes", "No"};
    private HashMap<String, Double> computedValues = new HashMap<>();
    int countryFieldCount = 0;
    int visibleFieldCount = 0;
    private ArrayList<FilterCriteria> searchFilters = null;
    private ArrayList<DependencyRule> workFormMappingSpecs = null;
    private Integer firstOption = 1;
    private Integer secondOption = 2;
    private Integer thirdOption = 3;
    private Integer fourthOption = 4;
    private FollowUpJob stageJob;
    private FormSpecRepository formRepository;
    private AttributeDao attributeDao;
    private CustomEntityDao customEntityDao;
    private boolean hasFieldMappingCriteriaEnabled;
    private EnumLookup enumLookup;
    // Numeric values by field key, rebuilt by refreshFieldValues. Keys take the forms "id",
    // "id[record]", "id_attr" and "id_attr[record]".
    private HashMap<String, Double> fieldTotals = new HashMap<String, Double>();
    private EmployeeRepository employeeRepository;
    Context context;
    // image media location to be used for storing images
    private String mediaPath;
    private CustomerRepository customerLookup;
    private FormSectionValuesDb formSectionValuesDb;
    FieldSpecStore sectionFieldRepository;
    private FormFilesDb formFilesDb;
    int fieldCount = 0;
    // Stays null until mappings are loaded; it is saved to and restored from the instance state
    // bundle.
    private ArrayList<AutoSelectRule> fieldMappings = null;
    private List<ColumnConfig> formItems;
    private ArrayList<FieldValue2> workItems;
    private long workLocalFormId;
    private FieldRuleStore fieldRuleStore;
    private FieldValueRepository actionHelper;
    // Together with allowFocusDate, gates the form reload after a pick, for locked and required
    // fields respectively.
    boolean allowFocusPick;
    // Gates reloads after a date field is picked or loses focus.
    boolean allowFocusDate;
    private LinearLayout contentLayout;
    private Button previousTabButton;
    private Button nextTabButton;
    private SimpleDateFormat timeFormat;
    // While set, focus and text-change handling is skipped.
    private boolean cameraCaptureRequested;
    private Integer ACTION_CAPTURE_MEDIA = 3;
    private Integer ACTION_PICK_MEDIA = 4;
    int activeIndex;
    private boolean refreshing;
    private boolean showDynamicValuesEditPage;
    private LinearLayout acceptRejectLayout;
    private LinearLayout rejectResubmitLayout;
    private List<FieldSpec> formEntries;
    private FollowUpJob formDetails;
    private FormField actionableFilter;
    private FormField currentSection;
    private ArrayList<FormField> items;
    private boolean isLoaded;
    ArrayList<FormField> searchItems;
    private List<ColumnConfig> groupSpecs;
    private TextView labelView;
    private boolean isSearching;
    private String queryText;
    private FormRepository formDao;
    private String filterText;
    private FormFilesDb sectionDao;
    private FieldValueRepository fieldDao;
    int tabIndex;
    private FieldRuleStore pickRules;
    private View rootView;
    private boolean filter;
    private boolean edit;
    private FieldRuleStore dateRules;
    private String infoDetail;
    private LinearLayout formFieldsLayout;
    HashMap<String, FilterResult> filterResultCache;
    private View contentView;
    private long acceptRejectForThisFormId;
    private ArrayList<FormField> fields;
    private Work currentWork;
    private WorkSpecRepository onlineWorkHelper;
    private WorkStatusRepository workStatusDao;
    private FieldOptionsDb listItemDao;
    private FormRepository recordDao;
    private DbSession sessionInfo;
    // Holds the ids passed to deleteSelectedWorks. HashSet keeps each id only once.
    Set<Long> selectedWorkIds = new HashSet<>();
    boolean autoPopulateCustomerField = true;
    private Integer visibleRowCount = 3;
    private Integer expandedRowCount = 4;
    private Integer defaultSelection = 1;
    private boolean pendingRefresh;
    private boolean timestampOnCapturedProof;
    private String workName;
    // Set when a focus-loss reload is posted, and blocks further posts while set.
    boolean refreshScheduled;
    private List<FormSection> formSections;
    private AttachmentStore parameterStore;
    private SyncQueue syncManager;
    // Filtering results keyed by string, created empty on a fresh start and restored from the
    // saved state otherwise.
    HashMap<String, FilterResult> cachedFilteringResults;
    private WorkSharingStore workSharingStore;
    private FormLookup ruleSetMapper;
    private FormLookup dependencyHelper;
    private ActionAssignmentRepository assignmentStore;
    private Integer initialValue = 1;
    private boolean showProgress;
    private boolean refreshPending;
    private String savedProgressText;
    // Pending media actions stored on a field before the related activity is started
    private Integer ACTION_VIEW_MEDIA = 1;
    private Integer ACTION_DELETE_MEDIA = 2;
    private boolean restoringState;
    private HashMap<Long, List<ChildEntry>> sectionEntries;
    private String pendingValue;
    private AttachmentStore procedureStore;
    boolean isFetching;
    boolean fieldsModified;
    private boolean fromSavedState;
    private boolean permissionRequested;
    private long pickedTime;
    private Button searchButton;
    private ArrayList<FormField> formFields;
    private long pickedDate;
    AttachmentStore attachmentStore;
    private boolean tabsReady;
    private FormSpec formSpec;
    private boolean isLoading;
    private boolean dirty;
    FormField actionSpecFilter = new FormField();
    /** What caused the form refresh refreshForm() runs; see setChangeSource. */
    private RefreshSource changeSource = RefreshSource.FromNormal;

    // New screens start with BeforeSaveButtonClick. A restored screen takes whatever value was
    // saved.
    public static enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    };

    // Tells the form reload what triggered it. This screen passes FromNormal and
    // FromOnActivityResult.
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal,

        FromExpandCollapseIndividual,

        FromExpandCollapseAll;
    }

    private EffortApplication.ValidationResult validateField(FormField field, boolean allowSkip, boolean showDetailedMessage) {
        return EffortApplication.ValidationResult.ValidWithData;
    }

    // Sets display and raw value by field type, then refreshes the form. Any exception is
    // swallowed, leaving the field possibly half-updated and the form not refreshed.
    private void assignValue(FormField field, String value) {
        try {
            if (field.getType() == 7) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 15 && !TextUtils.isEmpty(field.getTypeExtra())) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 14) {
                field.setDisplayValue(value);
            }
            if (field.getType() == 17) {
                field.setDisplayValue(value);
            }
            // Without a reference this sets the raw value, but the block below always sets the
            // value again.
            if (field.getType() == 12 || field.getType() == 13) {
                if (!TextUtils.isEmpty(field.getTypeExtra())) {
                    field.setDisplayValue(value);
                } else {
                    field.setValue(value);
                }
            }
            // For every type, value is kept only when isValidInput accepts it. Otherwise the value
            // becomes an empty string.
            if (!(field.getType() == 3 || field.getType() == 4 || field.getType() == 5
                    || field.getType() == 6 || field.getType() == 11 || field.getType() == 24)) {
                if (isValidInput(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            } else {
                if (isValidInput(field, value)) {
                    field.setValue(value);
                } else {
                    field.setValue("");
                }
            }
            // The refresh runs whether the input was accepted or cleared.
            refreshForm(true, false, RefreshSource.FromNormal, true);
        } catch (Exception e) {

        }

    }

    // Returns the customer filter for field, filling its parent value from the form when the
    // filter has none. May return null.
    private CustomerFilter loadCustomerFilter(FormField field) {
        CustomerFilter filter = DataFactory.getInstance(
                appContext).getFilter(field.getFieldSpecId());
        if (filter != null && TextUtils.isEmpty(filter.getFilterValue())) {
            String fieldName = filter.getSourceFieldKey();
            FormField formField = null;
            // Fields in a section look up the parent field within their own section index.
            // Top-level fields pass null.
            if (field instanceof SectionField) {
                formField = findFieldInGroup(fieldName,
                        ((SectionField) field).getInstanceIndex());
            } else {
                formField = findFieldInGroup(fieldName, null);
            }
            // If the parent field is not found, the filter keeps its empty parent value.
            if (formField != null) {
                filter.setFilterValue(formField.getValue());
            }
        }
        return filter;
    }

    // Starts one asynchronous FormDataFetchTask per form linked to this field's name. Ids of 0 and
    // ids without an attachment are skipped.
    final void fetchLinkedForms(FormField field) {
        if (field.getIdentifier() != null) {
            String fieldName = field.getIdentifier();
            List<Long> associatedIds = linkedFormIndex.getAttachmentIds(fieldName);

            if (associatedIds != null && associatedIds.size() > 0) {
                for (int idx = 0; idx < associatedIds.size(); idx++) {
                    long formIdToLoad = associatedIds.get(idx).longValue();
                    if (formIdToLoad != 0) {
                        Attachment formMetadata = fieldValidator.getAttachment(formIdToLoad);
                        if (formMetadata != null) {
                            // -1 is passed when the field is not inside a section.
                            int targetSectionIdx = -1;
                            if (field instanceof SectionField) {
                                SectionField sectionField = (SectionField) field;
                                targetSectionIdx = sectionField.getInstanceIndex();
                            }
                            new FormDataFetchTask(formMetadata, targetSectionIdx, false)
                                    .execute();
                        }
                    }
                }
            }
        }
    }

    /** Returns true if a field of type 12 or 13 or one of the rule stores refers to the given field name. */
    private boolean isReferenced(String customId) {
        // Fields with a null type are skipped.
        for (FormField f : currentFields) {
            if (f.getType() != null &&
                    (f.getType() == 12 || f.getType() == 13) &&
                    f.getParentSpec() != null &&
                    TextUtils.equals(customId, f.getParentSpec().getIdentifier())) {
                return true;
            }
        }
        if (formValidator.isReferenced(customId) || formRuleStore.isReferenced(customId)) {
            return true;
        }
        return false;
    }

    // Returns the current hour and minute on the epoch day, with seconds and milliseconds zero, in
    // the default time zone. At 14:37:52 the result is 14:37:00.000 on that day.
    private static Date currentTimeOnly() {
        Calendar calendar = Calendar.getInstance();

        // keep only the current hour and minute
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // reset calendar and set desired time
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        return calendar.getTime();
    }

    // Full width, wrapped height, with margins read as pixel sizes from dimension resources.
    private LinearLayout.LayoutParams createEditLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = (int) getResources()
                .getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = (int) getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // The list goes out twice under "fields": directly as an extra and inside a bundle. Readers
    // may use either. A null list is passed through as null.
    private void returnResultAndFinish() {
        Bundle workBundle = new Bundle();
        workBundle.putSerializable("fields", filteredWorkItems);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("fields", filteredWorkItems);
        resultIntent.putExtra("bundle", workBundle);
        resultIntent.putExtra("formSpecId", formSpecId);
        resultIntent.putExtra("globalSearchEnabled", globalSearchEnabled);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // Copies a value from another record into field. sourceFieldValue wins when both sources are
    // given, and nothing changes when both are null. Type pairs not listed below leave the field
    // untouched.
    private void copyValueFrom(FormField field, FieldValue2 sourceFieldValue, EntityValue sourceEntityValue) {
        if (sourceFieldValue != null) {
            FieldSpec sourceFieldSpec = fieldHelper.getFieldSpec(sourceFieldValue.getFieldSpecId());
            FieldSpec targetFieldSpec = fieldHelper.getFieldSpec(field.getFieldSpecId());
            // The target spec comes from fieldHelper first. When it is absent there, the else
            // branch looks it up in fieldSpecStore instead.
            if (targetFieldSpec != null) {
                // Choice to choice: the source choice id is turned into its name, then matched
                // case-insensitively against the target's choice names to get the target's own id.
                // A non-numeric stored value throws NumberFormatException out of this method.
                if (sourceFieldSpec.getType() == 5
                        && targetFieldSpec.getType() == 5) {
                    if (!TextUtils.isEmpty(sourceFieldValue.getValue())) {
                        String _id = choiceMapper.getOptionValue(
                                Long.parseLong(sourceFieldValue.getValue()));
                        List<String> list = choiceMapper
                                .getOptionValues(targetFieldSpec.getId());
                        if (_id != null && list != null && list.size() > 0) {

                            // The loop does not stop at a match, so with duplicate names the last
                            // one found sets the value.
                            for (String val : list) {
                                if (_id.equalsIgnoreCase(val)) {
                                    Long id = choiceMapper.getOptionId(
                                            targetFieldSpec.getId(), val);
                                    field.setValue(id == null ? null : ("" + id));
                                }
                            }

                        }
                    }

                } else if (targetFieldSpec.getType() == sourceFieldSpec
                        .getType()) {
                    field.setValue(sourceFieldValue.getValue());
                    field.setDisplayValue(sourceFieldValue.getDisplayValue());

                } else if (targetFieldSpec.getType() == 2
                        || targetFieldSpec.getType() == 16) {
                    if (sourceFieldSpec.getType() == 2
                            || sourceFieldSpec.getType() == 16) {

                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    }
                } else if (targetFieldSpec.getType() == 9) {
                    if (sourceFieldSpec.getType() == 2) {
                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    }

                } else if (targetFieldSpec.getType() == 1) {
                    // A type 19 source is parsed and reformatted with the app date format. Its
                    // display value is copied as-is.
                    if (sourceFieldValue.getValue() != null && sourceFieldSpec.getType() == 19) {
                        field.setValue(AppUtils.getDateFormat(this).format(DateUtils2.parseDateTime(sourceFieldValue.getValue())));
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    } else {
                        // Other sources are rendered through getDisplayValue on a throwaway field,
                        // so the target's value becomes that display text.
                        FormField tempField = new FormField();
                        tempField.setValue(sourceFieldValue.getValue());
                        tempField.setDisplayValue(sourceFieldValue.getDisplayValue());
                        tempField.setType(sourceFieldSpec.getType());
                        tempField.setFieldSpecId(sourceFieldSpec.getId());
                        String value = getDisplayValue(tempField);
                        field.setValue(value);
                    }
                }

            } else {
                FieldSpec sourceEntitySpec = fieldSpecStore
                        .getFieldSpec(field.getFieldSpecId());
                if (sourceEntitySpec != null) {
                    if (sourceFieldSpec.getType() == 5
                            && sourceEntitySpec.getType() == 5) {
                        if (!TextUtils.isEmpty(sourceFieldValue.getValue())) {
                            String _id = choiceMapper.getOptionValue(
                                    Long.parseLong(sourceFieldValue.getValue()));
                            List<String> list = dropdownStore
                                    .getOptionValues(sourceEntitySpec.getId());
                            if (_id != null && list != null && list.size() > 0) {

                                for (String val : list) {
                                    if (_id.equalsIgnoreCase(val)) {
                                        Long id = dropdownStore.getOptionId(
                                                sourceEntitySpec
                                                        .getId(), val);
                                        field.setValue(id == null ? null : ("" + id));
                                    }
                                }

                            }
                        }

                    } else if (sourceEntitySpec.getType() == sourceFieldSpec
                            .getType()) {
                        field.setValue(sourceFieldValue.getValue());
                        field.setDisplayValue(sourceFieldValue.getDisplayValue());
                    } else if (sourceEntitySpec.getType() == 2
                            || sourceEntitySpec.getType() == 16) {
                        if (sourceFieldSpec.getType() == 2
                                || sourceFieldSpec.getType() == 16) {

                            field.setValue(sourceFieldValue.getValue());
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        }

                    } else if (sourceEntitySpec.getType() == 9) {
                        if (sourceFieldSpec.getType() == 2) {
                            field.setValue(sourceFieldValue.getValue());
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        }
                    } else if (sourceEntitySpec.getType() == 1) {
                        if (sourceFieldValue.getValue() != null && sourceFieldSpec.getType() == 19) {
                            field.setValue(AppUtils.getDateFormat(this).format(DateUtils2.parseDateTime(sourceFieldValue.getValue())));
                            field.setDisplayValue(sourceFieldValue.getDisplayValue());
                        } else {
                            FormField tempField = new FormField();
                            tempField.setValue(sourceFieldValue.getValue());
                            tempField.setDisplayValue(sourceFieldValue.getDisplayValue());
                            tempField.setType(sourceFieldSpec.getType());
                            tempField.setFieldSpecId(sourceFieldSpec.getId());
                            String value = getDisplayValue(tempField);
                            field.setValue(value);
                        }
                    }

                }
            }


        } else if (sourceEntityValue != null) {

            FieldSpec sourceFieldSpec = fieldSpecStore
                    .getFieldSpec(sourceEntityValue.getFieldSpecId());
            FieldSpec targetFieldSpec = fieldSpecStore.getFieldSpec(field.getFieldSpecId());
            if (targetFieldSpec.getType() == sourceFieldSpec.getType()) {
                field.setValue(sourceEntityValue.getValue());
                field.setDisplayValue(sourceEntityValue.getDisplayValue());
            } else if (targetFieldSpec.getType() == 2
                    || targetFieldSpec.getType() == 16) {
                if (sourceFieldSpec.getType() == 2
                        || sourceFieldSpec.getType() == 16) {

                    field.setValue(sourceEntityValue.getValue());
                    field.setDisplayValue(sourceEntityValue.getDisplayValue());
                }
            } else if (targetFieldSpec.getType() == 1) {

                FormField tempField = new FormField();
                tempField.setValue(sourceEntityValue.getValue());
                tempField.setDisplayValue(sourceEntityValue.getDisplayValue());
                tempField.setType(sourceFieldSpec.getType());
                tempField.setFieldSpecId(sourceFieldSpec.getId());
                String value = getDisplayValue(tempField);
                field.setValue(value);
            }


        }
    }

    // Copies stored values into currentField. Entries are matched by field spec id, and every
    // match is applied, so the last matching entry wins. A null or empty list does nothing.
    private void applyFieldValues(FormField currentField,
                                  ArrayList<FieldValue2> fieldValues) {
        if (fieldValues == null || fieldValues.size() <= 0) {
            return;
        }
        for (FieldValue2 fieldValue : fieldValues) {
            if (fieldValue == null || !AppUtils.areEqual(fieldValue.getFieldSpecId(), currentField.getFieldSpecId())) {
                continue;
            }

            // For type 19, display value is cleared and the value is normalized with seconds. For
            // example, if toHourMinute yields "09:05", the stored value is "09:05:00". An empty
            // result stores null.
            if (currentField.getType() == 19) {
                String valueText = DateUtils2
                        .toHourMinute(fieldValue.getValue());
                currentField.setDisplayValue(null);
                if (TextUtils.isEmpty(valueText))
                    currentField.setValue(null);
                else
                    currentField.setValue(valueText + ":00");
                continue;
            } else {
                currentField.setDisplayValue(fieldValue.getDisplayValue());
                currentField.setValue(fieldValue.getValue());
            }


        }
    }

    // Looks only in the section whose spec id matches and only in the given row. Returns the first
    // child with that field spec id, or null.
    private FormField findSectionChild(long formFieldId, long sectionFieldId, int rowIndex) {
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                SectionField sectionField = (SectionField) field;
                if (sectionField.getSectionSpecId() == sectionFieldId) {
                    List<SectionField> rowFields = (List<SectionField>) sectionField.getInstances().get(rowIndex);
                    // A null row yields no match rather than an error.
                    if (rowFields != null) {
                        for (SectionField candidate : rowFields) {
                            if (candidate.getFieldSpecId().longValue() == formFieldId) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Same as findSectionChild but matches the child's name, ignoring case.
    private FormField findSectionChildByName(String fieldName, long sectionFieldId,
                                             int rowIndex) {
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                SectionField sectionField = (SectionField) field;
                if (sectionField.getSectionSpecId() == sectionFieldId) {
                    List<SectionField> rowFields = (List<SectionField>) sectionField.getInstances().get(rowIndex);
                    if (rowFields != null) {
                        for (SectionField candidate : rowFields) {
                            if (candidate.getIdentifier().equalsIgnoreCase(fieldName)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Offers to delete the draft or discard changes. The dialog cannot be dismissed by touching
    // outside it.
    private void showDeleteOptionsDialog() {
        final AlertDialog Dlg = new AlertDialog.Builder(appContext).create();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(
                appContext);
        LinearLayout dloglayout = (LinearLayout) inflater.inflate(
                R.layout.custome_dialog_buttons, null);
        TextView tvdlogTitle = (TextView) dloglayout
                .findViewById(R.id.dialogTitle);
        tvdlogTitle.setText("Delete options");
        Button btnSubmit = dloglayout.findViewById(R.id.button1);
        Button btnDismiss = dloglayout.findViewById(R.id.button2);
        this.setButtonTextTheme(btnSubmit);
        this.setButtonTextTheme(btnDismiss);
        btnSubmit.setText(R.string.delete_draft);
        btnDismiss.setText(R.string.discard_changes);
        TextView tvdlogNote = (TextView) dloglayout
                .findViewById(R.id.dialogNote);
        // The note is HTML with a red label, rendered through Html.fromHtml.
        String NoteText = "<font color=\"red\">Note: </font><font color=\"black\">" + getString(R.string.note_delete_drafts) + "</font>";
        tvdlogNote.setText(Html.fromHtml(NoteText));

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dlg.dismiss();
                // Deletes every local record keyed by localFormId across the stores before
                // finishing.
                FormMediaDb.getInstance(
                        getApplicationContext()).deleteByFormId(localFormId,
                        "Deleting because user is discarding");
                cacheHelper.deleteByFormId(localFormId,
                        "Deleting because user is discarding");
                FormSectionValuesDb.getInstance(getApplicationContext())
                        .deleteByFormId(localFormId,
                                "user is discarding the work");
                FormFilesDb.getInstance(getApplicationContext())
                        .deleteByFormId(localFormId);

                FormLocationsDb.getInstance(
                        getApplicationContext()).deleteByFormId(localFormId,
                        "Deleting because user is discarding the work");
                workRepository.deleteForm(localFormId,
                        "Draft Form deleted");

                Toast.makeText(getApplicationContext(),
                        "Draft deleted.", Toast.LENGTH_LONG).show();
                // Only these two actions report deletion to the caller. Other actions finish with
                // whatever result was already set.
                if ("fill".equals(getIntent().getAction())) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("deleted", true);
                    setResult(RESULT_OK, returnIntent);
                } else if ("fillFormForWorkAttachMent".equals(getIntent()
                        .getAction())) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("deleted", true);
                    setResult(RESULT_OK, returnIntent);
                }

                finish();
            }
        });

        // Discarding keeps the activity open and only runs removeMissingFiles.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dlg.dismiss();
                removeMissingFiles();
            }
        });
        Dlg.setView(dloglayout);
        Dlg.setCanceledOnTouchOutside(false);
        Dlg.show();
    }

    // Width 0 with weight 50 lets the weight decide width. Two such views in one row share it
    // equally.
    private LinearLayout.LayoutParams createWeightedLayoutParams() {
        return new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
    }

    // Builds the first page of a global advanced search: offset 0, 10 results, including works of
    // employees under this one.
    private String buildAdvancedSearchUrl() {
        Uri.Builder uriBuilder = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon();
        // Server id of the local work. If none is known, string concatenation puts "null" into the
        // path.
        Long serverWorkId = WorkSpecRepository.getInstance(getApplicationContext()).getRemoteId(currentWorkId);
        // appendEncodedPath does not encode, so the employee id and work id go into the path
        // verbatim.
        uriBuilder.appendEncodedPath("service/work/advance/search/" + preferences.getString("employeeId") + "/" + serverWorkId);
        AppUtils.appendCommonParameters(getApplicationContext(), uriBuilder, true);
        uriBuilder.appendQueryParameter("offset", "0");
        uriBuilder.appendQueryParameter("pageSize", "10");
        uriBuilder.appendQueryParameter("getUnderEmpsWorks", "1");
        uriBuilder.appendQueryParameter("isGlobalSearch", "true");
        return uriBuilder.build().toString();
    }

    // Shows a non-cancelable spinner whose body is replaced by the progress_bar layout. The
    // layout's text view is kept in titleView. If anything throws, the error is swallowed and
    // progressDialog may be left unset.
    private void showProgressDialog() {
        try {
            progressDialog = ProgressDialog.show(appContext, "", "",
                    true);
            LayoutInflater inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.progress_bar, null,
                    false);
            titleView = customView.findViewById(R.id.progressText);
            // ProgressDialog.show has already displayed the dialog, and this swaps its content for
            // the custom layout.
            progressDialog.setContentView(customView);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    // Searches only top-level currentFields, not section rows. Fields with a null spec id are
    // skipped, and the first match wins.
    final FormField findFieldById(long formFieldId) {
        for (FormField field : currentFields) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId() == formFieldId) {
                return field;
            }
        }
        return null;
    }

    // Any earlier dialog is dismissed first, so only one message is visible. The new one has no
    // buttons and cannot be cancelled, so only code can close it.
    private void showMessageDialog(String message) {
        try {
            dismissDialog();
            alertDialog = new AlertDialog.Builder(appContext).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    // Looks up a field by identifier, searching top-level fields and section records. A null
    // groupIdx is replaced by the first record key of the first section that has records. That
    // index is then reused for every later section.
    private FormField findFieldInGroup(String fieldName, Integer groupIdx) {

        for (FormField currField : currentFields) {

            if (currField instanceof SectionField) {
                SectionField sectionField = (SectionField) currField;
                LinkedHashMap<Integer, List<SectionField>> groupedFields = sectionField.getInstances();
                if (groupIdx == null && groupedFields.size() > 0) {
                    groupIdx = (Integer) groupedFields.keySet().toArray()[0];
                }
                List<SectionField> groupFields = null;

                if (groupIdx != null) {
                    groupFields = groupedFields.get(groupIdx);
                }

                if (groupFields != null) {
                    for (SectionField groupField : groupFields) {
                        if (TextUtils.equals(fieldName, groupField.getIdentifier())) {
                            return groupField;
                        }
                    }
                }
            } else {
                if (TextUtils.equals(fieldName, currField.getIdentifier())) {
                    return currField;
                }
            }
        }
        return null;
    }

    // Top-level fields are matched by name, ignoring case. The section lookup uses recordId and
    // recordIndex instead of a group index.
    private FormField findField(String fieldName, Long recordId, int recordIndex) {
        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;
                if (sectionField != null) {
                    // the first section decides the result, even when nothing is found in it
                    return findSectionChildByName(fieldName, recordId, recordIndex);
                }

            } else {
                if (formItem.getIdentifier() != null && formItem.getIdentifier().equalsIgnoreCase(fieldName))
                    return formItem;
            }
        }
        return null;
    }

    // Gives full width, wrapped height and the margins defined in dimension resources.
    private LinearLayout.LayoutParams createFieldLayoutParams() {
        LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        fieldLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        fieldLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        fieldLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return fieldLayoutParams;
    }

    // Pushes the stored value into the view first when isDraft is set, then always reads the view
    // back, so the view's content decides the field value. Each field type maps the displayed text
    // to the stored form in its own way.
    final void readFieldValue(FormField formItem, boolean isDraft) {
        View item = formItem.getView();
        if (item instanceof EditText) {
            try {
                EditText editText = (EditText) item;
                if (isDraft && formItem.getValue() != null) {
                    editText.setText(formItem.getValue());
                }
                // Type 16 text is normalized below. If that text is not a number, the
                // NumberFormatException is caught and the raw text set here is kept.
                formItem.setValue(AppUtils.getText(editText));
                if (formItem.getType() == 16 && !TextUtils.isEmpty(formItem.getValue())) {
                    formItem.setValue(formItem.getValue());
                    Double value = Double.parseDouble(formItem.getValue());
                    if (value != null) {
                        // Locale.US keeps '.' as the decimal separator whatever the device locale.
                        // With "##.00", "5" becomes "5.00", "1234.5" becomes "1234.50" and "0.5"
                        // becomes ".50", since the pattern needs no integer digit.
                        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                        decimalFormat.applyPattern("##.00");
                        formItem.setValue(decimalFormat.format(value));
                    } else {
                        formItem.setValue(null);
                    }
                }
            } catch (NumberFormatException exception) {

            }

        } else if (item instanceof Spinner) {
            Spinner spinner = (Spinner) item;
            if (isDraft && formItem.getValue() != null) {
                try {
                    // Only "Yes" and "No" are restored into a spinner from a draft. Any other
                    // stored value is cleared before the selection is read.
                    if (!"Yes".equals(formItem.getValue()) && !"No".equals(formItem.getValue())) {
                        formItem.setValue(null);
                    } else {
                        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(formItem.getValue());
                        spinner.setSelection(position);
                    }
                } catch (Exception e) {

                }
            }
            // A spinner with no selection gives the string "null" here, which none of the branches
            // below treat as a match.
            String selectedValue = String.valueOf(spinner.getSelectedItem());


            // Type 4 keeps "true" or "false" rather than the label shown. Anything other than
            // "Yes" or "No" becomes null.
            if (formItem.getType() == 4) {
                if ("Yes".equals(selectedValue)) {
                    formItem.setValue("true");
                } else if ("No".equals(selectedValue)) {
                    formItem.setValue("false");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 5) {
                Long selectedItemId = null;
                // Choice ids come from dropdownStore for fields inside a section and from
                // choiceMapper for all other fields. Both return null for an unknown label.
                if (formItem instanceof SectionField) {
                    selectedItemId = dropdownStore.getOptionId(formItem.getListId(), selectedValue);
                } else {
                    selectedItemId = choiceMapper.getOptionId(formItem.getListId(), selectedValue);
                }
                if (selectedItemId != null) {
                    formItem.setValue(selectedItemId + "");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 24) {
                Integer selectedItemId = enumLookup
                        .getTypeId(selectedValue);

                if (selectedItemId != null) {
                    formItem.setValue(selectedItemId + "");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 20) {
                // "Pick a country" is the placeholder entry and maps to null. Any other entry is
                // stored as its display text, not as an id.
                if (!selectedValue.equalsIgnoreCase("Pick a country")) {
                    formItem.setValue(selectedValue);
                } else {
                    formItem.setValue(null);
                }
            }
        } else if (formItem.getType() == 6) {
            if (item instanceof Button) {

                // The stored draft value is a list of ids, turned into names for the button text.
                // Example: "3, 7" has its spaces removed and becomes the names of choices 3 and 7
                // joined with ",".
                if (isDraft) {
                    String fieldValueStr = "";
                    // stored value is a comma-separated list of ids
                    if (!TextUtils.isEmpty(formItem.getValue()) && !TextUtils.isEmpty(formItem.getValue())) {
                        String fieldValue = formItem.getValue();
                        if (!TextUtils.isEmpty(fieldValue)) {
                            fieldValue = fieldValue.replace(" ", "");
                            if (!TextUtils.isEmpty(fieldValue)) {
                                String[] splitValueArray = fieldValue.split(",");
                                if (splitValueArray != null) {
                                    for (int index = 0; index < splitValueArray.length; index++) {
                                        splitValueArray[index] = splitValueArray[index].trim();
                                        if (formItem instanceof SectionField) {
                                            // Each entry must parse as a long. Non-numeric text
                                            // makes Long.parseLong throw out of this method.
                                            splitValueArray[index] = dropdownStore
                                                    .getOptionValue(Long.parseLong(splitValueArray[index]));
                                        } else {
                                            splitValueArray[index] = choiceMapper
                                                    .getOptionValue(Long.parseLong(splitValueArray[index]));
                                        }
                                    }
                                    String joinedString = TextUtils.join(",", splitValueArray);
                                    fieldValueStr = joinedString;
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(formItem.getValue())) {
                        ((Button) item).setText(fieldValueStr);
                    }
                }

                // The button text is then turned back into ids. Names with no matching choice are
                // dropped without notice, so "A,B" with only A known stores just A's id. Empty
                // text stores null.
                String checkedItemsString = ((Button) item).getText().toString();
                if (!TextUtils.isEmpty(checkedItemsString)) {
                    String[] splitValueArray = checkedItemsString.split(",");
                    ArrayList<String> checkedIds = new ArrayList<String>();
                    for (int index = 0; index < splitValueArray.length; index++) {
                        splitValueArray[index] = splitValueArray[index].trim();
                        if (formItem instanceof SectionField) {
                            Long checkedId = dropdownStore.getOptionId(formItem.getListId(), splitValueArray[index]);
                            if (checkedId != null) {
                                checkedIds.add(checkedId + "");
                            }
                        } else {
                            Long checkedId = choiceMapper.getOptionId(formItem.getListId(), splitValueArray[index]);
                            if (checkedId != null) {
                                checkedIds.add(checkedId + "");
                            }
                        }

                    }
                    String joinedString = TextUtils.join(",", checkedIds);
                    checkedItemsString = joinedString;
                } else {
                    checkedItemsString = null;
                }
                if (checkedItemsString != null)
                    formItem.setValue(checkedItemsString);
                else
                    formItem.setValue(null);
            }
        } else if (formItem.getType() == 18) {
            if (formItem.getView() != null) {
                try {
                    // The location text sits in a child view of the field's view, not in the view
                    // itself. Any failure while reading it is swallowed and leaves the value
                    // unchanged.
                    EditText editText = formItem.getView().findViewById(R.id.pick_location_edittext);
                    if (isDraft && formItem.getValue() != null) {
                        editText.setText(formItem.getValue());
                    }
                    String value = AppUtils.getText(editText);
                    if (editText != null)
                        formItem.setValue(value);
                } catch (Exception exception) {

                }
            }
        }
    }

    // Rebuilds fieldTotals from scratch on every call and ends with resetState(). Hidden or
    // disabled fields and empty values leave no entry. firstRun is passed as isDraft, so stored
    // values overwrite the views only on the first run.
    final void refreshFieldValues(boolean firstRun) {
        fieldTotals.clear();
        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;

                for (int recordNumber : sectionField.getInstances().keySet()) {
                    List<SectionField> recordItems = sectionField.getInstances()
                            .get(recordNumber);
                    for (SectionField recordItem : recordItems) {
                        readFieldValue(recordItem, firstRun);

                        if ((recordItem.getType() == 2
                                || recordItem.getType() == 16)
                                && !recordItem.isHidden()) {
                            // Fields inside a section are keyed by identifier plus record number.
                            // Identifier "qty" in record 2 becomes "qty[2]".
                            String currField = recordItem.getIdentifier() + "["
                                    + recordNumber + "]";
                            if (!TextUtils.isEmpty(recordItem.getValue()) && recordItem.isEnabled()) {
                                fieldTotals.put(
                                        currField,
                                        parseNumber(recordItem
                                                .getValue()));
                            } else {
                                fieldTotals.remove(currField);
                            }

                        }

                        // For an entity field (type 14), the primary attribute's value is stored
                        // under the field key. Every attribute of the entity type is also stored,
                        // under "identifier_attributeName[record]".
                        if (recordItem.getType() == 14 && !recordItem.isHidden()) {
                            if (recordItem.isEnabled() && recordItem.getValue() != null) {
                                CustomEntity ct = customEntityDao
                                        .getCustomEntity(Long.parseLong(recordItem
                                                .getValue()));
                                Attribute entTypeAttr = attributeDao
                                        .getPrimaryAttribute(ct.getSpecId());

                                if (entTypeAttr != null) {
                                    String currField = recordItem.getIdentifier() + "["
                                            + recordNumber + "]";
                                    AttributeValue customerValue = ContractStore.getInstance(
                                            getApplicationContext()).getAttributeValue(
                                            ct.getLocalId(),
                                            entTypeAttr.getId());
                                    // An attribute that is missing or has empty text removes its
                                    // key instead of storing a value.
                                    if (!recordItem.isEnabled()
                                            || (customerValue != null && TextUtils
                                            .isEmpty(customerValue.getValue()))
                                            || customerValue == null) {
                                        fieldTotals.remove(currField);
                                    } else {
                                        fieldTotals.put(
                                                currField,
                                                parseNumber(customerValue
                                                        .getValue()));
                                    }
                                }

                                List<Attribute> entTypeAttrList = attributeDao
                                        .getAttributes(ct.getSpecId());

                                if (entTypeAttrList != null) {

                                    for (Attribute typeAttr : entTypeAttrList) {
                                        String currField = recordItem.getIdentifier() + "_"
                                                + typeAttr.getName() + "["
                                                + recordNumber + "]";
                                        AttributeValue customerValue = ContractStore.getInstance(
                                                getApplicationContext()).getAttributeValue(
                                                ct.getLocalId(),
                                                typeAttr.getId());

                                        if (!recordItem.isEnabled()
                                                || (customerValue != null && TextUtils
                                                .isEmpty(customerValue.getValue()))
                                                || customerValue == null) {
                                            fieldTotals.remove(currField);
                                        } else {
                                            fieldTotals.put(
                                                    currField,
                                                    parseNumber(customerValue
                                                            .getValue()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                readFieldValue(formItem, firstRun);
                // A null hidden flag on a top-level field counts as visible.
                Boolean isHiddenObject = formItem.isHidden();

                boolean isHidden = true;

                if (isHiddenObject == null) {
                    isHidden = false;
                } else {
                    isHidden = isHiddenObject;
                }

                if ((formItem.getType() == 2
                        || formItem.getType() == 16)
                        && !isHidden) {
                    if (!TextUtils.isEmpty(formItem.getValue()) && formItem.isEnabled()) {
                        fieldTotals.put(formItem.getIdentifier(),
                                parseNumber(formItem.getValue()));
                    } else {
                        fieldTotals.remove(formItem.getIdentifier());
                    }

                }

                if (formItem.getType() == 14 && !isHidden) {
                    if (formItem.isEnabled() && formItem.getValue() != null) {
                        CustomEntity ct = customEntityDao
                                .getCustomEntity(Long.parseLong(formItem.getValue()));
                        Attribute entTypeAttr = attributeDao.getPrimaryAttribute(ct
                                .getSpecId());

                        if (entTypeAttr != null) {
                            AttributeValue customerValue = ContractStore.getInstance(
                                    getApplicationContext()).getAttributeValue(
                                    ct.getLocalId(), entTypeAttr.getId());

                            if (!formItem.isEnabled()
                                    || (customerValue != null && TextUtils
                                    .isEmpty(customerValue.getValue()))
                                    || customerValue == null) {
                                fieldTotals.remove(formItem.getIdentifier());
                            } else {
                                fieldTotals.put(formItem.getIdentifier(),
                                        parseNumber(customerValue.getValue()));
                            }
                        }

                        List<Attribute> entTypeAttrList = attributeDao
                                .getAttributes(ct.getSpecId());

                        if (entTypeAttrList != null) {

                            for (Attribute typeAttr : entTypeAttrList) {
                                // Top-level entity attributes use "identifier_attributeName" with
                                // no record suffix. Example: "cust_Balance".
                                String currField = formItem.getIdentifier() + "_"
                                        + typeAttr.getName();
                                AttributeValue customerValue = ContractStore.getInstance(
                                        getApplicationContext()).getAttributeValue(
                                        ct.getLocalId(),
                                        typeAttr.getId());

                                if (!formItem.isEnabled()
                                        || (customerValue != null && TextUtils
                                        .isEmpty(customerValue.getValue()))
                                        || customerValue == null) {
                                    fieldTotals.remove(currField);
                                } else {
                                    fieldTotals.put(currField,
                                            parseNumber(customerValue.getValue()));
                                }
                            }
                        }
                    }
                }
            }
        }
        resetState();
    }

    private void refreshVisibility() {

        FormRecord2 record = workRepository
                .getForm(localFormId);

        // A null canEdit counts as not editable and takes the second branch.
        if (record != null && record.getEditable() != null && record.getEditable()) {
            showDeleteOptionsDialog();
        } else {
            removeMissingFiles();
        }
    }

    // Validates and colors every top-level field and every field of every section record. Colors
    // are removed only when saveTiming is AfterSaveButtonClick.
    final void validateAllFields() {

        boolean shouldRemoveColor = saveTiming == SaveTiming.AfterSaveButtonClick;

        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;
                for (int recordIndex : sectionField.getInstances().keySet()) {
                    List<SectionField> recordFields = sectionField
                            .getInstances().get(
                                    recordIndex);
                    for (SectionField recordField : recordFields) {
                        EffortApplication.ValidationResult formItemValidity = EffortApplication.ValidationResult.Invalid;
                        formItemValidity = validateField(recordField, false, shouldRemoveColor);
                        applyValidationColor(formItemValidity,
                                recordField);
                    }
                }
            } else {
                EffortApplication.ValidationResult formItemValidity = EffortApplication.ValidationResult.Invalid;
                formItemValidity = validateField(formItem, false, shouldRemoveColor);
                applyValidationColor(formItemValidity, formItem);
            }
        }
    }

    private void openWorkflowDetails() {

        Intent intent = new Intent(AdvancedWorkSearchActivity.this,
                WorkFlowDetailsActivity.class);

        // With no approval record for this form, nothing is launched.
        ApprovalRecord2 approvalRecord2 = workflowStatusStore.getApproval(localFormId);
        if (approvalRecord2 == null)
            return;

        workRepository.getFormSpecId(localFormId);
        formRepository.getWorkflowName(workRepository.getFormSpecId(localFormId));
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("workflowName", formRepository.getWorkflowName(workRepository.getFormSpecId(localFormId)));
        intent.putExtra("formIdentifier", "");
        // Stage number 2 with stage name "Review" gives "2(Review)".
        intent.putExtra("stageName", approvalRecord2.getStageNumber() + "(" + approvalRecord2.getStageName() + ")");
        startActivity(intent);
    }

    // Checks only types 2, 16 (number), 3 (date), 8 (email), 11 (time) and 19 (date-time). Every
    // other type is always accepted.
    private boolean isValidInput(FormField formItem, String inputValue) {
        switch (formItem.getType()) {
            case 2:
                return AppUtils.checkNumber(inputValue, formItem.getRequired()) != EffortApplication.ValidationResult.Invalid;
            case 3:
                try {
                    // Only android.net.ParseException is caught here. Any other exception from
                    // parsing passes to the caller.
                    AppUtils.getDateFormat(this).format(AppUtils.parseDate(inputValue));
                } catch (ParseException e1) {
                    return false;
                }
                break;
            case 8:
                return AppUtils.checkEmail(inputValue, formItem.getRequired()) != EffortApplication.ValidationResult.Invalid;
            case 11:
                try {
                    // Time input is read by fixed positions: characters 0–1 are the hour and 3–4
                    // the minute. "09:30" gives hour 9 and minute 30. Input shorter than five
                    // characters throws StringIndexOutOfBoundsException, which is not caught.
                    int hour = Integer.parseInt(inputValue.substring(0, 2));
                    int minute = Integer.parseInt(inputValue.substring(3, 5));

                    AppUtils.getTimeFormat(this).format(AppUtils.toTimeOfDay(hour, minute));
                } catch (ParseException e1) {
                    return false;
                }
                break;
            case 16:
                return AppUtils.checkNumber(inputValue, formItem.getRequired()) != EffortApplication.ValidationResult.Invalid;
            case 19:
                try {
                    AppUtils.getDateTimeFormat(this).format(DateUtils2.parseDateTime(inputValue));
                } catch (ParseException e) {
                    return false;
                }
                break;
        }

        return true;
    }

    // Recomputes all field values and totals on each text change. firstRun is false, so stored
    // values do not overwrite what the user is typing.
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            // Skipped while a camera capture is pending.
            if (!cameraCaptureRequested) {
                refreshFieldValues(false);
            }

        }
    }

    // True when the value is at or below at least one milestone. With milestones ["10", "50"], 30
    // gives true (30 <= 50) and 60 gives false. A null or empty list, or a null value, gives
    // false. Every milestone checked must parse as a long, or NumberFormatException is thrown.
    public static boolean isWithinAnyLimit(List<String> milestonesList, Long value) {
        if (milestonesList != null && milestonesList.size() > 0 && value != null) {
            int noOfMilestoneItems = milestonesList.size();
            for (int i = 0; i < noOfMilestoneItems; i++) {
                if (value <= Long.parseLong(milestonesList.get(i))) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    // Makes a read-only field value tappable by type. Customer, entity, employee and form
    // references become underlined blue links. Email, phone and web values get auto-links. An
    // empty reference id leaves the field untouched.
    public static void bindClickableField(final Context context, FormField formField, TextView messageLabel,
                                          TextView messageTextView) {
        switch (formField.getType()) {
            case 7:
                if (!TextUtils.isEmpty(formField.getValue())) {
                    final long customerId = Long.parseLong(formField
                            .getValue());
                    // The customer link is added only if the current user may view that customer.
                    // Otherwise the text is set to black and no listener is added.
                    if (AppUtils.canViewCustomer(PreferenceStore.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), customerId)) {
                        // link blue
                        messageTextView.setTextColor(0xFF0000EE);
                        int flags = messageTextView.getPaintFlags();
                        // OR-ing in the underline flag keeps any paint flags already set.
                        flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                        messageTextView.setPaintFlags(flags);
                        View.OnClickListener customerViewClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.logEvent("actionClick", "viewCustomer", "From advanced form search",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context,
                                        CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);

                            }
                        };

                        messageTextView.setOnClickListener(customerViewClickListener);
                        // The label and the value both open the customer, so either can be tapped.
                        messageLabel.setOnClickListener(customerViewClickListener);
                        // Leaves the switch so the black color below is not applied to a linked
                        // customer.
                        break;
                    }
                    messageTextView.setTextColor(Color.BLACK);
                }
                break;
            case 8:
                messageTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;
            case 9:
                messageTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;
            case 10:
                messageTextView.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            case 14:
                if (!TextUtils.isEmpty(formField.getValue())) {
                    final long entityId = Long.parseLong(formField
                            .getValue());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener employeeViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context,
                                    EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);

                        }
                    };

                    messageTextView.setOnClickListener(employeeViewClickListener);
                    messageLabel.setOnClickListener(employeeViewClickListener);
                }
                break;
            case 15:
                if (!TextUtils.isEmpty(formField.getValue())) {
                    final long empId = Long.parseLong(formField
                            .getValue());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener employeeViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewEmployee", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context,
                                    EmployeeActivity.class);
                            intent.putExtra("_id", empId);
                            context.startActivity(intent);

                        }
                    };

                    messageTextView.setOnClickListener(employeeViewClickListener);
                    messageLabel.setOnClickListener(employeeViewClickListener);
                }
                break;
            case 17: {
                // Type 17 reads the entity id from the value view's tag, not from the reference
                // id. The tag must be set, because toString() is called on it. Only the value view
                // gets the listener, not the label.
                if (!TextUtils.isEmpty(messageTextView.getTag().toString())) {
                    final long id = Long
                            .parseLong(messageTextView.getTag().toString());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    messageTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "entityView", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", id);
                            context.startActivity(intent);

                        }
                    });
                }
            }
            break;
            // Type 25 opens this same activity for the referenced form.
            case 25:
                if (!TextUtils.isEmpty(formField.getValue())) {
                    final long formId = Long.parseLong(formField
                            .getValue());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener formViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logEvent("actionClick", "viewform", "From advanced form search",
                                    getClass().getSimpleName());
                            // The form spec id is looked up when the link is tapped, not when it
                            // is bound.
                            FormRepository formSpecRepository = FormRepository
                                    .getInstance(context);

                            long formSpecId = formSpecRepository
                                    .getFormSpecId(formId);

                            Intent intent = new Intent(context,
                                    AdvancedWorkSearchActivity.class);
                            intent.putExtra("_id", formId);
                            intent.putExtra("form_spec_id", formSpecId);
                            context.startActivity(intent);
                        }
                    };
                    messageTextView.setOnClickListener(formViewClickListener);
                    messageLabel.setOnClickListener(formViewClickListener);
                }
                break;
        }
    }

    private void buildSearchCriteria() {
        // Both refreshes run first so that currentFields holds what the user has entered before it
        // is read.
        refreshForm(true, false, RefreshSource.FromNormal, false);
        refreshFieldValues(false);
        filteredWorkItems = new ArrayList<FieldValue2>();
        FieldValue2 filteredWork = null;
        String textValue = "";

        for (FormField formField : currentFields) {
            // A field is included only if it is searchable and has either a value or a foreign
            // key. A field with both empty is skipped.
            if (formField.isSearchable()
                    && (!(TextUtils.isEmpty(formField.getValue()) && TextUtils.isEmpty(formField.getValue())))) {
                filteredWork = new FieldValue2();
                int fieldType = formField.getType();
                filteredWork.setFieldSpecId(formField.getFieldSpecId());
                filteredWork.setFormSpecId(formField.getFormSpecId());
                filteredWork.setFormId(this.localFormId);
                filteredWork.setForeignKey(formField.getValue());
                filteredWork.setValue(formField.getValue());
                filteredWork.setIdentifier(formField.getIdentifier());
                filteredWork.setType(formField.getType());

                String formFieldLabel = formField.getLabel();
                if (!TextUtils.isEmpty(formField.getValue()) && (fieldType == 7 || fieldType == 14 || fieldType == 15)) {
                    if (fieldType == 7) {
                        CustomerRepository datalinkHelper = CustomerRepository.getInstance(context);
                        Long serverId = datalinkHelper.getRemoteId(Long.parseLong(formField.getValue()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = datalinkHelper.getCustomerName(Long.parseLong(formField.getValue()));
                        // Each summary part has the form "Label: value; ", so two fields give, for
                        // example, "Name: A; City: B; ".
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    } else if (fieldType == 14) {
                        CustomEntityDao choiceHelper = CustomEntityDao.getInstance(context);
                        Long serverId = choiceHelper.getRemoteId(Long.parseLong(formField.getValue()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = choiceHelper.getCustomEntityName(Long.parseLong(formField.getValue()));
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    } else if (fieldType == 15) {
                        EmployeeRepository accountHelper = EmployeeRepository.getInstance(context);
                        Long serverId = accountHelper.getServerId(Long.parseLong(formField.getValue()));
                        if (serverId != null) {
                            filteredWork.setValue("" + serverId);
                        }
                        String fieldValue = accountHelper.getEmployeeName(Long.parseLong(formField.getValue()));
                        textValue += formFieldLabel + ": " + fieldValue + "; ";
                    }
                } else if ((fieldType == 24)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = enumLookup.getTypeName(Integer.parseInt(formField.getValue()));
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                } else if ((fieldType == 5)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = choiceMapper.getOptionValue(Long
                            .parseLong(formField.getValue()));
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                    // The item id is found by the display name plus the field identifier, not by
                    // the stored id.
                    filteredWork.setItemId(choiceMapper.getOptionId(
                            formField.getIdentifier(), fieldValue));
                } else if ((fieldType == 4)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    String fieldValue = "No";
                    if (Boolean
                            .parseBoolean(formField.getValue())) {
                        fieldValue = "Yes";
                    }
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                } else if ((fieldType == 19)
                        && (!TextUtils.isEmpty(formField.getValue()))) {
                    Date fDateValue = DateUtils2.parseDateTime(formField.getValue());
                    String fieldValue = AppUtils.getDateTimeFormat(
                            getApplicationContext())
                            .format(fDateValue);
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                    // Search value is the stored value without its last ':' segment
                    String[] ids = formField.getValue()
                            .split(":");
                    String textValue1 = "";
                    if (ids != null) {
                        for (int j = 0; j < ids.length; j++) {
                            if (j != ids.length - 1) {
                                textValue1 += TextUtils
                                        .isEmpty(textValue1) ? ""
                                        : ":";
                                textValue1 += ids[j];
                            }
                        }
                    }
                    // Drops the final ':' segment and keeps the rest joined by ':', so "a:b:c"
                    // becomes "a:b". A value with no ':' becomes the empty string.
                    filteredWork.setValue(textValue1);
                } else {
                    String fieldValue = formField.getValue();
                    textValue += formFieldLabel + ": " + fieldValue + "; ";
                }
                filteredWorkItems.add(filteredWork);
            }
        }

        // Pseudo-entries are told apart by the literal foreign keys "actionable" and
        // "inCompleteWorks". They are added only when their values are non-empty, and always after
        // the field entries.
        if (!TextUtils.isEmpty(this.actionableValue)) {
            filteredWork = new FieldValue2();
            filteredWork.setForeignKey("actionable");
            filteredWork.setValue(this.actionableValue);
            filteredWorkItems.add(filteredWork);
        }
        if (!TextUtils.isEmpty(this.incompleteValue)) {
            filteredWork = new FieldValue2();
            filteredWork.setForeignKey("inCompleteWorks");
            filteredWork.setValue(this.incompleteValue);
            filteredWorkItems.add(filteredWork);
        }
        // This check runs after the list is built, so filteredWorkItems stays filled even when
        // this early return is taken.
        if (!this.fieldHelper.hasSearchableFields(this.formSpecId)) {
            Toast.makeText(getApplicationContext(), "No searchable fields available", Toast.LENGTH_LONG).show();
            return;
        }

        // filteredWorkItems was assigned just above, so it is never null here. The actionable and
        // incomplete entries count toward the size, so when only those are set, no prompt is
        // shown.
        if ((this.filteredWorkItems != null) && (this.filteredWorkItems.size() <= 0)) {
            Toast.makeText(getApplicationContext(), "Please enter search criteria", Toast.LENGTH_LONG).show();
        }
    }

    private void captureImage(int requestCode) {
        String[] permissions = EffortProvider.REQUIRED_PERMISSIONS;

        // After requesting permissions (request code 12), this returns without launching the
        // camera, so the capture has to be started again once the permissions are granted.
        if (!AppUtils.hasPermissions(permissions, appContext) && !AppUtils.isPermissionCheckSkipped()) {
            ActivityCompat.requestPermissions(this, permissions, 12);
            return;
        }
        if (!AppUtils.isStorageAvailable(this, true)) {
            return;
        }
        // The path is kept in mediaPath so the capture result can be matched to the file. The
        // timestamp keeps names distinct between captures.
        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/img-"
                + AppUtils.getCurrentTimestamp() + ".jpg";

        File imageFile = new File(mediaPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri outputFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(this,
                    "in.dorsanex.effortplus.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            outputFileUri = Uri.fromFile(imageFile);
        }

        File mediaStorageDir = new File(imageFile.getParent());

        // The folder must exist before the camera is asked to write into it. The result of mkdirs
        // is not checked.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, requestCode);
    }

    private void captureSignature(int requestCode) {
        if (!AppUtils.isStorageAvailable(this, true)) {
            return;
        }

        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/sign-"
                + AppUtils.getCurrentTimestamp() + ".png";
        File imageFile = new File(mediaPath);
        File mediaStorageDir = new File(imageFile.getParent());

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        Intent intent = new Intent(this, SignatureCaptureActivity.class);

        Uri outputFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(this,
                    "in.dorsanex.effortplus.fileprovider", imageFile);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            outputFileUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, requestCode);
    }

    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // mediaPath and its folder are prepared before the chooser opens. The picked image itself
        // comes back through the result intent.
        mediaPath = Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/img-"
                + AppUtils.getCurrentTimestamp() + ".jpg";
        File imageFile = new File(mediaPath);
        File mediaStorageDir = new File(imageFile.getParent());

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        startActivityForResult(Intent.createChooser(intent, "Pick image from"), requestCode);
    }

    private void pickSignatureImage(int requestCode) {
        // This leaves mediaPath unchanged, so it still holds the path from the previous capture or
        // pick.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), requestCode);
    }

    // Only section fields whose sectionSpecId equals sectionFormFieldId are visited. In every
    // instance of that section, the foreign key of the field with changedFieldId is cleared.
    // Top-level fields are never touched.
    final void clearDependentValues(long changedFieldId, long sectionFormFieldId) {

        for (FormField formField : this.currentFields) {
            FormField formField2;
            if (formField instanceof SectionField) {
                SectionField sectionField = (SectionField) formField;

                // longValue() requires a non-null sectionSpecId.
                if (sectionField.getSectionSpecId().longValue() == sectionFormFieldId) {
                    if ((sectionField.getInstances() != null)
                            && (sectionField.getInstances().keySet() != null)
                            && (sectionField.getInstances().keySet().size() > 0)) {
                        for (int sectionInstanceId : sectionField
                                .getInstances().keySet()) {
                            List<SectionField> formFieldList = (List) sectionField
                                    .getInstances().get(sectionInstanceId);
                            if ((formFieldList != null)
                                    && (formFieldList.size() > 0)) {
                                for (int j = 0; j < formFieldList
                                        .size(); j++) {
                                    formField2 = formFieldList.get(j);
                                    if (formField2.getFieldSpecId().longValue() == changedFieldId) {
                                        formField2.setValue(null);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    // Attachment fields (types 12 and 13) whose local file no longer exists are removed, but only
    // when they have no media id (null or -1). Attachments that have a media id are kept. The
    // activity always finishes afterwards.
    private void removeMissingFiles() {
        for (FormField formField : this.originalFields) {
            FormField formField2;
            if (formField instanceof SectionField) {
                SectionField sectionField = (SectionField) formField;
                // Unlike clearDependentValues, the section map and its lists are not null-checked
                // here.
                for (int sectionInstanceId : sectionField
                        .getInstances().keySet()) {
                    for (Iterator iterator1 = ((List) sectionField
                            .getInstances()
                            .get(sectionInstanceId)).iterator(); iterator1
                         .hasNext(); ) {
                        formField2 = (SectionField) iterator1.next();
                        if ((formField2.getType() == 12) || (formField2.getType() == 13)) {
                            FieldValue attachmentField = (FieldValue) formField2
                                    .getAttachment();
                            if ((attachmentField != null) && (
                                    (!TextUtils.isEmpty(attachmentField
                                            .getLocalPath()))
                                            && (!new File(attachmentField
                                            .getLocalPath()).exists())
                            )) {
                                if ((attachmentField.getMediaId() == null)
                                        || (attachmentField
                                        .getMediaId()
                                        .longValue() == -1L)) {
                                    // Section attachments are deleted per instance through
                                    // attachmentSyncer, and top-level ones through formFilesDb.
                                    this.attachmentSyncer.deleteAttachment(
                                            formField2.getFieldSpecId(),
                                            formField2.getFormId(),
                                            sectionInstanceId, false);
                                }
                            }
                        }
                    }
                }
            } else if ((formField.getType() == 12)
                    || (formField.getType() == 13)) {
                FieldValue attachmentField = formField
                        .getAttachment();
                if ((attachmentField != null) && (
                        (!TextUtils.isEmpty(attachmentField
                                .getLocalPath()))
                                && (!new File(attachmentField
                                .getLocalPath()).exists())
                )) {
                    if ((attachmentField.getMediaId() == null)
                            || (attachmentField
                            .getMediaId()
                            .longValue() == -1L)) {
                        this.formFilesDb
                                .deleteAttachment(
                                        formField.getFieldSpecId(),
                                        formField.getFormId(),
                                        false);
                    }
                }
            }
        }
        finish();
    }

    private void dismissDialog() {
        // Exceptions from dismiss are swallowed. In that case, alertDialog keeps its reference
        // because it is cleared only after a successful dismiss.
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {
        }
    }

    // Each call counts toward fieldCount, and calls with spinnerType 1 also count toward
    // countryFieldCount. Positions are 0 for the prompt, 1 for Yes and 2 for No.
    void setupYesNoSpinner(FormField formField, int spinnerType, String value) {
        this.fieldCount++;
        if (spinnerType == 1) {
            this.countryFieldCount++;
        }
        Spinner spinner = (Spinner) formField.getView();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                this.yesNoPromptOptions);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (TextUtils.isEmpty(formField.getValue())) {
            spinner.setSelection(0);
        } else {
            // Only "true", ignoring case, selects Yes. Any other non-empty value selects No.
            spinner.setSelection(Boolean.parseBoolean(formField.getValue()) ? 1
                    : 2);
        }
        // The spinner is disabled when editable is 0, readOnly is 1, or spinnerType is 2.
        if ((formField.getEditable() != null
                && (formField.getEditable() == 0))
                || (spinnerType == 2)
                || ((formField.getLocked() != null
                && formField.getLocked() == 1))) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    // With no prompt entry, an empty value selects position 0 (Yes), the same position as "true".
    void setupYesNoOnlySpinner(FormField formField, int spinnerType, String value) {
        this.fieldCount++;
        if (spinnerType == 1) {
            this.countryFieldCount++;
        }
        Spinner spinner = (Spinner) formField.getView();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                this.yesNoOptions);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        if (TextUtils.isEmpty(formField.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(Boolean.parseBoolean(formField.getValue()) ? 0
                    : 1);
        }
        if ((formField.getEditable() != null
                && (formField.getEditable() == 0))
                || (spinnerType == 2)
                || ((formField.getLocked() != null
                && formField.getLocked() == 1))) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    public void runPendingSyncs() {
        // This runs only for a saved form (localFormId not 0) in edit mode.
        if ((this.localFormId != 0L) && this.editMode) {
            List<Attachment> set;
            set = fieldValidator.getAttachments(formSpecId);
            if ((set != null) && (set.size() > 0)) {
                for (Attachment file : set) {
                    // Only a null mediaId is skipped, so attachments with a media id of -1 still
                    // start a task. One task is started per attachment.
                    if ((file.getMediaId() != null)) {
                        FormDataFetchTask task = new FormDataFetchTask(file, -1, true);
                        task.execute();
                    }
                }
            }
        }
    }

    void bindEditorAction(final EditText editText, final FormField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The focused view is recorded before selectField runs. Returning true consumes
                // the editor action, so the keyboard's default handling for it does not run.
                focusedView2 = editText;
                selectField(v, field);
                return true;
            }
        });
    }

    void bindSpinnerSelection(Spinner spinner, FormField formField) {
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, formField, spinner));
    }

    void populateFieldValue(FormField field, int prefillType) {
        AutoSelectRule prefillRule = null;
        // The loop does not break, so when several rules match, the last one wins. fieldMappings
        // starts as null and must be assigned before this is called. The identifier comes from
        // fieldHelper when prefillType is 1 and from sectionFieldRepository otherwise.
        for (AutoSelectRule rule : this.fieldMappings) {
            String fieldId = (prefillType == 1) ? fieldHelper
                    .getIdentifier(field.getFieldSpecId()) : sectionFieldRepository.getIdentifier(field
                    .getFieldSpecId());
            // The match ignores case. A null identifier from the lookup throws here.
            if (fieldId.equalsIgnoreCase(rule.getFieldIdentifier())) {
                prefillRule = rule;
            }
        }
        if (prefillRule != null) {
            if (field.getType() == 7) {
                Long serverId = (Long) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId());
                if (serverId != null) {
                    field.setValue(serverId.toString());
                }
            } else if (field.getType() == 1) {
                // Source ids above LAST_FIXED_FIELD_ID are form fields, and their spec type
                // decides the conversion. Lower ids are fixed fields handled below. stageJob is
                // null-checked only on this path.
                if ((prefillRule.getSourceFieldId() > AppUtils.LAST_FIXED_FIELD_ID)
                        && (stageJob != null)
                        && (stageJob.getCustomFields() != null)) {
                    FieldSpec selectedField = fieldHelper
                            .getFieldSpec((long) prefillRule
                                    .getSourceFieldId().intValue());
                    if (selectedField.getType() == 14) {
                        String choiceId = (String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId());
                        if (choiceId != null) {
                            field.setValue(customEntityDao.getCustomEntityName(Long.parseLong(choiceId)));
                        }
                    } else if (selectedField.getType() == 4) {
                        String selectedValue = (String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId());
                        // Only the exact strings "true" and "false" map to "Yes" and "No".
                        // Anything else clears the value.
                        if ("true".equals(selectedValue)) {
                            field.setValue("Yes");
                        } else if ("false".equals(selectedValue)) {
                            field.setValue("No");
                        } else {
                            field.setValue(null);
                        }
                    } else {
                        field.setValue((String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()));
                    }
                } else if ((prefillRule.getSourceFieldId() == AppUtils.FIELD_START_TIME)
                        || (prefillRule.getSourceFieldId() == AppUtils.FIELD_END_TIME)) {
                    field.setValue(DateUtils2.formatDateTime((Date) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId())));
                } else if (prefillRule.getSourceFieldId() == AppUtils.FIELD_CUSTOMER) {
                    Long customerId = (Long) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId());
                    if (customerId != null) {
                        field.setValue(customerLookup.getCustomerName(customerId));
                    }
                } else {
                    field.setValue((String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()));
                }
            } else if (field.getType() == 9) {
                field.setValue((String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()));
            } else if (field.getType() == 3) {
                // The source date is truncated to the start of its day before it is formatted.
                field.setValue(AppUtils.formatDate(AppUtils.getStartOfDay((Date) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()))));
            } else if (field.getType() == 11) {
                // Calendar.setTime needs a non-null Date. Only the hour and minute are kept, so
                // 14:37:59 is stored as 14:37.
                Date timeValue = (Date) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId());
                Calendar calTime = Calendar.getInstance();
                calTime.setTime(timeValue);
                int hourValue = calTime.get(Calendar.HOUR_OF_DAY);
                int minuteValue = calTime.get(Calendar.MINUTE);
                field.setValue(shortTimeFormat.format(AppUtils.toTimeOfDay(
                        hourValue, minuteValue)));
            } else if (field.getType() == 14) {
                field.setValue((String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()));
            } else if (field.getType() == 4) {
                field.setValue((String) AppUtils.getFieldValue(context, stageJob, prefillRule.getSourceFieldId()));
            }
        }
    }

    /**
     * Nothing is carried between two runs of refreshFieldValues that needs clearing here; its twin
     * in AdvancedFormSearchActivity (clearState) is empty too.
     */
    private void resetState() {
    }

    /** After an entity pick (one id, or several joined by ", "), the field shows the picked names. */
    void refreshFieldDisplay(FormField field) {
        field.setDisplayValue(getDisplayValue(field));
    }

    /** What the next refreshForm() says caused it; a pick on an entity or location field sets it. */
    void setChangeSource(RefreshSource source) {
        changeSource = source;
    }

    /** Reloads the form (reusing its views) for the last change source set. */
    void refreshForm() {
        loadFormAsync(changeSource);
    }

    public String getDisplayValue(FormField field) {
        // Any RuntimeException, for example from a malformed id or a short time string, is caught
        // and turned into "" rather than the raw value.
        try {
            if ((field.getType() == 7)
                    && (!TextUtils.isEmpty(field.getValue()))) {
                return customerLookup.getCustomerName(Long.parseLong(field
                        .getValue()));
            } else if ((field.getType() == 25)
                    && (!TextUtils.isEmpty(field.getValue()))) {
                return workRepository
                        .getFormName(Long.parseLong(field.getValue()));
            } else if ((field.getType() == 15)
                    && (!TextUtils.isEmpty(field.getValue()))) {
                return employeeRepository
                        .getEmployeeName(Long.parseLong(field.getValue()));
            } else if ((field.getType() == 14)
                    && (!TextUtils.isEmpty(field.getValue()))) {
                return customEntityDao.getCustomEntityName(Long.parseLong(field.getValue()));
            } else if ((field.getType() == 25)
                    && (!TextUtils.isEmpty(field.getValue()))) {
                return workRepository.getFormName(Long.parseLong(field.getValue()));
            } else if (field.getType() == 17) {
                // Comma-separated ids are trimmed and resolved one by one. For example, "3, 7"
                // gives the two names joined by ", ".
                String foreignKeys = field.getValue();
                if (!TextUtils.isEmpty(foreignKeys)) {
                    String[] fids = foreignKeys.split(",");
                    List<String> metadataValues = new ArrayList<>();
                    for (int i = 0; i < fids.length; i++) {
                        fids[i] = fids[i].trim();
                        metadataValues
                                .add(customEntityDao.getCustomEntityName(Long.parseLong(fids[i])));
                    }
                    return TextUtils
                            .join(", ", metadataValues);
                } else {
                    return null;
                }
            } else if (field.getType() == 28) {
                return field.getValue();
            } else if ((field.getType() == 12)
                    || (field.getType() == 13)) {
                // For attachment types, the foreign key takes precedence over the value.
                if (!TextUtils.isEmpty(field.getValue())) {
                    return field.getValue();
                } else {
                    return field.getValue();
                }
            } else {
                if (!TextUtils.isEmpty(field.getValue())) {
                    if (field.getType() == 3) {
                        return AppUtils.getDateFormat(this)
                                .format(AppUtils.parseDate(field
                                        .getValue()));
                    } else if (field.getType() == 4) {
                        return Boolean
                                .parseBoolean(field.getValue()) ? "Yes"
                                : "No";
                    } else if (field.getType() == 5) {
                        // Section fields resolve choices through dropdownStore, and top-level
                        // fields through choiceMapper.
                        if (field instanceof SectionField) {
                            return dropdownStore
                                    .getOptionValue(Long.parseLong(field
                                            .getValue()));
                        } else {
                            return choiceMapper.getOptionValue(Long
                                    .parseLong(field.getValue()));
                        }
                    } else if (field.getType() == 6) {
                        if (field instanceof SectionField) {
                            String ids = field.getValue();
                            if (!TextUtils
                                    .isEmpty(ids)) {
                                String[] fids = ids
                                        .split(",");
                                List<String> metadataValues = new ArrayList<>();
                                for (int i = 0; i < fids.length; i++) {
                                    fids[i] = fids[i].trim();
                                    metadataValues
                                            .add(dropdownStore
                                                    .getOptionValue(Long
                                                            .parseLong(fids[i])));
                                }
                                return TextUtils
                                        .join(", ",
                                                metadataValues);
                            } else {
                                return null;
                            }
                        } else {
                            String id = field.getValue();
                            if (!TextUtils.isEmpty(id)) {
                                String[] fids = id.split(",");
                                List<String> listItems = new ArrayList<>();
                                for (int i = 0; i < fids.length; i++) {
                                    fids[i] = fids[i].trim();
                                    listItems
                                            .add(choiceMapper.getOptionValue(Long
                                                    .valueOf(Long
                                                            .parseLong(fids[i]))));
                                }
                                return TextUtils.join(", ",
                                        listItems);
                            } else {
                                return null;
                            }
                        }
                    } else if (field.getType() == 11) {
                        // Stored time is "HH:mm"
                        String value = field.getValue();
                        // This expects at least five characters with the hour at 0-1 and the
                        // minute at 3-4, so "09:05" gives hour 9 and minute 5.
                        int hour = Integer.parseInt(value.substring(0, 2));
                        int minute = Integer.parseInt(value.substring(3, 5));
                        return AppUtils.getTimeFormat(this)
                                .format(AppUtils.toTimeOfDay(hour, minute));
                    } else if (field.getType() == 24) {
                        return enumLookup.getTypeName(Integer.parseInt(field.getValue()));
                    }
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        // This is reached for types with no branch above and for empty values, and returns the raw
        // value, which may be null.
        return field.getValue();
    }

    // Finds the first rule in workFormMappingSpecs whose getFieldName() equals the field's getIdentifier(), ignoring case.
    // workFormMappingSpecs must be set before this runs. A mapped FieldValue2 is preferred, and an
    // EntityValue from fieldSpecStore is the fallback. When workLocalFormId is 0, nothing is applied.
    void applyLookupValue(FormField formField, int sectionValue) {
        DependencyRule fieldLookup = null;
        // check if field belongs to a lookup or not.
        for (DependencyRule fieldLookup1 : workFormMappingSpecs) {
            // Fields with a null getIdentifier() never match a rule.
            if (formField.getIdentifier() != null && formField.getIdentifier().equalsIgnoreCase(fieldLookup1.getFieldName())) {
                fieldLookup = fieldLookup1;
                break;
            }
        }
        if (fieldLookup != null) { // field belongs to a lookup
            // find the corresponding lookup value in current case
            Long workLookupValue = workRepository.getFormSpecId(workLocalFormId);
            Long formMappedFieldSpecId = fieldHelper.findFormFieldId(fieldLookup.getSourceId(), workLookupValue);
            if (formMappedFieldSpecId != null) {
                if (workLocalFormId != 0 && formMappedFieldSpecId != null) {
                    FieldValue2 fieldValue2 = actionHelper.getFieldValue(workLocalFormId, formMappedFieldSpecId);
                    if (fieldValue2 != null) {
                        copyValueFrom(formField, fieldValue2, null);
                    }
                }
            } else {
                Long lookupId = fieldSpecStore.findEntityFieldId(fieldLookup.getSourceId(), workLookupValue);
                if (workLocalFormId != 0 && lookupId != null) {
                    EntityValue entityField = formSectionValuesDb.getEntityValue(workLocalFormId, lookupId);
                    if (entityField != null) {
                        copyValueFrom(formField, null, entityField);
                    }
                }
            }
        }
    }

    // A sectionValue of -1 updates every field named fieldName in every instance of every section.
    // Any other value calls findSectionChildByName for that instance once per SectionField in
    // currentFields.
    public void setFieldValue(String fieldName, String fieldValue, long id, int sectionValue) {
        try {
            FormField field;
            for (FormField formField : currentFields) {
                if (formField instanceof SectionField) {
                    SectionField formSection = (SectionField) formField;
                    if (sectionValue == -1) {
                        if (formSection.getInstances() != null && formSection.getInstances().keySet() != null && formSection.getInstances().keySet().size() > 0) {
                            for (Integer sectionNumber : formSection.getInstances().keySet()) {
                                List<SectionField> sectionFields = formSection.getInstances().get(sectionNumber);
                                if (sectionFields != null && sectionFields.size() > 0) {
                                    for (int i = 0; i < sectionFields.size(); i++) {
                                        field = sectionFields.get(i);
                                        if (field.getIdentifier().equalsIgnoreCase(fieldName)) {
                                            assignValue(field, fieldValue);

                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        field = findSectionChildByName(fieldName, id, sectionValue);
                        assignValue(field, fieldValue);
                    }
                } else if (formField.getIdentifier().equalsIgnoreCase(fieldName)) {
                    assignValue(formField, fieldValue);
                }
            }
        } catch (RuntimeException re) {
            // ignored
        }
    }

    // On a tab change, hides the soft keyboard if a view inside the form layout has focus.
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View focusedView = findViewById(R.id.formLinearLayout).findFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    // Creates one FormField per FieldSpec, then one SectionField per ColumnConfig. Each section
    // goes before the first entry whose getDisplayOrder() is greater than its own.
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField> buildItems(List<FieldSpec> fields) {
        // One entry per spec and per section, so 5 specs and 2 sections give a capacity of 7.
        ArrayList<FormField> returnFields = new ArrayList<>(fields.size() + formItems.size());
        FormField field;
        for (FieldSpec fs : fields) {
            field = new FormField();
            field.setId(fs.getId());
            field.setFieldSpecId(fs.getFieldSpecId());
            field.setFormId(localFormId);
            field.setType(fs.getType());
            field.setSubType(fs.getSubType());
            field.setMinLength(fs.getMinLength());
            field.setMaxLength(fs.getMaxLength());
            field.setIdentifier(fs.getIdentifier());
            field.setListId(fs.getListId());
            field.setHint(fs.getHint());
            field.setMultiSelect(fs.getMultiSelect());
            field.setPattern(fs.getPattern());
            field.setSectionId(fs.getSectionId());
            field.setLabel(fs.getLabel());
            field.setEditable(fs.getEditable());
            field.setWritable(fs.getWritable());
            field.setDecimalPlaces(fs.getDecimalPlaces());
            field.setMaxValue(fs.getMaxValue());
            field.setMinValue(fs.getMinValue());
            field.setSearchable(fs.getSearchable());
            field.setTextColor(getResources().getColor(R.color.black));
            field.setUniqueId(fs.getUniqueId());
            field.setVisible(fs.getVisible());
            field.setUnique(fs.getUnique());

            // multiValued is TRUE only when both multiSelect and listFilter are true. If multiSelect
            // is true but listFilter is not, it is left as it was; otherwise it is FALSE.
            if (fs.getMultiSelect() != null && fs.getMultiSelect()) {
                if (fs.getListFilter() != null && fs.getListFilter()) {
                    field.setMultiValued(Boolean.TRUE);
                }
            } else {
                field.setMultiValued(Boolean.FALSE);
            }

            this.applyFieldValues(field, this.workItems);
            // This runs after applyFieldValues, so a stored value for this form replaces whatever
            // the value, display value and value label held before.
            FieldValue2 fieldValue = actionHelper.getFieldValue(this.localFormId, fs.getFieldSpecId());
            if (fieldValue != null) {
                field.setValue(fieldValue.getValue());
                field.setDisplayValue(fieldValue.getDisplayValue());
                field.setValueLabel(fieldValue.getValueLabel());
            }

            // When allowFocusPick is false, the pick dependents, conditions and values are never
            // set. The conditions are set only when the field has pick dependents.
            if (this.allowFocusPick) {
                Set<String> focusFieldNames = conditionEvaluator.getPickFields(field, 1);
                field.setPickDependents(focusFieldNames);

                if (field.hasPickDependents()) {
                    Set<String> cond = conditionEvaluator.getPickConditions(field, 1);
                    field.setPickConditions(cond);
                }

                // assign pick on focus call values
                String pickOnFocusValues = conditionEvaluator.getPickTargets(this.formSpecId, field.getFieldSpecId());

                field.setPickValues(pickOnFocusValues);
            }

            // When allowFocusDate is false, the date dependents and expression are never set.
            if (this.allowFocusDate) {
                Set<String> focusFieldNames = this.fieldRuleStore.getDateFields(field, 1);
                field.setDateDependents(focusFieldNames);
                String expression = this.fieldRuleStore.getDateTargets(this.formSpecId, field.getFieldSpecId());
                field.setExpression(expression);
            }

            field.setExpanded(true);
            field.setInitialized(true);

            returnFields.add(field);
        }

        for (ColumnConfig column : formItems) {
            SectionField sectionField = new SectionField();
            sectionField.setSectionSpecId(column.getSpecId());
            sectionField.setMinEntries(column.getMinInstances());
            sectionField.setMaxEntries(column.getMaxInstances());
            sectionField.setDisplayOrder(column.getPosition());
            sectionField.setUniqueId(column.getUniqueId());

            sectionField.setSectionId(column.getPageId());
            sectionField.setCollapsed(false);
            sectionField.setLabel(column.getLabel());

            // The list returned by getFieldIndexes() is appended to, so it must be mutable.
            List<Integer> sectionValues = this.formSectionValuesDb.getFieldIndexes(this.localFormId, column.getSpecId());

            // Adds instance numbers until the list holds getMinEntries() entries. Stored [0, 1] with getMinEntries() = 4
            // gives [0, 1, 2, 3]. Each appended value equals its position, so stored [5] with getMinEntries()
            // = 3 gives [5, 1, 2].
            for (int i = sectionValues.size(); i < ((SectionField) sectionField).getMinEntries(); i++) {
                sectionValues.add(i);
            }

            ((SectionField) sectionField).setInstances(new LinkedHashMap<Integer, List<SectionField>>());
            ((SectionField) sectionField).setInstanceIds(new LinkedHashMap<Integer, Integer>());

            for (Integer sectionValue : sectionValues) {
                this.loadAnswers((SectionField) sectionField, sectionValue);
            }

            /* SHIFTING SECTION FIELD */
            int k = -1;
            // The comparison is strict, so on equal getDisplayOrder() the section goes after the existing entry.
            // Sections added earlier take part in the scan. Fields with getDisplayOrder() 1, 2, 5 and a section
            // with getDisplayOrder() 3 put the section at index 2.
            for (int j = 0; j < returnFields.size(); j++) {
                if (returnFields.get(j).getDisplayOrder() > (sectionField).getDisplayOrder()) {
                    k = j;
                    break;
                }
            }

            if (k == -1) {
                returnFields.add(sectionField);
            } else {
                returnFields.add(k, sectionField);
            }
        }

        return returnFields;
    }

    // Sets getValue() on each returned criteria whose getFieldIdentifier() is non-empty, using the display value of the
    // matching field. If no field matches, getValue() is set to null. Criteria with an empty getFieldIdentifier() keep
    // their getValue(). Returns null when findCriteria() returns null.
    protected List<FilterCriteria> loadFormValues(FormField fieldSpec, int sectionValue, Integer sectionNumber) {
        // Runs before the field values are read below.
        this.refreshFieldValues(false);

        List<FilterCriteria> returnValues = FormFilterDao.getInstance(getApplicationContext()).findCriteria(this.formSpecId, fieldSpec.getId(),
                sectionValue);
        // load returning values
        if (returnValues != null) {
            String value;

            for (FilterCriteria criteria : returnValues) {
                if (!TextUtils.isEmpty(criteria.getFieldIdentifier())) {
                    FormField field = this.findFieldInGroup(criteria.getFieldIdentifier(), sectionNumber);
                    int fieldType;

                    if (field != null) {
                        fieldType = field.getType();

                        // Types 3, 4 and 11 use getDisplayValue() directly. Types 7, 15 and 14 resolve the id
                        // held in getValue() through a lookup.
                        if (fieldType == 3 || fieldType == 4) {
                            value = field.getDisplayValue();
                        } else if (fieldType == 7) {
                            value = null;
                            if (!TextUtils.isEmpty(field.getValue()))
                                value = "" + customerLookup.getCustomerName(Long.parseLong(field.getValue()));
                        } else if (fieldType == 11) {
                            value = field.getDisplayValue();
                        } else if (fieldType == 15) {
                            value = null;
                            if (!TextUtils.isEmpty(field.getValue()))
                                value = "" + employeeRepository.getEmployeeName(Long.parseLong(field.getValue()));
                        } else if (fieldType == 14) {
                            Attribute attribute = AttributeDao.getInstance(getApplicationContext()).getAttribute(criteria.getAttributeId());
                            FieldSpec mappedField = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpec(criteria.getTargetFieldId());
                            FieldSpec mappedAlertField = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpec(criteria.getTargetFieldId());
                            // The && checks short-circuit, so attribute is read only when getValue() is
                            // non-empty, and it must then be non-null. The attachment lookup is
                            // used only when the attribute and at least one mapped spec are type
                            // 14.
                            if (!TextUtils.isEmpty(field.getValue()) && attribute.getType() == 14 && ((mappedField != null
                                    && mappedField.getType() == 14) || (mappedAlertField != null && mappedAlertField.getType() == 14))) {
                                value = "" + customEntityDao.getCustomEntityName(Long.parseLong(field.getValue()));
                            } else {
                                value = this.getDisplayValue(field);
                            }
                        } else {
                            value = this.getDisplayValue(field);
                        }
                    } else {
                        value = null;
                    }
                    criteria.setValue(value);
                }
            }
        }

        return returnValues;
    }

    // Input views get the field colour from getTextColor(). Buttons get the primary colour. A spinner with no
    // selected view is left unchanged.
    void applyTextColor(FormField field) {
        View valueView = field.getView();
        int color;

        if (valueView != null) {
            if (valueView instanceof EditText) {
                color = field.getTextColor();
                ((EditText) valueView).setTextColor(color);
            } else if (valueView instanceof Button) {
                color = this.getPrimaryColor();
                ((Button) valueView).setTextColor(color);
            } else if (valueView instanceof Spinner) {
                Spinner spinner = (Spinner) valueView;
                if (spinner.getSelectedView() != null) {
                    color = field.getTextColor();
                    ((TextView) spinner.getSelectedView()).setTextColor(color);
                }
            } else if (valueView instanceof LinearLayout) {
                if (field.getType() == 12) {
                    // Types 12 and 13 share a layout of four buttons under getLayout(). All four must
                    // exist there, or setTextColor throws.
                    Button viewButton = field.getLayout().findViewById(R.id.view_button);
                    Button deleteButton = field.getLayout().findViewById(R.id.delete_button);
                    Button captureButton = field.getLayout().findViewById(R.id.capture_button);
                    Button pickButton = field.getLayout().findViewById(R.id.pick_button);

                    color = this.getPrimaryColor();
                    viewButton.setTextColor(color);
                    deleteButton.setTextColor(color);
                    captureButton.setTextColor(color);
                    pickButton.setTextColor(color);
                } else if (field.getType() == 13) {
                    Button viewButton = field.getLayout().findViewById(R.id.view_button);
                    Button deleteButton = field.getLayout().findViewById(R.id.delete_button);
                    Button captureButton = field.getLayout().findViewById(R.id.capture_button);
                    Button pickButton = field.getLayout().findViewById(R.id.pick_button);

                    color = this.getPrimaryColor();
                    viewButton.setTextColor(color);
                    deleteButton.setTextColor(color);
                    captureButton.setTextColor(color);
                    pickButton.setTextColor(color);
                } else if (field.getType() == 18) {
                    // Type 18 colours its text box like an input and its search button like a
                    // button.
                    EditText pickPlaceEditText = field.getLayout().findViewById(R.id.pick_location_edittext);
                    Button searchButton = field.getLayout().findViewById(R.id.pick_location_button);

                    color = field.getTextColor();
                    pickPlaceEditText.setTextColor(color);

                    color = this.getPrimaryColor();
                    searchButton.setTextColor(color);
                } else if (field.getType() == 17) {
                    // For type 17, getSecondaryView() is cast to Button. It must be a Button whenever it is
                    // non-null.
                    View layout = field.getSecondaryView();
                    if (layout != null) {
                        Button pickButton = (Button) layout;
                        color = this.getPrimaryColor();
                        pickButton.setTextColor(color);
                    }
                }
            }
        }
    }

    // parses the expression and returns the set built by the visitor
    Set<String> parseVariables(String expressionStringBuilder) {
        Set<String> data;

        ANTLRInputStream input = new ANTLRInputStream(expressionStringBuilder);

        ExpressionLexer lexer = new ExpressionLexer(input);

        CommonTokenStream tokens = new CommonTokenStream(lexer);

        ExpressionParser parser = new ExpressionParser(tokens);

        ExpressionParser.ParseContext tree = parser.parse();
        FieldNameVisitor visitor = new FieldNameVisitor();
        // The visitor must return a Set<String> for this tree. Any other result throws
        // ClassCastException here.
        data = (Set<String>) visitor.visit(tree);

        return data;
    }

    // Returns the next active field in display order, or null if there is none. It steps into a
    // section's first instance and on to the next instance, and skips inactive fields by calling
    // itself again.
    FormField findNextItem(FormField currentField) {
        FormField nextField = null;

        // A plain field is found by its getFieldSpecId() id. If the current field's getFieldSpecId() is null nothing
        // matches, so the result is null.
        if (currentField instanceof SectionField == false) {
            for (int i = 0; i < this.currentFields.size(); i++) {
                FormField field = this.currentFields.get(i);

                if (field.getFieldSpecId() != null && field.getFieldSpecId().equals(currentField.getFieldSpecId())) {
                    if ((i + 1) < this.currentFields.size()) {
                        if (this.currentFields.get(i + 1) instanceof SectionField == false) { // normal field
                            if (this.isFieldActive(this.currentFields.get(i + 1))) {
                                nextField = this.currentFields.get(i + 1);
                            } else {
                                nextField = this.findNextItem(this.currentFields.get(i + 1));
                            }
                        } else { // section field
                            SectionField field1 = (SectionField) this.currentFields.get(i + 1);
                            // Entering a section goes to the first field of its first key in getInstances().
                            // That is the insertion order set up by buildItems and loadAnswers.
                            if (field1.getInstances().size() > 0) {
                                Iterator<Integer> iterator = field1.getInstances().keySet().iterator();

                                if (iterator.hasNext()) {
                                    int number = iterator.next();
                                    // Each instance list reached here must be non-empty, because
                                    // get(0) throws on an empty list.
                                    if (this.isFieldActive(field1.getInstances().get(number).get(0))) {
                                        nextField = field1.getInstances().get(number).get(0);
                                    } else {
                                        nextField = this.findNextItem(field1.getInstances().get(number).get(0));
                                    }
                                }
                            } else {
                                nextField = this.findNextItem(this.currentFields.get(i + 1));
                            }
                        }
                    }
                    break;
                }
            }
        } else if (currentField instanceof SectionField) { // current field is section field
            // A SectionField with a getFieldSpecId() is a field inside one instance. getSectionSpecId() matches it to its
            // owning section and getInstanceIndex() names its instance.
            if (currentField.getFieldSpecId() != null) { // field inside a section
                int sectionIndex = 0;

                // find the section that holds the current field
                SectionField field = (SectionField) currentField;
                SectionField field1 = null;
                // The owning section must be in currentFields. Otherwise field1 stays null and the
                // lookup below throws.
                for (int i = 0; i < this.currentFields.size(); i++) {
                    if (this.currentFields.get(i) instanceof SectionField) {
                        SectionField field2 = (SectionField) this.currentFields.get(i);

                        if (field2.getSectionSpecId() != null && field2.getSectionSpecId().equals(field.getSectionSpecId())) {
                            field1 = field2;

                            sectionIndex = i;

                            break;
                        }
                    }
                }

                // field1 is the required section field

                List<SectionField> fields = field1.getInstances().get(field.getInstanceIndex());

                if (fields != null && fields.size() > 0) {
                    for (int i = 0; i < fields.size(); i++) {
                        FormField field3 = fields.get(i);

                        if (field3.getFieldSpecId() != null && field3.getFieldSpecId().equals(currentField.getFieldSpecId())) {
                            if ((i + 1) < fields.size()) {
                                if (fields.get(i + 1) instanceof SectionField) {
                                    if (this.isFieldActive(fields.get(i + 1))) {
                                        nextField = fields.get(i + 1);
                                    } else {
                                        nextField = this.findNextItem(fields.get(i + 1));
                                    }
                                }
                            } else { // there is no following field in current set
                                // Finds the key after getInstanceIndex() in iteration order (k) and the largest
                                // key (max). With keys 0, 2, 5 and getInstanceIndex() = 2, k = 5 and max = 5.
                                // With getInstanceIndex() = 5, k stays -1 and the walk leaves the section.
                                int k = -1;
                                int max = 0;
                                boolean isFound = false;

                                for (Integer number : field1.getInstances().keySet()) {
                                    if (isFound == true) {
                                        isFound = false;
                                        k = number;
                                    }

                                    if (AppUtils.areEqual(field.getInstanceIndex(), number)) {
                                        isFound = true;
                                    }

                                    if (number > max) {
                                        max = number;
                                    }
                                }

                                // Leaving the section depends on getInstanceIndex() being the largest key, not
                                // the last one in order.
                                if (field.getInstanceIndex() < max) {
                                    // jump to the next set
                                    List<SectionField> nextFields = field1.getInstances().get(k);
                                    if (nextFields != null && nextFields.size() > 0) {
                                        if (this.isFieldActive(nextFields.get(0))) {
                                            nextField = nextFields.get(0);
                                        } else {
                                            nextField = this.findNextItem(nextFields.get(0));
                                        }
                                    }
                                } else { // jump to the item after the section
                                    // When the section is the last entry in currentFields,
                                    // nextField stays null.
                                    if ((sectionIndex + 1) < this.currentFields.size()) {
                                        if (this.currentFields.get(sectionIndex + 1) instanceof SectionField == false) {
                                            if (this.isFieldActive(this.currentFields.get(sectionIndex + 1))) {
                                                nextField = this.currentFields.get(sectionIndex + 1);
                                            } else {
                                                nextField = this.findNextItem(this.currentFields.get(sectionIndex + 1));
                                            }
                                        } else {
                                            SectionField field2 = (SectionField) this.currentFields.get(sectionIndex + 1);

                                            if (field2.getInstances().size() > 0) {
                                                Iterator<Integer> iterator = field2.getInstances().keySet().iterator();

                                                if (iterator.hasNext()) {
                                                    int number = iterator.next();
                                                    if (this.isFieldActive(field2.getInstances().get(number).get(0))) {
                                                        nextField = field2.getInstances().get(number).get(0);
                                                    } else {
                                                        nextField = this.findNextItem(field2.getInstances().get(number).get(0));
                                                    }
                                                }
                                            } else {
                                                nextField = this.findNextItem(this.currentFields.get(sectionIndex + 1));
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
            } else { // section field without an id
                // A section with no getFieldSpecId() is matched by equals(). The entry after it is returned as
                // it stands, even when that entry is itself a section.
                for (int i = 0; i < this.currentFields.size(); i++) {
                    if (this.currentFields.get(i).equals(currentField)) {
                        if ((i + 1) < this.currentFields.size()) {
                            if (this.isFieldActive(this.currentFields.get(i + 1))) {
                                nextField = this.currentFields.get(i + 1);
                            } else {
                                try {
                                    nextField = this.findNextItem(this.currentFields.get(i + 1));
                                } finally {

                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        return nextField;
    }

    // Rebuilds or rebinds the form. In edit mode each applicable field gets an input control;
    // otherwise only fields with a value are shown, read-only. reuseViews rebinds the layouts
    // already stored on each field, and clearExisting empties the container first. The flag below
    // stays true only while this method runs and is reset at its end.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void refreshForm(final boolean reuseViews, final boolean clearExisting, RefreshSource source, boolean refreshValues) {
        cameraCaptureRequested = true;
        fieldCount = 0;
        countryFieldCount = 0;
        if (autoSearch) {
            System.currentTimeMillis();
        }
        if (editMode) {
            if (clearExisting) {
                for (FormField field : currentFields) {
                    if (field instanceof SectionField) {
                        SectionField sectionField = (SectionField) field;
                        for (int key : sectionField.getInstances().keySet()) {
                            for (SectionField childField : sectionField.getInstances().get(key)) {
                                if (childField.needsResolve()) {
                                    resolveDependencies(childField);
                                }
                            }
                        }
                    } else {
                        if (field.needsResolve()) {
                            resolveDependencies(field);
                        }
                    }
                }

            }
            refreshFieldValues(refreshValues);
            cancelButton.setVisibility(View.GONE);
        }
        LinearLayout formLinearLayout = findViewById(R.id.formLinearLayout);
        if (clearExisting) {
            formLinearLayout.removeAllViews();
        }
        for (FormField field : currentFields) {
            System.currentTimeMillis();
            // A dependency state of 0 forces the label to be visible, even if the field is then
            // skipped.
            if (field.getEditable() != null && field.getEditable() == 0) {
                field.setEditable(true);
            }

            // Fields hidden this way, and non-applicable ones below, are skipped but marked
            // control-visible. A null applicability counts as not applicable.
            if (field.getVisible() != null && field.getVisible() == 0) {
                field.setVisible(true);
                continue;
            }
            if (field.isApplicable() == null || !field.isApplicable()) {
                field.setVisible(true);
                continue;
            } else {
                // entries of current tab
                if (tabLayout.getVisibility() == View.VISIBLE && tabLayout.getTabCount() > 0) {
                    FormSection currentTab = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
                    if (!AppUtils.areEqual(field.getTabKey(), currentTab.getKey())) {
                        continue;
                    }
                }
            }
            String currentValue = null;
            if (!(field instanceof SectionField)) {
                currentValue = getDisplayValue(field);
            }

            if (editMode) {
                if (field instanceof SectionField) {
                } else {
                    List<FieldRule> fieldRules = null;
                    if (field.hasRules()) {
                        fieldRules = field.getRules();
                    }
                    LinearLayout fieldLinearLayout;
                    if (reuseViews) {
                        fieldLinearLayout = (LinearLayout) field.getLayout();
                    } else {
                        fieldLinearLayout = new LinearLayout(this);
                        fieldLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    field.setLayout(fieldLinearLayout);
                    // when reusing views, only fields that may have changed are refreshed
                    if (reuseViews) {
                        // When reusing views, only these fields are rebound: read-only ones, ones
                        // with rules, locked type 14, type 7, and types 12, 13 and 17 when they
                        // are currentField. For example, an editable text field without rules is
                        // skipped, so what the user typed is not overwritten.
                        if ((field.getReadOnly() == null ? true : !field.getReadOnly()) && !field.hasRules()
                                && (field.getType() != 14 || !field.isLocked())
                                && (field.getType() != 12 && field.getType() != 13 && field.getType() != 17
                                || currentField == null || !currentField.equals(field))
                                && field.getType() != 7) {
                            continue;
                        }
                    }
                    int action = 0;
                    if (field.hasRules() && fieldRules != null && !fieldRules.isEmpty()) {
                        // The starting value depends only on the first rule's type: false for OR,
                        // true for AND. In a mixed list [type 0 false, type 1 true], false||false
                        // gives false, then false&&true gives false.
                        boolean allRulesPassed = false;
                        if (fieldRules.get(0).getJoinType() == 0) {
                            allRulesPassed = false;
                        } else {
                            allRulesPassed = true;
                        }
                        // rule type 0 combines with OR, any other type with AND
                        for (FieldRule fieldRule : fieldRules) {
                            // A rule whose source field cannot be found is ignored. If every
                            // source in an AND list is missing, the result stays true and the
                            // action is applied.
                            FormField ruleFilterField = findFieldInGroup(fieldRule.getFieldKey(), null);
                            if (ruleFilterField != null) {
                                boolean ruleSatisfied = false;
                                // A rule is skipped only when it is active and its source field is
                                // not enabled for the form.
                                if (!fieldRule.isActive() || ruleFilterField.isEnabledForForm()) {
                                    ruleSatisfied = AppUtils.isRuleSatisfied(ruleFilterField, fieldRule);
                                } else {
                                    continue;
                                }
                                if (fieldRule.getJoinType() == 0) {
                                    allRulesPassed = allRulesPassed || ruleSatisfied;
                                } else {
                                    allRulesPassed = allRulesPassed && ruleSatisfied;
                                }
                            }
                        }
                        if (allRulesPassed) {
                            // The action always comes from the first rule, whichever rule decided
                            // the result.
                            action = fieldRules.get(0).getAction();
                        }
                        // Action 1 hides the field and clears its selection and attachment
                        // details. currentValue becomes "" so the binder below shows it empty.
                        if (action == 1) {
                            field.setValue(null);
                            field.setDisplayValue(null);
                            FieldValue fieldValue = field.getAttachment();
                            if (fieldValue != null) {
                                fieldValue.setFileName(null);
                                fieldValue.setRemoteId(null);
                                fieldValue.setChecksum(null);
                                fieldValue.setThumbnailPath(null);
                            }
                            field.setDisplayValue(null);
                            field.setValue(null);
                            currentValue = "";
                            fieldLinearLayout.setVisibility(View.GONE);
                            field.setVisible(false);
                        } else {
                            fieldLinearLayout.setVisibility(View.VISIBLE);
                            field.setVisible(true);
                        }
                        // Action 2 hides only the label. Every other action, including 0, shows it
                        // again.
                        if (action == 2) {
                            field.setEditable(false);
                        } else {
                            field.setEditable(true);
                        }
                    } else {
                        field.setVisible(true);
                        field.setEditable(true);
                        fieldLinearLayout.setVisibility(View.VISIBLE);
                    }
                    if (!reuseViews) {
                        if (field.getType() != 10 && field.getType() != 9 && field.getType() != 1 && field.getType() != 28 && field.getType() != 2 && field.getType() != 16 && field.getType() != 8) {
                            addLabel(this, field, fieldLinearLayout, true);
                        }
                    }
                    // The control is created only when the layout is new. The value binding runs
                    // on every refresh, so reused controls pick up changed values.
                    switch (field.getType()) {
                        case 3:
                            if (!reuseViews) {
                                addDatePickerButton(field, fieldLinearLayout);
                            }
                            bindDateButton(field, action, currentValue);
                            break;
                        case 4:
                            if (!reuseViews) {
                                addSpinnerField3(field, fieldLinearLayout);
                            }
                            setupYesNoSpinner(field, action, currentValue);
                            break;
                        case 5:
                            if (!reuseViews) {
                                addSpinnerField(field, fieldLinearLayout);
                            }
                            bindCustomerTypeSpinner(field, action, currentValue, 1);
                            break;
                        case 6:
                            if (!reuseViews) {
                                addMultiSelectButton(field, fieldLinearLayout, 1);
                            }
                            bindMultiPickButton(field, action, currentValue);
                            break;

                        case 7:
                            if (!reuseViews) {
                                addPickerButton(field, fieldLinearLayout);
                            }
                            bindCustomerPicker(field, action, currentValue);
                            break;

                        case 11:
                            if (!reuseViews) {
                                addDatePickerButton2(field, fieldLinearLayout);
                            }
                            updateTimeField(field, action, currentValue);
                            break;

                        case 12:
                            if (!reuseViews) {
                                addImageControls(field, fieldLinearLayout);
                            }
                            bindMediaButtons(field, action);
                            break;

                        case 13:
                            if (!reuseViews) {
                                addImageControls2(field, fieldLinearLayout);
                            }
                            updateMediaField(field, action);
                            break;

                        case 14:
                            if (!reuseViews) {
                                addEntityPickerButton(field, fieldLinearLayout, 1, currentTabPosition);
                            }
                            bindPickListButton(field, action, currentValue, 1, currentTabPosition);
                            break;

                        case 15:
                            if (!reuseViews) {
                                addReassignmentButton(field, fieldLinearLayout);
                            }
                            setEmployeePickerValue(field, action, currentValue);
                            break;

                        case 17:
                            if (!reuseViews) {
                                addEntityPickerList(field, fieldLinearLayout);
                            }
                            renderMultiPickList(field, action, currentValue);
                            break;

                        case 18:
                            if (!reuseViews) {
                                addLocationPicker(field, fieldLinearLayout);
                            }
                            bindLocationField(field, action, currentValue);
                            break;

                        case 19:
                            if (!reuseViews) {
                                addDateTimeButtons(field, fieldLinearLayout);
                            }
                            bindDateTimeButtons(field, action, currentValue);
                            break;

                        case 20:
                            if (!reuseViews) {
                                addSpinnerField2(field, fieldLinearLayout);
                            }
                            updateSpinnerField(field, action, currentValue, 1);
                            break;

                        case 24:
                            if (!reuseViews) {
                                addDropdownField(field, fieldLinearLayout);
                            }
                            populateCountrySpinner(field, action, currentValue, 1);
                            break;

                        case 25:
                            if (!reuseViews) {
                                addPickerButton2(field, fieldLinearLayout);
                            }
                            bindFormPickButton(field, action, currentValue);
                            break;

                        default:
                            if (!reuseViews) {
                                addTextField(field, fieldLinearLayout);
                            }
                            setTextFieldValue(field, action, currentValue);
                            break;
                    }
                    if (!reuseViews) {
                        if (field.getType() != 25 && field.getType() != 17 && field.getType() != 12 && field.getType() != 13 && field.getType() != 6 && field.getType() != 18) {
                            AppUtils.decorateField(this, field, fieldLinearLayout);
                        }
                    }

                    // Reused layouts are already in formLinearLayout and are not added again.
                    if (!reuseViews) {
                        formLinearLayout.addView(fieldLinearLayout);
                    }
                }
            } else {
                if (field instanceof SectionField) {

                } else {
                    FieldValue mediaValue = null;
                    // In read-only mode, an empty text value hides the field. Media types (12, 13)
                    // are shown only when the stored value has a local path or a remote id other
                    // than -1.
                    if (field.getType() != 12 && field.getType() != 13) {
                        if (TextUtils.isEmpty(currentValue)) {
                            continue;
                        }
                    } else {
                        mediaValue = formFilesDb.getAttachment(field.getFormId(), field.getFieldSpecId());
                        if (mediaValue != null && (!TextUtils.isEmpty(mediaValue.getLocalPath()) || (mediaValue.getRemoteId() != null && mediaValue.getRemoteId() != -1))) {

                        } else {
                            continue;
                        }
                    }

                    TextView labelTextView = addLabel(this, field, formLinearLayout, false);
                    if (field.getType() == 12 || field.getType() == 13) {

                        // The check above guarantees this is non-null.
                        final FieldValue fieldValue = mediaValue;
                        if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {

                            ImageView imageView = new ImageView(this);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setAdjustViewBounds(true);
                            imageView.setImageBitmap(AppUtils.loadBitmap(fieldValue.getLocalPath(), this));
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    AppUtils.logEvent("actionClick", "viewImage", "From advanced form search", getClass().getSimpleName());

                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    File file = new File(fieldValue.getLocalPath());
                                    Uri fileUri;

                                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                                        fileUri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this, "in.dorsanex.effortplus.fileprovider", file);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } else {
                                        fileUri = Uri.fromFile(file);
                                    }

                                    intent.setDataAndType(fileUri, fieldValue.getMimeType());
                                    startActivity(intent);
                                }
                            });
                            formLinearLayout.addView(imageView, buttonLayoutParams);
                        }
                        String text = fieldValue.getActionText(this);
                        // The media button appears only when the value has a remote id and its
                        // description is not "Tap to view".
                        if (!"Tap to view".equals(text) && fieldValue.getRemoteId() != null) {
                            Button button = new Button(this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                button.setAllCaps(true);
                            }
                            button.setText(text);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    AppUtils.logEvent("actionClick", "viewMedia", "From advanced form search", getClass().getSimpleName());

                                    // A click clears the remote id, toggles the opened flag (null
                                    // becomes true), saves the value and restarts sync.
                                    if (fieldValue.getRemoteId() != null) {
                                        fieldValue.setRemoteId(null);
                                        if (fieldValue.isOpened() == null) {
                                            fieldValue.setOpened(true);
                                        } else {
                                            fieldValue.setOpened(!(fieldValue.isOpened()));
                                        }
                                        formFilesDb.saveAttachment(fieldValue);
                                        restartSyncIfNeeded();
                                    }

                                }
                            });
                            formLinearLayout.addView(button, buttonLayoutParams);
                        }
                    } else if (field.getType() == 17) {
                        // Ids are comma-separated and trimmed before parsing. "12, 15" becomes 12
                        // and 15, but an empty segment such as "12,,15" makes Long.parseLong
                        // throw.
                        String content = field.getValue();
                        if (!TextUtils.isEmpty(content)) {
                            String[] selectedIds = content.split(",");
                            String[] valuesList = new String[selectedIds.length];
                            for (int i = 0; i < selectedIds.length; i++) {
                                selectedIds[i] = selectedIds[i].trim();
                                valuesList[i] = customEntityDao.getCustomEntityName(Long.parseLong(selectedIds[i]));

                                TextView textView = new TextView(this);
                                textView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                textView.setText(valuesList[i]);
                                textView.setTag(selectedIds[i]);
                                bindClickableField(this, field, labelTextView, textView);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    textView.setTextIsSelectable(true);
                                }
                                formLinearLayout.addView(textView, buttonLayoutParams);
                            }
                        }
                    } else {
                        switch (field.getType()) {
                            case 28:
                                TextView labelTextView1 = new TextView(this);
                                labelTextView1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                                labelTextView1.setTextColor(getResources().getColor(R.color.form_view_label_color));
                                labelTextView1.setText(currentValue);
                                formLinearLayout.addView(labelTextView1, buttonLayoutParams);
                                break;

                            default:
                                TextView valueTextView = new TextView(this);
                                valueTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
                                bindClickableField(this, field, labelTextView, valueTextView);
                                // Type 19 values are parsed and reformatted in the device date
                                // format.
                                if (field.getType() == 19) {
                                    Date date = in.dorsanex.common.DateUtils2.parseDateTime(currentValue);
                                    valueTextView.setText(AppUtils.getDateFormat(getApplicationContext()).format(date));
                                } else {
                                    valueTextView.setText(currentValue);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    valueTextView.setTextIsSelectable(true);
                                }
                                formLinearLayout.addView(valueTextView, buttonLayoutParams);
                                break;


                        }
                    }

                    AppUtils.decorateField(this, field, formLinearLayout);
                }
            }

        }
        // The two yes/no filters are new FormField objects on every refresh and are placed after
        // all form fields, with the footer between them. Their controls are built only when views
        // are not reused.
        LinearLayout actionableWorksLayout = new LinearLayout(this);
        actionableWorksLayout.setOrientation(LinearLayout.VERTICAL);

        actionableFilter = new FormField();
        actionableFilter.setLabel(actionableWorksLabel);
        actionableFilter.setVisible(true);
        actionableFilter.setSectionHeader(4);

        if (!reuseViews) {
            addLabel(this, actionableFilter, actionableWorksLayout, true);
            addSpinnerField3(actionableFilter, actionableWorksLayout);
            setupYesNoOnlySpinner(actionableFilter, 0, null);
        }
        formLinearLayout.addView(actionableWorksLayout);

        AppUtils.addFooter(this, formLinearLayout);

        LinearLayout incompleteWorksLayout = new LinearLayout(this);
        incompleteWorksLayout.setOrientation(LinearLayout.VERTICAL);


        currentSection = new FormField();
        currentSection.setLabel(incompleteWorksLabel);
        currentSection.setVisible(true);
        currentSection.setSectionHeader(4);

        if (!reuseViews) {
            addLabel(this, currentSection, incompleteWorksLayout, true);
            addSpinnerField3(currentSection, incompleteWorksLayout);
            setupYesNoOnlySpinner(currentSection, 0, null);
        }
        formLinearLayout.addView(incompleteWorksLayout);

        if (autoSearch) {
            System.currentTimeMillis();
        }
        cameraCaptureRequested = false;
        // Values are refreshed a second time now that the controls exist, and then focus is
        // restored.
        if (editMode) {
            refreshFieldValues(refreshValues);
            focusCurrentField();
        }
        // Previous/next buttons and tabs appear only when there is more than one tab and more than
        // one field group. The first tab disables previous and the last tab disables next.
        if (tabLayout.getTabCount() > 1) {
            FormSection currentTab = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
            if (fieldGroups != null && fieldGroups.size() > 1) {
                previousTabButton.setVisibility(View.VISIBLE);
                nextTabButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                previousTabButton.setVisibility(View.GONE);
                nextTabButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            }
            if (fieldGroups != null && currentTab != null) {
                if (currentTab.getPosition() == 0 && fieldGroups.size() > 1) {
                    previousTabButton.setEnabled(false);
                    nextTabButton.setEnabled(true);
                } else if (currentTab.getPosition() == fieldGroups.size() - 1  && fieldGroups.size() > 1) {
                    previousTabButton.setEnabled(true);
                    nextTabButton.setEnabled(false);
                } else {
                    previousTabButton.setVisibility(View.VISIBLE);
                    nextTabButton.setVisibility(View.VISIBLE);
                    previousTabButton.setEnabled(true);
                    nextTabButton.setEnabled(true);
                }
            }
        } else {
            previousTabButton.setVisibility(View.GONE);
            nextTabButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }

    }

    void loadFormAsync(final RefreshSource source) {

        showMessageDialog(getString(R.string.loading));
        // The Thread object is only used as a Runnable. The handler runs it on its own looper
        // after 250 ms; no new thread is started. Because refreshForm is called with reuseViews
        // true, it depends on the existing field layouts still being attached.
        uiHandler.postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                refreshForm(true, false, source, false);
                dismissDialog();
                refreshing = false;
                activeIndex = -1;
            }

        }), 250);

    }

    // viewId selects the workflow action: 1 approve, -1 reject, 2 resubmit, 3 cancel. Any other id
    // only stores the note. The dialog cannot be dismissed by touching outside it.
    void showRemarksDialog(long viewId) {
        approvalNote = "";
        final long actionViewId = viewId;

        final EditText input = new EditText(this);
        AppUtils.applyTextFilters(input, getApplicationContext());

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Remarks").setMessage(R.string.workflow_remarks_label).setView(input).setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                approvalNote = input.getText().toString();
                if (actionViewId == 1) {
                    recordApproval(approvalNote);
                } else if (actionViewId == -1) {
                    recordRejection(approvalNote);
                } else if (actionViewId == 2) {
                    recordResubmission(approvalNote);
                } else if (actionViewId == 3) {
                    recordCancellation(approvalNote);
                }
            }
        }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    // The view tag holds a field whose key is used to look up the live instance. For section
    // fields the lookup is limited to the selected key. A view without a tag returns null.
    FormField getFieldFromView(View view) {
        FormField field = (FormField) view.getTag();
        if (field != null) {
            Integer groupIndex = null;
            if (field instanceof SectionField) {
                groupIndex = ((SectionField)field).getInstanceIndex();
            }
            field = findFieldInGroup(field.getIdentifier(), groupIndex);
        }
        return field;
    }

    void validateField(FormField field) {

        // The third argument says whether save has already been clicked.
        EffortApplication.ValidationResult result = validateField(field, false, saveTiming == SaveTiming.AfterSaveButtonClick);
        applyValidationColor(result, field);
    }

    void onFieldChanged(FormField field) {
        refreshFieldValues(false);
        validateAllFields();
    }

    // Selecting a tab rebuilds the whole form (new views, container cleared) and then refreshes
    // the values.
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        refreshForm(false, true, RefreshSource.FromNormal, false);
        refreshFieldValues(false);
    }

    // Invalid turns the text red and both valid results turn it black. Any other result leaves the
    // color unchanged, but it is still reapplied.
    void applyValidationColor(EffortApplication.ValidationResult result, FormField field) {
        if (result == EffortApplication.ValidationResult.ValidWithData) {
            field.setTextColor(getResources().getColor(R.color.black));
        } else if (result == EffortApplication.ValidationResult.ValidWithoutData) {
            field.setTextColor(getResources().getColor(R.color.black));
        } else if (result == EffortApplication.ValidationResult.Invalid) {
            field.setTextColor(getResources().getColor(R.color.red));
        }
        applyTextColor(field);
    }

    void updateWorkflowButtons() {
        // Workflow buttons appear only for action_open_workflow_form with showWorkFlowButtons
        // true. Priority is cancel, then approve, then resubmit, and only one row is shown.
        if ("action_open_workflow_form".equals(getIntent().getAction()) && getIntent().getExtras() != null && getIntent().getExtras().containsKey("showWorkFlowButtons") && getIntent().getExtras().getBoolean("showWorkFlowButtons")) {
            contentLayout.setVisibility(View.VISIBLE);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowCancelButton") && getIntent().getExtras().getBoolean("canShowCancelButton")) {
                cancelButtonsLayout.setVisibility(View.VISIBLE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.GONE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowApproveButton") && getIntent().getExtras().getBoolean("canShowApproveButton")) {
                cancelButtonsLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.VISIBLE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowResubmitButton") && getIntent().getExtras().getBoolean("canShowResubmitButton")) {
                cancelButtonsLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.VISIBLE);
                acceptRejectLayout.setVisibility(View.GONE);
            } else {
                cancelButtonsLayout.setVisibility(View.GONE);
                rejectResubmitLayout.setVisibility(View.GONE);
                acceptRejectLayout.setVisibility(View.GONE);
            }
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        // This runs last, so a lock or a completed action hides the buttons whatever was decided
        // above.
        if (AppUtils.isReadOnlyMode(getApplicationContext()) || (getIntent().getExtras() != null && getIntent().getExtras().containsKey("workActionPerformed") && getIntent().getExtras().getBoolean("workActionPerformed"))) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    // Updates the flags of every work in the given set inside one session. It always returns true,
    // even when nothing was found or a step failed. It is synchronized so two calls on this activity cannot
    // share the session at once.
    public synchronized boolean deleteSelectedWorks(Set<Long> selectedIds) {

        DbSession session = AppComponents.getInstance(context).writeSession();
        try {
            session.beginTransaction();

            // An id with no stored work is skipped without error.
            for (Long i : selectedIds) {
                Work w = jobStore.getWork(session, i);
                if (w != null) {
                    // The works stay (WorksActivity lists them); only their actionable flag is
                    // brought up to date, as the caller's log line says.
                    jobStore.updateActionableFlags(Collections.singletonList(w.getLocalId()));
                }
            }
        } catch (Throwable e) {
            // failures are ignored; the session is still closed below
        } finally {
            // The commit runs even after the loop has thrown, so works handled before the failure
            // stay removed.
            session.setTransactionSuccessful();
            session.close();
        }
        return true;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Switching tabs rebuilds the form first and then reloads its values, so the values land
        // on the newly built views.
        refreshForm(false, true, RefreshSource.FromNormal, false);
        refreshFieldValues(false);
    }

    void selectField(View view, FormField previousField) {
        currentField = findNextItem(previousField);

        if (currentField != null) {
            //hide soft keyboard again after hitting "next" button
            //make sure that keyboard is not closed for text fields
            if ((currentField.getView() != null)
                    && !(currentField.getView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            focusCurrentField();
        }

    }

    void focusCurrentField() {
        if (currentField != null && currentField.getView() != null) {
            // For types 12, 13 and 18, focus goes to the media view, not the input view. If the
            // media view is null, nothing is focused.
            if (currentField.getType() != null && (currentField.getType() == 12 || currentField.getType() == 13 || currentField.getType() == 18)) {
                if (currentField.getSecondaryView() != null) {
                    currentField.getSecondaryView().setFocusable(true);
                    if (!currentField.getSecondaryView().hasFocus()) {
                        currentField.getSecondaryView().requestFocus();
                        currentField.getSecondaryView().requestFocusFromTouch();
                    }
                }
            } else {
                currentField.getView().setFocusable(true);
                if (!currentField.getView().hasFocus()) {
                    currentField.getView().requestFocus();
                    // Also requesting focus from touch lets the view take focus while the screen
                    // is in touch mode.
                    currentField.getView().requestFocusFromTouch();
                }
            }
        }
    }

    /**
     * Method to resolve the dependency for a field.
     */
    boolean resolveDependencies(FormField currentField) {
        // Returns false only when the field's expression evaluates to true against the collected
        // values. A field without variables always returns true.
        boolean result = true;
        String temp = currentField.getDefaultValue();
        String name = "";
        HashMap<String, String> params = new HashMap<String, String>();
        Set<String> variablesInFilterCondition = parseVariables(temp);
        if (variablesInFilterCondition != null) {
            Iterator<String> iter = variablesInFilterCondition.iterator();
            String s;
            while (iter.hasNext()) {
                s = iter.next();
                // Only the part before the first underscore names the other field. For "S3_x", the
                // lookup uses "S3".
                String parts[] = TextUtils.split(s, "_");
                name = parts[0];

                if (currentField instanceof SectionField) {
                    FormField otherField;
                    // Names starting with "S" are searched in the same section index as this
                    // field. Other names are searched without an index.
                    if (name.startsWith("S"))
                        otherField = findFieldInGroup(name, ((SectionField) currentField).getInstanceIndex());
                    else
                        otherField = findFieldInGroup(name, null);
                    if (otherField != null) {
                        // Types 2 and 16 pass the stored value and type 14 passes the display
                        // text. Fields of any other type are left out of params, so the expression
                        // sees no entry for them.
                        if (otherField.getType() == 2 || otherField.getType() == 16)
                            params.put(s, otherField.getValue());
                        else if (otherField.getType() == 14)
                            params.put(s, otherField.getDisplayValue());
                        else
                            continue;
                    }
                } else {
                    FormField otherField = findFieldInGroup(name, null);
                    if (otherField != null) {
                        if (otherField.getType() == 2 || otherField.getType() == 16)
                            params.put(s, otherField.getValue());
                        else if (otherField.getType() == 14)
                            params.put(s, otherField.getDisplayValue());
                        else
                            continue;
                    }
                }
            }
            boolean status = AppUtils.evaluateExpression(currentField.getExpression(),
                    params);
            // Params are stored on the field only when the expression is false.
            if (status == false) {
                currentField.setFormulaValues(params);
            } else
                result = false;
        } else if (currentField.getValue() != null)
            currentField.setComputedValue(currentField.getValue());
        return result;
    }

    public TextView addLabel(Context context, FormField f, LinearLayout linearLayout, boolean flag) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_bottom);

        //create label
        TextView textView = new TextView(context);

        textView.setTextAppearance(context,
                android.R.style.TextAppearance_Small);

        if (f.getRequired() != null && f.getRequired()) {
        }
        // Edit mode shows the label in bold through HTML, and view mode shows it as plain text.
        if (editMode)
            textView.setText(Html.fromHtml("<b>" + f.getLabel() + ((flag && f.isHighlighted()) ? "" : "") + "</b>"));
        else
            textView.setText(f.getLabel() + ((flag && f.isHighlighted()) ? "" : ""));

        textView.setId(in.dorsanex.effortplus.R.id.label_for_view);

        textView.setTextColor(getPrimaryColor());

        linearLayout.addView(textView, layoutParams);
        return textView;

    }

    // The field is matched by name, ignoring case, against the mapping list. A filterFormId of 1
    // reads the name through fieldHelper, and any other value reads it through fieldSpecStore.
    // fieldMappings must be non-null before this is called.
    boolean matchesFilter(FormField f, int filterFormId) {
        boolean status = false;
        String actualValue;

        if (filterFormId == 1)
            actualValue = fieldHelper.getFieldName(f.getId());
        else
            actualValue = fieldSpecStore.getFieldName(f.getId());
        Iterator<AutoSelectRule> iter = fieldMappings.iterator();
        AutoSelectRule fm;
        while (iter.hasNext()) {
            fm = iter.next();
            if (actualValue.equalsIgnoreCase(fm.getFieldName())) {
                status = true;
                break;
            }
        }

        return status;

    }

    // Returns true only when a new refresh thread was started. That requires sync to be allowed, a
    // connection, and either pending uploads or pending attachments for this form.
    public boolean restartSyncIfNeeded() {
        boolean status = false;
        boolean isOnline = AppUtils.isNetworkAvailable(getApplicationContext());

        if (AppUtils.isBackgroundTransferEnabled(getApplicationContext())
                && AppUtils.isNetworkAvailable(getApplicationContext())
                && (formFilesDb.hasPendingTransfers(getApplicationContext(),
                localFormId, isOnline)
                || attachmentSyncer.hasPendingTransfers(getApplicationContext(),
                localFormId,
                isOnline))) {


            try {
                // The old thread is interrupted before the new one is created. A failure to
                // interrupt is only logged, and a new thread starts anyway.
                if (refreshThread != null) refreshThread.interrupt();
            } catch (SecurityException e) {

                EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity", refreshThread.getId()
                        + " security exception");
            } catch (Exception e) {
                EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity", refreshThread.getId()
                        + " exception");
            }

            status = true;
            refreshThread = new RefreshThread();
            refreshThread.start();

            // The file transfer service is started only when it is not already running.
            if (!AppUtils.isServiceRunning(
                    getApplicationContext(),
                    "BackgroundFileTransferService")) {

                Intent intent = new Intent(getApplicationContext(),
                        BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(getApplicationContext(), intent);
            }
        }

        return status;
    }

    public void loadAnswers(SectionField sectionField, int rowNo) {
        List<SectionField> fieldsInGroup = new ArrayList<SectionField>();

        // If the group has no child entries, the row is not written at all, and any fields already
        // stored for that row stay in place.
        List<ChildEntry> childEntries = answersByGroup.get(sectionField.getGroupId());
        if (childEntries == null)
            return;
        ChildEntry childEntry;
        SectionField childField;
        EntityValue entityValue;
        Iterator<ChildEntry> iter = childEntries.iterator();
        while (iter.hasNext()) {
            childEntry = iter.next();

            childField = new SectionField();

            childField.setIdentifier(childEntry.getLabel());
            childField.setId(childEntry.getFieldSpecId());
            childField.setFormId(localFormId);
            childField.setInstanceIndex(rowNo);
            childField.setGroupId(sectionField.getGroupId());

            childField.setType(childEntry.getType());
            childField.setSubType(childEntry.getSubType());

            childField.setDescription(childEntry.getDescription());
            childField.setIdentifier(childEntry.getIdentifier());

            childField.setFormula(childEntry.getFormula());
            childField.setDisplayOrder(childEntry.getDisplayOrder());

            childField.setHint(childEntry.getHint());
            childField.setPattern(childEntry.getPattern());
            childField.setValidationPattern(childEntry.getValidationPattern());

            childField.setGroupKey(childEntry.getGroupKey());
            childField.setUnit(childEntry.getUnit());


            childField.setUseDefault(childEntry.hasDefaultValue());

            childField.setMaxLength(childEntry.getMaxLength());

            childField.setMinLength(childEntry.getMinLength());
            childField.setDefaultValue(childEntry.getDefaultValue());

            childField.setExternalKey(childEntry.getExternalKey());
            childField.setTextColor(getResources().getColor(in.dorsanex.effortplus.R.color.black));
            childField.setModified(Boolean.FALSE);

            childField.setHasCriteria(childEntry.getListFilter()
            );
            childField.setTypeExtra(childEntry.getTypeExtra());


            //saved values for this field and row take precedence over defaults
            entityValue = formSectionValuesDb.getEntityValue(localFormId, childEntry.getFieldSpecId(), rowNo);

            if (entityValue != null) {
                childField.setDisplayValue(entityValue.getDisplayValue());
                childField.setValue(entityValue.getValue());
                childField.setExtraValue(entityValue.getExtraValue());
            } else if (hasFieldMappingCriteriaEnabled && hasFieldMappings
                    && matchesFilter(childField, 2)) {

                if (editMode) {
                    populateFieldValue(childField, 2);
                }
            } else if (hasFieldMappingCriteriaEnabledForWorkActions
                    && matchesValidation(childField, 2)) {
                if (editMode)
                    applyLookupValue(childField, 2);
            } else if (childField.getType() == 7) {
                if (editMode) {
                    if (("fill".equals((getIntent().getAction()))
                            || "fillforcustomers".equals((getIntent().getAction())))) {
                        if (getIntent().hasExtra("localCustomerIdForJob")) {
                            // getLongExtra returns a primitive, so the boxed id is never null
                            // here.
                            Long localCustomerId = getIntent().getLongExtra(
                                    "localCustomerIdForJob", 0);
                            if (localCustomerId != null) {
                                childField.setDisplayValue(localCustomerId.toString());
                            }
                        }
                    }
                    if ("fillFormForActivity".equals(getIntent().getAction())
                            && getIntent().hasExtra("customer_id")) {
                        long customerId = getIntent().getLongExtra(
                                "customer_id", 0);
                        // The customer id is kept as the value, and the name from the lookup is
                        // shown.
                        childField.setDisplayValue(customerLookup.getCustomerName(customerId).toString());
                        childField.setValue("" + customerId);
                    }
                }

            } else if (editMode  && childField.getType() == 3 && childField.getUseDefault()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase("today")) {

                childField.setValue(DateUtils2.getTodayDateString());
            } else if (editMode
                    && childField.getType() == 11 && childField.getUseDefault()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase(
                            "now")) {

                Date date = currentTimeOnly();
                // The pattern gives 24-hour time, so 2:05 pm becomes "14:05".
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "HH:mm");
                childField.setValue(sdf.format(date));
            } else if (editMode && childField.getType() == 19 && childField.getUseDefault()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase("now")) {

                childField.setValue(DateUtils2.getCurrentDateTime());
            }

            // Types 12 and 13 always get an attachment record. When none is stored, a blank one is
            // keyed by form, field and row.
            if (childEntry.getType() == 12 || childEntry.getType() == 13) {
                FieldValue attachmentField = attachmentSyncer.getAttachment(
                        childField.getId(), childField.getFormId(), rowNo);
                if (attachmentField == null) {
                    attachmentField = new FieldValue();
                    attachmentField.setFormId(localFormId);
                    attachmentField.setFieldId(childEntry.getFieldSpecId());
                    attachmentField.setInstanceId(rowNo);
                }

                if (!TextUtils.isEmpty(attachmentField.getLocalPath())) {
                    File mediaFile = new File(attachmentField.getLocalPath());
                    final String message = "File is missing at path "
                            + attachmentField.getLocalPath() + " for "
                            + childField.getLabel();
                    // A stored path whose file no longer exists is cleared, and the user is told
                    // through a toast posted on the UI handler. The toast is posted because this
                    // code can run off the main thread.
                    if (!mediaFile.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, message,
                                        Toast.LENGTH_LONG).show();

                            }
                        }));
                        attachmentField.setLocalPath(null);
                    }
                }

                childField.setAttachment(attachmentField);
            }

            // Pick and date rules are loaded only when their feature flags are set. Either way,
            // the field is marked as loaded below.
            if (allowFocusPick) {
                childField.setPickDependents(pickRules.getPickFields(
                        childField, 2));

                if (childField.hasPickDependents()) {
                    childField.setPickConditions(pickRules
                            .getPickConditions(childField, 2));

                }
                childField.setPickValues(pickRules.getPickTargets(
                        currentWorkId, childField.getUniqueId()));
            }

            if (allowFocusDate) {
                childField.setDateDependents(dateRules.getDateFields(childField, 2));
                childField.setExpression(dateRules.getDateTargets(
                        currentWorkId, childField.getUniqueId()));
            }


            childField.setRulesLoaded(true);
            childField.setInitialized(true);

            fieldsInGroup.add(childField);
        }
        // The new list replaces any fields already stored for this row number.
        sectionField.getInstances().put(rowNo, fieldsInGroup);
    }

    // A field with a null lookup key never matches. workFormMappingSpecs must be non-null before this
    // is called.
    boolean matchesValidation(FormField f, int val4Id) {
        boolean match = false;
        String original = f.getUniqueId();
        for (DependencyRule dependencyRuleInLoop : workFormMappingSpecs) {
            if (original != null
                    && original.equalsIgnoreCase(dependencyRuleInLoop.getLookupKey())) {
                match = true;
                break;
            }
        }

        return match;
    }

    // Each record method writes a status code next to its matching message. Approval is 1,
    // resubmission is 2, cancellation is 3 and rejection is -1. Each then sets sync status 0 and
    // pending true, triggers a sync and closes the activity.
    void recordApproval(String remarks) {
        ApprovalRecord2 approvalRecord = workflowStatusStore.getApproval(localFormId);
        approvalRecord.setStatus(1L);
        approvalRecord
                .setStatusMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setDirty(true);
        approvalRecord.setRemarks(remarks);
        workflowStatusStore.saveApproval(approvalRecord, null);
        AppUtils.requestSync(getApplicationContext(), "ApprovedFormInAdvWorkSearchAct");
        finish();

    }

    void recordCancellation(String remarks) {
        ApprovalRecord2 approvalRecord = workflowStatusStore.getApproval(localFormId);
        approvalRecord.setStatus(3L);
        approvalRecord
                .setStatusMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setDirty(true);
        approvalRecord.setRemarks(remarks);
        workflowStatusStore.saveApproval(approvalRecord, null);
        AppUtils.requestSync(getApplicationContext(), "CancelledFormInAdvWorkSearchAct");
        finish();

    }

    // Returns null for text that is not a number. A null argument makes parseDouble throw
    // NullPointerException, which is not caught here.
    public Double parseNumber(String string) {
        Number number;
        try {
            number = Double.parseDouble(string);
        } catch (NumberFormatException e) {
            number = null;
        }
        return (Double) number;
    }

    boolean isFieldActive(FormField field) {
        // Only optional fields qualify. Editability or visibility of 0 excludes a field, and a
        // null enabled flag counts as enabled.
        return field.getUniqueId() != null && field.getEditable() != 0
                && field.getVisible() != 0
                && (field.getEnabled() == null || field.getEnabled() != null
                && field.getEnabled() == true)
                && field.isVisible() && field.isEditable()
                && field.getRequired() == false
                && field.getView() != null;
    }

    void addDropdownField(FormField f, LinearLayout linearLayout) {

        Spinner spinner = new Spinner(this);
        linearLayout.addView(spinner, fieldLayoutParams);
        f.setView(spinner);

        bindSpinnerSelection(spinner, f);
        AppUtils.styleFieldView(linearLayout, spinner, context);

        }

    void recordResubmission(String remarks) {
        ApprovalRecord2 approvalRecord = workflowStatusStore.getApproval(localFormId);
        approvalRecord.setStatus(2L);
        approvalRecord
                .setStatusMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setDirty(true);
        approvalRecord.setRemarks(remarks);
        workflowStatusStore.saveApproval(approvalRecord, null);
        AppUtils.requestSync(getApplicationContext(), "ResubmitFormInAdvWorkSearchAct");
        finish();
    }

    void addPickerButton(final FormField field, final LinearLayout linearLayout) {
        Button button = new Button(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        currentField = field;
                        onFieldChanged(field);

                        //get the customer rule
                        CustomerFilter filter = loadCustomerFilter(field);

                        Intent intent = new Intent(AdvancedWorkSearchActivity.this, CustomersActivity.class);
                        intent.setAction("pick");
                        // The type filter and condition are sent together, and only when the
                        // filter has a non-empty type filter.
                        if (filter != null && !TextUtils.isEmpty(filter.getTypeFilter())) {
                            intent.putExtra("typeFilter", filter.getTypeFilter());
                            intent.putExtra("condition", filter.getCondition());
                        }
                        // Request code 1 marks a customer pick when the result comes back.
                        // currentField was set first so the result knows which field to fill.
                        startActivityForResult(intent, 1);

                    }
                }

        );


        linearLayout.addView(button, fieldLayoutParams);
        field.setView(button);


        AppUtils.styleFieldView(linearLayout, button, context);


    }

    void addSpinnerField(FormField f, LinearLayout linearLayout) {

        Spinner spinner = new Spinner(this);
        linearLayout.addView(spinner, fieldLayoutParams);
        f.setView(spinner);

        bindSpinnerSelection(spinner, f);
        AppUtils.styleFieldView(linearLayout, spinner, context);

    }

    void recordRejection(String remarks) {
        ApprovalRecord2 approvalRecord = workflowStatusStore.getApproval(localFormId);
        approvalRecord.setStatus(-1L);
        approvalRecord
                .setStatusMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setDirty(true);
        approvalRecord.setRemarks(remarks);
        workflowStatusStore.saveApproval(approvalRecord, null);
        AppUtils.requestSync(getApplicationContext(), "RejectFormInAdvWorkSearchAct");
        finish();
    }

    void addDatePickerButton(final FormField field,
                             LinearLayout linearLayout) {
        Button button = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentField = field;
                onFieldChanged(field);

                Calendar cal = Calendar.getInstance();

                // Date should appear here
                if (!TextUtils.isEmpty(field.getValue())) {
                    Date date = AppUtils.parseDate(field.getValue());
                    cal.setTime(date);
                }
                datePicker = new AppDatePicker(0,
                        AdvancedWorkSearchActivity.this,
                        AdvancedWorkSearchActivity.this, cal);
                datePicker.show();
            }
        });

        // The focus listener is attached only to fields that have date or pick rules to act on.
        if ((allowFocusDate && field.hasDateDependents())
                || allowFocusPick && field.hasPickDependents()) {
            button.setOnFocusChangeListener(this);

        }


        linearLayout.addView(button, fieldLayoutParams);
        field.setView(button);

        AppUtils.styleFieldView(linearLayout, button, context);

    }

    // Every call counts toward fieldCount. Only mode 1 calls also count toward countryFieldCount.
    void populateCountrySpinner(FormField field, int mode, String selectedCountry, int row) {
        fieldCount++;
        if (mode == 1) {
            countryFieldCount++;
        }


        Spinner spinner = (Spinner) field.getView();
        List<String> countries = CountryCatalog.getInstance(context)
                .getCountries();

        // The placeholder takes index 0, so each real country sits one position later than in the
        // catalog list. Index 0 is also used below when there is no value.
        countries.add(0, "Pick a country");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);



        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {

            int pos;
            // The position is looked up from selectedCountry, not from the field's value. The
            // value only decides whether a lookup happens at all.
            pos = AppUtils.indexOf(countries, selectedCountry);

            spinner.setSelection(pos);


        }
        // The spinner is disabled in mode 2, when editability is 0, or when read-only is 1.
        if ((field.getEditable() != null && field.getEditable() == 0)
                || mode == 2
                || (field.getLocked() != null && field.getLocked() == 1))
            spinner.setEnabled(false);
        else
            spinner.setEnabled(true);

        // The selected view exists only after the spinner has laid out its selection. Before that,
        // the text color is not applied.
        if (spinner.getSelectedView() != null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());

    }

    void addDateTimeButtons(final FormField field, LinearLayout parent) {
        final Button dateButton = new Button(this);
        final int version = Build.VERSION.SDK_INT;
        // setAllCaps needs API 14, so older devices keep the default case.
        if (version >= 14) {
            dateButton.setAllCaps(true);
        }
        // Resource 0 clears the button background so only the tinted text shows.
        dateButton.setBackgroundResource(0);
        dateButton.setTextColor(getPrimaryColor());

        final Button timeButton = new Button(this);
        if (version >= 14) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());

        // bindDateTimeButtons finds the two buttons inside the container by these IDs, so they
        // must stay the same in both places.
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                // currentField is set before the picker opens so the date callback writes into
                // this field.
                onFieldChanged(field);
                Calendar calendar = Calendar.getInstance();
                // An empty value leaves the picker on the current time; an unparseable value also
                // falls back to now.
                if (!TextUtils.isEmpty(field.getValue())) {
                    try {
                        calendar.setTime(DateUtils2.parseDateTime(field.getValue()));
                    } catch (ParseException parEx) {
                        calendar.setTime(new Date());
                    }
                }
                datePicker = new AppDatePicker(0, AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, calendar);
                datePicker.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                onFieldChanged(field);
                Calendar calendar = Calendar.getInstance();
                // Defaults to the current time, replaced only when the field already holds a
                // value.
                calendar.setTime(currentTimeOnly());
                if (!TextUtils.isEmpty(field.getValue())) {
                    calendar.setTime(DateUtils2.parseDateTime(field.getValue()));
                }
                datePickerDialog = new AppTimePickerDialog(0, AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, calendar);
                datePickerDialog.show();
            }
        });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(dateButton, createWeightedLayoutParams());
        container.addView(timeButton, createWeightedLayoutParams());
        parent.addView(container, fieldLayoutParams);

        // The secondary view is assigned only once, so rebuilding keeps any view set earlier.
        if (field.getSecondaryView() == null) {
            field.setPendingAction(defaultSelection);
            field.setSecondaryView(timeButton);
        }
        // The field's view is the container, not a button; bindDateTimeButtons casts it to
        // LinearLayout.
        field.setView(container);
    }

    void bindCustomerPicker(FormField field, int mode, String displayValue) {
        Button btn = (Button) field.getView();
        List customers;
        CustomerFilter filter = loadCustomerFilter(field);
        if (filter != null && !TextUtils.isEmpty(filter.getFilterValue())) {
            // The type ID must be numeric, otherwise parseInt throws NumberFormatException.
            int qualifier = Integer.parseInt(filter.getFilterValue());
            customers = customerLookup.getCustomerIds(qualifier, filter.getFilterMode());
        } else {
            customers = customerLookup.getCustomerIds(0, 0);
        }
        // Section fields are checked with 2 and top-level fields with 1.
        int value = field instanceof SectionField ? 2 : 1;
        if (hasFieldMappingCriteriaEnabled && hasFieldMappings && this.matchesFilter(field, value)) {
            populateFieldValue(field, value);
        } else if (hasFieldMappingCriteriaEnabledForWorkActions && this.matchesValidation(field, value)) {
            if (editMode) {
                applyLookupValue(field, value);
            }
        } else if (customers != null && customers.size() == 1) {
            customerLookup.setRecentlyUsed((Long) customers.get(0), true);
            field.setValue(customers.get(0) + "");
            displayValue = getDisplayValue(field);
        }

        if (TextUtils.isEmpty(displayValue)) {
            // With no value the label comes from preferences, e.g. the default "Customer" gives
            // "Pick a customer".
            btn.setText("Pick a " + preferences.getString("label_customer_singular", "Customer").toLowerCase());
        } else {
            btn.setText(displayValue);
        }

        // Enabled only when editable is not 0, mode is not 2 and read-only is not 1; a null flag
        // counts as editable and not read-only.
        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getLocked() == null || field.getLocked() != 1))) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
        btn.setTextColor(getPrimaryColor());
    }

    void addTextField(FormField field, LinearLayout parent) {
        boolean isComputed = field.isComputed() != null && field.isComputed();
        TextInputLayout textInputLayout = new TextInputLayout(this);
        EditText editText = new EditText(this);

        if (editMode) {
            String hintSuffix = AppUtils.getFieldHint(field);
            String suffix = TextUtils.isEmpty(hintSuffix) ? "" : "(" + hintSuffix + ")";
            // The hint is bold, and the suffix is wrapped in parentheses only when it is
            // non-empty.
            editText.setHint(Html.fromHtml("<b>" + field.getLabel() + (editMode ? field.getRequired()?"":"":"") + suffix + "</b>"));
        } else {
            editText.setHint(field.getLabel() + (editMode ? field.getRequired()?"":"":""));
        }
        // A computed field is disabled, and its hint replaces the label set above.
        if (isComputed) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }

        int fieldType = field.getType();
        // Types 2 and 16 accept signed decimals; only non-computed ones get the watcher that
        // refreshes values while typing.
        if (fieldType == 2 || fieldType == 16) {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
            if (!isComputed) {
                editText.addTextChangedListener(new SearchTextWatcher());
            }
        } else if (fieldType == 28) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (fieldType == 8) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (fieldType == 9) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (fieldType == 10) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        }

        textInputLayout.addView(editText, fieldLayoutParams);
        parent.addView(textInputLayout, fieldLayoutParams);
        // The field keeps the EditText, not the layout, and the tag lets the shared focus listener
        // find the field from the view.
        field.setView(editText);
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        textInputLayout.setId(R.id.label_for_view);
        AppUtils.styleFieldView(parent, textInputLayout, context);
        AppUtils.applyTextFilters(editText, getApplicationContext());
        bindEditorAction(editText, field);
    }

    void bindCustomerTypeSpinner(FormField field, int mode, String displayValue, int positionLabel) {
        // countryFieldCount counts every call; fieldCount counts only mode 1.
        countryFieldCount++;
        if (mode == 1) {
            fieldCount++;
        }
        Spinner spinner = (Spinner) field.getView();
        List customerTypes = enumLookup.getCustomerTypes();

        // The prompt takes index 0, so real types sit one position later and position 0 means
        // nothing is picked. With no types the list holds only a placeholder.
        if (!customerTypes.isEmpty()) {
            customerTypes.add(0, "Pick customer type");
        } else {
            customerTypes = new ArrayList();
            customerTypes.add(0, "No customer types");
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, customerTypes);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            // The lookup runs against the list including the prompt, so the returned index already
            // allows for the offset.
            spinner.setSelection(AppUtils.indexOf(customerTypes, displayValue));
        }

        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getLocked() == null || field.getLocked() != 1))) {
            spinner.setEnabled(true);
        } else {
            spinner.setEnabled(false);
        }

        // The selected view can be null before the spinner has been laid out.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }
    }

    void addReassignmentButton(final FormField field, LinearLayout parent) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                onFieldChanged(field);
                Intent intent = new Intent(AdvancedWorkSearchActivity.this, EmployeesActivity.class);
                intent.setAction("pick_work_reassignment");
                // Request code 11 identifies the reassignment result in the activity-result
                // handler.
                startActivityForResult(intent, 11);
            }
        });
        parent.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.styleFieldView(parent, button, context);
    }

    void bindDateButton(FormField field, int mode, String displayValue) {
        Button btn = (Button) field.getView();
        if (TextUtils.isEmpty(displayValue)) {
            btn.setText(R.string.pick_date);
        } else {
            btn.setText(displayValue);
        }
        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getLocked() == null || field.getLocked() != 1))) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
        applyTextColor(field);
    }

    void addEntityPickerButton(final FormField field, LinearLayout parent, int mode, int sectionIndex) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are refreshed first so the filtering criteria reflect what is currently
                // entered.
                refreshFieldValues(false);
                currentField = field;
                onFieldChanged(field);
                List<FilterCriteria> criteria = new ArrayList<>();
                // Mode 1 collects top-level values with no section; mode 2 uses this field's
                // section index; any other mode sends an empty criteria list.
                if (mode == 1) {
                    criteria = loadFormValues(field, 1, null);
                } else if (mode == 2) {
                    criteria = loadFormValues(field, 2, sectionIndex);
                }
                Intent intent = new Intent(AdvancedWorkSearchActivity.this, EntitiesActivity.class);
                intent.setAction("pick");
                // The entity type ID must be numeric, or parseLong throws.
                intent.putExtra("_id", Long.parseLong(field.getTypeExtra()));
                intent.putExtra("filteringCriterias", (ArrayList) criteria);
                // Request code 5 identifies the entity pick result.
                startActivityForResult(intent, 5);
            }
        });
        parent.addView(button, fieldLayoutParams);
        field.setView(button);
        // The colour is stored on the field rather than the button, to be applied when the field
        // is bound.
        field.setTextColor(getPrimaryColor());
        AppUtils.styleFieldView(parent, button, context);
    }

    void bindDateTimeButtons(FormField field, int mode, String displayValue) {
        String timeString;
        String dateString;
        LinearLayout layout = (LinearLayout) field.getView();
        Button dateButton = layout.findViewById(R.id.pick_date_button);
        Button timeButton = layout.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(displayValue)) {
            dateButton.setText(getString(R.string.pick_date_text));
            timeButton.setText(getString(R.string.pick_time_text));
        } else {
            // Both buttons show the same parsed instant, split into the app's date and time
            // formats.
            Date date = DateUtils2.parseDateTime(displayValue);
            SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
            SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
            dateString = dateFormat.format(date);
            timeString = timeFormat.format(date);
            dateButton.setText(dateString);
            timeButton.setText(timeString);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        EffortApplication.setCurrentActivityName(null);
        super.onActivityResult(requestCode, resultCode, data);

        // handle compress medias
        final boolean compressMedias = preferences.getBoolean("compressMedias", false);

        // handle employee tracking type
        final int empTrackTypeId = preferences
                .getInt("empTrackTypeId", 2);

        // Only RESULT_OK results change field values. Any other result just revalidates the current
        // field, if there is one.
        if (resultCode == RESULT_OK) {
            // set default image orientation to portrait
            String orientation = "portrait";

            // check if orientation is added to intent
            if (data != null && data.hasExtra("orientation")) {
                orientation = data.getExtras().getString("orientation");
            }

            // The request code selects the handler. 3 and 4 handle a picked image, 12 and 13 a camera
            // capture, and 1, 5, 11 and 9 a customer, entity, employee or multi-entity pick. 7 handles a
            // location, 6 a barcode scan, and 2 and 31 close this screen with a result.
            switch (requestCode) {
                case 3:
                    if (data != null && data.getData() != null) {
                        FormField field = currentField;
                        FieldValue fv = field.getAttachment();
                        // The value is marked dirty before the pick is checked. The early returns below
                        // therefore leave it dirty, with whatever path and type were already set.
                        fv.setDirty(true);
                        fv.setCaptured(false);
                        fv.setCaption(orientation);

                        Uri uri = data.getData();
                        Cursor cursor;

                        if (uri != null && "content".equals(uri.getScheme())) {
                            cursor = this.getContentResolver().query(
                                    uri, new String[]{MediaStore.Images.ImageColumns.DATA,
                                            MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null
                            );
                            // Column 0 is the DATA path and column 1 the MIME type, in the order of the
                            // projection above.
                            cursor.moveToFirst();

                            // can happen when picking non-local media files
                            if (TextUtils.isEmpty(cursor.getString(0))) {
                                Toast.makeText(
                                        this,
                                        "Could not get the local media path. Please pick another image, or use another image source.",
                                        Toast.LENGTH_LONG
                                ).show();

                                cursor.close();
                                return;
                            }

                            // With compression on, the file is copied into mediaPath and recorded as image/jpeg
                            // whatever its source type, so the image check below always passes.
                            if (compressMedias) {
                                // copy the file to our location
                                AppUtils.copyFile(this, cursor.getString(0), mediaPath);

                                // add image to the path
                                fv.setLocalPath(mediaPath);
                                fv.setMimeType("image/jpeg");

                                AppUtils.compressImage(mediaPath, this);
                            } else {
                                fv.setLocalPath(cursor.getString(0));
                                fv.setMimeType(cursor.getString(1));
                            }

                            cursor.close();
                        } else if (uri != null && "file".equals(uri.getScheme())) {
                            if (compressMedias) {
                                // copy the file to our location
                                AppUtils.copyFile(this, uri.getPath(), mediaPath);

                                // add image to the path
                                fv.setLocalPath(mediaPath);
                                fv.setMimeType("image/jpeg");

                                AppUtils.compressImage(mediaPath, this);
                            } else {
                                fv.setMimeType(data.getType());
                                fv.setLocalPath(uri.getPath());
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    "The item you picked is not a valid image. Please pick another image.",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // A non-image type returns before validation and refresh. The path and type already
                        // written to fv are kept.
                        if (!fv.getMimeType().startsWith("image/")) {
                            Toast.makeText(
                                    this,
                                    "The item you picked is not an image. Please pick an image.",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        // Picked files are flagged uploaded and not local. Camera captures are flagged local,
                        // with the uploaded flag set by empTrackTypeId.
                        fv.setUploaded(true);
                        // The size is read after any copy and compression, so it is the size of the file
                        // actually recorded.
                        fv.setFileSize(new File(fv.getLocalPath()).length());
                        fv.setThumbnail(null);

                        validateField(currentField);
                        // validateField runs before this null check. A field with no view and no error gets
                        // the first refreshForm variant, and every other case gets the second.
                        if (currentField != null && currentField.getView() == null && currentField.getErrorMessage() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;

                case 4:
                    if (data != null && data.getData() != null) {
                        FieldValue fv = currentField.getAttachment();
                        fv.setDirty(true);
                        fv.setCaptured(false);
                        fv.setCaption(orientation);

                        Uri uri = data.getData();

                        // Unlike code 3, a pick here always keeps the original path and type and is never
                        // compressed.
                        if (uri != null && "content".equals(uri.getScheme())) {
                            Cursor cursor = this.getContentResolver().query(
                                    uri, new String[]{MediaStore.Images.ImageColumns.DATA,
                                            MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null
                            );
                            cursor.moveToFirst();

                            // can happen when picking non-local media files
                            if (TextUtils.isEmpty(cursor.getString(0))) {
                                Toast.makeText(
                                        this,
                                        "Could not get the local media path. Please pick another image, or use another image source.",
                                        Toast.LENGTH_LONG
                                ).show();

                                cursor.close();
                                return;
                            }

                            fv.setLocalPath(cursor.getString(0));
                            fv.setMimeType(cursor.getString(1));

                            cursor.close();
                        } else if (uri != null && "file".equals(uri.getScheme())) {
                            fv.setMimeType(data.getType());
                            fv.setLocalPath(uri.getPath());
                        } else {
                            Toast.makeText(
                                    this,
                                    "The item you picked is not a valid image. Please pick another image.",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        if (!fv.getMimeType().startsWith("image/")) {
                            Toast.makeText(
                                    this,
                                    "The item you picked is not an image. Please pick an image.",
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        fv.setUploaded(true);
                        fv.setFileSize(new File(fv.getLocalPath()).length());
                        fv.setThumbnail(null);

                        validateField(currentField);
                        if (currentField != null && currentField.getView() == null && currentField.getErrorMessage() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;

                case 12:
                    // Clearing this flag lets SearchTextWatcher resume refreshing field values.
                    cameraCaptureRequested = false;
                    if (mediaPath != null) {
                        AppUtils.registerMediaFile(mediaPath, this);

                        if (compressMedias) {
                            AppUtils.compressImage(mediaPath, this);
                        }

                        // Stamping runs after compression. If the bitmap cannot be loaded, the method returns
                        // before the field value is touched.
                        if (captureLocationProof || employeeNameOnCapturedProof || timestampOnCapturedProof) {
                            // load the locally captured bitmap
                            Bitmap bitmap = AppUtils
                                    .loadBitmap(mediaPath, getApplicationContext());

                            if (bitmap == null) {
                                Toast.makeText(
                                        AdvancedWorkSearchActivity.this, "Bitmap is null: " + mediaPath,
                                        Toast.LENGTH_SHORT
                                ).show();

                                return;
                            }

                            AppUtils.stampImage(bitmap, getApplicationContext(), mediaPath, false, null, 1, orientation);
                        }

                        FieldValue fv = currentField.getAttachment();
                        fv.setDirty(true);

                        // Only tracking type 3 marks a capture as already uploaded. The default type 2 leaves
                        // it not uploaded.
                        if (empTrackTypeId == 3) {
                            fv.setUploaded(true);
                        } else {
                            fv.setUploaded(false);
                        }

                        fv.setCaption(orientation);
                        fv.setCaptured(true);
                        fv.setMimeType("image/jpeg");
                        fv.setLocalPath(mediaPath);
                        fv.setThumbnail(null);
                        // The size is read last, so it reflects compression and stamping.
                        fv.setFileSize(new File(mediaPath).length());

                        validateField(currentField);
                        if (currentField != null && currentField.getView() == null && currentField.getErrorMessage() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;

                case 13:
                    if (mediaPath != null) {
                        if (compressMedias) {
                            AppUtils.compressImage(mediaPath, this);
                        }

                        if (captureLocationProof || employeeNameOnCapturedProof || timestampOnCapturedProof) {
                            // load the locally captured bitmap
                            Bitmap bitmap = AppUtils
                                    .loadBitmap(mediaPath, getApplicationContext());

                            if (bitmap == null) {
                                Toast.makeText(
                                        AdvancedWorkSearchActivity.this, "Bitmap is null: " + mediaPath,
                                        Toast.LENGTH_SHORT
                                ).show();

                                return;
                            }

                            // This path passes 4 to saveStampedBitmap where the code 12 path passes 1, and it
                            // records the file as image/png.
                            AppUtils.stampImage(bitmap, getApplicationContext(), mediaPath, false, null, 4, orientation);
                        }

                        FieldValue fv = currentField.getAttachment();
                        fv.setDirty(true);

                        if (empTrackTypeId == 3) {
                            fv.setUploaded(true);
                        } else {
                            fv.setUploaded(false);
                        }

                        fv.setCaptured(true);
                        fv.setCaption(orientation);
                        fv.setMimeType("image/png");
                        fv.setLocalPath(mediaPath);
                        fv.setThumbnail(null);
                        fv.setFileSize(new File(mediaPath).length());

                        validateField(currentField);
                        if (currentField != null && currentField.getView() == null && currentField.getErrorMessage() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal, false);
                        }
                    }
                    break;

                case 1:
                    // An id of 0, including a missing extra, clears the field. Otherwise the id is stored as
                    // decimal text, e.g. 42 becomes "42".
                    long localCustomerId = data.getLongExtra("localCustomerId", 0);

                    if (localCustomerId != 0) {
                        currentField.setValue(localCustomerId + "");

                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText(customerLookup.getCustomerName(localCustomerId));

                            validateField(currentField);
                            /*
                              * refresh the form if the field is required field,
                              */
                            if (allowFocusDate && currentField.getRequired()
                                    || allowFocusPick && currentField.isLocked()) {
                                loadFormAsync(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        currentField.setValue(null);
                        currentField.setValue(null);

                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText("Pick a " + preferences
                                            .getString("label_customer_singular", "Customer").toLowerCase());
                        }

                        validateField(currentField);
                    }

                    break;

                case 2:
                    // Code 2 passes the child's result through unchanged. Code 31 returns only localFormId,
                    // which defaults to 0.
                    setResult(RESULT_OK, data);
                    finish();
                    break;

                case 31:
                    // This local variable shadows the field of the same name.
                    long localFormId = data.getLongExtra("localFormId", 0);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("localFormId", localFormId);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;

                case 9:
                    final ArrayList<String> localEntityIds = data
                            .getStringArrayListExtra("localEntityIds");
                    final ArrayList<String> memberEmployeesToDisplay = new ArrayList<String>();
                    if (localEntityIds != null && localEntityIds.size() > 0) {
                        for (int i = 0; i < localEntityIds.size(); i++) {
                            memberEmployeesToDisplay.add(localEntityIds.get(i));
                        }

                        // The ids are joined with ", ", e.g. ["4", "9"] becomes "4, 9".
                        final String StringendIds = TextUtils.join(", ", memberEmployeesToDisplay);

                        currentField.setValue(StringendIds);

                        // Validation and reload happen only for a LinearLayout view. The display is refreshed
                        // either way. An empty or missing list always validates and reloads.
                        if (currentField.getView() instanceof LinearLayout) {
                            validateField(currentField);
                            loadFormAsync(RefreshSource.FromOnActivityResult);
                        }

                        // update the display
                        refreshFieldDisplay(currentField);
                    } else {
                        currentField.setValue(null);
                        currentField.setValue(null);

                        validateField(currentField);
                        loadFormAsync(RefreshSource.FromOnActivityResult);
                    }
                    break;

                case 5:
                    long localEntityId = data.getLongExtra("localEntityId", 0);

                    if (localEntityId != 0) {
                        currentField.setValue(localEntityId + "");

                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText(customEntityDao.getCustomEntityName(localEntityId));

                            validateField(currentField);

                            CustomEntity customerTag = customEntityDao.getCustomEntity(localEntityId);
                            // this flag tells us whether the field value needs to update linked fields
                            boolean linkedFieldPresent = attributeDao.hasLinkedFields(customerTag.getSpecId());

                            /*
                              * refresh the form if the field is required field,
                              */
                            if (allowFocusDate && currentField.getRequired()
                                    || allowFocusPick && currentField.isLocked() || linkedFieldPresent) {
                                loadFormAsync(RefreshSource.FromOnActivityResult);
                            }
                        }

                        // This runs for any view type, but only when an entity was picked.
                        refreshFieldDisplay(currentField);
                    } else {
                        currentField.setValue(null);
                        currentField.setValue(null);

                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText("Pick " + currentField.getLabel());
                        }

                        validateField(currentField);
                    }

                    break;

                case 11:
                    long localEmployeeId = data.getLongExtra("localEmployeeId", 0);

                    if (localEmployeeId != 0) {
                        // update the resp field with the employee id
                        currentField.setValue(localEmployeeId + "");

                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText(employeeRepository.getEmployeeName(localEmployeeId));

                            validateField(currentField);
                            /*
                              * refresh the form if the field is required field,
                              */
                            if (allowFocusDate && currentField.getRequired()
                                    || allowFocusPick && currentField.isLocked()) {
                                loadFormAsync(RefreshSource.FromOnActivityResult);
                            }
                        }
                    } else {
                        currentField.setValue(null);
                        currentField.setValue(null);

                        // Unlike codes 1 and 5, clearing an employee pick validates only when the view is a
                        // Button.
                        if (currentField.getView() instanceof Button) {
                            ((Button) currentField.getView())
                                    .setText("Pick a Employee");

                            validateField(currentField);
                        }
                    }

                    break;

                case 7:
                    String capturedLat = data.getStringExtra("latitude");
                    String capturedLng = data.getStringExtra("longitude");

                    // The location is stored as "lat,lng". If an extra is absent, string concatenation
                    // writes "null" in its place.
                    currentField.setValue(capturedLat + "," + capturedLng);

                    // The display is updated only when the first child of the view is an EditText. Otherwise
                    // the location is stored without validation or reload.
                    if (currentField.getView() instanceof LinearLayout
                            && ((LinearLayout) currentField.getView())
                            .getChildAt(0) instanceof EditText) {
                        EditText locationEditText = (EditText) ((LinearLayout) currentField.getView())
                                .getChildAt(0);

                        locationEditText.setText(capturedLat + "," + capturedLng);
                        validateField(currentField);

                    /*
                      * refresh the form if the field is required field,
                      */
                        if (allowFocusDate && currentField.getRequired()
                                || allowFocusPick && currentField.isLocked()) {
                            loadFormAsync(RefreshSource.FromOnActivityResult);
                        }
                    }
                    break;
                case 6:
                    if (resultCode == RESULT_OK) {
                        // get the variable data from the barcode scan
                        String scanContent = data.getStringExtra("SCAN_RESULT");

                        // update the value of the field
                        if (currentField.getView() instanceof EditText) {
                            EditText fieldView = (EditText) currentField.getView();
                            fieldView.setText(scanContent);
                        }

                        validateField(currentField);
                    }
                    break;

            }
        } else {
            // the result was not OK: revalidate the current field, if any
            if (currentField != null) {
                validateField(currentField);
            }
        }

        // This runs on every path except the early returns above.
        focusCurrentField();
    }

    public void onApproveWorkflowButtonClick(View view) {
        // Approve and cancel differ only in the code passed to showRemarksDialog.
        showRemarksDialog(1L);
    }

    @Override
    public void onBackPressed() {
        // This runs before the default back handling, while the activity is still open.
        removeMissingFiles();

        super.onBackPressed();
    }

    public void onCancelButtonClick(View view) {
        try {
            if (progressDialog != null) {
                progressDialog.cancel();
            }

            // The work is marked cancelled only after initialization and for a nonzero localFormId. Any
            // exception ends the method without notice.
            if (initialized && localFormId != 0) {
                final FormRecord2 work = workRepository.getForm(localFormId);
                if (work != null) {
                    work.setDiscarded(true);
                    work.setModifiedTime(new Date());

                    workRepository.saveForm(work, false, null);
                }
            }
        } catch (Exception exp) {
        }
    }

    public void onCancelWorkflowButtonClick(View view) {
        showRemarksDialog(3L);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previousTabButton:
                // Previous and next never wrap. They stop at the first and last tab.
                if (tabLayout.getSelectedTabPosition() > 0) {
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition() - 1).select();
                }
                break;

            case R.id.nextTabButton:
                if (tabLayout.getSelectedTabPosition() < tabLayout.getTabCount() - 1) {
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1).select();
                }
                break;

            case R.id.refreshButton:
                loadFormAsync(RefreshSource.FromNormal);
                validateAllFields();
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_work_search);
        EffortApplication.setCurrentActivityName(null);
        // appContext is the activity itself, while context is the application context used for the
        // helpers initialised below.
        appContext = this;
        context = getApplicationContext();
        initialized = false;
        // Created in onCreate, this handler posts to the main thread, so the queued reload can
        // touch views.
        uiHandler = new Handler();
        cancelButton = findViewById(R.id.refreshButton);
        setButtonTextTheme(cancelButton);
        previousTabButton = findViewById(R.id.previousTabButton);
        setButtonTextTheme(previousTabButton);
        nextTabButton = findViewById(R.id.nextTabButton);
        setButtonTextTheme(nextTabButton);
        contentLayout = findViewById(R.id.workflowLayout);
        acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
        rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
        cancelButtonsLayout = findViewById(R.id.workflowResubmitCancelLayout);
        tabLayout = findViewById(R.id.tabs);
        Button rejectButton2 = findViewById(R.id.rejectButton2);
        setButtonTextTheme(rejectButton2);
        Button refreshButton = findViewById(R.id.refreshButton);
        setButtonTextTheme(refreshButton);
        Button approveButton = findViewById(R.id.approveButton);
        setButtonTextTheme(approveButton);
        Button resubmitButton2 = findViewById(R.id.resubmitButton2);
        setButtonTextTheme(resubmitButton2);
        Button rejectButton = findViewById(R.id.rejectButton);
        setButtonTextTheme(rejectButton);
        Button cancelResubmitButton = findViewById(R.id.refreshButton);
        setButtonTextTheme(cancelResubmitButton);
        cancelButton.setOnClickListener(this);
        previousTabButton.setOnClickListener(this);
        nextTabButton.setOnClickListener(this);
        fieldLayoutParams = createFieldLayoutParams();
        buttonLayoutParams = createEditLayoutParams();
        fieldRuleStore = FieldRuleStore.getInstance(getApplicationContext());
        preferences = PreferenceStore.getInstance(getApplicationContext());
        customerLookup = CustomerRepository.getInstance(getApplicationContext());
        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        conditionEvaluator = FieldRuleStore.getInstance(getApplicationContext());
        workRepository = FormRepository.getInstance(getApplicationContext());
        actionHelper = FieldValueRepository.getInstance(getApplicationContext());
        formRepository = FormSpecRepository.getInstance(getApplicationContext());
        onlineWorkHelper = WorkSpecRepository.getInstance(getApplicationContext());
        fieldHelper = FieldSpecStore.getInstance(getApplicationContext());
        sectionFieldRepository = FieldSpecStore.getInstance(getApplicationContext());
        pickRules = FieldRuleStore.getInstance(getApplicationContext());
        dateRules = FieldRuleStore.getInstance(getApplicationContext());
        choiceMapper = FieldOptionsDb.getInstance(getApplicationContext());
        formFilesDb = FormFilesDb.getInstance(getApplicationContext());
        formSectionValuesDb = FormSectionValuesDb.getInstance(getApplicationContext());
        EntityStore.getInstance(getApplicationContext());
        fieldSpecStore = FieldSpecStore.getInstance(getApplicationContext());
        dropdownStore = SectionFieldOptionsDb.getInstance(getApplicationContext());
        attachmentSyncer = FormFilesDb.getInstance(getApplicationContext());
        formSectionStore = FormSectionStore.getInstance(getApplicationContext());
        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        attributeDao = AttributeDao.getInstance(getApplicationContext());
        RouteRepository.getInstance(getApplicationContext());
        syncManager = SyncQueue.getInstance(getApplicationContext());
        FormFilesDb.getInstance(getApplicationContext());
        jobStore = WorkRepository.getInstance(getApplicationContext());
        workStatusRepository = WorkStatusRepository.getInstance(getApplicationContext());
        workStatusHistoryRepository = WorkStatusHistoryRepository.getInstance(getApplicationContext());
        workSharingStore = WorkSharingStore.getInstance(getApplicationContext());
        assignmentStore = ActionAssignmentRepository.getInstance(getApplicationContext());
        actionInvitationDao = ActionInvitationDao.getInstance(getApplicationContext());
        enumLookup = EnumLookup.getInstance(getApplicationContext());
        cacheHelper = WorkflowStatusStore.getInstance(getApplicationContext());
        dependencyHelper = FormLookup.getInstance(getApplicationContext());
        ruleSetMapper = FormLookup.getInstance(getApplicationContext());
        formFieldMapper = FormLookup.getInstance(getApplicationContext());
        dataHelper = DependencyRuleStore.getInstance(getApplicationContext());
        AppComponents.getInstance(context);
        FormSectionStore.getInstance(context);
        FormSpecRepository.getInstance(getApplicationContext());
        fieldValidator = AttachmentStore.getInstance(getApplicationContext());
        formSpecStore = FormSpecRepository.getInstance(getApplicationContext());
        parameterStore = AttachmentStore.getInstance(getApplicationContext());
        fieldStore = AttachmentStore.getInstance(getApplicationContext());
        linkedFormIndex = AttachmentStore.getInstance(getApplicationContext());
        procedureStore = AttachmentStore.getInstance(getApplicationContext());
        formValidator = FormFilterDao.getInstance(getApplicationContext());
        formRuleStore = FormFilterDao.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        // A fixed pattern and Locale.US give 24-hour "HH:mm" text regardless of the device locale.
        shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        AppComponents.getInstance(getApplicationContext());
        workflowStatusStore = WorkflowStatusStore.getInstance(getApplicationContext());
        MessageStore.getInstance(getApplicationContext());
        formLabel = preferences.getString("label_form_singular", "Form");
        preferences.getBoolean("captureLocationInFormMedia", true);
        preferences.getBoolean("captureLocationInFormUpdate", false);
        employeeNameOnCapturedProof = preferences.getBoolean("employeenameoncapturedproof", true);
        timestampOnCapturedProof = preferences.getBoolean("timestamponcapturedproof", true);
        captureLocationProof = preferences.getBoolean("locationoncapturedproof", true);
        getIntent().getAction();
        // A null bundle means a fresh start, so all state is read from the intent.
        if (savedInstanceState == null) {
            saveTiming = SaveTiming.BeforeSaveButtonClick;
            cachedFilteringResults = new HashMap<String, FilterResult>();
            // A 0 from these extras means the extra was not sent.
            localFormId = getIntent().getLongExtra("_id", 0);
            workLocalFormId = getIntent().getLongExtra("workLocalFormId", 0);
            remoteFormId = getIntent().getLongExtra("remote_id", 0);
            currentWorkId = getIntent().getLongExtra("work_spec_id", 0);
            editMode = getIntent().getBooleanExtra("editMode", false);
            cameFromJobStages = getIntent().getBooleanExtra("cameFromJobStages", false);
            cameFromJobWorks = getIntent().getBooleanExtra("cameFromJobWorks", false);
            if (onlineWorkHelper.getWorkSpec(currentWorkId).isDeleted()) {
                jobStore.deleteTemporaryWorks("deleting online works from advance search");
            }
            FormRecord2 localForm = null;
            // A local id wins over a remote id. When both are 0, meaning neither extra was sent,
            // an empty FormRecord2 stands in so the open check below still runs.
            if (localFormId != 0) {
                localForm = workRepository.getForm(localFormId);
            } else if (remoteFormId != 0) {
                localForm = workRepository.getFormByRemoteId(remoteFormId);
            } else {
                localForm = new FormRecord2();
            }
            // isOpen() returns a Boolean that may be null, so it is checked before unboxing. An
            // open record forces edit mode even when the intent passed editMode false.
            if (localForm != null && localForm.getEditable() != null && localForm.getEditable()) {
                editMode = true;
            }
            // Outside edit mode the spec id comes from the stored record, with the local id taking
            // priority over the remote one. In edit mode it comes from the form_spec_id extra
            // instead.
            if (localFormId != 0 && !editMode) {
                formSpecId = workRepository.getFormSpecId(localFormId);
            } else if (remoteFormId != 0 && !editMode) {
                formSpecId = workRepository.getFormSpecIdByRemoteId(remoteFormId);
            } else {
                formSpecId = getIntent().getLongExtra("form_spec_id", 0);
            }
            // In edit mode the spec id is replaced by its remote id when one is known. Otherwise
            // the id from the intent is kept.
            if (editMode && formSpecId != 0) {
                Long remoteFormSpecId = formRepository.getLatestFormSpecId(formSpecId);
                if (remoteFormSpecId != null) {
                    formSpecId = remoteFormSpecId;
                }
            }
            jobStateId = getIntent().getIntExtra("job_state_id", 0);
            stageJob = (FollowUpJob) getIntent().getSerializableExtra("stageJob");
            actionSpecId = getIntent().getLongExtra("action_spec_id", 0L);
        } else {
            // getBoolean returns false when the key is absent, so the dialog is shown again only
            // when it was saved as showing.
            Boolean showProgress = savedInstanceState.getBoolean("showProgress");
            if (showProgress) {
                showProgressDialog();
                String progressText = savedInstanceState.getString("showProgressText");
                if (titleView != null) {
                    titleView.setText(progressText);
                }
            }
            followUpJob = (FollowUpJob) savedInstanceState.getSerializable("followUpJob");
            followUpWork = (Work) savedInstanceState.getSerializable("followUpWork");
            followUpWorkStatusId = savedInstanceState.getLong("followUpWorkStatusId");
            // saveTiming is saved under the key "validationMode".
            saveTiming = (SaveTiming) savedInstanceState.getSerializable("validationMode");
            // getSerializable returns null when the key is absent, so this map can be null after a
            // restore.
            cachedFilteringResults = (HashMap<String, FilterResult>) savedInstanceState
                    .getSerializable("cachedFilteringResults");
            localFormId = savedInstanceState.getLong("localFormId");
            currentWorkId = savedInstanceState.getLong("work_spec_id");
            workLocalFormId = savedInstanceState.getLong("workLocalFormId");
            remoteFormId = savedInstanceState.getLong("remoteFormId", 0);
            formSpecId = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            processingOnlineForm = savedInstanceState.getBoolean("processingOnlineForm");
            cameFromJobStages = savedInstanceState.getBoolean("cameFromJobStages", false);
            cameFromJobWorks = savedInstanceState.getBoolean("cameFromJobWorks", false);
            originalFields = (ArrayList<FormField>) savedInstanceState
                    .getSerializable("originalFields");
            currentFields = (ArrayList<FormField>) savedInstanceState
                    .getSerializable("currentFields");
            mediaPath = savedInstanceState.getString("mediaPath");
            // The restored field is not used directly. It is matched by spec id to a field of this
            // instance, and a section field also by section spec id and index, so the picker
            // writes into a field whose view exists on this screen.
            FormField currentField = (FormField) savedInstanceState
                    .getSerializable("pickerViewField");
            if (currentField != null) {
                if (currentField instanceof SectionField) {
                    this.currentField = findSectionChild(currentField.getFieldSpecId(),
                            ((SectionField) currentField).getSectionSpecId(),
                            ((SectionField) currentField).getInstanceIndex());
                } else {
                    this.currentField = findFieldById(currentField.getFieldSpecId());
                }
            }
            jobStateId = savedInstanceState.getInt("job_state_id");
            actionSpecId = savedInstanceState.getLong("action_spec_id");
            stageJob = (FollowUpJob) savedInstanceState.getSerializable("stageJob");
            // The fallback is the field's current value, which is still false at this point in
            // onCreate.
            hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled",
                    hasFieldMappingCriteriaEnabled);
            hasFieldMappings = savedInstanceState.getBoolean("hasFieldMappings", hasFieldMappings);
        }
        // The toolbar and its back arrow, work title and subtitle are set up only when a work id
        // is known.
        if (currentWorkId != 0) {
            workName = onlineWorkHelper.getWorkSpecName(currentWorkId);
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(workName);
            getSupportActionBar().setSubtitle("Advanced search");
        }
        updateWorkflowButtons();
        try {
            // The saved state is passed on so loading can tell a restore from a fresh start. Only
            // exceptions thrown while starting the task are caught, which leaves the screen
            // without loaded fields.
            new FetchFormDetailsTask(savedInstanceState).execute();
        } catch (Exception ex) {
            // loading errors are ignored
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.advanced_work_search, menu);
        // The whole search options group is hidden when the work's status does not allow
        // searching.
        if (!onlineWorkHelper.getWorkSpec(currentWorkId).canSearch()) {
            menu.setGroupVisible(R.id.search_options, false);
        }
        // Global search is remembered per work under "workGlobalSearch-" plus the work id, so work
        // 42 uses "workGlobalSearch-42". It defaults to off, and exactly one of the two items is
        // left checked.
        globalSearchEnabled = preferences.getBoolean(
                "workGlobalSearch-" + currentWorkId, false);
        if (globalSearchEnabled == true) {
            menu.findItem(R.id.regularSearch).setChecked(false);
            menu.findItem(R.id.globalSearch).setChecked(true);
        } else {
            menu.findItem(R.id.globalSearch).setChecked(false);
            menu.findItem(R.id.regularSearch).setChecked(true);

        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so a date-only value falls at midnight. monthOfYear is
        // 0-based as Calendar.MONTH expects, so 0 is January.
        c.clear();
        c.set(year, monthOfYear, dayOfMonth);
        if (currentField != null && currentField.getView() != null
                && currentField.getView() instanceof Button) {
            currentField.setValue(AppUtils.formatDate(c.getTime()));
            Button pickButton = (Button) currentField.getView();
            pickButton.setText(dateFormat.format(c.getTime()));
            onFieldChanged(currentField);
            // A reload follows a pick only for a date field when allowFocusDate is set, or for a
            // time field when allowFocusPick is set.
            if ((allowFocusDate && currentField.hasDateDependents())
                    || (allowFocusPick && currentField.hasPickDependents())) {
                loadFormAsync(RefreshSource.FromNormal);
            }
        } else if (currentField != null && currentField.getView() != null
                && currentField.getView() instanceof LinearLayout) {
            String selectedText = currentField.getValue();
            Date selectedTime;
            if (!TextUtils.isEmpty(selectedText)) {
                selectedTime = DateUtils2.parseDateTime(selectedText);
            } else {
                selectedTime = Calendar.getInstance().getTime();
            }
            Calendar storedDate = Calendar.getInstance();
            storedDate.setTime(selectedTime);
            storedDate.set(Calendar.YEAR, year);
            storedDate.set(Calendar.MONTH, monthOfYear);
            storedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            currentField.setValue(DateUtils2.formatDateTime(storedDate.getTime()));
            LinearLayout layout = (LinearLayout) currentField.getView();
            Button dateButton = (Button) layout
                    .findViewById(R.id.pick_date_button);
            Button timeButton = (Button) layout
                    .findViewById(R.id.pick_time_buton);
            if (TextUtils.isEmpty(currentField.getValue())) {
                dateButton.setText(getString(R.string.pick_date_text));
                timeButton.setText(getString(R.string.pick_time_text));
            } else {
                Date currentTime = DateUtils2.parseDateTime(currentField.getValue());
                SimpleDateFormat dateFormatter = AppUtils
                        .getDateFormat(getApplicationContext());
                SimpleDateFormat timeFormatter = AppUtils
                        .getTimeFormat(getApplicationContext());
                dateButton.setText(dateFormatter.format(currentTime));
                timeButton.setText(timeFormatter.format(currentTime));
            }
        }
        focusCurrentField();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {
        final FormField field = getFieldFromView(view);
        // Views that map to no field are ignored. Every focus change is ignored while a camera
        // capture is pending.
        if (field == null || cameraCaptureRequested) {
            return;
        }
        // fetchLinkedForms runs before an EditText's text is read into its field below.
        if (!hasFocus) {
            fetchLinkedForms(field);
        }
        if (hasFocus) {
            if (!cameraCaptureRequested) {
                currentField = field;
            }
            focusedView = view;
        }
        // Typed text is committed to the field only when its EditText loses focus, and the field's
        // form state is reset afterwards.
        if (!hasFocus && view instanceof EditText) {
            readFieldValue(field, false);
            onFieldChanged(field);
        }
        // At most one reload is posted while refreshScheduled is set. Focus gains also stop here,
        // after recording the focused view.
        if (refreshScheduled) {
            return;
        }
        if (hasFocus) {
            return;
        }
        // Only the view that last gained focus schedules the reload. Posting defers it until the
        // focus change has finished.
        if (focusedView == view) {
            refreshScheduled = true;
            // reload once focus has left a date or time field
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshScheduled = false;
                    if ((allowFocusDate && field.hasDateDependents())
                            || (allowFocusPick && field.hasPickDependents())) {
                        boolean tempValue = autoSearch;
                        loadFormAsync(RefreshSource.FromNormal);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.regularSearch:
                if(item.isChecked())
                    item.setChecked(false);
                else
                    item.setChecked(true);
                // The choice is stored per work as the strings "true"/"false" under
                // "workGlobalSearch-" plus the work id; for work 42 the key is
                // "workGlobalSearch-42".
                preferences.putString("workGlobalSearch-" +currentWorkId, "false");
                globalSearchEnabled = false;
                break;

            case R.id.globalSearch:
                if(item.isChecked())
                    item.setChecked(false);
                else
                    item.setChecked(true);
                preferences.putString("workGlobalSearch-" +currentWorkId, "true");
                globalSearchEnabled = true;
                break;

            case R.id.action_advanced_search:
                AppUtils.logEvent("menuActionClick", "advancedFormSearch", "From advanced form search", this.getClass().getSimpleName());
                // With online search on, a launch marked as the offline tab still searches
                // locally; any other launch shows the loading dialog and fetches from the server.
                if (onlineWorkHelper.getWorkSpec(currentWorkId).isOnlineSearchEnabled()) {
                    if (getIntent() != null && getIntent().hasExtra("offlineTab") &&
                        getIntent().getBooleanExtra("offlineTab", false)) {
                        buildSearchCriteria();
                        returnResultAndFinish();
                        break;
                    }
                    showMessageDialog(getString(R.string.loading));
                    // Criteria must be built before the fetch task starts, because the task works
                    // from them.
                    buildSearchCriteria();
                    new FetchWorksTask().execute();
                } else {
                    buildSearchCriteria();

                    returnResultAndFinish();
                }
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            // Same flow as the advanced search item; a change to one branch usually belongs in
            // both.
            case R.id.action_search:
                AppUtils.logEvent("menuActionClick", "advancedFormSearch", "From advanced form search", this.getClass().getSimpleName());
                if (onlineWorkHelper.getWorkSpec(currentWorkId).isOnlineSearchEnabled()) {
                    if (getIntent() != null && getIntent().hasExtra("offlineTab") &&
                        getIntent().getBooleanExtra("offlineTab", false)) {
                        buildSearchCriteria();
                        returnResultAndFinish();
                        break;
                    }
                    showMessageDialog(getString(R.string.loading));
                    buildSearchCriteria();
                    new FetchWorksTask().execute();
                } else {
                    buildSearchCriteria();
                    returnResultAndFinish();
                }
                break;

            case R.id.refresh:
                supportInvalidateOptionsMenu();
                break;
            case R.id.editForm:
                AppUtils.logEvent("menuActionClick", "editForm", "From advanced form search", this.getClass().getSimpleName());
                // If a newer spec than formSpecId exists, the screen is relaunched in edit mode
                // rather than edited in place, so the current instance is finished first.
                Long returnedFormId = formRepository.getLatestFormSpecId(formSpecId);
                if(returnedFormId != null && formSpecId != returnedFormId) {
                    finish();
                    intent = new Intent(this, AdvancedWorkSearchActivity.class);
                    intent.putExtra("_id", localFormId);
                    // The relaunch reuses the spec id from the launching intent, not the newer id
                    // just looked up.
                    intent.putExtra("form_spec_id", this.getIntent().getLongExtra("form_spec_id", 0));
                    intent.putExtra("editMode", true);
                    startActivity(intent);
                } else {
                    editMode = true;
                    // Both lists are built separately from the same entries so changes made to
                    // currentFields leave originalFields as the untouched baseline.
                    originalFields = buildItems(formEntries);
                    currentFields = buildItems(formEntries);
                    supportInvalidateOptionsMenu();

                    refreshForm(false, true, RefreshSource.FromNormal, false);
                }
                break;

            case R.id.discardForm:
                AppUtils.logEvent("menuActionClick", "discard", "From advanced form search", this.getClass().getSimpleName());
                refreshVisibility();
                break;

            // Returns true so the base class does not also handle this item; the caller gets
            // RESULT_CANCELED with a null "searchCriteria" extra.
            case R.id.action_cancel:
                intent = new Intent();
                intent.putExtra("searchCriteria", (Serializable) null);
                setResult(RESULT_CANCELED, intent);
                finish();

                return true;

            case R.id.viewWorkflowStatus:
                AppUtils.logEvent("menuActionClick", "viewWorkFlow", "From advanced form search", this.getClass().getSimpleName());
                openWorkflowDetails();
                finish();
                break;

            case R.id.favorite:
                AppUtils.logEvent("menuActionClick", "Favourite", "From advanced form search", this.getClass().getSimpleName());

                FormRecord2 formRecord = workRepository.getForm(localFormId);
                // A record with no favorite flag counts as not favorite, so the first tap sets it
                // to true.
                Boolean currentStatus = formRecord.getFavourite();
                currentStatus = currentStatus == null ? false : currentStatus;
                formRecord.setFavourite(!currentStatus);
                formRecord.setModifiedTime(new Date());
                workRepository.saveForm(formRecord, false, null);
                supportInvalidateOptionsMenu();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logPermissionResults(appContext, permissions, grantResults);
        // 12 is the request code captureImage(12) uses from the capture button, so the capture is
        // retried once permissions are granted.
        if (requestCode == 12) {
            if(AppUtils.arePermissionsGranted(grantResults, permissions, true, this.getApplicationContext())){
                captureImage(12);
            }else{
                Toast.makeText(this, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The suffix is formSpecId as text, the same key onResume passes to
        // registerVisibleActivity.
        EffortApplication.activityPaused(this, ""+formSpecId);
    }

    // Reject sends -1 and resubmit sends 2 as the remarks dialog argument.
    public void onRejectWorkflowButtonClick(View view) {
        showRemarksDialog(-1L);
    }

    public void onResubmitWorkflowButtonClick(View view) {
        showRemarksDialog(2L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusCurrentField();
        AppUtils.onActivityResumed(this, ""+formSpecId);
        EffortApplication.activityResumed();
         supportInvalidateOptionsMenu();
        AppUtils.checkDeviceSettings(appContext);
        AppUtils.refreshBackgroundServices(appContext);
        AppUtils.refreshBackgroundServices(appContext);
        AppUtils.onActivityResumed(this);

        // The dialog was dismissed in onSaveInstanceState; it is shown again here with the title
        // text saved at that point.
        if (showProgress){
            showProgressDialog();
            if (titleView != null){
                titleView.setText(savedProgressText);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The open progress dialog is dismissed before the activity goes away, and showProgress
        // records that onResume must show it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            showProgress = true;
            savedProgressText = titleView.getText().toString();

            if(titleView != null){
                outState.putString("showProgressText", titleView.getText().toString());
            }
            outState.putBoolean("showProgress", true);
        }
        outState.putLong("localFormId", localFormId);
        outState.putLong("work_spec_id", currentWorkId);
        outState.putLong("workLocalFormId", workLocalFormId);
        outState.putLong("remoteFormId", remoteFormId);
        outState.putLong("formSpecId", formSpecId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("processingOnlineForm", processingOnlineForm);
        outState.putSerializable("originalFields", originalFields);

        // Field values are read from the views in edit mode before currentFields is written into
        // the bundle, so typed edits survive recreation.
        if(editMode) {
            refreshFieldValues(false);
        }
        outState.putSerializable("followUpJob", followUpJob);
        outState.putSerializable("followUpWork", followUpWork);
        outState.putLong("followUpWorkStatusId", followUpWorkStatusId);
        outState.putSerializable("currentFields", currentFields);
        outState.putString("mediaPath", mediaPath);
        outState.putSerializable("pickerViewField", currentField);
        outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
        outState.putSerializable("validationMode", saveTiming);
        outState.putInt("job_state_id", jobStateId);
        outState.putLong("action_spec_id", actionSpecId);
        outState.putBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
        outState.putBoolean("hasFieldMappingCriteriaEnabledForWorkActions", hasFieldMappingCriteriaEnabledForWorkActions);
        outState.putBoolean("hasFieldMappings", hasFieldMappings);
        outState.putSerializable("stageJob", stageJob);
        outState.putSerializable("mappingSpecs", fieldMappings);
        outState.putSerializable("workFormMappingSpecs", workFormMappingSpecs);
        outState.putBoolean("cameFromJobStages", cameFromJobStages);
        outState.putBoolean("cameFromJobWorks", cameFromJobWorks);


    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // With no current field or view nothing is updated; only the focus call at the end runs.
        if(currentField == null || currentField.getView() == null) {

        }
        else if(currentField.getView() instanceof Button) {
            // The stored value uses shortTimeFormat while the button shows timeFormat output,
            // so stored and displayed text can differ.
            currentField.setValue(shortTimeFormat.format(AppUtils.toTimeOfDay(hourOfDay, minute)));
            ((Button) currentField.getView()).setText(timeFormat.format(AppUtils.toTimeOfDay(hourOfDay, minute)));

            onFieldChanged(currentField);
            // The form reloads only when that refresh type is allowed and this field triggers it.
            if ((allowFocusDate && currentField.hasDateDependents()) || (allowFocusPick && currentField.hasPickDependents())) {
                loadFormAsync(RefreshSource.FromNormal);
            }
        } else if(currentField.getView() instanceof LinearLayout){
            // A date-time field keeps the day of its current value, or today when empty, and takes
            // only hour and minute from the picker.
            Date date;

            if(!TextUtils.isEmpty(currentField.getValue()))
                date = DateUtils2.parseDateTime(currentField.getValue());
            else
                date = Calendar.getInstance().getTime();

            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(date);
            calendarDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendarDate.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed, so picking 14:05 on an empty field gives today
            // at 14:05:00.000.
            calendarDate.set(Calendar.SECOND, 0);
            calendarDate.set(Calendar.MILLISECOND, 0);

            if(currentField != null) {
                currentField.setValue(DateUtils2.formatDateTime(calendarDate.getTime()));
            }

            LinearLayout layout = (LinearLayout) currentField.getView();
            Button datePickerButton = layout.findViewById(R.id.pick_date_button);
            Button timePickerButton = layout.findViewById(R.id.pick_time_buton);

            // The value was just set above, so this branch runs only when formatting produced
            // empty text.
            if (TextUtils.isEmpty(currentField.getValue())){
                datePickerButton.setText(getString(R.string.pick_date_text));
                timePickerButton.setText(getString(R.string.pick_time_text));
            }else {
                Date actualDate = DateUtils2.parseDateTime(currentField.getValue());
                SimpleDateFormat formatter = AppUtils.getTimeFormat(this.getApplicationContext());
                datePickerButton.setText(dateFormat.format(actualDate));
                timePickerButton.setText(formatter.format(actualDate));
            }
        }
        focusCurrentField();
    }

    // Picker button that opens FormsActivity in PICK mode; the choice comes back under request
    // code 31.
    void addPickerButton2(final FormField formField, LinearLayout layout) {
        Button pickerButton = new Button(this);
        // setAllCaps exists only from API level 14.
        if (Build.VERSION.SDK_INT >= 14) {
            pickerButton.setAllCaps(true);
        }
        // Removing the background makes the button look like plain link text.
        pickerButton.setBackgroundResource(0);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Field values are read from the views before leaving, so unsaved input is not
                // lost while the picker is open.
                refreshFieldValues(false);
                currentField = formField;
                onFieldChanged(formField);

                Intent intent = FormsActivity.createIntent(AdvancedWorkSearchActivity.this, formSpecId, FormsActivity.LaunchMode.PICK,
                        localFormId, null, null, null);
                AdvancedWorkSearchActivity.this.startActivityForResult(intent, 31);
            }
        });
        layout.addView(pickerButton, fieldLayoutParams);
        formField.setView(pickerButton);
        formField.setTextColor(getPrimaryColor());
        AppUtils.styleFieldView(layout, pickerButton, context);
    }

    // The field is disabled when editable is 0, taskStatus is 2, readOnly is true or locked is 1;
    // a null editable, readOnly or locked flag does not disable it.
    void setTextFieldValue(FormField formField, int taskStatus, String currentFieldValue) {
        boolean readonly = formField.getReadOnly() == null ? false : formField.getReadOnly();
        EditText editText = (EditText) formField.getView();
        editText.setText(currentFieldValue);


        if(((formField.getEditable() != null && formField.getEditable() == 0) || (taskStatus == 2)) ||  readonly
                || (formField.getLocked() != null && formField.getLocked() == 1))
            editText.setEnabled(false);
        else
            editText.setEnabled(true);
        editText.setTextColor(formField.getTextColor());
    }

    // Builds two rows of media controls: view and delete, then capture and pick. Each tap records
    // a pending action and its view on the field before any other step runs.
    void addImageControls(final FormField formField, LinearLayout layout) {
        LinearLayout imageControlsLayout = new LinearLayout(this);
        imageControlsLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout editControlsLayout = new LinearLayout(this);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button viewButton = new Button(this);
        viewButton.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.ic_action_full_screen), null, null, null);
        viewButton.setText(R.string.view_image_or_signature_form);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_VIEW_MEDIA);
                formField.setSecondaryView(viewButton);
                currentField = formField;
                focusCurrentField();
                onFieldChanged(formField);
                FieldValue fieldValue = formField.getAttachment();
                // Without a local path the view tap does nothing.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, fieldValue.getMimeType());
                    startActivity(intent);
                }
            }
        });
        viewButton.setId(R.id.view_button);
        editControlsLayout.addView(viewButton, createWeightedLayoutParams());

        final Button deleteButton = new Button(this);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.ic_action_discard), null, null, null);
        deleteButton.setText(R.string.delete_image_or_signature_form);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_DELETE_MEDIA);
                formField.setSecondaryView(deleteButton);
                currentField = formField;
                FieldValue value = formField.getAttachment();

                String oldPath = value.getLocalPath();

                // The field is cleared and the form refreshed before any file is removed, so the
                // form never points at a deleted file.
                value.setLocalPath(null);
                value.setMimeType(null);
                refreshForm(true,false, RefreshSource.FromNormal, false);
                // Only files inside the app's media directory are deleted, and only when
                // isReferenced is false.
                if(!TextUtils.isEmpty(oldPath) && oldPath.startsWith(AppUtils.getMediaDirectoryPath())) {

                    if(isReferenced(oldPath)) {
                        // This early return also skips onFieldChanged for the field.
                        return;
                    }
                    File oldFile = new File(oldPath);
                    if(oldFile.delete()) {
                        Toast.makeText(AdvancedWorkSearchActivity.this, "Deleted "+oldPath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedWorkSearchActivity.this, "Could not delete "+oldPath, Toast.LENGTH_LONG).show();
                    }
                }
                onFieldChanged(formField);

            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createWeightedLayoutParams());

        editControlsLayout.setId(R.id.edit_controls_layout);
        imageControlsLayout.addView(editControlsLayout, fieldLayoutParams);

        LinearLayout pickerControlsLayout = new LinearLayout(this);
        pickerControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button captureButton = new Button(this);
        captureButton.setBackgroundResource(0);
        captureButton.setTextColor(getPrimaryColor());
        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraCaptureRequested = true;
                formField.setPendingAction(ACTION_CAPTURE_MEDIA);
                formField.setSecondaryView(captureButton);
                currentField = formField;
                onFieldChanged(formField);

                // Request code 12 also retries the capture in onRequestPermissionsResult.
                captureImage(12);
            }
        });
        captureButton.setId(R.id.capture_button);
        pickerControlsLayout.addView(captureButton, createWeightedLayoutParams());

        final Button imagePickerButton = new Button(this);
        imagePickerButton.setBackgroundResource(0);
        imagePickerButton.setTextColor(getPrimaryColor());
        imagePickerButton.setText(R.string.pick_image_or_signature_form);
        imagePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_PICK_MEDIA);
                formField.setSecondaryView(imagePickerButton);
                currentField = formField;
                onFieldChanged(formField);
                // Request code 3 marks the result as a picked image.
                pickImage(3);

            }
        });

        pickerControlsLayout.addView(imagePickerButton, createWeightedLayoutParams());

        imageControlsLayout.addView(pickerControlsLayout, fieldLayoutParams);
        imagePickerButton.setId(R.id.pick_button);

        layout.addView(imageControlsLayout, fieldLayoutParams);
        formField.setView(imageControlsLayout);
        formField.setTextColor(getPrimaryColor());
    }

    void setEmployeePickerValue(FormField formField, int taskStatus, String currentFieldValue) {

        Button pickerButton = (Button) formField.getView();
        employeeRepository.getSelectedEmployee();

        if(TextUtils.isEmpty(currentFieldValue)) {
            // The label comes from the "label_employee_singular" preference, defaulting to
            // "Employee", lower-cased: "Pick a employee".
            pickerButton.setText("Pick a "+preferences.getString("label_employee_singular", "Employee").toLowerCase());
        } else {
            pickerButton.setText(currentFieldValue);
        }

        if (((formField.getEditable() != null && formField.getEditable() == 0)|| (taskStatus == 2)) ||
                (formField.getLocked() != null && formField.getLocked() == 1)) {
            pickerButton.setEnabled(false);
        } else {
            pickerButton.setEnabled(true);
        }
        applyTextColor(formField);

    }

    // Location picker: an edit text plus a button that opens the map picker under request code 7.
    void addLocationPicker(final FormField formField, LinearLayout layout) {
        EditText placeText = new EditText(this);

        placeText.setId(R.id.pick_location_edittext);
        final Button pickLocationButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            pickLocationButton.setAllCaps(true);
        }
        pickLocationButton.setBackgroundResource(0);
        pickLocationButton.setTextColor(getPrimaryColor());

        placeText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        pickLocationButton.setId(R.id.pick_location_button);
        pickLocationButton.setText(R.string.pick_a_location);
        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location tap records ACTION_PICK_MEDIA as its pending action, the same code
                // the image pick button uses.
                formField.setPendingAction(ACTION_PICK_MEDIA);
                formField.setSecondaryView(pickLocationButton);
                currentField = formField;
                onFieldChanged(formField);

                Intent intent = new Intent(AdvancedWorkSearchActivity.this, LocationPickerFromMapActivity.class);
                try
                {
                    // The value is read as "latitude,longitude": "12.97,77.59" gives latitude
                    // 12.97 and longitude 77.59. An empty value or one with no comma opens the map
                    // with no start point.
                    if (!TextUtils.isEmpty(formField.getValue()) && formField.getValue().indexOf(",") != -1) {
                        String coOrdinates[] = formField.getValue().split(",");
                        double latitude = Double.parseDouble(coOrdinates[0]);
                        double longitude = Double.parseDouble(coOrdinates[1]);

                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                    }

                    AdvancedWorkSearchActivity.this.startActivityForResult(intent, 7);
                }catch (NumberFormatException exception){

                }
            }
        });

        LinearLayout placePickerLayout = new LinearLayout(this);
        placePickerLayout.setOrientation(LinearLayout.VERTICAL);
        placePickerLayout.addView(placeText, fieldLayoutParams);
        placePickerLayout.addView(pickLocationButton, fieldLayoutParams);
        layout.addView(placePickerLayout, fieldLayoutParams);
        if((allowFocusDate && formField.hasDateDependents()) || (allowFocusPick && formField.hasPickDependents())) {
            placeText.setOnFocusChangeListener(this);
        }
        // A pending action already on the field is kept when the controls are rebuilt; otherwise
        // it defaults to view on the edit text.
        if(formField.getPendingAction() == null) {
            formField.setPendingAction(ACTION_VIEW_MEDIA);
            formField.setSecondaryView(placeText);
        }
        formField.setView(placePickerLayout);
        // The tag lets the shared focus listener find the field from the view.
        placeText.setTag(formField);
        placeText.setOnFocusChangeListener(AdvancedWorkSearchActivity.this);

        AppUtils.styleFieldView(layout, placeText, context);
    }

    void bindPickListButton(FormField dorsanexFields, int tValues, String value, int formStatus,
                            int formId) {
        Button pickButton = (Button) dorsanexFields.getView();
        String filter = null;
        // A hidden field loses its value and display value so that no stale selection is shown or
        // kept.
        if (!dorsanexFields.isVisible()) {
            dorsanexFields.setValue(null);
            dorsanexFields.setDisplayValue(null);
            value = "";
        } else {
            List<String> items = new ArrayList<String>();
            if (formStatus == 1) {
                ArrayList<FilterCriteria> criteria = (ArrayList<FilterCriteria>) loadFormValues(
                        dorsanexFields, 1, null);
                filter = customEntityDao.buildWhereClause(criteria, "",
                        Long.parseLong(dorsanexFields.getTypeExtra()));
                FilterResult filterResult2 = cachedFilteringResults
                        .get(dorsanexFields.getIdentifier());
                // A cached result is dropped when the field's current value fails isWithinAnyLimit
                // against the cached ids. The value must parse as a long here, or
                // NumberFormatException is thrown.
                if (!TextUtils.isEmpty(dorsanexFields.getValue())
                        && filterResult2 != null
                        && !isWithinAnyLimit(filterResult2.getIds(),
                        Long.parseLong(dorsanexFields.getValue()))) {
                    filterResult2 = null;
                }
                // A cached result is refetched when there is none or when its filter differs from
                // the freshly built one, ignoring case. The result is then stored back under the
                // same key, so the next bind can reuse it while the criteria stay unchanged.
                if (filterResult2 == null
                        || (filterResult2 != null && !filter
                        .equalsIgnoreCase(filterResult2.getWhereClause()))) {
                    filterResult2 = customEntityDao
                            .getFilterResult(filter, Long.parseLong(dorsanexFields
                                    .getTypeExtra()));
                }
                filterResult2.setKey(dorsanexFields.getIdentifier());
                cachedFilteringResults.put(dorsanexFields.getIdentifier(), filterResult2);
                items = filterResult2.getIds();
            } else if (formStatus == 2) {
                // Section fields are cached per section instance
                String cacheKey = null;
                // The key is the identifier plus the section instance in brackets, e.g. "f12[3]"
                // for instance 3. A field with neither a value nor a default shares the key
                // "f12[-1]", and only then is the SectionField cast skipped.
                if (dorsanexFields.getValue() == null
                        && dorsanexFields.getDefaultValue() == null) {
                    cacheKey = dorsanexFields.getIdentifier() + "["
                            + -1 + "]";
                } else {
                    cacheKey = dorsanexFields.getIdentifier() + "["
                            + ((SectionField) dorsanexFields).getInstanceIndex() + "]";
                }

                ArrayList<FilterCriteria> criteria = (ArrayList<FilterCriteria>) loadFormValues(
                        dorsanexFields, 2, formId);

                filter = customEntityDao.buildWhereClause(criteria, "",
                        Long.parseLong(dorsanexFields.getTypeExtra()));

                FilterResult filterResult2 = cachedFilteringResults
                        .get(cacheKey);
                if (!TextUtils.isEmpty(dorsanexFields.getValue())
                        && filterResult2 != null
                        && !isWithinAnyLimit(filterResult2.getIds(),
                        Long.parseLong(dorsanexFields.getValue()))) {
                    filterResult2 = null;
                }
                if (filterResult2 == null
                        || (filterResult2 != null && !filter
                        .equalsIgnoreCase(filterResult2.getWhereClause()))) {
                    filterResult2 = customEntityDao
                            .getFilterResult(filter, Long.parseLong(dorsanexFields
                                    .getTypeExtra()));
                }
                filterResult2.setKey(cacheKey);
                cachedFilteringResults.put(cacheKey, filterResult2);
                items = filterResult2.getIds();
            }
            // The value is cleared only when there is no list or more than one candidate and the
            // value is not among them. A single-candidate list keeps whatever value is set. For a
            // formStatus other than 1 or 2, items stays empty, so nothing is cleared.
            if (items == null || items.size() > 1) {
                int idx = AppUtils.indexOf(items,
                        dorsanexFields.getValue());
                if (idx == -1) {
                    dorsanexFields.setValue(null);
                    dorsanexFields.setDisplayValue(null);
                    value = "";
                }
            }
        }

        if (TextUtils.isEmpty(value)) {
            pickButton.setText("Pick " + dorsanexFields.getLabel());
        } else {
            pickButton.setText(value);
        }

        // A null editable or readOnly counts as allowed. The button is disabled only for editable
        // 0, readOnly 1 or tValues 2.
        if ((dorsanexFields.getEditable() != null && dorsanexFields.getEditable() == 0)
                || tValues == 2
                || (dorsanexFields.getLocked() != null && dorsanexFields.getLocked() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }
        pickButton.setTextColor(dorsanexFields.getTextColor());
    }

    void addMultiSelectButton(final FormField question, LinearLayout questionLayout,
                              int formStatus) {
        Button wView = new Button(this);
        // setAllCaps exists only from API 14.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            wView.setAllCaps(true);
        }
        wView.setBackgroundResource(0);
        wView.setTextColor(getPrimaryColor());
        List<String> availableChoices = new ArrayList<String>();
        // formStatus 1 reads names from choiceMapper and 2 from dropdownStore, whatever
        // getRequired returns. Any other status leaves no choices.
        if (formStatus == 1) {
            if (question.getRequired()) {
                availableChoices = choiceMapper
                        .getOptionValues(question.getListId());
            } else {
                availableChoices = choiceMapper
                        .getOptionValues(question.getListId());
            }
        } else if (formStatus == 2) {
            if (question.getRequired()) {
                availableChoices = dropdownStore
                        .getOptionValues(question.getListId());
            } else {
                availableChoices = dropdownStore
                        .getOptionValues(question.getListId());
            }
        }
        int numberOfChoices = availableChoices.size();
        String choices[] = availableChoices.toArray(new String[availableChoices
                .size()]);
        boolean selections[] = new boolean[numberOfChoices];
        String defaultValue = question.getDefaultValue();
        if (!TextUtils.isEmpty(defaultValue)) {
            String value = defaultValue;
            if (!TextUtils.isEmpty(value)) {
                value = value.replace(" ", "");
                if (!TextUtils.isEmpty(value)) {
                    // Spaces are stripped before splitting, so "3, 7" becomes ids 3 and 7. Each id
                    // is turned into a name and preselected if present. With duplicate names only
                    // the first match is checked.
                    String s[] = value.split(",");
                    if (s != null) {
                        for (int ii = 0; ii < s.length; ii++) {
                            s[ii] = s[ii].trim();
                            if (formStatus == 1) {
                                s[ii] = choiceMapper
                                        .getOptionValue(
                                                Long.parseLong(s[ii]));
                            } else if (formStatus == 2) {
                                s[ii] = dropdownStore
                                        .getOptionValue(Long.parseLong(s[ii]));
                            }
                            if (availableChoices.contains(s[ii])) {
                                int idx = availableChoices.indexOf(s[ii]);
                                selections[idx] = true;
                            }
                        }
                    }
                }
            }
        }
        ChoicePickerClickListener handler = new ChoicePickerClickListener(
                this, question, choices, selections, wView);
        wView.setOnClickListener(handler);
        questionLayout.addView(wView, fieldLayoutParams);
        question.setView(wView);
        AppUtils.styleFieldView(questionLayout, wView, context);
    }

    void bindFormPickButton(FormField dorsanexFields, int tValues, String value) {
        Button pickFormButton = (Button) dorsanexFields.getView();
        if (TextUtils.isEmpty(value)) {
            // With the default label this reads "Pick a form". The preference text is lowercased.
            String lblTxt = "Pick a " + preferences.getString("label_form_singular", "Form").toLowerCase();
            pickFormButton.setText(lblTxt);
        } else {
            pickFormButton.setText(value);
        }

        if ((dorsanexFields.getEditable() != null && dorsanexFields.getEditable() == 0)
                || tValues == 2
                || (dorsanexFields.getLocked() != null && dorsanexFields.getLocked() == 1)) {
            pickFormButton.setEnabled(false);
        } else {
            pickFormButton.setEnabled(true);
        }
        pickFormButton.setTextColor(dorsanexFields.getTextColor());
    }

    void addEntityPickerList(final FormField dorsanexFields,
                             LinearLayout questionLayout) {
        LinearLayout pickedEntitiesLayout = new LinearLayout(this);
        pickedEntitiesLayout.setOrientation(LinearLayout.VERTICAL);
        Button wView = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            wView.setAllCaps(true);
        }
        wView.setBackgroundResource(0);
        String lookupValue = dorsanexFields.getValue();
        if (!TextUtils.isEmpty(lookupValue)) {
            String value = lookupValue;
            // The stored value may be a bracketed list such as "[12, 45]". It becomes the ids "12"
            // and "45", each shown as a row with its display name and an X to remove it.
            value = value.replace("[", "");
            value = value.replace("]", "");
            value = value.trim();
            String s[] = value.split(",");
            if (s != null && s.length > 0) {
                for (int ii = 0; ii < s.length; ii++) {

                    s[ii] = s[ii].trim();
                    LinearLayout horizontalPickedEntityLayout = new LinearLayout(
                            this);
                    horizontalPickedEntityLayout
                            .setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    fieldLayoutParams.leftMargin = 0;
                    fieldLayoutParams.rightMargin = 0;
                    fieldLayoutParams.topMargin = 0;
                    fieldLayoutParams.bottomMargin = 0;
                    TextView displayNameTextView = new TextView(this);

                    displayNameTextView.setTextAppearance(this,
                            android.R.style.TextAppearance_Medium);
                    displayNameTextView.setPadding(0, 10, 0, 5);
                    displayNameTextView.setText(customEntityDao
                            .getCustomEntityName(Long
                                    .parseLong(s[ii])));
                    horizontalPickedEntityLayout.addView(displayNameTextView,

                            fieldLayoutParams);
                    LinearLayout.LayoutParams deleteFieldLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    deleteFieldLayoutParams.leftMargin = 6;
                    deleteFieldLayoutParams.rightMargin = 0;
                    deleteFieldLayoutParams.topMargin = 0;
                    deleteFieldLayoutParams.bottomMargin = 0;
                    TextView deleteTextView = new TextView(this);
                    deleteTextView.setTextAppearance(this,
                            android.R.style.TextAppearance_Medium);
                    deleteTextView.setPadding(0, 10, 0, 5);
                    deleteTextView.setText(" X ");
                    deleteTextView.setTag(R.id.delete_list_item, s[ii]);
                    deleteTextView
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The id to remove travels in the view tag. After removal the
                                    // form is reloaded, so the rows are rebuilt from the new
                                    // value.
                                    String idToDelete = (String) v
                                            .getTag(R.id.delete_list_item);
                                    String idList = dorsanexFields.getValue();
                                    if (!TextUtils.isEmpty(idList)
                                            && !TextUtils
                                            .isEmpty(idToDelete)) {
                                        String ids[] = idList.split(",");
                                        idList = AppUtils.removeValue(
                                                ids, idToDelete);
                                        dorsanexFields.setValue(idList);
                                    }
                                    currentField = dorsanexFields;
                                    loadFormAsync(RefreshSource.FromNormal);
                                }
                            });
                    horizontalPickedEntityLayout.addView(deleteTextView,
                            deleteFieldLayoutParams);
                    pickedEntitiesLayout.addView(
                            horizontalPickedEntityLayout, buttonLayoutParams);
                    AppUtils.applyListDividers(this, pickedEntitiesLayout);
                }
                pickedEntitiesLayout.setBackgroundColor(getResources()
                        .getColor(R.color.light_grey));
            }
        }
        wView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                currentField = dorsanexFields;
                onFieldChanged(dorsanexFields);
                String ids[] = null;
                // The current value takes precedence. The default is used only when the value is
                // empty, and with neither, ids stays null.
                if (!TextUtils.isEmpty(dorsanexFields.getValue())) {
                    String lookupValue = dorsanexFields.getValue();
                    if (!TextUtils.isEmpty(lookupValue)) {
                        ids = lookupValue.replaceAll(" ", "").split(",");
                    }
                } else if (!TextUtils
                        .isEmpty(dorsanexFields.getDefaultValue())) {
                    String lookupValue = dorsanexFields.getDefaultValue();
                    if (!TextUtils.isEmpty(lookupValue)) {
                        lookupValue.replace(" ", "");
                        // Default ids are mapped to local ids. An id with no local match is passed
                        // on unchanged.
                        ids = lookupValue.split(",");
                        // Default values hold ids that are mapped to their local ids
                        for (int ii = 0; ii < ids.length; ii++) {

                            ids[ii] = ids[ii].trim();
                            Long memId = customEntityDao
                                    .getLocalId(
                                            Long.parseLong(ids[ii]));
                            if (memId != null) {
                                ids[ii] = "" + memId;
                            }
                        }
                    }
                }
                Intent i = new Intent(AdvancedWorkSearchActivity.this,
                        EntitiesForMultiListActivity.class);
                i.setAction("pick");
                i.putExtra("ids", ids);
                i.putExtra("_id", Long
                        .parseLong(dorsanexFields.getTypeExtra()));
                startActivityForResult(i, 9);
            }
        });
        questionLayout.addView(pickedEntitiesLayout, fieldLayoutParams);
        questionLayout.addView(wView, fieldLayoutParams);
        // The picked-list layout is the value view while the pick button takes focus, so the
        // rebinding code sees the list and focus goes to the button.
        dorsanexFields.setView(pickedEntitiesLayout);
        dorsanexFields.setTextColor(getPrimaryColor());
        dorsanexFields.setSecondaryView(wView);
        String displayName = dorsanexFields.getLabel();
        wView.setText("Click to pick " + displayName);
    }

    void bindMediaButtons(FormField dorsanexFields, int tValue) {
        LinearLayout layout = (LinearLayout) dorsanexFields.getView();
        FieldValue mediaAnswer = dorsanexFields.getAttachment();

        LinearLayout editControlsLayout = (LinearLayout) layout
                .findViewById(R.id.edit_controls_layout);

        Button viewButton = layout.findViewById(R.id.view_button);
        Button deleteButton = layout.findViewById(R.id.delete_button);
        Button captureButton = layout.findViewById(R.id.capture_button);
        Button pickBtn = layout.findViewById(R.id.pick_button);

        // Edit controls show only when there is a local path or a media id. Viewing needs a local
        // file, so media known only by id cannot be viewed.
        if (mediaAnswer == null
                || (TextUtils.isEmpty(mediaAnswer.getLocalPath()) && mediaAnswer
                .getMediaId() == null)) {
            editControlsLayout.setVisibility(View.GONE);
        } else {
            editControlsLayout.setVisibility(View.VISIBLE);

            viewButton.setEnabled(!TextUtils.isEmpty(mediaAnswer
                    .getLocalPath()));

            if ((dorsanexFields.getEditable() != null && dorsanexFields
                    .getEditable() == 0)
                    || tValue == 2
                    || (dorsanexFields.getLocked() != null && (dorsanexFields.getLocked() == 1))) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            editControlsLayout.setVisibility(View.VISIBLE);
        }

        if ((dorsanexFields.getEditable() != null && dorsanexFields
                .getEditable() == 0)
                || tValue == 2
                || (dorsanexFields.getLocked() != null && dorsanexFields.getLocked() == 1)) {
            captureButton.setEnabled(false);
            pickBtn.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickBtn.setEnabled(true);
        }
        // The gallery preference only ever disables pick; the default true leaves the editability
        // rule in charge.
        if (!preferences.getBoolean("pickFromGallary", true)) {
            pickBtn.setEnabled(false);
        }
        viewButton.setTextColor(dorsanexFields.getTextColor());
        deleteButton.setTextColor(dorsanexFields.getTextColor());
        captureButton.setTextColor(dorsanexFields.getTextColor());
        pickBtn.setTextColor(dorsanexFields.getTextColor());

        // Restore focus to the button that was last used on this field
        if (currentField != null && dorsanexFields.equals(currentField)) {
            if (currentField.getSecondaryView() != null
                    && currentField.getPendingAction() != null) {
                if (currentField.getPendingAction() == ACTION_VIEW_MEDIA) {
                    currentField.setSecondaryView(viewButton);
                    dorsanexFields.setSecondaryView(viewButton);
                } else if (currentField.getPendingAction() == ACTION_DELETE_MEDIA) {
                    currentField.setSecondaryView(deleteButton);
                    dorsanexFields.setSecondaryView(deleteButton);
                } else if (currentField.getPendingAction() == ACTION_CAPTURE_MEDIA) {
                    currentField.setSecondaryView(captureButton);
                    dorsanexFields.setSecondaryView(captureButton);
                } else if (currentField.getPendingAction() == ACTION_PICK_MEDIA) {
                    currentField.setSecondaryView(pickBtn);
                    dorsanexFields.setSecondaryView(pickBtn);
                }
                focusCurrentField();
            }
        }

    }

    void addImageControls2(final FormField dorsanexFields,
                          LinearLayout questionLayout) {
        LinearLayout imageControlsLayout = new LinearLayout(this);
        imageControlsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout mainImageControlsLayout = new LinearLayout(this);
        mainImageControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button viewBtn = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            viewBtn.setAllCaps(true);
        }
        viewBtn.setBackgroundResource(0);
        viewBtn.setText(R.string.view_image_or_signature_form);
        viewBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dorsanexFields.setPendingAction(ACTION_VIEW_MEDIA);
                dorsanexFields.setSecondaryView(viewBtn);
                currentField = dorsanexFields;
                focusCurrentField();
                onFieldChanged(dorsanexFields);
                FieldValue existingAnswer = dorsanexFields.getAttachment();
                if (!TextUtils.isEmpty(existingAnswer.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri photoURI = null;
                    File file = new File(existingAnswer.getLocalPath());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(
                                AdvancedWorkSearchActivity.this,
                                "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        photoURI = Uri.fromFile(file);
                    }
                    intent.setDataAndType(photoURI, existingAnswer.getMimeType());
                    startActivity(intent);
                }
            }
        });
        // These ids let bindMediaButtons find the buttons and the edit row with findViewById.
        // Changing them breaks that lookup.
        viewBtn.setId(R.id.view_button);
        mainImageControlsLayout.addView(viewBtn, createWeightedLayoutParams());

        Button deleteButton = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dorsanexFields.setPendingAction(ACTION_DELETE_MEDIA);
                dorsanexFields.setSecondaryView(deleteButton);
                currentField = dorsanexFields;
                FieldValue existingAnswer = dorsanexFields.getAttachment();
                String path = existingAnswer.getLocalPath();
                // The answer is cleared and the form refreshed before the file is touched, so the
                // field shows empty even if the delete then fails.
                existingAnswer.setLocalPath(null);
                existingAnswer.setMediaId(null);
                refreshForm(true, false, RefreshSource.FromNormal, false);
                // Only files inside the app's media directory are removed
                if (!TextUtils.isEmpty(path) && path.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // A file still reported in use by isReferenced is kept, and onFieldChanged is
                    // skipped on this path.
                    if (isReferenced(path)) {
                        return;
                    }
                    File f = new File(path);
                    if (f.delete()) {
                        Toast.makeText(AdvancedWorkSearchActivity.this, "Deleted " + path,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedWorkSearchActivity.this,
                                "Could not delete " + path, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                onFieldChanged(dorsanexFields);
            }
        });

        deleteButton.setId(R.id.delete_button);
        mainImageControlsLayout.addView(deleteButton, createWeightedLayoutParams());
        mainImageControlsLayout.setId(R.id.edit_controls_layout);
        imageControlsLayout.addView(mainImageControlsLayout, fieldLayoutParams);

        LinearLayout captureControlsLayout = new LinearLayout(this);

        captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button captureButton = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dorsanexFields.setPendingAction(ACTION_CAPTURE_MEDIA);
                dorsanexFields.setSecondaryView(captureButton);
                currentField = dorsanexFields;
                onFieldChanged(dorsanexFields);
                captureSignature(13);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureControlsLayout.addView(captureButton, createWeightedLayoutParams());

        Button pickButton = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_image_or_signature_form);
        pickButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                dorsanexFields.setPendingAction(ACTION_PICK_MEDIA);
                dorsanexFields.setSecondaryView(pickButton);
                currentField = dorsanexFields;
                onFieldChanged(dorsanexFields);
                pickSignatureImage(4);
            }
        });
        pickButton.setId(R.id.pick_button);
        captureControlsLayout.addView(pickButton, createWeightedLayoutParams());
        imageControlsLayout.addView(captureControlsLayout, fieldLayoutParams);
        questionLayout.addView(imageControlsLayout, fieldLayoutParams);
        dorsanexFields.setView(imageControlsLayout);
        dorsanexFields.setTextColor(getPrimaryColor());
    }

    void bindLocationField(FormField dorsanexFields, int tValue,
            String displayValue) {
        LinearLayout layout = (LinearLayout) dorsanexFields.getView();
        EditText type = (EditText) layout
                .findViewById(R.id.pick_location_edittext);
        if (dorsanexFields.getRequired()) {
            type.setHint("Required");
        } else {
            type.setHint("Optional");
        }
        type.setText(displayValue);

        Button plbtn = (Button) layout
                .findViewById(R.id.pick_location_button);
        if ((dorsanexFields.getEditable() != null && dorsanexFields
                .getEditable() == 0)
                || tValue == 2
                || (dorsanexFields.getLocked() != null && dorsanexFields.getLocked() == 1)) {
            type.setEnabled(false);
            plbtn.setEnabled(false);
        } else {
            type.setEnabled(true);
            plbtn.setEnabled(true);
        }
        applyTextColor(dorsanexFields);
        type.setTextColor(dorsanexFields.getTextColor());
        if (currentField != null && dorsanexFields.equals(currentField)) {
            if (currentField.getSecondaryView() != null
                    && currentField.getPendingAction() != null) {
                // Location fields reuse the media action codes: ACTION_VIEW_MEDIA means the text
                // box and ACTION_PICK_MEDIA means the pick button.
                if (currentField.getPendingAction() == ACTION_VIEW_MEDIA) {
                    currentField.setSecondaryView(type);
                    dorsanexFields.setSecondaryView(type);
                } else if (currentField.getPendingAction() == ACTION_PICK_MEDIA) {
                    currentField.setSecondaryView(plbtn);
                    dorsanexFields.setSecondaryView(plbtn);
                }
                focusCurrentField();
            }
        }
    }

    void addSpinnerField3(final FormField dorsanexFields,
                         LinearLayout questionLayout) {
        Spinner qn3 = new Spinner(this);
        // The spinner is attached and set as the value view before its selection is bound.
        questionLayout.addView(qn3, fieldLayoutParams);
        dorsanexFields.setView(qn3);
        bindSpinnerSelection(qn3, dorsanexFields);
        AppUtils.styleFieldView(questionLayout, qn3, context);
    }

    void bindMultiPickButton(FormField dorsanexFields, int tValue,
            String displayValue) {
        Button pickButton = (Button) dorsanexFields.getView();
        if (TextUtils.isEmpty(displayValue)) {
            pickButton.setText("Pick " + dorsanexFields.getLabel() + "(s)");
        } else {
            pickButton.setText(displayValue);
        }
        if ((dorsanexFields.getEditable() != null && dorsanexFields
                .getEditable() == 0)
                || tValue == 2
                || (dorsanexFields.getLocked() != null && dorsanexFields.getLocked() == 1)) {
            pickButton.setEnabled(false);
        } else {
            pickButton.setEnabled(true);
        }
        applyTextColor(dorsanexFields);
    }

    void addDatePickerButton2(final FormField dorsanexFields,
                             LinearLayout questionLayout) {
        Button wView = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            wView.setAllCaps(true);
        }
        wView.setBackgroundResource(0);
        wView.setTextColor(getPrimaryColor());
        wView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                currentField = dorsanexFields;
                onFieldChanged(dorsanexFields);
                Calendar cal = Calendar.getInstance();
                Date dt = currentTimeOnly();
                cal.setTime(dt);
                String defaultValue = dorsanexFields.getDefaultValue();
                // Default value is stored as "HH:mm"
                if (!TextUtils
                        .isEmpty(defaultValue)) {
                    String value = defaultValue;
                    // The fixed offsets need at least five characters with two-digit parts:
                    // "09:30" gives hour 9 and minute 30. A shorter string throws
                    // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
                    int hour = Integer.parseInt(value.substring(0, 2));
                    int minute = Integer.parseInt(value.substring(3, 5));
                    dt = AppUtils.toTimeOfDay(hour, minute);
                    cal.setTime(dt);
                }
                datePickerDialog = new AppTimePickerDialog(0,
                        AdvancedWorkSearchActivity.this,
                        AdvancedWorkSearchActivity.this, cal);
                datePickerDialog.show();
            }
        });
        // The focus listener is attached only when the matching flag and the field both allow
        // focus picking.
        if ((allowFocusDate && dorsanexFields.hasDateDependents())
                || (allowFocusPick && dorsanexFields.hasPickDependents())) {
            wView.setOnFocusChangeListener(this);
        }
        questionLayout.addView(wView, fieldLayoutParams);
        dorsanexFields.setView(wView);
        AppUtils.styleFieldView(questionLayout, wView, context);
    }

    void renderMultiPickList(FormField field, int mode, String value) {
        LinearLayout layout = (LinearLayout) field.getView();
        if (layout != null) {
            layout.removeAllViews();
        }
        String idList = field.getValue();
        if (!TextUtils.isEmpty(idList)) {
            // Accepts ids stored as "[4, 7]" or "4,7"; either gives rows for items 4 and 7. Every
            // entry must parse as a long, or Long.parseLong throws.
            String[] ids = idList.replace("[", "").replace("]", "").trim().split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout rowLayout = new LinearLayout(this);
                    // 0 is LinearLayout.HORIZONTAL, which puts the name and its delete control on
                    // one row.
                    rowLayout.setOrientation(0);
                    // Width 0 with weight 1 lets the name take the space left after the
                    // fixed-width " X " control; -2 is WRAP_CONTENT.
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    nameParams.leftMargin = 0;
                    nameParams.rightMargin = 0;
                    nameParams.topMargin = 0;
                    nameParams.bottomMargin = 0;
                    TextView nameView = new TextView(this);
                    nameView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    nameView.setPadding(0, 10, 0, 5);
                    nameView.setText(customEntityDao.getCustomEntityName(Long.parseLong(ids[i])));
                    rowLayout.addView(nameView, nameParams);
                    LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-2, -2);
                    deleteParams.leftMargin = 6;
                    deleteParams.rightMargin = 0;
                    deleteParams.topMargin = 0;
                    deleteParams.bottomMargin = 0;
                    TextView deleteView = new TextView(this);
                    deleteView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    deleteView.setPadding(0, 10, 0, 5);
                    deleteView.setText(" X ");
                    deleteView.setTag(R.id.delete_list_item, ids[i]);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            String tag = (String) clickedView.getTag(R.id.delete_list_item);
                            String currentIds = field.getValue();
                            if (!TextUtils.isEmpty(currentIds) && !TextUtils.isEmpty(tag)) {
                                String[] items = currentIds.split(",");
                                field.setValue(AppUtils.removeValue(items, tag));
                            }
                            AdvancedWorkSearchActivity.this.selectedField = field;
                            // Rebuilds the form so that the removed id disappears and the field is
                            // rendered again from its updated ids.
                            AdvancedWorkSearchActivity.this.loadFormAsync(RefreshSource.FromNormal);
                        }
                    });
                    // The same lock rule is used for every field type: disable when editable is 0,
                    // read-only is 1, or mode is 2. A null flag counts as unlocked.
                    if (field.getEditable() != null && field.getEditable().intValue() == 0
                            || field.getLocked() != null && field.getLocked().intValue() == 1 || mode == 2) {
                        nameView.setEnabled(false);
                        deleteView.setEnabled(false);
                    } else {
                        nameView.setEnabled(true);
                        deleteView.setEnabled(true);
                    }
                    rowLayout.addView(deleteView, deleteParams);
                    layout.addView(rowLayout, fieldLayoutParams);
                    AppUtils.applyListDividers(this, layout);
                }
                layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
            }
        }
        Button button = (Button) field.getSecondaryView();
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
                || field.getLocked() != null && field.getLocked().intValue() == 1) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button.setTextColor(field.getTextColor());
    }

    void addSpinnerField2(FormField field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, buttonLayoutParams);
        field.setView(spinner);
        bindSpinnerSelection(spinner, field);
        AppUtils.styleFieldView(layout, spinner, appContext);
    }

    void updateMediaField(FormField field, int mode) {
        LinearLayout layout = (LinearLayout) field.getView();
        FieldValue media = field.getAttachment();
        LinearLayout editControlsLayout = layout.findViewById(R.id.edit_controls_layout);
        Button viewButton = layout.findViewById(R.id.view_button);
        Button deleteButton = layout.findViewById(R.id.delete_button);
        Button captureButton = layout.findViewById(R.id.capture_button);
        Button pickButton = layout.findViewById(R.id.pick_button);
        if (TextUtils.isEmpty(media.getLocalPath()) && media.getMediaId() == null) {
            // 8 is View.GONE. View and delete controls show only once there is a local file or a
            // remote id.
            editControlsLayout.setVisibility(8);
        } else {
            // Viewing needs a local file, so a value that exists only remotely stays listed but
            // cannot be opened.
            viewButton.setEnabled(!TextUtils.isEmpty(media.getLocalPath()));
            if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
                    || field.getLocked() != null && field.getLocked().intValue() == 1) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
            // 0 is View.VISIBLE.
            editControlsLayout.setVisibility(0);
        }
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
                || field.getLocked() != null && field.getLocked().intValue() == 1) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
        }
        // The gallery preference overrides the lock rule and can only disable picking, never
        // enable it.
        if (!preferences.getBoolean("pickFromGallary", true)) {
            pickButton.setEnabled(false);
        }
        viewButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());
        // Re-attach the pending media action of the selected field to its freshly created button
        FormField pendingField = this.selectedField;
        if (pendingField != null && field.equals(pendingField) && this.selectedField.getSecondaryView() != null
                && this.selectedField.getPendingAction() != null) {
            if (this.selectedField.getPendingAction() == ACTION_VIEW_MEDIA) {
                this.selectedField.setSecondaryView(viewButton);
                field.setSecondaryView(viewButton);
            } else if (this.selectedField.getPendingAction() == ACTION_DELETE_MEDIA) {
                this.selectedField.setSecondaryView(deleteButton);
                field.setSecondaryView(deleteButton);
            } else if (this.selectedField.getPendingAction() == ACTION_CAPTURE_MEDIA) {
                this.selectedField.setSecondaryView(captureButton);
                field.setSecondaryView(captureButton);
            } else if (this.selectedField.getPendingAction() == ACTION_PICK_MEDIA) {
                this.selectedField.setSecondaryView(pickButton);
                field.setSecondaryView(pickButton);
            }
            // Runs after the rebinding so the pending action targets the button that is now on
            // screen.
            focusCurrentField();
        }
    }

    void updateSpinnerField(FormField field, int mode, String value, int listType) {
        fieldCount++;
        if (mode == 1) {
            countryFieldCount++;
        }
        Spinner spinner = (Spinner) field.getView();
        List list;
        if (listType == 1) {
            list = customEntityDao.getEntityNames(field.getListId());
            // Index 0 is a placeholder, so selection 0 means no value. Real entries are shifted by
            // one.
            list.add(0, "Pick a value");
        } else {
            list = dropdownStore.getOptionValues(field.getListId());
            list.add(0, "Pick a value");
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOf(list, value));
        }
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
                || field.getLocked() != null && field.getLocked().intValue() == 1) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        // The selected view is null until the spinner has been laid out, so the colour is applied
        // only when it exists.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }
    }

    void updateTimeField(FormField field, int mode, String value) {
        Button button = (Button) field.getView();
        if (TextUtils.isEmpty(value)) {
            button.setText(R.string.pick_time);
        } else {
            button.setText(value);
        }
        if (field.getEditable() != null && field.getEditable().intValue() == 0 || mode == 2
                || field.getLocked() != null && field.getLocked().intValue() == 1) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        applyTextColor(field);
    }

    private void onSearchReset() {
    }

    private class FetchWorksTask extends AsyncTask<String, Integer, Long> {

        private List<Work> works = new ArrayList<Work>();


        private boolean markRelevant = false;

        private boolean searchFailed = false;

        FetchWorksTask() {
        }

        protected Long doInBackground(String... urls) {
            preferences = PreferenceStore.getInstance(AdvancedWorkSearchActivity.this.context);
            try {
                // Published before the request, so the filters are exposed even when the search
                // fails.
                WorksFragment.advancedSearchResults = filteredWorkItems;
                markRelevant = onlineWorkHelper.getWorkSpec(currentWorkId).isRelevanceMarkingEnabled();
                String postData = AppUtils.buildSearchJson(filteredWorkItems, getApplicationContext());
                String urlStr = buildAdvancedSearchUrl();

                PreferenceStore pref = PreferenceStore.getInstance(getApplicationContext());
                pref.putString("work_search_url", urlStr);

                OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                Request.Builder builder = new Request.Builder();

                String responseRawText = null;
                RequestBody body = null;

                // The signature is computed over the POST body and added only after the unsigned
                // URL has been stored under "work_search_url".
                urlStr = AppUtils.signUrl(urlStr, postData);
                body = RequestBody.create(jsonMediaType, postData);

                builder.post(body);
                builder.url(urlStr);

                responseRawText = client.newCall(builder.build()).execute().body().string();
                Log.w("AdvWorkSrchActivity", "response "+ responseRawText);

                pref.putString("fetch_searched_works_response_json",responseRawText);

                JSONTokener tokener = new JSONTokener(responseRawText);
                Object obj = tokener.nextValue();

                boolean jsonLoaded = (obj instanceof JSONObject);
                JSONObject jObject = (JSONObject) obj;

                FormJsonParser formParser = new FormJsonParser(getApplicationContext());

                // The response must contain a "forms" key, because JSONObject.get throws when the
                // key is absent. The throwable handler would then skip every work and assignment
                // below.
                Object formObject = jObject.get("forms");
                if (formObject instanceof  JSONObject) {
                    formParser.parse(responseRawText, true);
                }
                AppUtils.parseWorks(AppUtils.getJsonArray(jObject, "works"), works, getApplicationContext());

                // Cleared before parsing so the list holds only local ids from this response. If
                // the request or JSON parsing fails before this point, the previous list is left
                // as it was.
                WorksActivity.downloadableWorkIds.clear();

                for (Work work : works) {
                    // Appends the current employee to the comma-separated list only when the work
                    // type enables relevance marking. For example, "12" becomes "12,34" for
                    // employee 34, and an empty list becomes "34".
                    if ((markRelevant) && (work.isRelevant())) {
                        if (TextUtils.isEmpty(work.getRelevantEmployees())) {
                            work.setRelevantEmployees(String.valueOf(preferences.getEmployeeId()));
                        }
                        else {
                            work.setRelevantEmployees(work.getRelevantEmployees() + "," + preferences.getEmployeeId());
                        }
                    }
                    // This is set by the first work in the response; an empty "works" array leaves
                    // the flag unchanged.
                    if (!WorksActivity.hasNewWorks) {
                        WorksActivity.hasNewWorks = true;
                    }
                    if (!jobStore.workExists(work.getRemoteId())) {

                        if (work.getActionable() == null) {
                            work.setActionable(true);
                        }

                        // Works first stored through this search are always marked actionable,
                        // transient and from advanced search, whatever the server sent.
                        work.setActionable(true);
                        work.setFromAdvancedSearch(true);
                        work.setTransient(true);
                        jobStore.saveWork(work, null, false);
                        // Both new and already stored works go into the list by local id, looked
                        // up through the remote id after any save.
                        WorksActivity.downloadableWorkIds.add(jobStore.getLocalId(work.getRemoteId()));
                        // Only works first stored by this search are collected here. Works that
                        // already existed locally are never passed to deleteSelectedWorks.
                        selectedIds.add(work.getLocalId());
                    } else {
                        WorksActivity.downloadableWorkIds.add(jobStore.getLocalId(work.getRemoteId()));
                        if (jobStore.getWorkByRemoteId(work.getRemoteId()).getActionable() == null) {
                            work.setActionable(true);
                        }
                    }

                }
                // The same sync start time is passed to both the assignment saver and the
                // invitation saver.
                String syncStartTime = preferences.getString("sqlSyncStartTime");

                // Create work action assignments from JSON

                JSONArray jArray = AppUtils.getJsonArray(jObject,  "workActionAssignments");

                AppUtils.saveWorkActionAssignments(jArray, appContext, assignmentStore, syncStartTime);
                jArray = AppUtils.getJsonArray(jObject,  "workStatus");

                AppUtils.saveWorkStatuses(jArray, getApplicationContext(), workStatusRepository, null);
                LocationDao historyHelper = LocationDao.getInstance(getApplicationContext());
                jArray = AppUtils.getJsonArray(jObject, "workStatusHistories");
                AppUtils.saveWorkStatusHistories(jArray, getApplicationContext(), workStatusHistoryRepository, historyHelper);

                jArray = AppUtils.getJsonArray(jObject, "workSharingMappings");
                AppUtils.saveWorkSharingMappings(jArray, appContext, workSharingStore);

                jArray = AppUtils.getJsonArray(jObject, "workActionInvitations");
                AppUtils.saveWorkActionInvitations(jArray, appContext, actionInvitationDao, syncStartTime);


            } catch (MalformedURLException e) {
                searchFailed = true;
            } catch (IOException e) {
                searchFailed = true;
            } catch (Throwable th) {
                searchFailed = true;
                EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity",
                        "Caught throwable: " + th.toString());
                Log.e("AdvWorkSrchActivity", "Caught throwable: " + th.toString(), th);
            }finally{
                // This runs after a successful parse and after any caught failure, so works saved
                // before a failure are still handed to deleteSelectedWorks. Returning from finally
                // means doInBackground always yields null, so onPostExecute reads searchFailed to
                // tell a failed search from a successful one.
                if (deleteSelectedWorks(selectedIds)) {
                    Log.d("AdvWorkSrchActivity", "Work Actionable and Relevant flag update completed for all works, which are present in the response");
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            if (searchFailed) {
                dismissDialog();
                Toast.makeText(getApplicationContext(), "Search failed. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            // The data intent is empty; results reach the caller only through the static fields
            // filled in doInBackground.
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            dismissDialog();
            finish();
        }
    }

    private class FormDataFetchTask extends AsyncTask<Void, Void, Void> {

        private FormField currentField = null;
        private JSONObject formJson = null;
        OkHttpClient httpClient = null;
        boolean shouldUpdate = true;;
        private Attachment workAction;
        private int sectionIndex;
        private boolean forceRefresh;


        public FormDataFetchTask(Attachment action, int index, boolean shouldForceRefresh){
            workAction = action;	
            sectionIndex = index;
            forceRefresh = shouldForceRefresh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                procedureStore.getAttachment(workAction.getId());
                List<RequestParam> procParams = parameterStore.getParams(workAction.getId());

                Uri.Builder builder =  Uri.parse(workAction.getUrl()).buildUpon();
                if ((procParams != null) && (procParams.size() > 0)) {
                    for (RequestParam param : procParams) {
                        if(param.isFixed()){
                            builder.appendQueryParameter(param.getName(), param.getFixedValue());
                        }else{
                            // currentField keeps the last matched field-bound parameter. The
                            // duplicate-URL check below uses only that field, and with only static
                            // parameters it stays null, so the request is always sent.
                            currentField = findField(param.getFieldKey(), workAction.getFormId(), sectionIndex);
                            if (currentField != null) {
                                String value = getDisplayValue(currentField);
                                // A required field with no value stops the fetch. formJson stays
                                // null and shouldUpdate stays true, so onPostExecute writes ""
                                // into every mapped result field. A network failure clears those
                                // fields the same way.
                                if (TextUtils.isEmpty(value) && currentField.getRequired()) {
                                    return null;
                                }
                                // Optional empty values are left out of the query string instead
                                // of being sent empty.
                                if (!TextUtils.isEmpty(value)) {
                                    builder.appendQueryParameter(param.getName(), value);
                                }
                            }
                        }
                    }
                }
                String requestUrl = builder.build().toString();

                /*
                 * If the current field already fetched this same URL,
                 * the data is not fetched again unless a refresh is forced.
                 */
                if ((currentField != null) && (currentField.getFetchedUrl() != null) 
                        && !forceRefresh
                        && (requestUrl.equalsIgnoreCase(currentField.getFetchedUrl()))) {
                    shouldUpdate = false;
                    return null;
                }

                if (currentField != null) {
                    // The URL is recorded before the request is sent. A later call with the same
                    // URL is skipped even if this request fails, unless forceRefresh is set.
                    currentField.setFetchedUrl(requestUrl);
                }

                if (requestUrl == null) {
                    return null;
                }
                // The signature covers the full URL including its query, so it must be computed
                // before the "signature" parameter itself is appended.
                String sign = UrlSigner.sign(requestUrl, "", "URL_SIGNING_KEY_PLACEHOLDER");
                HttpUrl.Builder urlBuilder = HttpUrl.parse(requestUrl).newBuilder();
                urlBuilder.addQueryParameter("signature", sign);

                requestUrl = urlBuilder.build().toString();
                httpClient = AppUtils.getHttpClient(getApplicationContext());
                Request.Builder builder11 = new Request.Builder();
                builder11.url(requestUrl);

                String responseRawText = null;
                Request builder1 = builder11.build();
                responseRawText = httpClient.newCall(builder1).execute().body().string();


                JSONTokener tokener = new JSONTokener(responseRawText);
                formJson = (JSONObject) tokener.nextValue();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }});
            }
            catch(Exception e){

            }finally {
                if (httpClient != null) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try{
                List<ResultField> fieldDataCollection = fieldStore.getResultFields(workAction.getId());
                if ((fieldDataCollection != null) && (fieldDataCollection.size() > 0)) {
                    for (ResultField fieldData : fieldDataCollection) {
                        String key = fieldData.getRemoteKey();
                        Object value = null;
                        String stringValue;
                        if (formJson != null) {
                            value = AppUtils.getJsonValue(formJson, key);
                        }
                        stringValue = "";
                        if (value != null) {
                            stringValue = value.toString();
                        }

                        // When false, the URL matched the last fetch and the existing field values
                        // are kept.
                        if (shouldUpdate) {
                            setFieldValue(fieldData.getFieldKey(), stringValue, workAction.getFormId(), sectionIndex);
                        }
                    }
                }
            }catch(Exception e){}
            // Exceptions in the loop are swallowed so that the progress state is always cleared.
            isFetching = false;
            supportInvalidateOptionsMenu();
        };

        @Override
        protected void onPreExecute() {
            isFetching = true;
            supportInvalidateOptionsMenu();
            shouldUpdate = true; 
            super.onPreExecute();
        }
    }

    private class RefreshThread extends Thread {

        @Override
        public void run() {
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh runs first on each pass, so the form updates even on the
                        // pass where syncing turns out to be done.
                        refreshForm(false, true, RefreshSource.FromNormal, false);
                    }
                });

                // Sync state is re-read on every pass, so the loop ends as soon as both the form
                // and its sections have nothing pending.
                boolean isOnlineSync = AppUtils.isOnWifi(getApplicationContext());
                boolean syncPending = formFilesDb.hasPendingTransfers(getApplicationContext(), localFormId, isOnlineSync);

                // Once nothing is pending, one last refresh shows the synced state and the thread
                // ends. While anything is still pending, it refreshes about once a second.
                if (!syncPending
                        && !attachmentSyncer.hasPendingTransfers(getApplicationContext(), localFormId, isOnlineSync)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    return;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep also ends the thread, after one final refresh.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    return;
                }
            }
            // This is reached only through the isInterrupted break at the top of the loop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshForm(false, true, RefreshSource.FromNormal, false);
                }
            });
        }
    }

    class LoadWorkDataTask extends AsyncTask<Void, Void, Void> {

        public LoadWorkDataTask(Bundle bundle) {

        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {

            // A localFormId of 0 means there is no local record. One is created here, marked
            // submitted and completed and with no remote id, and editMode is set only on this
            // path.
            if (localFormId == 0) {
                // No local record yet: create a new one for this form spec
                editMode = true;
                // If a local id is found for the spec, it replaces formSpecId before the new
                // record is built, and all spec lookups below use it.
                Long persFormSpecId = formRepository.getLatestFormSpecId(formSpecId);
                if (persFormSpecId != null)
                    formSpecId = persFormSpecId;
                FormRecord2 record = new FormRecord2();
                record.setFormSpecId(formSpecId);
                record.setSubmitted(true);
                record.setRemoteId(null);
                record.setCompleted(true);
                record.setDeleted(false);
                record.setCreatedTime(new Date());
                workRepository.saveForm(record, false, null);
                // localFormId takes the record's id after the save, so onPostExecute and later
                // refreshes work on the new record.
                localFormId = record.getLocalId();
            } else {
                FormRecord2 record = workRepository.getForm(localFormId);
                final String errMsg = formLabel + " cannot be viewed/modified, as it no longer exists locally.";
                if (record == null) {
                    // doInBackground is not on the UI thread, so the toast is posted through
                    // uiHandler.
                    uiHandler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, errMsg, Toast.LENGTH_LONG).show();
                        }
                    }));
                    finish();
                }
            }
            allowFocusPick = conditionEvaluator.hasPickRules(formSpecId);
            allowFocusDate = fieldRuleStore.hasDateRules(formSpecId);
            formEntries = fieldHelper.getFieldSpecs(formSpecId, false, true);
            formItems = new ArrayList<>();
            fieldGroups = formSectionStore.getSections(formSpecId);
            // Both field lists are built only when null, so a reload keeps them. They are built
            // separately from the same formEntries.
            if (originalFields == null)
                originalFields = buildItems(formEntries);
            String formSpecJson = formRepository.getFormSpecJson(formSpecId);
            RuleResult ruleResult = dependencyHelper.evaluateRules(formSpecJson, jobStateId);

            // The form is editable only when opened from job stages and the rule result applies.
            // hasFieldMappings is only ever set true here, never reset.
            if (cameFromJobStages && ruleResult != null && ruleResult.isApplicable()) {
                hasFieldMappingCriteriaEnabled = true;
                String ruleSetJson = ruleResult.getRuleSetJson();
                fieldMappings = ruleSetMapper.parseAutoSelectRules(ruleSetJson);
                if (fieldMappings != null && fieldMappings.size() > 0)
                    hasFieldMappings = true;
            } else {
                hasFieldMappingCriteriaEnabled = false;
            }
            if (cameFromJobWorks) {
                MediaBinding mediaBinding = formFieldMapper.findMediaBinding(formSpecJson, actionSpecId);
                if (mediaBinding != null && mediaBinding.isAvailable()) {
                    String bindingJson = mediaBinding.getBindingJson();
                    workFormMappingSpecs = dataHelper.parseRules(bindingJson);
                    // This is true only for a non-null, non-empty rule list. Every other path
                    // forces it false.
                    hasFieldMappingCriteriaEnabledForWorkActions = workFormMappingSpecs != null && workFormMappingSpecs.size() > 0;
                } else {
                    hasFieldMappingCriteriaEnabledForWorkActions = false;
                }
            } else {
                hasFieldMappingCriteriaEnabledForWorkActions = false;
            }
            if (currentFields == null)
                currentFields = buildItems(formEntries);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            final ActionBar actionBar = getSupportActionBar();
            searchQuery = onlineWorkHelper.buildTitle(currentWorkId);
            AppUtils.styleActionBar(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(searchQuery);
            if (workRepository.getFormName(localFormId) != null) {
                actionBar.setSubtitle(workRepository.getFormName(localFormId).toString());
            }
            if (getIntent() != null) {
                Intent intent = getIntent();
                // The resolved local id is written back into the intent, including the id of a
                // newly created record.
                intent.putExtra("_id", localFormId);
                supportInvalidateOptionsMenu();
            }

            // With more than one section, each section gets a tab and the toolbar scrolls away.
            // With one section, the tabs are hidden.
            if (fieldGroups.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
                for (FormSection section : fieldGroups) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setTag(section);
                    tab.setText(section.getTitle());
                    tabLayout.addTab(tab);
                }
                tabLayout.setOnTabSelectedListener(AdvancedWorkSearchActivity.this);
                Toolbar toolbar = findViewById(R.id.toolbar);
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // scroll | enterAlways
                params.setScrollFlags(5);
                toolbar.setLayoutParams(params);
                refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
                refreshForm(false, true, RefreshSource.FromNormal, false);
                tabLayout.setVisibility(View.GONE);
                Toolbar toolbar = findViewById(R.id.toolbar);
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // enterAlways
                params.setScrollFlags(4);
                toolbar.setLayoutParams(params);
            }

            // Sync is restarted only for records that already existed, not for one created in this
            // load.
            if (!editMode) {
                boolean scheduleSyncRestarted = restartSyncIfNeeded();
            }
            // The fetch state is cleared and isLoading reset before the dialog is dismissed and
            // pending syncs run.
            workRepository.setEditable(localFormId, false);
            isLoading = false;
            supportInvalidateOptionsMenu();
            dismissDialog();
            runPendingSyncs();
        }
    }

    private class FetchFormDetailsTask extends AsyncTask<String, Integer, Long> {
        boolean isStarted = false;
        boolean succeeded = true;
        Bundle bundle;
        public FetchFormDetailsTask(Bundle bundle) {
            this.bundle = bundle;
        }

        private String buildDetailsUrl(long remoteFormId) {
            Uri.Builder url = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext()))
                    .buildUpon()
                    .appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + remoteFormId);
            AppUtils.appendCommonParameters(getApplicationContext(), url, true);
            return url.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            String requestJson;
            FormRecord2 record;
            // This keeps the same task instance from running its body twice.
            if (isStarted)
                return null;
            isStarted = true;
            try {
                String url= "";
                // This action looks the form up by remote id. Any other action uses the current
                // local id.
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id"))  {
                    record = null;
                    // A remoteFormId of 0 skips the local lookup and always goes to the server.
                    if (remoteFormId != 0)
                        record = workRepository.getFormByRemoteId(remoteFormId);
                    if (record != null) {
                        // The fetch is skipped when the record has no remote id or its
                        // details-pending flag is false or null. Only a remote id with a true flag
                        // is fetched. succeeded stays true, so loading continues with the local
                        // id.
                        if (record.getRemoteId() == null || (record.getEditable() != null && !record.getEditable()) || record.getEditable() == null) {
                            localFormId = workRepository.getLocalIdByRemoteId(remoteFormId);
                            return null;
                        }
                    }
                    url = buildDetailsUrl(remoteFormId);
                } else {
                    record = null;
                    if (localFormId != 0)
                        record = workRepository.getForm(localFormId);
                    // With no local record there is nothing to fetch. succeeded stays true, so the
                    // load task still runs.
                    if (record == null) {

                        return null;
                    }
                    if (record.getRemoteId() == null || (record.getEditable() != null && !record.getEditable()) || record.getEditable() == null) {
                        return null;
                    }
                    url = buildDetailsUrl(record.getRemoteId());
                }
                url = AppUtils.signUrl(url, "");
                PreferenceStore cache = PreferenceStore.getInstance(getApplicationContext());
                // Only the URL is cached before the request. The request and response JSON are
                // cached only after a response body has been read, so a network failure leaves
                // just the URL.
                cache.putString("form_details_url", url);
                String accessRequestJson = AppUtils.buildRequestJson(getApplicationContext());
                requestJson = accessRequestJson;
                OkHttpClient client = AppUtils.getHttpClient(getApplicationContext());
                RequestBody body = RequestBody.create(jsonMediaType, accessRequestJson);
                Request.Builder httpRequestBuilder = new Request.Builder();
                httpRequestBuilder.post(body);
                httpRequestBuilder.url(HttpUrl.parse(url));
                Request detailsHttpRequest = httpRequestBuilder.build();
                String detailsResponseJson = client.newCall(detailsHttpRequest).execute().body().string();
                cache.putString("form_details_request_json", requestJson);
                cache.putString("form_details_response_json", detailsResponseJson);
                FormJsonParser parser = null;
                int errCode = 0;
                String errMsg = "";
                JSONObject parsedObject = (JSONObject) (new JSONTokener(detailsResponseJson)).nextValue();
                if (parsedObject instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) parsedObject;
                    // Only codes 7000 and 7001 produce a message and stop the task. Any other code
                    // falls through to normal parsing.
                    if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                        errCode = jsonObject.getInt("code");
                        if (errCode == 7000) {
                            errMsg = formLabel + " not found. Please give valid " + formLabel.toLowerCase() + " form Id.";
                        } else if (errCode == 7001) {
                            errMsg = formLabel + " not accessible.";
                        }
                        if (!TextUtils.isEmpty(errMsg)) {
                            final String errorMessage = errMsg;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Setting succeeded to false makes onPostExecute finish the activity
                            // instead of loading.
                            succeeded = false;
                            return null;
                        }
                    }
                }
                parser = new FormJsonParser(getApplicationContext());
                parser.parse(detailsResponseJson, false);
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    if (parser.getRecords() != null && parser.getRecords().size() > 0) {
                        // In remote-id mode, the first parsed record supplies both ids. If nothing
                        // is parsed, localFormId keeps its value; if that is 0, the load task
                        // creates a new record.
                        record = (FormRecord2) parser.getRecords().get(0);
                        if (record != null) {
                            localFormId = record.getLocalId();
                            formSpecId = record.getFormSpecId();
                        }

                    }
                } else {
                    // In local mode, the fetch state is cleared once the details are parsed.
                    workRepository.setEditable(localFormId, false);
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is an IOException, so its catch must come first. This path
                // and the JSON path close the activity without a toast; only network errors show
                // one.
                succeeded = false;
            } catch (IOException e) {
                succeeded = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                succeeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            dismissDialog();
            // On success the local record is loaded. Any failure closes the activity.
            if (succeeded) {
                try {
                    showMessageDialog(getString(R.string.loading));
                    AsyncTask<Void, Void, Void> fetchFormExistTask = new LoadWorkDataTask(bundle).execute();
                    // The load task runs in the background and finishes in its own onPostExecute.
                } catch (Exception e) {

                }
            } else {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isLoading stays true until the load task's onPostExecute clears it. If the fetch
            // fails, the activity finishes without clearing it.
            isLoading = true;
            showMessageDialog(getString(R.string.loading));
        }
    }
}
