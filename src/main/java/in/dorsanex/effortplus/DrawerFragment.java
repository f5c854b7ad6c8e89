package in.dorsanex.effortplus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer of the drawer screens (Customers, Forms, Holidays, My EFFORT): a header
 * with the screen's title and subtitle over the list of screens the user may open, each known by
 * its menu id (46 My EFFORT, 2 customers, 10 forms, 26 holidays) and shown unless its
 * label_*_visibility setting is off. The screen that hosts it calls {@link #setUp} once its
 * layout is set, and hands its drawer toggle calls (configuration, options item, state) here.
 */
public class DrawerFragment extends Fragment {

    private AppCompatActivity activity;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerListView;
    private TextView titleView;
    private TextView subtitleView;
    private final List<DrawerItem> items = new ArrayList<DrawerItem>();
    private int currentItemId;

    /**
     * One screen of the drawer: its menu id, label and activity class.
     */
    private static class DrawerItem {
        final int id;
        final String label;
        final String screen;

        DrawerItem(int id, String label, String screen) {
            this.id = id;
            this.label = label;
            this.screen = screen;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        titleView = view.findViewById(R.id.drawerTitleTextView);
        subtitleView = view.findViewById(R.id.drawerSubtitleTextView);
        drawerListView = view.findViewById(R.id.drawerListView);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                openItem(items.get(position));
            }
        });
        return view;
    }

    /**
     * Hooks the drawer to the screen: itemId is the screen's own menu id (its row is marked),
     * title heads the drawer, and the toggle works the toolbar given, or the screen's action bar
     * when it is null.
     */
    public void setUp(int itemId, String title, Toolbar toolbar, AppCompatActivity activity) {
        this.activity = activity;
        this.currentItemId = itemId;
        setTitle(title);

        drawerLayout = activity.findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.open_drawer,
                R.string.close_drawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The screens hide their own menu items while the drawer is open.
                DrawerFragment.this.activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DrawerFragment.this.activity.supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        loadItems();
        drawerListView.setAdapter(new ArrayAdapter<DrawerItem>(activity, R.layout.list_item_drawer,
                R.id.drawerItemTextView, items));
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == currentItemId) {
                drawerListView.setItemChecked(i, true);
            }
        }
    }

    /**
     * The screens a user may open, in drawer order; a screen whose visibility setting is off is
     * left out.
     */
    private void loadItems() {
        PreferenceStore preferences = PreferenceStore.getInstance(activity.getApplicationContext());
        items.clear();
        if (preferences.getBoolean("label_my_effort_visibility", true)) {
            items.add(new DrawerItem(46, "My EFFORT", "in.dorsanex.effortplus.MyEffortActivity"));
        }
        if (preferences.getBoolean("label_customer_visibility", true)) {
            items.add(new DrawerItem(2, preferences.getLabel("label_customer_plural", "Customers"),
                    "in.dorsanex.effortplus.CustomersActivity"));
        }
        if (preferences.getBoolean("label_form_visibility", true)) {
            items.add(new DrawerItem(10, preferences.getLabel("label_form_plural", "Forms"),
                    "in.dorsanex.effortplus.FormSpecsActivity"));
        }
        if (preferences.getBoolean("label_day_plans_visibility", true)) {
            items.add(new DrawerItem(38, "Day planner", preferences.getInt("dailyPlanType", 1) == 2
                    ? "in.dorsanex.effortplus.MonthPlanner" : "in.dorsanex.effortplus.DayPlansCalendarActivity"));
        }
        if (preferences.getBoolean("label_job_visibility", true)) {
            items.add(new DrawerItem(34, preferences.getLabel("label_work_plural", "Works"),
                    "in.dorsanex.effortplus.WorksActivity"));
            items.add(new DrawerItem(12, preferences.getLabel("label_job_plural", "Jobs"),
                    "in.dorsanex.effortplus.JobsActivity"));
        }
        if (preferences.getBoolean("label_route_visibility", true)) {
            items.add(new DrawerItem(18, "Route plans", "in.dorsanex.effortplus.RoutePlansActivity"));
        }
        if (preferences.getBoolean("label_leave_visibility", true)) {
            items.add(new DrawerItem(24, "Leaves", "in.dorsanex.effortplus.LeavesActivity"));
        }
        if (preferences.getBoolean("label_holiday_visibility", true)) {
            items.add(new DrawerItem(26, "Holidays", "in.dorsanex.effortplus.HolidaysActivity"));
        }
        if (preferences.getBoolean("label_setting_visibility", true)) {
            items.add(new DrawerItem(40, "Settings", "in.dorsanex.effortplus.AppSettingsActivity"));
        }
    }

    /**
     * Closes the drawer and, unless the item is the screen already shown, opens its screen
     * (brought forward when it is already in the back stack).
     */
    private void openItem(DrawerItem item) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (activity == null || item.id == currentItemId) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, item.screen);
        intent.putExtra("title", item.label);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setSubtitle(String subtitle) {
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Brings the toggle's indicator in line with the drawer, after the screen's state is restored.
     */
    public void syncState(Bundle savedInstanceState) {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * True when the item was the home button and opened or closed the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }
}
