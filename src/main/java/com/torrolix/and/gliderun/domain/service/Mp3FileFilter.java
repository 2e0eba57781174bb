/*
 * Accepts file names ending in .mp3 in any letter case and rejects null names; the stored service
 * is not consulted when filtering.
 */
package com.torrolix.and.gliderun.domain.service;

import java.io.File;
import java.io.FilenameFilter;

public final class Mp3FileFilter implements FilenameFilter {
    final AudioMediaService service;

    public Mp3FileFilter(AudioMediaService service) {
        super();
        this.service = service;
    }

    @Override
    public final boolean accept(File filePath, String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".mp3");
    }
}
