package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.Attachment2;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormFragment extends Fragment implements View.OnFocusChangeListener,
        JobActions, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private PreferenceStore settings;

    private DbHelper dataStore2;
    private FormSpecRepository definitionStore;
    private ProjectStore formValidator;
    private InventoryStore inventoryStore;
    private SectionStore fileStore;
    private AlertStore alertStore;
    private ActionRecordRepository dataStore;
    private AttachmentStore6 attachmentStore3;
    private ChoiceLookup choiceLookup;
    private CatalogLookup entityLookup;

    /**
     * Values passed as the target of showMessageDialog; only captureAction selects signature
     * capture there.
     */
    private Integer playAction = 1;
    private Integer captureAction = 3;
    private boolean offlineMode;

    Context context;
    Context appContext;
    FormField selectedItem;

    private AccessChecker accessChecker;
    ArrayList<Attachment2> attachments;

    LinearLayout.LayoutParams rowLayoutParams;

    /**
     * Orders fields by ascending id. Explicit comparisons avoid the overflow that casting a long
     * difference to int could cause, e.g. ids 0 and 3000000000.
     */
    class ByIdComparator implements Comparator<FormField> {

        @Override
        public int compare(FormField lhs, FormField rhs) {
            long longId1 = lhs.getId();
            long longId2 = rhs.getId();
            if (longId1 > longId2) {
                return 1;
            } else if (longId1 < longId2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    // Copies a linked value, taken either from a field value or from an entity value, into the given field.
    private void applyLinkedValue(FormField formField, FieldValue2 data, EntityValue entityContext) {
        // Data takes precedence: entityContext is consulted only when data is null, and with both
        // null nothing changes. Source and target specs are first looked up in dataStore.
        if (data != null) {
            FieldSpec chieldSpec = dataStore.getFieldSpec(data.getFieldSpecId());
            FieldSpec parentSpec = dataStore.getFieldSpec(formField.getFieldSpecId());
            if (parentSpec != null) {
                // Type 5 on both sides stores an entity id. The source id, which must be a numeric
                // string or Long.parseLong throws, is turned into a name. That name is matched
                // case-insensitively against the names under the target's typeExtra, and the
                // target gets the id found there. There is no break, so if several names match
                // ignoring case, the last one wins. With no match, the field is unchanged.
                if (chieldSpec.getType().intValue() == 5 && parentSpec.getType().intValue() == 5) {
                    if (!TextUtils.isEmpty(data.getValue())) {
                        String entityName = entityLookup.getEntityName(Long.parseLong(data.getValue()));
                        List<String> entityValues = entityLookup.getEntityNames(parentSpec.getTypeExtra());
                        if (entityName != null && entityValues != null && entityValues.size() > 0) {
                            for (String entity : entityValues) {
                                if (entityName.equalsIgnoreCase(entity)) {
                                    Long id = entityLookup.getEntityId(parentSpec.getTypeExtra(), entity);
                                    // A null id clears the value; otherwise the id is stored as
                                    // its decimal string, e.g. 42 becomes "42".
                                    formField.setValue(id == null ? null : "" + id);
                                }
                            }
                        }
                    }
                } else if (chieldSpec.getType().intValue() == 17 && parentSpec.getType().intValue() == 17) {
                    // Type 17 values are copied only between fields sharing the same list spec id;
                    // otherwise the target keeps its value.
                    if (chieldSpec.getListSpecId().equals(parentSpec.getListSpecId())) {
                        formField.setDisplayValue(data.getDisplayValue());
                        formField.setValue(data.getValue());
                    }
                } else if (parentSpec.getType() == chieldSpec.getType()
                        && parentSpec.getType().intValue() != 22
                        && parentSpec.getType().intValue() != 12
                        && parentSpec.getType().intValue() != 27
                        && parentSpec.getType().intValue() != 13
                        && parentSpec.getType().intValue() != 33) {
                    // Copy the record
                    formField.setValue(data.getValue());
                    formField.setDisplayValue(data.getDisplayValue());
                } else if (parentSpec.getType().intValue() != 2
                        && parentSpec.getType().intValue() != 16) {
                    // Reached when types differ, or are equal attachment kinds, and the target is
                    // neither 2 nor 16. A target of type 9 accepts only a type 2 source.
                    if (parentSpec.getType().intValue() == 9) {
                        if (chieldSpec.getType().intValue() == 2) {
                            formField.setValue(data.getValue());
                            formField.setDisplayValue(data.getDisplayValue());
                        }
                    } else if (parentSpec.getType().intValue() == 1) {
                        // A type 19 source is parsed as date-time and reformatted with the app
                        // date format. Any other source goes through formatValue, and only the
                        // value is set, not the display value.
                        if (data.getValue() != null && chieldSpec.getType().intValue() == 19) {
                            formField.setValue(AppUtils.getDateFormat(context)
                                    .format(DateUtils2.parseDateTime(data.getValue())));
                            formField.setDisplayValue(data.getDisplayValue());
                        } else {
                            // Temporary field so formatValue sees the source's type and typeExtra
                            // rather than the target's.
                            FormField inputField = new FormField();
                            inputField.setValue(data.getValue());
                            inputField.setDisplayValue(data.getDisplayValue());
                            inputField.setFieldType(chieldSpec.getType());
                            inputField.setTypeExtra(chieldSpec.getTypeExtra());
                            formField.setValue(formatValue(inputField));
                        }
                    } else if ((parentSpec.getType().intValue() == 22
                            || parentSpec.getType().intValue() == 12
                            || parentSpec.getType().intValue() == 27
                            || parentSpec.getType().intValue() == 13
                            || parentSpec.getType().intValue() == 33)
                            && (chieldSpec.getType().intValue() == 22
                            || chieldSpec.getType().intValue() == 12
                            || chieldSpec.getType().intValue() == 27
                            || chieldSpec.getType().intValue() == 13
                            || chieldSpec.getType().intValue() == 33)) {
                        // When both sides are attachment kinds (22, 12, 27, 13 or 33), the field
                        // value is left alone. Instead the source's stored media record, looked up
                        // by form id and field name, is copied into a new record tied to the
                        // target's spec id, instance id and field name, then saved. Both records
                        // then point at the same media id, local id and path. Nothing is saved
                        // when the source has no stored record.
                        FieldValue fileRecord = new FieldValue();
                        FieldValue dataRecord = attachmentStore3.getRecord(data.getFormId(), data.getFieldName());
                        if (dataRecord != null) {
                            fileRecord.setMediaId(dataRecord.getMediaId());
                            fileRecord.setLocalMediaId(dataRecord.getLocalMediaId());
                            fileRecord.setFieldSpecId(formField.getFieldSpecId());
                            fileRecord.setInstanceId(formField.getInstanceId());
                            fileRecord.setMimeType(dataRecord.getMimeType());
                            fileRecord.setMediaPath(dataRecord.getMediaPath());
                            fileRecord.setFileName(dataRecord.getFileName());
                            fileRecord.setFieldName(formField.getName());
                            fileRecord.setFileSize(dataRecord.getFileSize());
                            fileRecord.setCreatedTime(dataRecord.getCreatedTime());
                            fileRecord.setSyncStatus(dataRecord.getSyncStatus());
                            fileRecord.setLocalPath(dataRecord.getLocalPath());
                            fileRecord.setCaption(dataRecord.getCaption());
                            attachmentStore3.saveRecord(fileRecord);
                        }
                    }
                } else if (chieldSpec.getType().intValue() == 2
                        || chieldSpec.getType().intValue() == 16) {
                    // A target of type 2 or 16 takes a value only from a source of type 2 or 16;
                    // any other source leaves it unchanged.
                    formField.setValue(data.getValue());
                    formField.setDisplayValue(data.getDisplayValue());
                }
            } else {
                // Fallback for targets whose spec is not in dataStore: both target spec and names
                // come from alertStore and choiceLookup, while the source name still comes from
                // entityLookup. There is no type 17 case here, so two type 17 fields with equal
                // types take the plain-copy branch regardless of list spec. If alertStore has no
                // spec either, the field is left unchanged.
                FieldSpec parentSpec2 = alertStore.getFieldSpec(formField.getFieldSpecId());
                if (parentSpec2 != null) {
                    if (chieldSpec.getType().intValue() == 5 && parentSpec2.getType().intValue() == 5) {
                        if (!TextUtils.isEmpty(data.getValue())) {
                            String entityName = entityLookup.getEntityName(Long.parseLong(data.getValue()));
                            List<String> entityValues = choiceLookup.getEntityNames(parentSpec2.getTypeExtra());
                            if (entityName != null && entityValues != null && entityValues.size() > 0) {
                                for (String entity : entityValues) {
                                    if (entityName.equalsIgnoreCase(entity)) {
                                        Long id = choiceLookup.getEntityId(parentSpec2.getTypeExtra(), entity);
                                        formField.setValue(id == null ? null : "" + id);
                                    }
                                }
                            }
                        }
                    } else if (parentSpec2.getType() == chieldSpec.getType()
                            && parentSpec2.getType().intValue() != 22
                            && parentSpec2.getType().intValue() != 12
                            && parentSpec2.getType().intValue() != 27
                            && parentSpec2.getType().intValue() != 13
                            && parentSpec2.getType().intValue() != 33) {
                        // Copy the record
                        formField.setValue(data.getValue());
                        formField.setDisplayValue(data.getDisplayValue());
                    } else if (parentSpec2.getType().intValue() != 2
                            && parentSpec2.getType().intValue() != 16) {
                        if (parentSpec2.getType().intValue() == 9) {
                            if (chieldSpec.getType().intValue() == 2) {
                                formField.setValue(data.getValue());
                                formField.setDisplayValue(data.getDisplayValue());
                            }
                        } else if (parentSpec2.getType().intValue() == 1) {
                            if (data.getValue() != null && chieldSpec.getType().intValue() == 19) {
                                formField.setValue(AppUtils.getDateFormat(context)
                                        .format(DateUtils2.parseDateTime(data.getValue())));
                                formField.setDisplayValue(data.getDisplayValue());
                            } else {
                                FormField inputField = new FormField();
                                inputField.setValue(data.getValue());
                                inputField.setDisplayValue(data.getDisplayValue());
                                inputField.setFieldType(chieldSpec.getType());
                                inputField.setTypeExtra(chieldSpec.getTypeExtra());
                                formField.setValue(formatValue(inputField));
                            }
                        } else if ((parentSpec2.getType().intValue() == 22
                                || parentSpec2.getType().intValue() == 12
                                || parentSpec2.getType().intValue() == 27
                                || parentSpec2.getType().intValue() == 13
                                || parentSpec2.getType().intValue() == 33)
                                && (chieldSpec.getType().intValue() == 22
                                || chieldSpec.getType().intValue() == 12
                                || chieldSpec.getType().intValue() == 27
                                || chieldSpec.getType().intValue() == 13
                                || chieldSpec.getType().intValue() == 33)) {
                            // In this path the target must be a SectionField, or the cast throws
                            // ClassCastException. The copied record also carries the section
                            // instance id, and it is saved through fileStore rather than
                            // attachmentStore3.
                            SectionField attachedField = (SectionField) formField;
                            AttachmentField inputField = new AttachmentField();
                            FieldValue dataRecord = attachmentStore3.getRecord(data.getFormId(), data.getFieldName());
                            if (dataRecord != null) {
                                inputField.setMediaId(dataRecord.getMediaId());
                                inputField.setLocalMediaId(dataRecord.getLocalMediaId());
                                inputField.setFieldSpecId(attachedField.getFieldSpecId());
                                inputField.setInstanceId(attachedField.getInstanceId());
                                inputField.setMimeType(dataRecord.getMimeType());
                                inputField.setMediaPath(dataRecord.getMediaPath());
                                inputField.setFileName(dataRecord.getFileName());
                                inputField.setFieldName(attachedField.getName());
                                inputField.setFileSize(dataRecord.getFileSize());
                                inputField.setCreatedTime(dataRecord.getCreatedTime());
                                inputField.setSyncStatus(dataRecord.getSyncStatus());
                                inputField.setLocalPath(dataRecord.getLocalPath());
                                inputField.setCaption(dataRecord.getCaption());
                                inputField.setSectionInstanceId(attachedField.getSectionInstanceId());
                                fileStore.saveRecord(inputField);
                            }
                        }
                    } else if (chieldSpec.getType().intValue() == 2
                            || chieldSpec.getType().intValue() == 16) {
                        formField.setValue(data.getValue());
                        formField.setDisplayValue(data.getDisplayValue());
                    }
                }
            }
        } else if (entityContext != null) {
            // Entity path, used only when data is null. Here the non-equal checks test the source
            // type (chieldSpec), not the target type as in the data path. A source of type 1 is
            // formatted with the target's type and typeExtra.
            FieldSpec chieldSpec = alertStore.getFieldSpec(entityContext.getFieldSpecId());
            FieldSpec parentSpec = alertStore.getFieldSpec(formField.getFieldSpecId());
            if (parentSpec.getType() == chieldSpec.getType()
                    && chieldSpec.getType().intValue() != 22
                    && chieldSpec.getType().intValue() != 12
                    && chieldSpec.getType().intValue() != 27
                    && chieldSpec.getType().intValue() != 13
                    && chieldSpec.getType().intValue() != 33) {
                // Copy the record
                formField.setValue(entityContext.getValue());
                formField.setDisplayValue(entityContext.getDisplayValue());
            } else if (chieldSpec.getType().intValue() != 2
                    && chieldSpec.getType().intValue() != 16) {
                if (chieldSpec.getType().intValue() == 1) {
                    FormField inputField = new FormField();
                    inputField.setValue(entityContext.getValue());
                    inputField.setDisplayValue(entityContext.getDisplayValue());
                    inputField.setFieldType(parentSpec.getType());
                    inputField.setTypeExtra(parentSpec.getTypeExtra());
                    formField.setValue(formatValue(inputField));
                } else if ((chieldSpec.getType().intValue() == 22
                        || chieldSpec.getType().intValue() == 12
                        || chieldSpec.getType().intValue() == 27
                        || chieldSpec.getType().intValue() == 13
                        || chieldSpec.getType().intValue() == 33)
                        && (parentSpec.getType().intValue() == 22
                        || parentSpec.getType().intValue() == 12
                        || parentSpec.getType().intValue() == 27
                        || parentSpec.getType().intValue() == 13
                        || parentSpec.getType().intValue() == 33)) {
                    SectionField attachedField = (SectionField) formField;
                    AttachmentField inputField = new AttachmentField();
                    FieldValue dataRecord = attachmentStore3.getRecord(entityContext.getFormId(),
                            entityContext.getFieldName());
                    if (dataRecord != null) {
                        inputField.setMediaId(dataRecord.getMediaId());
                        inputField.setLocalMediaId(dataRecord.getLocalMediaId());
                        inputField.setFieldSpecId(attachedField.getFieldSpecId());
                        inputField.setInstanceId(attachedField.getInstanceId());
                        inputField.setMimeType(dataRecord.getMimeType());
                        inputField.setMediaPath(dataRecord.getMediaPath());
                        inputField.setFileName(dataRecord.getFileName());
                        inputField.setFieldName(attachedField.getName());
                        inputField.setFileSize(dataRecord.getFileSize());
                        inputField.setCreatedTime(dataRecord.getCreatedTime());
                        inputField.setSyncStatus(dataRecord.getSyncStatus());
                        inputField.setLocalPath(dataRecord.getLocalPath());
                        inputField.setCaption(dataRecord.getCaption());
                        inputField.setSectionInstanceId(attachedField.getSectionInstanceId());
                        fileStore.saveRecord(inputField);
                    }
                }
            } else if (parentSpec.getType().intValue() == 2
                    || parentSpec.getType().intValue() == 16) {
                formField.setValue(entityContext.getValue());
                formField.setDisplayValue(entityContext.getDisplayValue());
            }
        }
    }

    /**
     * True for every type code outside this list. The list differs from the attachment set in
     * applyLinkedValue: it adds 6, 5, 25 and 30 and omits 33.
     */
    private boolean isInputType(FormField field) {
        return field.getFieldType().intValue() != 13
                && field.getFieldType().intValue() != 12
                && field.getFieldType().intValue() != 22
                && field.getFieldType().intValue() != 27
                && field.getFieldType().intValue() != 6
                && field.getFieldType().intValue() != 5
                && field.getFieldType().intValue() != 25
                && field.getFieldType().intValue() != 30;
    }

    /**
     * With null content the dialog still opens, with an empty web view.
     */
    private void showRichTextDialog(String title, String content) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rich_text_content_dialog);
        WebView webView = (WebView) dialog.findViewById(R.id.rtf_web_view);
        TextView textview = (TextView) dialog.findViewById(R.id.content_title);
        textview.setText(title);
        // Touching outside does not dismiss; the close button dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);
        if (content != null) {
            // Detects at least one opening tag, with optional attributes, such as <p> or <a
            // href='x'>. Closing tags alone, or <br/>, do not match. Matching content loads as
            // HTML unchanged. Otherwise newlines become <br/> so plain text keeps its line breaks,
            // e.g. "a\nb" becomes "a<br/>b".
            Pattern pat = Pattern.compile("\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>");
            Matcher m = pat.matcher(content);
            if (m.find()) {
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            } else {
                content = content.replaceAll("\n", "<br/>");
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
        }
        Button close = (Button) dialog.findViewById(R.id.rich_text_content_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only in offline mode, for a field bound to one of the customer columns below. It is
     * always false online or for a null field.
     */
    private boolean isProtectedItem(FormField formField) {
        if (offlineMode && formField != null) {
            // In offline mode, fields bound to these columns are treated as protected.
            return AppUtils.isSameColumn(EffortProvider.CustomerColumns.NAME, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.CUSTOMER_TYPE, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.ADDRESS, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.PHONE, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.TERRITORY, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.LATITUDE, formField.getContentName())
                    || AppUtils.isSameColumn(EffortProvider.CustomerColumns.LONGITUDE, formField.getContentName());
        }
        return false;
    }

    /**
     * Accept dismisses first, then starts capture with 13 when target matches captureAction, or
     * otherwise picks an image with 4. Decline and the back key only dismiss.
     */
    private void showMessageDialog(String message, Integer target) {
        String termsContent = j.b.a.b.b_2.a(message);
        String htmlFormattedString = "<html><body>" + termsContent + "</body></html>";

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        Button accept = (Button) dialog.findViewById(R.id.buttonAccept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (target == captureAction) {
                    startSignatureCapture(13);
                } else {
                    pickSignatureImage(4);
                }
            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.buttonDecline);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        WebView webView = (WebView) dialog.findViewById(R.id.wb_webview);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript is enabled unless AppUtils reports it blocked.
        webView.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptBlocked());
        webView.getSettings().setUserAgentString("AndroidWebView");
        // Passing true clears disk-cached files too, not just memory.
        webView.clearCache(true);
        webView.loadData(htmlFormattedString, "text/html", "UTF-8");
        dialog.show();
    }

    void addFormButton(final FormField field, final LinearLayout layout) {

        Button formButton = new Button(context);
        // setAllCaps is only available from API 14, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            formButton.setAllCaps(true);
        }
        // Resource id 0 removes the button's default background.
        formButton.setBackgroundResource(0);
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded on every click, even when the linked spec lookup below fails.
                selectedItem = field;
                Long definitionId = definitionStore.getFormSpecId(field.getLinkedFormSpecUniqueId());
                // A linked unique id that no longer resolves to a spec stops here with a toast.
                if (definitionId == null) {
                    Toast.makeText(context, "The given form spec is withdrawn.", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean isUnique = AppUtils.isUniqueInstanceSpec(inventoryStore, definitionStore.getUniqueId(definitionId));
                boolean isFill = AppUtils.isFillRequiredSpec(inventoryStore, definitionStore.getUniqueId(definitionId));
                boolean isUnqfilling = AppUtils.isProjectFillRequired(formValidator, definitionStore.getUniqueId(definitionId));

                // The flags are tested in order unique, fill, project; the first true flag
                // decides. When none is set, the picker opens directly.
                if (isUnique || isUnqfilling || isFill) {
                    // A unique spec with an existing dependent instance for this employee opens
                    // only while no instance is open; otherwise the restriction message is shown.
                    if (isUnique && accessChecker.hasFormInstance(inventoryStore.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        if (!inventoryStore.hasOpenInstance(definitionStore.getUniqueId(definitionId))) {
                            openFormPicker(field, definitionId);
                        } else {
                            // Restriction messages are trimmed; a fixed default text is shown when
                            // none is stored.
                            String message = inventoryStore.getRestrictionMessage(
                                    inventoryStore.getDependentSpecId(definitionStore.getUniqueId(definitionId)));
                            if (message != null) {
                                Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (isUnique && !accessChecker.hasFormInstance(inventoryStore.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);

                    } else if (isFill && accessChecker.hasFormInstance(inventoryStore.getDependentSpecId(
                            inventoryStore.getSourceSpecId(definitionStore.getUniqueId(definitionId))),
                            settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);
                    } else if (isFill && !accessChecker.hasFormInstance(inventoryStore.getDependentSpecId(
                            inventoryStore.getSourceSpecId(definitionStore.getUniqueId(definitionId))),
                            settings.getEmployeeId())) {
                        String message = inventoryStore.getRestrictionMessage(
                                inventoryStore.getParentSpecId(definitionStore.getUniqueId(definitionId)));
                        if (message != null) {
                            Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    } else if (isUnqfilling && accessChecker.hasFormInstance(formValidator.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        openFormPicker(field, definitionId);
                    } else if (isUnqfilling && !accessChecker.hasFormInstance(formValidator.getDependentSpecId(
                            definitionStore.getUniqueId(definitionId)), settings.getEmployeeId())) {
                        String message = inventoryStore.getRestrictionMessage(
                                formValidator.getDependentSpecId(definitionStore.getUniqueId(definitionId)));
                        if (message != null) {
                            Toast.makeText(context, message.trim() + "", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    openFormPicker(field, definitionId);
                }
            }
        });

        layout.addView(formButton, rowLayoutParams);
        // The field keeps a reference to its button.
        field.setView(formButton);
        AppUtils.applyRowStyle(layout, formButton, appContext);
    }

    /**
     * The first attachment whose name equals the field name, ignoring case, supplies the label,
     * and the method returns true. A null name or null list returns false with the label
     * unchanged.
     */
    boolean applyMatchingSpec(FormField formField) {
        String name = formField.getName();
        if (attachments != null) {
            for (Attachment2 attachment : attachments) {
                if (name != null && name.equalsIgnoreCase(attachment.getName())) {
                    //Got a spec which matches, let's inherit the label of field spec
                    formField.setLabel(attachment.getLabel());
                    return true;
                }
            }
        }
        return false;
    }
}
