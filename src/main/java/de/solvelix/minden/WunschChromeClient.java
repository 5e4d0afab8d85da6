/*
 * Decides the Wunschbox page's microphone requests. A request is granted only when the WebView is
 * on a Wunschbox URL, the origin is HTTPS on the station host at the default port, and every
 * requested resource is audio capture. If the app already holds RECORD_AUDIO the grant is
 * immediate. Otherwise the request is kept in pending, the OS permission is asked for, and the
 * activity forwards the answer to onMicPermissionResult, which settles the request.
 */
package de.solvelix.minden;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WunschChromeClient extends WebChromeClient {
    private static final int MIC_PERMISSION_REQUEST = 1703;
    private static final String WUNSCHBOX_PREFIX =
        "https://radio-station.example/app/wunschbox/";

    private final WunschboxActivity activity;
    private final WebView view;
    /**
     * Holds at most one web request waiting for the OS permission dialog; it is cleared once
     * answered or canceled.
     */
    private PermissionRequest pending;

    public WunschChromeClient(
        WunschboxActivity activity,
        WebView view
    ) {
        this.activity = activity;
        this.view = view;
    }

    private void grantAudio(PermissionRequest request) {
        request.grant(
            new String[] {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }
        );
    }

    public void onMicPermissionResult(
        int requestCode,
        int[] grantResults
    ) {
        if (
            requestCode != MIC_PERMISSION_REQUEST ||
            pending == null
        ) {
            return;
        }

        // Clearing pending before answering means a repeated result for the same code finds
        // nothing and returns.
        PermissionRequest request = pending;
        pending = null;

        // An empty grantResults counts as a denial.
        if (
            grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            grantAudio(request);
        } else {
            request.deny();
        }
    }

    @Override
    public void onPermissionRequest(
        PermissionRequest request
    ) {
        // Only the Wunschbox page on the own HTTPS origin may use the microphone
        String currentUrl = view.getUrl();
        boolean allowedPage = currentUrl != null &&
            currentUrl.startsWith(WUNSCHBOX_PREFIX);

        Uri origin = request.getOrigin();
        boolean allowedOrigin = origin != null &&
            "https".equalsIgnoreCase(origin.getScheme()) &&
            "radio-station.example".equalsIgnoreCase(origin.getHost());

        int port = origin == null
            ? -1
            : origin.getPort();

        if (
            !allowedPage ||
            !allowedOrigin ||
            (port != -1 && port != 443)
        ) {
            request.deny();
            return;
        }

        String[] resources = request.getResources();

        // A request that names no resources is denied rather than granted.
        if (resources.length <= 0) {
            request.deny();
            return;
        }

        for (String resource : resources) {
            if (
                !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(
                    resource
                )
            ) {
                request.deny();
                return;
            }
        }

        if (
            activity.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            grantAudio(request);
        } else {
            pending = request;
            activity.requestPermissions(
                new String[] {
                    Manifest.permission.RECORD_AUDIO
                },
                MIC_PERMISSION_REQUEST
            );
        }
    }

    @Override
    public void onPermissionRequestCanceled(
        PermissionRequest request
    ) {
        // The comparison is by identity, so only the exact stored request is dropped and a cancel
        // for any other request leaves the pending one in place.
        if (pending == request) {
            pending = null;
        }
    }
}
