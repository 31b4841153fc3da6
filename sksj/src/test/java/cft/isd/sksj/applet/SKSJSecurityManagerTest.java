package cft.isd.sksj.applet;

import java.security.Permission;

import org.junit.Test;

/** the applet's manager takes the place of the browser's one: what that one refuses stays refused */
@SuppressWarnings("removal")
public class SKSJSecurityManagerTest {

    @Test(expected = SecurityException.class)
    public void refusalOfThePreviousManagerStands() {
        // A browser manager that refuses every permission: anything passed through to it has to
        // fail as well.
        SecurityManager browser = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                throw new SecurityException(perm.getName());
            }
        };
        new SKSJSecurityManager(browser).checkPermission(new RuntimePermission("setSecurityManager"));
    }
}
