package in.dorsanex.effortplus;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private ArrayList<FormField> originalFields;
    LinearLayout.LayoutParams rowLayoutParams;
    private PreferenceStore settings;
    Context context;
    Context appContext;
    private FormRepository recordStore;
    private EnumLookup enumLookup;
    CustomerRepository apiStore;
    CustomEntityStore entityTypeDao;
    private AttachmentStore6 attachmentStore3;
    boolean autoSaveEnabled;
    FormField selectedItem;
    private boolean isRefreshing;
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    private String[] yesNoOptions = { "Pick Yes or No", "Yes", "No" };

    int expandCount = 0;
    int columnCounter = 0;


    void bindMediaButtons(FormField field, int formMode) {
        LinearLayout fieldLayout = (LinearLayout) field.getView();
        FieldValue value = field.getMediaValue();

        LinearLayout editControls = (LinearLayout) fieldLayout.findViewById(R.id.edit_controls_layout);
        Button btnPlay = (Button) fieldLayout.findViewById(R.id.play_button);
        Button btnDelete = (Button) fieldLayout.findViewById(R.id.delete_button);
        Button btnAttach = (Button) fieldLayout.findViewById(R.id.capture_button);
        Button btnPick = (Button) fieldLayout.findViewById(R.id.pick_button);

        // With neither a local file nor a server media id there is nothing to play or delete, so
        // the edit controls are hidden.
        if (value == null || (TextUtils.isEmpty(value.getLocalPath()) && value.getMediaId() == null)) {
            editControls.setVisibility(View.GONE);
        } else {
            editControls.setVisibility(View.VISIBLE);
            btnPlay.setEnabled(true);

            if (!TextUtils.isEmpty(value.getLocalPath())) {
                if (new File(value.getLocalPath()).exists()) {
                    String label = context.getResources().getString(R.string.play_audio_form);
                    btnPlay.setText(label);
                } else {
                    // The recorded file no longer exists. Clearing the path makes the play button
                    // offer a download instead.
                    value.setLocalPath(null);
                    String label = context.getResources().getString(R.string.download);
                    btnPlay.setText(label);
                }
            } else if (TextUtils.isEmpty(value.getLocalPath()) && value.getMediaId() != null) {
                String label = context.getResources().getString(R.string.download);
                btnPlay.setText(label);

                // A queued download replaces the "download" label so the button shows the queue
                // state.
                if (value.getDownloadQueued() != null && value.getDownloadQueued()) {
                    String text = context.getResources().getString(R.string.download_in_queue);
                    btnPlay.setText(text);
                }
            }

            // Delete is disabled for non-editable (0), protected or disabled (enabled state 0)
            // fields and in form mode 2. Null flags count as allowed.
            if ((field.getEditable() != null && field.getEditable() == 0) || (isProtectedItem(field)) || formMode == 2 || (field.getEnabledState() != null && field.getEnabledState() == 0)) {
                btnDelete.setEnabled(false);
            } else {
                btnDelete.setEnabled(true);
            }

            editControls.setVisibility(View.VISIBLE);
        }


        // Attach and pick use the lock flag instead of the protected and enabled-state checks, and
        // do not depend on whether media exists.
        if ((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getLocked() != null && field.getLocked() == 1)) {
            btnAttach.setEnabled(false);
            btnPick.setEnabled(false);
        } else {
            btnAttach.setEnabled(true);
            btnPick.setEnabled(true);
            // The field's own gallery flag wins: 1 shows pick and 0 hides it. Null falls back to
            // the "pickFromGallary" setting, which defaults to true.
            if (field.getPickFromGallery() != null && field.getPickFromGallery() == 1) {
                btnPick.setEnabled(true);
                btnPick.setVisibility(View.VISIBLE);
            } else if (field.getPickFromGallery() != null && field.getPickFromGallery() == 0) {
                btnPick.setEnabled(false);
                btnPick.setVisibility(View.GONE);
            } else {
                if (settings.getBoolean("pickFromGallary", true)) {
                    btnPick.setEnabled(true);
                    btnPick.setVisibility(View.VISIBLE);
                } else {
                    btnPick.setEnabled(false);
                    btnPick.setVisibility(View.GONE);
                }
            }
        }

        int color = field.getTextColor();


        btnPlay.setTextColor(color);
        btnDelete.setTextColor(color);
        btnAttach.setTextColor(color);
        btnPick.setTextColor(color);

        // Hand the focused control of the selected field over to the rebuilt button
        if (selectedItem != null && field.equals(selectedItem)) {
            // The focused action code picks which rebuilt button takes focus: 1 is play, 2 is
            // delete, 3 is capture and 4 is pick. Both the selected item and this field get the
            // new view.
            if (selectedItem.getFocusedView() != null && selectedItem.getFocusedAction() != null) {
                if (selectedItem.getFocusedAction() == playAction) {
                   selectedItem.setFocusedView(btnPlay);
                   field.setFocusedView(btnPlay);
                } else if(selectedItem.getFocusedAction() == deleteAction){
                    selectedItem.setFocusedView(btnDelete);
                    field.setFocusedView(btnDelete);
                }else if(selectedItem.getFocusedAction() == captureAction){
                    selectedItem.setFocusedView(btnAttach);
                    field.setFocusedView(btnAttach);
                }else if(selectedItem.getFocusedAction() == pickAction){
                    selectedItem.setFocusedView(btnPick);
                    field.setFocusedView(btnPick);
                }
                // Focus is requested only after the focused view has been updated on both objects.
                requestFieldFocus();
            }
        }


    }

    @Override
    public void N1(Bundle savedInstanceState) {
        super.N1(savedInstanceState);
    }

    void addEntryView(FormField field, LinearLayout layout) {

        if (field.getDefaultValue() != null) {
            // A default of "-1" means no default. An existing value is never overwritten.
            if (!field.getDefaultValue().equals("-1") && field.getValue() == null) {
                field.setValue(field.getDefaultValue());
            }
        }

        // A null or 0 display style gives a spinner. Any other style gives a radio group whose
        // first option is a prompt.
        if (field.getDisplayStyle() == null || field.getDisplayStyle() == 0) {
            Spinner picker = new Spinner(context);
            layout.addView(picker, rowLayoutParams);
            field.setView(picker);
            setSpinnerListener(picker, field);
            AppUtils.styleSpinner(layout, picker, appContext);
        } else {
            addRadioGroup(appContext, field, layout, yesNoOptions);
        }
    }


    void bindCountrySpinner(FormField field, int formMode, String uiValue, int formCode, boolean load) {
        Spinner countryPicker = (Spinner) field.getView();
        List<String> countryList = CountryCatalog.getInstance(appContext).getCountries();
        // A null read-only flag counts as false.
        boolean readOnly = field.getReadOnly() == null ? false : field.getReadOnly();

        // The prompt sits at index 0, so an empty value selects position 0.
        if (formCode == 1) {
            countryList.add(0, "Pick a country");
        } else {
            countryList = null;
        }

        // With load set, the adapter, selection, counters and enablement are all skipped. The
        // customer type spinner counts on every call.
        if (!load) {
            expandCount++;
            if (formMode == 1) {
                columnCounter++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countryPicker.setAdapter(adapter);

            if (TextUtils.isEmpty(field.getValue())) {
                countryPicker.setSelection(0);
            } else {
                countryPicker.setSelection(AppUtils.indexOfValue(countryList, uiValue));
            }

        }

        if (!load) {
            if ((field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || readOnly || (field.getEnabledState() != null && field.getEnabledState() == 0)) {
                countryPicker.setEnabled(false);
            } else {
                countryPicker.setEnabled(true);
            }

            // The selected view can be null before the spinner is laid out, so the colour is
            // applied only when it exists.
            if (countryPicker
                    .getSelectedView() != null) {
                ((TextView) countryPicker
                        .getSelectedView()).setTextColor(field.getTextColor());
            }
        }
    }

    public void downloadMissingMedia() {
        // Nothing to scan until the field list is set.
        if (originalFields == null) {
            return;
        }

        for (FormField field : originalFields) {
            // For section fields, only the rows under the current row key are checked.
            if (field.getSectionFlag() == 1) {
                List<FormField> innerFields = (List<FormField>) (List) field.getSectionRows().get(field.getCurrentRowKey());

                for (FormField innerField : innerFields) {
                    if (innerField.getType() == 12 || innerField.getType() == 13) {
                        FieldValue value = innerField.getMediaValue();
                        // A download is requested only when a local path is recorded, the file is
                        // gone, and the media id is null or -1. Any other media id skips the
                        // field.
                        if (value != null && !TextUtils.isEmpty(value.getLocalPath()) && !new File(value.getLocalPath()).exists()) {
                            if (value.getMediaId() != null && value.getMediaId() != -1) {
                                continue;
                            }

                            attachmentStore3.downloadMedia(innerField.getFieldId(), innerField.getRecordId(), false);
                        }
                    }
                }
            } else if (field.getType() == 12 || field.getType() == 13) {
                FieldValue value = field.getMediaValue();
                if (value != null && !TextUtils.isEmpty(value.getLocalPath()) && !new File(value.getLocalPath()).exists()) {
                    if (value.getMediaId() != null && value.getMediaId() != -1) {
                        continue;
                    }

                    attachmentStore3.downloadMedia(field.getFieldId(), field.getRecordId(), false);
                }
            }
        }
    }

    void bindLookupButton(FormField field, int formMode, String uiValue) {
        Button selectBtn = (Button) field.getView();
        // The entity type id must be a numeric string, or parseLong throws NumberFormatException.
        CustomType entityType = entityTypeDao.getEntityType(Long.parseLong(field.getEntityTypeId()));
        if (TextUtils.isEmpty(uiValue)) {
            selectBtn.setText("Pick a " + entityType.getName());
        } else {
            selectBtn.setText(uiValue);
        }

        // A null read-only flag counts as editable.
        boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();

        if (!editable || (field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || (field.getEnabledState() != null && field.getEnabledState() == 0)) {
            selectBtn.setEnabled(false);
        } else {
            selectBtn.setEnabled(true);
        }
    }


    void bindCustomerButton(FormField field, int formMode, String uiValue) {
        Button selectBtn = (Button) field.getView();
        CustomerFilter linkedField = loadLinkedRecord(field);
        List<Long> apiStoreIds;

        // Without a linked entity id, the lookup falls back to id 0 and mode 0.
        if (linkedField != null && !TextUtils.isEmpty(linkedField.getEntityId())) {
            apiStoreIds = apiStore.getCustomerIds(Integer.parseInt(linkedField.getEntityId()), linkedField.getFilterMode());
        } else {
            apiStoreIds = apiStore.getCustomerIds(0, 0);
        }

        String buttonText = "";
        // When exactly one customer qualifies and the field is not protected, it is auto-selected
        // and flagged, and its label is recomputed from the new local id.
        if (apiStoreIds != null && apiStoreIds.size() == 1 && !isProtectedItem(field)) {
            Long id = apiStoreIds.get(0);
            apiStore.setCustomerFlag(id, true);
            field.setLocalId(apiStoreIds.get(0) + "");
            uiValue = formatValue(field);
        }

        List<String> recordIds = new ArrayList<>();
        // The lookup values become filter criteria, and the record ids they match decide what the
        // button shows.
        ArrayList<FilterCriteria> filters = resolveLookupValues(field, 1, null);

        String filterQuery = recordStore.buildFilterQuery(filters, null);
        recordIds = recordStore.getRecordIds(filterQuery);


        if (filters != null) {
            // When there is not exactly one matching record, the label is kept unless the stored
            // selection's remote id is missing from the results.
            if (recordIds == null || recordIds.size() > 1 || recordIds.size() < 1) {

                Long id = null;
                if (!TextUtils.isEmpty(uiValue) && recordIds.size() != 0) {
                } else if (!TextUtils.isEmpty(field.getLocalId())) {
                    id = apiStore.getRemoteId(Long.parseLong(field.getLocalId()));

                }
                // Drop a selection that the current filters no longer allow
                if (id != null && id > 0 && AppUtils.indexOfId(recordIds, String.valueOf(id), context) == -1) {
                    // Clearing both the local id and the value leaves buttonText empty, so the
                    // prompt text is shown instead.
                    field.setLocalId(null);
                    field.setValue(null);
                    selectBtn.bringToFront();
                } else {
                    buttonText = uiValue;
                }
            } else if (recordIds != null && recordIds.size() == 1 && !TextUtils.isEmpty(recordIds.get(0))) {
                // The record id must parse as a long. A value of 0 clears the local id and leaves
                // the label empty, so the prompt shows.
                Long cvalue = Long.parseLong(recordIds.get(0));
                if (cvalue == 0){
                    field.setLocalId(null);
                } else {
                          // The remote id is mapped to a local id. When there is no local match
                          // (null or 0), the current label is kept.
                          Long id = apiStore.getLocalId(cvalue);
                          if (id != null && id != 0) {
                             field.setLocalId(id + "");
                             buttonText = formatValue(field);
                          } else {
                             buttonText = uiValue;
                          }
                       }
            } else {
                buttonText = uiValue;
            }
        } else {
            buttonText = uiValue;
        }


        if (TextUtils.isEmpty(buttonText)) {
            // The prompt uses the configured singular customer label in lower case, for example
            // "Pick a customer" with the default.
            selectBtn.setText("Pick a " + settings.getString("label_customer_singular", "Customer").toLowerCase());
        } else {
            selectBtn.setText(buttonText);
        }

        boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();


        if (!editable || (field.getEditable() != null && field.getEditable() == 0) || isProtectedItem(field) || formMode == 2 || (field.getEnabledState() != null && field.getEnabledState() == 0)) {
            selectBtn.setEnabled(false);
        } else {
            selectBtn.setEnabled(true);
        }

    }

    void bindCustomerTypeSpinner(FormField field, int formMode, String uiValue, int formType, boolean load) {


        List<String> countryList = enumLookup.getCustomerTypes();
        // An empty list is replaced by a one-entry placeholder, so index 0 is always a prompt or
        // placeholder.
        if (!countryList.isEmpty()) {
            countryList.add(0, "Pick customer type");
        } else {
            countryList = new ArrayList<>();
            countryList.add(0, "No customer types");

        }


        Spinner countryPicker = (Spinner) field.getView();

        // Both counters advance on every call, even when load is true.
        expandCount++;
        if (formMode == 1) {
            columnCounter++;
        }

        if (!load) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countryPicker.setAdapter(adapter);
        }

        // The selection is applied even when load is true, using whatever adapter the spinner
        // already has.
        if (TextUtils.isEmpty(field.getValue())) {
            countryPicker.setSelection(0);
        } else {
            countryPicker.setSelection(AppUtils.indexOfValue(countryList, uiValue));
        }
        if (!load) {
            boolean editable = field.getReadOnly() == null ? true : !field.getReadOnly();

            // This check uses the lock flag rather than the protected-item check.
            if (!editable || (field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getLocked() != null && field.getLocked() == 1) || (field.getEnabledState() != null && field.getEnabledState() == 0)) {
                countryPicker.setEnabled(false);
            } else {
                countryPicker.setEnabled(true);
            }


            if (countryPicker
                    .getSelectedView() != null) {
                ((TextView) countryPicker
                        .getSelectedView()).setTextColor(field.getTextColor());
            }
        }


    }

}
