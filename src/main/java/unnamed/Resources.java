package unnamed;

import calrarel.CalraRel;

public class Resources {
    static {
        CalraRel.classLoaded("ah");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ah");
    }

    /**
     * Nothing to reset: the class has no static fields.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
