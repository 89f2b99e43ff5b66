/*
 * Pairs a device IMEI and a data flag with a list of byte chunks that several threads may add to.
 */
package channelserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevData {

    public String imei;
    public boolean isData;
    public List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

    public DevData(String imei, boolean isData) {
        this.imei = imei;
        this.isData = isData;
    }
}
