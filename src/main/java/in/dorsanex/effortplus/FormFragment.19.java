package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
    private long formId, entityId;
    private boolean fromWork;
    private boolean fromCustomer;
    private boolean fromCustomEntity;
    private String workCode;
    private long fileId;
    private boolean editMode;
    boolean allowEdit;
    private boolean isRefreshing;
    private ActionRecordRepository dataStore;
    private WorkRepository customerStore;
    private PreferenceStore settings;
    DateTimeFormatter calculationEngine;
    private DbHelper dataStore2;
    private ArrayList<FormField> originalFields, currentFields;
    private HashMap<String, FormField> fieldsByKey;

    private String mediaPath;
    LinearLayout.LayoutParams rowLayoutParams;

    private AttachmentStore6 attachmentStore3;

    // Codes of the media button that was last used on the selected field
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer captureAction = 3;
    private Integer pickAction = 4;
    Context context;
    Context appContext;
    private Long currentWorkId;
    private Long lastId;
    private Long pendingId;

    private String[] yesNoOptions = new String[]{"Pick Yes or No", "Yes", "No"};
    FormField selectedItem;
    private boolean captureRequested;
    private ArrayList<String> selectedIds;
    HashMap<String, FilterResult> cachedFilteringResults;

    int expandCount = 0, columnCounter = 0;

    private boolean hasPendingSubmission;

    /**
     * In edit mode the on-screen values are copied into currentFields first; otherwise typed input
     * would be lost on recreation. Several bundle keys differ from the field names ("formSpecId"
     * holds entityId, "sourceLocalFormIdForCopy" holds fileId), so the code that restores this
     * state must use these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("localFormId", formId);
        outState.putLong("formSpecId", entityId);
        outState.putBoolean("editMode", editMode);
        outState.putBoolean("fromWork", fromWork);
        outState.putBoolean("fromCustomer", fromCustomer);
        outState.putBoolean("isFromCustomEntity", fromCustomEntity);
        outState.putLong("sourceLocalFormIdForCopy", fileId);
        outState.putSerializable("originalFields", originalFields);
        if (editMode) {
            collectValues();
        }
        outState.putSerializable("currentFields", currentFields);
        outState.putString("mediaPath", mediaPath);
        outState.putSerializable("pickerViewField", selectedItem);
        outState.putSerializable("cachedFilteringResults", cachedFilteringResults);
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll;
    }

    void setupEditControls(final FormField field, int formMode) {
        LinearLayout fieldLayout = (LinearLayout) field.getFieldView();
        FieldValue fieldValue = field.getFieldValue();

        LinearLayout editControlsLayout = (LinearLayout) fieldLayout.findViewById(R.id.edit_controls_layout);
        Button pickButton = (Button) fieldLayout.findViewById(R.id.pick_button);
        final Button playButton = (Button) fieldLayout.findViewById(R.id.play_button);
        Button captureButton = (Button) fieldLayout.findViewById(R.id.capture_button);
        final Button deleteButton = (Button) fieldLayout.findViewById(R.id.delete_button);

        // Controls appear when the field has a local file or a remote media id.
        if(fieldValue != null && (!TextUtils.isEmpty(fieldValue.getLocalPath()) || fieldValue.getRemoteMediaId() != null)) {
            editControlsLayout.setVisibility(View.VISIBLE);
            playButton.setEnabled(true);
            if(!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                File file = new File(fieldValue.getLocalPath());
                // A recorded path whose file is gone is cleared, so the button offers a download
                // instead of playback.
                if(file.exists()) {
                    playButton.setText(context.getResources().getString(R.string.play_video_form));
                } else {
                    fieldValue.setLocalPath(null);
                    playButton.setText(context.getResources().getString(R.string.download));
                }
            } else if(TextUtils.isEmpty(fieldValue.getLocalPath()) &&
                    fieldValue.getRemoteMediaId() != null) {
                playButton.setText(context.getResources().getString(R.string.download));
                if(fieldValue.getDownloadQueued() != null && fieldValue.getDownloadQueued()) {
                    playButton.setText(context.getResources().getString(R.string.download_in_queue));
                }
            }

            // Delete is disabled when the field is not editable (editable 0), when formMode is 2,
            // or when the field is read-only (readOnly 1).
            if((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }

            editControlsLayout.setVisibility(View.VISIBLE);
        } else {
            editControlsLayout.setVisibility(View.GONE);
        }

        if((field.getEditable() != null && field.getEditable() == 0) || formMode == 2 ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            captureButton.setEnabled(false);
            pickButton.setEnabled(false);
        } else {
            captureButton.setEnabled(true);
            pickButton.setEnabled(true);
            // A field-level pickFromGallery of 1 or 0 overrides the preference. Only a null value
            // falls back to "pickFromGallary", which defaults to true.
            if (field.getPickFromGallery() != null && field.getPickFromGallery() == 1) {
                pickButton.setEnabled(true);
                pickButton.setVisibility(View.VISIBLE);
            } else if (field.getPickFromGallery() != null && field.getPickFromGallery() == 0) {
                pickButton.setEnabled(false);
                pickButton.setVisibility(View.GONE);
            } else {
                if (!settings.getBoolean("pickFromGallary", true)) {
                    pickButton.setEnabled(false);
                    pickButton.setVisibility(View.GONE);
                } else {
                    pickButton.setEnabled(true);
                    pickButton.setVisibility(View.VISIBLE);
                }
            }
        }

        playButton.setTextColor(field.getTextColor());
        deleteButton.setTextColor(field.getTextColor());
        captureButton.setTextColor(field.getTextColor());
        pickButton.setTextColor(field.getTextColor());

        // The field views are rebuilt on refresh, so the pending action of the selected field is
        // pointed at the button in this new layout and focus is requested again.
        if(selectedItem != null && field.equals(selectedItem) && selectedItem.getPendingActionView() != null && selectedItem.getPendingAction() != null) {
            // These codes are boxed Integers compared with ==, which matches only because
            // autoboxing reuses cached instances for values from -128 to 127; keep every action
            // code inside that range.
            if(selectedItem.getPendingAction() == playAction) {
                selectedItem.setPendingActionView(playButton);
                field.setPendingActionView(playButton);
            } else if(selectedItem.getPendingAction() == deleteAction) {
                selectedItem.setPendingActionView(deleteButton);
                field.setPendingActionView(deleteButton);
            } else if(selectedItem.getPendingAction() == captureAction) {
                selectedItem.setPendingActionView(captureButton);
                field.setPendingActionView(captureButton);
            } else if(selectedItem.getPendingAction() == pickAction) {
                selectedItem.setPendingActionView(pickButton);
                field.setPendingActionView(pickButton);
            }
            requestFieldFocus();
        }
    }

    @Override
    public void applyChange(Long mId, Long mParentId, boolean isNew, boolean isCopy, Long lastId, Long pendingId, boolean finish) {
        this.lastId = lastId;
        this.pendingId = pendingId;
        saveEntry(mId, mParentId, finish, isNew, isCopy, false);
    }

    /**
     * Returns the field right after currentField when it can be prefilled. Fields that cannot be
     * prefilled are skipped by recursion, and a section field or the end of the list stops the
     * search with null.
     */
    FormField findNextVisibleField(FormField currentField) {
        if(currentField instanceof SectionField) {
            return null;
        } else {
            for(int i = 0; i < currentFields.size(); i++) {
                if(currentFields.get(i).getKey().equals(currentField.getKey())) {
                    if(i + 1 < currentFields.size() && !(currentFields.get(i + 1) instanceof SectionField)) {
                        if(isPrefillable(currentFields.get(i + 1))) {
                            return currentFields.get(i + 1);
                        } else {
                            return findNextVisibleField(currentFields.get(i + 1));
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * With isNOTRefresh true, only the selected value is updated: the spinner adapter is not
     * rebuilt and the enabled state is left unchanged.
     */
    void setupChoiceField(FormField field, int formMode, String spinnerText, boolean isNOTRefresh) {
        if (field.getDisplayAsRadio() != null && field.getDisplayAsRadio() != 0) {
            RadioGroup group = (RadioGroup) field.getFieldView();
            if (TextUtils.isEmpty(field.getValue())) {
                group.check(0);
            } else {
                // Boolean.parseBoolean is true only for "true", ignoring case. Any other non-empty
                // value selects No (2), and "TRUE" selects Yes (1).
                boolean value = Boolean.parseBoolean(field.getValue());
                group.check(value ? 1 : 2);
            }
            if (!isNOTRefresh) {
                if (((field.getDisabled() == null) ? true : !field.getDisabled()) && (field.getEditable() == null ||
                        field.getEditable() != 0) && formMode != 2
                        && (field.getReadOnly() == null || field.getReadOnly() != 1) &&
                        (field.getEnabled() == null || field.getEnabled() != 0)) {
                    for (int j = 0; j < group.getChildCount(); j++) {
                        group.getChildAt(j).setEnabled(true);
                    }
                } else {
                    for (int j = 0; j < group.getChildCount(); j++) {
                        group.getChildAt(j).setEnabled(false);
                    }
                }
            }
        } else {
            Spinner choiceSpinner = (Spinner) field.getFieldView();
            // Spinner positions follow yesNoOptions: 0 is the prompt, 1 is Yes and 2 is No. An
            // empty value selects defaultMode, which is 2.
            String[] items = yesNoOptions;
            // expandCount grows on every spinner setup, while columnCounter grows only when
            // formMode is 1.
            expandCount++;
            if (formMode == 1) {
                columnCounter++;
            }

            if (!isNOTRefresh) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                choiceSpinner.setAdapter(adapter);
            }
            if (TextUtils.isEmpty(field.getValue())) {
                choiceSpinner.setSelection(defaultMode);
            } else {
                boolean value = Boolean.parseBoolean(field.getValue());
                choiceSpinner.setSelection(value ? 1 : 2);
            }
            if (!isNOTRefresh) {
                // Unlike the radio branch, this check also requires that isProtectedItem is false
                // for the field.
                if ((((field.getDisabled() == null) ? true : !field.getDisabled()) && (field.getEditable() == null ||
                        field.getEditable() != 0)
                        && formMode != 2) && (!isProtectedItem(field)) &&
                        (field.getEnabled() == null || field.getEnabled() != 0)) {
                    choiceSpinner.setEnabled(true);
                } else {
                    choiceSpinner.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void k2() {
        super.k2();
        dismissDialog();
    }

    /**
     * A field can be prefilled only when it has a key and is editable, visible, active, enabled
     * and visible by rule, and not disabled.
     */
    boolean isPrefillable(FormField f) {
        // getEditable(), getVisible() and getDisabled() are unboxed here, so each must be non-null
        // for any field passed in, or this throws.
        if (f.getKey() != null && f.getEditable() != 0 && f.getVisible() != 0 && f.isActive() && f.isEnabledByRule() && f.isVisibleByRule() &&
                !f.getDisabled())
            return true;

        return false;
    }

    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("download")) {
                if(editMode && intent.hasExtra("localId")) {
                    Long localId = intent.getLongExtra("localId", 0);
                    Object fieldListenerObj = pendingDownloads.get(localId);
                    if(fieldListenerObj == null)
                        return;
                    FieldValue fieldListenerFieldValue = (FieldValue) fieldListenerObj;

                    // The stored record's path and MIME type are copied into the in-memory
                    // FieldValue held by the form, so the refreshed form shows the downloaded
                    // file.
                    FieldValue latestFieldValue = attachmentStore3.getFieldValue(localId);
                    fieldListenerFieldValue.setLocalPath(latestFieldValue.getLocalPath());
                    fieldListenerFieldValue.setMimeType(latestFieldValue.getMimeType());

                    refreshForm(true, false, RefreshSource.FromNormal);
                }
            }
        }
    }

    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();

    /**
     * The view tag may hold an older copy of the field, so it is looked up again by key to return
     * the current instance. A view with no tag gives null.
     */
    FormField getFieldForView(View view) {
        FormField formField = (FormField) view.getTag();
        if(formField != null) {
            formField = findFieldByKey(formField.getKey());
        }
        return formField;
    }

    private int defaultMode = 2;

    public void submitWork(final int workStatus) {
        // The summary is built and checked only for a pending edit. A failed unique-key check
        // stops the whole submission, including the overlap check below.
        if(editMode && hasPendingSubmission) {
            final String newRemarks;
            if(!fieldsByKey.isEmpty()) {
                newRemarks = buildFormSummary();
                if(!validateUniqueKey(newRemarks)) {
                    return;
                }

                // The remarks are passed on only when this fragment is hosted by WorkActivity.
                if(context instanceof WorkActivity) {
                    WorkActivity workActivity = (WorkActivity) this.context;
                    if(workActivity != null){
                        workActivity.setRemarks(newRemarks);
                    }
                }
            }
        }

        FormField fromDate = findFieldByLocalId(EffortProvider.CustomerColumns.startColumn), toDate = findFieldByLocalId(EffortProvider.CustomerColumns.endColumn);
        FormField location = findFieldByLocalId(EffortProvider.CustomerColumns.lookupColumn);

        // location is dereferenced without a null check, so the lookup-column field must exist
        // whenever either date field is active.
        if (((fromDate != null && fromDate.isActive()) || (toDate != null && toDate.isActive())) &&
                location.getRemoteId() != null) {
            // An empty remote id leaves locationId at 0 instead of failing in Long.parseLong.
            Long locationId = 0L;
            if (!TextUtils.isEmpty(location.getRemoteId())) {
                Long remoteId = Long.parseLong(location.getRemoteId());
                locationId = calculationEngine.getLocalLocationId(remoteId);
            }
            int count = 0;
            // The overlap count is queried only when both date fields exist. When just one is
            // active, both ends of the range take its value, so the query covers that single
            // moment.
            if (fromDate != null && toDate != null) {
                if (fromDate.isActive()) {
                    count = customerStore.countOverlappingWorks(fromDate.getValue(), toDate.isActive() ? toDate.getValue() : fromDate.getValue(), locationId, currentWorkId);
                } else {
                    count = customerStore.countOverlappingWorks(toDate.getValue(), fromDate.isActive() ? fromDate.getValue() : toDate.getValue(), locationId, currentWorkId);
                }
            }
            Date fromDate1 = DateUtils2.parseDateTime(fromDate.isActive() ? fromDate.getValue() : toDate.getValue());
            // An empty active end date falls back to the start value, so the message shows the
            // same time twice instead of "null".
            Date toDate1 = DateUtils2.parseDateTime(toDate.isActive() && !TextUtils.isEmpty(toDate.getValue()) ? toDate.getValue() : fromDate.getValue());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String fromTime = null, toTime = null;
            if (fromDate1 != null) {
                fromTime = dateFormat.format(fromDate1);
            }
            if (toDate1 != null) {
                toTime = dateFormat.format(toDate1);
            }
            if (this.context instanceof WorkActivity) {
                final WorkActivity workActivity = (WorkActivity) this.context;
                if (count > 0) {
                    // When one formatted time is missing, the text reads "at" the other time.
                    // Otherwise it reads "between" the two.
                    AlertDialog alertDialog = new AlertDialog.Builder(this.context).setTitle("Warning !").setMessage("You have " + count + " overlapping works "
                            + (TextUtils.isEmpty(fromTime) ? " at " + toTime :
                            (TextUtils.isEmpty(toTime) ? " at " + fromTime : " between " + fromTime + " and " + toTime)) + ".")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (workActivity != null) {
                                        workActivity.checkLocationThenSave(workStatus, workCode);
                                    }
                                }
                            })
                            .setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // Touching outside the dialog cannot dismiss it, so the user must press
                    // Continue, which saves, or Modify, which only closes it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    workActivity.checkLocationThenSave(workStatus, workCode);
                }
            }

            if (this.context instanceof FollowupWorkActivity) {
                final FollowupWorkActivity workActivity = (FollowupWorkActivity) this.context;
                if(count > 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this.context).setTitle("Warning !").setMessage("You have " + count + " Scheduled works between " + fromTime + " to " + toTime + " .")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (workActivity != null) {
                                        workActivity.saveWork();
                                    }
                                }
                            })
                            .setNegativeButton("Modify", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    workActivity.saveWork();
                }
            }
        } else {
            if (this.context instanceof WorkActivity) {
                WorkActivity workActivity = (WorkActivity) this.context;
                if (workActivity != null) {
                    workActivity.checkLocationThenSave(workStatus, workCode);
                }
            }

            if (this.context instanceof FollowupWorkActivity) {
                FollowupWorkActivity workActivity = (FollowupWorkActivity) this.context;
                if (workActivity != null) {
                    workActivity.saveWork();
                }
            }
        }
    }

    void addMediaControls(final FormField field, LinearLayout view) {
        LinearLayout mediaLayout = new LinearLayout(context);
        mediaLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button playButton = new Button(context);
        // setAllCaps exists only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            playButton.setAllCaps(true);
        }
        playButton.setBackgroundResource(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(playAction);
                field.setPendingActionView(playButton);
                selectedItem = field;

                requestFieldFocus();

                FieldValue fieldValue = field.getFieldValue();
                if (!TextUtils.isEmpty(fieldValue.getLocalPath())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(fieldValue.getLocalPath());
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, fieldValue.getMimeType());
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "Oops! No app found to listen to audios.", Toast.LENGTH_LONG).show();
                    }
                } else if (TextUtils.isEmpty(fieldValue.getLocalPath()) &&
                        fieldValue.getRemoteMediaId() != null) {

                    AppUtils.initAnalytics(appContext);
                    AppUtils.trackEvent("actionClick", "viewMedia",
                            "From form", MediaViewAction.class.getSimpleName());
                    if(fieldValue.getRemoteMediaId() != null) {
                        // Each tap toggles the queued flag: a null flag becomes true, then later
                        // taps flip it. The value is stored and registered in pendingDownloads so
                        // DownloadReceiver can fill in the path when the file arrives.
                        fieldValue.setLocalPath(null);
                        if(fieldValue.getDownloadQueued() == null) {
                            fieldValue.setDownloadQueued(true);
                        } else {
                            fieldValue.setDownloadQueued(!fieldValue.getDownloadQueued());
                        }
                        if(fieldValue.getDownloadQueued()) {
                            playButton.setText(context.getResources().getString(R.string.download_in_queue));
                        } else {
                            playButton.setText(context.getResources().getString(R.string.download));
                        }

                        attachmentStore3.update(fieldValue);
                        if(!pendingDownloads.containsKey(fieldValue.getLocalId())) {
                            pendingDownloads.put(fieldValue.getLocalId(), fieldValue);
                        }
                        startFileTransfer();
                    }
                }
            }
        });
        // setupEditControls finds these buttons and their row through findViewById, so these ids
        // must stay in step with the ids it looks up.
        playButton.setId(R.id.play_button);
        linearLayout.addView(playButton, createHalfWeightLayoutParams());

        final Button deleteButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            deleteButton.setAllCaps(true);
        }
        deleteButton.setBackgroundResource(0);
        deleteButton.setText(R.string.delete_image_or_signature_form);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(deleteAction);
                field.setPendingActionView(deleteButton);
                selectedItem = field;

                FieldValue fieldValue = field.getFieldValue();
                String fileName = fieldValue.getLocalPath();
                fieldValue.setLocalPath(null);
                fieldValue.setRemoteMediaId(null);

                // The value is cleared and the form refreshed before the file is touched, so the
                // field shows as empty even if the delete fails or is skipped.
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files inside the app's media folder are deleted, and only when no other field uses them
                if (!TextUtils.isEmpty(fileName) && fileName.startsWith(AppUtils.getMediaDirPath())) {
                    if(isReferenced(fileName)) {
                        return;
                    }
                    File file = new File(fileName);
                    boolean deleted = file.delete();
                    if (deleted) {
                        Toast.makeText(context, "Deleted " + fileName, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Could not delete " + fileName, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        deleteButton.setId(R.id.delete_button);
        linearLayout.addView(deleteButton, createHalfWeightLayoutParams());
        linearLayout.setId(R.id.edit_controls_layout);
        mediaLayout.addView(linearLayout, rowLayoutParams);

        LinearLayout captureLayout = new LinearLayout(context);
        captureLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Button captureButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            captureButton.setAllCaps(true);
        }
        captureButton.setBackgroundResource(0);
        captureButton.setText(R.string.capture_audio_form);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureRequested = true;
                field.setPendingAction(captureAction);
                field.setPendingActionView(captureButton);
                selectedItem = field;
                startAudioCapture(22);
            }
        });
        captureButton.setId(R.id.capture_button);
        captureLayout.addView(captureButton, createHalfWeightLayoutParams());
        final Button pickButton = new Button(context);
        if (Build.VERSION.SDK_INT >= 14) {
            pickButton.setAllCaps(true);
        }
        pickButton.setBackgroundResource(0);
        pickButton.setText(R.string.pick_audio_form);
        pickButton.setBackgroundResource(0);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setPendingAction(pickAction);
                field.setPendingActionView(pickButton);
                selectedItem = field;
                pickAudio(16);
            }
        });
        captureLayout.addView(pickButton, createHalfWeightLayoutParams());
        mediaLayout.addView(captureLayout, rowLayoutParams);
        pickButton.setId(R.id.pick_button);
        view.addView(mediaLayout, rowLayoutParams);
        // setupEditControls later casts this view to LinearLayout, so the field view must stay the
        // vertical media layout.
        field.setFieldView(mediaLayout);
        field.setCaptureButton(captureButton);
    }

    /**
     * Fields with a null local id are skipped. The first match is returned, and null is returned
     * when nothing matches, including when localId is null.
     */
    FormField findFieldByLocalId(Long localId) {
        for(FormField field : currentFields) {
            if(field.getLocalId() != null) {
                if(field.getLocalId().equals(localId)) {
                    return field;
                }
            }
        }

        return null;
    }
}
