/*
 * Wraps android.util.Log behind one level threshold shared by the whole process. Each method
 * writes only when the static level compares at or after that method's level in
 * Constants.LogLevel's declaration order. It returns Log's result when it writes, or 0 when
 * suppressed. The level starts at Error, and setLogLevel changes it for every instance. Messages
 * carry the class's simple name, and debug and verbose messages also carry the calling thread's
 * id.
 */
package galnofen.android.util;

import android.util.Log;

import galnofen.android.core.Constants;

/**
 * Every instance logs under the tag "GALNOFEN" with the class name in the message. The level is
 * global to all instances.
 */
public class Logger {

	private String tag;
	private String clsName;
	/**
	 * Being static, this one value governs all Logger instances at once.
	 */
	private static Constants.LogLevel logLevel = Constants.LogLevel.Error;

	public Logger(Class cls) {
		clsName = cls.getSimpleName();
		tag = "GALNOFEN";
	}

	private String getTag() {
		return tag;
	}

	public static synchronized void setLogLevel(Constants.LogLevel level) {
		Logger.logLevel = level;
	}

	public int v(String format, Object... args) {
		if (logLevel.compareTo(Constants.LogLevel.Trace) >= 0) {
			// Unlike the other methods, v formats the caller's text before adding the prefix.
			String msg = String.format(format, args);
			return Log.v(tag, "CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + " " + msg);
		}
		return 0;
	}

	public int d(String format, Object... args) {
		if (logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
			String msg = String.format("CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + " " + format, args);
			return Log.d(tag, msg);
		}
		return 0;
	}
	
	public int d(Exception e) {
		if (logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
			String msg = String.format("CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + " ");
			return Log.d(tag, msg, e);
		}
		return 0;
	}
	
	/**
	 * Overload resolution picks this method over d(String, Object...) when the second argument is
	 * an Exception. The message is passed in as a %s argument, so any % inside it prints
	 * literally.
	 */
	public int d(String msg, Exception e) {
		if (logLevel.compareTo(Constants.LogLevel.Debug) >= 0) {
			String logMsg = String.format("CLASS:" + clsName + " THREADID:" + Thread.currentThread().getId() + "  %s \n", msg);
			return Log.d(tag, logMsg, e);
		}
		return 0;
	}

	public int i(String format, Object... args) {
		if (logLevel.compareTo(Constants.LogLevel.Info) >= 0) {
			// The info, warning and error variants append a newline and omit the thread id.
			String msg = String.format("CLASS:" + clsName + " " + format + "\n", args);
			return Log.i(tag, msg);
		}
		return 0;
	}

	public int w(String format, Object... args) {
		if (logLevel.compareTo(Constants.LogLevel.Warning) >= 0) {
			String msg = String.format("CLASS:" + clsName + " " + format + "\n", args);
			return Log.w(tag, msg);
		}
		return 0;
	}
	
	public int w(Exception e) {
		if (logLevel.compareTo(Constants.LogLevel.Warning) >= 0) {
			String msg = String.format("CLASS:" + clsName + "\n");
			return Log.w(tag, msg, e);
		}
		return 0;
	}

	public int e(String format, Object... args) {
		if (logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
			String msg = String.format("CLASS:" + clsName + " " + format + "\n", args);
			return Log.e(tag, msg);
		}
		return 0;
	}
	
	public int e(Exception e) {
		if (logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
			String msg = "CLASS:" + clsName + " ";
			int no = Log.e(tag, msg, e);
			// The exception is also printed to standard error, so it appears twice when this level
			// is enabled.
			e.printStackTrace();
			return no;
		}
		return 0;
	}
	
	public int e(String msg, Exception e) {
		if (logLevel.compareTo(Constants.LogLevel.Error) >= 0) {
			String logMsg = String.format("CLASS: " + clsName + " %s \n", msg);
			int no = Log.e(tag, logMsg, e);
			e.printStackTrace();
			return no;
		}
		return 0;
	}

}
