package cz.telvazo.ptaci.ptaci;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void unplug() {
        TestBox.unplug();
    }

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

    @Test
    public void connectShowsSerialAndVersionOrNotConnected() {
        MainActivity activity = start();
        assertEquals("Zařízení není připojeno", text(activity, R.id.statusTextView));

        new TestBox().attach();
        activity = start();
        assertEquals("Připojeno: B007", text(activity, R.id.statusTextView));
        assertEquals("BIOS=1.02-3|4=5.06|Varianta=7|Stav=8", text(activity, R.id.versionTextView));
    }

    @Test
    public void commErrorClosesTheLinkAndTheWatchdogConnectsAgain() {
        TestBox box = new TestBox().attach();
        box.config = TestBox.configBytes(0xFFFF, 0, 0);
        MainActivity activity = start();
        assertEquals(false, box.isOpen());
        assertEquals(true, text(activity, R.id.statusTextView).startsWith("Chyba komunikace"));

        box.config = TestBox.configBytes(1031, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Připojeno: B007", text(activity, R.id.statusTextView));
    }
}
