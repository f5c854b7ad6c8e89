package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.FormActivity;
import in.dorsanex.effortplus.FormsActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.y3.FormRepository;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The rules a form carries as a user fills it: sections, and fields shown or hidden by the value
 * of another field (rules the sync brings down), in FormFragment (FormActivity) and
 * AdvancedFormActivity.
 */
public class FormRulesTest extends FormsTestBase {

    /**
     * A site survey: a reason asked only for a rejected site (AdvancedFormActivity's rule: show when
     * Status is Rejected) and remarks dropped for an approved one (FormFragment's: hide when Status
     * is Approved). Both read the rules' operator 1 as "is" (text).
     */
    static final String SURVEY = "{\"formSpecs\": [{\"formSpecId\": 9270, \"uniqueId\": \"fs-survey\","
            + " \"title\": \"Site Survey\", \"captureLocation\": 0, \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9370, \"formSpecId\": 9270, \"uniqueId\": \"status\", \"identifier\": \"status\","
            + " \"label\": \"Status\", \"type\": 1, \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9371, \"formSpecId\": 9270, \"uniqueId\": \"reason\", \"identifier\": \"reason\","
            + " \"label\": \"Reason\", \"type\": 1, \"displayOrder\": 2, \"visible\": true},"
            + "{\"fieldSpecId\": 9372, \"formSpecId\": 9270, \"uniqueId\": \"remarks\", \"identifier\": \"remarks\","
            + " \"label\": \"Remarks\", \"type\": 1, \"displayOrder\": 3, \"visible\": true}],"
            + " \"fieldRules\": ["
            + "{\"id\": 9701, \"formSpecId\": 9270, \"fieldSpecId\": 9371, \"fieldUniqueId\": \"reason\", \"kind\": 1,"
            + " \"fieldKey\": \"status\", \"fieldType\": 1, \"joinType\": 1, \"operator\": 1,"
            + " \"comparisonValue\": \"Rejected\", \"action\": 0, \"displayOrder\": 1},"
            + "{\"id\": 9702, \"formSpecId\": 9270, \"fieldSpecId\": 9372, \"fieldUniqueId\": \"remarks\", \"kind\": 1,"
            + " \"fieldKey\": \"status\", \"fieldType\": 1, \"joinType\": 1, \"operator\": 1,"
            + " \"comparisonValue\": \"Approved\", \"action\": 1, \"displayOrder\": 1}]}";

    /**
     * An inspection follow-up: its "Earlier visit" picks a visit report, narrowed to the reports
     * whose purpose is the one typed on this form; the server holds two more reports (purposes
     * "Annual inspection" and "Boiler check").
     */
    static final String FOLLOW_UP = "{\"formSpecs\": [{\"formSpecId\": 9280, \"uniqueId\": \"fs-follow\","
            + " \"title\": \"Inspection Follow-up\", \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9380, \"formSpecId\": 9280, \"uniqueId\": \"fu-purpose\", \"label\": \"Purpose\","
            + " \"type\": 1, \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9381, \"formSpecId\": 9280, \"uniqueId\": \"fu-visit\", \"label\": \"Earlier visit\","
            + " \"type\": 25, \"typeExtra\": \"fs-visit-report\", \"displayOrder\": 2, \"visible\": true}],"
            + " \"formFilteringCriterias\": [{\"id\": 9801, \"formSpecId\": 9280, \"fieldSpecId\": 9381, \"type\": 1,"
            + " \"referenceFieldExpressionId\": \"fu-purpose\", \"valueFieldSpecId\": 302}],"
            + " \"forms\": ["
            + "{\"formId\": 1202, \"formSpecId\": 201, \"formSpecUniqueId\": \"fs-visit-report\", \"employeeId\": 101,"
            + " \"createdTime\": \"2024-02-20 09:00:00\", \"modifiedTime\": \"2024-02-20 09:00:00\", \"draft\": false,"
            + " \"deleted\": false, \"completed\": true},"
            + "{\"formId\": 1203, \"formSpecId\": 201, \"formSpecUniqueId\": \"fs-visit-report\", \"employeeId\": 101,"
            + " \"createdTime\": \"2024-03-05 15:30:00\", \"modifiedTime\": \"2024-03-05 15:30:00\", \"draft\": false,"
            + " \"deleted\": false, \"completed\": true}],"
            + " \"formFields\": ["
            + "{\"formId\": 1202, \"formSpecId\": 201, \"fieldSpecId\": 302, \"fieldValue\": \"Annual inspection\"},"
            + "{\"formId\": 1203, \"formSpecId\": 201, \"fieldSpecId\": 302, \"fieldValue\": \"Boiler check\"}]}";

    private FormActivity openForm(long localFormId, long formSpecId) throws InterruptedException {
        Intent intent = new Intent(app, FormActivity.class);
        intent.putExtra("editMode", true);
        intent.putExtra("_id", localFormId);
        intent.putExtra("form_spec_id", formSpecId);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        settle();
        return form;
    }

    /** The row of a field (label and input) is on screen (drawn, and neither it nor a parent hidden). */
    private static boolean shown(View row) {
        if (row == null) {
            return false;
        }
        for (View view = row; view != null && view.getId() != R.id.formLinearLayout && view.getId() != android.R.id.content;
                view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void sectionShowsInTheFormWithTheRowsItHolds() throws Exception {
        provision();
        // The sync keeps Service Checklist's "Parts replaced" as a section spec of the form.
        FormActivity form = openForm(0, 202);
        assertNotNull(row(form, "Parts replaced"));
        type(form, "Machine serial number", "SN-4471");
        type(form, "Condition", "Worn belt");
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);

        // FormFragment shows a section's fields once they hold a value (an empty one stays out of
        // sight): the row is put in as a saved form holds it, and the form opened for editing.
        FieldValue2 part = new FieldValue2();
        part.setFormId(localFormId);
        part.setFieldSpecId(501L);
        part.setFieldId(501L);
        part.setValue("Drive belt");
        part.setDisplayValue("Drive belt");
        FieldValueRepository.getInstance(app).saveFieldValue(part);
        FormActivity reopened = openForm(localFormId, 202);
        assertNotNull(row(reopened, "Parts replaced"));
        assertEquals("Drive belt", input(reopened, "Part*").getText().toString());
        assertTrue(shown(row(reopened, "Part*")));
        assertFalse(shown(row(reopened, "Quantity")));

        // The row is edited and saved with the form.
        type(reopened, "Part*", "V-belt");
        shadowOf(reopened).clickMenuItem(R.id.saveForm);
        settle();
        assertEquals("V-belt", FieldValueRepository.getInstance(app).getFieldValue(localFormId, 501L).getValue());
    }

    @Test
    public void ruleHidesAndClearsAFieldWhileTheValueItWatchesHolds() throws Exception {
        serveWith(SURVEY);
        provision();
        FormActivity form = openForm(0, 9270);
        type(form, "Remarks", "Gate needs repair");
        settle();
        assertTrue(shown(row(form, "Remarks")));

        type(form, "Status", "Approved");
        settle();
        assertFalse(shown(row(form, "Remarks")));
        // The watched value changes: the field comes back (empty); it goes again for "Approved".
        type(form, "Status", "Pending");
        settle();
        assertTrue(shown(row(form, "Remarks")));
        assertEquals("", input(form, "Remarks").getText().toString());
        type(form, "Remarks", "Gate needs repair");
        type(form, "Status", "approved");
        settle();
        assertFalse(shown(row(form, "Remarks")));
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
        FieldValueRepository values = FieldValueRepository.getInstance(app);
        assertEquals("approved", values.getFieldValue(localFormId, "status").getValue());
        assertNull(values.getFieldValue(localFormId, "remarks"));
    }

    @Test
    public void ruleShowsAFieldOnlyForTheValueItWaitsFor() throws Exception {
        serveWith(SURVEY);
        provision();
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, 9270)).setup().get();
        settle();
        assertFalse(shown(row(activity, "Reason")));

        type(activity, "Status", "Rejected");
        settle();
        assertTrue(shown(row(activity, "Reason")));
        type(activity, "Status", "Approved");
        settle();
        assertFalse(shown(row(activity, "Reason")));
    }

    @Test
    public void typedValueNarrowsTheFormsADependentFieldOffers() throws Exception {
        serveWith(FOLLOW_UP);
        provision();
        FormActivity form = openForm(0, 9280);
        type(form, "Purpose", "Annual inspection");
        settle();

        // The picker opens on visit reports, with the purpose typed here as its filter.
        row(form, "Earlier visit").getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FormsActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(201L, pick.intent.getLongExtra("form_spec_id", 0));
        ArrayList<FilterCriteria> filter = (ArrayList<FilterCriteria>) pick.intent.getSerializableExtra("filteringCriterias");
        assertEquals("Annual inspection", filter.get(0).getValue());

        // The list offers the matching report only, and the pick comes back to the field.
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class, pick.intent).setup().get();
        settle();
        RecyclerView list = forms.findViewById(R.id.recycler_view);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        long picked = shadowOf(forms).getResultIntent().getLongExtra("localFormId", 0);
        assertEquals((Long) 1202L, FormRepository.getInstance(app).getRemoteId(picked));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(forms).getResultIntent());
        settle();
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
        assertEquals(String.valueOf(picked), FieldValueRepository.getInstance(app).getFieldValue(localFormId, "fu-visit").getValue());
    }
}
