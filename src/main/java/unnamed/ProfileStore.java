package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * A Mail.Ru Agent account: its contacts are {@link MapObject}s in {@link Section} groups. Its
 * packets are those of the Agent protocol: a 44-byte little-endian header (magic 0xDEADBEEF,
 * version, sequence, type, body length, zeros), then the body; texts are a length (4 bytes) and
 * the bytes, addresses one byte a character, names and messages UTF-16LE.
 */
public final class ProfileStore extends Scope {
    static {
        CalraRel.classLoaded("ai");
    }

    /** The kind byte of the account in the accounts' record. */
    public static final int KIND = 1;

    /** A message to a contact (the alarm of MapObject sends one too). */
    static final int MESSAGE = 0x1008;

    private static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005, PING = 0x1006,
            MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECV = 0x1011, MESSAGE_STATUS = 0x1012,
            LOGOUT = 0x1013, USER_INFO = 0x1015, ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B,
            MODIFY_CONTACT_ACK = 0x101C, AUTHORIZE = 0x1020, AUTHORIZE_ACK = 0x1021, CHANGE_STATUS = 0x1022,
            ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029, CONTACT_LIST2 = 0x1037, LOGIN2 = 0x1038;

    /** The mail folders of the account (Participant). */
    public final Vector folders;
    private Participant foundFolder;
    /** The seconds between keep-alive packets, given by the server. */
    private int pingPeriod;
    /** The card that the last search fills. */
    private EntryMap query;
    /** Whether the awaited answer is a search's (else a card's). */
    private boolean searching;

    public ProfileStore(int code, String login, String password) {
        // The login is lowercased, as all addresses are, so that lookups compare them alike.
        super(code, login.toLowerCase(), password, KIND);
        // The account's own groups use negative numbers (-1 to -4); groups from the server use
        // their index from 0.
        this.root = new Section(this, -1, -4, Utils.getString(1110));
        this.nick = this.login;
        this.style = 0;
        this.folders = Utils.newVector();
        this.host = new Utils(this);
        this.setMode(1);
    }

    /** Reads the account saved by {@link #writeTo}: the account, its groups with their contacts, the root group. */
    public ProfileStore(ByteBuffer packet) {
        super(packet, KIND);
        // A group count, the groups, then the root. This order must match writeTo.
        for (int count = packet.readInt(); count > 0; count--) {
            this.addChild(new Section(this, packet));
        }
        Section root = new Section(this, packet);
        // The root's index is -1 whatever was saved.
        root.index = -1;
        this.root = root;
        this.style = 0;
        this.folders = Utils.newVector();
        this.host = new Utils(this);
    }

    public Item createHeader() {
        return new Section(this, -1, -1, Utils.getString(1111));
    }

    public Item createFooter() {
        return new Section(this, -1, -2, Utils.getString(1112));
    }

    public Item createSpare() {
        return new Section(this, -1, -3, Utils.getString(1113));
    }

    /** The account's icon: its status while logged in, connecting, or offline. */
    public int computeFlags() {
        // counters[8] is the status also sent at login.
        return this.isClosed() ? Utils.statusIcon(this.counters[8], null) : this.isActive() ? 161 : 157;
    }

    /** The statuses the account can take: online, away, invisible. */
    public Vector listEntries() {
        Vector codes = Utils.newVector();
        codes.addElement(Utils.box(1));
        codes.addElement(Utils.box(2));
        codes.addElement(Utils.box(0x80000001));
        return codes;
    }

    public void applyCode(int code) {
        this.setMode(code);
        if (this.isClosed()) {
            // Offline, only the mode changes; the server hears of the new status only while logged
            // in.
            this.send(CHANGE_STATUS, new ByteBuffer().writeInt(code));
        }
    }

    /** The connection ended: the contacts go offline. */
    public void reset() {
        this.resetEntries();
    }

    /** The 100 ms steps before a lost connection is tried again. */
    public int measure() {
        return Utils.getInt(1114);
    }

    /** A contact not on the list wrote: it shows in the header group. */
    public Element createEntry(String key) {
        String none = Utils.getString(851);
        // The lowercased address is the key; the address as written becomes the shown name.
        MapObject entry = new MapObject(this, -1, 0, -1, key.toLowerCase(), key, 0, 1, none, none, none);
        this.leadItem.addChild(entry);
        // The same call follows every change to the contact list here.
        Utils.setConfig(0x4E9, 1);
        return entry;
    }

    /** Puts a contact that is not on the list (it wrote first) into the root group. */
    public int canCreate(Element entry) {
        if (!this.isClosed()) {
            // 0xED is returned by the edits here while not logged in.
            return 0xED;
        }
        if (!entry.isUnindexed()) {
            return 0xF4;
        }
        return this.validateNames(Utils.getString(1119), entry.name, (String) entry.getName(), this.root);
    }

    /** Asks for the card of the address in the card's field 3; the answer fills the card, put at 1120. */
    public int canUpdate(Object entry) {
        if (!this.isClosed()) {
            return 0xED;
        }
        EntryMap card = (EntryMap) entry;
        String address = Utils.orEmpty(card.getField(3));
        int at = address.indexOf('@');
        // 0 or less: there is no '@', or nothing stands before it.
        if (at <= 0) {
            return 0xF0;
        }
        this.query = card;
        this.searching = false;
        // Search fields go as a number then a value: 0 the user part, 1 the domain.
        this.send(WP_REQUEST, new ByteBuffer().writeInt(0).writeAscii(address.substring(0, at)).writeInt(1).writeAscii(address.substring(at + 1)));
        return 0;
    }

    /**
     * Searches the users the query names: by its address (field 3) alone when it has one, else by its
     * nick, first and last name (0-2), sex (4) and city (34); the cards found go at 1123.
     */
    public int search(EntryMap query) {
        if (!this.isClosed()) {
            return 0xED;
        }
        String address = Utils.orEmpty(query.getField(3));
        int at = address.indexOf('@');
        ByteBuffer request = new ByteBuffer();
        // An address with '@' searches by the address alone; the other fields are ignored.
        if (at > 0) {
            request.writeInt(0).writeAscii(address.substring(0, at)).writeInt(1).writeAscii(address.substring(at + 1));
        } else if (address.length() == 0) {
            for (int i = 0; i < 3; i++) {
                if (query.getField(i) != null) {
                    // Query fields 0-2 go as search fields 2-4, in UTF-16.
                    request.writeInt(2 + i).writeUtf16(query.getField(i));
                }
            }
            String sex = Utils.orEmpty(query.getField(4));
            if (sex.equals(Utils.getString(864)) || sex.equals(Utils.getString(863))) {
                // Only the two known labels count; the sex is sent as the text "1" or "2", and
                // anything else is left out.
                request.writeInt(5).writeAscii(sex.equals(Utils.getString(864)) ? "1" : "2");
            }
            if (query.getField(34) != null) {
                request.writeInt(11).writeUtf16(query.getField(34));
            }
        }
        // A request with no criteria is not sent.
        if (request.length == 0) {
            return 0xF0;
        }
        this.query = query;
        this.searching = true;
        this.send(WP_REQUEST, request);
        return 0;
    }

    /** An authorization request is refused: the Agent protocol tells the contact nothing, the request's mark goes. */
    public int cancel(Element entry) {
        entry.resetNotice();
        Utils.setConfig(0x4E9, 1);
        return 0;
    }

    public int confirm(Element entry) {
        if (!this.isClosed()) {
            return 0xED;
        }
        // The target is the contact's address.
        this.send(AUTHORIZE, new ByteBuffer().writeAscii((String) entry.getTarget()));
        entry.resetNotice();
        return 0;
    }

    // ---- the edits of the contact list: checked, then sent; done when the server accepts them

    /** Sends a message; the server's delivery mark shows on it. */
    public int checkUpdate(Element entry, String value, long time) {
        int code = super.checkUpdate(entry, value, time);
        if (code == 0) {
            // The last element of the request is the message's time, kept for when the server
            // answers this request.
            this.ask(MESSAGE, new ByteBuffer().writeInt(0).writeAscii((String) entry.getTarget()).writeUtf16(value).writeInt(0),
                    new Object[]{null, Utils.box(1117), Utils.box(DELIVERED), entry, new Long(time)});
        }
        return code;
    }

    /** Adds a contact of that name and address into the group (else the first group); text is the authorization request's text. */
    public int validateNames(String text, String name, String address, Item group) {
        int code = super.validateNames(text, name, address, group);
        if (code == 0) {
            // The group given if it is a folder, else the first group, else the root.
            Section section = group instanceof Section && ((Section) group).isFolder() ? (Section) group : this.items.size() > 0 ? (Section) this.itemAt(0) : (Section) this.root;
            // A folder's type is its server number; any other group is sent as 0.
            this.ask(ADD_CONTACT, new ByteBuffer().writeInt(0).writeInt(section.isFolder() ? section.type : 0).writeAscii(address.toLowerCase())
                    .writeUtf16(name).writeInt(0).writeUtf16(text).writeInt(0),
                    new Object[]{null, Utils.box(1118), Utils.box(ADD_CONTACT), address.toLowerCase(), name, section});
        }
        return code;
    }

    /** Renames a contact: args[0] the new name. */
    public int validateArgs(Element entry, Object[] args) {
        int code = super.validateArgs(entry, args);
        if (code == 0) {
            MapObject contact = (MapObject) entry;
            // The contact keeps its group; only the name changes.
            this.ask(MODIFY_CONTACT, this.contact(contact, contact.flags, this.findItemOwner(contact), (String) args[0]),
                    new Object[]{null, Utils.box(1118), Utils.box(RENAME), contact, args[0]});
        }
        return code;
    }

    /** Moves a contact from its group (source) to the target group. */
    public int checkSameTarget(Element entry, Item target, Item source) {
        int code = super.checkSameTarget(entry, target, source);
        if (code == 0) {
            MapObject contact = (MapObject) entry;
            // The contact's name stays; only the group changes.
            this.ask(MODIFY_CONTACT, this.contact(contact, contact.flags, target, contact.name),
                    new Object[]{null, Utils.box(1118), Utils.box(MOVE), contact, source, target});
        }
        return code;
    }

    /** Removes a contact; one that is not on the server's list goes at once. */
    public int checkRelease(Element entry) {
        int code = super.checkRelease(entry);
        if (code == 0) {
            // A contact that is not on the server's list is dropped without a request.
            if (entry.isUnindexed()) {
                this.drop(entry);
                Utils.setConfig(0x4E9, 1);
            } else {
                MapObject contact = (MapObject) entry;
                // Removal is the same modify request with flag bit 1 set.
                this.ask(MODIFY_CONTACT, this.contact(contact, contact.flags | 1, this.findItemOwner(contact), contact.name),
                        new Object[]{null, Utils.box(1118), Utils.box(REMOVE), contact});
            }
        }
        return code;
    }

    /** Adds a group of that name. */
    public int checkName(String name) {
        int code = super.checkName(name);
        if (code == 0) {
            // Flags 2 make the new entry a group.
            this.ask(ADD_CONTACT, new ByteBuffer().writeInt(2).writeInt(0).writeInt(0).writeUtf16(name).writeInt(0).writeInt(0).writeInt(0),
                    new Object[]{null, Utils.box(1118), Utils.box(ADD_GROUP), name});
        }
        return code;
    }

    /** Renames a group (not the account's own groups: 0xF3). */
    public int checkRename(Item group, String name) {
        // Groups that are not folders are refused before the base checks run.
        int code = group.isFolder() ? super.checkRename(group, name) : 0xF3;
        if (code == 0) {
            Section section = (Section) group;
            this.ask(MODIFY_CONTACT, this.group(section, 2, name), new Object[]{null, Utils.box(1118), Utils.box(RENAME_GROUP), section, name});
        }
        return code;
    }

    /** Removes an empty group (not the account's own groups: 0xF3). */
    public int checkRemoveChild(Item group) {
        int code = group.isFolder() ? super.checkRemoveChild(group) : 0xF3;
        // This edit checks the login itself and returns 0xED when offline.
        if (code == 0 && this.isClosed()) {
            Section section = (Section) group;
            this.ask(MODIFY_CONTACT, this.group(section, 3, section.label), new Object[]{null, Utils.box(1118), Utils.box(REMOVE_GROUP), section});
        } else if (code == 0) {
            code = 0xED;
        }
        return code;
    }

    /**
     * created is the number the server gave the new entry. The request's indexes follow the arrays
     * built in checkName and validateNames.
     */
    public void create(Object[] request, int created) {
        if (((Integer) request[2]).intValue() == ADD_GROUP) {
            Section group = new Section(this, created, created, (String) request[3]);
            group.expanded = true;
            this.addChild(group);
            return;
        }
        Section group = (Section) request[5];
        String none = Utils.getString(851);
        Element old = this.lookup(request[3]);
        // An entry of the same address, for example one that wrote first, is replaced.
        if (old != null) {
            this.drop(old);
        }
        group.addChild(new MapObject(this, created, 0, group.type, (String) request[3], (String) request[4], 1, 0, none, none, none));
    }

    /** The body of a MODIFY_CONTACT for a contact: its number, flags, group, address, name, phones. */
    private ByteBuffer contact(MapObject contact, int flags, Item group, String name) {
        int number = group instanceof Section && ((Section) group).isFolder() ? ((Section) group).type : 0;
        return new ByteBuffer().writeInt(contact.number).writeInt(flags).writeInt(number).writeAscii(contact.address).writeUtf16(name).writeAscii(contact.phones);
    }

    /** The body of a MODIFY_CONTACT for a group (flags 2, or 3 to remove it). */
    private ByteBuffer group(Section group, int flags, String name) {
        return new ByteBuffer().writeInt(group.type).writeInt(flags).writeInt(0).writeInt(0).writeUtf16(name).writeInt(0);
    }

    // ---- the protocol

    public void number(ByteBuffer packet, int number) {
        packet.ensureCapacity(0);
        for (int i = 0; i < 4; i++) {
            // Writes the sequence number little-endian into header bytes 8-11, where receive reads
            // it. Example: 0x01020304 becomes 04 03 02 01.
            packet.data[8 + i] = (byte) (number >> (i << 3));
        }
    }

    private void send(int type, ByteBuffer body) {
        this.send(Utils.wrapPacket(this, type, body));
    }

    private void ask(int type, ByteBuffer body, Object[] request) {
        request[0] = Utils.wrapPacket(this, type, body);
        // The packet goes into request[0] before the request is wrapped and sent.
        this.send(this.wrapRequest(request));
    }

    public void login() {
        this.send(HELLO, new ByteBuffer());
    }

    public ByteBuffer ping(long idle) {
        // The period is in seconds and idle in milliseconds, so 30 sends a ping after 30000 ms
        // idle. 1000L keeps the product in long.
        return this.pingPeriod > 0 && idle >= this.pingPeriod * 1000L ? Utils.wrapPacket(this, PING, new ByteBuffer()) : null;
    }

    public boolean receive(ByteBuffer in) {
        // Runs only while a whole header is buffered; a partial packet waits for more data.
        while (in.length >= 44) {
            if (in.peekInt(0) != 0xDEADBEEF) {
                // A wrong magic means the stream is out of step, so reading stops.
                return false;
            }
            int size = in.peekInt(16);
            // The body has not fully arrived; it stays in the buffer for the next call.
            if (in.length < 44 + size) {
                break;
            }
            int number = in.peekInt(8);
            int type = in.peekInt(12);
            in.skip(44);
            ByteBuffer body = new ByteBuffer().writeBuffer(in, size);
            // The header's sequence number goes along so acknowledgements can find their request.
            this.handle(type, number, body);
        }
        return true;
    }

    private void handle(int type, int number, ByteBuffer body) {
        switch (type) {
            case HELLO_ACK: {
                this.pingPeriod = body.readInt();
                this.pending = 60;
                // The status last chosen, else 1.
                int status = this.counters[8] != 0 ? this.counters[8] : 1;
                this.send(LOGIN2, new ByteBuffer().writeAscii(this.login).writeAscii(this.password).writeInt(status).writeAscii(Utils.getString(1115)));
                break;
            }
            case LOGIN_ACK:
                this.pending = 90;
                break;
            case LOGIN_REJ:
                this.halt();
                break;
            case LOGOUT:
                this.suspend();
                break;
            case USER_INFO:
                // Name and value pairs until the body ends; only a non-empty nickname is used.
                while (body.length > 0) {
                    String name = body.readAscii();
                    String value = body.readUtf16String();
                    if (name.equals("MRIM.NICKNAME") && value.length() > 0) {
                        this.nick = value;
                    }
                }
                break;
            case CONTACT_LIST2:
                this.readContacts(body);
                Utils.online(this);
                break;
            case USER_STATUS: {
                int status = body.readInt();
                // The order matters: status, this address, two texts skipped, then the contact's
                // own address.
                String address = body.readAscii();
                body.readUtf16String();
                body.readUtf16String();
                MapObject contact = (MapObject) this.lookup(body.readAscii().toLowerCase());
                if (contact != null) {
                    contact.status = status;
                    contact.type = Utils.statusIcon(status, address);
                    contact.state = status != 0 ? 0 : 2;
                    // The extra fields are read only when at least 8 bytes remain: an int and a
                    // text's length.
                    if (body.length >= 8) {
                        body.readInt();
                        contact.client = body.readAscii();
                    }
                    contact.updateRank();
                    Utils.setConfig(0x4E9, 1);
                }
                break;
            }
            case MESSAGE_ACK: {
                int id = body.readInt();
                int flags = body.readInt();
                String from = body.readAscii().toLowerCase();
                // With bit 0x4000 the body text is not read, and a fixed label shows instead.
                String text = (flags & 0x4000) != 0 ? Utils.getString(1125) : body.readUtf16String();
                // A receipt goes back unless bit 4 is set.
                if ((flags & 4) == 0) {
                    this.send(MESSAGE_RECV, new ByteBuffer().writeAscii(from).writeInt(id));
                }
                if ((flags & 0x400) != 0) {
                    this.enable(from);
                } else {
                    this.release(from);
                    this.updateEntry(from, 0L, text);
                    if ((flags & 8) != 0) {
                        this.lookup(from).notice = 1;
                    }
                }
                break;
            }
            case MESSAGE_STATUS:
                // number is the sequence of the request being answered.
                this.answer(number, body.readInt(), 0);
                break;
            case ADD_CONTACT_ACK: {
                int status = body.readInt();
                // The new entry's number follows the status when the body holds it, else 0.
                this.answer(number, status, body.length >= 4 ? body.readInt() : 0);
                break;
            }
            case MODIFY_CONTACT_ACK:
                this.answer(number, body.readInt(), 0);
                break;
            case AUTHORIZE_ACK: {
                MapObject contact = (MapObject) this.lookup(body.readAscii().toLowerCase());
                if (contact != null) {
                    contact.unlock();
                    contact.updateRank();
                    Utils.setConfig(0x4E9, 1);
                }
                break;
            }
            case ANKETA_INFO:
                this.readCard(body);
                break;
            default:
                break;
        }
    }

    /**
     * The server's contact list: status, group count, group mask, contact mask, the groups (flags,
     * name), then the contacts (flags, group, address, name, server flags, status, phones, status
     * address, status title, status text, features, user agent); a mask tells each value's kind
     * (u a number, s a text) and more values than these are skipped. The account is logged in once it came.
     */
    private void readContacts(ByteBuffer body) {
        // A status other than 0 leaves the current contacts as they are.
        if (body.readInt() != 0) {
            return;
        }
        int groups = body.readInt();
        String groupMask = body.readAscii();
        String contactMask = body.readAscii();
        // The labels of collapsed groups are returned so that those groups stay collapsed after
        // the reload.
        Vector collapsed = this.clearContacts();
        for (int i = 0; i < groups; i++) {
            // Bit 1: the group's name is UTF-16.
            Object[] values = this.readValues(body, groupMask, 1 << 1);
            Section group = new Section(this, i, i, (String) values[1]);
            group.flags = ((Integer) values[0]).intValue();
            group.expanded = !collapsed.contains(group.label);
            // Groups with flag bit 1 are not shown, though their contacts are still placed through
            // groupOf.
            if ((group.flags & 1) == 0) {
                this.addChild(group);
            }
        }
        // Contacts are numbered from 20 in the order the server sends them.
        for (int number = 20; body.length > 0; number++) {
            // Bits 3, 8 and 9: the name, status title and status text are UTF-16.
            Object[] values = this.readValues(body, contactMask, (1 << 3) | (1 << 8) | (1 << 9));
            int flags = ((Integer) values[0]).intValue();
            int group = ((Integer) values[1]).intValue();
            int status = ((Integer) values[5]).intValue();
            MapObject contact = new MapObject(this, number, flags, group, ((String) values[2]).toLowerCase(), (String) values[3],
                    ((Integer) values[4]).intValue(), status, (String) values[6], (String) values[7], (String) values[11]);
            (contact.isSpecial() ? this.tailItem : contact.isHidden() ? this.spareItem : this.groupOf(group)).addChild(contact);
        }
    }

    /** The values of one group or contact by the mask (u a number, s a text; the texts at the bits of wide UTF-16); at least twelve, the missing ones empty. */
    private Object[] readValues(ByteBuffer body, String mask, int wide) {
        // At least twelve, so indexes 0-11 always exist even for a short mask.
        Object[] values = new Object[Utils.max(12, mask.length())];
        for (int i = 0; i < values.length; i++) {
            // Past the mask, positions 0, 1, 4, 5 and 10 count as numbers and the rest as texts,
            // without reading the body.
            char kind = i < mask.length() ? mask.charAt(i) : (i == 0 || i == 1 || i == 4 || i == 5 || i == 10 ? 'u' : 's');
            if (i >= mask.length()) {
                values[i] = kind == 'u' ? Utils.box(0) : Utils.getString(851);
            } else if (kind == 'u') {
                values[i] = Utils.box(body.readInt());
            } else {
                values[i] = (wide & (1 << i)) != 0 ? body.readUtf16String() : body.readAscii();
            }
        }
        return values;
    }

    /**
     * The answer to a card's request or a search: status (1 found), field count, row count, server
     * time, the fields' names, then each row's values (names, titles and the location UTF-16). A
     * card's request: the first row fills the card, put at 1120. A search: a card for each row, put at
     * 1123 as a list (empty when nobody was found).
     */
    private void readCard(ByteBuffer body) {
        EntryMap card = this.query;
        if (card == null) {
            return;
        }
        // Cleared first, so a second answer finds no query and is ignored.
        this.query = null;
        Vector found = Utils.newVector();
        int fields = 0;
        int rows = 0;
        // Status 1 means found. Otherwise no fields or rows are read: a card request stores the
        // card unchanged, and a search stores an empty list.
        if (body.readInt() == 1) {
            fields = body.readInt();
            rows = body.readInt();
            body.readInt();
        }
        String[] names = new String[fields];
        for (int i = 0; i < fields; i++) {
            names[i] = body.readAscii();
        }
        // A card request reads only the first row; any further rows are left unread.
        for (int row = 0; row < rows && (this.searching || row == 0); row++) {
            EntryMap result = this.searching ? EntryMap.fromQuery(this) : card;
            String user = "";
            for (int i = 0; i < fields; i++) {
                String name = names[i];
                // These fields are UTF-16; all others are one byte a character.
                boolean wide = name.equals("Nickname") || name.equals("FirstName") || name.equals("LastName") || name.equals("Location")
                        || name.equals("status_title") || name.equals("status_desc");
                String value = wide ? body.readUtf16String() : body.readAscii();
                if (name.equals("Username")) {
                    user = value;
                } else if (name.equals("Domain")) {
                    // Username must come before Domain, or the address has an empty user part.
                    result.setEmail(Utils.bufferToString(Utils.newBuffer().append(user).append('@').append(value)));
                } else if (name.equals("Nickname")) {
                    result.setNick(value);
                } else if (name.equals("FirstName")) {
                    result.setFirstName(value);
                } else if (name.equals("LastName")) {
                    result.setLastName(value);
                } else if (name.equals("Sex")) {
                    result.setSex(Utils.toInt(value));
                } else if (name.equals("Birthday")) {
                    result.setBirthday(value);
                    result.setAgeText(age(value));
                } else if (name.equals("BMonth")) {
                    result.setMonth(value);
                } else if (name.equals("Location")) {
                    result.setAddress(value);
                } else if (name.equals("mrim_status")) {
                    result.setStatus(value);
                } else if (name.equals("status_uri")) {
                    result.setStatusAddress(value);
                } else if (name.equals("status_title")) {
                    result.setStatusTitle(value);
                } else if (name.equals("status_desc")) {
                    result.setStatusText(value);
                }
            }
            found.addElement(result);
        }
        Utils.setConfig(this.searching ? 1123 : 1120, this.searching ? found : card);
        Utils.setConfig(0x4E9, 1);
    }

    /** The age in full years today of someone born on that date (YYYY-MM-DD), 0 when it is none. */
    private static int age(String birthday) {
        // Shorter than YYYY-MM-DD gives 0.
        if (birthday.length() < 10) {
            return 0;
        }
        Calendar now = Utils.calendar();
        // The time is the one kept in the settings, not the phone's clock.
        now.setTime(new Date(Utils.configLong(Utils.CLOCK)));
        // Month and day as MMDD: before the birthday, 614 < 615, the age is one year less.
        int today = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        int born = Utils.toInt(birthday.substring(5, 7)) * 100 + Utils.toInt(birthday.substring(8, 10));
        return now.get(Calendar.YEAR) - Utils.toInt(birthday.substring(0, 4)) - (today < born ? 1 : 0);
    }

    // ---- the mail of the account

    /** The special folder of the mail tab (the letters found across the folders), made on first use. */
    public Participant foundFolder() {
        if (this.foundFolder == null) {
            this.foundFolder = new Participant(0);
        }
        return this.foundFolder;
    }

    /** The mail folder of that number, else null. */
    public Participant findFolder(int id) {
        // Searched from the end, so with two folders of the same number the later one is found.
        for (int i = this.folders.size() - 1; i >= 0; i--) {
            Participant folder = (Participant) this.folders.elementAt(i);
            if (folder.id == id) {
                return folder;
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ai");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
