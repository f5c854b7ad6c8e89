/*
 * Builds the account list by opening each .sqlite file in the app's databases folder in turn. For
 * each one it reads the stored employee id, name and company through PreferenceStore, then closes
 * it again. Each entry is a map with the file name, a display line and a details line, and the
 * SimpleAdapter binds the two lines to its two text rows. A tap passes the entry's file name to
 * DatabaseHelper.switchTo and then restarts the app's task at ProvisionActivity.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.DatabaseHelper;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Switch account (LoginActivity, action multiUser): every account that used this device keeps its
 * own database file (databases/*.sqlite); the screen lists those that hold a signed-in employee
 * and makes the one picked the active database, then goes on as after a login.
 */
public class MultiUserLoginActivity extends BaseActivity {

    /**
     * These map keys are shared by loadAccounts, the adapter's column list and the click handler.
     * KEY_FILE is never displayed and is used only to switch.
     */
    private static final String KEY_FILE = "file";
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAILS = "details";

    /**
     * Filled once in onCreate before the adapter is made, and a list position indexes it directly.
     */
    private final List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.multi_user_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAccounts();
        ListView listView = findViewById(R.id.accountsListView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(new SimpleAdapter(this, accounts, android.R.layout.simple_list_item_2,
                new String[] { KEY_NAME, KEY_DETAILS }, new int[] { android.R.id.text1, android.R.id.text2 }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchTo(accounts.get(position).get(KEY_FILE));
            }
        });
    }

    /** The database files of the app that hold an employee, with the employee's name and id. */
    private void loadAccounts() {
        Context context = getApplicationContext();
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        // With no activeDB stored, no file name matches the default, so no entry gets the
        // current-account marker.
        String activeDb = context.getSharedPreferences("myPreferences", MODE_PRIVATE).getString("activeDB", "");
        File[] files = new File(context.getApplicationInfo().dataDir + "/databases/").listFiles();
        // listFiles returns null when the folder is missing or unreadable. The list then stays
        // empty and the empty view shows.
        if (files == null) {
            return;
        }
        // All files share one folder, so sorting the paths orders the list by file name.
        Arrays.sort(files);
        for (File file : files) {
            // Skips folders and any file without the .sqlite ending, such as SQLite's -journal
            // files.
            if (file.isDirectory() || !file.getName().endsWith(".sqlite")) {
                continue;
            }
            // A file that cannot be opened is skipped. Each opened session is closed in the
            // finally below, even when the loop continues.
            DbSession session = DatabaseOpener.open(context, file.getPath());
            if (session == null) {
                continue;
            }
            try {
                Long employeeId = preferences.getLong(session, "employeeId");
                // A database without a signed-in employee (id missing or 0) is not listed, and
                // this continue still runs the finally.
                if (employeeId == null || employeeId == 0) {
                    continue;
                }
                String name = preferences.getString(session, "employeeName");
                String company = preferences.getString(session, "companyName");
                Map<String, String> account = new HashMap<String, String>();
                account.put(KEY_FILE, file.getName());
                // Example: an empty name, employee 42 and the active file give "42 " followed by
                // the current-account text. Details become "ID 42", or "<company>, ID 42" when a
                // company is stored.
                account.put(KEY_NAME, (TextUtils.isEmpty(name) ? String.valueOf(employeeId) : name)
                        + (file.getName().equals(activeDb) ? " " + getString(R.string.multi_user_current) : ""));
                account.put(KEY_DETAILS, TextUtils.isEmpty(company) ? "ID " + employeeId : company + ", ID " + employeeId);
                accounts.add(account);
            } catch (RuntimeException e) {
                // not one of the app's account databases
                EffortApplication.logMessage("MultiUserLoginActivity", "skipped " + file.getName() + ": " + e);
            } finally {
                session.close();
            }
        }
    }

    /** Makes the account's database the active one and opens the app as after a login. */
    private void switchTo(String fileName) {
        // The database is switched before the restart so that every screen opened afterwards reads
        // the chosen account.
        DatabaseHelper.switchTo(getApplicationContext(), fileName);
        Intent intent = new Intent();
        intent.setClassName(this, "in.dorsanex.effortplus.ProvisionActivity");
        intent.putExtra("isProvisionDone", true);
        // NEW_TASK with CLEAR_TASK removes all screens of the previous account from the back
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it leaves exactly as the back key does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
