/*
 * Drives four secondary screens under Robolectric and checks what they display: the settings list
 * reached from the home drawer with its search filter, a year's holidays paged with the toolbar's
 * year buttons, a group's members from synced data, and the PDF viewer's title. Each test seeds
 * its state first, either settings written through TrackingTest.settings or server data pulled in
 * by provision(), and only then builds the activity. Lists are read back through shown(), which
 * forces a layout and flattens the visible texts of every bound row into one string for the
 * assertions to match.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;

import in.dorsanex.effortplus.AppSettingsActivity;
import in.dorsanex.effortplus.GroupMembersActivity;
import in.dorsanex.effortplus.HolidaysActivity;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.PdfViewerActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 80–83: app settings, holidays, group members, the PDF viewer. */
public class MiscScreensTest extends TrackingTest {

    /** The texts the list shows, row by row (rows joined by " | ", a row's texts by " / "). */
    private static String shown(RecyclerView list) throws InterruptedException {
        // The condition is already true, so this waits no longer than idleUntil's first check
        // before the rows are read.
        idleUntil(() -> true);
        // A RecyclerView only creates and binds row views after measure and layout, and under
        // Robolectric no frame does this, so without it getChildCount would be 0; the 4000 px
        // height lets every row of these short lists fit, and rows below it would not be reported.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Example: rows holding ("Asha Rao", "Field Engineer") and ("Vikram Shah") give "Asha Rao
        // / Field Engineer | Vikram Shah".
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<String>();
            collect(row, texts);
            // Rows without any visible non-empty text are dropped, so an empty list yields "".
            if (!texts.isEmpty()) {
                rows.add(String.join(" / ", texts));
            }
        }
        return String.join(" | ", rows);
    }

    private static void collect(View view, List<String> texts) {
        // A GONE or INVISIBLE view adds nothing, nor do its children, so labels the adapter hides
        // never reach the string.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text, buttons included, is taken whole and not searched further; texts
        // are gathered depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void appSettingsListsTheSettingsAndFindsOneByKey() throws Exception {
        // Keys and values alternate; these rows are what the settings screen lists.
        settings("syncFrequency", "15", "trackFrequency", "600000", "secure-token", "s3cr3t");
        // Opened from the home screen's drawer, as its Settings row.
        MyEffortActivity home = Robolectric.buildActivity(MyEffortActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.drawerListView);
        int row = 0;
        // The Settings row is found by its label, so the test does not depend on where the drawer
        // puts it.
        while (!"Settings".equals(drawer.getAdapter().getItem(row).toString())) {
            row++;
        }
        shadowOf(drawer).performItemClick(row);
        // Robolectric only records the started intent; the test builds the settings screen from
        // that intent itself.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), opened.getComponent().getClassName());
        AppSettingsActivity screen = Robolectric.buildActivity(AppSettingsActivity.class, opened).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        String all = shown(list);
        assertTrue(all, all.contains("syncFrequency / 15") && all.contains("trackFrequency / 600000"));
        // The key is stored but must not appear anywhere in the list.
        assertTrue(all, !all.contains("secure-token"));
        // Opening the settings screen leaves a non-empty value under this key.
        assertTrue(PreferenceStore.getInstance(app).getString("OFFLINE DATABASE Created Datetime", "").length() > 0);

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query; only keys containing "track" stay listed, and the
        // subtitle echoes the query.
        search.setQuery("track", true);
        assertEquals("trackFrequency / 600000", shown(list));
        assertEquals("Matching track", screen.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void holidaysOfTheYearAndTheYearsAround() throws Exception {
        provision();
        HolidaysActivity screen = Robolectric.buildActivity(HolidaysActivity.class,
                new Intent(app, HolidaysActivity.class).putExtra("title", "Company holidays")).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        RecyclerView list = screen.findViewById(R.id.holidaysRecyclerView);
        // The server's holidays are in 2026.
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year != 2026; year += year > 2026 ? -1 : 1) {
            // Steps one year per press toward 2026, e.g. from 2028 two prevYear presses give 2027
            // then 2026; when the year is already 2026, nothing is pressed.
            toolbar.getMenu().performIdentifierAction(year > 2026 ? R.id.prevYear : R.id.nextYear, 0);
        }
        assertEquals("2026", screen.getSupportActionBar().getSubtitle().toString());
        // The holidays load asynchronously, so the test waits for the three rows before reading
        // them.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3));
        String shown = shown(list);
        assertTrue(shown, shown.startsWith("Republic Day") && shown.contains("Independence Day")
                && shown.contains("Gandhi Jayanti"));
        assertEquals(3, list.getAdapter().getItemCount());

        // 2025 has no holidays, so the list empties and the empty view shows "No " followed by the
        // title extra.
        toolbar.getMenu().performIdentifierAction(R.id.prevYear, 0);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 0));
        assertEquals("2025", screen.getSupportActionBar().getSubtitle().toString());
        TextView empty = screen.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Company holidays", empty.getText().toString());
    }

    @Test
    public void groupMembersAreTheGroupsEmployees() throws Exception {
        provision();
        // The server's group 1501 came down with the sync.
        GroupMembersActivity screen = Robolectric.buildActivity(GroupMembersActivity.class,
                new Intent(app, GroupMembersActivity.class).putExtra("topic", 1501L)).setup().get();
        // The title is the name of the group whose id came in the "topic" extra.
        assertEquals("Field engineers", screen.getSupportActionBar().getTitle().toString());
        String shown = shown(screen.findViewById(R.id.GroupMembersRecyclerView));
        assertTrue(shown, shown.contains("Asha Rao / Field Engineer") && shown.contains("Vikram Shah / Field Engineer"));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.GroupMembersRecyclerView)).getAdapter().getItemCount());

        // Without a group: the default title and nobody.
        GroupMembersActivity none = Robolectric.buildActivity(GroupMembersActivity.class).setup().get();
        assertEquals("Group members", none.getSupportActionBar().getTitle().toString());
        // Called only to lay the list out; its text is not checked.
        shown(none.findViewById(R.id.GroupMembersRecyclerView));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.GroupMembersRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void pdfViewerShowsTheFileUnderItsTitle() throws Exception {
        File pdf = new File(app.getFilesDir(), "invoice-12.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // Writes a minimal PDF skeleton; pages are never rendered here, so only the screen's
            // setup and title are exercised.
            out.write("%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }
        PdfViewerActivity screen = Robolectric.buildActivity(PdfViewerActivity.class,
                PdfViewerActivity.createIntent(app, pdf.getPath(), "Invoice 12")).setup().get();
        // Runs work posted during setup before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invoice 12", screen.getSupportActionBar().getTitle().toString());
        // The pages themselves are drawn by pdfium's native library, which a JVM can't load.
        assertTrue(screen.findViewById(R.id.pdfView) instanceof PDFView);
    }
}
