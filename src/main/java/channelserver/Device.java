/*
 * Holds one device's stored identity and settings: IMEI, address, phone numbers, timetable,
 * passwords, firmware and revision, and several flags. deserializeDevices reads a serialized list
 * of such devices back from bytes. The nested Address is the value key that relay code uses to
 * find a device's channels, so getAddress, equals and hashCode must stay in agreement, and
 * AddressImei pairs such a key with an IMEI. The short constructor fills only imei and description
 * from name=value strings, while the long one sets every field in the order of its parameters.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Strings start empty rather than null, except polPass, so a device built from params returns
     * "" from its string getters.
     */
    private String imei = "", ip = "", description = "", phone1 = "", phone2 = "", otap = "",
            timetable = "", password = "", serveraddress = "", interf = "", hardware = "",
            encapsulation = "", polPass = null;
    private int state = 0, port = 0, firmware = 0, revision = 0;
    private boolean type = true, sim = false, tc65 = false, mode = false, delivery = false,
            autocommand = false;

    /**
     * Each param is name=value (imei, description); every other field keeps its empty default.
     */
    public Device(String[] params) {
        // A param without "=" is skipped and unknown names are ignored; when a name repeats, the
        // last value wins.
        for (String param : params) {
            // Limit 2 keeps any further "=" in the value: "description=a=b" gives the description
            // "a=b".
            String[] nv = param.split("=", 2);
            if (nv.length < 2) {
                continue;
            }
            if (nv[0].equals("imei")) {
                imei = nv[1];
            } else if (nv[0].equals("description")) {
                description = nv[1];
            }
        }
    }

    public Device(String imei, String ip, String description, int state, int port, boolean type,
            int firmware, boolean sim, String phone1, String phone2, String otap, String timetable,
            String password, boolean tc65, boolean mode, String serveraddress, boolean delivery,
            int revision, String interf, String hardware, String encapsulation, boolean autocommand,
            String polPass) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.state = state;
        this.port = port;
        this.type = type;
        this.firmware = firmware;
        this.sim = sim;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.otap = otap;
        this.timetable = timetable;
        this.password = password;
        this.tc65 = tc65;
        this.mode = mode;
        this.serveraddress = serveraddress;
        this.delivery = delivery;
        this.revision = revision;
        this.interf = interf;
        this.hardware = hardware;
        this.encapsulation = encapsulation;
        this.autocommand = autocommand;
        this.polPass = polPass;
    }

    public String getImei() {
        return imei;
    }

    public String getIP() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return state;
    }

    public Integer getFirmware() {
        return firmware;
    }

    public int getRevision() {
        return revision;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public String getOTAP() {
        return otap;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTC65() {
        return tc65;
    }

    /**
     * True means an IP address and false a COM pair; getAddress passes this same flag as
     * Address.isIp.
     */
    public boolean isIp() {
        return type;
    }

    public boolean getDelivery() {
        return delivery;
    }

    public boolean getPolling() {
        return autocommand;
    }

    /**
     * Builds a new Address on each call, but because Address compares by value, two calls still
     * give equal map keys.
     */
    public Address getAddress() {
        return new Address(ip, port, type);
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    /**
     * The settings a user edits are all equal.
     */
    public boolean isEqual(Device d) {
        // String fields compare null-safely; imei, state, firmware, revision and the other fields
        // not named here take no part, so a device with a changed firmware still compares equal.
        return d != null && Objects.equals(description, d.description) && type == d.type
                && Objects.equals(ip, d.ip) && port == d.port && Objects.equals(phone1, d.phone1)
                && Objects.equals(phone2, d.phone2) && Objects.equals(timetable, d.timetable)
                && Objects.equals(otap, d.otap) && Objects.equals(password, d.password)
                && tc65 == d.tc65 && delivery == d.delivery;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Device> deserializeDevices(byte[] data) throws IOException, ClassNotFoundException {
        // The outer cast fails with ClassCastException if the stream holds something other than an
        // ArrayList; the elements are not checked until they are used as Device.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (ArrayList<Device>) ois.readObject();
        }
    }

    /**
     * An application address: IP and port, or for a COM device the two COM numbers of its pair.
     */
    public static class Address {

        /**
         * For a COM pair, ip holds the application's COM number and port the relay's, since
         * SingleVCOMThread opens "COM" + port.
         */
        public String ip;
        public int port;
        public boolean isIp;

        public Address(String ip, int port, boolean isIp) {
            this.ip = ip;
            this.port = port;
            this.isIp = isIp;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Address)) {
                return false;
            }
            Address a = (Address) o;
            return port == a.port && isIp == a.isIp && Objects.equals(ip, a.ip);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal addresses find the same
            // entry in the relay's maps.
            return Objects.hash(ip, port, isIp);
        }

        @Override
        public String toString() {
            // The isIp flag is not printed, so an IP address and a COM address with the same
            // values print alike.
            return ip + ":" + port;
        }
    }

    /**
     * Pairs an address with the IMEI of the device behind it.
     */
    public static class AddressImei {

        public Address address;
        public String imei;

        public AddressImei(Address address, String imei) {
            this.address = address;
            this.imei = imei;
        }
    }
}
