/*
 * Checks LogItem.parse on eight-byte records built by TestBox.record. The cases cover field
 * unpacking, the choice of year from the base year, the month-13 marker, impossible dates, and
 * which protocol numbers count as passages with a kept tag.
 */
package cz.telvazo.ptaci.ptaci;

import static cz.telvazo.ptaci.ptaci.TestBox.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogItemTest {

    /**
     * Copies the unsigned bytes to offset 8 of a 16-entry array so that parse must honour the
     * offset; with base address 0x100 the expected eeAddr is 0x100 + 8 = 0x108.
     */
    static LogItem parse(byte[] record, int baseYear) {
        short[] data = new short[16];
        for (int i = 0; i < 8; i++) data[8 + i] = (short) (record[i] & 0xff);
        LogItem item = new LogItem();
        item.parse(data, 8, baseYear, 0x100);
        return item;
    }

    @Test
    public void parseUnpacksTheFieldsAndTakesTheNextYearWhenTheParityDiffers() {
        // With base year 2026, a 2027 record comes out as 2027 because the parity differs, while a
        // 2026 record stays 2026.
        LogItem item = parse(record(2, 2027, 3, 31, 23, 59, 58, 0x01020304), 2026);
        assertEquals("31/03/2027", item.getPrintDate());
        assertEquals("23:59:58", item.getPrintTime());
        assertEquals(2, item.getProtID());
        assertEquals(0x01020304, item.getTagNumber());
        assertEquals(0x108, item.getEeAddr());
        assertEquals("31/03/2026", parse(record(2, 2026, 3, 31, 23, 59, 58, 1), 2026).getPrintDate());
    }

    @Test
    public void month13IsTheStartOf2000AndAnImpossibleDateIsKeptAsBadDate() {
        // Protocol 12 with month 13 prints as the start of 2000, whatever its day and time fields
        // hold.
        LogItem marker = parse(record(12, 2026, 13, 5, 6, 7, 8, 0), 2026);
        assertEquals("01/01/2000 00:00:00", marker.getPrintDate() + " " + marker.getPrintTime());

        // 30 February has no date-time, yet the printed strings keep the raw fields.
        LogItem bad = parse(record(1, 2026, 2, 30, 10, 20, 30, 0), 2026);
        assertNull(bad.getDateTime());
        assertEquals("30/02/2026", bad.getPrintDate());
        assertEquals("10:20:30", bad.getPrintTime());
    }

    @Test
    public void onlyProtocols1_2_5_6_7ArePassagesAndKeepTheirTag() {
        StringBuilder passages = new StringBuilder();
        for (int protocol = 0; protocol < 16; protocol++) {
            LogItem item = parse(record(protocol, 2026, 1, 1, 0, 0, 0, 42), 2026);
            // Each entry is the protocol followed by tag 42, so "142" means protocol 1;
            // non-passages must show tag 0, except protocol 13, which keeps 42.
            if (item.isPruchod()) passages.append(protocol).append(item.getTagNumber()).append(' ');
            else assertEquals(protocol == 13 ? 42 : 0, item.getTagNumber());
        }
        assertEquals("142 242 542 642 742 ", passages.toString());
    }
}
