package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.model.FormField;

/**
 * A signature field (type 13): as a photo field, but the app's own SignatureCaptureActivity draws
 * the signature into the FileProvider file it is given (no camera permission), as FormFragment
 * starts it; the file is stored as image/png.
 */
public class SignatureField extends PhotoField {

    public SignatureField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    @Override
    protected String getPrompt() {
        return "Capture signature";
    }

    @Override
    protected Intent newCaptureIntent() {
        return new Intent(context, SignatureCaptureActivity.class);
    }

    @Override
    protected String newMediaPath() {
        return AppUtils.getSignaturePath(context);
    }

    @Override
    protected String getMimeType() {
        return "image/png";
    }

    @Override
    protected boolean needsCamera() {
        return false;
    }
}
