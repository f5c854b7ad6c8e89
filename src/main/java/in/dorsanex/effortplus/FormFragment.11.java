package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.data.AttachmentStore;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.provider.EffortProvider.CustomerColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private FormSpecRepository definitionStore;
    private FormRepository recordStore;
    private ActionRecordRepository dataStore;
    CustomerRepository customerRepository;
    private AttachmentStore attachmentStore;

    private long formId;
    private long lastLookupId;

    private long entityId;
    private boolean initialized;
    private boolean editMode;
    private boolean fromCustomer;
    Context context;

    Context appContext;
    FormField selectedItem;
    private AppDatePicker datePickerDialog;
    private CalendarPickerDialog activeDialog;
    LinearLayout.LayoutParams rowLayoutParams;

    private ArrayList<FormField> originalFields;
    private ArrayList<String> valueList;

    /**
     * Field values queued for download from the view or play buttons, keyed by value id.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<Long, FieldValue>();

    private boolean offlineMode;

    boolean allowEdit;
    boolean allowEdit2;
    boolean allowReassign;

    /**
     * Action codes recorded on a field with setPendingAction and passed to showMessageDialog to
     * tell which button was pressed.
     */
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;

    private Long currentRecordId;

    /**
     * Tells refreshForm what triggered the refresh; the buttons here always pass FromNormal.
     */
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }
    private DbHelper dataStore2;

    private ConfigStore configStore;

    private boolean captureRequested;

    /**
     * Builds two rows: view and delete on top, capture and pick below. The outer layout becomes
     * the field's view and the capture button is stored on the field.
     */
    void addSignatureControls(final FormField field, LinearLayout layout) {
        LinearLayout signatureControlsLayout = new LinearLayout(context);
        signatureControlsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editControlsLayout = new LinearLayout(context);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button viewButton = new Button(context);
        // setAllCaps exists only from API 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            viewButton.setAllCaps(true);
        }
        viewButton.setBackgroundResource(0);
        viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue signatureValue = field.getMediaValue();
                // A local copy is opened directly; with no local path but a media id, the tap
                // queues or unqueues a download instead.
                if (!TextUtils.isEmpty(signatureValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(signatureValue.getLocalPath());
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, signatureValue.getMimeType());
                    // resolveActivity returns null when no installed app handles the mime type,
                    // and startActivity would then throw ActivityNotFoundException.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to view signature images.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(signatureValue.getLocalPath()) && signatureValue.getMediaId() != null) {
                    AppUtils.initTracker(appContext);
                    AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (signatureValue.getMediaId() != null) {
                        signatureValue.setLocalPath(null);
                        // A null queue flag means the value was never queued, so the first tap
                        // queues it and later taps toggle it; the label always shows the state
                        // after the toggle.
                        if (signatureValue.getDownloadQueued() == null) {
                            signatureValue.setDownloadQueued(true);
                        } else {
                            signatureValue.setDownloadQueued(!signatureValue.getDownloadQueued());
                        }
                        if (signatureValue.getDownloadQueued()) {
                            viewButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            viewButton.setText(context.getResources().getString(R.string.download));
                        }
                        attachmentStore.updateFieldValue(signatureValue);
                        // Entries are keyed by value id, so repeated taps never add the same value
                        // twice; the transfer is started on every tap, queued or not.
                        if (!pendingDownloads.containsKey(signatureValue.getId())) {
                            pendingDownloads.put(signatureValue.getId(), signatureValue);
                        }
                        startFileTransfer();
                    }
                }

            }
        });
        viewButton.setId(R.id.view_button);
        editControlsLayout.addView(viewButton, createHalfWeightLayoutParams());

        Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_signature);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue signatureValue = field.getMediaValue();
                String filePath = signatureValue.getLocalPath();
                // Path and media id are cleared and the form refreshed before the file is touched,
                // so the field shows empty even when the file is kept below.
                signatureValue.setLocalPath(null);
                signatureValue.setMediaId(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files under the app's media directory are deleted; a file elsewhere, such
                // as a picked image, is left in place.
                if (!TextUtils.isEmpty(filePath)
                        && filePath.startsWith(AppUtils.getMediaDirectoryPath())) {
                    // Another value still points at this file, so it is kept; the field itself has
                    // already been cleared.
                    if (isReferenced(filePath))
                        return;
                    File file = new File(filePath);
                    if (file.delete())
                        Toast.makeText(context, "Deleted " + filePath,
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Could not delete " + filePath,
                                Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createHalfWeightLayoutParams());

        editControlsLayout.setId(R.id.edit_controls_layout);
        signatureControlsLayout.addView(editControlsLayout, rowLayoutParams);

        LinearLayout captureControlsLayout = new LinearLayout(context);
        captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_signature);
        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;
                String uuid = field.getUuid();

                // A field with a uuid shows a message dialog first, passing the action code,
                // instead of starting capture directly.
                if (!TextUtils.isEmpty(uuid)) {
                    showMessageDialog(uuid, captureAction);
                } else {
                    startSignatureCapture(13);
                }
            }
        });
        captureButton.setId(R.id.capture_button);
        captureControlsLayout.addView(captureButton, createHalfWeightLayoutParams());

        Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setText(R.string.pick_signature);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                String uuid = field.getUuid();

                if (!TextUtils.isEmpty(uuid)) {
                    showMessageDialog(uuid, pickAction);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        pickImageButton.setId(R.id.pick_button);
        captureControlsLayout.addView(pickImageButton, createHalfWeightLayoutParams());

        signatureControlsLayout.addView(captureControlsLayout, rowLayoutParams);
        layout.addView(signatureControlsLayout, rowLayoutParams);
        // The field keeps its container as its view so later code can look up child buttons by id.
        field.setView(signatureControlsLayout);
        field.setCaptureButton(captureButton);
    }

    @Override
    public void loadForm(Long specId, Long formId, boolean editMode, boolean offlineMode, boolean initialized, boolean reload) {
        this.editMode = editMode;
        this.initialized = initialized;
        this.offlineMode = offlineMode;
        this.fromCustomer = offlineMode;
        if (specId != null) {
            entityId = specId;
            this.formId = formId;
            // The latest id for the spec as passed in is kept before entityId may be swapped for
            // the spec stored with an existing form, so it always reflects the caller's spec.
            lastLookupId = definitionStore.resolveLatestSpecId(entityId);
            // an existing form keeps the spec it was filled with
            if (this.formId != 0L && !this.editMode) {
                long lookUpId = recordStore.getSpecId(this.formId);
                // A stored spec id of 0 means none was recorded, so the passed spec stays in use.
                entityId = (lookUpId != 0) ? lookUpId : entityId;
            }
            // Whichever spec was chosen, passed in or stored with the form, is replaced by its
            // latest resolved id, but only when that id is positive.
            Long refreshId = definitionStore.resolveLatestSpecId(entityId);
            if (refreshId != null && refreshId > 0) {
                entityId = refreshId;
            }
            // The alert goes up before the load because get() below blocks this thread until
            // LoadDataTask finishes.
            showBlockingAlert(context.getString(R.string.loading));
            try {
                // When specId is null nothing loads and only the mode flags above change.
                new LoadDataTask(reload).execute().get();
            } catch (InterruptedException | ExecutionException e) {
                // loading failures are ignored
            }
        }
    }
    
    /**
     * Adds dropdown to the ui and sets the adapter and initializes UI listeners
     * 
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addDropdownRow(FormField field, LinearLayout layout) {
        // The spinner is attached to the layout before its listener and style are applied; the
        // style call receives both.
        Spinner spinnerChoice = new Spinner(context);
        layout.addView(spinnerChoice, rowLayoutParams);
        field.setView(spinnerChoice);
        setSpinnerListener(spinnerChoice, field);
        AppUtils.applyFieldStyle(layout, spinnerChoice, appContext);
    }

    @Override
    public boolean isActive() {
        if (this.formId <= 0) {
            return true;
        }
        FormRecord form = recordStore.getForm(this.formId);
        if (form == null) {
            return true;
        }
        if (form.getActive() != null
                && !form.getActive()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds choice row which contains dropdown. Sets adapter and listeners
     * 
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addChoiceRow(FormField field, LinearLayout layout) {
        // Same construction as addDropdownRow: attach, bind to the field, then set listener and
        // style.
        Spinner spinnerChoice = new Spinner(context);
        layout.addView(spinnerChoice, rowLayoutParams);
        field.setView(spinnerChoice);

        setSpinnerListener(spinnerChoice, field);
        AppUtils.applyFieldStyle(layout, spinnerChoice, appContext);
    }

    /**
     * Adds rows for Time field, and sets up listeners. Time picker is setup on
     * receiving click event on Button
     * 
     * @param field
     *            field object
     * @param layout
     *            parent linear layout
     */
    void addTimeRow(final FormField field, LinearLayout layout) {
        final Button time = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            time.setAllCaps(true);
        }
        time.setBackgroundResource(0);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = field;
                // With no stored value the picker opens at getTimeOfDay().
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(getTimeOfDay());
                // stored value is "HH:mm"
                if (!TextUtils.isEmpty(field.getValue())) {
                    String timeText = field.getValue();
                    // Hours come from characters 0-1 and minutes from 3-4, so "09:30" gives 9 and
                    // 30; a shorter or non-numeric value throws.
                    calendar.setTime(AppUtils.timeToDate(Integer.parseInt(timeText.substring(0, 2)), Integer.parseInt(timeText.substring(3, 5))));
                }
                // Any open picker is dismissed first so only one is ever showing.
                if (activeDialog != null)
                    activeDialog.dismiss();
                if (datePickerDialog != null)
                    datePickerDialog.dismiss();
                activeDialog = new CalendarPickerDialog(0, context, FormFragment.this, calendar);
                activeDialog.show();
            }
        });
        // && binds tighter than ||, so focus handling is attached when any one permission pairs
        // with the field's matching flag: reassign, secondary edit or edit.
        if (allowReassign && field.isReassignable()
                || allowEdit2 && field.isSecondaryEditable()
                || allowEdit && field.isEditable()) {
            time.setOnFocusChangeListener(this);
        }
        layout.addView(time, rowLayoutParams);
        field.setView(time);
        AppUtils.applyFieldStyle(layout, time, appContext);
    }

    /**
     * Copies customer details into the form only when the copy field exists, its field id equals
     * the marker id and its value is exactly "true".
     */
    void populateFields() {
        Long copyFieldId = CustomerColumns.COPY_CUSTOMER_DETAILS;
        FormField copyField = findFieldByLocalId(copyFieldId);
        if (copyField != null
                && copyField.getFieldId() != null
                && copyField.getFieldId().equals(copyFieldId)
                && "true".equals(copyField.getValue())) {
            FormField customerIdField = findFieldByLocalId(CustomerColumns.CUSTOMER_ID);
            if (customerIdField != null
                    && !TextUtils.isEmpty(customerIdField.getSelectedId())
                    && !customerIdField.getSelectedId().equals("")) {
                // The selected id must be numeric; any other text throws NumberFormatException.
                Long customerId = Long.parseLong(customerIdField.getSelectedId());
                Customer customer = customerRepository.getCustomer(customerId);
                if (customer != null) {
                    FormField customerNameField = findFieldByLocalId(CustomerColumns.NAME);
                    if (customerNameField != null) {
                        // Each target gets the value in its model and, when a view exists, in that
                        // view, which is cast to EditText.
                        customerNameField.setValue(customer.getName());
                        if (customerNameField.getView() != null) {
                            ((EditText) customerNameField.getView()).setText(customer.getName());
                        }
                    }
                    FormField customerAddressField = findFieldByLocalId(CustomerColumns.ADDRESS);
                    if (customerAddressField != null) {
                        customerAddressField.setValue(customer.getAddress());
                        if (customerAddressField.getView() != null) {
                            ((EditText) customerAddressField.getView()).setText(customer.getAddress());
                        }
                    }
                    FormField customerContactPersonField = findFieldByLocalId(CustomerColumns.CONTACT_PERSON);
                    if (customerContactPersonField != null) {
                        customerContactPersonField.setValue(customer.getContactPerson());
                        if (customerContactPersonField.getView() != null) {
                            ((EditText) customerContactPersonField.getView()).setText(customer.getContactPerson());
                        }
                    }
                    FormField customerPhoneField = findFieldByLocalId(CustomerColumns.PHONE);
                    if (customerPhoneField != null) {
                        customerPhoneField.setValue(customer.getPhone());
                        if (customerPhoneField.getView() != null) {
                            ((EditText) customerPhoneField.getView()).setText(customer.getPhone());
                        }
                    }
                    FormField customerEmailField = findFieldByLocalId(CustomerColumns.EMAIL);
                    if (customerEmailField != null) {
                        customerEmailField.setValue(customer.getEmail());
                        if (customerEmailField.getView() != null) {
                            ((EditText) customerEmailField.getView()).setText(customer.getEmail());
                        }
                    }
                    FormField customerCountryField = findFieldByLocalId(CustomerColumns.COUNTRY);
                    if (customerCountryField != null) {
                        customerCountryField.setValue(customer.getCountry());
                        final Spinner customerCountrySpinner = (Spinner) customerCountryField.getView();
                        List<String> countryList = new ArrayList<String>();
                        // The customer's country is put first and selection 0 shows it; it may
                        // appear again further down in the catalog list. With no country or no
                        // spinner, only the model value is set.
                        if (customer.getCountry() != null
                                && customerCountrySpinner != null) {
                            countryList.add(customer.getCountry());
                            countryList.addAll(CountryCatalog.getInstance(appContext).getCountries());
                            ArrayAdapter<String> spinnerAdapterCountries = new ArrayAdapter<String>(
                                    context, android.R.layout.simple_spinner_item, countryList);
                            spinnerAdapterCountries
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            customerCountrySpinner.setAdapter(spinnerAdapterCountries);
                            customerCountrySpinner.setSelection(0);
                        }
                    }
                    FormField customerTagField = findFieldByLocalId(CustomerColumns.TAG);
                    if (customerTagField != null) {
                        customerTagField.setValue(customer.getTag());
                        if (customerTagField.getView() != null) {
                            ((EditText) customerTagField.getView()).setText(customer.getTag());
                        }
                    }
                    FormField customerCommentsField = findFieldByLocalId(CustomerColumns.COMMENTS);
                    if (customerCommentsField != null) {
                        customerCommentsField.setValue(customer.getComments());
                        if (customerCommentsField.getView() != null) {
                            ((EditText) customerCommentsField.getView()).setText(customer.getComments());
                        }
                    }
                    FormField customerLocationField = findFieldByLocalId(CustomerColumns.LOCATION);
                    if (customerLocationField != null) {
                        // A missing latitude or longitude returns from the whole method; this is
                        // safe only while location is the last field copied.
                        if (customer.getLatitude() == null
                                || customer.getLongitude() == null) {
                            return;
                        }
                        // Stored as "latitude,longitude", e.g. 12.97 and 77.59 give "12.97,77.59".
                        // The location view is a layout holding the edit text.
                        customerLocationField.setValue(customer.getLatitude() + "," + customer.getLongitude());
                        if (customerLocationField.getView() != null) {
                            ((EditText) ((LinearLayout) customerLocationField.getView()).findViewById(R.id.pick_location_edittext))
                                    .setText(customer.getLatitude() + "," + customer.getLongitude());
                        }
                    }
                }
            }
        }
    }

    /**
     * Same two-row layout as the signature controls, but each button first records its action code
     * and itself on the field before doing anything else.
     */
    void addVideoControls(final FormField field, LinearLayout layout) {
        LinearLayout videoControlsLayout = new LinearLayout(context);
        videoControlsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout editControlsLayout = new LinearLayout(context);
        editControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button playButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setActionButton(playButton);
                selectedItem = field;
                // Play also asks for field focus before opening or queuing the video.
                requestFieldFocus();
                FieldValue videoValue = field.getMediaValue();
                if (!TextUtils.isEmpty(videoValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(videoValue.getLocalPath());
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, videoValue.getMimeType());
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to view videos.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(videoValue.getLocalPath())
                        && videoValue.getMediaId() != null) {
                    AppUtils.initTracker(appContext);
                    AppUtils.trackEvent("actionClick", "viewMedia", "From form", getClass().getSimpleName());
                    if (videoValue.getMediaId() != null) {
                        videoValue.setLocalPath(null);
                        if (videoValue.getDownloadQueued() == null) {
                            videoValue.setDownloadQueued(true);
                        } else {
                            videoValue.setDownloadQueued(!videoValue.getDownloadQueued());
                        }
                        if (videoValue.getDownloadQueued()) {
                            // As for signatures, the label shows the queue state after the toggle.
                            playButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            playButton.setText(context.getResources().getString(R.string.download));
                        }
                        attachmentStore.updateFieldValue(videoValue);
                        if (!pendingDownloads.containsKey(videoValue.getId())) {
                            pendingDownloads.put(videoValue.getId(), videoValue);
                        }
                        startFileTransfer();
                    }
                }
            }
        });
        playButton.setId(R.id.play_button);
        editControlsLayout.addView(playButton, createHalfWeightLayoutParams());
        final Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(deleteAction);
                field.setActionButton(deleteButton);
                selectedItem = field;
                FieldValue videoValue = field.getMediaValue();
                String filePath = videoValue.getLocalPath();
                videoValue.setLocalPath(null);
                videoValue.setMediaId(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                if (!TextUtils.isEmpty(filePath)
                        && filePath.startsWith(AppUtils.getMediaDirectoryPath())) {
                    if (isReferenced(filePath)) return;
                    File file = new File(filePath);
                    if (file.delete()) {
                        Toast.makeText(context, "Deleted " + filePath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Could not delete " + filePath, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        editControlsLayout.addView(deleteButton, createHalfWeightLayoutParams());
        editControlsLayout.setId(R.id.edit_controls_layout);
        videoControlsLayout.addView(editControlsLayout, rowLayoutParams);
        LinearLayout captureControlsLayout = new LinearLayout(context);
        captureControlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            captureButton.setAllCaps(true);
        }
        captureButton.setText(R.string.capture_video_form);
        captureButton.setBackgroundResource(0);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only video capture sets captureRequested; the other buttons leave it unchanged.
                captureRequested = true;
                field.setPendingAction(captureAction);
                field.setActionButton(captureButton);
                selectedItem = field;
                startVideoCapture(27);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureControlsLayout.addView(captureButton, createHalfWeightLayoutParams());

        final Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setText(R.string.pick_video_form);
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(pickAction);
                field.setActionButton(pickImageButton);
                selectedItem = field;
                pickVideo(17);
            }
        });
        captureControlsLayout.addView(pickImageButton, createHalfWeightLayoutParams());
        videoControlsLayout.addView(captureControlsLayout, rowLayoutParams);
        pickImageButton.setId(R.id.pick_button);
        layout.addView(videoControlsLayout, rowLayoutParams);
        field.setView(videoControlsLayout);
        field.setCaptureButton(captureButton);
    }
    
}
