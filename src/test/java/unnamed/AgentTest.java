package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.KEY_1;
import static unnamed.Phone.SOFT_LEFT;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A Mail.Ru Agent account (ProfileStore) against the stub server (stubs/data/agent.txt): login, the list and its edits, messages, the alarm, authorization, cards and searches. */
public class AgentTest {
    /**
     * Each test starts with the stub server up, an empty store and a fresh start, so no account,
     * list or history carries over from another test; the wipe comes before the restart so the
     * restart reads the empty store.
     */
    @Before
    public void start() throws Exception {
        Stub.ensureRunning();
        Phone.wipe();
        Phone.restart();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /**
     * The data of each row of the menu, top to bottom; every row must be a TextItem.
     */
    private static Vector texts(ScrollMenu menu) {
        Vector texts = new Vector();
        for (int i = 0; i < menu.getItems().size(); i++) {
            texts.addElement(((TextItem) menu.getItems().elementAt(i)).data);
        }
        return texts;
    }

    private static Vector rows() {
        ScrollMenu list = Phone.contacts();
        Vector keys = new Vector();
        for (int i = 0; i < list.getItems().size(); i++) {
            keys.addElement(((TextItem) list.getItems().elementAt(i)).text);
        }
        return keys;
    }

    @Test
    public void anAccountAddedWithKeysLogsInAndAWrongPasswordIsRefused() throws Exception {
        // Typed as a user would: the login, then DOWN to the password, then DOWN to the item FIRE
        // confirms.
        Phone.keys(SOFT_LEFT, FIRE, DOWN);
        Phone.type("test@mail.ru");
        Phone.keys(DOWN);
        Phone.type("secret");
        Phone.keys(DOWN, FIRE);
        // The account just added is the first element of vector 1101; the nick is only known once
        // its login has closed.
        final Scope scope = (Scope) Utils.getVector(1101).elementAt(0);
        Phone.until(() -> scope.isClosed());
        assertEquals("Тестер", scope.nick);
        assertEquals(0, Utils.getVector(1106).size());
        assertEquals("#1#test@mail.ru", rows().elementAt(0));
        // A second login with the wrong password ends in state -8, and the text at 1109 then ends
        // with string 0x146.
        Scope wrong = Phone.login(ProfileStore.KIND, "test@mail.ru", "wrong");
        assertEquals(-8, wrong.state);
        assertTrue(Utils.getString(1109).endsWith(Utils.getString(0x146)));
        scope.suspend();
        assertEquals(-3, scope.state);
    }

    @Test
    public void theListShowsGroupsSortedCollapsesAndComesBackAfterARestart() throws Exception {
        Scope scope = Phone.login(ProfileStore.KIND, "test@mail.ru", "secret");
        Item work = scope.findItemOwner(scope.lookup("oleg@mail.ru"));
        assertEquals("Работа", work.label);
        Vector rows = rows();
        // the online contact before the away one
        assertEquals(rows.indexOf("1_boss@mail.ru") - 1, rows.indexOf("1_oleg@mail.ru"));
        // Collapsing the group takes its rows out of the list.
        work.toggleExpanded();
        assertEquals(-1, rows().indexOf("1_oleg@mail.ru"));
        Phone.restart();
        scope = (Scope) Utils.getVector(1101).elementAt(0);
        assertEquals("test@mail.ru", scope.login);
        assertFalse(scope.findItemOwner(scope.lookup("oleg@mail.ru")).expanded);
        // After the restart the account and its collapsed group come from the store, so the list
        // is two rows shorter than the expanded one.
        assertEquals(rows.size() - 2, rows().size());
        // it stays collapsed when the server's list comes again
        final Scope again = scope;
        again.activate();
        Phone.until(() -> again.isClosed());
        assertFalse(again.findItemOwner(again.lookup("oleg@mail.ru")).expanded);
    }

    @Test
    public void editsAreRefusedWithTheirCodesOrSentAndShownOnceConfirmed() throws Exception {
        final Scope scope = Utils.addAccount(ProfileStore.KIND, "test@mail.ru", "secret");
        // Before the login the new group is refused with 0xED; the same name is accepted once the
        // account is active.
        assertEquals(0xED, scope.checkName("Семья"));
        scope.activate();
        Phone.until(() -> scope.isClosed());
        final Element oleg = scope.lookup("oleg@mail.ru");
        final Item work = scope.findItemOwner(oleg);
        // the phone draws the list anew, then the keys: the list's 5th row is Олег, the menu's 2nd row Переименовать
        Phone.screen.paint(Image.createImage(176, 220).getGraphics());
        assertEquals(4, rows().indexOf(oleg.recordName));
        Phone.keys(KEY_1, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT, DOWN, FIRE);
        Phone.type("Олежка");
        Phone.keys(DOWN, FIRE);
        Phone.until(() -> oleg.name.equals("Олежка"));
        // An empty name is refused with 0xEF, the current one accepted.
        assertEquals(0xEF, scope.validateArgs(oleg, new Object[]{""}));
        assertEquals(0, scope.validateArgs(oleg, new Object[]{"Олег"}));
        // A move within one group is refused with 0xF4; an accepted move shows only once the
        // server confirms it, hence the wait.
        assertEquals(0xF4, scope.checkSameTarget(oleg, work, work));
        final Item friends = scope.itemAt(0);
        assertEquals(0, scope.checkSameTarget(oleg, friends, work));
        Phone.until(() -> friends.hasChild(oleg));
        assertEquals(0, scope.checkSameTarget(oleg, work, friends));
        // Each refusal is a code; 0xF1 for removing Работа here, 0xF3 for renaming the tail item.
        assertEquals(0xF1, work.remove());
        assertEquals(0xF3, scope.tailItem.rename("Телефоны"));
        // Without an address a new contact is refused with 0xF0.
        assertEquals(0xF0, scope.validateNames("", "Кто-то", "", null));
        assertEquals(0, scope.validateNames("", "Никто", "nobody@mail.ru", null));
        Phone.until(() -> Utils.getString(1109).endsWith(Utils.getString(1118)));
        assertEquals(0, scope.validateNames("", "Маша", "masha@mail.ru", work));
        Phone.until(() -> scope.lookup("masha@mail.ru") != null);
        final Element masha = scope.lookup("masha@mail.ru");
        assertSame(work, scope.findItemOwner(masha));
        assertEquals(249, masha.request());
        assertEquals(0, scope.checkRelease(masha));
        Phone.until(() -> scope.lookup("masha@mail.ru") == null);
        // The group count is taken before adding, so the new group is the one at index groups.
        final int groups = scope.items.size();
        assertEquals(0, scope.checkName("Семья"));
        Phone.until(() -> scope.items.size() == groups + 1);
        final Item family = scope.itemAt(groups);
        assertEquals(0, family.rename("Родня"));
        Phone.until(() -> family.label.equals("Родня"));
        assertEquals(0, family.remove());
        Phone.until(() -> scope.items.size() == groups);
        Phone.until(() -> oleg.name.equals("Олег") && work.hasChild(oleg));
    }

    @Test
    public void messagesGoBothWaysWithMarksAndTheHistoryKeepsItsLimitOverARestart() throws Exception {
        Scope test = Phone.login(ProfileStore.KIND, "test@mail.ru", "secret");
        final Scope petya = Phone.login(ProfileStore.KIND, "petya@mail.ru", "secret");
        final MapObject toPetya = (MapObject) test.lookup("petya@mail.ru");
        // An empty message is refused with 248.
        assertEquals(248, toPetya.sendMessage(""));
        assertEquals(0, toPetya.sendMessage("Привет, см. http://mail.ru"));
        Phone.until(() -> petya.lookup("test@mail.ru") != null);
        final Element fromTest = petya.lookup("test@mail.ru");
        // A message from someone not in the list puts him in the lead item, highlighted and in
        // vector 1840.
        assertTrue(petya.leadItem.hasChild(fromTest));
        assertTrue(fromTest.highlighted);
        assertTrue(Utils.getVector(1840).contains(fromTest));
        ScrollMenu chat = fromTest.buildHistoryMenu();
        // The history opens with the sender and the time as hh:mm; the link gets its own row,
        // whose data is the address alone.
        assertTrue(Phone.text(chat).matches("(?s)test@mail.ru, \\d\\d:\\d\\d\n.*"));
        assertEquals(Phone.text(chat), 3, chat.getItems().size());
        assertEquals("http://mail.ru", ((TextItem) chat.getItems().elementAt(2)).data);
        // A message three days old shows its date before the time.
        fromTest.addMessage(0, "давно", System.currentTimeMillis() - 3 * 86400000L, 0L);
        assertTrue(Phone.text(fromTest.buildHistoryMenu()).matches("(?s).*\ntest@mail.ru, \\d\\d/\\d\\d \\d\\d:\\d\\d\nдавно\n"));
        // the delivery mark (64) once Petya's client answered
        Phone.until(() -> (Utils.loadRecord(toPetya.recordName).peekByteAt(2) & 64) != 0);
        assertEquals(0, fromTest.sendMessage("Ответ"));
        Phone.until(() -> toPetya.highlighted);
        // The highlighted contact sorts before the one without a new message.
        assertTrue(toPetya.compareTo(test.lookup("oleg@mail.ru")) < 0);
        // Config 102 limits the quotes to 3, so only the last three messages are kept, and the
        // limit holds after the restart.
        Utils.setConfig(102, 3);
        toPetya.sendMessage("3");
        toPetya.sendMessage("4");
        assertEquals("[Ответ, 3, 4]", texts(toPetya.buildQuoteMenu()).toString());
        Phone.restart();
        test = (Scope) Utils.getVector(1101).elementAt(0);
        Element restored = test.lookup("petya@mail.ru");
        assertEquals("[Ответ, 3, 4]", texts(restored.buildQuoteMenu()).toString());
        restored.clearHistory();
        assertEquals(0, restored.buildQuoteMenu().getItems().size());
    }

    @Test
    public void theAlarmIsRefusedOfflineAndWithinAMinuteElseSent() throws Exception {
        Scope test = Phone.login(ProfileStore.KIND, "test@mail.ru", "secret");
        final Scope petya = Phone.login(ProfileStore.KIND, "petya@mail.ru", "secret");
        MapObject toPetya = (MapObject) test.lookup("petya@mail.ru");
        // An alarm puts string 732 in the sender's history; a second one straight after is refused
        // with 733.
        assertEquals(0, toPetya.sendAlarm());
        assertEquals(Utils.getString(732), texts(toPetya.buildQuoteMenu()).lastElement());
        assertEquals(733, toPetya.sendAlarm());
        Phone.until(() -> petya.lookup("test@mail.ru") != null);
        assertEquals(Utils.getString(1125), texts(petya.lookup("test@mail.ru").buildQuoteMenu()).lastElement());
        test.suspend();
        // A suspended account refuses the alarm with 237.
        assertEquals(237, ((MapObject) test.lookup("oleg@mail.ru")).sendAlarm());
    }

    @Test
    public void anAuthorizationRequestIsGrantedFromTheContactsMenu() throws Exception {
        final Scope test = Phone.login(ProfileStore.KIND, "test@mail.ru", "secret");
        final Scope vasya = Phone.login(ProfileStore.KIND, "vasya@mail.ru", "secret");
        // Adding a contact with text 1119 gives the other side a notice.
        assertEquals(0, test.validateNames(Utils.getString(1119), "Вася", "vasya@mail.ru", test.itemAt(0)));
        Phone.until(() -> vasya.lookup("test@mail.ru").notice != 0);
        final Element asked = test.lookup("vasya@mail.ru");
        // Until authorized the contact answers request() with 249.
        assertEquals(249, asked.request());
        Element asking = vasya.lookup("test@mail.ru");
        Phone.select(asking);
        Phone.keys(SOFT_LEFT);
        assertTrue(Phone.text(Phone.top()).startsWith("Авторизовать\nОтказать в авторизации\nИнформация\n"));
        // FIRE takes the first entry, Авторизовать: the notice is cleared here and the asker's
        // contact stops being read-only.
        Phone.keys(FIRE);
        assertEquals(0, asking.notice);
        Phone.until(() -> !asked.isReadOnly());
        // without a notice the menu starts with the card
        Phone.keys(SOFT_LEFT);
        assertTrue(Phone.text(Phone.top()).startsWith("Информация\n"));
    }

    @Test
    public void cardSearchResultsAndDetailsAndNoMatch() throws Exception {
        final ProfileStore scope = (ProfileStore) Phone.login(ProfileStore.KIND, "test@mail.ru", "secret");
        assertEquals(0, scope.request(scope.lookup("boss@mail.ru")));
        Phone.until(() -> Phone.top() != null);
        String details = Phone.text(Phone.top());
        assertTrue(details, details.contains("Иван") && details.contains(Utils.getString(864)) && details.contains("январь")
                && details.contains("21/01/1962") && details.contains("QIP, версия 8.0.2") && details.contains("Москва"));
        Utils.closeMenu();
        // The first search result's field 3 is its address.
        assertEquals(0, scope.search(EntryMap.fromQuery(scope).setFirstName("Анна")));
        Phone.until(() -> Phone.top() != null);
        assertEquals(3, Phone.top().getItems().size());
        assertEquals("anna.k@mail.ru", ((EntryMap) ((TextItem) Phone.top().getItems().elementAt(0)).data).getField(3));
        Utils.closeMenu();
        assertEquals(0, scope.search(EntryMap.fromQuery(scope).setNick("Никтоникто")));
        Phone.until(() -> Phone.top() != null);
        assertEquals(Utils.getString(1124) + "\n", Phone.text(Phone.top()));
        // A query with no field set is refused with 0xF0.
        assertEquals(0xF0, scope.search(EntryMap.fromQuery(scope)));
    }

    @Test
    public void theAgeTakesItsPluralForm() {
        EntryMap card = new EntryMap();
        String[] expected = {"1 год", "3 года", "5 лет", "11 лет", "14 лет", "21 год", "22 года", "25 лет"};
        int[] ages = {1, 3, 5, 11, 14, 21, 22, 25};
        for (int i = 0; i < ages.length; i++) {
            // Numbers ending in 1 but not 11 take год; ending in 2 to 4 but not 12 to 14 take
            // года; the rest take лет.
            assertEquals(expected[i], card.setAgeText(ages[i]).getField(5));
        }
        // Age 0 gives string 868 instead of a number.
        assertEquals(Utils.getString(868), card.setAgeText(0).getField(5));
    }
}
