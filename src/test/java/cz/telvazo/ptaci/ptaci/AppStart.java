/*
 * A single Robolectric test runs the real start path end to end. The queued replies answer, in
 * send order, the requests that loadDevice makes after the watchdog connects. Once the main looper
 * is drained, the screen is dumped both as text and as an image.
 */
package cz.telvazo.ptaci.ptaci;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric launches MainActivity with a stand-in box attached whose replies
 * to the connect requests are queued here, prints the main screen's texts and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        FT_Device box = new FT_Device();
        byte[] version = TestBox.frame((byte) 1, (byte) 4, (byte) 2, (byte) 3, (byte) 1, (byte) 12, (byte) 1, (byte) 0);
        // Serial "C042" (2 * 1024 + 42), an empty log; the version is asked for twice.
        box.queueReply(TestBox.frame(TestBox.configBytes(2 * 1024 + 42, 0x100, 0x100)), version, version);
        // Makes the box visible to DeviceManager.connectToFirst before the activity starts its
        // watchdog.
        D2xxManager.attach(box);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Draining the looper handles USB_WATCHDOG and the CONNECTED it posts; without it the
        // status texts would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main-screen.png");
        // Undoes the attach so that later tests start without a box.
        D2xxManager.detach(box);
    }

    /**
     * Walks the view tree depth first and prints each TextView's text in child order.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
