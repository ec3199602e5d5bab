package com.tordevio.core.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Holds the debug flag read by LogUtils and the file log: lines are buffered in memory and
 * written to LogConfig.rootDir + LogConfig.logDir when the buffer fills or on flush.
 */
public class LogManager {

    private static final int FLUSH_SIZE = 8 * 1024;

    private static final String LOG_FILE = "app-log.txt";

    private static volatile boolean debug = true;

    private static final StringBuilder buffer = new StringBuilder();

    private static File logFile;

    /**
     * Only stores the flag, so it may run before any Context exists.
     */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    static boolean isDebug() {
        return debug;
    }

    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        LogConfig.rootDir = root.getAbsolutePath();
        File dir = new File(LogConfig.rootDir + LogConfig.logDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w("LogManager", "cannot create " + dir);
        }
        synchronized (buffer) {
            logFile = new File(dir, LOG_FILE);
        }
    }

    static void append(String line) {
        synchronized (buffer) {
            buffer.append(line).append('\n');
            if (buffer.length() >= FLUSH_SIZE) {
                flush();
            }
        }
    }

    /**
     * Writes the buffered lines to the log file. Before init there is no file yet, so the lines
     * stay buffered.
     */
    public static void flush() {
        synchronized (buffer) {
            if (logFile == null || buffer.length() == 0) {
                return;
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
                writer.write(buffer.toString());
                buffer.setLength(0);
            } catch (IOException e) {
                Log.w("LogManager", "flush failed: " + e);
            }
        }
    }
}
