package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FormController;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore2;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.FormSpec;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen that hosts an advanced form. It loads details from the server, submits answers, and
 * returns the saved ids to the caller.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {

    private long startTime;
    private long formSpecId;
    private String formName;
    private SQLiteDatabase database;
    private DbSession dbSession;
    private Long localFormId;
    private Long pendingFormId;
    private boolean createFollowUpWorkAfterSave;
    private Long serverFormId;
    private Long localAssignedRouteId;
    private ProgressDialog syncWaitDialog;
    private Long localWorkId;
    private Long activityId;
    private Handler uiHandler;
    private Integer jobStateId;
    private Context context;
    private Long editModeId;
    private Long actionSpecId;
    private boolean isSyncing;
    private boolean isDirty;
    private FormHost.FormMode formMode;
    private FormHost.ActionMode actionMode;
    private LinearLayout formContainer;
    private String checkInReason;
    private Boolean isForceCheckIn;
    private Location checkInLocation;
    private Button saveButton;
    private String action;
    private ArrayList<Dialog> openDialogs;
    private FormHost.ActionMode checkInActionMode;
    private Long checkInFormSpecId;
    private PreferenceStore preferences;
    private ConcurrentHashMap<String, Object> formCache;  // keyed by "<id>_<name>"
    private ConcurrentHashMap<Long, ColumnConfig> columnConfigCache;
    private FormRepository formRepository;
    private ConcurrentHashMap<Long, FieldSpec> fieldSpecCache;
    private ConcurrentHashMap<Long, FormSpec> formSpecCache;
    private FormController formController;
    private AlertDialog alertDialog;
    private InventoryStore inventoryStore;
    private AccessRepository accessRepository;
    private String formKey;
    HashMap<String, Double> fieldTotals;
    private ProjectStore projectStore;
    private ConfigLoader configLoader;
    private boolean isSubmitting;
    CriteriaResultListener criteriaListener;
    private CustomerTag checkInEntity;
    private boolean isEditingDraft = false;
    private boolean hasEditedExistingForm = false;
    private boolean isAutoSave = false;
    private ArrayList<ActionResult> actionResults = null;
    private boolean formLoaded = false;
    List<Double> computedValues = new ArrayList<>();
    private boolean isCommentRequired = false;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> rowValuesByField;
    private boolean isPaused;
    private HashMap<Integer, Long> rowIds;

    // Re-syncs group-backed child fields with the current group membership.
    public void refreshGroupFields() {
        List<FormEntity> formEntities = FormEntity.getAllForms(database);
        for (FormEntity formEntity : formEntities) {
            ColumnConfig columnConfig = formEntity.getColumnConfig(this);
            if (columnConfig.isActive() && columnConfig.getType() == 1) {
                FormEntity newFormEntity = new FormEntity();
                newFormEntity.setFormId(formEntity.getFormId());
                // A record and a table row are created for every active type 1 config before any
                // group ids are known. recordId is used for new fields and tableId for new values.
                long recordId = insertRecord(columnConfig);
                long tableId = saveRecord(columnConfig);
                newFormEntity.setEntityId(tableId);
                newFormEntity.setFormType(14);
                List<Long> groupIds = SessionManager.findIds(this, newFormEntity);
                if (columnConfig.isGroupField()) {
                    String groupIdColumn = columnConfig.getGroupIdColumn();
                    String groupNameColumn = columnConfig.getGroupNameColumn();
                    // Group ids and names come back as two parallel lists, so index i in
                    // groupIdList pairs with index i in groupNameList. The rows are distinct and
                    // sorted by name regardless of case.
                    Cursor cursor = database.rawQuery("SELECT DISTINCT " + groupIdColumn + " AS group_ids, " + groupNameColumn + " AS group_names FROM groups_" + columnConfig.getGroupTable() + " WHERE _id IN (" + TextUtils.join(",", groupIds) + ") ORDER BY UPPER(group_names)", null);
                    List<String> groupIdList = new ArrayList<>();
                    List<String> groupNameList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        groupIdList.add(cursor.getString(0));
                        groupNameList.add(cursor.getString(1));
                    }
                    cursor.close();
                    List<FormEntity> fieldEntities = FormEntity.findFieldsByForm(database, formEntity.getFormId());
                    for (FormEntity fieldEntity : fieldEntities) {
                        // A field whose name is not among the current group ids is deleted from
                        // the database. Its view, looked up by the field id used as the view id,
                        // is then removed from its parent layout.
                        if (!groupIdList.contains(fieldEntity.getFieldName())) {
                            FormEntity.deleteField(database, fieldEntity.getId());
                            View fieldView = formContainer.findViewById(fieldEntity.getId());
                            LinearLayout parent = (LinearLayout) fieldView.getParent();
                            parent.removeView(fieldView);
                        }
                    }
                    // Only multi-value configs get one field per group. Each missing field is
                    // labelled with the group name at the same index.
                    if (!columnConfig.isSingleValue()) {
                        // The fields are read again after the deletions above, so only the
                        // surviving fields count when deciding what to create.
                        List<FormEntity> forms = FormEntity.findFieldsByForm(database, formEntity.getFormId());
                        for (int i = 0; i < groupIdList.size(); i++) {
                            boolean fieldExists = false;
                            for (FormEntity form : forms) {
                                if (TextUtils.equals(form.getFieldName(), groupIdList.get(i))) {
                                    fieldExists = true;
                                }
                            }
                            if (!fieldExists) {
                                FormEntity.createField(this, columnConfig, groupNameList.get(i), groupIdList.get(i), recordId, tableId, false);
                            }
                        }
                    }
                    removeDeletedViews(formEntity, groupIds);
                    // Each group id that has no value row for this form gets a new one. The new
                    // row copies the value already stored under the field name.
                    if (!columnConfig.isSingleValue()) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long fieldKey = groupIds.get(i);
                            if (!FormEntity.fieldExists(database, formEntity.getFormId(), fieldKey)) {
                                String fieldName = groupIdList.get(i);
                                long valueId = insertRecord(columnConfig);
                                String value = FormEntity.findFieldValue(database, formEntity.getFormId(), fieldName);
                                FormEntity.createFieldValue(this, formEntity.getFormId(), valueId, fieldKey, fieldName, value, tableId);
                            }
                        }
                    }
                } else {
                    // Non-group configs are skipped entirely when no ids are found for the probe
                    // entity.
                    if (groupIds == null) {
                        continue;
                    }
                    removeDeletedViews(formEntity, groupIds);
                    if (!columnConfig.isSingleValue()) {
                        if (groupIds != null && groupIds.size() > 0) {
                            for (int i = 0; i < groupIds.size(); i++) {
                                long fieldKey = groupIds.get(i);
                                if (!FormEntity.fieldExists(database, formEntity.getFormId(), fieldKey)) {
                                    long valueId = insertRecord(columnConfig);
                                    FormEntity.createFieldValue(this, formEntity.getFormId(), valueId, fieldKey, null, null, tableId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public HashMap<Integer, HashMap<String, String>> getRowValues(FormEntity formEntity, HashMap<Integer, HashMap<String, String>> rows) {
        // Row values are keyed by the entity id. The result is null when no rows are stored for
        // it.
        return rowValuesByField.get(formEntity.getId());
    }

    @Override
    public Object getRawValue(long id, String name) {
        ConcurrentHashMap<String, Object> formCache = this.formCache;
        if (formCache == null) {
            return null;
        }
        // Keys have the form "<id>_<name>", for example id 42 and name "qty" give "42_qty". A null
        // cache yields null instead of throwing.
        return formCache.get(String.format("%d_%s", Long.valueOf(id), name));
    }

    @Override
    public Drawable getCollapseDrawable() {
        return getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse);
    }

    @Override
    public boolean isFieldLocked(String name) {
        // No field is ever locked in this activity, whatever the name.
        return false;
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public void onFieldAction(String name, FieldMapping mapping, boolean flag, boolean flag2, CheckInContext checkInContext) {
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    /**
     * Posts requestBody as JSON to url off the UI thread. The result is true only for a 200 reply
     * of type SQLITE that passes validation and imports.
     */
    private class FormSubmitTask extends AsyncTask<String, Integer, Boolean> {
        String url;
        String requestBody;

        public FormSubmitTask(String url, String requestBody) {
            super();
            this.url = url;
            this.requestBody = requestBody;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            String errorMessage = "";
            OkHttpClient httpClient = AppUtils.createHttpClient(context);
            RequestBody body = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE, requestBody);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(body);
            requestBuilder.header("Content-Type", "application/json;charset=UTF-8");
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            try {

                Response response = httpClient.newCall(request).execute();

                if (response.code() == 200) {

                    // A "type" header of SQLITE means the body is a database file to import, not
                    // JSON.
                    if (TextUtils.equals("SQLITE", response.header("type"))) {

                        if (AppUtils.isValidDownload(context, response)) {
                            AppUtils.showStatus("Download finished...", context, false);
                            new DialogHolder(context);
                            DatabaseImporter databaseImporter = new DatabaseImporter(context);
                            AppUtils.showStatus("Processing..", context, false);
                            result = databaseImporter.importDatabase(context);

                        }
                    } else {
                        // Any other 200 response is read as JSON. Its "desc" becomes the toast
                        // text and the result stays false.
                        JSONObject responseJSONObject = new JSONObject(response.body().string());
                        if (responseJSONObject.has("desc")) {
                            String desc = responseJSONObject.getString("desc");
                            errorMessage = desc;
                        }

                    }

                } else if (response.code() == 400) {
                    // Status codes not listed here produce no message and no toast.
                    errorMessage = "Bad Request";
                } else if (response.code() == 502) {
                    errorMessage = "Internal Server Error";
                } else if (response.code() == 504) {
                    errorMessage = "Gateway Timeout";
                } else if (response.code() == 4034) {
                    errorMessage = "formField error";
                }

            } catch (IOException e) {
            } catch (JSONException e) {
            } catch (ParseException e) {
            } finally {
                // This runs after the caught exceptions too. The toast is posted to the UI thread
                // because doInBackground runs off it.
                if (!TextUtils.isEmpty(errorMessage)) {
                    final String message = errorMessage;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On failure the form is marked loaded and shown again, so the user keeps the entered
            // data on screen.
            if (!result) {
                formLoaded = true;
                if (ListStore.getInstance(getApplicationContext()).getConfigIds(formSpecId).size() > 1) {
                    isInEditMode();
                }
                showLoadingThenLoad();
            } else {
                dismissActiveDialog();
                // After a successful import, the newest local form id is taken as the saved form.
                localFormId = formRepository.getLatestLocalId();

                // A result intent is set only when no follow-up work is to be created.
                // onSaveComplete runs in both cases.
                if (!createFollowUpWorkAfterSave) {
                    Intent intent = new Intent();
                    intent.putExtra("localFormId", localFormId);
                    intent.putExtra("action_mode", actionMode);
                    // Optional extras are added only when set, so the receiving screen can test
                    // for them with hasExtra.
                    if (localWorkId != null) {
                        intent.putExtra("localWorkId", localWorkId);
                    }
                    if (actionSpecId != null) {
                        intent.putExtra("action_spec_id", actionSpecId);
                    }
                    if (localAssignedRouteId != null) {
                        intent.putExtra("local_assigned_route_id", localAssignedRouteId);
                    }
                    if (activityId != null) {
                        intent.putExtra("activity_id", activityId);
                    }
                    if (jobStateId != null) {
                        intent.putExtra("job_state_id", jobStateId);
                    }
                    // putExtra replaces an existing key, so for check-in forms "action_mode"
                    // carries checkInActionMode instead of actionMode.
                    if (actionMode == FormHost.ActionMode.FILL_CHECK_IN_FORM) {
                        intent.putExtra("entity", checkInEntity);
                        intent.putExtra("checkInReason", checkInReason);
                        intent.putExtra("isForceCheckIn", isForceCheckIn);
                        intent.putExtra("location", checkInLocation);
                        intent.putExtra("action", action);
                        intent.putExtra("action_mode", checkInActionMode);
                        intent.putExtra("formSpecId", checkInFormSpecId);
                    }
                    intent.putExtra("has_edited_existing_form", hasEditedExistingForm);
                    setResult(RESULT_OK, intent);
                }
                onSaveComplete(Boolean.FALSE);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(getString(R.string.loading));
        }
    }

    private class FormDetailsTask extends AsyncTask<String, Integer, Long> {

        boolean isFetchStarted = false;

        public FormDetailsTask(Bundle savedInstanceState) {
        }

        /**
         * For employee "E1" and id 55 the path is service/form/details/E1/55. "isActionForm=true"
         * is appended only when the flag is set, and the signature is added last.
         */
        private String buildDetailsUrl(long id, boolean isActionForm) {
            Uri uri = Uri.parse(getString(R.string.server_base_url));
            Uri.Builder uriBuilder = uri.buildUpon();
            // appendEncodedPath takes the segments as given, without encoding them.
            uriBuilder.appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + id);
            if (isActionForm) {
                uriBuilder.appendQueryParameter("isActionForm", "" + isActionForm);
            }
            AppUtils.appendSignature(getApplicationContext(), uriBuilder, true);
            uri = uriBuilder.build();
            return uri.toString();
        }

        @Override
        protected Long doInBackground(String... params) {

            // A second call on the same instance returns null without fetching.
            if (!isFetchStarted) {
                isFetchStarted = true;
            } else {
                return null;
            }

            FormRepository formRepository = FormRepository.getInstance(getApplicationContext());
            AccessRepository accessRepository = AccessRepository.getInstance(getApplicationContext());

            // The fetch is skipped when the local id is null or 0, when there is no record or
            // server id, and when the enabled flag is unset or false. Every path returns null.
            if (localFormId == null || localFormId == 0) {
                return null;
            }
            final FormRecord formRecord = formRepository.findRecord(localFormId);
            if (formRecord == null || formRecord.getServerId() == null) {
                return null;
            }
            if (formRecord.isEnabled() == null || !formRecord.isEnabled()) {
                return null;
            }


            Long accessCount = accessRepository.getAccessCount(localFormId);
            if (formRecord.getServerId() != null) {
                serverFormId = formRecord.getServerId();
            }
            // The details are requested as an action form only when the access count is above
            // zero.
            boolean isActionForm = accessCount != null && accessCount > 0;
            String url = buildDetailsUrl(formRecord.getServerId(), isActionForm);

            try {
                url = AppUtils.signUrl(url, "");
                PreferenceStore2 preferenceStore = PreferenceStore2.getInstance(getApplicationContext());
                // The URL, the request JSON and the response are kept in preferences under
                // form_details_* keys.
                preferenceStore.put("form_details_url", url);

                String jsonResonse = null;

                String requestJson = AppUtils.getRequestJson(getApplicationContext());
                OkHttpClient httpClient = AppUtils.createHttpClient(getApplicationContext());
                RequestBody body = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE, requestJson);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.post(body);
                requestBuilder.url(url);
                Request request = requestBuilder.build();
                preferenceStore.put("form_details_request_json", requestJson);
                Response response = httpClient.newCall(request).execute();
                jsonResonse = response.body().string();

                preferenceStore.put("form_details_response_json", jsonResonse);

                Object json = new JSONTokener(jsonResonse).nextValue();
                boolean isJsonObject = json instanceof JSONObject;
                JSONObject jsonObject = (JSONObject) json;
                // Codes 7000 and 7001 stop with a toast before parsing. Any other code falls
                // through to the parser.
                if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                    String message = "";
                    int code = jsonObject.getInt("code");
                    if (code == 7000) {
                        message = "Form not found. Please give valid form Id.";
                    } else if (code == 7001) {
                        message = "Form not accessible.";
                    }
                    if (!TextUtils.isEmpty(message)) {

                        final String fMessage = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), fMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                }

                FormJsonParser formJsonParser = new FormJsonParser(getApplicationContext());
                formJsonParser.parse(jsonResonse, false);
                formRepository.updateFetchStatus(localFormId, false);
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // Only network errors are reported to the user; URL and JSON errors end silently.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            }


            return null;
        }

        @Override
        protected void onPostExecute(Long recordId) {

            super.onPostExecute(recordId);
            // This runs even when the fetch returned early, so the container is always cleared and
            // rebuilt.
            dismissActiveDialog();
            formLoaded = true;

            formContainer.removeAllViews();

            boolean answerExists = FileAnswerDb.getInstance(context).hasAnswers(formSpecId);

            // In edit mode with network access and stored file answers, only the loading dialog is
            // shown here.
            if (isInEditMode() && AppUtils.isNetworkAvailable(context) && answerExists) {
                showLoadingDialog(getString(R.string.loading));
            } else {
                showLoadingThenLoad();

            }

            // The local id is looked up again from the server id captured during the fetch.
            if (serverFormId != null) {
                localFormId = formRepository.findLocalIdByServerId(serverFormId);
            }
            // The cleanup dialog appears only for new forms opened with the extra and with the
            // preference enabled. It is posted 250 ms later.
            if (!isInEditMode() && getIntent() != null && getIntent().hasExtra("can_show_from_cleanUp_dialog") && preferences.getBoolean("canShowFormCleanUpDialog", false)) {

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCleanupInfoDialog();
                    }
                }, 250);

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog(getString(R.string.loading));

        }
    }

    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The dialog is closed only for the SYNC_DONE action and only while showing. It is
                // nulled afterwards, so later broadcasts do nothing.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && syncWaitDialog != null && syncWaitDialog.isShowing()) {
                    syncWaitDialog.dismiss();
                    syncWaitDialog = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively, and broadcasts without "percentage" are
            // ignored. A missing fieldSpecId reads as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress")) {
                if (intent.hasExtra("percentage")) {
                    updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
                }
            }
        }
    }

}
