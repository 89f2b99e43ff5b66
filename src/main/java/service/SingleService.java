/*
 * Serves one connection from a service client on its own thread. The first message either hands
 * the socket to a ForeignService thread (FOREIGNAUTH) or carries a "name@@@password" pair that is
 * checked against the database; the client is then told its access level or rejected. After login
 * it loops: it reads one request, answers according to its ServiceMessage type, and queues work in
 * the shared static structures of ModemThread, WorkerThread, ForeignService and ServiceThread. The
 * public need/ready flags pair a started job with a report the client can poll for through NEW.
 * Every exit except the FOREIGNAUTH hand-off goes through close(), which also removes the thread
 * from ServiceThread.singleThreads.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import utils.Com0Com;
import utils.ParseFiles;

/**
 * Create one instance per accepted service socket and start it as a thread. It stays in
 * ServiceThread.singleThreads until close() runs or the socket is handed to a ForeignService.
 */
public class SingleService extends Thread {

    /**
     * Owned by this thread until a FOREIGNAUTH hand-off, after which the ForeignService uses it
     * and this thread no longer touches it.
     */
    private Socket socket;
    /**
     * Both streams are opened at the start of run(); readMessage() and close() use them.
     */
    InputStream is;
    OutputStream os;
    // default timeout for read socket (in seconds)
    int seconds = 200;
    /**
     * Flags come in pairs per report kind. A need flag is set to true here when this session
     * starts a job of that kind. A ready flag is only read and reset to false in the NEW case, so
     * each ready report is announced to the client once.
     */
    public boolean needCallReport = false;
    public boolean callReportReady = false;
    public boolean needUpdReport = false;
    public boolean updReportReady = false;
    public boolean needSettingsReport = false;
    public boolean settingsReportReady = false;
    public boolean needSMSReport = false;
    public boolean SMSReportReady = false;
    public boolean needRawSmsReport = false;
    public boolean rawSmsReportReady = false;
    public boolean needCommandsReport = false;
    public boolean commandsReportReady = false;
    // constants for internall statuses
    public static int ATTEMPTSUNKNOWN = -9999;
    /**
     * Sent as raw bytes rather than as a serialized ServiceMessage, whenever a request cannot be
     * read or deserialized; the session then ends.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
    // access level of the logged-in user: 0 is the administrator's, the only one that may update
    // firmware and remove devices
    private int access = -1;

    /**
     * Only stores the socket; the streams are obtained later in run() on the new thread.
     */
    public SingleService(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        NIOServer.out("service connection accepted");
        // A single outer try covers login and the request loop, so any exception that is not
        // handled inline ends the session through one of the catch blocks below.
        try {
            is = socket.getInputStream();
            os = socket.getOutputStream();
            // read service message
            ServiceMessage sm = null;
            byte[] r;
            try {
                // The first message must arrive within the read timeout. An IOException, an
                // unknown serialized class or a NullPointerException during the read or
                // deserialization all get the same VERSIONERROR reply and close.
                r = readMessage();
                sm = ServiceMessage.Deserialize(r);
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                os.write(VERSIONERROR);
                close();
                return;
            } // ClassNotFoundException - Deserialize Object - some
            // permanent error
            if (sm == null) {
                close();
                return;
            }
            // The new ForeignService gets the socket, the already-open streams and the first
            // message. It is registered and started before this thread leaves the list. close() is
            // not called here because the socket now belongs to the foreign thread.
            if (sm.getType() == ServiceMessageType.FOREIGNAUTH) {
                ForeignService t = new ForeignService(socket, is, os, sm);
                ServiceThread.foreignThreads.add(t);
                t.start();
                ServiceThread.singleThreads.remove(this);
                return;
            } else {
                // A login message without data is dropped without any reply.
                if (sm.getData() == null) {
                    close();
                    return;
                }
                // get user name and password
                String data = new String(sm.getData());
                // Exactly two parts are required. "op@@@pw" gives ["op","pw"], but "op@@@" gives
                // only ["op"] because String.split drops trailing empty strings, so it is rejected
                // like any malformed pair.
                if (data.split("@@@").length != 2) {
                    os.write(ServiceMessage.getRejectResponse().serialize());
                    close();
                    return;
                }
                String name = data.split("@@@")[0];
                String password = data.split("@@@")[1];
                // On success the access level is stored for later permission checks and echoed to
                // the client. A failed check gets a reject reply and the connection closes.
                if (DBHelper.checkUser(name, password)) {
                    // send access level
                    access = DBHelper.getUserAccess(name);
                    os.write(ServiceMessage.getAccessMessage(access).serialize());
                } else {
                    // send reject and close if not authenticated
                    os.write(ServiceMessage.getRejectResponse().serialize());
                    close();
                    return;
                }
            }
            // break down device and send responses
                while (true) {
                    // Each pass handles exactly one request. There is no framing, so a request is
                    // whatever bytes readMessage() collects in one burst.
                    try {
                        r = readMessage();
                        sm = ServiceMessage.Deserialize(r);
                    } catch (IOException | ClassNotFoundException | NullPointerException e) {
                        os.write(VERSIONERROR);
                        close();
                        return;
                    } // ClassNotFoundException - Deserialize Object - some
                    // permanent error
                    switch (sm.getType()) {
                        // The ready flags are checked in a fixed order: call, update, settings,
                        // SMS, raw SMS, commands. Only the first one that is set is announced and
                        // cleared; the others wait for later NEW polls. The list of pending new
                        // devices is sent only when no flag is set.
                        case NEW:
                            if (callReportReady) {
                                os.write(ServiceMessage.getCallReportReady().serialize());
                                callReportReady = false;
                                break;
                            }
                            if (updReportReady) {
                                os.write(ServiceMessage.getUpdReportReady().serialize());
                                updReportReady = false;
                                break;
                            }
                            if (settingsReportReady) {
                                os.write(ServiceMessage
                                        .getSettingsReportReady().serialize());
                                settingsReportReady = false;
                                break;
                            }
                            if (SMSReportReady) {
                                os.write(ServiceMessage.getSMSReportReady()
                                        .serialize());
                                SMSReportReady = false;
                                break;
                            }
                            if (rawSmsReportReady) {
                                os.write(ServiceMessage.getRawSmsReportReady()
                                        .serialize());
                                rawSmsReportReady = false;
                                break;
                            }
                            if (commandsReportReady) {
                                os.write(ServiceMessage.getCommandsReportReady()
                                        .serialize());
                                commandsReportReady = false;
                                break;
                            }
                            // send a list of all new devices
                            String newDevs = "";
                            // Each pending entry becomes one ";"-separated text line: imei, the
                            // mapped value (the same value EDITDEVICE compares with the device
                            // password), then description, IP flag, address and TC65 flag. An
                            // unknown TC65 device yields "imei;pw;;;;+;\n".
                            for (Map.Entry<String, String> entry : ServiceThread.newDevices.entrySet()) {
                                Device device = DBHelper.getDevice(entry.getKey());
                                newDevs = newDevs + entry.getKey() + ";" + entry.getValue() + ";";
                                if (device == null) {
                                    newDevs = newDevs + ";;;";
                                    // For a device not yet in the database, the TC65 column comes
                                    // from ServiceThread.newTypes. A type that is neither TC65 nor
                                    // ATM2 appends nothing, so that entry ends without a line
                                    // break.
                                    if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.TC65)) {
                                        newDevs = newDevs + "+;\n";
                                    } else if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.ATM2)) {
                                        newDevs = newDevs + "-;\n";
                                    }
                                } else {
                                    String iptype = "+";
                                    String address = (device.getIP() != null && !device.getIP().isEmpty()) ? device.getIP() + ":" + device.getPort() : "";
                                    String tc65 = "-";
                                    if (device.isTC65()) {
                                        tc65 = "+";
                                    }
                                    if (!device.isIp()) {
                                        iptype = "-";
                                        address = (device.getIP() != null && !device.getIP().isEmpty()) ? device.getIP() + " (" + device.getPort() + ")" : "";
                                    }
                                    newDevs = newDevs + device.getDescription() + ";" + iptype + ";" + address + ";" + tc65 + ";\n";
                                }
                            }
                            // An empty map gets a NoData message; otherwise the list goes out as
                            // plain text in the platform default charset, not wrapped in a
                            // ServiceMessage.
                            if (newDevs.isEmpty()) {
                                os.write(ServiceMessage.getNoDataResponse().serialize());
                            } else {
                                os.write(newDevs.getBytes());
                            }
                            break;
                        // Requires a running modem thread. The data is a ";"-separated imei list,
                        // copied into a LinkedList and queued for calls, and needCallReport is set
                        // so a report can later be announced.
                        case CALLDEVICES:
                            if (ModemThread.isAlive()) {
                                os.write(ServiceMessage.getOKResponse().serialize());
                                // read list of imei`s
                                String body = new String(sm.getData());
                                String[] imeis = body.split(";");
                                ModemThread.addCall(new LinkedList<>(Arrays.asList(imeis)));
                                needCallReport = true;
                            } else {
                                os.write(ServiceMessage.getNoModemResponse().serialize());
                            }
                            break;
                        case EDITDEVICE:
                            // The data must hold exactly two devices, the edited one first and the
                            // previous one second. Any other count raises an IOException that is
                            // caught below, before OK is sent.
                            try {
                                ArrayList<Device> devices = Device.deserializeDevices(sm.getData());
                                if (devices.size() != 2) {
                                    throw new IOException("invalid arraylist");                                
                                }
                                os.write(ServiceMessage.getOKResponse().serialize());                                
                                Device newDev = devices.get(0);
                                Device oldDev = devices.get(1);
                                WorkerThread.deviceEdited(newDev, oldDev);
                                // WorkerThread.deviceEdited runs first, and the device is then
                                // re-read from the database so the checks below see the stored
                                // state. ForeignService is told: changed for a device added from
                                // the new-device list (oldDev null), gone when IP mode is turned
                                // off, changed when it is turned on or when IP or port change. A
                                // non-IP to non-IP edit sends nothing.
                                newDev = DBHelper.getDevice(newDev.getImei());
                                // send new device to foreign service
                                if (oldDev == null) {
                                    // for devices, that being added directly
                                    // from the NewDevices list
                                    DBHelper.addDeviceReportEntry(0, newDev);
                                    // send new device to foreign service
                                    ForeignService.addDevChanged(newDev);
                                }                                 
                                else if (!newDev.isIp() && oldDev.isIp()) {
                                    ForeignService.addDevGone(newDev.getImei());
                                } else if (newDev.isIp() && !oldDev.isIp()) {
                                    ForeignService.addDevChanged(newDev);
                                } else if (newDev.isIp() && oldDev.isIp()) {                                            
                                    if (!newDev.getIP().equals(oldDev.getIP())
                                            || !newDev.getPort().equals(
                                                    oldDev.getPort())) {
                                        ForeignService.addDevChanged(newDev);
                                    }
                                }
                                // save settings changes to db if any                         
                                if (oldDev != null && !oldDev.isEqual(newDev)) {
                                    try {
                                        // A report entry is written only when the settings
                                        // actually differ. A failure here is printed and does not
                                        // stop the rest of the edit.
                                        DBHelper.editDeviceReportEntry(newDev, oldDev);
                                    } catch (SQLException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // approve device (if necessary), when password changed                                
                                String imei = newDev.getImei();                                                                
                                // The device is approved when its password matches the pending
                                // value in newDevices. For an imei that is not pending, the lookup
                                // yields null and equals returns false.
                                if (newDev.getPassword().equals(ServiceThread.newDevices.get(imei))) {
                                    WorkerThread.deviceApproved(imei);
                                }
                                // With delivery off, any state the modem thread keeps for this
                                // imei is dropped.
                                if (!newDev.getDelivery()) {
                                    // remove device sate, if delivery disabled
                                    ModemThread.removeDevState(newDev.getImei());
                                }
                            } catch (IOException ex) {
                                // The session continues after this reject; only the current
                                // request fails.
                                os.write(ServiceMessage.getRejectResponse().serialize());
                            }
                            break;
                        // Allowed only for access level 0. All imeis are reported gone to
                        // ForeignService in one call before WorkerThread removes the devices.
                        case UNREGISTERDEVICE:
                            if (access != 0) {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            os.write(ServiceMessage.getOKResponse().serialize());
                            ArrayList<Device> devs = Device.deserializeDevices(sm.getData());
                            String[] ims = new String[devs.size()];
                            for (int i = 0; i < ims.length; i++) {
                                ims[i] = devs.get(i).getImei();
                            }
                            // send change of status
                            ForeignService.addDevGone(ims);
                            WorkerThread.devicesRemoved(devs);                            
                            break;
                        // Requires a running modem thread. Items are separated by "%%%", each in
                        // the format shown below, and the whole list is queued in one call; these
                        // jobs feed the update report.
                        case PDUSMSDEVICES:
                            if (ModemThread.isAlive()) {
                                os.write(ServiceMessage.getOKResponse().serialize());
                                // imei1<=>pdutext1<=>+/-%%%imei2<=>pdutext2<=>+/-
                                String list = new String(sm.getData());                                                                
                                String[] items = list.split("%%%");
                                ModemThread.addPDUSMS(new LinkedList<>(Arrays.asList(items)));
                                needUpdReport = true;
                            } else {
                                os.write(ServiceMessage.getNoModemResponse().serialize());
                            }
                            break;
                        case FIRMWAREUPDATE:
                            // The first getLength() bytes are a header whose last 4 bytes are
                            // skipped; the rest is text "imei=pass;imei=pass". Everything after
                            // getLength() is the firmware binary. For example, 1030 data bytes
                            // with length 30 give text from bytes 0–25 and 1000 firmware bytes
                            // starting at offset 30. The checks keep both copies in bounds and
                            // limit updates to access level 0.
                            if (access != 0 || sm.getData() == null || sm.getLength() < 4
                                    || sm.getLength() > sm.getData().length) {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            needUpdReport = true;                           
                            byte[] start = new byte[sm.getLength() - 4];
                            System.arraycopy(sm.getData(), 0, start, 0, start.length);
                            String imeis = new String(start);                            
                            os.write(ServiceMessage.getOKResponse().serialize());
                            NIOServer.out("imeis in firmware update: " + imeis);
                            // A limit of 0 drops trailing empty entries, so a final ";" adds no
                            // empty imei.
                            ims = imeis.split(";", 0);
                            // searate binary firmware
                            int binLength = sm.getData().length - sm.getLength();
                            byte[] firmware = new byte[binLength];
                            System.arraycopy(sm.getData(), sm.getLength(), firmware, 0, binLength);
                            // The firmware is cut into pages once, and the same FirmUpdate object
                            // is queued for every listed device.
                            FirmUpdate fu = new FirmUpdate(FirmUpdate.cutToPages(firmware));
                            // For each "imei=pass" item, the part before "=" keys all four calls.
                            // Attempts start at ATTEMPTSUNKNOWN, the part after "=" becomes the
                            // service password, and the device's current connection is broken.
                            for (int i = 0; i < ims.length; i++) {
                                FirmUpdate.attempts.put(ims[i].split("=")[0], ATTEMPTSUNKNOWN);
                                FirmUpdate.servicePass.put(ims[i].split("=")[0], ims[i].split("=")[1]);                                
                                WorkerThread.updateFirmware.put(ims[i].split("=")[0], fu);
                                NIOServer.breakConnection(ims[i].split("=")[0]);
                            }
                            break;
                        // The data is the bare imei, removed from both pending maps. The reply is
                        // OK even when the imei was not pending.
                        case REJECTNEW:
                            os.write(ServiceMessage.getOKResponse().serialize());
                            String imei = new String(sm.getData());
                            ServiceThread.newDevices.remove(imei);
                            ServiceThread.newTypes.remove(imei);
                            break;
                        // The expected form is "imei=pass;...@@@flag@@@settings". The limit of 4
                        // keeps trailing empties and lets a fourth part show up, so
                        // "a@@@1@@@x@@@y" is rejected while "a@@@1@@@" passes with empty settings.
                        // needSettingsReport is set before this check.
                        case REMOTESETTINGS:
                            needSettingsReport = true;
                            String[] parts = new String(sm.getData()).split("@@@", 4);
                            if (parts.length != 3) {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            ims = parts[0].split(";");
                            boolean tc65 = false;
                            // Only "1" selects TC65 handling; any other flag value takes the ATM
                            // path.
                            if (parts[1].equals("1")) {
                                tc65 = true;
                            }
                            // For TC65, one settings object built from the raw text is shared by
                            // every listed imei. The ATM path parses the commands again for each
                            // device inside the loop.
                            WorkerThread.RemoteSettingsTC65 rem = new WorkerThread.RemoteSettingsTC65(parts[2].getBytes());
                            if (tc65) {
                                for (int i = 0; i < ims.length; i++) {
                                    WorkerThread.RemoteSettingsTC65.attempts
                                            .put(ims[i].split("=")[0], 0);
                                    WorkerThread.RemoteSettingsTC65.servicePass.put(
                                            ims[i].split("=")[0], ims[i]
                                            .split("=")[1]);
                                    WorkerThread.tc65Settings.put(
                                            ims[i].split("=")[0], rem);
                                    NIOServer.breakConnection(ims[i]
                                            .split("=")[0]);
                                }
                                os.write(ServiceMessage.getOKResponse().serialize());
                            } else {
                                try {
                                    for (int i = 0; i < ims.length; i++) {
                                        WorkerThread.RemoteSettingsATM.attempts.put(ims[i].split("=")[0], 0);
                                        WorkerThread.RemoteSettingsATM.servicePass.put(ims[i].split("=")[0], ims[i].split("=")[1]);
                                        WorkerThread.atmSettings.put(ims[i].split("=")[0], new WorkerThread.RemoteSettingsATM(ATMCommand.getCommandsFromString(parts[2])));
                                        NIOServer.breakConnection(ims[i].split("=")[0]);
                                    }
                                    os.write(ServiceMessage.getOKResponse().serialize());
                                } catch (IOException e) {
                                    // Only a parse failure whose message contains "ATMCommand:
                                    // wrong format" gets the file-format error reply. Any other
                                    // IOException is rethrown to the outer handler and ends the
                                    // session.
                                    if (e.getMessage().contains("ATMCommand: wrong format")) {
                                        os.write(ServiceMessage.getErrorFileFormatResponse().serialize());
                                    } else {
                                        throw e;
                                    }
                                }
                            }
                            break;
                        // The body is "text^^^num1%%%num2". For "hi^^^111%%%222", the text is "hi"
                        // and the numbers are ["111","222"]. Both the SMS and raw SMS reports are
                        // marked as needed.
                        case SMSDEVICES:
                            if (ModemThread.isAlive()) {
                                // sms<=>imei1%%%imei2%%%imei3 (<=> - ^^^)
                                String body = new String(sm.getData());
                                if (!body.contains("^^^")) {
                                    os.write(ServiceMessage.getRejectResponse().serialize());
                                    break;
                                }
                                os.write(ServiceMessage.getOKResponse().serialize());
                                String sms = body.substring(0, body.indexOf("^^^"));
                                // The text stops at the first "^^^", and only the segment after
                                // it, up to any further "^^^", supplies the numbers.
                                String[] numbers = body.split("\\^\\^\\^")[1].split("%%%");
                                ModemThread.addSMS(sms, numbers);
                                needSMSReport = true;
                                needRawSmsReport = true;
                            } else {
                                os.write(ServiceMessage.getNoModemResponse().serialize());
                            }
                            break;
                        // Settings are read from file; a null or empty result becomes a NoData
                        // reply.
                        case GETDELSET:
                            LinkedList<String> res = ParseFiles.getDeliverySettings();
                            if (res == null || res.isEmpty()) {
                                os.write(ServiceMessage.getNoDataResponse().serialize());
                            } else {
                                os.write(ServiceMessage.getDelSet(res).serialize());
                            }
                            break;
                        case SETDELSET:
                            // A limit of -1 keeps trailing empty fields so positions are
                            // preserved: "a;;" gives ["a","",""]. The same list is saved to file
                            // and pushed to the modem thread.
                            String[] set = new String(sm.getData()).split(";", -1);
                            os.write(ServiceMessage.getOKResponse().serialize());
                            LinkedList<String> resset = new LinkedList<>();
                            resset.addAll(Arrays.asList(set));
                            ParseFiles.setDeliverySettings(resset);
                            ModemThread.setDeliverySettings(resset);
                            break;
                        case GETSMSPROGRESS:
                            // Replies with how many SMS recipients the modem thread still reports
                            // as left.
                            os.write(ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft()).serialize());
                            break;
                        case RAWSMSREPORT:
                            // The entries are written as plain text lines and the shared map is
                            // then cleared, so each result is sent once. An empty map writes no
                            // bytes at all.
                            writeRawSMSReport(ModemThread.rawSmsReport, os);
                            ModemThread.rawSmsReport.clear();
                            break;
                        // The commands, the selected polling commands and the polling period are
                        // all reloaded from the database after OK is sent.
                        case SAVECOMMANDS:
                            os.write(ServiceMessage.getOKResponse().serialize());
                            WorkerThread.loadCommands();
                            WorkerThread.selectedPollingCommands = DBHelper.getSelectedCommands();
                            WorkerThread.updPollingPeriod(DBHelper.getPollingInt());
                            break;
                        case SENDCOMMANDS:
                            // The UTF-8 body is "ids!commands!flag", and exactly three parts are
                            // needed. Ids and commands are "\r"-separated and each id is
                            // "imei=pass". For "1=pw\r2=pw!c1\rc2!1", devices 1 and 2 each get c1
                            // then c2 with interrupt on.
                            String[] p = new String(sm.getData(), "UTF-8").split("!");
                            if (p.length == 3) {
                                os.write(ServiceMessage.getOKResponse().serialize());
                            } else {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            needCommandsReport = true;
                            String[] ident = p[0].split("\r");
                            String c[] = p[1].split("\r");
                            boolean interrupt = p[2].equals("1");                            
                            for (int i = 0; i < ident.length; i++) {
                                String[] temp = ident[i].split("=");
                                // Commands are appended to any queue already held for the imei.
                                // Sending starts at once only when the device has an open channel
                                // in onlineImei; otherwise they stay queued. A successful request
                                // then continues into GETAVAILCOMS, so the reply also includes the
                                // COM list.
                                SocketChannel sc = NIOServer.onlineImei.get(temp[0]);
                                LinkedList<RemoteDevCommand> list = WorkerThread.devCommands.get(temp[0]);
                                if (list == null) {
                                    list = new LinkedList<>();
                                }
                                for (int j = 0; j < c.length; j++) {
                                    RemoteDevCommand rdc = new RemoteDevCommand(c[j], temp[1], interrupt);
                                    list.add(rdc);
                                }
                                WorkerThread.devCommands.put(temp[0], list);
                                if (sc != null) {
                                    WorkerThread.sendCommands(sc, temp[0]);
                                }
                            }
                            // falls through: the list of available COM ports is sent as well
                        case GETAVAILCOMS:                            
                            // Registered ports come as pairs, and busy ports as a flat array read
                            // two at a time. A pair is free when its first port differs from every
                            // busy first port and its second port differs from every busy second
                            // port. With registered [[5,6],[7,8]] and busy [5,6], the reply is
                            // [7,8].
                            ArrayList<int[]> regComs = Com0Com.getComs();  
                            Integer[] dbComs = DBHelper.getBusyComs();
                            ArrayList<Integer> free = new ArrayList<>();
                            for (int[] rc: regComs){                                
                                boolean isFree = true;
                                for (int i = 0; i < dbComs.length; i+=2){
                                    if (rc[0]==dbComs[i] || rc[1]==dbComs[i+1]){
                                        isFree = false;
                                        break;
                                    }
                                }
                                if (isFree){
                                    free.add(rc[0]);
                                    free.add(rc[1]);
                                }
                            }      
                            ServiceMessage ssm;
                            // Free ports are sent flat, in pair order; when none are free the
                            // reply is NoData.
                            if (free.size() > 0){
                                ssm = ServiceMessage.getAvailComs(free.toArray(new Integer[free.size()]));                                
                            }
                            else{
                                ssm = ServiceMessage.getNoDataResponse();
                            }           
                            os.write(ssm.serialize());
                            break;
                    }
                }
        } catch (IOException e) {
            // log errors only on a fatal level
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            // I/O failures, including a client that disconnects, end the session without a reply.
            close();
        } catch (SQLException | ClassNotFoundException e) {            
            // For database or class errors, a reject is attempted first so the client sees a
            // reply; if that write fails it is ignored and the socket is closed anyway.
            e.printStackTrace();
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            try {
                os.write(ServiceMessage.getRejectResponse().serialize());
            } catch (IOException ex) {
            }
            close();
        } catch (Exception e) {
            // Any other runtime failure, such as malformed request data, is logged and ends the
            // session.
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            close();
        }
    }

    /**
     * Writes each entry as a "date;key;;result" line with an empty third field, encoded in UTF-8.
     * Lines follow HashMap iteration order, which is unspecified. The map is not cleared here; the
     * caller does that.
     */
    public static void writeRawSMSReport(HashMap<String, ModemThread.DateRes> map, OutputStream os) throws IOException {
        // one line per entry: date;key;;result
        for (Map.Entry<String, ModemThread.DateRes> entry : map.entrySet()) {
            os.write((entry.getValue().date + ";"
                    + entry.getKey() + ";"
                    + ";"
                    + entry.getValue().res
                    + "\n").getBytes("UTF-8"));
        }
    }

    /**
     * Polls available() every 500 ms until bytes appear or the timeout passes, and returns null
     * when nothing arrived. Once data appears it drains chunks sized to available(), pausing 30 ms
     * between reads. A 30 ms gap with no new bytes ends the message.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList<>();
        // read with timeout
        int i = 0;
        // Each idle pass sleeps half a second, so seconds * 2 passes give the timeout in seconds:
        // 200 gives 400 polls, about 200 s.
        while (i < seconds * 2) {
            if (is.available() < 1) {
                try {
                    sleep(500);
                } catch (InterruptedException ie) {
                }
                i++;
            } else {
                while (is.available() > 0) {
                    byte[] buf = new byte[is.available()];
                    is.read(buf);
                    temp.add(buf);
                    try {
                        sleep(30);
                    } catch (InterruptedException ie) {
                    }
                }
                break;
            }
        }
        if (temp.isEmpty()) {
            return null;
        }
        // correct buffers
        int count = 0;
        // The chunks are joined in arrival order; chunks of 3 and 5 bytes give one 8-byte array.
        for (int idx = 0; idx < temp.size(); idx++) {
            count += temp.get(idx).length;
        }
        byte[] buf = new byte[count];
        int copied = 0;
        for (int idx = 0; idx < temp.size(); idx++) {
            System.arraycopy(temp.get(idx), 0, buf, copied,
                    temp.get(idx).length);
            copied += temp.get(idx).length;
        }
        return buf;
    }

    /**
     * Each close has its own try so one failure does not skip the others. Removal from
     * ServiceThread.singleThreads happens last. Every exit from run() calls this except the
     * FOREIGNAUTH hand-off.
     */
    void close() {
        try {
            is.close();
        } catch (IOException ex) {
        }
        try {
            os.close();
        } catch (IOException ex) {
        }
        try {
            socket.close();
        } catch (IOException ex) {
        }
        ServiceThread.singleThreads.remove(this);
    }

}
