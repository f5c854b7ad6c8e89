/*
 * Shows a single customer record and lets the user view it, edit it or create it, together with
 * its custom form, anniversary dates, quick-link reports and a check-in switch. A cursor loader
 * reads the row into savedCustomer and currentCustomer. onLoadFinished then fills either the
 * read-only views or the edit widgets, depending on editMode, and refreshForm points the
 * FormFragment for that mode at the same record. Saving runs collectFormValues and the checks in
 * saveCustomer, then hands off to the form fragment; the save comes back through saveWithId, which
 * stores the customer. Check-in and check-out move through onCheckedChanged, dialogs keyed by
 * request codes, onActivityResult and the onResult callbacks, while receivers registered in
 * onResume reload the row after a background fetch and restore the switch after a cancelled
 * location request.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.db.CustomerFieldMapStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerTagStore;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.EventRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.QuickLinkStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.Anniversary;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.PhoneContact;
import in.dorsanex.effortplus.model.QuickLink;
import in.dorsanex.effortplus.model.QuickLinkParam;
import in.dorsanex.effortplus.model.SectionEntry;
import in.dorsanex.effortplus.model.Territory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own loader callbacks, check-in switch listener, click handler for the address and
 * coordinate views, criteria result listener, activity callbacks and Google API client callbacks,
 * so many helpers receive this activity as their callback target.
 */
public class CustomerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, CriteriaResultListener, ActivityCallbacks,
        ApiClientCallbacks {

    /**
     * This instance's check-in switch, bound in onCreate.
     */
    private SwitchCompat checkinSwitch;
    /**
     * Static, so every instance shares one client. onCreate replaces it on each start, onReady
     * reuses it or builds a new one, and onDestroy disconnects and clears it only when this
     * instance's callbacks are registered on it.
     */
    public static GoogleApiClient googleApiClient;

    /**
     * Request code for picking the customer's own phone number from the contacts; onActivityResult
     * matches it and writes the number into phoneEditText.
     */
    public int REQUEST_PHONE_CONTACT = 40;
    /**
     * Request code for picking the primary contact's phone; the picked number goes into
     * pcPhoneEditText.
     */
    public int REQUEST_PC_CONTACT = 41;
    /**
     * Request code for picking the secondary contact's phone; the picked number goes into
     * scPhoneEditText.
     */
    public int REQUEST_SC_CONTACT = 42;

    /**
     * Holds the number most recently read from a picked contact; each contact branch of
     * onActivityResult overwrites it before copying it into its own field.
     */
    public String lastPickedValue;

    Context appContext;
    LocationRequest locationRequest;
    Button modifyLocationButton;
    /**
     * Read from preferences in onCreate and again in onResume. When the screen was opened with the
     * add_day_planer action, a true value together with working being false disables the switch,
     * both task buttons and the edit menu item.
     */
    boolean startWorkMandatory;
    boolean working;

    private String action;
    private CriteriaResultListener callbackListener;
    /**
     * Row id of the customer in the local provider. Zero means a new customer: onCreate then
     * forces editMode on, and onCreateLoader appends 0 to the customers URI.
     */
    private long localCustomerId;
    /**
     * True while the edit widgets are shown. It decides which widgets onLoadFinished fills, which
     * form fragment tag is used, which menu items appear and what is saved on rotation.
     */
    private boolean editMode;
    /**
     * Set while the screen walks through contacts picked from the phone book; saving then moves on
     * to the next contact instead of only closing.
     */
    private boolean fromContact;
    /**
     * Non-zero when the starting intent carried CustomerActivities.EXTRA_PARENT_ID; the add-task
     * button then opens CustomerActivities instead of CustomerOptionsActivity.
     */
    private long parentId;
    /**
     * Day plan looked up when day-plan approval is enabled; its status, 0 or -1, blocks check-in
     * and adding tasks with a toast.
     */
    private long dayPlanId;
    /**
     * Baseline copy of the loaded row that hasUnsavedChanges compares against. onLoadFinished
     * replaces it only when it is missing or partial, so edits made in currentCustomer never reach
     * it.
     */
    private Customer savedCustomer;
    /**
     * Working copy shown and edited on screen. collectFormValues writes the widget values into it,
     * and in edit mode it survives recreation through onSaveInstanceState.
     */
    private Customer currentCustomer;
    private CustomerRepository customerRepository;
    private EnumLookup enumLookup;
    private TerritoryRepository territoryRepository;
    private PreferenceStore preferenceStore;
    private CountryCatalog countryCatalog;
    private FormSpecRepository formSpecRepository;
    private CustomerFieldMapStore sectionProvider;
    private CustomerTagStore customerTagStore;
    private QuickLinkStore quickLinkStore;
    private FieldValueRepository fieldValueRepository;
    private DayPlanRepository dayPlanStore;
    private EventRepository anniversaryStore;
    private EventRepository anniversaryTypes;
    /**
     * Scratch record shared by saveWithId and the date-picker buttons; each writer replaces it
     * with a new Anniversary before filling and storing it.
     */
    private Anniversary anniversaryDate;
    /**
     * Same object as this; used inside anonymous listeners, where this would name the listener
     * instead of the activity.
     */
    private CustomerActivity self;

    private Handler handler = new Handler();
    /**
     * Registered for the FETCH_CUSTOMER_DONE action in onResume and unregistered in onPause, so it
     * only reloads the row while the screen is in front.
     */
    private FetchDoneReceiver fetchDoneReceiver = new FetchDoneReceiver();
    /**
     * Registered for actionLocationCancel in onResume and unregistered in onPause; it restores the
     * switch when a location settings request is refused.
     */
    private LocationCancelReceiver locationCancelReceiver = new LocationCancelReceiver();
    /**
     * True while FetchCustomerService runs; onCreateOptionsMenu shows the progress spinner from
     * it, and FetchDoneReceiver sets it back to false.
     */
    private boolean fetchRunning;
    /**
     * Stays false until the first touch or key event reaches onUserInteraction, so the type
     * spinner's listener ignores the selection the spinner makes while its adapter is being set.
     */
    private boolean userInteracted = false;
    /**
     * Preference read once in onCreate; when false, all three contact-picker buttons are hidden.
     */
    private boolean pickContactFromPhoneBook;
    /**
     * Index into selectedContacts of the contact this instance fills, read from the contactsCount
     * extra in openNextContact (0 when missing).
     */
    private int contactIndex = 0;
    /**
     * Contacts chosen for bulk creation; each new instance receives the whole list and picks its
     * own entry by index.
     */
    private ArrayList<PhoneContact> selectedContacts;

    /**
     * Customer types. A spinner position equals the list index plus one, because position 0 holds
     * "Uncategorized".
     */
    private List<CustomFieldDefinition> categories;
    /**
     * Territories. A spinner position equals the list index plus one, because position 0 holds
     * "Pick Territory".
     */
    private List<Territory> territories;
    /**
     * Country names with the spinner hint inserted at index 0 in onCreate, so an index into this
     * list is also the country spinner position.
     */
    private List<String> countryList;
    /**
     * Tag names of an existing customer, joined with ", " for the view-mode tag row; stays null
     * for a new customer.
     */
    private List<String> tagNames;
    private String customerLabel;
    private String parentLabelText;
    /**
     * View-mode address parts joined with commas in onLoadFinished; onClick sends it to the map
     * when the customer has no coordinates.
     */
    private String addressText;
    /**
     * Owner of the customer, set in onLoadFinished and compared with employeeId to disable adding
     * tasks and to hide editing of locked customers.
     */
    private Long customerEmployeeId;
    /**
     * Current employee from preferences, set in onLoadFinished; compared with customerEmployeeId
     * in onCreate, onLoadFinished and onCreateOptionsMenu.
     */
    private Long employeeId;
    /**
     * Remote id of a parent picked through request 43; once set, collectFormValues copies it into
     * currentCustomer on every collection, replacing the loaded parent.
     */
    private Long parentCustomerId;

    private CollapsingToolbarLayout collapsingToolbar;
    private ProgressBar progressSpinner;
    private RelativeLayout customerViewLayout;
    private LinearLayout actionsLayout;
    private TextView lastCheckinTime;
    private TextView checkinLabel;
    private Button addTaskButton;

    private ViewCustomerFragment viewCustomerFragment;
    private EditCustomerFragment editCustomerFragment;

    // view layout
    private View companyLayout;
    private View nameLayout;
    private TextView nameTextView;
    private View customerIdLayout;
    private TextView customerIdTextView;
    private View typeLayout;
    private View typeTerritoryLayout;
    private TextView typeTextView;
    private TextView typeTerritoryTextView;
    private View phoneLayout;
    private TextView phoneTextView;
    private View addressLayout;
    private View streetLayout;
    private TextView streetTextView;
    private View areaLayout;
    private TextView areaTextView;
    private View landmarkLayout;
    private TextView landmarkTextView;
    private View cityLayout;
    private TextView cityTextView;
    private View stateLayout;
    private TextView stateTextView;
    private View districtLayout;
    private TextView districtTextView;
    private View pinCodeLayout;
    private TextView pinCodeTextView;
    private View countryLayout;
    private TextView countryTextView;
    private View pcLayout;
    private View pcFirstNameLayout;
    private TextView pcFirstNameTextView;
    private View pcLastNameLayout;
    private TextView pcLastNameTextView;
    private View pcTitleLayout;
    private TextView pcTitleTextView;
    private View pcPhoneLayout;
    private TextView pcPhoneTextView;
    private View pcEmailLayout;
    private TextView pcEmailTextView;
    private View scLayout;
    private View scFirstNameLayout;
    private TextView scFirstNameTextView;
    private View scLastNameLayout;
    private TextView scLastNameTextView;
    private View scTitleLayout;
    private TextView scTitleTextView;
    private View scPhoneLayout;
    private TextView scPhoneTextView;
    private View scEmailLayout;
    private TextView scEmailTextView;
    private View locationLayout;
    private TextView latitudeTextView;
    private TextView longitudeTextView;
    private View viewMapButtonInAddress;
    private View tagLayout;
    private TextView tagsTextView;
    private View parentLayout;
    private TextView parentTextView;
    private View isParentLayout;
    private TextView isParentTextView;

    // edit layout
    private View addressEditLayout;
    private View pcEditLayout;
    private View scEditLayout;
    private View locationEditSectionLayout;
    private LinearLayout nameEditLayout;
    private EditText nameEditText;
    private LinearLayout typeEditLayout;
    private LinearLayout typeTerritoryEditLayout;
    private Spinner typeSpinner;
    private Spinner typeTerritorySpinner;
    private LinearLayout phoneEditLayout;
    private EditText phoneEditText;
    private ImageButton phoneImageButton;
    private LinearLayout streetEditLayout;
    private EditText streetEditText;
    private LinearLayout areaEditLayout;
    private EditText areaEditText;
    private LinearLayout landmarkEditLayout;
    private EditText landmarkEditText;
    private LinearLayout cityEditLayout;
    private EditText cityEditText;
    private LinearLayout stateEditLayout;
    private EditText stateEditText;
    private LinearLayout districtEditLayout;
    private EditText districtEditText;
    private LinearLayout pinCodeEditLayout;
    private EditText pinCodeEditText;
    private LinearLayout countryEditLayout;
    private Spinner countrySpinner;
    private LinearLayout pcFirstNameEditLayout;
    private EditText pcFirstNameEditText;
    private LinearLayout pcLastNameEditLayout;
    private EditText pcLastNameEditText;
    private LinearLayout pcTitleEditLayout;
    private EditText pcTitleEditText;
    private LinearLayout pcPhoneEditLayout;
    private EditText pcPhoneEditText;
    private ImageButton pcPhoneImageButton;
    private LinearLayout pcEmailEditLayout;
    private EditText pcEmailEditText;
    private LinearLayout scFirstNameEditLayout;
    private EditText scFirstNameEditText;
    private LinearLayout scLastNameEditLayout;
    private EditText scLastNameEditText;
    private LinearLayout scTitleEditLayout;
    private EditText scTitleEditText;
    private LinearLayout scPhoneEditLayout;
    private EditText scPhoneEditText;
    private ImageButton scPhoneImageButton;
    private LinearLayout scEmailEditLayout;
    private EditText scEmailEditText;
    private View locationEditLayout;
    private EditText latitudeEditText;
    private EditText longitudeEditText;
    private LinearLayout parentEditLayout;
    private LinearLayout pickCustomerEditLayout;
    private Button customerButton;
    private Spinner parentSpinner;

    private TextView parentLabel;
    private TextView parentLabelView;
    private TextView isParentView;
    private TextView isParentLabel;

    private LinearLayout quickLinksLayout;
    private LinearLayout quickLinksHeadings;

    /**
     * Options of the is-parent spinner; collectFormValues stores false for position 0 and true for
     * any other position.
     */
    private String[] yesNoOptions = {"No", "Yes"};
    /**
     * Index 0 is a placeholder, so indices 1 to 12 equal calendar month numbers; for example
     * monthNames[3] is "March". Stored months, the month spinner positions and findMonthIndex all
     * use this numbering.
     */
    private String[] monthNames = {"Month", "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    /**
     * Filled in onCreate with "Year" followed by every year from 1940 to the current year; the
     * placeholder at position 0 means no year was chosen.
     */
    private ArrayList<String> yearList = new ArrayList<>();
    /**
     * Filled in onCreate with "Day" followed by "01" to "31"; saveWithId parses the chosen text
     * back with Integer.parseInt, so "05" becomes 5.
     */
    private ArrayList<String> dayList = new ArrayList<>();
    private LinearLayout insideAnniversaryLayout;
    private LinearLayout anniversaryEditSectionLayout;
    private LinearLayout anniversaryLayout;
    private LinearLayout viewAnniversaryLayout;
    private ArrayAdapter<String> dayAdapter;
    private ArrayAdapter<String> monthAdapter;
    private ArrayAdapter<String> yearAdapter;
    /**
     * Saved events of this customer, loaded in onCreate; the view rows search it by type id to
     * show each saved date.
     */
    private ArrayList<Anniversary> anniversaries;
    /**
     * Every event type. One edit row and one view row are built for each entry, in list order.
     */
    private ArrayList<Anniversary> anniversaryList;
    /**
     * One collapsible edit row per event type; expandableButton4 toggles them all together.
     */
    private ArrayList<ExpandableLinearLayout> expandableLayouts = new ArrayList<>();
    private ArrayList<LinearLayout> answerLayouts = new ArrayList<>();
    private ArrayList<TextView> anniversaryLabels = new ArrayList<>();
    /**
     * Day spinners. Entry i of this list and of secondSpinners and thirdSpinners belongs to
     * anniversaryList entry i, which saveWithId relies on when reading the picked dates.
     */
    private ArrayList<Spinner> firstSpinners = new ArrayList<>();
    private ArrayList<Spinner> secondSpinners = new ArrayList<>();
    private ArrayList<Spinner> thirdSpinners = new ArrayList<>();
    /**
     * Date text views of the view rows, one per event type, in the same order as anniversaryList.
     */
    private ArrayList<TextView> anniversaryTexts = new ArrayList<>();

    /**
     * Selects a country in countrySpinner by name. Because countryList carries the hint at index
     * 0, the found index is already the spinner position. An empty name selects the hint; a name
     * missing from the list shows a toast and also selects position 0, which collectFormValues
     * stores as an empty country.
     */
    private void selectCountry(String countryName) {
        if (TextUtils.isEmpty(countryName)) {
            countrySpinner.setSelection(0);
        } else {
            int selectedCountryPosition = AppUtils.indexOf(countryList, countryName);
            if (selectedCountryPosition != -1) {
                countrySpinner.setSelection(selectedCountryPosition);
            } else {
                Toast.makeText(CustomerActivity.this, "Sorry! " + countryName + " does not exist in the app's country list. Picking the first country.", Toast.LENGTH_LONG).show();
                countrySpinner.setSelection(0);
            }
        }

    }

    /**
     * With finishRequired false, fills name and phone from the contact at the index given by the
     * contactsCount extra. With true, it closes this screen and, unless that index was the last
     * one, opens a new instance for the next contact. With three contacts, indexes 0 and 1 each
     * start the next screen with 1 and 2; at index 2, since 2 equals 3 minus 1, a sync is
     * requested and no screen opens.
     */
    private void openNextContact(ArrayList<PhoneContact> selectedContacts, Boolean finishRequired) {
        contactIndex = getIntent().getIntExtra("contactsCount", 0);
        if (finishRequired) {
            finish();
            // finish only marks the activity to close, so the rest of this method still runs and
            // starts the next screen from here.
            if (contactIndex == selectedContacts.size() - 1) {
                AppUtils.requestSync(getApplicationContext(), "CustomerActContacts");
                return;
            }
            Intent intent = new Intent(this, CustomerActivity.class);
            // Pre-increment: the new screen receives the next index, not the current one.
            intent.putExtra("contactsCount", ++contactIndex);
            intent.putExtra("fromContact", true);
            intent.putExtra("selectedContact", selectedContacts);
            startActivity(intent);
        } else {
            // Both the name and phone fields take the contact's values; the user can still change
            // them before saving.
            PhoneContact selectedContact = selectedContacts.get(contactIndex);
            nameEditText.setText(selectedContact.getName());
            phoneEditText.setText(selectedContact.getPhone());
        }
    }

    /**
     * Resets the edit form fragment first, so its pending input is not carried along. During a
     * contact walk and with discardChanges false, the next contact is opened; otherwise the screen
     * just closes.
     */
    private void leaveForm(boolean discardChanges) {
        if (currentCustomer != null && currentCustomer.hasForm() && getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
            JobActions footer = (JobActions) getSupportFragmentManager().findFragmentByTag("formEdit");
            if (footer != null) {
                footer.reset();
            }
        }
        // The menu's discard action passes false, so during a contact walk it skips to the next
        // contact. The back button and the confirm dialog pass true and always close.
        if (fromContact && !discardChanges) {
            openNextContact(selectedContacts, Boolean.TRUE);
        } else {
            finish();
        }
    }

    /**
     * Builds the report URL for one quick link from its stored base URL plus one query parameter
     * per configured param. Static params use their fixed value; the others read from the
     * customer's form record or its customer number. It returns an empty string as soon as a
     * mandatory param has no value, which the click handler in loadQuickLinks turns into a
     * "Required parameter values are missing" toast.
     */
    private String buildQuickLinkUrl(long reportId, Long employeeId) {
        Uri.Builder builder = Uri.parse(quickLinkStore.getUrl(reportId, employeeId)).buildUpon();
        // The link is marked as accessed before its params are checked, so it is recorded even
        // when the URL later comes back empty.
        quickLinkStore.markAccessed(reportId, employeeId, true);

        List<QuickLinkParam> paramValues = quickLinkStore.getParams(reportId);
        // Without params the base URL is returned unchanged.
        if (paramValues.isEmpty()) {
            return builder.build().toString();
        }

        for (QuickLinkParam paramValue : paramValues) {
            if (paramValue.isStatic()) {
                // For example, a static param named src with the value app appends src=app to the
                // query.
                builder.appendQueryParameter(paramValue.getParamName(), paramValue.getStaticValue());
                continue;
            }
            // Only non-static params reach this point; the field type chooses between the
            // form-value, customer-number and raw-value branches.
            int fieldType = paramValue.getFieldType().intValue();
            // These field types go through fieldValueRepository.getValue for the customer's form
            // record. Type 7 with field value "-100" is excluded here and takes the
            // customer-number branch below.
            if (fieldType == 7 && !paramValue.getFieldValue().equalsIgnoreCase("-100") ||
                    fieldType == 15 ||
                    fieldType == 25 ||
                    fieldType == 14 ||
                    fieldType == 17 ||
                    fieldType == 32) {

                // Raw value stored for this field in the customer's form record; it is turned into
                // display text only when the param asks for a lookup.
                String idValue = fieldValueRepository.getValue(currentCustomer.getFormRecordId(), paramValue.getFieldValue());
                if (idValue != null) {
                    // When the value is found but no lookup is requested, nothing is appended for
                    // this param.
                    if (paramValue.isLookupRequired()) {
                        String value = AppUtils.resolveLookupValue(self, paramValue.getFieldType(), idValue);

                        // A mandatory param whose lookup yields nothing ends the whole build with
                        // an empty string; an optional one is just left out.
                        if (paramValue.isMandatory()) {
                            if (value == null) {
                                return "";
                            }
                            builder.appendQueryParameter(paramValue.getParamName(), value);

                        } else if (value != null) {
                            builder.appendQueryParameter(paramValue.getParamName(), value);
                        }
                    }
                } else {
                    // No id found, fall back to the cached value
                    String value = AppUtils.resolveLookupValue(getApplicationContext(), paramValue.getFieldType(), idValue);
                    // Here an empty resolved value counts as missing too, unlike the lookup branch
                    // above, which only checks for null.
                    if (paramValue.isMandatory()) {
                        if (value == null || value.isEmpty()) {
                            return "";
                        }
                        builder.appendQueryParameter(paramValue.getParamName(), value);

                    } else if (value != null && !value.isEmpty()) {
                        builder.appendQueryParameter(paramValue.getParamName(), value);
                    }
                }
            } else if (fieldType == 7 && paramValue.getFieldValue().equalsIgnoreCase("-100")) {
                // The customer number is appended only when non-null, and this param is never
                // treated as mandatory.
                String customerNumber = currentCustomer.getCustomerNumber();
                if (customerNumber != null) {
                    builder.appendQueryParameter(paramValue.getParamName(), customerNumber);
                }
            } else {
                // Any other field type: the stored value is appended exactly as read.
                String paramValueString = fieldValueRepository.getValue(currentCustomer.getFormRecordId(), paramValue.getFieldValue());
                if (paramValue.isMandatory()) {
                    if (paramValueString == null) {
                        return "";
                    }
                    builder.appendQueryParameter(paramValue.getParamName(), paramValueString);

                } else {
                    if (paramValueString != null) {
                        builder.appendQueryParameter(paramValue.getParamName(), paramValueString);
                    }
                }
            }
        }
        // Parameters appear in the query in the order getParams returned them.
        return builder.build().toString();
    }

    /**
     * Returns null when no territories were loaded. Otherwise the names follow a "Pick Territory"
     * entry; for example [North, South] gives ["Pick Territory", "North", "South"], which matches
     * the i + 1 positions of findTerritoryPosition.
     */
    private List<String> getTerritoryNames() {
        if (territories == null) {
            return null;
        }
        List<String> territoryNames = new ArrayList<>();
        territoryNames.add("Pick Territory");
        for (Territory territory : territories) {
            territoryNames.add(territory.getName());
        }
        return territoryNames;
    }

    /**
     * Returns the spinner position of a type id, shifted by one for the "Uncategorized" entry. For
     * types with ids [5, 9], id 9 gives 2; id 7, or no loaded types, gives -1.
     */
    private int findCategoryPosition(int categoryId) {
        if (categories == null) {
            return -1;
        }
        int length = categories.size();
        for (int i = 0; i < length; i++) {
            if (categories.get(i).getId() == categoryId) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns null when no types were loaded; otherwise "Uncategorized" followed by the type
     * names, in the order findCategoryPosition counts them.
     */
    private List<String> getCategoryNames() {
        if (categories == null) {
            return null;
        }
        List<String> categoryNames = new ArrayList<>();
        categoryNames.add("Uncategorized");
        for (CustomFieldDefinition category : categories) {
            categoryNames.add(category.getName());
        }
        return categoryNames;
    }

    /**
     * Same search as findCategoryPosition, for territories: ids are compared with
     * AppUtils.areEqual and the result is shifted by one for "Pick Territory".
     */
    private int findTerritoryPosition(Long territoryId) {
        if (territories == null) {
            return -1;
        }
        int length = territories.size();
        for (int i = 0; i < length; i++) {
            if (AppUtils.areEqual(territories.get(i).getId(), territoryId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Compares each editable field of currentCustomer with the loaded baseline and returns true at
     * the first difference. Widgets are not read here, so callers run collectFormValues first.
     * TextUtils.equals treats two nulls as equal but null and "" as different. Both customers must
     * be non-null.
     */
    private boolean hasUnsavedChanges() {
        if (!TextUtils.equals(savedCustomer.getName(), currentCustomer.getName())
                || !AppUtils.areEqual(savedCustomer.getCustomerTypeId(), currentCustomer.getCustomerTypeId())
                || !AppUtils.areEqual(savedCustomer.getTerritoryId(), currentCustomer.getTerritoryId())
                || !TextUtils.equals(savedCustomer.getPhone(), currentCustomer.getPhone())
                || !TextUtils.equals(savedCustomer.getStreet(), currentCustomer.getStreet())
                || !TextUtils.equals(savedCustomer.getArea(), currentCustomer.getArea())
                || !TextUtils.equals(savedCustomer.getLandmark(), currentCustomer.getLandmark())
                || !TextUtils.equals(savedCustomer.getCity(), currentCustomer.getCity())
                || !TextUtils.equals(savedCustomer.getState(), currentCustomer.getState())
                || !TextUtils.equals(savedCustomer.getDistrict(), currentCustomer.getDistrict())
                || !TextUtils.equals(savedCustomer.getCountry(), currentCustomer.getCountry())
                || !TextUtils.equals(savedCustomer.getPinCode(), currentCustomer.getPinCode())
                || !AppUtils.areEqual(savedCustomer.getLatitude(), currentCustomer.getLatitude())
                || !AppUtils.areEqual(savedCustomer.getLongitude(), currentCustomer.getLongitude())
                || !TextUtils.equals(savedCustomer.getPcFirstName(), currentCustomer.getPcFirstName())
                || !TextUtils.equals(savedCustomer.getPcLastName(), currentCustomer.getPcLastName())
                || !TextUtils.equals(savedCustomer.getPcTitle(), currentCustomer.getPcTitle())
                || !TextUtils.equals(savedCustomer.getPcPhone(), currentCustomer.getPcPhone())
                || !TextUtils.equals(savedCustomer.getPcEmail(), currentCustomer.getPcEmail())
                || !TextUtils.equals(savedCustomer.getScFirstName(), currentCustomer.getScFirstName())
                || !TextUtils.equals(savedCustomer.getScLastName(), currentCustomer.getScLastName())
                || !TextUtils.equals(savedCustomer.getScTitle(), currentCustomer.getScTitle())
                || !TextUtils.equals(savedCustomer.getScPhone(), currentCustomer.getScPhone())
                || !TextUtils.equals(savedCustomer.getScEmail(), currentCustomer.getScEmail())
                || !AppUtils.areEqual(savedCustomer.getParentRemoteId(), currentCustomer.getParentRemoteId())
                || !AppUtils.areEqual(savedCustomer.getIsParent(), currentCustomer.getIsParent())) {
            return true;
        }
        return false;
    }

    /**
     * Opens the phone-number contact picker. The phone_v2 type restricts the picker to phone
     * entries, so the returned URI has the NUMBER column that onActivityResult reads; the request
     * code decides which field receives it.
     */
    private void pickContact(int requestID) {
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(intent, requestID);
    }

    /*
     * User pressed save. The values are validated and then handed to the
     * form for saving.
     */
    private void saveCustomer(MenuItem item) {
        // The widgets are read first, so each check below sees what is on screen.
        collectFormValues();
        // Each failed check re-enables the save item, which onOptionsItemSelected disabled before
        // posting this call. From the confirm dialog the item is null and there is nothing to
        // re-enable.
        if (TextUtils.isEmpty(currentCustomer.getName())) {
            Toast.makeText(this,
                    customerLabel + " name must be specified.", Toast.LENGTH_LONG)
                    .show();
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }
        // Both contact emails go through the same AppUtils.isValidEmail call, primary contact
        // first.
        if (!AppUtils.isValidEmail(currentCustomer.getPcEmail(), false)) {
            Toast.makeText(this, "Primary contact's email is invalid.",
                    Toast.LENGTH_LONG).show();
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }
        if (!AppUtils.isValidEmail(currentCustomer.getScEmail(), false)) {
            Toast.makeText(this, "Secondary contact's email is invalid.",
                    Toast.LENGTH_LONG).show();
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }
        //validate pincode if country india
        String pinCode = currentCustomer.getPinCode();
        // Applies only to India and only to a non-empty pin code, which must then be exactly six
        // digits: "560001" passes, while "56001" with five digits and "56000A" fail. Other
        // countries skip this check.
        if ("India".equals(currentCustomer.getCountry())) {
            if (!TextUtils.isEmpty(pinCode)) {
                if (!(TextUtils.isDigitsOnly(pinCode) && pinCode.length() == 6)) {
                    Toast.makeText(this, "Pin code must be a 6-digit number.",
                            Toast.LENGTH_LONG).show();
                    if (item != null) {
                        item.setEnabled(true);
                    }
                    return;
                }
            }
        }

        // Checks the fields the settings mark as required; it shows its own toast for the first
        // missing field.
        if(!validateRequiredFields())
        {
            if (item != null) {
                item.setEnabled(true);
            }
            return;
        }

        // The edit form fragment receives the customer's local id and the menu item and carries
        // out the save; unique-field checks and the customer write follow in saveWithId. Without a
        // FormFragment under the formEdit tag, nothing is saved from here.
        if (currentCustomer.hasForm() && getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
            JobActions footer = (JobActions) getSupportFragmentManager().findFragmentByTag("formEdit");
            if (footer != null) {
                footer.handleItemAction(currentCustomer.getLocalId(), item);
            }
        }
    }


    /**
     * For each required field id from the section settings, appends "*" to the matching label and,
     * where the field has a TextInputLayout, to its hint too. Type (23) and country (10) only get
     * the label, because they are picked from spinners; ids with no branch, such as 1 and 24, keep
     * their plain labels.
     */
    private void applyFieldLabels() {

        preferenceStore.getBoolean("showFloatingEditText", true);

        TextView typeLabelTextView = findViewById(R.id.typeTV);
        TextView phoneLabelTextView = findViewById(R.id.phoneTV);
        TextView streetLabelTextView = findViewById(R.id.streetTV);
        TextView areaLabelTextView = findViewById(R.id.areaTV);
        TextView landmarkLabelTextView = findViewById(R.id.landmarkTV);
        TextView cityLabelTextView = findViewById(R.id.cityTV);
        TextView countryLabelTextView = findViewById(R.id.countryTV);
        TextView stateLabelTextView = findViewById(R.id.stateTV);
        TextView districtLabelTextView = findViewById(R.id.districtTV);
        TextView pincodeLabelTextView = findViewById(R.id.pincodeTV);
        TextView pcFirstNameLabelTextView = findViewById(R.id.pcFNameTV);
        TextView pcLastNameLabelTextView = findViewById(R.id.pcLNameTV);
        TextView pcTitleLabelTextView = findViewById(R.id.pcTitleTV);
        TextView pcPhoneLabelTextView = findViewById(R.id.pcPhoneTV);
        TextView pcEmailLabelTextView = findViewById(R.id.pcEmailTV);
        TextView scFirstNameLabelTextView = findViewById(R.id.scFNameTV);
        TextView scLastNameLabelTextView = findViewById(R.id.scLNameTV);
        TextView scTitleLabelTextView = findViewById(R.id.scTitleTV);
        TextView scPhoneLabelTextView = findViewById(R.id.scPhoneTV);
        TextView scEmailLabelTextView = findViewById(R.id.scEmailTV);
        TextView longitudeLabelTextView = findViewById(R.id.longitudTV);
        TextView latitudeLabelTextView = findViewById(R.id.latitudeTV);

        TextInputLayout nameLabelTextInputview = findViewById(R.id.inputnameEdit);
        TextInputLayout phoneLabelTextInputview = findViewById(R.id.inputPhoneEdit);
        TextInputLayout streetLabelTextInputview = findViewById(R.id.inputStreetEditText);
        TextInputLayout areaLabelTextInputview = findViewById(R.id.inputAreaEditText);
        TextInputLayout landmarkLabelTextInputview = findViewById(R.id.inputLandmarkEditText);
        TextInputLayout cityLabelTextInputview = findViewById(R.id.inputCityEditText);
        TextInputLayout stateLabelTextInputview = findViewById(R.id.inputStateEditText);
        TextInputLayout districtLabelTextInputview = findViewById(R.id.inputDistrictEditText);
        TextInputLayout pincodeLabelTextinputview = findViewById(R.id.inputPinCodeEditText);
        TextInputLayout pcFirstNameLabelTextInputview = findViewById(R.id.inputPcFirstNameEditText);
        TextInputLayout pcLastNameLabelTextInputview = findViewById(R.id.inputPcLastNameEditText);
        TextInputLayout pcTitleLabelTextInputview = findViewById(R.id.inputPcTitleEditText);
        TextInputLayout pcPhoneLabelTextInputview = findViewById(R.id.inputPcPhoneEditText);
        TextInputLayout pcEmailLabelTextInputview = findViewById(R.id.inputPcEmailEditText);
        TextInputLayout scFirstNameLabelTextInputview = findViewById(R.id.inputScFirstNameEditText);
        TextInputLayout scLastNameLabelTextInputview = findViewById(R.id.inputScLastNameEditText);
        TextInputLayout scTitleLabelTextInputview = findViewById(R.id.inputScTitleEditText);
        TextInputLayout scPhoneLabelTextInputview = findViewById(R.id.inputScPhoneEditText);
        TextInputLayout scEmailLabelTextInputview = findViewById(R.id.inputScEmailEditText);
        TextInputLayout latitudeLabelTextInputview = findViewById(R.id.inputLatitudeEditText);
        TextInputLayout longitudeLabelTextInputview = findViewById(R.id.inputLongitudeEditText);

        // Same source as validateRequiredFields, so the starred labels match the fields checked on
        // save.
        List<SectionEntry> sections = sectionProvider.getRequiredFields();

        // Mark required fields with an asterisk
        if (sections != null && sections.size() > 0) {
            for (SectionEntry section : sections) {
                if (AppUtils.areEqual(section.getFieldId(), 3) == true) {

                    phoneLabelTextView.setText(getString(R.string.phone_number) + "*");
                    phoneLabelTextInputview.setHint(getString(R.string.phone_number) + "*");

                } else if (AppUtils.areEqual(section.getFieldId(), 23) == true) {

                    typeLabelTextView.setText(getString(R.string.customer_type_edit) + "*");

                } else if (AppUtils.areEqual(section.getFieldId(), 4) == true) {

                    longitudeLabelTextView.setText(getString(R.string.longitude) + "*");
                    longitudeLabelTextInputview.setHint(getString(R.string.longitude) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 5) == true) {

                    streetLabelTextView.setText(getString(R.string.street) + "*");
                    streetLabelTextInputview.setHint(getString(R.string.street) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 6) == true) {

                    areaLabelTextView.setText(getString(R.string.area) + "*");
                    areaLabelTextInputview.setHint(getString(R.string.area) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 7) == true) {

                    cityLabelTextView.setText(getString(R.string.city) + "*");
                    cityLabelTextInputview.setHint(getString(R.string.city) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 8) == true) {

                    landmarkLabelTextView.setText(getString(R.string.landmark) + "*");
                    landmarkLabelTextInputview.setHint(getString(R.string.landmark) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 9) == true) {

                    stateLabelTextView.setText(getString(R.string.state) + "*");
                    stateLabelTextInputview.setHint(getString(R.string.state) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 10) == true) {

                    countryLabelTextView.setText(getString(R.string.country) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 11) == true) {

                    pincodeLabelTextView.setText(getString(R.string.pin_code) + "*");
                    pincodeLabelTextinputview.setHint(getString(R.string.pin_code) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 22) == true) {

                    districtLabelTextView.setText(getString(R.string.district) + "*");
                    districtLabelTextInputview.setHint(getString(R.string.district) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 12) == true) {

                    pcFirstNameLabelTextView.setText(getString(R.string.first_name) + "*");
                    pcFirstNameLabelTextInputview.setHint(getString(R.string.first_name) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 13) == true) {

                    pcLastNameLabelTextView.setText(getString(R.string.last_name) + "*");
                    pcLastNameLabelTextInputview.setHint(getString(R.string.last_name) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 14) == true) {

                    pcTitleLabelTextView.setText(getString(R.string.title) + "*");
                    pcTitleLabelTextInputview.setHint(getString(R.string.title) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 15) == true) {

                    pcEmailLabelTextView.setText(getString(R.string.email) + "*");
                    pcEmailLabelTextInputview.setHint(getString(R.string.email) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 16) == true) {

                    pcPhoneLabelTextView.setText(getString(R.string.phone_number) + "*");
                    pcPhoneLabelTextInputview.setHint(getString(R.string.phone_number) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 17) == true) {

                    scFirstNameLabelTextView.setText(getString(R.string.first_name) + "*");
                    scFirstNameLabelTextInputview.setHint(getString(R.string.first_name) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 18) == true) {

                    scLastNameLabelTextView.setText(getString(R.string.last_name) + "*");
                    scLastNameLabelTextInputview.setHint(getString(R.string.last_name) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 19) == true) {

                    scTitleLabelTextView.setText(getString(R.string.title) + "*");
                    scTitleLabelTextInputview.setHint(getString(R.string.title) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 20) == true) {

                    scEmailLabelTextView.setText(getString(R.string.email) + "*");
                    scEmailLabelTextInputview.setHint(getString(R.string.email) + "*");
                } else if (AppUtils.areEqual(section.getFieldId(), 21) == true) {

                    scPhoneLabelTextView.setText(getString(R.string.phone_number) + "*");
                    scPhoneLabelTextInputview.setHint(getString(R.string.phone_number) + "*");
                }
            }
        }

    }


    // Hides the fields that the section settings mark as hidden.
    private void updateSectionVisibility() {
        // Section entries whose visibility equals hiddenFlag (0) are the fields to hide.
        List<SectionEntry> sections = sectionProvider.getHiddenFields();
        Integer hiddenFlag = 0;
        // View mode handles only field 26: the loop walks to the first hidden entry with that id
        // and then hides the is-parent and parent rows. When no such entry exists, it returns
        // without changing anything.
        if(!editMode)
        {
            Iterator<SectionEntry> iterator = sections.iterator();
            SectionEntry section;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                section = iterator.next();
            } while (!AppUtils.areEqual(section.getVisibility(), hiddenFlag) || section.getFieldId().intValue() != 26);
            (editMode ? parentEditLayout : isParentLayout).setVisibility(View.GONE);
            (editMode ? pickCustomerEditLayout : parentLayout).setVisibility(View.GONE);
            return;
        }

        // Edit mode: each hidden field id hides its edit layout. For example, id 4 hides the
        // coordinate fields and the whole location section.
        if (sections != null && sections.size() > 0) {
            for (SectionEntry section : sections) {
                if(AppUtils.areEqual(section.getVisibility(), hiddenFlag)){
                    View field = null;
                    switch (section.getFieldId()) {
                        case 1:
                            field = editMode ? nameEditLayout : nameLayout;
                            break;
                        case 3:
                            field = editMode ? phoneEditLayout : phoneLayout;
                            break;
                        case 4:
                            field = editMode ? locationEditLayout : locationLayout;
                            if(editMode)
                                locationEditSectionLayout.setVisibility(View.GONE);
                            break;
                        case 5:
                            field = editMode ? streetEditLayout : streetLayout;
                            break;
                        case 6:
                            field = editMode ? areaEditLayout : areaLayout;
                            break;
                        case 7:
                            field = editMode ? cityEditLayout : cityLayout;
                            break;
                        case 8:
                            field = editMode ? landmarkEditLayout : landmarkLayout;
                            break;
                        case 9:
                            field = editMode ? stateEditLayout : stateLayout;
                            break;
                        case 10:
                            field = editMode ? countryEditLayout : countryLayout;
                            break;
                        case 11:
                            field = editMode ? pinCodeEditLayout : pinCodeLayout;
                            break;
                        case 12:
                            field = editMode ? pcFirstNameEditLayout : pcFirstNameLayout;
                            break;
                        case 13:
                            field = editMode ? pcLastNameEditLayout : pcLastNameLayout;
                            break;
                        case 14:
                            field = editMode ? pcTitleEditLayout : pcTitleLayout;
                            break;
                        case 15:
                            field = editMode ? pcEmailEditLayout : pcEmailLayout;
                            break;
                        case 16:
                            field = editMode ? pcPhoneEditLayout : pcPhoneLayout;
                            break;
                        case 17:
                            field = editMode ? scFirstNameEditLayout : scFirstNameLayout;
                            break;
                        case 18:
                            field = editMode ? scLastNameEditLayout : scLastNameLayout;
                            break;
                        case 19:
                            field = editMode ? scTitleEditLayout : scTitleLayout;
                            break;
                        case 20:
                            field = editMode ? scEmailEditLayout : scEmailLayout;
                            break;
                        case 21:
                            field = editMode ? scPhoneEditLayout : scPhoneLayout;
                            break;
                        case 22:
                            field = editMode ? districtEditLayout : districtLayout;
                            break;
                        case 23:
                            field = editMode ? typeEditLayout : typeLayout;
                            break;
                        case 24:
                            field = editMode ? typeTerritoryEditLayout : typeTerritoryLayout;
                            break;
                        // Field 26 covers two rows: the is-parent spinner and the parent picker.
                        case 26:
                            (editMode ? parentEditLayout : isParentLayout).setVisibility(View.GONE);
                            field = editMode ? pickCustomerEditLayout : parentLayout;
                            field.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                    if(field != null)
                        field.setVisibility(View.GONE);
                }
            }
            // After hiding, a section stays visible only while at least one of its fields is
            // visible; hiding all five primary contact fields, for example, hides pcEditLayout
            // too.
            if(editMode)
            {
                boolean showAddressLayout = AppUtils.anyVisible(streetEditLayout,areaEditLayout,landmarkEditLayout,
                        cityEditLayout,stateEditLayout,pinCodeEditLayout,
                        countryEditLayout,districtEditLayout);

                addressEditLayout.setVisibility(showAddressLayout ? View.VISIBLE : View.GONE);
                boolean showpcLayout = AppUtils.anyVisible(pcFirstNameEditLayout,pcLastNameEditLayout,pcTitleEditLayout,
                        pcPhoneEditLayout,pcEmailEditLayout);
                pcEditLayout.setVisibility(showpcLayout ? View.VISIBLE : View.GONE);
                scEditLayout.setVisibility(AppUtils.anyVisible(scFirstNameEditLayout,scLastNameEditLayout,scTitleEditLayout,
                        scPhoneEditLayout,scEmailEditLayout) ? View.VISIBLE : View.GONE);
            }
            else {
                addressLayout.setVisibility(AppUtils.anyVisible(streetLayout,areaLayout,landmarkLayout,
                        cityLayout,stateLayout,pinCodeLayout,
                        countryLayout,districtLayout) ? View.VISIBLE : View.GONE);
                pcLayout.setVisibility(AppUtils.anyVisible(pcFirstNameLayout,pcLastNameLayout,pcTitleLayout,
                        pcPhoneLayout,pcEmailLayout) ? View.VISIBLE : View.GONE);
                scLayout.setVisibility(AppUtils.anyVisible(scFirstNameLayout,scLastNameLayout,scTitleLayout,
                        scPhoneLayout,scEmailLayout) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Logs the click and opens the report in MobileReportsActivity with the built URL, the link
     * title and the action_quick_link action.
     */
    private void openQuickLinkReport(String quickReportUrl, String itemTitle) {
        AppUtils.logEvent("menuActionClick", "quickLinkReport", "From work",
                getClass().getSimpleName());
        Intent intent = new Intent(this, MobileReportsActivity.class);
        intent.putExtra("quickLinkUrl", quickReportUrl);
        intent.putExtra("itemTitle", itemTitle);
        intent.setAction("action_quick_link");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Shows the customer fragment for the current mode together with that mode's FormFragment, and
     * removes the form of the other mode. A FormFragment already under the tag is reused;
     * otherwise a new one is added to that mode's container.
     */
    private void showEditOrViewForm() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (editMode) {
            customerViewLayout.setVisibility(View.GONE);
            transaction.hide(viewCustomerFragment);
            transaction.show(editCustomerFragment);

            AppUtils.removeFragment("formView", getSupportFragmentManager());
            FormFragment newFormFragment;
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {
                newFormFragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("formEdit");
            } else {
                newFormFragment = new FormFragment();
                transaction.add(R.id.formFragmentEditContainer, newFormFragment, "formEdit");
            }

            transaction.show(newFormFragment);
            transaction.commit();
            // executePendingTransactions applies the commit right away, so the fragment's view and
            // its toolbar can be read in the next lines.
            getSupportFragmentManager().executePendingTransactions();
            View editView = editCustomerFragment.getView();
            if (editView != null) {
                // The shown fragment's own toolbar becomes the action bar, which is why the title
                // and the up arrow are set again afterwards.
                Toolbar toolbar = editView.findViewById(R.id.toolbar);
                if(toolbar != null)
                    setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(customerLabel);

            // Rebuilds the menu so that save and discard, or edit and favorite, match the new
            // mode.
            supportInvalidateOptionsMenu();
        } else {
            customerViewLayout.setVisibility(View.VISIBLE);
            transaction.hide(editCustomerFragment);
            transaction.show(viewCustomerFragment);

            AppUtils.removeFragment("formEdit", getSupportFragmentManager());
            FormFragment newFormFragment;
            if (getSupportFragmentManager().findFragmentByTag("formView") != null && getSupportFragmentManager().findFragmentByTag("formView") instanceof FormFragment) {
                newFormFragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("formView");
            } else {
                newFormFragment = new FormFragment();
                transaction.add(R.id.formfragmentLayout, newFormFragment, "formView");
            }

            transaction.show(newFormFragment);
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
            View editView = viewCustomerFragment.getView();
            if (editView != null) {
                Toolbar toolbar = editView.findViewById(R.id.toolbar);
                if(toolbar != null)
                    setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
            getSupportActionBar().setTitle(customerLabel);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Copies every edit widget into currentCustomer, and does nothing until the loader or a
     * restored state has created it. Placeholder selections map to empty values: "Uncategorized"
     * and "Pick Territory" give null ids, and country position 0 gives "". For example, the
     * country spinner on position 3 stores the name at countryList index 3.
     */
    private void collectFormValues() {
        if (currentCustomer == null) {
            return;
        }
        currentCustomer.setName(AppUtils.getText(nameEditText));
        // With no types loaded, the type spinner never received an adapter, so the id is cleared
        // instead of read.
        if (categories != null && categories.size() > 0) {
            String categoryName = (String) typeSpinner
                    .getSelectedItem();
            if ("Uncategorized".equals(categoryName)) {
                currentCustomer.setCustomerTypeId(null);
            } else {
                // A null selection leaves the previous type id in place.
                if (categoryName != null) {
                    currentCustomer.setCustomerTypeId(enumLookup
                            .getTypeId(categoryName));
                }
            }
        } else {
            currentCustomer.setCustomerTypeId(null);
        }

        if (territories != null && territories.size() > 0) {
            String territoryName = (String) typeTerritorySpinner.getSelectedItem();
            if ("Pick Territory".equals(territoryName)) {
                currentCustomer.setTerritoryId(null);
            } else {
                // The territory id is looked up again by the selected name through
                // territoryRepository.
                if (territoryName != null) {
                    currentCustomer.setTerritoryId(territoryRepository
                            .getTerritoryId(territoryName));
                }
            }
        } else {
            currentCustomer.setTerritoryId(null);
        }
        currentCustomer.setPhone(AppUtils.getText(phoneEditText));

        currentCustomer.setStreet(AppUtils.getText(streetEditText));
        currentCustomer.setArea(AppUtils.getText(areaEditText));
        currentCustomer.setLandmark(AppUtils.getText(landmarkEditText));
        // Position 0 of the yes/no adapter is "No".
        if (parentSpinner.getSelectedItemPosition() == 0) {
            currentCustomer.setIsParent(Boolean.FALSE);
        } else {
            currentCustomer.setIsParent(Boolean.TRUE);
        }
        // Position 0 is the hint added to countryList, so it is stored as an empty country.
        if (countrySpinner.getSelectedItemPosition() != 0) {
            currentCustomer.setCountry((String) countrySpinner.getSelectedItem());
        } else {
            currentCustomer.setCountry("");
        }
        currentCustomer.setState(AppUtils.getText(stateEditText));
        currentCustomer.setDistrict(AppUtils.getText(districtEditText));
        currentCustomer.setCity(AppUtils.getText(cityEditText));
        currentCustomer.setPinCode(AppUtils.getText(pinCodeEditText));

        currentCustomer.setPcFirstName(AppUtils.getText(pcFirstNameEditText));
        currentCustomer.setPcLastName(AppUtils.getText(pcLastNameEditText));
        currentCustomer.setPcTitle(AppUtils.getText(pcTitleEditText));
        currentCustomer.setPcPhone(AppUtils.getText(pcPhoneEditText));
        currentCustomer.setPcEmail(AppUtils.getText(pcEmailEditText));

        currentCustomer.setScFirstName(AppUtils.getText(scFirstNameEditText));
        currentCustomer.setScLastName(AppUtils.getText(scLastNameEditText));
        currentCustomer.setScTitle(AppUtils.getText(scTitleEditText));
        currentCustomer.setScPhone(AppUtils.getText(scPhoneEditText));
        currentCustomer.setScEmail(AppUtils.getText(scEmailEditText));

        // The coordinate text is converted by AppUtils.doubleOf; validateRequiredFields later
        // treats a null or 0.0 latitude as missing.
        currentCustomer.setLatitude(AppUtils.doubleOf(latitudeEditText));
        currentCustomer.setLongitude(AppUtils.doubleOf(longitudeEditText));
        // A parent picked on this screen (request 43) replaces the stored one; otherwise the
        // loaded parent is kept.
        if (parentCustomerId != null) {
            currentCustomer.setParentRemoteId(parentCustomerId);
        }

    }

    /**
     * Walks the required fields from the settings and checks the matching value of
     * currentCustomer. At the first missing value it shows that field's toast and returns false,
     * so each save shows at most one message. Ids without a case, such as 1, pass through default.
     * With no settings or no customer, it returns true.
     */
    private boolean validateRequiredFields() {
        List<SectionEntry> fieldEntries = sectionProvider.getRequiredFields();
        boolean isValid = true;
        if (fieldEntries != null && currentCustomer != null) {
            for (SectionEntry fieldEntry : fieldEntries) {
                switch (fieldEntry.getFieldId()) {
                    case 3:
                        if(TextUtils.isEmpty(currentCustomer.getPhone())) {
                            isValid = false;
                            Toast.makeText(this, "Phone number is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 4:
                        // Only the latitude is checked, and 0.0 counts as missing; coordinates
                        // (0.0, 77.5) fail, for example.
                        if(currentCustomer.getLatitude() == null || currentCustomer.getLatitude().doubleValue() == 0.0){
                            isValid = false;
                            Toast.makeText(this, "Location is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 5:
                        if(TextUtils.isEmpty(currentCustomer.getStreet())) {
                            isValid = false;
                            Toast.makeText(this, "Address street is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 6:
                        if(TextUtils.isEmpty(currentCustomer.getArea())) {
                            isValid = false;
                            Toast.makeText(this, "Address area is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 7:
                        if(TextUtils.isEmpty(currentCustomer.getCity())) {
                            isValid = false;
                            Toast.makeText(this, "Address city is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 8:
                        if(TextUtils.isEmpty(currentCustomer.getLandmark())) {
                            isValid = false;
                            Toast.makeText(this, "Address landmark is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 9:
                        if(TextUtils.isEmpty(currentCustomer.getState())) {
                            isValid = false;
                            Toast.makeText(this, "Address state is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 10:
                        if(TextUtils.isEmpty(currentCustomer.getCountry())) {
                            isValid = false;
                            Toast.makeText(this, "Address country is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 11:
                        if(TextUtils.isEmpty(currentCustomer.getPinCode())) {
                            isValid = false;
                            Toast.makeText(this, "Address PIN code is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 12:
                        if(TextUtils.isEmpty(currentCustomer.getPcFirstName())) {
                            isValid = false;
                            Toast.makeText(this, "Primary contact first name is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 13:
                        if(TextUtils.isEmpty(currentCustomer.getPcLastName())) {
                            isValid = false;
                            Toast.makeText(this, "Primary contact last name is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 14:
                        if(TextUtils.isEmpty(currentCustomer.getPcTitle())) {
                            isValid = false;
                            Toast.makeText(this, "Primary contact title is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 15:
                        if(TextUtils.isEmpty(currentCustomer.getPcEmail())) {
                            isValid = false;
                            Toast.makeText(this, "Primary contact email is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 16:
                        if(TextUtils.isEmpty(currentCustomer.getPcPhone())) {
                            isValid = false;
                            Toast.makeText(this, "Primary contact phone is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 17:
                        if(TextUtils.isEmpty(currentCustomer.getScFirstName())) {
                            isValid = false;
                            Toast.makeText(this, "Secondary contact first name is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 18:
                        if(TextUtils.isEmpty(currentCustomer.getScLastName())) {
                            isValid = false;
                            Toast.makeText(this, "Secondary contact last name is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 19:
                        if(TextUtils.isEmpty(currentCustomer.getScTitle())) {
                            isValid = false;
                            Toast.makeText(this, "Secondary contact title is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 20:
                        if(TextUtils.isEmpty(currentCustomer.getScEmail())) {
                            isValid = false;
                            Toast.makeText(this, "Secondary contact email is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 21:
                        if(TextUtils.isEmpty(currentCustomer.getScPhone())) {
                            isValid = false;
                            Toast.makeText(this, "Secondary contact phone is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 22:
                        if(TextUtils.isEmpty(currentCustomer.getDistrict())) {
                            isValid = false;
                            Toast.makeText(this, "Address district is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 23:
                        // A null type id is what collectFormValues stores when "Uncategorized" is
                        // selected.
                        if(currentCustomer.getCustomerTypeId() == null) {
                            isValid = false;
                            Toast.makeText(this, "Customer type is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 24:
                        // A null territory id is what collectFormValues stores when "Pick
                        // Territory" is selected.
                        if(currentCustomer.getTerritoryId() == null) {
                            isValid = false;
                            Toast.makeText(this, "Territory is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 26:
                        // The parent id comes from the loaded row or from the parent picked
                        // through request 43.
                        if(currentCustomer.getParentRemoteId() == null) {
                            isValid = false;
                            Toast.makeText(this, "Parent customer is required", Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
                if (!isValid) {
                    return false;
                }
            }
        }
        return isValid;
    }

    /**
     * For each field marked unique, asks customerRepository whether the value already exists,
     * passing the field id and localCustomerId along with it. Empty values are skipped. The first
     * clash shows a toast and returns false. Ids without a case, such as 23, 24 and 26, always
     * pass.
     */
    private boolean validateUniqueFields() {
        List<SectionEntry> fieldEntries = sectionProvider.getUniqueFields();
        boolean isValid = true;
        if (fieldEntries != null && currentCustomer != null) {
            for (SectionEntry fieldEntry : fieldEntries) {
                switch (fieldEntry.getFieldId()) {
                    case 1:
                        if(!TextUtils.isEmpty(currentCustomer.getName())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getName(), 1, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Name already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 3:
                        if(!TextUtils.isEmpty(currentCustomer.getPhone())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPhone(), 3, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Phone number already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 4:
                        if(currentCustomer.getLatitude() != null && currentCustomer.getLatitude().doubleValue() != 0.0) {
                            // The location is compared as "latitude,longitude" text; latitude 12.5
                            // and longitude 77.25 give "12.5,77.25".
                            String locationStr = currentCustomer.getLatitude() + "," + currentCustomer.getLongitude();
                            boolean exists = customerRepository.valueExists(locationStr, 4, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Location already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 5:
                        if(!TextUtils.isEmpty(currentCustomer.getStreet())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getStreet(), 5, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address street already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 6:
                        if(!TextUtils.isEmpty(currentCustomer.getArea())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getArea(), 6, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address area already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 7:
                        if(!TextUtils.isEmpty(currentCustomer.getCity())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getCity(), 7, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address city already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 8:
                        if(!TextUtils.isEmpty(currentCustomer.getLandmark())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getLandmark(), 8, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address landmark already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 9:
                        if(!TextUtils.isEmpty(currentCustomer.getState())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getState(), 9, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address state already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 10:
                        if(!TextUtils.isEmpty(currentCustomer.getCountry())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getCountry(), 10, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address country already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 11:
                        if(!TextUtils.isEmpty(currentCustomer.getPinCode())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPinCode(), 11, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address PIN code already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if(!TextUtils.isEmpty(currentCustomer.getPcFirstName())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPcFirstName(), 12, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Primary contact first name already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 13:
                        if(!TextUtils.isEmpty(currentCustomer.getPcLastName())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPcLastName(), 13, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Primary contact last name already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 14:
                        if(!TextUtils.isEmpty(currentCustomer.getPcTitle())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPcTitle(), 14, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Primary contact title already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 15:
                        if(!TextUtils.isEmpty(currentCustomer.getPcEmail())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPcEmail(), 15, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Primary contact email already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 16:
                        if(!TextUtils.isEmpty(currentCustomer.getPcPhone())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getPcPhone(), 16, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Primary contact phone already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 17:
                        if(!TextUtils.isEmpty(currentCustomer.getScFirstName())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getScFirstName(), 17, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Secondary contact first name already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 18:
                        if(!TextUtils.isEmpty(currentCustomer.getScLastName())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getScLastName(), 18, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Secondary contact last name already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 19:
                        if(!TextUtils.isEmpty(currentCustomer.getScTitle())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getScTitle(), 19, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Secondary contact title already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 20:
                        if(!TextUtils.isEmpty(currentCustomer.getScEmail())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getScEmail(), 20, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Secondary contact email already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 21:
                        if(!TextUtils.isEmpty(currentCustomer.getScPhone())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getScPhone(), 21, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Secondary contact phone already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 22:
                        if(!TextUtils.isEmpty(currentCustomer.getDistrict())) {
                            boolean exists = customerRepository.valueExists(currentCustomer.getDistrict(), 22, localCustomerId);
                            if (exists) {
                                isValid = false;
                                Toast.makeText(this, "Address district already exists", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (!isValid) {
                    return false;
                }
            }
        }
        return isValid;
    }

    /**
     * Called once the form has been saved. It checks unique fields, sets the state flags, writes
     * the customer through customerRepository, and then either continues the contact walk or
     * requests a sync and closes. A unique-field clash returns before anything is written, but the
     * form record id is already set on currentCustomer.
     */
    public void saveWithId(long localFormId) {
        // FormFragment has just saved the customer's form: the customer keeps its id.
        currentCustomer.setFormRecordId(localFormId);
        if (!validateUniqueFields()) {
            return;
        }
        // Dirty marks the record for upload, transient and conflict are cleared, and locked
        // defaults to false only when it was unset.
        currentCustomer.setDirty(Boolean.TRUE);
        currentCustomer.setTransient(Boolean.FALSE);
        currentCustomer.setConflict(Boolean.FALSE);
        if (currentCustomer.getLocked() == null) {
            currentCustomer.setLocked(Boolean.FALSE);
        }
        customerRepository.save(currentCustomer, null);
        // During a contact walk the sync is left for the last contact, where openNextContact
        // requests it.
        if (fromContact) {
            Toast.makeText(getApplicationContext(), currentCustomer.getName() + " saved succesfully.", Toast.LENGTH_SHORT).show();
            openNextContact(selectedContacts, Boolean.TRUE);
        } else {
            AppUtils.requestSync(getApplicationContext(), "CustomerActSyncWhenNotInContactEditMode");
            finish();
        }
        // The anniversary edit rows are visible only in edit mode, so this stores the dates picked
        // there. finish above only marks the screen to close, so this loop still runs in the same
        // call.
        if(anniversaryEditSectionLayout.getVisibility() == View.VISIBLE){
            /* save the dates entered in the edit section */
            for(int i = 0; i < anniversaryList.size() ; i++){

                // Index i of each spinner list belongs to the same event type as anniversaryList
                // entry i.
                final String dayString = firstSpinners.get(i).getSelectedItem().toString();
                final int monthIndex = secondSpinners.get(i).getSelectedItemPosition();

                final String yearString = thirdSpinners.get(i).getSelectedItem().toString();

                anniversaryDate = new Anniversary();
                anniversaryDate.setTypeId(anniversaryList.get(i).getTypeId());
                anniversaryDate.setDeleted(false);
                // Day and month chosen, year left on "Year": stored with year 0, a date without a
                // year. For example, "05", month position 3 and "Year" give day 5, month 3, year
                // 0.
                if(dayString.equalsIgnoreCase("day") == false && monthIndex != 0 && yearString.equalsIgnoreCase("year")){
                    anniversaryDate.setYear(0);
                    anniversaryDate.setDay(Integer.parseInt(dayString));
                    anniversaryDate.setMonth(monthIndex);
                    anniversaryDate.setCustomerId("" + currentCustomer.getLocalId());
                    anniversaryDate.setCustomerRemoteId(currentCustomer.getRemoteId());
                    anniversaryDate.setDirty(Boolean.TRUE);
                    anniversaryStore.insert(anniversaryDate, null);
                }else if(dayString.equalsIgnoreCase("day") == false && monthIndex != 0){
                    // Day, month and year chosen: the year is parsed from the spinner text, so
                    // "1990" becomes 1990.
                    anniversaryDate.setYear(Integer.parseInt(yearString));
                    anniversaryDate.setDay(Integer.parseInt(dayString));
                    anniversaryDate.setMonth(monthIndex);
                    anniversaryDate.setCustomerId("" + currentCustomer.getLocalId());
                    anniversaryDate.setCustomerRemoteId(currentCustomer.getRemoteId());
                    anniversaryDate.setDirty(Boolean.TRUE);
                    anniversaryStore.insert(anniversaryDate, null);
                }else if(yearString.equalsIgnoreCase("year") && dayString.equalsIgnoreCase("day") == false || monthIndex != 0){
                    // Nothing is stored. The toast appears when a month is chosen without a day,
                    // or when a day is chosen while month and year both stay on their
                    // placeholders.
                    Toast.makeText(getApplicationContext(), "Please select date and month", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Answer to the location settings check started in onConnected. Only status code 6 starts the
     * resolution screen, and it is skipped while the activity is finishing or destroyed; the
     * answer returns to onActivityResult as request 456. A failure to send the resolution intent
     * is ignored.
     */
    @Override
    public void onResult(Result result) {
        Status status = result.getStatus();
        if (status.getStatusCode() == 6) {
            try {
                if (!AppUtils.isFinishingOrDestroyed(this, false)) {
                    status.startResolutionForResult(this, 456);
                }
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    /**
     * Adds a blue, tagged TextView under the heading for each quick link of the current employee;
     * the section stays hidden when there are none. onCreate calls it only in view mode, so the
     * views are added once per instance.
     */
    public void loadQuickLinks() {
        final QuickLinkStore linkStore = QuickLinkStore.getInstance(getApplicationContext());
        final PreferenceStore session = PreferenceStore.getInstance(getApplicationContext());
        quickLinksLayout.setVisibility(View.GONE);
        List<QuickLink> quickLinks = linkStore.getQuickLinks(session.getEmployeeId());
        if (quickLinks != null && quickLinks.size() > 0) {
            quickLinksLayout.setVisibility(View.VISIBLE);
            for (QuickLink quickLink : quickLinks) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView reportName = new TextView(self);
                reportName.setText(quickLink.getTitle());
                reportName.setTextAppearance(self, android.R.style.TextAppearance_Medium);
                reportName.setTextColor(0xFF0000EE);
                reportName.setBackgroundColor(getResources().getColor(R.color.light_grey));
                reportName.setPadding(7, 5, 5, 5);
                // The tag carries the link id as a Long, which the click handler reads back to
                // build the URL and look up the title.
                reportName.setTag(quickLink.getId());
                reportName.setEllipsize(TextUtils.TruncateAt.END);
                params.setMargins(0, 5, 0, 0);
                reportName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long reportId = (Long) v.getTag();
                        String url = buildQuickLinkUrl(reportId, session.getEmployeeId());
                        if (TextUtils.isEmpty(url)) {
                            Toast.makeText(getApplicationContext(),
                                    "Required parameter values are missing", Toast.LENGTH_LONG).show();
                        } else {
                            // The title is read again from the store by link id and employee for
                            // the report screen.
                            openQuickLinkReport(url, linkStore.getTitle(reportId, session.getEmployeeId()));
                        }
                    }
                });
                quickLinksHeadings.addView(reportName, params);
            }
        }
    }

    /**
     * Returns the working copy; it is null until the loader finishes for the first time, unless it
     * was restored from saved state.
     */
    public Customer getCurrentCustomer() {
        return currentCustomer;
    }

    /**
     * Returns the monthNames index of a name: "March" gives 3, "Month" gives 0 and an unknown or
     * lower-case name gives -1, because the match is case-sensitive.
     */
    public int findMonthIndex(String month)
    {
        for(int i = 0; i < monthNames.length; i++) {
            if (monthNames[i].equals(month)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs after the first load and after every restartLoader: a type change, switching to edit
     * mode, onResume and a finished fetch. Existing copies are kept unless they are missing or
     * partial, so edits survive reloads. The kept copy is then drawn into the view or edit
     * widgets, hidden fields are applied, and the form is refreshed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When the row is missing, blank customers are created so the form and later saves have
        // objects to work on, and the widgets are left as they are.
        if (data == null || !data.moveToFirst()) {
            if (savedCustomer == null) {
                savedCustomer = new Customer();
            }
            if (currentCustomer == null) {
                currentCustomer = new Customer();
            }
            refreshForm();
            updateSectionVisibility();
            return;
        }
        // A partial customer is replaced by the fresh row on each load, so the full data appears
        // once a fetch completes and the loader runs again.
        if (savedCustomer == null || savedCustomer.getPartial()) {
            savedCustomer = new Customer();
            savedCustomer.load(data);
        }

        if (currentCustomer == null || currentCustomer.getPartial()) {
            currentCustomer = new Customer();
            currentCustomer.load(data);
            // The menu depends on the customer's read-only, locked, favorite and remote id values,
            // so it is rebuilt once the working copy exists.
            supportInvalidateOptionsMenu();
        }
        if (!editMode) {
            /*
            * If not in editmode, show the current data from provider.
            */
            String name = currentCustomer.getName();
            // Collects the address parts in display order (street, area, landmark, city, state,
            // district, pin code, country), which are joined into addressText below.
            List<String> textViews = new ArrayList<String>();
            collapsingToolbar.setTitle(currentCustomer.getName());
            nameTextView.setText(name);
            nameLayout.setVisibility(AppUtils.hasText(name) ? View.VISIBLE : View.GONE);

            customerIdTextView.setText(currentCustomer.getCustomerNumber());
            customerIdLayout.setVisibility(AppUtils.hasText(currentCustomer.getCustomerNumber()) ? View.VISIBLE : View.GONE);

            if (categories != null && categories.size() > 0) {
                if (currentCustomer.getCustomerTypeId() == null) {
                    typeLayout.setVisibility(View.GONE);
                } else {
                    typeLayout.setVisibility(View.VISIBLE);
                    typeTextView.setText(enumLookup.getTypeName(currentCustomer
                            .getCustomerTypeId().intValue()));
                }
            } else {
                typeLayout.setVisibility(View.GONE);
            }

            if (territories != null && territories.size() > 0) {
                if (currentCustomer.getTerritoryId() == null) {
                    typeTerritoryLayout.setVisibility(View.GONE);
                } else {
                    typeTerritoryLayout.setVisibility(View.VISIBLE);
                    typeTerritoryTextView.setText(territoryRepository
                            .getTerritoryName(currentCustomer.getTerritoryId()));
                }
            } else {
                typeTerritoryLayout.setVisibility(View.GONE);
            }

            String phone = currentCustomer.getPhone();
            phoneTextView.setText(phone);
            phoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            phoneLayout.setVisibility(AppUtils.hasText(phone) ? View.VISIBLE : View.GONE);
            // The company section is shown while its name or phone row is visible.
            companyLayout.setVisibility(AppUtils.anyVisible(nameLayout,phoneLayout) ? View.VISIBLE : View.GONE);

            String street = currentCustomer.getStreet();
            streetTextView.setText(street);
            textViews.add(street);
            // Each address part is styled as a link and uses this activity's onClick, which opens
            // the map.
            streetTextView.setTextColor(0xFF0000EE);
            streetTextView.setPaintFlags(streetTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            streetTextView.setOnClickListener(this);
            streetLayout.setVisibility(AppUtils.hasText(street) ? View.VISIBLE : View.GONE);

            String area = currentCustomer.getArea();
            areaTextView.setText(area);
            textViews.add(area);
            areaTextView.setTextColor(0xFF0000EE);
            areaTextView.setPaintFlags(areaTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            areaTextView.setOnClickListener(this);
            areaLayout.setVisibility(AppUtils.hasText(area) ? View.VISIBLE : View.GONE);

            String landmark = currentCustomer.getLandmark();
            landmarkTextView.setText(landmark);
            textViews.add(landmark);
            landmarkTextView.setTextColor(0xFF0000EE);
            landmarkTextView.setPaintFlags(landmarkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            landmarkTextView.setOnClickListener(this);
            landmarkLayout.setVisibility(AppUtils.hasText(landmark) ? View.VISIBLE : View.GONE);

            String city = currentCustomer.getCity();
            cityTextView.setText(city);
            textViews.add(city);
            cityTextView.setTextColor(0xFF0000EE);
            cityTextView.setPaintFlags(cityTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cityTextView.setOnClickListener(this);
            cityLayout.setVisibility(AppUtils.hasText(city) ? View.VISIBLE : View.GONE);

            String state = currentCustomer.getState();
            stateTextView.setText(state);
            textViews.add(state);
            stateTextView.setTextColor(0xFF0000EE);
            stateTextView.setPaintFlags(stateTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            stateTextView.setOnClickListener(this);
            stateLayout.setVisibility(AppUtils.hasText(state) ? View.VISIBLE : View.GONE);

            String district = currentCustomer.getDistrict();
            districtTextView.setText(district);
            textViews.add(district);
            districtTextView.setTextColor(0xFF0000EE);
            districtTextView.setPaintFlags(districtTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            districtTextView.setOnClickListener(this);
            districtLayout.setVisibility(AppUtils.hasText(district) ? View.VISIBLE : View.GONE);

            String pinCode = currentCustomer.getPinCode();
            pinCodeTextView.setText(pinCode);
            textViews.add(pinCode);
            pinCodeTextView.setTextColor(0xFF0000EE);
            pinCodeTextView.setPaintFlags(pinCodeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            pinCodeTextView.setOnClickListener(this);
            pinCodeLayout.setVisibility(AppUtils.hasText(pinCode) ? View.VISIBLE : View.GONE);

            String country = currentCustomer.getCountry();
            countryTextView.setText(country);
            textViews.add(country);
            countryTextView.setTextColor(0xFF0000EE);
            countryTextView.setPaintFlags(countryTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            countryTextView.setOnClickListener(this);
            countryLayout.setVisibility(AppUtils.hasText(country) ? View.VISIBLE : View.GONE);

            addressLayout.setVisibility(AppUtils.anyVisible(streetLayout, areaLayout, landmarkLayout, cityLayout, stateLayout, pinCodeLayout,
                    countryLayout, districtLayout) ? View.VISIBLE : View.GONE);

            String pcFirstName = currentCustomer.getPcFirstName();
            pcFirstNameTextView.setText(pcFirstName);
            pcFirstNameLayout.setVisibility(AppUtils.hasText(pcFirstName) ? View.VISIBLE : View.GONE);

            String pcLastName = currentCustomer.getPcLastName();
            pcLastNameTextView.setText(pcLastName);
            pcLastNameLayout.setVisibility(AppUtils.hasText(pcLastName) ? View.VISIBLE : View.GONE);

            String pcTitle = currentCustomer.getPcTitle();
            pcTitleTextView.setText(pcTitle);
            pcTitleLayout.setVisibility(AppUtils.hasText(pcTitle) ? View.VISIBLE : View.GONE);

            String pcPhone = currentCustomer.getPcPhone();
            pcPhoneTextView.setText(pcPhone);
            pcPhoneLayout.setVisibility(AppUtils.hasText(pcPhone) ? View.VISIBLE : View.GONE);
            pcPhoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);

            String pcEmail = currentCustomer.getPcEmail();
            pcEmailTextView.setText(pcEmail);
            pcEmailLayout.setVisibility(AppUtils.hasText(pcEmail) ? View.VISIBLE : View.GONE);

            String parent_check;
            // An is-parent customer shows "Yes" followed by a View child link that opens
            // CustomersActivity filtered by this customer's remote id; the tap does nothing
            // without a remote id.
            if(currentCustomer.getIsParent() != null && currentCustomer.getIsParent()) {
                parent_check = "Yes";
            }
            else
                parent_check= "No";
            isParentTextView.setText(parent_check);
            if(currentCustomer.getIsParent() != null && currentCustomer.getIsParent())
            {

                isParentTextView.setText(Html.fromHtml("Yes    <u><font color=\"#0000FF\">  View child </font></u>"), TextView.BufferType.SPANNABLE);
                isParentTextView.setClickable(true);
                isParentTextView.setFocusable(false);
                isParentTextView.setFocusableInTouchMode(false);
                isParentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(currentCustomer.getRemoteId() != null)
                        {
                            Intent i = new Intent(CustomerActivity.this, CustomersActivity.class);
                            i.putExtra("parent_customer_id", currentCustomer.getRemoteId());
                            startActivity(i);
                        }
                    }
                });
            }else{
                isParentTextView.setText(parent_check);
            }
            // For a partial customer the is-parent row is hidden.
            if(currentCustomer.getPartial() != null && currentCustomer.getPartial())
            {
                isParentLayout.setVisibility(View.GONE);
            }else{
                isParentLayout.setVisibility(AppUtils.hasText(parent_check) ? View.VISIBLE : View.GONE);
            }
            customerEmployeeId = currentCustomer.getEmployeeId();
            // Customers that are locked, or that belong to another employee, cannot get new tasks
            // from this screen (see the comment below); the comparison uses this preference value.
            employeeId = preferenceStore.getLong("employeeId");
            // Locked customers, and those of other employees, cannot get new tasks from this screen.
            if(Boolean.TRUE.equals(currentCustomer.getLocked()) || !AppUtils.areEqual(employeeId, customerEmployeeId)){
                addTaskButton.setEnabled(false);
            }

            // Close the layout that is not set.
            pcLayout.setVisibility(AppUtils.anyVisible(pcFirstNameLayout, pcLastNameLayout, pcTitleLayout, pcPhoneLayout, pcEmailLayout) ? View.VISIBLE : View.GONE);

            // Shows the parent's name, looked up by its remote id; tapping it opens another
            // CustomerActivity with the parent's local id.
            Long parentRemoteId = currentCustomer.getParentRemoteId();
            String tagsString = "";
            if (parentRemoteId != null) {
                String custName = customerRepository.getNameByRemoteId(parentRemoteId);
                parentTextView.setText(custName);
                parentLayout.setVisibility(AppUtils.hasText(custName) ? View.VISIBLE : View.GONE);
                parentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Long parent_id = currentCustomer.getParentRemoteId();
                        if (parent_id!=null) {
                            Intent i = new Intent(CustomerActivity.this, CustomerActivity.class);
                            i.putExtra("_id", customerRepository.getLocalIdByRemoteId(parent_id));
                            startActivity(i);
                        }
                    }
                });
                parentTextView.setTextColor(0xFF0000EE);
                parentTextView.setPaintFlags(parentTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }else{
                parentLayout.setVisibility(AppUtils.hasText("") ? View.VISIBLE : View.GONE);
            }

            //populate tags
            if(tagNames!=null){
                // Tags are shown joined with ", "; for example [Gold, North] becomes "Gold,
                // North".
                tagsString = TextUtils.join(", ", tagNames);
            }
            tagsTextView.setText(tagsString);
            tagLayout.setVisibility(AppUtils.hasText(tagsString)? View.VISIBLE : View.GONE);

            String pc_last_name=currentCustomer.getPcLastName();
            pcLastNameTextView.setText(pc_last_name);
            pcLastNameLayout.setVisibility(AppUtils.hasText(pc_last_name)? View.VISIBLE : View.GONE);

            String sc_first_name=currentCustomer.getScFirstName();
            scFirstNameTextView.setText(sc_first_name);
            scFirstNameLayout.setVisibility(AppUtils.hasText(sc_first_name)? View.VISIBLE : View.GONE);

            String sc_last_name=currentCustomer.getScLastName();
            scLastNameTextView.setText(sc_last_name);
            scLastNameLayout.setVisibility(AppUtils.hasText(sc_last_name)? View.VISIBLE : View.GONE);

            String sc_title=currentCustomer.getScTitle();
            scTitleTextView.setText(sc_title);
            scTitleLayout.setVisibility(AppUtils.hasText(sc_title)? View.VISIBLE : View.GONE);

            String sc_phone=currentCustomer.getScPhone();
            scPhoneTextView.setText(sc_phone);
            scPhoneLayout.setVisibility(AppUtils.hasText(sc_phone)? View.VISIBLE : View.GONE);
            scPhoneTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);

            String sc_email=currentCustomer.getScEmail();
            scEmailTextView.setText(sc_email);
            scEmailLayout.setVisibility(AppUtils.hasText(sc_email)? View.VISIBLE : View.GONE);
            scLayout.setVisibility(AppUtils.anyVisible(scFirstNameLayout,scLastNameLayout,scTitleLayout,scPhoneLayout,scEmailLayout)? View.VISIBLE : View.GONE);

            // Coordinates are shown and made clickable only when both are present. The address
            // section's view-map button is then hidden while the address section is visible, since
            // the coordinate row takes over.
            if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
                latitudeTextView.setText(String.valueOf(currentCustomer.getLatitude()));
                latitudeTextView.setTextColor(0xFF0000EE);
                latitudeTextView.setPaintFlags(latitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                latitudeTextView.setOnClickListener(this);

                longitudeTextView.setText(String.valueOf(currentCustomer.getLongitude()));
                longitudeTextView.setTextColor(0xFF0000EE);
                longitudeTextView.setPaintFlags(longitudeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                longitudeTextView.setOnClickListener(this);
                locationLayout.setVisibility(View.VISIBLE);
                if(addressLayout.getVisibility() == View.VISIBLE){
                    viewMapButtonInAddress.setVisibility(View.GONE);
                }
            }
            else{
                locationLayout.setVisibility(View.GONE);
            }
            // For example, street "MG Road" and city "Pune" end up joined with a comma in
            // collection order.
            addressText = TextUtils.join(",", textViews);

            addressLayout.setOnClickListener(this);
            if(currentCustomer.getLatitude() != null && currentCustomer.getLongitude()!=null) {
                // The location row opens the map with the coordinates directly, without going
                // through onClick.
                locationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CustomerActivity.this, MapActivity.class);
                        intent.putExtra("latitude", currentCustomer.getLatitude());
                        intent.putExtra("longitude", currentCustomer.getLongitude());
                        startActivity(intent);
                    }
                });
            }
        } else {
            // Edit mode: the widgets are filled from currentCustomer. Since this also runs after
            // restartLoader, callers such as the type listener and onResume collect the widget
            // values first so typed text is not lost.
            nameEditText.setText(currentCustomer.getName());
            if (categories != null && categories.size() > 0) {
                typeEditLayout.setVisibility(View.VISIBLE);
                if (currentCustomer.getCustomerTypeId() != null) {
                    int index = findCategoryPosition(currentCustomer
                            .getCustomerTypeId());
                    // -1 means the stored type is not in the current list: a toast is shown and
                    // the placeholder selected, so the next collectFormValues stores a null type.
                    if (index == -1) {
                        Toast.makeText(
                                CustomerActivity.this,
                                customerLabel
                                        + " type "
                                        + currentCustomer
                                        .getCustomerTypeId()
                                        + " is no longer available. Picking the first available " + customerLabel.toLowerCase() + " type.",
                                Toast.LENGTH_LONG).show();
                        typeSpinner.setSelection(0);
                    } else {
                        typeSpinner.setSelection(index);
                    }
                }
            } else {
                typeEditLayout.setVisibility(View.GONE);
            }
            if (territories != null && territories.size() > 0) {
                typeTerritoryEditLayout.setVisibility(View.VISIBLE);
                if (currentCustomer.getTerritoryId() != null) {
                    int index = findTerritoryPosition(currentCustomer
                            .getTerritoryId());
                    // As with types, a territory that is missing from the list falls back to the
                    // placeholder and is stored as null on the next collection.
                    if (index == -1) {
                        Toast.makeText(
                                CustomerActivity.this,
                                "Territory type "
                                        + currentCustomer
                                        .getTerritoryId()
                                        + " is no longer available. Picking the first available.",
                                Toast.LENGTH_LONG).show();
                        typeTerritorySpinner.setSelection(0);
                    } else {
                        typeTerritorySpinner.setSelection(index);
                    }
                }
            }
            else{
                typeTerritoryEditLayout.setVisibility(View.GONE);
            }
            // selectCountry also handles countries missing from the list, with its own toast.
            selectCountry(currentCustomer.getCountry());
            stateEditText.setText(currentCustomer.getState());
            districtEditText.setText(currentCustomer.getDistrict());
            phoneEditText.setText(currentCustomer.getPhone());
            streetEditText.setText(currentCustomer.getStreet());
            areaEditText.setText(currentCustomer.getArea());
            landmarkEditText.setText(currentCustomer.getLandmark());
            cityEditText.setText(currentCustomer.getCity());
            pinCodeEditText.setText(currentCustomer.getPinCode());
            pcFirstNameEditText.setText(currentCustomer.getPcFirstName());
            pcLastNameEditText.setText(currentCustomer.getPcLastName());
            pcTitleEditText.setText(currentCustomer.getPcTitle());
            pcPhoneEditText.setText(currentCustomer.getPcPhone());
            pcEmailEditText.setText(currentCustomer.getPcEmail());

            scFirstNameEditText.setText(currentCustomer.getScFirstName());
            scLastNameEditText.setText(currentCustomer.getScLastName());
            scTitleEditText.setText(currentCustomer.getScTitle());
            scPhoneEditText.setText(currentCustomer.getScPhone());
            scEmailEditText.setText(currentCustomer.getScEmail());
            Long parentRemoteId = currentCustomer.getParentRemoteId();
            if(parentRemoteId!=null) {
                String custName = customerRepository.getNameByRemoteId(parentRemoteId);
                if (!TextUtils.isEmpty(custName)) {
                    // The button shows the parent's name when it can be found, and otherwise the
                    // pick prompt built from the customer label.
                    customerButton.setText(custName);
                } else {
                    customerButton.setText("Pick a " + preferenceStore.getString("label_customer_singular", "Customer").toLowerCase());
                }
            }else{
                customerButton.setText("Pick a " + preferenceStore.getString("label_customer_singular", "Customer").toLowerCase());
            }
            // Position 1 is "Yes" in yesNoOptions.
            if(Boolean.TRUE.equals(currentCustomer.getIsParent())){
                parentSpinner.setSelection(1);
            }
            else
                parentSpinner.setSelection(0);
            // The coordinate fields are filled only when both values exist; otherwise they keep
            // their previous text.
            if(currentCustomer.getLatitude() != null && currentCustomer.getLongitude()!=null) {
                latitudeEditText.setText(String.valueOf(currentCustomer.getLatitude()));
                longitudeEditText.setText(String.valueOf(currentCustomer.getLongitude()));
            }
        }
        // Hidden fields are applied after the values are filled, so the settings override the
        // visibility that the data set above.
        updateSectionVisibility();
        // Partial customers are fetched in full from the server
        if (currentCustomer.getPartial()) {
            Intent fetchServiceIntent = new Intent(this,
                    FetchCustomerService.class);
            fetchServiceIntent.putExtra("remoteCustomerId",
                    currentCustomer.getRemoteId());
            // When the fetch finishes, FetchDoneReceiver receives the FETCH_CUSTOMER_DONE
            // broadcast and restarts the loader, so this method runs again with the fetched row.
            FetchCustomerService.enqueueWork(this,fetchServiceIntent);
        }
        // The form is refreshed last, once the customer's record ids are in place.
        refreshForm();

    }

    /**
     * Coordinates take priority. Without both of them, the address parts are joined by
     * AppUtils.joinAddress and the map resolves that address.
     */
    public void openMap(){
        AppUtils.logEvent("actionClick", "viewMap", "From customer activity", getClass().getSimpleName());
        if (currentCustomer == null) {
            return;
        }
        // The name is passed in both cases so the map can label the marker.
        Intent i = new Intent(this, MapActivity.class);
        i.putExtra("name", currentCustomer.getName());
        if (currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null) {
            i.putExtra("latitude", currentCustomer.getLatitude());
            i.putExtra("longitude", currentCustomer.getLongitude());

        } else {
            String address = AppUtils.joinAddress
                    (
                            currentCustomer.getStreet(),
                            currentCustomer.getArea(),
                            currentCustomer.getCity(),
                            currentCustomer.getState(),
                            currentCustomer.getDistrict(),
                            currentCustomer.getCountry(),
                            currentCustomer.getPinCode());
            i.putExtra("address", address);
        }
        startActivity(i);
    }

    /**
     * Creates the high-accuracy location request once, then connects the shared client, reconnects
     * it when it is already connected, or builds a new one when onDestroy cleared it. onConnected
     * then checks the device location settings against this request.
     */
    @Override
    public void onReady() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        if(googleApiClient!= null) {
            Log.d("google",""+googleApiClient.isConnected());
            if(googleApiClient.isConnected())
                googleApiClient.reconnect();
            else
                googleApiClient.connect();
        }else {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();
            googleApiClient.connect();
        }
    }

    /**
     * Points the FormFragment of the current mode at the customer's form record for the spec
     * returned by getFormSpecId(4). Nothing happens without such a spec, a customer or an attached
     * fragment. Edit mode passes the record id, or 0 for a customer without one. View mode passes
     * the customer's record id or, failing that, the id customerRepository holds for the local id,
     * and does nothing when neither exists.
     */
    void refreshForm() {
        if (currentCustomer != null && formSpecRepository.getFormSpecId(4) != null) {
            String tag;
            if(editMode)
            {
                tag = "formEdit";
            }
            else
            {
                tag = "formView";
            }
            getSupportFragmentManager().findFragmentByTag(tag);
            boolean isFormFragment = getSupportFragmentManager().findFragmentByTag(tag) instanceof FormFragment;
            if (getSupportFragmentManager().findFragmentByTag(tag) != null && getSupportFragmentManager().findFragmentByTag(tag) instanceof FormFragment) {
                JobActions footer = (JobActions) getSupportFragmentManager().findFragmentByTag(tag);
                if (footer != null) {
                    // Create a new form lord to provide an empty form.
                    if (editMode) {
                        // Using 0 for a missing record id gives a new customer an empty form to
                        // fill.
                        Long formRecordId = currentCustomer.getFormRecordId();
                        Long customerId = formRecordId == null ? Long.valueOf(0L) : formRecordId;
                        footer.removeRecord(formSpecRepository.getFormSpecId(4), customerId, editMode, true, false);
                        currentCustomer.setFormLoaded(true);
                    } else if (currentCustomer.getFormRecordId() != null) {
                        footer.saveEntry(formSpecRepository.getFormSpecId(4), currentCustomer.getFormRecordId(), editMode, false, false, true);
                        currentCustomer.setFormLoaded(true);
                    } else if (customerRepository.getFormRecordId(currentCustomer.getLocalId()) != null) {
                        Long customerId = customerRepository.getFormRecordId(currentCustomer.getLocalId());
                        footer.saveEntry(formSpecRepository.getFormSpecId(4), customerId, editMode, false, false, true);
                        currentCustomer.setFormLoaded(true);
                    }
                }
            }
        }

    }

    /**
     * Toggles every anniversary edit row open or closed together; the View parameter lets it serve
     * as a click handler.
     */
    public void expandableButton4(View view) {
        for (int i=0;i<expandableLayouts.size();i++) {
            expandableLayouts.get(i).toggle();
        }
    }

    /**
     * Updates the switch after a check-in or check-out action finishes, removing its listener
     * around setChecked so the change does not start another action. A nearby result opens
     * location capture as request 1001. With saveCheckinSnapshot, check-in goes back to unchecked
     * and check-out stays checked. Otherwise the switch moves to the new state, and a check-in
     * shows its time. Unknown or null action names do nothing.
     */
    @Override
    public void onResult(String actionName, CheckInContext context, boolean saveCheckinSnapshot, boolean isNearby, ActionResult result) {
        if (actionName == null) {
            return;
        }
        switch (actionName) {
            case "checkin_action":
                if (isNearby) {
                    checkinSwitch.setEnabled(true);
                    // The action result travels to the capture dialog and returns with the
                    // location in onActivityResult under 1001.
                    Intent i = new Intent(self, CaptureCurrentLocationDialogActivity.class);
                    i.putExtra("object", result);
                    startActivityForResult(i, 1001);
                }
                else if(saveCheckinSnapshot) {
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(false);
                    checkinLabel.setText(R.string.check_in);
                    checkinSwitch.setOnCheckedChangeListener(this);
                    checkinSwitch.setEnabled(true);
                }
                else{
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(true);
                    checkinLabel.setText(R.string.check_out);
                    checkinSwitch.setOnCheckedChangeListener(this);
                    lastCheckinTime.setText("Last Checked in " + AppUtils.formatDateTime(new Date(System.currentTimeMillis())));
                    lastCheckinTime.setVisibility(View.VISIBLE);
                    checkinSwitch.setEnabled(true);
                }
                break;
            case "checkout_action":
                if (saveCheckinSnapshot) {
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(true);
                    checkinLabel.setText(R.string.check_out);
                    checkinSwitch.setOnCheckedChangeListener(this);
                    checkinSwitch.setEnabled(true);
                }
                else{
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(false);
                    checkinLabel.setText(R.string.check_in);
                    checkinSwitch.setOnCheckedChangeListener(this);
                    lastCheckinTime.setVisibility(View.GONE);
                    checkinSwitch.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Every result first clears the pending action and re-enables the switch, which
     * onCheckedChanged disabled while its dialog or picker was open. Then the request code selects
     * one branch; all of them except 456 need RESULT_OK and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Double lng = null;
        EffortApplication.setPendingAction(null);
        checkinSwitch.setEnabled(true);

        if (requestCode == 456 && resultCode != RESULT_OK) {
            // A refused location settings request broadcasts actionLocationCancel, so
            // LocationCancelReceiver resets the switch.
            LocalBroadcastManager.getInstance(self).sendBroadcast(new Intent("actionLocationCancel"));
        }
        // Parsing stops at the first bad value: a bad latitude leaves both values null, while a
        // bad longitude keeps the latitude and leaves the longitude null.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) { // lat lng picked on the map
            String latStr = data.getStringExtra("latitude");
            String lngStr = data.getStringExtra("longitude");
            latitudeEditText.setText(latStr);
            longitudeEditText.setText(lngStr);
            Double lat = null;
            try {
                lat = Double.parseDouble(latStr);
                lng = Double.parseDouble(lngStr);
            } catch (NumberFormatException e) {}
            currentCustomer.setLatitude(lat);
            currentCustomer.setLongitude(lng);
            // The button reads "modify location" only when both coordinates are non-null and
            // non-zero.
            if(lat!= null && lat.doubleValue() != 0.0 && lng!=null && lng.doubleValue() != 0.0){
                modifyLocationButton.setText(R.string.modify_location);
            }
        } else if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
            // This is the result of the nearby-location capture started in onResult. In
            // check-in mode, the check-in is verified against the stored check-in customer before
            // the action completes. Otherwise the pending action is replayed with the captured
            // location.
            ActionResult checkInResult = (ActionResult) data.getSerializableExtra("object");
            Location checkInLocation = (Location) data.getParcelableExtra("location");
            if (checkInResult != null) {
                // Checked in CustomersActivity's static flag, so the same setting governs both
                // screens.
                if (CustomersActivity.checkInBeforeAction) {
                    Long siteId = preferenceStore.getLong("checkInCustomer", 0L);
                    CheckInContext checkInContext = checkInResult.getCheckInContext();
                    // When verifyCheckIn refuses, the method returns without recording a check-in
                    // activity.
                    if (!AppUtils.verifyCheckIn(" to perform this activity.", self, siteId, callbackListener, "performActionAddActivity", checkInContext, checkInLocation, checkInResult, this)) {
                        return;
                    }
                    AppUtils.addCheckInActivity(self, siteId, checkInContext, false);
                } else {
                    AppUtils.performAction(checkInResult.getMessage(), checkInResult.getEntityId(), self, callbackListener, checkInResult.getAction(), checkInResult.getCheckInContext(), checkInLocation, checkInResult);
                }
            } else {
                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + checkInResult, Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PHONE_CONTACT && data != null) { // phone number from contacts
            // The picked contact's URI is queried for its number column, and the first row is
            // used.
            Uri contactData = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor c1 = getContentResolver().query(contactData, projection, null, null, null);
            c1.moveToFirst();

            int column = c1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            lastPickedValue = c1.getString(column);
            c1.close();
            phoneEditText.setText(lastPickedValue);
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PC_CONTACT && data != null) { // primary contact phone from contacts
            Uri contactData = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor c1 = getContentResolver().query(contactData, projection, null, null, null);
            c1.moveToFirst();

            int column = c1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            lastPickedValue = c1.getString(column);
            c1.close();
            pcPhoneEditText.setText(lastPickedValue);
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_SC_CONTACT && data != null) { // secondary contact phone from contacts
            Uri contactData = data.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor c1 = getContentResolver().query(contactData, projection, null, null, null);
            c1.moveToFirst();

            int column = c1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            lastPickedValue = c1.getString(column);
            c1.close();
            scPhoneEditText.setText(lastPickedValue);
        } else if (resultCode == RESULT_OK && requestCode == 43
                && data != null) { // parent picked
            // Zero means no customer was picked: the button goes back to its prompt and the parent
            // already stored stays.
            long pickedId = data.getLongExtra("localCustomerId", 0L);
            if (pickedId != 0L) {
                Customer customer = CustomerRepository.getInstance(getApplicationContext()).getCustomer(pickedId);
                customerButton.setText(customer.getName());
                // Stored in parentCustomerId as well, so later calls to collectFormValues keep
                // this choice.
                parentCustomerId = customer.getRemoteId();
                currentCustomer.setParentRemoteId(parentCustomerId);
            } else {
                customerButton.setText("Pick a " + preferenceStore.getString("label_customer_singular", "Customer").toLowerCase());
            }
        } else if (resultCode == RESULT_OK && requestCode == 5004 && data != null) {
            Long checkInCustomerId = PreferenceStore.getInstance(getApplicationContext()).getLong("checkInCustomer");
            // The customer id comes from the LocationCaptureActivity.customerIdExtraKey extra (0
            // when missing) and opens the customer form for filling, together with the checked-in
            // customer's id.
            startActivity(AdvancedFormActivity.createEditIntent(this, Long.valueOf(data.getLongExtra(LocationCaptureActivity.customerIdExtraKey, 0L)).longValue(), FormHost.FormType.FILL_CUSTOMER_FORM, checkInCustomerId, null, false));
        } else if (resultCode == RESULT_OK && requestCode == 1202 && data != null) {// bypassing mandatory_form, jump to perform checkin
            // Codes 1202, 4200 and 2200 are the ones onCheckedChanged passes to showCheckinDialog.
            // Each reads the captured form entry, the neighbouring cells and the forceCheckIn flag
            // (default false) from the result.
            FormEntryRecord savedForm = LocationCaptureActivity.getLocationFromIntent(data);
            ArrayList<NeighboringCell> capturedFields = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean shouldConfirm = data.getBooleanExtra("forceCheckIn", false);
            AppUtils.performCheckIn(localCustomerId, null, callbackListener, this, shouldConfirm, savedForm, capturedFields, false, null, false, null, false, null);
        } else if (resultCode == RESULT_OK && requestCode == 4200 && data != null) {// bypassing mandatory_form, jump to perform checkout
            FormEntryRecord savedForm = LocationCaptureActivity.getLocationFromIntent(data);
            ArrayList<NeighboringCell> capturedFields = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean shouldConfirm = data.getBooleanExtra("forceCheckIn", false);
            AppUtils.performCheckOut(localCustomerId, null, callbackListener, this, shouldConfirm, savedForm, capturedFields);
        } else if (resultCode == RESULT_OK && requestCode == 2200 && data != null) {// bypassing mandatory_form, checkout and then checkin
            FormEntryRecord savedForm = LocationCaptureActivity.getLocationFromIntent(data);
            ArrayList<NeighboringCell> capturedFields = LocationCaptureActivity.getNeighboringCellInfo(data);
            boolean shouldConfirm = data.getBooleanExtra("forceCheckIn", false);
            AppUtils.performCheckOutAndCheckIn(localCustomerId, null, callbackListener, this, shouldConfirm, savedForm, capturedFields, 1202);
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode the save-or-discard dialog appears only when collectFormValues finds a
        // difference from the baseline; otherwise the screen is left with leaveForm(true).
        if (editMode) {
            collectFormValues();
            if (hasUnsavedChanges()) {
                ConfirmSaveDialog.newInstance(R.string.alert_dialog_title)
                        .show(getSupportFragmentManager(), "dialog");
            } else {
                leaveForm(true);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * isChecked already shows the state the user wants. Each refusal flips the switch back with
     * the listener removed, so the flip does not run this method again. The branches all follow
     * the same order of steps: approval on with a day plan found (status 0 or -1 blocks), approval
     * on without a day plan, and approval off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.checkinCheckoutSwitch:
                // The screen's customer id, used in the sync check, the dialog texts and the
                // dialogs themselves.
                final Long customerId = localCustomerId;
                // Not possible now (the reason was told, or the permissions asked for): the switch
                // goes back to the state it had before the tap.
                if (!AppUtils.canCheckIn(self)) {
                    checkinSwitch.setOnCheckedChangeListener(null);
                    checkinSwitch.setChecked(!checkinSwitch.isChecked());
                    checkinSwitch.setOnCheckedChangeListener(this);
                    return;
                }
                // With approval on and a day plan found, status 0 or -1 forces the switch to
                // unchecked with a toast; any other status goes on to the steps below.
                if (PreferenceStore.getInstance(self).getBoolean("enableDayPlanApproval", false)) {
                    DayPlan dayPlan = dayPlanStore.getDayPlan(dayPlanId);
                    if (dayPlan != null) {
                        int dayPlanStatus = dayPlan.getStatus();
                        if (dayPlanStatus == 0) {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinLabel.setText(R.string.check_in);
                            checkinSwitch.setChecked(false);
                            checkinSwitch.setOnCheckedChangeListener(this);
                            Toast.makeText(self, "Day Plan not yet approved", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (dayPlanStatus == -1) {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinLabel.setText(R.string.check_in);
                            checkinSwitch.setChecked(false);
                            checkinSwitch.setOnCheckedChangeListener(this);
                            Toast.makeText(self, "Day Plan rejected", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (AppUtils.canCheckIn(self)) {
                            // The switch stays disabled until an answer comes back.
                            // onActivityResult, onResult and LocationCancelReceiver all
                            // re-enable it.
                            checkinSwitch.setEnabled(false);
                            // The customer currently checked in, as stored in preferences; it is
                            // null when nobody is checked in.
                            Long checkedInCustomerId = preferenceStore.getLong("checkInCustomer");
                            // A customer with a pending sync cannot be checked in or out; the tap
                            // is undone.
                            if (customerRepository.isSyncPending(customerId)) {
                                checkinSwitch.setOnCheckedChangeListener(null);
                                checkinSwitch.setChecked(!checkinSwitch.isChecked());
                                checkinSwitch.setOnCheckedChangeListener(this);
                                return;
                            }
                            if (!AppUtils.validateCheckIn(checkedInCustomerId, self, null, localCustomerId)) {
                                checkinSwitch.setOnCheckedChangeListener(null);
                                checkinSwitch.setChecked(!checkinSwitch.isChecked());
                                checkinSwitch.setOnCheckedChangeListener(this);
                                return;
                            }
                            Customer checkedInCustomer = customerRepository.getCustomer(preferenceStore.getLong("checkInCustomer", 0L));
                            // Checked means a check-in is wanted. With no current check-in, no
                            // stored record, or the same customer, it is a plain check-in (1202);
                            // otherwise the other customer is checked out first (2200). Unchecked
                            // means a checkout (4200). For example, while checked in at A, turning
                            // on B's switch shows "check out of A, check in to B" with 2200.
                            if (checkinSwitch.isChecked()) {
                                if (checkedInCustomerId == null || checkedInCustomer == null || (AppUtils.areEqual(checkedInCustomerId, customerId))) {
                                    String checkinDialogMsg = self.getString(R.string.check_in_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                                    AppUtils.showCheckinDialog(this, callbackListener, checkinDialogMsg, customerId, null, 1202);
                                } else {
                                    String checkoutToCheckinDialogMsg = self.getString(R.string.check_out_of) + " " + checkedInCustomer.getName() + " " + self.getString(R.string.check_in_to) + " " + customerRepository.getCustomer(customerId).getName();
                                    AppUtils.showCheckinDialog(this, callbackListener, checkoutToCheckinDialogMsg, customerId, null, 2200);
                                }
                            } else {// Jump to perform checkout of currently active customer
                                String checkoutDialogMsg = self.getString(R.string.check_out_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                                AppUtils.showCheckinDialog(this, callbackListener, checkoutDialogMsg, customerId, null, 4200);
                            }
                        }
                    } else {
                        // Approval on but no day plan found for dayPlanId: the same steps as above
                        // run without the status gate.
                        if (AppUtils.canCheckIn(self)) {
                            checkinSwitch.setEnabled(false);
                            Long checkedInCustomerId = preferenceStore.getLong("checkInCustomer");
                            if (customerRepository.isSyncPending(customerId)) {
                                checkinSwitch.setOnCheckedChangeListener(null);
                                checkinSwitch.setChecked(!checkinSwitch.isChecked());
                                checkinSwitch.setOnCheckedChangeListener(this);
                                return;
                            }
                            if (!AppUtils.validateCheckIn(checkedInCustomerId, self, null, localCustomerId)) {
                                checkinSwitch.setOnCheckedChangeListener(null);
                                checkinSwitch.setChecked(!checkinSwitch.isChecked());
                                checkinSwitch.setOnCheckedChangeListener(this);
                                return;
                            }
                            Customer checkedInCustomer = customerRepository.getCustomer(preferenceStore.getLong("checkInCustomer", 0L));
                            if (checkinSwitch.isChecked()) {
                                if (checkedInCustomerId == null || checkedInCustomer == null || (AppUtils.areEqual(checkedInCustomerId, customerId))) {
                                    String checkinDialogMsg = self.getString(R.string.check_in_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                                    AppUtils.showCheckinDialog(this, callbackListener, checkinDialogMsg, customerId, null, 1202);
                                } else {
                                    String checkoutToCheckinDialogMsg = self.getString(R.string.check_out_of) + " " + checkedInCustomer.getName() + " " + self.getString(R.string.check_in_to) + " " + customerRepository.getCustomer(customerId).getName();
                                    AppUtils.showCheckinDialog(this, callbackListener, checkoutToCheckinDialogMsg, customerId, null, 2200);
                                }
                            } else {// Jump to perform checkout of currently active customer
                                String checkoutDialogMsg = self.getString(R.string.check_out_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                                AppUtils.showCheckinDialog(this, callbackListener, checkoutDialogMsg, customerId, null, 4200);
                            }
                        }
                    }
                } else {
                    // Approval off: the same order of steps as in the approval branches, with no
                    // day-plan lookup at all.
                    if (AppUtils.canCheckIn(self)) {
                        checkinSwitch.setEnabled(false);
                        Long checkedInCustomerId = preferenceStore.getLong("checkInCustomer");
                        if (customerRepository.isSyncPending(customerId)) {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinSwitch.setChecked(!checkinSwitch.isChecked());
                            checkinSwitch.setOnCheckedChangeListener(this);
                            return;
                        }
                        if (!AppUtils.validateCheckIn(checkedInCustomerId, self, null, localCustomerId)) {
                            checkinSwitch.setOnCheckedChangeListener(null);
                            checkinSwitch.setChecked(!checkinSwitch.isChecked());
                            checkinSwitch.setOnCheckedChangeListener(this);
                            return;
                        }
                        Customer checkedInCustomer = customerRepository.getCustomer(preferenceStore.getLong("checkInCustomer", 0L));
                        if (checkinSwitch.isChecked()) {

                            if (checkedInCustomerId == null || checkedInCustomer == null || (AppUtils.areEqual(checkedInCustomerId, customerId))) {
                                String checkinDialogMsg = self.getString(R.string.check_in_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                                AppUtils.showCheckinDialog(this, callbackListener, checkinDialogMsg, customerId, null, 1202);
                            } else {
                                String checkoutToCheckinDialogMsg = self.getString(R.string.check_out_of) + " " + checkedInCustomer.getName() + " " + self.getString(R.string.check_in_to) + " " + customerRepository.getCustomer(customerId).getName();
                                AppUtils.showCheckinDialog(this, callbackListener, checkoutToCheckinDialogMsg, customerId, null, 2200);
                            }
                        } else {// Jump to perform checkout of currently active customer
                            String checkoutDialogMsg = self.getString(R.string.check_out_dialog) + " " + customerRepository.getCustomer(customerId).getName();
                            AppUtils.showCheckinDialog(this, callbackListener, checkoutDialogMsg, customerId, null, 4200);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shared handler for the view-mode address parts, coordinates and address section. Coordinates
     * take priority; otherwise the joined address text is sent along with the name. Without
     * either, the tap does nothing.
     */
    @Override
    public void onClick(View v) {

        if(currentCustomer.getLatitude() != null && currentCustomer.getLongitude()!=null || !TextUtils.isEmpty(addressText)){
            Intent intent = new Intent(this,MapActivity.class);
            if(currentCustomer.getLatitude() != null && currentCustomer.getLongitude()!=null){
                intent.putExtra("latitude",currentCustomer.getLatitude());
                intent.putExtra("longitude",currentCustomer.getLongitude());
            }
            else {
                intent.putExtra("name", currentCustomer.getName());
                intent.putExtra("address", addressText);
            }
            startActivity(intent);
        }
    }

    /**
     * Asks the location services to check the device settings against locationRequest.
     * setAlwaysShow makes a resolution dialog possible, and the answer comes back to
     * onResult(Result) because this activity is the result callback.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
    }

    /**
     * Binds every view, reads the intent or saved state, loads lookup lists, starts the loader and
     * builds the quick-link and anniversary sections. Views must be bound before the loader
     * delivers, since onLoadFinished writes straight into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);

        RelativeLayout banner=findViewById(R.id.banner);
        ImageView logo=findViewById(R.id.banner_image);
        AppUtils.showBanner(this, banner, logo);

        // Each start builds a new client into the static field, replacing the one any other
        // instance set.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addApi(LocationServices.API);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);
        googleApiClient = apiClientBuilder.build();
        self = this;
        callbackListener = this;
        appContext = getApplicationContext();
        // Cleared here and in onActivityResult, so no action waits from an earlier screen.
        EffortApplication.setPendingAction(null);
        // Set up the collapsing toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        action = getIntent().getAction();
        LinearLayout formHolderEdit = findViewById(R.id.formHolderEdit);

        CustomerDayPlanStore.getInstance(self);
        DayPlanRepository.getInstance(self);
        enumLookup = EnumLookup.getInstance(getApplicationContext());
        territoryRepository = TerritoryRepository.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        countryCatalog = CountryCatalog.getInstance(getApplicationContext());
        formSpecRepository = FormSpecRepository
                .getInstance(getApplicationContext());
        this.customerTagStore = CustomerTagStore.getInstance(appContext);
        sectionProvider = CustomerFieldMapStore.getInstance(getApplicationContext());
        EnumLookup.getInstance(getApplicationContext());
        EffortApplication.getInstance();
        quickLinkStore = QuickLinkStore.getInstance(getApplicationContext());
        fieldValueRepository = FieldValueRepository.getInstance(getApplicationContext());
        modifyLocationButton = findViewById(R.id.modifyCustomerLocationButton);
        dayPlanStore = DayPlanRepository.getInstance(self);
        setButtonTextTheme(modifyLocationButton);
        customerLabel = preferenceStore.getString("label_customer_singular", "Customer");
        parentLabelText = preferenceStore.getString("label_parent_singular","Parent");
        parentLabel=findViewById(R.id.parentlabel);
        parentLabelView=findViewById(R.id.parent_label_view);

        isParentView=findViewById(R.id.is_parent_view);
        isParentLabel=findViewById(R.id.is_parent);

        parentLabel.setText(parentLabelText);
        parentLabelView.setText(parentLabelText+":");
        isParentView.setText("is "+parentLabelText+"?:");
        isParentLabel.setText("is "+parentLabelText+"?:");


        // Intent extras apply only on a fresh start. After recreation, only the id, the mode, the
        // contact flag, the selected contacts and the edited customer come back.
        if (savedInstanceState == null) {
            // On a fresh start all values come from the intent extras; parentId and dayPlanId are
            // read only here.
            Intent arg = getIntent();
            localCustomerId = arg.getLongExtra("_id", 0L);
            editMode = arg.getBooleanExtra("editMode", false);
            fromContact = arg.getBooleanExtra("fromContact", false);
            // The contact list travels as a serializable extra and is handed on unchanged to each
            // next instance.
            selectedContacts = (ArrayList<PhoneContact>) arg.getSerializableExtra("selectedContact");
            parentId = arg.getLongExtra(CustomerActivities.EXTRA_PARENT_ID, 0L);
            dayPlanId = arg.getLongExtra("dayPlanId", 0L);

        } else {
            localCustomerId = savedInstanceState.getLong("localCustomerId");
            editMode = savedInstanceState.getBoolean("editMode");
            fromContact = savedInstanceState.getBoolean("fromContact");
            selectedContacts = (ArrayList<PhoneContact>) savedInstanceState.getSerializable("selectedContact");
            currentCustomer = (Customer) savedInstanceState
                    .getSerializable("currentCustomer");
        }

        // No id means a new customer, which always opens in edit mode.
        if (localCustomerId == 0L) {
            editMode = true;
        } else {
            // finish only marks the screen to close, so the rest of onCreate still runs after the
            // toast.
            if (!customerRepository.customerExists(localCustomerId)) {
                Toast.makeText(this, "The selected " + customerLabel.toLowerCase() + " no longer exists on the device.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setTitle(customerLabel);
        customerViewLayout = findViewById(R.id.customerViewLayout);

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // The expanded title is transparent, so the customer name appears only once the toolbar
        // collapses.
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));

        actionsLayout = findViewById(R.id.actionsLayout);
        actionsLayout.setVisibility(View.GONE);

        if (currentCustomer != null)
            collapsingToolbar.setTitle(currentCustomer.getName());


        categories = enumLookup.getAll();
        // Tags are loaded only for an existing customer; new customers keep tagNames null.
        if(localCustomerId!=0L)
            tagNames=this.customerTagStore.getTagNames(localCustomerId);
        territories = territoryRepository.getTerritories();
        countryList = countryCatalog.getCountries();
        // The hint is inserted at index 0, so spinner positions equal list indices for
        // selectCountry and collectFormValues.
        countryList.add(0, getString(R.string.countrySpinnerHint));

        startWorkMandatory = preferenceStore.getBoolean("startWorkMandatoryForActivities", false);
        working = preferenceStore.getBoolean("working", false);

        companyLayout=findViewById(R.id.companyLayout);
        lastCheckinTime = findViewById(R.id.lastCheckinTime);
        checkinLabel = findViewById(R.id.checkinLabel);
        checkinSwitch = findViewById(R.id.checkinCheckoutSwitch);

        // The switch starts checked when this customer is the stored check-in customer; the
        // listener is removed while setting it so no action starts.
        if (AppUtils.areEqual(localCustomerId,
                preferenceStore.getLong("checkInCustomer"))) {
            Long checkInTime = preferenceStore.getLong("checkInCustomerTime", 0L);
            lastCheckinTime.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkInTime.longValue())));
            checkinSwitch.setOnCheckedChangeListener(null);
            checkinSwitch.setChecked(true);
            checkinSwitch.setOnCheckedChangeListener(this);
            checkinLabel.setText(R.string.check_out);

        } else {
            lastCheckinTime.setVisibility(View.GONE);
            checkinSwitch.setOnCheckedChangeListener(null);
            checkinLabel.setText(R.string.check_in);
            checkinSwitch.setChecked(false);
            checkinSwitch.setOnCheckedChangeListener(this);
        }

        //view layout
        nameLayout = findViewById(R.id.nameLayout);
        nameTextView = findViewById(R.id.nameTextView);
        customerIdLayout = findViewById(R.id.customerIdLayout);
        typeLayout = findViewById(R.id.typeLayout);
        typeTerritoryLayout = findViewById(R.id.typeTerritoryLayout);
        typeTextView = findViewById(R.id.typeTextView);
        typeTerritoryTextView = findViewById(R.id.typeTextView1);
        customerIdTextView = findViewById(R.id.customerIdTextView);
        phoneLayout = findViewById(R.id.phoneLayout);
        phoneTextView = findViewById(R.id.phoneTextView);
        addressLayout = findViewById(R.id.addressLayout);
        streetLayout = findViewById(R.id.streetLayout);
        tagLayout=findViewById(R.id.tagLayout);
        tagsTextView= findViewById(R.id.tagsTextView);
        parentLayout=findViewById(R.id.parentLayout);
        parentTextView= findViewById(R.id.parentTextView);
        isParentLayout=findViewById(R.id.isParentLayout);
        isParentTextView= findViewById(R.id.isParentTextView);

        streetTextView = findViewById(R.id.streetTextView);
        areaLayout = findViewById(R.id.areaLayout);
        areaTextView = findViewById(R.id.areaTextView);
        landmarkLayout = findViewById(R.id.landmarkLayout);
        landmarkTextView = findViewById(R.id.landmarkTextView);
        cityLayout = findViewById(R.id.cityLayout);
        cityTextView = findViewById(R.id.cityTextView);
        stateLayout = findViewById(R.id.stateLayout);
        stateTextView = findViewById(R.id.stateTextView);
        districtLayout = findViewById(R.id.districtLayout);
        districtTextView = findViewById(R.id.districtTextView);
        pinCodeLayout = findViewById(R.id.pinCodeLayout);
        pinCodeTextView = findViewById(R.id.pinCodeTextView);
        countryLayout = findViewById(R.id.countryLayout);
        countryTextView = findViewById(R.id.countryTextView);

        pcLayout = findViewById(R.id.pcLayout);
        pcFirstNameLayout = findViewById(R.id.pcFirstNameLayout);
        pcFirstNameTextView = findViewById(R.id.pcFirstNameTextView);
        pcLastNameLayout = findViewById(R.id.pcLastNameLayout);
        pcLastNameTextView = findViewById(R.id.pcLastNameTextView);
        pcTitleLayout = findViewById(R.id.pcTitleLayout);
        pcTitleTextView = findViewById(R.id.pcTitleTextView);
        pcPhoneLayout = findViewById(R.id.pcPhoneLayout);
        pcPhoneTextView = findViewById(R.id.pcPhoneTextView);
        pcEmailLayout = findViewById(R.id.pcEmailLayout);
        pcEmailTextView = findViewById(R.id.pcEmailTextView);

        scLayout = findViewById(R.id.scLayout);
        scFirstNameLayout = findViewById(R.id.scFirstNameLayout);
        scFirstNameTextView = findViewById(R.id.scFirstNameTextView);
        scLastNameLayout = findViewById(R.id.scLastNameLayout);
        scLastNameTextView = findViewById(R.id.scLastNameTextView);
        scTitleLayout = findViewById(R.id.scTitleLayout);
        scTitleTextView = findViewById(R.id.scTitleTextView);
        scPhoneLayout = findViewById(R.id.scPhoneLayout);
        scPhoneTextView = findViewById(R.id.scPhoneTextView);
        scEmailLayout = findViewById(R.id.scEmailLayout);
        scEmailTextView = findViewById(R.id.scEmailTextView);

        locationLayout = findViewById(R.id.locationLayout);
        latitudeTextView = findViewById(R.id.latitudeTextView);
        longitudeTextView = findViewById(R.id.longitudeTextView);
        viewMapButtonInAddress =findViewById(R.id.viewMapButtonInAddressSection);
        setButtonTextTheme((Button)viewMapButtonInAddress);
        setButtonTextTheme((Button)findViewById(R.id.viewMapButtonInLatLngSection));

        //edit layout
        addressEditLayout = findViewById(R.id.addressEditLayout);
        pcEditLayout = findViewById(R.id.pcEditLayout);
        scEditLayout = findViewById(R.id.scEditLayout);
        locationEditSectionLayout = findViewById(R.id.locationEditSectionLayout);
        nameEditLayout = findViewById(R.id.nameEditLayout);
        nameEditText = findViewById(R.id.nameEditText);
        AppUtils.styleFieldView(nameEditLayout, nameEditText, appContext);
        AppUtils.applyTextFilters(nameEditText, appContext);

        typeEditLayout = findViewById(R.id.typeEditLayout);
        typeTerritoryEditLayout = findViewById(R.id.typeTerritoryEditLayout);

        typeSpinner = findViewById(R.id.typeSpinner);
        AppUtils.styleFieldView(typeEditLayout, typeSpinner, appContext);

        typeTerritorySpinner = findViewById(R.id.typeTerritorySpinner);
        AppUtils.styleFieldView(typeTerritoryEditLayout, typeTerritorySpinner, appContext);

        phoneEditLayout = findViewById(R.id.phoneEditLayout);
        phoneEditText = findViewById(R.id.phoneEditText);
        AppUtils.styleFieldView(phoneEditLayout, phoneEditText, appContext);

        phoneImageButton = findViewById(R.id.phoneImageButton);
        phoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact(REQUEST_PHONE_CONTACT);
            }
        });
        // One preference controls all three contact-picker buttons.
        pickContactFromPhoneBook = preferenceStore.getBoolean("pickContactFromPhoneBook", true);
        if(!pickContactFromPhoneBook){
            phoneImageButton.setVisibility(View.GONE);
        }
        else{
            phoneImageButton.setVisibility(View.VISIBLE);
        }

        streetEditLayout = findViewById(R.id.streetEditLayout);
        streetEditText = findViewById(R.id.streetEditText);
        AppUtils.styleFieldView(streetEditLayout, streetEditText, appContext);
        AppUtils.applyTextFilters(streetEditText, appContext);
        areaEditLayout = findViewById(R.id.areaEditLayout);
        areaEditText = findViewById(R.id.areaEditText);
        AppUtils.styleFieldView(areaEditLayout, areaEditText, appContext);
        AppUtils.applyTextFilters(areaEditText, appContext);
        landmarkEditLayout = findViewById(R.id.landmarkEditLayout);
        landmarkEditText = findViewById(R.id.landmarkEditText);
        AppUtils.styleFieldView(landmarkEditLayout, landmarkEditText, appContext);
        AppUtils.applyTextFilters(landmarkEditText, appContext);
        cityEditLayout = findViewById(R.id.cityEditLayout);
        cityEditText = findViewById(R.id.cityEditText);

        AppUtils.styleFieldView(cityEditLayout, cityEditText, appContext);
        AppUtils.applyTextFilters(cityEditText, appContext);
        stateEditLayout = findViewById(R.id.stateEditLayout);
        stateEditText = findViewById(R.id.stateEditText);
        AppUtils.styleFieldView(stateEditLayout, stateEditText, appContext);
        AppUtils.applyTextFilters(stateEditText, appContext);
        districtEditLayout = findViewById(R.id.districtEditLayout);
        districtEditText = findViewById(R.id.districtEditText);
        AppUtils.styleFieldView(districtEditLayout, districtEditText, appContext);
        AppUtils.applyTextFilters(districtEditText, appContext);
        pinCodeEditLayout = findViewById(R.id.pinCodeEditLayout);
        pinCodeEditText = findViewById(R.id.pinCodeEditText);
        AppUtils.styleFieldView(pinCodeEditLayout, pinCodeEditText, appContext);

        countryEditLayout = findViewById(R.id.countryEditLayout);
        countrySpinner = findViewById(R.id.countrySpinner);
        AppUtils.styleFieldView(countryEditLayout, countrySpinner, appContext);

        pcFirstNameEditLayout = findViewById(R.id.pcFirstNameEditLayout);
        pcFirstNameEditText = findViewById(R.id.pcFirstNameEditText);
        AppUtils.styleFieldView(pcFirstNameEditLayout, pcFirstNameEditText, appContext);
        AppUtils.applyTextFilters(pcFirstNameEditText, appContext);
        pcLastNameEditLayout = findViewById(R.id.pcLastNameEditLayout);
        pcLastNameEditText = findViewById(R.id.pcLastNameEditText);
        AppUtils.styleFieldView(pcLastNameEditLayout, pcLastNameEditText, appContext);
        AppUtils.applyTextFilters(pcLastNameEditText, appContext);
        pcTitleEditLayout = findViewById(R.id.pcTitleEditLayout);
        pcTitleEditText = findViewById(R.id.pcTitleEditText);
        AppUtils.styleFieldView(pcTitleEditLayout, pcTitleEditText, appContext);
        AppUtils.applyTextFilters(pcTitleEditText, appContext);
        pcPhoneEditLayout = findViewById(R.id.pcPhoneEditLayout);
        pcPhoneEditText = findViewById(R.id.pcPhoneEditText);
        AppUtils.styleFieldView(pcPhoneEditLayout, pcPhoneEditText, appContext);

        pcPhoneImageButton = findViewById(R.id.pcPhoneImageButton);
        pcPhoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact(REQUEST_PC_CONTACT);
            }
        });
        if(!pickContactFromPhoneBook){
            pcPhoneImageButton.setVisibility(View.GONE);
        }
        else{
            pcPhoneImageButton.setVisibility(View.VISIBLE);
        }


        pcEmailEditLayout = findViewById(R.id.pcEmailEditLayout);
        pcEmailEditText = findViewById(R.id.pcEmailEditText);
        AppUtils.styleFieldView(pcEmailEditLayout, pcEmailEditText, appContext);
        AppUtils.applyTextFilters(pcEmailEditText, appContext);
        scFirstNameEditLayout = findViewById(R.id.scFirstNameEditLayout);
        scFirstNameEditText = findViewById(R.id.scFirstNameEditText);
        AppUtils.styleFieldView(scFirstNameEditLayout, scFirstNameEditText, appContext);
        AppUtils.applyTextFilters(scFirstNameEditText, appContext);
        scLastNameEditLayout = findViewById(R.id.scLastNameEditLayout);
        scLastNameEditText = findViewById(R.id.scLastNameEditText);
        AppUtils.styleFieldView(scLastNameEditLayout, scLastNameEditText, appContext);
        AppUtils.applyTextFilters(scLastNameEditText, appContext);
        scTitleEditLayout = findViewById(R.id.scTitleEditLayout);
        scTitleEditText = findViewById(R.id.scTitleEditText);
        AppUtils.styleFieldView(scTitleEditLayout, scTitleEditText, appContext);
        AppUtils.applyTextFilters(scTitleEditText, appContext);
        scPhoneEditLayout = findViewById(R.id.scPhoneEditLayout);
        scPhoneEditText = findViewById(R.id.scPhoneEditText);
        AppUtils.styleFieldView(scPhoneEditLayout, scPhoneEditText, appContext);

        scPhoneImageButton = findViewById(R.id.scPhoneImageButton);
        scPhoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact(REQUEST_SC_CONTACT);
            }
        });

        if(!pickContactFromPhoneBook){
            scPhoneImageButton.setVisibility(View.GONE);
        }
        else{
            scPhoneImageButton.setVisibility(View.VISIBLE);
        }

        scEmailEditLayout = findViewById(R.id.scEmailEditLayout);
        scEmailEditText = findViewById(R.id.scEmailEditText);
        AppUtils.styleFieldView(scEmailEditLayout, scEmailEditText, appContext);
        AppUtils.applyTextFilters(scEmailEditText, appContext);
        locationEditLayout = findViewById(R.id.locationEditLayout);
        latitudeEditText = findViewById(R.id.latitudeEditText);
        longitudeEditText = findViewById(R.id.longitudeEditText);
        // Labels are starred only after all label and input views exist.
        applyFieldLabels();

        // A contact walk fills name and phone from the selected contact before the loader
        // delivers.
        if (fromContact) {
            openNextContact(selectedContacts, Boolean.FALSE);
        }

        viewCustomerFragment = (ViewCustomerFragment) getSupportFragmentManager().findFragmentById(R.id.viewCustomerFragment);
        editCustomerFragment = (EditCustomerFragment) getSupportFragmentManager().findFragmentById(R.id.editCustomerFragment);
        // Needs both fragments found above and customerViewLayout bound.
        showEditOrViewForm();

        // The type spinner gets an adapter only when types exist; collectFormValues relies on this
        // by not reading the spinner when the list is empty.
        if (categories != null && categories.size() > 0) {
            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item,
                    getCategoryNames());
            categoryAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(categoryAdapter);
            typeEditLayout.setVisibility(View.VISIBLE);
        }
        else {
            typeEditLayout.setVisibility(View.GONE);
        }

        typeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // The guard skips the selection the spinner fires while the adapter is set
                        // and while onLoadFinished selects the stored type.
                        if (userInteracted) {
                            if (categories != null && categories.size() > 0) {
                                String categoryName = (String) typeSpinner
                                        .getSelectedItem();
                                if ("Uncategorized".equals(categoryName)) {
                                    currentCustomer.setCustomerTypeId(null);
                                } else {
                                    if (categoryName != null) {
                                        currentCustomer.setCustomerTypeId(enumLookup
                                                .getTypeId(categoryName));
                                    }
                                }
                            } else {
                                currentCustomer.setCustomerTypeId(null);
                            }
                            // The widgets are read first, so restarting the loader redraws from a
                            // currentCustomer that keeps the newly chosen type and the other edits.
                            collectFormValues();
                            getSupportLoaderManager().restartLoader(0, null, CustomerActivity.this);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        if (territories != null && territories.size() > 0) {
            ArrayAdapter<String> territoryAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, getTerritoryNames());
            territoryAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeTerritorySpinner.setAdapter(territoryAdapter);
            typeTerritoryEditLayout.setVisibility(View.VISIBLE);
        }
        else {
            typeTerritoryEditLayout.setVisibility(View.GONE);
        }
        parentEditLayout = findViewById(R.id.parentEditLayout);
        pickCustomerEditLayout = findViewById(R.id.pickCustomerEditLayout);
        customerButton =findViewById(R.id.customerButton);
        setButtonTextTheme(customerButton);
        AppUtils.styleFieldView(pickCustomerEditLayout, customerButton, appContext);
        parentSpinner = findViewById(R.id.parentSpinner);
        AppUtils.styleFieldView(parentEditLayout, parentSpinner, appContext);

        ArrayAdapter<String> parentAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, yesNoOptions);

        parentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parentSpinner.setAdapter(parentAdapter);

        countrySpinner = findViewById(R.id.countrySpinner);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, countryList);
        countryAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // Starts the loader whose cursor onLoadFinished draws; later reloads use restartLoader
        // with the same id 0.
        getSupportLoaderManager().initLoader(0, null, this);
        // When a fetch is already running, the progress spinner shows until FetchDoneReceiver
        // clears the flag.
        fetchRunning = AppUtils.isServiceRunning(getApplicationContext(), FetchCustomerService.class.getName());
        //bind buttons
        boolean showJobFeature = preferenceStore.getBoolean("addJob", true);
        boolean showForm = preferenceStore.getBoolean("addForm", true);
        Button viewCheckInButton = findViewById(R.id.viewTask);
        setButtonTextTheme(viewCheckInButton);
        addTaskButton = findViewById(R.id.addTask);
        setButtonTextTheme(addTaskButton);

        // When opened with the pick action, viewing history and adding tasks are both disabled.
        if("pick".equals(action)){
            viewCheckInButton.setEnabled(false);
        }
        else{
            viewCheckInButton.setEnabled(true);
        }
        if ((showJobFeature || showForm)&&(!"pick".equals(action))) {
            addTaskButton.setEnabled(true);
        }
        else {
            addTaskButton.setEnabled(false);
        }
        // Both ids are set only in onLoadFinished, which runs the same check again once the row is
        // loaded.
        if(!AppUtils.areEqual(employeeId, customerEmployeeId)){
            addTaskButton.setEnabled(false);
        }
        actionsLayout.setVisibility(View.VISIBLE);
        // Opened with add_day_planer while starting work is required and not yet done: every
        // action button is disabled.
        if (action != null && action.equalsIgnoreCase("add_day_planer")) {
            if ((this.startWorkMandatory && !this.working)) {
                checkinSwitch.setEnabled(false);
                addTaskButton.setEnabled(false);
                viewCheckInButton.setEnabled(false);
            }
        }
        viewCheckInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("menuActionClick", "viewJobHistory", "From customer activity", getClass().getSimpleName());
                Intent i = new Intent(CustomerActivity.this, CustomerHistoriesActivity.class);
                i.putExtra("localCustomerId", localCustomerId);
                startActivity(i);
            }
        });
        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With approval on, a day plan with status 0 or -1 blocks with a toast, and a
                // missing day plan makes the tap do nothing. With approval off, the task screen
                // opens directly.
                if (PreferenceStore.getInstance(self).getBoolean("enableDayPlanApproval", false)) {
                    DayPlan dayPlan = dayPlanStore.getDayPlan(dayPlanId);
                    if (dayPlan != null) {
                        int dayPlanStatus = dayPlan.getStatus();
                        if (dayPlanStatus == 0) {
                            Toast.makeText(self, "Day Plan not yet approved", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (dayPlanStatus == -1) {
                            Toast.makeText(self, "Day Plan rejected", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppUtils.logEvent("menuActionClick", "addJob", "From customer activity", getClass().getSimpleName());
                        // New customers, with id 0, cannot get tasks.
                        if (localCustomerId != 0L) {
                            // With a parent id, CustomerActivities opens for this customer's
                            // remote id and name; otherwise CustomerOptionsActivity opens with the
                            // fillforcustomers action.
                            if(parentId != 0L)
                            {
                                Intent i = new Intent(self, CustomerActivities.class);
                                Customer customer = customerRepository.getCustomer(localCustomerId);
                                i.putExtra(CustomerActivities.EXTRA_CUSTOMER_REMOTE_ID, customer.getRemoteId());
                                i.putExtra(CustomerActivities.EXTRA_PARENT_ID, parentId);
                                i.putExtra(CustomerActivities.EXTRA_CUSTOMER_NAME, customer.getName());
                                self.startActivity(i);
                            }
                            else {
                                Intent i = new Intent(self, CustomerOptionsActivity.class);
                                i.setAction("fillforcustomers");
                                i.putExtra("localCustomerIdForJob", localCustomerId);
                                i.putExtra("myParentActivity", getIntent()
                                        .getStringExtra("myParentActivity"));
                                self.startActivity(i);
                            }
                        }
                    }
                } else {
                    AppUtils.logEvent("menuActionClick", "addJob", "From customer activity", getClass().getSimpleName());
                    if (localCustomerId != 0L) {
                        if(parentId != 0L)
                        {
                            Intent i = new Intent(self, CustomerActivities.class);
                            Customer customer = customerRepository.getCustomer(localCustomerId);
                            i.putExtra(CustomerActivities.EXTRA_CUSTOMER_REMOTE_ID, customer.getRemoteId());
                            i.putExtra(CustomerActivities.EXTRA_PARENT_ID, parentId);
                            i.putExtra(CustomerActivities.EXTRA_CUSTOMER_NAME, customer.getName());
                            self.startActivity(i);
                        }
                        else {
                            Intent i = new Intent(self, CustomerOptionsActivity.class);
                            i.setAction("fillforcustomers");
                            i.putExtra("localCustomerIdForJob", localCustomerId);
                            i.putExtra("myParentActivity", getIntent()
                                    .getStringExtra("myParentActivity"));
                            self.startActivity(i);
                        }

                    }
                }
            }
        });
        quickLinksLayout = findViewById(R.id.quickLinksLayout);
        quickLinksHeadings = findViewById(R.id.qlHeadings);
        this.anniversaryEditSectionLayout = findViewById(R.id.anniversaryEditSectionLayout);

        // View mode shows quick links and hides the anniversary edit rows; edit mode does the
        // reverse.
        if(!editMode)
        {
            loadQuickLinks();
            this.anniversaryEditSectionLayout.setVisibility(View.GONE);
            this.anniversaryEditSectionLayout.setEnabled(false);
        }
        else {
            this.quickLinksLayout.setVisibility(View.GONE);
            this.anniversaryEditSectionLayout.setVisibility(View.VISIBLE);
            this.anniversaryEditSectionLayout.setEnabled(true);
        }
        // Consumes every touch on the collapsing toolbar.
        collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        yearList.add("Year");

        /*for looping through the anniv years*/
        for(int i=1940 ; i <= currentYear; i++)
        {
            // For a current year N this adds "1940" to N after the "Year" placeholder.
            yearList.add(Integer.toString(i));
        }
        dayList.add("Day");

        /*for looping through the days*/
        for(int i=1; i <= 31; i++)
        {
            // Days below 10 are padded, so the spinner shows "01" to "09".
            if(i < 10){
                dayList.add("0"+i);
            }else {
                dayList.add(Integer.toString(i));
            }
        }

        /*Attach the following days to spinner */
        dayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item,dayList);

        /* the names of the months are attached to the adapter */
        monthAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item,monthNames);

        /*attach the following years to the spinner */
        yearAdapter = new ArrayAdapter<String>(this, R.layout.spinner_list_item,yearList);

        anniversaryDate = new Anniversary();
        anniversaryStore = EventRepository.getInstance(getApplicationContext());

        insideAnniversaryLayout = findViewById(R.id.InsideAnniversaryEditLayout);

        anniversaryTypes = EventRepository.getInstance(this);
        // anniversaryTypes and anniversaryStore both come from EventRepository.getInstance, with
        // the activity and the application context respectively.
        anniversaryList = anniversaryTypes.getEventTypes();
        Long customerRemoteId = customerRepository.getRemoteId(localCustomerId);
        // Saved events are looked up with both the local and the remote customer id.
        anniversaries = anniversaryStore.getEvents(localCustomerId,customerRemoteId);
        // One edit row per event type: a label and three spinners inside a collapsed expandable
        // layout, followed by a divider.
        for (int i = 0; i < anniversaryList.size();i++){
            ExpandableLinearLayout ainView = new ExpandableLinearLayout(this);
            ainView.setExpanded(false);
            ainView.setOrientation(LinearLayout.VERTICAL);
            ainView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ainView.setDuration(400);
            ainView.setInterpolator(new AccelerateInterpolator());
            insideAnniversaryLayout.addView(ainView);
            expandableLayouts.add(ainView);
            TextView label = new TextView(this);
            label.setText(anniversaryTypes.getEventTypeName(anniversaryList.get(i).getTypeId().longValue()));
            label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            label.setTextSize(14.0F);
            label.setTextColor(getResources().getColor(R.color.statusSeparatorBackground));
            ainView.addView(label);
            anniversaryLabels.add(label);
            LinearLayout source = new LinearLayout(this);
            source.setOrientation(LinearLayout.HORIZONTAL);
            source.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ainView.addView(source);
            answerLayouts.add(source);

            // The three spinners share these params; equal weights give each a third of the row.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params3.setMargins(0, 60, 0, 0);
            /* first spinner to select the day of month */
            Spinner spinner = new Spinner(this);
            spinner.setLayoutParams(params3);
            spinner.setAdapter(dayAdapter);
            source.addView(spinner);
            firstSpinners.add(spinner);

            /* second spinner to select the month of anniversary */
            Spinner spinner1 = new Spinner(this);
            spinner1.setLayoutParams(params3);
            spinner1.setAdapter(monthAdapter);
            source.addView(spinner1);
            secondSpinners.add(spinner1);

            /* third spinner to select the year of anniversary */
            Spinner spinner2 = new Spinner(this);
            spinner2.setLayoutParams(params3);
            spinner2.setAdapter(yearAdapter);
            source.addView(spinner2);
            thirdSpinners.add(spinner2);
            spinner2.setFocusable(true);
            spinner.setFocusable(true);
            spinner1.setFocusable(true);

            View view_anniv_line = new View(this);
            view_anniv_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            view_anniv_line.setBackgroundColor(Color.parseColor("#ffcccccc"));
            //setting divider to ain layout
            insideAnniversaryLayout.addView(view_anniv_line);
        }
        viewAnniversaryLayout = findViewById(R.id.viewAnniversaryLayout);
        anniversaryLayout = findViewById(R.id.anniversaryLayout);
        anniversaryLayout.setVisibility(View.VISIBLE);
        new LinearLayout(self);
        // One view row per event type, showing either the saved date with an edit icon or
        // "SelectDate" with an add icon.
        for(final Anniversary eventType : anniversaryList)
        {
            LinearLayout viewAnniv = new LinearLayout(self);
            viewAnniv.setOrientation(LinearLayout.VERTICAL);
            viewAnniv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            viewAnniversaryLayout.addView(viewAnniv);
            LinearLayout anniv_and_Icon1 = new LinearLayout(this);
            anniv_and_Icon1.setOrientation(LinearLayout.VERTICAL);
            anniv_and_Icon1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            viewAnniv.addView(anniv_and_Icon1);

            LinearLayout spinnerTextView = new LinearLayout(this);
            spinnerTextView.setOrientation(LinearLayout.HORIZONTAL);
            spinnerTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params6.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params7.setMargins(0,40,0,20);
            LinearLayout.LayoutParams iconlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            iconlayout.setMargins(0,0,10,0);

            /*Attach the anniversary Label*/
            String anivTypeName = anniversaryTypes.getEventTypeName(eventType.getTypeId());
            final TextView anivLabel = new TextView(this);
            anivLabel.setLayoutParams(params6);
            anivLabel.setText(anivTypeName+":");
            anivLabel.setTextColor(getResources().getColor(R.color.grey));
            anniv_and_Icon1.addView(anivLabel);
            /* look up the saved date of this event type */
            int aniDay = 0;
            int anniversaryMonth = 0;
            int aniYear = 0;
            boolean found = false;
            // The first saved event with a matching type id is used.
            for (int j = 0; j < anniversaries.size(); j++)
            {
                if(eventType.getTypeId().equals(anniversaries.get(j).getTypeId()))
                {
                    aniDay = anniversaries.get(j).getDay();
                    anniversaryMonth = anniversaries.get(j).getMonth();
                    aniYear = anniversaries.get(j).getYear();
                    found = true;
                    break;
                }
            }
            if(found)
            {
                anniv_and_Icon1.addView(spinnerTextView);

                final TextView dt_Date_view = new TextView(this);
                dt_Date_view.setLayoutParams(params7);
                // to make the text center aligned
                dt_Date_view.setGravity(Gravity.CENTER_HORIZONTAL);
                dt_Date_view.setTextColor(getResources().getColor(R.color.black));
                dt_Date_view.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                // A year of 0 or -1 shows day and month only: day 7, month 3 and year 1990 show "7
                // March 1990", and year 0 shows "7 March". A month outside 0 to 12 hides both the
                // label and the date.
                if(aniYear != 0 && aniYear != -1){
                    if(anniversaryMonth >= 0 && anniversaryMonth <= 12){
                        dt_Date_view.setText(aniDay + " " + monthNames[anniversaryMonth] + " " + aniYear);
                    }
                    else
                    {
                        anivLabel.setVisibility(View.GONE);
                        dt_Date_view.setVisibility(View.GONE);
                    }
                }else{
                    if(anniversaryMonth >= 0 && anniversaryMonth <= 12){
                        dt_Date_view.setText(aniDay + " " + monthNames[anniversaryMonth]);
                    }
                    else
                    {
                        anivLabel.setVisibility(View.GONE);
                        dt_Date_view.setVisibility(View.GONE);
                    }
                }
                spinnerTextView.addView(dt_Date_view);
                anniversaryTexts.add(dt_Date_view);
                // Each view is tagged with itself, so the click handler reads it back with getTag.
                dt_Date_view.setTag(dt_Date_view);
                dt_Date_view.setTextColor(getResources().getColor(R.color.black));
                final ImageView anniv_Edit_view = new ImageView(self);
                anniv_Edit_view.setImageDrawable(getResources().getDrawable(R.drawable.anniv_edit));
                anniv_Edit_view.setLayoutParams(iconlayout);
                spinnerTextView.addView(anniv_Edit_view);
                anniv_Edit_view.setTag(anniv_Edit_view);
                anniv_Edit_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomerActivity activity = CustomerActivity.this;
                        // Opens the picker for this event type with the row's date text and icon,
                        // which the picker updates after saving.
                        activity.new AnniversaryDatePicker().showAnniversaryPicker(activity, "Error de conexi\u00f3n al servidor", (TextView) dt_Date_view.getTag(), (ImageView) anniv_Edit_view.getTag(), eventType.getTypeId());
                    }
                });
            }
            else
            {
                anniv_and_Icon1.addView(spinnerTextView);

                final TextView dt_Date_view = new TextView(this);
                dt_Date_view.setLayoutParams(params7);
                // to make the text center aligned
                dt_Date_view.setGravity(Gravity.CENTER_HORIZONTAL);
                dt_Date_view.setTextColor(getResources().getColor(R.color.black));
                dt_Date_view.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                // "SelectDate" splits into a single word, so the picker starts from today's date.
                dt_Date_view.setText("SelectDate");
                dt_Date_view.setTextColor(getResources().getColor(R.color.black));
                spinnerTextView.addView(dt_Date_view);
                anniversaryTexts.add(dt_Date_view);
                dt_Date_view.setTag(dt_Date_view);
                dt_Date_view.setTextColor(getResources().getColor(R.color.black));
                final ImageView anniv_Edit_view = new ImageView(self);
                anniv_Edit_view.setImageDrawable(getResources().getDrawable(R.drawable.anniv_add));
                anniv_Edit_view.setLayoutParams(iconlayout);
                spinnerTextView.addView(anniv_Edit_view);
                anniv_Edit_view.setTag(anniv_Edit_view);
                anniv_Edit_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomerActivity activity = CustomerActivity.this;
                        activity.new AnniversaryDatePicker().showAnniversaryPicker(activity, "Error de conexi\u00f3n al servidor", (TextView) dt_Date_view.getTag(), (ImageView) anniv_Edit_view.getTag(), eventType.getTypeId());
                    }
                });
            }
            // A divider follows each view row.
            View view_anniv_line2 = new View(this);
            view_anniv_line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            view_anniv_line2.setBackgroundColor(Color.parseColor("#ffcccccc"));
            viewAnniversaryLayout.addView(view_anniv_line2);
        }
        // The location button reads "modify location" only when both stored coordinates are
        // non-null and non-zero.
        if (currentCustomer != null && currentCustomer.getLatitude()!=null && currentCustomer.getLongitude()!= null
                && currentCustomer.getLatitude().doubleValue()!=0.0 && currentCustomer.getLongitude().doubleValue()!= 0.0) {
            modifyLocationButton.setText(R.string.modify_location);
        }
    }

    /**
     * Queries the customer's row by appending localCustomerId to the customers URI and reading all
     * columns. The id and args are ignored, so each restartLoader(0, ...) reads the same row
     * again.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getApplicationContext(),
                Uri.withAppendedPath(
                        EffortProvider.Customers.CONTENT_URI, "" + localCustomerId),
                EffortProvider.Customers.ALL_COLUMNS, null,
                null, null);
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu. The edit item shows only when the
     * preference allows it, the customer is not read-only, the screen is in view mode, and the
     * customer is either not yet loaded or has a remote id. Later rules can only hide or disable
     * it again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer, menu);
        boolean showEditMenu = preferenceStore.getBoolean("modifyCustomer", true);
        boolean readOnly = currentCustomer != null && currentCustomer.getReadOnly() != null ? currentCustomer.getReadOnly().booleanValue() : false;
        MenuItem menuItem = menu.findItem(R.id.editCustomer);
        boolean visible = false;
        if(showEditMenu && !readOnly && !editMode){
            if(currentCustomer == null || (currentCustomer != null && currentCustomer.getRemoteId() != null)){
                visible = true;
            }

        }
        menuItem.setVisible(visible);
        // A locked customer owned by another employee cannot be edited.
        boolean shouldHide = currentCustomer != null && currentCustomer.getLocked() != null ? currentCustomer.getLocked().booleanValue() : false;
        if(shouldHide && !AppUtils.areEqual(employeeId, customerEmployeeId)){
            menu.findItem(R.id.editCustomer).setVisible(false);
        }

        // Favorite is hidden in edit mode and for customers the repository says cannot be
        // favorites.
        boolean fav = customerRepository.canBeFavorite(localCustomerId);
        if(editMode || !fav){
            menu.findItem(R.id.favorite).setVisible(false);
        }
        if (currentCustomer != null && currentCustomer.getFavorite() != null && currentCustomer.getFavorite()) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
            menu.findItem(R.id.favorite).setTitle("Unfavorite");
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
            menu.findItem(R.id.favorite).setTitle("Favorite");
        }
        // Save and discard appear only in edit mode.
        menu.findItem(R.id.saveCustomer).setVisible(editMode);
        menu.findItem(R.id.discardCustomer).setVisible(editMode);
        boolean isCustomerLatLngSet = (currentCustomer != null && currentCustomer.getLatitude() != null && currentCustomer.getLongitude() != null);
        if (!editMode && isCustomerLatLngSet) {
            menu.findItem(R.id.showCustomerOnMap).setVisible(true);
        } else {
            menu.findItem(R.id.showCustomerOnMap).setVisible(false);
        }

        // The progress spinner follows fetchRunning, which FetchDoneReceiver clears.
        setSupportProgressBarIndeterminateVisibility(fetchRunning);
        if (fetchRunning) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
        }

        // Read-only mode overrides every rule above and hides favorite, save, discard and edit.
        if (AppUtils.isReadOnlyMode(getApplicationContext())) {
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.saveCustomer).setVisible(false);
            menu.findItem(R.id.discardCustomer).setVisible(false);
            menu.findItem(R.id.editCustomer).setVisible(false);
        }
        if (menu.findItem(R.id.editCustomer).isVisible()) {

            // Opened with add_day_planer while starting work is required and not yet done, the
            // edit item stays visible but disabled.
            if (action != null && action.equalsIgnoreCase("add_day_planer")) {
                if ((this.startWorkMandatory && !this.working))
                    menu.findItem(R.id.editCustomer).setEnabled(false);
            }
        }

        return true;
    }

    /**
     * Opens the customer list in pick mode limited to parents (isParent true); the choice returns
     * as request 43.
     */
    public void onCustomerButtonClick(View view) {
        Intent intent = new Intent(this,
                CustomersActivity.class);
        intent.setAction("pick");
        intent.putExtra("isParent", true);
        startActivityForResult(intent, 43);
    }

    /**
     * Opens the map picker at the current coordinates; the result returns as request 1 with
     * latitude and longitude as strings.
     */
    public void onModifyLocationButtonClick(View v) {
        AppUtils.logEvent("actionClick", "modifyLocation", "From customer activity", getClass().getSimpleName());
        Intent i = new Intent(this, LocationPickerFromMapActivity.class);
        i.putExtra("latitude", currentCustomer.getLatitude());
        i.putExtra("longitude", currentCustomer.getLongitude());
        i.putExtra("of", currentCustomer.getName());
        startActivityForResult(i, 1);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.favorite:
                AppUtils.logEvent("menuActionClick", "Favourite", "From customer activity", getClass().getSimpleName());
                // A null favorite counts as not favorite. The toggle is saved right away without
                // validation, and the menu is rebuilt so the icon and title swap.
                Boolean isThisFavourite = currentCustomer.getFavorite();
                if (isThisFavourite == null || isThisFavourite == false) {
                    currentCustomer.setFavorite(true);
                } else {
                    currentCustomer.setFavorite(false);
                }
                customerRepository.save(currentCustomer, null);

                supportInvalidateOptionsMenu();
                return true;
            case R.id.editCustomer:
                AppUtils.logEvent("menuActionClick", "editCustomer", "From customer activity", getClass().getSimpleName());
                // editMode is set before the reload, so onLoadFinished fills the edit widgets;
                // showEditOrViewForm then swaps the fragments.
                editMode = true;
                supportInvalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, this);
                showEditOrViewForm();
                break;


            case R.id.saveCustomer:
                // The item is disabled at once against double taps; posting lets the menu click
                // return before validation and its toasts run.
                item.setEnabled(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logEvent("menuActionClick", "save", "From customer activity",
                                getClass().getSimpleName());
                        saveCustomer(item);
                    }
                });
                break;
            case R.id.discardCustomer:
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                        this);
                alertDialogBuilder.setTitle("Confirmation");
                alertDialogBuilder
                        .setMessage("Are you sure you want to discard your changes? ");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent("menuActionClick", "discard", "From customer activity",
                                getClass().getSimpleName());
                        // Confirming discard calls leaveForm(false), which moves to the next
                        // contact during a contact walk.
                        leaveForm(false);
                    }
                });
                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Dialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            case R.id.showCustomerOnMap:
                openMap();
                break;
            default:
                break;
        }
        // super is called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters both receivers so broadcasts do not reach a paused screen; an
     * IllegalArgumentException while unregistering the fetch receiver is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        if(locationCancelReceiver != null) {
            LocalBroadcastManager.getInstance(self).unregisterReceiver(this.locationCancelReceiver);
        }
        try {
            LocalBroadcastManager.getInstance(self).unregisterReceiver(this.fetchDoneReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Re-reads the work preferences and registers both receivers. In view mode the switch is set
     * again from the stored check-in customer. In edit mode the widgets are collected before the
     * reload, because onLoadFinished writes the kept currentCustomer back into them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startWorkMandatory = preferenceStore.getBoolean("startWorkMandatoryForActivities", false);
        working = preferenceStore.getBoolean("working", false);
        AppUtils.onActivityResumed(this);
        AppUtils.onActivityResumed(self);
        EffortApplication.activityResumed();

        AppUtils.checkDeviceSettings(this);
        LocalBroadcastManager.getInstance(self).registerReceiver(this.fetchDoneReceiver,
                new IntentFilter("in.dorsanex.effortplus.FETCH_CUSTOMER_DONE"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("actionLocationCancel");
        AppUtils.checkDeviceSettings(self);
        LocalBroadcastManager.getInstance(self).registerReceiver(this.locationCancelReceiver, filter);
        if (!editMode) {
            if (AppUtils.areEqual(localCustomerId, preferenceStore.getLong("checkInCustomer"))) {
                Long checkInTime = preferenceStore.getLong("checkInCustomerTime", 0L);
                lastCheckinTime.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkInTime.longValue())));
                checkinSwitch.setOnCheckedChangeListener(null);
                checkinSwitch.setChecked(true);
                checkinLabel.setText(R.string.check_out);
                checkinSwitch.setOnCheckedChangeListener(this);

            } else {
                lastCheckinTime.setVisibility(View.GONE);
                checkinSwitch.setOnCheckedChangeListener(null);
                checkinSwitch.setChecked(false);
                checkinLabel.setText(R.string.check_in);
                checkinSwitch.setOnCheckedChangeListener(this);
            }
        }
        if (editMode) {
            collectFormValues();
        }
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * super runs only in edit mode, so the framework saves view and fragment state only then. The
     * id and flags are always saved; the customer is saved only in edit mode, freshly read from
     * the widgets, and onCreate restores it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (editMode) {
            super.onSaveInstanceState(outState);
        }
        outState.putLong("localCustomerId", localCustomerId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromContact", fromContact);
        outState.putSerializable("selectedContact", selectedContacts);
        if (editMode) {
            collectFormValues();
            outState.putSerializable("currentCustomer", currentCustomer);
        }
    }

    /**
     * Any touch or key event marks the screen as touched by the user, which unlocks the type
     * spinner's listener.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    /**
     * Records a check-in activity for the stored check-in customer whenever a context comes back.
     */
    @Override
    public void onRecordChanged(CheckInContext context, String message, boolean forced) {
        if (context != null) {
            AppUtils.addCheckInActivity(this, preferenceStore.getLong("checkInCustomer", 0L), context, forced);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Disconnects and clears the shared client only when this instance's callbacks are registered
     * on it.
     */
    @Override
    protected void onDestroy() {
        if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {}

    @Override
    public void onConnectionSuspended(int arg0) {}

    /**
     * Inner class, so the dialog it builds reads and writes the activity's monthNames,
     * anniversaryStore, anniversaryDate and currentCustomer.
     */
    public class AnniversaryDatePicker {

        /**
         * Builds the date dialog for one event type. The date already shown decides the starting
         * date and whether the year is shown. OK writes the date and updates the row, delete
         * clears it and restarts the screen, and close only dismisses.
         */
        public void showAnniversaryPicker(Activity activity, String message, final TextView text, final ImageView enterId, final Long spType) {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.event_date_picker);
            // Resource id of the platform DatePicker's year view, looked up by name; every branch
            // decides from its visibility whether the year belongs to the date.
            final int yearResourceId = CustomerActivity.this.getResources().getIdentifier("android:id/year", null, null);
            dialog.show();
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Button close = dialog.findViewById(R.id.ib_close);
            Button deleteButton = dialog.findViewById(R.id.ib_delete);
            Button okButton = dialog.findViewById(R.id.okButton);
            final TextView date = dialog.findViewById(R.id.dateChangeText);
            CheckBox year = dialog.findViewById(R.id.eventCheckBox);
            final DatePicker datePicker = dialog.findViewById(R.id.eventDatePicker);
            // The row text is split on spaces: "SelectDate" gives one part, "7 March" two and "7
            // March 1990" three.
            String[] expAnivDate = text.getText().toString().split(" ");

            Calendar cal = Calendar.getInstance();
            datePicker.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker datepicker, int year, int month, int day) {

                            // DatePicker months start at 0, so adding 1 indexes monthNames; month
                            // 2 shows "March".
                            if(datepicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                                date.setText(day + " " + monthNames[month + 1] +" " + year);
                            }else{
                                date.setText(day + " " + monthNames[month + 1]);
                            }

                        }
                    });

            // No saved date: the preview shows today. The label uses month 1 to 12 directly, while
            // the picker is given month minus one.
            if(expAnivDate.length == 1)
            {
                String dayString = String.valueOf(0);
                String monthString = String.valueOf(0);
                int year1 = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int month = cal.get(Calendar.MONTH) + 1;
                if(datePicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                    date.setText(day + " " + monthNames[month] +" " + year1);
                }else{
                    date.setText(day + " " + monthNames[month]);
                }
                datePicker.init(year1,month - 1,day,null);
                datePicker.init(year1,month - 1,day,
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datepicker, int year, int month, int day) {

                                if(datepicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                                    date.setText(day + " " + monthNames[month + 1] +" " + year);
                                }else{
                                    date.setText(day + " " + monthNames[month + 1]);
                                }
                            }
                        });

            }else if(expAnivDate.length == 2){
                // Saved date without a year: the year view is hidden, the checkbox cleared, and
                // the current year fills the picker. "7 March" gives day 7 and month index 3, and
                // the picker gets month 2.
                String dayString = expAnivDate[0];
                int month = findMonthIndex(expAnivDate[1]);
                String yearInput = String.valueOf(0);
                int year1 = cal.get(Calendar.YEAR);
                int day1  = Integer.parseInt(dayString);
                datePicker.findViewById(yearResourceId).setVisibility(View.GONE);
                year.setChecked(false);
                if(datePicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                    date.setText(day1 + " " + monthNames[month] +" " + year1);
                }else{
                    date.setText(day1 + " " + monthNames[month]);
                }
                datePicker.init(year1,month - 1,day1,null);
                datePicker.init(year1,month - 1,day1,
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datepicker, int year, int month, int day) {

                                if(datepicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                                    date.setText(day + " " + monthNames[month + 1] +" " + year);
                                }else{
                                    date.setText(day + " " + monthNames[month + 1]);
                                }
                            }
                        });

            }else if(expAnivDate.length == 3)
            {
                // Saved date with a year: the year view is shown and the checkbox set; "7 March
                // 1990" starts the picker on that date.
                String dayString = expAnivDate[0];
                int month = findMonthIndex(expAnivDate[1]);
                int year1 = Integer.parseInt(expAnivDate[2]);
                int day1  = Integer.parseInt(dayString);
                datePicker.findViewById(yearResourceId).setVisibility(View.VISIBLE);
                year.setChecked(true);
                if(datePicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                    date.setText(day1 + " " + monthNames[month] +" " + year1);
                }else{
                    date.setText(day1 + " " + monthNames[month]);
                }
                datePicker.init(year1,month - 1,day1,null);
                datePicker.init(year1,month - 1,day1,
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datepicker, int year, int month, int day) {

                                if(datepicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                                    date.setText(day + " " + monthNames[month + 1] +" " + year);
                                }else{
                                    date.setText(day + " " + monthNames[month + 1]);
                                }
                            }
                        });
            }

            // Toggling the checkbox shows or hides the year view and rewrites the preview: hiding
            // turns "7 March 1990" into "7 March", and showing turns "7 March" into "7 March" plus
            // the picker's year.
            year.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    datePicker.findViewById(yearResourceId).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    String dateText = date.getText().toString();
                    String[] expAnivDate = dateText.split(" ");

                    if(datePicker.findViewById(yearResourceId).getVisibility() == View.GONE){
                        date.setText(expAnivDate[0] +" " + expAnivDate[1]);
                    }
                    else
                    if(expAnivDate.length == 3)
                    {
                        date.setText(dateText);
                    }else{
                        date.setText(dateText +" " + datePicker.getYear());
                    }
                }

            });

            // When the found id equals the event type, an event of that type already exists and is
            // updated; otherwise OK inserts a new one.
            final Long existingEventId = anniversaryStore.findEventTypeId(currentCustomer.getLocalId(),currentCustomer.getRemoteId(),spType);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clearing stores day, month and year all as 0, and only for an existing
                    // event; nothing is written when no event of this type exists.
                    anniversaryDate = new Anniversary();
                    anniversaryDate.setTypeId(spType);
                    anniversaryDate.setDeleted(false);
                    anniversaryDate.setYear(0);
                    anniversaryDate.setDay(0);
                    anniversaryDate.setMonth(0);
                    anniversaryDate.setCustomerId(""+currentCustomer.getLocalId());
                    anniversaryDate.setCustomerRemoteId(currentCustomer.getRemoteId());

                    if(existingEventId != null && existingEventId.equals(spType))
                    {
                        anniversaryDate.setDirty(Boolean.TRUE);
                        anniversaryStore.update(anniversaryDate,null,currentCustomer.getLocalId(),currentCustomer.getRemoteId(),anniversaryDate.getTypeId());
                    }
                    Intent intent = getIntent();
                    finish();
                    // The screen restarts with the same intent, so the view rows are rebuilt from
                    // the store.
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int day = datePicker.getDayOfMonth();
                    // Back to months 1 to 12, matching monthNames and the stored records.
                    int month = datePicker.getMonth() + 1;
                    int year = datePicker.getYear();

                    anniversaryDate = new Anniversary();
                    anniversaryDate.setTypeId(spType);
                    anniversaryDate.setDeleted(false);

                    // A visible year view stores the picked year; otherwise the year is stored as
                    // 0, a date without a year.
                    if(datePicker.findViewById(yearResourceId).getVisibility() == View.VISIBLE){
                        anniversaryDate.setYear(year);
                        anniversaryDate.setDay(day);
                        anniversaryDate.setMonth(month);
                        anniversaryDate.setCustomerId(""+currentCustomer.getLocalId());
                        anniversaryDate.setCustomerRemoteId(currentCustomer.getRemoteId());
                        if(existingEventId != null && existingEventId.equals(spType))
                        {
                            anniversaryDate.setDirty(Boolean.TRUE);
                            anniversaryStore.update(anniversaryDate,null,currentCustomer.getLocalId(),currentCustomer.getRemoteId(),anniversaryDate.getTypeId());
                        }else {
                            anniversaryDate.setDirty(Boolean.TRUE);
                            anniversaryStore.insert(anniversaryDate,null);
                        }
                        // The row text uses the same format the view rows use, so reopening the
                        // picker parses it back.
                        if(month >= 0 && month <= 12) {
                            text.setText(day + " " + monthNames[month] + " " + year);
                        }
                    }else{
                        anniversaryDate.setYear(0);
                        anniversaryDate.setDay(day);
                        anniversaryDate.setMonth(month);
                        anniversaryDate.setCustomerId(""+currentCustomer.getLocalId());
                        anniversaryDate.setCustomerRemoteId(currentCustomer.getRemoteId());
                        if(existingEventId != null && existingEventId.equals(spType))
                        {
                            anniversaryDate.setDirty(Boolean.TRUE);
                            anniversaryStore.update(anniversaryDate,null,currentCustomer.getLocalId(),currentCustomer.getRemoteId(),anniversaryDate.getTypeId());
                        }else {
                            anniversaryDate.setDirty(Boolean.TRUE);
                            anniversaryStore.insert(anniversaryDate,null);
                        }
                        if(month >= 0 && month <= 12) {
                            text.setText(day + " " + monthNames[month]);
                        }
                    }
                    // After a save the add icon becomes the edit icon.
                    enterId.setImageDrawable(getDrawable(R.drawable.anniv_edit));
                    dialog.dismiss();
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Handles actionLocationCancel, which onActivityResult sends for a refused request 456. It
     * re-enables the switch and, in view mode, resets it from the stored check-in customer, as
     * onResume does.
     */
    public class LocationCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if(arg1.getAction().equalsIgnoreCase("actionLocationCancel")) {
                checkinSwitch.setEnabled(true);
                if (!editMode) {
                    if (AppUtils.areEqual(localCustomerId, preferenceStore.getLong("checkInCustomer"))) {
                        Long checkInTime = preferenceStore.getLong("checkInCustomerTime", 0L);
                        lastCheckinTime.setText("Last Checked in " + AppUtils.formatDateTime(new Date(checkInTime.longValue())));
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(true);
                        checkinLabel.setText(R.string.check_out);
                        checkinSwitch.setOnCheckedChangeListener(CustomerActivity.this);

                    } else {
                        lastCheckinTime.setVisibility(View.GONE);
                        checkinSwitch.setOnCheckedChangeListener(null);
                        checkinSwitch.setChecked(false);
                        checkinLabel.setText(R.string.check_in);
                        checkinSwitch.setOnCheckedChangeListener(CustomerActivity.this);

                    }
                }
            }
        }
    }

    /**
     * Reloads the row when a background fetch reports it is done, clears fetchRunning and rebuilds
     * the menu so the progress spinner hides.
     */
    class FetchDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            getSupportLoaderManager().restartLoader(0, null, CustomerActivity.this);
            fetchRunning = false;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Static, so the framework can recreate it without the activity. The title travels in its
     * arguments, and both buttons call back into the host, which must be a CustomerActivity.
     */
    public static class ConfirmSaveDialog extends DialogFragment {

        public static ConfirmSaveDialog newInstance(int title) {
            ConfirmSaveDialog frag = new ConfirmSaveDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            // Save calls saveCustomer(null), so no menu item is re-enabled on a failed check.
            // Discard calls leaveForm(true), which closes even during a contact walk.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())

                    .setTitle(title)
                    .setPositiveButton(R.string.alert_dialog_save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((CustomerActivity) getActivity()).saveCustomer(null);
                                }
                            })
                    .setNegativeButton(R.string.alert_dialog_discard,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((CustomerActivity) getActivity()).leaveForm(true);
                                }
                            }).create();
            // Taps outside the dialog do not dismiss it; the user has to choose save or discard.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

    }

}
