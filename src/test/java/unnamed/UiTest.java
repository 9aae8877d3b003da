package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Midlet;

/** S3 and S4: the main screen's tabs and lists, the settings form, text fields and the input box. */
public class UiTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private Midlet midlet;
    private Utils screen;

    @Before
    public void start() throws Exception {
        Phone.wipe();
        midlet = (Midlet) Phone.start("main.Midlet");
        screen = (Utils) Phone.waitFor(midlet, Utils.class);
    }

    @After
    public void stop() {
        midlet.destroyApp(true);
    }

    private void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
        }
    }

    private static ScrollMenu top() throws Exception {
        Field popups = Utils.class.getDeclaredField("popups");
        popups.setAccessible(true);
        return (ScrollMenu) ((Vector) popups.get(null)).lastElement();
    }

    private TextBox box() throws Exception {
        return (TextBox) Phone.waitFor(midlet, TextBox.class);
    }

    private void answer(TextBox box, String text, int command) throws Exception {
        box.setString(text);
        Phone.command(box, Utils.getString(command));
        Phone.waitFor(midlet, Utils.class);
    }

    @Test
    public void s3TabsSwitchAndShrinkToFitAndALongListScrollsAndWraps() throws Exception {
        keys('1', '7', RIGHT);
        assertEquals(1, Utils.getInt(1263));
        keys('#');
        assertEquals(2, Utils.getInt(1263));
        keys(SOFT_RIGHT);
        assertEquals(0, Utils.getInt(1263));
        keys(LEFT);
        assertEquals(2, Utils.getInt(1263));
        Vector tabs = Utils.getVector(1105);
        int total = 0;
        for (int i = 0; i < tabs.size(); i++) {
            total += ((Banner) tabs.elementAt(i)).height;
        }
        assertTrue(total < Utils.getInt(1346) - 20);

        ScrollMenu list = Utils.newMenu(1800);
        for (int i = 0; i < 30; i++) {
            list.addSimpleItem("row " + i);
        }
        Utils.show(list);
        for (int i = 0; i < 29; i++) {
            keys(DOWN);
        }
        assertEquals("row 29", list.getSelectedLabel());
        assertTrue(list.scrollOffset > 0);
        keys(DOWN);
        assertEquals("row 0", list.getSelectedLabel());
        assertEquals(0, list.scrollOffset);
        keys(UP);
        assertEquals("row 29", list.getSelectedLabel());

        ScrollMenu narrow = Utils.newMenu(1805).addSimpleItem("a");
        Utils.show(narrow);
        assertTrue(narrow.getWidth() > Utils.getFont(1).textWidth(Utils.getString(1805)));
    }

    @Test
    public void s4SettingsFormTogglesPicksEditsCancelsAndSaves() throws Exception {
        keys(SOFT_LEFT);
        top().selectByLabel(Utils.getString(1800));
        keys(FIRE);
        ScrollMenu form = top();
        Vector rows = form.getItems();
        form.setSelectedIndex(6);
        keys(FIRE);
        assertEquals(Boolean.FALSE, ((TextItem) rows.elementAt(6)).data);
        form.setSelectedIndex(0);
        keys(FIRE, DOWN, FIRE);
        assertEquals(1, ((Integer) ((Object[]) ((TextItem) rows.elementAt(0)).data)[0]).intValue());
        form.setSelectedIndex(8);
        keys(FIRE);
        answer(box(), "30", 883);
        Object[] field = (Object[]) ((TextItem) form.getItems().elementAt(8)).data;
        assertEquals("30", field[0]);
        keys(FIRE);
        answer(box(), "99", 886);
        assertEquals("30", field[0]);
        keys(SOFT_RIGHT);
        assertFalse(Utils.getFlag(74));
        assertEquals(1, Utils.getInt(72));
        assertEquals(30, Utils.getInt(102));
    }

    @Test
    public void aTextFieldCutsToItsLimitShowsAPasswordAsStarsAndAnEmptyValueClearsIt() throws Exception {
        ScrollMenu form = Utils.newMenu(1845);
        TextItem password = Utils.fieldItem(1849, "abcdef", 4, TextField.PASSWORD);
        form.addItem(password);
        Utils.show(form);
        keys(FIRE);
        TextBox box = box();
        assertEquals("abcd", box.getString());
        assertEquals(4, box.getMaxSize());
        answer(box, "xyz", 883);
        assertEquals("xyz", ((Object[]) password.data)[0]);
        assertEquals(Utils.getString(1849) + "***", shown(password));
        keys(FIRE);
        answer(box(), "", 883);
        assertEquals("", ((Object[]) password.data)[0]);
        assertEquals(Utils.getString(1849), shown(password));
    }

    @Test
    public void theInputBoxKeepsTheTextTrimmedTellsItIsNotEmptyAndCancels() throws Exception {
        Utils.showTextBox("", "", 100, TextField.ANY, "", 883, 886, new CommandHandler());
        answer(box(), " hi\r\nthere \r\n", 883);
        assertEquals("hi\nthere", Utils.getString(0x46D));
        assertTrue(Utils.getFlag(0x508));
        Utils.showTextBox("", "", 100, TextField.ANY, "", 883, 886, new CommandHandler());
        answer(box(), " \r\n ", 886);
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
        short[] frames = {2, 0, 2, 2, 0, 0, 0, 0, 2, 2, 0, 0};
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        sheet.write(plain, 0, plain.length - 12);
        java.io.DataOutputStream chunk = new java.io.DataOutputStream(sheet);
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
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
        new Painter(image.getGraphics()).drawTile(1, 0, 0);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    /** The text a row shows (its text segments). */
    static String shown(TextItem row) throws Exception {
        Field items = TextItem.class.getDeclaredField("items");
        items.setAccessible(true);
        Vector parts = (Vector) items.get(row);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (parts.elementAt(i) instanceof Object[]) {
                Object[] part = (Object[]) parts.elementAt(i);
                int[] at = (int[]) part[1];
                out.append(((String) part[0]).substring(at[2], at[2] + at[3]));
            }
        }
        return out.toString();
    }
}
