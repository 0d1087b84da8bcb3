/*
 * Edits a device Config through a form and uploads it. onCreate binds the widgets to static
 * fields, takes MainActivity.config as originalConfig and fills the form with setConfig. Focus
 * listeners put the original value back into a text field that holds invalid input when it loses
 * focus. collectConfig rebuilds a Config from the widgets and falls back to originalConfig for any
 * invalid entry. Leaving through the up arrow compares that result with originalConfig and asks
 * before discarding changes. Uploading stores the result in MainActivity.newConfig and posts
 * WRITE_CONFIG to MainActivity.connectionStatusHandler.
 */
package cz.telvazo.ptaci.ptaci;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.OnFragmentInteractionListener {

    /**
     * Static widget references assigned in onCreate; setConfig, collectConfig and the listeners
     * all read them, so they must not run before onCreate has bound them.
     */
    static EditText serialNumberEditText;
    static Spinner measurementRateSpinner;
    static Spinner ledCurrentSpinner;
    static EditText thresholdLowEditText;
    static EditText thresholdUpperEditText;
    static Spinner readingsSpinner;
    static EditText tagToGateDelayEditText;
    static EditText gateToGateTimeoutEditText;
    static EditText nextReadDelayEditText;
    static SwitchCompat innerGateEnabledSwitch;
    static Spinner tagTypeSpinner;

    /**
     * Baseline for change detection and the source of fallback values for invalid input; it is
     * replaced by the uploaded config once an upload is confirmed.
     */
    static Config originalConfig;

    /**
     * Spinner fields are applied as item positions, so each such Config value must be a valid
     * index into that spinner's entries; numeric fields are written as decimal text.
     * originalConfig is not touched, so calling this only changes what the form shows.
     */
    public void setConfig(Config config){
        serialNumberEditText.setText(config.getSerialNumber());
        measurementRateSpinner.setSelection(config.getMeasurementRate());
        ledCurrentSpinner.setSelection(config.getLedCurrent());
        thresholdLowEditText.setText(Integer.toString(config.getThresholdLower()));
        thresholdUpperEditText.setText(Integer.toString(config.getThresholdUpper()));
        readingsSpinner.setSelection(config.getReadings());
        tagToGateDelayEditText.setText(Integer.toString(config.getTagToGateDelay()));
        gateToGateTimeoutEditText.setText(Integer.toString(config.getGateToGateTimeout()));
        nextReadDelayEditText.setText(Integer.toString(config.getNextReadDelay()));
        innerGateEnabledSwitch.setChecked(config.isInnerGateEnabled());
        tagTypeSpinner.setSelection(config.getTagType());
    }

    /**
     * An unparsable string leaves newVal at -1, which fails the range check, so empty or
     * non-numeric text also yields defaultVal. For example "70000" gives defaultVal, "abc" gives
     * defaultVal and "65535" gives 65535.
     */
    public int validate(String str, int defaultVal){
        int newVal = -1;
        try {
            newVal = Integer.parseInt(str);
        } catch(NumberFormatException ignored){
        }
        if(newVal < 0 || newVal > 65535){
            return defaultVal;
        } else {
            return newVal;
        }
    }

    /**
     * Text fields that fail validation take their value from originalConfig rather than being
     * rejected, so the result never holds an out-of-range number. A threshold field containing
     * "abc" therefore collects as the original threshold. If any setter throws, the stack trace is
     * printed and the Config is returned with only the fields set before the failure.
     */
    public Config collectConfig(){
        Config config = new Config();
        try {
            String newSerialNumber = serialNumberEditText.getText().toString();
            if(!Config.validateSerialNumber(newSerialNumber)) newSerialNumber = originalConfig.getSerialNumber();
            config.setSerialNumber(newSerialNumber);
            config.setMeasurementRate(measurementRateSpinner.getSelectedItemPosition());
            config.setLedCurrent(ledCurrentSpinner.getSelectedItemPosition());

            String newThresholdLower = thresholdLowEditText.getText().toString();
            config.setThresholdLower(validate(newThresholdLower, originalConfig.getThresholdLower()));

            String newThresholdUpper = thresholdUpperEditText.getText().toString();
            config.setThresholdUpper(validate(newThresholdUpper, originalConfig.getThresholdUpper()));

            config.setReadings(readingsSpinner.getSelectedItemPosition());

            String newTagToGateDelay = tagToGateDelayEditText.getText().toString();
            config.setTagToGateDelay(validate(newTagToGateDelay, originalConfig.getTagToGateDelay()));

            String newGateToGateTimeout = gateToGateTimeoutEditText.getText().toString();
            config.setGateToGateTimeout(validate(newGateToGateTimeout, originalConfig.getGateToGateTimeout()));

            String newNextReadDelay = nextReadDelayEditText.getText().toString();
            config.setNextReadDelay(validate(newNextReadDelay, originalConfig.getNextReadDelay()));

            config.setInnerGateEnabled(innerGateEnabledSwitch.isChecked());
            config.setTagType(tagTypeSpinner.getSelectedItemPosition());
            // No widget edits this value, so it is carried over from the original, and the form
            // can never change it.
            config.setInterrupt(originalConfig.getInterrupt());
        } catch (Exception e){
            e.printStackTrace();
        }
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Shows the up arrow, which routes back presses from the action bar to
        // onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serialNumberEditText = (EditText) findViewById(R.id.serialNumberEditText);
        measurementRateSpinner = (Spinner) findViewById(R.id.measurementRateSpinner);
        ledCurrentSpinner = (Spinner) findViewById(R.id.ledCurrentSpinner);
        thresholdLowEditText = (EditText) findViewById(R.id.thresholdLowEditText);
        thresholdUpperEditText = (EditText) findViewById(R.id.thresholdUpperEditText);
        readingsSpinner = (Spinner) findViewById(R.id.readingsSpinner);
        tagToGateDelayEditText = (EditText) findViewById(R.id.tagToGateDelayEditText);
        gateToGateTimeoutEditText = (EditText) findViewById(R.id.gateToGateTimeoutEditText);
        nextReadDelayEditText = (EditText) findViewById(R.id.nextReadDelayEditText);
        innerGateEnabledSwitch = (SwitchCompat) findViewById(R.id.innerGateEnabledSwitch);
        tagTypeSpinner = (Spinner) findViewById(R.id.tagTypeSpinner);

        //FOCUS CHANGES
        serialNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Acts only when focus leaves the field; a serial number that Config rejects is
                // replaced with the original one, and valid text stays as typed.
                if(!hasFocus && !Config.validateSerialNumber(serialNumberEditText.getText().toString())){
                    serialNumberEditText.setText(originalConfig.getSerialNumber());
                }
            }
        });

        // Repeats the range rule of validate inline. When focus is lost, text that is not a number
        // from 0 to 65535 is replaced with the original lower threshold; the next three listeners
        // apply the same rule to their own fields.
        thresholdLowEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    int newVal = -1;
                    try {
                        newVal = Integer.parseInt(thresholdLowEditText.getText().toString());
                    } catch(NumberFormatException ignored){}
                    if(newVal < 0 || newVal > 65535){
                        thresholdLowEditText.setText(originalConfig.getThresholdLower() + "");
                    }
                }
            }
        });

        thresholdUpperEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    int newVal = -1;

                    try {
                        newVal = Integer.parseInt(thresholdUpperEditText.getText().toString());
                    } catch(NumberFormatException ignored){}

                    if(newVal < 0 || newVal > 65535){
                        thresholdUpperEditText.setText(originalConfig.getThresholdUpper() + "");
                    }
                }
            }
        });

        tagToGateDelayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    int newVal = -1;
                    try {
                        newVal = Integer.parseInt(tagToGateDelayEditText.getText().toString());
                    } catch(NumberFormatException ignored){}

                    if(newVal < 0 || newVal > 65535){
                        tagToGateDelayEditText.setText(originalConfig.getTagToGateDelay() + "");
                    }
                }
            }
        });

        gateToGateTimeoutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    int newVal = -1;
                    try {
                        newVal = Integer.parseInt(gateToGateTimeoutEditText.getText().toString());
                    } catch(NumberFormatException ignored){}

                    if(newVal < 0 || newVal > 65535){
                        gateToGateTimeoutEditText.setText(originalConfig.getGateToGateTimeout() + "");
                    }
                }
            }
        });

        nextReadDelayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    int newVal = -1;
                    try {
                        newVal = Integer.parseInt(nextReadDelayEditText.getText().toString());
                    } catch(NumberFormatException ignored){}

                    if(newVal < 0 || newVal > 65535){
                        nextReadDelayEditText.setText(originalConfig.getNextReadDelay() + "");
                    }
                }
            }
        });

        // This refers to MainActivity.config itself rather than a copy. It has to follow the
        // widget binding because setConfig writes into those fields. The listeners above read
        // originalConfig only when focus changes, and by then it has been set.
        originalConfig = MainActivity.config;
        setConfig(originalConfig);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Invalid input that collectConfig replaced with original values counts as unchanged, so
        // leaving with only bad text in a field closes without a prompt. Returning true in both
        // branches marks the navigation as handled here.
        if(!collectConfig().equals(originalConfig)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Zrušit změny");
            builder.setMessage("Opravdu chcete zahodit provedené změny?");
            builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Finishing without saving leaves originalConfig and MainActivity untouched,
                    // so the edits are simply lost.
                    SettingsActivity.this.finish();
                }
            });
            builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog d = builder.create();
            d.show();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Only the widgets change; originalConfig stays as it was, so leaving afterwards prompts if
     * the defaults differ from it. The current serial number is kept, and if setting it throws,
     * the serial from the defaults is shown instead.
     */
    public void defaultButtonClick(View view) {
        Config newConf = new Config();
        newConf.setDefaults();
        try {
            newConf.setSerialNumber(originalConfig.getSerialNumber());
        } catch (Exception ignored){}
        setConfig(newConf);
    }

    public void uploadButtonClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Nahrát Konfiguraci");
        // Collected once, before the dialog appears, so edits made while it is open are not
        // uploaded; final lets the button listener capture it.
        final Config newConfig = collectConfig();

        // Confirming uploads in both cases; only the wording of the question changes when nothing
        // differs from the original.
        if(newConfig.equals(originalConfig)){
            builder.setMessage("Nebyly provedeny žádné změny. Opravdu chcete nahrát konfiguraci?");
        } else {
            builder.setMessage("Opravdu chcete nahrát konfiguraci?");
        }

        builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The config is stored in static fields before the message is posted because
                // WRITE_CONFIG carries no payload. Updating originalConfig also makes the uploaded
                // values the new baseline.
                originalConfig = MainActivity.newConfig = newConfig;
                Message msg = MainActivity.connectionStatusHandler.obtainMessage(MessageCode.WRITE_CONFIG);
                msg.sendToTarget();
                dialog.dismiss();
                SettingsActivity.this.finish();
            }
        });
        builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Left empty; the method exists only to satisfy the listener interface that SettingsFragment
     * requires of its host.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
