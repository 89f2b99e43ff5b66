package service;

/**
 * A command queued for a device, sent in the encapsulated protocol when it is online.
 */
public class RemoteDevCommand {

    public String command;
    public String password;
    public boolean interrupt;
    public long queued = System.currentTimeMillis();
    public int attempts = 0;

    public RemoteDevCommand(String command, String password, boolean interrupt) {
        this.command = command;
        this.password = password;
        this.interrupt = interrupt;
    }
}
