/*
 * Cuts a firmware image into PAGE-sized pages and keeps them with the time the update was queued;
 * two static maps keyed by string are shared across all updates.
 */
package service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A firmware queued for devices, cut into the pages that the devices ask for.
 */
public class FirmUpdate {

    public static final int PAGE = 1024;
    public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
    public ArrayList<byte[]> firmPages;
    public long queued = System.currentTimeMillis();

    public FirmUpdate(ArrayList<byte[]> pages) {
        this.firmPages = pages;
    }

    public static ArrayList<byte[]> cutToPages(byte[] firmware) {
        ArrayList<byte[]> pages = new ArrayList<>();
        // The last page holds the remainder: 2500 bytes give pages of 1024, 1024 and 452 bytes,
        // and an empty image gives an empty list.
        for (int i = 0; i < firmware.length; i += PAGE) {
            pages.add(Arrays.copyOfRange(firmware, i, Math.min(firmware.length, i + PAGE)));
        }
        return pages;
    }
}
