/*
 * Routes the process's standard output and error into a dedicated log4j logger. redirect replaces
 * System.out and System.err with streams whose print and println calls log at debug level, and
 * reset puts back the streams captured when the class loaded. Nothing is recorded until an
 * appender is added through addAppender, because additivity is off and messages are dropped when
 * no appender is attached or debug is disabled. STD writes timestamped lines through System.out
 * and System.err, so after redirect those lines reach the logger too.
 */
package cft.isd.tools.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.NullEnumeration;

public class SystemIO {

	private static final Logger logger = Logger.getLogger(SystemIO.class);

	/**
	 * Captured once at class initialization, so calling redirect twice wraps the original streams
	 * again rather than the earlier interceptors, and reset always restores these.
	 */
	private static PrintStream stdOut = System.out;
	private static PrintStream stdErr = System.err;

	static {
		// With additivity off, messages reach only the appenders added here, not those of parent
		// loggers.
		logger.setAdditivity(false);
	}

	public static void addAppender(Appender newAppender) {
		logger.addAppender(newAppender);
	}

	public static void removeAppender(Appender appender) {
		logger.removeAppender(appender);
	}

	public static void removeAllAppenders() {
		logger.removeAllAppenders();
	}

	public static void redirect() {
		System.setOut(logInterceptor(stdOut));
		System.setErr(logInterceptor(stdErr));
	}

	public static void reset() {
		System.setOut(stdOut);
		System.setErr(stdErr);
	}

	private static PrintStream logInterceptor(PrintStream systemPrintStream) {
		// Only print and println are overridden; the byte-level write methods still reach the
		// wrapped original stream.
		return new PrintStream(systemPrintStream) {
			@Override
			public void print(String string) {
				printToLog(string);
			}
			@Override
			public void println(String string) {
				// println logs the same text as print, so print("a") then println("b") become two
				// separate debug entries rather than one line.
				printToLog(string);
			}
			// the other print and println forms go to the log too, never to the stream itself
			@Override public void print(Object obj) { print(String.valueOf(obj)); }
			@Override public void print(char[] s) { print(String.valueOf(s)); }
			@Override public void print(boolean b) { print(String.valueOf(b)); }
			@Override public void print(char c) { print(String.valueOf(c)); }
			@Override public void print(int i) { print(String.valueOf(i)); }
			@Override public void print(long l) { print(String.valueOf(l)); }
			@Override public void print(float f) { print(String.valueOf(f)); }
			@Override public void print(double d) { print(String.valueOf(d)); }
			@Override public void println() { println(""); }
			@Override public void println(Object x) { println(String.valueOf(x)); }
			@Override public void println(char[] x) { println(String.valueOf(x)); }
			@Override public void println(boolean x) { println(String.valueOf(x)); }
			@Override public void println(char x) { println(String.valueOf(x)); }
			@Override public void println(int x) { println(String.valueOf(x)); }
			@Override public void println(long x) { println(String.valueOf(x)); }
			@Override public void println(float x) { println(String.valueOf(x)); }
			@Override public void println(double x) { println(String.valueOf(x)); }
		};
	}

	private static void printToLog(String msg) {
		// log4j returns a NullEnumeration when no appender is attached, so the message is dropped
		// in that case as well as when debug is off.
		if(logger.isDebugEnabled() && !(logger.getAllAppenders() instanceof NullEnumeration )) {
			logger.debug(msg);
		}
	}

	public static final class STD {
		/**
		 * Timestamp is day.month.year hours:minutes:seconds followed by milliseconds.
		 */
		private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S");
		private STD() {}

		public static void out(String s) {
			// Goes through the current System.out, so after redirect it is logged rather than
			// printed.
			System.out.println("SKS INF " + sdf.format(new Date()) + " " + s);
		}

		public static void err(String s) {
			System.err.println("SKS ERR " + sdf.format(new Date()) + " " + s);
		}
	}

}
