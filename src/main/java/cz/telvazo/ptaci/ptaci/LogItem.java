/*
 * Decodes one log record from a word array into a timestamp, an id word and a tag number, and
 * formats them for display. parse must run before any getter. It unpacks seconds, minute, hour,
 * day, month and a year-parity bit spread across consecutive entries, and picks the year from the
 * caller's year and that parity. When the date fails validation, dateTime is null and the print
 * methods fall back to the text in badDate.
 */
package cz.telvazo.ptaci.ptaci;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogItem {

    private Calendar dateTime;
    private short id; //bits 0..2 -> seconds, bit 3 -> battery, bits 4..7 -> protocol action
    private long tagNumber;
    private int eeAddr;
    /**
     * Set only when parse rejects the date, in the form "dd/MM/yyyy HH:mm:ss"; when it is
     * non-null, dateTime is null.
     */
    public String badDate;
    static SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
    static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

    public Calendar getDateTime() { return dateTime; }
    public String getPrintDate() {
        if(badDate == null) return sdfDate.format(dateTime.getTime());
        // Splits at the single space that parse writes between the date and time parts.
        return badDate.split("\\s+")[0];
    }
    public String getPrintTime() {
        if(badDate == null) return sdfTime.format(dateTime.getTime());
        return badDate.split("\\s+")[1];
    }
    public String getPrintId() { return ""+getProtID(); }

    /**
     * Maps the action in the top four bits of id to a label. For action 14, tagNumber further
     * selects among 0, 2 and 16, and any other value gives "Reset". Unlisted actions print as
     * "?n?", so action 3 gives "?3?".
     */
    public String getPrintAction() {
        switch(getProtID()) {
            case 0:
                return "Komunikace";
            case 1:
                return "Vnitrni";
            case 2:
                return "Vnejsi";
            case 5:
                return "Vnitrni+vnejsi";
            case 6:
                return "Vnejsi+vnitrni";
            case 7:
                return "Oba zaroven";
            case 11:
                return "Cas pred nastavenim";
            case 12:
                return "Cas po nastaveni";
            case 13:
                return "Zapnuti Bluetooth";
            case 14: {
                if (tagNumber == 0) return "Teply start";
                if (tagNumber == 2) return "Watchdog";
                if (tagNumber == 16) return "Power On";
                return "Reset";
            }
            default:
                return "?"+(id>>4)+"?";
        }
    }

    public String getPrintTag() {
        return ""+getTagNumber();
    }
    public boolean getPrintBattery() {
        return (id & 8) != 0;
    }

    public short getId() {
        return id;
    }
    /**
     * Returns the stored number only for action 13 and for the actions isPruchod accepts (1, 2, 5,
     * 6, 7); every other action reports 0. The raw value is still used by getPrintAction.
     */
    public long getTagNumber() {
        if(getProtID() == 13) return tagNumber;
        return isPruchod() ? tagNumber : 0;
    }
    public int getEeAddr() { return eeAddr; }
    public String getBadDate() {
        return badDate;
    }

    public boolean isPruchod() {
        return (id & 0xf0) == 0x10 || (id & 0xf0) == 0x20 || (id & 0xf0) == 0x50 || (id & 0xf0) == 0x60 || (id & 0xf0) == 0x70;
    }

    public boolean isReset() {
        return (id & 0xf0) == 0xE0;
    }

    public int getProtID() {
        return id >> 4;
    }

    /**
     * Reads eight entries from _pos to _pos+7, each taken as a byte value. Seconds take bits 0..2
     * of the first entry and 3..5 of the second. The tag is little-endian in the last four
     * entries, so 0x34, 0x12, 0, 0 give 0x1234 = 4660.
     */
    public void parse(short data[], int _pos, int _year, int eeAddrBase) {
        int sec, mi, h, d, m, y, pos=_pos;
        id = data[pos];
        sec = data[pos++] & 0x07;
        sec |= (data[pos] << 3) & 0x38;
        mi = (data[pos] >> 3) & 0x1f;
        mi |= (data[pos + 1] << 5) & 0x20;
        h = (data[++pos] >> 1) & 0x1f;
        d = (data[pos++] >> 6) & 0x03;
        d |= (data[pos] << 2) & 0x1c;
        m = (data[pos] >> 3) & 0x0f;
        int yearParity = (data[pos] >> 7) & 0x01;
        // Only the low bit of the year is recorded. If it differs from _year's low bit, the record
        // falls in the next year: _year 2023 (odd) with parity 0 gives 2024.
        if (yearParity != (_year & 1)) ++_year;
        y = _year;
        // Month 13 is decoded as a fixed timestamp of 1 Jan 2000 00:00:00.
        if(m == 13) {
            y = 2000;
            m = 1;
            d = 1;
            h = 0;
            mi = 0;
            sec = 0;
        }
        dateTime = Calendar.getInstance();
        // Non-lenient, so out-of-range fields such as day 0 or month 0 throw at getTime instead of
        // rolling over.
        dateTime.setLenient(false);
        dateTime.set(y, m - 1, d, h, mi, sec);
        try {
            dateTime.getTime();
        } catch(Exception e) {
            e.printStackTrace();
            dateTime = null;
            badDate = String.format("%02d/%02d/%04d %02d:%02d:%02d",d,m,y,h,mi,sec);
        }
        tagNumber = (data[pos + 1] + data[pos + 2] * 256L + data[pos + 3] * 65536L + data[pos + 4] * 16777216L);
        // The record's start, counted in entries from eeAddrBase.
        eeAddr = eeAddrBase+_pos;
    }
}
