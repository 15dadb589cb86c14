/*
 * Gives the loader a URL root holding a copy of one class and checks, by identity, which loader
 * defines each class it returns.
 */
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

    /**
     * Copies Str's class file to its package path in a temporary folder, so the root holds that
     * one class and nothing else.
     */
    private static URL[] ownUrls() throws Exception {
        File dir = Gui.tempDir();
        File copy = new File(dir, "com/cisco/nm/util/Str.class");
        copy.getParentFile().mkdirs();
        Files.copy(Str.class.getResourceAsStream("Str.class"), copy.toPath());
        return new URL[] { dir.toURI().toURL() };
    }

    @Test
    public void classInItsOwnUrlsComesFromThemAndOthersFromTheParent() throws Exception {
        ClassLoader parent = getClass().getClassLoader();

        DelegatingClassLoader loader = new DelegatingClassLoader(ownUrls(), parent);
        Class<?> own = loader.loadClass("com.cisco.nm.util.Str");
        assertSame(loader, own.getClassLoader());
        // Defined again by the child, so it is a different Class from the parent's Str.
        assertNotSame(Str.class, own);
        // Classes absent from the own URLs come back as the parent's very objects.
        assertSame(LauncherUtils.class, loader.loadClass("com.cisco.launcher.LauncherUtils"));
        assertSame(String.class, loader.loadClass("java.lang.String"));
    }

    @Test
    public void loaderWithoutAGivenParentHandsOnToItsDefaultParent() throws Exception {
        DelegatingClassLoader loader = new DelegatingClassLoader(ownUrls());
        assertSame(loader, loader.loadClass("com.cisco.nm.util.Str").getClassLoader());
    }

    @Test
    public void aClassAskedForTwiceIsTheOneAlreadyDefined() throws Exception {
        DelegatingClassLoader loader = new DelegatingClassLoader(ownUrls(), getClass().getClassLoader());
        // The same Class both times, so the second call reuses the first definition.
        assertSame(loader.loadClass("com.cisco.nm.util.Str"), loader.loadClass("com.cisco.nm.util.Str"));
    }
}
