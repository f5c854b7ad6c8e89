package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import in.dorsanex.effortplus.model.FormField;

/**
 * A video field (type 27): as a photo field, but the camera is started with ACTION_VIDEO_CAPTURE
 * into a new video file, as FormFragment.startVideoCapture starts it; the file is stored as
 * video/mp4.
 */
public class VideoField extends PhotoField {

    public VideoField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    @Override
    protected String getPrompt() {
        return "Capture video";
    }

    @Override
    protected Intent newCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    @Override
    protected String newMediaPath() {
        return AppUtils.getVideoPath(context);
    }

    @Override
    protected String getMimeType() {
        return "video/mp4";
    }
}
