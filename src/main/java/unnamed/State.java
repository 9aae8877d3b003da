/*
 * Records the name k with CalraRel when loaded and from staticClinitSuperClone.
 */
package unnamed;

import calrarel.CalraRel;

public class State {
    static {
        CalraRel.classLoaded("k");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
