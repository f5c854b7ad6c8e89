package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.model.LatLng;
import dayplan.customers.list.DrawerListAdapter;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.ActionAccessChecker;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.ApprovalRuleStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RuleMessageProvider;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionSpecCondition;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for one work item. It reacts to work-update broadcasts and, through handleNextAction,
 * decides which next actions the user may take and routes the chosen one through the location and
 * check-in checks.
 */
public class WorkActivity extends BaseActivity
        implements CriteriaResultListener, ActivityCallbacks,
        CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks,
        DrawerListAdapter.RefreshableView {

    /**
     * Parsed once when the class loads and shared by every instance.
     */
    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");
    /**
     * Static, so it is shared by all instances and outlives a single activity. Only
     * handleNextAction sets it here, when location services are off.
     */
    private static boolean locationCheckPending;
    private static String cachedWorkName;
    private static String cachedStatusName;
    CriteriaResultListener actionListener;
    List<Long> actionSpecIds;
    boolean draftFormFlag;
    Long checkedInWorkId;
    BroadcastReceiver workUpdateReceiver;
    public ArrayList<AlertDialog> openDialogs;
    private Button actionButton2;
    private TextView statusText;
    private TextView createdByView;
    private boolean showNextActionPopUp;
    private WorkActivity hostActivity;
    private Work currentWork;
    private Button actionButton;
    private LinearLayout checkInLayout;
    private LinearLayout attachmentsSection;
    private LinearLayout actionsLayout;
    private SwitchCompat checkInSwitch;
    private LinearLayout attachmentsLayout;
    private ProgressBar progressBar2;
    private PreferenceStore preferences;
    private Double cachedDistance;
    private ImageView actionIcon;
    private InvitationDao actionFilter;
    private ActionRecordRepository locationRepository;
    private ActionAccessChecker actionAccessChecker;
    private FormRepository customerRepository;
    private String pendingFormName;
    private String formLabelName;
    private ActionRuleEvaluator actionRuleEngine;
    private WorkStatusRepository actionStore;
    private WorkRepository workRepository;
    private RuleMessageProvider ruleMessages;
    private ActionSpecRepository3 actionHelper;
    private ActionSpecDao workStatusRepository;
    private TextView titleText2;
    private boolean editMode;
    private ImageView sortByActionImage;
    private DateTimeFormatter employeeDirectory;
    private ActionSpecHelper actionSpecHelper;
    private boolean checkInPending;
    private long currentWorkId;
    private boolean refreshPending;
    private long lastCheckInTime;
    private long lastClickTime2;
    private View contentRootView;
    private String workName;
    private long pendingTimestamp;
    private boolean hasPendingChanges;
    private int pendingRequestCode;
    private View firstView;
    private androidx.appcompat.app.b mProgressDialog2;
    private boolean checkInEnabled;
    private boolean checkInSwitchAllowed;
    private boolean actionButtonDisabled;

    /**
     * On each broadcast it refreshes the cached actions count, the drawer list and the work view.
     * In edit mode only the count is touched, so the screen is not rebuilt under the user.
     */
    public class WorkUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentWork != null) {
                Integer actionsCount = workRepository.getActionsCount(currentWork.getId());
                // The cached count only ever grows here. A null cached count is left as is and is
                // never filled in by this receiver.
                if (currentWork.getActionsCount() != null && currentWork.getActionsCount() < actionsCount) {
                    currentWork.setActionsCount(actionsCount);
                }
            }
            if (!editMode) {
                if (drawerAdapter != null) {
                    DrawerLayout layout = drawerLayout;
                    // The drawer cursor is reloaded only when layout.C(5) holds. Otherwise the
                    // adapter keeps its old cursor until the next broadcast.
                    if (layout != null && layout.C(5)) {
                        Cursor cursor = actionSpecHelper.getDrawerCursor(drawerFilterId, currentWorkId,
                                currentWork.getWorkSpecId());
                        // The adapter is cleared before the new cursor is handed over, so old rows
                        // are not shown with the new data.
                        drawerAdapter.clear();
                        drawerAdapter.changeCursor(cursor);
                    }
                }
                refreshWorkView(false);
            }
        }
    }

    // this method only handle working with
    // workstatus, including taking nxtaction form user with dialog and
    // changing work action.
    @SuppressLint("InflateParams")
    void handleNextAction() {
        // Builds the list of next actions the user may take and then does one of three things. It
        // runs a single allowed action at once, shows a chooser dialog, or shows why nothing can
        // be done. Every path that leads to an action ends in onResult("performAddWorkAction",
        // ...), either directly or after a location or check-in step.
        EffortApplication.logToDefaultHelper("WorkActivity",
                "handleNextActionCalled");
        if (currentWork == null) {
            Log.w("WorkActivity", "currentWork IN NULL");
            return;
        }

        // When checkInPending is false, this method only delegates to setupActionList and builds
        // nothing itself.
        if (!checkInPending) {
            setupActionList();
            return;
        }

        if (currentWork == null) {
            return;
        }
        // Reset on every call. It is set again below and read when the dialog heading is chosen.
        draftFormFlag = false;
        // The dialog and its view are built before any path is known. They are added to
        // openDialogs even on paths that never show them.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        ScrollView scrollv = (ScrollView) LayoutInflater.from(this).inflate(
                R.layout.custom_dialog_for_actions, null);
        final LinearLayout parentLayout = scrollv
                .findViewById(R.id.parent);
        LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        openDialogs.add(dialog);
        List<ActionSpec> nextActionSpec = new ArrayList<>();
        List<ActionSpec> finalNextActionSpec = new ArrayList<>();
        List<ActionSpec> filteredActionSpecs = new ArrayList<>();
        List<String> ruleFailMessages = new ArrayList<>();
        final WorkStatus workStatus = actionStore.getWorkStatus(currentWork.getId());
        EffortApplication.logToDefaultHelper("WorkActivity", "CurrentWorkStatusDtoInHandleNExtAction: " + workStatus);
        FormRecord2 formRecordDto = null;
        // The form record is loaded only when the status points at a form. It stays null
        // otherwise, and the checks below treat a null record as "no submitted form".
        if (workStatus != null && workStatus.getFormId() != null) {
            formRecordDto = customerRepository.getFormRecord(workStatus.getFormId());
        }
        if (workStatus != null && workStatus.getCurrentActionId() != null) {// current action is
            // there
            ActionSpec currentActionSpecObj = actionHelper.getActionSpec(workStatus
                    .getCurrentActionId());
            // Next actions come from the rule engine when the current action has no form, or when
            // its form record is not a draft. A null draft flag counts as submitted.
            if ((currentActionSpecObj != null && currentActionSpecObj.getFormSpecId() == null)
                    || (currentActionSpecObj != null && currentActionSpecObj.getFormSpecId() != null
                    && workStatus.getFormId() != null && formRecordDto != null
                    && ((formRecordDto.isDraft() != null && !formRecordDto.isDraft()) || formRecordDto.isDraft() == null))) {

                nextActionSpec = actionRuleEngine.getNextActions(workStatus.getCurrentActionId(),
                        currentWork.getId());
                List<Long> nextActionIds = new ArrayList<>();
                for (ActionSpec nextActionSpecObj : nextActionSpec) {
                    nextActionIds.add(nextActionSpecObj.getActionId());
                }
                EffortApplication.logToDefaultHelper("WorkActivity", "NextActionSpecsIds: " + TextUtils.join(",", nextActionIds));
            } else if (currentActionSpecObj != null) {
                if (currentActionSpecObj.getFormSpecId() != null && formRecordDto != null
                        && formRecordDto.isDraft() != null && formRecordDto.isDraft()) {
                    draftFormFlag = true;
                } else {
                    draftFormFlag = false;
                }
                EffortApplication.logToDefaultHelper("WorkActivity", "Draft action: " + currentActionSpecObj.toString() + ", draftform flag: " + draftFormFlag);
                nextActionSpec.add(currentActionSpecObj);
            }
        } else if (workStatus != null && workStatus.getWorkSpecId() != null) {

            nextActionSpec = actionHelper
                    .getStartActions(workStatus.getWorkSpecId());
            List<Long> startActionIds = new ArrayList<>();
            for (ActionSpec nextActionSpecObj : nextActionSpec) {
                startActionIds.add(nextActionSpecObj.getActionId());
            }
            EffortApplication.logToDefaultHelper("WorkActivity", "Getting start Action ids: " + TextUtils.join(",", startActionIds));
        }


        // Rule conditions are evaluated only when there is a current action with a submitted form
        // record. Start actions, and next actions of a form-less current action, skip this filter
        // and pass through unchanged.
        if (workStatus != null && workStatus.getCurrentActionId() != null && nextActionSpec != null && nextActionSpec.size() > 0
                && workStatus.getFormId() != null && formRecordDto != null
                && ((formRecordDto.isDraft() != null && !formRecordDto.isDraft()) || formRecordDto.isDraft() == null)) {
            ApprovalRuleStore approvalRuleStore = ApprovalRuleStore.getInstance(getApplicationContext());
            RuleMessageProvider ruleMessages = RuleMessageProvider.getInstance(getApplicationContext());
            ActionRecordRepository actionRecordHelper = ActionRecordRepository.getInstance(getApplicationContext());
            ActionSpecDao actionSpecHelper = ActionSpecDao.getInstance(getApplicationContext());
            // Each candidate is kept or dropped by its own list of conditions, keyed by the pair
            // (current action, candidate action).
            for (int i = 0; i < nextActionSpec.size(); i++) {
                List<ActionSpecCondition> nextActionSpecConditions = approvalRuleStore.getConditions(
                        workStatus.getCurrentActionId(), nextActionSpec.get(i).getActionId());
                ruleMessages.loadRules(workStatus.getCurrentActionId());
                if (nextActionSpecConditions != null && nextActionSpecConditions.size() > 0) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "NextActionSpecConditionsSize: " + nextActionSpecConditions.size());
                    // The fail message is recorded before the conditions are evaluated. So the
                    // list holds one entry for every candidate that has conditions, whether it
                    // passes or not, and may hold nulls.
                    ruleFailMessages.add(nextActionSpec.get(i).getRuleFailMessage());
                    // an OR join (0) starts from false, any other join from true
                    boolean satisfiedActionSpecObj = nextActionSpecConditions.get(0).getJoinType() != 0;
                    for (int j = 0; j < nextActionSpecConditions.size(); j++) {
                        ActionSpecCondition nextActionSpecCondition = nextActionSpecConditions.get(j);
                        EffortApplication.logToDefaultHelper("WorkActivity", "NextActionSpecConditionsIteration: " + nextActionSpecCondition.toString());
                        // Type 0 with value type -1 is a "linked works completed" condition. It
                        // holds only if every eligible work for the target is completed, so an
                        // empty list counts as true.
                        if (nextActionSpecCondition.getConditionType() == 0 && nextActionSpecCondition.getValueType() == -1) {
                            Long roleId;
                            // A missing global work id is passed on as 0 rather than null.
                            if (currentWork.getGlobalWorkId() == null) {
                                roleId = 0L;
                            } else {
                                roleId = currentWork.getGlobalWorkId();
                            }
                            List<?> eligibleWorksList = workRepository.getEligibleWorks(
                                    Long.parseLong(nextActionSpecCondition.getTarget()), currentWork.getLinkedWorkId(), roleId);
                            // A null list leaves the running result untouched, so this condition
                            // is neither a pass nor a fail.
                            if (eligibleWorksList != null) {
                                boolean worksResult = true;
                                for (int k = 0; k < eligibleWorksList.size(); k++) {
                                    // Each entry is read as a map holding "localWorkId". Any value
                                    // whose toString parses as a long is accepted.
                                    String eligibleWorkId = ((HashMap<?, ?>) eligibleWorksList.get(k)).get("localWorkId").toString();
                                    Long eligibleWorkLong = Long.parseLong(eligibleWorkId);
                                    if (!actionStore.isWorkCompleted(eligibleWorkLong)) {
                                        worksResult = false;
                                    }
                                }
                                if (nextActionSpecCondition.getJoinType() == 0) {
                                    satisfiedActionSpecObj = satisfiedActionSpecObj || worksResult;
                                } else {
                                    satisfiedActionSpecObj = satisfiedActionSpecObj && worksResult;
                                }
                            }
                        } else if (nextActionSpecCondition.getConditionType() == 1) {
                            // By default the field is read from the form attached to the work
                            // status.
                            Long formSpecId = customerRepository.getFormSpecId(workStatus.getFormId());
                            FieldSpec fieldSpecDto = actionRecordHelper.getFieldSpec(formSpecId,
                                    nextActionSpecCondition.getTarget());
                            FieldValue2 fieldDataDto = null;
                            if (fieldSpecDto != null) {
                                fieldDataDto = actionSpecHelper.getFieldValue(workStatus.getFormId(), fieldSpecDto.getFieldSpecId());
                            }
                            // Form source 1 reads the field from the work's own form instead. It
                            // replaces the lookup above whenever it finds a field spec.
                            if (nextActionSpecCondition.getFormSource() != null && nextActionSpecCondition.getFormSource() == 1) {
                                formSpecId = customerRepository.getFormSpecId(currentWork.getFormId());
                                fieldSpecDto = actionRecordHelper.getFieldSpec(formSpecId,
                                        nextActionSpecCondition.getTarget());
                                if (fieldSpecDto != null) {
                                    fieldDataDto = actionSpecHelper.getFieldValue(currentWork.getFormId(), fieldSpecDto.getFieldSpecId());
                                }
                            }

                            if (fieldDataDto != null) {
                                boolean ruleConditionResult = AppUtils.evaluateCondition(fieldDataDto.getValue(),
                                        fieldDataDto.getDisplayValue(), fieldSpecDto.getType(), nextActionSpecCondition);
                                if (nextActionSpecCondition.getJoinType() == 0) {
                                    satisfiedActionSpecObj = satisfiedActionSpecObj || ruleConditionResult;
                                } else {
                                    satisfiedActionSpecObj = satisfiedActionSpecObj && ruleConditionResult;
                                }
                            } else if (nextActionSpecCondition.getJoinType() == 1) {
                                satisfiedActionSpecObj = false;
                            }
                        }

                    }
                    if (satisfiedActionSpecObj) {
                        EffortApplication.logToDefaultHelper("WorkActivity", "SatisfiedActionSpecObjCombinedResultTrue: " + nextActionSpec.get(i).toString());
                        finalNextActionSpec.add(nextActionSpec.get(i));
                    }
                } else {
                    EffortApplication.logToDefaultHelper("WorkActivity", "SatisfiedActionSpecObjAsConditionsNotDefined: " + nextActionSpec.get(i).toString());
                    finalNextActionSpec.add(nextActionSpec.get(i));
                }
            }
        } else {
            // Here finalNextActionSpec is the same list object as nextActionSpec, so clearing one
            // below clears the other.
            finalNextActionSpec = nextActionSpec;
        }


        // Ids are taken from every candidate that passed the rules, visible or not. They are used
        // below to find a rule message when none turns out to be visible.
        List<Long> filteredActionSpecIds = new ArrayList<>();
        if (finalNextActionSpec != null && finalNextActionSpec.size() > 0) {
            for (ActionSpec actionSpec : finalNextActionSpec) {
                EffortApplication.logToDefaultHelper("WorkActivity", "FinalFilteredActionSpecs: " + actionSpec.toString());
                // Visibility is a separate test from the rule conditions. Only visible actions
                // reach the user.
                if (workRepository.isActionVisible(actionSpec, currentWork)) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "ActionVisibleCondSatisifed: " + actionSpec.toString());
                    filteredActionSpecs.add(actionSpec);
                }
                filteredActionSpecIds.add(actionSpec.getActionId());
            }
        }
        // Set whenever no action is visible. Together with a non-empty id list it selects the
        // rule-message dialog.
        boolean conditionFalse = false;
        if (filteredActionSpecs.size() == 0) {
            conditionFalse = true;

        }
        if (filteredActionSpecs.size() > 0) {
            EffortApplication.logToDefaultHelper("WorkActivity", "WorkFilteredActionSpecsSize: " + filteredActionSpecs.size());
            // From here on filteredActionSpecs is the only list in use. When it is empty, it
            // becomes the cleared, empty list.
            finalNextActionSpec.clear();
        } else {
            finalNextActionSpec.clear();
            filteredActionSpecs = finalNextActionSpec;
        }
        Long workOwnerId = workRepository.getWorkFormId(currentWorkId);
        final Long customerId = workStatusRepository.getCustomerId(workOwnerId);

        // With the pop-up preference on, even a single action goes through the dialog. The default
        // is off.
        showNextActionPopUp = preferences.getBoolean("showNextActionPopUp", false);
        for (ActionSpec filteredActionSpecIte : filteredActionSpecs) {
            EffortApplication.logToDefaultHelper("WorkActivity", "FinallyFilteredWorkActionSpecsVisibleTOUser: " + filteredActionSpecIte.toString());
        }
        // A single candidate runs without a dialog when its type is known and is not 15, or when
        // it has no external access. A type-15 action with external access always goes to the
        // dialog, so the "send to external user" button can be offered.
        if (!showNextActionPopUp && filteredActionSpecs.size() == 1
                && ((((ActionSpec) actionHelper.getActionSpecs(filteredActionSpecs.get(0)
                .getActionId()).get(0)).getActionType() != null && ((ActionSpec) actionHelper
                .getActionSpecs(filteredActionSpecs.get(0).getActionId())
                .get(0)).getActionType() != 15) || !actionAccessChecker
                .hasExternalAccess(filteredActionSpecs.get(0).getActionId()))) {
            // get the particular rule by using actionId and for this action
            // id
            // the ruleconditions must satisfied , if satisfied proceed
            // else
            // show msg to the user of the current rule.
            boolean hasPerformVisibilityCondition = currentWork
                    .isActionAllowed(filteredActionSpecs.get(0).getActionId(), currentWork);
            boolean hasPerformCondition = false;
            if (hasPerformVisibilityCondition) {
                hasPerformCondition = actionHelper.canPerform(filteredActionSpecs.get(0)
                        .getWorkSpecId(), filteredActionSpecs.get(0).getActionId());
            }
            if (!hasPerformCondition) {
                Toast.makeText(
                        getApplicationContext(),
                        "You cannot perform '" + filteredActionSpecs.get(0).getActionName() + "'. " +
                                "Please contact your manager.",
                        Toast.LENGTH_SHORT).show();

                // The same color value is written every time the main action button is disabled in
                // this method.
                actionButton.setTextColor(-7829368);
                actionButton.setEnabled(false);
                return;

            }
            // The list holds one action here, so any visibility failure ends the call silently,
            // with no message.
            for (ActionSpec filteredActionSpecIte : filteredActionSpecs) {
                EffortApplication.logToDefaultHelper("WorkActivity", "FilteredActionSpecIte: " + filteredActionSpecIte.toString());
                if (!workRepository.isActionVisible(filteredActionSpecIte, currentWork)) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "ActionVisibleFailed: " + filteredActionSpecIte.toString());
                    return;
                }

            }
            CheckInContext continueOption = new CheckInContext();
            continueOption.setActionSpec(filteredActionSpecs.get(0));
            continueOption.setWork(currentWork);
            continueOption.setWorkStatus(workStatus);
            EffortApplication.logToDefaultHelper("WorkActivity", "CheckInOutContinueOptionDto: " + continueOption.toString());
            boolean locationServicesEnabledBasedOnSettings = AppUtils.isLocationServicesEnabled(hostActivity);
            EffortApplication.logToDefaultHelper("WorkActivity", "locationServicesEnabledBasedOnSettings: " + locationServicesEnabledBasedOnSettings);
            // With location services off, the call ends silently. Only the static flag records
            // that a check is still pending.
            if (!locationServicesEnabledBasedOnSettings) {
                locationCheckPending = true;
                return;
            }

            // Mode "2" hands the action to LocationCaptureActivity, and its outcome comes back
            // under request code 1001. Any other value, with "1" as the default, uses the
            // in-process capture and check-in checks below.
            final String locServeCheckInCheckOut = preferences
                    .getString("locServCheckInCheckOut", "1");
            Long currentCustomerCheckInId = preferences
                    .getLongOrNull("checkInCustomer");
            if (currentCustomerCheckInId != null) {
                EffortApplication.logToDefaultHelper("WorkActivity", "CurrentCheckInCustomerId:" + currentCustomerCheckInId);
            }

            if (locServeCheckInCheckOut.equals("2")) {
                Intent checkInOutActivityintent = LocationCaptureActivity.newIntent(getApplicationContext());
                Bundle data = new Bundle();
                data.putBoolean("isLocationCheckMandatory", false);
                data.putBoolean("showDialog", false);
                data.putBoolean("captureSelfie", false);
                data.putString("key_reqLocAccuracy", locServeCheckInCheckOut);
                // The same extras are used by all three LocationCaptureActivity launches in this
                // method. Only the action string in the ActionResult differs between them.
                data.putInt("currentAction", 8);
                data.putBoolean("saveAsDraft", false);

                ArrayList<LatLng> latLngList = new ArrayList<>();
                // Despite its name, this holds the form spec id of the work's form. When it is
                // positive, the target point is taken from the customer linked through that form.
                Long localCustomerId = customerRepository.getFormSpecId(currentWork.getFormId());
                if (localCustomerId != null && localCustomerId > 0) {
                    Long customerLatLngId = locationRepository.getFieldSpecId(localCustomerId,
                            EffortProvider.CustomerColumns.CUSTOMER_FIELD_TYPE);
                    if (customerLatLngId != null && customerLatLngId > 0) {
                        FieldValue2 fieldValue = workStatusRepository.getFieldValue(currentWork.getFormId(), customerLatLngId);
                        if (fieldValue != null && fieldValue.getValue() != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                            Long customerId1 = Long.parseLong(fieldValue.getValue());
                            Customer customer = CustomerRepository.getInstance(hostActivity).getCustomer(customerId1);
                            if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                                double latitude = customer.getLatitude();
                                double longi = customer.getLongitude();
                                latLngList.add(new LatLng(latitude, longi));
                                // LAT_LNG is put only when the customer has both coordinates.
                                // Otherwise the extra is left out entirely.
                                data.putSerializable("LAT_LNG", latLngList);
                            }
                        }
                    }
                } else {
                    // With no form spec, the work's own location is used, stored as "lat,lng". For
                    // example "12.5,77.25" becomes LatLng(12.5, 77.25). A string without a comma
                    // throws on tokens[1].
                    String locationString = workRepository.getWorkLocation(currentWorkId);
                    if (locationString != null) {
                        String[] tokens = locationString.split(",");
                        double latitude = Double.parseDouble(tokens[0]);
                        double longitude = Double.parseDouble(tokens[1]);
                        latLngList.add(new LatLng(latitude, longitude));
                    }
                    // On this path LAT_LNG is always put, even as an empty list when the work has
                    // no location.
                    data.putSerializable("LAT_LNG", latLngList);
                }

                ActionResult actionResult = new ActionResult();
                actionResult.setDetails(null);
                actionResult.setCustomerId(customerId);
                actionResult.setAction("performAddWorkAction");
                actionResult.setCheckInContext(continueOption);
                checkInOutActivityintent.putExtra("object", actionResult);
                checkInOutActivityintent.putExtras(data);
                startActivityForResult(checkInOutActivityintent, 1001);
            } else {
                // When capture is required, that step takes over the action, so nothing more
                // happens here.
                boolean isLocationCapture = AppUtils.isLocationCaptureRequired(hostActivity, customerId, null,
                        "performAddWorkAction", continueOption);

                EffortApplication.logToDefaultHelper("WorkActivity", "IsLocationCaptureRequired:" + isLocationCapture);
                if (isLocationCapture) {
                    return;
                }
                EffortApplication.logToDefaultHelper("WorkActivity", "IsStartActionRequired:" + refreshPending);
                // With refreshPending set, the action is gated by check-in. When refreshPending is
                // false, only the customer distance check applies below.
                if (refreshPending) {
                    // When work check-in is both enabled and allowed, the switch alone decides: on
                    // performs the action, off refuses it.
                    if (checkInEnabled && checkInSwitchAllowed) {
                        if (checkInSwitch.isChecked()) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "PerformActionCalledFromCheckInSwithcEnable:" + continueOption.toString());

                            onResult("performAddWorkAction", continueOption, false, false, null);
                            return;
                        } else if (checkInSwitch.isChecked() == false) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "CheckInMandatoryReturing");

                            Toast.makeText(
                                    getApplicationContext(),
                                    "Work check in is mandatory to perform any activity",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Already checked in to this same customer, so the action runs with no
                        // further check.
                        if (currentCustomerCheckInId != null && AppUtils.isSameCustomer(currentCustomerCheckInId, customerId)) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "CheckInCustomerLocalCustomerEqualToPerformAction:" + continueOption.toString());
                            onResult("performAddWorkAction", continueOption, false, false, null);
                            return;
                        } else if (currentCustomerCheckInId == null) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "CheckedInCustomerIdNull");
                            // The preference is read again here rather than reusing the earlier
                            // value.
                            final String locServeCheckInCheckOut1 = preferences
                                    .getString("locServCheckInCheckOut", "1");
                            if (locServeCheckInCheckOut1.equals("2")) {
                                EffortApplication.logToDefaultHelper("WorkActivity", "When location provider high accuracy required is true:");
                                Intent checkInOutActivityintent = LocationCaptureActivity.newIntent(getApplicationContext());
                                Bundle data = new Bundle();
                                data.putBoolean("isLocationCheckMandatory", false);
                                data.putBoolean("showDialog", false);
                                data.putBoolean("captureSelfie", false);
                                data.putString("key_reqLocAccuracy", locServeCheckInCheckOut1);
                                data.putInt("currentAction", 8);
                                data.putBoolean("saveAsDraft", false);

                                ArrayList<LatLng> latLngList = new ArrayList<>();
                                Long localCustomerId1 = customerRepository.getFormSpecId(currentWork.getFormId());
                                if (localCustomerId1 != null && localCustomerId1 > 0) {
                                    Long customerLatLngId = locationRepository.getFieldSpecId(localCustomerId1,
                                            EffortProvider.CustomerColumns.CUSTOMER_FIELD_TYPE);
                                    if (customerLatLngId != null && customerLatLngId > 0) {
                                        FieldValue2 fieldValue = workStatusRepository.getFieldValue(currentWork.getFormId(), customerLatLngId);
                                        if (fieldValue != null && fieldValue.getValue() != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                            Long customerId1 = Long.parseLong(fieldValue.getValue());
                                            Customer customer = CustomerRepository.getInstance(hostActivity).getCustomer(customerId1);
                                            if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                                                double latitude = customer.getLatitude();
                                                double longi = customer.getLongitude();
                                                latLngList.add(new LatLng(latitude, longi));
                                                data.putSerializable("LAT_LNG", latLngList);
                                            }
                                        }
                                    }
                                } else {
                                    String locationString = workRepository.getWorkLocation(currentWorkId);
                                    if (locationString != null) {
                                        String[] tokens = locationString.split(",");
                                        double latitude = Double.parseDouble(tokens[0]);
                                        double longitude = Double.parseDouble(tokens[1]);
                                        latLngList.add(new LatLng(latitude, longitude));
                                    }
                                    data.putSerializable("LAT_LNG", latLngList);
                                }

                                ActionResult actionResult = new ActionResult();
                                actionResult.setDetails(null);
                                actionResult.setCustomerId(customerId);
                                actionResult.setAction("checkin_action");
                                actionResult.setCheckInContext(continueOption);
                                checkInOutActivityintent.putExtra("object", actionResult);
                                checkInOutActivityintent.putExtras(data);
                                startActivityForResult(checkInOutActivityintent, 1001);

                            } else {
                                boolean isCheckInLocationResulted = AppUtils.isLocationCaptureRequired(this, customerId, null,
                                        "checkin_action", continueOption);
                                EffortApplication.logToDefaultHelper("WorkActivity", "LocationCaptureRequiredForCheckInAction:" + isCheckInLocationResulted);
                                if (isCheckInLocationResulted) {
                                    return;
                                }
                                // The distance check is run under "checkin_action", but on success
                                // the action performed is "performAddWorkAction".
                                boolean chekInCustomerDistanceSuccessFlag = AppUtils
                                        .checkCustomerDistance(" to perform this action.",
                                                this, customerId, actionListener,
                                                "checkin_action", continueOption, null, null, this);
                                if (!chekInCustomerDistanceSuccessFlag) {
                                    // Set after a failed distance check, and the call ends with no
                                    // action performed.
                                    actionButtonDisabled = true;
                                    EffortApplication.logToDefaultHelper("WorkActivity", "checkInDistanceFailedToperformActionSoReturing for checkin action,Success Flag And customerId" + chekInCustomerDistanceSuccessFlag + "," + customerId);
                                    return;
                                } else {
                                    EffortApplication.logToDefaultHelper("WorkActivity", "checkInDistanceSuccessToperformAction" + continueOption.toString());
                                    onResult("performAddWorkAction", continueOption, false, false, null);
                                    return;
                                }

                            }


                        } else {
                            // A different customer is checked in. The user is asked to check out
                            // of it and into this work's customer, with the dialog using request
                            // code 2200.
                            CustomerRepository customerDao = CustomerRepository
                                    .getInstance(hostActivity);
                            Customer currentCustomerCheckIn = customerDao
                                    .getCustomer(preferences.getLong(
                                            "checkInCustomer", 0L));
                            String checkInCheckOutKey =
                                    hostActivity.getString(R.string.check_out_of) + " "
                                            + currentCustomerCheckIn.getName()
                                            + " " + hostActivity.getString(R.string.check_in_to) + " "
                                            + customerDao.getCustomer(customerId).getName();
                            AppUtils.showCheckOutCheckInDialog(hostActivity, actionListener, checkInCheckOutKey,
                                    customerId, continueOption, 2200);

                        }
                    }
                } else {
                    // The distance check applies only when check-in is disabled. With check-in
                    // enabled, the action runs straight away.
                    if (!checkInEnabled) {
                        boolean chekInCustomerDistanceSuccessFlag = AppUtils
                                .checkCustomerDistance(" to perform this action.",
                                        this, customerId, actionListener, "performAddWorkAction", continueOption, null, null, this);
                        EffortApplication
                                .logToDefaultHelper("WorkActivity", "ChekcInCustomeDistanceSuccessFlag " + chekInCustomerDistanceSuccessFlag + "," + continueOption.toString());
                        if (!chekInCustomerDistanceSuccessFlag) {
                            actionButtonDisabled = true;
                            return;
                        }

                    }
                    EffortApplication
                            .logToDefaultHelper("WorkActivity", "StartActionRequiredToPErformAction " + refreshPending + "," + continueOption.toString());
                    onResult("performAddWorkAction", continueOption, false, false, null);
                }
            }
        } else if (filteredActionSpecs != null && (showNextActionPopUp ? filteredActionSpecs.size() > 0
                : ((filteredActionSpecs.size() > 1) || ((filteredActionSpecs.size() == 1)
                && (((ActionSpec) actionHelper.getActionSpecs(filteredActionSpecs.get(0)
                .getActionId()).get(0)).getActionType() == 15) && (actionAccessChecker
                .hasExternalAccess(filteredActionSpecs.get(0).getActionId())))))) {
            // Dialog path: used for several actions, for any action when the pop-up preference is
            // on, or for a single type-15 action with external access.
            final AlertDialog currentDialog = dialog;
            TextView headingTextView = scrollv
                    .findViewById(R.id.heading);
            TextView cancelButton = scrollv
                    .findViewById(R.id.cancelButton);
            setTextThemeColor(cancelButton);
            // Cancel re-enables the main action button and clears the disabled flag, so the user
            // can open the choice again.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionButtonDisabled = false;
                    actionButton.setEnabled(true);
                    currentDialog.dismiss();
                }
            });
            // The draft heading names the form label in lower case. It is used whenever the
            // current action's form is a draft, however many buttons follow.
            if (draftFormFlag) {
                headingTextView.setText(String.format("Please edit the draft %s" +
                        " of the following action and save it to move to next action", formLabelName.toLowerCase()));
            } else {
                if (filteredActionSpecs.size() == 1) {
                    headingTextView.setText("Are you sure you want to update action to: " + filteredActionSpecs.get(0).getActionName());
                } else {
                    headingTextView.setText("Please select your next action:");
                }
            }
            EffortApplication.logToDefaultHelper("WorkActivity", "CurrentWorkObjBeforeAssginingActionSpecsToButton" + currentWork.toString());
            // Actions the work does not allow get no button. If every action is skipped, the
            // dialog is never shown.
            for (final ActionSpec filteredActionSpecIte : filteredActionSpecs) {

                EffortApplication.logToDefaultHelper("WorkActivity", "FilteredActionSpecIteration: " + filteredActionSpecIte.getActionId());
                if (!currentWork.isActionAllowed(filteredActionSpecIte.getActionId(), currentWork)) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "ActionSpecis Not actionable So returing" + filteredActionSpecIte.getActionId());
                    // For conditional works, visibility is evaluated for the skipped action too.
                    // Its result is not used here.
                    if (actionFilter.isConditionalWork(currentWork.getId())) {
                        workRepository.isActionVisible(filteredActionSpecIte, currentWork);
                    }
                    continue;
                }

                Button raisedButton = new Button(this);
                // setAllCaps exists only from API level 14.
                if (Build.VERSION.SDK_INT >= 14) {
                    raisedButton.setAllCaps(true);
                }
                raisedButton.setBackgroundResource(0);
                raisedButton.setTextColor(getPrimaryColor());
                boolean perforVisibletCondition = actionHelper.canPerform(
                        filteredActionSpecIte.getWorkSpecId(), filteredActionSpecIte
                                .getActionId());
                // An action that canPerform refuses is still listed, in grey. Clicking it
                // re-checks the permission and refuses with a message.
                if (!perforVisibletCondition) {
                    raisedButton.setTextColor(getResources().getColor(R.color.grey));
                }
                raisedButton.setPadding(15, 2, 15, 2);
                raisedButton.setText(filteredActionSpecIte.getActionName());
                raisedButton.setTag(filteredActionSpecIte);
                // A second button is created for every action, but it gets a tag only for type-15
                // actions with external access. The tag is what decides below whether it is added
                // to the dialog.
                final Button flatButton = new Button(this);
                ActionSpec nxtActionSpec = (ActionSpec) actionHelper
                        .getActionSpecs(filteredActionSpecIte.getActionId()).get(0);
                if (nxtActionSpec != null && nxtActionSpec.getActionType() != null
                        && nxtActionSpec.getActionType() == 15
                        && actionAccessChecker.hasExternalAccess(nxtActionSpec.getActionId())) {
                    if (Build.VERSION.SDK_INT >= 14) {
                        flatButton.setAllCaps(true);
                    }
                    flatButton.setBackgroundResource(0);
                    flatButton.setTextColor(getPrimaryColor());
                    flatButton.setPadding(15, 2, 15, 2);
                    flatButton.setText("Send " + filteredActionSpecIte.getActionName() + " to external user");
                    flatButton.setTag(filteredActionSpecIte);
                }
                raisedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The clicked button is disabled before any check. Only the "check-in
                        // mandatory" refusal turns it back on.
                        arg0.setEnabled(false);
                        EffortApplication.logToDefaultHelper("WorkActivity", "ActionButtonClickedTime " + System.currentTimeMillis());

                        // A second click on the same button within 2000 ms is ignored. The time
                        // and the view are kept in fields, so the guard spans every dialog this
                        // activity opens.
                        if ((SystemClock.elapsedRealtime() - lastClickTime2 < 2000L) && (contentRootView != null) && (contentRootView == arg0)) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "Multiple times same button clicking prevention, using threshold of 1000 ms");
                            return;
                        }
                        lastClickTime2 = SystemClock.elapsedRealtime();
                        contentRootView = arg0;
                        final ActionSpec actionSpec = (ActionSpec) arg0
                                .getTag();

                        // Permission is checked again at click time, since it may have changed
                        // while the dialog was open.
                        boolean hasPerformVisibilityCondition = currentWork
                                .isActionAllowed(actionSpec.getActionId(), currentWork);
                        boolean hasPerformCondition = false;
                        if (hasPerformVisibilityCondition) {
                            hasPerformCondition = actionHelper.canPerform(
                                    actionSpec.getWorkSpecId(), actionSpec
                                            .getActionId());
                        }
                        if (!hasPerformCondition) {
                            EffortApplication.logToDefaultHelper("WorkActivity", "ActionSpecIsNotActionable" + actionSpec.toString());
                            actionButton
                                    .setTextColor(-7829368);
                            Toast.makeText(
                                    getApplicationContext(),
                                    "You cannot perform '" + actionSpec.getActionName() + "'. " +
                                            "Please contact your manager.",
                                    Toast.LENGTH_SHORT).show();
                            actionButton.setEnabled(false);
                            return;
                        }

                        // Visibility is also re-checked at click time. If it fails, the dialog
                        // stays open and the clicked button stays disabled.
                        boolean perforVisibletCondition = workRepository
                                .isActionVisible(filteredActionSpecIte, currentWork);
                        if (perforVisibletCondition) {
                            currentDialog.dismiss();
                            CheckInContext continueCheckInOut = new CheckInContext();
                            continueCheckInOut.setActionSpec(filteredActionSpecIte);
                            continueCheckInOut.setWork(currentWork);
                            continueCheckInOut.setWorkStatus(workStatus);
                            boolean locationServicesEnabledBasedOnSettings = AppUtils.isLocationServicesEnabled(hostActivity);
                            EffortApplication.logToDefaultHelper("WorkActivity", "LocationServicesEnabeSetting" + locationServicesEnabledBasedOnSettings);
                            // The dialog is already dismissed at this point, so turning location
                            // off ends the flow without any feedback here.
                            if (!locationServicesEnabledBasedOnSettings) {
                                return;
                            }
                            // The main button is disabled while the chosen action is in progress.
                            actionButton.setEnabled(false);
                            actionButton.setTextColor(-7829368);
                            String locServeCheckInCheckOut2 = preferences.getString("locServCheckInCheckOut", "1");
                            preferences.getLongOrNull("checkInCustomer");
                            if (locServeCheckInCheckOut2.equals("2")) {
                                Intent checkInOutActivityintent = LocationCaptureActivity.newIntent(getApplicationContext());
                                Bundle data = new Bundle();
                                data.putBoolean("isLocationCheckMandatory", false);
                                data.putBoolean("showDialog", false);
                                data.putBoolean("captureSelfie", false);
                                data.putString("key_reqLocAccuracy", locServeCheckInCheckOut2);
                                data.putInt("currentAction", 8);
                                data.putBoolean("saveAsDraft", false);

                                ArrayList<LatLng> latLngList = new ArrayList<>();
                                Long localCustomerId2 = customerRepository.getFormSpecId(currentWork.getFormId());
                                if (localCustomerId2 != null && localCustomerId2 > 0) {
                                    Long customerLatLngId = locationRepository.getFieldSpecId(localCustomerId2,
                                            EffortProvider.CustomerColumns.CUSTOMER_FIELD_TYPE);
                                    if (customerLatLngId != null && customerLatLngId > 0) {
                                        FieldValue2 fieldValue = workStatusRepository.getFieldValue(currentWork.getFormId(), customerLatLngId);
                                        if (fieldValue != null && fieldValue.getValue() != null && !TextUtils.isEmpty(fieldValue.getValue())) {
                                            Long customerId1 = Long.parseLong(fieldValue.getValue());
                                            Customer customer = CustomerRepository.getInstance(hostActivity).getCustomer(customerId1);
                                            if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                                                double latitude = customer.getLatitude();
                                                double longi = customer.getLongitude();
                                                latLngList.add(new LatLng(latitude, longi));
                                                data.putSerializable("LAT_LNG", latLngList);
                                            }
                                        }
                                    }
                                } else {
                                    String locationString = workRepository.getWorkLocation(currentWorkId);
                                    if (locationString != null) {
                                        String[] tokens = locationString.split(",");
                                        double latitude = Double.parseDouble(tokens[0]);
                                        double longitude = Double.parseDouble(tokens[1]);
                                        latLngList.add(new LatLng(latitude, longitude));
                                    }
                                    data.putSerializable("LAT_LNG", latLngList);
                                }
                                ActionResult actionResult = new ActionResult();
                                actionResult.setDetails(null);
                                actionResult.setCustomerId(customerId);
                                actionResult.setAction("performAddWorkAction");
                                actionResult.setCheckInContext(continueCheckInOut);
                                checkInOutActivityintent.putExtra("object", actionResult);
                                checkInOutActivityintent.putExtras(data);
                                startActivityForResult(checkInOutActivityintent, 1001);

                            } else {

                                boolean isLocationCapture = AppUtils.isLocationCaptureRequired(hostActivity, customerId, null,
                                        "performAddWorkAction", continueCheckInOut);
                                // The flag is set before the capture check, so it is true on every
                                // path from here on.
                                if (!actionButtonDisabled) {
                                    actionButtonDisabled = true;
                                }
                                EffortApplication.logToDefaultHelper("WorkActivity", "LocationCaptureReqFlagonIndividualActionClick" + isLocationCapture + "," + continueCheckInOut.toString());
                                if (isLocationCapture) {
                                    return;
                                }

                                // Same check-in rules as the single-action path. The switch
                                // decides when work check-in is enabled and allowed, and the
                                // distance check decides otherwise.
                                if (checkInEnabled && checkInSwitchAllowed) {
                                    if (checkInSwitch.isChecked()) {
                                        EffortApplication.logToDefaultHelper("WorkActivity", "PerformActionTriggeredFromWorkCheckinSwitchEnableFlagInAddWorkAction" + continueCheckInOut.toString());
                                        onResult("performAddWorkAction", continueCheckInOut, false, false, null);
                                    } else if (checkInSwitch.isChecked() == false) {
                                        EffortApplication.logToDefaultHelper("WorkActivity", "Work check in is mandatory to perform any activity " + continueCheckInOut.toString());
                                        Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity",
                                                Toast.LENGTH_SHORT).show();
                                        // Only this refusal re-enables the clicked button, so the
                                        // user can turn check-in on and try again.
                                        arg0.setEnabled(true);

                                        return;
                                    }

                                } else {
                                    boolean chekInCustomerDistanceSuccessFlag = AppUtils
                                            .checkCustomerDistance(" to perform this action.",
                                                    WorkActivity.this, customerId, actionListener, "performAddWorkAction",
                                                    continueCheckInOut, null, null, WorkActivity.this);
                                    EffortApplication.logToDefaultHelper("WorkActivity", "CheckInCustomerDistanceSUCESSinAddWorkAction " + chekInCustomerDistanceSuccessFlag + "," + continueCheckInOut.toString());
                                    if (!chekInCustomerDistanceSuccessFlag) {
                                        actionButtonDisabled = true;
                                        return;
                                    }
                                    onResult("performAddWorkAction", continueCheckInOut, false, false, null);
                                }
                            }

                        } else {
                            EffortApplication.logToDefaultHelper("WorkActivity", "ActionVisibleFAILED" + filteredActionSpecIte.toString());
                        }
                    }
                });


                flatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        arg0.setEnabled(false);
                        // Sending to an external user needs the server-side work id. A work
                        // without one has not been synced yet and is refused.
                        if (currentWork != null && currentWork.getGlobalWorkId() != null) {
                            ActionAccessChecker accessChecker = ActionAccessChecker.getInstance(getApplicationContext());
                            final ActionSpec actionSpec = (ActionSpec) flatButton.getTag();
                            Long workSpecRowId = accessChecker.getWorkSpecRowId(actionSpec.getActionId());
                            ExternalFillTask externalFillTask = new ExternalFillTask(actionSpec.getActionId(), workSpecRowId,
                                    currentWork.getLocalWorkId(), currentWork.getGlobalWorkId());
                            externalFillTask.execute();
                            currentDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), "Please sync the work first",
                                    Toast.LENGTH_LONG).show();
                            arg0.setEnabled(true);
                            actionButton.setEnabled(true);
                            currentDialog.dismiss();
                        }
                    }
                });

                parentLayout.addView(raisedButton);
                // The second button is added only for actions that were given a tag above.
                if (flatButton.getTag() != null) {
                    parentLayout.addView(flatButton);
                }
                // The view is set and the dialog shown from inside the loop, so it is shown once
                // the first action has a button.
                dialog.setView(scrollv);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

        } else {
            // Nothing can be offered, so the dialog explains why.
            final AlertDialog currentDialog = dialog;
            TextView headingTextView = scrollv
                    .findViewById(R.id.heading);
            TextView cancelButton = scrollv
                    .findViewById(R.id.cancelButton);
            setTextThemeColor(cancelButton);
            cancelButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.dismiss();
                        }
                    });
            // At least one action passed the rules, but none was visible. The first non-empty rule
            // message among those actions is shown, with a fixed text as fallback.
            if (conditionFalse && filteredActionSpecIds.size() > 0) {
                String message = null;
                for (Long actionSpecId : filteredActionSpecIds) {
                    // This uses the ruleMessages field, not the local of the same name declared in
                    // the condition block above.
                    message = ruleMessages.getRuleMessage(actionSpecId);
                    if (!TextUtils.isEmpty(message)) {
                        break;
                    }
                }
                if (TextUtils.isEmpty(message)) {
                    message = "You can't perform the action as per the given rules by admin";
                }
                headingTextView.setText(message);
                dialog.setView(scrollv);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            } else {
                // The heading is set here, but the dialog is shown only when some candidate had
                // conditions. Otherwise nothing appears.
                headingTextView.setText(R.string.no_valid_next_action);
                if (ruleFailMessages.size() > 0) {
                    for (int i = 0; i < ruleFailMessages.size(); i++) {
                        TextView failMessageView = new TextView(this);
                        failMessageView.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources().getDimensionPixelSize(R.dimen.dialog_margin));
                        failMessageView.setTextAppearance(this, android.R.style.TextAppearance_Large);
                        failMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // A candidate with conditions but no fail message is listed as "Rule
                        // failed".
                        if (ruleFailMessages.get(i) != null) {
                            failMessageView.setText("" + ruleFailMessages.get(i));
                        } else {
                            failMessageView.setText("Rule failed");
                        }
                        parentLayout.addView(failMessageView);
                    }
                    dialog.setView(scrollv);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    return;
                }
            }
        }
    }
}
