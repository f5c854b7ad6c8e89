package in.dorsanex.effortplus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * Shown when the server doesn't know this device and the company registers devices by SMS
 * (provisioning codes 4018 and 4090): the user sends the device's ID (setting code) by SMS to the
 * company's number (extra smsc) with the phone's SMS app, then retries the provisioning.
 */
public class EmployeeProvisionActivity extends BaseActivity {

    private String smsc;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_provision);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.employee_provision_title);

        PreferenceStore preferences = PreferenceStore.getInstance(getApplicationContext());
        smsc = getIntent().getStringExtra("smsc");
        if (TextUtils.isEmpty(smsc)) {
            smsc = preferences.getString("smsc");
        }
        deviceId = preferences.getString("code", "");

        TextView deviceIdView = findViewById(R.id.employeeProvisionDeviceId);
        deviceIdView.setText(getString(R.string.app_name) + "  ID : " + deviceId);
        TextView smscView = findViewById(R.id.employeeProvisionSmsc);
        Button sendButton = findViewById(R.id.employeeProvisionSendSms);
        if (TextUtils.isEmpty(smsc)) {
            smscView.setVisibility(View.GONE);
            sendButton.setEnabled(false);
        } else {
            smscView.setText(smsc);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRegistrationSms();
            }
        });
        Button retryButton = findViewById(R.id.employeeProvisionRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(EmployeeProvisionActivity.this, "in.dorsanex.effortplus.ProvisionActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /** Opens the SMS app with the company's number and the device ID filled in. */
    private void sendRegistrationSms() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsc));
        intent.putExtra("sms_body", deviceId);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.employee_provision_no_sms_app, Toast.LENGTH_LONG).show();
        }
    }
}
