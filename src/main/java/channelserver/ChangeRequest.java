/*
 * Bundles a socket channel with two integers, type and ops, into one record with public fields.
 */
package channelserver;

import java.nio.channels.SocketChannel;

public class ChangeRequest {

    public SocketChannel socket;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
