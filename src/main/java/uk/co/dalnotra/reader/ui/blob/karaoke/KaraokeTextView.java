/*
 * Shows karaoke pages and recolours their text as playback moves on. fillPage merges a leading run
 * of parsed sections into the current page through SsaParser.mergePages and returns the rest.
 * renderPage puts that page's text, image and clickable links into the view. setMediaPosition
 * marks finished and current segments and scrolls a parent ScrollView to the current line. These
 * methods share the current page, so setPageText or fillPage must come first, and setBlob must be
 * called before a page with an image is rendered.
 */
package uk.co.dalnotra.reader.ui.blob.karaoke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationHost;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderUtils;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;
import uk.co.dalnotra.reader.ui.OpenSansTextView;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokePage.LinkSpan;

@SuppressLint("ViewConstructor")
public final class KaraokeTextView extends OpenSansTextView {
	
	private static final class FontSize {
		public static final int LARGE = 1;
		public static final int MEDIUM = 2;
		
		protected FontSize() {
		}
	}
	
	private Chapter.Blob blob;
	private int sizeMode;
	
	private final Canvas canvas = new Canvas();
	
	private KaraokePage pageText = null;
	/**
	 * Colour spans added by setMediaPosition, kept so that the next call removes exactly these and
	 * leaves the link spans from renderPage in place.
	 */
	private List<Object> highlightSpans = new ArrayList<Object>();
	
	/**
	 * Any size other than "large", including null, gives the medium font; the line spacing
	 * resource is used as a multiplier with no extra spacing added.
	 */
	public KaraokeTextView(final Context context, final String size) {
		super(context);
		
		if ("large".equals(size)) {
			this.sizeMode = FontSize.LARGE;
		} else {
			this.sizeMode = FontSize.MEDIUM;
		}
		
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getFontSize());
		this.setLineSpacing(0,  this.getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier));
	}
	
	/**
	 * Treats the resource value as a multiple of the font size and rounds to whole pixels: a 40 px
	 * font and a value of 1.27 give 50.8 + 0.5, so 51.
	 */
	private int scaleDimen(final int id) {
		return (int) ((this.getFontSize() * this.getResources().getDimension(id)) + 0.5f);
	}
	
	private float getFontSize() {
		return this.sizeMode == FontSize.LARGE ? this.getResources().getDimension(R.dimen.karaoke_font_size_large) : this.getResources().getDimension(R.dimen.karaoke_font_size_medium);
	}
	
	/**
	 * Starts from the full screen width; in landscape it takes the pager's LinearLayout weight,
	 * read from a freshly inflated copy of the activity layout, as a percentage, so a 1920 px
	 * screen with weight 60 gives 1152.
	 */
	private int getKaraokeContentWidth() {
		int viewWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final View dummyLayout = LayoutInflater.from(this.getContext()).inflate(R.layout.blob_layout_karaoke_activity, null).findViewById(R.id.blob_karaoke_pager);
			if (dummyLayout != null) {
				viewWidth *= ((LinearLayout.LayoutParams)dummyLayout.getLayoutParams()).weight / 100f;
			}
		}
		
		return viewWidth;
	}
	
	/**
	 * Puts as many leading sections as form one page into this view and returns the rest, which is
	 * empty when all were used; the result is a subList view of the argument.
	 */
	public List<KaraokePage> fillPage(final List<KaraokePage> sections) {
		final int textViewWidth = this.getKaraokeContentWidth() - (2 * this.scaleDimen(R.dimen.karaoke_padding_left_right_ems));
		
		List<KaraokePage> remainingList = new Vector<KaraokePage>(0);
		this.setWidth(textViewWidth);
		
		// index of the last section placed on this page
		int idx = -1;
		// Each pass replaces the page with the merge of sections 0..i. The loop stops after a
		// break marker, or before the next section would bring a second image. Example: five
		// sections with a break at index 2 give a page of sections 0 to 2 and return sections 3
		// and 4.
		for (int i = 0; i < sections.size(); i++) {
			final KaraokePage merged = SsaParser.mergePages(sections.subList(0, i+1));
			
			if (sections.get(i).lineBreak) {
				this.setPageText(merged);
				idx = i;
				break;
			} else if ((merged.imagePath != null) && (i+1 < sections.size()) && (sections.get(i+1).imagePath != null)) {
				this.setPageText(merged);
				idx = i;
				break;
			}
			
			this.setPageText(merged);
			
			idx = i;
		}
		
		if (idx != -1) {
			if (idx < sections.size()-1) {
				remainingList = sections.subList(idx+1, sections.size());
			}
		} else {
			this.setPageText(sections.get(0));
			remainingList = sections.subList(1, sections.size());
		}
		
		return remainingList;
	}
	
	@SuppressWarnings("deprecation")
	public void renderPage() {
		if (this.pageText != null) {
			// Any \n characters at the beginning and end of the text need to be replaced with [ZERO WIDTH SPACE] (\u200B) (so there's not a huge and pointless gap, especially in narrow columns)
			if (this.pageText.text != null){
				for (int i=0;i < this.pageText.text.length();i++) {
					final StringBuilder strbldr = new StringBuilder(this.pageText.text);
					if (strbldr.charAt(i) == '\n') {
						strbldr.setCharAt(i, '\u200B');

						this.pageText.text = strbldr.toString();
					} else {
						break;
					}
				}
	
				for (int i = this.pageText.text.length() - 1 ; i >= 0; i--) {
					final StringBuilder strbldr = new StringBuilder(this.pageText.text);
					if (strbldr.charAt(i) == '\n') {
						strbldr.setCharAt(i, '\u200B');

						this.pageText.text = strbldr.toString();
					} else {
						break;
					}
				}
				
				// show all the text with full colouring
				this.setText(this.pageText.text, TextView.BufferType.SPANNABLE);
			}
			
			if (this.pageText.imagePath != null) {
				// show image, appropriately aligned above or below the text
				final String imgPath = this.blob.resolve(this.blob.entry.imageDir + this.pageText.imagePath);
				final PublicationHost app = DeviceInfo.getPublicationHost(this.getContext());
				Drawable imageDrawable = null;
				try {
					final InputStream imageStream = app.getPublication().openFile(imgPath);
					imageDrawable = Drawable.createFromStream(imageStream, null);
					imageStream.close();
				} catch (final IOException imageError) {
					imageError.printStackTrace();
				}

				final int textViewWidth = this.getKaraokeContentWidth();
				// Height keeps the image's aspect ratio at the full content width: an 800x600
				// image at 1080 px width gets 600/800*1080 = 810 px.
				final int textViewHeight = (int)(DeviceInfo.getImageHeight(app, imgPath)/(float)DeviceInfo.getImageWidth(app, imgPath) * textViewWidth);
				
				if (imageDrawable != null && textViewWidth > 0 && textViewHeight > 0) {
					imageDrawable.setBounds(0, 0, textViewWidth, textViewHeight);
					
					// For an image above, the gap to the text is fixed. For an image below, the
					// text is measured with a StaticLayout using the view's paint, text width and
					// line spacing, to decide how far down the image goes.
					if (this.pageText.imageAlign == 1) {
						this.setCompoundDrawablePadding(this.scaleDimen(R.dimen.karaoke_image_padding_top_ems));
					} else {
						final int textWidth = this.getKaraokeContentWidth() - (2 * this.scaleDimen(R.dimen.karaoke_padding_left_right_ems));
						final String testStr = this.pageText.text;
						final TextPaint tp = this.getPaint();
						final StaticLayout sl = new StaticLayout(testStr, tp, textWidth, Layout.Alignment.ALIGN_NORMAL, this.getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier), 0, true);
						sl.draw(this.canvas);
						final int lastLinePosY = sl.getHeight();
						
						final boolean isLandscape = this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
						final int viewHeight = DeviceInfo.getScreenHeight(this.getContext()) - (isLandscape ? ReaderUtils.getActionBarHeight(this.getContext()) : 0);
						
						// add in the size of the page padding at the top
						final int paddingTop = this.scaleDimen(R.dimen.karaoke_page_padding_top_ems);
						// When text plus image fit, the gap pushes the image to the bottom edge:
						// screen 1800, top padding 40, text 500 and image 810 give a gap of
						// 1800-40-500-810 = 450.
						if ((paddingTop + lastLinePosY + this.scaleDimen(R.dimen.karaoke_image_padding_bottom_ems) + textViewHeight) < viewHeight) {
							this.setCompoundDrawablePadding(viewHeight - paddingTop - lastLinePosY - textViewHeight);
						} else {
							this.setCompoundDrawablePadding(this.scaleDimen(R.dimen.karaoke_image_padding_bottom_ems));
						}
					}
					
					this.setCompoundDrawables(null, (this.pageText.imageAlign == 1 ? imageDrawable : null), null, (this.pageText.imageAlign == 3 ? imageDrawable : null));
				}
			}
			
			// Link offsets point into the merged page text, as shifted by mergePages;
			// LinkMovementMethod is what lets taps reach the ClickableSpans.
			if (this.pageText.links.size() > 0) {
				for (final LinkSpan link : this.pageText.links) {
					final Spannable text = (Spannable)this.getText();
					
					this.setMovementMethod(LinkMovementMethod.getInstance());
					
					final ClickableSpan clickSpan = new ClickableSpan() {
						@Override
						public void onClick(final View widget) {
							// A tap shows a dialog with the linked text and its url; if the
							// context does not unwrap to a FragmentActivity, the tap does nothing.
							final FragmentActivity activity = ReaderUtils.unwrapContext(KaraokeTextView.this.getContext(), FragmentActivity.class);
							if (activity != null) {
								MessageDialogFragment.showFromActivity(
								activity,
								KaraokeTextView.this.getText().subSequence(link.start, link.start + link.length).toString(),
								link.url
							);
							}
						}
						@Override
						public void updateDrawState(final TextPaint ds) {
							ds.setColor(KaraokeTextView.this.getResources().getColor(R.color.karaoke_clickable));
							ds.setUnderlineText(false);
						}
					};
					
					text.setSpan(clickSpan, link.start, link.start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
	
	public KaraokePage getPageText() {
		return this.pageText;
	}
	
	public void setBlob(final Chapter.Blob blob) {
		this.blob = blob;
	}
	
	/**
	 * Colours the page for a playback time in ms. The current timing is the last one, in order,
	 * whose time is at or before pos, so times must ascend. Example: times 1000, 1300, 2000 with
	 * end offsets 3, 8, 15 and pos 1500 give curIdx 1, so 0..8 is marked done and 3..8 current.
	 */
	public void setMediaPosition(final long pos) {
		
		if (this.pageText != null) {

			// find any previously completed sections (>= timecodes) and any current section (< highest timecode)
			int curIdx = -1;
			for (int i = 0; i < this.pageText.timings.size(); i++) {
				if (pos >= this.pageText.timings.elementAt(i).timeMs) {
					curIdx = i;
				} else {
					break;
				}
			}

			// adjust the highlighting of the previous and current sections (as necessary) as well as link sections accordingly
			if (curIdx != -1) {
				if (this.getText() instanceof Spannable) {
					final Spannable text = (Spannable)this.getText();

					// clear previous highlighting
					for (final Object span : this.highlightSpans) {
						text.removeSpan(span);
					}
					this.highlightSpans = new ArrayList<Object>();

					// highlight everything prior to current range
					ForegroundColorSpan span = new ForegroundColorSpan(this.getResources().getColor(R.color.karaoke_done));
					this.highlightSpans.add(span);
					text.setSpan(span, 0, this.pageText.timings.get(curIdx).offset, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

					// Links that overlap the finished range are recoloured across their whole
					// extent, even where they run past it.
					final ClickableSpan[] clickableSpans = text.getSpans(0, this.pageText.timings.get(curIdx).offset, ClickableSpan.class);
					if (clickableSpans.length > 0) {
						for (final ClickableSpan clickableSpan : clickableSpans) {
							span = new ForegroundColorSpan(this.getResources().getColor(R.color.karaoke_clickable_done));
							this.highlightSpans.add(span);
							text.setSpan(span, text.getSpanStart(clickableSpan), text.getSpanEnd(clickableSpan), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

					// highlight current range
					span = new ForegroundColorSpan(this.getResources().getColor(R.color.karaoke_current));
					this.highlightSpans.add(span);
					text.setSpan(span, curIdx > 0 ? this.pageText.timings.get(curIdx-1).offset : 0, this.pageText.timings.get(curIdx).offset, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

					// ensure the current range is visible by scrolling appropriately
					final Layout layout = this.getLayout();
					if (layout != null) {
						// ypos is the middle of the line holding the current end offset: line
						// index 4 with 60 px lines gives (4+0.5)*60 = 270.
						final int ypos = (int)((layout.getLineForOffset(this.pageText.timings.get(curIdx).offset) + 0.5) * this.getLineHeight());
						
						// bottom of the current line, allowing for an image above the text
						final int updatedHeight = ypos + this.getLineHeight() + ((this.pageText.imagePath != null && this.pageText.imageAlign == 1 && this.getCompoundDrawables()[1] != null) ? this.scaleDimen(R.dimen.karaoke_image_padding_top_ems) + this.getCompoundDrawables()[this.pageText.imageAlign].getBounds().bottom : 0);
						
						final ViewParent parent = this.getParent();
						if (parent instanceof ScrollView) {
							// Scrolls only once that bottom passes the screen height less the
							// action bar, and then puts it at the middle of the ScrollView.
							if (updatedHeight > DeviceInfo.getScreenHeight(this.getContext()) - ReaderUtils.getActionBarHeight(this.getContext())) {
								((ScrollView)parent).smoothScrollTo(0, updatedHeight - ((ScrollView)parent).getHeight()/2);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores the page, sets italic or normal style from pageStyle and applies scaled padding; the
	 * side next to the image gets zero padding so the image meets the view edge. The text itself
	 * is applied by renderPage.
	 */
	public void setPageText(final KaraokePage pageText) {
		this.pageText = pageText;
		
		if ("italic".equals(this.pageText.pageStyle)) {
			this.setTypeface(null, Typeface.ITALIC);
		} else {
			this.setTypeface(null, Typeface.NORMAL);
		}
		
		final int paddingSideways = this.scaleDimen(R.dimen.karaoke_padding_left_right_ems);
		final int paddingTop = this.scaleDimen(R.dimen.karaoke_page_padding_top_ems);
		final int paddingBottom = this.scaleDimen(R.dimen.karaoke_page_padding_bottom_ems);

		
		this.setPadding(paddingSideways, 
						(this.pageText.imagePath != null ? (this.pageText.imageAlign == 1 ? 0 : paddingTop) : paddingTop), 
						paddingSideways, 
						(this.pageText.imagePath != null ? (this.pageText.imageAlign == 3 ? 0 : paddingBottom) : paddingBottom));
	}
}
