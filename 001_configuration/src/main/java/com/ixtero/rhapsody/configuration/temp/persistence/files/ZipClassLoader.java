/*
 * Serves classes and resources from a single zip file by copying every non-directory entry into
 * memory when the loader is built, skipping entries whose names end with strings[1]. findClass
 * turns a class name into an entry path, takes those bytes out of the map and has the parent
 * DirectoryClassLoader define the class, then caches the result. findResource hands out URLs bound
 * to EmbeddedStreamHandler, whose connections read the same in-memory map. Two loaders are equal
 * when they wrap equal File objects.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipClassLoader extends ClassLoader {

  private final File file;
  private DirectoryClassLoader parent = null;
  /**
   * Entry path to entry bytes, filled once by the constructor; class entries are removed from it
   * as they are defined.
   */
  private Map<String, byte[]> classBytes = new HashMap<String, byte[]>();
  /**
   * Defined classes by name, so each name is defined only once by this loader.
   */
  private Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
  private String protocol = strings[0];
  /**
   * Shared by every URL from findResource, so opening one reads classBytes and never the file
   * system.
   */
  private URLStreamHandler handler = new EmbeddedStreamHandler();

  ZipClassLoader(File file, DirectoryClassLoader parent) throws IOException {
    super(parent);
    this.file = file;
    this.parent = parent;
    // Contents are read eagerly; an IOException while opening or reading the zip escapes the
    // constructor.
    loadZipContents(file);
  }

  public File getFile() {
    return file;
  }

  @Override
  public synchronized Class<?> findClass(String name) throws ClassNotFoundException {
    Class<?> clazz = classes.get(name);
    if (clazz == null) {
      // For example, a.b.C becomes a/b/C followed by the suffix in strings[2].
      String pathName = name.replace('.', '/') + strings[2];
      // Removing the bytes means a later findClass for this name is answered from classes, while
      // findResource for the same path then returns null.
      byte[] classBytes = this.classBytes.remove(pathName);
      if (classBytes == null) {
        throw new ClassNotFoundException();
      }
      // A null result from the parent's defineEmbeddedClass is reported as ClassFormatError.
      clazz = parent.defineEmbeddedClass(name, classBytes, 0, classBytes.length);
      if (clazz == null) {
        throw new ClassFormatError();
      }
      classes.put(name, clazz);
    }
    return (clazz);
  }

  /**
   * The enumeration holds zero or one URL, depending on findResource.
   */
  public Enumeration<URL> findResources(String name) throws IOException {
    Vector<URL> urlList = new Vector<URL>();
    URL url = findResource(name);
    if (url != null) {
      urlList.add(url);
    }
    return (urlList.elements());
  }

  public URL findResource(String name) {
    if (classBytes.get(name) == null) {
      return null;
    }
    try {
      // Empty host, port 0 and the entry name as the path; the handler later uses that path to
      // look the bytes up again.
      return new URL(protocol, "", 0, name, handler);
    } catch (MalformedURLException e) {
    }
    return null;
  }

  public InputStream getResourceAsStream(String name) {
    // Goes to the parent rather than to this loader's map; getZipResourceAsStream is the direct
    // lookup.
    return parent.getResourceAsStream(name);
  }

  InputStream getZipResourceAsStream(String name) {
    byte[] classBytes = this.classBytes.get(name);
    if (classBytes == null) {
      return null;
    } else {
      // Each call gets a new stream over the stored array.
      return new ByteArrayInputStream(classBytes);
    }
  }

  private void loadZipContents(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    byte[] buf = new byte[8192];
    ZipInputStream zis = new ZipInputStream(fis);
    try {
      for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
        if (!ze.isDirectory()) {
          String name = ze.getName();
          if (!name.endsWith(strings[1])) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the current entry in 8192-byte chunks until available reports 0, which
            // ZipInputStream does once the entry is exhausted; reads of -1 are not written.
            while ((zis.available() != 0)) {
              int read = zis.read(buf, 0, buf.length);
              if (read != -1) {
                baos.write(buf, 0, read);
              }
            }
            classBytes.put(ze.getName(), baos.toByteArray());
          }
        }
      }
    } finally {
      // Closing the ZipInputStream also closes the underlying FileInputStream.
      zis.close();
    }
  }

  /**
   * Parent and loaded contents are ignored; hashCode follows the same File.
   */
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj instanceof ZipClassLoader) {
      ret = file.equals(((ZipClassLoader) obj).file);
    }
    return ret;
  }

  public int hashCode() {
    return file.hashCode();
  }

  class EmbeddedStreamHandler extends URLStreamHandler {
    protected java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
      return new EmbeddedURLConnection(url);
    }
  }

  class EmbeddedURLConnection extends URLConnection {

    private static final String defaultContentType = decode("", 44, 55, 109, 115, 52);

    EmbeddedURLConnection(URL url) throws MalformedURLException {
      super(url);
    }

    public void connect() throws IOException {
    }

    public InputStream getInputStream() throws IOException {
      // The URL's file part is the entry name that findResource put into it.
      String pathName = url.getFile();
      byte[] b = classBytes.get(pathName);
      return b == null ? null : new java.io.ByteArrayInputStream(classBytes.get(pathName));
    }

    public String getContentType() {
      try {
        String contentType = URLConnection.guessContentTypeFromStream(getInputStream());
        // ByteArrayInputStream supports mark, which guessContentTypeFromStream needs; a null guess
        // falls back to defaultContentType.
        return contentType == null ? defaultContentType : contentType;
      } catch (IOException e) {
      }
      return null;
    }

    public int getContentLength() {
      String pathName = url.getFile();
      if (classBytes.get(pathName) == null) {
        return 0;
      }
      // Returns the stored byte count, or 0 when the entry is missing.
      return (classBytes.get(pathName)).length;
    }
  }

  private static final String[] strings;

  static {
    final String[] s = new String[3];

    // Decode the string table
    s[0] = decode("", 94, 19, 90, 60, 41);
    s[1] = decode("", 94, 19, 90, 60, 41);
    s[2] = decode("", 94, 19, 90, 60, 41);
    strings = s;
  }

  // XORs each character with the five-part key, cycling through it
  private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0:
          k = k0;
          break;
        case 1:
          k = k1;
          break;
        case 2:
          k = k2;
          break;
        case 3:
          k = k3;
          break;
        default:
          k = k4;
          break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
