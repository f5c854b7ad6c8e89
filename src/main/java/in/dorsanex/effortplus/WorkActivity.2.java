package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.data.CheckInRecordRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.EmployeeHelper;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SubordinateHelper;
import in.dorsanex.effortplus.data.WorkActionSpecDao;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.AutoAction;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class WorkActivity extends BaseActivity
    implements CriteriaResultListener, ActivityCallbacks, CriteriaResultCallback,
    CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {
  private WorkRepository workRepository;
  private WorkStatusRepository actionStore;
  private FormSpecRepository formHelper;
  private ActionSpecHelper actionSpecHelper;
  private PreferenceStore preferences;
  private EmployeeHelper employeeHelper;
  private AccessRepository actionsLister;
  private SubordinateHelper actionRepository;
  private DataSync accessRules;
  private WorkActionSpecDao actionHelper;
  private CheckInRecordRepository checkInRecordRepository;

  private ArrayList<FormEntry> formEntries;
  private LinearLayout buttonsLayout;
  private LinearLayout actionLayout;
  private Button actionButton, primaryActionButton;
  private Button attachmentButton;
  private LinearLayout buttonLayout;
  private TextView titleText;
  private TextView statusText;
  public ArrayList<AlertDialog> openDialogs;
  private String deviationsTargetValue, pendingFormName, workName;
  LocationRequest locationRequest;
  private WorkActivity hostActivity;
  CriteriaResultListener criteriaResultListener;

  public ArrayList<Long> actionIds;
  private androidx.appcompat.app.b_2 progressDialog;
  private ProgressBar progressBar;
  public static final h.u JSON_MEDIA_TYPE =
      h.u.c("application/json; charset=utf-8");

  public static Set<Long> selectedActionIds = new ArraySet<>();
  private static String lastWorkStatus;
  private static String inProgressStatus;
  private Work currentWork;
  private long workSpecId;
  private long currentWorkId;
  private long actionId;
  BroadcastReceiver actionReceiver;
  private long parentLocalId;
  private boolean editMode;
  private boolean hasPendingChanges;
  private boolean checkInSwitchAllowed;
  private TextView checkInLabel;
  private SimpleDateFormat dateFormat;
  private FieldStore fieldStore;
  private long lastClickTime;
  private long lastUpdateTime;
  private long lastCheckTime;
  boolean draftFormFlag;
  List<Long> actionSpecIds;
  Long checkedInWorkId;
  boolean isPerformForce;

  /**
   * Saves the current work and then leaves the screen in the way afterAction selects. A null
   * session makes this method open its own session from the factory; otherwise the caller's
   * session is used, and its open transaction is committed here. If prepareWorkSave returns false,
   * nothing below runs and the activity stays open.
   */
  private void saveWork(DbSession session, FormEntryRecord activeCheckIn, int afterAction, String employeeId) {
    DbSession dbSession;
    if (session == null) {
      dbSession = DbHelperFactory.getInstance(getApplicationContext()).openSession();
    } else {
      dbSession = session;
    }

    if (prepareWorkSave(dbSession, false, employeeId)) {
      // Links the check-in record to this work's local id before the status update below, so the
      // record is saved with the link.
      if (activeCheckIn != null) {
        activeCheckIn.setWorkLocalId(currentWork.getLocalId());
        activeCheckIn.setUploadStatus(80);
        checkInRecordRepository.updateRecord(dbSession, activeCheckIn);
      }
      WorkStatus workStatusDto = actionStore.getWorkStatus(dbSession, currentWork.getLocalId());
      EffortApplication.logToDbWith("WorkActivity", "workStatusDto before update inside saveWork method : " + workStatusDto, dbSession);
      // Passes the server work id from the existing status row when there is one, and null
      // otherwise.
      updateWorkAndStatus(dbSession, true, workStatusDto != null && workStatusDto.getWorkId() != null ? workStatusDto.getWorkId() : null, false);
      saveWorkEmployees();
      workRepository.updateWorkStatus(dbSession, accessRules, currentWork.getWorkSpecId(), currentWork, false);
      workRepository.updateWorkCompletion(dbSession, accessRules, currentWork.getWorkSpecId(), currentWork);
      // Commit the open transaction on whichever database is in use.
      if (AppUtils.isSecureDatabaseEnabled()) {
        if (dbSession.getSecureDatabase().inTransaction()) {
          dbSession.setTransactionSuccessful();
          dbSession.endTransaction();
        }
      } else if (dbSession.getDatabase().inTransaction()) {
        dbSession.setTransactionSuccessful();
        dbSession.endTransaction();
      }

      // Replaces the public actionIds field with this work's auto actions and processes each one
      // once, in list order. A null list skips the loop.
      ActionSpecDao actionSpecStore = ActionSpecDao.getInstance(hostActivity);
      actionIds = actionSpecStore.getAutoActionIds(currentWork.getLocalFormId());
      if (actionIds != null) {
        for (Long autoActionId : actionIds) {
          AutoAction autoAction = actionSpecStore.getAutoAction(autoActionId);
          String actionName = actionSpecStore.getActionName(autoAction) + " ";
          String refId = autoAction.getReferenceId();
          AppUtils.processAutoAction(hostActivity, refId, actionName, currentWork.getWorkId(), currentWork.getWorkSpecId());
        }
      }
      // Values 2 and 3 reopen WorkActivity, so no sync is started for them. Every other value,
      // including 4, sets the sync flag and starts a sync before navigating.
      if (afterAction != 2 && afterAction != 3) {
        SyncService.syncEnabled = true;
        AppUtils.startSync(getApplicationContext(), "fromWorkActivityType");
      }
      // 2 opens a blank work of the same spec in edit mode, with _id 0. 3 reopens this work
      // read-only with start_action_required set. 4 opens the assignments screen for this work.
      // Any other value just finishes.
      if (afterAction == 2) {
        Intent newWorkIntent = new Intent(WorkActivity.this, WorkActivity.class);
        newWorkIntent.putExtra("_id", 0L);
        newWorkIntent.putExtra("workSpecId", workSpecId);
        newWorkIntent.putExtra("editMode", true);
        finish();
        startActivity(newWorkIntent);
      } else if (afterAction == 3) {
        Intent replayIntent = new Intent(hostActivity, WorkActivity.class);
        replayIntent.putExtra("editMode", false);
        replayIntent.putExtra("workSpecId", workSpecId);
        replayIntent.putExtra("_id", currentWorkId);
        replayIntent.putExtra("start_action_required", true);
        startActivity(replayIntent);
        finish();
      } else if (afterAction == 4) {
        Intent newWorkIntent = new Intent(this, WorkActionAssignmentsActivity.class);
        newWorkIntent.putExtra("workSpecId", workSpecId);
        newWorkIntent.putExtra("workId", currentWork.getWorkId());
        startActivity(newWorkIntent);
        finish();
      } else {
        finish();
      }
    }
  }

  /**
   * Chooses which layout button becomes the action button. When vis1 <= vis2, or when formEntries
   * is null, button1 is the action button and button2 is the attachment button; otherwise the two
   * swap. Both attachment buttons get attachmentText and open the attachment dialog.
   */
  private void setupActionButtons(int vis1, int vis2, String attachmentText) {
    if(formEntries!=null) {
      if (vis1 <= vis2) {

        actionButton = (Button) findViewById(R.id.button1);
        primaryActionButton = (Button) findViewById(R.id.button2);
        attachmentButton = (Button) findViewById(R.id.add_Attachment_button_Checklist);
      } else {
        actionButton = (Button) findViewById(R.id.button2);
        primaryActionButton = (Button) findViewById(R.id.button1);
        attachmentButton = (Button) findViewById(R.id.add_Attachment_button_Checklist);
      }
      primaryActionButton.setText(attachmentText);
      attachmentButton.setText(attachmentText);
      actionButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The button is disabled before the click is handled, so a second tap during handling
          // does nothing.
          actionButton.setEnabled(false);
          onActionButtonClick(v);
        }

      });
      primaryActionButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          showAttachmentDialog();
        }
      });
      attachmentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showAttachmentDialog();
        }
      });
    }else {
          actionButton = (Button) findViewById(R.id.button1);
          primaryActionButton = (Button) findViewById(R.id.button2);
          attachmentButton = (Button) findViewById(R.id.add_Attachment_button_Checklist);

          primaryActionButton.setText(attachmentText);
          attachmentButton.setText(attachmentText);
          actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              v.setEnabled(false);
              onActionButtonClick(v);
            }
          });

          primaryActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showAttachmentDialog();
            }
          });
          attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showAttachmentDialog();
            }
          });
    }

    actionButton.setVisibility(View.VISIBLE);
    // The attachment buttons are hidden when no work is loaded or the work is closed. The action
    // button is always shown.
    if ((currentWork != null) && (!currentWork.isClosed())) {
      primaryActionButton.setVisibility(View.VISIBLE);
      attachmentButton.setVisibility(View.VISIBLE);
    } else {
      primaryActionButton.setVisibility(View.GONE);
      attachmentButton.setVisibility(View.GONE);
    }
    setButtonTextTheme(actionButton);
    setButtonTextTheme(primaryActionButton);
    setButtonTextTheme(attachmentButton);

  }

  /**
   * Resumes an action after check-in. It takes one of three paths: reopen the draft form, open the
   * action's form spec, or check in directly. The second path may first capture a location.
   */
  private void continueWorkActionSpec(CheckInContext checkInContext) {
    EffortApplication.logToDefaultHelper("WorkActivity", "addWorkActionSpecForCheckInOutContinue called");
    if (draftFormFlag) {
      FormActivity.prepareLaunch(this);
      Intent intent;
      if (preferences.isAdvancedFormEnabled()) {
        EffortApplication.logToDefaultHelper("WorkActivity", "DraftForm : Launching AdvancedFormActi From addWorkActionSpecForCheckInOutContinue method " + checkInContext.toString());
        intent = AdvancedFormActivity.openFormIntent(this, checkInContext.getDraftForm().getId(), checkInContext.getActionSpec().getId(), currentWorkId, false, false, FormConstants.Mode.EDIT, isPerformForce);
      } else {
        intent = new Intent(this, FormActivity.class);
        intent.setAction("fill");
        intent.putExtra("_id", checkInContext.getDraftForm().getId());
        intent.putExtra("form_spec_id", formHelper.getLatestFormSpec(checkInContext.getActionSpec().getFormSpecUniqueId()).getId());
        intent.putExtra("action_spec_id", checkInContext.getActionSpec().getId());
        intent.putExtra("cameFromJobWorks", true);
        intent.putExtra("workLocalFormId", checkInContext.getWork().getLocalFormId());
        intent.putExtra("isPerformForce", isPerformForce);
        intent.putExtra("currentWorkId", currentWorkId);
      }
      startActivityForResult(intent, 1);
    } else {
      EffortApplication.logToDefaultHelper("WorkActivity", "Launch conditions  AdvancedFormActi From addWorkActionSpecForCheckInOutContinue method " + checkInContext.toString());
      if (checkInContext.getActionSpec().getFormSpecUniqueId() != null) {
        FormSpec action = formHelper.getLatestFormSpec(checkInContext.getActionSpec().getFormSpecUniqueId());
        // A missing form spec, or one with id 0, ends the method without opening any form or
        // checking in.
        if (action == null) {
          return;
        }
        long formSpecId = action.getId();
        if (formSpecId == 0L) {
          return;
        }
        // Forms that need the network are not opened while offline. A message is shown instead.
        if (formHelper.requiresNetwork(formSpecId) && !AppUtils.isNetworkAvailable(getApplicationContext())) {
          AppUtils.showNoNetworkMessage(getApplicationContext());
          return;
        }
        // The form record to prefill is chosen in this order: the latest form from the
        // previous-form actions if any exist, then the latest form of this action when
        // useLatestForm is true, and otherwise none. A null useLatestForm counts as false.
        boolean hasForm = actionHelper.hasPreviousFormActions(workSpecId, checkInContext.getActionSpec().getId());
        Boolean useLatestForm = checkInContext.getActionSpec().getUseLatestForm();
        Long formRecordId = null;
        if (hasForm) {
          // The ids are joined with commas, so [4, 9] becomes "4,9".
          String ids = TextUtils.join(",", actionHelper.getPreviousFormActionIds(Long.valueOf(workSpecId), checkInContext.getActionSpec().getId()));
          formRecordId = actionsLister.findLatestFormIdForActions(currentWorkId, ids);
        } else if (useLatestForm != null && useLatestForm) {
          formRecordId = actionsLister.findLatestFormIdForAction(currentWorkId, checkInContext.getActionSpec().getId());
        }

        FormActivity.prepareLaunch(this);
        Intent intent;
        if (preferences.isAdvancedFormEnabled()) {
          EffortApplication.logToDefaultHelper("WorkActivity", "AddWorkActionSpec:CheckInCheckOutContineOptionDtoinFormLaunchInPerformAction " + checkInContext.toString() + ",FormSpecId:" + formSpecId);
          intent = AdvancedFormActivity.editFormIntent(this, formSpecId, checkInContext.getActionSpec().getId(), checkInContext.getWork().getLocalId(), formRecordId);
        } else {
          intent = new Intent(this, FormActivity.class);
          intent.setAction("fill");
          intent.putExtra("form_spec_id", formSpecId);
          intent.putExtra("action_spec_id", checkInContext.getActionSpec().getId());
          intent.putExtra("cameFromJobWorks", true);
          intent.putExtra("workLocalFormId", checkInContext.getWork().getLocalFormId());
          intent.putExtra("currentWorkId", currentWorkId);

          // The form record id is added here only in the hasForm case. A record found through
          // useLatestForm reaches only the advanced form intent.
          if (hasForm) {
            intent.putExtra("latestFormIdForWorkAction", formRecordId);
          }
        }
        startActivityForResult(intent, 1);
      } else if (accessRules.isCheckInEnabled(workSpecId) && checkInContext.getActionSpec().getId() != null) {
        WorkStatus workStatusDto = actionStore.findWorkStatus(currentWork.getLocalId());

        // Location capture is required when the spec makes it mandatory for this action, or when
        // AppUtils requires it given the action of the current status. 0 is passed when the work
        // has no status row.
        boolean requiresLocationCapture =
                actionHelper.isLocationMandatory(workSpecId, checkInContext.getActionSpec().getId().longValue())
                        || AppUtils.isLocationCaptureRequired(getApplicationContext(), checkInContext.getActionSpec().getId(),
                                Long.valueOf(workStatusDto == null ? 0L : workStatusDto.getActionSpecId().longValue()));

        if (requiresLocationCapture) {

          Intent intent = LocationCaptureActivity.newIntent(getApplicationContext());
          Bundle bundle = new Bundle();
          bundle.putBoolean("isLocationCheckMandatory", false);
          bundle.putBoolean("showDialog", false);
          bundle.putBoolean("captureSelfie", false);
          bundle.putInt("currentAction", 5);
          bundle.putBoolean("saveAsDraft", false);
          bundle.putLong("actionSpecId", checkInContext.getActionSpec().getId());
          intent.putExtras(bundle);
          // Request code 5 keeps this result apart from the form launches, which use 1.
          startActivityForResult(intent, 5);
        } else {
          EffortApplication.logToDefaultHelper("WorkActivity","UpdateWorkHistory " + checkInContext.toString());
          // With no form and no location needed, the check-in is recorded directly with 0L and
          // false, and the screen is refreshed.
          checkIn(checkInContext.getActionSpec().getId(), 0L, false);
          refreshUi();
        }
      } else {
        EffortApplication.logToDefaultHelper("WorkActivity","Else:UpdateWorkHistory" + checkInContext.toString());
        checkIn(checkInContext.getActionSpec().getId(), 0L, false);
        refreshUi();
      }
    }

  }

  /**
   * Lists the rejectable actions of the current work as checkboxes, all checked at first.
   * actionSpecIds is rebuilt from that list and then follows the checkbox state. OK rejects the
   * checked actions.
   */
  private void showRejectionDialog() {
    SubordinateHelper invitationHelper = SubordinateHelper.getInstance(getApplicationContext());
    AlertDialog addDialog = new AlertDialog.Builder(hostActivity).create();
    LayoutInflater inflater = LayoutInflater.from(hostActivity);
    ScrollView dialogView = (ScrollView) inflater.inflate(R.layout.custom_dialog_for_work_invitations, null);
    TextView titleView = (TextView) dialogView.findViewById(R.id.dialogTitle);
    titleView.setText("Do you want to reject the following actions?");
    Button okButton = (Button) dialogView.findViewById(R.id.okButton);
    List<Long> rejectableActionIds = invitationHelper.getRejectableActionIds(currentWork);
    if (rejectableActionIds != null && rejectableActionIds.size() > 0) {
      LinearLayout actionLayout = (LinearLayout) dialogView.findViewById(R.id.action_invitations_layout);

      this.actionSpecIds = new ArrayList<Long>();
      for (Long actionSpecId : rejectableActionIds) {
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(10, 0, 0, 0);
        CheckBox newCheckBox = new CheckBox(hostActivity);
        ActionSpec spec = actionHelper.getActionSpec(actionSpecId);
        newCheckBox.setText(spec.getName());
        newCheckBox.setChecked(true);
        this.actionSpecIds.add(actionSpecId);
        newCheckBox.setTag(actionSpecId);
        newCheckBox.setLayoutParams(textViewParams);
        newCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            CheckBox actionCheckBox = (CheckBox) checkBox;
            Long actionSpecId = (Long) actionCheckBox.getTag();
            if (isChecked) {
              WorkActivity.this.actionSpecIds.add(actionSpecId);
            } else {
              // actionSpecId is a Long, so remove(Object) is called. It removes the id by value,
              // not by index.
              WorkActivity.this.actionSpecIds.remove(actionSpecId);
            }
          }
        });
        actionLayout.addView(newCheckBox);
      }
    }
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (actionSpecIds != null && actionSpecIds.size() > 0) {
          // When the work's definition enables a rejection form with a spec id, OK opens that form
          // and rejects nothing directly. Otherwise each checked action's invitation is marked
          // rejected here.
          FormDefinition formDefinitionDto = accessRules.getFormDefinition(workRepository.getWorkSpecIdForWork(currentWorkId));
          if (formDefinitionDto.getRejectionFormEnabled() != null && formDefinitionDto.getRejectionFormEnabled() && formDefinitionDto.getRejectionFormSpecUniqueId() != null) {
            long formRejectionSpecId = formHelper.getLatestFormSpec(formDefinitionDto.getRejectionFormSpecUniqueId()).getId();
            Intent formIntent;
            if (preferences.isAdvancedFormEnabled()) {
              EffortApplication.logToDefaultHelper("WorkActivity", "work rejection form launch");
              formIntent =
                  AdvancedFormActivity.formIntentForAction(WorkActivity.this,
                      formRejectionSpecId, FormConstants.LaunchType.FILL_WORK_ACTION_REJECTION_FORM);
            } else {
              formIntent = new Intent(WorkActivity.this, FormActivity.class);
              formIntent.setAction("fillForWorkActionRejection");
              formIntent.putExtra("form_spec_id", formRejectionSpecId);
            }
            startActivityForResult(formIntent, 1);
          } else {
            for (Long actionSpecId : actionSpecIds) {
              ActionSpec actionSpec = actionHelper.getActionSpec(actionSpecId);
              Work currentWorkDto = workRepository.findWork(currentWorkId);
              // A null rejectable flag counts as not rejectable. Actions without an invitation are
              // skipped.
              if (actionSpec.getRejectable() != null && actionSpec.getRejectable() == true) {
                ActionInvitation invitation = invitationHelper.findInvitation(actionSpec.getId(), currentWorkId, actionId);
                if (invitation != null) {
                  invitation.setRejected(true);
                  invitation.setRejectedTime(new Date());
                  // The rejection time, the dirty flag and the rejecting employee are set together
                  // before the invitation is updated.
                  invitation.setDirty(true);
                  invitation.setRejectedBy(preferences.getString("employeeId"));
                  invitationHelper.updateInvitation(invitation, null);
                  if (currentWorkDto != null) {
                    // Status and completion are recomputed only when the work is still found by
                    // currentWorkId.
                    workRepository.recomputeWorkStatus(accessRules, currentWork.getWorkSpecId(), currentWork);
                    workRepository.recomputeWorkCompletion(accessRules, currentWork.getWorkSpecId(), currentWork);
                  }
                }
              }
            }
          }
        }
        // Runs on every OK press, including when nothing is checked. It refreshes the screen and
        // closes the dialog.
        refreshUi();
        addDialog.dismiss();
      }
    });
    addDialog.setView(dialogView);
    // Touching outside does not close the dialog; the OK button does.
    addDialog.setCanceledOnTouchOutside(false);
    addDialog.show();
  }

}
