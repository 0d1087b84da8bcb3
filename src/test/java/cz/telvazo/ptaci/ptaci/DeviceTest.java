package cz.telvazo.ptaci.ptaci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @After
    public void unplug() {
        TestBox.unplug();
    }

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
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 0xC5, 0x1C, (byte) 0xF0, 4, 0x56, 0x34, 0x12, 8, 0x55, 0},
                p.toByteArray());
    }

    @Test
    public void readDataSkipsBytesBeforeTheStartByteAndDropsTheByteAfterThePayload() throws CommException {
        TestBox box = new TestBox();
        Device device = connect(box);
        box.queueReply(new byte[]{0x11, 0x22, (byte) 0xC5, 0x42, 0x7F, 3, 1, (byte) 0xFE, 3, 0x66});
        device.send(new Packet((byte) 0xF0, (byte) 0x30));
        assertArrayEquals(new short[]{1, 0xFE, 3}, device.readData());
        assertEquals(0x42, device.lastInstruction);
        assertEquals(3, device.lastLength);
    }

    @Test
    public void loadConfigParsesTheSerialNumberAndFields() throws CommException {
        TestBox box = new TestBox();
        box.config[4] = 0x0A;
        box.config[6] = 0x60;
        box.config[7] = 0x01;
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
        box.config = TestBox.configBytes(26 << 10, 0, 0);
        try {
            connect(box).loadConfig();
            fail();
        } catch (CommException expected) {
        }
    }
}
