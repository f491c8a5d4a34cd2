/*
 * Plays a blob animation in a WebView. It waits for the first layout to learn the view's size,
 * scales the animation to fit and then loads the blob's URI from the publication. A restart
 * button, if the layout has one, reloads the page, and orientation is locked.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;

import uk.co.dalnotra.reader.R;

public class BlobAnimationActivity extends BlobActivity {

    private WebView htmlWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        htmlWebView = (WebView) findViewById(R.id.blob_html_webview);
        htmlWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
            	// The listener removes itself at once, so scaling and loading happen only on the
            	// first layout pass.
            	htmlWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // scale the animation so it fits entirely inside the view
                float ratio = ((float) htmlWebView.getWidth()) / htmlWebView.getHeight();
                float imageratio = ((float) blob.range.width) / blob.range.height;
                float scale;
                // The axis that limits the fit sets the scale. E.g. a 1000x500 view (ratio 2) with
                // a 400x400 blob (ratio 1) uses the height: 500/400 = 1.25.
                if (imageratio > ratio) {
                    scale = ((float) htmlWebView.getWidth()) / blob.range.width;
                } else {
                    scale = ((float) htmlWebView.getHeight()) / blob.range.height;
                }
                // setInitialScale takes a percentage, so 1.25 becomes 125.
                htmlWebView.setInitialScale(Math.round(scale * 100));
                htmlWebView.loadUrl(publication.getUri(blob.getPath()));
            }
            
        });

        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        ImageButton restartButton = (ImageButton) findViewById(R.id.blob_btn_restart);
        // The restart button is optional in the layout and is shown only when present.
        if(restartButton!=null){
        	restartButton.setVisibility(View.VISIBLE);
        	restartButton.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				htmlWebView.reload();
    			}
    		});
        }
    }

    @Override
    public final boolean isOrientationLocked() {
        return true;
    }

}
