/*
 * Shows form templates in two tabbed pages with a search box, and provides static entry points
 * that pick a form and either open it for filling or start a camera capture tied to it.
 * showFormChooser reads the forms, the day plan and the work flags. It then opens a lone form
 * directly, or lists several and runs the choice through lock and access checks before
 * openSelectedForm; both paths apply the same start-work gate. The camera path keeps the chosen
 * index in the static selectedIndex, asks for permissions when needed, and launchImageCapture
 * later looks the form up again by that index. Search text is held in query, and every search or
 * tab event reloads all pages through refreshPages.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PlanStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import in.dorsanex.effortplus.model.DayPlanEntry;

import java.io.File;
import java.util.List;

public class FormSpecsActivity extends BaseActivity implements HistoryListener, SearchView.OnQueryTextListener, TabLayout.OnTabSelectedListener, SearchView.OnCloseListener, View.OnClickListener {
    /**
     * Form spec id of the latest capture request, set in launchImageCapture just before the camera
     * starts; being static it outlives the activity instance that started the capture.
     */
    public static Long cameraFormSpecId;

    private Menu optionsMenu;
    private ViewPager viewPager;

    /**
     * Index into the form spec list chosen for the camera path. openSelectedForm and
     * showFormChooser write it before captureWithPermissions, and launchImageCapture reads it,
     * possibly after a permission round trip. Being static, every caller shares it.
     */
    private static int selectedIndex = 0;
    private SearchView searchView;
    /**
     * Last submitted search text; updateSubtitle treats null and empty alike as no filter.
     */
    private String query;

    private PreferenceStore settings;
    private String formLabel;
    private MenuItem searchMenuItem;

    private TabPagerAdapter pagerAdapter;
    private DrawerFragment drawerFragment;
    private String pageTitle;

    /**
     * Recovered from the intent action: only FILL_FORM_FOR_CUSTOMER sets an action, so anything
     * else reads back as SHOW_FORM_SPECS.
     */
    public enum LaunchMode {
        FILL_FORM_FOR_CUSTOMER,
        SHOW_FORM_SPECS
    }

    private TabLayout tabLayout;

    private Long localCustomerId;
    /**
     * Holds the activity itself, not the application context, so launchImageCapture can cast it to
     * Activity.
     */
    private Context appContext;

    /**
     * Launches the camera at once when the camera permission is held, or checks are skipped, and
     * capture is possible; otherwise it asks for permissions, and on this activity
     * onRequestPermissionsResult resumes the capture. The context must be an Activity on both
     * paths.
     */
    public static void captureWithPermissions(final Context context) {
        if (AppUtils.hasPermission(EffortProvider.CAMERA_PERMISSION, context) || AppUtils.isPermissionCheckSkipped()) {
            if (AppUtils.canCaptureImage(context, true)) {
                launchImageCapture(context);
            }
        } else {
            requestCameraPermissions(context);
        }
    }

    /**
     * SHOW_FORM_SPECS leaves the action unset, and the customer id is added only when non-null, so
     * open() produces an intent with neither.
     */
    public static Intent buildLaunchIntent(Context context, LaunchMode launchMode, Long localCustomerId) {
        Intent intent = new Intent(context, FormSpecsActivity.class);

        switch(launchMode) {
            case FILL_FORM_FOR_CUSTOMER:
                intent.setAction("fill_form_for_customer");
                break;
        }

        if (localCustomerId != null) {
            intent.putExtra("local_customer_id", localCustomerId);
        }

        return intent;
    }

    /**
     * Opens the list of form specs, not tied to a customer.
     */
    public static void open(Context context) {
        context.startActivity(buildLaunchIntent(context, LaunchMode.SHOW_FORM_SPECS, null));
    }

    /**
     * Dismisses the chooser, then applies the start-work gate: it goes ahead unless start work is
     * mandatory, the user is not working and the form is outside the plan. Example: mandatory
     * true, working false and the form in the plan give different false, so it proceeds. With no
     * plan every form counts as outside it. With goto_camera it records iter for
     * launchImageCapture instead of opening the form.
     */
    public static void openSelectedForm(DialogInterface formsView, DayPlanEntry plan, List<FormSpec> forms, int iter, boolean startworkmandatory, boolean isworking, PreferenceStore settings, Context context, boolean goto_camera) {
        formsView.dismiss();
        boolean different = true;
        if (plan != null) {
            different = !AppUtils.isInPlan(plan, forms.get(iter).getUniqueId());
        }
        if ((startworkmandatory && isworking) || !startworkmandatory || !different) {
            if (!goto_camera) {
                Intent intent;
                // Advanced forms build their own intent; otherwise FormActivity is started with
                // _id 0 and the spec id.
                if (settings.isAdvancedFormsEnabled()) {
                    intent = AdvancedFormActivity.createNewFormIntent(context, forms.get(iter).getFormSpecId());
                } else {
                    intent = new Intent(context, FormActivity.class);
                    intent.putExtra("_id", 0L);
                    intent.putExtra("form_spec_id", forms.get(iter).getFormSpecId());
                }
                context.startActivity(intent);
            } else {
                selectedIndex = iter;
                captureWithPermissions(context);
            }
        } else {
            Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Starts the system camera writing to a fixed img-ocr.jpg under the external storage folder
     * named after the app, so each capture replaces the last. The context must be an Activity, and
     * the result comes back with request code 1234.
     */
    public static void launchImageCapture(Context context) {
        AppUtils.prepareStorage(context);
        String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/img-ocr.jpg";
        Uri outputFileUri;
        File file = new File(path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(context, "in.dorsanex.effortplus.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            outputFileUri = Uri.fromFile(file);
        }

        // Creates the app folder if needed so the camera app has somewhere to write its output.
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Fetches the list again and indexes it with selectedIndex. The index is only right if
        // this list has the same order as the one the user chose from, and an index past its end
        // throws.
        List<FormSpec> specs = FormSpecRepository.getInstance(context).getFormSpecs(context);
        cameraFormSpecId = specs.get(selectedIndex).getFormSpecId();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.putExtra("FORM_SPEC_ID", specs.get(selectedIndex).getFormSpecId());

        ((Activity)context).startActivityForResult(intent, 1234);
    }

    /**
     * Calls refresh on every page fragment the adapter holds. pagerAdapter must already have been
     * built in onCreate.
     */
    private void refreshPages() {
        for (int iter = 0; iter < pagerAdapter.getCount(); iter++) {
            FormSpecsFragment fragment = (FormSpecsFragment) this.pagerAdapter.getItem(iter);
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    /**
     * READ_EXTERNAL_STORAGE exists only from Jelly Bean, so older versions request just camera and
     * write access. The context is cast to Activity, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private static void requestCameraPermissions(Context context) {
        String permissions[] = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        ActivityCompat.requestPermissions((Activity)context, permissions, 10112);
    }

    public static void openFormChooser(final Context context) {
        showFormChooser(context, false);
    }

    /**
     * Loads every form spec, the work flags and the plan for the current work date once, and keeps
     * them in final locals for the dialog listener below. One form skips the list and gets the
     * same gate as in openSelectedForm; several forms show their titles; with none nothing
     * happens.
     */
    public static void showFormChooser(final Context context, final boolean goto_camera) {
        final FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        final PlanStore dayPlanRepository = PlanStore.getInstance(context.getApplicationContext());
        final WorkStatusStore workStatusRepository = WorkStatusStore.getInstance(context.getApplicationContext());
        final PreferenceStore settings = PreferenceStore.getInstance(context.getApplicationContext());

        final List<FormSpec> forms = formSpecRepository.getFormSpecs(context);
        final boolean startworkmandatory = settings.getBoolean("startWorkMandatoryForActivities", false);
        final boolean isworking = settings.getBoolean("working", false);
        final DayPlanEntry plan = dayPlanRepository.findPlan(4, workStatusRepository.getWorkDate());

        // Titles line up with forms by index, so the index the dialog passes back selects the
        // matching FormSpec.
        String[] formtitles = new String[forms.size()];
        boolean different = true;

        for (int iter = 0; iter < forms.size(); iter++) {
            formtitles[iter] = forms.get(iter).getTitle();
        }

        if (forms != null && forms.size() == 1) {
            long formSpecId = forms.get(0).getFormSpecId();
            if (plan != null) {
                different = !AppUtils.isInPlan(plan, forms.get(0).getUniqueId());
            }
            if ((startworkmandatory && isworking) || !startworkmandatory || !different) {
                if (!goto_camera) {
                    Intent intent;

                    if (settings.isAdvancedFormsEnabled()) {
                        intent = AdvancedFormActivity.createNewFormIntent(context, formSpecId);
                    } else {
                        intent = new Intent(context, FormActivity.class);
                        intent.putExtra("_id", 0L);
                        intent.putExtra("form_spec_id", formSpecId);
                    }
                    context.startActivity(intent);
                } else {
                    // The single form sits at index 0, which launchImageCapture reads back.
                    selectedIndex = 0;
                    captureWithPermissions(context);
                }
            } else {
                Toast.makeText(context, "Please start work before doing any activity", Toast.LENGTH_SHORT).show();
            }
        } else if (forms.size() > 1) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setItems(formtitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int iter) {
                    InventoryStore inventoryRealStore = InventoryStore.getInstance(context);
                    InventoryStore projectRealStore = InventoryStore.getInstance(context);
                    FormSpecRepository accessChecker = FormSpecRepository.getInstance(context);
                    boolean inventory_form_lock = inventoryRealStore.isInventoryLocked(forms.get(iter).getUniqueId());
                    boolean form_lock = inventoryRealStore.isFormLocked(forms.get(iter).getUniqueId());
                    boolean project_lock = projectRealStore.isProjectLocked(forms.get(iter).getUniqueId());
                    if (!inventory_form_lock && !project_lock && !form_lock) {
                        openSelectedForm(dialog, plan, forms, iter, startworkmandatory, isworking, settings, context, goto_camera);
                    } else {
                        // Inventory lock with access opens the form unless an instance is already
                        // open; in that case the lock form's trimmed name, or a fixed message, is
                        // shown.
                        if (inventory_form_lock && accessChecker.hasAccess(inventoryRealStore.getLockFormId(forms.get(iter).getUniqueId()), settings.getEmployeeId())) {
                            if (!inventoryRealStore.hasOpenInstance(forms.get(iter).getUniqueId())) {
                                openSelectedForm(dialog, plan, forms, iter, startworkmandatory, isworking, settings, context, goto_camera);
                            }else {
                                String formName=inventoryRealStore.getFormName(inventoryRealStore.getLockFormId(forms.get(iter).getUniqueId()));
                                if(formName!=null){
                                    Toast.makeText(context,""+formName.trim(), Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (inventory_form_lock && !accessChecker.hasAccess(inventoryRealStore.getLockFormId(forms.get(iter).getUniqueId()), settings.getEmployeeId())) {
                            // Inventory lock without access still opens the form.
                            openSelectedForm(dialog, plan, forms, iter, startworkmandatory, isworking, settings, context, goto_camera);
                        } else if (form_lock && accessChecker.hasAccess(inventoryRealStore.getLockFormId(inventoryRealStore.getLinkedFormId(forms.get(iter).getUniqueId())), settings.getEmployeeId())) {
                            // For a form lock, access is tested on the lock form of the linked
                            // form, and with access the form opens.
                            openSelectedForm(dialog, plan, forms, iter, startworkmandatory, isworking, settings, context, goto_camera);
                        } else if (form_lock && !accessChecker.hasAccess(inventoryRealStore.getLockFormId(inventoryRealStore.getLinkedFormId(forms.get(iter).getUniqueId())), settings.getEmployeeId())) {
                            // Form lock without access shows the pending form's trimmed name, or a
                            // fixed message when there is none.
                            String formName=inventoryRealStore.getFormName(inventoryRealStore.getPendingFormId(forms.get(iter).getUniqueId()));
                            if(formName!=null){
                                Toast.makeText(context,""+formName.trim(), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        } else if (project_lock && accessChecker.hasAccess(projectRealStore.getProjectLockFormId(forms.get(iter).getUniqueId()), settings.getEmployeeId())) {
                            // Project lock with access on the project lock form opens the form;
                            // without access that form's name, or a fixed message, is shown.
                            openSelectedForm(dialog, plan, forms, iter, startworkmandatory, isworking, settings, context, goto_camera);
                        } else if (project_lock && !accessChecker.hasAccess(projectRealStore.getProjectLockFormId(forms.get(iter).getUniqueId()), settings.getEmployeeId())) {
                            String formName=inventoryRealStore.getFormName(projectRealStore.getProjectLockFormId(forms.get(iter).getUniqueId()));
                            if(formName!=null){
                                Toast.makeText(context,""+formName.trim(), Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Needs formLabel already set, since it lower-cases it. Example: with label Form the subtitle
     * reads All form templates; after searching for pump it reads Matching pump.
     */
    private void updateSubtitle() {
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setSubtitle("All " + formLabel.toLowerCase());
        } else {
            getSupportActionBar().setSubtitle("Matching " + query);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        refreshPages();
    }

    @Override
    public void onHistoryChanged() {
        refreshPages();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        refreshPages();
    }

    /**
     * Clears the search, collapses the action view and reloads the pages; returning true tells
     * SearchView the close is handled.
     */
    @Override
    public boolean onClose() {
        query = "";
        updateSubtitle();

        MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        refreshPages();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    public Long getLocalCustomerId() {
        return localCustomerId;
    }

    public String getFormLabel() {
        return formLabel;
    }

    /**
     * Any action other than fill_form_for_customer, including none, gives SHOW_FORM_SPECS.
     */
    public LaunchMode getLaunchMode() {
        String action = getIntent().getAction();

        if ("fill_form_for_customer".equals(action)) {
            return LaunchMode.FILL_FORM_FOR_CUSTOMER;
        }

        return LaunchMode.SHOW_FORM_SPECS;
    }

    public String getQuery() {
        return query;
    }

    public boolean isFillingForCustomer() {
        if ("fill_form_for_customer".equals(getIntent().getAction())) {
            return true;
        }
        return false;
    }

    /**
     * While the search box is open, back closes the search instead of leaving. searchView is only
     * set once the options menu exists.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.isIconified()) {
            onClose();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores the last submitted query into the box without submitting it again.
     */
    @Override
    public void onClick(View view) {
        if (view == searchView) {
            searchView.setQuery(query, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerFragment.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_specs);

        appContext = FormSpecsActivity.this;

        // getLongExtra returns 0 when the extra is absent, so localCustomerId is 0 rather than
        // null with no customer.
        localCustomerId = getIntent().getLongExtra("local_customer_id", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentActivityName(null);

        settings = PreferenceStore.getInstance(getApplicationContext());
        // Labels come from stored settings with defaults; formLabel is set before updateSubtitle,
        // which needs it.
        pageTitle = settings.getString("label_form_plural", "Forms");
        formLabel = settings.getString("label_form_singular", "Form") + " templates";
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(formLabel);
        updateSubtitle();

        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            // Tab order follows addFragment order: the page built with false comes first as
            // Active, the one with true second as Withdrawn.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(FormSpecsFragment.newInstance(false), "Active");
            pagerAdapter.addFragment(FormSpecsFragment.newInstance(true), "Withdrawn");
            viewPager.setAdapter(pagerAdapter);
        }

        tabLayout = findViewById(R.id.tabs);
        // Registers this activity for tab events before linking the tabs to the pager, so both
        // selections and reselections refresh the pages.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);

        drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
        drawerFragment.setUp(10, pageTitle, null, this);

        // The returned instance is discarded; the call is made only for whatever getInstance does
        // with the application context.
        FormSpecRepository.getInstance(appContext.getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_specs, menu);
        optionsMenu = menu;
        // onClose, onBackPressed and onClick rely on the fields set here, so they assume the menu
        // has been created.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for " + formLabel.toLowerCase());
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Collapsing the search item also clears the query and reloads the pages, as onClose does;
        // returning true lets expand and collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                query = "";
                updateSubtitle();
                supportInvalidateOptionsMenu();
                refreshPages();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the item first; if it does not claim it, home acts like back, which may
        // only close the search.
        if (drawerFragment.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerFragment.syncState(savedInstanceState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only an emptied box resets the filter at once, and the subtitle is left as it was. Typed
        // text filters nothing until it is submitted.
        if (TextUtils.isEmpty(newText)) {
            query = "";
            refreshPages();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query1) {
        // Submitted text becomes the filter, and focus is taken off the box.
        query = query1;
        updateSubtitle();
        refreshPages();
        if (searchView != null) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code is handled alike. An empty result, which comes when the request is
        // interrupted, and any single denial each end with a toast. Only when all are granted does
        // the capture go ahead, using the selectedIndex set before the request.
        if (grantResults.length == 0) {
            Toast.makeText(appContext, "Permissions denied. Cannot continue.",Toast.LENGTH_LONG).show();
        } else {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(appContext, "App needs the requested permissions to continue.",Toast.LENGTH_LONG).show();
                    return;
                }
            }

            launchImageCapture(appContext);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        AppUtils.refreshBackgroundServices(appContext);
        EffortApplication.activityResumed();
    }
}
