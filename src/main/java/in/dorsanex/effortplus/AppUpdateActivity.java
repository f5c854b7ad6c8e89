/*
 * Shows download progress for an app update and then installs it. onCreate first compares the
 * installed version code with the one kept in the preference store, and it closes at once when
 * nothing newer is stored. If a file matching the stored checksum is already downloaded, the bar
 * jumps to 100 and installation starts after a delay; otherwise DownloadLatestAPKService is given
 * the work. Progress arrives as local broadcasts carrying a percentage, and they are handled only
 * while the activity is started.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;

public class AppUpdateActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView numberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        progressBar = findViewById(R.id.apk_download_progress);
        percentText = findViewById(R.id.progress_percent);
        numberText = findViewById(R.id.progress_number);

        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());

        int versionCode = AppUtils.getVersionCode(getApplicationContext());

        // An empty stored versionCode, or one no higher than the installed code, ends the screen.
        // For example, installed 40 with stored 42 goes ahead, while 42 with 42 finishes. A stored
        // value that is not an integer makes parseInt throw.
        if(TextUtils.isEmpty(preferenceStore.getString("versionCode")) || versionCode >= Integer.parseInt(preferenceStore.getString("versionCode"))) {
            Toast.makeText(AppUpdateActivity.this,"Your app is upto date",Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final File localFile = new File(AppUtils.getApkFilePath(getApplicationContext()));

        // When no checksum is stored, the fixed default string is passed to the download check
        // instead.
        String apkChecksum = PreferenceStore.getInstance(getApplicationContext()).getString("latestAPKChecksum", "a7f9b3b78f4fc7b4d0ea95710f0a43e3");
        boolean fileExists = DownloadLatestAPKService.isApkDownloaded(getApplicationContext(), apkChecksum);

        if (fileExists) {
            updateProgress(100);
            Handler handler = new Handler();
            // Installation waits 3500 ms after the bar shows 100%.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DownloadLatestAPKService.installApk(getApplicationContext());
                }
            }, 3500);
        } else {
            Intent intent = new Intent(AppUpdateActivity.this, DownloadLatestAPKService.class);
            DownloadLatestAPKService.enqueueWork(AppUpdateActivity.this, intent);
        }
    }

    /**
     * With percent 45, the bar is set to 45 and the labels read 45/100 and 45%.
     */
    public void updateProgress(int percent) {
        progressBar.setProgress(percent);
        numberText.setText(percent + "/100");
        percentText.setText(percent + "%");
    }

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as 0.
            int percent = intent.getIntExtra("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA",0);
            updateProgress(percent);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Progress broadcasts update the bar only while registered, from onStart until onStop.
        IntentFilter intentFilter = new IntentFilter("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);
	}

    @Override
    protected void onStop() {
        super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back cannot leave this screen while it is shown.
        Toast.makeText(AppUpdateActivity.this, "App updating please wait...", Toast.LENGTH_LONG).show();
    }
}
