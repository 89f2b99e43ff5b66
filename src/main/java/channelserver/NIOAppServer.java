package channelserver;

import java.io.IOException;
import java.net.BindException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

/**
 * Server side of the App for connections with the Client side of the protocol.
 * 
 * 
 */
public class NIOAppServer implements Runnable{
    // The selector we'll be monitoring
    public static Selector selector;

    // A list of ChangeRequest instances
    public static final List<ChangeRequest> changeRequests = Collections.synchronizedList
            (new ArrayList<ChangeRequest>());

  // Maps a SocketChannel to its pending outgoing data
    public static final Map<SocketChannel, DevData> pendingData =  Collections.synchronizedMap
            (new LinkedHashMap<SocketChannel, DevData>(100, 0.75f, false));
    
    /**
     * Shared by all reads. Only the selector thread uses it, and read() copies the bytes out
     * before the next read clears it.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    
    /**
     * Holds, per client channel, the pending task that sets the state back to 1. write() fills it
     * and the timer thread removes entries when a task fires.
     */
    public static Map<SocketChannel, TimerTask> devStateTimerTasks = new ConcurrentHashMap<>();
    public static Timer dataTimer = new Timer();
    
    public NIOAppServer(boolean openSocketsOnStart) throws SQLException, IOException{
        initSelector(openSocketsOnStart);
    }
    
    /**
     * Opens a listening channel for each address that uses IP. The static selector is assigned
     * only at the end, so addServerSocket must not run before this returns.
     */
    public static void initSelector(boolean openSocketsOnStart) throws SQLException, IOException{
        NIOServer.out("initSelector started");
        
        Selector socketSelector = SelectorProvider.provider().openSelector();
        
        boolean firstErMes = true;
        
        Device.AddressImei[] adresses = DBHelper.getPortsAndIPs();
        
        int bindFailed = 0;
        
        for (int i = 0; i < adresses.length; i++){
            // If there is no IP in the DB, get one.
            if(adresses[i].address.isIp){
                // An IP address without a stored IP gets a free IP and port from the database.
                // These are saved for that device before any socket uses them.
                if(adresses[i].address.ip == null || adresses[i].address.ip.isEmpty()){
                    Device.Address da = DBHelper.getFreeIpAndPort();

                    // Free IP and port not found. 
                    if(da == null){
                        // Only the first failed allocation per call is logged. That device is
                        // skipped and the loop goes on.
                        if(firstErMes){
                            DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                            firstErMes = false;
                        }
                        continue;
                    }

                    DBHelper.updDevAdress(adresses[i].imei, da);
                    adresses[i].address = da;
                }
                
                if(openSocketsOnStart){
                    ServerSocketChannel serverChannel = ServerSocketChannel.open();

                    // SO_REUSEADDR takes effect only if it is set before bind.
                    serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

                    // register() rejects a channel still in blocking mode, so this call must come
                    // first.
                    serverChannel.configureBlocking(false);
                    InetSocketAddress isa = new InetSocketAddress(adresses[i].address.ip, 
                            adresses[i].address.port);

                    serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                    
                    WorkerAppThread.addServerChannel(adresses[i].address, serverChannel);
                    try{
                        serverChannel.socket().bind(isa);
                    } catch(BindException ex){
                        // Bind failures do not stop the loop, and only the first one is logged.
                        // The unbound channel is closed, or the selector would report it forever.
                        serverChannel.close();
                        bindFailed++;
                        if(bindFailed == 1)
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                    }
                }
            }
        }
        
        selector = socketSelector;
        
        NIOServer.out("initSelector done");
    }
    
    public static void addServerSocket(Device.Address address) throws IOException{
        ServerSocketChannel serverChannel = ServerSocketChannel.open();

        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        
        serverChannel.configureBlocking(false);
        InetSocketAddress isa = new InetSocketAddress(address.ip, address.port);
        
        try {
            serverChannel.socket().bind(isa);
        } catch (IOException ex) {
            serverChannel.close();
            throw ex;
        }
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        
        WorkerAppThread.addServerChannel(address, serverChannel);
    }
    
    /**
     * Each address serves one client at a time, so a new connection closes and replaces the
     * current one.
     */
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        
        Device.Address adress = WorkerAppThread.channelsServer.get(serverSocketChannel);
       

        // Closes existing client socket channel
        SocketChannel old = WorkerAppThread.clientChannels.get(adress);
        
        if(old != null)
            WorkerAppThread.closeClientChannel(old);
        
        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();
        
        // Small frames go out at once instead of waiting to be combined.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);

        // Register the new SocketChannel with our Selector,
        // indicating we'd like to be notified when there's data
        // waiting to be read
        socketChannel.register(selector, SelectionKey.OP_READ);
        
        WorkerAppThread.addClientChannel(adress, socketChannel);
    }
    
    /**
     * A failing close is printed, and the remaining channels are still closed.
     */
    public static void closeAll(){
        if(WorkerAppThread.clientChannels != null){
            for(Map.Entry<Device.Address, SocketChannel> entry : WorkerAppThread.clientChannels.entrySet()){
                try {
                    entry.getValue().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if(WorkerAppThread.serverChannels != null){
            for(Map.Entry<Device.Address, ServerSocketChannel> entry : 
                    WorkerAppThread.serverChannels.entrySet()){
                
                try {
                    entry.getValue().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        readBuffer.clear();

        // Attempt to read off the channel
        int numRead;
        
        try {
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            // The remote forcibly closed the connection, cancel
            // the selection key and close the channel.
            WorkerAppThread.closeClientChannel(socketChannel);
            
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {
            }
            return;
        }
        
        readBuffer.flip();
        
        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. Do the
            // same from our end and cancel the channel.
            try {
                socketChannel.close();
                key.cancel();
            } catch (IOException ex) {
            }
            WorkerAppThread.closeClientChannel(socketChannel);
            return;
        }
        
        // Hand the data off to our worker thread
        byte[] actualMessage = new byte[numRead];
        
        // The bytes are copied out because readBuffer is cleared on the next read. A chunk may
        // hold part of a frame or several frames.
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);
        
        WorkerAppThread.processMessage(socketChannel, actualMessage);
    }
    
    /**
     * Callable from any thread. It only queues the interest change and the data, then wakes the
     * selector. imei is used only when the channel has no queued DevData yet.
     */
    public static void send(SocketChannel socket, byte[] data, 
            String imei) {
        if(socket == null || data == null)
            return;

        synchronized (pendingData) {
            DevData dd = pendingData.get(socket);
            if(dd == null)
                dd = new DevData(imei, true);
        
            dd.data.add(data);
        
            pendingData.put(socket, dd);
        }

        // Change request type 2 switches the interest ops of the channel; it follows the data, so
        // write finds it
        changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));

        // Finally, wake up our selecting thread so it can make the required changes
        NIOAppServer.selector.wakeup();
    }

    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        DevData dd = pendingData.get(socketChannel);
        if(dd == null || dd.data == null || dd.data.isEmpty()){
            key.interestOps(SelectionKey.OP_READ);
            return;
        }

        while (!dd.data.isEmpty()) {
            // Null entries are not written but are still removed from the queue.
            if(dd.data.get(0) != null){
                try {
                    ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                    socketChannel.write(buf);
                  
                    NIOServer.out("NIOApp wrote: " + new String(dd.data.get(0)));
                    // what the socket did not take stays first in the queue for the next write
                    if (buf.hasRemaining()) {
                        dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                        return;
                    }
                    
                } catch (IOException ex) {
                    key.cancel();

                    try{
                        key.channel().close();
                    } catch (IOException exx){}

                    WorkerAppThread.closeClientChannel(socketChannel);

                    return;
                }
            }    
            dd.data.remove(0);
        }
        
        // Device state: 2 while sending, back to 1 after 15 seconds without new data
        TimerTask prev = devStateTimerTasks.get(socketChannel);
        // Suppose writes happen at 0 s and 10 s. The state is set to 2 at 0 s, the second write
        // cancels the first task, and the state returns to 1 at 25 s.
        if(prev != null)
            prev.cancel();
        else{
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
                    DBHelper.setState(dd.imei, 1);
                    devStateTimerTasks.remove(socketChannel, this);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        };

        devStateTimerTasks.put(socketChannel, tt);

        dataTimer.schedule(tt, 15000);
        
        // We wrote away all data, so we're no longer interested
        // in writing on this socket. Switch back to waiting for
        // data.
        key.interestOps(SelectionKey.OP_READ);
    }
    
    @Override
    public void run() {
        NIOServer.out("run entered");
        
        while (true) {
            // Process any pending changes
            if(!changeRequests.isEmpty()){
                synchronized (changeRequests) {
                    if(!changeRequests.isEmpty()){
                        Iterator<ChangeRequest> changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = changes.next();
                            switch (change.type) {
                                case 2:
                                    SelectionKey key = change.socket.keyFor(selector);
                                    // A channel with no key on this selector is closed and its
                                    // request is dropped.
                                    if(key == null){
                                        try{
                                            change.socket.close();
                                        } catch (IOException ex){}        
                                        changes.remove();
                                        continue;
                                    }

                                    if(key.isValid())
                                        key.interestOps(change.ops);
                                    changes.remove();
                            }
                        } 
                        changeRequests.clear();
                    }
                }
            }
            
            int readyCount = -1; 
            try {
                // selectNow never blocks, so the loop polls and sleeps 50 ms when idle. Queued
                // changes are applied within about that delay.
                readyCount = selector.selectNow();
            } catch (IOException ex) {
                continue;
            }

            if(readyCount == 0){
                try{Thread.sleep(50);}catch (InterruptedException ex){}
                continue;
            }

            // Iterate over the set of keys for which events are available
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                // A CancelledKeyException for a key closed elsewhere between select and handling
                // skips only that key.
                try{
                    SelectionKey key = selectedKeys.next();
                    // The selector never removes keys from the selected set itself, so without
                    // this the key would be handled again.
                    selectedKeys.remove();

                    // Only one operation runs per key per pass. A key that is both readable and
                    // writable is read now and written on a later pass.
                    if(key.isAcceptable()){
                        try {
                            accept(key);
                        } catch (IOException ex) {
                            // A failed accept affects only this key, and the loop continues with
                            // the rest.
                            continue;
                        }
                    }
                    else if(key.isReadable()){
                        read(key);
                    }
                    else if (key.isWritable())
                        write(key);
                } catch (CancelledKeyException ex){}
            }
        }
    }
    
}
