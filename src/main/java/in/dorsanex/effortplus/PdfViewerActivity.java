/*
 * Shows a PDF file full screen. Callers build the launch intent with createIntent, which stores
 * the file path and title as extras. onCreate reads them back, sets the toolbar title with an up
 * button, and loads the file into a PDFView. Pressing up goes back.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private PDFView pdfView;

    /**
     * These extra keys must match the ones onCreate reads, or the path and title arrive as null.
     */
    public static Intent createIntent(Context context, String pdfFilePath, String title) {

        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.putExtra("pdf_file_path_extra", pdfFilePath);
        intent.putExtra("title_extra", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_pdf_viewer);
        String pdf_file_path_extra = getIntent().getStringExtra("pdf_file_path_extra");
        pdfView = findViewById(R.id.pdfView);
        String title_extra = getIntent().getStringExtra("title_extra");
         toolbar = findViewById(R.id.toolbar);

         // Without a toolbar in the layout, the title and up button go to whatever action bar the
         // theme supplies.
         if (toolbar != null) setSupportActionBar(toolbar);

         getSupportActionBar().setTitle(title_extra);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // new File throws NullPointerException for a null path, so the launching intent must carry
        // the path extra.
        File file = new File(pdf_file_path_extra);
         // Pages scroll vertically with no gaps, swipe and double-tap zoom are on, antialiasing is
         // enabled, annotations are not drawn, and no password or scroll handle is used.
         pdfView.fromFile(file)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
