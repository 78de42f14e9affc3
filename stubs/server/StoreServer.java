/*
 * Stand-in for the store server and its network location service, for tests and local runs.
 * A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1:17080 that answers every
 * "<name>.php" API of the client from the catalog in stubs/server/catalog.txt, serves plain PNG
 * images made at start, serves a real APK per app (built by aapt at start, Range honoured), and
 * answers POST /location from the catalog's known cells and Wi-Fi access points.
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=server.StoreServer -Dexec.classpathScope=test
 * In tests: StoreServer.start() (idempotent, one server per JVM); StoreServer.offline(true) makes
 * it drop every connection unanswered, as when the device has no network, until offline(false).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
    private static final int PORT = Integer.getInteger("store.port", 17080);
    private static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static final int NO_DATA = 30002;
    private static StoreServer sServer;

    static class App {
        String id, pkg, name, verName, author, keyword, desc, notes;
        int verCode, star, downloads, shots;
        long updated, size;
        final Set<Integer> menus = new HashSet<Integer>();
        boolean editor, game;
    }

    static class Comment {
        int id, star, support;
        String pkg, verName, content;
        long datetime;
    }

    private final List<App> mApps = new ArrayList<App>();
    private final Map<Integer, String[]> mMenus = new LinkedHashMap<Integer, String[]>();
    private final List<String[]> mTopics = new ArrayList<String[]>();
    private final Map<String, Integer> mHotWords = new LinkedHashMap<String, Integer>();
    private final Map<String, double[]> mPlaces = new HashMap<String, double[]>();
    private final List<Comment> mComments = new ArrayList<Comment>();
    private final List<JSONObject> mFeedback = new ArrayList<JSONObject>();
    private final List<JSONObject> mLogs = new ArrayList<JSONObject>();
    private final Set<String> mDevIds = new HashSet<String>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    private final Map<String, File> mApks = new HashMap<String, File>();
    private final SecureRandom mRandom = new SecureRandom();
    private volatile boolean mOffline;

    /**
     * Starts the server once per JVM and returns its base URL (port from -Dstore.port, default 17080).
     * Robolectric may load this class once per sandbox: a later loader finds the port taken and uses
     * the server that is there.
     */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            try {
                sServer = new StoreServer(PORT, new File(System.getProperty("store.catalog", "stubs/server/catalog.txt")));
            } catch (BindException e) {
                kept("logs");
            }
        }
        return BASE;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Store server listening on " + start());
    }

    private StoreServer(int port, File catalog) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        load(catalog);
        makeApks();
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    /** What the server kept, oldest first: "feedback" (feedback bodies) or "logs" (upload_downinstall, storestart). */
    public static List<JSONObject> kept(String what) throws IOException {
        try (InputStream in = new URL(BASE + "kept/" + what).openStream()) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** With true, every later connection is closed unanswered (no network) until offline(false). */
    public static void offline(boolean on) throws IOException {
        new URL(BASE + "offline/" + on).openStream().close();
    }

    // ---- catalog -------------------------------------------------------------------------------

    private void load(File catalog) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        try {
            for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("menu|")) {
                    mMenus.put(Integer.valueOf(f[1]), new String[] {f[2], f[3]});
                } else if (line.startsWith("app|")) {
                    App a = new App();
                    a.id = f[1];
                    a.pkg = f[2];
                    a.name = f[3];
                    a.verCode = Integer.parseInt(f[4]);
                    a.verName = f[5];
                    a.star = Integer.parseInt(f[6]);
                    a.downloads = Integer.parseInt(f[7]);
                    a.updated = day.parse(f[8]).getTime();
                    for (String m : f[9].split(",")) {
                        if (!m.isEmpty()) {
                            a.menus.add(Integer.valueOf(m));
                            a.game |= "108".equals(mMenus.get(Integer.valueOf(m))[0]);
                        }
                    }
                    a.editor = "1".equals(f[10]);
                    a.author = f[11];
                    a.keyword = f[12];
                    a.desc = f[13];
                    a.notes = f[14];
                    a.shots = 2 + Integer.parseInt(a.id) % 3;
                    mApps.add(a);
                } else if (line.startsWith("topic|")) {
                    mTopics.add(f);
                } else if (line.startsWith("hot|")) {
                    mHotWords.put(f[1], Integer.valueOf(f[2]));
                } else if (line.startsWith("comment|")) {
                    App a = find(c -> c.pkg.equals(f[1]));
                    addComment(f[1], a.verName, Integer.parseInt(f[2]), f[4], day.parse(f[3]).getTime());
                } else if (line.startsWith("cell|")) {
                    mPlaces.put("cell:" + f[1] + ":" + f[2] + ":" + f[3] + ":" + f[4], doubles(f, 5));
                } else if (line.startsWith("ap|")) {
                    mPlaces.put("ap:" + f[1].toLowerCase(), doubles(f, 2));
                }
            }
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
    }

    private static double[] doubles(String[] f, int from) {
        return new double[] {Double.parseDouble(f[from]), Double.parseDouble(f[from + 1]),
                Double.parseDouble(f[from + 2])};
    }

    private App find(Predicate<App> p) {
        for (App a : mApps) {
            if (p.test(a)) {
                return a;
            }
        }
        return null;
    }

    /** Listed apps (those in a menu) that pass p, in the given order, ties by appid. */
    private List<App> list(Predicate<App> p, Comparator<App> order) {
        List<App> l = new ArrayList<App>();
        for (App a : mApps) {
            if (!a.menus.isEmpty() && p.test(a)) {
                l.add(a);
            }
        }
        l.sort(order.thenComparing(a -> a.id));
        return l;
    }

    private static final Comparator<App> BY_DOWNLOADS = (a, b) -> b.downloads - a.downloads;

    private Comment addComment(String pkg, String verName, int star, String content, long time) {
        Comment c = new Comment();
        c.id = mComments.size() + 1;
        c.pkg = pkg;
        c.verName = verName;
        c.star = star;
        c.content = content;
        c.datetime = time;
        mComments.add(c);
        return c;
    }

    // ---- images and APKs -----------------------------------------------------------------------

    private void makeImages() throws IOException {
        for (App a : mApps) {
            float hue = (Integer.parseInt(a.id) * 0.137f) % 1f;
            mImages.put("img/app/" + a.id + ".png", png(72, 72, Color.getHSBColor(hue, 0.65f, 0.85f)));
            for (int i = 1; i <= a.shots; i++) {
                Color c = Color.getHSBColor(hue, 0.25f + 0.15f * i, 0.95f);
                mImages.put("img/shot/" + a.id + "_" + i + "_s.png", png(96, 160, c));
                mImages.put("img/shot/" + a.id + "_" + i + "_b.png", png(320, 534, c));
            }
        }
        for (int id : mMenus.keySet()) {
            mImages.put("img/menu/" + id + ".png", png(72, 72, Color.getHSBColor(id * 0.071f % 1f, 0.5f, 0.7f)));
        }
        for (String[] t : mTopics) {
            mImages.put("img/topic/" + t[1] + ".png", png(480, 160, Color.getHSBColor(t[1].hashCode() * 0.113f % 1f, 0.55f, 0.6f)));
        }
    }

    /** A solid PNG: a one-colour palette image, every pixel index 0. */
    private static byte[] png(int w, int h, Color c) throws IOException {
        IndexColorModel palette = new IndexColorModel(1, 1, new byte[] {(byte) c.getRed()},
                new byte[] {(byte) c.getGreen()}, new byte[] {(byte) c.getBlue()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette), "png", out);
        return out.toByteArray();
    }

    /**
     * One APK per app from a small manifest (package, versionCode, versionName, label). The aapt runs go in
     * parallel, and the images are made while they run.
     */
    private void makeApks() throws IOException {
        File dir = Files.createTempDirectory("store-apks").toFile();
        dir.deleteOnExit();
        List<Process> runs = new ArrayList<Process>();
        for (App a : mApps) {
            File manifest = new File(dir, a.id + "/AndroidManifest.xml");
            File apk = new File(dir, a.id + ".apk");
            manifest.getParentFile().mkdir();
            manifest.getParentFile().deleteOnExit();
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + a.pkg + "\" android:versionCode=\"" + a.verCode + "\" android:versionName=\""
                    + a.verName + "\">\n<uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"19\"/>\n"
                    + "<application android:label=\"" + a.name + "\"/>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
            manifest.deleteOnExit();
            apk.deleteOnExit();
            runs.add(new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
            mApks.put("apk/" + a.id + ".apk", apk);
        }
        makeImages();
        try {
            for (int i = 0; i < runs.size(); i++) {
                if (runs.get(i).waitFor() != 0) {
                    throw new IOException("aapt failed for app " + mApps.get(i).id);
                }
                mApps.get(i).size = mApks.get("apk/" + mApps.get(i).id + ".apk").length();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("offline/")) {
                mOffline = path.equals("offline/true");
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (mOffline) {
                return;
            } else if (path.endsWith(".php") && "POST".equals(ex.getRequestMethod())) {
                JSONObject req = new JSONObject(body(ex));
                JSONObject res;
                synchronized (StoreServer.class) {
                    res = api(path.substring(0, path.length() - 4), req);
                }
                send(ex, res == null ? 404 : 200, "application/json; charset=UTF-8",
                        (res == null ? error(30001, "no such api") : res).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("location") && "POST".equals(ex.getRequestMethod())) {
                JSONObject res = locate(new JSONObject(body(ex)));
                send(ex, res.has("error") ? 404 : 200, "application/json; charset=UTF-8",
                        res.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("kept/") && "GET".equals(ex.getRequestMethod())) {
                List<JSONObject> kept = path.equals("kept/feedback") ? mFeedback : mLogs;
                synchronized (StoreServer.class) {
                    send(ex, 200, "application/json; charset=UTF-8", new JSONArray(kept).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (mImages.containsKey(path)) {
                send(ex, 200, "image/png", mImages.get(path));
            } else if (mApks.containsKey(path)) {
                sendFile(ex, mApks.get(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 400, "application/json; charset=UTF-8", error(-1, "bad json").toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? "{}" : s;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Sends a file whole (200) or the single byte range asked for (206 with Content-Range, 416 when outside). */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length(), from = 0, to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + file.getName() + "-" + length + "\"");
        if (range != null && range.matches("bytes=\\d*-\\d*(,.*)?") && !range.startsWith("bytes=-,")) {
            String[] r = range.substring(6).split(",")[0].split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(r[1]));
            } else {
                from = Long.parseLong(r[0]);
                to = r[1].isEmpty() ? to : Math.min(to, Long.parseLong(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
        if (!head) {
            byte[] data = new byte[(int) (to - from + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                in.readFully(data);
                out.write(data);
            }
        }
    }

    // ---- API -----------------------------------------------------------------------------------

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    /** The answer to one API call, or null for an unknown name. */
    private JSONObject api(String name, JSONObject req) throws JSONException {
        switch (name) {
            case "reg":
                String id;
                do {
                    StringBuilder digits = new StringBuilder().append(1 + mRandom.nextInt(9));
                    while (digits.length() < 28) {
                        digits.append(mRandom.nextInt(10));
                    }
                    id = digits.toString();
                } while (!mDevIds.add(id));
                return new JSONObject().put("devid", id);
            case "storestart":
                mLogs.add(req);
                // fall through: the apps a detail page relates to are the store's most downloaded
            case "relate_info":
                List<App> hot = list(a -> true, BY_DOWNLOADS);
                return new JSONObject().put("topic_app", array(hot.subList(0, Math.min(12, hot.size())), this::ref));
            case "tab_list":
                return tabList(req);
            case "app_detail":
                App app = find(a -> a.id.equals(req.optString("appid")));
                app = app != null ? app : find(a -> a.pkg.equals(req.optString("app_pkg_name")));
                if (app == null) {
                    return error(NO_DATA, "no such app");
                }
                return detail(app);
            case "search":
                return search(req);
            case "hotkey_list":
                List<String> words = new ArrayList<String>(mHotWords.keySet());
                words.sort((a, b) -> mHotWords.get(b) - mHotWords.get(a));
                JSONArray keywords = new JSONArray();
                for (String w : words.subList(0, Math.min(10, words.size()))) {
                    keywords.put(new JSONObject().put("name", w));
                }
                return new JSONObject().put("keyword", keywords);
            case "comment_list":
                List<Comment> comments = new ArrayList<Comment>();
                for (Comment c : mComments) {
                    if (c.pkg.equals(req.optString("app_pkg_name"))) {
                        comments.add(c);
                    }
                }
                comments.sort((a, b) -> a.datetime != b.datetime ? Long.compare(b.datetime, a.datetime) : b.id - a.id);
                return page("comment", comments, req, this::comment);
            case "comment":
                long time = req.optLong("datetime") * 1000;
                addComment(req.optString("app_pkg_name"), req.optString("app_ver_name"), req.optInt("star"),
                        req.optString("content"), time > 0 ? time : System.currentTimeMillis());
                return ok();
            case "update_comment":
                int commentId = req.optInt("comment_id");
                if (commentId < 1 || commentId > mComments.size()) {
                    return error(NO_DATA, "no such comment");
                }
                mComments.get(commentId - 1).support++;
                return ok();
            case "upload_downinstall":
                mLogs.add(req);
                return ok();
            case "topic_list":
                JSONArray topics = new JSONArray();
                for (String[] t : mTopics) {
                    if (t[2].equals(req.optString("two_tabid"))) {
                        topics.put(new JSONObject().put("id", t[1]).put("name", t[4]).put("topic_type", t[3])
                                .put("icon_url", BASE + "img/topic/" + t[1] + ".png"));
                    }
                }
                return new JSONObject().put("topic", topics);
            case "topic_detail":
                for (String[] t : mTopics) {
                    if (t[1].equals(req.optString("id")) && "1".equals(t[3])) {
                        List<App> apps = new ArrayList<App>();
                        for (String appId : t[5].split(",")) {
                            apps.add(find(a -> a.id.equals(appId)));
                        }
                        return page("appinfo", apps, req, this::app);
                    }
                }
                return error(NO_DATA, "no such topic");
            case "feedback":
                mFeedback.add(req);
                return ok();
            case "getmglist":
                return new JSONObject().put("appinfo", array(known(req, false), this::app));
            case "checkup":
            case "checkupSelf":
                return new JSONObject().put("appinfo", array(known(req, true), this::app));
            default:
                return null;
        }
    }

    private JSONObject tabList(JSONObject req) throws JSONException {
        int tab = req.optInt("two_tabid"), menu = req.optInt("menu_id");
        if (req.optInt("one_tabid") == 3 && menu == 0) {
            List<Integer> menus = new ArrayList<Integer>();
            for (Map.Entry<Integer, String[]> m : mMenus.entrySet()) {
                if (m.getValue()[0].equals(String.valueOf(tab))) {
                    menus.add(m.getKey());
                }
            }
            return page("menu", menus, req, this::menu);
        }
        List<App> apps;
        if (menu > 0) {
            apps = list(a -> a.menus.contains(menu), BY_DOWNLOADS);
        } else if (tab == 101) {
            apps = list(a -> a.editor, BY_DOWNLOADS);
        } else if (tab == 102) {
            apps = list(a -> true, (a, b) -> Long.compare(b.updated, a.updated));
        } else if (tab == 103) {
            apps = list(a -> true, Comparator.<App>comparingInt(a -> -a.star).thenComparing(BY_DOWNLOADS));
        } else if (tab >= 104 && tab <= 106) {
            apps = list(a -> tab == 104 || a.game == (tab == 106), BY_DOWNLOADS);
        } else {
            apps = new ArrayList<App>();
        }
        return page("appinfo", apps, req, this::app);
    }

    private JSONObject search(JSONObject req) throws JSONException {
        String word = req.optString("keyword").trim().toLowerCase();
        List<App> found = word.isEmpty() ? new ArrayList<App>() : list(a -> (a.name + " " + a.keyword + " " + a.pkg
                + " " + menuNames(a)).toLowerCase().contains(word), BY_DOWNLOADS);
        if (found.isEmpty() && req.optInt("start") == 0) {
            return new JSONObject().put("search_num", 0).put("appinfo", new JSONArray());
        }
        if (req.optInt("start") == 0) {
            mHotWords.merge(word, 1, Integer::sum);
        }
        JSONObject page = page("appinfo", found, req, this::app);
        return page.has("error_code") ? page : page.put("search_num", found.size());
    }

    /** Catalog apps for the request's appinfo entries; with newer, only those whose version code is higher. */
    private List<App> known(JSONObject req, boolean newer) {
        List<App> l = new ArrayList<App>();
        JSONArray asked = req.optJSONArray("appinfo");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject o = asked.optJSONObject(i);
            String pkg = o == null ? "" : o.optString(newer ? "app_pkg_name" : "pkg_name");
            App a = find(c -> c.pkg.equals(pkg));
            if (a != null && (!newer || a.verCode > o.optInt("app_ver_code"))) {
                l.add(a);
            }
        }
        return l;
    }

    private static <T> JSONObject page(String key, List<T> items, JSONObject req, Function<T, JSONObject> f)
            throws JSONException {
        int start = req.optInt("start"), count = req.optInt("next_num", items.size());
        if (start < 0 || start >= items.size() || count <= 0) {
            return error(NO_DATA, "no data");
        }
        return new JSONObject().put(key, array(items.subList(start, Math.min(items.size(), start + count)), f));
    }

    private static <T> JSONArray array(List<T> items, Function<T, JSONObject> f) {
        JSONArray array = new JSONArray();
        for (T item : items) {
            array.put(f.apply(item));
        }
        return array;
    }

    private String menuNames(App a) {
        StringBuilder sb = new StringBuilder();
        for (int m : a.menus) {
            sb.append(mMenus.get(m)[1]).append(' ');
        }
        return sb.toString();
    }

    private JSONObject ref(App a) {
        try {
            return new JSONObject().put("appid", a.id).put("app_name", a.name).put("app_pkg_name", a.pkg)
                    .put("app_ver_code", a.verCode).put("app_ver_name", a.verName)
                    .put("icon_url", BASE + "img/app/" + a.id + ".png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject app(App a) {
        try {
            int firstMenu = a.menus.isEmpty() ? 0 : Collections.min(a.menus);
            return ref(a).put("file_url", BASE + "apk/" + a.id + ".apk").put("star", a.star)
                    .put("keyword", a.keyword).put("size", a.size)
                    .put("app_type", firstMenu == 0 ? "" : mMenus.get(firstMenu)[1])
                    .put("downloadnum", a.downloads).put("update_desc", a.notes).put("last_up_time", a.updated);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject detail(App a) throws JSONException {
        JSONArray prints = new JSONArray();
        for (int i = 1; i <= a.shots; i++) {
            String shot = BASE + "img/shot/" + a.id + "_" + i;
            prints.put(new JSONObject().put("small_pic_url", shot + "_s.png").put("big_pic_url", shot + "_b.png"));
        }
        return app(a).put("feecode", "0").put("desc", a.desc).put("author", a.author).put("print", prints);
    }

    private JSONObject menu(int id) {
        List<App> apps = list(a -> a.menus.contains(id), BY_DOWNLOADS);
        StringBuilder names = new StringBuilder();
        for (App a : apps.subList(0, Math.min(3, apps.size()))) {
            names.append(names.length() > 0 ? "、" : "").append(a.name);
        }
        try {
            return new JSONObject().put("menu_id", id).put("menu_name", mMenus.get(id)[1])
                    .put("icon_url", BASE + "img/menu/" + id + ".png").put("keyword", names.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject comment(Comment c) {
        try {
            return new JSONObject().put("comment_id", c.id).put("content", c.content).put("app_ver_name", c.verName)
                    .put("star", c.star).put("support", c.support).put("datetime", c.datetime);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- network location ----------------------------------------------------------------------

    /**
     * Position from the known cells and access points in the request, each weighted by its signal
     * (a stronger one is nearer): {"location":{latitude,longitude,accuracy}}, or an error object
     * when none is known.
     */
    private JSONObject locate(JSONObject req) throws JSONException {
        List<String> keys = new ArrayList<String>();
        List<Integer> signals = new ArrayList<Integer>();
        JSONArray cells = req.optJSONArray("cell_towers");
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            keys.add("cell:" + c.optInt("mobile_country_code") + ":" + c.optInt("mobile_network_code") + ":"
                    + c.optInt("location_area_code") + ":" + c.optInt("cell_id"));
            signals.add(c.optInt("signal_strength"));
        }
        JSONArray aps = req.optJSONArray("wifi_towers");
        for (int i = 0; aps != null && i < aps.length(); i++) {
            JSONObject ap = aps.getJSONObject(i);
            keys.add("ap:" + ap.optString("mac_address").toLowerCase());
            signals.add(ap.optInt("signal_strength"));
        }
        double sum = 0, lat = 0, lng = 0, accuracy = 0;
        for (int i = 0; i < keys.size(); i++) {
            double[] place = mPlaces.get(keys.get(i));
            if (place != null) {
                double w = Math.pow(10, (signals.get(i) < 0 ? signals.get(i) : -90) / 20.0);
                sum += w;
                lat += w * place[0];
                lng += w * place[1];
                accuracy += w * place[2];
            }
        }
        if (sum == 0) {
            return new JSONObject().put("error", new JSONObject().put("code", 404)
                    .put("message", "no known cell or access point in " + Arrays.toString(keys.toArray())));
        }
        return new JSONObject().put("location", new JSONObject().put("latitude", lat / sum)
                .put("longitude", lng / sum).put("accuracy", accuracy / sum));
    }
}
