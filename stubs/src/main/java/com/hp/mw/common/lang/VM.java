/*
 * Stand-in for the absent maker's library class VM, written from its callers in this project:
 * the running virtual machine's description, read from the java.* system properties (null where
 * the VM does not set one).
 */
package com.hp.mw.common.lang;

/** Static access to the running virtual machine's description. */
public class VM {

    private VM() {
    }

    public static String getName() {
        return System.getProperty("java.vm.name");
    }

    public static String getVersion() {
        return System.getProperty("java.vm.version");
    }

    public static String getSpecificationName() {
        return System.getProperty("java.vm.specification.name");
    }

    public static String getSpecificationVersion() {
        return System.getProperty("java.vm.specification.version");
    }

    public static String getVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public static String getInfo() {
        return System.getProperty("java.vm.info");
    }

    public static String getCompiler() {
        return System.getProperty("java.compiler");
    }

    public static String getExtensionDirectories() {
        return System.getProperty("java.ext.dirs");
    }

    /** The archives found in the extension directories, separated by the path separator. */
    public static String getExtensionArchives() {
        String dirs = getExtensionDirectories();
        if (dirs == null)
            return null;
        StringBuilder result = new StringBuilder();
        for (String dir : dirs.split(java.io.File.pathSeparator)) {
            java.io.File[] files = new java.io.File(dir).listFiles(
                f -> f.isFile() && (f.getName().endsWith(".jar") || f.getName().endsWith(".zip")));
            if (files == null)
                continue;
            for (java.io.File file : files) {
                if (result.length() > 0)
                    result.append(java.io.File.pathSeparatorChar);
                result.append(file.getPath());
            }
        }
        return result.toString();
    }

    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }
}
