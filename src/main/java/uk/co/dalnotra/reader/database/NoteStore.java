/*
 * Stores user notes in the notes table and turns rows into Note objects tied to pages of a
 * PublicationManifest. Writes go through one lazily created Database whose notifier makes
 * NoteLoader reload, and NoteLoader groups a publication's non-null notes by chapter, sorted by
 * page. Edits and deletes set needs_sync, and getUnsyncedNotes gathers those rows for upload. Row
 * readers index cursor columns by NoteColumn ordinal, so queries must select columns in the order
 * selectQuery produces.
 */
package uk.co.dalnotra.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;

@SuppressWarnings("WeakerAccess")
public final  class NoteStore {

    /**
     * Shared by all static methods here; only writes made through this instance reach NoteLoader.
     */
    private static Database database;

    public static long insertNote(final ContentValues values) {
        return NoteStore.database().insert("notes", values);
    }

    /**
     * Determines the page to display given a page ID. Unlike
     * {@link uk.co.dalnotra.reader.core.PublicationManifest#getChunkById(String)}, this method will try to interpolate the requested
     * page ID using other fuzzy rules such as returning the first page of the corresponding chapter
     *
     * @param manifest Publication manifest
     * @param pageId   Requested page ID
     * @return The resolved page. If for some reason it is not possible to determine a page,
     * the first page of the publication is returned.
     */
    static Chapter.Page resolvePage(final PublicationManifest manifest, final String pageId) {
        // Falls back in three steps: exact id, then the first page of the chapter named before the
        // first slash, then the first page of the publication. For example a missing "ch2/p7" is
        // retried as chapter "ch2", and an id without a slash is taken whole as the chapter id.
        Chapter.Page page;
        try {
            // Exact page match
            page = manifest.getChunkById(pageId);
        } catch (PublicationManifest.NotFoundException e) {
            // Fallback: Try matching the first page of the corresponding chapter
            final String[] parts = pageId.split("/", 2);
            final String chapterId = parts[0];
            try {
                page = manifest.getChapterById(chapterId).chunks.get(0).pages.get(0);
            } catch (PublicationManifest.NotFoundException e1) {
                // Final fallback: Get first page of publication
                try {
                    page = manifest.getChunk(0);
                } catch (PublicationManifest.NotFoundException e11) {
                    // No page could be found
                    throw new RuntimeException();
                }
            }
        }
        return page;
    }



    /**
     * Created on the first call and reused afterwards, so NoteLoader and the write methods share
     * one notifier.
     */
    public static Database database() {
        if (database == null) {
            database = new Database();
        }
        return database;
    }

    /**
     * Returns null instead of throwing when the row belongs to another publication, its
     * publication code is null, its page id no longer resolves, or the cursor is closed. SERVER_ID
     * is checked with isNull so a never-synced note keeps a null server id.
     */
    public static Note noteFromCursor(final PublicationManifest manifest, final Cursor cursor) {
        Note note = null;
        try {
            String publicationCode = cursor.getString(NoteColumn.PUBLICATION_CODE.ordinal());

            if (publicationCode.equals(manifest.publicationCode)) {
                int noteId = cursor.getInt(NoteColumn.ID.ordinal());
                int created = cursor.getInt(NoteColumn.CREATED.ordinal());
                String text = cursor.getString(NoteColumn.NOTE.ordinal());

                // Decode page ID
                final String pageId = cursor.getString(NoteColumn.PAGE_ID.ordinal());
                Chapter.Page page = manifest.getChunkById(pageId);
                int updated = cursor.getInt(NoteColumn.UPDATED.ordinal());
                boolean needsSync = cursor.getInt(NoteColumn.NEEDS_SYNC.ordinal()) != 0;
                Integer serverId = cursor.isNull(NoteColumn.SERVER_ID.ordinal()) ?
                    null : cursor.getInt(NoteColumn.SERVER_ID.ordinal());

                note = new Note(noteId, publicationCode, page, text, created, updated, needsSync, serverId);
            }
        } catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e) {
            // Any exception here indicates that the data we retrieved is invalid, in which case we
            // assume the best thing is to ignore it.
            // IllegalStateException is thrown when the provided cursor is closed.
        }
        return note;
    }





    /**
     * Both steps are queued on AsyncTask.execute, which runs tasks one at a time in submit order:
     * an empty, never-updated note is removed outright, then updateNote nulls the text and flags
     * it for sync. If the update ran first it would fill UPDATED and the delete condition could
     * never match.
     */
    public static void deleteNote(final long noteId) {
        // Conditional SQL deletion: only empty notes that were never updated
        final String where = String.format("%s = ? AND %s == '' AND %s IS NULL",
            NoteColumn.ID.toString(), NoteColumn.NOTE.toString(), NoteColumn.UPDATED.toString());
        final String[] args = {String.valueOf(noteId)};

        database().deleteAsync("notes", where, args);

        // Soft delete: Set the note to null and flag it for sync
        updateNote(noteId, null);
    }

    /**
     * Null text is the soft-delete marker that NoteLoader filters out. The timestamp is whole
     * seconds, e.g. 1234567 ms gives 1234, cast to int; NEEDS_SYNC = 1 queues the row for
     * getUnsyncedNotes.
     */
    public static void updateNote(final long noteId, final String text) {
        final ContentValues cv = new ContentValues();
        if (text == null) {
            cv.putNull(NoteColumn.NOTE.toString());
        } else {
            cv.put(NoteColumn.NOTE.toString(), text);
        }
        int updated = (int) (System.currentTimeMillis() / 1000);
        cv.put(NoteColumn.UPDATED.toString(), updated);
        cv.put(NoteColumn.NEEDS_SYNC.toString(), 1);
        final String where = String.format("%s = ?", NoteColumn.ID.toString());
        final String[] args = {String.valueOf(noteId)};
        Database db = NoteStore.database();
        new UpdateTask(db, "notes", cv, where, args).execute();

    }

    /**
     * Inserts zero to two random notes per chapter, flagged for sync, with CREATED and UPDATED
     * unset. The loop bound is redrawn on every pass, so it stops at the first i whose new draw is
     * not above i: draws 2 then 1 give one note, a first draw of 0 gives none.
     */
    public static void seedSampleNotes(PublicationManifest manifest) {
        Random rng = new Random();
        ArrayList<String> noteTexts = new ArrayList<>();
        noteTexts.add("This is a sample note of a shortish length.");
        noteTexts.add("I would like to find out more about this subject but who has the relevant resources?");
        noteTexts.add("Well isn't this an uninteresting topic. Maybe I should give up and become a geologist instead.");
        noteTexts.add("What should I have for tea? Burger and chips? Oooh perhaps I could get one of those yummy chocolate cakes from across the road.");
        noteTexts.add("Gah. I'm just not getting this at all.");
        for (Chapter chapter : Collections.unmodifiableList(manifest.chapters)) {
            for (int i = 0; i < rng.nextInt(3); i++) {
                ContentValues cv = new ContentValues();
                cv.put(NoteColumn.PUBLICATION_CODE.toString(), manifest.publicationCode);
                cv.put(NoteColumn.PAGE_ID.toString(), chapter.randomPageId());
                String noteText = noteTexts.get(rng.nextInt(noteTexts.size()));
                cv.put(NoteColumn.NOTE.toString(), noteText);
                cv.put(NoteColumn.NEEDS_SYNC.toString(), 1);
                NoteStore.insertNote(cv);
            }
        }
    }

    /**
     * Builds "SELECT _id,publication_code,page_id,note,created,updated,needs_sync,server_id FROM
     * notes"; the regex strips only the trailing comma.
     */
    public static String selectQuery() {
        String columns = "";
        for (String s : NoteStore.columnNames()) {
            columns += s + ",";
        }
        return String.format("SELECT %s FROM %s",
            columns.replaceAll(",$", ""), "notes");
    }


    /**
     * There is no NOTE filter, so soft-deleted notes with null text are returned for upload too;
     * rows whose page no longer resolves are dropped by noteFromCursor.
     */
    public static List<Note> getUnsyncedNotes(PublicationManifest manifest) {
        // Decide which notes need to be updated on the server
        String selection = NoteColumn.PUBLICATION_CODE + " = ? AND " + NoteColumn.NEEDS_SYNC + " = 1;";
        // SQL selection args
        String[] args = {manifest.publicationCode};

        String query = NoteStore.selectQuery() + " WHERE " + selection + ";";
        List<Note> unsyncedNotes = new ArrayList<>();
        Database db = NoteStore.database();
        Cursor cursor = db.query(query, args);

        while (cursor.moveToNext()) {
            NoteStore.Note unsyncedNote = noteFromCursor(manifest, cursor);
            if (unsyncedNote != null) {
                unsyncedNotes.add(unsyncedNote);
            }
        }
        cursor.close();
        return unsyncedNotes;
    }

    /**
     * Names follow NoteColumn declaration order, which lets readers use ordinals as cursor
     * indexes.
     */
    static String[] columnNames() {
        final String[] columns = new String[NoteColumn.values().length];
        for (int i = 0; i < NoteColumn.values().length; i++) {
            columns[i] = NoteColumn.values()[i].toString();
        }
        return columns;
    }

    /**
     * Representation of a user note.
     */
    public static final class Note implements Comparable {
        public int noteId;

        public String publicationCode;

        public Chapter.Page page;

        /**
         * The user note.
         */
        public String text;
        public int created;

        /**
         * Seconds since the epoch as written by updateNote; NoteSyncTransaction stores server
         * notes with UPDATED null.
         */
        public int updated;

        public boolean needsSync;

        public Integer serverId;


        public Note(int noteId, String publicationCode, Chapter.Page page, String text, int created, int updated, boolean needsSync, Integer serverId) {
            this.noteId = noteId;
            this.publicationCode = publicationCode;
            this.page = page;
            this.text = text;
            this.created = created;
            this.updated = updated;
            this.needsSync = needsSync;
            this.serverId = serverId;
        }



        /**
         * Orders by page index only: a note on page index 3 against one on index 5 gives -2. A
         * non-Note argument throws ClassCastException.
         */
        @Override
        public final int compareTo(final Object another) {
            Note other = (Note) another;
            return this.page.index - other.page.index;
        }
    }

    /**
     * Each ordinal doubles as a cursor column index, which holds only for queries that select
     * columns in this order, as selectQuery does.
     */
    public enum NoteColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        PAGE_ID("page_id"),
        NOTE("note"),
        CREATED("created"),
        UPDATED("updated"),
        NEEDS_SYNC("needs_sync"),
        SERVER_ID("server_id");

        private String columnName;

         NoteColumn(String name) {
            this.columnName = name;
        }

        @Override
        public final String toString() {
            return this.columnName;
        }


    }

    /**
     * Registers on NoteStore's Database notifier through DatabaseLoader, so it reloads after
     * writes made through that instance.
     */
    public static final class NoteLoader extends DatabaseLoader {
        private PublicationManifest publication;

        public NoteLoader(final PublicationManifest publication) {
            super(database());
            this.publication = publication;
        }

        /**
         * Skips soft-deleted notes, whose text is null, while keeping empty-string notes.
         */
        private NoteGroups loadNotes() {
            // Construct SQL selection
            final String selection = String.format("%s = ?", NoteColumn.PUBLICATION_CODE.toString()) +
                " AND " + NoteColumn.NOTE + " IS NOT NULL";
            final String[] selectionArgs = new String[]{publication.publicationCode};
            final String query = NoteStore.selectQuery() + " WHERE " + selection;

            // Load cursor
            final SQLiteDatabase db = DatabaseProvider.getInstance().getReadableDatabase();
            final Cursor cursor = db.rawQuery(query, selectionArgs);
            try {
                // Construct note grouping
                return new NoteGroups(publication, cursor);
            } finally {
                // NoteGroups copies every row into Note objects in its constructor, so closing the
                // cursor here leaves the result intact.
                cursor.close();
            }
        }

        @Override
        public final Object loadInBackground() {
            return loadNotes();
        }
    }

    public static final class NoteGroups {
        private List<List<Note>> notesByChapter;

         /**
          * Lists are indexed by chapter.index, so every note's chapter index must lie between 0
          * and the chapter count minus 1.
          */
         NoteGroups(PublicationManifest publication, Cursor cursor) {
            int numChapters = Collections.unmodifiableList(publication.chapters).size();
            notesByChapter = new ArrayList<>(numChapters);
            for (int i = 0; i < numChapters; i++) {
                notesByChapter.add(new ArrayList<Note>());
            }

            // On an empty cursor isAfterLast is already true, so the loop is skipped and each list
            // stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                NoteStore.Note note = noteFromCursor(publication, cursor);
                if (note != null) {
                    notesByChapter.get(note.page.chapter.index).add(note);

                }
                cursor.moveToNext();
            }

            // Sort notes by page
            for (List<Note> chapterNotes : notesByChapter) {
                // Collections.sort is stable, so notes on the same page keep cursor order.
                Collections.sort(chapterNotes);
            }
        }

        /**
         * A chapter whose index is beyond this publication's chapter count throws.
         */
        public final List<Note> notesInChapter(Chapter chapter) {
            return Collections.unmodifiableList(notesByChapter.get(chapter.index));
        }
    }


}
