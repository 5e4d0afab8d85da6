/*
 * Robolectric tests for the chat screen. The first test checks what the activity loads into its
 * WebView: the URL, the app header, and the JavaScript, storage and file settings. It also checks
 * that back finishes the activity and that destroying it destroys the WebView. The second test
 * takes the WebViewClient the activity installed and calls it directly, checking which URLs stay
 * in the WebView and which start an outside ACTION_VIEW activity.
 */
package de.solvelix.minden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * setup() runs create, start and resume, so every test starts with a resumed activity, and
     * JUnit builds a fresh instance of this class for each test method.
     */
    private final ActivityController<ChatActivity> controller =
        Robolectric.buildActivity(ChatActivity.class).setup();
    private final ChatActivity activity = controller.get();

    /**
     * Relies on the WebView being the first child the activity placed in the content root; the
     * cast fails if anything else comes first.
     */
    private WebView chatView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsTheChatWithTheAppHeaderAndBackCloses() {
        WebView chat = chatView();
        ShadowWebView shadow = shadowOf(chat);

        assertEquals("https://radio-station.example/app/chat/index.php", shadow.getLastLoadedUrl());
        assertEquals("android-1524", shadow.getLastAdditionalHttpHeaders().get("X-Solvelix-App"));
        assertTrue(chat.getSettings().getJavaScriptEnabled());
        assertTrue(chat.getSettings().getDomStorageEnabled());
        assertFalse(chat.getSettings().getAllowFileAccess());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The lifecycle has to be driven all the way to destroy before the shadow can report the
        // WebView's destroy call.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void chatPagesStayAndOtherLinksGoOut() {
        WebView chat = chatView();
        WebViewClient client = shadowOf(chat).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(chat, "https://radio-station.example/app/chat/room.php"));
        assertFalse(client.shouldOverrideUrlLoading(chat,
            new LinkTap("https://radio-station.example/app/chat/index.php", true)));
        // Neither chat URL started an activity, so the queue of started intents is still empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(chat, new LinkTap("https://other.example/", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/", started.getDataString());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // registered activity handles the intent, so the tel: link runs through the catch branch
        // and must still return true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(chat, "tel:0571123"));
    }
}
