/*
 * Static logging helpers that write to android.util.Log under the given tag, prefixed by TAG. When
 * asked, they also forward the same text to QihooLoggerManager, whose buffering means a message is
 * still kept while its service is unbound. The d, w and v levels run only while DEBUG is true. The
 * e level always logs and forwards by default. exception always does both.
 */
package com.qihoo.utils.common;

import com.qihoo.kidwatch.logger.QihooLoggerManager;

public class LogUtil {
    private static String TAG = "";
    private static final boolean DEBUG = true;

    public static void d(String tag, String s) {
        d(tag, s, false);
    }

    /**
     * Unlike d, w and v, the two-argument form forwards errors to QihooLoggerManager.
     */
    public static void e(String tag, String s) {
        e(tag, s, true);
    }

    public static void w(String tag, String s) {
        w(tag, s, false);
    }

    public static void v(String tag, String s) {
        v(tag, s, false);
    }

    public static void d(String tag, String s, boolean toQihooLogger) {
        if (DEBUG) {
            android.util.Log.d(TAG + tag, s);
            if (toQihooLogger)
                writeToQihooLogger(tag, s);
        }
    }
    
    private static void writeToQihooLogger(String tag, String s) {
        QihooLoggerManager.getDefault().generalLogMessage(TAG + tag, s);
    }

  
    /**
     * The constant condition keeps errors logged even when DEBUG is false.
     */
    public static void e(String tag, String s, boolean toQihooLogger) {
        if (true) { // log release version error
            android.util.Log.e(TAG + tag, s);
            if (toQihooLogger)
                writeToQihooLogger(tag, s);
        }
    }

    public static void w(String tag, String s, boolean toQihooLogger) {
        if (DEBUG) {
            android.util.Log.w(TAG + tag, s);
            if (toQihooLogger)
                writeToQihooLogger(tag, s);
        }
    }

    public static void v(String tag, String s, boolean toQihooLogger) {
        if (DEBUG) {
            android.util.Log.v( TAG + tag, s);
            if (toQihooLogger)
                writeToQihooLogger(tag, s);
        }
    }

    /**
     * The throwable is appended through its toString, so no stack trace is written.
     */
    public static void exception(String tag, String s, Throwable ex) {
        android.util.Log.e(TAG + tag, s + ", " + ex);
        QihooLoggerManager.getDefault().generalLogMessage(TAG + tag, s + "," + ex);
    }
}
