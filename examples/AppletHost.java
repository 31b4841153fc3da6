/*
 * Plays the browser's part for the applet start cft.isd.sksj.applet.SKSJApplet (no Java plug-in exists any
 * more): holds the page's applet parameters in an AppletStub/AppletContext, creates the applet, calls init,
 * start, one API call, stop, destroy, and prints what the page's callback receives (see README for the command).
 *   java -Djava.security.manager=allow -cp "sksj/target/sksj-1.0.0.jar:sksj/target/lib/*" examples/AppletHost.java [TRNMOD-URL]
 */
import cft.isd.sksj.applet.SKSJApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletHost {
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;   // the program sends System.out to its log once started
        Map<String, String> params = new HashMap<>();   // the <param> tags of the page
        params.put("theme_color", "#336699");
        params.put("text_color", "white");
        params.put("trnmod", args.length > 0 ? args[0] : "http://127.0.0.1:18080/trnmod");
        params.put("applet_loaded_callback", "bank.onSksjLoaded");

        // javascript: URLs are the browser's: the applet calls the page through them
        URL.setURLStreamHandlerFactory(p -> !"javascript".equals(p) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                throw new UnsupportedOperationException(u.toString());
            }
        });
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, m, a) -> {
                    if (m.getName().equals("showDocument"))
                        out.println("page callback: " + a[0]);
                    return null;
                });
        SKSJApplet applet = new SKSJApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });

        SecurityManager before = System.getSecurityManager();
        applet.init();
        applet.start();
        try {
            out.println("getProviderAttr(0, 1) = " + applet.getProviderAttr(0, 1));
        } catch (RuntimeException e) {
            out.println("getProviderAttr(0, 1) failed: " + e + ", error text: " + applet.getErrText());
        }
        applet.stop();
        applet.destroy();
        out.println("security manager restored: " + (System.getSecurityManager() == before));
        System.exit(0);   // the applet's AWT threads would keep the JVM running
    }
}
