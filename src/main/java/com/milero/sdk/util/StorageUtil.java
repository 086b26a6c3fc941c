package com.milero.sdk.util;

import android.os.Environment;

import com.milero.sdk.cp.SdkCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared storage volumes of the device (built-in and SD cards), found through the app's
 * external files directories.
 */
public class StorageUtil {

    public static class StorageVolume {
        public enum Type {
            INTERNAL, EXTERNAL
        }

        /** Root directory of the volume. */
        public File file;
        private final Type type;

        public StorageVolume(File file, Type type) {
            this.file = file;
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * One entry per volume: INTERNAL for built-in storage, EXTERNAL for a removable one. Volumes
     * that are not mounted read-write are left out unless includeUnmounted is true.
     */
    public static List<StorageVolume> getStorages(boolean includeUnmounted) {
        List<StorageVolume> volumes = new ArrayList<>();
        for (File dir : SdkCore.get().getApp().getExternalFilesDirs(null)) {
            if (dir == null) { // volume not available
                continue;
            }
            if (!includeUnmounted && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            // The app directory is <volume root>/Android/data/<package>/files.
            String path = dir.getAbsolutePath();
            int at = path.indexOf("/Android/");
            File root = at > 0 ? new File(path.substring(0, at)) : dir;
            StorageVolume.Type type = Environment.isExternalStorageRemovable(dir)
                    ? StorageVolume.Type.EXTERNAL : StorageVolume.Type.INTERNAL;
            volumes.add(new StorageVolume(root, type));
        }
        return volumes;
    }
}
