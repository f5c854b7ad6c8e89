/*
 * Runs the first-launch provisioning screen: it makes sure a device ID is stored under the "code"
 * preference, shows it, and then either shows the launch choices at once or starts a sync and
 * waits for its result. The result comes back as a local broadcast to one receiver. The receiver
 * reads the "code" extra and either shows the launch choices, shows a message, asks whether to
 * take over from another device, or moves on to another activity. The loading flag and the
 * progress spinner are kept in step so the options menu can hide the refresh item while a sync is
 * running.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.UUID;

public class ProvisionActivity extends BaseActivity {

    private TextView idText;
    private TextView detailsText;
    private TextView msgSentText;
    private Button dontSendButton;
    private Button sendButton;
    private LinearLayout actionsLayout;
    /**
     * Shown in detailsText when the result code is "4019", together with the Yes/No buttons.
     */
    private String switchDeviceMessage;
    /**
     * Shown in detailsText when the result code is "4028"; the action buttons are hidden with it.
     */
    private String expiredMessage;
    /**
     * Points at this activity; it is used to start activities and sync calls, and by onDestroy to
     * unregister the receiver.
     */
    private Context context;
    private Toolbar toolbar;
    private PreferenceStore prefs;
    private ProgressBar progressBar;
    /**
     * Mirrors the spinner and is true while a sync result is awaited. onCreateOptionsMenu hides
     * the refresh item while it is true. The receiver clears it, as does onCreate when no sync is started.
     */
    private Boolean loading = false;

    /**
     * The spinner starts visible and loading starts true because most paths end in a sync whose
     * result arrives later through the receiver; only the isProvisionDone path clears both here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProvisionActivity", "In onCreate.");
        setContentView(R.layout.activity_provision);

        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.setBackgroundColor(getResources().getColor(R.color.logoColorBlue));
        LinearLayout logo = findViewById(R.id.logo);
        logo.setVisibility(View.VISIBLE);
        LinearLayout effort_logo = findViewById(R.id.effort_logo);
        effort_logo.setVisibility(View.VISIBLE);

        // The store is read and written from the button listeners and the receiver as well, so it
        // must be set before any of them can run.
        prefs = PreferenceStore.getInstance(this.getApplicationContext());
        context = this;
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Welcome to " + context.getResources().getString(R.string.app_name));

        /* Provisioning has finished */
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("initDone"));

        /* Synchronization has finished, possibly with an error code */
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));

        actionsLayout = findViewById(R.id.actionsLayout);
        idText = findViewById(R.id.idTextView);
        detailsText = findViewById(R.id.detailsTextView);
        msgSentText = findViewById(R.id.msgSentTextView);
        dontSendButton = findViewById(R.id.dontSendButton);
        sendButton = findViewById(R.id.SendButton);

        setButtonTextTheme(dontSendButton);
        setButtonTextTheme(sendButton);

        actionsLayout.setVisibility(View.GONE);
        msgSentText.setVisibility(View.GONE);
        idText.setVisibility(View.VISIBLE);

        String noSimMessage = "Hey there, looks like you don't have a SIM card to send SMS. If you have an account, you can map the " + context.getResources().getString(R.string.app_name)
                + " ID above with your employee record.If you don't have an account, you can sign up.";
        expiredMessage = "We're sorry, but it looks like your account has expired or has been suspended. Please contact our support team.";
        switchDeviceMessage = "It looks like you're switching your device from another one. Click Continue to use this device.";

        // The device ID is made only when no "code" is stored yet; once saved, every later launch
        // reuses it and skips the telephony lookup.
        String effortId = prefs.getString("code");
        String deviceImei = null;
        if(TextUtils.isEmpty(effortId)) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up, slot 0's IMEI is taken as is, with no validity check; any
                // exception, such as one raised when the phone permission is missing, falls back
                // to a random UUID. If there is no TelephonyManager, effortId keeps the value read
                // from preferences.
                try {
                    if (telephonyManager != null) {
                        deviceImei = telephonyManager.getImei(0);
                        effortId = deviceImei;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    effortId = UUID.randomUUID().toString();
                }
            } else {
                // Below API 23 the device ID is kept only if it is non-empty and passes
                // AppUtils.isValidImei; an empty or invalid value is replaced by a random
                // 36-character UUID string.
                deviceImei = telephonyManager.getDeviceId();
                if (TextUtils.isEmpty(deviceImei)) {
                    effortId = UUID.randomUUID().toString();
                } else if (AppUtils.isValidImei(deviceImei)) {
                    effortId = deviceImei;
                } else {
                    effortId = UUID.randomUUID().toString();
                }
            }

            // A null ID is never written, so the store keeps whatever it held before.
            if (effortId != null) {
                prefs.putString("code", effortId);
            }
        }
        // The ID is read back from the store, so the text shows what was actually persisted rather
        // than the local variable.
        effortId = prefs.getString("code");
        if(!TextUtils.isEmpty(effortId)) {
            idText.setText("Your " + context.getResources().getString(R.string.effort_id) + " : " + effortId);
        }
        if(AppUtils.isCustomBrand()) {
            idText.setTextColor(getResources().getColor(R.color.accent_indigo));
            detailsText.setTextColor(getResources().getColor(R.color.accent_indigo));
        }

        // An intent carrying isProvisionDone skips the sync and shows the launch buttons at once;
        // when mPinValidated is present as well, the application is also marked as network
        // restricted first.
        if(getIntent().hasExtra("isProvisionDone")) {
            if (getIntent().hasExtra("mPinValidated")) {
                EffortApplication.setNetworkRestricted(true);
            }
            progressBar.setVisibility(View.GONE);
            loading = false;
            showLaunchOptions();
        } else {
            // The auth sync runs only when fromAuthReq is present and true; a missing or false
            // value starts the normal sync. Either way the result comes back through the SYNC_DONE
            // broadcast.
            if (getIntent().hasExtra("fromAuthReq") && getIntent().getExtras().getBoolean("fromAuthReq", false)) {
                AppUtils.startAuthSync(context, true, "fromProvisionActAuthReq");
            } else {
                AppUtils.startSync(context, false, true, "fromProvisionAct");
            }
        }
    }

    /**
     * Called from onCreate, from the initDone broadcast and from a SYNC_DONE with no code. Each
     * call sets the button labels and replaces the click listeners, so it also overrides the
     * Yes/No wiring set up for code "4019".
     */
    private void showLaunchOptions() {
        // The employee lines are filled in only when a name is stored; otherwise detailsText keeps
        // its previous text but is still made visible.
        String employeeName = prefs.getString("employeeName", null);
        String employeeNum = prefs.getString("employeeNum", "");
        if(! TextUtils.isEmpty(employeeName)) {
            detailsText.setText("Employee Name: " + employeeName + "\nEmployee ID: " + employeeNum + "\n");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                detailsText.setTextIsSelectable(true);
            }
        }
        detailsText.setVisibility(View.VISIBLE);
        sendButton.setText("Launch Quick tour");
        sendButton.setEnabled(true);
        dontSendButton.setText("Launch app");
        msgSentText.setVisibility(View.GONE);
        actionsLayout.setVisibility(View.VISIBLE);
        // The flag is reset to "false" here and again on either button click.
        prefs.putString("initResponseScreenDone", "false");
        // "Launch Quick tour" stores quick_tour_done as "false". The other button stores it as
        // "true", and that is the only difference between the two listeners. Both open
        // HomeActivity on the stored defaultAppScreen and finish this activity.
        sendButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putString("quick_tour_done", "false");
                prefs.putString("initResponseScreenDone", "false");
                prefs.putString("helpFromSplash","true");
                String defaultAppScreen = prefs.getString("defaultAppScreen");
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("navigationScreen", defaultAppScreen);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                ProvisionActivity.this.finish();
            }
        });
        dontSendButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putString("quick_tour_done", "true");
                prefs.putString("initResponseScreenDone", "false");
                prefs.putString("helpFromSplash","true");
                String defaultAppScreen = prefs.getString("defaultAppScreen");
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("navigationScreen", defaultAppScreen);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                ProvisionActivity.this.finish();
            }
        });
    }

    /**
     * One receiver handles both registered actions. Every broadcast first hides the spinner and
     * clears loading, so the refresh item comes back whatever the outcome is.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        //Provisioning or synchronization has finished
        public void onReceive(final Context context, final Intent intent) {
            progressBar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
            loading = false;
            if ("initDone".equalsIgnoreCase(intent.getAction())) {
                showLaunchOptions();
                progressBar.setVisibility(View.GONE);
            } else if ("in.dorsanex.effortplus.SYNC_DONE".equalsIgnoreCase(intent.getAction())) {
                progressBar.setVisibility(View.GONE);
                String message = intent.getStringExtra("description");
                String smsc = intent.getStringExtra("smsc");
                String employeeId = prefs.getString("employeeId");
                // A missing code is handled by whether an employeeId is already stored: if one is,
                // the launch buttons are shown; if not, the description is shown as a toast and a
                // connection hint is shown. Any code not matched below only shows the "message"
                // extra as a toast.
                if (intent.getStringExtra("code") == null) {
                    if (!TextUtils.isEmpty(employeeId)) {
                        showLaunchOptions();
                    } else {
                        actionsLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        detailsText.setText("Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.");
                        detailsText.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                } else if ("1001".equals(intent.getStringExtra("code"))) {
                    detailsText.setText("certificate has been expired, please contact Acme support Team <" + "+15550100000" + ">.");
                    detailsText.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "certificate has been expired, please contact Acme support Team <" + "+15550100000" + ">.", Toast.LENGTH_LONG).show();
                } else if ("4018".equals(intent.getStringExtra("code"))) {
                    supportInvalidateOptionsMenu();
                    // For code "4018", the smsc value is passed on from the broadcast. For "4090"
                    // further down, it is read from preferences instead.
                    Intent intent1 = new Intent(ProvisionActivity.this, EmployeeProvisionActivity.class);
                    intent1.putExtra("smsc", intent.getStringExtra("smsc"));
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // finish() is called before startActivity here; the new activity still starts
                    // because the call is made on this activity while it is finishing.
                    ProvisionActivity.this.finish();
                    startActivity(intent1);
                } else if ("4037".equals(intent.getStringExtra("code"))) {
                    supportInvalidateOptionsMenu();
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(message);
                    detailsText.setVisibility(View.VISIBLE);
                } else if ("4019".equals(intent.getStringExtra("code"))) {
                    detailsText.setText(switchDeviceMessage);
                    sendButton.setEnabled(true);
                    sendButton.setText("Yes");
                    dontSendButton.setText("No");
                    actionsLayout.setVisibility(View.VISIBLE);
                    detailsText.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes does nothing but show a toast when there is no network.
                            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(), "Please connect to internet.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Constraints constraints = new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build();
                            // The override flag and the sync source are the only inputs passed to
                            // SyncService for this request.
                            Data data = new Data.Builder()
                                    .putBoolean("override", true)
                                    .putString("syncSource", "FromProvisionActSwitchDeviceOkClick")
                                    .build();
                            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncService.class)
                                    .setInputData(data)
                                    .build();
                            // REPLACE under SyncService.TAG cancels any pending or running sync
                            // with the same unique name, so only this override request is left.
                            WorkManager.getInstance().enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE, req);
                        }
                    });
                    // No only shows a toast; the prompt stays on screen and no state changes.
                    dontSendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, "Please use your other device for EFFORT.", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if ("4028".equals(intent.getStringExtra("code"))) {
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(expiredMessage);
                    detailsText.setVisibility(View.VISIBLE);
                } else if ("4020".equals(intent.getStringExtra("code"))) {
                    //employee auth failed
                    String errorText = intent.getStringExtra("description");
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(errorText);
                    detailsText.setVisibility(View.VISIBLE);
                } else if ("4090".equals(intent.getStringExtra("code"))) {
                    String errorText = intent.getStringExtra("description");
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(errorText);
                    detailsText.setVisibility(View.VISIBLE);
                    supportInvalidateOptionsMenu();
                    // For "4090", the description is shown before leaving, but this activity
                    // finishes at once and opens EmployeeProvisionActivity.
                    Intent intent1 = new Intent(ProvisionActivity.this, EmployeeProvisionActivity.class);
                    intent1.putExtra("smsc", prefs.getString("smsc"));
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ProvisionActivity.this.finish();
                    startActivity(intent1);
                } else if ("5020".equals(intent.getStringExtra("code"))) {
                    String errorText = intent.getStringExtra("description");
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(errorText);
                    detailsText.setVisibility(View.VISIBLE);
                    // For "5020" and for "4031" the flow goes to LoginActivity and this screen
                    // closes, so the description set just above shows only briefly.
                    Intent intent1 = new Intent(ProvisionActivity.this, LoginActivity.class);
                    startActivity(intent1);
                    ProvisionActivity.this.finish();
                } else if ("4031".equals(intent.getStringExtra("code"))) {
                    String errorText = intent.getStringExtra("description");
                    actionsLayout.setVisibility(View.GONE);
                    detailsText.setText(errorText);
                    detailsText.setVisibility(View.VISIBLE);
                    Intent intent1 = new Intent(ProvisionActivity.this, LoginActivity.class);
                    startActivity(intent1);
                    ProvisionActivity.this.finish();
                } else Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // Nothing is saved or restored here. After recreation onCreate runs again with the same
        // intent, so it starts another sync unless isProvisionDone is present.
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Setting up the options menu to be shown on the top.
     *
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item's visibility and the spinner are both set from loading. Calling
        // supportInvalidateOptionsMenu re-runs this method, and that call is how changes to
        // loading reach the menu.
        getMenuInflater().inflate(R.menu.provision_menu, menu);

        if(loading){
            menu.findItem(R.id.refresh).setVisible(false);
            progressBar.setVisibility(View.VISIBLE);
        }else{
            menu.findItem(R.id.refresh).setVisible(true);
            progressBar.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call removes the receiver from both of the filters it was registered with
        // in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After either case the item still goes to the superclass, and its return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("ProvisionActivity", "ActionBar's Up/home button clicked.");
                this.onBackPressed();
                break;
            case R.id.refresh:
                // A refresh with no network only shows a toast. Otherwise loading is set before
                // the menu is rebuilt, so the rebuild hides the refresh item and shows the spinner
                // until the receiver clears loading.
                if(AppUtils.isNetworkAvailable(getApplicationContext())) {
                    loading = true;
                    AppUtils.startSync(context, false, true, "provisionActRefreshIconClick");
                    supportInvalidateOptionsMenu();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Please connect to internet.", Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // onPause and onResume only call the superclass; the receiver stays registered from
        // onCreate until onDestroy.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
