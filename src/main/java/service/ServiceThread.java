/*
 * Accepts management connections on one bound address and runs a SingleService thread for each
 * one, keeping every started connection in a static queue that other threads walk. The static
 * ...ReportReady methods let other code turn a connection's pending request for a report into a
 * ready flag. closeAll shuts the listening socket and then every management and foreign
 * connection. The static maps hold devices waiting for approval, keyed by IMEI and shared across
 * threads.
 */
package service;

import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * Listens on the service port and starts a SingleService for each management connection.
 */
public class ServiceThread implements Runnable {

    /**
     * Concurrent queues let the static methods iterate while run adds new connections, without a
     * ConcurrentModificationException.
     */
    public static final Collection<SingleService> singleThreads = new ConcurrentLinkedQueue<>();
    public static final Collection<ForeignService> foreignThreads = new ConcurrentLinkedQueue<>();
    // devices waiting for approval: imei -> password, imei -> WorkerThread.ATM2/TC65, imei -> description
    public static final ConcurrentHashMap<String, String> newDevices = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Integer> newTypes = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, String> newDescriptions = new ConcurrentHashMap<>();
    private static ServerSocket serverSocket;
    private final WorkerThread worker;
    private final String ip;
    private final int port;

    public ServiceThread(WorkerThread worker, String ip, int port) {
        this.worker = worker;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            // The socket is kept in a static field so closeAll can close it. Closing it makes the
            // blocked accept throw, which ends this loop through the catch.
            serverSocket = new ServerSocket();
            // Reuse is set before bind, as it must be, so a restart can bind a port still in
            // TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(ip, port));
            while (true) {
                Socket socket = serverSocket.accept();
                SingleService single = new SingleService(socket);
                singleThreads.add(single);
                single.start();
            }
        } catch (IOException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }

    /**
     * Only connections that asked for the call report, with their need flag set, are switched.
     * Clearing the need flag means a second call does nothing until that connection asks again.
     * The other ...ReportReady methods follow the same pattern with their own flag pair.
     */
    public static void callReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needCallReport) {
                s.needCallReport = false;
                s.callReportReady = true;
            }
        }
    }

    public static void updReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needUpdReport) {
                s.needUpdReport = false;
                s.updReportReady = true;
            }
        }
    }

    public static void settingsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSettingsReport) {
                s.needSettingsReport = false;
                s.settingsReportReady = true;
            }
        }
    }

    public static void smsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needSMSReport) {
                s.needSMSReport = false;
                s.SMSReportReady = true;
            }
        }
    }

    public static void rawSmsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needRawSmsReport) {
                s.needRawSmsReport = false;
                s.rawSmsReportReady = true;
            }
        }
    }

    public static void commandsReportReady() {
        for (SingleService s : singleThreads) {
            if (s.needCommandsReport) {
                s.needCommandsReport = false;
                s.commandsReportReady = true;
            }
        }
    }

    /**
     * The listener is closed first, so new connections stop being accepted before the existing
     * ones are closed. A failure to close it is ignored, and the connections are still closed.
     */
    public static void closeAll() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
        }
        for (SingleService s : singleThreads) {
            s.close();
        }
        for (ForeignService t : foreignThreads) {
            t.close();
        }
    }
}
