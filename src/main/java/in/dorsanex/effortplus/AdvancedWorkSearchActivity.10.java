package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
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
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Search screen that builds work search criteria from a dynamic form; it handles its own time,
 * date, picker and media callbacks and passes the criteria back to the caller.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		androidx.core.app.a_2.c_2 {

	LinearLayout.LayoutParams fieldLayoutParams;
	// Baseline copy of the fields; editing mode builds it separately from currentFields so later
	// edits do not change it.
	private ArrayList<FormField> originalFields;
	private ArrayList<FormField> currentFields;

    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";
    private boolean editMode;
    private boolean processingOnlineForm;
    private long currentWorkId;
    private FollowUpJob followUpJob;
    private Work followUpWork;
    private long followUpWorkStatusId;
    private long workLocalFormId;
    private boolean showProgress;
    private boolean refreshPending;
    private boolean cameraCaptureRequested;
    private String savedProgressText;
    private TextView titleView;
    private boolean globalSearchEnabled;

    private List<ColumnConfig> formItems;
    private List<FieldSpec> formEntries;
    private long formSpecId;
    private long localFormId;
    private long remoteFormId;
    Context appContext;

    private String mediaPath;
    FormField currentField;
    private String searchQuery;
    boolean allowFocusDate;
    boolean allowFocusPick;
    private ProgressDialog progressDialog;
    ValidationMode saveTiming;
    private int jobStateId;
    private long actionSpecId;
    private boolean hasFieldMappings;
    private boolean isEditable;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;
    // Stays null until mappings are loaded; it is saved to and restored from the instance state
    // bundle.
    private ArrayList<AutoSelectRule> fieldMappings = null;
    private ArrayList<DependencyRule> workFormMappingSpecs = null;
    private boolean cameFromJobStages;
    private boolean cameFromJobWorks;
    private FollowUpJob searchState;

    private String[] yesNoOptions = {"Yes", "No"};
    Context context;

    // Pending media actions stored on a field before the related activity is started
    private Integer ACTION_VIEW_MEDIA = 1;
    private Integer ACTION_DELETE_MEDIA = 2;
    private Integer ACTION_CAPTURE_MEDIA = 3;
    private Integer ACTION_PICK_MEDIA = 4;


    private FormRepository formRepository;
    InvitationDao formStateStore;
    AlertStore choiceStore;
    private ChoiceLookup dropdownStore;
    private FormRepository2 formRepository2;
    private FormSpecRepository workRepository;
    private DateTimeFormatter employeeRepository;
    private PreferenceStore preferences;
    private DataSync onlineWorkHelper;
    private SectionStore sectionDao;

    private ArrayList<FieldValue2> workItems;
    ArrayList<FieldValue2> filteredWorkItems;
    HashMap<String, FilterResult> cachedFilteringResults;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat shortTimeFormat;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
	        case R.id.regularSearch:
		        if(item.isChecked())
			        item.setChecked(false);
		        else
			        item.setChecked(true);
		        // The choice is stored per work as the strings "true"/"false" under
		        // "workGlobalSearch-" plus the work id; for work 42 the key is
		        // "workGlobalSearch-42".
		        preferences.putString("workGlobalSearch-" +currentWorkId, "false");
		        globalSearchEnabled = false;
		        break;

	        case R.id.globalSearch:
                if(item.isChecked())
			        item.setChecked(false);
		        else
			        item.setChecked(true);
    	        preferences.putString("workGlobalSearch-" +currentWorkId, "true");
		        globalSearchEnabled = true;
		        break;

            case R.id.action_advanced_search:
	            AppUtils.logEvent("menuActionClick", "advancedFormSearch", "From advanced form search", this.getClass().getSimpleName());
	            // With online search on, a launch marked as the offline tab still searches
	            // locally; any other launch shows the loading dialog and fetches from the server.
	            if (onlineWorkHelper.getWorkSpec(currentWorkId).isOnlineSearchEnabled()) {
		            if (getIntent() != null && getIntent().hasExtra("offlineTab") &&
			            getIntent().getBooleanExtra("offlineTab", false)) {
			            buildSearchCriteria();
			            showResults();
			            break;
		            }
		            showProgressDialog(getString(R.string.loading));
		            // Criteria must be built before the fetch task starts, because the task works
		            // from them.
		            buildSearchCriteria();
		            new FetchWorksTask().execute();
	            } else {
		            buildSearchCriteria();

		            showResults();
	            }
	            break;

	        case android.R.id.home:
		        onBackPressed();
		        break;

            // Same flow as the advanced search item; a change to one branch usually belongs in
            // both.
            case R.id.action_search:
	            AppUtils.logEvent("menuActionClick", "advancedFormSearch", "From advanced form search", this.getClass().getSimpleName());
	            if (onlineWorkHelper.getWorkSpec(currentWorkId).isOnlineSearchEnabled()) {
		            if (getIntent() != null && getIntent().hasExtra("offlineTab") &&
			            getIntent().getBooleanExtra("offlineTab", false)) {
			            buildSearchCriteria();
			            showResults();
			            break;
		            }
		            showProgressDialog(getString(R.string.loading));
		            buildSearchCriteria();
		            new FetchWorksTask().execute();
	            } else {
		            buildSearchCriteria();
		            showResults();
	            }
            	break;

            case R.id.refresh:
                reloadForm();
                break;
            case R.id.editForm:
	            AppUtils.logEvent("menuActionClick", "editForm", "From advanced form search", this.getClass().getSimpleName());
	            // If a newer spec than formSpecId exists, the screen is relaunched in edit mode
	            // rather than edited in place, so the current instance is finished first.
	            Long returnedFormId = formRepository.getLatestSpecId(formSpecId);
	            if(formSpecId != returnedFormId) {
		            finish();
		            intent = new Intent(this, AdvancedWorkSearchActivity.class);
		            intent.putExtra("_id", localFormId);
		            // The relaunch reuses the spec id from the launching intent, not the newer id
		            // just looked up.
		            intent.putExtra("form_spec_id", this.getIntent().getLongExtra("form_spec_id", 0));
		            intent.putExtra("editMode", true);
		            startActivity(intent);
	            } else {
		            editMode = true;
		            // Both lists are built separately from the same entries so changes made to
		            // currentFields leave originalFields as the untouched baseline.
		            originalFields = buildItems(formEntries);
		            currentFields = buildItems(formEntries);
		            reloadForm();

		            refreshForm(false, true, RefreshSource.FromNormal, false);
	            }
                break;

            case R.id.discardForm:
	            AppUtils.logEvent("menuActionClick", "discard", "From advanced form search", this.getClass().getSimpleName());
	            refreshVisibility();
                break;

	        // Returns true so the base class does not also handle this item; the caller gets
	        // RESULT_CANCELED with a null "searchCriteria" extra.
	        case R.id.action_cancel:
	        	intent = new Intent();
		        intent.putExtra("searchCriteria", (Serializable) null);
		        setResult(RESULT_CANCELED, intent);
		        finish();

		        return true;

            case R.id.viewWorkflowStatus:
	            AppUtils.logEvent("menuActionClick", "viewWorkFlow", "From advanced form search", this.getClass().getSimpleName());
	            openWorkflowDetails();
	            finish();
                break;

            case R.id.favorite:
	            AppUtils.logEvent("menuActionClick", "Favourite", "From advanced form search", this.getClass().getSimpleName());

	            FormRecord2 formRecord = workRepository.getFormRecord(localFormId);
	            // A record with no favorite flag counts as not favorite, so the first tap sets it
	            // to true.
	            Boolean currentStatus = formRecord.getFavorite();
	            currentStatus = currentStatus == null ? false : currentStatus;
	            formRecord.setFavorite(!currentStatus);
		        formRecord.setModifiedTime(new Date());
	            workRepository.saveFormRecord(formRecord, false, null);
	            reloadForm();
	            return true;
        }


        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.logPermissionResults(appContext, permissions, grantResults);
		// 12 is the request code captureImage(12) uses from the capture button, so the capture is
		// retried once permissions are granted.
		if (requestCode == 12) {
			if(AppUtils.arePermissionsGranted(grantResults, permissions, true, this.getApplicationContext())){
				captureImage(12);
			}else{
				Toast.makeText(this, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
    protected void onPause() {
        super.onPause();
	    // The suffix is formSpecId as text, the same key onResume passes to
	    // registerVisibleActivity.
	    EffortApplication.onActivityStartedWithSuffix(this, ""+formSpecId);
    }

    // Reject sends -1 and resubmit sends 2 as the remarks dialog argument.
    public void onRejectWorkflowButtonClick(View view) {
        showRemarksDialog(-1L);
    }
	public void onResubmitWorkflowButtonClick(View view) {
		showRemarksDialog(2L);
	}

	@Override
	protected void onResume() {
		super.onResume();
	    focusCurrentField();
        AppUtils.registerVisibleActivity(this, ""+formSpecId);
        EffortApplication.stopTracking();
	     reloadForm();
        AppUtils.runResumeChecks(appContext);
	    AppUtils.refreshResumeState(appContext);
		AppUtils.updateResumeState(appContext);
		AppUtils.registerResumedActivity(this);

		// The dialog was dismissed in onSaveInstanceState; it is shown again here with the title
		// text saved at that point.
		if (showProgress){
			restoreProgressDialog();
			if (titleView != null){
				titleView.setText(savedProgressText);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The open progress dialog is dismissed before the activity goes away, and showProgress
		// records that onResume must show it again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			showProgress = true;
			savedProgressText = titleView.getText().toString();

			if(titleView != null){
				outState.putString("showProgressText", titleView.getText().toString());
			}
			outState.putBoolean("showProgress", true);
		}
        outState.putLong("localFormId", localFormId);
        outState.putLong("workLocalFormId", workLocalFormId);
		outState.putLong("remoteFormId", remoteFormId);
        outState.putLong("formSpecId", formSpecId);
		outState.putBoolean("editMode", editMode);
		outState.putBoolean("processingOnlineForm", processingOnlineForm);
		outState.putSerializable("originalFields", originalFields);

		// Field values are read from the views in edit mode before currentFields is written into
		// the bundle, so typed edits survive recreation.
		if(editMode) {
			refreshFieldValues(false);
		}
		outState.putSerializable("followUpJob", followUpJob);
        outState.putSerializable("followUpWork", followUpWork);
        outState.putLong("followUpWorkStatusId", followUpWorkStatusId);
		outState.putSerializable("currentFields", currentFields);
		outState.putString("mediaPath", mediaPath);
		outState.putSerializable("pickerViewField", currentField);
		outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
		outState.putSerializable("validationMode", saveTiming);
		outState.putInt("job_state_id", jobStateId);
		outState.putLong("action_spec_id", actionSpecId);
		outState.putBoolean("hasFieldMappingCriteriaEnabled", isEditable);
        outState.putBoolean("hasFieldMappingCriteriaEnabledForWorkActions", hasFieldMappingCriteriaEnabledForWorkActions);
		outState.putBoolean("hasFieldMappings", hasFieldMappings);
        outState.putSerializable("stageJob", searchState);
        outState.putSerializable("mappingSpecs", fieldMappings);
        outState.putSerializable("workFormMappingSpecs", workFormMappingSpecs);
        outState.putBoolean("cameFromJobStages", cameFromJobStages);
        outState.putBoolean("cameFromJobWorks", cameFromJobWorks);


    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// With no current field or view nothing is updated; only the focus call at the end runs.
		if(currentField == null || currentField.getFieldView() == null) {

        }
        else if(currentField.getFieldView() instanceof Button) {
			// The stored value uses shortTimeFormat while the button shows dateFormatter output,
			// so stored and displayed text can differ.
			currentField.setValue(shortTimeFormat.format(AppUtils.toTimeDate(hourOfDay, minute)));
			((Button) currentField.getFieldView()).setText(dateFormatter.format(AppUtils.toTimeDate(hourOfDay, minute)));

            resetFormState(currentField);
            // The form reloads only when that refresh type is allowed and this field triggers it.
            if ((allowFocusDate && currentField.triggersDateRefresh()) || (allowFocusPick && currentField.triggersPickRefresh())) {
                loadFormAsync(RefreshSource.FromNormal);
            }
		} else if(currentField.getFieldView() instanceof LinearLayout){
			// A date-time field keeps the day of its current value, or today when empty, and takes
			// only hour and minute from the picker.
			Date date;

			if(!TextUtils.isEmpty(currentField.getValue()))
				date = DateUtils2.parseDateTime(currentField.getValue());
			else
				date = Calendar.getInstance().getTime();

			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTime(date);
			calendarDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendarDate.set(Calendar.MINUTE, minute);
			// Seconds and milliseconds are zeroed, so picking 14:05 on an empty field gives today
			// at 14:05:00.000.
			calendarDate.set(Calendar.SECOND, 0);
			calendarDate.set(Calendar.MILLISECOND, 0);

			if(currentField != null) {
				currentField.setValue(DateUtils2.formatDateTime(calendarDate.getTime()));
			}

			LinearLayout layout = (LinearLayout) currentField.getFieldView();
			Button datePickerButton = (Button) layout.findViewById(R.id.pick_date_button);
			Button timePickerButton = (Button) layout.findViewById(R.id.pick_time_buton);

			// The value was just set above, so this branch runs only when formatting produced
			// empty text.
			if (TextUtils.isEmpty(currentField.getValue())){
				datePickerButton.setText(getString(R.string.pick_date_text));
				timePickerButton.setText(getString(R.string.pick_time_text));
			}else {
				Date actualDate = DateUtils2.parseDateTime(currentField.getValue());
				SimpleDateFormat formatter = AppUtils.getTimeFormat(this.getApplicationContext());
				datePickerButton.setText(dateFormat.format(actualDate));
				timePickerButton.setText(formatter.format(actualDate));
			}
		}
		focusCurrentField();
	}
    // Picker button that opens FormsActivity in PICK mode; the choice comes back under request
    // code 31.
    void addPickerButton2(final FormField formField, LinearLayout layout) {
        Button pickerButton = new Button(this);
        // setAllCaps exists only from API level 14.
        if (Build.VERSION.SDK_INT >= 14) {
            pickerButton.setAllCaps(true);
        }
        // Removing the background makes the button look like plain link text.
        pickerButton.setBackgroundResource(0);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Field values are read from the views before leaving, so unsaved input is not
                // lost while the picker is open.
                refreshFieldValues(false);
                currentField = formField;
                resetFormState(formField);

                Intent intent = FormsActivity.createIntent(AdvancedWorkSearchActivity.this, formSpecId, FormsActivity.LaunchMode.PICK,
                        localFormId, null, null, null);
                AdvancedWorkSearchActivity.this.startActivityForResult(intent, 31);
            }
        });
        layout.addView(pickerButton, fieldLayoutParams);
        formField.setFieldView(pickerButton);
        formField.setTextColor(getPrimaryColor());
        AppUtils.applyFieldViewStyle(layout, pickerButton, context);
    }
    // The field is disabled when editable is 0, taskStatus is 2, readOnly is true or locked is 1;
    // a null editable, readOnly or locked flag does not disable it.
    void setTextFieldValue(FormField formField, int taskStatus, String currentFieldValue) {
        boolean readonly = formField.getReadOnly() == null ? false : formField.getReadOnly();
        EditText editText = (EditText) formField.getFieldView();
        editText.setText(currentFieldValue);


        if(((formField.getEditable() != null && formField.getEditable() == 0) || (taskStatus == 2)) ||  readonly
                || (formField.getLocked() != null && formField.getLocked() == 1))
            editText.setEnabled(false);
        else
            editText.setEnabled(true);
        editText.setTextColor(formField.getTextColor());
    }
    // Builds two rows of media controls: view and delete, then capture and pick. Each tap records
    // a pending action and its view on the field before any other step runs.
    void addImageControls(final FormField formField, LinearLayout layout) {
        LinearLayout imageControlsLayout = new LinearLayout(this);
        imageControlsLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout editControlsLayout = new LinearLayout(this);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button viewButton = new Button(this);
        viewButton.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.ic_action_full_screen), null, null, null);
        viewButton.setText(R.string.view_image_or_signature_form);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_VIEW_MEDIA);
                formField.setActionView(viewButton);
                currentField = formField;
                focusCurrentField();
                resetFormState(formField);
                FieldValue fieldValue = formField.getFieldValue();
                // Without a local path the view tap does nothing.
                if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(AdvancedWorkSearchActivity.this, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, fieldValue.getMimeType());
                    startActivity(intent);
                }
            }
        });
        viewButton.setId(R.id.view_button);
        editControlsLayout.addView(viewButton, createButtonParams());

        final Button deleteButton = new Button(this);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(appContext.getResources().getDrawable(R.drawable.ic_action_discard), null, null, null);
        deleteButton.setText(R.string.delete_image_or_signature_form);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_DELETE_MEDIA);
                formField.setActionView(deleteButton);
                currentField = formField;
                FieldValue value = formField.getFieldValue();

                String oldPath = value.getLocalPath();

                // The field is cleared and the form refreshed before any file is removed, so the
                // form never points at a deleted file.
                value.setLocalPath(null);
                value.setMimeType(null);
                refreshForm(true,false, RefreshSource.FromNormal, false);
                // Only files inside the app's media directory are deleted, and only when
                // isMediaInUse is false.
                if(!TextUtils.isEmpty(oldPath) && oldPath.startsWith(AppUtils.getMediaDirectory())) {

                    if(isMediaInUse(oldPath)) {
                        // This early return also skips resetFormState for the field.
                        return;
                    }
                    File oldFile = new File(oldPath);
                    if(oldFile.delete()) {
                        Toast.makeText(AdvancedWorkSearchActivity.this, "Deleted "+oldPath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AdvancedWorkSearchActivity.this, "Could not delete "+oldPath, Toast.LENGTH_LONG).show();
                    }
                }
                resetFormState(formField);

            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createButtonParams());

        editControlsLayout.setId(R.id.edit_controls_layout);
        imageControlsLayout.addView(editControlsLayout, fieldLayoutParams);

        LinearLayout pickerControlsLayout = new LinearLayout(this);
        pickerControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Button captureButton = new Button(this);
        captureButton.setBackgroundResource(0);
        captureButton.setTextColor(getPrimaryColor());
        captureButton.setText(R.string.capture_image_or_signature_form);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraCaptureRequested = true;
                formField.setPendingAction(ACTION_CAPTURE_MEDIA);
                formField.setActionView(captureButton);
                currentField = formField;
                resetFormState(formField);

                // Request code 12 also retries the capture in onRequestPermissionsResult.
                captureImage(12);
            }
        });
        captureButton.setId(R.id.capture_button);
        pickerControlsLayout.addView(captureButton, createButtonParams());

        final Button imagePickerButton = new Button(this);
        imagePickerButton.setBackgroundResource(0);
        imagePickerButton.setTextColor(getPrimaryColor());
        imagePickerButton.setText(R.string.pick_image_or_signature_form);
        imagePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formField.setPendingAction(ACTION_PICK_MEDIA);
                formField.setActionView(imagePickerButton);
                currentField = formField;
                resetFormState(formField);
                // Request code 3 marks the result as a picked image.
                pickImage(3);

            }
        });

        pickerControlsLayout.addView(imagePickerButton, createButtonParams());

        imageControlsLayout.addView(pickerControlsLayout, fieldLayoutParams);
        imagePickerButton.setId(R.id.pick_button);

        layout.addView(imageControlsLayout, fieldLayoutParams);
        formField.setFieldView(imageControlsLayout);
        formField.setTextColor(getPrimaryColor());
    }
    void setEmployeePickerValue(FormField formField, int taskStatus, String currentFieldValue) {

        Button pickerButton = (Button) formField.getFieldView();
        employeeRepository.getSelectedEmployee();

        if(TextUtils.isEmpty(currentFieldValue)) {
            // The label comes from the "label_employee_singular" preference, defaulting to
            // "Employee", lower-cased: "Pick a employee".
            pickerButton.setText("Pick a "+preferences.getString("label_employee_singular", "Employee").toLowerCase());
        } else {
            pickerButton.setText(currentFieldValue);
        }

        if (((formField.getEditable() != null && formField.getEditable() == 0)|| (taskStatus == 2)) ||
                (formField.getLocked() != null && formField.getLocked() == 1)) {
            pickerButton.setEnabled(false);
        } else {
            pickerButton.setEnabled(true);
        }
        applyTextColor(formField);

    }
    // Location picker: an edit text plus a button that opens the map picker under request code 7.
    void addLocationPicker(final FormField formField, LinearLayout layout) {
        EditText placeText = new EditText(this);

        placeText.setId(R.id.pick_location_edittext);
        final Button pickLocationButton = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            pickLocationButton.setAllCaps(true);
        }
        pickLocationButton.setBackgroundResource(0);
        pickLocationButton.setTextColor(getPrimaryColor());

        placeText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        pickLocationButton.setId(R.id.pick_location_button);
        pickLocationButton.setText(R.string.pick_a_location);
        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location tap records ACTION_PICK_MEDIA as its pending action, the same code
                // the image pick button uses.
                formField.setPendingAction(ACTION_PICK_MEDIA);
                formField.setActionView(pickLocationButton);
                currentField = formField;
                resetFormState(formField);

                Intent intent = new Intent(AdvancedWorkSearchActivity.this, LocationPickerFromMapActivity.class);
                try
                {
                    // The value is read as "latitude,longitude": "12.97,77.59" gives latitude
                    // 12.97 and longitude 77.59. An empty value or one with no comma opens the map
                    // with no start point.
                    if (!TextUtils.isEmpty(formField.getValue()) && formField.getValue().indexOf(",") != -1) {
                        String coOrdinates[] = formField.getValue().split(",");
                        double latitude = Double.parseDouble(coOrdinates[0]);
                        double longitude = Double.parseDouble(coOrdinates[1]);

                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                    }

                    AdvancedWorkSearchActivity.this.startActivityForResult(intent, 7);
                }catch (NumberFormatException exception){

                }
            }
        });

        LinearLayout placePickerLayout = new LinearLayout(this);
        placePickerLayout.setOrientation(LinearLayout.VERTICAL);
        placePickerLayout.addView(placeText, fieldLayoutParams);
        placePickerLayout.addView(pickLocationButton, fieldLayoutParams);
        layout.addView(placePickerLayout, fieldLayoutParams);
        if((allowFocusDate && formField.triggersDateRefresh()) || (allowFocusPick && formField.triggersPickRefresh())) {
            placeText.setOnFocusChangeListener(this);
        }
        // A pending action already on the field is kept when the controls are rebuilt; otherwise
        // it defaults to view on the edit text.
        if(formField.getPendingAction() == null) {
            formField.setPendingAction(ACTION_VIEW_MEDIA);
            formField.setActionView(placeText);
        }
        formField.setFieldView(placePickerLayout);
        // The tag lets the shared focus listener find the field from the view.
        placeText.setTag(formField);
        placeText.setOnFocusChangeListener(AdvancedWorkSearchActivity.this);

        AppUtils.applyFieldViewStyle(layout, placeText, context);
    }

	// Tells the refresh methods what caused a refresh; most calls here pass FromNormal.
	enum RefreshSource {
	    FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }
}
