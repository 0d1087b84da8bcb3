/*
 * Stand-in for FTDI's D2xx driver manager (com.ftdi.j2xx.D2xxManager): not the driver. It lists
 * the stand-in FT_Device boxes that a start or a test attached and opens them by location.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

    private static final D2xxManager instance = new D2xxManager();
    private static final List<FT_Device> attached = new ArrayList<>();
    private final List<FT_Device> listed = new ArrayList<>();

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static class FtDeviceInfoListNode {
        public int location;
    }

    /** Reads never wait here, so the timeout is only checked. */
    public static class DriverParameters {
        public boolean setReadTimeout(int readTimeout) {
            return readTimeout > 0;
        }
    }

    /** Plugs a stand-in box in; detach unplugs it and closes it. */
    public static synchronized void attach(FT_Device device) {
        attached.add(device);
    }

    public static synchronized void detach(FT_Device device) {
        attached.remove(device);
        device.close();
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        return instance;
    }

    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            listed.clear();
            listed.addAll(attached);
        }
        return listed.size();
    }

    public int getDeviceInfoList(int count, FtDeviceInfoListNode[] nodes) {
        int filled = Math.min(count, listed.size());
        for (int i = 0; i < filled; i++) {
            nodes[i] = new FtDeviceInfoListNode();
            nodes[i].location = i;
        }
        return filled;
    }

    public FT_Device openByLocation(Context context, int location, DriverParameters parameters) {
        FT_Device device = listed.get(location);
        device.open();
        return device;
    }
}
