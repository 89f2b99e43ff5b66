/*
 * Checks that a device moved from an IP address to a com0com pair is relayed through the serial
 * port. It also checks that moving it back to an IP port drops the serial relay and relays on the
 * new TCP port. The test starts the shared server, creates two pairs through the stub setupc
 * script when they are missing, and opens the application end of the pair with jSerialComm.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fazecast.jSerialComm.SerialPort;

import enums.ServiceMessageType;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;

/**
 * Devices relayed over com0com pairs (its stand-in, stubs/setupc).
 */
public class ComJobsTest {

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    static void setupc(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "stubs/setupc";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // inheritIO shows the stub's output in the test log; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static String readCom(SerialPort p) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[256];
        // Each read blocks for up to the 200 ms semi-blocking timeout set by the caller, so the
        // first bytes are awaited for at most 50 reads, about 10 s. The loop stops as soon as
        // something was read and nothing more is available.
        for (int i = 0; i < 50 && (sb.length() == 0 || p.bytesAvailable() > 0); i++) {
            int n = p.readBytes(buf, buf.length);
            if (n > 0) {
                sb.append(new String(buf, 0, n));
            }
        }
        return sb.toString();
    }

    @Test
    void deviceOnAComPairIsRelayedAndMovesBackToIp() throws Exception {
        // Reruns reuse pairs installed earlier, so installing is skipped when the first port
        // already exists.
        if (!new java.io.File("/dev/COM15").exists()) {
            setupc("install", "PortName=COM15", "PortName=COM16");
            setupc("install", "PortName=COM17", "PortName=COM18");
        }
        addDevice("356500000000001", "127.0.0.1", 21501, true);
        try (Socket c = client(); Socket d = device("356500000000001", "COLPROT=1.0,")) {
            readText(d);
            // the client writes the new address, then tells the server
            sql("UPDATE irzserver.devices SET type=FALSE, ip='15', port=16 WHERE imei='356500000000001'");
            // EDITDEVICE carries the device list with the new entry first and the old entry
            // second.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.EDITDEVICE, serialize(devices(
                    ServiceJobsTest.dev("356500000000001", "15", 16, false, "5492"),
                    ServiceJobsTest.dev("356500000000001", "127.0.0.1", 21501, true, "5492")))).getType());
            ServiceMessage free = ask(c, ServiceMessageType.GETAVAILCOMS, null);
            assertEquals(ServiceMessageType.AVAILCOMS, free.getType());
            // Wrapping in ';' makes contains match whole numbers, so ";15;16;" cannot match inside
            // ";115;16;".
            String coms = ";" + new String(free.getData()) + ";";
            assertTrue(coms.contains(";17;18;") && !coms.contains(";15;16;"), coms);

            SerialPort app = SerialPort.getCommPort("COM15");
            app.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
            assertTrue(app.openPort());
            try {
                Thread.sleep(4000); // the server's end opens within its retry time
                d.getOutputStream().write(frame(EncMessage.COM0, "over com".getBytes()));
                assertEquals("over com", readCom(app));
                app.writeBytes("from app".getBytes(), 8);
                assertArrayEquals(frame(EncMessage.COM0, "from app".getBytes()), read(d));
            } finally {
                app.closePort();
            }

            sql("UPDATE irzserver.devices SET type=TRUE, ip='127.0.0.1', port=21502 WHERE imei='356500000000001'");
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.EDITDEVICE, serialize(devices(
                    ServiceJobsTest.dev("356500000000001", "127.0.0.1", 21502, true, "5492"),
                    ServiceJobsTest.dev("356500000000001", "15", 16, false, "5492")))).getType());
            // After the move back, no worker may remain for the serial address, which is keyed
            // with type false as the COM entries are.
            assertNull(WorkerThread.singleThreads.get(new Device.Address("15", 16, false)));
            try (Socket tcp = connect(21502)) {
                // The pause lets the server accept the TCP connection before data is written.
                Thread.sleep(300);
                tcp.getOutputStream().write("back on ip".getBytes());
                assertArrayEquals(frame(EncMessage.COM0, "back on ip".getBytes()), read(d));
            }
        }
    }
}
