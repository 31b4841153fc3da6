package cft.isd.sksj.applet;

import java.security.Permission;

/**
 * Менеджер безопасности апплета.
 * Разрешает всё, что делает клиент (файлы, сеть, нативная библиотека, свойства, смена менеджера),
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
        // разрешено
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // разрешено
    }
}
