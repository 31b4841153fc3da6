/*
 * Sets up log4j for the client. A static block makes one daily-rolling file appender in the
 * SKSJMount log directory, and each SKSJLogger instance attaches it to its class's log4j logger.
 * initialize then sets the root level and routes several package loggers to that appender, or to
 * two extra files in split mode. It also passes the FUN log file and level to SKS through system
 * properties. setSplitLogging affects only a later initialize call. The instance methods format
 * messages with String.format; info, debug and trace check the level first.
 */
package cft.isd.sksj.base;

import cft.isd.tools.logging.SystemIO;

import com.taltavia.isd.sks.security.SKS;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IllegalFormatException;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

/**
 * The logger used in the SKSJ Client.
 * <br>
 * The log file location is specified by the SKSJMount.getLogDir() string.
 *
 * @see cft.isd.sksj.base.SKSJMount
 */
public class SKSJLogger {

    public static final Level DEF_SKSJ_LOG_LEVEL = Level.OFF;
    public static final int DEF_FUN_LOG_LEVEL = 0;

    private static final String FUN_LOG = "FUNLog.txt";
    private static final String SKSJ_LOG = "SKSJLog.txt";
    private static final String SKS_LOG = "SKSLog.txt";
    private static final String APPMOD_LOG = "SKSJLog_appmod.txt";
    private static final String SKSJ_APPENDER_NAME = "sksj_appender";
    private static String baseDir = ".";
    /**
     * Read once from SKSJMount, so every line this process writes carries the same tag: a random
     * number from 1000 to 9999 followed by the process ID, for example 4821 and pid 1234 give
     * 48211234.
     */
    private static String sksjID = SKSJMount.sksjID;

    private static String sksjLogLvl, funLogLvl;
    private static boolean splitLogging = false;

    private static Appender appender, appenderSKS, appenderFaktura;

    static {
        baseDir = SKSJMount.getLogDir();
        appender = createLog4jAppender(SKSJ_APPENDER_NAME, Paths.get(baseDir, SKSJ_LOG));
        ((DailyRollingFileAppender) appender).activateOptions();
    }

    private Logger logger;

    private static Appender createLog4jAppender(String name, Path logPath) {
        // Each line holds the date, the process tag, the level padded to five characters, the last
        // segment of the logger name, and the message.
        Layout layout = new PatternLayout("%d [" + sksjID + "] %-5p [%c{1}] %m%n");
        DailyRollingFileAppender ap = new DailyRollingFileAppender();
        ap.setLayout(layout);
        ap.setFile(logPath.toString());
        // The file rolls over once a day, and the rolled file gets the date appended to its name.
        ap.setDatePattern("yyyy-MM-dd");
        ap.setName(name);
        return ap;
    }

    public SKSJLogger(Class clazz) {
        logger = Logger.getLogger(clazz);
        // The name check stops a second SKSJLogger for the same class from attaching the appender
        // again, which would write every line twice.
        if (appender != null && logger.getAppender(SKSJ_APPENDER_NAME) == null) {
            logger.addAppender(appender);
        }
    }

    public static void setSplitLogging (boolean split) {
        splitLogging = split;
    }

    /**
     * Configures log levels and appenders for the SKSJ, SKS and FUN loggers.
     *
     * @param sks_log_level root log level
     * @param fun_log_level FUN log level
     * @param redirectSO whether standard output is redirected to the SKSJ log
     */
    public static void initialize(String sks_log_level, String fun_log_level, boolean redirectSO) {

        Logger.getRootLogger().setLevel(DEF_SKSJ_LOG_LEVEL);

        // The two extra files exist only in split mode; otherwise both groups below fall back to
        // the single main appender.
        if (splitLogging) {
            appenderSKS = createLog4jAppender("sks_appender", Paths.get(baseDir, SKS_LOG));
            appenderFaktura = createLog4jAppender("faktura_appender", Paths.get(baseDir, APPMOD_LOG));
            ((DailyRollingFileAppender) appenderSKS).activateOptions();
            ((DailyRollingFileAppender) appenderFaktura).activateOptions();
        }

        Appender ap = splitLogging ? appenderFaktura : appender;
        Logger.getLogger("com.taltavia.xml.dsig").addAppender(ap);
        Logger.getLogger("com.taltavia.appmod").addAppender(ap);
        Logger.getLogger("ru.cft.web.xmlsig.safetouch").addAppender(ap);
        Logger.getLogger("com.taltavia.bankplus").addAppender(ap);

        ap = splitLogging ? appenderSKS : appender;
        Logger.getLogger("cft.isd.security.sks").addAppender(ap);
        Logger.getLogger("cft.isd.tools").addAppender(ap);
        Logger.getLogger("com.taltavia.isd.sks").addAppender(ap);
        Logger.getLogger("com.taltavia.isd.tools").addAppender(ap);
        Logger.getLogger("dalrenex").addAppender(ap);

        ap = new NullAppender();
        Logger.getLogger("org.apache.xml.security").addAppender(ap);

        // Level.toLevel returns DEBUG for a null or unrecognised name, so a bad config value turns
        // on debug logging.
        Level LEVEL = Level.toLevel(sks_log_level);
        Logger.getRootLogger().setLevel(LEVEL);

        // turn SKS logging
        if (LEVEL.getSyslogEquivalent() >= Level.DEBUG.getSyslogEquivalent()) {
            SKS.turnLoggingOn();
        }

        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_NAME.getName(), Paths.get(baseDir, FUN_LOG).toString());
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_LEVEL.getName(), fun_log_level);

        if (redirectSO) {
            // Redirected standard output always goes to the main SKSJ file, even in split mode.
            SystemIO.addAppender(appender);
            SystemIO.redirect();
        }

        // These values are kept only for the report that logInfo writes.
        sksjLogLvl = LEVEL.toString();
        funLogLvl = fun_log_level;
    }

    /**
     * Logs the logging setup: log directory, split mode, log levels and files.
     */
    public static void logInfo() {
        SKSJLogger sksjLogger = new SKSJLogger(SKSJLogger.class);
        if (sksjLogger.isInfoEnabled()) {
            sksjLogger.info("LOG DIR = [%s]", baseDir);
            sksjLogger.info("SPLIT = [%s]", splitLogging);
        }

        if (sksjLogger.isDebugEnabled()) {
            sksjLogger.debug("SKSJ log [level: %s, file: %s]", sksjLogLvl, Paths.get(baseDir, SKSJ_LOG));
            sksjLogger.debug("FUN log [level: %s, file: %s]", funLogLvl, Paths.get(baseDir, FUN_LOG));
        }
    }

    /**
     * Logs a formatted message at INFO level.
     */
    public void info( String format, Object ... args) {
        if(logger.isInfoEnabled()) {
            logger.info(formatString(format, args));
        }
    }

    /**
     * Logs a formatted message at DEBUG level.
     */
    public void debug( String format, Object ... args) {
        if(logger.isDebugEnabled()) {
            logger.debug(formatString(format, args));
        }
    }

    /**
     * Logs a formatted message at TRACE level.
     */
    public void trace( String format, Object ... args) {
        if(logger.isTraceEnabled()) {
            logger.trace(formatString(format, args));
        }
    }

    /**
     * Logs a formatted message at WARN level.
     */
    public void warn( String format, Object ... args) {
        // warn and error format their message unconditionally, and log4j filters by level
        // afterwards.
        logger.warn(formatString(format, args));
    }

    /**
     * Logs a formatted message at ERROR level.
     */
    public void error( String format, Object ... args) {
        logger.error(formatString(format, args));
    }

    /**
     * Logs a message with a throwable at ERROR level.
     */
    public void error( String message, Throwable t) {
        logger.error(message, t);
    }

    public boolean isInfoEnabled() { return logger.isInfoEnabled();}

    public boolean isDebugEnabled() { return logger.isDebugEnabled();}

    public boolean isTraceEnabled() { return logger.isTraceEnabled();}

    // falls back to the raw format string if formatting fails
    private String formatString(String format, Object ... args) {
        try {
            // If formatting fails, the raw format string is logged without its arguments; for
            // example, "n=%d" with a String argument throws IllegalFormatConversionException and
            // "n=%d" is written as is.
            return String.format(format, args);
        } catch (IllegalFormatException|NullPointerException e) {
            return format;
        }
    }
}
