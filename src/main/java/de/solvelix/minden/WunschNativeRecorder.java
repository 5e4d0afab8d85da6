/*
 * A recording runs from start until stop or cancel. The recorder and the cache file are the shared
 * state, and cancel is the one cleanup path used by start, stop and both error paths.
 */
package de.solvelix.minden;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Exposed to the Wunschbox page as ElvisNativeVoice. Records the microphone into one cache file
 * and returns the file as Base64. Every outcome is reported as a status string, not an exception.
 * The page calls in on the bridge thread and the activity on the main thread, hence synchronized.
 */
public class WunschNativeRecorder {
    private final WunschboxActivity activity;
    private MediaRecorder recorder;
    private File file;

    public WunschNativeRecorder(
        WunschboxActivity activity
    ) {
        this.activity = activity;
    }

    @JavascriptInterface
    public synchronized String start() {
        if (
            activity.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return "PERMISSION_REQUIRED";
        }

        // Any earlier recording is discarded first, so a second start restarts into the same fixed
        // cache file instead of leaving a second MediaRecorder running.
        cancel();

        try {
            file = new File(
                activity.getCacheDir(),
                "solvelix-wunschbox-temporary.m4a"
            );
            recorder = new MediaRecorder();

            // The setters follow the order MediaRecorder requires: source, output format, encoder
            // and its parameters, then output file, all before prepare and start.
            recorder.setAudioSource(
                MediaRecorder.AudioSource.MIC
            );
            recorder.setOutputFormat(
                MediaRecorder.OutputFormat.MPEG_4
            );
            recorder.setAudioEncoder(
                MediaRecorder.AudioEncoder.AAC
            );
            // At 64000 bits per second the file grows by about 8000 bytes a second, so the
            // 2,500,000-byte limit in stop is reached after roughly five minutes.
            recorder.setAudioEncodingBitRate(
                64000
            );
            recorder.setAudioSamplingRate(
                44100
            );
            recorder.setOutputFile(
                file.getAbsolutePath()
            );

            recorder.prepare();
            recorder.start();

            return "OK";
        } catch (Exception exception) {
            cancel();
            return "ERROR_START";
        }
    }

    @JavascriptInterface
    public synchronized String stop() {
        if (recorder == null) {
            cancel();
            return "ERROR_STOP";
        }

        try {
            recorder.stop();
            recorder.release();
            recorder = null;

            // Sizes outside 100 to 2,500,000 bytes end in ERROR_SIZE. At the upper bound the
            // Base64 payload after the OK: prefix is 3,333,336 characters.
            int size = (int) file.length();

            if (
                size < 100 ||
                size > 2_500_000
            ) {
                cancel();
                return "ERROR_SIZE";
            }

            RandomAccessFile input = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[size];
            input.readFully(bytes);
            input.close();

            String payload = Base64.encodeToString(
                bytes,
                Base64.NO_WRAP
            );

            // The file is deleted as soon as its bytes are encoded, so nothing stays in the cache
            // after a successful stop.
            cancel();
            return "OK:" + payload;
        } catch (Exception exception) {
            cancel();
            return "ERROR_STOP";
        }
    }

    @JavascriptInterface
    public synchronized void cancel() {
        if (recorder != null) {
            try {
                recorder.reset();
                recorder.release();
            } catch (Exception ignored) {
            }

            recorder = null;
        }

        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
