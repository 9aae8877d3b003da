package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * An ICQ account: its contacts are {@link FieldEntry}s in {@link Folder} groups, its packets the
 * OSCAR ones: FLAP frames ('*', channel, sequence, length; big-endian) holding the login (channel
 * 1), SNACs (channel 2: family, subtype, flags, request number, body), the end of the session
 * (channel 4) and keep-alives (channel 5).
 */
public final class Session2 extends Scope {
    static {
        CalraRel.classLoaded("s");
    }

    /** The kind byte of the account in the accounts' record. */
    public static final int KIND = 2;

    /** What the login's password is mixed with. */
    private static final int[] ROAST = {0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C};

    /** The card that the card's request fills. */
    private EntryMap query;
    /** The users found so far by the search under way (null when none is). */
    private Vector found;

    public Session2(int code, String login, String password) {
        // The login is kept lowercased, so lookups and the login frame use one spelling.
        super(code, login.toLowerCase(), password, KIND);
        // The account's own groups take -1 to -4. Groups made by checkName start at 1, and
        // readRoster shows no group 0.
        this.root = new Folder(this, -4, Utils.getString(1110));
        this.nick = this.login;
        this.style = 1;
        this.host = new Utils(this);
        this.setMode(0);
    }

    /** Reads the account saved by {@link #writeTo}: the account, its groups with their contacts, the root group. */
    public Session2(ByteBuffer packet) {
        super(packet, KIND);
        // Read in the order written: the group count, each group, then the root group.
        for (int count = packet.readInt(); count > 0; count--) {
            this.addChild(new Folder(this, packet));
        }
        this.root = new Folder(this, packet);
        this.style = 1;
        this.host = new Utils(this);
        // A loaded account starts disconnected, so every contact begins offline.
        this.reset();
    }

    public Item createHeader() {
        return new Folder(this, -1, Utils.getString(1111));
    }

    public Item createFooter() {
        return new Folder(this, -2, Utils.getString(1112));
    }

    public Item createSpare() {
        return new Folder(this, -3, Utils.getString(1113));
    }

    /** The icon of an ICQ status (0x100 invisible: the account's own; a contact's 256 is offline, 162). */
    static int icon(int status) {
        // Tested in order. 0 is online, the 0x100 bit wins over all others, then 0x20, 0x10, 4, 2.
        // Anything else gives 164: 1 gives 164, 0x11 gives 167.
        return status == 0 ? 163 : (status & 0x100) != 0 ? 169 : (status & 0x20) != 0 ? 168
                : (status & 0x10) != 0 ? 167 : (status & 4) != 0 ? 166 : (status & 2) != 0 ? 165 : 164;
    }

    /** The account's icon: its status while logged in, connecting, or offline. */
    public int computeFlags() {
        // counters[8] is the status the account sends to the server.
        return this.isClosed() ? icon(this.counters[8]) : this.isActive() ? 161 : 162;
    }

    /** The statuses the account can take: online, away, do not disturb, not available, occupied, free for chat, invisible. */
    public Vector listEntries() {
        Vector codes = Utils.newVector();
        int[] all = {0, 1, 2, 4, 0x10, 0x20, 0x100};
        for (int i = 0; i < all.length; i++) {
            codes.addElement(Utils.box(all[i]));
        }
        return codes;
    }

    public void applyCode(int code) {
        this.setMode(code);
        if (this.isClosed()) {
            // Reaches the server only while connected: SNAC 1,1E with TLV 6 of 4 bytes, two zero
            // bytes then the status.
            this.send(1, 0x1E, new ByteBuffer().writeShortBe(6).writeShortBe(4).writeShortBe(0).writeShortBe(code));
        }
    }

    /** The connection ended: the contacts go offline. */
    public void reset() {
        Enumeration entries = this.entries.elements();
        while (entries.hasMoreElements()) {
            offline((FieldEntry) entries.nextElement());
        }
    }

    /** The contact goes offline (its status 256, the offline icon). */
    private static FieldEntry offline(FieldEntry contact) {
        contact.reset();
        contact.type = 162;
        // Every change to the contacts shown sets config 0x4E9 to 1.
        Utils.setConfig(0x4E9, 1);
        return contact;
    }

    /** The 100 ms steps before a lost connection is tried again. */
    public int measure() {
        return Utils.getInt(1114);
    }

    /** A contact not on the list wrote: it shows in the header group. */
    public Element createEntry(String key) {
        // A sender not on the list is shown offline in the header group.
        FieldEntry entry = offline(new FieldEntry(this, -1, 0, key, key, false, false));
        this.leadItem.addChild(entry);
        Utils.setConfig(0x4E9, 1);
        return entry;
    }

    /** Puts a contact that is not on the list (it wrote first) into the first group. */
    public int canCreate(Element entry) {
        if (!this.isClosed()) {
            // 0xED answers every request made while not connected.
            return 0xED;
        }
        if (!entry.isUnindexed()) {
            return 0xF4;
        }
        // String 1119 is the text of the authorization request.
        return this.validateNames(Utils.getString(1119), entry.name, (String) entry.getName(), null);
    }

    /** Asks for the card of the number in the card's field 60 and fills the card with the answer. */
    public int canUpdate(Object entry) {
        if (!this.isClosed()) {
            return 0xED;
        }
        EntryMap card = (EntryMap) entry;
        String number = Utils.orEmpty(card.getField(60));
        if (number.length() == 0) {
            return 0xF0;
        }
        this.query = card;
        this.found = null;
        // found is cleared so the answer, read by readCard, fills this card rather than a search.
        this.send(0x15, 2, new ByteBuffer().writeCountedChars(number));
        return 0;
    }

    /** Searches by the UIN (field 60), nick, first and last name, e-mail (fields 0-3): 15,02 with the UIN (empty for any), then the four texts. */
    public int search(EntryMap query) {
        if (!this.isClosed()) {
            return 0xED;
        }
        ByteBuffer request = new ByteBuffer().writeCountedChars(Utils.orEmpty(query.getField(60)));
        // An empty number writes only its one-byte count, so more than 1 byte means a number was
        // given.
        boolean given = request.length > 1;
        for (int i = 0; i < 4; i++) {
            String value = Utils.orEmpty(query.getField(i));
            given |= value.length() > 0;
            request.writeUtfAsBytes(value);
        }
        if (!given) {
            return 0xF0;
        }
        // With found set and query cleared, readCard collects every card until an empty number
        // ends the search.
        this.query = null;
        this.found = Utils.newVector();
        this.send(0x15, 2, request);
        return 0;
    }

    /** Refuses the contact's authorization request. */
    public int cancel(Element entry) {
        return this.authorize(entry, 0);
    }

    /** Authorizes the contact. */
    public int confirm(Element entry) {
        return this.authorize(entry, 1);
    }

    private int authorize(Element entry, int granted) {
        if (!this.isClosed()) {
            return 0xED;
        }
        // SNAC 13,1A: the contact's number, 1 to grant or 0 to refuse, then two zero shorts.
        this.send(0x13, 0x1A, new ByteBuffer().writeCountedChars((String) entry.getTarget()).writeByte(granted).writeShortBe(0).writeShortBe(0));
        entry.resetNotice();
        Utils.setConfig(0x4E9, 1);
        return 0;
    }

    // ---- the edits of the contact list: checked, then sent; done when the server accepts them

    /** Sends a message (text UTF-16BE); the server's acknowledgement puts the delivery mark on it. */
    public int checkUpdate(Element entry, String value, long time) {
        int code = super.checkUpdate(entry, value, time);
        if (code == 0) {
            // TLV 0x0501 holds one byte, 1. TLV 0x0101's length covers charset 2, a zero and 2
            // bytes per character; "hi" gives 4 + 4 = 8.
            ByteBuffer text = new ByteBuffer().writeShortBe(0x501).writeShortBe(1).writeByte(1)
                    .writeShortBe(0x101).writeShortBe(4 + (value.length() << 1)).writeShortBe(2).writeShortBe(0).writeCharsAsShorts(value);
            // The 8-byte cookie is the message time. The empty TLV 3 comes last, and the server's
            // 4,0C answers this request by its number, marking it DELIVERED.
            this.ask(4, 6, new ByteBuffer().writeIntBe((int) (time >> 32)).writeIntBe((int) time).writeShortBe(1)
                    .writeCountedChars((String) entry.getTarget()).writeShortBe(2).writePrefixedBuffer(text).writeShortBe(3).writeShortBe(0),
                    new Object[]{null, Utils.box(1117), Utils.box(DELIVERED), entry, new Long(time)});
        }
        return code;
    }

    /** Adds a contact of that name and number (address) into the group (the first group when it is none); text is the authorization request's text. */
    public int validateNames(String text, String name, String address, Item group) {
        int code = super.validateNames(text, name, address, group);
        if (code == 0) {
            Folder folder = group instanceof Folder && group.isFolder() ? (Folder) group : this.items.size() > 0 ? (Folder) this.itemAt(0) : null;
            if (folder == null) {
                return 0xF3;
            }
            // The new contact takes one above the highest contact number, at least 1: contacts 3
            // and 7 give 8.
            int number = 1;
            Enumeration entries = this.entries.elements();
            while (entries.hasMoreElements()) {
                number = Utils.max(number, ((FieldEntry) entries.nextElement()).index + 1);
            }
            // A contact already on the server's list is refused (0xF4). One shown only locally
            // (unindexed) is replaced.
            Element old = this.lookup(address);
            if (old != null && !old.isUnindexed()) {
                return 0xF4;
            }
            if (old != null) {
                this.drop(old);
            }
            FieldEntry contact = offline(new FieldEntry(this, number, 0, address, name, true, false));
            // The new contact stays out of the entries until create registers it.
            this.entries.remove(address);
            // The edit opened here is ended with 13,12 by create, after the group's list is sent.
            this.send(0x13, 0x11, new ByteBuffer());
            this.ask(0x13, 8, contact.buildRecord(5, name, folder.sequence),
                    new Object[]{null, Utils.box(1118), Utils.box(ADD_CONTACT), contact, name, folder, text});
        }
        return code;
    }

    /** Renames a contact: args[0] the new name. */
    public int validateArgs(Element entry, Object[] args) {
        int code = super.validateArgs(entry, args);
        if (code == 0) {
            FieldEntry contact = (FieldEntry) entry;
            this.edit(9, contact.buildRecord(contact.isReadOnly() ? 5 : 1, (String) args[0], this.groupNumber(contact)), null,
                    new Object[]{null, Utils.box(1118), Utils.box(RENAME), contact, args[0]});
        }
        return code;
    }

    /** Moves a contact from its group (source) to the target group: its record gets the target's number, both groups' lists change. */
    public int checkSameTarget(Element entry, Item target, Item source) {
        int code = super.checkSameTarget(entry, target, source);
        if (code == 0) {
            FieldEntry contact = (FieldEntry) entry;
            if (!(target instanceof Folder) || !target.isFolder()) {
                return 0xF3;
            }
            Folder to = (Folder) target;
            // The target's list gains the contact's number and the source's loses it. Both go in
            // the one 13,09 sent after the contact's record.
            ByteBuffer lists = to.buildRecord(to.label, -1, contact.index);
            if (source instanceof Folder && source.isFolder()) {
                Folder from = (Folder) source;
                lists.writeBuffer(from.buildRecord(from.label, contact.index, -1));
            }
            this.edit(9, contact.buildRecord(contact.isReadOnly() ? 5 : 1, contact.name, to.sequence), lists,
                    new Object[]{null, Utils.box(1118), Utils.box(MOVE), contact, source, target});
        }
        return code;
    }

    /** Removes a contact; one that is not on the server's list goes at once. */
    public int checkRelease(Element entry) {
        int code = super.checkRelease(entry);
        if (code == 0) {
            // A contact shown only locally has nothing on the server to remove.
            if (entry.isUnindexed()) {
                this.drop(entry);
                Utils.setConfig(0x4E9, 1);
            } else {
                FieldEntry contact = (FieldEntry) entry;
                Item group = this.findItemOwner(contact);
                ByteBuffer lists = group instanceof Folder && group.isFolder() ? ((Folder) group).buildRecord(group.label, contact.index, -1) : null;
                this.edit(0x0A, contact.buildRecord(2, "", this.groupNumber(contact)), lists,
                        new Object[]{null, Utils.box(1118), Utils.box(REMOVE), contact});
            }
        }
        return code;
    }

    /** Adds a group of that name. */
    public int checkName(String name) {
        int code = super.checkName(name);
        if (code == 0) {
            int number = 1;
            // The new group takes one above the highest group kind(), at least 1.
            for (int i = this.items.size() - 1; i >= 0; i--) {
                number = Utils.max(number, this.itemAt(i).kind() + 1);
            }
            Folder group = new Folder(this, number, name);
            group.expanded = true;
            this.edit(8, group.buildRecord(name, -1, -1), null, new Object[]{null, Utils.box(1118), Utils.box(ADD_GROUP), group});
        }
        return code;
    }

    /** Renames a group (one of the server's list: the account's own groups are refused). */
    public int checkRename(Item group, String name) {
        int code = super.checkRename(group, name);
        // Runs only after the base checks passed. Only the server's groups (isFolder) can be
        // renamed.
        if (code == 0 && !group.isFolder()) {
            return 0xF3;
        }
        if (code == 0) {
            this.edit(9, ((Folder) group).buildRecord(name, -1, -1), null,
                    new Object[]{null, Utils.box(1118), Utils.box(RENAME_GROUP), group, name});
        }
        return code;
    }

    /** Removes an empty group (one of the server's list: the account's own groups are refused). */
    public int checkRemoveChild(Item group) {
        int code = super.checkRemoveChild(group);
        // Order of the answers: the base checks, then 0xF3 for the account's own groups, then 0xED
        // when not connected.
        if (code == 0 && !group.isFolder()) {
            code = 0xF3;
        } else if (code == 0 && this.isClosed()) {
            this.edit(0x0A, ((Folder) group).buildRecord(group.label, -1, -1), null,
                    new Object[]{null, Utils.box(1118), Utils.box(REMOVE_GROUP), group});
        } else if (code == 0) {
            code = 0xED;
        }
        return code;
    }

    public void create(Object[] request, int created) {
        // Called once the server accepts an add. A group is shown at once. A contact is
        // registered, put in its group, the group's list sent, the edit ended with 13,12, then its
        // authorization asked.
        if (((Integer) request[2]).intValue() == ADD_GROUP) {
            this.addChild((Item) request[3]);
            return;
        }
        FieldEntry contact = (FieldEntry) request[3];
        Folder group = (Folder) request[5];
        this.register(contact);
        group.addChild(contact);
        this.send(0x13, 9, group.buildRecord(group.label, -1, -1));
        this.send(0x13, 0x12, new ByteBuffer());
        // the new contact is asked for its authorization (13,18: its number, the request's text)
        this.send(0x13, 0x18, new ByteBuffer().writeCountedChars(contact.uin).writeUtfAsBytes((String) request[6]).writeShortBe(0));
    }

    /** The number of the contact's group (0 when it is in none of the server's groups). */
    private int groupNumber(FieldEntry contact) {
        Item group = this.findItemOwner(contact);
        return group != null && group.isFolder() ? group.kind() : 0;
    }

    /** An edit of the server's list: its start, the record (8 add, 9 change, 0x0A remove; numbered), the groups' changed lists, its end. */
    private void edit(int subtype, ByteBuffer record, ByteBuffer lists, Object[] request) {
        this.send(0x13, 0x11, new ByteBuffer());
        this.ask(0x13, subtype, record, request);
        if (lists != null) {
            this.send(0x13, 9, lists);
        }
        this.send(0x13, 0x12, new ByteBuffer());
    }

    // ---- the protocol

    /** A FLAP frame of channel 2 holding the SNAC (its sequence and length are set when it is sent). */
    private static ByteBuffer snac(int family, int subtype, ByteBuffer body) {
        // Bytes 0-5 are '*', channel 2, then sequence and length, both 0 until sending. Bytes 6-15
        // are family, subtype, flags 0 and request number 0; number overwrites bytes 12-15.
        return new ByteBuffer().writeByte(0x2A).writeByte(2).writeShortBe(0).writeShortBe(0)
                .writeShortBe(family).writeShortBe(subtype).writeShortBe(0).writeIntBe(0).writeBuffer(body);
    }

    private void send(int family, int subtype, ByteBuffer body) {
        this.send(snac(family, subtype, body));
    }

    private void ask(int family, int subtype, ByteBuffer body, Object[] request) {
        request[0] = snac(family, subtype, body);
        this.send(this.wrapRequest(request));
    }

    /** Writes the request's number into its SNAC. */
    public void number(ByteBuffer packet, int number) {
        packet.ensureCapacity(0);
        for (int i = 0; i < 4; i++) {
            // Big-endian into bytes 12-15: 0x01020304 gives 01 02 03 04.
            packet.data[12 + i] = (byte) (number >> ((3 - i) << 3));
        }
    }

    /** The login frame (channel 1): version 1, the number (TLV 1), the mixed password (TLV 2), the client (TLV 3). */
    public void login() {
        // Channel 1 header, version 1 as 4 bytes, then TLV 1 with the login.
        ByteBuffer frame = new ByteBuffer().writeByte(0x2A).writeByte(1).writeShortBe(0).writeShortBe(0).writeIntBe(1)
                .writeShortBe(1).writePrefixedAscii(this.login).writeShortBe(2).writeShortBe(this.password.length());
        for (int i = 0; i < this.password.length(); i++) {
            // Each password character is XORed with the table entry at its position modulo 16, so
            // the 17th character uses the first entry again.
            frame.writeByte(this.password.charAt(i) ^ ROAST[i % ROAST.length]);
        }
        this.send(frame.writeShortBe(3).writePrefixedAscii(Utils.getString(1115)));
    }

    /** A keep-alive frame (channel 5) after a minute of silence. */
    public ByteBuffer ping(long idle) {
        // null: nothing is sent before a minute of silence.
        return idle >= 60000L ? new ByteBuffer().writeByte(0x2A).writeByte(5).writeShortBe(0).writeShortBe(0) : null;
    }

    public boolean receive(ByteBuffer in) {
        ByteBuffer frame;
        // Handles each complete frame until readFramed gives null.
        while ((frame = in.readFramed()) != null) {
            // Skips '*'; the sequence and length are skipped after the channel.
            frame.skip(1);
            int channel = frame.readUnsignedByte();
            frame.skip(4);
            if (channel == 4) {
                boolean refused = false;
                while (frame.length >= 4) {
                    int type = frame.readUnsignedShortBe();
                    // A TLV of type 8 anywhere in the closing frame halts the account; without one
                    // it is suspended.
                    refused |= type == 8;
                    frame.skip(frame.readUnsignedShortBe());
                }
                if (refused) {
                    this.halt();
                } else {
                    this.suspend();
                }
                return true;
            }
            if (channel == 2) {
                int family = frame.readUnsignedShortBe();
                int subtype = frame.readUnsignedShortBe();
                // Skips the flags; the request number follows.
                frame.skip(2);
                this.handle((family << 16) | subtype, frame.readIntBe(), frame);
            }
        }
        return true;
    }

    private void handle(int snac, int number, ByteBuffer body) {
        switch (snac) {
            case 0x10003:
                this.pending = 60;
                this.send(0x13, 5, new ByteBuffer().writeIntBe(0).writeShortBe(0));
                break;
            case 0x130006:
            case 0x13000F:
                // 13,0F carries no list to read. Both then activate the list (13,07), send the
                // account's status, and send 1,02.
                if (snac == 0x130006) {
                    this.readRoster(body);
                }
                this.send(0x13, 7, new ByteBuffer());
                this.send(1, 0x1E, new ByteBuffer().writeShortBe(6).writeShortBe(4).writeShortBe(0).writeShortBe(this.counters[8]));
                this.send(1, 2, new ByteBuffer());
                Utils.online(this);
                break;
            case 0x3000B:
            case 0x3000C: {
                FieldEntry contact = (FieldEntry) this.lookup(body.readPrefixedString());
                // An arrival (3,0B) is online (0) unless TLV 6 gives the status. A departure
                // (3,0C) is 256, offline.
                int status = snac == 0x3000B ? 0 : 256;
                if (snac == 0x3000B) {
                    // Skips the warning level; the TLV count follows.
                    body.skip(2);
                    for (int count = body.readUnsignedShortBe(); count > 0; count--) {
                        int type = body.readUnsignedShortBe();
                        int size = body.readUnsignedShortBe();
                        if (type == 6 && size == 4) {
                            // TLV 6 holds 2 bytes of flags, then the status.
                            body.skip(2);
                            status = body.readUnsignedShortBe();
                        } else {
                            body.skip(size);
                        }
                    }
                }
                if (contact != null && status == 256) {
                    offline(contact);
                } else if (contact != null) {
                    contact.status = status;
                    contact.state = 0;
                    contact.type = icon(status);
                    contact.updateRank();
                    Utils.setConfig(0x4E9, 1);
                }
                break;
            }
            case 0x40007:
                this.readMessage(body);
                break;
            case 0x4000C:
                // The server's acknowledgement of a message: its request is answered with success.
                this.answer(number, 0, 0);
                break;
            case 0x40001:
                // An error's code is at least 1, so it never reads as success (0); 1 when the body
                // has none.
                this.answer(number, body.length >= 2 ? Utils.max(1, body.readUnsignedShortBe()) : 1, 0);
                break;
            case 0x40014: {
                body.skip(10);
                String from = body.readPrefixedString();
                // Skips cookie and channel. A value of 2 enables the sender; any other value, or
                // none, releases it.
                if (body.length >= 2 && body.readUnsignedShortBe() == 2) {
                    this.enable(from);
                } else {
                    this.release(from);
                }
                break;
            }
            case 0x13000E:
                // The result of a list edit, 0 when the body has none.
                this.answer(number, body.length >= 2 ? body.readUnsignedShortBe() : 0, 0);
                break;
            case 0x130019: {
                String from = body.readPrefixedString();
                // An authorization request. Without a reason, string 1121 is shown instead.
                String reason = body.length >= 2 ? body.readModifiedUtf() : "";
                this.updateEntry(from, 0L, reason.length() > 0 ? reason : Utils.getString(1121));
                this.lookup(from).notice = 1;
                break;
            }
            case 0x13001B: {
                FieldEntry contact = (FieldEntry) this.lookup(body.readPrefixedString());
                // 1 means the contact granted the authorization. Any other value is reported with
                // string 1122.
                if (body.readByte() == 1) {
                    if (contact != null) {
                        contact.unlock();
                        Utils.setConfig(0x4E9, 1);
                    }
                } else {
                    Utils.report(this, 1122);
                }
                break;
            }
            case 0x150003:
                this.readCard(body);
                break;
            default:
                break;
        }
    }

    /**
     * The server's list (SNAC 13,06): version, count, then the records (name, group number, item
     * number, type, TLVs): groups (type 1), contacts (0; 0x0131 the name, 0x0066 awaiting
     * authorization; 0x0019 a deleted contact), the visible (2), invisible (3) and ignore (0x0E)
     * lists; a time at the end.
     */
    private void readRoster(ByteBuffer body) {
        body.skip(1);
        int count = body.readUnsignedShortBe();
        // clearContacts gives the labels of collapsed groups, so those groups stay collapsed after
        // the list is read again.
        Vector collapsed = this.clearContacts();
        Vector records = Utils.newVector();
        for (int i = 0; i < count; i++) {
            String name = body.readModifiedUtf();
            int group = body.readUnsignedShortBe();
            int number = body.readUnsignedShortBe();
            int type = body.readUnsignedShortBe();
            // The TLVs are copied to their own buffer, so reading them cannot run into the next
            // record.
            ByteBuffer tlvs = new ByteBuffer().writeBuffer(body, body.readUnsignedShortBe());
            String nick = name;
            boolean awaiting = false;
            while (tlvs.length >= 4) {
                int tag = tlvs.readUnsignedShortBe();
                if (tag == 0x131) {
                    nick = tlvs.readModifiedUtf();
                } else {
                    awaiting |= tag == 0x66;
                    tlvs.skip(tlvs.readUnsignedShortBe());
                }
            }
            // A group record numbered 0 is not shown.
            if (type == 1 && group != 0) {
                Folder folder = new Folder(this, group, name);
                folder.expanded = !collapsed.contains(folder.label);
                this.addChild(folder);
            } else if (type != 1) {
                records.addElement(new Object[]{name, Utils.box(group), Utils.box(number), Utils.box(type), nick, Utils.boxBoolean(awaiting)});
            }
        }
        // Two passes, so the visible, invisible and ignore records of pass 1 find the contacts
        // made in pass 0 whatever the records' order.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < records.size(); i++) {
                Object[] record = (Object[]) records.elementAt(i);
                int type = ((Integer) record[3]).intValue();
                int number = ((Integer) record[2]).intValue();
                if (pass == 0 && (type == 0 || type == 0x19)) {
                    FieldEntry contact = offline(new FieldEntry(this, number, 0, (String) record[0], (String) record[4],
                            ((Boolean) record[5]).booleanValue(), type == 0x19));
                    // The record's slots are reused: the group number is replaced by its group,
                    // the nick by the new contact.
                    record[1] = this.groupOf(((Integer) record[1]).intValue());
                    record[4] = contact;
                } else if (pass == 1 && (type == 2 || type == 3 || type == 0x0E)) {
                    FieldEntry contact = (FieldEntry) this.lookup(record[0]);
                    if (contact != null) {
                        contact.setListItem(type, number);
                    }
                }
            }
        }
        for (int i = 0; i < records.size(); i++) {
            Object[] record = (Object[]) records.elementAt(i);
            if (record[4] instanceof FieldEntry) {
                FieldEntry contact = (FieldEntry) record[4];
                // Hidden or deleted contacts go to the spare group, numbers starting with '+' to
                // tailItem, the rest to their own group.
                Item group = contact.isHidden() || contact.isDeleted() ? this.spareItem : contact.uin.startsWith("+") ? this.tailItem : (Item) record[1];
                group.addChild(contact);
            }
        }
        Utils.recycle(records);
        this.pending = 90;
        Utils.setConfig(0x4E9, 1);
    }

    /** A message (SNAC 4,07): cookie, channel, sender, warning level, the fixed TLVs, then TLV 2 with the text (TLV 0x0101: charset 2 for UTF-16BE, else one byte a character). */
    private void readMessage(ByteBuffer body) {
        // Skips the 8-byte cookie and the 2-byte channel.
        body.skip(10);
        String from = body.readPrefixedString();
        body.skip(2);
        for (int count = body.readUnsignedShortBe(); count > 0; count--) {
            body.skip(2);
            body.skip(body.readUnsignedShortBe());
        }
        String text = null;
        while (body.length >= 4) {
            int type = body.readUnsignedShortBe();
            ByteBuffer value = new ByteBuffer().writeBuffer(body, body.readUnsignedShortBe());
            // Only TLV 2 is opened. Inside it, only 0x0101 gives the text: 4 bytes of charset and
            // subset, which size includes, then the text.
            while (type == 2 && value.length >= 4) {
                int inner = value.readUnsignedShortBe();
                int size = value.readUnsignedShortBe();
                if (inner == 0x101) {
                    int charset = value.readUnsignedShortBe();
                    value.skip(2);
                    text = charset == 2 ? value.readUtf16Count(size - 4) : value.readCharsN(size - 4);
                } else {
                    value.skip(size);
                }
            }
        }
        if (text != null) {
            this.release(from);
            this.updateEntry(from, 0L, text);
        }
    }

    /**
     * A user's card (SNAC 15,03): the number, then name, first name, last name, mail (each a length
     * and UTF-8), 1 when online, then sex (1 male, 2 female), age, about, zip code and country. It
     * fills the asked card (put at 1120), or is one more user found by the search; an empty number
     * ends the search (its users put at 1123) or tells that the card's user was not found.
     */
    private void readCard(ByteBuffer body) {
        String number = body.readPrefixedString();
        // An empty number ends the answers: the search's list is published, or the asked card's
        // user was not found.
        if (number.length() == 0) {
            if (this.found != null) {
                Utils.setConfig(1123, this.found);
                Utils.setConfig(0x4E9, 1);
            } else if (this.query != null) {
                Utils.report(this, 1124);
            }
            this.found = null;
            this.query = null;
            return;
        }
        // A search makes a new card for each user. Otherwise the asked card is filled, and an
        // answer nobody asked for is dropped.
        EntryMap card = this.found != null ? EntryMap.fromQuery(this).setUin(number) : this.query;
        if (card == null) {
            return;
        }
        card.setNick(body.readModifiedUtf()).setFirstName(body.readModifiedUtf()).setLastName(body.readModifiedUtf()).setEmail(body.readModifiedUtf());
        // Everything after the mail is optional. A card cut short leaves those fields unset.
        card.setOnline(body.length > 0 ? body.readUnsignedByte() : 0);
        if (body.length > 0) {
            card.setSex(body.readUnsignedByte());
            card.setAgeText(body.readUnsignedByte());
            card.setNote(body.readModifiedUtf());
            card.setPostcode(body.readModifiedUtf());
            card.setCountry(body.readModifiedUtf());
        }
        if (this.found != null) {
            this.found.addElement(card);
            return;
        }
        this.query = null;
        Utils.setConfig(1120, card);
        Utils.setConfig(0x4E9, 1);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
