/*
 * Lets the user choose which entries of one day plan a stored filter record keeps, and switch that
 * filter on or off. The entries are the Customers entry and the custom types behind the plan's
 * custom entities. onCreate loads the plan and any record for the plan id from the intent,
 * restores the saved selection into selectedIds, and builds the selectable entries from the plan.
 * The switch, the multi-choice dialog and each tag's close button all change the shared
 * selectedIds list and the dayPlanFilter record, and most of them save it through
 * filterRepository. The menu either opens a reset confirmation or finishes with a "validFilter"
 * result.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.ApprovalRecordRepository;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.DayPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DayPlanFilterActivity extends BaseActivity {
    private DayPlanRepository dayPlanRepository;
    private DayPlan dayPlan;
    private LayoutInflater layoutInflater;
    private CustomEntityDao customEntityDao;
    private CustomEntityStore customTypeRepository;
    /**
     * Label for each selectable entry, keyed by id: key 0 is the Customers entry and every other
     * key is a custom type id.
     */
    private HashMap<Long, String> itemNames;
    private Button selectShowItemsButton;
    /**
     * Current selection shared by the dialog listener, the tag close buttons and every record
     * write; id 0 stands for Customers.
     */
    private ArrayList<Long> selectedIds;
    /**
     * Row order of the selection dialog, so dialog row index which maps to itemIds.get(which).
     */
    private ArrayList<Long> itemIds;
    private AlertDialog.Builder dialogBuilder;
    private ImageView filterSwitchView;
    /**
     * Stored filter record for this plan; it stays null until the switch creates one when no
     * record exists.
     */
    private ApprovalRecord dayPlanFilter;
    private boolean filterEnabled;
    private LinearLayout selectedItemsLayout;
    /**
     * Stays 0 when the intent has no "dayPlanId" extra, and 0 is then used for both the plan and
     * the filter lookups.
     */
    private Long dayPlanId = Long.valueOf(0);
    private boolean customersIncluded;
    private boolean hasFilter;
    private ApprovalRecordRepository filterRepository;

    /**
     * Edits selectedIds as each row is ticked, before OK is pressed. The argument is a Long, so
     * remove(Object) runs and drops the first equal id rather than an index.
     */
    DialogInterface.OnMultiChoiceClickListener itemChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked) {
                selectedIds.add(itemIds.get(which));

            } else {
                selectedIds.remove(itemIds.get(which));

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dayplan_filter_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setTitle("DayPlan Filter");
        dayPlanRepository = DayPlanRepository.getInstance(getApplicationContext());
        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        customTypeRepository = CustomEntityStore.getInstance(getApplicationContext());
        PreferenceStore.getInstance(getApplicationContext());
        filterRepository = ApprovalRecordRepository.getInstance(getApplicationContext());
        selectedIds = new ArrayList<Long>();
        itemIds = new ArrayList<Long>();
        selectShowItemsButton = findViewById(R.id.select_show_items);
        filterSwitchView = findViewById(R.id.filter_switch);
        selectedItemsLayout = findViewById(R.id.selectedItems);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Bundle mBundle;
        if (getIntent().hasExtra("dayPlanId")) {
            mBundle = getIntent().getExtras();
            dayPlanId = mBundle.getLong("dayPlanId", Long.valueOf(0));
        }
        dayPlan = dayPlanRepository.getDayPlan(dayPlanId);
        selectedIds = new ArrayList<Long>();
        itemNames = new HashMap<Long, String>();
        // Only when a record exists are the enabled flag, the Customers flag and the saved ids
        // read back; otherwise they keep their false defaults.
        hasFilter = filterRepository.hasRecord(dayPlanId);
        if (hasFilter) {
            dayPlanFilter = filterRepository.getFilter(dayPlanId);
            if (dayPlanFilter != null) {
                filterEnabled = dayPlanFilter.isEnabled();
                customersIncluded = dayPlanFilter.isCustomersIncluded();
            }
        }

        if (hasFilter) {
            // The Customers entry and the custom type ids are restored whenever the record has
            // them, whether or not the filter is enabled.
            if (customersIncluded) {
                selectedIds.add(Long.valueOf(0));
            }
            if (dayPlanFilter != null) {
                // Stored as a comma list, e.g. "4, 9" restores ids 4 and 9 after trimming;
                // Long.parseLong throws on any non-numeric part.
                String strCustomerTypes = dayPlanFilter.getCustomEntitySpecIds();

                if (!TextUtils.isEmpty(strCustomerTypes)) {
                    String[] customerTypeIds = strCustomerTypes.split(",");
                    for (String customerTypeId : customerTypeIds) {
                        selectedIds.add(Long.parseLong(customerTypeId.trim()));
                    }
                }
            }
        }

        // Entries come from the plan itself: any customer ids add the Customers entry, and each
        // custom entity adds the name of its custom type.
        String strCustomEntityIds = dayPlan.getCustomEntityIds();
        if (!TextUtils.isEmpty(dayPlan.getCustomerIds())) {
            // id 0 stands for the Customers entry
            itemNames.put(Long.valueOf(0), "Customers");
        }
        if (!TextUtils.isEmpty(strCustomEntityIds)) {
            String[] customerTypeIds = strCustomEntityIds.split(",");
            for (String customerTypeId : customerTypeIds) {
                CustomEntity customEntity = customEntityDao.getCustomEntity(Long.parseLong(customerTypeId.trim()));
                // Keyed by the custom type id, not the entity id, so entities 11 and 12 that share
                // type 5 give a single entry 5.
                CustomType customType = customTypeRepository.getCustomType(customEntity.getSpecId());
                String customTypeName = customType.getName();
                itemNames.put(customType.getId(), customTypeName);
            }
        }
        if (itemNames.size() > 0) {
            // Dialog rows follow HashMap key order, not the order in which the plan lists its
            // entities.
            itemIds.addAll(new ArrayList<Long>(itemNames.keySet()));
        }
        // Tags are hidden by default and shown only when the stored filter is enabled.
        selectedItemsLayout.setVisibility(View.GONE);
        if (filterEnabled) {
            filterSwitchView.setImageResource(R.drawable.on);
            selectShowItemsButton.setVisibility(View.VISIBLE);
            selectedItemsLayout.setVisibility(View.VISIBLE);
        } else {

            filterSwitchView.setImageResource(R.drawable.off);
            selectShowItemsButton.setVisibility(View.GONE);

        }
        // Each click flips the enabled state and saves the record. An existing record supplies the
        // current state; without one, a blank record for this plan is made, so the first click
        // turns it on.
        filterSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dayPlanFilter != null) {
                    filterEnabled = dayPlanFilter.isEnabled();


                } else {
                    dayPlanFilter = new ApprovalRecord();
                    dayPlanFilter.setCustomEntitySpecIds("");
                    dayPlanFilter.setCustomersIncluded(Boolean.FALSE);
                    dayPlanFilter.setDayPlanId(dayPlanId);

                }
                if (filterEnabled) {
                    dayPlanFilter.setEnabled(false);
                    filterEnabled = false;
                    filterSwitchView.setImageResource(R.drawable.off);
                    selectShowItemsButton.setVisibility(View.GONE);
                    selectedItemsLayout.setVisibility(View.GONE);
                } else {
                    dayPlanFilter.setEnabled(true);
                    filterEnabled = true;
                    filterSwitchView.setImageResource(R.drawable.on);
                    selectShowItemsButton.setVisibility(View.VISIBLE);
                    selectedItemsLayout.setVisibility(View.VISIBLE);
                }
                filterRepository.saveFilter(dayPlanFilter);

            }
        });
        selectShowItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemSelectionDialog(itemIds, selectedIds, selectedItemsLayout);
            }
        });
        // Draws a tag for each restored selection even when the filter is off, though the layout
        // stays hidden then.
        addSelectedTags(selectedIds, selectedItemsLayout,false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_tags, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // clearTagKeys asks before resetting; selectedTagKeys ends the screen through applyFilter.
        if (id == R.id.clearTagKeys) {
            showResetConfirmation();
        } else if (id == R.id.selectedTagKeys) {
            applyFilter();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        AppUtils.checkDeviceSettings(getApplicationContext());
        AppUtils.refreshBackgroundServices(getApplicationContext());
        EffortApplication.activityResumed();
    }

    /**
     * Only the in-memory selection, record and views are reset on OK; nothing here calls
     * saveFilter, so the stored record keeps its values until a later save.
     */
    public void showResetConfirmation() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Are you sure you want to Reset filters? ")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        selectedIds.clear();
                        if (dayPlanFilter != null) {
                            dayPlanFilter.setEnabled(false);
                            dayPlanFilter.setCustomEntitySpecIds("");
                            dayPlanFilter.setCustomersIncluded(Boolean.FALSE);
                            dayPlanFilter.setDayPlanId(dayPlanId);
                        }
                        filterSwitchView.setImageResource(R.drawable.off);
                        if (selectedItemsLayout != null) {
                            selectedItemsLayout.removeAllViews();
                        }
                        selectShowItemsButton.setVisibility(View.GONE);


                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();

                    }
                })
                .create();

        // Touching outside does not close the dialog, so the user must pick OK or CANCEL.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds one removable tag for an id, labelled "Customers" for 0 or with the custom type name
     * otherwise. The id, the tag view and its parent are kept as tags on the close button for the
     * click handler to read back.
     */
    protected View createTagView(Long customerType, final LinearLayout parent) {
        View second = layoutInflater.inflate(R.layout.selected_tag_view, null);
        TextView textView = (TextView) second
                .findViewById(R.id.selectedTagText);
        ImageButton buttonView = (ImageButton) second
                .findViewById(R.id.closeButton);
        if (customerType.longValue() == 0) {
            textView.setText("Customers");
        } else {
            textView.setText(customTypeRepository
                    .getCustomType(customerType).getName());
        }


        buttonView.setTag(R.id.selected_customer_type_item, customerType);
        buttonView.setTag(R.id.selected_customer_type_view, second);
        buttonView.setTag(R.id.selected_customer_type_view_parent, parent);
        buttonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing a tag drops its id, rebuilds the record from what is left, saves it and
                // removes the tag. Example: selectedIds [0, 5, 7], close 5, gives customers
                // included and spec ids "7".
                Long selectedItem = (Long) v
                        .getTag(R.id.selected_customer_type_item);
                if (selectedIds.contains(selectedItem)) {
                    selectedIds.remove(selectedItem);
                }
                if (selectedIds.size() > 0 && selectedIds.contains(Long.valueOf(0))) {
                    dayPlanFilter.setCustomersIncluded(true);
                } else {
                    dayPlanFilter.setCustomersIncluded(false);
                }
                ArrayList<Long> temp = new ArrayList<>();
                temp.addAll(selectedIds);
                String strSelectedItems = "";
                if (temp.size() > 0) {
                    if (temp.contains(Long.valueOf(0))) {
                        // Id 0 is carried by the Customers flag, not the id list, so it is taken
                        // out before joining.
                        temp.remove(Long.valueOf(0));
                    }
                    if (temp.size() > 0) {
                        // TextUtils.join writes ids comma-separated without spaces, the form
                        // onCreate splits again.
                        strSelectedItems = TextUtils.join(",", temp);
                    }
                }

                dayPlanFilter.setCustomEntitySpecIds(strSelectedItems);
                filterRepository.saveFilter(dayPlanFilter);

                View relatedViewGroup = (View) v
                        .getTag(R.id.selected_customer_type_view);
                parent.removeView(relatedViewGroup);
            }
        });
        return second;

    }

    /**
     * Returns validFilter true only when the record is enabled and selects Customers or at least
     * one custom type. An enabled record with nothing selected is stored as disabled and returns
     * false; a null record returns false with no save.
     */
    public void applyFilter() {
        Intent intent = new Intent();

        boolean valid = false;
        if (dayPlanFilter != null) {
            if (dayPlanFilter.isEnabled() && (dayPlanFilter.isCustomersIncluded() || !TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds()))) {
                valid = true;
            } else {
                dayPlanFilter.setEnabled(false);
                filterRepository.saveFilter(dayPlanFilter);
            }
        }
        intent.putExtra("validFilter", valid);

        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Lists the labels from itemNames in itemList order and pre-ticks rows whose ids are in
     * selectedItems. An empty or null itemList shows a toast instead of the dialog.
     */
    private void showItemSelectionDialog(final List<Long> itemList, final List<Long> selectedItems, final LinearLayout container) {
        try {
            if (itemList != null && itemList.size() > 0) {
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle("Select Items");
                String[] items = new String[itemList.size()];
                boolean[] checkedItems = new boolean[items.length];
                for (int index = 0; index < itemList.size(); index++) {
                    items[index] = itemNames.get(itemList.get(index));
                    // With an empty selection every row starts unticked.
                    if (selectedItems.size() > 0) {

                        if (selectedItems.contains(itemList.get(index))) {
                            checkedItems[index] = true;
                        } else {
                            checkedItems[index] = false;
                        }
                    } else {
                        checkedItems[index] = false;
                    }
                }
                // Ticks change selectedIds at once through itemChoiceListener; OK only writes and
                // redraws what is already there.
                dialogBuilder.setMultiChoiceItems(items, checkedItems, itemChoiceListener);

                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogBuilder = null;
                        // Tags are always redrawn from selectedIds. The record is rewritten from
                        // selectedIds, so clearing every row and pressing OK stores an empty
                        // selection.
                        container.removeAllViews();
                        if (dayPlanFilter != null) {
                            // The Customers flag follows whether id 0 is selected, and the custom
                            // type ids are written separately.
                            if (selectedIds.contains(Long.valueOf(0))) {
                                dayPlanFilter.setCustomersIncluded(true);
                            } else {
                                dayPlanFilter.setCustomersIncluded(false);
                            }
                            ArrayList<Long> temp = new ArrayList<>();
                            temp.addAll(selectedIds);
                            String strSelectedItems = "";
                            if (temp.size() > 0) {
                                if (temp.contains(Long.valueOf(0))) {
                                    temp.remove(Long.valueOf(0));
                                }
                                if (temp.size() > 0) {
                                    strSelectedItems = TextUtils.join(",", temp);
                                }
                            }

                            dayPlanFilter.setCustomEntitySpecIds(strSelectedItems);
                            // Saved only when a record exists; with a null record the tags are
                            // still redrawn but nothing is stored.
                            filterRepository.saveFilter(dayPlanFilter);

                        }
                        // The container was emptied above, so tags are not duplicated on redraw.
                        addSelectedTags(selectedIds, container,true);
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
            } else {
                Toast.makeText(this, "No Customers and Custom Entities found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Appends one tag per id in list order without clearing the container first, so callers that
     * redraw must remove old tags. A null or empty list adds nothing, and a null container skips
     * every add.
     */
    private void addSelectedTags(List<Long> customerTypeIds, LinearLayout container,boolean selected) {
        if (customerTypeIds != null && customerTypeIds.size() > 0) {
            for (int index = 0; index < customerTypeIds.size(); index++) {

                if (container != null) {
                    container.addView(createTagView(customerTypeIds
                            .get(index), container));
                }
            }
        }
    }
}
