/*
 * onCreate puts a SignatureView into the container and wires up the Clear and Save buttons;
 * strokes build up in the view's single Path until it is cleared. saveSignature renders that path
 * onto a white bitmap and writes it through the content resolver to the caller's Uri. It finishes
 * with RESULT_OK only after the write succeeded. Any failure keeps the screen open with a toast so
 * the user can try again, and the up arrow leaves with RESULT_CANCELED.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lets the user sign with a finger and writes the signature as a PNG to the Uri the caller passes
 * as MediaStore.EXTRA_OUTPUT (FormFragment's and AdvancedWorkSearchActivity's signature fields).
 * The caller reads the file back at the path it chose, on RESULT_OK.
 */
public class SignatureCaptureActivity extends BaseActivity {

    /**
     * Created in code rather than from the layout, and kept for the Clear and Save handlers.
     */
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.signature_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        signatureView = new SignatureView(this);
        FrameLayout container = findViewById(R.id.signatureContainer);
        container.addView(signatureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.clearSignatureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.saveSignatureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
    }

    private void saveSignature() {
        // A pad that was never touched, or was cleared since, is refused, so a blank white image
        // is not saved.
        if (signatureView.isEmpty()) {
            Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller chooses the destination; without one there is nowhere to write, so the user
        // gets the not-saved message.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) {
            Toast.makeText(this, R.string.signature_not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bitmap = signatureView.toBitmap();
        // openOutputStream may return null, and the Uri may not grant write access
        // (SecurityException); both count as a failed save.
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null) {
                throw new IOException("no stream for " + output);
            }
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | SecurityException e) {
            Toast.makeText(this, R.string.signature_not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        // The result is set only after try-with-resources has closed the stream, so the file is
        // fully written when the caller reads it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The drawing surface: black strokes on white, one path for all strokes. */
    private static class SignatureView extends View {

        /**
         * A single path collects every stroke; each ACTION_DOWN starts a new subpath with moveTo.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint();
        /**
         * Becomes false on the first touch, and true again only through clear.
         */
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 5dp converted to pixels, for example 15 px at density 3.0, so the line keeps the
            // same physical width on screens of different density.
            paint.setStrokeWidth(5f * context.getResources().getDisplayMetrics().density);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        /** The signature on a white background, the size of the view (at least 1x1). */
        Bitmap toBitmap() {
            // A view that has not been laid out yet has a width or height of 0, which createBitmap
            // rejects; Math.max keeps each side at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // On screen the path is drawn over the view's background; the bitmap gets an explicit
            // white fill so the PNG is not transparent behind the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // getAction is not masked, so only the first finger's down and move are handled; every
            // other action, ACTION_UP among them, returns false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // A tap without a move still leaves a dot.
                    path.lineTo(x + 0.1f, y + 0.1f);
                    empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Joins each reported point with a straight segment; the historical points
                    // batched into a move event are not used.
                    path.lineTo(x, y);
                    break;
                default:
                    return false;
            }
            invalidate();
            // Returning true on ACTION_DOWN is what makes the view receive the ACTION_MOVE events
            // that follow.
            return true;
        }
    }
}
