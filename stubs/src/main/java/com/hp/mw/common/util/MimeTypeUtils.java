/*
 * Stand-in for the absent maker's library class MimeTypeUtils, written from its callers in this
 * project: guesses the MIME type of a file from its name.
 */
package com.hp.mw.common.util;

import java.io.File;
import java.net.URLConnection;

public class MimeTypeUtils {

    /**
     * Archives (.sar, .zip, .jar) are application/zip; other names go to the JDK's table, and an
     * unknown name gives application/octet-stream.
     */
    public static String guessMimeType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".sar") || name.endsWith(".zip") || name.endsWith(".jar"))
            return "application/zip";
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }
}
