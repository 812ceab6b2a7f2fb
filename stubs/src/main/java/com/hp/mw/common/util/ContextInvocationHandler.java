/*
 * Stand-in for the absent maker's library class ContextInvocationHandler, written from its
 * callers in this project: a PolymorphicInvocationHandler that runs each call with a set of
 * thread context properties in place.
 */
package com.hp.mw.common.util;

import com.hp.mw.common.lang.ThreadContextManager;

import java.lang.reflect.Method;
import java.util.Map;

/** Pushes the given thread context for the length of each dispatched call. */
public class ContextInvocationHandler extends PolymorphicInvocationHandler {

    private final Map m_context;

    public ContextInvocationHandler(Map context, Map bindings) {
        super(bindings);
        m_context = context;
    }

    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        ThreadContextManager.pushContextLayer(this, m_context);
        try {
            return super.invoke(proxy, method, arguments);
        } finally {
            ThreadContextManager.popContextLayer(this);
        }
    }
}
