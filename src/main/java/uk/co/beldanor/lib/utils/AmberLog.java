/*
 * Each public v, d, i, w and e method forwards the tag and message to CrashlyticsWrapper twice:
 * once as a keyed string, and once as a log line at the matching android.util.Log level. The
 * overloads that take a Throwable also log the Throwable itself. A separate synchronized path,
 * writeToFile, appends formatted lines to dmp_logcat.log on external storage. It rotates that file
 * into up to five numbered backups once it passes 5 MB. The file stream, the date format and the
 * line buffer are static and shared by writeToFile and logRotate.
 */
package uk.co.beldanor.lib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Routines to send debug and crash information to various sources
 * Facade to CrashlyticsWrapper class, locally log to users SDCard
 */

public class AmberLog {
    private static final int sMinimumLogLevel = Log.INFO;

    // 5MB
    private static final long MAX_LOG_SIZE_IN_BYTES = 1024 * 1024 * 5;

    /**
     * The constant's name, such as "E", is the first character of each line written to the file.
     */
    enum LogType {
        V, D, I, W, E
    }

    /**
     * Opened lazily in append mode, and closed and reset to null by logRotate so that the next
     * write opens a fresh file.
     */
    private static FileOutputStream fos = null;
    private static DateFormat dtf = new SimpleDateFormat("[dd-MM-yyyy HH:mm]\t");
    private static File mFileLog = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat.log");
    private static StringBuilder mSb = new StringBuilder();

    /**
     * Shifts the backups from highest to lowest so that no rename lands on a file that still
     * exists: _5 is deleted, _4 becomes _5, and so on down to _1 becoming _2. The current log then
     * becomes _1.
     */
    private static synchronized void logRotate() throws IOException {
        File f5 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_5.log");
        File f4 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_4.log");
        File f3 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_3.log");
        File f2 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_2.log");
        File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + "dmp_logcat_1.log");

        if (f5.exists()) {
            f5.delete();
        }
        if (f4.exists()) {
            f4.renameTo(f5);
        }
        if (f3.exists()) {
            f3.renameTo(f4);
        }
        if (f2.exists()) {
            f2.renameTo(f3);
        }
        if (f1.exists()) {
            f1.renameTo(f2);
        }

        if (f1.exists()) {
            f1.renameTo(f2);
        }

        // The stream is closed before the current file is renamed, so no write goes to the renamed
        // backup.
        if (null != fos) {
            fos.close();
            fos = null;
        }
        if (mFileLog.exists()) {
            mFileLog.renameTo(f1);
        }
    }


    /**
     * Main Writting routine, local SDCard
     */
    private static synchronized void writeToFile(LogType pType, String tag, String msg, Throwable tr) {
        try {
            // The size is checked before each write, so a file can grow past the limit by one line
            // before it rotates.
            if (mFileLog.length() > MAX_LOG_SIZE_IN_BYTES) {
                logRotate();
            }

            if (null == fos) {
                fos = new FileOutputStream(mFileLog, true);
            }

            // A line reads: type letter, the bracketed day-month-year hour:minute stamp and a tab,
            // then a tab and the tag, a tab and the message, and for a Throwable its text, a colon
            // and one indented stack frame per line.
            mSb.append(pType.toString());
            mSb.append(dtf.format(new Date(System.currentTimeMillis())));


            if (tag != null) {
                mSb.append('\t').append(tag);
            }

            if (msg != null) {
                mSb.append('\t').append(msg);
            }

            if (null != tr) {
                mSb.append("\t").append(tr.toString()).append(':');
                for (StackTraceElement trace : tr.getStackTrace()) {
                    mSb.append("\n\t").append(trace.toString());
                }
            }
            mSb.append('\n');

            fos.write(mSb.toString().getBytes());
            fos.flush();
            // The shared builder is emptied after each write, so the next call starts a new line.
            mSb.setLength(0);
        } catch (IOException e) {
            // File errors are passed to CrashlyticsWrapper and not thrown, so callers never see
            // them.
            CrashlyticsWrapper.log(e);
        }
    }


    public static void v(String tag, String msg) {
        // The message is stored as a keyed value under the tag, so a later call with the same tag
        // replaces it.
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.VERBOSE, tag, msg);
        // The Throwable is logged as a separate entry after the message.
        CrashlyticsWrapper.log(tr);
    }

    public static void d(String tag, String msg) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        CrashlyticsWrapper.setString(tag, msg);
        CrashlyticsWrapper.log(Log.ERROR, tag, msg);
        CrashlyticsWrapper.log(tr);
    }

}
