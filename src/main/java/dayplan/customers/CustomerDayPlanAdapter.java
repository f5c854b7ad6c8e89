/*
 * Backs a RecyclerView of day-plan rows, where each DayPlanItem of type 1 is a customer and every
 * other type is a custom entity. The constructor loads repository singletons and preference flags
 * once. onBindViewHolder then fills each card from the stores. Customer cards get a text grid that
 * buildRowLayout builds from a layout template and bindCustomerDetails fills, plus lock, summary,
 * add-activity and check-in controls wired in bindCustomerCard; entity cards are wired in
 * bindEntityCard. Check-in and check-out go through AppUtils dialogs with this adapter as the
 * result listener, and onResult rebinds every row. Checkbox changes and card taps go to the four
 * listener interfaces, and bound customer rows may add markers to the map and marker lists held
 * statically in CustomersActivity.
 */
package dayplan.customers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.CustomEntityOptionsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomerSummaryActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.DayPlanItem;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PlanStore;
import in.dorsanex.effortplus.y3.CustomerTimeSlotRepository;
import in.dorsanex.effortplus.y3.ApprovalRequestRepository;
import in.dorsanex.effortplus.y3.EntityDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.DayPlanEntry;
import in.dorsanex.effortplus.model.DayPlanCustomerTimeSlot;
import in.dorsanex.effortplus.model.EntityDayPlanState;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.CustomerDayPlanState;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.ActionResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Several fields are written by one method and read by another: currentEntity, rowCount,
 * summaryViewEnabled, swapButtonMode and checkedPosition. The holder constructor and
 * onBindViewHolder therefore rely on the order in which they run.
 */
public class CustomerDayPlanAdapter extends RecyclerView.Adapter<CustomerDayPlanAdapter.CustomerViewHolder> implements CriteriaResultListener {

    /**
     * The setters below assign these same public fields. Any of them may stay null, and then taps
     * or checks on the matching row type are ignored.
     */
    public CustomerClickListener customerClickListener;
    public EntityClickListener entityClickListener;
    /**
     * Rows in display order. The constructor stores the caller's list itself, so changes the owner
     * makes to it appear after a notify call. onBindViewHolder indexes it by position, and the
     * constructor scans it once to find the checked-in row.
     */
    ArrayList<DayPlanItem> items;
    private DayPlanRepository dayPlanRepository;
    PlanStore planStore;
    /**
     * Plan entry for the current work id. When it is null, planEditable defaults to true.
     */
    DayPlanEntry currentPlan;
    private CustomerTimeSlotRepository plannedVisitStore;
    private TerritoryRepository territoryRepository;
    private EnumLookup categoryStore;
    WorkStatusStore workStatusStore;
    CustomEntityStore customEntityStore;
    private CustomerDayPlanStore customerDayPlanStore;
    public CustomerCheckListener customerCheckListener;
    public EntityCheckListener entityCheckListener;
    /**
     * Comma-separated id lists read from the day plan at tap time and tested with containsId.
     */
    private String checkedInCustomers;
    private String checkedInEntities;
    /**
     * Static, so every instance of this adapter shares it. The constructor resets it to 0 and then
     * to the checked-in row's index. Each bind of a card whose id matches the stored check-in
     * overwrites it with that card's position.
     */
    public static int checkedPosition = 0;
    /**
     * working and startWorkMandatory are reread from preferences on every bind. enforceCheckIn is
     * reassigned from the entity lock settings on every entity add-button tap.
     */
    boolean working, planEditable, removeBlankLines, startWorkMandatory, enforceCheckIn;
    private DayPlan dayPlan;
    private Long dayPlanId;
    private Context context;
    Context activityContext;
    private CriteriaResultListener resultListener;
    /**
     * Stored check-in ids, with 0 meaning none. The click handlers reread them from preferences
     * before testing, since another row may have changed them.
     */
    private Long checkedInCustomerId, checkedInEntityId = 0L;
    private FieldValueRepository customerFormStore;
    private CustomerRepository customerDao;
    private CustomEntityDao customEntityDao;
    private PreferenceStore preferences;
    private Long employeeId;
    private CustomEntityStore lockStore;
    /**
     * Template for the customer text grid. Rows are separated by the four literal characters
     * backslash, r, backslash, n. Cells are separated by '|'. Fields are written as <n> tags, or
     * as tags containing F for form values.
     */
    private String layoutTemplate;
    /**
     * Set by buildRowLayout and read by bindCustomerDetails. Every holder is built from the same
     * template, so one count serves all of them.
     */
    private int rowCount;
    /**
     * List returned by categoryStore.getAll(). Only its size is used, as customerCount, to decide
     * whether customer type names are looked up.
     */
    private final List<CustomFieldDefinition> customEntities;
    private FormSpecRepository formSpecRepository;
    /**
     * Assigned from preferences in the CustomerViewHolder constructor, like swapButtonMode. Until
     * the first holder is created it holds false.
     */
    private boolean summaryViewEnabled = false;

    /**
     * Final preference flags that govern the day-plan checkbox and the lock button. incompCustInDP
     * decides whether a covered row may be unchecked, checkInToCompleteDayPlan whether a row may
     * be ticked by hand, and enableCustomerLock whether the lock button shows.
     */
    private final boolean incompleteCustInDayPlan;
    private final boolean checkInToCompleteDayPlan;
    private final boolean enableCustomerLock;

    private Long visitSettingId;
    /**
     * The entity bound most recently. onBindViewHolder assigns it before calling bindEntityDetails
     * and bindEntityCard, which both read it, so that order must be kept within one bind.
     */
    private CustomEntity currentEntity;
    private int customerCount;
    private long sortOrderId;
    /**
     * True when a non-zero customer sort order is configured, and then the distance label is
     * hidden. setSortedByOrder can change it later.
     */
    private boolean sortedByOrder;
    /**
     * Read from preferences in the holder constructor. Value 1 calls bringToFront on the lock,
     * summary and add buttons in that order.
     */
    private int swapButtonMode;
    private ApprovalRequestRepository dayPlanApprovalStore;
    /**
     * Preference visibility flags for form, work and job activities. The customer add button needs
     * at least one of them; the entity add button needs form or work.
     */
    private boolean formVisible, workVisible, jobVisible;

    private EntityDayPlanStore entityDayPlanStore;

    /**
     * Needs a context that is an Activity, because check-in dialogs cast it to Activity. All
     * stores come from getInstance on this context. Preference-driven flags are read once here,
     * except working and startWorkMandatory, which each bind reads again.
     */
    public CustomerDayPlanAdapter(Context context, ArrayList<DayPlanItem> items, Long dayPlanId) {
        this.items = items;
        checkedPosition = 0;
        this.context = context;
        this.resultListener = this;
        this.dayPlanId = dayPlanId;
        customerDayPlanStore = CustomerDayPlanStore.getInstance(context);
        entityDayPlanStore = EntityDayPlanStore.getInstance(context);
        dayPlanRepository = DayPlanRepository.getInstance(context);
        dayPlan = dayPlanRepository.getDayPlan(dayPlanId);
        territoryRepository = TerritoryRepository.getInstance(context);
        categoryStore = EnumLookup.getInstance(context);
        preferences = PreferenceStore.getInstance(context);
        lockStore = CustomEntityStore.getInstance(context);
        customerDao = CustomerRepository.getInstance(context);
        customEntityStore = CustomEntityStore.getInstance(context);
        customEntityDao = CustomEntityDao.getInstance(context);
        customerFormStore = FieldValueRepository.getInstance(context);
        formSpecRepository = FormSpecRepository.getInstance(context);
        workStatusStore = WorkStatusStore.getInstance(context);
        planStore = PlanStore.getInstance(context);
        plannedVisitStore = CustomerTimeSlotRepository.getInstance(context);
        dayPlanApprovalStore = ApprovalRequestRepository.getInstance(context);

        // customEntities is filled from categoryStore; customerCount below is its size, or 0 when
        // the list is null.
        customEntities = categoryStore.getAll();
        working = preferences.getBoolean("working", false);
        employeeId = preferences.getLong("employeeId");
        checkedInCustomerId = preferences.getLong("checkInCustomer", 0L);
        checkedInEntityId = preferences.getLong("checkInCustomEntity", 0L);
        // An empty value, or one holding just two quote characters, falls back to a three-row
        // default. Traced through resolveField, that default shows name, then PcFirstName, then
        // street, area, city, district, state, country, pin code, landmark and coordinates.
        layoutTemplate = preferences.getString("customerMobileLayout");
        if (TextUtils.isEmpty(layoutTemplate) || layoutTemplate.equalsIgnoreCase("\"\"")) {
            layoutTemplate = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        // Looks up the plan entry for the current work. With no entry, the plan counts as
        // editable.
        currentPlan = planStore.getEntry(2, workStatusStore.getCurrentWorkId());
        planEditable = (currentPlan != null) ? currentPlan.isEditable() : true;
        removeBlankLines = preferences.getBoolean("removeBlankLines", true);
        incompleteCustInDayPlan =  preferences.getBoolean("incompCustInDP", true);
        checkInToCompleteDayPlan = preferences.getBoolean("checkInToCompleteDayPlan", false);
        enableCustomerLock = preferences.getBoolean("enableCustomerLock", true);
        if (customEntities == null) {
            customerCount = 0;
        } else {
            customerCount = customEntities.size();
        }

        // A stored sort order of 0 means rows are not in a set order, so the distance label stays
        // visible.
        sortOrderId = preferences.getLong("customerSortOrderForDayPlan", 0L);
        sortedByOrder = (sortOrderId == 0L) ? false : true;
        layoutTemplate = preferences.getString("customerMobileLayout");
        if (TextUtils.isEmpty(layoutTemplate) || layoutTemplate.equalsIgnoreCase("\"\"")) {
            layoutTemplate = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
        }
        visitSettingId = formSpecRepository.getFormSpecId(4);
        formVisible = preferences.getBoolean("formActivityVisibility", true);
        workVisible = preferences.getBoolean("workActivityVisibility", true);
        jobVisible = preferences.getBoolean("jobActivitiyVisibility", true);

        this.activityContext = context;
        // Finds the row of whichever item is checked in. Customer rows compare with the stored
        // customer id, and every other type compares with the stored entity id. If several rows
        // match, the last index wins; if none do, checkedPosition stays 0.
        for (int i = 0; i < items.size(); i++) {
            DayPlanItem dayPlanItem = items.get(i);
            if (dayPlanItem.getType() == 1) {
                if (AppUtils.areEqual(checkedInCustomerId, dayPlanItem.getId())){
                    this.checkedPosition = i;
                }
            } else if (AppUtils.areEqual(checkedInEntityId, dayPlanItem.getId())) {
                this.checkedPosition = i;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        int itemCount = 0;
        if (items != null) {
            itemCount = items.size();
        }
        return itemCount;
    }

    /**
     * Holders are recycled between customer and entity rows. Each path therefore sets the root
     * visibility, checkbox tags and check-in state that the other path may have left on the
     * holder.
     */
    @Override
    public void onBindViewHolder(CustomerViewHolder holder, final int position) {

        // Read on every bind, so the rows the screen rebinds on resume see a work started elsewhere.
        working = preferences.getBoolean("working", false);
        startWorkMandatory = preferences.getBoolean("startWorkMandatoryForActivities", false);
        DayPlanItem item = items.get(position);
        // Type 1 is a customer row; any other type takes the custom entity path below.
        if (item.getType() == 1) {
            // The button row's weight sum is 2, plus one for each of the lock and summary buttons
            // shown. Both shown gives 4, one gives 3, neither gives 2.
            if (enableCustomerLock && summaryViewEnabled) {
                holder.lockLayout.setVisibility(View.VISIBLE);
                holder.actionHorizontalLayout.setWeightSum(4f);
            } else if (summaryViewEnabled) {
                holder.lockLayout.setVisibility(View.GONE);
                holder.actionHorizontalLayout.setWeightSum(3f);
            } else if (enableCustomerLock) {
                holder.lockLayout.setVisibility(View.VISIBLE);
                holder.actionHorizontalLayout.setWeightSum(3f);
            } else {
                holder.lockLayout.setVisibility(View.GONE);
                holder.actionHorizontalLayout.setWeightSum(2f);
            }
            // Each bringToFront moves that view to the end of its parent's child list, which
            // changes the on-screen order of the buttons that share a parent.
            if (swapButtonMode == 1) {
                holder.lockLayout.bringToFront();
                holder.summaryLayout.bringToFront();
                holder.addButtonLayout.bringToFront();
                holder.summaryLayout.bringToFront();
            }
            holder.emptyView.setVisibility(View.GONE);
            final Long customerId = item.getId();

            // Precondition: customerDao must return a customer for this id, because the lines
            // below use it without a null check.
            final Customer customer = customerDao.getCustomer(customerId);
            // Type names are looked up only when categoryStore listed at least one entry. No type
            // id, an empty name or an empty list all show the localized uncategorized string.
            if (customerCount > 0) {
                if (customer.getCustomerTypeId() != null) {
                    String type = categoryStore.getTypeName(customer.getCustomerTypeId());
                    if (!TextUtils.isEmpty(type)) {
                        // A name whose trimmed length is over 18 is cut to 15 characters plus
                        // "...". For example, "Wholesale Distributor" (21 characters) becomes
                        // "Wholesale Distr...".
                        String typeText = (type.trim().length() > 18) ? type.substring(0, 15) + "..." : type;
                        holder.customerTypeText.setText(typeText);
                    } else {
                        holder.customerTypeText.setText(context.getString(R.string.uncategorized));
                    }
                } else {
                    holder.customerTypeText.setText(context.getString(R.string.uncategorized));
                }
            } else {
                holder.customerTypeText.setText(context.getString(R.string.uncategorized));
            }
            // Clearing this tag makes the card's onClick send the tap to customerClickListener;
            // entity rows set it to their spec id.
            holder.entityCard.setTag(R.id.custom_entity_card, null);
            holder.customerRoot.setVisibility(View.VISIBLE);
            holder.entityRoot.setVisibility(View.GONE);
            bindCustomerDetails(customer, holder);
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.dayPlanCheckBox.setVisibility(View.VISIBLE);
            // The customer_card tag routes onCheckedChanged to the customer listener, and the
            // plain tag carries the id as text. Both must be set before setChecked below, because
            // setChecked on a recycled box that held the other state runs onCheckedChanged at
            // once.
            holder.dayPlanCheckBox.setTag(R.id.customer_card, customerId + "");
            holder.dayPlanCheckBox.setTag(customerId + "");

            // A covered row starts checked and stays enabled only if incompCustInDP lets it be
            // unchecked. An uncovered row is disabled when completion must come from check-in.
            // While work is required but not started, the enabled state is left as it was.
            CustomerDayPlanState state = customerDayPlanStore.getState(dayPlanId, customerId);
            if (state != null && state.getCovered() != null && state.getCovered()) {
                holder.dayPlanCheckBox.setChecked(true);
                if (startWorkMandatory && working || !startWorkMandatory) {
                    if (incompleteCustInDayPlan) {
                        holder.dayPlanCheckBox.setEnabled(true);
                    } else {
                        holder.dayPlanCheckBox.setEnabled(false);
                    }
                }
            } else {
                holder.dayPlanCheckBox.setChecked(false);
                if (startWorkMandatory && working || !startWorkMandatory) {
                    if (checkInToCompleteDayPlan) {
                        holder.dayPlanCheckBox.setEnabled(false);
                    } else {
                        holder.dayPlanCheckBox.setEnabled(true);
                    }
                }
            }
            // bindCustomerCard wires the buttons for this customer; addMapMarker may then place
            // the customer on the shared map.
            bindCustomerCard(customer, holder, customerId, position);
            addMapMarker(customer);
        } else { // custom entity type
            // currentEntity must be set here first, because bindEntityDetails and bindEntityCard
            // read it.
            String entityId = item.getId() + "";
            currentEntity = customEntityDao.getCustomEntity(item.getId());
            // getCustomType must return a type for the entity's spec id; that type's name labels
            // the row.
            String typeName = customEntityStore.getCustomType(currentEntity.getSpecId()).getName();
            String entitySpecId = currentEntity.getSpecId() + "";
            Long customEntityLocalId = entityId != null ? Long.parseLong(entityId) : 0L;
            holder.customerRoot.setVisibility(View.GONE);
            holder.entityRoot.setVisibility(View.VISIBLE);
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.dayPlanCheckBox.setVisibility(View.VISIBLE);
            // A null customer_card tag sends this row's checkbox changes to entityCheckListener.
            // The plain tag still carries the entity's local id as text.
            holder.dayPlanCheckBox.setTag(R.id.customer_card, null);
            holder.dayPlanCheckBox.setTag(customEntityLocalId + "");
            // Cut to 18 characters in the same way as customer types. An empty name leaves the
            // label from the holder's previous bind.
            if (!TextUtils.isEmpty(typeName)) {
                String typeText = (typeName.trim().length() > 18) ? typeName.substring(0, 15) + "..." : typeName;
                holder.customerTypeText.setText(typeText);
            }
            // Entity rows have no lock, distance, summary or planned-visit parts. The empty view
            // is shown only when lock or summary is enabled, and the customer path hides it again.
            holder.lockLayout.setVisibility(View.GONE);
            holder.distanceText.setVisibility(View.GONE);
            holder.summaryLayout.setVisibility(View.GONE);
            holder.plannedVisitLayout.setVisibility(View.GONE);
            if(enableCustomerLock || summaryViewEnabled){
                holder.emptyView.setVisibility(View.VISIBLE);
            }
            holder.checkInLayout.setVisibility(View.VISIBLE);
            bindEntityDetails(customEntityDao, holder);

            // Same enable rules as for customers, applied to the entity's covered flag in this day
            // plan.
            EntityDayPlanState entityState = entityDayPlanStore.getState(dayPlanId , customEntityLocalId);
            if(entityState != null && entityState.getCovered() != null && entityState.getCovered()){
                holder.dayPlanCheckBox.setChecked(true);

                if(startWorkMandatory && working || !startWorkMandatory){
                    if(incompleteCustInDayPlan){
                        holder.dayPlanCheckBox.setEnabled(true);
                    }else{
                        holder.dayPlanCheckBox.setEnabled(false);
                    }
                }
            }else{
                holder.dayPlanCheckBox.setChecked(false);
                if(startWorkMandatory && working || !startWorkMandatory){
                    if(checkInToCompleteDayPlan){
                        holder.dayPlanCheckBox.setEnabled(false);
                    }else{
                        holder.dayPlanCheckBox.setEnabled(true);
                    }
                }
            }
            bindEntityCard(holder, customEntityLocalId, position);
        }

    }

    /**
     * Tags the add, check-in and card views with the entity's local id, and the add and card views
     * also with its spec id. The listeners created here read the ids back from the clicked view.
     * Any exception is caught and ignored, which can leave the row partly wired.
     */
    private void bindEntityCard(final CustomerViewHolder holder, Long customEntityLocalId, final int position) {
        try {
            holder.addButtonLayout.setTag(R.id.custom_entity_local_id, customEntityLocalId);
            holder.checkInLayout.setTag(R.id.custom_entity_local_id, customEntityLocalId);
            holder.entityCard.setTag(R.id.custom_entity_local_id, customEntityLocalId);
            holder.entityCard.setTag(R.id.custom_entity_card, currentEntity.getSpecId());
            holder.addButtonLayout.setTag(R.id.custom_entity_card, currentEntity.getSpecId());
            if (employeeId != null) {
                holder.addButtonLayout.setEnabled(true);
            }
            // The add button is hidden when neither form nor work activities are visible, or when
            // addForm is off.
            boolean addForm = preferences.getBoolean("addForm", true);
            if (!formVisible && !workVisible || !addForm) {
                holder.addButtonLayout.setVisibility(View.GONE);
            }
            // Checks run in order: day-plan approval (when enabled), then start-work, then
            // enforced check-in to this same entity. Only when all of them pass are the entity's
            // options opened.
            holder.addButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Long customEntityLocalId = (Long) view.getTag(R.id.custom_entity_local_id);
                    Long customEntityDataSpecId = (Long) view.getTag(R.id.custom_entity_card);
                    // enforceCustomEntityCheckIn is stored as text in the lock settings, and
                    // Boolean.parseBoolean reads it. A missing key means check-in is not enforced.
                    final HashMap<String, String> customEntityLockWithCheckinDetails = lockStore.getLockSettings(customEntityDataSpecId);
                    enforceCheckIn = customEntityLockWithCheckinDetails.containsKey("enforceCustomEntityCheckIn") ?
                            Boolean.parseBoolean(customEntityLockWithCheckinDetails.get("enforceCustomEntityCheckIn")) : false;
                    // With approval enabled, status 0 shows "not yet approved" and -1 shows
                    // "rejected"; any other value goes on to the remaining checks. A null status
                    // makes the tap do nothing.
                    if (PreferenceStore.getInstance(context).getBoolean("enableDayPlanApproval", false)) {
                        final DayPlanApprovalStatus approvalStatus = dayPlanApprovalStore.getApprovalStatus(dayPlanId);
                        if (approvalStatus != null) {
                            int status = approvalStatus.getStatus();
                            if (status == 0) {
                                Toast.makeText(context, "Day Plan not yet approved", Toast.LENGTH_SHORT).show();
                            } else if (status == -1) {
                                Toast.makeText(context, "Day Plan rejected", Toast.LENGTH_SHORT).show();
                            } else {
                                if (startWorkMandatory && !working) {
                                    Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                } else if (enforceCheckIn && !AppUtils.areEqual(customEntityLocalId, preferences.getLong("checkInCustomEntity", 0L))) {
                                    Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                                } else {
                                    openOptions(false, customEntityLocalId, customEntityDataSpecId);
                                }
                            }
                        }
                    } else {
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                        } else if (enforceCheckIn && !AppUtils.areEqual(customEntityLocalId, preferences.getLong("checkInCustomEntity", 0L))) {
                            Toast.makeText(context, "Please check-in  before doing any activity", Toast.LENGTH_SHORT).show();
                        } else {
                            openOptions(false, customEntityLocalId, customEntityDataSpecId);
                        }
                    }
                }
            });
            // The switch shows checked only on the row whose id equals the stored checked-in
            // entity, and that row's position is recorded in checkedPosition.
            if (AppUtils.areEqual(customEntityLocalId, preferences.getLong("checkInCustomEntity"))) {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
                checkedPosition = position;
            } else {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
            }
            // The row and its switch are disabled at once so a second tap cannot open another
            // dialog. Each path that ends without a dialog enables them again. A dialog's result
            // reaches onResult, whose rebind enables them once more.
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);
                    SwitchCompat checkinoutButton = view.findViewById(R.id.checkinoutButton);
                    checkinoutButton.setEnabled(false);
                    // Refreshed because another row may have checked in since this adapter was
                    // built.
                    checkedInCustomerId = preferences.getLong("checkInCustomer", 0L);
                    Long customEntityId = (Long) view.getTag(R.id.custom_entity_local_id);
                    // When AppUtils.canCheckIn refuses, the controls are simply enabled again.
                    if (AppUtils.canCheckIn(context)) {
                        // customEntityId2 is the stored checked-in entity id, and customEntity is
                        // the entity loaded for it, or null when none matches.
                        Long customEntityId2 = preferences.getLong("checkInCustomEntity");
                        CustomEntity customEntity = customEntityDao.getCustomEntity(preferences.getLong("checkInCustomEntity", 0L));
                        String typeName;
                        if (startWorkMandatory && !working) {
                            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkinoutButton.setEnabled(true);
                        } else {
                            CustomEntity clickedEntity = customEntityDao.getCustomEntity(customEntityId);
                            // An entity whose isLocked is TRUE cannot be checked into; the toast
                            // says it is locked by another employee.
                            if (clickedEntity != null && Boolean.TRUE.equals(clickedEntity.isLocked())) {
                                Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                                holder.checkInLayout.setClickable(true);
                                holder.checkInLayout.setEnabled(true);
                                checkinoutButton.setEnabled(true);
                            } else {
                                // An unchecked switch means a check-in request. If a different
                                // entity is checked in, the dialog offers to check out of it and
                                // into this one, passing 2003. Otherwise, if a checked-in customer
                                // appears in the day plan's list, the user is told to check out
                                // first. If not, a plain check-in dialog passes 2001.
                                if (!checkinoutButton.isChecked()) {
                                    if (customEntityId2 != null && customEntity != null && !AppUtils.areEqual(customEntityId2, customEntityId)) {
                                        typeName = customEntityDao.getCustomEntityName(customEntity.getLocalId());
                                        String checkInMessage = context.getString(R.string.check_out_of) + " " + typeName + " "
                                                + context.getString(R.string.check_in_to) + " " + customEntityDao.getCustomEntityName(customEntityId);
                                        AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customEntityId, null, 2003);
                                    } else {
                                        checkedInCustomers = dayPlan.getCheckedInCustomers();
                                        // A checkedInCustomerId of 0 means no customer is checked
                                        // in. containsId then confirms that the id is in the day
                                        // plan's checked-in customer list.
                                        if (checkedInCustomerId != 0L && containsId(checkedInCustomers, checkedInCustomerId)) {
                                            AppUtils.showAlert(context, "Please Check-out from '" + customerDao.getCustomerName(checkedInCustomerId) + "' then try to check-in");
                                            holder.checkInLayout.setClickable(true);
                                            holder.checkInLayout.setEnabled(true);
                                            checkinoutButton.setEnabled(true);
                                        } else {
                                            typeName = customEntityDao.getCustomEntityName(customEntityId);
                                            String checkInMessage = context.getString(R.string.check_in_dialog) + " " + typeName;
                                            AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customEntityId, null, 2001);
                                        }
                                    }
                                } else {
                                    // A checked switch means this entity is checked in, so the
                                    // dialog offers check-out and passes 2002.
                                    String customerName = customEntityDao.getCustomEntityName(customEntityId);
                                    String checkOutMessage = context.getString(R.string.check_out_dialog) + " " + customerName;
                                    AppUtils.showCheckinDialog((Activity) context, resultListener, checkOutMessage, customEntityId, null, 2002);
                                }
                            }
                        }
                    } else {
                        holder.checkInLayout.setClickable(true);
                        holder.checkInLayout.setEnabled(true);
                        checkinoutButton.setEnabled(true);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Stores the customer id as the plain tag of each action view, and the click listeners read it
     * back from the clicked view. Any exception during wiring is caught and ignored.
     */
    private void bindCustomerCard(final Customer customer, final CustomerViewHolder holder, Long customerId, final int position) {
        try {
            holder.lockLayout.setTag(customerId);
            holder.summaryLayout.setTag(customerId);
            holder.addButtonLayout.setTag(customerId);
            holder.checkInLayout.setTag(customerId);
            holder.entityCard.setTag(customerId);
            holder.lockLayout.setEnabled(true);
            // locked_by starts false and becomes true when the customer is locked by anyone.
            holder.addButtonLayout.setTag(R.id.locked_by, false);
            Boolean locked = customer.getLocked();
            // With no employee id, the lock button is disabled, and its icon and action tag keep
            // what the previous bind left.
            if (employeeId != null) {
                if (locked != null && locked) {
                    holder.addButtonLayout.setTag(R.id.locked_by, true);
                    Long lockedBy = customer.getLockedBy();
                    // The lock_action tag holds the localized label of what a tap should do. The
                    // click handler compares it against the same strings to choose unlock, a
                    // notice, or lock.
                    if (AppUtils.areEqual(employeeId, lockedBy)) {
                        holder.lockedStateIcon.setImageResource(R.drawable.lock);
                        holder.lockedStateIcon.setEnabled(true);
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                    } else { // locked by other employee
                        holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.locked_by_other_emp));
                        holder.lockedStateIcon.setImageResource(R.drawable.lock);
                        holder.lockedStateIcon.setEnabled(false);
                        holder.lockLayout.setEnabled(true);
                        holder.addButtonLayout.setEnabled(true);
                        holder.addButtonLayout.setTag(R.id.locked_by, true);
                    }
                } else {
                    holder.lockedStateIcon.setImageResource(R.drawable.unlock);
                    holder.lockedStateIcon.setEnabled(true);
                    holder.lockLayout.setTag(R.id.lock_action, context.getString(R.string.lock));
                }
            } else {
                holder.lockLayout.setEnabled(false);
            }

            // The summary button's visibility follows summaryViewEnabled, which the first holder's
            // constructor read from preferences.
            if (summaryViewEnabled) {
                holder.summaryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.summaryLayout.setVisibility(View.GONE);
            }
            holder.summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long customerLocalId = (Long) view.getTag();
                    // Starting work is required for the summary only while the plan is still
                    // editable.
                    if (startWorkMandatory && !working && planEditable) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, CustomerSummaryActivity.class);
                        intent.setAction("add_day_planer");
                        intent.putExtra("_id", customerLocalId);
                        context.startActivity(intent);
                    }
                }
            });

            // Taps reach this handler only when employeeId was non-null at bind, since otherwise
            // the view is disabled and lock_action may be unset.
            holder.lockLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long customerId = (Long) view.getTag();

                    String customerName = customerDao.getCustomerName(customerId);

                    ImageView lockedStateBtn = view.findViewById(R.id.lockedStateBtn);

                    String lockAction = (String) view.getTag(R.id.lock_action);

                    if (startWorkMandatory && !working) {
                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                    } else {
                        if (lockAction.equalsIgnoreCase(context.getString(R.string.un_lock))) { // lock to unlock
                            showLockConfirmation(customerId, "Do you want to really unlock " + customerName + "?", "Unlock", lockAction, lockedStateBtn, view);

                        } else if (lockAction.equalsIgnoreCase(context.getString(R.string.locked_by_other_emp))) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();

                        } else if (lockAction.equalsIgnoreCase(context.getString(R.string.lock))) { // unlock to lock
                            // Locking also needs customerDao.canLockMore(); when that fails, a
                            // toast reports the maximum number of locked customers instead of
                            // showing the dialog.
                            if (customerDao.canLockMore()) {
                                showLockConfirmation(customerId, "Do you want to really lock " + customerName + "?", "Lock", lockAction, lockedStateBtn, view);
                            } else {
                                Toast.makeText(context,R.string.max_lock_in_customers_reached ,Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            // The add button shows when any activity kind is visible and at least one of addJob or
            // addForm is on.
            boolean addJob = preferences.getBoolean("addJob", true);
            boolean addForm = preferences.getBoolean("addForm", true);
            if(formVisible || jobVisible || workVisible){
                if( addJob || addForm){
                    holder.addButtonLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.addButtonLayout.setVisibility(View.GONE);
                }
            }else{
                holder.addButtonLayout.setVisibility(View.GONE);
            }

            holder.addButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long customerLocalId = (Long) view.getTag();
                    // Lock state comes from customerDao at tap time, not from the locked_by tag
                    // set during bind.
                    boolean lockedByOther = customerDao.isLockedByOther(customerLocalId);

                    // Same approval gating as for entities: 0 means not approved, -1 means
                    // rejected, null does nothing. After approval, a lock by another employee is
                    // checked, then start-work.
                    if(PreferenceStore.getInstance(context).getBoolean("enableDayPlanApproval", false)){
                        final DayPlanApprovalStatus approvalStatus = dayPlanApprovalStore.getApprovalStatus(dayPlanId);
                        if (approvalStatus != null) {
                            int status = approvalStatus.getStatus();
                            if (status == 0) {
                                Toast.makeText(context, "Day Plan not yet approved", Toast.LENGTH_SHORT).show();
                            } else if (status == -1) {
                                Toast.makeText(context, "Day Plan rejected", Toast.LENGTH_SHORT).show();
                            } else {
                                if (lockedByOther) {
                                Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (startWorkMandatory && !working) {
                                        Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Passes 0 as the spec id because the customer branch of
                                        // openOptions does not read it.
                                        openOptions(true, customerLocalId, 0);
                                    }
                                }
                            }
                        }
                    }else {
                        if (lockedByOther) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                        } else {
                            if (startWorkMandatory && !working) {
                                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                            } else {
                                openOptions(true, customerLocalId, 0);
                            }
                        }
                    }
                }
            });

            // The switch is checked, and its label reads check-out, only on the row of the stored
            // checked-in customer, whose position also goes to checkedPosition.
            if (AppUtils.areEqual(customerId, preferences.getLong("checkInCustomer"))) {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(true);
                checkedPosition = position;
                holder.checkInCustEntityText.setText(R.string.check_out);
            } else {
                holder.checkInLayout.setClickable(true);
                holder.checkInLayout.setEnabled(true);
                holder.checkInSwitch.setEnabled(true);
                holder.checkInSwitch.setChecked(false);
                holder.checkInCustEntityText.setText(R.string.check_in);
            }

            // Disables the row at once, like the entity handler. Every exit that shows no dialog
            // re-enables it, and onResult's rebind re-enables it after a dialog.
            holder.checkInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkInLayout.setClickable(false);
                    holder.checkInLayout.setEnabled(false);
                    SwitchCompat checkinoutButton = view.findViewById(R.id.checkinoutButton);
                    checkinoutButton.setEnabled(false);
                    Long customerId = (Long) view.getTag();
                    // Refreshed here because an entity may have been checked in after this adapter
                    // was built.
                    checkedInEntityId = preferences.getLong("checkInCustomEntity", 0L);
                    // With approval enabled, only a non-null status other than 0 or -1 reaches the
                    // check-in logic. Every other outcome re-enables the controls.
                    if (PreferenceStore.getInstance(context).getBoolean("enableDayPlanApproval", false)) {
                        final DayPlanApprovalStatus approvalStatus = dayPlanApprovalStore.getApprovalStatus(dayPlanId);
                        if (approvalStatus != null) {
                            int status = approvalStatus.getStatus();
                            if (status == 0) {
                                Toast.makeText(context, "Day Plan not yet approved", Toast.LENGTH_SHORT).show();
                                holder.checkInLayout.setClickable(true);
                                holder.checkInLayout.setEnabled(true);
                                checkinoutButton.setEnabled(true);
                            } else if (status == -1) {
                                Toast.makeText(context, "Day Plan rejected", Toast.LENGTH_SHORT).show();
                                holder.checkInLayout.setClickable(true);
                                holder.checkInLayout.setEnabled(true);
                                checkinoutButton.setEnabled(true);
                            }else {
                                if (AppUtils.canCheckIn(context)) {
                                    // customerId2 is the stored checked-in customer id, and
                                    // customer is the record loaded for it, or null when none
                                    // matches.
                                    Long customerId2 = preferences.getLong("checkInCustomer");
                                    Customer customer = customerDao.getCustomer(preferences.getLong("checkInCustomer", 0L));
                                    String customerName;
                                    if (customerDao.isLockedByOther(customerId)) {
                                        Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                                        holder.checkInLayout.setClickable(true);
                                        holder.checkInLayout.setEnabled(true);
                                        checkinoutButton.setEnabled(true);
                                    } else {
                                        // validateCheckIn decides from the current and requested
                                        // ids whether the check-in may proceed. On false, the row
                                        // is enabled again and the handler returns.
                                        if (!AppUtils.validateCheckIn(customerId2, context, null, customerId)) {
                                            holder.checkInLayout.setClickable(true);
                                            holder.checkInLayout.setEnabled(true);
                                            checkinoutButton.setEnabled(true);
                                            return;
                                        } else {
                                            if (startWorkMandatory && !working) {
                                                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                                holder.checkInLayout.setClickable(true);
                                                holder.checkInLayout.setEnabled(true);
                                                checkinoutButton.setEnabled(true);
                                            } else {
                                                // An unchecked switch asks to check in. A different
                                                // checked-in customer gives a switch-over dialog
                                                // passing 2200. A checked-in entity listed in the
                                                // day plan gives an alert asking to check out first.
                                                // Otherwise a plain check-in dialog passes 1202.
                                                if (!checkinoutButton.isChecked()) {
                                                    if (customerId2 != null && customer != null && !AppUtils.areEqual(customerId2, customerId)) {
                                                        customerName = customer.getName();
                                                        String checkInMessage = context.getString(R.string.check_out_of) + " " + customerName + " "
                                                                + context.getString(R.string.check_in_to) + " " + customerDao.getCustomer(customerId).getName();
                                                        AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customerId, null, 2200);
                                                    } else { // other entity
                                                        checkedInEntities = dayPlan.getCheckedInEntities();
                                                        // checkedInEntityId of 0 means none; containsId
                                                        // tests the day plan's comma-separated entity list.
                                                        if (checkedInEntityId != 0L && containsId(checkedInEntities, checkedInEntityId)) {
                                                            AppUtils.showAlert(context, "Please Check-out from '" + customEntityDao.getCustomEntityName(checkedInEntityId)
                                                                    + "' then try to check-in");
                                                            holder.checkInLayout.setClickable(true);
                                                            holder.checkInLayout.setEnabled(true);
                                                            checkinoutButton.setEnabled(true);
                                                        } else {
                                                            customerName = customerDao.getCustomer(customerId).getName();
                                                            String checkInMessage = context.getString(R.string.check_in_dialog) + " " + customerName;
                                                            AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customerId, null, 1202);
                                                        }
                                                    }
                                                } else {
                                                    // A checked switch means this customer is checked
                                                    // in, so the dialog offers check-out and passes
                                                    // 4200.
                                                    customerName = customerDao.getCustomer(customerId).getName();
                                                    String checkOutMessage = context.getString(R.string.check_out_dialog) + " " + customerName;
                                                    AppUtils.showCheckinDialog((Activity) context, resultListener, checkOutMessage, customerId, null, 4200);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    holder.checkInLayout.setClickable(true);
                                    holder.checkInLayout.setEnabled(true);
                                    checkinoutButton.setEnabled(true);
                                }
                            }
                        } else {
                            // A null approval status leaves nothing to act on, so the controls are
                            // just enabled again.
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkinoutButton.setEnabled(true);
                        }
                    } else {
                    // Without day-plan approval the same steps run as in the approved branch:
                    // canCheckIn, lock by another, validateCheckIn, start-work, then the dialog
                    // choice.
                    if (AppUtils.canCheckIn(context)) {
                        Long customerId2 = preferences.getLong("checkInCustomer");
                        Customer customer = customerDao.getCustomer(preferences.getLong("checkInCustomer", 0L));
                        String customerName;
                        if (customerDao.isLockedByOther(customerId)) {
                            Toast.makeText(context, R.string.locked_by_other_emp, Toast.LENGTH_SHORT).show();
                            holder.checkInLayout.setClickable(true);
                            holder.checkInLayout.setEnabled(true);
                            checkinoutButton.setEnabled(true);
                        } else {
                            if (!AppUtils.validateCheckIn(customerId2, context, null, customerId)) {
                                holder.checkInLayout.setClickable(true);
                                holder.checkInLayout.setEnabled(true);
                                checkinoutButton.setEnabled(true);
                                return;
                            } else {
                                if (startWorkMandatory && !working) {
                                    Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
                                    holder.checkInLayout.setClickable(true);
                                    holder.checkInLayout.setEnabled(true);
                                    checkinoutButton.setEnabled(true);
                                } else {
                                    if (!checkinoutButton.isChecked()) {
                                        if (customerId2 != null && customer != null && !AppUtils.areEqual(customerId2, customerId)) {
                                            customerName = customer.getName();
                                            String checkInMessage = context.getString(R.string.check_out_of) + " " + customerName + " "
                                                    + context.getString(R.string.check_in_to) + " " + customerDao.getCustomer(customerId).getName();
                                            AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customerId, null, 2200);
                                        } else { // other entity
                                            checkedInEntities = dayPlan.getCheckedInEntities();
                                            if (checkedInEntityId != 0L && containsId(checkedInEntities, checkedInEntityId)) {
                                                AppUtils.showAlert(context, "Please Check-out from '" + customEntityDao.getCustomEntityName(checkedInEntityId)
                                                        + "' then try to check-in");
                                                holder.checkInLayout.setClickable(true);
                                                holder.checkInLayout.setEnabled(true);
                                                checkinoutButton.setEnabled(true);
                                            } else {
                                                customerName = customerDao.getCustomer(customerId).getName();
                                                String checkInMessage = context.getString(R.string.check_in_dialog) + " " + customerName;
                                                AppUtils.showCheckinDialog((Activity) context, resultListener, checkInMessage, customerId, null, 1202);
                                            }
                                        }
                                    } else {
                                        customerName = customerDao.getCustomer(customerId).getName();
                                        String checkOutMessage = context.getString(R.string.check_out_dialog) + " " + customerName;
                                        AppUtils.showCheckinDialog((Activity) context, resultListener, checkOutMessage, customerId, null, 4200);
                                    }
                                }
                            }
                        }
                    } else {
                        holder.checkInLayout.setClickable(true);
                        holder.checkInLayout.setEnabled(true);
                        checkinoutButton.setEnabled(true);
                    }
                }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Holds one card's views and routes checkbox changes and card taps to the adapter's listeners
     * by reading the view tags that onBindViewHolder sets.
     */
    class CustomerViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        public TextView entityTitle, formIdentifiers;
        public TextView entityLocation;
        public TextView checkInCustEntityText;
        public CheckBox dayPlanCheckBox;
        public TextView customerTypeText;
        public ImageView lockedStateIcon;
        private LinearLayout customerRoot;
        private LinearLayout entityRoot;
        private LinearLayout actionLayout;
        private final LinearLayout entityCard;
        private LinearLayout addButtonLayout, lockLayout, summaryLayout, actionHorizontalLayout;
        private View emptyView;
        private LinearLayout checkInLayout, plannedVisitLayout;
        private SwitchCompat checkInSwitch;
        private final TextView distanceText;
        private TextView plannedFromTime, plannedToTime;

        /**
         * Also assigns the adapter-wide summaryViewEnabled and swapButtonMode from preferences, so
         * the first holder created sets them for every later bind. It builds the customer text
         * grid into customerRoot once per holder, and bindCustomerDetails finds it again by id.
         */
        public CustomerViewHolder(View itemView) {
            super(itemView);
            customerRoot = itemView.findViewById(R.id.custRootLayout);
            entityRoot = itemView.findViewById(R.id.entityRootLayout);
            RelativeLayout sidebarLayout = itemView.findViewById(R.id.sidebar);
            actionLayout = itemView.findViewById(R.id.actionLayout);
            entityCard = itemView.findViewById(R.id.customer_entity_card);
            addButtonLayout = itemView.findViewById(R.id.addLayout);
            lockLayout = itemView.findViewById(R.id.lockLayout);
            summaryLayout = itemView.findViewById(R.id.summaryLayout);
            actionHorizontalLayout = itemView.findViewById(R.id.actionHorizontalLayout);
            emptyView = itemView.findViewById(R.id.emptyView);
            plannedVisitLayout = itemView.findViewById(R.id.plannedVisitTimeLayout);
            plannedFromTime = itemView.findViewById(R.id.plannedFromTime);
            plannedToTime = itemView.findViewById(R.id.plannedToTime);
            summaryViewEnabled = preferences.getBoolean("customerSummaryViewEnabled", false);
            swapButtonMode = preferences.getInt("swapCheckInAndAddActivityButtonInCustomers", 0);
            // Same weight rule as in onBindViewHolder: 2, plus one each for lock and summary.
            if (enableCustomerLock && summaryViewEnabled) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(4f);
            } else if (summaryViewEnabled) {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(3f);
            } else if (enableCustomerLock) {
                lockLayout.setVisibility(View.VISIBLE);
                actionHorizontalLayout.setWeightSum(3f);
            } else {
                lockLayout.setVisibility(View.GONE);
                actionHorizontalLayout.setWeightSum(2f);
            }
            checkInLayout = itemView.findViewById(R.id.checkInLayout);
            checkInSwitch = itemView.findViewById(R.id.checkinoutButton);
            if (swapButtonMode == 1) {
                lockLayout.bringToFront();
                summaryLayout.bringToFront();
                addButtonLayout.bringToFront();
                summaryLayout.bringToFront();
            }
            distanceText = itemView.findViewById(R.id.distanceTextView);
            // Must run after layoutTemplate is set, and before any bind, which looks up
            // rows_layout_id inside customerRoot.
            buildRowLayout(customerRoot);
            entityTitle = entityRoot.findViewById(R.id.entityTitle);
            formIdentifiers = entityRoot.findViewById(R.id.formIdentifiers);
            entityLocation = entityRoot.findViewById(R.id.entityLocation);
            TextView lockCustomerText = itemView.findViewById(R.id.lockCustomerTextView);
            checkInCustEntityText = itemView.findViewById(R.id.checkInCustEntityTextView);
            dayPlanCheckBox = itemView.findViewById(R.id.dayPlanComplete);
            customerTypeText = itemView.findViewById(R.id.customerTypeTextView);
            ImageButton viewCustomerButton = itemView.findViewById(R.id.viewCustomerButton);
            lockedStateIcon = itemView.findViewById(R.id.lockedStateBtn);
            // Only an initial state; onBindViewHolder sets the enabled flag again for each row.
            if (startWorkMandatory && !working) {
                dayPlanCheckBox.setEnabled(false);
            } else {
                dayPlanCheckBox.setEnabled(true);
            }
            dayPlanCheckBox.setOnCheckedChangeListener(this);
            entityCard.setOnClickListener(this);
        }

        /**
         * A non-null customer_card tag means a customer row. Ticking is refused (box disabled,
         * listener not told) when completion must come from check-in. Unticking is refused when
         * covered rows may not be unticked. Otherwise the listener is told, and the box is
         * disabled unless both flags are true. For example, checkInToCompleteDayPlan false and
         * incompCustInDP true: a tick disables the box and calls onCheckChanged.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView.getTag(R.id.customer_card) != null) {
                if (customerCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                    } else if (!isChecked && !incompleteCustInDayPlan) {
                        buttonView.setEnabled(false);
                    } else {
                        if (checkInToCompleteDayPlan && incompleteCustInDayPlan){

                        }else{
                            buttonView.setEnabled(false);
                        }
                        customerCheckListener.onCheckChanged(buttonView, isChecked);
                    }
                }
            } else {
                // Same rules for entity rows, reported to entityCheckListener when it is set.
                if (entityCheckListener != null) {
                    if (isChecked && checkInToCompleteDayPlan) {
                        buttonView.setEnabled(false);
                    } else if (!isChecked && !incompleteCustInDayPlan) {
                        buttonView.setEnabled(false);
                    } else {
                        if (checkInToCompleteDayPlan && incompleteCustInDayPlan){

                        }else{
                            buttonView.setEnabled(false);
                        }
                        entityCheckListener.onCheckChanged(buttonView, isChecked);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The custom_entity_card tag is the entity's spec id on entity rows and null on
            // customer rows. getAdapterPosition returns RecyclerView.NO_POSITION for a row no
            // longer in the adapter, and that value is passed on unchanged.
            if (view.getTag(R.id.custom_entity_card) != null) {
                if (entityClickListener != null) {
                    entityClickListener.onItemClick(view, getAdapterPosition());
                }
            } else {
                if (customerClickListener != null) {
                    customerClickListener.onItemClick(view, getAdapterPosition());
                }
            }
        }
    }

    /**
     * Builds one vertical layout with a horizontal row per template line and an equal-weight
     * TextView per '|' cell. Each TextView keeps its raw cell text as its tag and its extractTags
     * list under item_selectors_id, so binding substitutes values without parsing again. Any
     * exception is caught and leaves the grid partly built.
     */
    private void buildRowLayout(LinearLayout cardLinearLayout) {
        try {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(params);
            rowLayout.setId(R.id.rows_layout_id);

            // String.replace is literal, so this turns the four characters backslash, r,
            // backslash, n into a real newline that BufferedReader can split on.
            String regex = "\\r\\n";
            String str = layoutTemplate.replace(regex, "\n");
            BufferedReader reader = new BufferedReader(new StringReader(str));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String line = "";
            List<String> rows = new ArrayList();
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed. The default template yields three rows; the first and last
                // keep a quote mark, which is stripped per cell below.
                rows.add(line.trim());
            }
            // Written to the shared rowCount that bindCustomerDetails loops over.
            rowCount = rows.size();
            for (int row = 0; row < rowCount; row++) {
                line = rows.get(row);
                LinearLayout linearLayout = new LinearLayout(context);
                // row and cell views get ids offset from fixed base ids so they can be found again when binding
                linearLayout.setId(2131297882 + row + 180);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams = applyMargins(linearLayoutParams);
                linearLayout.setLayoutParams(linearLayoutParams);

                // A row with no '|' is one full-width cell. "<1>|<3>" gives two cells with a
                // weight sum of 2 and a weight of 1 each. The column count is saved as the row's
                // tag for bindCustomerDetails.
                String columnArray[] = line.split("\\|");
                int columns = columnArray.length;
                linearLayout.setWeightSum((float) (columnArray.length));
                linearLayout.setTag(columnArray.length);
                for (int col = 0; col < columns; col++) {
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    itemParams.setMargins(10, 0, 12, 0);
                    String cellValue = columnArray[col];
                    // Removes every double quote, so the default's leading and trailing quotes do
                    // not show.
                    if (!TextUtils.isEmpty(cellValue)) {
                        cellValue = cellValue.replace("\"", "").trim();
                    }

                    TextView textView = new TextView(context);
                    // Cell ids add row and column to one base, so they repeat across rows (row 0
                    // column 1 equals row 1 column 0). bindCustomerDetails searches only inside
                    // each row layout, where every id is distinct.
                    textView.setId(2131297304 + row + col);
                    textView.setTag(cellValue);
                    ArrayList<String> tagNumbers = extractTags(cellValue);
                    textView.setTag(R.id.item_selectors_id, tagNumbers);
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    linearLayout.addView(textView, itemParams);
                }
                rowLayout.addView(linearLayout);
            }

            cardLinearLayout.addView(rowLayout);
        } catch (Exception e) {

        }
    }

    /**
     * Reads the text between the first '<' and the first '>' of the tag. A tag containing F
     * anywhere is looked up as a field of the customer's form data by that inner text, so "<F7>"
     * asks for "F7". Any other tag goes to resolveField, so "<3>" gives the phone. A null field
     * value, or an empty tag, gives "".
     */
    public String resolveTagValue(String tag, Long customerId, Long customerFormDataSpecId) {
        String value = "";
        if (!TextUtils.isEmpty(tag)) {
            int openingTagIndex = tag.indexOf("<", 0);
            int closingTagIndex = tag.indexOf(">", 0);
            String numbers = tag.substring(openingTagIndex + 1, closingTagIndex);
            if (tag.contains("F")) {

                FieldValue2 fieldValue = customerFormStore.getFieldValue(customerFormDataSpecId, numbers);
                if (fieldValue != null) {
                    value = (fieldValue.getValue() != null) ? fieldValue.getValue() : "";
                }
            } else {
                value = resolveField(numbers, customerId);
            }
        }
        return value;
    }

    /**
     * Maps a tag number to one customer field, turning null fields into "". A missing customer or
     * an unknown number also gives "".
     */
    private String resolveField(String tagName, Long customerId) {
        String customerInfo = "";
        if (!TextUtils.isEmpty(tagName)) {
            Customer customer = customerDao.getCustomer(customerId);
            if (customer != null) {
                switch (tagName) {
                    case "1":
                        customerInfo = (customer.getName() != null) ? customer.getName() : "";
                        break;
                    case "2":
                        customerInfo = (customer.getCustomerNumber() != null) ? customer.getCustomerNumber() : "";
                        break;
                    case "3":
                        customerInfo = (customer.getPhone() != null) ? customer.getPhone() : "";
                        break;
                    // Gives "latitude, longitude" and is non-empty only when the longitude is set.
                    case "4":
                        customerInfo = (customer.getLongitude() != null) ? customer.getLatitude() + ", " + customer.getLongitude() : "";
                        break;
                    case "5":
                        customerInfo = (customer.getStreet() != null) ? customer.getStreet() : "";
                        break;
                    case "6":
                        customerInfo = (customer.getArea() != null) ? customer.getArea() : "";
                        break;
                    case "7":
                        customerInfo = (customer.getCity() != null) ? customer.getCity() : "";
                        break;
                    case "8":
                        customerInfo = (customer.getLandmark() != null) ? customer.getLandmark() : "";
                        break;
                    case "9":
                        customerInfo = (customer.getState() != null) ? customer.getState() : "";
                        break;
                    case "10":
                        customerInfo = (customer.getCountry() != null) ? customer.getCountry() : "";
                        break;
                    case "11":
                        customerInfo = (customer.getPinCode() != null) ? customer.getPinCode() : "";
                        break;
                    // Numbers 12 to 16 read the Pc getters and 17 to 21 read the Sc getters.
                    case "12":
                        customerInfo = (customer.getPcFirstName() != null) ? customer.getPcFirstName() : "";
                        break;
                    case "13":
                        customerInfo = (customer.getPcLastName() != null) ? customer.getPcLastName() : "";
                        break;
                    case "14":
                        customerInfo = (customer.getPcTitle() != null) ? customer.getPcTitle() : "";
                        break;
                    case "15":
                        customerInfo = (customer.getPcEmail() != null) ? customer.getPcEmail() : "";
                        break;
                    case "16":
                        customerInfo = (customer.getPcPhone() != null) ? customer.getPcPhone() : "";
                        break;
                    case "17":
                        customerInfo = (customer.getScFirstName() != null) ? customer.getScFirstName() : "";
                        break;
                    case "18":
                        customerInfo = (customer.getScLastName() != null) ? customer.getScLastName() : "";
                        break;
                    case "19":
                        customerInfo = (customer.getScTitle() != null) ? customer.getScTitle() : "";
                        break;
                    case "20":
                        customerInfo = (customer.getScEmail() != null) ? customer.getScEmail() : "";
                        break;
                    case "21":
                        customerInfo = (customer.getScPhone() != null) ? customer.getScPhone() : "";
                        break;
                    case "22":
                        customerInfo = (customer.getDistrict() != null) ? customer.getDistrict() : "";
                        break;
                    // A null or 0 type id gives the fixed English text "Uncategorized", not the
                    // localized string used for the type label.
                    case "23": //Customer Type
                        Integer categoryId = customer.getCustomerTypeId();
                        customerInfo = (categoryId != null && categoryId != 0) ? categoryStore.getTypeName(categoryId) : "Uncategorized";
                        break;
                    // Territory name from territoryRepository, or "" when the customer has no
                    // territory id.
                    case "24": //Customer Territory
                        customerInfo = (customer.getTerritoryId() != null) ? territoryRepository.getTerritoryName(customer.getTerritoryId()) : "";
                        break;
                    default:
                        customerInfo = "";
                        break;
                }
            }
        }
        return customerInfo;
    }

    /**
     * Sets all four margins from dimension resources on the passed object and returns that same
     * object.
     */
    private LinearLayout.LayoutParams applyMargins(LinearLayout.LayoutParams lparams) {
        lparams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_left);
        lparams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right);
        lparams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_top);
        lparams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return lparams;
    }

    /**
     * Collects every "<...>" span in order, and returns null when the text has no '<'. start and
     * end each search on from their own previous match. For "<5> <6>": first start 0 and end 2
     * give "<5>", then start 4 and end 6 give "<6>", then start becomes -1 and the loop ends.
     */
    private ArrayList<String> extractTags(String layoutTemplate) {
        if (layoutTemplate.contains("<")) {
            ArrayList<String> list = new ArrayList<>();
            boolean isStart = true;
            int start = 0, end = 0;
            while (true) {
                start = layoutTemplate.indexOf("<", start + (isStart ? 0 : 1));
                end = layoutTemplate.indexOf(">", end + (isStart ? 0 : 1));
                if (start > -1 && end > -1) {
                    list.add(layoutTemplate.substring(start, end + 1));
                }
                isStart = false;
                if (start <= -1) {
                    break;
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Joins the non-empty address parts with ", ", and puts the latitude on a new line before the
     * longitude. For example, street "Main St", city "Springfield", latitude 18.5 and longitude
     * 73.8 give "Main St, Springfield, " then a newline, then "18.5, 73.8".
     */
    private String buildAddress(Customer customer) {
        List<String> addressComponents = new ArrayList<>();
        if (!TextUtils.isEmpty(customer.getStreet())) {
            addressComponents.add(customer.getStreet());
        }
        if (!TextUtils.isEmpty(customer.getArea())) {
            addressComponents.add(customer.getArea());
        }
        if (!TextUtils.isEmpty(customer.getCity())) {
            addressComponents.add(customer.getCity());
        }
        if (!TextUtils.isEmpty(customer.getDistrict())) {
            addressComponents.add(customer.getDistrict());
        }
        if (!TextUtils.isEmpty(customer.getState())) {
            addressComponents.add(customer.getState());
        }
        if (!TextUtils.isEmpty(customer.getCountry())) {
            addressComponents.add(customer.getCountry());
        }
        if (!TextUtils.isEmpty(customer.getPinCode())) {
            addressComponents.add(customer.getPinCode());
        }
        if (!TextUtils.isEmpty(customer.getLandmark())) {
            addressComponents.add(customer.getLandmark());
        }
        if (customer.getLatitude() != null) {
            addressComponents.add("\n" + customer.getLatitude());
        }
        if (customer.getLongitude() != null) {
            addressComponents.add("" + customer.getLongitude());
        }
        return TextUtils.join(", ", addressComponents);
    }

    /**
     * For each template row, replaces every tag in each cell with its value and hides the row when
     * it ends up blank. It then sets the distance label and the planned-visit times. It reads
     * rowCount and the ids that buildRowLayout assigned.
     */
    private void bindCustomerDetails(final Customer customer, final CustomerViewHolder holder) {
        LinearLayout rowLayout = holder.customerRoot.findViewById(R.id.rows_layout_id);
        Long formDataSpecId = customer.getFormDataSpecId();
        Long customerId = customer.getLocalId();
        Long dayPlanIdentifier = dayPlan.getId();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout linearLayout = rowLayout.findViewById(2131297882 + i + 180);
            // The column count buildRowLayout stored as the row's tag.
            int columns = (int) linearLayout.getTag();
            boolean hideRow = true;
            for (int j = 0; j < columns; j++) {
                TextView view = linearLayout.findViewById(2131297304 + i + j);
                boolean isLocationField = false;

                String cellValue = (String) view.getTag();
                ArrayList<String> numbers = (ArrayList<String>) view.getTag(R.id.item_selectors_id);
                // A cell without tags has a null list and keeps its literal text. With street
                // "Main St" and an empty city, "<5> <7>" becomes "Main St ".
                if (numbers != null && numbers.size() > 0) {
                    for (String tag : numbers) {
                        String replacementText = resolveTagValue(tag, customerId, formDataSpecId);
                        if (replacementText == null) {
                            replacementText = "";
                        }
                        if (isLocationTag(tag)) {
                            isLocationField = true;
                        }
                        cellValue = cellValue.replace(tag, replacementText);
                    }
                }
                // Only a zero-length cell counts as blank, so spaces left between emptied tags
                // keep the row shown. A row hides only when all its cells are blank and
                // removeBlankLines is on.
                if (!TextUtils.isEmpty(cellValue) || !removeBlankLines) {
                    hideRow = false;
                }
                if (view != null) {
                    view.setText(cellValue);
                    // A cell containing any address or coordinate tag becomes a location view,
                    // built with the full address from buildAddress and the customer's
                    // coordinates.
                    if (isLocationField) {
                        String address = buildAddress(customer);
                        String latString = "";
                        String lngString = "";

                        if (customer.getLatitude() != null) {
                            latString = "" + customer.getLatitude();
                        }
                        if (customer.getLongitude() != null) {
                            lngString = "" + customer.getLongitude();
                        }
                        Double latitude = !TextUtils.isEmpty(latString) ? Double.valueOf(Double.parseDouble(latString)) : null;
                        Double longitude = !TextUtils.isEmpty(lngString) ? Double.valueOf(Double.parseDouble(lngString)) : null;
                        // The location view is bound only when starting work is not required, when
                        // work is under way, or when the plan is not editable.
                        if (startWorkMandatory && working || !startWorkMandatory || !planEditable) {
                            AppUtils.bindLocationView(context, view, address, customer.getPcFirstName(), latitude, longitude, !TextUtils.isEmpty(address));
                        }
                    }
                }
            }

            if (hideRow) {
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.GONE);
                }
            } else {
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // The distance is stored in metres and shown in kilometres with one decimal, so 2345 shows
        // "2.3 km". A null distance leaves the previous text but still shows the label.
        if (sortedByOrder) {
            holder.distanceText.setVisibility(View.GONE);
        } else {
            if (customer.getDistance() != null) {
                float distanceInM = customer.getDistance();
                holder.distanceText.setText(String.format("%.1f km", distanceInM / 1000));
            }
            holder.distanceText.setVisibility(View.VISIBLE);
        }
        // The planned-visit row is shown only when the
        // enablePlannedVisitTimeForCustomersInDayPlanKey preference is on. The times below are
        // filled either way.
        if (preferences.getBoolean("enablePlannedVisitTimeForCustomersInDayPlanKey", false)) {
            holder.plannedVisitLayout.setVisibility(View.VISIBLE);
        } else {
            holder.plannedVisitLayout.setVisibility(View.GONE);
        }
        // With no stored slot, the time labels are left as they were.
        DayPlanCustomerTimeSlot plannedVisitTime = plannedVisitStore.getTimeSlot(customerId, dayPlanIdentifier);
        if (plannedVisitTime != null) {
            String fromTime = plannedVisitTime.getFromTime();
            String toTime = plannedVisitTime.getToTime();
            if (fromTime == null && toTime == null) {
                holder.plannedFromTime.setText("From ");
                holder.plannedToTime.setText("To ");
            } else {
                holder.plannedFromTime.setText("From " + fromTime);
                holder.plannedToTime.setText("To " + toTime);
            }
        }
    }

    /**
     * Tags 4 to 11 and 22 are the coordinate and address fields in resolveField, and they mark a
     * cell as a location field.
     */
    private boolean isLocationTag(String tag) {
        boolean isLocationTag = false;
        if (!TextUtils.isEmpty(tag)) {
            String numbers = tag.substring(tag.indexOf("<", 0) + 1, tag.indexOf(">", 0));
            switch (numbers) {
                case "4":
                case "5":
                case "6":
                case "7":
                case "8":
                case "9":
                case "10":
                case "11":
                case "22":
                    isLocationTag = true;
                    break;
                default:
                    isLocationTag = false;
                    break;
            }
        }
        return isLocationTag;
    }

    /**
     * Shows the entity's name, then its identifiers one per line, then its location text, hiding
     * the identifiers or the location when empty. The location is also bound as a map view.
     */
    private void bindEntityDetails(final CustomEntityDao customEntityDao, final CustomerViewHolder holder) {
        LatLng position = null;
        holder.entityTitle.setVisibility(View.VISIBLE);
        holder.entityTitle.setText(customEntityDao.getCustomEntityName(currentEntity.getLocalId()));
        String formIdentifiersText = formatIdentifiers(customEntityDao.getIdentifiers(currentEntity.getLocalId()));
        if (!TextUtils.isEmpty(formIdentifiersText)) {
            holder.formIdentifiers.setVisibility(View.VISIBLE);
            holder.formIdentifiers.setText(formIdentifiersText);
        } else {
            holder.formIdentifiers.setVisibility(View.GONE);
        }
        String locationText = customEntityDao.getLocation(currentEntity.getLocalId());
        if (!TextUtils.isEmpty(locationText)) {
            // The location is read as "latitude,longitude". For example, "12.9,77.6" becomes a
            // LatLng, and an empty part leaves no position.
            String stringArray[] = locationText.split(",");
            if (!TextUtils.isEmpty(stringArray[0]) && !TextUtils.isEmpty(stringArray[1])) {
                position = AppUtils.toLatLng(Double.parseDouble(stringArray[0]), Double.parseDouble(stringArray[1]));
            }
            holder.entityLocation.setVisibility(View.VISIBLE);
            holder.entityLocation.setText(locationText);
        } else {
            holder.entityLocation.setVisibility(View.GONE);
        }
        // The view is bound with null coordinates when no position was parsed, and with false as
        // the last argument, where customer cells pass whether an address exists.
        AppUtils.bindLocationView(context, holder.entityLocation, null, null, position != null ? position.latitude : null, position != null ? position.longitude : null, false);
    }

    /**
     * Puts each comma-separated identifier on its own line, so "A,B" gives "A", newline, "B",
     * newline. An empty input returns null, which bindEntityDetails treats as empty and hides.
     */
    private String formatIdentifiers(String identifiers) {
        String formattedIdentifiers = null;
        if (TextUtils.isEmpty(identifiers)) {
            return formattedIdentifiers;
        }
        String idStringArray[] = identifiers.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idStringArray.length; i++) {
            sb.append(idStringArray[i]).append("\n");
        }
        formattedIdentifiers = sb.toString();
        return formattedIdentifiers;
    }

    /**
     * Splits on commas, trims each part and compares it with the id's decimal text. "12, 7,30"
     * contains 7 but not 1.
     */
    private boolean containsId(String ids, Long id) {
        for (String part : ids.split(",")) {
            if (part.trim().equals(id + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a marker only outside the customers fragment and when loadMap is set. Customers with a
     * null or zero latitude get none. The camera is then refitted to every marker in customerMarkers.
     */
    private void addMapMarker(Customer customer) {

        // Markers are added only outside the customers fragment and only when loadMap is on.
        if (!preferences.getBoolean("isCustomersFragment", false)) {
            if (preferences.getBoolean("loadMap", false)) {
                String title = customer.getName();
                String markerTitle = "";
                // The title is the name plus the distance in kilometres, such as "Store(2.3 km)",
                // or "(N/A)" when the distance is unknown.
                if (customer.getDistance() == null) {
                    markerTitle = title + "(N/A)";
                } else {
                    markerTitle = title + "(" + String.format("%.1f km", customer.getDistance() / 1000) + ")";
                }
                Long customerId = customer.getLocalId();
                Double latitude = customer.getLatitude();
                Double longitude = customer.getLongitude();
                if (latitude == null || longitude == null || latitude == 0 || longitude == null) {
                } else {
                    LatLng customerLocation = new LatLng(latitude, longitude);
                    // Nothing is added and the camera does not move while the shared map is not
                    // ready.
                    if (CustomersActivity.googleMap == null) {
                        return;
                    }

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
                    MarkerOptions options = new MarkerOptions();
                    options.title(markerTitle);
                    options.position(customerLocation);
                    options.icon(icon);
                    /*Tracking markers in lists so that the oldest ones can be removed*/

                    Marker marker = CustomersActivity.googleMap.addMarker(options);
                    // The marker is tracked and counted only when adding its title changed the
                    // size of performedActionIds.
                    int sizeBefore = CustomersActivity.performedActionIds.size();
                    CustomersActivity.performedActionIds.add(markerTitle);
                    if (sizeBefore != CustomersActivity.performedActionIds.size()) {
                        CustomersActivity.selectedMarkers.add(marker);
                        CustomersActivity.actionCounter++;
                    }
                    // Once more than 5 are counted, the first tracked marker and the first id in
                    // performedActionIds' iteration order are dropped, and the count goes down by one.
                    if (CustomersActivity.actionCounter > 5) {
                        List<String> lastUpdatedRecentlyIds = new LinkedList<>(CustomersActivity.performedActionIds);
                        if (CustomersActivity.selectedMarkers.size() > 0) {
                            CustomersActivity.selectedMarkers.get(0).remove();
                            CustomersActivity.selectedMarkers.remove(0);
                            String oldestEntryId = lastUpdatedRecentlyIds.get(0);
                            CustomersActivity.performedActionIds.remove(oldestEntryId);
                            CustomersActivity.actionCounter--;
                        }
                    }
                    // Maps the marker's id to the customer id so the info-window listener can find
                    // the customer.
                    CustomersActivity.actionTimestamps.put(marker.getId(), customerId);
                    CustomersActivity.customerMarkers.add(marker);
                    // The map keeps one info-window listener, so each added marker replaces it.
                    // The listener looks up whichever marker was tapped, so one listener serves
                    // all markers.
                    CustomersActivity.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            Long customerLocalId = CustomersActivity.actionTimestamps.get(marker.getId());
                            // Uses the customer id stored against marker.getId() above. 0 means no
                            // customer.
                            if (customerLocalId != 0) {
                                Intent intent = new Intent(context, CustomerActivity.class);
                                intent.putExtra("_id", customerLocalId);
                                // activityContext is the constructor's context, so the parent
                                // extra is added only when the adapter was built from a
                                // CustomersActivity.
                                if (activityContext instanceof CustomersActivity) {
                                    intent.putExtra("myParentActivity", "CustomersActivity");
                                }
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            /*Updating map to includes all the markers and zooming to fit all the markers*/
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The camera is left alone when no markers are tracked, since
                // LatLngBounds.Builder.build throws when nothing was included.
                if (CustomersActivity.customerMarkers.size() == 0) {

                } else {
                    for (Marker m : CustomersActivity.customerMarkers) {
                        builder.include(m.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    int padding = 25;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, 5);
                    CustomersActivity.googleMap.animateCamera(cu);
                }
            }
        }
    }

    /**
     * Any check-in or check-out result, whether it succeeded or failed, rebinds every row. That
     * redraws switch states and re-enables the controls the click handlers disabled.
     */
    @Override
    public void onResult(String actionId, CheckInContext ctx, boolean success, boolean errorOccurred, ActionResult result) {
        notifyDataSetChanged();
    }

    /**
     * The customer branch marks the customer updated and opens its options screen. The entity
     * branch opens the entity options screen with the spec id and local id and ignores
     * isCustomerClicked's other data.
     */
    public void openOptions(boolean isCustomerClicked, long customerLocalId, long customerOrCustomEntityDataSpecId) {
        if (isCustomerClicked) {

            markUpdated(customerLocalId);
            Intent intent = new Intent(context, CustomerOptionsActivity.class);
            intent.setAction("fillforcustomers");
            intent.putExtra("localCustomerIdForJob", (long) customerLocalId);
            intent.putExtra("myParentActivity", "CustomersActivity");
            context.startActivity(intent);
        } else {
            Intent intent2 = new Intent(context, CustomEntityOptionsActivity.class);
            intent2.setAction("fillforcustomentity");
            intent2.putExtra("customEntitySpecId", customerOrCustomEntityDataSpecId);
            intent2.putExtra("localCustomEntityId", customerLocalId);
            context.startActivity(intent2);
        }
    }

    /**
     * Does nothing for a null or 0 id, or for an id with no stored customer. Otherwise it sets the
     * updated flag and saves through customerDao.
     */
    private void markUpdated(Long customerLocalId) {
        if (customerLocalId != null && customerLocalId != 0) {
            Customer customer = customerDao.getCustomer(customerLocalId);
            if (customer != null) {
                customer.setUpdated(true);
                customerDao.save(customer, null);
            }
        }
    }

    /**
     * Inflates with attachToRoot false, since RecyclerView attaches the row itself.
     */
    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_customer_entity_layout, parent, false);
        return new CustomerViewHolder(itemView);
    }

    /**
     * Takes effect at the next bind; shown rows change only after a notify call.
     */
    public void setSortedByOrder(boolean sortedByOrder) {
        this.sortedByOrder = sortedByOrder;
    }

    /**
     * Replaces the listener for customer checkbox changes; null silences them.
     */
    public void setCustomerCheckListener(CustomerDayPlanAdapter.CustomerCheckListener listener) {
        this.customerCheckListener = listener;
    }

    public void setEntityCheckListener(CustomerDayPlanAdapter.EntityCheckListener listener) {
        this.entityCheckListener = listener;
    }

    /**
     * Replaces the listener for entity card taps; null silences them.
     */
    public void setEntityClickListener(CustomerDayPlanAdapter.EntityClickListener entityClickListener) {
        this.entityClickListener = entityClickListener;
    }

    public void setCustomerClickListener(CustomerDayPlanAdapter.CustomerClickListener customerClickListener) {
        this.customerClickListener = customerClickListener;
    }

    /**
     * The customer is marked updated before the dialog opens, even if the user then cancels. The
     * second argument is shown as the dialog message, and actionType labels the positive button.
     * On confirm, the lock is toggled through customerDao, and the icon and lock_action tag are
     * flipped so the next tap offers the opposite action without a rebind. A sync is then
     * requested.
     */
    public void showLockConfirmation(final Long customerId, String customerName, String actionType, final String lockAction, final ImageView lockedStateBtn, final View view) {
        markUpdated(customerId);
        new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage(customerName + "")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(actionType, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppUtils.logEvent("actionClick","CustomerLock","From customers list", getClass().getSimpleName());
                        // Compares with the localized labels, as the lock click handler does. A
                        // lockAction matching neither label changes nothing but still requests a
                        // sync.
                        if (lockAction.equalsIgnoreCase(context.getString(R.string.un_lock))) { // lock to unlock
                            customerDao.setLocked(customerId, false,employeeId);
                            lockedStateBtn.setImageResource(R.drawable.unlock);
                            view.setTag(R.id.lock_action, context.getString(R.string.lock));
                        } else if (lockAction.equalsIgnoreCase(context.getString(R.string.lock))) { // unlock to lock
                            customerDao.setLocked(customerId, true,employeeId);
                            lockedStateBtn.setImageResource(R.drawable.lock);
                            view.setTag(R.id.lock_action, context.getString(R.string.un_lock));
                        }

                        AppUtils.requestSync(EffortApplication.getInstance().getApplicationContext(), "LockUpdateInDayPlannerAdapter");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Told about a customer row's checkbox change, with the box as v; its plain tag holds the
     * customer id as text.
     */
    public static interface CustomerCheckListener {
        public void onCheckChanged(View v, boolean isChecked);
    }

    /**
     * Told about an entity row's checkbox change, with the box as v; its plain tag holds the
     * entity's local id as text.
     */
    public static interface EntityCheckListener {
        public void onCheckChanged(View v, boolean isChecked);
    }

    /**
     * Told about a tap on a customer card, with the adapter position.
     */
    public static interface CustomerClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Told about a tap on an entity card, with the adapter position; the card carries the spec id
     * and local id as tags.
     */
    public static interface EntityClickListener {
        public void onItemClick(View v, int position);
    }
}
