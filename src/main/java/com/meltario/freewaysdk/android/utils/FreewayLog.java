/*
 * Gates SDK messages by a stored level and writes them to the Android log. setLogLevel stores the
 * level and maps it onto the core Logger. Each logInfo, logError and logWarn variant checks the
 * stored level, passes its first message argument through an SdkUtils helper, appends any raw
 * suffix, and hands the text to writeLog. writeLog checks the tag, adds the uid prefix, splits
 * long text and passes each piece to dispatchToAndroidLog.
 */
package com.meltario.freewaysdk.android.utils;

import android.text.TextUtils;
import android.util.Log;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freewaysdk.android.LogLevel;

public class FreewayLog {
	/**
	 * Starts at ERROR until setLogLevel replaces it, and every gate below compares against this
	 * value.
	 */
	private static LogLevel logLevel = LogLevel.ERROR;
	/**
	 * Both uid fields must differ from -1 for writeLog to prefix them; either one at -1 leaves
	 * messages unprefixed.
	 */
	public static int uidFirst = -1;
	public static int uidSecond = -1;
	
	public static void setLogLevel(LogLevel tmpLogLevel)
	{
		logLevel = tmpLogLevel;
		
		switch (logLevel) 
		{
		case NONE:
			Logger.setLevel(Logger.Level.SILENT);
			break;
		case ERROR:
			Logger.setLevel(Logger.Level.DEFAULT);
			break;
		case DEBUG:
			Logger.setLevel(Logger.Level.VERBOSE);
			break;
		default:
			Logger.setLevel(Logger.Level.DEFAULT);
			break;
		}
	}
	
	public static void logInfo(String tag, String log)
	{
		// compareTo follows LogLevel's declaration order, so this passes when the stored level is
		// declared at or after DEBUG.
		if(logLevel.compareTo(LogLevel.DEBUG) >= 0)
		{
			writeLog(Log.INFO, tag, SdkUtils.deobfuscate(log));
		}
	}
	public static void logInfo(String tag, String logXOR, String rLog)
	{
		if(logLevel.compareTo(LogLevel.DEBUG) >= 0)
		{
			writeLog(Log.INFO, tag, SdkUtils.deobfuscate(logXOR) + " " + rLog);
		}
	}
	
	public static void logInfo(String tag, String logXOR, int rLog)
	{
		if(logLevel.compareTo(LogLevel.DEBUG) >= 0)
		{
			writeLog(Log.INFO, tag, SdkUtils.deobfuscate(logXOR) + " " + rLog);
		}
	}
	
	public static void logError(String tag, String log)
	{
		if(logLevel.compareTo(LogLevel.ERROR) >= 0)
		{
			writeLog(Log.ERROR, tag, SdkUtils.deobfuscate(log));
		}
	}
	
	public static void logError(String tag, String logXOR, String rLog)
	{
		if(logLevel.compareTo(LogLevel.ERROR) >= 0)
		{
			writeLog(Log.ERROR, tag, SdkUtils.deobfuscate(logXOR) + " " + rLog);
		}
	}
	
	public static void logWarn(String tag, String logXOR, String rLog)
	{
		// Warnings use the same DEBUG threshold as info messages.
		if(logLevel.compareTo(LogLevel.DEBUG) >= 0)
		{
			writeLog(Log.WARN, tag, SdkUtils.deobfuscate(logXOR) + " " + rLog);
		}
	}
	
	public static void logThrowable(Throwable e)
	{
		// Throwables print through printStackTrace rather than writeLog, so they skip the tag
		// check, the uid prefix and the chunking.
		if(logLevel.compareTo(LogLevel.ERROR) >= 0 && e != null)
		{
			e.printStackTrace();
		}
	}
	
/*
 * 	logInfo: Log.INFO
	logError: Log.ERROR
*/
	public static void writeLog(int logLevel, String tag, String log) {
		// A message whose tag LogTag rejects is dropped without output.
		if(LogTag.isValid(tag)) {
			String verifiedTag = LogTag.truncate(tag, 3);
			if(uidFirst != -1 && uidSecond != -1) {
				StringBuilder logBuilder = new StringBuilder();
				logBuilder.append("UID:")
					.append(uidFirst)
					.append("")
					.append(uidSecond)
					.append(" ")
					.append(log != null ? log : "");
				log = logBuilder.toString();
			}
			// Only an unprefixed null or empty log reaches this branch, because prefixed text
			// always starts with "UID:".
			if(TextUtils.isEmpty(log)) {
				dispatchToAndroidLog(logLevel, verifiedTag, " ");//cannot be empty string while logging
			} else {
				// Split long messages into chunks of at most 4000 characters
				while(log.length() > 4000) {
					dispatchToAndroidLog(logLevel, verifiedTag, log.substring(0, 4000));
					// Example: a 9,000-character message goes out as 4,000, 4,000 and a final
					// 1,000 characters, all with the same tag and level.
					log = log.substring(4000);
				}
				dispatchToAndroidLog(logLevel, verifiedTag, log);
			}
		}
	}
	
	private static void dispatchToAndroidLog(int logLevel, String tag, String log) {
		switch (logLevel) {
		case Log.VERBOSE: 
			Log.v(tag, log);
			break;
		case Log.DEBUG: 
			Log.d(tag, log);
			break;
		case Log.INFO: 
			Log.i(tag, log);
			break;
		case Log.WARN: 
			Log.w(tag, log);
			break;
		case Log.ERROR: 
			Log.e(tag, log);
			break;
		// Any other level value, such as Log.ASSERT, is written as an info entry.
		default:
			Log.i(tag, log);
			break;
		}
	}
}
