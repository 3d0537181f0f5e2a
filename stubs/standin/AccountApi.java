/* Stand-in for the account side of the app's book API: register.aspx, Login.aspx (password checked,
   session cookie SID), Logout.aspx, the cloud shelf (Bookshelf.aspx, BookAction bookcaselimit/
   addbookmark/checkusername) and the user's book lists (UserListAction.aspx, /shudan/personallist/).
   Users, shelves and lists live only while the server runs. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static standin.Store.fail;
import static standin.Store.o;
import static standin.Store.ok;

final class AccountApi implements StandInServer.Area {
    private final Store st;

    AccountApi(Store st) {
        this.st = st;
    }

    @Override
    public Http.Resp handle(Http.Req r) {
        String action = r.p("action");
        Store.User user = st.user(r);
        switch (r.path) {
            case "/register.aspx":
                return Http.json(register(r.p("username"), r.p("password"), r.params.containsKey("repassword") ? r.p("repassword") : r.p("password")));
            case "/Login.aspx": {
                Store.User u = st.users.get(r.p("username"));
                if (u == null || !u.pwd.equals(r.p("password"))) {
                    return Http.json(o("status", 0, "info", "用户名或密码错误", "data", o("Status", 0, "Message", "用户名或密码错误")));
                }
                int maxAge = r.i("usecookie", 0) * 60;
                return Http.json(o("status", 1, "info", "", "data", o("Status", 1, "Message", "登录成功")))
                        .header("Set-Cookie", "SID=" + st.newSession(u.name) + "; Path=/" + (maxAge > 0 ? "; Max-Age=" + maxAge : ""));
            }
            case "/Logout.aspx":
                st.sessions.remove(r.cookies.get("SID"));
                return Http.json(ok("已退出登录", new JsonObject())).header("Set-Cookie", "SID=; Path=/; Max-Age=0");
            case "/Bookshelf.aspx": {
                if (user == null) return Http.json(fail("请先登录"));
                JsonArray a = new JsonArray();
                for (java.util.Map.Entry<String, String[]> e : user.shelf.entrySet()) {
                    JsonObject b = st.bookJson(st.bookById.get(e.getKey()));
                    b.addProperty("ChapterId", e.getValue()[0]);
                    b.addProperty("ChapterName", e.getValue()[1]);
                    a.add(b);
                }
                return Http.json(ok("同步成功", a));
            }
            case "/BookAction.aspx":
                if ("checkusername".equals(action)) return Http.json(ok(o("result", st.users.containsKey(r.p("username")) ? 1 : 0)));
                if ("bookcaselimit".equals(action)) {
                    if (user == null) return Http.json(fail("请先登录"));
                    int limit = st.config.get("caselimit").getAsInt();
                    return Http.json(ok(o("isclose", false, "canupload", user.shelf.size() < limit, "caselimit", limit, "alreadyuse", user.shelf.size())));
                }
                if ("addbookmark".equals(action)) {
                    if (user == null) return Http.json(fail("请先登录"));
                    String bookId = r.p("bookid");
                    boolean fits = user.shelf.containsKey(bookId) || user.shelf.size() < st.config.get("caselimit").getAsInt();
                    if (!st.bookById.containsKey(bookId) || !fits) return Http.json(ok("上传失败", o("result", 0)));
                    String chapter = r.p("chapterid");
                    user.shelf.put(bookId, new String[]{chapter.isEmpty() ? "0" : chapter, r.p("chaptername")});
                    st.touch();
                    return Http.json(ok("上传成功", o("result", 1)));
                }
                return null;
            case "/UserListAction.aspx":
                return Http.json(listAction(r, action, user));
            case "/shudan/personallist/": {
                if (user == null) return Http.json(fail("请先登录"));
                JsonArray pub = new JsonArray(), col = new JsonArray();
                for (Store.BookList l : st.lists.values()) {
                    if (user.name.equals(l.user)) pub.add(st.listJson(l));
                    if (l.collectors.contains(user.name)) col.add(st.listJson(l));
                }
                return Http.json(ok(o("pub", pub, "col", col)));
            }
            default:
                return null;
        }
    }

    private JsonObject register(String name, String pwd, String again) {
        if (name.isEmpty() || pwd.isEmpty()) return fail("用户名和密码不能为空");
        if (!pwd.equals(again)) return fail("两次输入的密码不一致");
        if (name.length() < 3 || pwd.length() < 6) return fail("用户名至少3位，密码至少6位");
        if (st.users.containsKey(name)) return fail("用户名已被注册");
        st.users.put(name, new Store.User(name, pwd));
        return ok("注册成功", o("username", name));
    }

    /** Book-list actions: recommend, collect/uncollect, publish a new list (addlist). */
    private JsonObject listAction(Http.Req r, String action, Store.User user) {
        if (user == null) return fail("请先登录");
        if ("addlist".equals(action)) {
            String title = r.p("title");
            JsonElement books;
            try {
                books = JsonParser.parseString(r.p("books"));
            } catch (RuntimeException e) {
                return fail("书籍格式错误");
            }
            if (title.isEmpty() || !books.isJsonArray() || books.getAsJsonArray().size() == 0) return fail("书单标题和书籍不能为空");
            Store.BookList l = st.addList(user.name, title, r.p("description"));
            l.cover = r.p("cover");
            for (JsonElement e : books.getAsJsonArray()) {
                JsonObject b = e.getAsJsonObject();
                String id = Store.s(b, b.has("Id") ? "Id" : "BookId");
                if (st.bookById.containsKey(id)) l.books.add(new String[]{id, Store.s(b, "Intro")});
            }
            String forMan = r.p("forman");
            l.man = forMan.isEmpty() ? !l.books.isEmpty() && "man".equals(st.gender(st.bookById.get(l.books.get(0)[0]))) : "1".equals(forMan) || "true".equals(forMan);
            return ok("发布成功", st.listJson(l));
        }
        Store.BookList l = st.lists.get(r.p("listid"));
        if (l == null) return fail("书单不存在");
        switch (action) {
            case "addcommend":
                if (!l.commenders.add(user.name)) return fail("您已经推荐过这个书单");
                st.touch();
                return ok("推荐成功", o("count", l.commends()));
            case "addcollect":
            case "removecollect":
                boolean changed = "addcollect".equals(action) ? l.collectors.add(user.name) : l.collectors.remove(user.name);
                st.touch();
                return ok(changed ? ("addcollect".equals(action) ? "收藏成功" : "已取消收藏") : ("addcollect".equals(action) ? "已经收藏过了" : "没有收藏这个书单"), o("count", l.collects()));
            default:
                return fail("unknown action: " + action);
        }
    }
}
