/*
 * Sign-up works in three steps. signUp checks the form on the main thread and starts a worker
 * thread. postSignUp builds and sends the request and turns every outcome into either null or a
 * message. onSignUpDone restores the form on the main thread and, on success, leaves through
 * onBackPressed. The button stays disabled from the start of a request until its outcome arrives,
 * so a second tap cannot send the same sign-up twice meanwhile.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up of a new company (LoginActivity's "create new company"): the company's and the
 * contact's details go to the server (POST service/company/signup); then the user is back on the
 * login screen, which LoginActivity left when it opened this one.
 */
public class SignUpActivity extends BaseActivity {

    /**
     * Media type of the request body; the charset tells the server how the JSON text is encoded.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private EditText companyNameInput;
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private Button signUpButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sign_up_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyNameInput = findViewById(R.id.signUpCompanyName);
        nameInput = findViewById(R.id.signUpName);
        emailInput = findViewById(R.id.signUpEmail);
        phoneInput = findViewById(R.id.signUpPhone);
        progressBar = findViewById(R.id.signUpProgress);
        signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    /**
     * The checks run in order, and the first one that fails shows its message and stops: all
     * fields present, e-mail format, phone format, then network. For example, an empty phone gives
     * the fill-all message even when the e-mail is malformed too.
     */
    private void signUp() {
        final String companyName = AppUtils.getText(companyNameInput);
        final String name = AppUtils.getText(nameInput);
        final String email = AppUtils.getText(emailInput);
        final String phone = AppUtils.getText(phoneInput);
        if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(name) || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.sign_up_fill_all, Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppUtils.isValidEmail(email, true)) {
            Toast.makeText(this, R.string.sign_up_invalid_email, Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppUtils.isValidPhoneNumber(phone, true)) {
            Toast.makeText(this, R.string.sign_up_invalid_phone, Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkMessage(this);
            return;
        }
        // Disabled before the thread starts and enabled again only in onSignUpDone.
        signUpButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The application context, not the activity, goes to the worker thread, since the static
        // postSignUp needs only the server settings and the HTTP client.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String error = postSignUp(context, companyName, name, email, phone);
                // Views may be touched only on the main thread, so the outcome is posted back
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSignUpDone(error);
                    }
                });
            }
        }).start();
    }

    /** Sends the sign-up; null when the server took it, else the text to show. */
    private static String postSignUp(Context context, String companyName, String name, String email,
            String phone) {
        // appendEncodedPath adds the path as given, without escaping its slashes.
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(context)).buildUpon()
                .appendEncodedPath("service/company/signup");
        AppUtils.appendCommonParameters(context, builder, false);
        try {
            JSONObject body = new JSONObject();
            body.put("companyName", companyName);
            body.put("name", name);
            body.put("email", email);
            body.put("phone", phone);
            Request request = new Request.Builder().url(builder.build().toString())
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            // try-with-resources closes the response, and so releases the connection, on every
            // path out of the block.
            try (Response response = AppUtils.getHttpClient(context).newCall(request).execute()) {
                // A non-2xx status ends here with its code in the text; for example, a 500 reply
                // shows "Sign up failed (HTTP 500). Please try again later."
                if (!response.isSuccessful()) {
                    return "Sign up failed (HTTP " + response.code() + "). Please try again later.";
                }
                JSONObject answer = new JSONObject(response.body().string());
                // Only a response field equal to success, in any letter case, counts as accepted;
                // anything else shows the server's description, or the generic text when it sends
                // none.
                if ("success".equalsIgnoreCase(answer.optString("response"))) {
                    return null;
                }
                return answer.optString("description", "Sign up failed. Please try again later.");
            }
        } catch (IOException | JSONException e) {
            // A network error and a body that is not a JSON object both end here, so the user sees
            // the connection message in either case.
            return "Could not reach the server. Please check your internet connection.";
        }
    }

    private void onSignUpDone(String error) {
        // The worker may finish after the user has left the screen; then there is nothing left to
        // update.
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        signUpButton.setEnabled(true);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.sign_up_done, Toast.LENGTH_LONG).show();
        // Success reuses the Back path, so the user lands on the login screen and this screen
        // finishes.
        onBackPressed();
    }

    /** Back to the login screen, which finished when it opened this one. */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Started by class name, so this string must match the login activity's package and class
        // exactly.
        intent.setClassName(this, "in.dorsanex.effortplus.LoginActivity");
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
