// State and request handling of the IM server stand-in (plain Java SE): users, contact lists and
// rooms come from the data file; sessions, presence, queued messages and invitations change as the
// clients act. Every answer is computed from this state.
// Data file lines "kind|field|...", '#' starts a comment:
//   port|<port>   timeout|<idle seconds>   user|<id>|<password>|<display name>
//   list|<owner>|<list id>|<list name>|<member>,<member>...   room|<key>|<name>|<topic>
//   invite|<room>|<from>|<to>   notice|<to>|<service name>|<text> (a service notice, sent at the next login)
//   request|<to>|<from> (a contact request, sent at the next login)   block|<user>|<name>,<name>...
package imserver;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class ImState {
    static final class User {
        String id, password, name, status = "A", text = "", sid;
        long lastSeen;
        Socket push;
        final List<String> queue = new ArrayList<>(), requests = new ArrayList<>(), blocked = new ArrayList<>();
        final Map<String, ContactList> lists = new LinkedHashMap<>();
    }

    static final class ContactList {
        String id, name;
        final List<String> members = new ArrayList<>();
    }

    static final class Room {
        String key, name, topic;
        final Map<String, String> members = new LinkedHashMap<>(); // user -> alias
    }

    static final class Invitation {
        String id, room, from, to;
    }

    int port = 8765;
    private int timeout = 120;
    private int nextInvitation = 1;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new LinkedHashMap<>();
    private final List<String[]> notices = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Random random = new Random();

    static ImState load(String file) throws IOException {
        ImState st = new ImState();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "port": st.port = Integer.parseInt(f[1]); break;
                case "timeout": st.timeout = Integer.parseInt(f[1]); break;
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.password = f[2];
                    u.name = f.length > 3 ? f[3] : f[1];
                    st.users.put(u.id, u);
                    break;
                }
                case "list": {
                    ContactList l = new ContactList();
                    l.id = f[2];
                    l.name = f[3];
                    for (String m : f[4].split(",")) if (!m.trim().isEmpty()) l.members.add(m.trim());
                    st.users.get(f[1]).lists.put(l.id, l);
                    break;
                }
                case "room": {
                    Room r = new Room();
                    r.key = f[1];
                    r.name = f[2];
                    r.topic = f.length > 3 ? f[3] : "";
                    st.rooms.put(r.key, r);
                    break;
                }
                case "invite": st.invite(f[1], f[2], f[3]); break;
                case "notice": st.notices.add(new String[] {f[1], f[2], f[3]}); break;
                case "request": st.users.get(f[1]).requests.add(f[2]); break;
                case "block": st.users.get(f[1]).blocked.addAll(Arrays.asList(f[2].split(","))); break;
                default: throw new IOException("unknown line: " + line);
            }
        }
        return st;
    }

    /** Answers one HTTP body: the requests joined by " & ", answered in order and joined the same way. */
    synchronized String handleBatch(String sid, String body) {
        StringBuilder out = new StringBuilder();
        for (String req : body.split(" & (?=WV12)")) {
            req = req.trim();
            if (req.length() < 6 || !req.startsWith("WV12")) continue;
            int space = req.indexOf(' ');
            String op = req.substring(4, 6);
            String id = space < 0 ? req.substring(6) : req.substring(6, space);
            Map<String, String> f = fields(space < 0 ? "" : req.substring(space + 1));
            String answer = handle(sid, op, id, f);
            if (answer.length() > 0) out.append(out.length() > 0 ? " & " : "").append(answer);
        }
        return out.toString();
    }

    private String handle(String sid, String op, String id, Map<String, String> f) {
        if (op.equals("LR")) return login(id, f.get("UN"), f.get("PW"));
        User u = sessions.get(sid);
        if (u == null) return "WV12DI" + id + " ST=(604," + q("Session expired") + ")";
        u.lastSeen = System.currentTimeMillis();
        switch (op) {
            case "GL": {
                StringBuilder sb = new StringBuilder("WV12LG" + id + " ");
                if (!u.lists.isEmpty()) {
                    sb.append("CL=(").append(String.join(",", u.lists.keySet())).append(")");
                    sb.append(" DL=").append(u.lists.keySet().iterator().next());
                }
                return sb.toString();
            }
            case "GM": {
                ContactList l = u.lists.get(f.get("CL"));
                if (l == null) return "WV12ML" + id + " ST=404";
                List<String> pairs = new ArrayList<>();
                for (String m : l.members) {
                    User c = users.get(m);
                    pairs.add("(" + q(c != null ? c.name : m) + ",wv:" + m + ")");
                }
                return "WV12ML" + id + " CP=((NM," + q(l.name) + ")) UN=("
                        + (pairs.isEmpty() ? "\"\"" : String.join(",", pairs)) + ")";
            }
            case "GB": {
                StringBuilder sb = new StringBuilder("WV12BG" + id + " BU=T");
                if (!u.blocked.isEmpty()) {
                    List<String> names = new ArrayList<>();
                    for (String b : u.blocked) names.add("(" + q(users.containsKey(b) ? users.get(b).name : b) + ",wv:" + b + ")");
                    sb.append(" BL=(wv:").append(String.join(",wv:", u.blocked)).append(") BS=(").append(String.join(",", names)).append(")");
                }
                return sb.toString();
            }
            case "PQ": {
                List<String> people = new ArrayList<>();
                for (String c : contactsOf(u)) people.add(presence(c));
                if (people.isEmpty()) return "WV12ST" + id + " ST=200";
                return "WV12PN" + id + " PR=(" + String.join(",", people) + ")";
            }
            case "UP": {
                String st = f.getOrDefault("ST", "A;");
                int semi = st.indexOf(';');
                u.status = semi < 0 ? st : st.substring(0, semi);
                u.text = semi < 0 ? "" : st.substring(semi + 1);
                presenceChanged(u);
                return "WV12ST" + id + " ST=200";
            }
            case "SM": return send(u, id, f.get("RC"), f.getOrDefault("MC", ""));
            case "PO": {
                String all = String.join(" & ", u.queue);
                u.queue.clear();
                return all;
            }
            case "KA": return "WV12AK" + id + " KA=" + timeout;
            case "SR": return search(id, f.get("SM"), f.getOrDefault("SV", "").toLowerCase());
            case "JG": {
                Room r = rooms.get(f.get("GI"));
                if (r == null) return "WV12ST" + id + " ST=(404," + q("Unknown room") + ")";
                r.members.put(u.id, f.getOrDefault("AL", u.name));
                List<String> joined = new ArrayList<>();
                for (Map.Entry<String, String> e : r.members.entrySet()) {
                    joined.add("(" + q(e.getValue()) + ",wv:" + e.getKey() + ")");
                }
                return "WV12GJ" + id + " JU=(" + String.join(",", joined) + ")";
            }
            case "CL": {
                Room r = rooms.get(f.get("GI"));
                if (r != null) r.members.remove(u.id);
                return "WV12ST" + id + " ST=200";
            }
            case "IR": {
                Invitation inv = invitations.get(f.get("II"));
                if (inv == null || !inv.to.equals(u.id)) return "WV12ST" + id + " ST=(404," + q("Unknown invitation") + ")";
                invitations.remove(inv.id);
                return "WV12ST" + id + " ST=200";
            }
            case "IN": {
                String to = f.get("UI");
                if (!rooms.containsKey(f.get("GI")) || !users.containsKey(to)) {
                    return "WV12ST" + id + " ST=(404," + q("Unknown room or user") + ")";
                }
                invite(f.get("GI"), u.id, to);
                return "WV12ST" + id + " ST=200";
            }
            case "LO":
                logout(u);
                return "WV12ST" + id + " ST=200";
            default:
                return "WV12ST" + id + " ST=(405," + q("Unknown request " + op) + ")";
        }
    }

    private String login(String id, String name, String password) {
        User u = users.get(name);
        if (u == null || !u.password.equals(password)) {
            return "WV12ST" + id + " ST=(902," + q("Wrong user or password") + ")";
        }
        if (u.sid != null) logout(u);
        u.sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        u.lastSeen = System.currentTimeMillis();
        sessions.put(u.sid, u);
        for (Invitation inv : invitations.values()) {
            if (inv.to.equals(u.id)) u.queue.add(invitationNotice(inv));
        }
        for (java.util.Iterator<String[]> i = notices.iterator(); i.hasNext();) {
            String[] notice = i.next();
            if (notice[0].equals(u.id)) {
                u.queue.add("WV12NM0 SM=((" + q(notice[1]) + "," + q(notice[1]) + ")) MC=" + q(notice[2]) + " DT="
                        + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()));
                i.remove();
            }
        }
        for (String from : u.requests) u.queue.add("WV12PR0 UI=wv:" + from);
        u.requests.clear();
        presenceChanged(u);
        System.out.println("login " + u.id);
        return "WV12RL" + id + " SI=" + u.sid;
    }

    private void logout(User u) {
        System.out.println("logout " + u.id);
        sessions.remove(u.sid);
        u.sid = null;
        if (u.push != null) {
            try {
                u.push.close();
            } catch (IOException ignored) {
            }
            u.push = null;
        }
        for (Room r : rooms.values()) r.members.remove(u.id);
        presenceChanged(u);
    }

    synchronized void expireSessions() {
        long limit = System.currentTimeMillis() - timeout * 1000L;
        for (User u : new ArrayList<>(sessions.values())) {
            if (u.lastSeen < limit) logout(u);
        }
    }

    synchronized void touch(String sid) {
        User u = sessions.get(sid);
        if (u != null) u.lastSeen = System.currentTimeMillis();
    }

    synchronized boolean attachPush(String sid, Socket s) {
        User u = sessions.get(sid);
        if (u == null) return false;
        u.push = s;
        if (!u.queue.isEmpty()) notifyPush(u);
        return true;
    }

    synchronized void detachPush(String sid, Socket s) {
        User u = sessions.get(sid);
        if (u != null && u.push == s) u.push = null;
    }

    void write(Socket s, String line) {
        try {
            synchronized (s) {
                s.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void notifyPush(User u) {
        if (u.push != null) write(u.push, "WVCI 1.2 " + u.sid);
    }

    private void enqueue(User u, String item) {
        u.queue.add(item);
        if (u.sid != null) notifyPush(u);
    }

    private String send(User u, String id, String to, String text) {
        String time = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
        Room r = rooms.get(to);
        if (r != null) {
            if (!r.members.containsKey(u.id)) return "WV12MS" + id + " ST=(403," + q("Not in room") + ")";
            for (String m : r.members.keySet()) {
                if (!m.equals(u.id)) {
                    enqueue(users.get(m), "WV12NM0 SG=" + r.key + " MC=" + q(r.members.get(u.id) + ": " + text) + " DT=" + time);
                }
            }
            return "WV12MS" + id + " ST=200";
        }
        User target = users.get(to);
        if (target == null) return "WV12MS" + id + " ST=(404," + q("Unknown recipient") + ")";
        enqueue(target, "WV12NM0 SE=wv:" + u.id + " MC=" + q(text) + " DT=" + time);
        return "WV12MS" + id + " ST=200";
    }

    private String search(String id, String mode, String text) {
        List<String> hits = new ArrayList<>();
        if ("R".equals(mode)) {
            for (Room r : rooms.values()) {
                if (r.key.toLowerCase().contains(text) || r.name.toLowerCase().contains(text)) {
                    hits.add("(" + r.key + ",F," + q(r.name) + ",()," + q(r.topic) + ")");
                }
            }
        } else {
            for (User c : users.values()) {
                if (c.id.toLowerCase().contains(text) || c.name.toLowerCase().contains(text)) {
                    hits.add("(wv:" + c.id + ",F," + q(c.name) + ",()," + q(c.sid != null ? c.text : "") + ")");
                }
            }
        }
        return "WV12SY" + id + " " + (hits.isEmpty() ? "" : "SQ=(" + String.join(",", hits) + ")");
    }

    private void invite(String room, String from, String to) {
        Invitation inv = new Invitation();
        inv.id = "inv" + nextInvitation++;
        inv.room = room;
        inv.from = from;
        inv.to = to;
        invitations.put(inv.id, inv);
        User u = users.get(to);
        if (u != null && u.sid != null) enqueue(u, invitationNotice(inv));
    }

    private static String invitationNotice(Invitation inv) {
        return "WV12IU0 II=" + inv.id + " IT=GR SE=wv:" + inv.from + " GI=" + inv.room;
    }

    /** The user ids in any of u's contact lists, each once. */
    private List<String> contactsOf(User u) {
        List<String> ids = new ArrayList<>();
        for (ContactList l : u.lists.values()) {
            for (String m : l.members) if (!ids.contains(m)) ids.add(m);
        }
        return ids;
    }

    /** One person of a presence list: online state, and status with its text while online. */
    private String presence(String id) {
        User c = users.get(id);
        if (c == null || c.sid == null) return "(wv:" + id + ",((OS,T,F)))";
        return "(wv:" + id + ",((OS,T,T),(ST,T," + q(c.status + ";" + c.text) + ")))";
    }

    /** Tells every logged-in user who lists u about u's presence. */
    private void presenceChanged(User u) {
        for (User watcher : users.values()) {
            if (watcher != u && watcher.sid != null && contactsOf(watcher).contains(u.id)) {
                enqueue(watcher, "WV12PN0 PR=(" + presence(u.id) + ")");
            }
        }
    }

    /** A quoted value; quotes inside are doubled. */
    private static String q(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** The fields of a request: TAG=value, TAG="quoted ""text""" or TAG alone, separated by spaces. */
    private static Map<String, String> fields(String s) {
        Map<String, String> f = new HashMap<>();
        int i = 0;
        while (i + 2 <= s.length()) {
            String tag = s.substring(i, i + 2);
            i += 2;
            if (i >= s.length() || s.charAt(i) != '=') {
                f.put(tag, "");
                i++;
                continue;
            }
            i++;
            StringBuilder v = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length()) {
                    char c = s.charAt(i++);
                    if (c == '"') {
                        if (i < s.length() && s.charAt(i) == '"') {
                            v.append('"');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        v.append(c);
                    }
                }
            } else {
                while (i < s.length() && s.charAt(i) != ' ') v.append(s.charAt(i++));
            }
            f.put(tag, v.toString());
            i++;
        }
        return f;
    }
}
