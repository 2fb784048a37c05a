/*
 * Stand-in backend written for this project (not the app's real server): the HTTP plumbing of the
 * stub server. It listens on 127.0.0.1 port 80, and on port 443 with TLS from the keystore named
 * by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword, default "changeit"); the
 * host names the app calls reach it through stubs/hosts (-Djdk.net.hosts.file). Any host is served
 * alike: paths under /api/ go to StubApi (JSON), the rest to StubPages (pages, files, pictures).
 *
 * Tests and the start runner use the static API: start() (idempotent), stop(), reset() (fresh seed
 * state), state(), and the log of requests (requests(), last(path)). Run alone with main().
 * Another seed file can be given with -Dstub.data.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import cn.ralvolix.kyl.utils.MD5Util;

public final class StubServer implements AutoCloseable {

    /** One request as the server saw it, with its answer. */
    public static final class Request {
        public String method, path, query, body, answer;
        /** The posted JSON as a whole, and the request object (an envelope's data, or the bare object). */
        public JSONObject json, data;
        public int status;
        public boolean https;

        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + (body == null ? "" : body) + " -> " + status
                    + (answer == null ? "" : " " + answer);
        }
    }

    /** Where a running server is kept for the whole JVM (Robolectric loads this class once per sandbox). */
    private static final String RUNNING = "stubserver.running";

    private static StubServer running;
    private static StubState state;
    private static final List<Request> log = Collections.synchronizedList(new ArrayList<Request>());
    private static boolean verbose;

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private ExecutorService pool;

    // ---------------------------------------------------------------- static API

    /** Starts the server if it is not running (keeping the current state); safe to call again. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof AutoCloseable) {
            try {
                ((AutoCloseable) other).close();
            } catch (Exception e) {
                // the other copy is gone already
            }
        }
        state();
        StubServer s = new StubServer();
        try {
            s.open();
        } catch (IOException e) {
            s.close();
            throw new IllegalStateException("stub server: cannot listen: " + e, e);
        }
        running = s;
        System.getProperties().put(RUNNING, s);
    }

    /** Stops the server; the state stays for a later start(). */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
        }
    }

    /** Fresh state from the seed file and an empty request log. */
    public static synchronized void reset() {
        state = StubState.load();
        log.clear();
    }

    public static synchronized StubState state() {
        if (state == null) {
            state = StubState.load();
        }
        return state;
    }

    /** All requests since the last reset()/clearRequests(), in order. */
    public static List<Request> requests() {
        synchronized (log) {
            return new ArrayList<Request>(log);
        }
    }

    /** Requests whose path ends with the given text (e.g. "snap_list"). */
    public static List<Request> requests(String pathEnd) {
        List<Request> l = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.path.endsWith(pathEnd)) {
                l.add(r);
            }
        }
        return l;
    }

    /** The latest request whose path ends with the given text, or null. */
    public static Request last(String pathEnd) {
        List<Request> l = requests(pathEnd);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public static void clearRequests() {
        log.clear();
    }

    /** Runs the server alone until the process is killed; prints each request. */
    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        System.out.println("stub server: http on 127.0.0.1:80"
                + (running.servers.size() > 1 ? ", https on 127.0.0.1:443" : ", no https")
                + ", seed " + System.getProperty("stub.data", "stubs/server-data.json"));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- listening

    private void open() throws IOException {
        pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        servers.add(http);
        SSLContext tls = tls();
        if (tls != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            servers.add(https);
        }
        for (HttpServer server : servers) {
            server.setExecutor(pool);
            server.createContext("/", this::serve);
            server.start();
        }
    }

    /** TLS from the keystore file named by javax.net.ssl.trustStore; null (no https) without one. */
    private static SSLContext tls() throws IOException {
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null || !new java.io.File(file).isFile()) {
            System.err.println("stub server: no keystore in javax.net.ssl.trustStore, https is off");
            return null;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stub server: keystore " + file + ": " + e, e);
        }
    }

    @Override
    public synchronized void close() {
        for (HttpServer server : servers) {
            server.stop(1); // answers under way are finished, new ones refused
        }
        servers.clear();
        if (pool != null) {
            pool.shutdownNow();
        }
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
            if (System.getProperties().get(RUNNING) == this) {
                System.getProperties().remove(RUNNING);
            }
        }
    }

    // ---------------------------------------------------------------- one exchange

    private void serve(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.https = ex instanceof com.sun.net.httpserver.HttpsExchange;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            r.body = in.length == 0 ? null : new String(in, StandardCharsets.UTF_8);
            if (r.path.startsWith("/api/")) {
                api(ex, r);
            } else {
                web(ex, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.answer = "server error: " + e;
            send(ex, r, 500, "text/plain; charset=utf-8", r.answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** JSON paths: the envelope's sign is checked, then StubApi answers from the request object. */
    private void api(HttpExchange ex, Request r) throws IOException {
        JSONObject answer;
        try {
            r.json = r.body == null || r.body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(r.body);
        } catch (RuntimeException e) {
            r.json = null;
        }
        if (r.json == null) {
            answer = StubApi.answer(false, "请求不是JSON", null);
        } else if (r.json.containsKey("data") && (r.json.containsKey("sign") || r.json.containsKey("id"))) {
            r.data = r.json.getJSONObject("data");
            String sign = MD5Util.md5(String.valueOf(r.json.getLongValue("id")));
            answer = sign.equals(r.json.getString("sign")) ? new StubApi(state()).handle(r.path.substring(5), r.data)
                    : StubApi.answer(false, "签名错误", null);
        } else {
            r.data = r.json;
            answer = new StubApi(state()).handle(r.path.substring(5), r.data);
        }
        if (answer == null) {
            r.answer = StubApi.answer(false, "没有这个接口：" + r.path, null).toJSONString();
            send(ex, r, 404, "application/json; charset=utf-8", r.answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        r.answer = answer.toJSONString();
        send(ex, r, 200, "application/json; charset=utf-8", r.answer.getBytes(StandardCharsets.UTF_8));
    }

    private void web(HttpExchange ex, Request r) throws IOException {
        StubPages.Page page = new StubPages(state()).handle(r.method, r.path, params(r.query), params(r.body));
        if (page == null) {
            page = StubPages.Page.html(404, "404", "<h1>404</h1><p>" + StubPages.esc(r.path) + "</p>");
        }
        if (page.type.startsWith("text/html")) {
            r.answer = page.status + " page";
        }
        byte[] body = page.body;
        int status = page.status;
        // a download that resumes asks for the rest of the file
        String range = ex.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            String end = range.substring(range.indexOf('-') + 1);
            int to = end.isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(end));
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, r, 416, page.type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            body = part;
            status = 206;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, r, status, page.type, body);
    }

    private void send(HttpExchange ex, Request r, int status, String type, byte[] body) throws IOException {
        r.status = status;
        log.add(r);
        if (verbose) {
            System.out.println(r.toString().length() > 600 ? r.toString().substring(0, 600) + "..." : r);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** name=value pairs of a query string or a form body. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a malformed pair is left out
            }
        }
        return m;
    }
}
