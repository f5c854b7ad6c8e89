/*
 * Shows a checklist of supplementary items built from the discount items passed in the intent, and
 * returns the ids the user checked. onCreate restores or creates checkedMap and reads the intent
 * extras. It then runs one of two loaders, depending on whether the form spec is configured, and
 * hands the resulting list of id-to-attributes maps to ItemsAdapter. The adapter flattens those
 * maps into one row per entry, and onBindViewHolder sets each row's checkbox and quantity through
 * one of four bind helpers, which may also write into checkedMap. checkedMap is keyed by the item
 * id as a string and is shared by binding, the checkbox listeners, onSaveInstanceState and
 * onOKButtonClick, which returns the checked ids as "localEntityIds".
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.DatabaseHelper;
import in.dorsanex.effortplus.y3.FormLookup;

public class SupplementaryMultiItemsActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    RecyclerView recyclerView;
    /**
     * Set by the loader that runs; joined back into a comma-separated string to fetch the item
     * group.
     */
    List<String> selectedIds;
    private Toolbar toolbar;
    /**
     * Maps an item id string to its checkbox state. A key mapped to false records that the user
     * cleared the box, and isPicked treats that as overriding pickedSupplementaryItems.
     */
    private HashMap<String, Boolean> checkedMap;
    private RecyclerView.Adapter adapter;
    private TextView emptyView;
    private ProgressBar progressSpinner;
    private CustomEntityDao itemStore;
    ContractStore itemRepository;
    List<DiscountItem> discountItems;

    /**
     * Intent extra read by isPicked, which splits it on runs of non-digits, so any separator
     * between ids works.
     */
    String pickedSupplementaryItems;

    FormLookup formSpecRepository;
    /**
     * Accumulates item ids across all discount items; it starts empty so the first append needs no
     * leading comma. It is a field and is not reset inside the loaders; onCreate calls exactly one
     * loader, once.
     */
    String selectedIdsCsv = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entities_multiselect);
        EffortApplication.setCurrentActivityName(null);

        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        DatabaseHelper.getInstance(getApplicationContext());
        itemStore = CustomEntityDao.getInstance(getApplicationContext());
        ContractStore.getInstance(getApplicationContext());
        itemRepository = ContractStore.getInstance(getApplicationContext());
        formSpecRepository = FormLookup.getInstance(getApplicationContext());

        // After recreation the saved states come back; on a first start the map is empty, so
        // initial checks come only from the bind helpers.
        if (savedInstanceState != null) {
            checkedMap = (HashMap<String, Boolean>) savedInstanceState.getSerializable("checkedMap");
        } else {
            String[] checkedItemsIdsArray = getIntent().getStringArrayExtra("ids");
            checkedMap = new HashMap<>();
        }
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Supplementary Items");
        emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No Supplementary Items.");
        recyclerView = findViewById(R.id.entitiesRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // When this extra is absent or empty, both loaders return an empty list and the empty view
        // is shown.
        discountItems = (List<DiscountItem>) getIntent().getSerializableExtra("discountItems");
        pickedSupplementaryItems = getIntent().getStringExtra("pickedSupplementaryItems");

        // The same isConfigured test is repeated per row in onBindViewHolder to choose the bind
        // path, so loading and binding stay on the same branch.
        boolean isFormSpec = formSpecRepository.isConfigured(getIntent().getStringExtra("formSpecUniqueId"));
        List<Map<Long, List<AttributeValue>>> groups = new ArrayList<>();

        if (isFormSpec) {
            groups = loadItemsForFormSpec(formSpecRepository, getIntent().getStringExtra("formSpecUniqueId"), getIntent().getLongExtra("formSpecId",0),
                    getIntent().getStringExtra("customer"), getIntent().getStringExtra("date"));
        } else {
            groups = loadItemsForUniqueId(getIntent().getStringExtra("formSpecUniqueId"), getIntent().getStringExtra("customer"),
                    getIntent().getStringExtra("date"));
        }

        // The adapter is still created for an empty list; getItemCount is then 0 and only the
        // empty view is visible.
        if (groups != null && groups.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        adapter = new ItemsAdapter(groups);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Resolves a contract-id string through the linked form spec (left empty when there is no
     * link), then a customer category through the current field spec. Without a category it
     * returns an empty list. Otherwise it collects item ids for every discount item that has both
     * a quantity and an item id, filters them by customer and fetches them as one group. The
     * returned list therefore holds zero or one map.
     */
    public List<Map<Long, List<AttributeValue>>> loadItemsForFormSpec(FormLookup formSpecRepository, String formSpecUniqueId, Long formSpecId, String customerUniqueId, String orderDate){

        String formSpecUniqueId2 = formSpecRepository.getLinkedFormSpecId(formSpecUniqueId);
        String contractCsv = "";
        if (formSpecUniqueId2 != null) {
            // This field map is looked up under the linked form spec and used only to find the
            // contract ids.
            HashMap<Integer, Long> fields = formSpecRepository.getFieldIds(Long.parseLong(formSpecUniqueId2), 4);
            contractCsv = itemRepository.getContractIds(fields, Long.valueOf(formSpecUniqueId2), formSpecUniqueId, orderDate);
        }
        Long currentFormSpecId  = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpecId(formSpecId,formSpecRepository.getLinkedUniqueId(formSpecUniqueId));
        String customerCategory = "";
        // Reused by every later repository call in this method. It stays empty when
        // currentFormSpecId is null, but then customerCategory also stays empty and nothing below
        // runs.
        HashMap<Integer, Long> fields = new HashMap<>();
        if (currentFormSpecId != null) {
            fields = formSpecRepository.getFieldIds(currentFormSpecId, 6);
            customerCategory = itemRepository.getCustomerCategory(fields, formSpecUniqueId, contractCsv,currentFormSpecId);
        }
        List<Map<Long, List<AttributeValue>>> groups = new ArrayList<>();
        if (!TextUtils.isEmpty(customerCategory)) {
            if (discountItems != null && discountItems.size() > 0) {
                Map<String, List<AttributeValue>> contractGroupedAttributes = new HashMap<String, List<AttributeValue>>();

                for (int i = 0; i < discountItems.size(); i++) {
                    if (discountItems.get(i).getQuantity() != null && discountItems.get(i).getItemId() != null) {
                        // A quantity that is not numeric throws NumberFormatException here, which
                        // is not caught and ends onCreate.
                        double fqDouble = Double.parseDouble(discountItems.get(i).getQuantity());
                        String csv = itemRepository.getItemIdsCsv(fields, formSpecUniqueId, customerCategory, discountItems.get(i).getItemId(), fqDouble, discountItems.get(i).getDiscountType());
                        // Example: selectedIdsCsv "" with csv "5,6" gives "5,6"; then csv "7"
                        // gives "5,6,7"; an empty csv leaves it unchanged, so no stray commas
                        // appear.
                        if (!TextUtils.isEmpty(selectedIdsCsv) && !TextUtils.isEmpty(csv)) {
                            selectedIdsCsv = selectedIdsCsv + "," + csv;
                        } else {
                            selectedIdsCsv = selectedIdsCsv + csv;
                        }
                    }
                }
                if (!TextUtils.isEmpty(selectedIdsCsv)) {
                    selectedIdsCsv = itemStore.normalizeIdsCsv(selectedIdsCsv);
                    selectedIds = itemRepository.getSelectedIds(fields, formSpecUniqueId, selectedIdsCsv, customerUniqueId);
                    // A null group is not added, so callers see either an empty list or a single
                    // map.
                    Map<Long, List<AttributeValue>> group = itemRepository.getItemGroup(fields, formSpecUniqueId, TextUtils.join(",", selectedIds));
                    if (group != null) {
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Same flow as loadItemsForFormSpec, but every query is keyed only by the unique id, with no
     * field-map lookup, and the contract and category queries always run.
     */
    public List<Map<Long, List<AttributeValue>>> loadItemsForUniqueId(String formSpecUniqueId, String customerUniqueId, String orderDate){

        String contractCsv = itemRepository.getContractIdsByUniqueId(formSpecUniqueId, orderDate);
        String customerCategory = itemRepository.getCustomerCategoryByUniqueId(formSpecUniqueId, contractCsv);
        List<Map<Long, List<AttributeValue>>> groups = new ArrayList<>();
        if (!TextUtils.isEmpty(customerCategory)) {
            if (discountItems != null && discountItems.size() > 0) {
                Map<String, List<AttributeValue>> contractGroupedAttributes = new HashMap<String, List<AttributeValue>>();

                for (int i = 0; i < discountItems.size(); i++) {
                    if (discountItems.get(i).getQuantity() != null && discountItems.get(i).getItemId() != null) {
                        double fqDouble = Double.parseDouble(discountItems.get(i).getQuantity());
                        String csv = itemRepository.getItemIdsCsvByUniqueId(formSpecUniqueId, customerCategory, discountItems.get(i).getItemId(), fqDouble, discountItems.get(i).getDiscountType());
                        if (!TextUtils.isEmpty(selectedIdsCsv) && !TextUtils.isEmpty(csv)) {
                            selectedIdsCsv = selectedIdsCsv + "," + csv;
                        } else {
                            selectedIdsCsv = selectedIdsCsv + csv;
                        }
                    }
                }
                if (!TextUtils.isEmpty(selectedIdsCsv)) {
                    selectedIdsCsv = itemStore.normalizeIdsCsv(selectedIdsCsv);
                    selectedIds = itemRepository.getSelectedIdsByUniqueId(formSpecUniqueId, selectedIdsCsv, customerUniqueId);
                    Map<Long, List<AttributeValue>> group = itemRepository.getItemGroupByUniqueId(formSpecUniqueId, TextUtils.join(",", selectedIds));
                    if (group != null) {
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Reuses the shared entities menu and hides four of its items; any other items in that menu
     * stay visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.entities, menu);
        menu.findItem(R.id.pickNone).setVisible(false);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        menu.findItem(R.id.filterByEmployee).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    /**
     * Returns the keys whose value is true, parsed back to Long. The keys are the "" + itemId
     * strings written by the adapter, so parsing succeeds. Their order follows HashMap iteration,
     * not row order.
     */
    public void onOKButtonClick(View view) {
        ArrayList<Long> checkedIds = new ArrayList<Long>();
        for (String key : checkedMap.keySet()) {
            if (checkedMap.get(key)) {
                checkedIds.add(Long.parseLong(key));
            }
        }
        Intent data = new Intent();
        data.putExtra("localEntityIds", checkedIds);
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onClick(View arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without setResult gives the caller RESULT_CANCELED, so selections made here
        // are dropped.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the item id string that onBindViewHolder places on the checkbox.
        String id = (String) buttonView.getTag();
        checkedMap.put(id, isChecked);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so checks survive rotation and process recreation.
        outState.putSerializable("checkedMap", checkedMap);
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
        EffortApplication.activityResumed();
    }

    public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemViewHolder> {
        private List<Map<Long, List<AttributeValue>>> groups;
        private List<List<AttributeValue>> values;
        private List<Long> keys;

        /**
         * Flattens every group map into the parallel lists keys and values, so position i in the
         * list shows keys[i] with values[i]. Rows within one map follow that map's iteration
         * order. groups must be non-null.
         */
        public ItemsAdapter(List<Map<Long, List<AttributeValue>>> groups) {
            this.groups = groups;
            keys = new ArrayList<>();
            values = new ArrayList<>();
            if (this.groups.size() > 0) {

                for (int i = 0; i < this.groups.size(); i++) {
                    Iterator it = this.groups.get(i).entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        values.add((List<AttributeValue>) pair.getValue());
                        keys.add((Long) pair.getKey());
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return keys.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final LinearLayout container;
            public TextView titleView;
            public TextView quantityView;
            public ImageButton viewButton;
            public CheckBox checkBox;


            public ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.multiListItem);
                titleView = itemView.findViewById(R.id.titleTextView);
                quantityView = itemView.findViewById(R.id.quantity);
                viewButton = itemView.findViewById(R.id.viewButton);
                checkBox = itemView.findViewById(R.id.checkBox);
                container.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
            }
        }

        @Override
        public ItemsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_supplementary_items, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Seeds the checkbox from checkedMap, then lets a bind helper chosen by form spec
            // override the checkbox and fill the quantity. For a unique id that matches no branch,
            // the row keeps only the checkedMap state and shows no quantity. When the form spec is
            // not configured, formSpecUniqueId must be non-null for the equalsIgnoreCase checks.
            Long formSpecId = null;
            HashMap<Integer, Long> fields = new HashMap<>();
            List<AttributeValue> attributeValueList = new ArrayList<AttributeValue>();

            String formSpecUniqueId=getIntent().getStringExtra("formSpecUniqueId");
            Long itemId = keys.get(position);
            List<AttributeValue> entityIds = values.get(position);

            holder.container.setTag(R.id.entiy_item_id, itemId);
            holder.viewButton.setVisibility(View.GONE);
            holder.checkBox.setTag("" + itemId);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(Boolean.TRUE.equals(checkedMap.get("" + itemId)));
            holder.checkBox.setEnabled(true);
            // The title comes from the first attribute, so every value list must be non-empty.
            holder.titleView.setText(entityIds.get(0).getTitle());

            if (formSpecRepository.isConfigured(formSpecUniqueId)) {
                String formSpecUniqueId2 = formSpecRepository.getLinkedUniqueId(formSpecUniqueId);
                // A null formSpecId leaves fields empty, and bindRowFields then changes neither
                // the checkbox nor the quantity.
                formSpecId = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpecId(getIntent().getLongExtra("formSpecId",0), formSpecUniqueId2);
                if (formSpecId != null) {
                    fields = formSpecRepository.getFieldIds(formSpecId,6);
                }
                bindRowFields(fields, holder, itemId, entityIds);
            } else if (formSpecUniqueId.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {
                // forms without a configured field mapping use fixed field ids
                bindSecondFormFields(holder, itemId, entityIds);
            } else if (formSpecUniqueId.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
                bindFirstFormFields(holder, itemId, entityIds);
            } else if (formSpecUniqueId.equalsIgnoreCase("44c07860-1872-400b-86f2-d5486e7a3bf2")) {
                bindThirdFormFields(holder, itemId, entityIds);
            }

            // The listener is attached only after the bind helpers call setChecked. The previous
            // row's listener is cleared before that, so setChecked there records nothing.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String id = (String) buttonView.getTag();
                    checkedMap.put(id, isChecked);
                }
            });
        }

        /**
         * Walks the row's attributes and picks out the selection field and the quantity field by
         * looking them up under keys 10 and 19 of the field map. A selection value of "true", in
         * any case, checks the box, disables it so it cannot be cleared, and writes true into
         * checkedMap so onOKButtonClick returns it.
         */
        private void bindRowFields(HashMap<Integer, Long> fieldis, ItemViewHolder holder, Long itemId,List<AttributeValue> attributeValues) {

            for (AttributeValue attributeValue : attributeValues) {

                // When the mapping has no key 10, get returns null and no attribute matches, so
                // the box keeps the state set from checkedMap. getFieldId must be non-null.
                if (attributeValue.getFieldSpecId().equals(fieldis.get(10))) {
                    // getValue must be non-null. Example: "TRUE" gives isSelected true, while
                    // "false" or "yes" give false.
                    Boolean isSelected = (attributeValue.getValue().equalsIgnoreCase("true")) ? true : false;
                    // The box is checked when the item is preselected, was checked earlier in
                    // checkedMap, or its id appears in pickedSupplementaryItems and was not cleared.
                    // pickedSupplementaryItems must be non-null here.
                    holder.checkBox.setChecked(isSelected || (checkedMap.size() > 0 && Boolean.TRUE.equals(checkedMap.get("" + itemId))) || (isPicked(itemId))? true : false);
                    // Only preselected items are locked; items that are merely picked or checked
                    // earlier stay editable.
                    holder.checkBox.setEnabled(!isSelected);
                    // Writing true while binding makes picked ids part of the result even if the
                    // user never touches them. A later clear stores false, which isPicked honours,
                    // so the row stays cleared on rebind.
                    if (isSelected || isPicked(itemId)) {
                        checkedMap.put("" + itemId, true);
                    }
                } else if (attributeValue.getFieldSpecId().equals(fieldis.get(19))) {
                    holder.quantityView.setText(attributeValue.getValue());
                }
            }
        }
    }

    /**
     * True when the id appears as a whole id in pickedSupplementaryItems and the user has not
     * cleared it in checkedMap.
     */
    private boolean isPicked(Long itemId) {
        // Example: with "12" mapped to false, item 12 is reported as not picked whatever
        // pickedSupplementaryItems contains.
        if (Boolean.FALSE.equals(checkedMap.get("" + itemId))) {
            return false;
        }
        // Whole ids are compared: "12, 7;30" splits into "12", "7" and "30", so item 3 does not
        // match "30". A leading separator yields an empty first token, which never equals an id.
        for (String id : pickedSupplementaryItems.split("\\D+")) {
            if (id.equals(String.valueOf(itemId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same selection and quantity rules as bindRowFields, but matches fixed field ids
     * by their string form instead of a looked-up field map. getFieldSpecId must be non-null.
     */
    private void bindFirstFormFields(ItemsAdapter.ItemViewHolder holder, Long itemId, List<AttributeValue> attributeValues) {

        for (AttributeValue attributeValue : attributeValues) {

            switch (attributeValue.getFieldSpecId().toString()) {
                case "161995": {
                    Boolean isSelected = (attributeValue.getValue().equalsIgnoreCase("true")) ? true : false;
                    holder.checkBox.setChecked(isSelected || (checkedMap.size() > 0 && Boolean.TRUE.equals(checkedMap.get("" + itemId))) || (isPicked(itemId))? true : false);
                    holder.checkBox.setEnabled(!isSelected);
                    if (isSelected || isPicked(itemId)) {
                        checkedMap.put("" + itemId, true);
                    }
                }
                break;
                case "161994": {
                    holder.quantityView.setText(attributeValue.getValue());
                }
                break;
            }
        }
    }

    /**
     * Same rules as bindFirstFormFields, using this form's own pair of fixed field ids.
     */
    private void bindSecondFormFields(ItemsAdapter.ItemViewHolder holder, Long itemId, List<AttributeValue> attributeValues) {

        for (AttributeValue attributeValue : attributeValues) {

            switch (attributeValue.getFieldSpecId().toString()) {
                case "166312":
                    Boolean isSelected = (attributeValue.getValue().equalsIgnoreCase("true")) ? true : false;
                    holder.checkBox.setChecked(isSelected || (checkedMap.size() > 0 && Boolean.TRUE.equals(checkedMap.get("" + itemId))) || (isPicked(itemId)) ? true : false);
                    holder.checkBox.setEnabled(!isSelected);
                    if (isSelected || isPicked(itemId)) {
                        checkedMap.put("" + itemId, true);
                    }
                    break;
                case "166311": {
                    holder.quantityView.setText(attributeValue.getValue());
                }
                break;
            }
        }
    }

    /**
     * Same rules as bindFirstFormFields, using this form's own pair of fixed field ids.
     */
    private void bindThirdFormFields(ItemsAdapter.ItemViewHolder holder, Long itemId, List<AttributeValue> attributeValues) {

        for (AttributeValue attributeValue : attributeValues) {

            switch (attributeValue.getFieldSpecId().toString()) {
                case "169046":
                    Boolean isSelected = (attributeValue.getValue().equalsIgnoreCase("true")) ? true : false;
                    holder.checkBox.setChecked(isSelected || (checkedMap.size() > 0 && Boolean.TRUE.equals(checkedMap.get("" + itemId))) || (isPicked(itemId))? true : false);
                    holder.checkBox.setEnabled(!isSelected);
                    if (isSelected || isPicked(itemId)) {
                        checkedMap.put("" + itemId, true);
                    }
                    break;
                case "169045": {
                    holder.quantityView.setText(attributeValue.getValue());
                }
                break;
            }
        }
    }
}
