/*
 * Acts as a management client on the service port against the in-process server started once for
 * the class, with device sockets on the other side, and checks each job through the replies and
 * the irzserver tables. Logins are user@@@password, and requests are serialized ServiceMessage
 * frames, each answered by a single reply. Device jobs share an order: the client queues the job,
 * the device connects and gets a start reply naming the mode, and answers then drive the exchange
 * until a result row appears in the job's table. dev builds the Device values that EDITDEVICE and
 * UNREGISTERDEVICE carry.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import service.ServiceThread;

/**
 * A management client on the service port.
 */
public class ServiceJobsTest {

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    /**
     * Every device has firmware 105, revision 3, the description "dev " plus its imei and '-' in
     * two text fields; only imei, address, port, isIp and password vary.
     */
    static Device dev(String imei, String ip, int port, boolean isIp, String password) {
        return new Device(imei, ip, "dev " + imei, 0, port, isIp, 105, true, "", "", "", "", password,
                false, false, "", false, 3, "-", "-", "", false, null);
    }

    @Test
    void loginIsCheckedAgainstTheUsers() throws Exception {
        try (Socket s = connect(SERVICE_PORT)) {
            // admin with 5492 gets ACCESS carrying its access level, 0.
            ServiceMessage m = ask(s, ServiceMessageType.AUTH, "admin@@@5492".getBytes());
            assertEquals(ServiceMessageType.ACCESS, m.getType());
            assertEquals("0", new String(m.getData()));
        }
        try (Socket s = connect(SERVICE_PORT)) {
            // A wrong password gets REJECT, then the server closes the connection, so read returns
            // -1 within the five-second timeout.
            assertEquals(ServiceMessageType.REJECT, ask(s, ServiceMessageType.AUTH, "admin@@@wrong".getBytes()).getType());
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
        // a user below the administrator may neither update firmware nor remove devices
        addDevice("356200000000009", "127.0.0.1", 21209, true);
        // The access value 1 comes back in the ACCESS reply, and at that level UNREGISTERDEVICE
        // and FIRMWAREUPDATE are refused.
        DBHelper.addUser("operator", "1111", 1);
        try (Socket s = connect(SERVICE_PORT)) {
            assertEquals("1", new String(ask(s, ServiceMessageType.AUTH, "operator@@@1111".getBytes()).getData()));
            assertEquals(ServiceMessageType.REJECT, ask(s, ServiceMessageType.UNREGISTERDEVICE,
                    serialize(devices(dev("356200000000009", "127.0.0.1", 21209, true, "5492")))).getType());
            // 21 is the 17 bytes of 356200000000009=7 plus the four bytes \1\2\3\4 before the
            // firmware; the firmware test uses 19 + 4 = 23 the same way.
            s.getOutputStream().write(new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, "356200000000009=7\1\2\3\4fw".getBytes(), 21).serialize());
            assertEquals(ServiceMessageType.REJECT, ServiceMessage.Deserialize(read(s)).getType());
        } finally {
            // Deleted in finally, so the user is gone even if an assertion fails.
            sql("DELETE FROM irzserver.users WHERE name='operator'");
        }
        // Neither refused job took effect: the row remains and no firmware update is queued for
        // the device.
        assertEquals("1", query("SELECT count(*) FROM irzserver.devices WHERE imei='356200000000009'"));
        assertFalse(WorkerThread.updateFirmware.containsKey("356200000000009"));
    }

    @Test
    void waitingDeviceIsListedRejectedOrApprovedAndMoved() throws Exception {
        // Two unregistered imeis connect and become waiting devices; their first replies are read
        // and dropped.
        try (Socket c = client(); Socket d1 = device("356200000000001", ""); Socket d2 = device("356200000000002", "")) {
            readText(d1);
            readText(d2);
            c.getOutputStream().write(new ServiceMessage(ServiceMessageType.NEW, null).serialize());
            String list = readText(c);
            // Each waiting device is one line starting with imei and password, the other fields
            // empty or '-'.
            assertTrue(list.contains("356200000000001;5492;;;;-;\n"), list);
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.REJECTNEW, "356200000000002".getBytes()).getType());
            assertNull(ServiceThread.newDevices.get("356200000000002"));
            // the client writes the row, then asks for the approval
            addDevice("356200000000001", "", 0, true);
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.EDITDEVICE,
                    serialize(devices(dev("356200000000001", "", 0, true, "5492"), null))).getType());
            assertNull(ServiceThread.newDevices.get("356200000000001"));
            String address = await("SELECT concat(ip, ':', port) FROM irzserver.devices WHERE imei='356200000000001'", "x");
            assertTrue(address.startsWith("127.0.0.1:20"), address);
            assertEquals("0", query("SELECT action FROM irzserver.devactions WHERE imei='356200000000001'"));
            // one added with an address of its own
            addDevice("356200000000008", "127.0.0.1", 21208, true);
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.EDITDEVICE,
                    serialize(devices(dev("356200000000008", "127.0.0.1", 21208, true, "5492"), null))).getType());
            assertEquals("0", await("SELECT action FROM irzserver.devactions WHERE imei='356200000000008'", "0"));
            // The assigned port, needed below to describe the old address.
            int port = Integer.parseInt(address.split(":")[1]);
            try (Socket again = device("356200000000001", "")) {
                // A registered device reconnecting gets a start reply ending MOD=DAT.
                assertTrue(readText(again).endsWith(",MOD=DAT,\r"));
                // an address change moves the application port
                sql("UPDATE irzserver.devices SET port=21201 WHERE imei='356200000000001'");
                // New address first, old second: the port moves from the assigned one to 21201,
                // and data written there now reaches the device.
                assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.EDITDEVICE, serialize(devices(
                        dev("356200000000001", "127.0.0.1", 21201, true, "5492"),
                        dev("356200000000001", "127.0.0.1", port, true, "5492")))).getType());
                try (Socket app = connect(21201)) {
                    Thread.sleep(300);
                    app.getOutputStream().write("moved".getBytes());
                    assertEquals("moved", readText(again));
                }
                // Two devactions rows with action 2, joined as 2;2.
                assertEquals("2;2", query("SELECT action FROM irzserver.devactions WHERE imei='356200000000001' AND action=2"));
                // unregistering drops the device
                assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.UNREGISTERDEVICE,
                        serialize(devices(dev("356200000000001", "127.0.0.1", 21201, true, "5492")))).getType());
                // Unregistering closes the device's socket, so read returns -1.
                again.setSoTimeout(5000);
                assertEquals(-1, again.getInputStream().read());
            }
        }
    }

    @Test
    void firmwareIsSentPageByPageAndReported() throws Exception {
        addDevice("056200000000003", "127.0.0.1", 21203, true);
        // 1500 bytes: one full 1024-byte page and 476 bytes for the second.
        byte[] firmware = new byte[1500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        try (Socket c = client()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write("056200000000003=777".getBytes());
            data.write(new byte[]{1, 2, 3, 4});
            data.write(firmware);
            // 23 is the 19 bytes of 056200000000003=777 plus the four bytes 1, 2, 3 and 4.
            c.getOutputStream().write(new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, data.toByteArray(), 23).serialize());
            assertEquals(ServiceMessageType.OK, ServiceMessage.Deserialize(read(c)).getType());
            try (Socket d = device("056200000000003", "")) {
                // The start reply names mode FRM, password 777 and page 0000.
                assertTrue(readText(d).endsWith(",MOD=FRM,PSW=777,PAG=0000,\r"));
                d.getOutputStream().write("PASSOK".getBytes());
                assertEquals(1024, read(d).length);
                // OK%%%1 acknowledges the first page; the OK\r\n after the 476-byte page ends the
                // job with result 2 in firm.
                d.getOutputStream().write("OK%%%1".getBytes());
                assertEquals(476, read(d).length);
                d.getOutputStream().write("OK\r\n".getBytes());
                assertEquals("2", await("SELECT result FROM irzserver.firm WHERE imei='056200000000003'", "2"));
            }
            assertTrue(reportReady(c, ServiceMessageType.UPDREPORTREADY));
        }
    }

    @Test
    void remoteSettingsReachAtm2AndTc65Devices() throws Exception {
        addDevice("356200000000004", "127.0.0.1", 21204, true);
        addDevice("356200000000005", "127.0.0.1", 21205, true);
        try (Socket c = client()) {
            // Mode 0 needs %%% and an expected answer on each line, so plain text gets
            // ERRORFILEFORMAT.
            assertEquals(ServiceMessageType.ERRORFILEFORMAT, ask(c, ServiceMessageType.REMOTESETTINGS,
                    "356200000000004=55@@@0@@@no answer given".getBytes()).getType());
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.REMOTESETTINGS,
                    "356200000000004=55@@@0@@@AT+A=1%%%OKA\nAT+B=2%%%OKB\n".getBytes()).getType());
            try (Socket d = device("356200000000004", "")) {
                assertTrue(readText(d).endsWith(",MOD=SET,PSW=55,\r"));
                d.getOutputStream().write("PASSOK".getBytes());
                assertEquals("AT+A=1", readText(d));
                // A lowercase oka to the expected OKA still moves on to the next command; after
                // OKB the set row holds result 1.
                d.getOutputStream().write("oka%%%1".getBytes());
                assertEquals("AT+B=2", readText(d));
                d.getOutputStream().write("OKB%%%2".getBytes());
                assertEquals("1", await("SELECT result FROM irzserver.`set` WHERE imei='356200000000004'", "1"));
            }
            // Mode 1 sends the text as one piece, and SETTINGSOK ends the job with result 0.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.REMOTESETTINGS,
                    "356200000000005=66@@@1@@@settings file".getBytes()).getType());
            try (Socket d = device("356200000000005", "")) {
                assertTrue(readText(d).endsWith(",MOD=SET,PSW=66,\r"));
                d.getOutputStream().write("PASSOK".getBytes());
                assertEquals("settings file", readText(d));
                d.getOutputStream().write("SETTINGSOK".getBytes());
                assertEquals("0", await("SELECT result FROM irzserver.`set` WHERE imei='356200000000005'", "0"));
            }
            assertTrue(reportReady(c, ServiceMessageType.SETTINGSREPORTREADY));
        }
    }

    @Test
    void commandsGoToAnOnlineDeviceAndItsAnswersAreStored() throws Exception {
        addDevice("356200000000006", "127.0.0.1", 21206, true);
        // GETINFO must be in commands_list so the stored answer joins to it below.
        sql("INSERT INTO irzserver.commands_list (command) VALUES ('GETINFO')");
        try (Socket c = client(); Socket d = device("356200000000006", "COLPROT=1.0,")) {
            readText(d);
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SAVECOMMANDS, null).getType());
            // a request without its three parts is refused, and the session goes on
            assertEquals(ServiceMessageType.REJECT, ask(c, ServiceMessageType.SENDCOMMANDS,
                    "356200000000006=99".getBytes("UTF-8")).getType());
            // With all three parts imei=password!command!0, the device gets the same bytes as
            // getCommandMessage with both flags false.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SENDCOMMANDS,
                    "356200000000006=99!GETINFO!0".getBytes("UTF-8")).getType());
            assertArrayEquals(EncMessage.getCommandMessage("GETINFO", "99", false, false).getData(), read(d));
            // The first answer frame begins with byte 0, so more follows; the second begins with 1
            // and ends the answer, whose pieces join into version 1.05.
            d.getOutputStream().write(frame(EncMessage.DISPCOMMAND, "\0GETINFO!version ".getBytes()));
            Thread.sleep(300);
            d.getOutputStream().write(frame(EncMessage.DISPCOMMAND, "\1GETINFO!1.05".getBytes()));
            assertEquals("version 1.05", await("SELECT answer FROM irzserver.commands WHERE imei='356200000000006'", "version 1.05"));
            assertEquals("1", query("SELECT count(*) FROM irzserver.commands c JOIN irzserver.commands_list l"
                    + " ON c.command_id = l.id WHERE c.imei='356200000000006' AND l.command='GETINFO'"));
            assertTrue(reportReady(c, ServiceMessageType.COMMANDSREPORTREADY));
            // After the answer, plain data on COM0 gets no reply within a second.
            d.getOutputStream().write(frame(EncMessage.COM0, "still here".getBytes()));
            d.setSoTimeout(1000);
            assertThrows(java.net.SocketTimeoutException.class, () -> d.getInputStream().read());
        }
    }

    @Test
    void savedPollingCommandsPollADeviceWithAutocommand() throws Exception {
        addDevice("356200000000007", "127.0.0.1", 21207, true);
        // autocommand with password 31, one polling command and a polling period of 1 let the
        // server poll this device once it connects.
        sql("UPDATE irzserver.devices SET autocommand=TRUE, autopass='31' WHERE imei='356200000000007'");
        sql("INSERT INTO irzserver.commands_list (command, polling) VALUES ('GETSTATE', TRUE)");
        sql("REPLACE INTO irzserver.serversettings (setting, value) VALUES ('polling period', '1')");
        try (Socket c = client()) {
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SAVECOMMANDS, null).getType());
        }
        try (Socket d = device("356200000000007", "COLPROT=1.0,")) {
            String got = new String(read(d), "ISO-8859-1");
            // The polling frame, built with the last flag true, must be among the bytes the device
            // reads.
            assertTrue(got.contains(new String(EncMessage.getCommandMessage("GETSTATE", "31", false, true).getData(), "ISO-8859-1")), got);
        } finally {
            // serversettings is emptied so the polling period does not carry over to other tests.
            sql("DELETE FROM irzserver.serversettings");
        }
    }

    @Test
    void deliverySettingsAreStoredAndReadBack() throws Exception {
        try (Socket c = client()) {
            // Two numbers joined by a semicolon are stored as sent, and GETDELSET returns them in
            // a DELSET reply.
            assertEquals(ServiceMessageType.OK, ask(c, ServiceMessageType.SETDELSET, "+79000000001;+79000000002".getBytes()).getType());
            ServiceMessage m = ask(c, ServiceMessageType.GETDELSET, null);
            assertEquals(ServiceMessageType.DELSET, m.getType());
            assertEquals("+79000000001;+79000000002", new String(m.getData()));
        }
    }
}
