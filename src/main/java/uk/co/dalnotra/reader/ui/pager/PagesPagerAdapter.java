/*
 * Gives the ViewPager one page view per publication chunk. Each view loads the chunk's file in a
 * web view. When the chunk is found, the view also gets a JavaScript bridge and is bound with its
 * title text, pagemark icons and note icons. Pagemarks and notes sit in two maps keyed by page;
 * the fragment refills them when its loaders finish and then calls bindVisiblePages so that pages
 * already on screen redraw their icons. Title views are tracked by position, which lets fadeTitle
 * fade the current page's title and restore the previous one.
 */
package uk.co.dalnotra.reader.ui.pager;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.dalnotra.reader.audio.AudioPlayer;
import uk.co.dalnotra.reader.audio.Dictionary;
import uk.co.dalnotra.reader.core.BearPublicationAppCompatActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.WebBridge;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.PagemarkStore;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;
import uk.co.dalnotra.reader.ui.BearWebView;

public final class PagesPagerAdapter extends PagerAdapter {

    /**
     * Lookups use the equals and hashCode of Chapter.Page, so a page built from a cursor row must
     * compare equal to a page view's page for its icons to appear.
     */
    public final class PagemarksByPage extends HashMap<Chapter.Page, List<PagemarkStore.Pagemark>> {}
    public final class NotesByPage extends HashMap<Chapter.Page, List<NoteStore.Note>> {}
    /**
     * Chapter key that the JavaScript bridge uses when it saves a self-evaluation rating; the
     * fragment writes it when a page is shown or selected.
     */
    public String mChapterId;
    BearPublicationAppCompatActivity mActivity;
    PublicationManifest mBookManager;
    PagesPagerFragment.PagesListener mListener;
    /**
     * Package-visible because the fragment's pagemark loader callback clears and refills it
     * directly.
     */
    final PagemarksByPage mPagemarksByPage = new PagemarksByPage();
    private final NotesByPage mNotesByPage = new NotesByPage();
    private PageIconFactory.IconCache mIconCache;
    private ViewGroup.MarginLayoutParams mIconLayoutParams;
    /**
     * Title view of each instantiated page, keyed by pager position; instantiateItem adds entries
     * and destroyItem removes them.
     */
    private SparseArray<View> mTitleFaders = new SparseArray<>();
    /**
     * Title that is currently fading out; it is restored to full opacity before another title
     * starts to fade.
     */
    View mFadingTitle = null;
    /**
     * Taken from the manifest's contentsGranularity. bindPage shows the chapter name for 100 and
     * the page title for 101, and leaves the inflated text unchanged for any other value.
     */
    private int mTitleMode;
    /**
     * Built on first use in addNoteIcons and then shared by every note icon.
     */
    private Drawable mNoteIcon;

    public PagesPagerAdapter(BearPublicationAppCompatActivity activity, PagesPagerFragment.PagesListener listener) {
        mActivity = activity;
        mBookManager = activity.navigator;
        mListener = listener;

        mIconCache = new PageIconFactory.IconCache(mActivity);

        Resources res = mActivity.getResources();
        int iconDims = res.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        int iconMargin = res.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_margin);
        // A single params object shared by every pagemark icon: a square of the icon size, with
        // equal left and right margins and no top or bottom margin.
        mIconLayoutParams = new ViewGroup.MarginLayoutParams(iconDims, iconDims);
        mIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        mTitleMode = mBookManager.contentsGranularity;
    }

    /**
     * Receives calls from page script through WebBridge. Only the self-evaluation method and
     * runScript do work; the other methods are empty or return null or a fixed definition.
     */
    private class WebJsBridge implements WebBridge.ReaderHost {
        WebView webView;
        public WebJsBridge(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void playAudio2(String s) {

        }

        @Override
        public void cancelAudio2() {

        }

        @Override
        public void recordAssessment2(int score, int maxScore) {

        }

        @Override
        public void recordSelfEvaluationResponse2(int statement, int rating) {
            // Saves the rating against the chapter named by mChapterId, then refreshes the
            // publication. If the manifest has no such chapter, nothing is saved.
            try {
                Chapter chapter = mBookManager.getChapterById(mChapterId);
                SelfEvaluationDao.saveRating(mActivity, chapter, statement, rating);
                SelfEvaluationDao.refreshPublication(mBookManager);
            } catch (PublicationManifest.NotFoundException ignored) {}
        }

        @Override
        public void showCaption2(String s) {

        }

        @Override
        public void showButton2(String s) {

        }

        @Override
        public void hideButton2(String s) {

        }

        @Override
        public void setPositionCount2(int i) {

        }

        @Override
        public void setCurrentPosition2(int i) {

        }

        @Override
        public void markTaskAsDone2() {

        }

        @Override
        public void saveState2(String s) {

        }

        @Override
        public String loadState2() {
            return null;
        }

        @Override
        public WebBridge.RecordingController getRecorder() {
            return null;
        }

        @Override
        public void prepareLongAudio(String s, AudioPlayer.PlaybackStatusListener playbackStatusListener) {

        }

        @Override
        public void playLongAudioFrom(String s, double v) {

        }

        @Override
        public void pauseLongAudio2(String s) {

        }

        @Override
        public void continueLongAudio(String s) {

        }

        @Override
        public void closeBlob2() {
        }

        @Override
        public void restartBlob2() {
        }

        @Override
        public Dictionary.Definition queryLongAudioState(String s) {
            return new Dictionary.Definition(null, "invalid", 0);
        }

        @Override
        public void releaseLongAudio(String s) {

        }

        @Override
        public void runScript(final String s) {
            // WebView must be driven from the UI thread, so the load is posted through the
            // listener's runOnUiThread. While the default listener is in place, that call does
            // nothing and no script runs.
            mListener.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loading a javascript: URL runs s in the page's current document.
                    webView.loadUrl("javascript:" + s);
                }
            });
        }
    }

    /**
     * Root view of each page, inflated from pager_page. Each getter finds its child by id on the
     * first call and caches it. A getter returns null when the layout has no such child, and in
     * that case the lookup repeats on the next call.
     */
    public static class PageFrameLayout extends FrameLayout {

        /**
         * Null when the chunk lookup failed in instantiateItem.
         */
        private Chapter.Page mPage;
        private BearWebView mWebView = null;
        private ViewGroup mPagemarksNotesHolder = null;
        private TextView mTitleFader = null;

        public PageFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Chapter.Page getPage() {
            return mPage;
        }

        public ViewGroup getPagemarksNotesHolder() {
            if (mPagemarksNotesHolder == null) {
                mPagemarksNotesHolder = (ViewGroup) findViewById(R.id.pagemarks_notes_holder);
            }
            return mPagemarksNotesHolder;
        }

        public TextView getTitleFader() {
            if (mTitleFader == null) {
                mTitleFader = (TextView) findViewById(R.id.page_title_fader);
            }
            return mTitleFader;
        }

        public BearWebView getWebView() {
            if (mWebView == null) {
                mWebView = (BearWebView) findViewById(R.id.page_web_view);
            }
            return mWebView;
        }

        public void setPage(Chapter.Page page) {
            mPage = page;
        }
    }

    /**
     * Redraws one page's title and icon strip from the current maps. It runs when the page is
     * created and again after each loader refill, which is why the holder is emptied first;
     * without that, icons would appear twice. The page must be non-null.
     */
    private void bindPage(PageFrameLayout pageFrameLayout) {
        final Chapter.Page page = pageFrameLayout.getPage();

        final TextView titleFader = pageFrameLayout.getTitleFader();
        if (titleFader != null) {
            switch (mTitleMode) {
                case 100:
                    titleFader.setText(page.chapter.displayName);
                    break;
                case 101:
                    titleFader.setText(page.title);
                    break;
            }
        }

        ViewGroup box = pageFrameLayout.getPagemarksNotesHolder();

        if (box != null) {
            box.removeAllViews();
            // The first time a type is seen, its icon is built with the adapter's context, and
            // that same drawable is then set on every view of that type on every page. A click
            // reports the pagemark to the listener.
            if (mPagemarksByPage.containsKey(page)) {
                for (final PagemarkStore.Pagemark pagemark : mPagemarksByPage.get(page)) {
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setLayoutParams(mIconLayoutParams);
                    // one cached icon per pagemark type
                    PageIconFactory.IconCache iconCache = mIconCache;
                    PagemarkStore.Mark mark = pagemark.mark;
                    if (!iconCache.drawablesByType.containsKey(mark)) {
                        iconCache.drawablesByType.put(mark,
                                PageIconFactory.createIcon(iconCache.context, mark.iconRes,
                                        R.drawable.pagemark_display_bg));
                    }
                    imageView.setImageDrawable(iconCache.drawablesByType.get(mark));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onPagemarkSelected(pagemark);
                        }
                    });
                    box.addView(imageView);
                }
            }
            // Note icons are added after the pagemark icons in the same holder.
            if (mNotesByPage.containsKey(page)) {
                addNoteIcons(mNotesByPage.get(page), box);
            }
        }
    }

    /**
     * One icon per note, all sharing mNoteIcon. A click reports the note through onNoteEdit.
     */
    private void addNoteIcons(List<NoteStore.Note> notes, ViewGroup box) {
        for (final NoteStore.Note note : notes) {
            Context context = box.getContext();
            ImageView imageView = new ImageView(context);
            // Built with the first holder's context; later calls reuse it for every other page.
            if (mNoteIcon == null) {
                mNoteIcon = PageIconFactory.createIcon(context,
                        R.drawable.maticon_edit_black_24dp,
                        R.drawable.notes_display_bg);
            }
            imageView.setImageDrawable(mNoteIcon);
            box.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onNoteEdit(note);
                }
            });
        }
    }

    @Override
    public int getCount() {
        // One pager item for each chunk in the manifest's list.
        return mBookManager.chunks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the item key, so comparing identity is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Chapter.Page page = null;
        // If the chunk lookup throws, page stays null and this fallback path is loaded instead,
        // with no bridge and no binding.
        String filePathInPublication = "error/error.html";

        try {
            page = mBookManager.getChunk(position);
            filePathInPublication = page.caption + "/" + page.fileName;
        } catch (PublicationManifest.NotFoundException ignored) {
        }

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        PageFrameLayout pageFrameLayout = (PageFrameLayout)
                inflater.inflate(R.layout.pager_page, container, false);
        // Stored by position so that fadeTitle can find it; the stored value is null if the layout
        // has no title view.
        mTitleFaders.put(position, pageFrameLayout.getTitleFader());
        pageFrameLayout.setPage(page);

        BearWebView bearWebView = pageFrameLayout.getWebView();
        // With no web view, the frame is added as it is, with nothing loaded or bound.
        if (bearWebView == null) {
            container.addView(pageFrameLayout);
        } else {
            bearWebView.setOnBearLinkFollowedListener(mListener);
            // Tagged with its position so that the fragment can find this web view with
            // findViewWithTag when the page is selected.
            bearWebView.setTag(position);
            if (page != null) {
                WebJsBridge jsBridge = new WebJsBridge(bearWebView);
                WebBridge webBridge = new WebBridge(jsBridge, bearWebView.getContext(),
                        mBookManager, page);
                // Page script reaches the WebBridge under the name polar.
                bearWebView.addJavascriptInterface(webBridge, "polar");
            }
            // The URL comes from the activity's publication, for either the caption/fileName path
            // or the fallback path.
            bearWebView.loadUrl(mActivity.publication.getUri(filePathInPublication));

            container.addView(pageFrameLayout);
            if (page != null) {
                bindPage(pageFrameLayout); // manually bind
            }
        }
        return pageFrameLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The web view is destroyed after it is removed, and the title entry is dropped so that
        // fadeTitle no longer animates a detached view.
        container.removeView(view);
        if (view instanceof  PageFrameLayout) {
            PageFrameLayout pageFrameLayout = (PageFrameLayout) view;
            BearWebView bearWebView = pageFrameLayout.getWebView();
            if (bearWebView != null) {
                bearWebView.destroy();
            }
        }
        mTitleFaders.remove(position);
    }

    /**
     * Restores the previously fading title to full opacity, then fades the title at position to 0
     * over 300 ms after a 500 ms delay. A position with no entry, such as -1, only restores the
     * previous title.
     */
    public void fadeTitle(int position) {
        if (mFadingTitle != null) {
            mFadingTitle.animate().cancel();
            mFadingTitle.setAlpha(1.0f);
        }
        mFadingTitle = mTitleFaders.get(position);
        if (mFadingTitle != null) {
            mFadingTitle.animate().setStartDelay(500).setDuration(300).alpha(0);
        }
    }

    public void loadNotes(Cursor cursor) {
        mNotesByPage.clear();

        // Rewinds to before the first row so that every row is read, even if the cursor was moved
        // earlier.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            NoteStore.Note note = NoteStore.noteFromCursor(mBookManager, cursor);
            // Rows that noteFromCursor cannot turn into a note are skipped.
            if (note == null) {
                continue;
            }
            if (!mNotesByPage.containsKey(note.page)) {
                mNotesByPage.put(note.page, new ArrayList<NoteStore.Note>());
            }
            mNotesByPage.get(note.page).add(note);
        }
    }

    /**
     * Only pager children attached right now are rebound; pages instantiated later are bound in
     * instantiateItem from the maps as they stand at that time.
     */
    public void bindVisiblePages(ViewPager pager) {
        // rebind every page view currently attached to the pager
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = pager.getChildAt(i);
            // A page whose chunk lookup failed holds no page and is not bound, as in instantiateItem.
            if (v instanceof PageFrameLayout && ((PageFrameLayout) v).getPage() != null) {
                bindPage((PageFrameLayout) v);
            }
        }
    }


}
