package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the suite on MicroEmulator's headless phone, with its record stores in files under
 * the test's home folder, so that a second start finds what the first one saved.
 */
final class Phone {
    private Phone() {
    }

    /** Forgets what earlier runs saved. */
    static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static MIDlet start(String midletClass) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                "src/test/resources/phone.jad", midletClass});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(25);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The types of screen shown while {@link #waitFor} waited, in the order they were shown. */
    static final Vector shown = new Vector();

    /** Waits up to thirty seconds for a screen of that type to be shown, and gives it. */
    static Displayable waitFor(MIDlet midlet, Class type) throws InterruptedException {
        shown.removeAllElements();
        for (int i = 0; i < 30000; i++) {
            Displayable current = current(midlet);
            if (current != null && !shown.contains(current.getClass())) {
                shown.addElement(current.getClass());
            }
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(1);
        }
        throw new AssertionError("no " + type.getName() + " shown, but " + current(midlet));
    }

    /** Presses the soft key of the screen's command with that label, as the phone does. */
    static void command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }
}
