package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main screen's tabs and lists, the settings form, text fields and the input box. */
public class UiTest {
    @Before
    public void start() throws Exception {
        Phone.wipe();
        // Each test starts from wiped stores with a fresh main screen.
        Phone.restart();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void tabsSwitchAndShrinkToFitAndALongListScrollsAndWraps() throws Exception {
        // The chars pass as their key codes: '1' is 49 and '7' is 55.
        Phone.keys('1', '7', RIGHT);
        assertEquals(1, Utils.getInt(1263));
        Phone.keys('#');
        assertEquals(2, Utils.getInt(1263));
        Phone.keys(SOFT_RIGHT);
        assertEquals(0, Utils.getInt(1263));
        Phone.keys(LEFT);
        // From 0, LEFT gives 2, so the order wraps both ways.
        assertEquals(2, Utils.getInt(1263));
        Vector tabs = Utils.getVector(1105);
        int total = 0;
        for (int i = 0; i < tabs.size(); i++) {
            total += ((Banner) tabs.elementAt(i)).width;
        }
        assertTrue(total < Utils.getInt(1346) - 20);

        ScrollMenu list = Utils.newMenu(1800);
        for (int i = 0; i < 30; i++) {
            list.addSimpleItem("row " + i);
        }
        Utils.show(list);
        // Twenty-nine presses from row 0 reach row 29, the last. The next DOWN wraps to row 0 and
        // the offset returns to 0.
        for (int i = 0; i < 29; i++) {
            Phone.keys(DOWN);
        }
        assertEquals("row 29", list.getSelectedLabel());
        assertTrue(list.scrollOffset > 0);
        Phone.keys(DOWN);
        assertEquals("row 0", list.getSelectedLabel());
        assertEquals(0, list.scrollOffset);
        Phone.keys(UP);
        assertEquals("row 29", list.getSelectedLabel());

        // rows that are labels are not selected: DOWN on the last row before them scrolls to the end, then wraps
        ScrollMenu labelled = Utils.newMenu(1800).addSimpleItem("row");
        for (int i = 0; i < 30; i++) {
            labelled.addLabelItem("label " + i, 0);
        }
        Utils.show(labelled);
        // Each loop is capped at 100 presses, so a list that never scrolls fails the assert
        // instead of hanging.
        for (int i = 0; i < 100 && labelled.scrollOffset == 0; i++) {
            Phone.keys(DOWN);
        }
        assertTrue(labelled.scrollOffset > 0);
        for (int i = 0; i < 100 && labelled.scrollOffset > 0; i++) {
            Phone.keys(DOWN);
        }
        assertEquals("row", labelled.getSelectedLabel());
        // a list of labels only has no row selected, and a list in columns may be empty
        ScrollMenu labels = new ScrollMenu(1, 63, 176, 200, true).addLabelItem("label", 0);
        assertEquals(200, labels.getSelectedValue());
        Utils.show(labels);
        // These keys on a list with no selectable row, and LEFT and RIGHT on an empty list, must
        // not throw. The test fails only on an exception.
        Phone.keys(Canvas.KEY_NUM3, Canvas.KEY_NUM9, UP, DOWN);
        assertEquals(null, labels.getSelectedLabel());
        Utils.show(new ScrollMenu(1, 63, 176, 200, true));
        Phone.keys(LEFT, RIGHT);

        ScrollMenu narrow = Utils.newMenu(1805).addSimpleItem("a");
        Utils.show(narrow);
        assertTrue(narrow.getWidth() > Utils.getFont(1).textWidth(Utils.getString(1805)));
    }

    @Test
    public void settingsFormTogglesPicksEditsCancelsAndSaves() throws Exception {
        Phone.keys(SOFT_LEFT);
        Phone.top().selectByLabel(Utils.getString(1800));
        Phone.keys(FIRE);
        ScrollMenu form = Phone.top();
        Vector rows = form.getItems();
        // Rows 6, 0 and 8 are taken by position, so a change in the settings form's row order
        // breaks this test.
        form.setSelectedIndex(6);
        Phone.keys(FIRE);
        assertEquals(Boolean.FALSE, ((TextItem) rows.elementAt(6)).data);
        form.setSelectedIndex(0);
        Phone.keys(FIRE, DOWN, FIRE);
        assertEquals(1, ((Integer) ((Object[]) ((TextItem) rows.elementAt(0)).data)[0]).intValue());
        form.setSelectedIndex(8);
        Phone.type("30");
        Object[] field = (Object[]) ((TextItem) form.getItems().elementAt(8)).data;
        assertEquals("30", field[0]);
        Phone.keys(FIRE);
        Phone.answer(Phone.box(), "99", 886);
        assertEquals("30", field[0]);
        // The values are saved here, and the check after restart shows the flag was stored, not
        // only kept in memory.
        Phone.keys(SOFT_RIGHT);
        assertFalse(Utils.getFlag(74));
        assertEquals(1, Utils.getInt(72));
        assertEquals(30, Utils.getInt(102));
        Phone.restart();
        assertFalse(Utils.getFlag(74));
    }

    @Test
    public void aTextFieldCutsToItsLimitShowsAPasswordAsStarsAndAnEmptyValueClearsIt() throws Exception {
        ScrollMenu form = Utils.newMenu(1845);
        // The limit is 4, so "abcdef" reaches the box as "abcd". The answer "xyz" then shows as
        // three stars after the label.
        TextItem password = Utils.fieldItem(1849, "abcdef", 4, TextField.PASSWORD);
        form.addItem(password);
        Utils.show(form);
        Phone.keys(FIRE);
        TextBox box = Phone.box();
        assertEquals("abcd", box.getString());
        assertEquals(4, box.getMaxSize());
        Phone.answer(box, "xyz", 883);
        assertEquals("xyz", ((Object[]) password.data)[0]);
        assertEquals(Utils.getString(1849) + "***", Phone.text(password));
        // An empty answer clears the value, and the row shows the label alone.
        Phone.type("");
        assertEquals("", ((Object[]) password.data)[0]);
        assertEquals(Utils.getString(1849), Phone.text(password));
    }

    @Test
    public void theInputBoxKeepsTheTextTrimmedTellsItIsNotEmptyAndCancels() throws Exception {
        Utils.showTextBox("", "", 100, TextField.ANY, "", 883, 886, new CommandHandler());
        // " hi\r\nthere \r\n" becomes "hi\nthere": CRLF turns into LF, and the ends are trimmed.
        Phone.answer(Phone.box(), " hi\r\nthere \r\n", 883);
        assertEquals("hi\nthere", Utils.getString(0x46D));
        assertTrue(Utils.getFlag(0x508));
        Utils.showTextBox("", "", 100, TextField.ANY, "", 883, 886, new CommandHandler());
        // Text of spaces and line breaks only becomes "", and the flag turns false.
        Phone.answer(Phone.box(), " \r\n ", 886);
        assertEquals("", Utils.getString(0x46D));
        assertFalse(Utils.getFlag(0x508));
    }

    /** A sprite sheet's frames are the rectangles of its "SS02" chunk (six numbers a frame); the chunk is cut out of the PNG. */
    @Test
    public void aSpriteSheetDrawsTheFramesOfItsFrameTable() throws Exception {
        java.awt.image.BufferedImage art = new java.awt.image.BufferedImage(4, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        art.setRGB(0, 0, 0xFF0000);
        art.setRGB(2, 0, 0x0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(art, "png", png);
        byte[] plain = png.toByteArray();
        // Six shorts a frame, two frames. Frame 0 starts at x = 2, where the blue pixel is, and
        // frame 1 at x = 0, where the red one is.
        short[] frames = {2, 0, 2, 2, 0, 0, 0, 0, 2, 2, 0, 0};
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        // A PNG ends with the 12-byte IEND chunk (length, type, CRC, no data), so the new chunk
        // goes just before it.
        sheet.write(plain, 0, plain.length - 12);
        java.io.DataOutputStream chunk = new java.io.DataOutputStream(sheet);
        // The chunk's data length is 12 shorts × 2 = 24 bytes.
        chunk.writeInt(frames.length * 2);
        chunk.writeBytes("SS02");
        for (int i = 0; i < frames.length; i++) {
            chunk.writeShort(frames[i]);
        }
        chunk.writeInt(0);
        sheet.write(plain, plain.length - 12, 12);
        Utils.setConfig(1830, new Painter(new ByteBuffer(new ByteArrayInputStream(sheet.toByteArray()))));
        Image image = Image.createImage(2, 1);
        int[] pixel = new int[1];
        new Painter(image.getGraphics()).drawTile(0, 0, 0);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The alpha byte is masked off, so only the colour is compared.
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
        new Painter(image.getGraphics()).drawTile(1, 0, 0);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }
}
