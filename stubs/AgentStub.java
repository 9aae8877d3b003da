/*
 * A stand-in for the Mail.Ru Agent server (not part of the MIDlets): only the messages main.Midlet sends
 * and reads, in the little-endian Agent framing (44-byte header: 0xDEADBEEF, 0x10016, sequence, type,
 * body length, zeros; texts "A" = length + one byte a character, "W" = length + UTF-16LE).
 * Users, accounts, groups and contacts come from stubs/data/agent.txt (see the comments there); what the
 * clients change (contacts, groups, statuses, authorizations) is kept in memory until the stub ends.
 * It logs in (a wrong password is refused), sends the contact list and the online states (USER_STATUS to
 * the logged-in accounts that list a user who logs in or out or changes status), applies and confirms
 * the contact-list edits, relays messages and wake-up alarms between logged-in accounts (delivery status
 * once the receiving client answers MESSAGE_RECV; messages to an account that is not logged in are kept
 * and delivered at its next login), authorizations, and answers details and searches (WP_REQUEST ->
 * ANKETA_INFO, status 0 with no rows when nothing matches) from the data file.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentStub {
    static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005, MESSAGE = 0x1008,
            MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECV = 0x1011, MESSAGE_STATUS = 0x1012, USER_INFO = 0x1015,
            ADD_CONTACT = 0x1019, ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B, MODIFY_CONTACT_ACK = 0x101C,
            AUTHORIZE = 0x1020, AUTHORIZE_ACK = 0x1021, CHANGE_STATUS = 0x1022, ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029,
            CONTACT_LIST2 = 0x1037, LOGIN2 = 0x1038;
    /** Message flags: the receiver does not confirm, an authorization request. */
    static final int NORECV = 4, AUTH_REQUEST = 8;
    /** Search fields of WP_REQUEST (a stand-in's own: 11 is the city's name, not its number). */
    static final int WP_USER = 0, WP_DOMAIN = 1, WP_NICK = 2, WP_FIRST = 3, WP_LAST = 4, WP_SEX = 5, WP_CITY = 11;

    static final class Group {
        String name;
        int flags;
        Group(String name) { this.name = name; }
    }

    static final class Contact {
        String email, nick, phones;
        int group, flags;
    }

    static final class User {
        String email, password, nick, first, last, birthday, city, client;
        int sex, status;
        final List<Group> groups = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        final List<Session> sessions = new ArrayList<>();
        final List<byte[]> waiting = new ArrayList<>();
        boolean account() { return password.length() > 0; }
        Contact contact(String address) {
            for (Contact c : contacts) if (c.email.equalsIgnoreCase(address)) return c;
            return null;
        }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    /** Messages waiting for the receiver's MESSAGE_RECV: "receiver id" -> {sender's session, sequence}. */
    static final Map<String, Object[]> unconfirmed = new LinkedHashMap<>();
    static int messageIds = 1;

    public static void start(int port) throws Exception {
        load(new File("stubs/data/agent.txt"));
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    new Session(server.accept()).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "agent-accept");
        t.setDaemon(true);
        t.start();
    }

    static void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String[] f = line.substring(space + 1).split("\\|", -1);
            switch (line.substring(0, space)) {
                case "user": {
                    User u = new User();
                    u.email = f[0].toLowerCase(); u.password = f[1]; u.nick = f[2]; u.first = f[3]; u.last = f[4];
                    u.sex = Integer.parseInt(f[5]); u.birthday = f[6]; u.city = f[7]; u.status = Integer.parseInt(f[8]);
                    u.client = f[9];
                    users.put(u.email, u);
                    break;
                }
                case "group":
                    users.get(f[0].toLowerCase()).groups.add(new Group(f[1]));
                    break;
                case "contact": {
                    Contact c = new Contact();
                    c.email = f[1].toLowerCase(); c.nick = f[2]; c.group = Integer.parseInt(f[3]); c.flags = Integer.parseInt(f[4]);
                    c.phones = f[5];
                    users.get(f[0].toLowerCase()).contacts.add(c);
                    break;
                }
                default:
                    throw new IOException("agent.txt: " + line);
            }
        }
    }

    /** A message (or alarm, or authorization request) from an address to a user; the sender's session gets the delivery status. */
    static void deliver(Session from, int seq, String sender, User to, int flags, String text, String rtf) {
        int id = messageIds++;
        byte[] body = new Packet().i(id).i(flags).a(sender).w(text).a(rtf).bytes();
        if (to.sessions.isEmpty()) {
            if (to.account()) to.waiting.add(body);
            if (from != null && (flags & NORECV) == 0) from.send(MESSAGE_STATUS, new Packet().i(0).bytes(), seq);
            return;
        }
        if (from != null && (flags & NORECV) == 0) unconfirmed.put(to.email + " " + id, new Object[]{from, seq});
        for (Session s : to.sessions) s.send(MESSAGE_ACK, body, 0);
    }

    static int statusOf(User u) {
        if (!u.account()) return u.status;
        return u.sessions.isEmpty() ? 0 : u.sessions.get(u.sessions.size() - 1).status;
    }

    /** The status as others see it: invisible shows as offline. */
    static int shownStatus(User u) {
        int s = statusOf(u);
        return s == 1 || s == 2 ? s : 0;
    }

    static String uri(int status) {
        return status == 1 ? "STATUS_ONLINE" : status == 2 ? "STATUS_AWAY" : "STATUS_OFFLINE";
    }

    static String clientOf(User u) {
        return u.account() ? (u.sessions.isEmpty() ? "" : u.sessions.get(u.sessions.size() - 1).client) : u.client;
    }

    /** Tells the logged-in accounts that list the user its status. */
    static void announce(User u) {
        int status = shownStatus(u);
        byte[] body = new Packet().i(status).a(uri(status)).w("").w("").a(u.email).i(0).a(clientOf(u)).bytes();
        for (User other : users.values()) {
            Contact c = other.contact(u.email);
            if (c != null && other != u) for (Session s : other.sessions) s.send(USER_STATUS, body, 0);
        }
    }

    static boolean has(String value, String wanted) {
        return wanted.isEmpty() || value.toLowerCase().contains(wanted.toLowerCase());
    }

    /** One client's connection. */
    static final class Session extends Thread {
        final Socket socket;
        OutputStream out;
        User user;
        int status, seq;
        String client = "";

        Session(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        synchronized void send(int type, byte[] body, int number) {
            try {
                Packet p = new Packet().i(0xDEADBEEF).i(0x10016).i(number != 0 ? number : ++seq).i(type).i(body.length);
                for (int i = 0; i < 6; i++) p.i(0);
                out.write(p.bytes());
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // the reading side notices the closed socket
            }
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                byte[] header = new byte[44];
                while (in.readNBytes(header, 0, 44) == 44) {
                    Reader h = new Reader(header);
                    if (h.i() != 0xDEADBEEF) break;
                    h.i();
                    int number = h.i(), type = h.i(), length = h.i();
                    byte[] body = in.readNBytes(length);
                    if (body.length < length) break;
                    synchronized (AgentStub.class) {
                        handle(type, number, new Reader(body));
                    }
                }
            } catch (Exception e) {
                System.err.println("agent stub: " + e);
            } finally {
                try { socket.close(); } catch (IOException e) { }
                synchronized (AgentStub.class) {
                    if (user != null && user.sessions.remove(this) && user.sessions.isEmpty()) announce(user);
                }
            }
        }

        void handle(int type, int number, Reader body) {
            switch (type) {
                case HELLO:
                    send(HELLO_ACK, new Packet().i(30).bytes(), number);
                    break;
                case LOGIN2: {
                    String login = body.a().toLowerCase(), password = body.a();
                    int wanted = body.i();
                    String agent = body.a();
                    User u = users.get(login);
                    if (u == null || !u.account() || !u.password.equals(password)) {
                        send(LOGIN_REJ, new Packet().a("Invalid login").bytes(), number);
                        break;
                    }
                    user = u;
                    status = wanted;
                    client = agent;
                    u.sessions.add(this);
                    send(LOGIN_ACK, new byte[0], number);
                    send(USER_INFO, new Packet().a("MRIM.NICKNAME").w(u.nick).a("client.endpoint").w(socket.getInetAddress().getHostAddress()).bytes(), 0);
                    send(CONTACT_LIST2, contactList(u), 0);
                    announce(u);
                    for (byte[] waiting : u.waiting) send(MESSAGE_ACK, waiting, 0);
                    u.waiting.clear();
                    break;
                }
                case CHANGE_STATUS:
                    status = body.i();
                    if (user != null) announce(user);
                    break;
                case MESSAGE: {
                    int flags = body.i();
                    String to = body.a().toLowerCase();
                    String text = body.w();
                    String rtf = body.length() > 0 ? body.a() : "";
                    User receiver = users.get(to);
                    if (user == null || receiver == null) {
                        send(MESSAGE_STATUS, new Packet().i(0x8001).bytes(), number);
                    } else {
                        deliver(this, number, user.email, receiver, flags, text, rtf);
                    }
                    break;
                }
                case MESSAGE_RECV: {
                    String from = body.a().toLowerCase();
                    int id = body.i();
                    Object[] waiting = user == null ? null : unconfirmed.remove(user.email + " " + id);
                    if (waiting != null) ((Session) waiting[0]).send(MESSAGE_STATUS, new Packet().i(0).bytes(), (Integer) waiting[1]);
                    break;
                }
                case ADD_CONTACT:
                    if (user != null) add(number, body);
                    break;
                case MODIFY_CONTACT:
                    if (user != null) modify(number, body);
                    break;
                case AUTHORIZE: {
                    User asker = users.get(body.a().toLowerCase());
                    if (user != null && asker != null) {
                        Contact c = asker.contact(user.email);
                        if (c != null) c.flags &= ~1;
                        for (Session s : asker.sessions) s.send(AUTHORIZE_ACK, new Packet().a(user.email).bytes(), 0);
                    }
                    break;
                }
                case WP_REQUEST:
                    send(ANKETA_INFO, search(body), number);
                    break;
                default:
                    break;
            }
        }

        /** CONTACT_LIST2: status 0, the groups, the masks, then the groups and the contacts with their states. */
        byte[] contactList(User u) {
            Packet p = new Packet().i(0).i(u.groups.size()).a("us").a("uussuussssus");
            for (Group g : u.groups) p.i(g.flags).w(g.name);
            for (Contact c : u.contacts) {
                User other = users.get(c.email);
                int s = other == null ? 0 : shownStatus(other);
                p.i(0).i(c.group).a(c.email).w(c.nick).i(c.flags).i(s).a(c.phones).a(other == null ? "" : uri(s)).w("").w("").i(0)
                        .a(other == null || s == 0 ? "" : clientOf(other));
            }
            return p.bytes();
        }

        /** ADD_CONTACT: a group (flags 2: its name) or a contact (group, address, name, phones, authorization text). */
        void add(int number, Reader body) {
            int flags = body.i(), group = body.i();
            String email = body.a().toLowerCase();
            String name = body.w();
            String phones = body.length() > 0 ? body.a() : "";
            String authText = body.length() > 0 ? body.w() : "";
            if ((flags & 2) != 0) {
                int live = 0;
                for (Group g : user.groups) if ((g.flags & 1) == 0) live++;
                if (name.isEmpty() || live >= 20) {
                    send(ADD_CONTACT_ACK, new Packet().i(name.isEmpty() ? 4 : 6).i(0).bytes(), number);
                    return;
                }
                int slot = 0;
                while (slot < user.groups.size() && (user.groups.get(slot).flags & 1) == 0) slot++;
                if (slot == user.groups.size()) user.groups.add(new Group(name));
                user.groups.set(slot, new Group(name));
                send(ADD_CONTACT_ACK, new Packet().i(0).i(slot).bytes(), number);
                return;
            }
            User other = users.get(email);
            int status = other == null && !email.equals("phone") ? 3 : user.contact(email) != null && !email.equals("phone") ? 5
                    : group < 0 || group >= user.groups.size() || (user.groups.get(group).flags & 1) != 0 ? 4 : name.isEmpty() ? 4 : 0;
            if (status != 0) {
                send(ADD_CONTACT_ACK, new Packet().i(status).i(0).bytes(), number);
                return;
            }
            Contact c = new Contact();
            c.email = email; c.nick = name; c.group = group; c.phones = phones; c.flags = other != null && other.account() ? 1 : 0;
            user.contacts.add(c);
            send(ADD_CONTACT_ACK, new Packet().i(0).i(19 + user.contacts.size()).bytes(), number);
            if (other == null) return;
            if (other.account()) {
                // an account must authorize: it gets the request, its AUTHORIZE reaches this client as AUTHORIZE_ACK
                deliver(null, 0, user.email, other, AUTH_REQUEST | NORECV, authText, "");
            } else {
                send(AUTHORIZE_ACK, new Packet().a(email).bytes(), 0);
            }
            int s = shownStatus(other);
            if (s != 0) send(USER_STATUS, new Packet().i(s).a(uri(s)).w("").w("").a(email).i(0).a(clientOf(other)).bytes(), 0);
        }

        /** MODIFY_CONTACT: number, flags (1 remove, 2 a group), group, address, name, phones. */
        void modify(int number, Reader body) {
            int id = body.i(), flags = body.i(), group = body.i();
            String email = body.a().toLowerCase();
            String name = body.w();
            String phones = body.length() > 0 ? body.a() : "";
            int status = 0;
            if ((flags & 2) != 0) {
                Group g = id >= 0 && id < user.groups.size() ? user.groups.get(id) : null;
                boolean used = false;
                for (Contact c : user.contacts) used |= c.group == id;
                if (g == null || (g.flags & 1) != 0) {
                    status = 3;
                } else if ((flags & 1) != 0) {
                    if (used) status = 1; else g.flags |= 1;
                } else if (name.isEmpty()) {
                    status = 4;
                } else {
                    g.name = name;
                }
            } else {
                Contact c = user.contact(email);
                if (email.equals("phone")) {
                    // phone contacts share the address: the number tells which (20 + its place in the list)
                    c = id - 20 >= 0 && id - 20 < user.contacts.size() ? user.contacts.get(id - 20) : null;
                }
                if (c == null) {
                    status = 3;
                } else if ((flags & 1) != 0) {
                    user.contacts.remove(c);
                } else if (name.isEmpty() || group < 0 || group >= user.groups.size() || (user.groups.get(group).flags & 1) != 0) {
                    status = 4;
                } else {
                    c.nick = name;
                    c.group = group;
                    c.phones = phones;
                }
            }
            send(MODIFY_CONTACT_ACK, new Packet().i(status).bytes(), number);
        }

        /**
         * WP_REQUEST: field/value pairs (0 user and 1 domain of the address, 2 nick, 3 first and 4 last name
         * (UTF-16), 5 sex "1"/"2", 11 city (UTF-16)); every given field must match (names: a part of them).
         * ANKETA_INFO: status (1 found, 0 none), field count, row count, time, the field names, then the rows.
         */
        byte[] search(Reader body) {
            String userName = "", domain = "", nick = "", first = "", last = "", sex = "", city = "";
            while (body.length() >= 4) {
                int field = body.i();
                switch (field) {
                    case WP_USER: userName = body.a(); break;
                    case WP_DOMAIN: domain = body.a(); break;
                    case WP_NICK: nick = body.w(); break;
                    case WP_FIRST: first = body.w(); break;
                    case WP_LAST: last = body.w(); break;
                    case WP_SEX: sex = body.a(); break;
                    case WP_CITY: city = body.w(); break;
                    default: body.a(); break;
                }
            }
            String address = userName.isEmpty() ? "" : (userName + "@" + domain).toLowerCase();
            List<User> found = new ArrayList<>();
            for (User u : users.values()) {
                if ((address.isEmpty() || u.email.equals(address)) && has(u.nick, nick) && has(u.first, first) && has(u.last, last)
                        && (sex.isEmpty() || sex.equals(String.valueOf(u.sex))) && has(u.city, city)) {
                    found.add(u);
                }
            }
            String[] names = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex", "Birthday", "BMonth", "Location",
                    "mrim_status", "status_uri", "status_title", "status_desc"};
            if (found.isEmpty()) return new Packet().i(0).i(0).i(0).i((int) (System.currentTimeMillis() / 1000)).bytes();
            Packet p = new Packet().i(1).i(names.length).i(found.size()).i((int) (System.currentTimeMillis() / 1000));
            for (String n : names) p.a(n);
            for (User u : found) {
                int at = u.email.indexOf('@');
                int s = shownStatus(u);
                p.a(u.email.substring(0, at)).a(u.email.substring(at + 1)).w(u.nick).w(u.first).w(u.last).a(String.valueOf(u.sex))
                        .a(u.birthday).a(u.birthday.length() >= 7 ? String.valueOf(Integer.parseInt(u.birthday.substring(5, 7))) : "")
                        .w(u.city).a(String.valueOf(s)).a(uri(s)).w(s == 1 ? "Онлайн" : s == 2 ? "Отошёл" : "").w("");
            }
            return p.bytes();
        }
    }

    /** Writes the little-endian values of a body. */
    static final class Packet {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packet i(int v) { for (int k = 0; k < 4; k++) out.write(v >> (8 * k)); return this; }
        Packet a(String s) { byte[] b = s.getBytes(StandardCharsets.ISO_8859_1); i(b.length); out.write(b, 0, b.length); return this; }
        Packet w(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_16LE); i(b.length); out.write(b, 0, b.length); return this; }
        byte[] bytes() { return out.toByteArray(); }
    }

    /** Reads the little-endian values of a body. */
    static final class Reader {
        final byte[] data;
        int at;
        Reader(byte[] data) { this.data = data; }
        int length() { return data.length - at; }
        int i() { int v = 0; for (int k = 0; k < 4; k++) v |= (data[at++] & 0xFF) << (8 * k); return v; }
        String a() { int n = i(); String s = new String(data, at, n, StandardCharsets.ISO_8859_1); at += n; return s; }
        String w() { int n = i(); String s = new String(data, at, n, StandardCharsets.UTF_16LE); at += n; return s; }
    }
}
