/*
 * Routes traffic between remote devices and the application side over NIO socket channels, and
 * runs the device login and remote-job exchanges. Network threads call processMessage with each
 * raw read. Before a socket has an IMEI, its pieces are buffered until a newline and queued as an
 * AUTHENTICATION event. After that, buffers are unwrapped as encapsulated frames or classified by
 * the IMEI's pending job, then queued. run is the single consumer of queueEvent: it forwards DATA
 * to a TCP client channel or a serial SingleVCOMThread, authenticates devices, and steps the
 * firmware-page, TC65-settings and ATM-settings dialogues. The static concurrent maps are shared
 * with NIOServer, WorkerAppThread and ServiceThread, and dbExecutor runs queued database work in
 * submission order.
 */
package channelserver;

import enums.MessageType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.Timer;

import service.ATMCommand;
import service.FirmUpdate;
import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;
import service.SingleService;

import utils.ParseFiles;
import utils.Validation;

public class WorkerThread implements Runnable {
    
    /**
     * Unbounded hand-off between the network threads (producers in processMessage) and the run
     * loop (sole consumer here); put does not block for lack of space, so events pile up if run
     * falls behind.
     */
    public static final BlockingQueue<DeviceMessage> queueEvent=new LinkedBlockingQueue<DeviceMessage>();

    /**
     * Forward half of the device-address to device-socket binding; every put in this file is
     * paired with the reverse put in devicesForPorts, and the stop methods clear both, so the two
     * maps must be changed together.
     */
    public static final ConcurrentHashMap<Device.Address, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Reverse lookup used by run to find where a DATA event from a device socket must be
     * forwarded; a socket with no entry here has its data dropped.
     */
    public static final ConcurrentHashMap<SocketChannel, Device.Address> devicesForPorts = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Compared with Arrays.equals against a whole read buffer by isKeepalive, so only a read of
     * exactly these five bytes is ignored; the same bytes arriving together with other data are
     * passed on.
     */
    public static final byte[] keepalive = new byte[]{-75, -68, -67, -66, -65};
    /**
     * Encapsulation protocol version parsed from the COLPROT field at login; devUseEnc treats any
     * value above zero as meaning frames on that socket are wrapped in EncMessage.
     */
    public static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Partially received encapsulated frame per socket, kept between reads; processMessage
     * discards an entry older than 120000 ms (two minutes) and starts a fresh assembly.
     */
    public static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * One serial-bridge thread per non-IP address; started in the constructor and
     * startAppCOMThread, interrupted and removed in stopAppCOMThread.
     */
    public static final ConcurrentHashMap<Device.Address, SingleVCOMThread> singleThreads = new ConcurrentHashMap<>(10, 0.75f, 2);
    /**
     * Sockets of unknown devices waiting for approval in REQUESTADD mode, mapped to their IMEI;
     * data from these sockets is never queued as DATA, and entries are removed when the IMEI is
     * approved.
     */
    public static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Start-line pieces received before the socket has an IMEI; the list lives only until a
     * newline arrives or the piece limit is exceeded.
     */
    public static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet = new ConcurrentHashMap<>(100, 0.75f, 2);
    
    /**
     * Policies for a device whose IMEI and password are not found at login; newMode selects which
     * branch of authenticateDevice runs.
     */
    public static final int AUTOADD = 0, REQUESTADD = 1, NOADD = 2;
    /**
     * Device kinds stored in ServiceThread.newTypes; deviceApproved compares with equals on the
     * boxed values, so these objects must stay Integer.
     */
    public static final Integer ATM2 = 0, TC65 = 1;
    public static int newMode = REQUESTADD;
    public static final ConcurrentHashMap<String, RemoteSettingsTC65> tc65Settings = new ConcurrentHashMap<>(20, 0.75f, 3);
    public static final ConcurrentHashMap<String, RemoteSettingsATM> atmSettings = new ConcurrentHashMap<>(20, 75f, 3);
    public static final ConcurrentHashMap<String, FirmUpdate> updateFirmware = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Remote commands queued per IMEI; sendCommands drops expired or over-tried entries, and an
     * answered DISPCOMMAND removes the matching entry in processMessage.
     */
    public static final ConcurrentHashMap<String, LinkedList<RemoteDevCommand>> devCommands = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Sockets in this map have their device data withheld from the application, in both the plain
     * and encapsulated paths of processMessage.
     */
    public static final ConcurrentHashMap<SocketChannel, String> serverDevices = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Device answers are matched by exact string switch on the decoded buffer, so UPDATEFINISHED
     * only matches when the read is exactly OK followed by CR LF, with nothing before or after.
     */
    public static final String PASSOK = "PASSOK", PASSWRONG = "PASSWRONG", UPDATEFINISHED = "OK\r\n", SETTINGSOK = "SETTINGSOK", SETTINGSERROR = "SETTINGSERROR",
            SETTINGSEND = "SETTINGSEND", FIRMOK = "OK";
    /**
     * Age limit for queued remote work: formMode drops firmware and settings jobs older than this,
     * and sendCommands drops commands older than this.
     */
    public static final long remoteLifeTime = 86400000;// 24 hours in millis
    /**
     * Upper bound on start-line pieces; the check runs after adding, so the sixth piece for one
     * socket disconnects it even if that piece holds the newline.
     */
    public static final int maxStartParts = 5;
    /**
     * Cached allowed-IMEI list; refreshed by allowedImsTimer and, in REQUESTADD logins, when the
     * cache is older than minAllowedChecked.
     */
    private static LinkedList<String> allowedIms;
    private static long lastAllowedChecked = 0;
    private static final int minAllowedChecked = 60000;
    /**
     * Single worker thread, so database writes submitted from authentication and
     * addGPRSConnectEntry run one at a time in the order they were submitted.
     */
    public static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Null until updPollingPeriod receives a positive interval; startPolling schedules on it, so
     * polling must not be started while it is null or shut down.
     */
    private static ScheduledExecutorService autoCommandExecutor = null;
    public static ArrayList<CommandEntry> selectedPollingCommands = new ArrayList<CommandEntry>();
    public static ConcurrentHashMap<String, CommandEntry> allCommands = new ConcurrentHashMap<String, CommandEntry>();
    /**
     * Values below 1 disable polling: updPollingPeriod shuts the executor down, and every login
     * path checks pollingPeriod > 0 before calling startPolling.
     */
    private static int pollingPeriod = 3600000;//in minutes
    /**
     * Accumulates the text of a multi-packet command answer per socket until the last packet
     * arrives, then the whole answer is stored and the entry removed.
     */
    public static ConcurrentHashMap<SocketChannel, String> pollingAnswers = new ConcurrentHashMap<SocketChannel, String>(20, 0.75f, 2);
    /**
     * When true, logins skip opening the per-device application server socket, and deviceEdited
     * opens it even for a device that is not online.
     */
    public static boolean openServerSocketsOnStart = false;
    public static String rulesIp = null;
    public static int rulesPort1 = -1;
    public static int rulesPort2 = -1;
    
    /**
     * Stores the new interval and keeps the executor in step with it: below 1 it is shut down with
     * shutdownNow, which also cancels periodic polling tasks; otherwise a new one-thread pool is
     * created only if none exists or the old one was shut down. Tasks already scheduled keep the
     * period they were started with; only later startPolling calls use the new value.
     */
    public static void updPollingPeriod(int polInt){
        pollingPeriod = polInt;
        if (polInt < 1){
            if (autoCommandExecutor != null){
                autoCommandExecutor.shutdownNow();
            }
        }else if (autoCommandExecutor == null || autoCommandExecutor.isShutdown()){
            autoCommandExecutor = Executors.newScheduledThreadPool(1);
        }
    }
    
    /**
     * Cancels every pending firmware and settings job for the IMEI; the static servicePass and
     * attempts maps and the devCommands queue are left as they are.
     */
    public static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }
    /**
     * Swing Timer firing on the event dispatch thread every minAllowedChecked ms (60000) while
     * devices wait for approval; each tick rereads the allowed list and approves any waiting IMEI
     * that now appears in it. authenticateDevice starts it when it adds the first waiting socket,
     * and it stops itself once waitImei is empty.
     */
    public static Timer allowedImsTimer = new Timer(minAllowedChecked, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ev) {
            
            allowedIms = ParseFiles.getAllowedIms();
            lastAllowedChecked = System.currentTimeMillis();
            // ConcurrentHashMap iteration is weakly consistent, so deviceApproved removing entries
            // from waitImei during this loop does not raise ConcurrentModificationException.
            for (Map.Entry<SocketChannel, String> ent : waitImei.entrySet()) {
                if (allowedIms.contains(ent.getValue())) {
                    try {
                        // Uses the password recorded at the device's first login; deviceApproved
                        // adds the device to the database, clears its waiting state and finishes
                        // with NIOServer.breakConnection for the IMEI.
                        deviceApproved(ent.getValue(), "", ServiceThread.newDevices.get(ent.getValue()));
                        // Logged only after the device row exists, because the entry is built from
                        // the device that DBHelper.getDevice reads back.
                        DBHelper.addDeviceReportEntry(0, DBHelper.getDevice(ent.getValue()));
                    } catch (SQLException e) {
                        NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                    }
                }
            }
            // Checked after the loop, so the timer keeps running as long as at least one socket
            // still waits for approval.
            if (waitImei.isEmpty()) {
                allowedImsTimer.stop();
            }
        }
    });

    /**
     * Reads every stored device address and starts a serial-bridge thread for each non-IP one,
     * then loads the command catalogue, the selected polling commands and the polling interval. An
     * SQLException at any step skips the remaining steps; for example, a failed address query
     * leaves the commands unloaded and the polling executor uncreated.
     */
    public WorkerThread() {
        try {
            Device.AddressImei[] adresses = DBHelper.getPortsAndIPs();
            for (int i = 0; i < adresses.length; i++) {
                if (!adresses[i].address.isIp) {
                    SingleVCOMThread single = new SingleVCOMThread(adresses[i].address, adresses[i].imei);
                    singleThreads.put(adresses[i].address, single);
                    single.start();
                }
            }
            loadCommands();
            ArrayList<CommandEntry> selected = DBHelper.getSelectedCommands();
            if (selected != null) {
                // A null result keeps the previous list rather than replacing it with nothing.
                selectedPollingCommands = selected;
            }
            updPollingPeriod(DBHelper.getPollingInt());
        } catch (SQLException ex) {

            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
    }

    /**
     * Rebuilds the catalogue keyed by command text; between clear and the puts other threads can
     * see an empty map, duplicate command texts keep the last entry, and a null result from the
     * database leaves the map empty.
     */
    public static void loadCommands() throws SQLException {
        ArrayList<CommandEntry> all = DBHelper.getAllCommands();
        allCommands.clear();
        if (all != null) {
            for (CommandEntry ce : all) {
                allCommands.put(ce.command, ce);
            }
        }
    }

    /**
     * Unbinds a serial address from its device socket and interrupts its bridge thread. The socket
     * is returned, or null when the device is offline, so a caller such as deviceEdited can bind
     * it to the replacement address.
     */
    public static SocketChannel stopAppCOMThread(Device.Address adress) {
        SocketChannel sc = portsForDevices.get(adress);
        portsForDevices.remove(adress);
        if (sc != null) {

            devicesForPorts.remove(sc);
        }
        if (singleThreads.get(adress) != null) {
            singleThreads.get(adress).interrupt();
            singleThreads.remove(adress);
        }
        NIOServer.out("Thread " + adress.port + "stopped");
        return sc;
    }

    /**
     * Always creates and starts a new bridge thread for the address, replacing any map entry
     * without interrupting an older thread; deviceEdited calls stopAppCOMThread first when an
     * address changes. The device socket is bound only when one is given.
     */
    public static void startAppCOMThread(Device.Address adress, SocketChannel sc, String imei) {
        SingleVCOMThread single = new SingleVCOMThread(adress, imei);
        singleThreads.put(adress, single);
        single.start();
        NIOServer.out("Thread " + adress.port + "started");
        if (sc != null) {
            portsForDevices.put(adress, sc);
            devicesForPorts.put(sc, adress);
        }
    }

    /**
     * Closes the application-side client channel and server socket for the address and removes
     * their reverse entries in WorkerAppThread, then unbinds the device socket. An IOException
     * from closing is ignored, and the device-side unbinding below still runs.
     */
    public static SocketChannel stopAppTCPThread(Device.Address adress) {

        try {
            SocketChannel sc = WorkerAppThread.clientChannels.remove(adress);
            if (sc != null) {
                sc.close();
                WorkerAppThread.channelsClient.remove(sc);
            }
            ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(adress);
            if (ssc != null) {
                ssc.close();

                WorkerAppThread.channelsServer.remove(ssc);
            }
        } catch (IOException ex) {
            
        }

        // Read before removal so the device socket can be returned to the caller for rebinding.
        SocketChannel sc = portsForDevices.get(adress);
        if (adress != null) {
            portsForDevices.remove(adress);
        }

        if (sc != null) {
            devicesForPorts.remove(sc);
        }

        NIOServer.out("Thread " + adress + "stopped");
        return sc;
    }

    /**
     * Opens the application server socket before binding; if addServerSocket throws, the exception
     * propagates and the device socket stays unbound.
     */
    public static void startAppTCPThread(Device.Address address, SocketChannel sc) throws IOException {

        NIOAppServer.addServerSocket(address);

        if (sc != null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        } else {
            NIOServer.out("sc is null in startAppTCP");
        }
        NIOServer.out("new ipAndPort " + address);
    }

    /**
     * Entry point for every read from a device socket. Until NIOServer.imeiOnline has an IMEI for
     * the socket, reads are collected as start-line pieces; for example, reads AT$IMEI=12345, and
     * PSW=1,\n are joined and queued as one AUTHENTICATION event. After login, reads are either
     * unwrapped as encapsulated frames or classified by the IMEI's pending job and queued for run.
     */
    public static void processMessage(SocketChannel socket, byte[] buf){
        try {
            String imei = NIOServer.imeiOnline.get(socket);
            if (imei == null) {
                if (notAuthYet.get(socket) == null) {
                    notAuthYet.put(socket, new ArrayList<String>(2));
                }

                // Decoded with the platform default charset; the same decoding is used again when
                // authenticateDevice rebuilds the text.
                String piece = new String(buf);
                notAuthYet.get(socket).add(piece);
                if (notAuthYet.get(socket).size() > maxStartParts) {
                    notAuthYet.remove(socket);
                    // The imei here is null, because this branch only runs before login.
                    NIOServer.breakConnection(imei, socket);
                    return;
                }
                // A newline anywhere in the piece ends the start line; any bytes after it in the
                // same piece stay in the joined text.
                if (piece.contains("\n")) {
                    ArrayList<String> temp = notAuthYet.get(socket);

                    String startLog = "";
                    for (int i = 0; i < temp.size(); i++) {
                        startLog += temp.get(i);
                    }
                    queueEvent.put(new DeviceMessage(socket, startLog.getBytes(), MessageType.AUTHENTICATION));
                    notAuthYet.remove(socket);
                }
                return;
            }
            //process encaps part
            if (devUseEnc(socket)) {

                EncMessage em = dataFromDev.get(socket);
                // A missing or stale assembly (initTime more than 120000 ms ago) is replaced, so a
                // half frame older than two minutes is discarded rather than merged with new
                // bytes.
                if (em == null) {
                    em = new EncMessage();
                }else if (System.currentTimeMillis()-em.initTime>120000){
                    em = new EncMessage();
                }
                try {
                    // An IOException from addData or the frame checks is printed, and the assembly
                    // is not stored for this read.
                    em.addData(buf);
                    if (em.isWhole()) {
                        // Loops because one read may carry several complete frames; it stops when
                        // the buffer is drained or only a partial frame remains.
                        while (!em.isEmpty() && em.isWhole()) {
                            byte type = em.type;
                            // isValid yields the frame payload or null; on null the connection is
                            // broken and no further frames from this read are handled.
                            byte[] content = em.isValid();
                            if (content == null) {
                                System.out.println("wrong enc message");
                                NIOServer.breakConnection(imei, socket);
                                break;
                            }
                            switch (type) {
                                case EncMessage.COM0:
                                    // Serial payload goes to the application only for sockets that
                                    // are neither waiting for approval nor listed in
                                    // serverDevices; continue moves on to the next frame.
                                    if (!waitImei.containsKey(socket) && !serverDevices.containsKey(socket)) {
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.DATA));
                                    }
                                    continue;


                                // This case is the only one that leaves the switch with break,
                                // which leads to the put after it, so ATMSETUPDATE frames are
                                // queued as ATMSETTINGS events.
                                case EncMessage.ATMSETUPDATE:
                                    break;
                                case EncMessage.POLLCOMMAND:
                                case EncMessage.DISPCOMMAND:
                                    {
                                    // command answer parts are collected until the last packet arrives
                                    EncMessage answer = new EncMessage(type, content);
                                    // On the last packet the stored parts and this packet's answer
                                    // are joined and saved with the command text, then the buffer
                                    // is cleared. For a DISPCOMMAND the first queued command with
                                    // the same text is removed, and
                                    // ServiceThread.commandsReportReady is called when the IMEI's
                                    // queue becomes empty.
                                    if (answer.isLastAnswerPacket()){
                                        
                                        String ans = pollingAnswers.get(socket);
                                        try {
                                            DBHelper.insCommandEntry(imei, System.currentTimeMillis(), answer.getCommandText(), (ans == null ? "" : ans) + answer.getCommandAnswer());
                                        } catch (SQLException ex) {
                                            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                                        }
                                        pollingAnswers.remove(socket);
                                        if (type == EncMessage.DISPCOMMAND){
                                            LinkedList<RemoteDevCommand> list = devCommands.get(imei);
                                            Iterator<RemoteDevCommand> it = list.listIterator();
                                            while (it.hasNext()) {
                                                RemoteDevCommand rdc = it.next();
                                                if (rdc.command.equals(answer.getCommandText())) {
                                                    it.remove();
                                                    break;
                                                }
                                            }
                                            if (list.isEmpty()) {
                                                ServiceThread.commandsReportReady();
                                            }
                                        }
                                    }else{
                                        // Earlier packets are only appended, for example parts "A"
                                        // then "B" stored as "AB" before the last packet's text is
                                        // added.
                                        String ans = pollingAnswers.get(socket);
                                        if (ans == null){ans="";}
                                        ans += answer.getCommandAnswer();
                                        pollingAnswers.put(socket, ans);
                                    }
                                    continue;
                                    }
                                // Firmware frames carry the device's page requests, so they go to
                                // processPageRequest through a PAGEREQUEST event.
                                case EncMessage.FIRMUPDATE:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.PAGEREQUEST));
                                    continue;



                                case EncMessage.TC65SETUPDATE:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.TC65SETTINGS));
                                    continue;
                                // Frame types not listed are dropped and the loop continues.
                                default:
                                    continue;
                            }

                            queueEvent.put(new DeviceMessage(socket, content, MessageType.ATMSETTINGS));
                        }
                        // Only a fully consumed assembly is forgotten; the return skips the put
                        // below, which is for assemblies with no complete frame yet.
                        if (em.isEmpty()) {
                            dataFromDev.remove(socket);
                        }
                        return;
                    } else {
                        // No complete frame yet: the assembly is kept for the next read.
                        dataFromDev.put(socket, em);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Plain path: a read that exactly equals the keepalive bytes is ignored.
                if (isKeepalive(buf)) {
                    return;
                }
                if (!waitImei.containsKey(socket) && !serverDevices.containsKey(socket)) {
                    // A pending job decides how the bytes are understood, checked in this order:
                    // firmware update, then ATM settings, then TC65 settings, otherwise
                    // application data. An IMEI with both a firmware update and ATM settings
                    // queued therefore has its bytes handled as page requests.
                    if (updateFirmware.containsKey(imei)) {
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST));
                    } else if (atmSettings.containsKey(imei)) {
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS));
                    } else if (tc65Settings.containsKey(imei)) {
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS));
                    } else {
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * True only for a recorded version above zero; for example COLPROT=1.0 gives 1.0 and true,
     * while a socket without an entry or with 0 gives false.
     */
    public static boolean devUseEnc(SocketChannel sc) {
        Float en = encapsProtocols.get(sc);
        if (en != null && en > 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks every device offline in the database, then consumes queueEvent forever. Each event is
     * handled to completion before the next is taken, so a slow database call or send in one
     * handler delays every device.
     */
    @Override
    public void run() {

        try {
            DBHelper.setAllOffline();
        } catch (SQLException ex) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
        }
        DeviceMessage dataEvent = null;
        String imei;
        while (true) {
             try {
                 // take blocks until a producer in processMessage puts an event.
                 dataEvent = queueEvent.take();
             } catch (InterruptedException e) {
             }
            
            switch (dataEvent.getType()) {
               case DATA:
                    // Data from a socket with no bound address, such as a socket whose device is
                    // still being added on dbExecutor, is dropped.
                    Device.Address adress = devicesForPorts.get(dataEvent.socket);
                    if (adress == null) {
                        continue;
                    }
                    // IP addresses forward to the application client channel for that address;
                    // serial addresses hand the bytes to the bridge thread, if one exists.
                    if (adress.isIp) {
                        SocketChannel dest = WorkerAppThread.clientChannels.get(adress);
                        NIOAppServer.send(dest, dataEvent.getData(), NIOServer.imeiOnline.get(dataEvent.socket));
                    } else if (singleThreads.get(adress) != null) {
                        singleThreads.get(adress).addDataToApp(dataEvent.getData());
                    }
                    break;


                case AUTHENTICATION:
                    authenticateDevice(dataEvent);
                    
                    break;


                case PAGEREQUEST:
                    imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    processPageRequest(dataEvent, imei);
                    break;

                case TC65SETTINGS:
                    imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    // A settings answer from a socket without an IMEI cannot be tied to a job, so
                    // the connection is broken.
                    if (imei == null) {
                        NIOServer.breakConnection(null, dataEvent.socket);
                        break;
                    }
                    processTC65Settings(dataEvent, imei);
                    break;

                case ATMSETTINGS:
                    imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    processATMSettings(dataEvent, imei);
                    break;
                default:
                    break;
            }


        }
    }
    
    /**
     * Sends every queued command for the IMEI that applies to its device, as an encapsulated
     * command message. An entry is dropped once older than remoteLifeTime or when its attempts
     * exceed NIOServer.maxRemAttempts; for example, with a maximum of 3, a command at 3 attempts
     * is still sent and becomes 4, then is dropped on the next call. Entries stay queued after
     * sending until their answer arrives in processMessage.
     */
    public static void sendCommands(SocketChannel sc, String imei)throws SQLException{
        LinkedList<RemoteDevCommand> list = devCommands.get(imei);
        if (list == null || list.isEmpty()) return;
        Device dev = DBHelper.getDevice(imei);
        for (Iterator<RemoteDevCommand> it = list.iterator(); it.hasNext();){
            RemoteDevCommand rdc = it.next();
            if (((System.currentTimeMillis() - rdc.queued > remoteLifeTime)) || (rdc.attempts > NIOServer.maxRemAttempts)) {
                it.remove();
                continue;
            }
            if (allCommands.get(rdc.command).isApplicable(dev)){
                try {
                        // The fourth argument is false here; startPolling passes true for its
                        // scheduled commands.
                        EncMessage em = EncMessage.getCommandMessage(rdc.command, rdc.password, rdc.interrupt, false);
                        NIOServer.send(sc, em.getData(), false);
                        rdc.attempts++;
                        continue;
                    } catch (IOException e) {
                    }
            }
        }
    }

    // hides password values before the text is logged
    private static String hidePass(String text) {
        // The value runs up to the next comma or the end of the text, so "PSW=1234,VER=5" is
        // logged as "PSW=***,VER=5".
        return text.replaceAll("PSW=[^,]*", "PSW=***");
    }

    /**
     * Parses the start line, a comma-separated list of KEY=value fields, and logs the device in.
     * The IMEI and a valid password are required; other fields fall back to defaults or are
     * cleared when invalid. A missing trailing comma after a field, or a non-numeric IMEI, CSQ,
     * VER or REV, raises StringIndexOutOfBoundsException or NumberFormatException, which the final
     * catch logs before disconnecting. Known devices go to the last branch; unknown ones are
     * handled according to newMode.
     */
    private void authenticateDevice(DeviceMessage dataEvent) {
        byte[] arr = dataEvent.getData();
        String s = new String(arr);
        // Drops the final character of the text, the newline that ended the start line in
        // processMessage.
        s = s.substring(0, s.length() - 1);
        NIOServer.out("authentication: " + hidePass(s));
        try {
            if (!s.contains("AT$IMEI=")) {
                throw new IllegalArgumentException("no imei");
            }
            // The IMEI is the text between the first AT$IMEI= and the next comma; for example
            // "AT$IMEI=12345,PSW=1," gives "12345".
            String afterImei = s.substring(s.indexOf("AT$IMEI=") + 8);
            String im = afterImei.substring(0, afterImei.indexOf(","));

            // Parsed only to reject non-numeric IMEIs and to feed formMode; the string form im is
            // used as the map and database key.
            long imei = Long.parseLong(im);
            Device device = null;
            try {
                device = DBHelper.getDevice(im);
            } catch (SQLException ex) {
                ex.printStackTrace();
                NIOServer.breakConnection(null, dataEvent.socket);
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                return;
            }

            // In main mode the reply starts with the current local time as yyyyMMddHHmmss; each
            // part below 10 gets a leading zero, so month 3 is written as 03. Outside main mode
            // the reply is never sent, and time stays empty.
            String time = "";
            if (NIOServer.mainMode) {
                Calendar cal = Calendar.getInstance();
                time += cal.get(Calendar.YEAR);
                if (("" + (cal.get(Calendar.MONTH) + 1)).length() == 1) {
                    time += "0";
                }
                time += (cal.get(Calendar.MONTH) + 1);
                if (("" + cal.get(Calendar.DATE)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.DATE);
                if (("" + cal.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.HOUR_OF_DAY);
                if (("" + cal.get(Calendar.MINUTE)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.MINUTE);
                if (("" + cal.get(Calendar.SECOND)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.SECOND);
            }

            // Like every field lookup here, this uses the first occurrence of the key; an absent
            // PSW leaves the password empty, and Validation.isDevicePass decides whether that is
            // accepted.
            String password = "";
            if (s.contains("PSW=")) {
                password = s.substring(s.indexOf("PSW=") + 4);
                password = password.substring(0, password.indexOf(","));
            }
            if (!Validation.isDevicePass(password)) {
                throw new IllegalArgumentException("wrong device password");
            }
            final String passwordF = password;
            Integer csq = 0;
            if (s.contains("CSQ=")) {
                String signal = s.substring(s.indexOf("CSQ=") + 4);
                signal = signal.substring(0, signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }
            Integer firmware = 0;
            if (s.contains("VER=")) {
                String firm = s.substring(s.indexOf("VER=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }
            final Integer firmwareF = firmware;
            // Only the value 1 counts as the second SIM; addGPRSConnectEntry later stores the
            // negation.
            Boolean secondSim = false;
            if (s.contains("SIM=")) {
                String sim = s.substring(s.indexOf("SIM=") + 4);
                sim = sim.substring(0, sim.indexOf(","));
                if (sim.equals("1")) {
                    secondSim = true;
                }
            }
            final Boolean secondSimF = secondSim;
            // An invalid or absent timetable becomes empty instead of failing the login.
            String timetable = "";
            if (s.contains("TIM=")) {
                timetable = s.substring(s.indexOf("TIM=") + 4);
                timetable = timetable.substring(0, timetable.indexOf(","));
            }
            if (!Validation.isTimetable(timetable)) {
                timetable = "";
            }
            final String timetableF = timetable;
            // A balance with no comma after it is not fatal: the exception is printed and the rest
            // of the text is kept, which isBalance usually rejects, leaving the balance empty.
            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + 4);
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (!Validation.isBalance(balance)) {
                balance = "";
            }
            // Only the exact value TC65 marks a TC65 device; anything else counts as ATM2.
            boolean tc65 = false;
            if (s.contains("TYP=")) {
                String tc = s.substring(s.indexOf("TYP=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
                if (tc.equals("TC65")) {
                    tc65 = true;
                }
            }
            final boolean tc65F = tc65;

            // Only the exact value SRV sets server mode.
            boolean server = false;
            if (s.contains("MOD=")) {
                String mod = s.substring(s.indexOf("MOD=") + 4);
                mod = mod.substring(0, mod.indexOf(","));
                if (mod.equals("SRV")) {
                    server = true;
                }
            }
            final boolean serverF = server;

            // The IP and PORT pair is kept only if the IP resolves with InetAddress.getByName and
            // the port is an integer; on either failure the address stays empty. getByName may
            // perform a DNS lookup for a hostname, and that lookup runs on the run thread.
            String serveraddress = "";
            if (s.contains("IP=")) {
                String ip = s.substring(s.indexOf("IP=") + 3);
                ip = ip.substring(0, ip.indexOf(","));
                try {
                    InetAddress.getByName(ip);
                    String port = s.substring(s.indexOf("PORT=") + 5);
                    port = port.substring(0, port.indexOf(","));
                    Integer.parseInt(port);
                    serveraddress = ip + ":" + port;
                } catch (UnknownHostException | NumberFormatException e) {
                }

            }
            final String serveraddressF = serveraddress;

            Integer revision = 0;
            if (s.contains("REV=")) {
                String rev = s.substring(s.indexOf("REV=") + 4);
                rev = rev.substring(0, rev.indexOf(","));
                revision = Integer.parseInt(rev);
            }
            final Integer revisionF = revision;


            // "-" means the field was absent, while an empty string means it was present but not
            // numeric.
            String interf = "-";
            if (s.contains("INT=")) {
                interf = s.substring(s.indexOf("INT=") + 4);
                interf = interf.substring(0, interf.indexOf(","));
                try {
                    Integer.parseInt(interf);
                } catch (NumberFormatException e) {
                    interf = "";
                }
            }
            final String interfF = interf;



            // The hardware value goes through the same Validation.isBalance check; an invalid
            // value is reset to "-".
            String hardware = "-";
            if (s.contains("HDW=")) {
                hardware = s.substring(s.indexOf("HDW=") + 4);
                hardware = hardware.substring(0, hardware.indexOf(","));

                if (!Validation.isBalance(hardware)) {
                    hardware = "-";
                }
            }
            final String hardwareF = hardware;



            // An invalid version is cleared; a non-empty value is later parsed with
            // Float.parseFloat and stored in encapsProtocols.
            String encaps = "";
            if (s.contains("COLPROT=")) {
                encaps = s.substring(s.indexOf("COLPROT=") + 8);
                encaps = encaps.substring(0, encaps.indexOf(","));

                if (!Validation.isEncapsVer(encaps)) {
                    encaps = "";
                }
            }
            final String encapsF = encaps;

            Device.Address address = null;
            try {
                // A non-null address means the IMEI and password matched a stored device; null
                // sends the login through the newMode handling for unknown devices.
                address = DBHelper.isAuthenticated(im, password);

            } catch (SQLException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }


            if (address == null) {
                Integer tc = ATM2;
                if (tc65) {
                    tc = TC65;
                }
                switch (newMode) {
                    // AUTOADD: replies with the time and mode, records the device type, and breaks
                    // any older connection of the same IMEI. It then queues the database work (add
                    // device, authenticate, open the application socket, bind the socket, start
                    // polling) on dbExecutor. Until that job runs, fillMaps only marks the socket
                    // online, so data arriving in between has no bound address and is dropped.
                    case AUTOADD: {
                        time += formMode(s, im, imei);
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            NIOServer.out("send mode: " + hidePass(time));
                        }
                        ServiceThread.newTypes.put(im, tc);
                        final SocketChannel dest = NIOServer.onlineImei.get(im);
                        if (dest != null) {
                            NIOServer.breakConnection(im, dest);
                        }
                        // Runs later on dbExecutor; the final copies of the parsed fields exist so
                        // this anonymous class can capture them.
                        dbExecutor.submit(new Runnable() {

                            @Override
                            public void run() {
                                try {

                                    deviceApproved(im, "", passwordF);
                                    Device.Address adress = DBHelper.doAuthentification(im, passwordF, 1,
                                            firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF, hardwareF, encapsF);

                                    if (!openServerSocketsOnStart) {
                                        try {
                                            WorkerThread.startAppTCPThread(adress, dataEvent.socket);
                                        } catch (IOException e) {
                                            DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                                        }
                                    }
                                    portsForDevices.put(adress, dataEvent.socket);
                                    devicesForPorts.put(dataEvent.socket, adress);
                                    Device device = DBHelper.getDevice(im);
                                    // Polling starts only when a period is set, the socket uses
                                    // encapsulation and the device has polling enabled.
                                    if (pollingPeriod > 0 && encapsProtocols.containsKey(dataEvent.socket) && device.getPolling()) {
                                        WorkerThread.startPolling(device, dataEvent.socket, pollingPeriod);
                                    }
                                    ForeignService.addDevChanged(device);
                                } catch (SQLException e) {

                                    e.printStackTrace();
                                    NIOServer.breakConnection(null, dataEvent.socket);
                                }
                            }
                        });

                        fillMaps(im, address, dataEvent);
                        addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                        // While a firmware or settings job is pending, no encapsulation entry is
                        // recorded, so devUseEnc is false and the job dialogue uses raw bytes;
                        // queued remote commands are sent only when no such job exists.
                        if (!encaps.isEmpty()){
                            if ((updateFirmware.containsKey(im)) || (tc65Settings.containsKey(im)) || (atmSettings.containsKey(im))){
                                
                            }else{
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                                try {
                                    sendCommands(dataEvent.socket, im);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                        }
                        break;
                    }
                    case REQUESTADD:
                        // The allowed list is reread at most once per minAllowedChecked ms (60000)
                        // from logins, so an IMEI added to the list within that window is first
                        // seen by the timer or by a later login.
                        if (System.currentTimeMillis() - lastAllowedChecked > minAllowedChecked) {

                            allowedIms = ParseFiles.getAllowedIms();
                            lastAllowedChecked = System.currentTimeMillis();
                        }
                        // Not yet allowed: the device gets MOD=DAT and is parked in waitImei,
                        // newDevices and newTypes, and the timer is started so that it is approved
                        // as soon as the list contains it.
                        if (!allowedIms.contains(im)) {

                            time += ",MOD=DAT,\r";
                            waitImei.put(dataEvent.socket, im);
                            ServiceThread.newDevices.put(im, password);
                            ServiceThread.newTypes.put(im, tc);
                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);

                                NIOServer.out("send mode: " + time);
                            }
                            if (!allowedImsTimer.isRunning()) {
                                allowedImsTimer.start();
                            }
                            
                            if (!encaps.isEmpty()){
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                            }
                            

                        } else {

                            time += formMode(s, im, imei);
                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);


                                NIOServer.out("send mode: " + hidePass(time));
                            }
                            ServiceThread.newTypes.put(im, tc);
                            final SocketChannel dest = NIOServer.onlineImei.get(im);
                            if (dest != null) {
                                NIOServer.breakConnection(im, dest);
                            }
                            dbExecutor.submit(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        deviceApproved(im, "", passwordF);
                                        Device.Address address = DBHelper.doAuthentification(im, passwordF, 1,
                                                firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF, hardwareF, encapsF);
                                        if (!openServerSocketsOnStart) {
                                            try {
                                                WorkerThread.startAppTCPThread(address, dataEvent.socket);
                                            } catch (IOException e) {
                                                DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                                            }
                                        }
                                        portsForDevices.put(address, dataEvent.socket);
                                        devicesForPorts.put(dataEvent.socket, address);
                                        Device device = DBHelper.getDevice(im);
                                        if (pollingPeriod > 0 && encapsProtocols.containsKey(dataEvent.socket) && device.getPolling()) {
                                            WorkerThread.startPolling(device, dataEvent.socket, pollingPeriod);
                                        }
                                        ForeignService.addDevChanged(device);
                                    } catch (SQLException e) {

                                        e.printStackTrace();
                                        NIOServer.breakConnection(null, dataEvent.socket);
                                    }
                                }
                            });

                            fillMaps(im, address, dataEvent);
                            addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                            
                            if (!encaps.isEmpty()){
                                if ((updateFirmware.containsKey(im)) || (tc65Settings.containsKey(im)) || (atmSettings.containsKey(im))){
                                
                                }else{
                                    
                                    encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                                    try {
                                        sendCommands(dataEvent.socket, im);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            
                            
                        }
                        break;
                    // NOADD: the device is answered with MOD=DAT and any earlier pending-approval
                    // record for the IMEI is removed; nothing is added to the database.
                    case NOADD:
                        time += ",MOD=DAT,\r";
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            NIOServer.out("send mode: " + time);
                        }
                        ServiceThread.newDevices.remove(im);
                        if (!encaps.isEmpty()){
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        
                        break;
                }
                // Every unknown-device login, whatever the mode, ends with the socket recorded as
                // online under the IMEI in both directions.
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);
            } else {
                
                // Known device: formMode picks the reply mode, possibly starting a firmware or
                // settings job, and the socket is bound to the stored address before fillMaps,
                // which binds it again after disconnecting any older socket of the IMEI.
                final String mode = formMode(s, im, imei);
                time += mode;
                NIOServer.out("send mode: " + hidePass(time));
                if (NIOServer.mainMode) {
                    NIOServer.send(dataEvent.socket, time.getBytes(), false);
                }
                
                
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);

                try {
                    fillMaps(im, address, dataEvent);

                    addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                    ForeignService.addDevChanged(device);
                    if (!encaps.isEmpty()){
                        
                        encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        try {
                            sendCommands(dataEvent.socket, im);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                    if (pollingPeriod > 0 && encapsProtocols.containsKey(dataEvent.socket) && device.getPolling()) {
                        WorkerThread.startPolling(device, dataEvent.socket, pollingPeriod);
                    }
                    
                    // The third argument is 1 when the mode contains DAT, and 3 otherwise; for
                    // example a firmware reply ",MOD=FRM,PSW=...,PAG=0000,\r" gives 3.
                    DBHelper.doAuthentification(im, passwordF, mode.contains("DAT,") ? 1 : 3,
                            firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF, hardwareF, encapsF);
                    
                    // Only IP devices use an application TCP socket; serial devices are served by
                    // their bridge threads.
                    if (!openServerSocketsOnStart && address.isIp) {
                        try {
                            startAppTCPThread(address, dataEvent.socket);
                        } catch (IOException e) {
                            DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                        }
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                    NIOServer.breakConnection(null, dataEvent.socket);
                }
            }

        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) {
            NIOServer.log(Level.INFO, "Error authenticating device, start log: {0}. Exception {1}.",
                    new Object[]{hidePass(s), Ex.stack(e)});

            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }
    
    /**
     * Schedules the selected polling commands for one device socket, first run at once and then
     * every pollingPeriod minutes. Throwing when the socket is closed or no longer online stops
     * the periodic task, because a scheduled task that throws is not run again. An SQLException
     * only skips that round, and a null polling password sends nothing that round.
     */
    private static void startPolling(final Device dev, final SocketChannel sc, int pollingPeriod){
        autoCommandExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!sc.isOpen() || NIOServer.imeiOnline.get(sc) == null) {
                    throw new RuntimeException("device disconnected - no polling");
                }
                try {
                    String pass = DBHelper.getPollingPass(dev.getImei());
                    if (pass != null) {
                        // Iterates the shared list by index on the scheduler thread; the list
                        // object is replaced, not changed, when the constructor loads the
                        // selection.
                        for (int i = 0; i < WorkerThread.selectedPollingCommands.size(); i++) {
                            CommandEntry ce = WorkerThread.selectedPollingCommands.get(i);
                            if (ce.isApplicable(dev)) {
                                try {
                                    byte[] toSend = EncMessage.getCommandMessage(ce.command, pass, false, true).getData();
                                    NIOServer.send(sc, toSend, false);
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }, 0, pollingPeriod, TimeUnit.MINUTES);
    }
    
    /**
     * The timestamp is taken on the calling thread, so waiting in the dbExecutor queue does not
     * change the stored connection time; the SIM flag is stored negated.
     */
    private static void addGPRSConnectEntry(final String im, final Integer csq,
            final boolean secondSim, final String balance, final int firm, final int revision){
        final long now = System.currentTimeMillis();
        dbExecutor.submit(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    DBHelper.addGPRSConnectionEntry(im, csq, !secondSim, balance, firm, revision, now);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
    }

    /**
     * Registers a logged-in socket under its IMEI after breaking any socket currently registered
     * for the same IMEI. For a known device (non-null address) it also clears the pending-approval
     * records, removes the first waitImei entry with this IMEI, binds the address and reports an
     * online state change. An unknown device only gets the online entries.
     */
    private static void fillMaps(String im, Device.Address adress, DeviceMessage dataEvent) {
        try {
            
            boolean unknownDev = (adress == null);
            SocketChannel dest = NIOServer.onlineImei.get(im);
            if (dest != null) {
                NIOServer.breakConnection(im, dest);
            }
            if (!unknownDev) {
                ServiceThread.newDevices.remove(im);
                ServiceThread.newDescriptions.remove(im);
                for (Map.Entry<SocketChannel, String> entry : waitImei.entrySet()) {
                    if (entry.getValue().equals(im)) {
                        waitImei.remove(entry.getKey());
                        break;
                    }
                }
            }
            if (!unknownDev) {
                portsForDevices.put(adress, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, adress);
            }
            
            NIOServer.imeiOnline.put(dataEvent.socket, im);
            NIOServer.onlineImei.put(im, dataEvent.socket);
            if (!unknownDev) {
                ModemThread.addDevStateChanged(im, System.currentTimeMillis(), true);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            NIOServer.log(Level.INFO, "Error authenticating device {0}: {1}.", new Object[]{im, Ex.stack(ex)});

            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    /**
     * Builds the ",MOD=...,\r" reply suffix. Outside main mode it is always DAT. In main mode a
     * pending job is checked in this order: firmware update, TC65 settings, ATM settings. Each job
     * is dropped with a DAT reply once older than remoteLifeTime, and goes to the NIOServer error
     * handler with a DAT reply once its attempts exceed NIOServer.maxRemAttempts; otherwise the
     * reply asks the device to enter the job mode with its service password.
     */
    private String formMode(String s, String im, long imei) {
        String mode = ",MOD=";
        if (NIOServer.mainMode) {
            if (updateFirmware.containsKey(im)) {
                boolean prog = true;
                if (s.contains("VER=")) {
                    // Takes the two characters after VER=; if fewer than two follow, the
                    // StringIndexOutOfBoundsException reaches the login's final catch and the
                    // device is disconnected.
                    String sector = s.substring(s.indexOf("VER=") + 4, s.indexOf("VER=") + 6);
                    if (sector.equals("01") || sector.startsWith("1")) {
                        prog = false;
                    }
                }
                FirmUpdate fu = updateFirmware.get(im);
                if (new Date().getTime() - fu.queued > remoteLifeTime) {
                    NIOServer.out("imei: " + imei + " fu.queued>remoteLifeTime");
                    mode += "DAT,\r";
                    RemoteSettingsTC65.servicePass.remove(im);
                    updateFirmware.remove(im);
                } else {
                    NIOServer.out("imei: " + imei + " attempts " + FirmUpdate.attempts.get(im) + ". prog: " + prog);
                    // On the first try the counter is set to 0 if prog is true and to 1 if not,
                    // and it is incremented on every later login. For example, VER=12 gives prog
                    // false and attempts 1; with a maximum of 3 the reply is FRM with PAG=0000.
                    if (FirmUpdate.attempts.get(im).intValue() == SingleService.ATTEMPTSUNKNOWN) {
                        if (prog) {
                            FirmUpdate.attempts.put(im, 0);
                        } else {
                            FirmUpdate.attempts.put(im, 1);
                        }

                    } else {
                        FirmUpdate.attempts.put(im, FirmUpdate.attempts.get(im) + 1);
                    }
                    if (FirmUpdate.attempts.get(im) > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        updateFirmware.put(im, fu);
                        mode += "FRM,PSW=" + FirmUpdate.servicePass.get(im) + ",PAG=0000,\r";
                    }
                }
            } else if (tc65Settings.containsKey(im)) {
                // The TC65 attempt counter is unboxed directly, so whoever queues a TC65 job must
                // also put an attempts entry for the IMEI.
                RemoteSettingsTC65 rem = tc65Settings.get(im);
                if (new Date().getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    tc65Settings.remove(im);
                    RemoteSettingsTC65.servicePass.remove(im);
                } else {
                    // Counted on each login that reaches this point, so an attempt is a login in
                    // which the job was offered, whether or not it got further.
                    int at = RemoteSettingsTC65.attempts.get(im);
                    at++;
                    RemoteSettingsTC65.attempts.put(im, at);
                    tc65Settings.put(im, rem);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        mode += "SET,PSW=" + RemoteSettingsTC65.servicePass.get(im) + ",\r";
                    }
                }
            } else if (atmSettings.containsKey(""+imei)) {
                NIOServer.out("atmSettings contains imei "+im);
                RemoteSettingsATM rem = atmSettings.get(im);
                if (new Date().getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    RemoteSettingsATM.servicePass.remove(im);
                    atmSettings.remove(im);
                } else {
                    // The ATM counter is likewise unboxed without a null check and needs an entry
                    // set when the job is queued.
                    int at = RemoteSettingsATM.attempts.get(im);
                    at++;
                    RemoteSettingsATM.attempts.put(im, at);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    } else {
                        mode += "SET,PSW=" + RemoteSettingsATM.servicePass.get(im) + ",\r";
                    }
                }
            }else{
                NIOServer.out("atmSettings and firmwareUpdate NOT contain imei "+imei);
                mode += "DAT,\r";
            }
        } else {
            mode += "DAT,\r";
        }
        return mode;
    }

    /**
     * Drives one firmware update as the device replies. PASSOK sends page 0. PASSWRONG drops the
     * job and records result 5. OK\r\n ends it with result 2 and clears the password and counter.
     * "OK%%%n" asks for page n; with 10 pages, "OK%%%3" sends index 3 and "OK%%%10" ends the
     * update with result 4. Any other text, a negative n or a non-OK prefix breaks the connection
     * and goes to the update error handler.
     */
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if (imei == null) {
            return;
        }

        FirmUpdate fu = updateFirmware.get(imei);
        String answer = new String(dataEvent.getData());
        switch (answer) {
            case PASSOK:
                // Pages are wrapped as FIRMUPDATE frames only when the socket uses encapsulation,
                // matching how the request arrived.
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.FIRMUPDATE, fu.firmPages.get(0)).getData(), false);
                    } catch (IOException e) {
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, fu.firmPages.get(0), false);
                }
                break;
            case PASSWRONG:
                updateFirmware.remove(imei);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 5);
                } catch (IOException | SQLException e) {
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                // ServiceThread.updReportReady is called only when no IMEI has a firmware job
                // left.
                if (updateFirmware.isEmpty()){
                            ServiceThread.updReportReady();
                        }
                break;
            case UPDATEFINISHED:

                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 2);
                } catch (SQLException | IOException e) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                }
                updateFirmware.remove(imei);
                FirmUpdate.servicePass.remove(imei);
                FirmUpdate.attempts.remove(imei);
                if (updateFirmware.isEmpty()) {
                    NIOServer.out("updateFirmware is empty");
                    ServiceThread.updReportReady();
                }
                break;
            default:
                try {
                    // For example "OK%%%3" splits into "OK" and "3"; any other number of parts is
                    // treated as a malformed request.
                    String[] resp = answer.split("%%%");
                    if (resp.length != 2) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    } else {
                        int next = Integer.parseInt(resp[1]);
                        if (next < 0) {
                            throw new NumberFormatException("wrong page request: " + answer);
                        }
                        if (resp[0].equals("OK")) {
                            if (fu.firmPages.size() > next) {
                                if (devUseEnc(dataEvent.socket)) {
                                    NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.FIRMUPDATE, fu.firmPages.get(next)).getData(), false);
                                } else {
                                    NIOServer.send(dataEvent.socket, fu.firmPages.get(next), false);
                                }
                            } else {
                                NIOServer.breakConnection(imei, dataEvent.socket);
                                try {
                                    DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 4);
                                } catch (SQLException | IOException e) {
                                }
                                updateFirmware.remove(imei);
                                if (updateFirmware.isEmpty()) {
                                    ServiceThread.updReportReady();
                                }
                            }
                        } else {
                            throw new IOException("wrong device's answer: " + answer);
                        }
                    }


                } catch (NumberFormatException | IOException e) {
                    NIOServer.log(Level.INFO, "Error processing page request: {0}. Request came: {1}",
                            new Object[]{Ex.stack(e), answer});
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
                break;
        }

    }

    /**
     * Handles the TC65 settings dialogue. PASSOK sends the whole settings file. PASSWRONG drops
     * the job and records result 3. SETTINGSOK drops it, clears the service password and records
     * result 0. SETTINGSERROR and unknown answers disconnect and call the settings error handler;
     * for an unknown answer the thrown IOException is then logged and breakConnection is called a
     * second time.
     */
    private void processTC65Settings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsTC65 rem = tc65Settings.get(imei);
        try {
            String answer = new String(dataEvent.getData());
            switch (answer) {
                case PASSOK:
                    if (devUseEnc(dataEvent.socket)) {
                        NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.TC65SETUPDATE, rem.file).getData(), false);
                    } else {
                        NIOServer.send(dataEvent.socket, rem.file, false);
                    }

                    break;
                case PASSWRONG:
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 3);
                    } catch (IOException e) {
                    }
                    // ServiceThread.settingsReportReady is called only when no TC65 job is left.
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSOK:
                    tc65Settings.remove(imei);

                    NIOServer.breakConnection(imei, dataEvent.socket);
                    RemoteSettingsTC65.servicePass.remove(imei);

                    try {
                        DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 0);
                    } catch (IOException e) {
                    }
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSERROR:

                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                default:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    throw new IOException("unknown tc65 answer during settings change: " + answer);

            }
        } catch (SQLException | IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            NIOServer.breakConnection(imei, dataEvent.socket);
        }
    }

    /**
     * Sends the queued ATM commands one at a time. The device answers "<text>%%%n", where n is the
     * index of the next command wanted and text must match the OK answer of command n-1, ignoring
     * case; n = 0 skips the check. With three commands, "X%%%0" sends command 0, and "<ok of
     * 2>%%%3" ends the job with result 1. PASSWRONG records 3, OK\r\n records 0, and a mismatch, a
     * bad n or malformed text goes to the settings error handler.
     */
    private void processATMSettings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsATM ar = atmSettings.get(imei);
        String response = new String(dataEvent.getData());
        boolean okAns = false;
        switch (response) {
            case PASSOK:
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.ATMSETUPDATE, ar.commands.get(0).command.getBytes()).getData(), false);
                    } catch (IOException e) {
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes(), false);
                }
                break;
            case PASSWRONG:
                atmSettings.remove(imei);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 3);
                } catch (SQLException | IOException e) {
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dataEvent.socket);

                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 0);
                } catch (SQLException | IOException e) {
                    NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    NIOServer.out("atmSettings is empty");
                    ServiceThread.settingsReportReady();
                }
                break;
            default:
                try {
                    String[] resp = response.split("%%%");
                    if (resp.length != 2) {
                        throw new IOException("wrong device response: " + response);
                    } else {
                        int next = Integer.parseInt(resp[1]);
                        // n may equal the command count, which is how the device reports that the
                        // last command succeeded; only a larger or negative n is rejected.
                        if (next < 0 || next > ar.commands.size()) {
                            throw new IOException("wrong device response: " + response);
                        }
                        okAns=true;
                        if (next!=0){
                            okAns= resp[0].equalsIgnoreCase(ar.commands.get(next - 1).okAnswer);
                        }
                        if (okAns) {
                            if (ar.commands.size() > next) {
                                if (devUseEnc(dataEvent.socket)) {
                                    NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.ATMSETUPDATE, ar.commands.get(next).command.getBytes()).getData(), false);
                                } else {
                                    NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes(), false);
                                }
                            } else {
                                NIOServer.breakConnection(imei, dataEvent.socket);
                                try {
                                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
                                } catch (SQLException | IOException e) {
                                }
                                atmSettings.remove(imei);
                                RemoteSettingsATM.servicePass.remove(imei);

                                if (atmSettings.isEmpty()) {
                                    ServiceThread.settingsReportReady();
                                }
                            }
                        } else {
                            throw new IOException("wrong device's response: " + response);
                        }
                    }


                } catch (NumberFormatException | IOException e) {
                    NIOServer.log(Level.INFO, "Error processing ATMSettings: {0}", new Object[]{Ex.stack(e)});
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
                break;
        }
    }

    /**
     * Exact whole-buffer match against the keepalive bytes; a longer or shorter buffer never
     * matches.
     */
    private static boolean isKeepalive(byte[] buf) {

        return Arrays.equals(buf, keepalive);
    }

    /**
     * Adds a waiting device to the database, then clears every pending-approval record and every
     * waitImei entry for the IMEI and finishes with NIOServer.breakConnection for it. The split
     * limit of -1 keeps an empty description as an empty piece instead of dropping it. The IMEI
     * must have an entry in ServiceThread.newTypes, which authenticateDevice puts there, because
     * its value is read without a null check.
     */
    public static void deviceApproved(String imei, String descr, String pass) throws SQLException {
        String params = "imei=" + imei + "~description=" + descr;
        Device dev = new Device(params.split("~", -1));
        dev.setPassword(pass);
        dev.setTC65(ServiceThread.newTypes.get(imei).equals(TC65));
        DBHelper.addDevice(dev);
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);

    }

    /**
     * Clears the pending-approval state and connection the same way, but writes nothing to the
     * database.
     */
    public static void deviceApproved(String imei) throws SQLException {
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);

    }

    /**
     * Rebinds a device's application side after an edit, based on whether the old and new
     * addresses are IP or serial. IP to serial (or a new serial device) moves the socket to a new
     * bridge thread. Serial to IP stops the bridge and, if the new IP is empty or "0", allocates a
     * free ip:port. A new IP device without an IP also gets a free address. An unchanged IP
     * address, or a serial device, only restarts the bridge when the serial IP text changed, and a
     * changed IP address moves the TCP socket. Returns false only when no free address is
     * available.
     */
    public static boolean deviceEdited(Device newDev, Device oldDev) throws SQLException {

        if (((oldDev == null) || (oldDev.isIp())) && (!newDev.isIp())) {
            SocketChannel sc = null;
            if (oldDev != null) {
                sc = stopAppTCPThread(oldDev.getAddress());
            }
            startAppCOMThread(new Device.Address(newDev.getIP(), newDev.getPort(), false), sc, newDev.getImei());
        } else if (((oldDev != null) && (!oldDev.isIp())) && (newDev.isIp())) {
            SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
            if ((newDev.getIP() == null) || (newDev.getIP().isEmpty()) || newDev.getIP().equals("0")) {
                NIOServer.out("1st free ip:port");
                Device.Address da = DBHelper.getFreeIpAndPort();
                if (da == null) {

                    DBHelper.addEventMessage(DBHelper.language[36], org.apache.log4j.Level.ERROR);
                    return false;
                }
                newDev.setIP(da.ip);
                newDev.setPort(da.port);
                DBHelper.updDevAdress(newDev.getImei(), da);
            }
            // For a device that is not online, the TCP server socket is opened only when
            // openServerSocketsOnStart is set; otherwise it is opened at the device's next login.
            if (openServerSocketsOnStart || (NIOServer.onlineImei.get(oldDev.getImei()) != null)) {
                try {
                    startAppTCPThread(newDev.getAddress(), sc);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                }
            }
        } else if ((oldDev == null) && (newDev.isIp()) && ((newDev.getIP() == null) || (newDev.getIP().isEmpty()))) {
            Device.Address da = DBHelper.getFreeIpAndPort();
            if (da == null) {
                DBHelper.addEventMessage(DBHelper.language[36], org.apache.log4j.Level.ERROR);
                return false;
            }
            newDev.setIP(da.ip);
            newDev.setPort(da.port);
            DBHelper.updDevAdress(newDev.getImei(), da);
            if (openServerSocketsOnStart || ((oldDev != null) && (NIOServer.onlineImei.get(oldDev.getImei()) != null))) {
                try {
                    startAppTCPThread(newDev.getAddress(), null);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                }
            }
        } else if ((((oldDev != null) && (oldDev.getIP().equalsIgnoreCase(newDev.getIP())) && (oldDev.getPort().toString().equalsIgnoreCase(newDev.getPort().toString()))) || (!newDev.isIp()))) {
            // Reached with a serial new address only when the old device was serial too; the
            // bridge is restarted only when the IP text differs, keeping the same device socket.
            if (((oldDev != null) && (!oldDev.isIp())) && ((!newDev.isIp()) && (!oldDev.getIP().equals(newDev.getIP())))) {
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                startAppCOMThread(newDev.getAddress(), sc, newDev.getImei());
            }
        } else {
            // Any other case is an IP address that changed: the old TCP side is closed, and its
            // device socket is rebound to the new address.
            SocketChannel sc = (oldDev == null) ? null : stopAppTCPThread(oldDev.getAddress());
            if (openServerSocketsOnStart || (NIOServer.onlineImei.get(newDev.getImei()) != null)) {
                try {
                    startAppTCPThread(newDev.getAddress(), sc);
                } catch (IOException ex) {
                    DBHelper.addEventMessage(DBHelper.language[25], org.apache.log4j.Level.ERROR);
                }
            }
        }

        return true;
    }

    /**
     * For each removed device, tears down its serial bridge or TCP side, breaks its connection and
     * cancels its pending firmware and settings jobs.
     */
    public static void devicesRemoved(ArrayList<Device> dev) throws SQLException {
        for (int i = 0; i < dev.size(); i++) {
            Device d = dev.get(i);
            String imei = d.getImei();
            if (!d.isIp()) {
                NIOServer.out("type == 0");
                stopAppCOMThread(d.getAddress());
                NIOServer.breakConnection(imei);
                deleteRemoteEntries(imei);
            } else {
                stopAppTCPThread(d.getAddress());
                NIOServer.breakConnection(imei);
                deleteRemoteEntries(imei);
            }
        }
    }

    /**
     * One pending TC65 settings job: the file bytes are sent whole after PASSOK, and queued is the
     * creation time used for the remoteLifeTime check. The service password and attempt count live
     * in static maps keyed by IMEI, shared by all jobs of this type.
     */
    public static class RemoteSettingsTC65 {

        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public byte[] file;
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
        public long queued;

        public RemoteSettingsTC65(byte[] file) {
            this.file = file;
            queued = new Date().getTime();
        }
    }

    /**
     * One pending ATM settings job: the commands are sent in list order, and each command's
     * okAnswer is checked before the next one is sent. The service password and attempt count are
     * kept per IMEI in the static maps.
     */
    public static class RemoteSettingsATM {

        public ArrayList<ATMCommand> commands;
        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<String, Integer>();
        public long queued;

        public RemoteSettingsATM(ArrayList<ATMCommand> commands) {
            this.commands = commands;
            queued = new Date().getTime();
        }
    }
    
    
}
