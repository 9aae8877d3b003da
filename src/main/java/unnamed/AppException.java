/*
 * Checked exception type whose only added code reports its class loading to CalraRel, both at
 * class initialization and through a static hook.
 */
package unnamed;

import calrarel.CalraRel;

public final class AppException extends Exception {

    static {
        CalraRel.classLoaded("x");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("x");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
