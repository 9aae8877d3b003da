/*
 * A stand-in for the ICQ server (not part of the MIDlets, not the real OSCAR server): the subset of
 * OSCAR that Session2 speaks, on 127.0.0.1. FLAP frames ('*', channel, sequence, length; big-endian);
 * SNACs on channel 2 (family, subtype, flags, request id, body).
 *
 * Accounts and their contact lists come from stubs/data/icq.txt (read at start; the client's edits
 * are kept in memory only). Login on channel 1 (TLV 1 UIN, TLV 2 the XOR-roasted password); a wrong
 * one is refused on channel 4 with TLV 8. 13,05 -> 13,06 the roster; 13,08/09/0A edits -> 13,0E with
 * the request id and a result word per record (0 done, 2 not found, 3 already there, 0x0A invalid);
 * 01,1E/01,02 the account's status, then 03,0B/03,0C to the connected accounts that list it; 04,06
 * messages relayed as 04,07 (kept for an offline account until it logs in) and acknowledged with 04,0C
 * (04,01 error 4 for an unknown UIN); 13,18 authorization requests (relayed as
 * 13,19, or answered 13,1B by the data file's "auth" while the contact is not connected), 13,1A
 * answers relayed as 13,1B. 15,02 bUIN -> 15,03 the user's card (bUIN, nick, first, last, e-mail as
 * 2-byte-length UTF-8, status byte 1 online / 0 offline, sex byte, age byte, about, zip, country); an
 * empty bUIN means nobody. 15,02 with an empty or given bUIN followed by nick, first, last, e-mail is a
 * search: one 15,03 per match (fields: substrings, case ignored; the UIN exact), then one with an
 * empty bUIN.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class IcqStub {
    static final int[] ROAST = {0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C};
    static final int OFFLINE = -1, INVISIBLE = 0x100;

    /** A record of the server-side list: a group (type 1: gid, members), a contact (0: UIN, nick, awaiting), a deleted contact (0x19), a list entry (2, 3, 0x0E). */
    static final class Item {
        String name, nick;
        int gid, iid, type;
        boolean awaiting;
        List<Integer> members = new ArrayList<>();
    }

    static final class Account {
        String uin, password = "", nick = "", first = "", last = "", email = "", about = "", zip = "", country = "", auth = "grant";
        int sex, age, presence = OFFLINE;
        final List<Item> roster = new ArrayList<>();
        /** Messages that came while it was not connected: {from, text}. */
        final List<String[]> offline = new ArrayList<>();
        int modified = (int) (System.currentTimeMillis() / 1000);
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The connected (logged in and ready) clients by UIN. */
    static final Map<String, Conn> online = new LinkedHashMap<>();

    public static void start(int port) throws Exception {
        load();
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Conn c = new Conn(server.accept());
                    Thread thread = new Thread(c::run, "icq-conn");
                    thread.setDaemon(true);
                    thread.start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "icq-accept");
        t.setDaemon(true);
        t.start();
    }

    static void load() throws IOException {
        Account a = null;
        int gid = 0;
        for (String line : Files.readAllLines(Paths.get("stubs", "data", "icq.txt"), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String key = sp < 0 ? line : line.substring(0, sp), value = sp < 0 ? "" : line.substring(sp + 1).trim();
            if (key.equals("uin")) {
                a = new Account();
                a.uin = value;
                accounts.put(value, a);
                Item master = new Item();
                master.name = "";
                master.type = 1;
                a.roster.add(master);
                gid = 0;
                continue;
            }
            switch (key) {
                case "password": a.password = value; break;
                case "nick": a.nick = value; break;
                case "first": a.first = value; break;
                case "last": a.last = value; break;
                case "email": a.email = value; break;
                case "about": a.about = value; break;
                case "zip": a.zip = value; break;
                case "country": a.country = value; break;
                case "auth": a.auth = value; break;
                case "sex": a.sex = Integer.parseInt(value); break;
                case "age": a.age = Integer.parseInt(value); break;
                case "presence": a.presence = status(value); break;
                case "group": {
                    Item g = new Item();
                    g.name = value;
                    g.gid = ++gid;
                    g.type = 1;
                    a.roster.add(g);
                    a.roster.get(0).members.add(g.gid);
                    break;
                }
                default: {
                    String[] p = value.split(" ", 2);
                    Item c = new Item();
                    c.name = p[0];
                    c.nick = p.length > 1 ? p[1] : null;
                    c.iid = nextIid(a);
                    c.type = key.equals("contact") || key.equals("pending") ? 0 : key.equals("deleted") ? 0x19
                            : key.equals("visible") ? 2 : key.equals("invisible") ? 3 : 0x0E;
                    c.awaiting = key.equals("pending");
                    if (c.type == 0) {
                        c.gid = gid;
                        group(a, gid).members.add(c.iid);
                    }
                    a.roster.add(c);
                }
            }
        }
    }

    static int status(String name) {
        switch (name) {
            case "online": return 0;
            case "away": return 1;
            case "dnd": return 2;
            case "na": return 4;
            case "occupied": return 0x10;
            case "free": return 0x20;
            default: return OFFLINE;
        }
    }

    static int nextIid(Account a) {
        int n = 0;
        for (Item i : a.roster) n = Math.max(n, i.iid);
        return n + 1;
    }

    static Item group(Account a, int gid) {
        for (Item i : a.roster) if (i.type == 1 && i.gid == gid) return i;
        return null;
    }

    static Item buddy(Account a, String uin) {
        for (Item i : a.roster) if (i.type == 0 && i.name.equals(uin)) return i;
        return null;
    }

    /** What the others see of the account: its client's status while connected (invisible: offline), else its presence. */
    static synchronized int statusOf(String uin) {
        Conn c = online.get(uin);
        if (c != null) return c.status == INVISIBLE ? OFFLINE : c.status;
        Account a = accounts.get(uin);
        return a == null ? OFFLINE : a.presence;
    }

    /** Tells the account's state to the connected accounts that list it (and have its authorization). */
    static synchronized void announce(Account who) {
        int st = statusOf(who.uin);
        for (Conn c : online.values()) {
            Item b = buddy(c.account, who.uin);
            if (b != null && !b.awaiting && c.account != who) c.sendStatus(who.uin, st);
        }
    }

    /** The big-endian writer of packets. */
    static final class Out {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Out s(int v) { out.write(v >> 8); out.write(v); return this; }
        Out i(int v) { s(v >>> 16); return s(v & 0xFFFF); }
        Out b(int v) { out.write(v); return this; }
        Out bytes(byte[] d) { out.write(d, 0, d.length); return this; }
        Out buin(String uin) { byte[] d = uin.getBytes(StandardCharsets.US_ASCII); b(d.length); return bytes(d); }
        Out utf(String t) { byte[] d = t.getBytes(StandardCharsets.UTF_8); s(d.length); return bytes(d); }
        Out tlv(int type, byte[] v) { s(type); s(v.length); return bytes(v); }
        byte[] done() { return out.toByteArray(); }
    }

    /** The big-endian reader of a packet. */
    static final class In {
        final byte[] data;
        int at;
        final int end;
        In(byte[] data, int at, int end) { this.data = data; this.at = at; this.end = end; }
        boolean more(int n) { return at + n <= end; }
        int b() { return data[at++] & 0xFF; }
        int s() { int v = ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF); at += 2; return v; }
        int i() { return (s() << 16) | s(); }
        byte[] bytes(int n) { byte[] r = new byte[n]; System.arraycopy(data, at, r, 0, n); at += n; return r; }
        String buin() { return new String(bytes(b()), StandardCharsets.US_ASCII); }
        String utf() { return new String(bytes(s()), StandardCharsets.UTF_8); }
    }

    /** One client's connection. */
    static final class Conn {
        final Socket socket;
        OutputStream out;
        int seq;
        Account account;
        int status = 0;
        boolean ready;

        Conn(Socket socket) { this.socket = socket; }

        synchronized void flap(int channel, byte[] data) {
            try {
                seq = (seq + 1) & 0xFFFF;
                out.write(new Out().b(0x2A).b(channel).s(seq).s(data.length).bytes(data).done());
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close(); // the reading thread ends and closes the session
                } catch (IOException ignored) {
                }
            }
        }

        void snac(int family, int subtype, int request, byte[] body) {
            flap(2, new Out().s(family).s(subtype).s(0).i(request).bytes(body).done());
        }

        void sendStatus(String uin, int st) {
            if (!ready) return;
            if (st == OFFLINE) snac(3, 0x0C, 0, new Out().buin(uin).s(0).s(0).done());
            else snac(3, 0x0B, 0, new Out().buin(uin).s(0).s(1).tlv(6, new Out().s(0).s(st).done()).done());
        }

        void message(String from, String text) {
            byte[] inner = new Out().tlv(0x501, new byte[]{1})
                    .tlv(0x101, new Out().s(2).s(0).bytes(text.getBytes(StandardCharsets.UTF_16BE)).done()).done();
            snac(4, 7, 0, new Out().bytes(new byte[8]).s(1).buin(from).s(0).s(1).tlv(1, new Out().s(0x50).done()).tlv(2, inner).done());
        }

        void run() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                flap(1, new byte[]{0, 0, 0, 1});
                while (true) {
                    if (in.readUnsignedByte() != 0x2A) break;
                    int channel = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    if (channel == 1 && data.length > 4) {
                        if (!login(data)) break;
                    } else if (channel == 2 && account != null) {
                        In r = new In(data, 0, data.length);
                        int family = r.s(), subtype = r.s();
                        r.s();
                        int request = r.i();
                        synchronized (IcqStub.class) {
                            handle(family, subtype, request, r);
                        }
                    } else if (channel == 4) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            close();
        }

        void close() {
            synchronized (IcqStub.class) {
                if (account != null && online.get(account.uin) == this) {
                    online.remove(account.uin);
                    ready = false;
                    announce(account);
                }
                ready = false;
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        boolean login(byte[] data) {
            In r = new In(data, 4, data.length);
            String uin = "";
            byte[] roasted = new byte[0];
            while (r.more(4)) {
                int type = r.s();
                byte[] v = r.bytes(r.s());
                if (type == 1) uin = new String(v, StandardCharsets.US_ASCII);
                else if (type == 2) roasted = v;
            }
            byte[] pw = new byte[roasted.length];
            for (int i = 0; i < pw.length; i++) pw[i] = (byte) (roasted[i] ^ ROAST[i % ROAST.length]);
            Account a = accounts.get(uin);
            if (a == null || !a.password.equals(new String(pw, StandardCharsets.ISO_8859_1))) {
                flap(4, new Out().tlv(1, uin.getBytes(StandardCharsets.US_ASCII)).tlv(8, new byte[]{0, 5}).done());
                return false;
            }
            synchronized (IcqStub.class) {
                Conn old = online.remove(uin);
                if (old != null) {
                    old.flap(4, new Out().tlv(1, uin.getBytes(StandardCharsets.US_ASCII)).tlv(9, new byte[]{0, 1}).done());
                    old.account = null;
                }
                account = a;
            }
            // A real OSCAR login server answers a channel 1 login on channel 4 with the session
            // server's address and a cookie, and the client then reconnects; this stub keeps the
            // same connection and at once sends 01,03 with the families it serves.
            snac(1, 3, 0, new Out().s(1).s(3).s(4).s(0x13).s(0x15).done());
            return true;
        }

        void handle(int family, int subtype, int request, In r) {
            Account a = account;
            switch ((family << 16) | subtype) {
                case 0x130005:
                    // The client's list time and record count are ignored. A real server answers
                    // 13,0F when the list has not changed; this stub always sends the whole list
                    // as 13,06.
                    snac(0x13, 6, request, roster(a));
                    break;
                case 0x10002:
                    ready = true;
                    online.put(a.uin, this);
                    for (Item b : a.roster) {
                        int st = statusOf(b.name);
                        if (b.type == 0 && !b.awaiting && st != OFFLINE) sendStatus(b.name, st);
                    }
                    announce(a);
                    for (String[] m : a.offline) message(m[0], m[1]);
                    a.offline.clear();
                    break;
                case 0x1001E:
                    while (r.more(4)) {
                        int type = r.s(), size = r.s();
                        if (type == 6 && size == 4) {
                            r.s();
                            status = r.s();
                        } else {
                            r.at += size;
                        }
                    }
                    if (ready) announce(a);
                    break;
                case 0x130008:
                case 0x130009:
                case 0x13000A: {
                    Out result = new Out();
                    while (r.more(10)) result.s(edit(a, subtype, r));
                    a.modified = (int) (System.currentTimeMillis() / 1000);
                    snac(0x13, 0x0E, request, result.done());
                    break;
                }
                case 0x40006: {
                    byte[] cookie = r.bytes(8);
                    int channel = r.s();
                    String to = r.buin();
                    String text = null;
                    while (r.more(4)) {
                        int type = r.s(), size = r.s();
                        if (type != 2) { r.at += size; continue; }
                        int end = r.at + size;
                        while (r.at + 4 <= end) {
                            int t = r.s(), n = r.s();
                            if (t == 0x101) {
                                int charset = r.s();
                                r.s();
                                text = new String(r.bytes(n - 4), charset == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                            } else {
                                r.at += n;
                            }
                        }
                    }
                    Account b = accounts.get(to);
                    if (b == null || text == null) {
                        snac(4, 1, request, new Out().s(4).done());
                        break;
                    }
                    Conn c = online.get(to);
                    if (c != null) c.message(a.uin, text);
                    else b.offline.add(new String[]{a.uin, text});
                    snac(4, 0x0C, request, new Out().bytes(cookie).s(channel).buin(to).done());
                    break;
                }
                case 0x130018: {
                    String to = r.buin();
                    String reason = r.more(2) ? r.utf() : "";
                    Account b = accounts.get(to);
                    Conn c = online.get(to);
                    if (b == null) break;
                    if (c != null) c.snac(0x13, 0x19, 0, new Out().buin(a.uin).utf(reason).s(0).done());
                    else authorized(b, a, !b.auth.equals("deny"));
                    break;
                }
                case 0x13001A: {
                    String to = r.buin();
                    Account b = accounts.get(to);
                    if (b != null) authorized(a, b, r.more(1) && r.b() == 1);
                    break;
                }
                case 0x150002:
                    info(r);
                    break;
                default:
                    break;
            }
        }

        /** The account's list (13,06): version, count, the records, the time of the last change. */
        byte[] roster(Account a) {
            Out o = new Out().b(0).s(a.roster.size());
            for (Item i : a.roster) {
                Out t = new Out();
                if (i.type == 1) {
                    Out ids = new Out();
                    for (int m : i.members) ids.s(m);
                    t.tlv(0xC8, ids.done());
                } else if (i.type == 0 || i.type == 0x19) {
                    if (i.nick != null) t.tlv(0x131, i.nick.getBytes(StandardCharsets.UTF_8));
                    if (i.awaiting) t.tlv(0x66, new byte[0]);
                }
                byte[] tlvs = t.done();
                o.utf(i.name).s(i.gid).s(i.iid).s(i.type).s(tlvs.length).bytes(tlvs);
            }
            return o.i(a.modified).done();
        }

        /** One record of an edit (8 add, 9 change, 0x0A remove): its result word. */
        int edit(Account a, int subtype, In r) {
            String name = r.utf();
            int gid = r.s(), iid = r.s(), type = r.s();
            int size = r.s();
            int end = r.at + size;
            String nick = null;
            boolean awaiting = false;
            List<Integer> members = null;
            while (r.at + 4 <= end) {
                int t = r.s(), n = r.s();
                if (t == 0x131) nick = new String(r.bytes(n), StandardCharsets.UTF_8);
                else if (t == 0xC8) {
                    members = new ArrayList<>();
                    for (int k = 0; k < n / 2; k++) members.add(r.s());
                } else {
                    awaiting |= t == 0x66;
                    r.at += n;
                }
            }
            r.at = end;
            Item found = null;
            for (Item i : a.roster) {
                if (type == 1 ? i.type == 1 && i.gid == gid : i.type == type && i.iid == iid) found = i;
            }
            if (subtype == 8) {
                if (found != null || type == 0 && buddy(a, name) != null) return 3;
                if (type == 1 ? gid == 0 || name.isEmpty() : !accounts.containsKey(name) || group(a, gid) == null) return type == 1 ? 0x0A : 2;
                Item i = new Item();
                i.name = name;
                i.gid = gid;
                i.iid = iid;
                i.type = type;
                i.nick = nick;
                i.awaiting = awaiting;
                if (members != null) i.members = members;
                a.roster.add(i);
                if (type == 1) a.roster.get(0).members.add(gid);
                return 0;
            }
            if (found == null) return 2;
            if (subtype == 0x0A) {
                if (type == 1 && found.members.size() > 0) return 0x0A;
                a.roster.remove(found);
                if (type == 1) a.roster.get(0).members.remove(Integer.valueOf(gid));
                return 0;
            }
            if (type == 1) {
                if (name.isEmpty()) return 0x0A;
                found.name = name;
                if (members != null) found.members = members;
            } else {
                if (group(a, gid) == null) return 0x0A;
                found.gid = gid;
                if (nick != null) found.nick = nick;
            }
            return 0;
        }

        /** A card (15,02 bUIN) or a search (15,02 bUIN, nick, first, last, e-mail): the 15,03 answers. */
        void info(In r) {
            // A real server carries family 15 requests and answers as a little-endian block inside
            // TLV 1; this stub reads and writes its own big-endian layout, as described at the top
            // of the file.
            String uin = r.buin();
            if (!r.more(2)) {
                Account b = accounts.get(uin);
                snac(0x15, 3, 0, b == null ? new Out().b(0).done() : card(b));
                return;
            }
            String[] q = {r.utf(), r.utf(), r.utf(), r.utf()};
            for (Account b : accounts.values()) {
                String[] f = {b.nick, b.first, b.last, b.email};
                boolean match = uin.isEmpty() || uin.equals(b.uin);
                for (int k = 0; k < 4; k++) {
                    match &= f[k].toLowerCase(Locale.ROOT).contains(q[k].toLowerCase(Locale.ROOT));
                }
                if (match) snac(0x15, 3, 0, card(b));
            }
            snac(0x15, 3, 0, new Out().b(0).done());
        }

        byte[] card(Account b) {
            return new Out().buin(b.uin).utf(b.nick).utf(b.first).utf(b.last).utf(b.email).b(statusOf(b.uin) == OFFLINE ? 0 : 1)
                    .b(b.sex).b(b.age).utf(b.about).utf(b.zip).utf(b.country).done();
        }
    }

    /** The account who granted (or refused) its authorization to the asker: the asker's record of it loses its "awaiting"; the asker is told (13,1B) when connected. */
    static void authorized(Account granter, Account asker, boolean granted) {
        Item b = buddy(asker, granter.uin);
        if (granted && b != null) b.awaiting = false;
        Conn c = online.get(asker.uin);
        if (c != null) {
            c.snac(0x13, 0x1B, 0, new Out().buin(granter.uin).b(granted ? 1 : 0).s(0).done());
            if (granted) c.sendStatus(granter.uin, statusOf(granter.uin));
        }
    }
}
