/*
 * Shows a question image in a WebView with buttons that reveal or hide an answer image. One page
 * holds both images, and the body class "qimg" or "aimg" picks which one is visible. Toggling runs
 * JavaScript to swap that class, so the page does not reload. showingAnswer survives recreation
 * and sets the starting class and button. SVG images are embedded as objects when supported, and
 * other images become CSS backgrounds.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;

import uk.co.dalnotra.reader.R;

public class BlobAnswerImageActivity extends BlobWebActivity implements
		View.OnClickListener {
	private boolean showingAnswer = false;
	private View showAnswerButton;
	private View hideAnswerButton;

	private void showAnswer(boolean showAnswer) {
		String body = showAnswer ? "aimg" : "qimg";
		// Only the class changes, which relies on JavaScript being enabled in onCreate.
		webView.loadUrl("javascript:document.getElementsByTagName('body')[0].className='"
				+ body + "'");
		showingAnswer = showAnswer;

		if (showAnswer) {
			showAnswerButton.setVisibility(View.GONE);
			hideAnswerButton.setVisibility(View.VISIBLE);
		} else {
			hideAnswerButton.setVisibility(View.GONE);
			showAnswerButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = (WebView) findViewById(R.id.blob_html_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A restored state overrides the default of showing the question.
		if (savedInstanceState != null) {
			showingAnswer = savedInstanceState.getBoolean("is_showing_answer",
					showingAnswer);
		}

		showAnswerButton = findViewById(R.id.blob_btn_show);
		hideAnswerButton = findViewById(R.id.blob_btn_hide);
		// Only the button for the current state is made visible here; the other keeps the
		// visibility set in its layout.
		if (showingAnswer) {
			hideAnswerButton.setVisibility(View.VISIBLE);
		} else {
			showAnswerButton.setVisibility(View.VISIBLE);
		}
		showAnswerButton.setOnClickListener(this);
		hideAnswerButton.setOnClickListener(this);
		findViewById(R.id.blob_btn_close).setOnClickListener(this);

		webView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						webView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						// The choice uses only the question image's extension, and the answer
						// image is embedded the same way.
						if (blob.section.questionImage.toLowerCase().endsWith(".svg") && isSvgSupported()) {
							// both images are embedded; the body class decides which one is visible
							String template = "<html style='width:%spx;height:%spx'>"
									+ "<style>"
									+ ".qimg #aobj, .aimg #qobj {display: none;}"
									+ "</style>"
									+ "<body class="
									+ (showingAnswer ? "aimg" : "qimg")
									+ " style='margin:0;'>"
									+ "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=qobj data='"
									+ blob.section.questionImage
									+ "'></object>"
									+ "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=aobj data='"
									+ blob.section.answerImage
									+ "'></object>"
									+ "</body></html>";
							loadHtmlTemplate(template);
						} else {
							// Each class supplies its own background image, and contain with
							// center fits the whole image inside the page.
							String template = "<html style='width:%spx;height:%spx'>"
									+ "<style>"
									+ ".qimg {background-image:url("
									+ blob.section.questionImage
									+ ");}"
									+ ".aimg {background-image:url("
									+ blob.section.answerImage
									+ ");}"
									+ "</style>"
									+ "<body class="
									+ (showingAnswer ? "aimg" : "qimg")
									+ " style='margin:0;background-size:contain;background-position:center;background-repeat:no-repeat'>"
									+ "</body></html>";

							loadHtmlTemplate(template);
						}
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate, or the state is lost on recreation.
		outState.putBoolean("is_showing_answer", showingAnswer);
	}

	@Override
	public final boolean isOrientationLocked() {
		return true;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.blob_btn_show) {
			showAnswer(true);
		}
		if (id == R.id.blob_btn_hide) {
			showAnswer(false);
		}
		// Every click, including show and hide, is also passed to the superclass, which receives
		// the close button clicks registered in onCreate.
		super.onClick(view);
	}
}
