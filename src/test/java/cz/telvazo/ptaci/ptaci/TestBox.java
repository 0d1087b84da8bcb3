package cz.telvazo.ptaci.ptaci;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;

/**
 * A box for the tests: answers each packet the app writes from the bytes set here, through the
 * stand-in's reply queue. Like a box, it keeps an uploaded configuration (0x42, laid out as the
 * first 23 bytes of the 0x41 reply) and empties its log on an erase (0x40). It answers a
 * configuration or clock upload (0x42, 0x07) with an empty frame.
 */
class TestBox extends FT_Device {

    private static TestBox attached;

    byte[] config = configBytes(1031, 0, 0);
    byte[] version = {1, 2, 3, 4, 5, 6, 7, 8};
    byte[] eeprom = new byte[0x200];
    int bufferSize = 64;
    byte[] time = {};
    byte[][] proximity = {{}, {}};

    static byte[] frame(byte... payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) 0xC5;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** The 0x41 reply: serial code, base year 2026, log start and end; the rest zero. */
    static byte[] configBytes(int serial, int addr, int prot) {
        byte[] b = new byte[0x36];
        b[0] = (byte) serial;
        b[1] = (byte) (serial >> 8);
        b[2] = (byte) 2026;
        b[3] = (byte) (2026 >> 8);
        for (int i = 0; i < 3; i++) {
            b[0x30 + i] = (byte) (addr >> 8 * i);
            b[0x33 + i] = (byte) (prot >> 8 * i);
        }
        return b;
    }

    /** An 8-byte log record: protocol, packed date and time with the year's parity, tag. */
    static byte[] record(int protocol, int year, int month, int day, int hour, int minute, int second, int tag) {
        return new byte[]{(byte) (protocol << 4 | second & 7), (byte) (second >> 3 & 7 | minute << 3),
                (byte) (minute >> 5 & 1 | hour << 1 | day << 6), (byte) (day >> 2 & 7 | month << 3 | (year & 1) << 7),
                (byte) tag, (byte) (tag >> 8), (byte) (tag >> 16), (byte) (tag >> 24)};
    }

    /** Stores the records at addr and sets the log's start and end to them. */
    TestBox log(int addr, byte[]... records) {
        for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, eeprom, addr + 8 * i, 8);
        config = configBytes(1031, addr, addr + 8 * records.length);
        return this;
    }

    TestBox attach() {
        unplug();
        D2xxManager.attach(this);
        attached = this;
        return this;
    }

    static void unplug() {
        if (attached != null) D2xxManager.detach(attached);
        attached = null;
        Device.bufferSize = -1;
    }

    @Override
    public synchronized int write(byte[] data, int length) {
        byte[] reply = null;
        switch (data[4]) {
            case 0x41: reply = config; break;
            case 0x11: reply = version; break;
            case 0x02: reply = new byte[bufferSize]; break;
            case 0x0E: reply = time; break;
            case 0x43: reply = proximity[data[7] & 3]; break;
            case 0x42: System.arraycopy(data, 7, config, 0, 23); reply = new byte[0]; break;
            case 0x07: reply = new byte[0]; break;
            case 0x40: System.arraycopy(config, 0x30, config, 0x33, 3); break;
            case 0x1C:
                int address = (data[7] & 0xff) | (data[8] & 0xff) << 8 | (data[9] & 0xff) << 16;
                reply = Arrays.copyOfRange(eeprom, address, address + (data[10] & 0xff));
                break;
        }
        queueReply(reply == null ? new byte[0] : frame(reply));
        return super.write(data, length);
    }
}
