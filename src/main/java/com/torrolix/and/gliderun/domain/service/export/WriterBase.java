package com.torrolix.and.gliderun.domain.service.export;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Holds the shared output. The writer is null before open and again after flush, which is why
 * most writes check it first.
 */
abstract public class WriterBase implements TrackExporter {
    protected PrintWriter writer;

    @Override
    public final void flush() {
        if (writer != null) {
            writer.flush();
            // Flushing drops the writer without closing the stream, so nothing more can be written
            // until open is called again.
            writer = null;
        }
    }

    @Override
    public final void open(final OutputStream out) throws UnsupportedEncodingException {
        // Output is always UTF-8, matching the XML declaration that GpxWriter emits.
        writer = new PrintWriter((new OutputStreamWriter(out, "UTF-8")));
    }
}
