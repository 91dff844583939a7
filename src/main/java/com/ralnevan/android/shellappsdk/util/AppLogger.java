/*
 * Gates each android.util.Log call behind a per-level static flag, forwarding the tag, the message
 * and the optional throwable unchanged. Verbose and debug start off. Info, warn and error start
 * on. No method in this class changes the flags, so only the last three levels reach the log.
 */
package com.ralnevan.android.shellappsdk.util;

import android.util.Log;

public class AppLogger {

    /**
     * Left at the boolean default of false, so every verbose and debug call below returns without
     * logging.
     */
    private static boolean verboseEnabled;
    private static boolean debugEnabled;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;
    
    public static void verbose(String tag, String msg){
        if(verboseEnabled) Log.v(tag, msg);
    }
    public static void verbose(String tag, String msg, Throwable tr){
        if(verboseEnabled) Log.v(tag, msg, tr);
    }
    public static void debug(String tag, String msg){
        if(debugEnabled) Log.d(tag, msg);
    }
    public static void debug(String tag, String msg, Throwable tr){
        if(debugEnabled) Log.d(tag, msg, tr);
    }
    public static void info(String tag, String msg){
        if(infoEnabled) Log.i(tag, msg);
    }
    public static void info(String tag, String msg, Throwable tr){
        if(infoEnabled) Log.i(tag, msg, tr);
    }
    
    public static void warn(String tag, String msg, Throwable tr){
        if(warnEnabled) Log.w(tag, msg, tr);
    }
    public static void warn(String tag, String msg){
        if(warnEnabled) Log.w(tag, msg);
    }
    public static void error(String tag, String msg, Throwable tr){
        if(errorEnabled) Log.e(tag, msg, tr);
    }
    public static void error(String tag, String msg){
        if(errorEnabled) Log.e(tag, msg);
    }
}
