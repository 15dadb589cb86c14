/*
 * Each test builds an image with DemoImage, runs the extractor's main on it in its own working
 * folder, and checks what lands under demo and the version folder.
 */
package com.cisco.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Installing a demo image, as the README's installer command does. */
public class CombinedImageExtractorTest {
    File workDir;

    /**
     * A new folder per test keeps one test's demo tree out of another's checks, notably the
     * header-refusal test.
     */
    @Before
    public void workDir() throws Exception {
        workDir = Gui.tempDir();
        System.setProperty("user.dir", workDir.getPath());
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(workDir, path).toPath()));
    }

    @Test
    public void installsAnImageWithANulPaddedVersionNameAndUnpacksItsZips() throws Exception {
        // The NUL-padded name 7.1.1 is expected to become the folder 7.1(1).
        File image = DemoImage.write("ASDM IMG", DemoImage.name("7.1.1"), DemoImage.demoFiles());
        CombinedImageExtractor.main(new String[] { image.getPath() });
        assertEquals("asdm.version=7.1(1)\nlauncher.version=1.9.4\nlauncher.size=1000\n", read("demo/7.1(1)/admin/version.prop"));
        assertEquals(3000, new File(workDir, "demo/7.1(1)/admin/pdm.sgz").length());
        // The zip's one entry is unpacked into the version folder.
        assertEquals("hostname demo\n", read("demo/7.1(1)/ASA_Single_Routed/config"));
    }

    @Test
    public void anEntryNamedOutsideTheVersionsFolderIsNeitherWrittenNorUnpacked() throws Exception {
        Map<String, byte[]> files = DemoImage.demoFiles();
        // The same zip bytes under a name climbing two folders up; the rest of the image is still
        // installed.
        files.put("../../escaped.zip", files.get("demo.zip"));
        CombinedImageExtractor.main(new String[] { DemoImage.write("ASDM IMG", DemoImage.name("7.1.1"), files).getPath() });
        assertFalse(new File(workDir, "escaped.zip").exists());
        assertEquals(3000, new File(workDir, "demo/7.1(1)/admin/pdm.sgz").length());
    }

    @Test
    public void installsAnImageWithTheOlderHeaderUnderItsFourByteVersion() throws Exception {
        File image = DemoImage.write("PDM File", new byte[] { 0, 2, 1, 3 }, DemoImage.demoFiles());
        CombinedImageExtractor.main(new String[] { image.getPath() });
        assertEquals("hostname demo\n", read("demo/3.1.2.0/ASA_Single_Routed/config"));
    }

    @Test
    public void refusesAFileWithNeitherHeader() throws Exception {
        File image = DemoImage.write("NOT IMGS", new byte[4], DemoImage.demoFiles());
        CombinedImageExtractor.main(new String[] { image.getPath() });
        assertFalse(new File(workDir, "demo").exists());
    }
}
