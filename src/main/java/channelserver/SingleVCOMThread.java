/*
 * Keeps one device's COM endpoint open and relays through it. run opens the port, retries every
 * three seconds when that fails, and forwards each chunk it reads to WorkerAppThread.sendToDevice.
 * addDataToApp writes data for the application into the same port from other threads, and
 * interrupt closes that shared port as it stops the thread.
 */
package channelserver;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The COM side of the relay for one device: its end of a com0com pair (COM{port}); the
 * application opens the other end (COM{ip}).
 */
public class SingleVCOMThread extends Thread {

    private final Device.Address adress;
    private final String imei;
    private volatile SerialPort port;

    public SingleVCOMThread(Device.Address adress, String imei) {
        this.adress = adress;
        this.imei = imei;
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        while (!isInterrupted()) {
            SerialPort p = null;
            try {
                p = SerialPort.getCommPort("COM" + adress.port);
                // A semi-blocking read returns 0 after 500 ms without data, so the loop checks for
                // interruption at least twice a second; a negative count ends the inner loop, and
                // the port is closed and reopened.
                p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0);
            } catch (SerialPortInvalidPortException e) {
            }
            if (p == null || !p.openPort()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            port = p;
            NIOServer.out("COM" + adress.port + " opened for " + imei);
            int n;
            while (!isInterrupted() && (n = p.readBytes(buf, buf.length)) >= 0) {
                if (n > 0) {
                    // A copy is needed because the next read overwrites buf.
                    byte[] data = new byte[n];
                    System.arraycopy(buf, 0, data, 0, n);
                    WorkerAppThread.sendToDevice(adress, data);
                }
            }
            p.closePort();
        }
    }

    public void addDataToApp(byte[] data) {
        SerialPort p = port;
        // Before the first open, or after the port is closed, data for the application is dropped.
        if (p != null && p.isOpen()) {
            p.writeBytes(data, data.length);
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        SerialPort p = port;
        if (p != null) {
            p.closePort();
        }
    }
}
