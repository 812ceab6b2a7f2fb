/*
 * Stand-in for the absent maker's library class URLUtils, written from its callers in this
 * project: URL helpers.
 */
package com.hp.mw.common.net;

import java.io.File;
import java.net.MalformedURLException;

public class URLUtils {

    /** The file: URL of the path, relative paths resolved against the working directory. */
    public static String getFileURL(String path) throws MalformedURLException {
        return new File(path).toURI().toURL().toString();
    }
}
