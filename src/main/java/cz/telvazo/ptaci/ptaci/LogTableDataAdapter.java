/*
 * Renders LogItem rows as plain text cells for a TableView from the de.codecrafters library.
 * getCellView fetches the row by index and builds a fresh padded TextView for the requested column
 * on every call.
 */
package cz.telvazo.ptaci.ptaci;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

public class LogTableDataAdapter extends TableDataAdapter<LogItem> {

    private static final int TEXT_SIZE = 14;

    public LogTableDataAdapter(final Context context, final List<LogItem> data) {
        super(context, data);
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        final LogItem logItem = getRowData(rowIndex);
        View renderedView = null;

        // Columns: date, time, the raw id (including the battery and seconds bits), tag and
        // battery flag. A column outside 0..4 yields null.
        switch (columnIndex) {
            case 0:
                renderedView = renderString(logItem.getPrintDate());
                break;
            case 1:
                renderedView = renderString(logItem.getPrintTime());
                break;
            case 2:
                // Shows the whole id word, not the action number from getPrintId: id 0x1B prints
                // 27.
                renderedView = renderString(""+logItem.getId());
                break;
            case 3:
                renderedView = renderString(logItem.getPrintTag());
                break;
            case 4:
                // Prints "true" or "false" from bit 3 of id.
                renderedView = renderString(String.valueOf(logItem.getPrintBattery()));
                break;
        }

        return renderedView;
    }

    private View renderString(final String value) {
        final TextView textView = new TextView(getContext());
        textView.setText(value);
        // Padding is in pixels, while setTextSize(float) uses scaled pixels.
        textView.setPadding(20, 10, 20, 10);
        textView.setTextSize(TEXT_SIZE);
        return textView;
    }
}
