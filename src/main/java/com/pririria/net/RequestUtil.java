/*
 * cacheKey turns a value into the SHA-1 hex string that RequestCache uses as a file name, and
 * readAll drains a whole stream into memory.
 */
package com.pririria.net;

import com.pririria.util.PriririaUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * HxRequest 的 cache key 與讀取資料流的工具。
 */
class RequestUtil {

    static String cacheKey(String value) {
        return PriririaUtil.hash(value);
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int l;
        while ((l = is.read(buffer)) != -1) {
            // Reads in 1024-byte chunks until read returns -1, then closes the stream, so the
            // caller gives up the stream.
            os.write(buffer, 0, l);
        }
        is.close();
        return os.toByteArray();
    }
}
