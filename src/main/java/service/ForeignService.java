/*
 * Serves one foreign connection on its own thread. The first message carries "user@@@password": a
 * failed check gets a REJECT reply, and a good one gets an ACCESS message, one CHANGED line for
 * each device, and then each line that other threads queue through addDevChanged and addDevGone.
 * Those static methods reach every thread in ServiceThread.foreignThreads, and close removes this
 * thread from that set when the connection ends.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A foreign system that follows the devices: after its login it gets one CHANGED line per device,
 * then each change as it comes.
 */
public class ForeignService extends Thread {

    private final Socket socket;
    private final InputStream is;
    private final OutputStream os;
    private final ServiceMessage first;
    private final BlockingQueue<String> changes = new LinkedBlockingQueue<>();

    public ForeignService(Socket socket, InputStream is, OutputStream os, ServiceMessage first) {
        this.socket = socket;
        this.is = is;
        this.os = os;
        this.first = first;
    }

    @Override
    public void run() {
        try {
            // Null data becomes an empty array, and split drops trailing empty parts, so "user@@@"
            // gives one part and is rejected just like "a@@@b@@@c", which gives three.
            String[] login = first.getData() == null ? new String[0] : new String(first.getData()).split("@@@");
            if (login.length != 2 || !DBHelper.checkUser(login[0], login[1])) {
                os.write(ServiceMessage.getRejectResponse().serialize());
                return;
            }
            os.write(ServiceMessage.getAccessMessage(DBHelper.getUserAccess(login[0])).serialize());
            // Balances and signals are fetched once as maps keyed by IMEI; a device with no entry
            // gets empty fields.
            HashMap<String, String> balances = DBHelper.getAllBalance();
            HashMap<String, String> signals = DBHelper.getAllSignals();
            StringBuilder sb = new StringBuilder();
            for (Device dev : DBHelper.getDevices()) {
                sb.append(changedLine(dev, balances.get(dev.getImei()), signals.get(dev.getImei())));
            }
            os.write(sb.toString().getBytes("UTF-8"));
            // With a 1 ms read timeout the peer check below barely waits, so the one-second poll
            // sets the loop's pace; a read that returns -1 means the peer closed, and the thread
            // ends.
            socket.setSoTimeout(1);
            while (true) {
                String line = changes.poll(1, TimeUnit.SECONDS);
                try {
                    if (is.read() == -1) {
                        return;
                    }
                } catch (SocketTimeoutException e) {
                }
                if (line != null) {
                    os.write(line.getBytes("UTF-8"));
                }
            }
        } catch (IOException | SQLException | InterruptedException e) {
        } finally {
            // Runs on every exit, including rejection and errors, so the socket is closed and the
            // broadcast set no longer holds this thread.
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
        }
        ServiceThread.foreignThreads.remove(this);
    }

    private static String changedLine(Device dev, String balance, Object signal) {
        // Example: "CHANGED;imei;description;state;ip;port;balance;signal" followed by a newline,
        // with a null balance or signal written as an empty field.
        return "CHANGED;" + dev.getImei() + ";" + dev.getDescription() + ";" + dev.getStatus() + ";"
                + dev.getIP() + ";" + dev.getPort() + ";" + (balance == null ? "" : balance) + ";"
                + (signal == null ? "" : signal) + "\n";
    }

    private static void addLine(String line) {
        for (ForeignService t : ServiceThread.foreignThreads) {
            t.changes.add(line);
        }
    }

    public static void addDevChanged(Device dev) throws SQLException {
        // Skips the database lookups when no foreign system is connected.
        if (dev == null || ServiceThread.foreignThreads.isEmpty()) {
            return;
        }
        addLine(changedLine(dev, DBHelper.getBalance(dev.getImei()), DBHelper.getSignalLevel(dev.getImei())));
    }

    public static void addDevChanged(String imei) throws SQLException {
        if (imei == null || ServiceThread.foreignThreads.isEmpty()) {
            return;
        }
        addDevChanged(DBHelper.getDevice(imei));
    }

    public static void addDevGone(String... imeis) {
        // Each IMEI becomes its own GONE line, queued for every connected thread.
        for (String imei : imeis) {
            addLine("GONE;" + imei + "\n");
        }
    }
}
