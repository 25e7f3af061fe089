/*
 * Robolectric tests of the compression helpers: zipping files to a file and to memory, unzipping
 * into a folder, unzip throwing on an entry whose path leaves that folder, gzip of a manifest
 * string, and a text codec whose output must fit in an endpoint name.
 */
package com.talmedex.lekcher.api.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {

    /**
     * Each test gets a fresh directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void zipsAndUnzipsPresentationFiles() throws Exception {
        File src = tmp.newFolder("presentation-1");
        File manifest = write(src, "manifest.json", "{\"id\":1}");
        File pdf = write(src, "slides.pdf", "%PDF-1.4 ...");
        File zip = new File(tmp.getRoot(), "contents.zip");
        ZipUtils.zipFilesToFile(Arrays.asList(manifest, pdf), zip);
        // The in-memory result must be the same size as the zip written to disk for the same
        // files.
        assertEquals(zip.length(), ZipUtils.zipFiles(Arrays.asList(manifest, pdf)).size());

        File dest = tmp.newFolder("received");
        // Entries with plain names land directly in dest, one file per zipped file.
        List<File> out = ZipUtils.unzip(zip, dest);
        assertEquals(2, out.size());
        assertEquals("{\"id\":1}", new String(Files.readAllBytes(new File(dest, "manifest.json").toPath())));
        assertEquals("%PDF-1.4 ...", new String(Files.readAllBytes(new File(dest, "slides.pdf").toPath())));

        try {
            // A directory in the list must make zipping throw.
            ZipUtils.zipFilesToFile(Arrays.asList(src), new File(tmp.getRoot(), "dir.zip"));
            fail("a folder is not zipped");
        } catch (Exception expected) {
        }
    }

    @Test
    public void unzipRefusesAnEntryOutsideTheFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry name resolves to a sibling of dest, not to a path inside it.
            out.putNextEntry(new ZipEntry("../dest2/evil.txt"));
            out.write(1);
            out.closeEntry();
        }
        File dest = tmp.newFolder("dest");
        try {
            ZipUtils.unzip(zip, dest);
            fail("the entry lands outside the folder");
        } catch (IOException expected) {
        }
        // Besides the exception, no file may have been written at the escaped path.
        assertTrue(!new File(tmp.getRoot(), "dest2/evil.txt").exists());
    }

    @Test
    public void gzipRoundTripsAManifest() throws Exception {
        // The non-ASCII "Zoología" checks that the round trip keeps UTF-8 text intact.
        String manifest = "{\"manifest\":{\"name\":\"Zoología\",\"slides_count\":3},\"session_id\":\"abc\"}";
        byte[] packed = GzipCodec.compress(manifest);
        assertEquals(manifest, GzipCodec.decompressToString(packed));
    }

    @Test
    public void textCodecRoundTripsBytesIntoAnEndpointName() throws Exception {
        // Covers every one of the 256 byte values.
        byte[] raw = new byte[256];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) i;
        String text = TextCodec.encode(raw);
        // The encoded text is the failure message, so a failing run shows the offending
        // characters.
        assertTrue(text, text.matches("[A-Za-z0-9_-]+"));
        assertArrayEquals(raw, TextCodec.decode(text));
    }
}
