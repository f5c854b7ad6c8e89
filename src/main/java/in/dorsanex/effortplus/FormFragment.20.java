package in.dorsanex.effortplus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.AttachmentManager;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.CustomEntityValue;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FieldValue3;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {

    LinearLayout.LayoutParams rowLayoutParams;
    private ActionSpecDao formFieldRepo;
    private AppDatePicker datePickerDialog;
    private View focusedView;
    private ConfigStore configStore;
    private AttachmentStore6 attachmentStore3;
    private ActionSpecRepository addressStore;
    private DbHelper dataStore2;
    CustomerRepository apiStore;
    boolean allowEdit;
    boolean allowEdit2;
    boolean allowReassign;
    private boolean hasPendingSubmission;
    private boolean captureRequested;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.handlePermissionResults(context, permissions, grantResults);
        // Codes 22, 12 and 27 restart the audio, image or video capture with the same code once
        // every permission is granted.
        if (requestCode == 22) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startAudioCapture(22);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 12) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startImageCapture(12);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 27) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                startVideoCapture(27);
            } else {
                Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
            }
        }
        // Code 9 is the contacts permission. Once granted, the phone picker opens with request
        // code 20.
        if (requestCode == 9) {
            if (AppUtils.arePermissionsGranted(grantResults, permissions, true, context.getApplicationContext())) {
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, 20);
            } else {
                //Show a warning
                if (!ActivityCompat.shouldShowRequestPermissionRationale(B0(),
                        android.Manifest.permission.READ_CONTACTS)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(B0())
                            .setMessage("You have permanently disabled the contacts permission, Click on the go to settings to enable the permission.")
                            .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton("Don't Go", null)
                            .setCancelable(false)
                            .create();

                    alertDialog.setTitle("Give permission manually");
                    alertDialog.show();
                } else {
                    Toast.makeText(context, "App needs the requested permissions to continue.", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    private View lastEditorView;
    Context context;
    Context appContext;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    private String mediaPath;
    private String formLabel;
    FormField selectedItem;
    Handler uiHandler;
    private long formId;
    private PreferenceStore settings;
    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    private CalendarPickerDialog activeDialog;

    private long createdTime;
    private boolean fromCustomEntity;

    private long entityId;
    private boolean fromCustomer;
    private AttachmentManager fieldNameMap;
    private boolean forceRefresh;
    private boolean isRefreshing;
    private FormRepository recordStore;

    /**
     * Saves the record first so a new form (formId 0) gets an id, then deletes every stored field
     * row for that id and reinserts one row per field that should be saved. A save always replaces
     * the full field set.
     */
    public void saveForm(DbSession session, boolean submitted) {
        FormRecord2 formRecord = formId != 0
                ? recordStore.getForm(formId)
                : new FormRecord2();

        // A nonzero formId whose record is gone locally stops here, before any field rows are
        // deleted.
        if (formRecord == null) {
            Toast.makeText(context, formLabel + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            return;
        }

        formRecord.setEntityId(entityId);
        // fieldsSaved stays false until every row is written, so a save that stops partway leaves
        // the record marked incomplete.
        formRecord.setFieldsSaved(false);
        formRecord.setDeleted(false);
        formRecord.setUploaded(false);

        if (formRecord != null && formRecord.isExisting() != null && formRecord.isExisting()) {
            formRecord.setModifiedTime(formRecord.getCreatedTime());
        } else {
            formRecord.setModifiedTime(new Date());
        }

        recordStore.save(formRecord, false, null);
        formId = formRecord.getId();

        // Database logging is switched on only around the field deletion, and only when
        // enableLogsForCustomerForm is set.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(session, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete Fields from formFragment", String.valueOf(formId));
        formFieldRepo.deleteFields(session, formId, "form fields deletion before form save in formFragment");

        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(session, "dbLoggingEnabled", "false", false);
        }
        for (FormField currentFormField : currentFields) {
            // Sections store their rows per instance; save every row of the current instance
            if (currentFormField.getSectionType() == 1) {
                // Only the rows of the current section key are saved, each with its own instance
                // id. The map must hold a list for that key.
                for (FormField formField : currentFormField.getSectionFields().get(currentFormField.getSectionKey())) {
                    FieldValue2 fieldValue = new FieldValue2();
                    fieldValue.setFieldId(formField.getFieldId());
                    fieldValue.setSpecId(formField.getSpecId());
                    fieldValue.setFormId(formId);
                    fieldValue.setFieldValue(formField.getFieldValue());
                    fieldValue.setRawValue(formField.getRawValue());
                    fieldValue.setInstanceId(formField.getInstanceId());
                    if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getFieldValue())) {
                        // A customer field holds the customer id as text. A non-numeric value
                        // throws NumberFormatException and ends the save.
                        Long customerId = Long.parseLong(formField.getFieldValue());
                        apiStore.setRecentlyUsed(session, customerId, true);
                    }
                    // Attachment types are 12, 13, 22, 27 and 33. The attachment is stored only if
                    // it has a file name or file data and the field should be saved. Otherwise the
                    // stored attachments for this field and local id are deleted.
                    if (formField.getType() == 12 || formField.getType() == 13 || formField.getType() == 22 || formField.getType() == 27 || formField.getType() == 33) {
                        FieldValue3 fieldValue3 = formField.getAttachment();
                        if (fieldValue3 != null && (!TextUtils.isEmpty(fieldValue3.getFileName()) || fieldValue3.getFileData() != null) && formField.shouldSave()) {
                            formField.getAttachment().setFormId(formId);
                            attachmentStore3.saveAttachment(session, formField.getAttachment());
                        }else{
                            attachmentStore3.deleteAttachments(session, formField.getFieldId(), formField.getLocalId(), false);
                        }
                    }
                    if (formField.shouldSave()) {
                        formFieldRepo.insertField(session, fieldValue);
                    }
                }
            } else {
                FieldValue2 fieldValue = new FieldValue2();
                fieldValue.setFieldId(currentFormField.getFieldId());
                fieldValue.setSpecId(currentFormField.getSpecId());
                fieldValue.setFormId(formId);
                fieldValue.setFieldValue(currentFormField.getFieldValue());
                fieldValue.setRawValue(currentFormField.getRawValue());
                if (currentFormField.getType() == 7 && !TextUtils.isEmpty(currentFormField.getFieldValue())) {
                    Long customerId = Long.parseLong(currentFormField.getFieldValue());
                    apiStore.setRecentlyUsed(session, customerId, true);
                }
                if (currentFormField.getType() == 12 || currentFormField.getType() == 22 || currentFormField.getType() == 27 || currentFormField.getType() == 13 || currentFormField.getType() == 33) {
                    FieldValue3 fieldValue3 = currentFormField.getAttachment();
                    if (fieldValue3 != null && (!TextUtils.isEmpty(fieldValue3.getFileName()) || fieldValue3.getFileData() != null) && currentFormField.shouldSave()) {
                        currentFormField.getAttachment().setFormId(formId);
                        attachmentStore3.saveAttachment(session, currentFormField.getAttachment());
                    }else{
                        attachmentStore3.deleteAttachments(session, currentFormField.getFieldId(), currentFormField.getLocalId(), false);
                    }
                }
                if (currentFormField.shouldSave()) {
                    formFieldRepo.insertField(session, fieldValue);
                }
            }
        }

        formRecord.setFieldsSaved(true);
        // Counts the rows actually inserted, so fields with shouldSave false are not included.
        formRecord.setFieldCount(formFieldRepo.countFields(formId));
        formRecord.setSubmitted(submitted);
        recordStore.update(session, formRecord, false, null);
        // The modified time is set again after the update and saved once more, so it reflects the
        // end of the save.
        formRecord.setModifiedTime(new Date());
        recordStore.save(formRecord, false, null);
        prepareNewForm(formRecord);

        ((CustomerActivity) B0()).saveWithId(formId);
    }

    /**
     * Handles picks for date fields (type 3) and date-time fields (type 19). A plain Button holds
     * a date only; a LinearLayout holds separate date and time buttons.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (selectedItem != null && (selectedItem.getType() == 3 || selectedItem.getType() == 19)) {
            Calendar serverDate = Calendar.getInstance();
            // clear() zeroes the time of day, so a date-only value carries no hour, minute or
            // second from now. The month is 0-based, as Calendar expects.
            serverDate.clear();
            serverDate.set(year, monthOfYear, dayOfMonth);
            if (selectedItem != null && selectedItem.getValueView() != null && selectedItem.getValueView() instanceof Button) {
                // An invalid date leaves the raw value and button text unchanged, but the reload
                // check below still runs.
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(serverDate.getTime()), true)) {
                    selectedItem.setRawValue(AppUtils.formatDate(serverDate.getTime()));
                    Button button = (Button) selectedItem.getValueView();
                    button.setText(dateFormat.format(serverDate.getTime()));
                }
                // Only the first matching flag triggers a reload, so a field reloads at most once
                // per pick.
                if (allowReassign && selectedItem.affectsReassign()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit2 && selectedItem.affectsSecondaryEdit()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit && selectedItem.affectsEdit()) {
                    reloadForm(RefreshSource.FromNormal);
                }
            } else if (selectedItem != null && selectedItem.getValueView() != null && selectedItem.getValueView() instanceof LinearLayout) {
                String s = selectedItem.getRawValue();
                Date oldDate;
                if (!TextUtils.isEmpty(s)) {
                    oldDate = DateUtils2.parseDateTime(s);
                } else {
                    oldDate = Calendar.getInstance().getTime();
                }
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(oldDate);
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(newDate.getTime()), true)) {
                    selectedItem.setRawValue(DateUtils2.formatDateTime(newDate.getTime()));
                }
                updateDateButtons(selectedItem);
                LinearLayout linearLayout = (LinearLayout) selectedItem.getValueView();
                Button button1 = (Button) linearLayout.findViewById(R.id.pick_date_button);
                Button button2 = (Button) linearLayout.findViewById(R.id.pick_time_buton);

                if (TextUtils.isEmpty(selectedItem.getRawValue())) {
                    button1.setText(context.getString(R.string.pick_date_text));
                    button2.setText(context.getString(R.string.pick_time_text));
                } else {
                    final Date now = DateUtils2.parseDateTime(selectedItem.getRawValue());
                    SimpleDateFormat dateFormat = AppUtils.getDateFormat(appContext);
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                    button1.setText(dateFormat.format(now));
                    button2.setText(timeFormat.format(now));
                }
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        final FormField field = getFieldForView(view);
        if (field == null) {
            return;
        }
        // While a capture is requested, focus events are ignored, so selectedItem keeps pointing
        // at the field that asked for the capture.
        if (captureRequested) {
            return;
        }
        if (hasFocus) {
            if (!captureRequested) {
                selectedItem = field;
            }
            focusedView = view;
        }
        // An EditText's value is collected when it loses focus, before any reload is posted.
        if (!hasFocus && (view instanceof EditText)) {
            collectValues();
        }
        if (!hasFocus && focusedView == view) {
            // Posted to the handler so the reload runs after the focus change has finished, not
            // inside it.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // && binds tighter than ||. allowEdit alone triggers a reload on any blur, and
                    // so does forceRefresh. The reassign and secondary-edit flags also need the
                    // field's own flag.
                    if (allowReassign && field.affectsReassign() || forceRefresh
                            || allowEdit2 && field.affectsSecondaryEdit() || allowEdit) {
                        reloadForm(RefreshSource.FromNormal);
                    }
                }
            });
        }
    }

    /**
     * Handles picks for time fields (type 11) and date-time fields (type 19).
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (selectedItem != null && (selectedItem.getType() == 11 || selectedItem.getType() == 19)) {
            if (selectedItem != null && selectedItem.getValueView() != null && selectedItem.getValueView() instanceof Button) {
                if (AppUtils.isValidTime(timeFormat.format(AppUtils.toTime(hourOfDay, minute)), true)) {
                    // The raw value is kept in timeFormat, while the button shows the same time in
                    // dateTimeFormat.
                    selectedItem.setRawValue(timeFormat.format(AppUtils.toTime(hourOfDay, minute)));
                    Button button = (Button) selectedItem.getValueView();
                    button.setText(dateTimeFormat.format(AppUtils.toTime(hourOfDay, minute)));
                }
                if (allowReassign && selectedItem.affectsReassign()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit2 && selectedItem.affectsSecondaryEdit()) {
                    reloadForm(RefreshSource.FromNormal);
                } else if (allowEdit && selectedItem.affectsEdit()) {
                    reloadForm(RefreshSource.FromNormal);
                }
            } else if (selectedItem != null && selectedItem.getValueView() != null && selectedItem.getValueView() instanceof LinearLayout) {
                String s = selectedItem.getRawValue();
                Date oldDate;
                if (!TextUtils.isEmpty(s)) {
                    oldDate = DateUtils2.parseDateTime(s);
                } else {
                    oldDate = Calendar.getInstance().getTime();
                }
                Calendar newDate = Calendar.getInstance();
                newDate.setTime(oldDate);
                // Only the time changes. Seconds and milliseconds are zeroed, so picking 9:30
                // stores 9:30:00.000 on the stored date.
                newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newDate.set(Calendar.MINUTE, minute);
                newDate.set(Calendar.SECOND, 0);
                newDate.set(Calendar.MILLISECOND, 0);
                if (AppUtils.isValidDateTime(DateUtils2.formatDateTime(newDate.getTime()), true)) {
                    selectedItem.setRawValue(DateUtils2.formatDateTime(newDate.getTime()));
                }
                updateDateButtons(selectedItem);
                LinearLayout linearLayout = (LinearLayout) selectedItem.getValueView();
                Button button1 = (Button) linearLayout.findViewById(R.id.pick_date_button);
                Button button2 = (Button) linearLayout.findViewById(R.id.pick_time_buton);

                if (TextUtils.isEmpty(selectedItem.getRawValue())) {
                    button1.setText(context.getString(R.string.pick_date_text));
                    button2.setText(context.getString(R.string.pick_time_text));
                } else {
                    Date now = DateUtils2.parseDateTime(selectedItem.getRawValue());
                    SimpleDateFormat timeFormat = AppUtils.getTimeFormat(appContext);
                    button1.setText(dateFormat.format(now));
                    button2.setText(timeFormat.format(now));
                }
            }
        }
    }

    void addSpinnerField(FormField formField, LinearLayout parentLayout) {
        Spinner spinner = new Spinner(context);
        parentLayout.addView(spinner, rowLayoutParams);
        formField.setValueView(spinner);
        setSpinnerListener(spinner, formField);
        AppUtils.styleFieldView(parentLayout, spinner, appContext);
    }

    @Override
    public boolean hasPendingChanges() {
        // Compares by index, so originalFields must hold the fields in the same order and be at
        // least as long as currentFields.
        int size = currentFields.size();
        for (int i = 0; i < size; i++) {
            if (isChanged(originalFields.get(i), currentFields.get(i))) {
                return true;
            }
        }
        return false;
    }

    void addCustomEntityButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Intent intent = new Intent(context, CustomEntitiesActivity.class);
                ArrayList<CustomEntityValue> tempValues = resolveDisplayValues(formField, 1, null);
                // A pick started from inside a custom entity screen uses a different action than a
                // plain pick.
                if (B0() instanceof CustomEntityActivity) {
                    intent.setAction("customEntityInCustomEntity");
                } else {
                    intent.setAction("pick");
                }
                // The spec id is stored as text and must parse as a long.
                intent.putExtra("customEntitySpecId", Long.parseLong(selectedItem.getCustomEntitySpecId()));
                // The criteria are passed only when every one of them has a value
                boolean shouldAdd = tempValues != null;
                if (tempValues != null) {
                    for (CustomEntityValue tempValue: tempValues) {
                        if(TextUtils.isEmpty(tempValue.getValue())){
                            shouldAdd=false;
                            break;
                        }
                    }
                }
                if(shouldAdd) {
                    intent.putExtra("filteringCriterias", tempValues);
                }
                // Request code 35 returns the picked custom entity for selectedItem.
                startActivityForResult(intent, 35);
            }
        });
        parentLayout.addView(button, rowLayoutParams);
        formField.setValueView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    void setSpinnerListener(Spinner spinner, FormField formField) {
        SpinnerItemSelectedListener listener = new SpinnerItemSelectedListener(this, formField);
        spinner.setOnItemSelectedListener(listener);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copyFieldBackgrounds(boolean down) {
        View oldFieldValueView = null;
        for (FormField fieldDefinition : currentFields) {
            if (!fieldDefinition.isLinked()) continue;

            // When the linked field is not found, oldFieldValueView keeps the view from the
            // previous linked field, because it is not reset per loop.
            FormField oldFieldDefinition = findFieldByKey(fieldNameMap.getLinkedFieldKey(fieldDefinition.getFieldId()));

            View newFieldValueView = down ? fieldDefinition.getValueView() : fieldDefinition.getLabelView();

            if (oldFieldDefinition != null) {
                oldFieldValueView = down ? oldFieldDefinition.getValueView() : oldFieldDefinition.getLabelView();
            }

            if (oldFieldValueView == null) continue;

            Drawable oldBackgroundDrawable = oldFieldValueView.getBackground();

            if (!(oldBackgroundDrawable instanceof ColorDrawable)) continue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int oldFieldBackgroundColor = ((ColorDrawable) oldBackgroundDrawable).getColor();

                if (newFieldValueView != null) {
                    newFieldValueView.setBackgroundColor(oldFieldBackgroundColor);
                }
            }
        }
    }

    void addCustomerButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Intent intent = new Intent(context, CustomersActivity.class);
                intent.setAction("pick");
                CustomerFilter fieldValueFilter = loadLinkedRecord(formField);
                ArrayList<FilterCriteria> tempValues = resolveLookupValues(formField, 1, null);
                intent.putExtra("checkInOnly", addressStore.isCheckInOnly(entityId));
                // The type filter, condition and criteria are sent only when the linked filter has
                // a non-empty type filter. Criteria without a type filter are dropped.
                if (fieldValueFilter != null && !TextUtils.isEmpty(fieldValueFilter.getTypeFilter())) {
                    intent.putExtra("typeFilter", fieldValueFilter.getTypeFilter());
                    intent.putExtra("condition", fieldValueFilter.getCondition());

                    if (tempValues != null) {
                        intent.putExtra("filteringCriterias", tempValues);
                    }
                }
                // Request code 1 returns the picked customer for selectedItem.
                startActivityForResult(intent, 1);
            }
        });
        parentLayout.addView(button, rowLayoutParams);
        formField.setValueView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    public void setEditorActionListener(final EditText editText, final FormField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Next is consumed here so focus moves through onFieldFocused rather than the
                // default IME handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastEditorView = editText;
                    onFieldFocused(v, field);
                    return true;
                }
                return false;
            }
        });
    }

    void addSpinnerItem(FormField formField, LinearLayout parentLayout) {
        Spinner spinner = new Spinner(context);
        parentLayout.addView(spinner, rowLayoutParams);
        formField.setValueView(spinner);
        setSpinnerListener(spinner, formField);
        AppUtils.styleFieldView(parentLayout, spinner, appContext);
    }

    void addDateButton(final FormField formField, LinearLayout parentLayout) {
        Button button = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = formField;
                Long actionSpecId = ActionRecordRepository.getInstance(B0()).getSpecId(formField.getUniqueId());
                String maxValue = FormValidator2.getInstance(B0()).getMaxDays(actionSpecId);
                String minValue = FormValidator2.getInstance(B0()).getMinDays(actionSpecId);
                Calendar currentDate = Calendar.getInstance();
                if (!TextUtils.isEmpty(formField.getRawValue())) {
                    currentDate.setTime(AppUtils.parseDate(formField.getRawValue()));
                }
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                // Any open calendar or date dialog is dismissed above, so only one picker shows at
                // a time.
                datePickerDialog = new AppDatePicker(0, context, FormFragment.this, currentDate);
                // The limits are given in days relative to today
                if (maxValue != null) {
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 24L * 60L * 60 * 1000 * Long.parseLong(maxValue));
                }
                if (minValue != null) {
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 24L * 60L * 60 * 1000 * Long.parseLong(minValue));
                }
                datePickerDialog.show();
            }
        });
        // The focus listener is attached only when the field can trigger a reload under the
        // current edit flags.
        if (allowReassign && formField.affectsReassign()) {
            button.setOnFocusChangeListener(this);
        } else if (allowEdit2 && formField.affectsSecondaryEdit()) {
            button.setOnFocusChangeListener(this);
        } else if (allowEdit && formField.affectsEdit()) {
            button.setOnFocusChangeListener(this);
        }
        parentLayout.addView(button, rowLayoutParams);
        formField.setValueView(button);
        AppUtils.styleFieldView(parentLayout, button, appContext);
    }

    /**
     * Tells reloadForm what caused the refresh.
     */
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }
}
