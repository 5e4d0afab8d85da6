/*
 * Decides, for every navigation in the chat WebView, whether the WebView loads it or an outside
 * app opens it. The request overload only extracts the URL string and passes it to the string
 * overload, so both follow the same rule. URLs under the chat prefix stay in the WebView, and any
 * other URL becomes an ACTION_VIEW intent started from the activity.
 */
package de.solvelix.minden;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the chat pages in the chat screen and sends other links to external apps.
 */
public class ChatLinkClient extends WebViewClient {
    private final ChatActivity activity;

    public ChatLinkClient(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
    ) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        String url
    ) {
        // This is a plain prefix test on the whole string, so the scheme, the host and the
        // trailing slash must all match. A room page under the prefix stays, while an http or
        // other-host URL goes out.
        if (url.startsWith("https://radio-station.example/app/chat/")) {
            // False lets the WebView load the page itself.
            return false;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // No installed app handles this scheme; the link is dropped and this screen stays.
        }
        // Returns true for every URL outside the chat, even when no app took the intent, so the
        // WebView never loads such a URL itself.
        return true;
    }
}
