/*
 * Carries a message type, an optional byte payload and a length. serialize and Deserialize turn a
 * whole message into bytes and back with Java object streams. The private of helpers build every
 * canned reply: status replies carry no data, while access level, progress, delivery settings and
 * available COM numbers travel as text.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A message between the server and a management client or foreign system, sent by Java
 * serialization.
 */
public class ServiceMessage implements Serializable {

    /**
     * Kept fixed so that a sender and a receiver built with the same class fields can read each
     * other's messages.
     */
    private static final long serialVersionUID = 1L;

    private ServiceMessageType type;
    private byte[] data;
    /**
     * Kept apart from data; the two-argument constructor sets it to data's length, or to 0 for
     * null data.
     */
    private int length;

    public ServiceMessage(ServiceMessageType type, byte[] data) {
        this(type, data, data == null ? 0 : data.length);
    }

    /**
     * length is taken as given and is not checked against data.
     */
    public ServiceMessage(ServiceMessageType type, byte[] data, int length) {
        this.type = type;
        this.data = data;
        this.length = length;
    }

    public ServiceMessageType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in the try flushes it, so toByteArray below gets the full object.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(this);
        }
        return bos.toByteArray();
    }

    public static ServiceMessage Deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Throws ClassCastException if the bytes hold some other kind of object.
            return (ServiceMessage) ois.readObject();
        }
    }

    private static ServiceMessage of(ServiceMessageType type) {
        return new ServiceMessage(type, null);
    }

    private static ServiceMessage of(ServiceMessageType type, String text) {
        // getBytes uses the platform default charset, so both ends must share that charset for
        // non-ASCII text.
        return new ServiceMessage(type, text.getBytes());
    }

    public static ServiceMessage getOKResponse() {
        return of(ServiceMessageType.OK);
    }

    public static ServiceMessage getRejectResponse() {
        return of(ServiceMessageType.REJECT);
    }

    public static ServiceMessage getNoDataResponse() {
        return of(ServiceMessageType.NODATA);
    }

    public static ServiceMessage getNoModemResponse() {
        return of(ServiceMessageType.NOMODEM);
    }

    public static ServiceMessage getErrorFileFormatResponse() {
        return of(ServiceMessageType.ERRORFILEFORMAT);
    }

    public static ServiceMessage getAccessMessage(int level) {
        return of(ServiceMessageType.ACCESS, String.valueOf(level));
    }

    public static ServiceMessage getCallReportReady() {
        return of(ServiceMessageType.CALLREPORTREADY);
    }

    public static ServiceMessage getUpdReportReady() {
        return of(ServiceMessageType.UPDREPORTREADY);
    }

    public static ServiceMessage getSettingsReportReady() {
        return of(ServiceMessageType.SETTINGSREPORTREADY);
    }

    public static ServiceMessage getSMSReportReady() {
        return of(ServiceMessageType.SMSREPORTREADY);
    }

    public static ServiceMessage getRawSmsReportReady() {
        return of(ServiceMessageType.RAWSMSREPORTREADY);
    }

    public static ServiceMessage getCommandsReportReady() {
        return of(ServiceMessageType.COMMANDSREPORTREADY);
    }

    public static ServiceMessage getDelSet(LinkedList<String> items) {
        // Items are joined by ";", so ["a", "b"] gives "a;b", and an empty list gives empty data
        // of length 0.
        return of(ServiceMessageType.DELSET, String.join(";", items));
    }

    public static ServiceMessage getProgressMessage(int left) {
        return of(ServiceMessageType.PROGRESS, String.valueOf(left));
    }

    public static ServiceMessage getAvailComs(Integer[] coms) {
        // Example: {3, 7} prints as "[3, 7]", becomes "[3;7]", and loses its brackets to give
        // "3;7"; an empty array gives "".
        String s = Arrays.toString(coms).replace(", ", ";");
        return of(ServiceMessageType.AVAILCOMS, s.substring(1, s.length() - 1));
    }
}
