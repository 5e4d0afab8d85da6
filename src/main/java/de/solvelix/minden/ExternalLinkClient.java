/*
 * Routes each link the main WebView tries to open. An exit link closes the hosting activity,
 * Wunschbox links open WunschboxActivity with the URL passed along, chat links open ChatActivity,
 * and anything else goes to an external app. Every branch returns true, so the main WebView never
 * follows a link itself.
 */
package de.solvelix.minden;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Forwards to the string overload so both entry points share one set of routing rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The cast assumes the WebView was built with an Activity as its context, as MainActivity
        // does.
        if (url.equals("solvelix://app/exit")) {
            ((Activity) view.getContext()).finish();
            return true;
        }

        if (url.startsWith("https://radio-station.example/app/wunschbox/")) {
            Context ctx = view.getContext();
            Intent intent = new Intent(ctx, WunschboxActivity.class);
            intent.putExtra("ew_wunschbox_url", url);
            ctx.startActivity(intent);
            return true;
        }
        if (url.startsWith("https://radio-station.example/app/chat/")) {
            Context ctx = view.getContext();
            ctx.startActivity(new Intent(ctx, ChatActivity.class));
            return true;
        }

        // Everything else is handed to an external app
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // The link is dropped and the main page stays.
        }
        return true;
    }
}
