/*
 * Stand-in for de.codecrafters.tableview.TableDataAdapter, which no registry serves: holds the
 * rows and gives TableView a cell view per column through getCellView.
 */
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class TableDataAdapter<T> {

    private final Context context;
    private final List<T> data;

    public TableDataAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    public Context getContext() {
        return context;
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);
}
