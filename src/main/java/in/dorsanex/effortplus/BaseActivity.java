/*
 * Base activity that other screens extend. It picks a window theme from the shared static
 * EffortApplication.themeColor, keeps the screen on, and sends the user to the home screen when
 * stored flags mark the device as rooted or as having flagged apps. While an activity is resumed,
 * two local broadcast receivers react to sync events: one opens the sync progress screen, the
 * other shows an error dialog. That dialog clears DialogHolder.currentSync, cancels tagged sync
 * work and broadcasts SYNC_DONE. The remaining helpers map the same theme name, compared
 * case-insensitively, to color resources for views, buttons, text, drawables and dialogs, and each
 * helper keeps its own set of recognised names.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;

public class BaseActivity extends AppCompatActivity {
    /**
     * Registered in onResume for ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING and removed in
     * onPause, so only the activity in the foreground opens the progress screen.
     */
    public BroadcastReceiver syncStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any failure while building or launching the intent is caught here, so the current
            // screen stays as it is and no error reaches the broadcast dispatcher.
            try {
                // The sync type extra is passed on unchanged and is null when the sender left it
                // out; false is the second argument SyncInProgressActivity.createIntent expects.
                Intent syncInProgressActivityIntent = SyncInProgressActivity.createIntent(
                        context, false, intent.getStringExtra("in.dorsanex.effortplus.EXTRA_SYNC_TYPE"));

                // LocalBroadcastManager hands receivers the application context rather than the
                // activity, and starting an activity from a non-activity context needs NEW_TASK.
                // setFlags replaces any flags createIntent had set on the intent rather than
                // adding to them.
                syncInProgressActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(syncInProgressActivityIntent);
            }catch (Exception e){
            }
        }
    };

    /**
     * Registered in onResume with the filter for "SyncExceptionAction"; the text in the
     * "exceptionCaughtFromSync" extra becomes the dialog message.
     */
    public BroadcastReceiver syncExceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Repeats the filter's action test with a null guard, so an intent with no action
                // is ignored instead of causing a NullPointerException.
                if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("SyncExceptionAction")) {
                    String message = intent.getStringExtra("exceptionCaughtFromSync");
                    // The receiver's context is passed along, but showSyncExceptionDialog builds
                    // its dialog on this activity, so the dialog appears over whichever screen
                    // registered the receiver.
                    showSyncExceptionDialog(message, context);
                }
            }catch (Exception e){
            }
        }
    };

    /**
     * Builds a launcher intent for the home screen, used by onCreate when the device is flagged.
     * CLEAR_TASK takes effect only together with NEW_TASK, which is why both flags are set.
     */
    public static Intent createHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Static so it can be called without an activity. "BlueGray" maps to the style spelled
     * BluGray. Any name not matched, including a misspelling, falls back to the Default dialog
     * style, so a valid style id is always returned.
     */
    public static int getAlertDialogThemeRes() {
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            return R.style.AppCompatAlertDialogStyleThemeBluGray;
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            return R.style.AppCompatAlertDialogStyleThemePurple;
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            return R.style.AppCompatAlertDialogStyleThemeGreen;
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            return R.style.AppCompatAlertDialogStyleThemeIndigo;
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            return R.style.AppCompatAlertDialogStyleThemeDefault;
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            return R.style.AppCompatAlertDialogStyleThemeRed;
        } else {
            return R.style.AppCompatAlertDialogStyleThemeDefault;
        }
    }

    /**
     * Static variant of the background helper. It is the only one that knows "Blueblue", "Brown"
     * and "GreyRed", it has no "Red" branch, and "Default" maps to primary_brown rather than
     * dorsanex_primary_color. Unknown names leave the view untouched.
     */
    public static void applyThemeBackground(View base, Context context) {
        if (base == null)
            return;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            // Clears any drawable background first so the solid theme color replaces it entirely.
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Blueblue")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_blueBlue));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Brown")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_brown));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("GreyRed")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_greyRed));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_brown));
        }

    }

    /**
     * Called from onCreate when the system "Don't keep activities" option is on. There is a
     * positive button only, and a touch outside does not close the alert. Back still dismisses it,
     * because the dialog stays cancelable.
     */
    private void showDontKeepActivitiesAlert() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BaseActivity.this);
        builder.setTitle("Alert!");
        builder.setMessage("Please disable Don't keep activities setting, to use this app");
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the developer options screen. Throwable is caught so a device with no
                    // activity for that action does not crash the app.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (Throwable ex) {
                }
            }
        });
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Enabled color for setTextColorStateFromBlack.
     */
    public int getBlackTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.black_text);
    }

    /**
     * Disabled-state color shared by both ColorStateList helpers below.
     */
    public int getDisabledTextColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.disabled_text);
    }

    /**
     * Unlike the view helpers, this always returns a color. Any unrecognised name, including
     * "Default", yields dorsanex_primary_color.
     */
    public int getPrimaryColor() {
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_green);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            return ContextCompat.getColor(getApplicationContext(), R.color.primary_red);
        } else {
            return ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
        }
    }

    /**
     * Same mapping as getPrimaryColor, but the packed ARGB int is turned into a decimal string.
     * Because int is signed, an opaque color is negative: opaque white 0xFFFFFFFF becomes "-1".
     */
    public String getPrimaryColorString() {
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.primary_green);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.primary_red);
        } else {
            return "" + ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
        }
    }

    /**
     * Detects nothing itself. It reads two flags that other code stores in PreferenceStore, and
     * each is taken as false when missing. When it returns true, onCreate sends the user home and
     * finishes the activity.
     */
    protected boolean isDeviceCompromised() {
        PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
        boolean isRooted = prefs.getBoolean("key_is_this_device_rooted", false);
        // The stored dangerous-app flag counts only while AppUtils reports that check as enabled;
        // otherwise it is treated as false whatever value is stored.
        boolean isDangerousAppInstalled = (AppUtils.isDangerousAppCheckEnabled() || AppUtils.isDangerousAppCheckEnabled()) ?
                prefs.getBoolean("key_dangerous_apps_installed_on_this_device", false) : false;
        if (isRooted || isDangerousAppInstalled) {
            String message;
            // When both flags are set, the rooted message wins and only one toast is shown.
            if (isRooted) {
                message = "It seems your device is rooted. " + getString(R.string.app_name) + " App doesn't work on rooted devices.";
            } else {
                message = "Potentially dangerous apps found on your device. Uninstall them to access " + getString(R.string.app_name) + " app.";
            }
            // Uses the application context because the activity is finished right after a true
            // result.
            Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * @param root      used to change the background color
     * @param imageView used to change the background image
     */
    public void applyBackgroundImage(View root, ImageView imageView) {
        if (root == null)
            return;
        // A null or empty path skips the image step entirely, so the ImageView keeps whatever it
        // showed before. The theme color below is still applied to root.
        if (!TextUtils.isEmpty(AppUtils.getBackgroundImagePath(getApplicationContext()))) {
            if (new File(AppUtils.getBackgroundImagePath(getApplicationContext())).exists()) {
                root.setBackgroundResource(0);
                Drawable bg1 = Drawable.createFromPath(AppUtils.getBackgroundImagePath(getApplicationContext()));
                // createFromPath returns null when the file can't be decoded; the ImageView then
                // keeps its previous image.
                if (bg1 != null)
                    imageView.setImageDrawable(bg1);
            } else {
                // A configured path whose file no longer exists clears the image, so a stale
                // picture is not shown.
                imageView.setImageBitmap(null);
            }
        }

        // Runs even after an image was set: root gets the theme color behind the ImageView.
        // Unknown names leave root's background as it was.
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }
    }

    /**
     * Unlike getPrimaryColor, there is no fallback here: an unrecognised theme name leaves the
     * button's background unchanged.
     */
    public void setButtonBackgroundTheme(Button button) {
        if (button == null)
            return;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }
    }

    /**
     * Same name-to-color mapping as setButtonBackgroundTheme, applied to the text color; unknown
     * names leave the text color unchanged.
     */
    public void setButtonTextTheme(Button button) {
        if (button == null)
            return;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }
    }

    public void applyThemeBackgroundImage(View root, ImageView imageView) {
        // Returns early only when both views are null.
        if (root == null && imageView == null) {
            return;
        }
        if (!TextUtils.isEmpty(AppUtils.getBackgroundImagePath(getApplicationContext()))) {
            // Unlike applyBackgroundImage, a configured path whose file is missing leaves the
            // current image in place instead of clearing it.
            if (new File(AppUtils.getBackgroundImagePath(getApplicationContext())).exists()) {
                root.setBackgroundResource(0);
                Drawable bg1 = Drawable.createFromPath(AppUtils.getBackgroundImagePath(getApplicationContext()));
                if (bg1 != null)
                    imageView.setImageDrawable(bg1);
            }
        }
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            root.setBackgroundResource(0);
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }
    }

    /**
     * Mutates the drawable it is given. The stroke is always 2 pixels wide, because
     * GradientDrawable.setStroke takes pixels, not dp. The fill is set only when isFilled is true.
     * Unknown theme names leave the drawable unchanged.
     */
    public void applyStrokeTheme(GradientDrawable drawable, boolean isFilled) {
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
            if (isFilled)
                drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }

    }

    public void applyGradientTheme(View view, boolean isStroke) {
        // Precondition: the view's background must be a GradientDrawable, or this cast throws
        // ClassCastException. This is the reverse of applyStrokeTheme: the fill is always set and
        // the 2 px stroke only when isStroke is true.
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            drawable.setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
            if (isStroke)
                drawable.setStroke(2, ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }

    }


    /**
     * Gives the TextView two text colors, the theme's primary color when enabled and disabled_text
     * when disabled. For example, after setEnabled(false) the text switches to disabled_text with
     * no further call.
     */
    public void setTextColorStateFromPrimary(TextView textView) {
        if (textView == null)
            return;
        // ColorStateList uses the first entry whose states match the view. The negative id means
        // "not enabled", so the two entries cover every state between them.
        int states[][];
        states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        // Colors line up with the states array by index: entry 0 is the enabled color, entry 1 the
        // disabled color.
        int colors[] = new int[]{
                getPrimaryColor(),
                getDisabledTextColor(),
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        textView.setTextColor(colorStateList);
    }

    /**
     * Same two-state list as setTextColorStateFromPrimary, but black_text is used while the view
     * is enabled.
     */
    public void setTextColorStateFromBlack(TextView textView) {
        if (textView == null)
            return;
        int states[][];
        states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int colors[] = new int[]{
                getBlackTextColor(),
                getDisabledTextColor(),
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        textView.setTextColor(colorStateList);
    }


    /**
     * Sets a single fixed color for all states, so unlike the ColorStateList helpers it does not
     * dim when disabled. Unknown names leave the text color unchanged.
     */
    public void setTextThemeColor(TextView textView) {
        if (textView == null)
            return;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }


    }

    /**
     * The tint goes on the image drawable, not on the background. The background must still be a
     * GradientDrawable or null, or the cast throws. Unknown theme names fall back to
     * dorsanex_primary_color.
     */
    public void tintImageView(ImageView imageView) {
        if (imageView == null)
            return;
        Drawable wrappedDrawable = DrawableCompat.wrap(imageView.getDrawable());
        GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
        // Each branch turns a single color resource into a ColorStateList that holds that one
        // color for every state.
        ColorStateList colorStateList = null;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.primary_blueGray);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.primary_purple);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.primary_green);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.primary_indigo);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.dorsanex_primary_color);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            colorStateList = imageView.getResources().getColorStateList(R.color.primary_red);
        } else {
            colorStateList = imageView.getResources().getColorStateList(R.color.dorsanex_primary_color);
        }
        // The tint replaces any earlier tint on the wrapped drawable rather than blending with it.
        DrawableCompat.setTintList(wrappedDrawable, colorStateList);
    }

    /**
     * Both buttons run the same cleanup, so choosing either one ends the sync. Dismissing with
     * Back skips that cleanup, because the dialog stays cancelable. The context parameter is not
     * used to build the dialog.
     */
    public void showSyncExceptionDialog(String exceptionString, Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the shared holder and cancels all WorkManager work tagged SyncService.TAG
                // before announcing SYNC_DONE, so listeners reacting to the broadcast find no sync
                // recorded.
                DialogHolder.currentSync = null;
                WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);

                Intent resultIntent = new Intent("in.dorsanex.effortplus.SYNC_DONE");
                // Sent through the local manager, so only receivers registered inside this app get
                // SYNC_DONE.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHolder.currentSync = null;
                WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);

                Intent resultIntent = new Intent("in.dorsanex.effortplus.SYNC_DONE");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
                dialog.dismiss();
            }
        });
        builder.setMessage(exceptionString).setTitle("Exception !");

        AlertDialog dialog = builder.create();
        dialog.show();

        // Applied after show(), which still takes effect: a touch outside will not close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the window decor and
        // inflated views pick up the theme. Unknown names keep the theme declared for the
        // activity.
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            setTheme(R.style.ThemeApp_BlueGray);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            setTheme(R.style.ThemeApp_Purple);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            setTheme(R.style.ThemeApp_Green);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            setTheme(R.style.ThemeApp_Indigo);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            setTheme(R.style.AppTheme);
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            setTheme(R.style.ThemeApp_Red);
        }
        super.onCreate(savedInstanceState);
        // Every subclass starts with activity_base as its content and replaces it if it calls
        // setContentView itself.
        setContentView(R.layout.activity_base);

        // The screen stays on for as long as any activity based on this class is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs after the content is set. The return skips only the rest of this method; a
        // subclass's own onCreate continues after its super call unless it checks isFinishing().
        if (isDeviceCompromised()) {
            startActivity(createHomeIntent());
            finish();
            return;
        }
        // The alert is shown over this activity, but the activity keeps running.
        if (AppUtils.isDontKeepActivitiesEnabled(this)) {
            showDontKeepActivitiesAlert();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so a paused activity stops receiving sync
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncExceptionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a change to the preference applies the next time any screen
        // resumes. The default false allows screenshots.
        if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("restrictScreenshotCapture",false)) {
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Action strings must match what the senders broadcast exactly; the intent filter's match
        // is case-sensitive.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("in.dorsanex.effortplus.ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncStartReceiver, syncFilter);

        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("SyncExceptionAction");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncExceptionReceiver, errorFilter);
        // The prompt appears only when AppUtils asks for it and its condition is not yet met, and
        // it is checked again on every resume.
        if (AppUtils.shouldPromptOnResume(getApplicationContext())) {
            if (!AppUtils.isResumePromptSatisfied(this)) {
                AppUtils.showResumePrompt(this);
            }
        }
        // Runs on every resume, after the receivers are registered and any prompt has been shown.
        AppUtils.onActivityResumed(this);
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Same mapping as applyThemeBackground, except "Default" here uses dorsanex_primary_color.
     * Unknown theme names leave the background untouched.
     */
    public void setCustomTheme(View base) {
        if (base == null)
            return;
        if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
            // The drawable background is cleared before the solid color is set, as in the other
            // background helpers.
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_purple));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_green));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Default")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color));
        } else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
            base.setBackgroundResource(0);
            base.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_red));
        }
    }
}
