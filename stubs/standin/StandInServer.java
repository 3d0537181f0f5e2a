/* Stand-in for the servers the app talks to, which can't be had here: the book API and its update,
   sdk and change-source hosts, the ad config, the SWL and XuLi ad APIs, the site search and the
   Cyan comment API. One JDK HTTP server on 127.0.0.1 that every host is pointed at; each answer is
   computed from the data folder (system property standin.data, else stubs/standin/data) and from
   what earlier requests stored. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    /** One area of endpoints: answers a request, or null when the request is not its own. */
    interface Area {
        Http.Resp handle(Http.Req r) throws Exception;
    }

    private final HttpServer server;
    private final Store store;
    private final List<Area> areas;

    private StandInServer(int port) throws IOException {
        store = new Store(new File(System.getProperty("standin.data", "stubs/standin/data")).getAbsoluteFile());
        areas = Arrays.asList(new CyanApi(store), new AdApi(store), new AccountApi(store), new SearchApi(store),
                new FileApi(store), new BookApi(store));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static StandInServer start() {
        return start(0);
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server's own URL, e.g. http://127.0.0.1:12345, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Http.Req req = null;
        Http.Resp resp = null;
        try {
            req = new Http.Req(ex, baseUrl());
            synchronized (store) {
                for (Area a : areas) {
                    if ((resp = a.handle(req)) != null) break;
                }
            }
            if (resp == null) resp = Http.json(404, Store.fail("not found: " + req.path));
        } catch (Exception e) {
            e.printStackTrace();
            resp = Http.json(500, Store.fail(String.valueOf(e)));
        }
        resp.send(ex, req);
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }
}
