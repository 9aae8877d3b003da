package unnamed;

import calrarel.CalraRel;

public class Code {
    static {
        CalraRel.classLoaded("Code");
    }

    /**
     * Makes the same load report as the static block, whenever it is called.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Code");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
