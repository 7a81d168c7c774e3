/*
 * Downloads the url's body into memory through HxRequest and writes it as the named database file.
 * Returns false when the request fails, gives no data, or the write fails.
 */
package com.pririria.util;

import android.content.Context;

import com.pririria.net.HxRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把 url 的內容下載成 app 的資料庫檔案。
 */
public class FileCopier {

    public static boolean copy(Context context, String url, String dbName) {
        HxRequest request = new HxRequest(url);
        request.setShowLog(PriririaUtil.IS_SHOW_LOG);
        request.setRetByteArray();
        request.run();
        // The body is read as soon as run returns, so copy waits for the whole download.
        byte[] data = request.getResultByteArray();
        if (request.hasError() || null == data) {
            return false;
        }
        File file = context.getDatabasePath(dbName);
        // The databases folder may not exist yet, so mkdirs creates it. An existing file of that
        // name is overwritten.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream os = new FileOutputStream(file);
            os.write(data);
            os.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
