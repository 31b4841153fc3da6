package cft.isd.sksj.base;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.config.Worker;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.SystemUtils;
import cft.isd.tools.logging.SystemIO;
import cft.isd.ui.UIManager;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * SKSJ Client file system settings.
 * <p>
 *     <ul>
 *         <li>SKSJ Client product version</li>
 *         <li>SKSJ Client home directory (for all data)</li>
 *         <li>base directory for XSL files</li>
 *         <li>configuration file</li>
 *     </ul>
 * </p>
 *<p>
 *     4. Activation of logging system.
 * </p>
 * <p>
 *     5. Cleans and establishes working directories
 *     for logging, for tokens, etc.
 * </p>
 *
 * @see cft.isd.sksj.config.SKSJ_CONFIG
 */
public class SKSJMount {

    // base directory relative to the user's home
    private static String BASE_DIR = ".sksj/.applet/";

    private static final String LIB_DIR = "libraries/";
    private static final String LOG_SUB_DIR = "logs";

    private static final String TMP_SUB_DIR = "tmp";

    private static final String baseDir;
    private static final Path CONFIG_XML;// Path to configuration file

    private static final Path VERSION_INFO;
    private static final Path logPath;
    private static final Path tmpPath;

    public static final String version = readVersion();
    /**
     * SKSJLogger reads this during its own static initialisation. Both fields are set before the
     * static block below runs.
     */
    public static final String sksjID  = createSksjID();

    static {
        String base_dir;
        try {
            // Any error, including an unset home variable, leaves baseDir empty. All paths below
            // then resolve against the working directory, for example "config.xml".
            base_dir = getSKSJAppletDir();
        } catch (Throwable ignore) {
            base_dir = "";
        }
        baseDir = base_dir;
        CONFIG_XML = Paths.get(baseDir, "config.xml");
        VERSION_INFO = Paths.get(baseDir, "product.properties");
        logPath = Paths.get(baseDir, LOG_SUB_DIR);
        tmpPath = Paths.get(baseDir, TMP_SUB_DIR);
    }

    private SKSJMount() { /* Nothing */ }

    /**
     * @return version
     */
    public static String getProductVersion() throws SKSJException {
        final String PRODUCT_VERSION = "product.version";
        // Longer versions are cut to their first 64 characters.
        final int VERSION_LENGTH = 64;

        if (!Files.exists(VERSION_INFO)) {
            throw new SKSJException.IncorrectSetupException(String.format("File not found: %s", VERSION_INFO));
        }
        if (Files.isDirectory(VERSION_INFO)) {
            throw new SKSJException.IncorrectSetupException(String.format("It is not a file: %s", VERSION_INFO));
        }

        try (InputStream input = new FileInputStream(VERSION_INFO.toFile())){

            Properties prop = new Properties();
            prop.load(input);

            String version = prop.getProperty(PRODUCT_VERSION);
            if (version == null){
                throw new SKSJException.IncorrectSetupException(
                        String.format("Property \'%s\' not found", PRODUCT_VERSION));
            }

            // length restriction
            int length = Math.min(version.length(), VERSION_LENGTH);
            return version.substring(0, length);

        } catch (Exception ex) {
            // This also catches the IncorrectSetupException thrown above for a missing property,
            // so the caller receives it wrapped inside another one.
            throw new SKSJException.IncorrectSetupException(ex);
        }
    }

    /**
     * @return home directory for all SKSJ Client the data
     */
    public static String getBaseDir() {
        return baseDir;
    }

    /**
     * @return version from MANIFEST.MF
     */
    private static String readVersion() {
        String ver = SKSJMount.class.getPackage().getImplementationVersion();
        // Implementation-Version is null when the class is not loaded from a jar that has this
        // manifest entry.
        return (ver == null) ? "x.x.x" : ver;
    }

    /**
     * @return random four-digit number followed by the process ID
     */
    private static String createSksjID() {
        Random rand = new Random();
        int min = 1000;
        int max = 9999;
        // nextInt(9000) yields 0..8999, shifted to 1000..9999, so the prefix always has exactly
        // four digits.
        int randomNum = rand.nextInt((max-min) + 1) + min;
        return "" + randomNum + "" + getPid();
    }

    /**
     * Returns the current process ID
     * @return current process ID
     */
    private static String getPid() {
        try {
            // The part before '@' is taken as the pid. A name without '@' is returned whole.
            return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Throwable t) {
            return "0";
        }
    }

    /**
     * Initializes the SKSJ Client working directories,
     * the logging system, and dependent resources.
     */
    public static void initialize() {
        // The configuration must load first, because the log levels and the DEBUG flag used below
        // come from it.
        SKSJ_CONFIG.load(CONFIG_XML.toString(), "JDSE Client configuration");
        // With DEBUG above zero, logs are split into separate files and standard output is not
        // redirected; the third argument is !isDebugOn().
        if (isDebugOn()) {
            SKSJLogger.setSplitLogging(true);
        }
        SKSJLogger.initialize(SKSJ_CONFIG.SKS_LOG_LVL.get(),
                SKSJ_CONFIG.FUN_LOG_LVL.get(), !isDebugOn());

        // Created only after SKSJLogger.initialize, so it sees the configured levels.
        SKSJLogger logger = new SKSJLogger(SKSJMount.class);

        SksjXslStorage.initialize(baseDir);

        if (logger.isInfoEnabled()) {
            SKSJApplication.logInfo();
            logger.info("VERSION SKSJ      [%s]", version); // версия клиента
            logger.info("VERSION SKS-LAYER [%s]", SKS.class.getPackage().getImplementationVersion()); // версия SKSJ Layer
            logger.info("VERSION SKS-GUI   [%s]", UIManager.class.getPackage().getImplementationVersion()); // версия UI
            if (Worker.isDebug()) {
                logger.info("DEBUG ON [%s]", Worker.debugVersion); // версия для отладки
            }
            logger.info("HOME DIR = [%s]", baseDir);
            logger.info("XSL DIR = [%s]", SksjXslStorage.getPath());
            logger.info("TMP DIR = [%s]", tmpPath.toString());
            printLoggerInfo();

            logger.info("===== **** =====");
        }
    }

    private static boolean isDebugOn() {
        String lvl = SKSJ_CONFIG.DEBUG.get();
        try {
            // Any value that is not an integer, including null, counts as debug off.
            return Integer.parseInt(lvl) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Prepares local SKSJ directories for operation.
     * Creates if does not exist.
     *
     * @throws SKSJException.IncorrectSetupException
     * @throws SKSJException.FailureSetupException
     * @see SksjXslStorage#getXslSubDirName()
     */
    public static void sessionSetup() throws SKSJException {
        sessionSetup(SksjXslStorage.getXslSubDirName(), TMP_SUB_DIR);
    }

    /**
     * Cleaning the temporary directory
     * with which SKSJ operates during the signing session.
     *
     */
    public static void sessionCleanup() {
        try {
            // Only the setup exception can reach here, because deleteDir reports I/O errors
            // itself. Session end therefore never throws.
            sessionCleanup(TMP_SUB_DIR);
        } catch (SKSJException.IncorrectSetupException ignore) {}
    }

    /**
     * @return base directory for SKSJ Client logs
     */
    public static String getLogDir() {
        return logPath.toString();
    }

    /**
     * @return base directory for SKSJ Client temporary files
     */
    public static String getTmpDir() {
        return tmpPath.toString();
    }

    /**
     * Logger settings
     */
    private static void printLoggerInfo() {
        SKSJLogger.logInfo();
    }

    /**
     * Create base directory if does not exist.
     *
     * @return base directory with user's home
     * @throws SKSJException.IncorrectSetupException
     */
    public static String getSKSJAppletDir()
            throws SKSJException.IncorrectSetupException
    {
        final String HOME;
        if (SystemUtils.isWinOS()) {
            // If the variable is unset, Paths.get(null) throws NullPointerException rather than
            // IncorrectSetupException.
            HOME = System.getenv("USERPROFILE");
        } else {
            HOME = System.getenv("HOME");
        }

        Path homePath = Paths.get(HOME);
        // Even the home directory itself is created when missing.
        if(Files.notExists(homePath)){
            try {
                Files.createDirectories(homePath);
            } catch (IOException e) {
                throw new SKSJException.IncorrectSetupException("HOME dir ["+homePath+"] no exists: "+e.getMessage());
            }
        }
        Path basePath = Paths.get(homePath.toString(), BASE_DIR);
        if(Files.notExists(basePath)){
            try {
                Files.createDirectories(basePath);
            } catch (IOException e) {
                throw new SKSJException.IncorrectSetupException("BASE dir ["+basePath+"] no exists: "+e.getMessage());
            }
        }
        return basePath.toString();
    }

    /**
     * Create library directory if does not exist.
     *
     * @param libDir library directory, or null for the default one under the base directory
     * @return library directory
     * @throws SKSJException.IncorrectSetupException
     */
    public static String getLibDir(String libDir)
            throws SKSJException.IncorrectSetupException
    {
        // Null selects <base>/libraries, which also creates the base directory through
        // getSKSJAppletDir.
        Path libPath = libDir == null ? Paths.get(getSKSJAppletDir(), LIB_DIR) : Paths.get(libDir);
        if(Files.notExists(libPath)){
            try {
                Files.createDirectories(libPath);
            } catch (IOException e) {
                throw new SKSJException.IncorrectSetupException("LIB dir ["+libPath+"] no exists");
            }
        }
        return libPath.toString();
    }

    /**
     * Prepares and configures local SKSJ directories for operation
     * - base root dir and some subdirectories
     *
     * @param dirs subdirectories, relative to BASE_DIR (USER_HOME)
     *             to be created if does not exist.
     */
    public static void sessionSetup(String ... dirs)
            throws SKSJException.FailureSetupException, SKSJException.IncorrectSetupException
    {
        // The base directory is created even when no subdirectories are given.
        getSKSJAppletDir();
        if (dirs == null || dirs.length == 0) {
            return;
        }
        SystemIO.STD.out("Session setup " + Arrays.toString(dirs));
        for (String dir : dirs) {
            // Directories are handled in order. The first exception stops the loop and leaves
            // later ones uncreated.
            checkDir(dir);
        }
    }

    /**
     * Removes local SKSJ subdirectories
     *
     * @param dirs subdirectories, relative to BASE_DIR (USER_HOME)
     *             to be removed.
     */
    public static void sessionCleanup(String ... dirs)
            throws SKSJException.IncorrectSetupException
    {
        getSKSJAppletDir();
        if (dirs == null || dirs.length == 0) {
            return;
        }
        SystemIO.STD.out("Session cleanup " + Arrays.toString(dirs));
        for (String dir : dirs) {
            // deleteDir does not throw on I/O errors, so every listed directory gets a deletion
            // attempt.
            deleteDir(dir);
        }
    }

    /* FUNCTION & HELPER ------------------------------------------------------------> */

    /**
     * Creates a local subdirectory if it does not exist.
     *
     * @param subDir subdir
     */
    private static void checkDir(String subDir)
            throws SKSJException.IncorrectSetupException, SKSJException.FailureSetupException
    {
        if (subDir == null) {
            return;
        }
        Path dir = Paths.get(getSKSJAppletDir(), subDir);
        try {
            // An existing non-directory at the path is reported as an error instead of being
            // replaced.
            if (Files.exists(dir)) {
                if (!Files.isDirectory(dir)) {
                    throw new IOException(String.format("%s isn't a directory", dir));
                }
            } else {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            throw new SKSJException.FailureSetupException(String.format("Directory creation failed [%s]: %s", subDir, e), e);
        }
    }

    /**
     * Removes a local subdirectory and its contents.
     *
     * @param subDir subdir
     */
    private static void deleteDir(String subDir)
            throws SKSJException.IncorrectSetupException
    {
        if (subDir == null) {
            return;
        }
        Path dir = Paths.get(getSKSJAppletDir(), subDir);

        try {
            // A missing path, or a regular file at it, is left alone.
            if (Files.isDirectory(dir)) {
                Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // Called after all entries are visited, so the directory is already empty.
                        // The top subdirectory is removed last.
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException e) {
            // The first delete error stops the walk. It is only printed to stderr, so part of the
            // tree may remain.
            SystemIO.STD.err(String.format("Directory deleting failed [%s]: %s", subDir, e));
        }
    }
}
