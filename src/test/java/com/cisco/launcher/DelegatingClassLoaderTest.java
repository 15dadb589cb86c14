package com.cisco.launcher;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import com.cisco.nm.util.Str;

/** DelegatingClassLoader loads from its own URLs before it asks its parent. */
public class DelegatingClassLoaderTest {

    @Test
    public void classInItsOwnUrlsComesFromThemAndOthersFromTheParent() throws Exception {
        File dir = Gui.tempDir();
        File copy = new File(dir, "com/cisco/nm/util/Str.class");
        copy.getParentFile().mkdirs();
        Files.copy(Str.class.getResourceAsStream("Str.class"), copy.toPath());
        ClassLoader parent = getClass().getClassLoader();

        DelegatingClassLoader loader = new DelegatingClassLoader(new URL[] { dir.toURI().toURL() }, parent);
        Class<?> own = loader.loadClass("com.cisco.nm.util.Str");
        assertSame(loader, own.getClassLoader());
        assertNotSame(Str.class, own);
        assertSame(LauncherUtils.class, loader.loadClass("com.cisco.launcher.LauncherUtils"));
        assertSame(String.class, loader.loadClass("java.lang.String"));
    }
}
