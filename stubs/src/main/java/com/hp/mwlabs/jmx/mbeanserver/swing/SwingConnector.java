/*
 * Stand-in for the absent maker's library class SwingConnector, written from its callers in this
 * project: an MBeanServer for Swing views that forwards to a replaceable server and asks the user
 * to log in when that server demands it.
 */
package com.hp.mwlabs.jmx.mbeanserver.swing;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.collectors.AbstractCollector;

import java.awt.GridLayout;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Every call goes to the current target. Without a target, queries give an empty set, calls that
 * declare InstanceNotFoundException throw it, and the others throw IllegalStateException.
 * <p>
 * When a {@link SecureMBeanServer} target throws {@link RequiresLoginException}, a dialog (owned by
 * the last frame given to {@link #setFrame}) asks for the values of the exception's collectors;
 * Cancel throws {@link AbortedException}. The subject of the login is kept, and this call and all
 * later ones run as that subject until the target is replaced.
 */
public class SwingConnector implements MBeanServer {

    public static final String CLASS = SwingConnector.class.getName();

    private MBeanServer m_target;
    private Subject m_subject;
    private JFrame m_frame;

    /** Does the work of every MBeanServer method below. */
    private final MBeanServer m_forward = (MBeanServer) Proxy.newProxyInstance(MBeanServer.class.getClassLoader(),
        new Class[] { MBeanServer.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                MBeanServer target;
                Subject subject;
                synchronized (SwingConnector.this) {
                    target = m_target;
                    subject = m_subject;
                }
                if (target == null) {
                    if (method.getName().startsWith("query"))
                        return new HashSet();
                    if (Arrays.asList(method.getExceptionTypes()).contains(InstanceNotFoundException.class))
                        throw new InstanceNotFoundException(String.valueOf(args[0]));
                    throw new IllegalStateException("No MBean server is attached");
                }
                try {
                    return call(target, subject, method, args);
                } catch (RequiresLoginException e) {
                    if (!(target instanceof SecureMBeanServer))
                        throw e;
                    return call(target, login((SecureMBeanServer) target, e), method, args);
                }
            }
        });

    public synchronized void setMBeanServer(MBeanServer target) {
        m_target = target;
        m_subject = null;
    }

    /** The owner of the login dialog. */
    public void setFrame(JFrame frame) {
        m_frame = frame;
    }

    private static Object call(final MBeanServer target, Subject subject, final Method method, final Object[] args) throws Throwable {
        try {
            if (subject == null)
                return method.invoke(target, args);
            return Subject.doAs(subject, new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return method.invoke(target, args);
                }
            });
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (PrivilegedActionException e) {
            throw e.getException() instanceof InvocationTargetException
                ? ((InvocationTargetException) e.getException()).getTargetException() : e.getException();
        }
    }

    private Subject login(SecureMBeanServer target, RequiresLoginException e) throws Exception {
        final Callback[] callbacks = AbstractCollector.createCallbacks(e.getCollectors());
        final boolean[] accepted = new boolean[1];
        Runnable dialog = new Runnable() {
            public void run() {
                accepted[0] = ask(callbacks);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            dialog.run();
        else
            SwingUtilities.invokeAndWait(dialog);
        if (!accepted[0])
            throw new AbortedException();
        Subject subject;
        try {
            subject = target.login(e.getCollectors());
        } catch (LoginException x) {
            throw new SecurityException(x.getMessage(), x);
        }
        synchronized (this) {
            if (m_target == target)
                m_subject = subject;
        }
        return subject;
    }

    /** Shows a field per input callback and fills them in on OK; returns whether OK was chosen. */
    private boolean ask(Callback[] callbacks) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        JTextComponent[] fields = new JTextComponent[callbacks.length];
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                panel.add(new JLabel(((NameCallback) callbacks[i]).getPrompt()));
                fields[i] = new JTextField(((NameCallback) callbacks[i]).getDefaultName(), 16);
            } else if (callbacks[i] instanceof PasswordCallback) {
                panel.add(new JLabel(((PasswordCallback) callbacks[i]).getPrompt()));
                fields[i] = new JPasswordField(16);
            } else if (callbacks[i] instanceof TextInputCallback) {
                panel.add(new JLabel(((TextInputCallback) callbacks[i]).getPrompt()));
                fields[i] = new JTextField(((TextInputCallback) callbacks[i]).getDefaultText(), 16);
            } else if (callbacks[i] instanceof TextOutputCallback) {
                panel.add(new JLabel(((TextOutputCallback) callbacks[i]).getMessage()));
                panel.add(new JLabel());
            }
            if (fields[i] != null)
                panel.add(fields[i]);
        }
        int answer = JOptionPane.showConfirmDialog(m_frame, panel, ResourceManager.getString(CLASS, "LOGIN_TITLE", "Login"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.OK_OPTION)
            return false;
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback)
                ((NameCallback) callbacks[i]).setName(fields[i].getText());
            else if (callbacks[i] instanceof PasswordCallback)
                ((PasswordCallback) callbacks[i]).setPassword(((JPasswordField) fields[i]).getPassword());
            else if (callbacks[i] instanceof TextInputCallback)
                ((TextInputCallback) callbacks[i]).setText(fields[i].getText());
        }
        return true;
    }

    // MBeanServer, forwarded

    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return m_forward.createMBean(className, name);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return m_forward.createMBean(className, name, loaderName);
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return m_forward.createMBean(className, name, params, signature);
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return m_forward.createMBean(className, name, loaderName, params, signature);
    }

    public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        return m_forward.registerMBean(object, name);
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        m_forward.unregisterMBean(name);
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        return m_forward.getObjectInstance(name);
    }

    public Set queryMBeans(ObjectName name, QueryExp query) {
        return m_forward.queryMBeans(name, query);
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return m_forward.queryNames(name, query);
    }

    public boolean isRegistered(ObjectName name) {
        return m_forward.isRegistered(name);
    }

    public Integer getMBeanCount() {
        return m_forward.getMBeanCount();
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return m_forward.getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
        return m_forward.getAttributes(name, attributes);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        m_forward.setAttribute(name, attribute);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
        return m_forward.setAttributes(name, attributes);
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
        return m_forward.invoke(name, operationName, params, signature);
    }

    public String getDefaultDomain() {
        return m_forward.getDefaultDomain();
    }

    public String[] getDomains() {
        return m_forward.getDomains();
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        m_forward.addNotificationListener(name, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        m_forward.addNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException {
        m_forward.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        m_forward.removeNotificationListener(name, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException {
        m_forward.removeNotificationListener(name, listener);
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        m_forward.removeNotificationListener(name, listener, filter, handback);
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        return m_forward.getMBeanInfo(name);
    }

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        return m_forward.isInstanceOf(name, className);
    }

    public Object instantiate(String className) throws ReflectionException, MBeanException {
        return m_forward.instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return m_forward.instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        return m_forward.instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return m_forward.instantiate(className, loaderName, params, signature);
    }

    public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
        return m_forward.getClassLoaderFor(name);
    }

    public ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
        return m_forward.getClassLoader(name);
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        return m_forward.getClassLoaderRepository();
    }
}
