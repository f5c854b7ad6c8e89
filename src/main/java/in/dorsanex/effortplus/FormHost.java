/*
 * Defines what a form screen must provide to the code that builds and drives its fields. It
 * extends seven Android listener interfaces, so an implementer also receives focus, click, date,
 * time, item-selection, touch and radio-group callbacks, and one object can be registered on every
 * field view. Its methods cover field views and errors, values stored by form id and element id,
 * record loading and saving, lookup URLs and styling drawables. FormMode, FormType and FormOptions
 * supply the modes, the kinds of form launch and the per-field flags.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * An implementer must also provide onFocusChange, onClick, onDateSet, onTimeSet, onItemSelected,
 * onNothingSelected, onTouch and onCheckedChanged.
 */
public interface FormHost extends View.OnFocusChangeListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {

    void refreshFields();

    View createFieldView(FormField field);

    Long getCustomerId();

    String formatValue(String label, String value);

    boolean hasField(String id);

    String buildLookupUrl(String baseUrl, String queryText, Integer limit, Integer offset, String filter);

    Drawable getIconDrawable();

    long insertRecord(ColumnConfig data);

    ArrayList<FilterCriteria> getFieldsFor(FormField field);

    androidx.appcompat.app.AppCompatActivity getToolbar();

    void notifyFormChanged();

    void setViewEnabled(View container, boolean enabled);

    void updateRecord(long formId, ColumnConfig data);

    boolean isSaving();

    ColumnConfig loadRecord(long recordId);

    void bindElement(long formId, FieldSpec spec);

    String getTitleText();

    long saveRecord(ColumnConfig data);

    void clearErrors();

    void showFieldError(FormField field);

    Long getSelectedId();

    void validateForm();

    Drawable getErrorIcon();

    void focusField(FormField field);

    FollowUpJob getFormState();

    boolean matchesValue(String fieldId, String value);

    boolean applyFieldValue(FormField field, Boolean forceVisible);

    Drawable getHighlightDrawable();

    int getRequestCode();

    void hideField(FormField field);

    boolean canSubmit();

    void showDialog(Dialog dialog);

    void setupButton(Button button);

    String getFormName();

    long getFormId();

    Long getEntityId();

    long lookupRowId(long rowId, String columnField, long entityId);

    FieldSpec findElement(long formId, String elementId);

    Long getLastSelectedId();

    String getLabel(String key, String defaultValue);

    Context getApplicationContext();

    Context getContext();

    void putValue(long formId, String elementId, Object value);


    SQLiteDatabase getDatabase();

    boolean isInEditMode();

    void linkElement(FieldSpec masterSpec, FormField masterField, FormHost formHost);

    Long getIdByName(String name);

    Attribute findValue(long formId, String elementId);

    String buildFilter(String name, String value, Integer limit, Integer offset);

    ChildEntry getFormSpec(long entityId);

    Drawable getDividerDrawable();

    Drawable getCheckIcon();

    void setMode(int mode);

    void showMessage(String dialogId);

    View getFieldView(FormField field);

    void dismissDialog(Dialog dialogId);

    void saveFormSpec(long formId, ChildEntry formSpec);

    void styleLabel(TextView labelView);

    Long getRecordId();

    /**
     * Whether media saved for a field records the moment it was saved as its capture time.
     */
    boolean isCaptureTimeEnabled();

    void removeField(FormField field);


    Long getEmployeeId();

    FieldSpec getElement(long formId);

    Long getSelectedCustomerId();

    String sanitize(String value);

    Drawable getBackgroundDrawable();

    View getContentView();

    Object getRawValue(long formId, String elementId);

    /**
     * All values stored through putValue, keyed "<formId>_<elementId>".
     */
    Map<String, Object> getFieldValues();

    Drawable getErrorBackground();

    boolean isReadOnly();

    /**
     * Enums and classes nested in an interface are implicitly public and static, so
     * FormHost.FormMode needs no instance.
     */
    enum FormMode {EDIT, VIEW}

    /**
     * If ordinal() values are ever stored, inserting a constant in the middle shifts the ordinal
     * of every later constant.
     */
    enum FormType {
        NEW_FORM,
        OPEN_FORM,
        FILL_ACTION_FORM,
        OPEN_ACTION_FORM,
        OPEN_CUSTOMER_HISTORY_FORM,
        OPEN_WORKFLOW_FORM,
        FILL_SIGN_IN_FORM,
        FILL_SIGN_OUT_FORM,
        FILL_WORK_ATTACHMENT_FORM,
        FILL_CUSTOMER_FORM,
        FILL_ACTIVITY_FORM,
        FILL_JOB_STAGE,
        FILL_WORK_REJECTION_FORM,
        FILL_WORK_ACTION_REJECTION_FORM,
        FILL_CUSTOM_ENTITY_FORM,
        EDIT_FORM,
        FILL_FORM_FOR_ENTITIES,
        OPEN_CUSTOM_ENTITY_HISTORY_FORM,
        FILL_CHECK_IN_FORM,
        APP_TOOL_FORM,
        OPEN_WORK_ATTACHMENT_FORM
    }

    /**
     * Serializable, so an instance can be put in an Intent extra or a Bundle; as plain boolean
     * fields, all four flags start false.
     */
    class FormOptions implements Serializable {
        public boolean editable;
        public boolean readOnly;
        public boolean required;
        public boolean visible;
    }
}
