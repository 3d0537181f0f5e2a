/* Stand-in for the app's file services: the font list and font files, the update check (update host,
   version.html) and its APK, the hot-patch list (ktbding.html), patch files and patch reports, the
   TTS plugin info and zip, and cover/ad/category images (a small solid PNG for any name). Lists and
   md5s are computed from the files of the data folder. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.BookApi.re;
import static standin.Store.o;
import static standin.Store.ok;
import static standin.Store.s;

/**
 * Matches the request path against each route in turn and builds the font, version and patch lists
 * from config entries, reading file sizes and md5s again on every call. Most replies carry the
 * data time, while a served file carries its own modification time. Reports posted to
 * /apply/report are kept in a list, and every call to that path returns all of them. The plugin
 * zip is rebuilt from the tts folder on each request. Each cover image is made once per path by
 * png, with a colour taken from the path's hash code, and is then cached.
 */
final class FileApi implements StandInServer.Area {
    private final Store st;
    private final Map<String, byte[]> images = new HashMap<>();
    private final java.util.List<Map<String, String>> patchReports = new java.util.ArrayList<>();

    FileApi(Store st) {
        this.st = st;
    }

    @Override
    public Http.Resp handle(Http.Req r) throws IOException {
        String p = r.path;
        Matcher m;
        if (p.matches("/v4/[^/]+/fontlist\\.html")) {
            JsonArray a = new JsonArray();
            int sort = 1;
            for (JsonElement e : st.config.getAsJsonArray("fonts")) {
                JsonObject f = e.getAsJsonObject();
                a.add(o("fontname", s(f, "name"), "url", r.base + "/fonts/" + s(f, "file"), "img", "font_" + sort + ".png",
                        "size", String.format("%.2fM", st.file("fonts/" + s(f, "file")).length() / 1048576.0),
                        "sort", String.valueOf(sort++), "more", s(f, "more")));
            }
            return Http.json(ok(a)).at(st.dataTime);
        }
        if (p.matches("/v4/[^/]+/version\\.html")) {
            JsonObject v = st.config.getAsJsonObject("version").deepCopy();
            File apk = st.file("apk/" + s(v, "file"));
            v.addProperty("file", r.base + "/apk/" + apk.getName());
            v.addProperty("md5", Store.md5(Files.readAllBytes(apk.toPath())));
            return Http.json(ok(o("newAndroid", java.util.Collections.singletonList(v)))).at(st.dataTime);
        }
        if ((m = re(p, "/extra/[^/]+/(\\d+)/ktbding\\.html")) != null) {
            JsonObject patches = st.config.getAsJsonObject("patches");
            JsonArray a = new JsonArray();
            for (JsonElement e : patches.getAsJsonArray("list")) {
                JsonObject patch = e.getAsJsonObject();
                File f = st.file("patch/" + s(patch, "file"));
                a.add(o("pver", patch.get("pver"), "pbasever", m.group(1), "publishtype", s(patch, "publishtype"),
                        "purl", r.base + "/patch/" + f.getName(), "pmd5", Store.md5(Files.readAllBytes(f.toPath()))));
            }
            return Http.json(o("status", 1, "info", "", "disable", patches.get("disable"), "data", a)).at(st.dataTime);
        }
        if (p.equals("/apply/report")) {
            if ("POST".equals(r.method)) {
                Map<String, String> report = new HashMap<>(r.params);
                report.put("time", String.valueOf(System.currentTimeMillis()));
                patchReports.add(report);
            }
            return Http.json(ok(o("reports", Http.GSON.toJsonTree(patchReports))));
        }
        if ((m = re(p, "/(fonts|apk|patch)/([^/]+)")) != null) {
            File f = st.file(m.group(1) + "/" + m.group(2));
            if (!f.isFile()) return null;
            return Http.bytes("application/octet-stream", Files.readAllBytes(f.toPath())).at(f.lastModified());
        }
        if (p.matches("/v4/[^/]+/ttsplugin\\.html")) {
            String zip = r.base + "/tts/BaiduPlugin.zip";
            return Http.json(ok(o("url", zip, "file", zip, "size", String.valueOf(pluginZip().length)))).at(st.dataTime);
        }
        if (p.equals("/tts/BaiduPlugin.zip")) return Http.bytes("application/zip", pluginZip()).at(st.dataTime);
        if (p.startsWith("/BookFiles/BookImages/")) {
            byte[] png = images.get(p);
            if (png == null) images.put(p, png = png(p.hashCode()));
            return Http.bytes("image/png", png).at(st.dataTime);
        }
        return null;
    }

    /** The TTS plugin: the tree under data/tts (app/src/main/assets, app/src/main/jniLibs/<abi>) zipped. */
    private byte[] pluginZip() throws IOException {
        final Path root = st.file("tts").toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                if (f.equals(root)) continue;
                String name = root.relativize(f).toString().replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(Files.isDirectory(f) ? name + "/" : name);
                entry.setTime(f.toFile().lastModified());
                zip.putNextEntry(entry);
                if (!Files.isDirectory(f)) zip.write(Files.readAllBytes(f));
            }
        }
        return out.toByteArray();
    }

    /** A 48x64 PNG of one colour chosen by the name. */
    static byte[] png(int seed) throws IOException {
        int w = 48, h = 64, rgb = (seed & 0x9f9f9f) + 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
