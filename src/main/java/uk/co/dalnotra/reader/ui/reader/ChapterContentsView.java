/*
 * Shows one chapter in the reader sidebar: its title, a progress bar for its tasks, a performance
 * bar for its score, an optional list of its chunks and its notes. bindChapter sets the chapter
 * and refreshes the title, both metrics, the chunk list and the notes. The set…Data methods store
 * data that may arrive before or after a chapter is bound, and they refresh the screen only once
 * one is bound. Views are looked up in onFinishInflate, so binding and the setters need inflation
 * to have finished. chunkAdapter and noteAdapter are assigned from outside and are dereferenced
 * here without checks.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.PagemarkStore;

public class ChapterContentsView extends FrameLayout {

    interface OnFinishListener {
        void onFinish();
    }

    Chapter chapter;
    ChapterContentsAdapter chunkAdapter;
    NoteListAdapter noteAdapter;

    private TextView chapterTitle;
    private TextView performanceNumber;
    private ProgressBar performanceBar;
    private TextView progressNumber;
    private ProgressBar progressBar;
    private View performanceAndProgress;
    private View performanceAndProgressDivider;
    private View performanceView;
    private View performanceSpacer1;
    private View performanceSpacer2;
    private View metricsInnerSpacer;
    RecyclerView noteList;
    RecyclerView chunkList;
    private OnFinishListener onFinishListener;
    PublicationManifest publication;
    private int mode; // contents granularity: 100 hides the chunk list, 101 lists the chapter's chunks
    /**
     * One entry per chapter, indexed by chapter.index, holding the count shown against that
     * chapter's task total; null until setProgressData supplies it.
     */
    private List<Integer> progressValues;
    /**
     * One entry per chapter, indexed by chapter.index; a null entry means no score and is shown as
     * "--".
     */
    private List<ReaderDataLoader.PageProgress> performanceValues;
    private NoteStore.NoteGroups notesData;

    public ChapterContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        publication = PublicationManifest.forContext(context);
        mode = publication.contentsGranularity;
    }

    /**
     * Rounds n/total as a percentage to the nearest integer, and Math.rint sends exact halves to
     * the even neighbour: total 8 and n 3 gives 37.5 and so "38", while n 1 gives 12.5 and so
     * "12".
     */
    private static String percentText(int total, int n) {
        return String.valueOf((int)Math.rint(100.0 * n / total));
    }

    private void updateProgress() {
        int n = chapter.tasks.size();
        // A chapter with no tasks hides the whole metrics block and its divider, so the
        // performance part goes with it.
        if(n == 0) {
            performanceAndProgress.setVisibility(GONE);
            performanceAndProgressDivider.setVisibility(GONE);
        } else if(progressValues == null) {
            progressBar.setVisibility(INVISIBLE);
            progressNumber.setVisibility(INVISIBLE);
        } else {
            // Example: with 4 tasks and a stored value of 3, the bar is at 3 of 4 and the text
            // reads "75".
            int numerator = progressValues.get(chapter.index);
            progressBar.setMax(n);
            progressBar.setProgress(numerator);
            progressNumber.setText(percentText(n, numerator));
            progressBar.setVisibility(VISIBLE);
            progressNumber.setVisibility(VISIBLE);
            // The block is shown again here because an earlier chapter with no tasks may have
            // hidden it.
            performanceAndProgress.setVisibility(VISIBLE);
            performanceAndProgressDivider.setVisibility(VISIBLE);
        }
    }

    private void updatePerformance() {
        // Without a label the performance view is dropped and the two spacers fill its place; with
        // a label, the inner spacer separates performance from progress instead.
        if(chapter.label == null) {
            performanceView.setVisibility(GONE);
            performanceSpacer1.setVisibility(VISIBLE);
            performanceSpacer2.setVisibility(VISIBLE);
            metricsInnerSpacer.setVisibility(GONE);
        } else {
            performanceView.setVisibility(VISIBLE);
            performanceSpacer1.setVisibility(GONE);
            performanceSpacer2.setVisibility(GONE);
            metricsInnerSpacer.setVisibility(VISIBLE);
            if(performanceValues == null) {
                performanceBar.setVisibility(INVISIBLE);
                performanceNumber.setVisibility(INVISIBLE);
            } else {
                ReaderDataLoader.PageProgress progress = performanceValues.get(chapter.index);
                // No score is recorded for this chapter, so the bar is empty and "--" stands in
                // for a percentage.
                if(progress == null) {
                    performanceBar.setMax(1);
                    performanceBar.setProgress(0);
                    performanceNumber.setText("--");
                } else {
                    // maxScore is the total and score the count reached: maxScore 5 and score 4
                    // show "80".
                    performanceBar.setMax(progress.maxScore);
                    performanceBar.setProgress(progress.score);
                    performanceNumber.setText(percentText(progress.maxScore, progress.score));
                }

                performanceBar.setVisibility(VISIBLE);
                performanceNumber.setVisibility(VISIBLE);
            }
        }
    }

    private void updateNotes() {
        // With no bound chapter or no notes data, the adapter gets a fresh empty list, so notes
        // from a previously bound chapter do not stay on screen.
        List<NoteStore.Note> notes = chapter != null && notesData != null ?
                notesData.notesInChapter(chapter) : null;
        if(notes != null)
            noteAdapter.notes = notes;
        else
            noteAdapter.notes = new ArrayList<NoteStore.Note>();
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinds only for a different Chapter instance, so repeating the call with the same object
     * keeps the chunk highlight. The chapter must be non-null, since its displayName is read at
     * once.
     */
    void bindChapter(Chapter chapter) {
        if(chapter != this.chapter) {
            this.chapter = chapter;
            chapterTitle.setText(chapter.displayName);
            updateProgress();
            updatePerformance();
            // The chunk list is filled only in mode 101. The highlight is reset because an index
            // into the previous chapter's chunks no longer applies.
            if(mode == 101) {
                chunkAdapter.chunks = chapter.chunks;
                chunkAdapter.highlightedIndex = -1;
                chunkAdapter.notifyDataSetChanged();
            }

            updateNotes();
        }
    }

    Chapter getBoundChapter() {
        return chapter;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).
                inflate(R.layout.reader_chapter_contents_view, this, true);
        chapterTitle = findViewById(R.id.reader_chapter_contents_chapter_title);
        progressNumber = findViewById(R.id.reader_chapter_contents_progress_number);
        performanceNumber = findViewById(R.id.reader_chapter_contents_performance_number);
        progressBar = findViewById(R.id.reader_chapter_contents_progress_bar);
        performanceBar = findViewById(R.id.reader_chapter_contents_performance_bar);
        performanceView = findViewById(R.id.reader_chapter_contents_performance);
        performanceSpacer1 = findViewById(R.id.reader_chapter_contents_performance_substitute_spacer_1);
        performanceSpacer2 = findViewById(R.id.reader_chapter_contents_performance_substitute_spacer_2);
        metricsInnerSpacer = findViewById(R.id.reader_chapter_contents_metrics_inner_spacer);
        performanceAndProgress = findViewById(R.id.reader_chapter_contents_performance_and_progress);
        performanceAndProgressDivider = findViewById(R.id.reader_chapter_contents_performance_and_progress_divider);

        chunkList = findViewById(R.id.reader_chapter_contents_chunk_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        chunkList.setLayoutManager(layoutManager);
        // With no item animator, the single-row notifyItemChanged calls from setHighlightedChunk
        // repaint at once with no change animation.
        chunkList.setItemAnimator(null);
        chunkList.setNestedScrollingEnabled(false);
        // In mode 100 only the list and its divider leave the layout; setHighlightedChunk and
        // setPagemarksData still work on chunkAdapter.
        if(mode == 100) {
            chunkList.setVisibility(GONE);
            findViewById(R.id.reader_chapter_contents_chunk_list_divider).setVisibility(GONE);
        }

        noteList = findViewById(R.id.reader_chapter_contents_note_list);
        layoutManager = new LinearLayoutManager(getContext());
        noteList.setLayoutManager(layoutManager);
        noteList.setNestedScrollingEnabled(false);

        View closeButton = findViewById(R.id.reader_chapter_contents_note_list_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onFinishListener != null)
                    onFinishListener.onFinish();
            }
        });
    }

    /**
     * Stores the per-chapter scores. If no chapter is bound yet, they are applied by the next
     * bindChapter through updatePerformance.
     */
    void setPerformanceData(List<ReaderDataLoader.PageProgress> values) {
        performanceValues = values;
        if(chapter != null)
            updatePerformance();
    }

    /**
     * Same deferral as setPerformanceData, applied through updateProgress.
     */
    void setProgressData(List<Integer> values) {
        progressValues = values;
        if(chapter != null)
            updateProgress();
    }

    /**
     * Highlights a row only if the chunk is the very instance stored at its index in the adapter's
     * current list, so null or a chunk from another chapter clears the highlight.
     */
    void setHighlightedChunk(Chapter.Chunk chunk) {
        ChapterContentsAdapter adapter = chunkAdapter;
        int index;
        if(chunk != null && chunk.index < adapter.chunks.size() && adapter.chunks.get(chunk.index) == chunk)
            index = chunk.index;
        else
            index = -1;
        // Only the old and new rows are notified. Moving from row 2 to row 5 refreshes row 2,
        // stores 5, then refreshes row 5; an unchanged index does nothing.
        if(index != adapter.highlightedIndex) {
            if(adapter.highlightedIndex >= 0)
                adapter.notifyItemChanged(adapter.highlightedIndex);
            adapter.highlightedIndex = index;
            if(index >= 0)
                adapter.notifyItemChanged(index);
        }
    }

    void setOnFinishListener(OnFinishListener l) {
        onFinishListener = l;
    }

    /**
     * Replaces the pagemark groups and redraws every chunk row, whatever the mode.
     */
    void setPagemarksData(PagemarkStore.PagemarkGroups pagemarksData) {
        chunkAdapter.pagemarks = pagemarksData;
        chunkAdapter.notifyDataSetChanged();
    }

    void setNotesData(NoteStore.NoteGroups notesData) {
        this.notesData = notesData;
        updateNotes();
    }
}
