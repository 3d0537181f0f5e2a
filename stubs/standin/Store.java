/* Stand-in server data: the books, chapters, categories, book lists and settings of its data folder,
   and what requests store at run time (users, sessions, shelves, lists, hits, likes). Shared by the
   handlers of the stand-in for the app's servers. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final class Chapter {
        String id, name, volume;
        final List<String> paras = new ArrayList<>();
    }

    static final class User {
        final String name, pwd;
        /** book id → {chapter id, chapter name}: the cloud shelf with its reading records. */
        final Map<String, String[]> shelf = new LinkedHashMap<>();

        User(String name, String pwd) {
            this.name = name;
            this.pwd = pwd;
        }
    }

    static final class BookList {
        String id, title, desc, user, time;
        String cover = ""; // the image its maker picked; else the first book's
        boolean man;
        int collectBase, commendBase;
        final List<String[]> books = new ArrayList<>(); // {book id, intro}
        final Set<String> collectors = new HashSet<>(), commenders = new HashSet<>();

        int collects() {
            return collectBase + collectors.size();
        }

        int commends() {
            return commendBase + commenders.size();
        }
    }

    final File dir;
    final JsonObject config;
    final long dataTime;
    final int pageSize;
    final List<JsonObject> books = new ArrayList<>();
    final Map<String, JsonObject> bookById = new HashMap<>();
    final Map<String, JsonObject> categories = new LinkedHashMap<>();
    final Map<String, List<Chapter>> chapters = new HashMap<>();
    final Map<String, BookList> lists = new LinkedHashMap<>();
    final JsonObject banners;

    final Map<String, User> users = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Integer> hits = new HashMap<>(), commends = new HashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    private long version;
    private int nextListId = 600;

    Store(File dir) throws IOException {
        this.dir = dir;
        config = read("config.json").getAsJsonObject();
        JsonObject data = read("books.json").getAsJsonObject();
        pageSize = config.get("pageSize").getAsInt();
        banners = data.getAsJsonObject("banners");
        for (JsonElement c : data.getAsJsonArray("categories")) categories.put(s(c, "id"), c.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.add(b);
            bookById.put(s(b, "id"), b);
            chapters.put(s(b, "id"), readChapters(s(b, "id")));
        }
        for (JsonElement e : data.getAsJsonArray("lists")) {
            JsonObject l = e.getAsJsonObject();
            BookList list = new BookList();
            list.id = s(l, "id");
            list.title = s(l, "title");
            list.desc = s(l, "desc");
            list.user = s(l, "user");
            list.time = s(l, "time");
            list.man = l.get("man").getAsBoolean();
            list.collectBase = l.get("collect").getAsInt();
            list.commendBase = l.get("commend").getAsInt();
            for (JsonElement b : l.getAsJsonArray("books")) list.books.add(new String[]{b.getAsJsonArray().get(0).getAsString(), b.getAsJsonArray().get(1).getAsString()});
            lists.put(list.id, list);
        }
        long newest = 0;
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) newest = Math.max(newest, f.toFile().lastModified());
        }
        dataTime = newest / 1000 * 1000;
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** Chapters of text/{bookId}.txt: "## volume" and "# chapter" headings, then paragraphs; ids are the book id and a two-digit number. */
    private List<Chapter> readChapters(String bookId) throws IOException {
        List<Chapter> result = new ArrayList<>();
        String volume = "";
        Chapter current = null;
        for (String line : Files.readAllLines(file("text/" + bookId + ".txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("## ")) {
                volume = line.substring(3);
            } else if (line.startsWith("# ")) {
                current = new Chapter();
                current.id = bookId + String.format("%02d", result.size() + 1);
                current.name = line.substring(2);
                current.volume = volume;
                result.add(current);
            } else if (!line.isEmpty() && current != null) {
                current.paras.add(line);
            }
        }
        return result;
    }

    // --- run-time state ---

    /** Marks public data changed: later answers carry a newer Last-Modified. */
    void touch() {
        version = Math.max(System.currentTimeMillis() / 1000 * 1000, version + 1000);
    }

    /** Last-Modified of answers made from the data folder and the public run-time state. */
    long lm() {
        return Math.max(dataTime, version);
    }

    User user(Http.Req r) {
        String name = sessions.get(r.cookies.get("SID"));
        return name == null ? null : users.get(name);
    }

    String newSession(String user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    BookList addList(String user, String title, String desc) {
        BookList l = new BookList();
        l.id = String.valueOf(nextListId++);
        l.user = user;
        l.title = title;
        l.desc = desc;
        l.time = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        lists.put(l.id, l);
        touch();
        return l;
    }

    static void count(Map<String, Integer> m, String key) {
        Integer n = m.get(key);
        m.put(key, n == null ? 1 : n + 1);
    }

    // --- books ---

    String gender(JsonObject book) {
        return s(categories.get(s(book, "cat")), "gender");
    }

    Chapter chapter(String bookId, String chapterId) {
        List<Chapter> list = chapters.get(bookId);
        if (list != null) for (Chapter c : list) if (c.id.equals(chapterId)) return c;
        return null;
    }

    /** A statistic of a book for a period (0 week, 1 month, 2 total), with what requests added. */
    int stat(JsonObject book, String kind, int period) {
        int n = book.getAsJsonObject("stat").getAsJsonArray(kind).get(period).getAsInt();
        String id = s(book, "id");
        Integer extra = "hot".equals(kind) ? hits.get(id) : "commend".equals(kind) ? commends.get(id) : null;
        if ("collect".equals(kind)) for (User u : users.values()) if (u.shelf.containsKey(id)) n++;
        return n + (extra == null ? 0 : extra);
    }

    /** The books of a gender (null: all) and category (null: all) in the order of a rank kind. */
    List<JsonObject> ranked(String gender, String category, String kind, final int period) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject b : books) {
            if ((gender == null || gender.equals(gender(b))) && (category == null || category.equals(s(b, "cat")))
                    && (!"over".equals(kind) || b.get("over").getAsBoolean())
                    && (!"serial".equals(kind) || !b.get("over").getAsBoolean())) result.add(b);
        }
        if ("new".equals(kind)) {
            result.sort(Comparator.comparing((JsonObject b) -> s(b, "time")).reversed());
        } else {
            final String by = "over".equals(kind) || "serial".equals(kind) ? "hot" : kind;
            result.sort(Comparator.comparingInt((JsonObject b) -> stat(b, by, period)).reversed());
        }
        return result;
    }

    /** A book in the app's JSON names (bean.Book). */
    JsonObject bookJson(JsonObject b) {
        List<Chapter> cs = chapters.get(s(b, "id"));
        Chapter first = cs.get(0), last = cs.get(cs.size() - 1);
        return o("Id", s(b, "id"), "Name", s(b, "name"), "Img", s(b, "id") + ".png", "Author", s(b, "author"),
                "CName", s(categories.get(s(b, "cat")), "name"), "Desc", s(b, "desc"), "LastChapter", last.name,
                "LastChapterId", last.id, "FirstChapterId", first.id, "LastTime", s(b, "time"), "UpdateTime", s(b, "time"),
                "Score", b.get("score"));
    }

    JsonArray booksJson(List<JsonObject> l, int from, int to) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(to, l.size()); i++) a.add(bookJson(l.get(i)));
        return a;
    }

    /** One page (from 1) of books: {HasNext, BookList}. */
    JsonObject page(List<JsonObject> l, int page) {
        int from = (Math.max(page, 1) - 1) * pageSize;
        return o("HasNext", from + pageSize < l.size(), "BookList", booksJson(l, from, from + pageSize));
    }

    /** A book list in the app's JSON names (bean.BookElement). */
    JsonObject listJson(BookList l) {
        String cover = !l.cover.isEmpty() || l.books.isEmpty() ? l.cover : l.books.get(0)[0] + ".png";
        return o("ListId", l.id, "Title", l.title, "Description", l.desc, "Cover", cover, "CommendImage", cover,
                "ImgUrl", cover, "UserName", l.user, "BookCount", l.books.size(), "ForMan", l.man, "AddTime", l.time,
                "UpdateTime", l.time, "CollectCount", l.collects(), "CommendCount", l.commends());
    }

    // --- JSON helpers ---

    static String s(JsonElement o, String key) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    /** The app's envelope: {"status":1,"info":"","data":…}. */
    static JsonObject ok(Object data) {
        return o("status", 1, "info", "", "data", data);
    }

    static JsonObject ok(String info, Object data) {
        return o("status", 1, "info", info, "data", data);
    }

    static JsonObject fail(String info) {
        return o("status", 0, "info", info, "data", new JsonObject());
    }

    /** A copy of a data value with "{base}" replaced by the server's own base URL. */
    static JsonElement withBase(JsonElement e, String base) {
        return JsonParser.parseString(Http.GSON.toJson(e).replace("{base}", base));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
