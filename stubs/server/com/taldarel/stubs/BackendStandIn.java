// Stand-in for the app's backend (app_server_android.php with its rtype requests), the media hosts the
// app fetches thumbnails, videos, backgrounds, attachments and photos from, and Pushy's device
// registration API. Replies are computed from stubs/server/data/seed.json and the saves taken since.
package com.taldarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {

    public static final String KEYSTORE_PASSWORD = "standin";

    private static BackendStandIn running;

    private final File dir;
    private final File media;
    private JSONObject db;
    private HttpServer http;
    private HttpsServer https;
    private File keystore;

    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> sessionClients = new HashMap<>();
    private final Map<String, String> pushyDevices = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    /** The form fields of every backend request taken, in order; tests read what the app sent. */
    public static final java.util.List<Map<String, String>> TAKEN = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public BackendStandIn(File dir) {
        this.dir = dir;
        this.media = new File(dir, "media");
    }

    public synchronized void start() throws Exception {
        running = this;
        db = new JSONObject(new String(Files.readAllBytes(new File(dir, "data/seed.json").toPath()), "UTF-8"));
        fillDates();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app_server_android.php", this::api);
        http.createContext("/", this::media);
        http.start();

        keystore = File.createTempFile("pushy-stand-in", ".p12");
        keystore.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        while (p.getInputStream().read() != -1) { }
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        keystore.deleteOnExit();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The real Pushy API is served over HTTPS with a publicly trusted certificate, while this
        // endpoint presents only the self-signed certificate that keytool made above.
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::pushy);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The files the running stand-in has taken by upload, under the names it gave them, for tests to read back. */
    public static Map<String, byte[]> uploads() {
        synchronized (running) { return new HashMap<>(running.uploads); }
    }

    public int pushyPort() { return https.getAddress().getPort(); }

    /** PKCS12 keystore (password KEYSTORE_PASSWORD) holding the Pushy endpoint's self-signed certificate for 127.0.0.1. */
    public File keystore() { return keystore; }

    // ---------------------------------------------------------------- backend requests

    private synchronized void api(HttpExchange ex) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, p, files);
            else parseForm(new String(body, "UTF-8"), p);
            TAKEN.add(p);
            send(ex, 200, "application/json", reply(p, files).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private String reply(Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String rtype = String.valueOf(p.get("rtype"));
        if (rtype.equals("auth")) return auth(p);
        int uid = num(p.get("uid"));
        boolean ok = p.get("token") != null && Integer.valueOf(uid).equals(tokens.get(p.get("token")));
        if (ok && p.containsKey("cuid") && canSee(uid, num(p.get("cuid")))) sessionClients.put(p.get("token"), num(p.get("cuid")));
        switch (rtype) {
            case "regGCMId": return !ok ? errors("noauth") : pushyDevices.containsKey(p.get("regid")) ? errors() : errors("unknown_device");
            case "client_list": return ok ? clientList(uid) : errors("device_problem");
            case "checkClientContent":
                return ok && canSee(uid, num(p.get("cuid"))) ? clientContent(uid, num(p.get("cuid")), num(p.get("truid"))) : errors("noauth");
            case "prog": return ok ? program(uid, num(p.get("programId"))) : errors("noauth");
            case "getResultsTracking": return ok ? resultsTracking(uid, num(p.get("sheet_id"))) : errors("noauth");
            case "saveTrackingRecord": return ok ? saveRecord(uid, p) : "{\"status\":\"noauth\"}";
            case "uploadTrackingNote": return ok ? saveNote(uid, p) : "{\"status\":\"noauth\"}";
            case "getResults": return ok ? results(uid, p) : errors("noauth");
            case "food": return ok ? dayEntry(uid, "food_diaries", num(p.get("food_diary_id")), "diary_data", p) : errors("noauth");
            case "adherence": return ok ? dayEntry(uid, "adherence_charts", num(p.get("adherance_chart_id")), "adherance_chart_data", p) : errors("noauth");
            case "foodSave": return ok ? saveDay(uid, "food_diaries", num(p.get("food_diary_id")), p) : "[\"prob\",\"noauth\"]";
            case "adherenceSave": return ok ? saveDay(uid, "adherence_charts", num(p.get("adherance_chart_id")), p) : "[\"prob\",\"noauth\"]";
            case "uploadPhoto": return ok ? uploadPhoto(uid, p, files.get("ptd_upload_file")) : errors("noauth");
            case "uploadCompVideo": return ok ? uploadCompVideo(uid, p, files.get("ptd_upload_file")) : errors("noauth");
            case "checkIn": return ok ? checkIn(uid, p) : errors("noauth");
            default: return errors("unknown_rtype");
        }
    }

    private String auth(Map<String, String> p) throws JSONException {
        for (JSONObject u : each(db.getJSONArray("users"))) {
            if (u.getString("email").equalsIgnoreCase(String.valueOf(p.get("email"))) && u.getString("password").equals(p.get("password"))) {
                String token = hex(16);
                tokens.put(token, u.getInt("id"));
                JSONArray trainers = new JSONArray();
                for (JSONObject t : trainersOf(u.getInt("id")))
                    trainers.put(new JSONObject().put("user_id", t.getString("id")).put("first_name", t.getString("first_name")).put("surname", t.getString("surname")));
                int colorsOf = u.getString("type").equals("client") && trainers.length() > 0 ? trainers.getJSONObject(0).getInt("user_id") : u.getInt("id");
                return new JSONObject().put("user_id", u.getString("id")).put("token", token).put("type", u.getString("type"))
                        .put("name", name(u)).put("trainers", trainers).put("colors", colors(colorsOf)).toString();
            }
        }
        return new JSONObject().put("user_id", "0").put("errors", new JSONArray().put("no_user")).toString();
    }

    private String clientList(int uid) throws JSONException {
        JSONArray clients = new JSONArray();
        for (int id : ids(user(uid).getJSONArray("clients")))
            clients.put(new JSONObject().put("name", name(user(id))).put("id", String.valueOf(id)));
        JSONArray trainers = new JSONArray();
        for (JSONObject t : trainersOf(uid))
            trainers.put(new JSONObject().put("user_id", t.getInt("id")).put("first_name", t.getString("first_name")).put("surname", t.getString("surname")));
        JSONArray errors = new JSONArray();
        if (clients.length() == 0) errors.put("no_clients");
        return new JSONObject().put("errors", errors).put("clients", clients).put("trainers", trainers).toString();
    }

    private String clientContent(int uid, int cuid, int truid) throws Exception {
        JSONObject r = new JSONObject().put("errors", new JSONArray());
        JSONArray programs = new JSONArray();
        for (JSONObject pr : each(db.getJSONArray("programs")))
            if (pr.getInt("client") == cuid && pr.getInt("trainer") == truid)
                programs.put(new JSONObject().put("title", pr.getString("title")).put("program_id", pr.getString("id")));
        r.put("programs", programs);
        JSONArray clients = new JSONArray();
        for (int id : ids(user(uid).getJSONArray("clients")))
            clients.put(new JSONObject().put("name", name(user(id))).put("id", String.valueOf(id)));
        r.put("trainers_clients", clients);
        JSONArray trainers = new JSONArray();
        for (JSONObject t : trainersOf(uid)) trainers.put(new JSONObject().put("name", name(t)).put("id", t.getString("id")));
        r.put("trainers_trainers", trainers);

        JSONObject diary = sheet("food_diaries", cuid, truid), chart = sheet("adherence_charts", cuid, truid);
        JSONObject photos = sheet("photo_sheets", cuid, truid), results = sheet("results_sheets", cuid, truid);
        r.put("food_diary_id", diary == null ? "0" : diary.getString("id"));
        r.put("adherance_chart_id", chart == null ? "0" : chart.getString("id"));
        r.put("progress_photo_sheet_id", photos == null ? "0" : photos.getString("id"));
        r.put("results_sheet_id", results == null ? "0" : results.getString("id"));
        r.put("food_diary_data", diary == null ? new JSONArray() : diary.getJSONArray("entries"));
        r.put("adherance_chart_data", chart == null ? new JSONArray() : chart.getJSONArray("entries"));
        r.put("progress_photo_sheet_data", photos == null ? new JSONArray() : photoData(photos));

        JSONArray calendar = new JSONArray();
        for (JSONObject e : each(db.getJSONArray("calendar_entries"))) {
            if (e.getInt("client") != cuid || e.getInt("trainer") != truid) continue;
            JSONObject a = e.getString("type").equals("View Attachment") ? find("attachments", e.getInt("scheduled_id")) : null;
            calendar.put(new JSONObject().put("title", e.getString("title")).put("type", e.getString("type"))
                    .put("date_string", e.getString("date_string")).put("notes", e.getString("notes"))
                    .put("event_id", e.getString("event_id")).put("scheduled_id", e.getString("scheduled_id"))
                    .put("prog_num", e.getString("prog_num")).put("check_in_time", e.getString("check_in_time"))
                    .put("attachment_type", a == null ? "" : a.getString("type")).put("file_path", a == null ? "" : attachmentUrl(a)));
        }
        r.put("has_calendar_entries", calendar.length() > 0 ? "1" : "0");
        r.put("calendar_entries", calendar);

        JSONArray overrides = new JSONArray();
        for (JSONObject o : each(db.getJSONArray("overrides")))
            if (o.getInt("client") == cuid && o.getInt("trainer") == truid) {
                JSONObject copy = new JSONObject(o.toString());
                copy.remove("client");
                copy.remove("trainer");
                overrides.put(copy);
            }
        r.put("overrides", overrides);

        JSONArray ids = new JSONArray();
        for (JSONObject a : each(db.getJSONArray("attachments")))
            if (a.getInt("trainer") == truid && contains(a.getJSONArray("clients"), cuid)) ids.put(a.getInt("id"));
        r.put("attachments", attachments(ids, true));
        r.put("client_name", name(user(cuid)));
        r.put("colors", colors(truid));

        JSONArray channels = new JSONArray();
        int unseen = 0;
        for (JSONObject c : each(db.getJSONArray("channels"))) {
            if (!contains(c.getJSONArray("members"), uid)) continue;
            String name = c.getString("name");
            if (name.isEmpty())
                for (int m : ids(c.getJSONArray("members"))) if (m != uid) name = name(user(m));
            JSONArray unread = c.getJSONObject("unread_message_keys").optJSONArray(String.valueOf(uid));
            if (unread == null) unread = new JSONArray();
            unseen += unread.length();
            channels.put(new JSONObject().put("channel_id", c.getString("channel_id")).put("name", name)
                    .put("last_message_time", c.getString("last_message_time")).put("enabled", c.getString("enabled"))
                    .put("unread_message_keys", unread));
        }
        r.put("messenger_channels", channels);
        r.put("unseen_message_count", unseen);
        return r.toString();
    }

    private String program(int uid, int programId) throws Exception {
        JSONObject pr = find("programs", programId);
        if (pr == null) return errors("no_program");
        int cuid = pr.getInt("client");
        if (!canSee(uid, cuid)) return errors("noauth");
        JSONObject client = user(cuid);
        JSONObject r = new JSONObject().put("errors", new JSONArray());
        r.put("program", new JSONObject().put("instructions", pr.getString("instructions")).put("ppw", pr.getString("ppw"))
                .put("title", pr.getString("title")).put("first_name", client.getString("first_name")).put("surname", client.getString("surname")));
        JSONObject workouts = new JSONObject();
        JSONObject given = pr.getJSONObject("exercises");
        for (int w = 1; w <= pr.getInt("ppw"); w++) {
            JSONObject sections = new JSONObject();
            JSONObject givenSections = given.optJSONObject(String.valueOf(w));
            if (givenSections != null)
                for (String letter : new TreeMap<String, Object>(toMap(givenSections)).keySet()) {
                    JSONObject numbered = new JSONObject();
                    int n = 1;
                    for (JSONObject entry : each(givenSections.getJSONArray(letter))) {
                        JSONObject ex = find("exercises", entry.getInt("exercise_id"));
                        JSONObject out = new JSONObject().put("excersise_id", entry.getString("exercise_id")).put("entry_id", entry.getString("entry_id"));
                        for (String k : new String[]{"sets", "reps", "tempo", "rest", "intensity", "time", "note"}) out.put(k, entry.getString(k));
                        out.put("excersise_name", ex.getString("name")).put("custom", ex.getString("custom")).put("custom_vid", ex.getString("custom_vid"))
                                .put("saved_results", "");
                        addTracking(out, cuid, "exercise", ex);
                        numbered.put(String.valueOf(n++), out);
                    }
                    sections.put(letter, numbered);
                }
            workouts.put(String.valueOf(w), sections);
        }
        r.put("exercises", workouts);
        JSONArray sections = new JSONArray();
        for (JSONObject s : each(pr.getJSONArray("sections")))
            sections.put(new JSONObject().put("title", s.getString("title")).put("note", s.getString("note")).put("rounds", s.getString("rounds"))
                    .put("workout_number", s.getString("workout_number")).put("section_number", s.getString("section_number"))
                    .put("rounds_select", s.getString("rounds_select")));
        r.put("sections", sections);
        JSONArray workoutList = new JSONArray();
        for (JSONObject w : each(pr.getJSONArray("workouts")))
            workoutList.put(new JSONObject().put("title", w.getString("title")).put("note", w.getString("note")).put("workout_number", w.getString("workout_number")));
        r.put("workouts", workoutList);
        r.put("attachments", attachments(pr.getJSONArray("attachments"), false));
        return r.toString();
    }

    private String resultsTracking(int uid, int sheetId) throws Exception {
        JSONObject sheet = find("results_sheets", sheetId);
        if (sheet == null || !canSee(uid, sheet.getInt("client"))) return errors("noauth");
        int cuid = sheet.getInt("client");
        JSONArray items = new JSONArray();
        for (JSONObject item : each(sheet.getJSONArray("items"))) {
            boolean exercise = item.getString("type").equals("exercise");
            JSONObject it = find(exercise ? "exercises" : "extras", item.getInt("id"));
            JSONObject out = new JSONObject().put("id", it.getString("id")).put("type", item.getString("type")).put("name", it.getString("name"))
                    .put("preset_id", it.optString("preset_id")).put("custom", it.optString("custom", "0")).put("custom_vid", it.optString("custom_vid", "0"));
            addTracking(out, cuid, item.getString("type"), it);
            items.put(out);
        }
        JSONObject client = user(cuid);
        return new JSONObject().put("errors", new JSONArray()).put("tracking_items", items)
                .put("extra_client_data", new JSONObject().put("sex", client.optString("sex")).put("dob", client.optString("dob", "0"))).toString();
    }

    /** Adds recordsets, last_record and last_record_note for one exercise or extra of one client. */
    private void addTracking(JSONObject out, int cuid, String type, JSONObject item) throws JSONException {
        out.put("recordsets", recordsets(item));
        TreeMap<Long, JSONObject> sessions = sessions(cuid, type, item.getInt("id"), item);
        JSONObject last = new JSONObject().put("time", "0").put("time_string", "").put("records", new JSONObject());
        if (!sessions.isEmpty()) {
            long t = sessions.lastKey();
            last.put("time", String.valueOf(t)).put("time_string", dateString(t)).put("records", sessions.get(t));
        }
        out.put("last_record", last);
        JSONObject note = new JSONObject().put("date", "0").put("date_string", "").put("note", "");
        for (JSONObject n : each(db.getJSONArray("notes")))
            if (n.getInt("client") == cuid && n.getString("type").equals(type) && n.getInt("item") == item.getInt("id")
                    && n.getLong("date") >= note.getLong("date"))
                note = new JSONObject().put("date", n.getString("date")).put("date_string", dateString(n.getLong("date"))).put("note", n.getString("note"));
        out.put("last_record_note", note);
    }

    private JSONArray recordsets(JSONObject item) throws JSONException {
        JSONArray sets = new JSONArray();
        for (int id : ids(item.getJSONArray("recordsets"))) {
            JSONObject s = null;
            for (JSONObject rs : each(db.getJSONArray("recordsets"))) if (rs.getInt("set_id") == id) s = rs;
            sets.put(new JSONObject().put("set_id", s.getString("set_id")).put("name", s.getString("name"))
                    .put("units", s.getString("units")).put("units_id", s.getString("units_id")));
        }
        return sets;
    }

    /** Saved records of one item grouped by save time: time -> {set_id: {record, record_id}}, with every set present. */
    private TreeMap<Long, JSONObject> sessions(int cuid, String type, int itemId, JSONObject item) throws JSONException {
        TreeMap<Long, JSONObject> sessions = new TreeMap<>();
        for (JSONObject rec : each(db.getJSONArray("records"))) {
            if (rec.getInt("client") != cuid || !rec.getString("type").equals(type) || rec.getInt("item") != itemId) continue;
            JSONObject s = sessions.get(rec.getLong("save_time"));
            if (s == null) {
                s = new JSONObject();
                for (int id : ids(item.getJSONArray("recordsets")))
                    s.put(String.valueOf(id), new JSONObject().put("record", "").put("record_id", "0"));
                sessions.put(rec.getLong("save_time"), s);
            }
            s.put(rec.getString("set_id"), new JSONObject().put("record", rec.getString("record")).put("record_id", rec.getString("record_id")));
        }
        return sessions;
    }

    private String saveRecord(int uid, Map<String, String> p) throws JSONException {
        // The request names no client: take the one this login last asked about, else the phase's, else the user.
        Integer cuid = sessionClients.get(p.get("token"));
        JSONObject phase = find("programs", num(p.get("save_phase_id")));
        if (cuid == null) cuid = phase != null ? phase.getInt("client") : uid;
        if (!canSee(uid, cuid)) return "{\"status\":\"noauth\"}";
        String type = p.get("type");
        int item = num(type.equals("exercise") ? p.get("exercise_id") : p.get("extra_id"));
        long saveTime = Long.parseLong(p.get("save_time"));
        JSONArray records = db.getJSONArray("records");
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject r = records.getJSONObject(i);
            if (r.getInt("client") == cuid && r.getString("type").equals(type) && r.getInt("item") == item
                    && r.getLong("save_time") == saveTime && r.getString("set_id").equals(p.get("set_id"))) records.remove(i);
        }
        records.put(new JSONObject().put("record_id", nextId++).put("client", cuid).put("type", type).put("item", item)
                .put("set_id", p.get("set_id")).put("record", p.get("record")).put("save_time", saveTime)
                .put("entry_id", num(p.get("entry_id"))).put("phase", num(p.get("save_phase_id"))));
        return "{\"status\":\"success\"}";
    }

    private String saveNote(int uid, Map<String, String> p) throws Exception {
        int cuid = num(p.get("client_id"));
        if (!canSee(uid, cuid)) return "{\"status\":\"noauth\"}";
        String type = p.get("type");
        int item = num(type.equals("exercise") ? p.get("exercise_id") : p.get("extra_id"));
        long date = new SimpleDateFormat("dd MMM yyyy").parse(p.get("date")).getTime() / 1000;
        JSONArray notes = db.getJSONArray("notes");
        for (int i = notes.length() - 1; i >= 0; i--) {
            JSONObject n = notes.getJSONObject(i);
            if (n.getInt("client") == cuid && n.getString("type").equals(type) && n.getInt("item") == item && n.getLong("date") == date) notes.remove(i);
        }
        notes.put(new JSONObject().put("client", cuid).put("type", type).put("item", item).put("date", date)
                .put("entry_id", num(p.get("entry_id"))).put("phase", num(p.get("save_phase_id"))).put("note", p.get("content")));
        return "{\"status\":\"success\"}";
    }

    private String results(int uid, Map<String, String> p) throws Exception {
        int cuid = num(p.get("cuid"));
        if (!canSee(uid, cuid)) return errors("noauth");
        String type = p.containsKey("exerciseId") ? "exercise" : p.containsKey("extraId") ? "extra" : null;
        JSONObject item = type == null ? null : find(type.equals("exercise") ? "exercises" : "extras", num(p.get(type + "Id")));
        if (item == null) return errors("no_item");
        JSONArray records = new JSONArray();
        for (Map.Entry<Long, JSONObject> s : sessions(cuid, type, item.getInt("id"), item).entrySet())
            records.put(new JSONObject().put("time_string", dateString(s.getKey())).put("save_time", String.valueOf(s.getKey())).put("records", s.getValue()));
        JSONArray notes = new JSONArray();
        for (JSONObject n : each(db.getJSONArray("notes")))
            if (n.getInt("client") == cuid && n.getString("type").equals(type) && n.getInt("item") == item.getInt("id"))
                notes.put(new JSONObject().put("date_string", dateString(n.getLong("date"))).put("note", n.getString("note")));
        return new JSONObject().put("errors", new JSONArray()).put("recordsets", recordsets(item)).put("notes", notes).put("records", records).toString();
    }

    private static final String[] FOOD_FIELDS = {"breakfast", "snack1", "lunch", "snack2", "supper", "water", "tea", "coffee", "other_drinks", "training", "supplements"};
    private static final String[] ADHERENCE_FIELDS = {"meal1", "meal2", "meal3", "meal4", "meal5", "meal6", "drink"};

    /** The food diary or adherence chart entry for the day asked for, blank when there is none. */
    private String dayEntry(int uid, String sheets, int sheetId, String key, Map<String, String> p) throws JSONException {
        JSONObject sheet = find(sheets, sheetId);
        if (sheet == null || !canSee(uid, sheet.getInt("client"))) return errors("noauth");
        JSONObject entry = dayOf(sheet, p);
        JSONObject data = new JSONObject();
        for (String f : sheets.equals("food_diaries") ? FOOD_FIELDS : ADHERENCE_FIELDS) data.put(f, entry == null ? "" : entry.getString(f));
        return new JSONObject().put("errors", new JSONArray()).put(key, data).toString();
    }

    private String saveDay(int uid, String sheets, int sheetId, Map<String, String> p) throws JSONException {
        JSONObject sheet = find(sheets, sheetId);
        if (sheet == null) return "[\"prob\",\"not saved\"]";
        if (!canSee(uid, sheet.getInt("client"))) return "[\"prob\",\"noauth\"]";
        JSONObject entry = dayOf(sheet, p);
        if (entry == null) {
            entry = new JSONObject().put("day", p.get("day")).put("month", p.get("month")).put("year", p.get("year"));
            sheet.getJSONArray("entries").put(entry);
        }
        for (String f : sheets.equals("food_diaries") ? FOOD_FIELDS : ADHERENCE_FIELDS)
            entry.put(f, String.valueOf(p.get(f.equals("other_drinks") ? "otherDrinks" : f)));
        return "[\"saved\",\"correct\"]";
    }

    private JSONObject dayOf(JSONObject sheet, Map<String, String> p) throws JSONException {
        for (JSONObject e : each(sheet.getJSONArray("entries")))
            if (e.getString("day").equals(p.get("day")) && e.getString("month").equals(p.get("month")) && e.getString("year").equals(p.get("year")))
                return e;
        return null;
    }

    private String uploadPhoto(int uid, Map<String, String> p, byte[] file) throws JSONException {
        JSONObject sheet = find("photo_sheets", num(p.get("sheet_id")));
        if (sheet == null || !canSee(uid, sheet.getInt("client"))) return errors("noauth");
        if (file == null) return errors("no_file");
        int photoId = nextId++;
        String filename = "pp" + sheet.getInt("id") + "_" + photoId + extension(p.get("filePath"), ".jpg");
        uploads.put(filename, file);
        sheet.getJSONArray("photos").put(new JSONObject().put("photo_id", photoId).put("photo_name", p.get("title"))
                .put("filename", filename).put("date", num(p.get("date"))));
        return new JSONObject().put("errors", new JSONArray()).put("filename", filename).put("progress_photo_sheet_data", photoData(sheet)).toString();
    }

    private String uploadCompVideo(int uid, Map<String, String> p, byte[] file) throws JSONException {
        int cuid = num(p.get("cuid"));
        if (!canSee(uid, cuid)) return errors("noauth");
        if (file == null) return errors("no_file");
        String filename = "comp" + cuid + "_" + num(p.get("exercise_id")) + "_" + (nextId++) + extension(p.get("filePath"), ".mp4");
        uploads.put(filename, file);
        if (!db.has("comp_videos")) db.put("comp_videos", new JSONArray());
        db.getJSONArray("comp_videos").put(new JSONObject().put("client", cuid).put("trainer", num(p.get("truid")))
                .put("exercise_id", num(p.get("exercise_id"))).put("filename", filename));
        return new JSONObject().put("errors", new JSONArray()).put("filename", filename).toString();
    }

    private String checkIn(int uid, Map<String, String> p) throws Exception {
        JSONObject e = null;
        for (JSONObject c : each(db.getJSONArray("calendar_entries"))) if (c.getInt("event_id") == num(p.get("event_id"))) e = c;
        if (e == null || !canSee(uid, e.getInt("client"))) return errors("no_event");
        String when = String.valueOf(p.get("check_in_time_string"));
        e.put("check_in_time", when.isEmpty() ? "0" : String.valueOf(scheduleFormat().parse(when).getTime() / 1000));
        return errors();
    }

    // ---------------------------------------------------------------- media files

    private static final Pattern THUMB = Pattern.compile("c?vd(\\d+)(m_thumb|_thumb_00001)\\.png");
    private static final Pattern VIDEO = Pattern.compile("c?vd(\\d+)(mlow)?\\.mp4");

    private synchronized void media(HttpExchange ex) {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String name = path.length == 3 ? path[2] : "";
            File file = null;
            byte[] bytes = null;
            if (path.length == 3 && (path[1].equals("exercises") || path[1].equals("custom"))) {
                Matcher thumb = THUMB.matcher(name), video = VIDEO.matcher(name);
                boolean custom = path[1].equals("custom");
                JSONObject e = thumb.matches() ? find("exercises", num(thumb.group(1))) : video.matches() ? find("exercises", num(video.group(1))) : null;
                if (e != null && e.getString("custom").equals("1") == custom && name.equals(custom
                        ? (thumb.matches() ? "cvd" + e.getInt("id") + "_thumb_00001.png" : "cvd" + e.getInt("id") + ".mp4")
                        : (thumb.matches() ? "vd" + e.getInt("id") + "m_thumb.png" : "vd" + e.getInt("id") + "mlow.mp4")))
                    file = new File(media, e.getString(thumb.matches() ? "thumb" : "video"));
            } else if (path.length == 3 && path[1].equals("backgrounds")) {
                for (String t : toMap(db.getJSONObject("colors")).keySet())
                    if (!name.isEmpty() && db.getJSONObject("colors").getJSONObject(t).getString("background_filename_android").equals(name)) file = new File(media, name);
            } else if (path.length == 3 && path[1].equals("attachments")) {
                for (JSONObject a : each(db.getJSONArray("attachments"))) if (a.getString("file").equals(name)) file = new File(media, name);
            } else if (path.length == 3 && (path[1].equals("photos") || path[1].equals("uploads"))) {
                bytes = uploads.get(name);
                if (bytes == null && path[1].equals("photos"))
                    for (JSONObject s : each(db.getJSONArray("photo_sheets")))
                        for (JSONObject ph : each(s.getJSONArray("photos"))) if (ph.getString("filename").equals(name)) file = new File(media, name);
            }
            if (file != null && file.isFile()) bytes = Files.readAllBytes(file.toPath());
            if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes());
            else send(ex, 200, contentType(name), bytes);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- Pushy device API

    private synchronized void pushy(HttpExchange ex) {
        try {
            JSONObject in = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
            JSONObject out = new JSONObject();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/register")) {
                // Any non-empty app or appId is accepted here, whereas the real Pushy service
                // checks the id against the apps registered with it.
                if (in.optString("app").isEmpty() && in.optString("appId").isEmpty()) out.put("error", "An app id or package name is required.");
                else {
                    String token = hex(11), auth = hex(32);
                    pushyDevices.put(token, auth);
                    out.put("token", token).put("auth", auth);
                }
            } else if (path.equals("/devices/auth")) {
                out.put("success", in.optString("auth").equals(pushyDevices.get(in.optString("token"))));
            } else {
                // Only the two device paths are served here, so the real API's other endpoints,
                // such as /push for sending notifications, get this 404.
                send(ex, 404, "application/json", "{\"error\":\"Not found\"}".getBytes());
                return;
            }
            send(ex, 200, "application/json", out.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "application/json", "{\"error\":\"Bad request\"}".getBytes());
        }
    }

    // ---------------------------------------------------------------- data helpers

    /** Turns the seed's relative days ("days_from_today") into the dates the app reads. */
    private void fillDates() throws Exception {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (JSONObject e : each(db.getJSONArray("calendar_entries"))) {
            String[] hm = e.getString("time").split(":");
            long t = day(today, e.getInt("days_from_today")) + Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60;
            e.put("date_string", dateString(t)).put("check_in_time", e.getBoolean("checked_in") ? String.valueOf(t) : "0");
        }
        for (String sheets : new String[]{"food_diaries", "adherence_charts"})
            for (JSONObject s : each(db.getJSONArray(sheets)))
                for (JSONObject e : each(s.getJSONArray("entries"))) {
                    Calendar c = (Calendar) today.clone();
                    c.add(Calendar.DAY_OF_MONTH, e.getInt("days_from_today"));
                    e.remove("days_from_today");
                    e.put("day", String.valueOf(c.get(Calendar.DAY_OF_MONTH))).put("month", String.valueOf(c.get(Calendar.MONTH) + 1))
                            .put("year", String.valueOf(c.get(Calendar.YEAR)));
                }
        JSONArray records = new JSONArray();
        for (JSONObject r : each(db.getJSONArray("results"))) {
            long t = day(today, r.getInt("days_from_today")) + 12 * 3600;
            for (String set : toMap(r.getJSONObject("records")).keySet())
                records.put(new JSONObject().put("record_id", nextId++).put("client", r.getInt("client")).put("type", r.getString("type"))
                        .put("item", r.getInt("item")).put("set_id", set).put("record", r.getJSONObject("records").getString(set))
                        .put("save_time", t).put("entry_id", r.getInt("entry_id")).put("phase", r.getInt("phase")));
        }
        db.put("records", records);
        for (JSONObject n : each(db.getJSONArray("notes"))) n.put("date", day(today, n.getInt("days_from_today")));
        for (JSONObject c : each(db.getJSONArray("channels")))
            c.put("last_message_time", String.valueOf(day(today, c.getInt("last_message_days_from_today")) + 17 * 3600));
    }

    private static long day(Calendar today, int days) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis() / 1000;
    }

    private static SimpleDateFormat scheduleFormat() {
        return new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
    }

    private static String dateString(long seconds) {
        return scheduleFormat().format(new java.util.Date(seconds * 1000));
    }

    private JSONArray photoData(JSONObject sheet) throws JSONException {
        String base = "http://127.0.0.1:" + port() + "/photos/";
        JSONArray out = new JSONArray();
        for (JSONObject ph : each(sheet.getJSONArray("photos")))
            out.put(new JSONObject().put("photo_id", ph.getString("photo_id")).put("photo_name", ph.getString("photo_name"))
                    .put("filename", ph.getString("filename")).put("photo_url", base + ph.getString("filename")).put("date", ph.getString("date")));
        return out;
    }

    /** The attachments with the given ids by kind; spreadsheets are listed only on the client's home reply. */
    private JSONObject attachments(JSONArray ids, boolean withSpreadsheets) throws Exception {
        JSONObject out = new JSONObject().put("pdf", new JSONArray()).put("video", new JSONArray()).put("text", new JSONArray());
        if (withSpreadsheets) out.put("spreadsheet", new JSONArray());
        for (int id : ids(ids)) {
            JSONObject a = find("attachments", id);
            JSONObject item = new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"));
            if (a.getString("type").equals("text"))
                item.put("content", new String(Files.readAllBytes(new File(media, a.getString("file")).toPath()), "UTF-8"));
            else item.put("url", attachmentUrl(a)).put("file", a.getString("file"));
            if (out.has(a.getString("type"))) out.getJSONArray(a.getString("type")).put(item);
        }
        return out;
    }

    private String attachmentUrl(JSONObject a) throws JSONException {
        return a.getString("type").equals("text") ? "" : "http://127.0.0.1:" + port() + "/attachments/" + a.getString("file");
    }

    private JSONObject colors(int trainer) throws JSONException {
        JSONObject c = db.getJSONObject("colors").optJSONObject(String.valueOf(trainer));
        return c == null ? new JSONObject() : c;
    }

    private JSONObject sheet(String sheets, int cuid, int truid) throws JSONException {
        for (JSONObject s : each(db.getJSONArray(sheets))) if (s.getInt("client") == cuid && s.getInt("trainer") == truid) return s;
        return null;
    }

    private JSONObject find(String list, int id) throws JSONException {
        for (JSONObject o : each(db.getJSONArray(list))) if (o.getInt("id") == id) return o;
        return null;
    }

    private JSONObject user(int id) throws JSONException {
        JSONObject u = find("users", id);
        return u != null ? u : new JSONObject().put("id", id).put("first_name", "").put("surname", "").put("clients", new JSONArray());
    }

    private java.util.List<JSONObject> trainersOf(int uid) throws JSONException {
        java.util.List<JSONObject> trainers = new java.util.ArrayList<>();
        for (JSONObject u : each(db.getJSONArray("users"))) if (contains(u.getJSONArray("clients"), uid)) trainers.add(u);
        return trainers;
    }

    private boolean canSee(int uid, int cuid) throws JSONException {
        return uid == cuid || contains(user(uid).getJSONArray("clients"), cuid);
    }

    private static String name(JSONObject u) throws JSONException {
        return u.getString("first_name") + " " + u.getString("surname");
    }

    private static boolean contains(JSONArray a, int value) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getInt(i) == value) return true;
        return false;
    }

    private static java.util.List<JSONObject> each(JSONArray a) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static java.util.List<Integer> ids(JSONArray a) throws JSONException {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getInt(i));
        return out;
    }

    private static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); m.put(key, o.get(key)); }
        return m;
    }

    private static String errors(String... errors) {
        JSONArray a = new JSONArray();
        for (String e : errors) a.put(e);
        return "{\"errors\":" + a + "}";
    }

    private static int num(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    private static String extension(String path, String otherwise) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 && path.lastIndexOf('/') < dot ? path.substring(dot) : otherwise;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String body, Map<String, String> p) throws java.io.UnsupportedEncodingException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body into its text fields and its file parts. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            String headers = new String(body, start, headersEnd - start, "UTF-8");
            int contentEnd = next - 2;
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else p.put(name.group(1), new String(content, "UTF-8"));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
