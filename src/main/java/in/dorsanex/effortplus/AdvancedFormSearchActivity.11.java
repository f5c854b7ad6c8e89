package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.Work;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lint warnings about SimpleDateFormat without an explicit locale and about inflating layouts with
 * a null parent are turned off for the whole class, so date formatting or inflation added anywhere
 * here will not be flagged.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})

public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		ActivityCompat.OnRequestPermissionsResultCallback, ApiClientCallbacks {

	private List<ColumnConfig> sections;

	// These two have no access modifier, unlike the other fields, so any class in the same package
	// can read and replace them directly.
	Context context;
	Context appContext;

	private PreferenceStore preferences;
	private CustomerStore customerStore;
	private PreferenceReader fieldMappingHelper;
	private AttachmentStore3 attachmentHelper;
	private AttachmentStore6 attachmentManager2;

	private AttachmentStore actionHandler;

	private ActionRecordRepository codeTranslator;

	private DependencyResolver actionRepository;

	private ActionSpecDao fileHelper;

	private ContactStore answerHelper;

	private ChoiceLookup choiceHelper;
	private DraftRepository eventHelper;
	private ActionSpecRepository2 formSettings;

	private CatalogLookup dashboardStore;
	private EntityLookup approvalStore;
	private CustomerRepository customerRepository;
	private FormRepository formRepository;

	private DateTimeFormatter dropdownLookup;
	private WorkStatusRepository attachmentManager;
	private EnumLookup choiceLookup;
	private CalendarPickerDialog calendarPicker;

	// All four ids are primitive longs, so an id that is never assigned reads as 0 rather than
	// null, and 0 is the only "unset" value code here can test for.
	private long formId2;
	private long formId;
	private long workLocalFormId;
	private long remoteFormId;
	// As primitive booleans these start false, so edit mode, field editing and online processing
	// are all off until something sets them.
	private boolean editMode;
	private boolean allowEditFields;
	private boolean processingOnlineForm;

	private View rootView;
	private LinearLayout footerContainer;
	private LinearLayout buttonContainer;
	private LinearLayout approveButtonLayout;

	private TabLayout tabLayout;
	private TextView statusText;
	private ProgressDialog progressDialog;
	private String pendingDate;
	private boolean hasPendingChanges2;

	private FormSettings settings;

	private ArrayList<FormField> originalFields;

	private ArrayList<FormField> currentFields;
	{
	y5Holder: {
	}
	}
}
