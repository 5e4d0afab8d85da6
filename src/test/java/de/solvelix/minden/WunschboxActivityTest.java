/*
 * Robolectric tests for the Wunschbox screen, which loads a song page, asks for the microphone up
 * front, answers the page's own capture requests and records audio for it through a JavaScript
 * interface. Permission results arrive the way Android delivers them: answer() replies to the
 * queued REQUEST_PERMISSIONS intent, so the activity's handler runs with the real request codes.
 * These are 1704 for the up-front request and 1703 for a request raised on a page's behalf.
 * PageRequest records whether the chrome client granted or denied, and recording() writes the file
 * the recorder reads back and deletes.
 */
package de.solvelix.minden;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WunschboxActivityTest {
    /**
     * The prefix of URLs kept inside the screen, and the page loaded when the extra is missing or
     * points elsewhere.
     */
    private static final String START = "https://radio-station.example/app/wunschbox/";
    private static final String SONG = START + "song.php";

    /** A page's request for capture resources, recording how it was answered. */
    private static class PageRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until grant runs, so a test can tell an unanswered request from a granted
         * one.
         */
        String[] granted;
        /**
         * Stays false until deny runs; a request that is neither granted nor denied was dropped.
         */
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * A null url leaves the extra out entirely, which covers a missing extra rather than an empty
     * one.
     */
    private ActivityController<WunschboxActivity> controller(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WunschboxActivity.class);
        if (url != null) {
            intent.putExtra("ew_wunschbox_url", url);
        }
        return Robolectric.buildActivity(WunschboxActivity.class, intent).setup();
    }

    private WunschboxActivity start(String url) {
        return controller(url).get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Grants at the application level, so the activity sees RECORD_AUDIO as held; when this runs
     * before start, no up-front request is made.
     */
    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    /** Answers the open permission request through Android's own result path. */
    private static void answer(Activity activity, int result) {
        // Requesting permissions starts the system's request activity for a result. Taking it from
        // the queue both proves the request was made and gives receiveResult the intent it must
        // match.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // The extras use the platform's own keys, which Activity turns into an
        // onRequestPermissionsResult call carrying the original request code.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {RECORD_AUDIO})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static WunschNativeRecorder recorder(Activity activity) {
        // Fetches the object the activity registered under the JavaScript name ElvisNativeVoice;
        // the cast fails if an object of another type is registered.
        return (WunschNativeRecorder) shadowOf(webView(activity)).getJavascriptInterface("ElvisNativeVoice");
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    /** Refuses the up-front 1704 request, then lets the page ask for the microphone. */
    private static PageRequest pageAsksForTheMicrophone(Activity activity) {
        // Refuses the up-front request so the microphone stays unheld, which forces the page's
        // request to go to Android again.
        answer(activity, PERMISSION_DENIED);
        PageRequest request = new PageRequest("https://radio-station.example", RESOURCE_AUDIO_CAPTURE);
        chrome(activity).onPermissionRequest(request);
        return request;
    }

    /**
     * Writes size zero bytes at the path the recorder reads and deletes, so stop() sees a file of
     * exactly that size.
     */
    private static File recording(Activity activity, int size) throws IOException {
        // Stands in for the microphone, which writes nothing under Robolectric.
        File file = new File(activity.getCacheDir(), "solvelix-wunschbox-temporary.m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters, and zeros give a known Base64 result for the comparison in
            // the recorder test.
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void loadsTheWunschboxAsksForTheMicrophoneAndCleansUp() throws IOException {
        // The controller is kept so the test can later drive the lifecycle through to destroy.
        ActivityController<WunschboxActivity> controller = controller(SONG);
        WunschboxActivity activity = controller.get();
        WebView view = webView(activity);

        assertEquals(SONG, shadowOf(view).getLastLoadedUrl());
        // With the microphone not yet held, setup asks for RECORD_AUDIO with code 1704.
        assertEquals(1704, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granted only after setup, so the up-front request above has already been made.
        grantMicrophone();
        assertEquals("OK", recorder(activity).start());
        // 500 bytes is inside the accepted size range, but the recording is left running rather
        // than stopped.
        File file = recording(activity, 500);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity must remove the file of an unfinished recording.
        assertFalse(file.exists());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void foreignOrMissingUrlOpensTheStartPage() {
        // The same path on another host is not accepted, so the start page loads instead.
        assertEquals(START, shadowOf(webView(start("https://other.example/app/wunschbox/"))).getLastLoadedUrl());

        grantMicrophone();
        WunschboxActivity activity = start(null);
        assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
        // With the microphone already held, no up-front request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void wunschboxLinksStayAndOthersGoOut() {
        grantMicrophone();
        WunschboxActivity activity = start(SONG);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A Wunschbox URL stays in the WebView when tapped, and START also stays when reached
        // without a gesture.
        assertFalse(client.shouldOverrideUrlLoading(view, new LinkTap(SONG, true)));
        assertFalse(client.shouldOverrideUrlLoading(view, new LinkTap(START, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Tapping START itself sends it outward with ?external=1 appended.
        assertTrue(client.shouldOverrideUrlLoading(view, new LinkTap(START, true)));
        assertEquals(START + "?external=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // A URL that already carries external=1 goes outward unchanged, even though it starts with
        // START.
        assertTrue(client.shouldOverrideUrlLoading(view, START + "?external=1&song=2"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(START + "?external=1&song=2", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Makes unhandled intents throw, so the tel: link runs through the not-found path and must
        // still return true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0571123"));

        assertFalse(activity.isFinishing());
        // The app's own radio URL finishes this screen.
        assertTrue(client.shouldOverrideUrlLoading(view, "solvelix://app/radio"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGetsTheMicrophoneOnceAndroidGrantsIt() {
        WunschboxActivity activity = start(SONG);
        PageRequest request = pageAsksForTheMicrophone(activity);
        // The page's request makes the activity ask Android again with code 1703, and the request
        // stays open until that result arrives.
        assertEquals(1703, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(request.granted);

        // Granting settles the stored request with exactly the resources it asked for.
        answer(activity, PERMISSION_GRANTED);
        assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, request.granted);

        // A later result does not settle the request again.
        activity.onRequestPermissionsResult(1703, new String[] {RECORD_AUDIO}, new int[] {PERMISSION_DENIED});
        assertFalse(request.denied);

        grantMicrophone();
        // The explicit default port 443 counts as the same origin, and with the microphone already
        // held the request is granted at once.
        PageRequest again = new PageRequest("https://radio-station.example:443", RESOURCE_AUDIO_CAPTURE);
        chrome(activity).onPermissionRequest(again);
        assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, again.granted);
    }

    @Test
    public void deniesOtherOriginsResourcesPagesAndRefusals() {
        WunschboxActivity activity = start(SONG);
        PageRequest refused = pageAsksForTheMicrophone(activity);
        // The activity's own 1704 result is not the chrome client's.
        activity.onRequestPermissionsResult(1704, new String[] {RECORD_AUDIO}, new int[] {PERMISSION_GRANTED});
        assertFalse(refused.denied);
        // Only the 1703 refusal denies the stored request.
        answer(activity, PERMISSION_DENIED);
        assertTrue(refused.denied);

        grantMicrophone();
        // Each of these is denied: the http scheme, another host, a non-default port, no resources
        // at all, and audio together with video.
        PageRequest[] requests = {
            new PageRequest("http://radio-station.example", RESOURCE_AUDIO_CAPTURE),
            new PageRequest("https://other.example", RESOURCE_AUDIO_CAPTURE),
            new PageRequest("https://radio-station.example:8443", RESOURCE_AUDIO_CAPTURE),
            new PageRequest("https://radio-station.example"),
            new PageRequest("https://radio-station.example", RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE),
        };
        for (PageRequest request : requests) {
            chrome(activity).onPermissionRequest(request);
            assertTrue(request.getOrigin().toString(), request.denied);
        }
        // Even the right origin is denied once the WebView shows a page outside the Wunschbox.
        webView(activity).loadUrl("https://radio-station.example/app/chat/index.php");
        PageRequest otherPage = new PageRequest("https://radio-station.example", RESOURCE_AUDIO_CAPTURE);
        chrome(activity).onPermissionRequest(otherPage);
        assertTrue(otherPage.denied);
    }

    @Test
    public void cancelledRequestIsDropped() {
        WunschboxActivity activity = start(SONG);
        PageRequest request = pageAsksForTheMicrophone(activity);
        // After cancel, a later grant must leave the request untouched, neither granted nor
        // denied.
        chrome(activity).onPermissionRequestCanceled(request);
        answer(activity, PERMISSION_GRANTED);

        assertNull(request.granted);
        assertFalse(request.denied);
    }

    @Test
    public void recorderReturnsTheRecordingAsBase64() throws IOException {
        WunschboxActivity activity = start(SONG);
        WunschNativeRecorder recorder = recorder(activity);
        // Without RECORD_AUDIO the recorder refuses to start.
        assertEquals("PERMISSION_REQUIRED", recorder.start());

        grantMicrophone();
        assertEquals("OK", recorder.start());
        File file = recording(activity, 300);

        // stop() returns "OK:" followed by the file's bytes in Base64 without line breaks, then
        // deletes the file.
        assertEquals("OK:" + Base64.encodeToString(new byte[300], Base64.NO_WRAP), recorder.stop());
        assertFalse(file.exists());
    }

    @Test
    public void recorderRejectsBadSizesAndStopsWithoutRecording() throws IOException {
        grantMicrophone();
        WunschboxActivity activity = start(SONG);
        WunschNativeRecorder recorder = recorder(activity);
        // Calling stop() before any start reports ERROR_STOP.
        assertEquals("ERROR_STOP", recorder.stop());

        // 99 bytes is below the accepted size and 2_500_001 is above it, while 300 and 500 pass
        // elsewhere.
        for (int size : new int[] {99, 2_500_001}) {
            assertEquals("OK", recorder.start());
            File file = recording(activity, size);
            // A rejected size still deletes the file.
            assertEquals("ERROR_SIZE", recorder.stop());
            assertFalse(file.exists());
        }

        assertEquals("OK", recorder.start());
        File file = recording(activity, 300);
        // cancel() discards the recording and its file, so a following stop() has nothing to
        // return.
        recorder.cancel();
        assertFalse(file.exists());
        assertEquals("ERROR_STOP", recorder.stop());
    }
}
