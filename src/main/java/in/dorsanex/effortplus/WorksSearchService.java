/*
 * Runs a work search against the server in a background wakeful service and reports completion
 * through a local broadcast. The service reads the form spec id, type and query from the intent,
 * builds and signs a search URL, and fetches the result with OkHttp. It stores the URL and raw
 * reply in preferences, then saves the returned forms, customers, territories, events, works and
 * work statuses through the repositories.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import in.dorsanex.effortplus.y3.CustomerTagStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EventRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.Work;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WorksSearchService extends WakefulIntentService {

    /**
     * Action of the local broadcast sent when a search ends; the intent carries an "error" extra
     * only when something failed.
     */
    public static final String WORK_SEARCH_DONE = "in.dorsanex.effortplus.WORK_SEARCH_DONE";
    /**
     * Only the value matching QUERY, compared ignoring case, makes the service send a request.
     */
    public static final String EXTRA_TYPE = "type";
    /**
     * Read with a default of 0, so an intent without it searches under form spec 0.
     */
    public static final String EXTRA_FORM_SPEC_ID = "formSpecId";


    private static final String TAG = "WorksSearchService";


    /**
     * Set at the start of doWakefulWork; buildSearchUrl reads the employee id from it, so it must
     * run after that assignment.
     */
    private PreferenceStore userSession;

    private CustomerRepository customerStore;
    private EventRepository eventRepository;
    private TerritoryRepository territoryRepository;

    private CustomerTagStore customerTagStore;

    /**
     * Serves as the type value, the intent extra key and the URL query parameter name.
     */
    public static final String QUERY = "query";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private WorkRepository workRepository;
    private WorkStatusRepository workStatusRepository;

    public WorksSearchService() {
        super("WorksSearchService");
    }

    /**
     * Builds base + "service/work/search/" + employeeId + "/" + formSpecId + "?query=...", e.g.
     * employee 12 and form spec 5 with "pump" gives ".../service/work/search/12/5?query=pump" plus
     * the common parameters.
     */
    private String buildSearchUrl(String searchString, Long formSpecId) {
        String baseUrl = AppUtils.getServerBaseUrl(getApplicationContext());

        Uri baseUri = Uri.parse(baseUrl);
        Uri.Builder uriBuilder = baseUri.buildUpon();

        final String methodName = "service/work/search/";
        // The path is appended already encoded, so the employee id goes in as stored; only the
        // query value below is escaped by the builder.
        uriBuilder.appendEncodedPath(methodName + userSession.getString("employeeId") + "/" + formSpecId);
        uriBuilder.appendQueryParameter(QUERY, searchString);

        AppUtils.appendCommonParameters(getApplicationContext(), uriBuilder, true);

        Uri workSearchUri = uriBuilder.build();

        return workSearchUri.toString();
    }

    @Override
    protected void doWakefulWork(Intent workIntent) {
        // The repositories are fetched on every call, before any early return, so the fields are
        // never stale between intents.
        userSession = PreferenceStore.getInstance(getApplicationContext());
        customerStore = CustomerRepository.getInstance(getApplicationContext());
        customerTagStore = CustomerTagStore.getInstance(getApplicationContext());
        workRepository = WorkRepository.getInstance(getApplicationContext());
        workStatusRepository = WorkStatusRepository.getInstance(getApplicationContext());
        territoryRepository = TerritoryRepository.getInstance(getApplicationContext());
        eventRepository = EventRepository.getInstance(getApplicationContext());

        String jsonResponse;
        List<Work> searchedWorksList = new ArrayList<>();

        if (workIntent == null) {
            Intent errorModalIntent = new Intent(WORK_SEARCH_DONE);
            String error = null;
            if (!TextUtils.isEmpty(error)) {
                errorModalIntent.putExtra("error", error);
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(errorModalIntent);
            return;
        }

        String error = null;
        try {
            long formSpecId = workIntent.getLongExtra(EXTRA_FORM_SPEC_ID, 0L);
            String type = workIntent.getStringExtra(EXTRA_TYPE);
            String searchString = "";
            // A query search with a null or empty string returns at once; the finally block still
            // broadcasts, without an error.
            if (QUERY.equalsIgnoreCase(type)) {
                searchString = workIntent.getStringExtra(QUERY);
                if (TextUtils.isEmpty(searchString)) {
                    return;
                }
            }

            String searchUrl = buildSearchUrl(searchString, formSpecId);

            PreferenceStore prefs = PreferenceStore.getInstance(getApplicationContext());

            // The last search URL is kept in preferences, and the reply is stored the same way
            // below.
            prefs.putString("work_search_url", searchUrl);

            OkHttpClient okHttpCall = AppUtils.getHttpClient(getApplicationContext());

            Response okHttpResponse = null;

            if (QUERY.equalsIgnoreCase(type)) {
                // The signed form of the URL is what is actually requested.
                String queryObject = AppUtils.signUrl(searchUrl, "");

                Request.Builder okHttpRequestBuilder = new Request.Builder();
                okHttpRequestBuilder.url(queryObject);

                okHttpRequestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                Call okHttpCallClient = okHttpCall.newCall(okHttpRequestBuilder.build());
                okHttpResponse = okHttpCallClient.execute();

            }

            // The whole body is read into memory as one string before parsing.
            jsonResponse = okHttpResponse.body().string();

            Log.w(TAG, "response " + jsonResponse);
            prefs.putString("fetch_searched_works_response_json", jsonResponse);

            Object json;
            JSONTokener jsonTokener = new JSONTokener(jsonResponse);
            // A reply that is not a JSON object (an array or a bare value) is skipped without
            // saving anything, yet still ends in a broadcast with no error.
            json = jsonTokener.nextValue();
            if (json instanceof JSONObject) {
                JSONObject data = (JSONObject) json;

                FormJsonParser parser = new FormJsonParser(getApplicationContext());
                // Forms are parsed from the full reply string, and only when "forms" holds an
                // object.
                if (data.opt("forms") instanceof JSONObject) {
                    parser.parse(jsonResponse, true);
                }

                AppUtils.syncCustomers(AppUtils.getJsonArray(data, "customers"), customerStore, getApplicationContext(), false, false, customerTagStore, false, null, eventRepository);

                AppUtils.syncTerritories(AppUtils.getJsonArray(data, "territories"), getApplicationContext(), territoryRepository);

                AppUtils.syncEvents(AppUtils.getJsonArray(data, "anniversaryEvents"), getApplicationContext(), eventRepository);

                AppUtils.parseWorks(AppUtils.getJsonArray(data, "works"), searchedWorksList, getApplicationContext());

                // Returned works that carry no synced-on value are flagged as synced before each
                // one is saved.
                for (Work work : searchedWorksList) {
                    if (work.getSyncedOn() == null) {
                        work.setSynced(true);
                    }
                    workRepository.saveWork(work, null, false);
                }

                // Statuses are saved after the works they may refer to.
                AppUtils.saveWorkStatuses(AppUtils.getJsonArray(data, "workStatus"), getApplicationContext(), workStatusRepository, null);

            }
        } catch(MalformedURLException exception){
            // MalformedURLException is an IOException, so this catch must come before the
            // IOException one, or the compiler rejects it as unreachable.
            error = "Bad URL";
        }catch (
        IOException exception)

        {
            error = "Network fetch failed.";
        }catch (
        Throwable throwable)

        {
            // Any other failure is written both to the app's database log, when that is enabled,
            // and to logcat with its stack trace.
            EffortApplication.logToDbIfEnabled(TAG, "Caught throwable: " + throwable.toString());
            Log.e(TAG, "Caught throwable: " + throwable.toString(),
                    throwable);
            error = "Search failed.";
        }finally

        {
            // Listeners are always told that the search has finished, with the error if there was one.
            Intent errorModalIntent = new Intent(WORK_SEARCH_DONE);
            if (!TextUtils.isEmpty(error)) {
                errorModalIntent.putExtra("error", error);
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(errorModalIntent);
        }


    }
}
