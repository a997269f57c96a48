package com.ay.clifnee.utils;

import android.os.Environment;
import android.os.StatFs;

public class MemoryStatus {
    // True when the external storage that holds the records has less than megaBytes free.
    public static boolean isWarningMemory(int megaBytes) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // 1024L makes the product long: 4096 MB is 4294967296 bytes, which is beyond int.
        return stat.getAvailableBytes() < megaBytes * 1024L * 1024L;
    }
}
