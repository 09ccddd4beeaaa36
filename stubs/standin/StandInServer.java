/*
 * Stand-in for the SDK's HTTP servers. The SDK's code names its hosts in full https URLs; they are
 * not reachable here. This is a plain JDK HttpServer on 127.0.0.1 that answers the endpoints the
 * jobs call, from the request it gets and the state a run registered (see the *Backend classes
 * beside it). Starting it installs, once per JVM, a URL stream handler factory that sends every
 * http and https URL to this server, keeping the path and query and passing the original host on
 * in the X-Original-Host header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer {

    /**
     * One endpoint: answers a request with a String or byte[] body (status 200), or null for 404.
     * It may add response headers to {@link Request#replyHeaders}.
     */
    public interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    /** What the server got: method, original host, path, and the query and form fields together. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params = new ConcurrentHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        public final Map<String, String> replyHeaders = new ConcurrentHashMap<>();

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.host = exchange.getRequestHeaders().getFirst("X-Original-Host");
            this.path = exchange.getRequestURI().getPath();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public String header(String key) {
            List<String> values = headers.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private static final String BASE_PROPERTY = "standin.base";
    private static StandInServer instance;

    private final HttpServer server;
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    /** Every request received, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        // The factory is JVM-wide and set once; a server started later (in another class loader)
        // takes the requests over through this property.
        System.setProperty(BASE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        if (!factoryInstalled()) {
            final URL any = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            URL base = new URL(any, System.getProperty(BASE_PROPERTY));
                            // An https URL is opened here as plain http, while the real servers
                            // speak TLS.
                            URLConnection connection = new URL(base, u.getFile()).openConnection();
                            connection.setRequestProperty("X-Original-Host", u.getHost());
                            return connection;
                        }
                    });
        }
    }

    private static boolean factoryInstalled() {
        return System.getProperties().put(BASE_PROPERTY + ".factory", "set") != null;
    }

    /** Starts the server and the URL routing once per JVM; later calls give the same server. */
    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Answers requests whose path ends with {@code pathSuffix}. */
    public StandInServer route(String pathSuffix, Endpoint endpoint) {
        routes.put(pathSuffix, endpoint);
        return this;
    }

    /** The requests received whose path ends with {@code pathSuffix}. */
    public List<Request> requestsTo(String pathSuffix) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request r : requests) {
            if (r.path.endsWith(pathSuffix)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Request request = new Request(exchange, body);
        requests.add(request);
        Endpoint endpoint = null;
        int longest = -1;
        // Matching looks only at the path and ignores the original host, so one suffix answers for
        // every host. The longest matching suffix wins.
        for (Map.Entry<String, Endpoint> e : routes.entrySet()) {
            if (request.path.endsWith(e.getKey()) && e.getKey().length() > longest) {
                endpoint = e.getValue();
                longest = e.getKey().length();
            }
        }
        int status = 404;
        byte[] out = new byte[0];
        try {
            Object answer = endpoint == null ? null : endpoint.answer(request);
            if (answer != null) {
                status = HttpURLConnection.HTTP_OK;
                out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
                for (Map.Entry<String, String> h : request.replyHeaders.entrySet()) {
                    exchange.getResponseHeaders().add(h.getKey(), h.getValue());
                }
            }
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
