/*
 * Finds FTDI D2XX USB devices and keeps at most one of them open as activeDevice. Both scans
 * rebuild the driver's device info list, then open entries by location through connectToDevice,
 * which replaces activeDevice, and test isSmarterBox on the result. connectToFirst stops at the
 * first match and leaves it open, while createDeviceList collects the matches into devices.
 * activeDevice and devices belong to the instance and are read back through the getters; the
 * D2xxManager handle is static.
 */
package cz.telvazo.ptaci.ptaci;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    /**
     * Shared by all instances. It stays null if getInstance throws, because the constructor
     * swallows that exception; the scans then fail with a CommException.
     */
    private static D2xxManager ftD2xx = null;

    private Device activeDevice = null;
    private Context context;
    /**
     * Filled only by createDeviceList, which clears it first; getDevices hands out this same list,
     * not a copy.
     */
    List<D2xxManager.FtDeviceInfoListNode> devices = new ArrayList<>();

    DeviceManager(Context context) {
        this.context = context;
        try {
            ftD2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException ex) {
        }
    }

    public void close() {
        if (activeDevice!= null) {
            activeDevice.close();
            activeDevice = null;
        }
    }

    /**
     * Returns at once if the open device already reports isSmarterBox. Otherwise it closes that
     * device and probes the listed devices in order, keeping the first one that reports
     * isSmarterBox open as activeDevice. If none does, or none is listed, activeDevice ends null.
     */
    public void connectToFirst() throws CommException {
        if (activeDevice!= null && activeDevice.isSmarterBox()) return;
        if (activeDevice!= null) {
            activeDevice.close();
        }
        activeDevice = null;
        if (ftD2xx == null) throw new CommException("No D2xx manager");
        int devCount = ftD2xx.createDeviceInfoList(context);
        if(devCount == 0) {
            activeDevice = null;
        }
        D2xxManager.FtDeviceInfoListNode devInfoList[] = new D2xxManager.FtDeviceInfoListNode[devCount];
        ftD2xx.getDeviceInfoList(devCount, devInfoList);
        for (D2xxManager.FtDeviceInfoListNode devInfo : devInfoList) {
            connectToDevice(devInfo);
            if (activeDevice.isSmarterBox())
                return;
            activeDevice.close();
            activeDevice = null;
        }
    }

    /**
     * Closes the open device, then probes every device and keeps those whose isSmarterBox is true.
     * Each probe opens and then closes the device, so activeDevice is left holding the last probed
     * device, already closed.
     */
    public void createDeviceList() throws CommException{
        close();
        devices.clear();
        if (ftD2xx == null) throw new CommException("No D2xx manager");
        int devCount = ftD2xx.createDeviceInfoList(context);
        if(devCount == 0) {
            return;
        }
        D2xxManager.FtDeviceInfoListNode devInfoList[] = new D2xxManager.FtDeviceInfoListNode[devCount];
        ftD2xx.getDeviceInfoList(devCount, devInfoList);
        for (D2xxManager.FtDeviceInfoListNode devInfo : devInfoList) {
            connectToDevice(devInfo);
            if (activeDevice.isSmarterBox())
                devices.add(devInfo);
            activeDevice.close();
        }
    }

    /**
     * Opens the device at info.location with a read timeout of 200 ms and stores it as
     * activeDevice, replacing any previous one without closing it, then returns whether it opened.
     * If the timeout cannot be set, it returns false and leaves activeDevice as it was.
     */
    public boolean connectToDevice(D2xxManager.FtDeviceInfoListNode info) {
        D2xxManager.DriverParameters dp = new D2xxManager.DriverParameters();
        if (!dp.setReadTimeout(200)) return false;
        activeDevice = new Device(
                ftD2xx.openByLocation(
                        context,
                        info.location,
                        dp
                ));
        return activeDevice.isOpen();
    }

    public Device getActiveDevice() {
        return activeDevice;
    }

    public List<D2xxManager.FtDeviceInfoListNode> getDevices() {
        return devices;
    }
}
