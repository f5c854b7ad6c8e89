package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.ActionSpecRepository4;
import in.dorsanex.effortplus.y3.ApprovalRuleStore;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.FormDataStore;
import in.dorsanex.effortplus.y3.FormGroupStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.data.WorkSpecToolConfigurationStore;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionSpecCondition;
import in.dorsanex.effortplus.model.ActionStatus;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormGroup;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.TimeRange;
import in.dorsanex.effortplus.model.UserInfo;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpecToolConfigurationsDto;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.provider.ProgressGroup;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkActivity extends BaseActivity implements CriteriaResultListener, ValueChangeListener, CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    private WorkActivity hostActivity;

    private TextView titleText2;

    private TextView statusText;

    private ImageView indicatorImage;
    private TextView createdByView;
    private TextView modifiedByView;

    private LinearLayout createdByLayout;
    private LinearLayout modifiedByLayout;

    private TextView durationView;
    private TextView employeeTextView;

    TextView completeTimeTextView;

    private LinearLayout buttonsLayout;
    private Button actionButton2;
    private LinearLayout attachmentsLayout;
    private ProgressBar progressBar2;

    private FormRepository customerRepository;

    private WorkStatusRepository actionStore;

    private AccessRepository actionsLister;

    private DateTimeFormatter employeeDirectory;

    private WorkRepository workRepository;

    LinearLayout detailsContainer;

    private InvitationDao actionFilter;

    private androidx.appcompat.app.b_2 progressDialog2;

    private FormDataStore formDataStore;

    private TextView deadlineView;

    TextView completedStatusView;

    private ActionSpecRepository3 actionHelper;
    private ActionRuleEvaluator actionRuleEngine;

    private WorkSpecToolConfigurationStore toolConfigurationStore;

    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");

    private long currentWorkId;
    private String workName;

    /**
     * Static, so the selection is shared by every instance of this activity.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();

    private long workSpecId;

    private String currentActionLabel;
    private String actionNoun;

    private String pendingFormName;
    private int pendingRequestCode;
    private String attachmentLabel;

    private ArrayList<FormEntry> formEntries;

    /**
     * Static status texts shared by every instance.
     */
    private static String completedStatus;
    private static String inProgressStatus;
    private static String yetToStartStatus;
    private static String overdueStatus;
    private static String lastWorkStatus;
    BroadcastReceiver actionReceiver;

    private Set<Long> hiddenFieldIds;

    private Set<Long> excludedFormIds;

    private boolean editMode;
    public List<TextView> attachmentViews;

    private Work currentWork;

    private boolean checkInSwitchAllowed;

    private boolean enforceLocationMandatory;

    private LinearLayout attachmentsSection;

    boolean draftFormFlag;

    private String deviationsTargetValue;


    /**
     * Does nothing in edit mode. Everything shown depends on the time range of the work's form.
     */
    private void refreshStatus(DbSession db) {

        if (!editMode) {
            indicatorImage.setVisibility(View.VISIBLE);

            TimeRange timeRange = TimeRange.find(db,
                    currentWork.getFormSpecId(),
                    currentWork.getFormId());
            Date endDate;
            Date startDate;

            Long employeeId;
            if (timeRange != null) {
                employeeId = timeRange.getEmployeeId();
                startDate = timeRange.getStartTime();
                endDate = timeRange.getEndTime();
                String timeRangeStr;

                SimpleDateFormat dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
                // A null start drops the start part and its separator. With both times set the
                // text reads "start - end", with only an end it is just the end.
                timeRangeStr = (startDate == null ? "" : (dateFormat.format(startDate) + " - ")) + (endDate == null ? "" : dateFormat.format(endDate));
                durationView.setText("Duration: " + timeRangeStr);
                Date now = new Date();
                Drawable drawable = DrawableCompat.wrap(indicatorImage.getDrawable());

                WorkStatus workStatus = actionStore.getWorkStatus(db, currentWork.getId());
                if (workStatus != null && workStatus.isCompleted()) {
                    if (completedStatusView != null)
                        completedStatusView.setText(completedStatus);
                } else if (workStatus != null && workStatus.getActionSpecId() != null && actionHelper.getActionSpec(db, workStatus.getActionSpecId()) != null) {
                    if (completedStatusView != null)
                        completedStatusView.setText(actionHelper.getActionSpec(db, workStatus.getActionSpecId()).getName());
                }

                if (workStatus != null && workStatus.isCompleted() && workStatus.getCompletedTime() != null) {

                    completeTimeTextView.setText(Html.fromHtml("<b>Completed</b>") + " at " + AppUtils.getDateTimeFormat(getApplicationContext()).format(workStatus.getCompletedTime()));
                }
                // Precedence of the status text and tint: completed time (green), then closed work
                // (red), then past end time (overdue, red), then any recorded action status (in
                // progress, orange), else yet to start (orange).
                if (workStatus != null && workStatus.getCompletedTime() != null) {
                    completeTimeTextView.setText(completedStatus);
                    DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.green));
                } else if (currentWork.getClosedTime() != null) {
                    completeTimeTextView.setText(lastWorkStatus);
                    DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.red));
                } else {
                    if (endDate != null && now.after(endDate)) {
                        completeTimeTextView.setText(overdueStatus);
                        DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.red));
                    } else {
                        if (actionsLister.getActionStatusCount(currentWork.getId()) > 0) {
                            completeTimeTextView.setText(inProgressStatus);
                            DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.orange));
                        } else {
                            completeTimeTextView.setText(yetToStartStatus);
                            DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.orange));
                        }

                    }
                }

                // Acceptance overrides the text set above. Accepted (1) also turns the tint green,
                // while rejected (-1) keeps the earlier tint.
                if (currentWork.getAcceptanceStatus() != null && currentWork.getAcceptanceStatus() == 1) {
                    completeTimeTextView.setText("Accepted.");
                    DrawableCompat.setTintList(drawable, indicatorImage.getResources().getColorStateList(in.dorsanex.effortplus.R.color.green));
                } else if (currentWork.getAcceptanceStatus() != null && currentWork.getAcceptanceStatus() == -1) {
                    completeTimeTextView.setText("Rejected");
                }


                if (employeeId != null) {

                    String employeeName = "";
                    employeeName = employeeDirectory.getEmployeeName(employeeId);
                    employeeTextView.setText("Employee: " + employeeName);


                }

            } else {

                // Without a time range only the indicator is hidden. Duration, status and employee
                // texts keep their earlier values.
                indicatorImage.setVisibility(View.INVISIBLE);

            }
        }
    }


    public static void animateCollapse(final View view, final boolean shouldCollapse) {

        // Measure the view through its own onMeasure to learn the height it wants
        try {
            // Calls onMeasure by reflection with unspecified height and at most the parent's
            // width. Any failure is swallowed, and the height from the view's last measure is used
            // instead.
            final Method m = view.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            m.setAccessible(true);
            m.invoke(
                    view,
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            ((View) view.getParent()).getMeasuredWidth(), View.MeasureSpec.AT_MOST
                    )
            );
        } catch (Exception ignored) {
        }

        final int initialHeight = view.getMeasuredHeight();

        // The start height must be set before the view becomes VISIBLE, so the first frame does
        // not flash at the wrong size.
        if (shouldCollapse)
            view.getLayoutParams().height = 0;
        else
            view.getLayoutParams().height = initialHeight;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With initialHeight 200 and interpolatedTime 0.25, the height is 50 when
                // shouldCollapse is true and 150 when it is false. So true grows the view from 0
                // to its measured height, and false shrinks it to 0.
                int newHeight = (int) (shouldCollapse ? initialHeight * interpolatedTime : initialHeight * (1 - interpolatedTime));
                view.getLayoutParams().height = newHeight;
                view.requestLayout();
                // GONE is set only at the last frame of a shrink, so the view stays laid out while
                // it animates.
                if (interpolatedTime == 1 && !shouldCollapse)
                    view.setVisibility(View.GONE);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        // An acceleration factor below 1 gives a gentle ease-in over the 300 ms.
        a.setInterpolator(new AccelerateInterpolator(0.5f));

        view.startAnimation(a);
    }


    private void addFormEntryRow(FormEntry formEntry) {
        String operator = "";
        if (!TextUtils.isEmpty(formEntry.getName()))
            operator = formEntry.getName();
        String listItemValueStr = "";
        if (!TextUtils.isEmpty(formEntry.getLabel()))
            listItemValueStr = formEntry.getLabel().toString().trim();

        // Only entries explicitly marked visible get a row. A null visibility flag hides the
        // entry.
        if (formEntry.isVisible() != null && formEntry.isVisible()) {
            LinearLayout detailsContainerLayout = new LinearLayout(this);
            detailsContainerLayout.setOrientation(LinearLayout.VERTICAL);


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.separator_height));


            TextView labelTextView = new TextView(this);
            labelTextView.setTextAppearance(hostActivity, android.R.style.TextAppearance_Small);
            labelTextView.setTextColor(getResources().getColor(in.dorsanex.effortplus.R.color.form_view_label_color));

            TextView valueTextView = new TextView(this);
            valueTextView.setTextAppearance(hostActivity, android.R.style.TextAppearance_Medium);
            valueTextView.setTextIsSelectable(true);
            valueTextView.setTextColor(getResources().getColor(in.dorsanex.effortplus.R.color.form_view_value_color));

            // The trimmed label is shown when present, otherwise the entry name.
            if (TextUtils.isEmpty(listItemValueStr)) {
                labelTextView.setText(operator);
            } else {
                labelTextView.setText(listItemValueStr);
            }


            // These three rows keep references to their value views so later status and user
            // updates can fill them.
            if (operator.equalsIgnoreCase("Current Status")) {
                completedStatusView = valueTextView;


                // Placeholder until refreshStatus sets the current status.
                valueTextView.setText(getString(in.dorsanex.effortplus.R.string.created));

            } else if (operator.equalsIgnoreCase("Created By")) {

                createdByView = valueTextView;
                createdByLayout = detailsContainerLayout;


            } else if (operator.equalsIgnoreCase("Modified By")) {

                modifiedByView = valueTextView;
                modifiedByLayout = detailsContainerLayout;

            }

            View separatorView = new View(this);
            separatorView.setBackgroundResource(in.dorsanex.effortplus.R.color.separatorBackground);

            detailsContainerLayout.addView(labelTextView, getLabelLayoutParams());
            detailsContainerLayout.addView(valueTextView, getViewLayoutParams());
            detailsContainerLayout.addView(separatorView, params);
            detailsContainer.addView(detailsContainerLayout);

        }

    }


    private void loadActionLabels() {
        currentActionLabel = getString(in.dorsanex.effortplus.R.string.start_action);
        actionNoun = getString(in.dorsanex.effortplus.R.string.next_action);
        attachmentLabel = getResources().getString(in.dorsanex.effortplus.R.string.add_attachment);
        // Entries are loaded once and reused on later calls.
        if (formEntries == null)
            formEntries = formDataStore.getFormEntries(workSpecId, "2");
        int startOrder = 0;
        if (this.formEntries != null) {
            for (FormEntry entry : formEntries) {
                // Labels from form entries replace the string resource defaults only when
                // non-empty. Names are matched ignoring case.
                if (entry != null && entry.getName().equalsIgnoreCase("Start Action")) {
                    if (!TextUtils.isEmpty(entry.getLabel()))
                        currentActionLabel = entry.getLabel();
                    startOrder = entry.getOrder();

                } else if (entry != null && entry.getName().equalsIgnoreCase("Next Action")) {
                    if (!TextUtils.isEmpty(entry.getLabel()))
                        actionNoun = entry.getLabel();
                    entry.getOrder();

                } else if (entry != null && entry.getName().equalsIgnoreCase("Attachment")) {
                    if (!TextUtils.isEmpty(entry.getLabel()))
                        attachmentLabel = entry.getLabel();
                    // If no Attachment entry appears, pendingRequestCode keeps its earlier value.
                    pendingRequestCode = entry.getOrder();
                }
            }

            setupActionButtons(startOrder,pendingRequestCode,attachmentLabel);
        }else{
            // Without form entries both orders passed are zero.
            setupActionButtons(0,0,attachmentLabel);
        }
    }




    /**
     * Returns the comma-separated ids of the actions that may be taken next on the current work.
     */
    private String collectVisibleFieldIds(DbSession db) {

        List<ActionSpec> visibleActions = new ArrayList<>();
        List<ActionSpec> jobs = new ArrayList<>();
        List conditionedActionKeys = new ArrayList<>();
        WorkStatus workStatus = actionStore.getWorkStatus(db, currentWork.getId());

        FormRecord2 record = null;


        if (workStatus != null && workStatus.getFormId() != null)
            record = customerRepository.getFormRecord(db, workStatus.getFormId());

        if (workStatus != null && workStatus.getActionSpecId() != null) {
            ActionSpec action = actionHelper.getActionSpec(db, workStatus.getActionSpecId());

            // The flow moves on to the next actions when the current action has no form, or when
            // its form record is present and not a draft (a null draft flag counts as not a
            // draft). Otherwise the same action is offered again so its form can be finished.
            if ((action != null && action.getFormSpecId() == null) ||
                    (action != null &&
                            action.getFormSpecId() != null &&
                            workStatus.getFormId() != null &&
                            record != null &&
                            (((record.isDraft() != null && !record.isDraft()) ||
                                    record.isDraft() == null)))) {

                jobs = actionRuleEngine.getNextActions(db, workStatus.getActionSpecId(), currentWork.getId());

            } else if (action != null) {
                // True only when the repeated action's record is a saved draft. It stays false
                // when the record is missing.
                draftFormFlag = action.getFormSpecId() != null && record != null && record.isDraft() != null && record.isDraft();
                jobs.add(action);
            }
        } else {
            // With no current action, every action spec of the work spec is a candidate.
            jobs = actionHelper.getActionSpecs(workStatus.getWorkSpecId());
        }

        // Conditions are checked only when the current action's record exists and is explicitly
        // marked not a draft. A record with a null draft flag passes the check further up but
        // skips this filtering, so every next action stays.
        if (workStatus != null && workStatus.getActionSpecId() != null &&  jobs != null && jobs.size() > 0 && workStatus.getFormId() != null && record != null && record.isDraft() != null && !record.isDraft()) {
            ApprovalRuleStore approvalRuleStore = ApprovalRuleStore.getInstance(getApplicationContext());
            ActionRecordRepository actionRecordRepository = ActionRecordRepository.getInstance(getApplicationContext());
            ActionSpecDao jobHelper = ActionSpecDao.getInstance(getApplicationContext());


            for (int i = 0; i < (jobs.size()); i++) {
                ArrayList<ActionSpecCondition> actionSpecConditions = approvalRuleStore.getConditions(db, workStatus.getActionSpecId(), jobs.get(i).getId());

                if (actionSpecConditions != null && actionSpecConditions.size() > 0) {
                    conditionedActionKeys.add(jobs.get(i).getUniqueId());
                    // The first condition's join type sets the start value: 0 joins with OR, otherwise AND
                    boolean finalFlag = actionSpecConditions.get(0).getJoinType().intValue() != 0;

                    for (int ii = 0; ii < actionSpecConditions.size(); ii++) {
                        ActionSpecCondition actionSpecCondition = actionSpecConditions.get(ii);
                        // Only type 1 conditions are evaluated. Any other type leaves the running
                        // result as it was.
                        if (actionSpecCondition.getType()==1) {

                            FieldValue2 fieldValueForAction = null;

                            FieldSpec fieldSpec = actionRecordRepository.getFieldSpec(db, customerRepository.getFormSpecId(db, workStatus.getFormId()), actionSpecCondition.getFieldId());

                            if (fieldSpec != null) {
                                fieldValueForAction = jobHelper.getFieldValue(db, workStatus.getFormId(), fieldSpec.getId());
                            }
                            // With value source 1 the field is read from the work's own form, not
                            // from the form saved for the current action. That replaces any value
                            // found just above.
                            if (actionSpecCondition.getValueSource() != null && actionSpecCondition.getValueSource() == 1){
                                fieldSpec = actionRecordRepository.getFieldSpec(db, customerRepository.getFormSpecId(db, currentWork.getFormId()), actionSpecCondition.getFieldId());
                                if (fieldSpec != null) {
                                    fieldValueForAction = jobHelper.getFieldValue(db, currentWork.getFormId(), fieldSpec.getId());
                                }

                            }

                            if (fieldValueForAction != null) {

                                boolean flag = AppUtils.evaluateCondition(db, fieldValueForAction.getValue(), fieldValueForAction.getDisplayValue(), fieldSpec.getType(), actionSpecCondition);


                                // Conditions fold strictly left to right with no precedence. Join
                                // types [1, 0] over A, B, C give ((start && A) && B) || C, where
                                // start comes from the first join type, so reordering conditions
                                // changes the result.
                                if (actionSpecCondition.getJoinType() == 0) {
                                    finalFlag = finalFlag || flag;
                                } else {
                                    finalFlag = finalFlag && flag;
                                }

                            }else {
                                finalFlag = false;
                            }
                        }

                    }
                    if(finalFlag) {
                        visibleActions.add(jobs.get(i));
                    }
                } else {
                    // Actions with no conditions are always kept.
                    visibleActions.add(jobs.get(i));
                }
            }
        } else {
            visibleActions = jobs;
        }


        String fieldIds = "";
        if (visibleActions != null && visibleActions.size() > 0) {
            for (ActionSpec jobSpec : visibleActions) {
                if (jobSpec != null) {
                    if (workRepository.isActionVisible(jobSpec,currentWork)) {
                        // A disallowed action is left out of the result, and the work is removed
                        // from actionFilter each time this happens.
                        if(!currentWork.isActionAllowed(jobSpec.getId(),currentWork)){
                            actionFilter.removeWork(currentWork.getId());
                            continue;
                        }
                        // Builds a comma-separated id list, for example 12 then 15 gives "12,15".
                        // The result is empty when no action qualifies.
                        fieldIds = fieldIds + (TextUtils.isEmpty(fieldIds) ? jobSpec.getId() : ("," + jobSpec.getId()));

                    }
                }
            }
        }

        return fieldIds;
    }


    /**
     * Returns null unless the fragment tagged "formEdit" is a FormFragment.
     */
    private JobActions getFormEditFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("formEdit");
        if (f == null)
            return null;
        else if (!(f instanceof FormFragment))
            return null;
        return (JobActions) f;


    }

    private TaskProgressItem buildProgressItem(FormGroup group, ActionSpec actionSpec) {
        TaskProgressItem item = new TaskProgressItem();
        item.setWorkId(currentWorkId);
        item.setWorkSpecId(workSpecId);
        item.setAction(actionSpec);
        item.setGroupId(group.getId());
        item.setGroupName(group.getName());

        ActionStatus status = actionsLister.getActionStatus(currentWorkId, actionSpec.getId());
        item.setActionStatus(status);
        Boolean tracked = null;
        boolean enable = matchesTrackedWork(actionSpec.getId());
        // No action status means pending. Only in that case can matchesTrackedWork hide the item,
        // by forcing it invisible.
        if (status == null) {
            item.setStatus(TaskProgressItem.ProgressStatus.PENDING);
            if(enable)
                tracked=false;

        } else {
                if (status.getFormId() != null) {
                    FormRecord2 formRecord =customerRepository.getFormRecordById(status.getFormId());
                    if(formRecord!=null && formRecord.isDraft()!=null && formRecord.isDraft()){
                        item.setStatus(TaskProgressItem.ProgressStatus.DRAFT);
                    }
                    else {
                        item.setStatus(TaskProgressItem.ProgressStatus.COMPLETED);
                        if (formRecord != null) {
                            // Deviation takes precedence over validation, and validation over
                            // accountant feedback. Feedback applies only when matchesTrackedWork
                            // holds.
                            if (matchesFirstStatus(actionSpec.getId(), formRecord))
                                item.setStatus(TaskProgressItem.ProgressStatus.DEVIATION);
                            else if (matchesSecondStatus(actionSpec.getId(), formRecord))
                                item.setStatus(TaskProgressItem.ProgressStatus.VALIDATION);
                            else if (enable)
                                item.setStatus(TaskProgressItem.ProgressStatus.ACCOUNTANT_FEEDBACK);
                            // Uses the modified time only when a modifier is set and the record
                            // has no local changes pending. Otherwise the created time is used.
                            item.setCompletedTime((formRecord.getModifiedBy() != null && (formRecord.isLocallyModified() == null || !formRecord.isLocallyModified())) ? formRecord.getModifiedTime() : formRecord.getCreatedTime());

                        }
                    }
                }
                else
                    item.setStatus(TaskProgressItem.ProgressStatus.COMPLETED);
            }
        // When tracked is unset, visibility falls back to the repository rule for the action and
        // work.
        item.setVisible(tracked == null ? workRepository.isActionVisible(actionSpec,currentWork) : tracked);
        return item;
    }


    private List<ProgressGroup> buildActionGroup() {
        List<ProgressGroup> actionGroups = new ArrayList<ProgressGroup>();

        WorkSpecToolConfigurationsDto workSpecToolConfigurations = toolConfigurationStore.getConfiguration(workSpecId);

        // No tool configuration, or a tool that does not apply to this work, gives an empty list.
        if(workSpecToolConfigurations == null) return actionGroups;
        if (!toolConfigurationStore.isToolApplicable(workSpecId,
                workSpecToolConfigurations.getToolId(), currentWorkId)) return actionGroups;
        ActionSpecRepository4 actionSpecRepository3 = ActionSpecRepository4.getInstance(getApplicationContext());

        UserInfo managerTrainer = actionSpecRepository3.getUser(workSpecToolConfigurations.getUserId());
        ProgressGroup actionGroup = new ProgressGroup();
        actionGroup.setWorkId(currentWorkId);
        actionGroup.setWorkSpecId(workSpecId);
        actionGroup.setGroup(null);
        actionGroup.setToolGroup(true);
        // The tool group is always reported as completed at the time it is built, with one item
        // for the configured user.
        Date actionGrpCompleteTime = new Date();

        List<TaskProgressItem> actionItems = new ArrayList<>();
        TaskProgressItem actionItem = new TaskProgressItem();
        actionItem.setWorkId(currentWorkId);
        actionItem.setWorkSpecId(workSpecId);
        actionItem.setAction(null);
        actionItem.setGroupId(null);
        actionItem.setToolId(workSpecToolConfigurations.getToolId());

        actionItem.setUserId(managerTrainer.getId());
        actionItem.setGroupName(managerTrainer.getName());
        actionItem.setStatus(TaskProgressItem.ProgressStatus.COMPLETED);
        actionItems.add(actionItem);
        actionGroup.setCompleted(true);
        actionGroup.setItems(actionItems);
        actionGroup.setCompletedTime(actionGrpCompleteTime);

        if (!actionItems.isEmpty())
            actionGroups.add(actionGroup);
        return actionGroups;
    }

    private List<ProgressGroup> buildProgressGroups() {
        Map<Long, List<ActionSpec>> jobSpecMap = actionHelper.getActionSpecsByGroup(workSpecId);
        // Both sets are rebuilt on every call, so they reflect only the last build.
        if(hiddenFieldIds == null)
            hiddenFieldIds = new HashSet<Long>();
        else
            hiddenFieldIds.clear();
        if(excludedFormIds == null)
            excludedFormIds = new HashSet<Long>();
        else
            excludedFormIds.clear();
        Set<Long> groupIds = jobSpecMap.keySet();
        boolean ungrouped = groupIds.contains(FormGroup.UNCATEGORIZED_ID);
        boolean ungroupedIntroduced = false;
        List<FormGroup> groups = new ArrayList<FormGroup>();
        // Group lookup runs only when there are ids. The uncategorized group is appended last,
        // after the groups returned by the store.
        if(groupIds.size() > 0) {
            String statement = TextUtils.join(",", groupIds);
            groups = FormGroupStore.getInstance(getApplicationContext()).getGroups(statement);
        }

        if(ungrouped) {
            FormGroup ungroupedGrp = new FormGroup();
            ungroupedGrp.setName("Uncategorized group");
            ungroupedGrp.setId(FormGroup.UNCATEGORIZED_ID);
            ungroupedGrp.setWorkSpecId(workSpecId);
            groups.add(ungroupedGrp);
        }

        List<ProgressGroup> progressGroups = new ArrayList<ProgressGroup>();
        for(FormGroup group : groups) {
            ProgressGroup progressGroup = new ProgressGroup();
            progressGroup.setWorkId(currentWorkId);
            progressGroup.setWorkSpecId(workSpecId);
            progressGroup.setGroup(group);
            boolean groupCompleted = true;
            boolean enableActionGroup = false;
            Date groupCompleteTime = null;
            List<TaskProgressItem> progressItems = new ArrayList<TaskProgressItem>();
            // Every group used here comes from the map's key set, so a list is expected for each
            // id.
            for(ActionSpec spec : jobSpecMap.get(group.getId())) {
                TaskProgressItem progressItem = buildProgressItem(group, spec);
                // Recorded before the visibility check, so hidden items still add their action
                // status id.
                if(progressItem.getActionStatus() != null)
                    excludedFormIds.add(progressItem.getActionStatus().getLocalId());
                // Hidden items are skipped before completion is folded in, so they never keep a
                // group from completing.
                if(!progressItem.isVisible()) {
                    hiddenFieldIds.add(spec.getId());
                    continue;
                }
                enableActionGroup = enableActionGroup | (spec.getShowToolGroup() != null && spec.getShowToolGroup() == true);
                groupCompleted = groupCompleted & (progressItem.getStatus() == TaskProgressItem.ProgressStatus.COMPLETED);
                if(groupCompleted) {
                    Date completeTime = progressItem.getCompletedTime();
                    // Keeps the latest completion time. Items at 10:00 and 11:00 give 11:00, and
                    // the first item's time is taken even when it is null.
                    if(groupCompleteTime == null || (completeTime != null && completeTime.after(groupCompleteTime)))
                        groupCompleteTime = completeTime;
                }
                progressItems.add(progressItem);
            }
            progressGroup.setCompleted(groupCompleted);
            progressGroup.setItems(progressItems);
            if(groupCompleted)
                progressGroup.setCompletedTime(groupCompleteTime);
            // Groups whose items are all hidden are left out.
            if(!progressItems.isEmpty())
                progressGroups.add(progressGroup);
            // The tool group is added once, after the first group that asks for it
            if(enableActionGroup && !ungroupedIntroduced) {
                progressGroups.addAll(buildActionGroup());
                ungroupedIntroduced = true;
            }
        }
        return progressGroups;
    }
}
