/*
 * Static URL and payload helpers: two URL parsers that return null instead of throwing on a
 * malformed URL, and a gzip-then-Base64 encoder.
 */
package com.platform.common.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class HttpUtils {

    public static String getHostName(String url) {
        try {
            return URI.create(url).getHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The last path segment of the url, e.g. "upload" for http://host/usage/upload. */
    public static String getApiName(String url) {
        try {
            String path = URI.create(url).getPath();
            // A path with no slash is returned whole, and a trailing slash gives an empty string.
            return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Gzips the text and encodes it in Base64; null stays null. */
    public static String encode(String text) throws IOException {
        if (text == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream is closed before the bytes are read so its trailer is written.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // NO_WRAP keeps the encoded output on one line.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
