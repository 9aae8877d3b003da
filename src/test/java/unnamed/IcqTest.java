package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.KEY_1;
import static unnamed.Phone.SOFT_LEFT;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An ICQ account (Session2) against the stub server (stubs/data/icq.txt): login, the list and its edits, messages, statuses, cards and searches. */
public class IcqTest {
    @Before
    public void start() throws Exception {
        // The phone logs in to the stub server, so the stub must be up before the restart below.
        Stub.ensureRunning();
        // Wiping before the restart makes every test start with no accounts, lists or histories
        // left by another test.
        Phone.wipe();
        Phone.restart();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** The contact list's rows as the tab shows them: their words (text segments), a line each. */
    private static String rows() {
        return Phone.text(Phone.contacts());
    }

    @Test
    public void anIcqAccountAddedWithKeysLogsInAndAWrongPasswordIsRefused() throws Exception {
        // main menu, "Добавить аккаунт"; network choice -> ICQ; login, password, "Добавить"
        Phone.keys(SOFT_LEFT, FIRE, FIRE, DOWN, FIRE, DOWN);
        Phone.type("123456");
        Phone.keys(DOWN);
        Phone.type("secret");
        Phone.keys(DOWN, FIRE);
        // After the wipe, the account just added by keys is the only element of vector 1101.
        final Scope scope = (Scope) Utils.getVector(1101).elementAt(0);
        assertTrue(scope instanceof Session2);
        // The list is only complete once the session is closed, so every check below waits for
        // that.
        Phone.until(() -> scope.isClosed());
        assertEquals(0, Utils.getVector(1106).size());
        // A second activate on a logged-in account is refused with 0xEB; an offline account
        // returns 0, as the Agent account below shows.
        assertEquals(0xEB, scope.activate());
        // The account's own row comes first, then its group with online/total counts.
        Phone.until(() -> rows().startsWith("123456\nДрузья (2/2)\n"));
        Scope wrong = Phone.login(Session2.KIND, "111111", "wrong");
        // A refused password leaves the account in state -8, and the status line (string 1109)
        // ends with string 0x146.
        assertEquals(-8, wrong.state);
        assertTrue(Utils.getString(1109).endsWith(Utils.getString(0x146)));
        // Suspend sets state -3 at once, but the contact's status reaches 256 only later, hence
        // the wait.
        scope.suspend();
        assertEquals(-3, scope.state);
        Phone.until(() -> ((FieldEntry) scope.lookup("111111")).status == 256);
    }

    @Test
    public void countsSortingSharedGroupsCollapsingAcrossAccountsAndTheListAfterARestart() throws Exception {
        Scope vasya = Phone.login(Session2.KIND, "123456", "secret");
        Scope kolya = Phone.login(Session2.KIND, "111111", "kolya");
        // "Друзья" of both accounts shows once with the contacts of both; in "Работа" the online contact comes first
        Phone.until(() -> rows().contains("Друзья (3/3)\n") && rows().contains("Работа (1/2)\nПетрович\nНачальник\nПрочие\nМаша\n"));
        // The tab's third row is the "Друзья" row shared by both accounts, held as an AliasSlot.
        Item friends = (Item) ((TextItem) Phone.contacts().getItems().elementAt(2)).data;
        assertTrue(friends instanceof AliasSlot);
        // Collapsing the shared row collapses each account's own group as well.
        friends.toggleExpanded();
        assertFalse(vasya.itemAt(0).expanded);
        assertFalse(kolya.itemAt(0).expanded);
        assertFalse(rows().contains("Оля"));
        // After the restart, the accounts, groups and collapsed flags come from storage, before
        // any login.
        Phone.restart();
        vasya = (Scope) Utils.getVector(1101).elementAt(0);
        assertEquals("123456", vasya.login);
        assertFalse(vasya.itemAt(0).expanded);
        assertSame(vasya.itemAt(1), vasya.findItemOwner(vasya.lookup("444444")));
        assertEquals("Начальник", vasya.lookup("444444").name);
        // it stays collapsed when the server's list comes again
        final Scope again = vasya;
        again.activate();
        Phone.until(() -> again.isClosed());
        assertEquals("Друзья", again.itemAt(0).label);
        assertFalse(again.itemAt(0).expanded);
    }

    @Test
    public void editsAreRefusedWithTheirCodesOrSentAndKeptByTheServer() throws Exception {
        final Scope scope = Utils.addAccount(Session2.KIND, "222222", "olya");
        // A group name is refused with 0xED before the list has come; the same call returns 0 once
        // logged in.
        assertEquals(0xED, scope.checkName("Семья"));
        scope.activate();
        Phone.until(() -> scope.isClosed());
        final Element vasya = scope.lookup("123456");
        final Item friends = scope.itemAt(0);
        // rename with the contact's menu (once the tab shows the list): its 3rd row is Вася, the menu's 2nd row Переименовать
        Phone.until(() -> Phone.tab().getItems().size() == 3);
        Phone.keys(KEY_1, DOWN, DOWN, SOFT_LEFT, DOWN, FIRE);
        Phone.type("Василий");
        Phone.keys(DOWN, FIRE);
        Phone.until(() -> vasya.name.equals("Василий"));
        // An empty name is refused with 0xEF.
        assertEquals(0xEF, scope.validateArgs(vasya, new Object[]{""}));
        assertEquals(0, scope.checkName("Семья"));
        // The new group shows up only once the server confirms it.
        Phone.until(() -> scope.items.size() == 2);
        final Item family = scope.itemAt(1);
        // Moving a contact into the group it is already in gives 0xF4.
        assertEquals(0xF4, scope.checkSameTarget(vasya, friends, friends));
        assertEquals(0, scope.checkSameTarget(vasya, family, friends));
        Phone.until(() -> family.hasChild(vasya));
        // A group that still holds a contact is refused with 0xF1; the empty one below is removed
        // with 0.
        assertEquals(0xF1, family.remove());
        assertEquals(0xF3, scope.tailItem.rename("Телефоны"));
        // a number already on the list, one the server does not know, one that refuses its authorization
        assertEquals(0xF4, scope.validateNames("", "Снова", "123456", friends));
        assertEquals(0, scope.validateNames("", "Никто", "424242", friends));
        // A number the server does not know leaves no entry, and the status line ends with string
        // 1118.
        Phone.until(() -> Utils.getString(1109).endsWith(Utils.getString(1118)));
        assertNull(scope.lookup("424242"));
        // This request carries string 1119 as its first argument; the refusal shows as string 1122
        // on the status line.
        assertEquals(0, scope.validateNames(Utils.getString(1119), "Дима", "999999", friends));
        Phone.until(() -> Utils.getString(1109).endsWith(Utils.getString(1122)));
        assertEquals(249, scope.lookup("999999").request());
        assertEquals(0, scope.checkRelease(scope.lookup("999999")));
        Phone.until(() -> scope.lookup("999999") == null);
        // the server kept the edits: a new login gets them back
        scope.suspend();
        scope.activate();
        Phone.until(() -> scope.isClosed() && scope.items.size() == 2);
        final Element again = scope.lookup("123456");
        assertEquals("Василий", again.name);
        final Item kept = scope.findItemOwner(again);
        assertEquals("Семья", kept.label);
        assertEquals(0, scope.validateArgs(again, new Object[]{"Вася"}));
        assertEquals(0, scope.checkSameTarget(again, scope.itemAt(0), kept));
        Phone.until(() -> scope.itemAt(0).hasChild(again) && again.name.equals("Вася"));
        assertEquals(0, kept.remove());
        Phone.until(() -> scope.items.size() == 1);
    }

    @Test
    public void messagesGoBothWaysBetweenAccountsWithDeliveryMarksAndStayAfterARestart() throws Exception {
        Scope vasya = Phone.login(Session2.KIND, "123456", "secret");
        final Scope kolya = Phone.login(Session2.KIND, "111111", "kolya");
        final Element toKolya = vasya.lookup("111111");
        assertEquals(248, toKolya.sendMessage(""));
        assertEquals(0, toKolya.sendMessage("Привет, см. http://icq.com"));
        final Element fromVasya = kolya.lookup("123456");
        Phone.until(() -> fromVasya.highlighted);
        ScrollMenu chat = fromVasya.buildHistoryMenu();
        assertTrue(Phone.text(chat).startsWith("Вася, "));
        assertEquals("http://icq.com", ((TextItem) chat.getItems().elementAt(2)).data);
        // The delivery mark is bit 64 of byte 2 of the sender's history record, set when the
        // server confirms delivery.
        Phone.until(() -> (Utils.loadRecord(toKolya.recordName).peekByteAt(2) & 64) != 0);
        assertEquals(0, fromVasya.sendMessage("Ответ"));
        Phone.until(() -> toKolya.highlighted);
        // A contact with a fresh message sorts before one without.
        assertTrue(toKolya.compareTo(vasya.lookup("222222")) < 0);
        Phone.restart();
        vasya = (Scope) Utils.getVector(1101).elementAt(0);
        assertTrue(Phone.text(vasya.lookup("111111").buildHistoryMenu()).endsWith("Ответ\n"));
    }

    @Test
    public void aStatusPickedOnTheAccountRowShowsAtOnceAndTheContactsSeeIt() throws Exception {
        final Scope vasya = Phone.login(Session2.KIND, "123456", "secret");
        final Scope kolya = Phone.login(Session2.KIND, "111111", "kolya");
        Phone.select(vasya);
        Phone.keys(FIRE);
        assertEquals("Подключить\nОтключить\nУдалить\nВ сети\nОтошёл\nНе беспокоить\nНедоступен\nЗанят\nГотов поболтать\nНевидимый\n",
                Phone.text(Phone.top()));
        // Four rows down from Подключить is Отошёл, shown as icon 164 on the account row and to
        // the other account.
        Phone.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        Phone.select(vasya);
        assertEquals(164, Phone.icon(Phone.tab().getSelectedItem()));
        Phone.until(() -> kolya.lookup("123456").getType() == 164);
        // invisible: the contacts see it offline
        Phone.keys(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(169, vasya.computeFlags());
        Phone.until(() -> kolya.lookup("123456").getType() == 162);
        // an Agent account offers its own three; one picked offline waits for the login
        Scope test = Utils.addAccount(ProfileStore.KIND, "test@mail.ru", "secret");
        Phone.select(test);
        Phone.keys(FIRE);
        assertTrue(Phone.text(Phone.top()).endsWith("Удалить\nВ сети\nОтошёл\nНевидимый\n"));
        Phone.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        // A status picked offline gives flags 157 and becomes 159 after the login.
        assertEquals(157, test.computeFlags());
        assertEquals(0, test.activate());
        Phone.until(() -> test.isClosed());
        assertEquals(159, test.computeFlags());
    }

    @Test
    public void theCardASearchWithThreeUsersTheirDetailsAndNoMatch() throws Exception {
        Scope scope = Phone.login(Session2.KIND, "123456", "secret");
        assertEquals(0, scope.lookup("111111").request());
        Phone.until(() -> Utils.getObject(1120) != null);
        EntryMap card = (EntryMap) Utils.getObject(1120);
        String details = Phone.text(card.buildDetails(1855));
        assertTrue(details, details.contains("UIN: 111111\n") && details.contains("Имя: Николай\n") && details.contains("Пол: мужской\n")
                && details.contains("Возраст: 21 год\n") && details.contains("Страна: Россия\n"));
        assertEquals(0, scope.search(EntryMap.fromQuery(scope).setFirstName("иван")));
        Phone.until(() -> Utils.getObject(1123) != null);
        Vector found = (Vector) Utils.getObject(1123);
        assertEquals(3, found.size());
        assertEquals("777777", ((EntryMap) found.elementAt(1)).getField(60));
        assertTrue(Phone.text(((EntryMap) found.elementAt(1)).buildDetails(1855)).contains("Возраст: 33 года\n"));
        // Clearing object 1123 makes the wait below see this search's result rather than the
        // previous one.
        Utils.setConfig(1123, null);
        assertEquals(0, scope.search(EntryMap.fromQuery(scope).setNick("Никтоникто")));
        Phone.until(() -> Utils.getObject(1123) != null);
        // No match gives an empty vector, not null, so the wait above ends.
        assertEquals(0, ((Vector) Utils.getObject(1123)).size());
        // A query with only a city is refused with 0xF0.
        assertEquals(0xF0, scope.search(EntryMap.fromQuery(scope).setCity("Москва")));
    }

    @Test
    public void aGroupRecordListsItsContactsWithoutTheRemovedAndWithTheAdded() {
        Session2 scope = (Session2) Utils.addAccount(Session2.KIND, "1", "x");
        Folder group = new Folder(scope, 3, "G");
        group.addChild(new FieldEntry(scope, 5, 0, "5", "A", false, false));
        group.addChild(new FieldEntry(scope, 7, 0, "7", "B", false, false));
        // The record is built for the removed id 5 and the added id 9, and must match these bytes
        // exactly.
        ByteBuffer record = group.buildRecord("G", 5, 9);
        assertEquals("000147000300000001000800c8000400070009", record.toHex());
    }
}
