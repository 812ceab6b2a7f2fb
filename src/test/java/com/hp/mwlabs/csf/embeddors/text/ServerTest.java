/*
 * Tests the console Server's start-up outside a kernel that runs in this JVM. One test starts a
 * second JVM through this class's main with a service whose stop sleeps, and expects exit value 1
 * once the shutdown wait of 500 ms has passed. The others run execute on a deployment URL that
 * cannot be resolved, to check the console log format, the embeddor-name system property, and how
 * createDeploymentURL turns each kind of value into a URL.
 */
package com.hp.mwlabs.csf.embeddors.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.csf.AbstractService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

    /** A service whose stop does not end. */
    public static class Hang extends AbstractService {
        public void stopService() {
            try {
                // Sixty seconds is well past both the child's 500 ms shutdown wait and the test's
                // 30 s limit; an interrupt ends the sleep early.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** In a JVM of its own: starts the console server on the deployment args[0], with its shutdown hook, and exits. */
    public static void main(String[] args) {
        // No -nohook here, so exiting runs the server's shutdown hook; the test expects exit value
        // 1, not the 0 given here, when the kernel's stop outlasts the wait.
        Server.main(new String[] {"-deploymentURL", args[0]});
        System.exit(0);
    }

    @Test
    void shutdownHookEndsTheJVMWhenTheKernelOutlastsTheWait(@TempDir Path dir) throws Exception {
        // The disabled connector keeps the child JVM from opening a port.
        Files.writeString(dir.resolve("agent-manager-config.xml"), "<Agent><Connector enabled=\"false\"/></Agent>");
        Path deployment = Files.writeString(dir.resolve("deploy.xml"), "<Kernel><Service name=\"hang\" class=\"" + Hang.class.getName() + "\"/></Kernel>");
        // The child uses the same java binary and class path as the tests; its combined output
        // goes to out.txt, which becomes the failure message.
        Process jvm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dcom.hp.shutdown.wait=500",
                "-cp", System.getProperty("java.class.path"), ServerTest.class.getName(), deployment.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            // Ending within 30 s while Hang sleeps 60 s shows the hook cut the stop short.
            assertTrue(jvm.waitFor(30, TimeUnit.SECONDS), "the JVM still runs");
            assertEquals(1, jvm.exitValue(), Files.readString(dir.resolve("out.txt")));
        } finally {
            // Kills the child if it still runs after a failed wait.
            jvm.destroyForcibly();
        }
    }

    /** A start whose deployment URL is invalid: runs execute() through logging set-up and URL check, no kernel. */
    private static Server startWithInvalidURL(PrintStream console) throws Exception {
        // "bad:/x" resolves to no URL (see the resolution test), so execute fails after logging
        // but before any kernel is made.
        Server server = new Server(new String[] {"-nohook", "-embeddorName", "E1", "-deploymentURL", "bad:/x"});
        PrintStream out = System.out;
        // System.out is redirected only while execute runs and is restored even when the assertion
        // fails.
        System.setOut(console);
        try {
            ApplicationException e = assertThrows(ApplicationException.class, server::execute);
            assertEquals("No deployment URL could be determined.", e.getMessage());
        } finally {
            System.setOut(out);
        }
        return server;
    }

    @Test
    void startLogsBundleTextsThroughTheConsoleWriter() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        startWithInvalidURL(new PrintStream(console, true, "UTF-8"));
        String text = console.toString("UTF-8");
        // Log lines carry the level, an empty "[]" and a parenthesized part before the text.
        assertTrue(text.contains(" INFO [] (") && text.contains(") Embeddor starting."), text);
        assertTrue(text.contains(" WARNING [] (") && text.contains(") Invalid deployment URL bad:/x."), text);
        // The -embeddorName value is published as a system property that outlives the server.
        assertEquals("E1", System.getProperty("com.hp.cmdline.embeddorName"));
    }

    @Test
    void deploymentURLResolution(@TempDir Path dir) throws Exception {
        Server server = startWithInvalidURL(new PrintStream(new ByteArrayOutputStream()));
        Path deploy = Files.createFile(dir.resolve("d.xml"));
        Files.createDirectories(dir.resolve("config"));
        Path homeDeploy = Files.createFile(dir.resolve("config").resolve(Server.DEFAULT_DEPLOYMENT_FILE));
        String userDir = System.getProperty("user.dir");
        // Relative names resolve against user.dir, which is pointed at the temporary directory
        // here and restored in the finally block.
        System.setProperty("user.dir", dir.toString());
        try {
            // A value with a scheme is kept; an existing absolute or relative path gives its file
            // URI; a missing absolute or relative path still gives a file URI (the relative one
            // under user.dir); "bad:/x" gives null.
            assertEquals("http://127.0.0.1/x.xml", resolve(server, "http://127.0.0.1/x.xml"));
            assertEquals(deploy.toFile().toURI().toString(), resolve(server, deploy.toString()));
            assertEquals(deploy.toFile().toURI().toString(), resolve(server, "d.xml"));
            assertEquals("file:/no/such.xml", resolve(server, "/no/such.xml"));
            assertEquals(new File(dir.toFile(), "sub/none.xml").toURI().toString(), resolve(server, "sub/none.xml"));
            assertEquals(null, resolve(server, "bad:/x"));
            // With no option the default file under user.dir is chosen even though it does not
            // exist; once com.hp.product.home is set, config/ under that home is chosen, where the
            // file exists.
            assertEquals(new File(dir.toFile(), Server.DEFAULT_DEPLOYMENT_FILE).toURI().toString(), resolve(server, null));
            System.setProperty("com.hp.product.home", dir.toString());
            assertEquals(homeDeploy.toFile().toURI().toString(), resolve(server, null));
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("com.hp.product.home");
        }
    }

    private static String resolve(Server server, String value) throws Exception {
        // A null value stands for leaving the option out.
        String[] args = value == null ? new String[0] : new String[] {"-deploymentURL", value};
        java.net.URL url = server.createDeploymentURL(new ArgumentProcessor(server.getArguments(), args, false, false));
        return url == null ? null : url.toString();
    }
}
