/*
 * Supplies a pager with one page view per karaoke page, built on demand: instantiateItem wraps a
 * karaoke text view in a new ScrollView, adds it to the container and returns that ScrollView as
 * the page key, destroyItem removes that same view, and isViewFromObject matches keys by identity.
 * All pages share one blob record, which gives their text size and rendering, and one click
 * listener.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import uk.co.dalnotra.reader.R;

import java.util.List;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokePage;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokeTextView;

/**
 * A PagerAdapter which manages an array of karaoke pages. Every page shows its karaoke text in a
 * scroll view.
 */
public final class KaraokePagerAdapter extends PagerAdapter {

    private List<KaraokePage> pages = null;

    private Chapter.Blob blobRecord;
    private View.OnClickListener clickListener;

    public KaraokePagerAdapter(List<KaraokePage> pages, Chapter.Blob blobRecord,
                               View.OnClickListener clickListener) {
        this.pages = pages;
        this.blobRecord = blobRecord;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        KaraokePage page = pages.get(position);

        ScrollView scroll = new ScrollView(container.getContext());
        // Reads blobRecord.entry without a null check, so the blob must carry an entry.
        KaraokeTextView text = new KaraokeTextView(container.getContext(),
                                                   blobRecord.entry.textSize);
        text.setTextColor(container.getContext().getResources().getColor(R.color.karaoke_text));
        text.setPageText(page);
        text.setBlob(blobRecord);
        text.renderPage();
        // Using the page index as the view id gives each page's text view a distinct id.
        text.setId(position);

        scroll.addView(text);

        container.addView(scroll);
        text.setOnClickListener(clickListener);

        return scroll;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
