/*
 * Keeps one static JDBC connection, to MySQL through connectMySqlDb or to a SQLite file through
 * connectSQLite, and reads and writes the device, user, command, GPRS session and report tables
 * through it. connectMySqlDb must run before any method that uses the prepared statement fields,
 * because it creates them after running the schema script. Most public methods wrap their database
 * work in a loop that, on a lost connection, calls reconnect once with the saved parameters and
 * runs the work again. Other methods dump the SQLite tables to an INSERT script and replay that
 * script, import older semicolon-separated report logs into the tables, and load interface strings
 * into the language array.
 */
package channelserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;

/**
 * Every member is static, so the process holds one connection and one set of prepared statements.
 * A parameter bound on a shared statement stays bound until the next call overwrites it.
 */
public class DBHelper {

    /**
     * The connection every method uses. connectMySqlDb, connectSQLite and reconnect replace it,
     * and close() closes it. Only connectMySqlDb also rebuilds the prepared statement fields, and
     * those statements belong to the connection they were prepared on.
     */
    private static Connection cn;
    public static ArrayList<Integer[]> comsToRemove = new ArrayList<Integer[]>();
    /**
     * Stored as the device password by addDevice when a new device arrives with an empty password.
     */
    final static String defaultPass = "5492";
    /**
     * Interface strings filled by loadLanguage, where index i comes from line i of the language
     * file. addDevice reads index 36 for its address error, and importAddDeleteReportToDB uses
     * indices 18, 19 and 20 to match action names written in device report logs.
     */
    public static String[] language = new String[93];
    private final static int MSG_ERROR = 0;
    public final static int MSG_INFO = 1;
    public final static int MSG_TRAY = 2;
    /**
     * Prepared once by connectMySqlDb against the irzserver database; each is null before that
     * call. After a reconnect they are new objects, so earlier bindings and queued batches do not
     * carry over to them.
     */
    private static PreparedStatement authPrep, isAuthPrep, setState, addDevice, getDevice, getDevices, getPortAndIp,
            insCommand, getPollingPass, checkUser, getUserAccess,
            addGprsConnectEntry, addGprsDisconnectEntry, editDevAdress, getFreePort, firstIpPortExist;
    /**
     * Default-locale date and time format used to parse the date fields of the report log files. A
     * date written in any other format raises ParseException, and only that line is skipped.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();
    /**
     * Host, port, user and password of the last MySQL connection, which every retry loop hands
     * back to reconnect. It stays null if only connectSQLite was called; each retry then finds
     * reconnect returning false and rethrows the original exception.
     */
    private static String[] conParams;

    /**
     * Reads the chosen language name from the first line of lang/selected.ini under the
     * application directory. A missing or unreadable file leaves the name null, and the fallback
     * language file is read instead. Each of the 93 lines is trimmed and split at its first space,
     * and only the text after the space is kept. The line's position, not its key, therefore sets
     * the index: a fourth line "k Add device" gives language[3] = "Add device".
     */
    public static void loadLanguage() {
        String selectedLang = null, fileName;
        try {
            // Only this file is resolved under the application directory; the language files below
            // are opened relative to the working directory.
            fileName = NIOServer.getAppDir() + "lang/selected.ini";
            InputStream is = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            selectedLang = br.readLine();
            // Only the first line of selected.ini is read; anything after it is ignored.
            br.close();
        } catch (IOException e) {
        }
        //список доступных языков (кроме файла selected.ini)
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<String>();
        for (int i = 0; i < list.length; i++) {
            if (!list[i].getName().split(".ini")[0].equals("selected")) {
                temp.add(list[i].getName().split(".ini")[0]);
            }
        }
        temp.clear();
        // No selection was read, so the fixed fallback file is loaded.
        if (selectedLang == null) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "lang/русский.ini"), "UTF-8"))) {
                String strCurrentLine;
                for (int i = 0; i < language.length; i++) {
                    // The file must hold at least 93 lines, each with a space after its key. A
                    // shorter file makes readLine return null and trim throw. A line without a
                    // space leaves split with one element. Neither unchecked exception is caught
                    // by the IOException handler.
                    strCurrentLine = br.readLine().trim();
                    language[i] = strCurrentLine.split(" ", 2)[1];
                }
            } catch (IOException ex) {
                // On a read failure, entries not yet reached keep their earlier values, which are
                // null on the first load.
                ex.printStackTrace();
            }
        } else {
            // The selected name becomes the file name, so selected.ini must hold exactly the name
            // of a file in lang/ without its .ini suffix.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + selectedLang + ".ini"), "UTF-8"))) {
                String strCurrentLine;
                for (int i = 0; i < language.length; i++) {
                    strCurrentLine = br.readLine().trim();
                    language[i] = strCurrentLine.split(" ", 2)[1];
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replays dump.sql from the application directory inside a single transaction, one statement
     * per line. Lines written by dumpSqlite end in a carriage return, which readLine treats as a
     * line end, so each INSERT comes back as one line. On the first failing line the line is
     * printed, everything before it is rolled back and false is returned. True means every line
     * ran and was committed.
     */
    public static boolean loadDbFromDump() throws IOException, SQLException {
        String fileName = NIOServer.getAppDir() + "dump.sql";
        Statement stat = cn.createStatement();
        // An explicit BEGIN groups all the inserts, so a failure part way through leaves the
        // database as it was before the import.
        stat.execute("BEGIN");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
            String strCurrentLine;
            do {
                strCurrentLine = br.readLine();
                if (strCurrentLine != null) {
                    try {
                        // Each line is executed exactly as written, so any statement text is
                        // accepted here, not only INSERTs.
                        stat.executeUpdate(strCurrentLine);
                    } catch (SQLException ex) {
                        System.out.println(strCurrentLine);
                        ex.printStackTrace();
                        // The rollback undoes every earlier line of the dump, not only the failing
                        // one.
                        stat.execute("ROLLBACK");
                        return false;
                    }
                }
            } while (strCurrentLine != null);
        }
        // Reaching COMMIT means every line ran, and the whole dump becomes visible at once.
        stat.execute("COMMIT");
        return true;
    }

    /**
     * Chooses an unused port on the configured rulesIp for a new IP device. If no row yet holds
     * rulesPort1 on that ip, that port is returned. Otherwise getFreePort finds the lowest used
     * port in rulesPort1..rulesPort2 whose next port is unused on that ip, and that successor is
     * returned. Example: with rulesPort1 5000 and ports 5000, 5001 and 5003 taken, 5000 is busy
     * and the candidates are 5001 and 5003. The minimum is 5001, so 5002 is returned.
     */
    public static Device.Address getFreeIpAndPort() throws SQLException {
        boolean freePortExist;
        int port = WorkerThread.rulesPort1, reconnectCounter = 0;
        do {
            //проверяем нулевой порт не занят ли
            try {
                // Both statements are bound inside the try. After a reconnect, the fresh
                // statements made by connectMySqlDb therefore get their parameters again.
                firstIpPortExist.setString(1, WorkerThread.rulesIp);
                firstIpPortExist.setInt(2, WorkerThread.rulesPort1);
                freePortExist = true;
                try (ResultSet rs = firstIpPortExist.executeQuery()) {
                    rs.next();
                    // count(*) always yields one row, so next() is not tested. A count of 0 means
                    // the first port is still free.
                    if (rs.getInt(1) < 1) {
                        freePortExist = false;
                    }
                }
                if (!freePortExist) {
                    return new Device.Address(WorkerThread.rulesIp, WorkerThread.rulesPort1, true);
                } else {
                    getFreePort.setString(1, WorkerThread.rulesIp);
                    getFreePort.setInt(2, WorkerThread.rulesPort1);
                    getFreePort.setInt(3, WorkerThread.rulesPort2);
                    getFreePort.setString(4, WorkerThread.rulesIp);
                    try (ResultSet rs = getFreePort.executeQuery()) {
                        if (rs.next()) {
                            // min() over no matching rows still yields one row holding NULL.
                            // getInt then reads 0 and wasNull reports the NULL, so null is
                            // returned to mean no port could be chosen; addDevice turns that into
                            // an error message.
                            port = rs.getInt(1) + 1;
                            if (rs.wasNull()) {
                                return null;
                            }
                        }
                    }
                }
                return new Device.Address(WorkerThread.rulesIp, port, true);
            } catch (SQLNonTransientConnectionException ex) {
                // Retry pattern used by most methods here. A lost connection on the first attempt
                // triggers one reconnect with the saved parameters, and the body runs again. A
                // failed reconnect, or a second lost connection, rethrows the exception, so the
                // body runs at most twice.
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return new Device.Address(WorkerThread.rulesIp, port, true);
    }

    /**
     * Создаёт резервную копию базы данных SQLite.
     *
     * @throws IOException
     * @throws SQLException
     */
    public static void dumpSqlite() throws IOException, SQLException {
        //создание/перезапись файла с резервной копией sqlite
        File dump = new File(NIOServer.getAppDir() + "dump.sql");
        // The old dump is deleted first, so the file holds only rows written by this run.
        if (dump.exists()) {
            dump.delete();
        }
        String row, descr;
        int d;
        // Each row becomes one INSERT on one line, ended by ";\r" and written as UTF-8, which is
        // the layout loadDbFromDump reads back. Names such as `signal` and `set` are backquoted,
        // as MySQL reads them.
        try (OutputStream os = new FileOutputStream(dump)) {
            try (Statement stat = cn.createStatement();
                    ResultSet devicesRs = stat.executeQuery("SELECT * FROM devices;")) {
                if (devicesRs != null) {
                    while (devicesRs.next()) {
                        // imei is written without quotes, so it appears in the statement as a
                        // numeric literal.
                        row = "INSERT INTO devices (imei,description,state,ip,type,port,firmware,sim,phone1,"
                                + "phone2,timetable,otap,password,tc65,mode,serveraddress,delivery,revision,interf,hardware) "
                                + "VALUES (" + devicesRs.getString("imei") + ",";
                        descr = devicesRs.getString("description");
                        // wasNull must be asked right after getString, so that a NULL description
                        // becomes the NULL keyword instead of quoted text.
                        if (!devicesRs.wasNull()) {
                            row += "'" + escape(descr) + "',";
                        } else {
                            row += "NULL,";
                        }
                        // Booleans become the TRUE and FALSE keywords, and ip is always quoted.
                        row += devicesRs.getInt("state") + ","
                                + "'" + escape(devicesRs.getString("ip")) + "',"
                                + devicesRs.getInt("type") + ","
                                + devicesRs.getInt("port") + ","
                                + devicesRs.getInt("firmware") + ","
                                + ((devicesRs.getBoolean("sim")) ? "TRUE" : "FALSE") + ",";
                        // Each optional text column follows the same pattern: getString, then
                        // wasNull to choose between quoted, escaped text and the NULL keyword.
                        descr = devicesRs.getString("phone1");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        descr = devicesRs.getString("phone2");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        descr = devicesRs.getString("timetable");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        descr = devicesRs.getString("otap");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        descr = devicesRs.getString("password");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        // JDBC matches column labels without regard to case, so MODE reads the
                        // mode column.
                        row += ((devicesRs.getBoolean("tc65")) ? "TRUE" : "FALSE") + ","
                                + ((devicesRs.getBoolean("MODE")) ? "TRUE" : "FALSE") + ",";
                        descr = devicesRs.getString("serveraddress");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        row += ((devicesRs.getBoolean("delivery")) ? "TRUE" : "FALSE") + ",";
                        // getInt returns 0 for a NULL revision, so wasNull is what keeps NULL
                        // distinct from a real 0. A revision of 7 is written as 7, and a missing
                        // one as NULL.
                        d = devicesRs.getInt("revision");
                        row += ((!devicesRs.wasNull()) ? d : "NULL") + ",";
                        descr = devicesRs.getString("interf");
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ",";
                        descr = devicesRs.getString("hardware");
                        // Both branches of the last column close the VALUES list before the
                        // terminator.
                        row += ((!devicesRs.wasNull()) ? ("'" + escape(descr) + "')") : "NULL)") + ";\r";
                        os.write(row.getBytes("UTF-8"));
                    }
                }
            }

            // an old file may lack the table
            if (hasTable("devactions"))
            try (Statement stat2 = cn.createStatement();
                    ResultSet rs2 = stat2.executeQuery("SELECT * FROM devactions;")) {
                if (rs2 != null) {
                    while (rs2.next()) {
                        // date is written as the stored number of milliseconds, and imei is
                        // unquoted as in devices.
                        row = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip,port,phone1,"
                                + "phone2,timetable,otap) VALUES("
                                + rs2.getLong("date") + ","
                                + rs2.getInt("action") + ","
                                + rs2.getString("imei") + ",";
                        descr = rs2.getString("description");
                        // Here the phone, timetable and otap columns are tested with getString()
                        // != null instead of wasNull. The result is the same: a missing value
                        // becomes the NULL keyword.
                        row += ((!rs2.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ","
                                + ((rs2.getBoolean("tc65")) ? "TRUE" : "FALSE") + ","
                                + ((rs2.getBoolean("type")) ? "TRUE" : "FALSE") + ","
                                + "'" + escape(rs2.getString("ip")) + "',"
                                + rs2.getInt("port") + ","
                                + ((rs2.getString("phone1") != null) ? "'" + escape(rs2.getString("phone1")) + "'" : "NULL") + ","
                                + ((rs2.getString("phone2") != null) ? "'" + escape(rs2.getString("phone2")) + "'" : "NULL") + ","
                                + ((rs2.getString("timetable") != null) ? "'" + escape(rs2.getString("timetable")) + "'" : "NULL") + ","
                                + ((rs2.getString("otap") != null) ? "'" + escape(rs2.getString("otap")) + "'" : "NULL") + ");\r";
                        os.write(row.getBytes("UTF-8"));
                    }
                }
            }
            // an old file may lack the table
            if (hasTable("gprs"))
            try (Statement stat3 = cn.createStatement();
                    ResultSet rs3 = stat3.executeQuery("SELECT * FROM gprs;")) {
                if (rs3 != null) {
                    while (rs3.next()) {
                        // signal is backquoted because it is a reserved word in MySQL.
                        row = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) "
                                + "VALUES (";
                        // Each numeric column is read into one long and checked with wasNull, so a
                        // missing value becomes NULL instead of 0. Int columns are widened into
                        // the same variable.
                        long value = rs3.getLong("conndate");
                        row += (!rs3.wasNull() ? value : "NULL") + ",";
                        value = rs3.getInt("signal");
                        row += (!rs3.wasNull() ? value : "NULL") + ",";
                        // Concatenating a float uses Float.toString, so 12.5 is written as 12.5. A
                        // value of 1.0E7 or more is written in E notation.
                        float bal = rs3.getFloat("balance");
                        row += (!rs3.wasNull() ? bal : "NULL") + ","
                                + ((rs3.getBoolean("sim")) ? "TRUE" : "FALSE") + ",";
                        value = rs3.getLong("disdate");
                        row += (!rs3.wasNull() ? value : "NULL") + ",";
                        value = rs3.getInt("traffic");
                        row += (!rs3.wasNull() ? value : "NULL") + ",";
                        // imei is again written unquoted.
                        row += rs3.getString("imei") + ",";
                        value = rs3.getInt("firmware");
                        row += (!rs3.wasNull() ? value : "NULL") + ",";
                        value = rs3.getInt("revision");
                        row += (!rs3.wasNull() ? value : "NULL") + ");\r";
                        os.write(row.getBytes("UTF-8"));
                    }
                }
            }
            //записи из таблиц отчётов
            String[] tables = {"calls", "firm", "set", "sms"};
            for (int i = 0; i < tables.length; i++) {
                if (hasTable(tables[i]))
                try (Statement stat = cn.createStatement();
                        ResultSet rs4 = stat.executeQuery("SELECT * FROM '" + tables[i] + "';")) {
                    if (rs4 != null) {
                        while (rs4.next()) {
                            row = "INSERT INTO `" + tables[i] + "` (date, imei, description, result) "
                                    + "VALUES(" + rs4.getLong("date") + "," + rs4.getString("imei") + ",";
                            descr = rs4.getString("description");
                            row += ((!rs4.wasNull()) ? ("'" + escape(descr) + "'") : "NULL") + ","
                                    + rs4.getInt("result") + ");\r";
                            os.write(row.getBytes("UTF-8"));
                        }
                    }
                }
            }
            //записи из таблицы users
            // an old file may lack the table
            if (hasTable("users"))
            try (Statement stat = cn.createStatement();
                    ResultSet rs4 = stat.executeQuery("SELECT * FROM users;")) {
                if (rs4 != null) {
                    while (rs4.next()) {
                        // The stored password text is written as it is, so after the dump is
                        // loaded the user logs in with the same password.
                        row = "INSERT INTO users (name, password, access) "
                                + "VALUES('" + escape(rs4.getString("name")) + "','" + escape(rs4.getString("password")) + "',"
                                + rs4.getInt("access") + ");\r";
                        os.write(row.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    // a text value of the dump, its quote and backslash escaped as MySQL reads them
    private static String escape(String value) {
        // Backslashes are doubled before quotes, so O'Neil\x becomes O''Neil\\x. null passes
        // through unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Looks the name up in the SQLite catalog, so it works only while cn is the SQLite connection.
     * For an exact name the count is 0 or 1.
     */
    private static boolean hasTable(String name) throws SQLException {
        try (PreparedStatement prep = cn.prepareStatement("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?;")) {
            prep.setString(1, name);
            try (ResultSet rs = prep.executeQuery()) {
                return rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Переподключение к SQLного базе.
     *
     * @param db Параметры подключения.
     * @return Успешность переподключения.
     */
    public static boolean reconnect(String[] db) {
        // With fewer than four parameters, or none saved, no MySQL connection can be rebuilt, and
        // every retry loop then rethrows.
        if (db == null || db.length < 4) {
            return false;
        } else {
            // The parameters are kept before connecting, so a later retry tries them again even if
            // this attempt fails.
            conParams = db;
            // The old connection is closed first. Its prepared statements become unusable and are
            // replaced by connectMySqlDb.
            close();
            try {
                // This re-runs the schema script and recreates every prepared statement field on
                // the new connection.
                connectMySqlDb(db[0], db[1], db[2], db[3]);
                return true;
            } catch (SQLException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Подключается к базе MySQL, создаёт схему и подготавливает выражения.
     */
    public static void connectMySqlDb(String host, String port, String user, String password)
            throws SQLException, IOException {
        // The parameters are saved here as well, so a direct connect also enables later
        // reconnects.
        conParams = new String[]{host, port, user, password};
        // The first URL names no database, so the schema script can create it. allowMultiQueries
        // lets one script line carry several statements.
        String conn = "jdbc:mysql://" + host + ":" + port + "/?user=" + user
                + "&password=" + password + "&allowMultiQueries=true";
        cn = DriverManager.getConnection(conn);
        // выполнить схему базы данных построчно
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File("src/DB/mysqlSchema")), "UTF-8"))) {
            // The schema file path is relative to the working directory. Every line runs as a
            // whole statement, so no statement may span lines. The first failing line ends the
            // connect with an SQLException.
            String strCurrentLine = br.readLine();
            while (strCurrentLine != null) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(strCurrentLine.trim());
                }
                strCurrentLine = br.readLine();
            }
        }
        // The server-level connection is needed only for the schema. The second URL selects
        // irzserver, so unqualified table names in the statements below resolve there.
        cn.close();
        //подключение уже к конктретной базе
        cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver?user=" + user
                + "&password=" + password + "&allowMultiQueries=true");
        //подготовление выражений
        authPrep = cn.prepareStatement(
                "update devices set state=?, firmware=?, sim=?, timetable=?,"
                + " tc65=?, mode=?, serveraddress=?, revision=?, interf=?, hardware=?, encapsulation=?"
                + " where (imei=? AND password=?);");
        // Returns the address columns only when imei and password both match; isAuthenticated uses
        // it.
        isAuthPrep = cn.prepareStatement("SELECT ip, port, type FROM devices WHERE imei=? AND password=?;");
        setState = cn.prepareStatement("update devices set state=? where imei=?;");
        addDevice = cn.prepareStatement("insert into devices (imei, Description, port,"
                + " state, ip, type, firmware, sim, phone1, phone2, timetable, otap,"
                + " password, tc65, delivery) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        getDevice = cn.prepareStatement("select * from devices where imei=?;");
        getDevices = cn.prepareStatement("select * from devices;");
        getPortAndIp = cn.prepareStatement("select type, ip, port from devices where imei=?;");
        // LIMIT 1 makes getPollingPass read at most one row, even if an imei repeats.
        getPollingPass = cn.prepareStatement("SELECT autopass FROM devices WHERE imei=? LIMIT 1;");
        // command is bound twice: once as the stored text and once as the key that looks up
        // command_id. A command missing from commands_list stores a NULL id.
        insCommand = cn.prepareStatement("insert into commands (date, imei, command, command_id, answer)"
                + " values (?, ?, ?, (select id from commands_list where command=? LIMIT 1), ?);");
        // checkUser binds the hashed password, so the table must hold hashes made the same way.
        checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
        getUserAccess = cn.prepareStatement("select access from users where name=?;");
        addGprsConnectEntry = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, sim,"
                + " balance, firmware, revision) values (?, ?, ?, ?, ?, ?, ?);");
        // Closes only the newest gprs row of the device that has no disdate yet. The max(id)
        // subquery is wrapped in the derived table mcd because MySQL refuses a subquery that reads
        // the table being updated directly.
        addGprsDisconnectEntry = cn.prepareStatement("UPDATE gprs SET gprs.traffic=?, gprs.disdate=?"
                + " WHERE gprs.imei=? "
                + "and gprs.disdate is null "
                + "and id = (SELECT max(id) FROM (SELECT id FROM gprs where imei=?) AS mcd)");
        // addDevice uses this to move an existing device to a new address.
        editDevAdress = cn.prepareStatement("UPDATE devices SET ip=?, port=? WHERE imei=?;");
        // Finds the lowest used port in the range whose successor is unused on the same ip;
        // getFreeIpAndPort adds one to the result.
        getFreePort = cn.prepareStatement("select min(`port`) from irzserver.devices "
                + "where `port` + 1 not in (select `port` from irzserver.devices where ip = ?) "
                + "and `port` between ? and ? and ip = ?;");
        //проверка наличия первого порта на машине
        firstIpPortExist = cn.prepareStatement("SELECT count(*) FROM irzserver.devices where ip = ? AND port = ?;");
    }

    /**
     * Loads the SQLite driver, opens the ChannelServer file in the application directory, and
     * returns true when that file has no devactions table. Only cn changes; conParams and the
     * prepared statement fields are left as they were.
     */
    public static boolean connectSQLite() throws SQLException, ClassNotFoundException {
        boolean needImport;
        // Class.forName registers the SQLite JDBC driver before DriverManager is asked for a
        // jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        cn = DriverManager.getConnection("jdbc:sqlite:" + NIOServer.getAppDir() + "ChannelServer");
        NIOServer.out("connection sqlite");
        try (Statement stat4 = cn.createStatement();
                ResultSet rs4 = stat4.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';");) {
            needImport = rs4.getInt(1) == 0;
        }
        return needImport;
    }

    /**
     * Обновляет адрес существующего устройства.
     *
     * @param imei Идентификатор устройства.
     */
    public static void updDevAdress(String imei, Device.Address newAdress) throws SQLException {
        // The statement is prepared inside the loop, so a retry prepares it on the new connection.
        // isIp goes into the type column, which the queries below treat as 1 for IP devices and 0
        // for COM devices.
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("UPDATE devices SET type=?, ip=?, port=?"
                    + " WHERE imei=? LIMIT 1;")) {
                prep.setBoolean(1, newAdress.isIp);
                prep.setString(2, newAdress.ip);
                prep.setInt(3, newAdress.port);
                prep.setString(4, imei);
                // LIMIT on UPDATE is MySQL syntax, so this statement expects the MySQL connection.
                prep.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет в базу запись об изменении пользователем устройства или добавлении/удалении.
     *
     * @param action Тип действия.
     * @param device Устройство над которым проводится действие.
     * @throws java.sql.SQLException
     */
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        // A null device writes nothing.
        if (device == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei,"
                    + " description, tc65, type, ip, port, phone1, phone2, timetable, otap)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                // The row is stamped with the current time in milliseconds. addDevice passes
                // action 0, and editDeviceReportEntry writes 2.
                prep.setLong(1, System.currentTimeMillis());
                prep.setInt(2, action);
                prep.setString(3, device.getImei());
                prep.setString(4, device.getDescription());
                prep.setBoolean(5, device.isTC65());
                prep.setBoolean(6, device.isIp());
                prep.setString(7, device.getIP());
                prep.setInt(8, device.getPort());
                prep.setString(9, device.getPhone1());
                prep.setString(10, device.getPhone2());
                prep.setString(11, device.getTimetable());
                prep.setString(12, device.getOTAP());
                prep.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Writes two devactions rows with action 2 and the same timestamp: the old state first, then
     * the new one. This is the same pair layout importAddDeleteReportToDB builds. Equal devices
     * write nothing. There is no reconnect retry here, so a lost connection propagates at once.
     */
    public static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException {
        if (newDev.isEqual(oldDev)) {
            return;
        }
        long now = System.currentTimeMillis();
        try (PreparedStatement prep2 = cn.prepareStatement("insert into devactions"
                + " (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            final Device[] devs = new Device[]{oldDev, newDev};
            for (Device device : devs) {
                prep2.setLong(1, now);
                // 2 is the edit action code, the same value the log import gives to the name in
                // language[20].
                prep2.setInt(2, 2);
                prep2.setString(3, device.getImei());
                prep2.setString(4, device.getDescription());
                prep2.setBoolean(5, device.isTC65());
                prep2.setBoolean(6, device.isIp());
                prep2.setString(7, device.getIP());
                prep2.setInt(8, device.getPort());
                prep2.setString(9, device.getPhone1());
                prep2.setString(10, device.getPhone2());
                prep2.setString(11, device.getTimetable());
                prep2.setString(12, device.getOTAP());
                prep2.executeUpdate();
            }
        }
    }

    /**
     * Returns the autopass text of the first matching device, or null when no device has that imei
     * or its column is NULL. The parameter is bound at the top of each pass, so a retry binds it
     * on the statement rebuilt by the reconnect.
     */
    public static String getPollingPass(String imei) throws SQLException {
        int reconnectCounter = 0;
        String pass = null;
        do {
            getPollingPass.setString(1, imei);
            try (ResultSet rs = getPollingPass.executeQuery()) {
                pass = null;
                if (rs.next()) {
                    pass = rs.getString(1);
                    if (rs.wasNull()) {
                        pass = null;
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return pass;
    }

    /**
     * Добавляет запись о выполнении команды в базу данных.
     *
     * @param imei Идентификатор устройства.
     * @param date Время записи.
     * @param command Текст команды.
     * @param answer Ответ устройства.
     * @throws java.sql.SQLException
     */
    public static void insCommandEntry(String imei, long date, String command, String answer) throws SQLException {
        int reconnectCounter = 0;
        do {
            try {
                insCommand.setLong(1, date);
                insCommand.setString(2, imei);
                insCommand.setString(3, command);
                // Parameter 4 feeds the command_id lookup, so it must be the same text as the
                // stored command.
                insCommand.setString(4, command);
                insCommand.setString(5, answer);
                insCommand.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет в базу команды которые отсутствуют в ней.
     *
     * @param commands Команды для добавления.
     * @throws SQLException При ошибке выполнения запроса.
     */
    private static void addMissingCommands(HashMap<String, CommandEntry> commands) throws SQLException {
        // Inserts each command only if commands_list has no row with the same command text. The
        // SELECT of literal values yields one row, and WHERE NOT EXISTS drops that row when the
        // text is already present. An empty map returns at once.
        if (commands.isEmpty()) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try {
                for (Map.Entry<String, CommandEntry> entry : commands.entrySet()) {
                    CommandEntry ce = entry.getValue();
                    try (Statement stat = cn.createStatement()) {
                        stat.executeUpdate("INSERT INTO commands_list"
                                + " (command, min_firm_atm2, min_rev_atm2, min_firm_tc65, min_rev_tc65,"
                                + " atm2, tc65, auto_allowed)"
                                + " SELECT * FROM (SELECT '" + ce.command + "',"
                                + " '" + ce.min_firm_atm2 + "' AS a,"
                                + " '" + ce.min_rev_atm2 + "' AS b,"
                                + " '" + ce.min_firm_tc65 + "' AS c,"
                                + " '" + ce.min_rev_tc65 + "' AS d,"
                                + " " + (ce.atm2 ? "TRUE" : "FALSE") + " AS e,"
                                + " " + (ce.tc65 ? "TRUE" : "FALSE") + " AS f,"
                                + " " + (ce.auto_allowed ? "TRUE" : "FALSE") + " AS g) AS tmp "
                                + "WHERE NOT EXISTS (SELECT 1 FROM commands_list WHERE command = '" + ce.command + "') LIMIT 1;");
                    }
                }
                // If the connection drops part way through, the retry starts again from the first
                // entry. Entries already inserted are skipped by the NOT EXISTS test.
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Проверяет авторизован ли клиент.
     *
     * @param imei Идентификатор устройства.
     * @param pass Пароль устройства.
     * @return Адрес устройства или null, если устройство не найдено.
     * @throws java.sql.SQLException
     */
    public static Device.Address isAuthenticated(String imei, String pass) throws SQLException {
        // A for loop with the same limit as the do-while loops elsewhere: two passes and one
        // reconnect.
        for (int reconnectCounter = 0; reconnectCounter < 2; reconnectCounter++) {
            isAuthPrep.setString(1, imei);
            isAuthPrep.setString(2, pass);
            try (ResultSet rs = isAuthPrep.executeQuery()) {
                if (rs.next()) {
                    // Columns arrive as ip, port, type, and the Address is built from ip, port and
                    // the type flag.
                    return new Device.Address(rs.getString(1), rs.getInt(2), rs.getBoolean(3));
                }
            } catch (SQLNonTransientConnectionException ex) {
                if (!(reconnectCounter == 0 && reconnect(conParams))) {
                    throw ex;
                }
            }
        }
        return null;
    }

    /**
     * Writes the message to the Windows event log through log4j. The logger's level is set to the
     * given one, but the message is always logged with error(), so it passes for every level up to
     * ERROR.
     */
    public static void addEventMessage(String mes, Level level) {
        Logger myLogger = Logger.getLogger("iRZ Collector server");
        // the event log appender is added once, or every message would be logged once more each time
        if (!myLogger.getAllAppenders().hasMoreElements()) {
            // %m%n prints only the message and a line break.
            PatternLayout myLayout = new PatternLayout("%m%n");
            NTEventLogAppender eventLogAppender = new NTEventLogAppender("iRZ Collector server", myLayout);
            myLogger.addAppender(eventLogAppender);
        }
        myLogger.setLevel(level);
        myLogger.error(mes);
    }

    /**
     * Производит все действия необходимые для авторизации устройства.
     *
     * @param imei Идентификатор устройства.
     * @param password Пароль для авторизационного входа.
     * @param state Состояние устройства.
     * @param firmware Версия прошивки.
     * @param sim Состояние симки.
     * @param timetable Таймтейбл.
     * @param tc65 Тип устройства.
     * @param server Режим работы.
     * @param serveraddress Адрес сервера.
     * @param revision Ревизия прошивки.
     * @param interf Вариация интерфейса.
     * @param hardware
     * @param encProt Тип инкапсуляции.
     * @return Ip адрес и номер порта на который встаёт устройство.
     * @throws java.sql.SQLException
     */
    public static Device.Address doAuthentification(String imei, String password, int state, Integer firmware,
            Boolean sim, String timetable, boolean tc65, boolean server, String serveraddress,
            Integer revision, String interf, String hardware, String encProt) throws SQLException {
        // Stores the values the device reported. When imei and password matched a row, it returns
        // the device's stored address from getPortAndIP; null means no row matched.
        int updated, reconnectCounter = 0;
        do {
            try {
                authPrep.setInt(1, state);
                // firmware, revision and sim are unboxed here, so a null argument throws
                // NullPointerException before the update runs.
                authPrep.setInt(2, firmware);
                // The sim column is stored inverted: a false argument writes true.
                authPrep.setBoolean(3, !sim);
                authPrep.setString(4, timetable);
                authPrep.setBoolean(5, tc65);
                authPrep.setBoolean(6, server);
                authPrep.setString(7, serveraddress);
                authPrep.setInt(8, revision);
                authPrep.setString(9, interf);
                authPrep.setString(10, hardware);
                authPrep.setString(11, encProt);
                authPrep.setString(12, imei);
                authPrep.setString(13, password);
                updated = authPrep.executeUpdate();
                if (updated > 0) {
                    // The address is read with a separate query after the update has been applied.
                    return getPortAndIP(imei);
                } else {
                    return null;
                }
            } catch (SQLNonTransientConnectionException ex) {
                // Same limit as the other retry loops, written as an explicit check: a second lost
                // connection rethrows, and so does a failed reconnect.
                if (reconnectCounter == 1) {
                    throw ex;
                } else if (reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return null;
    }

    /**
     * Устанавливает статус устройства
     *
     * @param imei Идентификатор устройства
     * @param state Состояние
     */
    public static void setState(String imei, int state) throws SQLException {
        // Writes the state to the row of that imei. An unknown imei changes nothing and raises no
        // error.
        int reconnectCounter = 0;
        do {
            try {
                //попытка изменить статус
                setState.setInt(1, state);
                setState.setString(2, imei);
                setState.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Maps the first row with that imei to a Device, or returns null when there is none. NULL
     * phone2 and otap become empty strings.
     */
    public static Device getDevice(String imei) throws SQLException {
        Device device = null;
        int reconnectCounter = 0;
        do {
            getDevice.setString(1, imei);
            try (ResultSet rs = getDevice.executeQuery()) {
                if (rs != null && rs.next()) {
                    String phone2 = "";
                    if (rs.getString("phone2") != null) {
                        phone2 = rs.getString("phone2");
                    }
                    // Only whether autopass is set is passed on: a value becomes an empty string
                    // and NULL stays null. The password text itself never reaches the Device;
                    // getPollingPass reads it.
                    String polPass = rs.getString("autopass");
                    if (rs.wasNull()) {
                        polPass = null;
                    } else {
                        polPass = "";
                    }
                    device = new Device(rs.getString("imei"), rs.getString("ip"),
                            rs.getString("description"), rs.getInt("state"),
                            rs.getInt("port"), rs.getBoolean("type"),
                            rs.getInt("firmware"), rs.getBoolean("sim"),
                            rs.getString("phone1"), phone2, (rs.getString("otap") == null) ? "" : rs.getString("otap"),
                            rs.getString("timetable"), rs.getString("password"),
                            rs.getBoolean("tc65"), rs.getBoolean("mode"),
                            rs.getString("serveraddress"), rs.getBoolean("delivery"),
                            rs.getInt("revision"), rs.getString("interf"),
                            rs.getString("hardware"), rs.getString("encapsulation"),
                            rs.getBoolean("autocommand"), polPass);
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                // Unlike most loops here, the result of reconnect is ignored. The query runs once
                // more on whatever connection is current, and a second lost connection throws.
                if (reconnectCounter == 1) {
                    throw ex;
                } else {
                    reconnect(conParams);
                    reconnectCounter++;
                }
            }
        } while (reconnectCounter < 2);
        return device;
    }

    /**
     * Returns the delivery flag of the device, or false when no row matches.
     */
    public static boolean isDevDeliver(String imei) throws SQLException {
        boolean deliver = false;
        int reconnectCounter = 0;
        do {
            try (PreparedStatement stat = cn.prepareStatement("select delivery from devices where imei=?;")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs != null && rs.next()) {
                        deliver = rs.getBoolean("delivery");
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return deliver;
    }

    /**
     * Looks for a device whose phone1 or phone2 equals the number and maps it as getDevice does.
     * With several matches, the first row the database returns wins, since there is no ORDER BY.
     */
    public static Device getDeviceByPhone(String phone) throws SQLException {
        Device device = null;
        int reconnectCounter = 0;
        do {
            try (PreparedStatement stat = cn.prepareStatement("select * from devices where phone1=?"
                    + " OR phone2=?;")) {
                stat.setString(1, phone);
                stat.setString(2, phone);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        String phone2 = "";
                        if (rs.getString("phone2") != null) {
                            phone2 = rs.getString("phone2");
                        }
                        String polPass = rs.getString("autopass");
                        if (rs.wasNull()) {
                            polPass = null;
                        } else {
                            polPass = "";
                        }
                        device = new Device(rs.getString("imei"), rs.getString("ip"),
                                rs.getString("description"), rs.getInt("state"),
                                rs.getInt("port"), rs.getBoolean("type"),
                                rs.getInt("firmware"), rs.getBoolean("sim"),
                                rs.getString("phone1"), phone2, (rs.getString("otap") == null) ? "" : rs.getString("otap"),
                                rs.getString("timetable"), rs.getString("password"),
                                rs.getBoolean("tc65"), rs.getBoolean("mode"),
                                rs.getString("serveraddress"), rs.getBoolean("delivery"),
                                rs.getInt("revision"), rs.getString("interf"),
                                rs.getString("hardware"), rs.getString("encapsulation"),
                                rs.getBoolean("autocommand"), polPass);
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return device;
    }

    /**
     * Returns the address and imei of every device. An empty table gives an empty array, not null.
     */
    public static Device.AddressImei[] getPortsAndIPs() throws SQLException {
        ArrayList<Device.AddressImei> adresses = new ArrayList<>();
        int reconnectCounter = 0;
        do {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("select type, ip, port, imei from devices;")) {
                while (rs.next()) {
                    adresses.add(new Device.AddressImei(new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1)), rs.getString(4)));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return adresses.toArray(new Device.AddressImei[adresses.size()]);
    }

    /**
     * Collects the COM devices (type 0 with a non-empty ip) as flat pairs: each row adds its ip
     * column read as a number, then its port. Rows with ip "3" and port 1, then ip "7" and port 2,
     * give [3, 1, 7, 2], so callers read the array two entries at a time.
     */
    public static Integer[] getBusyComs() throws SQLException {
        ArrayList<Integer> ports = new ArrayList<>();
        int reconnectCounter = 0;
        do {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("select ip, port from devices"
                            + " where type=0 AND ip IS NOT null AND ip != '';")) {
                while (rs.next()) {
                    ports.add(rs.getInt(1));
                    ports.add(rs.getInt(2));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return ports.toArray(new Integer[ports.size()]);
    }

    /**
     * Returns the stored address of the device, or null when the imei is unknown.
     */
    public static Device.Address getPortAndIP(String imei) throws SQLException {
        Device.Address address = null;
        int reconnectCounter = 0;
        do {
            getPortAndIp.setString(1, imei);
            try (ResultSet rs = getPortAndIp.executeQuery()) {
                if (rs.next()) {
                    // Address takes ip, port and type in that order, while the query returns type
                    // first.
                    address = new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return address;
    }

    /**
     * Производит все действия необходимые для добавления устройства в БД.
     *
     * @param newDevice Добавляемое устройство.
     * @return true в случае успеха.
     * @throws java.sql.SQLException
     */
    public static boolean addDevice(Device newDevice) throws SQLException {
        // Prepares the device's transport before the database write. A COM device gets its serving
        // thread; an IP device gets an address if it has none, plus a listening socket. The row is
        // then inserted or, when the imei already exists, only its ip and port are updated. Both
        // paths add a devactions entry with action 0.
        int reconnectCounter = 0;
        //если новое устройство подключено к своему COM-порту запускаем обслуживающий его поток
        if (!newDevice.isIp()) {
            //запускаем поток
            WorkerThread.startAppCOMThread(newDevice.getAddress(), null, newDevice.getImei());
            NIOServer.out("appCOM thread started");
        } else {
            //получаем адрес, если он не назначен
            if (newDevice.getIP() == null || newDevice.getIP().isEmpty() || newDevice.getIP().equals("0")) {
                Device.Address da = null;
                //если в конфигурационном файле указан IP - вычисляем свободный ip и порт
                if (WorkerThread.rulesIp != null) {
                    da = getFreeIpAndPort();
                }
                if (da == null) {
                    addEventMessage(language[36], Level.ERROR);
                    return false;
                } else {
                    newDevice.setIP(da.ip);
                    newDevice.setPort(da.port); //в базу устройство вносится с новыми ip и port
                }
            }
            try {
                //зажигаем сервер, если не существует для этого ip и port
                NIOAppServer.addServerSocket(new Device.Address(newDevice.getIP(), newDevice.getPort(), true));
            } catch (IOException ex) {
                //игнорируем этот случай
            }
        }
        // Read once, before the loop; the result decides between an insert and an address update.
        Device oldDev = getDevice(newDevice.getImei());
        do {
            try {
                if (oldDev == null) {
                    addDevice.setString(1, newDevice.getImei());
                    addDevice.setString(2, newDevice.getDescription());
                    // Port and firmware are bound as text. The setX calls may run in any order
                    // because parameters are set by index, as 4 and 5 show.
                    addDevice.setString(3, newDevice.getPort().toString());
                    addDevice.setString(5, newDevice.getIP());
                    addDevice.setInt(4, newDevice.getStatus());
                    addDevice.setBoolean(6, newDevice.isIp());
                    addDevice.setString(7, newDevice.getFirmware().toString());
                    addDevice.setBoolean(8, true);  //устройству автоматом ставится работа с sim-картой
                    addDevice.setString(9, newDevice.getPhone1());
                    addDevice.setString(10, newDevice.getPhone2());
                    addDevice.setString(11, newDevice.getTimetable());
                    // A blank OTAP is stored as NULL.
                    addDevice.setString(12, newDevice.getOTAP().trim().isEmpty()
                            ? null : newDevice.getOTAP());
                    // An empty password is replaced by defaultPass.
                    addDevice.setString(13, newDevice.getPassword().isEmpty()
                            ? defaultPass : newDevice.getPassword());
                    addDevice.setBoolean(14, newDevice.isTC65());
                    addDevice.setBoolean(15, newDevice.getDelivery());
                    addDevice.executeUpdate();
                    // The report entry is written by a separate call with its own retry loop,
                    // after the device row.
                    addDeviceReportEntry(0, newDevice);
                } else {
                    //устройство уже есть в базе - обновляем его адрес
                    editDevAdress.setString(1, newDevice.getIP());
                    editDevAdress.setInt(2, newDevice.getPort());
                    editDevAdress.setString(3, newDevice.getImei());
                    editDevAdress.executeUpdate();
                    addDeviceReportEntry(0, newDevice);
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return true;
    }

    /**
     * Добавляет в базу запись о GPRS-подключении устройства.
     *
     * @param imei Идентификатор устройства.
     * @param signal Уровень сигнала.
     * @param sim Состояние симки.
     * @param balance Зафиксированный баланс
     * @param firm Прошивка устройства
     * @param revision Ревизия прошивки
     * @param conTime Время подключения устройства
     * @throws java.sql.SQLException
     */
    public static void addGPRSConnectionEntry(String imei, Integer signal, boolean sim, String balance,
            Integer firm, Integer revision, long conTime) throws SQLException {
        // A balance that does not parse as a float leaves the -1 marker, and -1 is stored as NULL.
        // So "12.50" is stored as 12.5, while "n/a" and "-1" both end up as NULL.
        float b = -1;
        try {
            b = Float.parseFloat(balance);
        } catch (NumberFormatException e) {
        }
        int reconnectCounter = 0;
        do {
            try {
                addGprsConnectEntry.setLong(1, conTime);
                addGprsConnectEntry.setString(2, imei);
                // signal, firm and revision are unboxed, so each must be non-null.
                addGprsConnectEntry.setInt(3, signal);
                addGprsConnectEntry.setBoolean(4, sim);
                if (b == -1) {
                    addGprsConnectEntry.setNull(5, java.sql.Types.FLOAT);
                } else {
                    addGprsConnectEntry.setFloat(5, b);
                }
                addGprsConnectEntry.setInt(6, firm);
                addGprsConnectEntry.setInt(7, revision);
                addGprsConnectEntry.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Вносит в базу информацию об отключении устройства
     *
     * @param imei
     * @param trafic
     * @param disdate
     * @param batch - поставить в пакет вместо немедленного выполнения
     * @throws java.sql.SQLException
     */
    public static void addGPRSDisconnectionEntry(String imei, Integer trafic, long disdate, boolean batch) throws SQLException {
        // A null traffic value writes nothing, so the session row keeps no disdate.
        if (trafic == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try {
                addGprsDisconnectEntry.setInt(1, trafic);
                addGprsDisconnectEntry.setLong(2, disdate);
                addGprsDisconnectEntry.setString(3, imei);
                // imei is bound twice: once for the outer match and once inside the max(id)
                // subquery.
                addGprsDisconnectEntry.setString(4, imei);
                // In batch mode the update is only queued on the shared statement. It runs at the
                // next executeBatchDisconnect.
                if (!batch) {
                    addGprsDisconnectEntry.executeUpdate();
                } else {
                    addGprsDisconnectEntry.addBatch();
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Runs every update queued on the current statement. Entries queued before a reconnect stayed
     * on the old statement object.
     */
    public static void executeBatchDisconnect() throws SQLException {
        addGprsDisconnectEntry.executeBatch();
    }

    /**
     * Вносит информацию об отключении всех устройств, находящихся онлайн.
     *
     * @throws SQLException
     */
    public static void flushGPRSStats() throws SQLException {
        // One timestamp is taken for all devices, so every session closed by this flush gets the
        // same disdate.
        long now = System.currentTimeMillis();
        // If either map is missing, there is no online data to record.
        if (NIOServer.imeiOnline == null || NIOServer.traffic == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try {
                for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
                    String imei = entry.getValue();
                    // Traffic is looked up by the same SocketChannel key. A channel without a
                    // traffic entry yields null and is skipped.
                    addGPRSDisconnectionEntry(imei, NIOServer.traffic.get(entry.getKey()), now, true);
                }
                executeBatchDisconnect();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                // A retry queues every device again on the statement rebuilt by the reconnect and
                // then runs that batch.
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет в базу запись об отправке настроек устройству.
     *
     * @param dev Класс устройства.
     * @throws IOException
     * @throws SQLException
     */
    public static void addSettingsEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            // set is backquoted because it is an SQL keyword. A null device writes nothing.
            try (PreparedStatement prep = cn.prepareStatement("insert into `set` (date, imei, description,"
                    + " result) values (?, ?, ?, ?);")) {
                prep.setLong(1, System.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setString(3, dev.getDescription());
                prep.setInt(4, result);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет запись в базу после принятия ответа устройства.
     *
     * @param dev Объект класса Device заполнение которого не является обязательным.
     * @throws IOException
     */
    public static void addSMSEntry(Device dev, int result) throws IOException, SQLException {
        if (dev == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("insert into sms (date, imei, description,"
                    + " result) values (?, ?, ?, ?);")) {
                // The date is bound as the text of the millisecond count, unlike the numeric
                // binding in the other report inserts.
                prep.setString(1, System.currentTimeMillis() + "");
                prep.setString(2, dev.getImei());
                prep.setString(3, dev.getDescription());
                prep.setInt(4, result);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет запись в базу после принятия ответа устройства.
     *
     * @param dev Объект класса Device.
     * @throws IOException
     */
    public static void addUpdFirmEntry(Device dev, int result) throws IOException, SQLException {
        // Adds a firm row only when the newest firm row of the same imei is more than 5000 ms old,
        // so repeated answers within that window keep one record. Example: with the newest row at
        // 1000000 and now at 1003000, the difference is 3000 and nothing is written. At 1006000
        // the difference is 6000 and a row is added. With no earlier row, last is 0 and a row is
        // written.
        int reconnectCounter = 0;
        do {
            try (PreparedStatement stat = cn.prepareStatement("SELECT date FROM firm WHERE imei=?"
                    + " ORDER BY DATE DESC LIMIT 1")) {
                stat.setString(1, dev.getImei());
                try (ResultSet rs = stat.executeQuery()) {
                    long last;
                    if (rs != null && rs.next()) {
                        // The stored date is read as text and parsed to a long.
                        last = Long.parseLong(rs.getString("date"));
                    } else {
                        last = 0;
                    }
                    if ((System.currentTimeMillis() - last) > 5000) {
                        try (PreparedStatement prep = cn.prepareStatement("insert into firm (date, imei, description,"
                                + " result) values (?, ?, ?, ?);")) {
                            prep.setLong(1, System.currentTimeMillis());
                            prep.setString(2, dev.getImei());
                            prep.setString(3, dev.getDescription());
                            prep.setInt(4, result);
                            prep.execute();
                        }
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет запись в базу после принятия ответа устройства.
     *
     * @param dev Объект класса Device заполнение которого не является обязательным.
     * @throws IOException
     */
    public static void addCallEntry(Device dev, int result) throws IOException, SQLException {
        // Same layout as the sms and set entries, with the date bound as a number.
        if (dev == null) {
            return;
        }
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("insert into calls (date, imei, description,"
                    + " result) values (?, ?, ?, ?);")) {
                prep.setLong(1, System.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setString(3, dev.getDescription());
                prep.setInt(4, result);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Imports old report logs of one kind into its table. Type 0 reads reports/remotecontrol/calls
     * into calls, 1 reads sms into sms, 2 reads upd into firm and 3 reads settings into set. Any
     * other type, a missing directory or an empty one returns at once. Each .log line must be
     * date;imei;description;result with exactly four fields; other lines are skipped.
     */
    private static void importTypicReportToDB(int type) throws IOException, SQLException {
        File file, logFile;
        InputStream is = null;
        switch (type) {
            case 0:
                file = new File("reports/remotecontrol/calls/");
                break;
            case 1:
                file = new File("reports/remotecontrol/sms/");
                break;
            case 2:
                file = new File("reports/remotecontrol/upd/");
                break;
            case 3:
                file = new File("reports/remotecontrol/settings/");
                break;
            default:
                return;
        }
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if (dates == null || dates.length == 0) {
            return;
        }
        String[] entries, params;
        String piece, begin;
        char[] buffer = new char[1024];
        int count;
        PreparedStatement prep = null;
        int reconnectCounter = 0;
        // Only the statement preparation is retried; the file reading below is not.
        do {
            try {
                switch (type) {
                    case 0:
                        prep = cn.prepareStatement("insert into calls (date, imei, description,"
                                + " result) values (?, ?, ?, ?);");
                        break;
                    case 1:
                        prep = cn.prepareStatement("insert into sms (date, imei, description,"
                                + " result) values (?, ?, ?, ?);");
                        break;
                    case 2:
                        prep = cn.prepareStatement("insert into firm (date, imei, description,"
                                + " result) values (?, ?, ?, ?);");
                        break;
                    case 3:
                        prep = cn.prepareStatement("insert into `set` (date, imei, description,"
                                + " result) values (?, ?, ?, ?);");
                        break;
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        for (String name : dates) {
            if (name.endsWith(".log")) {
                logFile = new File(file.getPath() + "/" + name);
                begin = "";
                is = new FileInputStream(logFile);
                // characters, not bytes, are read, so a multi-byte character is never cut in two
                Reader reader = new InputStreamReader(is, "UTF-8");
                // Characters are read in chunks of up to 1024 while the reader reports more are
                // ready.
                while (reader.ready()) {
                    count = reader.read(buffer);
                    piece = new String(buffer, 0, count);
                    if (!begin.isEmpty()) {
                        piece = begin + piece;
                    }
                    // The text from the last newline on, newline included, is carried into the
                    // next chunk, and only complete lines are split. Example: chunk
                    // "a;1;x;0\nb;2;y" carries "\nb;2;y" and parses one line. The next chunk
                    // ";1\n" joins to "\nb;2;y;1\n", which splits into an empty entry and
                    // "b;2;y;1". A chunk with no newline makes substring throw, and text after the
                    // file's last newline is never parsed.
                    begin = piece.substring(piece.lastIndexOf("\n"), piece.length());
                    piece = piece.substring(0, piece.lastIndexOf("\n"));
                    entries = piece.split("\n");
                    for (String entry : entries) {
                        // The -1 limit keeps trailing empty fields, so "d;i;x;" still has four
                        // fields; its empty result then fails parseInt, and the line is skipped.
                        params = entry.split(";", -1);
                        try {
                            if (params.length == 4) {
                                // A line whose date, result or binding fails is printed and
                                // skipped, and the batch continues with the next line.
                                prep.setLong(1, dt.parse(params[0]).getTime());
                                prep.setString(2, params[1]);
                                prep.setString(3, params[2]);
                                prep.setInt(4, Integer.parseInt(params[3]));
                                prep.addBatch();
                            }
                        } catch (SQLException | ParseException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Closing the reader also closes the FileInputStream beneath it, once per file.
                reader.close();
            }
        }
        // All files of this kind are sent to the database in one batch after the last file is
        // read.
        prep.executeBatch();
        prep.close();
    }

    /**
     * Imports device add, delete and edit logs from reports/devices_in_system into devactions.
     * Each .log line must have exactly twelve semicolon-separated fields. Each file's lines are
     * sent as one batch once that file is read. Any SQL or I/O failure is printed and ends the
     * import.
     */
    private static void importAddDeleteReportToDB() throws FileNotFoundException, IOException, SQLException {
        File file;
        InputStream is = null;
        file = new File("reports/devices_in_system/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if (dates == null || dates.length == 0) {
            return;
        }
        String[] entries, params;
        String piece, begin;
        char[] buffer = new char[1024];
        int count;
        PreparedStatement prep = null;
        try {
            int reconnectCounter = 0;
            do {
                try {
                    prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, "
                            + "ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    if (reconnectCounter == 0 && reconnect(conParams)) {
                        reconnectCounter++;
                    } else {
                        throw ex;
                    }
                }
            } while (reconnectCounter < 2);

            //перебор файлов отчётов
            for (String dayName : dates) {
                if (dayName.endsWith(".log")) {
                    File dayFile = new File(file.getPath() + "/" + dayName);
                    begin = "";
                    is = new FileInputStream(dayFile);
                    // Date and imei of the last edit line in this file. They start at 0 and an
                    // empty string for each file.
                    long prevDate = 0;
                    String prevImei = "";
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    while (reader.ready()) {
                        count = reader.read(buffer);
                        piece = new String(buffer, 0, count);
                        if (!begin.isEmpty()) {
                            piece = begin + piece;
                        }
                        //остаток последней не полной строки
                        begin = piece.substring(piece.lastIndexOf("\n"), piece.length());
                        //урезка последней не полной строки
                        piece = piece.substring(0, piece.lastIndexOf("\n"));
                        entries = piece.split("\n");
                        for (String entry : entries) {
                            // при редактировании устройства пишутся две строки:
                            // вторая - с пустой датой, для неё берутся дата и imei предыдущей
                            params = entry.split(";", -1);
                            try {
                                if (params.length == 12) {
                                    // A blank date marks the second line of an edit pair. It is
                                    // stored as action 2, with the date and imei of the last edit
                                    // line before it in the same file.
                                    boolean secondEdit = params[0].trim().isEmpty();
                                    if (secondEdit) {
                                        prep.setLong(1, prevDate);
                                        prep.setInt(2, 2); //редактирование устройства
                                        prep.setString(3, prevImei);
                                    } else {
                                        prep.setLong(1, dt.parse(params[0].trim()).getTime());
                                        // An edit line is recognised by the code 2 or by the
                                        // localized edit name in language[20], so loadLanguage
                                        // must have run first for names to match.
                                        if (params[1].equals("2") || params[1].equals(language[20])) {
                                            prevDate = dt.parse(params[0].trim()).getTime();
                                            prevImei = params[2];
                                        }
                                        try {
                                            // The action may be written as a number or as a
                                            // localized name: language[20] maps to 2, language[19]
                                            // to 1 and language[18] to 0. Any other text skips the
                                            // line.
                                            prep.setInt(2, Integer.parseInt(params[1])); //действие с устройством
                                        } catch (NumberFormatException e) {
                                            if (params[1].equals(language[20])) {
                                                prep.setInt(2, 2);
                                            } else if (params[1].equals(language[19])) {
                                                prep.setInt(2, 1);
                                            } else if (params[1].equals(language[18])) {
                                                prep.setInt(2, 0);
                                            } else {
                                                // continue moves on to the next entry and leaves
                                                // this line out of the batch.
                                                continue;
                                            }
                                        }
                                        prep.setString(3, params[2]);
                                    }
                                    prep.setString(4, params[3]);                   //описание устройства
                                    // Field 4 equal to "1" sets tc65, and field 5 equal to "IP"
                                    // sets the type flag.
                                    prep.setBoolean(5, params[4].equals("1"));         //тип устройства
                                    prep.setBoolean(6, params[5].equals("IP"));     //тип подключения
                                    // A COM prefix is stripped from the address and the port, so
                                    // COM3 is stored as 3. A port field that is still not a number
                                    // after that skips the line.
                                    prep.setString(7, params[6].startsWith("COM")
                                            ? params[6].substring(3) : params[6]);      //ip
                                    prep.setInt(8, params[7].startsWith("COM")
                                            ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7]));       //порт
                                    prep.setString(9, params[8]);                   //телефон 1
                                    prep.setString(10, params[9]);                  //телефон 2
                                    prep.setString(11, params[10]);                 //таймтейбл
                                    prep.setString(12, params[11]);                 //OTAP
                                    prep.addBatch();
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    reader.close();
                    // Each file's rows are sent before the next file is read, so an earlier file's
                    // rows are already sent if a later file fails.
                    prep.executeBatch();
                }
            }
            if (prep != null) {
                prep.close();
            }
        } catch (SQLException | IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Импортирует отчёты в базу данных, если файлы с отчётами существуют.
     */
    public static void importRepsToDB() {
        // Runs each import in turn: device actions, then calls, sms, firmware and settings
        // reports, then GPRS sessions. Each call has its own catch, so a failing kind is skipped
        // silently and the later ones still run.
        try {
            importAddDeleteReportToDB();
        } catch (IOException | SQLException ex) {
        }
        try {
            importTypicReportToDB(0);
        } catch (IOException | SQLException ex) {
        }
        try {
            importTypicReportToDB(1);
        } catch (IOException | SQLException ex) {
        }
        try {
            importTypicReportToDB(2);
        } catch (IOException | SQLException ex) {
        }
        try {
            importTypicReportToDB(3);
        } catch (IOException | SQLException ex) {
        }
        try {
            importGPRSReportToDB();
        } catch (IOException | SQLException ex) {
        }
    }

    /**
     * Imports GPRS session logs from reports/gprs/<month>/<imei>.log into gprs, taking the imei
     * from the file name. The field count picks the layout. Six fields are
     * signal;balance;conndate;sim;disdate;traffic. Four fields are the first four of these, for a
     * connect only. Two fields are disdate;traffic, for a disconnect only. Unparsable lines are
     * skipped without a message, and the whole import is one batch.
     */
    private static void importGPRSReportToDB() throws SQLException, FileNotFoundException, IOException {
        File file = new File("reports/gprs/");
        if (!file.exists()) {
            return;
        }
        String[] dates = file.list();
        if (dates == null || dates.length == 0) {
            return;
        }
        PreparedStatement prep = null;
        int reconnectCounter = 0;
        do {
            try {
                prep = cn.prepareStatement("insert into gprs (conndate, imei, `signal`,"
                        + " balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        String[] entries, params, ims;
        String piece, begin;
        char[] buffer = new char[1024];
        for (String date : dates) {
            File month = new File(file.getPath() + "/" + date);
            // Each entry of reports/gprs is listed as a directory; a plain file lists as null and
            // is skipped.
            ims = month.list();
            if (ims == null || ims.length == 0) {
                continue;
            }
            for (String imei : ims) {
                if (imei.endsWith(".log")) {
                    File imeiFile = new File(month.getPath() + "/" + imei);
                    // The imei is the file name up to .log, so 123.log stores imei 123.
                    String realImei = imei.substring(0, imei.indexOf(".log"));
                    begin = "";
                    InputStream is = new FileInputStream(imeiFile);
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    while (reader.ready()) {
                        int count = reader.read(buffer);
                        piece = new String(buffer, 0, count);
                        if (!begin.isEmpty()) {
                            piece = begin + piece;
                        }
                        begin = piece.substring(piece.lastIndexOf("\n"), piece.length());
                        piece = piece.substring(0, piece.lastIndexOf("\n"));
                        entries = piece.split("\n");
                        for (String entry : entries) {
                            if (entry.isEmpty()) {
                                continue;
                            }
                            params = entry.split(";", -1);
                            try {
                                // Every branch sets all seven parameters, because values bound for
                                // the previous line would otherwise stay on the statement and be
                                // batched again.
                                if (params.length == 6) {
                                    prep.setLong(1, dt.parse(params[2]).getTime());
                                    prep.setString(2, realImei);
                                    prep.setInt(3, Integer.parseInt(params[0]));
                                    // sim is stored true when the field is "0", the same inversion
                                    // doAuthentification applies.
                                    prep.setBoolean(5, params[3].equals("0"));
                                    if (!params[1].isEmpty()) {
                                        // An empty balance field is stored as NULL; a number such
                                        // as 12.5 is stored as given.
                                        prep.setDouble(4, Double.parseDouble(params[1]));
                                    } else {
                                        prep.setNull(4, java.sql.Types.FLOAT);
                                    }
                                    prep.setLong(6, dt.parse(params[4]).getTime());
                                    prep.setInt(7, Integer.parseInt(params[5]));
                                    prep.addBatch();
                                } else if (params.length == 2) {
                                    // A disconnect-only line has no connect date, signal, balance
                                    // or sim, so all four are NULL.
                                    prep.setNull(1, java.sql.Types.INTEGER);
                                    prep.setString(2, realImei);
                                    prep.setNull(3, java.sql.Types.INTEGER);
                                    prep.setNull(4, java.sql.Types.FLOAT);
                                    prep.setNull(5, java.sql.Types.BOOLEAN);
                                    prep.setLong(6, dt.parse(params[0]).getTime());
                                    prep.setInt(7, Integer.parseInt(params[1]));
                                    prep.addBatch();
                                } else if (params.length == 4) {
                                    prep.setLong(1, dt.parse(params[2]).getTime());
                                    prep.setString(2, realImei);
                                    prep.setInt(3, Integer.parseInt(params[0]));
                                    prep.setBoolean(5, params[3].equals("0"));
                                    if (!params[1].isEmpty()) {
                                        prep.setDouble(4, Double.parseDouble(params[1]));
                                    } else {
                                        prep.setNull(4, java.sql.Types.FLOAT);
                                    }
                                    // A connect-only line leaves disdate and traffic NULL, so the
                                    // session stays open.
                                    prep.setNull(6, java.sql.Types.INTEGER);
                                    prep.setNull(7, java.sql.Types.INTEGER);
                                    prep.addBatch();
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                            }
                        }
                    }
                    reader.close();
                }
            }
        }
        // The batch runs once, after every month directory has been read.
        prep.executeBatch();
        prep.close();
    }

    /**
     * Возвращает последний баланс всех устройств, подключённых по IP.
     *
     * @return Список устройств и их балансов.
     * @throws SQLException
     */
    public static HashMap<String, String> getAllBalance() throws SQLException {
        // For each IP device (type 1), takes its gprs row with the highest id and maps the imei to
        // that row's balance text. A NULL balance maps to null. Devices with no gprs rows are
        // absent from the map.
        HashMap<String, String> res = new HashMap<>();
        int reconnectCounter = 0;
        do {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("SELECT imei, balance FROM gprs WHERE id IN (SELECT max(id) FROM gprs"
                            + " WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei)")) {
                // The if plus do-while visits each row once, the same as a plain while loop.
                if (rs != null && rs.next()) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("balance"));
                    } while (rs.next());
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return res;
    }

    /**
     * Получает баланс одного устройства
     *
     * @param imei Идентификатор устройства.
     * @return Баланс устройства.
     * @throws SQLException
     */
    public static String getBalance(String imei) throws SQLException {
        // Returns the balance text of the device's newest gprs row by id, whatever the device
        // type. Returns null when the device has no rows or the balance is NULL.
        String balance = null;
        int reconnectCounter = 0;
        do {
            try (PreparedStatement stat = cn.prepareStatement("SELECT balance FROM gprs WHERE imei=?"
                    + " ORDER BY id DESC LIMIT 1")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs != null && rs.next()) {
                        balance = rs.getString("balance");
                    } else {
                        balance = null;
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return balance;
    }

    /**
     * Возвращает уровень сигнала симки.
     *
     * @param imei Идентификатор устройства.
     * @return Уровень сигнала.
     * @throws SQLException
     */
    public static int getSignalLevel(String imei) throws SQLException {
        // 99 is returned when the device has no gprs rows. A NULL signal in the newest row reads
        // as 0 through getInt.
        int signal = 99;
        int reconnectCounter = 0;
        do {
            try (PreparedStatement stat = cn.prepareStatement("SELECT `signal` FROM gprs WHERE imei=?"
                    + " ORDER BY id DESC LIMIT 1")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs != null && rs.next()) {
                        signal = rs.getInt("signal");
                    } else {
                        signal = 99;
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return signal;
    }

    /**
     * Возвращает последние уровни сигнала всех устройств, подключённых по IP.
     *
     * @return Список устройств и их уровней сигнала.
     * @throws SQLException
     */
    public static HashMap<String, String> getAllSignals() throws SQLException {
        // Same selection as getAllBalance, but maps each imei to its newest signal value as text.
        HashMap<String, String> res = new HashMap<>();
        int reconnectCounter = 0;
        do {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("SELECT imei, `signal` FROM gprs WHERE id IN (SELECT max(id) FROM gprs"
                            + " WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei)")) {
                if (rs != null && rs.next()) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("signal"));
                    } while (rs.next());
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return res;
    }

    /**
     * Maps every row through the shared getDevices statement. Unlike getDevice, NULL phone2 and
     * otap stay null here. autopass again becomes only an empty string or null.
     */
    public static ArrayList<Device> getDevices() throws SQLException {
        ArrayList<Device> devices = new ArrayList<Device>();
        int reconnectCounter = 0;
        do {
            // Unlike most queries here, this runs the statement prepared in connectMySqlDb, so a
            // retry uses the rebuilt statement.
            try (ResultSet rs = getDevices.executeQuery()) {
                while (rs.next()) {
                    String polPass = rs.getString("autopass");
                    if (rs.wasNull()) {
                        polPass = null;
                    } else {
                        polPass = "";
                    }
                    Device device = new Device(rs.getString("IMEI"), rs.getString("IP"),
                            rs.getString("Description"), rs.getInt("state"),
                            rs.getInt("port"), rs.getBoolean("type"),
                            rs.getInt("firmware"), rs.getBoolean("sim"),
                            rs.getString("phone1"), rs.getString("phone2"),
                            rs.getString("otap"), rs.getString("timetable"),
                            rs.getString("password"), rs.getBoolean("tc65"),
                            rs.getBoolean("mode"), rs.getString("serveraddress"),
                            rs.getBoolean("delivery"), rs.getInt("revision"),
                            rs.getString("interf"), rs.getString("hardware"),
                            rs.getString("encapsulation"), rs.getBoolean("autocommand"), polPass);
                    devices.add(device);
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return devices;
    }

    /**
     * Returns the 'polling period' value from serversettings, or 3600000 when no such row exists.
     */
    public static int getPollingInt() throws SQLException {
        int period = 3600000;
        int reconnectCounter = 0;
        do {
            try (PreparedStatement st = cn.prepareStatement("SELECT value FROM serversettings WHERE setting = 'polling period' LIMIT 1;")) {
                try (ResultSet rs = st.executeQuery()) {
                    // A missing row leaves the loop with the default still in place.
                    if (!rs.next()) {
                        break;
                    }
                    period = rs.getInt(1);
                    break;
                }
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return period;
    }

    /**
     * Returns the commands flagged for polling, or null rather than an empty list when there are
     * none, so callers must test for null.
     */
    public static ArrayList<CommandEntry> getSelectedCommands() throws SQLException {
        ArrayList<CommandEntry> list = new ArrayList<>();
        int reconnectCounter = 0;
        do {
            try (PreparedStatement st = cn.prepareStatement("SELECT * FROM commands_list WHERE polling = TRUE;")) {
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        list.add(new CommandEntry(rs.getString("command"),
                                rs.getInt("min_firm_atm2"), rs.getInt("min_rev_atm2"),
                                rs.getInt("min_firm_tc65"), rs.getInt("min_rev_tc65"),
                                rs.getBoolean("atm2"), rs.getBoolean("tc65"),
                                rs.getBoolean("auto_allowed"), rs.getBoolean("polling"),
                                rs.getInt("id")));
                    }
                    // An empty list leaves the loop, and null is returned below.
                    if (list.isEmpty()) {
                        break;
                    }
                    return list;
                }
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return null;
    }

    /**
     * Returns every command in commands_list, or null when the table is empty.
     */
    public static ArrayList<CommandEntry> getAllCommands() throws SQLException {
        ArrayList<CommandEntry> list = new ArrayList<>();
        int reconnectCounter = 0;
        do {
            try (PreparedStatement st = cn.prepareStatement("SELECT * FROM commands_list;")) {
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        list.add(new CommandEntry(rs.getString("command"),
                                rs.getInt("min_firm_atm2"), rs.getInt("min_rev_atm2"),
                                rs.getInt("min_firm_tc65"), rs.getInt("min_rev_tc65"),
                                rs.getBoolean("atm2"), rs.getBoolean("tc65"),
                                rs.getBoolean("auto_allowed"), rs.getBoolean("polling"),
                                rs.getInt("id")));
                    }
                    if (list.isEmpty()) {
                        break;
                    }
                    return list;
                }
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return null;
    }

    /**
     * Устанавливает все устройства оффлайн.
     *
     * @throws SQLException
     */
    public static void setAllOffline() throws SQLException {
        // Sets state 0 on every device row in one statement.
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("update devices set state=0;")) {
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
    }

    /**
     * Добавляет пользователя
     *
     * @param name Имя пользователя
     * @param password Пароль пользователя
     * @param access Уровень доступа
     * @return false в случае неудачи, true - в случае успеха.
     * @throws java.sql.SQLException
     */
    public static boolean addUser(String name, String password, int access) throws SQLException {
        // Replaces the password with its MD5 digest, turned back into a String from the digest
        // bytes. checkUser applies the identical transform, so stored and checked values compare
        // equal. Changing one without the other would reject every login. If MD5 is unavailable,
        // the password is stored as given.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                password = new String(md.digest(password.getBytes()));
            }
        } catch (NoSuchAlgorithmException ex) {
        }
        int reconnectCounter = 0;
        do {
            try (PreparedStatement prep = cn.prepareStatement("insert into users (name, password, access)"
                    + " values (?, ?, ?);")) {
                prep.setString(1, name);
                prep.setString(2, password);
                // access is bound as text.
                prep.setString(3, access + "");
                prep.executeUpdate();
                // Returns true once the insert runs; an SQL error other than a lost connection
                // propagates.
                return true;
            } catch (SQLNonTransientConnectionException ex) {
                if (reconnectCounter == 0 && reconnect(conParams)) {
                    reconnectCounter++;
                } else {
                    throw ex;
                }
            }
        } while (reconnectCounter < 2);
        return false;
    }

    /**
     * Проверяет наличие пользователя в базе.
     *
     * @param name Имя пользователя
     * @param password Пароль пользователя
     * @return true в случае если такой пользователь уже есть в базе.
     */
    public static boolean checkUser(String name, String password) {
        // Hashes the password exactly as addUser does and reports whether a row has that name and
        // hash. Any SQL error, including a second lost connection, is printed and gives false.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try {
                password = new String(md.digest(password.getBytes("UTF-8")), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                password = new String(md.digest(password.getBytes()));
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        try {
            int reconnectCounter = 0;
            do {
                checkUser.setString(1, name);
                checkUser.setString(2, password);
                try (ResultSet rs = checkUser.executeQuery()) {
                    if (rs != null && rs.next()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (SQLNonTransientConnectionException ex) {
                    if (reconnectCounter == 0 && reconnect(conParams)) {
                        reconnectCounter++;
                    } else {
                        throw ex;
                    }
                }
            } while (reconnectCounter < 2);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when users has no rows. An SQL error is printed and gives false.
     */
    public static boolean isUsersEmpty() {
        try {
            int reconnectCounter = 0;
            do {
                try (Statement stat = cn.createStatement();
                        ResultSet rs = stat.executeQuery("select * from users;")) {
                    if (rs != null && rs.next()) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (SQLNonTransientConnectionException ex) {
                    if (reconnectCounter == 0 && reconnect(conParams)) {
                        reconnectCounter++;
                    } else {
                        throw ex;
                    }
                }
            } while (reconnectCounter < 2);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the access level of the named user, or -1 when the name is unknown or an SQL error
     * occurs.
     */
    public static int getUserAccess(String name) {
        try {
            int reconnectCounter = 0;
            do {
                getUserAccess.setString(1, name);
                try (ResultSet rs = getUserAccess.executeQuery()) {
                    if (rs != null && rs.next()) {
                        return rs.getInt(1);
                    } else {
                        return -1;
                    }
                } catch (SQLNonTransientConnectionException ex) {
                    if (reconnectCounter == 0 && reconnect(conParams)) {
                        reconnectCounter++;
                    } else {
                        throw ex;
                    }
                }
            } while (reconnectCounter < 2);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Closes the current connection if there is one and logs a failure to close as a warning. cn
     * keeps its reference, so calls made afterwards see a closed connection until a connect method
     * runs again.
     */
    public static void close() {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            NIOServer.log(java.util.logging.Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }
}
