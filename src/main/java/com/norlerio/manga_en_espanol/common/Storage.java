package com.norlerio.manga_en_espanol.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storages: the primary external storage first, then each removable one.
 */
public class Storage {

    public static class StorageEntry {
        // the root folder the app writes under
        public String path;
        // true when the storage is not mounted
        public boolean unavailable;
        private String name;

        public StorageEntry(String name, String path, boolean unavailable) {
            this.name = name;
            this.path = path;
            this.unavailable = unavailable;
        }

        public String getName() {
            return name;
        }
    }

    public static List<StorageEntry> getStorages(Context context) {
        List<StorageEntry> storages = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            // a removable storage that is not there has no folder
            if (dirs[i] == null) continue;

            String name = i == 0 ? "Interna" : "SD" + i;
            boolean unavailable = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]));
            storages.add(new StorageEntry(name, dirs[i].getAbsolutePath(), unavailable));
        }
        return storages;
    }
}
