// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

/** Admin centre: appeals, feedback, teacher applications, users, posts, news and scenery management. */
final class AdminRoutes {
    static void register(StubServer server) { }
}
