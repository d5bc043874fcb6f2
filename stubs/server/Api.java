/* Stand-in, written for this project, for the app's own API server (see AppServer): accounts,
 * families and members, locations, check-ins, messages, invites, on-demand locating and photos, kept in
 * memory. Replies are JSON objects with an int Status and a Message; a missing or unknown
 * oauth_token answers Status 401. Purchases are declined until a test's own call sets the family
 * paid. */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

class Api {
    private static final String V1 = "/api/mobile", V2 = "/api/mobile/v2";
    /** Paths no HTTP request has (they lack the leading slash): only a test's own call reaches them. */
    static final String SET_PAID = "setPaid", INVITE_TOKEN = "inviteToken", MESSAGES = "messages", ACCEPT_INSTANT = "acceptInstant",
            CRASH_REPORTS = "crashReports";
    private static final int FREE_INSTANT_UPDATES = 3;
    /** How long an on-demand locate waits for the member's phone to save a location. */
    private static final long LOCATE_TIMEOUT_MS = 60000;

    static class Family {
        String pin;
        final List<Member> members = new ArrayList<Member>();
        boolean paid;
        int freeLeft = FREE_INSTANT_UPDATES;
        /** Messages sent to the family: from (user id), message, to (user ids, null for everyone). */
        final List<Object> messages = new ArrayList<Object>();
    }

    static class Member {
        final String id = UUID.randomUUID().toString();
        Family family;
        String first = "", last = "", pin, email, phone, password, status;
        boolean admin;
        long statusTime;
        /** so, sh, sp, sf: offenders, hospitals, police, fire shown on the map. */
        final int[] map = {1, 1, 1, 1};
        byte[] photo;
        int photoVersion;
        /** Saved points: latitude, longitude, accuracy, time in seconds. */
        final List<double[]> points = new ArrayList<double[]>();
        Map<String, Object> appDevice, instantDevice;
    }

    /** An invitation mailed to an email address; its token signs the member in (exchangeToken). */
    static class Invite {
        Member member, admin;
        long time;
        final String token = UUID.randomUUID().toString().replace("-", "");
    }

    private static final Map<String, Member> members = new HashMap<String, Member>();
    private static final Map<String, Family> families = new HashMap<String, Family>();
    private static final Map<String, Member> tokens = new HashMap<String, Member>();
    private static final Map<String, Invite> invites = new HashMap<String, Invite>();
    private static final Map<String, Object[]> locates = new HashMap<String, Object[]>();
    /** Crash reports posted to the crash-log host (api.crashlogs.example): each report's form fields. */
    private static final List<Object> crashReports = new ArrayList<Object>();
    private static final Random random = new Random();

    static synchronized Map<String, Object> call(String path, Map<String, String> p, byte[] upload) {
        String login = p.getOrDefault("login", "").trim();
        switch (path) {
            case SET_PAID:
                members.get(p.get("userId")).family.paid = true;
                return reply(200, "Paid");
            case ACCEPT_INSTANT:
                members.get(p.get("userId")).instantDevice.put("status", "A");
                return reply(200, "Accepted");
            case INVITE_TOKEN: {
                Invite i = invites.get(p.get("email").toLowerCase(Locale.US));
                return reply(i == null ? 404 : 200, "Invite", "Token", i == null ? null : i.token);
            }
            case MESSAGES: return reply(200, "Messages", "Messages", members.get(p.get("userId")).family.messages);
            case CRASH_REPORTS: return reply(200, "Crash reports", "Reports", crashReports);
            case V1 + "/logAndroidNotice":
                crashReports.add(new LinkedHashMap<String, String>(p));
                return reply(200, "Report received");
            case V2 + "/signup": return signUp(login, p);
            case V2 + "/login": {
                Member m = find(login, p.get("password"));
                return m == null ? reply(403, "Wrong login or password") : signIn(m, "Signed in");
            }
            case V1 + "/checkLogin": return checkLogin(find(login, p.get("password")));
            case V2 + "/getLoginType": return loginType(login);
            case V2 + "/exchangeToken": {
                String token = p.getOrDefault("token", "");
                for (Iterator<Invite> it = invites.values().iterator(); it.hasNext();) {
                    Invite i = it.next();
                    if (token.endsWith(i.token) && members.containsKey(i.member.id)) {
                        it.remove();
                        return signIn(i.member, "Signed in");
                    }
                }
                return reply(404, "This link has expired");
            }
            case V1 + "/forgotPassword": {
                String email = p.getOrDefault("email", "").trim();
                return account(email) == null ? reply(404, "No account uses " + email)
                        : reply(200, "Instructions to reset your password were sent to " + email);
            }
            case V2 + "/associatePassword": return associatePassword(login, p);
            case V2 + "/sendConfirmInvite": {
                Invite i = invites.get(p.getOrDefault("email", "").trim().toLowerCase(Locale.US));
                if (i == null) return reply(404, "No invite is waiting for " + p.get("email"));
                i.time = System.currentTimeMillis();
                return reply(200, "The invite was sent again");
            }
            default:
        }
        Member me = tokens.get(p.get("oauth_token"));
        if (me == null) return path.startsWith(V1 + "/") ? reply(401, "Please sign in again") : null;
        if (path.startsWith(V1 + "/purchase")) return me.family.paid ? reply(200, "Order placed") : reply(402, "Payment declined");
        Member m = members.get(p.getOrDefault("userId", p.get("UserId")));
        if (m != null && m.family != me.family) m = null;
        switch (path) {
            case V1 + "/getFamilyInfo": return familyInfo(me, p);
            case V1 + "/saveLocation":
                save(me, p);
                return reply(200, "Location saved");
            case V1 + "/sendStatusMessage": {
                String status = p.get("status"), message = empty(p.get("message"));
                if (message != null) {
                    save(me, p);
                    Object to = p.get("receiverIds") == null ? null : AppServer.parse(p.get("receiverIds"));
                    me.family.messages.add(map("from", me.id, "message", message, "to", to));
                    return reply(200, "Message sent");
                }
                if (!"S".equals(status) && !"H".equals(status) && !"U".equals(status)) return reply(400, "Unknown status");
                save(me, p);
                me.status = status;
                me.statusTime = System.currentTimeMillis() / 1000;
                return reply(200, "H".equals(status) ? "Your family was alerted" : "Your family was told you are safe");
            }
            case V1 + "/registerDevice":
                me.appDevice = map("type", p.getOrDefault("device_type", "android"), "odl", "A");
                return reply(200, "Device registered");
            case V2 + "/addFamilyMember": {
                if (p.getOrDefault("name", "").trim().isEmpty()) return reply(400, "Enter a name");
                m = newMember(me.family, p.get("name"));
                m.email = empty(p.get("email"));
                m.phone = empty(p.get("phone"));
                return reply(200, "Member added", "userId", m.id);
            }
            case V2 + "/inviteNewFamilyMembers": {
                List<Object> added = new ArrayList<Object>();
                for (Object o : (List<?>) AppServer.parse(p.getOrDefault("family", "[]"))) {
                    Map<?, ?> person = (Map<?, ?>) o;
                    m = newMember(me.family, (String) person.get("name"));
                    List<?> emails = (List<?>) person.get("email"), phones = (List<?>) person.get("phone");
                    m.phone = phones == null || phones.isEmpty() ? null : (String) phones.get(0);
                    if (emails != null && !emails.isEmpty()) invite(me, m, (String) emails.get(0));
                    added.add(map("name", person.get("name")));
                }
                return reply(200, "Invites sent", "family", added);
            }
            case V2 + "/pollLocationUpdate": {
                Object[] locate = locates.get(p.get("transactionId"));
                if (locate == null) return reply(404, "Unknown transaction");
                List<double[]> points = ((Member) locate[0]).points;
                long start = (Long) locate[1];
                int state = !points.isEmpty() && points.get(points.size() - 1)[3] * 1000 >= start - 1000 ? 1
                        : System.currentTimeMillis() - start < LOCATE_TIMEOUT_MS ? 2 : 3;
                return reply(200, state == 1 ? "Located" : state == 2 ? "Locating" : "Could not locate", "LocationStatus", state);
            }
            default:
        }
        if (m == null) return reply(404, "No such member in your family");
        final Member gone = m;
        switch (path) {
            case V2 + "/deleteFamilyMember":
                members.remove(m.id);
                m.family.members.remove(m);
                tokens.values().removeIf(x -> x == gone);
                invites.values().removeIf(i -> i.member == gone);
                return reply(200, "Member deleted");
            case V2 + "/editFamilyMember": return edit(m, p);
            case V1 + "/getLocationHistory": return history(m);
            case V2 + "/sendMergeInvite":
            case V2 + "/sendInviteMyself":
                if (empty(p.get("phone")) != null) m.phone = p.get("phone");
                if (empty(p.get("email")) != null) invite(me, m, p.get("email").trim());
                return reply(200, "Invite sent");
            case V2 + "/startLocationUpdate": {
                if (m.appDevice == null && !me.family.paid) {
                    if (me.family.freeLeft < 1) return reply(402, "No free instant updates left");
                    me.family.freeLeft--;
                }
                String id = UUID.randomUUID().toString();
                locates.put(id, new Object[] {m, System.currentTimeMillis()});
                return reply(200, "Locating " + m.first, "TransactionId", id);
            }
            case V2 + "/startRequestCheckin":
                return reply(200, "Check-in request sent to " + m.first, "TransactionId", UUID.randomUUID().toString());
            case V1 + "/sendInstantUpdateInvite":
            case V1 + "/resendInstantUpdateInvite":
                if (path.contains("resend") && m.instantDevice == null) return reply(404, "No instant update invite to resend");
                if (empty(p.get("phoneNumber")) == null) return reply(400, "Enter a phone number");
                m.instantDevice = map("type", "instant", "status", "P", "token", p.get("phoneNumber"), "odl", "S");
                return reply(200, "Invite sent to " + p.get("phoneNumber"));
            case V1 + "/uploadImage":
                if (upload == null || upload.length == 0) return reply(400, "No image");
                m.photo = upload;
                m.photoVersion++;
                return reply(200, "Photo saved");
            default:
                return null;
        }
    }

    static synchronized byte[] photo(String userId) {
        Member m = members.get(userId);
        return m == null ? null : m.photo;
    }

    static Map<String, Object> reply(int status, String message, Object... more) {
        Map<String, Object> reply = map("Status", status, "Message", message);
        reply.putAll(map(more));
        return reply;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String empty(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static Member newMember(Family family, String name) {
        if (family == null) {
            family = new Family();
            do family.pin = String.valueOf(100000 + random.nextInt(900000)); while (families.containsKey(family.pin));
            families.put(family.pin, family);
        }
        Member m = new Member();
        m.family = family;
        do m.pin = String.valueOf(1000 + random.nextInt(9000)); while (find(family.pin, m.pin) != null);
        setName(m, name);
        family.members.add(m);
        members.put(m.id, m);
        return m;
    }

    private static void setName(Member m, String name) {
        String[] parts = (name == null ? "" : name.trim()).split("\\s+", 2);
        m.first = parts[0];
        m.last = parts.length > 1 ? parts[1] : "";
    }

    /** The member whose login is this email, that is who has a password. */
    private static Member account(String email) {
        for (Member m : members.values()) {
            if (m.password != null && email.equalsIgnoreCase(m.email)) return m;
        }
        return null;
    }

    /** Signs in by email and password, or by family PIN and personal PIN. */
    private static Member find(String login, String password) {
        if (password == null) return null;
        Member m = account(login);
        if (m != null) return password.equals(m.password) ? m : null;
        Family family = families.get(login);
        if (family != null) {
            for (Member x : family.members) if (password.equals(x.pin)) return x;
        }
        return null;
    }

    private static Member admin(Family family) {
        for (Member m : family.members) if (m.admin) return m;
        return family.members.get(0);
    }

    private static Map<String, Object> signIn(Member m, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, m);
        return reply(200, message, "UserId", m.id, "Token", token, "TokenSecret", UUID.randomUUID().toString().replace("-", ""));
    }

    private static Map<String, Object> signUp(String login, Map<String, String> p) {
        String password = p.getOrDefault("password", "");
        if (login.isEmpty() || password.isEmpty()) return reply(400, "Enter an email and a password");
        if (!password.equals(p.get("confirm_password"))) return reply(400, "The passwords do not match");
        if (account(login) != null || families.containsKey(login)) return reply(409, "An account already uses " + login);
        Member m = null;
        for (Member x : members.values()) if (login.equalsIgnoreCase(x.email)) m = x;
        if (m == null) {
            m = newMember(null, p.getOrDefault("name", ""));
            m.admin = true;
        } else if (empty(p.get("name")) != null) {
            setName(m, p.get("name"));
        }
        m.email = login;
        m.password = password;
        if (empty(p.get("phone")) != null) m.phone = p.get("phone").trim();
        invites.remove(login.toLowerCase(Locale.US));
        return signIn(m, "Welcome");
    }

    private static Map<String, Object> checkLogin(Member m) {
        if (m == null) return reply(403, "Wrong login or password");
        List<Object> family = new ArrayList<Object>();
        for (Member x : m.family.members) family.add(map("FirstName", x.first, "LastName", x.last, "PersonalPin", x.pin));
        return reply(200, "OK", "IsAdmin", m.admin, "Family", family, "FamilyPin", m.family.pin, "PersonalPin", m.pin);
    }

    /** 1 an email account, 2 a family PIN, 3 nothing (an account can be made), 4 an invite waits. */
    private static Map<String, Object> loginType(String login) {
        Member m = account(login);
        if (m != null) {
            Member admin = admin(m.family);
            return reply(200, "OK", "LoginType", 1, "FirstName", m.first, "AdminFirstName", admin.first, "AdminLastName", admin.last);
        }
        if (families.containsKey(login)) return reply(200, "OK", "LoginType", 2);
        Invite i = invites.get(login.toLowerCase(Locale.US));
        if (i == null || !members.containsKey(i.member.id)) return reply(200, "OK", "LoginType", 3);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        return reply(200, "OK", "LoginType", 4, "FirstName", i.member.first, "InviteFirstName", i.member.first,
                "InviteLastName", i.member.last, "AdminFirstName", i.admin.first, "AdminLastName", i.admin.last,
                "InviteDate", date.format(i.time), "InviteZone", "+0000");
    }

    private static Map<String, Object> associatePassword(String login, Map<String, String> p) {
        Member m = null;
        for (Member x : members.values()) if (login.equalsIgnoreCase(x.email)) m = x;
        if (m == null) return reply(404, "No member uses " + login);
        boolean adminOk = false;
        for (Member x : m.family.members) adminOk |= x.admin && x.password != null && x.password.equals(p.get("admin_password"));
        if (!adminOk) return reply(403, "Wrong admin password");
        String password = p.getOrDefault("new_password", "");
        if (password.isEmpty() || !password.equals(p.get("confirm_password"))) return reply(400, "The passwords do not match");
        if (account(login) != null && account(login) != m) return reply(409, "An account already uses " + login);
        m.password = password;
        return reply(200, "Password set");
    }

    private static void invite(Member admin, Member m, String email) {
        Invite i = new Invite();
        i.member = m;
        i.admin = admin;
        i.time = System.currentTimeMillis();
        if (m.email == null) m.email = email;
        invites.put(email.toLowerCase(Locale.US), i);
    }

    /** Keeps the point sent with the location params, if any; its time is now less its age. */
    private static void save(Member me, Map<String, String> p) {
        if (p.get("lat") == null || p.get("lon") == null) return;
        long age = Long.parseLong(p.getOrDefault("locage", "0"));
        me.points.add(new double[] {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")),
                Double.parseDouble(p.getOrDefault("accuracy", "0")), (System.currentTimeMillis() - age) / 1000});
    }

    private static Map<String, Object> familyInfo(Member me, Map<String, String> p) {
        save(me, p);
        List<Object> list = new ArrayList<Object>();
        for (Member m : me.family.members) list.add(member(m));
        return reply(200, "OK", "FamilyMemberInfo", list,
                "Map", map("so", me.map[0], "sh", me.map[1], "sp", me.map[2], "sf", me.map[3]),
                "InstantUpdate", map("price", "$4.99", "left", me.family.freeLeft, "paid", me.family.paid),
                "HostPart", AppServer.PHOTO_HOST);
    }

    /** One entry of FamilyMemberInfo: every key the app reads, sections it has no data for null. */
    private static Map<String, Object> member(Member m) {
        List<Object> comm = new ArrayList<Object>(), devices = new ArrayList<Object>();
        if (m.phone != null) comm.add(map("channel", "Voice", "value", m.phone, "type", "mobile"));
        if (m.email != null && m.password == null) comm.add(map("channel", "Email", "value", m.email, "type", "home"));
        if (m.instantDevice != null) devices.add(m.instantDevice);
        if (m.appDevice != null) devices.add(m.appDevice);
        double[] at = m.points.isEmpty() ? null : m.points.get(m.points.size() - 1);
        return map("id", m.id, "firstName", m.first, "lastName", m.last, "personalPin", m.pin, "sex", "",
                "birthday", null, "isAdmin", m.admin, "deviceEnabled", true, "status", m.status,
                "st", m.status == null ? null : m.statusTime, "email", m.password == null ? null : m.email,
                "picFileName", m.photo == null ? null : V1 + "/photo/" + m.id + "?v=" + m.photoVersion,
                "Devices", devices, "PersonalMessage", null, "MedicalInfo", null,
                "LocationInfo", at == null ? null : List.of(map("lat", at[0], "lon", at[1], "accuracy", at[2],
                        "lt", (long) at[3], "address1", null, "address2", null)),
                "AddressInfo", null, "CommunicationInfo", comm, "PhysicianInfo", null);
    }

    /** Newest first; each point lasts until the next one, the newest until now. */
    private static Map<String, Object> history(Member m) {
        if (m.points.isEmpty()) return reply(200, "OK", "LocationHistory", null);
        List<Object> list = new ArrayList<Object>();
        long until = System.currentTimeMillis() / 1000;
        for (int i = m.points.size() - 1; i >= 0; i--) {
            double[] at = m.points.get(i);
            list.add(map("lat", at[0], "lon", at[1], "locTimestamp", (long) at[3], "locDelta", until - (long) at[3],
                    "address1", null, "address2", null));
            until = (long) at[3];
        }
        return reply(200, "OK", "LocationHistory", list);
    }

    private static Map<String, Object> edit(Member m, Map<String, String> p) {
        if (p.containsKey("new_password")) {
            if (m.password != null && !m.password.equals(p.get("old_password"))) return reply(403, "The current password is wrong");
            if (p.get("new_password").isEmpty() || !p.get("new_password").equals(p.get("confirm_new_password"))) {
                return reply(400, "The new passwords do not match");
            }
        }
        String email = p.containsKey("new_email") ? p.get("new_email").trim() : empty(p.get("email"));
        if (p.containsKey("new_email") && (email.isEmpty() || !email.equals(p.getOrDefault("confirm_new_email", "").trim()))) {
            return reply(400, "The emails do not match");
        }
        boolean login = m.password != null || p.containsKey("new_password");
        if (email != null && login && account(email) != null && account(email) != m) {
            return reply(409, "An account already uses " + email);
        }
        if (p.containsKey("new_password")) m.password = p.get("new_password");
        if (email != null || p.containsKey("email") && m.password == null) m.email = email;
        String[] mapKeys = {"map_offender", "map_hospital", "map_police", "map_fire"};
        for (int i = 0; i < mapKeys.length; i++) {
            if (p.containsKey(mapKeys[i])) m.map[i] = "1".equals(p.get(mapKeys[i])) ? 1 : 0;
        }
        if (p.containsKey("name")) setName(m, p.get("name"));
        if (p.containsKey("first_name")) m.first = p.get("first_name").trim();
        if (p.containsKey("last_name")) m.last = p.get("last_name").trim();
        if (p.containsKey("phone")) m.phone = empty(p.get("phone"));
        if (p.containsKey("admin")) m.admin = "1".equals(p.get("admin"));
        return reply(200, "Saved");
    }
}
