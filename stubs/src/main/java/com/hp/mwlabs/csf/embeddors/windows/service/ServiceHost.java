/*
 * Stand-in for the Windows service host (the service control manager with the native launcher that
 * loads the Windows-service embeddor), which cannot run here; written from the calls the embeddor
 * Server offers. It does the host's part and no more: it creates the Server, sets its name and
 * deployment URL, calls serviceStart() (a thrown Throwable is a failed start), turns the lines
 * "pause", "continue" and "stop" on standard input into servicePause(), serviceContinue() and
 * serviceStop(), and calls serviceStop() when the JVM shuts down.
 * Usage: ServiceHost [serviceName [deploymentURL]]
 */
package com.hp.mwlabs.csf.embeddors.windows.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Plays the service host for one Server: start, then the controls read from standard input. */
public class ServiceHost {

    public static void main(String[] args) throws Exception {
        final Server server = new Server();
        if (args.length > 0)
            server.setName(args[0]);
        if (args.length > 1)
            server.setDeploymentURL(args[1]);

        try {
            server.serviceStart();
        } catch (Throwable error) {
            System.err.println("Service " + server.getName() + " failed to start: " + error);
            error.printStackTrace();
            System.exit(1);
        }
        System.out.println("Service " + server.getName() + " started.");

        // The host's STOP and SHUTDOWN controls both end here, so serviceStop() runs once.
        Runtime.getRuntime().addShutdownHook(new Thread("service-stop") {
            public void run() {
                control(server, "stop");
            }
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("stop"))
                System.exit(0);
            if (line.equals("pause") || line.equals("continue"))
                control(server, line);
        }

        // Without standard input the service runs until the JVM shuts down.
        Thread.currentThread().join();
    }

    /** Sends one control to the server and reports its outcome. */
    private static void control(Server server, String control) {
        try {
            if (control.equals("pause"))
                server.servicePause();
            else if (control.equals("continue"))
                server.serviceContinue();
            else
                server.serviceStop();
            System.out.println("Service " + server.getName() + " control " + control + " done.");
        } catch (Throwable error) {
            System.err.println("Service " + server.getName() + " control " + control + " failed: " + error);
            error.printStackTrace();
        }
    }
}
