/*
 * Stand-in for the absent maker's library class ArgumentProcessor, written from its callers in
 * this project: parses a command line against the declared switches.
 */
package com.hp.mw.common.util;

import com.hp.mw.common.lang.ApplicationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Switches are written <code>-name value...</code>: the tokens after a switch that do not start
 * with '-' are its values, up to the most it takes. Other tokens are files, allowed only if the
 * application accepts files.
 */
public class ArgumentProcessor {

    public static final String CLASS = ArgumentProcessor.class.getName();

    private final Argument[] m_arguments;
    private final Map<String, List<String>> m_values = new HashMap<>();

    /** Throws an ApplicationException naming the first token or switch that does not fit. */
    public ArgumentProcessor(Argument[] arguments, String[] args, boolean acceptsFiles, boolean requiresFiles)
        throws ApplicationException {
        m_arguments = arguments;
        int files = 0;
        for (int i = 0; i < args.length; i++) {
            Argument argument = args[i].startsWith("-") ? find(args[i].substring(1)) : null;
            if (argument != null) {
                List<String> values = new ArrayList<>();
                m_values.put(argument.m_name, values);
                while (values.size() < argument.m_maxValues && i + 1 < args.length && !args[i + 1].startsWith("-"))
                    values.add(args[++i]);
                if (values.size() < argument.m_minValues)
                    throw new ApplicationException(CLASS, 2, null, args[i - values.size()], argument.m_minValues);
            } else if (args[i].startsWith("-") || !acceptsFiles) {
                throw new ApplicationException(CLASS, 1, null, args[i]);
            } else {
                files++;
            }
        }
        if (requiresFiles && files == 0)
            throw new ApplicationException(CLASS, 3, null);
        for (Argument argument : arguments)
            if (argument.m_required && !hasArgument(argument.m_name))
                throw new ApplicationException(CLASS, 4, null, argument.m_name);
    }

    private Argument find(String name) {
        for (Argument argument : m_arguments)
            if (argument.m_name.equals(name))
                return argument;
        return null;
    }

    /** One line per switch: "-name <label>" and the description, if any. */
    public String getUsage() {
        StringBuilder usage = new StringBuilder();
        for (Argument argument : m_arguments) {
            usage.append(System.lineSeparator()).append("  -").append(argument.m_name);
            if (argument.getAcceptsValue())
                usage.append(" <").append(argument.m_valueLabel != null ? argument.m_valueLabel : "value").append('>');
            if (argument.m_description != null)
                usage.append("  ").append(argument.m_description);
        }
        return usage.toString();
    }

    public Argument[] getArguments() {
        return m_arguments;
    }

    public boolean hasArgument(String name) {
        return m_values.containsKey(name);
    }

    public boolean hasArgumentValue(String name) {
        return hasArgument(name) && !m_values.get(name).isEmpty();
    }

    /** The first value, or null. */
    public String getArgumentValue(String name) {
        return hasArgumentValue(name) ? m_values.get(name).get(0) : null;
    }

    /** The values, empty if the switch was not given. */
    public List getArgumentValues(String name) {
        return hasArgument(name) ? m_values.get(name) : Collections.emptyList();
    }
}
