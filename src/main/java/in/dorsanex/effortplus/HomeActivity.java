package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * Where ProvisionActivity hands over once the device is provisioned: opens the home screen the
 * company chose (extra navigationScreen = setting defaultAppScreen; the dashboard,
 * MyEffortActivity, unless it names another drawer screen), and the quick tour on top of it while
 * setting quick_tour_done is "false". It has no screen of its own.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String PACKAGE = "in.dorsanex.effortplus.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore preferences = PreferenceStore.getInstance(getApplicationContext());

        Intent home = new Intent();
        home.setClassName(this, PACKAGE + getScreenName(getIntent().getStringExtra("navigationScreen")));
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);

        if ("false".equals(preferences.getString("quick_tour_done"))) {
            Intent tour = new Intent();
            tour.setClassName(this, PACKAGE + "QuickTourActivity");
            startActivity(tour);
            preferences.putString("quick_tour_done", "true");
        }
        finish();
    }

    /**
     * The activity of a home screen name: the drawer's screens by their names, the dashboard for
     * "MyEffort", a blank or an unknown name.
     */
    private static String getScreenName(String navigationScreen) {
        if (TextUtils.isEmpty(navigationScreen)) {
            return "MyEffortActivity";
        }
        switch (navigationScreen.trim().toLowerCase()) {
            case "customers":
                return "CustomersActivity";
            case "forms":
                return "FormSpecsActivity";
            case "holidays":
                return "HolidaysActivity";
            default:
                return "MyEffortActivity";
        }
    }
}
