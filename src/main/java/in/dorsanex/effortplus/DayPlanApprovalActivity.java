/*
 * Shows a day plan's approval screen in one of two modes, chosen by whether the launching intent
 * carries a selectedCustomerIds list. With that list (submit mode), the comment box and save menu
 * item are shown, and confirming the save dialog writes the plan, its customer time slots and a
 * pending approval status through the repositories. Without it (view mode), one timeline row is
 * inflated for each approval status stored for dayPlanId. Every path reads the intent values and
 * repositories that onCreate stores in fields, so onCreate must run before the menu or dialog
 * code.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.ApprovalRecordRepository;
import in.dorsanex.effortplus.y3.ApprovalRequestRepository;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerTimeSlotRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;
import in.dorsanex.effortplus.model.DayPlanCustomerTimeSlot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DayPlanApprovalActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate by the intent extra of the same name; a null value there selects view
     * mode, hiding the comment box and the save item.
     */
    ArrayList<String> selectedCustomerIds = new ArrayList<>();
    ArrayList<String> deletedCustomerIds = new ArrayList<>();
    /**
     * Replaced in onCreate by the "HashMap" extra; keys are customer ids as Long, and each value
     * is read as a list whose entries 0 and 1 are the from and to times in "hh:mm a" form.
     */
    HashMap<Long, List> customerTimeSlots = new HashMap<>();
    private EditText commentEditText;
    private TextView selectedCustomersText, createdTimeText;
    private ImageView statusIcon;
    private TextView approvedByText;
    private TextView statusMessageText;
    private TextView dateAndTimeText;
    /**
     * These four status views, like statusIcon and the other row widgets, are rebound to each
     * newly inflated timeline row, so showApprovalStatusView always acts on the row just built.
     */
    private View approvedView;
    private View rejectedView;
    private View pendingView;
    private View cancelledView;
    private LinearLayout commentBoxLayout;
    private CustomerRepository customerSelectionCache;
    private DayPlanRepository dayPlanRepository;
    private CustomerTimeSlotRepository customerTimeSlotRepository;
    /**
     * Both approval fields come from ApprovalRequestRepository.getInstance in onCreate;
     * approvalStatusRepository is used only to list the statuses for the timeline.
     */
    private ApprovalRequestRepository approvalRequestRepository;
    private ApprovalRequestRepository approvalStatusRepository;
    private EmployeeRepository employeeNameResolver;
    private PreferenceStore preferenceStore;
    /**
     * Read from the intent with a default of 0 and boxed, so after onCreate it is never null; 0 is
     * the id looked up when no dayPlanId extra was passed.
     */
    private Long dayPlanId;
    /**
     * After the row loop in onCreate this points at the connector view of the last row, which the
     * trailing loop hides.
     */
    View actionTimelineView;
    /**
     * Number of statuses listed for the timeline, used as the bound of the trailing loop in
     * onCreate.
     */
    private int approvalStatusCount;
    private CustomerDayPlanStore dayPlanSummaryRepository;
    private ApprovalRecordRepository approvalRecordRepository;
    private Context activityContext;
    private String selectedDate;
    private Toolbar toolbar;

    /**
     * Creates a new day plan for approval.
     * If the day plan already exists, updates the day plan.
     * Otherwise, inserts a new day plan and updates the approval status.
     *
     * @param selectedCustomerIds a list of selected customer IDs
     * @param deletedCustomerIds  a list of deleted customer IDs
     * @param customerTimeSlots   a map of customer IDs to their time slots
     */
    private void createDayPlanForApproval(ArrayList<String> selectedCustomerIds, ArrayList<String> deletedCustomerIds, HashMap<Long, List> customerTimeSlots) {
        // Nothing happens unless at least one list has entries; for example, both lists empty or
        // both null makes the whole save a no-op.
        if ((selectedCustomerIds != null && selectedCustomerIds.size() > 0) || (deletedCustomerIds != null && deletedCustomerIds.size() > 0)) {
            String customers = null;
            String deletedCustomers = null;
            DayPlan dayPlan = new DayPlan();
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            SimpleDateFormat createdDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());

            // A plan found under dayPlanId is updated instead of inserted; the update reads the
            // activity fields, not these parameters.
            DayPlan currentDayPlan = dayPlanRepository.getDayPlan(dayPlanId);
            if (currentDayPlan != null) {
                updateDayPlanForApproval();
            } else {
                // New-plan path: the plan is built from the arguments, inserted, then given time
                // slots and a first approval status.
                dayPlan.setPlanDate(selectedDate);

                if (selectedCustomerIds != null && selectedCustomerIds.size() > 0) {
                    // The ids are joined with commas, e.g. ["12","40"] becomes "12,40"; only a
                    // non-empty selection is marked through setInDayPlan.
                    customers = TextUtils.join(",", selectedCustomerIds);
                    customerSelectionCache.setInDayPlan(customers, true);
                }
                if (deletedCustomerIds != null && deletedCustomerIds.size() > 0) {
                    deletedCustomers = TextUtils.join(",", deletedCustomerIds);
                }
                // Either string stays null when its list is empty, while the update path stores ""
                // in that case.
                dayPlan.setCustomerIds(customers);
                dayPlan.setDeletedCustomerIds(deletedCustomers);
                dayPlan.setApproved(false);
                dayPlan.setCreatedTime(new Date());
                dayPlan.setModifiedTime(new Date());
                dayPlan.setLocalCreatedTime(new Date());
                dayPlan.setLocalModifiedTime(new Date());
                dayPlan.setDirty(true);
                // dayPlan.getId() is read after this call for the time slots and the status, so
                // those rows take whatever id the object holds once the insert returns.
                dayPlanRepository.insertDayPlan(dayPlan, null);

                if (selectedCustomerIds != null) {
                    for (String customerId : selectedCustomerIds) {
                        // Customer ids must be numeric strings; Long.valueOf throws
                        // NumberFormatException otherwise.
                        Long customerIds = Long.valueOf(customerId);
                        // Only customers with an entry in the time slot map get a slot row; the
                        // rest are saved in the plan without one.
                        if (customerTimeSlots.containsKey(customerIds)) {
                            DayPlanCustomerTimeSlot dayPlanCustomerTimeSlot = new DayPlanCustomerTimeSlot();
                            dayPlanCustomerTimeSlot.setCustomerId(Long.valueOf(customerId));
                            dayPlanCustomerTimeSlot.setDayPlanId(dayPlan.getId());
                            List<String> times = customerTimeSlots.get(customerIds);
                            // The list must hold at least two entries: index 0 is the start and
                            // index 1 the end.
                            String fromTime = times.get(0);
                            String toTime = times.get(1);
                            // Converts picker times from 12-hour form to 24-hour form, e.g. "02:30
                            // PM" becomes "14:30" and "09:05 AM" becomes "09:05"; both formats use
                            // the default locale for the AM/PM marker.
                            SimpleDateFormat mSDF = new SimpleDateFormat("HH:mm");
                            SimpleDateFormat mSDFTimePicker = new SimpleDateFormat("hh:mm a");
                            Date fromTimeMSDF = null;
                            Date toTimeMSDF = null;
                            try {
                                fromTimeMSDF = mSDFTimePicker.parse(fromTime);
                                toTimeMSDF = mSDFTimePicker.parse(toTime);
                            } catch (ParseException e) {
                                // A time that fails to parse is only reported by printing the
                                // stack trace.
                                e.printStackTrace();
                            }
                            String timeFromTime = mSDF.format(fromTimeMSDF);
                            String timeToTime = mSDF.format(toTimeMSDF);
                            dayPlanCustomerTimeSlot.setFromTime(timeFromTime);
                            dayPlanCustomerTimeSlot.setToTime(timeToTime);
                            customerTimeSlotRepository.saveTimeSlot(dayPlanCustomerTimeSlot);
                        }
                    }
                }

                // Status 0 is the pending state, matching showApprovalStatusView where 1 is
                // approved, -1 rejected and 3 cancelled.
                DayPlanApprovalStatus dayPlanApprovalStatus = new DayPlanApprovalStatus();
                dayPlanApprovalStatus.setDayPlanId(dayPlan.getId());
                dayPlanApprovalStatus.setStatus(0);
                dayPlanApprovalStatus.setStatusMessage("Waiting for immediate manager approval");
                // The submitter and the status changer are both the employee id stored in
                // preferences; created, modified, submitted and changed times all share one
                // timestamp.
                dayPlanApprovalStatus.setSubmittedBy(preferenceStore.getLong("employeeId"));
                dayPlanApprovalStatus.setCreatedTime(date);
                dayPlanApprovalStatus.setStatusChangedBy(preferenceStore.getLong("employeeId"));
                dayPlanApprovalStatus.setModifiedTime(date);
                dayPlanApprovalStatus.setSubmittedTime(date);
                dayPlanApprovalStatus.setStatusChangedTime(date);
                // String.valueOf on the editable gives "" for an empty box, so the remarks are
                // never null.
                String comment = String.valueOf(commentEditText.getText());
                if (!comment.isEmpty()) {
                    dayPlanApprovalStatus.setRemarks(comment);
                } else {
                    dayPlanApprovalStatus.setRemarks("");
                }
                // The client-side id repeats the day plan id, and the client code comes from the
                // "code" preference.
                dayPlanApprovalStatus.setClientSideId(dayPlan.getId());
                dayPlanApprovalStatus.setClientCode(preferenceStore.getString("code"));
                dayPlanApprovalStatus.setClientModifiedTime(date);
                approvalRequestRepository.saveApprovalStatus(dayPlanApprovalStatus);

                // Shown with the application context; the save button finishes the activity right
                // after this returns.
                Toast toast = Toast.makeText(getApplicationContext(), "Day plan sent for approval.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Shows a dialog to confirm saving the day plan for approval.
     * The dialog is dismissed when the user clicks the "Discard" button.
     * When the user clicks the "Save" button, the day plan is created for approval.
     */
    private void showSaveConfirmationDialog() {
        // The dialog body is inflated from its own layout, and its save and discard buttons are
        // looked up inside that layout.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.day_plan_approval_alert_dialog, null);
        final AlertDialog dialog = (new AlertDialog.Builder(this)).create();
        dialog.setView(layout);
        // Not cancelable, so back presses and outside taps leave it open; only the two buttons
        // close it.
        dialog.setCancelable(false);
        dialog.create();
        final TextView save = layout.findViewById(R.id.saveAndSubmit);
        TextView discard = layout.findViewById(R.id.discard);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written unless selectedCustomerIds or deletedCustomerIds is
                // non-empty. For an existing plan, the update reads the activity fields.
                createDayPlanForApproval(selectedCustomerIds, deletedCustomerIds, customerTimeSlots);
                // The activity is finished whether or not createDayPlanForApproval wrote anything.
                dialog.dismiss();
                finish();
            }
        });
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discard only closes the dialog; the activity stays open with its selection
                // intact, so the user can save again.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows only the indicator view that matches the given approval status.
     */
    private void showApprovalStatusView(int status) {
        // Shows one indicator and hides the other three; any status outside 0, 1, -1 and 3 leaves
        // the row's visibilities as the layout set them.
        switch (status) {
            case 0:
                pendingView.setVisibility(View.VISIBLE);
                approvedView.setVisibility(View.GONE);
                rejectedView.setVisibility(View.GONE);
                cancelledView.setVisibility(View.GONE);
                break;
            case 1:
                approvedView.setVisibility(View.VISIBLE);
                pendingView.setVisibility(View.GONE);
                rejectedView.setVisibility(View.GONE);
                cancelledView.setVisibility(View.GONE);
                break;
            case -1:
                rejectedView.setVisibility(View.VISIBLE);
                approvedView.setVisibility(View.GONE);
                pendingView.setVisibility(View.GONE);
                cancelledView.setVisibility(View.GONE);
                break;
            case 3:
                cancelledView.setVisibility(View.VISIBLE);
                rejectedView.setVisibility(View.GONE);
                approvedView.setVisibility(View.GONE);
                pendingView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the day plan for approval by updating the list of customers and their time slots,
     * and updating the approval status for this day plan.
     */
    private void updateDayPlanForApproval() {
        // Empty strings rather than null, so an empty selection clears the stored customer and
        // deleted lists.
        String customers = "";
        String deletedCustomers = "";
        if (selectedCustomerIds != null && selectedCustomerIds.size() > 0) {
            customers = TextUtils.join(",", selectedCustomerIds);
        }
        if (deletedCustomerIds != null && deletedCustomerIds.size() > 0) {
            deletedCustomers = TextUtils.join(",", deletedCustomerIds);
        }
        // Runs even when customers is "", unlike the insert path, which marks customers only when
        // some are selected.
        customerSelectionCache.setInDayPlan(customers, true);
        // Both id lists are rewritten for the existing plan before its time slots are saved.
        dayPlanRepository.updateCustomerIds(dayPlanId, customers, true);
        dayPlanRepository.updateDeletedCustomerIds(dayPlanId, deletedCustomers, true);

        // Needs selectedCustomerIds to be non-null. The save path only reaches this point in
        // submit mode, where it is non-null.
        for (String customerId : selectedCustomerIds) {
            Long customerIds = Long.valueOf(customerId);
            // Same conversion as the insert path, except the slot is tied to dayPlanId rather than
            // to a freshly inserted plan.
            if (customerTimeSlots.containsKey(customerIds)) {
                DayPlanCustomerTimeSlot dayPlanCustomerTimeSlot = new DayPlanCustomerTimeSlot();
                dayPlanCustomerTimeSlot.setCustomerId(customerIds);
                dayPlanCustomerTimeSlot.setDayPlanId(dayPlanId);
                List<String> times = customerTimeSlots.get(customerIds);
                String fromTime = times.get(0);
                String toTime = times.get(1);
                SimpleDateFormat mSDF = new SimpleDateFormat("HH:mm");
                SimpleDateFormat mSDFTimePicker = new SimpleDateFormat("hh:mm a");
                Date fromTimeMSDF = null;
                Date toTimeMSDF = null;
                try {
                    fromTimeMSDF = mSDFTimePicker.parse(fromTime);
                    toTimeMSDF = mSDFTimePicker.parse(toTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String timeFromTime = mSDF.format(fromTimeMSDF);
                String timeToTime = mSDF.format(toTimeMSDF);
                dayPlanCustomerTimeSlot.setFromTime(timeFromTime);
                dayPlanCustomerTimeSlot.setToTime(timeToTime);
                customerTimeSlotRepository.saveTimeSlot(dayPlanCustomerTimeSlot);
            }
        }
        // The summary store gets the same joined id string written to the plan.
        dayPlanSummaryRepository.updateForDayPlan(dayPlanId, customers);
        // Re-read after the updates above, so getCustomerIds reflects the list just stored.
        DayPlan dayPlan = dayPlanRepository.getDayPlan(dayPlanId);
        ApprovalRecord approvalRecord = approvalRecordRepository.getFilter(dayPlanId);
        String approvalStatus = dayPlan.getCustomerIds();
        String[] changedCustomer = null;
        // Splitting gives one entry per customer, e.g. "12,40" yields two; an empty string leaves
        // changedCustomer null.
        if (!TextUtils.isEmpty(approvalStatus)) {
            changedCustomer = approvalStatus.split(",");
        }
        // Three independent checks may each reset the record to not pending, not approved and no
        // reason, and save it; for example an unapproved record with reason "late" and one
        // customer is reset by the first check and, its reason now empty, matched again by the
        // third.
        if (approvalRecord != null) {
            if (!approvalRecord.isApproved() && changedCustomer != null && changedCustomer.length == 1) {
                approvalRecord.setPending(false);
                approvalRecord.setApproved(false);
                approvalRecord.setReason("");
                approvalRecordRepository.saveFilter(approvalRecord);
            }
            // This check resets the record even when it was approved, whenever the plan now has no
            // customers.
            if (TextUtils.isEmpty(dayPlan.getCustomerIds())) {
                approvalRecord.setPending(false);
                approvalRecord.setApproved(false);
                approvalRecord.setReason("");
                approvalRecordRepository.saveFilter(approvalRecord);
            }
            if (!approvalRecord.isApproved() && TextUtils.isEmpty(approvalRecord.getReason())) {
                approvalRecord.setPending(false);
                approvalRecord.setApproved(false);
                approvalRecord.setReason("");
                approvalRecordRepository.saveFilter(approvalRecord);
            }
        }
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        DayPlanApprovalStatus dayPlanApprovalStatus = new DayPlanApprovalStatus();
        // The earlier status is read so that its submitted time survives; every other field is
        // rebuilt and the status goes back to pending (0).
        DayPlanApprovalStatus exist = approvalRequestRepository.getApprovalStatus(dayPlan.getId());
        dayPlanApprovalStatus.setDayPlanId(dayPlan.getId());
        dayPlanApprovalStatus.setStatus(0);
        dayPlanApprovalStatus.setStatusMessage("Waiting for immediate manager approval");
        dayPlanApprovalStatus.setSubmittedBy(preferenceStore.getLong("employeeId"));
        dayPlanApprovalStatus.setCreatedTime(date);
        dayPlanApprovalStatus.setStatusChangedBy(preferenceStore.getLong("employeeId"));
        dayPlanApprovalStatus.setModifiedTime(date);
        // Resubmitting keeps the first submission time; only when no status exists yet is the
        // submitted time set to now.
        if (exist != null) {
            dayPlanApprovalStatus.setSubmittedTime(exist.getSubmittedTime());
        } else {
            dayPlanApprovalStatus.setSubmittedTime(date);
        }
        dayPlanApprovalStatus.setStatusChangedTime(date);
        String comment = String.valueOf(commentEditText.getText());
        if (!comment.isEmpty()) {
            dayPlanApprovalStatus.setRemarks(comment);
        } else {
            dayPlanApprovalStatus.setRemarks("");
        }
        dayPlanApprovalStatus.setClientSideId(dayPlan.getId());
        dayPlanApprovalStatus.setClientCode(preferenceStore.getString("code"));
        dayPlanApprovalStatus.setClientModifiedTime(date);
        // Saves a fresh status object built from scratch; the earlier status read above only
        // supplies the submitted time.
        approvalRequestRepository.saveApprovalStatus(dayPlanApprovalStatus);

        Toast toast = Toast.makeText(getApplicationContext(), "Day plan sent for approval.", Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
        Window window = getWindow();
        // The window draws the system bar backgrounds itself rather than leaving the status bar
        // translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.activity_day_plan_approval);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // The title text "Back" sits beside the custom arrow; pressing it is routed to
        // onBackPressed in onOptionsItemSelected.
        getSupportActionBar().setTitle("Back");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        selectedCustomersText = findViewById(R.id.selectedCustomers);
        createdTimeText = findViewById(R.id.createdTime);

        // Repositories are fetched with the application context; they must be set here before the
        // menu's save path can use them.
        customerSelectionCache = CustomerRepository.getInstance(getApplicationContext());
        dayPlanRepository = DayPlanRepository.getInstance(getApplicationContext());
        customerTimeSlotRepository = CustomerTimeSlotRepository.getInstance(getApplicationContext());
        approvalRequestRepository = ApprovalRequestRepository.getInstance(getApplicationContext());
        approvalStatusRepository = ApprovalRequestRepository.getInstance(getApplicationContext());
        preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        employeeNameResolver = EmployeeRepository.getInstance(getApplicationContext());
        dayPlanSummaryRepository = CustomerDayPlanStore.getInstance(getApplicationContext());
        approvalRecordRepository = ApprovalRecordRepository.getInstance(getApplicationContext());

        commentBoxLayout = findViewById(R.id.commentBoxLayout);
        commentEditText = findViewById(R.id.comment);

        // The selection lists, time slot map and plan date come from the intent; the time slot map
        // travels as a Serializable under the key "HashMap".
        selectedCustomerIds = getIntent().getStringArrayListExtra("selectedCustomerIds");
        deletedCustomerIds = getIntent().getStringArrayListExtra("deletedCustomerIds");
        customerTimeSlots = (HashMap) getIntent().getSerializableExtra("HashMap");
        selectedDate = getIntent().getStringExtra("selectedDate");
        long selectedDateLong = getIntent().getLongExtra("dayPlanCreatedDate", 0);

        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        String dateFormat = simpleDateFormat.format(date);

        // Submit mode: e.g. three selected ids show "3 Customers", and the date line shows
        // selectedDate as passed or today's date in "EEE, dd MMM yyyy" form.
        if (selectedCustomerIds != null) {
            commentBoxLayout.setVisibility(View.VISIBLE);
            selectedCustomersText.setText(selectedCustomerIds.size() + " Customers");
            if (selectedDate != null) {
                createdTimeText.setText(selectedDate);
            } else {
                createdTimeText.setText(dateFormat);
            }
        } else {
            commentBoxLayout.setVisibility(View.GONE);
        }

        final LinearLayout approvalViewLayout = findViewById(R.id.approvalLayout);
        approvalViewLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dayPlanId = getIntent().getLongExtra("dayPlanId", 0);
        // dayPlanId is boxed from a primitive and so non-null, which makes this branch run exactly
        // when no selectedCustomerIds extra was passed.
        if (dayPlanId != null & selectedCustomerIds == null) {
            // The returned list must be non-null since its size is read; when it is empty no rows
            // are added and the date line keeps its layout text.
            List<DayPlanApprovalStatus> statuses = approvalStatusRepository.getApprovalStatuses(dayPlanId);
            approvalStatusCount = statuses.size();
            int rowIndex = 0;
            for (DayPlanApprovalStatus status : statuses) {
                View approvalView = layoutInflater.inflate(R.layout.day_plan_approval_status_list, null);
                actionTimelineView = approvalView.findViewById(R.id.actionTimeline);
                statusIcon = approvalView.findViewById(R.id.icon);
                // Rows are counted from 1; every row after the first swaps in the small circle, so
                // only the first keeps the layout's icon.
                rowIndex++;
                if (rowIndex > 1) {
                    statusIcon.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.circle_small));
                }
                approvedByText = approvalView.findViewById(R.id.approvedBy);
                statusMessageText = approvalView.findViewById(R.id.statusMessage);
                dateAndTimeText = approvalView.findViewById(R.id.dateAndTime);
                approvedView = approvalView.findViewById(R.id.viewApproved);
                rejectedView = approvalView.findViewById(R.id.viewRejected);
                pendingView = approvalView.findViewById(R.id.viewPending);
                cancelledView = approvalView.findViewById(R.id.viewCancelled);
                statusMessageText.setText(status.getStatusMessage());
                Date date1 = status.getStatusChangedTime();
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
                String formattedDate = simpleDateFormat1.format(date1);
                dateAndTimeText.setText(formattedDate);
                int approvalStatus = status.getStatus();
                // Pending rows name the employee stored in preferences as the applicant; other
                // rows name whoever changed the status.
                if (approvalStatus == 0) {
                    approvedByText.setText(employeeNameResolver.getEmployeeName(preferenceStore.getLong("employeeId")) + " applied for the approval");
                } else {
                    approvedByText.setText(employeeNameResolver.getEmployeeName(status.getStatusChangedBy()));
                }
                showApprovalStatusView(approvalStatus);
                approvalViewLayout.addView(approvalView);
                DayPlanApprovalStatus dayPlanApprovalStatus = approvalRequestRepository.getApprovalStatus(dayPlanId);
                // The plan's created date is looked up and written on every iteration with the
                // same result, falling back to today when it is null.
                Date dayPlanCreatedDate = dayPlanRepository.getCreatedDate(dayPlanId);
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
                String dateString = null;
                if (dayPlanCreatedDate != null)
                    dateString = sdf.format(dayPlanCreatedDate);
                else {
                    dateString = sdf.format(Calendar.getInstance().getTime());
                }
                createdTimeText.setText(dateString);
            }
            // The customer count comes from the stored plan, not from the intent.
            int selectedCustomerCount = dayPlanRepository.getCustomerCount(dayPlanId);
            selectedCustomersText.setText(selectedCustomerCount + " Customers");
            // Acts only on the last row's icon and connector, since those fields hold the last
            // row; with three rows the last connector is hidden, and with zero rows the loop never
            // runs.
            for (int i = 1; i <= approvalStatusCount; i++) {
                if (i > 1) {
                    statusIcon.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.circle_small));
                }
                if (approvalStatusCount == i) {
                    actionTimelineView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is shown only in submit mode, i.e. when a selectedCustomerIds extra was
        // passed.
        getMenuInflater().inflate(R.menu.month_plan, menu);
        MenuItem item = menu.findItem(R.id.saveForm);
        if (selectedCustomerIds != null) {
            menu.findItem(R.id.saveForm).setVisible(true);
        } else {
            menu.findItem(R.id.saveForm).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.saveForm:
                // Saving first asks for confirmation; the write happens only from the dialog's
                // save button.
                showSaveConfirmationDialog();
                break;
            case android.R.id.home:
                // The toolbar arrow behaves like the system back button.
                onBackPressed();
                break;
            default:
                break;
        }
        // Rebuilds the menu after every selection, so onCreateOptionsMenu reapplies the save
        // item's visibility.
        supportInvalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }
}
