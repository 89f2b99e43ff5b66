/*
 * Drives one GSM modem from a single loop. Other threads queue work under one lock: calls to
 * devices, text SMS per number, PDU SMS, and notices that a device went online or offline. run
 * rechecks the modem every ten seconds, or at once when it is not alive, and otherwise lets work
 * do one job per pass. Calls come first, then text SMS, PDU SMS and notices. When the last queued
 * call, SMS or PDU SMS is done, ServiceThread is told that the matching report is ready. Every job
 * reaches the modem through command, which writes an AT command and collects the reply.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.Ex;
import channelserver.NIOServer;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * The GSM modem on the serial port named in config/modem.ini: calls devices, sends text and PDU
 * SMS and tells the delivery numbers when a device goes online or offline.
 */
public class ModemThread implements Runnable {

    public static boolean deliveryOn = false;
    /**
     * Keyed by phone number, so a later SMS to the same number overwrites the earlier result.
     */
    public static HashMap<String, DateRes> rawSmsReport = new HashMap<>();
    /**
     * Answers that end a modem reply; command stops reading as soon as any of these appears.
     */
    private static final String[] FINALS = {"OK", "ERROR", "NO CARRIER", "BUSY", "NO ANSWER"};
    private static final Object lock = new Object();
    private static final LinkedList<String> calls = new LinkedList<>();
    private static final LinkedList<String[]> sms = new LinkedList<>(); // {text, number}
    private static final LinkedList<String> pduSms = new LinkedList<>();
    private static final LinkedList<StateChange> states = new LinkedList<>();
    /**
     * setDeliverySettings replaces the list as a whole and never changes it in place, so work can
     * loop over it while the settings change.
     */
    private static List<String> deliveryNumbers = new ArrayList<>();
    private static volatile SerialPort port;
    private static volatile boolean alive = false;

    public static class DateRes {

        public String date;
        public int res;

        public DateRes(String date, int res) {
            this.date = date;
            this.res = res;
        }
    }

    private static class StateChange {

        String imei;
        long time;
        boolean online;
    }

    public static boolean isAlive() {
        return alive;
    }

    public static void addCall(LinkedList<String> imeis) {
        synchronized (lock) {
            calls.addAll(imeis);
        }
    }

    /**
     * Adds one entry per number, all with the same text, so three numbers queue three SMS.
     */
    public static void addSMS(String text, String[] numbers) {
        synchronized (lock) {
            for (String number : numbers) {
                sms.add(new String[]{text, number});
            }
        }
    }

    public static void addPDUSMS(LinkedList<String> items) {
        synchronized (lock) {
            pduSms.addAll(items);
        }
    }

    /**
     * Counts the entries still queued, including the one being sent, because work removes an SMS
     * only after sending it.
     */
    public static int getSMSDevLeft() {
        synchronized (lock) {
            return sms.size();
        }
    }

    /**
     * Blank lines are dropped and the others trimmed: {" 123 ", ""} gives ["123"] and turns
     * delivery on, while an all-blank list turns it off.
     */
    public static void setDeliverySettings(LinkedList<String> settings) {
        List<String> numbers = new ArrayList<>();
        for (String s : settings) {
            if (!s.trim().isEmpty()) {
                numbers.add(s.trim());
            }
        }
        deliveryNumbers = numbers;
        deliveryOn = !numbers.isEmpty();
    }

    public static void addDevStateChanged(String imei, long time, boolean online) {
        // Notices are discarded while delivery is off, so none pile up unsent.
        if (imei == null || !deliveryOn) {
            return;
        }
        StateChange sc = new StateChange();
        sc.imei = imei;
        sc.time = time;
        sc.online = online;
        synchronized (lock) {
            states.add(sc);
        }
    }

    public static void removeDevState(String imei) {
        synchronized (lock) {
            for (Iterator<StateChange> it = states.iterator(); it.hasNext();) {
                if (it.next().imei.equals(imei)) {
                    it.remove();
                }
            }
        }
    }

    public static void closeComPort() {
        // alive goes false first, so the next pass of run rechecks the modem and reopens the port.
        alive = false;
        SerialPort p = port;
        if (p != null) {
            p.closePort();
        }
    }

    @Override
    public void run() {
        long lastCheck = 0;
        while (true) {
            try {
                // lastCheck starts at 0, so the very first pass checks the modem; a failed check
                // waits ten seconds before the next try.
                if (!alive || System.currentTimeMillis() - lastCheck > 10000) {
                    lastCheck = System.currentTimeMillis();
                    if (!check()) {
                        Thread.sleep(10000);
                        continue;
                    }
                }
                if (!work()) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                return;
            } catch (SQLException | IOException | RuntimeException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            }
        }
    }

    // the port is open and answers AT with OK; (re)opens it when not
    private static boolean check() {
        if (port == null || !port.isOpen()) {
            try {
                // An unreadable or empty file, or an unknown port name, leaves the modem not
                // alive.
                String name = Files.readAllLines(Paths.get(NIOServer.getAppDir() + "config/modem.ini"), StandardCharsets.UTF_8).get(0).trim();
                port = SerialPort.getCommPort(name);
            } catch (IOException | IndexOutOfBoundsException | SerialPortInvalidPortException e) {
                alive = false;
                return false;
            }
            // Reads wait at most 200 ms, so command can keep watching its own deadline.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
            port.openPort();
        }
        String ans = port.isOpen() ? command("AT\r", 2000, FINALS) : null;
        // The reply to "AT" within two seconds must contain OK; anything else closes the port for
        // the next check.
        alive = ans != null && ans.contains("OK");
        if (!alive) {
            closeComPort();
        }
        return alive;
    }

    // does one queued job; false when there was none
    private static boolean work() throws SQLException, IOException {
        String imei = null, pdu = null;
        String[] text = null;
        StateChange state = null;
        boolean last;
        synchronized (lock) {
            if (!calls.isEmpty()) {
                // Work follows a fixed priority, one job per pass, so a long call queue holds back
                // every SMS and notice.
                imei = calls.poll();
            } else if (!sms.isEmpty()) {
                text = sms.peek();
            } else if (!pduSms.isEmpty()) {
                pdu = pduSms.poll();
            } else if (!states.isEmpty()) {
                state = states.poll();
            } else {
                return false;
            }
        }
        if (imei != null) {
            Device dev = DBHelper.getDevice(imei);
            // 1 marks failure and 0 success; an unknown device, or one without phone1, is recorded
            // as 1 without dialing.
            int result = 1;
            if (dev != null && dev.getPhone1() != null && !dev.getPhone1().isEmpty()) {
                String ans = command("ATD" + dev.getPhone1() + ";\r", 60000, FINALS);
                // Only a missing or ERROR reply counts as failure, so BUSY or NO ANSWER within the
                // minute still gives 0.
                result = (ans == null || ans.contains("ERROR")) ? 1 : 0;
                command("ATH\r", 5000, FINALS);
            }
            DBHelper.addCallEntry(dev, result);
            synchronized (lock) {
                // Checked after the job, so the report is signalled only when the queue is empty
                // once this call is done.
                last = calls.isEmpty();
            }
            if (last) {
                ServiceThread.callReportReady();
            }
        } else if (text != null) {
            int result = sendSMS(text[1], text[0]);
            rawSmsReport.put(text[1], new DateRes(DateFormat.getDateTimeInstance().format(new Date()), result));
            DBHelper.addSMSEntry(DBHelper.getDeviceByPhone(text[1]), result);
            synchronized (lock) {
                sms.poll();
                last = sms.isEmpty();
            }
            if (last) {
                ServiceThread.smsReportReady();
                ServiceThread.rawSmsReportReady();
            }
        } else if (pdu != null) {
            // Entries read "imei<=>hex"; without the second part nothing is sent and a failure is
            // recorded.
            String[] item = pdu.split("<=>");
            int result = 1;
            if (item.length > 1 && command("AT+CMGF=0\r", 5000, FINALS) != null) {
                String hex = item[1].trim();
                // Worked example: 40 hex characters starting with "07" give 20 octets, minus the 7
                // that the first octet names, minus that octet itself, which leaves 12. A header
                // that is not hex throws NumberFormatException after the entry has already left
                // the queue.
                int octets = hex.length() / 2 - Integer.parseInt(hex.substring(0, 2), 16) - 1;
                result = send("AT+CMGS=" + octets + "\r", hex);
            }
            Device dev = DBHelper.getDevice(item[0]);
            if (dev != null) {
                DBHelper.addUpdFirmEntry(dev, result);
            }
            synchronized (lock) {
                last = pduSms.isEmpty();
            }
            if (last) {
                ServiceThread.updReportReady();
            }
        } else if (DBHelper.isDevDeliver(state.imei)) {
            Device dev = DBHelper.getDevice(state.imei);
            String message = state.imei + " " + (dev == null ? "" : dev.getDescription()) + " "
                    + (state.online ? "online" : "offline") + " "
                    + DateFormat.getDateTimeInstance().format(new Date(state.time));
            for (String number : deliveryNumbers) {
                sendSMS(number, message);
            }
        }
        return true;
    }

    // text mode SMS; 0 when the modem took it, 1 otherwise
    private static int sendSMS(String number, String text) {
        if (command("AT+CMGF=1\r", 5000, FINALS) == null) {
            return 1;
        }
        return send("AT+CMGS=\"" + number + "\"\r", text);
    }

    private static int send(String cmgs, String body) {
        // Waits up to ten seconds for the "> " prompt; ERROR or a time-out returns 1 without
        // sending the body.
        String prompt = command(cmgs, 10000, "> ", "ERROR");
        if (prompt == null || !prompt.contains("> ")) {
            return 1;
        }
        // Ctrl-Z (0x1A) ends the message body in AT SMS input, and the modem then has a minute to
        // answer OK.
        String ans = command(body + "\u001a", 60000, FINALS);
        return (ans != null && ans.contains("OK")) ? 0 : 1;
    }

    // writes a command and reads until one of the final answers comes; null on time-out
    private static String command(String cmd, long timeout, String... finals) {
        SerialPort p = port;
        if (p == null) {
            return null;
        }
        // ISO-8859-1 maps each char to one byte; characters outside that charset become "?".
        byte[] out = cmd.getBytes(StandardCharsets.ISO_8859_1);
        p.writeBytes(out, out.length);
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[256];
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            // A negative count means a port error and gives null; a 0 after the 200 ms wait just
            // loops again.
            int n = p.readBytes(buf, buf.length);
            if (n < 0) {
                return null;
            }
            sb.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            // Searches the whole reply so far, so a final answer split over two reads still
            // matches.
            for (String f : finals) {
                if (sb.indexOf(f) >= 0) {
                    return sb.toString();
                }
            }
        }
        return null;
    }
}
