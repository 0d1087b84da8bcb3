/*
 * Drives the main screen from one message loop on the UI thread. USB_WATCHDOG repeats every second
 * and connects to the first box while none is open. CONNECTED then loads the configuration,
 * version and two passage summaries into the text views, and COMM_ERROR clears them, so the next
 * tick reconnects. Menu actions first take the box from freeDevice; only the log read leaves the
 * UI thread, and it reports back through myUIHandler. The static config and newConfig are shared
 * with SettingsActivity, and the time and proximity dialogs are polled by messages that re-post
 * themselves while the dialog is visible.
 */
package cz.telvazo.ptaci.ptaci;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import de.codecrafters.tableview.TableView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Main screen: watches the USB link to the box, shows what it has loaded from it and starts the
 * box's actions. Only one request at a time may use the box, so everything but the log read runs on
 * the UI thread, and nothing else uses the box while a log read runs.
 */
public class MainActivity extends AppCompatActivity implements LoadingDialogFragment.OnFragmentInteractionListener,
        ProximityDialogFragment.OnFragmentInteractionListener, TimeDialogFragment.OnFragmentInteractionListener {

    /**
     * Configuration loaded from the connected box, or null while none is connected.
     */
    static Config config;
    /**
     * Configuration that SettingsActivity hands over before it sends WRITE_CONFIG.
     */
    static Config newConfig;
    /**
     * Static so that code outside this activity can post messages such as WRITE_CONFIG to it; it
     * is created in onCreate, so every message is handled on the main thread.
     */
    static Handler connectionStatusHandler;
    /**
     * Set in onCreate and handed out by getMainActivity.
     */
    private static MainActivity mainActivity;
    /**
     * Toast text for every action refused because freeDevice returned null.
     */
    private static final String NOT_FREE = "Zařízení není připojeno nebo je zaneprázdněno";

    private DeviceManager deviceManager;
    private TextView statusTextView;
    private TextView versionTextView;
    private TextView lastPassageTextView;
    private TextView firstTodayTextView;
    private TableView tableView;

    /**
     * Volatile because the read thread clears it while the UI thread reads it in freeDevice, and
     * tests poll it to wait for a read to end.
     */
    volatile boolean reading;
    private Thread readThread;
    /**
     * Written by the read thread; the join in myUIHandler makes the assignment visible before
     * showLog uses it.
     */
    private List<LogItem> readItems;
    /**
     * Replaced by showLog on each read, so an export always writes the records of the latest read
     * shown in the table.
     */
    private LogStorage logStorage = new LogStorage();
    private TimeDialogFragment timeDialog;
    private ProximityDialogFragment proximityDialog;

    /**
     * what 5: the log read has finished, show its records.
     */
    public Handler myUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                // CteniProtokolu sends this just before it returns the records.
                try {
                    // The message arrives before CteniProtokolu returns, so without the join
                    // readItems could still be unset or hold the previous read's list.
                    readThread.join();
                } catch (InterruptedException ignored) {
                }
                showLog(readItems);
            }
        }
    };

    /**
     * Reads both proximity sensors a few times a second while the proximity dialog is open.
     */
    private final Runnable proximityReader = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the polling loop once the dialog is closed.
            if (proximityDialog == null || !proximityDialog.visible) return;
            Device device = freeDevice();
            try {
                if (device != null) {
                    // Message 1 carries sensor 0 in arg1 and sensor 1 in arg2.
                    proximityDialog.myUIHandler.obtainMessage(1, device.readProximity(0), device.readProximity(1)).sendToTarget();
                }
            } catch (CommException e) {
                commError(e);
            }
            // Re-posts even when the box is busy or a read failed, so polling resumes once the box
            // is free again.
            connectionStatusHandler.postDelayed(this, 250);
        }
    };

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        versionTextView = (TextView) findViewById(R.id.versionTextView);
        lastPassageTextView = (TextView) findViewById(R.id.lastPassageTextView);
        firstTodayTextView = (TextView) findViewById(R.id.firstTodayTextView);
        tableView = (TableView) findViewById(R.id.tableView);
        // Five columns, matching the date, time, action, tag and battery values that showLog
        // stores per record.
        tableView.setColumnCount(5);

        deviceManager = new DeviceManager(this);
        connectionStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onConnectionMessage(msg);
            }
        };
        // Starts the watchdog loop; watchLink re-schedules itself from then on.
        connectionStatusHandler.sendEmptyMessage(MessageCode.USB_WATCHDOG);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message and runnable, including the watchdog, the time loop and the
        // proximity reader, before the link is closed under them.
        connectionStatusHandler.removeCallbacksAndMessages(null);
        deviceManager.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Export needs no box, because it writes the records already read; it is therefore handled
        // before the freeDevice check.
        if (id == R.id.action_export) {
            exportLog();
            return true;
        }
        // Every other item needs a loaded box that no log read is using.
        Device device = freeDevice();
        if (device == null) {
            say(NOT_FREE);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_read_passages || id == R.id.action_read_all) {
            readLog(device, id == R.id.action_read_all);
        } else if (id == R.id.action_erase) {
            confirmErase(device);
        } else if (id == R.id.action_time) {
            timeDialog = TimeDialogFragment.newInstance(null, null);
            timeDialog.show(getSupportFragmentManager(), "time");
            // Starts readTime's one-second loop, which shows the box clock in the new dialog.
            connectionStatusHandler.sendEmptyMessage(MessageCode.READ_TIME);
        } else if (id == R.id.action_proximity) {
            proximityDialog = ProximityDialogFragment.newInstance(null, null);
            proximityDialog.show(getSupportFragmentManager(), "proximity");
            connectionStatusHandler.post(proximityReader);
        }
        return true;
    }

    // MessageCode's fields are not final, so they cannot be switch labels.
    private void onConnectionMessage(Message msg) {
        if (msg.what == MessageCode.USB_WATCHDOG) {
            watchLink();
        } else if (msg.what == MessageCode.NOT_CONNECTED) {
            showDisconnected("Zařízení není připojeno");
        } else if (msg.what == MessageCode.CONNECTED) {
            loadDevice();
        } else if (msg.what == MessageCode.COMM_ERROR) {
            // msg.obj is the exception message that commError attached.
            showDisconnected("Chyba komunikace: " + msg.obj);
            // Closing leaves no open device, so the watchdog's next tick tries a fresh connect.
            deviceManager.close();
        } else if (msg.what == MessageCode.WRITE_CONFIG) {
            writeConfig();
        } else if (msg.what == MessageCode.READ_TIME) {
            readTime();
        } else if (msg.what == MessageCode.WRITE_TIME) {
            writeTime();
        }
    }

    /**
     * Connects to the first box while none is open, and checks again every second.
     */
    private void watchLink() {
        Device device = deviceManager.getActiveDevice();
        if (device == null || !device.isOpen()) {
            // Closes any stale handle before reconnecting, so a device that dropped out is not
            // reused.
            deviceManager.close();
            try {
                deviceManager.connectToFirst();
                device = deviceManager.getActiveDevice();
                // Queues CONNECTED rather than loading at once, so loadDevice runs as its own
                // message after this one.
                connectionStatusHandler.sendEmptyMessage(device != null && device.isOpen()
                        ? MessageCode.CONNECTED : MessageCode.NOT_CONNECTED);
            } catch (CommException e) {
                commError(e);
            }
        }
        // Re-schedules on every path, including after a failed connect, so the loop never stops
        // until onDestroy removes it.
        connectionStatusHandler.sendEmptyMessageDelayed(MessageCode.USB_WATCHDOG, 1000);
    }

    private void loadDevice() {
        Device device = deviceManager.getActiveDevice();
        try {
            // Config is set before the other reads; if one of them fails, the COMM_ERROR handler
            // clears it again through showDisconnected.
            config = device.loadConfig();
            String version = device.loadVersion();
            statusTextView.setText("Připojeno: " + config.getSerialNumber());
            versionTextView.setText(version);
            lastPassageTextView.setText("Poslední průchod: " + describe(device.CteniProtokoluLast(config)));
            firstTodayTextView.setText("Dnešní první průchod: " + describe(device.CteniProtokoluFirstToday(config)));
        } catch (CommException e) {
            commError(e);
        }
    }

    private static String describe(LogItem item) {
        // Null means no matching record, for example after an erase.
        if (item == null) return "žádný";
        return item.getPrintDate() + " " + item.getPrintTime() + ", tag " + item.getPrintTag();
    }

    private void showDisconnected(String status) {
        // Clearing config makes freeDevice return null, so menu actions refuse until the next
        // load.
        config = null;
        statusTextView.setText(status);
        versionTextView.setText("");
        lastPassageTextView.setText("");
        firstTodayTextView.setText("");
    }

    private void commError(CommException e) {
        // Goes through the handler so that the screen is updated on the main thread even when the
        // read thread fails.
        connectionStatusHandler.obtainMessage(MessageCode.COMM_ERROR, e.getMessage()).sendToTarget();
    }

    /**
     * The connected box, or null while none is loaded or a log read is using it.
     */
    private Device freeDevice() {
        Device device = deviceManager.getActiveDevice();
        // Null unless a config is loaded, no read is running, and the active device exists and is
        // open.
        return config != null && !reading && device != null && device.isOpen() ? device : null;
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void writeConfig() {
        Device device = freeDevice();
        if (device == null) {
            say(NOT_FREE);
            return;
        }
        try {
            device.writeConfig(newConfig);
            // Reloads so that config holds what the box now stores rather than what was sent.
            loadDevice();
            say("Konfigurace nahrána");
        } catch (CommException e) {
            commError(e);
        }
    }

    private void readLog(final Device device, final boolean includeAll) {
        // Config is not null here because freeDevice checked it; an empty log gets a toast and no
        // dialog or thread.
        if (config.getNumberOfRecords() <= 0) {
            say("Protokol je prázdný");
            return;
        }
        final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance(null, null);
        dialog.show(getSupportFragmentManager(), "loading");
        // The dialog's views and its cancel flag must be ready before the read reports to them.
        getSupportFragmentManager().executePendingTransactions();
        // Keeps the configuration seen at start, so a disconnect that clears config mid-read does
        // not affect the thread.
        final Config readConfig = config;
        // Set before the thread starts so that freeDevice refuses every other request, and the
        // polling loops skip the box, for the whole read.
        reading = true;
        readThread = new Thread() {
            @Override
            public void run() {
                try {
                    readItems = device.CteniProtokolu(readConfig, dialog, includeAll);
                } catch (CommException e) {
                    commError(e);
                } finally {
                    // In finally so that a failed read still frees the box.
                    reading = false;
                }
            }
        };
        readThread.start();
    }

    private void showLog(List<LogItem> items) {
        // A fresh storage per read keeps earlier records out of the export.
        logStorage = new LogStorage();
        for (LogItem item : items) {
            logStorage.insert(new String[]{item.getPrintDate(), item.getPrintTime(), item.getPrintAction(),
                    item.getPrintTag(), String.valueOf(item.getPrintBattery())});
        }
        tableView.setDataAdapter(new LogTableDataAdapter(this, items));
        say("Načteno záznamů: " + items.size());
    }

    private void exportLog() {
        // The file goes in the app's private files directory, named from what the storage reports.
        File file = new File(getFilesDir(), logStorage.getFileName() + ".csv");
        say(logStorage.writeCSV(file.toPath()) ? "Protokol uložen do " + file : "Export protokolu se nezdařil");
    }

    private void confirmErase(final Device device) {
        new AlertDialog.Builder(this)
                .setTitle("Smazat protokol")
                .setMessage("Opravdu chcete smazat protokol v zařízení?")
                .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread when the answer is "Ano", using the device
                        // captured when the menu item was chosen.
                        try {
                            device.erase();
                            loadDevice();
                            say("Protokol smazán");
                        } catch (CommException e) {
                            commError(e);
                        }
                    }
                })
                .setNegativeButton("Ne", null)
                .show();
    }

    /**
     * Shows the box clock in the time dialog, again every second while it is open.
     */
    private void readTime() {
        // Stops the loop once the time dialog is closed.
        if (timeDialog == null || !timeDialog.visible) return;
        Device device = freeDevice();
        try {
            if (device != null) timeDialog.myUIHandler.obtainMessage(1, device.readTime()).sendToTarget();
        } catch (CommException e) {
            commError(e);
        }
        // Re-posts whether or not the box was free, so the clock reappears once a read finishes.
        connectionStatusHandler.sendEmptyMessageDelayed(MessageCode.READ_TIME, 1000);
    }

    private void writeTime() {
        Device device = freeDevice();
        String result = NOT_FREE;
        if (device != null) {
            try {
                // Uploads the phone's current time.
                device.writeTime(Calendar.getInstance());
                result = "Čas nahrán";
            } catch (CommException e) {
                result = "Chyba komunikace: " + e.getMessage();
            }
        }
        // The dialog shows the outcome: success, busy box or communication error.
        timeDialog.showSnackbar(result);
    }

    /**
     * Required by the fragment listener interfaces; no interaction is handled.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
