/*
 * Stand-in for the absent maker's library class GenericClassLoader, written from its callers in
 * this project: a URLClassLoader whose class path grows by URL strings, each checked as it is
 * added.
 */
package com.hp.mwlabs.common.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

/** Class loader over a list of archive and directory URLs, starting empty. */
public class GenericClassLoader extends URLClassLoader {

    public GenericClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Adds an archive or directory to the class path. A file: URL must name an existing directory
     * or a readable jar; other protocols are added unchecked.
     *
     * @throws java.net.MalformedURLException the string is no URL
     * @throws FileNotFoundException the file or directory does not exist
     * @throws JarException the file is not a jar
     * @throws IOException the jar cannot be read
     */
    public void addURL(String urlString) throws IOException {
        URL url = new URL(urlString);
        if ("file".equals(url.getProtocol())) {
            File file;
            try {
                file = new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                file = new File(url.getFile());
            }
            if (file.isDirectory()) {
                if (!urlString.endsWith("/"))
                    url = new URL(urlString + "/");
            } else if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            } else {
                try (JarFile jar = new JarFile(file)) {
                    // opened only to check it
                } catch (ZipException e) {
                    JarException error = new JarException(file.getPath() + ": " + e.getMessage());
                    error.initCause(e);
                    throw error;
                }
            }
        }
        addURL(url);
    }
}
