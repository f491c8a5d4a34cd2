/*
 * A panel that inflates its own layout into itself once its XML inflation finishes. It holds a
 * list for the adapter passed to setAdapter and a close button that calls the
 * OnNoteListCloseListener if one is set. setAdapter uses the list found in onFinishInflate, so it
 * must come after inflation.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.dalnotra.reader.R;

public class GlobalNoteListView extends FrameLayout {

    interface OnNoteListCloseListener {
        void onClose();
    }

    private RecyclerView recyclerView;
    /**
     * Optional; set through setOnFinishListener, and may be replaced at any time since it is read
     * only when the close button is tapped.
     */
    private OnNoteListCloseListener onFinishListener;

    public GlobalNoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        LayoutInflater.from(context).
                inflate(R.layout.reader_global_note_list_view, this, true);
        recyclerView = findViewById(R.id.reader_global_note_list_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // A tap made while no listener is set does nothing.
        View closeButton = findViewById(R.id.global_note_list_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onFinishListener != null)
                    onFinishListener.onClose();
            }
        });
    }

    void setAdapter(GlobalListAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    void setOnFinishListener(OnNoteListCloseListener l) {
        onFinishListener = l;
    }
}
