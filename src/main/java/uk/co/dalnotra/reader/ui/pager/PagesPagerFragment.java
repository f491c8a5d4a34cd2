/*
 * Hosts the page pager: it creates the ViewPager and its adapter, moves to requested pages, and
 * runs two loaders whose results refill the adapter's pagemark and note maps before the visible
 * pages are rebound. A page requested before the pager exists is held and applied once the view is
 * created. A page change is reported to the listener, updates the adapter's chapter key, sends an
 * event to that page's web view, and drives the title fade. A host that implements PagesListener
 * receives the callbacks; otherwise, and after detach, a do-nothing listener is used.
 */
package uk.co.dalnotra.reader.ui.pager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;

import uk.co.dalnotra.reader.core.BearPublicationAppCompatActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.PagemarkStore;
import uk.co.dalnotra.reader.ui.BearWebView;

public final class PagesPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    PagesPagerAdapter mAdapter;
    public ViewPager mPager;
    private PagesListener mListener;
    /**
     * A page requested through showPage before the pager existed; onCreateView applies it.
     */
    private Chapter.Page mPendingPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_pager_fragment, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pages_webview_pager);
        mPager.setOnPageChangeListener(new PageChangeListener());
        // The adapter keeps the listener set in onAttach, which runs before onCreateView.
        mAdapter = new PagesPagerAdapter((BearPublicationAppCompatActivity) getActivity(), mListener);
        mPager.setAdapter(mAdapter);
        if (mPendingPage != null) {
            showPage(mPendingPage);
            mAdapter.mChapterId = mPendingPage.chapter.title;
        }
        // Posted so that the fade starts after the pager has laid out and instantiated its current
        // page, by which time that page's title view is registered.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.fadeTitle(mPager.getCurrentItem());
            }
        });

        // Loader 0 reads pagemarks and loader 1 reads notes; both deliver their results to
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        return view;
    }

    private static PublicationManifest getManifest(PagesPagerFragment pagesPagerFragment) {
        return PublicationManifest.forContext(pagesPagerFragment.getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive after detach go to the do-nothing listener instead of the old
        // host.
        mListener = defaultListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PagesListener) {
            mListener = (PagesListener) context;
        } else {
            mListener = defaultListener;
        }
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            try {
                PublicationManifest manifest = PublicationManifest.forContext(getActivity());
                Chapter.Page page = manifest.getChunk(position);
                mListener.onPageOpened(page);
                if (page != null) {
                    // Kept in step with the selection so that the JavaScript bridge saves
                    // self-evaluation ratings against the chapter on screen.
                    mAdapter.mChapterId = page.chapter.title;
                }
                // Matches the Integer tag set in instantiateItem; the result is null if that
                // page's view has not been created.
                BearWebView bearWebView = (BearWebView) mPager.findViewWithTag(position);
                if (bearWebView != null) {
                    bearWebView.dispatchBearEvent("became-visible");
                }
            } catch (PublicationManifest.NotFoundException ignored) {
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While the user drags or the pager settles, fadeTitle(-1) brings the last title back
            // to full opacity; once the pager is idle, the current page's title fades again.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
               mAdapter.fadeTitle(mPager.getCurrentItem());
            } else {
                mAdapter.fadeTitle(-1);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                PublicationManifest publicationManifest = getManifest(this);
                // Selects only the rows for this publication's code.
                String selection = String.format("%s = ?", PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString());
                String[] selectionArgs = new String[] { publicationManifest.publicationCode };
                return PagemarkStore.pagemarkLoader(selection, selectionArgs);
            case 1:
                PublicationManifest manifest = getManifest(this);
                // Selects only this publication's notes whose note column holds a value.
                selection = String.format("%s = ? AND %s IS NOT NULL", NoteStore.NoteColumn.PUBLICATION_CODE.toString(),
                        NoteStore.NoteColumn.NOTE.toString());
                selectionArgs = new String[] { manifest.publicationCode };
                final String query = NoteStore.selectQuery() + (selection != null ? " WHERE " + selection : "");
                return NoteStore.database().queryLoader(query, selectionArgs);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 0: {
                PagesPagerAdapter adapter = mAdapter;
                PublicationManifest manifest = getManifest(this);
                // Cleared and rebuilt from the whole cursor each time, so removed pagemarks
                // disappear; rows that do not map to a pagemark are skipped.
                adapter.mPagemarksByPage.clear();
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    PagemarkStore.Pagemark pagemark = PagemarkStore.pagemarkFromCursor(manifest, cursor);
                    if (pagemark != null) {
                        if (!adapter.mPagemarksByPage.containsKey(pagemark.page)) {
                            adapter.mPagemarksByPage.put(pagemark.page, new ArrayList<PagemarkStore.Pagemark>());
                        }
                        adapter.mPagemarksByPage.get(pagemark.page).add(pagemark);
                    }
                }
                break;
            }
            case 1:
                mAdapter.loadNotes(cursor);
                break;
            default:
                break;
        }
        // Runs after either loader so that icons on pages already on screen reflect the new data.
        mAdapter.bindVisiblePages(mPager);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void showPage(Chapter.Page page) {
        PublicationManifest manifest = PublicationManifest.forContext(getActivity());
        // A negative index means the page is not in the chunk list, and the request is ignored.
        int index = PublicationManifest.getChunkIndex(page);
        if (index >= 0) {
            if (mPager != null) {
                mPager.setCurrentItem(index);
                mAdapter.mChapterId = page.chapter.title;
            } else {
                // Held until onCreateView creates the pager.
                mPendingPage = page;
            }
        }
    }


    /**
     * Callbacks from the pager; the adapter uses runOnUiThread to run page script on the UI
     * thread.
     */
    public interface PagesListener extends BearWebView.LinkFollowedListener {
        void onPageOpened(Chapter.Page page);
        void onPagemarkSelected(PagemarkStore.Pagemark pagemark);
        void runOnUiThread(Runnable runnable);
        void onNoteEdit(NoteStore.Note note);
    }

    /**
     * Used when the host does not implement PagesListener, and after detach. Every method does
     * nothing, so script posted through runOnUiThread is dropped.
     */
    public static PagesListener defaultListener = new PagesListener() {
        @Override
        public void onPageOpened(Chapter.Page page) {
            // ignore
        }

        @Override
        public void onPagemarkSelected(PagemarkStore.Pagemark pagemark) {
            // ignore
        }

        @Override
        public void runOnUiThread(Runnable runnable) {

        }

        @Override
        public void onNoteEdit(NoteStore.Note note) {

        }

        @Override
        public void onLinkFollowed(String url) {
            // ignore
        }
    };
}
