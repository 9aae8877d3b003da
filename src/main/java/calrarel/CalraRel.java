package calrarel;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import calrarel.misc.PublicKeys;

/**
 * The launcher layer: records the classes as they load, so that {@link ClassManager} can reset and
 * register their statics again when a MIDlet ends and starts again, and hands keys on to the screens.
 */
public final class CalraRel {
    private static final Vector loaded = new Vector();
    private static FakeMIDlet running;

    private CalraRel() {
    }

    /** Records a class by its registered name, once. */
    public static synchronized void classLoaded(String name) {
        if (!loaded.contains(name)) {
            loaded.addElement(name);
        }
    }

    /**
     * Called for each MIDlet made: when another MIDlet ran before in this virtual machine, the
     * statics of every recorded class are reset, then each class is registered again.
     */
    static synchronized void midletCreated(FakeMIDlet midlet) {
        if (running != null) {
            String[] names = new String[loaded.size()];
            loaded.copyInto(names);
            loaded.removeAllElements();
            for (int i = 0; i < names.length; i++) {
                ClassManager.cleanClass(names[i]);
            }
            for (int i = 0; i < names.length; i++) {
                ClassManager.reinitClass(names[i]);
            }
        }
        running = midlet;
    }

    public static Image createImage(String path, String className) throws IOException {
        return Image.createImage(path);
    }

    public static void globalKeyPressed(PublicKeys screen, int keyCode) {
        screen.__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys screen, int keyCode) {
        screen.__keyRepeated(keyCode);
    }

    public static void globalKeyReleased(PublicKeys screen, int keyCode) {
        screen.__keyReleased(keyCode);
    }

    /**
     * Tells if the runtime takes the command itself; it has no commands of its own, so every one
     * goes to the screen's listener.
     */
    public static boolean previewCommandAction(Object listener, Command command, Displayable screen) {
        return false;
    }
}
