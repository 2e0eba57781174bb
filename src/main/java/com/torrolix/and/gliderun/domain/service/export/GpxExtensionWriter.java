/*
 * Writes GPX with the heart-rate and cadence extension block turned on, labelled as the GPX_EXT
 * export format.
 */
package com.torrolix.and.gliderun.domain.service.export;

import com.torrolix.and.gliderun.domain.service.ExportFormat;

public final class GpxExtensionWriter extends GpxWriter {
    public static final ExportFormat extensionType = ExportFormat.GPX_EXT;

    public GpxExtensionWriter() {
        super(true);
    }
}
