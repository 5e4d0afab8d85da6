/*
 * Routes navigation inside the Wunschbox WebView. Wunschbox pages load in place, a marked
 * Wunschbox URL and foreign links open in an external app, and a radio link closes the screen. The
 * request overload may first rewrite a tapped start-page link into the marked form before passing
 * the URL to the string overload.
 */
package de.solvelix.minden;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WunschboxLinkClient extends WebViewClient {
    private final WunschboxActivity activity;

    public WunschboxLinkClient(WunschboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
    ) {
        String url = request.getUrl().toString();

        // A tapped link to the Wunschbox start page from inside the Wunschbox opens externally
        if (
            request.hasGesture() &&
            url.equals("https://radio-station.example/app/wunschbox/")
        ) {
            // The rewrite applies only when the tap happens while a Wunschbox page is already
            // showing.
            String currentUrl = view.getUrl();

            if (
                currentUrl != null &&
                currentUrl.startsWith("https://radio-station.example/app/wunschbox/")
            ) {
                url = "https://radio-station.example/app/wunschbox/?external=1";
            }
        }

        return shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        String url
    ) {
        // This check must come before the general prefix test, because the marked URL also starts
        // with the Wunschbox prefix and would otherwise load in place.
        if (url.startsWith("https://radio-station.example/app/wunschbox/?external=1")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            return true;
        }

        if (url.equals("solvelix://app/radio")) {
            activity.finish();
            return true;
        }

        if (url.startsWith("https://radio-station.example/app/wunschbox/")) {
            // Returning false lets the WebView load the page itself.
            return false;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // No installed app handles this scheme; the link is dropped and this screen stays.
        }
        return true;
    }
}
