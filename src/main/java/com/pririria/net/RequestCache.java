/*
 * Stores response data as one file per key in the cache folder under the app's files directory, so
 * entries last across restarts. init must run first: until context is set, put, remove and
 * removeOlderThan do nothing. The folder must exist (makeDir) before put can create files. Read
 * and write failures are swallowed, and reads then give null.
 */
package com.pririria.net;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * HxRequest 的回應 cache：每個 key 一個檔案，放在 files/cache 底下。
 */
class RequestCache {

    // 由 HxRequest.initCacheSpace 給入的 context，尚未給入時 cache 不使用
    static Context context;

    private static final RequestCache INSTANCE = new RequestCache();

    /**
     * 記下 context 並回傳其檔案路徑。
     */
    static String init(Context ctx) {
        // Keeping the application context rather than ctx means this static field holds no
        // activity.
        context = ctx.getApplicationContext();
        return context.getFilesDir().getPath();
    }

    static RequestCache getInstance() {
        return INSTANCE;
    }

    private File file(String key) {
        // Keys are used directly as file names, so a key has to be a valid file name, such as the
        // 40-digit hex string from RequestUtil.cacheKey.
        return new File(context.getFilesDir(), "cache/" + key);
    }

    // cache 是否已初始化
    boolean isInitialized() {
        return null != context;
    }

    // cache 目錄存在或建立成功
    boolean makeDir(String dir) {
        File file = new File(dir);
        // mkdirs also creates missing parent folders, and a folder that already exists counts as
        // success.
        return file.isDirectory() || file.mkdirs();
    }

    // 清除所有 cache 檔案
    void clear() {
        // With -1, a file matches when its age is above -1 ms. That holds for every file not
        // stamped in the future, so all of them are deleted.
        removeOlderThan(-1L);
    }

    String getString(String key) {
        byte[] data = getBytes(key);
        try {
            // A missing or unreadable file gives null, not an empty string.
            return null == data ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    byte[] getBytes(String key) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so a cache
            // miss returns null.
            return RequestUtil.readAll(new FileInputStream(file(key)));
        } catch (IOException e) {
            return null;
        }
    }

    void remove(String key) {
        if (isInitialized()) {
            file(key).delete();
        }
    }

    // 刪除存放超過 overTimeInMs 的 cache 檔案
    void removeOlderThan(long overTimeInMs) {
        File[] files = isInitialized() ? new File(context.getFilesDir(), "cache").listFiles() : null;
        if (null != files) {
            for (File file : files) {
                // Age is the current time minus the last write. For example, with overTimeInMs
                // 60000, a file written 90 s ago (age 90000) is deleted and one written 30 s ago
                // is kept.
                if (System.currentTimeMillis() - file.lastModified() > overTimeInMs) {
                    file.delete();
                }
            }
        }
    }

    void put(String key, String value) {
        try {
            // Strings are stored as UTF-8 bytes, matching how getString decodes them.
            put(key, value.getBytes("UTF-8"));
        } catch (IOException e) {
        }
    }

    void put(String key, byte[] data) {
        if (isInitialized()) {
            try {
                // FileOutputStream replaces any existing file, so a second put for the same key
                // overwrites the first.
                FileOutputStream os = new FileOutputStream(file(key));
                os.write(data);
                os.close();
            } catch (IOException e) {
            }
        }
    }
}
