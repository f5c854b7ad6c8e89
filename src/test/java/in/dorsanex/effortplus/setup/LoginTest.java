/*
 * Drives LoginActivity under Robolectric against a test server whose store the tests read back, so
 * each check covers both the screen and the server-side record. Every test starts from a device
 * code written to the preferences by storeDeviceCode, opens a fresh activity with openLogin and
 * types into it through signIn. Server replies arrive asynchronously, so results are awaited with
 * idleUntil before the started intent, the toast, the stored employeeId or the server record is
 * checked. Mistakes caught on the screen itself are checked right away, without waiting.
 */
package in.dorsanex.effortplus.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkManager;

import in.dorsanex.effortplus.LoginActivity;
import in.dorsanex.effortplus.MultiUserLoginActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SignUpActivity;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Jobs 4–7 on LoginActivity (reached from ProvisionActivity on codes 5020/4031, with the phone's
 * device code already stored): logging in with either pair of credentials, taking the account
 * over, a new activation code, switching account and signing a company up.
 */
public class LoginTest extends SetupTestBase {

    @Before
    public void storeDeviceCode() {
        // Runs before every test, so LoginActivity finds the phone's code already stored; the
        // first test checks it appears in the ID line.
        prefs().putString("code", NEW_PHONE);
    }

    private LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and clickable when this returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(LoginActivity login, boolean byPhone, String name, String secret) {
        // Email login needs no radio click; only phone mode is selected, and it reuses
        // emailEditText for the phone number and passwordEditText for the activation code.
        if (byPhone) {
            login.findViewById(R.id.radio_phone).performClick();
        }
        ((EditText) login.findViewById(R.id.emailEditText)).setText(name);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(secret);
        // The click sends the request, whose reply the callers await separately.
        login.findViewById(R.id.signInButton).performClick();
    }

    private static String error(LoginActivity login) {
        TextView error = login.findViewById(R.id.errorTextView);
        // A hidden error view counts as no error, so text left in a GONE view is never reported.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** Waits for the error line to show the given text after a login the server answers. */
    private static boolean awaitError(LoginActivity login, String text) throws InterruptedException {
        // Calling equals on the expected text keeps this null-safe: while error(login) is null the
        // condition is just false, and the wait continues.
        return idleUntil(() -> text.equals(error(login)));
    }

    /** Job 4, email and password: the phone is bound to Meera, synced, and the launch options follow. */
    @Test
    public void emailLoginEndsOnTheLaunchOptions() throws Exception {
        LoginActivity login = openLogin();
        // Two spaces sit before "ID", and the suffix is the code stored in the before-method.
        assertEquals("EFFORT Plus  ID : " + NEW_PHONE,
                ((TextView) login.findViewById(R.id.idTextView)).getText().toString());
        // On a first login neither sign-up nor switch account is offered; switchAccount only
        // becomes visible once an account has logged in on this phone (see the switch-account
        // test).
        assertEquals(View.GONE, login.findViewById(R.id.signUpButton).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.switchAccount).getVisibility());

        signIn(login, false, "meera.iyer@acme.example", "Meera#2024");
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still returns it.
        assertTrue(idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isProvisionDone", false));
        assertTrue(login.isFinishing());
        assertEquals("103", prefs().getString("employeeId"));
        // The server now binds employee 103 to this phone's code, as well as the local employeeId.
        assertEquals(NEW_PHONE, server.getStore().employee(103).getString("deviceCode"));

        // ProvisionActivity, told provisioning is done, shows the launch options at once.
        ProvisionActivity provision = Robolectric.buildActivity(ProvisionActivity.class, next).setup().get();
        // Because the intent carries isProvisionDone=true, ProvisionActivity shows the actions
        // layout straight away.
        assertEquals(View.VISIBLE, provision.findViewById(R.id.actionsLayout).getVisibility());
        assertEquals("Employee Name: Meera Iyer\nEmployee ID: AC-103\n",
                ((TextView) provision.findViewById(R.id.detailsTextView)).getText().toString());
        // No sync runs, so no spinner (Refresh follows it).
        assertEquals(View.GONE, provision.findViewById(R.id.progress_spinner).getVisibility());
    }

    /** Job 4, phone and activation code; a wrong code is refused and the screen says so. */
    @Test
    public void phoneLoginWithAWrongCodeIsRefused() throws Exception {
        LoginActivity login = openLogin();
        signIn(login, true, "5550100102", "111111");
        // The refusal comes from the server, so it is awaited rather than read at once.
        assertTrue(awaitError(login, "Incorrect Phone number or Activation code"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("employeeId"));
        // A refused login leaves employee 102 bound to its previous device code.
        assertEquals("358240052222220", server.getStore().employee(102).getString("deviceCode"));
    }

    /** The server's other refusals of a login: expired, suspended, and locked after five wrong passwords. */
    @Test
    public void refusedLoginsShowWhy() throws Exception {
        LoginActivity login = openLogin();
        signIn(login, false, "rahul.verma@acme.example", "Rahul#2024");
        // Each refusal is awaited in turn on the same activity; the two messages differ, so the
        // second wait cannot pass on the first one's text.
        assertTrue(awaitError(login, "We're sorry, but it looks like your account has expired or has been suspended. "
                + "Please contact our support team."));
        signIn(login, false, "nisha.kapoor@acme.example", "Nisha#2024");
        assertTrue(awaitError(login, "Your account is suspended. Please contact your administrator."));

        // Four wrong passwords (i = 1 to 4) each give the plain error, then the fifth locks the
        // login; the error text is cleared after each attempt because the same message repeats and
        // would otherwise satisfy the next wait at once.
        for (int i = 1; i < 5; i++) {
            signIn(login, false, "asha.rao@acme.example", "wrong" + i);
            assertTrue(awaitError(login, "Incorrect email ID or Password"));
            ((TextView) login.findViewById(R.id.errorTextView)).setText("");
        }
        signIn(login, false, "asha.rao@acme.example", "wrong5");
        assertTrue(awaitError(login,
                "Too many failed login attempts. Your login is locked; please contact your administrator."));
        // None of the five refused logins stores an employee.
        assertNull(prefs().getString("employeeId"));
    }

    /** Mistakes the screen catches before anything is sent. */
    @Test
    public void mistakesAreCaughtBeforeAnyRequest() throws Exception {
        LoginActivity login = openLogin();
        signIn(login, false, "", "secret");
        // These three errors are shown synchronously by the screen, so no wait is used.
        assertEquals("Please enter email", error(login));
        signIn(login, false, "asha.rao", "secret");
        assertEquals("Please enter valid email id", error(login));
        signIn(login, true, "5550100101", "");
        assertEquals("Please enter activation code", error(login));

        // A null active network makes the phone look offline, so the next valid-looking login
        // stops at a toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn(login, true, "5550100101", "482913");
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        // get() blocks on the WorkManager future; an empty list means no sync work was enqueued
        // under SyncService.TAG.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncService.TAG).get().isEmpty());
        assertNull(prefs().getString("employeeId"));
        // Employee 101 keeps its registered IMEI because no request reached the server.
        assertEquals(REGISTERED_IMEI, server.getStore().employee(101).getString("deviceCode"));
    }

    /** Job 3 from the login screen: the account is on another phone; "Yes" takes it over. */
    @Test
    public void loginTakesTheAccountOverFromAnotherPhone() throws Exception {
        LoginActivity login = openLogin();
        signIn(login, false, "asha.rao@acme.example", "Asha#2024");
        // For an account bound to another phone, the server's answer shows a "Login Failed!"
        // dialog instead of the error line.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed!", shadowOf(dialog).getTitle().toString());
        // Until "Yes" is pressed, the server still holds the other phone's code.
        assertEquals(REGISTERED_IMEI, server.getStore().employee(101).getString("deviceCode"));

        // The positive button takes the account over, rebinding employee 101 to NEW_PHONE and then
        // continuing as after a normal login.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isProvisionDone", false));
        assertEquals(NEW_PHONE, server.getStore().employee(101).getString("deviceCode"));
        assertEquals("101", prefs().getString("employeeId"));
    }

    /** Job 5: a new activation code for Meera's phone; none for a number nobody has, none for no number. */
    @Test
    public void newActivationCodeIsRequested() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.radio_phone).performClick();
        TextView resend = login.findViewById(R.id.resend_otp);
        assertEquals(View.VISIBLE, resend.getVisibility());
        EditText phone = login.findViewById(R.id.emailEditText);

        // With the field empty, the screen shows a toast and sends nothing.
        resend.performClick();
        assertEquals("Please enter phone number to get activation code.", ShadowToast.getTextOfLatestToast());

        phone.setText("5550999999");
        // A number the server does not know gives the generic failure toast, and the resend link
        // stays enabled for another try.
        resend.performClick();
        assertTrue(idleUntil(() -> "Something went wrong, please try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(resend.isEnabled());

        phone.setText("5550100103");
        resend.performClick();
        assertTrue(idleUntil(() -> "Activation code requested successfully.".equals(ShadowToast.getTextOfLatestToast())));
        // On success the link is disabled and the countdown timer is shown.
        assertFalse(resend.isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.otpTimer).getVisibility());
        String newCode = server.getStore().employee(103).getString("activationCode");
        // The server stored a fresh six-digit code for employee 103, different from 195273.
        assertTrue(newCode.matches("\\d{6}"));
        assertNotEquals("195273", newCode);
    }

    /**
     * Job 6: two employees log in on this phone, each into a database file of their own; the login
     * screen then offers both, and picking one makes its file the active one and goes on as after
     * a login.
     */
    @Test
    public void switchAccountPicksAnotherAccountsDatabase() throws Exception {
        // Asha moves her account to this phone.
        LoginActivity first = openLogin();
        signIn(first, false, "asha.rao@acme.example", "Asha#2024");
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> shadowOf(first).peekNextStartedActivity() != null));
        // Lets the work started by the login complete before the active database is read.
        finishTasks();
        assertEquals("101", prefs().getString("employeeId"));
        String ashasFile = activeDatabase();

        // Then Meera logs in: her own file, with the phone's code; Asha's stays.
        LoginActivity second = openLogin();
        // The switch-account button is visible now, because Asha has already logged in on this
        // phone.
        assertEquals(View.VISIBLE, second.findViewById(R.id.switchAccount).getVisibility());
        signIn(second, false, "meera.iyer@acme.example", "Meera#2024");
        assertTrue(idleUntil(() -> shadowOf(second).peekNextStartedActivity() != null));
        finishTasks();
        assertEquals("103", prefs().getString("employeeId"));
        // Meera's login opens a database file of its own instead of reusing Asha's.
        assertNotEquals(ashasFile, activeDatabase());
        // The phone's device code survives the change of account.
        assertEquals(NEW_PHONE, prefs().getString("code"));
        // Her own data came down into her file: Vikram's request that waits for her.
        Long request = FormRepository.getInstance(app).getLocalIdByRemoteId(1202L);
        // Remote request 1202 was synced into Meera's file and its approval is assigned to
        // employee 103.
        assertEquals((Long) 103L, WorkflowStatusStore.getInstance(app).getApproval(request).getAssigneeId());

        LoginActivity login = openLogin();
        Button switchAccount = login.findViewById(R.id.switchAccount);
        assertEquals(View.VISIBLE, switchAccount.getVisibility());
        switchAccount.performClick();
        Intent multiUser = shadowOf(login).getNextStartedActivity();
        assertEquals(MultiUserLoginActivity.class.getName(), multiUser.getComponent().getClassName());
        // MultiUserLoginActivity is started with the "multiUser" action.
        assertEquals("multiUser", multiUser.getAction());

        MultiUserLoginActivity accounts = Robolectric.buildActivity(MultiUserLoginActivity.class, multiUser).setup().get();
        ListView list = accounts.findViewById(R.id.accountsListView);
        // One row for each account that has logged in here, so two.
        assertEquals(2, list.getAdapter().getCount());
        // The loop finds Asha's row by name, since the list order is not fixed; the other row must
        // be Meera's, marked as current.
        int asha = -1;
        for (int i = 0; i < 2; i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            if (row.get("name").equals("Asha Rao")) {
                asha = i;
                assertEquals("Acme Field Services, ID 101", row.get("details"));
            } else {
                assertEquals("Meera Iyer (current)", row.get("name"));
            }
        }
        // Picking Asha's row makes her file the active one again and sets employeeId back to 101.
        shadowOf(list).performItemClick(asha);
        Intent next = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isProvisionDone", false));
        assertEquals(ashasFile, activeDatabase());
        assertEquals("101", prefs().getString("employeeId"));
    }

    /** Job 7: the login screen hands over to the sign-up, which sends the company to the server. */
    @Test
    public void newCompanySignsUp() throws Exception {
        LoginActivity login = openLogin();
        // The handler is called directly with the button as its view, since the button is GONE on
        // this screen, as the first test checks.
        login.onCreateNewComapanyButtonClick(login.findViewById(R.id.signUpButton));
        assertTrue(login.isFinishing());
        Intent signUpIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        ((EditText) signUp.findViewById(R.id.signUpCompanyName)).setText("Nova Traders");
        ((EditText) signUp.findViewById(R.id.signUpName)).setText("Ravi Menon");
        ((EditText) signUp.findViewById(R.id.signUpEmail)).setText("ravi@nova.example");
        signUp.findViewById(R.id.signUpButton).performClick();
        // With the phone field empty, the fill-all toast appears and nothing reaches the server.
        assertEquals(app.getString(R.string.sign_up_fill_all), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getStore().records("signups").isEmpty());

        ((EditText) signUp.findViewById(R.id.signUpPhone)).setText("5550200300");
        signUp.findViewById(R.id.signUpButton).performClick();
        // After the phone is filled in, the request is sent; the activity finishes once the server
        // has stored exactly one sign-up.
        assertTrue(idleUntil(() -> signUp.isFinishing()));
        assertEquals(app.getString(R.string.sign_up_done), ShadowToast.getTextOfLatestToast());
        List<JSONObject> signups = server.getStore().records("signups");
        assertEquals(1, signups.size());
        assertEquals("Nova Traders", signups.get(0).getString("companyName"));
        assertEquals("ravi@nova.example", signups.get(0).getString("email"));
        // After finishing, the sign-up hands back to LoginActivity.
        Intent back = shadowOf(signUp).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
    }
}
