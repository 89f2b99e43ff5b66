/*
 * Runs com0com's setupc list command and parses its output into pairs of COM numbers; the first
 * line of config/com0com.ini can override the command path. Lines are matched by port side and
 * pair index, and pairs are kept in first-seen order. Only complete pairs whose A side is at or
 * above the configured start number are returned.
 */
package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The virtual null-modem pairs that com0com's setupc lists.
 */
public class Com0Com {

    /**
     * Group 1 is the side (A or B), group 2 the pair index and group 3 the COM number. For "CNCA0
     * PortName=COM15", pair 0 gets COM15 as its A side; find allows other text around the match.
     */
    private static final Pattern PORT = Pattern.compile("CNC([AB])(\\d+)\\s+PortName=COM(\\d+)");
    private static int comStartNumber = 0;

    public static void setComStartNumber(int number) {
        comStartNumber = number;
    }

    // the setupc command of config/com0com.ini, "setupc" when the file is missing
    private static String setupc() {
        try {
            // An empty file, a blank first line or an unreadable file all fall back to the plain
            // command name.
            List<String> l = Files.readAllLines(Paths.get(NIOServer.getAppDir() + "config/com0com.ini"), StandardCharsets.UTF_8);
            if (!l.isEmpty() && !l.get(0).trim().isEmpty()) {
                return l.get(0).trim();
            }
        } catch (IOException e) {
        }
        return "setupc";
    }

    /**
     * Each complete pair as {CNCA COM number, CNCB COM number}, from the start number on.
     */
    public static ArrayList<int[]> getComs() {
        Map<String, int[]> pairs = new HashMap<>();
        ArrayList<String> order = new ArrayList<>();
        try {
            // Stderr is merged into stdout, so error text is read in the same loop and simply
            // fails to match. If the command cannot start, the IOException leaves the list empty.
            Process p = new ProcessBuilder(setupc(), "list").redirectErrorStream(true).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher m = PORT.matcher(line);
                    if (m.find()) {
                        int[] pair = pairs.get(m.group(2));
                        if (pair == null) {
                            pair = new int[]{-1, -1};
                            pairs.put(m.group(2), pair);
                            order.add(m.group(2));
                        }
                        // For example, CNCA0 COM15 then CNCB0 COM16 fill pair 0 as {15, 16}. A
                        // side that is never listed stays -1, and the pair is dropped below.
                        pair[m.group(1).equals("A") ? 0 : 1] = Integer.parseInt(m.group(3));
                    }
                }
            }
        } catch (IOException e) {
        }
        ArrayList<int[]> res = new ArrayList<>();
        for (String n : order) {
            int[] pair = pairs.get(n);
            // With a start number of 10, {3, 4} is skipped and {15, 16} is kept; only the A side
            // is compared.
            if (pair[0] >= 0 && pair[1] >= 0 && pair[0] >= comStartNumber) {
                res.add(pair);
            }
        }
        return res;
    }
}
