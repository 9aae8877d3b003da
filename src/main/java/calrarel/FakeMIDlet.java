package calrarel;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. A second start in the same virtual machine first resets the
 * statics of the classes that the previous run loaded, then registers them again.
 */
public abstract class FakeMIDlet extends MIDlet {
    protected FakeMIDlet() {
        CalraRel.midletCreated(this);
    }

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);
}
