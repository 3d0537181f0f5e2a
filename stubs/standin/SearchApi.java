/* Stand-in for the search services: the platform list (SearchEngine.html), the app's own search
   (Search.aspx), the hot books whose names are the hot keywords (HotBook1000.html), the site search
   (/cse/search, an HTML results page in the block format the app scrapes) and the pages of the
   server-listed platforms YS (/ys/search, paged) and ZS (/zs/search). Each search filters the data
   folder's books by the keyword in the name or the author. */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static standin.Store.s;

final class SearchApi implements StandInServer.Area {
    private final Store st;

    SearchApi(Store st) {
        this.st = st;
    }

    private List<JsonObject> find(String keyword) {
        List<JsonObject> result = new ArrayList<>();
        String k = keyword.trim().toLowerCase();
        if (k.isEmpty()) return result;
        for (JsonObject b : st.ranked(null, null, "hot", 2)) {
            if (s(b, "name").toLowerCase().contains(k) || s(b, "author").toLowerCase().contains(k)) result.add(b);
        }
        return result;
    }

    @Override
    public Http.Resp handle(Http.Req r) {
        if (r.path.matches("/v4/[^/]+/SearchEngine\\.html")) return Http.json(Store.ok(Store.withBase(st.config.get("platforms"), r.base))).at(st.dataTime);
        if (r.path.equals("/StaticFiles/HotBook1000.html")) return Http.json(Store.ok(st.booksJson(st.ranked(null, null, "hot", 2), 0, 1000))).at(st.dataTime);
        int size = st.config.get("searchPageSize").getAsInt();
        if (r.path.equals("/Search.aspx")) {
            int from = (Math.max(r.i("page", 1), 1) - 1) * size;
            return Http.json(Store.ok(st.booksJson(find(r.p("key")), from, from + size)));
        }
        if (r.path.equals("/cse/search")) return Http.html(sitePage(r.base, r.p("q"), Math.max(r.i("p", 0), 0) * size, size));
        if (r.path.equals("/ys/search") || r.path.equals("/zs/search")) {
            boolean ys = r.path.startsWith("/ys");
            int from = ys ? (Math.max(r.i("page", 1), 1) - 1) * size : 0;
            List<JsonObject> found = find(r.p("kw"));
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>\n");
            for (int i = from; i < Math.min(found.size(), from + (ys ? size : found.size())); i++) {
                JsonObject b = found.get(i);
                String img = (ys ? r.base : "") + "/BookFiles/BookImages/" + s(b, "id") + ".png";
                sb.append("<li><b>").append(Http.esc(s(b, "name"))).append("</b><i>").append(Http.esc(s(b, "author")))
                        .append("</i><img src=\"").append(img).append("\"/><em>").append(Http.esc(s(st.categories.get(s(b, "cat")), "name")))
                        .append("</em><q>").append(Http.esc(s(b, "desc"))).append("</q></li>\n");
            }
            return Http.html(sb.append("</ul></body></html>").toString());
        }
        return null;
    }

    /** The site-search results page: one result-game-item block per book of the page. */
    private String sitePage(String base, String q, int from, int size) {
        List<JsonObject> found = find(q);
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(Http.esc(q))
                .append(" - 站内搜索</title></head><body><div class=\"result-list\">\n");
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            JsonObject b = found.get(i);
            JsonObject book = st.bookJson(b);
            String id = s(b, "id");
            sb.append("<div class=\"result-wrap\"><div class=\"result-item result-game-item\">\n")
                    .append("<img src=\"").append(base).append("/BookFiles/BookImages/").append(id).append(".png\"/>\n")
                    .append("<a cpos=\"title\" href=\"").append(base).append("/info/").append(id).append(".html\" title=\"")
                    .append(Http.esc(s(b, "name"))).append("\">").append(Http.esc(s(b, "name"))).append("</a>\n")
                    .append("<p class=\"result-game-item-desc\">\n    ").append(Http.esc(s(b, "desc"))).append("\n</p>\n")
                    .append("<p><span>作者：</span>\n<span>").append(Http.esc(s(b, "author"))).append("</span></p>\n")
                    .append("<p><span>类型：</span><span class=\"result-game-item-info-tag-title\">").append(Http.esc(s(book, "CName"))).append("</span></p>\n")
                    .append("<p><span>更新时间：</span><span class=\"result-game-item-info-tag-title\">").append(Http.esc(s(b, "time"))).append("</span></p>\n")
                    .append("<p><span>最新章节：</span><a cpos=\"newchapter\" href=\"").append(base).append("/book/").append(id).append("/")
                    .append(s(book, "LastChapterId")).append(".html\">").append(Http.esc(s(book, "LastChapter"))).append("</a></p>\n")
                    .append("</div>\n</div>\n");
        }
        return sb.append("</div></body></html>").toString();
    }
}
