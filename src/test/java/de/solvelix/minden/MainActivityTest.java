/*
 * Robolectric tests for the launcher screen. launch() resolves the package's launch intent, checks
 * that it names MainActivity and builds that activity from it. The tests then check the packaged
 * page it loads and that back is handed to the page instead of closing the screen. They also check
 * how its WebViewClient routes links: Wunschbox and chat URLs go to their own activities, other
 * links and schemes go outward, and the app's exit URL finishes the activity.
 */
package de.solvelix.minden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fails early if the manifest's launcher entry points to another activity, rather than testing
     * a screen users never reach.
     */
    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("de.solvelix.minden");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsThePackagedMainPage() throws Exception {
        MainActivity activity = launch();

        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.view).getLastLoadedUrl());
        assertTrue(activity.view.getSettings().getJavaScriptEnabled());
        assertTrue(activity.view.getSettings().getDomStorageEnabled());
        // The back test below only makes sense if the packaged page defines this hook, so the
        // asset itself is read and checked.
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            String html = new String(page.readAllBytes(), "UTF-8");
            assertTrue(html.contains("window.SOLVELIX_BACK"));
        }
    }

    @Test
    public void backIsHandedToThePage() {
        MainActivity activity = launch();

        activity.onBackPressed();

        // The && guard makes the call do nothing when the page has not set the hook.
        assertEquals("javascript:window.SOLVELIX_BACK&&window.SOLVELIX_BACK()",
            shadowOf(activity.view).getLastLoadedUrl());
        // The page now handles back, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksOpenTheirScreensOrAnExternalApp() {
        MainActivity activity = launch();
        WebView view = activity.view;
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        String wunschbox = "https://radio-station.example/app/wunschbox/song.php";
        // True means the WebView does not load the link itself; the started intent carries the
        // link in the ew_wunschbox_url extra instead.
        assertTrue(client.shouldOverrideUrlLoading(view, new LinkTap(wunschbox, true)));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(WunschboxActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(wunschbox, started.getStringExtra("ew_wunschbox_url"));

        // A chat link opens ChatActivity instead of an outside app, even without a gesture.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://radio-station.example/app/chat/index.php"));
        assertEquals(ChatActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(view, new LinkTap("https://other.example/", true)));
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/", started.getDataString());

        // A scheme no installed app handles leaves the app running.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0571123"));

        assertFalse(activity.isFinishing());
        // The app's own exit URL closes the screen instead of being passed to another app.
        assertTrue(client.shouldOverrideUrlLoading(view, "solvelix://app/exit"));
        assertTrue(activity.isFinishing());
    }
}
