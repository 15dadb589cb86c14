/*
 * Lays out a header, a table of rows, then the files' bytes one after another, all little-endian,
 * and writes them to a temporary file. Row offsets are absolute file positions, computed from the
 * header and table sizes before any data is written.
 */
package com.cisco.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a demo image in the layout CombinedImageExtractor parses. */
final class DemoImage {

    /** The files of a demo: a version file and archive that launch the legacy way, and a zip with one configuration. */
    static Map<String, byte[]> demoFiles() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry("ASA_Single_Routed/config"));
        zos.write("hostname demo\n".getBytes());
        zos.close();
        // Insertion order fixes the order of table rows and data; tests adding entries append them
        // last.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("admin/version.prop", "asdm.version=7.1(1)\nlauncher.version=1.9.4\nlauncher.size=1000\n".getBytes());
        files.put("admin/pdm.sgz", new byte[3000]);
        files.put("demo.zip", zip.toByteArray());
        return files;
    }

    /** magic is "ASDM IMG" (with a 20-byte version name) or "PDM File" (with 4 version bytes). */
    static File write(String magic, byte[] version, Map<String, byte[]> files) throws Exception {
        // The 8-byte magic, the version area of 100 or 4 bytes, then 56 bytes: 164 or 68 in all.
        ByteBuffer head = ByteBuffer.allocate(8 + (magic.equals("ASDM IMG") ? 100 : 4) + 56).order(ByteOrder.LITTLE_ENDIAN);
        head.put(magic.getBytes());
        head.put(version);
        if (magic.equals("ASDM IMG")) {
            // Skips the rest of the 100-byte version area, left zero.
            head.position(8 + 100);
        }
        // 52 zero bytes, then the entry count, ending the header at its capacity: 160 plus 4, or
        // 64 plus 4.
        head.position(head.position() + 52);
        head.putInt(files.size());
        int tableSize = 0;
        for (String name : files.keySet()) {
            // Each row is three ints plus the name; the char count equals the byte count for the
            // ASCII names used, so admin/version.prop gives 30.
            tableSize += 12 + name.length();
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // For demoFiles under the 164-byte header, rows of 30, 25 and 20 bytes make 75, so data
        // starts at 239.
        int offset = head.capacity() + tableSize;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            ByteBuffer row = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            // Fields run offset, size, name length, the order of ArchiveEntry's fields.
            row.putInt(offset + data.size()).putInt(e.getValue().length).putInt(e.getKey().length());
            table.write(row.array());
            table.write(e.getKey().getBytes());
            data.write(e.getValue());
        }
        File image = File.createTempFile("demo", ".img");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.array());
        all.write(table.toByteArray());
        all.write(data.toByteArray());
        Files.write(image.toPath(), all.toByteArray());
        return image;
    }

    /** A 20-byte, NUL-padded version name. */
    static byte[] name(String version) {
        byte[] name = new byte[20];
        // Copies the characters' bytes and leaves the rest NUL; a name over 20 bytes would throw.
        System.arraycopy(version.getBytes(), 0, name, 0, version.length());
        return name;
    }
}
