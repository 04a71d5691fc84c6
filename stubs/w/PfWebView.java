/* Stand-in for the maker's UI widget library: PfWebView, a WebView set up for the app's web pages. */
package w;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView with JavaScript and DOM storage on (the pages talk to the app through a JavaScript
 * bridge) that opens links inside itself instead of in a browser.
 */
public class PfWebView extends WebView {

    public PfWebView(Context context) {
        super(context);
        setUp();
    }

    public PfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public PfWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUp() {
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
