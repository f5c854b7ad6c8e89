/*
 * Runs on JobIntentService's background worker. onHandleWork builds the fetch URL from the server
 * base URL, the employee id and the remote customer id. It runs the request synchronously through
 * the app's HTTP client and hands the body to SearchResponseParser, whose first customer id
 * becomes the answer. The finally block fills in localCustomerId from the customer table by remote
 * id when it is still missing, then broadcasts the result locally.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one customer in full from the server (extra "remoteCustomerId"), for a customer the app
 * only holds in part, and stores it. Ends with the local broadcast
 * in.dorsanex.effortplus.FETCH_CUSTOMER_DONE carrying "localCustomerId" (and "error" when the
 * fetch failed).
 */
public class FetchCustomerService extends JobIntentService {

    public static final String FETCH_CUSTOMER_DONE = "in.dorsanex.effortplus.FETCH_CUSTOMER_DONE";
    /**
     * The job id ties this service's work to one queue; it must differ from the ids of other
     * JobIntentServices in the app.
     */
    private static final int JOB_ID = 1107;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FetchCustomerService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // This is 0 when the extra is missing, and the request is still sent with 0.
        long remoteCustomerId = intent.getLongExtra("remoteCustomerId", 0L);
        Intent done = new Intent(FETCH_CUSTOMER_DONE);
        try {
            PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());
            // appendEncodedPath inserts the employee id and customer id as they are, without
            // encoding them.
            Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon()
                    .appendEncodedPath("service/customer/fetch/" + prefs.getString("employeeId") + "/" + remoteCustomerId);
            AppUtils.appendCommonParameters(getApplicationContext(), builder, true);
            Request request = new Request.Builder().url(builder.build().toString()).build();
            String body;
            // try-with-resources closes the response once string() has read the whole body into
            // memory.
            try (Response response = AppUtils.getHttpClient(getApplicationContext()).newCall(request).execute()) {
                body = response.body().string();
            }
            SearchResponseParser parser = new SearchResponseParser(getApplicationContext());
            // A failed parse and a parse with no customer ids both end as the unexpected-response
            // error. Only the first id is used.
            List<Long> ids = parser.parse(body) ? parser.getCustomerIds() : null;
            if (ids == null || ids.isEmpty()) {
                done.putExtra("error", "Received unexpected response from the cloud.");
            } else {
                done.putExtra("localCustomerId", ids.get(0).longValue());
            }
        } catch (IOException e) {
            done.putExtra("error", "Network fetch failed.");
        } finally {
            // This falls back to a copy held locally, so a failed fetch can still give the
            // listener a local id alongside the error. On success this step is skipped.
            if (!done.hasExtra("localCustomerId")) {
                Long localId = CustomerRepository.getInstance(getApplicationContext())
                        .getLocalIdByRemoteId(remoteCustomerId);
                if (localId != null) {
                    done.putExtra("localCustomerId", localId.longValue());
                }
            }
            // Only failures are logged, and only through logToDbIfEnabled.
            if (!TextUtils.isEmpty(done.getStringExtra("error"))) {
                EffortApplication.logToDbIfEnabled("FetchCustomerService", done.getStringExtra("error"));
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
        }
    }
}
