package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The display of a {@link FakeMIDlet}: hands screens on to the phone's display of that MIDlet, asked
 * for anew each time, since the phone may replace it while the MIDlet starts.
 */
public class FakeDisplay {
    private static FakeDisplay current;

    private final FakeMIDlet midlet;

    private FakeDisplay(FakeMIDlet midlet) {
        this.midlet = midlet;
    }

    public static synchronized FakeDisplay getDisplay(FakeMIDlet midlet) {
        if (current == null || current.midlet != midlet) {
            current = new FakeDisplay(midlet);
        }
        return current;
    }

    public void setCurrent(Displayable screen) {
        Display.getDisplay(midlet).setCurrent(screen);
    }
}
