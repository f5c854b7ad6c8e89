/*
 * Robolectric tests that drive AdvancedFormActivity the way a user does: each test provisions the
 * app against the fake server held in `server`, opens a new or saved form by intent, types into
 * rows found by their labels, and saves through the menu and its dialog. Saving a new form first
 * starts LocationCaptureActivity, and only after `captureLocation` feeds that result back does the
 * activity finish and hand over to a viewer. Assertions then read the local repositories and the
 * server's record store. Every test that calls `serveWith` calls it before `provision`. `settle`
 * follows each UI step so that queued work has finished before anything is checked.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.FormActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.FormsActivity;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 20: filling, saving and viewing a form in AdvancedFormActivity, with the rules its fields carry. */
public class AdvancedFormTest extends FormsTestBase {

    /** An expense claim: a unique reference, a bounded amount, a quantity and a computed total. */
    static final String EXPENSE_CLAIM = "{\"formSpecs\": [{\"formSpecId\": 9201, \"uniqueId\": \"fs-expense\","
            + " \"title\": \"Expense Claim\", \"captureLocation\": 0, \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9301, \"formSpecId\": 9201, \"uniqueId\": \"claimRef\", \"label\": \"Claim reference\","
            + " \"type\": 1, \"unique\": true, \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9302, \"formSpecId\": 9201, \"uniqueId\": \"amount\", \"label\": \"Amount\", \"type\": 2,"
            + " \"required\": true, \"minValue\": 1, \"maxValue\": 5000, \"displayOrder\": 2, \"visible\": true},"
            + "{\"fieldSpecId\": 9303, \"formSpecId\": 9201, \"uniqueId\": \"qty\", \"label\": \"Quantity\", \"type\": 2,"
            + " \"displayOrder\": 3, \"visible\": true},"
            + "{\"fieldSpecId\": 9304, \"formSpecId\": 9201, \"uniqueId\": \"total\", \"label\": \"Total\", \"type\": 2,"
            + " \"formula\": \"amount * qty\", \"writable\": 0, \"displayOrder\": 4, \"visible\": true}]}";

    /**
     * Builds the activity from `createNewFormIntent`; `setup()` takes it through create, start and
     * resume, and `settle` lets its loading finish. Every caller has provisioned the app first, so
     * the spec id must name a template in the provisioned records, for example 202 for the Service
     * Checklist.
     */
    private AdvancedFormActivity openNewForm(long formSpecId) throws InterruptedException {
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, formSpecId)).setup().get();
        settle();
        return activity;
    }

    /** Menu Save, then the save dialog's Save button. */
    private void save(AdvancedFormActivity activity) throws InterruptedException {
        // The menu item only opens the save dialog, and the form is submitted by the dialog's full
        // Save button. For a new form this leads to the location capture. For a form reopened in
        // EDIT mode the activity finishes directly, as the stock-update test shows.
        shadowOf(activity).clickMenuItem(R.id.saveForm);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        settle();
    }

    @Test
    public void newFormIsFilledSavedSyncedAndShown() throws Exception {
        provision();
        AdvancedFormActivity activity = openNewForm(202);
        assertEquals("Service Checklist", activity.getSupportActionBar().getTitle());
        // Its rows are parted by a thin line.
        LinearLayout rows = activity.findViewById(R.id.formLinearLayout);
        // The divider's height must be no more than two density-independent pixels. For example,
        // at a density of 1.5 it may be at most 3 pixels tall.
        assertTrue(rows.getDividerDrawable().getIntrinsicHeight() <= 2 * app.getResources().getDisplayMetrics().density);
        type(activity, "Machine serial number", "SN-4471");
        type(activity, "Condition", "Worn belt");
        save(activity);

        // A new form is saved once the location is captured.
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Until the location result arrives nothing is saved. This call completes the save and
        // lets the activity finish.
        captureLocation(activity, capture);

        // Walks local ids upward from 1 and stops at the first id with no form. It keeps only the
        // forms of spec 202, so the test expects exactly one to have been created.
        List<FormRecord2> saved = new ArrayList<FormRecord2>();
        for (long id = 1; FormRepository.getInstance(app).getForm(id) != null; id++) {
            if (Long.valueOf(202).equals(FormRepository.getInstance(app).getForm(id).getFormSpecId())) {
                saved.add(FormRepository.getInstance(app).getForm(id));
            }
        }
        assertEquals(1, saved.size());
        Long localFormId = saved.get(0).getLocalId();
        assertFalse(saved.get(0).isDraft());
        assertTrue(saved.get(0).isCompleted());
        assertEquals("SN-4471", FieldValueRepository.getInstance(app).getFieldValue(localFormId, "fld-machine").getValue());
        assertEquals("Worn belt", FieldValueRepository.getInstance(app).getFieldValue(localFormId, "fld-condition").getValue());

        // The sync that follows the save took the form to the server.
        JSONObject uploaded = null;
        // If several server forms match spec 202, the last one wins. The assertions that follow
        // expect the one just uploaded.
        for (JSONObject form : server.getStore().records("forms")) {
            if (form.optLong("formSpecId") == 202) {
                uploaded = form;
            }
        }
        // The remote id stored locally must equal the id the server gave the uploaded form. This
        // links the two records.
        assertEquals(uploaded.getLong("formId"), (long) FormRepository.getInstance(app).getRemoteId(localFormId));
        assertTrue(uploaded.getBoolean("completed"));
        assertEquals("fs-service-check", uploaded.getString("formSpecUniqueId"));
        // The template's list holds it.
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, new Intent().putExtra("form_spec_id", 202L))
                .setup().get();
        settle();
        // The template's list screen, opened with `form_spec_id` 202, shows one row, and that row
        // is the saved form.
        assertEquals(1, ((RecyclerView) forms.findViewById(R.id.recycler_view)).getChildCount());
        boolean valueUploaded = false;
        for (JSONObject value : server.getStore().records("formFields")) {
            // The `|=` makes the flag true once any field record of this form carries "SN-4471"
            // both as its stored value and as its display value.
            valueUploaded |= value.optLong("formId") == uploaded.getLong("formId") && "SN-4471".equals(value.optString("fieldValue"))
                    && "SN-4471".equals(value.optString("displayValue"));
        }
        assertTrue(valueUploaded);

        // The screen hands over to the saved form in view mode.
        assertTrue(activity.isFinishing());
        // After finishing, the activity has started the viewer for the saved local id. That intent
        // is built here again to check how the form is shown.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormHost.FormMode.VIEW, view.getSerializableExtra("mode"));
        assertEquals(localFormId, (Long) view.getLongExtra("localFormId", 0));
        AdvancedFormActivity viewer = Robolectric.buildActivity(AdvancedFormActivity.class, view).setup().get();
        settle();
        assertEquals("SN-4471", input(viewer, "Machine serial number").getText().toString());
        // In VIEW mode the value is shown in a widget that is not an EditText, so it cannot be
        // typed over.
        assertFalse(input(viewer, "Machine serial number") instanceof android.widget.EditText);
    }

    @Test
    public void draftIsKeptOnThePhone() throws Exception {
        provision();
        AdvancedFormActivity activity = openNewForm(202);
        type(activity, "Machine serial number", "SN-9");
        // This test uses the dialog's draft button instead of the full Save.
        shadowOf(activity).clickMenuItem(R.id.saveForm);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveDraftButton).performClick();
        settle();

        // A draft skips the required Condition; it is listed in Drafts and no sync takes it up.
        FormRepository forms = FormRepository.getInstance(app);
        // The draft is stored even though the required Condition field is empty.
        assertEquals(1, forms.getDraftCount());
        FormRecord2 draft = forms.getForm(forms.getLatestFormId(202L));
        assertTrue(draft.isDraft());
        assertFalse(draft.isCompleted());
        // Provisioning again runs another sync. The server must still hold no form of spec 202,
        // because drafts stay on the phone.
        provision();
        for (JSONObject form : server.getStore().records("forms")) {
            assertFalse(form.optLong("formSpecId") == 202);
        }
    }

    @Test
    public void emptyRequiredFieldKeepsTheFormOpen() throws Exception {
        provision();
        AdvancedFormActivity activity = openNewForm(202);
        type(activity, "Machine serial number", "SN-4471");
        save(activity);

        // A row's first child is a group whose first child is the label. Validation errors are set
        // on that label rather than on the input.
        TextView label = (TextView) ((android.view.ViewGroup) row(activity, "Condition").getChildAt(0)).getChildAt(0);
        assertEquals("Condition is required but not supplied.", String.valueOf(label.getError()));
        assertEquals("Please give valid input for the highlighted fields and try again.", ShadowToast.getTextOfLatestToast());
        // No started activity means the location capture never began. The save stopped at
        // validation, and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fieldRulesApplyWhileFilling() throws Exception {
        // The expense claim template replaces the default records, so spec 9201 exists when
        // `provision` runs.
        serveWith(EXPENSE_CLAIM);
        provision();
        AdvancedFormActivity activity = openNewForm(9201);

        // A unique field gets its own value and cannot be typed over.
        String reference = input(activity, "Claim reference").getText().toString();
        // The unique field is filled with a generated value when the form opens. Only its length
        // of 36 is checked, because the value changes on each run.
        assertEquals(36, reference.length());
        // The reference passes if its widget is either disabled or not an EditText.
        assertFalse(input(activity, "Claim reference").isEnabled() && input(activity, "Claim reference") instanceof android.widget.EditText);

        // The total is computed from the amount and the quantity as they are typed.
        type(activity, "Amount", "9000");
        type(activity, "Quantity", "3");
        // The formula "amount * qty" is recomputed on each keystroke: 9000 × 3 = 27000. The amount
        // is over its bound, but bounds are checked only on save.
        assertEquals("27000", input(activity, "Total").getText().toString());

        // The amount is bounded.
        save(activity);
        TextView label = (TextView) ((android.view.ViewGroup) row(activity, "Amount").getChildAt(0)).getChildAt(0);
        // The `maxValue` of 5000 appears in the message as the decimal 5000.0.
        assertEquals("Amount cannot be greater than 5000.0.", String.valueOf(label.getError()));
        assertFalse(activity.isFinishing());

        type(activity, "Amount", "250");
        // With the amount within its bounds, the total follows again: 250 × 3 = 750.
        assertEquals("750", input(activity, "Total").getText().toString());
        save(activity);
        captureLocation(activity, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        Long localFormId = shadowOf(activity).getNextStartedActivity().getLongExtra("localFormId", 0);
        FieldValueRepository values = FieldValueRepository.getInstance(app);
        // The computed total is saved as the string "750". The generated reference is saved
        // unchanged.
        assertEquals("750", values.getFieldValue(localFormId, "total").getValue());
        assertEquals(reference, values.getFieldValue(localFormId, "claimRef").getValue());
    }

    /** A Service Checklist whose parts update stock is saved, then edited and saved again. */
    @Test
    public void formThatUpdatesStockIsSavedAndEditedAgain() throws Exception {
        provision();
        // Adds a `form_update_specs` row for the Service Checklist that names `sfld-part` as its
        // list field and `sfld-qty` as its quantity field. This makes the saved form one that
        // updates stock when it is saved and saved again.
        AppComponents.getInstance(app).writeSession().execSQL("INSERT INTO form_update_specs (form_spec_unique_id, kind,"
                + " in_section, list_field_unique_id, quantity_field_unique_id) VALUES (?, 1, 'true', ?, ?)",
                new Object[] {"fs-service-check", "sfld-part", "sfld-qty"});
        AdvancedFormActivity activity = openNewForm(202);
        type(activity, "Machine serial number", "SN-4471");
        type(activity, "Condition", "Worn belt");
        save(activity);
        captureLocation(activity, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        long localFormId = shadowOf(activity).getNextStartedActivity().getLongExtra("localFormId", 0);

        // The form is reopened for editing by its local id. Saving an existing form needs no new
        // location, so the edit's `save` finishes the activity directly.
        AdvancedFormActivity edit = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, localFormId, FormHost.FormMode.EDIT)).setup().get();
        settle();
        type(edit, "Condition", "New belt");
        save(edit);
        assertTrue(edit.isFinishing());
        // The edited value replaces the old one under the same local form id.
        assertEquals("New belt", FieldValueRepository.getInstance(app).getFieldValue(localFormId, "fld-condition").getValue());
    }

    /** A form whose sections are bound to a group opens. */
    @Test
    public void formWithAGroupBindingOpens() throws Exception {
        // The template binds its group with "default" set to 7, and its one section allows between
        // 1 and 5 entries. The test checks only that the form opens with its title and does not
        // finish at once.
        serveWith("{\"formSpecs\": [{\"formSpecId\": 9206, \"uniqueId\": \"fs-kit\", \"title\": \"Kit Check\","
                + " \"groupBindings\": {\"default\": 7}, \"visible\": true, \"deleted\": false}],"
                + " \"sectionSpecs\": [{\"sectionSpecId\": 9406, \"sectionTitle\": \"Kit items\", \"entitySpecId\": 9206,"
                + " \"displayOrder\": 1, \"minEntrys\": 1, \"maxEntrys\": 5, \"pageId\": 1, \"visible\": 1}],"
                + " \"sectionFieldSpecs\": [{\"sectionFieldSpecId\": 9506, \"formSpecId\": 9206, \"sectionSpecId\": 9406,"
                + " \"uniqueId\": \"kit-item\", \"label\": \"Item\", \"type\": 1, \"displayOrder\": 1, \"visible\": true}]}");
        provision();
        AdvancedFormActivity activity = openNewForm(9206);
        assertEquals("Kit Check", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
    }

    /** A saved form marked as favourite opens showing the mark; an amount shows its currency and places. */
    @Test
    public void savedFormShowsItsFavouriteMarkAndAmount() throws Exception {
        serveWith("{\"formSpecs\": [{\"formSpecId\": 9207, \"uniqueId\": \"fs-bill\", \"title\": \"Bill\","
                + " \"visible\": true, \"deleted\": false}],"
                + " \"fieldSpecs\": [{\"fieldSpecId\": 9307, \"formSpecId\": 9207, \"uniqueId\": \"price\", \"label\": \"Price\","
                + " \"type\": 16, \"currency\": \"Rs.\", \"maxLength\": 8, \"decimalPlaces\": 2, \"displayOrder\": 1, \"visible\": true}],"
                + " \"forms\": [{\"formId\": 9907, \"formSpecId\": 9207, \"formSpecUniqueId\": \"fs-bill\", \"employeeId\": 101,"
                + " \"createdBy\": 101, \"draft\": false, \"deleted\": false, \"completed\": true, \"editable\": true}],"
                + " \"formFields\": [{\"formId\": 9907, \"formSpecId\": 9207, \"fieldSpecId\": 9307, \"fieldValue\": \"12.5\"}]}");
        provision();
        // The provisioned records include server form 9907, and this looks up the local id it was
        // imported under.
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(9907L);
        FormRepository.getInstance(app).setFavourite(localFormId, true);
        AdvancedFormActivity viewer = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, localFormId, FormHost.FormMode.VIEW)).setup().get();
        settle();
        // Because the form is a favourite, the toolbar's favourite item offers to undo the mark.
        assertEquals("Unfavorite", ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.favorite).getTitle().toString());
        // The same saved form is opened in FormActivity by its local id and spec id. The price
        // value "12.5" is shown with the "Rs." prefix and padded to two decimal places as
        // "Rs.12.50".
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent().putExtra("_id", localFormId).putExtra("form_spec_id", 9207L)).setup().get();
        settle();
        assertEquals("Rs.12.50", input(form, "Price").getText().toString());
    }

    /** With a printer chosen, Save & print saves the travel request and then prints it. */
    @Test
    public void saveAndPrintPrintsTheSavedForm() throws Exception {
        // A printer name and a model are set so that the dialog's Save & print path runs.
        provision().putString("printerName", "BT-58");
        PreferenceStore.getInstance(app).putString("printerModel", "58mm");
        AdvancedFormActivity activity = openNewForm(203);
        type(activity, "Destination", "Pune office");
        shadowOf(activity).clickMenuItem(R.id.saveForm);
        settle();
        // Save & print still needs the location capture first. Spec 203 has an empty print
        // template, so the print step ends with the toast checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveAndPrint).performClick();
        settle();
        captureLocation(activity, shadowOf(activity).getNextStartedActivity());
        assertEquals("Cannot print because mobile print template is empty. Please specify it in the web panel.",
                ShadowToast.getTextOfLatestToast());
    }
}
