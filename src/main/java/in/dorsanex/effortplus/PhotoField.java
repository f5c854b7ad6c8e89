package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;

/**
 * A photo field (type 12): the button asks for the camera permission (request code: the field's
 * view id) and starts ACTION_IMAGE_CAPTURE with a FileProvider uri of a new file as output. The
 * picture becomes the field's file (image/jpeg) and its name the value, as FormFragment keeps it;
 * the form's save stores it as a form_files row.
 */
public class PhotoField extends ButtonField {

    /** The file the camera writes to, until its result comes back (FormFragment's mediaPath). */
    private static String mediaPath;

    public PhotoField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    /** The file's name (the value, when the form was loaded without its file). */
    @Override
    protected String getText() {
        return field.getFilePath() == null ? field.getValue() : new File(field.getFilePath()).getName();
    }

    @Override
    protected String getPrompt() {
        return "Capture photo";
    }

    /** The screen that captures the file (the camera). */
    protected Intent newCaptureIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** A new file for the capture. */
    protected String newMediaPath() {
        return AppUtils.getImagePath(context);
    }

    protected String getMimeType() {
        return "image/jpeg";
    }

    /** Whether the capture needs the camera permission (the camera app does). */
    protected boolean needsCamera() {
        return true;
    }

    @Override
    public void onFieldClick(View view) {
        if (needsCamera() && !AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, context) && !AppUtils.isPermissionCheckSkipped()) {
            ActivityCompat.requestPermissions((Activity) context, EffortProvider.CAMERA_PERMISSIONS, field.getViewId());
            return;
        }
        if (!AppUtils.isStorageAvailable(context, true)) {
            return;
        }
        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = newMediaPath();
        File outputFile = new File(mediaPath);
        Intent captureIntent = newCaptureIntent();
        Uri intentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", outputFile);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intentUri = Uri.fromFile(outputFile);
        }
        outputFile.getParentFile().mkdirs();
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, intentUri);
        ((Activity) context).startActivityForResult(captureIntent, field.getViewId());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onFieldClick(null);
    }

    /** Only results that are not cancelled arrive here (AdvancedFormActivity stops those). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mediaPath == null) {
            return;
        }
        AppUtils.registerMediaFile(mediaPath, context);
        FieldValue value = field.getAttachment() != null ? field.getAttachment() : new FieldValue();
        value.setDirty(true);
        value.setMimeType(getMimeType());
        value.setLocalPath(mediaPath);
        File imageFile = new File(mediaPath);
        if (imageFile.length() == 0 || !imageFile.exists()) {
            value.setLocalPath(null);
            value.setDirty(false);
        } else {
            value.setFileSize(imageFile.length());
        }
        field.setAttachment(value);
        setValue(value.getLocalPath() == null ? null : imageFile.getName());
        field.save(host.getDatabase());
        mediaPath = null;
    }
}
