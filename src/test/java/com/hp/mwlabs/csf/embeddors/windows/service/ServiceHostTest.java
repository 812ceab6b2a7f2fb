/*
 * Starts ServiceHost in a child JVM with the service name W and a deployment of one idle service.
 * A daemon thread copies the child's combined output into a shared buffer, while the test writes
 * control words to the child's standard input and polls the buffer for the lines each control
 * should produce. Pause must stop the kernel and its service, continue must restart them, and stop
 * must destroy both and end the child with exit value 0.
 */
package com.hp.mwlabs.csf.embeddors.windows.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.AbstractService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the Windows-service embeddor through the stand-in service host, in a JVM of its own. */
class ServiceHostTest {

    /** A service that does nothing: the kernel logs its transitions. */
    public static class Idle extends AbstractService {
    }

    /**
     * A synchronized buffer, since the reader thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();

    /** Waits until the host's output holds the text the given number of times. */
    private void await(String text, int times) throws InterruptedException {
        // Polls every 50 ms for up to 30 s before failing with the whole output.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (output.toString().split(Pattern.quote(text), -1).length - 1 >= times)
                return;
        throw new AssertionError("no " + times + " x \"" + text + "\" in:\n" + output);
    }

    private static void send(Writer controls, String control) throws Exception {
        // Each control is one line, flushed so the child reads it at once.
        controls.write(control + "\n");
        controls.flush();
    }

    @Test
    void startPauseContinueStop(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("agent-manager-config.xml"),
                "<Agent><Connector address=\"127.0.0.1\" port=\"" + port + "\"/></Agent>");
        Path deployment = Files.writeString(dir.resolve("deploy.xml"), "<Kernel><Agent><Configuration url=\"agent-manager-config.xml\"/></Agent>"
                + "<Service name=\"idle\" class=\"" + Idle.class.getName() + "\"/></Kernel>");
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ServiceHost.class.getName(), "W", deployment.toString())
                .redirectErrorStream(true).start();
        try {
            // Draining the output keeps the child from blocking on a full pipe.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; )
                        output.append(line).append('\n');
                } catch (Exception e) {
                    output.append(e);
                }
            });
            // As a daemon the reader cannot keep the test JVM alive if the child's stream never
            // ends.
            reader.setDaemon(true);
            reader.start();
            Writer controls = new OutputStreamWriter(host.getOutputStream());

            await("Service W started.", 1);
            await("Kernel W is running.", 1);
            await("Service W.idle is started.", 1);
            // The connector announces the loopback address and port from the agent configuration.
            assertTrue(output.indexOf("listens on 127.0.0.1:" + port) >= 0, output.toString());

            send(controls, "pause");
            await("Service W control pause done.", 1);
            await("Kernel W is stopped.", 1);
            await("Service W.idle is stopped.", 1);

            send(controls, "continue");
            await("Service W control continue done.", 1);
            // The count is 2 because the "running" line from the first start stays in the buffer.
            await("Kernel W is running.", 2);
            await("Service W.idle is started.", 2);

            send(controls, "stop");
            assertTrue(host.waitFor(30, TimeUnit.SECONDS), output.toString());
            assertEquals(0, host.exitValue());
            // Waiting for the reader lets it reach the end of the stream, so the child's last
            // lines are in the buffer for the checks below.
            reader.join(5000);
            await("Service W.idle is destroyed.", 1);
            await("Kernel W is destroyed.", 1);
            await("Service W control stop done.", 1);
        } finally {
            host.destroyForcibly();
        }
    }
}
