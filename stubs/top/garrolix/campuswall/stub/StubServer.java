// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server on 127.0.0.1. Routes are "METHOD /path/{param}" patterns; every handler runs
 * while holding the State lock. Tests call start(0); the README runs main.
 */
public final class StubServer {
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }
    }

    public final State state = new State();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
    }

    /** Starts a seeded server on the port (0 = a free one) with every route registered. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        CoreRoutes.register(server);
        TeacherRoutes.register(server);
        ChatRoutes.register(server);
        ProfileRoutes.register(server);
        DiscoverRoutes.register(server);
        AdminRoutes.register(server);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds a route, e.g. route("GET", "/api/v1/teachers/{id}", req -> Reply.ok(...)); a later route
     * with the same method and pattern replaces the earlier one. Literal segments win over {params}.
     */
    public void route(String method, String pattern, Handler handler) {
        routes.removeIf(r -> r.method.equals(method) && String.join("/", r.segments).equals(pattern));
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = Request.read(exchange);
            Route route = match(request);
            if (route == null) {
                reply = Reply.error(404, "接口不存在");
            } else {
                synchronized (state) {
                    request.user = state.accountForToken(request.token);
                    try {
                        reply = route.handler.handle(request);
                    } catch (Reply.Failure failure) {
                        reply = failure.reply;
                    }
                }
            }
        } catch (Exception error) {
            reply = Reply.error(500, "服务器出错：" + error);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The route whose pattern fits the path with the most literal segments; fills request.params. */
    private Route match(Request request) {
        String[] parts = request.path.split("/");
        Route best = null;
        int bestLiterals = -1;
        for (Route route : routes) {
            if (!route.method.equals(request.method) || route.segments.length != parts.length) continue;
            int literals = 0;
            boolean fits = true;
            for (int i = 0; i < parts.length && fits; i++) {
                String segment = route.segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) continue;
                fits = segment.equals(parts[i]);
                literals++;
            }
            if (fits && literals > bestLiterals) {
                best = route;
                bestLiterals = literals;
            }
        }
        if (best != null) {
            for (int i = 0; i < parts.length; i++) {
                String segment = best.segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) request.params.put(segment.substring(1, segment.length() - 1), parts[i]);
            }
        }
        return best;
    }

    /** Runs the stand-in on args[0] (default 8787) until the process ends. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
