/*
 * A stand-in for the Mail.Ru mail server (not part of the MIDlets), on the HTTP stub under /mail/. The
 * mailboxes, their folders and letters come from stubs/data/mail.txt (see the comments there); letters
 * sent by the clients are kept in memory until the stub ends. Every request gives the mailbox's address
 * and password (user=..&password=..; a wrong one is refused with 403, an unknown mailbox is 404):
 *   GET /mail/folders                 -> [{"name":"Inbox","id":"0","total":"3","unread":"1"},...]
 *   GET /mail/letters?folder=ID       -> the folder's letters, newest first: [{"id","date" (seconds),
 *                                        "from_name","from","to_name","to","size" (KB),"subject","unread",
 *                                        "attachment","flagged"},...]
 *   GET /mail/letter?id=ID            -> {"id":..,"body":..}; the letter is read from now on
 *   GET /mail/send?to=..&subject=..&body=.. -> the letter goes to the addressee's Inbox (unread) and to
 *                                        the sender's Sent, whose copy is the answer (404 when the
 *                                        addressee has no mailbox here)
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MailStub {
    static final class Letter {
        int id;
        long date;
        String fromName, from, toName, to, subject, body;
        boolean unread, attachment, flagged;
    }

    static final class Box {
        String password, name;
        final Map<String, List<Letter>> folders = new LinkedHashMap<>();
    }

    static final Map<String, Box> boxes = new HashMap<>();
    static int letterIds = 101;

    static synchronized void load() throws IOException {
        if (!boxes.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs", "data", "mail.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String[] f = line.substring(space + 1).split("\\|", -1);
            if (line.startsWith("box ")) {
                Box box = new Box();
                box.password = f[1];
                box.name = f[2];
                for (String folder : f[3].split(",")) box.folders.put(folder, new ArrayList<>());
                boxes.put(f[0].toLowerCase(), box);
            } else if (line.startsWith("letter ")) {
                Letter l = new Letter();
                l.id = letterIds++;
                String[] when = f[2].split(" ");
                LocalDate day = when[0].equals("today") ? LocalDate.now() : LocalDate.parse(when[0]);
                l.date = LocalDateTime.of(day, LocalTime.parse(when[1])).atZone(ZoneId.systemDefault()).toEpochSecond();
                l.fromName = f[3]; l.from = f[4]; l.toName = f[5]; l.to = f[6];
                l.unread = f[7].contains("u"); l.attachment = f[7].contains("a"); l.flagged = f[7].contains("f");
                l.subject = f[8];
                l.body = f[9].replace("\\n", "\n");
                boxes.get(f[0].toLowerCase()).folders.get(f[1]).add(l);
            } else {
                throw new IOException("mail.txt: " + line);
            }
        }
    }

    public static void handle(HttpExchange ex) throws IOException {
        load();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String request = ex.getRequestURI().getPath().substring("/mail/".length());
        synchronized (MailStub.class) {
            Box box = boxes.get(String.valueOf(q.get("user")).toLowerCase());
            if (box == null) {
                send(ex, 404, "no such mailbox");
            } else if (!box.password.equals(q.get("password"))) {
                send(ex, 403, "wrong password");
            } else if (request.equals("folders")) {
                StringBuilder out = new StringBuilder("[");
                int id = 0;
                for (Map.Entry<String, List<Letter>> folder : box.folders.entrySet()) {
                    int unread = 0;
                    for (Letter l : folder.getValue()) if (l.unread) unread++;
                    out.append(id == 0 ? "" : ",").append("{\"name\":").append(json(folder.getKey())).append(",\"id\":\"").append(id++)
                            .append("\",\"total\":\"").append(folder.getValue().size()).append("\",\"unread\":\"").append(unread).append("\"}");
                }
                send(ex, 200, out.append(']').toString());
            } else if (request.equals("letters")) {
                List<List<Letter>> folders = new ArrayList<>(box.folders.values());
                int id = Integer.parseInt(q.get("folder"));
                if (id < 0 || id >= folders.size()) {
                    send(ex, 404, "no such folder");
                    return;
                }
                List<Letter> letters = new ArrayList<>(folders.get(id));
                letters.sort((a, b) -> Long.compare(b.date, a.date));
                StringBuilder out = new StringBuilder("[");
                for (Letter l : letters) out.append(out.length() > 1 ? "," : "").append(json(l));
                send(ex, 200, out.append(']').toString());
            } else if (request.equals("letter")) {
                Letter l = find(box, q.get("id"));
                if (l == null) {
                    send(ex, 404, "no such letter");
                    return;
                }
                l.unread = false;
                send(ex, 200, "{\"id\":\"" + l.id + "\",\"body\":" + json(l.body) + "}");
            } else if (request.equals("send")) {
                String to = String.valueOf(q.get("to")).trim().toLowerCase();
                Box receiver = boxes.get(to);
                if (receiver == null || !receiver.folders.containsKey("Inbox")) {
                    send(ex, 404, "no such mailbox: " + to);
                    return;
                }
                Letter copy = null;
                for (Box b : new Box[]{receiver, box}) {
                    Letter l = new Letter();
                    l.id = letterIds++;
                    l.date = System.currentTimeMillis() / 1000;
                    l.from = q.get("user").toLowerCase(); l.fromName = box.name; l.to = to; l.toName = receiver.name;
                    l.subject = String.valueOf(q.get("subject"));
                    l.body = String.valueOf(q.get("body"));
                    l.unread = b == receiver;
                    List<Letter> folder = b.folders.get(b == receiver ? "Inbox" : "Sent");
                    if (folder != null) folder.add(l);
                    copy = l;
                }
                send(ex, 200, json(copy));
            } else {
                send(ex, 404, "no such request: " + request);
            }
        }
    }

    static Letter find(Box box, String id) {
        for (List<Letter> folder : box.folders.values()) for (Letter l : folder) if (String.valueOf(l.id).equals(id)) return l;
        return null;
    }

    /** A letter as the lists give it (without its text); the size counts the text and the attachment. */
    static String json(Letter l) {
        int size = (l.body.getBytes(StandardCharsets.UTF_8).length + (l.attachment ? 40960 : 0) + 1023) / 1024;
        return "{\"id\":\"" + l.id + "\",\"date\":\"" + l.date + "\",\"from_name\":" + json(l.fromName) + ",\"from\":" + json(l.from)
                + ",\"to_name\":" + json(l.toName) + ",\"to\":" + json(l.to) + ",\"size\":\"" + size + "\",\"subject\":" + json(l.subject)
                + ",\"unread\":\"" + (l.unread ? 1 : 0) + "\",\"attachment\":\"" + (l.attachment ? 1 : 0) + "\",\"flagged\":\""
                + (l.flagged ? 1 : 0) + "\"}";
    }

    static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
