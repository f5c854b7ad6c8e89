package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ApprovalRuleStore;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionSpecCondition;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.UserPermission;
import in.dorsanex.effortplus.model.WorkStatus;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback, ApiClientCallbacks {
    Context appContext;
    private boolean reversed;
    private String imagePath;
    private ArrayList<FormField> currentFields;
    // formId identifies the form record being filled. formId2 holds a form spec id and can be
    // replaced by validateWorkActions.
    private long formId, formId2;
    private HashMap<String,Object> formValues2 = new HashMap<String, Object>();
    private boolean hasFieldMappingCriteriaEnabled;
    private ArrayList<DependencyRule> itemValues = null;
    Context context;

    // Builds the result for the caller according to the intent action, then deletes, saves or
    // updates the record, and then either finishes or returns to FormsActivity. Deleting skips all
    // navigation.
    private void finishWithResult(FormRecord2 formRecord, boolean markSaved,
                                  boolean deleteForm, boolean saveForm,
                                  boolean includeResult) {
        String incomingAction = getIntent().getAction();
        if("fill".equals(incomingAction)){
            Intent resultData = new Intent();
            resultData.putExtra("localFormId", formRecord.getLocalId());

            // job_state_id takes precedence; action_spec_id is copied only when job_state_id is
            // absent.
            if (getIntent().hasExtra("job_state_id")) {
                resultData.putExtra("job_state_id", getIntent().getIntExtra("job_state_id", 0));

            } else if(getIntent().hasExtra("action_spec_id")){
                resultData.putExtra("action_spec_id", getIntent().getLongExtra("action_spec_id", 0L));
            }

            // For "fill" a result is set only when includeResult is true. The other two actions
            // always return RESULT_OK.
            if(includeResult){
                setResult(RESULT_OK, resultData);
            }
        }else if("fillFormForActivity".equals(incomingAction)){
            Intent resultData = new Intent();
            resultData.putExtra("localFormId", formRecord.getLocalId());
            if (getIntent().hasExtra("local_assigned_route_id")) {
                resultData.putExtra("local_assigned_route_id", getIntent().getLongExtra("local_assigned_route_id", 0L));
            }

            if (getIntent().hasExtra("activity_id")) {
                resultData.putExtra("activity_id", getIntent().getLongExtra("activity_id", 0L));
            }

            if (getIntent().hasExtra("view")) {
                resultData.putExtra("view", getIntent().getLongExtra("view", 0L));
            }

            setResult(RESULT_OK, resultData);

        }else if("fillFormForWorkAttachMent".equals(incomingAction)){
            Intent resultData = new Intent();
            resultData.putExtra("localFormId", formRecord.getLocalId());
            if (getIntent().hasExtra("form_spec_id")) {
                resultData.putExtra("form_spec_id", getIntent().getLongExtra("form_spec_id", 0L));
            }
            if (getIntent().hasExtra("work_spec_id")) {
                resultData.putExtra("work_spec_id", getIntent().getLongExtra("work_spec_id", 0L));
            }
            if (getIntent().hasExtra("workId")) {
                resultData.putExtra("workId", getIntent().getLongExtra("workId", 0L));

            }
                setResult(RESULT_OK, resultData);
        }

        // The record is marked saved only when the caller also receives a result.
        if(markSaved && includeResult){
            markRecordSaved(formRecord.getLocalId());
        }
        if(deleteForm){
            discardPendingRecord();
            deleteForm();
        }else if(saveForm){
            keepPendingRecord();
            saveAndClose();
        }else{
            Boolean saved = formRecord.getSaved();
            // A saved flag of false is stored as null; only true is kept.
            formRecord.setSaved(saved != null && saved ? true : null);
            formRecord.setModifiedTime(new Date());
            formRepository.updateForm(formRecord, false, null);
        }

        if(!deleteForm){
            String action = incomingAction;
            // Callers reached through these actions get control back by finishing. "fill" stays
            // open unless a result was returned.
            if (markSaved || "fill".equals(action) || "fillFormForWorkAttachMent".equals(action)
                    || "fillFormForActivity".equals(action) || "action_search_by_time".equals(action)
                    || "action_customer_history".equals(action) || "fillforcustomers".equals(action)) {
                if("fill".equals(action)){
                    if(includeResult) {
                        finish();
                    }
                }else{
                    finish();
                }
            }else{
                Intent intent = new Intent(appContext, FormsActivity.class);
                // SINGLE_TOP reuses a FormsActivity already at the top of the stack instead of
                // stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                if ("fillforcustomers".equals(action)) {
                    intent.setAction("fillforcustomers");
                    bundle =  getIntent().getExtras();
                }
                bundle.putLong("_id", formId2);
                intent.putExtras(bundle);
                finish();
                startActivity(intent);

            }
        }

    }

    // Submission needs a server id for the form spec, a form access record and submit permission.
    // A missing permission counts as not allowed.
    private boolean isFormReadyToSubmit(long localFormId){
        String serverFormId = FormSpecRepository.getInstance(getApplicationContext()).getRemoteId(localFormId);
        if (serverFormId == null) {
            return false;
        }
        UserPermission permission = AccessControl.getInstance(getApplicationContext()).getPermission(serverFormId);
        boolean submitAllowed = permission != null ? permission.getSubmitAllowed() : false;

        String employeeId = preferences.getString("employeeId");
        // Long.parseLong throws NumberFormatException if the stored employeeId is not numeric.
        Long presentTime = DateTimeFormatter.getInstance(getApplicationContext())
                .getPresentTime(employeeId != null ? Long.parseLong(employeeId) : null);
        FormAccess formAccess = formDraftHelper.getFormAccess(serverFormId);
        if (formAccess == null) {
            return false;
        }
        // A present time of exactly 0 blocks submission only for restricted forms. A null present
        // time never blocks.
        if (presentTime != null && presentTime == 0 && formAccess.isRestricted()) {
            return false;
        }
        return submitAllowed;
    }

    private void showRuleFailureDialog(List<String> failureMessages){
        final AlertDialog builder = new android.app.AlertDialog.Builder(this).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout dialogLayout = (LinearLayout) scrollView.findViewById(R.id.parent);
        dialogLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources()
                        .getDimensionPixelSize(R.dimen.dialog_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources()
                        .getDimensionPixelSize(R.dimen.dialog_margin));

        TextView titleText = new TextView(this);
        titleText.setTextAppearance(this, android.R.style.TextAppearance_Large);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setText(R.string.no_valid_next_action);
        titleText.setTypeface(null,Typeface.BOLD);
        dialogLayout.addView(titleText);

        if(failureMessages!=null && failureMessages.size()>0){
            for(int i = 0; i< failureMessages.size(); i++) {
                TextView messageText = new TextView(this);
                messageText.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources()
                                .getDimensionPixelSize(R.dimen.dialog_margin),
                        getResources().getDimensionPixelSize(R.dimen.dialog_margin), getResources()
                                .getDimensionPixelSize(R.dimen.dialog_margin));
                messageText.setTextAppearance(this, android.R.style.TextAppearance_Large);
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);
                // A null message is shown as "Rule failed" so that each failed action still gets a
                // line.
                if(failureMessages.get(i)!=null){
                    messageText.setText("" + failureMessages.get(i));
                }
                else messageText.setText("Rule failed");
                dialogLayout.addView(messageText);
            }
        }


        Button dismissButton = new Button(this);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dismissButton.setAllCaps(true);
        }
        dismissButton.setText("OK");
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        dialogLayout.addView(dismissButton);
        builder.setView(scrollView);
        // The dialog is closed with the OK button; touching outside does not dismiss it.
        builder.setCanceledOnTouchOutside(false);
        builder.show();
    }
    // Returns true when any entry parses to a value at or above minimum. For example, ["3", "10"]
    // with minimum 5 is true because of "10". A null or empty list or a null minimum gives false.
    // A non-numeric entry throws NumberFormatException.
    public static boolean containsAtLeast(List<String> values, Long minimum) {
        if (values == null || values.size() <= 0 || minimum == null) {
            return false;
        }
        int count = values.size();
        for (int i = 0; i < count; i++) {
            if (minimum <=Long.parseLong(values.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void captureImage(int requestCode) {
        String[] storagePermissions = EffortProvider.REQUIRED_PERMISSIONS;
        if (AppUtils.hasPermissions(storagePermissions, appContext) || AppUtils.canSkipPermissionCheck()) {
            if (AppUtils.checkStorage(this, true)) {
                // The path is kept in a field rather than a local so it outlives this call after
                // the camera has been launched.
                imagePath = Environment.getExternalStorageDirectory()
                        + "/" + getString(R.string.app_name)
                        + "/img-" + AppUtils.getTimestamp()
                        + ".jpg";
                File imageFile = new File(imagePath);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(
                            this,
                            "in.dorsanex.effortplus.fileprovider",
                            imageFile);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    imageUri = Uri.fromFile(imageFile);
                }
                File targetFolder = new File(imageFile.getParent());
                // The folder must exist before the camera tries to write the output file into it.
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs();
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, requestCode);
            }
        } else {
            // Request code 12 identifies this request in onRequestPermissionsResult. The capture
            // is not retried here.
            ActivityCompat.requestPermissions(this, storagePermissions, 12);
        }
    }

    private void startLocationCapture() {
        Intent intent = new Intent(this, LocationCaptureService.class);
        intent.putExtra("purpose", 4);
        intent.putExtra("for_id", formId);
        LocationCaptureService.start(appContext, intent);
    }
    private void readFieldValue(FormField field, boolean prefill) {
        View inputView = field.getView();
        if (inputView instanceof EditText) {
            try {
                EditText editText = (EditText) inputView;
                if (prefill && field.getValue() != null) {
                    editText.setText(field.getValue());
                }
                // The view is the source of truth. Prefill only pushes the stored value into the
                // view, and the value is then read back from the view.
                field.setValue(AppUtils.getText(editText));
                if ((field.getType() == 16) &&
                        !TextUtils.isEmpty(field.getValue())) {
                    field.setValue(field.getValue());
                    Double val = Double.parseDouble(field.getValue());
                    if (val != null) {
                        DecimalFormat df = (DecimalFormat) DecimalFormat.
                                getInstance(Locale.US);
                        // The "##.00" pattern makes integer digits optional and forces two
                        // decimals. With Locale.US, 5 becomes "5.00", 3.456 becomes "3.46" and 0.5
                        // becomes ".50", whatever the device locale.
                        df.applyPattern("##.00");
                        field.setValue(df.format(val));
                    } else {
                        field.setValue(null);
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        } else if (inputView instanceof Spinner) {
        Spinner spinner = (Spinner) inputView;
        if (prefill && field.getValue() != null) {
            try {
                // Only "Yes" or "No" can be preselected. Any other stored value is cleared, and
                // the spinner's current selection decides the result below.
                if ("Yes".equals(field.getValue()) || "No".equals(field.getValue())) {
                    spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(field.getValue()));
                } else {
                    field.setValue(null);
                }
            } catch (Exception ignored) {
            }
        }
        // String.valueOf turns a missing selection into the text "null". That text does not match
        // any label, so it normally ends up as a null value.
        String value = String.valueOf(spinner.getSelectedItem());
        if (field.getType() == 4) {
            if ("Yes".equals(value)) {
                field.setValue("true");
            } else if ("No".equals(value)) {
                field.setValue("false");
            } else {
                field.setValue(null);
            }

        } else if (field.getType() == 5) {
            Long code;
            // Section fields resolve labels through choiceHelper and other fields through
            // dashboardStore. The same split is used for multi-select codes below.
            if(field instanceof SectionField) {
                code = choiceHelper.getCode(field.getFieldSpecId(), value);
            }else{
                code = dashboardStore.getCode(field.getFieldSpecId(), value);
            }
            if (code != null) {
                field.setValue("" + code);
            } else {
                field.setValue(null);
            }

        } else if (field.getType() == 24) {
            Integer code = choiceLookup.getCode(value);
            if (code != null) {
                field.setValue("" + code);
            } else {
                field.setValue(null);
            }

        } else if (field.getType() == 20) {
            // The comparison ignores case. The placeholder entry is stored as no value.
            if (!value.equalsIgnoreCase("Pick a country")) {
                field.setValue(value);
            } else {
                field.setValue(null);
            }
        }
    } else if (field.getType() == 6) {
        // This is reached only when the view is neither an EditText nor a Spinner. The
        // multi-select button shows labels while the field stores codes.
        if (inputView instanceof Button) {
            // Stored codes are shown on the button as comma separated labels
            if (prefill) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String label = "";
                    if (!TextUtils.isEmpty(field.getValue())) {
                        String storedCodes = field.getValue();
                        storedCodes = storedCodes.replace(" ", "");
                        if (!TextUtils.isEmpty(storedCodes)) {
                            // Each stored code must be numeric; Long.parseLong throws on anything
                            // else, and nothing here catches it. For example, "12, 7" has its
                            // spaces stripped, is looked up as 12 and 7, and is shown as their
                            // labels joined by commas.
                            String[] items = storedCodes.split(",");
                            if (items != null) {
                                for (int i = 0; i < items.length; i++) {
                                    items[i] = items[i].trim();
                                    if(field instanceof SectionField) {
                                        items[i] = choiceHelper.getLabel(Long.parseLong(items[i]));
                                    }else{
                                        items[i] = dashboardStore.getLabel(Long.parseLong(items[i]));
                                    }
                                }
                                label = TextUtils.join(",", items);
                            }
                        }
                    }
                    if(!TextUtils.isEmpty(field.getValue())) {
                        (((Button)inputView)).setText(label);
                    }
                }
            }
            String buttonLabel = ((Button)inputView).getText().toString();
            String serializedCodes = null;
            if (!TextUtils.isEmpty(buttonLabel)) {
                // Labels are mapped back to codes, and labels with no code are dropped silently.
                // An empty button stores null.
                String[] items = buttonLabel.split(",");
                ArrayList<String> codes = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    items[i] = items[i].trim();
                    if(field instanceof SectionField) {
                        Long code = choiceHelper.getCode(field.getFieldSpecId(), items[i]);
                        if (code != null) {
                            codes.add(("" + code));
                        }
                    }else{
                        Long code = dashboardStore.getCode(field.getFieldSpecId(), items[i]);
                        if (code != null) {
                            codes.add(("" + code));
                        }
                    }
                }
                serializedCodes = TextUtils.join(",", codes);
            }
            if (serializedCodes != null) {
                field.setValue(serializedCodes);
            } else {
                field.setValue(null);
            }
        }

    } else if (field.getType() == 18) {
        if(field.getView()!= null) {
            try {
                View addr = field.getView();
                // The address text sits inside the field's composite view. Any failure to find or
                // read it leaves the field value unchanged.
                EditText addressText = addr != null ? (EditText) addr.findViewById(R.id.pick_location_edittext) : null;
                EditText editText = addressText;
                if (prefill && field.getValue() != null) {
                    editText.setText(field.getValue());
                }
                String address = AppUtils.getText(editText);
                if (editText != null) {
                    field.setValue(address);
                }
            } catch (Exception ignored) {
            }
        }
    }
    }

    private void startLocationCaptureFor(int purpose, long formevalueId) {
        Intent intent = new Intent(this, LocationCaptureService.class);
        intent.putExtra("purpose",purpose);
        intent.putExtra("for_id", formevalueId);
        LocationCaptureService.start(appContext, intent);
    }

    // Rebuilds formValues2 from the current views. Numeric fields of types 2 and 16 are stored by
    // identifier. Type 14 fields add the linked entity's primary attribute under the identifier
    // and every attribute under identifier_name. Hidden, disabled or empty fields leave no key.
    final void refreshFormValues(boolean prefill) {
        // The map is cleared first, so fields that became hidden or empty since the last call do
        // not keep stale values.
        formValues2.clear();
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                SectionField sectionField = (SectionField) field;
                // Values of repeated sections are keyed as identifier[instance]
                for (Integer itemId : (((SectionField) sectionField).getSectionInstances().keySet())) {
                    for (SectionField section : ((SectionField) sectionField).getSectionInstances().get(itemId)) {
                        readFieldValue(section, prefill);
                        if (section.getType() == 2 ||
                                section.getType() == 16) {
                            if (!section.getHidden()) {
                                // For example, identifier "qty" in section instance 2 gives the
                                // key "qty[2]". An entity attribute "limit" under field "cust" in
                                // instance 1 gives "cust_limit[1]".
                                String fieldKey = section.getIdentifier() + "[" + itemId + "]";
                                if (!TextUtils.isEmpty(section.getValue()) && (section.isEnabled())) {
                                    formValues2.put(fieldKey, parseDoubleOrNull(section.getValue()));
                                } else {
                                    formValues2.remove(fieldKey);
                                }
                            }
                        }
                        if (section.getType() == 14) {
                            if (!section.getHidden()) {
                                if (section.isEnabled() && section.getEntityId() != null) {
                                    CustomerTag customerTag = approvalStore.getById(Long.parseLong(section.getEntityId()));
                                    Attribute attribute = controlStore.getPrimaryAttribute(customerTag.getTypeId());
                                    if (attribute != null) {
                                        String fieldKey = section.getIdentifier() + "[" + itemId + "]";
                                        AttributeValue attributeValue = ContractStore.getInstance(getApplicationContext()).getAttributeValue(customerTag.getId(), attribute.getId());
                                        // The condition reduces to a stored attribute value with
                                        // non-empty text. Anything else removes the key.
                                        if (section.isEnabled() && (attributeValue == null || !TextUtils.isEmpty(attributeValue.getValue())) && attributeValue != null) {
                                            formValues2.put(fieldKey, parseDoubleOrNull(attributeValue.getValue()));
                                        }else{
                                            formValues2.remove(fieldKey);
                                        }
                                    }
                                    List<Attribute> attributeForFieldValue = controlStore.getAttributes(customerTag.getTypeId());
                                    if (attributeForFieldValue != null) {
                                        for (Attribute custom : attributeForFieldValue) {
                                            String fieldKey = section.getIdentifier() + "_" + custom.getName() + "[" + itemId + "]";
                                            AttributeValue attributeValue = ContractStore.getInstance(getApplicationContext()).getAttributeValue(customerTag.getId(), custom.getId());
                                            if (section.isEnabled() && (attributeValue == null || !TextUtils.isEmpty(attributeValue.getValue())) && attributeValue != null) {
                                                formValues2.put(fieldKey, parseDoubleOrNull(attributeValue.getValue()));
                                            }else{
                                                formValues2.remove(fieldKey);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                readFieldValue(field, prefill);
                // A null hidden flag counts as visible here.
                Boolean hidden = field.getHidden() == null ? false : field.getHidden();
                if ((field.getType() == 2 ||
                        field.getType() == 16)&& !hidden) {
                        if (!TextUtils.isEmpty(field.getValue()) && (field.isEnabled())) {
                            formValues2.put(field.getIdentifier(), parseDoubleOrNull(field.getValue()));
                        } else {
                            formValues2.remove(field.getIdentifier());
                        }
                }
                if (field.getType() == 14) {
                    if (!hidden) {
                        if (field.isEnabled() && field.getEntityId() != null) {
                            CustomerTag customerTag = approvalStore.getById(Long.parseLong(field.getEntityId()));
                            Attribute attribute = controlStore.getPrimaryAttribute(customerTag.getTypeId());
                            if (attribute != null) {
                                AttributeValue attributeValue = ContractStore.getInstance(getApplicationContext()).getAttributeValue(customerTag.getId(), attribute.getId());
                                if (field.isEnabled() && (attributeValue == null || !TextUtils.isEmpty(attributeValue.getValue())) && attributeValue != null) {
                                    formValues2.put(field.getIdentifier(), parseDoubleOrNull(attributeValue.getValue()));
                                }else{
                                    formValues2.remove(field.getIdentifier());
                                }
                            }
                            List<Attribute> attributeForFieldValue = controlStore.getAttributes(customerTag.getTypeId());
                            if (attributeForFieldValue != null) {
                                for (Attribute custom : attributeForFieldValue) {
                                    String fieldKey = field.getIdentifier() + "_" + custom.getName();
                                    AttributeValue attributeValue = ContractStore.getInstance(getApplicationContext()).getAttributeValue(customerTag.getId(), custom.getId());
                                    if (field.isEnabled() && (attributeValue == null || !TextUtils.isEmpty(attributeValue.getValue())) && attributeValue != null) {
                                        formValues2.put(fieldKey, parseDoubleOrNull(attributeValue.getValue()));
                                    }else{
                                        formValues2.remove(fieldKey);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        clearState();
    }
    private boolean validateWorkActions(long localFormId){
        List<ActionSpec> applicableActions = new ArrayList<ActionSpec>();
        List<String> actionNames = new ArrayList<String>();
        ActionRuleEvaluator actionRuleEvaluator = ActionRuleEvaluator.getInstance(getApplicationContext());
        ApprovalRuleStore workflowHelper = ApprovalRuleStore.getInstance(getApplicationContext());
        List<ActionSpec> allActions = actionRuleEvaluator.getActions(localFormId);
        if (allActions != null && allActions.size() > 0) {
            for (int i = 0; i < allActions.size(); i++) {
                List<ActionSpecCondition> allActionConditions = workflowHelper.getConditions(localFormId, allActions.get(i).getId());
                if (allActionConditions != null && allActionConditions.size() > 0) {
                    actionNames.add(allActions.get(i).getTitle());
                    // isValid starts as the identity of the first condition's join: false when
                    // that join type is 0, combined with OR, and true otherwise, combined with
                    // AND. For example, two conditions with join type 1 whose results are true and
                    // then false fold as true && true = true, then true && false = false.
                    boolean isValid = allActionConditions.get(0).getJoinType() == 0 ? false : true;
                    for (int j = 0; j < allActionConditions.size(); j++) {
                        ActionSpecCondition condition = allActionConditions.get(j);
                        if (condition.getConditionType() == 1) {
                            FieldValue2 fieldValue = null;
                            FieldSpec fieldSpec = codeTranslator.getFieldSpec(formId2, condition.getFieldSpecId());
                            if (fieldSpec != null) {
                                fieldValue = fileHelper.getFieldValue(formId, fieldSpec.getUniqueId());
                            }
                            // The work id comes from the work status linked to this form, falling
                            // back to the access record. It stays 0 when neither has one.
                            Long workId = 0L;
                            WorkStatusRepository processRepository = WorkStatusRepository.getInstance(context);
                            AccessRepository assignedFormHelper = AccessRepository.getInstance(context);
                            WorkRepository workHelper = WorkRepository.getInstance(context);
                            WorkStatus processInstance = processRepository.getByFormId(formId);
                            if (processInstance != null) {
                                workId = processInstance.getWorkId();
                            } else {
                                if (assignedFormHelper.getWorkId(formId) != null) {
                                    workId = assignedFormHelper.getWorkId(formId);
                                }
                            }
                            Long localWorkId1 = workId;
                            Long remoteWorkId = workHelper.getRemoteId(localWorkId1);

                            // Condition refers to a field of the linked work's form
                            if (condition.getSource() != null && condition.getSource() == 1) {
                                // This overwrites the activity's formId2 with the linked work's
                                // form spec id. Later condition lookups in this loop and the "_id"
                                // extra sent to FormsActivity from finishWithResult then see the
                                // new value.
                                formId2 = formRepository.getFormSpecId(remoteWorkId);
                                fieldSpec = codeTranslator.getFieldSpec(formId2, condition.getFieldSpecId());
                                if (fieldSpec != null) {
                                    fieldValue = fileHelper.getFieldValue(remoteWorkId, fieldSpec.getUniqueId());
                                }
                            }
                            if (fieldValue != null) {
                                boolean validItem = AppUtils.evaluateCondition(fieldValue.getValue(), fieldValue.getDisplayValue(), fieldSpec.getType(), condition);
                                if (condition.getJoinType() == 0) {
                                    isValid = isValid || validItem;
                                } else {
                                    isValid = isValid && validItem;
                                }
                            } else {
                                // A condition whose field has no stored value sets the running
                                // result to false. A later OR-joined condition can still turn it
                                // back to true.
                                isValid = false;
                            }
                        }
                    }
                    if (isValid) {
                        applicableActions.add(allActions.get(i));
                    }
                }else{
                    applicableActions.add(allActions.get(i));
                    // An action with no conditions makes the whole check pass at once. Actions
                    // after it are never evaluated, and no failure dialog is shown.
                    return true;
                }
            }

            // actionNames holds only actions that had conditions, so the dialog lists those
            // titles. An action list with no entries at all skips this and passes.
            if (applicableActions.size() <= 0) {
                showRuleFailureDialog(actionNames);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private int jobStateId;
    private ChoiceLookup choiceHelper;
    private ActionSpecDao fileHelper;
    private EnumLookup choiceLookup;
    private EntityLookup approvalStore;
    private AttributeDao controlStore;
    private CatalogLookup dashboardStore;
    private ActionRecordRepository codeTranslator;
    private PreferenceStore preferences;
    private FormStore2 formDraftHelper;
    private FormRepository formRepository;
    private FollowUpJob stageJob;
}
