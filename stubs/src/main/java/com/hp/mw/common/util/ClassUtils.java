/*
 * Stand-in for the absent maker's library class ClassUtils, written from its callers in this
 * project: a class's full set of interfaces and the loader a class came from.
 */
package com.hp.mw.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

/** Static helpers over classes. */
public class ClassUtils {

    private ClassUtils() {
    }

    /**
     * All interfaces of the class, of its superclasses and of their superinterfaces, each once,
     * those nearest the class first.
     */
    public static Class[] getAllInterfaces(Class cls) {
        Set<Class> result = new LinkedHashSet<>();
        for (Class c = cls; c != null; c = c.getSuperclass())
            addInterfaces(c, result);
        return result.toArray(new Class[result.size()]);
    }

    private static void addInterfaces(Class cls, Set<Class> result) {
        for (Class i : cls.getInterfaces())
            if (result.add(i))
                addInterfaces(i, result);
    }

    /** The class's loader, or the system class loader for a class of the bootstrap loader. */
    public static ClassLoader getClassLoader(Class cls) {
        ClassLoader loader = cls.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }
}
