package in.dorsanex.effortplus;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * The Online tab of the home screen: the employee's dashboard as the company server renders it,
 * GET {@code service/dashboard/<employeeId>} with the common parameters, shown in a web view.
 */
public class OnlineDashboardFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_dashboard, container, false);
        progressBar = view.findViewById(R.id.onlineDashboardProgressBar);
        webView = view.findViewById(R.id.onlineDashboardWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Loads the dashboard again from the server; the caller checks the network first.
     */
    public void loadDashboard() {
        if (webView == null || getContext() == null) {
            return;
        }
        String employeeId = PreferenceStore.getInstance(getContext().getApplicationContext())
                .getString("employeeId", "");
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(getContext())).buildUpon()
                .appendEncodedPath("service/dashboard/" + employeeId);
        AppUtils.appendCommonParameters(getContext().getApplicationContext(), builder, true);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(builder.build().toString());
    }
}
