package com.pririria.net;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * HxRequest 的回應 cache：每個 key 一個檔案，放在 files/cache 底下。
 */
class a {

    // 由 HxRequest.initCacheSpace 給入的 context，尚未給入時 cache 不使用
    static Context a;

    private static final a INSTANCE = new a();

    /**
     * 記下 context 並回傳其檔案路徑。
     */
    static String a(Context ctx) {
        a = ctx.getApplicationContext();
        return a.getFilesDir().getPath();
    }

    static a a() {
        return INSTANCE;
    }

    private File file(String key) {
        return new File(a.getFilesDir(), "cache/" + key);
    }

    // cache 是否已初始化
    boolean b() {
        return null != a;
    }

    // cache 目錄存在或建立成功
    boolean c(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    // 清除所有 cache 檔案
    void d() {
        a(-1L);
    }

    String e(String key) {
        byte[] data = f(key);
        try {
            return null == data ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    byte[] f(String key) {
        try {
            return b.a(new FileInputStream(file(key)));
        } catch (IOException e) {
            return null;
        }
    }

    void g(String key) {
        if (b()) {
            file(key).delete();
        }
    }

    // 刪除存放超過 overTimeInMs 的 cache 檔案
    void a(long overTimeInMs) {
        File[] files = b() ? new File(a.getFilesDir(), "cache").listFiles() : null;
        if (null != files) {
            for (File file : files) {
                if (System.currentTimeMillis() - file.lastModified() > overTimeInMs) {
                    file.delete();
                }
            }
        }
    }

    void a(String key, String value) {
        try {
            a(key, value.getBytes("UTF-8"));
        } catch (IOException e) {
        }
    }

    void a(String key, byte[] data) {
        if (b()) {
            try {
                FileOutputStream os = new FileOutputStream(file(key));
                os.write(data);
                os.close();
            } catch (IOException e) {
            }
        }
    }
}
