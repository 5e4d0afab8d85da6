/*
 * Shows the app's main page from bundled assets in a JavaScript-enabled WebView whose links are
 * routed by ExternalLinkClient.
 */
package de.solvelix.minden;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {
    public WebView view;
    @Override
    public void onBackPressed() {
        // Back is handed to the page: its SOLVELIX_BACK function runs only if it is defined, and
        // the activity itself never finishes here.
        view.loadUrl("javascript:window.SOLVELIX_BACK&&window.SOLVELIX_BACK()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        view.setWebViewClient(new ExternalLinkClient());

        setContentView(view);
        view.loadUrl("file:///android_asset/www/index.html");
    }
}
