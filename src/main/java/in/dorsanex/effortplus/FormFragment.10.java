package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    private PreferenceStore settings;
    private FormRepository recordStore;
    CustomerRepository apiStore;
    private EntityLookup categoryStore;
    DateTimeFormatter calculationEngine;
    private CustomEntityDao customEntityDao;
    CustomEntityStore entityTypeDao;
    private ArrayList<FormField> collapsedItems;
    private ArrayList<FormField> deleteQueue;

    int expandCount = 0;
    Context context;
    /** The UI related variables */
    private TextView titleView; // the title text view
    /** The flag variables */
    private boolean hasPendingSubmission;
    private  boolean isRefreshing;
    boolean allowEdit2;
    boolean allowReassign ;
    private boolean captureRequested;
    /** the current field for which intent is started */
    FormField selectedItem;

    private class CompressImageTask extends AsyncTask<Void, Void, Void> {

        String path;
        FormField field;

        CompressImageTask(String path, FormField field) {
            this.path = path;
            this.field = field;
            if (field.getLimitSize() != null && field.getLimitSize() && field.getMaxSizeKb() != null
                    && field.getMaxSizeKb() > 0) {
                this.maxBytes = field.getMaxSizeKb() * 1024; // convert KB to bytes
            }
        }

        Integer maxBytes;

        @Override
        protected Void doInBackground(Void... params) {
            if (maxBytes != null && maxBytes > 0) {
                AppUtils.compressImageToSize(context, path, maxBytes);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FieldValue value = field.getFieldValue();
            File imageFile = new File(value.getLocalPath());
            value.setFileSize(imageFile.length());
            value.setThumbnail(null); // set thumbnail to null to regenerate it

            if (field != null && field.getFieldView() == null
                    && field.getDisplayView() == null) {
                refreshForm(false, true, RefreshSource.FromNormal);
            } else {
                refreshForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    private String mediaPath, workCode, contactPhone;
    private String overrideText = "";
    private ArrayList<String> selectedIds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EffortApplication.setCurrentActivityName(null);
        super.onActivityResult(requestCode, resultCode, data);
        boolean compressMedias = settings.getBoolean("compressMedias", false);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    long localCustomerId = 0;
                    localCustomerId = data.getLongExtra("localCustomerId", 0);
                    if(localCustomerId != 0 && apiStore.customerExists(localCustomerId)){
                        selectedItem.setLocalValue( "" + localCustomerId);
                        if(selectedItem.getFieldView() instanceof Button){
                            ((Button)selectedItem.getFieldView()).setText(apiStore.getCustomerName(localCustomerId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                            if(selectedItem.getSubType() != null && selectedItem.getSubType().equals(EffortProvider.ProviderKeys.SUB_TYPE_CUSTOMER)){
                                populateFields();
                            }
                        }
                    }
                    else
                    {
                        selectedItem.setLocalValue( null);
                        if(selectedItem.getFieldView() instanceof Button)
                            ((Button)selectedItem.getFieldView()).setText("Pick a " + settings.getString("label_customer_singular","Customer").toLowerCase());
                    }
                    clearDependentValues(selectedItem, localCustomerId);
                    collectValues();
                    break;
                case 3:
                    if (data != null && data.getData() != null) {
                        FieldValue value=selectedItem.getFieldValue();
                        value.setModified(true);
                        // image attachment
                        Uri selectedImageUri = data.getData();
                        Cursor cursor;
                        String path;
                        if (selectedImageUri!=null && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                cursor=context.getContentResolver().query(selectedImageUri,new String[]{
                                        MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : ""), },
                                        null,null,null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);

                                if (TextUtils.isEmpty(path) || isInsideAppData(path)){
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }

                                AppUtils.copyFile(context, path, mediaPath);
                                if (compressMedias) {
                                    value.setLocalPath(mediaPath);
                                    value.setMimeType("image/jpeg");
                                    AppUtils.compressImage(mediaPath, context);
                                } else {
                                    value.setLocalPath(mediaPath);
                                    value.setMimeType(cursor.getString(1));
                                }

                                cursor.close();
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } else if (selectedImageUri!=null && "file".equals(selectedImageUri.getScheme())){
                            path = selectedImageUri.getPath();
                            if (isInsideAppData(path)) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            AppUtils.copyFile(context, path, mediaPath);
                            if (compressMedias) {
                                value.setLocalPath(mediaPath);
                                value.setMimeType("image/jpeg");
                                AppUtils.compressImage(mediaPath, context);
                            } else {
                                value.setMimeType(data.getType());
                                value.setLocalPath(mediaPath);
                            }
                        } else{
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        if (value.getMimeType() != null && value.getMimeType().startsWith("image/")) {
                            if(compressMedias){
                                new CompressImageTask(mediaPath, selectedItem).execute();
                            } else {
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0 || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null && selectedItem.getFieldView() == null
                                        && selectedItem.getDisplayView() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }
                        }else{
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;

                case 4:
                    if (data != null && data.getData() != null) {
                        FieldValue value = selectedItem.getFieldValue();
                        value.setModified(true);
                        Uri selectedImageUri = data.getData();
                        Cursor cursor;
                        String path;
                        if (selectedImageUri != null
                                && "content".equals(selectedImageUri.getScheme())) {
                            try {
                                cursor = context.getContentResolver()
                                        .query(selectedImageUri,
                                                new String[]{MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : "")}, null,
                                                null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)){
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                AppUtils.copyFile(context, path, mediaPath);
                                value.setLocalPath(mediaPath);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } else if (selectedImageUri != null && "file".equals(selectedImageUri.getScheme())) {
                            path = selectedImageUri.getPath();
                            if (isInsideAppData(path)) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            AppUtils.copyFile(context, path, mediaPath);
                            value.setMimeType(data.getType());
                            value.setLocalPath(mediaPath);
                        }else{
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        if (value.getMimeType() != null && value.getMimeType().startsWith("image/")) {
                            File imageFile = new File(value.getLocalPath());
                            if (imageFile.length() == 0 || !imageFile.exists()) {
                                value.setLocalPath(null);
                                value.setDirty(false);
                            } else {
                                value.setFileSize(imageFile.length());
                            }
                            value.setThumbnail(null); // set thumbnail to null to regenerate it
                            if (selectedItem != null && selectedItem.getFieldView() == null
                                    && selectedItem.getDisplayView() == null) {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            } else {
                                refreshForm(true, false, RefreshSource.FromNormal);
                            }
                        } else {
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;
                case 5:
                    long localEntityId = 0;
                    localEntityId = data.getLongExtra("localEntityId", 0);
                    if (localEntityId != 0 && categoryStore.entityExists(Long.parseLong(selectedItem.getEntityTypeId()), localEntityId)) {
                        selectedItem.setLocalValue("" + localEntityId);
                        if(selectedItem.getFieldView() instanceof Button){
                            ((Button)selectedItem.getFieldView()).setText(categoryStore.getEntityName(localEntityId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        selectedItem.setLocalValue(null);
                        if(selectedItem.getFieldView() instanceof Button)
                            ((Button)selectedItem.getFieldView()).setText("Pick " + selectedItem.getLabel());
                    }
                    collectValues();
                    break;
                case 6:
                    String scannedText = data.getStringExtra("SCAN_RESULT");

                    // Checking if the Scanned text linkedField to Edittext or Label
                    if (selectedItem.getFieldView()!=null && selectedItem.getFieldView() instanceof EditText) {
                        ((EditText) selectedItem.getFieldView()).setText(scannedText);
                    }
                    break;
                case 7:
                    String lat = data.getStringExtra("latitude");
                    String lng = data.getStringExtra("longitude");

                    // the picked location is stored as "lat,lng"
                    selectedItem.setDataValue(lat+","+lng);

                    if (selectedItem.getFieldView() instanceof LinearLayout) {
                        View vv = ((LinearLayout) selectedItem.getFieldView()).getChildAt(0);
                        if (vv instanceof LinearLayout) {
                            ((TextInputLayout) ((LinearLayout) vv).getChildAt(0)).getEditText()
                                    .setText(lat+","+lng);
                            if (allowReassign && selectedItem.isReassignField()
                                    || allowEdit2 && selectedItem.isEditField()) {
                                reloadForm(RefreshSource.FromOnActivityResult);
                            }
                        }
                    }
                    break;
                case 9:
                    captureRequested = true;
                    ArrayList<String> localEntityIds = data.getStringArrayListExtra("localEntityIds");
                    ArrayList<String> selectedOptionValues = new ArrayList<>();
                    if (localEntityIds != null && localEntityIds.size()>0) {
                        for (int i = 0; i < localEntityIds.size(); i++) {
                            selectedOptionValues.add(localEntityIds.get(i));
                        }
                        String valuesOfEntity = TextUtils.join(", ", selectedOptionValues);
                        selectedItem.setLocalValue(valuesOfEntity);
                        if(selectedItem.getFieldView() instanceof LinearLayout)
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }else{
                        selectedItem.setLocalValue(null);
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }
                    collectValues();
                    break;

                case 11:
                    long employeeId = 0;
                    employeeId = data.getLongExtra("localEmployeeId", 0);
                    if (data.hasExtra("in.dorsanex.effortplus.workSharingEmpIds")) {
                        selectedIds = data.getStringArrayListExtra("in.dorsanex.effortplus.workSharingEmpIds");
                        workCode = TextUtils.join(",", selectedIds);
                        overrideText = calculationEngine.getEmployeeNames(workCode);
                    }
                    if (employeeId != 0 && calculationEngine.employeeExists(employeeId)) {
                        if(selectedItem.getRefreshOnPick()!=null && selectedItem.getRefreshOnPick()){
                            isRefreshing=true;
                        }else{
                            isRefreshing=false;
                        }
                        selectedItem.setLocalValue( "" + employeeId);
                        if(selectedItem.getFieldView() instanceof Button){
                            ((Button)selectedItem.getFieldView()).setText(calculationEngine.getEmployeeName(employeeId)+ (selectedItem.getSubType() != null ? overrideText : ""));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    }
                    else
                    {
                        selectedItem.setLocalValue( null);
                        if(selectedItem.getFieldView() instanceof Button)
                            ((Button)selectedItem.getFieldView()).setText("Pick a Employee");
                    }
                    collectValues();
                    break;
                case 12:
                    if (mediaPath != null) {
                        AppUtils.processCapturedImage(mediaPath, context);
                        if(compressMedias) {
                            AppUtils.compressImage(mediaPath, context);
                            new ImageAttachTask(mediaPath, selectedItem).execute();
                        } else {
                            FieldValue value = selectedItem.getFieldValue();
                            value.setModified(true);
                            value.setMimeType("image/jpeg");
                            value.setLocalPath(mediaPath);
                            value.setThumbnail(null); // set thumbnail to null to regenerate it
                            File imageFile = new File(mediaPath);
                            if (imageFile.length() == 0 || !imageFile.exists()) {
                                value.setLocalPath(null);
                                value.setDirty(false);
                            } else {
                                value.setFileSize(imageFile.length());
                            }
                            if (selectedItem != null && selectedItem.getFieldView() == null
                                    && selectedItem.getDisplayView() == null) {
                                refreshForm(false, true, RefreshSource.FromNormal);
                            } else {
                                refreshForm(true, false, RefreshSource.FromNormal);
                            }
                        }
                    }

                    break;
                case 13:
                    if (mediaPath != null) {
                        if (compressMedias) {
                            AppUtils.compressImage(mediaPath, context);
                        }
                        FieldValue value = selectedItem.getFieldValue();
                        value.setModified(true);
                        value.setMimeType("image/png");
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getFieldView() == null
                                && selectedItem.getDisplayView() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                case 16:
                    if (data != null && data.getData() != null) {
                        try {
                            FieldValue value = selectedItem.getFieldValue();
                            value.setModified(true);
                            value.setCaptured(false);
                            Uri uri = data.getData();
                            Cursor cursor;
                            String path;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA,(Build.VERSION.SDK_INT >= 5 ?MediaStore.Video.Media.MIME_TYPE : "")},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                value.setLocalPath(path);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                path = uri.getPath();
                                if (isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                value.setMimeType(data.getType());
                                if(TextUtils.isEmpty(data.getType())){
                                    value.setMimeType(AppUtils.getMimeType(path));
                                }
                                value.setLocalPath(path);
                            }
                            else{
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            if (value.getMimeType() != null && value.getMimeType().startsWith("audio/")) {
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getFieldView() == null
                                        && selectedItem.getDisplayView() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }else{
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;
                case 17:
                    if (data != null && data.getData() != null) {
                        try {
                            FieldValue value = selectedItem.getFieldValue();
                            value.setModified(true);
                            value.setCaptured(false);
                            Uri uri = data.getData();
                            Cursor cursor;
                            String path;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA, (Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : ""), (Build.VERSION.SDK_INT >= 8 ? MediaStore.Video.Media.SIZE : "")},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0);
                                if (TextUtils.isEmpty(path) || isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }
                                int restrictedMb = settings.getInt("pickVideoFileSizeRestriction", 20);
                                long fileSize = Long.parseLong(cursor.getString(2));

                                if (fileSize > (restrictedMb * 1024 * 1024)) {
                                    Toast.makeText(context, "File size exceeds,should be less than or equal to " + restrictedMb + " MB.", Toast.LENGTH_LONG).show();
                                    cursor.close();
                                    return;
                                }
                                value.setLocalPath(path);
                                value.setMimeType(cursor.getString(1));
                                cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                path = uri.getPath();
                                if (isInsideAppData(path)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                value.setMimeType(data.getType());
                                if(TextUtils.isEmpty(data.getType())){
                                    value.setMimeType(AppUtils.getMimeType(path));
                                }
                                value.setLocalPath(path);
                            }
                            else{
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                            if (value.getMimeType() != null && value.getMimeType().startsWith("video/")) {
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getFieldView() == null
                                        && selectedItem.getDisplayView() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }else{
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    break;

                case 20:
                    Uri contactData = data.getData();
                    String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER };
                    Cursor c = context.getContentResolver().query(contactData, projection, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        c.moveToFirst();
                        contactPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    else{
                        Toast.makeText(context, context.getResources().getString(R.string.pick_contact_error), Toast.LENGTH_SHORT).show();
                    }

                    // show the picked number if the field is an EditText
                    if (selectedItem.getFieldView()!=null && selectedItem.getFieldView() instanceof EditText) {
                        ((EditText) selectedItem.getFieldView()).setText(contactPhone);
                    }
                    break;

                    case 21:
                    if (data != null && data.getData() != null) {
                        Cursor cursor = null;
                        try {
                            Uri uri = data.getData();
                            String scheme = uri.getScheme();
                            String path = "";
                            String mimetype = "";
                            long fileSize=0;
                            if (!"content".equals(scheme) && !"file".equals(scheme)) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else if (!"content".equals(scheme)) {
                                if ("file".equals(scheme)) {
                                    path = AppUtils.getPathFromUri(context, uri);
                                    File imageFile = new File(uri.getPath());
                                    fileSize = imageFile.length();
                                    mimetype = AppUtils.getMimeType(Uri.fromFile(imageFile).toString());
                                }
                            } else{
                                cursor = context.getContentResolver().query(
                                        uri,
                                        new String[]{MediaStore.Images.Media.DATA, Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : "", Build.VERSION.SDK_INT >= 8 ? MediaStore.Video.Media.SIZE : ""},
                                        null, null, null);
                                cursor.moveToFirst();
                                path = cursor.getString(0)!=null && !cursor.getString(0).isEmpty()? cursor.getString(0):AppUtils.getPathFromUri(context,uri);
                                mimetype = cursor.getString(1);
                                fileSize = Long.parseLong(cursor.getString(2));
                            }
                            FieldValue value = selectedItem.getFieldValue();
                            value.setModified(true);
                            value.setCaptured(false);
                            if (TextUtils.isEmpty(path) || isInsideAppData(path)
                                    || ("file".equals(scheme) && isInsideAppData(uri.getPath()))) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else if (fileSize > (selectedItem.getLimitSize() ? (selectedItem.getMaxSizeKb() * 1024) : (10 * 1024 * 1024))) {
                                Toast.makeText(context,
                                        "File size is more than acceptable size limit.", Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else {
                                File dir = context.getApplicationContext().getFilesDir();
                                String filePath = dir.getAbsolutePath() + "/doc-" + AppUtils.generateFileId() + "." + mimetype.split("/")[1];
                                AppUtils.copyUriToFile(context, uri, filePath);
                                value.setLocalPath(filePath);
                                value.setMimeType(mimetype);
                                value.setDirty(true);
                                File imageFile = new File(value.getLocalPath());
                                if (imageFile.length() == 0
                                        || !imageFile.exists()) {
                                    value.setLocalPath(null);
                                    value.setDirty(false);
                                } else {
                                    value.setFileSize(imageFile.length());
                                }
                                value.setThumbnail(null); // set thumbnail to null to regenerate it
                                if (selectedItem != null
                                        && selectedItem.getFieldView() == null
                                        && selectedItem.getDisplayView() == null) {
                                    refreshForm(false, true, RefreshSource.FromNormal);
                                } else {
                                    refreshForm(true, false, RefreshSource.FromNormal);
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        finally {
                            if(cursor!=null)
                                    cursor.close();
                        }

                    }
                    break;
                case 22:
                    captureRequested = false;
                    if (mediaPath != null) {
                        FieldValue value = selectedItem.getFieldValue();
                        value.setModified(true);
                        value.setDirty(true);
                        value.setCaptured(true);
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        value.setMimeType("audio/3gpp");
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getFieldView() == null
                                && selectedItem.getDisplayView() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                case 27: {
                    captureRequested = false;
                    String videoPath;
                    FieldValue value = selectedItem.getFieldValue();
                    value.setLocalPath(mediaPath);
                    value.setModified(true);
                    value.setDirty(true);
                    value.setCaptured(true);
                    if (data != null && data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            Cursor cursor;
                            if (uri != null && "content".equals(uri.getScheme())) {
                                cursor = context.getContentResolver()
                                        .query(uri, new String[]{MediaStore.Images.Media.DATA, Build.VERSION.SDK_INT >= 5 ? MediaStore.Video.Media.MIME_TYPE : ""}, null, null, null);
                                cursor.moveToFirst();
                                videoPath = cursor.getString(0);
                                if (isInsideAppData(videoPath)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    cursor.close();
                                    return;
                                }

                                AppUtils.copyFile(context, videoPath, mediaPath);
                                value.setLocalPath(mediaPath);
                                value.setMimeType(cursor.getString(1));

                                 cursor.close();
                            } else if (uri != null && "file".equals(uri.getScheme())) {
                                videoPath = uri.getPath();
                                if (isInsideAppData(videoPath)) {
                                    Toast.makeText(context,
                                            t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                AppUtils.copyFile(context, videoPath, mediaPath);
                                value.setMimeType(data.getType());
                                if (TextUtils.isEmpty(data.getType())) {
                                    value.setMimeType(AppUtils.getMimeType(videoPath));
                                }
                                value.setLocalPath(mediaPath);
                            }

                            value.setDirty(true);
                            if (!value.getMimeType().startsWith("video/")) {
                                Toast.makeText(context,
                                        t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context,
                                    t1(R.string.pick_from_other_source), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    if (mediaPath != null) {
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set thumbnail to null to regenerate it
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getFieldView() == null
                                && selectedItem.getDisplayView() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;
                }
                case 31:
                    long localFormId = 0;
                    localFormId = data.getLongExtra("localFormId", 0);
                    if (localFormId != 0) {
                        selectedItem.setLocalValue(  "" + localFormId);
                        if(selectedItem.getFieldView() instanceof Button){
                            ((Button)selectedItem.getFieldView()).setText(recordStore.getFormName(localFormId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        selectedItem.setLocalValue(null);
                        if(selectedItem.getFieldView() instanceof Button)
                            ((Button)selectedItem.getFieldView()).setText("Pick a " + settings.getString("label_form_singular","Form").toLowerCase());
                    }
                    break;
                case 33:
                    captureRequested = false;
                    if (mediaPath != null) {
                        Log.i("FormFragment","PickerviewField: " + selectedItem);
                        FieldValue value = selectedItem.getFieldValue();
                        value.setModified(true);
                        value.setDirty(true);
                        value.setCaptured(true);
                        value.setLocalPath(mediaPath);
                        value.setThumbnail(null); // set to null to regenerate it
                        value.setMimeType("audio/3gpp");
                        File imageFile = new File(mediaPath);
                        if (imageFile.length() == 0 || !imageFile.exists()) {
                            value.setLocalPath(null);
                            value.setDirty(false);
                        } else {
                            value.setFileSize(imageFile.length());
                        }
                        if (selectedItem != null && selectedItem.getFieldView() == null
                                && selectedItem.getDisplayView() == null) {
                            refreshForm(false, true, RefreshSource.FromNormal);
                        } else {
                            refreshForm(true, false, RefreshSource.FromNormal);
                        }
                    }
                    break;

                case 34:
                    ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
                    ArrayList<String> selectedOptionValuesCustomer = new ArrayList<>();
                    if (localCustomerIds != null && localCustomerIds.size()>0) {
                        for (int i = 0; i < localCustomerIds.size(); i++) {
                            selectedOptionValuesCustomer.add(localCustomerIds.get(i));
                        }
                        String valuesOfEntity = TextUtils.join(", ", selectedOptionValuesCustomer);
                        selectedItem.setLocalValue(valuesOfEntity);
                        if(selectedItem.getFieldView() instanceof LinearLayout)
                            reloadForm(RefreshSource.FromOnActivityResult);
                    }else{
                        selectedItem.setLocalValue(null);
                        reloadForm(RefreshSource.FromOnActivityResult);
                    }
                    collectValues();
                    break;
                case 35:
                    long localCustomEntityId = data.getLongExtra("localCustomEntityId", 0);
                    if (localCustomEntityId != 0 && customEntityDao.customEntityExists(localCustomEntityId)) {
                        selectedItem.setLocalValue( "" + localCustomEntityId);
                        if (selectedItem.getFieldView() instanceof Button) {
                            ((Button) selectedItem.getFieldView()).setText(customEntityDao.getCustomEntityName(localCustomEntityId));
                            reloadForm(RefreshSource.FromOnActivityResult);
                        }
                    } else {
                        CustomType customEntityType = entityTypeDao.getCustomEntityType(Long.parseLong(selectedItem.getCustomEntityTypeId()));
                        selectedItem.setLocalValue(null);
                        if (selectedItem.getFieldView() instanceof Button)
                            ((Button) selectedItem.getFieldView()).setText("Pick a " + customEntityType.getName());
                    }
                    collectValues();
                    break;
            }
        }
        requestFieldFocus();
    }

    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll;
    }
}
