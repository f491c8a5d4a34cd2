/*
 * A RecyclerView that gives itself a vertical LinearLayoutManager when constructed, so its items
 * lay out in a single column.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ChapterListView extends RecyclerView {
    public ChapterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
