// Stand-in for the clinic's REST server, which cannot be had here: its in-memory state and the answer of every endpoint.
package clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every answer is computed from this state and the request. All times are epoch seconds; the clinic
 * works in GMT+3, which is also the zone of the journal's "dd.MM.yyyy HH:mm:ss" texts.
 */
final class ClinicState {

    static final ZoneOffset MSK = ZoneOffset.ofHours(3);
    private static final DateTimeFormatter BEGIN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Paths whose data is one object; every other path answers a list, also on an error. */
    private static final Set<String> OBJECT_DATA = Set.of("get_agreement", "get_confirm", "set_confirm",
            "get_doctor_info", "check_appointment", "call_online", "user_reg");
    /** Paths answered without a session. */
    private static final Set<String> PUBLIC = Set.of("login", "signup", "restore", "restore_code", "get_agreement",
            "get_all_areas", "get_all_sites", "get_all_nodes", "get_all_doctors", "get_site_clinics");
    /** Doctor fields only the server uses; get_all_doctors leaves them out. */
    private static final Set<String> DOCTOR_INTERNAL = Set.of("sites", "nodes", "age_from", "age_to", "resume", "free");
    private static final Pattern UA_VERSION = Pattern.compile("Version ([0-9.]+)");

    static final class Account {
        String phone, password, aid, restoreCode, launchKey, pushKey = "";
        final List<JsonObject> patients = new ArrayList<>();
        final Set<String> calls = new HashSet<>();
    }

    static final class Visit {
        int id, patient, doctor, site, node, area, minutes, cancelable, remote, invite, assessed, polls;
        long begin;
        String recommend = "", mode, pwd;
    }

    static final class Slot {
        final int doctor, site;
        final long begin, end;

        Slot(int doctor, int site, long begin, long end) {
            this.doctor = doctor;
            this.site = site;
            this.begin = begin;
            this.end = end;
        }
    }

    /** A review or a question, with the clinic's answer or null. */
    static final class Note {
        int id, patient;
        String text;
        long date;
        JsonObject answer;
    }

    /** One way the choices can be met: a doctor giving a node (of an area) at a site. */
    private static final class Combo {
        final int area, node, site, doctor;

        Combo(int area, int node, int site, int doctor) {
            this.area = area;
            this.node = node;
            this.site = site;
            this.doctor = doctor;
        }
    }

    /** An error code to answer with. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, JsonObject> areas = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> sites = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> doctors = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Visit> visits = new ArrayList<>();
    private final List<Slot> slots = new ArrayList<>();
    private final List<Note> reviews = new ArrayList<>();
    private final List<Note> questions = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> cookies = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    /** The session of the request being answered. */
    private String current;
    private int lastId;

    ClinicState() {
        try (Reader reader = new InputStreamReader(
                ClinicState.class.getResourceAsStream("/clinicserver/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("areas")) areas.put(i(e, "area_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("nodes")) nodes.put(i(e, "node_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("sites")) sites.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("doctors")) doctors.put(i(e, "id"), e.getAsJsonObject());
        lastId = 9000;
        LocalDate today = LocalDate.now(MSK);
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = new Account();
            account.phone = a.get("phone").getAsString();
            account.password = a.get("password").getAsString();
            account.aid = a.get("aid").getAsString();
            for (JsonElement p : a.getAsJsonArray("patients")) account.patients.add(p.getAsJsonObject().deepCopy());
            accounts.add(account);
            for (JsonElement v : a.getAsJsonArray("visits")) {
                JsonObject o = v.getAsJsonObject();
                Visit visit = new Visit();
                visit.id = i(o, "id");
                visit.patient = i(o, "patient");
                visit.doctor = i(o, "doctor");
                visit.site = i(o, "site");
                visit.node = i(o, "node");
                visit.area = i(nodes.get(visit.node), "node_area");
                visit.begin = at(today, i(o, "day"), o.get("time").getAsString());
                visit.minutes = seed.getAsJsonObject("slots").get("minutes").getAsInt();
                visit.cancelable = i(o, "is_cancelable");
                visit.remote = i(o, "is_remote");
                visit.invite = i(o, "is_invite");
                visit.assessed = i(o, "assessed");
                visit.recommend = s(o, "recommend");
                visit.pwd = token(10);
                visits.add(visit);
            }
            readNotes(a.getAsJsonArray("reviews"), reviews, today);
            readNotes(a.getAsJsonArray("questions"), questions, today);
        }
        makeSlots(today);
    }

    private void readNotes(JsonArray seeded, List<Note> into, LocalDate today) {
        for (JsonElement e : seeded) {
            JsonObject o = e.getAsJsonObject();
            Note note = new Note();
            note.id = i(o, "id");
            note.patient = i(o, "patient");
            note.text = s(o, "text");
            note.date = at(today, i(o, "day"), "12:00");
            if (o.has("answer")) {
                JsonObject a = o.getAsJsonObject("answer");
                long date = at(today, i(a, "day"), "15:00");
                JsonObject answer = new JsonObject();
                answer.addProperty("co_id", i(a, "co_id"));
                answer.addProperty("html", a.get("html").getAsBoolean());
                answer.addProperty("co_text", s(a, "co_text"));
                answer.addProperty("co_date", date);
                answer.addProperty("co_sent", stamp(date));
                answer.addProperty("co_pubsubj", i(a, "co_pubsubj"));
                answer.addProperty("cni_readon", a.get("read").getAsBoolean() ? stamp(date + 3600) : "");
                note.answer = answer;
            }
            into.add(note);
        }
    }

    /**
     * Free slots for the next days, Sundays off. A doctor at several sites works at one of them a
     * day, in turn. Slots taken by the seeded upcoming visits are left out.
     */
    private void makeSlots(LocalDate today) {
        JsonObject conf = seed.getAsJsonObject("slots");
        int days = conf.get("days").getAsInt();
        long length = conf.get("minutes").getAsLong() * 60;
        for (JsonObject doctor : doctors.values()) {
            if (i(doctor, "dismiss") != 0 || (doctor.has("free") && !doctor.get("free").getAsBoolean())) continue;
            List<Integer> where = ints(doctor.get("sites"));
            for (int day = 0; day < days; day++) {
                if (today.plusDays(day).getDayOfWeek() == DayOfWeek.SUNDAY) continue;
                int site = where.get(day % where.size());
                for (JsonElement time : conf.getAsJsonArray("times")) {
                    long begin = at(today, day, time.getAsString());
                    if (taken(i(doctor, "id"), begin)) continue;
                    slots.add(new Slot(i(doctor, "id"), site, begin, begin + length));
                }
            }
        }
    }

    private boolean taken(int doctor, long begin) {
        for (Visit v : visits) if (v.invite == 0 && v.doctor == doctor && v.begin == begin) return true;
        return false;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized JsonObject handle(String path, JsonObject body, String cookieSession, String userAgent) {
        boolean object = OBJECT_DATA.contains(path);
        try {
            Account account = null;
            if (!PUBLIC.contains(path)) {
                account = session(body, cookieSession);
                if (account == null) throw new Fail(1);
            }
            switch (path) {
                case "login": return login(body, userAgent);
                case "signup": return signup(body);
                case "restore": return restore(body);
                case "restore_code": return restoreCode(body);
                case "set_password": return setPassword(account, body);
                case "get_agreement": return ok(obj("agreement", seed.get("agreement").getAsString()));
                case "get_all_areas": return ok(list(areas.values(), null));
                case "get_all_nodes": return ok(list(nodes.values(), null));
                case "get_all_sites": return ok(list(sites.values(), Set.of("clinic_id")));
                case "get_all_doctors": return ok(list(doctors.values(), DOCTOR_INTERNAL));
                case "get_site_clinics": return siteClinics();
                case "set_settings": return setSettings(account, body);
                case "set_city": return setCity(account, body);
                case "logout": return logout(account);
                case "deregister": return deregister(account);
                case "get_areas":
                case "get_nodes":
                case "get_clinics":
                case "get_doctors": return choices(account, path, body);
                case "get_free_intervals": return freeIntervals(account, body);
                case "get_doctor_info": return doctorInfo(body);
                case "get_confirm": return getConfirm(account, body);
                case "set_confirm": return setConfirm(account, body);
                case "check_appointment": return checkAppointment(account, body);
                case "getquick": return quick(account, body);
                case "call": return call(account, body);
                case "cancel_appoint": return cancel(account, body);
                case "get_journal": return journal(account, body, false);
                case "get_history": return journal(account, body, true);
                case "get_schedule": return schedule(account, body);
                case "assess_quality": return assess(account, body);
                case "get_reviews": return notes(account, body, reviews);
                case "get_questions": return notes(account, body, questions);
                case "add_review": return addNote(account, body, reviews);
                case "add_question": return addNote(account, body, questions);
                case "set_reviews_read": return setRead(account, body, reviews);
                case "set_questions_read": return setRead(account, body, questions);
                case "call_online": return callOnline(account, body);
                case "user_reg": return ok(obj("userId", s(body, "user_id")));
                default: throw new Fail(2);
            }
        } catch (Fail f) {
            return reply(f.code, object ? new JsonObject() : new JsonArray());
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private JsonObject login(JsonObject body, String userAgent) {
        Account account = account(s(body, "phone"));
        if (account == null || !account.password.equals(s(body, "password"))) throw new Fail(17);
        account.launchKey = s(body, "launchKey");
        String session = token(32);
        String cookie = token(26);
        sessions.put(session, account);
        cookies.put(cookie, session);
        JsonArray patients = new JsonArray();
        for (JsonObject p : account.patients) {
            JsonObject copy = p.deepCopy();
            copy.remove("schedule");
            patients.add(copy);
        }
        JsonObject reply = ok(patients);
        reply.addProperty("session", session);
        reply.addProperty("PHPSESSID", cookie);
        reply.addProperty("ics", "https://cabinet.clinic.example/ics/" + account.aid + ".ics");
        reply.addProperty("aid", account.aid);
        // Only an app whose User-Agent names a version older than the minimum is told to update.
        String minimum = seed.get("min_version").getAsString();
        Matcher m = UA_VERSION.matcher(userAgent == null ? "" : userAgent);
        if (m.find() && older(m.group(1), minimum)) reply.addProperty("version", minimum);
        return reply;
    }

    private JsonObject signup(JsonObject body) {
        String phone = phone(s(body, "phone"));
        if (account(phone) != null) throw new Fail(9);
        Account account = new Account();
        account.phone = phone;
        account.aid = String.valueOf(++lastId);
        account.password = token(8);
        JsonObject patient = seed.getAsJsonObject("new_patient").deepCopy();
        patient.addProperty("id", ++lastId);
        account.patients.add(patient);
        accounts.add(account);
        send(phone, account.password);
        return ok(ints(Integer.parseInt(account.aid)));
    }

    private JsonObject restore(JsonObject body) {
        Account account = account(s(body, "phone"));
        if (account == null) throw new Fail(10);
        account.restoreCode = String.format("%06d", random.nextInt(1_000_000));
        send(account.phone, account.restoreCode);
        return ok(ints(0));
    }

    private JsonObject restoreCode(JsonObject body) {
        Account account = account(s(body, "phone"));
        if (account == null) throw new Fail(10);
        if (account.restoreCode == null || !account.restoreCode.equals(s(body, "code"))) throw new Fail(7);
        account.restoreCode = null;
        account.password = token(8);
        send(account.phone, account.password);
        return ok(ints(0));
    }

    private JsonObject setPassword(Account account, JsonObject body) {
        if (account != account(s(body, "phone")) || !account.password.equals(s(body, "auth_password"))) throw new Fail(14);
        account.password = s(body, "new_password");
        return ok(ints(0));
    }

    private JsonObject setSettings(Account account, JsonObject body) {
        JsonObject patient = patient(account, i(body, "pacient_id"));
        account.pushKey = s(body, "push_key");
        for (String key : new String[]{"notify_question", "notify_review", "notify_appointment"}) {
            patient.addProperty(key, i(body, key));
        }
        return ok(ints(i(patient, "id")));
    }

    private JsonObject setCity(Account account, JsonObject body) {
        JsonObject patient = patient(account, i(body, "pacient_id"));
        patient.addProperty("region_id", i(body, "city_id"));
        return ok(ints(i(body, "city_id")));
    }

    private JsonObject logout(Account account) {
        endSessions(account, false);
        return ok(new JsonArray());
    }

    private JsonObject deregister(Account account) {
        endSessions(account, true);
        accounts.remove(account);
        return ok(new JsonArray());
    }

    /** Ends the current session, or with all every session of the account. */
    private void endSessions(Account account, boolean all) {
        sessions.entrySet().removeIf(e -> e.getValue() == account && (all || e.getKey().equals(current)));
        cookies.values().removeIf(session -> !sessions.containsKey(session));
    }

    private Account session(JsonObject body, String cookieSession) {
        String session = s(body, "session");
        if (session.isEmpty() && cookieSession != null) session = cookies.getOrDefault(cookieSession, "");
        current = session;
        return sessions.get(session);
    }

    private Account account(String phone) {
        String digits = phone(phone);
        for (Account a : accounts) if (a.phone.equals(digits)) return a;
        return null;
    }

    private JsonObject patient(Account account, int id) {
        for (JsonObject p : account.patients) if (i(p, "id") == id) return p;
        throw new Fail(10);
    }

    // ---------------------------------------------------------------- reference lists

    private JsonObject siteClinics() {
        JsonArray data = new JsonArray();
        for (JsonObject site : sites.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("msite_id", i(site, "id"));
            o.add("clinic_id", site.get("clinic_id").deepCopy());
            data.add(o);
        }
        return ok(data);
    }

    // ---------------------------------------------------------------- booking

    /**
     * Every (area, node, site, doctor) that fits the choices: a working doctor of the patient's age
     * giving that node at that site, with a free slot there unless the node is not booked online.
     * The city narrows only while no clinic is chosen.
     */
    private List<Combo> combos(Integer area, Integer node, Integer site, Integer doctor, int age, int city) {
        List<Combo> found = new ArrayList<>();
        for (JsonObject d : doctors.values()) {
            int doctorId = i(d, "id");
            if (i(d, "dismiss") != 0 || (doctor != null && doctor != doctorId)) continue;
            if (age < i(d, "age_from") || age > i(d, "age_to")) continue;
            for (int nodeId : ints(d.get("nodes"))) {
                JsonObject n = nodes.get(nodeId);
                if (node != null && node != nodeId) continue;
                if (area != null && area != i(n, "node_area")) continue;
                for (int siteId : ints(d.get("sites"))) {
                    if (site != null && site != siteId) continue;
                    if (site == null && city > 0 && i(sites.get(siteId), "site_city") != city) continue;
                    if (bookable(n) && freeSlots(doctorId, siteId).isEmpty()) continue;
                    found.add(new Combo(i(n, "node_area"), nodeId, siteId, doctorId));
                }
            }
        }
        return found;
    }

    /** Nodes of visit types 1 (normal) and 3 are booked on a slot; phone-only, consult-only and denied ones are not. */
    private static boolean bookable(JsonObject node) {
        int type = i(node, "visittype");
        return type == 1 || type == 3;
    }

    private List<Slot> freeSlots(int doctor, int site) {
        long now = Instant.now().getEpochSecond();
        List<Slot> free = new ArrayList<>();
        for (Slot slot : slots) if (slot.doctor == doctor && slot.site == site && slot.begin > now) free.add(slot);
        return free;
    }

    private JsonObject choices(Account account, String path, JsonObject body) {
        patient(account, i(body, "patient_id"));
        Integer area = id(body, "area_id"), node = id(body, "node_id"), site = id(body, "clinic_id"), doctor = id(body, "doctor_id");
        int age = i(body, "age");
        List<Combo> fit = combos(area, node, site, doctor, age, i(body, "city_id"));
        JsonObject reply = ok(column(fit, path));
        if (fit.isEmpty()) {
            // Nothing fits: offer what the same choices give in any city.
            List<Combo> wider = combos(area, node, site, doctor, age, 0);
            JsonObject extension = new JsonObject();
            extension.add("areas", column(wider, "get_areas"));
            extension.add("nodes", column(wider, "get_nodes"));
            extension.add("clinics", column(wider, "get_clinics"));
            extension.add("doctors", column(wider, "get_doctors"));
            extension.add("intervals", intervals(wider));
            reply.add("extension", extension);
        }
        return reply;
    }

    /** The distinct ids of one kind, nodes in their order, the others by id. */
    private JsonArray column(List<Combo> combos, String path) {
        Set<Integer> ids = new TreeSet<>(path.equals("get_nodes")
                ? Comparator.comparingInt((Integer id) -> i(nodes.get(id), "node_order"))
                : Comparator.naturalOrder());
        for (Combo c : combos) {
            switch (path) {
                case "get_areas": ids.add(c.area); break;
                case "get_nodes": ids.add(c.node); break;
                case "get_clinics": ids.add(c.site); break;
                default: ids.add(c.doctor); break;
            }
        }
        JsonArray data = new JsonArray();
        for (int id : ids) data.add(id);
        return data;
    }

    private JsonArray intervals(List<Combo> combos) {
        TreeSet<Slot> distinct = new TreeSet<>(Comparator.comparingLong((Slot s) -> s.begin).thenComparingLong(s -> s.end));
        for (Combo c : combos) if (bookable(nodes.get(c.node))) distinct.addAll(freeSlots(c.doctor, c.site));
        JsonArray data = new JsonArray();
        for (Slot slot : distinct) {
            JsonObject o = new JsonObject();
            o.addProperty("begin", String.valueOf(slot.begin));
            o.addProperty("end", String.valueOf(slot.end));
            data.add(o);
        }
        return data;
    }

    private JsonObject freeIntervals(Account account, JsonObject body) {
        patient(account, i(body, "patient_id"));
        return ok(intervals(combos(id(body, "area_id"), id(body, "node_id"), id(body, "clinic_id"),
                id(body, "doctor_id"), i(body, "age"), i(body, "city_id"))));
    }

    /** The free slot beginning at the body's time that fits its choices ("auto" for any), and its combination. */
    private Object[] resolve(JsonObject patient, JsonObject body) {
        long time = l(body, "time");
        for (Combo c : combos(id(body, "area_id"), id(body, "node_id"), id(body, "clinic_id"), id(body, "doctor_id"),
                i(patient, "age"), i(patient, "region_id"))) {
            if (!bookable(nodes.get(c.node))) continue;
            for (Slot slot : freeSlots(c.doctor, c.site)) if (slot.begin == time) return new Object[]{c, slot};
        }
        throw new Fail(4);
    }

    private JsonObject getConfirm(Account account, JsonObject body) {
        Combo c = (Combo) resolve(patient(account, i(body, "pacient_id")), body)[0];
        JsonObject data = new JsonObject();
        data.addProperty("clinic_id", c.site);
        data.addProperty("doctor_id", c.doctor);
        return ok(data);
    }

    private JsonObject setConfirm(Account account, JsonObject body) {
        JsonObject patient = patient(account, i(body, "pacient_id"));
        Object[] found = resolve(patient, body);
        Combo c = (Combo) found[0];
        Slot slot = (Slot) found[1];
        slots.remove(slot);
        Visit visit = new Visit();
        visit.id = ++lastId;
        visit.patient = i(patient, "id");
        visit.doctor = c.doctor;
        visit.site = c.site;
        visit.node = c.node;
        visit.area = c.area;
        visit.begin = slot.begin;
        visit.minutes = (int) ((slot.end - slot.begin) / 60);
        visit.cancelable = 1;
        visit.remote = i(nodes.get(c.node), "is_remote");
        visit.pwd = token(10);
        // A booking answers the patient's invite to the same service.
        visits.removeIf(v -> v.invite == 1 && v.patient == visit.patient && v.node == visit.node);
        visits.add(visit);
        return ok(obj("id", visit.id));
    }

    private JsonObject checkAppointment(Account account, JsonObject body) {
        JsonObject patient = patient(account, i(body, "pacient_id"));
        JsonObject doctor = doctors.get(i(body, "doctor_id"));
        if (doctor == null) throw new Fail(17);
        int age = i(patient, "age");
        int doctorId = i(doctor, "id");
        List<Integer> doctorNodes = ints(doctor.get("nodes"));
        JsonObject data = new JsonObject();
        JsonArray others = new JsonArray();
        int reason;
        if (age < i(doctor, "age_from") || age > i(doctor, "age_to")) {
            reason = 20;
        } else if (doctorNodes.stream().allMatch(n -> i(nodes.get(n), "visittype") == 2)) {
            reason = 2;
        } else {
            // No free time: the other doctors of the speciality who have some.
            reason = 18;
            for (JsonObject d : doctors.values()) {
                int id = i(d, "id");
                if (id != doctorId && i(d, "speciality_id") == i(doctor, "speciality_id")
                        && combos(null, null, null, id, age, 0).stream().anyMatch(c -> bookable(nodes.get(c.node)))) {
                    others.add(id);
                }
            }
        }
        data.add("doctors", others);
        data.addProperty("agefrom", i(doctor, "age_from"));
        data.addProperty("ageto", i(doctor, "age_to"));
        data.addProperty("reason", reason);
        data.addProperty("doctorId", doctorId);
        data.addProperty("nodeName", s(nodes.get(doctorNodes.get(0)), "node_name"));
        return ok(data);
    }

    private JsonObject doctorInfo(JsonObject body) {
        JsonObject doctor = doctors.get(i(body, "doctor_id"));
        if (doctor == null) throw new Fail(17);
        JsonArray hasChilds = new JsonArray();
        for (int node : ints(doctor.get("nodes"))) {
            boolean parent = nodes.values().stream().anyMatch(n -> i(n, "node_up") == node);
            hasChilds.add(parent ? 1 : 0);
        }
        JsonObject data = new JsonObject();
        data.add("clinics_id", doctor.get("sites").deepCopy());
        data.addProperty("degree", s(doctor, "degree"));
        data.add("has_childs", hasChilds);
        data.add("nodes", doctor.get("nodes").deepCopy());
        data.addProperty("resume", s(doctor, "resume"));
        return ok(data);
    }

    private JsonObject quick(Account account, JsonObject body) {
        int patient = i(patient(account, i(body, "pacient_id")), "id");
        long now = Instant.now().getEpochSecond();
        List<Visit> past = new ArrayList<>();
        for (Visit v : visits) if (v.patient == patient && v.invite == 0 && end(v) <= now) past.add(v);
        past.sort(Comparator.comparingLong((Visit v) -> v.begin).reversed());
        Set<Integer> seen = new HashSet<>();
        JsonArray data = new JsonArray();
        for (Visit v : past) {
            if (i(doctors.get(v.doctor), "dismiss") == 0 && seen.add(v.doctor)) data.add(v.doctor);
        }
        return ok(data);
    }

    private JsonObject call(Account account, JsonObject body) {
        patient(account, i(body, "pacient_id"));
        String key = String.join("|", s(body, "pacient_id"), phone(s(body, "phone")), s(body, "time"),
                s(body, "node_id"), s(body, "clinic_id"), s(body, "doctor_id"));
        if (!account.calls.add(key)) throw new Fail(16);
        return ok(ints(++lastId));
    }

    private JsonObject cancel(Account account, JsonObject body) {
        int patient = i(patient(account, i(body, "pacient_id")), "id");
        Visit visit = visit(i(body, "appoint_id"));
        if (visit == null || visit.patient != patient) throw new Fail(10);
        if (visit.cancelable != 1) throw new Fail(3);
        visits.remove(visit);
        // The time is free again.
        if (visit.invite == 0) slots.add(new Slot(visit.doctor, visit.site, visit.begin, end(visit)));
        JsonArray data = new JsonArray();
        data.add(String.valueOf(visit.id));
        return ok(data);
    }

    // ---------------------------------------------------------------- journal, history, schedule

    /** Upcoming visits and invites go to the journal, visits that have ended to the history. */
    private JsonObject journal(Account account, JsonObject body, boolean history) {
        int patient = i(patient(account, i(body, "pacient_id")), "id");
        long now = Instant.now().getEpochSecond();
        List<Visit> list = new ArrayList<>();
        for (Visit v : visits) {
            boolean past = v.invite == 0 && end(v) <= now;
            if (v.patient == patient && past == history) list.add(v);
        }
        list.sort(Comparator.comparingLong(v -> v.begin));
        JsonArray data = new JsonArray();
        for (Visit v : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id);
            o.addProperty("area_id", v.area);
            o.addProperty("begin", BEGIN.format(Instant.ofEpochSecond(v.begin).atOffset(MSK)));
            o.addProperty("clinic_id", ints(sites.get(v.site).get("clinic_id")).get(0));
            o.addProperty("doctor_id", v.doctor);
            o.addProperty("interval", v.minutes);
            o.addProperty("is_remote", v.remote);
            o.addProperty("node_id", v.node);
            if (history) {
                o.addProperty("assessed", v.assessed);
                o.addProperty("recommend", v.recommend);
            } else {
                o.addProperty("is_cancelable", v.cancelable);
                o.addProperty("is_active", 1);
                o.addProperty("is_invite", v.invite);
                o.addProperty("is_request", 0);
                o.addProperty("msite_id", v.site);
            }
            data.add(o);
        }
        JsonObject reply = ok(data);
        reply.addProperty("ttl", seed.get("journal_ttl").getAsInt());
        return reply;
    }

    /** Working days (Monday to Friday) and vacation days of a patient who works at the clinic (has a pn_id). */
    private JsonObject schedule(Account account, JsonObject body) {
        JsonObject patient = patient(account, i(body, "pacient_id"));
        JsonArray data = new JsonArray();
        if (i(patient, "pn_id") > 0 && patient.has("schedule")) {
            JsonObject plan = patient.getAsJsonObject("schedule");
            JsonObject site = sites.get(i(plan, "site"));
            LocalDate today = LocalDate.now(MSK);
            int days = seed.getAsJsonObject("slots").get("days").getAsInt();
            for (int day = 0; day < days; day++) {
                LocalDate date = today.plusDays(day);
                long unix = date.atStartOfDay().toEpochSecond(MSK);
                boolean vacation = day >= i(plan, "vacation_from") && day <= i(plan, "vacation_to");
                boolean weekend = date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY;
                if (weekend && !vacation) continue;
                JsonObject o = new JsonObject();
                o.addProperty("date", date.toString());
                o.addProperty("is_vacation", vacation ? 1 : 0);
                o.addProperty("unixdate", unix);
                JsonArray dtData = new JsonArray();
                if (!vacation) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", day + 1);
                    item.addProperty("title", s(plan, "title"));
                    item.addProperty("desc", s(plan, "desc"));
                    JsonArray clData = new JsonArray();
                    clData.add(item);
                    JsonObject place = new JsonObject();
                    place.addProperty("clinic", s(site, "name"));
                    place.addProperty("cl_id", i(site, "id"));
                    place.addProperty("is_admin", false);
                    place.addProperty("unixdate", unix);
                    place.add("cl_data", clData);
                    dtData.add(place);
                }
                o.add("dt_data", dtData);
                data.add(o);
            }
        }
        return ok(data);
    }

    private JsonObject assess(Account account, JsonObject body) {
        Visit visit = visit(i(body, "journal_id"));
        if (visit == null || !owns(account, visit.patient)) throw new Fail(10);
        // Once assessed, only the patient's request to discuss the marks (service_callback 1) is taken.
        if (visit.assessed == 1 && i(body, "service_callback") == 0) throw new Fail(15);
        visit.assessed = 1;
        return ok(ints(visit.id));
    }

    // ---------------------------------------------------------------- reviews and questions

    private JsonObject notes(Account account, JsonObject body, List<Note> from) {
        int patient = i(patient(account, i(body, "pacient_id")), "id");
        JsonArray data = new JsonArray();
        for (Note n : from) {
            if (n.patient != patient) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("text", n.text);
            o.addProperty("date", n.date);
            o.add("answer", n.answer == null ? null : n.answer.deepCopy());
            data.add(o);
        }
        return ok(data);
    }

    private JsonObject addNote(Account account, JsonObject body, List<Note> into) {
        Note note = new Note();
        note.id = ++lastId;
        note.patient = i(patient(account, i(body, "pacient_id")), "id");
        note.text = s(body, "text");
        note.date = Instant.now().getEpochSecond();
        into.add(note);
        return ok(ints(note.id));
    }

    private JsonObject setRead(Account account, JsonObject body, List<Note> in) {
        int patient = i(patient(account, i(body, "pacient_id")), "id");
        String now = stamp(Instant.now().getEpochSecond());
        for (Note n : in) {
            if (n.patient == patient && n.answer != null && s(n.answer, "cni_readon").isEmpty()) {
                n.answer.addProperty("cni_readon", now);
            }
        }
        return ok(new JsonArray());
    }

    // ---------------------------------------------------------------- online consultation

    /** The call's mode: waiting at the first poll, ready at the second, then in process; a test may set it. */
    private JsonObject callOnline(Account account, JsonObject body) {
        Visit visit = visit(i(body, "journal_id"));
        if (visit == null || visit.remote != 1 || !owns(account, visit.patient)) throw new Fail(12);
        visit.polls++;
        String mode = visit.mode != null ? visit.mode
                : visit.polls == 1 ? "waiting" : visit.polls == 2 ? "ready" : "inprocess";
        JsonObject doctor = doctors.get(visit.doctor);
        JsonObject data = new JsonObject();
        data.addProperty("doctor", s(doctor, "last_name") + " " + s(doctor, "first_name") + " " + s(doctor, "middle_name"));
        data.addProperty("mode", mode);
        data.addProperty("doctorRemote", "doctor" + visit.doctor);
        data.addProperty("pacientLocal", "pacient" + visit.patient);
        data.addProperty("pacientPwd", visit.pwd);
        data.addProperty("file", "");
        data.addProperty("email", s(body, "email"));
        data.addProperty("endpoint", "clinic");
        return ok(data);
    }

    synchronized void setCallMode(int journalId, String mode) {
        Visit visit = visit(journalId);
        if (visit != null) visit.mode = mode;
    }

    synchronized String lastLaunchKey(String phone) {
        Account account = account(phone);
        return account == null ? null : account.launchKey;
    }

    synchronized void setMinVersion(String version) {
        seed.addProperty("min_version", version);
    }

    synchronized String pushKey(String phone) {
        return account(phone).pushKey;
    }

    synchronized String lastSms(String phone) {
        return sms.get(phone(phone));
    }

    private void send(String phone, String text) {
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    // ---------------------------------------------------------------- helpers

    private Visit visit(int id) {
        for (Visit v : visits) if (v.id == id) return v;
        return null;
    }

    private boolean owns(Account account, int patient) {
        for (JsonObject p : account.patients) if (i(p, "id") == patient) return true;
        return false;
    }

    private static long end(Visit v) {
        return v.begin + v.minutes * 60L;
    }

    private static long at(LocalDate today, int day, String time) {
        return today.plusDays(day).atTime(LocalTime.parse(time)).toEpochSecond(MSK);
    }

    private static String stamp(long seconds) {
        return STAMP.format(Instant.ofEpochSecond(seconds).atOffset(MSK));
    }

    /** The last ten digits, as the app sends "7" and ten digits or ten digits alone. */
    private static String phone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private String token(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < length; n++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    /** True when version a is lower than b, comparing the dotted numbers in turn. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int n = 0; n < Math.max(x.length, y.length); n++) {
            int p = n < x.length ? Integer.parseInt(x[n]) : 0, q = n < y.length ? Integer.parseInt(y[n]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private static JsonArray list(Iterable<JsonObject> items, Set<String> hidden) {
        JsonArray data = new JsonArray();
        for (JsonObject item : items) {
            JsonObject copy = item.deepCopy();
            if (hidden != null) for (String key : hidden) copy.remove(key);
            data.add(copy);
        }
        return data;
    }

    private static JsonObject reply(int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("error", ints(code));
        o.add("data", data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return reply(0, data);
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static JsonArray ints(int value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static List<Integer> ints(JsonElement array) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) list.add(e.getAsInt());
        return list;
    }

    /** A field as text, "" when absent or null. */
    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A field as a number (also from its text), 0 when absent or not a number. */
    private static long l(JsonObject o, String key) {
        try {
            return Long.parseLong(s(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(JsonObject o, String key) {
        return (int) l(o, key);
    }

    private static int i(JsonElement o, String key) {
        return i(o.getAsJsonObject(), key);
    }

    /** A chosen id, or null for any ("auto", "", 0 or below). */
    private static Integer id(JsonObject o, String key) {
        long value = l(o, key);
        return value > 0 ? (int) value : null;
    }
}
