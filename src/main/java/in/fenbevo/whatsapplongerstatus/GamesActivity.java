/*
 * Loads a web page into a WebView with JavaScript, DOM storage and cookies, including third-party
 * ones, turned on. The address comes from the "web_url" extra, or from a fixed fallback when that
 * extra is missing or empty. Once creation finishes, onPostCreate asks the shared Handler to hide
 * the action bar 100 ms later, and hiding also drops any pending show. The back key walks the page
 * history before it closes the screen.
 */
package in.fenbevo.whatsapplongerstatus;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class GamesActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Created on the main thread, so every bar task posted here runs there.
     */
    private final Handler handler = new Handler();
    private boolean barShown;
        private final Runnable afterHideTask = () -> {
    };
    private final Runnable showBarTask = () -> {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    };
    private final Runnable hideBarTask = this::hideBar;

    /**
     * Removing first leaves at most one pending hide, timed from the latest call: calls at 0 ms
     * and 50 ms with a delay of 100 hide the bar once, at 150 ms.
     */
    private void scheduleHide(int delay) {
        this.handler.removeCallbacks(this.hideBarTask);
        this.handler.postDelayed(this.hideBarTask, delay);
    }

    private void hideBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        this.barShown = false;
        // A show still waiting would otherwise bring the bar straight back.
        this.handler.removeCallbacks(showBarTask);
        this.handler.postDelayed(this.afterHideTask, 300L);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_games);

        this.barShown = true;

        this.webView = this.findViewById(R.id.webview_games);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webView.setWebViewClient(new WebPageClient(this));
        String url = this.getIntent().getStringExtra("web_url");
        if (url == null || url.isEmpty()) {
            url = "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID";
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are set up before the load, so the first request already goes out with them.
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        this.webView.loadUrl(url);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page history and closes the screen only when none is left.
        // Returning true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                this.finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.scheduleHide(100);
    }
}
