/*
 * Checks which javascript: URL initializeApplet passes to showDocument for the
 * applet_loaded_callback parameter. It uses a proxy context that records those calls and a stub
 * that supplies only that parameter.
 */
package cft.isd.sksj.base;

import cft.isd.sksj.applet.SKSJApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SKSJApplicationTest {

    @BeforeClass
    public static void javascriptUrls() {
        // the browser's plug-in knows javascript: URLs; the JDK alone doesn't
        try {
            // The factory can be set only once per JVM, so a second attempt throws an Error that
            // is swallowed. Returning null for other protocols keeps the JDK's own handlers for
            // them.
            URL.setURLStreamHandlerFactory(p -> !"javascript".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    // Only URL construction is needed; nothing ever connects.
                    throw new UnsupportedOperationException();
                }
            });
        } catch (Error alreadySet) {
            // set by another test of this JVM
        }
    }

    /** the page's calls that initializeApplet makes for the given applet_loaded_callback */
    private static List<String> pageCalls(String callback) {
        List<String> shown = new ArrayList<>();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, m, args) -> {
                    // Only showDocument is recorded; every other context call returns null.
                    if (m.getName().equals("showDocument"))
                        shown.add(args[0].toString());
                    return null;
                });
        Map<String, String> params = Collections.singletonMap("applet_loaded_callback", callback);
        SKSJApplet applet = new SKSJApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        // Called directly with the stubbed applet, so the list holds exactly the page calls made
        // during initialization.
        SKSJApplication.initializeApplet(applet);
        return shown;
    }

    @Test
    public void callsBackQualifiedFunctionNameOnly() {
        // A plain or dotted name becomes one call with empty parentheses, e.g. sksj.onLoaded gives
        // javascript:sksj.onLoaded().
        assertEquals(Collections.singletonList("javascript:sksj.onLoaded()"), pageCalls("sksj.onLoaded"));
        assertEquals(Collections.singletonList("javascript:$loaded_1()"), pageCalls("$loaded_1"));
        // Names with other characters, or with an empty segment between dots, produce no call at
        // all rather than an escaped one.
        assertEquals(Collections.emptyList(), pageCalls("alert(document.cookie);f"));
        assertEquals(Collections.emptyList(), pageCalls("a..b"));
    }
}
