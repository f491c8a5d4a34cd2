/*
 * Stores typed marks placed on pages in the pagemarks table and turns rows into Pagemark objects
 * for a PublicationManifest. Writes and QueryLoaders go through one lazily created Database whose
 * notifier makes loaders reload. PagemarkLoader groups a publication's pagemarks two ways: a
 * sorted list per chapter and the set of mark types per chunk. Rows are read by PagemarkColumn
 * ordinal, and mark types are stored as Mark ordinals.
 */
package uk.co.dalnotra.reader.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import support.data.content.loader.QueryLoader;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;

public final class PagemarkStore {


    /**
     * Shared by all static methods here; loaders register on its notifier.
     */
    private static Database database;

    /**
     * The selection is appended as raw SQL, and a null selection selects every pagemark.
     */
    public static QueryLoader pagemarkLoader(final String selection, final String[] selectionArgs) {
        // For example a selection of "mark = ?" yields "SELECT
        // _id,publication_code,page_id,mark,created FROM pagemarks WHERE mark = ?", and the
        // returned loader watches this store's notifier.
        String query = PagemarkStore.selectQuery();
        if (selection != null) {
            query += " WHERE " + selection;
        }

        return database().queryLoader(query, selectionArgs);
    }




    /**
     * Created on first call and reused, so deletePagemark's notification reaches loaders built
     * here.
     */
    public static Database database() {
        if (database == null) {
            database = new Database();
        }
        return database;
    }

    /**
     * Returns null, never throwing, for a row from another publication, a null publication code,
     * an unknown page id, an out-of-range mark or a closed cursor.
     */
    public static Pagemark pagemarkFromCursor(final PublicationManifest manifest, final Cursor cursor) {
        Pagemark pagemark = null;
        try {
            final String publicationCode = cursor.getString(PagemarkColumn.PUBLICATION_CODE.ordinal());

            if (publicationCode.equals(manifest.publicationCode)) {
                int pagemarkId = cursor.getInt(PagemarkColumn.ID.ordinal());
                int ts = cursor.getInt(PagemarkColumn.CREATED.ordinal());
                // The stored mark is a Mark ordinal: 2 gives IMPORTANT, while 6 or -1 give null.
                Mark mark = Mark.fromOrdinal(cursor.getInt(PagemarkColumn.MARK.ordinal()));
                Chapter.Page page = manifest.getChunkById(cursor.getString(PagemarkColumn.PAGE_ID.ordinal()));
                // A mark outside the known range can't be shown or grouped: the row is invalid.
                if (mark == null) {
                    throw new PublicationManifest.NotFoundException();
                }

                pagemark = new Pagemark(pagemarkId, publicationCode, page, mark, ts);
            }
        } catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e) {
            // Any exception here indicates that the data we retrieved is invalid, in which case we
            // assume the best thing is to ignore it.
            // IllegalStateException is thrown when the provided cursor is closed.
        }
        return pagemark;
    }




    /**
     * Deletes this publication's rows that pagemarkFromCursor rejects, such as an unknown page id
     * or a mark of 9. IDs are gathered first and deleted only after the cursor is closed, so rows
     * are not changed while being read. It writes straight to the given database, so no change
     * notification is posted.
     */
    static void pruneInvalid(final SQLiteDatabase db, final PublicationManifest manifest) {
        List<Integer> invalidPagemarks = new ArrayList<>();

        // Collect invalid pagemark IDs
        String[] selectionArgs = {manifest.publicationCode};
        Cursor cursor = db.query("pagemarks", PagemarkStore.columnNames(), String.format("%s = ?", PagemarkColumn.PUBLICATION_CODE.toString()),
            selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            Pagemark pagemark = pagemarkFromCursor(manifest, cursor);
            if (pagemark == null) {
                // The ID column is read by ordinal too, which works because the query selects
                // columnNames in enum order.
                invalidPagemarks.add(cursor.getInt(PagemarkColumn.ID.ordinal()));
            }
        }
        cursor.close();

        // Delete invalid pagemarks
        String query = String.format("DELETE FROM %s WHERE %s = ?", "pagemarks", PagemarkColumn.ID.toString());
        SQLiteStatement stmt = db.compileStatement(query);
        for (Integer id : invalidPagemarks) {
            stmt.bindLong(1, id);
            stmt.executeUpdateDelete();
        }
        stmt.close();
    }




    /**
     * mark is the Mark ordinal as stored; every row matching publication, page and mark is
     * removed, duplicates included, on an AsyncTask that then notifies listeners.
     */
    public static void deletePagemark(final String publicationCode, final String pageId, final int mark) {
        final String where = String.format("%s = ? AND %s = ? AND %s = ?",
            PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(),
            PagemarkStore.PagemarkColumn.PAGE_ID.toString(),
            PagemarkStore.PagemarkColumn.MARK.toString());
        final String[] args = {publicationCode, pageId, String.valueOf(mark)};
        database().deleteAsync("pagemarks", where, args);
    }



    /**
     * Produces "SELECT _id,publication_code,page_id,mark,created FROM pagemarks"; the regex
     * removes only the trailing comma.
     */
    private static String selectQuery() {
        String columns = "";
        for (String s : PagemarkStore.columnNames()) {
            columns += s + ",";
        }
        return String.format("SELECT %s FROM %s",
            columns.replaceAll(",$", ""), "pagemarks");
    }


    private static String[] columnNames() {
        PagemarkColumn[] columns = PagemarkColumn.values();
        final String[] columnNames = new String[PagemarkColumn.values().length];
        for (int i = 0; i < PagemarkColumn.values().length; i++) {
            columnNames[i] = columns[i].toString();
        }
        return columnNames;
    }

    /**
     * Pagemark types. Stored in the database by their ordinal values.
     */
    public enum Mark {
        //@formatter:off
         KNOW(R.string.pagemark_iknowthis, R.drawable.maticon_wb_incandescent_black_24dp),
         NEEDSWORK(R.string.pagemark_needswork, R.drawable.maticon_replay_black_24dp),
         IMPORTANT(R.string.pagemark_important, R.drawable.maticon_star_black_24dp),
         IGNORE(R.string.pagemark_ignore, R.drawable.maticon_close_black_24dp),
         TEST(R.string.pagemark_test, R.drawable.maticon_done_all_black_24dp),
         ASKHELP(R.string.pagemark_askforhelp, R.drawable.maticon_question_answer_black_24dp);


        //@formatter:on
        public int labelRes;
        public int iconRes;

         Mark(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }

        /**
         * Rows hold ordinals, so new types must go after ASKHELP to keep existing rows' meaning.
         * Any value outside 0 to 5 returns null rather than throwing.
         */
        public static Mark fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= Mark.values().length) {
                return null;
            }
            return Mark.values()[ordinal];
        }
    }

    /**
     * Ordinals double as cursor column indexes, valid only for queries that select these columns
     * in this order.
     */
    public enum PagemarkColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        PAGE_ID("page_id"),
        MARK("mark"),
        CREATED("created");

        private String columnName;

         PagemarkColumn(String name) {
            this.columnName = name;
        }

        @Override
        public final String toString() {
            return this.columnName;
        }


    }

    /**
     * Representation of a user pagemark.
     */
    public static final class Pagemark implements Comparable {
        /**
         * Database row identifier.
         */
        public int pagemarkId;

        /**
         * Identifies the publication containing this pagemark.
         */
        public String publicationCode;

        /**
         * Corresponding page.
         */
        public Chapter.Page page;

        /**
         * Pagemark type.
         */
        public Mark mark;

        /**
         * Creation timestamp.
         */
        public int created;


        public Pagemark(int pagemarkId, String publicationCode, Chapter.Page page, Mark mark, int created) {
            this.pagemarkId = pagemarkId;
            this.publicationCode = publicationCode;
            this.page = page;
            this.mark = mark;
            this.created = created;
        }



        /**
         * Orders by page index alone; marks on the same page compare equal, and a non-Pagemark
         * argument throws ClassCastException.
         */
        @Override
        public final int compareTo(final Object another) {
            Pagemark other = (Pagemark) another;
            return this.page.index - other.page.index;
        }
    }

    /**
     * Through DatabaseLoader it registers on this store's notifier and reloads after writes
     * through that Database.
     */
    public static final class PagemarkLoader extends DatabaseLoader {
        private PublicationManifest publication;

        public PagemarkLoader(final PublicationManifest publication) {
            super(PagemarkStore.database());
            this.publication = publication;
        }

        /**
         * Unlike NoteLoader there is no extra filter: every row of the publication is read, and
         * invalid ones are dropped while grouping.
         */
        private PagemarkGroups loadPagemarks() {
            // Construct SQL selection
            final String selection = String.format("%s = ?", PagemarkColumn.PUBLICATION_CODE.toString());
            final String[] selectionArgs = {publication.publicationCode};
            final String query = selectQuery() + " WHERE " + selection;

            // Load cursor
            final SQLiteDatabase db = DatabaseProvider.getInstance().getReadableDatabase();
            final Cursor cursor = db.rawQuery(query, selectionArgs);
            try {
                // Construct pagemark grouping
                return new PagemarkGroups(publication, cursor);
            } finally {
                // PagemarkGroups holds only copied objects, so the cursor can be closed once it is
                // built.
                cursor.close();
            }
        }

        @Override
        public final Object loadInBackground() {
            return loadPagemarks();
        }
    }

    public static final class PagemarkGroups {
        /**
         * Indexed by chapter.index; each list is sorted by page index once the constructor
         * finishes.
         */
        public List<List<Pagemark>> marksByChapter;

        public List<EnumSet<Mark>> marksByChunk;


         PagemarkGroups(PublicationManifest publication, Cursor cursor) {
            // marksByChapter has one list per chapter, indexed by chapter.index.
            int numChapters = Collections.unmodifiableList(publication.chapters).size();
            marksByChapter = new ArrayList<>(numChapters);
            for (int i = 0; i < numChapters; i++) {
                marksByChapter.add(new ArrayList<Pagemark>());
            }

            // marksByChunk has one EnumSet per chunk, indexed by chunk.sortOrder. Repeated marks of one
            // type on the same chunk collapse into a single entry.
            int numChunks = publication.chunkCount;
            marksByChunk = new ArrayList<>(numChunks);
            for (int i = 0; i < numChunks; i++) {
                marksByChunk.add(EnumSet.noneOf(Mark.class));
            }

            // An empty cursor is already after last, so every list and set stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Pagemark pagemark = pagemarkFromCursor(publication, cursor);
                if (pagemark != null) {
                    marksByChapter.get(pagemark.page.chapter.index).add(pagemark);
                    // For example two IMPORTANT marks on pages of one chunk plus one TEST give
                    // that chunk the set {IMPORTANT, TEST}, while the chapter list keeps all
                    // three.
                    marksByChunk.get(pagemark.page.chunk.sortOrder).add(pagemark.mark);
                }
                cursor.moveToNext();
            }

            // Sort pagemarks in ascending order
            for (List<Pagemark> chapterPagemarks : marksByChapter) {
                // The sort is stable, so several marks on one page keep cursor order.
                Collections.sort(chapterPagemarks);
            }
        }
    }
}
