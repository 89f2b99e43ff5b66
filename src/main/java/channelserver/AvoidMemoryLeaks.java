/*
 * Runs as an endless background task that, every twelve hours, drops entries from shared
 * per-connection maps held as static fields of NIOServer, WorkerThread and NIOAppServer when their
 * SocketChannel no longer counts as live. Device-side maps are checked against the keys of
 * NIOServer.keepAlives, while the app-side pending-data and channel-to-address maps are checked
 * against the values of WorkerAppThread.clientChannels. The sleep length, 3600 * 1000 * 12 =
 * 43,200,000 milliseconds, fits easily in an int. Each sweep is a separate pass over one map, and
 * all removals add to one running total.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * There is a possibility that in some cases SocketChannel and related data fail to
 * be removed from some maps upon ending the socket connection. This is supposed
 * to clear these maps every 12 hours.
 *
 */
public class AvoidMemoryLeaks implements Runnable{
    // 12 hours
    final int sleepTime = 3600 * 1000 * 12; 
    
    /**
     * Never returns, and each pass sleeps first, so the first sweep happens twelve hours after the
     * thread starts, not at start-up.
     */
    @Override
    public void run() {
        // Total number of removed entries since start
        int count = 0; 
        
        while(true){
            // An interrupt only cuts the current sleep short: the exception is swallowed, the
            // sweep below runs at once, and then the loop sleeps again.
            try{Thread.sleep(sleepTime);}catch (InterruptedException e){}
            
            // Entries are dropped through the iterator's own remove, which is how Java collections
            // allow removal during iteration. Every device-side map below follows the same rule:
            // an entry stays only while its channel is a key of keepAlives.
            Iterator<Map.Entry<SocketChannel, DevData>> it = NIOServer.pendingData.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, String>> it2 = NIOServer.imeiOnline.entrySet().iterator();
            while(it2.hasNext()){
                Map.Entry<SocketChannel, String> entry = it2.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it2.remove();
                   count++;
                }
            }
            
            // onlineImei maps the other way, from a string to a channel, so here the channel to
            // test is the entry's value rather than its key.
            Iterator<Map.Entry<String, SocketChannel>> it3 = NIOServer.onlineImei.entrySet().iterator();
            while(it3.hasNext()){
                Map.Entry<String, SocketChannel> entry = it3.next();
                if(!NIOServer.keepAlives.containsKey(entry.getValue())){
                   it3.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, Integer>> it4 = NIOServer.traffic.entrySet().iterator();
            while(it4.hasNext()){
                Map.Entry<SocketChannel, Integer> entry = it4.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it4.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, String>> it5 = WorkerThread.waitImei.entrySet().iterator();
            while(it5.hasNext()){
                Map.Entry<SocketChannel, String> entry = it5.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it5.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, String>> it6 = WorkerThread.pollingAnswers.entrySet().iterator();
            while(it6.hasNext()){
                Map.Entry<SocketChannel, String> entry = it6.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it6.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, ArrayList<String>>> it7 = WorkerThread.notAuthYet.entrySet().iterator();
            while(it7.hasNext()){
                Map.Entry<SocketChannel, ArrayList<String>> entry = it7.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it7.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, Device.Address>> it8 = WorkerThread.devicesForPorts.entrySet().iterator();
            while(it8.hasNext()){
                Map.Entry<SocketChannel, Device.Address> entry = it8.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it8.remove();
                   count++;
                }
            }
            
            // The liveness test changes here. App-side channels count as live only while they
            // appear among the values of clientChannels, which is checked with containsValue
            // rather than by key.
            Iterator<Map.Entry<SocketChannel, DevData>> it9 = NIOAppServer.pendingData.entrySet().iterator();
            while(it9.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it9.next();
                if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                   it9.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, Device.Address>> it10 = WorkerAppThread.channelsClient.entrySet().iterator();
            while(it10.hasNext()){
                Map.Entry<SocketChannel, Device.Address> entry = it10.next();
                if(!WorkerAppThread.clientChannels.containsValue(entry.getKey())){
                   it10.remove();
                   count++;
                }
            }
            
            // Back to the device-side rule: encapsProtocols, dataFromDev and serverDevices are
            // again filtered against the keys of keepAlives.
            Iterator<Map.Entry<SocketChannel, Float>> it11 = WorkerThread.encapsProtocols.entrySet().iterator();
            while(it11.hasNext()){
                Map.Entry<SocketChannel, Float> entry = it11.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it11.remove();
                   count++;
                }
            }
            
            Iterator<Map.Entry<SocketChannel, EncMessage>> it12 = WorkerThread.dataFromDev.entrySet().iterator();
             while(it12.hasNext()){
                Map.Entry<SocketChannel, EncMessage> entry = it12.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it12.remove();
                   count++;
                }
            }
             
             Iterator<Map.Entry<SocketChannel, String>> it13 = WorkerThread.serverDevices.entrySet().iterator();
             while(it13.hasNext()){
                Map.Entry<SocketChannel, String> entry = it13.next();
                if(!NIOServer.keepAlives.containsKey(entry.getKey())){
                   it13.remove();
                   count++;
                }
            }
            
            // count is never reset, so the printed figure is the total since the thread started;
            // for example, 3 removals in the first sweep and 2 in the second print 3 and then 5.
            System.out.println("TIMER REMOVED: " + count);
        }
    }
}
