/*
 * Reads and writes the text files in the application's config directory, one value per line,
 * trimmed where values are read. A missing or unreadable file gives null for getDbParams, getRules
 * and getDeliverySettings, false for getSocketsOnStart and an empty list for getAllowedIms.
 */
package utils;

import channelserver.NIOServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the settings files under config/, one value a line.
 */
public class ParseFiles {

    private static File file(String name) {
        return new File(NIOServer.getAppDir() + "config/" + name);
    }

    private static List<String> lines(String name) {
        try {
            return Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the first count lines trimmed and ignores any extra lines. A file with fewer lines
     * gives null, so callers must check before indexing.
     */
    private static String[] first(String name, int count) {
        List<String> l = lines(name);
        if (l == null || l.size() < count) {
            return null;
        }
        String[] res = new String[count];
        for (int i = 0; i < count; i++) {
            res[i] = l.get(i).trim();
        }
        return res;
    }

    // host, port, user, password
    public static String[] getDbParams() {
        return first("db.ini", 4);
    }

    // [0] IP, [1] unused here, [2] first port, [3] last port, [4] first COM number
    public static String[] getRules() {
        return first("ipport.ini", 5);
    }

    public static boolean getSocketsOnStart() {
        List<String> l = lines("sockets.ini");
        // Only a first line of exactly "yes" after trimming gives true; "Yes" or an empty file
        // give false.
        return l != null && !l.isEmpty() && l.get(0).trim().equals("yes");
    }

    public static LinkedList<String> getAllowedIms() {
        LinkedList<String> res = new LinkedList<>();
        List<String> l = lines("allowed.ini");
        if (l != null) {
            for (String s : l) {
                // Blank lines are kept as empty strings.
                res.add(s.trim());
            }
        }
        return res;
    }

    public static LinkedList<String> getDeliverySettings() {
        List<String> l = lines("delivery.ini");
        return l == null ? null : new LinkedList<>(l);
    }

    public static void setDeliverySettings(LinkedList<String> settings) throws IOException {
        // Files.write with no options creates or truncates the file, so the list replaces the
        // previous settings. Failures reach the caller, unlike in dumpVersion, which ignores them.
        Files.write(file("delivery.ini").toPath(), settings, StandardCharsets.UTF_8);
    }

    public static void dumpVersion() {
        try {
            Files.write(file("version.ini").toPath(), NIOServer.version.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }
}
