/*
 * Describes one command: its text, an id, which device kinds accept it, the minimum firmware and
 * revision for each kind, and two flags, auto_allowed and polling. isApplicable picks the kind by
 * Device.isTC65, treats every other device as the atm2 kind, and then checks the version through
 * atLeast.
 */
package channelserver;

public class CommandEntry {

    public String command;
    public int min_firm_atm2, min_rev_atm2, min_firm_tc65, min_rev_tc65;
    public boolean atm2, tc65, auto_allowed, polling;
    public int id;

    public CommandEntry(String command, int min_firm_atm2, int min_rev_atm2, int min_firm_tc65,
            int min_rev_tc65, boolean atm2, boolean tc65, boolean auto_allowed, boolean polling, int id) {
        this.command = command;
        this.min_firm_atm2 = min_firm_atm2;
        this.min_rev_atm2 = min_rev_atm2;
        this.min_firm_tc65 = min_firm_tc65;
        this.min_rev_tc65 = min_rev_tc65;
        this.atm2 = atm2;
        this.tc65 = tc65;
        this.auto_allowed = auto_allowed;
        this.polling = polling;
        this.id = id;
    }

    /**
     * The command is for this kind of device and the device's firmware (then revision) reaches
     * that kind's minimum.
     */
    public boolean isApplicable(Device dev) {
        if (dev.isTC65()) {
            return tc65 && atLeast(dev, min_firm_tc65, min_rev_tc65);
        }
        return atm2 && atLeast(dev, min_firm_atm2, min_rev_atm2);
    }

    /**
     * Firmware decides first and revision only breaks a tie: with minimum 4/9, firmware 5 revision
     * 0 passes, firmware 4 revision 9 passes and firmware 4 revision 8 fails.
     */
    private static boolean atLeast(Device dev, int firmware, int revision) {
        return dev.getFirmware() > firmware
                || (dev.getFirmware() == firmware && dev.getRevision() >= revision);
    }
}
