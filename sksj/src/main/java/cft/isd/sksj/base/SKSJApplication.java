package cft.isd.sksj.base;

import cft.isd.sksj.applet.SKSJApplet;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.UIManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

/**
 * SKSJ Application tools for {@link SKSJApplet}
 */
public class SKSJApplication {
    private static SKSJLogger logger = new SKSJLogger(SKSJApplication.class);
    private static final String ENCODING_URL = "UTF-8";

    // current jar file URL
    private static URL url = SKSJApplication.class.getProtectionDomain().getCodeSource().getLocation();

    private SKSJApplication() { }

    /**
     * Applet initializer (parameters, view)
     * @param applet applet
     */
    public static void initializeApplet(SKSJApplet applet) {
        // A missing parameter comes back as null and is passed on unchanged.
        String theme_color = loadParameter(applet, "theme_color");
        UIManager.setTitleBackground(theme_color);

        String text_color = loadParameter(applet, "text_color");
        UIManager.setTitleForeground(text_color);

        String trnmod = loadParameter(applet, "trnmod");
        SKSJAttachHandler.setTRNMOD(trnmod);

        String applet_loaded_callback = loadParameter(applet, "applet_loaded_callback");
        addJSCallbackOnAppletInit(applet, applet_loaded_callback);
    }

    /**
     * Applet parameter loader
     * @param applet applet
     * @param key parameter key
     * @return parameter value
     */
    private static String loadParameter(SKSJApplet applet, String key) {
        String value = applet.getParameter(key);
        if (logger.isDebugEnabled()) {
            logger.debug("Load applet parameter key=[%s] value=[%s]", key, value);
        }
        return value;
    }

    /**
     * Adds JS callback function name
     * @param applet applet
     * @param callback callback name
     */
    private static void addJSCallbackOnAppletInit(SKSJApplet applet, String callback) {
        try {
            // A null or empty parameter means no callback and is not logged.
            if (callback != null && callback.length() != 0) {
                if (isFunctionName(callback)) {
                    // Only a validated name reaches the javascript: URL, and "()" is appended
                    // here, so the page function is called with no arguments.
                    applet.getAppletContext().showDocument(new URL("javascript:" + callback + "()"));
                } else {
                    logger.warn("Failed setup JS callback handler [%s]", callback);
                }
            }
        } catch (Throwable ignore) {
            logger.warn("Failed setup JS callback handler [%s]", callback);
        }
    }

    /**
     * Checks that the value is a function name, optionally qualified with dots
     * @param name function name
     * @return true if every dot-separated part is an identifier
     */
    private static boolean isFunctionName(String name) {
        // The -1 limit keeps empty parts, so "a.", ".a" and "a..b" are rejected rather than
        // silently trimmed; "app.onLoad" passes.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                // Ignorable characters pass isJavaIdentifierPart, so they are refused separately;
                // anything else, such as "(", ";" or a space, fails too.
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Logging applet state information
     */
    public static void logInfo() {
        if (logger.isInfoEnabled()) {
            logger.info("OS %s", System.getProperty("os.name"));
            logger.info("JAVA VERSION [%s]", System.getProperty("java.version"));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("java.library.path = %s", System.getProperty("java.library.path"));
            logger.debug("java.class.path = %s", System.getProperty("java.class.path"));
        }

        if (logger.isTraceEnabled()) {
            logger.trace("jar = %s", getJarName());
            logger.trace("protocol = %s", getJarURLProtocol());
            logger.trace("jar path = %s", getJarPath());
            logger.trace("jar url = %s", getJarURLtoString());
        }
    }

    /**
     * Jar absolut path
     * @return String: absolut path
     */
    public static String getJarPath() {
        try {
            // The code-source path is percent-encoded, so "%20" becomes a space before it is used
            // as a file path.
            String jarPath = URLDecoder.decode(url.getFile(), ENCODING_URL);
            // A path with no parent throws here and ends up as "".
            String parentPath = new File(jarPath).getParentFile().getPath();
            // The trailing separator lets callers append a file name directly.
            parentPath = parentPath + File.separator;
            return parentPath;
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Name of current jar file URL
     * @return name
     */
    public static String getJarName() {
        try {
            // Unlike getJarPath, the name is not URL-decoded, so encoded characters stay as they
            // are.
            return new File(url.getFile()).getName();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Current jar URL (String)
     * @return URL
     */
    public static String getJarURLtoString() {
        try {
            return URLDecoder.decode(url.toString(), ENCODING_URL);
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Current jar protocol
     * @return protocol
     */
    public static String getJarURLProtocol() {
        try {
            return url.getProtocol();
        } catch (Throwable ignore) {
            return "";
        }
    }

}
