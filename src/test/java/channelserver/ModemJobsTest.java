/*
 * Runs the stub GSM modem as a Python process on COM3 and checks calls, plain and PDU SMS, the SMS
 * and raw SMS reports, and the notices sent when a device goes online and offline. A reader thread
 * collects the stub's output into modemOut, which the test polls with modemSaid. Database results
 * are checked with await and report readiness with reportReady. The modem process is destroyed
 * after all tests.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import enums.ServiceMessageType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ModemThread;
import service.ServiceMessage;

/**
 * Calls and SMS through the GSM modem (its stand-in, stubs/gsm_modem.py, on config/modem.ini's port).
 */
public class ModemJobsTest {

    static Process modem;
    /**
     * A StringBuffer is used because the reader thread appends while the test thread searches.
     */
    static final StringBuffer modemOut = new StringBuffer();

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    @AfterAll
    static void stopModem() {
        if (modem != null) {
            modem.destroy();
        }
    }

    static boolean modemSaid(String text) throws InterruptedException {
        return modemSaid(text, 20);
    }

    static boolean modemSaid(String text, int seconds) throws InterruptedException {
        // Checks every 100 ms, seconds * 10 times, then returns the final answer.
        for (int i = 0; i < seconds * 10 && modemOut.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        return modemOut.indexOf(text) >= 0;
    }

    @Test
    void callsSmsPduSmsAndDeliveryNoticesGoThroughTheModem() throws Exception {
        addDevice("356400000000001", "127.0.0.1", 21401, true);
        addDevice("356400000000002", "127.0.0.1", 21402, true);
        try (Socket c = client()) {
            // NOMODEM is expected only while the server's modem thread is not yet alive.
            if (!ModemThread.isAlive()) {
                assertEquals(ServiceMessageType.NOMODEM, ask(c, ServiceMessageType.CALLDEVICES, "356400000000001".getBytes()).getType());
                assertEquals(ServiceMessageType.NOMODEM, ask(c, ServiceMessageType.SMSDEVICES, "hi^^^+7400000000001".getBytes()).getType());
            }
            modem = new ProcessBuilder("python3", "stubs/gsm_modem.py", "COM3").redirectErrorStream(true).start();
            new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(modem.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        modemOut.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }).start();
            // Waits up to 30 s for the server's modem thread to come up.
            for (int i = 0; i < 300 && !ModemThread.isAlive(); i++) {
                Thread.sleep(100);
            }
            assertTrue(ModemThread.isAlive());

            // IMEIs are joined by ';'. The modem calls each device's phone1, as built by
            // addDevice, in the given order.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.CALLDEVICES, "356400000000001;356400000000002".getBytes()).getType());
            assertTrue(modemSaid("CALL +7400000000001\nCALL +7400000000002\n"));
            // Both calls must end with a result of 0 in the calls table.
            assertEquals("0;0", await("SELECT result FROM irzserver.calls WHERE imei LIKE '3564%'", "0;0"));
            assertTrue(reportReady(c, ServiceMessageType.CALLREPORTREADY));

            // The data is the text, then "^^^", then numbers joined by "%%%"; a device's phone1
            // and an unregistered number both receive it. The two SMS lines are checked
            // separately, so their order is not fixed.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SMSDEVICES, "hello^^^+7400000000001%%%+70001112233".getBytes()).getType());
            assertTrue(modemSaid("SMS to +70001112233: hello"));
            assertTrue(modemSaid("SMS to +7400000000001: hello"));
            assertEquals("0", new String(ask(c, ServiceMessageType.GETSMSPROGRESS, null).getData()));
            assertTrue(reportReady(c, ServiceMessageType.SMSREPORTREADY));
            assertEquals("0", query("SELECT result FROM irzserver.sms WHERE imei='356400000000001'"));
            c.getOutputStream().write(new ServiceMessage(ServiceMessageType.RAWSMSREPORT, null).serialize());
            String report = readText(c);
            // (?s) lets .+ and .* span lines, so the unregistered number's line may be anywhere in
            // the report, and each line ends with ;number;;0.
            assertTrue(report.matches("(?s).+;\\+70001112233;;0\n.*") && report.contains(";+7400000000001;;0\n"), report);

            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.PDUSMSDEVICES,
                    "356400000000002<=>0001000B917000112233F30000036834DB<=>+".getBytes()).getType());
            assertTrue(modemSaid("SMS to 16: 0001000B917000112233F30000036834DB"));
            assertEquals("0", await("SELECT result FROM irzserver.firm WHERE imei='356400000000002'", "0"));
            assertTrue(reportReady(c, ServiceMessageType.UPDREPORTREADY));

            // SETDELSET sets the number that receives the online and offline notices.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SETDELSET, "+70009998877;".getBytes()).getType());
            try (Socket d = device("356400000000001", "")) {
                readText(d);
                assertTrue(modemSaid("SMS to +70009998877: 356400000000001 dev 356400000000001 online", 20));
                // silent for over two minutes: the keepalive timer drops it
                NIOServer.keepAlives.put(NIOServer.onlineImei.get("356400000000001"), new Date(System.currentTimeMillis() - 130000));
                // The offline notice can take up to 70 s because the drop waits for the keepalive
                // timer to run.
                assertTrue(modemSaid("SMS to +70009998877: 356400000000001 dev 356400000000001 offline", 70));
                d.setSoTimeout(5000);
                // -1 confirms that the server closed the device's socket.
                assertEquals(-1, d.getInputStream().read());
            }
            assertEquals("0", await("SELECT state FROM irzserver.devices WHERE imei='356400000000001'", "0"));
            // No gprs row for this device may stay open without a disconnection date.
            assertEquals("0", query("SELECT count(*) FROM irzserver.gprs WHERE imei='356400000000001' AND disdate IS NULL"));
        }
    }
}
