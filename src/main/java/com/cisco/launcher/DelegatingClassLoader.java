/*
 * URLClassLoader that searches its own URLs before a fallback loader, reversing the usual
 * parent-first order, and grants AllPermission to the classes it defines.
 */
package com.cisco.launcher;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;

public class DelegatingClassLoader extends URLClassLoader {
    ClassLoader parentLoader = null;

    public DelegatingClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        // A null JVM parent keeps normal delegation out; the given loader is asked only through
        // parentLoader.
        super(urls, null, factory);
        parentLoader = parent;
    }

    public DelegatingClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, null);
        parentLoader = parent;
    }

    public DelegatingClassLoader(URL[] urls) {
        super(urls);
        // Here the fallback is the parent URLClassLoader chose, the system class loader.
        parentLoader = getParent();
    }

    // Looks in this loader's own URLs first and only then asks the given loader.
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);

        try {
            if (c == null) {
                c = findClass(name);
            }
        } catch (final ClassNotFoundException cnfe) {
            // Reached only when the class is not in this loader's URLs; a failure here propagates
            // its ClassNotFoundException.
            c = parentLoader.loadClass(name);
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;

    }

    protected PermissionCollection getPermissions(CodeSource cs) {
        PermissionCollection perms = super.getPermissions(cs);
        perms.add(new AllPermission());
        return perms;
    }
}
