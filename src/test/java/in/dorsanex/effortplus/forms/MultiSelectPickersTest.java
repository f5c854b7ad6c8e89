package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SupplementaryMultiItemsActivity;
import in.dorsanex.effortplus.WorkFlowSpecsActivity;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.y3.CustomEntityDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jobs 27 and 30, the two multi-select pickers that hand checked ids back: the supplementary
 * (free) items an order earns, and the workflow specs (form templates).
 */
public class MultiSelectPickersTest extends FormsTestBase {

    // ---- job 27: supplementary items (the contract valid at the order date gives the customer
    // category, each ordered item and quantity the items it earns; OK returns the checked ones)

    /**
     * A sales order whose "Items" field reads the contract form (links) and maps the roles of the
     * records it reads (fieldMaps): contracts 4 (7 contract, 8 valid from), items 6 (6 category,
     * 1 ordered item, 2 minimum quantity, 10 always given, 19 free quantity).
     */
    private static final String SALES_ORDER = "{\"formSpecs\": ["
            + "{\"formSpecId\": 9270, \"uniqueId\": \"fs-sales-order\", \"title\": \"Sales Order\", \"entityType\": 1,"
            + " \"visible\": true, \"deleted\": false,"
            + " \"links\": {\"linkedFormSpecId\": \"9271\", \"linkedUniqueId\": \"fld-order-items\"}},"
            + "{\"formSpecId\": 9271, \"uniqueId\": \"fs-contract\", \"title\": \"Contract\", \"entityType\": 1,"
            + " \"visible\": true, \"deleted\": false, \"fieldMaps\": {\"4\": {\"7\": 9371, \"8\": 9372}}}],"
            + " \"fieldSpecs\": [{\"fieldSpecId\": 9370, \"formSpecId\": 9270, \"uniqueId\": \"fld-order-items\","
            + " \"label\": \"Items\", \"identifier\": \"items\", \"type\": 1, \"displayOrder\": 1, \"visible\": true,"
            + " \"fieldMaps\": {\"6\": {\"6\": 9373, \"1\": 9374, \"2\": 9375, \"10\": 9376, \"19\": 9377}}}]}";

    private final Map<String, Long> items = new LinkedHashMap<String, Long>();

    /** A record (custom entity) of the server with its values by field spec id. */
    private static JSONObject record(long id, String name, Object... fieldsAndValues) throws JSONException {
        JSONArray fields = new JSONArray();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            fields.put(new JSONObject().put("fieldSpecId", fieldsAndValues[i]).put("value", fieldsAndValues[i + 1]));
        }
        return new JSONObject().put("id", id).put("name", name).put("fields", fields);
    }

    private static DiscountItem ordered(String itemId, String quantity) {
        DiscountItem item = new DiscountItem();
        item.setItemId(itemId);
        item.setQuantity(quantity);
        return item;
    }

    /**
     * The order form's discount screen for a gold-contract customer's order of 12 A and 20 B on
     * the date, the items picked earlier (by name) passed back in.
     */
    private SupplementaryMultiItemsActivity openItems(String orderDate, String... pickedBefore) throws Exception {
        // The contract and the items come down with the sync.
        restartServerWith(new JSONObject(SALES_ORDER).put("customEntities", new JSONArray()
                .put(record(9401, "Contract North", 9371, "CN-1", 9372, "2024-01-01", 9373, "Gold"))
                .put(record(9402, "Free cap", 9374, "ITEM-A", 9375, "10", 9376, "true", 9377, "2"))
                .put(record(9403, "Free pen", 9374, "ITEM-A", 9375, "5", 9376, "false", 9377, "1"))
                .put(record(9404, "Free bag", 9374, "ITEM-B", 9375, "50", 9376, "false", 9377, "1"))
                .put(record(9405, "Free mug", 9374, "ITEM-B", 9375, "20", 9376, "false", 9377, "3"))));
        provision();
        String[] names = {"Free cap", "Free pen", "Free bag", "Free mug"};
        for (int i = 0; i < names.length; i++) {
            items.put(names[i], CustomEntityDao.getInstance(app).getLocalId(9402L + i));
        }
        List<String> picked = new ArrayList<String>();
        for (String name : pickedBefore) {
            picked.add(String.valueOf(items.get(name)));
        }
        Intent intent = new Intent(app, SupplementaryMultiItemsActivity.class)
                .putExtra("discountItems", new ArrayList<DiscountItem>(List.of(ordered("ITEM-A", "12"), ordered("ITEM-B", "20"))))
                .putExtra("pickedSupplementaryItems", String.join(",", picked))
                .putExtra("formSpecUniqueId", "fs-sales-order")
                .putExtra("formSpecId", 9270L)
                .putExtra("customer", "901")
                .putExtra("date", orderDate);
        SupplementaryMultiItemsActivity activity = Robolectric.buildActivity(SupplementaryMultiItemsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Each shown row: title, free quantity, [x] when checked, (fixed) when it can't be unchecked. */
    private static List<String> itemRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.entitiesRecyclerView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkBox);
            rows.add(((TextView) row.findViewById(R.id.titleTextView)).getText() + " x"
                    + ((TextView) row.findViewById(R.id.quantity)).getText() + (box.isChecked() ? " [x]" : "")
                    + (box.isEnabled() ? "" : " (fixed)"));
        }
        return rows;
    }

    @Test
    public void earnedItemsAreListedAndTheCheckedOnesReturned() throws Exception {
        SupplementaryMultiItemsActivity activity = openItems("2024-03-10", "Free pen");
        assertEquals("Supplementary Items", activity.getSupportActionBar().getTitle());
        // The bag needs 50 B; the cap is always given; the pen was picked before.
        assertEquals(List.of("Free cap x2 [x] (fixed)", "Free pen x1 [x]", "Free mug x3"), itemRows(activity));

        // The pen is put back, the mug taken.
        RecyclerView list = activity.findViewById(R.id.entitiesRecyclerView);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.checkBox)).performClick();
        activity.onOKButtonClick(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Set<Long> picked = new HashSet<Long>(
                (List<Long>) shadowOf(activity).getResultIntent().getSerializableExtra("localEntityIds"));
        assertEquals(Set.of(items.get("Free cap"), items.get("Free mug")), picked);
    }

    /** An item picked before and put back stays put back when its row is shown again. */
    @Test
    public void putBackItemStaysPutBackWhenItsRowIsShownAgain() throws Exception {
        SupplementaryMultiItemsActivity activity = openItems("2024-03-10", "Free pen");
        RecyclerView list = activity.findViewById(R.id.entitiesRecyclerView);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).performClick();
        list.getAdapter().notifyDataSetChanged();
        settle();
        assertEquals(List.of("Free cap x2 [x] (fixed)", "Free pen x1", "Free mug x3"), itemRows(activity));
        activity.onOKButtonClick(null);
        assertEquals(List.of(items.get("Free cap")), shadowOf(activity).getResultIntent().getSerializableExtra("localEntityIds"));
    }

    @Test
    public void orderBeforeTheContractEarnsNothing() throws Exception {
        SupplementaryMultiItemsActivity activity = openItems("2023-12-15");
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Supplementary Items.", empty.getText().toString());
        assertFalse(activity.findViewById(R.id.entitiesRecyclerView).getVisibility() == View.VISIBLE);
    }

    // ---- job 30: workflow specs (visible, not withdrawn, accessible ones; search; checked ids back)

    /** Two usable workflow specs, a withdrawn one, one not accessible and a hidden one. */
    private static final String WORKFLOWS = "{\"workFlowSpecs\": ["
            + "{\"id\": 801, \"title\": \"Purchase approval\", \"visible\": true, \"withdrawn\": false, \"accessible\": true},"
            + "{\"id\": 802, \"title\": \"Leave approval\", \"visible\": true, \"withdrawn\": false, \"accessible\": true},"
            + "{\"id\": 803, \"title\": \"Expense approval\", \"visible\": true, \"withdrawn\": true, \"accessible\": true},"
            + "{\"id\": 804, \"title\": \"Finance approval\", \"visible\": true, \"withdrawn\": false, \"accessible\": false},"
            + "{\"id\": 805, \"title\": \"Hidden approval\", \"visible\": false, \"withdrawn\": false, \"accessible\": true}]}";

    private WorkFlowSpecsActivity openSpecs(String... checked) throws Exception {
        serveWith(WORKFLOWS);
        provision();
        Intent intent = new Intent(app, WorkFlowSpecsActivity.class);
        intent.putExtra("ids", new ArrayList<String>(List.of(checked)));
        WorkFlowSpecsActivity activity = Robolectric.buildActivity(WorkFlowSpecsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The listed rows' check boxes. */
    private static List<CheckBox> specBoxes(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.customersRecyclerView);
        List<CheckBox> rows = new ArrayList<CheckBox>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.workFlowSpecCheckBox));
        }
        return rows;
    }

    private static List<String> specTitles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (CheckBox row : specBoxes(activity)) {
            titles.add(row.getText() + (row.isChecked() ? " [x]" : ""));
        }
        return titles;
    }

    /** Types the query into the toolbar's search box and submits it. */
    private static void searchSpecs(Activity activity, String query) throws InterruptedException {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        settle();
    }

    @Test
    public void specsAreSearchedCheckedAndReturned() throws Exception {
        WorkFlowSpecsActivity activity = openSpecs("802");
        assertEquals("Form templates", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Leave approval [x]", "Purchase approval", "Travel approval"), specTitles(activity));

        searchSpecs(activity, "purch");
        assertEquals(List.of("Purchase approval"), specTitles(activity));
        specBoxes(activity).get(0).performClick();
        settle();
        assertEquals(List.of("Purchase approval [x]"), specTitles(activity));

        shadowOf(activity).clickMenuItem(R.id.selectCustomers);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Set<String> picked = new HashSet<String>(
                (ArrayList<String>) shadowOf(activity).getResultIntent().getSerializableExtra("checkedMap"));
        assertEquals(Set.of("801", "802"), picked);
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyText() throws Exception {
        WorkFlowSpecsActivity activity = openSpecs();
        searchSpecs(activity, "expense");
        TextView empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No form templates.", empty.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.selectCustomers);
        assertTrue(((ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("checkedMap")).isEmpty());
    }
}
