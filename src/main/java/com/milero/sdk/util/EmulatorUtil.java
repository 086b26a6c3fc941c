/*
 * Scores how much the device looks like an emulator by adding one point for each matching check on
 * build properties, emulator files and the network operator name, for a total from 0 to 7.
 */
package com.milero.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

public class EmulatorUtil {
    private static final String[] EMULATOR_FILES = {
            "/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props"
    };

    /**
     * Counts the signs of an emulator found on this device; 0 means none, so a real device.
     */
    public static int countEmulatorSigns(Context context) {
        int count = 0;
        // Each if adds at most one point, however many of its conditions match.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")) {
            count++;
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) {
            count++;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            count++;
        }
        // HARDWARE must equal goldfish or ranchu exactly, but only needs to contain vbox.
        if ("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE) || Build.HARDWARE.contains("vbox")) {
            count++;
        }
        if (Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("_sdk") || Build.PRODUCT.contains("emulator")) {
            count++;
        }
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                count++;
                // The break limits the file check to one point, however many of these paths exist.
                break;
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if ("android".equalsIgnoreCase(tm.getNetworkOperatorName())) {
            count++;
        }
        return count;
    }
}
