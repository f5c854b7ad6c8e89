/*
 * Runs one customer search for each intent it receives. doWakefulWork builds the URL with
 * buildSearchUrl and sends a signed GET for type "query", or a signed JSON POST of a serialized
 * Customer for any other type. It keeps the URL, the request and the response in PreferenceStore
 * and parses the reply with SearchResponseParser. The result is reported through local SEARCH_DONE
 * broadcasts, which carry an "error" extra when a step fails. The session and context fields are
 * set at the start of doWakefulWork and must be in place before buildSearchUrl or addFieldsToJson
 * read them.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldValue2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomEntitySearchService extends WakefulIntentService {
    /**
     * Content type for the POST body built in doWakefulWork.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Assigned in doWakefulWork; buildSearchUrl reads employeeId from it, so it must not run
     * before that assignment.
     */
    private PreferenceStore session;
    /**
     * Set to this service in doWakefulWork and passed to addFieldsToJson when a field list is
     * sent.
     */
    Context context;

    public CustomEntitySearchService() {
        super("CustomEntitySearch");
    }

    /** Starts one search; the intent carries the extras doWakefulWork reads. */
    public static void enqueueWork(Context context, Intent work) {
        // setClass changes the caller's own intent object so that it targets this service.
        work.setClass(context, CustomEntitySearchService.class);
        context.startService(work);
    }

    /**
     * Any type other than "query", null included, takes the area/location path; equalsIgnoreCase
     * on the literal handles a null type. Example: type "query", text "abc", employee E and form
     * 12 give base/service/customer/search/E?query=abc, then the common parameters, then
     * &isTagAware=true&formSpecId=12.
     */
    private String buildSearchUrl(String searchQuery, String filterType, long formId) {
        String serverBaseUrl = AppUtils.getServerBaseUrl(getApplicationContext());

        Uri.Builder urlBuilder;
        if ("query".equalsIgnoreCase(filterType)) {
            urlBuilder = Uri.parse(serverBaseUrl).buildUpon()
                    .appendEncodedPath("service/customer/search/" + session.getString("employeeId"));
            urlBuilder.appendQueryParameter("query", searchQuery);
        } else {
            urlBuilder = Uri.parse(serverBaseUrl).buildUpon()
                    .appendEncodedPath("service/customer/search/area/location/" + session.getString("employeeId"));
        }

        String formSpecId = String.valueOf(formId);
        // The common parameters come after the query parameter and before isTagAware and
        // formSpecId.
        AppUtils.appendCommonParameters(getApplicationContext(), urlBuilder, true);
        urlBuilder.appendQueryParameter("isTagAware", "true");
        urlBuilder.appendQueryParameter("formSpecId", formSpecId);
        return urlBuilder.build().toString();
    }

    /**
     * Sends a SEARCH_DONE broadcast with no extras; it is called only after the parser accepts the
     * response.
     */
    private void broadcastSearchDone(SearchResponseParser responseParser) {
        Intent intent = new Intent("in.dorsanex.effortplus.SEARCH_DONE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Puts a "fields" array into jsonObject in place, replacing any existing "fields" entry, and
     * returns the whole object as text. Each element is FieldValue2.toJson(context, true). A null
     * or empty list still writes an empty array, so callers may ignore the returned string and use
     * the changed object.
     */
    public static String addFieldsToJson(ArrayList<FieldValue2> fieldValue2s, Context context, JSONObject jsonObject) {
        JSONArray jsonArray = new JSONArray();
        if (fieldValue2s != null && fieldValue2s.size() > 0) {
            for (FieldValue2 fieldValue2 : fieldValue2s) {
                JSONObject jsonObj = fieldValue2.toJson(context, true);
                jsonArray.put(jsonObj);
            }
        }
        try {
            jsonObject.put("fields", jsonArray);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        context = this;
        session = PreferenceStore.getInstance(getApplicationContext());
        CustomerRepository.getInstance(getApplicationContext());
        String error = null;

        Intent searchDoneIntent;

        // With no intent, no request is made, but a SEARCH_DONE broadcast still reports that the
        // work has ended; error is still null here.
        if (intent == null) {
            searchDoneIntent = new Intent("in.dorsanex.effortplus.SEARCH_DONE");
            if (!TextUtils.isEmpty(error)) searchDoneIntent.putExtra("error", error);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(searchDoneIntent);
            return;
        }

        try {
            String json = "";
            // A missing formSpecId extra becomes 0 and is sent as formSpecId=0.
            long formId = intent.getLongExtra("formSpecId", 0l);
            String filterType = intent.getStringExtra("type");

            // For a text search, json holds the query text and buildSearchUrl adds it as the query
            // parameter. An empty or missing query returns early, and the finally block still
            // broadcasts SEARCH_DONE with no error.
            if ("query".equalsIgnoreCase(filterType)) {
                String query = intent.getStringExtra("query");
                if (TextUtils.isEmpty(query)) {
                    return;
                }
                json = query;
            }

            String url = buildSearchUrl(json, filterType, formId);
            PreferenceStore sharedPrefs = PreferenceStore.getInstance(getApplicationContext());
            // Stores the URL before it is signed.
            sharedPrefs.putString("customer_search_url", url);

            OkHttpClient call = AppUtils.getHttpClient(getApplicationContext());
            Response response;

            if ("query".equalsIgnoreCase(filterType)) {
                // The GET sends no body, so the URL is signed without a JSON payload.
                String encodedUrl = AppUtils.signUrl(url, "");
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(encodedUrl);
                requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                response = call.newCall(requestBuilder.build()).execute();
            } else {
                // For other types the "query" extra holds a serialized Customer rather than text.
                // When it is absent the method returns without a request, and the finally block
                // still broadcasts.
                Customer selectedCustomer = (Customer) intent.getSerializableExtra("query");
                if (selectedCustomer != null) {
                    JSONObject object = selectedCustomer.toJson(getApplicationContext());

                    ArrayList<FieldValue2> fields = (ArrayList<FieldValue2>) intent.getSerializableExtra("fields");
                    if (fields != null) {
                        addFieldsToJson(fields, context, object);
                    }
                    json = object.toString();
                    if (json != null) {
                        // The URL is re-signed over the exact JSON that is posted, so the body
                        // must not change after this line.
                        url = AppUtils.signUrl(url, json);
                        sharedPrefs.putString("customer_search_request_json", json);
                        RequestBody httpRequestBody = RequestBody.create(JSON_MEDIA_TYPE, json);
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.post(httpRequestBody);
                        requestBuilder.url(HttpUrl.parse(url));
                        // identity asks the server to send the reply uncompressed.
                        requestBuilder.header("Accept-Encoding", "identity");
                        requestBuilder.header("Content-Type", "application/json;charset=UTF-8");

                        response = call.newCall(requestBuilder.build()).execute();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }

            // The whole body is read into memory and saved before parsing, so it is kept even when
            // parsing fails.
            String response1 = response.body().string();
            sharedPrefs.putString("customer_search_response_json", response1);
            SearchResponseParser responseParser = new SearchResponseParser(getApplicationContext());
            boolean parsed = responseParser.parse(response1);
            if (parsed) {
                broadcastSearchDone(responseParser);
            } else {
                // A rejected response is reported only through the error extra of the broadcast in
                // finally.
                error = "Received unexpected response from the cloud.";
            }
        } catch (MalformedURLException e) {
            error = "Bad URL";
        } catch (IOException e) {
            error = "Network fetch failed.";
        } catch (final Throwable th) {
            EffortApplication.logToDbIfEnabled("CustomEntitySearch", "Caught throwable: " + th.toString());
            error = "Search failed.";
        } finally {
            // finally runs on every path through the try, early returns included, so this
            // broadcast is always sent. After a successful parse it follows the one from
            // broadcastSearchDone.
            searchDoneIntent = new Intent("in.dorsanex.effortplus.SEARCH_DONE");
            if (!TextUtils.isEmpty(error)) searchDoneIntent.putExtra("error", error);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(searchDoneIntent);
        }
    }
}
