package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.CacheHelper;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.data.EntityStore;
import in.dorsanex.effortplus.data.FieldDefinitionStore;
import in.dorsanex.effortplus.data.FieldRepository;
import in.dorsanex.effortplus.data.FormCacheStore;
import in.dorsanex.effortplus.data.FormDataHelper;
import in.dorsanex.effortplus.data.FormDataStore;
import in.dorsanex.effortplus.y3.FormFieldMapper;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.data.RecordStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.FieldDefinition;
import in.dorsanex.effortplus.model.FieldEntry;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormItem;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.MediaBinding;
import in.dorsanex.effortplus.model.UserPermission;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

//@formatter:off
public class AdvancedFormActivity
    extends BaseActivity
    implements

    // application interfaces
    //
    FormHost,

    // android interfaces
    //
    TabLayout.c_2,

    // application interfaces
    //
    CriteriaResultListener {

  public static boolean isAutoSaveEnabled;
  private FormFieldMapper formFieldMap;
  private long formSpecId;
  private String formKey;
  private SQLiteDatabase database;
  private Long localFormId;
  private boolean followUpJobRequested;
  private boolean deleteFormOnDiscard;
  private Long editModeId;
  private Long actionSpecId;
  private boolean isCheckInRequested;
  private boolean editAllowed;
  private boolean dirty;
  private FormType actionMode;
  private LinearLayout formContainer;
  private FileDownloadReceiver fileDownloadReceiver;
  private Long pendingFormId;
  private PreferenceStore preferences;
  private ConcurrentHashMap<Long, ColumnConfig> columnConfigs;
  private FormRepository formRepository;
  private FieldRepository fieldRepository;
  private ConcurrentHashMap<Long, FieldEntry> fieldEntries;
  private FormDataStore formDataStore;
  private AlertDialog alertDialog;
  private FormCacheStore formCacheStore;
  private RecordStore recordStore;
  private PreferenceStore appPreferences;
  private RecordStore employeeRecordStore;
  private FormDataHelper formDataHelper;
  private EntityStore entityStore;
  Menu optionsMenu;
  private FieldDefinitionStore fieldDefinitionStore;
  CriteriaResultListener criteriaResultListener;
  private boolean isFormLoaded = false;
  private boolean isEditingDraft = false;
  private boolean isSaving = false;
  private boolean isCommentRequired = false;
  private boolean hasPendingChanges = false;
  private ArrayList<FormItem> formItems = null;
  List<Double> numericValues = new ArrayList<>();
  private HashMap<Integer, Long> idsByPosition;

  /**
   * Reacts only to "download_progress" broadcasts that carry a "percentage" extra; the progress is
   * passed on for the field named by the "fieldSpecId" extra.
   */
  public class DownloadProgressReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("download_progress")
          && intent.hasExtra("percentage")) {
        updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
            intent.getExtras().getInt("percentage"));
      }
    }
  }

  /**
   * Creates the entries of a column; group columns may get their instance count from the
   * field's group configuration.
   */
  private void addFieldEntries(ColumnConfig column) {
    // Stays null unless the employee, team type and group all resolve from the field config. A
    // non-null value sends every instance below down the associate path, numbered
    // 1..instanceCount.
    Long empId = null;
    if (column.isGroup()) { // group handling
      FieldDefinition fieldSpec;
      Long teamTypeId;
      Long groupId;
      int groupCount = 0;
      int instanceCount = 1;

      MediaBinding formReferenceText =
          formDataHelper.getBinding(getFormName(), getRecordId());

      if (formReferenceText != null) {
        List<Integer> instanceIds = null;

        // In edit mode, a form that is already stored (localFormId or editModeId set) keeps its
        // stored instance count; a fresh edit starts with the column's minimum. instanceIds is
        // only filled outside edit mode.
        if (isInEditMode()) {
          if ((localFormId != null || editModeId != null)) {
            // form is already loaded, instances stay the same
            instanceCount = getFieldSpecIds(column).size();
          } else {
            instanceCount = column.getMinInstances().intValue();
          }
        } else {
          instanceIds = getFieldSpecIds(column);
          instanceCount = instanceIds.size();
        }

        // fetch group count from the field's config
        fieldSpec = fieldDefinitionStore.getDefinition(formReferenceText.getId(), column.getSpecId());
        if (fieldSpec != null) {
          String config = fieldSpec.getConfig();
          if (config != null) {
            empId = employeeRecordStore.getUserId(getEmployeeId());
            if (empId != null) {
              teamTypeId = fieldRepository.getTeamTypeId(empId);
              if (teamTypeId != null) {
                groupId = entityStore.resolveGroupId(config, teamTypeId);
                if (groupId != null) {
                  groupCount =
                      fieldRepository.getGroupCount(empId, groupId);
                  // A positive group count replaces the count found above without any min/max
                  // bound. A count of 0 keeps the earlier value.
                  if (groupCount > 0) {
                    instanceCount = groupCount;
                  }
                }
              }
            }
          }
        }

        // insert the instances
        for (int i = 1; i <= instanceCount; i++) {
          // The indexed path runs only when empId is null. In that case the group count never
          // replaced instanceCount, so outside edit mode instanceCount equals instanceIds.size(),
          // and instanceIds.get(i - 1) stays in range.
          if (formReferenceText != null && empId != null) {
            FormEntity.createAssociateInstance(this, column.getUniqueId(), null,
                null,
                null, null, null, i);
          } else {
            if (!isInEditMode()) {
              FormEntity.createIndexedInstance(this, column.getUniqueId(), null,
                  null,
                  null, null, null, instanceIds.get(i - 1).intValue());
            } else {
              FormEntity.createInstance(this, column.getUniqueId(), null,
                  null, null, null, null);
            }
          }
        }

        // Group columns with a binding end here and skip the record-based loading below.
        return;
      }

      // this is a non-associate field
      long sourceViewId = saveRecord(column);
      long x2Popup = insertRecord(column);

      // Loading action 1 copies mapped names and paths, or applies stored values for a prefilled
      // column of a stored form. Loading action 2 applies values after turning off auto save.
      if (column.isMapped()) {
        if (isInEditMode()) {
          if (!column.isPrefilled()
              && column.getLoadingAction().intValue() == 1) {
            List<String> mappedNames =
                FormEntity.getMappedNames(this, column);
            List<String> mappedPaths =
                FormEntity.getMappedPaths(this, column);
            for (int c = 0; c < mappedNames.size(); c++) {
              FormEntity.createMappedInstance(this, column, mappedPaths.get(c),
                  mappedNames.get(c), x2Popup, sourceViewId, false);
            }
          } else if (column.isPrefilled() && localFormId != null
              && column.getLoadingAction().intValue() == 1) {
            applyFieldValues(column, false);
          } else if (column.getLoadingAction().intValue() == 2) {
            // Static flag, so this stays off for every instance of the activity until something
            // sets it again.
            isAutoSaveEnabled = false;
            applyFieldValues(column, true);
          }
        } else {
          applyFieldValues(column, false);
        }
      } else {
        List<Long> recordIds;
        if (isInEditMode()) {
          if (localFormId != null) {
            recordIds = loadSubmissionIds(column);
          } else {
            recordIds = queryRecordIds(column);
          }
        } else {
          recordIds = loadSubmissionIds(column);
        }
        if (recordIds != null) {
          // Loading action 1 always creates an instance per record. Action 2 does so only outside
          // edit mode or when a local form exists. With any other action nothing is created.
          if (column.getLoadingAction().intValue() == 1
              || (column.getLoadingAction().intValue() == 2
                  && (!isInEditMode() || (localFormId != null && isInEditMode())))) {
            for (long record : recordIds) {
              FormEntity.createInstance(this, column.getUniqueId(), x2Popup,
                  record, null, null, sourceViewId);
            }
          }
        }
      }
    } else {
      FieldDefinition fieldSpec;
      Long teamTypeId;
      Long groupId;
      int groupCount = 0;
      int maxCount = 0;
      int minCount = 0;
      int instanceCount = 1;


      // Same instance-count rules as the group branch. Here the group count is also bounded by the
      // column's min and max.
      List<Integer> instanceIds = null;
      if (isInEditMode()) {
        if (localFormId == null && editModeId == null) {
          instanceCount = column.getMinInstances().intValue();
        } else {
          // form is already loaded, don't change instance count
          instanceCount = getFieldSpecIds(column).size();
        }
      } else {
        instanceIds = getFieldSpecIds(column);
        instanceCount = instanceIds.size();
      }

      MediaBinding formReferenceText =
          formDataHelper.getBinding(getFormName(), getRecordId());

      // fetch group count from the field's config, bounded by the column's min and max
      if (formReferenceText != null) {
        fieldSpec = fieldDefinitionStore.getDefinition(formReferenceText.getId(), column.getSpecId());
        if (fieldSpec != null) {
          String config = fieldSpec.getConfig();
          if (config != null) {
            empId = employeeRecordStore.getUserId(getEmployeeId());
            if (empId != null) {
              teamTypeId = fieldRepository.getTeamTypeId(empId);
              if (teamTypeId != null) {
                groupId = entityStore.resolveGroupId(config, teamTypeId);
                if (groupId != null) {
                  groupCount =
                      fieldRepository.getGroupCount(empId, groupId);
                  maxCount = column.getMaxInstances();
                  minCount = column.getMinInstances();
                  // The group count is clamped to [min, max]. For example, with min 1 and max 5, a
                  // group count of 8 gives 5 and a count of 3 gives 3. A count of 0 leaves the
                  // earlier instanceCount.
                  if (groupCount > 0) {
                    if (groupCount > maxCount) {
                      instanceCount = maxCount;
                    } else if (groupCount < minCount) {
                      instanceCount = minCount;
                    } else {
                      instanceCount = groupCount;
                    }
                  }
                }
              }
            }
          }
        }
      }

      // insert the instances
      for (int i = 1; i <= instanceCount; i++) {
        // Without a binding, or with an unresolved employee, instanceCount was not changed by the
        // group count, so the indexed path lines up with instanceIds.
        if (formReferenceText != null && empId != null) {
          FormEntity.createAssociateInstance(this, column.getUniqueId(), null, null, null, null, null,
              i);
        } else {
          if (!isInEditMode()) {
            FormEntity.createIndexedInstance(this, column.getUniqueId(), null, null, null, null, null,
                instanceIds.get(i - 1).intValue());
          } else {
            FormEntity.createInstance(this, column.getUniqueId(), null, null, null, null, null);
          }
        }
      }
    }
  }

  /**
   * The order matters: edit mode or unsaved changes block editing first, and a locally created
   * form with add permission is editable even when "modifyForm" is off. Both permissions default
   * to true when unset.
   */
  private boolean canEditForm2() {
    if (isInEditMode()) {
      return false;
    }
    if (dirty) {
      return false;
    }

    boolean addFormPermission = preferences.getBoolean("addForm", true);
    FormRecord2 formEntity = formRepository.getForm(localFormId);

    if (formEntity == null) {
      return false;
    }

    ApprovalRecord2 save1 = getCurrentRecord();
    if (addFormPermission && formEntity.isCreatedLocally()) {
      return true;
    }

    if (!preferences.getBoolean("modifyForm", true)) {
      return false;
    }

    Long empId = preferences.getEmployeeId();
    if (localFormId != null) {
      // A locked local record is never editable, whatever its workflow state.
      if (recordStore.isLocked(localFormId)) {
        return false;
      }
    }

    FormAccess event = getCurrentSpec();
    if (event != null && !event.isEditable()) {
      return false;
    }

    // With no workflow record, only the creator or assignee may edit, and never in
    // OPEN_WORKFLOW_FORM mode.
    if (save1 == null) {
      if (actionMode == FormType.OPEN_WORKFLOW_FORM) {
        return false;
      } else if (formEntity.isCreatedBy(empId) || formEntity.isAssignedTo(empId)) {
        return editAllowed;
      } else {
        return false;
      }
    }

    // Status 3 is never editable.
    if (AppUtils.equalsValue(save1.getStatus(), 3L)) {
      return false;
    }

    Long dateType =
        DateTimeFormatter.getInstance(getApplicationContext()).getUserType(empId);
    if (AppUtils.isActionEditable(save1.getActionId(), dateType, save1.getAssigneeId(),
        save1.getStartTime(), save1.getEndTime(),
        save1.getStatus(), empId,
        getApplicationContext(), save1.getActionType())) {
      return editAllowed;
    }

    // Status 0 with no submitter stays editable; statuses 0 and 2 are otherwise editable only with
    // an editable spec and creator flag 1.
    if (AppUtils.equalsValue(save1.getStatus(), 0L) && save1.getSubmittedBy() == null) {
      return editAllowed;
    }

    if (AppUtils.equalsValue(save1.getStatus(), 0L)
        || AppUtils.equalsValue(save1.getStatus(), 2L)) {
      if (event != null && event.isEditable()
          && save1.getCreatorFlag().longValue() == 1L) {
        return editAllowed;
      }
    }

    return false;
  }

  private FormAccess getCurrentSpec() {
    DbSession empId =
        AppComponents.getInstance(getApplicationContext()).getSession();
    return getSpecForUser(empId);
  }

  /**
   * Whether any line of the given xml holds the opening tag; unreadable input counts as no match.
   */
  private boolean containsTag(String xml, String tag) {
    // Matches line by line and only the bare "<tag>" form: a tag with attributes, or one split
    // across lines, is not found. A read error counts as no match.
    BufferedReader reader = new BufferedReader(new StringReader(xml));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.contains("<" + tag + ">")) {
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  private FormAccess getSpecForUser(DbSession session) {
    return FormStore2.getInstance(getApplicationContext()).getForSession(session, formSpecId);
  }

  /**
   * Stores an entity for every section of the form.
   */
  private void addFormParts() {
    List<FormSection> list =
        ListStore.getInstance(getApplicationContext())
            .getSections(formSpecId);
    for (FormSection source : list) {
      FormEntity tempEntity = new FormEntity();
      // Sections are stored with entity type 0; columns use type 2 in addFormItems.
      tempEntity.setEntityType(0);
      tempEntity.setLabel(source.getLabel());
      tempEntity.setDescription(source.getDescription());
      tempEntity.setPosition(source.getPosition());

      tempEntity.setVisible(true);
      tempEntity.setDeleted(false);
      tempEntity.save(database);
    }
  }

  /**
   * Works only when the form has a field of the requested type, keyed 4 in the returned map.
   * Existing view ids are joined as, e.g., [3, 7] -> "3,7" ("" when none), and entities outside
   * that set are checked. Each value is read as a long id, and rows whose id is not in itemIds are
   * deleted.
   */
  private void removeUnlistedItems(List<Long> itemIds) {
    List<FormEntity> entitiesOfDbList;
    HashMap<Integer, String> options =
        formFieldMap.getFieldsByType(formKey, 1, 4);
    if (options.size() > 0) {
      entitiesOfDbList =
          FormEntity.findByFieldSpecId(database, lookupFieldSpecId(options.get(4)), true);
      List<Integer> itemIdLists = new ArrayList<Integer>();
      for (FormEntity tempEntity : entitiesOfDbList) {
        itemIdLists.add(tempEntity.getViewId());
      }
      String fkExisting =
          itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
              : "";
      List<FormEntity> itemIdEntities =
          FormEntity.findExcluding(database,
              lookupFieldSpecId(options.get(4)),
              options.get(4), fkExisting);
      for (int index = 0; index < itemIdEntities.size(); index++) {
        if (!itemIds.contains(Long.parseLong(itemIdEntities.get(index)
            .getValue()))) {
          FormEntity.delete(database, itemIdEntities.get(index)
              .getRowId());// deleted
        }
      }
    }
  }

  private boolean canSaveAsDraft() {
    // Sign-in, sign-out, rejection and check-in forms can never be saved as drafts.
    if (actionMode == FormType.FILL_SIGN_IN_FORM
        || actionMode == FormType.FILL_SIGN_OUT_FORM
        || actionMode == FormType.FILL_WORK_REJECTION_FORM
        || actionMode == FormType.FILL_WORK_ACTION_REJECTION_FORM) {
      return false;
    }
    if (actionMode == FormType.FILL_CHECK_IN_FORM || isCheckInRequested) {
      return false;
    }
    if (dirty) {
      return false;
    }

    boolean formDraft =
        preferences.getBoolean("allowUserToSaveFormAsDraft", true);
    if (!formDraft) {
      return false;
    } else if (localFormId != null) {
      FormRecord2 formEntity = formRepository.getForm(localFormId);
      if (formEntity != null && !formEntity.isDraft() && !formEntity.isCreatedLocally()) {
        return false;
      }
    }
    return true;
  }

  private ApprovalRecord2 getCurrentRecord() {
    DbSession empId =
        AppComponents.getInstance(getApplicationContext())
            .getSession();
    ApprovalRecord2 save1 = getWorkflowRecord(empId);
    return save1;
  }

  /**
   * Stores an entity for every column of the form and creates its entries.
   */
  private void addFormItems() {
    List<ColumnConfig> items =
        EntityStore.getInstance(getApplicationContext())
            .getColumns(formSpecId);
    // Each column entity gets its spec applied and is saved before its instances are created.
    for (ColumnConfig source : items) {
      FormEntity tempEntity = new FormEntity();
      tempEntity.setEntityType(2);
      tempEntity.setLabel(source.getLabel());
      tempEntity.setUniqueId(source.getUniqueId());
      tempEntity.setPosition(source.getPosition());
      tempEntity.setDataType(source.getDataType());

      tempEntity.setVisible(true);
      tempEntity.setDeleted(false);
      tempEntity.setFlags(source.getFlags());

      tempEntity.applySpec(this, formSpecId);
      tempEntity.save(database);

      addFieldEntries(source);
    }
  }

  /**
   * Same removal rule as removeUnlistedItems, but for one fixed field key instead of a looked-up
   * one.
   */
  private void removeUnlistedItemsB(List<Long> itemIds) {
    List<FormEntity> entitiesOfDbList;

    entitiesOfDbList =
        FormEntity.findByFieldSpecId(database, lookupFieldSpecId("030139c8-ec45-49d1-991d-17ec4ada51db"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormEntity tempEntity : entitiesOfDbList) {
      itemIdLists.add(tempEntity.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormEntity> itemIdEntities =
        FormEntity.findExcluding(database, lookupFieldSpecId("030139c8-ec45-49d1-991d-17ec4ada51db"),
            "030139c8-ec45-49d1-991d-17ec4ada51db", fkExisting);
    for (int index = 0; index < itemIdEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemIdEntities.get(index)
          .getValue()))) {
        FormEntity.delete(database, itemIdEntities.get(index)
            .getRowId());// deleted
      }
    }
  }

  private boolean canSubmitForm() {
    UserPermission permission =
        AccessControl.getInstance(getApplicationContext()).getPermission(formKey);
    if (permission == null) {
      return false;
    } else if (!permission.canSubmit()) {
      return false;
    }

    Long tmpLong =
        DateTimeFormatter.getInstance(getApplicationContext())
            .getUserType(preferences.getEmployeeId());
    FormAccess event =
        FormStore2.getInstance(getApplicationContext())
            .getByFormKey(formKey);
    if (event == null) {
      return false;
    } else if (AppUtils.equalsValue(tmpLong, 0L)
        && (event.isRestricted())) {
      return false;
    }

    if (actionSpecId != null
        && !CacheHelper.getInstance(getApplicationContext()).isActionAllowed(actionSpecId)) {
      return false;
    }

    if (localFormId != null) {
      FormRecord2 formEntity =
          FormRepository.getInstance(getApplicationContext()).getForm(localFormId);
      if (formEntity == null) {
        return false;
      }
      // A stored form that is neither a draft nor created locally, filled for an action, is
      // submittable only while its workflow record has status -1. A missing record blocks
      // submission.
      if (!formEntity.isDraft() && !formEntity.isCreatedLocally() && actionSpecId != null) {
        ApprovalRecord2 save1 =
            FormRepository2.getInstance(getApplicationContext())
                .getByFormId(localFormId);
        return save1 != null && save1.getStatus().longValue() == -1L;
      }
    }
    return true;
  }

  private ApprovalRecord2 getWorkflowRecord(
      DbSession useInfo) {
    // Without a local form there is no workflow record, so canEditForm2 falls back to the
    // creator/assignee rules.
    if (localFormId == null) {
      return null;
    }

    ApprovalRecord2 save1 =
        FormRepository2.getInstance(getApplicationContext())
            .getForSession(
                useInfo, localFormId);
    return save1;
  }

  private void showButton(Button view) {
    view.setVisibility(View.VISIBLE);
    styleLabel(view);
    view.setOnClickListener(this);
  }

  /**
   * Same removal rule as removeUnlistedItems, for another fixed field key.
   */
  private void removeUnlistedItemsC(List<Long> itemIds) {
    List<FormEntity> entitiesOfDbList;
    entitiesOfDbList =
        FormEntity.findByFieldSpecId(database, lookupFieldSpecId("21122eb2-8f55-4167-bf2d-d50596e05354"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormEntity ti : entitiesOfDbList) {
      itemIdLists.add(ti.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormEntity> itemEntities =
        FormEntity.findExcluding(database, lookupFieldSpecId("21122eb2-8f55-4167-bf2d-d50596e05354"),
            "21122eb2-8f55-4167-bf2d-d50596e05354", fkExisting);
    for (int index = 0; index < itemEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemEntities.get(index)
          .getValue()))) {
        FormEntity
            .delete(database, itemEntities.get(index).getRowId());// deleted
      }
    }
  }

  private void showDiscardDialog() {
    if (optionsMenu != null) {
      // The save item is re-enabled here whether or not the discard goes ahead.
      optionsMenu.findItem(R.id.saveForm).setEnabled(true);
    }
    String message;
    String buttonText;
    if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
      message = "App will be closed if you discard the form";
      buttonText = "OK";
    } else {
      message = "Are you sure you want to delete? ";
      buttonText = "DELETE";
    }
    androidx.appcompat.app.AlertDialog.Builder builder =
        new androidx.appcompat.app.AlertDialog.Builder(this);

    builder.setTitle("Confirmation");
    builder.setMessage(message);
    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppUtils.logEvent("menuActionClick",
            "discard", "From form", getClass().getSimpleName());
        // Discarding a draft hands over to the draft-deletion dialog instead of finishing.
        if (isEditingDraft) {
          dialog.cancel();
          showDeleteDraftDialog();
        } else if (deleteFormOnDiscard && formRepository.exists(localFormId)) {
          // the locally stored form is removed with the discard
          formRepository.deleteForm(localFormId, "deleting discarded form");
          setResult(Activity.RESULT_CANCELED);
          finish();
          // In the standalone form app, discarding closes the whole app: every activity in the
          // task on API 16+, then the process, with exit code Menu.NONE (0).
          if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              finishAffinity();
            }
            System.exit(Menu.NONE);
          }
        } else {
          setResult(Activity.RESULT_CANCELED);
          finish();
          if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              finishAffinity();
            }
            System.exit(Menu.NONE);
          }
        }
      }
    });

    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    final Dialog dialog = builder.create();

    // Only the dialog buttons can close it.
    dialog.setCanceledOnTouchOutside(false);

    dialog.show();
  }

  /**
   * Launch form edit activity.
   *
   * @param context android context
   * @param formSpecId form descriptor id
   * @param actionMode form use case
   * @param localWorkId local work id
   * @return Intent
   */
  public static Intent createEditIntent(Context context,
      long formSpecId, FormType actionMode, long localWorkId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    // The intent always carries the newest spec id for the given form, not the one passed in.
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestSpecId(Long.valueOf(formSpecId)).longValue();
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("localWorkId", localWorkId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", actionMode);
    // Only the edit intent sets this flag; the new-form and fill-action intents leave it out.
    intent.putExtra("AdvancedFormActivity.EXTRA_SLATE_DOC_CAPTURE_FROM", true);
    return intent;
  }

  /**
   * Same removal rule as removeUnlistedItems, for another fixed field key.
   */
  private void removeUnlistedItemsD(List<Long> itemIds) {
    List<FormEntity> entitiesOfDbList;

    entitiesOfDbList =
        FormEntity.findByFieldSpecId(database, lookupFieldSpecId("cad41e73-3709-431d-8785-cab7f6b0c9ee"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormEntity ti : entitiesOfDbList) {
      itemIdLists.add(ti.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormEntity> itemEntities =
        FormEntity.findExcluding(database, lookupFieldSpecId("cad41e73-3709-431d-8785-cab7f6b0c9ee"),
            "cad41e73-3709-431d-8785-cab7f6b0c9ee", fkExisting);
    for (int index = 0; index < itemEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemEntities.get(index)
          .getValue()))) {
        FormEntity
            .delete(database, itemEntities.get(index).getRowId());// deleted
      }
    }
  }

  private void startLocationCapture(boolean saveAsDraft) {
    String setting =
        appPreferences.getString("locServCheckInCheckOut", "1");

    Intent intent =
        LocationCaptureActivity.newIntent(getApplicationContext());
    Bundle data = new Bundle();
    data.putBoolean("isLocationCheckMandatory", false);

    // Setting "2" suppresses the location dialog and passes the setting as the required accuracy.
    // Any other value shows the dialog. The result comes back with request code 1.
    if (setting.equals("2")) {
      data.putBoolean("showDialog", false);
      data.putString("key_reqLocAccuracy", setting);
    } else {
      data.putBoolean("showDialog", true);
    }
    data.putBoolean("captureSelfie", false);

    data.putInt("currentAction", 5);
    data.putBoolean("saveAsDraft", saveAsDraft);
    intent.putExtras(data);
    startActivityForResult(intent, 1);
  }

  /**
   * Launch new document process
   *
   * @param context Android Context
   * @param espId form spec id
   * @return Intent
   */
  public static Intent createNewFormIntent(Context context,
      long espId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestSpecId(Long.valueOf(espId)).longValue();
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", FormType.NEW_FORM);
    return intent;
  }

  /**
   * Deletes the stored children of the entity whose values are not in the saved list and removes
   * their views.
   *
   * @param entity
   * @param savedViewIds
   */
  private void removeDeletedViews(FormEntity entity, List<Long> savedViewIds) {
    // Each value must parse as a long. Unlisted rows are deleted by view id, and their views are
    // assumed to sit directly inside a LinearLayout.
    List<FormEntity> items;
    items =
        FormEntity.findByFieldSpecId(database, entity.getFieldSpecId(), true);
    for (FormEntity ti : items) {
      if (!savedViewIds.contains(Long.valueOf(ti
          .getValue()))) {
        FormEntity.delete(database, ti.getViewId());
        View destroyView = formContainer.findViewById(ti.getViewId());
        ((LinearLayout) destroyView.getParent()).removeView(destroyView);
      }
    }
  }

  /**
   * dirty, isEditingDraft and isSaving are not reset here.
   */
  private void resetFlags() {
    hasPendingChanges = false;
    isFormLoaded = false;
    followUpJobRequested = false;
    deleteFormOnDiscard = false;
    isCommentRequired = false;
  }

  /**
   * Form entry point by process
   *
   * @param context android context
   * @param form_id form spec id
   * @param actionSpecId action spec id
   * @param localWorkId local work id
   * @return Intent
   */
  public static Intent createFillActionIntent(Context context,
      long form_id, long actionSpecId, long localWorkId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestSpecId(Long.valueOf(form_id)).longValue();
    // As with the other factories, the newest spec id replaces form_id.
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("localWorkId", localWorkId);
    intent.putExtra("action_spec_id", actionSpecId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
    return intent;
  }

}
