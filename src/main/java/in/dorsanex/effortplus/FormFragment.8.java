package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.UnitFormatter;
import in.dorsanex.effortplus.x3.JobActions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    Handler uiHandler;

    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    private CatalogLookup entityLookup;
    Context appContext;
    CustomerRepository apiStore;
    private ActionRecordRepository dataStore;
    private FormRepository recordStore;
    private FormValidator2 entityStore;
    private ActionSpecDao formFieldRepo;
    private ConfigStore configStore;
    boolean allowReassign;
    Context context;
    LinearLayout.LayoutParams itemLayoutParams;
    private Integer playAction = 1;
    DateTimeFormatter calculationEngine;
    boolean allowEdit, allowEdit2;
    LinearLayout.LayoutParams rowLayoutParams;
    private AttachmentStore6 attachmentStore3;
    private DbHelper dataStore2;
    private boolean fromCustomer;
    FormField selectedItem;
    private ArrayList<String> selectedIds;
    private boolean isRefreshing;
    private boolean isSaving;
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();

    @Override
    public void handleMenuItem(MenuItem item) {

        // Saving runs only when hosted by CustomEntityActivity. Invalid fields with validation
        // type 2 are collected as warnings. Any other invalid field stops the save and re-enables
        // the item.
        if (context instanceof CustomEntityActivity) {

            collectValues();
            StringBuilder missingFields = new StringBuilder();
            // i counts blocking failures inside sections. j starts at 1 and is the next warning
            // number, so j > 1 means at least one labelled warning was collected.
            int i = 0, j = 1;

            for (FormField formField : currentFields) {
                if (formField.getGroupType() != null && formField.getGroupType().intValue() == 1) {
                    // For group type 1, only the fields of the current instance key are validated,
                    // not the group field itself.
                    for (FormField section : formField.getSectionInstances().get(formField.getCurrentInstanceKey())) {
                        if (validateField(section, true,
                                true) == EffortApplication.ValidationResult.Invalid) {
                            if (section.getValidationType() != null
                                    && section.getValidationType().intValue() == 2) {
                                // A warning field with an empty label is neither listed nor
                                // counted, so on its own it does not trigger the dialog.
                                if (!TextUtils.isEmpty(section.getFieldLabel())) {
                                    missingFields.append(" * " + section.getFieldLabel() + "\n");
                                    j++;
                                }
                            } else {
                                ++i;
                            }
                        }
                    }
                } else if (validateField(formField, true,
                        true) == EffortApplication.ValidationResult.Invalid) {
                    if (formField.getValidationType() != null
                            && formField.getValidationType().intValue() == 2) {
                        if (!TextUtils.isEmpty(formField.getFieldLabel())) {
                            missingFields.append(j + "." + formField.getFieldLabel()
                                    + "\n");
                            j++;
                        }
                    } else {
                        // A blocking failure on a top-level field returns at once, without
                        // checking the remaining fields.
                        item.setEnabled(true);
                        return;
                    }
                }
            }

            // Only warnings: the user confirms through the dialog. No failures at all: the entity
            // is saved directly.
            if (i == 0 && j > 1) {
                showWarningDialog(missingFields, 0, 3, false, item);
            } else if (i > 0) {
                item.setEnabled(true);
                return;
            } else {
                ((CustomEntityActivity) context).saveEntity();
            }
        }
    }

    /**
     * Builds two rows of flat buttons, view/delete and capture/pick. The capture button becomes
     * the field's input view and the outer column its container.
     */
    void addImageControls(FormField field, LinearLayout layout) {

        LinearLayout finalLayout = new LinearLayout(context);
        finalLayout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout editControlsLinearLayout = new LinearLayout(context);
        editControlsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button viewImageButton = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {

            viewImageButton.setAllCaps(true);
        }
        viewImageButton.setBackgroundResource(0);
        viewImageButton.setEnabled(true);

        final FieldValue fieldValue = field.getFileValue();
        viewImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPlayAction(playAction);
                field.setActionButton(viewImageButton);
                selectedItem = field;
                prepareFieldAction();
                // Reads the file value at click time so the current path and media id are used.
                FieldValue fieldValue = field.getFileValue();
                if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri data;
                    if (Build.VERSION.SDK_INT >= 24) {
                        data = FileProvider.getUriForFile(context,
                                "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        data = Uri.fromFile(file);
                    }

                    intent.setDataAndType(data, fieldValue.getMimeType());
                    // Checking for a handler avoids ActivityNotFoundException when no app can open
                    // this MIME type.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.d("FormFragment", "No Intent available to handle action");
                    }

                } else if (TextUtils.isEmpty(fieldValue.getLocalPath())
                        && fieldValue.getMediaId() != null) {
                    AppUtils.setupAnalytics(appContext);
                    AppUtils.trackEvent("actionClick", "viewMedia", "From form",
                            getClass().getSimpleName());
                    if (fieldValue.getMediaId() != null) {
                        fieldValue.setLocalPath(null);
                        // The first click starts a download (null becomes true). Later clicks
                        // toggle the flag, and the button text follows it.
                        if (fieldValue.getDownloading() == null) {
                            fieldValue.setDownloading(true);
                        } else {
                            fieldValue.setDownloading(!fieldValue
                                    .getDownloading());
                        }

                        if (fieldValue.getDownloading()) {
                            viewImageButton.setText(context.getResources()
                                    .getString(R.string.downloading_image));
                        } else {
                            viewImageButton.setText(context
                                    .getResources().getString(
                                            R.string.download_image));
                        }

                        attachmentStore3.updateFileValue(fieldValue);
                        // Pending downloads are keyed by file value id. An entry already queued is
                        // kept rather than replaced.
                        if (!pendingDownloads.containsKey(fieldValue.getId())) {
                            pendingDownloads.put(fieldValue.getId(), fieldValue);
                        }
                        // Runs on every click, whether the flag was just set or cleared.
                        downloadPendingMedia();
                    }
                }

            }


        });
        viewImageButton.setId(R.id.view_button);
        editControlsLinearLayout.addView(viewImageButton, createHalfWeightLayoutParams());



        Button deleteImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            deleteImageButton.setAllCaps(true);
        }
        deleteImageButton.setBackgroundResource(0);
        deleteImageButton.setText(R.string.delete_image);
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                FieldValue fieldValue = field.getFileValue();
                // Get the path of the image, then delete the image file and clear path from file value.
                String fullPath = fieldValue.getLocalPath();
                // Path and media id are cleared and the form refreshed before any file is touched,
                // so the field shows empty even if deletion fails.
                fieldValue.setLocalPath(null);
                fieldValue.setMediaId(null);

                refreshForm(true, false, RefreshSource.FromNormal);

                // Only files under the app directory are deleted. Other paths, or an empty one,
                // are just unlinked from the field.
                if (TextUtils.isEmpty(fullPath) || !fullPath.startsWith(AppUtils.getAppDirectory())) {

                    return;
                }
                // A file still referenced elsewhere is kept on disk.
                if (isReferenced(fullPath)){

                    return;
                }
                File file = new File(fullPath);
                if (file.delete()) {
                    Toast.makeText(context, "Deleted " + fullPath,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Could not delete " + fullPath,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteImageButton.setId(R.id.delete_button);
        editControlsLinearLayout.addView(deleteImageButton,
                createHalfWeightLayoutParams());

        editControlsLinearLayout
                .setId(R.id.edit_controls_layout);
        finalLayout
                .addView(editControlsLinearLayout, rowLayoutParams);

        LinearLayout imageRelatedButtonsLayout = new LinearLayout(context);
        imageRelatedButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button captureImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            captureImageButton.setAllCaps(true);
        }
        captureImageButton.setBackgroundResource(0);
        captureImageButton.setText(R.string.capture_image);
        captureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                // Request code 12 marks a camera capture result for this field; pick uses 3.
                startImageCapture(12);
            }
        });
        captureImageButton.setId(R.id.capture_button);
        imageRelatedButtonsLayout.addView(captureImageButton,
                createHalfWeightLayoutParams());
        Button pickImageButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            pickImageButton.setAllCaps(true);
        }
        pickImageButton.setBackgroundResource(0);
        pickImageButton.setText(R.string.pick_image);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                pickImage(3);
            }
        });
        imageRelatedButtonsLayout.addView(pickImageButton,
                createHalfWeightLayoutParams());
        finalLayout
                .addView(imageRelatedButtonsLayout, rowLayoutParams);
        pickImageButton.setId(R.id.pick_button);
        layout.addView(finalLayout, rowLayoutParams);

        field.setContainerView(finalLayout);
        field.setInputView(captureImageButton);
    }

    /**
     * Shows a blocking "loading" alert, then rebuilds the form 250 ms later so the alert can
     * appear first. When context is null nothing happens, not even the refresh.
     */
    void reloadForm(final RefreshSource source) {
        if (context != null) {
            showBlockingAlert(context.getString(R.string.loading));
            // The Thread object is only used as a Runnable. The handler calls its run() on the
            // handler's own looper thread, and no new thread is ever started.
            uiHandler.postDelayed(new Thread(new Runnable() {
                public void run() {
                    refreshForm(true, false, source);
                    dismissDialog();
                    // The saving flag is cleared only after the rebuild and dialog dismissal have
                    // both run.
                    isSaving = false;
                }
            }), 250);

        }
    }

    void addSectionTitle(final FormField field, LinearLayout layout) {

        TextView tv = new TextView(context);
        tv.setTextColor(Color.BLACK);

        tv.setTypeface(Typeface.DEFAULT_BOLD);

        tv.setText(field.getDisplayName());
        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = createLayoutParamsWeighted();
        labelLayout.addView(tv, layoutParams);

        // The hosting context must be a BaseActivity, or this cast throws.
        labelLayout.setBackgroundColor(((BaseActivity)context).getPrimaryColor());

        layout.addView(labelLayout, createWeightedLayoutParams());

        field.setContainerView(labelLayout);
        // The field keeps the header colour so later styling can reuse it.
        field.setBackgroundColor(((BaseActivity)context).getPrimaryColor());

    }

    void addLocationField(final FormField field, LinearLayout layout) {
        boolean isApplicable = false;
        if (field.getIsApplicable() != null) {
            isApplicable = field.getIsApplicable();
        }


        TextInputLayout locationTextInputLayout = new TextInputLayout(context);


        ImageView helpIconImageView = new ImageView(context);
        LinearLayout.LayoutParams params = null;

        final LinearLayout topLinearLayout = new LinearLayout(context);
        topLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        helpIconImageView.setImageResource(R.drawable.show_help_text_icon);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EditText locationEditText = new EditText(context);
        locationEditText.setId(R.id.pick_location_edittext);
        Button pickLocationButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            pickLocationButton.setAllCaps(true);
        }
        pickLocationButton.setBackgroundResource(0);
        locationEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        pickLocationButton.setId(R.id.pick_location_button);
        pickLocationButton.setText(R.string.pick_a_location);
        pickLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = field;
                final Intent locationPickerFromMapIntent = new Intent(
                        context, LocationPickerFromMapActivity.class);

                try {
                    // The stored value is "latitude,longitude".
                    if (!TextUtils.isEmpty(field.getValue()) && field.getValue().indexOf(",") != -1) {
                        String[] latLongArray = field.getValue().split(",");
                        locationPickerFromMapIntent.putExtra("latitude",
                                Double.parseDouble(latLongArray[0]));
                        locationPickerFromMapIntent.putExtra("longitude",
                                Double.parseDouble(latLongArray[1]));
                    }
                    // Inside the try, a malformed coordinate skips starting the picker altogether,
                    // rather than opening it without a position.
                    startActivityForResult(locationPickerFromMapIntent,
                            7);

                } catch (NumberFormatException e) {
                }
            }
        });
        LinearLayout finaLinearLayout = new LinearLayout(context);
        finaLinearLayout.setOrientation(LinearLayout.VERTICAL);
        finaLinearLayout.addView(topLinearLayout);
        locationTextInputLayout.addView(locationEditText, rowLayoutParams);
        topLinearLayout.addView(locationTextInputLayout, createLayoutParamsWeighted());
        topLinearLayout.addView(helpIconImageView, params);

        String helpText = FileAnswerDb.getInstance(context).getHelpText(field.getSpecId());

        // The help icon is hidden when the help text is missing or whitespace only.
        if(TextUtils.isEmpty(helpText) || helpText.trim().isEmpty()) {
            helpIconImageView.setVisibility(View.GONE);
        }else{
            helpIconImageView.setVisibility(View.VISIBLE);
        }
        helpIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog helpTextAlertDialog = new AlertDialog.Builder(
                        context)
                        .setTitle(
                                "Info")
                        .setMessage(
                                helpText)
                        .setPositiveButton(
                                "CLOSE",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                }).create();
                // Touching outside does not dismiss the help dialog; CLOSE or back does.
                helpTextAlertDialog.setCanceledOnTouchOutside(false);
                helpTextAlertDialog.show();
            }
        });

        finaLinearLayout.addView(pickLocationButton, rowLayoutParams);
        layout.addView(finaLinearLayout, rowLayoutParams);

        if (allowReassign && field.isReassignable()) {
            locationEditText.setOnFocusChangeListener(this);
        } else if (allowEdit2 && field.isSecondaryEditable()) {
            locationEditText.setOnFocusChangeListener(this);
        } else if (allowEdit && field.isEditable()) {
            locationEditText.setOnFocusChangeListener(this);
        }


        field.setContainerView(finaLinearLayout);
        field.setInputView(locationEditText);
        field.setInputLayout(locationTextInputLayout);

        // The tag carries the field so code handling this view can find which field it belongs to.
        locationEditText.setTag(field);
        locationEditText.setOnFocusChangeListener(this);
        locationTextInputLayout.setId(R.id.label_for_view);
        AppUtils.applyFieldStyle(layout, locationTextInputLayout, appContext);
        setEditorActionListener(locationEditText, field);
        AppUtils.applyInputStyle(locationEditText, appContext);

    }

    public void openAppSettings() {
        final Intent intent = new Intent();
        // A "package:" URI opens this app's own details page in system settings.
        final Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri);
        startActivity(intent);
    }


    /**
     * Fills a type-15 field from another employee field. The dependency key has the form
     * "<elementId>_<fieldCode>", for example "42_dept" gives element "42" and field code "dept".
     * It must contain an underscore. Nothing happens when the key is already present in
     * inputValues.
     */
    public void fillDependentValue(FormField field, HashMap<String, Object> inputValues){

        // If field is employee dep field.
        if (field.getFieldType().intValue() == 15 && !inputValues.containsKey(field.getDependencyKey()) && !TextUtils.isEmpty(field.getDependencyKey())){

            // If employee element field value is present in inputValues, get employee id and
            // set dep field value to employee's field value.
            String employeeElementId = field.getDependencyKey().split("_")[0];
            // The element's value in inputValues is read as an employee id, so it must parse as a
            // long.
            if (inputValues.containsKey(employeeElementId) && inputValues.get(employeeElementId) != null){

                Employee employee = calculationEngine.getEmployee(
                        Long.parseLong(inputValues.get(employeeElementId).toString()));
                String valueDisplayCode = UnitFormatter.getInstance(context)
                        .getDisplayCodes(field.getDisplayCodeId());

                Long fieldIdFromEmployeeId = employee.getEntityId();
                // An employee without an entity id (null or 0) leaves inputValues unchanged.
                if (fieldIdFromEmployeeId == null || fieldIdFromEmployeeId == 0){

                    return;
                }
                Long serverIdFromId = recordStore.getServerId(fieldIdFromEmployeeId);
                if (serverIdFromId != null){

                    String employeeElementFieldCode = field.getDependencyKey().split("_")[1];
                    FieldSpec employeeElementField = dataStore.getFieldSpec(serverIdFromId, employeeElementFieldCode);
                    if (employeeElementField == null){

                        return;
                    }
                    FieldValue2 employeeElelmentValue = formFieldRepo.getFieldValue(fieldIdFromEmployeeId, employeeElementField.getId());
                    // The stored value is itself an employee id. It is copied only when that
                    // employee's code occurs as a substring of the field's display codes string.
                    if (employeeElelmentValue != null && employeeElelmentValue.getValue() != null && valueDisplayCode.contains(calculationEngine.getEmployee(
                            Long.parseLong(employeeElelmentValue.getValue())).getCode().toString())){

                        inputValues.put(field.getDependencyKey(), employeeElelmentValue.getValue());
                    }
                }
            }
        }

    }

    @Override
    public Long resolveId(DbSession session, boolean b) {
        // The session argument is not used; the id comes from resolveLocalId.
        return resolveLocalId(b, false);
    }

    void addMultiPickField(final FormField field, final LinearLayout layout,
                           final int filterBasedOnX, final int displayNameOfX) {

        LinearLayout finalLinearLayout = new LinearLayout(context);
        finalLinearLayout.setOrientation(LinearLayout.VERTICAL);

        Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);

        // Selected ids are stored like "[12, 34]". Brackets are stripped and each id trimmed,
        // giving "12" and "34". Each id must parse as a long customer id.
        String listOfIds = field.getSelectedIds();
        String[] idsArr = null;
        boolean hasIds = false;

        if (!TextUtils.isEmpty(listOfIds)) {
            hasIds = true;
            listOfIds=listOfIds.replace("[", "").replace("]", "").trim();
            idsArr = listOfIds.split(",");
        }

        if (hasIds && idsArr != null && idsArr.length > 0) {
            for (int i = 0; i < idsArr.length; i++) {

                idsArr[i] = idsArr[i].trim();
                final LinearLayout listItemLinearLayout = new LinearLayout(context);
                listItemLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                final LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                trlp.leftMargin = 0;
                trlp.rightMargin = 0;
                trlp.topMargin = 0;
                trlp.bottomMargin = 0;
                final TextView textView = new TextView(context);
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                textView.setPadding(0, 10, 0, 5);
                textView.setText(apiStore.getCustomerName(
                        Long.parseLong(idsArr[i])));
                listItemLinearLayout.addView(textView, trlp);

                final LinearLayout.LayoutParams trlp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                trlp2.leftMargin = 6;
                trlp2.rightMargin = 0;
                trlp2.topMargin = 0;
                trlp2.bottomMargin = 0;
                final TextView deleteButton = new TextView(context);
                deleteButton.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                deleteButton.setPadding(0, 10, 0, 5);
                deleteButton.setText(" X ");
                // The tag holds the trimmed id, so the X removes exactly the row it sits on.
                deleteButton.setTag(R.id.delete_list_item, idsArr[i]);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String id = (String) v
                                .getTag(R.id.delete_list_item);
                        String listOfIds = field.getSelectedIds();
                        String[] idsArr = null;

                        if (!TextUtils.isEmpty(listOfIds)
                                && !TextUtils.isEmpty(id)) {
                            idsArr = listOfIds.split(",");

                            field.setSelectedIds(AppUtils.removeItem(idsArr,
                                    id));

                        }

                        selectedItem = field;
                        // The form is rebuilt so the list reflects the removed id.
                        reloadForm(RefreshSource.FromNormal);

                    }
                });

                listItemLinearLayout.addView(deleteButton, trlp2);

                finalLinearLayout.addView(listItemLinearLayout,
                        itemLayoutParams);
                AppUtils.applyListDividers(context, finalLinearLayout);

            }
            // The grey background is applied only when at least one id is listed.
            finalLinearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        }

        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItem = field;

                String[] idsArr = null;

                // Ids already picked in this session take precedence over the saved value.
                if (!TextUtils.isEmpty(field.getSelectedIds())) {
                    String listOfIds = field.getSelectedIds();

                    if (!TextUtils.isEmpty(listOfIds)) {
                        listOfIds = listOfIds.replaceAll(" ", "");
                        idsArr = listOfIds.split(",");
                    }
                } else if (!TextUtils.isEmpty(field.getValue())) {
                    String listOfIds = field.getValue();
                    if (!TextUtils.isEmpty(listOfIds)) {
                        listOfIds.replace(" ", "");
                        idsArr = listOfIds.split(",");
                        for (int i = 0; i < idsArr.length; i++) {
                            idsArr[i] = idsArr[i].trim();
                            // The saved value holds server ids. Each is mapped to a local id, and
                            // the server id is kept when no local id exists.
                            final Long idVal = apiStore.getLocalId(
                                    Long.parseLong(idsArr[i]));
                            if (idVal != null) {
                                idsArr[i] = idVal + "";
                            }
                        }
                    }
                }
                List<CustomerCriteria> customerFilterCriterias = new ArrayList<>();
                // Only mode 1 sends customer filter criteria; otherwise the picker gets an empty
                // list.
                if (filterBasedOnX == 1){
                    customerFilterCriterias = resolveDisplayValues(field, 1);
                }


                final Intent customerSelectionIntent = new Intent(
                        context, CustomersActivity.class);
                customerSelectionIntent.putExtra("ids", idsArr);
                customerSelectionIntent.putExtra("filteringCriterias", (ArrayList<CustomerCriteria>) customerFilterCriterias);
                customerSelectionIntent.setAction("pick_multi_customers");
                // Request code 34 marks the multi-customer pick result.
                startActivityForResult(customerSelectionIntent,
                        34);
            }
        });
        layout.addView(finalLinearLayout, rowLayoutParams);
        layout.addView(pickButton, rowLayoutParams);
        field.setContainerView(finalLinearLayout);
        field.setActionButton(pickButton);
        pickButton.setText("Click to pick " + field.getDisplayName());
    }

    /**
     * Options are entity names for the field's spec, and only when type is 1. Any other type gives
     * an empty list and no options.
     */
    void addMultiSelectField(final FormField field, LinearLayout layout, final int type) {
        Button multiSelectButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {

            multiSelectButton.setAllCaps(true);
        }
        multiSelectButton.setBackgroundResource(0);

        final List<String> entityNames = new ArrayList<String>();

        if (type == 1) {
            if (field.isDependent()) {
                final List<String> names = entityLookup.getNames(field.getSpecId());
                entityNames.addAll(names);
            } else {
                final List<String> names = entityLookup.getNames(field.getSpecId());
                entityNames.addAll(names);
            }

        }

        final int size = entityNames.size();
        String[] customerNamesArray = new String[entityNames.size()];
        customerNamesArray = entityNames
                .toArray(customerNamesArray);

        final boolean[] checkedvalues = new boolean[size];
        // The saved value is a comma-separated id list. For example "5, 9" becomes ids 5 and 9,
        // which are mapped to names and checked at their positions.
        if (!TextUtils.isEmpty(field.getValue())) {
            String listOfIds = field.getValue();
            if (!TextUtils.isEmpty(listOfIds)) {

                listOfIds = listOfIds.replace(" ", "");
                if (!TextUtils.isEmpty(listOfIds)) {

                    final String[] idsArr = listOfIds.split(",");
                    if (idsArr != null) {
                        for (int i = 0; i < idsArr.length; i++) {
                            idsArr[i] = idsArr[i].trim();
                            if (type == 1) {
                                idsArr[i] = entityLookup.getName(
                                        Long.parseLong(idsArr[i]));
                            }

                            if (entityNames.contains(idsArr[i])) {
                                // indexOf finds the first occurrence, so with duplicate names only
                                // the first entry is checked.
                                checkedvalues[entityNames.indexOf(idsArr[i])] = true;
                            }
                        }
                    }
                }
            }
        }

        // The names and checked flags are handed to the listener together; both arrays have the
        // same length and order.
        multiSelectButton.setOnClickListener(new MultiSelectClickListener(this, field, customerNamesArray, checkedvalues, multiSelectButton));
        layout.addView(multiSelectButton, rowLayoutParams);
        field.setContainerView(multiSelectButton);
        AppUtils.applyFieldStyle(layout, multiSelectButton, appContext);

    }


}
