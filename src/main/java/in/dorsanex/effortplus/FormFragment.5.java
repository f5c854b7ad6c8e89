package in.dorsanex.effortplus;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FieldAnswerStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.db.ItemStore;
import in.dorsanex.effortplus.y3.PermissionChecker;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.Attachment2;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldAnswer;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection2;
import in.dorsanex.effortplus.model.LabelStyle;
import in.dorsanex.effortplus.model.SectionField;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that shows a form's fields, validates and saves their values, and fills fields linked
 * to a job, an entity or a parent form.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private PreferenceStore settings;
    private TextView pendingWorkSyncView;

    ArrayList<FormSection2> downloadReceivers;
    private FormRepository recordStore;
    private AlertStore alertStore;
    private ActionRecordRepository dataStore;
    private PermissionChecker formFieldsRepo;
    private EntityLookup categoryStore;
    private long formId;

    private long fileId;
    private long lastSavedAt;
    private Long parentId;
    private HashMap<String, FormField> fieldsByKey;

    ArrayList<Attachment2> attachments;

    private ArrayList<FormField> currentFields;
    Context appContext;
    private TextView pendingSyncTextView;
    private long entityId;
    private Long formTemplateId;
    private AttachmentStore6 attachmentStore3;
    private boolean isRefreshing;
    private ContactStore contactStore;
    private ActionSpecDao formFieldRepo;
    private ItemStore itemStore;
    Context context;
    in.dorsanex.effortplus.y3.CustomerRepository apiStore;
    private String formLabel;

    /**
     * Walks every field in every section group. The pending-sync view switches to a message only
     * while it is still visible, so the first dependency found that is pending sync sets the
     * message and later ones leave it alone.
     */
    private void updatePendingWorkMessages(SectionField parentFormField) {
        for (Integer groupId : parentFormField.getSectionFields().keySet()) {
            List<SectionField> fields = (List<SectionField>) parentFormField.getSectionFields().get(groupId);
            for (int k = 0; k < fields.size(); k++) {
                FormField field = fields.get(k);
                if (field.getType().intValue() == 7) {
                    if (field.getValue() != null) {
                        // A type 7 value is a customer id. The pending check uses the form that
                        // belongs to that customer, not the id itself.
                        Long formRecordId = Long.parseLong(field.getValue());
                        Long formId = apiStore.getCustomer(formRecordId).getFormId();
                        pendingSyncTextView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                        pendingWorkSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

                        if (formRecordId != null) {
                            if (recordStore.isPendingSync(formId)) {
                                if (this.pendingWorkSyncView.getVisibility() == View.VISIBLE) {
                                    pendingWorkSyncView.setVisibility(View.GONE);
                                    pendingSyncTextView.setVisibility(View.VISIBLE);
                                    pendingSyncTextView.setText("");
                                    pendingSyncTextView.setText(". Form cannot be synced as form belonged to customer is not yet synced ");
                                }
                            }
                        }
                    }
                }
                else if (field.getType().intValue() == 25) {
                    if (field.getValue() != null) {
                        // A type 25 value is used directly as the id of the dependent form.
                        Long formId = Long.parseLong(field.getValue());
                        pendingSyncTextView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkField);
                        pendingWorkSyncView = (TextView) ((Activity) context).findViewById(R.id.pendingWorkSync);

                        if (formId != null) {
                            if (recordStore.isPendingSync(formId)) {
                                if (this.pendingWorkSyncView.getVisibility() == View.VISIBLE) {
                                    pendingWorkSyncView.setVisibility(View.GONE);
                                    pendingSyncTextView.setVisibility(View.VISIBLE);
                                    pendingSyncTextView.setText("");
                                    pendingSyncTextView.setText(". Dependant form has not yet synced");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only top-level fields, not fields inside section instances. Fields with a null id
     * are skipped, and null is returned when nothing matches.
     */
    final FormField findFieldById(long fieldId) {
        for (FormField field : currentFields) {
            if (field.getId() != null) {
                if (field.getId().longValue() == fieldId) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Returns the saved form id, or -1 when validation fails or the record no longer exists.
     */
    private long saveForm(DbSession dbSession, boolean fromSaveAction, boolean skipValidation) {
        collectValues();

        // The first invalid field stops the save and returns -1 with nothing written.
        // collectValues runs first so validation sees what is on screen.
        if (!skipValidation) {
            for (FormField field : currentFields) {
                if (validateField(field, true, true) == EffortApplication.DataValidity.Invalid) {
                    return -1;
                }
            }
        }

        // A formId of 0 means a new record. A non-zero id whose record is missing locally shows a
        // toast and returns -1 before anything is written.
        FormRecord2 form = formId != 0 ? recordStore.getForm(formId) : new FormRecord2();
        if (form == null) {
            Toast.makeText(context, formLabel + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            return -1;
        }
        form.setEntityId(entityId);
        // The saved, synced and sync-failed flags are cleared before the field values are
        // rewritten. fieldsSaved becomes true again only after every value is stored.
        form.setFieldsSaved(false);
        form.setSynced(false);
        form.setSyncFailed(false);

        if (form != null) {
            // When useCreatedTime is true, the created time is kept as the modification time. When
            // it is null or false, the current time is used.
            if (form.getUseCreatedTime() != null) {
                if (form.getUseCreatedTime()) {
                    form.setLocalModificationTime(form.getCreatedTime());
                } else {
                    form.setLocalModificationTime(new Date());
                }
            } else {
                form.setLocalModificationTime(new Date());
            }
        } else {
            form.setLocalModificationTime(new Date());
        }

        recordStore.updateForm(form, false, null);
        // A new form gets its id from the store here. It has to be read before the loop, because
        // every field value, attachment and answer below is tagged with it.
        formId = form.getId();

        // Database logging is switched on only around the delete, and only when
        // enableLogsForCustomerForm is set.
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(dbSession, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete fields from formFragment", String.valueOf(formId));
        // Every stored value of this form is deleted here and only visible fields are written back
        // below, so a field hidden at save time loses its previously stored value and attachment.
        formFieldRepo.deleteFieldValues(dbSession, formId, "form fields before deletion on form save in formfragment");
        if (settings.getBoolean("enableLogsForCustomerForm", false)) {
            settings.putString(dbSession, "dbLoggingEnabled", "false", false);
        }
        for (FormField field : currentFields) {

            // Section fields: save the fields of the current section instance
            if (field.getSectionType().intValue() == 1) {
                // Only the currently shown instance of a section is saved. Other instances are not
                // written back after the delete above.
                List<FormField> fields = (List<FormField>) (List) field.getSectionInstances().get(field.getCurrentInstance());
                for (FormField formField : fields) {
                    FieldValue2 fieldValue = new FieldValue2();
                    fieldValue.setFieldId(formField.getId());
                    fieldValue.setFieldSpecId(formField.getFieldSpecId());
                    fieldValue.setFormId(formId);
                    fieldValue.setValue(formField.getValue());
                    fieldValue.setDisplayValue(formField.getDisplayValue());
                    fieldValue.setSectionInstanceId(formField.getSectionInstanceId());

                    // A type 7 value is a customer id. The customer is flagged on every save, and
                    // a non-numeric value throws NumberFormatException.
                    if (formField.getType().intValue() == 7) {
                        if (!TextUtils.isEmpty(formField.getValue())) {
                            final Long aLong = Long.parseLong(formField.getValue());
                            apiStore.updateCustomerFlag(dbSession, aLong, true);
                        }
                    }

                    // Fields of types 12, 13, 22, 27 and 33 carry an attachment. It is kept only
                    // if the field is visible and has a local path or a media id. Otherwise any
                    // stored attachment for the field is deleted.
                    if (formField.getType().intValue() == 12
                            || formField.getType().intValue() == 13
                            || formField.getType().intValue() == 22
                            || formField.getType().intValue() == 27
                            || formField.getType().intValue() == 33) {
                        FieldValue attachment = formField.getAttachment();
                        if (attachment != null && (!TextUtils.isEmpty(attachment.getLocalPath()) || attachment.getMediaId() != null) && formField.isVisible()) {
                            formField.getAttachment().setFormId(formId);
                            attachmentStore3.saveAttachment(dbSession, formField.getAttachment());
                        } else {
                            attachmentStore3.deleteAttachment(dbSession, formField.getId(), formField.getFormSpecId(), false);
                        }
                    }
                    if (formField.isVisible()) {
                        if (formField.getType().intValue() == 35) {
                            FieldAnswer fieldAnswer = new FieldAnswer();
                            FieldAnswerStore fieldAnswerStore = FieldAnswerStore.getInstance(appContext);
                            if (recordStore.findFormIdBySpec(formField.getFormSpecId()) != null) {
                                fieldAnswer.setFormId(recordStore.findFormIdBySpec(formField.getFormSpecId()));
                            }
                            // Reusing an existing local id makes the save update the answer
                            // instead of adding a second one for the same field.
                            if (fieldAnswerStore.findLocalId(formField.getFormSpecId(), formField.getId()) != null) {
                                fieldAnswer.setLocalId(fieldAnswerStore.findLocalId(formField.getFormSpecId(), formField.getId()));
                            }
                            fieldAnswer.setFieldId(formField.getId());
                            fieldAnswer.setFieldSpecId(formField.getFieldSpecId());
                            fieldAnswer.setFormSpecId(formField.getFormSpecId());
                            fieldAnswer.setValue(formField.getDisplayValue());
                            fieldAnswerStore.save(dbSession, fieldAnswer);
                        }
                        formFieldRepo.saveFieldValue(dbSession, fieldValue);

                    }
                }
            } else {
                FieldValue2 fieldValue = new FieldValue2();
                fieldValue.setFieldId(field.getId());
                fieldValue.setFieldSpecId(field.getFieldSpecId());
                fieldValue.setFormId(formId);
                fieldValue.setValue(field.getValue());
                fieldValue.setDisplayValue(field.getDisplayValue());

                if (field.getType().intValue() == 7) {
                    if (!TextUtils.isEmpty(field.getValue())) {
                        final Long aLong = Long.parseLong(field.getValue());
                        apiStore.updateCustomerFlag(dbSession, aLong, true);
                    }
                }
                if (field.getType().intValue() == 12
                        || field.getType().intValue() == 22
                        || field.getType().intValue() == 27
                        || field.getType().intValue() == 13
                        || field.getType().intValue() == 33) {

                    FieldValue attachment = field.getAttachment();
                    if (attachment != null && (!TextUtils.isEmpty(attachment.getLocalPath()) || attachment.getMediaId() != null) && field.isVisible()) {
                        field.getAttachment().setFormId(formId);
                        attachmentStore3.saveAttachment(dbSession, field.getAttachment());
                    } else {
                        attachmentStore3.deleteAttachment(dbSession, field.getId(), field.getFormSpecId(), false);
                    }
                }
                if (field.isVisible()) {
                    if (field.getType().intValue() == 35) {
                        FieldAnswer fieldAnswer = new FieldAnswer();
                        FieldAnswerStore fieldAnswerStore = FieldAnswerStore.getInstance(appContext);
                        if (recordStore.findFormIdBySpec(field.getFormSpecId()) != null) {
                            fieldAnswer.setFormId(recordStore.findFormIdBySpec(field.getFormSpecId()));
                        }
                        if (fieldAnswerStore.findLocalId(field.getFormSpecId(), field.getId()) != null) {
                            fieldAnswer.setLocalId(fieldAnswerStore.findLocalId(field.getFormSpecId(), field.getId()));
                        }
                        fieldAnswer.setFieldId(field.getId());
                        fieldAnswer.setFieldSpecId(field.getFieldSpecId());
                        fieldAnswer.setFormSpecId(field.getFormSpecId());
                        fieldAnswer.setValue(field.getDisplayValue());
                        fieldAnswerStore.save(dbSession, fieldAnswer);
                    }
                    formFieldRepo.saveFieldValue(dbSession, fieldValue);
                }
            }
        }
        form.setFieldsSaved(true);
        form.setFieldValues(formFieldRepo.getFieldValues(formId));
        form.setFromSaveAction(fromSaveAction);
        recordStore.persistForm(dbSession, form, false, null);

        // The second update stamps the current time, so after a save the stored modification time
        // is the save time even when useCreatedTime applied above.
        form.setLocalModificationTime(new Date());

        recordStore.updateForm(form, false, null);
        prepareNewForm(form);

        return formId;
    }

    private long saveFormForCurrentUser(boolean fromSaveAction, boolean skipValidation) {
        AppComponents appComponents = AppComponents.getInstance(appContext);
        // Saves through the application-wide database session.
        DbSession dbSession = appComponents.getDbSession();
        return saveForm(dbSession, fromSaveAction, skipValidation);
    }

    /**
     * Section fields are searched only in their current instance. The first match wins, and the
     * comparison is null-safe, so a null key matches a field whose key is null.
     */
    private FormField findFieldByKey(String key) {
        for (FormField field2 : currentFields) {
            if (field2.getSectionType().intValue() == 1) {
                List<FormField> fields = (List<FormField>) (List) field2.getSectionInstances().get(field2.getCurrentInstance());
                for (FormField formField : fields) {
                    if (TextUtils.equals(key, formField.getKey())) {
                        return formField;
                    }
                }
            } else {
                if (TextUtils.equals(key, field2.getKey())) {
                    return field2;
                }
            }
        }
        return null;
    }

    private void showDownloadScannerDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The dialog cannot be dismissed by back or an outside tap. The user must choose Download
        // Now or Cancel.
        builder.setMessage(message)
                .setCancelable(false).setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store's search for the scanner app's package.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
                startActivity(marketIntent);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private LinearLayout.LayoutParams createViewLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Set the margins
        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);

        return layoutParams;
    }

    /**
     * Starts the barcode scanner app, or asks the user to install it
     * if no app can handle the scan intent.
     */
    private void startBarcodeScan() {
        // setPackage limits the intent to that one app, so resolveActivity returns non-null only
        // when it is installed.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(intent, 0) != null) {
            // Request code 6 ties the scan result back to this request.
            startActivityForResult(intent, 6);
        } else {
            showDownloadScannerDialog("Need to Install Barcode Scanner", "To use the barcode scanner on "
                    + context.getResources().getString(R.string.app_name) + " App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"");
        }
    }

    private LinearLayout.LayoutParams createViewLayoutParamsTopMargin() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        // The bottom margin uses the top dimension, so top and bottom spacing are equal.
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.view_margin_top);

        return layoutParams;
    }

    private LinearLayout.LayoutParams createLayoutParamsWeighted() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0F
        );

        // Set the margins
        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_bottom);

        return layoutParams;
    }

    /**
     * Returns null for a null field, and for a type 14 field with an empty value.
     */
    private String getFieldDisplayValue(FormField field) {
        if (field == null) {
            return null;
        }
        String value;
        // A type 14 value is a numeric id. Its display name is preferred, then its name, then the
        // raw id text.
        if (field.getType().equals(14)) {
            if (TextUtils.isEmpty(field.getValue())) {
                return null;
            }
            value = categoryStore.getDisplayName(Long.parseLong(field.getValue()));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            value = categoryStore.getName(Long.parseLong(field.getValue()));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            return field.getValue();
        } else {
            return field.getDisplayValue();
        }
    }

    private void setRadioGroupListener(RadioGroup radioGroup, final FormField formField) {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every selection change re-collects all field values, not just this group's.
                collectValues();
            }
        });
    }

    /**
     * Builds the summary from the configured summary fields, using each key as the label. Empty
     * values are skipped, and all whitespace is removed, not just trimmed. For example, Shop =
     * "Blue Door" and City = "Pune" give "Shop-BlueDoor-City-Pune".
     */
    private String buildFormSummary() {
        final StringBuilder summaryBuilder = new StringBuilder();
        int counter = 0;
        ArrayList<LabelStyle> formFields = formFieldsRepo.getSummaryFields(formTemplateId);
        for (int i = 0; i < formFields.size(); i++) {
            LabelStyle formField = formFields.get(i);
            final String fieldLabel = formField.getKey();
            final String fieldValue = getFieldDisplayValue(fieldsByKey.get(formField.getKey()));
            if (!TextUtils.isEmpty(fieldValue)) {
                String fieldValue2 = fieldValue.replaceAll("\\s", "");

                if (!TextUtils.isEmpty(fieldValue2)) {
                    // The separator goes only between entries, so there is none at the start or
                    // end.
                    if (counter > 0) {
                        summaryBuilder.append("-");
                    }
                    summaryBuilder.append(fieldLabel).append("-").append(fieldValue2);
                    counter++;
                }
            }
        }
        return summaryBuilder.toString();
    }

    /**
     * Finds the first attachment whose identifier matches the linked key, ignoring case. Its value
     * is read from the job's field values and, if no field spec matches, from the entity's values
     * instead.
     */
    private void loadLinkedFieldValue(final FormField linkedField) {
        Attachment2 attachment = null;
        for (Attachment2 item : attachments) {
            String linkAttachment = linkedField.getLinkedKey();
            if (linkAttachment != null) {
                if (linkAttachment.equalsIgnoreCase(item.getIdentifier())) {
                    attachment = item;
                    break;
                }
            }
        }
        if (attachment == null) {
            return;
        }

        Long jobActionId = dataStore.findFieldSpecId(attachment.getFieldKey(), lastSavedAt);
        if (jobActionId != null) {
            // A fileId of 0 means there is no record to read from, so nothing is applied.
            if (fileId != 0L && jobActionId != null) {
                final FieldValue2 jobValue = formFieldRepo.getFieldValue(fileId, jobActionId);
                if (jobValue != null) {
                    applyLinkedValue(linkedField, jobValue, null);
                }
            }
        } else {
            Long entityId = alertStore.findEntitySpecId(attachment.getFieldKey());
            if (fileId != 0L && entityId != null) {
                final EntityValue contactValue = contactStore.getEntityValue(fileId, entityId);
                if (contactValue != null) {
                    applyLinkedValue(linkedField, null, contactValue);
                }
            }
        }
    }

    /**
     * Same lookup as for attachments, but the value comes from the parent form, using the parent
     * form's spec to resolve the field.
     */
    private void loadLinkedFormValue(final FormField linkedField) {
        FormSection2 downloadReceiver = null;
        for (FormSection2 item : downloadReceivers) {
            String linkAttachment = linkedField.getLinkedKey();
            if (linkAttachment != null) {
                if (linkAttachment.equalsIgnoreCase(item.getIdentifier())) {
                    downloadReceiver = item;
                    break;
                }
            }
        }
        if (downloadReceiver == null) {
            return;
        }

        Long formRecordId = dataStore.findFieldSpecId(downloadReceiver.getFieldKey(), recordStore.getFormSpecId(parentId));
        if (formRecordId != null) {
            if (parentId != 0L && formRecordId != null) {
                final FieldValue2 jobValue = formFieldRepo.getFieldValue(parentId, formRecordId);
                if (jobValue != null) {
                    applyLinkedValue(linkedField, jobValue, null);
                }
            }
        }
    }
}
