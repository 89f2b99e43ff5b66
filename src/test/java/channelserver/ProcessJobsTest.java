/*
 * Runs the server as a separate JVM in a temporary working directory, given copies of config, lang
 * and src/DB, and checks what it leaves in its log and in the irzserver tables. server launches
 * the process, logSays polls the log it writes, and report places the report files an older
 * installation would have. The @BeforeAll start runs an in-process server first, so every launched
 * process runs beside it. The tests differ in what they put in the directory before launch: a bare
 * properties file, an old SQLite database with reports, or a secondary-mode setup.
 */
package channelserver;

import static channelserver.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as a process of its own: started twice, and migrating an old installation.
 */
public class ProcessJobsTest {

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    /**
     * Starts NIOServer with this JVM's class path and stubs/lib as the native library path, with
     * dir as working directory; stdout and stderr both go to dir/server.log, which logSays reads.
     */
    static Process server(File dir) throws Exception {
        return new ProcessBuilder("java", "-Djava.library.path=" + new File("stubs/lib").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "channelserver.NIOServer")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
    }

    // the files the server reads from its working directory
    static void copySettings(File dir) throws Exception {
        for (String f : new String[]{"config", "lang", "src/DB"}) {
            FileUtils.copyDirectory(new File(f), new File(dir, f));
        }
    }

    /**
     * Rereads the whole log every 100 ms, up to 300 times (about 30 seconds), and returns false if
     * the text never shows; a log not yet created counts as not matching.
     */
    static boolean logSays(File dir, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            File log = new File(dir, "server.log");
            if (log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void secondServerOnTakenPortsReportsItThroughTheEventLog(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        copySettings(dir);
        // a properties file without the mode
        Files.write(new File(dir, "config.properties").toPath(), Arrays.asList("#copied"));
        // The in-process server already holds the ports, so this process meets them taken; it must
        // write the event text to its log and keep running rather than exit.
        Process second = server(dir);
        try {
            assertTrue(logSays(dir, "EVENTLOG iRZ Collector server [40000] " + DBHelper.language[21]));
            assertTrue(second.isAlive());
        } finally {
            // destroy then waitFor, so the process has ended before JUnit removes the temporary
            // directory.
            second.destroy();
            second.waitFor();
        }
    }

    @Test
    void oldInstallationIsMigratedWithItsReportFiles(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        copySettings(dir);
        // Eleven lines in the older ports.ini layout, with two of the address and port pairs left
        // empty with port 0.
        Files.write(new File(dir, "config/ports.ini").toPath(), Arrays.asList(
                "127.0.0.1", "7011", "127.0.0.1", "7012", "", "0", "", "0", "-", "-", "1"));
        // The SQLite file ChannelServer holds the old installation's tables; after the run its
        // rows must be in irzserver and the file gone.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "ChannelServer")); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE devices (imei TEXT, description TEXT, state INT, ip TEXT, type INT, port INT,"
                    + " firmware INT, sim INT, phone1 TEXT, phone2 TEXT, timetable TEXT, otap TEXT, password TEXT,"
                    + " tc65 INT, mode INT, serveraddress TEXT, delivery INT, revision INT, interf TEXT, hardware TEXT)");
            st.execute("INSERT INTO devices VALUES ('356600000000001', 'old one', 1, '127.0.0.1', 1, 21601, 105, 1,"
                    + " '+70000000601', NULL, '', NULL, '5492', 0, 0, '', 0, 3, '-', '-')");
            // a device from before revisions
            st.execute("INSERT INTO devices VALUES ('356600000000004', 'Ivanov''s, no revision', 0, '127.0.0.1', 1, 21604, 105, 1,"
                    + " NULL, NULL, '', NULL, '5492', 0, 0, NULL, 0, NULL, NULL, NULL)");
            st.execute("CREATE TABLE users (name TEXT, password TEXT, access INT)");
            st.execute("INSERT INTO users VALUES ('olduser', 'hash', 1)");
            st.execute("CREATE TABLE calls (date INT, imei TEXT, description TEXT, result INT)");
            st.execute("INSERT INTO calls VALUES (1000, '356600000000001', 'old one', 0)");
        }
        DateFormat df = DateFormat.getDateTimeInstance();
        // Two instants ten minutes apart, 1500000000000 and 1500000600000 ms, formatted with the
        // JVM's default date-time format; the devactions check expects the first parsed back to
        // exactly 1500000000000.
        String date = df.format(new Date(1500000000000L)), date2 = df.format(new Date(1500000600000L));
        report(dir, "reports/devices_in_system/1.log", date + ";0;356600000000001;old one;0;IP;127.0.0.1;21601;+70000000601;;;");
        // Cyrillic text over 1024 bytes whose 1024th byte is the first of a letter's two, and an
        // empty file
        String text = "", sms = String.join("", java.util.Collections.nCopies(20, "сообщение"));
        for (int i = 0; i < 4; i++) {
            text += date + ";356600000000001;" + sms + ";1\n";
        }
        // If byte 1023 is a UTF-8 continuation byte (10xxxxxx), a leading newline shifts every
        // byte by one, so index 1023 then holds the first byte of a two-byte Cyrillic letter; each
        // line carries 360 bytes of letters, so four lines pass 1024 bytes.
        if ((text.getBytes(StandardCharsets.UTF_8)[1023] & 0xC0) == 0x80) {
            text = "\n" + text;
        }
        report(dir, "reports/remotecontrol/sms/1.log", text);
        // An empty report file sits beside the real one and must not stop the import.
        Files.write(Paths.get(dir.getPath(), "reports/remotecontrol/sms/0.log"), new byte[0]);
        report(dir, "reports/remotecontrol/upd/1.log", date + ";356600000000001;old one;2");
        report(dir, "reports/remotecontrol/settings/1.log", date + ";356600000000001;old one;0");
        // a malformed line, a connection, and a disconnection alone
        report(dir, "reports/gprs/07.2017/356600000000001.log", "17;3.5;bad date;0\n17;3.5;" + date + ";0;" + date2 + ";4096\n" + date2 + ";2048");
        Process old = server(dir);
        try {
            String imei = " WHERE imei='356600000000001'";
            // The first check waits for the devices row; the rows from the report files are also
            // awaited, the others read once.
            assertEquals("old one", await("SELECT description FROM irzserver.devices" + imei, "old one"));
            // revision IS NULL gives 1, so a device without a revision keeps NULL, and the doubled
            // quote in its description arrives as one.
            assertEquals("Ivanov's, no revision;1", query("SELECT concat(description, ';', revision IS NULL) FROM irzserver.devices WHERE imei='356600000000004'"));
            assertEquals("1", query("SELECT access FROM irzserver.users WHERE name='olduser'"));
            assertEquals("1000", query("SELECT date FROM irzserver.calls" + imei));
            // The devices_in_system report line becomes a devactions row dated in milliseconds.
            assertEquals("1500000000000", await("SELECT date FROM irzserver.devactions" + imei, "1500000000000"));
            // All four SMS lines must arrive with result 1 and the full text, despite a letter
            // straddling byte 1024.
            assertEquals("4", await("SELECT count(*) FROM irzserver.sms" + imei + " AND result=1 AND description='" + sms + "'", "4"));
            assertEquals("2", query("SELECT result FROM irzserver.firm" + imei));
            assertEquals("0", query("SELECT result FROM irzserver.`set`" + imei));
            // The bad-date line adds nothing; the connection line gives 4096 and the lone
            // disconnection 2048, ordered by id and joined with a semicolon.
            assertEquals("4096;2048", await("SELECT traffic FROM irzserver.gprs" + imei + " ORDER BY id", "4096;2048"));
            // A finished import leaves no SQLite file and a mysqlimp.ini in the working directory.
            assertFalse(new File(dir, "ChannelServer").exists());
            assertTrue(new File(dir, "mysqlimp.ini").exists());
        } finally {
            old.destroy();
            old.waitFor();
        }
    }

    @Test
    void secondaryServerWithSocketsAtStartServesTheSecondPortAndClosesOnSigterm(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        copySettings(dir);
        // the six lines that must be there, and no more
        Files.write(new File(dir, "config/ports.ini").toPath(), Arrays.asList(
                "127.0.0.1", "7021", "127.0.0.1", "7022", "127.0.0.1", "7023"));
        // With sockets.ini set to yes and mode=secondary, the application port must listen before
        // any device connects.
        Files.write(new File(dir, "config/sockets.ini").toPath(), Arrays.asList("yes"));
        Files.write(new File(dir, "config.properties").toPath(), Arrays.asList("mode=secondary"));
        addDevice("356600000000002", "127.0.0.1", 21602, true);
        Process secondary = server(dir);
        try {
            java.net.Socket app = null;
            // Retries for up to 30 seconds while the new process starts.
            for (int i = 0; i < 300 && app == null; i++) {
                try {
                    app = connect(21602);
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(app, "application port listens before the device comes");
            // 7023 is the third port listed in ports.ini.
            java.net.Socket dev = connect(7023);
            dev.getOutputStream().write(String.format(LINE, "356600000000002", "5492", "").getBytes());
            // The start line gets no bytes back; the state column turning 1 shows the device was
            // taken.
            assertEquals(0, read(dev).length);
            assertEquals("1", await("SELECT state FROM irzserver.devices WHERE imei='356600000000002'", "1"));
            dev.getOutputStream().write("via second port".getBytes());
            assertEquals("via second port", readText(app));
            // Process.destroy sends SIGTERM on Unix-like systems; once it exits, the device must
            // be offline and its gprs session closed with a disconnection date.
            secondary.destroy();
            secondary.waitFor();
            assertEquals("0", query("SELECT state FROM irzserver.devices WHERE imei='356600000000002'"));
            assertEquals("1", query("SELECT count(*) FROM irzserver.gprs WHERE imei='356600000000002' AND disdate IS NOT NULL"));
        } finally {
            // Stops the process if an assertion failed before the planned shutdown.
            secondary.destroy();
        }
    }

    /**
     * Creates the parent folders, then writes the text plus a newline as UTF-8, replacing any file
     * already there.
     */
    static void report(File dir, String name, String line) throws Exception {
        Path p = Paths.get(dir.getPath(), name);
        Files.createDirectories(p.getParent());
        Files.write(p, (line + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
