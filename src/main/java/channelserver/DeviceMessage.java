/*
 * Carries one chunk of bytes read from a socket channel together with its message kind;
 * WorkerAppThread queues application data this way.
 */
package channelserver;

import enums.MessageType;

import java.nio.channels.SocketChannel;

public class DeviceMessage {

    public SocketChannel socket;
    private byte[] data;
    private MessageType type;

    public DeviceMessage(SocketChannel socket, byte[] data, MessageType type) {
        this.socket = socket;
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public MessageType getType() {
        return type;
    }
}
