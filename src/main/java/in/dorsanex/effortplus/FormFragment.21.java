package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.AppDatePickerDialog;
import in.dorsanex.common.AppTimePickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.data.AttachmentStore;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.data.EntityStore2;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.ListOption;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private ArrayList<FormField> originalFields;
    private EntityStore2 entityStore;
    Context context;
    private PreferenceStore settings;
    LinearLayout.LayoutParams rowLayoutParams;
    boolean autoSaveEnabled;
    private FormRepository recordStore;
    private FormSpecRepository definitionStore;
    private ActionRecordRepository dataStore;
    private boolean canEdit;
    private boolean workSharingEnabled;
    private ArrayList<String> selectedIds;
    private AppDatePickerDialog datePickerDialog;
    private AppTimePickerDialog timePickerDialog;
    boolean dirty;
    private boolean fromCustomEntity;
    Context appContext;
    FormField selectedItem;
    private FormField activeField;
    private DbHelper dataStore2;
    private View rootView;
    private boolean captureRequested;
    private AttachmentStore attachmentStore3;
    private DownloadThread downloadTask;
    private long formId;
    private long entityId;
    private long parentEntityId;
    private boolean editMode;
    private boolean offlineMode;
    boolean allowReassign;
    boolean allowEdit;
    private boolean fromCustomer;

    // action codes recorded on a field before its button is handled
    private Integer playAction = 1;
    private Integer deleteAction = 2;
    private Integer pickAction = 4;

    /**
     * FieldValues waiting to download, keyed by their id; a value is added only if its id is not
     * already present.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();
    private Long linkedRecordId;
    boolean changed;

    /**
     * Every callback is empty, so attaching this watcher has no effect on edits.
     */
    class NoOpTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // NOP
        }

        @Override
        public void afterTextChanged(Editable s) {
            // NOP
        }

    }

    enum RefreshSource {FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll}

    /**
     * Builds a row of two equal-weight buttons, date and then time. The row becomes the field's
     * input view and the date button its primary button.
     */
    void addDateTimeButtons(FormField field, LinearLayout layout) {
        Button dateButton = new Button(context);
        int version = Build.VERSION.SDK_INT;
        // setAllCaps exists only from API 14, hence the version check.
        if (version >= 14) {
            dateButton.setAllCaps(true);
        }
        dateButton.setBackgroundResource(0);
        Button timeButton = new Button(context);
        if (version >= 14) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons set selectedItem so the date and time callbacks on this fragment
                // write into this field.
                selectedItem = field;
                Calendar calendar = Calendar.getInstance();
                // An empty value opens the picker at the current date; a stored value is parsed by
                // DateUtils2.
                if (!TextUtils.isEmpty(field.getTextValue())) {
                    calendar.setTime(DateUtils2.parseDate(field.getTextValue()));
                }
                // Any open picker is closed before a new one is made, so only one date or time
                // dialog is shown at a time.
                if (timePickerDialog != null) {
                    timePickerDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                datePickerDialog = new AppDatePickerDialog(0, context, FormFragment.this, calendar);
                datePickerDialog.show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedItem = field;
                Calendar calendar = Calendar.getInstance();
                // An empty field opens at getDefaultTime(), and a stored value overrides it.
                calendar.setTime(getDefaultTime());
                if (!TextUtils.isEmpty(field.getTextValue())) {
                    calendar.setTime(DateUtils2.parseDate(field.getTextValue()));
                }
                if (timePickerDialog != null) {
                    timePickerDialog.dismiss();
                }
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                timePickerDialog = new AppTimePickerDialog(0, context, FormFragment.this, calendar);
                timePickerDialog.show();
            }
        });
        // && binds tighter than ||, so focus tracking is attached when the field is editable and
        // editing is allowed, or when it is reassignable and reassigning is allowed.
        if (allowEdit && field.isEditable() || allowReassign && field.isReassignable()) {
            timeButton.setOnFocusChangeListener(this);
            dateButton.setOnFocusChangeListener(this);
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(dateButton, createHalfWeightLayoutParams());
        linearLayout.addView(timeButton, createHalfWeightLayoutParams());
        layout.addView(linearLayout, rowLayoutParams);
        field.setInputView(linearLayout);
        field.setPrimaryButton(dateButton);
        AppUtils.attachView(layout, timeButton, appContext);
    }

    /**
     * Fills the employee id and name from preferences only when they are missing, but always
     * overwrites the owner with the current employee before saving.
     */
    void prepareNewForm(FormRecord2 record) {
        if (record.getEmployeeId() == null) {
            record.setEmployeeId(settings.getLongPref("employeeId"));
        }
        if (TextUtils.isEmpty(record.getEmployeeName())) {
            record.setEmployeeName(settings.getStringPref("employeeName"));
        }
        record.setOwnerId(settings.getLongPref("employeeId"));
        record.setOwnerName(settings.getStringPref("employeeName"));
        // A record flagged as having a date keeps it; a null or false flag gets the current time.
        if (record != null && record.hasDate() != null && record.hasDate() == true) {
            record.setDate(record.getDate());
        } else {
            record.setDate(new Date());
        }
        recordStore.saveRecord(record, false, null);

        // The screen is logged only when the save produced a record id and auto-save is off.
        if (record.getRecordId() != null && autoSaveEnabled == false) {
            AppUtils.logScreen(appContext, "FormFragment");
        }

    }

    /**
     * Builds the input row for a typed field: an EditText inside a TextInputLayout, a help icon,
     * and optional scan and contact buttons. The EditText is stored as the field's input view and
     * the TextInputLayout as its layout view.
     */
    void addFieldView(FormField field, LinearLayout layout) {
        EditText editText;
        LinearLayout linearLayout;

        // A null isComputed counts as false. A computed field is shown disabled with a hint.
        boolean isComputed = field.isComputed() == null ? false : field.isComputed();
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        ImageView helpIcon = new ImageView(context);
        editText = new EditText(context);
        if (isComputed) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }

        switch (field.getFieldType()) {
            case 1: {
                final Integer lineCount = field.getLineCount();
                editText.addTextChangedListener(new NoOpTextWatcher());
                if (lineCount > 0) {
                    AppUtils.styleMultiline(editText);
                }
                editText.setGravity(Gravity.TOP);
                Integer minLines = field.getMinLines();
                // A positive minimum line count turns the box into multi-line, auto-corrected
                // text; otherwise the input type is left as is.
                if (minLines != null && minLines > 0) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMinLines(minLines);
                    editText.setSelection(0);
                }
            }
            break;
            case 2:
            case 16: {
                // Types 2 and 16 accept signed decimals, and computed fields of these types get no
                // watcher.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                if (!isComputed) editText.addTextChangedListener(new NoOpTextWatcher());
            }
            break;
            case 35: {
                final Integer lineCount = field.getLineCount();
                editText.addTextChangedListener(new NoOpTextWatcher());
                if (lineCount > 0) {
                    AppUtils.styleMultiline(editText);
                }
                editText.setGravity(Gravity.TOP);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setBackground(context.getDrawable(R.drawable.rtf_edittext_background));
                editText.setMinLines(6);
                editText.setMaxLines(6);
                editText.setSelection(0);
                editText.setPadding(5, 5, 5, 5);
                editText.setVerticalScrollBarEnabled(true);
                editText.isVerticalScrollBarEnabled();
                // While a finger is on the 6-line box the parent is asked not to intercept
                // touches, so the box scrolls its own text rather than the surrounding layout;
                // ACTION_UP hands scrolling back. Returning false lets the EditText still handle
                // the event.
                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == editText.getId()) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
            break;

            case 8:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }
        boolean shouldScan = field.isScanEnabled() == null ? false : field.isScanEnabled();
        ImageButton scanButton = new ImageButton(context);

        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);


        textInputLayout.addView(editText, rowLayoutParams);


        // Outside edit mode type 35 gets no icon image; the edit-mode branch below sets the image
        // for every type.
        if (field.getFieldType() != 35) {
            helpIcon.setImageResource(R.drawable.show_help_text_icon);

        }
        LinearLayout.LayoutParams helpTextIconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(textInputLayout, createLayoutParamsWeighted());

        linearLayout.addView(helpIcon, helpTextIconLayoutParams);
        FileAnswerDb fileAnswerDb = FileAnswerDb.getInstance(context);
        String helpText1 = fileAnswerDb.lookupHelpText(field.getFieldKey());

        String message;
        // In edit mode types 22, 27, 12 and 33 get an allowed-file-type hint. The video size comes
        // from a preference that defaults to 20, so an unset preference gives "Maxsize: 20MB".
        if (editMode) {
            helpIcon.setImageResource(R.drawable.show_help_text_icon);
            message = field.getFieldType() == 22 ? "Allowed file types (mp3, ogg, wav, m4a)" : null;
            if (field.getFieldType() == 27) {
                message = "Allowed file types (mp4, ogv, webm)"
                        + " Maxsize: " + settings.getIntPref("pickVideoFileSizeRestriction", 20) + "MB";
            }
            if (field.getFieldType() == 12) {
                message = "Allowed file types (jpg, jpeg, png, gif, svg)";
            }
            if (field.getFieldType() == 33) {
                message = "Allowed file types(xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel)"
                        + " Maxsize: 10MB ";
            }

        } else {
            message = null;
        }
        // The stored help text comes first, with the file-type hint on a new line after it;
        // without a hint the stored text is used alone.
        if (message != null) {
            if (helpText1 != null) {
                helpText1 = fileAnswerDb.lookupHelpText(field.getFieldKey()) + "\n" + message;
            } else {
                helpText1 = message;
            }
        } else if (fileAnswerDb.lookupHelpText(field.getFieldKey()) != null) {
            helpText1 = fileAnswerDb.lookupHelpText(field.getFieldKey());
        }
        // The icon is hidden when the help text is null, empty or only whitespace.
        if (!TextUtils.isEmpty(helpText1) && !helpText1.trim().isEmpty()) {
            helpIcon.setVisibility(View.VISIBLE);
        } else {
            helpIcon.setVisibility(View.GONE);
        }

        final String helpText = helpText1;

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View checkBoxInfo) {

                AlertDialog checkBoxInfoAlert = new AlertDialog.Builder(context).setTitle("Info").setMessage(helpText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                paramDialogInterface.cancel();
                            }
                        }).create();
                // The dialog is not dismissed by tapping outside it, only by CLOSE or cancel.
                checkBoxInfoAlert.setCanceledOnTouchOutside(false);
                checkBoxInfoAlert.show();

            }
        });

        // A scan button is offered only on non-computed, scan-enabled fields in edit mode.
        if (!isComputed && shouldScan && editMode == true) {

            linearLayout.addView(scanButton);
            field.setActionView(scanButton);

            scanButton.setImageResource(R.drawable.barcode);
            scanButton.setBackgroundColor(0);
            scanButton.setPadding(0, 0, context.getResources().getDimensionPixelSize(R.dimen.edit_margin_right), 0);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.CENTER_VERTICAL;
            scanButton.setLayoutParams(layoutParam);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItem = field;
                    startBarcodeScan();
                }
            });
        }
        // Phone fields get a contact-picker button when the preference is on, which it is by
        // default. This also overwrites canEdit with that preference, and if a scan button exists
        // the contact button replaces it as the field's action view.
        if (field.getFieldType() == 9) {
            canEdit = settings.getBooleanPref("pickContactFromPhoneBook", true);
            if (canEdit == true) {
                ImageButton contactButton = new ImageButton(context);
                linearLayout.addView(contactButton);
                field.setActionView(contactButton);
                contactButton.setImageResource(R.drawable.contacts_icon);
                contactButton.setBackgroundColor(0);
                contactButton.setPadding(0, 0, 6, 0);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.gravity = Gravity.CENTER_VERTICAL;
                contactButton.setLayoutParams(layoutParam);
                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        selectedItem = field;
                        pickContact();
                    }
                });
            }
        }
        layout.addView(linearLayout, createLayoutParamsWeighted());


        field.setInputView(editText);
        field.setLayoutView(textInputLayout);


        // The tag lets the focus listener find the FormField behind the view.
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        textInputLayout.setId(R.id.label_for_view);
        AppUtils.attachView(layout, textInputLayout, appContext);
        AppUtils.applyInputStyle(editText, appContext);
        setEditorActionListener(editText, field);
    }


    /**
     * Moves the selection to the next visible field, hiding the keyboard when that field's input
     * is not an EditText; with no next field nothing changes.
     */
    void onFieldFocused(View view, FormField field) {
        FormField next = findNextVisibleField(field);
        selectedItem = next;
        activeField = next;

        if (next != null) {
            if (next.getInputView() != null && !(selectedItem.getInputView() instanceof EditText)) {

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            requestFieldFocus();
        }
    }


    /**
     * Builds a vertical block for a file field: a view/download and delete row above a pick row.
     * The block is the input view and the pick button the primary button.
     */
    void addFileButtons(FormField field, LinearLayout layout) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayoutViewDelete = new LinearLayout(context);
        linearLayoutViewDelete.setOrientation(LinearLayout.HORIZONTAL);


        Button changePlayButton = new Button(context);
        int version = Build.VERSION.SDK_INT;
        if (version >= 14) {
            changePlayButton.setAllCaps(true);
        }

        Button viewBtton = new Button(context);
        if (version >= 14) {
            viewBtton.setAllCaps(true);
        }

        // play button

        viewBtton.setBackgroundResource(0);

        viewBtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setActionType(playAction);
                field.setActionView(viewBtton);

                selectedItem = field;
                requestFieldFocus();


                FieldValue fileValue = field.getFileValue();
                String path = fileValue.getPath();

                // A local path opens the file in a viewer; with no path but a URL, the file is
                // queued for download instead.
                if (!TextUtils.isEmpty(path)) {
                    try {
                        Intent intent = new Intent();

                        intent.setAction(Intent.ACTION_VIEW);

                        File file = new File(fileValue.getPath());
                        Uri data;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            data = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            data = Uri.fromFile(file);
                        }
                        intent.setDataAndType(data, fileValue.getMimeType());
                        FormFragment.this.b3(intent);
                    } catch (ActivityNotFoundException e) {

                        // Reached when no installed app handles the file's MIME type.
                        Toast.makeText(context, "Unable to view document", Toast.LENGTH_SHORT).show();
                    }
                } else if (TextUtils.isEmpty(path) && fileValue.getUrl() != null) {

                    AppUtils.prepareMediaStorage(appContext);
                    AppUtils.logEvent("actionClick", "viewMedia", "From form", MediaViewer.class.getSimpleName());
                    if (fileValue.getUrl() != null) {

                        // The URL is cleared before queueing, so a second tap finds neither a path
                        // nor a URL and does nothing while the download is pending.
                        fileValue.setUrl(null);
                        // A null or false flag becomes true and a true flag stays true, so from
                        // here on the field always counts as downloading.
                        if (fileValue.isDownloading() == null) {
                            fileValue.setDownloading(true);
                        } else if (fileValue.isDownloading() != null && fileValue.isDownloading() == false) {
                            fileValue.setDownloading(!fileValue.isDownloading());
                        }

                        // Example: a progress of 40 shows "40% downloaded.."; with no progress yet
                        // the queued text is shown. Delete is hidden either way while the download
                        // runs.
                        if (fileValue.isDownloading()) {
                            Integer progress = fileValue.getProgress();
                            if (progress != null) {
                                viewBtton.setText(progress + "% downloaded..");
                                changePlayButton.setVisibility(View.GONE);
                            } else {
                                String downloadString = context.getResources().getString(R.string.download_in_queue);
                                viewBtton.setText(downloadString);
                                changePlayButton.setVisibility(View.GONE);

                            }
                        } else {
                            String downloadString = context.getResources().getString(R.string.download);
                            viewBtton.setText(downloadString);
                        }



                        // The downloading state is saved before the transfer starts.
                        attachmentStore3.save(fileValue);

                        // Keyed by FieldValue id, so repeated taps queue each file only once.
                        if (!pendingDownloads.containsKey(fileValue.getId())) {
                            pendingDownloads.put(fileValue.getId(), fileValue);


                        }

                        startFileTransfer();


                    }
                }
            }
        });
        viewBtton.setId(R.id.view_button);
        // In edit mode with no download task running, the button starts out labelled as a
        // download.
        if (editMode && downloadTask == null) {
            String downloadString = context.getResources().getString(R.string.download);
            viewBtton.setText(downloadString);
        }
        linearLayoutViewDelete.addView(viewBtton, createHalfWeightLayoutParams());

        changePlayButton.setBackgroundResource(0);

        changePlayButton.setText(R.string.delete_image_or_signature_form);
        changePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setActionType(deleteAction);
                field.setActionView(changePlayButton);

                selectedItem = field;

                FieldValue fileValue = field.getFileValue();
                // The old path is captured first because the field's url and path are cleared and
                // the form is redrawn before any file is removed.
                String oldPath = fileValue.getPath();
                fileValue.setUrl(null);
                fileValue.setPath(null);
                refreshForm(true, false, RefreshSource.FromNormal);
                // Only files under the app's media root are deleted from disk, and a file that
                // isRefererenced reports as still in use is left in place; in both cases only this
                // field's reference is dropped.
                if (!TextUtils.isEmpty(oldPath) && oldPath.startsWith(AppUtils.getMediaRootPath())) {

                    if (isReferenced(oldPath)) {
                        return;
                    }

                    File file = new File(oldPath);
                    if (file.delete()) {

                        Toast.makeText(context, "Deleted " + oldPath, Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(context, "Could not delete " + oldPath, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        changePlayButton.setId(R.id.delete_button);
        linearLayoutViewDelete.addView(changePlayButton, createHalfWeightLayoutParams());


        linearLayoutViewDelete.setId(R.id.edit_controls_layout);

        linearLayout.addView(linearLayoutViewDelete, rowLayoutParams);

        LinearLayout linearLayoutCaptureAudio = new LinearLayout(context);
        linearLayoutCaptureAudio.setOrientation(LinearLayout.HORIZONTAL);
        Button captureButton = new Button(context);
        if (version >= 14) {
            captureButton.setAllCaps(true);
        }

        captureButton.setBackgroundResource(0);

        int messageId = R.string.pick_audio_form;
        captureButton.setText(messageId);
        captureButton.setBackgroundResource(0);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setActionType(pickAction);
                field.setActionView(captureButton);

                selectedItem = field;


                pickDocument(21);

            }
        });
        linearLayoutCaptureAudio.addView(captureButton, createHalfWeightLayoutParams());

        linearLayout.addView(linearLayoutCaptureAudio, rowLayoutParams);
        captureButton.setId(R.id.pick_button);

        layout.addView(linearLayout, rowLayoutParams);
        field.setInputView(linearLayout);
        field.setPrimaryButton(captureButton);


    }

    /**
     * Moves focus to selectedItem's view and does nothing when there is no selected field or it
     * has no input view.
     */
    void requestFieldFocus() {
        FormField current = selectedItem;
        if (current != null && current.getInputView() != null) {
            // Types 12, 13, 27, 22, 18 and 19 take focus on their secondary view, or on the
            // fallback view when there is no secondary view; every other type focuses its input
            // view.
            switch (selectedItem.getFieldType()) {
                case 12:
                case 13:
                case 27:
                case 22:
                case 18:
                case 19:
                    // media fields focus their secondary view, or the fallback view
                    if (selectedItem.getSecondaryView() != null) {
                        selectedItem.getSecondaryView().setFocusable(true);
                        selectedItem.getSecondaryView().setFocusableInTouchMode(true);

                        if (selectedItem.getSecondaryView().hasFocus() == false) {
                            selectedItem.getSecondaryView().requestFocus();
                            selectedItem.getSecondaryView().requestFocusFromTouch();
                        }
                        // A Button left focusable in touch mode takes a first tap as focus rather
                        // than a click, so touch focus is switched off again once focus has been
                        // requested.
                        if ((selectedItem.getSecondaryView() instanceof Button)) {
                            selectedItem.getSecondaryView().setFocusableInTouchMode(false);
                        }
                    } else if (selectedItem.getFallbackView() != null) {
                        selectedItem.getFallbackView().setFocusable(true);
                        selectedItem.getFallbackView().setFocusableInTouchMode(true);

                        if (selectedItem.getFallbackView().hasFocus() == false) {
                            selectedItem.getFallbackView().requestFocus();
                            selectedItem.getFallbackView().requestFocusFromTouch();
                        }
                        if ((selectedItem.getFallbackView() instanceof Button)) {
                            selectedItem.getFallbackView().setFocusableInTouchMode(false);
                        }
                    }

                    break;
                default:
                    selectedItem.getInputView().setFocusable(true);
                    selectedItem.getInputView().setFocusableInTouchMode(true);
                    if (selectedItem.getInputView().hasFocus() == false) {
                        selectedItem.getInputView().requestFocus();
                        selectedItem.getInputView().requestFocusFromTouch();
                    }
                    if ((selectedItem.getInputView() instanceof Button)) {
                        selectedItem.getInputView().setFocusableInTouchMode(false);
                    }
            }
        }
    }


    void addEmployeePickButton(FormField field, LinearLayout layout) {
        Button empToReassignButton = new Button(context);

        int version = Build.VERSION.SDK_INT;
        if (version >= 14) {
            empToReassignButton.setAllCaps(true);
        }

        empToReassignButton.setBackgroundResource(0);
        empToReassignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedItem = field;
                Intent intent = new Intent(context, EmployeesActivity.class);

                List<ListOption> optionList = loadOptionList(field);
                List<Long> employeeIdFilterList = new ArrayList<Long>();
                for (ListOption listOption : optionList) {
                    if (listOption.getEmployeeId() != null) {
                        employeeIdFilterList.add(listOption.getEmployeeId());
                    }
                }
                // The employee filter is passed only when at least one option carries an employee
                // id.
                if (optionList.size() != 0 && employeeIdFilterList.size() != 0) {
                    intent.putExtra("employeeFilteringCriterias", (Serializable) optionList);
                }
                intent.putExtra("in.dorsanex.effortplus.workCreationEmpGroupIds", field.getGroupIds());
                intent.putExtra("in.dorsanex.effortplus.workFieldType", selectedItem.getLinkedEntity() != null);

                intent.setAction("pick_work_reassignment");

                // The work-sharing flag and previously picked ids are sent only when work sharing
                // is on and the field is linked to an entity.
                if (workSharingEnabled && selectedItem.getLinkedEntity() != null) {
                    intent.putExtra("in.dorsanex.effortplus.workSharing", true);
                    if (selectedIds != null) {
                        intent.putStringArrayListExtra("in.dorsanex.effortplus.pickedWorkSharingEmpIds", selectedIds);
                    }
                }
                startActivityForResult(intent, 11);
            }
        });

        layout.addView(empToReassignButton, rowLayoutParams);
        field.setInputView(empToReassignButton);
        AppUtils.attachView(layout, empToReassignButton, appContext);
    }

    @Override
    public void linkRecords(Long entityId, Long recordId, boolean editMode,
                            Long parentEntityId) {

        this.editMode = editMode;
        this.fromCustomEntity = true;
        this.offlineMode = true;

        // With a null entityId only the three flags above change and nothing is loaded;
        // fromCustomEntity and offlineMode are set to true on every call.
        if (entityId != null) {
            this.entityId = entityId;
            long formId = recordId;
            this.formId = formId;
            // Outside edit mode a nonzero form id is mapped to its stored record id, and a lookup
            // result of 0 keeps the entityId passed in; in edit mode entityId is then replaced by
            // the definition id when one is found.
            if (formId != 0L && !this.editMode) {
                long actualRecordId = recordStore.findRecordId(formId);
                this.entityId = actualRecordId == 0L ? this.entityId : actualRecordId;
            }

            if (this.editMode) {
                Long definitionId = definitionStore.findDefinitionId(this.entityId);
                if (definitionId != null) {
                    this.entityId = definitionId;
                }
            }
            showBlockingAlert(context.getString(R.string.loading));
            try {
                // get() blocks the calling thread until LoadDataTask finishes, so the data is
                // loaded when this method returns; an interrupt or a failure inside the task is
                // swallowed and the method still returns normally.
                new LoadDataTask().execute(new Void[0]).get();
            } catch (InterruptedException | ExecutionException e) {
                // ignore
            }
        }

    }

}
