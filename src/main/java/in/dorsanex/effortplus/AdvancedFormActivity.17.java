package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormRecord2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Screen for viewing and editing one form; it also acts as the host its field controllers call
 * back into, and handles the options menu, picker and spinner callbacks, and the broadcasts for
 * downloads and sync.
 */
public class AdvancedFormActivity extends BaseActivity implements FormEditorHost, TabLayout.c_2, CriteriaResultListener {
    CriteriaResultListener listener;
    private FormRepository formRepository;
    private FormSpecRepository formSpecRepository;
    private ActionSpecDao fieldValueStore;
    private AccessRepository formSaver;
    private InventoryStore actionStore;
    private PreferenceStore preferences;
    private ConfigLoader bluetoothStore;
    private FieldRenderer fieldViewStore;
    boolean isDirty;
    boolean isLoading;
    HashMap<String, Long> fieldIdMap = new HashMap<>();
    HashMap<String, FieldSpec> itemLookup = new HashMap<>();
    private FormMode formMode;
    private FormType actionMode;
    private Long actionSpecId;
    private long formSpecId;
    private String formKey;
    private Long localFormId;
    private boolean isDraft;
    private ProgressDialog syncWaitDialog;
    private String formName;
    private SQLiteDatabase sqlDatabase;
    private LinearLayout formContainer;
    private Context context;
    Menu optionsMenu;
    private String actionLabel;

    private ConcurrentHashMap<Long, ChildEntry> formCache2;

    private DownloadCompleteReceiver downloadReceiver;

    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();

    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();

    private ArrayList<Dialog> openDialogs;

    BroadcastReceiver downloadCompleteReceiver;

    private boolean isReadOnly;
    private Button primaryButton;
    private AlertDialog alertDialog;
    private boolean dirty;
    private boolean isEditingDraft = false;
    private boolean hasEditedExistingForm = false;
    private boolean hasEditPermission = false;
    private boolean isCheckInRequested ;
    public boolean editable = false;
    List<Double> amounts = new ArrayList<>();
    private boolean hasWorkflow = false;
    private String downloadFileName;
    private ProgressDialog downloadDialog;
    private boolean isSyncing;
    private boolean isDirty2;
    private boolean isDirty3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.form, menu);
        menu.findItem(R.id.saveForm).setVisible(formMode == FormMode.EDIT);
        menu.findItem(R.id.discardForm).setVisible(formMode == FormMode.EDIT);


        menu.findItem(R.id.editForm).setVisible(canEditForm2());
        // Disable editing of open workflow forms until work has been started
        isLoading = preferences.getBoolean("startWorkMandatoryForActivities", false);
        isDirty = preferences.getBoolean("working", false);

        if (menu.findItem(R.id.editForm).isVisible()) {
            if (actionMode == FormType.OPEN_WORKFLOW_FORM) {
                if (!isInEditMode()) {
                    // editForm stays visible but disabled for an open workflow form outside edit
                    // mode when starting work is mandatory and the "working" flag is off. The menu
                    // is inflated fresh on each call, so it starts out enabled each time.
                    if (isLoading && !isDirty) {
                        menu.findItem(R.id.editForm).setEnabled(false);
                    }
                }
            }
        }
        menu.findItem(R.id.refresh).setVisible(false);
        // workflow menu items
        menu.findItem(R.id.saveWorkflow).setVisible(isReadyToSave());
        menu.findItem(R.id.viewWorkflowStatus).setVisible(isPendingCheckout());
        menu.findItem(R.id.favorite).setVisible(true);
        // isSyncing holds the favorite state. onSaveInstanceState stores the same flag under
        // "marked_as_favorite".
        if (isSyncing) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
            menu.findItem(R.id.favorite).setTitle("Unfavorite");
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
            menu.findItem(R.id.favorite).setTitle("Favorite");
        }
        menu.findItem(R.id.printForm).setVisible(hasFormStatus());
        if (isInEditMode()) {
            menu.findItem(R.id.printWebForm).setVisible(false);
        } else {
            menu.findItem(R.id.printWebForm).setVisible(formSpecRepository.isWebPrintEnabled(formSpecId));

        }
        // hide editing actions on restricted devices
        if (AppUtils.isRestrictedDevice(getApplicationContext())) {
            menu.findItem(R.id.editForm).setVisible(false);
            menu.findItem(R.id.printForm).setVisible(false);
            menu.findItem(R.id.saveForm).setVisible(false);
            menu.findItem(R.id.discardForm).setVisible(false);
            menu.findItem(R.id.saveWorkflow).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
        }

        FormRecord2 form = formRepository.getForm(localFormId);
        Long employeeId = preferences.getLong("employeeId");
        boolean isSaver = false;
        // isSaver is true only when the stored form exists, has a filler id, and that id equals
        // the "employeeId" preference. A missing form or a null filler leaves it false.
        if (form != null && form.getFilledById() != null && form.getFilledById().equals(employeeId)) {
            isSaver = true;
        }
        // These checks run after the restricted-device block, so a form filled by the current
        // employee can still end up with editForm visible.
        if (!isDirty2) {
            if (isSaver) {
                if (hasWorkflow && !isInEditMode()) {
                    if (formSaver.canEdit(localFormId) || isCheckInRequested || dirty) {
                        menu.findItem(R.id.editForm).setVisible(true);
                    }
                }
            }
        }

        // allow editing when the current access permits it
        FormAccess currentSpec = getCurrentSpec();
        if (!isInEditMode()) {
            if (isSaver && currentSpec != null && currentSpec.isEditAllowed()) {
                menu.findItem(R.id.editForm).setVisible(true);
            }
        }

        return true;
    }



    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int viewId = view.getId();
        FormEntity entity = FormEntity.getByViewId(sqlDatabase, viewId);
        // Type 3 stores both the raw and localized date. Type 19 merges the picked date into the
        // existing value and keeps its time. Any other type is saved unchanged but still
        // refreshed.
        if (entity.getType() == 3) {
            entity.setValue(DateField.formatDate(year, monthOfYear, dayOfMonth));
            entity.setDisplayValue(DateField.formatDateLocalized(getApplicationContext(), year, monthOfYear, dayOfMonth));
        } else if (entity.getType() == 19) {
            entity.setValue(DateTimeField.withDate(entity.getValue(), year, monthOfYear, dayOfMonth));
        }
        // The entity is saved before the controller is built and refreshed, so the view and change
        // handlers read the stored value.
        entity.save(sqlDatabase);
        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        fieldBase.refresh();
        onFieldValueChanged(entity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any registered dialog still showing is dismissed here, so its window does not leak when
        // the activity is destroyed.
        if (openDialogs != null) {
            for (Dialog dialog : openDialogs) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Work happens only when focus is lost, once the user has finished with the field.
        if (hasFocus) {
            return;
        }

        hideSoftKeyboard();
        Integer viewId = (Integer) view.getTag(R.id.tag_view_id);
        if (viewId == null) {
            return;
        }

        FormEntity entity = FormEntity.getByViewId(sqlDatabase, viewId);
        if (entity == null) {
            return;
        }

        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        // Only a view belonging to this entity's controller is read back into the entity.
        if (fieldBase.ownsView(view)) {
            ValidationState vs = new ValidationState();
            vs.setValidateMandatory(true);
            vs.setShowErrors(true);
            // A copy is taken before updateFromView so the old and new values can be compared.
            // Leaving a field unchanged then fires no change handlers.
            FormEntity unchangedEntity = entity.copy();
            fieldBase.updateFromView();
            fieldBase.validate(vs);
            if (!FormEntity.isSameValue(unchangedEntity, entity)) {
                onFieldValueChanged(entity);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // isDirty3 is set only by onTouch and cleared in onResume. A selection with no touch
            // before it, such as one made while the layout is built, only restyles the spinner's
            // text and fires no change event.
            if (!isDirty3)
            {
                Integer viewId = (Integer) parent.getTag(R.id.tag_view_id);
                if (viewId != null) {
                    FormEntity entity = FormEntity.getByViewId(sqlDatabase, viewId);
                    if (entity != null) {
                        FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, entity);
                        if (fieldBase != null) {
                            fieldBase.applyTextStyleById((TextView) parent.getChildAt(0), entity.getStyleId());
                        }
                    }
                }
                return;
            }

            Integer viewId = (Integer) parent.getTag(R.id.tag_view_id);
            if (viewId != null) {
                FormEntity entity = FormEntity.getByViewId(sqlDatabase, viewId);
                FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, entity);
                // This path runs after the user has touched a spinner. The view is refreshed
                // before change handlers run, so they see the new selection.
                fieldBase.refreshView(parent);
                onFieldValueChanged(entity);
            }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.saveForm:
                EffortApplication.log("AdvancedFormActivity", "Save button Clicked In Form " + System.currentTimeMillis());
                AppUtils.trackEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
                if (!AppUtils.isSyncRunning(context) && !BackgroundFileTransferService.isRunning) {
                    // The item is disabled while the save dialog is up, so a second tap cannot
                    // start a second save.
                    item.setEnabled(false);
                    showSaveOptionsDialog();
                } else {
                    // While a sync or file transfer is running, the save is either blocked behind
                    // a non-cancelable dialog that offers to interrupt the sync, or, with that
                    // preference off, the sync is interrupted and saving goes ahead.
                    if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                        if (syncWaitDialog == null) {
                            syncWaitDialog = new ProgressDialog(context);
                        }
                        syncWaitDialog.setMessage("Sync in progress, please try again.");
                        syncWaitDialog.setCancelable(false);
                        syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // interrupt current sync process and trigger new sync
                                resetSyncFlags();
                                refreshSyncState();
                                dialog.dismiss();
                            }
                        });
                        syncWaitDialog.show();
                        // The item stays enabled because no save has started, so the user can try
                        // again.
                        item.setEnabled(true);
                    } else {
                        // interrupt current sync process and trigger new sync
                        resetSyncFlags();
                        refreshSyncState();
                        item.setEnabled(false);
                        showSaveOptionsDialog();
                    }
                }
                break;
            case R.id.discardForm:
                showDiscardDialog();
                break;
            case R.id.editForm:
                item.setEnabled(false);
                // edit the form data directly in case of view activity
                if (getIntent().hasExtra("is_from_view_activities") && getIntent().getBooleanExtra("is_from_view_activities", false)) {
                    proceedAfterCheckIn();
                    break;
                }
                AppUtils.trackEvent("menuActionClick", "editForm", "From form", getClass().getSimpleName());
                editForm();
                break;
           case R.id.favorite:
               AppUtils.trackEvent("menuActionClick", "Favourite", "From form", "AdvancedFormActivity");
                   toggleEditMode();
                break;
            case R.id.saveWorkflow:
                AppUtils.trackEvent("menuActionClick", "saveWorkFlow", "From form", getClass().getSimpleName());
                showSubmitConfirmation();
                break;
            case R.id.printForm:
                AppUtils.trackEvent("menuActionClick", "print", "From form", this.getClass().getSimpleName());
                printForm();
                break;
            case R.id.printWebForm:
                // The PDF is only built on the server, so a network connection and a synced remote
                // id are both required.
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, "Please ensure that you are connected to the Internet to download the pdf", Toast.LENGTH_LONG).show();
                    break;
                }
                Long remoteId = formRepository.getRemoteId(localFormId);
                if (remoteId == null) {
                    Toast.makeText(context, "Please Sync the form first in order to download the pdf", Toast.LENGTH_LONG).show();
                    break;
                }
                String filename = "";
                String titleFilename = formSpecRepository.getFormSpecTitle(formSpecId);
                // Default name is "<remoteId>-<timestamp>.pdf".
                filename = remoteId + "-" + AppUtils.getCurrentTimestamp() + ".pdf";
                String fileKey = formSpecRepository.getPdfFileNameField(formSpecId);
                if (fileKey != null) {
                    List<FieldValue2> fieldValues = fieldValueStore.getFieldValues(this.localFormId, fileKey);
                  List<String> displayValues = null;
                    if (fieldValues != null) {
                        displayValues = new ArrayList<>();
                        for (FieldValue2 fieldValue : fieldValues) {

                            displayValues.add(fieldValueStore.getDisplayValue(fieldValue, context));
                        }
                    }
                    // With a name field set, its display values are joined with commas and placed
                    // in front. For example, "A" and "B" with remote id 42 give
                    // "A,B(42-<timestamp>).pdf". An empty value list gives "(42-<timestamp>).pdf".
                    if (displayValues != null) {
                        String modifiedFileName = TextUtils.join(",", displayValues);
                        filename = modifiedFileName + "(" + remoteId + "-" + AppUtils.getCurrentTimestamp() + ").pdf";
                    }
                }
                // The URL has the form <server
                // base>/service/process/pdf/download/<employeeId>/<remoteId>?entityType=1.
                Uri.Builder baseurlformopts = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                        .appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId") + "/" + remoteId);
                baseurlformopts.appendQueryParameter("entityType", "1");
                String downloadUrl = baseurlformopts.build().toString();
                // The progress dialog cannot be dismissed by touch or back while DownloadManager
                // saves the file into the public Downloads folder.
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setMessage("Downloading, please wait...");
                downloadDialog.setCanceledOnTouchOutside(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadFileName = filename;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                        .setMimeType("application/pdf")
                        .setTitle(titleFilename)
                        .setDescription("Downloaded from " + AppUtils.getAppName())
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName)
                        .setAllowedOverRoaming(true);

                request.allowScanningByMediaScanner();

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                break;
            case R.id.viewWorkflowStatus:
                AppUtils.trackEvent("menuActionClick", "viewFlowStatusFlow", "From form", getClass().getSimpleName());
                openWorkflowDetails();
                // The sync flag is switched on before this screen finishes and the workflow
                // details take over.
                SyncService.syncEnabled = true;
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister here pairs with a register in onResume. unregisterReceiver on the
        // Context throws if the receiver was not registered, so the two methods must stay in step.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncDoneReceiver);

        unregisterReceiver(downloadCompleteReceiver);

        // Dialogs are dismissed on pause so none outlives the visible activity.
        dismissActiveDialog();
        EffortApplication.onActivityPaused(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Selected and fixed values are reloaded only when an existing non-draft form is being
        // edited and edit mode is still on.
        if (hasEditedExistingForm && !isEditingDraft) {
            if (isInEditMode()) {
                loadSelectedValues();
                loadFixedValues();
            }
        }
    }

    public void onRejectWorkflowButtonClick(View view) {
        updateWorkflowStatus(-1, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionsResult(this, permissions, grantResults);

        // pass the result on to the field that made the request
        List<FormEntity> entities = FormEntity.getAll(sqlDatabase, null);
        for (FormEntity entity : entities) {
            if (entity.getViewId() == requestCode) {
                FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
                fieldBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void onResubmitWorkflowButtonClick(View view) {
        updateWorkflowStatus(2, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.currentTimeMillis();

        IntentFilter filter = new IntentFilter();
        filter.addAction("download_progress");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadProgressReceiver, filter);
        // register receiver for download service
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("download");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, downloadFilter);

        IntentFilter downloadCompleteFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);
        // Cleared so that selections fired while the screen comes back are not taken as user
        // changes.
        isDirty3 = false;
        boolean wasReadOnly = hasEditPermission;
        hasEditPermission = false;


        IntentFilter syncDoneFilter = new IntentFilter();
        syncDoneFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncDoneReceiver, syncDoneFilter);

        // Sync state is refreshed after the SYNC_DONE receiver is registered, so a finish
        // broadcast sent during the refresh is not missed.
        refreshSyncState();

        AppUtils.checkDeviceSettings(this);
        AppUtils.applyScreenSettings(this);
        AppUtils.refreshAppState(this.getApplicationContext());
        EffortApplication.stopTracking();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The views are captured into the entities before saving, otherwise edits not yet read
        // back from the views would be lost. This happens only in edit mode.
        if (isInEditMode()) {
            captureFormData();
            FormEntity.saveState(getApplicationContext(), sqlDatabase, outState);
        }

        outState.putBoolean("marked_as_favorite",isSyncing);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int viewId = view.getId();
        FormEntity entity = FormEntity.getByViewId(sqlDatabase, viewId);
        // Type 11 stores the raw and localized time. Type 19 replaces only the time part of the
        // existing value and keeps the date.
        if (entity.getType() == 11) {
            entity.setValue(TimeUtils.formatTime(hourOfDay, minute));
            entity.setDisplayValue(TimeUtils.formatTimeLocalized(getApplicationContext(), hourOfDay, minute));
        } else if (entity.getType() == 19) {
            entity.setValue(DateTimeField.withTime(entity.getValue(), hourOfDay, minute));
        }
        entity.save(sqlDatabase);
        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        fieldBase.refresh();
        onFieldValueChanged(entity);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Marks that the user is interacting, so the next onItemSelected is handled as a real
        // change.
        isDirty3 = true;

        // Spinners are made focusable on touch so they later lose focus and onFocusChange can run
        // for them.
        if (view != null && view instanceof Spinner) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens normally.
        return false;
    }

    @Override
    public void showMessage(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    @Override
    public View getFieldView(FormEntity entity) {
        return formContainer.findViewById(entity.getViewId());
    }

    @Override
    public void dismissDialog(Dialog dialog) {
        // The dialog is only recorded here. onDestroy dismisses the recorded dialogs that are
        // still showing.
        if (openDialogs == null) {
            openDialogs = new ArrayList<Dialog>();
        }
        openDialogs.add(dialog);
    }

    @Override
    public void saveFormSpec(long textViewId, ChildEntry selectedChild) {
        // The map is created on first use. A later put with the same text view id replaces the
        // earlier child.
        if (formCache2 == null) {
            formCache2 = new ConcurrentHashMap<>();
        }
        formCache2.put(textViewId, selectedChild);
    }

    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    // The dialog is nulled after dismissal so the next blocked save builds a fresh
                    // one.
                    if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
                        syncWaitDialog.dismiss();
                        syncWaitDialog = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                // Broadcasts without "percentage" are ignored. A missing "fieldSpecId" reads as 0.
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

    void saveWorkItem(DbSession database) {
        FormRecord2 form = null;
       // A localFormId of 0 means no stored form, so a new record is saved instead.
       if (localFormId != 0)
            form = formRepository.getForm(localFormId);
        else
            form = new FormRecord2();
       form.setDirty(true);
       form.setDeleted(false);
       // The modified date is set to the creation date, not to the current time.
       form.setDateModified(form.getDateCreated());
        form.setDraft(isDraft);
        formRepository.saveForm(database, form, false, null);
    }

    @Override
    public void styleLabel(TextView view) {
        // Buttons get text colored from the primary color with no background. Every other label
        // gets black text.
        if (view instanceof Button) {
            this.setTextColorStateFromPrimary(view);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setTextColorStateFromBlack(view);
        }
    }

    @Override
    public Long getRecordId() {
        // Returns actionSpecId as the record id.
        return actionSpecId;
    }
}
