/*
 * Stand-in for de.codecrafters.tableview.TableView, which no registry serves: a row per item of
 * the adapter, a cell per column from its getCellView, the columns sharing the row's width.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TableView extends LinearLayout {

    private int columnCount;

    public TableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setDataAdapter(TableDataAdapter<?> adapter) {
        removeAllViews();
        for (int row = 0; row < adapter.getCount(); row++) {
            LinearLayout rowView = new LinearLayout(getContext());
            for (int column = 0; column < columnCount; column++) {
                rowView.addView(adapter.getCellView(row, column, rowView),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowView);
        }
    }
}
