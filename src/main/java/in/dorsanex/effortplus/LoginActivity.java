/*
 * Collects either an email and password or a phone number and activation code, checks them, and
 * hands the login to a background SyncService job queued through WorkManager under one unique
 * name. Results come back as the local broadcasts "loginInitSuccess" or "loginInitDone", which the
 * receiver turns into opening ProvisionActivity, an inline error, or a device-switch dialog. The
 * receiver is registered in onCreate and unregistered in onDestroy. The progress dialog shown
 * while waiting is shared state, dismissed both by the receiver and by the activation code task.
 * In phone mode, a resend link runs an AsyncTask that calls the server and then locks the link for
 * a 30 second countdown.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends BaseActivity {

  private EditText emailInput;
  private EditText passwordInput;
  private Button signInButton;
  private Button signUpButton;
  private Toolbar toolbar;
  private Context activityContext;
  private PreferenceStore appPreferences;
  private TextView errorTextView;
  private TextView idTextView;
  private LinearLayout emailLayout;
  private boolean awaitingLogin;
  private TextView resendOtpView;
  private RadioButton emailRadio;
  private RadioButton phoneRadio;
  private ImageView imageView;
  /**
   * At most one progress dialog is held at a time, because showProgress dismisses the previous one
   * before creating another. Null means none is showing.
   */
  private AlertDialog progressDialog;
  private Button switchAccount;
  /**
   * Holds the last values attemptLogin read from the two inputs. If getText returns null, the
   * previous value is kept.
   */
  private String loginName;
  private String loginSecret;
  /**
   * True only after attemptLogin has passed email validation. The receiver reads it to choose the
   * wording of the incorrect-credentials error.
   */
  private boolean isEmailMode;
  private TextView otpTimer;
  /**
   * Every broadcast first clears the waiting flag, the progress dialog and any old error, and only
   * then acts on the action name.
   */
  private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      supportInvalidateOptionsMenu();
      awaitingLogin = false;
      dismissProgressDialog();
      errorTextView.setVisibility(View.GONE);
      // Success finishes this screen before opening provisioning, which removes login from the
      // back stack.
      if ("loginInitSuccess".equalsIgnoreCase(intent.getAction())) {
        finish();
        Intent provisionIntent = new Intent(LoginActivity.this, ProvisionActivity.class);
        provisionIntent.putExtra("isProvisionDone", true);
        startActivity(provisionIntent);
      } else if ("loginInitDone".equalsIgnoreCase(intent.getAction())) {
        String description = intent.getStringExtra("description");
        String smsc = intent.getStringExtra("smsc");
        // With no error code, a stored employee id decides between opening provisioning and
        // showing the connectivity error. This screen is not finished here, unlike in the success
        // branch.
        String employeeId = appPreferences.getString("employeeId");
        if (intent.getStringExtra("code") == null) {
          if (!TextUtils.isEmpty(employeeId)) {
            Intent provisionIntent = new Intent(LoginActivity.this, ProvisionActivity.class);
            provisionIntent.putExtra("inisProvisionDone", true);
            startActivity(provisionIntent);
          } else {
            showError(
                "Provisioning check failed. Please ensure that you are connected to the Internet. Please turn on the mobile data.");
          }

        } else if ("4018".equals(intent.getStringExtra("code"))) {
          // The same code covers both login modes. isEmailMode from the last attemptLogin picks
          // which pair of fields the message names.
          String str="Incorrect Phone number or Activation code";
          if(isEmailMode)
          {
            str="Incorrect email ID or Password";
          }
          else
          {
            str="Incorrect Phone number or Activation code";
          }
          supportInvalidateOptionsMenu();
          showError(str);
        } else if ("4037".equals(intent.getStringExtra("code"))) {
          supportInvalidateOptionsMenu();
          // Concatenating an empty string turns a missing description into the text "null" rather
          // than passing null to setText.
          showError(description+"");
        } else if ("4019".equals(intent.getStringExtra("code"))) {
          // This code asks the user to confirm moving to this device. Yes re-queues the sync job,
          // while No only shows a toast. The progress dialog is already gone at this point, so the
          // dialog is the only feedback.
          AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
          builder.setTitle("Login Failed!");
          builder.setMessage("It looks like you're switching your device from another one. Click Continue to use this device.");
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Connectivity is checked again when the button is clicked, since it may differ from
              // when the login was attempted.
              if (!AppUtils.isNetworkAvailable(activityContext)) {
                Toast.makeText(activityContext,"Please check your internet connection.", Toast.LENGTH_LONG).show();
                return;
              }
              Constraints.Builder builder = new Constraints.Builder();
              builder.setRequiredNetworkType(NetworkType.CONNECTED);
              Constraints constraint = builder.build();
              Data.Builder dataBuilder = new Data.Builder();
              // Unlike attemptLogin, this request sets override to true and carries neither the
              // login flag nor any credentials.
              dataBuilder.putBoolean("override",true);
              dataBuilder.putString("syncSource","FromLoginActSwitchDeviceOkClick");
              Data inputData = dataBuilder.build();
              WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder =
                  new OneTimeWorkRequest.Builder(SyncService.class);
              requestBuilder.setInputData(inputData);
              OneTimeWorkRequest workRequest = requestBuilder.build();
              WorkManager workManager = WorkManager.getInstance();
              // With REPLACE under SyncService.TAG, any pending or running job of that name is
              // cancelled, so only the newest request runs.
              workManager.enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE,workRequest);
            }
          });
          builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Toast.makeText(context,"Please use your other device for EFFORT.",Toast.LENGTH_LONG).show();
            }
          });
          builder.show();
          
        } else if ("4028".equals(intent.getStringExtra("code"))) {
          showError("We're sorry, but it looks like your account has expired or has been suspended. Please contact our support team.");
        } else if ("4020".equals(intent.getStringExtra("code"))) {
          String exceptionmessage1 = intent.getStringExtra("description");
          showError(exceptionmessage1);

        } else {


          // Any other code falls back to the broadcast's message extra. A null message leaves the
          // error view visible with empty text.
          showError(intent.getStringExtra("message"));

        }
      }
    }
  };

  /**
   * Exceptions from dismiss are swallowed. If dismiss throws, the field keeps its reference
   * because the null assignment is skipped.
   */
  private void dismissProgressDialog() {
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (Exception ex) {

    }
  }

  /**
   * Builds the URL from the configured server base, the typed phone number as empPhone, and the
   * common parameters AppUtils appends. appendEncodedPath adds the path as written, while
   * Uri.Builder encodes the query value.
   */
  private String buildResendOtpUrl() {
    Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon();
    builder.appendEncodedPath("service/resend/activition/code");
    builder.appendQueryParameter("empPhone", emailInput.getText().toString());
    AppUtils.appendCommonParameters(getApplicationContext(), builder, false);

    String url = builder.build().toString();
    return url;
  }

  /**
   * An error stays visible until the next broadcast hides it. attemptLogin does not clear it even
   * when validation passes.
   */
  private void showError(String error) {
    errorTextView.setText(error);
    errorTextView.setVisibility(View.VISIBLE);
  }

  /**
   * The dialog cannot be cancelled by back or by an outside touch. It stays until
   * dismissProgressDialog runs from the receiver or from the resend task.
   */
  private void showProgress(String message) {
    try {
      dismissProgressDialog();
      AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
      progressDialog = builder.create();
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setMessage(message);
      progressDialog.show();
    } catch (Exception e) {

    }
  }

  /**
   * Checks in a fixed order and stops at the first failure: identifier present, identifier format
   * for the selected mode, secret present, then network. It returns true only when a sync job was
   * queued. For example, a valid phone number with an empty code leaves isEmailMode false and
   * shows "Please enter activation code".
   */
  private boolean attemptLogin() {
    isEmailMode = false;
    if (emailInput.getText() != null) {
      loginName = emailInput.getText().toString();
    }
    if (passwordInput.getText() != null) {
      loginSecret = passwordInput.getText().toString();
    }
    if (TextUtils.isEmpty(loginName)) {
      // The empty-field message follows the email radio, but validation below follows the phone
      // radio. So with neither checked, the email path is taken.
      showError(emailRadio.isChecked() ? "Please enter email" : "Please enter phone number");
      return false;
    }
    if (phoneRadio.isChecked()) {
      isEmailMode = false;
      if (!AppUtils.isValidPhoneNumber(loginName, true)) {
        showError("Please enter valid phone number");
        return false;
      }
    } else {
      if (!AppUtils.isValidEmail(loginName, true)) {
        isEmailMode = false;
        showError("Please enter valid email id");
        return false;
      }
      isEmailMode = true;
    }
    if (TextUtils.isEmpty(loginSecret)) {
      showError(isEmailMode ? "Please enter password" : "Please enter activation code");
      return false;
    }
    boolean connectionStatus=AppUtils.isNetworkAvailable(activityContext);
    if (!connectionStatus) {
      Toast.makeText(activityContext,"Please check your internet connection.", Toast.LENGTH_LONG).show();
      return false;
    }
    // The shared static flag is set before either job is queued.
    SyncService.syncEnabled=true;
    if (isEmailMode) {
      Constraints.Builder builder = new Constraints.Builder();
      builder.setRequiredNetworkType(NetworkType.CONNECTED);
      Constraints constraint = builder.build();
      Data.Builder dataBuilder = new Data.Builder();
      dataBuilder.putBoolean("override",false);
      dataBuilder.putBoolean("login",true);
      // Email mode sends username and password. Phone mode below sends empPhone and activationcode
      // instead, under a different syncSource tag, to the same unique job name.
      dataBuilder.putString("username",loginName);
      dataBuilder.putString("password", loginSecret);
      dataBuilder.putString("syncSource","FromEmailProvisioning");
      Data inputData = dataBuilder.build();
      WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder =
          new OneTimeWorkRequest.Builder(SyncService.class);
      requestBuilder.setInputData(inputData);
      OneTimeWorkRequest workRequest = requestBuilder.build();
      WorkManager workManager = WorkManager.getInstance();
      workManager.enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE,workRequest);
      // Progress appears after the job is enqueued and is dismissed only when a login broadcast
      // arrives.
      showProgress("Processing...");

    } else {
      Constraints.Builder builder = new Constraints.Builder();
      builder.setRequiredNetworkType(NetworkType.CONNECTED);
      Constraints constraint = builder.build();
      Data.Builder dataBuilder = new Data.Builder();
      dataBuilder.putBoolean("override",false);
      dataBuilder.putBoolean("login",true);
      dataBuilder.putString("empPhone", loginName);
      dataBuilder.putString("activationcode", loginSecret);
      dataBuilder.putString("syncSource","FromPhoneNoProvisioning");
      Data inputData = dataBuilder.build();
      OneTimeWorkRequest.Builder requestBuilder =
          new OneTimeWorkRequest.Builder(SyncService.class);
      requestBuilder.setInputData(inputData);
      OneTimeWorkRequest workRequest = requestBuilder.build();
      WorkManager workManager = WorkManager.getInstance();
      workManager.enqueueUniqueWork(SyncService.TAG, ExistingWorkPolicy.REPLACE,workRequest);

      showProgress("Processing...");
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    appPreferences = PreferenceStore.getInstance(getApplicationContext());
    EmployeeRepository.getInstance(getApplicationContext());

    toolbar = findViewById(R.id.toolbar);
    ProgressBar progressBar = findViewById(R.id.progress_spinner);
    progressBar.setVisibility(View.GONE);
    activityContext = this;
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    // The action bar is configured and then hidden, so its title and up arrow only matter if it is
    // shown again.
    getSupportActionBar().setTitle("Log in");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().hide();

    // Both actions go to the same receiver, which tells them apart by the intent action. It is
    // registered before the sign-in button below can start a job.
    LocalBroadcastManager.getInstance(activityContext).registerReceiver(loginReceiver,
        new IntentFilter("loginInitSuccess"));
    LocalBroadcastManager.getInstance(activityContext)
        .registerReceiver(loginReceiver, new IntentFilter("loginInitDone"));

    emailInput = findViewById(R.id.emailEditText);
    passwordInput = findViewById(R.id.passwordEditText);
    emailInput.getBackground()
        .setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
    passwordInput.getBackground()
        .setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);

    signInButton = findViewById(R.id.signInButton);
    signUpButton = findViewById(R.id.signUpButton);
    switchAccount = findViewById(R.id.switchAccount);
    // Opens each .sqlite file in the app's databases directory and reads employeeId from it. The
    // first file with a non-null, non-zero id stops the scan and reveals the switch-account
    // button.
    String databaseDir = activityContext.getApplicationInfo().dataDir + "/databases/";
    File f = new File(databaseDir);
    boolean employeeExists = false;
    File[] databases = f.listFiles();
    if (databases != null) {
      for (File database : databases) {
        if (database.isDirectory()) {
          continue;
        }
        if (database.getName().endsWith(".sqlite")) {
          DbSession dbSession = DatabaseOpener.open(activityContext, database.getPath());
          Long employeeId = appPreferences.getLong(dbSession, "employeeId");
          if (employeeId != null && employeeId != 0) {
            employeeExists = true;
            // Each opened session is closed on both the match and the no-match path.
            if (dbSession != null) {
              dbSession.close();
            }
            break;
          }
          if (dbSession != null) {
            dbSession.close();
          }
        }
      }
    }
    if (employeeExists) {
      switchAccount.setVisibility(View.VISIBLE);
    }
    signUpButton.setVisibility(View.GONE);

    errorTextView = findViewById(R.id.errorTextView);
    errorTextView.setVisibility(View.GONE);
    emailLayout = findViewById(R.id.emailLinearLayout);
    emailLayout.setVisibility(View.VISIBLE);
    idTextView = findViewById(R.id.idTextView);
    // A stored code is shown as the app name, then "  ID : ", then the code. For example, code ABC
    // gives "<app name>  ID : ABC".
    String code= appPreferences.getString("code");
    if(!TextUtils.isEmpty(code)){
      String message=activityContext.getResources().getString(R.string.app_name)+"  ID"+" : "+code;
      idTextView.setText(message);
    }
    resendOtpView = findViewById(R.id.resend_otp);
    otpTimer = findViewById(R.id.otpTimer);
    // Resend requires a non-empty, valid phone number. The link is disabled before the task
    // starts, so repeated taps cannot start a second request.
    resendOtpView.setOnClickListener (new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(emailInput.getText()!=null &&emailInput.getText().toString().isEmpty()){
          Toast.makeText(getApplicationContext(), "Please enter phone number to get activation code.", Toast.LENGTH_LONG).show();
          return;
        }
        boolean valid = AppUtils.isValidPhoneNumber(emailInput.getText().toString(), true);
        if(!valid){
          Toast.makeText(getApplicationContext(), "Please enter valid phone number.",
              Toast.LENGTH_LONG).show();
          return;
        }
        resendOtpView.setEnabled(false);
        new RequestActivationCodeTask().execute();
      }
    });
    switchAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the multi-user screen with action multiUser and keeps this screen on the back
        // stack.
        Intent loginIntent = new Intent(LoginActivity.this, MultiUserLoginActivity.class);
        loginIntent.setAction("multiUser");
        startActivity(loginIntent);
      }
    });
    emailRadio = findViewById(R.id.radio_email);
    phoneRadio = findViewById(R.id.radio_phone);
    imageView = findViewById(R.id.launcherImage);
    boolean org_name = AppUtils.isCustomBrand();
    if (org_name) {
      imageView.setImageResource(R.drawable.kalpataru);
    }
    // The radio listeners only change hints, input types and the resend link's visibility.
    // attemptLogin reads the checked state itself when sign-in is pressed.
    emailRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resendOtpView.setVisibility(View.GONE);
        emailInput.setHint(R.string.login_email);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput.setHint(R.string.login_password);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
    });
    phoneRadio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resendOtpView.setVisibility(View.VISIBLE);
        emailInput.setHint(R.string.login_phone_number);
        emailInput.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordInput.setHint(R.string.activation_code);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
    });
    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptLogin();
      }
    });
  }

  public void onCreateNewComapanyButtonClick(View v) {
    Intent signupIntent = new Intent(this, SignUpActivity.class);
    // This screen is finished before sign-up starts, so sign-up replaces it on the back stack.
    finish();
    startActivity(signupIntent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters with activityContext, the same context used to register in onCreate.
    LocalBroadcastManager.getInstance(activityContext)
        .unregisterReceiver(loginReceiver);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The white background tint set in onCreate is removed while paused and applied again in
    // onResume.
    emailInput.getBackground().clearColorFilter();
    passwordInput.getBackground().clearColorFilter();
  }

  @Override
  protected void onResume() {
    super.onResume();
    emailInput.getBackground()
        .setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
    passwordInput.getBackground()
        .setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_IN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true without inflating anything gives an empty options menu. The
    // supportInvalidateOptionsMenu calls in the receiver rebuild this empty menu.
    return true;
  }

  /**
   * Requests a new activation code in three steps. onPreExecute shows the progress dialog,
   * doInBackground performs a blocking GET and returns the JSON "response" field, and
   * onPostExecute updates the link on the main thread.
   */
  private class RequestActivationCodeTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {

      String response = null;
      try {
        String url = buildResendOtpUrl();
        OkHttpClient server = AppUtils.getHttpClient(getBaseContext());
        // The URL is parsed and rebuilt by OkHttp before AppUtils signs it with an empty second
        // argument. If parsing returns null, the resulting exception is caught below and the
        // response stays null.
        url = AppUtils.signUrl(HttpUrl.parse(url).newBuilder().build().toString(), "");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder
            .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // execute blocks this background thread, and the whole body is read as one string.
        String responseString = server.newCall(requestBuilder.build()).execute().body().string();
        JSONTokener tokener = new JSONTokener(responseString);
        Object object = tokener.nextValue();
        // Only a top-level JSON object is inspected. An array or a plain value leaves the response
        // null.
        if (object instanceof JSONObject) {
          JSONObject jsonObject = (JSONObject) object;
          response = AppUtils.getJsonString(jsonObject, "response");
        }

      } catch (Throwable t) {
        // any failure is reported as a null response
      }
      return response;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      showProgress("Requesting Activation Code...");
    }

    @Override
    protected void onPostExecute(String response) {
      super.onPostExecute(response);
      // Only a case-insensitive "success" counts. Null, any other text, or any failure in the
      // background leads to the retry branch, which re-enables the link at once.
      if (response!=null && response.equalsIgnoreCase("success")) {
        resendOtpView.setEnabled(false);
        resendOtpView.setTextColor(getResources().getColor(R.color.grey));
        Toast.makeText(getApplicationContext(), "Activation code requested successfully.", Toast.LENGTH_LONG).show();
        otpTimer.setVisibility(View.VISIBLE);
        // Runs 30000 ms with 1000 ms ticks, and each tick shows whole seconds left; for example,
        // 29500 ms remaining displays 29. The link is enabled again only in onFinish.
        CountDownTimer countDownTimer=  new CountDownTimer(30000, 1000) {

          public void onTick(long millisUntilFinished) {
            otpTimer.setText("Resend the Otp after " + millisUntilFinished / 1000+ " seconds...");
          }

          public void onFinish() {
            resendOtpView.setTextColor(getResources().getColor(R.color.login_grey));
            resendOtpView.setEnabled(true);
            otpTimer.setVisibility(View.GONE);
          }
        }.start();
      } else {
        otpTimer.setVisibility(View.GONE);
        resendOtpView.setEnabled(true);
        resendOtpView.setTextColor(getResources().getColor(R.color.login_grey));
        Toast.makeText(getApplicationContext(), "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
      }
      // Dismissed in both branches, after the link and timer have been updated.
      dismissProgressDialog();
    }
  }
}
