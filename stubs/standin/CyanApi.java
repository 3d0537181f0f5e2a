/* Stand-in for the Cyan comment service (comment host /api/2/…, /api/oauth2/…, the Sohu Plus cookie
   and the UV stat): topics, comments, replies, likes, attachments and users, stored while the server
   runs. The SSO sign is checked as the SDK computes it with its stand-in KeyDerivation (the app key
   as given): Base64(HMAC-SHA1(isv_user_id_nickname_cur_time_mils)) keyed by config cyan.clients. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static standin.Store.o;
import static standin.Store.s;

/**
 * Answers each request by switching on its path in handle, keeping topics, comments, users and
 * tokens in maps and drawing every user, topic, comment and attachment id from the one counter
 * nextId, so no two of them share an id. A topic is created the first time it is loaded, and each
 * new comment goes to the head of its topic's list, so pages come newest first. Likes and hates
 * are sets of user ids, so when one user repeats an action the count stays the same. Replies are
 * built by page, which slices a list, and then by list and json, which render each comment with up
 * to depth ancestors from its reply chain. A path that matches no case and no stored attachment
 * gives null.
 */
final class CyanApi implements StandInServer.Area {
    private static final int NOT_LOGGED_IN = 10207, BAD_PARAM = 10101, BAD_SIGN = 10208;

    private static final class User {
        long id;
        String nickname, img;
    }

    private static final class Topic {
        long id;
        String key, title;
        final List<Comment> comments = new ArrayList<>();
    }

    private static final class Comment {
        long id, replyId, time;
        Topic topic;
        User user;
        String content;
        int score;
        final Set<Long> likes = new LinkedHashSet<>(), hates = new LinkedHashSet<>();
        final List<String> attachments = new ArrayList<>();
    }

    private final Store st;
    private final User anonymous = new User();
    private final Map<String, Topic> topicsByKey = new HashMap<>();
    private final Map<Long, Topic> topics = new HashMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>(), usersByIsv = new HashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private long nextId = 100;
    private int uvStats;

    CyanApi(Store st) {
        this.st = st;
        anonymous.nickname = "匿名用户";
        anonymous.img = "avatar_0.png";
    }

    private static Http.Resp ok(JsonObject o) {
        o.addProperty("error_code", 0);
        o.addProperty("error_msg", "");
        return Http.json(o);
    }

    private static Http.Resp error(int code, String msg) {
        return Http.json(o("error_code", code, "error_msg", msg));
    }

    /** The user of access_token: issued tokens name their user, any other token is the anonymous user. */
    private User user(Http.Req r) {
        String token = r.p("access_token");
        if (token.isEmpty()) return null;
        User u = tokens.get(token);
        return u != null ? u : anonymous;
    }

    private User newUser(String nickname, String img) {
        User u = new User();
        u.id = ++nextId;
        u.nickname = nickname;
        u.img = img.isEmpty() ? "avatar_" + u.id + ".png" : img;
        return u;
    }

    private String issue(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    @Override
    public Http.Resp handle(Http.Req r) throws Exception {
        switch (r.path) {
            case "/api/2/topic/load": {
                String key = !r.p("topic_source_id").isEmpty() ? r.p("topic_source_id") : r.p("topic_url");
                if (key.isEmpty()) return error(BAD_PARAM, "缺少话题标识");
                Topic t = topicsByKey.get(key);
                if (t == null) {
                    t = new Topic();
                    t.id = ++nextId;
                    t.key = key;
                    topicsByKey.put(key, t);
                    topics.put(t.id, t);
                }
                if (!r.p("topic_title").isEmpty()) t.title = r.p("topic_title");
                List<Comment> hots = new ArrayList<>(t.comments);
                hots.removeIf(c -> c.likes.isEmpty());
                hots.sort((a, b) -> b.likes.size() - a.likes.size());
                JsonObject page = page(t.comments, r);
                page.add("hots", list(hots.subList(0, Math.min(hots.size(), Math.max(r.i("hot_size", 0), 0))), r));
                page.addProperty("topic_id", t.id);
                return ok(page);
            }
            case "/api/2/topic/comments": {
                Topic t = topics.get((long) r.i("topic_id", 0));
                return t == null ? error(BAD_PARAM, "话题不存在") : ok(page(t.comments, r));
            }
            case "/api/2/comment/replies": {
                List<Comment> replies = new ArrayList<>();
                for (Comment c : comments.values()) if (c.replyId == r.i("comment_id", -1)) replies.add(c);
                replies.sort((a, b) -> Long.compare(a.id, b.id));
                return ok(page(replies, r));
            }
            case "/api/2/comment/submit": {
                User u = user(r);
                Topic t = topics.get((long) r.i("topic_id", 0));
                if (u == null) return error(NOT_LOGGED_IN, "请先登录");
                if (t == null || r.p("content").isEmpty()) return error(BAD_PARAM, t == null ? "话题不存在" : "评论内容不能为空");
                long replyId = r.i("reply_id", 0);
                if (replyId != 0 && !comments.containsKey(replyId)) return error(BAD_PARAM, "回复的评论不存在");
                Comment c = new Comment();
                c.id = ++nextId;
                c.topic = t;
                c.user = u;
                c.replyId = replyId;
                c.content = r.p("content");
                c.score = Math.round(Float.parseFloat(r.p("cmt_score").isEmpty() ? "0" : r.p("cmt_score")));
                c.time = System.currentTimeMillis();
                for (String url : r.p("attachment_urls").split(",")) if (!url.trim().isEmpty()) c.attachments.add(url.trim());
                t.comments.add(0, c);
                comments.put(c.id, c);
                return ok(o("id", c.id));
            }
            case "/api/2/comment/action": {
                User u = user(r);
                Comment c = comments.get((long) r.i("comment_id", 0));
                if (u == null) return error(NOT_LOGGED_IN, "请先登录");
                if (c == null) return error(BAD_PARAM, "评论不存在");
                Set<Long> set = r.i("action_type", 1) == 2 ? c.hates : c.likes;
                set.add(u.id);
                return ok(o("count", set.size()));
            }
            case "/api/2/comment/share": {
                if (user(r) == null) return error(NOT_LOGGED_IN, "请先登录");
                return comments.containsKey((long) r.i("comment_id", 0)) ? ok(new JsonObject()) : error(BAD_PARAM, "评论不存在");
            }
            case "/api/2/comment/attachment": {
                byte[] file = r.files.get("file");
                if (file == null || file.length == 0) return error(BAD_PARAM, "没有文件");
                String path = "/api/2/attachment/" + (++nextId) + ".png";
                attachments.put(path, file);
                return ok(o("url", r.base + path));
            }
            case "/api/2/user/info": {
                User u = user(r);
                return u == null ? error(NOT_LOGGED_IN, "请先登录") : ok(o("user_id", u.id, "nickname", u.nickname, "img_url", imgUrl(u, r), "profile_url", ""));
            }
            case "/api/2/user/comments": {
                List<Comment> mine = new ArrayList<>();
                for (Comment c : comments.values()) if (c.user.id == r.i("user_id", -1)) mine.add(c);
                mine.sort((a, b) -> Long.compare(b.id, a.id));
                return ok(o("comments", page(mine, r).get("comments")));
            }
            case "/api/2/user/replies": {
                User u = user(r);
                if (u == null || u == anonymous) return error(NOT_LOGGED_IN, "请先登录");
                List<Comment> replies = new ArrayList<>();
                for (Comment c : comments.values()) {
                    Comment parent = comments.get(c.replyId);
                    if (parent != null && parent.user == u) replies.add(c);
                }
                replies.sort((a, b) -> Long.compare(b.id, a.id));
                return ok(o("replies", page(replies, r).get("comments")));
            }
            case "/api/2/topic/count": {
                JsonObject result = new JsonObject();
                for (String name : new String[]{"topic_id", "topic_source_id", "topic_url"}) {
                    for (String key : r.p(name).split(",")) {
                        if (key.isEmpty()) continue;
                        Topic t = "topic_id".equals(name) ? topics.get(Long.parseLong(key.trim())) : topicsByKey.get(key);
                        result.add(key, o("id", t == null ? 0 : t.id, "count", t == null ? 0 : t.comments.size()));
                    }
                }
                return ok(o("result", result));
            }
            case "/api/2/topic/ext/score": {
                Topic t = topics.get((long) r.i("topic_id", 0));
                if (t == null) t = topicsByKey.get(!r.p("topic_source_id").isEmpty() ? r.p("topic_source_id") : r.p("topic_url"));
                List<Comment> scored = new ArrayList<>();
                if (t != null) for (Comment c : t.comments) if (c.score > 0) scored.add(c);
                if (r.params.containsKey("count")) return ok(o("comments", list(scored.subList(0, Math.min(scored.size(), r.i("count", 10))), r)));
                int sum = 0;
                for (Comment c : scored) sum += c.score;
                return ok(o("score", scored.isEmpty() ? 0 : Math.round((float) sum / scored.size()), "count", scored.size()));
            }
            case "/api/oauth2/sso/token": {
                String key = s(st.config.getAsJsonObject("cyan").getAsJsonObject("clients"), r.p("client_id"));
                if (key.isEmpty()) return error(BAD_PARAM, "未注册的应用");
                if (r.p("isv_user_id").isEmpty() || r.p("nickname").isEmpty()) return error(BAD_PARAM, "用户信息不完整");
                String value = r.p("isv_user_id") + "_" + r.p("nickname") + "_" + r.p("cur_time_mils");
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                String sign = Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
                if (!sign.equals(r.p("sign"))) return error(BAD_SIGN, "签名错误");
                User u = usersByIsv.get(r.p("client_id") + "/" + r.p("isv_user_id"));
                if (u == null) usersByIsv.put(r.p("client_id") + "/" + r.p("isv_user_id"), u = newUser(r.p("nickname"), r.p("img_url")));
                u.nickname = r.p("nickname");
                return ok(o("access_token", issue(u), "expired_in", 30L * 24 * 3600));
            }
            case "/api/oauth2/authorize": {
                User u = newUser("用户" + (nextId + 1), "");
                String token = issue(u), redirect = r.p("redirect_uri");
                if (redirect.isEmpty()) return ok(o("access_token", token, "expired_in", 30L * 24 * 3600));
                Http.Resp resp = Http.html("");
                resp.status = 302;
                return resp.header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "access_token=" + token + "&expired_in=" + 30L * 24 * 3600);
            }
            case "/spassport/api/sso/changyan":
                if (!tokens.containsKey(r.p("token"))) return error(NOT_LOGGED_IN, "请先登录");
                return ok(new JsonObject()).header("Set-Cookie", "spsession=" + r.p("token") + "; Path=/").header("Set-Cookie", "spinfo=" + tokens.get(r.p("token")).id + "; Path=/");
            case "/stat/uvstat":
                return ok(o("uv", ++uvStats));
            default:
                byte[] file = attachments.get(r.path);
                return file == null ? null : Http.bytes("image/png", file);
        }
    }

    private static String imgUrl(User u, Http.Req r) {
        return u.img.startsWith("http") ? u.img : r.base + "/BookFiles/BookImages/" + u.img;
    }

    /** One page (page_no from 1, page_size) of comments: {comments, cmt_sum, total_page_no}. */
    private JsonObject page(List<Comment> all, Http.Req r) {
        int size = r.i("page_size", 0) > 0 ? r.i("page_size", 0) : 10, no = Math.max(r.i("page_no", 1), 1);
        int from = Math.min((no - 1) * size, all.size());
        return o("comments", list(all.subList(from, Math.min(all.size(), from + size)), r), "cmt_sum", all.size(),
                "total_page_no", (all.size() + size - 1) / size);
    }

    private JsonArray list(List<Comment> l, Http.Req r) {
        JsonArray a = new JsonArray();
        for (Comment c : l) {
            JsonObject json = json(c, r);
            JsonArray parents = new JsonArray();
            int depth = r.i("depth", 0) > 0 ? r.i("depth", 0) : 5;
            for (Comment p = comments.get(c.replyId); p != null && parents.size() < depth; p = comments.get(p.replyId)) parents.add(json(p, r));
            json.add("comments", parents);
            a.add(json);
        }
        return a;
    }

    private JsonObject json(Comment c, Http.Req r) {
        List<Object> atts = new ArrayList<>();
        for (String url : c.attachments) atts.add(o("url", url));
        Comment parent = comments.get(c.replyId);
        return o("comment_id", c.id, "topic_id", c.topic.id, "topic_title", c.topic.title == null ? "" : c.topic.title,
                "content", c.content, "create_time", c.time, "support_count", c.likes.size(), "oppose_count", c.hates.size(),
                "reply_id", c.replyId, "score", c.score, "replied_content", parent == null ? "" : parent.content,
                "passport", o("user_id", c.user.id, "nickname", c.user.nickname, "img_url", imgUrl(c.user, r), "profile_url", ""),
                "comments", new JsonArray(), "attachments", atts);
    }
}
