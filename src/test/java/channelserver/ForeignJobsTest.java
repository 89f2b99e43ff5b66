/*
 * Logs in as a foreign system with FOREIGNAUTH and follows the device list it receives. That list
 * is sent in full on login, then as a CHANGED line per device change and a GONE line on
 * unregistering. The test also checks that the server forgets closed foreign connections and
 * rejects and closes a login with a bad password.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import enums.ServiceMessageType;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import service.ServiceThread;

/**
 * A foreign system follows the device changes.
 */
public class ForeignJobsTest {

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    @Test
    void foreignSystemGetsTheDevicesThenEachChange() throws Exception {
        addDevice("356300000000001", "127.0.0.1", 21301, true);
        // the balance and signal of the latest connection are sent
        sql("INSERT INTO irzserver.gprs (conndate, imei, `signal`, balance) VALUES (1000, '356300000000001', 5, 1.5), (2000, '356300000000001', 25, 7.5)");
        try (Socket f = connect(SERVICE_PORT)) {
            f.getOutputStream().write(new ServiceMessage(ServiceMessageType.FOREIGNAUTH, "admin@@@5492".getBytes()).serialize());
            byte[] first = read(f);
            assertEquals(ServiceMessageType.ACCESS, ServiceMessage.Deserialize(first).getType());
            // The expected values are balance 7.5 and signal 25, from the row with conndate 2000,
            // not 1.5 and 5 from the earlier row.
            assertTrue(new String(first, "UTF-8").contains("CHANGED;356300000000001;dev 356300000000001;0;127.0.0.1;21301;7.5;25\n"));
            try (Socket d = device("356300000000001", "")) {
                assertTrue(readText(f).contains("CHANGED;356300000000001;dev 356300000000001;"));
            }
            // After the device closes, the values from its start line, BLN=12.50 and CSQ=20, are
            // reported.
            assertTrue(readText(f).contains("CHANGED;356300000000001;dev 356300000000001;0;127.0.0.1;21301;12.5;20\n"));
            try (Socket c = client()) {
                assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.UNREGISTERDEVICE, serialize(devices(
                        ServiceJobsTest.dev("356300000000001", "127.0.0.1", 21301, true, "5492")))).getType());
            }
            assertEquals("GONE;356300000000001\n", readText(f));
        }
        // Waits up to 5 s for the server to drop the closed connection from foreignThreads.
        for (int i = 0; i < 50 && !ServiceThread.foreignThreads.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ServiceThread.foreignThreads.isEmpty());
        try (Socket f = connect(SERVICE_PORT)) {
            f.getOutputStream().write(new ServiceMessage(ServiceMessageType.FOREIGNAUTH, "admin@@@bad".getBytes()).serialize());
            assertEquals(ServiceMessageType.REJECT, ServiceMessage.Deserialize(read(f)).getType());
            f.setSoTimeout(5000);
            // -1 means the server closed the connection after rejecting the login.
            assertEquals(-1, f.getInputStream().read());
        }
    }
}
