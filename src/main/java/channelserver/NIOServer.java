/*
 * Runs a single-threaded NIO TCP server for devices and drives the application's startup. main
 * prepares the writable data folder and migrates an older local database. It then connects to
 * MySQL, retrying as needed, reads the configuration files, and starts this server's thread
 * alongside the worker, app-server, service and modem threads. In run, one selector accepts
 * connections, passes the bytes it reads to WorkerThread.processMessage, and writes data queued by
 * send; send does not change interest ops itself but queues a ChangeRequest and wakes the
 * selector. Static maps keyed by SocketChannel track each connection, and breakConnection clears
 * them together with related WorkerThread and NIOAppServer state.
 */
package channelserver;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import service.ForeignService;
import service.ModemThread;
import service.ServiceThread;

import utils.Com0Com;
import utils.ParseFiles;

/**
 * Runnable whose run method is the selector loop; the selector, listener channels and connection
 * maps are static, so static helpers such as send and breakConnection can be called from other
 * threads without an instance.
 */
public class NIOServer implements Runnable {

    /**
     * Logs through the java.util.logging logger named after this class; placeholders {0}, {1} and
     * so on in message are filled from o in order.
     */
    public static void log(Level level, String message, Object[] o) {
        Logger.getLogger(NIOServer.class.getName()).log(level, message, o);
    }

    /**
     * With memory true this uses the static log field when it is set and falls back to the class
     * logger otherwise; that field is initialised to null, so the class logger is used.
     */
    public static void log(Level level, String message, Object[] o, boolean memory) {
        if (memory && log != null) {
            log.log(level, message, o);
        } else {
            log(level, message, o);
        }
    }
   
     /**
      * Console tracing, printed only when the toOut constant is true.
      */
     public static void out(String s) {
        if (toOut) {
            System.out.println(s);
        }
    }

   /**
    * Fires every 3,600,000 ms (one hour) once run starts it; it logs free heap memory and the
    * sizes of this class's maps and of the WorkerThread, NIOAppServer and WorkerAppThread maps,
    * with the values matched to placeholders {0} to {17} in order.
    */
   private Timer memorySnapshotTimer = new Timer(3600000, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ev) {
            log(Level.INFO, "<b><center>MEMORY SNAPSHOT</center></b><br>"
                    + "All available memory: {0}.<br>"
                    + "Maps sizes<br> NIOSERVER maps."
                    + " changeRequests - {1},"
                    + " pendingData - {2},"
                    + " keepAlives - {3},"
                    + " imeiOnline - {4},"
                    + " traffic - {5}."
                    + "<br><br>WORKERTHREAD maps."
                    + " queueEvent - {6},"
                    + " portsForDevices - {7},"
                    + " singleThreads - {8},"
                    + " waitImei - {9},"
                    + " remSettings - {10},"
                    + " atmSettings - {11},"
                    + " updateFirmware - {12}."
                    + "<br><br>NIOAPPSERVER maps."
                    + " changeRequests - {13},"
                    + " pendingData - {14}."
                    + "<br><br>WORKERAPPTHREAD maps."
                    + " queueEvent - {15},"
                    + " serverChannels - {16},"
                    + " clientChannels - {17}.",
                    new Object[]{Runtime.getRuntime().freeMemory(),
                        changeRequests.size(),
                        pendingData.size(),
                        keepAlives.size(),
                        imeiOnline.size(),
                        traffic.size(),
                        WorkerThread.queueEvent.size(),
                        WorkerThread.portsForDevices.size(),
                        WorkerThread.singleThreads.size(),
                        WorkerThread.waitImei.size(),
                        WorkerThread.tc65Settings.size(),
                        WorkerThread.atmSettings.size(),
                        WorkerThread.updateFirmware.size(),
                        NIOAppServer.changeRequests.size(),
                        NIOAppServer.pendingData.size(),
                        WorkerAppThread.queueEvent.size(),
                        WorkerAppThread.serverChannels.size(),
                        WorkerAppThread.clientChannels.size()},
                    true);
            // Takes all live threads from the keys of the stack-trace map and joins each thread's
            // toString with ". " into one log entry.
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
            String threads = "";
            for (int i = 0; i < threadArray.length; i++) {
                threads += threadArray[i].toString() + ". ";
            }
            log(Level.INFO, "<b><center>THREADS</center></b><br>" + threads, new Object[]{}, true);
        }
    });

    /**
     * Fires every 60,000 ms. A channel whose last keepAlives timestamp is older than
     * keepaliveTimeout (120,000 ms) counts as stale, so a channel last active at time t is dropped
     * on the first tick after t + 120 s; depending on tick timing that can be up to about 180 s of
     * silence.
     */
    private Timer keepAliveTimer = new Timer(60000, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // Stale channels and their IMEIs are collected into two parallel lists first and
            // broken afterwards, so index i of both lists always refers to the same connection.
            ArrayList<SocketChannel> staleChannels = new ArrayList<>();
            ArrayList<String> staleImeis = new ArrayList<>();
            if (!keepAlives.isEmpty()) {
                for (ConcurrentHashMap.Entry<SocketChannel, Date> entry : keepAlives.entrySet()) {
                    // The cutoff is now minus keepaliveTimeout; before() is strict, so a timestamp
                    // exactly at the cutoff survives this tick.
                    if (entry.getValue().before(new Date(new Date().getTime() - keepaliveTimeout))) {
                        staleChannels.add(entry.getKey());
                        // For a channel that never identified itself, imeiOnline has no entry and
                        // null is stored; breakConnection then works from the channel alone.
                        staleImeis.add(imeiOnline.get(entry.getKey()));
                    }
                }
            }

            // With more than one stale channel, the disconnection entries are written in batch
            // mode and flushed once by executeBatchDisconnect after the loop, on the db executor
            // that adds them.
            boolean batch = (staleChannels.size() > 1);
            for (int i = 0; i < staleChannels.size(); i++) {
                // The state change is reported to ModemThread before breakConnection clears the
                // connection's maps.
                ModemThread.addDevStateChanged(staleImeis.get(i), System.currentTimeMillis(), false);
                breakConnection(staleImeis.get(i), staleChannels.get(i), batch);
            }
            if (batch) {
                WorkerThread.dbExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DBHelper.executeBatchDisconnect();
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    });

    /**
     * Primary listen address and port, bound by initSelector during construction.
     */
    private InetAddress hostAddress;
    private int port;

    /**
     * These stay null unless the five-argument constructor is used; only then does initSelector
     * open a second listening channel.
     */
    private InetAddress secondHostAddress = null;
    private Integer secondPort = null;

    /**
     * Static so closeAll can close the listeners at shutdown without an instance.
     */
    private static ServerSocketChannel serverChannel;
    private static ServerSocketChannel secondServerChannel;
    /**
     * Shared by every listener and device channel; send wakes it after queuing a change request,
     * so a blocked select returns and the request is applied.
     */
    public static Selector selector;

    /**
     * One 8192-byte buffer reused for every read on the selector thread, so a single read delivers
     * at most 8192 bytes; read copies the bytes out before passing them on, so the next read can
     * clear it.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    /**
     * Interest-op changes requested by other threads; run applies them on the selector thread
     * before each select, holding the list's lock while iterating.
     */
    private static final List<ChangeRequest> changeRequests
            = Collections.synchronizedList(new LinkedList<ChangeRequest>());
    /**
     * Outgoing data per channel in insertion order (the false argument disables access order).
     * send and the end of write both lock this map, so queuing new arrays and removing a drained
     * entry cannot interleave.
     */
    public static final Map<SocketChannel, DevData> pendingData
            = Collections.synchronizedMap(new LinkedHashMap<SocketChannel, DevData>(100, 0.75f, false));

    /**
     * Time of the last accept, read or completed write per channel; keepAliveTimer checks it and
     * closeAll closes every channel listed here.
     */
    public static final ConcurrentHashMap<SocketChannel, Date> keepAlives
            = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Milliseconds without activity after which keepAliveTimer breaks a connection.
     */
    public static final int keepaliveTimeout = 120000;
    /**
     * imeiOnline and onlineImei are inverse maps; breakConnection compares onlineImei's channel
     * with the one being closed so that closing an old channel does not undo a newer connection of
     * the same device.
     */
    public static final ConcurrentHashMap<SocketChannel, String> imeiOnline
            = new ConcurrentHashMap<>(100, 0.75f, 1);//{connection:imei}
    public static final ConcurrentHashMap<String, SocketChannel> onlineImei
            = new ConcurrentHashMap<>(100, 0.75f, 1);//{imei:connection}
    public static boolean useComs = false;
    /**
     * Running total of bytes read plus bytes written per channel; breakConnection passes this
     * total to the disconnection entry and then removes it.
     */
    public static final Map<SocketChannel, Integer> traffic
            = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Set false by main when config.properties contains mode=secondary.
     */
    public static boolean mainMode = true;
    /**
     * A device's remote-settings attempt count must exceed this value, so with 2 it must reach 3,
     * before it is dropped from the settings lists.
     */
    public static int maxRemAttempts = 2;

    static final boolean toLog = false;
	private static final Logger log = null;

    public static FileHandler handler;
    /**
     * Set by main from config/64.ini: true when the file's first line is "+" or when the file
     * cannot be read.
     */
    public static boolean serv64 = false;
    public static final String version = "2.0";
    private static DateFormat df = DateFormat.getDateTimeInstance();
     static final boolean toOut = false;
    /**
     * initSelector retries binding every second, so construction blocks until the primary address
     * and port can be bound.
     */
    public NIOServer(InetAddress hostAddress, int port, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        selector = this.initSelector();
    }

    /**
     * Also opens the second listener; a bind failure there is logged and reported as an event but
     * does not stop the primary server.
     */
    public NIOServer(InetAddress hostAddress, int port, InetAddress secondHostAddress, int secondPort, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        this.secondHostAddress = secondHostAddress;
        this.secondPort = secondPort;
        selector = this.initSelector();
    }
    
    /**
     * Looks up the device's current channel and does nothing when the device is not online.
     */
    public static void breakConnection(String imei) {
        SocketChannel socketChannel = onlineImei.get(imei);
        if (socketChannel != null) {
            out("WILL break connection");
            breakConnection(imei, socketChannel);
        }
    }

    public static void breakConnection(final String imei, SocketChannel socketChannel) {
        breakConnection(imei, socketChannel, false);
    }

    /**
     * Either argument may be null; the missing one is filled from imeiOnline or onlineImei.
     * Database work (disconnection entry, state 0, foreign-service notice, onlineImei removal)
     * runs only for a known IMEI still mapped to this channel. Channel cleanup runs for any
     * non-null channel. Example: device X reconnects on channel B while old channel A times out;
     * for (X, A), onlineImei maps X to B, so imei becomes null and only A's entries are cleared.
     */
    public static void breakConnection(String imei, SocketChannel socketChannel, final boolean batch) {
        if (imei == null && socketChannel != null) {
            imei = imeiOnline.get(socketChannel);
        }
        if (socketChannel == null && imei != null) {
            socketChannel = onlineImei.get(imei);
        }
        // A device that is connected again on another channel keeps its state, mapping and
        // connection entry; only this channel is cleared.
        if (imei != null && onlineImei.get(imei) != null && onlineImei.get(imei) != socketChannel) {
            imei = null;
        }
        if (imei != null) {
            // Time and traffic are captured before the task is queued because the traffic entry is
            // removed right afterwards, possibly before the executor runs the task.
            final long now = System.currentTimeMillis();
            final Integer traf = traffic.get(socketChannel);
            final String im = imei;
            WorkerThread.dbExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        DBHelper.addGPRSDisconnectionEntry(im, traf, now, batch);
                    } catch (SQLException ex) {
                        NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                    }
                }
            });
            traffic.remove(socketChannel);
            try {
                // State 0 is written synchronously on the calling thread, unlike the disconnection
                // entry, which goes through dbExecutor.
                DBHelper.setState(imei, 0);
                ForeignService.addDevChanged(imei);
            } catch (SQLException ex) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
            }
            onlineImei.remove(imei);
        }
        if (socketChannel != null) {
            // Removing the pendingData entry discards anything still queued for this channel.
            pendingData.remove(socketChannel);
            traffic.remove(socketChannel);

            imeiOnline.remove(socketChannel);
            keepAlives.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.notAuthYet.remove(socketChannel);
            WorkerThread.waitImei.remove(socketChannel);
            WorkerThread.encapsProtocols.remove(socketChannel);
            WorkerThread.dataFromDev.remove(socketChannel);

            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.pollingAnswers.remove(socketChannel);
            // A pending task that would set the device state after a data send is cancelled and
            // removed, so it cannot run for a connection that is gone.
            TimerTask tt = NIOAppServer.devStateTimerTasks.get(socketChannel);
            if (tt != null) {
                tt.cancel();
                NIOAppServer.devStateTimerTasks.remove(socketChannel);
            }
            // A channel bound to a device address releases that address's port mapping; when app
            // sockets are not opened at start, the app-side TCP listener for that address is
            // stopped as well.
            Device.Address adress = WorkerThread.devicesForPorts.remove(socketChannel);
            if (adress != null) {
                WorkerThread.portsForDevices.remove(adress);
                if (!WorkerThread.openServerSocketsOnStart) {
                    WorkerThread.stopAppTCPThread(adress);
                }
            }
            // Cancelling the key takes the channel out of the selector at its next select; keyFor
            // returns null when the channel was never registered with this selector.
            if (socketChannel.keyFor(selector) != null) {
                socketChannel.keyFor(selector).cancel();
            }
            // Close errors are ignored because the channel is discarded either way.
            try {
                socketChannel.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Opens the selector and a non-blocking primary listener registered for accepts. SO_REUSEADDR
     * is set before binding so the port can be rebound while earlier connections are still in
     * TIME_WAIT. Binding is retried every second until it succeeds, and the error event is
     * recorded only on the first failure, so a port held by another process only delays startup.
     */
    private Selector initSelector() throws IOException {
        // Create a new selector
        Selector socketSelector = SelectorProvider.provider().openSelector();
        // Create a new non-blocking server socket channel
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);

        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // Bind the server socket to the specified address and port
        InetSocketAddress isa = new InetSocketAddress(hostAddress, port);
        //retry binding until it succeeds, report the failure only once
        boolean first = true;
        while (true) {
            try {
                serverChannel.socket().bind(isa);
                serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException ex) {
                if (first) {
                    DBHelper.addEventMessage(DBHelper.language[21], org.apache.log4j.Level.ERROR);
                    first = false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                continue;
            }
            break;
        }
        //second channel
        if (secondHostAddress != null && secondPort != null) {
            // The second listener gets one bind attempt; on BindException it stays unregistered
            // and only the primary port accepts connections.
            secondServerChannel = ServerSocketChannel.open();
            secondServerChannel.configureBlocking(false);

            InetSocketAddress isa2 = new InetSocketAddress(secondHostAddress, secondPort);
            try {
                secondServerChannel.socket().bind(isa2);
                secondServerChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
            } catch (BindException ex) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                DBHelper.addEventMessage(DBHelper.language[23], org.apache.log4j.Level.ERROR);
            }
        }

        return socketSelector;
    }

    /**
     * Closes every channel that has a keepAlives entry and both listeners, ignoring IO errors; the
     * map entries themselves are left in place.
     */
    public static void closeAll() {
        if (keepAlives != null) {
            for (ConcurrentHashMap.Entry<SocketChannel, Date> entry : keepAlives.entrySet()) {
                try {
                    
                        entry.getKey().close();
                    
                } catch (IOException ex) {
                }
            }
        }
        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException ex) {
            
        }
        if (secondServerChannel != null) {
            try {
                secondServerChannel.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Queues bytes for a channel and asks the selector thread to add write interest. A null socket
     * or null data is ignored. A new DevData takes the IMEI known for the channel at this moment.
     * For an entry already queued, fromApp can only turn isData on, so one app-originated send in
     * a batch makes the whole batch count as app data.
     */
    public static void send(SocketChannel socket, byte[] data, boolean fromApp) {
        if (socket == null || data == null) {
            return;
        }
        synchronized (pendingData) {
            DevData dd = pendingData.get(socket);
            if (dd == null) {
                dd = new DevData(imeiOnline.get(socket), fromApp);
            } else {
                if (fromApp) {
                    dd.isData = fromApp;
                }
            }
            dd.data.add(data);
            pendingData.put(socket, dd);
        }
        // Type 2 is the only change type run handles, by setting the key's interest ops; the
        // request is added after the pendingData lock is released.
        changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
        NIOServer.selector.wakeup();
    }

    /**
     * Accepted device sockets are non-blocking, have Nagle's algorithm disabled and are registered
     * for reads; the keepAlives entry starts the idle clock, so a connection that never sends
     * anything is dropped by keepAliveTimer.
     */
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        socketChannel.register(selector, SelectionKey.OP_READ);
        keepAlives.put(socketChannel, new Date());
    }

    /**
     * Removes a device from the pending TC65 settings list and records a settings entry with code
     * 1 when ondevice is true and 2 otherwise; a database error is logged and does not stop the
     * removal. When the list becomes empty the settings report is signalled.
     */
    public static void removeFromTC65(String imei, boolean ondevice) {
        WorkerThread.tc65Settings.remove(imei);
        try {
            if (ondevice) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            } else {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
            }
        } catch (SQLException | IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        }
        if (WorkerThread.tc65Settings.isEmpty()) {
            ServiceThread.settingsReportReady();
        }
    }

    /**
     * Same steps as removeFromTC65 for the ATM settings list, except errors are printed; both
     * lists signal the same settings report when empty.
     */
    public static void removeFromATM(String imei, boolean ondevice) {
        out("removeFromATM");
        WorkerThread.atmSettings.remove(imei);
        try {
            if (ondevice) {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            } else {
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
            }
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }
        if (WorkerThread.atmSettings.isEmpty()) {
            out("atmSettingsEmpty");
            ServiceThread.settingsReportReady();
        }
    }

    /**
     * Checks the TC65 list first and the ATM list only when the device is not in the TC65 list.
     * The device is removed and its counter cleared only after its attempt count exceeds
     * maxRemAttempts: with the default of 2, counts of 1 or 2 leave it queued and 3 removes it.
     */
    public static void manageRemoteSettingsErrorOccured(String imei, boolean ondevice) {
        out("manageRemoteSettingsErrorOccured");
        if (WorkerThread.tc65Settings.get(imei) != null){
            if (WorkerThread.RemoteSettingsTC65.attempts.get(imei) > maxRemAttempts) {
                removeFromTC65(imei, ondevice);
                WorkerThread.RemoteSettingsTC65.attempts.remove(imei);
            }
        } else {
            if (WorkerThread.atmSettings.get(imei) != null) {
                if (WorkerThread.RemoteSettingsATM.attempts.get(imei) > maxRemAttempts) {
                    removeFromATM(imei, ondevice);
                    WorkerThread.RemoteSettingsATM.attempts.remove(imei);
                }
            }
        }
    }

    /**
     * Firmware-update counterpart: records code 4 when ondevice is true and 3 otherwise, and
     * signals updReportReady once updateFirmware is empty.
     */
    public static void removeFromUpd(String imei, boolean ondevice) {
        WorkerThread.updateFirmware.remove(imei);
        try {
            if (ondevice) {
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 4);
            } else {
                DBHelper.addUpdFirmEntry(DBHelper.getDevice(imei), 3);
            }
        } catch (SQLException | IOException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
        }
        if (WorkerThread.updateFirmware.isEmpty()) {
            ServiceThread.updReportReady();
        }
    }

    /**
     * Unlike a settings error, an update error removes the device at once, with no attempt count.
     */
    public static void manageRemoteUpdateErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.updateFirmware.get(imei) != null) {
            removeFromUpd(imei, ondevice);
        }
    }

     /**
      * Runs on the selector thread for readable keys. An IO error or end of stream breaks the
      * connection. Otherwise the bytes are added to traffic, copied into a new array of exactly
      * numRead bytes, the keepalive is refreshed, and the array is passed to
      * WorkerThread.processMessage on this same thread.
      */
     private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        // Clear out our read buffer so it's ready for new data
        this.readBuffer.clear();
        // Attempt to read off the channel
        int numRead;
        try {
            numRead = socketChannel.read(this.readBuffer);
        } catch (IOException e) {
            String imei = imeiOnline.get(socketChannel);
            breakConnection(imei, socketChannel);
            // Errors whose message contains either fragment are not logged; String.valueOf turns a
            // null message into "null", so contains never throws.
            if (!String.valueOf(e.getMessage()).contains("принудительно") && !String.valueOf(e.getMessage()).contains("by peer")) {
                NIOServer.log(Level.INFO, "Device {0} ex in read function {1}.", new Object[]{imei, Ex.stack(e)});
            }
            return;
        }
        // After the flip the limit equals the bytes read; the copy below reads the backing array
        // from index 0 directly, which works because clear reset the position to 0.
        this.readBuffer.flip();
        if (numRead == -1) {
            String imei = imeiOnline.get(socketChannel);
            breakConnection(imei, socketChannel);
            return;
        }

        // The first read creates the counter at 0; for example, reading 100 bytes on a counter of
        // 250 leaves 350.
        if (traffic.get(socketChannel) == null) {
            traffic.put(socketChannel, 0);
        }
        traffic.put(socketChannel, traffic.get(socketChannel) + numRead);

        // Hand the data off to our worker thread
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);
        
        keepAlives.put(socketChannel, new Date());
        
            WorkerThread.processMessage(socketChannel, actualMessage);
        
    }

    /**
     * Runs on the selector thread for writable keys and sends the channel's queued arrays. When
     * the queue drains, the entry is removed. For app data, the device state is set to 2 unless a
     * timer is already pending, and a 15,000 ms timer then sets it to 1. Each later app send
     * replaces the timer, so state 1 arrives 15 s after the last such send. Except on the early
     * returns, interest goes back to OP_READ.
     */
    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        DevData dd = pendingData.get(socketChannel);
        if (dd != null) {
            if (!dd.data.isEmpty()) {
                // Queued arrays are written in the order they were added, and each is dropped
                // once it is written whole; what the socket did not take stays first in the queue
                // for the next write. The traffic counter adds the byte count that write actually
                // returned.
                while (!dd.data.isEmpty()) {
                    if (dd.data.get(0) != null) {
                        try {
                            ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                            int written = socketChannel.write(buf);
                            if (traffic.get(socketChannel) == null) {
                                traffic.put(socketChannel, 0);
                            }
                            traffic.put(socketChannel, traffic.get(socketChannel) + written);
                            // Example: if the socket takes 6,000 of a 10,000-byte array, the last
                            // 4,000 bytes replace the head and the method returns with write
                            // interest still set, so the next select resumes the write.
                            if (buf.hasRemaining()) {
                                dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                                return;
                            }
                        } catch (IOException ex) {
                            // A write failure breaks the connection and returns before the
                            // interest change at the end, which would otherwise act on the
                            // cancelled key.
                            String imei = imeiOnline.get(socketChannel);
                            breakConnection(imei, socketChannel);
                            if (!String.valueOf(ex.getMessage()).contains("принудительно") && !String.valueOf(ex.getMessage()).contains("by peer")) {
                                NIOServer.log(Level.INFO, "Device {0} ex in write function {1}.", new Object[]{imei, Ex.stack(ex)});
                            }
                            return;
                        }
                    }
                    // Reached after a full write or for a null head, which is dropped without
                    // writing.
                    dd.data.remove(0);
                }

                // data that send added after the loop stays queued
                synchronized (pendingData) {
                    if (dd.data.isEmpty()) {
                        pendingData.remove(socketChannel);
                    }
                }
                if (dd.isData) {
                    final DevData fdd = dd;
                    // An existing timer means the state is already 2, so it is only cancelled and
                    // replaced; without one, the state is set to 2 here first.
                    TimerTask prev = NIOAppServer.devStateTimerTasks.get(socketChannel);
                    if (prev != null) {
                        prev.cancel();
                    } else {
                        try {
                            DBHelper.setState(dd.imei, 2);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    TimerTask tt = new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                DBHelper.setState(fdd.imei, 1);
                                // remove with both key and value deletes the entry only while it
                                // still maps to this task, so a newer task registered meanwhile
                                // stays.
                                NIOAppServer.devStateTimerTasks.remove(socketChannel, this);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Registered in devStateTimerTasks so the next app write and breakConnection
                    // can cancel it.
                    NIOAppServer.dataTimer.schedule(tt, 15000);
                    NIOAppServer.devStateTimerTasks.put(socketChannel, tt);
                }
            }
        }
        // A completed write counts as activity for keepAliveTimer.
        keepAlives.put(socketChannel, new Date());
        // Switch back to listening for data
        key.interestOps(SelectionKey.OP_READ);
    }

    @Override
    public void run() {
        keepAliveTimer.start();
        memorySnapshotTimer.start();
        int selectFailures = 0;
        while (true) {
            // Process pending change requests
            if (!changeRequests.isEmpty()) {
                // The unlocked isEmpty check lets a pass with no requests skip the lock; iteration
                // itself must hold the synchronized list's lock.
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator<ChangeRequest> changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();
                            switch (change.type) {
                                case 2:
                                    SelectionKey key = change.socket.keyFor(selector);
                                    // No key means the channel is not registered with this
                                    // selector; the channel is closed and its request dropped.
                                    if (key == null) {
                                        //socket closed
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                        }
                                        changes.remove();
                                        continue;
                                    }
                                    // Keys that are no longer valid are skipped, since setting
                                    // interest ops on a cancelled key throws
                                    // CancelledKeyException.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                            }
                            changes.remove();
                        }
                        changeRequests.clear();
                    }
                }
            }
            try {
                selector.select();
            } catch (IOException ex) {
                // Only the first select failure is printed; the loop then retries immediately.
                if (selectFailures == 0) {
                    ex.printStackTrace();
                    selectFailures++;
                }
                continue;
            }
            // Iterate over the set of keys for which events are available
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = selectedKeys.next();
                    // Selected keys must be removed by hand, or the same event would be handled
                    // again on the next pass.
                    selectedKeys.remove();
                    
                    if (key.isAcceptable()) {
                        try {
                            // Accept failures are ignored so a single bad connection does not stop
                            // the loop.
                            this.accept(key);
                        } catch (IOException ex) {
                        }
                        continue;
                    }
                    if (key.isReadable()) {
                        read(key);
                        continue;
                    }
                    
                    if (key.isWritable()) {
                        this.write(key);
                        continue;
                    }
                    
                } catch (CancelledKeyException ex) {
                }
            }
        }
    }

    /**
     * On Windows this returns the data folder under ALLUSERSPROFILE, creating it with config and
     * lang subfolders on first use; on other systems the prefix is empty, so paths resolve against
     * the working directory.
     */
    public static String getAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\Vendor_App\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
            }
            return path;
        } else {
            return "";
        }
    }

    /**
     * True only on Windows when an older layout must be moved: the ChannelServer database exists
     * in the working directory and the data folder is either just created or lacks the
     * imported.ini marker.
     */
    public static boolean needImportWritables() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            return false;
        }
        String path = System.getenv("ALLUSERSPROFILE") + "\\Vendor_App\\";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            return new File("ChannelServer").exists();
        } else if (new File("ChannelServer").exists() && !(new File(path + "imported.ini").exists())) {
            return true;
        }
        return false;
    }

    /**
     * Copies config, the selected language file, the ChannelServer database and config.properties
     * into the data folder. It then deletes the listed ini files, the language file and the
     * database from the working directory, and finally writes imported.ini so needImportWritables
     * returns false next time. main calls this only after needImportWritables confirmed the
     * database file exists, which copyFile requires.
     */
    public static void importWritables() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "\\Vendor_App\\";
        File conf = new File("config");
        if (conf.exists()) {
            FileUtils.copyDirectory(conf, new File(path + "config"));
            FileUtils.deleteQuietly(new File("config\\com.ini"));
            FileUtils.deleteQuietly(new File("config\\license.ini"));
            FileUtils.deleteQuietly(new File("config\\ports.ini"));
            FileUtils.deleteQuietly(new File("config\\short.ini"));
            FileUtils.deleteQuietly(new File("config\\showCom.ini"));
            FileUtils.deleteQuietly(new File("config\\ipport.ini"));
        }
        File lang = new File("lang\\selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang\\selected.ini"));
            FileUtils.deleteQuietly(lang);
        }
        File db = new File("ChannelServer");
        FileUtils.copyFile(db, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(db);
        FileUtils.deleteQuietly(new File("remoteControl"));
        File prop = new File("config.properties");
        if (prop.exists()) {
            FileUtils.copyFile(prop, new File(path + "config.properties"));
        }
        new File(path + "imported.ini").createNewFile();

    }

    /**
     * The data folder itself must already exist, since mkdir creates only one level.
     */
    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\Vendor_App\\";
        new File(path + "config").mkdir();
        new File(path + "lang").mkdir();
    }

    /**
     * Flushes GPRS statistics, marks all devices offline and closes the database, ignoring any
     * exception so the socket, service and COM-port teardown below still runs.
     */
    public static void finishAppCorrectly() {
        try {
            DBHelper.flushGPRSStats();
            DBHelper.setAllOffline();
            DBHelper.close();
        } catch (Exception ex) {

        }
        NIOAppServer.closeAll();
        NIOServer.closeAll();
        ServiceThread.closeAll();
        ModemThread.closeComPort();
    }

    /**
     * Registers the shutdown hook first so finishAppCorrectly runs on a normal JVM exit, then
     * loads the language strings that later event messages index into.
     */
    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                finishAppCorrectly();
            }
        });

        ParseFiles.dumpVersion();
        DBHelper.loadLanguage();
        if (needImportWritables()) {
            try {
                importWritables();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The old SQLite database is migrated once: it is dumped while the mysqlimp.ini marker is
        // absent, loaded into MySQL after connecting, then deleted and the marker written.
        boolean needExportToMysql = (new File(getAppDir() + "ChannelServer").exists() && !(new File(getAppDir() + "mysqlimp.ini").exists()));
        boolean needImportFromFiles = false;
        if (needExportToMysql) {
            try {
                needImportFromFiles = DBHelper.connectSQLite();
                DBHelper.dumpSqlite();
                DBHelper.close();
            } catch (SQLException | ClassNotFoundException | IOException ex) {
                ex.printStackTrace();
                NIOServer.log(Level.SEVERE, "Exception connecting to DB: {0}.", new Object[]{Ex.stack(ex)});
            }
        }

        String[] dbParams = null;
        // Polls every second until the database parameters can be read; main waits here as long as
        // they are missing.
        while (dbParams == null) {   
            dbParams = ParseFiles.getDbParams();
        if (dbParams == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
        boolean firstConnect = true;
        // Retries the MySQL connection every 2 s and reports only the first failure; every path
        // after a successful connect ends in break, so only connection failures repeat this loop.
        while (true) {
            try {
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3]);
            } catch (IOException | SQLException e) {
                if (firstConnect) {
                    e.printStackTrace();
                    DBHelper.addEventMessage(DBHelper.language[92] + " " + e.getMessage(), org.apache.log4j.Level.ERROR);
                    firstConnect = false;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            try {
                // The old database is deleted and the marker created only when loading the dump
                // succeeded, so a failed load is retried on the next start.
                if (needExportToMysql && DBHelper.loadDbFromDump()) {
                    FileUtils.deleteQuietly(new File(getAppDir() + "ChannelServer"));
                    try {
                        new File(getAppDir() + "mysqlimp.ini").createNewFile();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException | SQLException e) {
                e.printStackTrace();
            }
            // An empty user table receives a default administrator account so the application can
            // be logged into.
            if (DBHelper.isUsersEmpty()) {
                try {
                    DBHelper.addUser("admin", "5492", 0);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // The report import runs on its own thread after a 10 s delay, so it does not hold up
            // server start.
            if (needImportFromFiles) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                        }
                        DBHelper.importRepsToDB();
                    }
                }.start();
            }
            // A missing or unreadable config.properties is recreated with mode=main, and main mode
            // is used.
            Properties prop = new Properties();
            try {
                try (FileInputStream in = new FileInputStream(getAppDir() + "config.properties")) {
                    prop.load(in);
                }
                if ("secondary".equals(prop.getProperty("mode"))) {
                    mainMode = false;
                }
            } catch (IOException e) {
                prop.setProperty("mode", "main");
                mainMode = true;
                try (FileOutputStream out = new FileOutputStream(getAppDir() + "config.properties")) {
                    prop.store(out, null);
                } catch (IOException ex) {
                }
            }
            try {
                int client = 0;
                int devices = 0;
                int secondDevices = 0;
                String devicesIp = null;
                String clientIp = null;
                String secondDevicesIp = null;
                String csdIp = "";
                int csdPort = 0;
                int comStart = -1;
                String fileName = getAppDir() + "config/com.ini";
                String com;
                // A first line of "yes" enables COM ports and any other line leaves them off; if
                // the file cannot be read it is written with "yes" and COM ports are enabled.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
                    com = br.readLine();
                    if (com.equals("yes")) {
                        useComs = true;
                    }
                } catch (IOException ex) {
                    com = "yes";
                    useComs = true;
                    try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
                        pw.write(com);
                    }
                }
                // Read relative to the working directory, not getAppDir.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config/64.ini"), "UTF-8"))) {
                    String s64 = br.readLine();
                    if (s64.equals("+")) {
                        serv64 = true;
                    } else {
                        serv64 = false;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    serv64 = true;
                }
                BufferedReader br = null;
                InputStream is = null;
                InputStreamReader isr = null;
                // Polls config/ports.ini every second until it parses. Expected lines: device IP,
                // device port, client IP, client port, second device IP, second device port,
                // optional CSD IP and port, two skipped lines, and an optional newMode number. A
                // read error or non-numeric port restarts the loop after closing the stream.
                while (true) {
                    try {
                        Thread.sleep(1000);
                        fileName = getAppDir() + "config/ports.ini";
                        is = new FileInputStream(fileName);
                        isr = new InputStreamReader(is, "UTF-8");
                        br = new BufferedReader(isr);
                        devicesIp = br.readLine().trim();
                        devices = Integer.parseInt(br.readLine().trim());
                        clientIp = br.readLine().trim();
                        client = Integer.parseInt(br.readLine().trim());
                        secondDevicesIp = br.readLine().trim();
                        secondDevices = Integer.parseInt(br.readLine().trim());
                        try {
                            csdIp = br.readLine().trim();
                            csdPort = Integer.parseInt(br.readLine().trim());
                        } catch (IOException | NumberFormatException | NullPointerException e) {
                            csdIp = "";
                            csdPort = 0;
                        }
                        br.readLine();
                        br.readLine();
                        String newMode = br.readLine();
                        if (newMode != null) {
                            WorkerThread.newMode = Integer.parseInt(newMode.trim());
                        }
                        br.close();
                        isr.close();
                        is.close();
                    } catch (IOException | InterruptedException | NumberFormatException ex) {
                        IOUtils.closeQuietly(is);
                        continue;
                    }
                    // Rules fields used: index 0 as IP, 2 and 3 as ports, 4 as the first COM
                    // number; when index 4 is missing or not a number, comStart stays -1 and
                    // setComStartNumber is not called.
                    String[] params = ParseFiles.getRules();
                    try {
                        comStart = Integer.parseInt(params[4]);
                    } catch (NumberFormatException | NullPointerException e) {
                    }
                    if (params != null) {
                        WorkerThread.rulesIp = params[0];
                        WorkerThread.rulesPort1 = Integer.valueOf(params[2]);
                        WorkerThread.rulesPort2 = Integer.valueOf(params[3]);
                    }
                    if (comStart > -1) {
                        Com0Com.setComStartNumber(comStart);
                    }
                    // An empty or missing delivery-settings list turns delivery off.
                    LinkedList<String> delSet = ParseFiles.getDeliverySettings();
                    if (delSet != null && !delSet.isEmpty()) {
                        ModemThread.setDeliverySettings(delSet);
                    } else {
                        ModemThread.deliveryOn = false;
                    }
                    WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();

                    NIOServer nioServer;
                    WorkerThread worker = new WorkerThread();
                    // A second listener is opened only when a second IP is given and its port is
                    // non-zero.
                    if (secondDevicesIp != null && !secondDevicesIp.isEmpty() && secondDevices != 0) {
                        nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, InetAddress.getByName(secondDevicesIp), secondDevices, worker);
                    } else {
                        nioServer = new NIOServer(InetAddress.getByName(devicesIp), devices, worker);
                    }
                    // Each component runs on its own non-daemon thread, so the JVM keeps running
                    // after main returns.
                    new Thread(worker).start();
                    new Thread(nioServer).start();

                    new Thread(new WorkerAppThread()).start();

                    new Thread(new ServiceThread(worker, clientIp, client)).start();
                    new Thread(new ModemThread()).start();
                    new Thread(new NIOAppServer(WorkerThread.openServerSocketsOnStart)).start();
                    new Thread(new AvoidMemoryLeaks()).start();
                    break;
                }
            } catch (HeadlessException | IOException | SQLException e) {
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
              
                break;
            }
            break;
        }
    
        
    }
}
