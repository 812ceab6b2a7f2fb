/*
 * Stand-in for the absent maker's library class PolymorphicInvocationHandler, written from its
 * callers in this project: a proxy invocation handler that sends each call to the delegate bound
 * to the interface declaring the method.
 */
package com.hp.mw.common.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatches a call to the delegate bound to the method's declaring class; failing that, to the
 * first bound interface that extends it. The methods of Object (equals, hashCode, toString) go to
 * the delegate bound to Object.class; without one they act on the proxy's identity.
 */
public class PolymorphicInvocationHandler implements InvocationHandler {

    private final Map m_bindings;

    /** Binds classes[i] to delegates[i]. */
    public PolymorphicInvocationHandler(Class[] classes, Object[] delegates) {
        m_bindings = new LinkedHashMap();
        for (int i = 0; i < classes.length; i++)
            m_bindings.put(classes[i], delegates[i]);
    }

    /** Binds each key (a Class) to its value. */
    public PolymorphicInvocationHandler(Map bindings) {
        m_bindings = new LinkedHashMap(bindings);
    }

    /** The bound interfaces, for Proxy.newProxyInstance. */
    public Class[] getInvocationInterfaces() {
        return (Class[]) m_bindings.keySet().stream().filter(c -> ((Class) c).isInterface()).toArray(Class[]::new);
    }

    /** The bindings, Class to delegate. */
    public Map getInvocationMappings() {
        return Collections.unmodifiableMap(m_bindings);
    }

    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        Class declaring = method.getDeclaringClass();
        Object delegate = null;
        if (m_bindings.containsKey(declaring)) {
            delegate = m_bindings.get(declaring);
        } else {
            for (Object key : m_bindings.keySet()) {
                if (declaring.isAssignableFrom((Class) key)) {
                    delegate = m_bindings.get(key);
                    break;
                }
            }
        }
        if (delegate == null && declaring == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == arguments[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
            }
        }
        if (delegate == null)
            throw new UnsupportedOperationException(method.toString());
        try {
            return method.invoke(delegate, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
