/*
 * Relays bytes from application clients to devices. The four maps hold both directions of two
 * lookups, address to listening server channel and address to connected client channel, and the
 * add and close methods keep each pair in step. processMessage queues each chunk read from a
 * client. run takes the chunks one at a time, finds the client's address and hands each one to
 * sendToDevice, which SingleVCOMThread also calls directly for COM devices.
 */
package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Application side of the TCP relay: what an application sends to a device's address goes to
 * that device.
 */
public class WorkerAppThread implements Runnable {

    public static final ConcurrentHashMap<Device.Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<ServerSocketChannel, Device.Address> channelsServer = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Device.Address, SocketChannel> clientChannels = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<SocketChannel, Device.Address> channelsClient = new ConcurrentHashMap<>();
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();

    public static void addServerChannel(Device.Address address, ServerSocketChannel channel) {
        serverChannels.put(address, channel);
        channelsServer.put(channel, address);
    }

    public static void addClientChannel(Device.Address address, SocketChannel channel) {
        clientChannels.put(address, channel);
        channelsClient.put(channel, address);
    }

    /**
     * remove(address, channel) deletes the forward entry only while it still points at this
     * channel, so a newer client already registered for the same address is kept.
     */
    public static void closeClientChannel(SocketChannel channel) {
        Device.Address address = channelsClient.remove(channel);
        if (address != null) {
            clientChannels.remove(address, channel);
        }
        // Cancels the channel's registration with NIOAppServer.selector, if it has one; a failure
        // to close is ignored because the channel is dropped either way.
        SelectionKey key = channel.keyFor(NIOAppServer.selector);
        if (key != null) {
            key.cancel();
        }
        try {
            channel.close();
        } catch (IOException ex) {
        }
    }

    public static void processMessage(SocketChannel channel, byte[] data) {
        queueEvent.add(new DeviceMessage(channel, data, MessageType.DATA));
    }

    /**
     * Sends an application's chunk to the device online at that address, wrapped in a frame when
     * the device uses the encapsulated protocol. With no device online the chunk is dropped.
     */
    public static void sendToDevice(Device.Address address, byte[] data) {
        // A client channel unknown to channelsClient gives a null address, and its chunk is
        // dropped just like one for an offline device.
        SocketChannel device = address == null ? null : WorkerThread.portsForDevices.get(address);
        if (device == null) {
            return;
        }
        if (WorkerThread.devUseEnc(device)) {
            try {
                data = new EncMessage(data).getData();
            } catch (IOException ex) {
                return;
            }
        }
        NIOServer.send(device, data, true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks until a chunk is queued, so chunks go to devices in the order they
                // arrived.
                DeviceMessage m = queueEvent.take();
                sendToDevice(channelsClient.get(m.socket), m.getData());
            } catch (InterruptedException e) {
            }
        }
    }
}
