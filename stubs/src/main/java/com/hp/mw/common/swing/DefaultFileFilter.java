/*
 * Stand-in for the absent maker's library class DefaultFileFilter, written from its callers in
 * this project: a file chooser filter for one file name extension.
 */
package com.hp.mw.common.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and the files named *.extension (any case). */
public class DefaultFileFilter extends FileFilter {

    private final String m_suffix;
    private final String m_description;

    public DefaultFileFilter(String extension, String description) {
        m_suffix = "." + extension.toLowerCase();
        m_description = description;
    }

    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(m_suffix);
    }

    public String getDescription() {
        return m_description + " (*" + m_suffix + ")";
    }
}
