/*
 * Shows a preview and a Print button, then sends a byte payload to a bonded Bluetooth device.
 * print() checks, in order, that a printer is set, that the permission is held on Android 12 and
 * up, that an adapter exists and is on, and that the device is found by name or address. It stops
 * with a toast at the first check that fails. The socket work runs in PrintTask off the main
 * thread, and only its success path counts the print and closes the screen. The permission result
 * calls print() again, so a grant continues from where it stopped.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Prints a form on the Bluetooth printer chosen in the settings (setting printerName, model
 * "Evolute"). The caller sends the extras "title", "content" (the printer's bytes) and
 * "localFormId"; the bytes go to the paired device of that name over a serial-port (RFCOMM)
 * socket, and the form's print count goes up by one. MaesterosPrintActivity and
 * RongtaPrintActivity print the same way.
 */
public class EvolutePrintActivity extends BaseActivity {

    /** The serial port profile every Bluetooth receipt printer offers. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * This request code is matched in onRequestPermissionsResult to resume printing.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;

    private Button printButton;
    private ProgressBar progressBar;
    /**
     * The printer setting is read once in onCreate, so a change made while this screen is open is
     * not seen.
     */
    private String printerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_print);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getString(R.string.print_button) : title);

        // This may be null; the label then shows an empty name and print() stops with a toast.
        printerName = PreferenceStore.getInstance(getApplicationContext()).getString("printerName");
        TextView printerNameView = findViewById(R.id.printerNameText);
        printerNameView.setText(getString(R.string.print_printer, printerName == null ? "" : printerName));
        ((TextView) findViewById(R.id.printPreviewText)).setText(getPreviewText());
        progressBar = findViewById(R.id.printProgress);
        printButton = findViewById(R.id.printButton);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
    }

    /** What is sent to the printer. */
    protected byte[] getPrintBytes() {
        byte[] content = getIntent().getByteArrayExtra("content");
        // A missing extra becomes an empty array, so the preview and print code never handle null;
        // printing then sends zero bytes.
        return content == null ? new byte[0] : content;
    }

    /** What the screen shows of the printout before printing. */
    protected String getPreviewText() {
        // The bytes are decoded with the platform default charset (UTF-8 on Android), so printer
        // control bytes show as whatever they decode to.
        return new String(getPrintBytes());
    }

    private void print() {
        if (TextUtils.isEmpty(printerName)) {
            Toast.makeText(this, R.string.print_no_printer, Toast.LENGTH_LONG).show();
            return;
        }
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); earlier
        // versions skip the request. After a request this method returns and is entered again from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_BLUETOOTH_PERMISSION);
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null where there is no Bluetooth, and both cases are handled
        // as no adapter.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            Toast.makeText(this, R.string.print_no_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(this, R.string.print_bluetooth_off, Toast.LENGTH_LONG).show();
            return;
        }
        BluetoothDevice printer = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // The setting may hold either the device name or its address, compared without regard
            // to case, and the first bonded match wins. getName can be null, and
            // equalsIgnoreCase(null) is false.
            if (printerName.equalsIgnoreCase(device.getName()) || printerName.equalsIgnoreCase(device.getAddress())) {
                printer = device;
                break;
            }
        }
        if (printer == null) {
            Toast.makeText(this, getString(R.string.print_printer_not_paired, printerName), Toast.LENGTH_LONG).show();
            return;
        }
        // A running discovery slows a connection, so it is stopped before connecting.
        adapter.cancelDiscovery();
        // An AsyncTask runs only once, so each press builds a new task. The button stays disabled
        // while a task runs, so two tasks do not overlap.
        new PrintTask(printer, getPrintBytes()).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // An empty grantResults, as when the request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                print();
            } else {
                Toast.makeText(this, R.string.print_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Counts the printout on the form the caller named (extra localFormId). */
    private void countPrint() {
        long localFormId = getIntent().getLongExtra("localFormId", 0L);
        // Without a localFormId extra, the print is not counted.
        if (localFormId == 0L) {
            return;
        }
        FormRepository formRepository = FormRepository.getInstance(getApplicationContext());
        FormRecord2 form = formRepository.getForm(localFormId);
        if (form != null) {
            // A null count counts as 0, so the first print stores 1 and the next stores 2.
            form.setPrintCount(form.getPrintCount() == null ? 1 : form.getPrintCount() + 1);
            formRepository.saveForm(form, false, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Connects to the printer, writes the bytes and closes the connection. */
    private class PrintTask extends AsyncTask<Void, Void, String> {
        private final BluetoothDevice printer;
        private final byte[] bytes;

        PrintTask(BluetoothDevice printer, byte[] bytes) {
            this.printer = printer;
            this.bytes = bytes;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the main thread before doInBackground, so the button cannot start a
            // second task meanwhile.
            printButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        /** Returns null when printed, else the reason it failed. */
        @Override
        protected String doInBackground(Void... params) {
            BluetoothSocket socket = null;
            try {
                // This opens an RFCOMM socket to the serial-port service of the bonded device.
                // connect() blocks until linked or failed, which is why it runs in the background.
                socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
                return null;
            } catch (IOException | SecurityException e) {
                // Some exceptions have no message, so toString() is used to give the toast some
                // text.
                return e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                // The socket is closed on success and on failure alike.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing more to do with this connection
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // This runs on the main thread. The button comes back in both outcomes, so a failed
            // print can be retried.
            progressBar.setVisibility(View.GONE);
            printButton.setEnabled(true);
            if (error == null) {
                // The print is counted only after the bytes were written and flushed without an
                // exception.
                countPrint();
                Toast.makeText(EvolutePrintActivity.this, R.string.print_done, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(EvolutePrintActivity.this, getString(R.string.print_failed, error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
