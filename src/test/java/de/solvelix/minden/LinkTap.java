/*
 * Gives tests a WebResourceRequest for calling the request overload of shouldOverrideUrlLoading
 * with a chosen URL and gesture flag. Everything else is fixed: a main-frame, non-redirect GET
 * with no headers.
 */
package de.solvelix.minden;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A link request as WebView hands it to a client's request overload. */
class LinkTap implements WebResourceRequest {
    private final String url;
    /**
     * Tests set this to tell user taps apart from other navigations, which the Wunschbox client
     * treats differently.
     */
    private final boolean gesture;

    LinkTap(String url, boolean gesture) {
        this.url = url;
        this.gesture = gesture;
    }

    @Override public Uri getUrl() { return Uri.parse(url); }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
