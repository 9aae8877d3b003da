package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Midlet;

/** E1 and E2: the Agent account's mail folders and letters (stub server, stubs/data/mail.txt), kept over a restart. */
public class MailTest {
    private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private Midlet midlet;
    private Utils screen;

    @Before
    public void start() throws Exception {
        Phone.wipe();
        restart();
    }

    @After
    public void stop() {
        midlet.destroyApp(true);
    }

    private void restart() throws Exception {
        if (midlet != null) {
            midlet.destroyApp(true);
        }
        midlet = (Midlet) Phone.start("main.Midlet");
        screen = (Utils) Phone.waitFor(midlet, Utils.class);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition (the lists are built again as the answers come: not there yet is not yet). */
    private static void waitFor(Condition condition) throws Exception {
        boolean holds = false;
        for (int i = 0; i < 500 && !holds; i++) {
            Thread.sleep(20);
            try {
                holds = condition.holds();
            } catch (RuntimeException e) {
                holds = false;
            }
        }
        assertTrue(holds);
    }

    private void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
        }
    }

    private static ScrollMenu top() throws Exception {
        Field popups = Utils.class.getDeclaredField("popups");
        popups.setAccessible(true);
        Vector shown = (Vector) popups.get(null);
        return shown.size() > 0 ? (ScrollMenu) shown.lastElement() : null;
    }

    private static ScrollMenu tab() throws Exception {
        Field tab = Utils.class.getDeclaredField("tabMenu");
        tab.setAccessible(true);
        return (ScrollMenu) tab.get(null);
    }

    private static String last(ScrollMenu menu) throws Exception {
        return UiTest.shown((TextItem) menu.getItems().lastElement());
    }

    private static Participant folder(int index) {
        return (Participant) Utils.profile().entries2.elementAt(index);
    }

    private static ByteBuffer json(String text) throws Exception {
        return new ByteBuffer().writeBytes(text.getBytes("UTF-8"));
    }

    /** The Agent account vasya@mail.ru, its mail tab shown and its folders come. */
    private void openMailTab() throws Exception {
        Stub.ensureRunning();
        Utils.addAccount(ProfileStore.KIND, "vasya@mail.ru", "secret");
        keys(RIGHT);
        waitFor(() -> Utils.profile().entries2.size() == 5 && tab().getItems().size() == 7);
    }

    @Test
    public void e1FoldersComeWithTheirLabelsAndCountsAndStayAfterARestart() throws Exception {
        openMailTab();
        assertEquals("Входящие [1/3]", folder(0).describe());
        assertEquals("Отправленные [0/1]", folder(1).describe());
        assertEquals("Спам [1/1]", folder(4).describe());
        restart();
        assertEquals(5, Utils.profile().entries2.size());
        assertEquals("Входящие [1/3]", folder(0).describe());
    }

    @Test
    public void e2LettersAreListedOpenedWrittenSentAndStayAfterARestart() throws Exception {
        openMailTab();
        keys('1', FIRE);
        waitFor(() -> top().getItems().size() == 3 && folder(0).order.size() == 3);
        assertTrue(UiTest.shown((TextItem) top().getItems().elementAt(0)).matches("\\d\\d:\\d\\d\\[1 КБ\\]От: pet.*"));
        assertTrue(UiTest.shown((TextItem) top().getItems().elementAt(1)).startsWith("04.03.24[41 КБ]"));
        final Message letter = folder(0).getItem((String) folder(0).order.elementAt(0));
        keys(FIRE);
        waitFor(() -> last(top()).startsWith("Привет!"));
        assertTrue(letter.extra.startsWith("Привет!\nВстречаемся"));
        assertEquals("Входящие [0/3]", folder(0).describe());

        keys(LEFT, LEFT, '7', -1, FIRE);
        String[] fields = {"petya@mail.ru", "Книга", "Спасибо, верну завтра."};
        for (int i = 0; i < 3; i++) {
            keys(FIRE);
            TextBox box = (TextBox) Phone.waitFor(midlet, TextBox.class);
            box.setString(fields[i]);
            Phone.command(box, Utils.getString(883));
            Phone.waitFor(midlet, Utils.class);
            keys(DOWN);
        }
        keys(FIRE);
        waitFor(() -> folder(1).order.size() == 1 && folder(1).capacity == 2);
        assertEquals("Отправленные [0/2]", folder(1).describe());
        InputStream in = new URL("http://127.0.0.1:8089/mail/letters?user=petya%40mail.ru&password=secret&folder=0").openStream();
        String inbox = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(inbox.contains("\"from\":\"vasya@mail.ru\"") && inbox.contains("\"subject\":\"Книга\",\"unread\":\"1\""));

        restart();
        Message kept = folder(0).getItem(letter.text);
        assertEquals("Встреча в пятницу", kept.getLabel());
        assertEquals(letter.extra, kept.extra);
        assertTrue(kept.isNotMarked());
        assertEquals("Книга", folder(1).getItem((String) folder(1).order.elementAt(0)).getLabel());
    }

    /** Participant.write lets go of the letters' texts: the saved mail keeps them in memory too, and reads back whole. */
    @Test
    public void theMailSavedKeepsItsLettersInMemoryAndReadsBackWhole() throws Exception {
        ProfileStore account = (ProfileStore) Utils.addAccount(ProfileStore.KIND, "me@mail.ru", "x");
        Utils.readFolders(account, json("[{\"name\":\"Inbox\",\"id\":\"0\",\"total\":\"2\",\"unread\":\"1\"}]"));
        Participant inbox = folder(0);
        Utils.readLetters(inbox, json("[{\"id\":\"7\",\"date\":\"1700000000\",\"from_name\":\"Иван\",\"from\":\"ivan@mail.ru\",\"size\":\"3\","
                + "\"subject\":\"Привет\",\"unread\":\"1\",\"attachment\":\"1\"},{\"id\":\"8\",\"date\":\"1600000000\",\"from\":\"a@b.ru\"}]"));
        inbox.getItem("7").extra = "Текст\nписьма";
        ByteBuffer saved = Utils.writeMail();
        assertEquals("Привет", inbox.getItem("7").getLabel());
        assertEquals("Текст\nписьма", inbox.getItem("7").extra);
        account.entries2.removeAllElements();
        Utils.readMail(saved);
        Participant back = folder(0);
        assertEquals("Входящие [1/2]", back.describe());
        assertEquals("7", back.order.elementAt(0));
        Message letter = back.getItem("7");
        assertNotNull(letter);
        assertEquals(1700000000000L, letter.time);
        assertEquals("Иван", letter.getItems().elementAt(0));
        assertEquals("Текст\nписьма", letter.extra);
        assertEquals(0x4 | 0x1, letter.flags);
        assertEquals(Utils.getString(1080), back.getItem("8").getLabel());
    }

    /** A letter of today shows its time, an older one its date; an inbox shows the sender, a sent folder the addressee. */
    @Test
    public void aLetterShowsTheTimeTodayTheDateBeforeAndFromOrToByItsFolder() throws Exception {
        ProfileStore account = (ProfileStore) Utils.addAccount(ProfileStore.KIND, "me@mail.ru", "x");
        Utils.readFolders(account, json("[{\"name\":\"Inbox\",\"id\":\"0\"},{\"name\":\"Sent\",\"id\":\"1\"}]"));
        long now = System.currentTimeMillis() / 1000;
        String letters = "[{\"id\":\"1\",\"date\":\"" + now + "\",\"from\":\"a@b.ru\",\"to\":\"x@y.ru\",\"subject\":\"S\"},"
                + "{\"id\":\"2\",\"date\":\"1577966400\",\"from\":\"a@b.ru\",\"to\":\"x@y.ru\",\"subject\":\"S\"}]";
        Utils.readLetters(folder(0), json(letters));
        Utils.readLetters(folder(1), json(letters));
        java.util.Calendar today = java.util.Calendar.getInstance();
        String time = String.format("%02d:%02d", today.get(java.util.Calendar.HOUR_OF_DAY), today.get(java.util.Calendar.MINUTE));
        assertTrue(UiTest.shown(folder(0).getItem("1").render(folder(0))).startsWith(time + "[0 КБ]От: a@b.ru"));
        assertTrue(UiTest.shown(folder(0).getItem("2").render(folder(0))).startsWith("02.01.20[0 КБ]От: a@b.ru"));
        assertTrue(UiTest.shown(folder(1).getItem("2").render(folder(1))).startsWith("02.01.20[0 КБ]Кому: x@"));
    }
}
