/*
 * Shows the station chat in a full-screen WebView with JavaScript and DOM storage on and file
 * access off. It loads the chat page with one extra request header, and destroying the activity
 * frees the WebView.
 */
package de.solvelix.minden;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

public class ChatActivity extends Activity {
    private WebView chatView;

    /**
     * Back closes the screen at once instead of stepping back through the chat's WebView history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatView = new WebView(this);
        WebSettings settings = chatView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);

        chatView.setWebViewClient(new ChatLinkClient(this));

        setContentView(chatView);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Solvelix-App", "android-1524");

        chatView.loadUrl(
            "https://radio-station.example/app/chat/index.php",
            headers
        );
    }

    @Override
    protected void onDestroy() {
        if (chatView != null) {
            chatView.destroy();
        }

        super.onDestroy();
    }
}
