/*
 * A stand-in for the app's backend API, NOT the real one: the real server can't be had, so this small
 * in-memory server answers every /app/... path the app calls, on 127.0.0.1, in the JSON shapes the
 * app's beans parse. State is seeded from stubs/api/seed.json (videos, articles, comments, one
 * name/password account) and changed by requests. The SMS code /app/lg/send would send is printed to
 * stdout. Images are tiny PNGs it writes at start; video parts are short clips made with ffmpeg.
 *
 * Start: StubApi.start(port) (0 = free port; announces version 23, the app's own, so no update), or
 * StubApi.start(port, version[, seedPath]); port(), url(), setVersion(v), code(phone), stop().
 * Command line: java stubapi.StubApi <port> [announcedVersion] [seedPath]
 */
package stubapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StubApi {
    /** The app's own version (ruisUtils.appVersion): announcing it means "no update". */
    public static final int APP_VERSION = 23;
    static final int SIZE = 4;          // items per page for every paged answer
    static final int COST = 10;         // points one /app/v/source costs once the free tries are used
    static final String[][] QUALITIES = {{"hd", "高清", "320x240"}, {"sd", "标清", "160x120"}};
    static final int PARTS = 2;

    private final HttpServer server;
    private final Path dir;                 // this instance's files: PNGs, APK, uploads
    private final Path clips;               // video parts (shared cache across starts)
    private volatile int version;
    private final SecureRandom rnd = new SecureRandom();
    private final JSONObject param;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();   // token -> uid
    private final Map<String, String> codes = new HashMap<>();    // phone -> last SMS code
    private final List<JSONObject> videos = new ArrayList<>(), articles = new ArrayList<>(), comments = new ArrayList<>();
    private int seq = 1000;

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String msg) { super(msg); this.code = code; }
    }

    public static StubApi start(int port) throws IOException { return start(port, APP_VERSION, null); }

    public static StubApi start(int port, int version) throws IOException { return start(port, version, null); }

    /** seedPath null: system property stubapi.seed, else stubs/api/seed.json (relative to the working dir). */
    public static StubApi start(int port, int version, String seedPath) throws IOException {
        if (seedPath == null) seedPath = System.getProperty("stubapi.seed", "stubs/api/seed.json");
        return new StubApi(port, version, new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8076;
        int ver = args.length > 1 ? Integer.parseInt(args[1]) : APP_VERSION;
        StubApi api = start(port, ver, args.length > 2 ? args[2] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.out.println("[stubapi] stand-in backend on " + api.url() + " (announces version " + ver + ")");
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int version() { return version; }

    public void setVersion(int v) { version = v; }

    /** The last SMS code made for phone (what the SMS would have carried), or null. */
    public synchronized String code(String phone) { return codes.get(phone); }

    public void stop() {
        server.stop(0);
        try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) { }
    }

    private StubApi(int port, int version, String seed) throws IOException {
        this.version = version;
        JSONObject sd = JSON.parseObject(seed);
        param = sd.getJSONObject("param");
        long now = now();
        for (Object o : sd.getJSONArray("users")) { JSONObject u = (JSONObject) o; users.put(u.getString("uid"), u); }
        for (Object o : sd.getJSONArray("videos")) videos.add((JSONObject) o);
        for (Object o : sd.getJSONArray("articles")) articles.add((JSONObject) o);
        for (Object o : sd.getJSONArray("comments")) {
            JSONObject c = (JSONObject) o;
            addComment(c.fluentPut("times", now - c.getLongValue("ago")));
        }
        dir = Files.createTempDirectory("stubapi");
        png("cover.png", new Color(70, 130, 180));
        png("avatar.png", new Color(240, 160, 60));
        for (int i = 1; i <= banners(); i++) png("banner" + i + ".png", new Color(40 * i % 255, 170, 90));
        clips = Paths.get(System.getProperty("java.io.tmpdir"), "stubapi-clips");
        makeClips();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubapi"); t.setDaemon(true); return t; }));
        server.start();
    }

    // ---------------------------------------------------------------- media written at start

    private void png(String name, Color c) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c); g.fillRect(0, 0, 32, 32);
        g.setColor(Color.WHITE); g.fillOval(8, 8, 16, 16);
        g.dispose();
        ImageIO.write(img, "png", dir.resolve(name).toFile());
    }

    private void makeClips() {
        try {
            Files.createDirectories(clips);
            for (String[] q : QUALITIES)
                for (int i = 0; i < PARTS; i++) {
                    Path out = clips.resolve(q[0] + i + ".mp4");
                    if (Files.exists(out) && Files.size(out) > 0) continue;
                    Path tmp = clips.resolve("tmp-" + System.nanoTime() + ".mp4");
                    String src = (i % 2 == 0 ? "testsrc" : "smptebars") + "=duration=1:size=" + q[2] + ":rate=10";
                    Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", src,
                            "-pix_fmt", "yuv420p", tmp.toString()).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    if (p.waitFor() == 0) Files.move(tmp, out, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    else { Files.deleteIfExists(tmp); System.err.println("[stubapi] ffmpeg failed for " + out); }
                }
        } catch (Exception e) {
            System.err.println("[stubapi] video parts not made (is ffmpeg installed?): " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/f/")) {
                String name = path.substring(3);
                if (!name.matches("[A-Za-z0-9_.-]+")) throw new Err(404, "not found");
                Path f = name.endsWith(".mp4") ? clips.resolve(name) : dir.resolve(name);
                if (name.equals("app.apk")) out = ("stand-in update package, version " + version).getBytes(StandardCharsets.UTF_8);
                else if (Files.isRegularFile(f)) out = Files.readAllBytes(f);
                else throw new Err(404, "文件不存在");
                type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : "image/" + name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg");
            } else {
                JSONObject p = params(ex);
                String token = ex.getRequestHeaders().getFirst("X-Token");
                Object r;
                synchronized (this) { r = path.startsWith("/page/") ? page(path) : route(path, p, token); }
                if (r instanceof String) {
                    type = path.startsWith("/page/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                    out = ((String) r).getBytes(StandardCharsets.UTF_8);
                } else out = JSON.toJSONBytes(r);
            }
        } catch (Err e) {
            code = e.code; type = "text/plain; charset=utf-8";
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; type = "text/plain; charset=utf-8";
            out = "服务器错误".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Query string, then the body: JSON (application/json or a body that starts with '{') or form fields. */
    private static JSONObject params(HttpExchange ex) throws IOException {
        JSONObject p = new JSONObject();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] b = ex.getRequestBody().readAllBytes();
        String body = new String(b, StandardCharsets.UTF_8).trim();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.isEmpty()) return p;
        if (ct.contains("json") || body.startsWith("{")) {
            try { JSONObject j = JSON.parseObject(body); if (j != null) p.putAll(j); }
            catch (Exception e) { throw new Err(400, "参数错误"); }
        } else form(body, p);
        return p;
    }

    private static void form(String s, JSONObject p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    // ---------------------------------------------------------------- the API

    private Object route(String path, JSONObject p, String token) {
        if (path.startsWith("/app/pub/playu/")) {
            String[] a = path.substring("/app/pub/playu/".length()).split("/");
            if (a.length < 2) throw new Err(404, "视频不存在");
            return playu(a[0], a[1], user(token));
        }
        switch (path) {
            case "/app/lg/send": return send(str(p, "phone"));
            case "/app/lg/lg1reg": return lg1reg(str(p, "phone"), str(p, "code"));
            case "/app/lg/login": return login(str(p, "name"), str(p, "pass"));
            case "/app/lg/info": {
                JSONObject u = user(token);
                return u == null ? o("login", false) : userInfo(u);
            }
            case "/app/pub/list":
                return page(sorted(videos), num(p, "page"), "Page", "Data", this::ydt);
            case "/app/pub/search": {
                String q = str(p, "q").toLowerCase();
                List<JSONObject> l = sorted(videos);
                l.removeIf(v -> !v.getString("title").toLowerCase().contains(q));
                return page(l, num(p, "page"), "Page", "Data", this::sv).get("Data");
            }
            case "/app/pub/param": return param();
            case "/app/pub/ticleln": return String.valueOf(articles.size());
            case "/app/pub/ticles": {
                String q = str(p, "q");
                List<JSONObject> l = new ArrayList<>(articles);
                Collections.reverse(l);
                l.removeIf(a -> !a.getString("title").contains(q));
                return page(l, num(p, "page"), "page", "data", a -> o("aid", a.get("aid"), "title", a.get("title"),
                        "cover", url() + "/f/cover.png", "views", a.get("views")));
            }
            case "/app/pub/ticle": {
                JSONObject a = article(str(p, "aid"));
                a.put("views", a.getLongValue("views") + 1);
                return o("url", url() + "/page/ticle/" + a.getString("aid") + ".html");
            }
            case "/app/pub/videox": {
                String q = str(p, "q");
                return sorted(videos).stream().filter(v -> !v.getString("title").equals(q) && shares(v.getString("title"), q))
                        .limit(6).map(this::es).collect(Collectors.toList());
            }
            case "/app/pub/pingluns": return pingluns(p, user(token));
            case "/app/user/zanv": return zanv(me(token), video(str(p, "vid")), str(p, "fs"));
            case "/app/user/zanvs": {
                JSONObject u = me(token);
                List<JSONObject> l = new ArrayList<>(likes(u).toJavaList(JSONObject.class));
                Collections.reverse(l);
                return page(l, num(p, "page"), "Page", "Data", z -> {
                    JSONObject v = video(z.getString("vid"));
                    return o("Title", v.get("title"), "Vid", v.getString("id"), "Plays", v.get("plays"), "Zans", v.get("zans"),
                            "Imgs", url() + "/f/cover.png", "Timestr", date(z.getLongValue("time"), "yyyy-MM-dd HH:mm:ss"), "Fs", z.get("fs"));
                });
            }
            case "/app/user/pl/add": return plAdd(me(token), p);
            case "/app/user/pl/zan": {
                JSONObject u = me(token);
                JSONObject c = comments.stream().filter(x -> x.getString("id").equals(str(p, "id"))).findFirst()
                        .orElseThrow(() -> new Err(404, "评论不存在"));
                JSONArray by = arr(c, "zanby");
                if (by.contains(u.getString("uid"))) throw new Err(400, "已经赞过了");
                by.add(u.getString("uid"));
                c.put("zans", c.getLongValue("zans") + 1);
                return o("Zans", c.get("zans"));
            }
            case "/app/user/info": {
                JSONObject u = me(token);
                return o("info", o("Uid", u.get("uid"), "Name", u.get("name"), "RelName", u.get("relname"), "Remark", u.get("remark")),
                        "auth-teacher", authStat(u, "teacher"), "auth-user", authStat(u, "user"), "birth", u.get("birth"),
                        "card", u.containsKey("card") ? u.getIntValue("card") : -1, "grade", u.get("grade"));
            }
            case "/app/user/upinfo": {
                JSONObject u = me(token);
                String nick = str(p, "nick").trim();
                if (nick.isEmpty()) throw new Err(400, "请输入内容");
                if (nick.length() > 20) throw new Err(400, "格式错误");
                u.put("nick", nick);
                return nick;
            }
            case "/app/user/upinfos": return upinfos(me(token), str(p, "typ"), str(p, "value").trim());
            case "/app/user/upimg": {
                JSONObject u = me(token);
                String name = save(str(p, "img"), "avatar-" + u.getString("uid"));
                u.put("avat", url() + "/f/" + name);
                return u.getString("avat");
            }
            case "/app/user/auth/info": {
                JSONObject a = auths(me(token)).getJSONObject(authTyp(str(p, "typ")));
                if (a == null) throw new Err(404, "未提交认证");
                return a;
            }
            case "/app/user/auth/sub": return authSub(me(token), p);
            case "/app/user/card/get": {
                JSONObject u = me(token);
                if (!param.getBooleanValue("yiqing")) throw new Err(400, "活动已结束");
                if (u.containsKey("card") && u.getIntValue("card") != -1) throw new Err(400, "已经领取过了");
                u.put("card", 1);
                return o("card", 1);
            }
            case "/app/v/source": return source(me(token), str(p, "fs"), video(str(p, "vid")));
            default: throw new Err(404, "接口不存在");
        }
    }

    private Object send(String phone) {
        if (!phone.matches("^([0-9]{0,3})1[345789][0-9]{9}$")) throw new Err(400, "手机号格式错误");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[stubapi] SMS to " + phone + ": 验证码 " + code);
        return o("phone", phone);
    }

    private Object lg1reg(String phone, String code) {
        if (phone.isEmpty() || code.isEmpty() || !code.equals(codes.get(phone))) throw new Err(400, "验证码错误");
        codes.remove(phone);
        JSONObject u = users.values().stream().filter(x -> phone.equals(x.getString("phone"))).findFirst().orElse(null);
        if (u == null) {
            String uid = "u" + (++seq);
            u = o("uid", uid, "name", phone, "phone", phone, "nick", "用户" + phone.substring(phone.length() - 4),
                    "jifen", 0, "free", 3, "card", -1);
            users.put(uid, u);
        }
        return loginOf(u);
    }

    private Object login(String name, String pass) {
        JSONObject u = users.values().stream().filter(x -> (name.equals(x.getString("name")) || name.equals(x.getString("phone")))
                && !pass.isEmpty() && pass.equals(x.getString("pass"))).findFirst().orElse(null);
        if (u == null || name.isEmpty()) throw new Err(400, "用户名或密码错误");
        return loginOf(u);
    }

    private JSONObject loginOf(JSONObject u) {
        String token = new java.math.BigInteger(128, rnd).toString(16);
        tokens.put(token, u.getString("uid"));
        return o("uid", u.get("uid"), "name", u.get("name"), "token", token);
    }

    private JSONObject userInfo(JSONObject u) {
        return o("login", true, "uid", u.get("uid"), "name", u.get("name"), "nick", u.get("nick"), "avat", avat(u),
                "remark", u.get("remark"), "jifen", u.getIntValue("jifen"), "views", u.getLongValue("views"),
                "zans", (long) likes(u).size(), "gzs", 0L, "fens", 0L, "gzed", false);
    }

    private JSONObject param() {
        StringBuilder banner = new StringBuilder();
        for (int i = 1; i <= banners(); i++) banner.append(i > 1 ? "\n" : "").append(url()).append("/f/banner").append(i).append(".png");
        return o("version", String.valueOf(version), "versions", "1", "versionds", url() + "/f/app.apk",
                "notice", param.get("notice"), "yiqing", param.getBooleanValue("yiqing"), "banner", banner.toString(),
                "bnrclick", param.get("bnrclick"), "adv", param.getBooleanValue("adv"), "ggclick", param.get("ggclick"),
                "advurl", url() + "/page/link.html");
    }

    private Object playu(String fs, String id, JSONObject u) {
        JSONObject v = video(id);
        v.put("plays", v.getLongValue("plays") + 1);
        if (u != null) u.put("views", u.getLongValue("views") + 1);
        return o("title", v.get("title"), "plays", v.get("plays"), "zans", v.get("zans"), "downs", v.get("downs"),
                "ifmurl", "//127.0.0.1:" + port() + "/page/play/" + v.getString("id") + ".html", "url", v.getString("id"),
                "ismfjx", u != null && u.getIntValue("free") > 0, "cards", "", "swfurl", "");
    }

    private Object zanv(JSONObject u, JSONObject v, String fs) {
        JSONArray l = likes(u);
        for (Object o : l) if (((JSONObject) o).getString("vid").equals(v.getString("id"))) throw new Err(400, "已经赞过了");
        l.add(o("vid", v.getString("id"), "fs", fs.isEmpty() ? "play" : fs, "time", now()));
        v.put("zans", v.getLongValue("zans") + 1);
        return o("zans", v.get("zans"));
    }

    private Object pingluns(JSONObject p, JSONObject u) {
        String typ = str(p, "typ"), tid = str(p, "tid"), root = str(p, "rootid");
        List<JSONObject> l = comments.stream().filter(c -> typ.equals(c.getString("typ")) && tid.equals(c.getString("tid"))
                && root.equals(str(c, "rootid"))).collect(Collectors.toList());
        if (root.isEmpty()) Collections.reverse(l);   // newest comments first, replies oldest first
        return page(l, num(p, "page"), "Page", "Data", c -> pl(c, u));
    }

    private JSONObject pl(JSONObject c, JSONObject me) {
        JSONObject a = users.get(c.getString("uid"));
        long hfs = comments.stream().filter(x -> c.getString("id").equals(x.getString("rootid"))).count();
        return o("Id", c.get("id"), "Uid", c.get("uid"), "Zaned", me != null && arr(c, "zanby").contains(me.getString("uid")),
                "Tid", c.get("tid"), "Types", c.get("typ"), "Cont", c.get("cont"), "Times", c.getString("times"),
                "Zans", c.getLongValue("zans"), "Hfs", hfs, "Timestr", ago(c.getLongValue("times")), "Toid", str(c, "toid"),
                "Avat", a != null ? avat(a) : url() + "/f/avatar.png", "Nick", a != null ? a.get("nick") : c.get("nick"),
                "Lou", c.getIntValue("lou"), "Status", 0);
    }

    private Object plAdd(JSONObject u, JSONObject p) {
        String typ = str(p, "typ"), tid = str(p, "tid"), root = str(p, "rootid"), toid = str(p, "toid"), cont = str(p, "cont").trim();
        if (typ.isEmpty() || tid.isEmpty()) throw new Err(400, "参数错误");
        if (cont.isEmpty()) throw new Err(400, "请输入内容");
        if (cont.length() > 500) throw new Err(400, "内容太长");
        if (!root.isEmpty() && comments.stream().noneMatch(c -> root.equals(c.getString("id")))) throw new Err(404, "评论不存在");
        JSONObject c = o("id", "c" + (++seq), "uid", u.get("uid"), "nick", u.get("nick"), "typ", typ, "tid", tid,
                "cont", cont, "times", now(), "zans", 0, "rootid", root, "toid", root.isEmpty() ? "" : toid.isEmpty() ? root : toid);
        addComment(c);
        return pl(c, u);
    }

    /** Adds a comment; a top-level one (no rootid) gets the next floor number (Lou) of its typ/tid. */
    private void addComment(JSONObject c) {
        if (str(c, "rootid").isEmpty()) c.put("lou", comments.stream().filter(x -> str(x, "rootid").isEmpty()
                && x.get("typ").equals(c.get("typ")) && str(x, "tid").equals(str(c, "tid"))).count() + 1);
        comments.add(c);
    }

    private Object upinfos(JSONObject u, String typ, String value) {
        switch (typ) {
            case "RELNAME":
                if (value.isEmpty()) throw new Err(400, "请输入内容");
                if (value.length() > 50) throw new Err(400, "格式错误");
                u.put("relname", value); break;
            case "REMARK":
                if (value.length() > 200) throw new Err(400, "格式错误");
                u.put("remark", value); break;
            case "BIRTHDAY":
                if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Err(400, "日期格式错误");
                u.put("birth", value); break;
            case "GRADE":
                if (value.isEmpty()) throw new Err(400, "请选择年级");
                u.put("grade", value); break;
            default: throw new Err(400, "不支持的类型");
        }
        return o("typ", typ, "value", value);
    }

    private Object authSub(JSONObject u, JSONObject p) {
        String typ = authTyp(str(p, "typ")), name = str(p, "name").trim(), numb = str(p, "numb").trim(), imgs = str(p, "imgs");
        if (name.isEmpty() || numb.isEmpty()) throw new Err(400, "请输入内容");
        if (name.length() > 20 || numb.length() > 30) throw new Err(400, "格式错误");
        JSONObject a = auths(u).getJSONObject(typ);
        if (a != null && a.getIntValue("Stat") == 2) throw new Err(400, "信息正在审核了");
        if (a != null && a.getIntValue("Stat") == 1) throw new Err(400, "已认证");
        int imgn = a == null ? 0 : a.getIntValue("Imgn");
        if (!imgs.isEmpty()) { save(imgs, "auth-" + typ + "-" + u.getString("uid")); imgn++; }
        if (imgn <= 0) throw new Err(400, "请选择证件照");
        a = o("Id", String.valueOf(++seq), "Uid", u.get("uid"), "Types", typ, "Status", "审核中", "Relname", name,
                "Numbers", numb, "Stat", 2, "Imgn", imgn);
        auths(u).put(typ, a);
        return a;
    }

    private Object source(JSONObject u, String fs, JSONObject v) {
        if (u.getIntValue("free") > 0) u.put("free", u.getIntValue("free") - 1);
        else if (u.getIntValue("jifen") >= COST) u.put("jifen", u.getIntValue("jifen") - COST);
        else throw new Err(402, "积分不足，解析下载需要" + COST + "分，你当前：" + u.getIntValue("jifen") + "分");
        v.put("downs", v.getLongValue("downs") + 1);
        JSONObject streams = new JSONObject(true);
        for (String[] q : QUALITIES) {
            JSONArray urls = new JSONArray();
            long total = 0;
            for (int i = 0; i < PARTS; i++) {
                long size = clips.resolve(q[0] + i + ".mp4").toFile().length();
                total += size;
                urls.add(o("Ext", "mp4", "Size", size, "Url", url() + "/f/" + q[0] + i + ".mp4"));
            }
            streams.put(q[0], o("Quality", q[1] + " " + q[2], "Size", total, "Urls", urls));
        }
        String site = str(v, "host").isEmpty() ? "本站" : str(v, "host");
        return o("fs", fs.isEmpty() ? "play" : fs, "imgs", url() + "/f/cover.png", "title", v.get("title"), "vid", v.getString("id"),
                "info", o("Site", site, "Title", v.get("title"), "Type", "video",
                        "Url", url() + "/page/play/" + v.getString("id") + ".html", "Streams", streams));
    }

    /** HTML pages: an article (with a link and an image), a video's play page, and the page links lead to. */
    private String page(String path) {
        String body;
        if (path.startsWith("/page/ticle/")) {
            JSONObject a = article(path.substring(12).replace(".html", ""));
            body = "<h2>" + a.getString("title") + "</h2><p>" + a.getString("body") + "</p><p><img src=\"" + url()
                    + "/f/banner1.png\" width=\"100%\"></p><p><a href=\"" + url() + "/page/link.html\">相关阅读</a></p>";
        } else if (path.startsWith("/page/play/")) {
            JSONObject v = video(path.substring(11).replace(".html", ""));
            body = "<h3>" + v.getString("title") + "</h3><video id=\"videoDiv\" controls width=\"100%\" poster=\"" + url()
                    + "/f/cover.png\" src=\"" + url() + "/f/hd0.mp4\"></video>";
        } else if (path.equals("/page/link.html")) {
            body = "<h3>相关阅读</h3><p>这是示例服务提供的链接页面。</p><img src=\"" + url() + "/f/cover.png\">";
        } else throw new Err(404, "页面不存在");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject user(String token) { return token == null ? null : users.get(tokens.get(token)); }

    private JSONObject me(String token) {
        JSONObject u = user(token);
        if (u == null) throw new Err(401, "请先登录");
        return u;
    }

    private String avat(JSONObject u) { return u.getString("avat") != null ? u.getString("avat") : url() + "/f/avatar.png"; }

    private int banners() { return Math.max(1, param.getIntValue("banners")); }

    private static JSONArray likes(JSONObject u) { return arr(u, "zanv"); }

    private static JSONArray arr(JSONObject o, String k) {
        if (o.getJSONArray(k) == null) o.put(k, new JSONArray());
        return o.getJSONArray(k);
    }

    private static JSONObject auths(JSONObject u) {
        if (u.getJSONObject("auth") == null) u.put("auth", new JSONObject());
        return u.getJSONObject("auth");
    }

    private static String authTyp(String t) {
        switch (t) {
            case "AUTHT": case "teacher": return "teacher";
            case "AUTHU": case "user": return "user";
            default: throw new Err(400, "不支持的认证类型");
        }
    }

    private static int authStat(JSONObject u, String typ) {
        JSONObject a = auths(u).getJSONObject(typ);
        return a == null ? 0 : a.getIntValue("Stat");
    }

    private JSONObject video(String id) {
        return videos.stream().filter(v -> v.getString("id").equals(id)).findFirst().orElseThrow(() -> new Err(404, "视频不存在"));
    }

    private JSONObject article(String aid) {
        return articles.stream().filter(a -> a.getString("aid").equals(aid)).findFirst().orElseThrow(() -> new Err(404, "文章不存在"));
    }

    private static List<JSONObject> sorted(List<JSONObject> l) {
        List<JSONObject> r = new ArrayList<>(l);
        r.sort((a, b) -> Long.compare(b.getLongValue("id"), a.getLongValue("id")));   // newest first
        return r;
    }

    /** Whether a and b share a two-character piece (related videos). */
    private static boolean shares(String a, String b) {
        for (int i = 0; i + 2 <= b.length(); i++) if (a.contains(b.substring(i, i + 2))) return true;
        return false;
    }

    private JSONObject ydt(JSONObject v) {
        return o("Id", v.getLongValue("id"), "Title", v.get("title"), "Titles", v.get("title"), "Imgs", url() + "/f/cover.png",
                "Plays", v.get("plays"), "Downs", v.get("downs"), "Zans", v.get("zans"));
    }

    private JSONObject es(JSONObject v) {
        return o("Id", v.getString("id"), "Title", v.get("title"), "Img", url() + "/f/cover.png", "Plays", v.get("plays"),
                "Downs", v.get("downs"), "Zans", v.get("zans"), "Types", "video");
    }

    private JSONObject sv(JSONObject v) {
        return o("img", url() + "/f/cover.png", "title", v.get("title"), "plays", v.get("plays"), "nid", v.getString("id"),
                "host", v.getString("host"));
    }

    private static <T> JSONObject page(List<T> all, int pg, String pageKey, String dataKey, Function<T, Object> f) {
        pg = Math.max(1, pg);
        int from = Math.min(all.size(), (pg - 1) * SIZE);
        return o(pageKey, pg, "Total", all.size(), "Size", SIZE, "Pages", (all.size() + SIZE - 1) / SIZE,
                dataKey, all.subList(from, Math.min(all.size(), from + SIZE)).stream().map(f).collect(Collectors.toList()));
    }

    /** Decodes a base64 image (optionally a data: URL), stores it in the server's folder, returns its file name. */
    private String save(String b64, String base) {
        byte[] b;
        try { b = Base64.getMimeDecoder().decode(b64.replaceFirst("^data:[^,]*,", "")); }
        catch (IllegalArgumentException e) { throw new Err(400, "图片格式错误"); }
        String h = b.length < 4 ? "" : String.format("%02x%02x%02x", b[0], b[1], b[2]);
        String ext = h.equals("89504e") ? "png" : h.equals("ffd8ff") ? "jpg" : h.equals("474946") ? "gif" : null;
        if (ext == null) throw new Err(400, "图片格式错误");
        String name = base + "-" + (++seq) + "." + ext;
        try { Files.write(dir.resolve(name), b); } catch (IOException e) { throw new Err(500, "保存失败"); }
        return name;
    }

    /** An ordered JSON object from key, value pairs. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static String str(JSONObject p, String k) { Object o = p.get(k); return o == null ? "" : o.toString(); }

    private static int num(JSONObject p, String k) {
        try { return (int) Double.parseDouble(str(p, k).trim()); } catch (NumberFormatException e) { return 1; }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String date(long sec, String fmt) { return new SimpleDateFormat(fmt).format(new Date(sec * 1000)); }

    private static String ago(long sec) {
        long d = now() - sec;
        return d < 60 ? "刚刚" : d < 3600 ? d / 60 + "分钟前" : d < 86400 ? d / 3600 + "小时前" : date(sec, "yyyy-MM-dd");
    }
}
