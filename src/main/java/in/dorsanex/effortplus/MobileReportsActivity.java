/*
 * Opens one server page in a web view and then leaves navigation to the view itself. onCreate
 * picks the URL from the intent's action: it builds the timesheet address from the extras, or
 * takes the quick-link URL as given. When no URL results, the screen finishes at once. A spinner
 * shows from the first load until the web view's client reports the page finished, and the back
 * key walks the web view's history before leaving the screen.
 */
package in.dorsanex.effortplus;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

/**
 * Reports the company server renders, shown in a web view: a customer's quick link (action
 * action_quick_link, extras quickLinkUrl and itemTitle, the URL as CustomerActivity built it) or
 * the monthly timesheet of a work's employee (action action_monthly_time_sheet, extras
 * assignedEmpid, startTime, EndTime: service/report/timesheet/&lt;employee&gt;).
 */
public class MobileReportsActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_reports);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.mobileReportsProgress);
        webView = findViewById(R.id.mobileReportsWebView);
        // JavaScript is on unless AppUtils reports it blocked, and that flag is read only once,
        // when the screen is created.
        webView.getSettings().setJavaScriptEnabled(!AppUtils.isJavaScriptBlocked());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is made visible only before the first load, so pages opened later
                // from links finish with it already hidden.
                progressBar.setVisibility(View.GONE);
            }
        });

        String url;
        // Every other action, including a null one, is treated as a quick link.
        if ("action_monthly_time_sheet".equals(getIntent().getAction())) {
            getSupportActionBar().setTitle(R.string.mobile_reports_timesheet);
            url = buildTimesheetUrl();
        } else {
            String title = getIntent().getStringExtra("itemTitle");
            getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getString(R.string.mobile_reports_title) : title);
            url = getIntent().getStringExtra("quickLinkUrl");
        }
        // The timesheet branch always returns a built URL, so this only ends a quick link that
        // came without quickLinkUrl.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // No network does not stop the load: the message is shown and the web view still tries the
        // URL.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkMessage(this);
        }
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private String buildTimesheetUrl() {
        // A missing assignedEmpid falls back to 0, which gives the path
        // service/report/timesheet/0.
        long employeeId = getIntent().getLongExtra("assignedEmpid", 0L);
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon()
                .appendEncodedPath("service/report/timesheet/" + employeeId);
        AppUtils.appendCommonParameters(getApplicationContext(), builder, true);
        String startTime = getIntent().getStringExtra("startTime");
        // The extra key is EndTime with a capital E, while the query parameter sent is endTime.
        String endTime = getIntent().getStringExtra("EndTime");
        // Each bound is optional, and an absent extra leaves its parameter out. Both follow the
        // common parameters appended above.
        if (startTime != null) {
            builder.appendQueryParameter("startTime", startTime);
        }
        if (endTime != null) {
            builder.appendQueryParameter("endTime", endTime);
        }
        return builder.build().toString();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened inside the report, and only with no history left
        // does it close the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen directly, without stepping back through the web view's history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
