/*
 * Runs shell commands on the device's own adbd, reached over ADB at localhost:5555 through dadb.
 * Each call opens a connection, runs one command and closes it again, returning standard output
 * only: stderr and the exit code are dropped, and a failure to connect or run throws. The key pair
 * is adbkey and adbkey.pub in Ui.storage, made the first time it is missing; adbd asks the user to
 * allow that key once. Callers run it off the main thread.
 */
package com.bravabex.home;

import android.content.Context;

import java.io.File;

import dadb.AdbKeyPair;
import dadb.Dadb;

// one shell command per ADB connection to localhost:5555
final class LocalAdb {

    private static AdbKeyPair keys;

    private final Context context;

    LocalAdb(Context context) { this.context = context; }

    String shell(String command) throws Exception {
        try (Dadb adb = Dadb.create("localhost", 5555, keys(context))) {
            return adb.shell(command).getOutput();
        }
    }

    // Read once per process; synchronized so two first callers can't both generate a key.
    private static synchronized AdbKeyPair keys(Context c) {
        if (keys != null) return keys;
        File dir = Ui.storage(c).getFilesDir();
        File key = new File(dir, "adbkey"), pub = new File(dir, "adbkey.pub");
        if (!key.exists() || !pub.exists()) AdbKeyPair.generate(key, pub);
        return keys = AdbKeyPair.read(key, pub);
    }
}
