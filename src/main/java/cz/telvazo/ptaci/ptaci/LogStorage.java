/*
 * Collects string rows in insertion order and exports them as comma-joined lines. insert adds one
 * array per row, getData copies the rows out as a new two-dimensional array, and writeCSV writes
 * them to a given path. The private writeToFile instead writes a single string to the app-private
 * file config.txt.
 */
package cz.telvazo.ptaci.ptaci;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Class LogStorage stores log items in memory.
 */
public class LogStorage {

    private List<String[]> logItems = new ArrayList<>();

    public LogStorage () {

    }

    /**
     * Stores the caller's array reference, so later changes to that array show up in the stored
     * row.
     */
    public void insert(String[] item) {
        this.logItems.add(item);
    }

    public String[][] getData() {
        // Only the outer array is new; the inner row arrays are the stored ones.
        return logItems.toArray(new String[][]{});
    }

    private void writeToFile(String data, Context context) {
        try {
            // MODE_PRIVATE replaces the file's previous contents on each call.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public String getFileName() {
        return "serial-log-date-time";
    }

    /**
     * Writes the rows to path as CSV, one line a row, replacing the file. Returns false when the
     * write fails.
     */
    public boolean writeCSV(Path path) {
        // try-with-resources closes the writer even after a failed write; a failure while closing
        // also lands in the catch and returns false.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            for (String[] row : logItems) {
                writer.write(String.join(",", row));
                writer.newLine();
            }
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }
    }
}
