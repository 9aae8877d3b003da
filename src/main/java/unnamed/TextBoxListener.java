/*
 * Edits one text value of a ScrollMenu row through a system TextBox. The row's TextItem.data must
 * be an Object[] holding the current value, an Integer length limit, Integer TextField
 * constraints, a String passed on to the box, and a label as a String or an Integer. The
 * constructor opens the box, and commandAction writes any change back and rebuilds the row.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

public final class TextBoxListener implements CommandListener
{
    private ScrollMenu owner;
    private TextItem model;

    public TextBoxListener(ScrollMenu menu, TextItem item)
    {
        owner = menu;
        model = item;

        Object[] args = (Object[])item.data;
        String currentValue = (String)args[0];
        int limit = ((Integer)args[1]).intValue();
        // The box cannot start with text longer than its limit, so the value is cut; for example,
        // "abcdef" with a limit of 4 becomes "abcd".
        if (currentValue.length() > limit)
            currentValue = currentValue.substring(0, limit);

        Utils.showTextBox(Utils.getString(851),
                currentValue,
                limit,
                ((Integer)args[2]).intValue(),
                (String)args[3],
                883,
                886, this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (CalraRel.previewCommandAction(this, c, d))
            return;

        // Only a command of priority 0 applies the edit; any other command just closes the box.
        if (c.getPriority() == 0)
        {
            String value = ((TextBox)d).getString();
            Object[] data = (Object[])model.data;
            if (!value.equals(data[0]))
            {
                // The entered text is stored before any conversion, so the next edit starts from
                // what the user typed.
                data[0] = value;
                // Password input gets converted.
                if (((Integer)data[2]).intValue() == TextField.PASSWORD)
                    value = Utils.convertPassword(value);

                // An empty value makes the rebuilt row end with a new line instead of a value
                // segment.
                if (value.length() == 0)
                    value = null;

                model.reset();

                if (data[4] instanceof String)
                    model.appendText(Utils.localize((String)data[4]));
                else model.appendCode(((Integer)data[4]).intValue());
                if (value != null)
                    model.appendSegment(value, 1, 7);
                else model.newLine();
                owner.reorderItems();
            }
        }

        // Every command that the preview did not consume returns to the home screen.
        Utils.setScreen(Utils.homeScreen());
    }

    /**
     * Registers the class with CalraRel.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ae");
    }

    /**
     * Resets all <code>static</code> fields.
     */
    public static void staticSuperCleaningRoutine() { }

    static
    {
        CalraRel.classLoaded("ae");
    }

}

// end of TextBoxListener
