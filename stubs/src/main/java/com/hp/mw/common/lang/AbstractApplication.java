/*
 * Stand-in for the absent maker's library class AbstractApplication, written from its callers in
 * this project: the base of a program started from a command line.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;

/**
 * The constructor parses the command line against {@link #getArguments()}, answers
 * <code>-help</code> with an ApplicationException whose message is the usage, and checks
 * {@link #getRequiredVersion()} numerically against the running Java.
 */
public abstract class AbstractApplication implements Application {

    public static final String CLASS = AbstractApplication.class.getName();

    private final ArgumentProcessor m_argumentProcessor;

    protected AbstractApplication(String[] args) throws ApplicationException {
        m_argumentProcessor = new ArgumentProcessor(getArguments(), args, getAcceptsFiles(), getRequiresFiles());
        if (m_argumentProcessor.hasArgument("help"))
            throw new ApplicationException(CLASS, 1, null, getClass().getName(), m_argumentProcessor.getUsage());
        String running = System.getProperty("java.specification.version");
        if (getRequiredVersion() != null && !atLeast(running, getRequiredVersion()))
            throw new ApplicationException(CLASS, 2, null, getRequiredVersion(), running);
    }

    /** Compares dotted version numbers part by part, e.g. "17" is at least "1.3". */
    private static boolean atLeast(String running, String required) {
        String[] have = running.split("\\.");
        String[] want = required.split("\\.");
        for (int i = 0; i < want.length; i++) {
            int h = i < have.length ? Integer.parseInt(have[i]) : 0;
            int w = Integer.parseInt(want[i]);
            if (h != w)
                return h > w;
        }
        return true;
    }

    protected abstract Argument[] getArguments();

    /** The lowest Java version the program runs on, or null for any. */
    protected String getRequiredVersion() {
        return null;
    }

    protected boolean getAcceptsFiles() {
        return false;
    }

    protected boolean getRequiresFiles() {
        return false;
    }

    protected ArgumentProcessor getArgumentProcessor() {
        return m_argumentProcessor;
    }

    public String getName() {
        return getClass().getName();
    }

    public abstract String getResourceBundleBaseName();

    public abstract void execute() throws ApplicationException;
}
