/* Stand-in for the ad services (plain stand-ins, not real ad networks): the ad config (sdk host,
   android_setting_{man|lady}.html) with every slot the app reads and its hosts pointed back at this
   server, the SWL ad API (/swl/ad?zoneid=…, clicks at /swl/click) and the XuLi ad API and reports
   (server root, action=developer&opt=getAdList|reportAdData). Ads come from the data folder. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import static standin.Store.o;
import static standin.Store.s;

final class AdApi implements StandInServer.Area {
    private final Store st;
    private final Map<String, Integer> clicks = new HashMap<>(), loads = new HashMap<>();

    AdApi(Store st) {
        this.st = st;
    }

    @Override
    public Http.Resp handle(Http.Req r) {
        if (r.path.matches("/v4/[^/]+/sdk/android_setting_(man|lady)\\.html")) return Http.json(Store.ok(config(r.base))).at(st.dataTime);
        if (r.path.equals("/swl/ad")) {
            JsonArray ads = new JsonArray();
            for (JsonObject ad : ads(r.p("zoneid"))) {
                String img = r.base + "/BookFiles/BookImages/ad_" + s(ad, "id") + ".png";
                ads.add(o("adid", s(ad, "id"), "adtitle", s(ad, "title"), "addesc", s(ad, "desc"), "adurl", clickUrl(r.base, ad),
                        "tplid", "1", "stattype", r.p("zoneid"), "imgurl", img, "mimgurl", img, "limgurl", img, "himgurl", img,
                        "xhimgurl", img, "xxhimgurl", img, "browser", "1", "subtitle", s(ad, "sub"), "score", s(ad, "score")));
            }
            return Http.json(o("ads", ads));
        }
        if (r.path.equals("/swl/click")) {
            JsonObject ad = null;
            for (JsonElement e : st.config.getAsJsonArray("ads")) if (s(e, "id").equals(r.p("adid"))) ad = e.getAsJsonObject();
            if (ad == null) return null;
            Store.count(clicks, s(ad, "id"));
            return Http.html("<html><head><meta charset=\"utf-8\"><title>" + Http.esc(s(ad, "title")) + "</title></head><body><h1>"
                    + Http.esc(s(ad, "title")) + "</h1><p>" + Http.esc(s(ad, "desc")) + "</p><p>点击 " + clicks.get(s(ad, "id")) + " 次</p></body></html>");
        }
        if (r.path.equals("/") && "developer".equals(r.p("action"))) {
            if ("getAdList".equals(r.p("opt"))) {
                JsonArray list = new JsonArray();
                int plan = 1;
                for (JsonObject ad : ads(r.p("posid"))) {
                    list.add(o("adid", s(ad, "id"), "title", s(ad, "title"), "description", s(ad, "desc"), "url", clickUrl(r.base, ad),
                            "planid", String.valueOf(plan++), "adstype", r.p("posid"),
                            "img", o("vertical", java.util.Collections.singletonList(r.base + "/BookFiles/BookImages/ad_" + s(ad, "id") + ".png"))));
                }
                return Http.json(o("code", 0, "msg", "", "data", o("adlist", list)));
            }
            if ("reportAdData".equals(r.p("opt"))) {
                if (r.p("adid").isEmpty()) return Http.json(o("code", 1, "msg", "adid missing"));
                if ("1".equals(r.p("isLoaded"))) Store.count(loads, r.p("adid"));
                return Http.json(o("code", 0, "msg", "", "data", o("loaded", loads.containsKey(r.p("adid")) ? loads.get(r.p("adid")) : 0)));
            }
        }
        return null;
    }

    /** The ads shown in a zone (an SWL zone id or a XuLi position id: the kinds of config "ads"). */
    private java.util.List<JsonObject> ads(String zone) {
        java.util.List<JsonObject> result = new java.util.ArrayList<>();
        for (JsonElement e : st.config.getAsJsonArray("ads")) {
            for (JsonElement kind : e.getAsJsonObject().getAsJsonArray("kinds")) {
                if (kind.getAsString().equals(zone)) result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    private static String clickUrl(String base, JsonObject ad) {
        return base + "/swl/click?adid=" + s(ad, "id");
    }

    /** The ad config: config "adconfig" with its hosts, plus one slot per key of config "slots"; a slot in "closable" may be closed. */
    private JsonObject config(String base) {
        JsonObject data = Store.withBase(st.config.get("adconfig"), base).getAsJsonObject();
        int interval = st.config.get("slotInterval").getAsInt();
        JsonArray closable = st.config.getAsJsonArray("closable");
        for (Map.Entry<String, JsonElement> slot : st.config.getAsJsonObject("slots").entrySet()) {
            String zone = slot.getValue().getAsString();
            // the open slot's Interval is how long the splash shows
            JsonObject json = o("list", java.util.Arrays.asList(o("adpt", "swl", "adid", zone, "adidmiddle", ""),
                    o("adpt", "xl", "adid", zone, "adidmiddle", "")), "Interval",
                    "open".equals(slot.getKey()) ? st.config.get("splashInterval").getAsInt() : interval,
                    "close", closable.contains(new JsonPrimitive(slot.getKey())) ? "1" : "0");
            if ("open".equals(slot.getKey())) json.addProperty("fshowtimer", s(st.config, "splashSeconds"));
            data.add(slot.getKey(), json);
        }
        return data;
    }
}
