/*
 * Stand-in for the platform's servers: one local server that does their work for the SDK from its
 * requests (constants, mobile auth and the other areas' endpoints). It stores what it is sent and
 * computes what it returns. It is reached at http://127.0.0.1:<port> (every *Url constant it
 * serves) and, on port 443 with TLS, at the fixed https hosts that the code names (PlatformDetails,
 * TwitterNetwork): build/platform-tls.sh maps those names to this machine in a JVM hosts file
 * (-Djdk.net.hosts.file) and makes their certificate (-Djavax.net.ssl.trustStore, -Dplatform.keystore).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server per JVM ({@link #shared()}). Its state lives in plain JDK maps kept in the system
 * properties, so every class-loader copy of this class (Robolectric gives each sandbox its own)
 * sees the same server, store and routes. Areas keep their data in {@link #area(String)} as JDK
 * values (String, Number, Boolean, Map, List), never as their own statics or org.json objects.
 */
public final class PlatformServer {

    /** One area of endpoints: registers its routes and seeds its part of the store. */
    public interface Api {
        void register(PlatformServer server);
    }

    /** Handles one request under the path prefix it was registered for. */
    public interface Route {
        void handle(Call call) throws Exception;
    }

    /** The areas, in registration order: each later area adds one entry here. */
    private static Api[] apis() {
        return new Api[] {
                new CoreApi(),
                new PushApi(),
                new ChannelSignInApi(),
                new LogApi(),
                new WebApi(),
        };
    }

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String STATE = "platform.server.state"; // a literal: one lock for all loaders
    private static final int MAX_RECORDED = 2000;

    private final Map<String, Object> state;

    private PlatformServer(Map<String, Object> state) {
        this.state = state;
    }

    /** Starts the server on first use in this JVM and returns it. */
    @SuppressWarnings("unchecked")
    public static PlatformServer shared() {
        synchronized (STATE) {
            Object running = System.getProperties().get(STATE);
            if (running != null) {
                return new PlatformServer((Map<String, Object>) running);
            }
            PlatformServer server = new PlatformServer(startListeners());
            System.getProperties().put(STATE, server.state);
            for (Api api : apis()) {
                api.register(server);
            }
            return server;
        }
    }

    /** Stops both listeners; the next {@link #shared()} starts a fresh server with an empty store. */
    public void stop() {
        synchronized (STATE) {
            ((HttpServer) state.get("http")).stop(0);
            if (state.get("https") != null) {
                ((HttpServer) state.get("https")).stop(0);
            }
            ((ExecutorService) state.get("executor")).shutdownNow();
            System.getProperties().remove(STATE);
        }
    }

    public int port() {
        return (Integer) state.get("port");
    }

    /** http://127.0.0.1:port, the base of every URL constant. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    /** The address the fixed https hosts resolve to (port 443), or null without a hosts file. */
    public String tlsAddress() {
        return (String) state.get("tlsAddress");
    }

    /** Registers a route for a path prefix ("/a/b" takes /a/b and /a/b/...); the longest prefix wins. */
    public void handle(String prefix, Route route) {
        routes().put(prefix, new RouteHandler(route));
    }

    /** Everything the areas store, by area name. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> store() {
        return (Map<String, Object>) state.get("store");
    }

    /** The store of one area (created on first use). */
    public Map<String, Object> area(String name) {
        return child(store(), name);
    }

    /** A map held in a map under key (created on first use). */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> child(Map<String, ?> parent, String key) {
        return (Map<String, V>) ((Map<String, Object>) parent).computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>());
    }

    /**
     * The requests received so far, oldest first: method, path, query, host, tls, headers (a map
     * with case-insensitive keys), body (text, gunzipped when sent gzip), status (the reply's).
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> requests() {
        List<Map<String, Object>> all = (List<Map<String, Object>>) state.get("requests");
        synchronized (all) {
            return new ArrayList<>(all);
        }
    }

    /** The requests whose path starts with the prefix. */
    public List<Map<String, Object>> requests(String pathPrefix) {
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> request : requests()) {
            if (((String) request.get("path")).startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    @SuppressWarnings("unchecked")
    private Map<String, HttpHandler> routes() {
        return (Map<String, HttpHandler>) state.get("routes");
    }

    // region listeners

    private static Map<String, Object> startListeners() {
        Map<String, Object> state = new ConcurrentHashMap<>();
        state.put("store", new ConcurrentHashMap<String, Object>());
        state.put("routes", new ConcurrentHashMap<String, HttpHandler>());
        state.put("requests", Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
        Exception[] failure = new Exception[1];
        // Threads inherit daemon status, so the listeners started here never keep the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                start(state);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "platform-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("platform server: " + failure[0].getMessage(), failure[0]);
        }
        return state;
    }

    private static void start(Map<String, Object> state) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "platform-server");
            thread.setDaemon(true);
            return thread;
        });
        state.put("executor", executor);
        HttpHandler dispatcher = new Dispatcher(state);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
        http.createContext("/", dispatcher);
        http.setExecutor(executor);
        http.start();
        state.put("http", http);
        state.put("port", http.getAddress().getPort());

        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) {
            System.err.println("platform server: no -Djdk.net.hosts.file, so no https listener for the fixed hosts");
            return;
        }
        // The first entry's address is the one build/platform-tls.sh gave the fixed hosts.
        String address = null;
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2 && !fields[0].startsWith("#")) {
                address = fields[0];
                break;
            }
        }
        if (address == null) {
            throw new IllegalStateException("no host entry in " + hostsFile);
        }
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        } catch (java.io.IOException e) {
            http.stop(0);
            throw new IllegalStateException("cannot listen on " + address + ":443 (needs root; another JVM of the same build dir may hold it)", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(hostsFile)));
        https.createContext("/", dispatcher);
        https.setExecutor(executor);
        https.start();
        state.put("https", https);
        state.put("tlsAddress", address);
    }

    private static SSLContext sslContext(String hostsFile) throws Exception {
        String keystore = System.getProperty("platform.keystore");
        if (keystore == null) {
            keystore = Paths.get(hostsFile).resolveSibling("server.p12").toString();
        }
        char[] password = System.getProperty("platform.keystore.password", KEYSTORE_PASSWORD).toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        // Robolectric puts Conscrypt in front of the JDK's providers, and the JDK's TLS then fails
        // on Conscrypt's EC parameters: the server speaks TLS through Conscrypt whenever it is there.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        context.createSSLEngine(); // sets up the JDK's TLS classes now, before any provider is put in front
        return context;
    }

    // endregion

    /** Records each request and hands it to the route with the longest matching prefix. */
    private static final class Dispatcher implements HttpHandler {
        private final Map<String, Object> state;

        Dispatcher(Map<String, Object> state) {
            this.state = state;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handle(HttpExchange exchange) {
            try {
                Call call = new Call(exchange);
                List<Map<String, Object>> requests = (List<Map<String, Object>>) state.get("requests");
                synchronized (requests) {
                    requests.add(call.record());
                    if (requests.size() > MAX_RECORDED) {
                        requests.remove(0);
                    }
                }
                String path = call.path();
                String best = null;
                Map<String, HttpHandler> routes = (Map<String, HttpHandler>) state.get("routes");
                for (String prefix : routes.keySet()) {
                    boolean matches = prefix.equals("/") || path.equals(prefix)
                            || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
                    if (matches && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best == null) {
                    call.text(404, "No route for " + path);
                } else {
                    routes.get(best).handle(exchange);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (Exception ignored) {
                    // the reply had already started
                }
            } finally {
                Call.forget(exchange);
                exchange.close();
            }
        }
    }

    /** Adapts a Route (of any class loader) to the JDK handler type that the shared state holds. */
    private static final class RouteHandler implements HttpHandler {
        private final Route route;

        RouteHandler(Route route) {
            this.route = route;
        }

        @Override
        public void handle(HttpExchange exchange) throws java.io.IOException {
            // The Call of this class loader; it shares the body and record that the dispatcher read.
            Call own = new Call(exchange);
            try {
                route.handle(own);
            } catch (Exception e) {
                e.printStackTrace();
                if (!own.replied()) {
                    own.text(500, e.toString());
                }
            }
            if (!own.replied()) {
                own.text(500, "route gave no reply");
            }
        }
    }
}
