package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.app.ActivityCompat;

import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * An audio field (type 22): as a photo field, but the app's own AudioCaptureActivity records into
 * the file given as its "audioPath" extra after the microphone permission is granted, as
 * FormFragment.startAudioCapture starts it; the file is stored as audio/3gpp.
 */
public class AudioField extends PhotoField {

    /** The file newMediaPath just chose, for the intent made right after it. */
    private String audioPath;

    public AudioField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    @Override
    protected String getPrompt() {
        return "Capture audio";
    }

    @Override
    public void onFieldClick(View view) {
        if (!AppUtils.hasPermissions(EffortProvider.AUDIO_PERMISSIONS, context) && !AppUtils.isPermissionCheckSkipped()) {
            ActivityCompat.requestPermissions((Activity) context, EffortProvider.AUDIO_PERMISSIONS, field.getViewId());
            return;
        }
        super.onFieldClick(view);
    }

    @Override
    protected Intent newCaptureIntent() {
        return new Intent(context, AudioCaptureActivity.class).putExtra("audioPath", audioPath);
    }

    @Override
    protected String newMediaPath() {
        audioPath = AppUtils.getAudioPath(context);
        return audioPath;
    }

    @Override
    protected String getMimeType() {
        return "audio/3gpp";
    }

    @Override
    protected boolean needsCamera() {
        return false;
    }
}
