/*
 * Reads an audio file's header and tag once, at construction, using jaudiotagger, and exposes the
 * tag's BPM field as an integer. The constructor turns each jaudiotagger read failure into an
 * IOException. getBpm only reads the tag stored at construction.
 */
package com.torrolix.and.util.audio;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public final class AudioFileInfo {
    private AudioFile audioFile;

    private AudioHeader header;

    private Tag tag;

    public AudioFileInfo(File file) throws IOException {
        try {
            // Turns off jaudiotagger's named logger, which is shared across the process, before
            // the file is parsed.
            Logger logger = Logger.getLogger("org.jaudiotagger");
            logger.setLevel(Level.OFF);
            audioFile = AudioFileIO.read(file);
            header = audioFile.getAudioHeader();
            tag = audioFile.getTag();
            audioFile.getAudioHeader().getSampleRateAsNumber();
        } catch (CannotReadException e) {
            // Each checked jaudiotagger failure is wrapped in IOException, so callers such as
            // BpmDetector handle a single exception type.
            throw new IOException(e);
        } catch (TagException e) {
            throw new IOException(e);
        } catch (ReadOnlyFileException e) {
            throw new IOException(e);
        } catch (InvalidAudioFrameException e) {
            throw new IOException(e);
        }
    }

    /**
     * Parses the tag's first BPM value as a whole number. "128" gives 128, while "128.5" or a file
     * with no tag gives -1.
     */
    public final int getBpm() {

        try {
            if (tag != null) {

                String bpm = tag.getFirst(FieldKey.BPM);
                return Integer.valueOf(bpm);
            }
        } catch (NumberFormatException e) {
            // Not a number: reported as unknown below
        }
        return -1;
    }

}
