package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Agent account's mail folders and letters (stub server, stubs/data/mail.txt), kept over a restart. The
 * folders are checked before a letter is opened, which the server then keeps as read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    @Before
    public void start() throws Exception {
        // Only openMailTab starts the stub; the other tests feed JSON directly and need no server.
        Phone.wipe();
        Phone.restart();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    private static String last(ScrollMenu menu) {
        return Phone.text((TextItem) menu.getItems().lastElement());
    }

    private static Participant folder(int index) {
        return (Participant) Utils.profile().folders.elementAt(index);
    }

    private static ByteBuffer json(String text) throws Exception {
        // The bytes are UTF-8, as they would arrive from the server.
        return new ByteBuffer().writeBytes(text.getBytes("UTF-8"));
    }

    /** The Agent account vasya@mail.ru, its mail tab shown and its folders come. */
    private void openMailTab() throws Exception {
        Stub.ensureRunning();
        Utils.addAccount(ProfileStore.KIND, "vasya@mail.ru", "secret");
        Phone.keys(RIGHT);
        // Both counts must be reached: five folders in the profile and seven rows on the tab.
        Phone.until(() -> Utils.profile().folders.size() == 5 && Phone.tab().getItems().size() == 7);
    }

    @Test
    public void foldersComeWithTheirLabelsAndCountsAndStayAfterARestart() throws Exception {
        openMailTab();
        assertEquals("Входящие [1/3]", folder(0).describe());
        assertEquals("Отправленные [0/1]", folder(1).describe());
        assertEquals("Спам [1/1]", folder(4).describe());
        Phone.restart();
        assertEquals(5, Utils.profile().folders.size());
        assertEquals("Входящие [1/3]", folder(0).describe());
    }

    @Test
    public void lettersAreListedOpenedWrittenSentAndStayAfterARestart() throws Exception {
        openMailTab();
        Phone.keys('1', FIRE);
        // Wait for both the three rows and the three letter ids, so the indexes below exist.
        Phone.until(() -> Phone.top().getItems().size() == 3 && folder(0).order.size() == 3);
        // A letter of today shows HH:MM, then its size in КБ, then the sender.
        assertTrue(Phone.text((TextItem) Phone.top().getItems().elementAt(0)).matches("\\d\\d:\\d\\d\\[1 КБ\\]От: pet.*"));
        assertTrue(Phone.text((TextItem) Phone.top().getItems().elementAt(1)).startsWith("04.03.24[41 КБ]"));
        final Message letter = folder(0).getItem((String) folder(0).order.elementAt(0));
        // Opening the letter marks it read: the inbox's unread count drops from 1 to 0.
        Phone.keys(FIRE);
        Phone.until(() -> last(Phone.top()).startsWith("Привет!"));
        assertTrue(letter.body.startsWith("Привет!\nВстречаемся"));
        assertEquals("Входящие [0/3]", folder(0).describe());

        Phone.keys(LEFT, LEFT, '7', -1, FIRE);
        String[] fields = {"petya@mail.ru", "Книга", "Спасибо, верну завтра."};
        for (int i = 0; i < 3; i++) {
            Phone.type(fields[i]);
            Phone.keys(DOWN);
        }
        Phone.keys(FIRE);
        // The sent folder's total goes from 1 to 2 once the server accepts the letter.
        Phone.until(() -> folder(1).order.size() == 1 && folder(1).total == 2);
        assertEquals("Отправленные [0/2]", folder(1).describe());
        // Reading the addressee's inbox straight from the stub checks that the letter arrived,
        // unread.
        InputStream in = new URL("http://127.0.0.1:8089/mail/letters?user=petya%40mail.ru&password=secret&folder=0").openStream();
        // The delimiter "\\A" makes the whole stream a single token.
        String inbox = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(inbox.contains("\"from\":\"vasya@mail.ru\"") && inbox.contains("\"subject\":\"Книга\",\"unread\":\"1\""));

        Phone.restart();
        Message kept = folder(0).getItem(letter.id);
        assertEquals("Встреча в пятницу", kept.getSubject());
        assertEquals(letter.body, kept.body);
        assertTrue(kept.isRead());
        assertEquals("Книга", folder(1).getItem((String) folder(1).order.elementAt(0)).getSubject());
    }

    /** Participant.write lets go of the letters' texts: the saved mail keeps them in memory too, and reads back whole. */
    @Test
    public void theMailSavedKeepsItsLettersInMemoryAndReadsBackWhole() throws Exception {
        ProfileStore account = (ProfileStore) Utils.addAccount(ProfileStore.KIND, "me@mail.ru", "x");
        Utils.readFolders(account, json("[{\"name\":\"Inbox\",\"id\":\"0\",\"total\":\"2\",\"unread\":\"1\"}]"));
        Participant inbox = folder(0);
        Utils.readLetters(inbox, json("[{\"id\":\"7\",\"date\":\"1700000000\",\"from_name\":\"Иван\",\"from\":\"ivan@mail.ru\",\"size\":\"3\","
                + "\"subject\":\"Привет\",\"unread\":\"1\",\"attachment\":\"1\"},{\"id\":\"8\",\"date\":\"1600000000\",\"from\":\"a@b.ru\"}]"));
        inbox.getItem("7").body = "Текст\nписьма";
        ByteBuffer saved = Utils.writeMail();
        assertEquals("Привет", inbox.getItem("7").getSubject());
        assertEquals("Текст\nписьма", inbox.getItem("7").body);
        // Emptying the folders makes readMail rebuild them only from the saved bytes.
        account.folders.removeAllElements();
        Utils.readMail(saved);
        Participant back = folder(0);
        // The folder shows as Входящие although the JSON names it Inbox.
        assertEquals("Входящие [1/2]", back.describe());
        assertEquals("7", back.order.elementAt(0));
        Message letter = back.getItem("7");
        assertNotNull(letter);
        // Dates come in seconds and are kept in milliseconds: 1700000000 becomes 1700000000000.
        assertEquals(1700000000000L, letter.time);
        assertEquals("Иван", letter.getFrom().elementAt(0));
        assertEquals("Текст\nписьма", letter.body);
        assertEquals(0x4 | 0x1, letter.flags);
        // A letter sent without a subject shows string 1080.
        assertEquals(Utils.getString(1080), back.getItem("8").getSubject());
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
        assertTrue(Phone.text(folder(0).getItem("1").render(folder(0))).startsWith(time + "[0 КБ]От: a@b.ru"));
        assertTrue(Phone.text(folder(0).getItem("2").render(folder(0))).startsWith("02.01.20[0 КБ]От: a@b.ru"));
        assertTrue(Phone.text(folder(1).getItem("2").render(folder(1))).startsWith("02.01.20[0 КБ]Кому: x@"));
    }
}
