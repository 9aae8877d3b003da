package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Midlet;

/**
 * Runs a MIDlet of the suite on MicroEmulator's headless phone, with its record stores in files under
 * the test's home folder, so that a second start finds what the first one saved.
 */
final class Phone {
    private Phone() {
    }

    /** Forgets what earlier runs saved. */
    static void wipe() {
        // Record stores that a "--rms file" start writes lie under this folder, so removing it
        // makes the next start find none.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a path that does not exist, which ends the
        // recursion there.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // Children go first because File.delete fails on a folder that is not empty. The result is
        // ignored, so a missing folder is no error.
        file.delete();
    }

    static MIDlet start(String midletClass) throws Exception {
        // The MIDlet current before the call lets the loop below tell when the new one has taken
        // over.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps record stores on disk, so a later start reads what this one saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                "src/test/resources/phone.jad", midletClass});
        // Waits at most 200 × 25 ms = 5 s. After that it gives whatever is current, which may
        // still be the earlier MIDlet.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(25);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to thirty seconds for a screen of that type to be shown, and gives it. */
    static Displayable waitFor(MIDlet midlet, Class type) throws InterruptedException {
        // Nothing shown yet gives null, and isInstance(null) is false, so the loop keeps waiting.
        for (int i = 0; i < 3000; i++) {
            Displayable current = current(midlet);
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getName() + " shown, but " + current(midlet));
    }

    /** Presses the soft key of the screen's command with that label, as the phone does. */
    static void command(Displayable screen, String label) throws Exception {
        // These Displayable methods are not public and are reached by reflection. A Displayable
        // without them gives NoSuchMethodException.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            // The label must match exactly, case included, and the first matching command wins.
            // The listener runs on this thread, and a screen with no listener gives
            // NullPointerException.
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Key codes of the phone. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;

    /** main.Midlet as {@link #restart} started it, and its main screen. */
    static Midlet midlet;
    static Utils screen;

    /** Ends main.Midlet if it runs, starts it again and waits for its main screen. */
    static void restart() throws Exception {
        stop();
        midlet = (Midlet) start("main.Midlet");
        screen = (Utils) waitFor(midlet, Utils.class);
    }

    static void stop() {
        if (midlet != null) {
            // Every restart ends the earlier MIDlet with destroyApp(true), so its saving runs
            // before the next start reads.
            midlet.destroyApp(true);
            midlet = null;
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition (the lists are built again as the answers come: an exception is not yet). */
    static void until(Condition condition) throws Exception {
        // A RuntimeException counts as "not yet" only inside the loop. The last check after 500 ×
        // 20 ms is outside the try, so its exception fails the test.
        for (int i = 0; i < 500; i++) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException notYet) {
            }
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    /** Adds an account of that kind and waits until it is logged in or refused. */
    static Scope login(int kind, String login, String password) throws Exception {
        final Scope scope = Utils.addAccount(kind, login, password);
        // The wait ends on either outcome, and the caller tells which from the returned scope.
        assertEquals(0, scope.activate());
        until(() -> scope.isClosed() || scope.state < 0);
        return scope;
    }

    /** Presses the keys on the main screen. */
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
        }
    }

    /** Moves the contacts tab's selection (the list drawn anew) to the row of that contact, group or account, from the top. */
    static void select(Object target) {
        // One paint on an off-screen 176×220 image comes before any key.
        screen.paint(Image.createImage(176, 220).getGraphics());
        keys(KEY_1);
        // The list is read anew through tab() on each check. The row's object is compared first
        // and its data only when the object is null. After 50 presses the selection stays where it
        // ended, with no failure raised.
        for (int i = 0; i < 50 && !target.equals(tab().getSelectedItem().object != null ? tab().getSelectedItem().object : tab().getSelectedItem().data); i++) {
            keys(DOWN);
        }
    }

    /** FIRE on a text field: its text box gets the text and OK. */
    static void type(String text) throws Exception {
        keys(FIRE);
        answer(box(), text, 883);
    }

    static TextBox box() throws Exception {
        return (TextBox) waitFor(midlet, TextBox.class);
    }

    /** Puts the text in the box, presses its command with the text of that id and waits for the main screen. */
    static void answer(TextBox box, String text, int command) throws Exception {
        box.setString(text);
        command(box, Utils.getString(command));
        waitFor(midlet, Utils.class);
    }

    /** The contact list as the contacts tab fills it. */
    static ScrollMenu contacts() {
        ScrollMenu list = new ScrollMenu(1, 0, 176, 200, true);
        Utils.fillContactList(list);
        return list;
    }

    /**
     * Any reflection failure becomes an AssertionError, so callers need not handle checked
     * exceptions.
     */
    private static Object field(String name) {
        try {
            Field field = Utils.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list on top of the screen (null when none). */
    static ScrollMenu top() {
        Vector popups = (Vector) field("popups");
        // The last element is the list on top.
        return popups.size() > 0 ? (ScrollMenu) popups.lastElement() : null;
    }

    /** The list of the tab shown. */
    static ScrollMenu tab() {
        return (ScrollMenu) field("tabMenu");
    }

    /** A row's segments: texts (Object[]) and icons (int[], the icon last). */
    private static Vector parts(TextItem row) {
        try {
            Field items = TextItem.class.getDeclaredField("items");
            items.setAccessible(true);
            return (Vector) items.get(row);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first icon a row shows. */
    static int icon(TextItem row) {
        Vector parts = parts(row);
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof int[]) {
                return ((int[]) parts.elementAt(i))[2];
            }
        }
        // -1 means the row has no int[] segment.
        return -1;
    }

    /** The text a row shows (its text segments). */
    static String text(TextItem row) {
        Vector parts = parts(row);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof Object[]) {
                Object[] part = (Object[]) parts.elementAt(i);
                // at[2] is the start and at[3] the length within the text: at = {.., .., 3, 4}
                // takes characters 3 to 6.
                int[] at = (int[]) part[1];
                out.append(((String) part[0]).substring(at[2], at[2] + at[3]));
            }
        }
        return out.toString();
    }

    /** The text a list shows, a line a row. */
    static String text(ScrollMenu menu) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.getItems().size(); i++) {
            // Every row must be a TextItem, or the cast throws. Each row ends with '\n', the last
            // one too.
            out.append(text((TextItem) menu.getItems().elementAt(i))).append('\n');
        }
        return out.toString();
    }
}
