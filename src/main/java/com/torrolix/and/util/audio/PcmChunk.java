package com.torrolix.and.util.audio;

/**
 * Class for holding a chunk of decoded PCM data. Passed through a BlockingQueue to communicate between the reader and writer threads.
 */
public final class PcmChunk {
    /**
     * Tone chunks reuse one array for many chunks, so consumers must not modify samples.
     */
    public short[] samples;
    public int sampleRate;
    public long position;
}
