/*
 * Checks SettingsActivity and Config under Robolectric. It covers field validation in the range 0
 * to 65535, falling back to the original configuration for rejected input, the defaults button,
 * the revert on focus loss, and Config serial parsing and equality. Tests that open the activity
 * go through open, which replaces the static MainActivity.config before the activity starts, so
 * its values are the ones the screen falls back to. The edit texts and the spinner are reached
 * through static fields of SettingsActivity.
 */
package cz.telvazo.ptaci.ptaci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Sets the static config before setupActivity, so the fallback values expected below (B007,
     * 3500, 0x60) come from it.
     */
    static SettingsActivity open() throws Exception {
        MainActivity.config = new Config();
        MainActivity.config.setSerialNumber("B007");
        MainActivity.config.setThresholdUpper(3500);
        MainActivity.config.setInterrupt(0x60);
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    @Test
    public void validateAcceptsOnly0To65535() {
        SettingsActivity settings = new SettingsActivity();
        assertEquals(0, settings.validate("0", 9));
        assertEquals(65535, settings.validate("65535", 9));
        // 65536 is one past the range, so the fallback 9 comes back; negative and empty text give
        // the fallback too.
        assertEquals(9, settings.validate("65536", 9));
        assertEquals(9, settings.validate("-1", 9));
        assertEquals(9, settings.validate("", 9));
    }

    @Test
    public void collectConfigFallsBackToTheOriginalForInvalidFields() throws Exception {
        SettingsActivity settings = open();
        SettingsActivity.serialNumberEditText.setText("B1234");
        // 70000 is out of range and B1234 is rejected as a serial, so both keep the values from
        // open, while 250 is taken; interrupt is not edited and stays 0x60.
        SettingsActivity.thresholdUpperEditText.setText("70000");
        SettingsActivity.tagToGateDelayEditText.setText("250");
        Config config = settings.collectConfig();
        assertEquals("B007", config.getSerialNumber());
        assertEquals(3500, config.getThresholdUpper());
        assertEquals(250, config.getTagToGateDelay());
        assertEquals(0x60, config.getInterrupt());
    }

    @Test
    public void defaultsKeepTheSerialAndFocusLossRevertsAnInvalidValue() throws Exception {
        SettingsActivity settings = open();
        settings.findViewById(R.id.defaultButton).performClick();
        assertEquals(19, SettingsActivity.ledCurrentSpinner.getSelectedItemPosition());
        assertEquals("B007", SettingsActivity.serialNumberEditText.getText().toString());

        EditText nextReadDelay = SettingsActivity.nextReadDelayEditText;
        nextReadDelay.setText("x");
        // Invokes the focus listener directly as a loss of focus and expects the invalid x to be
        // replaced by 0.
        nextReadDelay.getOnFocusChangeListener().onFocusChange(nextReadDelay, false);
        assertEquals("0", nextReadDelay.getText().toString());
    }

    @Test
    public void serialNumberFormatAndEquals() throws Exception {
        Config first = new Config();
        first.setSerialNumber("");
        first.setSerialNumber("b7");
        for (String invalid : new String[]{"", "B1234", "77"}) {
            try {
                first.setSerialNumber(invalid);
                fail(invalid);
            } catch (Exception expected) {
            }
        }
        Config second = new Config();
        // Checked both ways, since the two configs differ only in the serial set on first.
        assertNotEquals(first, second);
        assertNotEquals(second, first);
        assertEquals(new Config(), second);
        second.setSerialNumber("b7");
        assertEquals(first, second);
        // Readings also takes part in equality, so changing it alone makes the configs differ
        // again.
        second.setReadings(2);
        assertNotEquals(first, second);
    }
}
