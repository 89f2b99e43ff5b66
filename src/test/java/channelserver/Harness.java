/*
 * Starts the server once per JVM on freshly dropped tables and plays its three kinds of peers over
 * plain sockets. Devices use DEVICE_PORT, applications use their relay ports, and management
 * clients send serialized ServiceMessages on SERVICE_PORT. Database helpers run SQL with the
 * credentials from config/db.ini. read collects a peer's reply by waiting for silence, which the
 * tests use in place of explicit message lengths.
 */
package channelserver;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import service.ServiceMessage;

/**
 * Starts the server once in the test JVM with the settings of config/, and plays its devices,
 * applications and management clients.
 */
public class Harness {

    public static final int DEVICE_PORT = 7001, SERVICE_PORT = 7002;
    /**
     * The placeholders are the IMEI, the password and any extra fields, such as COLPROT=1.0,
     * placed before the newline.
     */
    public static final String LINE = "AT$IMEI=%s,PSW=%s,CSQ=20,VER=0105,SIM=0,BLN=12.50,TYP=ATM2,REV=3,%s\n";
    /**
     * Guarded by the synchronized start, so test classes sharing the JVM reuse one server.
     */
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        sql("CREATE DATABASE IF NOT EXISTS irzserver");
        // Dropping these tables before the server starts gives each run empty tables. `set` is
        // quoted because SET is a reserved word in MySQL.
        for (String t : new String[]{"users", "devices", "devactions", "gprs", "calls", "firm", "`set`", "sms", "commands", "commands_list"}) {
            sql("DROP TABLE IF EXISTS irzserver." + t);
        }
        // NIOServer.main runs on a background thread, and readiness is detected by polling the
        // service port.
        new Thread(() -> NIOServer.main(new String[0])).start();
        // Makes up to 200 connection attempts, 100 ms apart, about 20 s in all. The first accepted
        // connection marks the server as started, and then 500 ms more pass before returning.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", SERVICE_PORT)) {
                started = true;
                Thread.sleep(500);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    public static Connection db() throws SQLException {
        String[] p = utils.ParseFiles.getDbParams();
        // The URL names no database, so statements must qualify tables with irzserver.
        return DriverManager.getConnection("jdbc:mysql://" + p[0] + ":" + p[1] + "/?user=" + p[2] + "&password=" + p[3]);
    }

    public static void sql(String statement) throws SQLException {
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    // the first column of each row, joined by ';'
    public static String query(String select) throws SQLException {
        ArrayList<String> res = new ArrayList<>();
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            while (rs.next()) {
                res.add(rs.getString(1));
            }
        }
        // An empty result gives an empty string, which tests compare against "".
        return String.join(";", res);
    }

    // repeats the query until it gives the expected text or 15 s pass
    public static String await(String select, String expected) throws Exception {
        String got = null;
        // The first query runs at once, then every 100 ms, up to 150 queries. The last value is
        // returned even when it never matched, so the caller's assertion shows what was found.
        for (int i = 0; i < 150 && !expected.equals(got); i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            got = query(select);
        }
        return got;
    }

    public static void addDevice(String imei, String ip, int port, boolean isIp) throws SQLException {
        // Values are concatenated into the SQL, so the arguments must contain no quotes. phone1 is
        // +7 followed by the IMEI without its first three digits, so 356400000000001 gives
        // +7400000000001.
        sql("INSERT INTO irzserver.devices (imei, description, ip, port, type, password, phone1, delivery)"
                + " VALUES ('" + imei + "', 'dev " + imei + "', '" + ip + "', " + port + ", " + isIp
                + ", '5492', '+7" + imei.substring(3) + "', TRUE)");
    }

    public static Socket connect(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // The 200 ms timeout is the interval that read counts as silence.
        s.setSoTimeout(200);
        return s;
    }

    public static Socket device(String imei, String extra) throws IOException {
        Socket s = connect(DEVICE_PORT);
        s.getOutputStream().write(String.format(LINE, imei, "5492", extra).getBytes());
        return s;
    }

    /** What the peer sends until it is silent for 0.5 s after the first bytes (or 10 s pass). */
    public static byte[] read(Socket s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = s.getInputStream();
        byte[] buf = new byte[65536];
        long end = System.currentTimeMillis() + 10000, quiet = 0;
        // Before any bytes arrive, the loop waits up to 10 s. After that, each 200 ms timeout adds
        // 200 to quiet, so three in a row (600 ms) end it, and new data resets the count; end of
        // stream also ends it.
        while (System.currentTimeMillis() < end && (out.size() == 0 || quiet < 500)) {
            try {
                int n = is.read(buf);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                quiet = 0;
            } catch (java.net.SocketTimeoutException e) {
                quiet += 200;
            }
        }
        return out.toByteArray();
    }

    public static String readText(Socket s) throws IOException {
        return new String(read(s), "UTF-8");
    }

    public static byte[] frame(byte type, byte[] content) throws IOException {
        return new EncMessage(type, content).getData();
    }

    public static byte[] serialize(Serializable o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so all serialized data is flushed.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(o);
        }
        return bos.toByteArray();
    }

    public static ArrayList<Device> devices(Device... devs) {
        return new ArrayList<>(Arrays.asList(devs));
    }

    /** A management client logged in as admin. */
    public static Socket client() throws Exception {
        Socket s = connect(SERVICE_PORT);
        ServiceMessage answer = ask(s, ServiceMessageType.AUTH, "admin@@@5492".getBytes());
        if (answer.getType() != ServiceMessageType.ACCESS) {
            throw new IllegalStateException("login failed");
        }
        return s;
    }

    public static ServiceMessage ask(Socket s, ServiceMessageType type, byte[] data) throws Exception {
        s.getOutputStream().write(new ServiceMessage(type, data).serialize());
        // The reply is everything read until silence, deserialized as one message.
        return ServiceMessage.Deserialize(read(s));
    }

    /** Sends NEW until the answer is the expected ...REPORTREADY message (10 tries). */
    public static boolean reportReady(Socket s, ServiceMessageType expected) throws Exception {
        // Tries up to 20 times, 0.5 s apart plus the read time. Answers that do not deserialize
        // are skipped instead of failing the check.
        for (int i = 0; i < 20; i++) {
            s.getOutputStream().write(new ServiceMessage(ServiceMessageType.NEW, null).serialize());
            byte[] answer = read(s);
            try {
                if (ServiceMessage.Deserialize(answer).getType() == expected) {
                    return true;
                }
            } catch (IOException | ClassNotFoundException e) {
            }
            Thread.sleep(500);
        }
        return false;
    }
}
