/*
 * Shows a startup error screen and closes the application once the user responds. The constructor
 * builds a form with a fixed Russian message, which advises reinstalling and contacting the
 * developer, followed by the throwable's text. It adds an OK command, registers itself as the
 * listener and makes the form current on the given midlet's display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import main.Midlet;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class ErrorScreen implements CommandListener {
    private FakeMIDlet midlet;

    static {
        CalraRel.classLoaded("y");
    }

    public ErrorScreen(FakeMIDlet m, Throwable e) {
        // Any failure while building or showing the form is swallowed, so the constructor never
        // throws to its caller.
        try {
            midlet = m;
            Form f = new Form("Ошибка");
            f.append("При запуске программы произошла ошибка.\n"
                    + "Попробуйте стереть программу и установить ее заново.\n"
                    + "При повторе ситуации обратитесь к разработчику.\n"
                    + "Детали ошибки:\n" + e);
            f.addCommand(new Command("OK", Command.OK, 0));
            f.setCommandListener(this);
            FakeDisplay.getDisplay(m).setCurrent(f);
        } catch (Throwable t) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // A true result from previewCommandAction means CalraRel consumed the command. Otherwise
        // any command destroys the app, which needs the stored midlet to be a Midlet or the cast
        // throws ClassCastException.
        if (!CalraRel.previewCommandAction(this, c, d)) {
            ((Midlet) midlet).destroyApp(true);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
