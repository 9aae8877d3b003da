/*
 * MIDlet entry point: the first startApp builds a SplashCanvas bound to this MIDlet, pauseApp only
 * reports the pause, and destroyApp builds a SplashCanvas with null before reporting destruction.
 */
package main;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

import unnamed.SplashCanvas;

public final class Midlet extends FakeMIDlet {
    static {
        CalraRel.classLoaded("main.Midlet");
    }

    /**
     * Stops later startApp calls from creating another splash.
     */
    private boolean started;

    public final void startApp() {
        if (!this.started) {
            this.started = true;
            new SplashCanvas(this);
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        new SplashCanvas(null);
        notifyDestroyed();
    }

    public static void staticSuperCleaningRoutine() {}

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("main.Midlet");
    }
}
