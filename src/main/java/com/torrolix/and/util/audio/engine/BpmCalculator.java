package com.torrolix.and.util.audio.engine;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.util.Logs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Works the tempo out of the audio itself, for media whose tags and name give none: the file is
 * decoded, its loudness is taken every 10 ms, and the beat is the period (within AudioMedia's
 * BPM_MIN..BPM_MAX) at which the rises in loudness repeat best.
 */
public class BpmCalculator {

    private static final String LOG_TAG = "BpmCalculator";

    /**
     * Calculation starts at once on its own thread. The result, 0 when none was found, is
     * delivered only through onBpmDetected on that thread. Without force, a beat too weak to be
     * trusted gives 0; with force, the best guess is given anyway.
     */
    public BpmCalculator(final AudioMedia audioMedia, final boolean force) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                onBpmDetected(calculate(audioMedia.filePath, force));
            }
        }, "calc" + audioMedia).start();
    }

    public void onBpmDetected(int bpm) {

    }

    private static int calculate(String filePath, boolean force) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(filePath);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                return 0;
            }
            Loudness loudness = new Loudness(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(inputs[in], 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(0, size), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer buffer = outputs[out];
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    ShortBuffer samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    short[] pcm = new short[samples.remaining()];
                    samples.get(pcm);
                    loudness.add(pcm, channels);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputs = codec.getOutputBuffers();
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
            return loudness.bpm(force);
        } catch (Exception e) {
            Logs.logException(LOG_TAG, e);
            return 0;
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Mean square of the (channel-averaged) samples over every 10 ms.
     */
    static final class Loudness {
        static final int FRAMES_PER_SECOND = 100;

        private final int samplesPerFrame;
        private float[] frames = new float[1024];
        private int frameCount;
        private double sum;
        private int samplesInFrame;

        Loudness(int sampleRate) {
            samplesPerFrame = Math.max(1, sampleRate / FRAMES_PER_SECOND);
        }

        /**
         * pcm holds interleaved 16-bit samples of the given number of channels.
         */
        void add(short[] pcm, int channels) {
            for (int i = 0; i + channels <= pcm.length; i += channels) {
                double sample = 0;
                for (int c = 0; c < channels; c++) {
                    sample += pcm[i + c];
                }
                sample /= channels;
                sum += sample * sample;
                if (++samplesInFrame == samplesPerFrame) {
                    if (frameCount == frames.length) {
                        frames = Arrays.copyOf(frames, frameCount * 2);
                    }
                    frames[frameCount++] = (float) (sum / samplesPerFrame);
                    sum = 0;
                    samplesInFrame = 0;
                }
            }
        }

        /**
         * The rise of the loudness (in log scale, so the level of the recording does not matter)
         * from frame to frame is correlated with itself, shifted by each beat period from
         * BPM_MAX down to BPM_MIN. The shortest period that correlates within 75% of the best is the
         * beat, refined between frames by a parabola through its neighbours. Without force, a best
         * correlation under a tenth of the unshifted one is no beat, and gives 0.
         */
        int bpm(boolean force) {
            int minLag = (int) Math.floor(60.0 * FRAMES_PER_SECOND / AudioMedia.BPM_MAX);
            int maxLag = (int) Math.ceil(60.0 * FRAMES_PER_SECOND / AudioMedia.BPM_MIN);
            int n = frameCount - 1;
            if (n <= maxLag + 1) {
                return 0;
            }
            double[] rise = new double[n];
            for (int i = 0; i < n; i++) {
                rise[i] = Math.max(0, Math.log10(1 + frames[i + 1]) - Math.log10(1 + frames[i]));
            }
            // Spread over the neighbouring frames, so beats that fall alternately 46 and 47 frames
            // apart still meet at either shift.
            double[] spread = new double[n];
            double mean = 0;
            for (int i = 0; i < n; i++) {
                spread[i] = (rise[Math.max(0, i - 1)] + 2 * rise[i] + rise[Math.min(n - 1, i + 1)]) / 4;
                mean += spread[i] / n;
            }
            for (int i = 0; i < n; i++) {
                rise[i] = spread[i] - mean;
            }
            double[] correlation = new double[maxLag + 2];
            for (int lag = 0; lag < correlation.length; lag++) {
                double c = 0;
                for (int i = 0; i + lag < n; i++) {
                    c += rise[i] * rise[i + lag];
                }
                correlation[lag] = c / (n - lag);
            }
            double best = 0;
            for (int lag = minLag; lag <= maxLag; lag++) {
                best = Math.max(best, correlation[lag]);
            }
            if (best <= 0 || (!force && best < 0.1 * correlation[0])) {
                return 0;
            }
            int lag = minLag;
            while (lag < maxLag && (correlation[lag] < 0.75 * best || correlation[lag] < correlation[lag + 1])) {
                lag++;
            }
            double before = correlation[lag - 1];
            double after = correlation[lag + 1];
            double curve = before - 2 * correlation[lag] + after;
            double period = lag + (curve < 0 ? (before - after) / (2 * curve) : 0);
            int bpm = (int) Math.round(60.0 * FRAMES_PER_SECOND / period);
            return Math.max(AudioMedia.BPM_MIN, Math.min(AudioMedia.BPM_MAX, bpm));
        }
    }
}
