/*
 * Both identifiers end up in readOrCreate when the platform gives no id. That method reads a small
 * text file in the app's private files folder, or writes a fresh random UUID there on first use,
 * so each id stays stable until the app's files are removed.
 */
package com.core.lib.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Device identifiers sent to the server. The device id is ANDROID_ID (or a stored random id when the
 * platform gives none); the secret device id is a random id made once per install and kept in the
 * app's files.
 */
public class DeviceIds {

    public static String getDeviceId(Context context) throws IOException {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the stored "device_id" file.
        return TextUtils.isEmpty(id) ? readOrCreate(context, "device_id") : id;
    }

    public static String getSecretDeviceId(Context context) throws IOException {
        return readOrCreate(context, "device_secret");
    }

    /**
     * Synchronized on the class, so two threads cannot both find the file missing and write
     * different ids; the first id written is the one every later call returns.
     */
    private static synchronized String readOrCreate(Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            // trim drops surrounding whitespace, such as a trailing newline, from the stored text.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }
        String id = UUID.randomUUID().toString();
        Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
        return id;
    }
}
