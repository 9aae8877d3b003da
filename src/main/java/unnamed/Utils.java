package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.misc.PublicKeys;

/**
 * The hub: the numbered store of strings, numbers, flags, lists and images, the main screen and its
 * keys, the record store and the threads; an instance other than the screen is one network
 * connection of an account.
 */
public class Utils extends Canvas implements Runnable, CommandListener, PublicKeys {
    static {
        CalraRel.classLoaded("c");
    }

    /** The ids of the store run below this. */
    private static final int STORE_SIZE = 4400;
    /** The id whose long value is the clock. */
    static final int CLOCK = 1348;
    /** The ids below this are settings: saved at exit and restored at the next start. */
    private static final int SETTINGS = 512;
    private static final String STORE_NAME = "agent";

    /** Strings, lists, arrays, images and other objects of the store, by id. */
    private static Object[] objects;
    /** Numbers and flags (non-zero is set) of the store, by id. */
    private static int[] ints;
    /** Long numbers (coordinates, times) of the store, by id. */
    private static long[] longs;

    /** Held while the app starts or stops. */
    public static Object lock;
    public static boolean stopping;
    private static FakeMIDlet midlet;
    /** The main screen. */
    private static Utils screen;
    private static RecordStore records;
    /** Record ids of the named records, by name. */
    private static Hashtable recordIds;

    /**
     * Builds the hub: loads the store's data file, restores the saved settings and records, then
     * shows the main screen.
     */
    public static void start(FakeMIDlet app, int width, int height) throws Exception {
        // A new lock is made for each start. Everything below runs under it, so flush cannot save
        // a half-built store.
        lock = new Object();
        synchronized (lock) {
            stopping = false;
            // The MIDlet must be set before the data file is read, because its "@Name/..." texts
            // ask the MIDlet for properties.
            midlet = app;
            objects = new Object[STORE_SIZE];
            ints = new int[STORE_SIZE];
            longs = new long[STORE_SIZE];
            loadStore("/store.txt");
            // The screen size goes to 1346/1347, above the settings' range, so no saved value
            // overwrites it.
            setConfig(1346, width);
            setConfig(1347, height);
            // The record store must be open before restoreState, which reads named records. The
            // settings are restored before the screen is built, because its fonts follow setting
            // 73.
            openStore();
            restoreState();
            screen = new Utils();
            screen.setFullScreenMode(true);
            startScreen();
            FakeDisplay.getDisplay(app).setCurrent(screen);
        }
    }

    /**
     * Reads the data file: one value a line, "KIND ID VALUE", KIND s (text; "@Name/rest" is the MIDlet
     * property Name, where the MIDlet has it, followed by the rest), i (number), j (long number),
     * l (list of texts split at '|'), b (bytes of the text).
     */
    private static void loadStore(String name) throws Exception {
        InputStream in = Utils.class.getResourceAsStream(name);
        ByteBuffer file = new ByteBuffer(in);
        String text = new String(file.data, 0, file.length, "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // Lines shorter than 3 characters and lines starting with '#' are skipped. The kind is
            // the first character and the id runs from index 2 to the next space, so "i 12 5" sets
            // number 12 to 5.
            if (line.length() < 3 || line.charAt(0) == '#') {
                continue;
            }
            // Every kept line needs a space after its id.
            int space = line.indexOf(' ', 2);
            int id = Integer.parseInt(line.substring(2, space));
            String value = unescape(line.substring(space + 1));
            switch (line.charAt(0)) {
                case 's':
                    // The property name ends at the first '/', or at the end when there is none.
                    // With property Name set to "host", "@Name/path" gives "host/path". When the
                    // MIDlet lacks the property, the text stays as written, '@' included.
                    int slash = value.indexOf('/') < 0 ? value.length() : value.indexOf('/');
                    String server = value.startsWith("@") ? midlet.getAppProperty(value.substring(1, slash)) : null;
                    if (server != null) {
                        // A server address: the MIDlet property named up to the first '/', then the rest.
                        value = server + value.substring(slash);
                    }
                    objects[id] = value;
                    break;
                case 'i':
                    // Hex numbers take a "0x" prefix: "0x1F" is 31.
                    ints[id] = value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
                    break;
                case 'j':
                    longs[id] = Long.parseLong(value);
                    break;
                case 'b':
                    // 'b' values use the platform's default encoding.
                    objects[id] = value.getBytes();
                    break;
                case 'l':
                    objects[id] = splitString(value, '|');
                    break;
                default:
                    // An unknown kind stops the start, with the line as the message.
                    throw new RuntimeException(line);
            }
        }
    }

    /** Turns the "\n" and "\\" of the data file into a line break and a backslash. */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuffer out = newBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash takes the next character as it is, except 'n', which becomes a line
            // break. A backslash at the very end stays.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            out.append(c);
        }
        return bufferToString(out);
    }

    /** Splits the text at each separator; an empty text gives no parts. */
    public static Vector splitString(String text, char separator) {
        Vector parts = newVector();
        int start = 0;
        // "a||b" gives "a", "", "b", but "a|" gives only "a": no empty part follows a final
        // separator. A null text gives an empty list.
        while (text != null && start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        return parts;
    }

    // ---- the numbered store

    public static String getString(int id) {
        // A value that is not a String gives "", never null.
        Object value = objects[id];
        return value instanceof String ? (String) value : "";
    }

    public static int getInt(int id) {
        return ints[id];
    }

    public static boolean getFlag(int id) {
        return ints[id] != 0;
    }

    /** The long number at that id; the clock's id gives the time now. */
    public static long configLong(int id) {
        // For CLOCK the time now is read, so a value stored at that id is never returned.
        if (id == CLOCK) {
            return System.currentTimeMillis();
        }
        return longs[id];
    }

    public static Vector getVector(int id) {
        return (Vector) objects[id];
    }

    public static Object getObject(int id) {
        return objects[id];
    }

    public static byte[] getData(int id) {
        return (byte[]) objects[id];
    }

    public static void setConfig(int id, int value) {
        ints[id] = value;
    }

    public static void setConfig(int id, boolean value) {
        ints[id] = value ? 1 : 0;
    }

    public static void setConfig(int id, long value) {
        longs[id] = value;
    }

    public static void setConfig(int id, Object value) {
        objects[id] = value;
    }

    // ---- small helpers the classes share

    public static Vector newVector() {
        return new Vector();
    }

    /** Gives back a list that the caller no longer needs; lists are not pooled, the collector takes them. */
    public static void recycle(Vector list) {
    }

    /** Gives back a byte array that the caller no longer needs; arrays are not pooled. */
    public static void recycle(byte[] bytes) {
    }

    public static final byte[] emptyBuffer = new byte[0];

    public static byte[] allocBytes(int size) {
        return new byte[size];
    }

    public static StringBuffer newBuffer() {
        return new StringBuffer();
    }

    public static String bufferToString(StringBuffer buffer) {
        return buffer.toString();
    }

    public static Object[] newArray(int size, Object fill) {
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = fill;
        }
        return array;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static Integer box(int value) {
        return new Integer(value);
    }

    public static Boolean boxBoolean(boolean value) {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Calendar calendar() {
        return Calendar.getInstance();
    }

    /** The key that lists sort by: the text in lower case. */
    public static String sortKey(String text) {
        return text == null ? "" : text.toLowerCase();
    }

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
        }
    }

    // ---- the record store

    private static void openStore() throws Exception {
        records = RecordStore.openRecordStore(STORE_NAME, true);
        recordIds = new Hashtable();
        if (records.getNumRecords() == 0) {
            records.addRecord(null, 0, 0);
        }
        ByteBuffer index = readRecord(1);
        while (index.length > 0) {
            String name = index.readUtf16String();
            recordIds.put(name, new Integer(index.readInt()));
        }
    }

    private static ByteBuffer readRecord(int id) throws Exception {
        ByteBuffer buffer = new ByteBuffer();
        byte[] bytes = records.getRecord(id);
        if (bytes != null) {
            buffer.writeBytes(bytes, 0, bytes.length);
        }
        return buffer;
    }

    /** The named record's bytes, or an empty buffer when there is none. */
    public static ByteBuffer loadRecord(String name) {
        try {
            Integer id = (Integer) recordIds.get(name);
            if (id != null) {
                return readRecord(id.intValue());
            }
        } catch (Throwable e) {
        }
        return new ByteBuffer();
    }

    /** Writes the named record, adding it and its entry in the index when it is new. */
    public static void saveRecord(String name, ByteBuffer data) {
        if (records == null) {
            return;
        }
        try {
            synchronized (recordIds) {
                byte[] bytes = new byte[data.length];
                System.arraycopy(data.data, data.position, bytes, 0, data.length);
                Integer id = (Integer) recordIds.get(name);
                if (id != null) {
                    records.setRecord(id.intValue(), bytes, 0, bytes.length);
                    return;
                }
                recordIds.put(name, new Integer(records.addRecord(bytes, 0, bytes.length)));
                ByteBuffer index = new ByteBuffer();
                Enumeration names = recordIds.keys();
                while (names.hasMoreElements()) {
                    String key = (String) names.nextElement();
                    index.writeUtf16(key).writeInt(((Integer) recordIds.get(key)).intValue());
                }
                bytes = index.toByteArray();
                records.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Throwable e) {
        }
    }

    /** Reads back the settings and the accounts saved at the last exit. */
    private static void restoreState() {
        ByteBuffer saved = loadRecord("settings");
        while (saved.length > 0) {
            int id = saved.readInt();
            switch (saved.readByte()) {
                case 0:
                    ints[id] = saved.readInt();
                    break;
                case 1:
                    longs[id] = saved.readLongLe();
                    break;
                default:
                    objects[id] = saved.readUtf16String();
                    break;
            }
        }
        readAccounts(loadRecord("accounts"));
    }

    /** Saves the settings (the numbers, long numbers and texts below the settings' bound) and the accounts. */
    public static void saveState() {
        ByteBuffer out = new ByteBuffer();
        // Every int below SETTINGS is written, even 0, so a setting turned off comes back off. The
        // 512 of them alone take 512 * 9 = 4608 bytes.
        for (int id = 0; id < SETTINGS; id++) {
            out.writeInt(id).writeByte(0).writeInt(ints[id]);
            // A long is written only when it is not 0, and an object only when it is a String. For
            // the others, the data file's value comes back at the next start.
            if (longs[id] != 0L) {
                out.writeInt(id).writeByte(1).writeLong(longs[id]);
            }
            if (objects[id] instanceof String) {
                out.writeInt(id).writeByte(2).writeUtf16((String) objects[id]);
            }
        }
        saveRecord("settings", out);
        saveRecord("accounts", writeAccounts());
    }

    public static void closeStore() {
        try {
            if (records != null) {
                records.closeRecordStore();
            }
        } catch (Throwable e) {
        }
        records = null;
    }

    /** The exit thread (BackgroundTask 0): ends the MIDlet through its own exit, which saves and tells the phone. */
    public static void shutdown() {
        midlet.destroyApp(true);
    }

    /** Saves the state in the background (BackgroundTask 8). */
    public static void flush() {
        // Under the lock, so no save runs while the app is starting or stopping.
        synchronized (lock) {
            if (!stopping) {
                saveState();
            }
        }
    }

    /** Saves a named record in the background (BackgroundTask 9): the payload is {name, bytes}. */
    public static void store(Object payload) {
        Object[] record = (Object[]) payload;
        saveRecord((String) record[0], (ByteBuffer) record[1]);
    }

    /** Closes the connections of a torn-down account in the background (BackgroundTask 5). */
    public static void cleanup(Object[] connections) {
        for (int i = 0; i < connections.length; i++) {
            if (connections[i] instanceof Connection) {
                closeQuietly((Connection) connections[i]);
            }
        }
    }

    // ---- the main screen: tabs, lists, popups, keys, fonts, sprite sheets and text input (UI part)

    /** Key codes of the left and right soft keys. */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /** Store ids of the fonts (a Painter per text style) and of the sprite sheets (a Painter each). */
    private static final int FONTS = 1820;
    private static final int SHEETS = 1830;
    /** Store id of the list of chats with unread messages. */
    private static final int UNREAD = 1840;
    /** What the hub's own popups show: the main menu, the settings form, a message. */
    private static final int MAIN_MENU = 1801;
    private static final int SETTINGS_FORM = 1800;
    private static final int MESSAGE = 1804;
    /** The new account's form and its rows' commands, the account's popup and its commands. */
    private static final int ACCOUNT_FORM = 1845;
    private static final int ADD_ACCOUNT = 1805;
    private static final int CREATE = 1850;
    private static final int CONNECT = 1851;
    private static final int DISCONNECT = 1852;
    private static final int REMOVE = 1853;
    /** The font style of each text style of the items (0 plain, 1 bold, 2 italic, 3 struck, 4 bold italic, 5 link). */
    private static final int[] FONT_STYLES = {0, 1, 2, 0, 3, 0};
    /** The settings that the settings form edits, in the order of its rows. */
    private static final int[] FORM_SETTINGS = {72, 73, 67, 68, 71, 63, 74, 75, 102};

    /** The lists shown over the tab, the last one on top, and what each one shows (an Element for a chat, a Scope for an account's popup, an Integer for the hub's own popups, else null). */
    private static Vector popups;
    private static Vector popupOwners;
    /** The tab shown (its Banner id) and its list. */
    private static int tab;
    private static ScrollMenu tabMenu;
    /** The chat that the input box writes to. */
    private static Element inputTarget;

    private Utils() {
    }

    /** Builds the main screen: the tabs, the contact-list tab, and starts the screen's thread. */
    static void startScreen() {
        popups = newVector();
        popupOwners = newVector();
        setConfig(UNREAD, newVector());
        measure();
        Banner.initDefaults();
        showTab(4);
        new Thread(screen).start();
    }

    /** Forgets the fonts and measures the rows and the middle label again (the font size may have changed). */
    private static void measure() {
        for (int i = 0; i < FONT_STYLES.length; i++) {
            // The cached fonts are cleared first, since getFont would otherwise give back the old
            // size.
            objects[FONTS + i] = null;
        }
        setConfig(1282, getFontHeight(0));
        setConfig(1279, getFont(0).textWidth(getString(1116)));
    }

    /** The screen's thread: makes the blinking icons blink (and repaints) every half second, the map tab as soon as its view changed, until the app stops. */
    public void run() {
        try {
            // The loop ends when the app stops, or when this is no longer the screen
            // (freeResources clears it, and a new start makes another).
            for (int tick = 1; !stopping && screen == this; tick++) {
                // Ticks are 100 ms apart, so the blink flag 1352 flips every 500 ms, while the map
                // tab is checked on every other tick.
                if (tick % 5 == 0) {
                    setConfig(1352, !getFlag(1352));
                    repaint();
                } else if (tab == 6 && mapChanged()) {
                    repaint();
                }
                Thread.sleep(100L);
            }
        } catch (Throwable e) {
        }
    }

    // ---- painting

    public void paint(Graphics g) {
        Painter painter = new Painter(g);
        int width = getInt(1346);
        int height = getInt(1347);
        refreshLists();
        painter.setClipRect(0, 0, width, height);
        painter.setColorIndex(2);
        painter.fillRect(0, 0, width, height);
        // Only the top list is drawn as active: the tab's list when there is no popup, else the
        // last popup.
        synchronized (popups) {
            int count = popups.size();
            tabMenu.paint(painter, count == 0);
            for (int i = 0; i < count; i++) {
                // each list paints from the whole screen's clip
                painter.setClipRect(0, 0, width, height);
                ((ScrollMenu) popups.elementAt(i)).paint(painter, i == count - 1);
            }
        }
    }

    /** Brings the lists up to date before painting: the tab's list when the lists changed (1257), an open chat that got messages, the progress rows' height. */
    private static void refreshLists() {
        checkMail();
        Vector connecting = getVector(CONNECTING);
        // The progress rows' height is one row per connecting account, each at least 16 pixels (an
        // icon), plus 1. Two accounts with 14-pixel text give 33; none give 0.
        setConfig(1264, connecting == null || connecting.size() == 0 ? 0 : connecting.size() * max(getInt(1282), 16) + 1);
        setConfig(1262, popups.size() > 0);
        if (getFlag(1257)) {
            setConfig(1257, 0);
            showTab(tab);
        }
        Object owner = popups.size() > 0 ? popupOwners.lastElement() : null;
        if (owner instanceof Element && ((Element) owner).changed) {
            // A chat whose history changed is closed and opened again, so it is rebuilt from that
            // history.
            closeMenu();
            openChat((Element) owner);
        }
        showAnswers();
        // mailChanged clears its flag on every call, so a change is used up here even when no
        // folder or letter is open.
        if (mailChanged() && (owner instanceof Participant || owner instanceof Message)) {
            // The selected row's label is kept so the rebuilt folder selects the same letter.
            String selected = topMenu().getSelectedLabel();
            closeMenu();
            if (owner instanceof Participant) {
                openFolder((Participant) owner, selected);
            } else {
                openLetter((Message) owner);
            }
        }
        // the contacts' tab (always the first) shows the new-message icon while a chat is unread
        int icon = getVector(UNREAD).size() > 0 ? 4 : 158;
        // replace runs only when the contacts' tab icon changes; Banner.find(tab) afterwards
        // selects the shown tab again.
        if (((Banner) getVector(1105).elementAt(0)).iconId != icon) {
            Banner.replace(4, icon, getString(877));
            Banner.find(tab);
        }
    }

    /** The height of the screen above the soft keys' labels. */
    public static int getScreenHeight() {
        // With setting 71 on, a line for the soft-key labels (font 0 plus 2 pixels) is kept free
        // at the bottom.
        return getFlag(71) ? getInt(1347) - getFontHeight(0) - 2 : getInt(1347);
    }

    /** How far below a text line's top a 16-pixel icon on that line starts. */
    public static int getTextOffset() {
        // Rows of 20 pixels give 2. Rows lower than 16 give a negative offset, with the icon
        // sticking out above the row.
        return (getInt(1282) - 16) / 2;
    }

    /** The font of a text style: a Painter made for the style at the size of setting 73 (0 small, 1 medium, 2 large). */
    public static Painter getFont(int style) {
        // Fonts are made once per style and kept in the store. Only after measure clears them does
        // a new size in setting 73 take effect.
        Painter font = (Painter) objects[FONTS + style];
        if (font == null) {
            int size = getInt(73);
            // Any size other than 0 or 1 is large.
            font = new Painter(FONT_STYLES[style], size == 0 ? javax.microedition.lcdui.Font.SIZE_SMALL : size == 1 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_LARGE);
            objects[FONTS + style] = font;
        }
        return font;
    }

    public static int getFontHeight(int style) {
        return getFont(style).font.getHeight();
    }

    /** A sprite sheet: the PNG resource /sheetN.png with its "SS02" frame table, loaded on first use. */
    public static Painter sheet(int n) {
        Painter sheet = (Painter) objects[SHEETS + n];
        if (sheet == null) {
            sheet = new Painter(new ByteBuffer(Utils.class.getResourceAsStream("/sheet" + n + ".png")));
            objects[SHEETS + n] = sheet;
        }
        return sheet;
    }

    /** The one object that stands for the mark at that id (a line break in a text item). */
    public static Object marker(int id) {
        // The same object comes back for an id every time, so it can be compared by identity.
        if (objects[id] == null) {
            objects[id] = new Object();
        }
        return objects[id];
    }

    /** The icon of a group chat that has no messages yet. */
    public static int groupIcon() {
        return getInt(1809);
    }

    /** Draws the view of a custom list (style 6: the map tab's map) below its top. */
    public static void paintCustom(Painter painter, int top) {
        paintMap(painter.graphics, top, getInt(1346), getScreenHeight() - top);
    }

    // ---- keys

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        handleKey(keyCode);
        repaint();
    }

    /** A held key repeats the moves in a list (UP, DOWN) and on the map (the arrows). */
    public void __keyRepeated(int keyCode) {
        // Soft keys are not turned into game actions, so holding a soft key never repeats its
        // command.
        int action = keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT ? 0 : getGameAction(keyCode);
        // Only UP and DOWN repeat on lists; LEFT and RIGHT repeat only on the map tab with no
        // popup open, where they pan.
        if (action == UP || action == DOWN || popups.size() == 0 && tab == 6 && (action == LEFT || action == RIGHT)) {
            handleKey(keyCode);
            repaint();
        }
    }

    public void __keyReleased(int keyCode) {
    }

    /**
     * One key on the list on top: the soft keys do what the list's labels say, '*' and '#' switch
     * tabs, 1/7 go to the top/bottom, 3/9 a page up/down; UP/DOWN move in the list, LEFT/RIGHT switch
     * tabs on a tab's list (else they go to the list: back on a popup, an arrow item's submenu, a
     * grid). On the map tab the arrows pan and the digits, '*', '#' and FIRE are the map's.
     */
    private void handleKey(int keyCode) {
        ScrollMenu menu = topMenu();
        boolean onTab = popups.size() == 0;
        // The soft keys come first, so they act the same on every list and tab.
        if (keyCode == SOFT_LEFT) {
            if (onTab) {
                openMainMenu();
            } else if (popupOwners.lastElement() instanceof Element) {
                openChatMenu((Element) popupOwners.lastElement());
            } else {
                selectRow(menu);
            }
            return;
        }
        if (keyCode == SOFT_RIGHT) {
            // On the map tab the right soft key returns to the contacts. On any other tab it
            // exits, and on a popup it closes the popup.
            if (onTab && menu.getStyle() == 6) {
                showTab(4);
            } else if (onTab) {
                new BackgroundTask(0);
            } else {
                closeMenu();
            }
            return;
        }
        // The map's keys are taken here, before the switch below, where the same digits, '*' and
        // '#' would scroll or switch tabs.
        if (onTab && menu.getStyle() == 6) {
            // the map tab: its own digit, '*' and '#' keys, and FIRE
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                mapKey(keyCode);
                return;
            }
            if (getGameAction(keyCode) == FIRE) {
                mapKey(FIRE);
                return;
            }
        }
        switch (keyCode) {
            case KEY_STAR:
                switchTab(-1);
                return;
            case KEY_POUND:
                switchTab(1);
                return;
            case KEY_NUM1:
                menu.scrollToTop();
                return;
            case KEY_NUM7:
                menu.scrollToBottom();
                return;
            case KEY_NUM3:
                menu.scrollUp();
                return;
            case KEY_NUM9:
                menu.scrollDown();
                return;
            default:
                break;
        }
        TextItem selected = menu.getSelectedItem();
        switch (getGameAction(keyCode)) {
            case UP:
                menu.handleUp();
                break;
            case DOWN:
                menu.handleDown();
                break;
            case LEFT:
                if (onTab && menu.getStyle() != 6) {
                    switchTab(-1);
                } else {
                    menu.handleLeft();
                }
                break;
            case RIGHT:
                // On a tab, RIGHT switches tabs unless the selected row is in its selected state;
                // then the list takes the key.
                if (onTab && menu.getStyle() != 6 && (selected == null || !selected.selected)) {
                    switchTab(1);
                } else {
                    menu.handleRight();
                }
                break;
            case FIRE:
                selectRow(menu);
                break;
            default:
                break;
        }
    }

    /** LEFT on a popup: back to the list below it. */
    public static void onActiveLeft() {
        closeMenu();
    }

    /** RIGHT on an item with an arrow: opens what the item leads to, as FIRE does. */
    public static void onSelectedItemRight() {
        selectRow(topMenu());
    }

    /** LEFT on the map tab pans the map. */
    public static void onCustomLeft() {
        mapKey(LEFT);
    }

    /** RIGHT on the map tab pans the map. */
    public static void onCustomRight() {
        mapKey(RIGHT);
    }

    /** UP on the map tab pans the map. */
    public static void onCustomUp() {
        mapKey(UP);
    }

    /** DOWN on the map tab pans the map. */
    public static void onCustomDown(ScrollMenu menu) {
        mapKey(DOWN);
    }

    /** The commands of the hub's own screens lead back to the main screen. */
    public void commandAction(Command command, Displayable displayable) {
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            setScreen(this);
        }
    }

    // ---- tabs, lists and popups

    private static ScrollMenu topMenu() {
        return popups.size() > 0 ? (ScrollMenu) popups.lastElement() : tabMenu;
    }

    private static void switchTab(int step) {
        if (popups.size() == 0) {
            showTab(Banner.findOffset(tab, step));
        }
    }

    /** Shows the tab (the contacts' tab when it is not there) with its list built anew, keeping the selected row. */
    private static void showTab(int id) {
        if (Banner.find(id) == null) {
            id = 4;
            Banner.find(id);
        }
        // The list starts below the tab bar: the bold font's height plus 7 pixels.
        int top = getFontHeight(1) + 7;
        // Style 4 is the contacts, 6 the map, 63 every other tab.
        ScrollMenu menu = new ScrollMenu(0, id == 4 ? 4 : id == 6 ? 6 : 63, getInt(1346), getScreenHeight() - top, true).setKind(1).setPosition(0, top);
        menu.setLabels(getString(MAIN_MENU), getString(id == 6 ? 884 : 1802), 0, 0, 0);
        if (id == 4) {
            fillContactList(menu);
        }
        if (id == 36) {
            fillMailList(menu);
        }
        // Rebuilding the same tab keeps the selected row and scroll, clamped when the list now has
        // fewer rows.
        if (id == tab && tabMenu != null) {
            menu.selectByLabel(tabMenu.getSelectedLabel());
            menu.scrollOffset = tabMenu.scrollOffset;
            menu.clampScroll();
        }
        tab = id;
        tabMenu = menu;
    }

    /** A list (a popup of four fifths of the screen) headed by the text of that id, with the usual soft keys. */
    public static ScrollMenu newMenu(int id) {
        return ScrollMenu.create(63).setHeader(-1, getString(id)).withDefaults();
    }

    /** Shows the list over the others in the middle of the screen, as small as its rows allow (a chat and an empty list keep their size). */
    public static void show(ScrollMenu menu) {
        show(menu, null);
    }

    private static void show(ScrollMenu menu, Object owner) {
        // Chats (kind 9) and empty lists keep the size they were built with; the others shrink to
        // fit their rows.
        if (menu.getKind() != 9 && menu.getItemCount() > 0) {
            menu.fitHeight();
        }
        // The list is centred in the area above the soft-key labels: a 192-pixel list on a
        // 240-pixel screen starts at x 24.
        menu.setPosition((getInt(1346) - menu.getWidth()) / 2, (getScreenHeight() - menu.getHeight()) / 2);
        synchronized (popups) {
            // Both lists grow together under the popups lock, so the owner at an index always
            // belongs to the list at that index.
            popups.addElement(menu);
            popupOwners.addElement(owner);
        }
    }

    /** Closes the list on top (the settings form saves its settings as it closes). */
    public static void closeMenu() {
        ScrollMenu menu = null;
        Object owner = null;
        synchronized (popups) {
            int top = popups.size() - 1;
            // With nothing open, nothing happens.
            if (top >= 0) {
                menu = (ScrollMenu) popups.elementAt(top);
                owner = popupOwners.elementAt(top);
                popups.removeElementAt(top);
                popupOwners.removeElementAt(top);
            }
        }
        // The settings are applied after the form is off the stack and outside the lock, since
        // applySettings rebuilds the tab.
        if (owner instanceof Integer && ((Integer) owner).intValue() == SETTINGS_FORM) {
            applySettings(menu);
        }
    }

    /** Shows the text of that id (a message or a refusal's code) in a popup; OK or back closes it. */
    public static void showMessage(int id) {
        ScrollMenu box = ScrollMenu.create(63).setHeader(-1, getString(MESSAGE)).disableSelection();
        box.addFormattedItem(getString(id), 0, -1);
        box.setLabels(getString(883), null, 0, 0, 0);
        // The owner MESSAGE makes any selecting key close the box (see selectRow).
        show(box, box(MESSAGE));
    }

    /** FIRE on a list: the selected row does what it stands for. */
    private static void selectRow(ScrollMenu menu) {
        Object owner = popups.size() > 0 ? popupOwners.lastElement() : null;
        // On a message box any selecting key just closes the box.
        if (owner instanceof Integer && ((Integer) owner).intValue() == MESSAGE) {
            closeMenu();
            return;
        }
        // In a chat (kind 9) the focused item counts; in other lists the selected row does.
        TextItem item = menu.getKind() == 9 ? menu.getFocusedItem() : menu.getSelectedItem();
        if (item == null) {
            return;
        }
        // A row's object, when set, wins over its data.
        Object target = item.object != null ? item.object : item.data;
        if (item.kind == 13) {
            pickChoice(item);
        } else if (menu.getKind() == 9) {
            try {
                // In a chat the item's data is the address of a link, handed to the platform.
                // Failures are ignored.
                midlet.platformRequest((String) item.data);
            } catch (Throwable e) {
            }
        } else if (item.activate(menu) == 0) {
            // When activate gives 0, the row does nothing more.
            return;
        } else if (target instanceof Object[]) {
            act((Object[]) target, menu);
        } else if (target instanceof Integer) {
            runCommand(((Integer) target).intValue(), menu, owner);
        } else if (target instanceof Element) {
            openChat((Element) target);
        } else if (target instanceof Item) {
            ((Item) target).toggleExpanded();
            // 1257 has the tab rebuilt with the group opened or closed.
            setConfig(1257, 1);
        } else if (target instanceof Scope) {
            openAccount((Scope) target);
        } else if (target instanceof Participant || target instanceof Message) {
            openMail(target, menu, owner);
        } else if (target instanceof EntryMap) {
            show(((EntryMap) target).buildDetails(INFO).disableSelection());
        }
    }

    /** A row of a choice's menu (1799) picked: the choice shows it and the menu closes. */
    private static void pickChoice(TextItem item) {
        // The link is {the choice's data, whose [1] is the options; the choice's item; the form}.
        // The pick is found by text, and the first option is used when none matches.
        Object[] link = (Object[]) item.data;
        String[] options = (String[]) ((Object[]) link[0])[1];
        TextItem choice = (TextItem) link[1];
        Vector list = newVector();
        int picked = 0;
        for (int i = 0; i < options.length; i++) {
            list.addElement(options[i]);
            if (options[i].equals(item.text)) {
                picked = i;
            }
        }
        choice.setOptions(list, picked, choice.text);
        ((ScrollMenu) link[2]).reorderItems();
        closeMenu();
    }

    /** The hub's own commands: the rows of its menus hold the id of their text; the menu closes, then the command runs (on the account of an account's popup). */
    private static void runCommand(int id, ScrollMenu menu, Object owner) {
        // The menu closes first. The form's rows below are read from the closed list, which still
        // holds them.
        closeMenu();
        int code = 0;
        if (id == SETTINGS_FORM) {
            openSettings();
        } else if (id == ADD_ACCOUNT) {
            openAccountForm();
        } else if (id == 1802) {
            new BackgroundTask(0);
        } else if (id == CREATE) {
            // the new account's form: network, login, password
            Vector rows = menu.getItems();
            // The rows come in openAccountForm's order: 0 network, 1 login, 2 password. A field's
            // data[0] is its text; the choice's data[0] is the picked index.
            String login = (String) ((Object[]) ((TextItem) rows.elementAt(1)).data)[0];
            // Without a login nothing is added and no message is shown.
            if (login.length() > 0) {
                int network = ((Integer) ((Object[]) ((TextItem) rows.elementAt(0)).data)[0]).intValue();
                // Network 0 is the Agent kind. The new account is activated at once, and a refusal
                // code is shown below.
                code = addAccount(network == 0 ? ProfileStore.KIND : Session2.KIND, login, (String) ((Object[]) ((TextItem) rows.elementAt(2)).data)[0]).activate();
            }
        } else if (id == CONNECT) {
            // For an account's popup, owner is the account, as openAccount shows it.
            code = ((Scope) owner).activate();
        } else if (id == DISCONNECT) {
            ((Scope) owner).suspend();
        } else if (id == REMOVE) {
            removeAccount((Scope) owner);
        } else if (id == 1086 || id == 1087 || id == 1096) {
            code = mailCommand(id, menu);
        } else if (id == SEARCH) {
            openSearch();
        } else if (id == FIND) {
            code = findUsers(menu);
        }
        if (code != 0) {
            showMessage(code);
        }
    }

    private static void openMainMenu() {
        ScrollMenu menu = newMenu(MAIN_MENU);
        addRowActions(menu);
        // Search is offered only when there is an account to search from.
        if (getVector(ACCOUNTS).size() > 0) {
            menu.addItemWithData(-1, getString(SEARCH), 200, box(SEARCH));
        }
        menu.addItemWithData(-1, getString(ADD_ACCOUNT), 200, box(ADD_ACCOUNT));
        menu.addItemWithData(-1, getString(SETTINGS_FORM), 200, box(SETTINGS_FORM));
        menu.addItemWithData(-1, getString(1802), 200, box(1802));
        show(menu, box(MAIN_MENU));
    }

    /** The new account's form: the network (choice), the login and the password (text fields), and the row that adds the account and connects it. */
    private static void openAccountForm() {
        ScrollMenu form = newMenu(ACCOUNT_FORM);
        form.addItem(choiceItem(1846, 1847, 0));
        form.addItem(fieldItem(1848, "", 64, javax.microedition.lcdui.TextField.EMAILADDR));
        form.addItem(fieldItem(1849, "", 32, javax.microedition.lcdui.TextField.PASSWORD));
        form.addItemWithData(-1, getString(CREATE), 200, box(CREATE));
        show(form, box(ACCOUNT_FORM));
    }

    /** An account's popup: connect, disconnect, remove, then the statuses it can take (their icons and names, CMD_STATUS by the icon). */
    private static void openAccount(Scope account) {
        ScrollMenu menu = newMenu(ACCOUNT_FORM).setHeader(account.computeFlags(), account.login);
        menu.addItemWithData(-1, getString(CONNECT), 200, box(CONNECT));
        menu.addItemWithData(-1, getString(DISCONNECT), 200, box(DISCONNECT));
        menu.addItemWithData(-1, getString(REMOVE), 200, box(REMOVE));
        Vector codes = account.listEntries();
        for (int i = 0; i < codes.size(); i++) {
            int code = ((Integer) codes.elementAt(i)).intValue();
            int icon = account instanceof Session2 ? Session2.icon(code) : statusIcon(code, null);
            // The status names are listed by icon from 157, so icon 158 takes element 1.
            menu.addItemWithData(icon, (String) getVector(CMD_STATUS).elementAt(icon - 157), 200, new Object[]{box(CMD_STATUS), account, codes.elementAt(i)});
        }
        show(menu, account);
    }

    // ---- the mail screens (the mail tab 36, its rows from fillMailList; the data part asks the mail server)

    /** FIRE on a folder opens its letters (asked for anew); on a letter its text (an unread letter is read now, its folder's list shows it so). */
    private static void openMail(Object target, ScrollMenu menu, Object owner) {
        if (target instanceof Participant) {
            requestLetters((Participant) target);
            openFolder((Participant) target, null);
            return;
        }
        // A letter row appears only in a folder's list, whose owner is the folder.
        Participant folder = (Participant) owner;
        letterOpened((Message) target, folder);
        String selected = menu.getSelectedLabel();
        // The folder's list is closed and built again with the same letter selected, so it shows
        // the letter's new state; the letter then opens over it.
        closeMenu();
        openFolder(folder, selected);
        openLetter((Message) target);
    }

    /** A list of the screen's width over the tab, headed by the icon and the title; LEFT or the right soft key closes it. */
    private static ScrollMenu mailView(int icon, String title) {
        ScrollMenu view = new ScrollMenu(0, 63, getInt(1346), getScreenHeight(), true).setKind(2).setHeader(icon, title).withDefaults();
        view.active = true;
        return view;
    }

    /** A folder's letters as the server lists them, newest first (Message.render: time or date, from or to, size, subject, attachment and read marks). */
    private static void openFolder(Participant folder, String selected) {
        ScrollMenu list = mailView(236, folder.describe());
        for (int i = 0; i < folder.order.size(); i++) {
            list.addItem(folder.getItem((String) folder.order.elementAt(i)).render(folder));
        }
        if (folder.order.size() == 0) {
            // An empty folder shows the waiting text while a request is under way, and text 1090
            // otherwise.
            list.addItemWithData(-1, getString(mailPending() ? 1088 : 1090), 200, null);
        }
        show(list.selectByLabel(selected), folder);
    }

    /** A letter: from, to, date, its attachment, then its text (a waiting row until it comes). */
    private static void openLetter(Message letter) {
        ScrollMenu view = mailView(letter.isRead() ? 239 : 227, letter.getSubject()).disableSelection();
        // from and to are {name, address}; a letter without them shows no such row.
        String[] from = toStringArray(letter.getFrom());
        String[] to = toStringArray(letter.getTo());
        if (from != null) {
            view.addFormattedItem(bufferToString(newBuffer().append(getString(642)).append(' ').append(from[0]).append(" <").append(from[1]).append('>')), 0, -1);
        }
        if (to != null) {
            view.addFormattedItem(bufferToString(newBuffer().append(getString(643)).append(' ').append(to[0]).append(" <").append(to[1]).append('>')), 0, -1);
        }
        Calendar date = calendar();
        date.setTime(new java.util.Date(letter.time));
        // Calendar months count from 0, hence the + 1. Day, month, hours and minutes get two
        // digits each.
        view.addFormattedItem(bufferToString(newBuffer().append(getString(1099)).append(pad2(date.get(Calendar.DAY_OF_MONTH))).append('.')
                .append(pad2(date.get(Calendar.MONTH) + 1)).append('.').append(date.get(Calendar.YEAR)).append(' ')
                .append(pad2(date.get(Calendar.HOUR_OF_DAY))).append(':').append(pad2(date.get(Calendar.MINUTE)))), 0, -1);
        // Flag 0x1 adds the attachment row with its size.
        if (letter.hasFlag(0x1)) {
            view.addItem(TextItem.newBlank().appendCode(223).appendText(bufferToString(newBuffer().append(getString(1098)).append(" [").append(letter.size).append(getString(1081)))));
        }
        // Until the text comes, this row shows the waiting text 1088; refreshLists rebuilds the
        // letter when the mail changes.
        view.addFormattedItem(letter.body != null ? letter.body : getString(1088), 0, -1);
        view.setLabels(null, getString(884), 0, 0, 0);
        show(view, letter);
    }

    /** The new letter's form: to, subject and text (text fields), and the row that sends it. */
    private static void openLetterForm() {
        ScrollMenu form = newMenu(1091);
        form.addItem(fieldItem(1092, "", 64, javax.microedition.lcdui.TextField.EMAILADDR));
        form.addItem(fieldItem(1094, "", 100, javax.microedition.lcdui.TextField.ANY));
        form.addItem(fieldItem(1095, "", 500, javax.microedition.lcdui.TextField.ANY));
        form.addItemWithData(-1, getString(1096), 200, box(1096));
        show(form, box(1091));
    }

    /** The mail rows' commands: write a letter, ask for the folders again, send the form's letter (240 without an address). */
    private static int mailCommand(int id, ScrollMenu menu) {
        if (id == 1086) {
            openLetterForm();
        } else if (id == 1087) {
            requestMail(MAIL_FOLDERS, null, null);
            setConfig(1257, 1);
        } else {
            Vector rows = menu.getItems();
            // The rows come in openLetterForm's order: 0 address, 1 subject, 2 text.
            return sendLetter((String) ((Object[]) ((TextItem) rows.elementAt(0)).data)[0], (String) ((Object[]) ((TextItem) rows.elementAt(1)).data)[0],
                    (String) ((Object[]) ((TextItem) rows.elementAt(2)).data)[0]);
        }
        return 0;
    }

    /** Opens a contact's chat (its history, newest at the bottom); the left soft key writes a message. */
    private static void openChat(Element contact) {
        ScrollMenu chat = contact.buildHistoryMenu().setHeader(getInt(1943), getString(1141)).disableSelection().setKind(9).scrollToFocus();
        chat.setLabels(getString(MAIN_MENU), getString(884), 0, 0, 0);
        // Opening the chat clears its unread mark. A highlighted contact loses the highlight and
        // is ranked again.
        getVector(UNREAD).removeElement(contact);
        if (contact.highlighted) {
            contact.highlighted = false;
            contact.updateRank();
        }
        show(chat, contact);
    }

    // ---- the settings form

    /** The settings form: theme and font size (choices), tabs, labels, sound and vibration (check boxes), history length (a number field). */
    private static void openSettings() {
        ScrollMenu form = newMenu(SETTINGS_FORM);
        // The rows follow FORM_SETTINGS: two choices (72 and 73), six check boxes (labels
        // 1813-1818 for FORM_SETTINGS[2..7]), then field 102 of up to 3 digits. applySettings
        // reads them back in this order.
        form.addItem(choiceItem(1811, 1806, getInt(72)));
        form.addItem(choiceItem(1812, 1807, getInt(73)));
        for (int i = 2; i < 8; i++) {
            form.addItem(checkItem(1811 + i, getFlag(FORM_SETTINGS[i])));
        }
        form.addItem(fieldItem(1819, String.valueOf(getInt(102)), 3, javax.microedition.lcdui.TextField.NUMERIC));
        form.setLabels(getString(889), getString(1808), 0, 0, 0);
        show(form, box(SETTINGS_FORM));
    }

    /** A check box (kind 2): its box icon, then the text of the label's id. */
    public static TextItem checkItem(int labelId, boolean checked) {
        // The key is the label's id as text. Icon 27 marks a checked box and 26 an unchecked one;
        // data holds the Boolean that applySettings reads.
        TextItem item = new TextItem(2, String.valueOf(labelId)).appendCode(checked ? 27 : 26).appendText(getString(labelId));
        item.data = boxBoolean(checked);
        return item;
    }

    /** A choice (kind 9): the label, then the option picked out of the list at that id. */
    public static TextItem choiceItem(int labelId, int optionsId, int picked) {
        Vector options = newVector();
        // The options are copied, so setOptions cannot change the store's list.
        Vector all = getVector(optionsId);
        for (int i = 0; i < all.size(); i++) {
            options.addElement(all.elementAt(i));
        }
        return new TextItem(9, String.valueOf(labelId)).setOptions(options, picked, String.valueOf(labelId));
    }

    /** A text field (kind 15) edited in a text box: the label, then the value (stars for a password, an empty line when there is none). */
    public static TextItem fieldItem(int labelId, String value, int limit, int constraints) {
        String key = String.valueOf(labelId);
        TextItem item = new TextItem(15, key).appendText(localize(key));
        // data is {text, limit, constraints, title, key}; the forms read the text at [0].
        item.data = new Object[]{value, box(limit), box(constraints), getString(labelId), key};
        if (value.length() > 0) {
            item.appendSegment(constraints == javax.microedition.lcdui.TextField.PASSWORD ? convertPassword(value) : value, 1, 7);
        } else {
            item.newLine();
        }
        return item;
    }

    /** Keeps what the closed settings form shows, then rebuilds the screen with it and saves in the background. */
    private static void applySettings(ScrollMenu form) {
        Vector items = form.getItems();
        // Rows are read by kind: a check box's data is a Boolean, a choice's data[0] its picked
        // index, a field's data[0] its text. Text that is not a number keeps the old value.
        for (int i = 0; i < FORM_SETTINGS.length; i++) {
            TextItem item = (TextItem) items.elementAt(i);
            if (item.kind == 2) {
                setConfig(FORM_SETTINGS[i], ((Boolean) item.data).booleanValue());
            } else if (item.kind == 9) {
                setConfig(FORM_SETTINGS[i], ((Integer) ((Object[]) item.data)[0]).intValue());
            } else {
                try {
                    setConfig(FORM_SETTINGS[i], Integer.parseInt((String) ((Object[]) item.data)[0]));
                } catch (NumberFormatException e) {
                }
            }
        }
        // measure runs first so the tabs and lists built below use the new font size.
        measure();
        int shown = tab;
        Banner.initDefaults();
        // With tabMenu cleared, showTab does not copy the old list's selection and scroll onto the
        // new one.
        tabMenu = null;
        showTab(shown);
        new BackgroundTask(8);
    }

    /** The text of a key: the store's text when the key is a text id, else the key itself. */
    public static String localize(String key) {
        // Only an all-digit key is an id: "1819" gives store text 1819, while "12a" stays "12a".
        // The empty key stays empty.
        for (int i = 0; i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                return key;
            }
        }
        return key.length() > 0 ? getString(Integer.parseInt(key)) : key;
    }

    /** What a password field shows: a star for each character. */
    public static String convertPassword(String password) {
        StringBuffer stars = newBuffer();
        for (int i = password.length(); i > 0; i--) {
            stars.append('*');
        }
        return bufferToString(stars);
    }

    // ---- text boxes and the input box

    /** Shows a text box titled by the two texts, with OK (priority 0) and cancel commands, handled by the listener. */
    public static void showTextBox(String title, String text, int limit, int constraints, String label, int okId, int cancelId, CommandListener listener) {
        // The title is the two texts joined. OK has priority 0 and the BACK command 1.
        TextBox box = new TextBox(bufferToString(newBuffer().append(title).append(label)), text, limit, constraints);
        box.addCommand(new Command(getString(okId), Command.OK, 0));
        box.addCommand(new Command(getString(cancelId), Command.BACK, 1));
        box.setCommandListener(listener);
        setScreen(box);
    }

    /** The main screen. */
    public static Displayable homeScreen() {
        return screen;
    }

    public static void setScreen(Displayable shown) {
        FakeDisplay.getDisplay(midlet).setCurrent(shown);
        // Coming back to the main screen repaints it.
        if (shown == screen) {
            screen.repaint();
        }
    }

    /** Opens the input box for a message to the chat's contact (handled by CommandHandler). */
    private static void showInput(Element contact, String text) {
        inputTarget = contact;
        showTextBox(getString(851), text, getInt(1843), javax.microedition.lcdui.TextField.ANY, getString(1842), 883, 886, new CommandHandler());
    }

    /** The text of the input box as it is kept: without spaces and line breaks at its ends, line breaks as '\n'. */
    public static String normalize(String text) {
        // "\r\n" and a lone '\r' both become '\n', and trim then drops spaces and breaks at both
        // ends: "hi\r\n\r\n" gives "hi".
        StringBuffer out = newBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    continue;
                }
                c = '\n';
            }
            out.append(c);
        }
        return bufferToString(out).trim();
    }

    /** OK in the input box: the text (at 0x46D) is sent to the chat's contact; a refusal's code is shown. */
    public static void acceptInput() {
        setScreen(screen);
        // The target is cleared before sending, so a second OK sends nothing.
        Element contact = inputTarget;
        inputTarget = null;
        if (contact != null) {
            int code = contact.sendMessage(getString(0x46D));
            if (code != 0) {
                showMessage(code);
            }
        }
    }

    /** Cancel in the input box: back to the main screen, nothing sent. */
    public static void cancelInput() {
        inputTarget = null;
        setScreen(screen);
    }

    // ---- signals of the chats

    /** Tells the user of a message: 2 one came in (sound 74, vibration 75), 4 one went out (sound 74). */
    public static void signal(int kind) {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
        // Setting 74 is sound and 75 vibration. ALARM is played for a message in, CONFIRMATION for
        // a message out; the vibration length comes from 1844.
        if (getFlag(74)) {
            (kind == 2 ? javax.microedition.lcdui.AlertType.ALARM : javax.microedition.lcdui.AlertType.CONFIRMATION).playSound(display);
        }
        if (kind == 2 && getFlag(75)) {
            display.vibrate(getInt(1844));
        }
    }

    /** Keeps the text of a value at that id (1100 the last sender's record, 1141 the open chat's name). */
    public static void setText(int id, Object value) {
        setConfig(id, String.valueOf(value));
    }

    /** A chat got a message: it is unread until opened (the contacts' tab shows the new-message icon) and the lists change. */
    public static void markUnread(Element contact) {
        Vector unread = getVector(UNREAD);
        // A contact is listed once.
        if (!unread.contains(contact)) {
            unread.addElement(contact);
        }
        setConfig(1257, 1);
    }

    // ---- the menus of the contact list and of a chat: a contact's, a group's and an account's commands

    /**
     * The commands of those menus (the ids of their texts; CMD_STATUS's is the list of the status names by their icon, from 157); a
     * row holds {command, its contact, group or account[, what the row picked]}.
     */
    private static final int CMD_INFO = 1855, CMD_RENAME = 1856, CMD_MOVE = 1857, CMD_REMOVE = 1858, CMD_RENAME_GROUP = 1859,
            CMD_REMOVE_GROUP = 1860, CMD_ADD_CONTACT = 1861, CMD_ADD_GROUP = 1862, CMD_TOGGLE = 1863, CMD_ALARM = 1866,
            CMD_CLEAR = 1867, CMD_WRITE = 1803, CMD_QUOTE = 1980, CMD_STATUS = 1869, CMD_GRANT = 1870, CMD_REFUSE = 1871;

    /** The first rows of the main menu: the commands for the contacts tab's selected row (a contact, a group or an account). */
    private static void addRowActions(ScrollMenu menu) {
        // Only the contacts tab's selected row gives commands; on other tabs no rows are added.
        TextItem item = tab == 4 ? tabMenu.getSelectedItem() : null;
        Object target = item == null ? null : item.object != null ? item.object : item.data;
        int[] rows = target instanceof Element ? new int[]{CMD_GRANT, CMD_REFUSE, CMD_INFO, CMD_RENAME, CMD_MOVE, CMD_REMOVE, CMD_ADD_CONTACT, CMD_ADD_GROUP}
                : target instanceof Item ? new int[]{CMD_TOGGLE, CMD_RENAME_GROUP, CMD_REMOVE_GROUP, CMD_ADD_CONTACT, CMD_ADD_GROUP}
                : target instanceof Scope ? new int[]{CMD_ADD_CONTACT, CMD_ADD_GROUP} : new int[0];
        // Grant and refuse appear only in an Element's list, so the cast in the test below is
        // reached only for an Element. The || lets every other command through.
        for (int i = 0; i < rows.length; i++) {
            // grant and refuse only on a contact that asks for authorization
            if (rows[i] != CMD_GRANT && rows[i] != CMD_REFUSE || ((Element) target).notice != 0) {
                menu.addItemWithData(-1, getString(rows[i]), 200, new Object[]{box(rows[i]), target});
            }
        }
    }

    /** The chat's menu (left soft key): write, quote, the wake-up alarm (Agent contacts), clear the history, the contact's card. */
    private static void openChatMenu(Element contact) {
        ScrollMenu menu = newMenu(MAIN_MENU);
        int[] rows = {CMD_WRITE, CMD_QUOTE, CMD_ALARM, CMD_CLEAR, CMD_INFO};
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != CMD_ALARM || contact instanceof MapObject) {
                menu.addItemWithData(-1, getString(rows[i]), 200, new Object[]{box(rows[i]), contact});
            }
        }
        show(menu);
    }

    /** A form of text fields (label id, value) whose last row sends it to the command. */
    private static void openForm(int id, Object target, int[] labels, String[] values) {
        ScrollMenu form = newMenu(id);
        for (int i = 0; i < labels.length; i++) {
            form.addItem(fieldItem(labels[i], values[i], 64, javax.microedition.lcdui.TextField.ANY));
        }
        // The sending row holds three elements, so act takes it as a picked row; its [2] is the
        // form.
        form.addItemWithData(-1, getString(1808), 200, new Object[]{box(id), target, form});
        show(form);
    }

    /** The text of a form's field. */
    private static String fieldValue(ScrollMenu form, int row) {
        return ((String) ((Object[]) ((TextItem) form.getItems().elementAt(row)).data)[0]).trim();
    }

    /**
     * A row of those menus picked: its popup closes, then the command opens its form or list, or (a
     * form's last row, a group or a quote picked) is done through the account's checks, which send
     * the change; a refusal's code is shown.
     */
    private static void act(Object[] row, ScrollMenu menu) {
        int id = ((Integer) row[0]).intValue();
        Object target = row[1];
        Element contact = target instanceof Element ? (Element) target : null;
        Item group = target instanceof Item ? (Item) target : null;
        // The account is the contact's scope, the group's parent, or the target itself on an
        // account row.
        Scope account = contact != null ? contact.scope : group != null ? group.parent : (Scope) target;
        // A row with a third element is a command's second step: a form sent, a group or quote
        // picked, or a status chosen.
        boolean picked = row.length > 2;
        // The popup closes before the command runs. For a form, menu still holds the rows that
        // fieldValue reads.
        closeMenu();
        int code = 0;
        if (id == CMD_INFO) {
            code = contact.request();
        } else if (id == CMD_RENAME && !picked) {
            openForm(id, target, new int[]{1864}, new String[]{contact.name});
        } else if (id == CMD_RENAME) {
            code = account.validateArgs(contact, new Object[]{fieldValue(menu, 0)});
        } else if (id == CMD_MOVE && !picked) {
            ScrollMenu list = newMenu(1868);
            Vector groups = contact.listItems();
            for (int i = 0; i < groups.size(); i++) {
                list.addItemWithData(-1, ((Item) groups.elementAt(i)).label, 200, new Object[]{box(id), contact, groups.elementAt(i)});
            }
            show(list);
        } else if (id == CMD_MOVE) {
            code = account.checkSameTarget(contact, (Item) row[2], account.findItemOwner(contact));
        } else if (id == CMD_REMOVE) {
            code = account.checkRelease(contact);
        } else if (id == CMD_TOGGLE) {
            group.toggleExpanded();
            setConfig(1257, 1);
        } else if (id == CMD_RENAME_GROUP && !picked) {
            openForm(id, target, new int[]{1864}, new String[]{group.label});
        } else if (id == CMD_RENAME_GROUP) {
            code = group.rename(fieldValue(menu, 0));
        } else if (id == CMD_REMOVE_GROUP) {
            code = group.remove();
        } else if (id == CMD_ADD_CONTACT && !picked) {
            openForm(id, target, new int[]{1864, 1865}, new String[]{"", ""});
        } else if (id == CMD_ADD_CONTACT) {
            code = account.validateNames(getString(1119), fieldValue(menu, 0), fieldValue(menu, 1), group);
        } else if (id == CMD_ADD_GROUP && !picked) {
            openForm(id, target, new int[]{1864}, new String[]{""});
        } else if (id == CMD_ADD_GROUP) {
            code = account.checkName(fieldValue(menu, 0));
        } else if (id == CMD_WRITE) {
            showInput(contact, "");
        } else if (id == CMD_QUOTE && !picked) {
            ScrollMenu quotes = contact.buildQuoteMenu();
            Vector items = quotes.getItems();
            for (int i = 0; i < items.size(); i++) {
                TextItem quote = (TextItem) items.elementAt(i);
                // Each quote row's data is wrapped as {command, contact, text}, so picking it
                // comes back here as a picked CMD_QUOTE.
                quote.data = new Object[]{box(id), contact, quote.data};
            }
            show(quotes);
        } else if (id == CMD_QUOTE) {
            // A quote opens the input box with "> ", the text and a line break.
            showInput(contact, bufferToString(newBuffer().append('>').append(' ').append((String) row[2]).append('\n')));
        } else if (id == CMD_ALARM) {
            code = ((MapObject) contact).sendAlarm();
        } else if (id == CMD_CLEAR) {
            contact.clearHistory();
            // changed has refreshLists rebuild the chat if it is open.
            contact.changed = true;
        } else if (id == CMD_STATUS) {
            // row[2] is the status code from listEntries.
            account.applyCode(((Integer) row[2]).intValue());
            setConfig(1257, 1);
        } else if (id == CMD_GRANT) {
            code = contact.confirm();
        } else if (id == CMD_REFUSE) {
            code = contact.cancel();
        }
        if (code != 0) {
            showMessage(code);
        }
    }

    // ---- a contact's card and the search for users: the search form, the users found, the details

    /** The texts of the search's main-menu row and form, of its row that searches, of the users found and of a card's details. */
    private static final int SEARCH = 1881, FIND = 1891, FOUND = 1892, INFO = 1855;

    /** The search form: the account (the selected row's one picked), nick, first and last name, e-mail, sex (a choice), city, UIN, and the row that searches. */
    private static void openSearch() {
        Vector accounts = getVector(ACCOUNTS);
        TextItem item = tab == 4 ? tabMenu.getSelectedItem() : null;
        Object target = item == null ? null : item.object != null ? item.object : item.data;
        Object account = target instanceof Element ? ((Element) target).scope : target instanceof Item ? ((Item) target).parent : target;
        Vector keys = newVector();
        for (int i = 0; i < accounts.size(); i++) {
            keys.addElement(((Scope) accounts.elementAt(i)).login);
        }
        ScrollMenu form = newMenu(SEARCH);
        // The selected row's account is preselected. When there is none, indexOf gives -1 and max
        // turns it into the first account.
        form.addItem(new TextItem(9, "1882").setOptions(keys, max(0, accounts.indexOf(account)), "1882"));
        for (int id = 1883; id <= 1886; id++) {
            form.addItem(fieldItem(id, "", 64, javax.microedition.lcdui.TextField.ANY));
        }
        form.addItem(choiceItem(1887, 1888, 0));
        form.addItem(fieldItem(1889, "", 64, javax.microedition.lcdui.TextField.ANY));
        form.addItem(fieldItem(1890, "", 16, javax.microedition.lcdui.TextField.NUMERIC));
        form.addItemWithData(-1, getString(FIND), 200, box(FIND));
        show(form, box(SEARCH));
    }

    /** The search form's last row: the picked account searches by the fields given (the users come at 1123); 0 or the refusal's code. */
    private static int findUsers(ScrollMenu form) {
        Vector rows = form.getItems();
        String[] values = new String[8];
        // Rows: 0 account, 1-4 nick, first name, last name, e-mail, 5 sex, 6 city, 7 UIN. The sex
        // row's data[0] is an Integer, so its entry here is "".
        for (int i = 1; i < 8; i++) {
            Object[] data = (Object[]) ((TextItem) rows.elementAt(i)).data;
            values[i] = data[0] instanceof String ? ((String) data[0]).trim() : "";
        }
        Vector accounts = getVector(ACCOUNTS);
        int picked = ((Integer) ((Object[]) ((TextItem) rows.elementAt(0)).data)[0]).intValue();
        // An account removed since the form opened gives 0xEC.
        if (picked >= accounts.size()) {
            return 0xEC;
        }
        Scope account = (Scope) accounts.elementAt(picked);
        EntryMap query = EntryMap.fromQuery(account).setNick(values[1]).setFirstName(values[2]).setLastName(values[3]).setEmail(values[4]);
        int sex = ((Integer) ((Object[]) ((TextItem) rows.elementAt(5)).data)[0]).intValue();
        // 1 is male and 2 female; anything else searches for either.
        if (sex == 1) {
            query.setMale();
        } else if (sex == 2) {
            query.setFemale();
        }
        return account.search(query.setCity(values[6]).setUin(values[7]));
    }

    /** The server's answers last shown: the card (1120) and the users found (1123). */
    private static Object shownCard, shownUsers;

    /** A new answer of the server: a contact's card (1120) shown as its details; the users a search found (1123) as a list whose FIRE shows one's details, or 1124 when none. */
    private static void showAnswers() {
        Object card = getObject(1120);
        Vector found = (Vector) getObject(1123);
        // Answers are compared by identity: the same object is shown once, and a new object at
        // 1120 or 1123 is shown in turn.
        if (card != shownCard && card != null) {
            show(((EntryMap) card).buildDetails(INFO).disableSelection());
        }
        shownCard = card;
        if (found == shownUsers) {
            return;
        }
        shownUsers = found;
        // An empty list of users shows text 1124.
        if (found != null && found.size() == 0) {
            showMessage(1124);
        } else if (found != null) {
            ScrollMenu list = newMenu(FOUND);
            for (int i = 0; i < found.size(); i++) {
                list.addItem(((EntryMap) found.elementAt(i)).buildView());
            }
            show(list);
        }
    }

    // ---- maps: coordinates, the tile cache, the map's requests and the map view

    /*
     * The map's coordinates are spherical Mercator metres: x east of Greenwich, y north of the
     * equator. At zoom z the equator's 40075016 metres are 256 * 2^z pixels; pixel (0, 0) is the
     * crossing of the equator and Greenwich, and tile (x, y) is the 128 by 128 pixels from
     * (128 x, 128 y), x growing to the east and y to the north.
     */

    /** The sphere's radius in metres. */
    private static final double EARTH_RADIUS = 6378137.0;
    /** The equator's length in metres: the map's width at every zoom. */
    private static final long WORLD_WIDTH = 40075016L;
    /** The fixed-point unit of the scale bar's logarithms. */
    private static final double LOG_UNIT = 65536.0;
    /** At most this many tiles are loaded at once. */
    private static final int TILE_LOADS = 4;

    /** The loaded tiles by TileKey (sources 1-3 from the server, 4 and 5 scaled from their neighbours). */
    private static LruCache tiles;
    /** The tile loads under way: {url, key, result} each, filled in by BackgroundTask 1. */
    private static Vector tileLoads;
    /** The overlay tiles (source 3) the server did not give; not asked again until the cache is reset. */
    private static Vector missingTiles;
    /** The image cached for a tile that could not be loaded. */
    private static Image noTile;
    /** The store's images by id, loaded from the resource that the id's text names. */
    private static Hashtable images;

    /** The map's width in metres at a zoom, over {@link #denominator}: the metres of a pixel. */
    public static long numerator(int zoom) {
        // The zoom changes only the pixels, never the metres. The two are kept as a fraction so
        // that callers can multiply first and divide last.
        return WORLD_WIDTH;
    }

    /** The map's width in pixels at a zoom. */
    public static long denominator(int zoom) {
        // 256 pixels at zoom 0, 512 at zoom 1, doubling at each step.
        return 256L << zoom;
    }

    /** A coordinate or length in metres as pixels at a zoom. */
    public static long scaleCoord(long metres, int zoom) {
        // Multiplying before dividing keeps integer precision. 20037508 metres at zoom 0 give
        // 20037508 * 256 / 40075016 = 128 pixels, half the map's width. The product stays within a
        // long up to about zoom 30.
        return metres * denominator(zoom) / numerator(zoom);
    }

    /** base to the power exponent (1 for an exponent of 0 or less). */
    public static int power(int base, int exponent) {
        // Products past Integer.MAX_VALUE wrap.
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /** The natural logarithm (CLDC has none): ln(m 2^k) = k ln 2 + 2 atanh((m - 1) / (m + 1)). */
    private static double log(double value) {
        int exponent = 0;
        // Halving or doubling brings the value into [1, 2] and counts the powers of two: 8 becomes
        // 1.0 with exponent 3. The value must be above 0.
        while (value > 2.0) {
            value /= 2.0;
            exponent++;
        }
        while (value < 1.0) {
            value *= 2.0;
            exponent--;
        }
        // With the value in [1, 2], q stays within [0, 1/3], so twenty odd terms of the atanh
        // series are more than a double can hold.
        double q = (value - 1.0) / (value + 1.0);
        double term = q;
        double sum = 0.0;
        for (int i = 1; i < 40; i += 2) {
            sum += term / i;
            term *= q * q;
        }
        // The constant is ln 2, added once for each halving counted above. log(8) = 3 ln 2 + 2
        // atanh(0), about 2.0794.
        return exponent * 0.6931471805599453 + 2.0 * sum;
    }

    /** e to the power x (CLDC has none): the series of x / 2^k, squared k times. */
    private static double exp(double x) {
        int halvings = 0;
        // Halving until |x| is at most 0.5 keeps fifteen Taylor terms accurate. Each halving is
        // undone by one squaring, since e^x = (e^(x/2))^2. x = 3 becomes 0.375 after three
        // halvings, and e^0.375 squared three times is e^3.
        while (x > 0.5 || x < -0.5) {
            x /= 2.0;
            halvings++;
        }
        double sum = 1.0;
        double term = 1.0;
        for (int i = 1; i < 16; i++) {
            term *= x / i;
            sum += term;
        }
        while (halvings-- > 0) {
            sum *= sum;
        }
        return sum;
    }

    /** The map y in metres of a latitude in degrees. */
    private static double mercator(double latitude) {
        // y = R ln tan(45° + latitude / 2). 0 degrees gives 0 and 85 degrees about 19.97 million
        // metres. Only latitudes strictly between -90 and 90 give a finite value.
        return EARTH_RADIUS * log(Math.tan(Math.PI / 4.0 + Math.toRadians(latitude) / 2.0));
    }

    /** The latitude in degrees of a map y in metres (found by halving, as CLDC lacks atan and exp). */
    private static double latitude(long y) {
        // The search is bounded at ±89.9 degrees, so a y beyond those latitudes comes back as
        // ±89.9. The halving relies on mercator growing with the latitude.
        double low = -89.9;
        double high = 89.9;
        // 48 halvings shrink the 179.8-degree range below 1e-12 degrees, far finer than the five
        // decimals that degreesText prints.
        for (int i = 0; i < 48; i++) {
            double middle = (low + high) / 2.0;
            if (mercator(middle) < y) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2.0;
    }

    /** Degrees as text with five decimals (about a metre), e.g. "37.61760". */
    private static String degreesText(double degrees) {
        // The absolute value is rounded to the nearest 0.00001 degree, and the sign is handled
        // once: -37.617604 gives 3761760.
        long parts = (long) Math.floor(Math.abs(degrees) * 100000.0 + 0.5);
        StringBuffer text = newBuffer();
        // No minus sign when the value rounds to zero, so -0.000001 prints as "0.00000".
        if (degrees < 0.0 && parts != 0L) {
            text.append('-');
        }
        text.append(parts / 100000L).append('.');
        // Adding 100000 and dropping the first digit pads the fraction to five digits: 5 becomes
        // "100005", then "00005".
        text.append(String.valueOf(100000L + parts % 100000L).substring(1));
        return bufferToString(text);
    }

    /** The map x of a longitude in degrees (text). */
    public static long parseX(String longitude) {
        // x is the longitude in radians times the radius, rounded to the metre. 180 degrees gives
        // about 20037508, half of WORLD_WIDTH, so x runs from about -20037508 to 20037508.
        return (long) Math.floor(Math.toRadians(Double.parseDouble(longitude.trim())) * EARTH_RADIUS + 0.5);
    }

    /** The map y of a latitude in degrees (text). */
    public static long parseY(String latitude) {
        return (long) Math.floor(mercator(Double.parseDouble(latitude.trim())) + 0.5);
    }

    /** The longitude in degrees (text) of a map x. */
    public static String formatLongitude(long x) {
        return degreesText(Math.toDegrees(x / EARTH_RADIUS));
    }

    /** The latitude in degrees (text) of a map y. */
    public static String formatLatitude(long y) {
        return degreesText(latitude(y));
    }

    /** The number that the text holds, 0 when it holds none. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    // The scale bar's arithmetic: a latitude's scale factor and the lengths are multiplied and
    // divided as fixed-point logarithms.

    /** The latitude, in millionths of a degree, of a map y (undoes the Mercator stretch). */
    public static long toLatitude(long y) {
        return (long) (latitude(y) * 1000000.0);
    }

    /** A latitude (millionths of a degree) kept within the map's range, 85 degrees either side. */
    public static long clampLatitude(long latitude) {
        return latitude > 85000000L ? 85000000L : latitude < -85000000L ? -85000000L : latitude;
    }

    /** A southern latitude folded onto the northern one: the scale is the same at both. */
    public static long fold(long latitude) {
        return latitude < 0L ? -latitude : latitude;
    }

    /** The logarithm of the map's scale factor, cos(latitude), at a latitude (millionths of a degree). */
    public static long logScaleFactor(long latitude) {
        // At 60 degrees cos is 0.5, which gives (long)(-0.6931 * 65536) = -45426; the cast cuts
        // toward zero. cos is 0 at ±90 degrees, which clampLatitude keeps away.
        return (long) (log(Math.cos(Math.toRadians(latitude / 1000000.0))) * LOG_UNIT);
    }

    /** The logarithm of a positive number (one below 1 counts as 1). */
    public static long logarithm(long value) {
        // A value below 1 counts as 1 (logarithm 0), which also keeps log from being given 0.
        return (long) (log(value < 1L ? 1.0 : value) * LOG_UNIT);
    }

    /** The logarithm of a product: the sum of the logarithms. */
    public static long add(long logarithm, long other) {
        return logarithm + other;
    }

    /** The logarithm of a quotient: the difference of the logarithms. */
    public static long subtract(long logarithm, long other) {
        return logarithm - other;
    }

    /** The number, rounded, whose logarithm that is. */
    public static long fromLogarithm(long logarithm) {
        // Worked example: logarithm(1000) = 452706, plus logScaleFactor at 60 degrees (-45426),
        // gives 407280. fromLogarithm of that is 500, which is 1000 times cos 60°.
        return (long) (exp(logarithm / LOG_UNIT) + 0.5);
    }

    // ---- a map object as text: "key;longitude;latitude;kind" (the key may hold ';' itself)

    /** The start of the field that many fields from the end of an object's text (0 is the last). */
    private static int fieldStart(String text, int fromEnd) {
        // The search starts one past the end, and each step searches from two before the current
        // field's start, stepping over the ';' just before it. In "k;x;y;t" the fields from the
        // end start at 6, 4 and 2. The key is what is left at the front, so it may hold ';'.
        int start = text.length() + 1;
        for (int i = 0; i <= fromEnd; i++) {
            start = text.lastIndexOf(';', start - 2) + 1;
        }
        return start;
    }

    /** The field that many fields from the end of an object's text. */
    private static String fieldAt(String text, int fromEnd) {
        // A field ends at the ';' before the field after it. The last field ends at the text's
        // end.
        int end = fromEnd == 0 ? text.length() : fieldStart(text, fromEnd - 1) - 1;
        return text.substring(fieldStart(text, fromEnd), end);
    }

    public static String keyField(String text) {
        // The key is everything before the longitude's ';': "a;b;x;y;t" gives "a;b".
        return text.substring(0, fieldStart(text, 2) - 1);
    }

    public static String xField(String text) {
        return fieldAt(text, 2);
    }

    public static String yField(String text) {
        return fieldAt(text, 1);
    }

    public static String kindField(String text) {
        return fieldAt(text, 0);
    }

    /** An object's text, as MapSelection(String) reads it back. */
    public static String describe(long x, long y, int kind, String key) {
        // The fields must stay in this order, key first, because the readers find the last three
        // by counting from the end.
        StringBuffer text = newBuffer().append(key).append(';').append(formatLongitude(x));
        return bufferToString(text.append(';').append(formatLatitude(y)).append(';').append(kind));
    }

    // ---- the tile cache

    /** Empties the tile cache (a new map, another layer); the tiles are loaded again when drawn. */
    public static void resetCaches() {
        // The cache holds at least 16 tiles, even when setting 1248 is smaller or 0.
        tiles = new LruCache(max(getInt(1248), 16));
        missingTiles = newVector();
    }

    /** Starts the map's state afresh: no tile loads, no top labels (1254), nothing to redraw. */
    public static void resetState() {
        tileLoads = newVector();
        setConfig(1247, newVector());
        setConfig(1254, newVector());
        setConfig(1362, 0);
        setConfig(1366, 0);
        setConfig(1367, 0);
    }

    /**
     * The cached image of a tile, or null; a server tile (source 1-3) that is not cached is asked
     * for, and the map is drawn again when it comes.
     */
    public static Image cachedImage(Object key) {
        Image image = (Image) tiles.get(key);
        // Only sources 1-3 come from the server. Sources 4 and 5 are scaled from neighbours, so a
        // miss there just gives null.
        if (image == null && key instanceof TileKey && ((TileKey) key).layer <= 3) {
            loadTile((TileKey) key);
        }
        return image;
    }

    public static void putImage(Object key, Image image) {
        tiles.put(key, image, 1);
    }

    public static boolean hasTile(Object key) {
        return tiles.containsKey(key);
    }

    /** The image cached for a tile that could not be loaded: the checkered placeholder. */
    public static Image blankImage() {
        if (noTile == null) {
            noTile = MapCanvas.createPlaceholder(128, 128);
        }
        return noTile;
    }

    /** A new tile-sized image to draw on. */
    public static Image newCanvasImage() {
        return Image.createImage(128, 128);
    }

    /** The width by height pixels at (x, y) of an image, scaled to outWidth by outHeight. */
    public static Image copyRegion(Image source, int x, int y, int width, int height, int outWidth, int outHeight) {
        // Nearest-pixel scaling: each output pixel takes the source pixel at the same fraction of
        // the region. Scaling 64 by 64 to 128 by 128 repeats each pixel twice across and twice
        // down.
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, x, y, width, height);
        int[] scaled = new int[outWidth * outHeight];
        for (int row = 0; row < outHeight; row++) {
            // The source row is row * height / outHeight, rounded down; times the width, it gives
            // that row's first index.
            int from = row * height / outHeight * width;
            for (int column = 0; column < outWidth; column++) {
                scaled[row * outWidth + column] = pixels[from + column * width / outWidth];
            }
        }
        // true keeps the alpha of the copied pixels.
        return Image.createRGBImage(scaled, outWidth, outHeight, true);
    }

    /** Asks the tile server (826 + TileKey.toQuery) for a tile, unless it is on its way (1247) or missing. */
    private static void loadTile(TileKey key) {
        Vector loading = getVector(1247);
        synchronized (tileLoads) {
            // At most TILE_LOADS loads run at once. A tile turned away here is asked for again on
            // cachedImage's next miss.
            if (loading.contains(key) || missingTiles.contains(key) || loading.size() >= TILE_LOADS) {
                return;
            }
            Object[] load = new Object[] {getString(826) + key.toQuery(), key, null};
            // The key goes on the loading list (1247) before the task starts, so a repaint during
            // the load does not ask for it twice.
            loading.addElement(key);
            tileLoads.addElement(load);
            new BackgroundTask(1, load);
        }
    }

    /**
     * Takes the finished tile loads into the cache: a tile that failed is cached as the placeholder,
     * a missing overlay tile is left out (the map shades it).
     */
    private static void collectTiles() {
        synchronized (tileLoads) {
            // The loop walks backwards because finished loads are removed from the list as it
            // goes.
            for (int i = tileLoads.size() - 1; i >= 0; i--) {
                Object[] load = (Object[]) tileLoads.elementAt(i);
                // A null result means the load is still under way.
                if (load[2] == null) {
                    continue;
                }
                TileKey key = (TileKey) load[1];
                if (load[2] instanceof Image) {
                    putImage(key, (Image) load[2]);
                } else if (key.layer == 3) {
                    // A missing overlay tile is remembered rather than cached, so loadTile does
                    // not ask for it again and no placeholder covers the layer below.
                    missingTiles.addElement(key);
                } else {
                    // Any other failure caches the placeholder, so that tile is not asked for
                    // again while it stays in the cache.
                    putImage(key, blankImage());
                }
                getVector(1247).removeElement(key);
                tileLoads.removeElementAt(i);
                setConfig(1367, true);
            }
        }
    }

    // ---- the requests' bookkeeping (BackgroundTask): requests 1360, bytes in 1361 and out 1363,
    // failures 1365, data coming in 1362 (the map clears it every 2 s), a map request under way 1366

    public static void beginRequest() {
        setConfig(1360, getInt(1360) + 1);
    }

    /** Counts the bytes of an answer. */
    public static void countBytesIn(int bytes) {
        // Byte counts are long values at 1361 and 1363; 1362 is an int flag.
        setConfig(1361, configLong(1361) + bytes);
        setConfig(1362, true);
    }

    /** Counts the bytes of a request. */
    public static void countBytesOut(int bytes) {
        setConfig(1363, configLong(1363) + bytes);
    }

    /** A map request begins: counted, and the map's request state (1366) is on until setStatus ends it. */
    public static void beginMapRequest() {
        beginRequest();
        setStatus(1366, 1);
    }

    /** Sets a state of the map and has the map drawn again. */
    public static void setStatus(int id, int value) {
        setConfig(id, value);
        setConfig(1367, true);
    }

    /** The text of a failed request, counted. */
    public static String errorText(int id) {
        setConfig(1365, getInt(1365) + 1);
        return getString(id);
    }

    // ---- Session's store calls

    /** Keeps the list at the id, taking in what the store held there. */
    public static void setup(Vector list, int id) {
        // The old list's elements are appended to the new one before the new one takes the id; a
        // list is never copied into itself.
        if (objects[id] instanceof Vector && objects[id] != list) {
            Enumeration kept = ((Vector) objects[id]).elements();
            while (kept.hasMoreElements()) {
                list.addElement(kept.nextElement());
            }
        }
        setConfig(id, list);
    }

    /** Shows a message {priority, text, ...} on the map's top label (1254), the highest priority first. */
    public static void showLabel(Object[] message) {
        // The priority defaults to 1. contains compares arrays by identity, so the same array is
        // listed only once.
        if (message[0] == null) {
            message[0] = box(1);
        }
        Vector labels = getVector(1254);
        synchronized (labels) {
            if (!labels.contains(message)) {
                labels.addElement(message);
            }
        }
        setConfig(1367, true);
    }

    /** Takes a message off the map's top label; it keeps its slots for the next use. */
    public static void hideLabel(Object[] message) {
        Vector labels = getVector(1254);
        if (labels != null) {
            synchronized (labels) {
                labels.removeElement(message);
            }
        }
        setConfig(1367, true);
    }

    /** Sets a setting flag and saves the settings. */
    public static void saveSetting(int id, boolean value) {
        setConfig(id, value);
        new BackgroundTask(8);
    }

    // ---- the map's images and font

    /** The store's image at an id: the image resource that the id's text names. */
    public static Image image(int id) {
        if (images == null) {
            images = new Hashtable();
        }
        Image image = (Image) images.get(box(id));
        if (image == null) {
            try {
                image = Image.createImage(getString(id));
            } catch (Throwable e) {
                // A resource that does not load is replaced by a 1 by 1 image and cached like the
                // others, so it is not tried again.
                image = Image.createImage(1, 1);
            }
            images.put(box(id), image);
        }
        return image;
    }

    /** The small font of the map's labels. */
    public static javax.microedition.lcdui.Font smallFont() {
        return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    // ---- the map view (the main screen's map tab)

    /**
     * Builds the map view of that size: its Session (1250) and MapCanvas at the saved centre (35/37,
     * else Session's) and zoom (39), the selected object (232), and asks for the covered areas.
     */
    private static Session openMap(int width, int height) {
        Session session = new Session();
        setConfig(1271, width);
        setConfig(1272, height);
        // The saved centre (35, 37) is used unless it is 0, which stands for none saved.
        setConfig(1266, configLong(35) != 0L ? configLong(35) : session.defaultX);
        setConfig(1268, configLong(37) != 0L ? configLong(37) : session.defaultY);
        setConfig(40, getInt(39));
        MapCanvas canvas = new MapCanvas();
        session.canvas = canvas;
        canvas.sessions.addElement(session);
        canvas.setGridVisible(getFlag(1249));
        if (getString(232).length() > 0) {
            canvas.selectedObject = new MapSelection(getString(232));
            canvas.selectedObject.active = true;
        }
        canvas.markDirty();
        new BackgroundTask(10);
        return session;
    }

    /** Draws the map view at top (building it on first use) after taking in the loaded tiles. */
    public static void paintMap(Graphics g, int top, int width, int height) {
        Session session = (Session) getObject(1250);
        if (session == null || session.canvas == null) {
            session = openMap(width, height);
        }
        MapCanvas canvas = session.canvas;
        // The tiles that have come are taken in before update, so the picture drawn includes them.
        collectTiles();
        canvas.update();
        synchronized (canvas.mapImage) {
            g.drawImage(canvas.mapImage, 0, top, Graphics.TOP | Graphics.LEFT);
        }
        // busy clears once the picture has been drawn.
        session.busy = false;
    }

    /** Whether the map view needs to be painted again (a tile came, the map changed). */
    public static boolean mapChanged() {
        Session session = (Session) getObject(1250);
        if (session == null || session.canvas == null) {
            return false;
        }
        // Collecting first lets a tile that has just come set 1367 and bring a repaint.
        collectTiles();
        return getFlag(1367) || session.busy || session.canvas.needsRedraw;
    }

    /**
     * A key on the map view: the arrows pan, '#' and '*' zoom in and out, '1' Maps, '2' Images,
     * '3' jams on and off, '4' the covered-area view, '5' and '6' set the route's start and end at
     * the centre (the end asks for the route), '7' describes the route, '8' clears it, FIRE and '9'
     * select the next object of the list 1252 (1253 counts them), '0' shows or hides the cross (1249).
     */
    public static void mapKey(int key) {
        Session session = (Session) getObject(1250);
        if (session == null || session.canvas == null) {
            return;
        }
        MapCanvas canvas = session.canvas;
        Route route = canvas.route;
        // A pan moves a quarter of the view: the width in pixels, times the metres of a pixel,
        // over 4. 240 pixels at zoom 0 give 240 * 40075016 / 256 / 4 = 9392581 metres. Multiplying
        // first keeps the precision.
        long step = canvas.viewWidth * numerator(canvas.zoom) / denominator(canvas.zoom) / 4L;
        switch (key) {
            case UP:
                // y grows to the north, so UP adds to it.
                canvas.setCenter(canvas.centerX, canvas.centerY + step);
                break;
            case DOWN:
                canvas.setCenter(canvas.centerX, canvas.centerY - step);
                break;
            case LEFT:
                canvas.setCenter(canvas.centerX - step, canvas.centerY);
                break;
            case RIGHT:
                canvas.setCenter(canvas.centerX + step, canvas.centerY);
                break;
            case KEY_POUND:
                session.zoomIn();
                break;
            case KEY_STAR:
                session.zoomOut();
                break;
            case KEY_NUM1:
            case KEY_NUM2:
                // Keys '1' and '2' give layers 1 and 2. The tile cache is emptied only when the
                // layer really changes, so pressing the same key again keeps the tiles.
                if (MapCanvas.currentLayer != key - KEY_NUM0) {
                    MapCanvas.currentLayer = key - KEY_NUM0;
                    resetCaches();
                    canvas.markDirty();
                }
                break;
            case KEY_NUM3:
                session.setExtrasShown(!canvas.showExtras);
                break;
            case KEY_NUM4:
                session.setTracking(!canvas.tracking);
                break;
            case KEY_NUM5:
            case KEY_NUM6:
                // point is the route's own array, so writing into it moves the start or the end in
                // place. The old track is dropped in both cases.
                long[] point = key == KEY_NUM5 ? route.start : route.end;
                point[0] = canvas.centerX;
                point[1] = canvas.centerY;
                route.points.removeAllElements();
                route.hasTrack = false;
                // The route is asked for only when '6' sets the end and hasRoute is true. Both
                // points go in degrees with five decimals.
                if (key == KEY_NUM6 && canvas.hasRoute()) {
                    StringBuffer url = newBuffer().append(getString(828));
                    url.append("&x1=").append(formatLongitude(route.start[0])).append("&y1=").append(formatLatitude(route.start[1]));
                    url.append("&x2=").append(formatLongitude(route.end[0])).append("&y2=").append(formatLatitude(route.end[1]));
                    session.requestPage(bufferToString(url));
                }
                canvas.markDirty();
                break;
            case KEY_NUM7:
                setConfig(836, canvas.describeRoute());
                showMessage(836);
                break;
            case KEY_NUM8:
                canvas.clearRoute();
                session.finish();
                canvas.markDirty();
                break;
            case FIRE:
            case KEY_NUM9:
                Vector objectList = getVector(1252);
                if (objectList != null && objectList.size() > 0) {
                    // The index wraps at the list's size, so FIRE cycles through the objects and a
                    // shorter list stays in range. 1253 keeps counting up.
                    int index = getInt(1253) % objectList.size();
                    setConfig(1253, index + 1);
                    MapSelection selection = new MapSelection((String) objectList.elementAt(index));
                    selection.active = true;
                    selection.changed = true;
                    canvas.selectedObject = selection;
                    // The selection's text is kept at 232, from which openMap selects it again
                    // when the map is built.
                    setConfig(232, selection.describe());
                    canvas.setCenter(selection.x, selection.y);
                }
                break;
            case KEY_NUM0:
                setConfig(1249, !getFlag(1249));
                canvas.setGridVisible(getFlag(1249));
                break;
            default:
                break;
        }
    }

    // ---- the accounts: their connections, their record, the contact list (accounts part)

    /** Store ids: the account list, the typing contacts, the open chats kept over a restart, the connecting accounts (progress rows). */
    private static final int ACCOUNTS = 1101;
    private static final int TYPING = 1102;
    private static final int CHATS = 1103;
    static final int CONNECTING = 1106;
    /** The server addresses of the Agent and the ICQ accounts, when the MIDlet's properties Agent-Server and Icq-Server give none. */
    private static final int AGENT_SERVER = 1107;
    private static final int ICQ_SERVER = 1108;
    /** Where an account's message is put to be shown. */
    private static final int REPORT = 1109;

    /** The account this connection serves (null for the screen). */
    private Scope account;
    /** The bytes waiting to be sent; the account's packets are appended to it (Scope.send). */
    public ByteBuffer outBuffer;
    /** Null while the connection is open and takes packets, else why it does not (the id of a message, boxed). */
    public Object pendingOutput;
    /** What update() does next: 0 waits for the account to be activated, 2 sends and receives, 3 closes. */
    public int flagCode;
    /** The number of the last packet or request of the connection. */
    public int sequence;
    private javax.microedition.io.StreamConnection socket;
    private java.io.OutputStream output;
    /** What the reading thread (BackgroundTask 4) works on: {socket, its input stream, null, the account's buffer}. */
    private Object[] reader;
    private BackgroundTask readerTask;

    /** The connection of an account: queued for the connections' thread (BackgroundTask 3), opened once the account is activated. */
    Utils(Scope account) {
        this.account = account;
        this.outBuffer = new ByteBuffer();
        // Until open, the connection takes no packets, with 237 as the reason.
        this.pendingOutput = box(237);
        Vector connections = getVector(1209);
        synchronized (connections) {
            connections.addElement(this);
        }
    }

    /**
     * One step of the connection, every 100 ms: opens it when its account is activated (state 1),
     * then sends what is waiting, hands the received bytes to the account and keeps the session
     * alive; closes it when the account asked for it (flagCode 3).
     */
    public void update() {
        Scope scope = this.account;
        try {
            // flagCode 0 waits. State 1 opens the connection. At state -2, limit counts down once
            // per 100 ms step, and the account is activated again when it reaches 0; a limit of 50
            // waits 5 seconds.
            if (this.flagCode == 0) {
                if (scope.state == 1) {
                    open(scope);
                } else if (scope.state == -2 && scope.limit > 0 && --scope.limit == 0) {
                    scope.activate();
                }
            } else if (this.flagCode == 2) {
                ByteBuffer out = this.outBuffer;
                byte[] bytes = null;
                // The waiting bytes are taken under the buffer's lock but written outside it, so
                // Scope.send is not held up by a slow socket.
                synchronized (out) {
                    if (out.length > 0) {
                        bytes = out.toByteArray();
                    }
                }
                if (bytes != null) {
                    this.output.write(bytes);
                    this.output.flush();
                }
                boolean going;
                // receive runs while holding the lock of the array handed to the reading thread.
                synchronized (this.reader) {
                    going = scope.receive(scope.buffer);
                }
                // receive may have ended the session itself. Then nothing more is done here, and
                // flagCode 3 has the close below run.
                if (this.flagCode != 2) {
                    // the account ended the session itself
                } else if (!going) {
                    // receive gave false: the session is over and the account is suspended.
                    scope.suspend();
                } else if (!this.readerTask.thread.isAlive()) {
                    scope.freeze();
                } else {
                    // ping gets the milliseconds since lastTime and gives a packet only when one
                    // is due.
                    ByteBuffer ping = scope.ping(configLong(CLOCK) - scope.lastTime);
                    if (ping != null) {
                        scope.send(ping);
                    }
                }
            }
            if (this.flagCode == 3) {
                close(scope);
            }
        } catch (Throwable e) {
            // A failure while sending or receiving freezes the account, unless the account was
            // closing anyway.
            if (this.flagCode == 3) {
                close(scope);
            } else {
                scope.freeze();
            }
        }
    }

    /** Opens the socket to the account's server, starts reading it and sends the login. */
    private void open(Scope scope) throws java.io.IOException {
        scope.pending = 10;
        Vector connecting = getVector(CONNECTING);
        if (!connecting.contains(scope)) {
            connecting.addElement(scope);
        }
        scope.state = 2;
        setConfig(1257, 1);
        String address = getString(scope instanceof ProfileStore ? AGENT_SERVER : ICQ_SERVER);
        // AGENT_SERVER for a ProfileStore account, ICQ_SERVER for any other.
        this.socket = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open(address);
        this.output = this.socket.openOutputStream();
        // The account's buffer is emptied before the reading thread starts, so no bytes of an
        // earlier session mix into the new one.
        synchronized (scope.buffer) {
            scope.buffer.clear();
        }
        this.reader = new Object[]{this.socket, this.socket.openDataInputStream(), null, scope.buffer};
        // Reading starts before the login is sent, so the server's first answer is not missed.
        this.readerTask = new BackgroundTask(4, this.reader);
        // Numbering starts again for each session: writeHeader pre-increments, so the first packet
        // is 1.
        this.sequence = 0;
        synchronized (this.outBuffer) {
            this.outBuffer.clear();
        }
        // pendingOutput must be null before login: a non-null value means the connection takes no
        // packets, and the login's packets would not be taken.
        this.pendingOutput = null;
        this.flagCode = 2;
        scope.pending = 30;
        scope.login();
        scope.lastTime = configLong(CLOCK);
    }

    /** Ends the session: the socket is closed a second later (BackgroundTask 7), the account's contacts go offline. */
    private void close(Scope scope) {
        // From now on the connection takes no packets (237 is kept as the reason), and it goes
        // back to waiting (flagCode 0).
        this.pendingOutput = box(237);
        this.flagCode = 0;
        if (this.socket != null) {
            try {
                this.output.close();
            } catch (Throwable e) {
            }
            new BackgroundTask(7, this.socket);
            // socket is cleared so that a second close does not hand the same socket to
            // BackgroundTask 7 again.
            this.socket = null;
        }
        getVector(CONNECTING).removeElement(scope);
        scope.dropRequests();
        scope.reset();
        setConfig(1257, 1);
    }

    /** The account is logged in: its progress row goes, its contacts show. */
    static void online(Scope scope) {
        scope.state = 100;
        scope.pending = 100;
        getVector(CONNECTING).removeElement(scope);
        setConfig(1257, 1);
    }

    // ---- the accounts' record

    /** Restores the accounts with their contact lists (saved by writeAccounts) and starts the connections' thread. */
    static void readAccounts(ByteBuffer saved) {
        // The lists exist before BackgroundTask 3 starts, since it serves the queue at 1209.
        setConfig(ACCOUNTS, newVector());
        setConfig(TYPING, newVector());
        setConfig(CHATS, newVector());
        setConfig(CONNECTING, newVector());
        setConfig(1209, newVector());
        setConfig(1210, newVector());
        new BackgroundTask(3);
        Vector accounts = getVector(ACCOUNTS);
        try {
            // Accounts are read until the bytes run out. A damaged record keeps the accounts read
            // before the damage.
            while (saved.length > 0) {
                int kind = saved.readByte();
                // The tag byte picks the class: ProfileStore.KIND gives the Agent account, any
                // other value Session2.
                accounts.addElement(kind == ProfileStore.KIND ? new ProfileStore(saved) : new Session2(saved));
            }
        } catch (Throwable e) {
        }
        // The mail is read after the accounts, because readMail compares its login with
        // profile()'s.
        readMail(loadRecord("mail"));
    }

    /** The accounts with their contact lists, for the record store. */
    static ByteBuffer writeAccounts() {
        ByteBuffer out = new ByteBuffer();
        Vector accounts = getVector(ACCOUNTS);
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            ((Scope) accounts.elementAt(i)).writeTo(out);
        }
        // Saving the accounts also saves the mail record.
        saveRecord("mail", writeMail());
        return out;
    }

    /** Adds an account (kind ProfileStore.KIND: Mail.Ru Agent, else ICQ) with its login and password, not yet connected. */
    public static Scope addAccount(int kind, String login, String password) {
        Vector accounts = getVector(ACCOUNTS);
        int code = 1;
        // The new code is one more than the highest code in use, and at least 1: codes 1 and 3
        // give 4.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            code = max(code, ((Scope) accounts.elementAt(i)).code + 1);
        }
        Scope scope = kind == ProfileStore.KIND ? new ProfileStore(code, login, password) : new Session2(code, login, password);
        accounts.addElement(scope);
        setConfig(1257, 1);
        return scope;
    }

    /** Removes an account: its connection closes, its contacts go. */
    public static void removeAccount(Scope scope) {
        getVector(ACCOUNTS).removeElement(scope);
        Vector connections = getVector(1209);
        // The connection is taken off the queue before it closes, so the connections' thread no
        // longer steps it.
        synchronized (connections) {
            connections.removeElement(scope.host);
        }
        scope.host.close(scope);
        scope.removeChildren();
        setConfig(1257, 1);
    }

    /** The Mail.Ru Agent account whose mail the mail tab shows: the first of the list, else null. */
    public static ProfileStore profile() {
        Vector accounts = getVector(ACCOUNTS);
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            if (accounts.elementAt(i) instanceof ProfileStore) {
                return (ProfileStore) accounts.elementAt(i);
            }
        }
        return null;
    }

    // ---- the hub's side of the contacts

    /** Shows an account's message: the account's login, then the text of that id. */
    static void report(Scope scope, int id) {
        // The text goes to REPORT as "login: text", then shows.
        setConfig(REPORT, bufferToString(newBuffer().append(scope.login).append(':').append(' ').append(getString(id))));
        showMessage(REPORT);
    }

    /** Stamps a packet with the connection's next number (FLAP: its sequence and length; Agent: its sequence when it has none yet). */
    static void writeHeader(Scope scope, ByteBuffer packet) {
        packet.ensureCapacity(0);
        byte[] data = packet.data;
        if (scope instanceof Session2) {
            // FLAP: the number goes big-endian into bytes 2 and 3, so 0x0102 gives 01 02.
            // updateFrameLength then writes the frame's length.
            int number = ++scope.host.sequence;
            data[2] = (byte) (number >> 8);
            data[3] = (byte) number;
            packet.updateFrameLength();
        } else if (packet.peekInt(8) == 0) {
            // Agent: the number goes little-endian into bytes 8-11, and only while that field is
            // 0, as wrapPacket leaves it, so a packet stamped once keeps its number. 0x0102 gives
            // 02 01 00 00.
            int number = ++scope.host.sequence;
            for (int i = 0; i < 4; i++) {
                // A new store gets an empty first record, so the index is always record 1 and
                // named records get the ids after it.
                data[8 + i] = (byte) (number >> (i << 3));
            }
        }
    }

    /** An Agent packet: the 44-byte header (magic, version, sequence 0 until sent, type, body length, then zeros) and the body. */
    static ByteBuffer wrapPacket(Scope scope, int type, ByteBuffer body) {
        // Five ints, then six zero ints: 11 * 4 = 44 bytes of header. The sequence is written as 0
        // so that writeHeader fills it in when the packet goes out.
        ByteBuffer packet = new ByteBuffer().writeInt(0xDEADBEEF).writeInt(0x10016).writeInt(0).writeInt(type).writeInt(body.length);
        for (int i = 0; i < 6; i++) {
            packet.writeInt(0);
        }
        return packet.writeBuffer(body);
    }

    /** A contact is typing no more (or is gone): off the typing list, its row is drawn again. */
    static void stopTyping(Element entry) {
        entry.enabled = false;
        getVector(TYPING).removeElement(entry);
        setConfig(1257, 1);
    }

    /** A contact leaves the lists: no longer typing, unread, among the open chats or the account's recent ones. */
    static void discard(Element entry) {
        stopTyping(entry);
        getVector(CHATS).removeElement(entry);
        Vector unread = getVector(UNREAD);
        if (unread != null) {
            unread.removeElement(entry);
        }
        entry.scope.selection.removeElement(entry);
        entry.dispose();
    }

    /** A contact whose chat stays open over a restart (MapObject.chatOpen, FieldEntry.chatOpen). */
    static void register(Element entry) {
        Vector chats = getVector(CHATS);
        if (!chats.contains(entry)) {
            // Record 1 is the index of names. The lock keeps two writers from adding the same name
            // twice or interleaving their index writes.
            chats.addElement(entry);
        }
    }

    /** The icon of an Agent status (0 offline, 1 online, 2 away, else invisible); a status address "STATUS_..." names the same. */
    static int statusIcon(int status, String address) {
        if (address != null && address.length() > 0) {
            String name = address.toLowerCase();
            // A new name gets a new record. The whole index (each name as UTF-16 text with its
            // record id) is then written again to record 1.
            status = name.endsWith("offline") ? 0 : name.endsWith("online") ? 1 : name.endsWith("away") ? 2 : name.endsWith("invisible") ? 3 : status;
        }
        // 157 offline, 158 online, 159 away; any other status gives 160.
        return status == 0 ? 157 : status == 1 ? 158 : status == 2 ? 159 : 160;
    }

    /** The number a text stands for, 0 when it is none. */
    static int toInt(Object text) {
        try {
            return Integer.parseInt(((String) text).trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    /** The number a text stands for when it lies within min..max, else the default. */
    static int parseRange(String text, int min, int max, int fallback) {
        try {
            // Each entry is an int id, a tag byte (0 int, 1 long, anything else text) and the
            // value. Entries apply in order, so a later entry for the same id wins.
            int value = Integer.parseInt(text.trim());
            return value < min || value > max ? fallback : value;
        } catch (Throwable e) {
            return fallback;
        }
    }

    /** A label as the rows of a card show it: the text, a colon and a space. */
    static String labelText(String label) {
        return bufferToString(newBuffer().append(label).append(':').append(' '));
    }

    static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /** Whether the text holds the text of that id (a client's name in a user agent). */
    static boolean matchesKey(String text, int id) {
        return text.indexOf(getString(id)) >= 0;
    }

    // ---- the contact-list tab

    /**
     * The rows of the contact list: each account's row, then its groups (regular groups by name,
     * then the spare, header, footer and root ones; these only when they hold contacts) with the
     * contacts of the expanded ones, best ranked first. With several accounts, the groups of the
     * same name are shown once for all of them (AliasSlot). Nothing when there is no account.
     */
    static void fillContactList(ScrollMenu menu) {
        Vector accounts = getVector(ACCOUNTS);
        int count = accounts == null ? 0 : accounts.size();
        for (int i = 0; i < count; i++) {
            menu.addItem(((Scope) accounts.elementAt(i)).toRequest());
        }
        Vector groups = newVector();
        for (int i = 0; i < count; i++) {
            Scope scope = (Scope) accounts.elementAt(i);
            Item[] own = {scope.spareItem, scope.leadItem, scope.tailItem, scope.root};
            // j runs below 0 into the account's own groups: -1 spare, -2 header, -3 footer, -4
            // root. These are skipped when they are empty.
            for (int j = scope.items.size() - 1; j >= -own.length; j--) {
                Item group = j >= 0 ? scope.itemAt(j) : own[-1 - j];
                if (j < 0 && group.children.size() == 0) {
                    continue;
                }
                int at = 0;
                // Each group goes after every group that does not order after it, so equal groups
                // keep the order they came in.
                while (at < groups.size() && ((Item) groups.elementAt(at)).compareOrder(group) <= 0) {
                    at++;
                }
                groups.insertElementAt(group, at);
            }
        }
        Vector shown = newVector();
        for (int i = 0; i < groups.size(); i++) {
            Item group = (Item) groups.elementAt(i);
            // With one account every group shows as it is. With several, the first group of each
            // label stands for all groups of that label, whose contacts are gathered in an
            // AliasSlot.
            if (count > 1) {
                if (shown.contains(group.label)) {
                    continue;
                }
                shown.addElement(group.label);
                AliasSlot slot = new AliasSlot(group.parent, group, group.isFolder() ? i + 1 : 0);
                // Only groups from i on are searched, since the earlier ones of the label were
                // already shown.
                for (int j = i; j < groups.size(); j++) {
                    Item same = (Item) groups.elementAt(j);
                    if (same.label.equals(group.label)) {
                        for (int k = 0; k < same.children.size(); k++) {
                            slot.addChild(same.children.elementAt(k));
                        }
                    }
                }
                group = slot;
            }
            menu.addItem(group.buildItem());
            if (group.expanded) {
                Vector contacts = newVector();
                for (int k = 0; k < group.children.size(); k++) {
                    Element e = group.childAt(k);
                    int at = 0;
                    // Contacts are sorted by compareTo, and equal ones keep their order.
                    while (at < contacts.size() && ((Element) contacts.elementAt(at)).compareTo(e) <= 0) {
                        at++;
                    }
                    contacts.insertElementAt(e, at);
                }
                for (int k = 0; k < contacts.size(); k++) {
                    menu.addItem(((Element) contacts.elementAt(k)).getTextItem());
                }
                recycle(contacts);
            }
        }
        recycle(shown);
        recycle(groups);
    }

    // ---- data: code page, digest, text utilities, saved lists, the JSON reader and the mail answers

    /** The characters of the bytes 0x80..0xBF of the Windows-1251 code page (0xC0..0xFF are А..я). */
    private static final String CP1251_HIGH = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
            + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
            + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    /** The character of a Windows-1251 byte (the Agent protocol's single-byte strings). */
    public static char decodeChar(int code) {
        // Only the low byte counts, so a signed byte read as -1 is taken as 0xFF.
        code &= 255;
        if (code < 0x80) {
            return (char) code;
        }
        // From 0xC0 the code page follows the Cyrillic block in order: 0xC0 + 0x350 = 0x410 (А)
        // and 0xFF + 0x350 = 0x44F (я). Only the 64 bytes below go through the table.
        return code >= 0xC0 ? (char) (code + 0x350) : CP1251_HIGH.charAt(code - 0x80);
    }

    /** The Windows-1251 byte of a character; '?' for a character the code page lacks. */
    public static int encodeChar(char c) {
        // Characters below 0x80 are their own byte.
        if (c < 0x80) {
            return c;
        }
        // This reverses decodeChar's shift: 'А' (0x410) - 0x350 = 0xC0.
        if (c >= '\u0410' && c <= '\u044F') {
            return c - 0x350;
        }
        // Any other character is found by its place in the table, plus 0x80. The table's order
        // must therefore stay the order of the bytes.
        int index = CP1251_HIGH.indexOf(c);
        return index < 0 ? '?' : index + 0x80;
    }

    /** The MD5 digest (16 bytes) of the first length bytes of data. */
    public static byte[] digest(byte[] data, int length) {
        int[] state = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476};
        // The padded length is the next multiple of 64 with room for the 0x80 byte and the 8-byte
        // bit count. 55 bytes pad to 64, but 56 bytes need 128, since 56 + 1 + 8 is more than 64.
        byte[] message = new byte[((length + 8 >>> 6) + 1) << 6];
        System.arraycopy(data, 0, message, 0, length);
        // The first padding byte is 0x80. The rest of the new array is already zero, so no other
        // padding byte is written.
        message[length] = (byte) 0x80;
        long bits = (long) length << 3;
        // The message length in bits fills the last 8 bytes, lowest byte first, as MD5 lays it
        // out. A 3-byte message gives 24: 0x18, then seven zeros.
        for (int i = 0; i < 8; i++) {
            message[message.length - 8 + i] = (byte) (bits >>> (i << 3));
        }
        int[] shifts = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
        int[] words = new int[16];
        for (int block = 0; block < message.length; block += 64) {
            for (int i = 0; i < 16; i++) {
                int at = block + (i << 2);
                // Each 64-byte block is read as sixteen little-endian words. The & 255 keeps a
                // negative byte from filling the upper bits with ones.
                words[i] = (message[at] & 255) | (message[at + 1] & 255) << 8 | (message[at + 2] & 255) << 16 | (message[at + 3] & 255) << 24;
            }
            int a = state[0];
            int b = state[1];
            int c = state[2];
            int d = state[3];
            for (int i = 0; i < 64; i++) {
                // Each round mixes its words in its own order. Round 0 takes word i, round 1 word
                // 5i + 1, round 2 word 3i + 5 and round 3 word 7i, all mod 16. Step 16 takes word
                // 1.
                int f;
                int g;
                if (i < 16) {
                    f = b & c | ~b & d;
                    g = i;
                } else if (i < 32) {
                    f = d & b | ~d & c;
                    g = 5 * i + 1 & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = 3 * i + 5 & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = 7 * i & 15;
                }
                // The step's constant is floor(|sin(i + 1)| * 2^32). The cast goes through long
                // first, so a constant above 2^31 keeps its low 32 bits as a negative int instead
                // of being clipped to Integer.MAX_VALUE.
                int sum = a + f + (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0) + words[g];
                // The shift table holds four shifts per round: (i >> 4) picks the round and i & 3
                // the place in it. Step 17 (round 1, place 1) uses shifts[5], which is 9.
                int shift = shifts[(i >> 4) << 2 | i & 3];
                // The registers move along (a takes d, d takes c, c takes b) before b adds the sum
                // rotated left by shift. sum >>> (32 - shift) brings back the bits shifted out at
                // the top.
                a = d;
                d = c;
                c = b;
                b += sum << shift | sum >>> 32 - shift;
            }
            // The block's registers are added to the running state word by word, and int overflow
            // wraps, as MD5 expects.
            state[0] += a;
            state[1] += b;
            state[2] += c;
            state[3] += d;
        }
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The digest is the four state words, each written lowest byte first: byte i is byte
            // (i & 3) of word i >> 2.
            result[i] = (byte) (state[i >> 2] >>> ((i & 3) << 3));
        }
        return result;
    }

    /** The number as text with leading zeros up to width digits. */
    public static String padNumber(int value, int width) {
        StringBuffer text = newBuffer().append(value);
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return bufferToString(text);
    }

    public static String pad2(int value) {
        return padNumber(value, 2);
    }

    /** Today as (year << 16) + (month << 8) + day of month. */
    public static int getDay() {
        Calendar now = calendar();
        // Calendar months count from 0. The packed value grows with the date, so two days compare
        // as ints.
        return (now.get(Calendar.YEAR) << 16) + (now.get(Calendar.MONTH) << 8) + now.get(Calendar.DAY_OF_MONTH);
    }

    public static String trimText(String text) {
        return text.trim();
    }

    /** The text of a value; an absent value gives the empty text. */
    public static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Splits a chat message into its links (each a part of its own) and the text between them
     * (trimmed, empty runs left out).
     */
    public static Vector tokenize(String text) {
        Vector parts = newVector();
        int length = text.length();
        int runStart = 0;
        for (int start = 0; ; ) {
            // Words are separated by any character up to ' ' (space, tab, line break). A link word
            // closes the text run before it: for "a LINK b", with LINK a link word, the parts are
            // "a", LINK, "b".
            while (start < length && text.charAt(start) <= ' ') {
                start++;
            }
            int end = start;
            while (end < length && text.charAt(end) > ' ') {
                end++;
            }
            boolean link = end > start && isUrlResource(text.substring(start, end));
            // At the end (start == length) the last run is added and the list is returned.
            if (link || start == length) {
                String run = text.substring(runStart, start).trim();
                if (run.length() > 0) {
                    parts.addElement(run);
                }
                if (!link) {
                    return parts;
                }
                parts.addElement(text.substring(start, end));
                runStart = end;
            }
            start = end;
        }
    }

    /** Whether the word is a web link: http://, https:// or www. */
    public static boolean isUrlResource(String word) {
        String lower = word.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
    }

    /** The address to open for a link word: one without a scheme gets http://. */
    public static String resolveUrl(String word) {
        return word.indexOf("://") < 0 ? bufferToString(newBuffer().append("http://").append(word)) : word;
    }

    // ---- fields of a parsed server answer (a Hashtable of the JSON reader)

    /** The text field of an answer object, null when it has none. */
    public static String getField(Object object, String name) {
        Object value = object instanceof Hashtable ? ((Hashtable) object).get(name) : null;
        return value instanceof String ? (String) value : null;
    }

    /** The number field of an answer object: absent or false is 0, true is 1. */
    public static int getInt(Object object, String name) {
        String value = getField(object, name);
        // "true" gives 1. Any other text that is not a number throws NumberFormatException.
        if (value == null || value.length() == 0 || value.equals("false")) {
            return 0;
        }
        return value.equals("true") ? 1 : Integer.parseInt(value);
    }

    /** The number field named by the store's text at that id. */
    public static int getInt(Object object, int id) {
        return getInt(object, getString(id));
    }

    /** The text field named by the store's text at that id. */
    public static String getString(Object object, int id) {
        return getField(object, getString(id));
    }

    /** An address entry: the name (the address when there is none), then the address. */
    public static Vector makeEntry(String name, String address) {
        Vector entry = newVector();
        entry.addElement(name == null || name.length() == 0 ? address : name);
        entry.addElement(address);
        return entry;
    }

    /** The address entry of a letter's name and address fields; empty when there is no address. */
    public static Vector addressEntry(String name, String address) {
        return address == null ? newVector() : makeEntry(name, address);
    }

    /** Appends the items of the second list to the first; gives the first. */
    public static Vector concat(Vector list, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            list.addElement(items.elementAt(i));
        }
        return list;
    }

    /** The list's texts as an array; null for an empty list. */
    public static String[] toStringArray(Vector list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        String[] texts = new String[list.size()];
        list.copyInto(texts);
        return texts;
    }

    // ---- saved lists

    /** Writes a list of texts: the count, then each text (UTF-16); no list is an empty one. */
    public static void writeList(Vector list, ByteBuffer out) {
        int count = list == null ? 0 : list.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUtf16((String) list.elementAt(i));
        }
    }

    /** Reads a list written by writeList. */
    public static Vector readList(ByteBuffer in) {
        Vector list = newVector();
        for (int count = in.readInt(); count > 0; count--) {
            list.addElement(in.readUtf16String());
        }
        return list;
    }

    /** Reads a letter's saved rows: the count, then six texts a row (String[6] each). */
    public static Object[] readRows(ByteBuffer in) {
        Object[] rows = new Object[in.readInt()];
        for (int r = 0; r < rows.length; r++) {
            String[] row = new String[6];
            for (int c = 0; c < 6; c++) {
                row[c] = in.readUtf16String();
            }
            rows[r] = row;
        }
        return rows;
    }

    // ---- the JSON reader

    /**
     * Reads the buffer's JSON text (UTF-8): objects give Hashtables, arrays Vectors, strings, numbers
     * and true/false their text; null values are left out of objects.
     */
    public static Object readJson(ByteBuffer json) {
        String text;
        try {
            // The text is decoded from the buffer's read position for its remaining length. When
            // UTF-8 is not supported, the default encoding is used.
            text = new String(json.data, json.position, json.length, "UTF-8");
        } catch (Throwable e) {
            text = new String(json.data, json.position, json.length);
        }
        return parseJson(text, new int[1]);
    }

    /** Reads the JSON value at at[0] and moves at[0] past it. */
    private static Object parseJson(String text, int[] at) {
        int i = skipSpace(text, at[0]);
        char c = text.charAt(i);
        if (c == '{' || c == '[') {
            // Objects and arrays share one loop; a null table means an array.
            Hashtable table = c == '{' ? new Hashtable() : null;
            Vector list = table == null ? newVector() : null;
            at[0] = i + 1;
            while (true) {
                i = skipSpace(text, at[0]);
                c = text.charAt(i);
                if (c == '}' || c == ']') {
                    at[0] = i + 1;
                    return table != null ? table : list;
                }
                // Commas are skipped wherever they appear.
                if (c == ',') {
                    at[0] = i + 1;
                    continue;
                }
                Object value = parseJson(text, at);
                if (table == null) {
                    list.addElement(value);
                    continue;
                }
                // After a key, skipSpace + 1 steps over the ':'. A key is read as any value.
                at[0] = skipSpace(text, at[0]) + 1;
                Object member = parseJson(text, at);
                // A null member is left out: {"a":"1","b":null} gives {a="1"}.
                if (member != null) {
                    table.put(value, member);
                }
            }
        }
        if (c == '"') {
            StringBuffer out = newBuffer();
            for (i++; (c = text.charAt(i)) != '"'; i++) {
                if (c == '\\') {
                    c = text.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        int escape = "btnfr".indexOf(c);
                        if (escape >= 0) {
                            c = "\b\t\n\f\r".charAt(escape);
                        }
                    }
                }
                out.append(c);
            }
            at[0] = i + 1;
            return bufferToString(out);
        }
        int end = i;
        // Numbers, true, false and null run up to the next delimiter and are kept as text: 12.5
        // gives "12.5".
        while (end < text.length() && ",}] \t\r\n".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        at[0] = end;
        String literal = text.substring(i, end);
        return literal.equals("null") ? null : literal;
    }

    private static int skipSpace(String text, int i) {
        // Text that ends inside a value throws StringIndexOutOfBoundsException from charAt.
        // checkMail catches it.
        while (text.charAt(i) <= ' ') {
            i++;
        }
        return i;
    }

    // ---- the mail of the Agent account: requests to the mail server, its answers, the mail tab's rows, the saved mail

    /** Store ids: the mail server's address (602 is the address of the request under way), the requests waiting (the first one under way), the mail changed (the open folder or letter is built again), the folders asked for once. */
    private static final int MAIL_BASE = 1035;
    private static final int MAIL_QUEUE = 1036;
    private static final int MAIL_CHANGED = 1037;
    private static final int MAIL_ASKED = 1038;
    /** The kinds of mail request: the folders, a folder's letters, a letter's text, a letter sent. */
    private static final int MAIL_FOLDERS = 0, MAIL_LETTERS = 1, MAIL_LETTER = 2, MAIL_SEND = 3;

    /** Puts the folders of a folders answer (a JSON array of folder objects) in the account's list: a known folder (same id) takes the new name and counts and keeps its letters. */
    public static void readFolders(ProfileStore account, ByteBuffer answer) {
        Vector list = (Vector) readJson(answer);
        Vector folders = newVector();
        for (int i = 0; i < list.size(); i++) {
            Object found = list.elementAt(i);
            Participant folder = account.findFolder(getInt(found, 1043));
            if (folder == null) {
                folder = new Participant(found);
            } else {
                folder.load(found);
            }
            folders.addElement(folder);
        }
        account.folders.removeAllElements();
        concat(account.folders, folders);
    }

    /** Puts the letters of a letters answer (a JSON array of letter objects, in list order) in the folder, in place of its old ones; a letter already read keeps its text. */
    public static void readLetters(Participant folder, ByteBuffer answer) {
        Vector list = (Vector) readJson(answer);
        Hashtable old = new Hashtable();
        for (Enumeration e = folder.items.elements(); e.hasMoreElements(); ) {
            Message letter = (Message) e.nextElement();
            old.put(letter.id, letter);
        }
        folder.order.removeAllElements();
        folder.items.clear();
        for (int i = 0; i < list.size(); i++) {
            Message letter = new Message(list.elementAt(i));
            Message known = (Message) old.get(letter.id);
            if (known != null) {
                letter.body = known.body;
            }
            folder.order.addElement(letter.id);
            folder.items.put(letter.id, letter);
        }
        folder.dirty = true;
    }

    /** Sets an opened letter's text from a letter answer (a JSON object with the letter's body). */
    public static void readLetter(Message letter, ByteBuffer answer) {
        letter.body = getString(readJson(answer), 1069);
    }

    /** The text as a value of a URL's query: UTF-8, letters, digits and "-_.~" as they are, the other bytes as %XX. */
    public static String encodeQuery(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Throwable e) {
            bytes = text.getBytes();
        }
        StringBuffer out = newBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // & 255 turns the signed bytes of a multi-byte character into 128..255.
            int c = bytes[i] & 255;
            // Unreserved characters stay as they are; every other UTF-8 byte becomes %XX in
            // capitals. A space gives "%20", and "é" (two bytes) gives "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return bufferToString(out);
    }

    /**
     * Asks the mail server for the Agent account's mail (BackgroundTask 2 fetches the address at 602, one
     * request at a time): the path of the request (folders, letters, letter, send) with the account's
     * login and password and the request's own parameters; checkMail takes the answer in for the target
     * (the folder, the letter).
     */
    public static void requestMail(int kind, String parameters, Object target) {
        ProfileStore account = profile();
        if (account == null) {
            return;
        }
        // The base address is taken from 602 once, before startMail reuses 602 for the address of
        // each request.
        if (getObject(MAIL_BASE) == null) {
            setConfig(MAIL_BASE, getString(602));
        }
        Vector queue = getVector(MAIL_QUEUE);
        if (queue == null) {
            queue = newVector();
            setConfig(MAIL_QUEUE, queue);
        }
        String path = kind == MAIL_FOLDERS ? "folders" : kind == MAIL_LETTERS ? "letters" : kind == MAIL_LETTER ? "letter" : "send";
        String url = bufferToString(newBuffer().append(getString(MAIL_BASE)).append(path).append("?user=").append(encodeQuery(account.login))
                .append("&password=").append(encodeQuery(account.password)).append(parameters == null ? "" : parameters));
        // A request is {answer, address, kind, target, account, task}. BackgroundTask 2 fills in
        // the answer, and the task slot marks the request as started.
        queue.addElement(new Object[]{null, url, box(kind), target, account, null});
        startMail(queue);
    }

    /** Starts the first request of the queue when it is not under way yet. */
    private static void startMail(Vector queue) {
        if (queue.size() > 0) {
            Object[] request = (Object[]) queue.elementAt(0);
            // Only the queue's first request runs, and only once: the stored task keeps the next
            // call from starting it again.
            if (request[5] == null) {
                setConfig(602, request[1]);
                request[5] = new BackgroundTask(2, request);
            }
        }
    }

    /** Whether a mail request waits for its answer. */
    public static boolean mailPending() {
        Vector queue = getVector(MAIL_QUEUE);
        return queue != null && queue.size() > 0;
    }

    /** The mail changed since the last call: the open folder or letter is to be built again. */
    public static boolean mailChanged() {
        boolean changed = getFlag(MAIL_CHANGED);
        setConfig(MAIL_CHANGED, 0);
        return changed;
    }

    /**
     * Takes in the mail server's answer once it came (called before the screen is drawn): the folders,
     * a folder's letters, a letter's text, or the letter sent (it goes to the Sent folder, the folders
     * are asked for again); a failure is shown. Then the next request starts.
     */
    public static void checkMail() {
        Vector queue = getVector(MAIL_QUEUE);
        // Nothing is done until the first request has its answer; requests are taken in order.
        if (queue == null || queue.size() == 0 || ((Object[]) queue.elementAt(0))[0] == null) {
            return;
        }
        Object[] request = (Object[]) queue.elementAt(0);
        queue.removeElementAt(0);
        ProfileStore account = (ProfileStore) request[4];
        int kind = ((Integer) request[2]).intValue();
        try {
            // An answer that is not bytes counts as a failure.
            if (!(request[0] instanceof ByteBuffer)) {
                showMessage(559);
            } else if (account != profile()) {
                // the account went meanwhile
            } else if (kind == MAIL_FOLDERS) {
                readFolders(account, (ByteBuffer) request[0]);
            } else if (kind == MAIL_LETTERS) {
                readLetters((Participant) request[3], (ByteBuffer) request[0]);
            } else if (kind == MAIL_LETTER) {
                readLetter((Message) request[3], (ByteBuffer) request[0]);
            } else {
                Object sent = readJson((ByteBuffer) request[0]);
                Message letter = (Message) request[3];
                letter.id = getString(sent, 1068);
                // The server gives seconds; letters keep milliseconds.
                letter.time = getInt(sent, 1067) * 1000L;
                letter.size = getInt(sent, 1062);
                for (int i = 0; i < account.folders.size(); i++) {
                    Participant folder = (Participant) account.folders.elementAt(i);
                    // The sent letter goes to the top of each folder titled like text 1047,
                    // provided the server gave it an id.
                    if (folder.title.equals(getString(1047)) && letter.id != null) {
                        folder.order.insertElementAt(letter.id, 0);
                        folder.items.put(letter.id, letter);
                    }
                }
                showMessage(1097);
                requestMail(MAIL_FOLDERS, null, null);
            }
        } catch (Throwable e) {
            showMessage(559);
        }
        // Even after a failure the mail counts as changed and the next request starts, so one
        // failure does not stall the queue.
        setConfig(MAIL_CHANGED, 1);
        setConfig(1257, 1);
        startMail(queue);
    }

    /** Sends a new letter of the Agent account (to an address, with its subject and text); 240 when there is no address. */
    public static int sendLetter(String to, String subject, String body) {
        if (to.length() == 0) {
            return 240;
        }
        Message letter = new Message(makeEntry(to, to), subject, body);
        requestMail(MAIL_SEND, bufferToString(newBuffer().append("&to=").append(encodeQuery(to)).append("&subject=").append(encodeQuery(subject))
                .append("&body=").append(encodeQuery(body))), letter);
        return 0;
    }

    /**
     * The rows of the mail tab: the Agent account's folders (each with its unread and total letters;
     * FIRE opens it), a row while the server is asked, the rows that write a letter and ask for the
     * folders again. The folders are asked for once when there are none. A hint when there is no
     * Agent account.
     */
    static void fillMailList(ScrollMenu menu) {
        ProfileStore account = profile();
        if (account == null) {
            menu.addItemWithData(-1, getString(1089), 200, null);
            return;
        }
        // MAIL_ASKED keeps the folders from being asked for on every rebuild while the account has
        // none.
        if (account.folders.size() == 0 && !getFlag(MAIL_ASKED)) {
            setConfig(MAIL_ASKED, 1);
            requestMail(MAIL_FOLDERS, null, null);
        }
        for (int i = 0; i < account.folders.size(); i++) {
            Participant folder = (Participant) account.folders.elementAt(i);
            menu.addItemWithData(236, folder.describe(), 200, folder);
        }
        if (mailPending()) {
            menu.addLabelItem(getString(1088), 0);
        }
        menu.addItemWithData(242, getString(1086), 200, box(1086));
        menu.addItemWithData(-1, getString(1087), 200, box(1087));
    }

    /** FIRE on a folder: its letters are asked for. */
    public static void requestLetters(Participant folder) {
        requestMail(MAIL_LETTERS, bufferToString(newBuffer().append("&folder=").append(folder.id)), folder);
    }

    /** A letter opened: an unread one is read now (the server marks it too), its text is asked for when it is not kept. */
    public static void letterOpened(Message letter, Participant folder) {
        // The text is asked for when it is not kept, and also for an unread letter, so the server
        // marks that letter as read.
        if (letter.body == null || !letter.isRead()) {
            requestMail(MAIL_LETTER, bufferToString(newBuffer().append("&id=").append(encodeQuery(letter.id))), letter);
        }
        if (!letter.isRead()) {
            // Only an unread letter clears 0x4 and lowers its folder's unread count.
            letter.setFlag(0x4, false);
            folder.decrementUnread();
            setConfig(1257, 1);
        }
    }

    /**
     * The Agent account's mail for the record store: its login, the number of folders, each folder
     * (Participant.write: the newest 20 letters with their texts). write lets go of the letters' texts,
     * so they are put back after it.
     */
    static ByteBuffer writeMail() {
        ByteBuffer out = new ByteBuffer();
        ProfileStore account = profile();
        if (account == null) {
            return out;
        }
        Vector folders = account.folders;
        out.writeUtf16(account.login).writeInt(folders.size());
        for (int i = 0; i < folders.size(); i++) {
            Participant folder = (Participant) folders.elementAt(i);
            Vector kept = newVector();
            // A snapshot is taken of each folder's first 20 letters; write lets go of their
            // fields, which are then put back from the snapshot.
            for (int j = 0; j < folder.order.size() && j < 20; j++) {
                Message letter = folder.getItem((String) folder.order.elementAt(j));
                kept.addElement(new Object[]{letter, letter.from, letter.to, letter.subject, letter.body, letter.data});
            }
            folder.write(out);
            for (int j = 0; j < kept.size(); j++) {
                Object[] fields = (Object[]) kept.elementAt(j);
                Message letter = (Message) fields[0];
                letter.from = (Vector) fields[1];
                letter.to = (Vector) fields[2];
                letter.subject = (String) fields[3];
                letter.body = (String) fields[4];
                letter.data = (Object[]) fields[5];
            }
        }
        return out;
    }

    /** Restores the mail saved by writeMail when it is the Agent account's. */
    static void readMail(ByteBuffer saved) {
        ProfileStore account = profile();
        try {
            // Saved mail is taken only when its login matches the Agent account's. A damaged
            // record keeps the folders read before the failure.
            if (account != null && saved.length > 0 && saved.readUtf16String().equals(account.login)) {
                for (int count = saved.readInt(); count > 0; count--) {
                    account.folders.addElement(Participant.read(saved));
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Stops the threads: the connections' loop (BackgroundTask 3) ends when its queue at 1209 is
     * gone, the accounts' sockets and the connections queued for closing at 1210 are closed now (which
     * ends their reading threads); the screen's thread ends on {@link #stopping}.
     */
    public static void stopThreads() {
        Vector connections = getVector(1209);
        // The store's entries are cleared before the sockets close, so the loops see their lists
        // gone.
        setConfig(1209, null);
        Vector closing = getVector(1210);
        setConfig(1210, null);
        if (closing != null) {
            for (int i = closing.size() - 1; i >= 0; i--) {
                closeQuietly((Connection) closing.elementAt(i));
            }
        }
        if (connections != null) {
            synchronized (connections) {
                for (int i = connections.size() - 1; i >= 0; i--) {
                    // Closing a socket is what ends its reading thread.
                    closeQuietly(((Utils) connections.elementAt(i)).socket);
                }
                connections.removeAllElements();
            }
        }
    }

    /** Lets go of the images and other objects of the store that are not settings. */
    public static void freeResources() {
        for (int id = SETTINGS; id < STORE_SIZE; id++) {
            // Only images and painters above the settings go. Clearing screen below ends the
            // screen's thread.
            if (objects[id] instanceof Image || objects[id] instanceof Painter) {
                objects[id] = null;
            }
        }
        screen = null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("c");
    }

    public static void staticSuperCleaningRoutine() {
        objects = null;
        ints = null;
        longs = null;
        lock = null;
        stopping = false;
        midlet = null;
        screen = null;
        records = null;
        recordIds = null;
        popups = null;
        popupOwners = null;
        tabMenu = null;
        inputTarget = null;
        tab = 0;
        tiles = null;
        tileLoads = null;
        missingTiles = null;
        noTile = null;
        images = null;
    }
}
