/*
 * Finds a track's tempo, first from its BPM tag and otherwise from a number written beside "bpm"
 * in its file path. The result is reported through the onBpmDetected hook, which a subclass
 * overrides. The constructor starts detection on a new thread at once, so the hook runs on that
 * thread. 0 means the tempo is unknown.
 */
package com.torrolix.and.util.audio;

import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.util.Logs;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BpmDetector {

    private static final String LOG_TAG = "d";

    /**
     * Detection begins before the constructor returns. The thread name is "find" followed by the
     * media's toString.
     */
    public BpmDetector(final AudioMedia audioMedia) {
        new Thread(new Runnable() {
            @Override
            public final void run() {

                detectBpm(audioMedia);
            }
        }, "find" + audioMedia).start();
    }

    public final int detectBpm(AudioMedia audioMedia) {
        try {
            String filePath = audioMedia.filePath;
            File file = new File(filePath);
            AudioFileInfo audioInfo = new AudioFileInfo(file);

            int bpm = audioInfo.getBpm();
            // Tag value missing or implausible: look for a number next to "bpm" in the file path
            if (bpm < 60 || bpm > 220) {
                // Zero marks the tempo as unknown unless the path supplies a number.
                bpm = 0;
                if (filePath.toLowerCase(Locale.getDefault()).contains("bpm")) {
                    int indexOf = filePath.toLowerCase(Locale.getDefault()).indexOf("bpm");
                    // The search window runs four characters either side of "bpm". For
                    // "track_128bpm.mp3", indexOf is 9, so the window is substring(5, 16) =
                    // "_128bpm.mp3" and the first digit run gives 128.
                    String substring = filePath.substring(Math.max(0, indexOf - 4), Math.min(filePath.length(), indexOf + 3 + 4));
                    Pattern pattern = Pattern.compile("[0-9]+");
                    Matcher matcher = pattern.matcher(substring);
                    if (matcher.find()) {

                        // A number taken from the path is returned as is, without the 60–220 check
                        // applied to the tag value.
                        bpm = Integer.parseInt(matcher.group());

                        onBpmDetected(bpm);
                        return bpm;
                    }
                }
            }
            onBpmDetected(bpm);
            return bpm;
        } catch (IOException e) {
            Logs.logException(LOG_TAG, e);
            // Unreadable files report and return 0, the same as an unknown tempo.
            onBpmDetected(0);
        }
        return 0;
    }

    public void onBpmDetected(int bpm) {

    }
}
