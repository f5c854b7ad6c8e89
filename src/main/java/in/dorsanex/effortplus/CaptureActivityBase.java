package in.dorsanex.effortplus;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the capture screens. On create it checks the permissions the subclass needs and asks for
 * the missing ones; the subclass builds its screen in onPermissionsGranted, which runs once all
 * of them are granted, or is told by onPermissionsDenied that they were refused.
 */
public abstract class CaptureActivityBase extends AppCompatActivity {

    /**
     * Request code of the base's own permission request. Subclasses use other codes for theirs.
     */
    private static final int REQUEST_REQUIRED_PERMISSIONS = 100;

    /**
     * The state onCreate received, handed to onPermissionsGranted when the answer comes later.
     */
    private Bundle createdState;

    /**
     * The permissions the screen cannot work without. An empty array means none.
     */
    protected abstract String[] getRequiredPermissions();

    protected abstract void onPermissionsGranted(Bundle savedInstanceState);

    protected abstract void onPermissionsDenied();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdState = savedInstanceState;
        List<String> missing = new ArrayList<String>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsGranted(savedInstanceState);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_REQUIRED_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_REQUIRED_PERMISSIONS) {
            return;
        }
        // An empty result means the request was interrupted; that counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            onPermissionsGranted(createdState);
        } else {
            onPermissionsDenied();
        }
    }
}
