/*
 * Groups the int codes naming why a page is being opened. The codes run from 0 to 8 and must stay
 * distinct, because a plain int is all the reader gets to tell the cases apart.
 */
package uk.co.dalnotra.reader.ui.reader;

/**
 * Holds the reasons a page can be opened for, as passed to ReaderActivity.setCurrentPage.
 */
final class PageNavigation {

    /**
     * BACK, INITIAL and RESTORE add nothing to the page history; RESTORE also leaves the
     * chapter contents as restored.
     */
    static final class PageOpenReason {
        static final int INITIAL = 0;
        static final int RESTORE = 1;
        static final int BACK = 2;
        static final int PAGE_OPENED = 3;
        static final int LINK = 4;
        static final int CHAPTER_SELECTED = 5;
        static final int CHUNK_SELECTED = 6;
        static final int NOTE_SELECTED = 7;
        static final int PAGEMARK_SELECTED = 8;
    }
}
