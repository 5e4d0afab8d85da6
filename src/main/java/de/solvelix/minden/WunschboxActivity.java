/*
 * Hosts the Wunschbox web page with the microphone parts wired in. WunschChromeClient answers the
 * page's audio-capture requests, WunschNativeRecorder is exposed to the page's JavaScript as
 * ElvisNativeVoice, and WunschboxLinkClient routes links. The start URL comes from the launching
 * intent and is replaced by the Wunschbox start page when it is missing or outside that prefix.
 * Permission results are forwarded to the chrome client, and destruction stops any recording
 * before the WebView goes.
 */
package de.solvelix.minden;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WunschboxActivity extends Activity {
    private WebView ewWebView;
    private WunschChromeClient ewMicChrome;
    private WunschNativeRecorder ewNativeRecorder;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ewWebView = new WebView(this);
        WebSettings settings = ewWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        ewWebView.setWebViewClient(new WunschboxLinkClient(this));

        ewMicChrome = new WunschChromeClient(this, ewWebView);
        ewWebView.setWebChromeClient(ewMicChrome);

        ewNativeRecorder = new WunschNativeRecorder(this);
        ewWebView.addJavascriptInterface(
            ewNativeRecorder,
            "ElvisNativeVoice"
        );

        setContentView(ewWebView);

        String wunschboxUrl = getIntent().getStringExtra(
            "ew_wunschbox_url"
        );

        // A launch from ExternalLinkClient passes the tapped URL, while a missing extra or a URL
        // on another address falls back to the start page.
        if (
            wunschboxUrl == null ||
            !wunschboxUrl.startsWith("https://radio-station.example/app/wunschbox/")
        ) {
            wunschboxUrl = "https://radio-station.example/app/wunschbox/";
        }

        ewWebView.loadUrl(wunschboxUrl);

        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // This up-front request uses code 1704, so onMicPermissionResult, which acts only on
            // 1703, ignores its result.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1704);
        }
    }

    @Override
    protected void onDestroy() {
        if (ewNativeRecorder != null) {
            ewNativeRecorder.cancel();
        }

        if (ewWebView != null) {
            ewWebView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        );

        if (ewMicChrome != null) {
            ewMicChrome.onMicPermissionResult(
                requestCode,
                grantResults
            );
        }
    }
}
