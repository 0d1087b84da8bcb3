/*
 * Exercises MainActivity through its menu, dialogs and text views against a TestBox whose sent
 * packets are inspected. The helpers wait for the background log read and drain the main looper so
 * that handler messages take effect. They also filter sent packets by the function byte at index 4
 * and read table cells. The tests cover connecting, recovery after an error, settings upload,
 * reading, cancelling, export, erase, and the time and proximity dialogs.
 */
package cz.telvazo.ptaci.ptaci;

import static cz.telvazo.ptaci.ptaci.TestBox.record;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void unplug() {
        TestBox.unplug();
    }

    /**
     * Starts the activity and drains the looper so the watchdog has connected and loaded the box.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A passage the day before, two passages and a reset on 17/12/2026. */
    static final byte[][] LOG = {record(1, 2026, 12, 16, 20, 0, 0, 7), record(2, 2026, 12, 17, 8, 0, 0, 513),
            record(1, 2026, 12, 17, 9, 30, 5, 999), record(14, 2026, 12, 17, 10, 0, 0, 16)};

    static void click(MainActivity activity, int menuItem) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        awaitRead(activity);
    }

    /**
     * Polls the volatile reading flag for up to 500 * 10 ms = 5 s, then drains the looper so
     * myUIHandler's message 5 fills the table.
     */
    static void awaitRead(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.reading; i++) Thread.sleep(10);
        idle();
    }

    /**
     * Presses a button on the latest support AlertDialog, such as the erase confirmation.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static long count(TestBox box, int function) {
        return box.getSent().stream().filter(p -> p[4] == function).count();
    }

    static byte[] lastSent(TestBox box, int function) {
        // Reducing to the second of each pair keeps the last matching packet.
        return box.getSent().stream().filter(p -> p[4] == function).reduce((a, b) -> b).get();
    }

    /**
     * Rows and cells are read as the table view's direct children and their TextViews.
     */
    static String cell(MainActivity activity, int row, int column) {
        ViewGroup rowView = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tableView)).getChildAt(row);
        return ((TextView) rowView.getChildAt(column)).getText().toString();
    }

    @Test
    public void connectShowsSerialAndVersionOrNotConnected() {
        MainActivity activity = start();
        // With no box attached the watchdog reports NOT_CONNECTED.
        assertEquals("Zařízení není připojeno", text(activity, R.id.statusTextView));

        new TestBox().attach();
        activity = start();
        assertEquals("Připojeno: B007", text(activity, R.id.statusTextView));
        assertEquals("BIOS=1.02-3|4=5.06|Varianta=7|Stav=8", text(activity, R.id.versionTextView));
    }

    @Test
    public void commErrorClosesTheLinkAndTheWatchdogConnectsAgain() {
        TestBox box = new TestBox().attach();
        // This serial number fails validation, so loadConfig throws, and COMM_ERROR closes the
        // link.
        box.config = TestBox.configBytes(0xFFFF, 0, 0);
        MainActivity activity = start();
        assertEquals(false, box.isOpen());
        assertEquals(true, text(activity, R.id.statusTextView).startsWith("Chyba komunikace"));

        // 1031 = 1 * 1024 + 7, which shows as B007.
        box.config = TestBox.configBytes(1031, 0, 0);
        // One second lets the watchdog fire again, find no open device, and reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Připojeno: B007", text(activity, R.id.statusTextView));
    }

    @Test
    public void settingsUploadSendsTheChangedValueToTheBox() throws Exception {
        TestBox box = new TestBox().log(0x100, LOG).attach();
        MainActivity activity = start();
        // Settings opens only through freeDevice, so the box must already be loaded.
        click(activity, R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.thresholdLowEditText)).setText("1234");
        settings.findViewById(R.id.uploadButton).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        byte[] packet = lastSent(box, 0x42);
        // The config payload starts at packet index 7; offsets 7 and 8 hold 1234 = 0x04D2
        // big-endian.
        assertEquals(0x04, packet[7 + 7]);
        assertEquals((byte) 0xD2, packet[7 + 8]);
        // writeConfig reloaded the box, so the shared config shows the uploaded value.
        assertEquals(1234, MainActivity.config.getThresholdLower());
        click(activity, R.id.action_read_all);
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.tableView)).getChildCount());
    }

    @Test
    public void settingsNeedAConnectedBox() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.action_settings);
        // With no box, freeDevice is null and only a toast appears.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readingShowsPassagesOrAllRecordsInTheTable() throws Exception {
        // Clones the array and the row so that the shared LOG stays unchanged for other tests.
        byte[][] log = LOG.clone();
        log[2] = log[2].clone();
        log[2][0] |= 8; // battery bit
        new TestBox().log(0x100, log).attach();
        MainActivity activity = start();
        click(activity, R.id.action_read_passages);
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.tableView);
        // The reset record is not a passage, so three of the four records remain.
        assertEquals(3, table.getChildCount());
        assertEquals(Arrays.asList("17/12/2026", "09:30:05", String.valueOf(0x1D), "999", "true"),
                Arrays.asList(cell(activity, 2, 0), cell(activity, 2, 1), cell(activity, 2, 2), cell(activity, 2, 3),
                        cell(activity, 2, 4)));

        click(activity, R.id.action_read_all);
        assertEquals(4, table.getChildCount());
        assertEquals(String.valueOf(0xE0), cell(activity, 3, 2));
    }

    @Test
    public void cancellingAReadStopsItAndLeavesTheTableAsItWas() throws Exception {
        final AtomicBoolean armed = new AtomicBoolean();
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Once armed, each EEPROM read request (function 0x1C) blocks for up to 5 s until the
        // cancel has been clicked.
        TestBox box = new TestBox() {
            @Override
            public int write(byte[] data, int length) {
                try {
                    if (armed.get() && data[4] == 0x1C) cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return super.write(data, length);
            }
        };
        box.log(0x100, LOG);
        // An 8-byte buffer splits the four records into several requests, so a cancel can land
        // between them.
        box.bufferSize = 8;
        box.attach();
        MainActivity activity = start();
        // Counted after start, because connecting already sends 0x1C requests for the passage
        // summaries.
        long before = count(box, 0x1C);
        armed.set(true);
        shadowOf(activity).clickMenuItem(R.id.action_read_all);
        LoadingDialogFragment loading = (LoadingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading");
        // Back alone must not close the loading dialog.
        loading.getDialog().onBackPressed();
        assertEquals(true, loading.getDialog().isShowing());
        ((android.app.AlertDialog) loading.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        cancelled.countDown();
        awaitRead(activity);

        // Only the request that was blocked during the cancel is sent, and no records reach the
        // table.
        assertEquals(before + 1, count(box, 0x1C));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.tableView)).getChildCount());
    }

    @Test
    public void exportWritesTheRecordsReadAsCsv() throws Exception {
        new TestBox().log(0x100, LOG).attach();
        MainActivity activity = start();
        click(activity, R.id.action_read_all);
        click(activity, R.id.action_export);

        // The name comes from LogStorage.getFileName for the records just read.
        File file = new File(activity.getFilesDir(), "serial-log-date-time.csv");
        assertEquals(Arrays.asList("16/12/2026,20:00:00,Vnitrni,7,false", "17/12/2026,08:00:00,Vnejsi,513,false",
                "17/12/2026,09:30:05,Vnitrni,999,false", "17/12/2026,10:00:00,Power On,0,false"),
                Files.readAllLines(file.toPath()));
    }

    @Test
    public void connectShowsTheLastPassageAndTodaysFirst() {
        new TestBox().log(0x100, LOG).attach();
        MainActivity activity = start();
        // The 10:00 reset is not a passage, so the 09:30:05 record is the last one; the 16/12
        // passage is not counted for the 17th.
        assertEquals("Poslední průchod: 17/12/2026 09:30:05, tag 999", text(activity, R.id.lastPassageTextView));
        assertEquals("Dnešní první průchod: 17/12/2026 08:00:00, tag 513", text(activity, R.id.firstTodayTextView));
    }

    @Test
    public void eraseIsSentOnlyAfterAno() throws Exception {
        TestBox box = new TestBox().log(0x100, LOG).attach();
        MainActivity activity = start();
        click(activity, R.id.action_erase);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // "Ne" must send no erase request (function 0x40).
        assertEquals(0, count(box, 0x40));

        click(activity, R.id.action_erase);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(box, 0x40));
        // After the erase, the reload finds no passage.
        assertEquals("Poslední průchod: žádný", text(activity, R.id.lastPassageTextView));
    }

    @Test
    public void timeDialogShowsTheBoxClockAndUploadsThePhoneTime() throws Exception {
        TestBox box = new TestBox().attach();
        box.time = new byte[]{58, 59, 23, 3, 31, 12, 25};
        MainActivity activity = start();
        click(activity, R.id.action_time);
        assertEquals("31. 12. 2025  23:59:58", TimeDialogFragment.remoteTimeTextView.getText().toString());
        box.time[0] = 59;
        // One second lets readTime's loop re-read the changed clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("31. 12. 2025  23:59:59", TimeDialogFragment.remoteTimeTextView.getText().toString());

        TimeDialogFragment dialog = (TimeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("time");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        byte[] packet = lastSent(box, 0x07);
        // The time payload holds the year minus 2000 at offset 6 and the one-based month at offset
        // 5, which is Calendar's zero-based month + 1.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, packet[7 + 6]);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, packet[7 + 5]);

        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the dialog and removes its fragment.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("time"));
    }

    @Test
    public void proximityDialogShowsBothSensorsUntilClosed() throws Exception {
        TestBox box = new TestBox().attach();
        box.proximity = new byte[][]{{0x1E, 0x00}, {0x01, 0x2C}};
        MainActivity activity = start();
        click(activity, R.id.action_proximity);
        // 0x1E00 = 7680 and 0x012C = 300, read big-endian.
        assertEquals("7680", ProximityDialogFragment.proxy0TextView.getText().toString());
        assertEquals("300", ProximityDialogFragment.proxy1TextView.getText().toString());
        assertEquals(50, ProximityDialogFragment.proxy0SeekBar.getProgress());

        ProximityDialogFragment dialog = (ProximityDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("proximity");
        dialog.getDialog().cancel();
        long reads = count(box, 0x43);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the dialog is cancelled, proximityReader returns without re-posting, so a second
        // passes with no further 0x43 reads.
        assertEquals(reads, count(box, 0x43));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("proximity"));
    }
}
