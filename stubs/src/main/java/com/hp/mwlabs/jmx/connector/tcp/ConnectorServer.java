/*
 * Stand-in for the absent maker's library class ConnectorServer, written from its callers in this
 * project: serves an MBeanServer (and the login calls of a SecureMBeanServer) to ConnectorClients
 * over TCP.
 */
package com.hp.mwlabs.jmx.connector.tcp;

import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mwlabs.common.util.messaging.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;

/**
 * The server end of the connector. The protocol, shared with {@link ConnectorClient}: each frame
 * is a request or reply id, a kind byte, the length and the Java serialization of one object. A
 * request is {method name, parameter types, arguments} of a {@link SecureMBeanServer} method;
 * the reply is the result or the exception thrown. A notification listener travels as an id; its
 * notifications come back as frames of that id. After a successful login the connection's calls
 * run as the returned Subject, until logout or the end of the connection, which logs it out.
 */
public class ConnectorServer {

    public static final String CLASS = ConnectorServer.class.getName();

    static final byte REQUEST = 0;
    static final byte REPLY = 1;
    static final byte ERROR = 2;
    static final byte NOTIFICATION = 3;

    /** The connection whose request the current thread serves. */
    private static final ThreadLocal<Connection> SERVING = new ThreadLocal<>();

    private final MBeanServer m_agent;
    private final Set<Connection> m_connections = ConcurrentHashMap.newKeySet();
    private ServerSocket m_socket;
    private ExecutorService m_pool;

    public ConnectorServer(MBeanServer agent) {
        m_agent = agent;
    }

    /** Listens on the address (null: all of this host's) and port, and serves each client. */
    public void startup(InetAddress address, int port, int backlog) throws ConnectionException {
        try {
            m_socket = new ServerSocket(port, backlog, address);
        } catch (IOException e) {
            throw new ConnectionException(CLASS, "STARTUP_FAILED", e,
                    address == null ? "*" : address.getHostAddress(), port);
        }
        m_pool = Executors.newCachedThreadPool(r -> daemon(r, "connector-request"));
        daemon(this::accept, "connector-" + port).start();
    }

    /**
     * Stops accepting, waits up to the timeout for the requests being served (not for the one
     * calling this), then closes every connection, the calling one after its reply.
     */
    public void shutdown(long timeoutMillis) {
        if (m_socket == null)
            return;
        try {
            m_socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        m_pool.shutdown();
        Connection serving = SERVING.get();
        try {
            if (serving == null || !m_connections.contains(serving))
                m_pool.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection connection : m_connections)
            if (connection != serving)
                connection.close();
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = m_socket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                Connection connection = new Connection(socket);
                m_connections.add(connection);
                if (m_socket.isClosed()) { // accepted while shutting down
                    connection.close();
                    return;
                }
                daemon(connection, "connector-" + socket.getRemoteSocketAddress()).start();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    // The frame codec shared with ConnectorClient

    static void write(DataOutputStream out, int id, byte kind, byte[] data) throws IOException {
        synchronized (out) {
            out.writeInt(id);
            out.writeByte(kind);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /** Reads a frame: {Integer id, Byte kind, byte[] data}. */
    static Object[] read(DataInputStream in) throws IOException {
        int id = in.readInt();
        byte kind = in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Object[] {id, kind, data};
    }

    static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    /** One client: reads its requests and serves each on the pool. */
    private class Connection implements Runnable {

        private final Socket m_client;
        private final DataOutputStream m_out;
        private final Map<Integer, Forwarder> m_forwarders = new ConcurrentHashMap<>();
        private volatile Subject m_subject;

        Connection(Socket client) throws IOException {
            m_client = client;
            m_out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(m_client.getInputStream()));
                while (true) {
                    Object[] frame = read(in);
                    m_pool.execute(() -> serve((Integer) frame[0], (byte[]) frame[2]));
                }
            } catch (IOException | RejectedExecutionException e) {
                // the client left or the server shuts down
            } finally {
                close();
            }
        }

        private void serve(int id, byte[] data) {
            byte kind = REPLY;
            Object result;
            SERVING.set(this);
            try {
                Object[] request = (Object[]) deserialize(data);
                result = call((String) request[0], (Class<?>[]) request[1], (Object[]) request[2]);
            } catch (InvocationTargetException e) {
                kind = ERROR;
                result = e.getTargetException();
            } catch (Exception e) {
                kind = ERROR;
                result = e;
            } finally {
                SERVING.remove();
            }
            send(id, kind, result);
            if (m_socket.isClosed())
                close();
        }

        private Object call(String name, Class<?>[] types, Object[] args) throws Exception {
            Method method = SecureMBeanServer.class.getMethod(name, types);
            Integer listener = null;
            if (types.length > 1 && types[1] == NotificationListener.class) {
                listener = (Integer) args[1];
                args[1] = name.startsWith("add") ? new Forwarder(listener, (ObjectName) args[0]) : m_forwarders.get(listener);
            }
            Subject subject = m_subject;
            Object result;
            try {
                result = subject == null ? method.invoke(m_agent, args)
                        : Subject.doAs(subject, (PrivilegedExceptionAction<Object>) () -> method.invoke(m_agent, args));
            } catch (PrivilegedActionException e) {
                throw e.getException();
            }
            if (listener != null && name.startsWith("add"))
                m_forwarders.put(listener, (Forwarder) args[1]);
            else if (listener != null)
                m_forwarders.remove(listener);
            else if (name.equals("login"))
                m_subject = (Subject) result;
            else if (name.equals("logout"))
                m_subject = null;
            return result;
        }

        private void send(int id, byte kind, Object value) {
            try {
                byte[] data;
                try {
                    data = serialize(value);
                } catch (IOException e) {
                    if (kind == NOTIFICATION)
                        return;
                    kind = ERROR;
                    data = serialize(e);
                }
                write(m_out, id, kind, data);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (m_connections.remove(this)) {
                ConnectorServer.close(m_client);
                // as the connection's subject, which is then logged out
                for (Forwarder forwarder : m_forwarders.values()) {
                    try {
                        call("removeNotificationListener", new Class<?>[] {ObjectName.class, NotificationListener.class},
                                new Object[] {forwarder.m_name, forwarder.m_id});
                    } catch (Exception e) {
                        // already gone
                    }
                }
                m_forwarders.clear();
                try {
                    if (m_subject != null)
                        call("logout", new Class<?>[0], new Object[0]);
                } catch (Exception e) {
                    // the connection is gone anyway
                }
            }
        }

        /** Stands for a client's listener: sends it each notification. */
        private class Forwarder implements NotificationListener {
            private final int m_id;
            private final ObjectName m_name;

            Forwarder(int id, ObjectName name) {
                m_id = id;
                m_name = name;
            }

            public void handleNotification(Notification notification, Object handback) {
                send(m_id, NOTIFICATION, notification);
            }
        }
    }
}
