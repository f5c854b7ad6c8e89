/*
 * Lets the user narrow a job list by job type, priority, status and time, keeping the choices in
 * two stores: job types in JobTypeStore, and the other three groups as "true"/"false" strings in
 * PreferenceStore under fixed keys. onCreate loads the saved choices, builds one tag view per
 * selected item inside each group's layout, and wires each group button to a multi-choice dialog.
 * Ticking a box in a dialog updates the in-memory item and writes the store at once; pressing OK
 * clears the group's layout and rebuilds its tags. Each tag's close button unselects its item,
 * removes the tag and writes the new state.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.JobTypeStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ActionHistoryFilter;
import in.dorsanex.effortplus.model.JobType;

import java.util.ArrayList;
import java.util.List;

public class JobsFilterActivity extends BaseActivity {

    /**
     * Each button opens the multi-choice dialog for one filter group; the job-type button is
     * hidden when no job types exist.
     */
    private Button jobTypesButton;
    private Button priorityButton;
    private Button statusButton;
    private Button timeButton;

    /**
     * Containers for the tag views of the currently selected items, one per group; they are
     * emptied and refilled whenever that group's dialog is confirmed.
     */
    private LinearLayout jobTypesLayout;
    private LinearLayout priorityLayout;
    private LinearLayout statusLayout;
    private LinearLayout timeLayout;

    /**
     * Set in onCreate before any tag view is built; every create*TagView method depends on it.
     */
    private LayoutInflater inflater;
    /**
     * Shared by all four dialogs and cleared to null by each OK handler, so it only holds the
     * builder of the most recently opened dialog.
     */
    private AlertDialog.Builder dialogBuilder;

    private PreferenceStore preferenceStore;


    /**
     * Read from preferences with "Job" as the fallback and used only to build the toolbar title.
     */
    private String jobLabel;

    /**
     * The order of items in these lists matters: each dialog listener maps the checked row index
     * straight to a preference key, so row 0, 1, 2 must match the order of the addFilterTag calls
     * in onCreate.
     */
    private ArrayList<ActionHistoryFilter> priorityTags;
    private List<JobType> jobTypes;
    private List<ActionHistoryFilter> statusTags;
    private List<ActionHistoryFilter> timeTags;

    /**
     * Source and sink for job types; their selection is written back by job type name rather than
     * by a preference key.
     */
    private JobTypeStore jobTypeStore;

    /**
     * Builds one removable tag for a time filter item, showing its label, using the shared
     * selected_tag_view layout.
     */
    private View createTimeTagView(final ActionHistoryFilter tagItem, final LinearLayout parentLayout, boolean fromStore) {
        LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
        TextView textView = tagView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = tagView.findViewById(R.id.closeButton);

        textView.setText(tagItem.getLabel());

        // The item, the tag view and its parent are stored on the close button under resource-id
        // keys so the click handler can recover them from the clicked view alone.
        closeButton.setTag(R.id.selected_tag_item, tagItem);
        closeButton.setTag(R.id.selected_tag_view, tagView);
        closeButton.setTag(R.id.selected_tag_view_parent, parentLayout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHistoryFilter tagItem = (ActionHistoryFilter) v.getTag(R.id.selected_tag_item);
                View selectedTagView = (View) v.getTag(R.id.selected_tag_view);

                // The item is unselected before its state is saved, so the store always receives
                // "false" after a close click.
                if (tagItem.isSelected()) {
                    tagItem.setSelected(false);
                }

                // The captured parentLayout is used here instead of the parent stored in the
                // button's tags; both refer to the same layout.
                parentLayout.removeView(selectedTagView);

                // Concatenating with "" turns the boolean into the text "true" or "false", which
                // is the form every write in this class uses.
                preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
            }
        });
        return tagView;
    }

    /**
     * Creates a filter item and appends it to the given list, so calling order decides the item's
     * row index in the matching dialog. For example, the three priority calls give High index 0,
     * Medium 1 and Low 2.
     */
    private void addFilterTag(String key, List<ActionHistoryFilter> filterTagList, String filterName, String filterLabel, boolean enabled) {
        ActionHistoryFilter filterTag = new ActionHistoryFilter();
        filterTag.setSelected(enabled);
        filterTag.setLabel(filterLabel);
        filterTag.setType(filterName);
        filterTag.setKey(key);
        filterTagList.add(filterTag);
    }


    /**
     * Adds a tag view to parentLayout for each selected item, in list order, and does not clear
     * the layout itself, so callers remove old views first. For example, High=true, Medium=false
     * and Low=true add two tags, High then Low. An empty or null list adds nothing.
     */
    private void refreshPriorityTags(List<ActionHistoryFilter> tagItemList, final LinearLayout parentLayout, boolean isNew) {
        if (tagItemList != null && tagItemList.size() > 0) {
            for (int i = 0; i < tagItemList.size(); i++) {
                ActionHistoryFilter tagItem = tagItemList.get(i);
                if (tagItem != null && tagItem.isSelected()) {
                    View priorityTagView = createPriorityTagView(tagItem, parentLayout, false);
                    parentLayout.addView(priorityTagView);
                }

                // When isNew is true, every item's state is saved, including unselected ones, so
                // the store mirrors the list after a dialog is confirmed. onCreate passes false
                // because the values were just read from the store.
                if (isNew) {
                    preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
                }
            }
        }
    }

    /**
     * Same steps as refreshPriorityTags, but builds tags with createStatusTagView; it is called
     * only from onCreate.
     */
    private void refreshStatusTags(List<ActionHistoryFilter> tagItemList, final LinearLayout parentLayout, boolean isNew) {
        if (tagItemList != null && tagItemList.size() > 0) {
            for (int i = 0; i < tagItemList.size(); i++) {
                ActionHistoryFilter tagItem = tagItemList.get(i);
                if (tagItem != null && tagItem.isSelected()) {
                    View tagView = createStatusTagView(tagItem, parentLayout, false);
                    parentLayout.addView(tagView);
                }

                if (isNew) {
                    preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
                }
            }
        }
    }


    /**
     * Same steps as refreshPriorityTags, but builds tags with createTimeTagView; it is called only
     * from onCreate.
     */
    private void refreshTimeTags(List<ActionHistoryFilter> tagItemList, final LinearLayout parentLayout, boolean isNew) {
        if (tagItemList != null && tagItemList.size() > 0) {
            for (int i = 0; i < tagItemList.size(); i++) {
                ActionHistoryFilter tagItem = tagItemList.get(i);
                if (tagItem != null && tagItem.isSelected()) {
                    View tagView = createTimeTagView(tagItem, parentLayout, false);
                    parentLayout.addView(tagView);
                }

                if (isNew) {
                    preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
                }
            }
        }
    }

    /**
     * Adds a tag for each selected job type, and when isNew is true, writes every type's selection
     * to JobTypeStore keyed by its name.
     */
    private void refreshJobTypeTags(List<JobType> tagItemList, final LinearLayout parentLayout, boolean isNew) {
        if (tagItemList != null && tagItemList.size() > 0) {
            for (int i = 0; i < tagItemList.size(); i++) {
                JobType jobType = tagItemList.get(i);
                if (jobType != null && jobType.isSelected()) {
                    View tagView = createJobTypeTagView(jobType, parentLayout, false);
                    parentLayout.addView(tagView);
                }

                if (isNew) {
                    jobTypeStore.setJobTypeSelected(jobType.getName(), jobType.isSelected());
                }
            }
        }
    }

    /**
     * Builds a removable tag showing the job type's name; closing it unselects that type in memory
     * and in JobTypeStore.
     */
    private View createJobTypeTagView(final JobType jobType, final LinearLayout parentLayout, boolean fromStore) {
        LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
        TextView textView = tagView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = tagView.findViewById(R.id.closeButton);

        textView.setText(jobType.getName());

        closeButton.setTag(R.id.selected_tag_item, jobType);
        closeButton.setTag(R.id.selected_tag_view, tagView);
        closeButton.setTag(R.id.selected_tag_view_parent, parentLayout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobType jobType = (JobType) v.getTag(R.id.selected_tag_item);
                View selectedTagView = (View) v.getTag(R.id.selected_tag_view);

                if (jobType.isSelected()) {
                    jobType.setSelected(false);
                }

                parentLayout.removeView(selectedTagView);

                // Saved by name, so two job types that share a name also share one stored
                // selection.
                jobTypeStore.setJobTypeSelected(jobType.getName(), jobType.isSelected());
            }
        });
        return tagView;
    }

    /**
     * Builds a removable tag for any ActionHistoryFilter. It behaves exactly like
     * createStatusTagView and createTimeTagView, which is why the status and time dialogs can
     * rebuild their tags through refreshPriorityTags.
     */
    private View createPriorityTagView(final ActionHistoryFilter customerType, final LinearLayout parentLayout, boolean fromStore) {
        LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
        TextView textView = tagView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = tagView.findViewById(R.id.closeButton);

        textView.setText(customerType.getLabel());

        closeButton.setTag(R.id.selected_tag_item, customerType);
        closeButton.setTag(R.id.selected_tag_view, tagView);
        closeButton.setTag(R.id.selected_tag_view_parent, parentLayout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHistoryFilter tagItem = (ActionHistoryFilter) v.getTag(R.id.selected_tag_item);
                View selectedTagView = (View) v.getTag(R.id.selected_tag_view);

                if (tagItem.isSelected()) {
                    tagItem.setSelected(false);
                }

                parentLayout.removeView(selectedTagView);

                preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
            }
        });
        return tagView;
    }

    /**
     * Builds a removable tag for a status filter item; closing it saves "false" under the item's
     * own key.
     */
    private View createStatusTagView(final ActionHistoryFilter customerListType, final LinearLayout parentLayout, boolean fromStore) {
        LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.selected_tag_view, null);
        TextView textView = tagView.findViewById(R.id.selectedTagText);
        ImageButton closeButton = tagView.findViewById(R.id.closeButton);

        textView.setText(customerListType.getLabel());

        closeButton.setTag(R.id.selected_tag_item, customerListType);
        closeButton.setTag(R.id.selected_tag_view, tagView);
        closeButton.setTag(R.id.selected_tag_view_parent, parentLayout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHistoryFilter tagItem = (ActionHistoryFilter) v.getTag(R.id.selected_tag_item);
                View selectedTagView = (View) v.getTag(R.id.selected_tag_view);

                if (tagItem.isSelected()) {
                    tagItem.setSelected(false);
                }

                parentLayout.removeView(selectedTagView);

                preferenceStore.putString(tagItem.getKey(), "" + tagItem.isSelected());
            }
        });
        return tagView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jobs_filter);

        // The job-type store and list must be loaded before refreshJobTypeTags and the visibility
        // check below use jobTypes.
        jobTypeStore = JobTypeStore.getInstance(getApplicationContext());
        jobTypes = jobTypeStore.getJobTypes();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        // Shows the up arrow; its clicks reach onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        jobTypesButton = findViewById(R.id.filterByJobTypes);
        setButtonTextTheme(jobTypesButton);

        priorityButton = findViewById(R.id.filterByPriorityButton);
        statusButton = findViewById(R.id.filterByStatusButton);
        timeButton = findViewById(R.id.filterByTimeButton);

        setButtonTextTheme(priorityButton);
        setButtonTextTheme(statusButton);
        setButtonTextTheme(timeButton);

        jobTypesLayout = findViewById(R.id.selectedJobsByTypeLayout);
        priorityLayout = findViewById(R.id.selectedJobsByPriorityLayout);
        statusLayout = findViewById(R.id.selectedJobsByStatusLayout);
        timeLayout = findViewById(R.id.selectedJobsByTimeLayout);

        // Must run before the refresh calls below, because they inflate tag views through this
        // inflater.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        preferenceStore = PreferenceStore.getInstance(getApplicationContext());

        jobLabel = preferenceStore.getString("label_job_singular", "Job");
        // With the default label the title reads "Job filters".
        actionBar.setTitle(jobLabel + " filters");

        priorityTags = new ArrayList<>();
        statusTags = new ArrayList<>();
        timeTags = new ArrayList<>();

        // Each priority defaults to selected when its key has never been stored, so a first launch
        // shows all three tags.
        addFilterTag("showHighPriorityJobs", priorityTags, "priorityTypes", "High", preferenceStore.getBoolean("showHighPriorityJobs", true));
        addFilterTag("showMediumPriorityJobs", priorityTags, "priorityTypes", "Medium", preferenceStore.getBoolean("showMediumPriorityJobs", true));
        addFilterTag("showLowPriorityJobs", priorityTags, "priorityTypes", "Low", preferenceStore.getBoolean("showLowPriorityJobs", true));

        // Status items take indexes 0 and 1, matching the two branches in statusListener.
        addFilterTag("showCompletedJobsForMenu", statusTags, "statusTypes", "Completed jobs", preferenceStore.getBoolean("showCompletedJobsForMenu", true));
        addFilterTag("showUnCompletedJobsForMenu", statusTags, "statusTypes", "Uncompleted jobs", preferenceStore.getBoolean("showUnCompletedJobsForMenu", true));

        // Time items take indexes 0 to 2, matching the branches in timeListener.
        addFilterTag("showPastJobsForMenu", timeTags, "timeTypes", "Past", preferenceStore.getBoolean("showPastJobsForMenu", true));
        addFilterTag("showCurrentJobsForMenu", timeTags, "timeTypes", "Current", preferenceStore.getBoolean("showCurrentJobsForMenu", true));
        addFilterTag("showUpcomingJobsForMenu", timeTags, "timeTypes", "Upcoming", preferenceStore.getBoolean("showUpcomingJobsForMenu", true));

        // isNew is false here because these selections were just loaded from the store and need no
        // write-back.
        refreshJobTypeTags(jobTypes, jobTypesLayout, false);

        jobTypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showJobTypeDialog(jobTypes, jobTypesLayout);
            }
        });

        // With no job types the button is hidden, so showJobTypeDialog's "No types found" toast is
        // reachable only if the list becomes empty after this check.
        if (jobTypes == null || jobTypes.size() <= 0) {
            jobTypesButton.setVisibility(View.GONE);
        }

        refreshPriorityTags(priorityTags, priorityLayout, false);

        priorityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same analytics event is logged for the priority, status and time buttons, so
                // they cannot be told apart in the logged data.
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showPriorityDialog(priorityTags, priorityLayout);
            }
        });

        refreshStatusTags(statusTags, statusLayout, false);

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showStatusDialog(statusTags, statusLayout);
            }
        });

        refreshTimeTags(timeTags, timeLayout, false);

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.logEvent("actionClick", "selectCustomerTypes", "From customer tags", getClass().getSimpleName());
                showTimeDialog(timeTags, timeLayout);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The confirm menu item ends the activity with RESULT_OK and no data Intent; the caller
        // must reread the filters from the stores, since every choice has already been saved.
        if (id == R.id.selectedTagKeys) {
            Intent returnIntent = null;
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (id == android.R.id.home) {
            // Delegates to onBackPressed, and the selections are not reverted because each change
            // was saved as it was made.
            onBackPressed();
        }

        // The superclass result is returned for both handled and unhandled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies a priority tick straight away: it updates the item at the clicked row and saves it
     * under the key for that index. For example, unticking Medium gives which=1 and writes "false"
     * to "showMediumPriorityJobs". An index above 2 updates the item but writes nothing.
     */
    DialogInterface.OnMultiChoiceClickListener priorityListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            ActionHistoryFilter item = priorityTags.get(which);
            item.setSelected(isChecked);

            if (which == 0) {
                preferenceStore.putString("showHighPriorityJobs", "" + isChecked);
            } else if (which == 1) {
                preferenceStore.putString("showMediumPriorityJobs", "" + isChecked);
            } else if (which == 2) {
                preferenceStore.putString("showLowPriorityJobs", "" + isChecked);
            }
        }
    };

    /**
     * Applies a status tick straight away; only indexes 0 and 1 have a preference key.
     */
    DialogInterface.OnMultiChoiceClickListener statusListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            ActionHistoryFilter item = statusTags.get(which);
            item.setSelected(isChecked);

            if (which == 0) {
                preferenceStore.putString("showCompletedJobsForMenu", "" + isChecked);
            } else if (which == 1) {
                preferenceStore.putString("showUnCompletedJobsForMenu", "" + isChecked);
            }
        }
    };

    /**
     * Applies a job-type tick by row index into the activity's jobTypes list, so the dialog's rows
     * must be built from that same list in the same order.
     */
    DialogInterface.OnMultiChoiceClickListener jobTypeListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            JobType jobType = jobTypes.get(which);
            jobType.setSelected(isChecked);
            jobTypeStore.setJobTypeSelected(jobType.getName(), isChecked);
        }
    };

    /**
     * Applies a time tick straight away, mapping indexes 0, 1 and 2 to the past, current and
     * upcoming keys.
     */
    DialogInterface.OnMultiChoiceClickListener timeListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            ActionHistoryFilter item = timeTags.get(which);
            item.setSelected(isChecked);

            if (which == 0) {
                preferenceStore.putString("showPastJobsForMenu", "" + isChecked);
            } else if (which == 1) {
                preferenceStore.putString("showCurrentJobsForMenu", "" + isChecked);
            } else if (which == 2) {
                preferenceStore.putString("showUpcomingJobsForMenu", "" + isChecked);
            }
        }
    };


    /**
     * Opens a multi-choice dialog over the given job types, with each box pre-checked from the
     * type's current selection. Changes are saved as boxes are ticked, and only OK rebuilds the
     * tag row. Any exception thrown while building or showing the dialog is swallowed.
     */
    protected void showJobTypeDialog(final List<JobType> jobTypes, final LinearLayout parentLayout) {
        try {
            if (jobTypes != null && jobTypes.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(JobsFilterActivity.this);
                dialogBuilder.setTitle("Select type");

                // Both arrays are sized to the list so that row i maps to jobTypes.get(i), the
                // index jobTypeListener relies on.
                String[] listItems = new String[jobTypes.size()];
                boolean[] available = new boolean[jobTypes.size()];

                for (int i = 0; i < jobTypes.size(); i++) {
                    JobType jobType = jobTypes.get(i);
                    // Prefixing with "" makes a null name display as the text "null" instead of
                    // failing.
                    listItems[i] = "" + jobType.getName();
                    available[i] = jobType != null && jobType.isSelected();
                }

                dialogBuilder.setMultiChoiceItems(listItems, available, jobTypeListener);

                dialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialogBuilder = null;
                                // The layout is cleared first because refreshJobTypeTags only
                                // appends; without this, confirming twice would duplicate every
                                // tag.
                                parentLayout.removeAllViews();
                                // Rebuilds from the activity's field, not the parameter, and
                                // passes isNew=true to write every type's selection back to the
                                // store.
                                refreshJobTypeTags(JobsFilterActivity.this.jobTypes, parentLayout, true);
                            }
                        });
                final AlertDialog alertDialogBuilder = dialogBuilder.create();
                alertDialogBuilder.show();
                // Set after show(), so only a tap outside is blocked from closing the dialog; the
                // OK button and back key still close it.
                alertDialogBuilder.setCanceledOnTouchOutside(false);
            } else {
                // Reached when the list is null or empty, so the dialog is never shown without
                // rows.
                Toast.makeText(JobsFilterActivity.this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Opens the priority dialog with boxes pre-checked from each item's selection; ticks go
     * through priorityListener, which saves them at once.
     */
    protected void showPriorityDialog(final List<ActionHistoryFilter> customerTypes, final LinearLayout parentLayout) {
        try {
            if (customerTypes != null && customerTypes.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(JobsFilterActivity.this);
                dialogBuilder.setTitle("Select priorities");

                String[] listItems = new String[customerTypes.size()];
                boolean[] available = new boolean[customerTypes.size()];

                for (int i = 0; i < customerTypes.size(); i++) {
                    ActionHistoryFilter customerType = customerTypes.get(i);
                    listItems[i] = "" + customerType.getLabel();
                    available[i] = customerType != null && customerType.isSelected();
                }

                dialogBuilder.setMultiChoiceItems(listItems, available, priorityListener);

                dialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialogBuilder = null;
                                parentLayout.removeAllViews();
                                // Rebuilds from the priorityTags field with isNew=true, saving all
                                // three priority keys again with their current values.
                                refreshPriorityTags(priorityTags, parentLayout, true);
                            }
                        });
                final AlertDialog alertDialogBuilder = dialogBuilder.create();
                alertDialogBuilder.show();
                alertDialogBuilder.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(JobsFilterActivity.this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the status dialog; ticks are saved by statusListener as they happen.
     */
    protected void showStatusDialog(final List<ActionHistoryFilter> customerListType, final LinearLayout parentLayout) {
        try {
            if (customerListType != null && customerListType.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(JobsFilterActivity.this);
                dialogBuilder.setTitle("Select status");

                String[] listItems = new String[customerListType.size()];
                boolean[] available = new boolean[customerListType.size()];

                for (int i = 0; i < customerListType.size(); i++) {
                    ActionHistoryFilter customerType = customerListType.get(i);
                    listItems[i] = "" + customerType.getLabel();
                    available[i] = customerType != null && customerType.isSelected();
                }

                dialogBuilder.setMultiChoiceItems(listItems, available, statusListener);

                dialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialogBuilder = null;
                                parentLayout.removeAllViews();
                                // Status tags are rebuilt with refreshPriorityTags, which gives
                                // the same tag views and writes each status item under its own key
                                // because the key comes from the item.
                                refreshPriorityTags(statusTags, parentLayout, true);
                            }
                        });
                final AlertDialog alertDialogBuilder = dialogBuilder.create();
                alertDialogBuilder.show();
                alertDialogBuilder.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(JobsFilterActivity.this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the time dialog; ticks are saved by timeListener as they happen.
     */
    protected void showTimeDialog(final List<ActionHistoryFilter> customerTypes, final LinearLayout parentLayout) {
        try {
            if (customerTypes != null && customerTypes.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(JobsFilterActivity.this);
                dialogBuilder.setTitle("Select by time");

                String[] listItems = new String[customerTypes.size()];
                boolean[] available = new boolean[customerTypes.size()];

                for (int i = 0; i < customerTypes.size(); i++) {
                    ActionHistoryFilter customerType = customerTypes.get(i);
                    listItems[i] = "" + customerType.getLabel();
                    available[i] = customerType != null && customerType.isSelected();
                }

                dialogBuilder.setMultiChoiceItems(listItems, available, timeListener);

                dialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialogBuilder = null;
                                parentLayout.removeAllViews();
                                // Like the status dialog, this rebuilds through
                                // refreshPriorityTags with isNew=true, so each time item is saved
                                // under its own key.
                                refreshPriorityTags(timeTags, parentLayout, true);
                            }
                        });
                final AlertDialog alertDialogBuilder = dialogBuilder.create();
                alertDialogBuilder.show();
                alertDialogBuilder.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(JobsFilterActivity.this, "No types found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }
}
