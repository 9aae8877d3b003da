/*
 * Records the name be with CalraRel when loaded and from staticClinitSuperClone; cleaning is
 * empty.
 */
package unnamed;

import calrarel.CalraRel;

public class Support {
    static {
        CalraRel.classLoaded("be");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("be");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
