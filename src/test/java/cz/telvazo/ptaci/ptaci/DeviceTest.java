/*
 * Tests the serial protocol of Device and Packet against a TestBox attached through DeviceManager.
 * Together they pin down the frame layout and checksum, reply parsing, configuration parsing and
 * validation, chunked EEPROM reads, and the clock and proximity reads.
 */
package cz.telvazo.ptaci.ptaci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Detaches the box after each test so the next one connects to its own.
     */
    @After
    public void unplug() {
        TestBox.unplug();
    }

    /**
     * Attaches the box and connects exactly as the app does, with no context.
     */
    static Device connect(TestBox box) throws CommException {
        box.attach();
        DeviceManager manager = new DeviceManager(null);
        manager.connectToFirst();
        return manager.getActiveDevice();
    }

    @Test
    public void packetFrameHasHeaderPayloadXorChecksumAndTrailingZero() {
        Packet p = new Packet((byte) 0xF0, (byte) 0x1C);
        p.Add3(0x123456);
        p.Add(8);
        // Layout: three zero bytes, start 0xC5, function 0x1C, then 0xF0, length 4, payload 56 34
        // 12 08 (Add3 writes low byte first), checksum and a trailing 0. XOR from 0xC5 through
        // 0x08 gives 0x55.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0xC5, 0x1C, (byte) 0xF0, 4, 0x56, 0x34, 0x12, 8, 0x55, 0},
                p.toByteArray());
    }

    @Test
    public void readDataSkipsBytesBeforeTheStartByteDropsTheByteAfterThePayloadAndFailsWithoutAReply() throws CommException {
        TestBox box = new TestBox();
        Device device = connect(box);
        // Two junk bytes precede the start byte 0xC5; 0x42 becomes lastInstruction, 3 is the
        // payload length, and the final 0x66 is dropped.
        box.queueReply(new byte[]{0x11, 0x22, (byte) 0xC5, 0x42, 0x7F, 3, 1, (byte) 0xFE, 3, 0x66});
        device.send(new Packet((byte) 0xF0, (byte) 0x30));
        // Payload bytes come back as unsigned shorts, so 0xFE stays 254.
        assertArrayEquals(new short[]{1, 0xFE, 3}, device.readData());
        assertEquals(0x42, device.lastInstruction);
        assertEquals(3, device.lastLength);

        // No reply is queued for this second request, so readData must throw.
        device.send(new Packet((byte) 0xF0, (byte) 0x30));
        try {
            device.readData();
            fail();
        } catch (CommException expected) {
        }
    }

    @Test
    public void loadConfigParsesTheSerialNumberAndFields() throws CommException {
        TestBox box = new TestBox();
        box.config[4] = 0x0A;
        box.config[6] = 0x60;
        box.config[7] = 0x01;
        // Bytes 7 and 8 read big-endian give the lower threshold 0x012C = 300.
        box.config[8] = 0x2C;
        Config config = connect(box).loadConfig();
        assertEquals("B007", config.getSerialNumber());
        assertEquals(2, config.getMeasurementRate());
        assertEquals(3, config.getReadings());
        assertEquals(300, config.getThresholdLower());
        assertEquals(2026, config.getBaseYear());
    }

    @Test
    public void loadConfigFailsOnASerialNumberThatFailsValidation() throws CommException {
        TestBox box = new TestBox();
        // The serial number is built the same way as in AppStart; this value must be rejected with
        // a CommException.
        box.config = TestBox.configBytes(26 << 10, 0, 0);
        try {
            connect(box).loadConfig();
            fail();
        } catch (CommException expected) {
        }
    }

    @Test
    public void readEEChunksByTheDetectedBufferSizeAndAtThe0x10000Boundary() throws CommException {
        TestBox box = new TestBox();
        box.eeprom = new byte[0x10040];
        for (int i = 0; i < box.eeprom.length; i++) box.eeprom[i] = (byte) (i * 7);
        box.bufferSize = 0x20;
        // 0x40 bytes starting 0x18 below the 0x10000 boundary, with a detected buffer of 0x20.
        short[] data = connect(box).ReadEE(0xFFE8, 0x40, null);

        for (int i = 0; i < 0x40; i++) assertEquals(box.eeprom[0xFFE8 + i] & 0xff, data[i]);
        StringBuilder chunks = new StringBuilder();
        // Each 0x1C packet carries a three-byte address, low byte first at offset 7, and a length
        // at offset 10.
        for (byte[] p : box.getSent()) if (p[4] == 0x1C) chunks.append(String.format("%02X%02X%02X:%d ", p[9], p[8], p[7], p[10]));
        // 24 bytes up to 0x10000, one full 32-byte buffer, then the remaining 64 - 24 - 32 = 8.
        assertEquals("00FFE8:24 010000:32 010020:8 ", chunks.toString());
    }

    @Test
    public void readTimeTakesSecondMinuteHourWeekdayDayMonthYear() throws CommException {
        TestBox box = new TestBox();
        // Second, minute, hour, weekday, day, month and year minus 2000.
        box.time = new byte[]{58, 59, 23, 3, 31, 12, 25};
        Calendar time = connect(box).readTime();
        assertEquals("2025-12-31 23:59:58", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime()));
    }

    @Test
    public void readProximityAsksSensorRegister7AndReadsItBigEndian() throws CommException {
        TestBox box = new TestBox();
        // Only sensor 1 is asked, so sensor 0 needs no reply; 0x01, 0x2C read big-endian is 300.
        box.proximity = new byte[][]{{}, {0x01, 0x2C}};
        assertEquals(300, connect(box).readProximity(1));
        byte[] packet = box.getSent().get(box.getSent().size() - 1);
        // Compares the function byte 0x43, then 0xF0, length 5 and the five payload bytes of the
        // last request.
        assertArrayEquals(new byte[]{0x43, (byte) 0xF0, 5, 5, 0, (byte) 0x87, 0, 2}, Arrays.copyOfRange(packet, 4, 12));
    }
}
