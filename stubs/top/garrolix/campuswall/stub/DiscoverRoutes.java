// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

/** Discover: news detail, scenery photo list and detail, other browse pages. */
final class DiscoverRoutes {
    static void register(StubServer server) { }
}
