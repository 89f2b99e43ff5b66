/*
 * Plays devices that dial in with the LINE start string and checks relaying, framing, admission of
 * unknown devices and refusal of bad start lines. The checks run against the shared server and its
 * database. Each test uses its own IMEI and application port, so all tests can share one server
 * and its tables. Server state that a test changes, such as the new-device mode or
 * config/allowed.ini, is restored in a finally block.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceThread;

/**
 * Devices dial in, are authenticated and relayed to their applications.
 */
public class DeviceJobsTest {

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    @Test
    void knownDeviceIsRelayedBothWaysAndGoesOfflineWhenItCloses() throws Exception {
        addDevice("356100000000001", "127.0.0.1", 21001, true);
        try (Socket dev = device("356100000000001", "")) {
            // The reply is 14 digits, then ",MOD=DAT," and a carriage return.
            assertTrue(readText(dev).matches("\\d{14},MOD=DAT,\r"));
            // await polls because these rows may be written after the reply arrives. The signal of
            // 20 comes from CSQ=20 in LINE.
            assertEquals("1", await("SELECT state FROM irzserver.devices WHERE imei='356100000000001'", "1"));
            assertEquals("20", await("SELECT `signal` FROM irzserver.gprs WHERE imei='356100000000001'", "20"));
            try (Socket app = connect(21001)) {
                // The pause gives the server time to take the application connection before the
                // device writes.
                Thread.sleep(300);
                dev.getOutputStream().write("to app".getBytes());
                assertEquals("to app", readText(app));
                app.getOutputStream().write("to device".getBytes());
                assertEquals("to device", readText(dev));
                // more than the sockets hold reaches a reader that comes late, whole
                byte[] big = new byte[16 << 20];
                for (Socket[] p : new Socket[][]{{app, dev}, {dev, app}}) {
                    new Thread(() -> {
                        try {
                            p[0].getOutputStream().write(big);
                        } catch (java.io.IOException e) {
                        }
                    }).start();
                    Thread.sleep(2000);
                    assertEquals(big.length, read(p[1]).length);
                }
                // The keepalive must not be forwarded, so the application receives nothing.
                dev.getOutputStream().write(WorkerThread.keepalive);
                assertEquals("", readText(app));
            }
        }
        // Closing the device must mark it offline and close its gprs row with a disconnection date
        // and a non-zero traffic count.
        assertEquals("0", await("SELECT state FROM irzserver.devices WHERE imei='356100000000001'", "0"));
        assertEquals("1", await("SELECT count(*) FROM irzserver.gprs WHERE imei='356100000000001'"
                + " AND disdate IS NOT NULL AND traffic > 0", "1"));
    }

    @Test
    void encapsulatedDeviceGetsFramesAndSendsFrames() throws Exception {
        addDevice("356100000000002", "127.0.0.1", 21002, true);
        // The COLPROT=1.0 field fills LINE's last placeholder and makes the device exchange
        // EncMessage frames. Its frames reach the application as payload only, and plain
        // application bytes come back wrapped in a COM0 frame.
        try (Socket dev = device("356100000000002", "COLPROT=1.0,")) {
            assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
            try (Socket app = connect(21002)) {
                Thread.sleep(300);
                dev.getOutputStream().write(frame(EncMessage.COM0, "framed".getBytes()));
                assertEquals("framed", readText(app));
                app.getOutputStream().write("plain".getBytes());
                assertArrayEquals(frame(EncMessage.COM0, "plain".getBytes()), read(dev));
            }
        }
    }

    @Test
    void unknownDeviceFollowsTheModeForNewDevices() throws Exception {
        String address;
        try {
            // newMode is static server state, so the finally block resets it to REQUESTADD for
            // later tests.
            WorkerThread.newMode = WorkerThread.REQUESTADD;
            try (Socket dev = device("356100000000003", "")) {
                assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
                // In REQUESTADD mode the device waits for approval, with its password kept in
                // newDevices.
                assertEquals("5492", ServiceThread.newDevices.get("356100000000003"));
            }
            WorkerThread.newMode = WorkerThread.NOADD;
            try (Socket dev = device("356100000000004", "")) {
                assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
            }
            WorkerThread.newMode = WorkerThread.AUTOADD;
            try (Socket dev = device("356100000000005", "")) {
                assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
                address = await("SELECT concat(ip, ':', port) FROM irzserver.devices WHERE imei='356100000000005'", "x");
                assertTrue(address.startsWith("127.0.0.1:20"), address);
            }
            // once added, the device is dropped and dials in again as a known device
            Thread.sleep(1000);
            // Reconnecting with the same IMEI shows the auto-added row is used: the application
            // port read from that row relays to the device.
            try (Socket dev = device("356100000000005", "")) {
                assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
                try (Socket app = connect(Integer.parseInt(address.split(":")[1]))) {
                    Thread.sleep(300);
                    app.getOutputStream().write("hi".getBytes());
                    assertEquals("hi", readText(dev));
                }
            }
        } finally {
            WorkerThread.newMode = WorkerThread.REQUESTADD;
        }
        // In NOADD mode no row may have been created.
        assertEquals("", query("SELECT imei FROM irzserver.devices WHERE imei='356100000000004'"));
    }

    @Test
    void allowedImeiIsAddedWithoutAsking() throws Exception {
        File allowed = new File("config/allowed.ini");
        // The file is written while the server runs, and finally deletes it so later tests see
        // unknown devices again.
        Files.write(allowed.toPath(), Arrays.asList("356100000000007"));
        try (Socket dev = device("356100000000007", "")) {
            assertTrue(readText(dev).endsWith(",MOD=DAT,\r"));
            String select = "SELECT count(*) FROM irzserver.devices WHERE imei='356100000000007'";
            // Polls once a second, for up to 70 s, until the row appears.
            for (int i = 0; i < 70 && query(select).equals("0"); i++) {
                Thread.sleep(1000);
            }
            assertEquals("1", query(select));
        } finally {
            allowed.delete();
        }
    }

    @Test
    void startLineWithoutImeiOrWithBadPasswordIsRefused() throws Exception {
        try (Socket dev = connect(DEVICE_PORT)) {
            // The password contains a space and '!', and the server must answer by closing the
            // connection.
            dev.getOutputStream().write(String.format(LINE, "356100000000006", "bad pass!", "").getBytes());
            assertEquals(-1, readClosed(dev));
        }
        try (Socket dev = connect(DEVICE_PORT)) {
            // This start line has no IMEI.
            dev.getOutputStream().write("AT$PSW=5492,\n".getBytes());
            assertEquals(-1, readClosed(dev));
        }
        // Neither attempt may leave a gprs row or a pending approval.
        assertEquals("0", query("SELECT count(*) FROM irzserver.gprs WHERE imei='356100000000006'"));
        assertNull(ServiceThread.newDevices.get("356100000000006"));
    }

    private static int readClosed(Socket s) throws Exception {
        // read returns -1 when the server has closed the connection. If the connection stays open,
        // the 5 s timeout throws and fails the test.
        s.setSoTimeout(5000);
        return s.getInputStream().read();
    }
}
