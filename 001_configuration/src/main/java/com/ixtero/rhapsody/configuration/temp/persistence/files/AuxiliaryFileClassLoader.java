/*
 * Class loader that looks up classes and resources in a given parent loader first and falls back
 * to a second, "buddy" loader. Because the parent's find and load hooks are protected, the
 * constructor looks up four methods by reflection on the parent's runtime class or its superclass
 * and makes them accessible; each override then invokes them and, on any reflection failure, tries
 * the buddy. The buddy is wrapped in PublicClassLoader, whose overrides only widen access to the
 * protected ClassLoader hooks so this class can call them. findResources merges results from both
 * loaders, parent results first.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings({ "unchecked" })
class AuxiliaryFileClassLoader extends ClassLoader {
    // Encoded string table, decoded once at class initialisation
    private static final String[] STRINGS = decodeAll("", "", "", "");

    // Wraps the supplied loader as its parent, so buddy calls go through standard parent
    // delegation to it.
    private final PublicClassLoader buddyClassLoader;
    private final ClassLoader parentClassLoader;

    // Set once by the constructor and invoked on parentClassLoader by the overrides below.
    private Method findClass;
    private Method loadClass;


    private Method findResource;
    private Method findResources;


    AuxiliaryFileClassLoader(final ClassLoader parentClassLoader, final ClassLoader buddyClassLoader) throws IOException {
        // Also registers the parent with ClassLoader itself, so getParent and the built-in
        // delegation see it.
        super(parentClassLoader);

        this.parentClassLoader = parentClassLoader;
        this.buddyClassLoader = new PublicClassLoader(buddyClassLoader);

        try {
            // Two lookups use the parent's own class and two its direct superclass;
            // getDeclaredMethod only finds methods declared on that exact class, so the parent
            // must declare them at those levels or construction fails with NoSuchMethodException.
            findClass = this.parentClassLoader.getClass().getSuperclass().getDeclaredMethod(STRINGS[3], String.class);
            findClass.setAccessible(true);//NOSONAR
            loadClass = this.parentClassLoader.getClass().getDeclaredMethod(STRINGS[2], String.class, boolean.class);
            loadClass.setAccessible(true);//NOSONAR


            findResource = this.parentClassLoader.getClass().getSuperclass().getDeclaredMethod(STRINGS[1], String.class);
            findResource.setAccessible(true);//NOSONAR
            findResources = this.parentClassLoader.getClass().getDeclaredMethod(STRINGS[0], String.class);
            findResources.setAccessible(true);//NOSONAR
        } catch (final SecurityException exception) {
            // Both failures become IOException, the only checked exception the constructor
            // declares; createResourceClassLoader receives it wrapped in
            // PrivilegedActionException.
            throw new IOException(exception.getMessage());
        } catch (final NoSuchMethodException exception) {
            throw new IOException(exception.getMessage());
        }
    }

    private static String[] decodeAll(final String... encoded) {
        // Same XOR scheme as in AbstractFileStore, with its own five-character key.
        final char[] key = { 116, 101, 57, 68, 73 };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= key[position % key.length];
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public Class<?> findClass(final String name) throws ClassNotFoundException {
        try {
            // Any reflective failure, including the parent's ClassNotFoundException wrapped in
            // InvocationTargetException, is swallowed so the buddy gets a turn.
            return (Class<?>) findClass.invoke(parentClassLoader, name);
        } catch (final SecurityException exception) {
        } catch (final IllegalArgumentException exception) {
        } catch (final IllegalAccessException exception) {
        } catch (final InvocationTargetException exception) {
        }
        return buddyClassLoader.findClass(name);
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        try {
            return (Class<?>) loadClass.invoke(parentClassLoader, name, resolve);
        } catch (final SecurityException exception) {
        } catch (final IllegalArgumentException exception) {
        } catch (final IllegalAccessException exception) {
        } catch (final InvocationTargetException exception) {
        }
        // Through PublicClassLoader this runs the standard already-loaded check and parent-first
        // delegation to the wrapped loader.
        return buddyClassLoader.loadClass(name, resolve);
    }

    @Override
    public URL getResource(final String name) {
        // Uses the parent's public getResource, so no reflection is involved; null from the parent
        // means the buddy is tried.
        URL resource = parentClassLoader.getResource(name);
        if (resource == null) {
            resource = buddyClassLoader.getResource(name);
        }
        return resource;
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        InputStream inputStream = parentClassLoader.getResourceAsStream(name);
        if (inputStream == null) {
            inputStream = buddyClassLoader.getResourceAsStream(name);
        }
        return inputStream;
    }

    @Override
    public Enumeration<URL> findResources(final String name) throws IOException {
        // Collected into a Vector because Vector.elements() yields the Enumeration the signature
        // needs.
        final Vector<URL> allResources = new Vector<>();
        try {
            final Enumeration<URL> resources = (Enumeration<URL>) findResources.invoke(parentClassLoader, name);
            // A null enumeration from the parent is treated as no results.
            if (resources != null) {
                while (resources.hasMoreElements()) {
                    allResources.add(resources.nextElement());
                }
            }
        } catch (final SecurityException exception) {
        } catch (final IllegalArgumentException exception) {
        } catch (final IllegalAccessException exception) {
        } catch (final InvocationTargetException exception) {
        }
        // Buddy results are appended after the parent's, even when the parent call failed.
        final Enumeration<URL> buddyResources = buddyClassLoader.findResources(name);
        while (buddyResources.hasMoreElements()) {
            allResources.add(buddyResources.nextElement());
        }

        return allResources.elements();
    }

    @Override
    public URL findResource(final String name) {
        URL resource = null;
        try {
            resource = (URL) findResource.invoke(parentClassLoader, name);
        } catch (final SecurityException exception) {
        } catch (final IllegalArgumentException exception) {
        } catch (final IllegalAccessException exception) {
        } catch (final InvocationTargetException exception) {
        }
        // The buddy is consulted only when the parent found nothing or the reflective call failed.
        if (resource == null) {
            resource = buddyClassLoader.findResource(name);
        }
        return resource;
    }

    // Re-declares protected ClassLoader hooks as public and passes straight to the superclass, so
    // the outer class can call them on the wrapped buddy.
    private static class PublicClassLoader extends ClassLoader {
        PublicClassLoader(final ClassLoader parentClassLoader) {
            super(parentClassLoader);
        }

        @Override
        public Class<?> findClass(final String name) throws ClassNotFoundException {
            return super.findClass(name);
        }

        @Override
        public synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            return super.loadClass(name, resolve);
        }

        @Override
        public URL findResource(final String name) {
            return super.findResource(name);
        }

        @Override
        public Enumeration<URL> findResources(final String name) throws IOException {
            return super.findResources(name);
        }
    }
}
