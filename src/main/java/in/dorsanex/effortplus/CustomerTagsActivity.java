package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.y3.CustomerTagStore;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter of the customers list (CustomersActivity's tag filter): narrows it to the ticked tags
 * (setting tag_filter, customer_tags.selected) and, when the caller has type bars
 * ("showCustomerTypeFilter"), to the ticked customer types (setting customer_type_filter,
 * customer_types.checked). Done stores the choice, which the list reads when it resumes; Clear
 * unticks everything.
 */
public class CustomerTagsActivity extends BaseActivity {

    private PreferenceStore prefs;
    private CustomerTagStore tagStore;
    private EnumLookup typeLookup;
    private SwitchCompat tagFilterSwitch;
    private SwitchCompat typeFilterSwitch;
    private final List<CheckBox> tagBoxes = new ArrayList<CheckBox>();
    private final List<CheckBox> typeBoxes = new ArrayList<CheckBox>();
    private boolean showTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_tags);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_customer_filter_title);

        prefs = PreferenceStore.getInstance(getApplicationContext());
        tagStore = CustomerTagStore.getInstance(getApplicationContext());
        typeLookup = EnumLookup.getInstance(getApplicationContext());
        showTypes = getIntent().getBooleanExtra("showCustomerTypeFilter", false);

        LinearLayout tagsLayout = findViewById(R.id.tagsLayout);
        Cursor tags = tagStore.getTagsCursor();
        try {
            while (tags.moveToNext()) {
                CheckBox box = new CheckBox(this);
                box.setText(tags.getString(tags.getColumnIndexOrThrow("name")));
                box.setTag(tags.getLong(tags.getColumnIndexOrThrow("_id")));
                box.setChecked("true".equals(tags.getString(tags.getColumnIndexOrThrow("selected"))));
                tagsLayout.addView(box);
                tagBoxes.add(box);
            }
        } finally {
            tags.close();
        }
        tagFilterSwitch = findViewById(R.id.tagFilterSwitch);
        tagFilterSwitch.setChecked(prefs.getBoolean("tag_filter", false));
        enableWithSwitch(tagFilterSwitch, tagBoxes);

        typeFilterSwitch = findViewById(R.id.typeFilterSwitch);
        LinearLayout typesLayout = findViewById(R.id.typesLayout);
        if (showTypes) {
            List<Integer> checkedTypeIds = typeLookup.getCheckedTypeIds();
            for (CustomFieldDefinition type : typeLookup.getAll()) {
                CheckBox box = new CheckBox(this);
                box.setText(type.getName());
                box.setTag(type.getId());
                box.setChecked(checkedTypeIds.contains(type.getId()));
                typesLayout.addView(box);
                typeBoxes.add(box);
            }
            typeFilterSwitch.setChecked(prefs.getBoolean("customer_type_filter", false));
            enableWithSwitch(typeFilterSwitch, typeBoxes);
        } else {
            typeFilterSwitch.setVisibility(View.GONE);
            typesLayout.setVisibility(View.GONE);
        }
    }

    /** The boxes of a section can be ticked only while its switch is on. */
    private static void enableWithSwitch(SwitchCompat filterSwitch, final List<CheckBox> boxes) {
        for (CheckBox box : boxes) {
            box.setEnabled(filterSwitch.isChecked());
        }
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (CheckBox box : boxes) {
                    box.setEnabled(isChecked);
                }
            }
        });
    }

    private void saveFilter() {
        prefs.putString("tag_filter", String.valueOf(tagFilterSwitch.isChecked()));
        for (CheckBox box : tagBoxes) {
            tagStore.setTagSelected((Long) box.getTag(), box.isChecked());
        }
        if (showTypes) {
            prefs.putString("customer_type_filter", String.valueOf(typeFilterSwitch.isChecked()));
            for (CheckBox box : typeBoxes) {
                typeLookup.setTypeChecked((Integer) box.getTag(), box.isChecked());
            }
        }
    }

    private void clearFilter() {
        tagFilterSwitch.setChecked(false);
        typeFilterSwitch.setChecked(false);
        for (CheckBox box : tagBoxes) {
            box.setChecked(false);
        }
        for (CheckBox box : typeBoxes) {
            box.setChecked(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_tags, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.selectedTagKeys) {
            saveFilter();
            setResult(RESULT_OK);
            finish();
            return true;
        } else if (id == R.id.clearTagKeys) {
            clearFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }
}
