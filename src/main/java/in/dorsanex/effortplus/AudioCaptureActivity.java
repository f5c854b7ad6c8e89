/*
 * Records one microphone take at a time into the path the caller supplies. The record button
 * starts or stops recording depending on whether the recorder field is set. A non-null recorder
 * means recording is in progress. stopRecording records whether the take is usable, and that flag
 * alone decides whether Save is enabled. Back, Up and discard stop any recording still running and
 * delete the file. onPause stops the recorder but keeps the file, so the take can still be saved
 * when the screen returns.
 */
package in.dorsanex.effortplus;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;

/**
 * Records audio from the microphone (MediaRecorder, AAC in MPEG-4) into the file the caller names
 * in the extra "audioPath" (FormFragment's audio fields; the caller asks for RECORD_AUDIO first).
 * Save returns RESULT_OK; leaving without saving deletes the recording and returns RESULT_CANCELED.
 */
public class AudioCaptureActivity extends BaseActivity {

    private String audioPath;
    /**
     * Non-null exactly between a successful start and the following stop; the record button's
     * listener uses this to choose between starting and stopping.
     */
    private MediaRecorder recorder;
    /**
     * Set true only by a stop that succeeded, and reset when a new take starts; stopRecording
     * copies it into the Save button's enabled state.
     */
    private boolean recorded;
    private TextView statusText;
    private Button recordButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.audio_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        audioPath = getIntent().getStringExtra("audioPath");
        statusText = findViewById(R.id.audioStatusText);
        recordButton = findViewById(R.id.recordAudioButton);
        saveButton = findViewById(R.id.saveAudioButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopRecording enables Save only after a successful stop, so RESULT_OK is
                // returned while a finished recording sits at audioPath.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void startRecording() {
        // With no path there is nowhere to write, so the screen shows the failure and stays idle
        // with recorder still null.
        if (TextUtils.isEmpty(audioPath)) {
            Toast.makeText(this, R.string.audio_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Creates any missing folders first, because the recorder cannot open an output file
        // inside a folder that does not exist.
        File parent = new File(audioPath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // MediaRecorder accepts its setters only in this order: source, format, encoder, output
        // file, then prepare and start. Changing the order makes a call throw, which ends up in
        // the catch below.
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioPath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Releases the half-set-up recorder so the microphone is not held. Because recorder
            // stays null, the next tap tries a fresh start.
            mediaRecorder.release();
            Toast.makeText(this, R.string.audio_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Assigned only after start succeeded, so the button toggles to stop only for a recorder
        // that is really running.
        recorder = mediaRecorder;
        recorded = false;
        statusText.setText(R.string.audio_recording);
        recordButton.setText(R.string.audio_stop);
        saveButton.setEnabled(false);
    }

    private void stopRecording() {
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // Stopping right after starting leaves no usable file.
            recorded = false;
        }
        // Released whether or not stop threw. Clearing the field turns the next record tap back
        // into a start.
        recorder.release();
        recorder = null;
        statusText.setText(recorded ? R.string.audio_recorded : R.string.audio_failed);
        recordButton.setText(R.string.audio_start);
        saveButton.setEnabled(recorded);
    }

    private void discard() {
        // Stops the recorder first so it lets go of the file before the file is deleted.
        if (recorder != null) {
            stopRecording();
        }
        if (!TextUtils.isEmpty(audioPath)) {
            new File(audioPath).delete();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        discard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            discard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The microphone is not kept while the screen is away; what was recorded so far stays.
        if (recorder != null) {
            stopRecording();
        }
    }
}
