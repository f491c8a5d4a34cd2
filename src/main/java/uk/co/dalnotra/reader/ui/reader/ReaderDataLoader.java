/*
 * Starts four loaders for a publication's notes, pagemarks, progress rows and performance rows,
 * and hands each finished result to a DataCallbacks receiver. Notes and pagemarks pass through
 * unchanged. Progress rows become a count per chapter, and performance rows become the newest
 * assessment score per chapter; both are lists indexed by chapter index. Loader ids 0 to 3 are
 * fixed here, and each maps to one inner callback class.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.PagemarkStore;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.ProgressStore;

final class ReaderDataLoader {

    ReaderDataLoader.DataCallbacks callbacks;
    PublicationManifest publication;

    /**
     * Filled from a performance record's maxScore and score. Both default to 0.
     */
    final class PageProgress {
        int maxScore = 0;
        int score = 0;
    }

    interface DataCallbacks {
        void onProgressLoaded(List<PageProgress> progressItems);

        void onCountsLoaded(List<Integer> counts);

        void onNoteLoaded(NoteStore.NoteGroups notes);

        void onPagemarkLoaded(PagemarkStore.PagemarkGroups pagemarks);
    }

    ReaderDataLoader(final ReaderDataLoader.DataCallbacks callbacks, final PublicationManifest publication, LoaderManager loaderManager) {
        this.callbacks = callbacks;
        this.publication = publication;

        // initLoader reuses a loader the manager already holds under the same id, so building this
        // object again reattaches to existing loaders instead of starting new ones.
        loaderManager.initLoader(0, null, new ReaderDataLoader.NoteLoaderCallbacks());
        loaderManager.initLoader(1, null, new ReaderDataLoader.PagemarkLoaderCallbacks());
        loaderManager.initLoader(2, null, new ReaderDataLoader.ProgressLoaderCallbacks());
        loaderManager.initLoader(3, null, new ReaderDataLoader.PerformanceLoaderCallbacks());
    }

    /**
     * Like the other callback classes, it ignores the id and arguments in onCreateLoader, and its
     * onLoaderReset is empty because none of them keeps the delivered data.
     */
    private final class NoteLoaderCallbacks implements LoaderManager.LoaderCallbacks
    {
        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            NoteStore.NoteGroups response = (NoteStore.NoteGroups) data;

            ReaderDataLoader.this.callbacks.onNoteLoaded(response);
        }

        @Override
        public final Loader<NoteStore.NoteGroups> onCreateLoader(int i, Bundle args) {
            return new NoteStore.NoteLoader(publication);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }

    }

    private final class PagemarkLoaderCallbacks implements LoaderManager.LoaderCallbacks
    {
        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            PagemarkStore.PagemarkGroups response = (PagemarkStore.PagemarkGroups) data;

            ReaderDataLoader.this.callbacks.onPagemarkLoaded(response);
        }

        @Override
        public final Loader<PagemarkStore.PagemarkGroups> onCreateLoader(int i, Bundle args) {
            return new PagemarkStore.PagemarkLoader(publication);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }

    }

    private final class ProgressLoaderCallbacks implements LoaderManager.LoaderCallbacks
    {
        @Override
        public final void onLoadFinished(Loader loader, Object data) {

            Cursor cursor = (Cursor) data;
            DataCallbacks dataCallbacks = ReaderDataLoader.this.callbacks;
            ReaderDataLoader readerDataLoader = ReaderDataLoader.this;
            // One zero slot per chapter, so a chapter with no records reports 0.
            List<Integer> counts = new ArrayList<>(Collections.nCopies(
                    Collections.unmodifiableList(readerDataLoader.publication.chapters).size(), Integer.valueOf(0)));
            // Rewinds before reading, since a loader can deliver the same cursor again after it
            // has already been walked.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                ProgressStore.ProgressRecord progress = ProgressStore.readRecord(
                        readerDataLoader.publication, cursor
                );
                if (progress != null) {
                    // Count one record against the chapter it belongs to
                    int chapterIndex = progress.task.chapter.index;
                    // The chapter index must lie within the chapter list, or set throws. For
                    // example, records in chapters 0, 0 and 2 of a three-chapter publication give
                    // [2, 0, 1].
                    counts.set(chapterIndex, counts.get(chapterIndex).intValue() + 1);
                }
            }

            dataCallbacks.onCountsLoaded(counts);
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int i, Bundle args) {
            return ProgressStore.queryPublication(publication);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }

    }

    private final class PerformanceLoaderCallbacks implements LoaderManager.LoaderCallbacks
    {
        @Override
        public final void onLoadFinished(Loader loader, Object data) {

            Cursor cursor = (Cursor) data;
            DataCallbacks dataCallbacks = ReaderDataLoader.this.callbacks;
            ReaderDataLoader readerDataLoader = ReaderDataLoader.this;
            List chapters = Collections.unmodifiableList(readerDataLoader.publication.chapters);
            // Chapters with no matching assessment record keep null in the result.
            List<PageProgress> results = new ArrayList<>(Collections.nCopies(chapters.size(), (PageProgress) null));
            // Highest record id seen per chapter; -1 means none yet, so the first id above -1
            // replaces it.
            ArrayList<Long> latestIds = new ArrayList<>(Collections.nCopies(Collections.unmodifiableList(readerDataLoader.publication.chapters).size(), Long.valueOf(-1L)));
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                PerformanceStore.PerformanceRecord record = PerformanceStore.fromCursor(readerDataLoader.publication, cursor);

                if(record != null && record.quiz.isAssessment) {
                    // Keep only the newest record for each chapter
                    int chapterIndex = readerDataLoader.findChapterIndex(record);
                    // Keeping the highest id makes the result independent of cursor order: if ids
                    // 9 and then 5 arrive for one chapter, the scores from record 9 are kept.
                    if(chapterIndex != -1 && record.recordId > latestIds.get(chapterIndex).longValue()) {
                        latestIds.set(chapterIndex, Long.valueOf(record.recordId));
                        PageProgress progress = readerDataLoader.new PageProgress();
                        progress.maxScore = record.maxScore;
                        progress.score = record.score;
                        results.set(chapterIndex, progress);
                    }
                }
            }

            dataCallbacks.onProgressLoaded(results);
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return PerformanceStore.queryByPublication(publication);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }

    }


    /**
     * Returns the index of the first chapter whose label equals the result's quizId, or -1 when
     * none matches, which makes the caller drop the record.
     */
    final int findChapterIndex(PerformanceStore.PerformanceRecord quizResult) {
        for (Chapter chapterItem : Collections.unmodifiableList(this.publication.chapters)) {
            if (quizResult.quizId.equals(chapterItem.label)) {
                return chapterItem.index;
            }
        }
        return -1;
    }
}
