/*
 * Copies a named part out of a template zip held in memory into an output package, where it is
 * written under a new name.
 */
package com.aspose.gridweb;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class TemplateParts {
    // Copies one part of the template zip into the package under a new name.
    static void copy(byte[] template, ZipOutputStream pkg, String sourcePart, String targetPart, boolean compressed) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(template));
        try {
            // Entries are read in stream order; the first one whose name matches is read whole,
            // written, and the method returns early, with finally still closing the stream.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals(sourcePart)) {
                    byte[] data = in.readAllBytes();
                    PackageEntries.write(pkg, targetPart, data, 0, data.length);
                    return;
                }
            }
        } finally {
            in.close();
        }
        // Reached only when no entry matched, after the stream has been closed.
        throw new IllegalStateException("template part missing: " + sourcePart);
    }
}
