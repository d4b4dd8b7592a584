package in.fenbevo.whatsapplongerstatus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the games' web pages in the screen's WebView (and its history, which back walks); links
 * of other schemes (store, intent, mail) go to the app that handles them.
 */
public class WebPageClient extends WebViewClient {
    private final GamesActivity activity;

    public WebPageClient(GamesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        // Returning false lets the WebView load http and https itself and keep them in its
        // history.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        } catch (ActivityNotFoundException e) {
            // nothing handles the link: stay on the page
        }
        // True: the WebView never loads other schemes, whether or not an app took them.
        return true;
    }
}
