package cft.isd.sksj.applet;

import java.security.Permission;

/**
 * Менеджер безопасности апплета.
 * Передаёт каждую проверку предыдущему менеджеру (без него разрешает всё, как и было до апплета)
 * и хранит предыдущий менеджер для восстановления при уничтожении апплета.
 */
public class SKSJSecurityManager extends SecurityManager {

    /**
     * Менеджер безопасности, действовавший до апплета (может быть null)
     */
    private final SecurityManager previous;

    public SKSJSecurityManager(SecurityManager previous) {
        this.previous = previous;
    }

    /**
     * @return предыдущий менеджер безопасности
     */
    public SecurityManager getPreviousObject() {
        return previous;
    }

    @Override
    public void checkPermission(Permission perm) {
        // With no previous manager every check passes. Installing this manager over none therefore
        // permits everything.
        if (previous != null) {
            previous.checkPermission(perm);
        }
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // The context overload forwards the same way, so both overloads stay consistent.
        if (previous != null) {
            previous.checkPermission(perm, context);
        }
    }
}
