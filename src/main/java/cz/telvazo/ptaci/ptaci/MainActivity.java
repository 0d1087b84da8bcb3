package cz.telvazo.ptaci.ptaci;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Main screen: watches the USB link to the box and shows what it has loaded from it.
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
    static Handler connectionStatusHandler;
    private static MainActivity mainActivity;

    private DeviceManager deviceManager;
    private TextView statusTextView;
    private TextView versionTextView;

    public Handler myUIHandler = new Handler();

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

        deviceManager = new DeviceManager(this);
        connectionStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onConnectionMessage(msg);
            }
        };
        connectionStatusHandler.sendEmptyMessage(MessageCode.USB_WATCHDOG);
    }

    @Override
    protected void onDestroy() {
        connectionStatusHandler.removeCallbacksAndMessages(null);
        deviceManager.close();
        super.onDestroy();
    }

    // MessageCode's fields are not final, so they cannot be switch labels.
    private void onConnectionMessage(Message msg) {
        if (msg.what == MessageCode.USB_WATCHDOG) {
            watchLink();
        } else if (msg.what == MessageCode.NOT_CONNECTED) {
            config = null;
            statusTextView.setText("Zařízení není připojeno");
            versionTextView.setText("");
        } else if (msg.what == MessageCode.CONNECTED) {
            loadDevice();
        } else if (msg.what == MessageCode.COMM_ERROR) {
            config = null;
            statusTextView.setText("Chyba komunikace: " + msg.obj);
            deviceManager.close();
        }
    }

    /**
     * Connects to the first box while none is open, and checks again every second.
     */
    private void watchLink() {
        Device device = deviceManager.getActiveDevice();
        if (device == null || !device.isOpen()) {
            deviceManager.close();
            try {
                deviceManager.connectToFirst();
                device = deviceManager.getActiveDevice();
                connectionStatusHandler.sendEmptyMessage(device != null && device.isOpen()
                        ? MessageCode.CONNECTED : MessageCode.NOT_CONNECTED);
            } catch (CommException e) {
                commError(e);
            }
        }
        connectionStatusHandler.sendEmptyMessageDelayed(MessageCode.USB_WATCHDOG, 1000);
    }

    private void loadDevice() {
        Device device = deviceManager.getActiveDevice();
        try {
            config = device.loadConfig();
            String version = device.loadVersion();
            statusTextView.setText("Připojeno: " + config.getSerialNumber());
            versionTextView.setText(version);
        } catch (CommException e) {
            commError(e);
        }
    }

    private void commError(CommException e) {
        connectionStatusHandler.obtainMessage(MessageCode.COMM_ERROR, e.getMessage()).sendToTarget();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
