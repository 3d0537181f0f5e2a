/* Stand-in for the app's book API (base host): home feed, banners, ranks, categories, book lists,
   book info, catalogue, chapters, read-end recommendations, BookAction hits/commends/error reports/
   book ids, the change-source lists (api host) with their pages, and the discover page. Every answer
   is computed from the data folder and the run-time state. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.Store.o;
import static standin.Store.ok;
import static standin.Store.s;

final class BookApi implements StandInServer.Area {
    private static final List<String> PERIODS = java.util.Arrays.asList("week", "month", "total");
    private final Store st;

    BookApi(Store st) {
        this.st = st;
    }

    static Matcher re(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Http.Resp page(Object data) {
        return Http.json(ok(data)).at(st.lm());
    }

    private Http.Resp missing(String what) {
        return Http.json(404, Store.fail(what));
    }

    @Override
    public Http.Resp handle(Http.Req r) throws Exception {
        String p = r.path;
        Matcher m;
        if ((m = re(p, "/v4/[^/]+/(man|lady)\\.html")) != null) return page(home(m.group(1)));
        if ((m = re(p, "/v4/[^/]+/banner_(man|lady)\\.html")) != null) return page(banners(m.group(1), r.base));
        if ((m = re(p, "/v4/[^/]+/(man|lady)tuijian\\.html")) != null) {
            Store.BookList first = firstList(m.group(1));
            return page(Store.el(java.util.Arrays.asList(o("BookList", first == null ? new JsonObject() : st.listJson(first)),
                    o("Books", st.booksJson(st.ranked(m.group(1), null, "commend", 2), 0, 6)))));
        }
        if ((m = re(p, "/v4/[^/]+/(webinfo|reviewconf)\\.html")) != null) {
            JsonObject info = st.config.getAsJsonObject(m.group(1)).deepCopy();
            if ("webinfo".equals(m.group(1))) info.addProperty("bookcount", st.books.size());
            return page(info);
        }
        if ((m = re(p, "/top/(man|lady)/index\\.html")) != null) {
            JsonObject data = new JsonObject();
            for (String kind : st.config.getAsJsonObject("ranks").keySet()) data.add(kind, st.booksJson(st.ranked(m.group(1), null, kind, 2), 0, 3));
            return page(data);
        }
        if ((m = re(p, "/top/(man|lady)/more/index\\.html")) != null) return page(st.config.getAsJsonObject("ranks"));
        if ((m = re(p, "/top/(man|lady)/more/(\\w+)/(\\d+)\\.html")) != null) return rank(m.group(1), m.group(2), 2, m.group(3));
        if ((m = re(p, "/top/(man|lady)/top/(\\w+)/(\\w+)/(\\d+)\\.html")) != null) {
            int period = PERIODS.indexOf(m.group(3));
            return rank(m.group(1), m.group(2), period < 0 ? 2 : period, m.group(4));
        }
        if (p.equals("/BookCategory.html")) {
            JsonArray a = new JsonArray();
            for (JsonObject c : st.categories.values()) {
                a.add(o("Id", s(c, "id"), "Name", s(c, "name"), "Count", st.ranked(null, s(c, "id"), "new", 2).size(),
                        "categoryType", "man".equals(s(c, "gender")) ? 19 : 20));
            }
            return page(a);
        }
        if ((m = re(p, "/Categories/(\\w+)/(hot|new|vote|over)/(\\d+)\\.html")) != null) {
            if (!st.categories.containsKey(m.group(1))) return missing("no such category");
            return page(st.page(st.ranked(null, m.group(1), m.group(2), 2), Integer.parseInt(m.group(3))));
        }
        if ((m = re(p, "/shudan/(man|lady)/all/(\\w+)/(\\d+)\\.html")) != null) return shudan(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
        if ((m = re(p, "/shudan/detail/(\\d+)\\.html")) != null) return shudanDetail(st.lists.get(m.group(1)));
        if ((m = re(p, "/info/(\\d+)\\.html")) != null) {
            JsonObject b = st.bookById.get(m.group(1));
            return b == null ? missing("no such book") : page(st.bookJson(b));
        }
        if ((m = re(p, "/book/(\\d+)/")) != null) return catalogue(m.group(1));
        if ((m = re(p, "/book/(\\d+)/(\\d+)\\.html")) != null) return chapter(m.group(1), m.group(2));
        if (p.equals("/BookAction.aspx")) return action(r);
        if ((m = re(p, "/UrlSource/([^/]+)/([^/]*)/([^/]+)/index\\.html")) != null) return sources(r.base, m.group(1), m.group(2), m.group(3));
        if ((m = re(p, "/source/zip/(\\d+)/(\\d+)\\.zip")) != null) return sourceZip(m.group(1), m.group(2));
        if ((m = re(p, "/source/(\\d+)/(\\d+)/(\\d+)\\.html")) != null) return sourcePage(Integer.parseInt(m.group(1)), m.group(2), m.group(3));
        if (p.equals("/discover/index.html")) return discover();
        return null;
    }

    /** The home feed: sections in the order and with the titles of config "home". */
    private JsonArray home(String g) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.config.getAsJsonArray("home")) {
            String title = e.getAsJsonArray().get(0).getAsString(), kind = e.getAsJsonArray().get(1).getAsString();
            if ("categories".equals(kind)) {
                List<Object> cats = new ArrayList<>();
                for (JsonObject c : st.categories.values()) {
                    if (g.equals(s(c, "gender"))) cats.add(o("CategoryName", s(c, "name"), "CategoryId", s(c, "id")));
                }
                a.add(o("Category", title, "Categories", cats));
            } else if ("list".equals(kind)) {
                Store.BookList l = firstList(g);
                if (l != null) a.add(o("Category", title, "BookList", st.listJson(l)));
            } else {
                a.add(o("Category", title, "Books", st.booksJson(st.ranked(g, null, kind, 2), 0, 4)));
            }
        }
        return a;
    }

    private JsonArray banners(String g, String base) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.banners.getAsJsonArray(g)) {
            String type = e.getAsJsonArray().get(0).getAsString(), id = e.getAsJsonArray().get(1).getAsString();
            String param = "ad".equals(type) ? base + "/swl/click?adid=" + id : id;
            a.add(o("type", type, "param", param, "imgurl", "banner_" + id + ".png"));
        }
        return a;
    }

    private Store.BookList firstList(String g) {
        for (Store.BookList l : st.lists.values()) if (l.man == "man".equals(g)) return l;
        return null;
    }

    private Http.Resp rank(String g, String kind, int period, String page) {
        if (!st.config.getAsJsonObject("ranks").has(kind)) return missing("no such rank");
        return page(st.page(st.ranked(g, null, kind, period), Integer.parseInt(page)));
    }

    /** A page of book lists of a gender, ordered by type: new, hot, collect, commend. */
    private Http.Resp shudan(String g, final String type, int page) {
        List<Store.BookList> l = new ArrayList<>();
        for (Store.BookList b : st.lists.values()) if (b.man == "man".equals(g)) l.add(b);
        if ("new".equals(type)) l.sort(Comparator.comparing((Store.BookList b) -> b.time).reversed());
        else l.sort(Comparator.comparingInt((Store.BookList b) -> "collect".equals(type) ? b.collects()
                : "commend".equals(type) ? b.commends() : b.collects() + b.commends()).reversed());
        JsonArray a = new JsonArray();
        for (int i = (Math.max(page, 1) - 1) * st.pageSize; i < Math.min(l.size(), Math.max(page, 1) * st.pageSize); i++) a.add(st.listJson(l.get(i)));
        return page(a);
    }

    private Http.Resp shudanDetail(Store.BookList l) {
        if (l == null) return missing("no such book list");
        JsonArray books = new JsonArray();
        for (String[] entry : l.books) {
            JsonObject b = st.bookById.get(entry[0]);
            if (b == null) continue;
            books.add(o("BookName", s(b, "name"), "BookId", entry[0], "BookImage", entry[0] + ".png", "Author", s(b, "author"),
                    "CategoryName", s(st.categories.get(s(b, "cat")), "name"),
                    "Description", entry[1].isEmpty() ? s(b, "desc") : entry[1], "Score", s(b, "score")));
        }
        JsonObject data = st.listJson(l);
        data.add("BookList", books);
        return page(data);
    }

    private Http.Resp catalogue(String bookId) {
        List<Store.Chapter> cs = st.chapters.get(bookId);
        if (cs == null) return missing("no such book");
        JsonArray volumes = new JsonArray();
        JsonArray current = null;
        String volume = null;
        for (Store.Chapter c : cs) {
            if (!c.volume.equals(volume)) {
                volume = c.volume;
                current = new JsonArray();
                volumes.add(o("name", volume, "list", current));
            }
            current.add(o("id", c.id, "name", c.name, "hasContent", 1));
        }
        return page(o("list", volumes));
    }

    private Http.Resp chapter(String bookId, String chapterId) {
        List<Store.Chapter> cs = st.chapters.get(bookId);
        Store.Chapter c = st.chapter(bookId, chapterId);
        if (c == null) return missing("no such chapter");
        int i = cs.indexOf(c);
        StringBuilder content = new StringBuilder();
        for (String para : c.paras) content.append("<p>").append(Http.esc(para)).append("</p><br/>");
        return page(o("content", content.toString(), "hasContent", 1, "cname", c.name,
                "pid", i > 0 ? cs.get(i - 1).id : "-1", "nid", i < cs.size() - 1 ? cs.get(i + 1).id : "-1"));
    }

    /** BookAction.aspx actions about books; the account ones are AccountApi's. */
    private Http.Resp action(Http.Req r) {
        String action = r.p("action"), bookId = r.p("bookid");
        JsonObject book = st.bookById.get(bookId);
        switch (action) {
            case "addhit":
            case "addbookcommend":
                if (book == null) return Http.json(Store.fail("没有这本书"));
                Store.count("addhit".equals(action) ? st.hits : st.commends, bookId);
                st.touch();
                return Http.json(ok("addhit".equals(action) ? "" : "推荐成功", o("hot", st.stat(book, "hot", 2), "commend", st.stat(book, "commend", 2))));
            case "error":
                boolean known = st.chapter(bookId, r.p("chapterid")) != null;
                if (known) {
                    Map<String, String> report = new HashMap<>(r.params);
                    report.put("time", String.valueOf(System.currentTimeMillis()));
                    st.reports.add(report);
                }
                return Http.json(ok(known ? "感谢您的反馈，我们会尽快修复该章节" : "没有找到该章节", o("result", known ? "1" : "0")));
            case "bookid":
                for (JsonObject b : st.books) {
                    if (s(b, "name").equals(r.p("bookname")) && (r.p("author").isEmpty() || s(b, "author").equals(r.p("author")))) {
                        return Http.json(ok(o("bookid", s(b, "id"))));
                    }
                }
                return Http.json(Store.fail("书库中没有这本书"));
            default:
                return Http.json(Store.fail("unknown action: " + action));
        }
    }

    private static String sourceName(String name) {
        return name.replace(':', '：').replace('"', ' ').replace('?', '？').replace('|', '╎').replace('*', '﹡').replace(".", "").trim();
    }

    /** Other sources of a chapter, found by book name, author and chapter name (dots removed). */
    private Http.Resp sources(String base, String name, String author, String chapterName) {
        for (JsonObject b : st.books) {
            if (!sourceName(s(b, "name")).equals(name.trim()) || !sourceName(s(b, "author")).equals(author.trim())) continue;
            for (Store.Chapter c : st.chapters.get(s(b, "id"))) {
                if (!sourceName(c.name).equals(chapterName.trim())) continue;
                JsonArray a = new JsonArray();
                JsonArray sites = st.config.getAsJsonArray("sites");
                for (int i = 0; i < sites.size(); i++) {
                    JsonObject site = sites.get(i).getAsJsonObject();
                    a.add(o("webName", s(site, "name"), "url", base + "/source/" + i + "/" + s(b, "id") + "/" + c.id + ".html",
                            "regRule", s(site, "xpath"), "replacement", s(site, "ad")));
                }
                a.add(o("webName", "推荐源", "url", base + "/source/zip/" + s(b, "id") + "/" + c.id + ".zip", "regRule", "", "replacement", ""));
                return Http.json(ok(a));
            }
        }
        return Http.json(Store.fail("没有找到其他来源"));
    }

    /** A chapter as another web site shows it: its own markup, its ad line inside the text. */
    private Http.Resp sourcePage(int site, String bookId, String chapterId) {
        Store.Chapter c = st.chapter(bookId, chapterId);
        JsonArray sites = st.config.getAsJsonArray("sites");
        if (c == null || site >= sites.size()) return missing("no such page");
        JsonObject siteJson = sites.get(site).getAsJsonObject();
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(Http.esc(c.name))
                .append("</title></head><body><div class=\"nav\">").append(Http.esc(s(siteJson, "name"))).append(" 首页 &gt; ")
                .append(Http.esc(s(st.bookById.get(bookId), "name"))).append("</div><h1>").append(Http.esc(c.name)).append("</h1><div id=\"content\">");
        for (int i = 0; i < c.paras.size(); i++) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(Http.esc(c.paras.get(i))).append("<br/>");
            if (i == 0) sb.append(Http.esc(s(siteJson, "ad"))).append("<br/>");
        }
        sb.append(Http.esc(s(siteJson, "sign"))).append("<br/></div><div class=\"foot\">上一章 目录 下一章</div></body></html>");
        return Http.html(sb.toString()).at(st.dataTime);
    }

    /** The recommended source: a zip holding the chapter as one text file. */
    private Http.Resp sourceZip(String bookId, String chapterId) throws Exception {
        Store.Chapter c = st.chapter(bookId, chapterId);
        if (c == null) return missing("no such chapter");
        StringBuilder text = new StringBuilder("        推荐源校对：").append(s(st.bookById.get(bookId), "name")).append(" ").append(c.name).append("\r\n");
        for (String para : c.paras) text.append("        ").append(para).append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry(chapterId + ".txt");
            entry.setTime(st.dataTime);
            zip.putNextEntry(entry);
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Http.bytes("application/zip", out.toByteArray()).at(st.dataTime);
    }

    private Http.Resp discover() {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>发现</title></head><body><h2>精选书单</h2><ul>");
        for (Store.BookList l : st.lists.values()) {
            sb.append("<li><b>").append(Http.esc(l.title)).append("</b> ").append(Http.esc(l.desc)).append("（").append(l.books.size()).append("本）</li>");
        }
        sb.append("</ul><h2>热门作品</h2><ol>");
        for (JsonObject b : st.ranked(null, null, "hot", 0)) {
            sb.append("<li><b>").append(Http.esc(s(b, "name"))).append("</b> ").append(Http.esc(s(b, "author"))).append("：").append(Http.esc(s(b, "desc"))).append("</li>");
        }
        return Http.html(sb.append("</ol></body></html>").toString()).at(st.lm());
    }
}
