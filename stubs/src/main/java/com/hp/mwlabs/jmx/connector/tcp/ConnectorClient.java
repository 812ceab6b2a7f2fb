/*
 * Stand-in for the absent maker's library class ConnectorClient, written from its callers in this
 * project: connects to a ConnectorServer and hands back its MBeanServer as a SecureMBeanServer.
 */
package com.hp.mwlabs.jmx.connector.tcp;

import com.hp.mw.jmx.LocalizedJMRuntimeException;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.common.util.messaging.DisconnectListener;
import com.hp.mwlabs.common.util.messaging.MessageEndpoint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

/**
 * The client end of the connector (protocol: see {@link ConnectorServer}). Every call on the
 * returned server, prompt, login and logout included, is made by the remote server's agent;
 * notifications reach the local listeners on a thread of the connection. A lost link fails the
 * calls waiting for replies and is told to the DisconnectListener; {@link #disconnect} is not.
 */
public class ConnectorClient {

    public static final String CLASS = ConnectorClient.class.getName();

    /** Connects within the timeout (ms, 0 = none) and returns the remote server. */
    public SecureMBeanServer connect(InetAddress host, int port, long timeoutMillis, DisconnectListener listener)
            throws ConnectionException {
        Socket socket = new Socket();
        Connection connection;
        try {
            socket.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMillis, Integer.MAX_VALUE));
            connection = new Connection(socket, listener, host.getHostAddress() + ":" + port);
        } catch (IOException e) {
            ConnectorServer.close(socket);
            throw new ConnectionException(CLASS, "CONNECT_FAILED", e, host.getHostAddress(), port);
        }
        ConnectorServer.daemon(connection, "connector-client-" + port).start();
        return (SecureMBeanServer) Proxy.newProxyInstance(SecureMBeanServer.class.getClassLoader(),
                new Class<?>[] {SecureMBeanServer.class}, connection);
    }

    /** Closes the connection behind a server this client returned. */
    public void disconnect(SecureMBeanServer server) throws ConnectionException {
        Object handler = Proxy.isProxyClass(server.getClass()) ? Proxy.getInvocationHandler(server) : null;
        if (!(handler instanceof Connection))
            throw new ConnectionException(CLASS, "NOT_CONNECTED", null, server);
        ((Connection) handler).close(null);
    }

    /** A listener registered through the connection, known to the server by its id. */
    private static class Registration {
        final ObjectName m_name;
        final NotificationListener m_listener;
        final NotificationFilter m_filter;
        final Object m_handback;

        Registration(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) {
            m_name = name;
            m_listener = listener;
            m_filter = filter;
            m_handback = handback;
        }
    }

    private static class Connection implements InvocationHandler, MessageEndpoint, Runnable {

        private final Socket m_socket;
        private final DisconnectListener m_listener;
        private final String m_address;
        private final DataOutputStream m_out;
        private final AtomicInteger m_ids = new AtomicInteger();
        private final Map<Integer, CompletableFuture<Object[]>> m_pending = new ConcurrentHashMap<>();
        private final Map<Integer, Registration> m_registrations = new ConcurrentHashMap<>();
        private final ExecutorService m_notifier;
        private volatile boolean m_closed;

        Connection(Socket socket, DisconnectListener listener, String address) throws IOException {
            m_socket = socket;
            m_listener = listener;
            m_address = address;
            m_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            m_notifier = Executors.newSingleThreadExecutor(r -> ConnectorServer.daemon(r, "connector-notify-" + address));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?>[] types = method.getParameterTypes();
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals"))
                    return proxy == args[0];
                return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "ConnectorClient[" + m_address + "]";
            }
            Class<?> result = method.getReturnType();
            if (result == ClassLoader.class || result == ClassLoaderRepository.class || result == ObjectInputStream.class)
                throw new UnsupportedOperationException(name);
            if (types.length < 2 || types[1] != NotificationListener.class)
                return call(name, types, args);

            ObjectName mbean = (ObjectName) args[0];
            NotificationListener listener = (NotificationListener) args[1];
            if (name.startsWith("add")) {
                Integer id = m_ids.incrementAndGet();
                m_registrations.put(id, new Registration(mbean, listener, (NotificationFilter) args[2], args[3]));
                try {
                    return call(name, types, new Object[] {mbean, id, args[2], null});
                } catch (Throwable t) {
                    m_registrations.remove(id);
                    throw t;
                }
            }
            List<Integer> ids = new ArrayList<>();
            m_registrations.forEach((id, r) -> {
                if (r.m_name.equals(mbean) && r.m_listener == listener
                        && (args.length == 2 || r.m_filter == args[2] && r.m_handback == args[3]))
                    ids.add(id);
            });
            if (ids.isEmpty())
                throw new ListenerNotFoundException(String.valueOf(listener));
            for (Integer id : ids) {
                call(name, new Class<?>[] {ObjectName.class, NotificationListener.class}, new Object[] {mbean, id});
                m_registrations.remove(id);
            }
            return null;
        }

        private Object call(String name, Class<?>[] types, Object[] args) throws Throwable {
            byte[] request;
            try {
                request = ConnectorServer.serialize(new Object[] {name, types, args == null ? new Object[0] : args});
            } catch (IOException e) {
                throw new LocalizedJMRuntimeException(CLASS, "CALL_FAILED", name, e).initCause(e);
            }
            int id = m_ids.incrementAndGet();
            CompletableFuture<Object[]> reply = new CompletableFuture<>();
            m_pending.put(id, reply);
            try {
                if (m_closed)
                    throw lost(null);
                try {
                    ConnectorServer.write(m_out, id, ConnectorServer.REQUEST, request);
                } catch (IOException e) {
                    close(e);
                }
                Object[] answer = reply.get();
                if ((Byte) answer[0] == ConnectorServer.REPLY)
                    return answer[1];
                throw (Throwable) answer[1];
            } finally {
                m_pending.remove(id);
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
                while (true) {
                    Object[] frame = ConnectorServer.read(in);
                    byte kind = (Byte) frame[1];
                    Object value;
                    try {
                        value = ConnectorServer.deserialize((byte[]) frame[2]);
                    } catch (Exception e) {
                        kind = kind == ConnectorServer.NOTIFICATION ? kind : ConnectorServer.ERROR;
                        value = e;
                    }
                    if (kind == ConnectorServer.NOTIFICATION) {
                        Registration r = m_registrations.get(frame[0]);
                        if (r != null && value instanceof Notification) {
                            Notification notification = (Notification) value;
                            m_notifier.execute(() -> r.m_listener.handleNotification(notification, r.m_handback));
                        }
                    } else {
                        CompletableFuture<Object[]> reply = m_pending.get(frame[0]);
                        if (reply != null)
                            reply.complete(new Object[] {kind, value});
                    }
                }
            } catch (IOException e) {
                close(e);
            }
        }

        /** Closes the link; a cause (the link broke) is told to the listener. */
        void close(Throwable cause) {
            synchronized (this) {
                if (m_closed)
                    return;
                m_closed = true;
            }
            ConnectorServer.close(m_socket);
            m_notifier.shutdown();
            for (CompletableFuture<Object[]> reply : m_pending.values())
                reply.complete(new Object[] {ConnectorServer.ERROR, lost(cause)});
            if (cause != null && m_listener != null)
                m_listener.handleDisconnect(this, new ConnectionException(CLASS, "CONNECTION_LOST", cause, m_address));
        }

        private RuntimeException lost(Throwable cause) {
            RuntimeException e = new LocalizedJMRuntimeException(CLASS, "CONNECTION_LOST", m_address);
            e.initCause(cause);
            return e;
        }
    }
}
