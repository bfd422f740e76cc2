// Stand-in for the teacher app's backend servers, for tests and local runs only: the manager API
// (/manager/review/...), the upload store (up.storage.example), statistics (console.school-app.example),
// the upgrade JSON and APK (upgrade.example) and placeholder images (cdn.example, static.example).
// Plain JDK 17 (com.sun.net.httpserver, javax.imageio). Logins, SMS codes, task states and
// evaluations live in memory, seeded from seed.tsv at start; uploaded files are kept on disk.
// Started by run.sh, which also makes the TLS keystore, truststore and hosts file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServer {
    static final int OK = 20000, BAD_PARAM = 40001, BAD_CODE = 40002, EXPIRED = 40003, NOT_FOUND = 40004,
            NO_ACCOUNT = 40010, ALREADY = 40013, NOT_EVALUATED = 40014;
    static final String FILES_BASE = "https://up.storage.example/files/";
    static final long CODE_TTL = 5 * 60_000L, SESSION_TTL = 30L * 24 * 3600_000L;
    static final ZoneId ZONE = ZoneId.systemDefault();

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Teacher { String cellphone, name, avatar; long gid; int type; }
    static final class Classroom { long gid; String title; }
    static final class Course { long id; String name; boolean deleted; }
    static final class Pupil {
        long gid, expire; String child, wechat, city, avatar, salesman; int grade, gender, days; boolean vip; Classroom room;
    }
    static final class Gift { String name, url; int type; }
    static final class Eval {
        long teacherGid, voiceMs, at; String teacher, audio, canvas = "", playTime = "";
        int score = -1, clarity = 1; boolean replace; List<Object> gifts = new ArrayList<>();
    }
    static final class Task {
        long gid, homework, submit; Pupil pupil; Course course; String lesson, photo, note, feedback, reason;
        List<String[]> gifs = new ArrayList<>(); String state = "pending"; boolean recommended; Eval eval;
    }
    static final class Code { String value; long until; int tries; }
    record Session(Teacher teacher, long until) { }
    record Reply(int status, String type, byte[] body) { }
    interface Api { Object call(Map<String, Object> p, Teacher t) throws Exception; }
    record Route(boolean auth, Api fn) { }

    final Path home, data, uploads;
    final int pageSize;
    final SecureRandom rnd = new SecureRandom();
    final List<Teacher> teachers = new ArrayList<>();
    final Map<Long, Classroom> rooms = new LinkedHashMap<>();
    final Map<Long, Course> courses = new HashMap<>();
    final Map<Long, Pupil> pupils = new HashMap<>();
    final List<Gift> gifts = new ArrayList<>();
    final Map<Long, Task> tasks = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final Map<String, byte[]> images = new ConcurrentHashMap<>();

    StandinServer(Path home, Path data, int pageSize) throws IOException {
        this.home = home;
        this.data = data;
        this.uploads = data.resolve("uploads");
        this.pageSize = pageSize;
        Files.createDirectories(uploads);
        loadSeed(home.resolve("seed.tsv"));
        routes();
    }

    // ---------------------------------------------------------------- seed

    static String opt(String s) { return s == null || s.equals("-") || s.isEmpty() ? null : s; }

    void loadSeed(Path file) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "teacher" -> {
                    Teacher t = new Teacher();
                    t.cellphone = f[1]; t.gid = Long.parseLong(f[2]); t.name = f[3]; t.type = Integer.parseInt(f[4]); t.avatar = opt(f[5]);
                    teachers.add(t);
                }
                case "classroom" -> { Classroom c = new Classroom(); c.gid = Long.parseLong(f[1]); c.title = f[2]; rooms.put(c.gid, c); }
                case "course" -> {
                    Course c = new Course(); c.id = Long.parseLong(f[1]); c.name = f[2]; c.deleted = f[3].equals("1");
                    courses.put(c.id, c);
                }
                case "gift" -> { Gift g = new Gift(); g.name = f[1]; g.type = Integer.parseInt(f[2]); g.url = f[3]; gifts.add(g); }
                case "pupil" -> {
                    Pupil p = new Pupil();
                    p.gid = Long.parseLong(f[1]); p.child = f[2]; p.wechat = f[3]; p.city = f[4];
                    p.grade = Integer.parseInt(f[5]); p.gender = Integer.parseInt(f[6]); p.vip = f[7].equals("1");
                    p.days = Integer.parseInt(f[8]); p.expire = now + Long.parseLong(f[9]) * 86_400_000L;
                    p.salesman = opt(f[10]); p.room = need(rooms.get(Long.parseLong(f[11])), line); p.avatar = opt(f[12]);
                    pupils.put(p.gid, p);
                }
                case "task" -> {
                    Task t = new Task();
                    t.gid = Long.parseLong(f[1]); t.pupil = need(pupils.get(Long.parseLong(f[2])), line);
                    t.course = need(courses.get(Long.parseLong(f[3])), line); t.homework = Long.parseLong(f[4]);
                    t.lesson = f[5];
                    String[] when = f[6].split(" ");
                    LocalDate d = LocalDate.now(ZONE).plusDays(Long.parseLong(when[0]));
                    long at = d.atTime(LocalTime.parse(when[1])).atZone(ZONE).toInstant().toEpochMilli();
                    t.submit = Math.max(d.atStartOfDay(ZONE).toInstant().toEpochMilli(), Math.min(at, now - 60_000L * (tasks.size() + 2)));
                    t.photo = f[7];
                    if (opt(f[8]) != null) for (String g : f[8].split("\\|")) t.gifs.add(g.split("=", 2));
                    t.note = opt(f[9]); t.feedback = opt(f[11]);
                    if (opt(f[10]) != null) t.eval = seedEval(t, f[10].split("/"), now);
                    if (t.eval != null) t.state = "evaluated";
                    tasks.put(t.gid, t);
                }
                default -> throw new IllegalArgumentException("unknown seed record: " + line);
            }
        }
        if (teachers.isEmpty()) throw new IllegalArgumentException("seed has no teacher");
    }

    static <T> T need(T v, String line) {
        if (v == null) throw new IllegalArgumentException("seed line refers to an unknown id: " + line);
        return v;
    }

    /** A seeded evaluation: audio is a generated tone, drawing, demo and gift data are made up from the gid. */
    Eval seedEval(Task t, String[] v, long now) throws IOException {
        Teacher te = teachers.get(0);
        Eval e = new Eval();
        e.teacherGid = te.gid; e.teacher = te.name; e.voiceMs = Long.parseLong(v[0]);
        e.score = Integer.parseInt(v[1]); e.clarity = Integer.parseInt(v[2]);
        e.at = Math.min(t.submit + Long.parseLong(v[3]) * 3600_000L, now - 30_000L);
        e.audio = seedAudio(t.gid, e.voiceMs);
        long g = t.gid % 7;
        e.canvas = String.format("0.%d,0.4,0.08,1,%d\\n0.6,0.%d,0.1,0,%d", 2 + g, 1500 + g * 100, 3 + g, e.voiceMs / 2);
        if (!t.gifs.isEmpty()) e.playTime = t.gifs.get(0)[0] + ",2000," + Math.min(8000, e.voiceMs);
        e.gifts.add(obj("startTime", e.voiceMs - 1000, "giftType", (long) gifts.get((int) (t.gid % gifts.size())).type));
        return e;
    }

    String seedAudio(long gid, long ms) throws IOException {
        String name = "seed-" + gid + ".wav";
        Path f = uploads.resolve(name);
        if (!Files.exists(f)) {
            int rate = 8000, n = (int) (ms * rate / 1000);
            ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(2 * n);
            double hz = 220 + (gid % 5) * 55;
            for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * ((i / rate) % 2 == 0 ? 4000 : 1200)));
            Files.write(f, b.array());
        }
        return FILES_BASE + name;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok() { return obj("code", OK, "errMsg", "", "msg", "ok"); }

    static String str(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v == null ? null : v.toString().trim();
    }

    static Long optLong(Map<String, Object> p, String k) {
        Object v = p.get(k);
        if (v == null || v.toString().isBlank()) return null;
        if (v instanceof Number n) return n.longValue();
        try { return (long) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) {
            throw new ApiError(BAD_PARAM, "参数 " + k + " 不是数字");
        }
    }

    static long num(Map<String, Object> p, String k, long def) { Long v = optLong(p, k); return v == null ? def : v; }

    static long need(Map<String, Object> p, String k) {
        Long v = optLong(p, k);
        if (v == null) throw new ApiError(BAD_PARAM, "缺少参数 " + k);
        return v;
    }

    static LocalDate day(long ms) { return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate(); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    Task task(Map<String, Object> p) {
        Task t = tasks.get(need(p, "gid"));
        if (t == null) throw new ApiError(NOT_FOUND, "作业不存在");
        return t;
    }

    Teacher auth(Map<String, Object> p) {
        String key = str(p, "key");
        Session s = key == null ? null : sessions.get(key);
        if (s == null || s.until() < System.currentTimeMillis()) throw new ApiError(EXPIRED, "登录已过期，请重新登录");
        return s.teacher();
    }

    // ---------------------------------------------------------------- manager API

    void route(String method, String path, boolean auth, Api fn) { routes.put(method + " " + path, new Route(auth, fn)); }

    void routes() {
        route("POST", "review/verification", false, this::sendCode);
        route("POST", "review/login", false, this::login);
        for (String flavour : new String[]{"", "reviewer/", "reviewer_go/", "speaker/"}) {
            route("GET", "review/" + flavour + "task/classrooms", true, (p, t) -> classrooms());
            route("GET", "review/" + flavour + "task/next", true, (p, t) -> next(p));
        }
        route("GET", "review/task/evaluated_list", true, (p, t) -> list(p, true, false, "last_task_id"));
        route("GET", "review/task/unevaluated_list", true, (p, t) -> list(p, false, true, "last_task_id"));
        route("GET", "review/reviewer_go/task/list", true, (p, t) -> list(p, num(p, "evaluated", 0) == 1, false, "last_task_id"));
        route("GET", "review/reviewer/task/evaluated_list", true, (p, t) -> list(p, true, false, "last_gid"));
        route("GET", "review/reviewer/task/unevaluated_list", true, (p, t) -> list(p, false, false, "page"));
        route("GET", "review/task/unevaluated_count", true, (p, t) -> obj("code", OK, "count", select(p, false).size()));
        route("GET", "review/reviewer/task/unevaluated_count", true, (p, t) -> obj("code", OK, "count", select(p, false).size()));
        route("GET", "review/task/details", true, (p, t) -> details(task(p)));
        route("GET", "review/reviewer/task/details", true, (p, t) -> details(findTask(p)));
        route("POST", "review/task/skip", true, (p, t) -> setAside(task(p), "skipped", null));
        route("POST", "review/task/ignore", true, this::ignore);
        route("POST", "review/task/recommend", true, this::recommend);
        route("POST", "review/get/gift", true, (p, t) -> obj("code", OK, "errMsg", "", "data",
                gifts.stream().map(g -> obj("name", g.name, "type", g.type, "url", g.url)).collect(Collectors.toList())));
        route("POST", "review/v1.1/task/evaluate_task", true, this::evaluate);
    }

    Object sendCode(Map<String, Object> p, Teacher ignored) {
        String phone = str(p, "cellphone");
        if (phone == null || !phone.matches("1\\d{10}")) throw new ApiError(BAD_PARAM, "手机号格式不正确");
        if (teachers.stream().noneMatch(t -> t.cellphone.equals(phone))) throw new ApiError(NO_ACCOUNT, "该手机号未开通老师账号");
        Code c = new Code();
        c.value = String.format("%06d", rnd.nextInt(1_000_000));
        c.until = System.currentTimeMillis() + CODE_TTL;
        codes.put(phone, c);
        lastCodes.put(phone, c.value);
        // Unlike a real SMS service, nothing is sent to the phone. The code is only printed to
        // standard output and kept in lastCodes for the last-code hook.
        System.out.println("SMS code for " + phone + ": " + c.value);
        return ok();
    }

    Object login(Map<String, Object> p, Teacher ignored) {
        String phone = str(p, "cellphone"), code = str(p, "code");
        Code c = phone == null ? null : codes.get(phone);
        if (c == null || c.until < System.currentTimeMillis() || !c.value.equals(code)) {
            if (c != null && ++c.tries >= 5) codes.remove(phone);
            throw new ApiError(BAD_CODE, "验证码错误或已失效");
        }
        codes.remove(phone);
        Teacher t = teachers.stream().filter(x -> x.cellphone.equals(phone)).findFirst().orElseThrow();
        String key = hex(16);
        long until = System.currentTimeMillis() + SESSION_TTL;
        sessions.put(key, new Session(t, until));
        System.out.println("login " + phone + " -> key " + key);
        return obj("code", OK, "errMsg", "", "key", key, "expire", until,
                "staff", obj("avatar_url", t.avatar, "gid", t.gid, "name", t.name, "type", t.type));
    }

    /** All classrooms first (gid -1, which the app reads as no classroom filter), then each one. */
    Object classrooms() {
        List<Object> out = new ArrayList<>();
        out.add(obj("gid", -1, "count", tasks.values().stream().filter(t -> t.state.equals("pending")).count(), "title", "全部班级"));
        for (Classroom r : rooms.values()) {
            long n = tasks.values().stream().filter(t -> t.state.equals("pending") && t.pupil.room == r).count();
            out.add(obj("gid", r.gid, "count", n, "title", r.title));
        }
        return obj("code", OK, "classrooms", out);
    }

    static long sortTime(Task t, boolean evaluated) { return evaluated && t.eval != null ? t.eval.at : t.submit; }

    /** Newest first when order is 1 (the default), oldest first when 0; the gid breaks ties. */
    static Comparator<Task> order(Map<String, Object> p, boolean evaluated) {
        Comparator<Task> c = Comparator.<Task>comparingLong(t -> sortTime(t, evaluated)).thenComparingLong(t -> t.gid);
        return num(p, "order", 1) == 1 ? c.reversed() : c;
    }

    /** Pending or evaluated tasks under the filters; "today" looks at the submit day, or the evaluation day for evaluated lists. */
    List<Task> select(Map<String, Object> p, boolean evaluated) {
        Long vip = optLong(p, "is_vip"), room = optLong(p, "classroom_id");
        boolean today = num(p, "is_today", 0) == 1;
        LocalDate now = LocalDate.now(ZONE);
        return tasks.values().stream()
                .filter(t -> t.state.equals(evaluated ? "evaluated" : "pending"))
                .filter(t -> vip == null || vip < 0 || t.pupil.vip == (vip == 1))
                .filter(t -> room == null || room < 0 || t.pupil.room.gid == room)
                .filter(t -> !today || day(sortTime(t, evaluated)).equals(now))
                .sorted(order(p, evaluated)).collect(Collectors.toList());
    }

    /** Index of the first task after the one with gid {@code last}; works even when that task has left the list. */
    int after(List<Task> list, Comparator<Task> c, long last) {
        Task ref = tasks.get(last);
        if (last <= 0 || ref == null) return 0;
        int i = 0;
        while (i < list.size() && c.compare(list.get(i), ref) <= 0) i++;
        return i;
    }

    Object list(Map<String, Object> p, boolean evaluated, boolean numericFlags, String cursor) {
        List<Task> all = select(p, evaluated);
        int n = all.size();
        int from = cursor.equals("page") ? (int) Math.max(0, (num(p, "page", 1) - 1) * pageSize)
                : after(all, order(p, evaluated), num(p, cursor, 0));
        from = Math.min(from, n);
        int to = Math.min(from + pageSize, n);
        List<Object> items = all.subList(from, to).stream().map(t -> item(t, numericFlags)).collect(Collectors.toList());
        return obj("code", OK, "errMsg", "", "items", items, "pageCount", (n + pageSize - 1) / pageSize, "has_more", to < n ? 1 : 0);
    }

    List<Task> tasksOf(Pupil p) {
        return tasks.values().stream().filter(t -> t.pupil == p).sorted(Comparator.comparingLong(t -> t.submit)).collect(Collectors.toList());
    }

    String photo(Task t) { return t.eval != null && t.eval.replace ? resized(t) : t.photo; }

    static String resized(Task t) { return t.photo + "?w=328"; }

    /** One list row; numericFlags gives the GetUnevaluatedTasksResponse shape (recommended and is_vip as 0/1, no course/homework/evaluated). */
    Map<String, Object> item(Task t, boolean numericFlags) {
        List<Task> mine = tasksOf(t.pupil);
        List<Task> sameCourse = mine.stream().filter(x -> x.course == t.course).collect(Collectors.toList());
        Map<String, Object> m = obj("gid", t.gid, "user_id", t.pupil.gid, "child_nn", t.pupil.child, "city", t.pupil.city,
                "gender", t.pupil.gender, "last_submit", mine.get(mine.size() - 1).submit, "avatar_url", t.pupil.avatar,
                "photo_url", photo(t), "recommended", numericFlags ? (Object) (t.recommended ? 1 : 0) : t.recommended,
                "lesson_name", t.lesson, "submit_time", t.submit, "is_comment", t.note != null,
                "submit_times", mine.indexOf(t) + 1, "course_name", t.course.name,
                "classroom_id", t.pupil.room.gid, "classroom_title", t.pupil.room.title,
                "voice_url", t.eval == null ? null : t.eval.audio, "voice_time", t.eval == null ? 0 : t.eval.voiceMs,
                "on_time", day(t.submit).atStartOfDay(ZONE).toInstant().toEpochMilli(),
                "progress", sameCourse.indexOf(t) + 1, "total", sameCourse.size(),
                "is_vip", numericFlags ? (Object) (t.pupil.vip ? 1 : 0) : t.pupil.vip);
        if (!numericFlags) {
            m.put("course_id", t.course.id);
            m.put("homework_id", t.homework);
            m.put("evaluated", t.feedback != null ? 1 : 0);
        }
        return m;
    }

    Object next(Map<String, Object> p) {
        List<Task> list = select(p, false);
        int i = after(list, order(p, false), num(p, "gid", 0));
        return obj("code", OK, "next_gid", i < list.size() ? list.get(i).gid : 0L);
    }

    Task findTask(Map<String, Object> p) {
        long user = need(p, "user_id"), course = need(p, "course_id"), hw = need(p, "homework_id");
        return tasks.values().stream().filter(t -> t.pupil.gid == user && t.course.id == course && t.homework == hw)
                .max(Comparator.comparingLong(t -> t.submit)).orElseThrow(() -> new ApiError(NOT_FOUND, "作业不存在"));
    }

    Map<String, Object> detailTask(Task t) {
        return obj("gid", t.gid, "photo_url", photo(t), "resize_photo_url", resized(t), "homework_id", t.homework,
                "create_time", String.valueOf(t.submit), "evaluated", t.eval != null ? 1 : 0,
                "gif_url", t.gifs.stream().map(g -> g[0] + "," + URI.create(g[1]).getPath()).collect(Collectors.toList()),
                "evaluation", t.feedback, "title", t.note, "classroom_id", t.pupil.room.gid, "course_name", t.course.name,
                "lesson_name", t.lesson, "classroom_title", t.pupil.room.title, "is_vip", t.pupil.vip);
    }

    Object details(Task t) {
        if (t.course.deleted) throw new ApiError(ALREADY, "对应课程已删除");
        List<Task> mine = tasksOf(t.pupil);
        int i = mine.indexOf(t);
        Map<String, Object> info = new LinkedHashMap<>();
        Eval e = t.eval;
        if (e != null) {
            List<Object> g = new ArrayList<>();
            for (Object o : e.gifts) {
                Map<?, ?> m = (Map<?, ?>) o;
                Object type = m.get("giftType");
                String url = gifts.stream().filter(x -> type instanceof Number n && n.intValue() == x.type).map(x -> x.url)
                        .findFirst().orElse(String.valueOf(type));
                g.add(obj("giftType", url, "startTime", m.get("startTime")));
            }
            info = obj("canvas_n", e.canvas, "teacher", e.teacher, "play_time", e.playTime, "gift", g,
                    "voice_url", e.audio, "voice_time", e.voiceMs, "score", e.score, "clarity", e.clarity,
                    "replace", e.replace, "evaluate_time", e.at);
        }
        Pupil u = t.pupil;
        return obj("code", OK, "errMsg", "", "task", detailTask(t), "task_old", i > 0 ? detailTask(mine.get(i - 1)) : null,
                "task_info", info,
                "user", obj("child_nn", u.child, "name", u.wechat, "grade", u.grade, "city", u.city, "avatar_url", u.avatar,
                        "gid", u.gid, "all_submit", mine.size(), "all_recommend", mine.stream().filter(x -> x.recommended).count(),
                        "days", u.days),
                "salesman_name", u.salesman, "expire_time", u.expire);
    }

    Object setAside(Task t, String state, String reason) {
        if (t.eval != null) throw new ApiError(ALREADY, "该作业已点评");
        if (!t.state.equals("pending")) throw new ApiError(ALREADY, "该作业已处理");
        t.state = state;
        t.reason = reason;
        System.out.println("task " + t.gid + " " + state + (reason == null ? "" : " (" + reason + ")"));
        return ok();
    }

    Object ignore(Map<String, Object> p, Teacher te) {
        String reason = str(p, "reason");
        if (reason == null || reason.isEmpty()) throw new ApiError(BAD_PARAM, "请选择忽略原因");
        return setAside(task(p), "ignored", reason);
    }

    Object recommend(Map<String, Object> p, Teacher te) {
        Task t = task(p);
        if (t.eval == null) throw new ApiError(NOT_EVALUATED, "作业未点评，不能推荐");
        if (t.recommended) throw new ApiError(ALREADY, "已经推荐过了");
        t.recommended = true;
        System.out.println("task " + t.gid + " recommended");
        return ok();
    }

    Object evaluate(Map<String, Object> p, Teacher te) {
        Task t = task(p);
        String path = str(p, "path");
        if (path == null || path.isEmpty()) throw new ApiError(BAD_PARAM, "缺少录音地址 path");
        long ms = need(p, "voice_time");
        if (ms <= 0) throw new ApiError(BAD_PARAM, "录音时长无效");
        if (t.eval != null) throw new ApiError(ALREADY, "该作业已点评");
        Object gift = p.get("gift");
        if (gift != null && !(gift instanceof List<?> l && l.stream().allMatch(o -> o instanceof Map<?, ?> m && m.get("startTime") instanceof Number)))
            throw new ApiError(BAD_PARAM, "gift 格式不正确");
        Eval e = new Eval();
        e.teacherGid = te.gid; e.teacher = te.name; e.audio = path; e.voiceMs = ms; e.at = System.currentTimeMillis();
        e.canvas = p.get("canvas_n") == null ? "" : str(p, "canvas_n");
        e.playTime = p.get("play_time") == null ? "" : str(p, "play_time");
        e.replace = Boolean.TRUE.equals(p.get("replace"));
        e.score = (int) num(p, "score", -1);
        e.clarity = (int) num(p, "clarity", 1);
        if (gift != null) e.gifts = new ArrayList<>((List<?>) gift);
        t.eval = e;
        t.state = "evaluated";
        System.out.println("task " + t.gid + " evaluated: " + ms + " ms, score " + e.score + ", audio " + path);
        return ok();
    }

    /** Per month, newest first, over the evaluations this teacher has made: count, total and average audio ms. */
    Object statistics(Map<String, Object> p) {
        Teacher te = auth(p);
        if (need(p, "tid") != te.gid) throw new ApiError(BAD_PARAM, "tid 与登录老师不符");
        TreeMap<String, long[]> months = new TreeMap<>(Comparator.reverseOrder());
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM");
        for (Task t : tasks.values()) {
            if (t.eval == null || t.eval.teacherGid != te.gid) continue;
            long[] a = months.computeIfAbsent(f.format(Instant.ofEpochMilli(t.eval.at).atZone(ZONE)), k -> new long[2]);
            a[0]++;
            a[1] += t.eval.voiceMs;
        }
        List<Object> rows = new ArrayList<>();
        months.entrySet().stream().limit(12).forEach(en -> rows.add(obj("month", en.getKey(), "count", en.getValue()[0],
                "sum_mills", en.getValue()[1], "avg_mills", (double) en.getValue()[1] / en.getValue()[0])));
        return obj("code", OK, "errMsg", "", "row", rows);
    }

    // ---------------------------------------------------------------- HTTP

    static Reply json(int status, Object o) { return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }

    static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    static Map<String, Object> query(String raw) {
        Map<String, Object> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Runs a JSON handler under the state lock; ApiError and bad input become {"code":..., "errMsg":...}. */
    Reply guarded(Function<Map<String, Object>, Object> fn, Map<String, Object> p) {
        Object out;
        try {
            synchronized (this) { out = fn.apply(p); }
        } catch (ApiError e) {
            out = obj("code", e.code, "errMsg", e.getMessage(), "msg", e.getMessage());
        } catch (IllegalArgumentException | ClassCastException e) {
            out = obj("code", BAD_PARAM, "errMsg", "参数错误：" + e.getMessage(), "msg", "参数错误");
        }
        return json(200, out);
    }

    Reply api(String method, String path, Map<String, Object> q, byte[] body) {
        Route r = routes.get(method + " " + path);
        if (r == null) {
            boolean other = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
            return json(other ? 405 : 404, obj("code", other ? 40500 : 40400, "errMsg", other ? "请求方法不支持" : "接口不存在"));
        }
        return guarded(p -> {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (!s.isEmpty()) {
                if (!(Json.parse(s) instanceof Map<?, ?> m)) throw new ApiError(BAD_PARAM, "请求体须为 JSON 对象");
                m.forEach((k, v) -> p.put(k.toString(), v));
            }
            try {
                return r.fn().call(p, r.auth() ? auth(p) : null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, q);
    }

    void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes(64 << 20);
            Map<String, Object> q = query(ex.getRequestURI().getRawQuery());
            Matcher img = Pattern.compile("/(photos|gifs)/(\\d{1,6})\\.(png|gif)").matcher(path);
            if (path.startsWith("/manager/")) r = api(method, path.substring("/manager/".length()), q, body);
            else if (path.equals("/statistic/teacher-recent")) r = guarded(this::statistics, q);
            else if (path.equals("/upload")) r = method.equals("POST") ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body) : text(405, "POST only");
            else if (path.startsWith("/files/")) r = file(path.substring("/files/".length()));
            else if (path.startsWith("/app_json/")) r = upgrade(path.substring("/app_json/".length()));
            else if (path.startsWith("/apk/")) r = upgrade(path.substring("/apk/".length()));
            else if (img.matches() && img.group(1).equals(img.group(3).equals("png") ? "photos" : "gifs"))
                r = image(Integer.parseInt(img.group(2)), img.group(3), (int) num(q, "w", 0));
            else if (path.equals("/standin/last-code")) {
                // Test hook: the last SMS code sent to a cellphone, so automated tests need not read the log.
                String c;
                synchronized (this) { c = lastCodes.get(String.valueOf(q.get("cellphone"))); }
                r = c == null ? text(404, "no code sent to this cellphone") : text(200, c);
            } else r = text(404, "not found");
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "stand-in error: " + e);
        }
        String code = "";
        if (r.type().startsWith("application/json") && r.body().length < 200_000) {
            Matcher m = Pattern.compile("^\\{\"(?:code|Code)\":(\\d+)").matcher(new String(r.body(), StandardCharsets.UTF_8));
            if (m.find()) code = " code " + m.group(1);
        }
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + r.status() + code);
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (IOException e) {
            System.out.println("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** multipart/form-data: every file part is stored; the reply's URL is the mp3 part's (else the last file's). */
    Reply upload(String contentType, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !bm.find())
            return json(400, obj("Code", 400, "Msg", "需要 multipart/form-data"));
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes();
        Map<String, Object> fields = new LinkedHashMap<>(), files = new LinkedHashMap<>();
        String url = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, crlf2, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, end));
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String name = nm.find() ? nm.group(1) : "part" + files.size();
            if (fm.find()) {
                Matcher ext = Pattern.compile("(\\.[A-Za-z0-9]{1,8})$").matcher(fm.group(1));
                String stored = System.currentTimeMillis() + "-" + hex(4) + (ext.find() ? ext.group(1).toLowerCase() : ".bin");
                Files.write(uploads.resolve(stored), content);
                String u = FILES_BASE + stored;
                files.put(name, u);
                if (url == null || name.equals("mp3") || stored.endsWith(".mp3")) url = u;
                System.out.println("upload: part " + name + " (" + fm.group(1) + ", " + content.length + " bytes) -> " + u);
            } else fields.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
        if (url == null) return json(400, obj("Code", 400, "Msg", "没有文件"));
        return json(200, obj("Code", 200, "Msg", "success", "Data", obj("URL", url, "Files", files, "Project", fields.get("project"))));
    }

    Reply file(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) return text(404, "not found");
        Path f = uploads.resolve(name);
        if (!Files.isRegularFile(f)) return text(404, "not found");
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f));
    }

    Reply upgrade(String name) throws IOException {
        Path f = home.resolve("upgrade").resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+\\.(json|apk)") || !Files.isRegularFile(f)) return text(404, "not found");
        return new Reply(200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json; charset=utf-8", Files.readAllBytes(f));
    }

    /** A placeholder: one solid shape (circle, square or triangle by n) in a colour of its own on a light ground. */
    Reply image(int n, String format, int width) throws IOException {
        int w = format.equals("png") ? (width >= 16 && width <= 2000 ? width : 656) : 240;
        int h = format.equals("png") ? (int) Math.round(w / 1.312762975692749) : 240;
        byte[] bytes = images.computeIfAbsent(n + "." + format + "@" + w, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xF4F4F0));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.getHSBColor((n * 0.618034f) % 1f, 0.75f, 0.85f));
            int s = Math.min(w, h) * 3 / 5, x = (w - s) / 2, y = (h - s) / 2;
            switch (n % 3) {
                case 0 -> g.fillOval(x, y, s, s);
                case 1 -> g.fillRect(x, y, s, s);
                default -> g.fillPolygon(new int[]{w / 2, x + s, x}, new int[]{y, y + s, y + s}, 3);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, format, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/" + format, bytes);
    }

    // ---------------------------------------------------------------- start-up

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (String s : args) {
            int eq = s.indexOf('=');
            if (eq > 0) a.put(s.substring(0, eq).replaceFirst("^--", ""), s.substring(eq + 1));
            else a.put("port", s);
        }
        Function<String, String> cfg = k -> System.getProperty("standin." + k, a.get(k));
        int port = Integer.parseInt(cfg.apply("port") == null ? "8787" : cfg.apply("port"));
        Path home = Paths.get(cfg.apply("home") == null ? "stubs/server" : cfg.apply("home"));
        Path data = Paths.get(cfg.apply("data") == null ? "target/standin" : cfg.apply("data"));
        int pageSize = Integer.parseInt(cfg.apply("page-size") == null ? "10" : cfg.apply("page-size"));
        StandinServer s = new StandinServer(home, data, pageSize);
        InetAddress lo = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newFixedThreadPool(6));
        http.start();
        System.out.println("stand-in HTTP on http://127.0.0.1:" + port + "/ (API base http://127.0.0.1:" + port + "/manager/), "
                + s.tasks.size() + " tasks, " + s.pupils.size() + " pupils, data in " + data.toAbsolutePath());

        String ks = cfg.apply("keystore");
        if (ks != null) {
            char[] pass = (cfg.apply("storepass") == null ? "changeit" : cfg.apply("storepass")).toCharArray();
            int httpsPort = Integer.parseInt(cfg.apply("https-port") == null ? "443" : cfg.apply("https-port"));
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = Files.newInputStream(Paths.get(ks))) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", s::handle);
            https.setExecutor(Executors.newFixedThreadPool(6));
            https.start();
            System.out.println("stand-in HTTPS on https://127.0.0.1:" + httpsPort + "/ for up.storage.example, "
                    + "console.school-app.example, upgrade.example, cdn.example, static.example");
        } else {
            System.out.println("no keystore given: HTTPS is off");
        }
    }
}
