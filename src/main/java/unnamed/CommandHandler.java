/*
 * Handles commands on a TextBox. Unless CalraRel.previewCommandAction takes the command, it stores
 * the normalized text and whether that text is non-empty, then accepts the input on a priority-0
 * command and cancels it otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class CommandHandler implements CommandListener {

    static {
        CalraRel.classLoaded("r");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            // The displayable must be a TextBox, or the cast throws.
            String text = Utils.normalize(((TextBox) displayable).getString());
            Utils.setConfig(0x46D, text);
            Utils.setConfig(0x508, text.length() > 0);

            // The text is stored before this branch, so a cancel still leaves it in config.
            if (command.getPriority() == 0) {
                Utils.acceptInput();
            } else {
                Utils.cancelInput();
            }
        }
    }
}
